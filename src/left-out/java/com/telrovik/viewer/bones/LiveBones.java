package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BitVolume;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * Shows the grown bones as colored regions (the selected ones in the selection color) in the 3D view.
 * The bone masks are read out of the grid they were grown on and written into the volume's own label
 * grid. The source grid does not need to be the volume's grid; a map between the two is built once per
 * session and checked before use.
 */
final class LiveBones {

  private static final Logger LOGGER = LoggerFactory.getLogger(LiveBones.class);
  // Regions are created with headroom, so new bone ids get a region without recreating the label
  // volume; past the headroom the volume is recreated.
  private static final int SPARE = 32;
  private static final float OPACITY = 0.2f;

  private static final Map<GrowSession, LiveBones> BY_SESSION = new HashMap<>();

  private final String seriesUID;
  private final String segSeriesUID;
  private final Volume<?, ?> volume;
  private final GridMap map;
  private SegmentationVolume labels;
  private Map<Integer, RegionAttributes> regions;
  private final Map<Integer, BoxMask> shown = new HashMap<>();

  /**
   * Volume Z range whose label slices changed, for the view to refresh. The range is empty (nothing
   * to refresh) when {@code z0 > z1}.
   */
  record Change(int z0, int z1) {

    boolean labels() {
      return z0 <= z1;
    }
  }

  private LiveBones(String seriesUID, String segSeriesUID, Volume<?, ?> volume, GridMap map) {
    this.seriesUID = seriesUID;
    this.segSeriesUID = segSeriesUID;
    this.volume = volume;
    this.map = map;
  }

  /** Brings the view in line with the session, mapping the source grid into the volume grid on
   * first use. An empty optional means there is nothing to show live: either there are no bones and
   * nothing was shown, or the grids cannot be reconciled, in which case the reason is logged. */
  static Optional<Change> sync(CtSource ct, GrowSession session, Color selectedColor) {
    LiveBones live = BY_SESSION.get(session);
    // Compared by identity: only the exact volume instance the labels were built on is reused.
    if (live != null && live.volume != ct.volume()) {
      // The session's volume was replaced; start over on the new one.
      live.dispose();
      BY_SESSION.remove(session);
      live = null;
    }
    if (session.bones().isEmpty()) {
      if (live != null) {
        live.dispose();
        BY_SESSION.remove(session);
        // The labels just released may still be on screen, so the whole volume is reported for
        // refresh.
        return Optional.of(new Change(0, ct.volume().getSizeZ() - 1));
      }
      return Optional.empty();
    }
    if (live == null) {
      GridMap map = GridMap.of(ct.grid(), ct.volume());
      if (map == null) {
        LOGGER.info(
            "Bones are shown from the SEG file: the CT grid is not the 3D volume grid ({})",
            GridMap.describe(ct.grid(), ct.volume()));
        return Optional.empty();
      }
      live = new LiveBones(ct.seriesUID(), session.segSeriesUID(), ct.volume(), map);
      BY_SESSION.put(session, live);
    }
    return Optional.of(live.update(session.bones(), session.selected(), selectedColor));
  }

  /** Drops the session's live segmentation, if there is one. */
  static void release(GrowSession session) {
    LiveBones live = BY_SESSION.remove(session);
    if (live != null) live.dispose();
  }

  static int liveCount() {
    return BY_SESSION.size();
  }

  static boolean isLive(GrowSession session) {
    return BY_SESSION.containsKey(session);
  }

  private Change update(List<Bone> bones, Set<Integer> selected, Color selectedColor) {
    int maxId = bones.stream().mapToInt(Bone::id).max().orElse(0);
    // The painted volume-Z range, starting empty (min > max). A new region set starts dirty all the
    // way through so the old labels are flushed too; otherwise the diff widens it over the volume Zs
    // it touches.
    int[] dirty = {Integer.MAX_VALUE, Integer.MIN_VALUE};
    // A new grid is needed on first use or when a bone id exceeds the grid's regions; it gets
    // SPARE regions of headroom, e.g. max id 5 gives regions 1 to 37, so ids up to 37 reuse this
    // grid.
    if (labels == null || maxId > labels.maxSegmentNumber()) {
      create(maxId + SPARE);
      dirty[0] = 0;
      dirty[1] = volume.getSizeZ() - 1;
    }
    Map<Integer, Bone> byId = new LinkedHashMap<>();
    for (Bone b : bones) byId.put(b.id(), b);
    // Diff on mask identity: a removed bone is cleared, a bone with a new mask loses the cells its
    // new mask no longer covers.
    for (Map.Entry<Integer, BoxMask> e : List.copyOf(shown.entrySet())) {
      Bone now = byId.get(e.getKey());
      if (now == null) {
        clear(e.getValue(), null, e.getKey(), dirty);
        shown.remove(e.getKey());
      } else if (now.mask() != e.getValue()) {
        // Only the cells the new mask drops are cleared; the stamp below then writes only the
        // cells the old mask lacked, so shared cells are never touched.
        clear(e.getValue(), now.mask(), e.getKey(), dirty);
      }
    }
    for (Bone b : bones) {
      BoxMask was = shown.get(b.id());
      if (was != b.mask()) {
        stamp(b.mask(), was, b.id(), dirty);
        shown.put(b.id(), b.mask());
      }
    }
    // A region without a bone hides; its labels were already cleared above.
    for (Map.Entry<Integer, RegionAttributes> e : regions.entrySet()) {
      RegionAttributes r = e.getValue();
      Bone b = byId.get(e.getKey());
      if (b == null) {
        r.setVisible(false);
      } else {
        r.setLabel(b.label());
        r.setVisible(!b.hidden());
        // Selection overrides the bone's own color.
        r.setColor(selected.contains(b.id()) ? selectedColor : b.color());
      }
    }
    // With nothing painted, dirty stays at MAX_VALUE and MIN_VALUE, so labels() is false.
    return new Change(dirty[0], dirty[1]);
  }

  /** Replaces the label grid; the shown masks were bound to the old one and get restamped onto it.
   * The caller widens the next dirty range to the whole volume, so the old grid's content goes away
   * with this. */
  private void create(int capacity) {
    SegmentationVolume old = labels;
    regions = new LinkedHashMap<>();
    // Ids start at 1; clear writes 0, so 0 marks a voxel without a bone.
    for (int id = 1; id <= capacity; id++) {
      RegionAttributes r = new RegionAttributes(id, "Bone " + id, Color.WHITE);
      r.setInteriorOpacity(OPACITY);
      r.setVisible(false); // only regions carrying a bone paint; starts empty
      regions.put(id, r);
    }
    Vector3i size = volume.getSize();
    labels = new SegmentationVolume(size.x, size.y, size.z, new Vector3d(volume.getPixelRatio()),
        volume.getVolumeOrigin(), volume.getVolumeAxisX(), volume.getVolumeAxisY(),
        volume.getVolumeAxisZ(), regions, true);
    labels.retain(); // held until dispose or the next create
    // With shown emptied, every bone's previous mask reads as null in update, so each mask is
    // stamped whole onto the new grid.
    shown.clear();
    LiveSegmentation.register(new LiveSegmentation(seriesUID, segSeriesUID, labels,
        (x, y, z) -> volume.voxelToLps(x, y, z, new Vector3d())));
    // The old grid is released only after the new one is built and registered.
    if (old != null) old.release(); // the new grid replaces it
  }

  private void dispose() {
    LiveSegmentation.unregister(seriesUID);
    if (labels != null) {
      labels.release();
      labels = null;
    }
    shown.clear();
  }

  private void stamp(BoxMask mask, BoxMask except, int id, int[] dirty) {
    forEachVoxel(mask, except, dirty, (x, y, z) -> labels.setLabel(x, y, z, id));
  }

  private void clear(BoxMask mask, BoxMask except, int id, int[] dirty) {
    forEachVoxel(mask, except, dirty, (x, y, z) -> {
      // A voxel is cleared only while it still carries this id, so a cell since labelled by
      // another bone keeps that label.
      if (labels.hasLabel(x, y, z, id)) labels.setLabel(x, y, z, 0);
    });
  }

  /** Walks a mask's set voxels, skipping those the {@code except} mask also contains, and applies the
   * action at the mapped volume voxel. Widens dirty over the volume Zs of the voxels acted on. */
  private void forEachVoxel(BoxMask mask, BoxMask except, int[] dirty, VoxelAction action) {
    VoxelBox box = mask.box();
    BitVolume bits = mask.bits();
    int[] src = new int[3];
    int[] dst = new int[3];
    for (int z = 0; z < box.sizeZ(); z++) {
      // Skip empty slices.
      if (bits.countSlice(z) == 0) continue;
      for (int y = 0; y < box.sizeY(); y++) {
        for (int x = 0; x < box.sizeX(); x++) {
          if (!bits.get(x, y, z)) continue;
          src[0] = box.x0() + x;
          src[1] = box.y0() + y;
          src[2] = box.z0() + z;
          // Both masks are in source-grid coordinates, so the test runs before mapping.
          if (except != null && except.contains(src[0], src[1], src[2])) continue;
          map.apply(src, dst);
          action.at(dst[0], dst[1], dst[2]);
          // Widen the repaint range over the mapped volume Zs.
          if (dst[2] < dirty[0]) dirty[0] = dst[2];
          if (dst[2] > dirty[1]) dirty[1] = dst[2];
        }
      }
    }
  }

  /**
   * A voxel map from the source grid into the volume grid, sampled from the two coordinate systems
   * themselves: a voxel's LPS from {@link CtGrid#voxelToLps}, the inverse from the volume's
   * {@link Volume#lpsToVoxel}. The validation checks that each source axis steps one volume voxel,
   * that both corners of the source grid land inside the volume, and that the far corner lands where
   * the map says it does.
   */
  record GridMap(double[][] m, double[] origin) {

    /** {@code dst = round(origin + m * src)}. */
    void apply(int[] src, int[] dst) {
      for (int t = 0; t < 3; t++) {
        // Math.round rounds halves up, so 2.5 maps to 3 and -0.5 to 0.
        dst[t] = (int) Math.round(
            origin[t] + m[t][0] * src[0] + m[t][1] * src[1] + m[t][2] * src[2]);
      }
    }

    /** @return the map, or {@code null} when the grids are not congruent within sub-voxel error */
    static GridMap of(CtGrid grid, Volume<?, ?> volume) {
      int[] n = {grid.columns(), grid.rows(), grid.sliceCount()};
      double[] o = toVoxel(grid, volume, 0, 0, 0);
      double[][] m = new double[3][3];
      for (int i = 0; i < 3; i++) {
        int[] step = new int[3];
        step[i] = 1;
        double[] p = toVoxel(grid, volume, step[0], step[1], step[2]);
        double length = 0;
        for (int t = 0; t < 3; t++) {
          // Column i is the volume-voxel displacement of one source step along axis i.
          m[t][i] = p[t] - o[t];
          length += m[t][i] * m[t][i];
        }
        // A source step must be one volume voxel long; a little float error still passes.
        if (Math.abs(Math.sqrt(length) - 1.0) > 0.05) return null;
      }
      GridMap map = new GridMap(m, o);
      int[] far = {n[0] - 1, n[1] - 1, n[2] - 1};
      double[] p = toVoxel(grid, volume, far[0], far[1], far[2]);
      int[] size = {volume.getSizeX(), volume.getSizeY(), volume.getSizeZ()};
      int[] mapped = new int[3];
      // Both corners must land inside the volume, allowing one voxel of slack on each side.
      for (int[] corner : new int[][] {{0, 0, 0}, far}) {
        map.apply(corner, mapped);
        for (int t = 0; t < 3; t++) {
          // Mapped corners may lie from -1 to size on each axis.
          if (mapped[t] < -1 || mapped[t] > size[t]) return null;
        }
      }
      // The far corner mapped linearly must meet its sampled position within sub-voxel error.
      map.apply(far, mapped);
      for (int t = 0; t < 3; t++) {
        // The mapped value is rounded, so up to 0.5 of the gap is rounding; a drift of 0.1 voxel
        // or less between the linear map and the sampled far corner always passes.
        if (Math.abs(p[t] - mapped[t]) > 0.6) return null;
      }
      return map;
    }

    /** Endpoint coordinates for the log when the grids cannot be reconciled. */
    static String describe(CtGrid grid, Volume<?, ?> volume) {
      int[] n = {grid.columns(), grid.rows(), grid.sliceCount()};
      return String.format(
          "CT %dx%dx%d, volume %dx%dx%d, (0,0,0)->%s (1,0,0)->%s (0,1,0)->%s (0,0,1)->%s far->%s",
          n[0], n[1], n[2], volume.getSizeX(), volume.getSizeY(), volume.getSizeZ(),
          Arrays.toString(toVoxel(grid, volume, 0, 0, 0)),
          Arrays.toString(toVoxel(grid, volume, 1, 0, 0)),
          Arrays.toString(toVoxel(grid, volume, 0, 1, 0)),
          Arrays.toString(toVoxel(grid, volume, 0, 0, 1)),
          Arrays.toString(toVoxel(grid, volume, n[0] - 1, n[1] - 1, n[2] - 1)));
    }

    private static double[] toVoxel(CtGrid grid, Volume<?, ?> volume, int x, int y, int z) {
      double[] lps = grid.voxelToLps(x, y, z);
      Vector3d v = volume.lpsToVoxel(new Vector3d(lps[0], lps[1], lps[2]), new Vector3d());
      return new double[] {v.x, v.y, v.z};
    }
  }

  @FunctionalInterface
  private interface VoxelAction {
    void at(int x, int y, int z);
  }
}
