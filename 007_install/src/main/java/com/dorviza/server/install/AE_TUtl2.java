package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility subroutines.
 */
public abstract class AE_TUtl2 {
    private final static Logger       sLogger             = LoggerFactory.getLogger(AE_TUtl2.class);

    /**
     * Java keystore type names for the current user's personal store and the trusted root store on
     * Windows.
     */
    final static String               sUserStore          = "Windows-MY"  ;
    public final static String        sComputerStore      = "Windows-ROOT";

    public static KeyStore preCheckCertificate(final String alias,
                                               final String filNam,
                                               final char[] pw
                                              )
                                              throws Exception
    {
        // Uses the user store and the default certificate folder.
        return preCheckCertificate(sUserStore, alias, null, filNam, pw);
    }

    /** Method preCheckCertificate.
     *
     * Check if a certificate is in the named store and try to import it otherwise.
     *
     *    0: Certificate ready for usage
     *    1: Problem finding Certificate in KeyStore
     *    2: Certificate in KeyStore cannot be used
     *    3: Problem obtaining Certificate
     *
     * @throws Exception if argument alias is empty string or null.
     *
     */
    public static KeyStore preCheckCertificate(final String ksName,
                                               final String  alias,
                                               final File certFolder,
                                               final String filNam,
                                               final char[] pw
                                              )
                                              throws Exception
    {
        if ( (alias != null)  &&  (alias.length() > 0) )
        {
            int tries=2;
            final String[] certErrors = { "Certificate ready for use"
                                        , "Problem finding Certificate in KeyStore."
                                        , "Certificate in KeyStore cannot be used."
                                        , "Problem obtaining Certificate: "
                                        };
            KeyStore ks=null;

            File certFil=null;
            while (tries > 0)
            {
                sLogger.info("Verifying Certificate <{}> as {}", alias, System.getProperty("user.name") );
                boolean reTry=false;
                tries--;
                // Stays 3 if verification throws; that case is logged in the catch and never
                // triggers an import, since only 1 and 2 do.
                short certErr=3;
                // A fresh KeyStore is loaded on every pass so the check after an import reads the
                // store again.
                ks = loadKeyStore(ksName);
                try {
                    certErr = verifyCertificate(ks, alias);
                } catch (final Exception t) {
                    sLogger.error(certErrors[3] + t.getMessage());
                }   // catch
                if (certErr == 0) {
                    sLogger.info(certErrors[certErr] );
                } else if (certErr <= 2) {
                    sLogger.error(certErrors[certErr] );
                }
                if  (  (tries > 0)
                    && (certErr==1 || certErr==2)
                    && (filNam != null)
                    && (pw != null)
                    )
                {
                    // certFolder only locates the certificate file; the import script is always
                    // read from the default folder.
                    final File fld = (certFolder != null) ? certFolder : getDefaultCertFolder();
                    certFil = new File(fld, filNam);
                    reTry=autoImportCertificate(ksName, certFil, pw)==0;    // try to import it
                    // A successful import keeps tries at 1 so the store is verified once more; a
                    // failed one drops it to 0. Starting from 2, at most one import is attempted
                    // per call.
                    tries -= reTry?0:1;                                     // if it was imported, verify once more
                }   // if
                else
                {
                    tries=0;    // we're done
                }
            }   // while (tries > 0)
            return ks;
        }   // if (alias != null)
        throw new Exception("preCheckCertificate: Argument alias must be specified.");
    }   // preCheckCertificate


    /********************************************** autoImportCertificate ***
    * The import script is read from certimp[R][os.version].txt, one command
    * element per line. A first line starting with "--" gives the command,
    * otherwise "certutil" is used. @pw@ and @certfil@ are replaced by the
    * password and the certificate file.
    *
    * @param certFil The filename.
    * @param pw The certificate password.
    * @return 0 if the import script was invoked, 1 if an error occurred.
    */
    static public int autoImportCertificate(final File certFil, final char[] pw) {
        return autoImportCertificate(sUserStore, certFil, pw) ;
    }

    static public int autoImportCertificate(final String ksName, final File certFil, final char[] pw) {
        int retval=1;
             final String osVersion = System.getProperty("os.version");
             final String osName    = System.getProperty("os.name");
        // prefix is declared outside the try because the catch block logs it.
        final String line = "***************************************************", prefix;
        sLogger.info(line );
        prefix="Auto-importing Certficate into "+ ksName;
        sLogger.info("{} from {}, attempt on {} {}", prefix, certFil, osName, osVersion );
        // invoke automatic import script
        try
        {
            if (certFil.exists())
            {   // Invoke the script.
                final File certFolder = getDefaultCertFolder();
                String baseName="certimp";  // certimp<os.version>.txt, falling back to certimp.txt
                // Only the root store gets the "R" suffix: Windows-ROOT on os.version 10.0 reads
                // certimpR10.0.txt, falling back to certimpR.txt.
                if     ("Windows-ROOT".equals(ksName)) {
                    baseName+="R";
                }
                File certImportF= new File(certFolder, baseName+osVersion +".txt");
                if (!certImportF.exists()) {
                    certImportF= new File(certFolder, baseName+".txt");
                }
                final java.util.List<String> cmd1=Files.readAllLines(certImportF.toPath()); //blocking
                final java.util.List<String> cmd=new java.util.ArrayList<String>(cmd1.size()+1);
                final StringBuilder buf = new StringBuilder(80);
                int i=0;
                for (String s: cmd1) {
                    // Only the first line is special: "--certutil" becomes "certutil", and any
                    // other first line is replaced by "certutil" and discarded.
                    if (i == 0) {
                        if (s.startsWith("--")) {
                            s=s.substring(2);
                        } else {
                            s="certutil";
                        }
                    }   // if. First command elt: if starts with "--" strip else replace with "certutil"
                    // The element is logged before the placeholders are replaced, so the log shows
                    // @pw@ rather than the password.
                    buf.append(s);
                    s= s.replace("@pw@", new String(pw));
                    buf.append(" ");
                    s= s.replace("@certfil@", certFil.toString());
                    i++;
                    cmd.add(s);
                }
                sLogger.info(buf.toString() );

                final Object[] rt=ExecuteProcess(cmd, null);        // blocking
                sLogger.info("{} exitstatus: {}", prefix, ((Number) rt[0]).intValue());
                sLogger.info("{}     output: {}", prefix, rt[1]);
                sLogger.info(line );
                // Returns 0 whenever the script ran, whatever its exit status; the caller's second
                // verification shows whether the import took effect.
                retval=0;
            }   // if
            else
            {
                sLogger.warn("Certificate file not found: {}", certFil);
            }
        }  // try
        catch (final Throwable t)
        {
            sLogger.error("Problem with {} : {}", prefix, t.getMessage());
        }
        return retval;
    }   // autoImportCertificate

     private static File getDefaultCertFolder() {
         String progRoot = System.getProperty("PROGROOT");
         // The PROGROOT system property takes precedence; if neither it nor the environment
         // variable is set, the folder resolves as the relative path dat/cert.
         if (progRoot == null)      progRoot = System.getenv(BG_TUtils.ProductTreeName() );
         final File datF = new File(progRoot,    "dat"  );
                    return          new File(datF, "cert" );
     }

    private static KeyStore loadKeyStore(final String ksName)
        throws Exception
    {
        final KeyStore keyStore = KeyStore.getInstance(ksName);
        keyStore.load(null,  null);
        return keyStore;
    }   // loadKeyStore

    private static short verifyCertificate(final KeyStore ks,
                                           final String alias
                                          )
                                          throws Exception
    {
        final java.security.cert.Certificate cert=ks.getCertificate(alias);
        // 0 means a key entry exists under the alias, 2 means only a certificate without a key
        // entry, and 1 means nothing is stored under the alias.
        return (cert != null) ? ( ks.isKeyEntry(alias) ? (short)0 : (short)2 ) : (short)1;
    }   // verifyCertificate


    /** Method ExecuteProcess.
     *
     * @param cmd List
     * @param scriptInput String
     * @return Object[] 0= return code, 1= process output
     * @throws Exception
     */
    public static Object[] ExecuteProcess
        ( final java.util.List<String> cmd
        , final String scriptInput
        )
        throws Exception
    {
        final ProcessBuilder pb = new ProcessBuilder(cmd);
        // Stderr is merged into stdout so a single gobbler thread drains both streams and the
        // child never blocks on a full pipe.
        pb.redirectErrorStream(true);
        final Process pr = pb.start();                          // blocking
        final OutputStream inpForCmd = pr.getOutputStream();
        if (scriptInput != null) {
            // Uses the platform default charset.
            inpForCmd.write(scriptInput.getBytes());
            inpForCmd.flush();
        }   // if
        // Closing stdin gives the child end-of-input, so a command that reads input does not wait
        // forever.
        inpForCmd.close();
        final TGobbler gobbler = new TGobbler( pr.getInputStream() );
        gobbler.start();
        pr.waitFor();
        // Joining after waitFor makes sure all output has been read before it is returned.
        gobbler.join();
        final Object[] retval = new Object[2];
        // The exit value is boxed as an Integer; callers read it through Number.
        retval[0] = pr.exitValue();
        retval[1] = gobbler.getOutputString();
        return retval;
    }   // ExecuteProcess

     /** Class TGobbler.
     */
    private static class TGobbler extends Thread {
        private InputStream iIs;
        private StringWriter iOutput;

        TGobbler(final InputStream is) {
            super("TGobbler");
            iIs=is;
            iOutput=new StringWriter(512);
            // A daemon thread, so a blocked read cannot keep the JVM alive.
            setDaemon(true);
        }   // TGobbler

        String getOutputString() {
            return iOutput.toString();
        }   // getOutputString

        /** Method run.
         *
         * terminates if input stream is closed.
         */
        @Override
        public void run () {
            final String lineSeparator = System.getProperty("line.separator");
            try {
                final InputStreamReader isr = new InputStreamReader(iIs);
                final BufferedReader br = new BufferedReader(isr);
                String line;
                while ( (line=br.readLine()) != null) {
                    iOutput.append(line);
                    iOutput.append(lineSeparator);
                }   // while
                br.close();
            }   // try
            catch (final Throwable e) {
                // Read errors, e.g. a closed stream, are ignored.
            }
        }   // run

    }   // TGobbler

}   // AE_TUtl2
