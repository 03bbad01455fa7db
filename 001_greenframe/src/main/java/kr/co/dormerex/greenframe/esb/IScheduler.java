package kr.co.dormerex.greenframe.esb;

/**
 * A pair of hooks to switch a scheduler on and off.
 */
public abstract interface IScheduler
{
  public abstract void Activate();

  public abstract void InActivate();
}
