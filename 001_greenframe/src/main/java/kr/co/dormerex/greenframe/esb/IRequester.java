package kr.co.dormerex.greenframe.esb;

/**
 * The String argument is passed on as a subject name and the int as a reply timeout by
 * GenericSender and the proxies.
 */
public abstract interface IRequester
{
  public abstract void send(Object paramObject);

  public abstract void send(String paramString, Object paramObject);

  public abstract void reply(String paramString, Object paramObject);

  public abstract Object sendRequest(Object paramObject);

  public abstract Object sendRequest(Object paramObject, int paramInt);

  public abstract Object sendRequest(String paramString, Object paramObject);

  public abstract Object sendRequest(String paramString, Object paramObject, int paramInt);
}
