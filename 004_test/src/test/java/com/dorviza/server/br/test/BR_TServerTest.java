/*
 * Runs BR_TServer.main on a daemon thread as BackupServer, beside the servers that ST_TStandIns
 * starts on the same DATAROOT. The three tests share that master through static fields, and they
 * must run in their given order. The first changes settings, reads the schedule's debug view and
 * waits for the scheduled backup. The second starts a fail-safe slave and needs the master still
 * running. The third stops the master, so it has to come last. Await and AwaitFile poll with fixed
 * limits, so a server that never comes up fails the test instead of hanging it.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.server.br.BR_TBackupLog;
import com.dorviza.server.br.BR_TProxy;
import com.dorviza.server.br.BR_TServer;
import com.dorviza.stubs.ST_TStandIns;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The BackupServer (BR_TServer.main) beside the stand-ins, as master: its settings, the
 * debug view of its schedule, the scheduled backup, a fail-safe slave copying its backup,
 * its calls and its stop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BR_TServerTest
{
    /**
     * Built once in Start and shared by every test, which all work on its DATAROOT.
     */
    private static BR_TTestData sData;
    /**
     * The master's thread, which the last test joins once the master has been stopped.
     */
    private static Thread sMaster;

    /**
     * The thread is a daemon, so a main that never returns cannot keep the test JVM alive.
     */
    private static Thread Run(String... aArgs)
    {
        Thread t = new Thread(() -> BR_TServer.main(aArgs));
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits until BGMD knows the server. */
    private static void Await(String aName) throws Exception
    {
        BGM_TProxy bgmd = new BGM_TProxy("localhost");
        // Checks up to 200 times, 100 ms apart, which is about 20 seconds, and then asserts the
        // outcome.
        for (int i = 0; i < 200 && !bgmd.IsRunning(aName); i++)
            Thread.sleep(100);
        assertTrue(bgmd.IsRunning(aName));
    }

    private static File AwaitFile(File aFile) throws Exception
    {
        // Waits up to about 30 seconds, 300 checks 100 ms apart, and puts the path in the failure
        // message.
        for (int i = 0; i < 300 && !aFile.exists(); i++)
            Thread.sleep(100);
        assertTrue(aFile.exists(), aFile.toString());
        return aFile;
    }

    @BeforeAll
    static void Start() throws Exception
    {
        sData = new BR_TTestData();
        // Stored as a server property in the config tree. The third test finds it as a system
        // property.
        sData.Set("Servers/BackupServer/Properties/br.remotedb", "0");
        sData.SaveTree();
        ST_TStandIns.Start(sData.iDataRoot);
        sMaster = Run("-DDATAROOT=" + sData.iDataRoot);
        Await("BackupServer");
    }

    @Test
    @Order(1)
    void settingsScheduleABackup() throws Exception
    {
        Hashtable schedule = new Hashtable();
        schedule.put("AEAction", "Backup");
        // hourly: the minute and second of "due" come round at any time of day
        schedule.put("SchedulingType", "Hourly");
        // Drops the milliseconds and adds 4 s, because StartTime holds whole seconds only:
        // 10:15:07.640 gives 10:15:11.000. The next scheduled time can then equal new Date(due)
        // exactly.
        long due = System.currentTimeMillis() / 1000 * 1000 + 4000;
        schedule.put("StartTime", new SimpleDateFormat("HH:mm:ss").format(new Date(due)));
        Vector schedules = new Vector();
        schedules.add(schedule);
        Hashtable settings = new Hashtable();
        // The cleanup setting has to come back as the same string "3" from both br.xml and
        // GetSettings.
        settings.put("BackupCleanup", "3");
        settings.put("Schedules", schedules);
        BR_TProxy proxy = new BR_TProxy("localhost");
        assertTrue(proxy.PutSettings(settings));

        // the settings are written to br.xml and read back
        String xml = new String(Files.readAllBytes(new File(sData.iDataRoot, "br/br.xml").toPath()), "UTF-8");
        assertTrue(xml.contains("<Schedule action=\"Backup\">") && xml.contains("<BackupCleanup>3</BackupCleanup>"), xml);
        Hashtable got = proxy.GetSettings();
        assertEquals("3", got.get("BackupCleanup"));
        assertEquals("Hourly", ((Hashtable) ((Vector) got.get("Schedules")).get(0)).get("SchedulingType"));
        // the debug view of the schedule
        Hashtable debug = (Hashtable) new BGM_TClient("localhost", "BackupServer").RPC("debug", "sch");
        // Takes the first entry of the debug reply and the first of its schedules, the only one
        // set above.
        Hashtable next = (Hashtable) ((Vector) ((Hashtable) debug.values().iterator().next()).get("Schedules")).get(0);
        assertEquals("Backup", next.get("Action"));
        assertEquals(new Date(due), next.get("NextScheduled"));
        // the scheduled backup is made
        File base = new File(sData.iRoot, "AEBackup");
        // Waits up to about 30 seconds for the scheduled backup's folder in AEBackup beside DATA.
        // AwaitFile then waits for its log, which may be written after the folder.
        for (int i = 0; i < 300 && base.list((d, n) -> n.startsWith("Backup__")).length == 0; i++)
            Thread.sleep(100);
        BR_TBackupLog log = new BR_TBackupLog();
        log.setFile(AwaitFile(new File(BR_TTestData.Only(base, "Backup__"), "aebackup.log")));
        // The log must mark the backup as scheduled, not started by hand.
        assertTrue(log.isScheduled());
    }

    @Test
    @Order(2)
    void failSafeSlaveCopiesTheMastersBackup() throws Exception
    {
        File slave = new File(sData.iRoot, "slave/DATA");
        slave.mkdirs();
        // Set in this JVM before the slave's main runs in it, so the slave starts in fail-safe
        // slave mode.
        System.setProperty("bgmd.configuration", "RunAsSlaveFailSafe");
        // The slave gets its own DATAROOT and server name, so it does not clash with the master.
        Run("-DDATAROOT=" + slave, "-Dbgm.servername=BackupSlave");
        Await("BackupSlave");
        Thread.sleep(1000);   // its listener on the master's EventBroker is installed right after

        // MakeBackup(true) replies with the backup's folder path under BU-Folder. The slave's copy
        // is expected under its own AEBackup, in a folder named after this host and then after
        // that backup folder.
        File made = new File((String) new BR_TProxy("localhost").MakeBackup(true).get("BU-Folder"));
        AwaitFile(new File(sData.iRoot, "slave/AEBackup/" + BG_TUtils.HostName() + "/" + made.getName() + "/aebackup.log"));
    }

    @Test
    @Order(3)
    void serverServesItsCallsAndStops() throws Exception
    {
        assertTrue(new BGM_TProxy("localhost").IsRunning("BackupServer"));
        assertEquals("0", System.getProperty("br.remotedb"));   // from its properties in the config tree
        BGM_TClient client = new BGM_TClient("localhost", "BackupServer");
        // help replies with the list of commands, which includes the schedule's debug command.
        assertTrue(((Vector) client.RPC("help")).contains("debug sch"));
        assertEquals(Boolean.TRUE, client.RPC("stopit"));
        // Waits at most 20 seconds for main to return after stopit.
        sMaster.join(20000);
        assertFalse(sMaster.isAlive());
        BGM_TClient later = new BGM_TClient();
        // One connect attempt, to running servers only, so the call fails quickly once the master
        // is gone.
        later.SetConnectAttempts(1);
        later.SetConnectionAddress("localhost", "BackupServer", 0, BGM_TClient.OnlyUpAndRunning);
        assertThrows(Exception.class, () -> later.RPC("help"));
    }
}
