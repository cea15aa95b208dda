/*
 * Registers the implant-design tool as an OSGi InsertableFactory for the 3D viewer container and
 * offers it only when the series in the given properties is a CT. Each getInstance call builds a
 * new DesignTool.
 */
package com.telrovik.viewer.bones;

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
 * Offers the implant-design tool in the 3D viewer for CT series only.
 */
@Component(service = InsertableFactory.class, property = "org.weasis.dicom.viewer3d.View3DContainer=true")
public class DesignToolFactory extends ExtToolFactory<DicomImageElement> {

  public DesignToolFactory() {
    super(DesignTool.BUTTON_NAME);
  }

  @Override
  public boolean isComponentCreatedByThisFactory(Insertable component) {
    return component instanceof DesignTool;
  }

  @Override
  protected ImageViewerEventManager<DicomImageElement> getImageViewerEventManager() {
    // A raw cast adapts the 3D viewer's event manager to the generic type the base class expects.
    return (ImageViewerEventManager) EventManager.getInstance();
  }

  @Override
  protected boolean isCompatible(Hashtable<String, Object> properties) {
    // A null map, or a missing or non-series entry, makes the tool incompatible; the Modality tag
    // must equal "CT" exactly.
    Object value = properties == null ? null : properties.get(MediaSeries.class.getName());
    return value instanceof MediaSeries<?> series
        && "CT".equals(TagD.getTagValue(series, Tag.Modality, String.class));
  }

  @Override
  protected Insertable getInstance(Hashtable<String, Object> properties) {
    return new DesignTool();
  }
}
