package org.weasis.core.ui.editor.image;

import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;

/** Stand-in for the host's view pane: the series it shows and its current image. */
public interface ViewCanvas<E extends MediaElement> {

  MediaSeries<E> getSeries();

  /** The image shown now, or null. */
  E getImage();
}
