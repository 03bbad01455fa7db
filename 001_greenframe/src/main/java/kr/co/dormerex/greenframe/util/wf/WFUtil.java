package kr.co.dormerex.greenframe.util.wf;

import kr.co.dormerex.greenflow.core.BpelExecutionContext;

import org.jdom.Document;

public class WFUtil {
	
	/**
	 * Returns the first Document among the request messages, or null if none.
	 */
	public static Document getDocumentbyOriginator(BpelExecutionContext processContext) {
		Object[] argus = processContext.getReqMessages();
		
		for (int i = 0; i < argus.length; i++) {
			if(argus[i] instanceof Document){
				return (Document) argus[i];
			}
		}
		return null;
	}
}
