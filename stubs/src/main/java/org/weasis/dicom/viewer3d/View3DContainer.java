package org.weasis.dicom.viewer3d;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.core.ui.model.graphic.imp.seg.SegRegion;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Stand-in for the host's 3D viewer: one {@link View3d} of a series, whose volume is built in the
 * background when the viewer opens, with the display type choice above it and a slice slider
 * below it.
 */
public class View3DContainer extends ImageViewerPlugin<DicomImageElement> {

  private static final Logger LOGGER = LoggerFactory.getLogger(View3DContainer.class);

  private final View3d view;
  private final SwingWorker<Volume<Float, float[]>, Void> loader;

  public View3DContainer(MediaSeries<DicomImageElement> series) {
    super(EventManager.getInstance(), "3D " + series); // NON-NLS
    view = new View3d(series);
    imagePanels.add(view);
    setSelectedImagePane(view);

    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 2));
    top.add(new JLabel("Display")); // NON-NLS
    EventManager.getInstance().getAction(ActionVol.SEG_TYPE).ifPresent(a -> top.add(a.createCombo()));
    JSlider slider = new JSlider(0, 0, 0);
    slider.setEnabled(false);
    slider.addChangeListener(e -> view.setSlice(slider.getValue()));
    view.addPropertyChangeListener("slice", e -> { // NON-NLS
      int last = view.getVolTexture() == null ? 0 : view.getVolTexture().getVolume().getSizeZ() - 1;
      slider.getModel().setRangeProperties(view.getSlice(), 0, 0, last, false);
      slider.setEnabled(view.getVolTexture() != null);
    });
    add(top, BorderLayout.NORTH);
    add(view, BorderLayout.CENTER);
    add(slider, BorderLayout.SOUTH);

    loader = new SwingWorker<>() {
      @Override
      protected Volume<Float, float[]> doInBackground() {
        return Volume.of(series);
      }

      @Override
      protected void done() {
        if (isCancelled()) {
          return;
        }
        try {
          Volume<Float, float[]> volume = get();
          if (volume == null) {
            view.setNotReady("No volume: the slices have no geometry or cannot be read"); // NON-NLS
          } else {
            view.setVolTexture(new DicomVolTexture(volume, series));
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
          LOGGER.error("Cannot build the volume of {}", series, e.getCause());
          view.setNotReady("No volume: " + e.getCause()); // NON-NLS
        }
      }
    };
    loader.execute();
  }

  /** The segment lists of the view's segmentations, keyed "regionUID::…" (none are listed here). */
  public Map<String, List<SegRegion<?>>> getRegionMap() {
    return Map.of();
  }

  @Override
  public void close() {
    loader.cancel(true);
    // A closed view holds no volume.
    view.setVolTexture(null);
    super.close();
  }
}
