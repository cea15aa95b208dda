package org.weasis.dicom.codec;

import java.util.List;
import org.dcm4che3.data.Attributes;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;

/**
 * Stand-in for the host's DICOM tag access: reads a tag from the header of an element (through
 * its {@link DcmMediaReader}), of a series (its first image) or of an {@link Attributes}.
 */
public final class TagD {

  private TagD() {}

  /**
   * The value as {@code type}: String, String[], Integer, int[], Double, double[], Float or
   * float[]; null when absent.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getTagValue(Object source, int tag, Class<T> type) {
    Attributes header = headerOf(source);
    if (header == null || !header.contains(tag)) {
      return null;
    }
    Object value;
    if (type == String.class) {
      value = header.getString(tag);
    } else if (type == String[].class) {
      value = header.getStrings(tag);
    } else if (type == Integer.class) {
      int[] v = header.getInts(tag);
      value = v == null || v.length == 0 ? null : v[0];
    } else if (type == int[].class) {
      value = header.getInts(tag);
    } else if (type == Double.class || type == Float.class) {
      double[] v = header.getDoubles(tag);
      value = v == null || v.length == 0 ? null : type == Double.class ? (Object) v[0] : (Object) (float) v[0];
    } else if (type == double[].class) {
      value = header.getDoubles(tag);
    } else if (type == float[].class) {
      double[] v = header.getDoubles(tag);
      float[] f = null;
      if (v != null) {
        f = new float[v.length];
        for (int i = 0; i < v.length; i++) {
          f[i] = (float) v[i];
        }
      }
      value = f;
    } else {
      value = getTagValue(source, tag);
    }
    return type.isInstance(value) ? (T) value : null;
  }

  /** The value as text: a String, or a String[] when the tag has several values; null when absent. */
  public static Object getTagValue(Object source, int tag) {
    Attributes header = headerOf(source);
    String[] values = header == null ? null : header.getStrings(tag);
    if (values == null || values.length == 0) {
      return null;
    }
    return values.length == 1 ? values[0] : values;
  }

  private static Attributes headerOf(Object source) {
    if (source instanceof Attributes attributes) {
      return attributes;
    }
    if (source instanceof MediaElement element) {
      return element.getMediaReader() instanceof DcmMediaReader reader ? reader.getDicomObject() : null;
    }
    if (source instanceof MediaSeries<?> series) {
      List<? extends MediaElement> medias = series.getMedias(null, null);
      return medias.isEmpty() ? null : headerOf(medias.getFirst());
    }
    return null;
  }
}
