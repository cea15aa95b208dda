package org.weasis.dicom.viewer2d;

import org.weasis.core.api.gui.util.ActionW;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ImageViewerEventManager;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.dicom.codec.DicomImageElement;

/**
 * Stand-in for the host's 2D viewer event manager: the selected 2D viewer and view, and the 2D
 * mouse actions (left button: window/level).
 */
public class EventManager extends ImageViewerEventManager<DicomImageElement> {

  private static final EventManager INSTANCE = new EventManager();

  private EventManager() {
    super(ActionW.WINLEVEL.cmd());
  }

  public static EventManager getInstance() {
    return INSTANCE;
  }

  /** The series of the selected view, or null. */
  public MediaSeries<DicomImageElement> getSelectedOriginalSeries() {
    ViewCanvas<DicomImageElement> pane = getSelectedViewPane();
    return pane == null ? null : pane.getSeries();
  }
}
