package org.weasis.dicom.viewer3d.vr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.display.Modality;
import org.weasis.dicom.viewer2d.mpr.Volume;

/**
 * Stand-in for the host's volume shown by a 3D view: the volume of a series, its modality, and
 * the loaded segmentations that refer to the series.
 */
public class DicomVolTexture {

  private final Volume<?, ?> volume;
  private final MediaSeries<DicomImageElement> series;
  private final Modality modality;

  public DicomVolTexture(Volume<?, ?> volume, MediaSeries<DicomImageElement> series) {
    this.volume = volume;
    this.series = series;
    this.modality = Modality.of(TagD.getTagValue(series, Tag.Modality, String.class));
  }

  public Volume<?, ?> getVolume() {
    return volume;
  }

  public MediaSeries<DicomImageElement> getSeries() {
    return series;
  }

  public Modality getModality() {
    return modality;
  }

  /** The loaded segmentations referring to the series, in loading order (the same objects each call). */
  public List<SpecialElementRegion> getSegmentations() {
    List<SpecialElementRegion> segs = new ArrayList<>();
    String uid = TagD.getTagValue(series, Tag.SeriesInstanceUID, String.class);
    HiddenSeriesManager manager = HiddenSeriesManager.getInstance();
    Set<String> referring = uid == null ? null : manager.reference2Series.get(uid);
    if (referring == null) {
      return segs;
    }
    for (String segSeries : referring) {
      Set<HiddenSpecialElement> elements = manager.series2Elements.get(segSeries);
      if (elements != null) {
        for (HiddenSpecialElement element : elements) {
          if (element instanceof SpecialElementRegion region) {
            segs.add(region);
          }
        }
      }
    }
    return segs;
  }
}
