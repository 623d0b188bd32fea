/*
 * Reads the whole HTTP response body into one string, logs it at info level and returns it as the
 * only element of a new list.
 */
package org.obtarix.dyndns.jmce.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.obtarix.net.runner.HttpResponseHandler;

public class DyndnsHttpResponseHandler implements HttpResponseHandler<String>
{
	private final Logger log = Logger.getLogger(this.getClass());

	
	public List<String> response(InputStream stream)
	{
		try
		{
			// IOUtils reads the stream to its end using the platform default charset.
			String text = IOUtils.toString(stream);
			log.info(text);
			
			ArrayList<String> list = new ArrayList<String>();
			list.add(text);
			
			return list;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
