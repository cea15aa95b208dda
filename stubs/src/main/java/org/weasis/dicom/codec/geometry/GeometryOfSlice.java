package org.weasis.dicom.codec.geometry;

import java.awt.geom.Point2D;
import org.joml.Vector3d;

/**
 * Stand-in for the host's slice geometry: maps image coordinates to patient (LPS) millimetres. In
 * image coordinates pixel (i, j) covers [i, i+1) x [j, j+1); its centre is at the Image Position
 * (Patient) plus i column spacings along the row direction and j row spacings along the column
 * direction.
 */
public class GeometryOfSlice {

  private final Vector3d row;
  private final Vector3d column;
  private final Vector3d tlhc;
  private final double rowSpacing;
  private final double columnSpacing;

  /**
   * @param orientation Image Orientation (Patient): row direction then column direction
   * @param position Image Position (Patient) of the centre of the first pixel
   * @param pixelSpacing Pixel Spacing: between rows, then between columns
   */
  public GeometryOfSlice(double[] orientation, double[] position, double[] pixelSpacing) {
    this.row = new Vector3d(orientation[0], orientation[1], orientation[2]).normalize();
    this.column = new Vector3d(orientation[3], orientation[4], orientation[5]).normalize();
    this.tlhc = new Vector3d(position[0], position[1], position[2]);
    this.rowSpacing = pixelSpacing[0];
    this.columnSpacing = pixelSpacing[1];
  }

  /** The patient position of a point in image coordinates. */
  public Vector3d getPosition(Point2D p) {
    double x = (p.getX() - 0.5) * columnSpacing;
    double y = (p.getY() - 0.5) * rowSpacing;
    return new Vector3d(tlhc).add(new Vector3d(row).mul(x)).add(new Vector3d(column).mul(y));
  }

  public Vector3d getRow() {
    return new Vector3d(row);
  }

  public Vector3d getColumn() {
    return new Vector3d(column);
  }

  /** The unit normal, row x column. */
  public Vector3d getNormal() {
    return new Vector3d(row).cross(column).normalize();
  }

  /** The centre of the first pixel. */
  public Vector3d getTLHC() {
    return new Vector3d(tlhc);
  }

  /** Column spacing (x), row spacing (y), in mm. */
  public double[] getVoxelSpacing() {
    return new double[] {columnSpacing, rowSpacing};
  }
}
