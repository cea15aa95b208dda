package org.weasis.core.ui.util;

import javax.swing.JToolBar;
import org.weasis.core.api.gui.Insertable;

/** Stand-in for the host's toolbar: a JToolBar the host puts in the main window's toolbar row. */
public class WtoolBar extends JToolBar implements Insertable {

  private final int position;

  public WtoolBar(String name, int position) {
    super(name);
    setFloatable(false);
    this.position = position;
  }

  /** The order among toolbars, smaller first. */
  public int getToolBarPosition() {
    return position;
  }
}
