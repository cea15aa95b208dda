package org.weasis.dicom.viewer3d;

import java.util.List;
import org.weasis.core.api.explorer.model.DataExplorerModel;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.SeriesViewerFactory;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;

/** Stand-in for the host's 3D viewer factory: opens a {@link View3DContainer} on a series. */
public class View3DFactory implements SeriesViewerFactory {

  /** A series of DICOM images, one at least with a slice geometry. */
  @Override
  public boolean canReadSeries(MediaSeries<?> series) {
    return series != null && series.getMedias(null, null).stream()
        .anyMatch(e -> e instanceof DicomImageElement image && image.getSliceGeometry() != null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ViewerPlugin<?> createSeriesViewer(List<MediaSeries<MediaElement>> series,
      DataExplorerModel model) {
    for (MediaSeries<MediaElement> s : series) {
      if (canReadSeries(s)) {
        return new View3DContainer((MediaSeries<DicomImageElement>) (MediaSeries<?>) s);
      }
    }
    return null;
  }
}
