package org.weasis.dicom.viewer2d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.gui.util.ActionW;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.core.ui.editor.image.MouseActions;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.dicom.codec.DicomImageElement;

/**
 * Stand-in for the host's 2D view: shows one image of a series at a time, fitted to the view,
 * with the window of its header (else its minimum to maximum). The mouse wheel changes the image;
 * a left drag changes the window while the left action is window/level.
 */
public class View2d extends JComponent implements ViewCanvas<DicomImageElement> {

  private MediaSeries<DicomImageElement> series;
  private DicomImageElement image;
  private BufferedImage rendered;
  private DicomImageElement renderedFor;
  private float[] values;
  private double windowCenter = Double.NaN;
  private double windowWidth = Double.NaN;
  private Point2D dragStart;

  public View2d() {
    setOpaque(true);
    setBackground(Color.BLACK);
    setFocusable(true);
    setPreferredSize(new Dimension(512, 512));
    MouseAdapter mouse =
        new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) {
            select();
            dragStart = SwingUtilities.isLeftMouseButton(e) ? e.getPoint() : null;
          }

          @Override
          public void mouseDragged(MouseEvent e) {
            if (dragStart != null && !Double.isNaN(windowWidth)
                && ActionW.WINLEVEL.cmd().equals(EventManager.getInstance().getMouseActions().getAction(MouseActions.LEFT))) {
              double step = Math.max(windowWidth, 1) / 256;
              windowWidth = Math.max(1, windowWidth + (e.getX() - dragStart.getX()) * step);
              windowCenter += (e.getY() - dragStart.getY()) * step;
              dragStart = e.getPoint();
              rendered = null;
              repaint();
            }
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            dragStart = null;
          }

          @Override
          public void mouseWheelMoved(MouseWheelEvent e) {
            scroll(e.getWheelRotation());
          }
        };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addMouseWheelListener(mouse);
  }

  /** Makes this the selected view of its viewer, and the viewer the selected one. */
  @SuppressWarnings("unchecked")
  private void select() {
    requestFocusInWindow();
    ImageViewerPlugin<DicomImageElement> viewer =
        (ImageViewerPlugin<DicomImageElement>) SwingUtilities.getAncestorOfClass(ImageViewerPlugin.class, this);
    if (viewer != null) {
      viewer.setSelectedImagePane(this);
      if (viewer.getEventManager().getSelectedView2dContainer() != viewer) {
        viewer.setSelectedAndGetFocus();
      }
    }
  }

  private void scroll(int step) {
    if (series == null || image == null) {
      return;
    }
    List<DicomImageElement> images = series.getMedias(null, null);
    int index = images.indexOf(image);
    int next = Math.clamp(index + step, 0, images.size() - 1);
    if (next != index) {
      setImage(images.get(next));
    }
  }

  /** Shows the series from its middle image. */
  public void setSeries(MediaSeries<DicomImageElement> series) {
    this.series = series;
    List<DicomImageElement> images = series == null ? List.of() : series.getMedias(null, null);
    windowCenter = Double.NaN;
    windowWidth = Double.NaN;
    setImage(images.isEmpty() ? null : images.get(images.size() / 2));
  }

  @Override
  public MediaSeries<DicomImageElement> getSeries() {
    return series;
  }

  @Override
  public DicomImageElement getImage() {
    return image;
  }

  public void setImage(DicomImageElement image) {
    this.image = image;
    rendered = null;
    repaint();
  }

  /** Asks for the drawing over the image to be redone. */
  public void requestSegmentationUpdate() {
    repaint();
  }

  /** The image's size in pixels (Columns, Rows), or null without an image. */
  protected Dimension getImageSize() {
    Attributes h = image == null ? null : image.getMediaReader().getDicomObject();
    if (h == null || h.getInt(Tag.Columns, 0) <= 0 || h.getInt(Tag.Rows, 0) <= 0) {
      return null;
    }
    return new Dimension(h.getInt(Tag.Columns, 0), h.getInt(Tag.Rows, 0));
  }

  /** A pixel's height over its width: the Pixel Spacing ratio, else 1 (asked with an image). */
  protected double getPixelAspect() {
    double[] spacing = image.getMediaReader().getDicomObject().getDoubles(Tag.PixelSpacing);
    if (spacing != null && spacing.length >= 2 && spacing[0] > 0 && spacing[1] > 0) {
      return spacing[0] / spacing[1];
    }
    return 1;
  }

  /**
   * From image coordinates (pixel (i, j) covers [i, i+1) x [j, j+1)) to view pixels: the image
   * fitted and centred, its pixels {@link #getPixelAspect()} times as high as wide.
   */
  protected AffineTransform getImageToView() {
    Dimension size = getImageSize();
    if (size == null) {
      return null;
    }
    double aspect = getPixelAspect();
    double scale = Math.min(getWidth() / (double) size.width, getHeight() / (size.height * aspect));
    double w = size.width * scale;
    double h = size.height * aspect * scale;
    AffineTransform t = AffineTransform.getTranslateInstance((getWidth() - w) / 2, (getHeight() - h) / 2);
    t.scale(scale, scale * aspect);
    return t;
  }

  /** The image coordinates under a view point, or null without an image. */
  public Point2D getImageCoordinatesFromMouse(int x, int y) {
    AffineTransform t = getImageToView();
    if (t == null) {
      return null;
    }
    try {
      return t.inverseTransform(new Point2D.Double(x, y), null);
    } catch (NoninvertibleTransformException e) {
      return null;
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(getBackground());
    g2.fillRect(0, 0, getWidth(), getHeight());
    AffineTransform t = getImageToView();
    BufferedImage picture = t == null ? null : render();
    if (picture != null) {
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2.drawImage(picture, t, null);
      paintOverlay(g2, t);
    }
    paintInfo(g2);
    g2.dispose();
  }

  /** Drawn over the image (after it), in view coordinates; {@code imageToView} maps image ones. */
  protected void paintOverlay(Graphics2D g2, AffineTransform imageToView) {}

  private void paintInfo(Graphics2D g2) {
    g2.setColor(Color.WHITE);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    int line = g2.getFontMetrics().getHeight();
    if (series != null) {
      g2.drawString(String.valueOf(series), 6, line);
    }
    if (image != null && series != null) {
      List<DicomImageElement> images = series.getMedias(null, null);
      g2.drawString("Image " + (images.indexOf(image) + 1) + " / " + images.size(), 6, 2 * line); // NON-NLS
    }
    if (!Double.isNaN(windowWidth)) {
      g2.drawString("W " + Math.round(windowWidth) + "  L " + Math.round(windowCenter), 6, getHeight() - 6); // NON-NLS
    }
    if (image != null && rendered == null) {
      g2.drawString("Cannot read the pixels of this image", 6, 3 * line); // NON-NLS
    }
  }

  /** The shown image in 8-bit grey after the window, or null when its pixels cannot be read. */
  private BufferedImage render() {
    if (rendered != null && renderedFor == image) {
      return rendered;
    }
    if (renderedFor != image) {
      values = image.getModalityLutValues();
      renderedFor = image;
    }
    Dimension size = getImageSize();
    if (values == null || size == null || values.length < size.width * size.height) {
      return null;
    }
    Attributes h = image.getMediaReader().getDicomObject();
    if (Double.isNaN(windowWidth)) {
      double[] center = h.getDoubles(Tag.WindowCenter);
      double[] width = h.getDoubles(Tag.WindowWidth);
      if (center != null && center.length > 0 && width != null && width.length > 0 && width[0] > 0) {
        windowCenter = center[0];
        windowWidth = width[0];
      } else {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float v : values) {
          min = Math.min(min, v);
          max = Math.max(max, v);
        }
        windowWidth = Math.max(1, max - min);
        windowCenter = (max + min) / 2.0;
      }
    }
    boolean inverse = "MONOCHROME1".equals(h.getString(Tag.PhotometricInterpretation)); // NON-NLS
    double low = windowCenter - windowWidth / 2;
    BufferedImage picture = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
    byte[] grey = ((java.awt.image.DataBufferByte) picture.getRaster().getDataBuffer()).getData();
    for (int i = 0; i < size.width * size.height; i++) {
      int v = (int) Math.round(Math.clamp((values[i] - low) / windowWidth, 0.0, 1.0) * 255);
      grey[i] = (byte) (inverse ? 255 - v : v);
    }
    rendered = picture;
    return picture;
  }
}
