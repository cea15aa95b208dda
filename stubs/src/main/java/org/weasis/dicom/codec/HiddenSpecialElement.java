package org.weasis.dicom.codec;

import java.nio.file.Path;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.media.data.MediaElement;

/**
 * Stand-in for the host's hidden DICOM element: an instance that is not shown as images (such as a
 * segmentation), kept by {@link HiddenSeriesManager} under its own series and the series it
 * refers to.
 */
public class HiddenSpecialElement extends MediaElement {

  public HiddenSpecialElement(DicomMediaIO mediaIO) {
    super(mediaIO, 0);
  }

  /** The file the element was read from, or null when it has none. */
  public Path getFilePath() {
    try {
      return Path.of(getMediaReader().getUri());
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The element's DICOM dataset. */
  protected Attributes attributes() {
    return ((DicomMediaIO) getMediaReader()).getDicomObject();
  }

  String seriesUID() {
    return attributes().getString(Tag.SeriesInstanceUID);
  }

  String frameOfReferenceUID() {
    return attributes().getString(Tag.FrameOfReferenceUID);
  }

  /** The series the element refers to (Referenced Series Sequence). */
  String[] referencedSeriesUIDs() {
    Sequence items = attributes().getSequence(Tag.ReferencedSeriesSequence);
    if (items == null) {
      return new String[0];
    }
    return items.stream()
        .map(item -> item.getString(Tag.SeriesInstanceUID))
        .filter(uid -> uid != null)
        .toArray(String[]::new);
  }
}
