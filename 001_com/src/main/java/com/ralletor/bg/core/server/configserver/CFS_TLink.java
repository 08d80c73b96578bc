package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

/**
 * The CFS_TLink will hold the information on how this service should be bootstrapped.
 * There are 3 types of services: direct implementations, redirections to a different host
 * or redirections to dlls.
 * If it is a direct implementation, only the type should be given.
 * If it is a redirection to a different host, the hostname of the other CFS server should be given,
 * and optionally the parameters for that other server.
 * If it is a redirect to a dll, both the dllname and the parameters should be given.
 */
public class CFS_TLink implements Cloneable,Serializable,BG_IPackable, BG_IHumanReadable
	{
	private int iType;
	private String iParm;
	private Object iOptions;
	public static final int NONE=0;
	public static final int REDIR=1;
	public static final int DLL=2;
	public CFS_TLink()
		{
		iType=NONE;
		iParm="";
		iOptions=null;
		}
	public CFS_TLink(int V,String P)
		{
		iType=V;
		iParm=P;
		iOptions=null;
		}
	public CFS_TLink(int V,String P,Object O)
		{
		iType=V;
		iParm=P;
		iOptions=O;
		}
	public int getType() {return iType;}
	public String getParameter() {return iParm;}
	public Object getOptions() {return iOptions;}
	/**
	 * The field order here must match BG_UnPack. A null iOptions travels as the BG_TAnyNull
	 * marker.
	 */
	public void BG_Pack(BG_IOutputStream O) throws IOException
		{
		O.WriteObject(new BG_TUInt8(iType));
		O.WriteObject(iParm);
		if(iOptions==null)
			O.WriteObject(BG_TAnyNull.sInstance);
		else
			{
			O.WriteBG_TAnyPrefix(iOptions);
			O.WriteObject(iOptions);
			O.WriteBG_TAnyPostfix();
			}
		}
	/**
	 * The null marker is turned back into null, so callers see the same iOptions that was packed.
	 */
	public void BG_UnPack(BG_IInputStream I) throws IOException
		{
		iType=((BG_TUInt8)I.ReadObject()).intValue();
		iParm=(String)I.ReadObject();
		iOptions=I.ReadObject();
		if(iOptions==BG_TAnyNull.sInstance)
			iOptions=null;
		}
	/**
	 * Only DLL writes iOptions; REDIR drops them and NONE writes only NULL. An unknown iType
	 * writes nothing.
	 */
	public void BG_WriteTo(PrintWriter O) throws IOException
		{
		BG_THumanReadableOutputStream OS=new BG_THumanReadableOutputStream(O);
		switch(iType)
			{
			case NONE: OS.WriteRaw("NULL");break;
			case REDIR:
				OS.WriteRaw("REDIR ");
				OS.WriteObject(iParm);
				break;
			case DLL:
				OS.WriteRaw("DLL ");
				OS.WriteObject(iParm);
				OS.WriteObject(iOptions);
				break;
			}
		}
	/**
	 * Keywords are case-insensitive. A non-word token or an unknown keyword throws before any
	 * field changes, and REDIR always clears iOptions.
	 */
	public void BG_ReadFrom(StreamTokenizer S) throws IOException,BG_EHRSyntaxError
		{
		BG_THumanReadableInputStream IS=new BG_THumanReadableInputStream(S);
		if(S.nextToken()!=StreamTokenizer.TT_WORD)
			throw new BG_EHRSyntaxError("Unexpected character <"+S.ttype+"> at line "+S.lineno());
		if(S.sval.equalsIgnoreCase("NULL"))
			{
			iType=NONE;
			iParm="";
			iOptions=null;
			}
		else
			if(S.sval.equalsIgnoreCase("REDIR"))
				{
				iType=REDIR;
				iParm=(String)IS.ReadObject();
				iOptions=null;
				}
			else
				if(S.sval.equalsIgnoreCase("DLL"))
					{
					iType=DLL;
					iParm=(String)IS.ReadObject();
					iOptions=IS.ReadObject();
					}
				else
					throw new BG_EHRSyntaxError("Unexpected keyword <"+S.sval+"> at line "+S.lineno());
		// A null marker read from text is stored as null, matching BG_UnPack.
		if(iOptions==BG_TAnyNull.sInstance)
			iOptions=null;
		}
	}
