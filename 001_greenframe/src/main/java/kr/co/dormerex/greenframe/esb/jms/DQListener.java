/*
 * Point-to-point variant of DefaultListener whose no-local setting is forced to false whatever
 * value is passed.
 */
package kr.co.dormerex.greenframe.esb.jms;

public class DQListener extends DefaultListener
{
  public DQListener()
  {
    setPubSubDomain(false);
  }

  public void setPubSubNoLocal(boolean pubSubNoLocal)
  {
    super.setPubSubNoLocal(false);
  }
}
