package com.dorviza.utl.cloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes class loaders over lists of jars, for classes (such as JDBC drivers) that are not on the
 * class path.
 */
public class EG_TClassLoaderFac
{
	/**
	 * A URLClassLoader over the jars (or class folders) of a ';'-separated list, each entry a
	 * file path. pRefJar names the caller's reference jar; the entries are used as they are given.
	 * With pParent null the parent is the system class loader.
	 */
	public static ClassLoader MakeClassLoaderForList(String pRefJar, String pPathList, ClassLoader pParent) throws MalformedURLException
	{
		String[] lPaths = pPathList.split(";");
		URL[] lUrls = new URL[lPaths.length];
		for (int i=0; i<lPaths.length; i++)
		{
			lUrls[i] = new File(lPaths[i]).toURI().toURL();
		}
		if (pParent == null)
			return new URLClassLoader(lUrls);
		return new URLClassLoader(lUrls, pParent);
	}
}
