package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MailEvent;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 *	This instance is used in order to send messages to a SMTP Mailserver.
 */
public class M_TMailSenderSMTP implements M_IMailSender
{
	// String which defines the key for transfer-encoding in a mail.
	private static final String sTrEncodingKey = "Content-Transfer-Encoding";
	// String which defines the value for transfer-encoding in a mail.
	private static final String sTrEncodingVal = "base64";

	// the default smtp port
	private static final Integer sDefaultPort = new Integer(25);

	// holds information about the separate host-name.
	private String iHost;
	// holds information about the used protocol [smtp/smtps]
	private String iProtocol;
	// holds information about the separate port-number.
	private Integer iPort;
	// holds information about the separate mail-from address.
	private String iMailFrom;
	// holds information about the separate mail-user.
	private String iMailUser;
	// holds information about the smtp-user to authenticate with.
	private String iAuthUser;
	// holds the password of the smtp-user to authenticate with.
	private String iAuthPw;

	// holds the associated mail-session
	private Session iSession;
	// holds the debug-level
	private int iDebugLevel;
	// holds an instance of ML1
	private ML1 iML1;


	/** ctor **/
	private M_TMailSenderSMTP(){}

	/**
	 *	ctor using the smtp protocol
	 *	@param aHost [ mailserver host-name/ip-address ]
	 *	@param aPort [ mailserver port]
	 *	@param aFrom [ mail from this address, may be empty/null ].
	 *	@param aUser [ mail from this user, may be empty/null ].
	 **/
	public M_TMailSenderSMTP(String aHost, Integer aPort, String aFrom, String aUser)
	{
		this(aHost, "smtp", aPort, aFrom, aUser);
	}

	public M_TMailSenderSMTP(String aHost, String aProtocol, Integer aPort, String aFrom, String aUser)
	{
		iHost = aHost;
		iProtocol = aProtocol;
		iPort = aPort;
		// A null port falls back to 25.
		if(iPort == null)
		{
			iPort = sDefaultPort;
		}
		iMailFrom = aFrom;
		iMailUser = aUser;
		iDebugLevel = 0;
		iML1 = new ML1();
	}

	/**
	 *	register a certain authentication-user and password.
	 *	@param aUser [the user to authenticate with].
	 *	@param aPw [the user's password to authenticate with].
	 */
	@Override
	public synchronized void SetAuthentication(String aUser, String aPw)
	{
		boolean aDirty = false;

		if(iAuthUser == null)
		{
			if(aUser != null)
			{
				aDirty = true;
			}
		}
		else
		{
			aDirty = !iAuthUser.equals(aUser);
			if(!aDirty)
			{
				aDirty = (iAuthPw == null) ? (aPw != null) : !iAuthPw.equals(aPw);
			}
		}

		iAuthUser = aUser;
		iAuthPw = aPw;

		if(aDirty)
		{
			// Dropping the cached session makes the next GetSession build a new one with the new
			// credentials; an unchanged user and password keep the current session.
			iSession = null;
		}
	}

	public M_TMailSenderSMTP(BG_TTree aCfg)
	{
	// lookup flags passed to GetDataOfChild
	int aIter = 47;
BG_TUInt16 aPrt;
Object aObj;

		iHost = (String)aCfg.GetDataOfChild("Host", aIter);
		aPrt = (BG_TUInt16)aCfg.GetDataOfChild("Port", aIter);
		if(aPrt != null)
		{
			iPort = new Integer(aPrt.intValue());
		}
		// A missing Port entry falls back to 25.
		if(iPort == null)
		{
			iPort = sDefaultPort;
		}
		iMailFrom = (String)aCfg.GetDataOfChild("SystemAddress", aIter);
		iMailUser = (String)aCfg.GetDataOfChild("SystemUser", aIter);
		iML1 = new ML1();

		aObj = aCfg.GetDataOfChild("Secure", aIter);
		// Only an explicit Boolean TRUE selects smtps; absence or any other value means plain
		// smtp.
		iProtocol = Boolean.TRUE.equals(aObj) ? "smtps" : "smtp";

		aObj = aCfg.GetDataOfChild("AuthEnabled", aIter);
		// Credentials are registered only when AuthEnabled is exactly Boolean TRUE.
		if(Boolean.TRUE.equals(aObj))
		{
			String aUsr = (String)aCfg.GetDataOfChild("AuthUser", aIter);
			String aPw = (String)aCfg.GetDataOfChild("AuthPw", aIter);
			this.SetAuthentication(aUsr, aPw);
		}
	}

	public String GetHost()
	{
		return iHost;
	}

	public Integer GetPort()
	{
		return iPort;
	}

	public String GetUser()
	{
		// Returns the from address, not the mail user.
		return iMailFrom;
	}

	@Override
	public void SetDebug(int aLevel)
	{
		iDebugLevel = aLevel;
	}
	
	
	/**
	 *	returns the corresponding *Session*.
	 *	@ret [a Mail Session].
	 */
	private synchronized Session GetSession()
	{
	Properties aProps;
	Session ret;

		ret = iSession;
		// Runs at most once, since getInstance yields a session; with no host the result stays
		// null and SendMail fails.
		while(ret == null && iHost != null)
		{
			aProps = new Properties();
			aProps.put("mail.host", iHost);
			// The port key follows the protocol, e.g. mail.smtps.port when smtps is used.
			aProps.put("mail." + iProtocol + ".port", iPort.toString());
			if(iMailFrom != null && iMailFrom.length() > 0)
			{
				aProps.put("mail.from", iMailFrom);
			}
			if(iMailUser != null && iMailUser.length() > 0)
			{
				aProps.put("mail.user", iMailUser);
			}

			// Enable StartTLS
			aProps.put("mail.smtp.starttls.enable","true");

			// set-up an Authentication-object (if necessary)
			if(iAuthUser != null)
			{
				// Authentication is requested only when a user was registered.
				aProps.put("mail." + iProtocol + ".auth", "true");
				ret = Session.getInstance(
					aProps,
					new TSimpleAuthenticator(iDebugLevel, iAuthUser, iAuthPw)
				);
			}
			else
			{
				ret = Session.getInstance(aProps);

			}
			iSession = ret;
		}

		if(ret != null)
		{
			// Protocol tracing is turned on only for negative debug levels, and is re-applied on
			// every call so SetDebug also affects a cached session.
			ret.setDebug(iDebugLevel < 0);
		}

		return ret;
	}

	/**
	 *	enforces this instance to mail the indicated msg over SMTP.
	 *	@param aMsg [the msg to send].
	 */
	@Override
	public void SendMail(M_TMsg aMsg) throws Exception
	{
Session aSession;
MimeMessage aMMsg;
Transport aTr = null;

		try
		{
			aSession = this.GetSession();
			if(aSession == null)
			{
				throw new Exception("Problem obtaining mail-session to mailserver on " + iHost);
			}

			aTr = aSession.getTransport(iProtocol);

			aTr.addConnectionListener(iML1);
			aTr.addTransportListener(iML1);
			// The connection is opened before the message is built, so a wrong host or bad login
			// fails before any attachment is read.
			aTr.connect(); // make a full connect

			aMMsg = new MimeMessage(aSession);

			String aFrom = (String)aMsg.GetFrom();
			if(aFrom == null)
			{
				// With no sender on the message, the session's mail.from property (or the local
				// default) is used.
				aMMsg.setFrom();
			}
			else
			{
				aMMsg.setFrom(new InternetAddress(aFrom));
			}

			aMMsg.setReplyTo(MakeAddr(aMsg.GetReplyTos()));

			InternetAddress[] aInAds;
			aInAds = MakeAddr(aMsg.GetTos());
			if(aInAds != null)
			{
				aMMsg.setRecipients(Message.RecipientType.TO, aInAds);
			}
			aInAds = MakeAddr(aMsg.GetCcs());
			if(aInAds != null)
			{
				aMMsg.setRecipients(Message.RecipientType.CC, aInAds);
			}
			aInAds = MakeAddr(aMsg.GetBccs());
			if(aInAds != null)
			{
				aMMsg.setRecipients(Message.RecipientType.BCC, aInAds);
			}

			String aSubjectCh = aMsg.GetSubjectChSet();
			if(aSubjectCh == null)
			{
				aMMsg.setSubject(aMsg.GetSubject());
			}
			else
			{
				aMMsg.setSubject(aMsg.GetSubject(), aSubjectCh);
			}

			aMMsg.setSentDate(new Date());

			MimeBodyPart aBodyPart = new MimeBodyPart();

			aBodyPart.setContent(aMsg.GetBody_(), aMsg.GetBodyType());

			// Create a Multipart
			Multipart aMPart = new MimeMultipart();
			aMPart.addBodyPart(aBodyPart);

			// Add attachments
			Vector aAttch = aMsg.GetAttachments();
			Object aO;

			for(int i=0; i<aAttch.size(); i++)
			{
				aO = aAttch.elementAt(i);

				try
				{
					if(aO instanceof File)
					{
					File aF = (File)aO;

						if(aF.exists() && !aF.isDirectory())
						{
						MimeBodyPart aMBd = new MimeBodyPart();

							aMBd.setDataHandler( new DataHandler( new FileDataSource(aF)) );
							aMBd.setFileName(aF.getName() );
							aMBd.setHeader(sTrEncodingKey, sTrEncodingVal);
							aMPart.addBodyPart(aMBd);
						}
					}
					else if(aO instanceof String[])
					{
					String aFn, aCnt;
					String[] aAtt;
					MimeBodyPart aMBd;

						aAtt = (String[])aO;
						aFn = aAtt[0];
						aCnt = aAtt[1];
				
						aMBd = new MimeBodyPart();
						aMBd.setFileName(aFn);
						aMBd.setText(aCnt);
						aMPart.addBodyPart(aMBd);
					}
					else if(aO instanceof M_TBytesDataSource)
					{
					M_TBytesDataSource aBDS = (M_TBytesDataSource)aO;
					MimeBodyPart aMBd;

						aMBd = aBDS.CreateMimeBodyPart();				
						aMPart.addBodyPart(aMBd);
					}
					else if(aO instanceof BG_TURL)
					{
					BG_TURL aURL = (BG_TURL)aO;
					File aF;

						aF = new File(aURL.LocalName());
						if(aF.exists() && !aF.isDirectory())
						{
						MimeBodyPart aMBd = new MimeBodyPart();

							aMBd.setDataHandler( new DataHandler( new FileDataSource(aF)) );
							aMBd.setFileName(aF.getName() );
							aMBd.setHeader(sTrEncodingKey, sTrEncodingVal);
												
							aMPart.addBodyPart(aMBd);
						}
					}
					else if(aO instanceof MimeBodyPart)
					{
						aMPart.addBodyPart((MimeBodyPart)aO);
					}
				}
				catch(Throwable ee)
				{
					ee.printStackTrace();
				}
			}

			// Set the multipart-object in the message
			// and all previous work has been pushed into the MimeMessage
			aMMsg.setContent(aMPart);

			Thread.yield();
			// Save the changes to the MimeMessage
			aMMsg.saveChanges();
			Thread.yield();

			// This will actually send the message
			aTr.sendMessage(aMMsg, aMMsg.getAllRecipients());
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			if(aTr != null)
			{
				aTr.removeConnectionListener(iML1);
				aTr.removeTransportListener(iML1);
				// Errors from close are swallowed so they cannot hide an exception from the send.
				try{aTr.close();}catch(Throwable ee){}
			}
		}
	}

	/**
	 *	returns an array of InternetAddresses pertaining to the string-rep. specified.
	 *	@param aStrs [Valid Vector containing all email-addresses]
	 *	@ret [An Array of InternetAddresses, or null if the vector is null or empty].
	 */
	private static InternetAddress[] MakeAddr(Vector aStrs) throws  AddressException
	{
	InternetAddress[] ret = null;

		if(aStrs != null && aStrs.size() > 0)
		{
			ret = new InternetAddress[aStrs.size()];
			// The vector is locked so other threads cannot change it while it is being read.
			synchronized(aStrs)
			{
				for(int i=0; i<aStrs.size(); i++)
				{
					// Every element must be a String; a malformed address throws and aborts the
					// whole send.
					ret[i] = new InternetAddress((String)aStrs.elementAt(i));
				}
			}
		}

		return ret;
	}

	/**
	 * Debug levels are read two ways: a negative level prints messages whose level is at least its
	 * magnitude (level -2 prints levels 2 and up), while zero or a positive level prints messages
	 * up to that level (the default 0 prints only level-0 messages).
	 */
	private final boolean OnLevel(int aLevel)
	{
		return
			(iDebugLevel < 0 && aLevel + iDebugLevel >= 0) ||
			(iDebugLevel >= 0 && iDebugLevel >= aLevel);
	}

	private final void DBGType(int aLevel, String aStr1, String aStr2, String aStr3)
	{
		if (OnLevel(aLevel))
		{
			System.out.print(aStr1);
			if(aStr2 != null)
			{
				System.out.print(aStr2);
			}
			if(aStr3 != null)
			{
				System.out.print(aStr3);
			}
			System.out.println();
		}
	}


	/**
	 *	This instance is used in order to be able to authorize.
	 */
	private static class TSimpleAuthenticator extends Authenticator
	{
	private String iUsr, iPw;
	private int iDebugLevel;

		TSimpleAuthenticator(int aDebugLevel, String aUsr, String aPw)
		{
			iDebugLevel = aDebugLevel;
			iUsr = aUsr;
			iPw = aPw;
		}

		protected PasswordAuthentication getPasswordAuthentication()
		{
			DBGType(0, "getPasswordAuthentication:", null, null);
			DBGType(0, "DefaultUserName   :", getDefaultUserName(), null);
			DBGType(0, "RequestingPort    :", "" + getRequestingPort(), null);
			DBGType(0, "RequestingPrompt  :", getRequestingPrompt(), null);
			DBGType(0, "RequestingProtocol:", getRequestingProtocol(), null);
			DBGType(0, "RequestingSite    :", "" + getRequestingSite(), null);

			return new PasswordAuthentication(iUsr, iPw);
		}

		private final boolean OnLevel(int aLevel)
		{
			return
				(iDebugLevel < 0 && aLevel + iDebugLevel >= 0) ||
				(iDebugLevel >= 0 && iDebugLevel >= aLevel);
		}

		private final void DBGType(int aLevel, String aStr1, String aStr2, String aStr3)
		{
			if (OnLevel(aLevel))
			{
				System.out.print(aStr1);
				if(aStr2 != null)
				{
					System.out.print(aStr2);
				}
				if(aStr3 != null)
				{
					System.out.print(aStr3);
				}
				System.out.println();
			}
		}
	}


/**
 *	This class prints connection and transport events at the configured debug-level.
 **/
class ML1 implements ConnectionListener, TransportListener
{
	/**
	 * Prints through the enclosing sender, so output follows its current debug level.
	 */
	private void tip(int aLevel, MailEvent aEv)
	{
		DBGType(aLevel, getClass().getName(), ":", aEv.getClass().getName());
		DBGType(aLevel, "Source :", ":", aEv.getSource().toString());
	}

	private void tip(int aLevel, ConnectionEvent aEv)
	{
	String aStr;

		DBGType(aLevel, "-------------------", null, null);
		aStr = "?";
		switch(aEv.getType())
		{
			case ConnectionEvent.CLOSED:aStr = "closed"; break;
			case ConnectionEvent.DISCONNECTED:aStr = "disconnected"; break;
			case ConnectionEvent.OPENED:aStr = "opened"; break;
		}
		tip(aLevel, (MailEvent)aEv);
		DBGType(aLevel, "Type:", aStr, null);
		DBGType(aLevel, "-------------------", null, null);
	}

	private void tip(int aLevel, TransportEvent aEv)
	{
	Address[] aAds;
	String aStr;

		DBGType(aLevel, "-------------------", null, null);
		aStr = "?";
		tip(aLevel, (MailEvent)aEv);
		// A single pass; break leaves after one attempt, and a message without To recipients or
		// subject is simply not printed.
		for(;;)
		{
		Message aMsg = aEv.getMessage();

			try
			{
				String aSubject = aMsg.getSubject();
				aAds = aMsg.getRecipients(Message.RecipientType.TO);
				aStr = (aAds.length > 0 ) ? aAds[0].toString() : "?";
				DBGType(aLevel, "Mail with subject <", aSubject, "> sent to " + aStr);
			}
			catch(Exception ex)
			{
			}
			break;
		}
		aStr = "?";
		switch(aEv.getType())
		{
			case TransportEvent.MESSAGE_DELIVERED :aStr = "delivered"; break;
			case TransportEvent.MESSAGE_NOT_DELIVERED:aStr = "not delivered"; break;
			case TransportEvent.MESSAGE_PARTIALLY_DELIVERED :aStr = "partially delivered"; break;
		}
		DBGType(aLevel, "Status:", aStr, null);
		// The address lists are only fetched when this level would print.
		if(OnLevel(aLevel))
		{
			aAds = aEv.getInvalidAddresses();
			tip5(aLevel, " Invalid addresses:", aAds);
			aAds = aEv.getValidUnsentAddresses();
			tip5(aLevel, " Valid unsent addresses:", aAds);
			aAds = aEv.getValidSentAddresses();
			tip5(aLevel, " Valid sent addresses:", aAds);
			DBGType(aLevel, "-------------------", null, null);
		}
	}

	private void tip5(int aLevel, String aStr2, Address[] aAds)
	{
	int i;

		// Events may carry no address list; nothing is printed then.
		if(aAds == null)
		{
			return;
		}

		if(aAds.length > 0)
		{
			DBGType(aLevel, aStr2, null, null);
		}
		for(i=0; i<aAds.length; i++)
		{
			DBGType(aLevel, "   ", aAds[i].toString(), null);
		}
	}

	public void opened(ConnectionEvent e)
	{
		tip(2, e);
	}

	public void closed(ConnectionEvent e)
	{
		tip(2, e);
	}

	public void disconnected(ConnectionEvent e)
	{
		tip(2, e);
	}

	public void messageDelivered(TransportEvent e)
	{
		tip(2, e);
	}

	public void messageNotDelivered(TransportEvent e)
	{
		// Failed and partial deliveries use level 0 so they show at the default debug level,
		// unlike the level-2 connection and delivery events.
		tip(0, e);
	}

	public void messagePartiallyDelivered(TransportEvent e)
	{
		tip(0, e);
	}
}
}
