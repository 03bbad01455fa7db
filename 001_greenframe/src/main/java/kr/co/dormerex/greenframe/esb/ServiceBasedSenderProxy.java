/*
 * Looks up a sender by bean name through BundleUtil.getServiceByBeanName and forwards each send,
 * request or reply call to it. getSender tells apart three failures: an empty name
 * (EmptySenderName), no service found (NoServiceBeanRegistered, with the bean name as message) and
 * a service that is not an IRequester (InvalidParameter). The class holds no state, so calls need
 * no set-up order.
 */
package kr.co.dormerex.greenframe.esb;

import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.lang.StringUtils;

public class ServiceBasedSenderProxy
  implements SenderProxy
{
  public IRequester getSender(String senderBeanName)
  {
    if (StringUtils.isEmpty(senderBeanName)) {
      throw new greenFrameErrorSignal("EmptySenderName", "Could not get sender. Sender Name is empty.");
    }

    Object service = BundleUtil.getServiceByBeanName(senderBeanName);
    // The null check comes before the type check, so a missing service is reported as
    // NoServiceBeanRegistered instead of falling through to InvalidParameter.
    if (service == null) {
      throw new greenFrameErrorSignal("NoServiceBeanRegistered", senderBeanName);
    }

    if (service instanceof IRequester) {
      return (IRequester)service;
    }

    throw new greenFrameErrorSignal("InvalidParameter", "Could not get sender. " + senderBeanName + " is not an instance of IRequester.");
  }

  public void send(String senderBeanName, Object message) {
    getSender(senderBeanName).send(message);
  }

  public void send(String senderBeanName, String subjectName, Object message) {
    getSender(senderBeanName).send(subjectName, message);
  }

  public Object sendRequest(String senderBeanName, Object message) {
    return getSender(senderBeanName).sendRequest(message);
  }

  public Object sendRequest(String senderBeanName, Object message, int replyTimeout) {
    return getSender(senderBeanName).sendRequest(message, replyTimeout);
  }

  public Object sendRequest(String senderBeanName, String subjectName, Object message) {
    return getSender(senderBeanName).sendRequest(subjectName, message);
  }

  public Object sendRequest(String senderBeanName, String subjectName, Object message, int replyTimeout) {
    return getSender(senderBeanName).sendRequest(subjectName, message, replyTimeout);
  }

  public void reply(String senderBeanName, String subjectName, Object message) {
    getSender(senderBeanName).reply(subjectName, message);
  }
}
