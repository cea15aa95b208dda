package org.weasis.core.ui.editor;

import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewerPlugin;

/** Stand-in for the host's viewer event: a viewer (or one of its views) was selected. */
public class SeriesViewerEvent {

  public enum EVENT {
    SELECT,
    SELECT_VIEW
  }

  private final ViewerPlugin<?> seriesViewer;
  private final MediaSeries<?> series;
  private final MediaElement mediaElement;
  private final EVENT eventType;

  public SeriesViewerEvent(
      ViewerPlugin<?> seriesViewer, MediaSeries<?> series, MediaElement mediaElement, EVENT eventType) {
    this.seriesViewer = seriesViewer;
    this.series = series;
    this.mediaElement = mediaElement;
    this.eventType = eventType;
  }

  public ViewerPlugin<?> getSeriesViewer() {
    return seriesViewer;
  }

  public MediaSeries<?> getSeries() {
    return series;
  }

  public MediaElement getMediaElement() {
    return mediaElement;
  }

  public EVENT getEventType() {
    return eventType;
  }
}
