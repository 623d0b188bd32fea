/*
 * Supplies ImplementationVersion with a fallback version string and the package this class sits
 * in.
 */
package org.obtarix.dyndns.jmce.version;

import org.obtarix.util.version.ImplementationVersion;

public class VersionOfDyndns extends ImplementationVersion
{
	
	public String getDefaultVersion()
	{
		return "2008.01.22";
	}

	public String getFullyQualifiedPackage()
	{
		return "org.obtarix.dyndns.jmce.version";
	}
}
