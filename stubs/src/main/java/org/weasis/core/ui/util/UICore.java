package org.weasis.core.ui.util;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;
import org.weasis.core.api.gui.util.AppProperties;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.service.WProperties;
import org.weasis.core.ui.docking.PluginTool;
import org.weasis.core.ui.editor.SeriesViewerFactory;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.core.ui.editor.image.ViewerPlugin;

/**
 * Stand-in for the host's UI core: the main window (viewers in tabs, toolbars in a row, tool
 * panels docked with DockingFrames), the open viewers, the viewer factories, the local
 * preferences, and the plug-ins' toolbar and tool factories with the containers they serve.
 */
public final class UICore {

  private static final Logger LOGGER = LoggerFactory.getLogger(UICore.class);

  private static final class Holder {
    private static final UICore INSTANCE = new UICore();
  }

  private final List<ViewerPlugin<?>> viewerPlugins = Collections.synchronizedList(new ArrayList<>());
  private final WProperties localPersistence =
      new WProperties(AppProperties.dataFolder().resolve("local.properties")); // NON-NLS
  private final Map<Class<?>, SeriesViewerFactory> viewerFactories = new ConcurrentHashMap<>();
  private final Map<InsertableFactory, Set<String>> insertableFactories = new LinkedHashMap<>();
  private final Map<ViewerPlugin<?>, List<Insertable>> insertables = new HashMap<>();
  private final Map<Insertable, InsertableFactory> madeBy = new HashMap<>();

  private JFrame window;
  private CControl control;
  private JTabbedPane tabs;
  private JPanel toolbarRow;

  private UICore() {}

  public static UICore getInstance() {
    return Holder.INSTANCE;
  }

  /** The open viewers; synchronize on the list to walk it. */
  public List<ViewerPlugin<?>> getViewerPlugins() {
    return viewerPlugins;
  }

  /** The main window, or null before {@link #createWindow}. */
  public JFrame getApplicationWindow() {
    return window;
  }

  public WProperties getLocalPersistence() {
    return localPersistence;
  }

  /** The docking control of the main window, or null before {@link #createWindow}. */
  public CControl getDockingControl() {
    return control;
  }

  /** The factory of this class: the one registered, else one made with its public constructor. */
  public SeriesViewerFactory getViewerFactory(Class<?> factoryClass) {
    return viewerFactories.computeIfAbsent(
        factoryClass,
        c -> {
          try {
            return (SeriesViewerFactory) c.getConstructor().newInstance();
          } catch (ReflectiveOperationException | ClassCastException e) {
            LOGGER.warn("No viewer factory {}", c.getName(), e);
            return null;
          }
        });
  }

  /** Lets a factory offer its toolbar or tool to the viewers of these container class names. */
  public void addInsertableFactory(InsertableFactory factory, Set<String> containerClassNames) {
    insertableFactories.put(factory, Set.copyOf(containerClassNames));
  }

  /**
   * Makes the main window: the toolbar row on top, the docking area below with the viewer tabs in
   * the middle and {@code west} (if any) on the left.
   */
  public JFrame createWindow(String title, Component west) {
    window = new JFrame(title);
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    control = new CControl(window);
    toolbarRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
    tabs = new JTabbedPane();
    tabs.addChangeListener(e -> viewerSelected(selectedViewer()));
    JPopupMenu menu = new JPopupMenu();
    JMenuItem close = new JMenuItem("Close this viewer"); // NON-NLS
    close.addActionListener(
        e -> {
          ViewerPlugin<?> viewer = selectedViewer();
          if (viewer != null) {
            closeViewer(viewer);
          }
        });
    menu.add(close);
    tabs.setComponentPopupMenu(menu);
    window.getContentPane().add(toolbarRow, BorderLayout.NORTH);
    window.getContentPane().add(control.getContentArea(), BorderLayout.CENTER);

    DefaultSingleCDockable viewers = new DefaultSingleCDockable("viewers", "Viewers", tabs); // NON-NLS
    viewers.setCloseable(false);
    viewers.setTitleShown(false);
    control.addDockable(viewers);
    viewers.setLocation(CLocation.base().normal());
    viewers.setVisible(true);
    if (west != null) {
      DefaultSingleCDockable explorer = new DefaultSingleCDockable("explorer", "Explorer", west); // NON-NLS
      explorer.setCloseable(false);
      control.addDockable(explorer);
      explorer.setLocation(CLocation.base().normalWest(0.2));
      explorer.setVisible(true);
    }
    return window;
  }

  private ViewerPlugin<?> selectedViewer() {
    return tabs == null ? null : (ViewerPlugin<?>) tabs.getSelectedComponent();
  }

  /** Shows the viewer in a new tab with the toolbars and tools offered for it, selected. */
  public void addViewer(ViewerPlugin<?> viewer) {
    viewerPlugins.add(viewer);
    insertables.put(viewer, makeInsertables(viewer));
    if (tabs != null) {
      tabs.addTab(viewer.getName(), viewer);
    }
    selectViewer(viewer);
  }

  /** Brings the viewer's tab to the front; its event manager and the listeners hear of it. */
  public void selectViewer(ViewerPlugin<?> viewer) {
    if (tabs != null && tabs.indexOfComponent(viewer) >= 0) {
      if (tabs.getSelectedComponent() == viewer) {
        viewerSelected(viewer);
      } else {
        tabs.setSelectedComponent(viewer);
      }
    } else {
      viewerSelected(viewer);
    }
  }

  /** Closes the viewer's tab and disposes its toolbars and tools. */
  public void closeViewer(ViewerPlugin<?> viewer) {
    viewerPlugins.remove(viewer);
    List<Insertable> parts = insertables.remove(viewer);
    if (parts != null) {
      for (Insertable part : parts) {
        InsertableFactory factory = madeBy.remove(part);
        if (part instanceof PluginTool tool) {
          tool.closeDockable();
        }
        if (factory != null) {
          factory.dispose(part);
        }
      }
    }
    viewer.close();
    if (tabs != null) {
      tabs.remove(viewer);
      if (tabs.getTabCount() == 0) {
        viewerSelected(null);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void viewerSelected(ViewerPlugin<?> viewer) {
    if (viewer instanceof ImageViewerPlugin image) {
      image.getEventManager().setSelectedView2dContainer(image);
    }
    if (toolbarRow != null) {
      toolbarRow.removeAll();
      List<Insertable> parts = viewer == null ? List.of() : insertables.getOrDefault(viewer, List.of());
      parts.stream()
          .filter(WtoolBar.class::isInstance)
          .map(WtoolBar.class::cast)
          .sorted(Comparator.comparingInt(WtoolBar::getToolBarPosition))
          .forEach(toolbarRow::add);
      toolbarRow.revalidate();
      toolbarRow.repaint();
    }
    // Only the tools of the selected viewer are shown.
    insertables.forEach(
        (owner, parts) -> {
          for (Insertable part : parts) {
            if (part instanceof PluginTool tool) {
              if (owner == viewer) {
                tool.dock();
                tool.getDockable().setVisible(true);
              } else if (tool.getDockable().getControl() != null) {
                tool.getDockable().setVisible(false);
              }
            }
          }
        });
  }

  /**
   * Asks the factories again for the open viewers, as the host does when the explorer changes: a
   * factory that offered nothing before (e.g. a panel for series with segmentations) may now.
   */
  public void offerAgain() {
    for (ViewerPlugin<?> viewer : List.copyOf(viewerPlugins)) {
      List<Insertable> parts = insertables.get(viewer);
      if (parts != null && parts.addAll(makeInsertables(viewer, parts)) && viewer == selectedViewer()) {
        viewerSelected(viewer);
      }
    }
  }

  /** What the registered factories offer for the viewer's container class and shown series. */
  private List<Insertable> makeInsertables(ViewerPlugin<?> viewer) {
    return makeInsertables(viewer, List.of());
  }

  /** As above, from the factories that made none of {@code made}. */
  private List<Insertable> makeInsertables(ViewerPlugin<?> viewer, List<Insertable> made) {
    List<Insertable> parts = new ArrayList<>();
    MediaSeries<?> series = viewer.getSeries();
    Hashtable<String, Object> properties = new Hashtable<>();
    if (series != null) {
      properties.put(MediaSeries.class.getName(), series);
    }
    for (Map.Entry<InsertableFactory, Set<String>> entry : insertableFactories.entrySet()) {
      if (!servesContainer(entry.getValue(), viewer.getClass())
          || made.stream().anyMatch(part -> madeBy.get(part) == entry.getKey())) {
        continue;
      }
      try {
        Insertable part = entry.getKey().createInstance(properties);
        if (part != null) {
          parts.add(part);
          madeBy.put(part, entry.getKey());
        }
      } catch (RuntimeException | LinkageError e) {
        LOGGER.error("{} failed for {}", entry.getKey().getClass().getName(), viewer.getName(), e);
      }
    }
    return parts;
  }

  private static boolean servesContainer(Set<String> names, Class<?> type) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      if (names.contains(c.getName())) {
        return true;
      }
    }
    return false;
  }
}
