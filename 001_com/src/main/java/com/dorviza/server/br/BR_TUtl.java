/*
 * Static helpers for the server: host-name normalising, placing trees at a slash path, small DOM
 * read and write helpers, object dumps to files, JDBC URL building and driver loading, folder copy
 * and walk, and zip packing and unpacking. For a database connection, CalcJDBCUrl builds the URL
 * from configuration trees, SetupJDBCDriver loads the driver class, and RegisterJDBCDriver then
 * turns that class and URL into a Driver. For archiving, VisitFolder walks a folder tree, prunes
 * folders through TFileFilter and hands each file to an Observer such as TZipper, whose first
 * error the caller reads from getExc afterwards. CopyFolder reports its problems as strings to an
 * Observer, and TMSSQLTasksObserver is an Observer that logs such messages.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds only static members and nested helper classes; the private constructor together with the
 * abstract modifier means no instance is ever made.
 */
public abstract class BR_TUtl
{
	/**
	 * Shared by the static methods and by the nested TZipper and TUnZipper for their debug and
	 * error output.
	 */
	private static Logger sLogger = Logger.getLogger(BR_TUtl.class);

	private BR_TUtl()
	{ 
		/* prevent instantiation */ 
	}
	
	/**
	* get the result of "InetAddress.getLocalHost().getHostName()". @see BR_TUtl#CanoniHost
	*/
	static String getLocalHostName() throws Exception
	{
		// getHostName may return a fully qualified name; CanoniHost cuts it to the first label in
		// lower case, so "Srv01.corp.local" becomes "srv01".
		String lLocalHostWithoutDomain = CanoniHost
		(
			  InetAddress
			. getLocalHost()
			. getHostName()
		);
		return lLocalHostWithoutDomain;
	}
	
	/**
	* Truncate the domain from the name. In UNC paths USE BR_TUtl#HostWithoutInstance in stead.
	* @return the part of <tt>pHostName</tt> before the first dot, in lower case.
	*/
	static String CanoniHost(String pHostName)
	{
		String lResult = pHostName;
		if (lResult != null)
		{
			int p = lResult.indexOf('.');
			// Only a dot after the first character cuts the name, so ".x" is kept whole and only
			// lower-cased; null input is returned as null.
			if (p > 0)
				lResult = lResult.substring(0, p);
			lResult = lResult.toLowerCase() ;	
		}
		return lResult;
	}

	/**
	* @return the part of <tt>pHostName</tt> before the first backslash (the instance name is dropped).
	*/
	static String HostWithoutInstance(String pHostName)
	{
		String lResult = pHostName;
		if (lResult != null)
		{
			// "DBHOST\\INST1" becomes "DBHOST"; unlike CanoniHost the case is kept, and a leading
			// backslash leaves the name unchanged.
			int p = lResult.indexOf('\\');
			if (p > 0)
				lResult = lResult.substring(0, p);
		}
		return lResult;
	}
	
	/**
	* Add pNewTree to pSuperTree at path pSubTreePath (slash separated). This method makes it possible to place bg-technology trees at a subtree.
	* @return the tree that was previously stored at the path pSubTreePath.
	*/
	static BG_TTree ReplaceTree(BG_TTree pSuperTree, String pSubTreePath, BG_TTree pNewTree)
	{   
		BG_TTree lOldTree = null;
		// Trailing slashes are dropped, so "a/b/" is handled like "a/b"; an empty path, or one
		// made only of slashes, ends with charAt(-1) and a StringIndexOutOfBoundsException.
		while (pSubTreePath.charAt(pSubTreePath.length()-1)=='/')
			pSubTreePath = pSubTreePath.substring(0, pSubTreePath.length()-1);
		
		String lName = pSubTreePath;
		BG_TTree lSuperTree = pSuperTree;
		
		// "cfg/db/main" resolves parent "cfg/db" through GetChild with '/' and uses "main" as the
		// name; a path without a slash after position 0 uses pSuperTree itself and the whole path
		// as the name.
		int p = pSubTreePath.lastIndexOf('/');
		if (p > 0)
		{
			lSuperTree = pSuperTree . GetChild(pSubTreePath.substring(0,p), '/');
			lName = pSubTreePath.substring(p+1);
		}
		// Removing before adding leaves pNewTree as the only child stored under lName, and
		// whatever Remove hands back is returned as the old tree.
		lOldTree = lSuperTree.Remove(lName);
		lSuperTree.Add(lName, pNewTree);
		return lOldTree;
	}
	
	/**
	* delete file, also recursively (delete folders)
	*/
	static void DeleteFile(File pFileOrFolder)
	{
		try
		{
			// A plain delete fails on a non-empty folder, so its children are deleted recursively
			// and the folder is tried again; every error is swallowed and nothing reports whether
			// the delete worked.
			if (!pFileOrFolder.delete())
			{
				File fc[] = pFileOrFolder.listFiles();
				if (fc != null)
				{
					for (int i=0; i<fc.length; i++)
						DeleteFile(fc[i]);
					pFileOrFolder.delete();
				}
			}
		}
		catch(Throwable ignored)
		{
		}
	}
	
	/**
	* several methods in this package need a XML document parser. This method is the single place to customize the parser/flags/...
	*/
	public static DocumentBuilder GetXMLParser()
	{
		DocumentBuilder lXMLParser = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser is non-validating and namespace-aware; a factory that rejects one of the
			// entity or DTD features throws ParserConfigurationException, which is ignored so a
			// parser is still built, while any other failure is logged and null is returned.
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// do not resolve external entities
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException ignored)
			{
			}
			lXMLParser = factory.newDocumentBuilder();
		}
		catch (Throwable pThrowable)
		{
			sLogger.error("Problem creating XML parser.", pThrowable);
		}
		return lXMLParser;
	}
	
	static void Doc2XMLFile(Document pDoc, File pFile) throws Exception
	{
		FileOutputStream lFOS = null;
		try
		{
			lFOS = new FileOutputStream(pFile);
			// The output format is derived from pDoc itself; exceptions from serialize propagate
			// to the caller, and the stream is still closed in the finally block.
			new XMLSerializer(lFOS, new OutputFormat(pDoc)).serialize(pDoc);
			lFOS.flush();
		}
		finally
		{
			if (lFOS != null)
			{
				try{lFOS.close();}catch(Throwable ignored){}
			}
		}
	}
	
	/**
	* this method writes a human readable data dump into pFile
	*/
	public static void DumpObject(File pFile, Object pObject) throws Exception
	{
		FileOutputStream lFileOutputStream = null;
		BufferedOutputStream lBufferedOutputStream = null;
		try
		{
			lFileOutputStream = new FileOutputStream(pFile);
			lBufferedOutputStream = new BufferedOutputStream(lFileOutputStream);
			// The buffered stream is flushed in the finally block before the file stream is
			// closed, because closing only the underlying FileOutputStream would lose bytes still
			// held in the buffer.
			new BG_THumanReadableOutputStream(lBufferedOutputStream).WriteObject(pObject);
		}
		finally
		{
			if (lBufferedOutputStream != null) 
			{
				try{lBufferedOutputStream.flush();}catch(Throwable ignored){}
			}
			if (lFileOutputStream != null)
			{
				try{lFileOutputStream.close();}catch(Throwable ignored){}
			}
		}
	}
	
	/**
	* this method reads the human readabe dumped java object from pXMLFile and reconstructs the java object.
	* @return java object
	*/
	public static Object ReadObjectFromFile(File pXMLFile) throws Exception
	{
		Object lObj = null;
		FileInputStream lFileInputStream = null;
		try
		{
			lFileInputStream = new FileInputStream(pXMLFile); 
			// Counterpart of DumpObject; it reads straight from the file stream with no buffering,
			// and exceptions from ReadObject propagate after the stream is closed.
			lObj = new BG_THumanReadableInputStream(lFileInputStream).ReadObject();
		}
		finally
		{
			if (lFileInputStream != null)
			{
				try{lFileInputStream.close();}catch(Throwable ignored){}
			}
		}
		return lObj;
	}
	
	static String GetTextOfChild(Element pParent, String pChildName)
	{
		// The lookup uses getElementsByTagName, which searches all descendants in document order,
		// so a nested element with that name can match; null is returned when there is no such
		// element or it has no text child.
		Element chld = GetChildEl(pParent, pChildName, true);
		return GetElText(chld);
	}

	static Element GetChildEl(Element pEl, String pChildName, boolean lUseTagName)
	{
		Element lChld = null;
		// With lUseTagName false only direct children are searched, with no attribute filter.
		if (!lUseTagName)
			lChld = GetChildEl(pEl, pChildName, null, null);
		else
		{
			NodeList lChilds = pEl.getElementsByTagName(pChildName);
			if (lChilds!=null && lChilds.getLength()>0)
				lChld = (Element) lChilds.item(0);
		}
		return lChld;
	}
		
	static Element GetChildEl(Element pEl, String pPropName)
	{
		return GetChildEl(pEl, pPropName, true);
	}
		
	/**
	 * Walks direct children only and returns the first element whose node name matches and, when
	 * pPropName is set, whose attribute equals pPropValue; a missing attribute reads as the empty
	 * string, and pPropValue must be non-null whenever pPropName is given.
	 */
	static Element GetChildEl(Node pEl, String pPropValueOrPropNameForAttrFilter, String pPropName, String pPropValue)
	{
		Element lChldFirstFound = null;
		Node   lChld = pEl.getFirstChild();
		while (lChld != null)
		{
			if  ( lChld . getNodeType() == Node.ELEMENT_NODE 
				  && 
				  pPropValueOrPropNameForAttrFilter . equals(lChld.getNodeName())
				  &&
				  (pPropName==null||pPropValue.equals(((Element)lChld).getAttribute(pPropName)))
				)
			{
				lChldFirstFound = (Element) lChld;
				break;
			}
			lChld = lChld.getNextSibling();
		}
		return lChldFirstFound;
	}

	static String GetElText(Element pEl)
	{
		Text txt = GetElTextAsEl(pEl);
		// Only the first TEXT_NODE child counts; a CDATA section is a different node type, so
		// "<a><![CDATA[x]]></a>" yields null.
		return txt!=null ? txt.getNodeValue() : null;
	}
	
	static Text GetElTextAsEl(Element pEl)
	{
		Text lText = null;
		if (pEl != null)
		{
			Node n = pEl.getFirstChild();
			// n is not advanced once a text node is found, so the loop ends on the lText check.
			while (lText==null && n!=null)
			{
				if (n.getNodeType()==Node.TEXT_NODE)
				{
					lText = (Text)n;
				}
				else
					n = n.getNextSibling();
			}
		}
		return lText;
	}
	
	static String GetElAttr(Element pEl, String pName)
	{
		// The DOM returns an empty string, not null, for an absent attribute.
		return pEl.getAttribute(pName);
	}

	static Element GetFirstElement(Element pEl)
	{
		Element lEl = null;
		if (pEl == null) return lEl;
		NodeList nl = pEl.getChildNodes();
		if (nl != null)
		{
			// Skips text and comment nodes to return the first element child; a null element or
			// one with no element child gives null.
			for (int i=0; lEl==null && i<nl.getLength(); i++)
			{
				Node n = nl.item(i);
				if (n.getNodeType()==Node.ELEMENT_NODE) lEl = (Element)n;
			}
		}
		return lEl;
	}

	/**
	 * Adapt the text value of pParent childnode pChildName. If it doesn't exist yet, create it.
	 */
	static boolean AdaptTextEl(Document pDoc, String pChildName, String pTextValue)
	{
		boolean lIsDirty = false;
		// The search is deep, by tag name under the document element; the result tells the caller
		// whether the document changed and needs saving, e.g. existing "<port>1433</port>" with
		// "1433" gives false and with "1434" gives true.
		Element chld = GetChildEl(pDoc.getDocumentElement(), pChildName, true);
		if (chld==null)
		{
			Element lNewEl = pDoc.createElement(pChildName);
			lNewEl.appendChild(pDoc.createTextNode(pTextValue));
			pDoc.getDocumentElement().appendChild(lNewEl);
			lIsDirty = true;
		}
		else
		{
			// A child with no text node gives null here, which never equals pTextValue, so it is
			// marked dirty and a new text node is appended.
			lIsDirty = !pTextValue.equals(GetElText(chld));
			if (lIsDirty)
			{
				Text lText = BR_TUtl.GetElTextAsEl(chld);
				if (lText != null)
					lText.setData(pTextValue);
				else
					chld.appendChild(pDoc.createTextNode(pTextValue));
			}
		}
		return lIsDirty;
	}
	
	/**
	 * Transform an XML-Element pEl, containing no sub-elems but with text values, into an Hashtable.
	 * @param all text nodes (= "a List of NameValuePairs") is mapped on a Hashtable containing Strings
	 */
	public static Hashtable<String,String> El2Hashtable(Element pEl)
	{
		// Only direct element children that have a text node are stored; elements without text are
		// skipped, and for a repeated name the later sibling overwrites the earlier one.
		Hashtable<String,String> lPropHT = new Hashtable<String,String>(10);
		Node ch = pEl.getFirstChild();
		while (ch != null)
		{
			if (ch.getNodeType()==Node.ELEMENT_NODE)
			{
				Element lEl = (Element)ch;
				String lName = lEl.getNodeName();
				String lVal  = GetElText(lEl);
				if (lVal != null)
					lPropHT.put(lName, lVal);
			}
			ch = ch.getNextSibling();
		}
		return lPropHT;
	}

	/**
	 * Reverse transformation for use of @see El2Hashtable
	 */
	static void Hashtable2El(Hashtable<String, Object> pHT, Document pDoc, Element pTgtEl)
	{
		// Hashtable enumeration order is unspecified, so the elements are appended in no fixed
		// order; each value is cast to String, and a non-String value throws ClassCastException.
		Enumeration<String> keys = pHT.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			Element fldEl = pDoc.createElement(key);			
			
			fldEl.appendChild(pDoc.createTextNode((String)pHT.get(key)));

			pTgtEl.appendChild(fldEl);
		}
	}

	/**
	* pConfig references the database configuration subtree. pDefs maps a dbms to its JDBC name, pURL2JDBC maps a JDBC name to its url template.
	*/
	static String CalcJDBCUrl(BG_TTree pConfig, BG_TTree pDefs, BG_TTree pURL2JDBC) throws Exception
	{
		String lResult = null;

		// A missing configuration subtree yields null instead of an exception.
		if (pConfig == null) return lResult;

		String lDBMS     = (String)pConfig.GetDataOfChild("dbms", '/');
		String lDatabase = (String)pConfig.GetDataOfChild("database", '/');
		String lHost     = (String)pConfig.GetDataOfChild("host", '/');
		String lPort     = (String)pConfig.GetDataOfChild("port", '/');
		String lUser     = (String)pConfig.GetDataOfChild("user", '/');
		String lPassword;
		// The password is either a plain String or a BG_TDataBlock holding scrambled bytes decoded
		// by DataBlock2Str; an absent value or any other type throws.
		Object lPasswd   = pConfig.GetDataOfChild("password", '/');
		if (lPasswd instanceof String)
			lPassword = (String)lPasswd;
		else if (lPasswd instanceof BG_TDataBlock)
			lPassword = DataBlock2Str((BG_TDataBlock) lPasswd);
		else
			throw new Exception("Database password unspecified.");

		if (lDatabase == null) throw new Exception("Database name unspecified.");
		if (lHost     == null) throw new Exception("Database host unspecified.");

		// Two lookups: the dbms name selects the JDBC name in pDefs, and that JDBC name selects
		// the url template in pURL2JDBC; port and user are allowed to be null.
		String lJDBCName = (String) pDefs.GetChild(lDBMS).GetDataOfChild("JDBC", '/');
		BG_TTree n = pURL2JDBC.GetChild(lJDBCName);

		String lURLTemplate = (String) n.GetDataOfChild("url", '/');
		if (lURLTemplate == null)
			throw new Exception("JDBC url unspecified.");

		String lMSSQLInstance = null;
		// For "MSSQLServer", host "db1\\SQLEXPRESS" becomes "db1" and ";instance=SQLEXPRESS" is
		// kept for the end of the URL; "db1\\" with nothing after the backslash is left whole.
		if (lDBMS.equals("MSSQLServer"))
		{
			int lp = lHost.indexOf('\\');
			if (lp > 0 && lHost.length() > lp+1)
			{
				lMSSQLInstance = ";instance=" + lHost.substring(lp+1);
				lHost = lHost.substring(0, lp);
			}
		}

		final String lHostVarNM = "@host@";
		final String lDBNmVarNM = "@database@";
		final String lPortVarNM = "@port@";

		int p;
		
		// expand @host@
		lResult = lURLTemplate;
		p = lResult.indexOf(lHostVarNM);
		if (p >= 0)
			lResult = lURLTemplate . substring(0,p) 
					+ lHost
					+ lURLTemplate . substring(p+lHostVarNM.length());

		// expand @port@
		lURLTemplate = lResult;
		// lURLTemplate was set to the current result just before, because the index is found in
		// lResult while the substrings are cut from lURLTemplate, so both must be the same string.
		p = lResult.indexOf(lPortVarNM);
		if (p >= 0)
			lResult = lURLTemplate . substring(0,p) 
					+ lPort
					+ lURLTemplate . substring(p+lPortVarNM.length());

		// expand @database@
		lURLTemplate = lResult;
		p = lResult.indexOf(lDBNmVarNM);
		if (p >= 0)
			lResult = lURLTemplate . substring(0,p) 
					+ lDatabase
					+ lURLTemplate . substring(p+lDBNmVarNM.length());

		// expand user/password
		if (lUser != null)
		{
			// User and password are expanded only when a user is configured, so a template holding
			// @password@ without a user keeps that placeholder.
			lURLTemplate = lResult;
			final String lUserVarNM = "@user@";
			p = lResult.indexOf(lUserVarNM);
			if (p >= 0)
				lResult = lURLTemplate . substring(0,p) 
						+ lUser
						+ lURLTemplate . substring(p+lUserVarNM.length());
			if (lPassword != null)
			{
				lURLTemplate = lResult;
				final String lPasswordVarNM = "@password@";
				p = lResult.indexOf(lPasswordVarNM);
				if (p >= 0)
					lResult = lURLTemplate . substring(0,p) 
							+ lPassword
							+ lURLTemplate . substring(p+lPasswordVarNM.length());
			}
		}
		// The instance suffix is appended after all expansion, so it always ends the URL.
		if (lMSSQLInstance != null)
			lResult += lMSSQLInstance;
		return lResult;
	}

	private static String DataBlock2Str(BG_TDataBlock pPasswd)
	{
		String lStr = null;
		try
		{
			// The first GetSize bytes of GetData are decoded as UTF-8.
			lStr = new String(pPasswd.GetData(), 0, pPasswd.GetSize(), "UTF8");
		}
		catch(Exception ignored)
		{
		}
		
		// unscramble
		char[] c = new char[lStr.length()];
		lStr.getChars(0, c.length, c, 0);
		for (int i=0; i<c.length; i++)
			c[i] = (char)(short) (0xFFFF & ~ (short) (c[i]));
		return new String(c);
	}
	
	/**
	* just filters all files starting with a given prefix
	*/
	static class TFilenamePrefixFilter implements FilenameFilter
	{
		private String iPrefix;
		
		TFilenamePrefixFilter(String pPrefix)
		{
			iPrefix = pPrefix;
		}
		
		public boolean accept(File dir, String name)
		{
			// Case-sensitive match on the name only; the folder argument is ignored, and an empty
			// prefix accepts every name.
			return name.startsWith(iPrefix);
		}
	}
	
	/**
	* notify the observer when something terrible happens (recursive copy)
	*/
	static int CopyFolder(File pSrcFolder, File pTgtFolder, boolean pDeleteSrc, Observer pMsgObserver)
	{
		// Returns -10 when the source cannot be listed, otherwise the number of files copied in
		// the whole tree; failures go to the observer as text and are not counted, and source
		// folders themselves are never deleted here.
		int lCopyCount = 0;
		
		File lFC[] = pSrcFolder.listFiles();
		if (lFC == null) return -10;

		for (int i=0; i<lFC.length; i++)
		{
			File tgt = new File(pTgtFolder, lFC[i].getName());
			File src = lFC[i];
			if (src.isDirectory())
			{
				// Success is judged by checking the target afterwards, not by a return value; when
				// the folder cannot be made, the observer is told and that subtree is skipped.
				BG_TUtils.CreateDirectoryEx(tgt, src);
				if (!tgt.exists() || !tgt.isDirectory())
				{
					String lParentPath = null;
					try{lParentPath = tgt.getParentFile().getCanonicalPath();}catch(Throwable ignored){}
	
		     		String lErrorMsg = "Problem creating folder "+tgt.getName()+" in "+lParentPath;
					if (pMsgObserver!=null)
						pMsgObserver.update(null, lErrorMsg);
				}
				else
				{
					int lSubCount = CopyFolder(src, tgt, pDeleteSrc, pMsgObserver);
					// Only positive counts are added, so a -10 from an unlistable subfolder does
					// not lower the total.
					if (lSubCount > 0)
						lCopyCount += lSubCount;
				}
			}
			else
			{
				// A null result means the copy succeeded; any other value is the error text passed
				// on to the observer, and the third argument is the inverse of pDeleteSrc.
				String lError = BG_TUtils.CopyFile(src, tgt, !pDeleteSrc);
				if (lError != null)
				{
					String lParentPath = null;
					try{lParentPath = tgt.getParentFile().getCanonicalPath();}catch(Throwable ignored){}
	
		     		String lErrorMsg = "Problem copying file "+tgt.getName()+" towards "+lParentPath+"("+lError+")";
					if (pMsgObserver!=null)
						pMsgObserver.update(null, lErrorMsg);
				}
				else
					lCopyCount++;
			}
		}
		return lCopyCount;
	}

	/**
	 * message distribution receiver
	 */
	static class TMSSQLTasksObserver implements Observer
	{
		private Logger iLogger;
		
		TMSSQLTasksObserver(Logger pLogger){iLogger=pLogger;}
		
		public void update(Observable o, Object arg)
		{
			// Throwables are logged at error level with their stack trace, other values at debug
			// level as text, and null is ignored.
			if (arg == null) return;
			if (arg instanceof Throwable)
				iLogger.error("MSSQLTasks:", (Throwable)arg);
			else
				iLogger.debug("MSSQLTasks:"+arg);
		}
	}

	/**
	* first try without explicitely loading the required driver, if troubles then alse try to explicitely load the driver-jarfile.
	*/
	static Class SetupJDBCDriver(String pPath, String pReqJDBCDriverNm) throws Exception
	{
		final String lMailJar = "mail.jar";

		Class lJDBCDriverCls = null;
		try
		{
			ClassLoader lCL = null;
			// The first attempt passes a null loader, so Class.forName uses the caller's loader;
			// any Throwable, such as ClassNotFoundException or NoClassDefFoundError, is swallowed
			// so the fallback runs.
			lJDBCDriverCls = LoadJDBCDriver(lCL, pReqJDBCDriverNm);
		}
		catch(Throwable lThrowable)
		{
			//ignore; retry with an explicit class loader
		}
		if (lJDBCDriverCls == null)
		{
			// The fallback asks the factory for a loader built from lMailJar and pPath; listing
			// its URLs is only logging, so a ClassCastException, or a URL that File cannot take,
			// merely ends that logging.
			ClassLoader lCL = EG_TClassLoaderFac.MakeClassLoaderForList(lMailJar, pPath, null);

			try
			{
				URL lWebUrls[] = ((URLClassLoader)lCL).getURLs();
				for (int i=0; i<lWebUrls.length; i++)
				{
					if (new File(lWebUrls[i].toURI()).exists())
						sLogger.info("added to classpath(jdbc-1):"+lWebUrls[i].toString());
					else
						sLogger.error("problems expected on add to classpath(jdbc-1) for "+lWebUrls[i].toString());
				}
			}
			catch (Throwable pThrowable)
			{
				// ignore
			}

			// Unlike the first attempt, a failure here propagates to the caller.
			lJDBCDriverCls = LoadJDBCDriver(lCL, pReqJDBCDriverNm);
		}
		return lJDBCDriverCls;
	}

	private static Class LoadJDBCDriver(ClassLoader pCL, String pReqJDBCDriverNm) throws Exception
	{
		Class lJDBCDriverCls = null;
		if (pCL == null)
			lJDBCDriverCls = Class.forName(pReqJDBCDriverNm);
		else
			lJDBCDriverCls = Class.forName(pReqJDBCDriverNm, true, pCL);
		return lJDBCDriverCls;
	}
	
	static Driver RegisterJDBCDriver(Class pJDBCDriverCls, String pURL) throws Exception
	{
		Driver lJDBCDriver = null;
		try
		{
			// getDriver throws SQLException when no registered driver accepts the URL;
			// DriverManager only hands out drivers whose class the caller's loader can see, so a
			// driver from a separate loader is registered wrapped in BR_TDynJDBCDriver.
			lJDBCDriver = DriverManager.getDriver(pURL);
		}
		catch (SQLException ignored)
		{
			sLogger.info("Explecitely registering wrapped JDBC driver:"+pJDBCDriverCls.getName());
			try
			{
				// Needs an accessible no-argument constructor; any failure is logged and null is
				// returned.
				Driver ld = (Driver) pJDBCDriverCls.newInstance();
				DriverManager.registerDriver(new BR_TDynJDBCDriver(ld));
				lJDBCDriver = DriverManager.getDriver(pURL);
			}
			catch (Throwable pThrowable)
			{
				sLogger.error("Problem instantiating jdbc-driver for "+pURL, pThrowable);
			}
		}
		return lJDBCDriver ;
	}
	
	/**
	 * tasks are performed for all files, down in a folder-hierarchy. @see BR_TUtl#TFileFilter
	*/

	static void VisitFolder(File pTopFile, FileFilter pDirSkipper, Observer pObserver) throws Exception
	{
		// The filter also gets plain files, but TFileFilter accepts every non-directory, so only
		// folders are pruned; an unlistable folder is skipped silently, and the observer receives
		// files, never folders, with a null Observable.
		File lFiles[] = pDirSkipper!=null ? pTopFile.listFiles(pDirSkipper) : pTopFile.listFiles();
		if (lFiles == null) return;
		for (int i=0; i<lFiles.length; i++)
		{
			if (lFiles[i].isDirectory())
			{
				VisitFolder(lFiles[i], pDirSkipper, pObserver);
			}
			else
			{
				pObserver.update(null, lFiles[i]);
			}
		}
	}
	
	/**
	 * accept folders not marked as 'unwanted folders'
	*/
	static class TFileFilter implements FileFilter
	{
		/**
		 * iDirs1 holds relative folder paths compared ignoring case, iDirs2 holds regex matchers
		 * tested against the whole relative path; the matchers are reset and reused, so one filter
		 * must not serve several threads at once.
		 */
		private File 			iTop;
		private String 			iTopPath;
		private ArrayList<String> 	iDirs1;
		private ArrayList<Matcher> 	iDirs2;

		TFileFilter(File pTop, ArrayList<String> pDirs1, ArrayList<Matcher> pDirs2)
		{
			iTop	 = pTop;
			iTopPath = pTop.getPath();
			iDirs1	 = pDirs1;
			iDirs2	 = pDirs2;
		}
		/**
		 * skip the unwanted folled(also below)
		 */
		public boolean accept(File pFile)
		{
			if (pFile.isDirectory())
			{
				String lFlNm = pFile.getPath();
				// With top "/data/app", the folder "/data/app/logs/old" becomes "logs/old"; this
				// relies on pFile lying below the top path, which holds for paths built by
				// VisitFolder, and rejecting a folder prunes its whole subtree.
				lFlNm = lFlNm.substring(iTopPath.length() + 1);
				if (File.separator.equals("\\")) // normalize to forward slashes on Windows
					lFlNm = BR_TUtl.ToFwdSlash(lFlNm);
				
				for (String d : iDirs1)
					if (lFlNm.equalsIgnoreCase(d))
						return false;

				for (Matcher m : iDirs2)
					if (m.reset(lFlNm).matches())
						return false;
			}
			return true;
		}
	}

	static String ToBackSlash(String pFlNm)
	{
		return ReplCh(pFlNm, '/', '\\');
	}

	private static String ToFwdSlash(String pFlNm)
	{
		return ReplCh(pFlNm, '\\', '/');
	}

	private static String ReplCh(String pFlNm, char pBefore, char pAfter)
	{
		char fromChar = pBefore;
		char toChar   = pAfter;

		char[] c = new char[pFlNm.length()];
		pFlNm.getChars(0, c.length, c, 0);
		int count = 0;
		for (int i = 0; i<c.length; i++)
			if (c[i] == fromChar)
			{
				c[i] = toChar;
				count++;
			}
		// When nothing was replaced the original string is returned without building a new one.
		return count>0 ? new String(c, 0, c.length) : pFlNm;
	}

	/**
	* just filters all files starting with a given prefix and ending in .zip
	*/
	static class TZipFileFilter implements FilenameFilter
	{
		private String iPrefix;
		
		TZipFileFilter(String pPrefix)
		{
			iPrefix = pPrefix;
		}
		
		public boolean accept(File dir, String name)
		{
			// Both checks are case-sensitive, so "backup_1.ZIP" is rejected.
			if (name.startsWith(iPrefix))
				return name.endsWith(".zip");
			return false;
		}
	}

	/**
	 * Zips every file that VisitFolder hands to update, naming each entry by its path after the
	 * first pPathLength characters with forward slashes; a length counting "/data/app/" turns
	 * "/data/app/conf/a.xml" into "conf/a.xml". The caller owns and closes the ZipOutputStream.
	 */
	static class TZipper implements Observer
	{
		private ZipOutputStream iZOut;
		private int 			iPathLength;
		private byte 			iBuffer[] = new byte[0x4000];
		private Exception 		iExc;
		
		TZipper(ZipOutputStream pZOut, int pPathLength)
		{
			iZOut    	 = pZOut;
			iPathLength  = pPathLength;
		}
		
		Exception getExc(){return iExc;}
		
		public void update(Observable o, Object arg)
		{
			// After the first exception every later file is ignored, so the caller must check
			// getExc once the walk ends.
			if (iExc == null)
			{
				try
				{
					File lFile = (File)arg;
					AddZipEntry(ToFwdSlash(lFile.getPath().substring(iPathLength)), lFile);
				}
				catch (Exception e)
				{
					iExc = e;
				}
			}
		}
		
		private void AddZipEntry(String pEntryNm, File pFl) throws Exception
		{
			// Files named ".DS_Store", in any letter case, get no entry at all.
			if (".DS_STORE".equals(pFl.getName().toUpperCase())) return;//Apple's management info
			sLogger.debug("adding to zip:" + pFl);
			ZipEntry lZE = new ZipEntry(pEntryNm);
			lZE.setTime(pFl.lastModified());
			// putNextEntry closes any previous open entry, so the entry left open here is closed
			// by the next call or by the caller's close.
			iZOut.putNextEntry(lZE);
			FileInputStream lFIS = null;
			try
			{
				lFIS = new FileInputStream(pFl);
				BufferedInputStream lBIS = new BufferedInputStream(lFIS);
				int n;
				do
				{
					n = lBIS.read(iBuffer, 0, 4096);
					if (n != -1)
					{
						iZOut.write(iBuffer, 0, n);
					}
				}
				while (n != -1);
			}
			finally
			{
				if (lFIS != null)
				{
					try{lFIS.close();}catch(Throwable ignored){}
				}
			}
		}
	}

	/**
	 * Extracts a zip into iTgtFolder, skipping entries whose name fully matches an exclusion
	 * matcher and entries that would land outside the target. Failures for single files are
	 * collected and thrown as one exception at the end, while failing to open the zip throws at
	 * once.
	 */
	static class TUnZipper 
	{
		private File 		  iZipFile;
		private File          iTgtFolder;
		private ArrayList<Matcher> iExclMatchers;
		private byte          iBuffer[] = new byte[0x4000];
		
		TUnZipper(File pZipFile, File pTgtFolder, ArrayList<Matcher> pExclMatchers)
		{
			iZipFile  = pZipFile;
			iTgtFolder = pTgtFolder;
			iExclMatchers = pExclMatchers;
		}
		
		void DoUnZip() throws Exception
		{
			ZipFile lZipFile = null;
			ArrayList<String> lFails = null;
			
			try
			{
				Enumeration<?> lEntries;
				ZipEntry       lZipEntry;
	
				lZipFile = new ZipFile(iZipFile);
	
				lEntries = lZipFile.entries();
				while (lEntries.hasMoreElements())
				{
					lZipEntry = (ZipEntry) lEntries.nextElement();
					String lName = lZipEntry.getName();
					
					boolean lExcl = false;
					if (iExclMatchers != null)
					{
						// The loop stops at the first match; matches() needs the whole name, so
						// "logs/.*" excludes "logs/a.txt" but not "app/logs/a.txt".
						for (Iterator<Matcher> it=iExclMatchers.iterator(); it.hasNext() && !lExcl;)
						{
							Matcher m = it.next();
							m.reset(lName);
							lExcl = m.matches();
						}
						if (lExcl)
						{
							sLogger.debug(" Skipping(excluded) "+lName);
							continue;
						}
					}
					File lUnzipTo = new File(iTgtFolder, lName);
					// Normalising removes ".." parts, so "../../x" resolves outside the target and
					// is skipped; Path.startsWith compares whole name elements, so a sibling such
					// as "/tgt2" is not taken for "/tgt".
					if (!lUnzipTo.toPath().normalize().startsWith(iTgtFolder.toPath().normalize()))
					{
						sLogger.error(" Skipping(outside target folder) "+lName);
						continue;
					}
	
					if (lZipEntry.isDirectory())
						lUnzipTo.mkdirs();
					else
					{
						// Parent folders are created here because a file entry may come before its
						// folder entry, or the zip may have no folder entry at all.
						File lTgtFldr = lUnzipTo.getParentFile();
						if (!lTgtFldr.exists())
							lTgtFldr.mkdirs();
						// extract entry
						InputStream lIS = lZipFile.getInputStream(lZipEntry);
						if (lIS != null)
						{
							sLogger.debug(" extracting into " + lUnzipTo);
							FileOutputStream lFOS = null;
							BufferedOutputStream lBOS = null;
							FileChannel lFC = null;
							FileLock lFL = null;

							BufferedInputStream lBIS = new BufferedInputStream(lIS, 0x2000);
							try
							{
								lFOS = new FileOutputStream(lUnzipTo);
								lBOS = new BufferedOutputStream(lFOS, iBuffer.length);
								lFC = lFOS.getChannel();
								// An exclusive lock is held while the entry is written; failing to
								// get it counts as a failure for that entry.
								lFL = lFC.lock();
								
								int 	n;
								while ((n = lBIS.read(iBuffer, 0, iBuffer.length)) != -1)
								{
									lBOS.write(iBuffer, 0, n);
								}
							}
							catch (Throwable pThrowable)
							{
								sLogger.error("Problem unzipping to " + lUnzipTo + " : " + pThrowable.getMessage());
								if (lFails == null)
									lFails = new ArrayList<String>(20);
								lFails.add(lUnzipTo.getName());
							}
							finally
							{
								// Closing the buffered output closes the file stream and its
								// channel, and closing a channel releases its locks, so errors
								// from the later channel close and release calls are ignored.
								try { lBIS.close(); } catch (Throwable pThrowable) { }
								if (lBOS != null)
								{
									try
									{
										lBOS.flush();
										lBOS.close();
									}
									catch (Throwable pThrowable)
									{
										// ignored
									}
									lBOS = null;
								}
								try
								{
									if (lFC != null)
										lFC.close();
								}
								catch(Throwable pThrowable)
								{
									// ignored
								}
								try
								{
									if (lFL != null)
										lFL.release();
								}
								catch(Throwable pThrowable)
								{
									// ignored
								}
							}
							
							// The entry time is applied even after a failed write; getTime is -1
							// when the zip holds no time.
							if (lZipEntry.getTime() >= 0)
								lUnzipTo.setLastModified(lZipEntry.getTime());
						}
						else
						{
							// A null entry stream is only logged and does not count among the
							// failures thrown at the end.
							sLogger.error("Problem extracting entry " + lName);
						}
					}
				}
			}
			finally
			{
				if (lZipFile != null)
				{
					try{lZipFile.close();}catch(Throwable ignored){}
				}
			}
			// The message names at most six failed files, each followed by a comma, then "..."
			// when there are more; eight failures give six names and "...", while exactly six give
			// no "...".
			if (lFails != null)
			{
				StringBuffer lSBuf = new StringBuffer(400);
				lSBuf.append("Problems occured while unzipping some files:");
				int i=0;
				for (Iterator<String> it=lFails.iterator(); it.hasNext() ;)
				{
					if (i < 6)
					{
						lSBuf . append(it.next());
						i++;
						lSBuf . append(",");
					}
					else
					{
						lSBuf . append("...");
						break;
					}
				}
				throw new Exception(lSBuf.toString());
			}
		}
	}

	/**
	 * Keeps the archive open until dispose; getInputStream returns null for a missing entry and
	 * leaves closing the stream to the caller, while extractFile copies one entry into a file and
	 * throws when the entry is missing.
	 */
	static class TZipFileReader 
	{				
		private JarFile iZipFile;
		
		TZipFileReader(File pZipFile) throws ZipException, IOException
		{
			super();
			// Opened read-only with verification off, so jar signatures are not checked.
			iZipFile = new JarFile(pZipFile, false, JarFile.OPEN_READ);
		}
		
		void dispose()
		{
			if (iZipFile != null)
			{
				try{iZipFile.close();}catch(Throwable ignored){}
			}
		}
		
		InputStream getInputStream(String pEntryName) throws Exception
		{
			BufferedInputStream lBIS = null;
			// Entries are found only by their exact name.
			ZipEntry lZipEntry = iZipFile.getEntry(pEntryName);
			if (lZipEntry != null)
				lBIS = new BufferedInputStream( iZipFile . getInputStream(lZipEntry), 0x2000 );
			return lBIS;
		}

		void extractFile(String pZipEnt, File pTgtFile) throws Exception
		{
			InputStream is = getInputStream(pZipEnt);
			if (is == null)
				throw new Exception("InputStream to Zip entry not established:<"+pZipEnt+">");
			FileOutputStream fos = null;
			byte[] b = new byte[0x2000];
			try
			{
				fos = new FileOutputStream(pTgtFile);
				int i;
				while ((i = is.read(b, 0, b.length)) != -1)
					fos.write(b, 0, i);
			}
			finally
			{
				// Both streams are closed whatever happens, and their errors are ignored; an error
				// from reading or writing still propagates.
				try{is.close();}catch(Throwable ignored){}
				if (fos != null)
				{
					try{fos.flush(); fos.close();}catch(Throwable ignored){}
				}
			}
		}
	}
}
