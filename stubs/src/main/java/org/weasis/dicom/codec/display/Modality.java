package org.weasis.dicom.codec.display;

/** Stand-in for the host's modality list: the ones the plug-ins and tests name, else OT. */
public enum Modality {
  CT,
  MR,
  OT;

  /** The modality of a Modality value; OT when unknown or absent. */
  public static Modality of(String value) {
    if (value != null) {
      for (Modality m : values()) {
        if (m.name().equalsIgnoreCase(value.trim())) {
          return m;
        }
      }
    }
    return OT;
  }
}
