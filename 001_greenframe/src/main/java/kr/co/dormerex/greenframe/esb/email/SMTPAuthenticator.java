/*
 * Supplies a fixed user name and password to JavaMail, which calls getPasswordAuthentication when
 * the mail server asks for authentication.
 */
package kr.co.dormerex.greenframe.esb.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SMTPAuthenticator extends Authenticator
{
  private String smtpAuthUser = "";

  private String smtpAuthPwd = "";

  public SMTPAuthenticator(String usr, String pwd)
  {
    this.smtpAuthUser = usr;
    this.smtpAuthPwd = pwd;
  }

  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(this.smtpAuthUser, this.smtpAuthPwd);
  }
}
