/*
 * Turns a finished Stitch into a Secondary Capture DICOM file. header builds the complete dataset
 * without pixels, using the Compositor for geometry, windowing and seam rows. write builds one
 * Compositor and passes it to header, then streams the file meta, the dataset and a Pixel Data
 * header of known length. The compositor then writes the pixel values straight into that stream.
 * Helper methods copy attributes from the source pieces only when the pieces settle them, and
 * seamData puts the full seam record, as JSON, into a private element.
 */
package com.telrovik.viewer.stitching;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.weasis.dicom.codec.utils.DicomFileLabel;

/** Writes the finished stitch to a DICOM file that says exactly what it is. */
final class StitchWriter {

  /**
   * The same text goes into Secondary Capture Device Software Versions and into the software field
   * of the seam JSON.
   */
  static final String SOFTWARE = "Northwind Imaging Viewer long-leg stitch 0.6 (draft)";
  // The private block that holds the seam record.
  static final String PRIVATE_CREATOR = "ADDIS ORTHO STITCH 1";
  /**
   * Used together with PRIVATE_CREATOR, so the library places the seam JSON inside that creator's
   * private block.
   */
  static final int PRIVATE_DATA = 0x0071_1001;
  /**
   * Every file written gets this same fixed series number.
   */
  static final int SERIES_NUMBER = 903;

  // Patient and study elements, copied from the first piece. Type 2 elements it lacks
  // are written empty.
  private static final int[] PATIENT_STUDY = {
      Tag.SpecificCharacterSet, Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID,
      Tag.PatientBirthDate, Tag.PatientSex, Tag.PatientAge, Tag.StudyInstanceUID,
      Tag.StudyDate, Tag.StudyTime, Tag.StudyID, Tag.AccessionNumber,
      Tag.ReferringPhysicianName, Tag.StudyDescription, Tag.InstitutionName};

  /**
   * These tags must be present even when empty. Each one the first piece lacks is written with
   * zero length. Tags such as IssuerOfPatientID are left out when absent.
   */
  private static final int[] TYPE2 = {Tag.PatientName, Tag.PatientID,
      Tag.PatientBirthDate, Tag.PatientSex, Tag.StudyDate, Tag.StudyTime,
      Tag.ReferringPhysicianName, Tag.StudyID, Tag.AccessionNumber};

  private StitchWriter() {}

  /** The complete dataset, without pixels: what the file will say, before any is written. */
  static Attributes header(Stitch stitch, Compositor compositor) {
    // Patient and study data come from piece 0 alone, so stitch.pieces must not be empty.
    Attributes first = stitch.pieces.get(0).header;
    Attributes attributes = new Attributes();
    attributes.addSelected(first, PATIENT_STUDY);
    for (int tag : TYPE2) {
      if (!attributes.contains(tag)) {
        // With a null private creator, vrOf looks the VR up in the standard dictionary.
        attributes.setNull(tag, ElementDictionary.vrOf(tag, null));
      }
    }

    // Both strings come from the local clock, and the same pair is reused for the series, content
    // and instance creation date and time.
    String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));

    // Each call creates a new SOP Instance UID and Series Instance UID. Calling header twice
    // therefore gives two different identities.
    attributes.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
    attributes.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
    attributes.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
    // The first piece's modality is kept, and OT is used when it has none.
    attributes.setString(Tag.Modality, VR.CS, first.getString(Tag.Modality, "OT"));
    attributes.setInt(Tag.SeriesNumber, VR.IS, SERIES_NUMBER);
    attributes.setInt(Tag.InstanceNumber, VR.IS, 1);
    attributes.setString(Tag.SeriesDescription, VR.LO, stitch.seriesDescription());
    attributes.setString(Tag.ImageType, VR.CS, "DERIVED", "SECONDARY");
    attributes.setString(Tag.ConversionType, VR.CS, "WSD");
    attributes.setString(Tag.SeriesDate, VR.DA, today);
    attributes.setString(Tag.SeriesTime, VR.TM, now);
    attributes.setString(Tag.ContentDate, VR.DA, today);
    attributes.setString(Tag.ContentTime, VR.TM, now);
    attributes.setString(Tag.InstanceCreationDate, VR.DA, today);
    attributes.setString(Tag.InstanceCreationTime, VR.TM, now);
    attributes.setString(Tag.Manufacturer, VR.LO, "Northwind Imaging");
    attributes.setString(Tag.SecondaryCaptureDeviceManufacturer, VR.LO, "Northwind Imaging");
    // A lossy-compressed piece makes the composite lossy too; keep the history.
    lossy(stitch, attributes);
    attributes.setString(Tag.SecondaryCaptureDeviceSoftwareVersions, VR.LO, SOFTWARE);
    // A readable summary of the stitch.
    attributes.setString(Tag.ImageComments, VR.LT, String.join(" ", stitch.labelLines()));

    // The composite itself: 16-bit unsigned grayscale.
    attributes.setInt(Tag.SamplesPerPixel, VR.US, 1);
    attributes.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
    // Rows and Columns are US values, so each lies in 0 to 65535.
    attributes.setInt(Tag.Rows, VR.US, compositor.rows);
    attributes.setInt(Tag.Columns, VR.US, compositor.cols);
    attributes.setInt(Tag.BitsAllocated, VR.US, 16);
    attributes.setInt(Tag.BitsStored, VR.US, 16);
    attributes.setInt(Tag.HighBit, VR.US, 15);
    attributes.setInt(Tag.PixelRepresentation, VR.US, 0);
    // The padding value is the compositor's own constant, so the header and the pixels name the
    // same padding value.
    attributes.setInt(Tag.PixelPaddingValue, VR.US, Compositor.PADDING);
    attributes.setString(Tag.PresentationLUTShape, VR.CS, "IDENTITY");
    attributes.setString(Tag.WindowCenter, VR.DS, fmt(compositor.windowCenter));
    attributes.setString(Tag.WindowWidth, VR.DS, fmt(compositor.windowWidth));

    // Without a scale, no Pixel Spacing is written, and the seam record gives outputMm as null.
    if (stitch.hasScale()) {
      attributes.setString(Tag.PixelSpacing, VR.DS,
          fmt(compositor.mm), fmt(compositor.mm));
      // Spacing of a magnified first piece is marked as geometry calibrated.
      if (stitch.pieces.get(0).spacing.basis() == Spacing.Basis.MAGNIFIED) {
        attributes.setString(Tag.PixelSpacingCalibrationType, VR.CS, "GEOMETRY");
      }
      attributes.setString(Tag.PixelSpacingCalibrationDescription, VR.LO,
          "Stitched draft; piece 1's spacing; not at the patient plane");
    }

    // The acquisition date, only when every piece has one and all agree.
    sourceAcquisitionDate(stitch, attributes);

    // Copied only when every piece agrees; Patient Orientation is Type 2 and is
    // written empty otherwise.
    copyIfAllAgree(stitch, attributes, Tag.PatientOrientation, VR.CS);
    // When the pieces disagree, or the first lacks the element, it is still written, with zero
    // length.
    if (!attributes.contains(Tag.PatientOrientation)) {
      attributes.setNull(Tag.PatientOrientation, VR.CS);
    }
    copyIfAllAgree(stitch, attributes, Tag.BodyPartExamined, VR.CS);
    copyIfAllAgree(stitch, attributes, Tag.ImageLaterality, VR.CS);
    copyIfAllAgree(stitch, attributes, Tag.Laterality, VR.CS);
    copyIfAllAgree(stitch, attributes, Tag.ViewPosition, VR.CS);

    // Burned-in annotation, only when the pieces settle it.
    String burned = burnedIn(stitch);
    // A null result leaves Burned In Annotation unset.
    if (burned != null) {
      attributes.setString(Tag.BurnedInAnnotation, VR.CS, burned);
    }

    // The derivation, trimmed to the ST limit, and its code.
    attributes.setString(Tag.DerivationDescription, VR.ST,
        trim(stitch.derivation(), 1024));
    Attributes code = new Attributes(3);
    code.setString(Tag.CodeValue, VR.SH, "113090");
    code.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
    code.setString(Tag.CodeMeaning, VR.LO, "Image stitching");
    attributes.newSequence(Tag.DerivationCodeSequence, 1).add(code);

    // Links to the source images.
    Sequence sources = attributes.newSequence(Tag.SourceImageSequence, stitch.pieces.size());
    for (Piece piece : stitch.pieces) {
      Attributes source = new Attributes(3);
      source.setString(Tag.ReferencedSOPClassUID, VR.UI, piece.sopClassUid());
      source.setString(Tag.ReferencedSOPInstanceUID, VR.UI, piece.sopInstanceUid());
      source.setString(Tag.SpatialLocationsPreserved, VR.CS, "NO");
      sources.add(source);
    }

    // The private block holds the whole seam record as JSON.
    attributes.setString(PRIVATE_CREATOR, PRIVATE_DATA, VR.LT, seamData(stitch, compositor));
    return attributes;
  }

  /** Render the pixels and write the file in one pass. */
  static Attributes write(Stitch stitch, Path file, Compositor.Progress progress)
      throws IOException {
    // One compositor serves both the header and the pixel stream, so Rows, Columns and the pixel
    // length agree.
    Compositor compositor = new Compositor(stitch);
    Attributes attributes = header(stitch, compositor);
    // Explicit VR little endian, for the meta block and the dataset.
    Attributes meta =
        attributes.createFileMetaInformation(UID.ExplicitVRLittleEndian);

    // Two bytes per pixel, computed as a long so the product cannot wrap. For example, 40000 rows
    // by 30000 columns gives 2,400,000,000 bytes, which is above Integer.MAX_VALUE. That case
    // throws before the file is opened, because writeHeader takes an int length.
    long bytes = (long) compositor.rows * compositor.cols * 2L;
    if (bytes > Integer.MAX_VALUE) {
      throw new IOException("the stitch is too large to write");
    }
    // Try-with-resources closes the DICOM stream and then the 64 KiB buffered file stream, also
    // when compositor.write throws.
    try (OutputStream bare = new BufferedOutputStream(Files.newOutputStream(file), 65536);
        DicomOutputStream out =
            new DicomOutputStream(bare, UID.ExplicitVRLittleEndian)) {
      // The dataset holds no Pixel Data, so the explicit-length header that follows declares the
      // length, and the compositor must supply exactly rows × cols 16-bit samples.
      out.writeDataset(meta, attributes);
      out.writeHeader(Tag.PixelData, VR.OW, (int) bytes);
      compositor.write(out, progress);
    }
    // The attributes returned are the ones written, including the UIDs generated in header.
    return attributes;
  }

  /** The machine-readable seam record as JSON. */
  static String seamData(Stitch stitch, Compositor compositor) {
    // The JSON is built by appending strings. Booleans are appended by their Java text, and enums
    // by their word or name.
    StringBuilder out = new StringBuilder()
        .append("{\"version\":1,\"software\":\"").append(SOFTWARE).append('"');
    out.append(",\"status\":\"draft, ").append(stitch.method().word)
        .append(", not reviewed\"");
    out.append(",\"unverified\":").append(stitch.unverified);
    out.append(",\"leg\":\"").append(stitch.choices.leg().word).append('"');
    out.append(",\"projection\":\"").append(stitch.choices.projection()).append('"');
    out.append(",\"position\":\"").append(stitch.choices.position()).append('"');
    out.append(",\"matchedOn\":\"").append(stitch.choices.band().words()).append('"');
    out.append(",\"outputMm\":").append(stitch.hasScale() ? fmt(compositor.mm) : "null");
    out.append(",\"originMm\":[").append(fmt(compositor.originX))
        .append(',').append(fmt(compositor.originY)).append(']');

    // Each piece's assigned rows, pose, size, spacing basis and image date.
    out.append(",\"pieces\":[");
    // Poses are read by the same index as pieces.
    List<Rigid> poses = stitch.poses();
    for (int r = 0; r < stitch.pieces.size(); r++) {
      Piece piece = stitch.pieces.get(r);
      Rigid pose = poses.get(r);
      // Piece r covers the rows from the previous seam row to its own seam row. The first piece
      // starts at 0, and the last ends at rows. For example, with three pieces, seam rows 1000 and
      // 2100, and 3000 rows, the ranges are [0,1000], [1000,2100] and [2100,3000].
      int from = r == 0 ? 0 : compositor.seamRow(r - 1);
      int to = r == stitch.pieces.size() - 1 ? compositor.rows : compositor.seamRow(r);
      out.append(r == 0 ? "" : ",")
          .append("{\"sopInstanceUid\":\"").append(piece.sopInstanceUid())
          .append("\",\"assignedRows\":[").append(from).append(',').append(to).append(']')
          .append(",\"poseDeg\":").append(fmt(pose.degrees()))
          .append(",\"poseMm\":[").append(fmt(pose.tx())).append(',').append(fmt(pose.ty()))
          .append("],\"sizeMm\":[").append(fmt(piece.widthMm())).append(',')
          .append(fmt(piece.heightMm())).append(']')
          .append(",\"spacing\":\"").append(piece.spacing.basis().name()).append('"')
          .append(",\"imageDate\":").append(imageDateJson(piece)).append('}');
    }

    out.append("],\"seams\":[");
    for (int i = 0; i < stitch.seams.size(); i++) {
      Seam seam = stitch.seams.get(i);
      // The blend band spans a fixed 5 mm on each side of the seam, converted to rows with ceil.
      // At 0.15 mm per row, 5 / 0.15 = 33.3 becomes 34, so seam row 1000 gives [966,1034]. The
      // tone band is worked out the same way from toneHalfMm(i). Seam statistics go through num,
      // so non-finite values appear as null.
      out.append(i == 0 ? "" : ",")
          .append("{\"row\":").append(compositor.seamRow(i))
          .append(",\"blendRows\":[")
          .append(compositor.seamRow(i) - (int) Math.ceil(5.0 / compositor.mm))
          .append(',')
          .append(compositor.seamRow(i) + (int) Math.ceil(5.0 / compositor.mm))
          .append(']')
          .append(",\"toneRows\":[")
          .append(compositor.seamRow(i) - (int) Math.ceil(compositor.toneHalfMm(i) / compositor.mm))
          .append(',')
          .append(compositor.seamRow(i) + (int) Math.ceil(compositor.toneHalfMm(i) / compositor.mm))
          .append(']')
          .append(",\"method\":\"").append(seam.method().word).append('"')
          .append(",\"status\":\"").append(seam.status().word).append('"')
          .append(",\"rmsMm\":").append(num(seam.rmsMm()))
          .append(",\"rotationSigmaDeg\":").append(num(seam.rotationSigmaDeg()))
          .append(",\"shiftSigmaMm\":").append(num(seam.shiftSigmaMm()))
          .append(",\"scale\":").append(num(seam.scale()))
          .append(",\"pairs\":").append(seam.pairs().size()).append('}');
    }
    return out.append("]}").toString();
  }

  /** 0008,0022 when, and only when, every piece has an acquisition date and all agree. */
  private static void sourceAcquisitionDate(Stitch stitch, Attributes attributes) {
    // A set of days, so that pieces from the same day count once.
    Set<LocalDate> days = new HashSet<>();
    for (Piece piece : stitch.pieces) {
      Optional<DicomFileLabel.ImageDate> date = DicomFileLabel.imageDate(piece.header);
      // If any piece has no date, or its date is not an acquisition date, the method returns
      // without writing.
      if (date.isEmpty() || !date.get().acquired()) {
        return;
      }
      days.add(date.get().day());
    }
    // Two pieces from the same day give one entry, and the date is written. Different days give
    // two entries, and nothing is written.
    if (days.size() == 1) {
      attributes.setString(Tag.AcquisitionDate, VR.DA,
          days.iterator().next().format(DateTimeFormatter.BASIC_ISO_DATE));
    }
  }

  private static String imageDateJson(Piece piece) {
    // The date label is written as a quoted JSON string, or as null when the piece has no image
    // date.
    return DicomFileLabel.imageDate(piece.header)
        .map(date -> "\"" + date.label() + "\"").orElse("null");
  }

  /**
   * 0028,2110/2112/2114: the lossy history of the pieces, carried over. Ratios and methods
   * are copied only from lossy pieces that give both in equal number.
   */
  private static void lossy(Stitch stitch, Attributes attributes) {
    java.util.List<String> ratios = new java.util.ArrayList<>();
    java.util.List<String> methods = new java.util.ArrayList<>();
    boolean any = false;
    for (Piece piece : stitch.pieces) {
      // A piece counts as lossy only when its flag is exactly "01".
      if ("01".equals(piece.header.getString(Tag.LossyImageCompression))) {
        any = true;
        String[] r = piece.header.getStrings(Tag.LossyImageCompressionRatio);
        String[] m = piece.header.getStrings(Tag.LossyImageCompressionMethod);
        // A lossy piece that lacks ratios or methods, or has counts that differ, still marks the
        // result as lossy but adds no ratio or method. The two lists therefore always stay the
        // same length.
        if (r != null && m != null && r.length == m.length) {
          ratios.addAll(java.util.Arrays.asList(r));
          methods.addAll(java.util.Arrays.asList(m));
        }
      }
    }
    if (any) {
      attributes.setString(Tag.LossyImageCompression, VR.CS, "01");
      // Ratio and method are written only when at least one pair was collected. Otherwise only the
      // "01" flag is set.
      if (!ratios.isEmpty()) {
        attributes.setString(Tag.LossyImageCompressionRatio, VR.DS, ratios.toArray(String[]::new));
        attributes.setString(Tag.LossyImageCompressionMethod, VR.CS, methods.toArray(String[]::new));
      }
    }
  }

  private static void copyIfAllAgree(Stitch stitch, Attributes attributes, int tag, VR vr) {
    // If the first piece has no values for the tag, nothing is copied.
    String[] first = stitch.pieces.get(0).header.getStrings(tag);
    if (first == null || first.length == 0) {
      return;
    }
    java.util.function.Predicate<Piece> agrees =
        piece -> java.util.Arrays.equals(first, piece.header.getStrings(tag));
    // allMatch includes piece 0 itself, which always agrees with its own values.
    if (stitch.pieces.stream().allMatch(agrees)) {
      attributes.setString(tag, vr, first);
    }
  }

  /** "YES" if any piece burns annotations in, "NO" if every piece affirms it. */
  private static String burnedIn(Stitch stitch) {
    List<String> values = stitch.pieces.stream()
        .map(piece -> piece.header.getString(Tag.BurnedInAnnotation)).toList();
    // A single "YES", in any case, outweighs every other piece.
    if (values.stream().anyMatch(value -> "YES".equalsIgnoreCase(value))) {
      return "YES";
    }
    // "NO" is returned only if every piece says it, in any case. A piece with no value breaks
    // this, and the method then returns null.
    if (values.stream().allMatch(value -> Objects.equals(
        value == null ? null : value.toUpperCase(Locale.ROOT), "NO"))) {
      return "NO";
    }
    return null;
  }

  /** Fixed notation, no exponents, within the 16-character DS limit. */
  private static String fmt(double value) {
    // Locale.ROOT keeps the decimal point. For example, 0.15 becomes "0.150000" and then "0.15",
    // and 12.0 becomes "12.000000", then "12.", then "12".
    String s = String.format(Locale.ROOT, "%.6f", value);
    s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    return s.length() > 16 ? s.substring(0, 16) : s;
  }

  /** A JSON-valid number: a value that does not exist is written as null, not zero. */
  private static String num(double value) {
    // NaN and the infinities become null, because JSON has no literal for them.
    return Double.isFinite(value) ? fmt(value) : "null";
  }

  private static String trim(String text, int max) {
    // Short enough text is returned unchanged. Otherwise three characters are given up for "...",
    // so the result is exactly max characters long.
    return text.length() <= max ? text : text.substring(0, max - 3) + "...";
  }
}
