package com.telrovik.viewer.bones.seg;

import com.telrovik.viewer.bones.grow.VoxelBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/**
 * The voxel grid a CT lies on: the image size, the row and column directions and spacings, and
 * the slices ordered along the normal with the positions their headers give.
 */
public record CtGrid(
    int columns,
    int rows,
    double[] rowDirection,
    double[] columnDirection,
    double rowSpacing,
    double columnSpacing,
    List<CtGrid.Slice> slices) {

  // Tolerance for geometry read from the image headers.
  private static final double TOLERANCE = 0.001;

  // Tolerance for comparing grids that are to be identical.
  private static final double SAME = 1e-6;

  /** One slice of the grid, at its position, with the image it comes from. */
  public record Slice(double[] position, String sopClassUid, String sopInstanceUid,
      int frameNumber) {}

  /** The header values of one image a grid is built from. */
  public record Image(int columns, int rows, double[] orientation, double[] pixelSpacing,
      double[] position, String sopClassUid, String sopInstanceUid, int frameNumber) {}

  public CtGrid(int columns, int rows, double[] rowDirection, double[] columnDirection,
      double rowSpacing, double columnSpacing, List<Slice> slices) {
    // The negated comparisons also reject NaN spacings.
    if (columns <= 0 || rows <= 0 || slices.isEmpty() || !(rowSpacing > 0) || !(columnSpacing > 0)) {
      throw new IllegalArgumentException("Empty CT grid");
    }
    // The arrays are copied so that a caller's later changes do not move the grid.
    rowDirection = rowDirection.clone();
    columnDirection = columnDirection.clone();
    // Makes the list unmodifiable. A null slice makes List.copyOf throw.
    slices = List.copyOf(slices);
    if (repeated(slices)) {
      throw new IllegalArgumentException("An image is listed twice in the CT grid");
    }
    this.columns = columns;
    this.rows = rows;
    this.rowDirection = rowDirection;
    this.columnDirection = columnDirection;
    this.rowSpacing = rowSpacing;
    this.columnSpacing = columnSpacing;
    this.slices = slices;
  }

  private static boolean repeated(List<Slice> slices) {
    var seen = new HashSet<String>();
    for (var slice : slices) {
      // Same key form as CtContent.key, so that both classes treat an image and frame as the same
      // slice.
      if (!seen.add(slice.sopInstanceUid() + '#' + slice.frameNumber())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The common grid of a series given in any order: all images complete, of the same size,
   * orientation and pixel spacing, each image listed once, and at distinct positions along the
   * normal. Empty otherwise.
   */
  public static Optional<CtGrid> of(List<Image> images) {
    if (images.isEmpty()) {
      return Optional.empty();
    }
    var first = images.getFirst();
    if (!complete(first)) {
      return Optional.empty();
    }
    for (var image : images) {
      // complete() is tested first, so close() never sees a null array.
      if (!complete(image) || image.columns() != first.columns() || image.rows() != first.rows()
          || !close(image.orientation(), first.orientation())
          || !close(image.pixelSpacing(), first.pixelSpacing())) {
        return Optional.empty();
      }
    }
    var row = Arrays.copyOfRange(first.orientation(), 0, 3);
    var column = Arrays.copyOfRange(first.orientation(), 3, 6);
    // Not normalized here. Sorting and the gap test only need the direction, and for orthogonal
    // unit directions the length is 1.
    var normal = cross(row, column);
    var slices = new ArrayList<Slice>(images.size());
    for (var image : images) {
      slices.add(new Slice(image.position().clone(), image.sopClassUid(), image.sopInstanceUid(),
          image.frameNumber()));
    }
    // Order the slices along the normal; neighbours must then lie apart.
    slices.sort(Comparator.comparingDouble(slice -> dot(slice.position(), normal)));
    if (repeated(slices)) {
      return Optional.empty();
    }
    // After sorting, neighbours closer than TOLERANCE along the normal count as one position and
    // the series is rejected. For example, 10.0 and 10.0005 are rejected.
    for (var z = 1; z < slices.size(); z++) {
      if (dot(slices.get(z).position(), normal) - dot(slices.get(z - 1).position(), normal)
          <= TOLERANCE) {
        return Optional.empty();
      }
    }
    return Optional.of(new CtGrid(first.columns(), first.rows(), row, column,
        first.pixelSpacing()[0], first.pixelSpacing()[1], slices));
  }

  private static boolean complete(Image image) {
    return image.columns() > 0 && image.rows() > 0
        && image.orientation() != null && image.orientation().length == 6
        && image.pixelSpacing() != null && image.pixelSpacing().length >= 2
        && image.pixelSpacing()[0] > 0 && image.pixelSpacing()[1] > 0
        && image.position() != null && image.position().length == 3
        && image.sopInstanceUid() != null && image.sopClassUid() != null;
  }

  private static boolean close(double[] a, double[] b) {
    // Only the common length is compared. Extra pixel spacing values beyond two are ignored.
    for (var i = 0; i < Math.min(a.length, b.length); i++) {
      if (Math.abs(a[i] - b[i]) > TOLERANCE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the other grid has the same size, spacing and directions, and the same slices in the
   * same order at the same positions.
   */
  public boolean sameAs(CtGrid other) {
    if (other == this) {
      return true;
    }
    // Much tighter than TOLERANCE, because the grids are expected to be identical, not just read
    // from similar headers.
    if (other == null || columns != other.columns || rows != other.rows
        || slices.size() != other.slices.size()
        || Math.abs(rowSpacing - other.rowSpacing) > SAME
        || Math.abs(columnSpacing - other.columnSpacing) > SAME
        || !within(rowDirection, other.rowDirection)
        || !within(columnDirection, other.columnDirection)) {
      return false;
    }
    for (var z = 0; z < slices.size(); z++) {
      var slice = slices.get(z);
      var slice2 = other.slices.get(z);
      if (!slice.sopInstanceUid().equals(slice2.sopInstanceUid())
          || slice.frameNumber() != slice2.frameNumber()
          || !within(slice.position(), slice2.position())) {
        return false;
      }
    }
    return true;
  }

  private static boolean within(double[] a, double[] b) {
    for (var i = 0; i < 3; i++) {
      // Written so that a NaN on either side counts as different.
      if (!(Math.abs(a[i] - b[i]) <= SAME)) {
        return false;
      }
    }
    return true;
  }

  public int sliceCount() {
    return slices.size();
  }

  public Slice slice(int z) {
    return slices.get(z);
  }

  /** The unit normal of the slices, in the direction the slices follow one another. */
  public double[] normal() {
    var normal = cross(rowDirection, columnDirection);
    var length = Math.sqrt(dot(normal, normal));
    return new double[] {normal[0] / length, normal[1] / length, normal[2] / length};
  }

  /**
   * The median distance between consecutive slices along the normal, or the smaller pixel
   * spacing for a grid of one slice.
   */
  public double sliceSpacing() {
    if (slices.size() < 2) {
      return Math.min(rowSpacing, columnSpacing);
    }
    var normal = normal();
    var distances = new double[slices.size() - 1];
    for (var z = 1; z < slices.size(); z++) {
      distances[z - 1] = dot(slices.get(z).position(), normal)
          - dot(slices.get(z - 1).position(), normal);
    }
    Arrays.sort(distances);
    // For an even count this takes the upper middle value. Gaps 1, 1, 2 give 1, so one missing
    // slice does not change the spacing.
    return distances[distances.length / 2];
  }

  /** The volume of one voxel. */
  public double voxelVolumeMm3() {
    return rowSpacing * columnSpacing * sliceSpacing();
  }

  /**
   * The patient space position of a voxel in slice z; x and y may be fractional.
   */
  public double[] voxelToLps(double x, double y, int z) {
    var position = slices.get(z).position();
    // Column index x runs along the row direction in steps of the column spacing, and y runs along
    // the column direction in steps of the row spacing.
    var horizontal = x * columnSpacing;
    var vertical = y * rowSpacing;
    return new double[] {
        position[0] + horizontal * rowDirection[0] + vertical * columnDirection[0],
        position[1] + horizontal * rowDirection[1] + vertical * columnDirection[1],
        position[2] + horizontal * rowDirection[2] + vertical * columnDirection[2]};
  }

  /**
   * The voxel nearest to the given point in patient space, if the point lies within about half a
   * slice spacing of a slice and inside the image plane.
   */
  public Optional<int[]> nearestVoxel(double[] lps) {
    var normal = normal();
    var along = dot(lps, normal);
    var best = -1;
    var gap = Double.POSITIVE_INFINITY;
    for (var z = 0; z < slices.size(); z++) {
      var distance = Math.abs(dot(slices.get(z).position(), normal) - along);
      if (distance < gap) {
        gap = distance;
        best = z;
      }
    }
    // SAME keeps the limit above zero. With a spacing of 1.25 the point must lie within 0.626 of a
    // slice.
    if (gap > Math.max(sliceSpacing(), SAME) / 2 + TOLERANCE) {
      return Optional.empty();
    }
    var offset = sub(lps, slices.get(best).position());
    // Rounding maps points up to half a voxel before column 0 or row 0 to that edge voxel.
    var x = (int) Math.round(dot(offset, rowDirection) / columnSpacing);
    var y = (int) Math.round(dot(offset, columnDirection) / rowSpacing);
    if (x < 0 || y < 0 || x >= columns || y >= rows) {
      return Optional.empty();
    }
    return Optional.of(new int[] {x, y, best});
  }

  /**
   * The voxel box covered by a box given by its minimum and maximum corners in patient space,
   * clipped to the grid. Empty when it covers no voxel.
   */
  public Optional<VoxelBox> boxOf(double[] min, double[] max) {
    var normal = normal();
    var origin = slices.getFirst().position();
    var lo = new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    var hi = new double[] {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    // The box is aligned with patient axes but the grid may be oblique, so all 8 corners are
    // transformed and their extents taken.
    for (var corner = 0; corner < 8; corner++) {
      var point = new double[] {
          (corner & 1) == 0 ? min[0] : max[0],
          (corner & 2) == 0 ? min[1] : max[1],
          (corner & 4) == 0 ? min[2] : max[2]};
      var offset = sub(point, origin);
      // Column and row in voxels from the first slice's origin; the third value is the distance
      // along the normal, matched against the slice positions below.
      var voxel = new double[] {
          dot(offset, rowDirection) / columnSpacing,
          dot(offset, columnDirection) / rowSpacing,
          dot(point, normal)};
      for (var axis = 0; axis < 3; axis++) {
        lo[axis] = Math.min(lo[axis], voxel[axis]);
        hi[axis] = Math.max(hi[axis], voxel[axis]);
      }
    }
    var z0 = Integer.MAX_VALUE;
    var z1 = Integer.MIN_VALUE;
    for (var z = 0; z < slices.size(); z++) {
      var along = dot(slices.get(z).position(), normal);
      // Slices are picked by their distance along the normal, so uneven gaps between slices are
      // handled.
      if (along >= lo[2] - TOLERANCE && along <= hi[2] + TOLERANCE) {
        z0 = Math.min(z0, z);
        z1 = Math.max(z1, z);
      }
    }
    // Only voxels whose centres lie inside the box are kept, within TOLERANCE. For example, lo 2.3
    // gives 3 and hi 5.9995 gives 6.
    var x0 = Math.max(0, (int) Math.ceil(lo[0] - TOLERANCE));
    var x1 = Math.min(columns - 1, (int) Math.floor(hi[0] + TOLERANCE));
    var y0 = Math.max(0, (int) Math.ceil(lo[1] - TOLERANCE));
    var y1 = Math.min(rows - 1, (int) Math.floor(hi[1] + TOLERANCE));
    if (z0 > z1 || x0 > x1 || y0 > y1) {
      return Optional.empty();
    }
    return Optional.of(new VoxelBox(x0, x1, y0, y1, z0, z1));
  }

  static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static double[] sub(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  private static double[] cross(double[] a, double[] b) {
    return new double[] {
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0]};
  }
}
