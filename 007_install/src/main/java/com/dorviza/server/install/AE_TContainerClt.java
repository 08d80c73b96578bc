/*
 * Processes a containerclt element: echo children are logged and cmd children are dispatched on
 * their nam attribute, with only "addexamplejobcontainer" accepted. That command opens a
 * container-server proxy to the host given at construction, asks it to create the default
 * container and throws unless the returned codes are accepted.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to process the embedded container actions in the installer config file.
 */
public class AE_TContainerClt
{
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TContainerClt.class);

	private AE_TEnvHandler iEnvHandler;
	private String iHost;
	
	public AE_TContainerClt(AE_TEnvHandler envHandler, String host)
	{
		iEnvHandler = envHandler;
		iHost = host;
	}
	
	int Process(Element el) throws Exception
	{
		int retval = 0;

		for (Node nod=el.getFirstChild(); nod!=null; nod=nod.getNextSibling()){
		    if (nod.getNodeType() == Node.ELEMENT_NODE) {
		        Element elm = (Element)nod;
				String nam = elm.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(AE_TUtl.GetElText(elm));
				else if ("cmd".equals(nam))
					ProcessCmd(elm);
		    }
		}
		
		return retval;
	}

	private int ProcessCmd(Element el) throws Exception
	{
		int retval = 0;
		
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length() > 0) {
			if ("addexamplejobcontainer".equals(cmd))
				DoAddExampleJobContainer();
		    else
		    	throw new Exception("Not implemented: "+cmd);
		}
		else
			throw new Exception("Problem in containerclt element: no cmd specified.");
		
		return retval;
	}
	
	/**
	 * Package-private, so it can also be called directly without an XML element.
	 */
	int DoAddExampleJobContainer() throws Exception
	{
		int retval = 0;
		CW_TProxy containerProxy = null;
		try 
		{
			// A new proxy is opened on each call, and the finally block cancels its connection
			// even when the check below throws.
			containerProxy = new CW_TProxy(iHost);
			Hashtable result = containerProxy.CreateDefaultContainer();
			// Only Result 24 leads to the AddInfo check; any other result code is accepted as is.
			BG_TUInt32 resultCode = (BG_TUInt32)result.get("Result");
			// result code 24 signals a failure; error codes 14 and 2 are tolerated
			if (resultCode.intValue() == 24) {
				BG_TUInt32 errorCode = (BG_TUInt32)result.get("AddInfo");
				if (errorCode.intValue() != 14 
						&& errorCode.intValue() != 2) {
					throw new Exception("Failed to create ExampleJobContainer: " + errorCode + " (" + result.get("AddInfo") + ")");
				}
			}
		}
		finally
		{
			if (containerProxy != null)
				containerProxy.CancelConnection();
		}		
		return retval;
	}
}
