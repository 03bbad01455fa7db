package kr.co.dormerex.greenframe.esb;

/**
 * The first String names the sender bean. In the longer forms the second String is the subject
 * name, and the int is a reply timeout.
 */
public abstract interface SenderProxy
{
  public abstract void send(String paramString, Object paramObject);

  public abstract void send(String paramString1, String paramString2, Object paramObject);

  public abstract Object sendRequest(String paramString, Object paramObject);

  public abstract Object sendRequest(String paramString, Object paramObject, int paramInt);

  public abstract Object sendRequest(String paramString1, String paramString2, Object paramObject);

  public abstract Object sendRequest(String paramString1, String paramString2, Object paramObject, int paramInt);

  public abstract void reply(String paramString1, String paramString2, Object paramObject);

  public abstract IRequester getSender(String paramString);
}
