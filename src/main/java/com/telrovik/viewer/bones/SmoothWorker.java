/*
 * Smooths every bone's mask with radius 1 in the background, returning bones in input order. A
 * bone whose smoothing yields null is kept unchanged.
 */
package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.MaskEdit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

final class SmoothWorker extends SwingWorker<List<Bone>, Void> {

  /** The radius passed to {@link MaskEdit#smooth}. */
  static final int RADIUS = 1;

  private final List<Bone> bones;

  SmoothWorker(List<Bone> bones) {
    // Copies the list, so later changes to the caller's list do not reach the background run.
    this.bones = List.copyOf(bones);
  }

  List<Bone> bones() {
    return bones;
  }

  @Override
  protected List<Bone> doInBackground() {
    List<Bone> out = new ArrayList<>();
    for (Bone b : bones) {
      BoxMask smooth = MaskEdit.smooth(b.mask(), RADIUS, Thread.currentThread());
      out.add(smooth == null ? b : b.withMask(smooth));
    }
    return out;
  }
}
