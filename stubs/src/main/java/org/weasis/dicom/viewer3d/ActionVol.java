package org.weasis.dicom.viewer3d;

/** Stand-in for the host's actions of the 3D viewer, each with its command string. */
public enum ActionVol {
  /** The segmentation display type (a combo of {@code SegmentationTool.Type}). */
  SEG_TYPE("segType"),
  /** Left-button tools of the 3D view. */
  KEEP_THIS("keepThis"),
  REMOVE_THIS("removeThis"),
  LENGTH("length"),
  ARROW("arrow"),
  SCALPEL("scalpel");

  private final String command;

  ActionVol(String command) {
    this.command = command;
  }

  public String cmd() {
    return command;
  }
}
