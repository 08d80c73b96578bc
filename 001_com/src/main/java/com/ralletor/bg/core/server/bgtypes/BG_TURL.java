package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file URL: host, share and the path below the share, written file://host/share/dir/file.
 * On its own host the share is resolved through a static share table (share name -> local
 * folder); a share not in the table is taken as the folder of that name under the root, so a
 * local absolute path and its URL convert both ways. Other hosts are reached by UNC path.
 */
public class BG_TURL
	{
	private static final String sProto="file:";
	private static final char[] sHexDigits="0123456789abcdef".toCharArray();
	/** Share name -> local folder, names compared ignoring case. */
	private static final Map<String,String> sShares=new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

	private String iHost;
	private String iShare;
	private String iPath;

	/**
	 * Reads file://host/share/path (backslashes allowed), file: followed by the hex form of
	 * a path or URL, file:/local/path, or a UNC or local path.
	 * @throws IllegalArgumentException when the text is null or not such a URL
	 */
	public BG_TURL(String aText)
		{
		if(!Read(aText))
			throw new IllegalArgumentException("BG_TURL: not a file URL: "+aText);
		}
	/** The URL of aChild (a name or a relative path) below aParent. */
	public BG_TURL(BG_TURL aParent,String aChild)
		{
		this(aParent.Base()+"/"+aChild.replace('\\','/'));
		}
	private BG_TURL()
		{
		}

	// --------------------------------------------------------------- parts
	public String GetHost()
		{
		return iHost;
		}
	public String ShareName()
		{
		return iShare;
		}
	/** The path below the share, '/'-separated without leading '/', "" for the share itself. */
	public String FilePart()
		{
		return iPath;
		}
	public BG_TURL Child(String aName)
		{
		return new BG_TURL(this,aName);
		}
	/**
	 * Moves the URL in place to aNewHost (and to share aNewShare when not null), if it is on
	 * aOldHost and, when aOldShare is not null, on that share. A null old host matches any host.
	 */
	public void RelocateShare(String aOldHost,String aNewHost,String aOldShare,String aNewShare)
		{
		if((aOldHost==null || iHost.equalsIgnoreCase(aOldHost)) && (aOldShare==null || iShare.equalsIgnoreCase(aOldShare)))
			{
			if(aNewHost!=null)
				iHost=aNewHost;
			if(aNewShare!=null)
				iShare=aNewShare;
			}
		}

	// --------------------------------------------------------------- local names
	public String LocalName()
		{
		return LocalName(false);
		}
	/**
	 * With aUNC the UNC path \\host\share\path. Otherwise, on this host, the share's folder
	 * plus the path; on another host the UNC path as well.
	 */
	public String LocalName(boolean aUNC)
		{
		if(aUNC || !IsThisHost(iHost))
			return "\\\\"+iHost+"\\"+iShare+(iPath.length()>0 ? "\\"+iPath.replace('/','\\') : "");
		String folder=FolderForShareName(iShare);
		if(folder==null)
			folder=(iShare.endsWith(":") ? "" : File.separator)+iShare;
		if(iPath.length()==0)
			return folder.length()>0 ? folder : File.separator;
		return (folder.endsWith(File.separator) ? folder : folder+File.separator)+iPath.replace('/',File.separatorChar);
		}

	// --------------------------------------------------------------- text form
	/** The text form file://host/share/path, read back by the constructor and FromString2. */
	public String toString2()
		{
		return "file://"+iHost+"/"+iShare+(iPath.length()>0 ? "/"+iPath : "");
		}
	/** The text form without a trailing '/', so that a child of file://host/ becomes its share. */
	private String Base()
		{
		String s=toString2();
		return s.endsWith("/") ? s.substring(0,s.length()-1) : s;
		}
	public String toString()
		{
		return toString2();
		}
	public boolean equals(Object aObj)
		{
		if(!(aObj instanceof BG_TURL))
			return false;
		BG_TURL o=(BG_TURL)aObj;
		return iHost.equalsIgnoreCase(o.iHost) && iShare.equalsIgnoreCase(o.iShare) && iPath.equals(o.iPath);
		}
	public int hashCode()
		{
		return (iHost.toLowerCase()+"/"+iShare.toLowerCase()).hashCode()*31+iPath.hashCode();
		}

	// --------------------------------------------------------------- statics
	/** The URL that the text names (see the constructor), or null when it names none. */
	public static BG_TURL FromString2(String aText)
		{
		BG_TURL u=new BG_TURL();
		return u.Read(aText) ? u : null;
		}
	/**
	 * The URL of a local path on this host: a path in a folder of the share table gets that
	 * share, any other gets its first folder as share. UNC paths and file: URLs are read as such.
	 * Null when the text names no file.
	 */
	public static BG_TURL LocalToBG_TURL(String aPath)
		{
		return FromString2(aPath);
		}
	/** The local folder of a share of this host, or null when the share is not known. */
	public static String FolderForShareName(String aShare)
		{
		synchronized(sShares)
			{
			return sShares.get(aShare);
			}
		}
	/** Forgets all known shares. */
	public static void ResetShares()
		{
		synchronized(sShares)
			{
			sShares.clear();
			}
		}
	public static void WhenShareAdded(String aShare,File aFolder)
		{
		synchronized(sShares)
			{
			sShares.put(aShare,aFolder.getAbsolutePath());
			}
		}
	/** Forgets a share; returns the folder it had, or null. */
	public static String WhenShareRemoved(String aShare)
		{
		synchronized(sShares)
			{
			return sShares.remove(aShare);
			}
		}
	/** The UTF-8 bytes of the text as two hex digits each. */
	public static String ToHex(String aText)
		{
		byte[] b=aText.getBytes(StandardCharsets.UTF_8);
		StringBuilder s=new StringBuilder(b.length*2);
		for(int i=0;i<b.length;i++)
			s.append(sHexDigits[(b[i]>>4)&15]).append(sHexDigits[b[i]&15]);
		return s.toString();
		}
	/**
	 * Undoes ToHex. Text that is not the hex form of UTF-8 comes back unchanged when aTolerant,
	 * else as null.
	 */
	public static String FromHex(String aHex,boolean aTolerant)
		{
		String r=null;
		if(aHex!=null && aHex.length()%2==0)
			{
			ByteArrayOutputStream b=new ByteArrayOutputStream(aHex.length()/2);
			for(int i=0;i<aHex.length() && b!=null;i+=2)
				{
				int h=Character.digit(aHex.charAt(i),16);
				int l=Character.digit(aHex.charAt(i+1),16);
				if(h<0 || l<0)
					b=null;
				else
					b.write(h*16+l);
				}
			if(b!=null)
				{
				try
					{
					r=StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
					}
				catch(CharacterCodingException e)
					{
					r=null;
					}
				}
			}
		return (r==null && aTolerant) ? aHex : r;
		}

	// --------------------------------------------------------------- reading
	private boolean Read(String aText)
		{
		if(aText==null || aText.length()==0)
			return false;
		if(aText.regionMatches(true,0,sProto,0,sProto.length()))
			{
			String r=aText.substring(sProto.length()).replace('\\','/');
			if(r.startsWith("///"))
				return ReadLocal(r.substring(2));
			if(r.startsWith("//"))
				return ReadUNC(r);
			String d=FromHex(r,false);
			if(d!=null && r.length()>0)
				return Read(d);
			return ReadLocal(r);
			}
		if(aText.replace('\\','/').startsWith("//"))
			return ReadUNC(aText.replace('\\','/'));
		return ReadLocal(aText);
		}
	/** //host/share/path */
	private boolean ReadUNC(String aText)
		{
		String[] p=aText.substring(2).split("/",3);
		if(p[0].length()==0)
			return false;
		iHost=p[0];
		iShare=(p.length>1) ? p[1] : "";
		iPath=(p.length>2) ? Clean(p[2]) : "";
		return true;
		}
	private boolean ReadLocal(String aPath)
		{
		if(aPath.length()==0)
			return false;
		String path=new File(aPath).getAbsoluteFile().toPath().normalize().toString();
		iHost=BG_TUtils.HostName();
		iShare=null;
		synchronized(sShares)
			{
			int best=-1;
			for(Map.Entry<String,String> e:sShares.entrySet())
				{
				String f=new File(e.getValue()).getAbsoluteFile().toPath().normalize().toString();
				boolean in=path.equals(f) || path.startsWith(f.endsWith(File.separator) ? f : f+File.separator);
				if(in && f.length()>best)
					{
					best=f.length();
					iShare=e.getKey();
					iPath=Clean(path.substring(f.length()));
					}
				}
			}
		if(iShare==null)
			{
			String rest=Clean(path);
			int i=rest.indexOf('/');
			iShare=(i<0) ? rest : rest.substring(0,i);
			iPath=(i<0) ? "" : rest.substring(i+1);
			}
		return true;
		}
	/** The path '/'-separated, without empty or "." parts. */
	private static String Clean(String aPath)
		{
		StringBuilder s=new StringBuilder(aPath.length());
		for(String p:aPath.replace('\\','/').split("/"))
			{
			if(p.length()>0 && !p.equals("."))
				s.append(s.length()>0 ? "/" : "").append(p);
			}
		return s.toString();
		}
	private static boolean IsThisHost(String aHost)
		{
		return aHost.equalsIgnoreCase(BG_TUtils.HostName()) || aHost.equalsIgnoreCase("localhost") || aHost.equals("127.0.0.1");
		}
	}
