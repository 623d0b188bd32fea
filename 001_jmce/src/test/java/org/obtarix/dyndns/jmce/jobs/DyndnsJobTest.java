package org.obtarix.dyndns.jmce.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.obtarix.dyndns.jmce.util.PropertiesFactory;
import org.obtarix.stubs.DyndnsAccountSite;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the check as Main's --nojmce does, against the account site stand-in that surefire's proxy
 * settings point at.
 */
public class DyndnsJobTest
{
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	/** The stand-in's port, as surefire sets it. */
	private static final String PROXY_PORT = System.getProperty("http.proxyPort");

	@BeforeClass
	public static void startAccountSite() throws Exception
	{
		// Started once for the class on the proxy port, with the account that the shipped settings
		// log in with.
		DyndnsAccountSite.start(Integer.parseInt(PROXY_PORT), "sampleuser", "samplepassword");
	}

	@After
	public void restoreSettings()
	{
		PropertiesFactory.setProperties(null);
		System.clearProperty("org.obtarix.dyndns.jmce.mail.isMailEnabled");
		// PROXY_PORT was read once at class load, so this restores the port that
		// anotherUsernameLogsInWithoutErrors and closedProxyPortGivesOneStackTraceRow overwrite.
		System.setProperty("http.proxyPort", PROXY_PORT);
	}

	private List<String> check() throws Exception
	{
		DyndnsJob job = new DyndnsJob();
		// No Quartz context is passed. The job runs and collects its error rows, which getErrors
		// hands back.
		job.execute(null);
		return job.getErrors();
	}

	/** Hands the job the shipped settings with one of them changed. */
	private void useShippedSettingsWith(String name, String value) throws Exception
	{
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream("/ferris-dyndns-jmce-private.properties"));
		properties.setProperty(name, value);
		PropertiesFactory.setProperties(properties);
	}

	@Test
	public void shippedSettingsLogInWithoutErrorsOrMail() throws Exception
	{
		assertEquals(0, check().size());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void anotherUsernameLogsInWithoutErrors() throws Exception
	{
		// A second site on port 3129 accepts only otheruser, and pointing the proxy port there
		// makes the job reach it.
		DyndnsAccountSite.start(3129, "otheruser", "samplepassword");
		useShippedSettingsWith("username", "otheruser");
		System.setProperty("http.proxyPort", "3129");

		assertEquals(0, check().size());
	}

	@Test
	public void wrongPasswordMailsTheMissingPhraseAndThePage() throws Exception
	{
		useShippedSettingsWith("password", "wrong");

		assertEquals(2, check().size());
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(new InternetAddress("jmce@localhost", "Dyndns JMCE"), received[0].getFrom()[0]);
		assertEquals(new InternetAddress("admin@localhost", "Admin"), received[0].getAllRecipients()[0]);
		assertEquals("Dyndns JMCE errors", received[0].getSubject());
		String body = GreenMailUtil.getBody(received[0]);
		// The job looks for the greeting with the username, HTML-escaped inside a pre. The
		// failed-login page lacks it, which gives row 1, and row 2 carries the page source.
		assertTrue(body, body.contains("<tr><td>1</td><td>Missing Phrase: <pre>welcome&nbsp;&lt;b&gt;sampleuser&lt;/b&gt;</pre></td></tr>"));
		assertTrue(body, body.contains("<tr><td>2</td><td>HTML Source:<pre>&lt;html&gt;"));

		// With mail switched off by this system property the same two rows come back, but no
		// second mail arrives, so the count stays at one.
		System.setProperty("org.obtarix.dyndns.jmce.mail.isMailEnabled", "false");
		assertEquals(2, check().size());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void closedProxyPortGivesOneStackTraceRow() throws Exception
	{
		// Nothing listens on port 9 here, so the connect fails and the job reports it as a single
		// row holding the exception.
		System.setProperty("http.proxyPort", "9");
		List<String> errors = check();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("java.net.ConnectException"));
	}

	@Test
	public void homepageWithoutMultiformThrowsNamingTheField()
	{
		try
		{
			// Feeds the homepage handler a page with no multiform field, and the handler must
			// throw rather than return.
			new DyndnsHttpResponseHandlerForHomepage().response(new ByteArrayInputStream("<html></html>".getBytes()));
			fail("no exception");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().contains("name='multiform'"));
		}
	}
}
