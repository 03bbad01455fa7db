/*
 * Messaging contract for one-way sends, replies to a named subject, and request-reply calls that
 * return a response, with an optional subject and timeout.
 */
package kr.co.dormerex.greenframe.esb;

public interface IRequester
{
  public void send(Object message);

  public void send(String subjectName, Object message);

  public void reply(String replySubjectName, Object message);

  public Object sendRequest(Object message);

  public Object sendRequest(Object message, int timeout);

  public Object sendRequest(String subjectName, Object message);

  public Object sendRequest(String subjectName, Object message, int timeout);
}
