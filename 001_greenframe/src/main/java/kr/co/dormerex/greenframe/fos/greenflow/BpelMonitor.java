/*
 * Builds XML monitoring messages and sends BPEL execution reports through an injected requester.
 * Each message starts from createHeaderMessage, which gives a "monitoring" root with a header
 * carrying a command, this host's IP and two JVM system properties. The builders for reload, boot,
 * shutdown and execution add their own body to that root. Boot and shutdown share state:
 * createBootCompleted stores its timestamp, and createShutdown reports that value as the start
 * time. The sendMonitorData overloads serialize a report and pass it to the requester, and they
 * never let a failure escape to the caller.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenframe.esb.IRequester;
import kr.co.dormerex.greenframe.util.msg.MessageUtil;
import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class BpelMonitor {
	private static Log				log							= LogFactory.getLog(BpelMonitor.class);

	/**
	 * Resolved once in the constructor. It stays null if the local host lookup fails.
	 */
	private String					IPAddress;
	private IRequester				bpelMonitorRequester;
	/**
	 * Written only by createBootCompleted. It is null until that runs, so a shutdown message built
	 * earlier carries no start time.
	 */
	private String					bootCompleteTime;
	private boolean					autoManaged;

	public boolean isAutoManaged() {
		return autoManaged;
	}

	public void setAutoManaged(boolean autoManaged) {
		this.autoManaged = autoManaged;
	}

	public IRequester getBpelMonitorRequester() {
		return bpelMonitorRequester;
	}

	public void setBpelMonitorRequester(IRequester bpelMonitorRequester) {
		this.bpelMonitorRequester = bpelMonitorRequester;
	}

	/**
	 * Any failure while resolving the local address is ignored, so construction never throws.
	 */
	public BpelMonitor() {
		try {
			IPAddress = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
		}
	}

	/**
	 * Any exception is logged at info level and swallowed, so monitoring never breaks the BPEL
	 * run. This covers an unset requester and a process with missing start or end times.
	 */
	public void sendMonitorData(final BpelProcess process, final Document doc, final boolean isOK) {
		try {
			Document monitorDoc = createMonitorData(process, doc, isOK);
			bpelMonitorRequester.send(JdomUtils.toString(monitorDoc));
		} catch (Exception e) {
			log.info("Could not monitor data, but not critical error");
		}
	}

	/**
	 * Same as the other overload, but the report also carries the given history elements.
	 */
	public void sendMonitorData(final BpelProcess process, final List<Element> history, final Document doc, final boolean isOK) {
		try {
			Document monitorDoc = createMonitorData(process, history, doc, isOK);
			bpelMonitorRequester.send(JdomUtils.toString(monitorDoc));
		} catch (Exception e) {
			log.info("Could not monitor data, but not critical error");
		}
	}

	/**
	 * The header gets appgroup from the system property "ProcessType" and appname from "Process".
	 * Each has its own try block, so a failure while building one skips only that element and the
	 * other is still added.
	 */
	private Document createHeaderMessage(final String command) {
		// Root "monitoring" element with a header holding command, ip, appgroup and appname
		Element envelop = new Element("monitoring");
		Document document = new Document(envelop);
		Element header = new Element("header");
		envelop.addContent(header);
		Element element = new Element("command");
		element.setText(command);
		header.addContent(element);
		element = new Element("ip");
		element.setText(IPAddress);
		header.addContent(element);
		try {
			element = new Element("appgroup");
			element.setText(System.getProperty("ProcessType"));
			header.addContent(element);
		} catch (Exception e) {
			// Supress exception
		}
		try {
			element = new Element("appname");
			element.setText(System.getProperty("Process"));
			header.addContent(element);
		} catch (Exception e) {
			// Supress exception
		}
		return document;
	}

	public Document createReloadBpel() {
		return createHeaderMessage("reloadbpels");
	}

	public Document createReloadSql() {
		return createHeaderMessage("reloadsql");
	}

	public Document createReloadAll() {
		return createHeaderMessage("reloadall");
	}

	/**
	 * Boolean flags are written as "true" or "false". The formatted start time is also kept in
	 * bootCompleteTime, so a later shutdown message reports exactly the same string.
	 */
	public Document createBootCompleted(final String listenerType, final boolean nt, final boolean jdbc, final String threadMode) {
		Document doc = createHeaderMessage("bootcompleted");
		Element body = new Element("body");
		doc.getRootElement().addContent(body);

		Element element = new Element("starttime");
		String currentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
		element.setText(currentTime);
		body.addContent(element);

		element = new Element("listenmode");
		element.setText(listenerType);
		body.addContent(element);

		element = new Element("threadmode");
		element.setText(threadMode);
		body.addContent(element);

		element = new Element("nt.autocommit");
		element.setText(String.valueOf(nt));
		body.addContent(element);

		element = new Element("jdbc.autocommit");
		element.setText(String.valueOf(jdbc));
		body.addContent(element);
		bootCompleteTime = currentTime;
		return doc;
	}

	/**
	 * The starttime value is the string saved at boot completion, not a fresh time. Only endtime
	 * is taken now.
	 */
	public Document createShutdown() {
		Document doc = createHeaderMessage("shutdown");
		Element body = new Element("body");
		doc.getRootElement().addContent(body);

		Element element = new Element("starttime");
		element.setText(bootCompleteTime);
		body.addContent(element);

		element = new Element("endtime");
		String currentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
		element.setText(currentTime);
		body.addContent(element);

		return doc;
	}

	/**
	 * Builds the normal execution report first, then appends a "history" element after the body.
	 * JDOM refuses content that already has a parent, so the history elements must be detached.
	 */
	public Document createMonitorData(final BpelProcess process, final List<Element> history, final Document doc, final boolean isOK) {
		Document document = createMonitorData(process, doc, isOK);

		Element element = new Element("history");
		for (int i = 0; i < history.size(); i++) {
			element.addContent(history.get(i));
		}
		document.getRootElement().addContent(element);
		return document;
	}

	/**
	 * Start and end times come from the process and must be non-null. Errorcode and errormessage
	 * are read from the result items "returncode" and "returnmessage" of the given document.
	 */
	public Document createMonitorData(final BpelProcess process, final Document doc, final boolean isOK) {
		// Header with command "bpelexecuted", body with starttime, endtime,
		// bpelname(id, procid), success, elapsedtime, errorcode, errormessage
		Document document = createHeaderMessage("bpelexecuted");
		Element body = new Element("body");
		document.getRootElement().addContent(body);

		Element element = new Element("starttime");
		String startTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(process.getStartTime());
		element.setText(startTime);
		body.addContent(element);

		element = new Element("endtime");
		String endTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(process.getEndTime());
		element.setText(endTime);
		body.addContent(element);

		element = new Element("bpelname");
		element.setAttribute("id", process.getBpelProcess().getId());
		element.setAttribute("procid", process.getBpelProcess().getProcId());
		element.setText(process.getBpelProcess().getName());
		body.addContent(element);

		element = new Element("success");
		element.setText(String.valueOf(isOK));
		body.addContent(element);

		element = new Element("elapsedtime");
		// Elapsed time is in milliseconds, found by subtracting the start time from the end time.
		// For example, a start of 10:00:00.000 and an end of 10:00:01.250 give 1250.
		element.setText(String.valueOf(process.getEndTime().getTime() - process.getStartTime().getTime()));
		body.addContent(element);

		element = new Element("errorcode");
		element.setText(MessageUtil.getResultItemValue(doc, "returncode"));
		body.addContent(element);

		element = new Element("errormessage");
		element.setText(MessageUtil.getResultItemValue(doc, "returnmessage"));
		body.addContent(element);
		return document;
	}

	/**
	 * A new SimpleDateFormat is made on each call, because that class is not thread-safe and must
	 * not be shared.
	 */
	public static String getStandardTime(final Date time) {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(time);
	}
}
