package com.telrovik.viewer.bones;

/**
 * Decides whether an export may proceed for a segmentation, from its UIDs and the
 * grow sessions involved.
 */
final class ExportGate {

  /** Why an export is or is not allowed now. */
  enum Verdict {
    /** The owning session has written the segmentation being checked. */
    CURRENT,
    /** No owning session, and no bones from a session on this CT. */
    OTHER,
    /** No owning session, but this CT has bones from a session. */
    EARLIER,
    /** The owning session has not written this segmentation. */
    UPDATING,
    /** The segmentation's UIDs are missing. */
    NOT_VERIFIED,
    /** The owning session's bones are not on this CT. */
    OTHER_CT
  }

  private ExportGate() {
  }

  static boolean allows(Verdict verdict) {
    // Only CURRENT and OTHER let an export proceed; every other verdict blocks it.
    return verdict == Verdict.CURRENT || verdict == Verdict.OTHER;
  }

  /** As {@link #check(String, String, GrowSession, GrowSession, boolean)} with the
      owner's bones on their own CT. */
  static Verdict check(String segSeriesUID, String segSopUID, GrowSession owner, GrowSession ofCt) {
    // Assumes the owner's bones are on this CT, so OTHER_CT cannot result from this overload.
    return check(segSeriesUID, segSopUID, owner, ofCt, true);
  }

  /**
   * @param segSeriesUID  the segmentation's series UID
   * @param segSopUID     the segmentation's SOP instance UID
   * @param owner         the session owning the bones being exported (null = none)
   * @param ofCt          the session of the CT the segmentation is on (null = none)
   * @param checkBonesCt  whether the owner's bones are on this CT; false gives
   *                      {@link Verdict#OTHER_CT} when there is an owner
   */
  static Verdict check(String segSeriesUID, String segSopUID, GrowSession owner, GrowSession ofCt,
      boolean checkBonesCt) {
    // Checks run in priority order. Missing UIDs outrank everything, then an owner on another CT,
    // then the absence of an owner.
    if (segSeriesUID == null || segSopUID == null) {
      return Verdict.NOT_VERIFIED;
    }
    if (owner != null && !checkBonesCt) {
      return Verdict.OTHER_CT;
    }
    if (owner == null) {
      return ofCt == null || ofCt.bones().isEmpty() ? Verdict.OTHER : Verdict.EARLIER;
    }
    // CURRENT requires both that the owner has written and that the SOP instance UID it wrote is
    // this one.
    return owner.isWritten() && segSopUID.equals(owner.sopInstanceUID())
        ? Verdict.CURRENT : Verdict.UPDATING;
  }
}
