package org.obtarix.dyndns.jmce.mail;

import static org.junit.Assert.assertEquals;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SimpleMailMessageTest
{
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	@Test
	public void sendAsTextReachesToCcAndBcc() throws Exception
	{
		// The constructor takes the SMTP host, and the message is delivered to port 25, where the
		// rule listens.
		SimpleMailMessage smm = new SimpleMailMessage("127.0.0.1");
		smm.setFrom("from@localhost", "From");
		smm.setReplyTo("reply@localhost");
		smm.addTo("to@localhost", "To");
		smm.addCC("cc@localhost");
		smm.addBCC("bcc@localhost");
		smm.setSubject("Subject");
		smm.setText("Body");
		smm.sendAsText();

		MimeMessage[] received = greenMail.getReceivedMessages();
		// One copy for each of To, CC and BCC.
		assertEquals(3, received.length);
		// Every copy carries the same headers, so only the first is checked. BCC shows only in the
		// count of copies, not in these checks.
		MimeMessage message = received[0];
		assertEquals(new InternetAddress("from@localhost", "From"), message.getFrom()[0]);
		assertEquals(new InternetAddress("reply@localhost"), message.getReplyTo()[0]);
		assertEquals(new InternetAddress("to@localhost", "To"), message.getRecipients(RecipientType.TO)[0]);
		assertEquals(new InternetAddress("cc@localhost"), message.getRecipients(RecipientType.CC)[0]);
		assertEquals("Subject", message.getSubject());
		assertEquals("Body", GreenMailUtil.getBody(message));
	}
}
