/*
 * Reads objects back from the text form by pulling tokens from one StreamTokenizer. ReadObject
 * takes a token and hands words to ReadWord, which returns literals directly, reads "(value)"
 * wrapped values through Argument, recurses into ReadObject for compounds, and passes any other
 * word to ReadClass as a class name. Besides the tokenizer, the only shared state is iSkipFrames,
 * which is saved and restored around every packable. A BG_IHumanReadable reads its body from the
 * same tokenizer, so its tokens must end right before the closing '}'.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the text form of the BG streams that BG_THumanReadableOutputStream describes, with a
 * StreamTokenizer. A BG_IHumanReadable reads its own part from the same tokenizer.
 */
public class BG_THumanReadableInputStream implements BG_IInputStream
	{
	private StreamTokenizer iTok;
	private boolean iSkipFrames;
	public BG_THumanReadableInputStream(StreamTokenizer aTokenizer)
		{
		// The caller's syntax table is kept as it is.
		iTok=aTokenizer;
		}
	public BG_THumanReadableInputStream(Reader aIn)
		{
		iTok=new StreamTokenizer(aIn);
		// resetSyntax makes every character ordinary, so numbers are not parsed and '/' starts no
		// comment; numbers come back as words and ReadWord converts them.
		iTok.resetSyntax();
		iTok.wordChars('a','z');
		iTok.wordChars('A','Z');
		iTok.wordChars('0','9');
		iTok.wordChars(128,0xFFFF);
		iTok.wordChars('_','_');
		// '.', '$', '-' and '+' are word characters, so "-12", "1.5E+3" and "a.b.Outer$Inner" each
		// come as one word.
		iTok.wordChars('.','.');
		iTok.wordChars('$','$');
		iTok.wordChars('-','-');
		iTok.wordChars('+','+');
		// Control characters and space only separate tokens; any other character, such as '(' '{'
		// '=', is its own token.
		iTok.whitespaceChars(0,' ');
		// StreamTokenizer undoes the escapes inside quotes, and a quoted token has ttype '"' with
		// the text in sval.
		iTok.quoteChar('"');
		}
	public BG_THumanReadableInputStream(InputStream aIn)
		{
		this(new BufferedReader(new InputStreamReader(aIn,StandardCharsets.UTF_8)));
		}
	private BG_TStreamException Error(String aWhat)
		{
		// A word or quoted text is shown by its value, end of input by name, and anything else as
		// the single character.
		String found=(iTok.ttype==StreamTokenizer.TT_WORD || iTok.ttype=='"') ? iTok.sval
			: (iTok.ttype==StreamTokenizer.TT_EOF ? "end of input" : String.valueOf((char)iTok.ttype));
		return new BG_TStreamException("BG_THumanReadableInputStream: "+aWhat+" expected, found <"+found+"> at line "+iTok.lineno());
		}
	private void Expect(int aChar) throws IOException
		{
		if(iTok.nextToken()!=aChar)
			throw Error("'"+(char)aChar+"'");
		}
	/** True, and the character taken, when it comes next. */
	private boolean Next(int aChar) throws IOException
		{
		if(iTok.nextToken()==aChar)
			return true;
		// pushBack makes the next nextToken return this same token again.
		iTok.pushBack();
		return false;
		}
	/** The word or quoted text between parentheses. */
	private String Argument() throws IOException
		{
		// Reads "(value)" and gives the value: for Long(12) this is "12".
		Expect('(');
		int t=iTok.nextToken();
		if(t!=StreamTokenizer.TT_WORD && t!='"')
			throw Error("a value");
		String v=iTok.sval;
		Expect(')');
		return v;
		}
	public Object ReadObject() throws IOException
		{
		while(true)
			{
			int t=iTok.nextToken();
			if(t==StreamTokenizer.TT_EOF)
				throw new EOFException("BG_THumanReadableInputStream: end of input at line "+iTok.lineno());
			// Quoted text is always a String.
			if(t=='"')
				return iTok.sval;
			if(t!=StreamTokenizer.TT_WORD)
				throw Error("an object");
			String w=iTok.sval;
			if(iSkipFrames && (w.equals("ClassHeader") || w.equals("ClassTrailer")))
				{
				Argument();
				continue;
				}
			try
				{
				return ReadWord(w);
				}
			catch(NumberFormatException e)
				{
				// Any bad number met while reading this word's value ends up here, with the line
				// it was found on.
				throw new BG_TStreamException("BG_THumanReadableInputStream: bad number in "+w+" at line "+iTok.lineno(),e);
				}
			}
		}
	private Object ReadWord(String aWord) throws IOException
		{
		char c=aWord.charAt(0);
		// A word that starts with a digit, or with '-' and more, is an Integer: "12" gives 12 and
		// "-5" gives -5, while "1.5" fails as a bad number because bare numbers are only Integers.
		if((c>='0' && c<='9') || (c=='-' && aWord.length()>1))
			return Integer.valueOf(aWord);
		switch(aWord)
			{
			case "null": return null;
			case "BG_TAnyNull": return BG_TAnyNull.sInstance;
			case "TRUE": return Boolean.TRUE;
			case "FALSE": return Boolean.FALSE;
			case "Long": return Long.valueOf(Argument());
			case "Byte": return Byte.valueOf(Argument());
			case "Short": return Short.valueOf(Argument());
			case "Float": return Float.valueOf(Argument());
			case "Double": return Double.valueOf(Argument());
			// The argument is the character's code: Character(65) gives 'A'.
			case "Character": return Character.valueOf((char)Integer.parseInt(Argument()));
			// The argument is milliseconds since the epoch.
			case "Date": return new Date(Long.parseLong(Argument()));
			case "BG_TUInt8": return new BG_TUInt8(Integer.parseInt(Argument()));
			case "BG_TUInt16": return new BG_TUInt16(Integer.parseInt(Argument()));
			case "BG_TUInt32": return new BG_TUInt32(Long.parseLong(Argument()));
			case "BG_TURL": return new BG_TURL(Argument());
			case "Bytes": return Unhex(Argument());
			case "BG_TDataBlock": return new BG_TDataBlock(Unhex(Argument()));
			case "Hashtable":
				{
				Hashtable h=new Hashtable();
				Expect('{');
				while(!Next('}'))
					{
					Object k=ReadObject();
					Expect('=');
					Object v=ReadObject();
					// Entries with a null key or value are dropped, as a Hashtable can hold
					// neither.
					if(k!=null && v!=null)
						h.put(k,v);
					}
				return h;
				}
			case "Vector": return ReadElements(new Vector());
			case "BG_TList": return ReadElements(new BG_TList());
			case "Array":
				{
				Class k=BG_TInputStream.ClassOrNull(Argument());
				Vector v=ReadElements(new Vector());
				// An unknown component class gives an Object[] of the same length.
				Object a=Array.newInstance(k==null ? Object.class : k,v.size());
				for(int i=0;i<v.size();i++)
					Array.set(a,i,v.elementAt(i));
				return a;
				}
			case "BG_TTree": return ReadTree();
			default: return ReadClass(aWord);
			}
		}
	private static byte[] Unhex(String aHex)
		{
		// Two hex digits per byte: "0aff" gives {0x0A, (byte)0xFF}.
		byte[] b=new byte[aHex.length()/2];
		for(int i=0;i<b.length;i++)
			b[i]=(byte)Integer.parseInt(aHex.substring(2*i,2*i+2),16);
		return b;
		}
	private Vector ReadElements(Vector aVector) throws IOException
		{
		Expect('{');
		while(!Next('}'))
			aVector.addElement(ReadObject());
		return aVector;
		}
	private BG_TTree ReadTree() throws IOException
		{
		Expect('(');
		BG_TTree tree=new BG_TTree(ReadObject());
		Expect(')');
		// Without '{' the tree has no children.
		if(!Next('{'))
			return tree;
		while(!Next('}'))
			{
			// Each child is a quoted name, '=', then an object that must be a BG_TTree.
			if(iTok.nextToken()!='"')
				throw Error("a child's name");
			String name=iTok.sval;
			Expect('=');
			Object child=ReadObject();
			if(!(child instanceof BG_TTree))
				throw Error("a BG_TTree");
			tree.Add(name,(BG_TTree)child);
			}
		return tree;
		}
	private Object ReadClass(String aName) throws IOException
		{
		int t=iTok.nextToken();
		// '{' marks a BG_IHumanReadable, which reads its own body through BG_ReadFrom; the closing
		// '}' is checked after it returns.
		if(t=='{')
			{
			Class k=BG_TInputStream.ClassOrNull(aName);
			if(k==null || !BG_IHumanReadable.class.isAssignableFrom(k))
				throw new BG_TStreamException("BG_THumanReadableInputStream: unknown type "+aName+" at line "+iTok.lineno());
			try
				{
				java.lang.reflect.Constructor c=k.getDeclaredConstructor();
				// setAccessible lets a private no-argument constructor serve as well.
				c.setAccessible(true);
				BG_IHumanReadable obj=(BG_IHumanReadable)c.newInstance();
				obj.BG_ReadFrom(iTok);
				Expect('}');
				return obj;
				}
			catch(BG_EHRSyntaxError e)
				{
				throw new BG_TStreamException(e.getMessage(),e);
				}
			catch(IOException e)
				{
				throw e;
				}
			catch(Exception e)
				{
				throw new BG_TStreamException("BG_THumanReadableInputStream: can't create "+aName,e);
				}
			}
		if(t!='[')
			throw Error("'{' or '[' after "+aName);
		// '[' marks a packable; null comes back when this side lacks the class.
		BG_IPackable obj=BG_TInputStream.NewPackable(aName);
		boolean skip=iSkipFrames;
		iSkipFrames=(obj==null);
		try
			{
			if(obj==null)
				obj=BG_TInputStream.Fallback(aName);
			obj.BG_UnPack(this);
			while(!Next(']'))
				{
				if(!iSkipFrames || iTok.nextToken()!=StreamTokenizer.TT_WORD || !iTok.sval.startsWith("Class"))
					throw Error("']'");
				Argument();
				}
			}
		finally
			{
			iSkipFrames=skip;
			}
		return obj;
		}
	public void ExtractClassHeader(String aClassName) throws IOException
		{
		ExtractFrame("ClassHeader",aClassName);
		}
	public void ExtractClassTrailer(String aClassName) throws IOException
		{
		ExtractFrame("ClassTrailer",aClassName);
		}
	private void ExtractFrame(String aKind,String aClassName) throws IOException
		{
		// Needs the frame word, then a parenthesized name equal to the expected one.
		if(iTok.nextToken()!=StreamTokenizer.TT_WORD || !iTok.sval.equals(aKind) || !aClassName.equals(Argument()))
			throw Error(aKind+"(\""+aClassName+"\")");
		}
	}
