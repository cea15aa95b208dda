/*
 * Runs the bones panel, where the user finds, grows, paints, rubs, cuts, splits, joins, names and
 * hides the bones of a CT shown in a 3D view; the results are written in the background as a
 * segmentation of that CT. Nearly all state is static and shared by every open panel: the Swing
 * models, the current tool, the running worker and the sessions. A change made in any panel is
 * therefore redrawn in all of them through showStateEverywhere and refreshLists. Clicks and slice
 * strokes arrive from the shared SeedPicker at picked, stroked and strokeGrows. Long jobs run one
 * at a time through start and come back to finished, which hands each result to its handler. Every
 * bone change goes through apply, which sets the session's bones, pushes an undoable edit on the
 * selected 3D view and calls bonesChanged to redraw and schedule a write; writes pass through a
 * delay timer, a queue and a single SegWriteWorker.
 */
package com.telrovik.viewer.bones;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.mode.ExtendedMode;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BonePreset;
import com.telrovik.viewer.bones.grow.BoneSplit;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.FindRecord;
import com.telrovik.viewer.bones.grow.GrowOptions;
import com.telrovik.viewer.bones.grow.Implants;
import com.telrovik.viewer.bones.grow.JoinProposals;
import com.telrovik.viewer.bones.grow.MaskEdit;
import com.telrovik.viewer.bones.grow.OpenChannels;
import com.telrovik.viewer.bones.grow.RegionGrow;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtContent;
import com.telrovik.viewer.bones.seg.SegmentationReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.util.ActionW;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.gui.util.WinUtil;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.api.util.ResourceUtil;
import org.weasis.core.api.util.TemporaryWork;
import org.weasis.core.ui.docking.PluginTool;
import org.weasis.core.ui.editor.SeriesViewerEvent;
import org.weasis.core.ui.editor.SeriesViewerListener;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.ActionVol;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.dockable.SegmentationTool;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.EditHistory;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * The bones panel: finds, grows, edits and lists the bones of the CT shown in a 3D view.
 *
 * <p>The bones of a CT series are kept on a {@link GrowSession}, one per series, and are written
 * in the background as a segmentation of that series.</p>
 */
public class BoneGrowTool extends PluginTool implements SeriesViewerListener {
  private static final Logger LOGGER = LoggerFactory.getLogger(BoneGrowTool.class);
  /**
   * Localized title of the dockable, also used as the title of every dialog the panel opens: the
   * saved-bones question, the pelvis offer and renaming.
   */
  public static final String BUTTON_NAME = Messages.getString("BoneGrowTool.title"); // $NON-NLS-1$

  /** Whether the docked panel was open the last time it was shown ({@code true} = open). */
  private static final String P_DOCKED_OPEN = "bones.panel.docked.open"; //$NON-NLS-1$

  /** Size above which a grown bone is warned about as probably more than one bone. */
  private static final double LARGE_CM3 = 1500;

  /** Smallest piece a split or a cut may leave, in mm³. */
  private static final double MIN_PIECE_MM3 = 20.0;

  /** Colour of implants. */
  private static final java.awt.Color IMPLANT_COLOR = new java.awt.Color(196, 202, 210);

  /** Highlight colour for the selected bones. */
  private static final java.awt.Color SELECTED_COLOR = new java.awt.Color(255, 214, 0);

  /** System property that turns on offering pelvis names after a Find (off by default). */
  static final String PELVIS_NAMES_PROPERTY = "telrovik.bones.pelvisNames";

  /** The 3D view's own click tools, left to handle a click while they own the left button. */
  private static final java.util.Set<String> CLICK_TOOLS = java.util.Set.of(ActionVol.KEEP_THIS.cmd(),
      ActionVol.REMOVE_THIS.cmd(), ActionVol.LENGTH.cmd(), ActionVol.ARROW.cmd(), ActionVol.SCALPEL.cmd());

  /** Which tool the next click on the CT belongs to. */
  private enum Tool {
    /**
     * SELECT has no label key because it gets no button of its own. chooseTool falls back to it
     * when a tool button is switched off. Its hint is the one showState shortens for the label and
     * gives in full as the tooltip.
     */
    SELECT(null, "BoneGrowTool.pickTool"), //
    /** Adds the clicked bone to the selection. */
    ADD("BoneGrowTool.add", "BoneGrowTool.add.hint"), //
    /** Takes the clicked bone out of the selection. */
    TAKE("BoneGrowTool.take", "BoneGrowTool.take.hint"), //
    /** Separates a fragment: first click on it, second click on the bone it leaves. */
    SPLIT("BoneGrowTool.split", "BoneGrowTool.splitFirst"), //
    /** Brushes voxels onto a bone. */
    PAINT("BoneGrowTool.paint", "BoneGrowTool.paint.hint"), //
    /** Brushes voxels off a bone. */
    RUB("BoneGrowTool.rub", "BoneGrowTool.rub.hint"), //
    /** Cuts a bone along a drawn line. */
    CUT("BoneGrowTool.cut", "BoneGrowTool.cut.hint"), //
    /** Grows a new bone from the clicked point. */
    NEW("BoneGrowTool.new", "BoneGrowTool.new.hint"), //
    /** Erases part of the clicked bone. */
    ERASE("BoneGrowTool.erase", "BoneGrowTool.erase.hint");

    /**
     * Message key of the button text. Only SELECT has none. initMore builds buttons from this key
     * only for NEW and ERASE; the other tool buttons name the same keys directly.
     */
    final String label;
    /**
     * Message key of the hint showState puts under the Find button while this tool is chosen.
     * SPLIT swaps it for the second-click hint once its first click is taken.
     */
    final String hint;

    Tool(String label, String hint) {
      this.label = label;
      this.hint = hint;
    }
  }

  /** How a click changes the selection. */
  private enum Pick {
    /** Replace the selection with the clicked bone. */
    ONE,
    /** Flip the clicked bone in or out of the selection. */
    TOGGLE,
    /** Add the clicked bone to the selection. */
    ADD,
    /** Take the clicked bone out of the selection. */
    TAKE
  }

  /** The selection change a click makes under the current tool. */
  private static Pick pickOf(boolean keyHeld) {
    // Reads the shared tool. ADD and TAKE force their pick whatever the key, so the modifier means
    // nothing under them. Every other tool gives TOGGLE with a modifier held and ONE without. For
    // example, a Shift-click under SELECT flips the bone in or out, while under TAKE it only
    // removes it.
    switch (tool) {
      case ADD:
        return Pick.ADD;
      case TAKE:
        return Pick.TAKE;
      default:
        return keyHeld ? Pick.TOGGLE : Pick.ONE;
    }
  }

  /**
   * Selection model of the region combo. The models below are static, so every panel shows and
   * edits the same values, and the listeners set up in the static block react to a change from any
   * panel. Changing the region refills BONE through fillBones.
   */
  private static final javax.swing.DefaultComboBoxModel<BoneNames.Region> REGION = new javax.swing.DefaultComboBoxModel<>(
      BoneNames.REGIONS.toArray(BoneNames.Region[]::new));
  /**
   * Bone names of the selected region, refilled by fillBones. The selected name sets the preset
   * values through applyPreset and names a newly grown bone in grown.
   */
  private static final javax.swing.DefaultComboBoxModel<BoneNames.Name> BONE = new javax.swing.DefaultComboBoxModel<>();
  /**
   * Side used by grown to label a paired bone; showState disables the combo when the chosen name
   * is not paired.
   */
  private static final javax.swing.DefaultComboBoxModel<BoneNames.Side> SIDE = new javax.swing.DefaultComboBoxModel<>(
      BoneNames.Side.values());
  /**
   * Lower HU bound of a grow, from -1024 to 30000 in steps of 10; it is also the threshold the
   * preview shows. options orders it against UPPER, so the two may cross in the spinners without
   * harm.
   */
  private static final javax.swing.SpinnerNumberModel LOWER = new javax.swing.SpinnerNumberModel(200, -1024, 30000, 10);
  /**
   * Upper HU bound; applyPreset sets it back to 3000 whatever the preset.
   */
  private static final javax.swing.SpinnerNumberModel UPPER = new javax.swing.SpinnerNumberModel(3000, -1024, 30000, 10);
  /**
   * Closing radius passed to a grow, from 0 up to GrowOptions.MAX_RADIUS.
   */
  private static final javax.swing.SpinnerNumberModel CLOSING = new javax.swing.SpinnerNumberModel(1, 0, GrowOptions.MAX_RADIUS, 1);
  /**
   * Separation in voxels. Above zero, grown adds a note when the grown region could not be
   * separated.
   */
  private static final javax.swing.SpinnerNumberModel SEPARATION = new javax.swing.SpinnerNumberModel(0, 0, GrowOptions.MAX_RADIUS, 1);
  /**
   * Smallest kept piece in mm³, turned into a voxel count by options on the CT's grid.
   */
  private static final javax.swing.SpinnerNumberModel MIN_PIECE = new javax.swing.SpinnerNumberModel(100, 0, 1000000,
      50);
  /**
   * Brush diameter in mm, from 1 to 60. brushMm halves it to get the radius used by the brushes
   * and by the ring.
   */
  private static final javax.swing.SpinnerNumberModel BRUSH = new javax.swing.SpinnerNumberModel(6, 1, 60, 1);
  /**
   * When on, brushOf makes a thin layer on the slice plane rather than a round brush.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel THIN = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * When on, painting keeps only the brush voxels whose HU lies in the grow range. The static
   * block switches it on at start.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel DENSE = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * Fill holes during a grow. It is on at start, and every applyPreset switches it on again.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel FILL = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * When on, a grow is limited to the crop box of the 3D view, if the view has one.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel CROP = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * Whether the lower bound is previewed as a threshold in the 3D view.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel PREVIEW = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * Shows or hides the advanced section built by initMore.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel MORE = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * NATURAL and SOLID choose the bone display in displayType. Their listeners keep at most one of
   * them selected.
   */
  private static final javax.swing.JToggleButton.ToggleButtonModel NATURAL = new javax.swing.JToggleButton.ToggleButtonModel();
  private static final javax.swing.JToggleButton.ToggleButtonModel SOLID = new javax.swing.JToggleButton.ToggleButtonModel();
  /**
   * One toggle model per tool, including SELECT, which has no button. chooseTool leaves only the
   * chosen tool's model selected, so every panel's buttons show the same tool.
   */
  private static final java.util.Map<Tool, javax.swing.JToggleButton.ToggleButtonModel> TOOLS = new java.util.EnumMap<>(
      Tool.class);

  /**
   * Progress of the running worker, from 0 to 100. It is shared by every panel's bar and set from
   * the worker's progress events.
   */
  private static final javax.swing.DefaultBoundedRangeModel PROGRESS = new javax.swing.DefaultBoundedRangeModel(0, 0, 0,
      100);

  /** Every open panel; they share the static models and state. */
  private static final java.util.List<java.lang.ref.WeakReference<BoneGrowTool>> PANELS = new java.util.ArrayList<>();

  /**
   * Shared listener for clicks and strokes on slices and in the 3D view. The first panel built
   * arms it with this class's callbacks.
   */
  private static final SeedPicker PICKER = new SeedPicker();
  /**
   * Puts newly written segmentation files in the explorer, replacing the session's earlier file.
   */
  private static final SegExplorer EXPLORER = new SegExplorer();

  /** The bones of every CT series. */
  static final BoneSessions<MediaSeries<DicomImageElement>> SESSIONS = new BoneSessions<>();

  /** The DICOM models already watched for closed series. */
  private static final java.util.Set<DicomModel> WATCHED = java.util.Collections
      .newSetFromMap(new java.util.WeakHashMap<>());

  /** Sessions waiting for the writer, in the order they were queued. */
  static final java.util.Map<GrowSession, CtSource> TO_WRITE = new java.util.LinkedHashMap<>();

  /**
   * The tool the next click runs. It is shared by every panel and every click handler and is
   * changed only through chooseTool.
   */
  private static Tool tool = Tool.SELECT;

  /** The CT source last used. */
  private static CtSource source;
  /**
   * The single running background job, or null when idle. start sets it and finished clears it.
   * The job-starting actions, clicks and strokes refuse with a busy message while it is set.
   */
  private static SwingWorker<?, ?> worker;

  /** The one background write at a time. */
  static SegWriteWorker writer;

  /** The 3D view last worked on. */
  private static View3d lastView;

  /** The 3D view whose frame of reference matched the last pick on a slice, if any. */
  private static View3d sliceView;

  /** The status line shown under the buttons. */
  private static String statusHtml = " ";
  /**
   * Whether the progress bars spin rather than show a percentage. It is true for every worker
   * except a grow, and also during a grow's GROWING stage.
   */
  private static boolean indeterminate;
  /**
   * Whether a threshold preview was last switched on. Switching PREVIEW off clears the preview
   * once, and later LOWER changes then do nothing.
   */
  private static boolean previewShown;
  /**
   * Bone and voxel of a split's first click, or null before it. chooseTool, releaseClosed and a
   * stale first click reset it.
   */
  private static GrowSession.Found splitStart;

  /** How often a stroke on the slices is shown while it is drawn, in ms. */
  private static final int STROKE_SHOW_MS = 40;
  /**
   * The stroke being shown live, or null. It keeps the bones from before the stroke so that
   * endLiveStroke can set them back.
   */
  private static LiveStroke liveStroke;
  /**
   * Latest points from strokeGrows, read by showStroke when the timer fires; null once the stroke
   * ends.
   */
  private static List<SeedPicker.Seed> strokeSoFar;
  /**
   * One-shot timer. strokeGrows starts it only when it is not already running, so a stroke is
   * redrawn at most once per STROKE_SHOW_MS however fast the mouse moves.
   */
  private static final Timer STROKE_TIMER;

  /** CT sources whose values are being read in the background. */
  private static final Set<CtSource> VALUES_READING;
  /**
   * Single thread that reads CT contents for valuesNow, so the Swing thread never waits on a read.
   */
  private static final ExecutorService VALUES_READER;

  /** Pause after the last live edit before the bones are written, in ms. */
  private static final int WRITE_DELAY_MS = 2500;

  /** Sessions waiting for that pause. */
  static final Map<GrowSession, CtSource> WRITE_LATER;
  /**
   * One-shot timer that scheduleWrite restarts on each live edit, so the write follows
   * WRITE_DELAY_MS after the last edit rather than after the first.
   */
  private static final Timer WRITE_TIMER;

  static {
    // FILL, CROP and DENSE start on; the other toggles start off.
    FILL.setSelected(true);
    CROP.setSelected(true);
    DENSE.setSelected(true);
    // Selecting a tool's model picks that tool; deselecting it, by pressing its button again,
    // returns to SELECT. chooseTool then calls setSelected on every model, which fires no action
    // event, so this listener is not run again.
    for (Tool t : Tool.values()) {
      javax.swing.JToggleButton.ToggleButtonModel model = new javax.swing.JToggleButton.ToggleButtonModel();
      model.addActionListener(e -> chooseTool(model.isSelected() ? t : Tool.SELECT));
      TOOLS.put(t, model);
    }
    // Fills BONE and the spinners from the first region before the listeners below are added, so
    // this first fill fires none of them. showStateEverywhere finds no panel yet.
    fillBones();
    // onSelection reacts only to a change of the selected item and ignores elements being added or
    // removed.
    REGION.addListDataListener(onSelection(BoneGrowTool::fillBones));
    BONE.addListDataListener(onSelection(BoneGrowTool::applyPreset));
    // The preview follows the lower bound while it is edited, and toggling PREVIEW switches it on
    // or off.
    LOWER.addChangeListener(e -> updatePreview());
    PREVIEW.addActionListener(e -> updatePreview());

    // NATURAL and SOLID exclude each other. Both may be off, which displayType maps to the plain
    // BONES display. Each change is applied to the selected view at once.
    NATURAL.addActionListener(e -> {
      if (NATURAL.isSelected()) {
        SOLID.setSelected(false);
      }
      showDisplayType();
    });
    SOLID.addActionListener(e -> {
      if (SOLID.isSelected()) {
        NATURAL.setSelected(false);
      }
      showDisplayType();
    });

    // When a 3D view isolates a bone, the panel works on that view from then on.
    View3d.addBoneIsolatedListener(BoneGrowTool::boneIsolated);
    // Lets the temporary-work registry ask which series still have unwritten bones.
    TemporaryWork.addSeriesWork(BoneGrowTool::unsavedOn);
    // Listens to every key event in the program, so the undo and redo keys work while a slice
    // view, not this panel, has the focus.
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(BoneGrowTool::keyOnSlice, java.awt.AWTEvent.KEY_EVENT_MASK);

    STROKE_TIMER = new Timer(STROKE_SHOW_MS, e -> showStroke());
    STROKE_TIMER.setRepeats(false);
    VALUES_READING = Collections.newSetFromMap(new WeakHashMap<>());
    // The reader's thread is named and is a daemon, so it does not keep the program running; its
    // tasks run one after another in the order they were submitted.
    VALUES_READER = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "bones-ct-values"); //$NON-NLS-1$
      thread.setDaemon(true);
      return thread;
    });
    WRITE_LATER = new LinkedHashMap<>();
    WRITE_TIMER = new Timer(WRITE_DELAY_MS, e -> writeLater());
    WRITE_TIMER.setRepeats(false);
  }

  /**
   * Ends any live stroke first, so the session holds its real bones before the history steps them.
   * putBack then redraws the stroke's bones only if the step left the session's bone list as it
   * was, as a selection step does.
   */
  private static void undoOrRedo(boolean redo) {
    putBack(endLiveStroke());
    Optional<View3d> view = selectedView();
    if (view.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.noCt"));
      return;
    }
    // A cut still running in the view refuses the step.
    if (view.get().isCutRunning()) {
      status(Messages.getString("BoneGrowTool.notWrittenYet"));
      return;
    }
    // A false result means there was no step that way; it is reported as such in the status.
    boolean done = redo ? view.get().redoEdit() : view.get().undoEdit();
    if (!done) {
      status(Messages.getString(redo ? "BoneGrowTool.noRedo" : "BoneGrowTool.noUndo"));
    }
  }

  /**
   * Ctrl (or Cmd) + Z / Y on a slice view: undo or redo the bone edits, when the selected view has
   * steps to take. Shift+Z redoes too.
   */
  private static void keyOnSlice(java.awt.AWTEvent event) {
    // Only a fresh, unconsumed key press with Ctrl or Cmd held and Z or Y pressed goes on. Every
    // other key event returns at once, since this runs for every key in the program.
    if (!(event instanceof java.awt.event.KeyEvent e)
        || e.getID() != java.awt.event.KeyEvent.KEY_PRESSED
        || e.isConsumed()
        || (e.getModifiersEx()
            & (java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.META_DOWN_MASK)) == 0
        || (e.getKeyCode() != java.awt.event.KeyEvent.VK_Z && e.getKeyCode() != java.awt.event.KeyEvent.VK_Y)) {
      return;
    }
    java.awt.Component c = e.getComponent();
    // The key counts as on a slice when the component with the focus is a 2D view or lies inside
    // one.
    boolean onSlice = c instanceof org.weasis.dicom.viewer2d.View2d
        || javax.swing.SwingUtilities.getAncestorOfClass(org.weasis.dicom.viewer2d.View2d.class, c) != null;
    // The key is consumed and acted on only when a CT source is found and the selected view has a
    // step to undo or redo; otherwise the slice view handles it. Y, or Z with Shift, redoes; plain
    // Z undoes.
    if (onSlice && !currentSource().map(BoneGrowTool::session).filter(s -> hasSteps()).isEmpty()) {
      e.consume();
      undoOrRedo(e.getKeyCode() == java.awt.event.KeyEvent.VK_Y || e.isShiftDown());
    }
  }

  /** Whether the selected view has an edit to undo or redo. */
  private static boolean hasSteps() {
    // True when the selected view's edit history can step either way; false when there is no view.
    return selectedView().map(View3d::getEditHistory)
        .filter(h -> h.canUndo() || h.canRedo()).isPresent();
  }

  /** A listener that runs the action when a combo model's selected item changes. */
  private static javax.swing.event.ListDataListener onSelection(Runnable action) {
    // DefaultComboBoxModel reports a change of selection as contentsChanged with both indices at
    // -1. Element changes carry real indices and are ignored, as are additions and removals.
    return new javax.swing.event.ListDataListener() {
      @Override
      public void contentsChanged(javax.swing.event.ListDataEvent e) {
        if (e.getIndex0() == -1 && e.getIndex1() == -1) {
          action.run();
        }
      }

      @Override
      public void intervalAdded(javax.swing.event.ListDataEvent e) {}

      @Override
      public void intervalRemoved(javax.swing.event.ListDataEvent e) {}
    };
  }

  /**
   * A field, unlike the other combos, because showState enables it per selected name.
   */
  private final JComboBox<BoneNames.Side> sideBox = new JComboBox<>(SIDE);
  private final javax.swing.JLabel toolHint = new javax.swing.JLabel();
  /**
   * Built on the shared PROGRESS model, so every open panel shows the same progress.
   */
  private final javax.swing.JProgressBar progressBar = new javax.swing.JProgressBar(PROGRESS);
  private final JButton cancelButton = new JButton(Messages.getString("BoneGrowTool.cancel"));
  private final javax.swing.JLabel statusLabel = new javax.swing.JLabel(" "); //$NON-NLS-1$
  /**
   * Rebuilt from scratch by refreshList on every list change.
   */
  private final JPanel boneRows = GuiUtils.getVerticalBoxLayoutPanel();
  /**
   * Rebuilt by refreshReview after the bone rows.
   */
  private final JPanel reviewRows = GuiUtils.getVerticalBoxLayoutPanel();

  /** How many held pieces are listed, and for which bone. */
  private int heldShown = FindReview.PAGE;
  /**
   * Id of the bone whose held pieces were last listed. When another bone is listed, heldShown goes
   * back to one page.
   */
  private int heldBone;

  private final JButton hideButton = small(new JButton(Messages.getString("BoneGrowTool.hide")));
  private final JButton onlyButton = small(new JButton(Messages.getString("BoneGrowTool.only")));
  private final JButton allButton = small(new JButton(Messages.getString("BoneGrowTool.showAll")));
  private final JButton joinButton = small(new JButton(Messages.getString("BoneGrowTool.join")));
  private final JButton nameButton = small(new JButton(Messages.getString("BoneGrowTool.name"))); //$NON-NLS-1$
  private final JButton deleteButton = small(new JButton(Messages.getString("BoneGrowTool.delete"))); //$NON-NLS-1$
  private final JButton stlButton = small(new JButton(Messages.getString("BoneGrowTool.stl")));
  private final JButton designButton = small(new JButton(Messages.getString("BoneGrowTool.design")));

  /**
   * These toggle buttons get the shared TOOLS models in initGui, replacing their own models.
   */
  private final javax.swing.JToggleButton splitButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.split")));
  private final javax.swing.JToggleButton addButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.add")));
  private final javax.swing.JToggleButton takeButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.take")));
  private final javax.swing.JToggleButton paintButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.paint")));
  private final javax.swing.JToggleButton rubButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.rub")));
  private final javax.swing.JToggleButton cutButton = small(new javax.swing.JToggleButton(Messages.getString("BoneGrowTool.cut")));
  private final JButton smoothButton = small(new JButton(Messages.getString("BoneGrowTool.smooth")));
  private final JButton findButton = new JButton(Messages.getString("BoneGrowTool.find"));
  private final JButton howToButton = new JButton(Messages.getString("BoneGrowTool.howTo"));
  private final JButton undoButton = new JButton(Messages.getString("BoneGrowTool.undo"));
  private final JButton redoButton = new JButton(Messages.getString("BoneGrowTool.redo"));
  private final JButton wholeButton = new JButton(Messages.getString("BoneGrowTool.whole"));
  private final JPanel morePanel = GuiUtils.getVerticalBoxLayoutPanel();
  private final JScrollPane rootPane = new JScrollPane();
  /**
   * Kept in a field so that followHistory can remove this very listener from the previous view's
   * history.
   */
  private final Runnable historyListener = this::refreshUndo;

  /** The view whose history the buttons follow. */
  private View3d historyView;

  /**
   * Docks on the east side, open or minimized as last saved, and registers itself weakly so a
   * closed panel can be collected. The picker is armed only by the first panel, as its callbacks
   * are static and shared. showState and viewChanged then draw the current state, and SelfCheck is
   * started.
   */
  public BoneGrowTool() {
    super(BUTTON_NAME, PluginTool.POSITION.EAST, savedMode(), Insertable.Type.TOOL, 41);
    dockable.setTitleIcon(ResourceUtil.getIcon(ResourceUtil.OtherIcon.VIEW_3D));
    setDockableWidth(320);
    initGui();
    PANELS.add(new java.lang.ref.WeakReference<>(this));
    if (!PICKER.isArmed()) {
      PICKER.arm(BoneGrowTool::picked, BoneGrowTool::stroked, BoneGrowTool::strokeGrows,
          BoneGrowTool::isBrushOnSlices, BoneGrowTool::ringMm, BoneGrowTool::missed);
    }
    showState();
    viewChanged();
    SelfCheck.start();
  }

  /**
   * Records the view as the one last worked on, so selectedView falls back to it, then finds bones
   * without offering saved ones.
   */
  static void selfFind(View3d view) {
    lastView = view;
    findBones(view, false);
  }

  /**
   * Idle means no background job runs and the view's CT already has bones.
   */
  static boolean selfIdle(View3d view) {
    return worker == null && bonesFound(view);
  }

  /**
   * Sets both look toggles directly. setSelected fires no action event, so showDisplayType is
   * called here to apply them.
   */
  static void selfLook(boolean solid, boolean natural) {
    SOLID.setSelected(solid);
    NATURAL.setSelected(natural);
    showDisplayType();
  }

  /**
   * The status as last set by status or warn, already wrapped in HTML.
   */
  static String selfStatus() {
    return statusHtml;
  }

  @Override
  public Component getToolComponent() {
    return getToolComponentFromJScrollPane(rootPane);
  }

  /**
   * Lays out, from top to bottom: Find and help, the tool hint, progress and status, the selection
   * and brush tools, the look toggles, the bone list with its notes, undo, and the advanced
   * section.
   */
  private void initGui() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    rootPane.setBorder(BorderFactory.createEmptyBorder());
    JPanel panel = GuiUtils.getVerticalBoxLayoutPanel();
    panel.setBorder(GuiUtils.getEmptyBorder(10, 5, 5, 5));

    // Vertical space in pixels between sections, also passed on to initMore.
    final int gap = 7;

    /*** How to / Find ***/
    findButton.setToolTipText(Messages.getString("BoneGrowTool.find.tip"));
    // Does nothing when no 3D view with a volume is open.
    findButton.addActionListener(e -> selectedView().ifPresent(BoneGrowTool::findOrShow));
    howToButton.putClientProperty("JButton.buttonType", "borderless");
    howToButton.setToolTipText(html(Messages.getString("BoneGrowTool.pickTool"), null));
    howToButton.addActionListener(e -> openHowTo(howToButton));
    // A manual that is not packaged has nothing to open
    howToButton.setVisible(org.weasis.core.ui.util.AoHelp.hasManual());
    panel.add(GuiUtils.getFlowLayoutPanel(findButton, howToButton));
    panel.add(GuiUtils.getFlowLayoutPanel(toolHint));

    /*** Status and progress ***/
    progressBar.setStringPainted(true);
    // Cancels the running worker; finished then reports the cancellation.
    cancelButton.addActionListener(e -> cancel());
    // The bar and the cancel button are shown only while a worker runs; showState sets their
    // visibility.
    panel.add(GuiUtils.getHorizontalBoxLayoutPanel(5, progressBar, cancelButton));
    // Every status message appears here
    panel.add(GuiUtils.getFlowLayoutPanel(statusLabel));

    panel.add(GuiUtils.boxVerticalStrut(gap));

    /*** Selection actions ***/
    hideButton.setToolTipText(Messages.getString("BoneGrowTool.hide.tip"));
    onlyButton.setToolTipText(Messages.getString("BoneGrowTool.only.tip")); //$NON-NLS-1$
    allButton.setToolTipText(Messages.getString("BoneGrowTool.showAll.tip"));
    joinButton.setToolTipText(Messages.getString("BoneGrowTool.join.tip"));
    splitButton.setToolTipText(Messages.getString("BoneGrowTool.split.tip"));
    nameButton.setToolTipText(Messages.getString("BoneGrowTool.name.tip")); //$NON-NLS-1$
    deleteButton.setToolTipText(Messages.getString("BoneGrowTool.delete.tip")); //$NON-NLS-1$

    // With the shared TOOLS models, pressing one of these in any panel selects the tool in all of
    // them and fires the tool listener once.
    splitButton.setModel(TOOLS.get(Tool.SPLIT));
    addButton.setModel(TOOLS.get(Tool.ADD));
    takeButton.setModel(TOOLS.get(Tool.TAKE));
    addButton.setToolTipText(Messages.getString("BoneGrowTool.add.tip"));
    takeButton.setToolTipText(Messages.getString("BoneGrowTool.take.tip"));
    paintButton.setModel(TOOLS.get(Tool.PAINT));
    rubButton.setModel(TOOLS.get(Tool.RUB));

    paintButton.setToolTipText(Messages.getString("BoneGrowTool.paint.tip"));
    rubButton.setToolTipText(Messages.getString("BoneGrowTool.rub.tip"));
    cutButton.setModel(TOOLS.get(Tool.CUT));
    cutButton.setToolTipText(Messages.getString("BoneGrowTool.cut.tip"));

    smoothButton.setToolTipText(Messages.getString("BoneGrowTool.smooth.tip"));
    // onSelected checks that a CT is shown and a bone is selected before the action runs.
    smoothButton.addActionListener(e -> onSelected(BoneGrowTool::smoothSelected));

    hideButton.addActionListener(e -> onSelected(BoneGrowTool::hideSelected));
    onlyButton.addActionListener(e -> onSelected(BoneGrowTool::showOnlySelected));
    // Show all needs no selection, so it goes through onSession rather than onSelected.
    allButton.addActionListener(e -> onSession(BoneGrowTool::showAll));
    joinButton.addActionListener(e -> onSelected(BoneGrowTool::joinSelected));
    // Renaming is an instance method because its dialog is placed over this panel's window.
    nameButton.addActionListener(e -> onSelected(this::renameSelected));
    deleteButton.addActionListener(e -> onSelected(BoneGrowTool::deleteSelected));
    stlButton.setToolTipText(Messages.getString("BoneGrowTool.stl.tip"));
    // When BoneExportTool.showPanel returns false, a warning is shown instead.
    stlButton.addActionListener(e -> {
      if (!BoneExportTool.showPanel()) {
        warn(Messages.getString("BoneGrowTool.stl.none"));
      }
    });
    panel.add(GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(Messages.getString("BoneGrowTool.selection")), addButton, takeButton)); //$NON-NLS-1$
    designButton.setToolTipText(Messages.getString("BoneGrowTool.design.tip"));
    designButton.addActionListener(e -> {
      if (!DesignTool.showPanel()) {
        warn(Messages.getString("BoneGrowTool.design.none"));
      }
    });
    panel.add(GuiUtils.getFlowLayoutPanel(hideButton, onlyButton, allButton, stlButton));
    panel.add(GuiUtils.getFlowLayoutPanel(designButton));
    panel.add(GuiUtils.getFlowLayoutPanel(joinButton, splitButton, nameButton, deleteButton));

    // The brush spinner edits BRUSH, the diameter; the smooth button sits beside it.
    JSpinner brushSpinner = new JSpinner(BRUSH);
    brushSpinner.setToolTipText(Messages.getString("BoneGrowTool.brush.tip"));
    panel.add(GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(Messages.getString("BoneGrowTool.edge")), //$NON-NLS-1$
        paintButton, rubButton, cutButton));
    panel.add(GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(Messages.getString("BoneGrowTool.brush") + ":"), //$NON-NLS-1$
        brushSpinner, smoothButton));

    javax.swing.JCheckBox thinBox = checkBox("BoneGrowTool.thin", THIN);
    thinBox.setToolTipText(Messages.getString("BoneGrowTool.thin.tip")); //$NON-NLS-1$
    javax.swing.JCheckBox denseBox = checkBox("BoneGrowTool.dense", DENSE);
    denseBox.setToolTipText(Messages.getString("BoneGrowTool.dense.tip")); //$NON-NLS-1$
    panel.add(GuiUtils.getFlowLayoutPanel(thinBox, denseBox));
    javax.swing.JCheckBox naturalBox = checkBox("BoneGrowTool.natural", NATURAL);
    naturalBox.setToolTipText(Messages.getString("BoneGrowTool.natural.tip")); //$NON-NLS-1$
    javax.swing.JCheckBox solidBox = checkBox("BoneGrowTool.solid", SOLID);
    solidBox.setToolTipText(Messages.getString("BoneGrowTool.solid.tip")); //$NON-NLS-1$
    panel.add(GuiUtils.getFlowLayoutPanel(solidBox, naturalBox));

    panel.add(GuiUtils.boxVerticalStrut(gap));

    /*** Bone list ***/
    javax.swing.JLabel listTitle = new javax.swing.JLabel(Messages.getString("BoneGrowTool.list"));
    listTitle.setFont(listTitle.getFont().deriveFont(java.awt.Font.BOLD));
    panel.add(GuiUtils.getFlowLayoutPanel(listTitle));
    panel.add(boneRows);
    // Review notes of a Find, empty when there is nothing to review
    panel.add(reviewRows);

    panel.add(GuiUtils.boxVerticalStrut(gap));

    /*** Undo ***/
    undoButton.setToolTipText(Messages.getString("BoneGrowTool.undo.tip"));
    redoButton.setToolTipText(Messages.getString("BoneGrowTool.redo.tip"));
    wholeButton.setToolTipText(Messages.getString("BoneGrowTool.whole.tip"));
    undoButton.addActionListener(e -> undoOrRedo(false));
    redoButton.addActionListener(e -> undoOrRedo(true));
    wholeButton.addActionListener(e -> selectedView().ifPresent(View3d::restoreVolume));
    panel.add(GuiUtils.getFlowLayoutPanel(undoButton, redoButton, wholeButton));

    panel.add(GuiUtils.boxVerticalStrut(gap));

    /*** More ***/
    javax.swing.JCheckBox moreBox = checkBox("BoneGrowTool.more", MORE);
    // The listener acts only on later changes, so the starting visibility is set after initMore
    // below.
    MORE.addItemListener(e -> morePanel.setVisible(MORE.isSelected()));
    panel.add(GuiUtils.getFlowLayoutPanel(moreBox));

    initMore(gap);
    morePanel.setVisible(MORE.isSelected());
    panel.add(morePanel);

    panel.add(GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(Messages.getString("BoneGrowTool.note"))));

    add(panel);
    add(GuiUtils.boxYLastElement(3));
  }

  /**
   * Fills the advanced section: the preset choice, the less common tools, the HU range with its
   * preview, closing, separation, hole filling, minimum piece and cropping.
   */
  private void initMore(int gap) {
    morePanel.add(GuiUtils.getFlowLayoutPanel(
        new javax.swing.JLabel(Messages.getString("BoneGrowTool.more.how"))));

    JComboBox<BoneNames.Region> regionBox = new JComboBox<>(REGION);
    JComboBox<BoneNames.Name> boneBox = new JComboBox<>(BONE);
    regionBox.setMaximumRowCount(12);
    boneBox.setMaximumRowCount(20);
    regionBox.setToolTipText(Messages.getString("BoneGrowTool.region.tip"));
    boneBox.setToolTipText(Messages.getString("BoneGrowTool.preset.tip"));
    sideBox.setToolTipText(Messages.getString("BoneGrowTool.side.tip"));
    morePanel.add(row("BoneGrowTool.region", regionBox));
    morePanel.add(GuiUtils.boxVerticalStrut(3));
    morePanel.add(row("BoneGrowTool.preset", boneBox));
    morePanel.add(GuiUtils.boxVerticalStrut(3));
    morePanel.add(row("BoneGrowTool.side", sideBox));
    morePanel.add(GuiUtils.boxVerticalStrut(gap));

    // The less common click tools
    javax.swing.JPanel tools = GuiUtils.getFlowLayoutPanel();
    // Only NEW and ERASE get buttons here, labelled and hinted from their Tool keys; the other
    // tools have buttons in initGui.
    for (Tool t : List.of(Tool.NEW, Tool.ERASE)) {
      javax.swing.JToggleButton b = new javax.swing.JToggleButton(Messages.getString(t.label));
      b.setModel(TOOLS.get(t));
      b.setToolTipText(Messages.getString(t.hint));
      tools.add(b);
    }
    morePanel.add(tools);
    morePanel.add(GuiUtils.boxVerticalStrut(gap));

    String rangeTip = Messages.getString("BoneGrowTool.range.tip");
    // The lower and upper spinners share one tooltip. The preview box sits right under the lower
    // spinner, which the preview follows.
    JSpinner lowerSpinner = new JSpinner(LOWER);
    JSpinner upperSpinner = new JSpinner(UPPER);
    lowerSpinner.setToolTipText(rangeTip);
    upperSpinner.setToolTipText(rangeTip);
    morePanel.add(row("BoneGrowTool.lower", lowerSpinner));
    javax.swing.JCheckBox previewBox = checkBox("BoneGrowTool.preview", PREVIEW);
    previewBox.setToolTipText(Messages.getString("BoneGrowTool.preview.tip")); //$NON-NLS-1$
    morePanel.add(GuiUtils.getFlowLayoutPanel(previewBox));
    morePanel.add(GuiUtils.boxVerticalStrut(gap));
    morePanel.add(row("BoneGrowTool.upper", upperSpinner));

    morePanel.add(GuiUtils.boxVerticalStrut(gap));
    JSpinner closingSpinner = new JSpinner(CLOSING);
    closingSpinner.setToolTipText(Messages.getString("BoneGrowTool.closing.tip"));
    morePanel.add(row("BoneGrowTool.closing", closingSpinner));
    morePanel.add(GuiUtils.boxVerticalStrut(gap));

    JSpinner separationSpinner = new JSpinner(SEPARATION);
    separationSpinner.setToolTipText(Messages.getString("BoneGrowTool.separation.tip"));
    morePanel.add(row("BoneGrowTool.separation", separationSpinner));

    morePanel.add(GuiUtils.boxVerticalStrut(gap));
    morePanel.add(GuiUtils.getFlowLayoutPanel(checkBox("BoneGrowTool.fill", FILL)));
    JSpinner minPieceSpinner = new JSpinner(MIN_PIECE);
    minPieceSpinner.setToolTipText(Messages.getString("BoneGrowTool.minPiece.tip"));
    morePanel.add(row("BoneGrowTool.minPiece", minPieceSpinner));
    morePanel.add(GuiUtils.boxVerticalStrut(gap));
    morePanel.add(GuiUtils.getFlowLayoutPanel(checkBox("BoneGrowTool.crop", CROP)));
  }

  /**
   * The check box takes the shared model, so its state is the same in every panel.
   */
  private static javax.swing.JCheckBox checkBox(String key, javax.swing.JToggleButton.ToggleButtonModel model) {
    javax.swing.JCheckBox box = new javax.swing.JCheckBox(Messages.getString(key));
    box.setModel(model);
    return box;
  }

  private static JPanel row(String label, JComponent field) {
    return GuiUtils.getHorizontalBoxLayoutPanel(5, new javax.swing.JLabel(Messages.getString(label) + ":"), field);
  }

  /** Every panel still alive, the dead ones having been forgotten. */
  private static List<BoneGrowTool> panels() {
    // Collects the live panels and removes cleared references in the same pass, so PANELS shrinks
    // as panels are collected.
    List<BoneGrowTool> live = new ArrayList<>();
    PANELS.removeIf(ref -> {
      BoneGrowTool p = ref.get();
      if (p == null) {
        return true;
      }
      live.add(p);
      return false;
    });
    return live;
  }

  /** Redraw this panel to match the current selection, tool and session. */
  private void showState() {
    // The split hint changes once the first click of a split has been taken.
    String hint = tool == Tool.SPLIT && splitStart != null ? "BoneGrowTool.splitSecond" : tool.hint;
    // The full sentence of the default hint goes in the tip; the label gets the short form
    boolean picking = "BoneGrowTool.pickTool".equals(hint); //$NON-NLS-1$
    // Only the default pick hint is shortened in the label, with the full text as the tooltip.
    // Other hints are shown whole, with no tooltip.
    toolHint.setText(html(Messages.getString(picking ? "BoneGrowTool.pickTool.short" : hint), null)); //$NON-NLS-1$
    toolHint.setToolTipText(picking ? html(Messages.getString(hint), null) : null);

    // A side only for paired bones
    BoneNames.Name name = selectedName();
    // The side combo is usable only for a paired name; with no name it is disabled.
    sideBox.setEnabled(name != null && name.paired());

    // Progress bar and cancel button show only while a job runs. The bar spins when the job gives
    // no percentage.
    boolean running = worker != null;
    progressBar.setVisible(running);
    cancelButton.setVisible(running);
    progressBar.setIndeterminate(running && indeterminate);
    statusLabel.setText(statusHtml);

    // The counts come from the session of the shown CT. With no CT both are zero and the buttons
    // below turn off.
    Optional<GrowSession> session = currentSource().map(BoneGrowTool::session);
    int bones = session.map(s -> s.bones().size()).orElse(0);
    int selected = session.map(s -> s.selectedBones().size()).orElse(0);

    // With bones found but a plain volume shown, the button shows them instead of finding again
    boolean plain = bones > 0
        && selectedView().map(v -> v.getSegType() == SegmentationTool.Type.NONE).orElse(false);
    // For example, with 12 bones and a plain volume shown the button reads Show bones; with 12
    // bones already shown it reads Find again; with no bones it reads Find.
    String findKey = plain ? "BoneGrowTool.showBones"
        : bones > 0 ? "BoneGrowTool.findAgain" : "BoneGrowTool.find";
    findButton.setText(Messages.getString(findKey));
    // Find needs an idle worker and a 3D view worked on before. lastView was set by selectedView
    // when the session was looked up above.
    findButton.setEnabled(!running && lastView != null);

    // Hide and Only need a selection, Show all needs any bone, and Join needs two or more selected
    // bones.
    hideButton.setEnabled(selected > 0);
    onlyButton.setEnabled(selected > 0);
    allButton.setEnabled(bones > 0);
    joinButton.setEnabled(selected > 1);

    splitButton.setEnabled(bones > 0);
    addButton.setEnabled(bones > 0);
    takeButton.setEnabled(bones > 0);
    paintButton.setEnabled(bones > 0);
    rubButton.setEnabled(bones > 0);
    cutButton.setEnabled(bones > 0);
    // Smoothing starts a job, so it is also disabled while one runs.
    smoothButton.setEnabled(selected > 0 && !running);
    // Renaming works on exactly one bone; deleting works on any number.
    nameButton.setEnabled(selected == 1);
    deleteButton.setEnabled(selected > 0);

    // Keeps the undo buttons following the selected view's history.
    followHistory();
    revalidate();
  }

  private static void showStateEverywhere() {
    panels().forEach(BoneGrowTool::showState);
  }

  /**
   * Refills the bone names for the selected region and picks the first. applyPreset is called
   * directly so the values follow even when no selection event fires, as for a region with no
   * bones, where the preset becomes OTHER.
   */
  private static void fillBones() {
    BoneNames.Region region = (BoneNames.Region) REGION.getSelectedItem();
    BONE.removeAllElements();
    if (region != null) {
      region.bones().forEach(BONE::addElement);
    }
    if (BONE.getSize() > 0) {
      BONE.setSelectedItem(BONE.getElementAt(0));
    }
    applyPreset();
  }

  private static BoneNames.Name selectedName() {
    return (BoneNames.Name) BONE.getSelectedItem();
  }

  private static BonePreset selectedPreset() {
    BoneNames.Name name = selectedName();
    return name == null ? BonePreset.OTHER : name.preset();
  }

  private static void applyPreset() {
    BonePreset p = selectedPreset();
    // lowerHu is a double, cast toward zero for the integer spinner.
    LOWER.setValue((int) p.lowerHu());
    UPPER.setValue(3000);
    CLOSING.setValue(p.closingRadius());
    SEPARATION.setValue(p.separationVoxels());
    // Every preset switches hole filling back on.
    FILL.setSelected(true);
    MIN_PIECE.setValue((int) p.minPieceMm3());
    // Redraws every panel, so the side combo follows the new name.
    showStateEverywhere();
  }

  private static void updatePreview() {
    // With the preview neither on now nor shown before, nothing happens, so LOWER edits cost
    // nothing while previewing is off.
    if (!PREVIEW.isSelected() && !previewShown) {
      return;
    }
    Optional<View3d> view = selectedView();
    if (view.isEmpty()) {
      return;
    }
    // previewShown is updated only when a view exists, so a switch-off made with no view open is
    // tried again on the next call.
    previewShown = PREVIEW.isSelected();
    if (previewShown) {
      view.get().previewThreshold(((Number) LOWER.getValue()).doubleValue());
    } else if (view.get().isPreviewingThreshold()) {
      view.get().previewThreshold(null);
    }
  }

  private static GrowOptions options(CtSource ct) {
    int lower = ((Number) LOWER.getValue()).intValue();
    int upper = ((Number) UPPER.getValue()).intValue();
    double mm3 = ((Number) MIN_PIECE.getValue()).doubleValue();
    // For example, voxels of 0.5 × 0.5 × 1.0 mm hold 0.25 mm³, so a minimum piece of 100 mm³
    // becomes 400 voxels; a lower bound of 500 with an upper bound of 300 gives the range 300 to
    // 500.
    return GrowOptions.defaults()
        // the spinners edit the two fields independently, so read them ordered
        .withRange(Math.min(lower, upper), Math.max(lower, upper))
        .withClosingRadius(((Number) CLOSING.getValue()).intValue())
        .withSeparation(((Number) SEPARATION.getValue()).intValue())
        .withFillHoles(FILL.isSelected())
        // the minimum piece from mm³ to voxels
        .withMinPieceVoxels(Math.round(mm3 / ct.grid().voxelVolumeMm3()));
  }

  /** The view to work on, if one is open. */
  private static Optional<View3d> selectedView() {
    // Order of preference: the 3D view matched to the last slice pick, then the selected pane when
    // it is a 3D view with a volume, then the view last worked on, then any open 3D view. Each
    // step that finds a view records it as lastView.
    View3d ofSlice = sliceView;
    if (ofSlice != null) {
      // The slice-matched view is used only while it still has a volume and is still open;
      // otherwise it is forgotten.
      if (ofSlice.getVolTexture() != null && open3dViews().contains(ofSlice)) {
        lastView = ofSlice;
        return Optional.of(ofSlice);
      }
      sliceView = null;
    }
    // The selected pane wins over the last view whenever it is a 3D view with a volume.
    if (EventManager.getInstance().getSelectedViewPane() instanceof View3d view
        && view.getVolTexture() != null) {
      lastView = view;
      return Optional.of(view);
    }
    // A click on a slice selects that slice's pane, not the 3D one.
    View3d last = lastView;
    // Needed because clicking a slice selects the slice pane, so the work stays on the 3D view
    // used last while that view is open.
    if (last != null && last.getVolTexture() != null && open3dViews().contains(last)) {
      return Optional.of(last);
    }

    // Otherwise any open 3D view
    Optional<View3d> open = openView();
    open.ifPresent(v -> lastView = v);
    return open;
  }

  /** An open 3D view with a volume, preferring one on screen. */
  private static Optional<View3d> openView() {
    // A showing view first, else the first one listed; empty when no 3D view with a volume is
    // open.
    List<View3d> views = open3dViews();
    return views.stream().filter(Component::isShowing).findFirst()
        .or(() -> views.stream().findFirst());
  }

  private static List<View3d> open3dViews() {
    // The plugin list is copied under its own lock, so the loop below runs without holding that
    // lock.
    List<org.weasis.core.ui.editor.image.ViewerPlugin<?>> plugins = GuiUtils.getUICore().getViewerPlugins();
    List<org.weasis.core.ui.editor.image.ViewerPlugin<?>> copy;
    synchronized (plugins) {
      copy = List.copyOf(plugins);
    }

    List<View3d> views = new ArrayList<>();
    for (org.weasis.core.ui.editor.image.ViewerPlugin<?> plugin : copy) {
      if (plugin instanceof View3DContainer container) {
        for (org.weasis.core.ui.editor.image.ViewCanvas<org.weasis.dicom.codec.DicomImageElement> canvas : container
            .getImagePanels()) {
          // Only 3D canvases that have a volume are kept.
          if (canvas instanceof View3d view && view.getVolTexture() != null) {
            views.add(view);
          }
        }
      }
    }
    return views;
  }

  /** After a pick on a slice, work on the 3D view of the same frame of reference. */
  private static void followSlice(SeedPicker.Seed seed) {
    // Only picks on a slice that carry a frame of reference UID are followed; 3D picks and picks
    // without a frame change nothing.
    String frame = seed.frameOfReferenceUID();
    if (frame == null || "3D".equals(seed.plane())) {
      return;
    }
    Optional<View3d> now = selectedView();
    // When the current view already shows that frame, it stays the view worked on.
    if (now.isPresent() && frame.equals(frameOf(now.get()))) {
      return;
    }
    // The first open 3D view with the same frame becomes the slice-matched view, and every panel
    // follows it. With none, nothing changes.
    open3dViews().stream().filter(v -> frame.equals(frameOf(v))).findFirst().ifPresent(v -> {
      sliceView = v;
      panels().forEach(BoneGrowTool::viewChanged);
    });
  }

  private static String frameOf(View3d view) {
    return SeedPicker.frameOfReferenceOf(view.getVolTexture().getVolume());
  }

  /** The CT behind a view's volume, one source per volume. */
  private static CtSource source(View3d view) throws BoneExportWorker.Problem {
    DicomVolTexture texture = view.getVolTexture();
    Volume<?, ?> volume = texture == null ? null : texture.getVolume();
    // The cached source is kept while the view shows the very same volume object. A new volume is
    // looked up in SOURCES first, and a new source is made only when none is cached. For example,
    // going from view A to view B and back to A reuses A's source.
    if (source == null || source.volume() != volume) {
      var kept = volume == null ? null : SOURCES.get(volume);
      CtSource known = kept == null ? null : kept.get();
      source = known != null ? known : CtSource.of(view);
      // Both the volume key and the source are held weakly, so a closed volume drops out of the
      // map.
      SOURCES.put(source.volume(), new java.lang.ref.WeakReference<>(source));
    }
    return source;
  }

  /** The CT sources made so far, by volume, both held weakly. */
  private static final Map<Volume<?, ?>, java.lang.ref.WeakReference<CtSource>> SOURCES = new java.util.WeakHashMap<>();

  /** The shown CT's source, or empty when none can be made. */
  private static Optional<CtSource> currentSource() {
    // A view whose source cannot be made counts as no CT.
    Optional<View3d> view = selectedView();
    if (view.isEmpty()) {
      return Optional.empty();
    }
    try {
      return Optional.of(source(view.get()));
    } catch (BoneExportWorker.Problem e) {
      return Optional.empty();
    }
  }

  static GrowSession session(CtSource ct) {
    // Each call watches the series' model, finds or makes the session for the series UID, tries to
    // bind it to this CT's grid and sets its voxel size from the grid, so callers get a session
    // sized for this CT.
    watch(ct.series());
    GrowSession session = SESSIONS.of(ct.seriesUID(), ct.series());
    own(session, ct);
    session.voxelSize(ct.grid().columnSpacing(),
        ct.grid().rowSpacing(), ct.grid().sliceSpacing());
    return session;
  }

  /** Release the bones of closed series once something is removed from the series' explorer model. */
  private static void watch(MediaSeries<DicomImageElement> series) {
    // WATCHED.add is false for a model already watched, so each model gets one listener, and only
    // removal events lead to a release.
    if (series.getTagValue(TagW.ExplorerModel) instanceof DicomModel model && WATCHED.add(model)) {
      model.addPropertyChangeListener(evt -> {
        if (evt instanceof ObservableEvent e
            && e.getActionCommand() == ObservableEvent.BasicAction.REMOVE) {
          // back on the Swing thread
          javax.swing.SwingUtilities.invokeLater(BoneGrowTool::releaseClosed);
        }
      });
    }
  }

  /** A note for each of these series whose bones are not written yet. */
  private static java.util.List<String> unsavedOn(java.util.Set<String> seriesUIDs) {
    // Uses the shared sessions; the overload below takes the sessions as an argument.
    return unsavedOn(SESSIONS, seriesUIDs);
  }

  /**
   * One note per series with an unwritten session. Series without a session give none, and every
   * note has the same text.
   */
  static java.util.List<String> unsavedOn(BoneSessions<?> sessions, java.util.Set<String> seriesUIDs) {
    return seriesUIDs.stream()
        .map(sessions::ofCt)
        .flatMap(Optional::stream)
        .filter(s -> !s.isWritten())
        .map(s -> Messages.getString("BoneGrowTool.unsaved")) //$NON-NLS-1$
        .toList();
  }

  /**
   * Drop the temporary work of a key, unless its file was written and its study is still open in
   * one of the explorers.
   */
  static void forgetIfStudyClosed(String key, boolean fileWritten,
      java.util.Set<DicomModel> explorers) {
    // The temporary work is kept only when a file was written and the key's study is still a study
    // node in one of the given models; in every other case it is removed. For example, bones never
    // written are forgotten even while their study is open.
    boolean open = fileWritten && TemporaryWork.studyOf(key)
        .filter(study -> explorers.stream().anyMatch(m -> m.getStudyNode(study) != null))
        .isPresent();
    if (!open) {
      TemporaryWork.remove(key);
    }
  }

  private static boolean isClosed(MediaSeries<DicomImageElement> series) {
    // Closed means the series is still known to a DICOM model but no longer has a patient above it
    // there. A series with no DICOM model never counts as closed.
    return series.getTagValue(TagW.ExplorerModel) instanceof DicomModel model
        && model.getParent(series, DicomModel.patient) == null;
  }

  /** Drop the sessions of closed series and forget what refers to them. */
  private static void releaseClosed() {
    // Each released session loses its temporary work (unless it was written and its study is still
    // open), its live drawing, its queued writes and its segment styles.
    List<GrowSession> closed = SESSIONS.releaseIf(BoneGrowTool::isClosed);
    for (GrowSession session : closed) {
      forgetIfStudyClosed(temporaryKey(session), session.sopInstanceUID() != null, WATCHED);
      LiveBones.release(session);
      WRITE_LATER.remove(session);
      TO_WRITE.remove(session);
      if (session.sopInstanceUID() != null) {
        View3d.setSegmentStyles(session.sopInstanceUID(), Map.of());
      }
    }
    // The cached source and a pending split are dropped once their series is closed.
    if (source != null && isClosed(source.series())) {
      source = null;
      splitStart = null;
    }
    // The last view is forgotten once it no longer has a volume.
    View3d last = lastView;
    if (last != null && last.getVolTexture() == null) {
      lastView = null;
    }
    // The lists are redrawn only when a session was actually released.
    if (!closed.isEmpty()) {
      LOGGER.info("Bones of {} closed CT(s) released", closed.size());
      refreshLists();
    }
  }

  /** A bone was isolated in a 3D view: work on that view from now on. */
  private static void boneIsolated(View3d view) {
    // Making the source checks that the view has a usable CT; a view without one is ignored.
    try {
      source(view);
    } catch (BoneExportWorker.Problem e) {
      return;
    }
    lastView = view;
    status(Messages.getString("BoneGrowTool.findHint")); //$NON-NLS-1$
  }

  /** Show the bones if they exist but a plain volume is shown, otherwise find them. */
  private static void findOrShow(View3d view) {
    // When bones were already found and a plain display is shown, only the display changes;
    // otherwise a Find runs, offering saved bones.
    if (bonesFound(view) && view.getSegType() == SegmentationTool.Type.NONE) {
      showBones(view);
    } else {
      findBones(view);
    }
  }

  /**
   * A view without a usable CT counts as having no bones.
   */
  private static boolean bonesFound(View3d view) {
    try {
      return !session(source(view)).bones().isEmpty();
    } catch (BoneExportWorker.Problem e) {
      return false;
    }
  }

  /** Switch the view to the bone display, looking the way the buttons say. */
  private static void showBones(View3d view) {
    look(view);
    // The display menu is set without firing its action, so the look set above is not applied a
    // second time.
    EventManager.getInstance()
        .getAction(ActionVol.SEG_TYPE)
        .ifPresent(a -> a.setSelectedItemWithoutTriggerAction(displayType()));
    // the Find button's label changes with the display
    showStateEverywhere();
  }

  /** Switch a plain view to the bone display when it has bones. */
  private static void showBonesIfPlain() {
    // Used after a selection, so picking a bone in a plain view switches the view to the bone
    // display.
    selectedView().filter(v -> v.getSegType() == SegmentationTool.Type.NONE && bonesFound(v))
        .ifPresent(BoneGrowTool::showBones);
  }

  private static void findBones(View3d view) {
    findBones(view, true);
  }

  /**
   * @param askSaved whether to offer opening bones saved for this CT, when the session is fresh,
   *        instead of finding them again
   */
  private static void findBones(View3d view, boolean askSaved) {
    // One job at a time, and not while a cut in the view is still running.
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy"));
      return;
    }
    if (view.isCutRunning()) {
      status(Messages.getString("BoneGrowTool.notWrittenYet")); //$NON-NLS-1$
      return;
    }
    try {
      CtSource ct = source(view);

      // Saved bones are offered only when asked for and only for a fresh session; otherwise the
      // Find starts at once.
      Optional<SavedBones> saved = askSaved && session(ct).isFresh()
          ? savedBones(ct.seriesUID()) : Optional.empty();
      if (saved.isPresent()) {
        // The dialog returns the index of the chosen option. 0 opens the saved file and 1 finds
        // the bones again; the third button or closing the dialog returns without doing anything.
        switch (askOpenSaved(saved.get())) {
        case JOptionPane.YES_OPTION:
          start(new SegLoadWorker(ct, saved.get().file()));
          return;
        case JOptionPane.NO_OPTION:
          break; // find them again
        default:
          return; // cancelled
        }
      }

      // The Find searches the view's search box and what the view shows, with review notes when
      // FindReview is enabled.
      start(new FindWorker(ct, ct.searchBox(view), ct.shown(view), FindReview.enabled()));
    } catch (BoneExportWorker.Problem e) {
      warn(e.getMessage());
    }
  }

  /** Saved bones of a CT: the file, its number of segments and its content date. */
  record SavedBones(java.nio.file.Path file, int segments, java.util.Date created) {
  }

  /** The newest bones segmentation referencing a CT series, among the hidden series. */
  static Optional<SavedBones> savedBones(String ctSeriesUID) {
    // Walks every hidden segmentation series that references the CT and keeps only bones
    // segmentations that can be read and have a file. It picks the newest of them by newer. The
    // sets are copied before iterating.
    org.weasis.dicom.codec.HiddenSeriesManager manager = org.weasis.dicom.codec.HiddenSeriesManager.getInstance();
    java.util.Set<String> segSeries = manager.reference2Series.get(ctSeriesUID);
    if (segSeries == null) {
      return Optional.empty();
    }
    org.dcm4che3.data.Attributes best = null;
    java.nio.file.Path bestFile = null;
    for (String segSeriesUID : List.copyOf(segSeries)) {
      java.util.Set<org.weasis.dicom.codec.HiddenSpecialElement> elements = manager.series2Elements
          .get(segSeriesUID);
      if (elements == null) {
        continue;
      }
      for (org.weasis.dicom.codec.HiddenSpecialElement element : List.copyOf(elements)) {
        if (!(element instanceof org.weasis.dicom.codec.seg.SegSpecialElement)
            || !(element.getMediaReader() instanceof org.weasis.dicom.codec.DicomMediaIO reader)) {
          continue;
        }
        org.dcm4che3.data.Attributes attrs = reader.getDicomObject();
        java.nio.file.Path file = element.getFilePath();
        // An element without attributes or a file, or one that is not a bones segmentation, is
        // skipped.
        if (attrs == null || file == null || !SegmentationReader.isBones(attrs)) {
          continue;
        }
        // newer is strict, so on a tie the candidate found first is kept.
        if (best == null || newer(attrs, best)) {
          best = attrs;
          bestFile = file;
        }
      }
    }
    if (best == null) {
      return Optional.empty();
    }
    org.dcm4che3.data.Sequence segments = best
        .getSequence(org.dcm4che3.data.Tag.SegmentSequence);
    // A missing segment sequence counts as zero segments; the date may be null.
    return Optional.of(new SavedBones(bestFile, segments == null ? 0 : segments.size(),
        best.getDate(org.dcm4che3.data.Tag.ContentDateAndTime)));
  }

  private static boolean newer(org.dcm4che3.data.Attributes a, org.dcm4che3.data.Attributes b) {
    // Compares the content date and time when both have one and they differ. Otherwise the higher
    // instance number wins, a missing number counting as 0. For example, equal dates with instance
    // 3 against 2 give true; equal dates and equal numbers give false.
    java.util.Date da = a.getDate(org.dcm4che3.data.Tag.ContentDateAndTime);
    java.util.Date db = b.getDate(org.dcm4che3.data.Tag.ContentDateAndTime);
    if (da != null && db != null && !da.equals(db)) {
      return da.after(db);
    }
    return a.getInt(org.dcm4che3.data.Tag.InstanceNumber, 0) > b.getInt(org.dcm4che3.data.Tag.InstanceNumber, 0);
  }

  /** Open the saved bones, find them again, or leave the volume untouched. */
  private static int askOpenSaved(SavedBones saved) {
    // With no recorded date the message shows none; otherwise the date is formatted in the local
    // medium date and short time style.
    String when = saved.created() == null ? "" //$NON-NLS-1$
        : java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
            .format(saved.created());
    Object[] options = { Messages.getString("BoneGrowTool.openSaved"), //$NON-NLS-1$
        Messages.getString("BoneGrowTool.findAgain"), //$NON-NLS-1$
        Messages.getString("BoneGrowTool.cancel") }; //$NON-NLS-1$
    // Modal and owned by the application window; the first option, opening the saved bones, is the
    // default.
    return JOptionPane.showOptionDialog(GuiUtils.getUICore().getApplicationWindow(),
        String.format(Messages.getString("BoneGrowTool.savedFound"), saved.segments(), when), //$NON-NLS-1$
        BUTTON_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
  }

  static void openedSaved(SegLoadWorker done, SegmentationReader.Saved saved,
      Map<Integer, int[]> anchors) {
    CtSource ct = done.ct();
    GrowSession session = session(ct);
    // The session may have been edited while the file was read; those edits win, and nothing is
    // opened.
    if (!session.isFresh()) {
      warn(Messages.getString("BoneGrowTool.changedMeanwhile"));
      return;
    }

    // A new id for each saved segment number, so parents can be linked
    Map<Integer, Integer> ids = new HashMap<>();
    // Ids are made for every segment with a mask before any bone is built, so a segment can name a
    // parent that comes later in the file.
    for (SegmentationReader.SavedSegment s : saved.segments()) {
      if (s.mask() != null) {
        ids.put(s.number(), session.newId());
      }
    }
    List<Bone> bones = new ArrayList<>();
    // bone id to the segment number it was read from
    Map<Integer, Integer> numbers = new HashMap<>();
    int hidden = 0;
    // Segments without a mask are skipped, just as they got no id above.
    for (SegmentationReader.SavedSegment s : saved.segments()) {
      if (s.mask() == null) {
        continue;
      }
      int id = ids.get(s.number());
      numbers.put(id, s.number());
      // BoneColors snaps the colour against the implant and selection colours. A parent number
      // without a new id gives 0, meaning no parent.
      bones.add(new Bone(id, s.label(), BoneColors.snap(s.color(), IMPLANT_COLOR, SELECTED_COLOR), s.mask(),
          anchors.get(s.number()), s.description(), s.hidden(), s.implant(), ids.getOrDefault(s.parent(), 0)));
      hidden += s.hidden() ? 1 : 0;
    }

    // The saved record of the Find, placed on this CT's grid
    FindRecord.Placed record = saved.findRecord() == null ? null
        : FindReview.placed(saved.findRecord(), ct.grid(), saved.content());
    // When the record can be placed, shares are reattached to the bones in the order of their
    // segment numbers; otherwise the record is logged as unused and the bones are kept as read.
    if (record != null && record.placement().usable()) {
      List<Integer> order = bones.stream().map(b -> numbers.get(b.id())).toList();
      bones = new ArrayList<>(FindReview.withShares(bones, order,
          new FindRecord.Decoded(record.record(), record.holders())));
    } else if (record != null) {
      LOGGER.warn("The Find record of the saved bones is not used: {}", record.placement());
    }

    List<Bone> opened = bones;
    FindRecord.Placed kept = record;
    // The selection is cleared before apply, so no id from the earlier state stays selected.
    session.selected().clear();
    // The origin counts as not compared when the content was not shown to match the CT or when the
    // file says so.
    boolean notCompared = !saved.content().shown() || saved.originNotCompared();
    // The file becomes the session's written copy only when it is complete, matches the CT and its
    // record is usable
    boolean takeOver = saved.complete() && saved.content().shown()
        && (record == null || record.placement().usable());
    // The afterSet block runs after the bones are set and before bonesChanged asks whether they
    // are written, so the taken-over file and the Find record are in place for that check. A
    // failed apply, for example with the view off this CT, opens nothing.
    if (!apply(ct, session, bones, () -> {
      if (takeOver) {
        session.adoptWritten(saved.seriesUID(), saved.sopInstanceUID(), saved.instanceNumber(), numbers);
      }
      if (kept != null) {
        session.findReview(kept.record(), opened, kept.placement());
      }
      session.originNotCompared(notCompared);
    })) {
      return;
    }
    // The look is applied only when the selected view shows this CT.
    selectedView().filter(v -> v.getVolTexture().getVolume() == ct.volume())
        .ifPresent(BoneGrowTool::look);
    String text = String.format(Messages.getString("BoneGrowTool.openedSaved"),
        bones.size());
    if (hidden > 0) {
      text += " " + String.format(Messages.getString("BoneGrowTool.openedHidden"), hidden);
    }
    // Each caveat appended below turns the message into a warning.
    boolean warning = false;
    if (!saved.content().shown()) {
      String key = saved.content() == CtContent.Check.NOT_RECORDED
          ? "BoneGrowTool.openedNotRecorded" //$NON-NLS-1$
          : "BoneGrowTool.openedNotChecked"; //$NON-NLS-1$
      text += " " + Messages.getString(key);
      warning = true;
    } else if (saved.originNotCompared()) {
      text += " " + Messages.getString("BoneGrowTool.openedOriginNotCompared");
      warning = true;
    }
    // Bones with a calculated partition are counted among the caveats.
    long calculated = bones.stream().filter(FindReview::calculated).count();
    if (calculated > 0) {
      text += " " + String.format(Messages.getString("BoneGrowTool.openedCalculated"), calculated);
      warning = true;
    }
    if (!saved.complete()) {
      text += " " + String.format(Messages.getString("BoneGrowTool.openedSkipped"),
          saved.framesSkipped());
      warning = true;
    }
    if (warning) {
      warn(text);
    } else {
      status(text);
    }
  }

  /**
   * Offer pelvis names for the bones found, in a non-modal dialog; nothing is named unless the
   * offer is accepted.
   */
  private static void offerPelvisNames(CtSource ct, GrowSession session) {
    // Names are offered only for a session still held, and only for 4 to 80 bones.
    List<Bone> bones = session.bones();
    if (!SESSIONS.holds(session) || bones.size() < 4 || bones.size() > 80) {
      return;
    }
    List<PelvisNames.Piece> pieces = new ArrayList<>();
    // Bounds of all non-implant bones, as voxel indices. They start at the opposite extremes so
    // the first bone sets them.
    int x0 = Integer.MAX_VALUE;
    int x1 = Integer.MIN_VALUE;
    int y0 = Integer.MAX_VALUE;
    int y1 = Integer.MIN_VALUE;
    int z0 = Integer.MAX_VALUE;
    int z1 = Integer.MIN_VALUE;
    for (Bone b : bones) {
      if (b.implant()) {
        continue;
      }
      // A bone gives a piece only when PelvisNames accepts it, but the box grows for every
      // non-implant bone either way.
      PelvisNames.piece(b.id(), b.mask(), ct.grid()).ifPresent(pieces::add);
      VoxelBox box = b.mask().bounds();
      x0 = Math.min(x0, box.x0());
      x1 = Math.max(x1, box.x1());
      y0 = Math.min(y0, box.y0());
      y1 = Math.max(y1, box.y1());
      z0 = Math.min(z0, box.z0());
      z1 = Math.max(z1, box.z1());
    }
    // Fewer than four pieces are too few for an offer.
    if (pieces.size() < 4) {
      return;
    }
    // The midline is searched at the centre column of the bones' box, across its rows and slices.
    OptionalDouble midline = PelvisNames.bodyMidline(ct.grid(), ct.huSource(), (x0 + x1) / 2, y0, y1, z0, z1);
    if (midline.isEmpty()) {
      // Without a midline no side can be told; say so only for pieces wide enough to have sides
      double left = pieces.stream().mapToDouble(p -> p.low()[0]).min().orElse(0.0);
      // The spread of the pieces along the first axis decides whether the unknown-side note is
      // shown.
      double right = pieces.stream().mapToDouble(p -> p.high()[0]).max().orElse(0.0);
      if (right - left >= PelvisNames.PELVIS_SPAN_MM) {
        status(Messages.getString("BoneGrowTool.pelvisSideUnknown")); //$NON-NLS-1$
      }
      return;
    }
    List<PelvisNames.Offer> offers = PelvisNames.offer(pieces, midline);
    if (offers.isEmpty()) {
      return;
    }
    // Labels already in use. Each offered label is added, so every new label is made against all
    // earlier ones.
    List<String> taken = new ArrayList<>(bones.stream().map(Bone::label).toList());
    Map<Integer, String> labels = new LinkedHashMap<>();
    StringBuilder text = new StringBuilder(Messages.getString("BoneGrowTool.pelvisOffer")); //$NON-NLS-1$
    double voxelMm3 = ct.grid().voxelVolumeMm3();
    for (PelvisNames.Offer o : offers) {
      // An offer for a bone that is no longer in the session drops the whole offer.
      Optional<Bone> bone = session.bone(o.id());
      if (bone.isEmpty()) {
        return;
      }
      String label = BoneNames.label(o.name(), o.side(), taken);
      taken.add(label);
      labels.put(o.id(), label);
      // One row per offer: the current label, the volume in cm³ and the offered label.
      text.append('\n').append(String.format(Messages.getString("BoneGrowTool.pelvisOfferRow"), //$NON-NLS-1$
          bone.get().label(), bone.get().volumeCm3(voxelMm3), label));
    }
    Object[] options = { Messages.getString("BoneGrowTool.pelvisName"), //$NON-NLS-1$
        Messages.getString("BoneGrowTool.notNow") }; //$NON-NLS-1$
    // The default option is Not now.
    JOptionPane pane = new JOptionPane(text.toString(), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
        null, options, options[1]);
    JDialog dialog = pane.createDialog(GuiUtils.getUICore().getApplicationWindow(), BUTTON_NAME);
    // Non-modal, so work goes on while the dialog is open. The answer comes later, when the
    // session may have changed; namePelvis checks that.
    dialog.setModal(false);
    // Any answer closes the dialog; only the first option names the bones.
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, evt -> {
      dialog.dispose();
      if (options[0].equals(evt.getNewValue())) {
        namePelvis(ct, session, labels);
      }
    });
    dialog.setVisible(true);
  }

  /** Apply the accepted pelvis names, if the session is still held. */
  private static void namePelvis(CtSource ct, GrowSession session, Map<Integer, String> labels) {
    // Does nothing when the session was released after the offer.
    if (!SESSIONS.holds(session)) {
      return;
    }
    List<Bone> after = new ArrayList<>();
    int named = 0;
    // Bones without an offered label keep their labels, including bones added since the offer.
    for (Bone b : session.bones()) {
      String label = labels.get(b.id());
      after.add(label == null ? b : b.withLabel(label));
      named += label == null ? 0 : 1;
    }
    // Nothing is applied when no offered bone is still there.
    if (named > 0 && apply(ct, session, after)) {
      status(String.format(Messages.getString("BoneGrowTool.pelvisNamed"), named));
    }
  }

  /**
   * Builds bones from the Find's pieces, marks them for review when asked, appends the implants
   * found, and applies them as one edit that replaces the whole list.
   */
  static void found(FindWorker done, AutoSplit.Result result) {
    CtSource ct = done.ct();
    GrowSession session = session(ct);
    // No piece means no bones are made, and the earlier bones stay.
    if (result.pieces().isEmpty()) {
      warn(Messages.getString("BoneGrowTool.foundNone"));
      return;
    }
    List<Bone> bones = new ArrayList<>();
    // Colours and join flags are looked up by the piece's index, which is the size of the list so
    // far.
    List<java.awt.Color> colours = done.colours();
    for (AutoSplit.Piece piece : result.pieces()) {
      int id = session.newId();
      // Automatic names are numbered from 1 in piece order.
      bones.add(new Bone(id,
          String.format(Messages.getString("BoneGrowTool.autoName"), bones.size() + 1),
          colours.get(bones.size()), piece.mask(), piece.anchor(),
          done.joined(bones.size())
              ? "Found automatically; joined across a border through solid bone; not reviewed" //$NON-NLS-1$
              : "Found automatically; not reviewed"));
    }
    if (done.review()) {
      bones = forReview(bones, done);
    }
    // Counts the bones only; implants come after them and are counted apart.
    int found = bones.size();

    // Metal is kept as implants, after the bones
    for (BoxMask implant : done.implants()) {
      // Implants are numbered from 1 after the bones.
      bones.add(Bone.implant(session.newId(),
          String.format(Messages.getString("BoneGrowTool.implantName"), bones.size() - found + 1),
          IMPLANT_COLOR, implant, Implants.any(implant),
          "Metal (over 2500 HU) found automatically; not reviewed"));
    }

    // The selection is cleared because the new bones get new ids.
    session.selected().clear();
    List<Bone> made = bones;
    // With review, the record and the bones are stored on the session right after the bones are
    // set.
    if (!apply(ct, session, bones,
        done.review() ? () -> session.findReview(done.record(), made) : null)) {
      return;
    }
    selectedView().filter(v -> v.getVolTexture().getVolume() == ct.volume())
        .ifPresent(BoneGrowTool::look);
    // The pelvis offer is off unless the system property is true. It runs after this handler, once
    // the status below has been set.
    if (Boolean.getBoolean(PELVIS_NAMES_PROPERTY)) {
      javax.swing.SwingUtilities.invokeLater(() -> offerPelvisNames(ct, session));
    }

    // For example, 20 bones and 2 implants give the found message for 20 and the implant note for
    // 2.
    String text = String.format(Messages.getString("BoneGrowTool.found"), found);
    if (bones.size() > found) {
      text += " " + String.format(Messages.getString("BoneGrowTool.foundImplants"),
          bones.size() - found);
    }
    if (result.fragments() > 0) {
      text += " " + String.format(Messages.getString("BoneGrowTool.foundFragments"), result.fragments());
    }
    boolean warning = false;
    // the found bones that were joined across a border
    int madeJoins = 0;
    // Joins are counted among the found bones only.
    for (int i = 0; i < found; i++) {
      madeJoins += done.joined(i) ? 1 : 0;
    }
    // With review, open join proposals and bones marked as joined are caveats; without review, the
    // worker's own join count is reported.
    if (done.review() && !done.proposals().isEmpty()) {
      text += " " + String.format(Messages.getString("BoneGrowTool.foundProposed"),
          done.proposals().size());
      warning = true;
    }
    if (done.review() && madeJoins > 0) {
      text += " " + String.format(Messages.getString("BoneGrowTool.foundJoined"), madeJoins);
      warning = true;
    } else if (done.joins() > 0 && !done.review()) {
      text += " " + String.format(Messages.getString("BoneGrowTool.foundJoined"), done.joins());
      warning = true;
    }
    if (result.jointsSkipped()) {
      text += " " + Messages.getString("BoneGrowTool.foundJointsSkipped");
      warning = true;
    }
    // Any skipped open-channel step is a caveat.
    if (done.channelsSkipped() != OpenChannels.Skipped.NO) {
      text += " " + Messages.getString(channelsSkippedKey(done.channelsSkipped()));
      warning = true;
    }
    if (warning) {
      warn(text);
    } else {
      status(text);
    }
  }

  /** The note key for where a Find record was placed, or null when it needs no note. */
  static String recordPlacementKey(FindRecord.Placement placement) {
    // An exhaustive switch over the placements, so a new placement needs a case here before the
    // class compiles.
    return switch (placement) {
      case SAME -> null;
      case MOVED -> "BoneGrowTool.recordMoved"; //$NON-NLS-1$
      case NO_GRID -> "BoneGrowTool.recordNoGrid";
      case OTHER_GRID -> "BoneGrowTool.recordOtherGrid";
      case CT_NOT_CHECKED -> "BoneGrowTool.recordCtNotChecked";
      case UNREADABLE -> "BoneGrowTool.recordUnreadable";
    };
  }

  /** The note key for why the open channels were skipped. */
  static String channelsSkippedKey(OpenChannels.Skipped why) {
    // Also exhaustive over the skip reasons.
    return switch (why) {
      case NO, TOO_LARGE, OUT_OF_MEMORY -> "BoneGrowTool.channelsSkippedMemory";
      case TOO_MANY_RUNS -> "BoneGrowTool.channelsSkippedRuns";
      case UNKNOWN -> "BoneGrowTool.channelsUnknown";
    };
  }

  /**
   * Mark the parts of each proposed join as a calculated partition, and note the small pieces
   * attached to bones automatically.
   */
  private static List<Bone> forReview(List<Bone> bones, FindWorker done) {
    // Works on a copy; partitions are numbered from 1 in the order of the proposals.
    List<Bone> out = new ArrayList<>(bones);
    int number = 0;
    CtSource ct = done.ct();
    // Locale.ROOT keeps the decimal point the same whatever the user's locale.
    String method = String.format(java.util.Locale.ROOT,
        "Find review of 18 Nov 2026: nearest piece inside the joined bone, steps of %.3f, %.3f and %.3f mm; grid factor %d",
        ct.grid().columnSpacing(), ct.grid().rowSpacing(), ct.grid().sliceSpacing(), done.factor());
    for (JoinProposals.Group g : done.proposals()) {
      List<BoxMask> parts = new ArrayList<>();
      // Part indices point into the bones, which are still in piece order.
      for (int i : g.parts()) {
        parts.add(out.get(i).mask());
      }
      number++;
      FindNotes.Partition p = new FindNotes.Partition(number, g.joined(), parts, g.found(),
          g.assigned(), g.interfaceVoxels(), method);
      for (int k = 0; k < g.parts().length; k++) {
        int i = g.parts()[k];
        // The unassigned part gets its own description and is renamed after its partition's
        // number.
        boolean none = g.unassigned(k);
        Bone b = out.get(i)
            .withDescription(String.format(none
                ? "Found automatically; part %d of %d of a calculated partition of a bone Find joined across a border with no dark line: voxels of the joined bone that no piece reached, assigned to none; the boundary is algorithm-estimated, not a confirmed anatomical fracture line; join proposed, not reviewed"
                : "Found automatically; part %d of %d of a calculated partition of a bone Find joined across a border with no dark line: the boundary is algorithm-estimated, not a confirmed anatomical fracture line, and the parts are segmentation results, not verified fragments; join proposed, not reviewed",
                k + 1, parts.size()))
            .withNotes(new FindNotes(p,
                FindNotes.Decision.PROPOSED, List.of()));
        if (none) {
          // the unassigned part is named after its partition's number
          b = b.withLabel(String.format(
              Messages.getString("BoneGrowTool.unassignedName"), number));
        }
        out.set(i, b);
      }
    }
    List<List<AttachedPieces.Share>> attached = done.attached();
    // Attached shares are matched to bones by index, and the loop stops at the shorter list.
    for (int i = 0; i < out.size() && i < attached.size(); i++) {
      if (!attached.get(i).isEmpty()) {
        Bone b = out.get(i);
        out.set(i, b.withDescription(b.description()
                + "; holds small pieces attached automatically, not confirmed as part of this bone")
            .withNotes(b.notes().withShares(attached.get(i))));
      }
    }
    return out;
  }

  /** The display type the solid and natural buttons ask for. */
  static SegmentationTool.Type displayType() {
    // For example, SOLID on gives SEG_ONLY, NATURAL alone gives SEG_MASK_INCLUDE, and both off
    // give BONES.
    if (SOLID.isSelected()) {
      return SegmentationTool.Type.SEG_ONLY;
    }
    return NATURAL.isSelected() ? SegmentationTool.Type.SEG_MASK_INCLUDE : SegmentationTool.Type.BONES;
  }

  /** Put the view in the look the buttons ask for. */
  private static void look(View3d view) {
    view.setSegSolid(SOLID.isSelected());
    view.setSegType(displayType());
  }

  /** Apply the look to the selected view and keep its display menu in step. */
  private static void showDisplayType() {
    // Does nothing without a view; the menu is set without firing its action.
    selectedView().ifPresent(v -> {
      look(v);
      EventManager.getInstance()
          .getAction(ActionVol.SEG_TYPE)
          .ifPresent(a -> a.setSelectedItemWithoutTriggerAction(displayType()));
    });
  }

  /** Set the look buttons from a view's display type. */
  private static void followDisplayType(View3d view) {
    if (view == null) {
      return;
    }
    // Maps the view's type back onto the toggles. SEG_ONLY without solid, and any other type,
    // leave the toggles as they are.
    SegmentationTool.Type type = view.getSegType();
    if (type == SegmentationTool.Type.BONES) {
      NATURAL.setSelected(false);
      SOLID.setSelected(false);
    } else if (type == SegmentationTool.Type.SEG_MASK_INCLUDE) {
      NATURAL.setSelected(true);
      SOLID.setSelected(false);
    } else if (type == SegmentationTool.Type.SEG_ONLY && view.isSegSolid()) {
      SOLID.setSelected(true);
      NATURAL.setSelected(false);
    }
  }

  /* ---------- Tools ---------- */

  /** Pick the tool a click will run, or return to selecting. */
  private static void chooseTool(Tool chosen) {
    tool = chosen;
    // Any tool change abandons a split's first click.
    splitStart = null;
    // setSelected fires no action events, so this does not call chooseTool again.
    TOOLS.forEach((t, model) -> model.setSelected(t == chosen));

    // Going back to selecting removes the seed marker. Any other tool takes the 3D view's left
    // button back from its click tools.
    if (chosen == Tool.SELECT) {
      selectedView().ifPresent(view -> view.setSeedMarker(null));
    } else {
      leaveClickTool();
    }
    // A brush takes the slices' left button; any other tool gives it back.
    brushOnSlices(isBrush());
    // The ring is hidden when the tool draws none, for example a cut or a tool that is not a
    // brush.
    if (ringMm() <= 0) {
      PICKER.hideRing();
    }
    showStateEverywhere();
  }

  /** Whether the tool is a brush: paint, rub or cut. */
  private static boolean isBrush() {
    return tool == Tool.PAINT || tool == Tool.RUB || tool == Tool.CUT;
  }

  /** The ring's radius for paint or rub on the slices, or zero when no ring is drawn. */
  private static double ringMm() {
    // For example, a brush spinner at 6 gives a 3 mm ring, drawn only for paint or rub while the
    // brush holds the slices' left button; a cut draws no ring.
    return (tool != Tool.PAINT && tool != Tool.RUB) || !isBrushOnSlices() ? 0.0 : brushMm();
  }

  /** The brush radius in mm; the spinner sets the diameter. */
  private static double brushMm() {
    return ((Number) BRUSH.getValue()).doubleValue() / 2.0;
  }

  /** Whether a brush tool owns the slices' left button. */
  private static boolean isBrushOnSlices() {
    // The brush owns the button only while the slices' left action is still NO_ACTION. Choosing
    // another action there takes the button back from the brush.
    return isBrush() && ActionW.NO_ACTION.cmd()
        .equals(org.weasis.dicom.viewer2d.EventManager.getInstance().getMouseActions().getAction("left")); //$NON-NLS-1$
  }

  /** The slices' left-button action before a brush took the button, to give back afterwards. */
  private static String leftBeforeBrush;

  private static void brushOnSlices(boolean on) {
    org.weasis.dicom.viewer2d.EventManager slices = org.weasis.dicom.viewer2d.EventManager.getInstance();
    String now = slices.getMouseActions().getAction("left"); //$NON-NLS-1$
    String none = ActionW.NO_ACTION.cmd();
    // The earlier action is saved only once, so moving from one brush to another keeps the action
    // saved first.
    if (on && leftBeforeBrush == null) {
      leftBeforeBrush = now;
      setSliceLeft(slices, none);
    } else if (!on && leftBeforeBrush != null) {
      // The saved action is forgotten in either case.
      String back = leftBeforeBrush;
      leftBeforeBrush = null;
      // Give the button back only while it is still the brush's
      if (none.equals(now)) {
        setSliceLeft(slices, back);
      }
    }
  }

  private static void setSliceLeft(org.weasis.dicom.viewer2d.EventManager slices, String command) {
    // With a slice container selected, the change goes through the manager; otherwise only the
    // stored mouse actions change.
    if (slices.getSelectedView2dContainer() != null) {
      slices.changeLeftMouseAction(command);
    } else {
      slices.getMouseActions().setAction("left", command); //$NON-NLS-1$
    }
  }

  /** Give the 3D view's left button back to rotation if one of its click tools holds it. */
  private static void leaveClickTool() {
    EventManager manager = EventManager.getInstance();
    // Only the listed click tools are swapped for rotation; other left actions stay.
    if (CLICK_TOOLS.contains(leftTool())) {
      manager.changeLeftMouseAction(ActionW.ROTATION.cmd());
    }
  }

  private static String leftTool() {
    return EventManager.getInstance().getMouseActions().getAction("left"); //$NON-NLS-1$
  }

  /** A click on no bone: while selecting, clear the selection; always show the message. */
  private static void missed(String message) {
    // A miss clears the selection only while selecting, and only when no 3D click tool holds the
    // left button.
    if (tool == Tool.SELECT && !CLICK_TOOLS.contains(leftTool())) {
      currentSource().map(BoneGrowTool::session).ifPresent(s -> select(s, null, Pick.ONE));
    }
    status(message);
  }

  /* ---------- Picking a bone ---------- */

  /** A point picked on a slice or in the 3D view. */
  private static void picked(SeedPicker.Seed seed) {
    // The live stroke is ended before the click runs, so the click sees the real bones. It is put
    // back afterwards if nothing changed them.
    LiveStroke shown = endLiveStroke();
    try {
      pickedNow(seed);
    } finally {
      // Put back only what was not changed meanwhile
      putBack(shown);
    }
  }

  private static void pickedNow(SeedPicker.Seed seed) {
    // A slice pick first moves the work to the 3D view of the same frame.
    followSlice(seed);
    if (tool == Tool.SELECT && CLICK_TOOLS.contains(leftTool())) {
      // A 3D click tool owns the click
      return;
    }
    // Brush clicks on a slice count only while the brush holds the slices' left button.
    if (isBrush() && !"3D".equals(seed.plane()) && !isBrushOnSlices()) {
      return;
    }
    // One job at a time.
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy"));
      return;
    }
    Optional<View3d> view = selectedView();
    if (view.isEmpty()) {
      // Clicks while selecting with no 3D view are ignored without a message.
      if (tool != Tool.SELECT) {
        warn(Messages.getString("BoneGrowTool.noCt"));
      }
      return;
    }

    try {
      CtSource ct = source(view.get());
      // A pick from another frame of reference is refused; a missing UID on either side is not
      // checked.
      if (seed.frameOfReferenceUID() != null && ct.frameOfReferenceUID() != null
          && !java.util.Objects.equals(seed.frameOfReferenceUID(), ct.frameOfReferenceUID())) {
        throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.otherFrame")); //$NON-NLS-1$
      }
      // A point outside the CT's grid is refused.
      int[] voxel = ct.voxelOf(seed.lps())
          .orElseThrow(() -> new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.seedOutside")));

      GrowSession session = session(ct);
      LOGGER.debug("Bones click {} in {} at voxel {} (adds {}): {}", tool, seed.plane(),
          java.util.Arrays.toString(voxel), seed.additive(),
          session.boneNearClick(voxel).map(f -> f.bone().label()).orElse("no bone")); //$NON-NLS-1$ //$NON-NLS-2$

      // The selection tools take their pick from the tool and the modifier key.
      switch (tool) {
      case SELECT:
      case ADD:
      case TAKE:
        clickToSelect(session, voxel, pickOf(seed.additive()));
        break;
      case SPLIT:
        clickToSplit(view.get(), ct, session, voxel, seed);
        break;
      case PAINT:
      case RUB:
        if (seed.additive()) {
          // With the modifier key, a brush click selects
          clickToSelect(session, voxel, Pick.ONE);
          break;
        }
        // A single click paints or rubs the brush around the clicked voxel.
        if (tool == Tool.PAINT) {
          paint(ct, session, voxel, brushOf(ct, List.of(voxel), seed));
        } else {
          rub(ct, session, voxel, brushOf(ct, List.of(voxel), seed));
        }
        break;
      case CUT:
        // One point is not a line
        status(Messages.getString("BoneGrowTool.cut.hint"));
        break;
      // NEW and ERASE mark the seed in the 3D view before their job starts.
      case NEW:
        view.get().setSeedMarker(seed.lps());
        startGrow(view.get(), ct, session, voxel);
        break;
      case ERASE:
        view.get().setSeedMarker(seed.lps());
        startErase(session, voxel);
        break;
      default:
        break;
      }
    } catch (BoneExportWorker.Problem e) {
      warn(e.getMessage());
    }
  }

  /** A stroke shown while it is drawn: the bones before it and the bone it edits. */
  private record LiveStroke(CtSource ct, GrowSession session, java.util.List<Bone> before, Bone bone) {
  }

  /** The points of a slice brush stroke so far, shown live a moment later. */
  private static void strokeGrows(java.util.List<SeedPicker.Seed> seeds) {
    // Live showing is only for slice strokes of a brush while no job runs.
    if (!isBrushOnSlices() || worker != null) {
      return;
    }
    strokeSoFar = seeds;
    // The timer is not restarted while it runs, so new points do not push the redraw back.
    if (!STROKE_TIMER.isRunning()) {
      STROKE_TIMER.start();
    }
  }

  /** Show the stroke drawn so far on the bones, without an edit step. */
  private static void showStroke() {
    java.util.List<SeedPicker.Seed> seeds = strokeSoFar;
    if (seeds == null || seeds.isEmpty() || worker != null) {
      return;
    }
    // Problems are not reported while the stroke is drawn; the finished stroke goes through
    // strokedNow, which reports them.
    try {
      LiveStroke s = liveStroke;
      // The first redraw of a stroke fixes its target bone and the bones before it; later redraws
      // reuse them.
      if (s == null) {
        Optional<View3d> view = selectedView();
        if (view.isEmpty()) {
          return;
        }
        CtSource ct = source(view.get());
        GrowSession session = session(ct);
        // A session not bound to this CT is not drawn on.
        if (!isOwn(session, ct)) {
          return;
        }
        java.util.List<int[]> voxels = strokeVoxels(ct, seeds);
        Optional<Bone> target;
        // A cut targets the bone the line crosses; paint and rub target the brush bone at the
        // first point.
        if (voxels.isEmpty()) {
          target = Optional.empty();
        } else if (tool == Tool.CUT) {
          target = cutTarget(session, voxels);
        } else {
          target = brushTarget(ct, session, voxels.getFirst());
        }
        if (target.isEmpty()) {
          return;
        }
        s = new LiveStroke(ct, session, session.bones(), target.get());
        liveStroke = s;
      }
      // Each redraw starts again from the bones before the stroke with the whole stroke so far, so
      // the changes never pile up between ticks.
      java.util.List<int[]> voxels = strokeVoxels(s.ct(), seeds);
      // A cut is shown as a thin line. Every tool except PAINT goes through rubbed below, so the
      // cut line is shown rubbed out of the bone.
      BoxMask brush = voxels.isEmpty() ? null
          : tool == Tool.CUT ? cutLine(s.ct(), voxels, seeds.getFirst())
          : brushOf(s.ct(), voxels, seeds.getFirst());
      java.util.List<Bone> after = brush == null ? null
          : tool == Tool.PAINT ? painted(s.ct(), s.before(), s.bone(), brush)
          : rubbed(s.before(), s.bone(), brush);
      if (after != null) {
        // The bones are set directly, with no edit step and no write; showLive only redraws them.
        s.session().set(after);
        showLive(s.ct(), s.session());
      }
    } catch (BoneExportWorker.Problem ignored) {
    }
  }

  /**
   * Unlike strokedNow, this skips seeds from another frame and points outside the grid instead of
   * refusing the stroke.
   */
  private static java.util.List<int[]> strokeVoxels(CtSource ct, java.util.List<SeedPicker.Seed> seeds) {
    java.util.List<int[]> voxels = new java.util.ArrayList<>();
    for (SeedPicker.Seed seed : seeds) {
      if (seed.frameOfReferenceUID() == null || ct.frameOfReferenceUID() == null
          || java.util.Objects.equals(seed.frameOfReferenceUID(), ct.frameOfReferenceUID())) {
        ct.voxelOf(seed.lps()).ifPresent(voxels::add);
      }
    }
    return voxels;
  }

  /** End a live stroke, setting back the bones it replaced; returns it, or null if there was none. */
  private static LiveStroke endLiveStroke() {
    // Stops the pending redraw, forgets the points and sets the session's bones back, without
    // redrawing them.
    STROKE_TIMER.stop();
    strokeSoFar = null;
    LiveStroke s = liveStroke;
    liveStroke = null;
    if (s != null) {
      s.session().set(s.before());
    }
    return s;
  }

  /** Show again the bones a live stroke had replaced, unless they changed since. */
  private static void putBack(LiveStroke shown) {
    // An identity check: the stroke's bones are redrawn only if the session still holds the exact
    // list the stroke started from. An edit made meanwhile has drawn its own bones.
    if (shown != null && shown.session().bones() == shown.before()) {
      showLive(shown.ct(), shown.session());
    }
  }

  /** The bones after painting the brush onto a bone, or null when nothing changes. */
  private static List<Bone> painted(CtSource ct, List<Bone> bones, Bone bone, BoxMask brush) {
    // Returns null when the brush holds no dense voxel or adds none to the bone.
    BoxMask dense = underBrush(ct, brush);
    if (dense == null) {
      return null;
    }
    BoxMask grown = MaskEdit.plus(bone.mask(), dense);
    // MaskEdit.plus gives back the same mask object when nothing is added, which this identity
    // check relies on.
    return grown == bone.mask() ? null : withPainted(bones, bone, grown, dense);
  }

  /** The brush, limited to the dense voxels in range when the dense option is on. */
  private static BoxMask underBrush(CtSource ct, BoxMask brush) {
    // A null brush passes through. With DENSE on, only voxels in the HU range are kept, and the
    // result may be null.
    if (brush != null && DENSE.isSelected()) {
      GrowOptions o = options(ct);
      return MaskEdit.dense(brush, ct.huSource(), o.lowerHu(), o.upperHu());
    }
    return brush;
  }

  /** The bones after rubbing the brush off a bone, or null when nothing or everything would go. */
  private static List<Bone> rubbed(List<Bone> bones, Bone bone, BoxMask brush) {
    // minus gives null when nothing is left and the same mask when nothing was taken; both mean no
    // change.
    BoxMask left = bone.mask().minus(List.of(brush));
    if (left != null && left != bone.mask()) {
      return bones.stream().map(b -> b.id() == bone.id() ? b.withMask(left) : b).toList();
    }
    return null;
  }

  /** The painted bone grown, and the painted voxels taken out of every other bone. */
  private static List<Bone> withPainted(List<Bone> bones, Bone bone, BoxMask grown, BoxMask dense) {
    // The other bones lose the painted voxels, and a bone left with nothing is dropped from the
    // list. For example, painting over all of a small fragment removes that fragment.
    List<Bone> after = new ArrayList<>();
    for (Bone b : bones) {
      if (b.id() == bone.id()) {
        after.add(b.withMask(grown));
        continue;
      }
      BoxMask left = b.mask().minus(List.of(dense));
      if (left != null) {
        after.add(left == b.mask() ? b : b.withMask(left));
      }
    }
    return after;
  }

  /** A finished brush stroke on the slices. */
  private static void stroked(List<SeedPicker.Seed> seeds) {
    LiveStroke shown = endLiveStroke();
    try {
      strokedNow(seeds);
    } finally {
      putBack(shown);
    }
  }

  private static void strokedNow(List<SeedPicker.Seed> seeds) {
    // Strokes count only while the brush holds the slices' left button.
    if (!isBrushOnSlices() || seeds.isEmpty()) {
      return;
    }
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy"));
      return;
    }
    // The first point decides which 3D view is worked on.
    followSlice(seeds.getFirst());
    Optional<View3d> view = selectedView();
    if (view.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.noCt"));
      return;
    }
    try {
      CtSource ct = source(view.get());
      List<int[]> voxels = new ArrayList<>();
      for (SeedPicker.Seed seed : seeds) {
        // Any point from another frame refuses the whole stroke; points outside the grid are
        // skipped.
        if (seed.frameOfReferenceUID() != null && ct.frameOfReferenceUID() != null
            && !Objects.equals(seed.frameOfReferenceUID(), ct.frameOfReferenceUID())) {
          throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.otherFrame")); //$NON-NLS-1$
        }
        ct.voxelOf(seed.lps()).ifPresent(voxels::add);
      }
      // Refused when no point of the stroke lies in the grid.
      if (voxels.isEmpty()) {
        throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.seedOutside")); //$NON-NLS-1$
      }
      GrowSession session = session(ct);
      LOGGER.debug("Bones stroke {} of {} points in {}", tool, voxels.size(), seeds.get(0).plane()); //$NON-NLS-1$
      // A cut needs the whole line. Paint and rub use the brush along the line and target the bone
      // at its first point.
      if (tool == Tool.CUT) {
        cutAlong(ct, session, voxels, seeds.getFirst());
        return;
      }
      BoxMask brush = brushOf(ct, voxels, seeds.getFirst());
      if (tool == Tool.PAINT) {
        paint(ct, session, voxels.getFirst(), brush);
      } else {
        rub(ct, session, voxels.getFirst(), brush);
      }
    } catch (BoneExportWorker.Problem e) {
      warn(e.getMessage());
    }
  }

  /** Select the bone at a click the way the pick says; a click beside every bone clears the selection. */
  private static void clickToSelect(GrowSession session, int[] voxel, Pick pick) {
    // With bones present, a click beside all of them clears the selection under a plain pick only
    // and says nothing is there. With no bones it is silent.
    Optional<GrowSession.Found> found = session.boneNearClick(voxel);
    if (found.isEmpty()) {
      if (!session.bones().isEmpty()) {
        select(session, null, pick);
        status(Messages.getString("BoneGrowTool.nothingThere")); //$NON-NLS-1$
      }
      return;
    }
    select(session, found.get().bone(), pick);
  }

  /**
   * Changes the session's selection set in place. With no bone it does nothing unless the pick is
   * ONE and something is selected.
   */
  private static void select(GrowSession session, Bone bone, Pick pick) {
    Set<Integer> selected = session.selected();
    // Snapshot used for the comparison below and restored on undo.
    Set<Integer> before = Set.copyOf(selected);
    if (bone == null) {
      if (pick != Pick.ONE || selected.isEmpty()) {
        return;
      }
      selected.clear();
    } else {
      switch (pick) {
      case ONE:
        selected.clear();
        selected.add(bone.id());
        break;
      case TOGGLE:
        // remove returns false when the bone was not selected, and then the bone is added instead.
        if (!selected.remove(bone.id())) {
          selected.add(bone.id());
        }
        break;
      case ADD:
        selected.add(bone.id());
        break;
      case TAKE:
        selected.remove(bone.id());
        break;
      default:
        break;
      }
    }
    // Selecting in a plain view switches it to the bone display.
    showBonesIfPlain();
    // Changes of a multiple selection are undoable steps
    if (pick != Pick.ONE && !before.equals(selected)) {
      // Changes made by TOGGLE, ADD or TAKE are pushed as edits on the selected view. A plain pick
      // replaces the selection with no undo step, and an unchanged set pushes nothing.
      Set<Integer> after = Set.copyOf(selected);
      selectedView().ifPresent(v -> v.pushEdit(new EditHistory.Edit() {
        @Override
        public boolean undo() {
          showSelection(session, before);
          return true;
        }

        @Override
        public boolean redo() {
          showSelection(session, after);
          return true;
        }
      }));
    }
    // The status, view styles and lists follow the new selection.
    selectionChanged(session);
  }

  /** Select the bones of these ids that still exist. */
  private static void showSelection(GrowSession session, Set<Integer> ids) {
    session.selected().clear();
    // Ids of bones deleted since the step are dropped.
    session.bones().stream().map(Bone::id).filter(ids::contains).forEach(session.selected()::add);
    selectionChanged(session);
  }

  private static void selectionChanged(GrowSession session) {
    // For example, one selected bone shows its label, three show the count 3, and none clears the
    // status.
    List<Bone> now = session.selectedBones();
    if (now.size() == 1) {
      status(String.format(Messages.getString("BoneGrowTool.selected"), now.getFirst().label())); //$NON-NLS-1$
    } else if (now.size() > 1) {
      status(String.format(Messages.getString("BoneGrowTool.selectedMany"), now.size())); //$NON-NLS-1$
    } else {
      status(" "); //$NON-NLS-1$
    }
    styleViews(session);
    refreshLists();
  }

  /** The brush radius in voxels along each axis. */
  private static double[] brushRadius(CtSource ct) {
    // For example, a 3 mm radius on 0.5 × 0.5 × 1.5 mm voxels gives 6, 6 and 2 voxels.
    double mm = brushMm();
    double[] voxel = spacing(ct);
    return new double[] { mm / voxel[0], mm / voxel[1], mm / voxel[2] };
  }

  /** The voxel size in mm: columns, rows, slices. */
  private static double[] spacing(CtSource ct) {
    // Slice spacing is made positive here; gridNormal uses its sign separately.
    return new double[] { ct.grid().columnSpacing(), ct.grid().rowSpacing(), Math.abs(ct.grid().sliceSpacing()) };
  }

  /** The seed's plane normal in grid axes, unit length, or null when it has none. */
  private static double[] gridNormal(CtSource ct, SeedPicker.Seed seed) {
    // The seed's plane normal in LPS is projected on the grid's row, column and slice directions.
    // The slice part is flipped when the slice spacing is negative, so it points along increasing
    // slice index.
    Vector3d n = seed.normal();
    if (n == null) {
      return null;
    }
    double[] row = ct.grid().rowDirection();
    double[] column = ct.grid().columnDirection();
    double[] slice = ct.grid().normal();
    double way = ct.grid().sliceSpacing() < 0.0 ? -1.0 : 1.0;
    double[] g = { n.x * row[0] + n.y * row[1] + n.z * row[2],
        n.x * column[0] + n.y * column[1] + n.z * column[2],
        way * (n.x * slice[0] + n.y * slice[1] + n.z * slice[2]) };
    double length = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
    // The negated test also refuses a NaN length.
    if (!(length > 0.0)) {
      return null;
    }
    return new double[] { g[0] / length, g[1] / length, g[2] / length };
  }

  /** The thickness of one voxel layer along a normal, in mm. */
  private static double layerMm(double[] normal, double[] voxel) {
    // For example, a normal along the slices, (0, 0, 1), on 0.5 × 0.5 × 1.5 mm voxels gives 1.5
    // mm.
    return Math.abs(normal[0]) * voxel[0] + Math.abs(normal[1]) * voxel[1] + Math.abs(normal[2]) * voxel[2];
  }

  /** The brush along the stroke: round, or a thin layer on the plane when thin is on. */
  private static BoxMask brushOf(CtSource ct, List<int[]> voxels, SeedPicker.Seed seed) {
    // Without a normal the brush stays round even when thin is on.
    double[] normal = THIN.isSelected() ? gridNormal(ct, seed) : null;
    if (normal == null) {
      return MaskEdit.stroke(voxels, brushRadius(ct), gridBox(ct));
    }
    // The depth is a fraction of the radius, capped at 1. For example, a 1.5 mm layer under a 3 mm
    // radius gives 0.6 × 1.5 / 3 = 0.3.
    double depth = Math.min(1.0, 0.6 * layerMm(normal, spacing(ct)) / brushMm());
    return MaskEdit.stroke(voxels, brushRadius(ct), gridBox(ct), normal, depth);
  }

  /** The thin line a cut stroke shows while it is drawn. */
  private static BoxMask cutLine(CtSource ct, List<int[]> voxels, SeedPicker.Seed seed) {
    double[] normal = gridNormal(ct, seed);
    double[] voxel = spacing(ct);
    // The line's radius is three quarters of the largest voxel side. For example, 0.5 × 0.5 × 1.5
    // mm voxels give 1.125 mm, so radii of 2.25, 2.25 and 0.75 voxels; with a normal along the
    // slices the depth is 0.6 × 1.5 / 1.125 = 0.8.
    double mm = 0.75 * Math.max(voxel[0], Math.max(voxel[1], voxel[2]));
    double[] radius = { mm / voxel[0], mm / voxel[1], mm / voxel[2] };
    if (normal == null) {
      return MaskEdit.stroke(voxels, radius, gridBox(ct));
    }
    double depth = Math.min(1.0, 0.6 * layerMm(normal, voxel) / mm);
    return MaskEdit.stroke(voxels, radius, gridBox(ct), normal, depth);
  }

  /** The bone a cut line goes through: the selected one if the line touches it, else the first shown one it touches. */
  private static Optional<Bone> cutTarget(GrowSession session, List<int[]> voxels) {
    List<Bone> selected = session.selectedBones();
    // A single selected bone wins if any point of the line lies in it.
    if (selected.size() == 1) {
      BoxMask mask = selected.getFirst().mask();
      if (voxels.stream().anyMatch(v -> mask.contains(v[0], v[1], v[2]))) {
        return Optional.of(selected.getFirst());
      }
    }
    // Otherwise the points are tried in stroke order, and for each point the bones in list order,
    // hidden ones skipped.
    for (int[] v : voxels) {
      for (Bone b : session.bones()) {
        if (!b.hidden() && b.mask().contains(v[0], v[1], v[2])) {
          return Optional.of(b);
        }
      }
    }
    return Optional.empty();
  }

  /** Cut a bone along a drawn line; the piece becomes a fragment of it. */
  private static void cutAlong(CtSource ct, GrowSession session, List<int[]> voxels, SeedPicker.Seed seed) {
    // A cut needs a plane normal from the stroke's first point and a bone along the line.
    double[] normal = gridNormal(ct, seed);
    Optional<Bone> target = cutTarget(session, voxels);
    if (normal == null || target.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.cutNoBone")); //$NON-NLS-1$
      return;
    }
    Bone bone = target.get();
    MaskEdit.Cut cut;
    try {
      // Smallest piece the cut may leave, in voxels. For example, 20 mm³ on 0.25 mm³ voxels gives
      // 80.
      long crumb = Math.round(MIN_PIECE_MM3 / ct.grid().voxelVolumeMm3());
      cut = MaskEdit.cut(bone.mask(), voxels, spacing(ct), normal, crumb);
    } catch (OutOfMemoryError e) {
      // A cut too large for memory is reported as a warning rather than thrown.
      warn(Messages.getString("BoneGrowTool.memory")); //$NON-NLS-1$
      return;
    }
    // A null result is reported as no cut made on that bone.
    if (cut == null) {
      warn(String.format(Messages.getString("BoneGrowTool.cutNot"), bone.label())); //$NON-NLS-1$
      return;
    }
    // The piece gets a new id and becomes a fragment of the cut bone, coloured as a shade of its
    // root and anchored at the stroke's last point. The kept part's anchor is moved inside what is
    // kept.
    int id = session.newId();
    String name = String.format(Messages.getString("BoneGrowTool.pieceName"), bone.label(), id); //$NON-NLS-1$
    Bone kept = bone.withMask(cut.kept(), MaskEdit.anchorIn(cut.kept(), bone.anchor()));
    Bone piece = Bone.fragment(id, name, fragmentColour(id, session, bone, cut.piece(), null, List.of()),
        cut.piece(), MaskEdit.anchorIn(cut.piece(), voxels.getLast()),
        FindReview.pieceDescription(bone, FindWorker.pieceDescription(bone,
            "Cut from " + bone.label() + " along a drawn line; not reviewed")),
        bone);
    if (!apply(ct, session, session.replaced(bone.id(), kept, piece))) {
      return;
    }
    // The new piece is selected after apply, whose bonesChanged ran with the old selection, so
    // styles and lists are drawn again here.
    session.selected().clear();
    session.selected().add(id);
    styleViews(session);
    refreshLists();
    // Volumes are reported in cm³: voxel count × voxel mm³ / 1000.
    double mm3 = ct.grid().voxelVolumeMm3();
    status(String.format(Messages.getString("BoneGrowTool.cutDone"), name, //$NON-NLS-1$
        cut.piece().count() * mm3 / 1000.0, bone.label(), cut.kept().count() * mm3 / 1000.0));
  }

  private static VoxelBox gridBox(CtSource ct) {
    return VoxelBox.of(ct.grid().columns(), ct.grid().rows(), ct.grid().sliceCount());
  }

  private static void paint(CtSource ct, GrowSession session, int[] voxel, BoxMask brush) {
    // With no single target bone the user is asked to select one.
    Optional<Bone> target = brushTarget(ct, session, voxel);
    if (target.isEmpty()) {
      status(Messages.getString("BoneGrowTool.brushWhich"));
      return;
    }
    Bone bone = target.get();
    // When nothing dense lies under the brush, the warning quotes the lower HU bound.
    BoxMask dense = underBrush(ct, brush);
    if (dense == null) {
      warn(String.format(Messages.getString("BoneGrowTool.paintNothing"), //$NON-NLS-1$
          options(ct).lowerHu()));
      return;
    }
    BoxMask grown = MaskEdit.plus(bone.mask(), dense);
    // When the brush is already part of the bone, there is nothing to paint.
    if (grown == bone.mask()) {
      status(String.format(Messages.getString("BoneGrowTool.paintAlready"), bone.label()));
      return;
    }
    // The painted voxels leave every other bone
    java.util.List<Bone> after = withPainted(session.bones(), bone, grown, dense);
    // The painted bone becomes the only selection before apply, so it is drawn selected.
    session.selected().clear();
    session.selected().add(bone.id());
    if (!apply(ct, session, after)) {
      return;
    }
    // For example, 40 voxels added at 0.25 mm³ each are reported as 10 mm³.
    double mm3 = (grown.count() - bone.mask().count()) * ct.grid().voxelVolumeMm3();
    status(String.format(Messages.getString("BoneGrowTool.painted"), mm3, bone.label()));
  }

  private static void rub(CtSource ct, GrowSession session, int[] voxel, BoxMask brush) {
    Optional<Bone> target = brushTarget(ct, session, voxel);
    if (target.isEmpty()) {
      status(Messages.getString("BoneGrowTool.brushWhich"));
      return;
    }
    Bone bone = target.get();
    // A null brush leaves the mask as it is, which is reported as nothing rubbed.
    BoxMask left = brush == null ? bone.mask() : bone.mask().minus(java.util.List.of(brush));
    if (left == bone.mask()) {
      status(String.format(Messages.getString("BoneGrowTool.rubNothing"), bone.label()));
      return;
    }
    // Rubbing away the whole bone is refused; deleting does that.
    if (left == null) {
      warn(String.format(Messages.getString("BoneGrowTool.rubAll"), bone.label()));
      return;
    }
    session.selected().clear();
    session.selected().add(bone.id());
    if (!apply(ct, session, session.replaced(bone.id(), bone.withMask(left), null))) {
      return;
    }
    double mm3 = (bone.mask().count() - left.count()) * ct.grid().voxelVolumeMm3();
    status(String.format(Messages.getString("BoneGrowTool.rubbed"), mm3, bone.label()));
  }

  /** Smooth the selected bones in the background. */
  private static void smoothSelected(CtSource ct, GrowSession session, List<Bone> selected) {
    // Only the selected bones go to the job; smoothed checks them again when the job ends.
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy"));
      return;
    }
    start(new SmoothWorker(selected));
  }

  /** Replace the bones, unless the session has moved on while the computation ran. */
  private static void smoothed(SmoothWorker done, List<Bone> result) {
    Optional<CtSource> ct = currentSource();
    GrowSession session = ct.map(BoneGrowTool::session).orElse(null);
    // If any input bone is gone or has another mask object, it was edited meanwhile and the result
    // is dropped. A CT switched since gives no session or other bones, with the same outcome.
    if (session == null || done.bones().stream()
        .anyMatch(b -> session.bone(b.id()).filter(now -> now.mask() == b.mask()).isEmpty())) {
      warn(Messages.getString("BoneGrowTool.changedMeanwhile"));
      return;
    }
    // A smoothed bone takes no voxel from the other bones
    List<Bone> after = new ArrayList<>(session.bones());
    double voxelMm3 = ct.get().grid().voxelVolumeMm3();
    double before = 0, now = 0;
    for (Bone smooth : result) {
      // Voxels of the other bones are taken off; a smoothed bone left empty keeps its old mask.
      BoxMask mask = smooth.mask().minus(session.masksExcept(smooth.id()));
      if (mask == null) {
        continue;
      }
      for (int i = 0; i < after.size(); i++) {
        if (after.get(i).id() == smooth.id()) {
          // Volumes before and after are summed over the smoothed bones, in cm³, for the message.
          before += after.get(i).mask().count() * voxelMm3 / 1000.0;
          now += mask.count() * voxelMm3 / 1000.0;
          after.set(i, after.get(i).withMask(mask));
        }
      }
    }
    if (!apply(ct.get(), session, after)) {
      return;
    }
    if (result.size() == 1) {
      status(String.format(Messages.getString("BoneGrowTool.smoothed"),
          result.getFirst().label(), now, before)); //$NON-NLS-1$
    } else {
      status(String.format(Messages.getString("BoneGrowTool.smoothedMany"), result.size())); //$NON-NLS-1$
    }
  }

  /** The bone to paint or rub: the one selected, or with none selected the bone at or near the brush. */
  private static Optional<Bone> brushTarget(CtSource ct, GrowSession session, int[] voxel) {
    java.util.List<Bone> selected = session.selectedBones();
    // One selected bone is the target wherever the brush is; several selected bones give none.
    if (selected.size() == 1) {
      return Optional.of(selected.getFirst());
    }
    if (!selected.isEmpty()) {
      return Optional.empty();
    }
    // With none selected, the bone at the click wins, then a bone within the brush radius in mm.
    double[] mm = spacing(ct);
    return session.boneNearClick(voxel)
        .or(() -> session.boneNear(voxel, brushMm(), mm[0], mm[1], mm[2]))
        .map(GrowSession.Found::bone);
  }

  /** Start a split on the first click, run it on the second. */
  private static void clickToSplit(View3d view, CtSource ct, GrowSession session, int[] voxel, SeedPicker.Seed seed) {
    Optional<GrowSession.Found> found = session.boneNearClick(voxel);
    if (found.isEmpty()) {
      // The warning tells apart no bones at all from no bone at this point.
      warn(Messages.getString(session.bones().isEmpty() ? "BoneGrowTool.noBoneYet"
          : "BoneGrowTool.noBoneThere"));
      return;
    }
    view.setSeedMarker(seed.lps());
    // A first click on a bone changed since then no longer counts
    if (splitStart != null && session.bone(splitStart.bone().id())
        .filter(b -> b == splitStart.bone()).isEmpty()) {
      splitStart = null;
    }
    // The first click selects the fragment's bone and waits for the second click.
    if (splitStart == null) {
      splitStart = found.get();
      select(session, found.get().bone(), Pick.ONE);
      String label = found.get().bone().label();
      status(String.format(Messages.getString("BoneGrowTool.splitFragment"), label)); //$NON-NLS-1$
      return;
    }

    // The first click is used and cleared. The split job gets both bones and voxels, the signed
    // voxel size, the HU values and all bones.
    GrowSession.Found fragment = splitStart;
    splitStart = null;
    double[] mm = {ct.grid().columnSpacing(), ct.grid().rowSpacing(), ct.grid().sliceSpacing()};
    start(new SplitWorker(fragment.bone(), fragment.voxel(), found.get().bone(), found.get().voxel(),
        mm, ct.huSource(), session.bones()));
  }

  private static void startGrow(View3d view, CtSource ct, GrowSession session, int[] voxel)
      throws BoneExportWorker.Problem {
    // A seed that boneNear finds by an existing bone is refused, and that bone is named.
    Optional<GrowSession.Found> taken = session.boneNear(voxel, 1);
    if (taken.isPresent()) {
      warn(String.format(Messages.getString("BoneGrowTool.alreadyIn"), taken.get().bone().label()));
      return;
    }
    // With cropping on, the grow is limited to the view's crop box when it has one.
    VoxelBox crop = CROP.isSelected() ? ct.cropBox(view).orElse(null) : null;
    // The job gets the grow options as read now, so later spinner edits do not change it.
    start(new BoneGrowWorker(ct, new BoneGrowWorker.Request(voxel, crop, options(ct)),
        session.masksExcept(-1), session.bones()));
  }

  private static void startErase(GrowSession session, int[] voxel) {
    // Erasing needs a bone at the click.
    Optional<GrowSession.Found> found = session.boneNearClick(voxel);
    if (found.isEmpty()) {
      warn(Messages.getString(session.bones().isEmpty() ? "BoneGrowTool.noBoneYet"
          : "BoneGrowTool.noBoneThere"));
      return;
    }
    start(new SplitWorker(SplitWorker.Kind.ERASE, found.get().bone(), found.get().voxel(), session.voxelSize()));
  }

  private static void start(SwingWorker<?, ?> w) {
    worker = w;
    // The listener is added before the worker runs, so no event is missed.
    worker.addPropertyChangeListener(BoneGrowTool::workerChanged);
    // Only a grow reports progress
    indeterminate = !(w instanceof BoneGrowWorker);
    // Progress starts at zero and the status names the job.
    PROGRESS.setValue(0);
    String message;
    if (w instanceof FindWorker) {
      message = "BoneGrowTool.finding";
    } else if (w instanceof SegLoadWorker) {
      message = "BoneGrowTool.openingSaved";
    } else if (w instanceof SplitWorker s) {
      message = s.kind() == SplitWorker.Kind.ERASE ? "BoneGrowTool.erasing" : "BoneGrowTool.splitting";
    } else if (w instanceof SmoothWorker) {
      message = "BoneGrowTool.smoothing";
    } else if (w instanceof TakeOffWorker) {
      message = "BoneGrowTool.takingOff";
    } else {
      message = "BoneGrowTool.growing";
    }
    status(Messages.getString(message));
    worker.execute();
  }

  private static void cancel() {
    // cancel(true) may interrupt the job; finished then sees the cancellation.
    if (worker != null) {
      worker.cancel(true);
    }
  }

  private static void workerChanged(java.beans.PropertyChangeEvent evt) {
    // Progress events feed the bar. A stage event replaces the status and spins the bar only
    // during the growing stage. The state event ends the job.
    switch (evt.getPropertyName()) {
    case "progress":
      PROGRESS.setValue((Integer) evt.getNewValue());
      break;
    case "stage":
      String text = (String) evt.getNewValue();
      indeterminate = Messages.getString("BoneGrowTool.stage.GROWING").equals(text);
      status(text);
      break;
    case "state":
      // Only the current worker's end counts
      if (evt.getNewValue() == SwingWorker.StateValue.DONE && evt.getSource() == worker) {
        // finished gets the current worker, which is this event's source.
        finished(worker);
      }
      break;
    default:
      break;
    }
  }

  private static void finished(SwingWorker<?, ?> done) {
    // The worker is cleared before the result is used, so a handler may start a new job and the
    // panels show idle buttons.
    worker = null;
    showStateEverywhere();
    // get on a finished worker returns at once, or throws what the job threw.
    try {
      if (done instanceof BoneGrowWorker grow) {
        grown(grow, grow.get());
      } else if (done instanceof SplitWorker split) {
        splitDone(split, split.get());
      } else if (done instanceof FindWorker find) {
        found(find, find.get());
      } else if (done instanceof SegLoadWorker load) {
        openedSaved(load, load.get().saved(), load.get().anchors());
      } else if (done instanceof SmoothWorker smooth) {
        smoothed(smooth, smooth.get());
      } else if (done instanceof TakeOffWorker off) {
        tookOff(off, off.get());
      }
    } catch (java.util.concurrent.CancellationException e) {
      // A cancelled job only reports the cancellation; nothing is applied.
      status(Messages.getString("BoneGrowTool.cancelled"));
    } catch (InterruptedException e) {
      // The interrupt flag is set again.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      // A Problem carries its own message, and a split failure is turned into a message by its
      // reason.
      if (e.getCause() instanceof BoneExportWorker.Problem problem) {
        warn(problem.getMessage());
      } else if (e.getCause() instanceof BoneSplit.SplitException split) {
        warn(Messages.getString(switch (split.reason()) {
        case NOT_IN_BONE -> "BoneGrowTool.noBoneThere";
        case NOT_SEPARABLE -> "BoneGrowTool.notSeparable";
        case IMPLAUSIBLE -> "BoneGrowTool.splitImplausible";
        }));
      } else if (e.getCause() instanceof OutOfMemoryError) {
        // Memory failures and other failures are logged with their cause.
        LOGGER.error("Bones", e.getCause());
        warn(Messages.getString("BoneGrowTool.memory"));
      } else {
        LOGGER.error("Bones", e.getCause());
        warn(String.format(Messages.getString("BoneGrowTool.failed"), e.getCause()));
      }
    }
  }

  /**
   * The colour of a piece cut from a bone: a shade of its root bone's colour apart from the colours
   * near it, or else a colour of its own.
   */
  private static Color fragmentColour(int id, GrowSession session, Bone bone, BoxMask mask,
      List<Color> taken, List<Bone> looked) {
    // The colours to avoid: the given list when picking against it succeeds, otherwise the colours
    // of the bones near the mask.
    List<Color> near = BoneColors.pick(id, taken, looked, session.bones()) != null ? taken
        : BoneColors.taken(mask, session.bones());
    // The shade starts from the root bone's colour, or from the bone's own colour when the root is
    // gone.
    Color parent = session.bone(bone.root()).map(Bone::color).orElse(bone.color());
    Color shade = BoneColors.shade(parent, near);
    // With no fitting shade, a colour of its own is picked against the same list.
    return shade != null ? shade : BoneColors.pick(id, near);
  }

  /** A colour for a new bone. */
  private static Color colour(int id, BoxMask mask, List<Color> taken, List<Bone> looked,
      GrowSession session) {
    Color c = BoneColors.pick(id, taken, looked, session.bones());
    // Falls back to the session's colour for this id and mask.
    return c != null ? c : session.colorOf(id, mask);
  }

  /** A grown region becomes a new bone, without the voxels other bones already have. */
  private static void grown(BoneGrowWorker done, RegionGrow.Result result) {
    CtSource ct = done.ct();
    GrowSession session = session(ct);
    // The grown region loses every voxel already in a bone; null means nothing new was grown.
    BoxMask mask = BoxMask.of(result).minus(session.masksExcept(-1));
    if (mask == null) {
      warn(Messages.getString("BoneGrowTool.allTaken"));
      return;
    }
    int id = session.newId();
    BoneNames.Name chosen = selectedName();
    List<String> taken = session.bones().stream().map(Bone::label).toList();
    // Without a chosen name the bone is called Other with its id; otherwise BoneNames labels it
    // with the side, against the labels already in use.
    String name = chosen == null ? Messages.getString("bone.other") + " " + id
        : BoneNames.label(chosen, (BoneNames.Side) SIDE.getSelectedItem(), taken);
    // The anchor is the grow's seed, and the description records the options and the result.
    Bone bone = new Bone(id, name, colour(id, mask, done.takenColours(), done.others(), session), mask,
        result.seed(), BoneGrowWorker.description(done.request().options(), result));
    // The new bone is added to the session's bones as one edit.
    if (!apply(ct, session, session.with(bone))) {
      return;
    }
    double cm3 = bone.volumeCm3(ct.grid().voxelVolumeMm3());
    StringBuilder text = new StringBuilder(
        String.format(Messages.getString("BoneGrowTool.done"), name, cm3));
    // When separation was asked for but not reached, the message says so.
    if (done.request().options().separationVoxels() > 0 && !result.separated()) {
      text.append(' ').append(Messages.getString("BoneGrowTool.notSeparated"));
    }
    // For example, a 1800 cm³ region is over LARGE_CM3 and is reported as a warning that it may be
    // more than one bone.
    if (cm3 > LARGE_CM3) {
      warn(text.append(' ').append(Messages.getString("BoneGrowTool.large")).toString());
    } else {
      status(text.toString());
    }
  }

  private static void splitDone(SplitWorker done, BoneSplit.Split split) {
    Optional<CtSource> ct = currentSource();
    Bone bone = done.bone();
    GrowSession session = ct.map(BoneGrowTool::session).orElse(null);
    // Unchanged means the clicked bone and, if any, the neighbour still exist with the very same
    // mask objects the job started from.
    boolean unchanged = session != null
        && session.bone(bone.id()).filter(b -> b.mask() == bone.mask()).isPresent()
        && (done.neighbour() == null
            || session.bone(done.neighbour().id()).filter(b -> b.mask() == done.neighbour().mask()).isPresent());
    if (!unchanged) {
      // Something was edited while the worker ran; applying now would undo that work.
      warn(Messages.getString("BoneGrowTool.changedMeanwhile"));
      return;
    }
    // The seed marker goes once the result is used.
    selectedView().ifPresent(view -> view.setSeedMarker(null));
    double voxelMm3 = ct.get().grid().voxelVolumeMm3();
    double cm3 = split.cut().count() * voxelMm3 / 1000.0;
    // Erase keeps only what the split leaves and reports the volume removed.
    if (done.kind() == SplitWorker.Kind.ERASE) {
      Bone kept = session.bone(bone.id()).get().withMask(split.kept());
      if (!apply(ct.get(), session, session.replaced(bone.id(), kept, null))) {
        return;
      }
      status(String.format(Messages.getString("BoneGrowTool.erased"), cm3, bone.label()));
      return;
    }

    Bone neighbour = done.neighbour();
    double keptCm3 = split.kept().count() * voxelMm3 / 1000.0;
    // A piece still touching the rest must not be a crumb
    boolean apart = !AutoSplit.sidesTouch(split.kept(), split.cut());
    // Refused when either side is empty, or when the sides still touch and the smaller one is
    // under MIN_PIECE_MM3. For example, 0.015 cm³ touching the rest is 15 mm³ and is refused; the
    // same piece fully apart is kept.
    if (Math.min(split.kept().count(), split.cut().count()) == 0
        || (!apart && Math.min(cm3, keptCm3) * 1000.0 < MIN_PIECE_MM3)) {
      LOGGER.info("Separate refused: {} cm3 against {} cm3",
          String.format("%.3f", cm3), String.format("%.3f", keptCm3)); //$NON-NLS-1$
      // The tool returns to selecting even when the split is refused.
      chooseTool(Tool.SELECT);
      warn(Messages.getString("BoneGrowTool.separateEmpty"));
      return;
    }

    String fragmentName;
    int fragmentId;
    List<Bone> after;
    // Both clicks on the same bone make the cut part a new fragment of that bone.
    if (neighbour.id() == bone.id()) {
      // Within one bone: the cut part becomes a new fragment of it
      fragmentId = session.newId();
      fragmentName = String.format(Messages.getString("BoneGrowTool.pieceName"), bone.label(), fragmentId); //$NON-NLS-1$
      Bone piece = Bone.fragment(fragmentId, fragmentName,
          fragmentColour(fragmentId, session, bone, split.cut(), done.takenColours(), done.others()),
          split.cut(), done.voxel(),
          FindReview.pieceDescription(bone, FindWorker.pieceDescription(bone, //
              "Separated from " + bone.label() + "; not reviewed")),
          bone);
      after = session.replaced(bone.id(), bone.withMask(split.kept()), piece);
    } else {
      // Between two bones: the first keeps the cut part, the neighbour the rest
      fragmentId = bone.id();
      // With two bones, the first-clicked bone takes the cut part and the neighbour the rest; ids
      // and list order stay.
      fragmentName = bone.label();
      List<Bone> list = new ArrayList<>();
      for (Bone b : session.bones()) {
        if (b.id() == bone.id()) {
          list.add(b.withMask(split.cut()));
        } else if (b.id() == neighbour.id()) {
          list.add(b.withMask(split.kept()));
        } else {
          list.add(b);
        }
      }
      after = list;
    }
    LOGGER.info("Separate: {} is {} cm3, {} keeps {} cm3",
        fragmentName, String.format("%.2f", cm3),
        neighbour.label(), String.format("%.2f", keptCm3));
    if (!apply(ct.get(), session, after)) {
      return;
    }
    // The fragment, or the first bone, is selected after apply, so styles and lists are drawn
    // again.
    session.selected().clear();
    session.selected().add(fragmentId);
    chooseTool(Tool.SELECT);
    styleViews(session);
    refreshLists();
    status(String.format(Messages.getString("BoneGrowTool.separated"), //$NON-NLS-1$
        fragmentName, cm3, neighbour.label(), keptCm3));
  }

  /* ---------- Selection tools ---------- */

  /** Run an action that needs a bone selected. */
  private static void onSelected(SelectionAction action) {
    // No CT gives a warning; no selection only asks the user to select first.
    Optional<CtSource> ct = currentSource();
    if (ct.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.noCt"));
      return;
    }
    GrowSession session = session(ct.get());
    List<Bone> selected = session.selectedBones();
    if (selected.isEmpty()) {
      status(Messages.getString("BoneGrowTool.selectFirst"));
      return;
    }
    action.run(ct.get(), session, selected);
  }

  /** Run an action that applies to every bone (Show all). */
  private static void onSession(SelectionAction action) {
    // Without a shown CT nothing happens.
    currentSource().ifPresent(ct -> {
      GrowSession session = session(ct);
      action.run(ct, session, session.selectedBones());
    });
  }

  private static void hideSelected(CtSource ct, GrowSession session, List<Bone> selected) {
    List<Integer> ids = selected.stream().map(Bone::id).toList();
    // Bones hidden before stay hidden. The selection is cleared afterwards.
    if (!apply(ct, session, hidden(session, b -> ids.contains(b.id()) || b.hidden()))) {
      return;
    }
    session.selected().clear();
    styleViews(session);
    refreshLists();
    // One bone is named; several are counted.
    String what = selected.size() == 1 ? selected.getFirst().label() : String.valueOf(ids.size());
    status(String.format(Messages.getString("BoneGrowTool.hidden"), what));
  }

  private static void showOnlySelected(CtSource ct, GrowSession session, List<Bone> selected) {
    // Every unselected bone is hidden and every selected one is shown, even one hidden before.
    List<Integer> ids = selected.stream().map(Bone::id).toList();
    apply(ct, session, hidden(session, b -> !ids.contains(b.id())));
  }

  private static void showAll(CtSource ct, GrowSession session, List<Bone> selected) {
    apply(ct, session, hidden(session, bone -> false));
  }

  private static List<Bone> hidden(GrowSession session, Predicate<Bone> hide) {
    // Every bone gets its hidden flag from the predicate, so bones it rejects are shown.
    return session.bones().stream().map(b -> b.withHidden(hide.test(b))).toList();
  }

  private static void joinSelected(CtSource ct, GrowSession session, List<Bone> selected) {
    // Joining needs two bones.
    if (selected.size() < 2) {
      status(Messages.getString("BoneGrowTool.joinTwo"));
      return;
    }

    // Joining all the parts of a proposed partition accepts the proposal
    Optional<FindNotes.Partition> whole = FindReview.wholePartition(session.bones(), selected);
    // When the selection is exactly the parts of a proposed partition, joining accepts the
    // proposal instead.
    if (whole.isPresent()) {
      acceptPartition(ct, session, whole.get());
      return;
    }
    Optional<Bone> join = GrowSession.join(selected);
    // An empty join means the selection cannot be joined; the warning speaks of implants.
    if (join.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.joinImplant"));
      return;
    }

    Bone first = selected.getFirst();
    // The joined bone is marked as joined by hand, both in its notes and in its description.
    Bone joined = FindWorker.handJoined(FindReview.handJoined(join.get(), selected), selected);
    List<Bone> after = new ArrayList<>();
    // The joined bone takes the place of the first selected bone in the list; the other selected
    // bones are removed.
    for (Bone b : session.bones()) {
      if (b.id() == first.id()) {
        after.add(joined);
      } else if (selected.stream().noneMatch(s -> s.id() == b.id())) {
        after.add(b);
      }
    }

    // Only the joined bone stays selected.
    session.selected().clear();
    session.selected().add(first.id());
    if (!apply(ct, session, after)) {
      return;
    }
    status(String.format(Messages.getString("BoneGrowTool.joined"), //$NON-NLS-1$
        selected.size(), joined.label()));
  }

  private void renameSelected(CtSource ct, GrowSession session, List<Bone> selected) {
    // Acts only with exactly one bone selected, which the button's enabling also requires.
    if (selected.size() == 1) {
      rename(ct, session, selected.getFirst());
    }
  }

  static void deleteSelected(CtSource ct, GrowSession session, List<Bone> selected) {
    List<Integer> ids = selected.stream().map(Bone::id).toList();
    // Delete keeps every unselected bone.
    if (!apply(ct, session, session.bones().stream().filter(b -> !ids.contains(b.id())).toList())) {
      return;
    }
    status(String.format(Messages.getString("BoneGrowTool.deleted"), //$NON-NLS-1$
        selected.size() == 1 ? selected.getFirst().label() : String.valueOf(selected.size())));
  }

  /** Replace the session's bones as one undoable edit of the selected view. */
  private static boolean apply(CtSource ct, GrowSession session, List<Bone> after) {
    return apply(ct, session, after, null);
  }

  /** As {@link #apply(CtSource, GrowSession, List)}, running {@code afterSet} once the bones are set. */
  private static boolean apply(CtSource ct, GrowSession session, List<Bone> after, Runnable afterSet) {
    // The selected view must show this CT's volume, since the edit is pushed on its history.
    Optional<View3d> view = selectedView();
    if (view.isEmpty() || view.get().getVolTexture().getVolume() != ct.volume()) {
      warn(Messages.getString("BoneGrowTool.noCt"));
      return false;
    }
    // A session bound to another grid is refused, unless it has no bones and its CT is not being
    // read; then it moves to this grid.
    if (!own(session, ct)) {
      if (!reading(ct) && session.takeIfEmpty(ct.grid())) {
        // An empty session may move to this CT's grid; nothing of it waits to be written
        WRITE_LATER.remove(session);
        TO_WRITE.remove(session);
      } else {
        // The warning tells a CT still being read apart from a changed grid.
        warn(Messages.getString(notOwnKey(ct)));
        return false;
      }
    }
    // Gives the session a way to read this CT's content.
    session.keepContent(ct::content);
    // The binding is captured so that this edit is blocked once the session is bound again.
    final int binding = session.binding();
    // The list before the edit, kept for undo.
    final List<Bone> before = session.bones();
    // The afterSet hook runs right after the bones are set, before the display and the writing
    // react.
    session.set(after);
    if (afterSet != null) {
      afterSet.run();
    }
    showBonesIfPlain();
    final View3d shown = view.get();
    // Undo and redo set the whole list back or forward, then redraw and schedule a write as any
    // edit does.
    view.get().pushEdit(new org.weasis.dicom.viewer3d.vr.EditHistory.Edit() {
      @Override public boolean undo() {
        session.set(before);
        bonesChanged(ct, session);
        return true;
      }

      @Override public boolean redo() {
        session.set(after);
        bonesChanged(ct, session);
        return true;
      }

      /** Not once the session was bound again, nor while the view no longer shows its CT. */
      @Override public boolean blocked() {
        // For example, after the session moves to another grid, or while the view shows another
        // volume, the step is blocked.
        return session.binding() != binding
            || offItsCt(shown, ct, session);
      }
    });
    // Redraws, styles and schedules a write of the new bones.
    bonesChanged(ct, session);
    return true;
  }

  /** Whether the view no longer shows this CT, or the session is not on it. */
  private static boolean offItsCt(View3d view, CtSource ct, GrowSession session) {
    DicomVolTexture texture = view.getVolTexture();
    // No volume, another volume, or a session not on this CT each count as off.
    return texture == null || texture.getVolume() != ct.volume() || !isOwn(session, ct);
  }

  /** Bind the session to this CT if it can be, and tell whether it is on it. */
  static boolean own(GrowSession session, CtSource ct) {
    // Binding may need the CT's content; valuesNow gives it only when it is already read, starting
    // a read otherwise.
    return session.onCt(ct.grid(), () -> valuesNow(ct));
  }

  /** Whether the session is on this CT, without binding it. */
  private static boolean isOwn(GrowSession session, CtSource ct) {
    return session.isOn(ct.grid(), () -> valuesNow(ct));
  }

  /**
   * The CT's contents if they are already read; otherwise null, and reading them starts off the
   * Swing thread.
   */
  private static CtContent valuesNow(CtSource ct) {
    // Returns at once when the content is already read.
    if (ct.contentRead()) {
      return ct.content();
    }
    // Only the first call for a CT starts a read; later calls just return null.
    if (VALUES_READING.add(ct)) {
      VALUES_READER.execute(() -> {
        try {
          ct.content();
        } finally {
          // The Swing thread is told even when reading failed, so the CT stops counting as being
          // read.
          SwingUtilities.invokeLater(() -> valuesRead(ct));
        }
      });
    }
    return null;
  }

  private static void valuesRead(CtSource ct) {
    VALUES_READING.remove(ct);
    // Only the CT shown now gets its bones drawn, styled and written.
    boolean shown = currentSource().filter(now -> now == ct).isPresent();
    SESSIONS.ofCt(ct.seriesUID()).filter(session -> shown && isOwn(session, ct))
        .ifPresent(session -> {
          if (!session.bones().isEmpty()) {
            showLive(ct, session);
          }
          styleViews(session);
          if (!session.isWritten()) {
            scheduleWrite(ct, session);
          }
        });
    // Writes waiting for this read run now, instead of waiting for the timer.
    if (!WRITE_LATER.isEmpty() && !WRITE_TIMER.isRunning()) {
      writeLater();
    }
    refreshLists();
  }

  static boolean reading(CtSource ct) {
    // A CT counts as being read only while its read is queued or running and its content is not
    // yet read.
    return VALUES_READING.contains(ct) && !ct.contentRead();
  }

  private static String notOwnKey(CtSource ct) {
    return reading(ct) ? "BoneGrowTool.ctBeingRead" : "BoneGrowTool.gridChanged";
  }

  /** Show and write the session's bones after they changed. */
  private static void bonesChanged(CtSource ct, GrowSession session) {
    // Called after every applied edit, undo and redo.
    refreshLists();
    styleViews(session);
    // Bones not yet drawn live are drawn here; live ones were already redrawn by styleViews above.
    if (!LiveBones.isLive(session)) {
      showLive(ct, session);
    }
    // Only unwritten bones are scheduled for writing.
    if (!session.isWritten()) {
      scheduleWrite(ct, session);
    }
    showStateEverywhere();
  }

  /** Draw the session's bones live on its CT, or stop drawing them when the session is not on it. */
  private static void showLive(CtSource ct, GrowSession session) {
    // A source without a volume has nothing to draw on.
    if (ct.volume() == null) {
      return;
    }
    if (!isOwn(session, ct)) {
      // A session off this CT stops being drawn, and the whole slice range is refreshed.
      if (LiveBones.isLive(session)) {
        LiveBones.release(session);
        SegExplorer.liveChanged(ct.series(), 0, ct.volume().getSizeZ() - 1);
      }
      return;
    }
    // sync reports the slice range it changed, if any, and only that range is refreshed.
    LiveBones.sync(ct, session, SELECTED_COLOR, overlay(session))
        .ifPresent(change -> SegExplorer.liveChanged(ct.series(), change.z0(), change.z1()));
  }

  /**
   * Write a session's bones: at once when they are not drawn live, otherwise after a pause with no
   * further edit.
   */
  static void scheduleWrite(CtSource ct, GrowSession session) {
    // The study holds this work as temporary before any write.
    holdUntilKept(ct, session);
    // Bones not drawn live are written at once; live ones wait for a pause with no edit.
    if (!LiveBones.isLive(session)) {
      write(ct, session);
      return;
    }
    WRITE_LATER.put(session, ct);
    WRITE_TIMER.restart();
  }

  private static void writeLater() {
    // The queue is copied and cleared first, because write may put a session back into it.
    Map<GrowSession, CtSource> due = new java.util.LinkedHashMap<>(WRITE_LATER);
    WRITE_LATER.clear();
    due.forEach((session, ct) -> {
      // A session written in the meantime is skipped.
      if (!session.isWritten()) {
        write(ct, session);
      }
    });
  }

  /** Style the written segments in the views: hidden bones and the selection. */
  private static void styleViews(GrowSession session) {
    if (LiveBones.isLive(session)) {
      // Live bones are redrawn through showLive when this session belongs to the shown CT.
      currentSource().filter(ct -> session(ct) == session).ifPresent(ct -> showLive(ct, session));
    }

    String sop = session.sopInstanceUID();
    // Without a written file there are no segments to style.
    if (sop == null) {
      return;
    }

    Map<Integer, View3d.SegStyle> styles = new HashMap<>();
    for (Bone bone : session.bones()) {
      // by the segment number the written object holds
      int number = session.writtenNumber(bone);
      // Only written bones that are hidden or selected get a style; the others keep the default.
      boolean selected = session.selected().contains(bone.id());
      if (number > 0 && (bone.hidden() || selected)) {
        // For example, a hidden, selected bone is styled not visible with the selection colour,
        // while a shown, unselected bone gets no entry.
        styles.put(number, new View3d.SegStyle(!bone.hidden(), selected ? SELECTED_COLOR : null));
      }
    }
    View3d.setSegmentStyles(sop, styles);
  }

  /** Keep a session's bones as temporary work of its CT's study while it has bones. */
  static void holdUntilKept(CtSource ct, GrowSession session) {
    Attributes first = ct.attributes();
    // With no attributes or no study UID, nothing is held.
    String studyUID = first == null ? null : first.getString(Tag.StudyInstanceUID);
    // Held only while the session has bones.
    if (!session.bones().isEmpty() && studyUID != null) {
      TemporaryWork.put(temporaryKey(session), studyUID,
          Messages.getString("BoneGrowTool.temporary"));
    }
  }

  /** After a write: keep the temporary work when a file was written, drop it when no bones are left. */
  static void afterWrite(GrowSession session, String studyUID, boolean fileWritten) {
    // After a written file the temporary work is kept under its study; without a file it is
    // dropped only once no bones are left.
    if (fileWritten && studyUID != null) {
      TemporaryWork.put(temporaryKey(session), studyUID, Messages.getString("BoneGrowTool.temporary"));
    } else if (session.bones().isEmpty()) {
      TemporaryWork.remove(temporaryKey(session));
    }
  }

  /** Write the session's bones on a background thread, one write at a time. */
  static void write(CtSource ct, GrowSession session) {
    holdUntilKept(ct, session);
    // The session must be on this CT and must not stand against the CT shown now.
    if (!isOwn(session, ct) || !shownIsOwn(session, ct)) {
      // While a CT is still being read, wait for it; otherwise the grid has changed
      if (!reading(ct) && !shownBeingRead(session)) {
        // Off its grid with no read pending: warn once and write nothing.
        if (session.warnOfGridOnce()) {
          warn(Messages.getString("BoneGrowTool.gridChanged"));
        }
        return;
      }
      // While a read is pending the write waits in WRITE_LATER, which valuesRead picks up.
      WRITE_LATER.put(session, ct);
      return;
    }
    // A write already running queues this one; a session queued twice keeps its first place.
    if (writer != null) {
      TO_WRITE.put(session, ct);
      return;
    }

    writer = new SegWriteWorker(ct, session);
    // The done state hands the worker to written on the Swing thread.
    writer.addPropertyChangeListener(evt -> {
      if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
        written((SegWriteWorker) evt.getSource());
      }
    });
    writer.execute();
  }

  /** Whether the shown CT, if any, does not stand against writing the session. */
  private static boolean shownIsOwn(GrowSession session, CtSource ct) {
    Optional<CtSource> shown = currentSource();
    // Any one of these lets the write go on: no CT shown, this CT shown, a shown CT with another
    // session, or this session on the shown CT.
    return shown.isEmpty()
        || shown.get() == ct
        || SESSIONS.ofCt(shown.get().seriesUID()).filter(s -> s == session).isEmpty()
        || isOwn(session, shown.get());
  }

  /** Whether the shown CT of this session is still being read. */
  private static boolean shownBeingRead(GrowSession session) {
    // True only when the shown CT is being read and its series maps to this very session.
    return currentSource().filter(BoneGrowTool::reading)
        .flatMap(shown -> SESSIONS.ofCt(shown.seriesUID()))
        .filter(s -> s == session)
        .isPresent();
  }

  private static void written(SegWriteWorker done) {
    // The writer slot is freed first, so the next write can start.
    writer = null;
    GrowSession session = done.session();
    try {
      SegWriteWorker.Outcome outcome = done.get();
      // A session released while it was being written is skipped, and the queue moves on.
      if (!SESSIONS.holds(session)) {
        writeNext();
        return;
      }
      // The earlier SOP UID, so its styles can be cleared when the file changes.
      String oldSop = session.sopInstanceUID();
      // The session records which bones and which version the file holds.
      session.written(done.bones(), done.version(), outcome.sopInstanceUID());
      Attributes attributes = done.ct().attributes();
      // The temporary work follows whether a file was written.
      afterWrite(session, attributes == null ? null : attributes.getString(Tag.StudyInstanceUID),
          outcome.file() != null);
      if (oldSop != null && !oldSop.equals(outcome.sopInstanceUID())) {
        View3d.setSegmentStyles(oldSop, Map.of());
      }
      styleViews(session);
      // The explorer replaces the session's earlier file with the new one.
      EXPLORER.replace(done.ct().series(), session.segSeriesUID(), oldSop, outcome.file(),
          outcome.sopInstanceUID());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | java.util.concurrent.CancellationException e) {
      LOGGER.error("Writing the bones segmentation", e);
      // A Problem shows its own message; any other cause is quoted.
      warn(e.getCause() instanceof BoneExportWorker.Problem problem ? problem.getMessage()
          : String.format(Messages.getString("BoneGrowTool.failed"), e.getCause()));
    }

    // The session changed while the file was written: write it again
    if (session.version() != done.version() && isOwn(session, done.ct())) {
      // putIfAbsent keeps an earlier place in the queue.
      TO_WRITE.putIfAbsent(session, done.ct());
    }
    // The queue moves on after success or failure alike.
    writeNext();
    refreshLists();
  }

  /** The temporary-work key of a session. */
  private static String temporaryKey(GrowSession session) {
    // Keyed by the session's segmentation series UID.
    return "bones:" + session.segSeriesUID(); //$NON-NLS-1$
  }

  private static void writeNext() {
    // The oldest queued session is written first, as TO_WRITE keeps insertion order.
    if (!TO_WRITE.isEmpty()) {
      var next = TO_WRITE.entrySet().iterator().next();
      TO_WRITE.remove(next.getKey());
      write(next.getValue(), next.getKey());
    }
  }

  /* ---------- List ---------- */

  private static void refreshLists() {
    panels().forEach(BoneGrowTool::refreshList);
  }

  private void refreshList() {
    boneRows.removeAll();
    Optional<CtSource> ct = currentSource();
    // No CT or no session gives an empty list and a none row.
    List<Bone> bones = ct.map(BoneGrowTool::session).map(GrowSession::bones).orElse(List.of());
    if (bones.isEmpty()) {
      boneRows.add(GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(Messages.getString("BoneGrowTool.none"))));
    } else {
      GrowSession session = session(ct.get());
      // mm³ per voxel, for the volume in each row.
      double voxelMm3 = ct.get().grid().voxelVolumeMm3();
      // Parents above their fragments
      for (Bone bone : GrowSession.listOrder(bones)) {
        boneRows.add(boneRow(ct.get(), session, bone, voxelMm3));
      }
    }
    boneRows.revalidate();
    boneRows.repaint();
    // The notes are rebuilt after the rows, and then the buttons follow.
    refreshReview(ct.orElse(null), bones);
    showState();
  }

  /** How many dropped pieces are listed. */
  private int droppedShown = FindReview.PAGE;

  /** Whether a bones segmentation may be exported now, given which session writes it. */
  static ExportGate.Verdict exportVerdict(SpecialElementRegion seg, String ctSeriesUID, View3d view) {
    // The session writing the segmentation's series and the session of the CT are looked up
    // separately.
    String series = SegmentChoice.seriesUID(seg);
    GrowSession owner = series == null ? null : SESSIONS.writing(series).orElse(null);
    GrowSession ofCt = ctSeriesUID == null ? null : SESSIONS.ofCt(ctSeriesUID).orElse(null);
    Optional<CtSource> shown = Optional.empty();
    if (owner != null) {
      try {
        // The shown CT counts only when its session is the writing one.
        shown = Optional.of(source(view)).filter(ct -> session(ct) == owner);
      } catch (BoneExportWorker.Problem ignored) {
      }
    }
    // With no owner, it counts as on its CT.
    boolean onItsCt = owner == null || shown.map(ct -> isOwn(owner, ct)).orElse(false);
    // Off its CT while the shown CT is being read means the export must wait for an update.
    if (!onItsCt && shown.filter(BoneGrowTool::reading).isPresent()) {
      return ExportGate.Verdict.UPDATING;
    }
    ExportGate.Verdict v = ExportGate.check(series, SegmentChoice.sopUID(seg), owner, ofCt, onItsCt);
    // An export waiting for a write that nothing has queued starts that write
    if (v == ExportGate.Verdict.UPDATING && !owner.isWritten() && !writePending(owner)) {
      // A write is started only for the shown CT.
      shown.ifPresent(ct -> write(ct, owner));
    }
    return v;
  }

  private static boolean writePending(GrowSession session) {
    // True when this session is being written, is queued, or is waiting for the pause.
    return writer != null && writer.session() == session || TO_WRITE.containsKey(session)
        || WRITE_LATER.containsKey(session);
  }

  /** The partition overlay to draw, dropped once none of the bones belongs to its partition. */
  private static LiveBones.Overlay overlay(GrowSession session) {
    // With no partition chosen there is no overlay.
    FindNotes.Partition p = session.overlayPartition();
    if (p == null) {
      return null;
    }
    // The overlay stays only while some bone's provenance is that very partition; otherwise it is
    // switched off.
    boolean current = session.bones().stream()
        .anyMatch(b -> FindReview.provenance(b).filter(v -> v.partition() == p).isPresent());
    if (!current) {
      session.overlayPartition(null);
      return null;
    }
    return session.overlay();
  }

  /**
   * The review notes under the list: warnings, the open proposals, the held pieces of the selected
   * bone and the dropped pieces. Empty when there is nothing to say.
   */
  private void refreshReview(CtSource ct, List<Bone> bones) {
    reviewRows.removeAll();
    // With no CT the notes are left empty.
    if (ct != null) {
      GrowSession session = session(ct);
      double voxelMm3 = ct.grid().voxelVolumeMm3();
      // Bones not on this CT show only the ownership note, in the warning colour.
      if (!bones.isEmpty() && !isOwn(session, ct)) {
        reviewRows.add(note(notOwnKey(ct), "#d9822b")); //$NON-NLS-1$
        reviewRows.revalidate();
        reviewRows.repaint();
        return;
      }
      // Calculated bones warn, and those whose provenance was not kept add a second note.
      if (bones.stream().anyMatch(FindReview::calculated)) {
        reviewRows.add(note("BoneGrowTool.calculatedWarning", "#d9822b")); //$NON-NLS-1$ //$NON-NLS-2$
        if (bones.stream().filter(FindReview::calculated)
            .anyMatch(b -> FindReview.provenance(b).isEmpty())) {
          reviewRows.add(note("BoneGrowTool.provenanceNotKept", null)); //$NON-NLS-1$
        }
      }
      // The notes below need review to be enabled.
      if (FindReview.enabled()) {
        // The record's placement is noted unless it needs no note, in the warning colour when the
        // placement is not usable.
        String placed = recordPlacementKey(session.recordPlacement());
        if (placed != null) {
          reviewRows.add(note(placed,
              session.recordPlacement().usable() ? null : "#d9822b")); //$NON-NLS-1$
        }
        if (session.channelsSkipped() != OpenChannels.Skipped.NO) {
          reviewRows.add(note(channelsSkippedKey(session.channelsSkipped()), "#d9822b")); //$NON-NLS-1$
        }
        // A reviewed session notes the limits, with the Find's factor.
        if (session.reviewed()) {
          reviewRows.add(noteText(String.format(
              Messages.getString("BoneGrowTool.reviewLimits"), session.findFactor()))); //$NON-NLS-1$
        }
        // One row per open proposal.
        for (FindReview.Open o : FindReview.open(bones)) {
          reviewRows.add(partitionRow(ct, session, o, voxelMm3));
        }
        if (session.overlayPartition() != null) {
          reviewRows.add(note("BoneGrowTool.overlayLegend", null)); //$NON-NLS-1$
        }
        // Held pieces only for a single selected bone
        List<Bone> selected = session.selectedBones();
        // Held pieces are listed for a single selected bone only.
        if (selected.size() == 1) {
          heldRows(ct, session, selected.getFirst(), voxelMm3);
        }
        // Dropped pieces are listed last.
        droppedRows(ct, session, bones, voxelMm3);
      }
    }
    reviewRows.revalidate();
    reviewRows.repaint();
  }

  private static JPanel note(String key, String colour) {
    // The key's text, escaped and coloured; a null colour keeps the default.
    javax.swing.JLabel label = new javax.swing.JLabel(html(Messages.getString(key), colour));
    return GuiUtils.getFlowLayoutPanel(label);
  }

  /** A note of text already formatted. */
  private static JPanel noteText(String text) {
    return GuiUtils.getFlowLayoutPanel(new javax.swing.JLabel(html(text, null)));
  }

  private JPanel partitionRow(CtSource ct, GrowSession session, FindReview.Open o, double voxelMm3) {
    FindNotes.Partition p = o.partition();
    // The part names are joined with plus signs.
    String names = String.join(" + ", o.parts().stream().map(Bone::label).toList()); //$NON-NLS-1$
    // The joined volume is shown in cm³ (÷ 1000); assigned and unassigned volumes in mm³.
    javax.swing.JLabel text = new javax.swing.JLabel(html(String.format(
        Messages.getString(o.decision() == FindNotes.Decision.PROPOSED
            ? "BoneGrowTool.partitionRow" : "BoneGrowTool.partitionKeptRow"), //$NON-NLS-1$ //$NON-NLS-2$
        p.number(), names, p.joined().count() * voxelMm3 / 1000,
        p.assignedVoxels() * voxelMm3, p.unassignedVoxels() * voxelMm3), null));
    text.setToolTipText(html(Messages.getString("BoneGrowTool.calculatedWarning"), null));
    // The show button reads Off when this partition is the overlay being shown.
    JButton show = small(new JButton(Messages.getString(session.overlayPartition() == p
        ? "BoneGrowTool.overlayOff" : "BoneGrowTool.reviewShow"))); //$NON-NLS-1$ //$NON-NLS-2$
    show.addActionListener(e -> showPartition(ct, session, o));
    JButton join = small(new JButton(Messages.getString("BoneGrowTool.acceptJoin"))); //$NON-NLS-1$
    join.setToolTipText(Messages.getString("BoneGrowTool.acceptJoin.tip")); //$NON-NLS-1$
    join.addActionListener(e -> acceptPartition(ct, session, p));
    JPanel buttons = GuiUtils.getFlowLayoutPanel(show, join);
    // Keep apart is offered only for a proposal not yet decided.
    if (o.decision() == FindNotes.Decision.PROPOSED) {
      JButton apart = small(new JButton(Messages.getString("BoneGrowTool.keepApart"))); //$NON-NLS-1$
      apart.addActionListener(e -> keepApart(ct, session, p));
      buttons.add(apart);
    }
    return GuiUtils.getVerticalBoxLayoutPanel(GuiUtils.getFlowLayoutPanel(text), buttons);
  }

  /**
   * The pieces a bone holds, ten at a time; small ones only when all pieces are asked for. Also the
   * recorded pieces it does not share.
   */
  private void heldRows(CtSource ct, GrowSession session, Bone bone, double voxelMm3) {
    // A bone whose provenance was lost by editing gets a note first, then its unshared pieces,
    // then its held pieces.
    if (FindReview.provenanceLost(bone)) {
      reviewRows.add(note("BoneGrowTool.provenanceEdited", null)); //$NON-NLS-1$
    }
    unsharedRows(ct, session, bone, voxelMm3);
    List<FindReview.Held> held = session.held(bone);
    if (held.isEmpty()) {
      return;
    }
    // Unless all pieces are asked for, only the pieces FindReview lists by size are shown.
    List<FindReview.Held> listed = session.allPieces() ? held
        : held.stream().filter(h -> FindReview.listed(h, voxelMm3)).toList();
    // The title gives the bone, the total of held pieces and how many are not listed.
    javax.swing.JLabel title = new javax.swing.JLabel(html(String.format(
        Messages.getString("BoneGrowTool.heldTitle"), //$NON-NLS-1$
        bone.label(), held.size(), held.size() - listed.size()), null));
    title.setToolTipText(html(Messages.getString("BoneGrowTool.heldTitle.tip"), null));
    reviewRows.add(GuiUtils.getFlowLayoutPanel(title));
    JCheckBox all = new JCheckBox(Messages.getString("BoneGrowTool.allPieces"), session.allPieces());
    // Changing the option starts the list over at one page.
    all.addActionListener(e -> {
      session.allPieces(all.isSelected());
      heldShown = FindReview.PAGE;
      refreshList();
    });
    reviewRows.add(GuiUtils.getFlowLayoutPanel(all));
    if (bone.id() != heldBone) {
      heldBone = bone.id();
      heldShown = FindReview.PAGE; // another bone starts on its first ten
    }
    // Only the first heldShown rows; the rest come with the more button.
    for (FindReview.Held h : listed.subList(0, Math.min(heldShown, listed.size()))) {
      reviewRows.add(heldRow(ct, session, bone, h, voxelMm3));
    }
    if (listed.size() > heldShown) {
      JButton more = moreButton(listed.size() - heldShown);
      // Each press shows one page more.
      more.addActionListener(e -> {
        heldShown += FindReview.PAGE;
        refreshList();
      });
      reviewRows.add(GuiUtils.getFlowLayoutPanel(more));
    }
  }

  private JPanel heldRow(CtSource ct, GrowSession session, Bone bone, FindReview.Held h, double voxelMm3) {
    AttachedPieces.Share s = h.share();
    // A detached piece shows its gap in mm; a touching one shows only its volume.
    String kind = h.piece().detached()
        ? String.format(Messages.getString("BoneGrowTool.heldDetached"), //$NON-NLS-1$
            s.id(), h.mm3(voxelMm3), h.piece().gapMm())
        : String.format(Messages.getString("BoneGrowTool.heldTouching"), //$NON-NLS-1$
            s.id(), h.mm3(voxelMm3));
    // Where the recorded piece lies among the bones now
    FindReview.Recovery where = FindReview.recovery(session.bones(), s.whole());
    // The split note is added when rows or implants hold more of the recorded piece than this bone
    // does now, or when part of it lies in no row. For example, 100 voxels here and 130 in rows
    // leave 30 elsewhere.
    if (where.inBones() + where.inImplants() > h.now().count() || where.inNoRow() > 0) {
      kind += " " + heldSplit(where, h.now().count(), voxelMm3);
    }
    JLabel text = new JLabel(kind);
    JButton show = small(new JButton(Messages.getString("BoneGrowTool.reviewShow")));
    show.addActionListener(e -> showAt(ct, FindReview.centre(s.whole().mask())));
    JButton off = small(new JButton(Messages.getString("BoneGrowTool.takeOff")));
    off.addActionListener(e -> takeOff(ct, session, bone, s));
    return GuiUtils.getFlowLayoutPanel(text, show, off,
        recoverButton(ct, session, bone, s.id(), s.whole(), where));
  }

  /** Where a recorded piece lies now, in mm³: recorded, in other rows, in no row. */
  static String heldSplit(FindReview.Recovery where, long here, double voxelMm3) {
    // For example, 130 voxels recorded, 120 in bones with this bone's 100 among them, 10 in
    // implants and none in no row, on 0.25 mm³ voxels, give 32.5, 7.5 and 0 mm³.
    return String.format(Messages.getString("BoneGrowTool.heldSplit"), //$NON-NLS-1$
        where.recorded() * voxelMm3, (where.inBones() + where.inImplants() - here) * voxelMm3,
        where.inNoRow() * voxelMm3);
  }

  /** Whether the recover button brings back the whole piece or only a part of it. */
  static String recoverButtonText(FindReview.Recovery where) {
    // For example, 80 of 130 recorded voxels still in bones give the part text with 80 and 130.
    return where.whole() ? Messages.getString("BoneGrowTool.recoverPiece") //$NON-NLS-1$
        : String.format(Messages.getString("BoneGrowTool.recoverPart"), //$NON-NLS-1$
            where.inBones(), where.recorded());
  }

  /** The name of a recovered piece, by its piece id. */
  static String recoveredName(int pieceId, FindReview.Recovery got) {
    // A part is named with how many of the recorded voxels it got.
    return got.whole() ? String.format(Messages.getString("BoneGrowTool.recoveredName"), pieceId) //$NON-NLS-1$
        : String.format(Messages.getString("BoneGrowTool.recoveredPartName"), //$NON-NLS-1$
            pieceId, got.inBones(), got.recorded());
  }

  private JButton recoverButton(CtSource ct, GrowSession session, Bone bone, int pieceId,
      AutoSplit.Attached piece, FindReview.Recovery where) {
    JButton button = small(new JButton(recoverButtonText(where)));
    button.setToolTipText(where.whole()
        ? Messages.getString("BoneGrowTool.recoverPiece.tip") //$NON-NLS-1$
        : String.format(Messages.getString("BoneGrowTool.recoverPart.tip"), //$NON-NLS-1$
            where.recorded(), where.inBones(), where.inImplants(), where.inNoRow()));
    // Recovery runs against the bones as they are when the button is pressed.
    button.addActionListener(e -> recoverPiece(ct, session, bone, pieceId, piece));
    return button;
  }

  /** The first ten recorded pieces of the Find that this bone does not share, with show and recover. */
  private void unsharedRows(CtSource ct, GrowSession session, Bone bone, double voxelMm3) {
    // Needs a Find record on the session.
    Optional<FindRecord> record = session.findRecord();
    if (record.isEmpty()) {
      return;
    }
    List<FindReview.Unshared> more = FindReview.unshared(bone, record.get(), session.bones());
    // Only the first page is listed; there is no more button here.
    for (FindReview.Unshared u : more.subList(0, Math.min(FindReview.PAGE, more.size()))) {
      FindReview.Recovery where = FindReview.recovery(session.bones(), u.piece());
      JLabel text = new JLabel(String.format(Messages.getString("BoneGrowTool.heldUnshared"), //$NON-NLS-1$
          u.id(), u.now().count() * voxelMm3) + " " + heldSplit(where, u.now().count(), voxelMm3));
      JButton show = small(new JButton(Messages.getString("BoneGrowTool.reviewShow"))); //$NON-NLS-1$
      show.addActionListener(e -> showAt(ct, FindReview.centre(u.piece().mask())));
      reviewRows.add(GuiUtils.getFlowLayoutPanel(text, show,
          recoverButton(ct, session, bone, u.id(), u.piece(), where)));
    }
  }

  /** The pieces the Find dropped that no bone holds now, listed on request ten at a time. */
  private void droppedRows(CtSource ct, GrowSession session, List<Bone> bones, double voxelMm3) {
    // Only dropped pieces that no bone holds now.
    List<AutoSplit.Attached> dropped = FindReview.dropped(session.findDropped(), bones);
    if (dropped.isEmpty()) {
      return;
    }
    // The check box title counts them. Its state lives on the session, so it survives a rebuild of
    // the list.
    JCheckBox list = new JCheckBox(String.format(Messages.getString("BoneGrowTool.droppedTitle"), //$NON-NLS-1$
        dropped.size()), session.listDropped());
    list.setToolTipText(Messages.getString("BoneGrowTool.droppedTitle.tip")); //$NON-NLS-1$
    list.addActionListener(e -> {
      session.listDropped(list.isSelected());
      droppedShown = FindReview.PAGE;
      refreshList();
    });
    reviewRows.add(GuiUtils.getFlowLayoutPanel(list));
    // The rows show only while listing is on.
    if (!session.listDropped()) {
      return;
    }
    for (AutoSplit.Attached d : dropped.subList(0, Math.min(droppedShown, dropped.size()))) {
      // Volume in mm³, also handed to keepDropped.
      double mm3 = d.mask().count() * voxelMm3;
      JLabel text = new JLabel(String.format(Messages.getString("BoneGrowTool.droppedRow"), mm3)); //$NON-NLS-1$
      JButton show = small(new JButton(Messages.getString("BoneGrowTool.reviewShow"))); //$NON-NLS-1$
      show.addActionListener(e -> showAt(ct, FindReview.centre(d.mask())));
      JButton keep = small(new JButton(Messages.getString("BoneGrowTool.keepDropped"))); //$NON-NLS-1$
      keep.addActionListener(e -> keepDropped(ct, session, d, mm3));
      reviewRows.add(GuiUtils.getFlowLayoutPanel(text, show, keep));
    }
    // When more pieces remain than are shown, a button offers the next page.
    if (dropped.size() > droppedShown) {
      JButton more = moreButton(dropped.size() - droppedShown);
      more.addActionListener(e -> {
        droppedShown += FindReview.PAGE;
        refreshList();
      });
      reviewRows.add(GuiUtils.getFlowLayoutPanel(more));
    }
  }

  /** The button that lists up to ten more rows. */
  private static JButton moreButton(int left) {
    // Shows how many rows the next press adds, at most one page, and how many remain.
    return small(new JButton(String.format(Messages.getString("BoneGrowTool.heldMore"), //$NON-NLS-1$
        Math.min(FindReview.PAGE, left), left)));
  }

  private static void showAt(CtSource ct, int[] voxel) {
    // The voxel's position in LPS.
    double[] lps = ct.grid().voxelToLps(voxel[0], voxel[1], voxel[2]);
    org.joml.Vector3d p = new org.joml.Vector3d(lps[0], lps[1], lps[2]);
    // Only in a view showing this CT
    selectedView().filter(v -> v.getVolTexture().getVolume() == ct.volume())
        .ifPresent(view -> view.setSeedMarker(p));
    // The slices move to the point whether or not a 3D view shows the CT.
    SegExplorer.moveSlicesTo(ct.series(), p);
  }

  private static void showPartition(CtSource ct, GrowSession session, FindReview.Open o) {
    FindNotes.Partition p = o.partition();
    // Pressing show on the partition already shown switches the overlay off.
    if (session.overlayPartition() == p) {
      session.overlayPartition(null);
      styleViews(session);
      refreshLists();
      return;
    }
    session.overlayPartition(p);
    // The partition's parts become the selection.
    session.selected().clear();
    o.parts().forEach(b -> session.selected().add(b.id()));
    selectionChanged(session);
    // The view centres on the interface voxels when they are known, else on the last part.
    BoxMask where = p.interfaceVoxels() != null ? p.interfaceVoxels() : o.parts().getLast().mask();
    showAt(ct, FindReview.centre(where));
    // The overlay is drawn only on live bones
    if (!LiveBones.isLive(session)) {
      // Warns when the overlay cannot be drawn because the bones are not live.
      warn(Messages.getString("BoneGrowTool.overlayNotLive")); //$NON-NLS-1$
    }
  }

  private static void acceptPartition(CtSource ct, GrowSession session, FindNotes.Partition partition) {
    // Empty when the proposal no longer matches the bones.
    Optional<List<Bone>> after = FindReview.accept(session.bones(), partition);
    if (after.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.proposalGone")); //$NON-NLS-1$
      return;
    }
    if (apply(ct, session, after.get())) {
      status(Messages.getString("BoneGrowTool.proposalAccepted")); //$NON-NLS-1$
    }
  }

  private static void keepApart(CtSource ct, GrowSession session, FindNotes.Partition partition) {
    Optional<List<Bone>> after = FindReview.keepApart(session.bones(), partition);
    if (after.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.proposalGone")); //$NON-NLS-1$
      return;
    }
    // Keeping apart is reported in the warning colour.
    if (apply(ct, session, after.get())) {
      warn(Messages.getString("BoneGrowTool.proposalKeptApart")); //$NON-NLS-1$
    }
  }

  /** Start taking a held piece off its bone, unless the bone changed since the list was made. */
  private static void takeOff(CtSource ct, GrowSession session, Bone bone, AttachedPieces.Share share) {
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy")); //$NON-NLS-1$
      return;
    }
    // The bone must be the same object as when the list was made.
    if (session.bone(bone.id()).filter(b -> b == bone).isEmpty()) {
      warn(Messages.getString("BoneGrowTool.changedMeanwhile")); //$NON-NLS-1$
      return;
    }
    start(new TakeOffWorker(ct, bone, share));
  }

  /** A held piece was separated: it becomes a bone of its own, unless that would split the bone. */
  private static void tookOff(TakeOffWorker done, Optional<AttachedPieces.Separated> separated) {
    CtSource ct = done.ct();
    GrowSession session = session(ct);
    Bone bone = done.bone();
    // Checked again when the job ends.
    if (session.bone(bone.id()).filter(b -> b == bone).isEmpty()) {
      warn(Messages.getString("BoneGrowTool.changedMeanwhile")); //$NON-NLS-1$
      return;
    }
    // No separation, or nothing left of the bone, means nothing is taken off.
    if (separated.isEmpty() || separated.get().rest() == null) {
      warn(Messages.getString("BoneGrowTool.takeOffNothing")); //$NON-NLS-1$
      return;
    }
    // A take-off that would split the bone is refused.
    if (FindReview.splitsBone(separated.get())) {
      warn(Messages.getString("BoneGrowTool.takeOffSplits")); //$NON-NLS-1$
      return;
    }
    int id = session.newId();
    String label = String.format(Messages.getString("BoneGrowTool.takenOffName"), //$NON-NLS-1$
        done.share().id(), bone.label());
    // The piece gets a shade of its root bone's colour.
    java.awt.Color colour = fragmentColour(id, session, bone, separated.get().piece(), null, null);
    Optional<List<Bone>> after = FindReview.takeOff(session.bones(), bone, done.share(), separated.get(),
        id, label, colour);
    if (after.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.takeOffNothing")); //$NON-NLS-1$
      return;
    }
    // The new bone is selected before apply, so it is drawn selected.
    session.selected().clear();
    session.selected().add(id);
    if (apply(ct, session, after.get())) {
      // The message gives the piece and the loose voxels in mm³.
      double mm3 = ct.grid().voxelVolumeMm3();
      status(String.format(Messages.getString("BoneGrowTool.takenOff"), //$NON-NLS-1$
          label, bone.label(), separated.get().piece().count() * mm3, separated.get().loose() * mm3));
    }
  }

  /** Give a recorded piece back its own row, as far as the bones still hold it. */
  private static void recoverPiece(CtSource ct, GrowSession session, Bone bone, int pieceId,
      AutoSplit.Attached piece) {
    // No new row while a job runs.
    if (worker != null) {
      status(Messages.getString("BoneGrowTool.busy")); //$NON-NLS-1$
      return;
    }
    int id = session.newId();
    java.awt.Color colour = fragmentColour(id, session, bone, piece.mask(), null, null);
    // The recovery is measured before the edit, for the label and the message.
    FindReview.Recovery got = FindReview.recovery(session.bones(), piece);
    Optional<List<Bone>> after = FindReview.recover(session.bones(), piece, pieceId, id,
        r -> recoveredName(pieceId, r), colour);
    if (after.isEmpty()) {
      warn(Messages.getString("BoneGrowTool.takeOffNothing")); //$NON-NLS-1$
      return;
    }
    String label = recoveredName(pieceId, got);
    session.selected().clear();
    session.selected().add(id);
    if (apply(ct, session, after.get())) {
      double mm3 = ct.grid().voxelVolumeMm3();
      // A whole piece is reported in mm³. A part is reported in voxel counts, with the rows it
      // came from and what lies in implants or in no row.
      status(got.whole()
          ? String.format(Messages.getString("BoneGrowTool.recovered"), label, //$NON-NLS-1$
              got.inBones() * mm3, got.recorded() * mm3)
          : String.format(Messages.getString("BoneGrowTool.recoveredPart"), label, //$NON-NLS-1$
              got.inBones(), got.recorded(), String.join(", ", got.rows()), //$NON-NLS-1$
              got.inImplants(), got.inNoRow()));
    }
  }

  /** Keep a piece the Find dropped, as a bone of its own. */
  private static void keepDropped(CtSource ct, GrowSession session, AutoSplit.Attached piece, double mm3) {
    // Gone if some bone holds it now.
    if (FindReview.dropped(java.util.List.of(piece), session.bones()).isEmpty()) {
      warn(Messages.getString("BoneGrowTool.droppedGone")); //$NON-NLS-1$
      return;
    }
    int id = session.newId();
    String label = String.format(Messages.getString("BoneGrowTool.droppedName"), id); //$NON-NLS-1$
    // The colour comes from the session by id and mask, and the volume is passed on as listed.
    List<Bone> after = FindReview.keepDropped(session.bones(), piece, id, label, session.colorOf(id, piece.mask()), mm3);
    session.selected().clear();
    session.selected().add(id);
    if (apply(ct, session, after)) {
      status(String.format(Messages.getString("BoneGrowTool.droppedKept"), label)); //$NON-NLS-1$
    }
  }

  private JPanel boneRow(CtSource ct, GrowSession session, Bone bone, double voxelMm3) {
    javax.swing.JCheckBox shown = new javax.swing.JCheckBox();
    shown.setSelected(!bone.hidden());
    shown.setToolTipText(Messages.getString("BoneGrowTool.visible.tip"));
    // Unchecking hides the bone as an undoable edit.
    shown.addActionListener(e -> setHidden(ct, session, bone, !shown.isSelected()));

    JButton colour = small(new JButton(new ColorIcon(bone.color())));
    colour.setToolTipText(Messages.getString("BoneGrowTool.colour.tip"));
    colour.addActionListener(e -> recolour(ct, session, bone));

    // Label and volume in cm³.
    javax.swing.JLabel name = new javax.swing.JLabel(String.format(Messages.getString("BoneGrowTool.row"), //$NON-NLS-1$
        bone.label(), bone.volumeCm3(voxelMm3)));
    name.setToolTipText(Messages.getString("BoneGrowTool.rename.tip")); //$NON-NLS-1$

    // A bone joined across a border is marked, read from its description
    String about = bone.description() == null ? "" : bone.description();
    // The mark depends on this exact text, which found writes into the description of a bone
    // joined across a border.
    boolean joined = about.contains("joined across a border through solid bone"); //$NON-NLS-1$
    // The tooltip tells an automatic join apart from one made by hand.
    String joinedTip = Messages.getString(FindWorker.joined(bone)
        ? "BoneGrowTool.joinedMark.tip" : "BoneGrowTool.handJoinedMark.tip"); //$NON-NLS-1$ //$NON-NLS-2$
    if (joined) {
      name.setText(name.getText() + "  " + Messages.getString("BoneGrowTool.joinedMark")); //$NON-NLS-1$ //$NON-NLS-2$
      name.setToolTipText(joinedTip);
    }
    if (FindReview.calculated(bone)) {
      // Pending while the proposal is open; calculated once it is decided.
      boolean pending = FindReview.proposed(bone, session.bones());
      name.setText(name.getText()
          + "  " + Messages.getString(pending ? "BoneGrowTool.proposedMark" : //$NON-NLS-1$
          "BoneGrowTool.calculatedMark")); //$NON-NLS-1$
      String warning = Messages.getString("BoneGrowTool.calculatedWarning"); //$NON-NLS-1$
      // A joined, calculated bone shows both tips.
      name.setToolTipText(html(joined ? warning + " " + joinedTip : warning, null));
    }

    // The number of held pieces is added to the label.
    int pieces = session.held(bone).size();
    if (pieces > 0) {
      name.setText(name.getText()
          + "  " + String.format(Messages.getString("BoneGrowTool.holdsMark"), pieces)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Fragments are indented under their parent
    JPanel row = bone.parent() != 0
        ? GuiUtils.getFlowLayoutPanel(GuiUtils.boxHorizontalStrut(18), shown, colour, name)
        : GuiUtils.getFlowLayoutPanel(shown, colour, name);
    // Selected rows use the list selection colours, and hidden bones show greyed names.
    boolean selected = session.selected().contains(bone.id());
    if (selected) {
      row.setOpaque(true);
      row.setBackground(javax.swing.UIManager.getColor("List.selectionBackground"));
      name.setForeground(javax.swing.UIManager.getColor("List.selectionForeground"));
    }
    if (bone.hidden()) {
      name.setEnabled(false);
    }

    // A double click renames; a click selects, with a modifier key toggling
    MouseAdapter click = new MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent e) {
        // Swing reports a double click as a click with count 1 followed by one with count 2, so
        // the bone is selected before the rename dialog opens.
        if (e.getClickCount() == 2) {
          rename(ct, session, bone);
        } else {
          // Shift, Ctrl or Cmd toggles, unless the tool forces ADD or TAKE.
          select(session, bone, pickOf(e.isShiftDown() || e.isControlDown() || e.isMetaDown()));
        }
      }
    };
    // The name label has a tooltip, so it receives its own mouse events; the listener is added to
    // it as well as to the row.
    row.addMouseListener(click);
    name.addMouseListener(click);
    row.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.GRAY.darker()));
    return row;
  }

  private static void setHidden(CtSource ct, GrowSession session, Bone bone, boolean hidden) {
    // The current bone is used, so other changes made since the row was built stay.
    Optional<Bone> now = session.bone(bone.id());
    if (now.isPresent()) {
      apply(ct, session, session.replaced(bone.id(), now.get().withHidden(hidden), null));
    }
  }

  /** Open the segmentation section of the manual in the default browser. */
  private static void openHowTo(Component parent) {
    // Nothing opens when the manual has no such section.
    try {
      org.weasis.core.ui.util.AoHelp.manualSection("seg")
          .ifPresent(page -> GuiUtils.openInDefaultBrowser(parent, page.toUri()));
    } catch (IOException e) {
      LOGGER.error("Cannot open the manual", e);
    }
  }

  /**
   * Narrow margins for the many small buttons.
   */
  private static <B extends javax.swing.AbstractButton> B small(B button) {
    button.setMargin(new Insets(1, 4, 1, 4));
    return button;
  }

  private void rename(CtSource ct, GrowSession session, Bone bone) {
    // Editable: every known name can be chosen, and any other typed
    JComboBox<String> names = new JComboBox<>(BoneNames.labels().toArray(String[]::new));
    // Editable, so any typed name is accepted.
    names.setEditable(true);
    names.setMaximumRowCount(20);
    names.setSelectedItem(bone.label());

    int answer = JOptionPane.showConfirmDialog(WinUtil.getParentWindow(this),
        new Object[] { Messages.getString("BoneGrowTool.rename"), names }, BUTTON_NAME,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // The editor's item is read, so text typed but not committed still counts.
    Object chosen = names.getEditor().getItem();
    String label = chosen == null ? "" : chosen.toString().trim();

    Optional<Bone> now = session.bone(bone.id());
    // The bone is renamed only on OK, while it still exists, and with a non-empty label that
    // differs from its current one.
    if (answer == JOptionPane.OK_OPTION && now.isPresent() && !label.isEmpty()
        && !label.equals(now.get().label())) {
      apply(ct, session, session.replaced(bone.id(), now.get().withLabel(label), null));
    }
  }

  private void recolour(CtSource ct, GrowSession session, Bone bone) {
    // A cancelled chooser gives null, and an unchanged colour is ignored.
    Color chosen = JColorChooser.showDialog(WinUtil.getParentWindow(this), bone.label(), bone.color());
    Optional<Bone> now = session.bone(bone.id());
    if (chosen != null && now.isPresent() && !chosen.equals(now.get().color())) {
      apply(ct, session, session.replaced(bone.id(), now.get().withColor(chosen), null));
    }
  }

  /* ---------- Undo ---------- */

  private void followHistory() {
    View3d view = selectedView().orElse(null);
    // The listener moves with the selected view, so only one history is followed at a time.
    if (view != historyView) {
      if (historyView != null) {
        historyView.getEditHistory().removeListener(historyListener);
      }
      historyView = view;
      if (view != null) {
        view.getEditHistory().addListener(historyListener);
      }
    }
    refreshUndo();
  }

  private void refreshUndo() {
    // Restoring the whole volume needs only a view.
    View3d view = historyView;
    undoButton.setEnabled(view != null && view.getEditHistory().canUndo());
    redoButton.setEnabled(view != null && view.getEditHistory().canRedo());
    wholeButton.setEnabled(view != null);
  }

  /* ---------- Display ---------- */

  /** Follow the selected view: its look, its history and its bones. */
  private void viewChanged() {
    // The look, the undo buttons and the list follow the selected view.
    followDisplayType(selectedView().orElse(null));
    followHistory();
    refreshList();
  }

  private static void status(String message) {
    // Every panel shows the message; with no panel open it also goes to the 3D view.
    statusHtml = html(message, null);
    showStateEverywhere();
    showInView(message);
  }

  private static void warn(String message) {
    // Same as status, in the warning colour.
    statusHtml = html(message, "#d9822b");
    showStateEverywhere();
    showInView(message);
  }

  /** Show a message in the selected 3D view when no panel is open to show it. */
  private static void showInView(String message) {
    // Only a selected 3D pane shows it.
    if (!isPanelOpen() && EventManager.getInstance().getSelectedViewPane() instanceof View3d view) {
      view.showStatus(message);
    }
  }

  /** Whether one of the panels is visible and not minimized. */
  private static boolean isPanelOpen() {
    // Minimized or hidden panels do not count as open.
    return panels().stream().anyMatch(p -> p.dockable.isVisible()
        && p.dockable.getExtendedMode() != ExtendedMode.MINIMIZED);
  }

  private static String html(String text, String colour) {
    // & is escaped first, so the entities made after it are not escaped again.
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    String style = colour == null ? "" : "color:" + colour + ";";
    // A fixed body width of 230 px makes long text wrap in the narrow panel.
    return "<html><body style='width:230px;" + style + "'>" + escaped + "</body></html>";
  }

  /** A view was selected: follow it. */
  @Override
  public void changingViewContentEvent(SeriesViewerEvent event) {
    SeriesViewerEvent.EVENT e = event.getEventType();
    if (SeriesViewerEvent.EVENT.SELECT_VIEW.equals(e) || SeriesViewerEvent.EVENT.SELECT.equals(e)) {
      // A real selection of a view wins over a slice-matched one.
      sliceView = null;
      viewChanged();
    }
  }

  private static ExtendedMode savedMode() {
    // Normalized when last seen open, otherwise minimized; minimized is also the default on first
    // start.
    boolean docked = GuiUtils.getUICore().getLocalPersistence().getBooleanProperty(P_DOCKED_OPEN, false);
    return docked ? ExtendedMode.NORMALIZED
        : ExtendedMode.MINIMIZED;
  }

  /** Remember whether the docked panel is open, for the next start. */
  @Override
  protected void changeToolWindowAnchor(CLocation clocation) {
    var mode = dockable.getExtendedMode();
    // Only the open or minimized state of a visible panel is stored.
    if (dockable.isVisible() && (mode == ExtendedMode.NORMALIZED
        || mode == ExtendedMode.MINIMIZED)) {
      GuiUtils.getUICore().getLocalPersistence().putBooleanProperty(P_DOCKED_OPEN,
          mode == ExtendedMode.NORMALIZED);
    }
  }

  @FunctionalInterface
  private interface SelectionAction {
    /**
     * Receives the shown CT, its session and the selected bones.
     */
    void run(CtSource ct, GrowSession session, List<Bone> selected);
  }

  private record ColorIcon(java.awt.Color color) implements Icon {

    @Override
    public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
      // Fills the 14 px square with the colour and draws a dark border inside it.
      g.setColor(color);
      g.fillRect(x, y, getIconWidth(), getIconHeight());
      g.setColor(java.awt.Color.DARK_GRAY);
      g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
    }

    @Override
    public int getIconWidth() {
      return 14;
    }

    @Override
    public int getIconHeight() {
      return 14;
    }
  }
}
