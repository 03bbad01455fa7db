/*
 * Wraps a CMessage instance and decides at startup, from the runtime simple class name and an XML
 * FT configuration, which process mode to initialize. setFtConfig loads the FT file into ftconfDoc
 * and, for an FTListener, may raise that process's weight and save the file. setUp then looks up
 * the weight for this host's IP and the JVM's Process system property: an FTListener starts only
 * with a positive weight, a DQListener stands down when the weight is positive, and other classes
 * initialize as single processes. Listener classes then register this object as the callback and
 * create a server on subjectName. setFtConfig must run before setUp for non-requester classes, or
 * the weight lookup fails and yields -1.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessage;
import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessageCallback;
import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessageConst;
import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessageStatus;
import kr.co.dormerex.greenframe.util.file.FileUtil;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;
import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * CMessage 추상 클래스
 * 
 */
public abstract class AbstractCMsgAdaptor implements ApplicationContextAware, CMessageCallback{
	private static Log log = LogFactory.getLog(AbstractCMsgAdaptor.class);
	private String configFile;
	private String msgHome;
	private String name;
	
	/**
	 * Created in the constructor and used by setUp, sendReply and close.
	 */
	public CMessage cmsg;
	private String daemon;
	
	private Document ftconfDoc;
	private String ftConfig ="";
	
	private String subjectName;
	/**
	 * Turned false by setUp when a DQListener gives way to an FTListener because the weight is
	 * positive.
	 */
	private boolean dqListener = true;
	/**
	 * Filled by the constructor with the local host address; it stays empty if that lookup fails.
	 */
	private String IPAddress = "";
	private String service;
	private String network;
	
	public ApplicationContext ac;
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ac=applicationContext;
	}
	
	public String getService() {
		return service;
	}
	
	public void setService(String service) {
		this.service = service;
	}
	
	public String getNetwork() {
		return network;
	}
	
	public void setNetwork(String network) {
		this.network = network;
	}
	
	public boolean isDqListener() {
		return dqListener;
	}
	
	public void setDqListener(boolean dqListener) {
		this.dqListener = dqListener;
	}

	public String getFtConfig() {
		return ftConfig;
	}

	public String getSubjectName() {
		return subjectName;
	}
	
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	
	
	
    /*
	 * FT 설정에 따라 Element의 Weight값을 하나 증가 한다.
	 * 조건 : 
	 * 		1.FT 설정 Node가 존재 해야 한다.
	 * 		2.ftmode, increase 속성이 true여야 한다.
	 *  증가된 설정은 FT 설정 파일에 다시 저장된다.
	*/
    private void changeFTPriority(){
		// Adds one to this process's weight, e.g. weight="3" becomes "4", then rewrites the whole
		// FT file. The host entry is tried first, and the applist entry only when there is no host
		// node or its ftmode is not true. Any exception, such as a missing attribute, is logged and
		// ends the method.
		boolean isFind = false;
		
		
		//현재 System에 대한 정보 수정
		String xPath = "[@ip=\"" + IPAddress + "\"" + "]" 
			+ "/app[@"+ "Process=" + "\"" + System.getProperty("Process") + "\"" + "]";
		try{
			Element systemNode  = JdomUtils.getNode(ftconfDoc, "//system" + xPath);
			if(systemNode != null && systemNode.getAttributeValue("ftmode").equalsIgnoreCase("true")){
				if (systemNode.getAttributeValue("increase").equalsIgnoreCase("true")){
					int weightValue = Integer.parseInt(systemNode.getAttributeValue("weight"));
					weightValue = weightValue + 1;
					systemNode.setAttribute("weight",String.valueOf(weightValue));
					isFind = true;
				}
			}else{			
				//applist 설정 가져오기
				systemNode = JdomUtils.getNode(ftconfDoc, "//applist/app[@Process=\"" + System.getProperty("Process") + "\"" + "]");
				if(systemNode != null && systemNode.getAttributeValue("ftmode").equalsIgnoreCase("true") 
					&& systemNode.getAttributeValue("increase").equalsIgnoreCase("true")){
					int weightValue = Integer.parseInt(systemNode.getAttributeValue("weight"));
					weightValue = weightValue + 1;
					systemNode.setAttribute("weight",String.valueOf(weightValue));
					isFind = true;
				}
			}
		}catch(Exception e){
			log.error(e, e);
			}
			try{
				if(isFind){
					// ftconfDoc was changed in memory too, so a later getFTWeightValue reads the
					// raised weight, e.g. 4 rather than 3.
					FileUtil.writeStringToFile(new File(ftConfig), JdomUtils.toString(ftconfDoc), null);
				}
			}catch(Exception e){
				log.error(e, e);
		    }	
    }
		 
	public void setFtConfig(String ftConfig) {
		this.ftConfig = ftConfig;
		try {
			ftconfDoc = JdomUtils.loadFile(this.ftConfig);
			// Matches a class whose simple name is FTListener in any case; each call reloads the
			// file and adds one more to the weight.
			if(this.getClass().getSimpleName().toLowerCase().equalsIgnoreCase("ftlistener")){
				changeFTPriority();
			}
			
		} catch( Exception e ) {
			// After a failed load ftconfDoc keeps its previous value, null at first, and
			// getFTWeightValue then returns -1.
			log.error(e, e);
		} // end try/catch 				
	}

	public AbstractCMsgAdaptor(){
		cmsg = new CMessage();
		
		try{			
		    InetAddress inetAddress = InetAddress.getLocalHost();
		    
		    IPAddress = inetAddress.getHostAddress();
		}catch(Exception e){}
	}
	
	public String getConfigFile() {
		return configFile;
	}
	
	//Cmessage Home 셋팅
	public String getMsgHome() {
	    
		// A non-empty CMessage.Home system property overrides, and overwrites, the configured home
		// on every call.
		String cHome = System.getProperty("CMessage.Home");
		
		if (cHome != null && cHome.length() > 0) {
			msgHome = cHome;    		
		}    	
		
		return msgHome;
	}
	
	public void setMsgHome(String msgHome) {
		this.msgHome = msgHome;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    /*
	 * 현재 Process의 WEIGHT 값을 가져온다.
	 * 리턴 값 : 
	 * 		1. -1이면 FTListener를 생성하면 안된다.
	 * 		2. 해당 Process ID의 WEIGHT 값을 리턴 함
	*/
	private int getFTWeightValue() {
		String inputSendProcess = System.getProperty("Process");
		
		try {
			//<system>에 해당하는 정보를 가져와야 한다.
	    	List<Element> children = ftconfDoc.getRootElement().getChildren(); //config 설정

	    	//자기 자신의 IP정보, 없으면 <applist>
			Element appListElement = null;
			
			//자기 자신의 IP정보 해석 결과
			boolean findOK = false;
			// The first system element whose ip matches wins and stops the scan; an applist seen
			// before it is dropped, and one seen alone is the fallback. A system element with no
			// ip attribute throws and leads to -1.
			for(int i=0;i<children.size();i++){
				if(children.get(i).getName().equalsIgnoreCase("system")){
					if (children.get(i).getAttributeValue("ip").equalsIgnoreCase(IPAddress)){
						log.info("find system addressname [" + IPAddress + "] , to be configureated");
						findOK = true;
						appListElement = children.get(i);
						break;
					}
				}else if(children.get(i).getName().equalsIgnoreCase("applist")){
					appListElement = children.get(i);
				}
			}
			if(appListElement == null){
				log.info("No matched system addressname into FTConfiguration " + ftConfig + " , please check for warnting");
				return -1;
			}			
					
			if(!findOK){
				log.info("No matched system addressname into FTConfiguration " + ftConfig + " but setting default config value [applist node]");
			}
			
			//Process ATTRIBUTE가 동일한 것을 찾자..
			children = appListElement.getChildren();
			for(int i=0;i<children.size();i++){
				String processId = children.get(i).getAttributeValue("Process");
				// A null Process property never matches, so the method falls through to -1; the
				// first app with a matching Process decides.
				if(processId.equalsIgnoreCase(inputSendProcess)){

					// A missing or non-"true" ftmode parses as false and yields -1; a weight of 0
					// or below is returned as is, and setUp treats it as disabled.
					if (Boolean.parseBoolean(children.get(i).getAttributeValue("ftmode"))){
						int weightValue = Integer.parseInt(children.get(i).getAttributeValue("weight"));
						if(this.getClass().getSimpleName().equalsIgnoreCase(FTListener.class.getSimpleName())){
							log.info("FTListener will be create by FT Configuration [" + ftConfig  + "] WEIGHT VALUE=" + weightValue);
						}
						
						return weightValue;
					}else{
						if(this.getClass().getSimpleName().equalsIgnoreCase(FTListener.class.getSimpleName())){
							log.info("FTListener does not create because of FT Configuration [" + ftConfig  + "] FTMODE VALUE=" + "FALSE");
						}

						return -1;
					}
				}
			}		
		}catch(Exception e){
		}
		if(this.getClass().getSimpleName().equalsIgnoreCase(FTListener.class.getSimpleName())){
			log.info("FTListener does not create because of FT Configuration [" + ftConfig  + "] WEIGHT VALUE=" + String.valueOf(-1));
		}
		return -1;
	}
	
	//cmessage 구동
	public void setUp() {				
		String className  = (this.getClass().getSimpleName());
		int weightValue = -1;
		// Classes whose name ends in "requester" skip the FT lookup, so their weight stays -1.
		if(!className.toLowerCase().endsWith("requester")){
			weightValue = getFTWeightValue();
		}		
		System.getProperty("Process");
		
		CMessageStatus ret = null;
		
		if (className.equalsIgnoreCase(FTListener.class.getSimpleName())) {
			// Example: weight 2 starts the FT process; -1 or 0 leaves this listener uninitialized.
			if(weightValue <= 0){
				return;
			}
			ret = cmsg.CMessage_initialize("AIM", "REAL", "B", System.getProperty("Process"), "D", getNetwork(),getService(),daemon,CMessageConst.CMESSAGE_FT_PROCESS,getMsgHome());   			
		}else if(className.equalsIgnoreCase(DQListener.class.getSimpleName())){	
			// FT 설정이 있으면 DQListener 대신 FTListener가 동작한다.
			if(weightValue > 0){
				// A positive weight means an FTListener for this process runs, so this DQListener
				// returns before initializing.
				dqListener = false;
				log.info(className.toUpperCase() + " does not create because of FTListener created");
				return;
			}
			ret = cmsg.CMessage_initialize("AIM", "REAL", "B", System.getProperty("Process"),"D", getNetwork(), getService(), daemon, CMessageConst.CMESSAGE_DQ_PROCESS, getMsgHome());   
		}else{			
			ret = cmsg.CMessage_initialize("AIM", "REAL", "B", System.getProperty("Process"),"D", getNetwork(), getService(), daemon, CMessageConst.CMESSAGE_SINGLE_PROCESS, getMsgHome());   
	
			// This branch also initializes group -1 here, before the status check below.
			cmsg.CMessage_initialize_group(-1);   			
		}
		// One check for every branch's initialize.
		if(ret == null || ret.code != 0){
			log.error("Could not initialize [STATUS=" + ret  + "]");
			return;
		}
		
		// Only class names ending in "listener" get a callback and a server; other classes stop
		// after initialization.
		if(className.toLowerCase().endsWith("listener")){
			
			cmsg.addCallback(-1, this);
			
			// Only the create_server status is checked below; the group and FT statuses are
			// overwritten.
			ret = cmsg.CMessage_initialize_group(-1);
			
			if(className.equalsIgnoreCase(FTListener.class.getSimpleName())){
				//FT Client를 구동
				ret = cmsg.CMessage_initialize_FT(weightValue);
			}    		
			   
			if (className.equalsIgnoreCase(SubscribeListener.class.getSimpleName())) {
				// The second argument is 1 for a class named SubscribeListener and 2 for every
				// other listener class.
				ret = cmsg.CMessage_create_server(-1, 1, subjectName);
			} else {
				ret = cmsg.CMessage_create_server(-1, 2, subjectName);
			}    		
			
			if(ret.code != 0){
				log.error(className.toUpperCase() + " could not create listener server " 
					     + "[STATUS=" + ret + "]");			
				return;			
			}
		}		
	}
	
	public void sendReply(String replySubjectName, String msgData) throws Exception {
		// Replies on group -1; if the call throws, the exception reaches the caller and nothing is
		// logged.
		cmsg.CMessage_reply(-1, msgData, replySubjectName , 0, 0);
		
		log.info("TIBCO Message Completed" + SystemPropHelper.CR 
			   + "ReplySubjectName = " + replySubjectName + SystemPropHelper.CR 
			   + "MessageData = " + msgData);		
	}
    
	public void close(){
		try{
			// A failure while terminating is logged and not rethrown.
			cmsg.CMessage_terminate();
			String className = this.getClass().getSimpleName();
			log.info(className + " TERMINATED");
    	}catch(Exception e){
    		log.error(e, e);
    	}
	}	
	
	public String getDaemon() {
		return daemon;
	}

	public void setDaemon(String daemon) {
		this.daemon = daemon;
	}
	
}
