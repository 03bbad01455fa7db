/*
 * Runs each test against a GreenMail SMTP server on a free local port with one user account, and
 * points an EmailTransport at it. The tests check delivery to several recipients with the subject
 * and non-ASCII text intact, and that a refused login is thrown to the caller.
 */
package kr.co.dormerex.greenframe.esb.email;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailTransportTest {
	private GreenMail server;
	private EmailTransport transport;

	@Before
	public void setUp() throws Exception {
		// Binding port 0 asks the system for a free port, which is released again for GreenMail to
		// bind.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.setUser("alarm@mail.test", "gfuser", "secret");
		server.start();
		transport = new EmailTransport();
		transport.setSmtpHostName("127.0.0.1");
		// The port is passed as a string, the type the transport's setter takes.
		transport.setSmtpPort(String.valueOf(port));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The mail is sent with SMTP authentication and delivered to every recipient, its UTF-8 text intact. */
	@Test
	public void postsToEveryRecipient() throws Exception {
		String text = "\uC124\uBE44 \uC54C\uB78C";
		transport.postMail(new String[] { "op1@mail.test", "op2@mail.test" }, "alarm", text, "alarm@mail.test", "gfuser", "secret");
		// GreenMail keeps one copy per recipient, so one mail to two recipients counts as two
		// received messages, each listing both in TO.
		assertTrue(server.waitForIncomingEmail(5000, 2));
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("[op1@mail.test, op2@mail.test]", Arrays.toString(received[0].getRecipients(Message.RecipientType.TO)));
		assertEquals("alarm", received[0].getSubject());
		assertEquals(text, received[1].getContent());
	}

	/** A password the server refuses fails the send and the failure reaches the caller. */
	@Test(expected = AuthenticationFailedException.class)
	public void refusedLoginReachesTheCaller() throws Exception {
		transport.postMail(new String[] { "op1@mail.test" }, "alarm", "text", "alarm@mail.test", "gfuser", "wrong");
	}
}
