package org.weasis.core.ui.editor;

import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewerPlugin;

/**
 * Stand-in for the host's viewer event: a viewer (or one of its views) was selected. Only the kind
 * of event is kept; the plug-ins read nothing else of it.
 */
public class SeriesViewerEvent {

  public enum EVENT {
    SELECT,
    SELECT_VIEW
  }

  private final EVENT eventType;

  /**
   * Weasis keeps these arguments with getters; this stub drops them.
   */
  public SeriesViewerEvent(
      ViewerPlugin<?> seriesViewer, MediaSeries<?> series, MediaElement mediaElement, EVENT eventType) {
    this.eventType = eventType;
  }

  public EVENT getEventType() {
    return eventType;
  }
}
