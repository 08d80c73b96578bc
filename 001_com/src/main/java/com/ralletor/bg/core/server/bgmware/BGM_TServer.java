/*
 * Runs a threaded request/reply server. Bind starts a TServerHandler thread that binds a
 * ServerSocketChannel; port 0 scans down from SERVER_PORT_MAX to SERVER_PORT_MIN. For a named
 * server it also starts a TDaemonHandler that registers the server, then accepts connections and
 * gives each one its own TClientHandler thread. Each client thread reads a request Hashtable,
 * answers the built-in methods itself and passes any other request to the BGM_IHandler set with
 * SetHandler, then writes back a success flag and a result. The caller's thread runs EventLoop,
 * which waits on the server object until Terminate, Shutdown, Fail or an idle timeout ends it, but
 * keeps running while requests are being processed. Listeners registered with AddBGMEventListener
 * hear of every connection added and dropped.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * This class implements an RPC server.
 * <p>
 * The server is instantiated and then bound to a port.
 * When port 0 is given, a free port is chosen from the range
 * {@link BGM_TSupport#SERVER_PORT_MIN}..{@link BGM_TSupport#SERVER_PORT_MAX}.<br>
 * The effective port for the server can then be examined using the {@link #Port()} method.<br>
 * The server is now passively listening in a separate thread.
 * <p>
 * The server has a {@link BGM_IHandler} instance associated with it, which is responsible for serving
 * client requests.  This handler must be set after instantiation of the server, but
 * before invoking the server event loop.
 * Upon receipt of requests, the server will invoke the {@link BGM_IHandler#Process Process} method
 * of the associated handler.  The handler can be obtained with {@link #GetHandler GetHandler}.<br>
 * Each client connection is served in its own thread.
 * A handler may reply asynchronously using {@link #HandleAsync HandleAsync},
 * {@link #ReplyAsync ReplyAsync} and {@link #ThrowAsync ThrowAsync}.<br>
 * The connection of the calling client can be accessed using the {@link #ClientConnectionOf
 * ClientConnectionOf} method from within the context of a running RPC method.
 * <p>The server comes with following built-in methods :
 * <ul>
 * <li> <b>SetClientIdentification</b>, having client's identification as a String parameter.
 * This allows to serve only a limited number of connections to a host+id combination.
 * </li>
 * <li> <b>SetDebugLevel</b>, int value as parameter. Sets the debug level for this server instance.
 * </li>
 * <li> <b>GetServerVersion</b>, returns the version of this server instance.
 * </li>
 * <li> <b>GetBuildNumber</b>, returns the build number.
 * </li>
 * <li> <b>GetNumberConnections</b>, returns the number of clients connected to this server instance.
 * </li>
 * <li> <b>GetClients</b>, returns a sorted list describing all connected clients.
 * Takes an optional 'hostName' boolean parameter.
 * </li>
 * <li><b>DumpThreads</b>, takes an optional boolean parameter (retDump).  If omitted,
 * prints current threads and their stack traces to stdout and returns <i>true</i>.
 * Otherwise returns a hashtable containing :
 * <ul>
 * <li> threads = sorted list of thread names </li>
 * <li> threaddumps = (only when retDump is true) hashtable having thread names as keys
 * and stack trace lines as list values.
 * </li>
 * </ul>
 * </li>
 * <li><b>SetLog4jLvl</b>, takes two String parameters, logger and level.
 * Sets the level of one existing log4j logger. The setting is not persistent.
 * </li>
 * <li><b>SetLog4jThreshold</b>, takes one String parameter, the threshold level.
 * Sets the repository threshold.
 * </li>
 * <li><b>ForceLog4jLvl</b>, takes two String parameters, logger prefix and level.
 * Sets the level of all current loggers whose name starts with the given prefix.
 * The setting is not persistent.
 * </ul>
 * <p>
 * When the server is bound with a name, a DaemonHandler registers it with bgmd and
 * listens for the control commands <b>SHUTDOWN</b>, <b>DEBUGLEVEL</b> and <b>THREADDUMP</b>.
 * <p>
 * This server is threaded, and has following structure :
 * <ul>
 * <li>One ServerHandler</li>
 * <li>One DaemonHandler</li>
 * <li>Multiple ClientHandlers</li>
 * </ul>
 */

public class BGM_TServer
{
	/**
	 * Method names that ProcessRPC answers itself before the user handler sees the request; all
	 * are compared case-sensitively except DumpThreads, which uses equalsIgnoreCase.
	 */
	private static final String sMethDBGLvl="SetDebugLevel";
	private static final String sMethVers="GetServerVersion";
	private static final String sMethBuild="GetBuildNumber";
	private static final String sMethDumpThreads="DumpThreads";
	private static final String sMethClientIdentification="SetClientIdentification";
  private static final String sMethGetClients="GetClients";
  private static final String sMethGetNbrConn="GetNumberConnections";
  private static final String sMethSetLog4jLvl="SetLog4jLvl";
  private static final String sMethSetLog4jThreshold="SetLog4jThreshold";
  private static final String sMethForceLog4jLvl="ForceLog4jLvl";

  /**
   * Returned by GetServerVersion until a subclass calls SetServerVersion.
   */
  private static final String sDefaultVersion="1.1";

  /**
   * Process-wide settings read once from system properties in the static block below;
   * IniConfigParameters may later overwrite sUseRawIP, sThreadsHW and sMaxConnPerApp for servers
   * created afterwards.
   */
  private static boolean sUseRawIP=false;
  private static boolean sBindAny=false;
  private static boolean sUseKeepAlive=true;
  /**
   * sThreadsHW is a JVM live-thread threshold: per-application connection counting only runs above
   * it. sMaxConnPerApp is the number of other same-host, same-identification connections at which
   * a client is refused.
   */
  private static int sThreadsHW=100;
  private static int sMaxConnPerApp=10;

  /**
   * Recreated by every Bind and set to null by Destroy; Port and NrOfClients dereference it
   * without a check, so they need a bound server.
   */
  private TServerHandler iServerHandler;
  private BGM_IHandler iHandler;

  /**
   * Integer.getInteger yields the default when a property is missing or not a number, and any
   * value above zero turns a flag on. So -Dbg.bindany=0 binds to the local host name instead of
   * all interfaces, and -Dbg.rawip=1 uses dotted addresses instead of reverse-looked-up host
   * names.
   */
  static
  {
    int useRawIP=Integer.getInteger("bg.rawip",0).intValue();
    int bindAny=Integer.getInteger("bg.bindany",1).intValue();
    int useKeepAlive=Integer.getInteger("bg.keepalive",1).intValue();
    sUseRawIP=(useRawIP>0);
    sBindAny=(bindAny>0);
    sUseKeepAlive=(useKeepAlive>0);
    sThreadsHW=Integer.getInteger("bg.threads.hw",100).intValue();
    sMaxConnPerApp=Integer.getInteger("bg.maxconnperapp",10).intValue();
  }

  /** ClientHandler **/
private final class TClientHandler implements Runnable,BGM_IClientConnection
{
    /**
     * Owns one accepted connection. Its thread, started by Start, sends a sign-on block and then
     * loops: read one request block, serve it through WaitForResult, write one reply block. The
     * loop ends when the socket fails, when a shutdown stops RPC service, or when service is
     * refused.
     */
    private java.net.Socket iSocket;

    /**
     * Reply buffer reused by every WriteBlock call on this connection, 4096 bytes to start with.
     */
    private BGM_TByteArrayOutputStream iBuffer;
    private BGM_TServer.TServerHandler iServerHandler;
    /**
     * iRequest, iAsync, iException and iResult describe the request being served. They are guarded
     * by this handler's monitor so that SetResult, called from another thread, can complete an
     * asynchronous request.
     */
    private Hashtable iRequest;
        // set when the handler will reply asynchronously.
    private boolean iAsync;
    private boolean iException;
    private Object iResult;
    private Thread iThread;// this Thread is the server's listener on a client's connection for commands.
    /**
     * iContinue is cleared by Stop so the read loop ends after the current request. iGiveService
     * is cleared by SetClientIdentification when the per-application limit is reached.
     */
    private boolean iContinue;
    private boolean iGiveService=true;

    /**
     * iConnName keeps the name built in the constructor and is the stable ID. iMyName is rewritten
     * later as the thread name. iHost* come from the socket's getInetAddress, while iRHost* and
     * iRPort come from getRemoteSocketAddress; both name the peer.
     */
    private String iConnName;
    private String iMyName;
    private String iHostName;
    private String iHostIP;
    private String iRHostName;
    private String iRHostIP;
    private int iRPort;
    private String iClientIdf;
    private int iCltNr;

    /**
     * The names are built before the thread exists. aCltNr is the accept counter of the server
     * handler, so the second connection accepted by server S from host h ends up named
     * S_ClientHandler_h_2 once the remote address resolves.
     */
    TClientHandler(java.net.Socket pSocket, BGM_TServer.TServerHandler pServerHandler, int aCltNr)
    {
        iSocket=pSocket;
        iServerHandler=pServerHandler;
        iCltNr=aCltNr;
        iBuffer=new BGM_TByteArrayOutputStream(4096);

        iMyName=GetName()+"_ClientHandler_"+
                    String.valueOf(iSocket.getLocalPort())+
                    "_"+
                    String.valueOf(aCltNr);
        // If the lookup fails, the handler name stands in so that GetHost and GetHostIP still
        // return a value.
        try
        {
            InetAddress inetadr=iSocket.getInetAddress();
            iHostIP=inetadr.getHostAddress();
            iHostName=sUseRawIP ? iHostIP : inetadr.getHostName() ;
        }
        catch(Throwable t)
        {
            iHostIP=iMyName;
            iHostName=iMyName;
        }

        // The remote fields start as "unknown" and are replaced only when the remote address is an
        // InetSocketAddress. The handler name then switches from the local port to the remote host
        // name.
        try
        {
            iRHostIP="unknown";
            iRHostName="unknown";
            iRPort=iSocket.getPort();
            SocketAddress s=iSocket.getRemoteSocketAddress();
            if (s instanceof InetSocketAddress)
            {
              InetSocketAddress inetAdr=(InetSocketAddress) s;
              InetAddress inetadr=inetAdr.getAddress();
              iRHostIP=inetadr.getHostAddress();
              iRHostName=sUseRawIP ? iRHostIP : inetadr.getHostName();
              iMyName=GetName()+"_ClientHandler_"+iRHostName+"_"+String.valueOf(aCltNr);
            }

        }
        catch(Throwable t)
        {
            // ignore, remote address stays unknown
        }
        // Frozen here as the connection ID; later renames change only iMyName.
        iConnName=iMyName;
    }

    public String GetHost()
    {
        return iHostName;
    }

    public String GetHostIP()
    {
        return iHostIP;
    }

    public String GetID()
    {
        return iConnName;
    }

    private Hashtable GetInfo()
    {
      // Map carried by the connection-added and connection-dropped events, with keys id, ip, host,
      // rip and rhost.
      Hashtable h=new Hashtable(5);
      h.put("id",iConnName);
      h.put("ip",iHostIP);
      h.put("host",iHostName);
      h.put("rip",iRHostIP);
      h.put("rhost",iRHostName);
      return h;
    }

    public String toString()
    {
      return toString(false);
    }

    public String toString(boolean hostName)
    {
      StringBuffer s=new StringBuffer(80);
      s.append("tcp://");
      if (hostName)
        s.append(iRHostName);
      else
        s.append(iRHostIP);
      s.append(":");
      s.append(iRPort);
      s.append("/");
      s.append(iClientIdf);
      return s.toString();
    }

        // this method allows to refuse service to a client when there are too many of them from
        // one application.(Therefore a client needs to identify itself for full benefit).
        // The identification is alphanumerical and may even contain spaces.  It however must
        // distinct the application.
    private void SetClientIdentification(String aClientIdf)
    {
        // The identification must be stored before counting, because WhenCounterPartFullyKnown
        // compares the other connections' iClientIdf with this one. With sMaxConnPerApp at 10, the
        // eleventh connection from one host with one identification sees 10 others and is refused,
        // but only while the JVM thread count exceeds sThreadsHW; otherwise the count is 0.
        iClientIdf=aClientIdf;
        ReconsiderThreadName();
        int nOtherConns=iServerHandler.WhenCounterPartFullyKnown(this);
        if (nOtherConns>=sMaxConnPerApp)
        {
            iGiveService=false;
            DBG_TypeC(0,this,"Refusing service to "+iClientIdf+" on "+iRHostName+" : too many connections "+nOtherConns);
        }
    }

    private void ReconsiderThreadName()
    {
        // Renames the running thread to include the identification, so thread dumps show which
        // application a handler serves; any failure is ignored.
        try
        {
            iMyName="CltHndr_"+iRHostName+"_"+iClientIdf+"_"+String.valueOf(iCltNr);
            if (iThread!=null)
                iThread.setName(iMyName);
        }
        catch (Throwable t) {;}
    }

    synchronized void Start()
    {
        // Only the first call starts a thread; the daemon flag stops open client connections from
        // keeping the JVM alive.
        if (iThread==null)
        {
            iThread=new Thread(this,iMyName);
            iThread.setDaemon(true);
            iContinue=true;
            iThread.start();
        }
    }

    synchronized void Stop()
    {
        // Can run twice, from DestroyClientHandler and from the finally of run. Closing the socket
        // unblocks a pending ReadBlock. DropConnection fires the dropped event only when the
        // handler was still registered, so the event fires once per connection.
        DBG_TypeC(2,this,"Stop started.");
        iContinue=false;
        try
        {
            if (iSocket!=null)
                iSocket.close();
        }
        catch (Throwable t)
        {
            ;
        }
        iServerHandler.DropConnection(this);
        DBG_TypeC(2,this,"Stop done.");
    }

    public void run()
    {
        // Counts the requests served; it decides when the first-request timeout applies and is
        // reported when the thread ends.
        long nrcalls=0;
        try
        {
            // Sign-on block sent before any request: two 16-bit values 1 and 0, then the server
            // name, or an empty string for an unnamed server.
            Object vSignOn[]=new Object[3];
            vSignOn[0]=new BG_TUInt16(1);
            vSignOn[1]=new BG_TUInt16(0);
            vSignOn[2]=(iName==null)?"":iName;
            BGM_TSupport.WriteBlock(iSocket,iBuffer,vSignOn);

            BG_TInputStream is=null;
            ByteArrayInputStream inb=null;
            for(;iContinue;)
            {
                iRequest=null;
                iResult=null;
                // the first call from a client must arrive within 1.5 seconds
              if (nrcalls==0)
                try
                {
                  // A client that connects but sends nothing within 1500 ms makes the read time
                  // out; the resulting SocketTimeoutException ends the thread through the catch
                  // below.
                  iSocket.setSoTimeout(1500);
                }
                catch (Throwable t1){}
                byte []b=BGM_TSupport.ReadBlock(iSocket);
                if (nrcalls==0)
                try
                {
                  // Reading goes back to blocking without limit once the first request has
                  // arrived, so an idle client stays connected afterwards.
                  iSocket.setSoTimeout(0);
                }
                catch (Throwable t1){}
                nrcalls++;

                // Once a shutdown is received and RPC service is to stop, the request is not
                // decoded. The client gets an exception reply with the message Shutdown in
                // progress, and the connection closes.
                if (!ShouldServeRPC())
                {
                  // answer with an exception and close the connection
                  BG_EException e=new BG_EException();
                  e.SetMessage("Shutdown in progress");
                  iException=true;
                  iResult=e;
                  BGM_TSupport.WriteBlock(iSocket,iBuffer,iException ? Boolean.FALSE : Boolean.TRUE,iResult==null ? BG_TAnyNull.sInstance : iResult);
                  break;
                }
                // One BG_TInputStream is reused for all requests and pointed at each new block; it
                // is detached again after the reply.
                inb=new ByteArrayInputStream(b);
                if (is==null)
                    is=new BG_TInputStream(inb);
                else
                    is.SetInputStream(inb);
                // A request is a Hashtable with the method name under M and parameters under P1,
                // P2 and so on, as ProcessRPC reads them.
                iRequest=(Hashtable)is.ReadObject();
                DBG_TypeCObj(6,this,"run:","incoming RPC:",iRequest);
                WaitForResult();// any other calls arriving while we are
                               // waiting for this one to complete get
                               // serialised.
                DBG_TypeCObj(7,this,"run:","RPC result:",iResult);
                // Reply block: Boolean.TRUE and the result on success, Boolean.FALSE and the
                // exception on failure; a null result is sent as BG_TAnyNull.sInstance.
                BGM_TSupport.WriteBlock(iSocket,iBuffer,iException ? Boolean.FALSE : Boolean.TRUE,iResult==null ? BG_TAnyNull.sInstance : iResult);
                is.SetInputStream(null);
                // Checked again after replying, so a shutdown that arrived during this request
                // closes the connection without reading another.
                if (!ShouldServeRPC())
                  break;

                // A refused client still receives its reply; the connection is then held idle for
                // 20 s before it is closed.
                if (!iGiveService)
                {
                  try
                  {
                    Thread.sleep(20000);
                  }
                  catch (Throwable t) {;}
                  break;
                }
            }
        }
        catch (Throwable t)
        {
          // Any failure ends the thread, including the client closing its socket; a timeout here
          // means the first request did not arrive within 1500 ms. Stream and runtime exceptions
          // are always printed, others only from debug level 5.
          if (t instanceof java.net.SocketTimeoutException)
            DBG_Type(0,"refused connection:unidentified stranger?");
          if (t instanceof BG_TStreamException)
            t.printStackTrace();
          else
          {
            if (t instanceof RuntimeException)
              t.printStackTrace();
          }
          if (OnDebugLevel(5))
          {
              t.printStackTrace();
              DBG_Type(1,"thread run finished due to ",t.toString());
          }
        }
        finally
        {
            // The finally makes sure the socket is closed and the handler unregistered however the
            // loop ends.
            Stop();
        }
        iThread=null;
        DBG_TypeC(1,this,"run done. (RPC calls:"+nrcalls+")");
    }

    void DestroyClientHandler()
    {
        // Used when the whole server is torn down. Stop closes the socket, and the interrupt then
        // wakes the thread if it is waiting elsewhere, such as the 20 s refusal sleep or the wait
        // for an asynchronous reply.
        DBG_TypeC(1,this,"DestroyClientHandler started.");
        Stop();
        try
        {
            if (iThread!=null)
                iThread.interrupt();
        }
        catch (Throwable t)
        {
            ;
        }
        DBG_TypeC(1,this,"DestroyClientHandler done.");
    }

//
    private synchronized void WaitForResult() throws Exception
    {
        // Runs with this handler's monitor held for the whole request. When the handler calls
        // HandleAsync during ProcessRPC, this thread waits, releasing the monitor, until SetResult
        // from another thread stores the reply and clears iAsync. Otherwise the direct return
        // value, or the exception converted by ThrowExc, becomes the result.
        Object result=null;
        boolean bExc=false;
        boolean isShutdown=false;
        iAsync=false;
        iException=false;
        iResult=null;
        // Stored under BGM_ASYNC so that HandleAsync, ReplyAsync, ThrowAsync and
        // ClientConnectionOf can find this handler from the request alone.
        iRequest.put("BGM_ASYNC",this);
        String method=(String)iRequest.get("M");
        // SHUTDOWN, in any letter case, is not counted as an outstanding request, so AllowExit can
        // become true while it is still being processed.
        if (method!=null && method.toUpperCase().equals("SHUTDOWN"))
          isShutdown=true;

        // The count rises before processing and falls only once the result is known, so EventLoop
        // does not exit while a request is pending, asynchronous ones included.
        if (!isShutdown)
          iServerHandler.IncrementAsync();
        try
        {
          result=ProcessRPC(iRequest); // see if our handler can serve us directly.
        }
        catch (Exception e)
        {
          bExc=true;
          result=BG_EException.ThrowExc(e);
        }
        // The loop guards against spurious wakeups; an asynchronous result replaces anything the
        // direct call returned.
        if (iAsync)
          while (iAsync)
            this.wait();
        else
        {
          iException=bExc;
          iResult=result;
        }
        // DecrementAsync also wakes the event loop once a shutdown has been received, letting it
        // exit when this was the last pending request.
        if (!isShutdown)
          iServerHandler.DecrementAsync();
    }
//
    synchronized void HandleAsync()
    {
        // Only effective when called on this client thread during Process. A call from another
        // thread blocks on this monitor until WaitForResult has already returned.
        iAsync=true;
    }
//
    synchronized void SetResult(boolean pException,Object pResult)
    {
        // Called from any thread after HandleAsync; notifyAll wakes WaitForResult, and that thread
        // then writes the stored reply.
        DBG_TypeC(1,this,"SetResult");
        iException=pException;
        iResult=pResult;
        iAsync=false;
        this.notifyAll();
    }
// RPC
    private Object ProcessRPC(Hashtable pRequest) throws Exception
    {
        // Every request bumps the activity counter that the idle timeout of EventLoop checks.
        // Built-in methods are answered here and return early. A wrongly typed parameter raises an
        // exception that is converted by BG_EException.ThrowExc. Any other method, or a null
        // request, goes to the handler's Process.
        Object result=null;
        IncrementActivity();
        if (pRequest!=null)
        {
            try
            {
                String method=(String)pRequest.get("M");
                if (sMethDBGLvl.equals(method))
                {
                    Integer dbgLvl=(Integer)pRequest.get("P1");
                    SetDebugLevel(dbgLvl);
                    return Boolean.TRUE;
                }
                if (sMethVers.equals(method))
                    return GetServerVersion();
                if (sMethBuild.equals(method))
                    return GetBuildNumber();
                // Without P1, DumpThreads prints to stdout and returns TRUE. With P1 it returns a
                // table holding the thread list, and when P1 is true, also the stack trace of each
                // thread.
                if (sMethDumpThreads.equalsIgnoreCase(method))
                {
                  Boolean retDump=(Boolean)pRequest.get("P1");
                  if (retDump==null)
                    return SimulateCtrlBreak(System.out);
                  else
                  {
                    Hashtable h=new Hashtable(2);
                    BGM_TServer.DumpAllThreads(null,h,retDump.booleanValue());
                    return h;
                  }
                }
                if (sMethClientIdentification.equals(method))
                {
                    String clientIdf=(String)pRequest.get("P1");
                    SetClientIdentification(clientIdf);
                    return Boolean.TRUE;
                }
                // The count is returned as a BG_TUInt32.
                if (sMethGetNbrConn.equals(method))
                  return new BG_TUInt32(iServerHandler.NrOfClients());
                if (sMethGetClients.equals(method))
                {
                  Boolean hostName=(Boolean)pRequest.get("P1");
                  // A missing P1 lists IP addresses instead of host names.
                  boolean hn=hostName!=null ? hostName.booleanValue() : false;
                  return iServerHandler.ListClients(hn);
                }
                if (sMethSetLog4jLvl.equals(method))
                {
                  String loggerNm=(String)pRequest.get("P1");
                  String lvl=(String)pRequest.get("P2");
                  return SetLog4jLvl(loggerNm,lvl);
                }
                if (sMethSetLog4jThreshold .equals(method))
                {
                  String lvl=(String)pRequest.get("P1");
                  return SetLog4jThreshold(lvl);
                }
                if (sMethForceLog4jLvl.equals(method))
                {
                  String loggerNm=(String)pRequest.get("P1");
                  String lvl=(String)pRequest.get("P2");
                  return ForceLog4jLvl(loggerNm,lvl);
                }
            }
            catch (Exception e)
            {
                throw BG_EException.ThrowExc(e);
            }
        }
        DBG_TypeC(5,this,"calling Handler's Process.");
        // The user handler receives the outer server and the request itself, which still carries
        // BGM_ASYNC for asynchronous replies.
        result=GetHandler().Process(BGM_TServer.this,pRequest);
        DBG_TypeC(5,this,"called Handler's Process.");
        return result;
    }
}

/** ServerHandler **/
private final class TServerHandler implements Runnable
{
//
    private TDaemonHandler iDaemon;
    /**
     * Owns the listening channel, the registered client handlers and the optional daemon
     * registration. Its thread binds the channel, signals readiness to Bind through iReady, then
     * runs the accept loop. Its monitor guards iClients, iReady and iAsyncCount.
     */
    private ServerSocketChannel iSocketCh;
    private Vector<TClientHandler> iClients;
    private String iName;
    private Object iPID;
    private boolean iContinue=true;
    private boolean iReady=false;
    private int iPort;
    /**
     * Number of requests being processed across all clients right now; the default AllowExit
     * requires it to be zero.
     */
    private int iAsyncCount=0;
    private Thread iThread;
    /**
     * Used only for the JVM-wide live thread count in WhenCounterPartFullyKnown.
     */
    private ThreadMXBean iThreadBean=ManagementFactory.getThreadMXBean();
//
    TServerHandler(String pName,int p,Object aPID)
    {
        iName=pName;
        iPort=p;
        iPID=aPID;
        iClients=new Vector<TClientHandler>(10);
    }
//
    synchronized int NrOfClients()
    {
        // iClients becomes null after DestroyServerHandler, which is reported as zero clients.
        return (iClients==null) ? 0 : iClients.size();
    }
//
    synchronized void RegisterConnection(TClientHandler aClient)
    {
        // The added event fires before the client thread starts, so listeners see the connection
        // before any request on it.
        iClients.addElement(aClient);
        FireConnectionAdded(aClient);
    }
//
    synchronized void DropConnection(TClientHandler aClient)
    {
        if (iClients!=null)
          if (iClients.removeElement(aClient))
            FireConnectionDropped(aClient);
    }

    synchronized BG_TList ListClients(boolean hostName)
    {
      // The entries are copied into an array under this monitor and then sorted
      // case-insensitively. Any failure, such as iClients being null after teardown, yields an
      // empty list.
      BG_TList l=new BG_TList();
      try
      {
        Iterator it=iClients.iterator();
        String[] tmp=new String[iClients.size()];
        int i=0;
        while (it.hasNext())
        {
          TClientHandler ch=(TClientHandler)it.next();
          tmp[i++]=ch.toString(hostName);
        }
        Arrays.sort(tmp,String.CASE_INSENSITIVE_ORDER);
        synchronized (l)
        {
        for (i=0;i<tmp.length;i++)
          l.addElement(tmp[i]);
        }
      }
      catch (Throwable t) {;}
      return l;
    }


    // counts the other connections from the same host with the same client identification.
    // Only checked when the number of threads exceeds sThreadsHW.
    private int WhenCounterPartFullyKnown(TClientHandler aClient)
    {
      // Returns 0 without looking at the clients unless the JVM has more than sThreadsHW live
      // threads, so the limit only applies under load. Matches compare iHostIP and iClientIdf
      // exactly; for example, three other handlers from the same IP with identification app give
      // 3.
      int nFound=0;
      if (iThreadBean.getThreadCount()>sThreadsHW)
      {
        synchronized(this)
        {
          try
          {
            Iterator it=iClients.iterator();
            while (it.hasNext())
            {
              TClientHandler ch=(TClientHandler)it.next();
              if (ch==aClient)
                continue;
              if (!ch.iHostIP.equals(aClient.iHostIP))
                continue;
              if (ch.iClientIdf==null || !ch.iClientIdf.equals(aClient.iClientIdf))
                continue;
              nFound++;
            }
          }
          catch (Throwable t) {;}
        }
      }
      return nFound;
    }
//
    int Port()
    {
        // Holds the requested port until binding; after a port-0 scan it holds the chosen port.
        return iPort;
    }

    InetSocketAddress ListenAddress()
    {
      // Null while no channel is bound; otherwise the actual bound address, which the daemon
      // handler prefers for the host and port it advertises.
      InetSocketAddress ba=null;
      if (iSocketCh!=null)
      {
        java.net.ServerSocket s=iSocketCh.socket();
        ba=(InetSocketAddress)s.getLocalSocketAddress();
      }
      return ba;
    }
//
    synchronized void SetReady(boolean p)
    {
        // notifyAll releases WaitUntilReady in Start; Stop sets readiness back to false.
        iReady=p;
        this.notifyAll();
    }
//
    private synchronized void WaitUntilReady()
    {
        // Returns once the accept thread has bound the channel, once it has given up (iContinue
        // false), or when the wait is interrupted.
        while (true)
        {
            if (iReady || !iContinue)
                break;
            try
            {
                this.wait();
            }
            catch (Exception e)
            {
                break;
            }
        }
    }
//
    synchronized void Start()
    {
        // The Bind caller is blocked in WaitUntilReady, so once Bind returns, Port reports the
        // effective port.
        if (iThread==null)
        {
            iThread=new Thread(this,GetName()+"_ServerHandler");
            iThread.setDaemon(true);
            iContinue=true;
            iThread.start();
            WaitUntilReady();
        }
    }
// This method is for tearing down the serverside of this server.
// Normally called after StopAcceptLoop/StopDaemonHandler which will
// interrupt the accept method.
// <i>Note</i>: for an immediate and hard consequence, call DestroyServerHandler
    synchronized void Stop()
    {
        // Closing the channel makes a blocked accept throw AsynchronousCloseException.
        if (iSocketCh!=null)
        {
            DBG_TypeC(1,this,"Stop started.");
            try
            {
                iSocketCh.close();
            }
            catch (Exception e)
            {
                ;
            }
            DBG_TypeC(1,this,"Stop done.");
        }
        iSocketCh=null;
        SetReady(false);
    }
// This method stops the accept loop so that no more new clients come in.
    synchronized void StopAcceptLoop()
    {
        DBG_TypeC(1,this,"StopAcceptLoop started.");
        // iContinue is cleared first, so when the interrupt or the channel close wakes accept, the
        // loop exits instead of rebinding.
        iContinue=false;
        try
        {
            if (iThread!=null)
                iThread.interrupt();
        }
        catch (Exception e)
        {
            ;
        }
        Stop();
        DBG_TypeC(1,this,"StopAcceptLoop done.");
    }
//
    synchronized void StopDaemonHandler()
    {
        DBG_TypeC(1,this,"StopDaemonHandler started.");
        // iDaemon is set to null in the finally, so a second call does nothing even if
        // DestroyDaemon failed.
        if (iDaemon!=null)
        {
            try
            {
                iDaemon.DestroyDaemon();
            }
            catch (Throwable t)
            {
                ;
            }
            finally
            {
                iDaemon=null;
            }
        }
        DBG_TypeC(1,this,"StopDaemonHandler done.");
    }
//
// accept loop
    public void run()
    {
        // Numbers accepted connections from 1 for handler names; the count is not reset when the
        // outer loop rebinds.
        int clientNr=1;
        // The outer loop rebinds after an unexpected failure, pausing 1 s between attempts; a
        // fixed port that cannot be bound ends it at once through Fail.
        while (iContinue)
        {
            iSocketCh=null;
            iDaemon=null;
            try
            {
                String hostName=null;

                // With sBindAny false, the socket binds only to the address of the local host
                // name. The do-while(false) only scopes the try. A lookup failure leaves hostName
                // null, which binds on all interfaces.
                if (!sBindAny)
                do
                try
                {
                  InetAddress local=InetAddress.getLocalHost();
                  hostName=sUseRawIP ? local.getHostAddress() : local.getHostName();
                }
                catch (Throwable t)
                {
                  t.printStackTrace();
                }
                while (false);

                iSocketCh=ServerSocketChannel.open();
                // Port 0 scans downward from SERVER_PORT_MAX, with each failed bind decrementing
                // i, so the highest free port in the range is used, with a backlog of 10.
                if (iPort==0)//Let the server itself choose a port number from range.
                {
                    int i=BGM_TSupport.SERVER_PORT_MAX;
                    while(i>= BGM_TSupport.SERVER_PORT_MIN)
                    {
                        try
                        {
                            if (hostName!=null)
                                iSocketCh.socket().bind(new InetSocketAddress(hostName,i),10);
                            else
                                iSocketCh.socket().bind(new InetSocketAddress(i),10);
                            iPort=i;
                            break;
                        }
                        catch (Throwable t)
                        {
                            i--;
                        }
                    }
                    // i below SERVER_PORT_MIN means every port in the range was taken; the
                    // IOException reaches the generic catch, which logs it, pauses and tries
                    // again.
                    if (i< BGM_TSupport.SERVER_PORT_MIN)
                        throw new IOException("No free port:"+ BGM_TSupport.SERVER_PORT_MAX);
               }
               else //client had specified the port. Service is off if unavailable
               try
               {
                 // A fixed port that cannot be bound stops the server for good: Fail terminates
                 // the event loop and the loop exits.
                 if (hostName!=null)
                   iSocketCh.socket().bind(new InetSocketAddress(hostName,iPort),10);
                 else
                   iSocketCh.socket().bind(new InetSocketAddress(iPort),10);
               }
               catch (IOException e)
               {
                 iContinue=false;
                 Fail(e);
                 break;
               }

                // The daemon handler runs in its own thread, so registration does not delay
                // readiness.
                if (iName!=null) // only named servers register with bgmd
                {
                    iDaemon=new TDaemonHandler(iName,iPID);
                    iDaemon.Start();
                }
                // Readiness is signalled only after a successful bind, releasing the thread
                // blocked in Bind.
                SetReady(true);
                while (iContinue)
                {
                    // Blocks until a client connects; closing the channel or interrupting the
                    // thread ends the wait with the exceptions caught below.
                    SocketChannel socketCh=iSocketCh.accept();
                    if (!iContinue)
                        break;
                    try
                    {
                        if (socketCh!=null)
                        {
                          // Each accepted socket gets keep-alive according to bg.keepalive and is
                          // registered, which fires the added event, before its thread starts.
                          socketCh.socket().setKeepAlive(sUseKeepAlive);
                          DBG_TypeC(2,this,"New connection accepted;keepalive="+sUseKeepAlive);
                          TClientHandler ch=new TClientHandler(socketCh.socket(),this,clientNr++);
                          RegisterConnection(ch);  // will fire event
                          ch.Start();
                        }
                        else
                        {
                            DBG_TypeC(0,this,"accept returned null.");
                        }
                    }
                    catch (OutOfMemoryError oome)
                    {
                      // Running out of memory while accepting prints the thread names to stdout
                      // and exits the JVM with status 1.
                      System.out.println(iName+" exiting due to OutOfMemoryError:"+oome.getMessage());
                      try
                      {
                        BGM_TServer.DumpAllThreads(System.out,null,false);
                      }
                      catch (Throwable t) {;}
                      System.exit(1);
                    }
                    catch (Exception e)
                    {
                        // Any other failure for one connection closes only that socket; accepting
                        // continues.
                        DBG_Type(0,e);
                        if (socketCh!=null)
                            socketCh.close();
                         socketCh=null;
                    }
                }
            }
            catch (ClosedByInterruptException ce)
            {
                // An interrupt or an asynchronous close comes from StopAcceptLoop, Stop or Fail;
                // the loop condition then decides whether to rebind.
                iSocketCh=null;
                Stop();
            }
            catch (AsynchronousCloseException ace)
            {
                iSocketCh=null;
                Stop();
            }
            catch (Exception e)
            {
                // Unexpected failures tear down the registration and the channel, then wait 1 s
                // before the outer loop binds again, so a lasting error is retried once per
                // second.
                if (iContinue)
                    DBG_Type(0,e);
                StopDaemonHandler();
                Stop();
                if (iContinue)
                {
                  try
                  {
                    Thread.sleep(1000);
                  }
                  catch (Exception e1) {;}
                }
            }
        }
        // This final Stop closes the channel however the loop ended.
        Stop();
        iThread=null;
        DBG_TypeC(1,this,"run done.");
    }
//
    void Fail(Exception e)
    {
        // Terminates the event loop of the server first, then closes the channel.
        BGM_TServer.this.Fail(e);
        Stop();
    }
//
    void DestroyServerHandler()
    {
        // Hard teardown: stop accepting and the daemon, then destroy each client from an array
        // copy, because DestroyClientHandler removes entries from iClients. Finally iClients
        // becomes null, which NrOfClients and DropConnection treat as empty.
        iContinue=false;
        DBG_TypeC(1,this,"DestroyServerHandler started.");
        StopAcceptLoop();
        StopDaemonHandler();
        Object vClients[]=iClients.toArray();
        for (int i=0 ; i< vClients.length; i++)
        try
        {
            ((TClientHandler)vClients[i]).DestroyClientHandler();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        synchronized (this)
        {
          iClients=null;
        }
        DBG_TypeC(1,this,"DestroyServerHandler done.");
    }
//
    synchronized int GetInstance()
    {
        return BGM_TServer.this.GetInstance();
    }
//
    synchronized void SetInstance(int aInstance)
    {
        BGM_TServer.this.SetInstance(aInstance);
    }
//
    synchronized int NrOfAsyncRequests()
    {
      return iAsyncCount;
    }

    synchronized void IncrementAsync()
    {
      iAsyncCount++;
    }

    void DecrementAsync()
    {
      // The count changes under this monitor. The event loop is woken only once a shutdown has
      // been received; otherwise EventLoop sees the lower count at its next timeout or wakeup.
      synchronized (this)
      {
        iAsyncCount--;
      }
      if (BGM_TServer.this.IsShutReceived())
        BGM_TServer.this.ReconsiderEventLoop();
    }
// daemon
    private final class TDaemonHandler implements Runnable
    {
        /**
         * Keeps the server registered with the daemon at DAEMON_PORT on the host given by property
         * bg.bgmd, localhost by default. It connects, registers name, port, instance and PID,
         * stores the returned instance, then reads control strings from the same connection until
         * stopped. Failures reconnect after 1 s; a fifth consecutive failure, or a
         * duplicate-instance or shutdown-in-progress refusal, fails the server.
         */
        private String iName;
        private Object iPID;
        private BGM_TClient iBGMDClient;
        private Thread iThread;
        private boolean iContinue;
        TDaemonHandler(String pName,Object aPID)
        {
            iName=pName;
            iPID=aPID;
        }
//
        synchronized void Start()
        {
            if (iThread==null)
            {
                iThread=new Thread(this,GetName()+"_DaemonHandler");
                iThread.setDaemon(true);
                iContinue=true;
                iThread.start();
            }
        }
//
        public void run()
        {
            // Counts consecutive failures; a successful registration resets it to 0.
            int nFailed=0;
            while (iContinue)
            {
                try
                {
                    String bgmdhost=System.getProperty("bg.bgmd","localhost");
                    int bgmdport=BGM_TSupport.DAEMON_PORT;
                    // The previous connection is cancelled before a new one is made, so a retry
                    // does not leave the old one open.
                    BGM_TClient prevClient=iBGMDClient;
                    if (prevClient!=null)
                      prevClient.CancelConnection();
                    iBGMDClient=new BGM_TClient();
                    iBGMDClient.SetIdentification( iName+"-daemon");
                    iBGMDClient.SetHostPort(bgmdhost,bgmdport);
                    iBGMDClient.Reconnect();
                    String hostName=null;
                    InetSocketAddress adr=null;
                    // When binding to a specific address, its name (or IP with bg.rawip) is
                    // advertised unless it is a loopback address. Otherwise BG_TUtils.HostName
                    // supplies the name, and if that is null too, the shorter Register call
                    // without a host is used.
                    if (!sBindAny)
                    do
                    try
                    {
                      adr=ListenAddress();
                      if (adr!=null)
                      {
                        InetAddress local=adr.getAddress();
                        if (local!=null && !local.isLoopbackAddress())
                        {
                          hostName=sUseRawIP ? local.getHostAddress() : local.getHostName();
                        }
                      }
                    }
                    catch (Throwable t)
                    {
                      t.printStackTrace();
                    }
                    while (false);

                    if (hostName==null)
                      hostName=BG_TUtils.HostName();
                    if (iPID==null)
                      BGM_TServer.this.SetPID(BG_TUtils.ProcessID());
                    // The bound address is preferred because it holds the chosen port after a
                    // port-0 scan.
                    BG_TUInt16 port=new BG_TUInt16(adr!=null ? adr.getPort() : TServerHandler.this.Port());
                    BG_TUInt16 instance=new BG_TUInt16(TServerHandler.this.GetInstance());
                    // register with bgmd, passing the host name when known
                    if (hostName==null)
                      instance=(BG_TUInt16)iBGMDClient.RPC("Register",iName,port,instance,iPID);
                    else
                      instance=(BG_TUInt16)iBGMDClient.RPC("RegisterEx",hostName,iName,port,instance,iPID);
                    DBG_TypeC(1,this,"Server "+iName," registered with bgmd on "+bgmdhost);
                    // The instance number returned by the registration replaces the one that was
                    // sent.
                    TServerHandler.this.SetInstance(instance.intValue());
                    nFailed=0;
                    // After registration the same connection carries control commands, each a
                    // String object; DEBUGLEVEL is followed by an Integer object, and unknown
                    // strings are ignored.
                    BG_TInputStream is=new BG_TInputStream(iBGMDClient.GetInputStream());
                    while(iContinue)
                    {
                        if (iBGMDClient==null)
                        {
                            iContinue=false;
                            break;
                        }
                        // Blocks until a command arrives; Stop cancels the connection to end this
                        // read, and the loop then exits because iContinue is false.
                        String c=(String)is.ReadObject();
                        if (!iContinue)
                            break;
                        DBG_TypeC(0,this,"Server "+iName," received "+c);
                        if (c.equals("SHUTDOWN"))
                        {
                            // Shutdown stops accepting and terminates the event loop; this read
                            // loop keeps running until the daemon handler itself is stopped.
                            BGM_TServer.this.Shutdown();
                            continue;
                        }
                        if (c.equals("DEBUGLEVEL"))
                        {
                            Integer dbgLvl=(Integer)is.ReadObject();
                            BGM_TServer.this.SetDebugLevel(dbgLvl);
                            continue;
                        }
                        if (c.equals("THREADDUMP"))
                        {
                            BGM_TServer.this.SimulateCtrlBreak(System.out);
                        }
                    }
                }
//
                catch (BG_EException e)
                {
                    // A duplicate instance or a shutdown already under way is final: the server
                    // fails at once, without a retry.
                    String subclassname=e.GetSubClassName();
                    if ("BGM_EDuplicateInstance".equals(subclassname) || "BGM_EShutdownInProgress".equals(subclassname))
                    {
                        TServerHandler.this.Fail(e);
                        iContinue=false;
                        break;
                    }
                    // Other refusals retry after 1 s; the fifth in a row fails the server, which
                    // terminates its event loop.
                    ++nFailed;
                    if (nFailed<5)
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e1)
                    {
                    }
                    else
                    {
                        TServerHandler.this.Fail(e);
                        iContinue=false;
                    }
                }
                catch (ClosedByInterruptException ce)
                {
                    // An interrupt from DestroyDaemon ends the handler without counting as a
                    // failure.
                    iContinue=false;
                }
                catch (Exception e)
                {
                    ++nFailed;
                    if (nFailed<5)
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e1)
                    {
                    }
                    else
                    {
                        TServerHandler.this.Fail(e);
                        iContinue=false;
                    }
                }
            }
            Stop();
            iThread=null;
            DBG_TypeC(1,this,"run done.");
        }
//
        synchronized void Stop()
        {
            // Cancelling the connection unblocks a pending ReadObject in run.
            DBG_TypeC(1,this,"Stop started.");
            iContinue=false;
            if (iBGMDClient!=null)
            {
                iBGMDClient.CancelConnection();
                iBGMDClient=null;
            }
            DBG_TypeC(1,this,"Stop done.");
        }
//
        void DestroyDaemon()
        {
            iContinue=false;
            DBG_TypeC(1,this,"DestroyDaemon started.");
            Stop();
            try
            {
                // The interrupt also wakes the thread from a 1 s retry sleep.
                if (iThread!=null)
                    iThread.interrupt();
            }
            catch (Throwable t)
            {
                ;
            }
            DBG_TypeC(1,this,"DestroyDaemon done.");
        }
    }
}
    /**
     * Idle timeout of the event loop in ms, 60 s by default; 0 or less waits without a timeout.
     */
    private int iTimeOut=1000*60;
    /**
     * Requests started since the last EventLoop timeout; a count of zero at a timeout means the
     * server was idle and ends the loop.
     */
    private int iActivity=0;
    /**
     * With the default true, client threads answer new requests with an exception and close once a
     * shutdown has arrived; a subclass may pass false to keep serving.
     */
    private boolean iStopServingRPCAfterShutReceived=true;
    private boolean iShutReceived=false;
    private boolean iTerminate; // flag set by Terminate in order to quit the EventLoop
    private String iName;
    private String iVersion=sDefaultVersion;
    private int iInstance;
    private Object iPID;
    private int iDebugLevel=0;
    /**
     * Receives all debug output; TStdLogger prints to stdout, and SetLogger replaces it.
     */
    private BGM_ILogger iLogger=new TStdLogger();

    /**
     * Copy-on-write listener array, replaced whole under iEvLock by add and remove; iEvLock is a
     * private object used only as a lock.
     */
    private BGM_IEventListener[] iEvListeners;
    private Byte iEvLock=new Byte((byte)5);
    /**
     * True while a thread is inside EventLoop; WaitUntilEventLoopFinished reads it.
     */
    private boolean iIsInEventLoop=false;

//methodes publiques
//
    public BGM_TServer()
    {
    }
//
    public BGM_TServer(int aPort)
    {
        // Binding starts the accept thread and returns only after the socket is bound.
        Bind(aPort);
    }

    public BGM_TServer(String aName)
    {
        // Named server on a free port from the range, with instance 0 and the default PID.
        Bind(aName,0,0,null);
    }

    public BGM_TServer(String aName,Object aPID)
    {
        Bind(aName,aPID);
    }

    protected BGM_TServer(String aName,int aInstance,int aPort,Object aPID)
    {
        Bind(aName,aInstance,aPort,aPID);
    }

    public void SetLogger(BGM_ILogger aLog)
    {
      iLogger=aLog;
    }

    public void Bind(int aPort)
    {
        Bind(null,0,aPort,null);
    }

    public void Bind(String aName,Object aPID)
    {
        Bind(aName,0,0,aPID);
    }

    protected void Bind(String aName,int aInstance,int aPort,Object aPID)
    {
        // Rebinding destroys the previous server handler and all its clients before a new one is
        // created.
        if (iServerHandler!=null)
        {
            iServerHandler.DestroyServerHandler();
            iServerHandler=null;
        }
        iName=aName;
        iInstance=aInstance;
        iPID=aPID;
        // A missing PID is replaced by a fixed BG_TUInt32 default, so registration has a PID
        // object to send.
        if (iPID==null)
          iPID=new BG_TUInt32(0xFFFFFFFFL);
        // Property bgm.tserver.debug can only raise the debug level, never lower a level set
        // earlier.
        Integer b=Integer.getInteger("bgm.tserver.debug",0);
        if (iDebugLevel<b.intValue())
          SetDebugLevel(b);
        iServerHandler=new TServerHandler(aName,aPort,iPID);
        iServerHandler.Start();// waits until the server socket is bound
    }

    public void Destroy()
    {
        if (iServerHandler!=null)
        {
            iServerHandler.DestroyServerHandler();
            iServerHandler=null;
        }
    }

    public void UnBind()
    {
        DBG_TypeC(1,this,"UnBind");
        // Stops registration and accepting but leaves existing client connections running, unlike
        // Destroy.
        if (iServerHandler!=null)
        {
            iServerHandler.StopDaemonHandler();
            iServerHandler.StopAcceptLoop();
        }
    }

    protected boolean AllowExit()
    {
        // Overridable exit condition for EventLoop; by default no request may be in progress.
        return NrOfAsyncRequests()==0;
    }

    private boolean IsShutReceived()
    {
        return iShutReceived;
    }

    protected void SetStopServingRPCAfterShutReceived(boolean yn)
    {
      iStopServingRPCAfterShutReceived=yn;
    }

    private boolean ShouldServeRPC()
    {
      // False only when a shutdown has been received and stopping service after it is enabled.
      return !iShutReceived || !iStopServingRPCAfterShutReceived;
    }

    public BGM_TServer Shutdown()
    {
        // The flag is set first so client threads refuse further requests even before the event
        // loop wakes; a failure stopping the accept loop does not prevent Terminate.
        iShutReceived=true;
        DBG_TypeC(1,this,"Shutdown");
        if (iServerHandler!=null)
        try
        {
            iServerHandler.StopAcceptLoop();
        }
        catch (Throwable t) {;}
        Terminate();
        return this;
    }

    public synchronized void Terminate()
    {
        DBG_TypeC(1,this,"Terminate");
        // Sets the flag and wakes EventLoop, which still keeps running while AllowExit is false.
        iTerminate=true;
        ReconsiderEventLoop();
    }

    private synchronized void ReconsiderEventLoop()
    {
        notifyAll();
    }

    public void EventLoop(int aTimeOut) throws Exception
    {
        SetTimeOut(aTimeOut);
        EventLoop();
    }

    public synchronized void EventLoop() throws Exception
    {
      // Holds the server monitor while waiting, so notifyAll from Terminate, Fail or
      // DecrementAsync wakes it.
      iIsInEventLoop=true;
      DBG_TypeC(1,this,"EventLoop started");
      while (!iTerminate)
      {
        DBG_TypeC(7,this,"EventLoop:started waiting");
        // With a timeout, a full period without a new request ends the loop; with the 60 s
        // default, an idle minute terminates it.
        if (iTimeOut>0)
        {
          wait(iTimeOut);
          if (ResetActivity()==0)
            iTerminate=true;
        }
        else
          wait();

        // Termination of any origin is undone while requests are in progress. Once none are, the
        // loop ends on iTerminate, or at once after a received shutdown.
        if (!AllowExit())
        {
          if (iTerminate)
            DBG_TypeC(1,this,":termination reverted");
          iTerminate=false;
        }
        else if (IsShutReceived())
          break;
      }
      DBG_TypeC(1,this,"EventLoop Done");
      iIsInEventLoop=false;
      // Wakes threads waiting in WaitUntilEventLoopFinished.
      this.notifyAll();
    }

    public synchronized boolean WaitUntilEventLoopFinished(long timeOut)
    {
      // Waits at most timeOut ms once (0 means no limit, as in Object.wait) and reports whether
      // the loop has ended; other notifications on the server object, such as Terminate, can wake
      // it early.
      if (iIsInEventLoop)
      {
        try
        {
          wait(timeOut);
        }
        catch (Throwable t) {;}
      }
      return !iIsInEventLoop;
    }

    public void SetDebugLevel(int aDebugLevel)
    {
        // Levels used here run from 0, which is always logged, up to 7, which logs result
        // contents.
        iDebugLevel=aDebugLevel;
        System.out.println(GetName()+":SetDebugLevel:"+iDebugLevel);
    }
//
    public final boolean OnDebugLevel(int aLevel)
    {
      return iDebugLevel>=aLevel;
    }

    public int GetDebugLevel()
    {
      return iDebugLevel;
    }

    public void SetName(String pName)
    {
        iName=pName;
    }

    public String GetName()
    {
      // An unnamed server is named by its port, and "?_" is used before a server handler exists;
      // the name prefixes thread names and log lines.
      if (iName!=null)
        return iName;
      if (iServerHandler != null)
        return String.valueOf(iServerHandler.Port());
      return "?_";
    }

    public String GetServerVersion()
    {
        return iVersion;
    }

    protected void SetServerVersion(String aVers)
    {
        iVersion=aVers;
    }

    public String GetBuildNumber()
    {
        return BG_TUtils.BuildNumber();
    }

    int GetInstance()
    {
        return iInstance;
    }

    public Object GetPID()
    {
      return iPID;
    }

    public void SetPID(Object p)
    {
      iPID=p;
    }

    void SetInstance(int aInstance)
    {
        iInstance=aInstance;
    }

    public int GetTimeOut()
    {
        return iTimeOut;
    }

    public void SetTimeOut(int timeOut)
    {
        iTimeOut=timeOut;
    }

    public int Port()
    {
        return iServerHandler.Port();
    }

    public BGM_IHandler GetHandler()
    {
        return iHandler;
    }

    public void SetHandler(BGM_IHandler pHandler)
    {
        iHandler=pHandler;
    }

    public void HandleAsync(Hashtable pRequest)
    {
        DBG_TypeC(2,this,"HandleAsync");
        // The request must be the Hashtable passed to Process, because only that one carries the
        // client handler under BGM_ASYNC.
        TClientHandler h=(TClientHandler)pRequest.get("BGM_ASYNC");
        h.HandleAsync();
    }

    public void ReplyAsync(Hashtable pRequest,Object pResult)
    {
        DBG_TypeC(2,this,"ReplyAsync");
        // Completes a request marked by HandleAsync; the waiting client thread then sends the
        // result.
        TClientHandler h=(TClientHandler)pRequest.get("BGM_ASYNC");
        h.SetResult(false,pResult);
    }

    public void ThrowAsync(Hashtable pRequest, BG_EException pExc)
    {
        DBG_TypeC(2,this,"ThrowAsync");
        TClientHandler h=(TClientHandler)pRequest.get("BGM_ASYNC");
        h.SetResult(true,pExc);
    }

    public BGM_IClientConnection ClientConnectionOf(Hashtable pRequest)
    {
        // Returns null for a Hashtable that was not delivered to Process.
        return (TClientHandler)pRequest.get("BGM_ASYNC");
    }
//
    int NrOfClients()
    {
        return iServerHandler.NrOfClients();
    }

    int NrOfAsyncRequests()
    {
      return iServerHandler.NrOfAsyncRequests();
    }
//
    synchronized void Fail(Exception e)
    {
        // Logs at level 0 and terminates the event loop; called when a fixed port cannot be bound
        // or registration fails for good.
        DBG_TypeC(0,this,"Fail");
        DBG_Type(0,e);
        Terminate();
    }
 //
    synchronized void IncrementActivity()
    {
        iActivity++;
    }
//
    private synchronized int ResetActivity()
    {
        // Reading and clearing happen under one lock, so no increment between them is lost.
        int res=iActivity;
        iActivity=0;
        return res;
    }
//
    public void AddBGMEventListener(BGM_IEventListener aListener)
    {
      // Appends to a copy one element longer; the same listener added twice is notified twice.
      BGM_IEventListener aNewArray[]=null;
      synchronized (iEvLock)
      {
        if (iEvListeners==null)
          aNewArray=new BGM_IEventListener[1];
        else
        {
          aNewArray=new BGM_IEventListener[iEvListeners.length+1];
          System.arraycopy(iEvListeners,0,aNewArray,0,iEvListeners.length);
        }
        iEvListeners=aNewArray;
        iEvListeners[iEvListeners.length-1]=aListener;
      }
    }
//
    public void RemoveBGMEventListener(BGM_IEventListener aListener)
    {
      BGM_IEventListener aNewArray[]=null;

      synchronized (iEvLock)
      {
        if (iEvListeners!=null)
        {
          // Removes only the first identical entry. An unregistered listener leaves the array
          // unchanged, and removing the last one sets the array to null.
          int aFound=-1;
          for (int i=0;aFound<0 && i<iEvListeners.length;i++)
          {
            if (iEvListeners[i]==aListener)
              aFound=i;
          }
          if (aFound>=0)
          {
            if (iEvListeners.length==1)
              aNewArray=null;
            else
            {
              aNewArray=new BGM_IEventListener[iEvListeners.length-1];
              int a=0;
              for (int i=0 ; i<iEvListeners.length;i++)
              {
                if (i!=aFound )
                  aNewArray[a++]=iEvListeners[i];
              }
            }
            iEvListeners=aNewArray;
          }
        }
      }
    }
//
    private void FireBGMEvent(BGM_TEvent aEvent)
    {
      // Listeners run on the thread that accepted or dropped the connection, while iEvLock is
      // held; an exception from one is printed and the others still run.
      synchronized (iEvLock)
      {
        if (iEvListeners!=null)
          for (int i=0;i<iEvListeners.length;i++)
          {
            try
            {
              iEvListeners[i].HandleBGMEvent(aEvent);
            }
            catch (Throwable blae)
            {
              blae.printStackTrace();
            }
          }
      }
    }
//
    private void FireConnectionAdded(TClientHandler aClient)
    {
      // Event type 1 is a connection added and 2 a connection dropped; each carries the map from
      // GetInfo.
      BGM_TEvent aEvent=new BGM_TEvent(this,(byte)1,aClient.GetInfo());
      FireBGMEvent(aEvent);
    }
//
    private void FireConnectionDropped(TClientHandler aClient)
    {
      BGM_TEvent aEvent=new BGM_TEvent(this,(byte)2,aClient.GetInfo());
      FireBGMEvent(aEvent);
    }

//******************************************************************Debugging*********************************************************************

    public final void DBG_Type(int aLevel,String str)
    {
        // Every DBG method returns at once when its level is above the current debug level, so
        // level 0 messages are always logged.
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(str,"","","",null);
    }

//
    public final void DBG_Type(int aLevel,String str1,String str2)
    {
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(str1,str2,"","",null);
    }
//
    public final void DBG_Type(int aLevel,String str1,String str2,String str3)
    {
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(str1,str2,str3,"",null);
    }
//
    private final void DBG_TypeC(int aLevel,Object aContext,String str)
    {
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(DBG_BaseClassName(aContext),":",str,"",null);
    }
//
    private final void DBG_TypeC(int aLevel,Object aContext,String str1,String str2)
    {
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(DBG_BaseClassName(aContext),":",str1,str2,null);
    }
//
   private final void DBG_TypeCObj(int aLevel,Object aContext,String aStr1,String str2, Object aObj)
    {
        if (iDebugLevel<aLevel)
            return;
        iLogger.Log(DBG_BaseClassName(aContext),":",aStr1,str2,aObj);
    }

    public void DBG_Type(int aLevel,Exception e)
    {
        if (iDebugLevel<aLevel)
            return;
        // The exception is logged as text built by BG_TStreamException.MessageFrom.
        DBG_Type(aLevel,BG_TStreamException.MessageFrom("",e));
    }
//
    private final static String DBG_BaseClassName(Object aContext)
    {
        // Keeps the text from the last dot on, dot included; for BGM_TServer$TClientHandler in
        // this package the result is .BGM_TServer$TClientHandler.
        if (aContext==null)
            return "null:";
        String name=aContext.getClass().getName();
        int i=name.lastIndexOf('.');
        if (i<0)
            i=0;
        return name.substring(i);
    }
//
    public static void IniConfigParameters(String bgnPath,String bgmdHost)
    {
      // Fetches the configuration tree at bgnPath from the CFS service on bgmdHost with a single
      // connect attempt. Each String child is copied into the system properties after expanding a
      // leading @PROGROOT, @DATAROOT or @CUSTOMROOT. A few keys also update client timeouts and
      // static settings of this class. Failures are printed, not thrown, and the connection is
      // cancelled in the finally.
      BGM_TClient bgd=null;
      String bgnName=null;
      try
      {
          bgd=new BGM_TClient();
          bgd.SetConnectAttempts(1);
          bgd.SetConnectInterval(3000);
          bgd.SetConnectionAddress(bgmdHost,"CFS");
          bgd.Reconnect();
          // get config-data
          BG_TTree vTree=(BG_TTree)bgd.RPC("[]",bgnPath);
          String childs[]=vTree.GetChildrenList();
          Properties p=System.getProperties();
          String dtarootName=null;
          String progName=null;
          String customName=null;
          // Read once before the loop; a null DATAROOT leaves @DATAROOT values unexpanded.
          String evalRoot=(String)p.get("DATAROOT");
          for (int i=0;i<childs.length;i++)
          {
            bgnName=childs[i];
            Object o=vTree.GetDataOfChild(childs[i],'/');
            if (o instanceof String)
            {
              String r=(String)o;
              try // could raise RT here
              {
              // Only a leading token triggers expansion, but replace substitutes every occurrence;
              // for example @DATAROOT/logs with DATAROOT /data becomes /data/logs. @PROGROOT comes
              // from the environment variable named by BG_TUtils.ProductTreeName.
              if (r.startsWith("@PROGROOT"))
              {
                if (progName==null)
                  progName=System.getenv(BG_TUtils.ProductTreeName());
                  r=r.replace("@PROGROOT",progName);
              }
              else
              {
                if (r.startsWith("@DATAROOT"))
                {
                  if (evalRoot!=null)
                    r=r.replace("@DATAROOT",evalRoot);
                }
                else
                 if (r.startsWith("@CUSTOMROOT"))
                 {
                   // The custom root is requested once per call and cached; if the lookup fails,
                   // DATAROOT plus custom is used instead, such as /data/custom.
                   if (customName==null)
                   {
                     // ask for the custom root directory, falling back on DATAROOT/custom
                     try
                     {
                       customName=((BG_TURL)bgd.RPC("GetRootDirectory","bg_data_custom")).LocalName();
                     }
                     catch (Throwable t)
                     {
                       System.out.println("Problem with resolving CUSTOMROOT into environment for "+bgnName);
                       System.out.println("falling back on DATAROOT\\custom");
                       t.printStackTrace();
                     }
                     finally
                     {
                       if (customName==null)
                         customName=evalRoot+File.separator+"custom";
                     }
                   }
                   r=r.replace("@CUSTOMROOT",customName);
                 }
              }
              }
              catch (Throwable t)
              {
                // After an expansion failure the value is still stored, as far as it had been
                // expanded.
                System.out.println("Problem with resolving into environment for "+bgnName);
                t.printStackTrace();
              }
              p.put(bgnName,r);
              try
              {
              // These keys take effect in the running process as well; a non-numeric value is
              // reported and the property keeps the string.
              if ("bgm.timeout.fac".equals(bgnName))
              {
                double d=Double.parseDouble(r);
                BGM_TClient.SetTimeOutFactor(d);
              }
              else if ("bg.rawip".equals(bgnName))
              {
                sUseRawIP=(Integer.parseInt(r)>0);
              }
              else if ("bg.threads.hw".equals(bgnName))
              {
                sThreadsHW=Integer.parseInt(r);
              }
              else if ("bg.maxconnperapp".equals(bgnName))
              {
                sMaxConnPerApp=Integer.parseInt(r);
              }
              }
              catch (NumberFormatException nfe)
              {
                System.out.println("Ignoring non-numeric value for "+bgnName);
              }

            }
            else
              System.out.println("Ignoring(non-String) put into environment for "+bgnName);
          }
      }
      catch (Throwable t)
      {
        System.out.println("Problem with put into environment for "+bgnName);
        t.printStackTrace();
      }
      finally
      {
        if (bgd!=null)
          bgd.CancelConnection();
        bgd=null;
      }
    }

    private Boolean SimulateCtrlBreak(PrintStream str)
    {
        // Prints a framed dump of all thread names and stacks; errors are swallowed and TRUE is
        // returned in every case.
        try
        {
            str.println("========================================");
            str.println(GetName()+":"+sMethDumpThreads);
            DumpAllThreads(str,null,true);
            str.println("========================================");
            str.flush();
        }
        catch (Throwable t) {;}
        return Boolean.TRUE;
    }
//
    public static void DumpAllThreads(PrintStream str,Hashtable h,boolean bStack)
    {

      // Writes to str when it is given, otherwise fills h: the names go into a Vector sorted
      // case-insensitively under threads, and with bStack each name maps to its stack lines under
      // threaddumps. Callers pass either a stream or a table. Locked monitors and synchronizers
      // are not requested.
      try
      {
        ThreadMXBean threadBean=ManagementFactory.getThreadMXBean();
        ThreadInfo[] tInfos=threadBean.dumpAllThreads(false,false);
        String[] threadArray=null;
        Hashtable dumpMap=null;
        if (h!=null)
        {
          threadArray=new String[tInfos.length];
          if (bStack)
          {
            dumpMap=new Hashtable(20);
            h.put("threaddumps",dumpMap);
          }
        }
        for (int i=0;i<tInfos.length;i++)
        {
          String tName=tInfos[i].getThreadName();
          if (str!=null)
          {
            str.println(tName);
          }
          else
            threadArray[i]=tName;

          if (bStack)
          {
            StackTraceElement[] stackElements= tInfos[i].getStackTrace();
            if (str!=null)
            {
              for (int j=0;j<stackElements.length;j++)
                str.println(stackElements[j].toString());
            }
            else
            {
              Vector v=new Vector(stackElements.length+1);
              // Two threads with the same name share one key, so the later trace replaces the
              // earlier one.
              dumpMap.put(tInfos[i].getThreadName(),v);
              synchronized(v)
              {
                for (int j=0;j<stackElements.length;j++)
                  v.addElement(stackElements[j].toString());
              }
            }
          }
          if (str!=null)
            str.println(" ");
        }
        if (threadArray!=null)
        {
          Arrays.sort(threadArray,String.CASE_INSENSITIVE_ORDER);
          Vector v=new Vector(threadArray.length+1);
          synchronized (v)
          {
          for (int i=0;i<threadArray.length;i++)
            v.addElement(threadArray[i]);
          }
          h.put("threads",v);
        }
        if (str!=null)
          str.flush();
      }
      catch (Throwable t) {;}
    }

    private Boolean SetLog4jLvl(String loggerName,String levelName)
    {
      Boolean res=Boolean.FALSE;
      try
      {
        // Only an existing logger is changed, since exists returns null otherwise; an unknown
        // level name becomes DEBUG through Lvl2Lvl.
        LoggerRepository repository=Logger.getRootLogger().getLoggerRepository();
        Level lvl=Lvl2Lvl(levelName);
        Logger logger=repository.exists(loggerName);
        if (logger!=null)
        {
          logger.setLevel(lvl);
          res=Boolean.TRUE;
          DBG_Type(0,"Logger ",loggerName," set to "+lvl);
        }
        else
          DBG_Type(0,"Logger not found for ",loggerName);
      }
      catch (Throwable t) {;}
      return res;
    }

    private Boolean SetLog4jThreshold(String levelName)
    {
      Boolean res=Boolean.FALSE;
      try
      {
        LoggerRepository repository=Logger.getRootLogger().getLoggerRepository();
        // log4j parses the level name; the threshold applies across the whole repository.
        repository.setThreshold(levelName);
        res=Boolean.TRUE;
        DBG_Type(0,"LoggerRepository Threshold set to "+repository.getThreshold());
      }
      catch (Throwable t) {;}
      return res;
    }

    private int ForceLog4jLvl(String root,String levelName)
    {
      // Returns the number of loggers changed, which ProcessRPC sends back as an Integer; an empty
      // prefix matches every current logger.
      int nFot=0;
      try
      {
        LoggerRepository repository=Logger.getRootLogger().getLoggerRepository();
        Level lvl=Lvl2Lvl(levelName);
        Enumeration loggers=repository.getCurrentLoggers();
        while (loggers.hasMoreElements())
        {
          Logger logger=(Logger)loggers.nextElement();
          String loggerNm=logger.getName();
          if (!loggerNm.startsWith(root))
            continue;
          logger.setLevel(lvl);
          nFot++;
        }
        DBG_Type(0,"Adapted level to "+lvl," for "+nFot," loggers");
      }
      catch (Throwable t) {;}
      return nFot;
    }

    private static Level Lvl2Lvl(String levelName)
    {
      // Case-insensitive; null or any other name, TRACE and OFF included, yields DEBUG.
      Level lvl=Level.DEBUG;
      if ("INFO".equalsIgnoreCase(levelName))
        lvl=Level.INFO;
      else if ("WARN".equalsIgnoreCase(levelName))
        lvl=Level.WARN;
      else if ("ERROR".equalsIgnoreCase(levelName))
        lvl=Level.ERROR;
      else if ("FATAL".equalsIgnoreCase(levelName))
        lvl=Level.FATAL;
      return lvl;
    }
//
    private class TStdLogger implements BGM_ILogger
    {
        /**
         * Formats each record as name:thread>s1s2s3s4 into a private buffer, copies it to stdout
         * in one write and clears the buffer; the object, if any, follows in human-readable form.
         * The logger's monitor keeps records from different threads from interleaving.
         */
        private ByteArrayOutputStream iDBGBuffer;
        private PrintWriter iDBGWriter;

        TStdLogger()
        {
          iDBGBuffer=new ByteArrayOutputStream(1024);
          iDBGWriter=new PrintWriter(iDBGBuffer,false); // no auto-flush
        }
        public void Log(String s1,String s2,String s3,String s4,Object o)
        {
          synchronized(this)
          {
          try
          {
            Thread crt=Thread.currentThread();
            iDBGWriter.print(GetName());
            iDBGWriter.print(":");
            iDBGWriter.print(crt.getName());
            iDBGWriter.print(">");
            iDBGWriter.print(s1);
            iDBGWriter.print(s2);
            iDBGWriter.print(s3);
            iDBGWriter.println(s4);
            iDBGWriter.flush();
            iDBGBuffer.writeTo(System.out);
            iDBGBuffer.reset();
          }
          catch (Throwable ignore) {;}
          if (o!=null)
          try
          {
            BG_THumanReadableOutputStream hrw=new BG_THumanReadableOutputStream(iDBGBuffer);
            try
            {
              hrw.WriteObject(o);
            }
            catch (Throwable sac)
            {
              // The monitor is reentrant, so this nested Log call can run while the object is
              // being written.
              Log("Could not HRstream object of type ",o.getClass().getName(),"","",null);
            }

            iDBGBuffer.writeTo(System.out);
            iDBGBuffer.reset();
          }
          catch (Throwable ignore) {;}
        }
      }
    }
}
