/*
 * Holds a snapshot of a stitch and derives what the output needs from it. Each piece's pose comes
 * from chaining the seam transforms down from piece 1. The bounds and output grid come from the
 * posed corners. Per-piece grey-level maps are chained from fits between neighbours. Each seam's
 * cut is worked out lazily and cached, and the label, series description and derivation texts are
 * built from all of this. A scale is granted only to a verified draft whose pieces share one real
 * spacing basis.
 */
package com.telrovik.viewer.stitching;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The assembled stitch: the pieces from top to bottom, the seams between neighbours (seam i carries
 * piece i + 1 onto piece i), the answers to the questions, and the cuts. Piece 1's frame is the
 * output frame; every other piece is placed in it through the seams above it.
 */
final class Stitch {

  /** The leg the seams are lined up to. */
  enum Leg {
    LEFT("left"),
    RIGHT("right"),
    BOTH("both");

    /**
     * The lower-case word is used inside label and derivation sentences; toString gives the shown
     * form.
     */
    final String word;

    Leg(String word) {
      this.word = word;
    }

    /** The word with a capital, as the choice is shown. */
    @Override
    public String toString() {
      // LEFT gives "Left".
      return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
  }

  /** The answers given before lining up. */
  record Choices(String projection, String position, Leg leg, SeamMatcher.Band band) {}

  /** Fewer overlapping level cells than this leave a piece's exposure as its upper neighbour's. */
  private static final int MIN_LEVEL_CELLS = 50;

  final List<Piece> pieces;
  final List<Seam> seams;
  final Choices choices;
  /** A draft saved with a failed seam: it carries no scale and says UNVERIFIED. */
  final boolean unverified;

  /** The cuts drawn by hand, in mm of the upper piece; NaN where none was drawn. */
  private final double[] cuts;
  /** Each seam's cut, worked out once. */
  private final Cut.Row[] found;
  private final List<Rigid> poses;

  Stitch(List<Piece> pieces, List<Seam> seams, Choices choices, double[] cuts) {
    // Builds a verified stitch.
    this(pieces, seams, choices, cuts, false);
  }

  Stitch(List<Piece> pieces, List<Seam> seams, Choices choices, double[] cuts,
      boolean unverified) {
    // Copies, as the dialog goes on changing its own lists and cuts.
    this.pieces = List.copyOf(pieces);
    this.seams = List.copyOf(seams);
    this.choices = choices;
    // cuts needs one entry per seam, because requestedCut and cut index it by seam number.
    this.cuts = cuts.clone();
    this.unverified = unverified;
    // Filled lazily by cut; a null entry marks a seam whose cut is not worked out yet.
    this.found = new Cut.Row[this.seams.size()];
    List<Rigid> placed = new ArrayList<>();
    Rigid pose = Rigid.IDENTITY;
    placed.add(pose);
    // Each pose is the previous pose combined with the next seam's transform by after. Piece 1's
    // pose is the identity, so poses holds seams.size() + 1 entries.
    for (Seam s : this.seams) {
      pose = pose.after(s.transform());
      placed.add(pose);
    }
    this.poses = List.copyOf(placed);
  }

  /** The cut of seam {@code i} drawn by hand, or NaN. */
  double requestedCut(int i) {
    return cuts[i];
  }

  /** Where seam {@code i} is cut, in mm of its upper piece: the hand cut, else the one found. */
  synchronized Cut.Row cut(int i) {
    // synchronized so that two threads asking at once do not both run Cut.find and race on found.
    // A hand cut, one that is not NaN, is used as given and marked not clean.
    if (found[i] == null) {
      found[i] = Double.isNaN(cuts[i])
          ? Cut.find(pieces.get(i).match(), pieces.get(i + 1).match(), pieces.get(i).heightMm(),
              pieces.get(i + 1).widthMm(), seams.get(i).transform())
          : new Cut.Row(cuts[i], String.format(Locale.ROOT,
              "cut by hand %.0f mm below the top of the upper piece", cuts[i]), false);
    }
    return found[i];
  }

  /** The output y (mm) of seam {@code i}: its cut at the middle of the upper piece, placed. */
  double seamY(int i) {
    // Places the point at half the upper piece's width and the cut's y with that piece's pose,
    // then keeps the output y. For seam 0, with the identity pose, width 300 mm and cut 250 mm,
    // the result is 250.
    return poses.get(i).apply(pieces.get(i).widthMm() / 2, cut(i).yMm())[1];
  }

  /** Each piece's transform into the output frame. */
  List<Rigid> poses() {
    return poses;
  }

  /** {xMin, yMin, xMax, yMax} in mm of the placed pieces. */
  double[] bounds() {
    double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (int i = 0; i < pieces.size(); i++) {
      Piece p = pieces.get(i);
      // All four corners are posed, because seams can turn pieces, so any corner can be the
      // extreme one. With no pieces the bounds stay infinite.
      for (double[] c : new double[][] {{0, 0}, {p.widthMm(), 0}, {0, p.heightMm()},
          {p.widthMm(), p.heightMm()}}) {
        double[] q = poses.get(i).apply(c[0], c[1]);
        b[0] = Math.min(b[0], q[0]);
        b[1] = Math.min(b[1], q[1]);
        b[2] = Math.max(b[2], q[0]);
        b[3] = Math.max(b[3], q[1]);
      }
    }
    return b;
  }

  /**
   * Each piece's {gain, offset} onto piece 1's grey levels. Piece 1 keeps its own; each lower piece
   * has the spread and mean of its level image matched to its upper neighbour's over their overlap.
   */
  List<double[]> exposure() {
    List<double[]> out = new ArrayList<>();
    // Piece 1 maps as gain 1 and offset 0.
    double[] map = {1, 0};
    out.add(map);
    for (int i = 0; i < seams.size(); i++) {
      double[] fit = levelFit(pieces.get(i).level(), pieces.get(i + 1).level(),
          seams.get(i).transform());
      // The lower value goes through this seam's fit, then through the upper piece's map.
      map = new double[] {map[0] * fit[0], map[0] * fit[1] + map[1]};
      out.add(map);
    }
    return out;
  }

  /** {gain, offset} carrying the lower level values onto the upper ones where both exist. */
  private static double[] levelFit(Gray upper, Gray lower, Rigid lowerToUpper) {
    Rigid toLower = lowerToUpper.inverse();
    double su = 0;
    double sl = 0;
    double suu = 0;
    double sll = 0;
    int n = 0;
    // Walks every upper cell, maps its centre through the inverse seam into the lower piece and
    // samples there. A NaN on either side skips the cell.
    for (int y = 0; y < upper.height(); y++) {
      for (int x = 0; x < upper.width(); x++) {
        float u = upper.at(x, y);
        // (x + 0.5) times upper.mm() is the cell centre in millimetres; upper.mm() serves for both
        // axes.
        double[] q = toLower.apply((x + 0.5) * upper.mm(), (y + 0.5) * upper.mm());
        float l = lower.sample(q[0], q[1]);
        if (Float.isNaN(u) || Float.isNaN(l)) {
          continue;
        }
        su += u;
        sl += l;
        // Squares are taken in double, as float products lose precision summed over many cells.
        suu += (double) u * u;
        sll += (double) l * l;
        n++;
      }
    }
    if (n < MIN_LEVEL_CELLS) {
      return new double[] {1, 0};
    }
    double mu = su / n;
    double ml = sl / n;
    // Each variance is the mean of squares minus the squared mean.
    double vu = suu / n - mu * mu;
    double vl = sll / n - ml * ml;
    // A flat side has no spread to match: only the means are.
    double gain = vu > 1e-12 && vl > 1e-12 ? Math.sqrt(vu / vl) : 1;
    // The offset puts the lower mean onto the upper mean. An upper mean of 130, a lower mean of
    // 100 and a gain of 1.2 give an offset of 130 - 120 = 10.
    return new double[] {gain, mu - gain * ml};
  }

  /** The output pixel size: piece 1's finer spacing. */
  double outputMm() {
    Spacing s = pieces.get(0).spacing;
    // The smaller of piece 1's column and row sizes, so the output is no coarser than piece 1 on
    // either axis.
    return Math.min(s.colMm(), s.rowMm());
  }

  int columns() {
    double[] b = bounds();
    // Rounds up so the grid covers the bounds, and never returns 0. A width of 300.1 mm at 0.2 mm
    // gives 1500.5, which rounds up to 1501.
    return Math.max(1, (int) Math.ceil((b[2] - b[0]) / outputMm()));
  }

  int rows() {
    double[] b = bounds();
    return Math.max(1, (int) Math.ceil((b[3] - b[1]) / outputMm()));
  }

  /** Whether the output carries a pixel size: a verified stitch of pieces on one real basis. */
  boolean hasScale() {
    return noScaleReason().isEmpty();
  }

  /** Why the output carries no pixel size; empty when it carries one. */
  Optional<String> noScaleReason() {
    if (unverified) {
      return Optional.of("an UNVERIFIED draft carries no pixel size");
    }
    // EnumSet keeps each basis once, so its size is the number of distinct bases.
    Set<Spacing.Basis> bases = EnumSet.noneOf(Spacing.Basis.class);
    pieces.forEach(p -> bases.add(p.spacing.basis()));
    if (bases.contains(Spacing.Basis.NONE)) {
      return Optional.of(bases.size() == 1
          ? "the pieces have no pixel spacing"
          : "some pieces have no pixel spacing");
    }
    if (bases.size() > 1) {
      // Bases are listed in enum order: IMAGER and MAGNIFIED pieces give "(imager, magnified)".
      return Optional.of("the pieces' pixel sizes rest on different grounds ("
          + bases.stream().map(b -> b.name().toLowerCase(Locale.ROOT).replace('_', ' '))
              .collect(Collectors.joining(", ")) + ")");
    }
    return Optional.empty();
  }

  /** The lines of the label strip, each a sentence; ImageComments joins them. */
  List<String> labelLines() {
    List<String> lines = new ArrayList<>();
    String failed = failedSeams();
    // An unverified draft names its failed seams when there are any; a verified one names the
    // shared method instead.
    lines.add(unverified
        ? "UNVERIFIED DRAFT: not for measuring or templating." + (failed.isEmpty() ? ""
            : " " + failed + " failed.")
        : "Stitched draft, %s, not reviewed.".formatted(method().word));
    lines.add("%d pieces; %s; %s; leg: %s; matched on the %s.".formatted(pieces.size(),
        choices.projection(), choices.position(), choices.leg().word, choices.band().words()));
    lines.add(hasScale()
        ? String.format(Locale.ROOT, "Pixel size %.3f mm from piece 1, not at the patient plane.",
            outputMm())
        : "No scale: " + noScaleReason().orElse("") + ".");
    return lines;
  }

  String seriesDescription() {
    return (unverified ? "UNVERIFIED stitched draft, %d pieces" : "Stitched draft, %d pieces")
        .formatted(pieces.size());
  }

  /** The derivation: what was joined and how each seam was set and cut. */
  String derivation() {
    StringBuilder d = new StringBuilder(unverified ? "UNVERIFIED draft: " : "Draft: ")
        .append("stitched from %d radiographs, top to bottom, by rigid seams (shift and turn"
            .formatted(pieces.size()))
        .append(" only); ")
        .append(hasScale() ? "pixel size from piece 1" : "no scale")
        .append('.');
    for (int i = 0; i < seams.size(); i++) {
      // Calling cut here works out and caches any cut not yet found, which may run Cut.find.
      d.append(" Seam %d: %s; %s.".formatted(i + 1, seams.get(i).summary(), cut(i).note()));
    }
    return d.toString();
  }

  Seam.Method method() {
    return method(seams);
  }

  /** The seams' method when they share one, else semi-automatic. */
  static Seam.Method method(List<Seam> seams) {
    Set<Seam.Method> methods = EnumSet.noneOf(Seam.Method.class);
    seams.forEach(s -> methods.add(s.method()));
    // No seams count as automatic, a single shared method is kept, and a mix is semi-automatic.
    return methods.isEmpty() ? Seam.Method.AUTOMATIC
        : methods.size() == 1 ? methods.iterator().next() : Seam.Method.SEMI_AUTOMATIC;
  }

  boolean anyFailed() {
    return seams.stream().anyMatch(s -> s.status() == Seam.Status.FAILED);
  }

  /** The failed seams by number, e.g. "Seam 2" or "Seams 1 and 3"; empty when none failed. */
  String failedSeams() {
    List<String> numbers = new ArrayList<>();
    for (int i = 0; i < seams.size(); i++) {
      if (seams.get(i).status() == Seam.Status.FAILED) {
        numbers.add(Integer.toString(i + 1));
      }
    }
    if (numbers.size() <= 1) {
      return numbers.isEmpty() ? "" : "Seam " + numbers.get(0);
    }
    // Failed seams 1, 3 and 4 give "Seams 1, 3 and 4".
    return "Seams " + String.join(", ", numbers.subList(0, numbers.size() - 1)) + " and "
        + numbers.get(numbers.size() - 1);
  }

  /** Whether each seam lies below the one above it, so every piece keeps some rows. */
  boolean cutsInOrder() {
    for (int i = 0; i + 1 < seams.size(); i++) {
      // Written as !(a < b) so that a NaN seam y also counts as out of order.
      if (!(seamY(i) < seamY(i + 1))) {
        return false;
      }
    }
    return true;
  }

  /** Whether some of the pieces have a scale and some have none. */
  static boolean mixesScaledAndUnscaled(List<Piece> pieces) {
    // An empty list gives false.
    return pieces.stream().anyMatch(p -> p.spacing.hasScale())
        && pieces.stream().anyMatch(p -> !p.spacing.hasScale());
  }
}
