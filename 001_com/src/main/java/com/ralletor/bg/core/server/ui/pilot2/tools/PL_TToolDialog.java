package com.ralletor.bg.core.server.ui.pilot2.tools;

import javax.swing.JDialog;

/**
 * The window of a pilot tool that runs on its own, outside the pilot's main window.
 */
public class PL_TToolDialog extends JDialog {
}
