/*
 * Provides a dock panel where the user picks a segmentation of the volume in the selected 3D view,
 * sets a threshold, a keep-largest-piece option and a triangle limit, and writes an STL file on a
 * background worker. The segment list is rebuilt at construction, when the dock becomes showing,
 * when the combo popup opens and on view selection events. export() chooses the file, builds
 * SurfaceOptions from the controls plus a heap-based voxel budget, and starts a BoneExportWorker.
 * The worker's property changes drive the progress bar and status label, and its DONE state calls
 * finished(), which restores the controls and reports the outcome. The non-null worker field marks
 * a running export and suppresses refreshes.
 */
package com.telrovik.viewer.bones;

import bibliothek.gui.dock.common.CLocation;

import com.telrovik.viewer.bones.surface.BoneSurfaceBuilder;
import com.telrovik.viewer.bones.surface.SurfaceOptions;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.gui.util.WinUtil;
import org.weasis.core.api.service.WProperties;
import org.weasis.core.api.util.ResourceUtil;
import org.weasis.core.ui.docking.PluginTool;
import org.weasis.core.ui.editor.SeriesViewerEvent;
import org.weasis.core.ui.editor.SeriesViewerListener;
import org.weasis.core.ui.model.graphic.imp.seg.SegRegion;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * The "Bone STL" dock in the 3D view: choose a segmentation of the active 3D
 * view, set the threshold and the triangle budget, and export an STL file
 * (built by {@link BoneSurfaceBuilder}).
 * <p>
 * The export runs on a cancellable background worker.
 */
public class BoneExportTool extends PluginTool implements SeriesViewerListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(BoneExportTool.class);

  public static final String BUTTON_NAME = Messages.getString("BoneExportTool.title"); //$NON-NLS-1$

  /**
   * Local-persistence key for the directory of the last accepted STL file. chooseFile opens the
   * dialog there and stores the new directory after a file is accepted.
   */
  static final String P_LAST_DIR = "bones.stl.last.dir"; //$NON-NLS-1$

  /**
   * Estimated heap bytes used per sample of the export grid.
   */
  private static final long FREE_BYTES_PER_SAMPLE = 25;
  /**
   * Lower bound of the voxel budget, however little heap is free.
   */
  private static final long MIN_VOXELS = 2_000_000;

  private final JComboBox<SegmentChoice> segmentCombo = new JComboBox<>();
  /**
   * Starts at 200, ranges from -1000 to 3000 in steps of 10. Its value goes to
   * SurfaceOptions.withThreshold as a double.
   */
  private final JSpinner thresholdSpinner = new JSpinner(new SpinnerNumberModel(200, -1000, 3000, 10));
  private final JCheckBox largestPieceBox = new JCheckBox(Messages.getString("BoneExportTool.largest"), true); //$NON-NLS-1$
  /**
   * Starts at 0, ranges up to 50 million in steps of 100000. Its value goes to withMaxTriangles as
   * an int.
   */
  private final JSpinner trianglesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 50_000_000, 100_000));
  private final JButton exportButton = new JButton(Messages.getString("BoneExportTool.export")); //$NON-NLS-1$
  private final JButton cancelButton = new JButton(Messages.getString("BoneExportTool.cancel")); //$NON-NLS-1$
  private final JProgressBar progressBar = new JProgressBar(0, 100);
  private final JLabel statusLabel = new JLabel(" "); //$NON-NLS-1$
  private final JScrollPane rootPane = new JScrollPane();

  /**
   * The export in progress, or null. export() sets it and finished() clears it. While it is set,
   * hierarchy and view-selection events do not rebuild the segment list.
   */
  private BoneExportWorker worker;

  /**
   * Volatile, so the static showPanel sees the most recent assignment from the constructor
   * whatever thread it runs on.
   */
  private static volatile BoneExportTool latest;

  public BoneExportTool() {
    super(BUTTON_NAME, Insertable.Type.TOOL, 40);
    // Each new instance replaces the previous one here, so showPanel brings up the panel built
    // last.
    latest = this;
    dockable.setTitleIcon(ResourceUtil.getIcon(ResourceUtil.OtherIcon.VIEW_3D));
    setDockableWidth(320);
    initGui();
    refreshSegments();
    // Refresh again whenever the dock becomes showing, unless an export is running.
    addHierarchyListener(e -> {
      // Both tests are needed: the flag says visibility changed, and isShowing() keeps the refresh
      // to the moment the dock appears, not when it hides.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && worker == null) {
        refreshSegments();
      }
    });
  }

  /**
   * Shows the most recently created panel; false when none has been created yet.
   */
  static boolean showPanel() {
    // Read once into a local, so the null check and showDockable act on the same instance even if
    // a new panel is constructed meanwhile.
    BoneExportTool tool = latest;
    if (tool == null) {
      return false;
    }
    tool.showDockable();
    return true;
  }

  @Override
  public Component getToolComponent() {
    return getToolComponentFromJScrollPane(rootPane);
  }

  private void initGui() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    rootPane.setBorder(BorderFactory.createEmptyBorder());

    JPanel panel = GuiUtils.getVerticalBoxLayoutPanel();
    panel.setBorder(GuiUtils.getEmptyBorder(10, 5, 5, 5));

    final int gap = 7;

    segmentCombo.setMaximumRowCount(20);
    GuiUtils.setPreferredWidth(segmentCombo, 200);
    // Pick up newly loaded or renamed segmentations the moment the list is opened.
    segmentCombo.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        refreshSegments();
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // nothing to do
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        // nothing to do
      }
    });
    panel.add(row(Messages.getString("BoneExportTool.segment"), segmentCombo)); //$NON-NLS-1$
    panel.add(GuiUtils.boxVerticalStrut(gap));

    thresholdSpinner.setToolTipText(Messages.getString("BoneExportTool.threshold.tip")); //$NON-NLS-1$
    panel.add(row(Messages.getString("BoneExportTool.threshold"), thresholdSpinner)); //$NON-NLS-1$
    panel.add(GuiUtils.boxVerticalStrut(gap));

    largestPieceBox.setToolTipText(Messages.getString("BoneExportTool.largest.tip")); //$NON-NLS-1$
    panel.add(GuiUtils.getFlowLayoutPanel(largestPieceBox));
    panel.add(GuiUtils.boxVerticalStrut(gap));

    trianglesSpinner.setToolTipText(Messages.getString("BoneExportTool.triangles.tip")); //$NON-NLS-1$
    panel.add(row(Messages.getString("BoneExportTool.triangles"), trianglesSpinner)); //$NON-NLS-1$
    panel.add(GuiUtils.boxVerticalStrut(gap));

    exportButton.setToolTipText(Messages.getString("BoneExportTool.export.tip")); //$NON-NLS-1$
    exportButton.addActionListener(e -> export());
    cancelButton.addActionListener(e -> cancel());
    cancelButton.setEnabled(false);
    panel.add(GuiUtils.getFlowLayoutPanel(exportButton, cancelButton));

    progressBar.setStringPainted(true);
    progressBar.setVisible(false);
    panel.add(GuiUtils.getHorizontalBoxLayoutPanel(progressBar));

    panel.add(GuiUtils.getFlowLayoutPanel(statusLabel));
    panel.add(GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("BoneExportTool.note")))); //$NON-NLS-1$

    add(panel);
    add(GuiUtils.boxYLastElement(3));
  }

  private static JPanel row(String labelText, JComponent field) {
    return GuiUtils.getHorizontalBoxLayoutPanel(5, new JLabel(labelText + ":"), //$NON-NLS-1$
        field);
  }

  /**
   * Only a View3d with a loaded volume texture counts. Otherwise the result is empty, which yields
   * an empty segment list in refreshSegments and the no-segment warning in export.
   */
  private static Optional<View3d> selectedView() {
    if (EventManager.getInstance().getSelectedViewPane() instanceof View3d view
        && view.getVolTexture() != null) {
      return Optional.of(view);
    }
    return Optional.empty();
  }

  /**
   * Keeps the user's previous choice when an equal SegmentChoice is still present, since indexOf
   * compares with equals. Otherwise SegmentChoice.defaultIndex picks one using the container's
   * region map. With no usable view the model becomes empty and no selection is made.
   */
  private void refreshSegments() {
    Object previous = segmentCombo.getSelectedItem();
    List<SegmentChoice> choices = selectedView()
        .map(v -> SegmentChoice.of(v.getVolTexture().getSegmentations())).orElse(List.of());
    segmentCombo.setModel(new DefaultComboBoxModel<>(choices.toArray(new SegmentChoice[0])));
    if (!choices.isEmpty()) {
      int index = choices.indexOf(previous);
      segmentCombo.setSelectedIndex(index >= 0 ? index : SegmentChoice.defaultIndex(choices, regionMap()));
    }
  }

  /**
   * Used only to pick the default segment. It is empty when the selected container is not a
   * View3DContainer or has no region map.
   */
  private static Map<String, List<SegRegion<?>>> regionMap() {
    if (EventManager.getInstance().getSelectedView2dContainer() instanceof View3DContainer c
        && c.getRegionMap() != null) {
      return c.getRegionMap();
    }
    return Map.of();
  }

  private void export() {
    if (segmentCombo.getItemCount() == 0) {
      refreshSegments(); // the view may have changed since the panel was opened
    }
    Optional<View3d> view = selectedView();
    // The pattern test also rejects a null selection, so an empty combo and a missing view both
    // end in the same warning.
    if (!(segmentCombo.getSelectedItem() instanceof SegmentChoice choice) || view.isEmpty()) {
      showMessage(Messages.getString("BoneExportTool.noSegment"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
      return;
    }
    // The file is chosen before any state changes, so cancelling the dialog leaves the panel idle
    // with worker still null.
    Optional<Path> file = chooseFile(choice);
    if (file.isEmpty()) {
      return;
    }

    DicomVolTexture texture = view.get().getVolTexture();
    // The control values are read once, at the click. setRunning(true) then disables the controls,
    // so the running export's options stay fixed.
    SurfaceOptions options = SurfaceOptions.defaults()
        .withThreshold(((Number) thresholdSpinner.getValue()).doubleValue())
        .withKeepLargestPiece(largestPieceBox.isSelected())
        .withMaxTriangles(((Number) trianglesSpinner.getValue()).intValue())
        .withMaxVoxels(voxelBudget());
    worker = new BoneExportWorker(choice, texture.getVolume(), texture.getModality(),
        options, file.get());
    // Registered before execute() so no event is missed. SwingWorker notifies its listeners on the
    // event dispatch thread, which lets workerChanged update Swing components directly.
    worker.addPropertyChangeListener(this::workerChanged);
    setRunning(true);
    worker.execute();
  }

  private void cancel() {
    if (worker != null) {
      // cancel(true) may interrupt the worker thread. The worker still reaches DONE, and
      // finished() then sees a CancellationException from get().
      worker.cancel(true);
    }
  }

  /**
   * Progress is reset to 0 both when an export starts and when it ends, so a new run never shows
   * the previous percentage.
   */
  private void setRunning(boolean running) {
    exportButton.setEnabled(!running);
    cancelButton.setEnabled(running);
    segmentCombo.setEnabled(!running);
    thresholdSpinner.setEnabled(!running);
    largestPieceBox.setEnabled(!running);
    trianglesSpinner.setEnabled(!running);
    progressBar.setVisible(running);
    progressBar.setValue(0);
  }

  /**
   * "stage" is a property fired by the worker with a status text. The cast of the source holds
   * because this listener is added only to BoneExportWorker instances.
   */
  private void workerChanged(PropertyChangeEvent evt) {
    BoneExportWorker source = (BoneExportWorker) evt.getSource();
    switch (evt.getPropertyName()) {
      case "progress" -> progressBar.setValue((Integer) evt.getNewValue()); //$NON-NLS-1$
      case "stage" -> statusLabel.setText((String) evt.getNewValue()); //$NON-NLS-1$
      case "state" -> { //$NON-NLS-1$
        if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
          finished(source);
        }
      }
      default -> {
        // other properties require no action
      }
    }
  }

  /**
   * worker is cleared first, so refreshes from view and hierarchy events work again. get() does
   * not block because the worker is already DONE. A BoneExportWorker.Problem is shown as a warning
   * with its own message; any other cause is logged and shown as an error.
   */
  private void finished(BoneExportWorker done) {
    worker = null;
    setRunning(false);
    try {
      BoneExportWorker.Outcome outcome = done.get();
      statusLabel.setText(String.format(Messages.getString("BoneExportTool.saved"), //$NON-NLS-1$
          outcome.file().getFileName()));
      showMessage(report(outcome, done.options()), JOptionPane.INFORMATION_MESSAGE);
    } catch (CancellationException e) {
      statusLabel.setText(Messages.getString("BoneExportTool.cancelled")); //$NON-NLS-1$
    } catch (InterruptedException e) {
      // The interrupt flag is restored for callers, and the status label is left as it was.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      statusLabel.setText(" "); //$NON-NLS-1$
      if (e.getCause() instanceof BoneExportWorker.Problem problem) {
        showMessage(problem.getMessage(), JOptionPane.WARNING_MESSAGE);
      } else {
        LOGGER.error("Bone STL export", e.getCause()); //$NON-NLS-1$
        showMessage(String.format(Messages.getString("BoneExportTool.failed"), e.getCause()), //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Builds the result dialog text from several lines. Triangle count, the mesh's signed volume
   * divided by 1000, and grid spacing come first. A null withoutCt selects the CT line with iso
   * and grow voxels; otherwise the segmentation-only line shows that value. Pieces found and kept
   * follow, then the coordinates note.
   */
  private static String report(BoneExportWorker.Outcome outcome, SurfaceOptions options) {
    BoneSurfaceBuilder.Result r = outcome.result();
    StringBuilder text = new StringBuilder();
    text.append(String.format(Messages.getString("BoneExportTool.saved"), outcome.file().getFileName())); //$NON-NLS-1$
    text.append('\n');
    text.append(String.format(Messages.getString("BoneExportTool.size"), r.mesh().triangleCount(), //$NON-NLS-1$
        r.mesh().signedVolume() / 1000.0, r.spacingMm()));
    text.append('\n');
    if (outcome.withoutCt() == null) {
      text.append(String.format(Messages.getString("BoneExportTool.fromCt"), r.iso(), options.growVoxels())); //$NON-NLS-1$
    } else {
      text.append(String.format(Messages.getString("BoneExportTool.fromSeg"), outcome.withoutCt())); //$NON-NLS-1$
    }
    text.append('\n');
    text.append(String.format(Messages.getString("BoneExportTool.pieces"), r.piecesFound(), r.piecesKept())); //$NON-NLS-1$
    text.append("\n\n"); //$NON-NLS-1$
    text.append(Messages.getString("BoneExportTool.coordinates")); //$NON-NLS-1$
    return text.toString();
  }

  private Optional<Path> chooseFile(SegmentChoice choice) {
    WProperties prefs = GuiUtils.getUICore().getLocalPersistence();
    SystemFileChooser chooser = new SystemFileChooser(prefs.getProperty(P_LAST_DIR, "")); //$NON-NLS-1$
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(
        Messages.getString("BoneExportTool.fileType"), "stl")); //$NON-NLS-1$ //$NON-NLS-2$
    // The suggested name comes from the chosen segment and today's date, using
    // SegmentChoice.defaultFileName.
    chooser.setSelectedFile(new File(choice.defaultFileName(LocalDate.now())));
    if (chooser.showSaveDialog(WinUtil.getParentWindow(this)) == JFileChooser.APPROVE_OPTION
        && chooser.getSelectedFile() != null) {
      Path chosen = chooser.getSelectedFile().toPath();
      String name = chosen.getFileName().toString();
      // Append .stl when the chosen name lacks it, and ask before overwriting the
      // resulting file, which differs from the one picked in the dialog.
      Path file = name.toLowerCase(Locale.ROOT).endsWith(".stl") ? chosen //$NON-NLS-1$
          : chosen.resolveSibling(name + ".stl"); //$NON-NLS-1$
      if (!file.equals(chosen) && Files.exists(file)
          && JOptionPane.showConfirmDialog(WinUtil.getParentWindow(this),
              String.format(Messages.getString("BoneExportTool.overwrite"), file.getFileName()), //$NON-NLS-1$
              BUTTON_NAME, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return Optional.empty();
      }
      // A bare file name has no parent; then the stored directory stays unchanged.
      if (file.getParent() != null) {
        prefs.setProperty(P_LAST_DIR, file.getParent().toString());
      }
      return Optional.of(file);
    }
    return Optional.empty();
  }

  /**
   * The voxel budget from the heap that is free right now, at {@link #FREE_BYTES_PER_SAMPLE}
   * bytes per sample, kept between {@link #MIN_VOXELS} and 32 million.
   */
  static long voxelBudget() {
    // Free heap is the maximum heap minus what is in use. With 1 GiB free, 1073741824 / 25 ≈ 42.9
    // million is capped at 32 million. With 100 MiB free the result is about 4.19 million and is
    // kept. With 20 MiB free, 838860 is raised to 2 million.
    Runtime rt = Runtime.getRuntime();
    long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    return Math.clamp(free / FREE_BYTES_PER_SAMPLE, MIN_VOXELS, 32_000_000L);
  }

  private void showMessage(String message, int type) {
    JOptionPane.showMessageDialog(WinUtil.getParentWindow(this), message, BUTTON_NAME, type);
  }

  @Override
  public void changingViewContentEvent(SeriesViewerEvent event) {
    SeriesViewerEvent.EVENT e = event.getEventType();
    // Both the view-selection and selection events rebuild the list, but not while an export runs,
    // so the disabled combo keeps the segment being exported.
    if ((SeriesViewerEvent.EVENT.SELECT_VIEW.equals(e) //
        || SeriesViewerEvent.EVENT.SELECT.equals(e)) && worker == null) {
      refreshSegments();
    }
  }

  /**
   * The panel needs no change when its dock anchor moves.
   */
  protected void changeToolWindowAnchor(CLocation clocation) {
    // nothing to do
  }

}
