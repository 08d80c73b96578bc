package com.ralletor.bg.core.server.bgtypes;

import com.ralletor.bg.core.base.flex.flexjni.FlexJni;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.DosFileAttributeView;

import org.apache.log4j.Logger;

/**
 * Static helpers about this process, its host and its files.
 */
public class BG_TUtils
	{
	private static final Logger sLogger=Logger.getLogger(BG_TUtils.class);
	/** Windows file attributes, as callers pass them to SetFileAttribute. */
	private static final short sAttrReadOnly=1;
	private static final short sAttrHidden=2;
	private static final short sAttrSystem=4;

	private static String sHostName;

	private BG_TUtils()
		{
		}
	/** The build number from the manifest of the jar holding this class, else "0". */
	public static String BuildNumber()
		{
		Package p=BG_TUtils.class.getPackage();
		String v=(p==null) ? null : p.getImplementationVersion();
		return (v==null) ? "0" : v;
		}
	/** The name of this host, "localhost" when it cannot be found. */
	public static synchronized String HostName()
		{
		if(sHostName==null)
			{
			try
				{
				sHostName=InetAddress.getLocalHost().getHostName();
				}
			catch(Throwable t)
				{
				sHostName="localhost";
				}
			}
		return sHostName;
		}
	public static long ProcessID()
		{
		return ProcessHandle.current().pid();
		}
	/** The name of the environment variable that holds the root of the program tree. */
	public static String ProductTreeName()
		{
		return BG_TBuildInfo.GetProductTreeName();
		}
	/**
	 * The program root: the bg.client.root property, else the variable named by
	 * ProductTreeName(), else the working directory; with aSub the folder of that name in it.
	 */
	public static String CalcRoot(String aSub)
		{
		String root=System.getProperty("bg.client.root");
		if(root==null)
			root=System.getenv(ProductTreeName());
		if(root==null)
			root=System.getProperty("user.dir");
		return (aSub==null) ? root : new File(root,aSub).toString();
		}
	/**
	 * Copies a file with its time stamp. With aFailIfExists an existing target is left as it
	 * is and counts as failure. Returns null on success, else the problem.
	 */
	public static String CopyFile(File aSrc,File aDst,boolean aFailIfExists)
		{
		try
			{
			CopyOption[] opts=aFailIfExists
				? new CopyOption[] {StandardCopyOption.COPY_ATTRIBUTES}
				: new CopyOption[] {StandardCopyOption.COPY_ATTRIBUTES,StandardCopyOption.REPLACE_EXISTING};
			Files.copy(aSrc.toPath(),aDst.toPath(),opts);
			return null;
			}
		catch(Throwable t)
			{
			return t.toString();
			}
		}
	/**
	 * Creates the folder aNew, modelled on the folder aTemplate. Nothing of the template that
	 * Java can carry over would leave the new folder usable, so it is created plainly. A
	 * failure shows as the folder not existing afterwards.
	 */
	public static void CreateDirectoryEx(File aNew,File aTemplate)
		{
		if(!aNew.isDirectory())
			aNew.mkdirs();
		}
	/** Whether the licence library grants the feature; false whenever it cannot be asked. */
	public static boolean FlexInfo(String aFeature)
		{
		try
			{
			return FlexJni.flex_info(aFeature)>0;
			}
		catch(Throwable t)
			{
			sLogger.warn("No licence information for "+aFeature+": "+t);
			return false;
			}
		}
	public static boolean RunningOnMacX()
		{
		return System.getProperty("os.name","").toLowerCase().startsWith("mac");
		}
	/**
	 * Sets (aOn) or clears the Windows attributes aAttributes (1 read-only, 2 hidden, 4 system).
	 * Read-only is applied as the write permission on every system; hidden and system only on
	 * Windows. Failures are logged.
	 */
	public static void SetFileAttribute(File aFile,short aAttributes,boolean aOn)
		{
		try
			{
			if((aAttributes&sAttrReadOnly)!=0 && !aFile.setWritable(!aOn))
				sLogger.warn("Problem setting read-only "+aOn+" on "+aFile);
			if((aAttributes&(sAttrHidden|sAttrSystem))!=0 && File.separatorChar=='\\')
				{
				DosFileAttributeView dos=Files.getFileAttributeView(aFile.toPath(),DosFileAttributeView.class);
				if((aAttributes&sAttrHidden)!=0)
					dos.setHidden(aOn);
				if((aAttributes&sAttrSystem)!=0)
					dos.setSystem(aOn);
				}
			}
		catch(Throwable t)
			{
			sLogger.warn("Problem setting attributes "+aAttributes+" on "+aFile+": "+t);
			}
		}
	}
