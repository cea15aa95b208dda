/*
 * Fills the tree by rebuilding it whole from the model's children and the HiddenSeriesManager
 * index, then expands every row. Events that arrive while a rebuild is queued on the Swing event
 * thread share that one rebuild, through the rebuildPending flag.
 */
package org.weasis.dicom.explorer;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.media.data.MediaSeriesGroup;
import org.weasis.core.api.util.TemporaryWork;
import org.weasis.core.ui.editor.ViewerOpenOptions;
import org.weasis.core.ui.editor.ViewerPluginBuilder;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.core.ui.util.UICore;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.HiddenSeriesManager;

/**
 * Stand-in for the host's DICOM explorer panel: the patient / study / series tree of a {@link
 * DicomModel}, with the segmentations loaded for a series under it, kept up to date from its
 * events. Double-click a series to open it in a 2D viewer; its menu closes it (after the
 * unsaved-work warnings).
 */
public class DicomExplorer extends JPanel {

  private final DicomModel model;
  private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("DICOM"); // NON-NLS
  private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
  private final JTree tree = new JTree(treeModel);
  private final AtomicBoolean rebuildPending = new AtomicBoolean();

  public DicomExplorer(DicomModel model) {
    super(new BorderLayout());
    this.model = model;
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    add(new JScrollPane(tree), BorderLayout.CENTER);
    JPopupMenu menu = new JPopupMenu();
    JMenuItem open = new JMenuItem("Open in a new 2D viewer"); // NON-NLS
    open.addActionListener(e -> selectedSeries().ifPresent(this::open));
    JMenuItem close = new JMenuItem("Close series"); // NON-NLS
    close.addActionListener(e -> selectedSeries().ifPresent(this::close));
    menu.add(open);
    menu.add(close);
    tree.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) {
            if (e.getClickCount() == 2) {
              selectedSeries().ifPresent(DicomExplorer.this::open);
            }
            popup(e);
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            popup(e);
          }

          private void popup(MouseEvent e) {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (e.isPopupTrigger() && path != null) {
              tree.setSelectionPath(path);
              menu.show(tree, e.getX(), e.getY());
            }
          }
        });
    model.addPropertyChangeListener(
        evt -> {
          // Many events come while files load: one rebuild for those that come before it runs.
          if (evt instanceof ObservableEvent && rebuildPending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(
                () -> {
                  rebuildPending.set(false);
                  rebuild();
                });
          }
        });
    rebuild();
  }

  private java.util.Optional<DicomSeries> selectedSeries() {
    TreePath path = tree.getSelectionPath();
    Object node = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    return node instanceof DicomSeries s ? java.util.Optional.of(s) : java.util.Optional.empty();
  }

  private void open(DicomSeries series) {
    ViewerPluginBuilder.openInDefaultViewer(series, model, ViewerOpenOptions.defaults());
  }

  /** Asks the registered work for warnings, then closes the series' viewers and the series. */
  private void close(DicomSeries series) {
    List<String> warnings = TemporaryWork.warningsFor(Set.of(series.getUid()));
    if (!warnings.isEmpty()
        && JOptionPane.showConfirmDialog(
                this,
                String.join("\n", warnings) + "\n\nClose the series anyway?", // NON-NLS
                "Close series", // NON-NLS
                JOptionPane.OK_CANCEL_OPTION)
            != JOptionPane.OK_OPTION) {
      return;
    }
    List<ViewerPlugin<?>> viewers;
    synchronized (UICore.getInstance().getViewerPlugins()) {
      viewers = List.copyOf(UICore.getInstance().getViewerPlugins());
    }
    for (ViewerPlugin<?> viewer : viewers) {
      if (viewer.getSeries() == series) {
        UICore.getInstance().closeViewer(viewer);
      }
    }
    model.removeSeries(series);
  }

  private void rebuild() {
    root.removeAllChildren();
    for (MediaSeriesGroup patient : model.getChildren(null)) {
      DefaultMutableTreeNode p = new DefaultMutableTreeNode(patient);
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        DefaultMutableTreeNode st = new DefaultMutableTreeNode(study);
        for (MediaSeriesGroup series : model.getChildren(study)) {
          DefaultMutableTreeNode se = new DefaultMutableTreeNode(series);
          // The segmentations (SEG) loaded for the series are listed under it.
          HiddenSeriesManager hidden = HiddenSeriesManager.getInstance();
          for (String seg : hidden.reference2Series.getOrDefault(series.getUid(), Set.of())) {
            hidden.series2Elements.getOrDefault(seg, Set.of())
                .forEach(el -> se.add(new DefaultMutableTreeNode("SEG " + el))); // NON-NLS
          }
          st.add(se);
        }
        p.add(st);
      }
      root.add(p);
    }
    treeModel.reload();
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }
}
