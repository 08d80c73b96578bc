package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_TAddress
// ==========================================================================
final class BGM_TAddress
{
  private final static String sProto = "tcp://";

  private String iHost;
  private int iPort = -1;
  private String iServerName;

  BGM_TAddress(String aSpec) throws Exception
  {
    int i = aSpec.indexOf(sProto);
    if (i >= 0)
    {
      i += sProto.length();
      // The colon is searched only after the prefix. If it sits right after the prefix, the host
      // becomes an empty string.
      int j = aSpec.indexOf((int)':', i);
      if (j >= i)
      {
        iHost = aSpec.substring(i, j);
        i = aSpec.indexOf((int)'/', j + 1);
        if (i > j + 1) // ensure that the port entry is not empty
        {
          iPort = Integer.parseInt(aSpec.substring(j + 1, i));
          if (aSpec.length() > i + 1) iServerName = aSpec.substring(i + 1);
        }
      }
    }
  }

  BGM_TAddress(String aHost, int aPort, String aServerName)
  {
    iHost         = aHost;
    iPort         = aPort;
    iServerName   = aServerName;
  }

  String Host()
  {
    return iHost;
  }

  int Port()
  {
    return iPort;
  }

  String ServerName()
  {
    return iServerName;
  }

  void SetResolvedHost(String aHost)
  {
    iHost = aHost;
  }

  public String toString()
  {
    StringBuffer aBuf = new StringBuffer(60);
    aBuf.append(sProto);
    if (iHost != null) aBuf.append(iHost);
    aBuf.append(':');
    if (iPort >= 0) aBuf.append(iPort);
    aBuf.append('/');
    if (iServerName != null) aBuf.append(iServerName);
    return aBuf.toString();
  }
}
