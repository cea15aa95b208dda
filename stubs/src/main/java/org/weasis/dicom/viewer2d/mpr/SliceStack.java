package org.weasis.dicom.viewer2d.mpr;

import java.util.List;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DicomImageElement;

/**
 * Stand-in for the host's stack of original slices behind a {@link Volume}: the series and its
 * slices in volume order (z from 0).
 */
public class SliceStack {

  private final MediaSeries<DicomImageElement> series;
  private final List<DicomImageElement> sourceStack;

  public SliceStack(MediaSeries<DicomImageElement> series, List<DicomImageElement> sourceStack) {
    this.series = series;
    this.sourceStack = List.copyOf(sourceStack);
  }

  public MediaSeries<DicomImageElement> getSeries() {
    return series;
  }

  /** The slices, slice z of the volume at index z. */
  public List<DicomImageElement> getSourceStack() {
    return sourceStack;
  }

  /** The slice in the middle of the stack, or null when it is empty. */
  public DicomImageElement getMiddleImage() {
    return sourceStack.isEmpty() ? null : sourceStack.get(sourceStack.size() / 2);
  }
}
