package org.weasis.dicom.codec;

import java.util.Map;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.opencv.seg.RegionAttributes;

/** Stand-in for the host's segmentation element: its segments and their label volume. */
public interface SpecialElementRegion {

  /** The segments by segment number. */
  Map<Integer, ? extends RegionAttributes> getSegAttributes();

  /** The label volume of the segments, built on first use; null when it cannot be built. */
  SegmentationVolume getOrBuildSegmentationVolume();

  /** Whether the segmentation is shown. */
  boolean isVisible();

  /** The id the views key the segmentation's segment lists with. */
  String getRegionUID();
}
