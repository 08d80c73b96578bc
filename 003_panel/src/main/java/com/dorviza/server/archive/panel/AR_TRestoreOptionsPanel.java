/*
 * Builds the option panel for a restore task: text fields for job name, order ID and sub-order ID,
 * a due-date selector and a near-line delete checkbox, each bound to a model parameter. Controls
 * are stacked vertically. On the first update() a template is built from config-server entries and
 * shared by the three text fields. launch() pushes the text and date values to the model, and the
 * nested model marks the task as output-directory-only.
 */
package com.dorviza.server.archive.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector4;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

public class AR_TRestoreOptionsPanel extends TGF_TAbstractOptionsPanel
{

    private TGC_TTemplateText iJobName;
    private TGC_TTemplateText iOrderID;
    private TGC_TTemplateText iSubOrderID;
    private TGC_TDateSelector4 iDueDate;
    private TGC_TCheckBox iDeleteNearLine;
    /**
     * Null until the first update() fills it, then reused.
     */
    private T_TName iBag = null;

    public AR_TRestoreOptionsPanel()
    {
        super(new Model());

        // Registered before any "ar." caption is translated.
        Loc.addDatabase("ar");

        iJobName = new TGC_TTemplateText(getModel(), "JobName", 40);
        iOrderID = new TGC_TTemplateText(getModel(), "OrderID", 40);
        iSubOrderID = new TGC_TTemplateText(getModel(), "SubOrderID", 40);
        iDueDate = new TGC_TDateSelector4(getModel(), "DueDate");
        iDeleteNearLine = new TGC_TCheckBox(getModel(), Loc.translate("ar.caption.DeleteNearLine"), "DeleteNearline");

        // All five parameter containers are built with this one group.
        TGC_TParameterGroup pg = new TGC_TParameterGroup();

        // /////////////////////////
        // Build the layout
        // /////////////////////////

        setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
        // Vertical stacking inside 8 pixels of top padding and 20 pixels on the other sides.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        TGC_TParameterContainer jnc;
        add(jnc = new TGC_TParameterContainer(pg, iJobName, Loc.translate("ar.caption.JobName")));
        jnc.getLabel().setLabelFor(iJobName);

        TGC_TParameterContainer oidc;
        add(oidc = new TGC_TParameterContainer(pg, iOrderID, Loc.translate("ar.caption.OrderID")));
        oidc.getLabel().setLabelFor(iOrderID);

        TGC_TParameterContainer soidc;
        add(soidc = new TGC_TParameterContainer(pg, iSubOrderID, Loc.translate("ar.caption.SubOrderID")));
        soidc.getLabel().setLabelFor(iSubOrderID);

        add(new TGC_TParameterContainer(pg, iDueDate, Loc.translate("ar.caption.DueDate"), false));
        // Empty caption because the checkbox carries its own translated caption.
        add(new TGC_TParameterContainer(pg, iDeleteNearLine, ""));

        // Glue takes the leftover height, so the containers stay at the top.
        add(Box.createVerticalGlue());
    }

    public void update()
    {
        // Only the three template text fields receive the template. It has to be set before their
        // update() calls below.
        if (iBag == null)
        {
            // Only do this once.

            iBag = getTemplate();

            iJobName.setTemplate(iBag);
            iOrderID.setTemplate(iBag);
            iSubOrderID.setTemplate(iBag);
        }

        iJobName.update();
        iOrderID.update();
        iSubOrderID.update();
        iDueDate.update();
        iDeleteNearLine.update();
    }

    public void launch()
    {
        iJobName.launch();
        iOrderID.launch();
        iSubOrderID.launch();

        // A failure in the date control is printed and not passed on, so launch() still completes
        // for the caller.
        try {
            iDueDate.launch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one template name in three passes under the lowercased server tree name: global and
     * user template names, then the Restore2 task template names. Any failure is printed and the
     * partly filled bag is returned.
     */
    private T_TName getTemplate()
    {
        T_TName bag = new T_TName();

        try
        {
            CFS_TProxy proxy = getModel().GetProxyProvider().GetConfigServerProxy();
            String serverName = proxy.GetServerTreeName().toLowerCase();

            T_TCFS.FillTempl(bag, proxy, serverName, "TemplateNames", "global", null);
            T_TCFS.FillTempl(bag, proxy, serverName, "TemplateNames", "user", null);
            T_TCFS.FillTempl(bag, proxy, serverName, "TaskTemplateNames", "Restore2", null);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        return bag;
    }

    private static class Model extends TGF_TDefaultOptionsModel
    {
        private Model()
        {
            super();

            // Allows public parameters for every restore panel, since the model is created only by
            // this panel's constructor.
            setAllowPublicParameters(true);
        }

        /**
         * Always true for this model.
         */
        public boolean IsOutputDirOnly()
        {
            return true;
        }
    }

}
