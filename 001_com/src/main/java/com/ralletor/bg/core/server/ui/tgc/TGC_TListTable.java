package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A list of rows (each a Hashtable) bound to an option that holds them as a Vector. Each column
 * shows the whole row through its cell renderer. Rows are added and edited in the dialog of the
 * editor, which gets a copy of the row (null for a new one) and hands back the row, or null when
 * the user cancels; each change sets the option.
 */
public class TGC_TListTable extends JPanel {
  /**
   * Makes the dialog of a row; the dialog is shown modal, then getValue takes its row.
   */
  public interface Editor {
    JDialog getDialog(Window aParent, Hashtable<String, Object> aRow);

    Hashtable<String, Object> getValue(JDialog aDialog);
  }

  private TGF_IOptions iOptions;
  private String iKey;
  private Editor iEditor;
  private Vector<Hashtable<String, Object>> iRows = new Vector<Hashtable<String, Object>>();
  private String[] iNames = new String[0];
  private TableCellRenderer[] iRenderers = new TableCellRenderer[0];
  private TGC_TPublisher iPublisher;
  private boolean iDragRows;
  private AbstractTableModel iModel = new AbstractTableModel() {
    public int getRowCount() {
      return iRows.size();
    }

    public int getColumnCount() {
      return iNames.length;
    }

    @Override
    public String getColumnName(int aColumn) {
      return iNames[aColumn];
    }

    public Object getValueAt(int aRow, int aColumn) {
      return iRows.get(aRow);
    }
  };
  private JTable iTable = new JTable(iModel) {
    @Override
    public TableCellRenderer getCellRenderer(int aRow, int aColumn) {
      TableCellRenderer r = iRenderers[convertColumnIndexToModel(aColumn)];
      return (r != null) ? r : super.getCellRenderer(aRow, aColumn);
    }
  };

  public TGC_TListTable(TGF_IOptions aOptions, String aKey) {
    super(new BorderLayout(0, 2));
    iOptions = aOptions;
    iKey = aKey;
    setOpaque(false);
    iPublisher = new TGC_TPublisher(aOptions, aKey, iTable);
    iTable.setPreferredScrollableViewportSize(new Dimension(300, 6 * iTable.getRowHeight()));
    iTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent aEvent) {
        if (aEvent.getClickCount() == 2 && iTable.getSelectedRow() >= 0) {
          Edit(iTable.getSelectedRow());
        }
      }
    });
    iTable.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent aEvent) {
        int from = iTable.getSelectedRow();
        int to = iTable.rowAtPoint(aEvent.getPoint());
        if (iDragRows && from >= 0 && to >= 0 && from != to) {
          iRows.add(to, iRows.remove(from));
          Changed();
          iTable.setRowSelectionInterval(to, to);
        }
      }
    });
    JButton add = new JButton(Loc.translate("applications.caption.ADD"));
    JButton edit = new JButton(Loc.translate("applications.caption.EDIT"));
    JButton remove = new JButton(Loc.translate("applications.caption.REMOVE"));
    add.addActionListener(e -> Edit(-1));
    edit.addActionListener(e -> {
      if (iTable.getSelectedRow() >= 0) {
        Edit(iTable.getSelectedRow());
      }
    });
    remove.addActionListener(e -> {
      int[] rows = iTable.getSelectedRows();
      for (int i = rows.length - 1; i >= 0; i--) {
        iRows.remove(rows[i]);
      }
      Changed();
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    buttons.setOpaque(false);
    buttons.add(add);
    buttons.add(edit);
    buttons.add(remove);
    add(new JScrollPane(iTable), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Edits the row aRow in the editor's dialog; -1 adds a row.
   */
  private void Edit(int aRow) {
    Hashtable<String, Object> row = (aRow < 0) ? null : new Hashtable<String, Object>(iRows.get(aRow));
    JDialog dialog = iEditor.getDialog(SwingUtilities.getWindowAncestor(this), row);
    dialog.setVisible(true);
    Hashtable<String, Object> value = iEditor.getValue(dialog);
    if (value == null) {
      return;
    }
    if (aRow < 0) {
      iRows.add(value);
    } else {
      iRows.set(aRow, value);
    }
    Changed();
  }

  private void Changed() {
    iModel.fireTableDataChanged();
    iOptions.setOption(iKey, new Vector<Hashtable<String, Object>>(iRows));
  }

  @SuppressWarnings("unchecked")
  public void update() {
    Object value = iOptions.getOption(iKey);
    iRows = (value instanceof Vector) ? new Vector<Hashtable<String, Object>>((Vector) value) : new Vector<Hashtable<String, Object>>();
    iModel.fireTableDataChanged();
  }

  /**
   * Lets the user move a row to another place by dragging it.
   */
  public void setInnerDragAndDropEnabled(boolean aEnabled) {
    iDragRows = aEnabled;
  }

  public void setEditor(Editor aEditor) {
    iEditor = aEditor;
  }

  public void setColumnCount(int aCount) {
    String[] names = new String[aCount];
    TableCellRenderer[] renderers = new TableCellRenderer[aCount];
    for (int i = 0; i < aCount; i++) {
      names[i] = (i < iNames.length) ? iNames[i] : "";
      renderers[i] = (i < iRenderers.length) ? iRenderers[i] : null;
    }
    iNames = names;
    iRenderers = renderers;
    iModel.fireTableStructureChanged();
  }

  public void setColumnName(int aColumn, String aName) {
    iNames[aColumn] = aName;
    iModel.fireTableStructureChanged();
  }

  public void setCellRenderer(int aColumn, TableCellRenderer aRenderer) {
    iRenderers[aColumn] = aRenderer;
  }

  /**
   * The type of the rows, which a public parameter of this option gets.
   */
  public void setTypeInfo(AT_TListType aType) {
    iPublisher.iTypeInfo = aType;
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
