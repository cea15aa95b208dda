package com.telrovik.viewer.templating;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;

/**
 * The checks on a plan coming back over a handover. An accepted plan gets status 200. Anything else
 * carries a real status: 415 for something that is not a templating plan, 422 for a plan that does
 * not belong to the handover's X-ray. A secondary capture of a different X-ray passes the SOP class
 * check, so the Study and Patient tags are checked too.
 */
final class PlanCheck {

  /**
   * Digit groups joined by single dots, with no leading, trailing or doubled dot.
   */
  static final Pattern UID_TEXT = Pattern.compile("[0-9]+(\\.[0-9]+)*");

  /**
   * @param status the HTTP status to answer with
   * @param error null on the 200, otherwise the reason for the refusal
   * @param sop instance UID of the plan, on the 200
   * @param series series UID of the plan, on the 200
   */
  record Result(int status, String error, String sop, String series) {
    boolean accepted() {
      return status == 200;
    }

    static Result refuse(int status, String error) {
      return new Result(status, error, null, null);
    }
  }

  private PlanCheck() {}

  static Result check(byte[] body, Handover handover) {
    Attributes metaInfo;
    Attributes dataset;
    boolean picture;
    try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(body))) {
      // Bulk data is not kept, and reading stops at the pixel data, so only its presence is
      // learned.
      in.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
      metaInfo = in.readFileMetaInformation();
      dataset = in.readDatasetUntilPixelData();
      // After reading stops, the current tag is PixelData only if the file has pixel data.
      picture = in.tag() == Tag.PixelData;
    } catch (IOException | RuntimeException e) {
      return Result.refuse(415, "not a DICOM file");
    }
    // A body whose dataset could be read but that has no file meta information is still refused.
    if (metaInfo == null) {
      return Result.refuse(415, "not a DICOM file");
    }
    if (!UID.SecondaryCaptureImageStorage.equals(dataset.getString(Tag.SOPClassUID))) {
      return Result.refuse(415, "not a templating plan (Secondary Capture)");
    }
    // The order of checks decides which reason is reported. A tag missing on both sides counts as
    // the same.
    if (!same(dataset, Tag.StudyInstanceUID, handover.study())) {
      return Result.refuse(422, "the plan is not for this X-ray (StudyInstanceUID differs)");
    }
    if (!same(dataset, Tag.PatientID, handover.patientId())) {
      return Result.refuse(422, "the plan is not for this X-ray (PatientID differs)");
    }
    if (!same(dataset, Tag.IssuerOfPatientID, handover.issuer())) {
      return Result.refuse(422, "the plan is not for this X-ray (IssuerOfPatientID differs)");
    }
    String sop = Handover.text(dataset, Tag.SOPInstanceUID);
    String series = Handover.text(dataset, Tag.SeriesInstanceUID);
    // The instance UID must also match the one in the file meta information.
    if (!isUid(sop) || !isUid(series) || !sop.equals(metaInfo.getString(Tag.MediaStorageSOPInstanceUID))) {
      return Result.refuse(422, "the plan has no valid instance or series UID");
    }
    // A plan reusing the X-ray's own instance or series UID could be confused with the X-ray
    // itself.
    if (sop.equals(handover.sop()) || series.equals(handover.series())) {
      return Result.refuse(422, "the plan has the X-ray's own instance or series UID");
    }
    if (!picture) {
      return Result.refuse(422, "the plan has no picture");
    }
    return new Result(200, null, sop, series);
  }

  static boolean isUid(String uid) {
    // 64 characters is the longest UID that DICOM allows.
    return uid != null && uid.length() <= 64 && UID_TEXT.matcher(uid).matches();
  }

  private static boolean same(Attributes dataset, int tag, String expected) {
    return Handover.text(dataset, tag).equals(expected);
  }
}
