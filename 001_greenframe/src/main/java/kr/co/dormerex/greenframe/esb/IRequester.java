package kr.co.dormerex.greenframe.esb;

/**
 * The String argument is passed on as a subject name and the int as a reply timeout by
 * GenericSender and the proxies.
 */
public abstract interface IRequester
{
  public abstract void send(Object message);

  public abstract void send(String subjectName, Object message);

  public abstract void reply(String replySubjectName, Object message);

  public abstract Object sendRequest(Object message);

  public abstract Object sendRequest(Object message, int timeout);

  public abstract Object sendRequest(String subjectName, Object message);

  public abstract Object sendRequest(String subjectName, Object message, int timeout);
}
