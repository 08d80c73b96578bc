package com.ralletor.bg.core.color.cms.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Vector;

/**
 * Client of the colour management server "CMS" of a host. It knows the ink books by their BG
 * names, each with the name the user sees, and the conversion tables: each table, of a kind
 * (aType) and for an ink book (empty for the kinds that convert a device colour space), converts
 * its colours to a process (a printing condition).
 */
public class CMS_TProxy
	{
	private BGM_TClient iCMS;
	/**
	 * Binds to the remote service named "CMS" on host H with a default timeout of 15000.
	 */
	public CMS_TProxy(String H) throws Exception
		{
		iCMS=new BGM_TClient(H,"CMS");
		iCMS.SetDefaultTimeOut(15000);
		}
	/** The BG names of the ink books. */
	@SuppressWarnings("unchecked")
	public Vector<String> GetListOfBooks() throws Exception
		{
		return (Vector<String>)iCMS.RPC("GetListOfBooks");
		}
	/** The name the user sees of the ink book whose BG name is aBGName. */
	public String BGNameToGUINameOfBook(String aBGName) throws Exception
		{
		return (String)iCMS.RPC("BGNameToGUINameOfBook",aBGName);
		}
	/** The names of the conversion tables of the kind aType for the ink book aBook. */
	@SuppressWarnings("unchecked")
	public Vector<String> GetConvertionTableNames(BG_TUInt32 aType,String aBook) throws Exception
		{
		return (Vector<String>)iCMS.RPC("GetConvertionTableNames",aType,aBook);
		}
	/**
	 * The processes of the conversion tables of the kind aType for the ink book aBook, in the
	 * order of GetConvertionTableNames.
	 */
	@SuppressWarnings("unchecked")
	public Vector<String> GetConvertionTableProcesses(BG_TUInt32 aType,String aBook) throws Exception
		{
		return (Vector<String>)iCMS.RPC("GetConvertionTableProcesses",aType,aBook);
		}
	}
