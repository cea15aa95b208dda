package com.telrovik.viewer.bones;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dcm4che3.data.Tag;
import org.weasis.core.ui.model.graphic.imp.seg.SegRegion;
import org.weasis.dicom.codec.DicomMediaIO;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.seg.SegSpecialElement;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * One choice of the segment dropdown: a region of a loaded segmentation, with
 * the text it shows in the list.
 */
record SegmentChoice(SpecialElementRegion seg, RegionAttributes region, String text) {

    @Override
    public String toString() {
        return text;
    }

    /**
     * One choice per region of the segmentations, sorted by segment number.
     * With several segmentations the label is prefixed with the segmentation's
     * own label.
     */
    static List<SegmentChoice> of(List<SpecialElementRegion> segs) {
        List<SegmentChoice> choices = new ArrayList<>();
        for (SpecialElementRegion seg : segs) {
            Map<Integer, ? extends RegionAttributes> regions = seg.getSegAttributes();
            if (regions == null) {
                continue;
            }
            // The prefix depends on the size of the whole list, including segmentations skipped
            // for having no regions.
            String prefix = segs.size() > 1 ? labelOf(seg) + ": " : "";
            // Regions are sorted by segment number within each segmentation, and segmentations
            // keep their input order.
            regions.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> choices.add(new SegmentChoice(seg, e.getValue(), prefix + e.getValue().getLabel())));
        }
        return choices;
    }

    /** Preselection: the index of the first ticked choice, or 0 when none is ticked. */
    static int defaultIndex(List<SegmentChoice> choices, Map<String, List<SegRegion<?>>> regionMap) {
        for (int n = 0; n < choices.size(); n++) {
            if (choices.get(n).isTicked(regionMap)) {
                return n;
            }
        }
        // An empty list also returns 0, which is not a valid index there.
        return 0;
    }

    private static String labelOf(SpecialElementRegion seg) {
        return seg instanceof SegSpecialElement e ? e.getLabel() : seg.toString();
    }

    /**
     * Whether this segment is ticked: its segmentation is visible and the region
     * is selected in any panel of that segmentation, or listed in none.
     */
    boolean isTicked(Map<String, List<SegRegion<?>>> regionMap) {
        if (!seg.isVisible()) {
            return false;
        }
        // Panels are keyed as "<regionUID>::…". A region listed in several panels is ticked if it
        // is selected in any one of them.
        String prefix = seg.getRegionUID() + "::";
        boolean listed = false;
        for (Map.Entry<String, List<SegRegion<?>>> entry : regionMap.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                for (SegRegion<?> r : entry.getValue()) {
                    if (r.getId() == region.getId()) {
                        if (r.isSelected()) {
                            return true;
                        }
                        listed = true;
                    }
                }
            }
        }
        // Not listed anywhere: the visible segmentation counts as ticked.
        return !listed;
    }

    /** Regions made by the calculated-partition action carry this marker in their description. */
    boolean calculated() {
        String description = region.getDescription();
        // This is a case-sensitive substring match anywhere in the description.
        return description != null && description.contains("calculated partition");
    }

    /**
     * The index of the same choice as {@code previous} — same region id, same
     * label, same segmentation series — or -1 when it is gone.
     */
    static int indexOfSame(List<SegmentChoice> choices, Object previous) {
        if (previous instanceof SegmentChoice p) {
            for (int i = 0; i < choices.size(); i++) {
                SegmentChoice c = choices.get(i);
                // The series UID is compared rather than the SOP Instance UID, so after a newer
                // save of the same series replaces the old one, the same region id and label are
                // still found.
                if (c.region().getId() == p.region().getId()
                    && Objects.equals(c.region().getLabel(), p.region().getLabel())
                    && Objects.equals(seriesUID(c.seg()), seriesUID(p.seg()))) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /** The segmentation's Series Instance UID. */
    static String seriesUID(SpecialElementRegion seg) {
        return tag(seg, Tag.SeriesInstanceUID);
    }

    /** The segmentation's SOP Instance UID. */
    static String sopUID(SpecialElementRegion seg) {
        return tag(seg, Tag.SOPInstanceUID);
    }

    private static String tag(SpecialElementRegion seg, int tag) {
        // Only hidden elements carry tags here, and any other region yields null. Two null UIDs
        // count as the same series in indexOfSame.
        if (seg instanceof HiddenSpecialElement el) {
            String uid = TagD.getTagValue(el, tag, String.class);
            if (uid == null && el.getMediaReader() instanceof DicomMediaIO reader) {
                uid = reader.getDicomObject().getString(tag);
            }
            return uid;
        }
        return null;
    }

    /** "<label>_<date>.stl", the label reduced to file-name-safe characters ("bone" when nothing is left). */
    String defaultFileName(LocalDate date) {
        // Runs of characters other than letters, digits, '.', '_' and '-' become one '_', then
        // leading and trailing dots and underscores are stripped. For example, "Left femur (v2)"
        // becomes "Left_femur_v2".
        String name = region.getLabel().replaceAll("[^\\p{L}\\p{N}._-]+", "_").replaceAll("^[._]+|[._]+$", "");
        if (name.isEmpty()) {
            name = "bone";
        }
        // LocalDate prints in ISO form, year-month-day joined by hyphens, which is valid in file
        // names.
        return name + "_" + date + ".stl";
    }
}
