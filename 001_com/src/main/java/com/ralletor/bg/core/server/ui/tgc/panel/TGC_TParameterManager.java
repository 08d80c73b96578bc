package com.ralletor.bg.core.server.ui.tgc.panel;

import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The rules that lock (disable) and reveal (show) parts of a panel by the values of options.
 * A part is locked while any of its lockers locks, together with everything in it, and shown
 * while all of its revealers reveal. update() applies the rules; the panel calls it after it
 * showed the options and whenever an option changes.
 */
public class TGC_TParameterManager {
  private Map<JComponent, Vector<TGC_ILocker>> iLockers = new LinkedHashMap<JComponent, Vector<TGC_ILocker>>();
  private Map<JComponent, Vector<TGC_TParameterRevealer>> iRevealers = new LinkedHashMap<JComponent, Vector<TGC_TParameterRevealer>>();

  public TGC_TParameterManager() {
  }

  public void addLocker(JComponent aPart, TGC_ILocker aLocker) {
    iLockers.computeIfAbsent(aPart, k -> new Vector<TGC_ILocker>()).add(aLocker);
  }

  public void addRevealer(JComponent aPart, TGC_TParameterRevealer aRevealer) {
    iRevealers.computeIfAbsent(aPart, k -> new Vector<TGC_TParameterRevealer>()).add(aRevealer);
  }

  public void update() {
    Set<Component> locked = new HashSet<Component>();
    for (Map.Entry<JComponent, Vector<TGC_ILocker>> e : iLockers.entrySet()) {
      for (TGC_ILocker l : e.getValue()) {
        if (l.isLocked()) {
          locked.add(e.getKey());
        }
      }
    }
    for (JComponent part : iLockers.keySet()) {
      SetEnabled(part, !locked.contains(part) && !InLocked(part, locked), locked);
    }
    for (Map.Entry<JComponent, Vector<TGC_TParameterRevealer>> e : iRevealers.entrySet()) {
      boolean revealed = true;
      for (TGC_TParameterRevealer r : e.getValue()) {
        revealed &= r.isRevealed();
      }
      e.getKey().setVisible(revealed);
    }
  }

  private static boolean InLocked(Component aPart, Set<Component> aLocked) {
    for (Container c = aPart.getParent(); c != null; c = c.getParent()) {
      if (aLocked.contains(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Enables or disables aPart and what it holds; a locked part in it stays disabled.
   */
  private static void SetEnabled(Component aPart, boolean aEnabled, Set<Component> aLocked) {
    aPart.setEnabled(aEnabled);
    if (aPart instanceof Container) {
      for (Component c : ((Container) aPart).getComponents()) {
        SetEnabled(c, aEnabled && !aLocked.contains(c), aLocked);
      }
    }
  }
}
