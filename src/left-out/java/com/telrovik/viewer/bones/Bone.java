package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.awt.Color;
import java.util.Objects;

/**
 * One bone, immutable: a mask with its name, colour, anchor voxel and optional note, plus the
 * hidden and implant flags. The volume is not stored but derived from the mask and a voxel volume.
 */
record Bone(int id, String label, Color color, BoxMask mask, int[] anchor, String description,
            boolean hidden, boolean implant) {

  /**
   * A bone made this way starts visible and is not an implant.
   */
  Bone(int id, String label, Color color, BoxMask mask, int[] anchor, String description) {
    this(id, label, color, mask, anchor, description, false, false);
  }

  static Bone implant(int id, String label, Color color, BoxMask mask, int[] anchor,
      String note) {
    return new Bone(id, label, color, mask, anchor, note, false, true);
  }

  Bone withMask(BoxMask m) {
    return new Bone(id, label, color, m, anchor, description, hidden, implant);
  }

  Bone withLabel(String l) {
    return new Bone(id, l, color, mask, anchor, description, hidden, implant);
  }

  Bone withColor(Color c) {
    return new Bone(id, label, c, mask, anchor, description, hidden, implant);
  }

  Bone withDescription(String d) {
    return new Bone(id, label, color, mask, anchor, d, hidden, implant);
  }

  Bone withHidden(boolean h) {
    // Returns the same instance when the flag is unchanged, so callers comparing bones by identity
    // see no change.
    return h == hidden ? this
        : new Bone(id, label, color, mask, anchor, description, h, implant);
  }

  /**
   * True when both give the same {@code segment()}: same id, same mask instance, label, colour,
   * implant flag and note. The hidden flag is not compared.
   */
  boolean sameSegment(Bone other) {
    // The mask is compared by reference: a separate mask with the same voxels makes this false.
    return id == other.id && mask == other.mask && label.equals(other.label)
        && color.equals(other.color) && implant == other.implant
        && Objects.equals(description, other.description);
  }

  /**
   * This bone as a segment with the given number.
   */
  SegmentationBuilder.Segment segment(int number) {
    return new SegmentationBuilder.Segment(number, label, color, mask, description, implant);
  }

  /**
   * Volume in cm³ for the given voxel volume in mm³.
   */
  double volumeCm3(double voxelVolumeMm3) {
    // For example, 8000 voxels at 0.125 mm³ give 1000 mm³, which is 1.0 cm³.
    return mask.count() * voxelVolumeMm3 / 1000.0;
  }
}
