/*
 * Connects to a server over a socket and sends it remote calls as hashtables, with the routine
 * under "M" and arguments under "P1" to "P5", reading back a success flag and a result. The target
 * is either a fixed host and port or a logical name that FindServerAddress resolves through
 * LocateEx on a pooled client of the BGMD daemon, shared across instances. Reconnect opens the
 * socket, reads the server's version and name block and sends the client identification; RPC
 * connects lazily and retries on I/O errors. Static state shared by all instances holds the daemon
 * pools, a host-name table used in place of DNS, timeout scaling and logging switches, mostly set
 * from system properties at class load. SetupConnection also asks the server to connect back to a
 * local listening socket.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Observer;

public class BGM_TClient {

	/**
	 * Process-wide default identity, copied into each new instance by the constructor; when null,
	 * the first constructor fills it from the runtime bean name, or "java" if that fails.
	 */
	private static String sClientIdentification=null;
	private static boolean sDoRPCLogging=false;
	/**
	 * Key under which RPC stores this connection's local address:port in the cookie table, which
	 * it sends under sCookieKey when cookies are enabled.
	 */
	static final String sClientCookieKey= "CLIENT";
	public static final String sCookieKey= "COOKIE";

        /**
         * Mode values sent to the daemon as an unsigned byte in LocateEx; SetHostPort and the
         * two-argument SetConnectionAddress use StartAsNeeded.
         */
        public static final int StartAsNeeded = 0;
    public static final int WaitUntilStarted = 1;
    public static final int OnlyUpAndRunning = 2;

	/**
	 * Turns console tracing of Reconnect and of each RPC routine name on or off for all instances.
	 */
	public static void SetRPCLogging(boolean aYN) {
		sDoRPCLogging=aYN;
	}
	/**
	 * Affects only clients built afterwards, because the constructor copies the value; a non-null
	 * name is also published as the bgmware.clientidf system property, and any failure doing so is
	 * ignored.
	 */
	public static void SetClientIdentification(String aName) {
		sClientIdentification= aName;
                try {
                    if (aName!=null) System.getProperties().put("bgmware.clientidf", aName);
                } catch (Throwable t) {}
	}
	public int getSocketConnectionTimeout() {
		return iSocketConnectionTimeout;
	}
	/**
	 * Used as the Socket.connect timeout in Reconnect; 0, the default, lets connect wait without
	 * limit.
	 */
	public void setSocketConnectionTimeout(int socketConnectionTimeout) {
		iSocketConnectionTimeout = socketConnectionTimeout;
	}

	private int iSocketConnectionTimeout = 0;
	/**
	 * Daemon resource pools shared by every instance, keyed by upper-cased host name; access is
	 * synchronized on the table itself.
	 */
	private static Hashtable sBGMDProxies=new Hashtable(4);
	/**
	 * Maps upper-cased server names to numeric host addresses learned in UpdEtcHosts; consulted
	 * before connecting when sIgnoreDNS is set, otherwise only after an UnknownHostException.
	 */
	private static Hashtable sEtcHosts=new Hashtable(4);
        /**
         * Scaling that CalcTimeOut applies only once SetTimeOutFactor has set sApplyFactor.
         */
        private static double sTimeOutFactor=1.0D;
        /**
         * Timeout in ms for the LocateEx lookup, overridable by bgm.bgmd.lookup.
         */
        private static int    sBGMDLookupTimeOut=90000;
        private static boolean sApplyFactor=false;
        private static boolean sIgnoreDNS=false;
        private static boolean sUseKeepAlive=true;
	/**
	 * After the first failure, Reconnect makes up to iConnectAttempts further tries, sleeping
	 * iConnectInterval ms before each.
	 */
	private int iConnectAttempts, iConnectInterval;
	/**
	 * Per-call read timeout in ms used by the RPC overloads that take no timeout argument.
	 */
	private int iDefaultTimeOut = 120000;
	/**
	 * Read timeout in ms for the handshake block in Reconnect, scaled by CalcTimeOut.
	 */
	private int iConnectTimeOut = 15000;
	private String iHost,iName;
	private int iInstance,iPort,iMode;
	private Socket iSocket;
	private boolean iCookieEnabled=false;
	private Hashtable iCookie;
        /**
         * iCltIdf is the socket's local address:port, set on each connect for the cookie;
         * iClientIdf is the name sent to the server through SetClientIdentification.
         */
        private String iCltIdf,iClientIdf;
        private String iRPCLogId="";
        /**
         * One buffer serves every request written by RPC, and one input stream is rebound to each
         * reply; RPC is synchronized, so only one call at a time uses them.
         */
        private BGM_TByteArrayOutputStream iBuffer;
        private BG_TInputStream iBGInStream;

        // settings taken over from system properties
        static {
            // Used only as a prefix for the console messages below; stays "java" if the runtime
            // bean is unavailable.
            String lProcName="java";
            try {
                lProcName=ManagementFactory.getRuntimeMXBean().getName();
            } catch (Throwable t) {}
            // Read once at class load. A malformed bgm.timeout.fac is ignored.
            try {
                String lFac=System.getProperty("bgm.timeout.fac");
                if (lFac!=null) try {
                    double lFactor=Double.parseDouble(lFac);
                    System.out.println(lProcName+" applying bgm.timeout.fac "+lFactor);
                    SetTimeOutFactor(lFactor);
                } catch (NumberFormatException e) {}
                // A bgm.ignoredns value greater than 0 makes host names map through sEtcHosts
                // before DNS is tried.
                sIgnoreDNS=Integer.getInteger("bgm.ignoredns",0).intValue()>0;
                if (sIgnoreDNS) System.out.println(lProcName+" applying bgm.ignoredns ");
                sBGMDLookupTimeOut=Integer.getInteger("bgm.bgmd.lookup",90000);
                // Keep-alive is on by default; only a bg.keepalive value of 0 or less disables it.
                sUseKeepAlive=Integer.getInteger("bg.keepalive",1).intValue()>0;
                if (!sUseKeepAlive) System.out.println(lProcName+" applying bg.keepalive: "+sUseKeepAlive);
                // A bgm.proxyselector value of 0 or less clears the JVM-wide default
                // ProxySelector, so the setting reaches beyond this class.
                if (Integer.getInteger("bgm.proxyselector",1).intValue()<=0) {
                    ProxySelector.setDefault(null);
                    System.out.println(lProcName+" applying bgm.proxyselector: Default=null");
                }
            } catch (Throwable t) {}
        }

	/**
	 * Overrides the name this instance sends on its next Reconnect; an already open connection
	 * keeps the old one.
	 */
	void SetIdentification(String aCltIdf) {
	    iClientIdf=aCltIdf;
	}
	public String GetIdentification() {
	    return iClientIdf;
	}
	/**
	 * Once called, the handshake and RPC timeouts of every instance are scaled; for example, a
	 * factor of 0.5 turns the 15000 ms connect timeout into 7500 ms.
	 */
	public static void SetTimeOutFactor(double aTimeOutFactor) {
            System.out.println("BGM_TClient(j):applying timeout factor "+aTimeOutFactor);
	    sApplyFactor=true;
            sTimeOutFactor=aTimeOutFactor;
	}
	/**
	 * Shuts down every daemon pool and empties the map; a later name lookup builds a new pool for
	 * its host.
	 */
	public static void FreeResources() {
	    synchronized(sBGMDProxies) {
	        for (TBGMDResourcePool lPool : (Collection<TBGMDResourcePool>)sBGMDProxies.values()) lPool.ShutDown(false);
	        sBGMDProxies.clear();
	    }
	}

	/**
	 * Leaves the client unconnected and without an address; set one with SetConnectionAddress or
	 * SetHostPort before calling Reconnect or the first RPC.
	 */
	public BGM_TClient() {
	  iConnectAttempts=BGM_TSupport.CONNECT_ATTEMPTS;
          iConnectInterval=BGM_TSupport.CONNECT_INTERVAL;
          if (sClientIdentification==null) {
              try {
                  sClientIdentification= ManagementFactory.getRuntimeMXBean().getName();
              } catch (Throwable t) {
                  sClientIdentification= "java";
              }
          }
          iClientIdf=sClientIdentification;
          iBuffer=new BGM_TByteArrayOutputStream(4096);
	}

	/**
	 * Resolves the logical name through the daemon on aHost for instance 0 in StartAsNeeded mode
	 * and connects at once, so construction throws if no connection is made.
	 */
	public BGM_TClient(String aHost, String aLogicName) throws UnknownHostException, IOException, Exception {
	  this();
	  SetConnectionAddress(aHost, aLogicName, 0,StartAsNeeded);
	  Reconnect();
	}

	/**
	 * Connects straight to aHost:aPort without a lookup, throwing if the connection fails.
	 */
	public BGM_TClient(String aHost, int aPort) throws UnknownHostException, IOException, Exception {
	  this();
	  SetHostPort(aHost, aPort);
	  Reconnect();
	}

	public void SetConnectionAddress(String aHost, String aLogicName) {
	  SetConnectionAddress(aHost, aLogicName, 0,StartAsNeeded);
	}

	/**
	 * A non-null name makes Reconnect look up the address through the daemon, so iPort is not used
	 * on that path. Takes effect on the next Reconnect, not on an open socket.
	 */
	public void SetConnectionAddress(String aHost, String aLogicName, int aInstance, int aMode) {
	  iHost= aHost;
	  iPort= 0;
	  iName= aLogicName;
	  iInstance= aInstance;
		iMode= aMode;
	}

	/**
	 * Clearing iName makes Reconnect connect directly and accept whatever server name the
	 * handshake reports.
	 */
	public final void SetHostPort(String aHost, int aPort) {
	  iHost= aHost;
	  iPort= aPort;
	  iName= null;
	  iInstance= 0;
		iMode= StartAsNeeded;
	}

	/**
	 * Closes and forgets the socket, so the next RPC finds it null and reconnects; errors on close
	 * are printed, not thrown.
	 */
	public void CancelConnection() {
	  if (iSocket!=null) {
	    try {iSocket.close();} catch (Exception e) {e.printStackTrace();}
	    iSocket=null;
	  }
	}

	public String GetHost() {
	  return iHost;
	}
        public String GetServerName() {
          return iName;
        }

	public final void SetDefaultTimeOut(int aMSec) {
	  iDefaultTimeOut= aMSec;
	}

	public final int GetDefaultTimeOut() {
	  return iDefaultTimeOut;
	}

	public final void SetConnectTimeOut(int aMSec) {
	  iConnectTimeOut= aMSec;
	}

	public final int GetConnectTimeOut() {
	  return iConnectTimeOut;
	}

	public void SetCookieEnabled(boolean aEnabled) {
	  iCookieEnabled= aEnabled;
	}

        Socket GetSocket() {return iSocket;}

        /**
         * Returns null when not connected.
         */
        InputStream GetInputStream() throws IOException {
            if (iSocket!=null) return iSocket.getInputStream();
            return null;
        }

	/**
	 * Loops until a handshake succeeds: each pass closes any old socket, gets an address,
	 * connects, reads the server's major version, minor version and name, and sends
	 * SetClientIdentification. Despite its name, lRetry ends the loop once set; it is set when no
	 * name was requested or the reported name matches, so a mismatch just loops again. A major
	 * version other than 1 throws BGM_EVersionConflict. Any failure is logged with the target
	 * before it is rethrown.
	 */
	public void Reconnect() throws UnknownHostException, IOException, Exception {
	  BGM_TAddress  Server;
	  int           ServerVersionMajor, ServerVersionMinor;
	  String        Name;
          // Zero or negative attempt counts are rejected outright instead of trying once.
          if (iConnectAttempts<=0) throw new IOException("ConnectAttempts zero");
          // Log prefix: the logical name, or the port for direct connections.
          iRPCLogId="BGM_TClient-"+(iName!=null?iName:(""+iPort))+":";
          if (sDoRPCLogging) System.out.println(iRPCLogId+"Reconnect");
          boolean lRetry=false;
          int lAttempt=0;
          Server=null;
          try {
              while (!lRetry) {
                  CancelConnection();
                  Server=null;
                  if (iName!=null) {
                      // Looked up again on every pass, so a retry connects to whatever address the
                      // daemon returns at that moment.
                      Server= FindServerAddress(iHost,iName,iInstance,iMode);
                  } else {
                      Server= new BGM_TAddress(iHost,iPort,null);
                  }
                  boolean lVersionError=false;
                  ServerVersionMajor= 0;
                  ServerVersionMinor= 0;
                  try {
                      try {
                          try {
                              String lHost=Server.Host();
                              // With sIgnoreDNS set, a known server name is swapped for its
                              // recorded numeric address before resolving.
                              if (sIgnoreDNS) {
                                String lDnsHost=TBGMDResource.GetEtcHosts(lHost);
                                if (lDnsHost!=null) lHost=lDnsHost;
                              }
                              iSocket=new Socket();
                              try {
                                // A null host connects to the loopback address, which
                                // InetAddress.getByName(null) returns.
                                iSocket.connect(((lHost!=null)?(new InetSocketAddress(lHost, Server.Port())):
                                                               (new InetSocketAddress(InetAddress.getByName(null), Server.Port()))),
                                                               iSocketConnectionTimeout);
                              } catch(IOException e) {
                                // The socket is closed and cleared before rethrowing, so the
                                // handlers below never hold a half-open socket.
                                iSocket.close();
                                iSocket=null;
                                throw e;
                              }
                              // A linger time of 0 makes close reset the connection at once
                              // instead of waiting for unsent data.
                              iSocket.setSoLinger(true,0);
                              iSocket.setKeepAlive(sUseKeepAlive);
                          } catch(UnknownHostException e) {
                              // Without sIgnoreDNS, the host table serves only as a fallback when
                              // normal resolution fails; with it set, the table was already tried
                              // above, so the error stands.
                              String lDnsHost=null;
                              if (!sIgnoreDNS) {
                                lDnsHost=TBGMDResource.GetEtcHosts(Server.Host());
                              }
                              if (lDnsHost!=null) {
                                iSocket=new Socket();
                                try {
                                  iSocket.connect(new InetSocketAddress(lDnsHost, Server.Port()),
                                                                 iSocketConnectionTimeout);
                                } catch(IOException exc) {
                                  iSocket.close();
                                  iSocket=null;
                                  throw exc;
                                }
                                iSocket.setSoLinger(true,0);
                                iSocket.setKeepAlive(sUseKeepAlive);
                              } else throw e;
                          }

                          try {
                            // The handshake read is bounded by the scaled connect timeout; the
                            // finally below resets it to 0 for whatever follows.
                            if (iSocket!=null) iSocket.setSoTimeout(CalcTimeOut(iConnectTimeOut));
                          } catch (Exception ee) {}
                          // Recorded for RPC's cookie as the local address:port of this
                          // connection.
                          iCltIdf=Socket2Idf(iSocket);
                          // Block the server sends on connect: two unsigned 16-bit version
                          // numbers, then the server name.
                          byte[] buffer = BGM_TSupport.ReadBlock(iSocket);
                          ByteArrayInputStream lSrc=new ByteArrayInputStream(buffer);
                          BG_TInputStream lInput=new BG_TInputStream(lSrc);
                          ServerVersionMajor = ((BG_TUInt16) lInput.ReadObject()).intValue();
                          ServerVersionMinor = ((BG_TUInt16) lInput.ReadObject()).intValue();
                          Name = (String) lInput.ReadObject();
                          if ((iName==null) || (iName.equals(Name))) {
                              lRetry = true;
                          }
                          try {
                              // Goes through RPC, which takes this object's lock; a failure here
                              // does not abort the connection.
                              RPC("SetClientIdentification", iClientIdf);
                          } catch (Exception ee) {}
                      } catch (InterruptedIOException e) {
                          // A handshake timeout is not retried; the socket is dropped and the
                          // error propagates.
                          if (iSocket!=null) {iSocket.close(); iSocket=null;}
                          throw e;
                      } catch (ConnectException e) {
                          // A refused connection is likewise not retried.
                          if (iSocket!=null) {iSocket.close(); iSocket=null;}
                          throw e;
                      } catch (Exception e) {
                          // Start-failure and version-conflict errors from the server are final.
                          // BGM_ETryAgain loops at once without counting an attempt; other errors
                          // are retried after iConnectInterval ms until lAttempt reaches
                          // iConnectAttempts. For example, with 1 attempt the first failure sleeps
                          // and retries, and the second is thrown.
                          if (iSocket!=null) {iSocket.close(); iSocket=null;}
                          if (e instanceof BG_EException) {
                              if ("BGM_EServerStartFailed".equals(((BG_EException)e).GetSubClassName()) ||
                                  "BGM_EVersionConflict".equals(((BG_EException)e).GetSubClassName())) {
                                  lVersionError=true;
                              }
                          }
                          if (!lVersionError) {
                            if ((e instanceof BG_EException) && ("BGM_ETryAgain".equals(((BG_EException)e).GetSubClassName()))) {
                                continue;
                            }
                            if (lAttempt<iConnectAttempts) {
                                lAttempt++;
                                try {Thread.sleep(iConnectInterval);} catch (Exception ee){}
                                continue;
                            }
                          }
                          throw e;
                      }
                  } finally {
                      try {
                        // Reset so later RPCs start with no read limit unless they set their own.
                        if (iSocket!=null) iSocket.setSoTimeout(0);
                      } catch (Exception ee) {}
                  }
                  // Checked only after a handshake that ended the loop; the socket is closed and
                  // both the server and client versions go into the exception data.
                  if (lRetry && (ServerVersionMajor !=1)) {
                    CancelConnection();
                    Hashtable table = new Hashtable(2);
                    table.put("Server Version", ""+ServerVersionMajor+"."+ServerVersionMinor);
                    table.put("Client Version", "1.0");
                    BG_EException error = new BG_EException();
                    error.SetData(table);
                    error.SetSubClassName("BGM_EVersionConflict");
                    throw error;
                  }
              } // while
          } catch (Exception e) {
              // The message names the server address reached and, for name lookups, the daemon
              // host, name and instance.
              StringBuffer lBuf=new StringBuffer(100);
              if (iClientIdf!=null) lBuf.append(iClientIdf);
              lBuf.append(" BGM_TClient:Reconnect failed to ");
              if (Server!=null) {lBuf.append(Server.Host());
                                 lBuf.append("(");
                                 lBuf.append(Server.Port());
                                 lBuf.append(").");
              }
              if (iName!=null) {
                  lBuf.append("Address obtained from BGMD at ");
                  lBuf.append(iHost);
                  lBuf.append(" for name:");
                  lBuf.append(iName);
                  lBuf.append("(");
                  lBuf.append(iInstance);
                  lBuf.append(")");
              }
              System.err.println(lBuf.toString());
              throw e;
          }
	}

        /**
         * Math.rint rounds to the nearest integer, with halves going to the even one; for example,
         * 25000 ms with a factor of 1.1 gives 27500. Without SetTimeOutFactor the value is
         * returned unchanged.
         */
        private static int  CalcTimeOut(int aTimeOut) {
            int lNewTimeOut=aTimeOut;
            if (sApplyFactor) {
                lNewTimeOut=(int)Math.rint(lNewTimeOut*sTimeOutFactor);
            }
            return lNewTimeOut;
        }

	/**
	 * Borrows a shared daemon client for the host, calls LocateEx with the name, a 16-bit instance
	 * and an 8-bit mode, and parses the reply string into an address. On success the finally
	 * returns the resource to its pool; on failure the resource is thrown out and freed, and lBgmd
	 * is nulled so the finally returns nothing.
	 */
	private BGM_TAddress FindServerAddress(String aBgmdHost, String aName, int aInstance, int aMode) throws Exception {
    BGM_TAddress lAddr=null;
		Object LookUpResult=null;
    TBGMDResource lBgmd=null;
		try {
      lBgmd=BorrowBGMDResource(aBgmdHost);
			LookUpResult= lBgmd.GetBGMDProxy().RPC(sBGMDLookupTimeOut,"LocateEx",aName, new BG_TUInt16(aInstance), new BG_TUInt8(aMode));
      lAddr=new BGM_TAddress((String)LookUpResult);
      // With sIgnoreDNS set, a known name in the reply is replaced by its recorded address for
      // connecting.
      if (sIgnoreDNS) {
            String lDnsHost=TBGMDResource.GetEtcHosts(lAddr.Host());
            if (lDnsHost!=null) lAddr.SetResolvedHost(lDnsHost);
      }
		} catch (Exception e) {
      GiveUpBGMDResource(lBgmd);
      lBgmd=null;
      String lMsg=" BGMD-LocateEx failed for "+aName+"-"+aInstance+" on "+aBgmdHost;
      if (iClientIdf!=null) lMsg=iClientIdf+lMsg;
      System.err.println(lMsg);
			throw e;
		} finally {
      ReturnBGMDResource(lBgmd);
    }
    return lAddr;
	}

	/**
	 * Writes the call, waits up to the scaled aMilliSec for the reply, then reads a Boolean
	 * success flag and a result. A BGM_ETryAgain reply resends at once without counting an
	 * attempt. A read timeout closes the socket and propagates, and stream-format errors
	 * propagate; other I/O errors reconnect and retry up to RPC_ATTEMPTS times. On failure it
	 * throws the returned exception, or a plain Exception if the result is not one.
	 */
	public synchronized Object RPC(int aMilliSec,Hashtable aCall) throws Exception {
            if (sDoRPCLogging) System.out.println(iRPCLogId+aCall.get("M"));
            Socket lSock=null;
            int lAttempt=0;
        boolean lOK;
        Object lResult;
        while (true) {
          try {
            // Lazy connect: after CancelConnection or a failed call, the next call reconnects
            // here.
            if (iSocket==null) Reconnect();
            // The cookie table persists across calls, and its CLIENT entry is refreshed each time
            // because reconnecting changes the local port.
            if (iCookieEnabled) {
               if (iCookie==null) iCookie= new Hashtable(5);
               iCookie.put(sClientCookieKey, iCltIdf);
               aCall.put(sCookieKey, iCookie);
            }
            lSock=iSocket;
            BGM_TSupport.WriteBlock(lSock, iBuffer, aCall);
            // With aMilliSec of 0 or less, the read uses the socket's current timeout, which
            // Reconnect and this method leave at 0, meaning no limit.
            if (aMilliSec>0) try {lSock.setSoTimeout(CalcTimeOut(aMilliSec));} catch (Exception ee) {}
            byte[] buffer= BGM_TSupport.ReadBlock(lSock);
            ByteArrayInputStream lSrc=new ByteArrayInputStream(buffer);
            // The input stream is reused, rebound to each reply buffer here and detached in the
            // finally.
            if (iBGInStream==null) iBGInStream=new BG_TInputStream(lSrc);
            else iBGInStream.SetInputStream(lSrc);
            lOK= (Boolean) iBGInStream.ReadObject();
            lResult= iBGInStream.ReadObject();
            if ((!lOK) && ((lResult instanceof BG_EException)) &&
                ("BGM_ETryAgain".equals(((BG_EException)lResult).GetSubClassName()))) {
               continue;
	    }
	    break;
          } catch (InterruptedIOException e) {
              // Closes the socket only if it is still the one this call used.
              if (lSock==iSocket) CancelConnection();
              throw e;
          } catch (IOException e) {
              if (e instanceof BG_TStreamException) {
                // stream errors are not retried
                throw e;
              }
              if (lAttempt<BGM_TSupport.RPC_ATTEMPTS) {
                lAttempt++;
              } else throw e;
              // Reconnects immediately; if that fails, its error propagates out of RPC.
              Reconnect();
              continue;
          } finally {
            if (aMilliSec>0) try {lSock.setSoTimeout(0);} catch (Exception ee) {}
            if (iBGInStream!=null) iBGInStream.SetInputStream(null);
          }
        }
	    if (!lOK) {
                if (lResult instanceof Exception)
               throw (Exception)lResult;
	       else
               throw new Exception();
	    }
	    return lResult;
	}

	/**
	 * Uses iDefaultTimeOut, which is 120000 ms unless changed.
	 */
	public Object RPC(Hashtable aCall) throws Exception {
	  return RPC(iDefaultTimeOut,aCall);
	}

	public Object RPC(String aRoutineName) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName);
	}

	public Object RPC(String aRoutineName, Object aObject) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName,aObject);
	}

	public Object RPC(String aRoutineName, Object aObject1, Object aObject2) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName,aObject1,aObject2);
	}

	public Object RPC(String aRoutineName, Object aObject1, Object aObject2, Object aObject3) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName,aObject1,aObject2,aObject3);
	}

	public Object RPC(String aRoutineName, Object aObject1, Object aObject2, Object aObject3,Object aObject4) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName,aObject1,aObject2,aObject3,aObject4);
	}

	public Object RPC(String aRoutineName, Object aObject1, Object aObject2, Object aObject3,Object aObject4,Object aObject5) throws Exception {
	  return RPC(iDefaultTimeOut,aRoutineName,aObject1,aObject2,aObject3,aObject4,aObject5);
	}

	/**
	 * The call table holds the routine under "M" and the arguments under "P1" upward; Hashtable
	 * rejects null values, so a null argument throws NullPointerException before anything is sent.
	 */
	public Object RPC(int aTimeOut,String aRoutineName) throws Exception {
		Hashtable lParam = new Hashtable(1);
		lParam.put("M", aRoutineName);
	  return RPC(aTimeOut,lParam);
	}

	public Object RPC(int aTimeOut,String aRoutineName, Object aP1) throws Exception {
          Hashtable lParam = new Hashtable(2);
      lParam.put("M", aRoutineName);
			lParam.put("P1", aP1);
	  return RPC(aTimeOut,lParam);
	}

	public Object RPC(int aTimeOut, String aRoutineName, Object aP1, Object aP2) throws Exception {
          Hashtable lParam = new Hashtable(3);
      lParam.put("M", aRoutineName);
		  lParam.put("P1", aP1);
		  lParam.put("P2", aP2);
	  return RPC(aTimeOut,lParam);
	}

	public Object RPC(int aTimeOut, String aRoutineName, Object aP1, Object aP2, Object aP3) throws Exception {
          Hashtable lParam = new Hashtable(4);
      lParam.put("M", aRoutineName);
		  lParam.put("P1", aP1);
		  lParam.put("P2", aP2);
		  lParam.put("P3", aP3);
	  return RPC(aTimeOut,lParam);
	}

    public Object RPC(int aTimeOut, String aRoutineName, Object aP1, Object aP2, Object aP3,Object aP4) throws Exception {
          Hashtable lParam = new Hashtable(5);
      lParam.put("M", aRoutineName);
                  lParam.put("P1", aP1);
                  lParam.put("P2", aP2);
                  lParam.put("P3", aP3);
                  lParam.put("P4", aP4);
          return RPC(aTimeOut,lParam);
        }

    public Object RPC(int aTimeOut, String aRoutineName, Object aP1, Object aP2, Object aP3,Object aP4,Object aP5) throws Exception {
          Hashtable lParam = new Hashtable(6);
      lParam.put("M", aRoutineName);
                  lParam.put("P1", aP1);
                  lParam.put("P2", aP2);
                  lParam.put("P3", aP3);
                  lParam.put("P4", aP4);
                  lParam.put("P5", aP5);
          return RPC(aTimeOut,lParam);
        }

  /**
   * Calls the server's SetDebugLevel with a fixed 10 s timeout.
   */
  public void SetSrvDebugLevel(Integer aLevel) throws Exception {
    RPC(10000, "SetDebugLevel", aLevel);
  }

  /**
   * Probes the link by reading one byte with a 1 s timeout: end of stream or an I/O error means
   * disconnected, and a timeout means connected. A byte that does arrive is taken off the stream
   * and only printed. It locks this object, so it waits for any running RPC, and it restores the
   * previous timeout.
   */
  public boolean IsDisconnected() {
    if (iSocket==null) return true;
    synchronized (this) {
      int lOldTimeout=-1;
      try {
        try {  // determine if disconnect occurred through read test
          lOldTimeout=iSocket.getSoTimeout();
          iSocket.setSoTimeout(1000);
        } catch (Exception ee) {}
        InputStream lStm=iSocket.getInputStream();
        int lByte=lStm.read();
        if (lByte<0) return true; // end-of-stream indicates disconnect
        System.out.println("BGM_TClient:IsDisconnected test: lost 1 byte:"+lByte);
      } catch (InterruptedIOException e) {
        return false;  // timeout means nothing to read, so link still ok
      } catch (IOException e) {
        return true;  // some socket problem, so we consider it disconnected
      } finally {
        if (lOldTimeout!=-1) try {
          iSocket.setSoTimeout(lOldTimeout);
        } catch (Exception ee) {}
      }
    }
    return false;
  }

  public int GetConnectAttempts() {
    return iConnectAttempts;
  }

  /**
   * Takes effect on the next Reconnect, where 0 or less makes it throw; returns this so setters
   * can be chained.
   */
  public BGM_TClient SetConnectAttempts(int aConnectAttempts) {
    iConnectAttempts = aConnectAttempts;
    return this;
  }

  public int GetConnectInterval() {
    return iConnectInterval;
  }

  /**
   * Sleep in ms before each Reconnect retry; also chainable.
   */
  public BGM_TClient SetConnectInterval(int aConnectInterval) {
    iConnectInterval = aConnectInterval;
    return this;
  }

  /**
   * Formats the socket's local address and port as address:port; returns null when there is no
   * socket.
   */
  private static String Socket2Idf(Socket aSock) {
    if (aSock==null) return null;
    StringBuffer lBuf=new StringBuffer(25);
    lBuf.append(aSock.getLocalAddress().getHostAddress());
    lBuf.append(":");
    lBuf.append(aSock.getLocalPort());
    return lBuf.toString();
  }

  /**
   * Opens a listener on the local host's address with an ephemeral port and a backlog of 3, and
   * starts an acceptor thread and a 30 s watcher thread. It then asks the server over RPC, with a
   * 25 s timeout, to connect back to that address and port with aCookie. Both threads are started
   * before the RPC, so the listener is ready when the server connects. The observer later receives
   * either the accepted SocketChannel or a TimeOut exception.
   */
  public void SetupConnection(Observer anObs, Integer aCookie) throws Exception {
    ServerSocketChannel lServerCh=ServerSocketChannel.open();
    lServerCh.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(),0),3); // backlog of 3 connects
    TAcceptor lDoNto=new TAcceptor(lServerCh,anObs);
    TAcceptor lCheckNto=new TAcceptor(lDoNto);
    lDoNto.Start();
    lCheckNto.Start();

    RPC(25000,"MakeConnectionWith",lServerCh.socket().getInetAddress().getHostAddress(),new Integer(lServerCh.socket().getLocalPort()),aCookie);
  }

  /**
   * Plays one of two roles: the first constructor makes the accepting side, and the second makes a
   * watcher that holds the accepting partner.
   */
  private static class TAcceptor implements Runnable {
      private ServerSocketChannel iSockCh;
      private Observer iObs;
      private boolean iTypeDo;
      private Thread iThread;
      private String iName;
      private TAcceptor iPartner;
      TAcceptor(ServerSocketChannel aSockCh, Observer anObs) {
          iName="TAcceptor"+"_"+aSockCh.socket().getLocalPort();
          iSockCh=aSockCh;
          iTypeDo=true;
          iObs=anObs;
      }
      TAcceptor(TAcceptor aPartner) {
          iName=aPartner.iName+"_watcher";
          iTypeDo=false;
          iPartner=aPartner;
      }

      /**
       * Daemon threads, so a pending accept or watch does not keep the JVM alive.
       */
      void Start() {
          if (iThread==null) {
              iThread= new Thread(this,iName);
              iThread.setDaemon(true);
          }
          iThread.start();
      }

      /**
       * Called by the watcher after 30 s. A non-null iThread means the acceptor has not finished,
       * so the channel is closed, which ends the blocked accept with an exception, and the
       * observer is told of the timeout; otherwise it only logs OK.
       */
      private synchronized void Cancel() throws Exception {
          if (iThread!=null) {
            System.out.println(iThread.getName()+":timeout !!");
            if (iSockCh!=null) iSockCh.close();
            if (iObs!=null)    iObs.update(null,new Exception("TimeOut."));
          } else {
              System.out.println(Thread.currentThread().getName()+" OK.");
          }
      }

      public void run() {
          try {
              if (iTypeDo) RunDo();
              else RunCheck();
          } catch (Throwable t) {
              t.printStackTrace();
          }
          // Cleared under the same lock that Cancel takes, so Cancel sees either a running
          // acceptor or a finished one.
          synchronized(this) {
              iThread=null;
              iSockCh=null;
              iObs=null;
          }
      }

      private void RunDo() throws Exception {
          String lHostNPort=iSockCh.socket().getInetAddress().getHostAddress()+":"+iSockCh.socket().getLocalPort();
          System.out.println(iThread.getName()+" listening on:"+lHostNPort);
          // Waits for one connection; the listener is then closed, so no further connects are
          // accepted.
          SocketChannel lRespCh=iSockCh.accept(); // wait until request for connection arrives
          iSockCh.close();
          System.out.println(iThread.getName()+" MadeConnectionWith:"+lHostNPort);
          if (lRespCh!=null) {
           iObs.update(null,lRespCh);
          }
      }
      private void RunCheck() throws Exception {
          System.out.println(iThread.getName()+" guarding timeout");
          // The watcher fires after 30 s even if the acceptor already succeeded; in that case
          // Cancel finds iThread cleared and only logs.
          try {Thread.sleep(30000);} catch (Throwable t) {}
          iPartner.Cancel();
      }
  }
  /**
   * The pool's CheckOut supplies a daemon resource for the host; its proxy connects lazily in
   * GetBGMDProxy.
   */
  private static TBGMDResource   BorrowBGMDResource(String aHost) {
    return (TBGMDResource)GetBGMDResourcePool(aHost).CheckOut();
  }
  private static void          ReturnBGMDResource(TBGMDResource aResource) {
    if (aResource!=null) GetBGMDResourcePool(aResource.iHost).CheckIn(aResource);
  }
  /**
   * Removes a resource from the pool after a failed lookup and frees its proxy connection, so the
   * next borrow starts fresh.
   */
  private static void          GiveUpBGMDResource(TBGMDResource aResource) {
    if (aResource!=null) {
      TBGMDResourcePool lPool=GetBGMDResourcePool(aResource.iHost);
      lPool.ThrowOut(aResource);
      lPool.ExpireResource(aResource);
    }
  }
  /**
   * Keyed in upper case, so host names that differ only in case share one pool; creating the pool
   * under the map lock keeps it to one pool per key.
   */
  private static TBGMDResourcePool  GetBGMDResourcePool(String aHost) {
    TBGMDResourcePool lPool=null;
    synchronized(sBGMDProxies) {
      String lHost=aHost.toUpperCase();
      lPool=(TBGMDResourcePool)sBGMDProxies.get(lHost);
      if (lPool==null) {
        lPool=new TBGMDResourcePool(aHost);
        sBGMDProxies.put(lHost,lPool);
      }
    }
    return lPool;
  }

  /** inner class **/
  private static class TBGMDResourcePool extends DB_TResourcePool {
    /**
     * Host as first given, used to build each resource.
     */
    private String iHost;
    TBGMDResourcePool(String aHost) {
      super(-1L, 2, 5);
      iHost=aHost;
    }
    /**
     * Resources start unconnected, and ValidateResource accepts every one.
     */
    public Object CreateResource() {
      return new TBGMDResource(iHost);
    }
    public boolean ValidateResource(Object aResource) {
      return true;
    }
    public void ExpireResource(Object aResource) {
      try {
      if (aResource!=null)  ((TBGMDResource)aResource).Free();
      } catch (Exception e) {
            e.printStackTrace();
      }
    }
  }

/**
  there might be many BGM_TClient's running, but they can share connection with BGMD!
**/

  private static class TBGMDResource {
      private String iHost;
      private BGM_TClient iBGMDProxy;
      TBGMDResource(String aHost) {
          iHost=aHost;
      }
      void Free() {
        if (iBGMDProxy!=null) {
          try {
            iBGMDProxy.CancelConnection();
          } catch (Throwable t) {
          } finally {
            iBGMDProxy=null;
          }
        }
      }

      /**
       * Builds and connects the proxy on first use: directly to the host at DAEMON_PORT, with one
       * extra connect try allowed. When the host is numeric, it then records the daemon's master
       * server name.
       */
      BGM_TClient GetBGMDProxy() throws Exception {
        if (iBGMDProxy==null) {
          iBGMDProxy=new BGM_TClient();
          iBGMDProxy.SetConnectAttempts(1);
          iBGMDProxy.SetHostPort(iHost,BGM_TSupport.DAEMON_PORT);
          iBGMDProxy.Reconnect();
          UpdEtcHosts(iHost,iBGMDProxy);
        }
        return iBGMDProxy;
      }
      private static void UpdEtcHosts(String aHost, BGM_TClient aBgmd) {
          try {
            // Only a host given as a numeric address, with a digit as its first character, is
            // recorded. This also turns on sIgnoreDNS for the whole process, so later connects
            // prefer the table. The first address seen for a master name is kept.
            if (Character.isDigit(aHost.charAt(0))) {
                sIgnoreDNS=true; // activate the logic behind these hosts-entries
                String lMaster=((String)aBgmd.RPC(15000,"MasterServerName")).toUpperCase();
                if (sEtcHosts.get(lMaster)==null) {
                    System.out.println("......... DNS-adding "+lMaster+" "+aHost);
                    sEtcHosts.put(lMaster,aHost);
                }
            }
          } catch (Throwable t) {}
      }
      /**
       * Lookup ignores the case of the name; any failure, such as a null host, yields null.
       */
      static String  GetEtcHosts(String aHost) {
          String lEtcHost=null;
          try {
            lEtcHost= (String)sEtcHosts.get(aHost.toUpperCase());
          } catch (Throwable t) {}
          return lEtcHost;
      }
  }


}
