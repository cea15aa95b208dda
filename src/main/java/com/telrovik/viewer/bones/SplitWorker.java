package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BoneSplit;
import com.telrovik.viewer.bones.grow.HuSource;

import java.awt.Color;
import java.util.List;

import javax.swing.SwingWorker;

/** Splits a bone off another, or erases part of it, off the EDT. */
final class SplitWorker extends SwingWorker<BoneSplit.Split, Void> {

  /** The band width, in millimetres, given to {@link AutoSplit#splitBorder}. */
  static final double BORDER_BAND_MM = 12;

  enum Kind {
    ERASE,
    SPLIT
  }

  private final Kind kind;
  private final Bone bone;
  private final Bone neighbour;
  private final int[] voxel;
  private final int[] keep;
  private final double[] mm;
  private final HuSource hu;
  private final List<Bone> others;
  /**
   * Written on the worker thread and read afterwards on the EDT, hence volatile.
   */
  private volatile List<Color> takenColours;

  /** A cut at {@code voxel}, measured in voxels. */
  SplitWorker(Kind kind, Bone bone, int[] voxel) {
    // No neighbour and no keep voxel, so doInBackground takes the single-bone cut path.
    this(kind, bone, null, null, voxel, null, null, List.of());
  }

  /** A cut at {@code voxel}, with its depth taken from the voxel size {@code mm}. */
  SplitWorker(Kind kind, Bone bone, int[] voxel, double[] mm) {
    this(kind, bone, null, null, voxel, mm, null, List.of());
  }

  /** Separates a fragment from its neighbour, keeping the neighbour's side at {@code neighbourVoxel}. */
  SplitWorker(
      Bone fragment, int[] fragmentVoxel, Bone neighbour, int[] neighbourVoxel,
      double[] mm, HuSource hu, List<Bone> otherBones) {
    this(Kind.SPLIT, fragment, neighbour, neighbourVoxel, fragmentVoxel, mm, hu, otherBones);
  }

  private SplitWorker(
      Kind kind, Bone bone, Bone neighbour, int[] keep, int[] voxel,
      double[] mm, HuSource hu, List<Bone> others) {
    // Copied, so the caller's list cannot change during the work.
    this.others = List.copyOf(others);
    this.kind = kind;
    this.bone = bone;
    this.neighbour = neighbour;
    this.keep = keep;
    this.voxel = voxel;
    this.mm = mm;
    this.hu = hu;
  }

  Kind kind() {
    return kind;
  }

  Bone bone() {
    return bone;
  }

  Bone neighbour() {
    return neighbour;
  }

  int[] voxel() {
    return voxel;
  }

  List<Bone> others() {
    return others;
  }

  /** Set only when the fragment and its neighbour are the same bone; {@code null} otherwise. */
  List<Color> takenColours() {
    return takenColours;
  }

  @Override
  protected BoneSplit.Split doInBackground() throws BoneSplit.SplitException {
    // keep is set only by the fragment constructor, which also supplies mm and hu.
    if (keep != null) {
      // Fragment and neighbour are the same bone: the mask is split between the two voxels, and
      // the colours of the other bones are gathered for the cut part.
      if (neighbour.id() == bone.id()) {
        BoneSplit.Split s =
            AutoSplit.splitBetweenChecked(bone.mask(), keep, voxel, mm[0], mm[1], mm[2], hu);
        takenColours = BoneColors.taken(s.cut(), others);
        return s;
      }
      // Different bones: the border between the two masks is redrawn within a band of
      // BORDER_BAND_MM.
      return AutoSplit.splitBorder(
          neighbour.mask(), bone.mask(), keep, voxel, mm[0], mm[1], mm[2], hu, BORDER_BAND_MM);
    }
    // Without a voxel size the cut depth is a fixed BoneSplit.MAX_DEPTH voxels.
    if (mm == null) {
      return BoneSplit.split(bone.mask(), bone.anchor(), voxel, BoneSplit.MAX_DEPTH);
    }
    return BoneSplit.split(
        bone.mask(), bone.anchor(), voxel, BoneSplit.depthFor(mm[0], mm[1]), mm[0], mm[1], mm[2]);
  }
}
