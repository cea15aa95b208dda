package org.weasis.dicom.viewer2d;

import java.awt.BorderLayout;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;

/** Stand-in for the host's 2D viewer: one {@link View2d} showing one series. */
public class View2dContainer extends ImageViewerPlugin<DicomImageElement> {

  public View2dContainer(MediaSeries<DicomImageElement> series) {
    super(EventManager.getInstance(), String.valueOf(series));
    View2d view = new View2d();
    view.setSeries(series);
    // The view list gets only this one pane, unlike the host's 2D viewer, which lays out several
    // views.
    imagePanels.add(view);
    add(view, BorderLayout.CENTER);
    setSelectedImagePane(view);
  }
}
