/*
 * Builds and drives a Swing options panel for resizing or scaling PDF pages, storing every choice
 * under a string key in the options model given to the superclass. The widgets, layout and rules
 * are built lazily on the first update() call; that call and every later one update each widget
 * and then the parameter manager. Show, hide and lock rules tie containers to the values of
 * RESIZE_MODE, EXPECTED_PAPER_SIZE, POS_MODE, RESCALE_PAGEBOXES and WEBGROWTH_MODE. Every
 * setOption on the model fires an option event whose handler re-runs the parameter manager, so the
 * rules follow each edit. Complex web growth rows are edited in a modal dialog whose two percent
 * fields are bound to a row Hashtable through a small TGF_IOptions adapter. Template names loaded
 * from the config server and the current job feed one shared smart-name model that all template
 * text fields read through.
 */
package com.dorviza.server.prepareforoutput.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ResizePDFForOutputPanel extends TGF_TAbstractOptionsPanel
{
    // the parameter manager keeps track of the dependencies between the different UI fields
    private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();

    // used to measure the units of the different panels
    private SN_TUnitFormat mDistanceFormat;
    /**
     * Distance format with a floor of zero, used by the custom paper width, custom paper height
     * and page margin fields.
     */
    private SN_TUnitFormat mPositiveDistanceFormat;
    /**
     * Percent format with a minimum of 0.0, shared by the scale field, both distortion fields, the
     * simple web growth field, the two table renderers and both fields of the web growth dialog.
     */
    private SN_TUnitFormat mPercentFormat;
    /**
     * Smart-name model built from getTemplate(); every template text field, table renderer and
     * dialog field reads through this one instance, so it must exist before any of them is
     * constructed.
     */
    private SN_TModel mTemplateModel;

    // resize mode
    private TGC_TCheckBox mResizeMode;

    // Page size
    private TGC_TComboBox mExpectedPaperSize;
    /**
     * Bound to the key CUSTOM_PAPER_SIZE_H, while the height field uses CUSTOM_PAPER_SIZE_V; both
     * containers get the revealer on EXPECTED_PAPER_SIZE equal to CUSTOM, and the orientation
     * container gets the matching concealer, so the two sets swap as the paper size changes.
     */
    private TGC_TFormattedTemplateTextField mCustomPaperWidth;
    private TGC_TFormattedTemplateTextField mCustomPaperHeight;
    private TGC_TComboBox mOrientation;
    private TGC_TFormattedTemplateTextField mPageMargins;

    // content
    private TGC_TComboBox mPageBoxToUse;
    /**
     * Crop-to-fit is locked directly, not through a container, by the addCropToFitForSM chain
     * built in initialize().
     */
    private TGC_TCheckBox mClipOnSelectedPageBox;
    private TGC_TCheckBox mCropToFit;
    private TGC_TComboBox mSetOrientation;
    /**
     * Holds POS_MODE, the key most rules in initialize() test: it decides which of the tile
     * overlap, gripper size, scale and distortion rows are revealed and whether crop-to-fit is
     * locked.
     */
    private TGC_TComboBox mPositioningMode;
    private TGC_TCheckBox mCenterOnPage;
    private TGC_TCheckBox mMirror;
    private TGC_TFormattedTemplateTextField mTileOverlap;
    private TGC_TFormattedTemplateTextField mGripperSize;
    private TGC_TFormattedTemplateTextField mScale;
    private TGC_TFormattedTemplateTextField mHorizontalDistortion;
    private TGC_TFormattedTemplateTextField mVerticalDistortion;

    // page size
    private TGC_TCheckBox mRescalePageSize;
    /**
     * RESCALE_PAGEBOXES holds a Boolean, and the rescale page size container is locked by a locker
     * that compares it with Boolean.FALSE.
     */
    private TGC_TCheckBox mRescalePageBoxes;

    // web growth compensation
    private TGC_TComboBox mWebGrowthMode;
    /**
     * Stores a percent under WEBGROWTH_SIMPLE; its container is revealed when WEBGROWTH_MODE is
     * SIMPLE.
     */
    private TGC_TFormattedTemplateTextField mWebGrowthSimple;
    /**
     * Stores a list of rows under WEBGROWTH_ADVANCED, each row a Hashtable with WEBGROWTH_H and
     * WEBGROWTH_V entries; it is revealed when WEBGROWTH_MODE is COMPLEX and rows are edited
     * through ComplexWebGrowthDialog.
     */
    private TGC_TListTable mWebGrowthComplex;

    /**
     * Every widget field stays null until initialize() has run from the first update(), so
     * update() must be called before anything else touches them.
     */
    private boolean mInitialized = false;
    
    static {
    	// attach the database
    	Loc.addDatabase("resizepdfforoutput");
    }
    
    /**
     * Only the options model is created here; the widgets and layout are built later, on the first
     * update(), through getModel().
     */
    public ResizePDFForOutputPanel()
    {
        super(new OptionsModel());
    }
    
    public void update()
    {
        // initialize() adds components, registers the option listener and attaches rules, so
        // running it twice would add all of them twice; the flag is set only after it returns, so
        // if it throws, the next update() tries again.
        if(!mInitialized)
        {
            initialize();
            mInitialized = true;
        }
        
        // Every widget is updated before the parameter manager, so the manager runs only after all
        // widgets have been updated.
        mResizeMode.update();
        mExpectedPaperSize.update();
        mCustomPaperWidth.update();
        mCustomPaperHeight.update();
        mOrientation.update();
        mPageMargins.update();
        mPageBoxToUse.update();
        mClipOnSelectedPageBox.update();
        mCropToFit.update();
        mSetOrientation.update();
        mPositioningMode.update();
        mCenterOnPage.update();
        mMirror.update();
        mTileOverlap.update();
        mGripperSize.update();
        mScale.update();
        mHorizontalDistortion.update();
        mVerticalDistortion.update();
        mRescalePageSize.update();
        mRescalePageBoxes.update();
        mWebGrowthMode.update();
        mWebGrowthSimple.update();
        mWebGrowthComplex.update();
        
        mParameterManager.update();
    }

    @Override
    public boolean isPackable()
    {
        return true;
    }

    private void initialize()
    {
        mTemplateModel = new SN_TModel(getTemplate());
        // The user's DIST_UNIT preference sets the second unit of the distance format and the
        // suffix of its label key; for example, a preference of cm gives the key tgc.units.cm. The
        // first unit is fixed at mm.
        String distanceUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");

        // load the smarttext overrides
        mTemplateModel = new SN_TModel(getTemplate());

        mPercentFormat = new SN_TUnitFormat("percent_one", "percent", Loc.translate("tgc.units.percent"));
        mPercentFormat.setMinimumValue(0.0);

        mDistanceFormat = new SN_TUnitFormat("mm", distanceUnit, Loc.translate("tgc.units." + distanceUnit));
        // Cloned so that the minimum set next stays off mDistanceFormat, which the overlap and
        // gripper fields share.
        mPositiveDistanceFormat = (SN_TUnitFormat) mDistanceFormat.clone();
        mPositiveDistanceFormat.setMinimumValue(0);

        // Resize group
        mResizeMode = new TGC_TCheckBox(getModel(),
                Loc.translate("resizepdfforoutput.checkbox.RESIZE_MODE"),
                "RESIZE_MODE");
        // RESIZE_MODE holds one of these two strings rather than a Boolean, and the notResize and
        // notScale revealers compare against exactly RESIZE and SCALE, so renaming either value
        // means changing both places.
        mResizeMode.setUseStringValues(new String[] { "SCALE", "RESIZE" });
        
        // Paper size
        mExpectedPaperSize = new TGC_TComboBox(getModel(), "EXPECTED_PAPER_SIZE", new Vector<String>(Arrays.asList(new String[] {
                "A4", 
                "A3",
                "A2",
                "A1",
                "A0",
                "B5",
                "B4",
                "LEGAL",
                "LETTER",
                "TABLOID",
                "EXECUTIVE",
                "CUSTOM"
        })), new String[] {
                Loc.translate("resizepdfforoutput.A4"),
                Loc.translate("resizepdfforoutput.A3"),
                Loc.translate("resizepdfforoutput.A2"),
                Loc.translate("resizepdfforoutput.A1"),
                Loc.translate("resizepdfforoutput.A0"),
                Loc.translate("resizepdfforoutput.B5"),
                Loc.translate("resizepdfforoutput.B4"),
                Loc.translate("resizepdfforoutput.LEGAL"),
                Loc.translate("resizepdfforoutput.LETTER"),
                Loc.translate("resizepdfforoutput.TABLOID"),
                Loc.translate("resizepdfforoutput.EXECUTIVE"),
                Loc.translate("resizepdfforoutput.CUSTOM")
        });
        mExpectedPaperSize.setDisplayName(Loc.translate("resizepdfforoutput.publishable.EXPECTED_PAPER_SIZE"));
        // A row count of 18 is above the 12 entries, so the whole list can show at once.
        mExpectedPaperSize.setMaximumRowCount(18);

        mCustomPaperWidth = new TGC_TFormattedTemplateTextField(getModel(), "CUSTOM_PAPER_SIZE_H", mTemplateModel);
        mCustomPaperWidth.setDisplayName(Loc.translate("resizepdfforoutput.publishable.CUSTOM_PAPER_SIZE_H"));
        mCustomPaperWidth.setColumns(25);
        mCustomPaperWidth.setFormat(mPositiveDistanceFormat);
        // Empty input is refused here, as in every formatted field of this panel, so these keys
        // cannot be cleared through the field.
        mCustomPaperWidth.setAllowEmpty(false);

        mCustomPaperHeight = new TGC_TFormattedTemplateTextField(getModel(), "CUSTOM_PAPER_SIZE_V", mTemplateModel);
        mCustomPaperHeight.setDisplayName(Loc.translate("resizepdfforoutput.publishable.CUSTOM_PAPER_SIZE_V"));
        mCustomPaperHeight.setColumns(25);
        mCustomPaperHeight.setFormat(mPositiveDistanceFormat);
        mCustomPaperHeight.setAllowEmpty(false);

        mOrientation = new TGC_TComboBox(getModel(), "ORIENTATION", new Vector<String>(Arrays.asList(new String[] {
                "PORTRAIT", 
                "LANDSCAPE"
        })), new String[] {
                Loc.translate("resizepdfforoutput.PORTRAIT"),
                Loc.translate("resizepdfforoutput.LANDSCAPE")
        });
        mOrientation.setDisplayName(Loc.translate("resizepdfforoutput.publishable.ORIENTATION"));

        mPageMargins = new TGC_TFormattedTemplateTextField(getModel(), "PAGE_MARGINS", mTemplateModel);
        mPageMargins.setDisplayName(Loc.translate("resizepdfforoutput.publishable.PAGE_MARGINS"));
        mPageMargins.setColumns(25);
        mPageMargins.setFormat(mPositiveDistanceFormat);
        mPageMargins.setAllowEmpty(false);

        // content
        mPageBoxToUse = new TGC_TComboBox(getModel(), "PAGE_BOX_TO_USE", new Vector<String>(Arrays.asList(new String[] {
                "MEDIA_BOX", 
                "CROP_BOX",
                "TRIM_BOX", 
                "BLEED_BOX",
                "ART_BOX" 
        })), new String[] {
                Loc.translate("resizepdfforoutput.MEDIA_BOX"),
                Loc.translate("resizepdfforoutput.CROP_BOX"),
                Loc.translate("resizepdfforoutput.TRIM_BOX"),
                Loc.translate("resizepdfforoutput.BLEED_BOX"),
                Loc.translate("resizepdfforoutput.ART_BOX")
                });
        mPageBoxToUse.setDisplayName(Loc.translate("resizepdfforoutput.publishable.PAGE_BOX_TO_USE"));

        // Clip and crop-to-fit are placed side by side in the clipAndCrop box, whose container is
        // revealed and hidden as one unit.
        mClipOnSelectedPageBox = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.CLIP_ON_SELECTED_PAGEBOX"), 
                "CLIP_ON_SELECTED_PAGEBOX");

        mCropToFit = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.CROP_TO_FIT"), 
                "CROP_TO_FIT");

        mSetOrientation = new TGC_TComboBox(getModel(), "SET_ORIENTATION", new Vector<String>(Arrays.asList(new String[] {
                "LEAVE_AS_IS", 
                "PORTRAIT", 
                "LANDSCAPE"
        })), new String[] {
                Loc.translate("resizepdfforoutput.LEAVE_AS_IS"),
                Loc.translate("resizepdfforoutput.PORTRAIT"),
                Loc.translate("resizepdfforoutput.LANDSCAPE")
        });
        mSetOrientation.setDisplayName(Loc.translate("resizepdfforoutput.publishable.SET_ORIENTATION"));

        // Of the eight modes, TILE_PROP, GRIPPER_TOP, GRIPPER_BOTTOM and the three SCALE_FIT
        // values each match a rule in initialize(), while DONTFIT and CENTER match none.
        mPositioningMode = new TGC_TComboBox(getModel(), "POS_MODE", new Vector<String>(Arrays.asList(new String[] {
                "DONTFIT", 
                "CENTER",
                "SCALE_FIT", 
                "SCALE_FIT_UP", 
                "SCALE_FIT_DISPROPORTIONAL",
                "TILE_PROP",
                "GRIPPER_TOP",
                "GRIPPER_BOTTOM",
        })), new String[] {
                Loc.translate("resizepdfforoutput.DONTFIT"),
                Loc.translate("resizepdfforoutput.CENTER"),
                Loc.translate("resizepdfforoutput.SCALE_FIT"),
                Loc.translate("resizepdfforoutput.SCALE_FIT_UP"),
                Loc.translate("resizepdfforoutput.SCALE_FIT_DISPROPORTIONAL"),
                Loc.translate("resizepdfforoutput.TILE_PROP"),
                Loc.translate("resizepdfforoutput.GRIPPER_TOP"),
                Loc.translate("resizepdfforoutput.GRIPPER_BOTTOM")
        });
        // Ten rows leave room for all eight entries.
        mPositioningMode.setMaximumRowCount(10);
        mPositioningMode.setDisplayName(Loc.translate("resizepdfforoutput.publishable.POS_MODE"));

        mCenterOnPage = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.CENTER_ON_PAGE"), 
                "CENTER_ON_PAGE");

        mMirror = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.MIRROR"), 
                "MIRROR");

        mTileOverlap = new TGC_TFormattedTemplateTextField(getModel(), "TILE_OVERLAP", mTemplateModel);
        mTileOverlap.setDisplayName(Loc.translate("resizepdfforoutput.publishable.TILE_OVERLAP"));
        mTileOverlap.setColumns(25);
        mTileOverlap.setFormat(mDistanceFormat);
        mTileOverlap.setAllowEmpty(false);

        mGripperSize = new TGC_TFormattedTemplateTextField(getModel(), "GRIPPER_SIZE", mTemplateModel);
        mGripperSize.setDisplayName(Loc.translate("resizepdfforoutput.publishable.GRIPPER_SIZE"));
        mGripperSize.setColumns(25);
        mGripperSize.setFormat(mDistanceFormat);
        mGripperSize.setAllowEmpty(false);

        // Scale and both distortion rows are revealed together by the scalePage rule.
        mScale = new TGC_TFormattedTemplateTextField(getModel(), "SCALE", mTemplateModel);
        mScale.setDisplayName(Loc.translate("resizepdfforoutput.publishable.SCALE"));
        mScale.setColumns(25);
        mScale.setFormat(mPercentFormat);
        mScale.setAllowEmpty(false);

        mHorizontalDistortion = new TGC_TFormattedTemplateTextField(getModel(), "DISTORTION_HORIZONTAL", mTemplateModel);
        mHorizontalDistortion.setDisplayName(Loc.translate("resizepdfforoutput.publishable.DISTORTION_HORIZONTAL"));
        mHorizontalDistortion.setColumns(25);
        mHorizontalDistortion.setFormat(mPercentFormat);
        mHorizontalDistortion.setAllowEmpty(false);

        mVerticalDistortion = new TGC_TFormattedTemplateTextField(getModel(), "DISTORTION_VERTICAL", mTemplateModel);
        mVerticalDistortion.setDisplayName(Loc.translate("resizepdfforoutput.publishable.DISTORTION_VERTICAL"));
        mVerticalDistortion.setColumns(25);
        mVerticalDistortion.setFormat(mPercentFormat);
        mVerticalDistortion.setAllowEmpty(false);

        mRescalePageSize = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.RESCALE_PAGESIZE"), 
                "RESCALE_PAGESIZE");

        mRescalePageBoxes = new TGC_TCheckBox(getModel(), 
                Loc.translate("resizepdfforoutput.checkbox.RESCALE_PAGEBOXES"), 
                "RESCALE_PAGEBOXES");

        // web growth compensation
        mWebGrowthMode = new TGC_TComboBox(getModel(), "WEBGROWTH_MODE", new Vector<String>(Arrays.asList(new String[] {
                "NONE", 
                "SIMPLE", 
                "COMPLEX"
        })), new String[] {
                Loc.translate("resizepdfforoutput.NONE"),
                Loc.translate("resizepdfforoutput.SIMPLE"),
                Loc.translate("resizepdfforoutput.COMPLEX")
        });
        mWebGrowthMode.setDisplayName(Loc.translate("resizepdfforoutput.publishable.WEBGROWTH_MODE"));

        mWebGrowthSimple = new TGC_TFormattedTemplateTextField(getModel(), "WEBGROWTH_SIMPLE", mTemplateModel);
        mWebGrowthSimple.setDisplayName(Loc.translate("resizepdfforoutput.publishable.WEBGROWTH_SIMPLE"));
        mWebGrowthSimple.setColumns(25);
        mWebGrowthSimple.setFormat(mPercentFormat);
        mWebGrowthSimple.setAllowEmpty(false);

        // Unlike the other widgets, this table is added to the web growth panel directly, not
        // through a TGC_TParameterContainer, and its revealer is attached to the table itself.
        mWebGrowthComplex = new TGC_TListTable(getModel(), "WEBGROWTH_ADVANCED");
        // Rows are added and edited through ComplexWebGrowthEditor, which opens a
        // ComplexWebGrowthDialog and reads its Hashtable back.
        mWebGrowthComplex.setEditor(new ComplexWebGrowthEditor());
        mWebGrowthComplex.setColumnCount(2);
        mWebGrowthComplex.setColumnName(0, Loc.translate("resizepdfforoutput.header.WEBGROWTH_H"));
        mWebGrowthComplex.setColumnName(1, Loc.translate("resizepdfforoutput.header.WEBGROWTH_V"));
        // Each renderer takes its column's entry out of the row Hashtable by key and formats it as
        // a percent through the smart-name model: column 0 reads WEBGROWTH_H and column 1 reads
        // WEBGROWTH_V.
        mWebGrowthComplex.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("WEBGROWTH_H", new BG_TDefaultFormatter(mPercentFormat))));
        mWebGrowthComplex.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("WEBGROWTH_V", new BG_TDefaultFormatter(mPercentFormat))));
        // The type info lists the row keys, their localized titles and a SmartText type for each,
        // in the same order as the two columns.
        mWebGrowthComplex.setTypeInfo(new AT_TListType(
                new Vector<String>(Arrays.asList(new String[] {
                        "WEBGROWTH_H", 
                        "WEBGROWTH_V"
                })), 
                new Vector<String>( Arrays.asList(new String[] { 
                        Loc.translate("resizepdfforoutput.header.WEBGROWTH_H"),
                        Loc.translate("resizepdfforoutput.header.WEBGROWTH_V")
                        })), 
                new Vector<AT_ITypeInfo>(Arrays.asList(new AT_ITypeInfo[] { 
                new AT_TSimpleType(AT_TSimpleType.Type.SmartText), 
                new AT_TSimpleType(AT_TSimpleType.Type.SmartText) 
                        }
                ))));
        mWebGrowthComplex.setDisplayName(Loc.translate("resizepdfforoutput.publishable.WEBGROWTH_ADVANCED"));


        // create all parameters that are dependend on other values
        TGC_TParameterGroup parameters = new TGC_TParameterGroup(true);
        // These containers are held in variables because the same objects are both added to a
        // panel and passed to the parameter manager as rule targets.
        TGC_TParameterContainer customPaperWidth = new TGC_TParameterContainer(parameters, mCustomPaperWidth, Loc.translate("resizepdfforoutput.label.CUSTOM_PAPER_SIZE_H"), true);
        TGC_TParameterContainer customPaperHeight = new TGC_TParameterContainer(parameters, mCustomPaperHeight, Loc.translate("resizepdfforoutput.label.CUSTOM_PAPER_SIZE_V"), true);
        
        TGC_TParameterBox clipAndCrop = new TGC_TParameterBox();
        clipAndCrop.add(mClipOnSelectedPageBox);
        // A 50 pixel strut separates the two checkboxes, and the trailing glue takes up the
        // remaining width to their right.
        clipAndCrop.add(Box.createHorizontalStrut(50));
        clipAndCrop.add(mCropToFit);
        clipAndCrop.add(Box.createHorizontalGlue());

        TGC_TParameterContainer orientation = new TGC_TParameterContainer(parameters, mOrientation, Loc.translate("resizepdfforoutput.label.ORIENTATION"));
        
        // create the page size panel
        JPanel pageSizePanel = new JPanel();
        pageSizePanel.setLayout(new BoxLayout(pageSizePanel, BoxLayout.PAGE_AXIS));
        pageSizePanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("resizepdfforoutput.title.PAGE_SIZE")));
        pageSizePanel.add(new TGC_TParameterContainer(parameters, mExpectedPaperSize, Loc.translate("resizepdfforoutput.label.EXPECTED_PAPER_SIZE")));
        pageSizePanel.add(customPaperWidth);
        pageSizePanel.add(customPaperHeight);
        pageSizePanel.add(orientation);            
        pageSizePanel.add(new TGC_TParameterContainer(parameters, mPageMargins, Loc.translate("resizepdfforoutput.label.PAGE_MARGINS"), true));

        // create the page content panel
        TGC_TParameterContainer pageBoxToUse = new TGC_TParameterContainer(parameters, mPageBoxToUse, Loc.translate("resizepdfforoutput.label.PAGE_BOX_TO_USE"));
        // A null label gives the checkbox row no caption.
        TGC_TParameterContainer clipAndCropPC = new TGC_TParameterContainer(parameters, clipAndCrop, null);
        TGC_TParameterContainer setOrientation = new TGC_TParameterContainer(parameters, mSetOrientation, Loc.translate("resizepdfforoutput.label.SET_ORIENTATION"));
        TGC_TParameterContainer positioningMode =new  TGC_TParameterContainer(parameters, mPositioningMode, Loc.translate("resizepdfforoutput.label.POS_MODE"));
        TGC_TParameterContainer centerOnPage = new TGC_TParameterContainer(parameters, mCenterOnPage, null);
        TGC_TParameterContainer tileOverlap = new TGC_TParameterContainer(parameters, mTileOverlap, Loc.translate("resizepdfforoutput.label.TILE_OVERLAP"), true);
        TGC_TParameterContainer gripperSize = new TGC_TParameterContainer(parameters, mGripperSize, Loc.translate("resizepdfforoutput.label.GRIPPER_SIZE"), true);
        TGC_TParameterContainer scale = new TGC_TParameterContainer(parameters, mScale, Loc.translate("resizepdfforoutput.label.SCALE"), true);
        TGC_TParameterContainer horizontalDistortion = new TGC_TParameterContainer(parameters, mHorizontalDistortion, Loc.translate("resizepdfforoutput.label.DISTORTION_HORIZONTAL"), true);
        TGC_TParameterContainer verticalDistortion = new TGC_TParameterContainer(parameters, mVerticalDistortion, Loc.translate("resizepdfforoutput.label.DISTORTION_VERTICAL"), true);

        JPanel pageContentPanel = new JPanel();
        pageContentPanel.setLayout(new BoxLayout(pageContentPanel, BoxLayout.PAGE_AXIS));
        pageContentPanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("resizepdfforoutput.title.PAGE_CONTENT")));
        pageContentPanel.add(pageBoxToUse);
        pageContentPanel.add(positioningMode);
        pageContentPanel.add(centerOnPage);
        // Mirror needs no variable because no rule is attached to it.
        pageContentPanel.add(new TGC_TParameterContainer(parameters, mMirror, null));
        pageContentPanel.add(tileOverlap);
        pageContentPanel.add(gripperSize);
        pageContentPanel.add(scale);
        pageContentPanel.add(horizontalDistortion);
        pageContentPanel.add(verticalDistortion);
        pageContentPanel.add(clipAndCropPC);

        // create the page size panel
        TGC_TParameterContainer rescalePageBoxes = new TGC_TParameterContainer(parameters, mRescalePageBoxes, null);
        TGC_TParameterContainer rescalePageSize = new TGC_TParameterContainer(parameters, mRescalePageSize, null);
        
        // A second panel with the same PAGE_SIZE title as pageSizePanel; this one takes the
        // revealer built on the RESIZE_MODE value SCALE, whereas pageSizePanel takes the one built
        // on RESIZE.
        JPanel pageSize = new JPanel();
        pageSize.setLayout(new BoxLayout(pageSize, BoxLayout.PAGE_AXIS));
        pageSize.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("resizepdfforoutput.title.PAGE_SIZE")));
        pageSize.add(setOrientation);
        pageSize.add(rescalePageBoxes);
        pageSize.add(rescalePageSize);
        
        // create the web growth compensation panel
        TGC_TParameterContainer webgrowthSimplePC = new TGC_TParameterContainer(parameters, mWebGrowthSimple, Loc.translate("resizepdfforoutput.label.WEBGROWTH_SIMPLE"), true);

        JPanel webgrowthCompensationPanel = new JPanel();
        webgrowthCompensationPanel.setLayout(new BoxLayout(webgrowthCompensationPanel, BoxLayout.PAGE_AXIS));
        webgrowthCompensationPanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("resizepdfforoutput.title.WEB_GROWTH_COMPENSATION")));
        webgrowthCompensationPanel.add(new TGC_TParameterContainer(parameters, mWebGrowthMode, Loc.translate("resizepdfforoutput.label.WEBGROWTH_MODE")));
        webgrowthCompensationPanel.add(webgrowthSimplePC);
        webgrowthCompensationPanel.add(mWebGrowthComplex);

        // add all panels to the panel
        JPanel mainPanel = new JPanel();
        // A non-opaque main panel lets the background behind it show through.
        mainPanel.setOpaque(false);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
        // The resize mode row is built with a null group and no rule targets it, so it stays
        // outside the shared group and the visibility rules.
        mainPanel.add(new TGC_TParameterContainer(null, mResizeMode, Loc.translate("resizepdfforoutput.label.RESIZE_MODE")));
        mainPanel.add(pageSizePanel);
        mainPanel.add(pageSize);
        mainPanel.add(pageContentPanel);
        mainPanel.add(webgrowthCompensationPanel);
        
        setLayout(new BorderLayout(5, 5));
        add(mainPanel, BorderLayout.CENTER);
        
        // listen for changes
        getModel().addPropertyChangeListener("option", new OptionChangedHandler());
        
        // rules that show, hide and lock the parameters depending on other values
        TGC_TParameterRevealer notResize = new TGC_TParameterRevealer(getModel(), "RESIZE_MODE", "RESIZE");
        // Each revealer pairs a model key with one value; notResize is built on RESIZE and
        // notScale on SCALE, the two strings RESIZE_MODE can hold.
        TGC_TParameterRevealer notScale = new TGC_TParameterRevealer(getModel(), "RESIZE_MODE", "SCALE");
        TGC_TParameterRevealer paperSizeIsCustom = new TGC_TParameterRevealer(getModel(), "EXPECTED_PAPER_SIZE", "CUSTOM");
        TGC_TParameterConcealer paperSizeIsNotCustom = new TGC_TParameterConcealer(getModel(), "EXPECTED_PAPER_SIZE", "CUSTOM");
        // Either POS_MODE value TILE or TILE_PROP satisfies this OR.
        TGC_TCompoundRevealer tileOrTileProp = new TGC_TCompoundRevealer(
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "TILE"), 
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "TILE_PROP"), 
                TGC_TCompoundRevealer.Operator.OR);
        TGC_TCompoundRevealer gripper = new TGC_TCompoundRevealer(
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "SCALE_FIT"), 
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "SCALE_FIT_UP"), 
                TGC_TCompoundRevealer.Operator.OR);
        // A concealer over gripper (SCALE_FIT or SCALE_FIT_UP) OR SCALE_FIT_DISPROPORTIONAL; it is
        // then combined by OR with notScale into scalePage, which controls the scale and both
        // distortion rows.
        TGC_TCompoundConcealer revealScaleDistortion = new TGC_TCompoundConcealer(gripper, 
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "SCALE_FIT_DISPROPORTIONAL"), 
                TGC_TCompoundRevealer.Operator.OR);
        // Matches POS_MODE GRIPPER_TOP or GRIPPER_BOTTOM, the only two modes that reveal the
        // gripper size row.
        TGC_TCompoundRevealer gripperSizeMode = new TGC_TCompoundRevealer(
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "GRIPPER_TOP"), 
                new TGC_TParameterRevealer(getModel(), "POS_MODE", "GRIPPER_BOTTOM"), 
                TGC_TCompoundRevealer.Operator.OR);
        TGC_TCompoundRevealer scalePage = new TGC_TCompoundRevealer(notScale, revealScaleDistortion, TGC_TCompoundRevealer.Operator.OR);
        // AND requires both parts: RESIZE_MODE at RESIZE together with GRIPPER_TOP matches both,
        // while SCALE with GRIPPER_TOP fails the first part, so the gripper row stays hidden.
        TGC_TCompoundRevealer notResizeAndGripper = new TGC_TCompoundRevealer(notResize, gripperSizeMode, TGC_TCompoundRevealer.Operator.AND);
        TGC_TCompoundRevealer notResizeAndTile = new TGC_TCompoundRevealer(notResize, tileOrTileProp, TGC_TCompoundRevealer.Operator.AND);
        // The crop-to-fit lock is built in two steps: first SCALE_FIT OR SCALE_FIT_UP, then that
        // compound OR SCALE_FIT_DISPROPORTIONAL. For example, SCALE_FIT_DISPROPORTIONAL fails the
        // inner pair but matches the outer locker.
        TGC_TCompoundLocker addCropToFitForSM = new TGC_TCompoundLocker(
                new TGC_TParameterLocker(getModel(), "POS_MODE", "SCALE_FIT"), 
                new TGC_TParameterLocker(getModel(), "POS_MODE", "SCALE_FIT_UP"), 
                TGC_TCompoundLocker.Operator.OR);
        addCropToFitForSM = new TGC_TCompoundLocker(addCropToFitForSM,
                new TGC_TParameterLocker(getModel(), "POS_MODE", "SCALE_FIT_DISPROPORTIONAL"), 
                TGC_TCompoundLocker.Operator.OR);
        
        // Rules are attached to containers or panels rather than bare widgets, except for the
        // crop-to-fit checkbox (locked directly) and the web growth table.
        mParameterManager.addRevealer(pageSizePanel, notResize);
        mParameterManager.addRevealer(clipAndCropPC, notResize);
        mParameterManager.addRevealer(orientation, paperSizeIsNotCustom);
        mParameterManager.addRevealer(customPaperWidth, paperSizeIsCustom);
        mParameterManager.addRevealer(customPaperHeight, paperSizeIsCustom);
        mParameterManager.addLocker(mCropToFit, addCropToFitForSM);
        mParameterManager.addRevealer(setOrientation, notScale);
        mParameterManager.addRevealer(positioningMode, notResize);
        mParameterManager.addRevealer(centerOnPage, notScale);
        mParameterManager.addRevealer(tileOverlap, notResizeAndTile);
        mParameterManager.addRevealer(gripperSize, notResizeAndGripper);
        mParameterManager.addRevealer(scale, scalePage);
        mParameterManager.addRevealer(horizontalDistortion, scalePage);
        mParameterManager.addRevealer(verticalDistortion, scalePage);
        mParameterManager.addRevealer(pageSize, notScale);
        // A plain checkbox stores a Boolean, so this locker compares with Boolean.FALSE rather
        // than a string as the RESIZE_MODE rules do.
        mParameterManager.addLocker(rescalePageSize, new TGC_TParameterLocker(getModel(), "RESCALE_PAGEBOXES", Boolean.FALSE));
        mParameterManager.addRevealer(webgrowthSimplePC, new TGC_TParameterRevealer(getModel(), "WEBGROWTH_MODE", "SIMPLE"));
        mParameterManager.addRevealer(mWebGrowthComplex, new TGC_TParameterRevealer(getModel(), "WEBGROWTH_MODE", "COMPLEX"));
    }

    /**
     * Fills one template name set in this order: the global and then the user TemplateNames from
     * the config server tree (name lowercased), then the current job's parameters. Any Throwable
     * is printed and the partly filled T_TName is returned, so the result is never null.
     */
    private T_TName getTemplate()
    {
        T_TName templ = new T_TName();
        try
        {
            CFS_TProxy cfsProxy = Finder.getConfigServer();
            String treeName = cfsProxy.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(templ, cfsProxy, treeName, "TemplateNames", "global", null);
            T_TCFS.FillTempl(templ, cfsProxy, treeName, "TemplateNames", "user", null);
            // Job parameters are looked up by the job id held in the options model, through that
            // model's proxy provider.
            J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), templ);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    
        return templ;
    }

    /**
     * Options model of this panel: it allows public parameters and turns every setOption into an
     * option event.
     */
    private static class OptionsModel extends TGF_TDefaultOptionsModel
    {
        public OptionsModel()
        {
            setAllowPublicParameters(true);
        }

        @Override
        public Object setOption(String key, Object value)
        {
            Object oldValue = super.setOption(key, value);
            // The key, not the value, is sent as the new value with null as the old one;
            // OptionChangedHandler ignores both and only re-runs the rules.
            firePropertyChange("option", null, key);
            return oldValue;
        }

        @Override public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] files, AT_TTicket selection, TGFS_ITaskLaunchOptionsModel options)
        {
            // Launching is delegated to GroupedLaunching with the files, selection and options
            // passed through unchanged.
            return GroupedLaunching(files, selection, options);
        }
    }

    /**
     * Registered for the option property once, in initialize(); each option change re-runs the
     * parameter manager so the rules follow the new value.
     */
    private class OptionChangedHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            mParameterManager.update();
        }
    }

    private class ComplexWebGrowthEditor implements TGC_TListTable.Editor
    {
        @Override
        public JDialog getDialog(Window owner, Hashtable<String, Object> value)
        {
            // The dialog's parent is chosen by owner type: a JDialog owner gets the JDialog
            // constructor, and any other owner is cast to JFrame.
            if(owner instanceof JDialog)
            {
                return new ComplexWebGrowthDialog((JDialog) owner, value);
            }
            else
            {
                return new ComplexWebGrowthDialog((JFrame) owner, value);
            }
        }

        @Override
        public Hashtable<String, Object> getValue(JDialog dialog)
        {
            // Returns null for a dialog of any other type; a ComplexWebGrowthDialog returns its
            // value, which is null after cancel.
            if(dialog instanceof ComplexWebGrowthDialog)
            {
                return ((ComplexWebGrowthDialog) dialog).getValue();
            }
            else
            {
                return null;
            }
        }
        
    }
    
    /**
     * Modal two-field dialog that edits one web growth row; the result is read back through
     * getValue().
     */
    private class ComplexWebGrowthDialog extends BG_TOptionDialog
    {
        /**
         * The row being edited; it is set to null when the dialog is cancelled.
         */
        private Hashtable<String, Object> mValue;
        private TGC_TFormattedTemplateTextField mHorizontalCompensation;
        private TGC_TFormattedTemplateTextField mVerticalCompensation;

        public ComplexWebGrowthDialog(JDialog parent, Hashtable<String, Object> value)
        {
            super(parent);
            initialize(value);
        }

        public ComplexWebGrowthDialog(JFrame parent, Hashtable<String, Object> value)
        {
            super(parent);
            initialize(value);
        }

        @Override
        public void cancel()
        {
            // Clearing mValue before the base cancel makes getValue() return null, so the editor
            // hands back null for a cancelled dialog.
            mValue = null;
            super.cancel();
        }

        private void initialize(Hashtable<String, Object> value)
        {
            setModal(true);
            setTitle(Loc.translate("resizepdfforoutput.complexwebgrowth.TITLE"));
            
            // The caller's Hashtable is kept as it is, not copied, and the adapter below writes
            // into this same object.
            mValue = value;
            // A null value means a new row: it starts with both keys set to the string 0.0, and
            // the yes button is relabelled ADD further down.
            if(mValue == null)
            {
                mValue = new Hashtable<String, Object>();
                mValue.put("WEBGROWTH_H", "0.0");
                mValue.put("WEBGROWTH_V", "0.0");
            }
            // The adapter lets the template text fields, which expect a TGF_IOptions, read and
            // write this row's Hashtable.
            TGC_TOptionsAdapter optionsModel = new TGC_TOptionsAdapter(mValue);

            // horizontal compensation
            mHorizontalCompensation = new TGC_TFormattedTemplateTextField(optionsModel, "WEBGROWTH_H", mTemplateModel);
            mHorizontalCompensation.setColumns(25);
            mHorizontalCompensation.setFormat(mPercentFormat);
            mHorizontalCompensation.setAllowEmpty(false);
            
            // vertical compensation
            mVerticalCompensation = new TGC_TFormattedTemplateTextField(optionsModel, "WEBGROWTH_V", mTemplateModel);
            mVerticalCompensation.setColumns(25);
            mVerticalCompensation.setFormat(mPercentFormat);
            mVerticalCompensation.setAllowEmpty(false);

            TGC_TParameterGroup parameters = new TGC_TParameterGroup(true);
            JPanel panel = new JPanel(true);
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.add(new TGC_TParameterContainer(parameters, mHorizontalCompensation, Loc.translate("resizepdfforoutput.label.WEBGROWTH_H"), true));
            panel.add(new TGC_TParameterContainer(parameters, mVerticalCompensation, Loc.translate("resizepdfforoutput.label.WEBGROWTH_V"), true));
            panel.add(Box.createVerticalGlue());
            
            setContent(panel);
            // Runs after both fields exist, so they are updated from the adapter before pack()
            // sizes the dialog.
            update();
            
            // a new entry is being added when no value was passed in
            if(value == null)
            {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            
            pack();
            // The packed size becomes the minimum, so the dialog cannot be shrunk below its
            // content.
            setMinimumSize(getSize());
            // A null reference centres the dialog on the screen.
            setLocationRelativeTo(null);
        }
        
        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        private void update()
        {
            mHorizontalCompensation.update();
            mVerticalCompensation.update();
        }
    }

    /**
     * Minimal TGF_IOptions over a plain Hashtable, so template text fields can be bound to a table
     * row instead of the job's options model.
     */
    private static class TGC_TOptionsAdapter implements TGF_IOptions
    {
        private Hashtable<String, Object> mOptions;
        private PropertyChangeSupport mPropertyChangeSupport;
        
        public TGC_TOptionsAdapter(Hashtable<String, Object> options)
        {
            mOptions = options;
            mPropertyChangeSupport = new PropertyChangeSupport(this);
        }

        @Override
        public Object getOption(String key)
        {
            // Returns null for a key that is not present.
            return mOptions.get(key);
        }

        @Override
        public Object setOption(String key, Object value)
        {
            // Hashtable.put throws NullPointerException for a null key or value, so setting null
            // does not remove an entry.
            Object oldValue = mOptions.get(key);
            mOptions.put(key, value);
            // PropertyChangeSupport skips the event when the old and new values are equal and
            // non-null, so an unchanged value notifies no listener; listeners receive the value,
            // not the key.
            mPropertyChangeSupport.firePropertyChange("option", oldValue, value);
            
            return oldValue;
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            // A table row has no public parameters, so null is returned.
            return null;
        }

        @Override
        public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
        {
            // Listeners are registered for a single property name; events here are only fired
            // under option.
            mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
        }
    }
}
