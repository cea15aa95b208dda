/*
 * Registers, as an OSGi component, the factory that provides the bone STL dock for containers
 * marked with the View3DContainer property. Each getInstance call creates a new BoneExportTool.
 * isCompatible offers the dock only when segmentation regions are found for the series, either
 * through series that reference it or through its frame of reference.
 */
package com.telrovik.viewer.bones;

import java.util.Hashtable;
import java.util.Set;

import org.dcm4che3.data.Tag;
import org.osgi.service.component.annotations.Component;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.InsertableFactory;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.docking.ExtToolFactory;
import org.weasis.core.ui.editor.image.ImageViewerEventManager;
import org.weasis.core.util.StringUtil;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.viewer3d.EventManager;

/** Registers the "Bone STL" dock for the 3D view with the application. */
@Component(//
    service = InsertableFactory.class, //
    property = "org.weasis.dicom.viewer3d.View3DContainer=true")
public class BoneExportToolFactory extends ExtToolFactory<DicomImageElement> {

  /**
   * The factory is registered under the same name as the dock's title.
   */
  public BoneExportToolFactory() {
    super(BoneExportTool.BUTTON_NAME);
  }

  @Override
  public boolean isComponentCreatedByThisFactory(Insertable component) {
    return component instanceof BoneExportTool;
  }

  @Override
  protected ImageViewerEventManager<DicomImageElement> getImageViewerEventManager() {
    return (ImageViewerEventManager<DicomImageElement>) EventManager.getInstance();
  }

  @Override
  protected boolean isCompatible(Hashtable<String, Object> properties) {
    // Offer the tool only for a series with segmentations, either referencing
    // the series directly or sharing its frame of reference.
    Object value = properties == null ? null : properties.get(MediaSeries.class.getName());
    // When the properties are null or carry no MediaSeries, the tool is not offered.
    if (value instanceof MediaSeries<?> series) {
      String seriesUID = TagD.getTagValue(series, Tag.SeriesInstanceUID, String.class);
      if (!StringUtil.hasText(seriesUID)) {
        return false;
      }
      // Looks up, by this series UID, the UIDs of series that reference it. A match is found when
      // any of them holds hidden SpecialElementRegion elements.
      Set<String> referencing = HiddenSeriesManager.getInstance().reference2Series.get(seriesUID);
      if (referencing != null && !referencing.isEmpty()//
          && HiddenSeriesManager.hasHiddenElementsFromSeries(//
              SpecialElementRegion.class, referencing.toArray(new String[0]))) {
        return true;
      }
      // Used when no referencing series qualifies: regions that share the series' frame of
      // reference also make the tool available.
      return HiddenSeriesManager.hasHiddenElementsByFrameOfReference(SpecialElementRegion.class,
          series);
    }
    return false;
  }

  @Override
  protected Insertable getInstance(Hashtable<String, Object> properties) {
    // The constructor also records the new panel as the one showPanel brings forward.
    return new BoneExportTool();
  }

}
