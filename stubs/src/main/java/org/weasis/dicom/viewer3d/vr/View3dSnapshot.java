package org.weasis.dicom.viewer3d.vr;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Optional;

/** Stand-in for the host's capture of a 3D view's frame: the view as it is drawn now. */
public final class View3dSnapshot {

  private final BufferedImage image;

  private View3dSnapshot(BufferedImage image) {
    this.image = image;
  }

  /** The view's frame; empty before the view is laid out. Call on the EDT. */
  public static Optional<View3dSnapshot> capture(View3d view) {
    return Optional.ofNullable(view == null ? null : view.paintToImage()).map(View3dSnapshot::new);
  }

  public RenderedImage toImage() {
    return image;
  }
}
