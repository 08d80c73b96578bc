/*
 * Tests the pilot's shuttle launch plug-in against the services from ST_TStandIns. A one-time
 * setup writes the spool folder, a visible task Normalize on queue CPU and two of its tickets into
 * the config, and creates the default job container. Each test builds the plug-in with Plugin,
 * optionally for a selected job, drops files on its panel with Drop, and then reads the task
 * manager's CPU queue through Tasks. Where a dropped file ends up is checked as well: in the spool
 * folder, left in place, or in the job's folder. The setup, the spool folder and the task queue
 * are shared by all tests, so the queue checks look for their own entries and not for the whole
 * queue.
 */
package com.dorviza.server.shuttle.pilot;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shuttle launch in the pilot: pick a workflow, drop files, upload them, launch the workflow's task on them. */
class SH_TLaunchPluginTest
{
    private static File sRoot;
    private static File sSpool;

    @BeforeAll
    static void Start() throws Exception
    {
        // Made canonical, so every path the tests build from the root is written the same way as
        // the paths the plug-in and the servers work with.
        sRoot = Files.createTempDirectory("shuttlelaunch").toFile().getCanonicalFile();
        ST_TStandIns.Start(sRoot);
        sSpool = new File(sRoot, "spool");
        sSpool.mkdirs();
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        // The spool folder is where the plug-in uploads dropped files that are not already in a
        // job container.
        cfs.BranchAt("/Resources").BranchAt("/Resources/Shuttle").BranchAt("/Resources/Shuttle/Server")
            .SetAt("/Resources/Shuttle/Server/SpoolFolder", BG_TURL.LocalToBG_TURL(sSpool.getPath()));
        // Visible and on queue CPU, so launched Normalize tasks are found by Tasks("CPU").
        cfs.BranchAt("/Tasks").BranchAt("/Tasks/Instances").BranchAt("/Tasks/Instances/Normalize")
            .SetAt("/Tasks/Instances/Normalize/Visible", Boolean.TRUE).SetAt("/Tasks/Instances/Normalize/Queue", "CPU");
        AT_TProxy tickets = new AT_TProxy("localhost", true);
        // The two tickets of task Normalize; the tests choose Normalize/Proof as the workflow.
        tickets.Save("Normalize/Default", new AT_TTicket());
        tickets.Save("Normalize/Proof", new AT_TTicket());
        new CW_TProxy("localhost").CreateDefaultContainer();
    }

    private static File NewFile(File aFolder, String aName) throws Exception
    {
        aFolder.mkdirs();
        File f = new File(aFolder, aName);
        // Each file's content is its own name, so a read such as the one giving "a.pdf" proves
        // which file was copied.
        Files.write(f.toPath(), aName.getBytes());
        return f;
    }

    /** The plug-in as the pilot starts it, with the job selected (or none), and the workflow chosen. */
    private static SH_TLaunchPlugin Plugin(J_TJobWrapper aJob, String aWorkflow)
    {
        PL_TProxyProvider provider = new PL_TProxyProvider("localhost");
        SH_TLaunchPlugin p = new SH_TLaunchPlugin();
        p.init(new PL_IFrameContext()
        {
            public Object GetJob()
            {
                return (aJob == null) ? null : new PL_TJobElement(aJob);
            }

            public PL_TProxyProvider GetProxyProvider()
            {
                return provider;
            }
        });
        // The workflow is chosen in the panel's combo box before any drop, because the drop
        // launches it at once.
        Find(p.getPanel(), JComboBox.class).setSelectedItem(aWorkflow);
        return p;
    }

    /** Drops the files on the plug-in's panel. */
    private static void Drop(SH_TLaunchPlugin aPlugin, File... aFiles)
    {
        JComponent panel = aPlugin.getPanel();
        // Offers only the Java file-list flavor and hands back the given files in order.
        Transferable t = new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor aFlavor)
            {
                return DataFlavor.javaFileListFlavor.equals(aFlavor);
            }

            public Object getTransferData(DataFlavor aFlavor)
            {
                return Arrays.asList(aFiles);
            }
        };
        // Goes through the panel's own TransferHandler, as a real drop would, so the import runs
        // before Drop returns.
        panel.getTransferHandler().importData(new TransferHandler.TransferSupport(panel, t));
    }

    /** The tasks in the queue of the task manager: each task's input file, TaskName and JID. */
    private static Vector<String> Tasks(String aQueue) throws Exception
    {
        TM_TProxy tm = new TM_TProxy("localhost", 1, 2);
        Vector<String> tasks = new Vector<String>();
        if (tm.GetQueues().contains(aQueue))
            for (String id : tm.GetQueueEntries(aQueue))
            {
                Map<String, Object> info = (Map) tm.GetTaskInfo(id);
                tasks.add(new File(((BG_TURL) info.get("Input")).LocalName()).getName() + " " + info.get("TaskName") + " " + info.get("JID"));
            }
        // The task manager connection is closed before the list is returned.
        tm.CancelConnection();
        return tasks;
    }

    @Test
    void droppedFilesAreUploadedAndTheWorkflowIsLaunchedOnThem() throws Exception
    {
        File desk = new File(sRoot, "desk");
        SH_TLaunchPlugin p = Plugin(null, "Normalize/Proof");
        // The JobContainers folder is dropped along with the two files; the checks below cover
        // only the two files.
        Drop(p, NewFile(desk, "a.pdf"), NewFile(desk, "b.pdf"), new File(sRoot, "JobContainers"));
        assertEquals("a.pdf", Files.readString(new File(sSpool, "a.pdf").toPath()));
        // containsAll and not equals, because earlier tests' tasks can still be in the shared CPU
        // queue.
        assertTrue(Tasks("CPU").containsAll(Arrays.asList("a.pdf Normalize null", "b.pdf Normalize null")));
        p.destroy();
    }

    @Test
    void filesInTheJobContainerAreLaunchedWhereTheyAre() throws Exception
    {
        // The file already lies under the job container, so it is expected to be launched where it
        // is and not copied to the spool.
        File in = NewFile(new File(sRoot, "JobContainers/ExampleJobContainer/loose"), "c.pdf");
        Drop(Plugin(null, "Normalize/Proof"), in);
        assertFalse(new File(sSpool, "c.pdf").exists());
        assertTrue(Tasks("CPU").contains("c.pdf Normalize null"));
    }

    @Test
    void aLaunchInTheSelectedJobNeedsTheJobLicence() throws Exception
    {
        File folder = new File(sRoot, "JobContainers/ExampleJobContainer/J100");
        folder.mkdirs();
        J_TJobWrapper job = new J_TProxy("localhost").ResurrectJob(BG_TURL.LocalToBG_TURL(folder.getPath()), "J100");
        Drop(Plugin(job, "Normalize/Proof"), NewFile(new File(sRoot, "desk"), "d.pdf"));
        // the file goes into the job, but fljobenabled is not granted here: no task
        assertEquals("d.pdf", Files.readString(new File(folder, "d.pdf").toPath()));
        // Any CPU task for d.pdf would fail this check, not only one carrying the job's JID.
        assertFalse(Tasks("CPU").stream().anyMatch(t -> t.startsWith("d.pdf")));

        // behind the licence check: the launch in the job
        TGFS_TFavorites favs = new TGFS_TFavorites(TGFS_TTicketFilterModel.GetInstance(), true, new PL_TProxyProvider("localhost"));
        // The favorites get the file already in the job's folder as their input, so the check
        // below sees the task for d.pdf with the job's JID.
        BG_TFileInfo[] infos = { new BG_TFileInfo(BG_TURL.LocalToBG_TURL(new File(folder, "d.pdf").getPath())) };
        favs.setDataInputProvider(() -> infos);
        favs.SetUser("anna");
        favs.SetJobEnabled(true);
        favs.SetJobContext(new BG_TJFRef(new Object[] { job.getName(), job.getUrl(), BG_TJFRef.sTypeJF, job.getJID(), job }));
        // Submitting with the ticket Normalize/Proof launches Normalize on d.pdf within the job
        // context set above.
        favs.CreateNewTaskAction(TGFS_TFavorites.Operation.Submit, "ticket:Normalize/Proof").actionPerformed(null);
        assertTrue(Tasks("CPU").contains("d.pdf Normalize " + job.getJID()));
    }
}
