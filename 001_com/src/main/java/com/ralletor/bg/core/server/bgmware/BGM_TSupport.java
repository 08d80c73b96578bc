/*
 * Sends and receives length-framed blocks over a socket, where each block is a 4-byte big-endian
 * length followed by that many bytes. The ReadBlock methods get the length from ReadLength and
 * reject sizes below zero or above 256 MB through WhenReadUnrealisticSize. They then fill a buffer
 * with ReadBytes. The WriteBlock methods call Prepare on the reusable byte-array stream, serialize
 * one or more objects into it through a BG_TOutputStream, and pass the result to ToSocket. System
 * properties can override the retry count and port range when the class loads.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public abstract class BGM_TSupport
{
	static int RPC_ATTEMPTS=5;
	public static int SERVER_PORT_MIN=8100;
	public static int SERVER_PORT_MAX=8999;
	public static final int DAEMON_PORT=8088;
	static final int CONNECT_ATTEMPTS=5;
	static final int CONNECT_INTERVAL=1000;
	/**
	 * Integer.getInteger falls back to the given default when a property is missing or not a
	 * number; any other failure here also leaves the defaults in place.
	 */
	static
	{
		try
		{
			RPC_ATTEMPTS=Integer.getInteger("bgmware.rpc.attempts",5).intValue();
			SERVER_PORT_MIN=Integer.getInteger("bgmware.port.min",8100).intValue();
			SERVER_PORT_MAX=Integer.getInteger("bgmware.port.max",8999).intValue();
		}
		catch(Throwable T)
		{}
	}
	public static void ReadBytes(Socket V,byte[] B,int L) throws IOException
		{
		InputStream _IS=V.getInputStream();
		int _r=0;
		while(_r<L)
			{
			// A result of -1 means end of stream, so the peer closing before L bytes arrive throws
			// an IOException with no message; a result of 0 waits 100 ms and retries.
			int RR=_IS.read(B,_r,L-_r);
			if(RR>0)
				_r+=RR;
			else
				if(RR==0)
					{
					try{
						Thread.sleep(100);
						}
					catch(Throwable T)
						{}
					}
				else
					throw new IOException();
			}
		}
	public static void ReadBlock(Socket V,BGM_TBuf B) throws IOException
		{
		int S=ReadLength(V);
		// The size is checked before the buffer grows, so a corrupt length cannot trigger a huge
		// allocation.
		if(S<0||S>s256MB)
			WhenReadUnrealisticSize(S,V);
		// ReadBytes writes straight into the backing array, so capacity must be ensured before
		// GetBuffer is taken.
		B.EnsureCapacity(S);
		ReadBytes(V,B.GetBuffer(),S);
		B.SetLength(S);
		}
	public static byte[] ReadBlock(Socket V) throws IOException
		{
		int S=ReadLength(V);
		if(S<0||S>s256MB)
			WhenReadUnrealisticSize(S,V);
		byte[] B=new byte[S];
		ReadBytes(V,B,S);
		return B;
		}
	private static void WhenReadUnrealisticSize(int S,Socket V) throws IOException
		{
		/**
		 * This method is called when a read size is bad.
		 */
		String Msg="Problem reading from socket:unexpected size:"+S;
		try
			{
			/**
			 * This creates a more intelligible error message, but it might cause a slight performance drag.
			 */
			String th="";
				{
				Thread TH=Thread.currentThread();
				th=TH.getName();
				}
			Msg=Msg+" on thread "+th;
				{
				SocketAddress SA=V.getRemoteSocketAddress();
				if(SA instanceof InetSocketAddress)
					{
					InetAddress IA=((InetSocketAddress)SA).getAddress();
					// may perform a reverse name lookup
					String ip=IA.getHostName();
					Msg=Msg+" from remote host "+ip;
					}
				}
			}
		catch(Throwable T)
			{
			}
		// The exception is always thrown, so callers never go on to allocate for a bad size.
		throw new IOException(Msg);
		}
	final static int ReadLength(Socket V) throws IOException
		{
		byte[] W=new byte[4];
		ReadBytes(V,W,4);
		// Bytes 00 00 01 00 give 256; a first byte of 0x80 or more gives a negative value, which
		// ReadBlock rejects.
		int B=((W[0]&0xFF)<<24)
			|((W[1]&0xFF)<<16)
			|((W[2]&0xFF)<<8)
			|((W[3]&0xFF));
		return B;
		}
	public final static void WriteBlock(Socket V,BGM_TByteArrayOutputStream C,Object OV) throws IOException 
		{
		C.Prepare();
		BG_TOutputStream OS=new BG_TOutputStream(C);
		OS.WriteObject(OV);
		C.ToSocket(V);
		}
	public final static void WriteBlock(Socket V,BGM_TByteArrayOutputStream C,Object[] OV,int L) throws IOException 
		{
		C.Prepare();
		BG_TOutputStream OS=new BG_TOutputStream(C);
		for(int i=0;i<L;i++)
			OS.WriteObject(OV[i]);
		C.ToSocket(V);
		}
	final static void WriteBlock(Socket V,BGM_TByteArrayOutputStream C,Object[] OV) throws IOException 
		{
		WriteBlock(V,C,OV,OV.length);
		}
	final static void WriteBlock(Socket V,BGM_TByteArrayOutputStream C,Object M,Object A) throws IOException 
		{
		C.Prepare();
		BG_TOutputStream OS=new BG_TOutputStream(C);
		OS.WriteObject(M);
		// The prefix and postfix wrap A as an any-typed value; the first object, M, is written
		// plain.
		OS.WriteBG_TAnyPrefix(A);
		OS.WriteObject(A);
		OS.WriteBG_TAnyPostfix();
		C.ToSocket(V);
		}
	public final static int s256MB=256*1024*1024;
	}
