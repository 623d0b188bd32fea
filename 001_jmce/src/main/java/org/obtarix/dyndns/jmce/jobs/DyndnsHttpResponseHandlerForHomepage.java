/*
 * Scans the sign-in page HTML for a hidden form field named multiform and returns its value as a
 * one-element list, which the job then sends back with the login post.
 */
package org.obtarix.dyndns.jmce.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.obtarix.net.runner.HttpResponseHandler;

public class DyndnsHttpResponseHandlerForHomepage implements HttpResponseHandler<String>
{
	private final Logger log = Logger.getLogger(this.getClass());

	
	public List<String> response(InputStream stream)
	{
		try
		{
			String text = IOUtils.toString(stream);
			
			String findMe = "<input type='hidden' name='multiform' value='";
			int findMeIndexOf = text.indexOf(findMe);
			if (findMeIndexOf < 0)
			{
				throw new RuntimeException("Did not find "+findMe+" in the homepage");
			}
			// The value starts right after the matched prefix and ends at the next single quote,
			// so for value='abc' the list holds abc.
			int startIndex = findMeIndexOf + findMe.length();
			int endIndex   = text.indexOf("'", startIndex);
			
			String multiform = text.substring(startIndex, endIndex);
			
			ArrayList<String> list = new ArrayList<String>();
			list.add(multiform);
			
			return list;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
