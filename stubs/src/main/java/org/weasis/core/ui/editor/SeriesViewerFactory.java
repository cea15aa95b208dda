package org.weasis.core.ui.editor;

import java.util.List;
import org.weasis.core.api.explorer.model.DataExplorerModel;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewerPlugin;

/** Stand-in for the host's viewer factory: says which series it reads and makes its viewer. */
public interface SeriesViewerFactory {

  boolean canReadSeries(MediaSeries<?> series);

  /**
   * A new viewer of these series, not yet shown ({@link ViewerPluginBuilder#open} adds it to the
   * window), or null when it cannot show them.
   */
  ViewerPlugin<?> createSeriesViewer(List<MediaSeries<MediaElement>> series, DataExplorerModel model);
}
