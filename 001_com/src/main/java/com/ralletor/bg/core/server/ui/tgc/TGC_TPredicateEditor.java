/*
 * Shows a compound predicate as one row per comparison and writes it back to its option. update()
 * reads the option, or the default predicate when the option holds no BG_TCompoundPredicate, and
 * rebuilds iRows and iRowPanel, which hold the same rows in the same order. Each row edits its own
 * BG_TStringRule, and any edit in a row, as well as adding or removing a row, calls Changed, which
 * builds a new compound from all rows and sets the option. setTemplates must come before rows are
 * made, since each row fills its attribute box from iTemplates when it is built.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a predicate that joins comparisons (BG_TCompoundPredicate of BG_TComparisonPredicate
 * with BG_TStringRule), bound to the option that holds it: one row a comparison, its attribute
 * one of the templates, its operator and its texts (typed, comma separated, or picked from the
 * template's list). A missing option shows the default predicate. Each change sets the option.
 */
public class TGC_TPredicateEditor extends JPanel {
  private TGF_IOptions iOptions;
  private String iKey;
  /**
   * Templates offered in each row's attribute box; the first one is used for a new row and for an
   * attribute that no template matches.
   */
  private BG_TTemplate[] iTemplates = new BG_TTemplate[0];
  private BG_TCompoundPredicate iDefault;
  /**
   * Operator joining the rows: taken from the shown predicate in update and never changed here, so
   * Changed writes it back as it was read.
   */
  private BG_TCompoundPredicate.Operator iOperator = BG_TCompoundPredicate.Operator.AND;
  private Vector<Row> iRows = new Vector<Row>();
  private JPanel iRowPanel = new JPanel();

  public TGC_TPredicateEditor(TGF_IOptions aOptions, String aKey) {
    iOptions = aOptions;
    iKey = aKey;
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    iRowPanel.setOpaque(false);
    iRowPanel.setLayout(new BoxLayout(iRowPanel, BoxLayout.PAGE_AXIS));
    JButton add = new JButton("+");
    add.addActionListener(e -> {
      // A new row compares the first template's attribute with the default rule for that
      // template's rule class, and the option is set at once.
      BG_TTemplate t = iTemplates[0];
      AddRow(new BG_TComparisonPredicate(t.getAttribute(), BG_IRule.createDefaultRule(t.getRuleClass())));
      Changed();
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    buttons.setOpaque(false);
    buttons.add(add);
    // The publisher attaches itself to the panel as a mouse listener; it is not kept, so no
    // display name is ever set for this editor.
    new TGC_TPublisher(aOptions, aKey, this);
    add(iRowPanel);
    add(buttons);
  }

  public void setTemplates(BG_TTemplate[] aTemplates) {
    iTemplates = aTemplates;
  }

  public void setDefaultPredicate(BG_TCompoundPredicate aPredicate) {
    iDefault = aPredicate;
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    // Any other value, null included, falls back to iDefault.
    BG_TCompoundPredicate predicate = (value instanceof BG_TCompoundPredicate) ? (BG_TCompoundPredicate) value : iDefault;
    iRows.clear();
    iRowPanel.removeAll();
    // Rows are rebuilt without calling Changed, so showing the option does not write it.
    iOperator = predicate.getOperator();
    for (BG_IPredicate p : predicate.getPredicates()) {
      // Each part of the predicate must be a comparison, and the Row constructor further needs its
      // rule to be a BG_TStringRule.
      AddRow((BG_TComparisonPredicate) p);
    }
  }

  private void AddRow(BG_TComparisonPredicate aComparison) {
    Row row = new Row(aComparison);
    iRows.add(row);
    iRowPanel.add(row);
    revalidate();
    repaint();
  }

  private void Changed() {
    // Built afresh from every row in order, so a removed row simply drops out; two rows on
    // attributes A and B give the operator joining A's rule and B's rule.
    BG_IPredicate[] predicates = new BG_IPredicate[iRows.size()];
    for (int i = 0; i < predicates.length; i++) {
      Row r = iRows.get(i);
      // The attribute comes from the row's selected template, not from the comparison the row was
      // built from.
      predicates[i] = new BG_TComparisonPredicate(((BG_TTemplate) r.iAttribute.getSelectedItem()).getAttribute(), r.iRule);
    }
    iOptions.setOption(iKey, new BG_TCompoundPredicate(iOperator, predicates));
  }

  private BG_TTemplate Template(String aAttribute) {
    for (BG_TTemplate t : iTemplates) {
      if (t.getAttribute().equals(aAttribute)) {
        return t;
      }
    }
    // An attribute that no template has is shown as the first template.
    return iTemplates[0];
  }

  /**
   * One comparison: attribute, operator, texts, and a button that removes it.
   */
  private class Row extends JPanel {
    private JComboBox<BG_TTemplate> iAttribute = new JComboBox<BG_TTemplate>(iTemplates);
    private JComboBox<BG_TStringRule.Operator> iOperatorBox = new JComboBox<BG_TStringRule.Operator>(BG_TStringRule.Operator.values());
    private JTextField iValues = new JTextField(16);
    private JButton iBrowse = new JButton();
    private BG_TStringRule iRule;
    /**
     * Set while Show writes the text, so that Typed does not read the shown text back into the
     * rule.
     */
    private boolean iShowing;

    Row(BG_TComparisonPredicate aComparison) {
      super(new FlowLayout(FlowLayout.LEFT, 2, 1));
      setOpaque(false);
      BG_TStringRule rule = (BG_TStringRule) aComparison.getRule();
      // The row works on a new rule with its own copy of the values vector, so its edits reach the
      // option only through Changed.
      iRule = new BG_TStringRule();
      iRule.setOperator(rule.getOperator());
      iRule.setValues(new Vector<String>(rule.getValues()));
      iOperatorBox.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
          return super.getListCellRendererComponent(aList, Loc.translate("tgc.predicate." + aValue), aIndex, aSelected, aFocus);
        }
      });
      // These selections happen before the listeners are added, so building a row does not call
      // Changed.
      iAttribute.setSelectedItem(Template(aComparison.getAttribute()));
      iOperatorBox.setSelectedItem(iRule.getOperator());
      JButton remove = new JButton("-");
      add(iAttribute);
      add(iOperatorBox);
      add(iValues);
      add(iBrowse);
      add(remove);
      Show();
      iAttribute.addActionListener(e -> {
        Show();
        Changed();
      });
      iOperatorBox.addActionListener(e -> {
        iRule.setOperator((BG_TStringRule.Operator) iOperatorBox.getSelectedItem());
        Changed();
      });
      iValues.getDocument().addDocumentListener(new TGC_TEditListener(this::Typed));
      iBrowse.addActionListener(e -> {
        // A null result from browse leaves the rule unchanged.
        Vector<String> values = ((BG_TTemplate) iAttribute.getSelectedItem()).getRenderer().browse(this, iRule.getValues());
        if (values != null) {
          iRule.setValues(values);
          Show();
          Changed();
        }
      });
      remove.addActionListener(e -> {
        iRows.remove(this);
        iRowPanel.remove(this);
        // The outer editor is laid out again, since the row has just been taken out of its panel.
        TGC_TPredicateEditor.this.revalidate();
        TGC_TPredicateEditor.this.repaint();
        Changed();
      });
    }

    /**
     * The texts of the rule: typed in, or, where the template has a list, its captions.
     */
    private void Show() {
      BG_TTemplate t = (BG_TTemplate) iAttribute.getSelectedItem();
      BG_TLocalizedStringRuleRenderer renderer = t.getRenderer();
      iShowing = true;
      try {
        // Without a renderer the values are joined with commas, so a and b show as "a, b"; with
        // one, the renderer's text for the values is shown.
        iValues.setText(renderer == null ? String.join(", ", iRule.getValues()) : renderer.getText(iRule.getValues()));
      } finally {
        iShowing = false;
      }
      // Only plain values can be typed; values from a template's list change only through the
      // browse button.
      iValues.setEditable(renderer == null);
      iValues.setToolTipText(t.getDescription().length() > 0 ? t.getDescription() : null);
      iBrowse.setVisible(renderer != null);
      if (renderer != null) {
        iBrowse.setIcon(renderer.getProvider().getIcon());
        // The "..." caption is used only when the provider's icon is zero pixels wide.
        iBrowse.setText(renderer.getProvider().getIcon().getIconWidth() > 0 ? null : "...");
      }
    }

    private void Typed() {
      // Text written by Show, or shown by a renderer, is not parsed back into values.
      if (iShowing || !iValues.isEditable()) {
        return;
      }
      Vector<String> values = new Vector<String>();
      // Splits on commas, trims each part and drops empty ones: "a, ,b " gives the values a and b.
      for (String s : iValues.getText().split(",")) {
        if (s.trim().length() > 0) {
          values.add(s.trim());
        }
      }
      iRule.setValues(values);
      Changed();
    }
  }
}
