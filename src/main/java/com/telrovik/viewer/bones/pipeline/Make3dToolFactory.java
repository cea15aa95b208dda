/*
 * Registers as an InsertableFactory service for the 3D view container and creates a Make3dTool
 * there. It offers the panel only when the properties carry a series whose Modality tag is CT, and
 * reports the 3D viewer's EventManager singleton as its event manager.
 */
package com.telrovik.viewer.bones.pipeline;

import java.util.Hashtable;

import org.dcm4che3.data.Tag;
import org.osgi.service.component.annotations.Component;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.docking.ExtToolFactory;
import org.weasis.core.ui.editor.image.ImageViewerEventManager;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.viewer3d.EventManager;

/**
 * Inserts the panel into the 3D view container.
 */
@Component(service = InsertableFactory.class,
  property = "org.weasis.dicom.viewer3d.View3DContainer=true")
public class Make3dToolFactory extends ExtToolFactory<DicomImageElement> {

  public Make3dToolFactory() {
    super(Make3dTool.BUTTON_NAME);
  }

  @Override
  public boolean isComponentCreatedByThisFactory(Insertable component) {
    return component instanceof Make3dTool;
  }

  @Override
  protected ImageViewerEventManager<DicomImageElement> getImageViewerEventManager() {
    return (ImageViewerEventManager) EventManager.getInstance();
  }

  /**
   * Shown for any CT series.
   */
  @Override
  protected boolean isCompatible(Hashtable<String, Object> properties) {
    // A null map, a missing series entry or any other modality gives false.
    Object value = properties == null ? null : properties.get(MediaSeries.class.getName());
    return value instanceof MediaSeries<?> series
      && "CT".equals(TagD.getTagValue(series, Tag.Modality, String.class)); //$NON-NLS-1$
  }

  @Override
  protected Insertable getInstance(Hashtable<String, Object> properties) {
    // Each call builds a fresh panel; only the persisted script path is shared.
    return new Make3dTool();
  }
}
