/*
 * Contract for components that start and stop receiving messages; both calls may throw.
 */
package kr.co.dormerex.greenframe.esb;

public interface IListener
{
  public void listen()
    throws Exception;

  public void unListen()
    throws Exception;
}
