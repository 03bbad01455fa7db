/*
 * Builds a new JavaMail session from the configured host and port on every postMail call, then
 * sends one UTF-8 plain text message to all recipients through Transport.send. Host and port are
 * the only state kept between calls, so set them before posting.
 */
package kr.co.dormerex.greenframe.esb.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mail through one SMTP host with JavaMail.
 */
public class EmailTransport
{
	private String smtpHostName;

	/**
	 * Kept as a string because the session reads it from Properties; stays 25 unless setSmtpPort
	 * changes it.
	 */
	private String smtpPort = "25";

	public void setSmtpHostName(String smtpHostName) {
		this.smtpHostName = smtpHostName;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	/**
	 * Sends one mail to all recipients. SMTP authentication is used only when a user is given.
	 */
	public void postMail(String[] recipients, String subject, String message, String from, String user, String password)
		throws MessagingException
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", this.smtpHostName);
		props.put("mail.smtp.port", this.smtpPort);
		SMTPAuthenticator auth = null;
		if (user != null) {
			props.put("mail.smtp.auth", "true");
			auth = new SMTPAuthenticator(user, password);
		}
		// When no user is given, auth stays null and the session sends without logging in.
		Session session = Session.getInstance(props, auth);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addressTo = new InternetAddress[recipients.length];
		for (int i = 0; i < recipients.length; i++) {
			// Each address is parsed here, so one malformed recipient throws an AddressException
			// and nothing is sent.
			addressTo[i] = new InternetAddress(recipients[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setSubject(subject, "UTF-8");
		msg.setText(message, "UTF-8");
		Transport.send(msg);
	}
}
