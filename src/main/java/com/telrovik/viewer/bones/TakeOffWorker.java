/*
 * Separates part of an attached run in a background thread, passing the bone's mask and anchor and
 * the chosen share's position, and keeps the CT, bone and share it was started with for reading
 * back.
 */
package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;

import java.util.Optional;

import javax.swing.SwingWorker;

/** Takes off the chosen share of an attached run, off the event thread. */
final class TakeOffWorker extends SwingWorker<Optional<AttachedPieces.Separated>, Void> {

  /**
   * These three fields are returned by the accessors below; the background computation reads only
   * bone and share.
   */
  private final CtSource ct;
  private final Bone bone;
  private final AttachedPieces.Share share;

  TakeOffWorker(CtSource ct, Bone bone, AttachedPieces.Share share) {
    this.ct = ct;
    this.bone = bone;
    this.share = share;
  }

  CtSource ct() {
    return ct;
  }

  Bone bone() {
    return bone;
  }

  AttachedPieces.Share share() {
    return share;
  }

  @Override
  protected Optional<AttachedPieces.Separated> doInBackground() {
    return AttachedPieces.separate(bone.mask(), bone.anchor(), share.here());
  }
}
