package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.apache.log4j.Logger;

/**
 * A choice of a process (a colour profile of a printing condition) bound to the option that
 * holds the process's name: the custom entries first, then the processes of one kind that the
 * colour management server (CMS) knows, shown by the names of their conversion tables. The CMS is
 * the one of the host of the panel's model (the proxy its proxy provider shares as
 * "CMS_TProxy"). A process the option names that is not in the list is shown by its name.
 */
public class TGC_TProcessComboBox extends JComboBox<String> {
  private static final Logger sLogger = Logger.getLogger(TGC_TProcessComboBox.class);

  private TGF_IOptions iOptions;
  private String iKey;
  private Vector<String> iValues = new Vector<String>();
  private Vector<String> iLabels = new Vector<String>();
  private Vector<String> iCustomValues = new Vector<String>();
  private Vector<String> iCustomLabels = new Vector<String>();
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TProcessComboBox(TGF_IOptions aOptions, String aKey) {
    iOptions = aOptions;
    iKey = aKey;
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
        int i = iValues.indexOf(aValue);
        return super.getListCellRendererComponent(aList, i < 0 ? aValue : iLabels.get(i), aIndex, aSelected, aFocus);
      }
    });
    addActionListener(e -> {
      if (!iUpdating && getSelectedItem() != null) {
        iOptions.setOption(iKey, getSelectedItem());
      }
    });
  }

  /**
   * Offers the processes of the kind aKind: 1 gray, 2 RGB, 3 CMYK.
   */
  public void setProcList(int aKind) {
    Vector<String> values = new Vector<String>(iCustomValues);
    Vector<String> labels = new Vector<String>(iCustomLabels);
    CMS_TProxy cms = CMS();
    if (cms != null) {
      try {
        values.addAll(cms.GetConvertionTableProcesses(new BG_TUInt32(aKind), ""));
        labels.addAll(cms.GetConvertionTableNames(new BG_TUInt32(aKind), ""));
      } catch (Exception e) {
        sLogger.error("no processes of kind " + aKind + " from the CMS", e);
        while (labels.size() < values.size()) {
          labels.add(values.get(labels.size()));
        }
      }
    }
    iValues = values;
    iLabels = labels;
    Fill();
  }

  /**
   * Offers aValue, shown as aLabel, before the processes.
   */
  public void addCustomEntry(String aValue, String aLabel) {
    iCustomValues.add(aValue);
    iCustomLabels.add(aLabel);
    iValues.add(iCustomValues.size() - 1, aValue);
    iLabels.add(iCustomLabels.size() - 1, aLabel);
    Fill();
  }

  private CMS_TProxy CMS() {
    PL_TProxyProvider provider = (iOptions instanceof TGF_TAbstractOptionsModel) ? ((TGF_TAbstractOptionsModel) iOptions).GetProxyProvider() : null;
    if (provider == null) {
      return null;
    }
    CMS_TProxy cms = (CMS_TProxy) provider.GetResource("CMS_TProxy");
    if (cms == null) {
      try {
        cms = new CMS_TProxy(provider.GetHost());
        provider.RegisterResource("CMS_TProxy", cms);
      } catch (Exception e) {
        sLogger.error("no CMS on " + provider.GetHost(), e);
      }
    }
    return cms;
  }

  private void Fill() {
    iUpdating = true;
    try {
      setModel(new DefaultComboBoxModel<String>(new Vector<String>(iValues)));
    } finally {
      iUpdating = false;
    }
    update();
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    if (value == null) {
      return;
    }
    iUpdating = true;
    try {
      if (!iValues.contains(value)) {
        iValues.add(value.toString());
        iLabels.add(value.toString());
        addItem(value.toString());
      }
      setSelectedItem(value);
    } finally {
      iUpdating = false;
    }
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
