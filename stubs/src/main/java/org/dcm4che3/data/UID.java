package org.dcm4che3.data;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.data.UID}, written for this project: the UIDs the
 * plug-ins and this stand-in's reader and writer use.
 */
public final class UID {

  public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
  public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
  public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
  public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
  public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
  public static final String SegmentationStorage = "1.2.840.10008.5.1.4.1.1.66.4";

  private UID() {}
}
