package org.dcm4che3.data;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.data.VR}, written for this project: the DICOM value
 * representations, as the reader and writer of this stand-in need them.
 */
public enum VR {
  AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST,
  SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

  /** The length of an element header in explicit VR: 12 for VRs with a 4-byte length, else 8. */
  public int headerLength() {
    return switch (this) {
      case OB, OD, OF, OL, OV, OW, SQ, SV, UC, UN, UR, UT, UV -> 12;
      default -> 8;
    };
  }

  /** Whether the value is text (kept as a String by {@link Attributes}). */
  public boolean isStringType() {
    return switch (this) {
      case AE, AS, CS, DA, DS, DT, IS, LO, LT, PN, SH, ST, TM, UC, UI, UR, UT -> true;
      default -> false;
    };
  }

  /** Whether a text value may hold several values separated by backslashes. */
  boolean isMultiValued() {
    return isStringType() && this != LT && this != ST && this != UT && this != UR;
  }

  /** Bytes per number of a binary numeric VR, 0 otherwise. */
  int numberSize() {
    return switch (this) {
      case SS, US -> 2;
      case AT, FL, SL, UL -> 4;
      case FD -> 8;
      default -> 0;
    };
  }
}
