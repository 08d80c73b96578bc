package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The inks (separations) of a task and how each is printed, bound to an option that holds them
 * as a Vector of rows (Hashtable): INK_NAME, INK_BOOK (the ink book the ink comes from, "" for
 * none), PRINTING_METHOD (offset, gravure, flexo, ...) and the properties the panel is made to
 * show: INK_SEQUENCE (the place in the printing order, an Integer), INK_TYPE (NORMAL, VARNISH,
 * TECHNICAL), INK_DENSITY (a Double), INK_OPAQUE and INK_TRAP (whether the ink is opaque and
 * whether it is trapped, Booleans), and the screening: RULING (lines per inch), ANGLE (degrees),
 * both Doubles, and DOT_SHAPE. A property left empty is not in the row: the ink keeps what its
 * file has. The inks are edited in the table and kept by the panel until save() sets the option.
 * With a preferred book key, the panel also edits that option: the book new inks are looked up
 * in.
 */
public class TGC_InkPanel extends JPanel {
  private static final String[] sPrintingMethods = { "offset", "gravure", "flexo", "letterpress", "screen", "inkjet", "toner", "thermaltransfer", "other", "unknown" };
  private static final String[] sInkTypes = { "NORMAL", "VARNISH", "TECHNICAL" };

  private TGF_IOptions iOptions;
  private String iKey;
  private T_TName iTemplate;
  private boolean[] iShow;
  private boolean iPrintingMethodVisible = true;
  private boolean iInkEditable;
  private boolean iInkBookEditable;
  private int iMaxNrInks = Integer.MAX_VALUE;
  private boolean iAllowEmptyDefaults;
  private boolean iChanged;
  private TGC_TTextField iPreferredBook;
  private Vector<Hashtable<String, Object>> iRows = new Vector<Hashtable<String, Object>>();
  private Vector<String> iColumns = new Vector<String>();
  private JButton iAdd = new JButton(Loc.translate("applications.caption.ADD"));
  private JButton iRemove = new JButton(Loc.translate("applications.caption.REMOVE"));
  private AbstractTableModel iModel = new AbstractTableModel() {
    public int getRowCount() {
      return iRows.size();
    }

    public int getColumnCount() {
      return iColumns.size();
    }

    @Override
    public String getColumnName(int aColumn) {
      return Loc.translate("tgc.inkpanel." + iColumns.get(aColumn));
    }

    @Override
    public Class<?> getColumnClass(int aColumn) {
      switch (iColumns.get(aColumn)) {
      case "INK_SEQUENCE":
        return Integer.class;
      case "INK_DENSITY":
      case "RULING":
      case "ANGLE":
        return Double.class;
      case "INK_OPAQUE":
      case "INK_TRAP":
        return Boolean.class;
      default:
        return String.class;
      }
    }

    @Override
    public boolean isCellEditable(int aRow, int aColumn) {
      String key = iColumns.get(aColumn);
      return isEnabled() && ("INK_NAME".equals(key) ? iInkEditable : "INK_BOOK".equals(key) ? iInkBookEditable : true);
    }

    public Object getValueAt(int aRow, int aColumn) {
      return iRows.get(aRow).get(iColumns.get(aColumn));
    }

    @Override
    public void setValueAt(Object aValue, int aRow, int aColumn) {
      if (aValue == null || "".equals(aValue) && !"INK_NAME".equals(iColumns.get(aColumn))) {
        iRows.get(aRow).remove(iColumns.get(aColumn));
      } else {
        iRows.get(aRow).put(iColumns.get(aColumn), aValue);
      }
      iChanged = true;
      fireTableCellUpdated(aRow, aColumn);
    }
  };
  private JTable iTable = new JTable(iModel) {
    @Override
    public String getToolTipText(MouseEvent aEvent) {
      int row = rowAtPoint(aEvent.getPoint());
      Object name = (row < 0) ? null : iRows.get(row).get("INK_NAME");
      return (iTemplate == null || name == null || name.toString().indexOf('[') < 0) ? null : iTemplate.Resolve(name.toString());
    }
  };
  private JPanel iCenter = new JPanel(new BorderLayout(0, 2));

  /**
   * aPreferredBookKey: the option of the preferred ink book, null for none; aTemplate: the
   * template names ink names may hold, null for none; the flags tell which properties the panel
   * shows: the printing order, the ink type, the density, opaque, trapping and the screening.
   */
  public TGC_InkPanel(TGF_IOptions aOptions, String aKey, String aPreferredBookKey, T_TName aTemplate, boolean aShowSequence, boolean aShowInkType, boolean aShowDensity, boolean aShowOpaque, boolean aShowTrapping, boolean aShowScreening) {
    super(new BorderLayout(5, 5));
    iOptions = aOptions;
    iKey = aKey;
    iTemplate = aTemplate;
    iShow = new boolean[] { aShowSequence, aShowInkType, aShowDensity, aShowOpaque, aShowTrapping, aShowScreening };
    new TGC_TPublisher(aOptions, aKey, iTable);
    iTable.setPreferredScrollableViewportSize(new Dimension(450, 8 * iTable.getRowHeight()));
    iAdd.addActionListener(e -> {
      Hashtable<String, Object> row = new Hashtable<String, Object>();
      row.put("INK_NAME", "");
      row.put("INK_BOOK", "");
      if (!iAllowEmptyDefaults) {
        row.put("PRINTING_METHOD", "offset");
        row.put("RULING", Double.valueOf(150));
        row.put("ANGLE", Double.valueOf(45));
        row.put("DOT_SHAPE", "Round");
      }
      iRows.add(row);
      Changed();
    });
    iRemove.addActionListener(e -> {
      if (iTable.isEditing() && !iTable.getCellEditor().stopCellEditing()) {
        iTable.getCellEditor().cancelCellEditing();
      }
      int[] rows = iTable.getSelectedRows();
      for (int i = rows.length - 1; i >= 0; i--) {
        iRows.remove(rows[i]);
      }
      Changed();
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    buttons.setOpaque(false);
    buttons.add(iAdd);
    buttons.add(iRemove);
    iCenter.setOpaque(false);
    iCenter.add(new JScrollPane(iTable), BorderLayout.CENTER);
    iCenter.add(buttons, BorderLayout.SOUTH);
    if (aPreferredBookKey != null) {
      iPreferredBook = new TGC_TTextField(aOptions, aPreferredBookKey);
      iPreferredBook.setColumns(20);
      JPanel book = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      book.setOpaque(false);
      book.add(new JLabel(Loc.translate("tgc.inkpanel.PREFERRED_BOOK")));
      book.add(iPreferredBook);
      add(book, BorderLayout.NORTH);
    }
    add(iCenter, BorderLayout.CENTER);
    Columns();
  }

  private void Columns() {
    Vector<String> columns = new Vector<String>();
    columns.add("INK_NAME");
    columns.add("INK_BOOK");
    if (iPrintingMethodVisible) {
      columns.add("PRINTING_METHOD");
    }
    String[][] shown = { { "INK_SEQUENCE" }, { "INK_TYPE" }, { "INK_DENSITY" }, { "INK_OPAQUE" }, { "INK_TRAP" }, { "RULING", "ANGLE", "DOT_SHAPE" } };
    for (int i = 0; i < shown.length; i++) {
      for (int j = 0; iShow[i] && j < shown[i].length; j++) {
        columns.add(shown[i][j]);
      }
    }
    iColumns = columns;
    iModel.fireTableStructureChanged();
    Choice("PRINTING_METHOD", sPrintingMethods, "tgc.printingmethod.");
    Choice("INK_TYPE", sInkTypes, "tgc.inkpanel.");
  }

  /**
   * The column aKey, when shown, is chosen among aValues, shown by their texts aPrefix+value.
   */
  private void Choice(String aKey, String[] aValues, String aPrefix) {
    int i = iColumns.indexOf(aKey);
    if (i < 0) {
      return;
    }
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
      @Override
      protected void setValue(Object aValue) {
        setText(aValue == null ? "" : Loc.translate(aPrefix + aValue));
      }
    };
    JComboBox<String> box = new JComboBox<String>(aValues);
    box.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
        return super.getListCellRendererComponent(aList, aValue == null ? "" : Loc.translate(aPrefix + aValue), aIndex, aSelected, aFocus);
      }
    });
    TableColumn column = iTable.getColumnModel().getColumn(i);
    column.setCellRenderer(renderer);
    column.setCellEditor(new DefaultCellEditor(box));
  }

  private void Changed() {
    iChanged = true;
    iModel.fireTableDataChanged();
    Buttons();
  }

  private void Buttons() {
    iAdd.setEnabled(isEnabled() && iInkEditable && iRows.size() < iMaxNrInks);
    iRemove.setEnabled(isEnabled() && iInkEditable);
  }

  /**
   * Shows the inks of the option.
   */
  @SuppressWarnings("unchecked")
  public void update() {
    if (iTable.isEditing()) {
      iTable.getCellEditor().cancelCellEditing();
    }
    iRows = new Vector<Hashtable<String, Object>>();
    Object value = iOptions.getOption(iKey);
    if (value instanceof Vector) {
      for (Object row : (Vector) value) {
        iRows.add(new Hashtable<String, Object>((Hashtable<String, Object>) row));
      }
    }
    if (iPreferredBook != null) {
      iPreferredBook.update();
    }
    iChanged = false;
    iModel.fireTableDataChanged();
    Buttons();
  }

  /**
   * Shows the inks of the option, for a task that gets the files aInputs from the chain. A
   * BG_TFileInfo of this tree carries no separation names, so no inks are added from them.
   */
  public void update(BG_TFileInfo[] aInputs) {
    update();
  }

  /**
   * Sets the option to the inks shown (taking the cell being edited); with aOnlyChanged only
   * when they were edited since update().
   */
  public void save(boolean aOnlyChanged) {
    if (iTable.isEditing()) {
      iTable.getCellEditor().stopCellEditing();
    }
    if (!aOnlyChanged || iChanged) {
      Vector<Hashtable<String, Object>> rows = new Vector<Hashtable<String, Object>>();
      for (Hashtable<String, Object> row : iRows) {
        rows.add(new Hashtable<String, Object>(row));
      }
      iOptions.setOption(iKey, rows);
      iChanged = false;
    }
  }

  /**
   * Shows the graphics plug-in of the client beside the inks; null (no plug-in) shows none.
   */
  public void addPlugin(JComponent aPlugIn) {
    if (aPlugIn != null) {
      add(aPlugIn, BorderLayout.EAST);
    }
  }

  public void setPrintingMethodVisible(boolean aVisible) {
    iPrintingMethodVisible = aVisible;
    Columns();
  }

  /**
   * Whether ink names can be edited and inks added and removed; otherwise only the properties
   * of the inks shown.
   */
  public void setInkEditable(boolean aEditable) {
    iInkEditable = aEditable;
    Buttons();
  }

  public void setInkBookEditable(boolean aEditable) {
    iInkBookEditable = aEditable;
  }

  public void setMaxNrInks(int aMax) {
    iMaxNrInks = aMax;
    Buttons();
  }

  /**
   * Whether a new ink starts with empty properties (the file's own); otherwise it starts with
   * the defaults: offset, 150 lpi at 45 degrees, round dots.
   */
  public void allowEmptyDefaults(boolean aAllow) {
    iAllowEmptyDefaults = aAllow;
  }

  @Override
  public void setEnabled(boolean aEnabled) {
    super.setEnabled(aEnabled);
    iTable.setEnabled(aEnabled);
    if (iPreferredBook != null) {
      iPreferredBook.setEnabled(aEnabled);
    }
    Buttons();
  }
}
