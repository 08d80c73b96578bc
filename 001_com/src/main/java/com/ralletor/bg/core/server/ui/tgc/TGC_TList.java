/*
 * Keeps a list of texts in iItems, shown by iList, and writes it to the option under iKey as a new
 * Vector of String through Changed() after each add or remove. update() goes the other way: it
 * refills the items with the toString of each element of a Vector option, or leaves them empty for
 * any other value, without setting the option. iTemplate is null here; TGC_TInkList sets it so
 * each row's tool tip shows its template names resolved.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

/**
 * A list of texts bound to an option that holds them as a Vector of String: a text typed in is
 * added, the selected texts removed, each change setting the option.
 */
public class TGC_TList extends JPanel {
  private TGF_IOptions iOptions;
  private String iKey;
  DefaultListModel<String> iItems = new DefaultListModel<String>();
  JTextField iText = new JTextField(12);
  T_TName iTemplate;
  TGC_TPublisher iPublisher;
  JList<String> iList = new JList<String>(iItems) {
    @Override
    public String getToolTipText(MouseEvent aEvent) {
      int i = locationToIndex(aEvent.getPoint());
      return (iTemplate == null || i < 0) ? null : iTemplate.Resolve(iItems.get(i));
    }
  };

  public TGC_TList(TGF_IOptions aOptions, String aKey) {
    super(new BorderLayout(2, 2));
    iOptions = aOptions;
    iKey = aKey;
    setOpaque(false);
    iList.setVisibleRowCount(4);
    // JList has no tool tip text of its own, so without this registration the overridden
    // getToolTipText would never be asked.
    ToolTipManager.sharedInstance().registerComponent(iList);
    iPublisher = new TGC_TPublisher(aOptions, aKey, iList);
    JButton add = new JButton("+");
    JButton remove = new JButton("-");
    add.addActionListener(e -> {
      if (iText.getText().trim().length() > 0) {
        iItems.addElement(iText.getText().trim());
        iText.setText("");
        Changed();
      }
    });
    // Enter in the text field runs the same add action as the + button, the only listener added to
    // it.
    iText.addActionListener(add.getActionListeners()[0]);
    remove.addActionListener(e -> {
      for (String s : iList.getSelectedValuesList()) {
        iItems.removeElement(s);
      }
      Changed();
    });
    JPanel edit = new JPanel();
    edit.setOpaque(false);
    edit.setLayout(new BoxLayout(edit, BoxLayout.LINE_AXIS));
    edit.add(iText);
    edit.add(Box.createHorizontalStrut(2));
    edit.add(add);
    edit.add(remove);
    add(new JScrollPane(iList), BorderLayout.CENTER);
    add(edit, BorderLayout.SOUTH);
  }

  void Changed() {
    // Copies the model into a new Vector, so the option never shares iItems' storage.
    iOptions.setOption(iKey, new Vector<String>(Collections.list(iItems.elements())));
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iItems.clear();
    if (value instanceof Vector) {
      for (Object o : (Vector) value) {
        iItems.addElement(o.toString());
      }
    }
  }
}
