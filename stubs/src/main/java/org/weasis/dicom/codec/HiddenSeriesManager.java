package org.weasis.dicom.codec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.seg.SegSpecialElement;

/**
 * Stand-in for the host's index of loaded hidden elements (segmentations): by their own series,
 * and the series of each referenced series. The sets keep the loading order.
 */
public final class HiddenSeriesManager {

  private static final HiddenSeriesManager INSTANCE = new HiddenSeriesManager();

  /** Referenced series UID to the UIDs of the hidden series that refer to it. */
  public final Map<String, Set<String>> reference2Series = new ConcurrentHashMap<>();

  /** Hidden series UID to its loaded elements. */
  public final Map<String, Set<HiddenSpecialElement>> series2Elements = new ConcurrentHashMap<>();

  private HiddenSeriesManager() {}

  public static HiddenSeriesManager getInstance() {
    return INSTANCE;
  }

  /** Indexes a loaded element under its series and the series it refers to. */
  public synchronized void add(HiddenSpecialElement element) {
    String series = element.seriesUID();
    if (series == null) {
      return;
    }
    series2Elements.computeIfAbsent(series, k -> new CopyOnWriteArraySet<>()).add(element);
    for (String referenced : element.referencedSeriesUIDs()) {
      reference2Series.computeIfAbsent(referenced, k -> new CopyOnWriteArraySet<>()).add(series);
    }
  }

  /**
   * Forgets an element (a segmentation's label volume is freed); a series left without elements
   * is no longer listed as referring to anything.
   */
  public synchronized void remove(HiddenSpecialElement element) {
    String series = element.seriesUID();
    Set<HiddenSpecialElement> elements = series == null ? null : series2Elements.get(series);
    if (elements == null || !elements.remove(element)) {
      return;
    }
    if (element instanceof SegSpecialElement seg) {
      seg.dispose();
    }
    if (elements.isEmpty()) {
      series2Elements.remove(series);
      reference2Series.values().forEach(s -> s.remove(series));
      reference2Series.values().removeIf(Set::isEmpty);
    }
  }

  /** Whether any of these hidden series holds an element of the type. */
  public static boolean hasHiddenElementsFromSeries(Class<?> type, String... seriesUIDs) {
    for (String uid : seriesUIDs) {
      Set<HiddenSpecialElement> elements = uid == null ? null : INSTANCE.series2Elements.get(uid);
      if (elements != null && elements.stream().anyMatch(type::isInstance)) {
        return true;
      }
    }
    return false;
  }

  /** Whether an element of the type lies in the frame of reference of the series. */
  public static boolean hasHiddenElementsByFrameOfReference(Class<?> type, MediaSeries<?> series) {
    String frame = TagD.getTagValue(series, Tag.FrameOfReferenceUID, String.class);
    if (frame == null) {
      return false;
    }
    return INSTANCE.series2Elements.values().stream()
        .flatMap(Set::stream)
        .anyMatch(e -> type.isInstance(e) && frame.equals(e.frameOfReferenceUID()));
  }
}
