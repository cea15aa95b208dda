package org.weasis.core.ui.editor;

/** Stand-in for the host's listener of viewer selection events. */
public interface SeriesViewerListener {

  void changingViewContentEvent(SeriesViewerEvent event);
}
