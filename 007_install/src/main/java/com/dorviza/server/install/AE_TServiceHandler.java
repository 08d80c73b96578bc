/*
 * Runs the children of a service element. echo children log their text, and cmd children with
 * nam="start" start a Windows service through NET START. Process walks the direct children in
 * order, and ProcessCmd selects the command. DoServiceStart reads the arguments and license state
 * before running it.
 */
package com.dorviza.server.install;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TServiceHandler {

    private static final Logger sLogger = LoggerFactory.getLogger(AE_TServiceHandler.class);

    private AE_TEnvHandler iEnvHandler;
    private AE_TLicHandler iLicHandler;

    AE_TServiceHandler( AE_TEnvHandler envHandler,AE_TLicHandler licHandler ) {
        iEnvHandler = envHandler;
        iLicHandler = licHandler;
    }

    /**
     * Other element names are ignored, and a throwing cmd stops the remaining children.
     * ProcessCmd's result, including -1 for a refused start, does not change the 0 returned here.
     */
    int Process( Element el ) throws Exception {

        int retval = 0;

        for ( Node nod = el.getFirstChild(); nod != null; nod = nod.getNextSibling()) {
            if ( nod.getNodeType() == Node.ELEMENT_NODE ) {
                Element elm = (Element)nod;
                String nam = elm.getNodeName();
                if ( "echo".equals(nam)) {
                    sLogger.info(AE_TUtl.GetElText(elm));
                } else if ( "cmd".equals(nam)) {
                    ProcessCmd(elm);
                }
            }
        }

        return retval;
    }

    private int ProcessCmd( Element el ) throws Exception {

        int retval=0;

        String cmd = el.getAttribute("nam");
        if ( cmd == null || cmd.length() <=0 ) {
            throw new Exception("Problem in service element: no cmd specified.");
        }

        if ( "start".equals(cmd)) {
            retval = DoServiceStart(el);
        } else {
            throw new Exception("Not implemented: "+cmd);
        }

        return retval;
    }

    /**
     * Requires a name argument; setting ignOutp="1" suppresses logging of the command output.
     */
    private int DoServiceStart( Element el ) throws Exception {

        int retval=0;
        Hashtable<String,String> args = AE_TUtl.ParseArgs(el,iEnvHandler);
        String name = args.get("name");
        if ( name == null ) {
            throw new Exception("Problem in service start: no name specified.");
        }

        boolean ignOutp = "1".equals(el.getAttribute("ignOutp"));

        // MSSQLServer, in any letter case, is refused with -1 when the aeps2 license check passes
        // and %EG_SQL_AVAILABLE% does not resolve to exactly Y.
        if ( "MSSQLServer".equalsIgnoreCase(name)
             && iLicHandler.CheckLicense("aeps2")
             && !"Y".equals(iEnvHandler.Resolve("%EG_SQL_AVAILABLE%"))) {
            sLogger.error("*********** Request to start service {} ignored",name);
            return -1;
        }

        sLogger.info("Starting service {}",name);

        // Only rt[1], the output text, is examined. It is logged unless ignOutp is set or the text
        // contains 2182.
        Object[] rt = AE_TUtl.ExecuteDosCommand("NET START "+name);
        String outp = (String) rt[1];
        if ( !ignOutp &&  outp != null && outp.length() > 0 ) {
            int idx = outp.indexOf("2182"); //message ignored, already started
            if ( idx < 0 ) {
                sLogger.info(outp);
            }
        }

        return retval;
    }

}
