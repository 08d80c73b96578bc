package com.ralletor.bg.core.server.bgtypes;

import static com.ralletor.bg.core.server.bgtypes.BG_TOutputStream.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads objects in the binary BG format that BG_TOutputStream describes. An any-framed value
 * comes back as the value itself. A packable is re-created by its class name; when this side
 * lacks the class, an exception comes back as a BG_EException that carries its sub-class name.
 */
public class BG_TInputStream implements BG_IInputStream
	{
	private DataInputStream iIn;
	private boolean iSkipFrames;
	public BG_TInputStream(InputStream aIn)
		{
		SetInputStream(aIn);
		}
	/** Reads from another stream from now on; null lets go of the current one. */
	public void SetInputStream(InputStream aIn)
		{
		iIn=(aIn==null) ? null : new DataInputStream(aIn);
		}
	String ReadText() throws IOException
		{
		// Text is an int length, big-endian, then that many UTF-8 bytes: 00 00 00 02 'h' 'i' gives
		// "hi".
		int n=iIn.readInt();
		// A negative length is rejected before any array is allocated.
		if(n<0)
			throw new BG_TStreamException("BG_TInputStream: bad text length "+n);
		byte[] b=new byte[n];
		iIn.readFully(b);
		return new String(b,StandardCharsets.UTF_8);
		}
	private int ReadCount() throws IOException
		{
		// Counts of bytes, entries and elements pass the same check as text lengths.
		int n=iIn.readInt();
		if(n<0)
			throw new BG_TStreamException("BG_TInputStream: bad count "+n);
		return n;
		}
	public Object ReadObject() throws IOException
		{
		int tag=iIn.readUnsignedByte();
		while(iSkipFrames && (tag==T_HEADER || tag==T_TRAILER))
			{
			ReadText();
			tag=iIn.readUnsignedByte();
			}
		return ReadTagged(tag);
		}
	private Object ReadTagged(int aTag) throws IOException
		{
		switch(aTag)
			{
			case T_NULL: return null;
			case T_ANYNULL: return BG_TAnyNull.sInstance;
			case T_STRING: return ReadText();
			case T_BOOLEAN: return Boolean.valueOf(iIn.readBoolean());
			case T_BYTE: return Byte.valueOf(iIn.readByte());
			case T_CHAR: return Character.valueOf(iIn.readChar());
			case T_SHORT: return Short.valueOf(iIn.readShort());
			case T_INT: return Integer.valueOf(iIn.readInt());
			case T_LONG: return Long.valueOf(iIn.readLong());
			case T_FLOAT: return Float.valueOf(iIn.readFloat());
			case T_DOUBLE: return Double.valueOf(iIn.readDouble());
			case T_DATE: return new Date(iIn.readLong());
			case T_UINT8: return new BG_TUInt8(iIn.readUnsignedByte());
			case T_UINT16: return new BG_TUInt16(iIn.readUnsignedShort());
			// The value was written as a signed int; masking gives back 0..4294967295, so -1 reads
			// as 4294967295.
			case T_UINT32: return new BG_TUInt32(iIn.readInt()&0xFFFFFFFFL);
			case T_BYTES:
			case T_DATABLOCK:
				{
				byte[] b=new byte[ReadCount()];
				iIn.readFully(b);
				// Both tags share one layout; the tag only decides between the bare array and a
				// BG_TDataBlock.
				return aTag==T_BYTES ? (Object)b : new BG_TDataBlock(b);
				}
			case T_URL: return new BG_TURL(ReadText());
			case T_HASHTABLE:
				{
				int n=ReadCount();
				// Twice the count stays under the default load factor of 0.75, so n entries fit
				// without a rehash; 11 is the lower bound, the size a Hashtable has by default.
				Hashtable t=new Hashtable(Math.max(2*n,11));
				for(int i=0;i<n;i++)
					{
					Object k=ReadObject();
					Object v=ReadObject();
					// A null key or value is skipped, as a Hashtable can hold neither.
					if(k!=null && v!=null)
						t.put(k,v);
					}
				return t;
				}
			case T_VECTOR:
			case T_LIST:
				{
				int n=ReadCount();
				// Only the Vector is presized to the count.
				Vector v=(aTag==T_LIST) ? new BG_TList() : new Vector(n);
				for(int i=0;i<n;i++)
					v.addElement(ReadObject());
				return v;
				}
			case T_ARRAY:
				{
				// An unknown component class gives an Object[].
				Class c=ClassOrNull(ReadText());
				int n=ReadCount();
				Object a=Array.newInstance(c==null ? Object.class : c,n);
				for(int i=0;i<n;i++)
					Array.set(a,i,ReadObject());
				return a;
				}
			case T_TREE: return ReadTree();
			case T_PACKABLE: return ReadPackable();
			case T_ANYBEGIN:
				{
				// The class name of the any-frame is read and dropped, and only the value inside
				// is returned.
				ReadText();
				Object o=ReadObject();
				int end=iIn.readUnsignedByte();
				if(end!=T_ANYEND)
					throw new BG_TStreamException("BG_TInputStream: any-frame not closed, found tag "+end);
				return o;
				}
			default:
				throw new BG_TStreamException("BG_TInputStream: unknown tag "+aTag);
			}
		}
	private BG_TTree ReadTree() throws IOException
		{
		BG_TTree tree=new BG_TTree(ReadObject());
		int n=ReadCount();
		for(int i=0;i<n;i++)
			{
			String name=ReadText();
			// The child's tag is taken here, so ReadTree is called directly for the child instead
			// of going through ReadTagged.
			int tag=iIn.readUnsignedByte();
			if(tag!=T_TREE)
				throw new BG_TStreamException("BG_TInputStream: tree child expected, found tag "+tag);
			tree.Add(name,ReadTree());
			}
		return tree;
		}
	private Object ReadPackable() throws IOException
		{
		String name=ReadText();
		BG_IPackable obj=NewPackable(name);
		boolean skip=iSkipFrames;
		iSkipFrames=(obj==null);
		try
			{
			if(obj==null)
				obj=Fallback(name);
			obj.BG_UnPack(this);
			int tag;
			while((tag=iIn.readUnsignedByte())!=T_PACKEND)
				{
				if(!iSkipFrames || (tag!=T_HEADER && tag!=T_TRAILER))
					throw new BG_TStreamException("BG_TInputStream: end of "+name+" expected, found tag "+tag);
				ReadText();
				}
			}
		finally
			{
			// Restored even on failure, so an enclosing packable reads with its own setting again.
			iSkipFrames=skip;
			}
		return obj;
		}
	public void ExtractClassHeader(String aClassName) throws IOException
		{
		ExtractFrame(T_HEADER,aClassName);
		}
	public void ExtractClassTrailer(String aClassName) throws IOException
		{
		ExtractFrame(T_TRAILER,aClassName);
		}
	private void ExtractFrame(int aTag,String aClassName) throws IOException
		{
		if(iSkipFrames)
			return;
		int tag=iIn.readUnsignedByte();
		// A wrong tag leaves the name null, and the error then shows the tag.
		String name=(tag==aTag) ? ReadText() : null;
		if(name==null || !name.equals(aClassName))
			throw new BG_TStreamException("BG_TInputStream: class frame "+aClassName+" expected, found "+(name==null ? "tag "+tag : name));
		}
	static Class ClassOrNull(String aName)
		{
		try
			{
			// First the loader of this class, then the thread's context loader; static
			// initializers run, and any Throwable on the way gives null.
			return Class.forName(aName,true,BG_TInputStream.class.getClassLoader());
			}
		catch(Throwable t)
			{
			try
				{
				ClassLoader cl=Thread.currentThread().getContextClassLoader();
				return cl==null ? null : Class.forName(aName,true,cl);
				}
			catch(Throwable tt)
				{
				return null;
				}
			}
		}
	/** A new instance of the named packable, or null when this side lacks the class. */
	static BG_IPackable NewPackable(String aName) throws IOException
		{
		Class c=ClassOrNull(aName);
		if(c==null)
			return null;
		if(!BG_IPackable.class.isAssignableFrom(c))
			throw new BG_TStreamException("BG_TInputStream: "+aName+" is not packable");
		try
			{
			Constructor k=c.getDeclaredConstructor();
			// Lets a private no-argument constructor serve.
			k.setAccessible(true);
			return (BG_IPackable)k.newInstance();
			}
		catch(Exception e)
			{
			throw new BG_TStreamException("BG_TInputStream: can't create "+aName,e);
			}
		}
	/**
	 * Stands in for a packable whose class this side lacks: a BG_EException named after it, which
	 * reads the fields of the innermost BG_EException with the class frames skipped.
	 */
	static BG_EException Fallback(String aName)
		{
		BG_EException exc=new BG_EException();
		// The name after the last '.' or '$': "a.b.Outer$Inner" gives "Inner", and a name with
		// neither is kept whole, as -1+1 is 0.
		String simple=aName.substring(Math.max(aName.lastIndexOf('.'),aName.lastIndexOf('$'))+1);
		exc.SetSubClassName(simple);
		return exc;
		}
	}
