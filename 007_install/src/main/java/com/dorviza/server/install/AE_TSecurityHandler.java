/*
 * Runs the cmd children of a security element, and keytool is the only command supported. Process
 * walks the direct child elements, and ProcessCmd picks the command from the nam attribute.
 * DoRunKeytool turns the element's parsed arguments into a keytool command line and executes it.
 */
package com.dorviza.server.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler for cmd directives inside security tag
 */

class AE_TSecurityHandler {

    private static final Logger sLogger = LoggerFactory.getLogger(AE_TSecurityHandler.class);

    private AE_TEnvHandler iEnvHandler;

    AE_TSecurityHandler( AE_TEnvHandler envHandler ) {
        iEnvHandler = envHandler;
    }

    /**
     * Only direct element children named cmd run, in document order; other nodes are skipped. A
     * command that throws stops the remaining ones, and otherwise the result is 0.
     */
    int Process( Element el ) throws Exception{

        int retval = 0;

        for ( Node nod = el.getFirstChild(); nod != null; nod = nod.getNextSibling()) {
            if ( nod.getNodeType() == Node.ELEMENT_NODE ) {
                Element elm = (Element)nod;
                String nam = elm.getNodeName();
                if ( "cmd".equals(nam)) {
                    ProcessCmd(elm);
                }
            }
        }

        return retval;
    }

    private int ProcessCmd( Element el ) throws Exception{

        int retval=0;

        String cmd = el.getAttribute("nam");
        // DOM getAttribute returns "" for a missing attribute, so the length test is what catches
        // an absent nam.
        if ( cmd == null || cmd.length() <=0 ) {
            throw new Exception("Problem in security element: no cmd specified.");
        }

        if ( "keytool".equals(cmd)) {
            retval = DoRunKeytool(AE_TUtl.ParseArgs(el,iEnvHandler));
        } else {
            throw new Exception("Not implemented: "+cmd);
        }

        return retval;
    }

    /**
     * Removes cmd and exe from args so they are not passed again as options. Without exe, the jre8
     * keytool is used only for -genkeypair and only if it exists; every other case falls back to
     * the jre_x64 copy. A missing executable throws, while a non-zero exit is only logged and 0 is
     * still returned.
     */
    private int DoRunKeytool( Hashtable<String,String> args ) throws Exception{

        String cmd = args.remove("cmd");
        if ( cmd == null ) {
            throw new Exception("Problem in keytool: no cmd specified.");
        }

        String keytool = args.remove("exe");
        File ktExe = null;
        if ( keytool == null ) {
          keytool = iEnvHandler.ResolveAsPath("%PROGROOT%/jre8_x64/bin/keytool.exe");
          ktExe = new File(keytool);
          if ( ktExe.exists() && "-genkeypair".equals(cmd)) {
              sLogger.info("  using {} for producing a certificate",ktExe);
          } else  {
              keytool = iEnvHandler.ResolveAsPath("%PROGROOT%/jre_x64/bin/keytool.exe");
              ktExe = new File(keytool);
          }
        } else {
          ktExe = new File(keytool);
            sLogger.info("  using {} for producing a certificate",ktExe);
        }

        if ( !ktExe.exists() ) {
            throw new Exception("Problem locating keytool: "+keytool);
        }

        int retval=0;

        // substituted for @EPW@ in the keytool arguments
        char[] pw = "PLACEHOLDER_PASSWORD".toCharArray();

        List<String> lst = new ArrayList<String>(3+args.size());
        lst.add(keytool);
        lst.add(cmd);
        String val;
        // Each remaining key becomes an option followed by its value, and empty values are
        // skipped. The order follows Hashtable enumeration, not the element. For example,
        // {-alias:srv, -storepass:@EPW@} adds -alias srv -storepass followed by the pw text.
        for (Enumeration<String> en = args.keys(); en.hasMoreElements(); ) {
            String opt = en.nextElement();
            lst.add(opt);
            val = args.get(opt);
            if ( val.length() <= 0 ) continue;
            // Only values starting with @ are scanned, and only the @EPW@ token is replaced,
            // wherever it appears in them.
            if ( val.startsWith("@")) {
                val = val.replace("@EPW@",new String(pw));
            }
            lst.add(val);
        }

        // run keytool
        Object[] rt = AE_TUtl2.ExecuteProcess(lst,null);

        // rt[0] is read as the exit code, and rt[1] is logged when that code is non-zero.
        int exitStatus=((Number)rt[0]).intValue();
        if ( exitStatus != 0 ) {
            sLogger.error("exit status for {} : {}",cmd,exitStatus);
            sLogger.error("{}",rt[1]);
        }

        return retval;
    }


}
