/*
 * Discovers MSSQL instances over UDP by sending small SSRP requests to the browser port and
 * parsing the semicolon-separated text replies into MSSQLInfo objects. queryMSSQLInfos()
 * broadcasts one request and collects every reply until no datagram arrives within iReadTimeout
 * ms. queryMSSQLInfos(host) asks one host for all its instances, and queryMSSQLInfo(host, name)
 * asks one host for one instance. Each call opens its own DatagramSocket and closes it in finally.
 * Each received datagram goes to parseResponse, which checks the header, splits the payload into
 * key/value pairs and fills one MSSQLInfo per entry through handleProperty.
 */
package com.dorviza.server.serveradmin.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * SSRP
 * 
 */
public class MSSQLInfoProvider {

	private static final Logger sLogger = Logger.getLogger(MSSQLInfoProvider.class);

	// SSRP
	private static byte sCLNT_BCAST_EX 	= 2;
	private static byte sCLNT_UCAST_EX 	= 3;
	private static byte sCLNT_UCAST_INST = 4;

	/**
	 * Receive buffer sizes: 65538 for the two list replies (broadcast and host-wide unicast) and
	 * 1027 for the single-instance reply; receive cuts a longer datagram to the buffer length.
	 */
	private static int sMaxResponseSize_EX = 65538;
	private static int sMaxResponseSize_INST = 1027;

	private static String sServerName = "ServerName";
	private static String sInstanceName = "InstanceName";
	private static String sVersionString ="Version";
	private static String sIsClustered = "IsClustered";
	private static String sTCP = "tcp";
	private static String sNP = "np";
	
	private static String sYes = "Yes";
	

	/**
	 * Compared case-insensitively in getServiceName to pick the default service name.
	 */
	private static String sDefaultInstanceName = "MSSQLSERVER";
	/**
	 * Read at each query, so a change through the setter applies to the next call, not to one
	 * already waiting.
	 */
	private int iMSSQLBrowserPort = 1434; 
	/**
	 * Milliseconds passed to setSoTimeout; in broadcast it is the quiet gap that ends collection,
	 * not a limit on the total wait.
	 */
	private int iReadTimeout = 500; 
	
	/**
	 * One instance described by a reply; fields left unset by the reply stay null, false or -1.
	 */
	public static class MSSQLInfo {

		private String iServerName;
		private String iInstanceName;
		private boolean iIsClustered = false;
		private String iVersionString;
		private String iNamedPipeName;
		/**
		 * Stays -1 when the reply has no tcp key.
		 */
		private int iTCPPort = -1;

		MSSQLInfo() {
			// to avoid external instantiation
		}
		
		public String getServerName() {
			return iServerName;
		}
		
		public String getInstanceName() {
			return iInstanceName;
		}

		public boolean isIsClustered() {
			return iIsClustered;
		}

		public String getVersionString() {
			return iVersionString;
		}

		public String getNamedPipeName() {
			return iNamedPipeName;
		}

		public int getTCPPort() {
			return iTCPPort;
		}

		/**
		 * Example: instance "MSSQLSERVER" in any case gives "MSSQLServer", and instance
		 * "SQLEXPRESS" gives "MSSQL$SQLEXPRESS".
		 */
		public String getServiceName() {
			String lServiceName;
			if (sDefaultInstanceName.equalsIgnoreCase(iInstanceName)) {
				lServiceName = "MSSQLServer";
			}
			else {
				lServiceName = "MSSQL$" + iInstanceName;
			}
			return lServiceName;
		}

		/**
		 * Setters are package-private, so only code in this package fills an MSSQLInfo.
		 */
		void setServerName(String pServerName) {
			iServerName = pServerName;
		}

		void setInstanceName(String pInstanceName) {
			iInstanceName = pInstanceName;
		}

		void setIsClustered(boolean pIsClustered) {
			iIsClustered = pIsClustered;
		}

		void setVersionString(String pVersionString) {
			iVersionString = pVersionString;
		}

		void setNamedPipeName(String pNamedPipeName) {
			iNamedPipeName = pNamedPipeName;
		}

		void setTCPPort(int pTCPPort) {
			iTCPPort = pTCPPort;
		}

		@Override
		public String toString() {
			return "MSSQLInfo [iServerName=" + iServerName + ", iInstanceName=" + iInstanceName + ", iIsClustered=" + iIsClustered
					+ ", iVersionString=" + iVersionString + ", iNamedPipeName=" + iNamedPipeName + ", iTCPPort=" + iTCPPort + "]";
		}
	};
	
	public int getMSSQLBrowserPort() {
		return iMSSQLBrowserPort;
	}

	public void setMSSQLBrowserPort(int pMSSQLBrowserPort) {
		iMSSQLBrowserPort = pMSSQLBrowserPort;
	}

	public int getReadTimeout() {
		return iReadTimeout;
	}

	public void setReadTimeout(int pReadTimeout) {
		iReadTimeout = pReadTimeout;
	}

	/**
	 * Returns null when sending or receiving fails with an IOException, and an empty set when
	 * nothing answered before the timeout, so callers must handle both.
	 */
	public Set<MSSQLInfo> queryMSSQLInfos() {
		try {
			return broadcast();
		} catch (IOException e) {
			// failed
			sLogger.error("Querying MSSQLInfos failed", e);
			return null;
		}
	}

	
	/**
	 * Unlike the broadcast query, failures reach the caller, including SocketTimeoutException when
	 * the host does not answer in time.
	 */
	public Set<MSSQLInfo> queryMSSQLInfos(String pHost) throws IOException {
		return unicast(pHost);
	}

	public MSSQLInfo queryMSSQLInfo(String pHost, String pInstanceName) throws IOException {
		return unicast(pHost, pInstanceName);
	}

	/**
	 * The request is the CLNT_UCAST_INST code byte followed by the instance name. Only one
	 * datagram is read, and the first MSSQLInfo parsed from it is returned, or null if the reply
	 * holds no complete entry.
	 */
	private MSSQLInfo unicast(String pHost, String pInstanceName) throws IOException {

		DatagramSocket lSocket = null;

		MSSQLInfo lResult = null;
		
		try {
			lSocket = new DatagramSocket();
			lSocket.setSendBufferSize(64);

			// getBytes uses the platform default charset, so the 32-byte limit counts encoded
			// bytes, not characters; a name that is too long throws before anything is sent, and
			// finally still closes the socket.
			byte[] lMarkerAndInstanceName = pInstanceName.getBytes();
			if (lMarkerAndInstanceName.length > 32) {
				throw new IllegalArgumentException("instancename must not exceed 32 bytes");
			}

			// Example: "MSSQLSERVER" is 11 bytes, so the packet is 12 bytes with the code byte at
			// index 0.
			byte[] lData = new byte[1 + lMarkerAndInstanceName.length];
			lData[0] = sCLNT_UCAST_INST;
			System.arraycopy(lMarkerAndInstanceName, 0, lData, 1, lMarkerAndInstanceName.length);

			InetAddress lAddress = InetAddress.getByName(pHost);
			DatagramPacket lPacket = new DatagramPacket(lData, lData.length, lAddress, iMSSQLBrowserPort);

			sLogger.debug("Sending CLNT_UCAST_INST (instancename=" + pInstanceName + ") to " + lAddress + " port " + iMSSQLBrowserPort);
			lSocket.send(lPacket);

			byte[] lBytes = new byte[sMaxResponseSize_INST];
			DatagramPacket lResponse = new DatagramPacket(lBytes, lBytes.length);
			sLogger.debug("Start waiting for response");
			// The timeout must be set before receive, or receive would block until a datagram
			// arrives.
			lSocket.setSoTimeout(iReadTimeout);
			lSocket.receive(lResponse);

			if (sLogger.isDebugEnabled()) {
				sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
				sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
			}
			Set<MSSQLInfo> lInfo = parseResponse(lResponse);
			// parseResponse yields a HashSet, so with several entries "first" is whatever its
			// iteration order gives.
			lResult = lInfo.isEmpty() ? null : lInfo.iterator().next();

			return lResult;
		}
		finally {
			if (lSocket != null) {
				lSocket.close();
			}
		}
	}

	/**
	 * Sends the single CLNT_UCAST_EX byte and reads one reply, which may list several instances of
	 * that host. Parse errors and timeouts propagate as exceptions.
	 */
	private Set<MSSQLInfo> unicast(String pHost) throws IOException {

		Set<MSSQLInfo> lResult = new HashSet<>();

		DatagramSocket lSocket = null;
		
		try {
			lSocket = new DatagramSocket();
			lSocket.setSendBufferSize(1);
			byte[] lData = { sCLNT_UCAST_EX };

			InetAddress lAddress = InetAddress.getByName(pHost);
			DatagramPacket lPacket = new DatagramPacket(lData, lData.length, lAddress, iMSSQLBrowserPort);
			
			sLogger.debug("Sending CLNT_UCAST_EX to " + lAddress + " port " + iMSSQLBrowserPort);
			lSocket.send(lPacket);

			byte[] lBytes = new byte[sMaxResponseSize_EX];
			DatagramPacket lResponse = new DatagramPacket(lBytes, lBytes.length);
			sLogger.debug("Start waiting for response");
			lSocket.setSoTimeout(iReadTimeout);
			lSocket.receive(lResponse);
			if (sLogger.isDebugEnabled()) {
				sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
				sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
			}
			Set<MSSQLInfo> lInfo = parseResponse(lResponse);
			lResult.addAll(lInfo);
		}
		finally {
			if (lSocket != null) {
				lSocket.close();
			}
		}
		return lResult;
	}

	/**
	 * Sends one CLNT_BCAST_EX byte to the broadcast address, or to the host set by the property,
	 * then keeps receiving on the same socket. Each arriving datagram restarts the iReadTimeout
	 * wait, and the first timeout ends the loop.
	 */
	private Set<MSSQLInfo> broadcast() throws IOException {

		Set<MSSQLInfo> lResult = new HashSet<>();

		DatagramSocket lSocket = null;
		
		try {
			lSocket = new DatagramSocket();
			lSocket.setBroadcast(true);
			lSocket.setSendBufferSize(1);
			byte[] lData = { sCLNT_BCAST_EX };

			byte[] lAddr = { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };

			InetAddress lAddress = null;
			try {
				lAddress = InetAddress.getByAddress(lAddr);
			} catch (UnknownHostException e) {
			}
			// The setting mssql.browser.broadcast (an address or host name) takes the place of the
			// broadcast address, e.g. 127.0.0.1 for the browsers of this machine only.
			String lTarget = System.getProperty("mssql.browser.broadcast");
			if (lTarget != null) {
				lAddress = InetAddress.getByName(lTarget);
			}
			DatagramPacket lPacket = new DatagramPacket(lData, lData.length, lAddress, iMSSQLBrowserPort);
			sLogger.debug("Broadcasting CLNT_BCAST_EX");

			lSocket.send(lPacket);

			byte[] lBytes = new byte[sMaxResponseSize_EX];
			DatagramPacket lResponse = new DatagramPacket(lBytes, lBytes.length);
			sLogger.debug("Start waiting for responses");

			lSocket.setSoTimeout(iReadTimeout);
			boolean lFinished = false;
			// Timeout is the only normal exit; other IOExceptions from receive leave the method
			// through finally.
			while(!lFinished) {
				try {
					lSocket.receive(lResponse);
				}
				catch (SocketTimeoutException e) {
					lFinished = true;
				}
				if (sLogger.isDebugEnabled()) {
					sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
					sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
				}
				
				// responses that cannot be parsed are skipped
				if (!lFinished) {
					// Catching Throwable also skips replies whose tcp value fails Integer.parseInt
					// with NumberFormatException, so one bad responder does not drop the others.
					try {
						Set<MSSQLInfo> lInfo = parseResponse(lResponse);
						lResult.addAll(lInfo);
					} catch (Throwable e) {
						sLogger.debug("Invalid SSRP response from " + lResponse.getAddress(), e);
					}
				}
			}
		}
		finally {
			if (lSocket != null) {
				lSocket.close();
			}
		}
		return lResult;
	}

	/**
	 * Maps one key/value pair onto pResult. Keys match case-insensitively, and unknown keys are
	 * ignored. A null or empty key means a value arrived with no key before it.
	 */
	private void handleProperty(MSSQLInfo pResult, byte[] pKeyBuffer, byte[] pValueBuffer, int pPosition) throws IOException {

		if (pKeyBuffer == null || pKeyBuffer.length == 0) {
			throw new IOException("Invalid SSRP: Empty key at index:" + pPosition);
		}

		// Keys and values are decoded with the platform default charset.
		String lKey = new String(pKeyBuffer);
		if (sServerName.equalsIgnoreCase(lKey)) {
			pResult.setServerName(new String(pValueBuffer));
		}
		else if (sInstanceName.equalsIgnoreCase(lKey)) {
			pResult.setInstanceName(new String(pValueBuffer));
		}
		else if (sTCP.equalsIgnoreCase(lKey)) {
			// A non-numeric value throws NumberFormatException, which is not an IOException.
			pResult.setTCPPort(Integer.parseInt(new String(pValueBuffer)));
		}
		else if (sVersionString.equalsIgnoreCase(lKey)) {
			pResult.setVersionString(new String(pValueBuffer));
		}
		else if (sNP.equalsIgnoreCase(lKey)) {
			pResult.setNamedPipeName(new String(pValueBuffer));
		}
		else if (sIsClustered.equalsIgnoreCase(lKey)) {
			// Only "Yes" in any case gives true; any other value, or a missing key, gives false.
			pResult.setIsClustered(sYes.equalsIgnoreCase(new String(pValueBuffer)));
		}
	}
	
	/**
	 * Expects byte 0 to be 0x05, bytes 1-2 to hold a little-endian payload length, and the payload
	 * to be "key;value;" pairs with ";;" closing each instance. Text after the last ";;" never
	 * becomes an MSSQLInfo.
	 */
	private Set<MSSQLInfo> parseResponse(DatagramPacket pResponse) throws IOException {
		byte []lBytes = pResponse.getData();
		int lResponseLength = pResponse.getLength();
		
		if (lResponseLength < 1) {
			throw new IOException("Invalid SSRP response length:" + lResponseLength);
		}

		// The 0x05 check comes before the length-3 check, so a one-byte reply reports a bad first
		// byte when that byte is wrong and a bad length otherwise.
		if (lBytes[0] != 0x05) {
			throw new IOException("Invalid SSRP byte 0:" + lBytes[0]);
		}

		if (lResponseLength < 3) {
			throw new IOException("Invalid SSRP response length:" + lResponseLength);
		}
		
		// Example: bytes 1-2 of 0x2C, 0x01 give 44 + 256 = 300, so the whole datagram must be 303
		// bytes.
		int lPayloadLength = (0xff &lBytes[1]) + ((0xff &lBytes[2]) << 8);

		if (lResponseLength != lPayloadLength + 3) {
			throw new IOException("Invalid SSRP byte 1-2:" + lPayloadLength + "<>" + lResponseLength);
		}

		// MSSQLInfo does not override equals or hashCode, so this set keeps every entry, even two
		// with the same fields.
		Set<MSSQLInfo> lResult = new HashSet<>();
		MSSQLInfo lInfo = new MSSQLInfo();

		int lField = 0;
		byte[] lKeyBuffer = null;
		byte[] lValueBuffer = null;
		int lIndex = 3;
		// lIndex marks where the current key or value starts, and lField counts fields within the
		// current entry; even counts are keys and odd counts are values. Example: payload
		// "A;1;B;2;;" stores key A, hands A=1 over, stores key B, and the ";;" after "2" hands B=2
		// over and closes the entry.
		for (int i=3; i<lResponseLength; i++) {
			if (lBytes[i] == ';' && lBytes[i + 1] != ';') {
				lValueBuffer = Arrays.copyOfRange(lBytes, lIndex, i);
				lIndex = i + 1;

				if (lField % 2 == 0) {
					lKeyBuffer = lValueBuffer;
				}
				else {
					handleProperty(lInfo, lKeyBuffer, lValueBuffer, i);
				}
				lField++;
			}
			else if (lBytes[i] == ';') {
				// item terminator
				lValueBuffer = Arrays.copyOfRange(lBytes, lIndex, i);
				// The last value of an entry ends at the first ';' of ";;", so it is handled here
				// instead of in the branch above.
				handleProperty(lInfo, lKeyBuffer, lValueBuffer, i);
				lResult.add(lInfo);
				lInfo = new MSSQLInfo();
				
				lField = 0;
				// Skips both terminator characters so the next key starts right after ";;".
				lIndex = i + 2;
				i++;

				// next item	
			}
		}
		return lResult;
	}
	
	/**
	 * Demo run: prints the broadcast result, then the host-wide and the single-instance unicast
	 * results for the host named by the property.
	 */
	public static void main(String[] args) {
		MSSQLInfoProvider lProvider = new MSSQLInfoProvider();
				
				Set<MSSQLInfo> lInfos = lProvider.queryMSSQLInfos();
				System.out.println(lInfos);

				lInfos = null;
				// The setting mssql.host names the host that the two unicast queries ask.
				String lHost = System.getProperty("mssql.host", "sqlhost.example");
				try {
					lInfos = lProvider.queryMSSQLInfos(lHost);
					System.out.println();
					System.out.println(lInfos);

					MSSQLInfo lInfo = lProvider.queryMSSQLInfo(lHost, "MSSQLSERVER");
					System.out.println();
					System.out.println(lInfo);
				} catch (IOException e) {
					e.printStackTrace();
				}
	}	
}
