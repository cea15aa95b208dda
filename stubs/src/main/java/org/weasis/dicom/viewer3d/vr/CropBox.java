package org.weasis.dicom.viewer3d.vr;

/**
 * Stand-in for the host's crop box of a 3D view, as fractions 0 to 1 of the volume along each axis
 * (z running opposite to the volume's z). The plain view does not crop, so the box is always full.
 */
public class CropBox {

  public boolean isFull() {
    return true;
  }

  public double minX() {
    return 0;
  }

  public double maxX() {
    return 1;
  }

  public double minY() {
    return 0;
  }

  public double maxY() {
    return 1;
  }

  public double minZ() {
    return 0;
  }

  public double maxZ() {
    return 1;
  }
}
