/*
 * Records how a seam was made as an immutable value and replays it. The factories and the
 * with-style methods build recipes of the three kinds. compute dispatches on kind and leg choice
 * to the matcher. A moved recipe first replays its unmoved self, then applies the move by hand
 * around a reference point. StitchProjectIO saves and restores every field, so a saved project can
 * rebuild its seams.
 */
package com.telrovik.viewer.stitching;

import java.util.List;

/**
 * How a seam was made, kept so that the seam can be made again from the same pieces: an automatic
 * match on a band, a refinement from a start set by hand, or a fit to picked point pairs, each for
 * one leg or for both; and, when the seam was then moved by hand, where it was moved to.
 *
 * <p>Every seam goes through {@link #compute}, which is the only caller of the matcher's match,
 * refine and manual entry points. The same recipe on the same pieces gives the same seam.
 *
 * @param start the hand-set position a refinement starts from; null for the other kinds
 * @param points the picked point pairs of a fit; empty for the other kinds
 * @param movedTo where the seam was moved by hand after it was made; null when it was not
 */
record SeamRecipe(
    SeamRecipe.Kind kind,
    boolean bothLegs,
    SeamMatcher.Band band,
    Rigid start,
    List<Rigid.Pair> points,
    Rigid movedTo) {

  /** How the seam was made before any move by hand. */
  enum Kind {
    MATCH,
    REFINE,
    MANUAL
  }

  /** A recipe and the seam it made. */
  record Made(SeamRecipe recipe, Seam seam) {}

  SeamRecipe {
    // List.copyOf makes the pairs unmodifiable, so later edits to the caller's list do not reach
    // the recipe. It throws NullPointerException on a null list or a null pair.
    points = List.copyOf(points);
  }

  /** The automatic match of one leg, or of the whole width, within {@code band}. */
  static SeamRecipe match(SeamMatcher.Band band) {
    return new SeamRecipe(Kind.MATCH, false, band, null, List.of(), null);
  }

  /** The automatic match of both legs, each half held to the whole width's seam. */
  static SeamRecipe matchBothLegs() {
    return new SeamRecipe(Kind.MATCH, true, SeamMatcher.Band.WHOLE, null, List.of(), null);
  }

  /** The fit to picked point pairs, for the legs this recipe matches. */
  SeamRecipe fitTo(List<Rigid.Pair> pairs) {
    // Keeps bothLegs and band but drops start and any move, so a fit made after a move starts
    // unmoved.
    return new SeamRecipe(Kind.MANUAL, bothLegs, band, null, pairs, null);
  }

  /** The automatic match again from {@code start}, for the legs this recipe matches. */
  SeamRecipe refineFrom(SeamMatcher.Band band, Rigid start) {
    // Only bothLegs comes from this recipe; the band is the one passed.
    return new SeamRecipe(Kind.REFINE, bothLegs, band, start, List.of(), null);
  }

  /** This recipe with the seam moved by hand to {@code to}; null gives the unmoved recipe. */
  SeamRecipe moved(Rigid to) {
    // Keeps every other field, so moved(null) gives the same recipe unmoved, which compute uses to
    // replay the seam before the move.
    return new SeamRecipe(kind, bothLegs, band, start, points, to);
  }

  /**
   * The seam carrying {@code lower} onto {@code upper}. A moved recipe gives its unmoved seam
   * moved to {@link #movedTo} and judged at that seam's {@link #reference}, as the seam editor
   * judges a move.
   */
  Seam compute(MatchImage upper, MatchImage lower) {
    if (movedTo != null) {
      // The recursion goes only one level deep, because moved(null) has no movedTo.
      Seam from = moved(null).compute(upper, lower);
      // ref holds x and y in lower-piece millimetres. It comes from the unmoved seam's own
      // transform and pairs, and is passed with the target pose to adjusted.
      double[] ref = reference(upper, lower, from.transform(), from.pairs());
      return from.adjusted(movedTo, ref[0], ref[1]);
    }
    return switch (kind) {
      case MATCH -> bothLegs
          ? SeamMatcher.matchBothLegs(upper, lower)
          : SeamMatcher.match(upper, lower, band);
      case REFINE -> bothLegs
          ? SeamMatcher.refineBothLegs(upper, lower, start)
          : SeamMatcher.refine(upper, lower, band, start);
      // A seam set by hand is compared with the calibration ball too; the ball check only adds a
      // note to it.
      case MANUAL -> SeamMatcher.withBall(upper, lower, bothLegs
          ? SeamMatcher.manualBothLegs(points, upper.widthMm())
          : SeamMatcher.manual(points));
    };
  }

  /**
   * The point, in lower-piece millimetres, at which a move of the seam {@code transform} is
   * measured: the centre of the point pairs that fixed it, or without pairs the centre of the
   * overlap it makes.
   */
  static double[] reference(MatchImage upper, MatchImage lower, Rigid transform,
      List<Rigid.Pair> pairs) {
    // Pairs give the mean of their from-points: pairs from (10, 20) and (30, 40) give (20, 30).
    if (!pairs.isEmpty()) {
      double x = 0;
      double y = 0;
      for (Rigid.Pair p : pairs) {
        x += p.fx();
        y += p.fy();
      }
      return new double[] {x / pairs.size(), y / pairs.size()};
    }
    // Indices 0 and 2 of box are averaged for x and 1 and 3 for y. The centre is mapped back
    // through the inverse transform, because the transform carries the lower piece onto the upper
    // one.
    double[] box = SeamMatcher.overlap(upper.widthMm(), upper.heightMm(), transform, lower);
    return transform.inverse().apply((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
  }
}
