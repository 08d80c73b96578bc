package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes objects in the text form of the BG streams (used for .cfs files, Config.db.hr, logs).
 * The forms, separated by white space:
 * <pre>
 *  null   BG_TAnyNull   TRUE   FALSE   "text" (escapes \\ \" \n \r \t and octal \ooo)   12 (an Integer)
 *  Long(12) Byte(1) Short(1) Character(65) Float(1.5) Double(1.5) Date(ms)
 *  BG_TUInt8(1) BG_TUInt16(1) BG_TUInt32(1) BG_TURL("file://host/share/path")
 *  Bytes("hex") BG_TDataBlock("hex")
 *  Hashtable { key = value ... }   Vector { a b ... }   BG_TList { a b ... }
 *  Array(component.Class) { a b ... }
 *  BG_TTree(datum) { "name" = BG_TTree(...) { ... } ... }
 *  some.Class { what its BG_WriteTo writes }      for a BG_IHumanReadable
 *  some.Class [ ClassHeader("n") fields ClassTrailer("n") ]   for any other BG_IPackable
 * </pre>
 * Any-frames are not written: the text form names every type anyway.
 */
public class BG_THumanReadableOutputStream implements BG_IOutputStream
	{
	private PrintWriter iOut;
	private boolean iIndent=true;
	private int iDepth;
	public BG_THumanReadableOutputStream(OutputStream aOut)
		{
		iOut=new PrintWriter(new OutputStreamWriter(aOut,StandardCharsets.UTF_8));
		}
	public BG_THumanReadableOutputStream(Writer aOut)
		{
		iOut=(aOut instanceof PrintWriter) ? (PrintWriter)aOut : new PrintWriter(aOut);
		}
	/** With indenting off, compound objects are written on one line. */
	public void SetIndentEnabled(boolean aFlag)
		{
		iIndent=aFlag;
		}
	/** The text form of the object; a failure gives the object's own toString. */
	public static String AsString(Object aObj)
		{
		StringWriter sw=new StringWriter();
		try
			{
			new BG_THumanReadableOutputStream(sw).WriteObject(aObj);
			}
		catch(Throwable t)
			{
			return String.valueOf(aObj);
			}
		return sw.toString();
		}
	/** Writes the text as it is. */
	public void WriteRaw(String aText) throws IOException
		{
		iOut.print(aText);
		iOut.flush();
		}
	/** At the top an object ends its line; inside a packable each field starts one. */
	public void WriteObject(Object aObj) throws IOException
		{
		if(iDepth>0)
			NewLine();
		Write(aObj);
		if(iDepth==0)
			iOut.println();
		iOut.flush();
		}
	private void NewLine()
		{
		if(!iIndent)
			{
			iOut.print(' ');
			return;
			}
		iOut.println();
		for(int i=0;i<iDepth;i++)
			iOut.print("  ");
		}
	static String Quote(String aText)
		{
		StringBuilder b=new StringBuilder(aText.length()+2);
		b.append('"');
		for(int i=0;i<aText.length();i++)
			{
			char c=aText.charAt(i);
			switch(c)
				{
				case '\\': b.append("\\\\"); break;
				case '"': b.append("\\\""); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if(c<' ')
						b.append('\\').append((char)('0'+((c>>6)&7))).append((char)('0'+((c>>3)&7))).append((char)('0'+(c&7)));
					else
						b.append(c);
				}
			}
		return b.append('"').toString();
		}
	private static String Hex(byte[] aData)
		{
		StringBuilder b=new StringBuilder(aData.length*2);
		for(byte x:aData)
			b.append(Character.forDigit((x>>4)&15,16)).append(Character.forDigit(x&15,16));
		return b.toString();
		}
	private void Write(Object aObj) throws IOException
		{
		if(aObj==null)
			iOut.print("null");
		else if(aObj==BG_TAnyNull.sInstance)
			iOut.print("BG_TAnyNull");
		else if(aObj instanceof String)
			iOut.print(Quote((String)aObj));
		else if(aObj instanceof Boolean)
			iOut.print(((Boolean)aObj) ? "TRUE" : "FALSE");
		else if(aObj instanceof Integer)
			iOut.print(aObj);
		else if(aObj instanceof Long || aObj instanceof Byte || aObj instanceof Short || aObj instanceof Float || aObj instanceof Double)
			iOut.print(aObj.getClass().getSimpleName()+"("+aObj+")");
		else if(aObj instanceof Character)
			iOut.print("Character("+(int)((Character)aObj).charValue()+")");
		else if(aObj instanceof Date)
			iOut.print("Date("+((Date)aObj).getTime()+")");
		else if(aObj instanceof BG_TUInt8 || aObj instanceof BG_TUInt16 || aObj instanceof BG_TUInt32)
			iOut.print(aObj.getClass().getSimpleName()+"("+aObj+")");
		else if(aObj instanceof BG_TURL)
			iOut.print("BG_TURL("+Quote(aObj.toString())+")");
		else if(aObj instanceof byte[])
			iOut.print("Bytes(\""+Hex((byte[])aObj)+"\")");
		else if(aObj instanceof BG_TDataBlock)
			iOut.print("BG_TDataBlock(\""+Hex(((BG_TDataBlock)aObj).GetData())+"\")");
		else if(aObj instanceof BG_TTree)
			WriteTree((BG_TTree)aObj);
		else if(aObj instanceof BG_TList)
			WriteElements("BG_TList",(List)aObj);
		else if(aObj instanceof Vector)
			WriteElements("Vector",(List)aObj);
		else if(aObj instanceof Object[])
			WriteElements("Array("+aObj.getClass().getComponentType().getName()+")",java.util.Arrays.asList((Object[])aObj));
		else if(aObj instanceof Hashtable)
			WriteHashtable((Hashtable)aObj);
		else if(aObj instanceof BG_IHumanReadable)
			{
			iOut.print(aObj.getClass().getName()+" { ");
			((BG_IHumanReadable)aObj).BG_WriteTo(iOut);
			iOut.print(" }");
			}
		else if(aObj instanceof BG_IPackable)
			{
			iOut.print(aObj.getClass().getName()+" [");
			iDepth++;
			((BG_IPackable)aObj).BG_Pack(this);
			iDepth--;
			NewLine();
			iOut.print("]");
			}
		else
			throw new BG_TStreamException("BG_THumanReadableOutputStream: can't write an object of type "+aObj.getClass().getName());
		}
	private void WriteTree(BG_TTree aTree) throws IOException
		{
		iOut.print("BG_TTree(");
		Write(aTree.GetData());
		iOut.print(") {");
		String[] names=aTree.GetChildrenList();
		iDepth++;
		for(String name:names)
			{
			NewLine();
			iOut.print(Quote(name)+" = ");
			WriteTree(aTree.GetChild(name));
			}
		iDepth--;
		if(names.length>0)
			NewLine();
		iOut.print("}");
		}
	private void WriteElements(String aKind,List aList) throws IOException
		{
		iOut.print(aKind+" {");
		iDepth++;
		for(Object o:aList.toArray())
			{
			NewLine();
			Write(o);
			}
		iDepth--;
		if(!aList.isEmpty())
			NewLine();
		iOut.print("}");
		}
	private void WriteHashtable(Hashtable aTable) throws IOException
		{
		iOut.print("Hashtable {");
		iDepth++;
		for(Object o:aTable.entrySet().toArray())
			{
			Map.Entry e=(Map.Entry)o;
			NewLine();
			Write(e.getKey());
			iOut.print(" = ");
			Write(e.getValue());
			}
		iDepth--;
		if(!aTable.isEmpty())
			NewLine();
		iOut.print("}");
		}
	public void WriteBG_TAnyPrefix(Object aObj) throws IOException
		{
		}
	public void WriteBG_TAnyPostfix() throws IOException
		{
		}
	public void InsertClassHeader(String aClassName) throws IOException
		{
		NewLine();
		iOut.print("ClassHeader("+Quote(aClassName)+")");
		}
	public void InsertClassTrailer(String aClassName) throws IOException
		{
		NewLine();
		iOut.print("ClassTrailer("+Quote(aClassName)+")");
		}
	}
