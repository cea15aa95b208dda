package com.telrovik.viewer.bones;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.weasis.core.ui.model.graphic.imp.seg.SegRegion;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.codec.seg.SegSpecialElement;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * One bone offered by the Export STL picker: a label-map segment (a {@link SpecialElementRegion}
 * that carries segment attributes) and the bone within it.
 */
record SegmentChoice(SpecialElementRegion seg, RegionAttributes region, String text) {

  @Override
  public String toString() {
    return text;
  }

  /** Every bone of {@code segs}, prefixed with its file's name when several files are loaded. */
  static List<SegmentChoice> of(List<SpecialElementRegion> segs) {
    List<SegmentChoice> choices = new ArrayList<>();
    for (SpecialElementRegion seg : segs) {
      Map<Integer, ? extends RegionAttributes> regions = seg.getSegAttributes();
      // A file without segment attributes offers no choice.
      if (regions == null) {
        continue;
      }
      // The file name is added only when several files are listed, so a single file shows bare
      // bone labels.
      String prefix = segs.size() > 1 ? labelOf(seg) + ": " : "";
      // Sorted by segment number, so the list order does not depend on the map's order.
      regions.entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .forEach(e -> choices.add(new SegmentChoice(seg, e.getValue(), prefix + e.getValue().getLabel())));
    }
    return choices;
  }

  /** The first ticked bone, else the first bone. */
  static int defaultIndex(List<SegmentChoice> choices, Map<String, List<SegRegion<?>>> regionMap) {
    for (int n = 0; n < choices.size(); n++) {
      if (choices.get(n).isTicked(regionMap)) {
        return n;
      }
    }
    // Also 0 when the list is empty; the caller must not index an empty list.
    return 0;
  }

  /**
   * A bone is ticked when it is drawn: its file shows it and, where the region map lists its
   * overlays, one of them is selected. A bone the map does not list counts only the file flag.
   */
  boolean isTicked(Map<String, List<SegRegion<?>>> regionMap) {
    if (!seg.isVisible()) {
      return false;
    }
    // Region map keys for this file start with its region UID and "::".
    String prefix = seg.getRegionUID() + "::";
    boolean listed = false;
    for (Map.Entry<String, List<SegRegion<?>>> e : regionMap.entrySet()) {
      if (!e.getKey().startsWith(prefix)) {
        continue;
      }
      for (SegRegion<?> r : e.getValue()) {
        if (r.getId() == region.getId()) {
          if (r.isSelected()) {
            return true;
          }
          // Listed but not selected: keep looking, because another overlay of the same bone may be
          // selected.
          listed = true;
        }
      }
    }
    // True only when no overlay of this bone is listed; a listed bone with no selected overlay is
    // not ticked.
    return !listed;
  }

  /** A default save name, taken from the bone. */
  String defaultFileName(LocalDate date) {
    // Runs of other characters become "_", then leading and trailing dots and underscores go;
    // "Left femur (L)" gives "Left_femur_L".
    String name =
        region.getLabel().replaceAll("[^\\p{L}\\p{N}._-]+", "_").replaceAll("^[._]+|[._]+$", "");
    if (name.isEmpty()) {
      // A label with no usable characters.
      name = "bone";
    }
    // LocalDate prints as yyyy-MM-dd.
    return name + "_" + date + ".stl";
  }

  private static String labelOf(SpecialElementRegion seg) {
    return seg instanceof SegSpecialElement s ? s.getLabel() : seg.toString();
  }
}
