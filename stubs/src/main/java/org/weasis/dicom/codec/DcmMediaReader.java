package org.weasis.dicom.codec;

import org.dcm4che3.data.Attributes;
import org.weasis.core.api.media.data.MediaReader;

/** Stand-in for the host's DICOM media reader: gives the header of the file it read. */
public interface DcmMediaReader extends MediaReader {

  /** The DICOM header (without the pixel data unless the reader was given them), or null. */
  Attributes getDicomObject();
}
