/*
 * createInstance returns null unless isCompatible agrees, then registers a SeriesViewerListener
 * tool with the event manager, which dispose undoes; a null manager skips both.
 */
package org.weasis.core.ui.docking;

import java.util.Hashtable;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.ui.editor.SeriesViewerListener;
import org.weasis.core.ui.editor.image.ImageViewerEventManager;

/**
 * Stand-in for the host's tool factory base: offers a tool panel where {@link #isCompatible}
 * agrees, and registers it as a viewer listener of the factory's event manager.
 */
public abstract class ExtToolFactory<E extends MediaElement> implements InsertableFactory {

  protected final String name;

  protected ExtToolFactory(String name) {
    this.name = name;
  }

  @Override
  public Insertable.Type getType() {
    return Insertable.Type.TOOL;
  }

  @Override
  public Insertable createInstance(Hashtable<String, Object> properties) {
    if (!isCompatible(properties)) {
      return null;
    }
    Insertable tool = getInstance(properties);
    if (tool instanceof SeriesViewerListener listener) {
      ImageViewerEventManager<E> eventManager = getImageViewerEventManager();
      if (eventManager != null) {
        eventManager.addSeriesViewerListener(listener);
      }
    }
    return tool;
  }

  /** Unregisters the tool as a viewer listener (the host takes its panel out of the window). */
  @Override
  public void dispose(Insertable tool) {
    if (tool instanceof SeriesViewerListener listener) {
      ImageViewerEventManager<E> eventManager = getImageViewerEventManager();
      if (eventManager != null) {
        eventManager.removeSeriesViewerListener(listener);
      }
    }
  }

  protected abstract ImageViewerEventManager<E> getImageViewerEventManager();

  protected abstract boolean isCompatible(Hashtable<String, Object> properties);

  protected abstract Insertable getInstance(Hashtable<String, Object> properties);
}
