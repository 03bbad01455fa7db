/*
 * Implements IRequester by appending one string per call to a thread-safe list and answering every
 * request with the fixed reply, so a test can compare the recorded strings, in order, with what a
 * proxy forwarded.
 */
package kr.co.dormerex.greenframe.esb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test sender: records every call as "method:args" and answers requests with "reply". */
public class RecordingRequester implements IRequester {
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public void send(Object message) { calls.add("send:" + message); }
	public void send(String subject, Object message) { calls.add("send:" + subject + "," + message); }
	public void reply(String subject, Object message) { calls.add("reply:" + subject + "," + message); }
	/**
	 * All four request overloads go through request, which joins the arguments with commas; for
	 * example sendRequest("S", "m", 5) records sendRequest:S,m,5.
	 */
	public Object sendRequest(Object message) { return request(String.valueOf(message)); }
	public Object sendRequest(Object message, int timeout) { return request(message + "," + timeout); }
	public Object sendRequest(String subject, Object message) { return request(subject + "," + message); }
	public Object sendRequest(String subject, Object message, int timeout) { return request(subject + "," + message + "," + timeout); }

	private Object request(String args) {
		calls.add("sendRequest:" + args);
		return "reply";
	}
}
