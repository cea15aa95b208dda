/*
 * dock adds the panel once to UICore's docking control. showDockable and closeDockable run on the
 * event thread, and after a close the next dock adds the panel anew.
 */
package org.weasis.core.ui.docking;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import java.awt.BorderLayout;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.ui.util.UICore;

/**
 * Stand-in for the host's tool panel: a panel docked with DockingFrames in the main window, in a
 * {@link DefaultSingleCDockable} on the east side (the only position the plug-ins ask for), opened
 * or minimized as its mode says.
 */
public abstract class PluginTool extends JPanel implements Insertable {

  public enum POSITION {
    EAST
  }

  private static final AtomicInteger IDS = new AtomicInteger();

  protected final DefaultSingleCDockable dockable;
  private final boolean minimized;
  private int dockableWidth = 300;
  private boolean docked;

  /**
   * defaultPosition, type and position are ignored and the dockable always goes east, while Weasis
   * places a tool by its position.
   */
  protected PluginTool(
      String name, POSITION defaultPosition, ExtendedMode defaultMode, Insertable.Type type, int position) {
    this.minimized = defaultMode == ExtendedMode.MINIMIZED;
    this.dockable = new DefaultSingleCDockable("tool-" + IDS.incrementAndGet(), name); // NON-NLS
    dockable.setCloseable(true);
    dockable.getContentPane().setLayout(new BorderLayout());
    dockable.addCDockableLocationListener(
        event -> {
          if (event.isLocationChanged() || event.isShowingChanged()) {
            changeToolWindowAnchor(event.getNewLocation());
          }
        });
  }

  protected PluginTool(String name, Insertable.Type type, int position) {
    this(name, POSITION.EAST, ExtendedMode.NORMALIZED, type, position);
  }

  /** What the dockable shows: the panel itself unless a subclass wraps it. */
  public Component getToolComponent() {
    return this;
  }

  /** Puts the panel in the scroll pane and returns the scroll pane. */
  protected Component getToolComponentFromJScrollPane(JScrollPane scrollPane) {
    scrollPane.setViewportView(this);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    return scrollPane;
  }

  public void setDockableWidth(int width) {
    this.dockableWidth = width;
  }

  public DefaultSingleCDockable getDockable() {
    return dockable;
  }

  /** Docks the panel in the main window the first time (minimized or not as its mode says). */
  public void dock() {
    if (docked || UICore.getInstance().getDockingControl() == null) {
      return;
    }
    docked = true;
    dockable.getContentPane().add(getToolComponent(), BorderLayout.CENTER);
    UICore.getInstance().getDockingControl().addDockable(dockable);
    int frameWidth = UICore.getInstance().getApplicationWindow().getWidth();
    // This is the share of the window's width, counting at least 800 pixels. For example, 300 in a
    // 1600-pixel frame gives 0.1875, and 100 gives 0.0625, which is raised to 0.15.
    double size = Math.clamp(dockableWidth / (double) Math.max(frameWidth, 800), 0.15, 0.5);
    dockable.setLocation(
        minimized ? CLocation.base().minimalEast() : CLocation.base().normalEast(size));
    dockable.setVisible(true);
  }

  /** Shows the panel opened (not minimized) and in front. */
  public void showDockable() {
    GuiExecutor.execute(
        () -> {
          dock();
          if (!docked) {
            return;
          }
          dockable.setVisible(true);
          if (dockable.getExtendedMode() == ExtendedMode.MINIMIZED) {
            dockable.setExtendedMode(ExtendedMode.NORMALIZED);
          }
          dockable.toFront();
        });
  }

  /** Takes the panel out of the window. */
  public void closeDockable() {
    GuiExecutor.execute(
        () -> {
          if (docked) {
            dockable.setVisible(false);
            UICore.getInstance().getDockingControl().removeDockable(dockable);
            docked = false;
          }
        });
  }

  /** Told when the dockable moves, changes mode, or is shown or hidden. */
  protected abstract void changeToolWindowAnchor(CLocation clocation);
}
