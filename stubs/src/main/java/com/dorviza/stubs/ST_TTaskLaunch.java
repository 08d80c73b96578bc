package com.dorviza.stubs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Example host of the task option panels, in place of the product's task-launch window, which is
 * not in the tree. It does the host's part and no more: it creates the panel of a task by the
 * class name of the task's "OptionPanel" entry (/Tasks/Instances/task in the config tree), hands
 * the panel's model the job context (a proxy provider over the servers of the host, the job, the
 * task's ticket "task/Default" from the ticket server), loads the ticket's options, calls
 * update(), and shows the panel with Launch and Cancel. Launch calls launch() and prints the
 * options the panel hands back. Run it beside the stand-ins (ST_TStandIns):
 * java -cp ... com.dorviza.stubs.ST_TTaskLaunch -task TASK [-job JID] [-host HOST]
 */
public class ST_TTaskLaunch
{
    private final AT_TTicket iTicket;
    private final TGF_TAbstractOptionsPanel iPanel;

    public ST_TTaskLaunch(String aHost, String aTask, String aJID) throws Exception
    {
        String panelClass = (String) new CFS_TProxy(aHost).Get("/Tasks/Instances/" + aTask + "/OptionPanel");
        iTicket = new AT_TProxy(aHost, true).Load(aTask + "/Default");
        iPanel = (TGF_TAbstractOptionsPanel) Class.forName(panelClass).getDeclaredConstructor().newInstance();
        TGF_TAbstractOptionsModel model = iPanel.getModel();
        model.SetJobContext(new PL_TProxyProvider(aHost), aHost, aJID, null, iTicket);
        // a ticket-backed model loads the ticket itself; one with a table of its own gets a copy
        model.update();
        if (model.getOptions() != iTicket.Parameters())
            for (Object k : iTicket.Parameters().keySet())
                model.setOption((String) k, iTicket.Parameters().get(k));
        iPanel.update();
    }

    public TGF_TAbstractOptionsPanel GetPanel()
    {
        return iPanel;
    }

    /** The panel's and the model's launch(); the ticket with the options handed back. */
    public AT_TTicket Launch()
    {
        iPanel.launch();
        TGF_TAbstractOptionsModel model = iPanel.getModel();
        model.launch();
        if (model.getOptions() != iTicket.Parameters())
        {
            iTicket.Parameters().clear();
            iTicket.Parameters().putAll(model.getOptions());
        }
        return iTicket;
    }

    private void Print()
    {
        AT_TTicket ticket = Launch();
        TGFS_TPublicParametersModel pub = iPanel.getModel().getPublicParametersModel();
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(ticket.Parameters()).entrySet())
            System.out.println(e.getKey() + " = " + e.getValue()
                + ((pub != null && pub.getPublicParameter((String) e.getKey()) != null) ? "   (public: " + pub.getPublicParameter((String) e.getKey()) + ")" : ""));
    }

    public static void main(String[] aArgs) throws Exception
    {
        String host = "localhost", task = null, jid = null;
        for (int i = 0; i + 1 < aArgs.length; i += 2)
            if ("-task".equals(aArgs[i]))
                task = aArgs[i + 1];
            else if ("-job".equals(aArgs[i]))
                jid = aArgs[i + 1];
            else if ("-host".equals(aArgs[i]))
                host = aArgs[i + 1];
        if (task == null)
        {
            System.err.println("usage: ST_TTaskLaunch -task TASK [-job JID] [-host HOST]");
            System.exit(2);
        }
        Loc.SetContextProperties(System.getProperties());
        ST_TTaskLaunch launch = new ST_TTaskLaunch(host, task, jid);
        String title = task;
        SwingUtilities.invokeLater(() -> {
            // the task-launch window is a dialog: the panels' row dialogs take it as their owner
            JDialog frame = new JDialog((Frame) null, title);
            frame.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent aEvent)
                {
                    System.exit(0);
                }
            });
            JButton ok = new JButton("Launch");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(e -> {
                launch.Print();
                System.exit(0);
            });
            cancel.addActionListener(e -> System.exit(0));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            JScrollPane scroll = new JScrollPane(launch.GetPanel());
            scroll.setBorder(null);
            frame.getContentPane().add(scroll, BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            // a packable panel gets its own size, with room for the rows it reveals
            if (launch.GetPanel().isPackable())
                frame.pack();
            frame.setSize(Math.max(600, frame.getWidth()), Math.max(450, frame.getHeight()));
            frame.setVisible(true);
        });
    }
}
