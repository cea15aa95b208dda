package org.weasis.dicom.viewer3d;

import java.util.Optional;
import org.weasis.core.api.gui.util.ActionW;
import org.weasis.core.ui.editor.image.ImageViewerEventManager;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer3d.dockable.SegmentationTool;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * Stand-in for the host's event manager of the 3D viewers: the selected 3D viewer and view, the
 * left mouse action (rotation by default), and the segmentation display type action.
 */
public class EventManager extends ImageViewerEventManager<DicomImageElement> {

  private static final EventManager INSTANCE = new EventManager();

  private final ComboAction segType;

  private EventManager() {
    super(ActionW.ROTATION.cmd());
    segType = new ComboAction(SegmentationTool.Type.values(), item -> {
      if (getSelectedViewPane() instanceof View3d view) {
        view.setSegType((SegmentationTool.Type) item);
      }
    });
  }

  public static EventManager getInstance() {
    return INSTANCE;
  }

  /** The action of the 3D viewers for this id, when there is one. */
  public Optional<ComboAction> getAction(ActionVol action) {
    return action == ActionVol.SEG_TYPE ? Optional.of(segType) : Optional.empty();
  }

  /** Also shows the selected view's display type in the display type action. */
  @Override
  public void setSelectedView2dContainer(ImageViewerPlugin<DicomImageElement> container) {
    super.setSelectedView2dContainer(container);
    if (getSelectedViewPane() instanceof View3d view) {
      segType.setSelectedItemWithoutTriggerAction(view.getSegType());
    }
  }
}
