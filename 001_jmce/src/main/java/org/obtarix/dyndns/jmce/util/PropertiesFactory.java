/*
 * Loads a private properties file from the classpath on first use and caches it in a static field.
 * Each getter reads one key, or a pair of keys for addresses, from that cache. setProperties
 * replaces the cache, so properties set before the first getter call are used instead of the file.
 */
package org.obtarix.dyndns.jmce.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesFactory
{

	private static String privatePropertiesPath = "/ferris-dyndns-jmce-private.properties";
	
	private static Properties privateProperties;

	
	
	private static Properties getPrivateProperties()
	{
		if (privateProperties == null)
		{
			InputStream is = null;
			try  
			{
				is = PropertiesFactory.class.getResourceAsStream(privatePropertiesPath);
				if (is == null)
				{
					// A missing resource fails with the path in the message, while other load
					// errors are wrapped in a RuntimeException.
					throw new RuntimeException("Properties file \"" + privatePropertiesPath + "\" not found.");
				}
				else
				{
					privateProperties = new Properties();
					privateProperties.load(is);
				}
			}
			catch (RuntimeException e)
			{
				// A missing file is reported with its path.
				throw e;
			}
			catch (Throwable t)
			{
				throw new RuntimeException(t.getMessage(), t);
			}
			finally
			{
				// closeQuietly ignores null, so this also runs when the resource was not found.
				IOUtils.closeQuietly(is);
			}
		}
		
		return privateProperties;
	}
	
	
	public static String getHost()
	{
		return getPrivateProperties().getProperty("host");
	}
	
	
	public static String[] getToAddress()
	{
		// Index 0 is the address and index 1 the display name; an absent key gives null.
		return new String[] {getPrivateProperties().getProperty("to_address"),getPrivateProperties().getProperty("to_name")};
	}
	
	
	public static String[] getFromAddress()
	{
		return new String[] {getPrivateProperties().getProperty("from_address"),getPrivateProperties().getProperty("from_name")};
	}
	
	
	public static String getSubject()
	{
		return getPrivateProperties().getProperty("subject");
	}
	
	
	public static String getUsername()
	{
		return getPrivateProperties().getProperty("username");
	}
	
	
	public static String getPassword()
	{
		return getPrivateProperties().getProperty("password");
	}
	
	
	public static void setProperties(Properties properties)
	{
		privateProperties = properties;
	}
}
