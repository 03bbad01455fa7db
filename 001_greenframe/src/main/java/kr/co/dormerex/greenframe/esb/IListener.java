package kr.co.dormerex.greenframe.esb;

/**
 * A paired start and stop hook for a listener; either may throw any Exception.
 */
public abstract interface IListener
{
  public abstract void listen()
    throws Exception;

  public abstract void unListen()
    throws Exception;
}
