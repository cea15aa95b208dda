package org.weasis.dicom.codec.seg;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Map;
import org.joml.Vector3d;
import org.joml.Matrix3d;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * Stand-in for the host's label volume: one segment number per voxel (0 = none) on a grid with its
 * voxel-to-patient (LPS, mm) geometry, stored as one byte per voxel, or two ("short mode") when
 * asked for or when a segment number is above 255. It is shared by reference count: {@link
 * #retain()} and {@link #release()}; the last release frees the voxels.
 */
public class SegmentationVolume {

  private final int sizeX;
  private final int sizeY;
  private final int sizeZ;
  private final Vector3d pixelRatio;
  private final Vector3d origin;
  private final Vector3d axisX;
  private final Vector3d axisY;
  private final Vector3d axisZ;
  private final Matrix3d toVoxel;
  private final int maxSegmentNumber;
  private final Map<Integer, RegionAttributes> regions;
  private final boolean shortMode;
  private byte[] bytes;
  private short[] shorts;
  private int references;

  /**
   * @param pixelRatio the size of a voxel along x, y and z, in mm
   * @param origin the patient position of voxel (0, 0, 0)
   * @param axisX the patient direction of x (unit length), likewise {@code axisY}, {@code axisZ}
   * @param regions the segments by number
   */
  public SegmentationVolume(int sizeX, int sizeY, int sizeZ, Vector3d pixelRatio, Vector3d origin,
      Vector3d axisX, Vector3d axisY, Vector3d axisZ, Map<Integer, RegionAttributes> regions) {
    this(sizeX, sizeY, sizeZ, pixelRatio, origin, axisX, axisY, axisZ, regions, false);
  }

  /** As the other constructor; {@code shortMode} asks for two bytes per voxel whatever the numbers. */
  public SegmentationVolume(int sizeX, int sizeY, int sizeZ, Vector3d pixelRatio, Vector3d origin,
      Vector3d axisX, Vector3d axisY, Vector3d axisZ, Map<Integer, RegionAttributes> regions,
      boolean shortMode) {
    this.sizeX = sizeX;
    this.sizeY = sizeY;
    this.sizeZ = sizeZ;
    this.pixelRatio = new Vector3d(pixelRatio);
    this.origin = new Vector3d(origin);
    this.axisX = new Vector3d(axisX);
    this.axisY = new Vector3d(axisY);
    this.axisZ = new Vector3d(axisZ);
    this.toVoxel = new Matrix3d(
        new Vector3d(axisX).mul(pixelRatio.x),
        new Vector3d(axisY).mul(pixelRatio.y),
        new Vector3d(axisZ).mul(pixelRatio.z)).invert();
    this.regions = regions;
    this.maxSegmentNumber = regions.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
    this.shortMode = shortMode || maxSegmentNumber > 255;
    long voxels = (long) sizeX * sizeY * sizeZ;
    if (this.shortMode) {
      shorts = new short[Math.toIntExact(voxels)];
    } else {
      bytes = new byte[Math.toIntExact(voxels)];
    }
  }

  public synchronized void retain() {
    references++;
  }

  /** Drops one reference; the voxels are freed when none is left. */
  public synchronized void release() {
    references--;
    if (references <= 0) {
      bytes = null;
      shorts = null;
    }
  }

  public synchronized boolean isDisposed() {
    return bytes == null && shorts == null;
  }

  public int getSizeX() {
    return sizeX;
  }

  public int getSizeY() {
    return sizeY;
  }

  public int getSizeZ() {
    return sizeZ;
  }

  public boolean isShortMode() {
    return shortMode;
  }

  /** The highest segment number the volume was made for. */
  public int maxSegmentNumber() {
    return maxSegmentNumber;
  }

  /** The segments by number, as given when the volume was made. */
  public Map<Integer, RegionAttributes> getRegions() {
    return regions;
  }

  /** The number a segment is stored under, or -1 when it is not one of this volume's. */
  public int getSegmentNumber(RegionAttributes region) {
    if (region == null) {
      return -1;
    }
    for (Map.Entry<Integer, RegionAttributes> e : regions.entrySet()) {
      if (e.getValue() == region) {
        return e.getKey();
      }
    }
    return regions.containsKey(region.getId()) ? region.getId() : -1;
  }

  private boolean inside(int x, int y, int z) {
    return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
  }

  /** The segment number of a voxel, 0 for none or outside the grid or once freed. */
  public int getLabel(int x, int y, int z) {
    if (!inside(x, y, z)) {
      return 0;
    }
    int i = (z * sizeY + y) * sizeX + x;
    short[] s = shorts;
    byte[] b = bytes;
    if (s != null) {
      return s[i] & 0xffff;
    }
    return b == null ? 0 : b[i] & 0xff;
  }

  /** Sets the segment number of a voxel (0 clears it); outside the grid nothing happens. */
  public void setLabel(int x, int y, int z, int label) {
    if (!inside(x, y, z)) {
      return;
    }
    int i = (z * sizeY + y) * sizeX + x;
    short[] s = shorts;
    byte[] b = bytes;
    if (s != null) {
      s[i] = (short) label;
    } else if (b != null) {
      b[i] = (byte) label;
    }
  }

  /** Gives a voxel the segment number unless it already carries another one. */
  public void addLabel(int x, int y, int z, int label) {
    if (getLabel(x, y, z) == 0) {
      setLabel(x, y, z, label);
    }
  }

  public boolean hasLabel(int x, int y, int z, int label) {
    return getLabel(x, y, z) == label;
  }

  /** The patient position of a voxel centre, as a new vector. */
  public Vector3d voxelToLps(int x, int y, int z) {
    double sx = x * pixelRatio.x;
    double sy = y * pixelRatio.y;
    double sz = z * pixelRatio.z;
    return new Vector3d(
        origin.x + sx * axisX.x + sy * axisY.x + sz * axisZ.x,
        origin.y + sx * axisX.y + sy * axisY.y + sz * axisZ.y,
        origin.z + sx * axisX.z + sy * axisY.z + sz * axisZ.z);
  }

  /** The voxel coordinates of a patient position, written into {@code dest} and returned. */
  public Vector3d lpsToVoxel(Vector3d lps, Vector3d dest) {
    return toVoxel.transform(new Vector3d(lps).sub(origin), dest);
  }

  /**
   * Writes slice z into the buffer from its start, x fastest: one byte per voxel, or two in the
   * buffer's byte order in short mode.
   *
   * @return false when z is outside the volume, the voxels were freed, or the buffer is too small
   */
  public boolean exportSliceInto(int z, ByteBuffer buffer) {
    short[] s = shorts;
    byte[] b = bytes;
    int n = sizeX * sizeY;
    if (z < 0 || z >= sizeZ || (s == null && b == null)
        || buffer.capacity() < n * (shortMode ? 2 : 1)) {
      return false;
    }
    int base = z * n;
    if (s != null) {
      for (int i = 0; i < n; i++) {
        buffer.putShort(2 * i, s[base + i]);
      }
    } else {
      for (int i = 0; i < n; i++) {
        buffer.put(i, b[base + i]);
      }
    }
    return true;
  }

  /**
   * A colour table by stored number, four bytes (red, green, blue, alpha) per number from 0 to
   * the highest one; alpha is 0 for number 0, for numbers without a segment and for hidden
   * segments, and at least 1 for visible ones.
   */
  public byte[] buildSegmentColorLUT(Map<Integer, RegionAttributes> segments) {
    int max = maxSegmentNumber;
    for (int id : segments.keySet()) {
      max = Math.max(max, id);
    }
    byte[] lut = new byte[4 * (max + 1)];
    for (Map.Entry<Integer, RegionAttributes> e : segments.entrySet()) {
      int id = e.getKey();
      RegionAttributes region = e.getValue();
      if (id <= 0 || region == null) {
        continue;
      }
      Color c = region.getColor() == null ? Color.WHITE : region.getColor();
      lut[4 * id] = (byte) c.getRed();
      lut[4 * id + 1] = (byte) c.getGreen();
      lut[4 * id + 2] = (byte) c.getBlue();
      int alpha = Math.round(region.getInteriorOpacity() * 255);
      lut[4 * id + 3] = (byte) (region.isVisible() ? Math.clamp(alpha, 1, 255) : 0);
    }
    return lut;
  }
}
