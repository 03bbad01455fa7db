package kr.co.dormerex.greenframe.esb;

/**
 * The first String names the sender bean. In the longer forms the second String is the subject
 * name, and the int is a reply timeout.
 */
public abstract interface SenderProxy
{
  public abstract void send(String senderBeanName, Object message);

  public abstract void send(String senderBeanName, String subjectName, Object message);

  public abstract Object sendRequest(String senderBeanName, Object message);

  public abstract Object sendRequest(String senderBeanName, Object message, int replyTimeout);

  public abstract Object sendRequest(String senderBeanName, String subjectName, Object message);

  public abstract Object sendRequest(String senderBeanName, String subjectName, Object message, int replyTimeout);

  public abstract void reply(String senderBeanName, String subjectName, Object message);

  public abstract IRequester getSender(String senderBeanName);
}
