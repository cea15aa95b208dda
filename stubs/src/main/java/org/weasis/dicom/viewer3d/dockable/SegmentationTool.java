package org.weasis.dicom.viewer3d.dockable;

/** Stand-in for the host's segmentation panel of the 3D viewer: only its display types. */
public final class SegmentationTool {

  /** How a 3D view shows the segmentations over the CT. */
  public enum Type {
    /** The CT alone. */
    NONE,
    /** The bones in their colours over the CT. */
    BONES,
    /** The CT only where a segment is. */
    SEG_MASK_INCLUDE,
    /** The segments alone (in flat colours when the view is solid). */
    SEG_ONLY,
    /** The segments in their colours over the CT. */
    SEG_OVERLAY
  }

  private SegmentationTool() {}
}
