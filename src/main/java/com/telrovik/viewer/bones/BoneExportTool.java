package com.telrovik.viewer.bones;

import bibliothek.gui.dock.common.CLocation;

import com.telrovik.viewer.bones.surface.BoneSurfaceBuilder;
import com.telrovik.viewer.bones.surface.SurfaceCoverage;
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

import org.dcm4che3.data.Tag;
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
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Dockable tool that exports a mask grown in the 3D Bone panel ({@link BoneGrowTool}) as an STL
 * model. Chain: mask, mesh, STL.
 *
 * <p>THREADING: the panel runs only on the Event Dispatch Thread. The CPU-heavy work runs in a
 * {@link BoneExportWorker}; only progress and stage labels cross back to the EDT.
 */
public class BoneExportTool extends PluginTool implements SeriesViewerListener {
  /**
   * Failures that are not a BoneExportWorker.Problem are logged here as well as shown to the user.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BoneExportTool.class);

  public static final String BUTTON_NAME = Messages.getString("BoneExportTool.title");

  /**
   * Key under which the last export directory is kept in local persistence, so the save dialog
   * opens there next time.
   */
  static final String P_LAST_DIR = "bones.stl.last.dir";

  /** Free heap bytes reserved per voxel sample when sizing the voxel budget. */
  private static final long FREE_BYTES_PER_SAMPLE = 25L;
  /** Smallest voxel budget ever granted (≈ 126³). */
  private static final long MIN_VOXELS = 2_000_000L;

  private final JComboBox<SegmentChoice> segmentCombo = new JComboBox<>();
  private final JSpinner thresholdSpinner = new JSpinner(new SpinnerNumberModel(200, -1000, 3000, 10));
  private final JCheckBox largestPieceBox =
      new JCheckBox(Messages.getString("BoneExportTool.largest"), true);
  private final JSpinner trianglesSpinner =
      new JSpinner(new SpinnerNumberModel(0, 0, 50_000_000, 100_000));
  private final JButton exportButton = new JButton(Messages.getString("BoneExportTool.export"));
  private final JButton cancelButton = new JButton(Messages.getString("BoneExportTool.cancel"));
  private final JProgressBar progressBar = new JProgressBar(0, 100);
  private final JLabel statusLabel = new JLabel(" ");
  private final JScrollPane rootPane = new JScrollPane();

  private BoneExportWorker worker;

  /** Whether the user confirmed a mask from an earlier state during the current export. */
  private boolean earlierConfirmed;

  /** The most recently created instance, for {@link #showPanel()}. */
  private static volatile BoneExportTool latest;

  public BoneExportTool() {
    super(BUTTON_NAME, Insertable.Type.TOOL, 40);
    // The last instance constructed wins; showPanel() only ever shows this one.
    latest = this;
    dockable.setTitleIcon(ResourceUtil.getIcon(ResourceUtil.OtherIcon.VIEW_3D));
    setDockableWidth(320);
    initGui();
    refreshSegments();
    // Relists each time the panel becomes visible, but not while an export runs, so the disabled
    // list keeps showing the segment being exported.
    addHierarchyListener(
        e -> {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
              && isShowing()
              && worker == null) {
            refreshSegments();
          }
        });
  }

  /**
   * Show the bone export panel if one was created. Reports whether the panel existed rather than
   * creating it.
   */
  static boolean showPanel() {
    var tool = latest;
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
    int gap = 7;

    segmentCombo.setMaximumRowCount(20);
    GuiUtils.setPreferredWidth(segmentCombo, 200);
    segmentCombo.addPopupMenuListener(
        new PopupMenuListener() {
          @Override
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Relist the segments each time the list opens.
            refreshSegments();
          }

          @Override
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {} // no action

          @Override
          public void popupMenuCanceled(PopupMenuEvent e) {} // no action
        });
    panel.add(row(Messages.getString("BoneExportTool.segment"), segmentCombo));
    panel.add(GuiUtils.boxVerticalStrut(gap));

    thresholdSpinner.setToolTipText(Messages.getString("BoneExportTool.threshold.tip"));
    panel.add(row(Messages.getString("BoneExportTool.threshold"), thresholdSpinner));
    panel.add(GuiUtils.boxVerticalStrut(gap));

    largestPieceBox.setToolTipText(Messages.getString("BoneExportTool.largest.tip"));
    panel.add(GuiUtils.getFlowLayoutPanel(largestPieceBox));
    panel.add(GuiUtils.boxVerticalStrut(gap));

    trianglesSpinner.setToolTipText(Messages.getString("BoneExportTool.triangles.tip"));
    panel.add(row(Messages.getString("BoneExportTool.triangles"), trianglesSpinner));
    panel.add(GuiUtils.boxVerticalStrut(gap));

    exportButton.setToolTipText(Messages.getString("BoneExportTool.export.tip"));
    exportButton.addActionListener(e -> export());
    cancelButton.addActionListener(e -> cancel());
    cancelButton.setEnabled(false);
    panel.add(GuiUtils.getFlowLayoutPanel(exportButton, cancelButton));

    progressBar.setStringPainted(true);
    progressBar.setVisible(false);
    panel.add(GuiUtils.getHorizontalBoxLayoutPanel(progressBar));
    panel.add(GuiUtils.getFlowLayoutPanel(statusLabel));

    panel.add(GuiUtils.getFlowLayoutPanel(new JLabel(Messages.getString("BoneExportTool.note"))));

    add(panel);
    add(GuiUtils.boxYLastElement(3));
  }

  private static JPanel row(String title, JComponent field) {
    return GuiUtils.getHorizontalBoxLayoutPanel(5, new JLabel(title + ":"), field);
  }

  /** The focused 3D view with a loaded volume, or empty. */
  private static Optional<View3d> selectedView() {
    if (EventManager.getInstance().getSelectedViewPane() instanceof View3d view
        && view.getVolTexture() != null) {
      return Optional.of(view);
    }
    return Optional.empty();
  }

  private void refreshSegments() {
    // Read before setModel replaces the model, which would lose the current selection.
    var previous = segmentCombo.getSelectedItem();
    List<SegmentChoice> choices =
        selectedView()
            .map(v -> SegmentChoice.of(v.getVolTexture().getSegmentations()))
            .orElse(List.of());
    segmentCombo.setModel(new DefaultComboBoxModel<>(choices.toArray(new SegmentChoice[0])));
    if (!choices.isEmpty()) {
      // Keep the segment the user had chosen, as long as it is still listed.
      int index = SegmentChoice.indexOfSame(choices, previous);
      // With no earlier choice still listed, the default comes from the region map of the focused
      // 3D container, or from an empty map.
      segmentCombo.setSelectedIndex(index >= 0 ? index : SegmentChoice.defaultIndex(choices, regionMap()));
    }
  }

  private static Map<String, List<SegRegion<?>>> regionMap() {
    if (EventManager.getInstance().getSelectedView2dContainer() instanceof View3DContainer c
        && c.getRegionMap() != null) {
      return c.getRegionMap();
    }
    return Map.of();
  }

  private void export() {
    // An empty list may be stale; re-read it before giving up.
    if (segmentCombo.getItemCount() == 0) {
      refreshSegments();
    }
    Optional<View3d> view = selectedView();
    // The pattern also rejects a null selection, which an empty list gives.
    if (!(segmentCombo.getSelectedItem() instanceof SegmentChoice choice) || view.isEmpty()) {
      showMessage(Messages.getString("BoneExportTool.noSegment"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // First check, before any dialog. A mask from an earlier state is confirmed here, so the
    // second check does not ask twice.
    earlierConfirmed = false;
    if (!exportable(choice, view.get())) {
      return;
    }
    if (choice.calculated()
        && JOptionPane.showConfirmDialog(
                this,
                Messages.getString("BoneExportTool.calculated"),
                Messages.getString("BoneExportTool.export"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
            != JOptionPane.OK_OPTION) {
      return;
    }
    Optional<Path> file = chooseFile(choice);
    if (file.isEmpty()) {
      return;
    }
    // The view may have changed while the file dialog was open, so check once more, then
    // freeze everything the worker reads.
    if (!exportable(choice, view.get())) {
      return;
    }
    // The texture is taken only after the second check. The options are read on the EDT now, so
    // moving the spinners during the run has no effect; setRunning also disables them.
    DicomVolTexture texture = view.get().getVolTexture();
    SurfaceOptions options =
        SurfaceOptions.defaults()
            .withThreshold(((Number) thresholdSpinner.getValue()).doubleValue())
            .withKeepLargestPiece(largestPieceBox.isSelected())
            .withMaxTriangles(((Number) trianglesSpinner.getValue()).intValue())
            .withMaxVoxels(voxelBudget());

    worker =
        new BoneExportWorker(choice, texture.getVolume(), texture.getModality(), options, file.get());
    // The listener is attached before execute() so the DONE state change cannot be missed.
    worker.addPropertyChangeListener(this::workerChanged);
    setRunning(true);
    worker.execute();
  }

  /**
   * May the export run? The mask must be one this 3D view still holds and that the export gate
   * allows. A mask from an earlier state is confirmed by the user, unless the user already
   * confirmed it in this export. Otherwise it is explained on screen and the caller must not
   * proceed.
   */
  private boolean exportable(SegmentChoice choice, View3d view) {
    // Compared by identity: only the exact object the view still holds counts. A mask not held
    // gives UPDATING without asking BoneGrowTool.
    boolean held = view.getVolTexture().getSegmentations().stream()
        .anyMatch(candidate -> candidate == choice.seg());
    String ct = TagD.getTagValue(view.getVolTexture().getSeries(), Tag.SeriesInstanceUID, String.class);
    var verdict = held
        ? BoneGrowTool.exportVerdict(choice.seg(), ct, view)
        : ExportGate.Verdict.UPDATING;
    if (ExportGate.allows(verdict)) {
      return true;
    }
    if (verdict == ExportGate.Verdict.EARLIER) {
      // When already confirmed, no second dialog is shown.
      if (earlierConfirmed) {
        return true;
      }
      earlierConfirmed = JOptionPane.showConfirmDialog(
          this, Messages.getString("BoneExportTool.earlier"),
          Messages.getString("BoneExportTool.export"), JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
      return earlierConfirmed;
    }
    String message = Messages.getString(switch (verdict) {
      case NOT_VERIFIED -> "BoneExportTool.notVerified";
      case OTHER_CT -> "BoneExportTool.otherCt";
      // Covers UPDATING and any other verdict the gate refuses.
      default -> "BoneExportTool.updating";
    });
    statusLabel.setText(message);
    showMessage(message, JOptionPane.WARNING_MESSAGE);
    // Relists after a refusal so the list matches what the view holds now.
    refreshSegments();
    return false;
  }

  private void cancel() {
    if (worker != null) {
      // Interrupts the worker. The run still ends through the DONE state, and finished() then sees
      // a CancellationException.
      worker.cancel(true);
    }
  }

  private void setRunning(boolean running) {
    exportButton.setEnabled(!running);
    cancelButton.setEnabled(running);
    segmentCombo.setEnabled(!running);
    thresholdSpinner.setEnabled(!running);
    largestPieceBox.setEnabled(!running);
    trianglesSpinner.setEnabled(!running);
    progressBar.setVisible(running);
    // The bar is reset both when a run starts and when it ends.
    progressBar.setValue(0);
  }

  /** EDT listener: relays worker progress and stages; acts on completion. */
  private void workerChanged(PropertyChangeEvent evt) {
    var source = (BoneExportWorker) evt.getSource();
    switch (evt.getPropertyName()) {
      case "progress" -> progressBar.setValue((Integer) evt.getNewValue());
      case BoneExportWorker.STAGE -> statusLabel.setText((String) evt.getNewValue());
      case "state" -> {
        // DONE also arrives for a cancelled or failed run, so finished() handles every outcome.
        if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
          finished(source);
        }
      }
    }
  }

  private void finished(BoneExportWorker done) {
    // Cleared first so later view and visibility events relist again. The controls are enabled
    // before the relist below.
    worker = null;
    setRunning(false);
    // The chosen segment may have been removed meanwhile; relist.
    refreshSegments();
    try {
      // Does not block: the worker is already DONE.
      BoneExportWorker.Outcome outcome = done.get();
      statusLabel.setText(
          String.format(Messages.getString("BoneExportTool.saved"), outcome.file().getFileName()));
      showMessage(report(outcome, done.options()), JOptionPane.INFORMATION_MESSAGE);
    } catch (CancellationException e) {
      statusLabel.setText(Messages.getString("BoneExportTool.cancelled"));
    } catch (InterruptedException e) {
      // The interrupt flag is restored; the status label is left as it was.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      statusLabel.setText(" ");
      // Expected failures are shown as warnings and not logged. Anything else is logged and shown
      // as an error.
      if (e.getCause() instanceof BoneExportWorker.Problem problem) {
        showMessage(problem.getMessage(), JOptionPane.WARNING_MESSAGE);
      } else {
        LOGGER.error("Bone STL export", e.getCause());
        showMessage(
            String.format(Messages.getString("BoneExportTool.failed"), e.getCause()),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private static String report(BoneExportWorker.Outcome outcome, SurfaceOptions options) {
    BoneSurfaceBuilder.Result result = outcome.result();
    var text = new StringBuilder();
    text.append(
        String.format(Messages.getString("BoneExportTool.saved"), outcome.file().getFileName()));
    text.append('\n');
    text.append(
        String.format(
            Messages.getString("BoneExportTool.size"),
            result.mesh().triangleCount(),
            result.mesh().signedVolume() / 1000.0,
            result.spacingMm()));
    text.append('\n');
    // A null reason means the surface was built from CT. Only then do the threshold and grow
    // voxels apply.
    if (outcome.withoutCt() == null) {
      text.append(
          String.format(
              Messages.getString("BoneExportTool.fromCt"), result.iso(), options.growVoxels()));
    } else {
      text.append(String.format(Messages.getString("BoneExportTool.fromSeg"), outcome.withoutCt()));
    }
    text.append('\n');
    text.append(
        String.format(
            Messages.getString("BoneExportTool.pieces"),
            result.piecesFound(),
            result.piecesKept()));
    text.append('\n');
    text.append(coverageText(outcome.coverage(), result.iso(), outcome.withoutCt() == null));
    text.append("\n\n");
    text.append(Messages.getString("BoneExportTool.coordinates"));
    return text.toString();
  }

  /**
   * Describes how much of the label the surface covers and, for a surface built from CT, how much
   * of the label's voxels at the threshold it covers. A low-coverage warning is added when either
   * share falls below {@link #LOW_COVERAGE} or no voxel reaches the threshold.
   *
   * @param fromCt whether a CT threshold exists to measure the label against.
   */
  static String coverageText(SurfaceCoverage coverage, double iso, boolean fromCt) {
    var text = new StringBuilder();
    text.append(
        String.format(
            Messages.getString("BoneExportTool.coverage"),
            100.0 * coverage.share(),
            coverage.inside(),
            coverage.voxels()));
    // No label voxel reaches the threshold: say so instead of reporting a share of nothing.
    boolean none = fromCt && coverage.atThreshold() == 0 && coverage.voxels() > 0;
    if (none) {
      text.append(' ').append(String.format(Messages.getString("BoneExportTool.coverageNone"), iso));
    } else if (fromCt && coverage.atThreshold() > 0) {
      text.append(' ')
          .append(
              String.format(
                  Messages.getString("BoneExportTool.coverageCt"),
                  iso,
                  100.0 * coverage.shareAtThreshold(),
                  coverage.atThresholdInside(),
                  coverage.atThreshold()));
    }
    text.append(' ').append(Messages.getString("BoneExportTool.coverageMeans"));
    // Example: 850 of 1000 label voxels inside gives a share of 0.85, below 0.90, so the warning
    // is added. The share-of-all-voxels test applies only to a surface built without CT.
    if (none
        || coverage.shareAtThreshold() < BoneExportTool.LOW_COVERAGE
        || (!fromCt && coverage.share() < BoneExportTool.LOW_COVERAGE)) {
      text.append('\n').append(Messages.getString("BoneExportTool.coverageLow"));
    }
    return text.toString();
  }

  /** Below this fraction of coverage the low-coverage sentence is added to the report. */
  static final double LOW_COVERAGE = 0.90;

  private Optional<Path> chooseFile(SegmentChoice choice) {
    WProperties prefs = GuiUtils.getUICore().getLocalPersistence();
    var chooser = new SystemFileChooser(prefs.getProperty(P_LAST_DIR, ""));
    chooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(
        new SystemFileChooser.FileNameExtensionFilter(
            Messages.getString("BoneExportTool.fileType"), "stl"));
    // The suggested name depends on today's date.
    chooser.setSelectedFile(new File(choice.defaultFileName(LocalDate.now())));
    if (chooser.showSaveDialog(WinUtil.getParentWindow(this)) != SystemFileChooser.APPROVE_OPTION
        || chooser.getSelectedFile() == null) {
      return Optional.empty();
    }
    Path chosen = chooser.getSelectedFile().toPath();
    // Append ".stl" only when the name lacks it.
    String name = chosen.getFileName().toString();
    Path file =
        name.toLowerCase(Locale.ROOT).endsWith(".stl") ? chosen : chosen.resolveSibling(name + ".stl");
    // The chooser only checked the name as typed; ask before overwriting the file with the
    // added extension.
    if (!file.equals(chosen)
        && Files.exists(file)
        && JOptionPane.showConfirmDialog(
                WinUtil.getParentWindow(this),
                String.format(Messages.getString("BoneExportTool.overwrite"), file.getFileName()),
                BUTTON_NAME,
                JOptionPane.YES_NO_OPTION)
            != JOptionPane.YES_OPTION) {
      return Optional.empty();
    }
    // A bare file name has no parent; in that case nothing is remembered.
    if (file.getParent() != null) {
      prefs.setProperty(P_LAST_DIR, file.getParent().toString());
    }
    return Optional.of(file);
  }

  /**
   * Heap-aware voxel ceiling for this run: free heap left for the working samples, divided by what
   * one voxel costs.
   */
  static long voxelBudget() {
    Runtime rt = Runtime.getRuntime();
    // Free heap counts both the unused part of the current heap and the room the heap may still
    // grow into.
    long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    // Example: 1 GiB free / 25 is about 42.9 M voxels, capped at 32 M (about 317³). With 20 MB
    // free the result is 800 000, raised to MIN_VOXELS even though the heap may lack room for it.
    return Math.clamp(free / FREE_BYTES_PER_SAMPLE, MIN_VOXELS, SurfaceOptions.DEFAULT_MAX_VOXELS);
  }

  private void showMessage(String message, int messageType) {
    JOptionPane.showMessageDialog(WinUtil.getParentWindow(this), message, BUTTON_NAME, messageType);
  }

  @Override
  public void changingViewContentEvent(SeriesViewerEvent event) {
    // The focused pane or the open series changed: relist, unless an export is running.
    SeriesViewerEvent.EVENT e = event.getEventType();
    // Only these two events relist; an export in progress blocks the relist here too.
    if ((SeriesViewerEvent.EVENT.SELECT_VIEW.equals(e) || SeriesViewerEvent.EVENT.SELECT.equals(e))
        && worker == null) {
      refreshSegments();
    }
  }

  @Override
  protected void changeToolWindowAnchor(CLocation clocation) {
    // Do nothing
  }
}
