/*
 * JUnit test that sets an EmailTransport's host and port 25 and posts one message to a two-entry
 * recipient list with a user name and password. Failures are only printed, not asserted, so the
 * test passes even when sending throws.
 */
package kr.co.dormerex.greenframe.esb.email.test;

import junit.framework.TestCase;

import kr.co.dormerex.greenframe.esb.email.EmailTransport;

public class EmailTester extends TestCase
{
  public void testMail()
  {
    EmailTransport emailTransfer = new EmailTransport();
    emailTransfer.setSmtpHostName("mail.example");
    emailTransfer.setSmtpPort("25");
    String[] toList = { "recipient@mail.example", "recipient@mail.example" };
    String subject = "alarm";
    String message = "\ufffd\u0330\ufffd\ufffd\ufffd \ufffd\u05fd\ufffd\u01ae\ufffd\u0534\u03f4\ufffd.";
    String from = "sender@mail.example";
    try
    {
      emailTransfer.postMail(toList, subject, message, from, "testuser", "PASSWORD");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
