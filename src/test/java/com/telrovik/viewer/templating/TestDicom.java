/*
 * Builds small DICOM datasets for the templating tests. xray and plan set identifying tags and new
 * UIDs, then picture adds the image description and zero-filled pixels. part10 and write store a
 * dataset as explicit VR little endian Part 10 bytes and take the file meta information from its
 * SOP UIDs unless it is given.
 */
package com.telrovik.viewer.templating;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;

/** DICOM data made in the tests: a small X-ray and a plan (Secondary Capture) for it. */
final class TestDicom {

  private TestDicom() {}

  /** A 4 x 4 16-bit X-ray of the given modality, 0.2 mm pixels, patient P1 of study 1.2.3.4. */
  static Attributes xray(String modality) {
    Attributes a = new Attributes();
    // Every X-ray gets this SOP Class UID whatever its modality; a test that needs another class
    // overwrites it, as the refusal test does for CT.
    a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1");
    a.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
    a.setString(Tag.Modality, VR.CS, modality);
    a.setString(Tag.PatientName, VR.PN, "Hip^Test");
    a.setString(Tag.PatientID, VR.LO, "P1");
    a.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
    // A new series UID on each call puts each X-ray in its own series.
    a.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
    return picture(a, 16);
  }

  /** A plan for the X-ray: its study and patient, new UIDs, an 8-bit picture. */
  static Attributes plan(Attributes xray) {
    Attributes a = new Attributes();
    // Only tags that the X-ray holds are copied; xray sets no Issuer of Patient ID, so a plan made
    // from it has none either.
    a.addSelected(xray, Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID,
        Tag.StudyInstanceUID);
    a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
    a.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
    a.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
    a.setString(Tag.Modality, VR.CS, "OT");
    return picture(a, 8);
  }

  private static Attributes picture(Attributes a, int bits) {
    a.setInt(Tag.SamplesPerPixel, VR.US, 1);
    a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
    a.setInt(Tag.Rows, VR.US, 4);
    a.setInt(Tag.Columns, VR.US, 4);
    a.setString(Tag.PixelSpacing, VR.DS, "0.2", "0.2");
    a.setInt(Tag.BitsAllocated, VR.US, bits);
    a.setInt(Tag.BitsStored, VR.US, bits);
    a.setInt(Tag.HighBit, VR.US, bits - 1);
    a.setInt(Tag.PixelRepresentation, VR.US, 0);
    // Sixteen pixels times the bytes per sample: 16 * 16 / 8 = 32 bytes for 16 bits and 16 bytes
    // for 8 bits; 8-bit data is OB, wider data OW.
    a.setBytes(Tag.PixelData, bits == 8 ? VR.OB : VR.OW, new byte[16 * bits / 8]);
    return a;
  }

  /** Part 10 bytes, explicit VR little endian, with the given file meta information (or none). */
  static byte[] part10(Attributes fmi, Attributes dataset) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DicomOutputStream out = new DicomOutputStream(bytes, UID.ExplicitVRLittleEndian)) {
      out.writeDataset(fmi, dataset);
    }
    return bytes.toByteArray();
  }

  static byte[] part10(Attributes dataset) throws IOException {
    return part10(dataset.createFileMetaInformation(UID.ExplicitVRLittleEndian), dataset);
  }

  static Path write(Path file, Attributes dataset) throws IOException {
    return Files.write(file, part10(dataset));
  }
}
