package org.weasis.dicom.codec.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/** Stand-in for the host's file labels: the date an image was made. */
public final class DicomFileLabel {

  /**
   * An image's date: the Acquisition Date ({@code acquired}), else the Content, Series or Study
   * Date; {@code label} is the ISO date, followed by the kind of date when it is not the
   * acquisition date.
   */
  public record ImageDate(boolean acquired, LocalDate day, String label) {}

  private static final int[] FALLBACKS = {Tag.ContentDate, Tag.SeriesDate, Tag.StudyDate};
  private static final String[] KINDS = {"content", "series", "study"}; // NON-NLS

  private DicomFileLabel() {}

  public static Optional<ImageDate> imageDate(Attributes header) {
    LocalDate acquired = date(header, Tag.AcquisitionDate);
    if (acquired != null) {
      return Optional.of(new ImageDate(true, acquired, acquired.toString()));
    }
    for (int i = 0; i < FALLBACKS.length; i++) {
      LocalDate day = date(header, FALLBACKS[i]);
      if (day != null) {
        return Optional.of(new ImageDate(false, day, day + " (" + KINDS[i] + " date)"));
      }
    }
    return Optional.empty();
  }

  private static LocalDate date(Attributes header, int tag) {
    String value = header == null ? null : header.getString(tag);
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      return LocalDate.parse(value.trim().replace(".", ""), DateTimeFormatter.BASIC_ISO_DATE);
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
