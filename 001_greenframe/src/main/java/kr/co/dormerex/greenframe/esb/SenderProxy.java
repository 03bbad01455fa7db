/*
 * Contract for sending, requesting and replying through a sender looked up by bean name, with the
 * sender named first in each call; getSender returns the looked-up IRequester itself.
 */
package kr.co.dormerex.greenframe.esb;

public interface SenderProxy
{
  public void send(String senderBeanName, Object message);

  public void send(String senderBeanName, String subjectName, Object message);

  public Object sendRequest(String senderBeanName, Object message);

  public Object sendRequest(String senderBeanName, Object message, int replyTimeout);

  public Object sendRequest(String senderBeanName, String subjectName, Object message);

  public Object sendRequest(String senderBeanName, String subjectName, Object message, int replyTimeout);

  public void reply(String senderBeanName, String subjectName, Object message);

  public IRequester getSender(String senderBeanName);
}
