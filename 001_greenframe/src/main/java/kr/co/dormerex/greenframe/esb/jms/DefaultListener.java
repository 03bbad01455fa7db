/*
 * Spring JMS listener container that puts each received message in a bounded in-memory Queue
 * instead of processing it on the container thread. A daemon buffer thread, started in
 * afterPropertiesSet, takes messages in order, records their JMSReplyTo destination in the
 * JMSReplyContainer and passes them to the BundleMessageEventAdaptor bean. reply later looks that
 * destination up by subject and sends through a JmsTemplate built lazily on the reply connection
 * factory. On a connection failure, onException sets refreshConnectionMode so that connection and
 * destination creation retry every 3 seconds until they succeed.
 */
package kr.co.dormerex.greenframe.esb.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.Queue;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;

import org.apache.log4j.helpers.OptionConverter;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.util.Assert;

public class DefaultListener extends SimpleMessageListenerContainer
  implements ApplicationContextAware, IListener
{
  private ApplicationContext applicationContext;
  private ConnectionFactory replyConnectionFactory;
  private JMSReplyContainer jmsReplyContainer;
  private JmsTemplate replyJmsTemplate;
  /**
   * Carries messages from the container thread that enqueues them to the buffer thread; its size
   * limit comes from setMaxBuffer.
   */
  private Queue recvMessageBuffer = new Queue();

  private Thread recvMessageBufferThread = null;

  /**
   * True only while onException runs, which turns createSharedConnection and
   * resolveDestinationName into retry loops with no limit.
   */
  private boolean refreshConnectionMode = false;

  public DefaultListener()
  {
    // Messages that arrive while the container is stopping still reach invokeListener, so they are
    // buffered rather than rejected.
    setAcceptMessagesWhileStopping(true);
  }

  public void listen()
    throws Exception
  {
    // Prints a line and starts nothing itself.
    System.out.println("Start Listening");
  }

  public void unListen() throws Exception
  {
    destroy();
  }

  public void afterPropertiesSet()
  {
    // Container set-up runs first; the buffer thread is then started on each call and named from
    // getBeanName.
    super.afterPropertiesSet();
    startRecvBufferThread();
  }

  public void destroy()
  {
    // The container stops first so no new messages are buffered. The method then polls every 500
    // ms until the buffer is empty. The wait has no time limit, and an interrupt is logged without
    // ending the wait. The buffer is then terminated, which ends the buffer thread.
    super.destroy();
    this.logger.debug("Shutting down " + getClass().getSimpleName() + " Message Buffer");
    int count = this.recvMessageBuffer.size();
    while (count > 0) {
      this.logger.debug("Wait for stopping message buffer(" + count + ") ...");
      try {
        Thread.sleep(500L);
      }
      catch (InterruptedException e) {
        this.logger.error("Message Buffer Stop Error", e);
      }
      count = this.recvMessageBuffer.size();
    }
    this.recvMessageBuffer.terminate();
  }

  /**
   * Builds one debug line with the JMS headers and the body. A body longer than 255 characters is
   * cut to its first 250 followed by " ... ". Example: a 300-character body logs 250 characters,
   * while a 255-character body is logged whole. A failing header read is logged and does not stop
   * dispatch.
   */
  private void writeDequeueLog(Message message)
  {
    try {
      StringBuilder logBuilder = new StringBuilder(400);
      logBuilder.append("JMSMessageID[");
      logBuilder.append(message.getJMSMessageID());
      logBuilder.append("], JMSReplyTo[");
      logBuilder.append(message.getJMSReplyTo());
      logBuilder.append("], JMSCorrelationID[");
      logBuilder.append(message.getJMSCorrelationID());
      logBuilder.append("], JMSRedelivered[");
      logBuilder.append(message.getJMSRedelivered());
      logBuilder.append("], Contents[");
      Object msgbody = JMSUtil.getMessageBody(message);
      if (msgbody != null) {
        String msgstr = msgbody.toString();
        if (msgstr.length() > 255) {
          logBuilder.append(msgstr.substring(0, 250));
          logBuilder.append(" ... ");
        }
        else {
          logBuilder.append(msgstr);
        }
      }
      logBuilder.append("]");
      this.logger.debug("DEQUEUE: " + logBuilder.toString()); } catch (Exception e) {
      this.logger.error(e, e);
    }
  }

  private void startRecvBufferThread()
  {
    // Messages are handled one at a time in enqueue order; an exception for one message is logged
    // and the loop goes on to the next.
    this.recvMessageBufferThread = new Thread(new Runnable()
    {
      public void run()
      {
        while (true)
          try {
            Object item = DefaultListener.this.recvMessageBuffer.dequeue();
            // null only once destroy has terminated the buffer
            if (item == null) {
              break;
            }
            Message message = (Message)item;
            if (DefaultListener.this.logger.isDebugEnabled()) {
              DefaultListener.this.writeDequeueLog(message);
            }

            // The reply destination is stored before the event is dispatched, so it is already in
            // the container when a handler calls reply.
            if (message.getJMSReplyTo() != null) {
              DefaultListener.this.jmsReplyContainer.putDestination(message.getJMSReplyTo());
            }

            // The adaptor bean is fetched from the context for every message. getBean throws
            // rather than returning null when the bean is missing, so a missing bean appears as
            // one logged error per message.
            BundleMessageEventAdaptor bundleMessageEventAdaptor = (BundleMessageEventAdaptor)DefaultListener.this.applicationContext.getBean("BundleMessageEventAdaptor");
            if (bundleMessageEventAdaptor != null)
              bundleMessageEventAdaptor.notifyEvent(DefaultListener.this.getBeanName(), message);
          }
          catch (Exception e)
          {
            DefaultListener.this.logger.error(e, e);
          }
      }
    });
    this.recvMessageBufferThread.setName(getBeanName() + "-BUFFER");
    // As a daemon, the thread does not keep the JVM running on its own.
    this.recvMessageBufferThread.setDaemon(true);
    this.recvMessageBufferThread.start();
  }

  public void setApplicationContext(ApplicationContext applicationContext)
    throws BeansException
  {
    this.applicationContext = applicationContext;
  }

  public void setReplyConnectionFactory(ConnectionFactory connectionFactory)
  {
    this.replyConnectionFactory = connectionFactory;
  }
  public void setJmsReplyContainer(JMSReplyContainer jmsReplyContainer) {
    this.jmsReplyContainer = jmsReplyContainer;
  }

  public void setDestinationName(String destinationName) {
    // ${name} placeholders in the destination name are replaced from system properties by log4j's
    // OptionConverter before the name reaches the container.
    super.setDestinationName(OptionConverter.substVars(destinationName, null));
  }

  /**
   * Once the limit is reached, the next incoming message empties the whole buffer (see
   * Queue.enqueue).
   */
  public void setMaxBuffer(int max) {
    this.recvMessageBuffer.setMaxSize(max);
  }

  /**
   * Finds the reply destination by the ID derived from the subject and sends the message built by
   * MessageCreateFactory, tagged with a correlation ID derived from the same subject. A null
   * subject or message fails the assertion with IllegalArgumentException; an unknown destination
   * is logged and the reply is dropped.
   */
  public void reply(String replySubjectName, Object message)
  {
    Assert.notNull(replySubjectName, "[Assertion failed] - Reply Subject must not be null.");
    Assert.notNull(message, "[Assertion failed] - Can't send null message.");

    Destination replyDest = this.jmsReplyContainer.getDestination(JMSUtil.getJMSDestinationID(replySubjectName));

    if (replyDest == null) {
      this.logger.error("Reply destination not specified: " + replySubjectName);
      return;
    }
    try
    {
      // These locals are captured by the anonymous MessageCreator, which runs inside
      // JmsTemplate.send.
      Object replyMsg = message;
      String correlationID = JMSUtil.getJMSCorrelationID(replySubjectName);
      getJmsTemplateForReply().send(replyDest, new MessageCreator()
      {
        public Message createMessage(Session session)
          throws JMSException
        {
          Message reply = MessageCreateFactory.create(session, replyMsg);
          reply.setJMSCorrelationID(correlationID);
          return reply;
        }
      });
    }
    catch (Exception e) {
      this.logger.error("FAIL TO SEND REPLY", e);
      // After a failed send, the reply container's retrieveDestinationMap(true) is called; the
      // failed reply itself is not retried.
      this.jmsReplyContainer.retrieveDestinationMap(true);
    }
  }

  /**
   * Synchronized so that concurrent first replies create only one template. The template keeps the
   * connection factory set at creation, so a later setReplyConnectionFactory does not change it.
   */
  private synchronized JmsTemplate getJmsTemplateForReply()
  {
    if (this.replyJmsTemplate == null) {
      this.replyJmsTemplate = new JmsTemplate(this.replyConnectionFactory);
    }
    return this.replyJmsTemplate;
  }

  /**
   * The container thread only enqueues and returns; processing happens later on the buffer thread.
   * A full buffer clears all queued messages.
   */
  protected void invokeListener(Session session, Message message)
    throws JMSException
  {
    try
    {
      if (this.logger.isDebugEnabled()) {
        this.logger.debug("ENQUEUE: JMSMessageID[" + message.getJMSMessageID() + "]");
      }
      this.recvMessageBuffer.enqueue(message);
    }
    catch (Exception e)
    {
      this.logger.error(e, e);
    }
  }

  public void onException(JMSException ex)
  {
    // The flag is set around super.onException so that the connection and destination calls made
    // during recovery retry indefinitely; it is cleared once recovery returns.
    this.refreshConnectionMode = true;
    super.onException(ex);
    this.refreshConnectionMode = false;
  }

  protected Connection createSharedConnection()
    throws JMSException
  {
    // While recovering from a connection failure, keep retrying until it succeeds
    if (this.refreshConnectionMode) {
      // Each failed attempt is logged at debug level and followed by a 3000 ms wait; only a
      // successful connection ends the loop. Outside recovery, one attempt is made and its
      // exception propagates.
      while (true)
        try {
          return super.createSharedConnection();
        } catch (Exception ex) {
          this.logger.debug("Failed to refresh JMS Connection: " + ex.getMessage()); sleepInbetweenRecoveryAttempts(3000);
        }
    }

    return super.createSharedConnection();
  }

  protected Destination resolveDestinationName(Session session, String destinationName)
    throws JMSException
  {
    // Destination lookup follows the same rule: during recovery, each failure waits 3000 ms and
    // then retries.
    if (this.refreshConnectionMode) {
      while (true)
        try {
          return super.resolveDestinationName(session, destinationName);
        } catch (Exception ex) {
          this.logger.debug("Failed to refresh Destination: " + ex.getMessage()); sleepInbetweenRecoveryAttempts(3000);
        }
    }

    return super.resolveDestinationName(session, destinationName);
  }

  /**
   * A zero or negative interval skips the sleep. An interrupt restores the thread's interrupt flag
   * and ends the wait early.
   */
  protected void sleepInbetweenRecoveryAttempts(int recoveryInterval)
  {
    if (recoveryInterval > 0)
      try {
        Thread.sleep(recoveryInterval);
      }
      catch (InterruptedException interEx)
      {
        Thread.currentThread().interrupt();
      }
  }
}
