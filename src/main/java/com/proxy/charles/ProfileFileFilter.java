/*
 * Accepts names ending in .cfg.xml except exactly default.cfg.xml. The directory argument is
 * ignored and matching is case-sensitive.
 */
package com.proxy.charles;

import java.io.File;
import java.io.FilenameFilter;

final class ProfileFileFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File dir, String name)
	{
		if(!name.endsWith(".cfg.xml")) return false;
		return !name.equals("default.cfg.xml");
	}
}
