package org.weasis.dicom.explorer;

/** Stand-in for the host's hanging protocols: only whether loading opens a viewer. */
public final class HangingProtocols {

  /**
   * Only NONE exists here, while the real Weasis enum also has values that open viewers for one
   * patient or for all loaded patients.
   */
  public enum OpeningViewer {
    /** Load only. */
    NONE
  }

  private HangingProtocols() {}
}
