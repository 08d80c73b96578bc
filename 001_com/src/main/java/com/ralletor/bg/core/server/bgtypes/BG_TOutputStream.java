package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes objects in the binary BG format, the format of the BG wire, of Config.db and of
 * tickets. Each object is a one-byte tag followed by its value, big-endian:
 * <pre>
 *  'N' null                    '0' BG_TAnyNull
 *  'S' String  (int length, UTF-8 bytes; the same form is used for every text below)
 *  'Z' Boolean (byte 0/1)      'B' Byte   'C' Character (char)  'H' Short  'I' Integer
 *  'J' Long    'F' Float       'D' Double 'T' Date (long ms)
 *  '1' BG_TUInt8 (byte)        '2' BG_TUInt16 (short)           '4' BG_TUInt32 (int)
 *  'b' byte[]  (int length, bytes)        'K' BG_TDataBlock (int length, bytes)
 *  'U' BG_TURL (its text)
 *  'h' Hashtable (int count, then key and value objects)
 *  'v' Vector, 'l' BG_TList (int count, then the elements)
 *  'a' array   (component class name, int count, then the elements)
 *  'R' BG_TTree (datum object, int count, then name text and child tree for each child)
 *  'P' packable (class name, what its BG_Pack writes, then 'p')
 *  '&lt;' any prefix (class name of the value) ... '&gt;' any postfix
 *  '[' class header (name)     ']' class trailer (name)
 * </pre>
 * The stream writes straight through to the underlying stream.
 */
public class BG_TOutputStream implements BG_IOutputStream
	{
	static final int T_NULL='N',T_ANYNULL='0',T_STRING='S',T_BOOLEAN='Z',T_BYTE='B',T_CHAR='C',T_SHORT='H',
		T_INT='I',T_LONG='J',T_FLOAT='F',T_DOUBLE='D',T_DATE='T',T_UINT8='1',T_UINT16='2',T_UINT32='4',
		T_BYTES='b',T_DATABLOCK='K',T_URL='U',T_HASHTABLE='h',T_VECTOR='v',T_LIST='l',T_ARRAY='a',T_TREE='R',
		T_PACKABLE='P',T_PACKEND='p',T_ANYBEGIN='<',T_ANYEND='>',T_HEADER='[',T_TRAILER=']';
	private DataOutputStream iOut;
	private boolean iConsistentOrdering;
	public BG_TOutputStream(OutputStream aOut)
		{
		iOut=new DataOutputStream(aOut);
		}
	/**
	 * With consistent ordering, the entries of a Hashtable are written sorted by their keys' text,
	 * so equal contents give equal bytes.
	 */
	public void setConsistentOrdering(boolean aFlag)
		{
		iConsistentOrdering=aFlag;
		}
	public void flush() throws IOException
		{
		iOut.flush();
		}
	public void close() throws IOException
		{
		iOut.close();
		}
	void WriteText(String aText) throws IOException
		{
		byte[] b=aText.getBytes(StandardCharsets.UTF_8);
		iOut.writeInt(b.length);
		iOut.write(b);
		}
	public void WriteObject(Object aObj) throws IOException
		{
		if(aObj==null)
			iOut.write(T_NULL);
		else if(aObj==BG_TAnyNull.sInstance)
			iOut.write(T_ANYNULL);
		else if(aObj instanceof String)
			{
			iOut.write(T_STRING);
			WriteText((String)aObj);
			}
		else if(aObj instanceof Boolean)
			{
			iOut.write(T_BOOLEAN);
			iOut.writeBoolean((Boolean)aObj);
			}
		else if(aObj instanceof Integer)
			{
			iOut.write(T_INT);
			iOut.writeInt((Integer)aObj);
			}
		else if(aObj instanceof BG_TUInt8)
			{
			iOut.write(T_UINT8);
			iOut.writeByte(((BG_TUInt8)aObj).intValue());
			}
		else if(aObj instanceof BG_TUInt16)
			{
			iOut.write(T_UINT16);
			iOut.writeShort(((BG_TUInt16)aObj).intValue());
			}
		else if(aObj instanceof BG_TUInt32)
			{
			iOut.write(T_UINT32);
			iOut.writeInt(((BG_TUInt32)aObj).intValue());
			}
		else if(aObj instanceof BG_TTree)
			WriteTree((BG_TTree)aObj);
		else if(aObj instanceof BG_TURL)
			{
			iOut.write(T_URL);
			WriteText(aObj.toString());
			}
		else if(aObj instanceof BG_TList)
			WriteElements(T_LIST,(List)aObj);
		else if(aObj instanceof Vector)
			WriteElements(T_VECTOR,(List)aObj);
		else if(aObj instanceof Hashtable)
			WriteHashtable((Hashtable)aObj);
		else if(aObj instanceof Long)
			{
			iOut.write(T_LONG);
			iOut.writeLong((Long)aObj);
			}
		else if(aObj instanceof Date)
			{
			iOut.write(T_DATE);
			iOut.writeLong(((Date)aObj).getTime());
			}
		else if(aObj instanceof Byte)
			{
			iOut.write(T_BYTE);
			iOut.writeByte((Byte)aObj);
			}
		else if(aObj instanceof Short)
			{
			iOut.write(T_SHORT);
			iOut.writeShort((Short)aObj);
			}
		else if(aObj instanceof Character)
			{
			iOut.write(T_CHAR);
			iOut.writeChar((Character)aObj);
			}
		else if(aObj instanceof Float)
			{
			iOut.write(T_FLOAT);
			iOut.writeFloat((Float)aObj);
			}
		else if(aObj instanceof Double)
			{
			iOut.write(T_DOUBLE);
			iOut.writeDouble((Double)aObj);
			}
		else if(aObj instanceof byte[])
			{
			iOut.write(T_BYTES);
			iOut.writeInt(((byte[])aObj).length);
			iOut.write((byte[])aObj);
			}
		else if(aObj instanceof BG_TDataBlock)
			{
			iOut.write(T_DATABLOCK);
			iOut.writeInt(((BG_TDataBlock)aObj).GetSize());
			iOut.write(((BG_TDataBlock)aObj).GetData());
			}
		else if(aObj instanceof Object[])
			{
			iOut.write(T_ARRAY);
			WriteText(aObj.getClass().getComponentType().getName());
			int n=Array.getLength(aObj);
			iOut.writeInt(n);
			for(int i=0;i<n;i++)
				WriteObject(Array.get(aObj,i));
			}
		else if(aObj instanceof BG_IPackable)
			{
			iOut.write(T_PACKABLE);
			WriteText(aObj.getClass().getName());
			((BG_IPackable)aObj).BG_Pack(this);
			iOut.write(T_PACKEND);
			}
		else
			throw new BG_TStreamException("BG_TOutputStream: can't write an object of type "+aObj.getClass().getName());
		}
	private void WriteTree(BG_TTree aTree) throws IOException
		{
		iOut.write(T_TREE);
		WriteObject(aTree.GetData());
		String[] names=aTree.GetChildrenList();
		iOut.writeInt(names.length);
		for(String name:names)
			{
			WriteText(name);
			WriteTree(aTree.GetChild(name));
			}
		}
	private void WriteElements(int aTag,List aList) throws IOException
		{
		iOut.write(aTag);
		Object[] elems=aList.toArray();
		iOut.writeInt(elems.length);
		for(Object o:elems)
			WriteObject(o);
		}
	private void WriteHashtable(Hashtable aTable) throws IOException
		{
		iOut.write(T_HASHTABLE);
		List<Map.Entry> entries=new ArrayList<Map.Entry>(aTable.entrySet());
		if(iConsistentOrdering)
			entries.sort((a,b)->String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey())));
		iOut.writeInt(entries.size());
		for(Map.Entry e:entries)
			{
			WriteObject(e.getKey());
			WriteObject(e.getValue());
			}
		}
	public void WriteBG_TAnyPrefix(Object aObj) throws IOException
		{
		iOut.write(T_ANYBEGIN);
		WriteText(aObj==null ? "" : aObj.getClass().getName());
		}
	public void WriteBG_TAnyPostfix() throws IOException
		{
		iOut.write(T_ANYEND);
		}
	public void InsertClassHeader(String aClassName) throws IOException
		{
		iOut.write(T_HEADER);
		WriteText(aClassName);
		}
	public void InsertClassTrailer(String aClassName) throws IOException
		{
		iOut.write(T_TRAILER);
		WriteText(aClassName);
		}
	}
