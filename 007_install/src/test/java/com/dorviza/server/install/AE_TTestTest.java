/*
 * Runs AE_TTest in a child JVM on a three-line command file that imports a PKCS12 certificate into
 * the My store, lists the store and removes the certificate. The test builds the inputs first: a
 * key pair made by keytool, an import script in the program tree, and a security properties file
 * copied from a resource next to ST_TWinCertStore. Environment variables point the child at the
 * store folder and the program root. The test then checks the exit status and two lines of the
 * child's output.
 */
package com.dorviza.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TCertUtil;
import com.dorviza.stubs.ST_TWinCertStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AE_TTest, the certificate console, run as a user runs it, on the stand-in for the Windows certificate stores. */
class AE_TTestTest
{
    /**
     * An instance field, so each test gets a new folder.
     */
    @TempDir
    Path iDir;

    @Test
    void certificateIsImportedListedAndRemoved() throws Exception
    {
        String bin = Path.of(System.getProperty("java.home"), "bin").toString();
        String p12 = iDir.resolve("ae.p12").toString();
        // Makes the PKCS12 file with one key pair under the alias ae-cert; the command file
        // imports this file by that alias and password.
        assertEquals(0, new ProcessBuilder(bin + "/keytool", "-genkeypair", "-alias", "ae-cert", "-keyalg", "RSA", "-dname", "CN=ae",
            "-storetype", "PKCS12", "-keystore", p12, "-storepass", "secret1").start().waitFor());
        // the import script of the program tree, which runs certutil
        File cert = Files.createDirectories(iDir.resolve("prog/dat/cert")).toFile();
        // The script starts ST_TCertUtil in its own JVM. @pw@ and @certfil@ are placeholders in
        // its text.
        Files.write(new File(cert, "certimp.txt").toPath(), Arrays.asList("--" + bin + "/java", "-cp", System.getProperty("java.class.path"),
            ST_TCertUtil.class.getName(), "-f", "-user", "-p", "@pw@", "-importPFX", "@certfil@"));
        Path security = iDir.resolve("wincertstore.security");
        // The child JVM is pointed at this file with -Djava.security.properties.
        Files.copy(ST_TWinCertStore.class.getResourceAsStream("ST_TWinCertStore.security"), security);
        // The commands run in the order given: import, then list, then remove.
        Path cmds = Files.write(iDir.resolve("cmds.txt"), Arrays.asList("importcert -store My -file " + p12 + " -alias ae-cert -pw secret1",
            "listcert -store My", "removecert -store My -alias ae-cert"));
        ProcessBuilder pb = new ProcessBuilder(bin + "/java", "-cp", System.getProperty("java.class.path"), "-Djava.security.properties=" + security,
            AE_TTest.class.getName(), "-file", cmds.toString()).redirectErrorStream(true);
        pb.environment().put("ST_CERTSTORES", iDir.resolve("stores").toString());
        pb.environment().put("bg_prog_fastserver_v230", iDir.resolve("prog").toString());
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        List<String> out = Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\\R"));
        assertEquals(0, p.waitFor());
        // The output is passed as the failure message, so a failed check shows what the child
        // printed.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" - ae-cert")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.endsWith("after remove attempt, keystore Windows-MY has 0 entries")), out.toString());
    }
}
