package org.weasis.dicom.viewer2d.mpr;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.View2d;

/**
 * Stand-in for the host's MPR pane: one plane of the volume through the controller's crosshair,
 * axial (x right, y down), coronal (x right, z up) or sagittal (y right, z up), drawn in a bone
 * window. Image pixel (i, j) covers [i, i+1) x [j, j+1).
 */
public class MprView extends View2d {

  /** The planes of an MPR viewer. */
  public enum Plane {
    AXIAL,
    CORONAL,
    SAGITTAL
  }

  private static final double WINDOW_CENTER = 400;
  private static final double WINDOW_WIDTH = 1800;

  private final Plane plane;
  private final MprController controller;

  public MprView(Plane plane, MprController controller) {
    this.plane = plane;
    this.controller = controller;
  }

  public Plane getPlane() {
    return plane;
  }

  public MprController getMprController() {
    return controller;
  }

  @Override
  public MediaSeries<DicomImageElement> getSeries() {
    SliceStack stack = controller.getVolume().getStack();
    return stack == null ? null : stack.getSeries();
  }

  /** Redraws the segmentations over the plane. */
  public void updateSegmentation() {
    requestSegmentationUpdate();
  }

  private Volume<?, ?> volume() {
    return controller.getVolume();
  }

  @Override
  protected Dimension getImageSize() {
    Volume<?, ?> v = volume();
    return switch (plane) {
      case AXIAL -> new Dimension(v.getSizeX(), v.getSizeY());
      case CORONAL -> new Dimension(v.getSizeX(), v.getSizeZ());
      case SAGITTAL -> new Dimension(v.getSizeY(), v.getSizeZ());
    };
  }

  /** The voxel size along the image's y over that along its x. */
  @Override
  protected double getPixelAspect() {
    Vector3d r = volume().getPixelRatio();
    return switch (plane) {
      case AXIAL -> r.y / r.x;
      case CORONAL -> r.z / r.x;
      case SAGITTAL -> r.z / r.y;
    };
  }

  /** The voxel coordinates of an image point on this plane. */
  private Vector3d voxelOf(double x, double y) {
    Vector3i c = controller.getCrossHair();
    Dimension size = getImageSize();
    double u = x - 0.5;
    double w = size.height - 0.5 - y;
    return switch (plane) {
      case AXIAL -> new Vector3d(u, y - 0.5, c.z);
      case CORONAL -> new Vector3d(u, c.y, w);
      case SAGITTAL -> new Vector3d(c.x, u, w);
    };
  }

  /** The voxel coordinates of an image point, each multiplied by the volume's voxel ratio. */
  public Vector3d getScaledVolumeCoordinatesFromImage(double x, double y) {
    return voxelOf(x, y).mul(volume().getVoxelRatio());
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(Color.BLACK);
    g2.fillRect(0, 0, getWidth(), getHeight());
    Dimension size = getImageSize();
    BufferedImage image = new BufferedImage(size.width, size.height,
        BufferedImage.TYPE_BYTE_GRAY);
    byte[] grey = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    double low = WINDOW_CENTER - WINDOW_WIDTH / 2;
    for (int j = 0; j < size.height; j++) {
      for (int i = 0; i < size.width; i++) {
        Vector3d v = voxelOf(i + 0.5, j + 0.5);
        double hu = volume().getNearestDouble(v.x, v.y, v.z, 0);
        grey[j * size.width + i] = (byte) Math.round(
            Double.isNaN(hu) ? 0 : Math.clamp((hu - low) / WINDOW_WIDTH, 0.0, 1.0) * 255);
      }
    }
    AffineTransform t = getImageToView();
    g2.drawImage(image, t, null);
    paintOverlay(g2, t);
    g2.setColor(Color.WHITE);
    g2.drawString(plane.name(), 6, g2.getFontMetrics().getHeight());
    g2.dispose();
  }
}
