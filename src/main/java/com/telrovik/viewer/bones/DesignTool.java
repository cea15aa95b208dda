/*
 * Loads STL meshes chosen by the user onto the CT volume of the selected 3D view, grading each one
 * against the bone before adding it as a coloured part of that volume's design layer. Opening
 * files and removing a part each run a SwingWorker that reads, checks, voxelises and stamps labels
 * off the Event Dispatch Thread. The worker's done() then hands the result back on the EDT, where
 * the user may be asked to confirm before DesignLayer.show takes it. The single worker field is
 * the busy flag: while it is set, refresh disables every button and checkbox, so a panel runs one
 * load or restamp at a time. Panels register in a weak set and a volatile latest reference so that
 * static callers can refresh or reveal them.
 */
package com.telrovik.viewer.bones;

import bibliothek.gui.dock.common.CLocation;

import com.telrovik.viewer.bones.DesignLayer.Part;
import com.telrovik.viewer.bones.design.FitCheck;
import com.telrovik.viewer.bones.design.MeshVoxels;
import com.telrovik.viewer.bones.design.StlMesh;
import com.telrovik.viewer.bones.design.StlReader;
import com.telrovik.viewer.bones.grow.HuSource;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.gui.util.WinUtil;
import org.weasis.core.api.service.WProperties;
import org.weasis.core.ui.docking.PluginTool;
import org.weasis.core.ui.editor.SeriesViewerEvent;
import org.weasis.core.ui.editor.SeriesViewerListener;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Dock tool that loads STL implant designs onto the CT volume of the selected 3D
 * view and checks how they fit the bone.
 */
public class DesignTool extends PluginTool implements SeriesViewerListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(DesignTool.class);
  public static final String BUTTON_NAME = Messages.getString("DesignTool.title");
  /**
   * Key in local persistence under which the folder of the last chosen STL file is remembered.
   */
  static final String P_LAST_DIR = "design.stl.last.dir";

  /**
   * Parts whose verdict is FITS are drawn in this pale colour at 0.25 opacity as a bone model;
   * every other kept part takes the next palette colour at 0.85.
   */
  private static final Color BONE_MODEL = new Color(0x7F, 0xC8, 0xE8);
  private static final float BONE_MODEL_OPACITY = 0.25f;
  private static final float PART_OPACITY = 0.85f;
  /**
   * The palette is cycled by modulo, so with six colours a seventh coloured part reuses the first.
   */
  private static final Color[] PART_COLORS = {new Color(0xE0, 0xA0, 0x30),
      new Color(0xD6, 0x45, 0x45), new Color(0x3F, 0xA9, 0x6B), new Color(0x8E, 0x5B, 0xD9),
      new Color(0x3A, 0x7B, 0xD5), new Color(0xC0, 0x6A, 0xB0)};

  /**
   * Most recently constructed panel, read by showPanel; volatile so the constructor's write is
   * visible to readers on other threads.
   */
  private static volatile DesignTool latest;
  /**
   * Every constructed panel, held weakly so that a panel no longer referenced elsewhere can be
   * collected and drops out of refreshAll.
   */
  private static final Set<DesignTool> TOOLS = Collections.newSetFromMap(new WeakHashMap<>());

  static {
    // Registered once when the class is initialised, independent of any panel instance, so
    // volume-replacement notices always reach DesignLayer.
    View3d.addVolumeReplacedListener(DesignLayer::volumeReplaced);
  }

  private final JButton openButton = new JButton(Messages.getString("DesignTool.open"));
  private final JButton clearButton = new JButton(Messages.getString("DesignTool.clear"));
  private final JPanel rows = GuiUtils.getVerticalBoxLayoutPanel();
  private final JLabel statusLabel = new JLabel(" ");
  private final JScrollPane rootPane = new JScrollPane();

  /**
   * The running load or restamp task; non-null means busy. It is set in open or remove and cleared
   * in done, all on the EDT.
   */
  private SwingWorker<?, ?> worker;

  public DesignTool() {
    super(BUTTON_NAME, Insertable.Type.TOOL, 42);
    TOOLS.add(this);
    dockable.setTitleIcon(new FlatSVGIcon(Objects.requireNonNull(
        DesignTool.class.getResource("/icon/svg/implant-design.svg"))).derive(16, 16));
    latest = this;
    setDockableWidth(320);
    initGui();
    refresh();
    // Rebuilds the rows each time the panel becomes visible, so they match whatever view is
    // selected at that moment.
    addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
        refresh();
      }
    });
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

    panel.add(GuiUtils.getFlowLayoutPanel(wrapped(Messages.getString("DesignTool.intro"))));

    openButton.setToolTipText(Messages.getString("DesignTool.open.tip"));
    openButton.addActionListener(e -> open());
    clearButton.addActionListener(e -> clear());
    panel.add(GuiUtils.getFlowLayoutPanel(openButton, clearButton));
    panel.add(rows);

    panel.add(GuiUtils.getFlowLayoutPanel(statusLabel));
    panel.add(GuiUtils.getFlowLayoutPanel(wrapped(Messages.getString("DesignTool.note"))));

    add(panel);
    add(GuiUtils.boxYLastElement(3));
  }

  /**
   * A fixed body width makes the HTML label wrap its text at 230 pixels instead of growing as one
   * long line.
   */
  private static JLabel wrapped(String text) {
    return new JLabel("<html><body style='width:230px'>" + text + "</body></html>");
  }

  // -- CT context -------------------------------------------------------------------

  private static Optional<View3d> selectedView() {
    // Only a View3d that already has a volume texture counts; in every other case the result is
    // empty, which makes open warn and refresh show no rows.
    if (EventManager.getInstance().getSelectedViewPane() instanceof View3d view
        && view.getVolTexture() != null) {
      return Optional.of(view);
    }
    return Optional.empty();
  }

  /** Shows the panel, selecting a 3D viewer first if none is selected; false if no panel exists yet. */
  static boolean showPanel() {
    DesignTool tool = latest;
    if (tool == null) {
      return false;
    }
    // An existing 3D selection is left alone; otherwise the first open 3D viewer is selected, and
    // nothing happens if none is open.
    if (!(EventManager.getInstance().getSelectedViewPane() instanceof View3d)) {
      first3dViewer().ifPresent(ViewerPlugin::setSelectedAndGetFocus);
    }
    tool.showDockable();
    return true;
  }

  /** The first open 3D viewer, if any. */
  private static Optional<View3DContainer> first3dViewer() {
    List<ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
    // Locks the shared plugin list while streaming over it, guarding against concurrent changes by
    // other code that synchronises on the same list.
    synchronized (plugins) {
      return plugins.stream().filter(View3DContainer.class::isInstance)
          .map(View3DContainer.class::cast).findFirst();
    }
  }

  /** Redraws every live panel. */
  static void refreshAll() {
    // Iterates over a copy so that panels created or collected during the loop do not disturb the
    // weak set.
    for (DesignTool tool : List.copyOf(TOOLS)) {
      tool.refresh();
    }
  }

  // -- panel state ------------------------------------------------------------------

  private void refresh() {
    // With no selected CT view, or no layer for its volume, the part list is empty, so there are
    // no rows and Clear is disabled.
    Optional<DesignLayer> layer = currentLayer();
    rows.removeAll();
    List<Part> parts = layer.map(DesignLayer::parts).orElse(List.of());
    for (int i = 0; i < parts.size(); i++) {
      // layer.get() is reached only when parts is non-empty, which requires a present layer.
      rows.add(row(layer.get(), i, parts.get(i)));
    }
    clearButton.setEnabled(!parts.isEmpty() && worker == null);
    openButton.setEnabled(worker == null);
    // While busy, the status line is left to the worker's progress messages.
    if (worker == null) {
      statusLabel.setText(parts.isEmpty() ? " " : summary(parts));
    }
    rows.revalidate();
    rows.repaint();
  }

  private Optional<DesignLayer> currentLayer() {
    return selectedView().flatMap(v -> DesignLayer.find(v.getVolTexture().getVolume()));
  }

  /**
   * Each row captures its index into layer.parts(); because refresh rebuilds every row, the
   * indexes stay in step with the list after a removal.
   */
  private JPanel row(DesignLayer layer, int index, Part part) {
    JCheckBox shown = new JCheckBox(part.name(), part.visible());
    // Visibility toggles go straight to the layer by index, without a worker.
    shown.addActionListener(e -> layer.setVisible(index, shown.isSelected()));

    JLabel swatch = new JLabel(new Swatch(part.color()));
    JButton remove = new JButton(Messages.getString("DesignTool.remove"));
    remove.addActionListener(e -> remove(layer, index));
    shown.setEnabled(worker == null);
    remove.setEnabled(worker == null);

    JLabel state = new JLabel(partState(part));
    // The state line is one point smaller than the row's default font.
    state.setFont(state.getFont().deriveFont(state.getFont().getSize2D() - 1f));

    JPanel row = GuiUtils.getVerticalBoxLayoutPanel();
    row.add(GuiUtils.getFlowLayoutPanel(swatch, shown, remove));
    row.add(GuiUtils.getFlowLayoutPanel(state));
    return row;
  }

  /**
   * FITS shows the as-is share as a percentage, and MISFIT has its own text; for any other verdict
   * the text depends on whether the batch confirmed the part.
   */
  private static String partState(Part part) {
    FitCheck.Result fit = part.fit();
    boolean checked = part.confirmed();
    return switch (fit.verdict()) {
      case FITS -> String.format(Messages.getString("DesignTool.state.fits"), pct(fit.asIs()));
      case MISFIT -> Messages.getString("DesignTool.state.misfit");
      default -> checked
          ? Messages.getString("DesignTool.state.withModel")
          : Messages.getString("DesignTool.state.unchecked");
    };
  }

  /**
   * Picks all-checked, none-checked or mixed wording by counting confirmed parts; for example,
   * three parts with one confirmed give mixed. refresh calls this only with a non-empty list.
   */
  private static String summary(List<Part> parts) {
    long confirmed = parts.stream().filter(Part::confirmed).count();
    String s;
    if (confirmed == parts.size()) {
      s = Messages.getString("DesignTool.summary.checked");
    } else if (confirmed == 0) {
      s = Messages.getString("DesignTool.summary.unchecked");
    } else {
      s = Messages.getString("DesignTool.summary.mixed");
    }
    // A note is appended when any part's voxels are not closed.
    boolean open = parts.stream().anyMatch(p -> !p.voxels().closed());
    if (open) {
      s += " " + Messages.getString("DesignTool.summary.open");
    }
    return "<html><body style='width:230px'>" + s + "</body></html>";
  }

  /**
   * Rounds a share to a whole percent, for example 0.876 gives 88.
   */
  private static int pct(double share) {
    return (int) Math.round(share * 100);
  }

  // -- import -----------------------------------------------------------------------

  /** Result of loading the chosen files, handed back to the Event Dispatch Thread. */
  private record Loaded(DesignLayer layer, List<Part> before, List<Part> parts, List<String> refused,
      DesignLayer.Labels stamped) {}

  /** Reports progress to the status line from the worker. */
  @FunctionalInterface
  private interface Progress {
    void say(String... message);
  }

  /**
   * Checks the selected view and its CT, lets the user pick files, then starts the load worker;
   * any failure before that shows a warning and leaves the layer unchanged.
   */
  private void open() {
    View3d view = selectedView().orElse(null);
    if (view == null) {
      showMessage(Messages.getString("DesignTool.noView"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    CtSource ct;
    try {
      // CtSource.of reports an unusable CT with BoneExportWorker.Problem, and its message is shown
      // to the user as it stands.
      ct = CtSource.of(view);
    } catch (BoneExportWorker.Problem e) {
      showMessage(e.getMessage(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    List<Path> files = chooseFiles();
    if (files.isEmpty()) {
      return;
    }
    DesignLayer layer = DesignLayer.of(ct);
    // The parts present now are captured before the worker starts and carried through load and
    // show, so the final show call gets both the old and the new part lists.
    List<Part> before = layer.parts();
    worker = new SwingWorker<Loaded, String>() {
      @Override
      protected Loaded doInBackground() {
        // Progress messages are published, and process displays only the newest one of each batch
        // of chunks.
        return load(ct, layer, before, files, text -> publish(text));
      }

      @Override
      protected void process(List<String> chunks) {
        statusLabel.setText(chunks.getLast());
      }

      @Override
      protected void done() {
        // Cleared before show, so the refresh at the end re-enables the controls even when get()
        // throws.
        worker = null;
        try {
          show(get());
        } catch (ExecutionException e) {
          // The worker's own exception is logged, and the user sees a generic failure message.
          LOGGER.error("Opening the implant design", e.getCause());
          showMessage(Messages.getString("DesignTool.failed"), JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that the interrupted get() consumed.
          Thread.currentThread().interrupt();
        }
        refresh();
      }
    };
    worker.execute();
    refresh(); // disable the buttons while loading
  }

  /**
   * Runs off the EDT. Each file is read, graded against the CT's HU and, unless it lies wholly
   * outside the bone, rasterised into the volume's voxel grid. Unreadable or empty results are
   * refused by name instead of aborting the batch. The kept parts are then marked confirmed from
   * the batch's verdicts and stamped together with the earlier parts into new labels; when nothing
   * is kept, nothing is stamped.
   */
  private static Loaded load(CtSource ct, DesignLayer layer, List<Part> before, List<Path> files,
      Progress progress) {
    FitCheck.HuAt hu = huAt(ct);
    MeshVoxels.ToVoxel toVoxel = layer.toVoxel();
    // Voxel grid dimensions that bound the rasteriser.
    int[] size = {ct.volume().getSizeX(), ct.volume().getSizeY(), ct.volume().getSizeZ()};

    List<Part> parts = new ArrayList<>();
    List<String> refused = new ArrayList<>();
    // Starting index into PART_COLORS; for example, with two earlier parts the first new coloured
    // part gets colour 2, whatever colours the earlier parts actually used.
    int color = before.size(); // continue the palette across imports
    for (int i = 0; i < files.size(); i++) {
      Path file = files.get(i);
      String name = displayName(file);
      // Progress is 1-based, for example file 2 of 5.
      progress.say(String.format(Messages.getString("DesignTool.reading"), i + 1, files.size()));
      StlMesh mesh;
      FitCheck.Result fit;
      MeshVoxels.Result voxels = null;
      try {
        mesh = StlReader.read(file);
        fit = FitCheck.of(mesh, hu);
        // a design wholly outside the bone is not rasterised; it is refused below
        if (fit.verdict() != FitCheck.Verdict.OUTSIDE) {
          voxels = MeshVoxels.of(mesh, toVoxel, size);
        }
      } catch (IOException | IllegalArgumentException | OutOfMemoryError e) {
        // an unusable file refuses only this part; the cause goes to the log
        LOGGER.warn("Implant design file {} of {} could not be used ({})", i + 1, files.size(),
            e.getClass().getSimpleName());
        // The refusal names the part, while the log line above records only its position and
        // exception type.
        refused.add(String.format(Messages.getString("DesignTool.unreadable"), name));
        continue;
      }
      LOGGER.info(
          "Implant design part {}: {} triangles, closed {}, fit {} ({} on bone, {} best moved, {} inside)",
          i + 1, mesh.triangleCount(), voxels != null && voxels.closed(), fit.verdict(), pct(fit.asIs()),
          pct(fit.best()), pct(fit.inside()));
      // A null result means the verdict was OUTSIDE and the part was never rasterised; an empty
      // result means no voxel was covered. Both are refused.
      if (voxels == null || voxels.isEmpty()) {
        refused.add(String.format(Messages.getString("DesignTool.outside"), name));
        continue;
      }
      // FITS parts become bone models and do not consume a palette colour.
      boolean model = fit.verdict() == FitCheck.Verdict.FITS;
      // Parts start unconfirmed and visible; confirmation is filled in by the second pass below.
      parts.add(new Part(name, voxels, fit, false,
          model ? BONE_MODEL : PART_COLORS[(color++) % PART_COLORS.length], true,
          model ? BONE_MODEL_OPACITY : PART_OPACITY));
    }
    // confirmation is decided over the verdicts of the whole batch at once
    List<FitCheck.Verdict> batch = parts.stream().map(p -> p.fit().verdict()).toList();
    // Each part is rebuilt with the batch decision as its confirmed flag, and every other field is
    // copied unchanged.
    List<Part> marked = parts.stream()
        .map(p -> new Part(p.name(), p.voxels(), p.fit(),
            FitCheck.matchedByBatch(batch, p.fit().verdict()), p.color(), p.visible(), p.opacity()))
        .toList();
    // With no kept part, stamped is null, so show only reports the refusals.
    if (marked.isEmpty()) {
      return new Loaded(layer, before, marked, refused, null);
    }
    List<Part> all = new ArrayList<>(before);
    all.addAll(marked);
    // Labels are stamped for the earlier parts plus the new ones, so the result covers the whole
    // layer and not just this import.
    return new Loaded(layer, before, marked, refused, DesignLayer.stamp(layer.volume(), all));
  }

  /** Samples the CT's HU at the voxel nearest to a point; NaN outside the volume. */
  private static FitCheck.HuAt huAt(CtSource ct) {
    HuSource source = ct.huSource();
    // The point is mapped through the CT grid to its nearest voxel, and that voxel's HU is read
    // from the HU source.
    return (x, y, z) -> ct.grid().nearestVoxel(new double[] {x, y, z})
        .map(v -> source.huAt(v[0], v[1], v[2])).orElse(Double.NaN);
  }

  /**
   * Runs on the EDT after loading. Refusals are shown first. The stamped labels are then either
   * handed to the layer or released, which happens when the CT closed meanwhile or when the user
   * declines unconfirmed parts.
   */
  private void show(Loaded loaded) {
    if (!loaded.refused().isEmpty()) {
      // All refusals are shown together, one per line, before any question about the kept parts.
      showMessage(String.join("\n", loaded.refused()), JOptionPane.WARNING_MESSAGE);
    }
    if (loaded.stamped() == null) {
      return; // nothing to show
    }
    if (!loaded.layer().isActive()) {
      // the CT closed while loading: drop the stamped labels
      loaded.stamped().volume().release();
      showMessage(Messages.getString("DesignTool.closed"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Any unconfirmed new part needs an explicit yes; a MISFIT among the new parts adds a second
    // paragraph to the question.
    if (loaded.parts().stream().anyMatch(p -> !p.confirmed())) {
      boolean misfit = loaded.parts().stream().anyMatch(p -> p.fit().verdict() == FitCheck.Verdict.MISFIT);
      String question = Messages.getString("DesignTool.askUnchecked")
          + (misfit ? "\n\n" + Messages.getString("DesignTool.askMisfit") : "");
      if (JOptionPane.showConfirmDialog(WinUtil.getParentWindow(this), question, BUTTON_NAME,
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
        // Declining releases the stamped labels and leaves the layer's current parts untouched,
        // because show is never called.
        loaded.stamped().volume().release();
        return;
      }
    }
    List<Part> all = new ArrayList<>(loaded.before());
    all.addAll(loaded.parts());
    // A false return from show means the layer did not take the labels, and it is reported with
    // the same closed-CT message.
    if (!loaded.layer().show(loaded.before(), all, loaded.stamped())) {
      showMessage(Messages.getString("DesignTool.closed"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // When showInColour returns true, the user gets an information notice.
    if (loaded.layer().showInColour()) {
      showMessage(Messages.getString("DesignTool.switched"), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Removing the last part clears the layer at once. Otherwise the part is hidden straight away,
   * the remaining parts are restamped on a worker, and the part is drawn again if the new labels
   * are not shown.
   */
  private void remove(DesignLayer layer, int index) {
    List<Part> before = layer.parts();
    // before stays unchanged for layer.show; now is the working copy with the part at index
    // removed.
    List<Part> now = new ArrayList<>(before);
    now.remove(index);
    if (now.isEmpty()) {
      layer.clear();
      refresh();
      return;
    }
    // hide the part now, restamp the remaining parts off the EDT, then show the result
    layer.hideForRemoval(index);
    worker = new SwingWorker<DesignLayer.Labels, Void>() {
      @Override
      protected DesignLayer.Labels doInBackground() {
        return DesignLayer.stamp(layer.volume(), now);
      }

      @Override
      protected void done() {
        worker = null;
        boolean removed = false;
        try {
          // List.copyOf gives show an unmodifiable snapshot of the remaining parts.
          removed = layer.show(before, List.copyOf(now), get());
        } catch (ExecutionException e) {
          LOGGER.error("Removing a part of the implant design", e.getCause());
          showMessage(Messages.getString("DesignTool.failed"), JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if (!removed) {
          layer.showAgain(index); // keep the part drawn rather than blank it
        }
        refresh();
      }
    };
    worker.execute();
    refresh(); // disable the panel while restamping
  }

  /**
   * Acts on the layer of the view selected at the time of the click; with no such layer it only
   * refreshes.
   */
  private void clear() {
    currentLayer().ifPresent(DesignLayer::clear);
    refresh();
  }

  /**
   * Returns an empty list when the dialog is cancelled, which open treats as nothing to do.
   */
  private List<Path> chooseFiles() {
    WProperties prefs = GuiUtils.getUICore().getLocalPersistence();
    // Opens in the folder remembered under P_LAST_DIR.
    SystemFileChooser chooser = new SystemFileChooser(prefs.getProperty(P_LAST_DIR, ""));
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(true);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(new SystemFileChooser.FileNameExtensionFilter(
        Messages.getString("DesignTool.fileType"), "stl"));
    if (chooser.showOpenDialog(WinUtil.getParentWindow(this)) != JFileChooser.APPROVE_OPTION) {
      return List.of();
    }
    // fall back to the single selected file when no multi-selection is returned
    File[] chosen = chooser.getSelectedFiles();
    if (chosen == null || chosen.length == 0) {
      chosen = chooser.getSelectedFile() == null ? new File[0]
          : new File[] {chooser.getSelectedFile()};
    }
    List<Path> files = new ArrayList<>();
    for (File f : chosen) {
      files.add(f.toPath());
    }
    // Remembers the first file's folder for the next dialog; a path without a parent leaves the
    // stored folder unchanged.
    if (!files.isEmpty() && files.getFirst().getParent() != null) {
      prefs.setProperty(P_LAST_DIR, files.getFirst().getParent().toString());
    }
    return files;
  }

  // "Foo.STL" -> "Foo"
  static String displayName(Path file) {
    // The extension test ignores case under Locale.ROOT, and whitespace is stripped both before
    // and after the extension is removed, so " Plate A .stl" gives "Plate A".
    String name = file.getFileName().toString().strip();
    return name.toLowerCase(Locale.ROOT).endsWith(".stl")
        ? name.substring(0, name.length() - 4).strip()
        : name;
  }

  private void showMessage(String message, int type) {
    JOptionPane.showMessageDialog(WinUtil.getParentWindow(this), message, BUTTON_NAME, type);
  }

  @Override
  public void changingViewContentEvent(SeriesViewerEvent event) {
    SeriesViewerEvent.EVENT e = event.getEventType();
    // Selecting a view or a series rebuilds the rows for the new selection; every other event type
    // is ignored.
    if (SeriesViewerEvent.EVENT.SELECT_VIEW.equals(e) || SeriesViewerEvent.EVENT.SELECT.equals(e)) {
      refresh();
    }
  }

  @Override
  protected void changeToolWindowAnchor(CLocation clocation) {
    // No anchored preferences
  }

  /**
   * A 12-pixel square filled with the part colour and outlined in dark grey; the outline is drawn
   * at size 11 because drawRect covers one pixel more than its size, which keeps it inside the
   * 12-pixel bounds.
   */
  private record Swatch(Color color) implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(color);
      g.fillRect(x, y, 12, 12);
      g.setColor(Color.DARK_GRAY);
      g.drawRect(x, y, 11, 11);
    }

    @Override
    public int getIconWidth() {
      return 12;
    }

    @Override
    public int getIconHeight() {
      return 12;
    }
  }
}
