/*
 * Parses little-endian DICOM element by element. Both dataset readers first run
 * readFileMetaInformation, which runs only once and looks for the preamble and "DICM"; without
 * them, it judges explicit VR by whether bytes 4 and 5 spell a known VR. readElement then recurses
 * into readSequence, and pos, advanced by every read, tells where items and sequences of defined
 * length end.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.io.DicomInputStream}, written for this project: reads
 * DICOM Part 10 files and bare datasets (transfer syntax detected) in explicit or implicit VR
 * little endian, with sequences of defined and undefined length and uncompressed pixel data, kept
 * inline. Encapsulated pixel data, big endian and deflated files are refused with an IOException.
 */
public class DicomInputStream implements Closeable {

  /** Whether bulk data (here: the pixel data) is kept. */
  public enum IncludeBulkData { NO, YES }

  private static final long UNDEFINED = 0xFFFFFFFFL;

  private final InputStream in;
  /** Bytes read so far, for values of defined length. */
  private long pos;
  private boolean metaRead;
  private Attributes fmi;
  private String tsuid;
  private boolean explicit;
  private boolean includeBulkData = true;
  private int tag;

  public DicomInputStream(File file) throws IOException {
    this(Files.newInputStream(file.toPath()));
  }

  public DicomInputStream(InputStream in) {
    this.in = new BufferedInputStream(in, 65536);
  }

  public void setIncludeBulkData(IncludeBulkData include) {
    includeBulkData = include != IncludeBulkData.NO;
  }

  /** The tag of the last element header read. */
  public int tag() {
    return tag;
  }

  public String getTransferSyntax() {
    return tsuid;
  }

  /**
   * The meta information group, or null when the stream has no preamble and "DICM"; then the
   * transfer syntax is detected from the first element.
   */
  public Attributes readFileMetaInformation() throws IOException {
    if (metaRead) {
      return fmi;
    }
    metaRead = true;
    in.mark(132);
    byte[] head = in.readNBytes(132);
    if (head.length == 132 && "DICM".equals(new String(head, 128, 4, StandardCharsets.US_ASCII))) {
      pos = 132;
      fmi = new Attributes();
      while (peekGroup() == 0x0002) {
        readElement(fmi, true, StandardCharsets.ISO_8859_1, false);
      }
      tsuid = fmi.getString(Tag.TransferSyntaxUID);
      if (UID.ExplicitVRBigEndian.equals(tsuid)
          || UID.DeflatedExplicitVRLittleEndian.equals(tsuid)) {
        throw new IOException(
            "Transfer syntax " + tsuid + " is not supported by the DICOM stand-in");
      }
      explicit = !UID.ImplicitVRLittleEndian.equals(tsuid);
      return fmi;
    }
    in.reset();
    in.mark(6);
    byte[] probe = in.readNBytes(6);
    in.reset();
    explicit = probe.length == 6 && isVR(probe[4], probe[5]);
    tsuid = explicit ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    return null;
  }

  /** The dataset up to the end of the stream, after the meta information if any. */
  public Attributes readDataset() throws IOException {
    return readTop(false);
  }

  /** The dataset up to the pixel data, whose header is read: {@link #tag()} then is PixelData. */
  public Attributes readDatasetUntilPixelData() throws IOException {
    return readTop(true);
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  private Attributes readTop(boolean untilPixelData) throws IOException {
    readFileMetaInformation();
    Attributes dataset = new Attributes();
    Charset charset = StandardCharsets.ISO_8859_1;
    while (peekGroup() >= 0 && readElement(dataset, explicit, charset, untilPixelData)) {
      charset = tag == Tag.SpecificCharacterSet ? charset(dataset) : charset;
    }
    return dataset;
  }

  /**
   * Reads one element into {@code attrs}. False at an item delimiter, or at the pixel data when
   * {@code untilPixelData}.
   */
  private boolean readElement(Attributes attrs, boolean explicit, Charset charset,
      boolean untilPixelData) throws IOException {
    tag = read16() << 16 | read16();
    if (tag == Tag.ItemDelimitationItem) {
      read32();
      return false;
    }
    VR vr;
    long length;
    if (explicit) {
      byte[] code = readBytes(2);
      if (!isVR(code[0], code[1])) {
        throw new IOException(String.format("Unknown VR at (%04X,%04X)", tag >>> 16, tag & 0xFFFF));
      }
      vr = VR.valueOf(new String(code, StandardCharsets.US_ASCII));
      if (vr.headerLength() == 12) {
        read16();
        length = read32();
      } else {
        length = read16();
      }
    } else {
      vr = ElementDictionary.vrOf(tag, null);
      length = read32();
    }
    if (untilPixelData && tag == Tag.PixelData) {
      return false;
    }
    if (length == UNDEFINED || vr == VR.SQ) {
      if (tag == Tag.PixelData) {
        throw new IOException(
            "Encapsulated (compressed) pixel data is not supported by the DICOM stand-in");
      }
      // An explicit UN of undefined length holds its items in implicit VR.
      readSequence(attrs.newSequence(tag, 0), length, explicit && vr == VR.SQ, charset);
    } else if (tag == Tag.PixelData && !includeBulkData) {
      in.skipNBytes(length);
      pos += length;
    } else if (vr.isStringType()) {
      attrs.setString(tag, vr, new String(readBytes(length), charset));
    } else {
      attrs.setBytes(tag, vr, readBytes(length));
    }
    return true;
  }

  private void readSequence(Sequence seq, long length, boolean explicit, Charset charset)
      throws IOException {
    long end = length == UNDEFINED ? Long.MAX_VALUE : pos + length;
    while (pos < end) {
      int itemTag = read16() << 16 | read16();
      long itemLength = read32();
      if (itemTag == Tag.SequenceDelimitationItem) {
        return;
      }
      if (itemTag != Tag.Item) {
        throw new IOException(String.format(
            "Expected an item, found (%04X,%04X)", itemTag >>> 16, itemTag & 0xFFFF));
      }
      Attributes item = new Attributes();
      seq.add(item);
      long itemEnd = itemLength == UNDEFINED ? Long.MAX_VALUE : pos + itemLength;
      Charset itemCharset = charset;
      while (pos < itemEnd && readElement(item, explicit, itemCharset, false)) {
        itemCharset = tag == Tag.SpecificCharacterSet ? charset(item) : itemCharset;
      }
    }
  }

  /**
   * Only a value containing ISO_IR 192 switches string decoding, to UTF-8; every other value, and
   * a missing one, gives ISO-8859-1. dcm4che, by contrast, also decodes the other DICOM character
   * sets, such as the ISO 2022 ones.
   */
  private static Charset charset(Attributes attrs) {
    return attrs.getString(Tag.SpecificCharacterSet, "").contains("ISO_IR 192")
        ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
  }

  private static boolean isVR(byte a, byte b) {
    for (VR vr : VR.values()) {
      if (vr.name().charAt(0) == a && vr.name().charAt(1) == b) {
        return true;
      }
    }
    return false;
  }

  /** The group of the next tag, or -1 at the end of the stream. */
  private int peekGroup() throws IOException {
    in.mark(2);
    int low = in.read();
    int high = in.read();
    in.reset();
    return high < 0 ? -1 : low | high << 8;
  }

  private byte[] readBytes(long length) throws IOException {
    if (length > Integer.MAX_VALUE - 8) {
      throw new IOException("Value too long: " + length + " bytes");
    }
    byte[] bytes = in.readNBytes((int) length);
    if (bytes.length < length) {
      throw new EOFException();
    }
    pos += length;
    return bytes;
  }

  private int read16() throws IOException {
    int low = in.read();
    int high = in.read();
    if (high < 0) {
      throw new EOFException();
    }
    pos += 2;
    return low | high << 8;
  }

  private long read32() throws IOException {
    return read16() | (long) read16() << 16;
  }
}
