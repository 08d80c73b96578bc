package com.dorviza.stubs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Example host of the pilot's plug-ins, in place of the product's pilot, which is not in the
 * tree. It does the pilot's part and no more: its frame context hands the plug-in a proxy
 * provider over the servers of the host and, with -job, the job whose folder that is as the job
 * selected; it creates the plug-in by its class name, calls init, shows its panel in a tool
 * dialog and calls destroy when that is closed. The plug-ins find their servers on the host of
 * -host (default localhost). Run it beside the stand-ins (ST_TStandIns):
 * java -cp ... com.dorviza.stubs.ST_TPilot -plugin CLASS [-job FOLDER] [-host HOST]
 */
public class ST_TPilot implements PL_IFrameContext
{
    private final PL_TProxyProvider iProxyProvider;
    private final PL_TJobElement iJob;

    public ST_TPilot(String aHost, PL_TJobElement aJob)
    {
        iProxyProvider = new PL_TProxyProvider(aHost);
        iJob = aJob;
    }

    public Object GetJob()
    {
        return iJob;
    }

    public PL_TProxyProvider GetProxyProvider()
    {
        return iProxyProvider;
    }

    public static void main(String[] aArgs) throws Exception
    {
        String host = "localhost", plugIn = null, job = null;
        for (int i = 0; i + 1 < aArgs.length; i += 2)
            if ("-plugin".equals(aArgs[i]))
                plugIn = aArgs[i + 1];
            else if ("-job".equals(aArgs[i]))
                job = aArgs[i + 1];
            else if ("-host".equals(aArgs[i]))
                host = aArgs[i + 1];
        if (plugIn == null)
        {
            System.err.println("usage: ST_TPilot -plugin CLASS [-job FOLDER] [-host HOST]");
            System.exit(2);
        }
        System.setProperty("bg.bgmd", host);
        Loc.SetContextProperties(System.getProperties());
        PL_TJobElement selected = null;
        if (job != null)
        {
            J_TProxy jobs = new J_TProxy(host);
            BG_TURL url = BG_TURL.LocalToBG_TURL(new File(job).getCanonicalPath());
            if (jobs.IsFolderOfJob(url) == null)
            {
                System.err.println("no job in " + job);
                System.exit(1);
            }
            // the job server describes the job of the folder
            selected = new PL_TJobElement(jobs.ResurrectJob(url, null));
            jobs.CancelConnection();
        }
        PL_IPlugin tool = (PL_IPlugin) Class.forName(plugIn).getDeclaredConstructor().newInstance();
        tool.init(new ST_TPilot(host, selected));
        String title = plugIn;
        SwingUtilities.invokeLater(() -> {
            PL_TToolDialog dlg = new PL_TToolDialog();
            dlg.setTitle(title);
            dlg.getContentPane().add(tool.getPanel());
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dlg.addWindowListener(new WindowAdapter()
            {
                public void windowClosed(WindowEvent aEvent)
                {
                    tool.destroy();
                    System.exit(0);
                }
            });
            dlg.setSize(420, 480);
            dlg.setVisible(true);
        });
    }
}
