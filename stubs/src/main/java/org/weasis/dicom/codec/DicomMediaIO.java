package org.weasis.dicom.codec;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the host's DICOM file reader, reading with the dcm4che stand-in. */
public class DicomMediaIO implements DcmMediaReader {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomMediaIO.class);

  private final URI uri;
  private volatile Attributes header;

  /** A reader of the file; its header is read on first use. */
  public DicomMediaIO(File file) {
    this.uri = file.toURI();
  }

  /** A reader with its dataset already read (for instance a whole SEG, pixel data included). */
  public DicomMediaIO(URI uri, Attributes dataset) {
    this.uri = uri;
    this.header = dataset;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public Attributes getDicomObject() {
    Attributes h = header;
    if (h == null) {
      try (DicomInputStream in = new DicomInputStream(new File(uri))) {
        h = in.readDatasetUntilPixelData();
        header = h;
      } catch (IOException | RuntimeException e) {
        LOGGER.warn("Cannot read the DICOM header of {}", uri, e);
      }
    }
    return h;
  }

  /** The whole dataset with its pixel data: the given one when it has them, else read from the file. */
  public Attributes readDataset() throws IOException {
    Attributes h = header;
    if (h != null && h.contains(Tag.PixelData)) {
      return h;
    }
    try (DicomInputStream in = new DicomInputStream(new File(uri))) {
      return in.readDataset();
    }
  }
}
