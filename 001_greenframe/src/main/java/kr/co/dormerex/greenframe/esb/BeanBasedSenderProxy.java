/*
 * Resolves a sender by Spring bean name from the application context and forwards each send,
 * request or reply call to it. Every public method goes through getSender, so an empty name or a
 * bean that is not an IRequester fails with greenFrameErrorSignal before any message is sent. The
 * context must be injected through setApplicationContext before the first call.
 */
package kr.co.dormerex.greenframe.esb;

import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BeanBasedSenderProxy implements SenderProxy, ApplicationContextAware {
  private ApplicationContext context;

  public void setApplicationContext(ApplicationContext context) throws BeansException {
    this.context = context;
  }

  /**
   * StringUtils.isEmpty rejects both null and empty names. An unknown name fails inside the
   * context's getBean call rather than with greenFrameErrorSignal.
   */
  public IRequester getSender(String senderBeanName) {
    if (StringUtils.isEmpty(senderBeanName)) {
      throw new greenFrameErrorSignal("InvalidParameter", "Could not get sender. Sender Name is empty.");
    }
    Object bean = this.context.getBean(senderBeanName);
    if (bean instanceof IRequester) {
      return (IRequester)bean;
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
