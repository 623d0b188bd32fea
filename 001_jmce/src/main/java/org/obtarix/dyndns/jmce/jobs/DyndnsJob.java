/*
 * Runs one login check as a Quartz job and mails any failures. execute fetches the sign-in page,
 * pulls the hidden multiform value out with the homepage handler, then posts the credentials with
 * that value on the same runner. It looks for a welcome phrase naming the configured user in the
 * reply. A missing phrase or a runtime exception adds entries to the errors list, and email turns
 * a non-empty list into an HTML table sent over SMTP unless a system property turns mail off.
 */
package org.obtarix.dyndns.jmce.jobs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.params.CookiePolicy;
import org.apache.log4j.Logger;
import org.obtarix.dyndns.jmce.mail.SimpleMailMessage;
import org.obtarix.dyndns.jmce.util.PropertiesFactory;
import org.obtarix.net.runner.HttpsRequestRunner;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DyndnsJob implements Job
{
	private final Logger log = Logger.getLogger(this.getClass());
	
	
	/**
	 * Filled by execute and read by email; getErrors returns this same list, so callers see the
	 * outcome of the last run.
	 */
	private List<String> errors = new ArrayList<String>();


	public List<String> getErrors()
	{
		return this.errors;
	}


	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		log.info("DyndnsJob executing()");
		
		// Cleared first so that an instance run more than once reports only the current run.
		this.errors.clear();
		
		try
		{
			AuthScope as = new AuthScope("www.dyndns.com", AuthScope.ANY_PORT);

			HttpsRequestRunner<String> runner = new HttpsRequestRunner<String>(as);
			runner.setCookiePolicy(CookiePolicy.BEST_MATCH);
			
			// Get "multiform"
			String multiform = runner.get("/account/entrance/", new DyndnsHttpResponseHandlerForHomepage()).get(0);
			log.info("multiform="+multiform);
			
			// Do the login
			runner.addParameter(PropertiesFactory.getUsername());
			// Parameters are added in the same order as the ? placeholders appear in the post path
			// below.
			runner.addParameter(PropertiesFactory.getPassword());	
			runner.addParameter("Log in");
			runner.addParameter(multiform);
			String page = runner.post("/account/entrance/?username=?&password=?&submit=?&multiform=?", new DyndnsHttpResponseHandler()).get(0);
			
			
			log.debug("PAGE");
			log.debug(page);
			
			// Find needle
			String contains = ("Welcome&nbsp;<b>" + PropertiesFactory.getUsername() + "</b>").toLowerCase();
			// Both sides are lowered, so a user name that differs only in case still matches.
			if (! page.toLowerCase().contains(contains))
			{
				this.errors.add("Missing Phrase: "+html(contains));
				this.errors.add("HTML Source:"+html(page));
			}
		}
		catch (RuntimeException e)
		{
			this.errors.add(html(ExceptionUtils.getFullStackTrace(e)));
		}

		
		if (this.errors.size() == 0)
		{
			log.info("No errors found.");
		}

		else
		{
			email();
		}
		
	}

	/**
	 * Escapes angle brackets so markup shows as text in the HTML mail. For example, "a<b>" becomes
	 * "<pre>a&lt;b&gt;</pre>".
	 */
	private String html(String html)
	{
		return "<pre>" + html.replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</pre>";
	}
	
	
	public void email()
	{
		
		String isMailEnabled = System.getProperty("org.obtarix.dyndns.jmce.mail.isMailEnabled", "true");
		// Only the first letter counts: false, False or f skip the mail, while any other value,
		// such as no, still sends it.
		if (isMailEnabled.toLowerCase().charAt(0) == 'f')
		{
			log.info(String.format("Property org.obtarix.dyndns.jmce.mail.isMailEnabled=\"%s\" so skipping e-mail!", isMailEnabled));
			return;
		}
		
		
		log.info("Errors found, e-mailing...");
		
		
	    try
		{	
			SimpleMailMessage smm = new SimpleMailMessage(PropertiesFactory.getHost());
			
			smm.addTo(PropertiesFactory.getToAddress()[0], PropertiesFactory.getToAddress()[1]);
		    smm.setFrom(PropertiesFactory.getFromAddress()[0], PropertiesFactory.getFromAddress()[1]);
		    smm.setSubject(PropertiesFactory.getSubject());

		    
		    String html = "";
		    
		    html += "<html>";
		    html += "<table border='1'>";
		    
		    int x = 0;
		    for (String error : this.errors)
		    {
		    	html += "<tr>";
		    	
		    	html += "<td>";
		    	// Rows are numbered from 1, so two errors give rows 1 and 2.
		    	html += ++x;
		    	html += "</td>";
		    	
		    	html += "<td>";
		    	html += error;
		    	html += "</td>";
		    	
		    	html += "</tr>";
		    }
		    html += "</table>";
		    html += "</html>";

		    
		    smm.setText(html);
		    smm.sendAsHtml();
		}	
		catch(Throwable e)
		{
			// Failures are logged and not rethrown, so a mail problem does not fail the job.
			log.fatal(e.getMessage(), e);
		}
	}
}
