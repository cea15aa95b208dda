package org.weasis.dicom.codec;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/** Stand-in for the host's DICOM file reader, reading with the dcm4che stand-in. */
public class DicomMediaIO implements DcmMediaReader {

  private final URI uri;
  private final Attributes header;

  /** A reader with its dataset already read (the header, or for a SEG the whole dataset). */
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
    return header;
  }

  /** The whole dataset with its pixel data: the given one when it has them, else read from the file. */
  public Attributes readDataset() throws IOException {
    if (header.contains(Tag.PixelData)) {
      return header;
    }
    try (DicomInputStream in = new DicomInputStream(new File(uri))) {
      return in.readDataset();
    }
  }
}
