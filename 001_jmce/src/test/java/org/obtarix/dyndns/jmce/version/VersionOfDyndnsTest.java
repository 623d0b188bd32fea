/*
 * Without a jar manifest for its package, getVersion falls back to the default version.
 */
package org.obtarix.dyndns.jmce.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionOfDyndnsTest
{
	@Test
	public void defaultVersionWhereNoManifestNamesOne()
	{
		assertEquals("2008.01.22", new VersionOfDyndns().getVersion());
	}
}
