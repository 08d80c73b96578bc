/*
 * Builds an options panel where the user edits rules that choose which inks to keep, matched on a
 * name attribute or a printing method. The panel is built lazily: the first update call runs
 * initialize, which creates the predicate editor over the panel's model, and every update then
 * refreshes that editor. Printing method rules use a renderer and a string provider that share the
 * same translated labels, while the raw values are the keys used in rules. The nested model
 * launches tickets in groups and announces each option it sets.
 */
package com.dorviza.server.keepinks.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class KeepInksPanel extends TGF_TAbstractOptionsPanel
{
	static
	{
		// Registers the localization database once, when the class loads, before any translate
		// call in this class runs.
		Loc.addDatabase("keepinkspanel");
	}
	
	private TGC_TPredicateEditor mInkRules;
	/**
	 * Guards initialize so the components are built only on the first update; mInkRules stays null
	 * until then.
	 */
	private boolean mInitialized = false;
	public KeepInksPanel()
	{
		super(new OptionsModel());
	}

	@Override
	public void update()
	{
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}

		// Runs on every update, including the first, so the editor reflects the current model
		// values.
		mInkRules.update();
	}

	@Override
	public boolean isPackable()
	{
		return true;
	}

	private void initialize()
	{
		this.setOpaque(false);
		// The editor must exist before the templates and the default predicate below are set on
		// it.
		mInkRules = new TGC_TPredicateEditor(getModel(), "INK_RULES");
		ArrayList<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();
		templates.add(new BG_TTemplate("psname", Loc.translate("keepinkspanel.attribute.psname"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("printingmethod", Loc.translate("keepinkspanel.attribute.printingmethod"), "", BG_TStringRule.class, createPrintingMethodRuleRenderer()));
		// The editor takes an array, so the list is copied into one sized to match, two entries
		// here.
		BG_TTemplate[] arrTemplate = new BG_TTemplate[templates.size()];
		templates.toArray(arrTemplate);
		mInkRules.setTemplates(arrTemplate);
		// new rules start as a single printing method comparison
		BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
																		   new BG_IPredicate[]{new BG_TComparisonPredicate("printingmethod",
																																										 BG_IRule.createDefaultRule(BG_TStringRule.class))});
		mInkRules.setDefaultPredicate(defaultPredicate);
		JPanel proxyPanel = new JPanel();
		proxyPanel.setOpaque(false);

		proxyPanel.setLayout(new BorderLayout(0, 10));
		proxyPanel.add(new JLabel("Keep inks that match the following criteria:"), BorderLayout.NORTH);
		proxyPanel.add(mInkRules, BorderLayout.CENTER);
		// Leaves a 23 pixel top inset; adding proxyPanel at NORTH keeps it at its preferred height
		// instead of stretching it.
		this.setBorder(new EmptyBorder(23, 0, 0, 0));
		this.setLayout(new BorderLayout());
		this.add(proxyPanel, BorderLayout.NORTH);
	}

	private BG_TLocalizedStringRuleRenderer createPrintingMethodRuleRenderer()
  {
  	// Each value pairs by index with the label built from it, so index 2, "flexo", gets the
  	// translation of key tgc.printingmethod.flexo.
  	String[] values = {"offset", "gravure", "flexo", "letterpress", "screen",
                         "inkjet", "toner", "thermaltransfer", "other", "unknown"};

  	String[] labels = new String[values.length];
  	for (int i = 0; i < values.length; i++)
		{
			labels[i] = Loc.translate("tgc.printingmethod." + values[i]);

		}

    BG_TLocalizedStringRuleRenderer renderer = new BG_TLocalizedStringRuleRenderer(values,
                                                                                  labels,
                                                                                  new PrintingMethodStringProvider(labels));
    return renderer;
  }


	private static class PrintingMethodStringProvider implements BG_IStringProvider
	{

		/**
		 * Holds the translated labels, not the raw values, because the renderer passes labels
		 * here.
		 */
		private String[] mPrintingMethods;
		PrintingMethodStringProvider(String[] printingMethods)
		{
			mPrintingMethods = printingMethods;
		}

		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage()
		{
			return Loc.translate("keepinkspanel.label.SELECT_ONE_ORE_MORE_PRINTING_METHODS");
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate("keepinkspanel.column.PRINTING_METHOD");
		}

		@Override
		public String[] getStrings()
		{
			return mPrintingMethods;
		}

	}

	private static class OptionsModel extends TGF_TDefaultOptionsModel
	{
  	public OptionsModel() {
  		// Set in the constructor so the setting holds before the panel ever uses the model.
  		this.setAllowPublicParameters(true);

  	}

  	@Override
  	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] spool, AT_TTicket input, TGFS_ITaskLaunchOptionsModel soMaster)
  	{
  		// Delegates to the inherited grouped launch with the spool files, the input ticket and the
  		// master options unchanged.
  		return GroupedLaunching(spool, input, soMaster);
  	}

  	@Override
  	public Object setOption(String in_strName, Object in_objVal)
  	{
  		// The superclass call completes before the event, so listeners react only afterwards; the
  		// event's old value is null and its new value is the option name, not the option value.
  		Object result =  super.setOption(in_strName, in_objVal);
  		// notify listeners which option changed
  		firePropertyChange("option", null, in_strName);
			return result;
  	}



  }
}
