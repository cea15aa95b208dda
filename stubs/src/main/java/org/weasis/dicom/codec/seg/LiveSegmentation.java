package org.weasis.dicom.codec.seg;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.joml.Vector3d;
import org.weasis.dicom.viewer2d.mpr.Volume;

/**
 * Stand-in for the host's in-memory segmentations drawn over a CT series while they are edited:
 * one live label volume per CT series (it replaces the saved segmentation series it names), and
 * one overlay per CT series drawn on top of everything. The views read the registry when they
 * draw; whoever changes it tells the views.
 */
public final class LiveSegmentation {

  /** The patient position (LPS, mm) of a voxel of the label volume. */
  @FunctionalInterface
  public interface VoxelToLps {
    Vector3d at(int x, int y, int z);
  }

  private static final Map<String, LiveSegmentation> LIVE = new ConcurrentHashMap<>();
  private static final Map<String, LiveSegmentation> OVERLAYS = new ConcurrentHashMap<>();

  private final String seriesUID;
  private final String segSeriesUID;
  private final SegmentationVolume volume;

  /**
   * @param seriesUID the CT series drawn on
   * @param segSeriesUID the saved segmentation series this one stands for, or null
   * @param voxelToLps the position of a label voxel (the stand-in's views use the label volume's
   *     own geometry, which is the same)
   */
  public LiveSegmentation(String seriesUID, String segSeriesUID, SegmentationVolume volume,
      VoxelToLps voxelToLps) {
    this(seriesUID, segSeriesUID, volume, voxelToLps, null);
  }

  /** As the other constructor, for labels made over {@code source} (not needed by the stand-in). */
  public LiveSegmentation(String seriesUID, String segSeriesUID, SegmentationVolume volume,
      VoxelToLps voxelToLps, Volume<?, ?> source) {
    this.seriesUID = seriesUID;
    this.segSeriesUID = segSeriesUID;
    this.volume = volume;
  }

  public static void register(LiveSegmentation live) {
    LIVE.put(live.seriesUID, live);
  }

  public static void unregister(String seriesUID) {
    if (seriesUID != null) {
      LIVE.remove(seriesUID);
    }
  }

  public static Optional<LiveSegmentation> of(String seriesUID) {
    return seriesUID == null ? Optional.empty() : Optional.ofNullable(LIVE.get(seriesUID));
  }

  public static void registerOverlay(LiveSegmentation overlay) {
    OVERLAYS.put(overlay.seriesUID, overlay);
  }

  public static Optional<LiveSegmentation> overlayOf(String seriesUID) {
    return seriesUID == null ? Optional.empty() : Optional.ofNullable(OVERLAYS.get(seriesUID));
  }

  public static void unregisterOverlay(String seriesUID) {
    if (seriesUID != null) {
      OVERLAYS.remove(seriesUID);
    }
  }

  public String segSeriesUID() {
    return segSeriesUID;
  }

  public SegmentationVolume volume() {
    return volume;
  }

}
