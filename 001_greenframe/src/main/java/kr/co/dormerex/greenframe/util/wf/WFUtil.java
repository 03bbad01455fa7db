/*
 * Returns the first request message of the process context that is a JDOM Document, scanning in
 * array order, or null if none is.
 */
package kr.co.dormerex.greenframe.util.wf;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;

import org.jdom.Document;

public class WFUtil {
	
	public static Document getDocumentbyOriginator(BpelExecutionContext processContext) {
		Object[] reqMessages = processContext.getReqMessages();
		
		for (int i = 0; i < reqMessages.length; i++) {
			if(reqMessages[i] instanceof Document){
				return (Document) reqMessages[i];
			}
		}
		return null;
	}
}
