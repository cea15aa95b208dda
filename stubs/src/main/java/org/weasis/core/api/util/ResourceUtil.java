/*
 * Whatever icon is asked for, a new 16-pixel wire cube is returned, drawn in the label foreground
 * colour.
 */
package org.weasis.core.api.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;
import javax.swing.UIManager;

/** Stand-in for the host's icon resources; the icons are drawn, not loaded. */
public final class ResourceUtil {

  public enum OtherIcon {
    VIEW_3D
  }

  private ResourceUtil() {}

  public static Icon getIcon(OtherIcon icon) {
    return new CubeIcon();
  }

  /** A small wire cube. */
  private static final class CubeIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(UIManager.getColor("Label.foreground")); // NON-NLS
      g2.setStroke(new BasicStroke(1.2f));
      g2.translate(x, y);
      g2.drawRect(2, 5, 9, 9);
      g2.drawPolyline(new int[] {2, 5, 14, 14, 11}, new int[] {5, 2, 2, 11, 14}, 5);
      g2.drawLine(11, 5, 14, 2);
      g2.dispose();
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }
  }
}
