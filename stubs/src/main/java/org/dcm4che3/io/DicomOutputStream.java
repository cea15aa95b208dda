/*
 * Writes little-endian elements through writeHeader, which puts the length in 4 bytes for implicit
 * VR and item tags, and otherwise after the two VR letters. The meta group is first written into a
 * buffer, so its byte count can precede it as the group length.
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.io.DicomOutputStream}, written for this project:
 * writes DICOM Part 10 files and bare datasets in explicit or implicit VR little endian. It is an
 * OutputStream, so a value announced by {@link #writeHeader} can be written straight into it.
 */
public class DicomOutputStream extends OutputStream {

  private final OutputStream out;
  private boolean explicit;

  public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
    this.out = out;
    setTransferSyntax(tsuid);
  }

  /** A stream to a file whose transfer syntax comes from the meta information it is given. */
  public DicomOutputStream(File file) throws IOException {
    this.out = new BufferedOutputStream(Files.newOutputStream(file.toPath()));
  }

  private void setTransferSyntax(String tsuid) throws IOException {
    // These two syntaxes fail with an IOException here, unlike dcm4che, which writes big endian
    // and deflated streams.
    if (UID.ExplicitVRBigEndian.equals(tsuid) || UID.DeflatedExplicitVRLittleEndian.equals(tsuid)) {
      throw new IOException("Transfer syntax " + tsuid + " is not supported by the DICOM stand-in");
    }
    explicit = !UID.ImplicitVRLittleEndian.equals(tsuid);
  }

  /**
   * Writes the preamble, "DICM" and the meta information group (explicit VR) when {@code fmi} is
   * not null, then the dataset.
   */
  public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
    if (fmi != null) {
      setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID));
      ByteArrayOutputStream group = new ByteArrayOutputStream();
      DicomOutputStream meta = new DicomOutputStream(group, UID.ExplicitVRLittleEndian);
      fmi.writeTo(meta);
      out.write(new byte[128]);
      out.write("DICM".getBytes(StandardCharsets.US_ASCII));
      meta = new DicomOutputStream(out, UID.ExplicitVRLittleEndian);
      meta.writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
      meta.write32(group.size());
      group.writeTo(out);
    }
    dataset.writeTo(this);
  }

  /** Writes an element header; {@code length} -1 is an undefined length. Items carry no VR. */
  public void writeHeader(int tag, VR vr, int length) throws IOException {
    write16(tag >>> 16);
    write16(tag);
    if (!explicit || tag >>> 16 == 0xFFFE) {
      write32(length);
    } else if (vr.headerLength() == 12) {
      write(vr.name().charAt(0));
      write(vr.name().charAt(1));
      write16(0);
      write32(length);
    } else if (length >= 0 && length <= 0xFFFF) {
      write(vr.name().charAt(0));
      write(vr.name().charAt(1));
      write16(length);
    } else {
      throw new IOException(String.format("Value of (%04X,%04X) too long for VR %s: %d bytes",
          tag >>> 16, tag & 0xFFFF, vr, length));
    }
  }

  private void write16(int value) throws IOException {
    out.write(value);
    out.write(value >>> 8);
  }

  private void write32(int value) throws IOException {
    write16(value);
    write16(value >>> 16);
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
