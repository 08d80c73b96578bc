/*
 * Builds a three-tab Swing options panel for prepress settings: document handling, layer actions
 * and image processing. Each widget binds to one named option key in the panel's options model.
 * Nothing is built in the constructor; the first update call reads the user's unit preferences,
 * loads template names, creates the shared formats and then the tabs, and every update after that
 * refreshes each widget from the model and then reruns a shared parameter manager. List-valued
 * options are edited row by row in modal dialogs that the editor classes create and read back, and
 * the formatter and imager classes turn each row Hashtable into table cell text and colour
 * swatches.
 */
package com.dorviza.server.prepress.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IImager;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistance;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Options panel plugged into the TGF framework through its base class; the OptionsModel handed to
 * super in the constructor is the model that every widget, locker, revealer and list table below
 * reads and writes through getModel().
 */
public class PrePress_Panel extends TGF_TAbstractOptionsPanel
{

    /**
     * Runs once when the class is loaded, so the prepress, prepresslib and pdfcolor localization
     * databases are registered before any Loc.translate call made by an instance, its nested
     * dialogs or its static formatter classes.
     */
    static
    {
        Loc.addDatabase("prepress");
        Loc.addDatabase("prepresslib");
        Loc.addDatabase("pdfcolor");
    }

    /**
     * Holds the same two unit names, in the same order, that initialize passes as the first two
     * arguments of mPercentFormat; if one list changes, the other should change with it so the
     * threshold field and the percent fields agree.
     */
    private final static String[] PERCENT_UNITS = {"percent_one", "percent"};

    /**
     * Shared by the document and images tabs, which register their lockers and revealers on it in
     * their constructors (the layers tab registers none); both update and OptionChangedHandler
     * rerun it so dependent controls follow the current option values.
     */
    private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
    /**
     * Guards the one-time build in update; all tab fields and formats below stay null until the
     * first update call, so no other method may touch them before that call.
     */
    private boolean mInitialized = false;

    private DocumentTabPanel mDocumentTabPanel;
    private LayersTabPanel mLayersTabPanel;
    private ImagesTabPanel mImagesTabPanel;

    /**
     * All four formats are created in initialize and then read by the tab constructors and, later,
     * by every dialog an editor opens, so initialize must assign them before it constructs any
     * tab.
     */
    private SN_TUnitFormat mDistanceFormat;
    private SN_TUnitFormat mPositiveDistanceFormat;
    private SN_TUnitFormat mResolutionFormat;
    private SN_TUnitFormat mPercentFormat;
    /**
     * Built once from getTemplate and passed to every template-aware field and smart-name cell
     * renderer, in the tabs and in the dialogs, so they all work against the same list of template
     * names.
     */
    private SN_TModel mTemplateModel;
    /**
     * Characters rejected by the remove-layer and keep-layer lists and by both fields of the
     * rename-layer dialog; the add-layer list is not given this set, so these characters are not
     * refused there.
     */
    private char[] mTemplateIllegalCharacterSet = new char[] {'?',  '"', '|', '\n', '\t'};

    /**
     * Only the options model is created here; widgets are not built until update is first called,
     * because initialize needs the model, the user preferences and the job proxy reachable through
     * getModel().
     */
    public PrePress_Panel()
    {
        super(new OptionsModel());
    }

    /**
     * Builds the UI on the first call only, then refreshes all three tabs from the model; the
     * parameter manager runs last so its lockers and revealers compare against the values the
     * widgets have just loaded rather than stale ones.
     */
    @Override
    public void update()
    {
        // The flag is set after initialize returns, so if initialize throws, the next update call
        // tries the whole build again.
        if(!mInitialized){
            initialize();
            mInitialized = true;
        }

        mDocumentTabPanel.update();
        mLayersTabPanel.update();
        mImagesTabPanel.update();

        // Runs after the three tab updates; moving it earlier would apply locks and reveals based
        // on the previous values shown in the widgets.
        mParameterManager.update();
    }

    @Override
    public boolean isPackable()
    {
        return true;
    }

    /**
     * Reads the user's DIST_UNIT and RESOLUTION_UNIT preferences, builds the template model and
     * the unit formats, then the three tabs in that order, because each tab constructor reads the
     * formats and template model; finally lays the tabs out and hooks option changes to the
     * parameter manager.
     */
    private void initialize()
    {
        // Both preferences are cast to String and then appended to "tgc.units." to form the
        // translation key for the unit label, so a DIST_UNIT value of "cm" would be shown with the
        // text of "tgc.units.cm".
        String distanceUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        String resolutionUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");

        mTemplateModel = new SN_TModel(getTemplate());

        // The bounds 0.0 and 1.0 are set on the same scale as the default STROKE_PAGE_BOX_VALUE of
        // "1.0" that StrokePageBoxesDialog writes for a new row, so density values are held as
        // fractions from 0 to 1 rather than 0 to 100.
        mPercentFormat = new SN_TUnitFormat("percent_one", "percent", Loc.translate("tgc.units.percent"));
        mPercentFormat.setMinimumValue(0.0);
        mPercentFormat.setMaximumValue(1.0);
        // "mm" is the first unit here, and the list table type infos below declare
        // AT_TUnitType.Unit.MM for the same distance keys, so both agree on millimetres; the
        // second unit comes from the user's DIST_UNIT preference.
        mDistanceFormat = new SN_TUnitFormat("mm", distanceUnit, Loc.translate("tgc.units." + distanceUnit));

        // same distance format, restricted to non-negative values
        mPositiveDistanceFormat = (SN_TUnitFormat) mDistanceFormat.clone();
        // A clone is used instead of restricting mDistanceFormat itself, because offsets and size
        // increases share that format and may be negative: SetPageBoxesSizeFormatter reads
        // negative increases as a decrease of the reference box.
        mPositiveDistanceFormat.setMinimumValue(0);

        // Resolution fields pair "ppi" with the user's RESOLUTION_UNIT, matching the
        // AT_TUnitType.Unit.PPI type info that ImagesTabPanel gives each of its four resolution
        // fields.
        mResolutionFormat = new SN_TUnitFormat("ppi", resolutionUnit, Loc.translate("tgc.units." + resolutionUnit));

        // These constructors register lockers and revealers on mParameterManager and read the
        // formats and template model built above, which is why they run only after those fields
        // are set.
        mDocumentTabPanel = new DocumentTabPanel();
        mLayersTabPanel = new LayersTabPanel();
        mImagesTabPanel = new ImagesTabPanel();

        // Tabs appear in the order of the add calls (document, layers, images), each titled by a
        // translated prepress.tab key.
        JTabbedPane tabPanel = new JTabbedPane();
        tabPanel.add(Loc.translate("prepress.tab.DOCUMENT"), mDocumentTabPanel);
        tabPanel.add(Loc.translate("prepress.tab.LAYERS"), mLayersTabPanel);
        tabPanel.add(Loc.translate("prepress.tab.IMAGES"), mImagesTabPanel);

        setLayout(new BorderLayout());
        // The tab pane fills the whole panel; right after this, a listener added to the model
        // reruns the parameter manager on each option change, and its cast relies on getModel()
        // being the TGF_TDefaultOptionsModel subclass created in the constructor.
        add(tabPanel, BorderLayout.CENTER);

        ((TGF_TDefaultOptionsModel) getModel()).addOptionChangeListener(new OptionChangedHandler());
    }

    /**
     * Collects template names into one T_TName in three steps: global names from the config
     * server, then user names, then names found in the current job's parameters. Any Throwable is
     * printed and swallowed, so the method never throws and may return a list filled only up to
     * the failing step.
     */
    private T_TName getTemplate()
    {
        // load default config server templatelist
        T_TName theTemplateList = new T_TName();
        try{
            // The config server comes from Finder, and its tree name is lowercased before both
            // FillTempl calls use it.
            CFS_TProxy ctt_con = Finder.getConfigServer();
            String serverName = ctt_con.GetServerTreeName().toLowerCase();

            // The global list is filled before the user list, both from the "TemplateNames"
            // entries of the same server.
            T_TCFS.FillTempl(theTemplateList, ctt_con, serverName, "TemplateNames", "global", null);
            T_TCFS.FillTempl(theTemplateList, ctt_con, serverName, "TemplateNames", "user", null);

            // merge with templates in job parameters
            J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), theTemplateList);
        }catch(Throwable t){
            // Failures only reach the console; the panel is still built with whatever names were
            // gathered, possibly none.
            t.printStackTrace();
        }

        // Returned even after an exception, so callers always get a non-null T_TName.
        return theTemplateList;
    }

    /**
     * Document tab: font handling, stroke outlining, minimum line width, page rotation, form
     * removal and two list tables for setting and stroking page boxes; each control binds one
     * option key of the panel model, and four lockers tie dependent controls to their checkboxes.
     */
    private class DocumentTabPanel extends JPanel
    {
        private TGC_TCheckBox mPreserveFonts;
        private TGC_TComboBox mTextMode;

        private TGC_TCheckBox mOutlineStrokes;
        private TGC_TComboBox mOutlineMode;

        private TGC_TCheckBox mIncreaseLineWidth;
        private TGC_TDistance mMinimumLineWidth;

        private TGC_TCheckBox mRotatePage;
        private TGC_TComboBox mRotationAngle;

        private TGC_TListTable mSetPageBoxes;
        private TGC_TListTable mStrokePageBoxes;

        private TGC_TCheckBox mRemoveForms;

        /**
         * Builds every control, then the layout, then the lockers; the lockers come last because
         * they need references to the boxes and the rotation container that are created in
         * between.
         */
        public DocumentTabPanel()
        {
            setOpaque(false);
            setBorder(new EmptyBorder(10, 0, 0, 0));

            mPreserveFonts = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.PRESERVE_FONTS"), "PRESERVE_FONTS");

            // Option keys in the vector and translated labels in the array pair up by index, so
            // "VECTORIZE" at index 2 is shown with the text of prepress.VECTORIZE; both lists must
            // keep the same order and length.
            mTextMode = new TGC_TComboBox(getModel(), "TEXTMODE", new Vector<String>(Arrays.asList("EMBED_FONTS", "EMBED_AND_RENAME",
                    "VECTORIZE")), new String[] {Loc.translate("prepress.EMBED_FONTS"), Loc.translate("prepress.EMBED_AND_RENAME"),
                            Loc.translate("prepress.VECTORIZE")});
            mTextMode.setDisplayName(Loc.translate("prepress.publishable.TEXTMODE"));

            mOutlineStrokes = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.OUTLINE_STROKES"), "OUTLINE_STROKES");

            mOutlineMode = new TGC_TComboBox(getModel(), "OUTLINE_MODE", new Vector<String>(Arrays.asList("OUTLINE_ALL", "DASH_ONLY")),
                    new String[] {Loc.translate("prepress.OUTLINE_ALL"), Loc.translate("prepress.DASH_ONLY")});
            mOutlineMode.setDisplayName(Loc.translate("prepress.publishable.OUTLINE_MODE"));

            mIncreaseLineWidth = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.INCREASE_LINE_WIDTH"), "INCREASE_LINE_WIDTH");
            // Distance control bound to MINIMUM_LINE_WIDTH; it sits inside increaseLineWidthBox,
            // which is the component that the INCREASE_LINE_WIDTH locker is tied to.
            mMinimumLineWidth = new TGC_TDistance(getModel(), "MINIMUM_LINE_WIDTH", false, true);
            mMinimumLineWidth.setDisplayName(Loc.translate("prepress.publishable.MINIMUM_LINE_WIDTH"));

            mRotatePage = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.ROTATE_PAGE"), "ROTATE_PAGE");
            // The option values here are the Doubles 0.0, 90.0, 180.0 and 270.0 rather than
            // strings, while each label passes integer text such as "90" into the NUMBER_OF_DEGREE
            // translation.
            mRotationAngle = new TGC_TComboBox(getModel(), "ROTATE_PAGE_ANGLE", new Vector<Double>(Arrays.asList(Double.valueOf(0.0), Double.valueOf(90.0),
                    Double.valueOf(180.0), Double.valueOf(270.0))), new String[] {Loc.translate("prepress.NUMBER_OF_DEGREE", Integer.toString(0)),
                            Loc.translate("prepress.NUMBER_OF_DEGREE", Integer.toString(90)),
                            Loc.translate("prepress.NUMBER_OF_DEGREE", Integer.toString(180)),
                            Loc.translate("prepress.NUMBER_OF_DEGREE", Integer.toString(270))});
            // Set to four, the number of angle entries, so the drop-down can list every angle at
            // once.
            mRotationAngle.setMaximumRowCount(4);
            mRotationAngle.setDisplayName(Loc.translate("prepress.publishable.ROTATE_PAGE_ANGLE"));

            // Built ahead of the table so they can be installed on columns 2 and 3; each adapter
            // takes one key out of the row Hashtable and formats it with mDistanceFormat, the
            // signed format, since offsets may be negative.
            SN_TTextTableCellRenderer setPageBoxHorizontalCellRenderer = new SN_TTextTableCellRenderer(mTemplateModel,
                    new TGC_THashtableFormatterAdapter("SET_PAGE_BOX_HORIZONTAL_OFFSET", new BG_TDefaultFormatter(mDistanceFormat)));
            SN_TTextTableCellRenderer setPageBoxVerticalCellRenderer = new SN_TTextTableCellRenderer(mTemplateModel,
                    new TGC_THashtableFormatterAdapter("SET_PAGE_BOX_VERTICAL_OFFSET", new BG_TDefaultFormatter(mDistanceFormat)));

            // Each row of this table is a Hashtable keyed by the SET_PAGE_BOX_* names; rows are
            // created and edited through SetPageBoxesEditor, and inner drag and drop is enabled
            // for this table, as it is for the rename-layer table.
            mSetPageBoxes = new TGC_TListTable(getModel(), "SET_PAGE_BOXES");
            mSetPageBoxes.setInnerDragAndDropEnabled(true);
            mSetPageBoxes.setEditor(new SetPageBoxesEditor());
            // The count of five must match the setColumnName and setCellRenderer calls that
            // follow, which use indexes 0 to 4.
            mSetPageBoxes.setColumnCount(5);
            mSetPageBoxes.setColumnName(0, Loc.translate("prepress.header.setpagebox.ADJUST_PAGE_BOX"));
            mSetPageBoxes.setColumnName(1, Loc.translate("prepress.header.setpagebox.SUMMARY"));
            mSetPageBoxes.setColumnName(2, Loc.translate("prepress.header.setpagebox.HORIZONTAL_OFFSET"));
            mSetPageBoxes.setColumnName(3, Loc.translate("prepress.header.setpagebox.VERTICAL_OFFSET"));
            mSetPageBoxes.setColumnName(4, Loc.translate("prepress.header.setpagebox.APPLY_TO"));

            // Column 0 shows the box type through PrePressFormatter, so a stored "CROP_BOX" is
            // displayed with the text of prepress.CROP_BOX.
            mSetPageBoxes.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter(
                    "SET_PAGE_BOX_BOX_TYPE", new PrePressFormatter())));
            // Column 1 is the only one not wrapped in a single-key adapter:
            // SetPageBoxesSizeFormatter checks for the whole row Hashtable, since it needs the
            // reference box together with either the width and height or the increase values to
            // build its summary.
            mSetPageBoxes.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel, new SetPageBoxesSizeFormatter(new BG_TDefaultFormatter(
                    mDistanceFormat))));
            mSetPageBoxes.setCellRenderer(2, setPageBoxHorizontalCellRenderer);
            mSetPageBoxes.setCellRenderer(3, setPageBoxVerticalCellRenderer);
            // Column 4 uses a plain text renderer without the template model and translates the
            // stored ALL_PAGES, ODD or EVEN key through PrePressFormatter.
            mSetPageBoxes.setCellRenderer(4, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("SET_PAGE_BOX_PAGES", new PrePressFormatter())));

            // The type info is three parallel vectors of keys, labels and type descriptions, ten
            // entries each, where index i of one matches index i of the others; for example index
            // 6 is SET_PAGE_BOX_ALIGNMENT with the nine-entry alignment popup. A new key must be
            // inserted at the same position in all three.
            mSetPageBoxes.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("SET_PAGE_BOX_BOX_TYPE", "SET_PAGE_BOX_REFERENCE_BOX",
                    "SET_PAGE_BOX_WIDTH", "SET_PAGE_BOX_HEIGHT", "SET_PAGE_BOX_INCREASED_WIDTH", "SET_PAGE_BOX_INCREASED_HEIGHT",
                    "SET_PAGE_BOX_ALIGNMENT", "SET_PAGE_BOX_HORIZONTAL_OFFSET", "SET_PAGE_BOX_VERTICAL_OFFSET", "SET_PAGE_BOX_PAGES")),
                    new Vector<String>(Arrays.asList(Loc.translate("prepress.label.setpagebox.PAGE_BOX"), Loc.translate("prepress.label.setpagebox.REFERENCE_BOX"),
                                    Loc.translate("prepress.label.setpagebox.WIDTH"), Loc.translate("prepress.label.setpagebox.HEIGHT"),
                                    Loc.translate("prepress.label.setpagebox.INCREASE_WIDTH"), Loc.translate("prepress.label.setpagebox.INCREASE_HEIGHT"),
                                    Loc.translate("prepress.label.setpagebox.ALIGNMENT"), Loc.translate("prepress.label.setpagebox.HORIZONTAL_OFFSET"),
                                    Loc.translate("prepress.label.setpagebox.VERTICAL_OFFSET"), Loc.translate("prepress.label.setpagebox.PAGES"))),
                    new Vector<AT_ITypeInfo>(Arrays.asList(new AT_ITypeInfo[] {
                            new AT_TPopupType(
                                    new String[] {Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"), Loc.translate("prepress.TRIM_BOX"),
                                            Loc.translate("prepress.BLEED_BOX"), Loc.translate("prepress.ART_BOX")},
                                    new Vector<String>(Arrays.asList("MEDIA_BOX", "CROP_BOX", "TRIM_BOX", "BLEED_BOX", "ART_BOX"))),
                            new AT_TPopupType(new String[] {Loc.translate("prepress.ABSOLUTE"), Loc.translate("prepress.CONTENT"),
                                    Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"), Loc.translate("prepress.TRIM_BOX"),
                                    Loc.translate("prepress.BLEED_BOX"), Loc.translate("prepress.ART_BOX")}, new Vector<String>(Arrays.asList("ABSOLUTE",
                                    "CONTENT", "MEDIA_BOX", "CROP_BOX", "TRIM_BOX", "BLEED_BOX", "ART_BOX"))), new AT_TUnitType(AT_TUnitType.Unit.MM, true),
                            new AT_TUnitType(AT_TUnitType.Unit.MM, true), new AT_TUnitType(AT_TUnitType.Unit.MM, true),
                            new AT_TUnitType(AT_TUnitType.Unit.MM, true),
                            new AT_TPopupType(
                                    new String[] {Loc.translate("prepress.CENTER"), Loc.translate("prepress.LOWER_LEFT"), Loc.translate("prepress.UPPER_LEFT"),
                                            Loc.translate("prepress.LOWER_RIGHT"), Loc.translate("prepress.UPPER_RIGHT"),
                                            Loc.translate("prepress.CENTER_LEFT"), Loc.translate("prepress.CENTER_TOP"),
                                            Loc.translate("prepress.CENTER_RIGHT"), Loc.translate("prepress.CENTER_BOTTOM")},
                                    new Vector<String>(Arrays.asList("CENTER", "LOWER_LEFT", "UPPER_LEFT", "LOWER_RIGHT", "UPPER_RIGHT", "CENTER_LEFT",
                                            "CENTER_TOP", "CENTER_RIGHT", "CENTER_BOTTOM"))), new AT_TUnitType(AT_TUnitType.Unit.MM, true),
                            new AT_TUnitType(AT_TUnitType.Unit.MM, true),
                            new AT_TPopupType(
                                    new String[] {Loc.translate("prepress.ALL_PAGES"), Loc.translate("prepress.ODD"), Loc.translate("prepress.EVEN")},
                                    new Vector<String>(Arrays.asList("ALL_PAGES", "ODD", "EVEN")))}))));

            mSetPageBoxes.setDisplayName(Loc.translate("prepress.publishable.SET_PAGE_BOXES"));

            // The density column formats STROKE_PAGE_BOX_VALUE with the 0 to 1 percent format, and
            // the width column uses the non-negative distance format, the same one the stroke
            // dialog gives its line width field.
            SN_TTextTableCellRenderer strokePageBoxDensityCellRenderer = new SN_TTextTableCellRenderer(mTemplateModel,
                    new TGC_THashtableFormatterAdapter("STROKE_PAGE_BOX_VALUE", new BG_TDefaultFormatter(mPercentFormat)));
            SN_TTextTableCellRenderer strokePageBoxStrokeWidthCellRenderer = new SN_TTextTableCellRenderer(mTemplateModel,
                    new TGC_THashtableFormatterAdapter("STROKE_PAGE_BOX_LINE_WIDTH", new BG_TDefaultFormatter(mPositiveDistanceFormat)));

            // Rows here are Hashtables keyed by the STROKE_PAGE_BOX_* names and are edited through
            // StrokePageBoxesEditor; unlike the set-page-box table, inner drag and drop is not
            // enabled.
            mStrokePageBoxes = new TGC_TListTable(getModel(), "STROKE_PAGE_BOXES");
            mStrokePageBoxes.setEditor(new StrokePageBoxesEditor());
            mStrokePageBoxes.setColumnCount(4);
            mStrokePageBoxes.setColumnName(0, Loc.translate("prepress.header.strokepagebox.OUTLINE_PAGE_BOX"));
            mStrokePageBoxes.setColumnName(1, Loc.translate("prepress.header.strokepagebox.INK"));
            mStrokePageBoxes.setColumnName(2, Loc.translate("prepress.header.strokepagebox.DENSITY"));
            mStrokePageBoxes.setColumnName(3, Loc.translate("prepress.header.strokepagebox.STROKE_WIDTH"));

            // The box type column uses a plain text renderer, so it shows the PrePressFormatter
            // translation without going through the template model.
            mStrokePageBoxes.setCellRenderer(0, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("STROKE_PAGE_BOX_BOX_TYPE",
                    new PrePressFormatter())));
            // The ink column shows the separation name next to a swatch; PageBoxStrokeColorImager
            // reads the R, G and B entries of the same row to pick the colour.
            mStrokePageBoxes.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter(
                    "STROKE_PAGE_BOX_SEPARATION", new BG_TDefaultFormatter()), new PageBoxStrokeColorImager()));
            mStrokePageBoxes.setCellRenderer(2, strokePageBoxDensityCellRenderer);
            mStrokePageBoxes.setCellRenderer(3, strokePageBoxStrokeWidthCellRenderer);

            // Seven keys, labels and types line up by index; R, G and B (indexes 2 to 4) are typed
            // as Double, which matches PageBoxStrokeColorImager drawing a colour only when all
            // three entries are Double and the dialog's defaults storing Double 0.0.
            mStrokePageBoxes.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("STROKE_PAGE_BOX_BOX_TYPE", "STROKE_PAGE_BOX_SEPARATION",
                    "STROKE_PAGE_BOX_R_VALUE", "STROKE_PAGE_BOX_G_VALUE", "STROKE_PAGE_BOX_B_VALUE", "STROKE_PAGE_BOX_VALUE",
                    "STROKE_PAGE_BOX_LINE_WIDTH")), new Vector<String>(Arrays.asList(Loc.translate("prepress.header.strokepagebox.OUTLINE_PAGE_BOX"),
                                    Loc.translate("prepress.header.strokepagebox.INK"), "R", "G", "B",
                                    Loc.translate("prepress.header.strokepagebox.DENSITY"), Loc.translate("prepress.header.strokepagebox.STROKE_WIDTH"))),
                    new Vector<AT_ITypeInfo>(Arrays
                            .asList(new AT_ITypeInfo[] {
                                    new AT_TPopupType(
                                            new String[] {Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"),
                                                    Loc.translate("prepress.TRIM_BOX"), Loc.translate("prepress.BLEED_BOX"),
                                                    Loc.translate("prepress.ART_BOX")},
                                            new Vector<String>(Arrays.asList("MEDIA_BOX", "CROP_BOX", "TRIM_BOX", "BLEED_BOX", "ART_BOX"))),
                                    new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.Double),
                                    new AT_TSimpleType(AT_TSimpleType.Type.Double), new AT_TSimpleType(AT_TSimpleType.Type.Double),
                                    new AT_TUnitType(AT_TUnitType.Unit.Fraction, true), new AT_TUnitType(AT_TUnitType.Unit.MM, true)}))));

            mStrokePageBoxes.setDisplayName(Loc.translate("prepress.publishable.STROKE_PAGE_BOXES"));

            mRemoveForms = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.REMOVE_FORMS"), "REMOVE_FORMS");

            // One group instance is passed to every container on this tab.
            TGC_TParameterGroup defaultGroup = new TGC_TParameterGroup();
            TGC_TParameterBox optimizeDocumentBox = new TGC_TParameterBox();
            optimizeDocumentBox.add(mPreserveFonts);
            optimizeDocumentBox.add(mTextMode);
            TGC_TParameterBox outlineStrokeBox = new TGC_TParameterBox();
            outlineStrokeBox.add(mOutlineStrokes);
            outlineStrokeBox.add(mOutlineMode);
            // The minimum width label and field get their own box so that this inner box alone can
            // be tied to INCREASE_LINE_WIDTH below, while the checkbox beside it in
            // increaseLineWidthTypeBox stays outside the locked part.
            TGC_TParameterBox increaseLineWidthBox = new TGC_TParameterBox();
            increaseLineWidthBox.add(new JLabel(Loc.translate("prepress.label.MINIMUM_LINE_WIDTH")));
            increaseLineWidthBox.add(Box.createHorizontalStrut(5));
            increaseLineWidthBox.add(mMinimumLineWidth);
            TGC_TParameterBox increaseLineWidthTypeBox = new TGC_TParameterBox();
            increaseLineWidthTypeBox.add(mIncreaseLineWidth);
            increaseLineWidthTypeBox.add(Box.createHorizontalStrut(25));
            increaseLineWidthTypeBox.add(increaseLineWidthBox);
            // Kept in a variable because the ROTATE_PAGE locker at the end of the constructor
            // needs a reference to this container.
            TGC_TParameterContainer rotationAngleContainer = new TGC_TParameterContainer(defaultGroup, mRotationAngle,
                    Loc.translate("prepress.label.ROTATE_PAGE_ANGLE"));

            setBorder(new EmptyBorder(8, 20, 20, 20));
            // The vertical BoxLayout stacks rows in add order; the final vertical glue takes any
            // extra height so the rows stay together at the top of the tab.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            add(new TGC_TParameterContainer(defaultGroup, optimizeDocumentBox, Loc.translate("prepress.label.OPTIMIZE_DOCUMENT")));
            add(new TGC_TParameterContainer(defaultGroup, mRotatePage));
            add(new TGC_TParameterContainer(defaultGroup, mRemoveForms));
            add(new TGC_TParameterContainer(defaultGroup, outlineStrokeBox));
            add(new TGC_TParameterContainer(defaultGroup, increaseLineWidthTypeBox));
            add(new TGC_TParameterSeparator());
            add(rotationAngleContainer);
            add(new TGC_TParameterSeparator());
            add(Box.createVerticalStrut(10));
            add(mSetPageBoxes);
            add(Box.createVerticalStrut(20));
            add(mStrokePageBoxes);
            add(Box.createVerticalGlue());

            // Each locker ties a dependent control to a checkbox key and the value Boolean.FALSE,
            // and mParameterManager.update applies them; the checkboxes themselves are not
            // registered, so they remain usable regardless of the values.
            mParameterManager.addLocker(mTextMode, new TGC_TParameterLocker(getModel(), "PRESERVE_FONTS", Boolean.FALSE));
            mParameterManager.addLocker(mOutlineMode, new TGC_TParameterLocker(getModel(), "OUTLINE_STROKES", Boolean.FALSE));
            mParameterManager.addLocker(increaseLineWidthBox, new TGC_TParameterLocker(getModel(), "INCREASE_LINE_WIDTH", Boolean.FALSE));
            // The whole rotation container, label included, is registered here rather than only
            // the combo.
            mParameterManager.addLocker(rotationAngleContainer, new TGC_TParameterLocker(getModel(), "ROTATE_PAGE", Boolean.FALSE));
        }

        /**
         * Pulls every control's value from the model; the parameter manager is not called here
         * because PrePress_Panel.update runs it once after all three tabs.
         */
        public void update()
        {
            mPreserveFonts.update();
            mTextMode.update();
            mOutlineStrokes.update();
            mOutlineMode.update();
            mIncreaseLineWidth.update();
            mMinimumLineWidth.update();
            mRotatePage.update();
            mRotationAngle.update();
            mSetPageBoxes.update();
            mStrokePageBoxes.update();
            mRemoveForms.update();
        }
    }

    /**
     * Layers tab: an info text, a rename table, remove and keep template lists side by side, an
     * add list and a printability combo; it registers no lockers or revealers, so all of its
     * controls stay available at all times.
     */
    private class LayersTabPanel extends JPanel
    {
        private TGC_TListTable mRenameLayers;
        private TGC_TTemplateList mRemoveLayers;
        private TGC_TTemplateList mKeepLayers;
        private TGC_TTemplateList mAddLayers;
        private TGC_TComboBox mUpdateLayerPrintability;

        /**
         * Constructor for LayersTab
         */
        public LayersTabPanel()
        {
            setOpaque(false);
            setBorder(new EmptyBorder(10, 0, 0, 0));

            // The text area serves as a read-only wrapped label: not editable, not focusable,
            // transparent and without a border, wrapping at word boundaries.
            JTextArea layerActionsInfo = new JTextArea(Loc.translate("prepress.info.LAYER_ACTIONS"));
            layerActionsInfo.setOpaque(false);
            layerActionsInfo.setEditable(false);
            layerActionsInfo.setFocusable(false);
            // Requests the small size variant from look and feels that honour the
            // JComponent.sizeVariant client property; the DeviceN info label on the images tab
            // uses the same setting.
            layerActionsInfo.putClientProperty("JComponent.sizeVariant", "small");
            layerActionsInfo.setLineWrap(true);
            layerActionsInfo.setWrapStyleWord(true);
            layerActionsInfo.setBorder(new EmptyBorder(0, 0, 0, 0));

            // Rows are Hashtables holding RENAME_LAYER_FROM and RENAME_LAYER_TO, created and
            // edited by RenameLayerDialog through RenameLayerEditor, and both columns render their
            // key with the template model.
            mRenameLayers = new TGC_TListTable(getModel(), "RENAME_LAYERS");
            mRenameLayers.setInnerDragAndDropEnabled(true);
            mRenameLayers.setEditor(new RenameLayerEditor());
            mRenameLayers.setColumnCount(2);
            mRenameLayers.setColumnName(0, Loc.translate("prepress.header.renamelayer.OLD_LAYER_NAME"));
            mRenameLayers.setColumnName(1, Loc.translate("prepress.header.renamelayer.NEW_LAYER_NAME"));
            mRenameLayers.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("RENAME_LAYER_FROM",
                    new TGC_TTextFieldFormatter())));
            mRenameLayers.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("RENAME_LAYER_TO",
                    new TGC_TTextFieldFormatter())));

            // Two keys, two labels and two smart-text types in the same order as the two columns.
            mRenameLayers.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("RENAME_LAYER_FROM", "RENAME_LAYER_TO")), new Vector<String>(
                    Arrays.asList(Loc.translate("prepress.header.renamelayer.OLD_LAYER_NAME"), Loc.translate("prepress.header.renamelayer.NEW_LAYER_NAME"))),
                    new Vector<AT_ITypeInfo>(Arrays.asList(new AT_ITypeInfo[] {new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
                            new AT_TSimpleType(AT_TSimpleType.Type.SmartText)}))));

            mRenameLayers.setDisplayName(Loc.translate("prepress.publishable.RENAME_LAYERS"));

            // The remove, keep and add lists share the template model, so names gathered by
            // getTemplate are available in each; all three get a preferred width of 250.
            mRemoveLayers = new TGC_TTemplateList(getModel(), "REMOVE_LAYERS", mTemplateModel);
            mRemoveLayers.setPreferredWidth(250);
            mRemoveLayers.setIllegalCharacterSet(mTemplateIllegalCharacterSet);
            mRemoveLayers.setDisplayName(Loc.translate("prepress.publishable.REMOVE_LAYERS"));

            mKeepLayers = new TGC_TTemplateList(getModel(), "KEEP_LAYERS", mTemplateModel);
            mKeepLayers.setPreferredWidth(250);
            mKeepLayers.setIllegalCharacterSet(mTemplateIllegalCharacterSet);
            mKeepLayers.setDisplayName(Loc.translate("prepress.publishable.KEEP_LAYERS"));

            // The add list enables inner drag and drop and, unlike the remove and keep lists, is
            // not given mTemplateIllegalCharacterSet.
            mAddLayers = new TGC_TTemplateList(getModel(), "ADD_LAYERS", mTemplateModel);
            mAddLayers.setPreferredWidth(250);
            mAddLayers.setInnerDragAndDropEnabled(true);
            mAddLayers.setDisplayName(Loc.translate("prepress.publishable.ADD_LAYERS"));

            // The three printability keys pair by index with the three translated labels, as in
            // every other combo here.
            mUpdateLayerPrintability = new TGC_TComboBox(getModel(), "UPDATE_LAYER_PRINTABILITY", new Vector<String>(Arrays.asList(
                    "DONT_CHANGE_LAYER_PRINTABILITY", "MAKE_ALL_LAYERS_PRINTABLE", "REMOVE_NON_PRINTABLE_LAYERS")), new String[] {
                            Loc.translate("prepress.DONT_CHANGE_LAYER_PRINTABILITY"), Loc.translate("prepress.MAKE_ALL_LAYERS_PRINTABLE"),
                            Loc.translate("prepress.REMOVE_NON_PRINTABLE_LAYERS")});
            mUpdateLayerPrintability.setDisplayName(Loc.translate("prepress.publishable.UPDATE_LAYER_PRINTABILITY"));

            JPanel action1Panel = new JPanel();
            action1Panel.setOpaque(false);
            action1Panel.setLayout(new BorderLayout());
            action1Panel.add(new JLabel(Loc.translate("prepress.action.RENAME_LAYERS")), BorderLayout.NORTH);
            action1Panel.add(mRenameLayers, BorderLayout.CENTER);

            JPanel action2LeftPanel = new JPanel();
            action2LeftPanel.setOpaque(false);
            action2LeftPanel.setLayout(new BorderLayout());
            action2LeftPanel.add(new JLabel(Loc.translate("prepress.action.REMOVE_LAYERS")), BorderLayout.NORTH);
            action2LeftPanel.add(mRemoveLayers, BorderLayout.CENTER);

            JPanel action2RightPanel = new JPanel();
            action2RightPanel.setOpaque(false);
            action2RightPanel.setLayout(new BorderLayout());
            action2RightPanel.add(new JLabel(Loc.translate("prepress.action.KEEP_LAYERS")), BorderLayout.NORTH);
            action2RightPanel.add(mKeepLayers, BorderLayout.CENTER);

            // Places the remove panel and the keep panel side by side with a 10 pixel gap inside a
            // single labelled container.
            TGC_TParameterBox action2InnerBox = new TGC_TParameterBox();
            action2InnerBox.add(action2LeftPanel);
            action2InnerBox.add(Box.createHorizontalStrut(10));
            action2InnerBox.add(action2RightPanel);

            JPanel action3Panel = new JPanel();
            action3Panel.setOpaque(false);
            action3Panel.setLayout(new BorderLayout());
            action3Panel.add(new JLabel(Loc.translate("prepress.action.ADD_LAYERS")), BorderLayout.NORTH);
            action3Panel.add(mAddLayers, BorderLayout.CENTER);

            // Shared by all containers on this tab.
            TGC_TParameterGroup defaultGroup = new TGC_TParameterGroup();
            TGC_TParameterContainer action1Container = new TGC_TParameterContainer(defaultGroup, action1Panel, Loc.translate("prepress.label.ACTION_ONE"),
                    true);
            // Top alignment keeps each action label level with the first line of its multi-row
            // content instead of centred beside it; the same is done for actions two and three.
            action1Container.getLabel().setVerticalAlignment(JLabel.TOP);
            TGC_TParameterContainer action2Container = new TGC_TParameterContainer(defaultGroup, action2InnerBox, Loc.translate("prepress.label.ACTION_TWO"));
            action2Container.getLabel().setVerticalAlignment(JLabel.TOP);
            TGC_TParameterContainer action3Container = new TGC_TParameterContainer(defaultGroup, action3Panel, Loc.translate("prepress.label.ACTION_THREE"));
            action3Container.getLabel().setVerticalAlignment(JLabel.TOP);

            setBorder(new EmptyBorder(8, 20, 20, 20));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            // The info text container passes a null label, so the text occupies the row without a
            // caption.
            add(new TGC_TParameterContainer(defaultGroup, layerActionsInfo, null, true));
            add(action1Container);
            add(action2Container);
            add(action3Container);
            add(new TGC_TParameterSeparator());
            add(new TGC_TParameterContainer(defaultGroup, mUpdateLayerPrintability, Loc.translate("prepress.label.UPDATE_LAYER_PRINTABILITY")));
            add(Box.createVerticalGlue());
        }

        public void update()
        {
            mRenameLayers.update();
            mRemoveLayers.update();
            mKeepLayers.update();
            mAddLayers.update();
            mUpdateLayerPrintability.update();
        }
    }

    /**
     * Images tab: downsampling thresholds, cropping of images and recompression choices per image
     * type. Containers are locked by the DOWNSAMPLE_IMAGES, CROP_IMAGES and RECOMPRESS_IMAGE_DATA
     * checkboxes, and each JPEG quality box is revealed by its compression choice.
     */
    private class ImagesTabPanel extends JPanel
    {
        private TGC_TCheckBox mDownSampleImages;
        private TGC_TFormattedTemplateTextField mMaxBitmapResolution;
        private TGC_TFormattedTemplateTextField mMaxContoneResolution;
        private TGC_TFormattedTemplateTextField mBitmapDownSampleResolution;
        private TGC_TFormattedTemplateTextField mContoneDownSampleResolution;

        private TGC_TCheckBox mCropImages;
        private TGC_NumericUnitEditField mCombineCroppedImagesThreshold;

        private TGC_TCheckBox mRecompressImageData;
        private TGC_TComboBox mCompressionForColorImages;
        private TGC_TComboBox mJPEGQualityForColorImages;
        private TGC_TComboBox mCompressionForDeviceNImages;
        private TGC_TComboBox mCompressionForGrayScaleImages;
        private TGC_TComboBox mJPEGQualityForGrayScaleImages;
        private TGC_TComboBox mCompressionForMaskImages;
        private TGC_TComboBox mJPEGQualityForMaskImages;
        private TGC_TComboBox mCompressionForBitmapImages;

        /**
         * Constructor for ImagesTab.
         */
        public ImagesTabPanel()
        {
            setOpaque(false);
            setBorder(new EmptyBorder(10, 0, 0, 0));

            mDownSampleImages = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.DOWNSAMPLE_IMAGES"), "DOWNSAMPLE_IMAGES");

            // MAX_BITMAP_RESOLUTION
            mMaxBitmapResolution = new TGC_TFormattedTemplateTextField(getModel(), "MAX_BITMAP_RESOLUTION", mTemplateModel);
            // The display-name key is built by concatenation, giving
            // "prepress.publishable.MAX_BITMAP_RESOLUTION"; the other three resolution fields
            // follow the same pattern with their own keys.
            mMaxBitmapResolution.setDisplayName(Loc.translate("prepress.publishable." + "MAX_BITMAP_RESOLUTION"));
            // All four resolution fields share mResolutionFormat, five columns and the PPI unit
            // type, so a change to the resolution format affects all of them together.
            mMaxBitmapResolution.setFormat(mResolutionFormat);
            mMaxBitmapResolution.setColumns(5);
            mMaxBitmapResolution.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.PPI, true));

            // MAX_CONTONE_RESOLUTION
            mMaxContoneResolution = new TGC_TFormattedTemplateTextField(getModel(), "MAX_CONTONE_RESOLUTION", mTemplateModel);
            mMaxContoneResolution.setDisplayName(Loc.translate("prepress.publishable." + "MAX_CONTONE_RESOLUTION"));
            mMaxContoneResolution.setFormat(mResolutionFormat);
            mMaxContoneResolution.setColumns(5);
            mMaxContoneResolution.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.PPI, true));

            // BITMAP_DOWNSAMPLE_RESOLUTION
            mBitmapDownSampleResolution = new TGC_TFormattedTemplateTextField(getModel(), "BITMAP_DOWNSAMPLE_RESOLUTION", mTemplateModel);
            mBitmapDownSampleResolution.setDisplayName(Loc.translate("prepress.publishable." + "BITMAP_DOWNSAMPLE_RESOLUTION"));
            mBitmapDownSampleResolution.setFormat(mResolutionFormat);
            mBitmapDownSampleResolution.setColumns(5);
            mBitmapDownSampleResolution.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.PPI, true));

            // CONTONE_DOWNSAMPLE_RESOLUTION
            mContoneDownSampleResolution = new TGC_TFormattedTemplateTextField(getModel(), "CONTONE_DOWNSAMPLE_RESOLUTION", mTemplateModel);
            mContoneDownSampleResolution.setDisplayName(Loc.translate("prepress.publishable." + "CONTONE_DOWNSAMPLE_RESOLUTION"));
            mContoneDownSampleResolution.setFormat(mResolutionFormat);
            mContoneDownSampleResolution.setColumns(5);
            mContoneDownSampleResolution.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.PPI, true));

            // Checkbox for CROP_IMAGES; its value drives the locker on the threshold container
            // registered at the end of the constructor.
            mCropImages = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.CROP_IMAGES"), "CROP_IMAGES");
            // Unlike the other numeric fields, this one gets no template model (null third
            // argument) and takes its unit pair from PERCENT_UNITS.
            mCombineCroppedImagesThreshold = new TGC_NumericUnitEditField(getModel(), "COMBINE_CROPPED_IMAGES_THRESHOLD", null, PERCENT_UNITS);
            mCombineCroppedImagesThreshold.setDisplayName(Loc.translate("prepress.publishable.COMBINE_CROPPED_IMAGES_THRESHOLD"));

            mRecompressImageData = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.RECOMPRESS_IMAGE_DATA"), "RECOMPRESS_IMAGE_DATA");

            // JPEG and ZIP keys pair with their translated labels; the value "JPEG" is also what
            // the revealer for jpegQualityColorBox compares against.
            mCompressionForColorImages = new TGC_TComboBox(getModel(), "COMPRESSION_FOR_COLOR_IMAGES", new Vector<String>(Arrays.asList("JPEG", "ZIP")),
                    new String[] {Loc.translate("prepress.JPEG"), Loc.translate("prepress.ZIP")});
            mCompressionForColorImages.setDisplayName(Loc.translate("prepress.publishable.COMPRESSION_FOR_COLOR_IMAGES"));

            mJPEGQualityForColorImages = new TGC_TComboBox(getModel(), "JPEG_QUALITY_FOR_COLOR_IMAGES", new Vector<String>(Arrays.asList("MINIMUM",
                    "LOW", "MEDIUM", "HIGH")), new String[] {Loc.translate("prepress.MINIMUM"), Loc.translate("prepress.LOW"),
                            Loc.translate("prepress.MEDIUM"), Loc.translate("prepress.HIGH")});
            mJPEGQualityForColorImages.setDisplayName(Loc.translate("prepress.publishable.JPEG_QUALITY_FOR_COLOR_IMAGES"));

            // DeviceN images offer only one compression key, ZIP.
            mCompressionForDeviceNImages = new TGC_TComboBox(getModel(), "COMPRESSION_FOR_DEVICE_N_IMAGES", new Vector<String>(Arrays.asList("ZIP")),
                    new String[] {Loc.translate("prepress.ZIP")});
            mCompressionForDeviceNImages.setDisplayName(Loc.translate("prepress.publishable.COMPRESSION_FOR_DEVICE_N_IMAGES"));

            mCompressionForGrayScaleImages = new TGC_TComboBox(getModel(), "COMPRESSION_FOR_GRAYSCALE_IMAGES", new Vector<String>(Arrays.asList("JPEG",
                    "ZIP")), new String[] {Loc.translate("prepress.JPEG"), Loc.translate("prepress.ZIP")});
            mCompressionForGrayScaleImages.setDisplayName(Loc.translate("prepress.publishable.COMPRESSION_FOR_GRAYSCALE_IMAGES"));

            mJPEGQualityForGrayScaleImages = new TGC_TComboBox(getModel(), "JPEG_QUALITY_FOR_GRAYSCALE_IMAGES", new Vector<String>(Arrays.asList("MINIMUM",
                    "LOW", "MEDIUM", "HIGH")), new String[] {Loc.translate("prepress.MINIMUM"), Loc.translate("prepress.LOW"),
                            Loc.translate("prepress.MEDIUM"), Loc.translate("prepress.HIGH")});
            mJPEGQualityForGrayScaleImages.setDisplayName(Loc.translate("prepress.publishable.JPEG_QUALITY_FOR_GRAYSCALE_IMAGES"));

            mCompressionForMaskImages = new TGC_TComboBox(getModel(), "COMPRESSION_FOR_MASK_IMAGES", new Vector<String>(Arrays.asList("JPEG", "ZIP")),
                    new String[] {Loc.translate("prepress.JPEG"), Loc.translate("prepress.ZIP")});
            mCompressionForMaskImages.setDisplayName(Loc.translate("prepress.publishable.COMPRESSION_FOR_MASK_IMAGES"));

            mJPEGQualityForMaskImages = new TGC_TComboBox(getModel(), "JPEG_QUALITY_FOR_MASK_IMAGES", new Vector<String>(Arrays.asList("MINIMUM", "LOW",
                    "MEDIUM", "HIGH")), new String[] {Loc.translate("prepress.MINIMUM"), Loc.translate("prepress.LOW"),
                            Loc.translate("prepress.MEDIUM"), Loc.translate("prepress.HIGH")});
            mJPEGQualityForMaskImages.setDisplayName(Loc.translate("prepress.publishable.JPEG_QUALITY_FOR_MASK_IMAGES"));

            // Bitmap images have their own set of four keys, and no JPEG quality control is paired
            // with them.
            mCompressionForBitmapImages = new TGC_TComboBox(getModel(), "COMPRESSION_FOR_BITMAP_IMAGES", new Vector<String>(Arrays.asList("CCITT_GROUP_3",
                    "CCITT_GROUP_4", "ZIP", "RUN_LENGTH")), new String[] {Loc.translate("prepress.CCITT_GROUP_3"), Loc.translate("prepress.CCITT_GROUP_4"),
                            Loc.translate("prepress.ZIP"), Loc.translate("prepress.RUN_LENGTH")});
            mCompressionForBitmapImages.setDisplayName(Loc.translate("prepress.publishable.COMPRESSION_FOR_BITMAP_IMAGES"));

            // CREATE CONTAINERS
            TGC_TParameterGroup defaultGroup = new TGC_TParameterGroup(true);

            // Builds a sentence row: the downsample target field first, then the "if resolution
            // above" text, then the maximum resolution field, so the target field comes first even
            // though the box is named after the maximum.
            TGC_TParameterBox maxBitmapResolutionBox = new TGC_TParameterBox();
            maxBitmapResolutionBox.add(mBitmapDownSampleResolution);
            maxBitmapResolutionBox.add(new JLabel(Loc.translate("prepress.sentence.IF_RESOLUTION_ABOVE") + " "));
            maxBitmapResolutionBox.add(mMaxBitmapResolution);

            TGC_TParameterBox maxContoneResolutionBox = new TGC_TParameterBox();
            maxContoneResolutionBox.add(mContoneDownSampleResolution);
            maxContoneResolutionBox.add(new JLabel(Loc.translate("prepress.sentence.IF_RESOLUTION_ABOVE") + " "));
            maxContoneResolutionBox.add(mMaxContoneResolution);
            // The threshold field is followed by a label with a leading space, forming a sentence
            // with the container label SPLIT_IMAGE_AREAS.
            TGC_TParameterBox combineCroppedImagesThresholdBox = new TGC_TParameterBox();
            combineCroppedImagesThresholdBox.add(mCombineCroppedImagesThreshold);
            combineCroppedImagesThresholdBox.add(new JLabel(" " + Loc.translate("prepress.sentence.OF_IMAGES_IS_CLIPPED_AWAY")));

            TGC_TParameterBox jpegQualityColorBox = new TGC_TParameterBox();
            jpegQualityColorBox.add(new JLabel(Loc.translate("prepress.label.JPEG_QUALITY_FOR_COLOR_IMAGES")));
            jpegQualityColorBox.add(Box.createHorizontalStrut(5));
            jpegQualityColorBox.add(mJPEGQualityForColorImages);

            // Each compression box holds its combo, a 15 pixel strut and the JPEG quality box; the
            // nesting lets RECOMPRESS_IMAGE_DATA lock the whole container while only the inner
            // quality box depends on the compression choice.
            TGC_TParameterBox compressionForColorImagesBox = new TGC_TParameterBox();
            compressionForColorImagesBox.add(mCompressionForColorImages);
            compressionForColorImagesBox.add(Box.createHorizontalStrut(15));
            compressionForColorImagesBox.add(jpegQualityColorBox);

            TGC_TParameterBox jpegQualityGrayScaleBox = new TGC_TParameterBox();
            jpegQualityGrayScaleBox.add(new JLabel(Loc.translate("prepress.label.JPEG_QUALITY_FOR_GRAYSCALE_IMAGES")));
            jpegQualityGrayScaleBox.add(Box.createHorizontalStrut(5));
            jpegQualityGrayScaleBox.add(mJPEGQualityForGrayScaleImages);

            TGC_TParameterBox compressionForGrayscaleImagesBox = new TGC_TParameterBox();
            compressionForGrayscaleImagesBox.add(mCompressionForGrayScaleImages);
            compressionForGrayscaleImagesBox.add(Box.createHorizontalStrut(15));
            compressionForGrayscaleImagesBox.add(jpegQualityGrayScaleBox);

            TGC_TParameterBox jpegQualityMaskBox = new TGC_TParameterBox();
            jpegQualityMaskBox.add(new JLabel(Loc.translate("prepress.label.JPEG_QUALITY_FOR_MASK_IMAGES")));
            jpegQualityMaskBox.add(Box.createHorizontalStrut(5));
            jpegQualityMaskBox.add(mJPEGQualityForMaskImages);

            TGC_TParameterBox compressionForMaskImagesBox = new TGC_TParameterBox();
            compressionForMaskImagesBox.add(mCompressionForMaskImages);
            compressionForMaskImagesBox.add(Box.createHorizontalStrut(15));
            compressionForMaskImagesBox.add(jpegQualityMaskBox);

            // Small-variant label placed in its own container, which the RECOMPRESS_IMAGE_DATA
            // locker also covers.
            JLabel deviceNInfo = new JLabel(Loc.translate("prepress.info.QUALITY_FOR_DEVICE_N_IMAGES"));
            deviceNInfo.putClientProperty("JComponent.sizeVariant", "small");

            // Both downsample containers pass true as a fourth argument, as the action-one
            // container on the layers tab does.
            TGC_TParameterContainer maxBitmapResolutionContainer = new TGC_TParameterContainer(defaultGroup, maxBitmapResolutionBox,
                    Loc.translate("prepress.sentence.DOWNSAMPLE_BITMAP_IMAGES_TO"), true);
            TGC_TParameterContainer maxContoneResolutionContainer = new TGC_TParameterContainer(defaultGroup, maxContoneResolutionBox,
                    Loc.translate("prepress.sentence.DOWNSAMPLE_CONTONE_IMAGES_TO"), true);
            TGC_TParameterContainer combineCroppedImagesThresholdContainer = new TGC_TParameterContainer(defaultGroup,
                    combineCroppedImagesThresholdBox, Loc.translate("prepress.sentence.SPLIT_IMAGE_AREAS"));
            TGC_TParameterContainer jpegQualityColorContainer = new TGC_TParameterContainer(defaultGroup, compressionForColorImagesBox,
                    Loc.translate("prepress.label.COMPRESSION_FOR_COLOR_IMAGES"));
            TGC_TParameterContainer jpegQualityGrayScaleContainer = new TGC_TParameterContainer(defaultGroup, compressionForGrayscaleImagesBox,
                    Loc.translate("prepress.label.COMPRESSION_FOR_GRAYSCALE_IMAGES"));
            TGC_TParameterContainer jpegQualityMaskContainer = new TGC_TParameterContainer(defaultGroup, compressionForMaskImagesBox,
                    Loc.translate("prepress.label.COMPRESSION_FOR_MASK_IMAGES"));
            TGC_TParameterContainer compressionForBitmapImagesContainer = new TGC_TParameterContainer(defaultGroup, mCompressionForBitmapImages,
                    Loc.translate("prepress.label.COMPRESSION_FOR_BITMAP_IMAGES"));
            TGC_TParameterContainer deviceNInfoContainer = new TGC_TParameterContainer(defaultGroup, deviceNInfo);

            // ADD COMPONENTS
            setBorder(new EmptyBorder(8, 20, 20, 20));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // Rows are added in three sections separated by separators: downsampling, cropping,
            // recompression, ending with vertical glue.
            add(new TGC_TParameterContainer(defaultGroup, mDownSampleImages));
            add(maxBitmapResolutionContainer);
            add(maxContoneResolutionContainer);
            add(new TGC_TParameterSeparator());
            add(new TGC_TParameterContainer(defaultGroup, mCropImages));
            add(combineCroppedImagesThresholdContainer);
            add(new TGC_TParameterSeparator());
            add(new TGC_TParameterContainer(defaultGroup, mRecompressImageData));
            add(jpegQualityColorContainer);
            add(jpegQualityGrayScaleContainer);
            add(jpegQualityMaskContainer);
            add(compressionForBitmapImagesContainer);
            add(deviceNInfoContainer);
            add(Box.createVerticalGlue());

            // ADD LOCKERS & REVEALERS
            mParameterManager.addLocker(maxBitmapResolutionContainer, new TGC_TParameterLocker(getModel(), "DOWNSAMPLE_IMAGES", Boolean.FALSE));
            // Both downsample containers follow the same DOWNSAMPLE_IMAGES checkbox, each through
            // its own locker instance.
            mParameterManager.addLocker(maxContoneResolutionContainer, new TGC_TParameterLocker(getModel(), "DOWNSAMPLE_IMAGES", Boolean.FALSE));
            mParameterManager.addLocker(combineCroppedImagesThresholdContainer, new TGC_TParameterLocker(getModel(), "CROP_IMAGES", Boolean.FALSE));
            // Five containers follow RECOMPRESS_IMAGE_DATA: color, grayscale, mask, bitmap and the
            // DeviceN info row.
            mParameterManager.addLocker(jpegQualityColorContainer, new TGC_TParameterLocker(getModel(), "RECOMPRESS_IMAGE_DATA", Boolean.FALSE));
            mParameterManager.addLocker(jpegQualityGrayScaleContainer, new TGC_TParameterLocker(getModel(), "RECOMPRESS_IMAGE_DATA", Boolean.FALSE));
            mParameterManager.addLocker(jpegQualityMaskContainer, new TGC_TParameterLocker(getModel(), "RECOMPRESS_IMAGE_DATA", Boolean.FALSE));
            mParameterManager.addLocker(compressionForBitmapImagesContainer, new TGC_TParameterLocker(getModel(), "RECOMPRESS_IMAGE_DATA", Boolean.FALSE));
            mParameterManager.addLocker(deviceNInfoContainer, new TGC_TParameterLocker(getModel(), "RECOMPRESS_IMAGE_DATA", Boolean.FALSE));

            // Revealers compare against the stored key "JPEG", not the translated label; for
            // example, choosing ZIP for COMPRESSION_FOR_COLOR_IMAGES changes the value this
            // revealer tests for jpegQualityColorBox.
            mParameterManager.addRevealer(jpegQualityColorBox, new TGC_TParameterRevealer(getModel(), "COMPRESSION_FOR_COLOR_IMAGES", "JPEG"));
            mParameterManager.addRevealer(jpegQualityGrayScaleBox, new TGC_TParameterRevealer(getModel(), "COMPRESSION_FOR_GRAYSCALE_IMAGES", "JPEG"));
            mParameterManager.addRevealer(jpegQualityMaskBox, new TGC_TParameterRevealer(getModel(), "COMPRESSION_FOR_MASK_IMAGES", "JPEG"));
        }

        /**
         * Refreshes every control of this tab, including the DeviceN combo, from the model.
         */
        public void update()
        {
            mDownSampleImages.update();
            mMaxBitmapResolution.update();
            mMaxContoneResolution.update();
            mBitmapDownSampleResolution.update();
            mContoneDownSampleResolution.update();
            mCropImages.update();
            mCombineCroppedImagesThreshold.update();
            mRecompressImageData.update();
            mCompressionForColorImages.update();
            mJPEGQualityForColorImages.update();
            mCompressionForDeviceNImages.update();
            mCompressionForGrayScaleImages.update();
            mJPEGQualityForGrayScaleImages.update();
            mCompressionForMaskImages.update();
            mJPEGQualityForMaskImages.update();
            mCompressionForBitmapImages.update();
        }
    }

    /**
     * Connects the SET_PAGE_BOXES table to SetPageBoxesDialog: the table passes a row Hashtable,
     * and the dialog builds a default row when that tuple is null; the result is read back through
     * getValue after the dialog closes.
     */
    private class SetPageBoxesEditor implements TGC_TListTable.Editor
    {
        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getDialog(Window, Hashtable)
         */
        public JDialog getDialog(Window window, Hashtable<String, Object> tuple)
        {
            // The owner is expected to be a JDialog or a JFrame, because the else branch casts to
            // JFrame; the cast selects which BG_TOptionDialog super constructor the dialog uses.
            if (window instanceof JDialog)
            {
                return new SetPageBoxesDialog((JDialog) window, tuple);
            }
            else
            {
                return new SetPageBoxesDialog((JFrame) window, tuple);
            }
        }

        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getValue(JDialog)
         */
        public Hashtable<String, Object> getValue(JDialog dialog)
        {
            // Returns null for any dialog this editor did not create, and also for a cancelled
            // dialog, because cancel clears its value.
            if (dialog instanceof SetPageBoxesDialog)
            {
                return ((SetPageBoxesDialog) dialog).getValue();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Modal dialog editing one set-page-box row. It wraps the row Hashtable in a
     * TGF_TOptionsAdapter, binds ten controls to its keys, and uses its own parameter manager to
     * tie the width and height fields to a revealer and the increase fields to a concealer, both
     * keyed on SET_PAGE_BOX_REFERENCE_BOX and ABSOLUTE.
     */
    private class SetPageBoxesDialog extends BG_TOptionDialog
    {

        /**
         * The row being edited: the caller's tuple or a new default row from initialize; cancel
         * sets it to null so the editor gets null back.
         */
        private Hashtable<String, Object> mValue;

        /**
         * Kept apart from the panel's mParameterManager so this dialog's revealers follow only
         * this dialog's adapter and are rerun only by its own listener.
         */
        private TGC_TParameterManager mSetPageBoxesManager = new TGC_TParameterManager();

        private TGC_TComboBox mSetPageBoxBoxType;
        private TGC_TComboBox mSetPageBoxReferenceBox;
        private TGC_TFormattedTemplateTextField mSetPageBoxWidth;
        private TGC_TFormattedTemplateTextField mSetPageBoxHeight;
        private TGC_TFormattedTemplateTextField mSetPageBoxIncreasedWidth;
        private TGC_TFormattedTemplateTextField mSetPageBoxIncreasedHeight;
        private TGC_TComboBox mSetPageBoxAlignment;
        private TGC_TFormattedTemplateTextField mSetPageBoxHorizontalOffset;
        private TGC_TFormattedTemplateTextField mSetPageBoxVerticalOffset;
        private TGC_TComboBox mSetPageBoxPages;

        /**
         * Constructor for SetPageBoxesDialog.
         * 
         * @param ownerDialog
         * @param tuple
         */
        public SetPageBoxesDialog(JDialog ownerDialog, Hashtable<String, Object> tuple)
        {
            super(ownerDialog);
            initialize(tuple);
        }

        /**
         * Constructor for SetPageBoxesDialog.
         * 
         * @param ownerFrame
         * @param tuple
         */
        public SetPageBoxesDialog(JFrame ownerFrame, Hashtable<String, Object> tuple)
        {
            super(ownerFrame);
            initialize(tuple);
        }

        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#cancel()
         */
        @Override
        public void cancel()
        {
            // Cleared before super.cancel so that anything reading getValue once the dialog has
            // closed sees null rather than the partly edited row.
            mValue = null;
            super.cancel();
        }

        /**
         * Sets up a modal dialog around mValue: fills defaults for a new row, binds controls
         * through one adapter, lays them out, applies the initial values and reveal state, then
         * sizes and places the dialog and finally starts listening for changes.
         */
        private void initialize(Hashtable<String, Object> tuple)
        {
            setModal(true);
            setTitle(Loc.translate("prepress.setpagebox.TITLE"));

            // For an existing row the caller's Hashtable object itself is kept, so getValue
            // returns that same object.
            mValue = tuple;

            // A null tuple means a new row; its defaults are MEDIA_BOX, ABSOLUTE, CENTER and
            // ALL_PAGES, which are all keys in the matching combos, and sizes and offsets stored
            // as the string "0", the form SetPageBoxesSizeFormatter casts to String.
            if (mValue == null)
            {
                mValue = new Hashtable<String, Object>();
                mValue.put("SET_PAGE_BOX_BOX_TYPE", "MEDIA_BOX");
                mValue.put("SET_PAGE_BOX_REFERENCE_BOX", "ABSOLUTE");
                mValue.put("SET_PAGE_BOX_WIDTH", "0");
                mValue.put("SET_PAGE_BOX_HEIGHT", "0");
                mValue.put("SET_PAGE_BOX_INCREASED_WIDTH", "0");
                mValue.put("SET_PAGE_BOX_INCREASED_HEIGHT", "0");
                mValue.put("SET_PAGE_BOX_ALIGNMENT", "CENTER");
                mValue.put("SET_PAGE_BOX_HORIZONTAL_OFFSET", "0");
                mValue.put("SET_PAGE_BOX_VERTICAL_OFFSET", "0");
                mValue.put("SET_PAGE_BOX_PAGES", "ALL_PAGES");
            }

            // One adapter is shared by all ten controls, the revealers and the change listener, so
            // every edit and every reveal check works on the same mValue.
            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(mValue);

            mSetPageBoxBoxType = new TGC_TComboBox(optionsAdapter, "SET_PAGE_BOX_BOX_TYPE", new Vector<String>(Arrays.asList("MEDIA_BOX", "CROP_BOX",
                    "TRIM_BOX", "BLEED_BOX", "ART_BOX")), new String[] {Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"),
                            Loc.translate("prepress.TRIM_BOX"), Loc.translate("prepress.BLEED_BOX"), Loc.translate("prepress.ART_BOX")});

            mSetPageBoxReferenceBox = new TGC_TComboBox(optionsAdapter, "SET_PAGE_BOX_REFERENCE_BOX", new Vector<String>(Arrays.asList("ABSOLUTE", "CONTENT",
                    "MEDIA_BOX", "CROP_BOX", "TRIM_BOX", "BLEED_BOX", "ART_BOX")), new String[] {Loc.translate("prepress.ABSOLUTE"),
                            Loc.translate("prepress.CONTENT"), Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"),
                            Loc.translate("prepress.TRIM_BOX"), Loc.translate("prepress.BLEED_BOX"), Loc.translate("prepress.ART_BOX")});

            // Width and height use the non-negative format, while the increase and offset fields
            // use the signed mDistanceFormat, since a negative increase is summarised as a
            // decrease.
            mSetPageBoxWidth = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_WIDTH", mTemplateModel);
            mSetPageBoxWidth.setColumns(25);
            mSetPageBoxWidth.setFormat(mPositiveDistanceFormat);
            // All six numeric fields refuse an empty value, so the summary column always has a
            // value to format for whichever fields the reference box selects.
            mSetPageBoxWidth.setAllowEmpty(false);

            mSetPageBoxHeight = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_HEIGHT", mTemplateModel);
            mSetPageBoxHeight.setColumns(25);
            mSetPageBoxHeight.setFormat(mPositiveDistanceFormat);
            mSetPageBoxHeight.setAllowEmpty(false);

            // Increase fields are the ones the summary uses for any reference box other than
            // ABSOLUTE.
            mSetPageBoxIncreasedWidth = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_INCREASED_WIDTH", mTemplateModel);
            mSetPageBoxIncreasedWidth.setColumns(25);
            mSetPageBoxIncreasedWidth.setFormat(mDistanceFormat);
            mSetPageBoxIncreasedWidth.setAllowEmpty(false);

            mSetPageBoxIncreasedHeight = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_INCREASED_HEIGHT", mTemplateModel);
            mSetPageBoxIncreasedHeight.setColumns(25);
            mSetPageBoxIncreasedHeight.setFormat(mDistanceFormat);
            mSetPageBoxIncreasedHeight.setAllowEmpty(false);

            mSetPageBoxAlignment = new TGC_TComboBox(optionsAdapter, "SET_PAGE_BOX_ALIGNMENT", new Vector<String>(Arrays.asList("CENTER", "LOWER_LEFT",
                    "UPPER_LEFT", "LOWER_RIGHT", "UPPER_RIGHT", "CENTER_LEFT", "CENTER_TOP", "CENTER_RIGHT", "CENTER_BOTTOM")), new String[] {
                            Loc.translate("prepress.CENTER"), Loc.translate("prepress.LOWER_LEFT"), Loc.translate("prepress.UPPER_LEFT"),
                            Loc.translate("prepress.LOWER_RIGHT"), Loc.translate("prepress.UPPER_RIGHT"), Loc.translate("prepress.CENTER_LEFT"),
                            Loc.translate("prepress.CENTER_TOP"), Loc.translate("prepress.CENTER_RIGHT"), Loc.translate("prepress.CENTER_BOTTOM")});

            mSetPageBoxHorizontalOffset = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_HORIZONTAL_OFFSET", mTemplateModel);
            mSetPageBoxHorizontalOffset.setColumns(25);
            mSetPageBoxHorizontalOffset.setFormat(mDistanceFormat);
            mSetPageBoxHorizontalOffset.setAllowEmpty(false);

            mSetPageBoxVerticalOffset = new TGC_TFormattedTemplateTextField(optionsAdapter, "SET_PAGE_BOX_VERTICAL_OFFSET", mTemplateModel);
            mSetPageBoxVerticalOffset.setColumns(25);
            mSetPageBoxVerticalOffset.setFormat(mDistanceFormat);
            mSetPageBoxVerticalOffset.setAllowEmpty(false);

            mSetPageBoxPages = new TGC_TComboBox(optionsAdapter, "SET_PAGE_BOX_PAGES", new Vector<String>(Arrays.asList("ALL_PAGES", "ODD", "EVEN")),
                    new String[] {Loc.translate("prepress.ALL_PAGES"), Loc.translate("prepress.ODD"), Loc.translate("prepress.EVEN")});

            TGC_TParameterGroup setPageBoxesGroup = new TGC_TParameterGroup(true);

            // The box type container passes a null group, unlike the others in this dialog, and is
            // placed above the titled size and position panel rather than inside it.
            TGC_TParameterContainer setPageBoxBoxTypeContainer = new TGC_TParameterContainer(null, mSetPageBoxBoxType,
                    Loc.translate("prepress.label.setpagebox.PAGE_BOX"));
            TGC_TParameterContainer setPageBoxReferenceBoxContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxReferenceBox,
                    Loc.translate("prepress.label.setpagebox.REFERENCE_BOX"));
            TGC_TParameterContainer setPageBoxWidthContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxWidth,
                    Loc.translate("prepress.label.setpagebox.WIDTH"), true);
            TGC_TParameterContainer setPageBoxHeightContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxHeight,
                    Loc.translate("prepress.label.setpagebox.HEIGHT"), true);
            TGC_TParameterContainer setPageBoxIncreasedWidthContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxIncreasedWidth,
                    Loc.translate("prepress.label.setpagebox.INCREASE_WIDTH"), true);
            TGC_TParameterContainer setPageBoxIncreasedHeightContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxIncreasedHeight,
                    Loc.translate("prepress.label.setpagebox.INCREASE_HEIGHT"), true);
            TGC_TParameterContainer setPageBoxAlignmentContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxAlignment,
                    Loc.translate("prepress.label.setpagebox.ALIGNMENT"));
            TGC_TParameterContainer setPageBoxHorizontalOffsetContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxHorizontalOffset,
                    Loc.translate("prepress.label.setpagebox.HORIZONTAL_OFFSET"), true);
            TGC_TParameterContainer setPageBoxVerticalOffsetContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxVerticalOffset,
                    Loc.translate("prepress.label.setpagebox.VERTICAL_OFFSET"), true);
            TGC_TParameterContainer setPageBoxPagesContainer = new TGC_TParameterContainer(setPageBoxesGroup, mSetPageBoxPages,
                    Loc.translate("prepress.label.setpagebox.PAGES"));

            // A titled border wraps an inner empty border, giving 8, 20, 20 and 20 pixels of
            // padding inside the title frame.
            JPanel setPageBoxPanel = new JPanel();
            setPageBoxPanel.setBorder(new CompoundBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("prepress.titledborder.SIZE_AND_POSITION")),
                    new EmptyBorder(8, 20, 20, 20)));
            setPageBoxPanel.setOpaque(false);
            setPageBoxPanel.setLayout(new BoxLayout(setPageBoxPanel, BoxLayout.Y_AXIS));
            // Display order differs from the table's type info order (alignment comes after the
            // offsets here); it affects layout only.
            setPageBoxPanel.add(setPageBoxReferenceBoxContainer);
            setPageBoxPanel.add(setPageBoxWidthContainer);
            setPageBoxPanel.add(setPageBoxHeightContainer);
            setPageBoxPanel.add(setPageBoxIncreasedWidthContainer);
            setPageBoxPanel.add(setPageBoxIncreasedHeightContainer);
            setPageBoxPanel.add(setPageBoxHorizontalOffsetContainer);
            setPageBoxPanel.add(setPageBoxVerticalOffsetContainer);
            setPageBoxPanel.add(setPageBoxAlignmentContainer);
            setPageBoxPanel.add(new TGC_TParameterSeparator());
            setPageBoxPanel.add(setPageBoxPagesContainer);

            JPanel setPageBox2Panel = new JPanel();
            setPageBox2Panel.setLayout(new BoxLayout(setPageBox2Panel, BoxLayout.Y_AXIS));
            setPageBox2Panel.add(setPageBoxBoxTypeContainer);
            setPageBox2Panel.add(setPageBoxPanel);
            setPageBox2Panel.add(Box.createVerticalGlue());

            // Width and height use a revealer on REFERENCE_BOX equal to ABSOLUTE, while the
            // increase containers register a TGC_TParameterConcealer with the same key and value
            // through addRevealer, so the two pairs are tied to opposite outcomes of the same
            // test; choosing TRIM_BOX flips both pairs at once.
            mSetPageBoxesManager.addRevealer(setPageBoxWidthContainer, new TGC_TParameterRevealer(optionsAdapter, "SET_PAGE_BOX_REFERENCE_BOX", "ABSOLUTE"));
            mSetPageBoxesManager.addRevealer(setPageBoxHeightContainer, new TGC_TParameterRevealer(optionsAdapter, "SET_PAGE_BOX_REFERENCE_BOX", "ABSOLUTE"));
            mSetPageBoxesManager.addRevealer(setPageBoxIncreasedWidthContainer, new TGC_TParameterConcealer(optionsAdapter, "SET_PAGE_BOX_REFERENCE_BOX",
                    "ABSOLUTE"));
            mSetPageBoxesManager.addRevealer(setPageBoxIncreasedHeightContainer, new TGC_TParameterConcealer(optionsAdapter, "SET_PAGE_BOX_REFERENCE_BOX",
                    "ABSOLUTE"));

            // Content is set before update and pack so that the packed size reflects the loaded
            // values and the initial reveal state.
            setContent(setPageBox2Panel);

            // Loads every control from mValue and runs the dialog's manager once, so the initial
            // reveal state already matches the reference box before pack measures the dialog.
            update();

            // Only a new row relabels the yes button to the ADD caption; editing an existing row
            // keeps the dialog's own label.
            if (tuple == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // pack sizes the dialog to its content; setMinimumSize(getSize()) then keeps the user
            // from shrinking it below that size, and setLocationRelativeTo(null) centres it on the
            // screen.
            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);

            // Registered last, after the initial update; from then on each option change reruns
            // only the manager, not the field updates.
            optionsAdapter.addOptionChangeListener(new SetPageBoxesOptiondChangeHandler());
        }

        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        /**
         * Refreshes all ten controls from the adapter, then runs the manager so reveal state
         * follows the refreshed reference box.
         */
        private void update()
        {
            mSetPageBoxBoxType.update();
            mSetPageBoxReferenceBox.update();
            mSetPageBoxWidth.update();
            mSetPageBoxHeight.update();
            mSetPageBoxIncreasedWidth.update();
            mSetPageBoxIncreasedHeight.update();
            mSetPageBoxAlignment.update();
            mSetPageBoxHorizontalOffset.update();
            mSetPageBoxVerticalOffset.update();
            mSetPageBoxPages.update();
            mSetPageBoxesManager.update();
        }

        /**
         * Keeps the width/height and increase containers in step with the reference box while the
         * user edits the dialog.
         */
        private class SetPageBoxesOptiondChangeHandler implements TGF_IOptionChangeListener
        {

            /**
             * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener#optionChange(TGF_TOptionChangeEvent)
             */
            public void optionChange(TGF_TOptionChangeEvent e)
            {
                mSetPageBoxesManager.update();
            }
        }
    }

    /**
     * Connects the STROKE_PAGE_BOXES table to StrokePageBoxesDialog in the same way
     * SetPageBoxesEditor connects its table to SetPageBoxesDialog.
     */
    private class StrokePageBoxesEditor implements TGC_TListTable.Editor
    {
        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getDialog(Window, Hashtable)
         */
        public JDialog getDialog(Window window, Hashtable<String, Object> tuple)
        {
            // The owner must be a JDialog or a JFrame, since the else branch casts to JFrame.
            if (window instanceof JDialog)
            {
                return new StrokePageBoxesDialog((JDialog) window, tuple);
            }
            else
            {
                return new StrokePageBoxesDialog((JFrame) window, tuple);
            }
        }

        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getValue(JDialog)
         */
        public Hashtable<String, Object> getValue(JDialog dialog)
        {
            // Returns null for foreign dialogs and for a cancelled StrokePageBoxesDialog, whose
            // cancel clears the row.
            if (dialog instanceof StrokePageBoxesDialog)
            {
                return ((StrokePageBoxesDialog) dialog).getValue();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Modal dialog for one stroke row: box type, separation name with an RGB colour patch, density
     * and line width. Unlike SetPageBoxesDialog it has no parameter manager or change listener, so
     * none of its fields depend on another.
     */
    private class StrokePageBoxesDialog extends BG_TOptionDialog
    {

        private TGC_TComboBox mStrokePageBoxBoxType;
        private TGC_TTemplateText mStrokePageBoxSeparation;
        private TGC_TColorPatch mStrokePageBoxRGB;
        private TGC_TFormattedTemplateTextField mStrokePageBoxValue;
        private TGC_TFormattedTemplateTextField mStrokePageBoxLineWidth;

        /**
         * The edited row, or null after cancel; getValue hands it back to StrokePageBoxesEditor.
         */
        private Hashtable<String, Object> mValue;

        /**
         * Constructor for StrokePageBoxesDialog.
         * 
         * @param ownerDialog
         * @param tuple
         */
        public StrokePageBoxesDialog(JDialog ownerDialog, Hashtable<String, Object> tuple)
        {
            super(ownerDialog);
            initialize(tuple);
        }

        /**
         * Constructor for StrokePageBoxesDialog.
         * 
         * @param ownerFrame
         * @param tuple
         */
        public StrokePageBoxesDialog(JFrame ownerFrame, Hashtable<String, Object> tuple)
        {
            super(ownerFrame);
            initialize(tuple);
        }

        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#cancel()
         */
        @Override
        public void cancel()
        {
            // Clearing before super.cancel makes the editor read null for this dialog.
            mValue = null;
            super.cancel();
        }

        /**
         * Follows the same sequence as SetPageBoxesDialog.initialize: defaults, shared adapter,
         * controls, layout, update, button label, then pack and place, but without any reveal
         * handling.
         */
        private void initialize(Hashtable<String, Object> tuple)
        {
            setModal(true);
            setTitle(Loc.translate("prepress.strokepagebox.TITLE"));

            // An existing row is edited through the caller's own Hashtable object.
            mValue = tuple;

            // New-row defaults store R, G and B as Double 0.0, giving PageBoxStrokeColorImager a
            // black swatch; VALUE "1.0" is the top of the percent format's range and LINE_WIDTH
            // "2.0" is in the format's base unit, mm.
            if (mValue == null)
            {
                mValue = new Hashtable<String, Object>();
                mValue.put("STROKE_PAGE_BOX_BOX_TYPE", "MEDIA_BOX");
                mValue.put("STROKE_PAGE_BOX_SEPARATION", "Black");
                mValue.put("STROKE_PAGE_BOX_R_VALUE", Double.valueOf(0.0));
                mValue.put("STROKE_PAGE_BOX_G_VALUE", Double.valueOf(0.0));
                mValue.put("STROKE_PAGE_BOX_B_VALUE", Double.valueOf(0.0));
                mValue.put("STROKE_PAGE_BOX_VALUE", "1.0");
                mValue.put("STROKE_PAGE_BOX_LINE_WIDTH", "2.0");
            }

            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(mValue);

            // One control is bound to all three colour keys at once, so it reads and writes the R,
            // G and B entries of the row together.
            mStrokePageBoxRGB = new TGC_TColorPatch(optionsAdapter, "STROKE_PAGE_BOX_R_VALUE", "STROKE_PAGE_BOX_G_VALUE", "STROKE_PAGE_BOX_B_VALUE");
            mStrokePageBoxBoxType = new TGC_TComboBox(optionsAdapter, "STROKE_PAGE_BOX_BOX_TYPE", new Vector<String>(Arrays.asList("MEDIA_BOX", "CROP_BOX",
                    "TRIM_BOX", "BLEED_BOX", "ART_BOX")), new String[] {Loc.translate("prepress.MEDIA_BOX"), Loc.translate("prepress.CROP_BOX"),
                            Loc.translate("prepress.TRIM_BOX"), Loc.translate("prepress.BLEED_BOX"), Loc.translate("prepress.ART_BOX")});

            // The separation name is a template text field, so names from the shared template
            // model can be used here.
            mStrokePageBoxSeparation = new TGC_TTemplateText(optionsAdapter, "STROKE_PAGE_BOX_SEPARATION", mTemplateModel);
            mStrokePageBoxSeparation.setColumns(20);

            // Separation text, a 5 pixel strut, the colour patch and horizontal glue keep the
            // patch next to the text and push spare width to the right.
            TGC_TParameterBox strokePageBoxSeperationBox = new TGC_TParameterBox();
            strokePageBoxSeperationBox.add(mStrokePageBoxSeparation);
            strokePageBoxSeperationBox.add(Box.createHorizontalStrut(5));
            strokePageBoxSeperationBox.add(mStrokePageBoxRGB);
            strokePageBoxSeperationBox.add(Box.createHorizontalGlue());

            // Density uses the 0 to 1 percent format, matching the density column renderer.
            mStrokePageBoxValue = new TGC_TFormattedTemplateTextField(optionsAdapter, "STROKE_PAGE_BOX_VALUE", mTemplateModel);
            mStrokePageBoxValue.setColumns(20);
            mStrokePageBoxValue.setFormat(mPercentFormat);

            // Line width uses the non-negative distance format, as the width column renderer does.
            mStrokePageBoxLineWidth = new TGC_TFormattedTemplateTextField(optionsAdapter, "STROKE_PAGE_BOX_LINE_WIDTH", mTemplateModel);
            mStrokePageBoxLineWidth.setColumns(20);
            mStrokePageBoxLineWidth.setFormat(mPositiveDistanceFormat);

            TGC_TParameterGroup strokePageBoxGroup = new TGC_TParameterGroup(true);

            // As in SetPageBoxesDialog, the box type container has no group and sits above the
            // titled panel.
            TGC_TParameterContainer strokePageBoxBoxTypeContainer = new TGC_TParameterContainer(null, mStrokePageBoxBoxType,
                    Loc.translate("prepress.label.strokepagebox.PAGE_BOX"));
            TGC_TParameterContainer strokePageBoxSeparationContainer = new TGC_TParameterContainer(strokePageBoxGroup, strokePageBoxSeperationBox,
                    Loc.translate("prepress.label.strokepagebox.SEPARATION"), true);
            TGC_TParameterContainer strokePageBoxValueContainer = new TGC_TParameterContainer(strokePageBoxGroup, mStrokePageBoxValue,
                    Loc.translate("prepress.label.strokepagebox.VALUE"), true);
            TGC_TParameterContainer strokePageBoxLineWidthContainer = new TGC_TParameterContainer(strokePageBoxGroup, mStrokePageBoxLineWidth,
                    Loc.translate("prepress.label.strokepagebox.LINE_WIDTH"), true);

            // Titled OUTLINE panel holding the separation, value and line width containers, padded
            // inside the title frame by an empty border.
            JPanel outlinePanel = new JPanel();
            outlinePanel.setOpaque(false);
            outlinePanel.setBorder(new CompoundBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("prepress.titledborder.OUTLINE")), new EmptyBorder(
                    8, 20, 20, 20)));
            outlinePanel.setLayout(new BoxLayout(outlinePanel, BoxLayout.Y_AXIS));
            outlinePanel.add(strokePageBoxSeparationContainer);
            outlinePanel.add(strokePageBoxValueContainer);
            outlinePanel.add(strokePageBoxLineWidthContainer);

            JPanel strokePageBox2Panel = new JPanel();
            strokePageBox2Panel.setLayout(new BoxLayout(strokePageBox2Panel, BoxLayout.Y_AXIS));
            strokePageBox2Panel.add(strokePageBoxBoxTypeContainer);
            strokePageBox2Panel.add(outlinePanel);
            strokePageBox2Panel.add(Box.createVerticalGlue());

            setContent(strokePageBox2Panel);

            // Loads the controls from mValue before the size is measured by pack.
            update();

            // The yes button is relabelled ADD only when a new row is being created.
            if (tuple == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // The packed size also becomes the minimum size, and the dialog is centred on the
            // screen.
            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);
        }

        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        /**
         * Refreshes all five controls from the adapter; with no manager there is nothing else to
         * rerun.
         */
        private void update()
        {
            mStrokePageBoxBoxType.update();
            mStrokePageBoxSeparation.update();
            mStrokePageBoxRGB.update();
            mStrokePageBoxValue.update();
            mStrokePageBoxLineWidth.update();
        }
    }

    /**
     * Turns option keys into display text by translating "prepress." plus the key, so "ODD"
     * becomes the text of "prepress.ODD". Each instance keeps its own cache; each renderer and
     * SetPageBoxesSizeFormatter creates a separate instance, so caches are not shared.
     */
    private static class PrePressFormatter implements BG_IFormatter
    {
        /**
         * Cache keyed by the option value itself; lookups rely on that value's equals and
         * hashCode, which for the String keys used here compare content.
         */
        private HashMap<Object, String> mTranslations = new HashMap<Object, String>();

        @Override
        public String getString(Object object)
        {
            // Null gives an empty string without touching the cache.
            if (object == null)
            {
                return "";
            }

            // A cached entry, including a cached empty string, skips the translation lookup.
            String result = mTranslations.get(object);
            if (result == null)
            {
                result = Loc.translate("prepress." + object);
                // A null translation is stored as "", so a missing key is looked up only once per
                // formatter instance.
                if (result == null)
                {
                    result = "";
                }
                mTranslations.put(object, result);
            }

            return result;
        }
    }

    /**
     * Options model used by the panel: it allows public parameters and builds launch tickets
     * through the base class's grouped launching.
     */
    private static class OptionsModel extends TGF_TDefaultOptionsModel
    {
        public OptionsModel()
        {
            // Set in the constructor so the setting is in place before the panel or its widgets
            // use the model.
            setAllowPublicParameters(true);
        }

        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] file, AT_TTicket masterTicket, TGFS_ITaskLaunchOptionsModel task)
        {
            // Passes the files, master ticket and task straight to GroupedLaunching and returns
            // its tickets unchanged.
            return GroupedLaunching(file, masterTicket, task);
        }
    }

    /**
     * Supplies 13 by 13 pixel swatches for the ink column from each stroke row's R, G and B
     * Doubles. Icons are cached by a Vector of the three values, and since Vector equality
     * compares elements, rows with the same colour share one icon. Rows lacking a Double in any
     * channel get the shared empty patch.
     */
    private static class PageBoxStrokeColorImager implements BG_IImager
    {
        private ImageIcon mEmptyPatch;
        /**
         * Grows by one icon for each distinct colour seen and is never cleared while the imager
         * exists.
         */
        private HashMap<Object, ImageIcon> mColorPatches = new HashMap<Object, ImageIcon>();

        public PageBoxStrokeColorImager()
        {
            mEmptyPatch = createEmptyPatchIcon();
        }

        /**
         * Returns null for non-Hashtable values, the empty patch when any channel is missing or
         * not a Double, and otherwise a cached or newly drawn swatch of that colour.
         */
        public ImageIcon getImage(Object value)
        {
            ImageIcon result = null;

            // Returns null here, which differs from the empty patch returned for a row with bad
            // colour values.
            if (!(value instanceof Hashtable))
            {
                return result;
            }

            Hashtable tuple = (Hashtable) value;

            // Channels are checked one at a time; the first one that is not a Double ends the
            // lookup.
            Object red = tuple.get("STROKE_PAGE_BOX_R_VALUE");
            // Only Double counts: a String "0.5" or an Integer in this entry is treated like a
            // missing value and gives the empty patch.
            if (!(red instanceof Double))
            {
                return mEmptyPatch;
            }

            Object green = tuple.get("STROKE_PAGE_BOX_G_VALUE");
            if (!(green instanceof Double))
            {
                return mEmptyPatch;
            }

            Object blue = tuple.get("STROKE_PAGE_BOX_B_VALUE");
            if (!(blue instanceof Double))
            {
                return mEmptyPatch;
            }

            // A fresh Vector serves as the cache key; for example 0.0, 0.0, 0.0 from a default row
            // maps to the same icon on every call.
            Vector<Double> rgb = new Vector<Double>(3);
            rgb.add((Double) red);
            rgb.add((Double) green);
            rgb.add((Double) blue);

            // A miss draws the swatch and stores it, so each colour is drawn once per imager.
            result = mColorPatches.get(rgb);
            if (result == null)
            {
                result = createPatchIcon(rgb);
                mColorPatches.put(rgb, result);
            }

            return result;
        }

        /**
         * The empty patch serves as the prototype, giving the renderer the same 13 by 13 size as
         * every colour swatch.
         */
        public ImageIcon getPrototypeImage()
        {
            return mEmptyPatch;
        }

        /**
         * Draws the placeholder: a light grey fill, a red diagonal and a white one-pixel frame,
         * all on a 13 by 13 RGB image.
         */
        private ImageIcon createEmptyPatchIcon()
        {
            BufferedImage image = new BufferedImage(13, 13, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(new Color(238, 238, 238));
            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
            // Antialiasing is turned on after the fill, so it affects only the diagonal line drawn
            // next.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(Color.RED);
            // For a 13 pixel image this is drawLine(0, 12, 12, 0): from the lower left corner to
            // the upper right.
            g2d.drawLine(0, image.getHeight() - 1, image.getWidth() - 1, 0);
            g2d.setColor(Color.WHITE);
            // Width and height minus one make drawRect(0, 0, 12, 12) land on the outermost pixel
            // rows and columns of the 13 pixel image; the colour swatches get the same frame.
            g2d.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
            g2d.dispose();
            return new ImageIcon(image);
        }

        /**
         * Draws a solid 13 by 13 swatch of the given colour with the same white frame as the empty
         * patch; returns null unless the Vector holds exactly three values, which getImage always
         * supplies.
         */
        private ImageIcon createPatchIcon(Vector<Double> rgb)
        {
            if (rgb.size() != 3)
            {
                return null;
            }

            // The float Color constructor takes each component from 0.0 to 1.0 and throws
            // IllegalArgumentException outside that range, so the row's R, G and B are read as
            // fractions; for example 1.0, 0.0, 0.0 gives pure red.
            Color color = new Color(rgb.get(0).floatValue(), rgb.get(1).floatValue(), rgb.get(2).floatValue());

            BufferedImage image = new BufferedImage(13, 13, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(color);
            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2d.setColor(Color.WHITE);
            g2d.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
            g2d.dispose();
            return new ImageIcon(image);
        }
    }

    /**
     * Builds the text of the set-page-box summary column from a whole row: width by height for an
     * absolute box, otherwise the reference box name with an increase or decrease, using the
     * distance formatter it was given and its own PrePressFormatter.
     */
    private static class SetPageBoxesSizeFormatter implements BG_IFormatter
    {
        private PrePressFormatter mPrePressFormatter = new PrePressFormatter();
        private BG_IFormatter mDistanceFormatter;

        /**
         * The distance formatter passed in by DocumentTabPanel wraps mDistanceFormat, the signed
         * format.
         */
        public SetPageBoxesSizeFormatter(BG_IFormatter distanceFormatter)
        {
            mDistanceFormatter = distanceFormatter;
        }

        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(Object)
         */
        @Override
        public String getString(Object value)
        {
            // Starts empty so a value that is not a Hashtable produces an empty cell.
            String result = "";
            if (!(value instanceof Hashtable))
            {
                return result;
            }

            Hashtable table = (Hashtable) value;

            Object width;
            Object height;

            // The reference box decides which fields are summarised, mirroring the dialog, which
            // shows width and height only for ABSOLUTE.
            Object referenceBox = table.get("SET_PAGE_BOX_REFERENCE_BOX");
            // ABSOLUTE joins the formatted width and height with " x "; a row with WIDTH "210" and
            // HEIGHT "297" gives the formatted 210, then " x ", then the formatted 297.
            if ("ABSOLUTE".equals(referenceBox))
            {
                width = table.get("SET_PAGE_BOX_WIDTH");
                height = table.get("SET_PAGE_BOX_HEIGHT");
                result = mDistanceFormatter.getString(width) + " x " + mDistanceFormatter.getString(height);
            }
            else
            {
                // The increase values are cast to String, the form in which SetPageBoxesDialog
                // stores them, including its "0" defaults.
                String increasedWidth = (String) table.get("SET_PAGE_BOX_INCREASED_WIDTH");
                String increasedHeight = (String) table.get("SET_PAGE_BOX_INCREASED_HEIGHT");

                try
                {
                    // Parsing is only used to pick the wording; the formatted output in the
                    // increased case still uses the original strings.
                    Double increasedWidthValue = Double.valueOf(increasedWidth);
                    Double increasedHeightValue = Double.valueOf(increasedHeight);

                    // Both zero means the box is used as is, so only its name is shown; a TRIM_BOX
                    // row with "0" and "0" shows just the text of prepress.TRIM_BOX.
                    if (increasedWidthValue.doubleValue() == 0 && increasedHeightValue.doubleValue() == 0)
                    {
                        result = mPrePressFormatter.getString(referenceBox);
                    }
                    else if (increasedWidthValue <= 0 && increasedHeightValue <= 0)
                    {
                        // Reached when both values are zero or below and not both zero; each value
                        // is negated so the sentence states a positive amount, e.g. "-3" and "-2"
                        // become "3.0" and "2.0" before distance formatting.
                        result = Loc.translate("prepress.sentence.REFERENCE_BOX_DECREASED_BY_WIDTH_X_HEIGHT", new Object[] {
                                mPrePressFormatter.getString(referenceBox),
                                mDistanceFormatter.getString(String.valueOf(-increasedWidthValue.doubleValue())),
                                mDistanceFormatter.getString(String.valueOf(-increasedHeightValue.doubleValue()))});
                    }
                    else
                    {
                        // Any other combination, including a mix such as "5" and "-2", uses the
                        // increased wording with the original strings.
                        result = Loc.translate("prepress.sentence.REFERENCE_BOX_INCREASED_BY_WIDTH_X_HEIGHT", new Object[] {
                                mPrePressFormatter.getString(referenceBox), mDistanceFormatter.getString(increasedWidth),
                                mDistanceFormatter.getString(increasedHeight)});
                    }
                }
                catch (NumberFormatException exception)
                {
                    // Text that does not parse as a number, such as a template expression, falls
                    // back to the increased wording and passes the raw strings to the distance
                    // formatter.
                    result = Loc.translate("prepress.sentence.REFERENCE_BOX_INCREASED_BY_WIDTH_X_HEIGHT", new Object[] {
                            mPrePressFormatter.getString(referenceBox), mDistanceFormatter.getString(increasedWidth),
                            mDistanceFormatter.getString(increasedHeight)});
                }
            }

            return result;
        }
    }

    /**
     * Connects the RENAME_LAYERS table to RenameLayerDialog, following the same pattern as the two
     * page-box editors.
     */
    private class RenameLayerEditor implements TGC_TListTable.Editor
    {

        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getDialog(Window, Hashtable)
         */
        public JDialog getDialog(Window window, Hashtable<String, Object> tuple)
        {
            if (window instanceof JDialog)
            {
                return new RenameLayerDialog((JDialog) window, tuple);
            }
            else
            {
                return new RenameLayerDialog((JFrame) window, tuple);
            }
        }

        /**
         * @see com.ralletor.bg.core.server.ui.tgc.TGC_TListTable.Editor#getValue(JDialog)
         */
        public Hashtable<String, Object> getValue(JDialog dialog)
        {
            // Gives null for any other dialog type and for a cancelled RenameLayerDialog.
            if (dialog instanceof RenameLayerDialog)
            {
                return ((RenameLayerDialog) dialog).getValue();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Modal dialog editing one rename row: the old and the new layer name, both template text
     * fields that refuse the characters in mTemplateIllegalCharacterSet.
     */
    private class RenameLayerDialog extends BG_TOptionDialog
    {
        /**
         * The edited row, or null after cancel.
         */
        private Hashtable<String, Object> mValue;

        private TGC_TTemplateText mOldLayerName;
        private TGC_TTemplateText mNewLayerName;

        /**
         * Constructor for RenameLayerDialog.
         * 
         * @param ownerDialog
         * @param tuple
         */
        public RenameLayerDialog(JDialog ownerDialog, Hashtable<String, Object> tuple)
        {
            super(ownerDialog);
            initialize(tuple);
        }

        /**
         * Constructor for RenameLayerDialog.
         * 
         * @param ownerFrame
         * @param tuple
         */
        public RenameLayerDialog(JFrame ownerFrame, Hashtable<String, Object> tuple)
        {
            super(ownerFrame);
            initialize(tuple);
        }

        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#cancel()
         */
        @Override
        public void cancel()
        {
            mValue = null;
            super.cancel();
        }

        /**
         * Same build order as the other dialogs: defaults, a shared adapter, two fields, layout,
         * update, button label, pack and centring.
         */
        private void initialize(Hashtable<String, Object> tuple)
        {
            setModal(true);
            setTitle(Loc.translate("prepress.renamelayer.TITLE"));

            // An existing row is edited through the caller's own Hashtable object.
            mValue = tuple;

            // A new row starts with both names set to empty strings.
            if (mValue == null)
            {
                mValue = new Hashtable<String, Object>();
                mValue.put("RENAME_LAYER_FROM", "");
                mValue.put("RENAME_LAYER_TO", "");
            }

            TGF_TOptionsAdapter optionsAdapter = new TGF_TOptionsAdapter(mValue);

            // mOldLayerName //
            mOldLayerName = new TGC_TTemplateText(optionsAdapter, "RENAME_LAYER_FROM", mTemplateModel);
            mOldLayerName.setColumns(25);
            // Both name fields receive the same illegal character set as the remove and keep layer
            // lists.
            mOldLayerName.setIllegalCharacterSet(mTemplateIllegalCharacterSet);

            // mNewLayerName //
            mNewLayerName = new TGC_TTemplateText(optionsAdapter, "RENAME_LAYER_TO", mTemplateModel);
            mNewLayerName.setColumns(25);
            mNewLayerName.setIllegalCharacterSet(mTemplateIllegalCharacterSet);
            // CONTAINERS //
            TGC_TParameterGroup defaultGroup = new TGC_TParameterGroup(true);

            // The true argument requests double buffering for this panel.
            JPanel renameLayerPanel = new JPanel(true);
            renameLayerPanel.setLayout(new BoxLayout(renameLayerPanel, BoxLayout.Y_AXIS));
            renameLayerPanel.add(new TGC_TParameterContainer(defaultGroup, mOldLayerName, Loc.translate("prepress.label.OLD_LAYER_NAME"), true));
            renameLayerPanel.add(new TGC_TParameterContainer(defaultGroup, mNewLayerName, Loc.translate("prepress.label.NEW_LAYER_NAME"), true));
            renameLayerPanel.add(Box.createVerticalGlue());

            setContent(renameLayerPanel);

            update();

            // Only a new row changes the yes button text to the ADD caption.
            if (tuple == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);
        }

        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        private void update()
        {
            mOldLayerName.update();
            mNewLayerName.update();
        }
    }

    /**
     * Registered on the panel model by initialize; on each option change it reruns the shared
     * parameter manager so lockers and revealers follow the new value. It does not refresh the
     * widgets themselves; that happens only in update.
     */
    private class OptionChangedHandler implements TGF_IOptionChangeListener
    {

        /**
         * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener#optionChange(TGF_TOptionChangeEvent)
         */
        public void optionChange(TGF_TOptionChangeEvent e)
        {
            // Reruns every locker and revealer registered by the document and images tabs, since
            // an event carries no filter here.
            mParameterManager.update();
        }
    }

}
