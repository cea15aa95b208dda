package org.weasis.dicom.viewer2d.mpr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.dcm4che3.data.Tag;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.geometry.GeometryOfSlice;

/**
 * Stand-in for the host's rectified volume: the voxels of a series' slices after the modality LUT
 * (HU for a CT), slice z of the volume being the z-th slice along the slice normal, with the
 * geometry between voxel coordinates and patient coordinates (LPS, mm). Voxel (x, y, z) is column
 * x, row y of slice z; its centre has the whole coordinates. A volume whose slices are not evenly
 * spaced is "basic": its voxel-to-patient geometry is only that of its first and last slices.
 * Immutable once built, so it may be read from several threads.
 *
 * @param <T> the type of a voxel value
 * @param <A> the array type holding one slice
 */
public class Volume<T extends Number, A> {

  /** How far a slice gap may differ from the mean one in a regular stack (fraction of it). */
  private static final double REGULAR = 0.01;

  private final SliceStack stack;
  private final boolean basic;
  private final int sizeX;
  private final int sizeY;
  private final int sizeZ;
  private final float[][] slices;
  private final Vector3d pixelRatio;
  private final Vector3d origin;
  private final Vector3d axisX;
  private final Vector3d axisY;
  private final Vector3d axisZ;
  private final Matrix3d toVoxel;

  private Volume(SliceStack stack, boolean basic, int sizeX, int sizeY, float[][] slices,
      Vector3d pixelRatio, Vector3d origin, Vector3d axisX, Vector3d axisY, Vector3d axisZ) {
    this.stack = stack;
    this.basic = basic;
    this.sizeX = sizeX;
    this.sizeY = sizeY;
    this.sizeZ = slices.length;
    this.slices = slices;
    this.pixelRatio = pixelRatio;
    this.origin = origin;
    this.axisX = axisX;
    this.axisY = axisY;
    this.axisZ = axisZ;
    this.toVoxel = new Matrix3d(
        new Vector3d(axisX).mul(pixelRatio.x),
        new Vector3d(axisY).mul(pixelRatio.y),
        new Vector3d(axisZ).mul(pixelRatio.z)).invert();
  }

  /**
   * The volume of the series' slices that have a geometry and the size and orientation of the
   * first one; null when there is none or a slice's pixels cannot be read. Reads every slice:
   * call it off the Event Dispatch Thread.
   */
  public static Volume<Float, float[]> of(MediaSeries<DicomImageElement> series) {
    List<DicomImageElement> images = new ArrayList<>();
    GeometryOfSlice first = null;
    for (DicomImageElement image : series.getMedias(null, null)) {
      GeometryOfSlice g = image.getSliceGeometry();
      if (g == null) {
        continue;
      }
      if (first == null) {
        first = g;
      } else if (g.getRow().distance(first.getRow()) > 1e-3
          || g.getColumn().distance(first.getColumn()) > 1e-3
          || !sameSize(image, images.getFirst())) {
        continue;
      }
      images.add(image);
    }
    if (first == null) {
      return null;
    }
    Vector3d normal = first.getNormal();
    images.sort(Comparator.comparingDouble(i -> i.getSliceGeometry().getTLHC().dot(normal)));
    double[] spacing = first.getVoxelSpacing();
    int columns = columns(images.getFirst());
    int rows = rows(images.getFirst());
    float[][] slices = new float[images.size()][];
    for (int z = 0; z < slices.length; z++) {
      slices[z] = images.get(z).getModalityLutValues();
      if (slices[z] == null || slices[z].length < columns * rows) {
        return null;
      }
    }
    Vector3d origin = images.getFirst().getSliceGeometry().getTLHC();
    Vector3d axisZ = normal;
    double spacingZ = 1.0;
    boolean basic = false;
    int n = images.size();
    if (n > 1) {
      Vector3d last = images.getLast().getSliceGeometry().getTLHC();
      Vector3d step = last.sub(origin, new Vector3d()).div(n - 1);
      spacingZ = step.length();
      if (spacingZ > 0) {
        axisZ = step.normalize(new Vector3d());
      } else {
        spacingZ = 1.0;
        basic = true;
      }
      double previous = origin.dot(normal);
      for (int z = 1; z < n; z++) {
        double at = images.get(z).getSliceGeometry().getTLHC().dot(normal);
        double gap = at - previous;
        basic |= Math.abs(gap - step.dot(normal)) > REGULAR * spacingZ;
        previous = at;
      }
    }
    return new Volume<>(new SliceStack(series, images), basic, columns, rows, slices,
        new Vector3d(spacing[0], spacing[1], spacingZ), origin, first.getRow(),
        first.getColumn(), axisZ);
  }

  private static int columns(DicomImageElement image) {
    return image.getMediaReader().getDicomObject().getInt(Tag.Columns, 0);
  }

  private static int rows(DicomImageElement image) {
    return image.getMediaReader().getDicomObject().getInt(Tag.Rows, 0);
  }

  private static boolean sameSize(DicomImageElement a, DicomImageElement b) {
    return columns(a) == columns(b) && rows(a) == rows(b);
  }

  /** Whether the slices are not evenly spaced, so the volume is not a rectified grid. */
  public boolean isBasic() {
    return basic;
  }

  /** The original slices, in volume order. */
  public SliceStack getStack() {
    return stack;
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

  public Vector3i getSize() {
    return new Vector3i(sizeX, sizeY, sizeZ);
  }

  /** The size of a voxel along x, y and z, in mm. */
  public Vector3d getPixelRatio() {
    return new Vector3d(pixelRatio);
  }

  /** The voxel size relative to its smallest side (1 along that side). */
  public Vector3d getVoxelRatio() {
    double min = Math.min(pixelRatio.x, Math.min(pixelRatio.y, pixelRatio.z));
    return new Vector3d(pixelRatio).div(min);
  }

  /** The patient position of the centre of voxel (0, 0, 0). */
  public Vector3d getVolumeOrigin() {
    return new Vector3d(origin);
  }

  /** The patient direction of x (unit length). */
  public Vector3d getVolumeAxisX() {
    return new Vector3d(axisX);
  }

  public Vector3d getVolumeAxisY() {
    return new Vector3d(axisY);
  }

  public Vector3d getVolumeAxisZ() {
    return new Vector3d(axisZ);
  }

  /** The voxel coordinates of a patient position, into {@code dest} (which may be {@code src}). */
  public Vector3d lpsToVoxel(Vector3d src, Vector3d dest) {
    return toVoxel.transform(new Vector3d(src).sub(origin), dest);
  }

  /** The patient position of a point in voxel coordinates, into {@code dest}. */
  public Vector3d voxelToLps(double x, double y, double z, Vector3d dest) {
    double sx = x * pixelRatio.x;
    double sy = y * pixelRatio.y;
    double sz = z * pixelRatio.z;
    return dest.set(
        origin.x + sx * axisX.x + sy * axisY.x + sz * axisZ.x,
        origin.y + sx * axisX.y + sy * axisY.y + sz * axisZ.y,
        origin.z + sx * axisX.z + sy * axisY.z + sz * axisZ.z);
  }

  private double value(int x, int y, int z) {
    return slices[z][y * sizeX + x];
  }

  /** The value of the voxel nearest to the point; NaN outside the volume. */
  public double getNearestDouble(double x, double y, double z, int channel) {
    long ix = Math.round(x);
    long iy = Math.round(y);
    long iz = Math.round(z);
    if (ix < 0 || iy < 0 || iz < 0 || ix >= sizeX || iy >= sizeY || iz >= sizeZ) {
      return Double.NaN;
    }
    return value((int) ix, (int) iy, (int) iz);
  }

  /**
   * The value at the point, linear between the eight voxels around it; NaN further than half a
   * voxel outside the volume (within it, the border voxels are taken).
   */
  public double getInterpolatedDouble(double x, double y, double z, int channel) {
    if (!(x >= -0.5 && y >= -0.5 && z >= -0.5
        && x <= sizeX - 0.5 && y <= sizeY - 0.5 && z <= sizeZ - 0.5)) {
      return Double.NaN;
    }
    double cx = Math.clamp(x, 0, sizeX - 1);
    double cy = Math.clamp(y, 0, sizeY - 1);
    double cz = Math.clamp(z, 0, sizeZ - 1);
    int x0 = (int) Math.floor(cx);
    int y0 = (int) Math.floor(cy);
    int z0 = (int) Math.floor(cz);
    int x1 = Math.min(x0 + 1, sizeX - 1);
    int y1 = Math.min(y0 + 1, sizeY - 1);
    int z1 = Math.min(z0 + 1, sizeZ - 1);
    double fx = cx - x0;
    double fy = cy - y0;
    double fz = cz - z0;
    double c00 = value(x0, y0, z0) * (1 - fx) + value(x1, y0, z0) * fx;
    double c10 = value(x0, y1, z0) * (1 - fx) + value(x1, y1, z0) * fx;
    double c01 = value(x0, y0, z1) * (1 - fx) + value(x1, y0, z1) * fx;
    double c11 = value(x0, y1, z1) * (1 - fx) + value(x1, y1, z1) * fx;
    double c0 = c00 * (1 - fy) + c10 * fy;
    double c1 = c01 * (1 - fy) + c11 * fy;
    return c0 * (1 - fz) + c1 * fz;
  }

  /**
   * The digest of a source slice's values ({@link SliceDigest#of} of them, row by row); for an
   * image that is not one of the volume's, of its own values; null when they cannot be read.
   */
  public byte[] sourceDigest(DicomImageElement image) {
    int z = stack.getSourceStack().indexOf(image);
    float[] values = z >= 0 ? slices[z] : image.getModalityLutValues();
    if (values == null) {
      return null;
    }
    int n = z >= 0 ? sizeX * sizeY : values.length;
    double[] asDouble = new double[n];
    for (int i = 0; i < n; i++) {
      asDouble[i] = values[i];
    }
    return SliceDigest.of(asDouble);
  }
}
