/*
 * Forwards every IRequester call unchanged to a wrapped requester, so setRequester must run before
 * any send, or the delegate is null. setDataField is passed on only when that delegate is a
 * TibDQAdaptor and is ignored otherwise.
 */
package kr.co.dormerex.greenframe.esb;

import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;

public class GenericSender
  implements IRequester
{
  private IRequester requester;

  /**
   * Any exception from the adaptor is swallowed, and a call made before setRequester has no
   * effect.
   */
  public void setDataField(String dataField)
  {
    try
    {
      if (this.requester instanceof TibDQAdaptor)
      {
        ((TibDQAdaptor)this.requester).setDataField(dataField);
      }
    }
    catch (Exception e) {
    }
  }
  public void setRequester(IRequester requester) {
    this.requester = requester;
  }

  public void reply(String subjectName, Object message){
    this.requester.reply(subjectName, message);
  }
  public void send(Object message){
    this.requester.send(message);
  }
  public void send(String subjectName, Object message){
    this.requester.send(subjectName, message);
  }
  public Object sendRequest(String subjectName, Object message, int timeout){
    return this.requester.sendRequest(subjectName, message, timeout);
  }
  public Object sendRequest(String subjectName, Object message){
    return this.requester.sendRequest(subjectName, message);
  }
  public Object sendRequest(Object message, int timeout){
    return this.requester.sendRequest(message, timeout);
  }
  public Object sendRequest(Object message){
    return this.requester.sendRequest(message);
  }
}
