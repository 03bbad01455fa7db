/*
 * Static helpers that read multicast group settings from a JDOM configuration document: the listen
 * session list for a system, the requester session id for a system, and the distinct ids of all
 * systems. Each lookup catches its exceptions, logs them and returns a fallback.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import java.util.ArrayList;
import java.util.List;

import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.springframework.util.StringUtils;

/**
 * service configuration file에 CMessage 관련된 gid나 listen session list의 내역이 기술 되어있고,
 * 이값들을 사용하기 위한 Utility method와 관련한 변수값들을 관리한다.
 * 
 */
public class CMessageConfUtil {

	public static Log log=LogFactory.getLog(CMessageConfUtil.class);
	
	/**
	 * Value returned by getRequesterSessionId when no id can be read for the system.
	 */
	public static int NoDefineGID=1; 
	
	private static boolean cMessageUsed = false;

	public static boolean isCMessageUsed() {
		return cMessageUsed;
	}

	public static void setCMessageUsed(boolean cMessageUsed) {
		CMessageConfUtil.cMessageUsed = cMessageUsed;
	}

	public static final String cMessageGid="CMessageGid";
	
	public final static String gidDelimeter="${GID}";
	

	/**
	 * Reads the text of //multicastgroup/apps/<systemName>/Listen and splits it on commas, so
	 * "03,04" gives [03, 04]. Any exception during the lookup yields the default list [01, 02]
	 * instead.
	 */
	public static List<String>  getListenSessionList(Document document, String systemName){
		List<String> arrayList = new ArrayList<String>();
		
		Element element;
		try {
			element = JdomUtils.getNode(document, "//multicastgroup/apps/"+systemName+"/Listen");
			
			String sessionList = element.getText();
			String[] sessions = StringUtils.commaDelimitedListToStringArray(sessionList);
			for(int i=0; i<sessions.length; i++){
				arrayList.add(sessions[i]);
			}
			
		} catch (Exception e) {
			
			log.warn("MULTI-CASTING GROUP NOT DEFIENED Based "+systemName);
			
			arrayList.add("01");
			arrayList.add("02");
			
			log.warn("MULTI-CASTING GROUP TO BE SET : 01, 02");
			
		}
		
		return arrayList;
	}
	
	
	/**
	 * Matches the children of //multicastgroup/apps by element name, ignoring case, and parses the
	 * first match's text as an int. No match, or a lookup or parse error, returns NoDefineGID.
	 */
	public static int getRequesterSessionId(Document document, String systemName){
		Element element;
		try {
			element = JdomUtils.getNode(document, "//multicastgroup/apps");

			List<Element> groupList = (List<Element>)element.getChildren();
			for(int i=0; i<groupList.size(); i++){
				if(groupList.get(i).getName().equalsIgnoreCase(systemName)) {
					return Integer.parseInt(groupList.get(i).getText());
				}
			}
			
			log.warn("Could not find system id into configuration");
		} catch (Exception e) {
		
			log.error(e,e);
		}
		
		return NoDefineGID;
	}

	/**
	 * Collects the text of every child of //multicastgroup/apps in document order, skipping
	 * duplicates; on error, whatever was gathered so far is returned.
	 */
	public static List<String> getRequesterSessionId(Document document){
		List<String> arrayList = new ArrayList<String>();
		
		Element element=null;
		try {
			
			element = JdomUtils.getNode(document, "//multicastgroup/apps");
			
			List<Element> groupList = (List<Element>)element.getChildren();
			for(int i=0; i<groupList.size(); i++){
				if(!arrayList.contains(groupList.get(i).getText()))
					arrayList.add(groupList.get(i).getText());
			}
			
		} catch (Exception e) {
		
			log.error(e, e);
		}
		
		return arrayList;
	}
}
