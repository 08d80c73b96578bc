/*
 * Builds the Swing options panel for the QA task and keeps its sections in step with the selected
 * operation mode. The constructor first loads template names into a shared bag, then measures one
 * common label width, then builds each section and stacks them vertically. Choosing a mode in the
 * operation combo box calls updateVisibility, which shows only the sections that mode uses, and
 * then updateOutputs, which gives the task's ticket three output categories for compare modes and
 * none for the others. Every input control is tied to the options model by a string key, and
 * update() refreshes all of them.
 */
package com.dorviza.server.qatask.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Task panel for the EG QA Task
 * 
 */
public class QA_TTaskPanel extends TGF_TAbstractOptionsPanel
{

	private static final long	serialVersionUID			= 1L;

	/**
	 * Task name used as the lookup key when the constructor loads task-specific template names
	 * from the configuration server.
	 */
	private static final String	sTaskName					= "QATASK";

	/**
	 * Compare modes take the values 0 to 6. updateOutputs treats any mode below sQA_GenerateReport
	 * as a compare mode, so the gap between 6 and 10 must stay.
	 */
	private static final short	sQA_VisualCompare			= 0;
	private static final short	sQA_SizeCompare				= 1;
	private static final short	sQA_XMLCompare				= 2;
	private static final short	sQA_FolderCompare			= 3;
	private static final short	sQA_PDFObjectCompare		= 4;
	private static final short	sQA_TextCompare				= 5;
	private static final short	sQA_TicketCompare			= 6;

	/**
	 * Non-compare modes take the values 10 to 13. They get no output categories, and
	 * updateVisibility switches the folder label or hides the folder row for some of them.
	 */
	private static final short	sQA_GenerateReport			= 10;
	private static final short	sQA_UpdateReferences		= 11;
	private static final short	sQA_XMLValidate				= 12;
	private static final short	sQA_TestLink				= 13;

	/**
	 * Status values offered by the TESTSTATUS combo box, in the same order as its display strings;
	 * sTL_All (6) follows the six single statuses.
	 */
	private static final short	sTL_Failed					= 0;
	private static final short	sTL_Blocked					= 1;
	private static final short	sTL_Passed					= 2;
	private static final short	sTL_NotRun					= 3;
	private static final short	sTL_NotAvailable			= 4;
	private static final short	sTL_Unknown					= 5;

	private static final short	sTL_All						= 6;


	/**
	 * Re-runs updateVisibility and then updateOutputs whenever the operation-mode combo box fires,
	 * so the visible sections and the output categories always follow the current mode.
	 */
	private class ComboBoxListener implements ActionListener 
	{
		@Override
		public void actionPerformed(ActionEvent pEvt) 
		{
			updateVisibility();
			updateOutputs();
		}
	}

	/**
	 * Section containers built by the buildComp methods. updateVisibility toggles them as whole
	 * units, so the controls inside them never need their own visibility handling.
	 */
	private JComponent				mCompOpMode;
	private JComponent				mCompRefFolder;
	private JComponent				mCompFileSize;
	private JComponent				mCompVisParams;
	private JComponent				mCompTestLink;
	private JComponent				mCompXMLExcludes;
	private JComponent				mCompObjectComp;
	private JComponent				mCompTextExcludes;
	private JComponent				mCompTicketExcludes;

	/**
	 * Shared size for every label made by createSizedLabel, which keeps the label column the same
	 * width across sections; the constructor sets it before any section is built.
	 */
	private Dimension		mLabelDimensions;
	/**
	 * Kept as a field so updateVisibility can switch its text between "Reference Folder:" and
	 * "Reports Folder:".
	 */
	private JLabel			mFolderLabel;

	/**
	 * Template-name bag filled in the constructor and handed to the folder selector and to the
	 * five test-management text fields.
	 */
	private T_TName					mTemplateBag				= new T_TName();

	private TGC_TComboBox			mCompareMode;
	private TGC_TCheckBox			mFileSizeCheck;
	private TGC_TNumericField		mFileSizeTolerance;
	private TGC_TCheckBox			mUseRenderCache;
	private TGC_TCheckBox			mIgnoreXMP;
	private TGC_TCheckBox			mCheckXMPOnly;
	private TGC_TCheckBox			mUsePDFLib;
  private TGC_NumericUnitEditField mResolution;
  private TGC_NumericUnitEditField mNumberTolerance;
  private TGC_NumericUnitEditField mImageTolerance;
	private TGC_TNumericField		mMinPix;
	private TGC_TSmartDestinationSelector	mReferenceFolder;
	private TGC_TList				mXMPKeywords;
	private TGC_TList				mXMLExcludes;
	private TGC_TList				mXMLAttributes;
	private TGC_TList				mExcludeXPaths;
	private TGC_TList				mIncludeXPaths;
	private TGC_TList				mTextExcludes;
	private TGC_TCheckBox			mTextExcludesRegex;
	private TGC_TList				mObjectExcludes;
	private TGC_TList				mTicketExcludes;
	private TGC_TTemplateText       mTestCaseName;
  private TGC_TTemplateText       mTestPlanName;
  private TGC_TTemplateText       mTestSuiteName;
  private TGC_TTemplateText       mTestProjectName;
  private TGC_TTemplateText       mBuildNumber;
  private TGC_TComboBox           mTestStatus;

	public QA_TTaskPanel()
	{
		// The nested QA_OptionsModel becomes the model that every control is bound to through
		// getModel().
		super( new QA_OptionsModel() );

		// Fill TemplateName
		try
		{
			// The template bag has to be filled before the build methods run, because
			// buildCompRefFolder and buildCompTestLink attach it to their controls.
			CFS_TProxy lConfig = Finder.getConfigServer();
			// The lower-cased server tree name is passed unchanged to each of the four FillTempl
			// calls.
			String lSrv = lConfig.GetServerTreeName().toLowerCase();

			// The four calls add to the same bag: two look up entries under this task's name, and
			// two read the global and user TemplateNames.
			T_TCFS.FillTempl( mTemplateBag, lConfig, lSrv, "TaskTemplateNames", sTaskName, null ); //$NON-NLS-1$
			T_TCFS.FillTempl( mTemplateBag, lConfig, lSrv, "TaskUserTemplateNames", sTaskName, null );
			T_TCFS.FillTempl( mTemplateBag, lConfig, lSrv, "TemplateNames", "global", null ); //$NON-NLS-1$
			T_TCFS.FillTempl( mTemplateBag, lConfig, lSrv, "TemplateNames", "user", null ); //$NON-NLS-1$
		}
		catch (Throwable lt)
		{
			// Any failure, even an Error, is only printed. Construction goes on with whatever
			// names were filled before the failure, possibly none.
			lt.printStackTrace();
		}

		// Common Label Size
		JLabel lLab = new JLabel( "Ignore XMP Keywords:" );
		// The width comes from the preferred size of this sample text plus 10 pixels, and it must
		// be set before any createSizedLabel call.
		mLabelDimensions = lLab.getPreferredSize();
		mLabelDimensions.width += 10;

		// Build Components
		mCompOpMode = buildCompOpMode();
		// Each build method also assigns the control fields it creates. update() and
		// updateVisibility dereference those fields, so every build must finish first.
		mCompRefFolder = buildCompRefFolder();
		mCompFileSize = buildCompFileSize();
		mCompVisParams = buildCompVisParams();
		mCompTestLink = buildCompTestLink();
		mCompXMLExcludes = buildCompXMLExcludes();
		mCompObjectComp = buildCompObjectComp();
		mCompTextExcludes = buildCompTextExcludes();
		mCompTicketExcludes = buildCompTicketExcludes();

		// Layout Panel
		setLayout( new BorderLayout() );

		// The sections stack top to bottom in the order added. The XML section sits after a second
		// 5-pixel strut, below the others.
		Box lBox = new Box( BoxLayout.PAGE_AXIS );
		lBox.add( mCompOpMode );
		lBox.add( Box.createVerticalStrut( 5 ) );
		lBox.add( mCompRefFolder );
		lBox.add( mCompFileSize );
		lBox.add( mCompVisParams );
		lBox.add( mCompTestLink );
		lBox.add( mCompObjectComp );
		lBox.add( mCompTextExcludes );
		lBox.add( mCompTicketExcludes );
		lBox.add( Box.createVerticalStrut( 5 ) );
		lBox.add( mCompXMLExcludes );
    lBox.add( Box.createVerticalGlue() );

		// In the NORTH position the box keeps its preferred height, and any extra height in the
		// panel stays empty below it.
		add( lBox, BorderLayout.NORTH );

		// Default State
		updateVisibility();
	}

	/************************************************************************************************
	 *
	 * Update inputs and outputs
	 *
	 ************************************************************************************************/

	@Override
	public void update()
	{
		// Calls update on every bound control, then updateOutputs. It does not call
		// updateVisibility, so section visibility changes only through the constructor or the
		// combo listener.
		mCompareMode.update();
		mFileSizeCheck.update();
		mReferenceFolder.update();
		mUseRenderCache.update();
    mResolution.update();
		mTestCaseName.update();
		mTestPlanName.update();
		mTestSuiteName.update();
		mTestProjectName.update();
		mBuildNumber.update();
		mTestStatus.update();
		mFileSizeTolerance.update();
		mMinPix.update();
		mIgnoreXMP.update();
		mCheckXMPOnly.update();
		mUsePDFLib.update();
		mXMPKeywords.update();
		mXMLExcludes.update();
		mXMLAttributes.update();
		mExcludeXPaths.update();
		mIncludeXPaths.update();
		mTextExcludes.update();
		mTextExcludesRegex.update();
		mTicketExcludes.update();
    mNumberTolerance.update();
    mImageTolerance.update();
		mObjectExcludes.update();

		// Update the lists here
		updateOutputs();
	}

	public void updateVisibility()
	{
		// The combo's items are boxed shorts, and the cast unboxes the selected one to compare
		// against the mode constants.
		final short lMode = (Short) mCompareMode.getSelectedItem();

		// For example, mode 10 shows "Reports Folder:", while modes 12 and 13 hide the folder row
		// completely on the next line.
		mFolderLabel.setText( lMode == sQA_GenerateReport ? "Reports Folder:" : "Reference Folder:" );
		mCompRefFolder.setVisible( lMode != sQA_XMLValidate && lMode != sQA_TestLink );

		// Trace for mode 3: the folder row and file-size row are visible, and the visual,
		// test-management, XML, text, ticket and object sections are hidden.
		mCompFileSize.setVisible( lMode == sQA_VisualCompare || lMode == sQA_FolderCompare || lMode == sQA_SizeCompare );
		mCompVisParams.setVisible( lMode == sQA_VisualCompare );

		mCompTestLink.setVisible( lMode == sQA_TestLink );

		mCompXMLExcludes.setVisible( lMode == sQA_XMLCompare );
		mCompTextExcludes.setVisible( lMode == sQA_TextCompare );
		mCompTicketExcludes.setVisible( lMode == sQA_TicketCompare );
		mCompObjectComp.setVisible( lMode == sQA_PDFObjectCompare );
	}

	public void updateOutputs()
	{
		// The ticket template comes from the model's M1 result; updateOutputs writes the
		// output-context definitions straight onto it.
		AT_TTicket lTemplate = (AT_TTicket) getModel().M1();

		short lMode = (Short) mCompareMode.getSelectedItem();

		// Compare modes produce match / mismatch / error outputs
		if ( lMode < sQA_GenerateReport )
		{
			String[] lCat = new String[3];
			lCat[0] = "Match";
			lCat[1] = "Mismatch";
			lCat[2] = "Error";

			lTemplate.SetOutputContextDefinitions( lCat );
		}
		else
		{
			lTemplate.SetOutputContextDefinitions( null );
		}
	}

	/************************************************************************************************
	 *
	 * Build Panel
	 *
	 ************************************************************************************************/

	private JLabel createSizedLabel(String pText)
	{
		// The label's minimum, preferred and maximum sizes are all pinned to the shared dimension,
		// so neither BoxLayout nor GridBagLayout can stretch or shrink it. Text is right-aligned,
		// with a 5-pixel gap before the control.
		JLabel lLabel = new JLabel( pText );
		lLabel.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );
		lLabel.setPreferredSize( mLabelDimensions );
		lLabel.setMinimumSize( mLabelDimensions );
		lLabel.setMaximumSize( mLabelDimensions );

		lLabel.setHorizontalAlignment( SwingConstants.RIGHT );

		return lLabel;
	}

	private JComponent buildCompXMLExcludes()
	{
		JLabel lLabelIgnoreNodes = createSizedLabel( "Ignore Nodes:" );
		JLabel lLabelIgnoreAttribs = createSizedLabel( "Ignore Attributes:" );
		JLabel lLabelIgnorePaths = createSizedLabel( "Ignore XPaths:" );
		JLabel lLabelIncludePaths = createSizedLabel( "Include XPaths:" );

		// Four lists bound to their own model keys, one per row, with the labels in column 0 and
		// the lists in column 1.
		mXMLExcludes = new TGC_TList( getModel(), "XMLNODES" );
		mXMLAttributes = new TGC_TList( getModel(), "XMLATTRIBUTES" );
		mExcludeXPaths = new TGC_TList( getModel(), "XPATHS" );
		mIncludeXPaths = new TGC_TList( getModel(), "XPATHS_CHECK" );

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		// One constraints object is reused, so each add inherits every field set earlier. With
		// gridx left at its relative default, each label is the first item in its row and lands in
		// column 0.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridy = 0;
		lPanel.add( lLabelIgnoreNodes, c );
		c.gridy = 1;
		lPanel.add( lLabelIgnoreAttribs, c );
		c.gridy = 2;
		lPanel.add( lLabelIgnorePaths, c );
		c.gridy = 3;
		lPanel.add( lLabelIncludePaths, c );

		// From here on, the controls take column 1 and get all extra horizontal space through
		// weightx 1.0 and horizontal fill.
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		lPanel.add( mXMLExcludes, c );
		c.gridy = 1;
		lPanel.add( mXMLAttributes, c );
		c.gridy = 2;
		lPanel.add( mExcludeXPaths, c );
		c.gridy = 3;
		lPanel.add( mIncludeXPaths, c );

		return lPanel;
	}

	private JComponent buildCompOpMode()
	{
		JLabel lLabel = createSizedLabel( "Operation Mode:" );

		// lItems holds the stored values and lShowOptions the labels. They pair up by index, so
		// both arrays have 12 entries and must be edited together.
		Vector lItems = new Vector();
    /* 0 */ lItems.add( sQA_VisualCompare );
    /* 1 */ lItems.add( sQA_SizeCompare );
    /* 2 */ lItems.add( sQA_XMLCompare );
    /* 3 */ lItems.add( sQA_FolderCompare );
    /* 4 */ lItems.add( sQA_PDFObjectCompare );
    /* 5 */ lItems.add( sQA_TextCompare );
    /* 6 */ lItems.add( sQA_TicketCompare );
    /* 7 */ lItems.add( '\uF001' );
    /* 8 */ lItems.add( sQA_GenerateReport );
    /* 9 */ lItems.add( sQA_UpdateReferences );
    /*10 */ lItems.add( sQA_XMLValidate );
    /*11 */ lItems.add( sQA_TestLink );

    // Entry 7 has a null label and a char item rather than a short, so it sits between the compare
    // modes and the other modes.
    String[] lShowOptions = new String[12];
    /* 0 */ lShowOptions[0] = "EG Compare (Visual)";
    /* 1 */ lShowOptions[1] = "Filesize Compare Only";
    /* 2 */ lShowOptions[2] = "XML Compare";
    /* 3 */ lShowOptions[3] = "Folder Compare";
    /* 4 */ lShowOptions[4] = "PDF Object Compare";
    /* 5 */ lShowOptions[5] = "Text Compare";
    /* 6 */ lShowOptions[6] = "Ticket Compare";
    /* 7 */ lShowOptions[7] = null; // Split
    /* 8 */ lShowOptions[8] = "Generate Report";
    /* 9 */ lShowOptions[9] = "Update References";
    /*10 */ lShowOptions[10] = "XML Validation";
    /*11 */ lShowOptions[11] = "Update TestLink";

		// The selection is stored under the COMPAREMODE key, and the listener keeps visibility and
		// outputs in step with it.
		mCompareMode = new TGC_TComboBox( getModel(), "COMPAREMODE", lItems, lShowOptions );
		// Caps the popup's visible row count at 10 of the 12 entries.
		mCompareMode.setMaximumRowCount( 10 );
		mCompareMode.addActionListener( new ComboBoxListener() );

		Box lPanel = new Box( BoxLayout.LINE_AXIS );
		lPanel.add( lLabel );
		lPanel.add( mCompareMode );

		return lPanel;
	}

	private JComponent buildCompRefFolder()
	{
		// Created here but assigned to a field, because updateVisibility later changes its text
		// depending on the mode.
		mFolderLabel = createSizedLabel( "Reference Folder:" );

		mReferenceFolder = new TGC_TSmartDestinationSelector( getModel(), "REFERENCEFOLDER" ); 
		// The selector is limited to directories and offers names from the shared template bag.
		mReferenceFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		mReferenceFolder.setTemplate( mTemplateBag );

		Box lPanel = new Box( BoxLayout.LINE_AXIS );
		lPanel.add( mFolderLabel );
		lPanel.add( mReferenceFolder );

		return lPanel;
	}

	private JComponent buildCompFileSize()
	{
		mFileSizeCheck = new TGC_TCheckBox( getModel(), "File sizes must match", "FILESIZEMATCH" ); 

		Box lPanel = new Box( BoxLayout.LINE_AXIS );
		// The strut is the shared label width minus 4 pixels, so the checkbox starts roughly where
		// column-1 controls begin. Glue then pushes the tolerance label and field to the right.
		lPanel.add( Box.createHorizontalStrut( mLabelDimensions.width - 4 ) );
		lPanel.add( mFileSizeCheck );
		lPanel.add( Box.createHorizontalGlue() );
		lPanel.add( createSizedLabel( "File size tolerance :" ) );

		// Whole-number tolerance limited to 0 through Integer.MAX_VALUE and starting at 0.
		// Minimum, preferred and maximum widths are all pinned to 100 pixels so the box cannot
		// widen it.
		mFileSizeTolerance = new TGC_TNumericField( getModel(), "FILESIZETOLERANCE", 0, Integer.class );
		mFileSizeTolerance.setMin( 0 );
		mFileSizeTolerance.setMax( Integer.MAX_VALUE );
		mFileSizeTolerance.setValue( 0 );
		Dimension lSize = mFileSizeTolerance.getPreferredSize();
		lSize.width = 100;
		mFileSizeTolerance.setMinimumSize( lSize );
		mFileSizeTolerance.setPreferredSize( lSize );
		mFileSizeTolerance.setMaximumSize( lSize );

		lPanel.add( mFileSizeTolerance );

		return lPanel;
	}

	private JComponent buildCompVisParams()
	{
		// Build Panel
		JLabel lLabelRes = createSizedLabel( "Preview Resolution:" );
		JLabel lLabelPix = createSizedLabel( "Min Different Pixels:" );
		JLabel lLabelKeywords = createSizedLabel( "Ignore Keywords:" );

		mUseRenderCache = new TGC_TCheckBox( getModel(), "Use cached render of reference file", "USERENDERCACHE" ); 

		// The preview resolution uses the resolution unit set and is limited to 10.0 through
		// 600.0, with 75.0 set at build time.
		mResolution = new TGC_NumericUnitEditField( getModel(), "RESOLUTION", null,
      TGC_NumericUnitEditField.UNITSET_RESOLUTION );
		mResolution.setMin( 10.0 );
		mResolution.setMax( 600.0 );
		mResolution.setValue( 75.0 );

		// The minimum pixel count is non-negative, starts at 0 and is pinned to 56 pixels wide.
		mMinPix = new TGC_TNumericField( getModel(), "MINPIX", 0, Integer.class );
		mMinPix.setMin( 0 );
		mMinPix.setMax( Integer.MAX_VALUE );
		mMinPix.setValue( 0 );
		Dimension lSize = mMinPix.getPreferredSize();
		lSize.width = 56;
		mMinPix.setMinimumSize( lSize );
		mMinPix.setPreferredSize( lSize );
		mMinPix.setMaximumSize( lSize );

		mIgnoreXMP = new TGC_TCheckBox( getModel(), "Ignore Entire XMP Blob", "IGNOREXMP" ); 
		mCheckXMPOnly = new TGC_TCheckBox( getModel(), "Check Only XMP Blob", "CHECKXMPONLY" ); 
		mUsePDFLib = new TGC_TCheckBox( getModel(), "Use Adobe PDF Lib for rendering", "USEPDFLIB" ); 

		mXMPKeywords = new TGC_TList( getModel(), "XMPKEYWORDS" );
		// Without this minimum height the keyword list could collapse to zero height in the grid.
		mXMPKeywords.setMinimumSize( new Dimension(0, 90 ) );

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		// Rows used: 0 render cache, 1 resolution, 2 minimum pixels, 3 to 5 checkboxes, 6
		// keywords. Labels appear only on rows 1, 2 and 6.
		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridy = 1;
		lPanel.add( lLabelRes, c );
		c.gridy = 2;
		lPanel.add( lLabelPix, c );
		c.gridy = 6;
		lPanel.add( lLabelKeywords, c );

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridy = 0;
		// A -4 left inset moves the checkboxes left inside column 1, and the inset is reset to 0
		// before the keyword list is added.
		c.insets = new Insets( 0, -4, 5, 0 );
		lPanel.add( mUseRenderCache, c );
		c.gridy = 3;
		lPanel.add( mIgnoreXMP, c );
		c.gridy = 4;
		lPanel.add( mCheckXMPOnly, c );
		c.gridy = 5;
		lPanel.add( mUsePDFLib, c );
		c.gridy = 6;
		c.insets = new Insets( 0, 0, 5, 0 );
		lPanel.add( mXMPKeywords, c );

		// Fill is turned off so the two numeric fields keep their own widths instead of stretching
		// across column 1.
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		lPanel.add( mResolution, c );
		c.gridy = 2;
		lPanel.add( mMinPix, c );

		// gridwidth 2 with gridx 0 makes the separators and warning text span both columns. Rows 7
		// to 9 stay empty, so the block simply follows row 6.
		c.gridx = 0;
		c.gridy = 10;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    lPanel.add( new JSeparator(), c );
    c.gridy = 11;
    lPanel.add( new JLabel( "<html><b>WARNING!</b> If you change the preview resolution, make sure you you disable the use of the Render Cache if the reference files were rendered with a different resolution before!</html>" ), c );
		c.gridy = 12;
    lPanel.add( new JSeparator(), c );

		return lPanel;
	}

	private JComponent buildCompTestLink()
	{
		// Build Panel
		JLabel lLabelTestCase = createSizedLabel( "Test Case:" );
		JLabel lLabelTestPlan = createSizedLabel( "Test Plan:" );
		JLabel lLabelTestSuite = createSizedLabel( "Test Suite:" );
		JLabel lLabelTestProject = createSizedLabel( "Test Project:" );
		JLabel lLabelTestBuild = createSizedLabel( "Build Number:" );
		JLabel lLabelTestStatus = createSizedLabel( "Test Status:" );

    // The values are the sTL constants in ascending order, paired by index with the seven display
    // strings below.
    Vector lItems = new Vector();
    /* 0 */ lItems.add( sTL_Failed );
    /* 1 */ lItems.add( sTL_Blocked );
    /* 2 */ lItems.add( sTL_Passed );
    /* 3 */ lItems.add( sTL_NotRun );
    /* 4 */ lItems.add( sTL_NotAvailable );
    /* 5 */ lItems.add( sTL_Unknown );
    /* 6 */ lItems.add( sTL_All );

    String[] lShowOptions = new String[7];
    /* 0 */ lShowOptions[0] = "Failed";
    /* 1 */ lShowOptions[1] = "Blocked";
    /* 2 */ lShowOptions[2] = "Passed";
    /* 3 */ lShowOptions[3] = "Not Run";
    /* 4 */ lShowOptions[4] = "Not Available";
    /* 5 */ lShowOptions[5] = "Unknown";
    /* 6 */ lShowOptions[6] = "All";

		// The status combo and five template-aware text fields, each bound to its own key. All
		// five text fields share the template bag.
		mTestStatus = new TGC_TComboBox( getModel(), "TESTSTATUS", lItems, lShowOptions );
		mTestCaseName = new TGC_TTemplateText( getModel(), "TESTCASENAME" );
		mTestPlanName = new TGC_TTemplateText( getModel(), "TESTPLANNAME" );
		mTestSuiteName = new TGC_TTemplateText( getModel(), "TESTSUITENAME" );
		mTestProjectName = new TGC_TTemplateText( getModel(), "TESTPROJECTNAME" );
		mBuildNumber = new TGC_TTemplateText( getModel(), "BUILDNUMBER" );

		mTestCaseName.setTemplate( mTemplateBag );
		mTestPlanName.setTemplate( mTemplateBag );
		mTestSuiteName.setTemplate( mTemplateBag );
		mTestProjectName.setTemplate( mTemplateBag );
		mBuildNumber.setTemplate( mTemplateBag );

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		// The labels use EAST rather than NORTHEAST because each of these rows holds only a
		// single-line control.
		c.anchor = GridBagConstraints.EAST;
		lPanel.add( lLabelTestCase, c );
		c.gridy = 1;
		lPanel.add( lLabelTestPlan, c );
		c.gridy = 2;
		lPanel.add( lLabelTestSuite, c );
		c.gridy = 3;
		lPanel.add( lLabelTestProject, c );
		c.gridy = 4;
		lPanel.add( lLabelTestBuild, c );
		c.gridy = 5;
		lPanel.add( lLabelTestStatus, c );

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridy = 0;
		lPanel.add( mTestCaseName, c );
		c.gridy = 1;
		lPanel.add( mTestPlanName, c );
		c.gridy = 2;
		lPanel.add( mTestSuiteName, c );
		c.gridy = 3;
		lPanel.add( mTestProjectName, c );
		c.gridy = 4;
		lPanel.add( mBuildNumber, c );
		c.gridy = 5;
		lPanel.add( mTestStatus, c );

		// The separator, help text and second separator span both columns, below the six input
		// rows.
		c.gridx = 0;
		c.gridy = 6;
    c.gridwidth = 2;
    lPanel.add( new JSeparator(), c );
		c.gridy = 7;
    lPanel.add( new JLabel( "<html>The name of the <b>test suite</b> is optional, but can help to pinpoint the testcase in case the testcase's name isn't unique.<br/>The <b>build number</b> can be left blank as well, in which case it will use the last build number that was defined in the TestLink database.</html>" ), c );
		c.gridy = 8;
    lPanel.add( new JSeparator(), c );

		return lPanel;
	}

	private JComponent buildCompObjectComp()
	{
		// Build Panel
		JLabel lLabelTON = createSizedLabel( "Numeric Tolerance:" );
		JLabel lLabelTOP = createSizedLabel( "Image Tolerance:" );
		JLabel lLabelIP = createSizedLabel( "Ignore Prefixes:" );

		// Both tolerances use the relative unit set. At build time the numeric tolerance is set to
		// 0.01 and the image tolerance to 2.
		mNumberTolerance = new TGC_NumericUnitEditField( getModel(), "NUMBERTOLERANCE", null,
      TGC_NumericUnitEditField.UNITSET_RELATIVE );
		mImageTolerance = new TGC_NumericUnitEditField( getModel(), "IMAGETOLERANCE", null,
      TGC_NumericUnitEditField.UNITSET_RELATIVE );

		mNumberTolerance.setValue( 0.01 );
		mImageTolerance.setValue( 2 );

		mObjectExcludes = new TGC_TList( getModel(), "OBJECTEXCLUDES" );

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		c.anchor = GridBagConstraints.EAST;
		lPanel.add( lLabelTON, c );
		c.gridy = 1;
		lPanel.add( lLabelTOP, c );
		c.gridy = 2;
		lPanel.add( lLabelIP, c );

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridy = 0;
		lPanel.add( mNumberTolerance, c );
		c.gridy = 1;
		lPanel.add( mImageTolerance, c );

		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 2;
		// The prefix list in row 2, column 1 keeps the horizontal fill and WEST anchor set for the
		// rows above it.
		lPanel.add( mObjectExcludes, c );

		// The separator, explanatory text and closing separator span both columns in rows 3 to 5.
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
    lPanel.add( new JSeparator(), c );
		c.gridy = 4;
    lPanel.add( new JLabel( "<html>The numeric tolerance is considered when comparing all coordinate related numbers, including matrices.<br/>The image tolerance is how much we allow a pixel to differ in any separation.</html>" ), c );
		c.gridy = 5;
    lPanel.add( new JSeparator(), c );

		return lPanel;
	}

	private JComponent buildCompTextExcludes()
	{
		JLabel lLabelIP = createSizedLabel( "Ignore Prefixes:" );
		mTextExcludes = new TGC_TList( getModel(), "TEXTEXCLUDES" );
		mTextExcludesRegex = new TGC_TCheckBox( getModel(), "Use Regex for excludes", "TEXTEXCLUDESREGEX" ); 

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		c.anchor = GridBagConstraints.NORTHEAST;
		// The label is placed on row 1 to line up with the list, which leaves column 0 of row 0
		// empty beside the regex checkbox.
		c.gridy = 1;
		lPanel.add( lLabelIP, c );

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		lPanel.add( mTextExcludesRegex, c );
		c.gridy = 1;
		lPanel.add( mTextExcludes, c );

		return lPanel;
	}

	private JComponent buildCompTicketExcludes()
	{
		JLabel lLabelIP = createSizedLabel( "Ignore Prefixes:" );
		mTicketExcludes = new TGC_TList( getModel(), "TICKETEXCLUDES" );

		JPanel lPanel = new JPanel();
		lPanel.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 5, 0 );

		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridy = 0;
		lPanel.add( lLabelIP, c );

		// A single row: the label in column 0 and the ticket prefix list filling column 1.
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		lPanel.add( mTicketExcludes, c );

		return lPanel;
	}
	
	/************************************************************************************************
	 * 
	 * Define options
	 * 
	 ************************************************************************************************/

	public static class QA_OptionsModel extends TGF_TDefaultOptionsModel 
	{
		/**
		 * Builds the tickets to launch by delegating the file infos, global template and launch
		 * options unchanged to the inherited GroupedLaunching.
		 */
		@Override
		public AT_TTicket[] TicketsToLaunch(
				BG_TFileInfo[] pOwnInfos,
				AT_TTicket pGlobalTemplate, 
				TGFS_ITaskLaunchOptionsModel pLaunchOptionsModel)
		{
		    return GroupedLaunching( pOwnInfos, pGlobalTemplate, pLaunchOptionsModel );
	    }
	}
}
