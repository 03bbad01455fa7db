/*
 * Two-method contract to switch an implementation on and off.
 */
package kr.co.dormerex.greenframe.esb;

public interface IScheduler
{
  public void Activate();

  public void InActivate();
}
