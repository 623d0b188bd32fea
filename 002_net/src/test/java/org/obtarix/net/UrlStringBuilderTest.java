/*
 * Checks how UrlStringBuilder adds query pairs to a base URL and how toUrl reports a malformed
 * text.
 */
package org.obtarix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;
import java.net.URL;

import org.junit.Test;

public class UrlStringBuilderTest
{
	@Test
	public void buildsOnBaseUrlsAndEncodesValues() throws MalformedURLException
	{
		UrlStringBuilder plain = new UrlStringBuilder(new URL("http://host/p"));
		// Values are form-encoded in UTF-8: a space gives +, / gives %2F and é gives %C3%A9. A
		// null value drops the pair, and each pair ends with &.
		plain.append("a", "x y/é");
		plain.append("dropped", (String) null);
		plain.append("n", (Object) Integer.valueOf(7));
		assertEquals(new URL("http://host/p?a=x+y%2F%C3%A9&n=7&"), plain.toUrl());

		// A base that already has a query is continued with the new pairs.
		UrlStringBuilder withQuery = new UrlStringBuilder(new URL("http://host/p?k=v"));
		withQuery.append("a", "1");
		assertEquals("http://host/p?k=v&a=1&", withQuery.toString());
	}

	@Test
	public void malformedUrlNamesTheText()
	{
		UrlStringBuilder builder = new UrlStringBuilder();
		builder.append("nope://x");
		try
		{
			builder.toUrl();
			fail("no exception");
		}
		catch (RuntimeException e)
		{
			assertEquals("The URL \"nope://x\" is malformed.", e.getMessage());
		}
	}
}
