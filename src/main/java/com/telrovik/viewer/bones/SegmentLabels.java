package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.surface.Box;
import com.telrovik.viewer.bones.surface.LabelSampler;
import com.telrovik.viewer.bones.surface.SurfaceCoverage;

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
 * The sampled segmentation, at full resolution, for one export: one byte per voxel, whose ones
 * mark the segment's voxels and whose twos mark the other declared segments.
 *
 * <p>The stored mask is copied here one slice at a time, limited to the segment's bounding box
 * widened by a margin.
 */
final class SegmentLabels implements LabelSampler {

  /** The segment's own key, and the key of the rest of what is drawn with it. */
  static final byte OWN = 1;

  static final byte OTHER = 2;

  /**
   * The block holds the inclusive voxel range x0..x0+sizeX-1 (and likewise y, z), with x varying
   * fastest, then y, then z.
   */
  private final int x0, y0, z0, sizeX, sizeY, sizeZ;
  private final byte[] block;
  private final Box bone;
  private final double ox, oy, oz;
  private final double m00, m01, m02, m10, m11, m12, m20, m21, m22;
  private final Vector3d ex, ey, ez;

  /**
   * range is {minX, maxX, minY, maxY, minZ, maxZ} in voxel indices, both ends inclusive.
   */
  private SegmentLabels(SegmentationVolume volume, int[] range, byte[] block, Box bone) {
    this.x0 = range[0];
    this.y0 = range[2];
    this.z0 = range[4];
    this.sizeX = range[1] - range[0] + 1;
    this.sizeY = range[3] - range[2] + 1;
    this.sizeZ = range[5] - range[4] + 1;
    this.block = block;
    this.bone = bone;

    // The steps of one voxel along each index, as LPS vectors. Inverting the matrix with these as
    // columns maps an LPS offset from the origin back to fractional voxel indices.
    var o = volume.voxelToLps(0, 0, 0);
    ex = volume.voxelToLps(1, 0, 0).sub(o);
    ey = volume.voxelToLps(0, 1, 0).sub(o);
    ez = volume.voxelToLps(0, 0, 1).sub(o);
    var inv = new Matrix3d(ex, ey, ez).invert();
    ox = o.x;
    oy = o.y;
    oz = o.z;
    // JOML names elements column first, so m10 is column 1, row 0. labelAt dots row r of the
    // inverse with the offset to get index r.
    m00 = inv.m00();
    m01 = inv.m01();
    m02 = inv.m02();
    m10 = inv.m10();
    m11 = inv.m11();
    m12 = inv.m12();
    m20 = inv.m20();
    m21 = inv.m21();
    m22 = inv.m22();
  }

  /**
   * Samples a segmentation: finds the segment's bounding box, then copies that box widened by the
   * margin.
   *
   * @param marginMm how far past the segment's bounds to keep, in millimetres
   * @return the sample, or nothing when the segment holds no voxels in the file
   */
  static Optional<SegmentLabels> extract(
      SegmentationVolume volume, Set<Integer> declared, int segment, double marginMm) {
    // The two tables are disjoint by filter: the segment's storage ids, and those of every other
    // declared segment.
    var bones = storageIds(volume, declared, id -> id == segment);
    var others = storageIds(volume, declared, id -> id != segment);
    var slices = new SliceReader(volume);
    // The calling thread is captured because the parallel passes run on pool threads, and only the
    // caller's interrupt flag signals cancellation.
    var thread = Thread.currentThread();

    var found = boneRange(volume, slices, bones, thread);
    // No voxel of the segment in any readable slice.
    if (found == null) return Optional.empty();
    var range = withMargin(volume, found, marginMm);

    // The block covers the widened range, but the box below uses the unwidened one.
    var block = copyBlock(volume, slices, range, bones, others, thread);
    // A slice that fails to read is left as zeros. If the volume was unloaded meanwhile, the block
    // may be incomplete, so it is rejected rather than returned.
    if (volume.isDisposed()) {
      throw new IllegalStateException("The segmentation volume was unloaded during the export");
    }
    return Optional.of(new SegmentLabels(volume, range, block, boneBox(volume, found)));
  }

  /** A box around the segment's voxels, in patient (LPS) coordinates. */
  Box boneBox() {
    return bone;
  }

  /** Visits the centre of each of the segment's own voxels, in patient (LPS) coordinates. */
  void forEachBoneVoxel(SurfaceCoverage.Centre sink) {
    for (int z = 0; z < sizeZ; z++) {
      for (int y = 0; y < sizeY; y++) {
        for (int x = 0; x < sizeX; x++) {
          if (block[(z * sizeY + y) * sizeX + x] != OWN) continue;
          // Block indices plus the block's start give the volume's voxel indices.
          double i = x0 + x, j = y0 + y, k = z0 + z;
          sink.at(
              ox + i * ex.x + j * ey.x + k * ez.x,
              oy + i * ex.y + j * ey.y + k * ez.y,
              oz + i * ex.z + j * ey.z + k * ez.z);
        }
      }
    }
  }

  /**
   * @return the key of the nearest voxel: 1 for the segment, 2 for another declared segment, 0
   *     otherwise or outside the copied block
   */
  @Override
  public int labelAt(double x, double y, double z) {
    double px = x - ox, py = y - oy, pz = z - oz;
    // Rounding picks the nearest voxel centre, since centres sit at whole indices. Subtracting the
    // start makes the index block-local.
    int i = (int) Math.round(m00 * px + m10 * py + m20 * pz) - x0;
    int j = (int) Math.round(m01 * px + m11 * py + m21 * pz) - y0;
    int k = (int) Math.round(m02 * px + m12 * py + m22 * pz) - z0;
    // Points outside the copied block read 0, even where the volume holds a label.
    if (i < 0 || j < 0 || k < 0 || i >= sizeX || j >= sizeY || k >= sizeZ) return 0;
    return block[(k * sizeY + j) * sizeX + i];
  }

  // === Colour storage ===

  private interface SegmentFilter {
    boolean accept(int segment);
  }

  /** Which storage ids the shown segments are written under, read off as the ids that end up drawn. */
  private static boolean[] storageIds(
      SegmentationVolume volume, Set<Integer> declared, SegmentFilter shown) {
    Map<Integer, RegionAttributes> segments = new HashMap<>();
    for (int id : declared) {
      var a = new RegionAttributes(id, String.valueOf(id), Color.WHITE);
      a.setVisible(shown.accept(id));
      a.setInteriorOpacity(1.0f);
      segments.put(id, a);
    }
    // Only the filtered segments are visible, at full opacity. An entry whose fourth byte is
    // non-zero therefore marks a storage id that draws one of them.
    byte[] lut = volume.buildSegmentColorLUT(segments);
    // Four bytes per entry: a 1024-byte table gives 256 ids.
    boolean[] ids = new boolean[lut.length / 4];
    // Id 0 is never counted, whatever the table says.
    for (int i = 1; i < ids.length; i++) {
      ids[i] = lut[4 * i + 3] != 0;
    }
    return ids;
  }

  // === Reading the stored slices ===

  /** Reads slices of the stored mask, stored as one or two bytes per voxel. */
  private static final class SliceReader {

    private final int sliceSize;
    private final boolean wide;

    SliceReader(SegmentationVolume volume) {
      sliceSize = volume.getSizeX() * volume.getSizeY();
      wide = volume.isShortMode();
    }

    ByteBuffer newBuffer() {
      // getShort in id reads in this buffer's order, so it must match the order the slice is
      // written in.
      return ByteBuffer.allocate(wide ? 2 * sliceSize : sliceSize).order(ByteOrder.nativeOrder());
    }

    boolean read(SegmentationVolume volume, int slice, ByteBuffer buffer) {
      // Resets position and limit so the read fills the buffer from the start.
      buffer.clear();
      return volume.exportSliceInto(slice, buffer);
    }

    /** @return the storage id of the voxel at the given position within the slice */
    int id(ByteBuffer slice, int pixel) {
      // Absolute reads, so the buffer's position is irrelevant. Ids are unsigned: 0..255, or
      // 0..65535 when wide.
      return wide ? slice.getShort(2 * pixel) & 0xffff : Byte.toUnsignedInt(slice.get(pixel));
    }
  }

  // === Passes ===

  private static int[] boneRange(
      SegmentationVolume volume, SliceReader slices, boolean[] bones, Thread thread) {
    int sizeX = volume.getSizeX(), sizeY = volume.getSizeY();
    // Each slice gets its own buffer, so parallel slices share no mutable state.
    return IntStream.range(0, volume.getSizeZ()).parallel()
        .mapToObj(
            z -> {
              checkCancelled(thread);
              var buffer = slices.newBuffer();
              // An unreadable slice adds nothing to the range.
              if (!slices.read(volume, z, buffer)) return null;
              int[] r = null;
              for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                  int id = slices.id(buffer, y * sizeX + x);
                  // Ids past the end of the table count as neither segment.
                  if (id < bones.length && bones[id]) {
                    // The first hit seeds the box with this z as both bounds. grow only widens x
                    // and y, since z is fixed within a slice.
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

  /**
   * Mutates and returns r.
   */
  private static int[] grow(int[] r, int x, int y) {
    r[0] = Math.min(r[0], x);
    r[1] = Math.max(r[1], x);
    r[2] = Math.min(r[2], y);
    r[3] = Math.max(r[3], y);
    return r;
  }

  /**
   * Builds a new array, leaving both inputs untouched, so the reduction may combine partial boxes
   * in any order.
   */
  private static int[] union(int[] a, int[] b) {
    return new int[] {
      Math.min(a[0], b[0]), Math.max(a[1], b[1]),
      Math.min(a[2], b[2]), Math.max(a[3], b[3]),
      Math.min(a[4], b[4]), Math.max(a[5], b[5])
    };
  }

  private static int[] withMargin(SegmentationVolume volume, int[] r, double marginMm) {
    var o = volume.voxelToLps(0, 0, 0);
    // The margin in voxels, rounded up per axis: 5 mm at 0.8 mm spacing gives ceil(6.25) = 7
    // voxels, then clamped to the volume.
    int mx = (int) Math.ceil(marginMm / volume.voxelToLps(1, 0, 0).distance(o));
    int my = (int) Math.ceil(marginMm / volume.voxelToLps(0, 1, 0).distance(o));
    int mz = (int) Math.ceil(marginMm / volume.voxelToLps(0, 0, 1).distance(o));
    return new int[] {
      Math.max(0, r[0] - mx), Math.min(volume.getSizeX() - 1, r[1] + mx),
      Math.max(0, r[2] - my), Math.min(volume.getSizeY() - 1, r[3] + my),
      Math.max(0, r[4] - mz), Math.min(volume.getSizeZ() - 1, r[5] + mz)
    };
  }

  private static byte[] copyBlock(
      SegmentationVolume volume, SliceReader slices, int[] r, boolean[] bones, boolean[] others,
      Thread thread) {
    int bx = r[1] - r[0] + 1, by = r[3] - r[2] + 1, bz = r[5] - r[4] + 1;
    byte[] block = new byte[bx * by * bz];
    int sizeX = volume.getSizeX();
    // Each z writes only its own disjoint rows of the block, so no locking is needed.
    IntStream.range(0, bz).parallel()
        .forEach(
            z -> {
              checkCancelled(thread);
              var buffer = slices.newBuffer();
              if (!slices.read(volume, r[4] + z, buffer)) return;
              for (int y = 0; y < by; y++) {
                // Index of the row's first copied voxel within the full slice.
                int base = (r[2] + y) * sizeX + r[0];
                int out = (z * by + y) * bx;
                for (int x = 0; x < bx; x++) {
                  int id = slices.id(buffer, base + x);
                  // OWN is tested first, so an id marked in both tables becomes OWN. Unmatched
                  // voxels stay 0.
                  if (id < bones.length && bones[id]) {
                    block[out + x] = OWN;
                  } else if (id < others.length && others[id]) {
                    block[out + x] = OTHER;
                  }
                }
              }
            });
    return block;
  }

  /**
   * The bounds of the segment's voxels at their outer edges, each corner taken halfway to the next
   * voxel outward, in patient (LPS) coordinates.
   */
  private static Box boneBox(SegmentationVolume volume, int[] r) {
    double[] corners = new double[24];
    int n = 0;
    for (int c = 0; c < 8; c++) {
      // Bit 0, 1, 2 of c picks the min or max bound on x, y, z. The neighbour is one voxel further
      // out on each axis, so the midpoint lies half a voxel outside. For c = 0 that is between
      // (minX,minY,minZ) and (minX-1,minY-1,minZ-1).
      int x = (c & 1) == 0 ? r[0] : r[1];
      int y = (c & 2) == 0 ? r[2] : r[3];
      int z = (c & 4) == 0 ? r[4] : r[5];
      int sx = (c & 1) == 0 ? -1 : 1, sy = (c & 2) == 0 ? -1 : 1, sz = (c & 4) == 0 ? -1 : 1;
      var p = volume.voxelToLps(x, y, z);
      var q = volume.voxelToLps(x + sx, y + sy, z + sz);
      p.add(q).mul(0.5);
      corners[n++] = p.x;
      corners[n++] = p.y;
      corners[n++] = p.z;
    }
    return Box.around(corners);
  }

  private static void checkCancelled(Thread thread) {
    // isInterrupted leaves the flag set, so every later slice also stops.
    if (thread.isInterrupted()) throw new CancellationException();
  }
}
