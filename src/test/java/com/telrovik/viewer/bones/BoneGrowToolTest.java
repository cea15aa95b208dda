/*
 * Drives the bones panel end to end without a window. open loads a series into a View3DContainer
 * registered with UICore, waits for its volume texture, sizes the 3D view at ZOOM pixels per voxel
 * and asks BoneGrowToolFactory for the panel. Tests then press panel buttons by their displayed
 * text, click voxel centres through dispatched mouse events and draw strokes on a separate View2d.
 * Results are read from the static BoneGrowTool state keyed by the series UID: the sessions, the
 * write queues and the status. Every touch of Swing goes through onEdt, which runs a task on the
 * event thread and waits, and because background work finishes later, waitFor polls a condition
 * there every 20 ms for up to one minute. Each test closes its series in finally, which, as the
 * last test shows, drops the session and the live segmentation.
 */
package com.telrovik.viewer.bones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.util.UICore;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.viewer2d.View2d;
import org.weasis.dicom.viewer3d.View3DContainer;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * The bones panel's jobs as the start joins them: the CT open in the 3D viewer, the panel the
 * factory offers, its buttons pressed and the view clicked (mouse events through the panel's
 * picker), without a window.
 */
class BoneGrowToolTest {

  /** View pixels per voxel: voxel (x, y) lies at view point (8x + 4, 8y + 4). */
  private static final int ZOOM = 8;

  @Test
  void offeredForCtNotMrAndFindWritesTheNamedBonesAsSeg(@TempDir Path dir) throws Exception {
    // An 8 × 8 × 4 MR of constant value 100: the factory offers no panel for it.
    DicomSeries mr = TestCt.load(dir.resolve("mr"), "MR", 8, 8, 4, 1, 1, (x, y, z) -> 100);
    assertNull(new BoneGrowToolFactory().createInstance(properties(mr)));
    Open ct = open(TestCt.load(dir.resolve("ct")));
    try {
      // The bones must be found, and their SEG written and loaded, before the live segmentation
      // and the saved file can be checked.
      find(ct);
      written(ct);
      List<Bone> bones = bones(ct);
      assertEquals(List.of("Bone 1", "Bone 2"), bones.stream().map(Bone::label).toList());
      assertNotEquals(bones.get(0).color(), bones.get(1).color());
      // Find returns each block exactly: 2880 voxels for A and 2400 for B.
      assertEquals(List.of((long) TestCt.voxels(TestCt.A), (long) TestCt.voxels(TestCt.B)),
          bones.stream().map(b -> b.mask().count()).toList());
      assertTrue(LiveSegmentation.of(ct.uid()).isPresent());
      assertTrue(BoneGrowTool.savedBones(ct.uid()).isPresent());
    } finally {
      close(ct);
    }
  }

  @Test
  void aNewStartOffersTheSavedBonesAndReopensThem(@TempDir Path dir) throws Exception {
    Open first = open(TestCt.load(dir.resolve("ct")));
    find(first);
    written(first);
    // Each bone is reduced to its label plus voxel count, so "Bone 1" with 2880 voxels gives "Bone
    // 12880", for comparison with the reopened bones.
    List<String> found = bones(first).stream().map(b -> b.label() + b.mask().count()).toList();
    // Closing first drops the session, so the bones seen later can only come from the saved SEG.
    close(first);

    // A fresh model is loaded with the same CT files together with the SEG written earlier, so the
    // series keeps its UID and first.uid() finds it again.
    DicomModel model = new DicomModel();
    TestCt.load(model, dir.resolve("ct").toFile(),
        BoneGrowTool.savedBones(first.uid()).orElseThrow().file().toFile());
    Open again = open((DicomSeries) model.getSeriesNode(first.uid()));
    try {
      BoneGrowTool.SavedBones saved = BoneGrowTool.savedBones(again.uid()).orElseThrow();
      assertEquals(2, saved.segments());
      // The worker is built on the event thread, and its result gives the saved segments and
      // anchors that openedSaved restores, also on that thread.
      SegLoadWorker load = onEdt(() -> new SegLoadWorker(CtSource.of(again.view()), saved.file()));
      load.execute();
      SegLoadWorker.Loaded loaded = load.get(1, TimeUnit.MINUTES);
      onEdt(() -> {
        BoneGrowTool.openedSaved(load, loaded.saved(), loaded.anchors());
        return null;
      });
      // Labels and counts must match those found before closing, in the same order.
      assertEquals(found, bones(again).stream().map(b -> b.label() + b.mask().count()).toList());
    } finally {
      close(again);
    }
  }

  @Test
  void growsOneBoneFromAClickedSeedWithinTheRange(@TempDir Path dir) throws Exception {
    Open ct = open(TestCt.load(dir.resolve("ct")));
    try {
      // Preview is a toggle: the second press turns the threshold preview off again.
      press(ct, "BoneGrowTool.preview");
      assertTrue(ct.view().isPreviewingThreshold());
      press(ct, "BoneGrowTool.preview");
      assertFalse(ct.view().isPreviewingThreshold());

      // x = 45 is past the 40 columns of the test CT, so the pick hits no voxel and the status
      // reports the missed text.
      click(ct, 45, 15, 7); // off the image
      assertEquals(Messages.getString("BoneGrowTool.missed"), text(BoneGrowTool.selfStatus()));
      press(ct, "BoneGrowTool.new");
      // x = 20 falls in the gap between A (x 4–15) and B (x 24–35). The expected status is the
      // seedOutOfRange text formatted with 180.0, 3000.0 and 0.0, and waitFor is needed because it
      // arrives after the click.
      click(ct, 20, 15, 7); // soft tissue, 0 HU
      waitFor(() -> BoneGrowTool.selfStatus().contains(
          String.format(Messages.getString("BoneGrowTool.seedOutOfRange"), 180.0, 3000.0, 0.0)));
      // (28, 15, 7) lies inside B, so growing from it yields one bone of exactly B's 2400 voxels.
      click(ct, 28, 15, 7); // bone B
      waitFor(() -> bones(ct).size() == 1);
      press(ct, "BoneGrowTool.new");
      Bone grown = bones(ct).getFirst();
      assertEquals("Right hip bone", grown.label());
      assertEquals(TestCt.voxels(TestCt.B), grown.mask().count());
    } finally {
      close(ct);
    }
  }

  @Test
  void selectionHideJoinAndDeleteAreUndoneAndRedone(@TempDir Path dir) throws Exception {
    Open ct = open(TestCt.load(dir.resolve("ct")));
    try {
      find(ct);
      // (8, 15, 7) lies inside A, which Find labels Bone 1.
      click(ct, 8, 15, 7);
      assertEquals(List.of("Bone 1"), selected(ct));
      press(ct, "BoneGrowTool.hide");
      assertTrue(bones(ct).getFirst().hidden());
      press(ct, "BoneGrowTool.undo");
      assertFalse(bones(ct).getFirst().hidden());
      press(ct, "BoneGrowTool.redo");
      assertTrue(bones(ct).getFirst().hidden());
      // Show all clears the hidden flag without going through undo.
      press(ct, "BoneGrowTool.showAll");
      assertFalse(bones(ct).getFirst().hidden());

      // Select A, add it, select B, add it: both are then in the selection that Join merges into
      // one bone.
      click(ct, 8, 15, 7);
      press(ct, "BoneGrowTool.add");
      click(ct, 28, 15, 7);
      press(ct, "BoneGrowTool.add");
      press(ct, "BoneGrowTool.join");
      assertEquals(1, bones(ct).size());
      press(ct, "BoneGrowTool.undo");
      assertEquals(2, bones(ct).size());
      press(ct, "BoneGrowTool.redo");
      assertEquals(1, bones(ct).size());
      // Delete removes the joined bone, and one undo brings it back.
      press(ct, "BoneGrowTool.delete");
      assertTrue(bones(ct).isEmpty());
      press(ct, "BoneGrowTool.undo");
      assertEquals(1, bones(ct).size());
    } finally {
      close(ct);
    }
  }

  @Test
  void eraseSplitBrushSmoothAndCutChangeTheBones(@TempDir Path dir) throws Exception {
    Open ct = open(TestCt.load(dir.resolve("ct")));
    try {
      find(ct);
      click(ct, 8, 15, 7);
      press(ct, "BoneGrowTool.add");
      click(ct, 28, 15, 7);
      press(ct, "BoneGrowTool.add");
      press(ct, "BoneGrowTool.join");
      // Erase: a click on the part of the bone to take away.
      press(ct, "BoneGrowTool.erase");
      // With erase on, the click on B's part takes it away, leaving A's 2880 voxels; the count is
      // polled because the change comes later.
      click(ct, 28, 15, 7);
      waitFor(() -> bones(ct).getFirst().mask().count() == TestCt.voxels(TestCt.A));
      // Erase is switched off, then undo restores the joined bone for the split.
      press(ct, "BoneGrowTool.erase");
      press(ct, "BoneGrowTool.undo");
      // Split: a click on the part to take off, then on the part it leaves.
      press(ct, "BoneGrowTool.split");
      // The first click picks B's part to take off and the second A's part to keep; the two
      // resulting bones come back ordered A then B.
      click(ct, 28, 15, 7);
      click(ct, 8, 15, 7);
      waitFor(() -> bones(ct).size() == 2);
      assertEquals(List.of((long) TestCt.voxels(TestCt.A), (long) TestCt.voxels(TestCt.B)),
          bones(ct).stream().map(b -> b.mask().count()).toList());

      // Paint soft tissue onto bone A (Dense off), rub it off again, smooth what is left.
      click(ct, 8, 15, 7);
      // Dense is toggled off before painting so the brush can lay soft tissue onto the bone; it is
      // toggled back on before smoothing.
      press(ct, "BoneGrowTool.dense");
      press(ct, "BoneGrowTool.paint");
      // x = 17 is soft tissue just past A's edge at x = 15, so painting there grows the mask
      // beyond 2880.
      click(ct, 17, 15, 7);
      long painted = bones(ct).getFirst().mask().count();
      assertTrue(painted > TestCt.voxels(TestCt.A));
      press(ct, "BoneGrowTool.rub");
      // Rubbing at x = 16, next to the paint, takes voxels off again.
      click(ct, 16, 15, 7);
      Bone rubbed = bones(ct).getFirst();
      assertTrue(rubbed.mask().count() < painted);
      press(ct, "BoneGrowTool.rub");
      press(ct, "BoneGrowTool.dense");
      press(ct, "BoneGrowTool.smooth");
      // Smoothing gives the bone a different mask object, so the test waits until the mask is no
      // longer the one held before.
      waitFor(() -> bones(ct).getFirst().mask() != rubbed.mask());

      // Cut bone B in two along a line drawn across it on a slice.
      press(ct, "BoneGrowTool.cut");
      // On slice 7 the drag runs leftwards from x = 38 to x = 21 along y = 15, right across B (x
      // 24–35). The cut turns B into two bones, giving three in all.
      stroke(ct, 7, 38, 21, 15);
      press(ct, "BoneGrowTool.cut");
      assertEquals(3, bones(ct).size());
    } finally {
      close(ct);
    }
  }

  @Test
  void theFindReviewJoinsKeepsApartTakesOffRecoversAndKeepsPieces(@TempDir Path dir)
      throws Exception {
    // An 80 × 80 × 60 CT of 1 mm voxels whose HU come from review.
    Open ct = open(TestCt.load(dir.resolve("ct"), "CT", 80, 80, 60, 1, 1,
        BoneGrowToolTest::review));
    try {
      find(ct);
      // The chip bone (with its chip), and the two plates proposed for a join.
      assertEquals(3, bones(ct).size());
      // The chip bone is listed first and holds its 21 × 26 × 36 = 19656-voxel block plus the 4 ×
      // 4 × 4 = 64-voxel chip.
      assertEquals(21 * 26 * 36 + 64, bones(ct).getFirst().mask().count());
      // Accepting the proposed join merges the two plates, leaving two bones.
      press(ct, "BoneGrowTool.acceptJoin");
      assertEquals(2, bones(ct).size());
      press(ct, "BoneGrowTool.undo");
      // Once the join is undone, Keep apart reports the proposalKeptApart text.
      press(ct, "BoneGrowTool.keepApart");
      assertEquals(Messages.getString("BoneGrowTool.proposalKeptApart"),
          text(BoneGrowTool.selfStatus()));
      press(ct, "BoneGrowTool.undo");

      // (60, 20, 27) lies inside the chip bone's box, so the click selects that bone.
      click(ct, 60, 20, 27);
      press(ct, "BoneGrowTool.takeOff");
      // Take off moves the 64-voxel chip into its own bone, making four bones and leaving the
      // first with 19656 voxels.
      waitFor(() -> bones(ct).size() == 4);
      assertTrue(bones(ct).stream().anyMatch(b -> b.mask().count() == 64));
      assertEquals(21 * 26 * 36, bones(ct).getFirst().mask().count());
      press(ct, "BoneGrowTool.undo");
      click(ct, 60, 20, 27);
      // Recover piece makes a bone of the chip, named with the recoveredName text and number 1.
      press(ct, "BoneGrowTool.recoverPiece");
      String recovered = String.format(Messages.getString("BoneGrowTool.recoveredName"), 1);
      assertTrue(bones(ct).stream()
          .anyMatch(b -> b.label().equals(recovered) && b.mask().count() == 64));
      press(ct, "BoneGrowTool.undo");

      // The argument does not start with "BoneGrowTool.", so press uses the formatted droppedTitle
      // text as is. Keep dropped then adds the 3 × 3 × 3 = 27-voxel speck as a bone.
      press(ct, String.format(Messages.getString("BoneGrowTool.droppedTitle"), 1));
      press(ct, "BoneGrowTool.keepDropped");
      assertTrue(bones(ct).stream().anyMatch(b -> b.mask().count() == 27));
    } finally {
      close(ct);
    }
  }

  @Test
  void closingTheSeriesReleasesItsBones(@TempDir Path dir) throws Exception {
    Open ct = open(TestCt.load(dir.resolve("ct")));
    find(ct);
    // The session exists while the series is open, and after close it is gone along with the live
    // segmentation.
    assertTrue(BoneGrowTool.SESSIONS.ofCt(ct.uid()).isPresent());
    close(ct);
    assertTrue(BoneGrowTool.SESSIONS.ofCt(ct.uid()).isEmpty());
    assertTrue(LiveSegmentation.of(ct.uid()).isEmpty());
  }

  // ---- the program's pieces as the start joins them

  /** A CT open in the 3D viewer with the bones panel the factory offers for it. */
  private record Open(DicomSeries series, View3DContainer viewer, View3d view, BoneGrowTool panel) {
    String uid() {
      // The series UID is the key for the static sessions and segmentations.
      return TagD.getTagValue(series, Tag.SeriesInstanceUID, String.class);
    }
  }

  /**
   * HU of a CT for the Find review, 1 mm voxels: two plates meeting over a layer that is part
   * joint (50 HU), part weak bridge (250 HU); a bone with a 4 mm chip 3 mm off its side; a 3 mm
   * speck far from every bone.
   */
  private static int review(int x, int y, int z) {
    // Two plates share the box x, y 5–44, z 21–31, and the layer z = 26 divides them.
    if (in(x, y, z, 5, 44, 5, 44, 21, 31)) {
      if (z == 26) {
        // In that layer x ≤ 16 is the 50 HU joint and the rest is the 250 HU bridge.
        return x <= 16 ? 50 : 250;
      }
      // Each plate is a 400 HU core under a two-voxel 1400 HU shell.
      return in(x, y, z, 7, 42, 7, 42, 23, 29) ? 400 : 1400;
    }
    // The chip bone occupies the box 50–70, 8–33, 10–45, which is 21 × 26 × 36 voxels, with a 700
    // HU core inside a 1400 HU shell.
    if (in(x, y, z, 50, 70, 8, 33, 10, 45)) {
      return in(x, y, z, 52, 68, 10, 31, 12, 43) ? 700 : 1400;
    }
    // The chip is 4 × 4 × 4 voxels at x 74–77, three voxels past the bone's x = 70; the speck is 3
    // × 3 × 3 at x 10–12, y 68–70, z 48–50; both are 1000 HU.
    if (in(x, y, z, 74, 77, 18, 21, 25, 28) || in(x, y, z, 10, 12, 68, 70, 48, 50)) {
      return 1000;
    }
    // Soft tissue at 40 HU fills the body box 2–77, 2–77, 2–57, and outside it is air at -1000 HU.
    return in(x, y, z, 2, 77, 2, 77, 2, 57) ? 40 : -1000;
  }

  private static boolean in(int x, int y, int z, int... box) {
    // The box is given as x0, x1, y0, y1, z0, z1, with bounds inclusive.
    return TestCt.in(box, x, y, z);
  }

  /** The text of a status without its markup. */
  private static String text(String html) {
    // Every tag is removed and the rest trimmed, so "<html><b>x</b></html>" becomes "x".
    return html.replaceAll("<[^>]*>", "").trim();
  }

  private static Hashtable<String, Object> properties(MediaSeries<?> series) {
    Hashtable<String, Object> properties = new Hashtable<>();
    // The series is passed under the MediaSeries class name as key.
    properties.put(MediaSeries.class.getName(), series);
    return properties;
  }

  private static Open open(DicomSeries series) throws Exception {
    // The viewer is created and registered with UICore on the event thread.
    View3DContainer viewer = onEdt(() -> {
      View3DContainer v = new View3DContainer(series);
      UICore.getInstance().addViewer(v);
      return v;
    });
    View3d view = (View3d) viewer.getImagePanels().getFirst();
    // The volume texture appears after the viewer exists, so the test polls for it.
    waitFor(() -> view.getVolTexture() != null);
    return onEdt(() -> {
      // Sizing the view to volume size × ZOOM, 320 × 256 for the test CT, makes one voxel span
      // ZOOM pixels, the mapping mouse() assumes.
      view.setSize(view.getVolTexture().getVolume().getSizeX() * ZOOM,
          view.getVolTexture().getVolume().getSizeY() * ZOOM);
      return new Open(series, viewer, view,
          (BoneGrowTool) new BoneGrowToolFactory().createInstance(properties(series)));
    });
  }

  /** Closes the viewer and the series, as the explorer's Close series does. */
  private static void close(Open ct) throws Exception {
    onEdt(() -> {
      // Both the viewer and the series are closed; the last test checks that this releases the
      // bones.
      UICore.getInstance().closeViewer(ct.viewer());
      ((DicomModel) ct.series().getTagValue(TagW.ExplorerModel)).removeSeries(ct.series());
      return null;
    });
    // The event queue runs tasks in order, so waiting on an empty task lets everything the close
    // queued run first.
    onEdt(() -> null);
  }

  /** Presses Find and waits until the bones are found. */
  private static void find(Open ct) throws Exception {
    press(ct, "BoneGrowTool.find");
    // Find runs in the background, and selfIdle turns true once it is done for this view.
    waitFor(() -> BoneGrowTool.selfIdle(ct.view()));
  }

  /** Waits until the bones are written and their SEG is loaded into the explorer. */
  private static void written(Open ct) throws Exception {
    // Writing is done once no writer runs, both write queues are empty and the hidden series
    // manager lists a SEG referencing this CT's UID.
    waitFor(() -> BoneGrowTool.writer == null && BoneGrowTool.TO_WRITE.isEmpty()
        && BoneGrowTool.WRITE_LATER.isEmpty()
        && HiddenSeriesManager.getInstance().reference2Series.containsKey(ct.uid()));
  }

  private static List<Bone> bones(Open ct) {
    // Gives an empty list when the series has no session, as after close.
    return call(() -> BoneGrowTool.SESSIONS.ofCt(ct.uid()).map(GrowSession::bones)
        .orElse(List.of()));
  }

  private static List<String> selected(Open ct) {
    return call(() -> BoneGrowTool.SESSIONS.ofCt(ct.uid()).orElseThrow().selectedBones()
        .stream().map(Bone::label).toList());
  }

  /** Presses the panel's last button (or box) showing the message of the key. */
  private static void press(Open ct, String key) throws Exception {
    // Keys with the BoneGrowTool. prefix are looked up in Messages; any other string is taken as
    // the button text itself.
    String text = key.startsWith("BoneGrowTool.") ? Messages.getString(key) : key;
    onEdt(() -> {
      List<AbstractButton> buttons = new ArrayList<>();
      collect(ct.panel(), AbstractButton.class, buttons);
      // When several buttons share the text, reduce keeps the last, and no match throws.
      // doClick(0) fires without a press delay.
      buttons.stream().filter(b -> text.equals(b.getText())).reduce((a, b) -> b).orElseThrow()
          .doClick(0);
      return null;
    });
    // Flushes the events the click queued.
    onEdt(() -> null);
  }

  /** A left click on voxel (x, y) of slice z in the 3D view. */
  private static void click(Open ct, int x, int y, int z) throws Exception {
    onEdt(() -> {
      // The 3D view shows slice z, so the click's (x, y) picks a voxel of that slice.
      ct.view().setSlice(z);
      mouse(ct.view(), MouseEvent.MOUSE_PRESSED, x, y);
      mouse(ct.view(), MouseEvent.MOUSE_RELEASED, x, y);
      return null;
    });
    // The view answers the pick later on the event thread.
    onEdt(() -> null);
    // A second empty task lets a task queued during the first round run too.
    onEdt(() -> null);
  }

  /** A left drag on a slice view of image z from pixel (x0, y) to (x1, y). */
  private static void stroke(Open ct, int z, int x0, int x1, int y) throws Exception {
    onEdt(() -> {
      // A separate 2D view of the same series and image z, sized like the 3D view, so the same
      // ZOOM mapping turns (x, y) into pixels.
      View2d slice = new View2d();
      slice.setSeries(ct.series());
      slice.setImage(ct.series().getMedias(null, null).get(z));
      slice.setSize(ct.view().getWidth(), ct.view().getHeight());
      mouse(slice, MouseEvent.MOUSE_PRESSED, x0, y);
      // x counts down, so the stroke goes leftwards from x0 to x1, one voxel per step, and needs
      // x0 ≥ x1.
      for (int x = x0; x >= x1; x--) {
        mouse(slice, MouseEvent.MOUSE_DRAGGED, x, y);
      }
      mouse(slice, MouseEvent.MOUSE_RELEASED, x1, y);
      return null;
    });
    onEdt(() -> null);
  }

  private static void mouse(JComponent view, int id, int x, int y) {
    // Press and drag carry the button-1 down mask and the release carries none. Voxel x = 8 maps
    // to pixel 8 × 8 + 4 = 68, the voxel's centre.
    view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
        x * ZOOM + ZOOM / 2, y * ZOOM + ZOOM / 2, 1, false, MouseEvent.BUTTON1));
  }

  private static <T> void collect(Component c, Class<T> type, List<T> out) {
    // A depth-first walk over the component tree, root included, collects every component of the
    // type.
    if (type.isInstance(c)) {
      out.add(type.cast(c));
    }
    if (c instanceof Container k) {
      for (Component child : k.getComponents()) {
        collect(child, type, out);
      }
    }
  }

  private static void waitFor(BooleanSupplier condition) throws Exception {
    // The deadline is one minute ahead; each check runs on the event thread through call, and a
    // miss waits 20 ms.
    long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
    while (!call(condition::getAsBoolean)) {
      // Fails the test with "timed out" once the deadline passes.
      assertTrue(System.nanoTime() < end, "timed out");
      Thread.sleep(20);
    }
  }

  private static <T> T call(Callable<T> task) {
    // Checked exceptions from onEdt become IllegalStateException, so call fits in lambdas and
    // streams.
    try {
      return onEdt(task);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static <T> T onEdt(Callable<T> task) throws Exception {
    // On the event thread the task runs directly, because queuing it and waiting would block the
    // very thread that must run it.
    if (SwingUtilities.isEventDispatchThread()) {
      return task.call();
    }
    FutureTask<T> f = new FutureTask<>(task);
    // The task is queued behind all pending events; get waits at most one minute and wraps a
    // failure of the task in ExecutionException.
    SwingUtilities.invokeLater(f);
    return f.get(1, TimeUnit.MINUTES);
  }
}
