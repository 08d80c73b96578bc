/*
 * Builds a Swing options panel in which each widget is bound by a string key to one option of a
 * task's options model, covering halftone screens, page splitting, ink books, varnish and
 * technical ink lists, rendering intent and color profiles. The widgets are created and laid out
 * lazily on the first update() call, and every later call refreshes each widget from the model.
 * Halftone settings are rows of hashtables in a list table. Its editor supplies a modal dialog
 * whose fields read and write one row's hashtable through a small adapter. The model launches
 * tickets in grouped mode and fires a property change after every option write.
 */
package com.dorviza.server.fastnormalize.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_NumericUnitEditFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Window;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class FastNormalize_Panel extends TGF_TAbstractOptionsPanel {
    /**
     * Shared by the Ruling column formatter and the dialog's frequency field, so table display and
     * editing use the same unit set.
     */
    private static final String[] RESOLUTION_UNITS = {"ppi", "ppmm", "ppcm"};
    /**
     * Every widget field stays null until initialize() runs, so this flag makes the first update()
     * build the panel exactly once.
     */
    private boolean mInitialized = false;
    private TGC_TCheckBox mTakeHalftone;
    private TGC_TListTable mHalfToneInfo;
    private TGC_TCheckBox mSplitPages;
    private TGC_TTextField mPreferredInkBook;
    private TGC_TCheckBox mSearchClassicInkBooks;
    private TGC_TList mVarnishInks;
    private TGC_TList mTechnicalInks;
    private TGC_TTextField mRenderingIntent;
    private TGC_TProcessComboBox mDestinationColorProfile;
    private TGC_TProcessComboBox mDefaultRGBColorProfile;

    public FastNormalize_Panel() {
        super(new OptionsModel());
    }

    public void update() {
        // Building must come before the refresh calls below, because they dereference the widget
        // fields that initialize() assigns.
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }
        mTakeHalftone.update();
        mHalfToneInfo.update();
        mSplitPages.update();
        mPreferredInkBook.update();
        mSearchClassicInkBooks.update();
        mVarnishInks.update();
        mTechnicalInks.update();
        mRenderingIntent.update();
        mDefaultRGBColorProfile.update();
        mDestinationColorProfile.update();
    }

    private void initialize() {
        setOpaque(false);
        setBorder(new EmptyBorder(10, 0, 0, 0));
        mTakeHalftone = new TGC_TCheckBox(getModel(), "Take HalfTone From File", "TAKE_HALFTONE_FROM_FILE");
        mSplitPages = new TGC_TCheckBox(getModel(), "Split Pages", "SPLIT_PAGES");
        mPreferredInkBook = new TGC_TTextField(getModel(), "PREFERRED_INK_BOOK");
        mSearchClassicInkBooks = new TGC_TCheckBox(getModel(), "Search Classic Colors Book", "SEARCH_CLASSIC_COLORS_BOOK");
        mVarnishInks = new TGC_TList(getModel(), "VARNISH_INKS");
        mTechnicalInks = new TGC_TList(getModel(), "TECHNICAL_INKS");
        mDefaultRGBColorProfile = new TGC_TProcessComboBox(getModel(), "RGB_PROFILE");
        mDefaultRGBColorProfile.setProcList(2);
        mDefaultRGBColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_RGB_COLOR_PROFILE"));
        mDestinationColorProfile = new TGC_TProcessComboBox(getModel(), "DESTINATION_PROFILE");
        mDestinationColorProfile.setProcList(3);
        mDestinationColorProfile.setDisplayName(Loc.translate("prepress.publishable.TARGET_DEVICE_COLOR_PROFILE"));
        mRenderingIntent = new TGC_TTextField(getModel(), "RENDERING_INTENT");
        mRenderingIntent.setColumns(20);
        // Each row of this table is a Hashtable whose keys are the same HT_ names the dialog's
        // fields are bound to.
        mHalfToneInfo = new TGC_TListTable(getModel(), "HALFTONE_INFO");
        mHalfToneInfo.setEditor(new HalfToneEditor());
        mHalfToneInfo.setColumnCount(4);
        mHalfToneInfo.setColumnName(0, "Ink Name");
        mHalfToneInfo.setColumnName(1, "Ruling");
        mHalfToneInfo.setColumnName(2, "Angle");
        mHalfToneInfo.setColumnName(3, "Dotshape");
        // Each column renderer uses the adapter to pull its own key out of the row hashtable and
        // format it, so the columns display HT_INK_NAME, HT_FREQUENCY, HT_ANGLE and HT_DOTSHAPE in
        // that order.
        mHalfToneInfo.setCellRenderer(0, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("HT_INK_NAME",
                new TGC_TTextFieldFormatter())));
        // The ruling is shown with the unit-aware formatter, so the stored frequency is displayed
        // against RESOLUTION_UNITS rather than as a bare number.
        mHalfToneInfo.setCellRenderer(1, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("HT_FREQUENCY",
                new TGC_NumericUnitEditFieldFormatter(RESOLUTION_UNITS))));
        mHalfToneInfo.setCellRenderer(2, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("HT_ANGLE",
                new TGC_TTextFieldFormatter())));
        mHalfToneInfo.setCellRenderer(3, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("HT_DOTSHAPE",
                new TGC_TTextFieldFormatter())));



        // All containers below share this one group object, and each pairs a widget with its label
        // text; an empty label is used for check boxes that carry their own text.
        TGC_TParameterGroup group = new TGC_TParameterGroup();
        TGC_TParameterContainer halfToneContainer = new TGC_TParameterContainer(group, mHalfToneInfo, "Half Tone Info:");
        TGC_TParameterContainer splitPagesContainer = new TGC_TParameterContainer(group, mSplitPages, "");
        TGC_TParameterContainer preferredInkBookContainer = new TGC_TParameterContainer(group, mPreferredInkBook, "Preferred Ink Book:");
        TGC_TParameterContainer searchClassicInkBooksContainer = new TGC_TParameterContainer(group, mSearchClassicInkBooks, "");
        TGC_TParameterContainer varnishInksContainer = new TGC_TParameterContainer(group, mVarnishInks, "Varnish Inks:");
        TGC_TParameterContainer technicalInksContainer = new TGC_TParameterContainer(group, mTechnicalInks, "Technical Inks:");
        TGC_TParameterContainer destinationProfileContainer = new TGC_TParameterContainer(group, mDestinationColorProfile, "Destination Profile:");
        TGC_TParameterContainer defaultRgbProfileContainer = new TGC_TParameterContainer(group, mDefaultRGBColorProfile, "Default RGB Profile:");
        TGC_TParameterContainer renderingIntentContainer = new TGC_TParameterContainer(group, mRenderingIntent,"Rendering Intent:");

        // Only the containers holding taller widgets (table, lists and the ink book field) get
        // top-aligned labels, so the label sits beside the first line rather than the middle.
        halfToneContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);
        preferredInkBookContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);
        varnishInksContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);
        technicalInksContainer.getLabel().setVerticalAlignment(SwingConstants.TOP);

        mPreferredInkBook.setColumns(20);
        setBorder(new EmptyBorder(8, 20, 20, 20));
        // Components stack top to bottom in the order added, which puts rendering intent before
        // the two profile boxes even though they were created after them.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(halfToneContainer);
        add(splitPagesContainer);
        add(preferredInkBookContainer);
        add(searchClassicInkBooksContainer);
        add(varnishInksContainer);
        add(technicalInksContainer);
        add(renderingIntentContainer);
        add(defaultRgbProfileContainer);
        add(destinationProfileContainer);
        // The glue absorbs leftover height so the parameter rows stay packed at the top of the
        // panel.
        add(Box.createVerticalGlue());
    }

    private static class OptionsModel extends TGF_TDefaultOptionsModel {
        public OptionsModel() {
            // Enabling public parameters lets options on this panel be exposed as public
            // parameters through the base model.
            setAllowPublicParameters(true);
        }

        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] files, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel options) {

            // Launching is delegated entirely to the base class's grouped mode, using the selected
            // files, the ticket and the launch options unchanged.
            return GroupedLaunching(files, ticket, options);
        }

        @Override
        public Object setOption(String key, Object value) {

            // The value is stored by the base class first, so listeners reacting to the event
            // below already see the new value when they read it back.
            Object oldValue = super.setOption(key, value);
            // Listeners receive the changed key as the new value and null as the old one, not the
            // option values, so they must look the value up by key.
            firePropertyChange("option", null, key);

            return oldValue;
        }
    }

    /**
     * Bridges the halftone list table to the edit dialog, creating the dialog for a row and
     * reading the edited row back from it.
     */
    private class HalfToneEditor implements TGC_TListTable.Editor {

        public JDialog getDialog(Window parent, Hashtable<String, Object> value) {
            // The parent window must be a JDialog, otherwise this cast throws ClassCastException;
            // value is null when a new row is being added.
            return new HalfToneDialog((JDialog)parent, value);
        }

        public Hashtable<String, Object> getValue(JDialog dialog) {
            // Yields null for any other dialog type, and also after a cancel, because cancel()
            // clears the dialog's value.
            if (dialog instanceof HalfToneDialog) {
                return ((HalfToneDialog)dialog).getValue();
            }
            return null;
        }
    }

    /**
     * Allows to edit individual HalfTone entry
     */
    private class HalfToneDialog extends BG_TOptionDialog {

        /**
         * The table being edited; the adapter writes into this same instance, so values stored by
         * the fields land in the caller's hashtable, not a copy.
         */
        private Hashtable<String, Object> mValue;
        private TGC_TTextField mInkName;
        private TGC_NumericUnitEditField mFrequency;
        private TGC_TNumericField mAngle;
        private TGC_TTextField mDotShape;


        /**
         * Creates the halftone entry edit dialog
         *
         * @param parent
         */
        public HalfToneDialog(JDialog parent, Hashtable<String, Object> value)
        {
            super(parent);
            setModal(true);
            setResizable(false);
            setTitle("HalfTone Information");
            mValue = value;

            // A new entry starts from these defaults: ink Black, frequency 0.0, angle 0.0, dot
            // shape Round.
            if(mValue == null){
                mValue = new Hashtable<>();
                mValue.put("HT_INK_NAME", "Black");
                mValue.put("HT_FREQUENCY", 0.0);
                mValue.put("HT_ANGLE", 0.0);
                mValue.put("HT_DOTSHAPE", "Round");
            }
            TGC_TOptionsAdapter adapter = new TGC_TOptionsAdapter(mValue);

            mInkName = new TGC_TTextField(adapter, "HT_INK_NAME");
            mFrequency = new TGC_NumericUnitEditField(adapter, "HT_FREQUENCY", null, RESOLUTION_UNITS);
            // The angle is bound as a Double, matching the 0.0 default stored above.
            mAngle = new TGC_TNumericField(adapter, "HT_ANGLE", 0, Double.class);
            mDotShape = new TGC_TTextField(adapter, "HT_DOTSHAPE");

            mInkName.setColumns(20);
            mDotShape.setColumns(20);
            TGC_TParameterGroup group = new TGC_TParameterGroup();

            TGC_TParameterContainer inkNameContainer =new TGC_TParameterContainer(group, mInkName, "Ink Name");
            TGC_TParameterContainer frequencyContainer = new TGC_TParameterContainer(group, mFrequency, "Frequency");

            TGC_TParameterContainer angleContainer = new TGC_TParameterContainer(group, mAngle, "Angle");
            TGC_TParameterContainer dotShapeContainer = new TGC_TParameterContainer(group, mDotShape, "Dot Shape");

            mAngle.setColumns(20);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.add(inkNameContainer);
            panel.add(frequencyContainer);
            panel.add(angleContainer);
            panel.add(dotShapeContainer);
            panel.add(Box.createVerticalGlue());
            setContent(panel);
            // Runs after every field exists and is laid out, loading each field from mValue, which
            // is either the passed row or the defaults.
            update();

            // a new entry is being added when no value was passed in
            if(value == null){
                getYesButton().setText("Add");
            }
            else{
                getYesButton().setText("OK");
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            pack();
            // Passing null centers the dialog on the screen rather than over the parent dialog.
            setLocationRelativeTo(null);
        }

        @Override
        public void cancel() {
            // Clearing the value makes getValue() return null, which the editor passes on to the
            // table as the sign that nothing was confirmed.
            mValue = null;
            super.cancel();
        }

        private Hashtable<String, Object> getValue() {
            return mValue;
        }

        private void update() {
            mInkName.update();
            mFrequency.update();
            mAngle.update();
            mDotShape.update();
        }
    }
    /**
     * Presents a single Hashtable as an options source, so the standard option widgets can edit
     * one halftone row exactly as they edit the panel model.
     */
    private static class TGC_TOptionsAdapter implements TGF_IOptions {
        private Hashtable<String, Object> mOptions;

        public TGC_TOptionsAdapter(Hashtable<String, Object> value) {
            mOptions = value;
        }

        public Object getOption(String key) {
            // A key absent from the table yields null.
            return mOptions.get(key);
        }

        /**
         * Returns the previous value.
         */
        public Object setOption(String key, Object value) {
            // Hashtable.put throws NullPointerException for a null key or value, so a field cannot
            // clear an entry by writing null.
            return mOptions.put(key, value);
        }

        public TGFS_TPublicParametersModel getPublicParametersModel() {
            // A halftone row has no public parameters, so none are offered.
            return null;
        }
    }
}
