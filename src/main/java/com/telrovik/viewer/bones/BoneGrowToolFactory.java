/*
 * Registers, as an OSGi component for the 2D and 3D viewer containers, a tool factory that offers
 * a new BoneGrowTool only for series whose DICOM modality is CT, using the 3D viewer's shared
 * event manager.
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

/** Offers the grow tool for CT series in the 2D and 3D viewers. */
@Component(service = InsertableFactory.class,
    property = { "org.weasis.dicom.viewer3d.View3DContainer=true",
        "org.weasis.dicom.viewer2d.View2dContainer=true" })
public class BoneGrowToolFactory extends ExtToolFactory<DicomImageElement> {

    public BoneGrowToolFactory() {
        super(BoneGrowTool.BUTTON_NAME);
    }

    @Override
    public boolean isComponentCreatedByThisFactory(Insertable component) {
        return component instanceof BoneGrowTool;
    }

    @Override
    protected ImageViewerEventManager<DicomImageElement> getImageViewerEventManager() {
        // The 3D viewer's singleton event manager is cast to the DICOM image type that the base
        // class expects.
        return (ImageViewerEventManager<DicomImageElement>) EventManager.getInstance();
    }

    @Override
    protected boolean isCompatible(Hashtable<String, Object> properties) {
        // A null property table, or an entry that is missing or not a series, yields false rather
        // than an exception.
        Object o = properties == null ? null : properties.get(MediaSeries.class.getName());
        // The comparison is exact and case-sensitive, so a missing modality tag (null) or any
        // other modality rejects the series.
        return o instanceof MediaSeries<?> series
            && "CT".equals(TagD.getTagValue(series, Tag.Modality, String.class));
    }

    @Override
    protected Insertable getInstance(Hashtable<String, Object> properties) {
        return new BoneGrowTool();
    }
}
