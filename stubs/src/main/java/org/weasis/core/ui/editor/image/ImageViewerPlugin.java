package org.weasis.core.ui.editor.image;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.SeriesViewerEvent;

/** Stand-in for the host's image viewer: a viewer of view panes, one of them selected. */
public abstract class ImageViewerPlugin<E extends MediaElement> extends ViewerPlugin<E> {

  protected final ImageViewerEventManager<E> eventManager;
  protected final List<ViewCanvas<E>> imagePanels = new CopyOnWriteArrayList<>();
  private ViewCanvas<E> selectedImagePane;

  protected ImageViewerPlugin(ImageViewerEventManager<E> eventManager, String name) {
    super(name);
    this.eventManager = eventManager;
  }

  public List<ViewCanvas<E>> getImagePanels() {
    return List.copyOf(imagePanels);
  }

  public ImageViewerEventManager<E> getEventManager() {
    return eventManager;
  }

  public ViewCanvas<E> getSelectedImagePane() {
    return selectedImagePane;
  }

  /** Selects a pane; while this viewer is the selected one, listeners hear SELECT_VIEW. */
  public void setSelectedImagePane(ViewCanvas<E> pane) {
    if (selectedImagePane == pane) {
      return;
    }
    selectedImagePane = pane;
    if (eventManager.getSelectedView2dContainer() == this) {
      eventManager.fireSeriesViewerListeners(
          new SeriesViewerEvent(
              this, pane == null ? null : pane.getSeries(), null, SeriesViewerEvent.EVENT.SELECT_VIEW));
    }
  }

  @Override
  public MediaSeries<E> getSeries() {
    ViewCanvas<E> pane = selectedImagePane;
    return pane == null ? null : pane.getSeries();
  }

  @Override
  public void close() {
    if (eventManager.getSelectedView2dContainer() == this) {
      eventManager.setSelectedView2dContainer(null);
    }
  }
}
