/*
 * A null or unparented component gives the application window.
 */
package org.weasis.core.api.gui.util;

import java.awt.Component;
import java.awt.Window;
import javax.swing.SwingUtilities;

/** Stand-in for the host's window helper. */
public final class WinUtil {

  private WinUtil() {}

  /** The window holding the component, else the application window. */
  public static Window getParentWindow(Component component) {
    Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
    return window != null ? window : GuiUtils.getUICore().getApplicationWindow();
  }
}
