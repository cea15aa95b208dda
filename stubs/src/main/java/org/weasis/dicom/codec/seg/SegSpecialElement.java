package org.weasis.dicom.codec.seg;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.img.data.CIELab;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.dicom.codec.DicomMediaIO;
import org.weasis.dicom.codec.HiddenSpecialElement;
import org.weasis.dicom.codec.SpecialElementRegion;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * Stand-in for the host's loaded DICOM segmentation (SEG): its segments (number, label, colour,
 * description) from the Segment Sequence, and its label volume built from the binary frames, each
 * frame placed by its Image Position (Patient) along the normal of the shared Image Orientation
 * (Patient), one slice per Spacing Between Slices, so that the volume lies on the grid of the
 * images the frames were made on.
 */
public class SegSpecialElement extends HiddenSpecialElement implements SpecialElementRegion {

  private static final Logger LOGGER = LoggerFactory.getLogger(SegSpecialElement.class);

  private static final Color[] PALETTE = {
    new Color(230, 25, 75), new Color(60, 180, 75), new Color(255, 225, 25),
    new Color(0, 130, 200), new Color(245, 130, 48), new Color(145, 30, 180),
    new Color(70, 240, 240), new Color(240, 50, 230)
  };

  private final Map<Integer, RegionAttributes> regions;
  private SegmentationVolume volume;
  private boolean disposed;

  /** @param mediaIO the reader of the SEG file, with its whole dataset (pixel data included) */
  public SegSpecialElement(DicomMediaIO mediaIO) {
    super(mediaIO);
    Map<Integer, RegionAttributes> read = new LinkedHashMap<>();
    Sequence segments = attributes().getSequence(Tag.SegmentSequence);
    if (segments != null) {
      for (Attributes item : segments) {
        int number = item.getInt(Tag.SegmentNumber, 0);
        RegionAttributes region = new RegionAttributes(number,
            item.getString(Tag.SegmentLabel, "Segment " + number), colour(item, number));
        region.setDescription(item.getString(Tag.SegmentDescription));
        read.put(number, region);
      }
    }
    regions = Collections.unmodifiableMap(read);
  }

  private static Color colour(Attributes item, int number) {
    int[] lab = item.getInts(Tag.RecommendedDisplayCIELabValue);
    if (lab == null || lab.length != 3) {
      return PALETTE[Math.floorMod(number - 1, PALETTE.length)];
    }
    int[] rgb = CIELab.dicomLab2rgb(lab);
    return new Color(rgb[0], rgb[1], rgb[2]);
  }

  /** The name shown for the segmentation: its series description, else its content label. */
  public String getLabel() {
    Attributes a = attributes();
    return a.getString(Tag.SeriesDescription, a.getString(Tag.ContentLabel, "SEG"));
  }

  @Override
  public Map<Integer, RegionAttributes> getSegAttributes() {
    return regions;
  }

  /**
   * Always true in this stub; the host's segmentation element keeps a visibility flag that can be
   * switched off, so it can report false.
   */
  @Override
  public boolean isVisible() {
    return true;
  }

  /** The SOP Instance UID. */
  @Override
  public String getRegionUID() {
    return attributes().getString(Tag.SOPInstanceUID);
  }

  /** The label volume; null when the frames cannot be placed, freed once the element is removed. */
  @Override
  public synchronized SegmentationVolume getOrBuildSegmentationVolume() {
    if (volume == null && !disposed) {
      try {
        volume = build(((DicomMediaIO) getMediaReader()).readDataset());
      } catch (IOException | RuntimeException e) {
        LOGGER.warn("Cannot build the label volume of {}", getFilePath(), e);
      }
      if (volume != null) {
        volume.retain();
      }
    }
    return volume;
  }

  /** Frees the label volume (the element was removed). */
  public synchronized void dispose() {
    disposed = true;
    if (volume != null) {
      volume.release();
    }
  }

  private SegmentationVolume build(Attributes ds) {
    int rows = ds.getInt(Tag.Rows, 0);
    int columns = ds.getInt(Tag.Columns, 0);
    Sequence frames = ds.getSequence(Tag.PerFrameFunctionalGroupsSequence);
    byte[] data = ds.getSafeBytes(Tag.PixelData);
    if (rows <= 0 || columns <= 0 || frames == null || frames.isEmpty() || data == null) {
      return null;
    }
    Attributes shared = ds.getNestedDataset(Tag.SharedFunctionalGroupsSequence);
    double[] iop = doubles(shared, frames.getFirst(), Tag.PlaneOrientationSequence,
        Tag.ImageOrientationPatient);
    double[] spacing = doubles(shared, frames.getFirst(), Tag.PixelMeasuresSequence,
        Tag.PixelSpacing);
    if (iop == null || iop.length != 6 || spacing == null || spacing.length != 2) {
      return null;
    }
    Vector3d row = new Vector3d(iop[0], iop[1], iop[2]).normalize();
    Vector3d column = new Vector3d(iop[3], iop[4], iop[5]).normalize();
    Vector3d normal = new Vector3d(row).cross(column).normalize();
    int n = frames.size();
    Vector3d[] positions = new Vector3d[n];
    int[] numbers = new int[n];
    int lowest = 0;
    for (int f = 0; f < n; f++) {
      Attributes plane = frames.get(f).getNestedDataset(Tag.PlanePositionSequence);
      double[] p = plane == null ? null : plane.getDoubles(Tag.ImagePositionPatient);
      if (p == null || p.length != 3) {
        return null;
      }
      positions[f] = new Vector3d(p[0], p[1], p[2]);
      Attributes id = frames.get(f).getNestedDataset(Tag.SegmentIdentificationSequence);
      numbers[f] = id == null ? 0 : id.getInt(Tag.ReferencedSegmentNumber, 0);
      if (positions[f].dot(normal) < positions[lowest].dot(normal)) {
        lowest = f;
      }
    }
    double base = positions[lowest].dot(normal);
    double step = sliceStep(shared, frames.getFirst(), positions, normal, base);
    int[] z = new int[n];
    int sizeZ = 1;
    for (int f = 0; f < n; f++) {
      z[f] = (int) Math.round((positions[f].dot(normal) - base) / step);
      sizeZ = Math.max(sizeZ, z[f] + 1);
    }
    SegmentationVolume labels = new SegmentationVolume(columns, rows, sizeZ,
        new Vector3d(spacing[1], spacing[0], step), positions[lowest], row, column, normal,
        regions);
    long framePixels = (long) rows * columns;
    for (int f = 0; f < n; f++) {
      if (!regions.containsKey(numbers[f]) || (f + 1) * framePixels > 8L * data.length) {
        continue;
      }
      long first = f * framePixels;
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          long bit = first + (long) y * columns + x;
          if (((data[(int) (bit >>> 3)] >> (int) (bit & 7)) & 1) != 0) {
            labels.setLabel(x, y, z[f], numbers[f]);
          }
        }
      }
    }
    return labels;
  }

  /** A value of a functional group macro: from the shared groups, else from the first frame. */
  private static double[] doubles(Attributes shared, Attributes firstFrame, int sequence, int tag) {
    for (Attributes group : new Attributes[] {shared, firstFrame}) {
      Attributes item = group == null ? null : group.getNestedDataset(sequence);
      double[] v = item == null ? null : item.getDoubles(tag);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  /**
   * The distance between slices: Spacing Between Slices, else Slice Thickness, else the smallest
   * gap between frame positions, else 1 mm.
   */
  private static double sliceStep(Attributes shared, Attributes firstFrame, Vector3d[] positions,
      Vector3d normal, double base) {
    double[] between = doubles(shared, firstFrame, Tag.PixelMeasuresSequence,
        Tag.SpacingBetweenSlices);
    if (between == null || between.length == 0 || !(between[0] > 0)) {
      between = doubles(shared, firstFrame, Tag.PixelMeasuresSequence, Tag.SliceThickness);
    }
    if (between != null && between.length > 0 && between[0] > 0) {
      return between[0];
    }
    double gap = Double.MAX_VALUE;
    for (Vector3d p : positions) {
      double d = p.dot(normal) - base;
      if (d > 1e-3) {
        gap = Math.min(gap, d);
      }
    }
    return gap == Double.MAX_VALUE ? 1.0 : gap;
  }

  @Override
  public String toString() {
    return getLabel();
  }
}
