package kr.co.dormerex.greenframe.esb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test sender: records every call as "method:args" and answers requests with "reply".
 */
public class RecordingRequester implements IRequester {
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public void send(Object message) {
		calls.add("send:" + message);
	}

	public void send(String subjectName, Object message) {
		calls.add("send:" + subjectName + "," + message);
	}

	public void reply(String subjectName, Object message) {
		calls.add("reply:" + subjectName + "," + message);
	}

	public Object sendRequest(Object message) {
		calls.add("sendRequest:" + message);
		return "reply";
	}

	public Object sendRequest(Object message, int timeout) {
		calls.add("sendRequest:" + message + "," + timeout);
		return "reply";
	}

	public Object sendRequest(String subjectName, Object message) {
		calls.add("sendRequest:" + subjectName + "," + message);
		return "reply";
	}

	public Object sendRequest(String subjectName, Object message, int timeout) {
		calls.add("sendRequest:" + subjectName + "," + message + "," + timeout);
		return "reply";
	}
}
