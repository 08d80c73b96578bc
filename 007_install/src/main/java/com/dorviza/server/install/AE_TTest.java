/*
 * Reads commands line by line from standard input, or from the file named after a -file argument,
 * and runs each one against a Windows certificate store opened through the Java KeyStore API. main
 * sets up logging, picks the input source and hands the reader to runCmdLineInterPreter, which
 * loops until end of input or an exit command. Each line is a command word followed by flag/value
 * pairs. importcert delegates to AE_TUtl2.preCheckCertificate, while listcert and removecert work
 * on the KeyStore directly. Errors raised while a command runs are logged and the loop goes on; an
 * error escaping the loop ends the process with status 3.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.utl.log4j2.Log_TUtl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interactive command line tool to import, list and remove certificates in
 * the Windows certificate stores.
 */
public class AE_TTest {
    /**
     * Assigned in main only after the two logging calls, so the configured pattern and level
     * apply; the interpreter relies on main having set it.
     */
    private static Logger sLogger;

    public static void main(String[] args) {

        Log_TUtl.initializeLogging("ERROR", "AE_TTest %d{HH:mm:ss} %-5p - %m%n");
        Log_TUtl.setLevel("INFO", AE_TTest.class, true);
        sLogger = LoggerFactory.getLogger(AE_TTest.class);
        File fil = null;
        // Scans every argument for one starting with -file, so -filename also matches, and takes
        // the next argument as the path. A later match overrides an earlier one, and a trailing
        // -file with no value leaves fil null, falling back to standard input.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-file")) {
                i++;
                if (args.length > i) {
                    fil = new File(args[i]);
                }
            }
        }
        try {
            BufferedReader reader = null;
            // With no file the tool is interactive on standard input; with a file the same
            // commands run as a script, and the prompt is still printed before each line is read.
            if (fil == null) {
                reader = new BufferedReader(new InputStreamReader(System.in));
            } else {
                reader = new BufferedReader(new FileReader(fil));
            }
            sLogger.info("Running as user {}", System.getProperty("user.name"));
            runCmdLineInterPreter(reader);
        } catch (Exception e) {
            sLogger.error("Problem", e);
            // Exit status 3 marks a failure outside a single command, such as an input file that
            // cannot be opened; it differs from the status 1 used by the exit command.
            System.exit(3);
        }

    }

    private static void runCmdLineInterPreter(BufferedReader reader) throws Exception {
        String lang = Locale.getDefault().getLanguage();
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(System.out);
        String line = null;
        while (true) {
            System.out.print(">");
            line = reader.readLine();
            // End of input returns normally, so a script without an exit line lets main finish
            // without calling System.exit.
            if (line == null)
                return;
            Scanner scanner = new Scanner(line);
            String cmd = null;
            String alias = null;
            String pw = null;
            String fil = null;
            String store = null;
            // A blank line yields no token, so nothing runs and the prompt is shown again.
            if (scanner.hasNext()) {
                cmd = scanner.next();

                if ("exit".equals(cmd)) {
                    System.exit(1);
                }
                if ("help".equals(cmd)) {
                    PrintUsage1();
                    continue;
                }
                String verb = null;
                String nval = null;
                // After the command word, tokens are read in pairs: a flag, then its value. Flags
                // other than the four known ones still consume a value, which is then dropped.
                while (scanner.hasNext()) {
                    verb = scanner.next();
                    nval = null;
                    // A value whose token starts with a double quote may contain spaces:
                    // findInLine takes the text up to the next quote, and the quotes are then cut
                    // off. For -file "C:\a b.p12" the match is "C:\a b.p12" and nval becomes C:\a
                    // b.p12. If no closing quote exists, the single token gets a quote appended,
                    // so "abc yields abc.
                    if (scanner.hasNext("\\\".*")) {
                        String qval = scanner.findInLine("\\\".*?\\\"");
                        if (qval == null) {
                            qval = scanner.next() + '"';
                        }
                        int idx1 = qval.indexOf('"');
                        int idx2 = qval.lastIndexOf('"');
                        nval = qval.substring(idx1 + 1, idx2);
                    } else {
                        nval = scanner.next();
                    }
                    if ("-alias".equals(verb)) {
                        alias = nval;
                    } else if ("-pw".equals(verb)) {
                        pw = nval;
                    } else if ("-store".equals(verb)) {
                        store = nval;
                    } else if ("-file".equals(verb)) {
                        fil = nval;
                    }
                }
                try {
                    String ksName = null;
                    // Only the store names My and Root, case-sensitive, map to the Windows-MY and
                    // Windows-ROOT keystore types. Any other or missing -store leaves ksName null,
                    // and each command below then skips the line.
                    if ("My".equals(store)) {
                        ksName = "Windows-MY";
                    } else if ("Root".equals(store)) {
                        ksName = "Windows-ROOT";
                    }
                    if (cmd.equals("importcert")) {
                        // All four options are required; if one is missing, the line is skipped
                        // without any message.
                        if (ksName == null || fil == null || alias == null || pw == null) {
                            continue;
                        }

                        File certFil = new File(fil);
                        if (!certFil.exists()) {
                            sLogger.error("File does not exist: {}", fil);
                            continue;
                        }
                        sLogger.info("verifying certificate {} ", alias);
                        sLogger.info("and if not present, attempt is made to import certificate from file {} into store {}", fil,
                                ksName);
                        // The certificate path is split into its folder and file name, and the
                        // password is passed as a char array.
                        AE_TUtl2.preCheckCertificate(ksName, alias, certFil.getParentFile(), certFil.getName(), pw.toCharArray());
                    } else if (cmd.equals("listcert")) {
                        if (ksName == null) {
                            continue;
                        }
                        KeyStore keyStore = KeyStore.getInstance(ksName);
                        // These platform keystore types are loaded with no stream and no password,
                        // because their entries come from the Windows store itself.
                        keyStore.load(null, null);
                        Enumeration<String> aliases = keyStore.aliases();
                        while (aliases.hasMoreElements()) {
                            sLogger.info(aliases.nextElement());
                        }
                    } else if (cmd.equals("removecert")) {
                        if (ksName == null || alias == null) {
                            continue;
                        }
                        KeyStore keyStore = KeyStore.getInstance(ksName);
                        keyStore.load(null, null);
                        sLogger.info("keystore {} has {} entries", ksName, keyStore.size());
                        sLogger.info("attempt to remove certificate {} from {} ...", alias, ksName);
                        // The entry count is logged before and after the delete, so the log shows
                        // whether the alias was really removed.
                        keyStore.deleteEntry(alias);
                        sLogger.info("after remove attempt, keystore {} has {} entries", ksName, keyStore.size());
                    } else {
                        sLogger.error("unimplemented cmd {}", cmd);
                    }

                } catch (Exception e) {
                    // A failure of one command is logged here, and the loop then reads the next
                    // line.
                    sLogger.error("Problem(2) occured:", e);
                }
            }
        }

    }

    /**
     * Prints the usage of the interactive commands.
     */
    private static void PrintUsage1() {
        System.out.println("");
        System.out.println(" importcert -store <My|Root> -file <fil> -alias <alias> -pw <pw>");
        System.out.println(" listcert   -store <My|Root>");
        System.out.println(" removecert -store <My|Root> -alias <alias>");
        System.out.println("");
        System.out.println(
                "Example: importcert -store My -file C:\\esko\\bg_prog_fastserver_v250\\dat\\cert\\esko-selfsigned-ae.p12 -alias esko-ae -pw <password>");
        System.out.println("");
        System.out.println(" exit");
        System.out.println(" help");

    }
}
