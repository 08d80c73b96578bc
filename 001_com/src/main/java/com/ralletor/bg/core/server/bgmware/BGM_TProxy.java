/*
 * Turns each management operation into a named RPC on a BGM_TClient and casts the reply to the
 * expected Java type. Most calls pass an explicit timeout in milliseconds, and the others use the
 * RPC overload without one. The client is the proxy's only state. The nested exception classes
 * wrap the packed data of their parent class in header and trailer markers, so each class level is
 * framed on the wire.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;

/**
* Proxy for the management services of a server.
* Calls are forwarded to the server as remote procedure calls.
* @see com.ralletor.bg.core.server.bgmware.BGM_TServer
*/

public class BGM_TProxy
{
  /**
   * Base for the proxy's remote exceptions. Its markers carry the simple name of BG_EException
   * around the parent's own packed data.
   */
  public static class BGM_EException extends com.ralletor.bg.core.server.bgtypes.BG_EException
  {
    @Override
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(com.ralletor.bg.core.server.bgtypes.BG_EException.class
          .getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(com.ralletor.bg.core.server.bgtypes.BG_EException.class
          .getSimpleName());
    }

    /**
     * The markers are read in the same nesting in which BG_Pack writes them.
     */
    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(com.ralletor.bg.core.server.bgtypes.BG_EException.class
          .getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(com.ralletor.bg.core.server.bgtypes.BG_EException.class
          .getSimpleName());
    }
  }

  /**
   * Each subclass adds an outer header and trailer named after BGM_EException, not after itself.
   * The packed layout is therefore: BGM_EException header, BG_EException header, base data,
   * BG_EException trailer, BGM_EException trailer.
   */
  public static class BGM_ECannotChangeService extends BGM_EException
  {
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    /**
     * Unpacking reads the outer BGM_EException marker first and then lets the base read its inner
     * markers, mirroring BG_Pack.
     */
    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  public static class BGM_ECannotChangePassword extends BGM_EException
  {
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  public static class BGM_ECannotQueryService extends BGM_EException
  {
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  /**
   * The subclass is told apart only by its Java class, because its markers use the same parent
   * name as the other subclasses.
   */
  public static class BGM_EServerNotFound extends BGM_EException
  {
    @Override
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  public static class BGM_EServerCouldNotStart extends BGM_EException
  {
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  /**
   * Packed the same way as the other subclasses, with the outer marker named after BGM_EException.
   */
  public static class BGM_EShutdownInProgress extends BGM_EException
  {
    public void BG_Pack(BG_IOutputStream aStream) throws IOException
    {
      aStream.InsertClassHeader(BGM_EException.class.getSimpleName());
      super.BG_Pack(aStream);
      aStream.InsertClassTrailer(BGM_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aStream) throws IOException
    {
      aStream.ExtractClassHeader(BGM_EException.class.getSimpleName());
      super.BG_UnPack(aStream);
      aStream.ExtractClassTrailer(BGM_EException.class.getSimpleName());
    }
  }

  /**
   * Every call goes through this client. The proxy keeps no other state.
   */
  private BGM_TClient iSrv;

  /**
   * Passes BGM_TSupport.DAEMON_PORT together with aURL to the client. Any exception from
   * BGM_TClient propagates out of the constructor.
   */
  public BGM_TProxy(String aURL) throws Exception
  {
    this(new BGM_TClient(aURL, BGM_TSupport.DAEMON_PORT));
  }

  public BGM_TProxy(BGM_TClient aSrv)
  {
    iSrv = aSrv;
  }

  public void CancelConnection()
  {
    iSrv.CancelConnection();
  }

  /**
   * Uses the RPC overload without a timeout argument. The reply is cast to BG_TList.
   */
  public BG_TList Servers() throws Exception
  {
    return (BG_TList)iSrv.RPC("Servers");
  }

  /**
   * Checks instance 0 of the named server.
   */
  public boolean IsRunning(String aName)
  {
    return IsRunning(aName, 0);
  }

  /**
   * Any successful Locate counts as running. Any Throwable, whether a timeout, a connection
   * failure, a remote exception or a bad cast, counts as not running. The fixed value 2 is passed
   * as anApp.
   */
  public boolean IsRunning(String aName, int anID)
  {
    boolean Result = false;
    try
    {
      Locate(aName, anID, 2);
      Result = true;
    }
    catch (Throwable anyThrowable)
    {
    }
    return Result;
  }

  /**
  * Find the port of the server aName with the instance anID.
  */
  public BG_TUInt16 Locate(String aName, int anID, int anApp) throws Exception
  {
    // anID is wrapped as BG_TUInt16 and anApp as BG_TUInt8 before sending. A reply of another type
    // throws ClassCastException.
    return (BG_TUInt16)iSrv.RPC("Locate", aName, new BG_TUInt16(anID), new BG_TUInt8(anApp));
  }

  /**
   * This call goes straight to the client rather than through a named RPC.
   */
  public void SetSrvDebugLevel(Integer aLevel) throws Exception
  {
    iSrv.SetSrvDebugLevel(aLevel);
  }

  public boolean PutDebugLevel(String aName, BG_TUInt16 anID, Integer aLevel) throws Exception
  {
    // The timeout is 4 * 1000 = 4000 ms. Because the Boolean reply is unboxed, a null reply throws
    // NullPointerException.
    return ((Boolean)iSrv.RPC(4 * 1000, "PutDebugLevel", aName, anID, aLevel)).booleanValue();
  }

  public boolean PutDumpThreads(String aName, BG_TUInt16 anID) throws Exception
  {
    return ((Boolean)iSrv.RPC(4 * 1000, "PutDumpThreads", aName, anID)).booleanValue();
  }

  public String GetBuildNumber() throws Exception
  {
    return (String)iSrv.RPC(4 * 1000, "GetBuildNumber");
  }

  public String GetServerVersion() throws Exception
  {
    return (String)iSrv.RPC(4 * 1000, "GetServerVersion");
  }

  public String GetServerConfiguration() throws Exception
  {
    return (String)iSrv.RPC(4 * 1000, "GetServerConfiguration");
  }

  /**
  * @param aConfig a configuration string
  */
  public boolean SetServerConfiguration(String aConfig) throws Exception
  {
    // Uses 5 * 60 * 1000 = 300000 ms, five minutes, which is far longer than the 4000 ms used by
    // the query calls.
    return ((Boolean)iSrv.RPC(5 * 60 * 1000, "SetServerConfiguration", aConfig)).booleanValue();
  }

  /**
  * @param aConfig a configuration string
  * @param aVersion a version string
  */
  @Deprecated
  public boolean SetServerConfiguration(String aConfig, String aVersion) throws Exception
  {
    // Sends aVersion as an extra third argument to the same RPC name.
    return ((Boolean)iSrv.RPC(5 * 60 * 1000, "SetServerConfiguration", aConfig, aVersion)).booleanValue();
  }

  /**
  * @return String The release stage of the server
  */

  public String GetReleaseStage() throws Exception
  {
	// Like the other build queries, this uses a 4000 ms timeout.
	return (String)iSrv.RPC(4 * 1000, "GetReleaseStage");
  }

  /**
  * @return String The build date of the server
  */
  public String GetBuildDate() throws Exception
  {
	return (String)iSrv.RPC(4 * 1000, "GetBuildDate");
  }

  /**
  * @return String The build time of the server
  */
  public String GetBuildTime() throws Exception
  {
	return (String)iSrv.RPC(4 * 1000, "GetBuildTime");
  }


  public String MasterServerName() throws Exception
  {
    // Name queries allow 15 * 1000 = 15000 ms.
    return (String)iSrv.RPC(15 * 1000, "MasterServerName");
  }

  public String ServerName() throws Exception
  {
    return (String)iSrv.RPC(15 * 1000, "ServerName");
  }

  /**
  * Get the list of hosts on which the aServerName server is searched.
  */
  public BG_TList GetHosts(String aServerName) throws Exception
  {
    // Uses the RPC overload without a timeout argument.
    return (BG_TList)iSrv.RPC("GetHosts", aServerName);
  }

  /**
  * Remove the host aHost from the list of known hosts.
  */
  public boolean RemoveHost(String aHost) throws Exception
  {
    return ((Boolean)iSrv.RPC(4 * 1000, "RemoveHost", aHost)).booleanValue();
  }

  /**
  * Add an entry for the host aHost to be considered as a potential candidate 
  * when trying to find the server aServerName.
  * @param aHost String a fully qualified hostname or an ip address.
  * @param aServerName String a fully qualified servername.
  * @param aForce Boolean force flag passed to the server.
  */
  public boolean AddHost(String aHost, String aServerName, Boolean aForce) throws Exception
  {
    // aForce is sent as a Boolean object, so a null value is passed on as null.
    return ((Boolean)iSrv.RPC(4 * 1000, "AddHost", aHost, aServerName, aForce)).booleanValue();
  }

  @Deprecated
  public String GetServerForClients() throws Exception
  {
    return (String)iSrv.RPC(4 * 1000, "GetServerForClients");
  }

  @Deprecated
  public boolean SetServerForClients(String aServer) throws Exception
  {
    return ((Boolean)iSrv.RPC(4 * 1000, "SetServerForClients", aServer)).booleanValue();
  }

  @Deprecated
  public boolean HasServerForClients(String aServer) throws Exception
  {
    return ((Boolean)iSrv.RPC(4 * 1000, "HasServerForClients")).booleanValue();
  }

  /**
  * Query the service account of the server.
  */
  public BG_TUserInfo GetServiceAccount() throws BGM_ECannotQueryService, Exception
  {
    // Uses no explicit timeout. The reply is cast to BG_TUserInfo.
    return (BG_TUserInfo)iSrv.RPC("GetServiceAccount");
  }

  /**
  * Set the service account, using aPassword also as its verification.
  */
  public void SetServiceAccount(BG_TUserInfo aUserInfo, String aPassword)
    throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception
  {
    // Sending the same string as both verify and password selects the three-argument branch of the
    // overload below.
    SetServiceAccount(aUserInfo, aPassword, aPassword);
  }

  /**
   * Set the service account. Without any password only aUserInfo is sent.
   */
  public void SetServiceAccount(BG_TUserInfo aUserInfo, String aVerify, String aPassword)
    throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception
  {
    // The argument count on the wire depends on which values are null. Both null sends the user
    // info only. A null password with a verify set sends user info and verify. A set password
    // sends all three values, even when aVerify is null.
    if (aVerify == null && aPassword == null)
    {
      iSrv.RPC("SetServiceAccount", aUserInfo);
    }
    else
    {
      if (aPassword == null)
      {
        iSrv.RPC("SetServiceAccount", aUserInfo, aVerify);
      }
      else
      {
        iSrv.RPC("SetServiceAccount", aUserInfo, aVerify, aPassword);
      }
    }
  }

  /**
  * Adopt the service for a server using the given password.
  */
  public void AdoptService(String aPassword)
    throws BGM_ECannotQueryService, BGM_ECannotChangeService, Exception
  {
    iSrv.RPC("AdoptService", aPassword);
  }

  /**
  * Adopt the service for a server using the given logon name and password.
  */
  public void AdoptService(String aName, String aPassword)
    throws BGM_ECannotQueryService, BGM_ECannotChangeService, Exception
  {
    // The password goes first and the logon name second, so a one-argument call differs only by
    // the missing name.
    iSrv.RPC("AdoptService", aPassword, aName);
  }

  /**
  * Answers true if the BGMD server is ready.
  */
  public boolean IsBGMDReady() throws Exception
  {
    // Uses a 4000 ms timeout and unboxes the Boolean reply.
    return ((Boolean)iSrv.RPC(4 * 1000, "IsBGMDReady")).booleanValue();
  }

  public int GetMPLevel() throws Exception
  {
    // The three service-level getters share one RPC and differ only in the selector string sent
    // first. The Integer reply is unboxed.
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevel", "mp")).intValue();
  }

  public int GetSPLevel() throws Exception
  {
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevel", "sp")).intValue();
  }

  public int GetEPLevel() throws Exception
  {
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevel", "ep")).intValue();
  }

  public int GetApplicationMPLevel(String AppName, String AppVersion)
    throws Exception
  {
    // The application variants call a separate RPC that adds the application name and version
    // after the selector.
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevelApp", "mp", AppName,
      AppVersion)).intValue();
  }

  public int GetApplicationSPLevel(String AppName, String AppVersion)
    throws Exception
  {
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevelApp", "sp", AppName,
      AppVersion)).intValue();
  }

  public int GetApplicationEPLevel(String AppName, String AppVersion)
    throws Exception
  {
    return ((Integer)iSrv.RPC(4 * 1000, "GetServiceLevelApp", "ep", AppName,
      AppVersion)).intValue();
  }
}
