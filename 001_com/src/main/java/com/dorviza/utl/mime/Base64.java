package com.dorviza.utl.mime;

/**
 * Base64 text for binary data, handed on to java.util.Base64.
 */
public class Base64
{
	/**
	 * The bytes as Base64 text on one line, padded, without line breaks.
	 */
	public static String encodeBytes(byte[] pBytes)
	{
		return java.util.Base64.getEncoder().encodeToString(pBytes);
	}

	/**
	 * The bytes of Base64 text. The MIME decoder skips line breaks and other characters outside
	 * the alphabet, so wrapped text decodes too.
	 */
	public static byte[] decode(String pText)
	{
		return java.util.Base64.getMimeDecoder().decode(pText);
	}
}
