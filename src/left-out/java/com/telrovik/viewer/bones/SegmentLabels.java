package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.surface.Box;
import com.telrovik.viewer.bones.surface.LabelSampler;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * The label map around one bone: {@code 0} nothing, {@code 1} this bone, {@code 2} any other
 * segment, cropped to {@link #boneBox()} grown by some margin.
 *
 * <p>The margin is in millimetres, so it means the same on every series.
 *
 * <p>The volume is read one slice at a time, in two passes, so a whole series is never held in
 * memory by this class.
 */
final class SegmentLabels implements LabelSampler {

  private final int x0;
  private final int y0;
  private final int z0;
  private final int sizeX;
  private final int sizeY;
  private final int sizeZ;
  /** x fastest then y then z; the values are {@code 0} nothing, {@code 1} this bone, {@code 2} another segment. */
  private final byte[] block;

  private final Box bone;

  // LPS = origin + basis * gridIndex   <=>   block index = basisInv * (LPS - origin) - block start.
  private final double ox;
  private final double oy;
  private final double oz;
  /**
   * The inverse basis is stored as scalars so labelAt needs no allocation.
   */
  private final double m00, m01, m02, m10, m11, m12, m20, m21, m22;

  private SegmentLabels(SegmentationVolume volume, int[] bounds, byte[] block, Box bone) {
    this.x0 = bounds[0];
    this.y0 = bounds[2];
    this.z0 = bounds[4];
    this.sizeX = bounds[1] - bounds[0] + 1;
    this.sizeY = bounds[3] - bounds[2] + 1;
    this.sizeZ = bounds[5] - bounds[4] + 1;
    this.block = block;
    this.bone = bone;

    Vector3d origin = volume.voxelToLps(0, 0, 0);
    // The columns are the LPS steps of one voxel along x, y and z; the inverse maps an LPS offset
    // back to voxel indices.
    Matrix3d basis =
        new Matrix3d(
                volume.voxelToLps(1, 0, 0).sub(origin),
                volume.voxelToLps(0, 1, 0).sub(origin),
                volume.voxelToLps(0, 0, 1).sub(origin))
            .invert();
    ox = origin.x;
    oy = origin.y;
    oz = origin.z;
    m00 = basis.m00();
    m01 = basis.m01();
    m02 = basis.m02();
    m10 = basis.m10();
    m11 = basis.m11();
    m12 = basis.m12();
    m20 = basis.m20();
    m21 = basis.m21();
    m22 = basis.m22();
  }

  /**
   * Labels the {@code boneSegment} voxels {@code 1} and those of every other {@code declared}
   * segment {@code 2}, cropped to the bone plus {@code marginMm}. Empty if no voxel holds the bone.
   */
  static Optional<SegmentLabels> extract(
      SegmentationVolume volume, Set<Integer> declared, int boneSegment, double marginMm) {
    // Both tables come from the same colour table, so an id's position means the same in each.
    boolean[] isBone = storageIds(volume, declared, id -> id == boneSegment);
    boolean[] isOther = storageIds(volume, declared, id -> id != boneSegment);
    SliceReader reader = new SliceReader(volume);
    Thread caller = Thread.currentThread();

    int[] bounds = boneRange(volume, reader, isBone, caller);
    if (bounds == null) {
      return Optional.empty();
    }
    // The bounds come from the whole volume first, so the margin is added around the bone's true
    // extent.
    int[] block = withMargin(volume, bounds, marginMm);

    byte[] labels = copyBlock(volume, reader, block, isBone, isOther, caller);
    // Only after the copy: a slice that could not be read is left blank by the copy.
    if (volume.isDisposed()) {
      throw new IllegalStateException("The segmentation volume was unloaded during the export");
    }
    return Optional.of(new SegmentLabels(volume, block, labels, boneBox(volume, bounds)));
  }

  /** The bone part of the crop. */
  Box boneBox() {
    return bone;
  }

  @Override
  public int labelAt(double x, double y, double z) {
    double dx = x - ox;
    double dy = y - oy;
    double dz = z - oz;
    // Nearest voxel.
    int i = (int) Math.round(m00 * dx + m10 * dy + m20 * dz) - x0;
    int j = (int) Math.round(m01 * dx + m11 * dy + m21 * dz) - y0;
    int k = (int) Math.round(m02 * dx + m12 * dy + m22 * dz) - z0;
    // Points outside the crop read as nothing.
    if (i < 0 || j < 0 || k < 0 || i >= sizeX || j >= sizeY || k >= sizeZ) {
      return 0;
    }
    // For sizeX 10, sizeY 20 and (i, j, k) = (3, 4, 2), the index is (2 * 20 + 4) * 10 + 3 = 443.
    return block[(k * sizeY + j) * sizeX + i];
  }

  /** Whether a storage id belongs to one of a set of segments. */
  private interface SegmentFilter {
    boolean accept(int segment);
  }

  /**
   * The stored ids of the segments the filter accepts, read from the alpha byte
   * ({@code 4i + 3}) of the table that {@link SegmentationVolume#buildSegmentColorLUT} builds.
   */
  private static boolean[] storageIds(
      SegmentationVolume volume, Set<Integer> declared, SegmentFilter segment) {
    Map<Integer, RegionAttributes> shown = new HashMap<>();
    for (int s : declared) {
      RegionAttributes a = new RegionAttributes(s, String.valueOf(s), Color.WHITE);
      a.setVisible(segment.accept(s));
      a.setInteriorOpacity(1.0f);
      shown.put(s, a);
    }
    byte[] lut = volume.buildSegmentColorLUT(shown);
    // Four bytes per table entry, so there are length / 4 ids; id 0 is never set and stays false.
    boolean[] ids = new boolean[lut.length / 4];
    for (int id = 1; id < ids.length; id++) {
      // A non-zero alpha marks an id whose segment was set visible above.
      ids[id] = lut[4 * id + 3] != 0;
    }
    return ids;
  }

  /** Reads single slices of the volume, stored with one or two bytes per voxel. */
  private static final class SliceReader {
    private final int sliceSize;
    private final boolean wide;

    SliceReader(SegmentationVolume volume) {
      this.sliceSize = volume.getSizeX() * volume.getSizeY();
      this.wide = volume.isShortMode();
    }

    ByteBuffer newBuffer() {
      // A new buffer per slice task, so parallel slices never share one; wide volumes use two
      // bytes per voxel.
      return ByteBuffer.allocate(wide ? 2 * sliceSize : sliceSize).order(ByteOrder.nativeOrder());
    }

    /** Reads slice {@code z} into the buffer; {@code false} when the slice could not be read. */
    boolean read(SegmentationVolume volume, int z, ByteBuffer buffer) {
      // Resets the position so the slice is written from the start of the buffer.
      buffer.clear();
      return volume.exportSliceInto(z, buffer);
    }

    int id(ByteBuffer buffer, int index) {
      // Masked to unsigned: up to 65535 for two-byte ids, 255 for one-byte ids.
      return wide ? buffer.getShort(2 * index) & 0xFFFF : buffer.get(index) & 0xFF;
    }
  }

  /**
   * The bone's voxel bounds as {@code {minX, maxX, minY, maxY, minZ, maxZ}}, or {@code null} if
   * there is none. Slices are read in parallel.
   */
  private static int[] boneRange(
      SegmentationVolume volume, SliceReader reader, boolean[] isBone, Thread caller) {
    int nx = volume.getSizeX();
    int ny = volume.getSizeY();
    return IntStream.range(0, volume.getSizeZ())
        .parallel()
        .mapToObj(
            z -> {
              checkCancelled(caller);
              ByteBuffer out = reader.newBuffer();
              if (!reader.read(volume, z, out)) {
                // An unreadable slice adds nothing to the bounds.
                return null;
              }
              int[] r = null;
              for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                  int id = reader.id(out, y * nx + x);
                  // Ids beyond the table belong to no accepted segment.
                  if (id < isBone.length && isBone[id]) {
                    // A slice's box has a fixed z, so grow only widens x and y.
                    r = r == null ? new int[] {x, x, y, y, z, z} : grow(r, x, y);
                  }
                }
              }
              return r;
            })
        .filter(r -> r != null)
        .reduce(SegmentLabels::union)
        .orElse(null);
  }

  private static int[] grow(int[] r, int x, int y) {
    r[0] = Math.min(r[0], x);
    r[1] = Math.max(r[1], x);
    r[2] = Math.min(r[2], y);
    r[3] = Math.max(r[3], y);
    return r;
  }

  private static int[] union(int[] a, int[] b) {
    return new int[] {
      Math.min(a[0], b[0]),
      Math.max(a[1], b[1]),
      Math.min(a[2], b[2]),
      Math.max(a[3], b[3]),
      Math.min(a[4], b[4]),
      Math.max(a[5], b[5])
    };
  }

  private static int[] withMargin(SegmentationVolume volume, int[] bound, double marginMm) {
    Vector3d origin = volume.voxelToLps(0, 0, 0);
    // The margin in voxels, rounded up: 5 mm at 0.7 mm spacing gives ceil(7.14) = 8 voxels. Each
    // side is then clamped to the volume.
    int mx = (int) Math.ceil(marginMm / volume.voxelToLps(1, 0, 0).distance(origin));
    int my = (int) Math.ceil(marginMm / volume.voxelToLps(0, 1, 0).distance(origin));
    int mz = (int) Math.ceil(marginMm / volume.voxelToLps(0, 0, 1).distance(origin));
    return new int[] {
      Math.max(0, bound[0] - mx),
      Math.min(volume.getSizeX() - 1, bound[1] + mx),
      Math.max(0, bound[2] - my),
      Math.min(volume.getSizeY() - 1, bound[3] + my),
      Math.max(0, bound[4] - mz),
      Math.min(volume.getSizeZ() - 1, bound[5] + mz)
    };
  }

  /** Copies the labels inside {@code box}, slices in parallel. */
  private static byte[] copyBlock(
      SegmentationVolume volume,
      SliceReader reader,
      int[] box,
      boolean[] isBone,
      boolean[] isOther,
      Thread caller) {
    int bx = box[1] - box[0] + 1;
    int by = box[3] - box[2] + 1;
    int bz = box[5] - box[4] + 1;
    // Java zeroes the array, so every voxel starts as 0, nothing.
    byte[] block = new byte[bx * by * bz];
    int nx = volume.getSizeX();
    IntStream.range(0, bz)
        .parallel()
        .forEach(
            k -> {
              checkCancelled(caller);
              ByteBuffer out = reader.newBuffer();
              if (!reader.read(volume, box[4] + k, out)) {
                return;
              }
              for (int j = 0; j < by; j++) {
                // row is the crop row's start in the slice; at is its start in the block.
                int row = (box[2] + j) * nx + box[0];
                int at = (k * by + j) * bx;
                for (int i = 0; i < bx; i++) {
                  int id = reader.id(out, row + i);
                  // Bone is tested first, so it takes precedence when an id counts as both.
                  if (id < isBone.length && isBone[id]) {
                    block[at + i] = 1;
                  } else if (id < isOther.length && isOther[id]) {
                    block[at + i] = 2;
                  }
                }
              }
            });
    return block;
  }

  /**
   * The box of the bone's outer voxel faces: each corner lies halfway between an outermost voxel
   * centre and the next voxel outwards.
   */
  private static Box boneBox(SegmentationVolume volume, int[] r) {
    double[] corners = new double[3 * 8];
    int n = 0;
    // Bits 0, 1 and 2 of c pick the low or high bound in x, y and z; c = 5 gives maxX, minY, maxZ.
    for (int c = 0; c < 8; c++) {
      int x = (c & 1) == 0 ? r[0] : r[1];
      int y = (c & 2) == 0 ? r[2] : r[3];
      int z = (c & 4) == 0 ? r[4] : r[5];
      // The step points outwards from the box, so the midpoint lands on the outer face.
      int sx = (c & 1) == 0 ? -1 : 1;
      int sy = (c & 2) == 0 ? -1 : 1;
      int sz = (c & 4) == 0 ? -1 : 1;
      Vector3d p = volume.voxelToLps(x, y, z);
      Vector3d q = volume.voxelToLps(x + sx, y + sy, z + sz);
      p.add(q).mul(0.5);
      corners[n++] = p.x;
      corners[n++] = p.y;
      corners[n++] = p.z;
    }
    return Box.around(corners);
  }

  private static void checkCancelled(Thread caller) {
    // Checks the caller's flag, not the pool thread's, and leaves it set; the exception ends the
    // whole stream.
    if (caller.isInterrupted()) {
      throw new CancellationException();
    }
  }
}
