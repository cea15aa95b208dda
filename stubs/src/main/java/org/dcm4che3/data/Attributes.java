package org.dcm4che3.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.data.Attributes}, written for this project: a DICOM
 * dataset with the members the plug-ins call. Text values are kept as one String (values joined by
 * backslashes), binary values as little endian bytes (pixel data inline), sequences as a {@link
 * Sequence}. Getters trim text, split multiple values and convert numbers; private tags given with
 * their creator map to the block the creator element (gggg,00xx) reserves.
 */
public class Attributes {

  private static final String IMPLEMENTATION_CLASS_UID =
      "2.25.30094331283657151956312977574482630844";

  /** The elements in ascending tag order; a value is a String, a byte[] or a Sequence. */
  private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

  private record Element(VR vr, Object value) {}

  public Attributes() {}

  /**
   * This stub ignores the capacity and grows its map as needed; dcm4che uses it to presize its
   * element arrays.
   */
  public Attributes(int initialCapacity) {}

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  public String getString(int tag) {
    return getString(tag, null);
  }

  public String getString(int tag, String defVal) {
    return first(strings(elements.get(tag), null), defVal);
  }

  public String getString(String privateCreator, int tag, VR vr, String defVal) {
    return first(strings(elements.get(privateTag(privateCreator, tag, false)), vr), defVal);
  }

  public String[] getStrings(int tag) {
    return strings(elements.get(tag), null);
  }

  public int getInt(int tag, int defVal) {
    return firstInt(doubles(elements.get(tag), null), defVal);
  }

  public int getInt(String privateCreator, int tag, VR vr, int defVal) {
    return firstInt(doubles(elements.get(privateTag(privateCreator, tag, false)), vr), defVal);
  }

  public int[] getInts(int tag) {
    double[] values = doubles(elements.get(tag), null);
    if (values == null) {
      return null;
    }
    int[] ints = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      ints[i] = (int) (long) values[i];
    }
    return ints;
  }

  public double getDouble(int tag, double defVal) {
    double[] values = doubles(elements.get(tag), null);
    return values == null || values.length == 0 ? defVal : values[0];
  }

  public double[] getDoubles(int tag) {
    return doubles(elements.get(tag), null);
  }

  /** The date and time of a pair such as {@link Tag#ContentDateAndTime}, in the local time zone. */
  public Date getDate(long tag) {
    String date = getString((int) (tag >>> 32));
    if (date == null) {
      return null;
    }
    String time = getString((int) tag, "").replace(":", "");
    LocalDate day = LocalDate.parse(date.replace(".", ""), DateTimeFormatter.BASIC_ISO_DATE);
    int nanos = time.length() > 7
        ? Integer.parseInt((time.substring(7) + "00000000").substring(0, 9)) : 0;
    LocalTime at = LocalTime.of(time.length() >= 2 ? Integer.parseInt(time.substring(0, 2)) : 0,
        time.length() >= 4 ? Integer.parseInt(time.substring(2, 4)) : 0,
        time.length() >= 6 ? Integer.parseInt(time.substring(4, 6)) : 0, nanos);
    return Date.from(LocalDateTime.of(day, at).atZone(ZoneId.systemDefault()).toInstant());
  }

  public Sequence getSequence(int tag) {
    Element e = elements.get(tag);
    return e != null && e.value instanceof Sequence seq ? seq : null;
  }

  /** The first item of a sequence, or null. */
  public Attributes getNestedDataset(int tag) {
    Sequence seq = getSequence(tag);
    return seq == null || seq.isEmpty() ? null : seq.getFirst();
  }

  public byte[] getSafeBytes(int tag) {
    return bytes(elements.get(tag));
  }

  public byte[] getBytes(String privateCreator, int tag) throws IOException {
    return bytes(elements.get(privateTag(privateCreator, tag, false)));
  }

  public void setString(int tag, VR vr, String... values) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      text.append(i == 0 ? "" : "\\").append(values[i] == null ? "" : values[i]);
    }
    elements.put(tag, new Element(vr, text.toString()));
  }

  public void setString(String privateCreator, int tag, VR vr, String... values) {
    setString(privateTag(privateCreator, tag, true), vr, values);
  }

  public void setInt(int tag, VR vr, int... values) {
    double[] numbers = new double[values.length];
    for (int i = 0; i < values.length; i++) {
      numbers[i] = values[i];
    }
    setDouble(tag, vr, numbers);
  }

  public void setInt(String privateCreator, int tag, VR vr, int... values) {
    setInt(privateTag(privateCreator, tag, true), vr, values);
  }

  /** Binary VRs get little endian numbers; DS gets at most 16 characters, IS whole numbers. */
  public void setDouble(int tag, VR vr, double... values) {
    if (vr.numberSize() == 0) {
      String[] text = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        text[i] = vr == VR.DS ? formatDS(values[i]) : Long.toString(Math.round(values[i]));
      }
      setString(tag, vr, text);
      return;
    }
    ByteBuffer buffer =
        ByteBuffer.allocate(values.length * vr.numberSize()).order(ByteOrder.LITTLE_ENDIAN);
    for (double value : values) {
      long whole = (long) value;
      switch (vr) {
        case US, SS -> buffer.putShort((short) whole);
        case UL, SL -> buffer.putInt((int) whole);
        case AT -> buffer.putShort((short) (whole >>> 16)).putShort((short) whole);
        case FL -> buffer.putFloat((float) value);
        default -> buffer.putDouble(value);
      }
    }
    elements.put(tag, new Element(vr, buffer.array()));
  }

  /** Sets the date and the time of a pair such as {@link Tag#ContentDateAndTime}, in local time. */
  public void setDate(long tag, Date... dates) {
    LocalDateTime at = LocalDateTime.ofInstant(dates[0].toInstant(), ZoneId.systemDefault());
    setString((int) (tag >>> 32), VR.DA, at.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
    setString((int) tag, VR.TM, at.format(DateTimeFormatter.ofPattern("HHmmss.SSS")));
  }

  public void setNull(int tag, VR vr) {
    Object empty = vr == VR.SQ ? new Sequence(0) : vr.isStringType() ? "" : new byte[0];
    elements.put(tag, new Element(vr, empty));
  }

  public void setBytes(int tag, VR vr, byte[] value) {
    elements.put(tag, new Element(vr, value));
  }

  public void setBytes(String privateCreator, int tag, VR vr, byte[] value) {
    setBytes(privateTag(privateCreator, tag, true), vr, value);
  }

  public Sequence newSequence(int tag, int initialCapacity) {
    Sequence seq = new Sequence(initialCapacity);
    elements.put(tag, new Element(VR.SQ, seq));
    return seq;
  }

  /** Copies the given elements of {@code other} that it holds (sequences as copies). */
  public void addSelected(Attributes other, int... tags) {
    for (int tag : tags) {
      Element e = other.elements.get(tag);
      if (e != null) {
        elements.put(tag, copy(e));
      }
    }
  }

  /** The file meta information (group 0002) for this dataset in the given transfer syntax. */
  public Attributes createFileMetaInformation(String tsuid) {
    Attributes fmi = new Attributes();
    fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
    fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
    fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
    return fmi;
  }

  /**
   * Writes the elements in tag order, sequences and items with undefined length; group lengths are
   * left out. Text is encoded in the Specific Character Set (UTF-8 for ISO_IR 192, else Latin-1).
   */
  public void writeTo(DicomOutputStream out) throws IOException {
    writeTo(out, StandardCharsets.ISO_8859_1);
  }

  private void writeTo(DicomOutputStream out, Charset inherited) throws IOException {
    Charset charset = charset(inherited);
    for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
      int tag = entry.getKey();
      Element e = entry.getValue();
      if ((tag & 0xFFFF) == 0) {
        continue;
      }
      if (e.value instanceof Sequence seq) {
        out.writeHeader(tag, VR.SQ, -1);
        for (Attributes item : seq) {
          out.writeHeader(Tag.Item, null, -1);
          item.writeTo(out, charset);
          out.writeHeader(Tag.ItemDelimitationItem, null, 0);
        }
        out.writeHeader(Tag.SequenceDelimitationItem, null, 0);
        continue;
      }
      byte[] value = e.value instanceof String text ? text.getBytes(charset) : (byte[]) e.value;
      int pad = value.length & 1;
      out.writeHeader(tag, e.vr, value.length + pad);
      out.write(value);
      if (pad != 0) {
        out.write(e.vr.isStringType() && e.vr != VR.UI ? ' ' : 0);
      }
    }
  }

  /**
   * In this stub, any Specific Character Set value that does not contain ISO_IR 192 is read as
   * Latin-1; dcm4che maps each defined term, such as ISO_IR 144, to its own character set.
   */
  private Charset charset(Charset inherited) {
    String charset = elements.containsKey(Tag.SpecificCharacterSet)
        ? String.valueOf(elements.get(Tag.SpecificCharacterSet).value) : null;
    return charset == null ? inherited
        : charset.contains("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
  }

  /**
   * The element that a private tag (gggg,xxEE) given with its creator names: (gggg,BBEE) where
   * (gggg,00BB) holds the creator. A missing creator is added when {@code create}, otherwise the
   * result names no element.
   */
  private int privateTag(String creator, int tag, boolean create) {
    int group = tag & 0xFFFF0000;
    int free = 0;
    for (int block = 0x10; block <= 0xFF; block++) {
      Element e = elements.get(group | block);
      if (e == null) {
        free = free == 0 ? block : free;
      } else if (creator.equals(first(strings(e, VR.LO), null))) {
        return group | block << 8 | tag & 0xFF;
      }
    }
    if (!create) {
      return -1;
    }
    if (free == 0) {
      throw new IllegalStateException(
          "No free private block in group " + Integer.toHexString(group >>> 16));
    }
    setString(group | free, VR.LO, creator);
    return group | free << 8 | tag & 0xFF;
  }

  private byte[] bytes(Element e) {
    if (e == null || e.value instanceof Sequence) {
      return null;
    }
    return e.value instanceof String text
        ? text.getBytes(charset(StandardCharsets.ISO_8859_1)) : (byte[]) e.value;
  }

  /** The values as text; an element stored as UN is read as {@code hint} when given. */
  private String[] strings(Element e, VR hint) {
    if (e == null || e.value instanceof Sequence) {
      return null;
    }
    VR vr = e.vr == VR.UN && hint != null ? hint : e.vr;
    if (e.value instanceof byte[] bytes && vr.numberSize() > 0) {
      double[] numbers = numbers(bytes, vr);
      String[] text = new String[numbers.length];
      for (int i = 0; i < numbers.length; i++) {
        long whole = (long) numbers[i];
        text[i] = vr == VR.FL || vr == VR.FD ? Double.toString(numbers[i])
            : vr == VR.AT ? String.format("%08X", whole) : Long.toString(whole);
      }
      return text;
    }
    String text = e.value instanceof String s
        ? s : new String((byte[]) e.value, charset(StandardCharsets.ISO_8859_1));
    if (text.trim().isEmpty()) {
      return new String[0];
    }
    boolean prose = vr == VR.LT || vr == VR.ST || vr == VR.UT || vr == VR.UR;
    String[] values = vr.isMultiValued() ? text.split("\\\\", -1) : new String[] {text};
    for (int i = 0; i < values.length; i++) {
      values[i] = prose ? values[i].replaceAll("[\\x00-\\x20]+$", "") : values[i].trim();
    }
    return values;
  }

  /** The values as numbers: binary VRs decoded, text parsed. */
  private double[] doubles(Element e, VR hint) {
    if (e == null || e.value instanceof Sequence) {
      return null;
    }
    VR vr = e.vr == VR.UN && hint != null ? hint : e.vr;
    if (e.value instanceof byte[] bytes && vr.numberSize() > 0) {
      return numbers(bytes, vr);
    }
    String[] text = strings(e, hint);
    double[] numbers = new double[text.length];
    for (int i = 0; i < text.length; i++) {
      numbers[i] = Double.parseDouble(text[i]);
    }
    return numbers;
  }

  private static double[] numbers(byte[] bytes, VR vr) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    double[] numbers = new double[bytes.length / vr.numberSize()];
    for (int i = 0; i < numbers.length; i++) {
      int at = i * vr.numberSize();
      numbers[i] = switch (vr) {
        case US -> buffer.getShort(at) & 0xFFFF;
        case SS -> buffer.getShort(at);
        case UL -> buffer.getInt(at) & 0xFFFFFFFFL;
        case SL -> buffer.getInt(at);
        case AT -> (buffer.getShort(at) & 0xFFFFL) << 16 | buffer.getShort(at + 2) & 0xFFFF;
        case FL -> buffer.getFloat(at);
        default -> buffer.getDouble(at);
      };
    }
    return numbers;
  }

  private static String first(String[] values, String defVal) {
    return values == null || values.length == 0 || values[0].isEmpty() ? defVal : values[0];
  }

  private static int firstInt(double[] values, int defVal) {
    return values == null || values.length == 0 ? defVal : (int) (long) values[0];
  }

  /** A decimal string of at most 16 characters. */
  private static String formatDS(double value) {
    String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    for (int digits = 15; text.length() > 16; digits--) {
      BigDecimal rounded =
          new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros();
      text = rounded.toPlainString().length() <= 16 ? rounded.toPlainString() : rounded.toString();
    }
    return text;
  }

  private static Element copy(Element e) {
    if (!(e.value instanceof Sequence seq)) {
      return e;
    }
    Sequence items = new Sequence(seq.size());
    for (Attributes item : seq) {
      Attributes itemCopy = new Attributes();
      item.elements.forEach((tag, element) -> itemCopy.elements.put(tag, copy(element)));
      items.add(itemCopy);
    }
    return new Element(e.vr, items);
  }
}
