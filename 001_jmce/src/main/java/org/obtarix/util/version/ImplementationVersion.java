package org.obtarix.util.version;

/**
 * Gives the Implementation-Version that the jar's manifest holds for a package, or a default
 * version where there is none.
 */
public abstract class ImplementationVersion
{
	public abstract String getDefaultVersion();

	public abstract String getFullyQualifiedPackage();


	public String getVersion()
	{
		Package p = Package.getPackage(getFullyQualifiedPackage());
		String version = (p == null) ? null : p.getImplementationVersion();
		return (version == null) ? getDefaultVersion() : version;
	}
}
