package org.weasis.dicom.codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.MediaSeriesGroupNode;
import org.weasis.dicom.codec.geometry.GeometryOfSlice;

/** Stand-in for the host's DICOM series: its images, kept in series order, and its tags. */
public class DicomSeries extends MediaSeriesGroupNode implements MediaSeries<DicomImageElement> {

  /** Series order: Instance Number, then position along the slice normal, then frame. */
  private static final Comparator<DicomImageElement> SERIES_ORDER =
      Comparator.comparingInt(DicomSeries::instanceNumber)
          .thenComparingDouble(DicomSeries::along)
          .thenComparingInt(e -> e.getKey() instanceof Integer i ? i : 0);

  private final List<DicomImageElement> medias = new ArrayList<>();

  public DicomSeries(String seriesInstanceUID) {
    super(seriesInstanceUID, null);
  }

  private static int instanceNumber(DicomImageElement e) {
    return e.getMediaReader().getDicomObject().getInt(Tag.InstanceNumber, 0);
  }

  private static double along(DicomImageElement e) {
    GeometryOfSlice g = e.getSliceGeometry();
    return g == null ? 0 : g.getNormal().dot(g.getTLHC());
  }

  /** Adds the image in series order. */
  public void addMedia(DicomImageElement media) {
    synchronized (medias) {
      int i = 0;
      while (i < medias.size() && SERIES_ORDER.compare(medias.get(i), media) <= 0) {
        i++;
      }
      medias.add(i, media);
    }
  }

  /** The images sorted (series order when null). */
  public List<DicomImageElement> getSortedMedias(Comparator<? super DicomImageElement> sort) {
    return getMedias(null, sort);
  }

  @Override
  public List<DicomImageElement> getMedias(
      Predicate<? super DicomImageElement> filter, Comparator<? super DicomImageElement> sort) {
    List<DicomImageElement> list;
    synchronized (medias) {
      list = new ArrayList<>(medias);
    }
    if (filter != null) {
      list.removeIf(filter.negate());
    }
    if (sort != null) {
      list.sort(sort);
    }
    return list;
  }

  @Override
  public int size(Predicate<? super DicomImageElement> filter) {
    if (filter == null) {
      synchronized (medias) {
        return medias.size();
      }
    }
    return getMedias(filter, null).size();
  }

  @Override
  public String toString() {
    String modality = TagD.getTagValue(this, Tag.Modality, String.class);
    String number = TagD.getTagValue(this, Tag.SeriesNumber, String.class);
    String description = TagD.getTagValue(this, Tag.SeriesDescription, String.class);
    return (modality == null ? "" : modality + " ") // NON-NLS
        + (number == null ? "" : "#" + number + " ") // NON-NLS
        + (description == null ? getUid() : description);
  }
}
