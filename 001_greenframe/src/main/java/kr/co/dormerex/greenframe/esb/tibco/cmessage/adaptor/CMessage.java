/*
 * Wraps the TIBCO Rendezvous Java API as a messaging adaptor. One initialize call reads a
 * per-facility XML config of multicast groups and an RCM section, opens Rendezvous, and builds
 * group 0's transport plus the main queue, whose dispatcher thread delivers listener events to
 * onMsg. Groups are then opened with CMessage_initialize_group, server or subscribe calls attach
 * listeners to them, and publish, request and reply calls send on a group's transport, switching
 * to certified or distributed-queue transports when the process type asks for them. onMsg maps
 * each incoming listener back to its group and hands the message to the callback registered for
 * that group id. Fault-tolerant processes add an FT member and monitor whose activation flag gates
 * onMsg, a separate timer queue drives one application timer, and terminate destroys what the
 * other calls built before closing Rendezvous.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvFtMonitor;
import com.tibco.tibrv.TibrvFtMonitorCallback;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * tibrv 라이브러리를 사용하는 교체 메세지 클래스
 * </pre>
 */
public class CMessage implements TibrvMsgCallback, TibrvTimerCallback,
		TibrvFtMemberCallback, TibrvFtMonitorCallback {

	// multiple transport for all group
	private List transportList = new ArrayList();
	/**
	 * Filled by initialize from its arguments. Every subject, CM name, ledger path and transport
	 * built later reads facility, environment, node, device, command, service, network and daemon
	 * from here, so those calls need a successful initialize first.
	 */
	Environment env = null;
	/**
	 * Static, so all instances share it and the latest initialize sets it. It prefixes log lines
	 * as node_device_N, with N from 0 to 999.
	 */
	public static String g_logid = "";
	/**
	 * Written by onMsg with the index of each group it examines while routing. After the loop it
	 * holds the matched group, or the last configured group if none matched.
	 */
	private int g_reply_gid = 0;
	/**
	 * Built by GetConfig in config order, so a group's list index is its gid. Entry 0 gets its
	 * transport in CMessage_initialize_TIB, and the other entries get theirs in
	 * CMessage_initialize_group.
	 */
	private List arrMultiGroup = null;

	/**
	 * Sized by the RCM COUNT element and filled from the SERVER1..SERVERn elements, with entry n-1
	 * holding SERVERn.
	 */
	private String[] rdsList = null;
	private int rdsCount = 0;
	/**
	 * Default of 3, replaced when the RCM section has a TIMEOUT element.
	 */
	private int rdsTimeout = 3;
	/**
	 * Taken from the RCM element CLI2RCM_SUBJECT.
	 */
	private String cli2rdsSubject = "";

	/**
	 * Each of these flags is 0 or 1. Initialize, FT setup, the application timer and subscriber
	 * setup each refuse to run again while their flag is 1, and a successful terminate resets all
	 * four.
	 */
	private int g_initialized = 0;
	private int g_ft_initialized = 0;
	private int g_timer_initialized = 0;
	private int g_subscribe_initialized = 0;

	/**
	 * Holds the result of CMessage_initialize_TIB: 0, the Rendezvous error number of a
	 * TibrvException, or -1 for any other exception.
	 */
	private int tibstatus; // TIB function return value

	/**
	 * Main event queue. Every listener created by the server and subscribe calls is placed on it,
	 * so g_dispatcher's thread runs onMsg for all of them.
	 */
	private TibrvQueue g_queue;
	private TibrvDispatcher g_dispatcher;

	/**
	 * Separate queue and dispatcher for the FT monitor timer, so its events are dispatched apart
	 * from the received messages on g_queue.
	 */
	private TibrvQueue g_monitor_queue;
	private TibrvDispatcher g_monitor_dispatcher;
	/**
	 * Passed unchanged as the interval of the FT monitor timer created in CMessage_initialize_FT.
	 */
	private int g_monitor_time = 10000;
	private TibrvTimer g_monitorTimer;

	private static int g_timer_flag = 0;
	/**
	 * Static, so the application timer's queue and dispatcher are shared by all instances; each
	 * CMessage_add_timer call replaces them.
	 */
	private static TibrvQueue g_timer_queue;
	private static TibrvDispatcher g_timer_dispatcher;
	/**
	 * The application timer. Its closure string apptimer is how onTimer tells it apart from the FT
	 * monitor timer, whose closure is null.
	 */
	TibrvTimer timer;
	/**
	 * Set by CMessage_add_timer and called from onTimerApp on each firing.
	 */
	public CMessageTimerCallback timerCallback;
	/**
	 * Holds the id and repeat flag given to CMessage_add_timer; they are handed back unchanged to
	 * timerCallback.onTimer.
	 */
	TimerInfo timerStatus = new TimerInfo();

	private class TimerInfo {
		public int timer_id;
		/**
		 * When false, onTimerApp cancels the timer at its first firing, so the timer runs once.
		 */
		public boolean repeat_flag;

	}

	/**
	 * Gate for onMsg: messages are dropped while it is false. Initialize sets it true for every
	 * process type except FT. For FT it follows onFtAction, which runs on the FT dispatcher thread
	 * while onMsg reads it on the main dispatcher thread, hence volatile.
	 */
	private volatile boolean g_ft_active = false;
	/**
	 * Device name, sent as APPNAME in the monitor status messages.
	 */
	private String g_ft_id = "";
	/**
	 * Built as FT.facility.environment.node.device and sent as GROUPNAME. It differs from the FT
	 * member group name, which omits the node.
	 */
	private String g_ft_group = "";
	/**
	 * Weight after the negative-to-1 adjustment; it is reported as WEIGHT by the monitor timer.
	 */
	private int g_ft_weight = 0;
	private TibrvQueue g_ft_queue;
	private TibrvDispatcher g_ft_dispatcher;
	private TibrvFtMember g_ft_member;
	private TibrvFtMonitor g_ft_monitor;
	/**
	 * Last active-member count seen by onFtMonitor. It is compared with the new count only to word
	 * the debug text.
	 */
	private int oldNumberActive = 0;

	/**
	 * Subject of the last send attempt. Each send clears it before building the message and sets
	 * it just before handing the message to the transport. After a transport failure it still
	 * holds that subject; after a failure while building the message it is empty.
	 */
	private String priorSendedSubject = "";
	private static Log log = LogFactory.getLog(CMessage.class);

	/**
	 * Called from onFtAction with the resulting active flag after every FT action, including
	 * PREPARE_TO_ACTIVATE, where the flag does not change.
	 */
	public CMessageFTCallback ftCallback;
	/**
	 * Catch-all callback set by addCallback(-1). While it is non-null, onMsg hands it every
	 * delivered message with gid -1 and skips group routing entirely.
	 */
	public CMessageCallback callback_another;
	/**
	 * Per-group callbacks. onMsg picks one by the matched group's gid through the CMessageConst
	 * MGROUP constants; they are set through addCallback.
	 */
	public CMessageCallback callback;
	public CMessageCallback callbackMESMES;// multicast group
	public CMessageCallback callbackRDSALL;
	public CMessageCallback callbackMESEAP;
	public CMessageCallback callbackMESEESFDC;
	public CMessageCallback callbackMESMCS;
	public CMessageCallback callbackEAPEES;
	public CMessageCallback callbackEAIALL;
	public CMessageCallback callbackEAPFDC;
	public CMessageCallback callbackMCSMCS;
	/**
	 * Paths derived in initialize from cmsg_home: the group config XML, a log config XML, and the
	 * ledger directory that holds the certified-messaging ledger files.
	 */
	private String multiCfg = null;
	private String logCfg = null;
	private String ldgDir = null;

	/**
	 * <pre>
	 * CMessage 초기화 함수(기본설정의 프로세스 타입의 xml파일을 참조하여 설정한다.)
	 * </pre>
	 * 
	 * @param facility
	 *            : 공장명 ex) CFC1
	 * @param environment
	 *            : 환경구분 ex) DEV/PRD
	 * @param node
	 *            : 서버이름
	 * @param device
	 *            : 장비이름 ex) APP, GATEWAY
	 * @param command
	 *            : 명령 ex) MES, RMS, EES, TCSGW, EQPGW
	 * @param daemon
	 *            : TIBRVD 서비스 서버 ex) tcp:7500
	 * @param protype
	 *            : 프로세스 타입 ex) FT, DQ, CM, DEF
	 * @param cmsg_home
	 *            : 메시지 설정파일, 로그설정파일, 로그파일이 위치할 장소
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_initialize(String facility,
			String environment, String node, String device, String command,
			String daemon, int protype, String cmsg_home) {
		// Returns null instead of a status when initialization throws, for example on a null
		// cmsg_home or a config that cannot be parsed; the stack trace goes to standard error.
		// Service and network are passed as null, so Environment keeps its own values for them.
		try {
			return CMessage_initializeEx(facility, environment, node, device,
					command, daemon, protype, cmsg_home);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * <pre>
	 * CMessage 초기화 함수(기본설정의 프로세스 타입의 xml파일을 참조하여 설정한다.)
	 * </pre>
	 * 
	 * @param facility
	 *            : 공장명 ex) CFC1
	 * @param environment
	 *            : 환경구분 ex) DEV/PRD
	 * @param node
	 *            : 서버이름
	 * @param device
	 *            : 장비이름 ex) APP, GATEWAY
	 * @param command
	 *            : 명령 ex) MES, RMS, EES, TCSGW, EQPGW
	 * @param network
	 *            : 네트워크 그룹
	 * @param service
	 *            : 서비스 포트번호 ex) 7500
	 * @param daemon
	 *            : TIBRVD 서비스 서버 ex) tcp:7595
	 * @param protype
	 *            : 프로세스 타입 ex) FT, DQ, CM, DEF
	 * @param cmsg_home
	 *            : 메시지 설정파일, 로그설정파일, 로그파일이 위치할 장소
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_initialize(String facility,
			String environment, String node, String device, String command,
			String network, String service, String daemon, int protype,
			String cmsg_home) {
		// Same as the shorter overload, but also sets the Rendezvous service and network. A null
		// for either leaves Environment's value untouched.
		try {
			return CMessage_initializeEx(facility, environment, node, device,
					command, network, service, daemon, protype, cmsg_home);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * <pre>
	 * CMessage 초기화 함수
	 * </pre>
	 * 
	 * @param facility
	 *            : 공장명 ex) CFC1
	 * @param environment
	 *            : 환경구분 ex) DEV/PRD
	 * @param node
	 *            : 서버이름
	 * @param device
	 *            : 장비이름 ex) APP, GATEWAY
	 * @param command
	 *            : 명령 ex) MES, RMS, EES, TCSGW, EQPGW
	 * @param network
	 *            : 네트워크 그룹
	 * @param service
	 *            : 서비스 포트번호 ex) 7500
	 * @param daemon
	 *            : TIBRVD 서비스 서버 ex) tcp:7500
	 * @param protype
	 *            : 프로세스 타입 ex) FT, DQ, CM, DEF
	 * @param cmsg_home
	 *            : 메시지 설정파일, 로그설정파일, 로그파일이 위치할 장소
	 * @return CMessageStatus 타입의 결과 값
	 * @throws Exception
	 */
	private CMessageStatus CMessage_initializeEx(String facility,
			String environment, String node, String device, String command,
			String network, String service, String daemon, int protype,
			String cmsg_home) throws Exception {
		// Runs in a fixed order: reject a second initialize, validate the inputs, fill env, derive
		// the config paths, parse the config, then open Rendezvous. Each failure returns a status
		// without setting g_initialized, so a later call is not refused as a second initialize.
		// Exceptions propagate to the public wrapper.
		int iret = 0;
		CMessageStatus status = new CMessageStatus();

		if (g_initialized == 1) {
			log.error("[" + g_logid + "] " + "이미 초기화 작업이 진행되었습니다.");
			status.code = CMessageError.CMESSAGE_ERROR_ALREADY_INITIAL;
			status.message = CMessage_error(CMessageError.CMESSAGE_ERROR_ALREADY_INITIAL, 0);
			return status;
		}

		// Each token must be non-null, with a length between CMESSAGE_MIN_TOKEN_SIZE and
		// CMESSAGE_MAX_TOKEN_SIZE, and protype must be one of the six accepted process types.
		// daemon, network, service and cmsg_home are not checked here.
		if (CheckInputValue(facility) == -1
				|| CheckInputValue(environment) == -1
				|| CheckInputValue(node) == -1
				|| CheckInputValue(device) == -1
				|| CheckInputValue(command) == -1
				|| CheckProcessType(protype) == -1) {

			System.out
					.println("###########################################################");
			System.out.println("Input value Error...");
			System.out
					.println("###########################################################");
			System.out.println("[facility    = " + facility + "]");
			System.out.println("[environment = " + environment + "]");
			System.out.println("[node        = " + node + "]");
			System.out.println("[device      = " + device + "]");
			System.out.println("[command     = " + command + "]");
			System.out.println("[protype     = " + protype + "]");
			System.out
					.println("###########################################################");
			// The bad inputs go to standard output, and the call waits five seconds before
			// returning code 1.
			Thread.sleep(5000);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		env = new Environment();
		env.setFacility(facility);
		env.setEnvironment(environment);
		env.setNode(node);
		env.setDevice(device);
		env.setCommand(command);
		env.setDaemon(daemon);

		if (service != null) {
			env.setService(service);
		}

		if (network != null) {
			env.setNetwork(network);
		}

		env.setProtype(protype);

		// Makes the home path end in a backslash before the subfolders are appended; the three
		// paths are then passed through CMessageUtil.replace to swap backslash for slash. Example:
		// home C:\cmsg, facility CFC1 and environment DEV give C:\cmsg\cfg\CMESSAGE_CFC1_DEV.xml
		// before the swap. A null cmsg_home throws here, and the wrapper returns null.
		if (!cmsg_home.endsWith("\\")) {
			cmsg_home += "\\";
		}

		multiCfg = cmsg_home + "cfg\\" + "CMESSAGE_" + facility + "_"
				+ environment + ".xml";
		logCfg = cmsg_home + "cfg\\" + "CMESSAGE_" + facility + "_"
				+ environment + "_LOG.xml";
		ldgDir = cmsg_home + "ldg\\";
		multiCfg = CMessageUtil.replace(multiCfg, "\\", "/");
		logCfg = CMessageUtil.replace(logCfg, "\\", "/");
		ldgDir = CMessageUtil.replace(ldgDir, "\\", "/");

		log.info("multiCfg = " + multiCfg);

		// Example: node N1, device APP and a random draw of 427 give the log id N1_APP_427.
		Random random = new Random();
		g_logid = env.getNode() + "_" + env.getDevice() + "_"
				+ random.nextInt(1000);
		log.debug("[" + g_logid + "] " + "[" + g_logid + "] "
				+ "[FAB=" + env.getFacility() + "][ENV=" + env.getEnvironment()
				+ "][NODE=" + env.getNode() + "][DEV=" + env.getDevice()
				+ "][DAE=" + env.getDaemon() + "][PRO=" + env.getProtype()
				+ "]");

		// GetConfig returns -1 for a rule violation in the XML. A parse failure or a non-numeric
		// COUNT or TIMEOUT throws instead and reaches the public wrapper.
		iret = GetConfig(multiCfg);
		if (iret != 0) {
			log.error("[" + g_logid + "] " + "GetConfig() error...");
			status.code = 2;
			status.message = CMessage_error(2, 0);
			return status;
		}

		// Opens Rendezvous and builds group 0's transport and the main queue. A nonzero result
		// leaves g_initialized at 0.
		tibstatus = CMessage_initialize_TIB();

		if (tibstatus != 0) {
			log.error("[" + g_logid + "] " + "CMessage_initialize_TIB() error...");
			status.code = 2;
			status.message = CMessage_error(2, 0);
			return status;
		}

		log.info("[" + g_logid + "] " + "CMessage_initialize_TIB() success...");

		// Only FT processes start inactive and wait for onFtAction to activate them. Every other
		// type delivers messages as soon as a listener exists.
		if (env.getProtype() != CMessageConst.CMESSAGE_FT_PROCESS) {
			g_ft_active = true;
		}

		// Set only after config loading and Rendezvous setup both succeed. After any earlier
		// failure it stays 0, and later calls keep failing their initialized check. The ALL
		// group's transports of an earlier, terminated initialize are dropped.
		transportList.clear();
		g_initialized = 1;

		return status;
	}

	private CMessageStatus CMessage_initializeEx(String facility,
			String environment, String node, String device, String command,
			String daemon, int protype, String cmsg_home) throws Exception {
		return CMessage_initializeEx(facility, environment, node, device,
				command, null, null, daemon, protype, cmsg_home);
	}

	/**
	 * <pre>
	 * CMessage 그룹정보를 확인한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @return CMessageStatus 타입의 결과 값
	 */
	CMessageStatus CheckGroupInfo(int gid) {

		// Returns code 0 for any negative gid, which stands for the ALL group kept in
		// transportList. That entry is not checked here, so callers later fail on an empty
		// transportList if CMessage_initialize_group(-1) was never called.
		CMessageStatus status = new CMessageStatus();

		if (gid < 0)
			return status;

		MulticastGroup multiGroup = new MulticastGroup();

		// A positive gid must be below the configured group count. Example: with three GROUP
		// elements, gid 1 or 2 can pass, while 0 and 3 return CMESSAGE_ERROR_INVALID_GROUPID.
		// Group 0 is reached only by the calls that use it directly.
		if (gid >= arrMultiGroup.size() || gid <= 0) {
			log.error("[" + g_logid + "] " + gid + " is invalid group id, define count = " + CMessageConst.MGROUP_COUNT + ", config count = " + arrMultiGroup.size());
			status.code = CMessageError.CMESSAGE_ERROR_INVALID_GROUPID;
			status.message = CMessage_error(CMessageError.CMESSAGE_ERROR_INVALID_GROUPID, 0);
			return status;
		}

		multiGroup = (MulticastGroup) arrMultiGroup.get(gid);

		// The init flag is set by CMessage_initialize_group, so that call must come before any
		// send, server or subscribe call on the group.
		if (multiGroup.getInitflag() == 0) {
			log.error("[" + g_logid + "] " + gid + " 해당 GROUP 초기화 작업이 선행되어야 합니다.");
			status.code = CMessageError.CMESSAGE_ERROR_INVALID_GROUPID;
			status.message = CMessage_error(CMessageError.CMESSAGE_ERROR_INVALID_GROUPID, 0);
			return status;
		}

		multiGroup = null;
		return status;
	}

	private int CheckInputValue(String ivalue) {

		// Returns -1 for null or for a length outside the CMessageConst token bounds, both bounds
		// accepted, and 0 otherwise.
		if (ivalue == null) {
			return -1;
		}

		if (ivalue.length() > CMessageConst.CMESSAGE_MAX_TOKEN_SIZE || ivalue.length() < CMessageConst.CMESSAGE_MIN_TOKEN_SIZE) {
			return -1;
		}

		return 0;
	}

	private int CheckProcessType(int protype) {
		// Exactly six process types are accepted: single, FT, DQ, CM, subscribe and RDS.
		if ((protype != CMessageConst.CMESSAGE_SINGLE_PROCESS) && (protype != CMessageConst.CMESSAGE_FT_PROCESS) && (protype != CMessageConst.CMESSAGE_DQ_PROCESS)
				&& (protype != CMessageConst.CMESSAGE_CM_PROCESS) && (protype != CMessageConst.CMESSAGE_SUBSCRIBE_PROCESS) && (protype != CMessageConst.CMESSAGE_RDS_PROCESS)) {
			return -1;
		}
		return 0;
	}

	private String CMessage_error(int cmsg_code, int rv_code) {
		// "CWCCVV" / "CECCVV"
		String message = "";

		// Code 0 gets the CW prefix and any other code gets CE, followed by cmsg_code and rv_code,
		// each formatted by getFormatNumber with width 2, matching the layout noted above.
		// Example: CMessage_error(1, 50), used for a reply timeout, gives CE followed by the
		// formatted 1 and 50.
		if (cmsg_code == 0) {
			message = "CW" + CMessageUtil.getFormatNumber(cmsg_code, 2)
					+ CMessageUtil.getFormatNumber(rv_code, 2);
		} else {
			message = "CE" + CMessageUtil.getFormatNumber(cmsg_code, 2)
					+ CMessageUtil.getFormatNumber(rv_code, 2);
		}

		if (log.isDebugEnabled()) {
			log.debug("[" + g_logid + "] " + "sts_val= " + cmsg_code + ", sts_msg = " + message);
		}

		return message;
	}

	@SuppressWarnings("unchecked")
	private int GetConfig(String cfgfile) throws Exception {

		// Reads three things from the XML root: the GROUP list, the uniqueness of service and
		// network across groups, and the RCM section. Returns 0 on success and -1 on a rule
		// violation. arrMultiGroup is replaced at the start, so a failed read leaves it partly
		// filled.
		int i = 0, j = 0;
		String tmpServer = null;
		// 1. 객체 생성.
		XMLElement rootX = XMLUtil.loadXML(cfgfile);

		// 2. multicast 설정 정보를 얻음.

		XMLElement groupX = null;
		XMLElement childX = null;
		List groupList = null;
		List childList = null;
		MulticastGroup multiGroup = null;
		arrMultiGroup = new ArrayList();
		// Each GROUP element becomes one MulticastGroup whose gid is its position, so the first
		// GROUP in the file is gid 0, the default group.
		groupList = rootX.getChildren("GROUP");
		// 1. GID 넣는 코드.
		for (i = 0; i < groupList.size(); i++) {
			multiGroup = new MulticastGroup();
			groupX = (XMLElement) groupList.get(i);
			multiGroup.setGid(i);
			childList = groupX.getChildren();

			for (j = 0; j < childList.size(); j++) {
				// A child with null text, or any child other than GNAME, SERVICE and NETWORK,
				// fails the whole config.
				childX = (XMLElement) childList.get(j);

				// 2. 1차 예외처리.
				if (childX.getText() == null) {
					log.error("[" + g_logid + "] " + "Invalid Configuration...");
					return -1;
				}

				if (childX.getName().equals("GNAME")) {
					multiGroup.setGname(childX.getText());
					// The SEQ attribute of GNAME is kept on the group as its seq.
					multiGroup.setSeq(childX.getAttribute("SEQ"));

				} else if (childX.getName().equals("SERVICE")) {
					multiGroup.setService(childX.getText());

				} else if (childX.getName().equals("NETWORK")) {
					multiGroup.setNetwork(childX.getText());

				} else {
					log.error("[" + g_logid + "] " + "Invalid Configuration...");
					return -1;

				}

			}

			arrMultiGroup.add(multiGroup);

		}

		// 2. network, service 중복 체크.
		String gname = null, network = null, service = null;
		// Compares every pair of groups once, since j starts after i. Any shared service or shared
		// network rejects the config; example: two groups both on service 7500 fail even with
		// different networks. A group without SERVICE or NETWORK makes the comparison throw when a
		// later group exists.
		for (i = 0; i < arrMultiGroup.size(); i++) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(i);
			service = multiGroup.getService();
			network = multiGroup.getNetwork();
			gname = multiGroup.getGname();

			for (j = i + 1; j < arrMultiGroup.size(); j++) {
				multiGroup = (MulticastGroup) arrMultiGroup.get(j);

				if (service.equals(multiGroup.getService())
						|| network.equals(multiGroup.getNetwork())) {
					log.error("[" + g_logid
							+ "] " + "[" + gname + "]" + "[" + multiGroup.getGname()
									+ "] 환경설정이 중복 되었습니다.");
					return -1;
				}

			}
		}

		// 3. rcm 설정 정보를 얻음.
		XMLElement rcmX = rootX.getChild("RCM");
		List rcmList = rcmX.getChildren();

		// Children are read in file order, and the order matters: COUNT creates rdsList, so
		// SERVERn elements that appear before COUNT meet rdsCount 0 and are ignored.
		for (i = 0; i < rcmList.size(); i++) {
			childX = (XMLElement) rcmList.get(i);

			if (childX.getName().equals("COUNT")) {
				rdsCount = Integer.parseInt(childX.getText());
				rdsList = new String[rdsCount];
			} else if (childX.getName().equals("CLI2RCM_SUBJECT")) {
				cli2rdsSubject = childX.getText();
			} else if (childX.getName().equals("TIMEOUT")) {
				rdsTimeout = Integer.parseInt(childX.getText());
			} else {
				// Any other name is matched against SERVER1 to SERVER<COUNT>. SERVERn fills
				// rdsList[n-1], and names outside that range are ignored. Example: COUNT 2 with
				// SERVER1, SERVER2 and SERVER3 keeps the first two and drops SERVER3.
				for (j = 1; j <= rdsCount; j++) {
					tmpServer = "SERVER" + j;
					if (childX.getName().equals(tmpServer)) {
						rdsList[j - 1] = childX.getText();
						break;
					}
				}
			}
		}

		return 0;
	}

	// 그룹 초기화. (gid < 0 이면 ALL 그룹용 transport를 생성한다.)
	public CMessageStatus CMessage_initialize_group(int gid) {

		// A negative gid builds an extra transport for the ALL group and appends it to
		// transportList. Repeated calls append more entries, but every sender uses only entry 0.
		// The init flag set at the end lands on this new entry, not on any configured group.
		if (gid < 0) {
			CMessageStatus status = new CMessageStatus();
			MulticastGroup multiGroup = new MulticastGroup();
			TibrvRvdTransport transport = null;

			try {
				
				// The transport uses the service, network and daemon passed to initialize, not a
				// group's SERVICE and NETWORK from the config. Before initialize env is null, so
				// this throws and the catch returns code 1.
				transport = new TibrvRvdTransport(env.getService(),
						env.getNetwork(), env.getDaemon());
				transport.setDescription(env.getNode() + "."
						+ env.getDevice());

				multiGroup.setRvtransport(transport);
				multiGroup.setMessage(new TibrvMsg());
				transportList.add(multiGroup);

			} catch (TibrvException exception) {
				log.error("[" + g_logid + "] " + exception, exception);
				log.error("[" + g_logid + "] " + "TIB ERROR = " + exception);
				status.code = 1;
				status.message = CMessage_error(1, exception.error);
				return status;
			} catch (Exception e) {
				log.error("[" + g_logid + "] " + e, e);
				log.error("[" + g_logid + "] " + "System ERROR      = " + e);
				log.error("[" + g_logid + "] " + "error Application = " + e);
				log.error("[" + g_logid + "] " + "error Method      = " + e);
				status.code = 1;
				status.message = CMessage_error(1, 0);
				return status;
			}

			multiGroup.setInitflag(1);

			return status;
		}
		// A positive gid must lie in 1..size-1 and must not be opened yet. Group 0 is opened by
		// initialize itself and cannot be opened here.
		log.info("[" + g_logid + "] " + "CMessage_initialize_group gid # " + gid);
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		if (gid >= arrMultiGroup.size() || gid <= 0) {
			log.error("[" + g_logid + "] " + gid + " is invalid group id, define count = " + CMessageConst.MGROUP_COUNT + ", config count = " + arrMultiGroup.size());
			status.code = CMessageError.CMESSAGE_ERROR_INVALID_GROUPID;
			status.message = CMessage_error(CMessageError.CMESSAGE_ERROR_INVALID_GROUPID, 0);
			return status;
		}

		multiGroup = (MulticastGroup) arrMultiGroup.get(gid);

		if (multiGroup.getInitflag() == 1) {
			log.error("[" + g_logid + "] " + gid + " 해당 GROUP은 이미 초기화 되었습니다");
			status.code = CMessageError.CMESSAGE_ERROR_INVALID_GROUPID;
			status.message = CMessage_error(CMessageError.CMESSAGE_ERROR_INVALID_GROUPID, 0);
			return status;
		}

		TibrvRvdTransport transport = null;

		try {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
			// Like the ALL branch, this uses the process-wide service, network and daemon, with
			// node.device as the transport description.
			transport = new TibrvRvdTransport(env.getService(),
					env.getNetwork(), env.getDaemon());
			transport.setDescription(env.getNode() + "."
					+ env.getDevice());
			multiGroup.setRvtransport(transport);
			multiGroup.setMessage(new TibrvMsg());

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// Marks the group as opened; CheckGroupInfo requires this before send, server and
		// subscribe calls on it.
		multiGroup.setInitflag(1);

		return status;
	}

	private int CMessage_initialize_TIB() {
		MulticastGroup multiGroup = new MulticastGroup();
		TibrvRvdTransport transport = null;
		try {
			/* Open client library */
			Tibrv.open();

			// Group 0 is the default group: it gets its transport and message here, and FT setup,
			// the monitor timer and terminate use it. An empty GROUP list makes get(0) throw,
			// which the generic catch turns into -1.
			multiGroup = (MulticastGroup) arrMultiGroup.get(0);
			multiGroup.setMessage(new TibrvMsg());

			transport = new TibrvRvdTransport(env.getService(),
					env.getNetwork(), env.getDaemon());
			log.info("****************************************************************************************************");
			log.info("[" + g_logid + "] " + "transport created # " + "service=" + env.getService() + ",network=" + env.getNetwork() + ",daemon=" + env.getDaemon());
			log.info("****************************************************************************************************");

			// Example description: CFC1.DEV.N1.APP.
			transport.setDescription(env.getFacility() + "."
					+ env.getEnvironment() + "." + env.getNode() + "."
					+ env.getDevice());
			multiGroup.setRvtransport(transport);
			transport = null;

			/* Create Queue */
			String name_buffer = "QUEUE" + env.getDevice();
			// The dispatcher runs a thread that dispatches g_queue, so listeners added later have
			// onMsg called on that thread.
			g_queue = new TibrvQueue();
			g_dispatcher = new TibrvDispatcher(g_queue);
			if (log.isDebugEnabled()) {
				log.debug("[" + g_logid + "] " + "queue/dispatcher created # ");
			}
		    
			return 0;
		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception.getMessage());
			// Returns the Rendezvous error number, so initialize fails with code 2.
			return exception.error;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e.getMessage());
			return -1;
		}
	}

	/**
	 * <pre>
	 * CMessage 메소드에 사용된 모든 자원을 해제한다.
	 * </pre>
	 * 
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_terminate() {

		// Refuses when not initialized. Otherwise it tears down per group the certified or queue
		// transport, the plain transport, the CM listener and the listener; then each dispatcher
		// before its queue; then the ALL transports and the application timer; and finally closes
		// Rendezvous.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();
		int gid = 0;

		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			for (gid = 0; gid < arrMultiGroup.size(); gid++) {
				multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
				// Certified and queue transports exist only for DQ and CM processes. Each is
				// destroyed before the plain transport it was built on.
				if ((env.getProtype() == CMessageConst.CMESSAGE_DQ_PROCESS || env.getProtype() == CMessageConst.CMESSAGE_CM_PROCESS)
						&& (multiGroup.getCmtransport() != null)) {
					multiGroup.getCmtransport().destroy();
					multiGroup.setCmtransport(null);
				}

				if (multiGroup.getRvtransport() != null) {
					multiGroup.getRvtransport().destroy();
					multiGroup.setRvtransport(null);
				}

				if (multiGroup.getCmlistener() != null) {
					multiGroup.getCmlistener().destroy();
					multiGroup.setCmlistener(null);
				}

				if (multiGroup.getListener() != null) {
					multiGroup.getListener().destroy();
					multiGroup.setListener(null);
				}

				if (multiGroup.getMessage() != null) {
					multiGroup.setMessage(null);
				}

			}

			// Each dispatcher stops before its queue is destroyed, so no thread is still
			// dispatching a destroyed queue.
			if (g_dispatcher != null) {
				g_dispatcher.destroy();
				g_dispatcher = null;
			}

			if (g_queue != null) {
				g_queue.destroy();
				g_queue = null;
			}

			if (g_monitor_dispatcher != null) {
				g_monitor_dispatcher.destroy();
				g_monitor_dispatcher = null;
			}

			if (g_monitor_queue != null) {
				g_monitor_queue.destroy();
				g_monitor_queue = null;
			}

			if (g_ft_dispatcher != null) {
				g_ft_dispatcher.destroy();
				g_ft_dispatcher = null;
			}

			if (g_ft_queue != null) {
				g_ft_queue.destroy();
				g_ft_queue = null;
			}

			// The ALL group's transports go too; a later initialize starts a new list.
			for (int i = 0; i < transportList.size(); i++) {
				((MulticastGroup) transportList.get(i)).getRvtransport().destroy();
			}

			// A running application timer is cancelled with its queue and dispatcher.
			if (g_timer_initialized == 1) {
				CMessage_cancel_timer();
			}

			// Closes Rendezvous only after the objects built on it have been destroyed; an
			// exception before this point returns code 1.
			Tibrv.close();

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}
		log.info("[" + g_logid + "] " + " Terminate Sucess...");

		// Reset only on success; after an exception the instance still counts as initialized.
		// The FT, timer and subscribe setups can then be made again after a new initialize.
		g_initialized = 0;
		g_ft_initialized = 0;
		g_timer_initialized = 0;
		g_subscribe_initialized = 0;

		return status;
	}

	/**
	 * <pre>
	 * FT 그룹 멤버/모니터를 생성하고 큐 모니터링 타이머를 설정한다.
	 * </pre>
	 * 
	 * @param weight
	 *            : FT 멤버 가중치 (음수이면 1)
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_initialize_FT(int weight) {

		// Requires a successful initialize, the FT process type and no earlier FT setup. Builds
		// the FT member and monitor on group 0's transport with their own queue and dispatcher,
		// then a monitor timer on a further queue. g_ft_initialized is set only when both steps
		// succeed.
		MulticastGroup multiGroup = new MulticastGroup();
		CMessageStatus status = new CMessageStatus();

		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (env.getProtype() != CMessageConst.CMESSAGE_FT_PROCESS) {
			log.error("[" + g_logid + "] " + " Invalid Process Type = " + env.getProtype());
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (g_ft_initialized == 1) {
			log.error("[" + g_logid + "] " + " CMessage_initialize_FT() 작업이 이미 완료되었습니다.");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// Example: CFC1, DEV, N1 and APP give FT.CFC1.DEV.N1.APP.
		g_ft_group = "FT." + env.getFacility() + "." + env.getEnvironment()
				+ "." + env.getNode() + "." + env.getDevice();
		g_ft_id = env.getDevice();

		// A negative weight becomes 1; zero and positive weights are kept.
		if (weight < 0) {
			weight = 1;
		}
		g_ft_weight = weight;

		try {

			// Heartbeat every 3 seconds, no preparation stage, and activation after 10 seconds
			// without heartbeats from active members. The member is told to keep
			// CMESSAGE_FT_NUM_ACTIVE members active.
			final double defaultHeartBeatInterval = 3.0;
			final double defaultPreparationInterval = 0.0;
			final double defaultPrereqActivationInterval = 10.0;
			String name_buff = "";

			// The FT group name omits the node, so instances with the same facility, environment
			// and device on different nodes join one group, and only the configured number of them
			// are active. Example: CFC1, DEV and APP give FT.CFC1.DEV.APP.
			name_buff = "FT." + env.getFacility() + "." + env.getEnvironment()
					+ "." + env.getDevice();
			g_ft_queue = new TibrvQueue();
			g_ft_dispatcher = new TibrvDispatcher(g_ft_queue);

			multiGroup = (MulticastGroup) arrMultiGroup.get(0);

			g_ft_member = new TibrvFtMember(g_ft_queue, this,
					multiGroup.getRvtransport(), name_buff, weight, CMessageConst.CMESSAGE_FT_NUM_ACTIVE,
					defaultHeartBeatInterval, defaultPreparationInterval,
					defaultPrereqActivationInterval, null);

			// The monitor watches the same group name and reports active-member counts to
			// onFtMonitor on the FT queue.
			g_ft_monitor = new TibrvFtMonitor(g_ft_queue, this,
					multiGroup.getRvtransport(), name_buff,
					defaultPrereqActivationInterval, null);
			/* Create Queue Monitoring Timer */

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			// A null closure marks this timer as the FT monitor timer in onTimer; g_monitor_time
			// is its interval.
			g_monitor_queue = new TibrvQueue();
			g_monitor_dispatcher = new TibrvDispatcher(g_monitor_queue);
			Object closure = null;
			g_monitorTimer = new TibrvTimer(g_monitor_queue, this,
					g_monitor_time, closure);
			if (log.isDebugEnabled()) {
				log.debug("[" + g_logid + "] " + "Timer ID = " + timerStatus.timer_id);
			}

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		g_ft_initialized = 1;

		return status;
	}

	public void onFtAction(TibrvFtMember member, String ftgroupName, int action) {

		// Runs on the FT dispatcher thread. ACTIVATE and DEACTIVATE set g_ft_active, which onMsg
		// reads to decide whether to deliver; PREPARE_TO_ACTIVATE only logs. ftCallback gets the
		// resulting flag for every action.
		switch (action) {
		case TibrvFtMember.PREPARE_TO_ACTIVATE:
			log.info("[" + g_logid + "] " + ">>> PREPARE_TO_ACTIVATE <<< " + ftgroupName);
			break;

		case TibrvFtMember.ACTIVATE:
			log.info("[" + g_logid + "] " + ">>> ACTIVATE <<< " + ftgroupName);
			g_ft_active = true;
			break;

		case TibrvFtMember.DEACTIVATE:
			log.info("[" + g_logid + "] " + ">>> DEACTIVATE <<< " + ftgroupName);
			g_ft_active = false;
			break;
		}

		if (ftCallback != null) {
			ftCallback.onFTMessage(g_ft_active);

		}

	}

	public void onFtMonitor(TibrvFtMonitor ftMonitor, String ftgroupName,
			int numActive) {

		// Example: a count going from 2 to 1 logs one deactivated, and from 1 to 2 logs one
		// activated. Equal counts also log one activated.
		if (log.isDebugEnabled()) {
			log.debug("[" + g_logid + "] " + "Group[ " + ftMonitor.getGroupName() + "; has "
					+ numActive + (oldNumberActive <= numActive ? "one activated" : "one deactivated"));
		}

		oldNumberActive = numActive;

	}

	/**
	 * <pre>
	 * 지정된 SUBJECT에 서버에 메세지를 전송한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param subject
	 *            : 전송할 메세지에 대한 subject
	 * @param message
	 *            : 전송할 메세지
	 * @param opaque_flag
	 *            : 메세지의 opaque 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param opaque_type
	 *            : 메세지의 opaque 타입
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_publish(int gid, String subject,
			String message, int opaque_flag, int opaque_type) {
		// Returns null instead of a status when the send path throws, for example when gid is
		// negative and CMessage_initialize_group(-1) has not run, so transportList is empty.
		try {
			return CMessage_publishEx(gid, subject, message, opaque_flag,
					opaque_type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unused")
	public CMessageStatus CMessage_publish_noreply(int gid, String subject,
			String message, int opaque_flag, int opaque_type) {
		// Takes the same path as CMessage_publish; neither one asks for a reply.
		try {
			return CMessage_publishEx(gid, subject, message, opaque_flag,
					opaque_type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private CMessageStatus CMessage_publishEx(int gid, String subject,
			String message, int opaque_flag, int opaque_type) throws Exception {

		// Checks run in this order: group check, transport lookup, initialize check, subject
		// check; then the message is built and sent. A negative gid sends on the ALL group's first
		// transport, and a positive one on that group's own transport.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + "status " + status);
			return status;
		}
		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}

		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (subject == null) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " subject is null....");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			// The message carries three fields: IsOpaque, OpaqueType, and xmlData with the text. A
			// receiving onMsg drops messages whose IsOpaque is not 0.
			TibrvMsg rvmsg = new TibrvMsg();
			priorSendedSubject = "";
			rvmsg.setSendSubject(subject);
			rvmsg.add("IsOpaque", opaque_flag);
			rvmsg.add("OpaqueType", opaque_type);
			if (opaque_flag == 1) {
				rvmsg.add("xmlData", (message));
			} else {
				rvmsg.add("xmlData", message);
			}

			// For CM processes the certified transport is created on the first send through this
			// group and reused afterwards. The flag is per group and shared with
			// CMessage_publish_replyEx, so whichever call runs first fixes the CM name and ledger.
			// Example: CFC1, DEV, N1 and APP give CM.CFC1.DEV.N1.APP.PUB and the ledger
			// <ldgDir>CM_CFC1_DEV_N1_APP_PUB.ldg.
			if (env.getProtype() == CMessageConst.CMESSAGE_CM_PROCESS) {

				if (multiGroup.getCmInitflag() != 1) {

					String cmName = multiGroup.getCmName();

					cmName = "";
					cmName = "CM."
							+ env.getFacility()
							+ "."
							+ env.getEnvironment()
							+ "."
							+ env.getNode()
							+ "."
							+ env.getDevice()
							+ "."
							+ "PUB";

					String ledger = multiGroup.getLedger();
					ledger = "";
					ledger = ldgDir + "CM_" + env.getFacility() + "_"
							+ env.getEnvironment() + "_" + env.getNode() + "_"
							+ env.getDevice() + "_" + "PUB.ldg";

					log.info("CM Name = " + cmName + ", Ledger = " + ledger);

					multiGroup.setCmName(cmName);
					multiGroup.setLedger(ledger);
					// Arguments in order: the group's plain transport, the CM name, requestOld
					// true, the ledger file above, syncLedger false, and no relay agent.
					multiGroup.setCmtransport(new TibrvCmTransport(multiGroup
							.getRvtransport(), cmName, true, ledger, false,
							null));
					multiGroup.setCmInitflag(1);
				}

				priorSendedSubject = rvmsg.getSendSubject();
				multiGroup.getCmtransport().send(rvmsg);
			} else {
				TibrvRvdTransport transport = multiGroup.getRvtransport();
				priorSendedSubject = rvmsg.getSendSubject();
				transport.send(rvmsg);
			}

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 지정된 SUBJECT에 메세지를 Rv_sendRequest 메소드를 이용해 서버에 전송한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param subject
	 *            : 전송할 메세지에 대한 subject
	 * @param message
	 *            : 전송할 메세지
	 * @param opaque_flag
	 *            : 메세지의 opaque 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param opaque_type
	 *            : 메세지의 opaque 타입
	 * @param timeout
	 *            : 응답 메세지를 기다릴 시간
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_publish_reply(int gid, String subject,
			String message, int opaque_flag, int opaque_type, int timeout) {
		// Returns null when the path throws. A reply timeout is not an exception; it comes back as
		// code 1.
		try {
			return CMessage_publish_replyEx(gid, subject, message, opaque_flag,
					opaque_type, timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unused")
	private CMessageStatus CMessage_publish_replyEx(int gid, String subject,
			String message, int opaque_flag, int opaque_type, int timeout)
			throws Exception {

		// Same checks and message layout as CMessage_publishEx, but the call blocks for a reply.
		// timeout goes to Rendezvous as the wait in seconds without the default that
		// CMessage_request_reply applies.
		TibrvMsg replyMsg = null;
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + "status " + status);
			return status;
		}
		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}
		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (subject == null) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " subject is null....");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			TibrvMsg rvmsg = new TibrvMsg();
			priorSendedSubject = "";
			rvmsg.setSendSubject(subject);
			rvmsg.add("IsOpaque", opaque_flag);
			rvmsg.add("OpaqueType", opaque_type);
			if (opaque_flag == 1) {
				rvmsg.add("xmlData", (message));
			} else {
				rvmsg.add("xmlData", message);
			}

			if (env.getProtype() == CMessageConst.CMESSAGE_CM_PROCESS) {
				// The PUB_REQ name and its ledger are used only when this is the group's first CM
				// send; otherwise the transport made by CMessage_publishEx is reused.
				if (multiGroup.getCmInitflag() != 1) {
					String cmName = multiGroup.getCmName();
					cmName = "";
					cmName = "CM."
							+ env.getFacility()
							+ "."
							+ env.getEnvironment()
							+ "."
							+ env.getNode()
							+ "."
							+ env.getDevice()
							+ "."
							+ "PUB_REQ";
					String ledger = multiGroup.getLedger();
					ledger = "";
					ledger = ldgDir + "CM_" + env.getFacility() + "_"
							+ env.getEnvironment() + "_" + env.getNode() + "_"
							+ env.getDevice() + "_" + "PUB_REQ.ldg";
					log.info("CM Name = " + cmName + ", Ledger = " + ledger);
					multiGroup.setCmName(cmName);
					multiGroup.setLedger(ledger);
					multiGroup.setCmtransport(new TibrvCmTransport(multiGroup
							.getRvtransport(), cmName, true, ledger, false,
							null));
					multiGroup.setCmInitflag(1);
				}
				priorSendedSubject = rvmsg.getSendSubject();
				replyMsg = multiGroup.getCmtransport().sendRequest(rvmsg,
						timeout);
			} else {
				TibrvRvdTransport transport = multiGroup.getRvtransport();
				priorSendedSubject = rvmsg.getSendSubject();
				replyMsg = transport.sendRequest(rvmsg, timeout);
			}
			
			// sendRequest returns null when no reply arrives within timeout, which becomes code 1
			// with rv code 50. Otherwise the reply's xmlData field is returned as replyMessage.
			if (replyMsg != null) {
				status.replyMessage = (String) replyMsg.get("xmlData");
			} else {
				// 50: 응답 timeout
				log.error("[" + g_logid + "] " + "TIB ERROR = " + 50);
				status.code = 1;
				status.message = CMessage_error(1, 50);
				return status;
			}

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 지정된 주소에 메세지를 전송한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param localflag
	 *            : local 사용 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param dest_device
	 *            : 전송할 대상 장비
	 * @param command
	 *            : 명령 ex) MES, RMS, EES, TCSGW, EQPGW
	 * @param message
	 *            : 전송할 메세지
	 * @param opaque_flag
	 *            : 메세지의 opaque 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param opaque_type
	 *            : 메세지의 opaque 타입
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_request_noreply(int gid, int localflag,
			String dest_device, String command, String message,
			int opaque_flag, int opaque_type) {

		// Builds the subject from this process's identity plus the destination:
		// facility.environment.node.device.dest_device.command.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();
		String subject = null;

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + " status " + status);
			return status;
		}
		// Unlike the publish calls, this method has no wrapper. An exception outside the try, such
		// as an empty transportList for a negative gid, reaches the caller.
		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}
		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// Null checks come after the initialize check, so an uninitialized instance reports that
		// first.
		if (dest_device == null || command == null || message == null) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " dest_device, command, message 값은 null일 수 없습니다. 확인 바랍니다.");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// CreateSubjectName
		if (localflag == 1) {
			// localflag 1 adds the _LOCAL prefix, which Rendezvous keeps within the local daemon.
			// Example: CFC1, DEV, N1 and APP sending to device EQP with command MES give
			// CFC1.DEV.N1.APP.EQP.MES. A server on device EQP with command MES started with
			// subject_flag 1 listens on CFC1.DEV.*.*.EQP.MES and receives it.
			subject = "_LOCAL." + env.getFacility() + "." + env.getEnvironment()
					+ "." + env.getNode() + "." + env.getDevice() + "."
					+ dest_device + "." + command;
		} else {
			subject = env.getFacility() + "." + env.getEnvironment()
					+ "." + env.getNode() + "." + env.getDevice() + "."
					+ dest_device + "." + command;
		}

		try {
			TibrvMsg rvmsg = new TibrvMsg();
			priorSendedSubject = "";
			rvmsg.setSendSubject(subject);
			rvmsg.add("IsOpaque", opaque_flag);
			rvmsg.add("OpaqueType", opaque_type);
			if (opaque_flag == 1) {
				rvmsg.add("xmlData", (message));
			} else {
				rvmsg.add("xmlData", message);
			}

			priorSendedSubject = rvmsg.getSendSubject();
			// Sends on the plain transport even in a CM process; no certified transport is created
			// here.
			multiGroup.getRvtransport().send(rvmsg);
			multiGroup.getRvtransport();

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 지정된 주소에 메세지를 request_send 메소드를 이용해 전송한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param localflag
	 *            : local 사용 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param dest_device
	 *            : 전송할 대상 장비
	 * @param command
	 *            : 명령 ex) MES, RMS, EES, TCSGW, EQPGW
	 * @param message
	 *            : 전송할 메세지
	 * @param opaque_flag
	 *            : 메세지의 opaque 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param opaque_type
	 *            : 메세지의 opaque 타입
	 * @param timeout
	 *            : 응답 메세지를 기다릴 시간 (0 이하이면 5)
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_request_reply(int gid, int localflag,
			String dest_device, String command, String message,
			int opaque_flag, int opaque_type, int timeout) {

		// Same checks and subject as CMessage_request_noreply, but it waits for a reply and fills
		// replyMessage.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();
		String subject = null;

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + " status " + status);
			return status;
		}
		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}
		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (dest_device == null || command == null || message == null) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " dest_device, command, message 값은 null일 수 없습니다. 확인 바랍니다.");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// CreateSubjectName

		if (localflag == 1) {
			subject = "_LOCAL." + env.getFacility() + "." + env.getEnvironment()
					+ "." + env.getNode() + "." + env.getDevice() + "."
					+ dest_device + "." + command;
		} else {
			subject = env.getFacility() + "." + env.getEnvironment()
					+ "." + env.getNode() + "." + env.getDevice() + "."
					+ dest_device + "." + command;
		}
		if (log.isDebugEnabled()) {
			log.debug("Subject = " + subject);
		}

		// A timeout of zero or less becomes 5 seconds. Example: 0 waits 5 seconds, and 10 waits
		// 10.
		if (timeout <= 0) {
			timeout = 5;
		}

		try {
			TibrvMsg rvmsg = new TibrvMsg();
			priorSendedSubject = "";
			rvmsg.setSendSubject(subject);
			rvmsg.add("IsOpaque", opaque_flag);
			rvmsg.add("OpaqueType", opaque_type);
			if (opaque_flag == 1) {
				rvmsg.add("xmlData", (message));
			} else {
				rvmsg.add("xmlData", message);
			}

			// Uses the plain transport regardless of process type.
			TibrvRvdTransport transport = multiGroup.getRvtransport();
			priorSendedSubject = rvmsg.getSendSubject();

			// A null result means the wait ran out; it is reported as code 1 with rv code 50.
			TibrvMsg replyMessage = transport.sendRequest(rvmsg, timeout);
			if (replyMessage != null) {
				status.replyMessage = (String) replyMessage.get("xmlData");
			} else {
				// 50: 응답 timeout
				log.error("[" + g_logid + "] " + "TIB ERROR = " + 50);
				status.code = 1;
				status.message = CMessage_error(1, 50);
				return status;
			}

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + exception, exception);
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception.error);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;

		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 수신된 메세지에 대해 전송하려는 메세지로 응답을 한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param message
	 *            : 응답 메세지
	 * @param replySubject
	 *            : 수신한 메세지로부터 생성된 replySubject
	 * @param opaque_flag
	 *            : 메세지의 opaque 여부 ( 0: 비활성화 / 1: 활성화 )
	 * @param opaque_type
	 *            : 메세지의 opaque 타입
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_reply(int gid, String message,
			String replySubject, int opaque_flag, int opaque_type) {

		// Has no group or initialize check. A positive gid indexes arrMultiGroup directly and any
		// other gid uses the first ALL transport, so the gid must be one whose transport exists.
		// Sending to the reply subject of a received request delivers the answer to the
		// sendRequest waiting on the other side.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}
		if (replySubject == null) {
			log.error("[" + g_logid + "] " + "ReplySubject is null...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			TibrvMsg rvmsg = new TibrvMsg();
			priorSendedSubject = "";
			rvmsg.setSendSubject(replySubject);
			rvmsg.add("IsOpaque", opaque_flag);
			rvmsg.add("OpaqueType", opaque_type);
			if (opaque_flag == 1) {
				rvmsg.add("xmlData", (message));
			} else {
				rvmsg.add("xmlData", message);
			}

			priorSendedSubject = rvmsg.getSendSubject();
			multiGroup.getRvtransport().send(rvmsg);

		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, exception.error);
			return status;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 설정된 기본 포트로 메시지를 서버에 수신받고자 하는 경우 호출하여 Subject를 생성한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디
	 * @param subjectList
	 *            : 서버로부터 메시지를 수신받는 Subjct 리스트
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_create_subscribe(int gid, String[] subjectList) {

		// subjectList must not be null, because its length is read before any check.
		int subjectCount = subjectList.length;
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + " status " + status);
			return status;
		}

		// A negative gid passes CheckGroupInfo but has no index here, so get throws; only a
		// positive, opened gid works.
		multiGroup = (MulticastGroup) arrMultiGroup.get(gid);

		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + multiGroup.getGname()
					+ " CMessage_initialize() 작업 선행되어야 함");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (subjectCount > CMessageConst.CMESSAGE_SUBSCRIBE_LIMIT) {
			log.error("[" + g_logid + "] " + multiGroup.getGname() + " SUBJECT개수는 " + CMessageConst.CMESSAGE_SUBSCRIBE_LIMIT
					+ "개를 초과할 수 없습니다.");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		// Only the SUBSCRIBE process type may subscribe, and only once per initialize, since
		// g_subscribe_initialized is set after all listeners exist. A failure part way leaves the
		// earlier listeners in place and the flag at 0.
		if (env.getProtype() != CMessageConst.CMESSAGE_SUBSCRIBE_PROCESS) {
			log.error("[" + g_logid + "] " + "CMESSAGE_SUBSCRIBE_PROCESS 만 지원합니다.");
			status.code = 2;
			status.message = CMessage_error(2, 0);
			return status;
		}

		if (g_subscribe_initialized == 0) {

			for (int i = 0; i < subjectCount; i++) {
				// A null entry stops the loop with code 1; listeners already created for earlier
				// entries stay.
				if (subjectList[i] == null) {
					log.error("[subjectCount = " + subjectCount
							+ "], subjectList 개수[" + i + "] 개수가 다릅니다.");
					status.code = 1;
					status.message = CMessage_error(1, 0);
					return status;
				}
				if (log.isDebugEnabled()) {
					log.debug("[" + g_logid + "] " + "[" + i + "th] subject = " + subjectList[i]);
				}

				try {
					TibrvListener listener = null;
					// The gid is passed as the closure, so onMsg finds this group for every subject.
					listener = new TibrvListener(g_queue, this,
							multiGroup.getRvtransport(), subjectList[i], gid);

					// Each new listener replaces the one stored on the group, so the group keeps
					// only the last. onMsg finds the group for the others by closure.
					multiGroup.setListener(listener);

				} catch (TibrvException exception) {
					log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
					status.code = 1;
					status.message = CMessage_error(1, exception.error);
					return status;
				} catch (Exception e) {
					log.error("[" + g_logid + "] " + e, e);
					log.error("[" + g_logid + "] " + "System ERROR      = " + e);
					log.error("[" + g_logid + "] " + "error Application = " + e);
					log.error("[" + g_logid + "] " + "error Method      = " + e);
					status.code = 1;
					status.message = CMessage_error(1, 0);
					return status;
				}
			}
			g_subscribe_initialized = 1;

		} else {
			log.error("해당 Subscribe 서버는 이미 기동 중입니다");
			status.code = 2;
			status.message = CMessage_error(2, 0);
			return status;
		}

		return status;
	}

	/**
	 * <pre>
	 * 설정된 기본 포트로 메시지를 서버에 수신받고자 하는 경우 호출하여 Subject를 생성한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param subject_flag
	 *            : subject 생성 방식 ( 0: _LOCAL subject / 1: 일반 subject / 2: 지정 subject )
	 * @param subject
	 *            : 수신할 subject (subject_flag가 2일 때 사용)
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_create_server(int gid, int subject_flag,
			String subject) {

		// Starts one listener for the group on a subject chosen by subject_flag. The listener is
		// plain, distributed-queue or certified depending on the process type, and startflag
		// allows one start per group.
		CMessageStatus status = new CMessageStatus();
		MulticastGroup multiGroup = new MulticastGroup();

		status = CheckGroupInfo(gid);
		if (status.code != 0) {
			log.error("[" + g_logid + "] " + "status " + status);
			return status;
		}
		// A positive gid requires initialize, and for FT processes also CMessage_initialize_FT. A
		// negative gid uses the ALL group's first transport and skips both checks.
		if (gid > 0) {
			multiGroup = (MulticastGroup) arrMultiGroup.get(gid);

			if (g_initialized != 1) {
				log.error("[" + g_logid + "] " + multiGroup.getGname()
						+ " CMessage_initialize() 작업 선행되어야 함");
				status.code = 1;
				status.message = CMessage_error(1, 0);
				return status;
			}

			if (env.getProtype() == CMessageConst.CMESSAGE_FT_PROCESS && g_ft_initialized != 1) {
				log.error("[" + g_logid + "] " + "CMessage_initialize_FT() 작업 선행되어야 함");
				status.code = 2;
				status.message = CMessage_error(2, 0);
				return status;
			}

		} else {
			multiGroup = (MulticastGroup) transportList.get(0);
		}

		if (multiGroup.getStartflag() == 0) {

			String send_subject = "";

			// Flags 0 and 1 listen for requests to this device and command from any node and
			// device, on the subject facility.environment.*.*.device.command; flag 0 adds _LOCAL.
			// Example: CFC1, DEV, device EQP and command MES give CFC1.DEV.*.*.EQP.MES. Flag 2
			// uses the given subject as is, and any other flag leaves the subject empty.
			if (subject_flag == 0) {

				send_subject = "_LOCAL." + env.getFacility() + "."
						+ env.getEnvironment() + "." + "*" + "." + "*" + "."
						+ env.getDevice() + "." + env.getCommand();

			} else if (subject_flag == 1) {

				send_subject = env.getFacility() + "."
						+ env.getEnvironment() + "." + "*" + "."
						+ "*" + "." + env.getDevice() + "."
						+ env.getCommand();

			} else if (subject_flag == 2) {
				if (subject == null) {
					log.error("[" + g_logid + "] " + " subject is null");
					status.code = 2;
					status.message = CMessage_error(2, 0);
					return status;
				}
				send_subject = subject;
			}

			multiGroup.setSubject(send_subject);
			log.info("[" + g_logid + "] " + "LISTEN.SUBJECT.NAME = "
					+ multiGroup.getSubject());

			// SINGLE, FT and RDS processes use a plain listener on g_queue, with the gid as its
			// closure.
			if ((env.getProtype() == CMessageConst.CMESSAGE_SINGLE_PROCESS) || (env.getProtype() == CMessageConst.CMESSAGE_FT_PROCESS)
					|| (env.getProtype() == CMessageConst.CMESSAGE_RDS_PROCESS)) {
				try {
					TibrvListener listener = null;
					listener = new TibrvListener(g_queue, this,
							multiGroup.getRvtransport(), multiGroup.getSubject(), gid);
					multiGroup.setListener(listener);
				} catch (TibrvException exception) {
					log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
					status.code = 1;
					status.message = CMessage_error(1, exception.error);
					return status;
				} catch (Exception e) {
					log.error("[" + g_logid + "] " + e, e);
					log.error("[" + g_logid + "] " + "System ERROR      = " + e);
					log.error("[" + g_logid + "] " + "error Application = " + e);
					log.error("[" + g_logid + "] " + "error Method      = " + e);
					status.code = 1;
					status.message = CMessage_error(1, 0);
					return status;
				}
			} else if (env.getProtype() == CMessageConst.CMESSAGE_DQ_PROCESS) {
				// A distributed-queue transport named DQ.facility.environment.node.device.SVR lets
				// server processes with that name share the subject's messages, each message going
				// to one worker. The worker weight, tasks, scheduler weight, heartbeat and
				// activation come from CMessageConst.
				String name_buff = "";

				name_buff = "DQ." + env.getFacility() + "."
						+ env.getEnvironment() + "." + env.getNode() + "."
						+ env.getDevice() + "." + "SVR";

				log.debug("DQ Name = " + name_buff);

				try {
					multiGroup
							.setCmtransport(new TibrvCmQueueTransport(multiGroup
									.getRvtransport(), name_buff, CMessageConst.CMESSAGE_DQ_WORKER_WEIGHT, CMessageConst.CMESSAGE_DQ_WORKER_TASKS, CMessageConst.CMESSAGE_DQ_SCHEDULER_WEIGHT, CMessageConst.CMESSAGE_DQ_SCHEDULER_HEARTBEAT,
									CMessageConst.CMESSAGE_DQ_SCHEDULER_ACTIVATION));
					TibrvCmListener cmlistener = null;
					cmlistener = new TibrvCmListener(g_queue, this, multiGroup
							.getCmtransport(), multiGroup.getSubject(), gid);
					multiGroup.setCmlistener(cmlistener);
				} catch (TibrvException exception) {
					log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
					status.code = 1;
					status.message = CMessage_error(1, exception.error);
					return status;
				} catch (Exception e) {
					log.error("[" + g_logid + "] " + e, e);
					log.error("[" + g_logid + "] " + "System ERROR      = " + e);
					log.error("[" + g_logid + "] " + "error Application = " + e);
					log.error("[" + g_logid + "] " + "error Method      = " + e);
					status.code = 1;
					status.message = CMessage_error(1, 0);
					return status;
				}
			} else if (env.getProtype() == CMessageConst.CMESSAGE_CM_PROCESS) {
				// CM processes get a certified transport named
				// CM.facility.environment.node.device.SVR, with the ledger file ..._SVR.ldg in
				// ldgDir, and a certified listener on it with the gid as closure.
				String cmName = multiGroup.getCmName();

				cmName = "";
				cmName = "CM." + env.getFacility() + "."
						+ env.getEnvironment() + "." + env.getNode() + "."
						+ env.getDevice() + "." + "SVR";

				String ledger = multiGroup.getLedger();
				ledger = "";
				ledger = ldgDir + "CM_" + env.getFacility() + "_"
						+ env.getEnvironment() + "_" + env.getNode() + "_"
						+ env.getDevice() + "_" + "SVR.ldg";
				log.info("CM Name = " + cmName + ", Ledger = " + ledger);

				multiGroup.setCmName(cmName);
				multiGroup.setLedger(ledger);
				try {
					multiGroup.setCmtransport(new TibrvCmTransport(multiGroup
							.getRvtransport(), cmName, true, ledger, false,
							null));
					TibrvCmListener cmlistener = null;
					cmlistener = new TibrvCmListener(g_queue, this, multiGroup
							.getCmtransport(), multiGroup.getSubject(), gid);
					multiGroup.setCmlistener(cmlistener);
				} catch (TibrvException exception) {
					log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
					status.code = 1;
					status.message = CMessage_error(1, exception.error);
					return status;
				} catch (Exception e) {
					log.error("[" + g_logid + "] " + e, e);
					log.error("[" + g_logid + "] " + "System ERROR      = " + e);
					log.error("[" + g_logid + "] " + "error Application = " + e);
					log.error("[" + g_logid + "] " + "error Method      = " + e);
					status.code = 1;
					status.message = CMessage_error(1, 0);
					return status;
				}
			} else {
				// SUBSCRIBE processes are refused here with code 2; they use
				// CMessage_create_subscribe.
				log.error("[" + g_logid + "] " + env.getProtype() + " is invalid...");
				status.code = 2;
				status.message = CMessage_error(2, 0);
				return status;
			}

			// Set only after the listener exists, so a failed start can be tried again.
			multiGroup.setStartflag(1);

		} else {
			log.error("[" + g_logid + "] " + multiGroup.getGname() + " 은 이미 기동중입니다.");
			status.code = 2;
			status.message = CMessage_error(2, 0);
		}

		return status;
	}

	public void onMsg(TibrvListener listener, TibrvMsg message) {

		// Runs on the main dispatcher thread for every listener on g_queue. It drops everything
		// while g_ft_active is false; otherwise it routes by group unless the catch-all callback
		// is set.
		log.info("*******************************");
		MulticastGroup multiGroup = new MulticastGroup();

		if (g_ft_active != true) {
			if (log.isDebugEnabled()) {
				log.debug("[" + g_logid + "] " + "g_ft_active = " + g_ft_active);
			}
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("[" + g_logid + "] " + "Recv Message = " + message);
		}

		String replySubject = null;
		int gid = 0;
		int my_gid = 0;

		int is_opaque = 0;
		int opaque_type = -1;
		String bRecvStr = null;
		byte[] bRecvOpaque = null;
		my_gid = 0;

		// The closure is the gid that CMessage_create_server or CMessage_create_subscribe boxed
		// into the listener.
		try {
			// A missing or non-Integer closure leaves my_gid at 0, and the callback then receives
			// 0.
			my_gid = (Integer) listener.getClosure();
		} catch (Exception e) {

		}

		try {
			is_opaque = message.getAsInt("IsOpaque", 0);
			opaque_type = message.getAsInt("OpaqueType", 0);
		} catch (TibrvException e) {
			// Property not found => is_opaque <- 0, opaque_type <- -1
		} catch (Exception e) {
			// Data Type Disagree => is_opaque <- 0, opaque_type <- -1
			// no code
		}

		replySubject = message.getReplySubject();
		// callback_another 값이 있을 때, onMessage Function 수행
		if (callback_another != null) {
			// The catch-all gets -1 instead of the listener's closure and runs before the opaque
			// check.
			callback_another.onMessage(-1, message);
			return;
		}

		// A nonzero IsOpaque is logged and the message dropped.
		if (is_opaque == 0) {

			// Walks the groups from 1 and stops at the one whose listener fired, or that the
			// listener's closure names. For process types 2 and 3 the stored CM listener is
			// compared instead. g_reply_gid ends on the matched group.
			for (gid = 1; gid < arrMultiGroup.size(); gid++) {
				multiGroup = (MulticastGroup) arrMultiGroup.get(gid);
				g_reply_gid = gid;

				if (env.getProtype() == CMessageConst.CMESSAGE_DQ_PROCESS || env.getProtype() == CMessageConst.CMESSAGE_CM_PROCESS) {
					// DQ and CM servers register a CM listener, and that is what the dispatcher
					// passes in, so the comparison is against it.
					if (listener.equals(multiGroup.getCmlistener()))
						break;
				} else {

					if (listener.equals(multiGroup.getListener()) || Integer.valueOf(gid).equals(listener.getClosure()))
						break;
				}
			}

			// The switch uses the matched group's config position, not my_gid, so the Nth GROUP in
			// the config is served by the callback whose MGROUP constant equals N; the callback
			// receives my_gid. If no group matched, the last configured group is the one used.
			switch (multiGroup.getGid()) {
			case -1:
				if (callback_another != null) {
					callback_another.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_DEFAULT:
				if (callback != null) {
					callback.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_MESMES:
				if (callbackMESMES != null) {
					callbackMESMES.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_RDSALL:
				if (callbackRDSALL != null) {
					callbackRDSALL.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_MESEAP:
				if (callbackMESEAP != null) {
					callbackMESEAP.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_MESEESFDC:
				if (callbackMESEESFDC != null) {
					callbackMESEESFDC.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_MESMCS:
				if (callbackMESMCS != null) {
					callbackMESMCS.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_EAPEES:
				if (callbackEAPEES != null) {
					callbackEAPEES.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_EAIALL:
				if (callbackEAIALL != null) {
					callbackEAIALL.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_EAPFDC:
				if (callbackEAPFDC != null) {
					callbackEAPFDC.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			case CMessageConst.MGROUP_MCSMCS:
				if (callbackMCSMCS != null) {
					callbackMCSMCS.onMessage(my_gid, message);

				} else {
					log.warn("[" + g_logid + "] " + "Callback not created gid.... " + multiGroup.getGid());
				}
				break;
			default:
				log.error("[" + g_logid + "] " + "Invalid Group id.... " + multiGroup.getGid());
				break;
			}

		} else {
			log.error("[" + g_logid + "] " + "Opaque Type은 지원하지 않습니다.");
			return;
		}

	}

	private void onTimerApp(Object closure) {
		// Handles the application timer; a closure other than apptimer is only logged. A one-shot
		// timer is cancelled before timerCallback.onTimer runs, and the two later cancel calls
		// then find g_timer_initialized already 0, so they only log and return an error status.
		String closureName = (String) closure;
		if (!closureName.equals("apptimer")) {
			log.error("onTimer UNKNOWN TIMER closer - contact admin # ");
		}

		if (timerStatus.repeat_flag == false) {
			log.info("repeat_flag is false ... so timer will be stopped # ");
			CMessage_cancel_timer();
		}

		// The callback receives the id and repeat flag stored by CMessage_add_timer.
		if (timerCallback != null) {
			timerCallback.onTimer(timerStatus.timer_id, timerStatus.repeat_flag);

		} else {
			log.warn("[" + g_logid + "] " + "timerCallback is null .... ");
		}

		if (timerStatus.repeat_flag == false) {
			log.info("repeat_flag is false ... so timer will be stopped # ");
			CMessage_cancel_timer();
		}

		if (timerStatus.repeat_flag == false) {
			log.info("repeat_flag is false ... so timer will be stopped # ");
			CMessage_cancel_timer();
		}

	}

	// closure가 있으면 앱 타이머, 없으면 FT 모니터 타이머 이벤트
	public void onTimer(TibrvTimer timer) {
		// Exceptions from the application timer path are logged here and never reach the
		// Rendezvous dispatcher. That includes a closure that is not a String.
		Object closure = timer.getClosure();
		if (closure != null) {
			try {
				onTimerApp(closure);
			} catch (Exception e) {
				log.error("[" + g_logid + "] " + e, e);
			}
			return;
		}

		// A null closure means the FT monitor timer. It publishes a status snapshot on group 0's
		// plain transport to a _LOCAL subject, which stays within the local daemon.
		MulticastGroup multiGroup = new MulticastGroup();

		if (log.isDebugEnabled()) {
			log.debug("[" + g_logid + "] " + "FT Monitor Timer Event Test....");
		}

		int queue_count = 0;

		multiGroup = (MulticastGroup) arrMultiGroup.get(0);

		try {
			TibrvMsg rvmsg = new TibrvMsg();
			rvmsg.setSendSubject("_LOCAL.EPO.MON.QUEUECOUNT");
			// QUEUECOUNT is the number of events waiting in g_queue, that is, received messages
			// not yet passed to onMsg.
			queue_count = g_queue.getCount();
			// update adds each field, or replaces it if present, so the fixed field set is sent
			// every time.
			rvmsg.update("APPNAME", g_ft_id);
			rvmsg.update("APPSEQ", "0");
			rvmsg.update("APPTYPE", "FT");
			rvmsg.update("GROUPNAME", g_ft_group);
			rvmsg.update("QUEUECOUNT", queue_count);

			// STATUS reports the current FT activation, and WEIGHT reports the weight given to
			// CMessage_initialize_FT after the negative-to-1 adjustment.
			if (g_ft_active == true) {
				rvmsg.update("STATUS", "ACTIVE");
			} else {
				rvmsg.update("STATUS", "INACTIVE");
			}

			rvmsg.update("WEIGHT", g_ft_weight);

			// A send error is logged, and the next firing of the repeating timer tries again.
			multiGroup.getRvtransport().send(rvmsg);

			rvmsg = null;
		} catch (TibrvException exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			return;
		} catch (Exception e) {
			log.error("[" + g_logid + "] " + e, e);
			log.error("[" + g_logid + "] " + "System ERROR      = " + e);
			log.error("[" + g_logid + "] " + "error Application = " + e);
			log.error("[" + g_logid + "] " + "error Method      = " + e);
		}
	}

	/**
	 * <pre>
	 * 그룹아이디별 메시지 수신 Callback을 등록한다.
	 * </pre>
	 * 
	 * @param gid
	 *            : 그룹아이디 ( -1 : ALL ALL)
	 * @param callbackNew
	 *            : override 할 CMessageCallback 클래스
	 */
	public void addCallback(int gid, CMessageCallback callbackNew) {
		// Stores the callback in the field that onMsg reads for that gid; -1 sets the catch-all,
		// which then takes every message. A later call for the same gid replaces the earlier
		// callback, null removes it, and unknown gids are logged and ignored.
		switch (gid) {
		case -1:
			callback_another = callbackNew;
			break;
		case CMessageConst.MGROUP_DEFAULT:
			callback = callbackNew;
			break;
		case CMessageConst.MGROUP_MESMES:
			callbackMESMES = callbackNew;
			break;
		case CMessageConst.MGROUP_RDSALL:
			callbackRDSALL = callbackNew;
			break;
		case CMessageConst.MGROUP_MESEAP:
			callbackMESEAP = callbackNew;
			break;
		case CMessageConst.MGROUP_MESEESFDC:
			callbackMESEESFDC = callbackNew;
			break;
		case CMessageConst.MGROUP_MESMCS:
			callbackMESMCS = callbackNew;
			break;
		case CMessageConst.MGROUP_EAPEES:
			callbackEAPEES = callbackNew;
			break;
		case CMessageConst.MGROUP_EAIALL:
			callbackEAIALL = callbackNew;
			break;
		case CMessageConst.MGROUP_EAPFDC:
			callbackEAPFDC = callbackNew;
			break;
		case CMessageConst.MGROUP_MCSMCS:
			callbackMCSMCS = callbackNew;
			break;
		default:
			log.error("[" + g_logid + "] " + "Invalid Group id.... " + gid);
			break;
		}
	}

	/**
	 * <pre>
	 * 가장 최근에 전송한 메세지의 Subject를 반환한다.
	 * </pre>
	 * 
	 * @return String 타입의 결과 값
	 */
	public String CMessage_get_subject_name() {
		// Empty before any send, and after a send that failed while building its message.
		return priorSendedSubject;
	}

	/**
	 * <pre>
	 * CMessage 타이머를 설정한다.
	 * </pre>
	 * 
	 * @param interval
	 *            : 타이머가 Timeout될 시간
	 * @param timer_id
	 *            : timer _id
	 * @param repeat_flag
	 *            : 타이머의 반복 여부
	 * @param timerCallback
	 *            : CMessageTimerCallback을 상속받은 클래스
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_add_timer(int interval, int timer_id, boolean repeat_flag,
			CMessageTimerCallback timerCallback) {

		// Requires a callback, a successful initialize and no running timer. Example: interval 5
		// fires every 5 seconds until cancelled, or only once when repeat_flag is false.
		CMessageStatus status = new CMessageStatus();

		if (timerCallback == null) // 타이머에서 abstract 메소드로 작성되어있는 부분에 대한 Callback.
		{
			log.error("[" + g_logid + "] " + "timerCallback is null ...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + "CMessage not initialized ...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		if (g_timer_initialized == 1) {
			log.error("[" + g_logid + "] " + "timer already initialized ...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}

		try {
			// The id and flag are stored before the timer is created, so they are in place when
			// the first firing reaches onTimerApp.
			timerStatus.timer_id = timer_id;
			timerStatus.repeat_flag = repeat_flag;
			this.timerCallback = timerCallback;
			g_timer_queue = new TibrvQueue(); // 여기서 타이머 관련 Queue만 별도로 구성.
			g_timer_queue.setName("timer_queue");
			g_timer_dispatcher = new TibrvDispatcher(g_timer_queue);
			// interval goes to Rendezvous as seconds, and the closure string is what onTimer
			// checks to route the firing to onTimerApp.
			timer = new TibrvTimer(g_timer_queue, this, interval, "apptimer"); // 여기선 리스너 없는 Timer 사용.
			if (log.isDebugEnabled()) {
				log.debug("[" + g_logid + "] " + "Timer ID = " + timerStatus.timer_id);
			}
		} catch (Exception exception) {
			log
					.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}
		// Set only after the timer exists, so CMessage_cancel_timer and terminate act on it only
		// from then on.
		g_timer_initialized = 1;
		log.info("[" + g_logid + "] " + "Timer initialized " + "timer_id = " + timerStatus.timer_id);
		return status;
	}

	/**
	 * <pre>
	 * CMessage에 설정된 타이머를 취소한다.
	 * </pre>
	 * 
	 * @return CMessageStatus 타입의 결과 값
	 */
	public CMessageStatus CMessage_cancel_timer() {
		// Requires initialize and a running timer; otherwise it returns code 1 without touching
		// anything. It is called by applications, by onTimerApp for one-shot timers, and by
		// terminate.
		CMessageStatus status = new CMessageStatus();
		if (g_initialized != 1) {
			log.error("[" + g_logid + "] " + "CMessage not initialized ...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}
		if (g_timer_initialized == 0) {
			log.error("[" + g_logid + "] " + "Timer not initialized ...");
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}
		try {
			// The timer goes with its queue and dispatcher; the flag is cleared below only when
			// this succeeds.
			timer.destroy();
			timer = null;
			// The dispatcher is destroyed before its queue, as in terminate.
			g_timer_dispatcher.destroy();
			g_timer_queue.destroy();
			if (log.isDebugEnabled()) {
				log.debug("[" + g_logid + "] " + "Timer ID = " + timerStatus.timer_id);
			}
		} catch (Exception exception) {
			log.error("[" + g_logid + "] " + "TIB ERROR = " + exception, exception);
			status.code = 1;
			status.message = CMessage_error(1, 0);
			return status;
		}
		g_timer_initialized = 0;

		log.info("[" + g_logid + "] " + "Timer stopped " + "timer_id = " + timerStatus.timer_id);

		return status;
	}

	/**
	 * <pre>
	 * new Callback Function 인자를 내부 객체에 등록한다..
	 * </pre>
	 * 
	 * @param callbackNew
	 *            : CMessageFTCallback Interface를 상속받은 객체.
	 */
	public void addFTCallback(CMessageFTCallback callbackNew) {
		// Replaces any earlier FT callback; null stops the notifications from onFtAction.
		ftCallback = callbackNew;
	}

}
