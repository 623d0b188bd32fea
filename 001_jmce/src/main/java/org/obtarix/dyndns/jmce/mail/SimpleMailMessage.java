/*
 * Wraps a JavaMail message whose session knows only the SMTP host. Sender, recipients and subject
 * are set on the message at once. The body is only kept in a field and applied when sendAsText or
 * sendAsHtml runs, so setText must come before sending.
 */
package org.obtarix.dyndns.jmce.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

public class SimpleMailMessage
{
    private Session m_sendMailSession;
    private MimeMessage m_message;
    /**
     * Held until send, which writes it either as plain text or as an HTML data source.
     */
    private String body;
	
 
	public SimpleMailMessage(String smtpServer) throws Exception
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		m_sendMailSession = Session.getInstance(props, null);
		m_message = new MimeMessage(m_sendMailSession);
	}

	public void setFrom(String in_address, String in_name) throws Exception
	{
		m_message.setFrom(new InternetAddress(in_address, in_name));
	}

	public void setReplyTo(String in_address) throws Exception
	{
		m_message.setReplyTo(new Address[]{ new InternetAddress(in_address)});
	}

	public void addTo(String in_address, String in_name) throws Exception
	{
		m_message.addRecipient(Message.RecipientType.TO, new InternetAddress(in_address,in_name));
	}

	public void addCC(String in_address) throws Exception
	{
		m_message.addRecipient(Message.RecipientType.CC, new InternetAddress(in_address));
	}

	public void addBCC(String in_address) throws Exception
	{
		m_message.addRecipient(Message.RecipientType.BCC, new InternetAddress(in_address));
	}

	public void setSubject(String in_subject) throws Exception
	{
		m_message.setSubject(in_subject);
	}

	public void setText(String in_text) throws Exception
	{
		body = in_text;
	}

	/**
	 * Gives direct access to the underlying message for headers this class has no setter for.
	 */
	public MimeMessage getMimeMessage()
	{
		return m_message;
	}
 

	public void sendAsText() throws Exception
	{
		send(false);
	}
 
	public void sendAsHtml() throws Exception
	{
		send(true);
	}
	
	private void send(boolean asHtml) throws Exception
	{	
		// The sent date is stamped when the message goes out, not when it is built.
		m_message.setSentDate(new Date());

		if (asHtml == true)
		{
			m_message.setHeader("X-Mailer", "sendhtml");
	        // A data source typed text/html makes the body a single HTML part instead of plain
	        // text.
	        m_message.setDataHandler(new DataHandler(new ByteArrayDataSource(body, "text/html")));
		}
		else
		{
			m_message.setText(body);
		}

		// Transport.send delivers through the session's SMTP host and throws if delivery fails.
		Transport.send(m_message);
	}



	public static final void main(String[] args) throws Exception 
	{
		

	}	
}
