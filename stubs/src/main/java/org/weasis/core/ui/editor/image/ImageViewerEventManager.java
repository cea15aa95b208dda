package org.weasis.core.ui.editor.image;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.ui.editor.SeriesViewerEvent;
import org.weasis.core.ui.editor.SeriesViewerListener;

/**
 * Stand-in for the host's event manager of one kind of image viewer: which of its viewers is
 * selected, its mouse actions, and the listeners of viewer selection.
 */
public abstract class ImageViewerEventManager<E extends MediaElement> {

  protected final MouseActions mouseActions;
  private final List<SeriesViewerListener> seriesViewerListeners = new CopyOnWriteArrayList<>();
  private volatile ImageViewerPlugin<E> selectedView2dContainer;

  protected ImageViewerEventManager(String leftMouseAction) {
    this.mouseActions = new MouseActions(leftMouseAction);
  }

  /** The selected pane of the selected viewer, or null. */
  public ViewCanvas<E> getSelectedViewPane() {
    ImageViewerPlugin<E> container = selectedView2dContainer;
    return container == null ? null : container.getSelectedImagePane();
  }

  /** The selected viewer of this kind, or null when none is open. */
  public ImageViewerPlugin<E> getSelectedView2dContainer() {
    return selectedView2dContainer;
  }

  /** Makes the viewer the selected one (null: none) and tells the listeners (SELECT). */
  public void setSelectedView2dContainer(ImageViewerPlugin<E> container) {
    selectedView2dContainer = container;
    fireSeriesViewerListeners(
        new SeriesViewerEvent(
            container, container == null ? null : container.getSeries(), null, SeriesViewerEvent.EVENT.SELECT));
  }

  public MouseActions getMouseActions() {
    return mouseActions;
  }

  public void changeLeftMouseAction(String command) {
    mouseActions.setAction(MouseActions.LEFT, command);
  }

  public void addSeriesViewerListener(SeriesViewerListener listener) {
    seriesViewerListeners.add(listener);
  }

  public void removeSeriesViewerListener(SeriesViewerListener listener) {
    seriesViewerListeners.remove(listener);
  }

  public void fireSeriesViewerListeners(SeriesViewerEvent event) {
    for (SeriesViewerListener listener : seriesViewerListeners) {
      listener.changingViewContentEvent(event);
    }
  }
}
