/*
 * Builds Swing panels by adding the given items in order, with struts only between items, never
 * before the first. getUICore reaches the UICore singleton.
 */
package org.weasis.core.api.gui.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.URI;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.ui.util.UICore;

/** Stand-in for the host's GUI helpers: layout panels, the browser, and the host's UI core. */
public final class GuiUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(GuiUtils.class);

  private GuiUtils() {}

  public static UICore getUICore() {
    return UICore.getInstance();
  }

  public static JPanel getVerticalBoxLayoutPanel(Component... items) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (Component item : items) {
      panel.add(item);
    }
    return panel;
  }

  public static JPanel getHorizontalBoxLayoutPanel(Component... items) {
    return getHorizontalBoxLayoutPanel(0, items);
  }

  /** Items side by side, {@code gap} pixels apart. */
  public static JPanel getHorizontalBoxLayoutPanel(int gap, Component... items) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    for (int i = 0; i < items.length; i++) {
      if (i > 0 && gap > 0) {
        panel.add(Box.createHorizontalStrut(gap));
      }
      panel.add(items[i]);
    }
    return panel;
  }

  /** Items in a left-aligned row. */
  public static JPanel getFlowLayoutPanel(Component... items) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 2));
    for (Component item : items) {
      panel.add(item);
    }
    return panel;
  }

  public static Border getEmptyBorder(int top, int left, int bottom, int right) {
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  public static Component boxVerticalStrut(int height) {
    return Box.createVerticalStrut(height);
  }

  public static Component boxHorizontalStrut(int width) {
    return Box.createHorizontalStrut(width);
  }

  /** The filler that keeps a vertical box's items at the top. */
  public static Component boxYLastElement(int minHeight) {
    // Minimum and preferred height are minHeight and maximum is Short.MAX_VALUE, so a vertical box
    // gives this filler all spare height.
    return new Box.Filler(new Dimension(0, minHeight), new Dimension(0, minHeight),
        new Dimension(0, Short.MAX_VALUE));
  }

  public static void setPreferredWidth(Component component, int width) {
    Dimension dim = component.getPreferredSize();
    dim.width = width;
    component.setPreferredSize(dim);
  }

  /** Opens the page in the default browser; a failure is logged and shown, not thrown. */
  public static void openInDefaultBrowser(Component parent, URI uri) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri);
      } else {
        // Without Desktop browsing, xdg-open is started and not waited for, so only a failure to
        // start it is reported.
        new ProcessBuilder("xdg-open", uri.toString()) // NON-NLS
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot open {} in the default browser", uri, e);
      JOptionPane.showMessageDialog(parent, "Cannot open the browser on " + uri);
    }
  }
}
