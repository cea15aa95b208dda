package org.weasis.dicom.codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import javax.imageio.ImageReadParam;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.dicom.codec.geometry.GeometryOfSlice;
import org.weasis.opencv.data.PlanarImage;

/**
 * Stand-in for the host's DICOM image: one frame of a file, its header through its reader, and its
 * pixels after the modality LUT (Rescale Slope and Intercept). Uncompressed grey images only.
 */
public class DicomImageElement extends MediaElement {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomImageElement.class);

  /** @param key the frame index in the file, from 0 */
  public DicomImageElement(DicomMediaIO mediaIO, Object key) {
    super(mediaIO, key);
  }

  @Override
  public DicomMediaIO getMediaReader() {
    return (DicomMediaIO) mediaIO;
  }

  private int frame() {
    return key instanceof Integer i ? i : 0;
  }

  /**
   * The frame's values after the modality LUT, row by row ({@code Columns x Rows}), or null when
   * they cannot be read.
   */
  public float[] getModalityLutValues() {
    try {
      return readModalityLutValues();
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Cannot read the pixels of {}", this, e);
      return null;
    }
  }

  private float[] readModalityLutValues() throws IOException {
    Attributes ds = getMediaReader().readDataset();
    int columns = ds.getInt(Tag.Columns, 0);
    int rows = ds.getInt(Tag.Rows, 0);
    int bits = ds.getInt(Tag.BitsAllocated, 16);
    int stored = ds.getInt(Tag.BitsStored, bits);
    boolean signed = ds.getInt(Tag.PixelRepresentation, 0) == 1;
    byte[] data = ds.getSafeBytes(Tag.PixelData);
    if (columns <= 0 || rows <= 0 || data == null || ds.getInt(Tag.SamplesPerPixel, 1) != 1
        || (bits != 8 && bits != 16)) {
      throw new IOException("Not an uncompressed grey image: " + getMediaReader().getUri());
    }
    double slope = ds.getDouble(Tag.RescaleSlope, 1.0);
    double intercept = ds.getDouble(Tag.RescaleIntercept, 0.0);
    int n = columns * rows;
    int bytes = bits / 8;
    int offset = frame() * n * bytes;
    if (offset + n * bytes > data.length) {
      throw new IOException("Pixel data too short: " + getMediaReader().getUri());
    }
    int mask = (1 << stored) - 1;
    int sign = 1 << (stored - 1);
    float[] values = new float[n];
    for (int i = 0; i < n; i++) {
      int p = offset + i * bytes;
      // Samples are always read little-endian here, whatever the transfer syntax; Weasis decodes
      // pixels through its image codecs instead.
      int v = bytes == 1 ? data[p] & 0xFF : (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
      v &= mask;
      if (signed && (v & sign) != 0) {
        v -= 1 << stored;
      }
      values[i] = (float) (v * slope + intercept);
    }
    return values;
  }

  /** The frame after the modality LUT as one float channel; null when it cannot be read. */
  public PlanarImage getUncachedModalityLutImage(ImageReadParam param) {
    float[] values = getModalityLutValues();
    if (values == null) {
      return null;
    }
    Attributes h = getMediaReader().getDicomObject();
    return PlanarImage.ofFloats(values, h.getInt(Tag.Columns, 0), h.getInt(Tag.Rows, 0));
  }

  /** The slice's geometry, or null without orientation, position or pixel spacing. */
  public GeometryOfSlice getSliceGeometry() {
    Attributes h = getMediaReader().getDicomObject();
    double[] orientation = h.getDoubles(Tag.ImageOrientationPatient);
    double[] position = h.getDoubles(Tag.ImagePositionPatient);
    double[] spacing = h.getDoubles(Tag.PixelSpacing);
    if (orientation == null || orientation.length < 6 || position == null || position.length < 3
        || spacing == null || spacing.length < 2) {
      return null;
    }
    return new GeometryOfSlice(orientation, position, spacing);
  }

  /** Copies the image's file to {@code output}; false when it cannot. */
  public boolean saveToFile(File output) {
    try {
      Files.copy(Path.of(getMediaReader().getUri()), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot save {} to {}", this, output, e);
      return false;
    }
  }
}
