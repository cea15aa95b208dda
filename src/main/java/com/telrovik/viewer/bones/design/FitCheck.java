package com.telrovik.viewer.bones.design;

import java.util.List;

/**
 * Whether a mesh sits in bone in a CT.
 *
 * <p>The share of sampled vertices standing in bone is read with the mesh as placed, and compared
 * with the same share for the mesh mirrored in x and for the mesh shifted either way along each
 * axis.
 */
public final class FitCheck {

  /** What the check says. */
  public enum Verdict {
    /** The mesh as placed reads clearly more bone than any mirrored or shifted placement. */
    FITS,
    /** A mirrored or shifted placement reads clearly more bone than the mesh as placed. */
    MISFIT,
    /** Too little of the mesh lies inside the CT volume. */
    OUTSIDE,
    /** Not enough readable, or no clear difference, to say anything. */
    UNCHECKED
  }

  /** The HU of the CT at a point, or {@code NaN} outside its volume. */
  @FunctionalInterface
  public interface HuAt {
    double hu(double x, double y, double z);
  }

  /** The verdict with its numbers, in case a report wants to show them. */
  public record Result(Verdict verdict, double asIs, double best, double inside) {}

  /** A placement of the mesh: x scaled by {@code sx}, then shifted by the offsets. */
  private record Variant(double sx, double dx, double dy, double dz) {}

  // HU above which a sample counts as bone.
  static final double BONE_HU = 150;
  // Distance of the shifted placements, in millimetres.
  static final double SHIFT_MM = 15;
  // Roughly how many vertices are sampled.
  static final int SAMPLES = 4000;
  // Least bone share, and least lead over the other placements, for a verdict.
  static final double MIN_SHARE = 0.35;
  /**
   * Lead in share units: 0.55 against 0.38 leads by 0.17 and passes.
   */
  static final double MARGIN = 0.15;
  // Least share of sampled vertices inside the volume.
  static final double MIN_INSIDE = 0.5;
  // Least number of readable samples for a placement to count.
  static final int MIN_POINTS = 200;

  /**
   * The mirror flips x about the CT's x = 0 plane. The rest shift by SHIFT_MM along each axis,
   * both ways.
   */
  private static final List<Variant> OTHERS =
      List.of(
          new Variant(-1, 0, 0, 0),
          new Variant(1, SHIFT_MM, 0, 0),
          new Variant(1, -SHIFT_MM, 0, 0),
          new Variant(1, 0, SHIFT_MM, 0),
          new Variant(1, 0, -SHIFT_MM, 0),
          new Variant(1, 0, 0, SHIFT_MM),
          new Variant(1, 0, 0, -SHIFT_MM));

  private FitCheck() {}

  /**
   * Reads the mesh against the CT.
   *
   * @param mesh the mesh, in the CT's coordinates
   * @param ct a sampler of the CT's HU
   */
  public static Result of(StlMesh mesh, HuAt ct) {
    float[] xyz = mesh.xyz();
    int nVertices = mesh.vertexCount();
    // Integer division: 50,000 vertices give stride 12 (about 4,167 samples). Under 8,000 vertices
    // give stride 1, so up to 7,999 samples.
    int stride = Math.max(1, nVertices / SAMPLES);
    // Share of sampled vertices inside the CT volume; NaN means outside.
    int sampled = 0, inside = 0;
    for (int v = 0; v < nVertices; v += stride) {
      sampled++;
      if (!Double.isNaN(ct.hu(xyz[3 * v], xyz[3 * v + 1], xyz[3 * v + 2]))) inside++;
    }
    // With no vertices this is NaN. NaN fails every comparison, and the verdict comes out
    // UNCHECKED.
    double insideShare = (double) inside / sampled;

    double[] asIs = share(xyz, nVertices, stride, ct, new Variant(1, 0, 0, 0));
    double best = 0;
    for (var variant : OTHERS) {
      double[] other = share(xyz, nVertices, stride, ct, variant);
      // A placement counts only with at least MIN_POINTS readable samples and half the as-placed
      // count. This keeps a shift mostly off the volume from winning on a few samples.
      if (other[1] >= Math.max(MIN_POINTS, asIs[1] / 2)) best = Math.max(best, other[0]);
    }
    // Mostly inside the volume but too few readable samples as placed: no verdict.
    Verdict verdict;
    if (insideShare >= MIN_INSIDE && asIs[1] < MIN_POINTS) {
      verdict = Verdict.UNCHECKED;
    } else {
      verdict = verdict(asIs[0], best, insideShare);
    }
    return new Result(verdict, asIs[0], best, insideShare);
  }

  /** Whether a mesh that is not itself a misfit is vouched for by a fit elsewhere in the batch. */
  public static boolean matchedByBatch(List<Verdict> batch, Verdict self) {
    // A MISFIT is never vouched for. Any other verdict is, once the batch holds a FITS, and that
    // may be self.
    return self != Verdict.MISFIT && batch.contains(Verdict.FITS);
  }

  static Verdict verdict(double asIs, double best, double inside) {
    if (inside < MIN_INSIDE) return Verdict.OUTSIDE;
    // FITS is tested first, though with a positive MARGIN both cannot hold.
    if (asIs >= MIN_SHARE && asIs - best >= MARGIN) return Verdict.FITS;
    if (best >= MIN_SHARE && best - asIs >= MARGIN) return Verdict.MISFIT;
    return Verdict.UNCHECKED;
  }

  /**
   * @return {share-in-bone, sampled count}
   */
  private static double[] share(float[] xyz, int nVertices, int stride, HuAt ct, Variant variant) {
    int bone = 0, sampled = 0;
    for (int v = 0; v < nVertices; v += stride) {
      double hu =
          ct.hu(
              variant.sx() * xyz[3 * v] + variant.dx(),
              xyz[3 * v + 1] + variant.dy(),
              xyz[3 * v + 2] + variant.dz());
      if (Double.isNaN(hu)) continue; // outside the volume: not evidence either way
      sampled++;
      // Strictly above BONE_HU; exactly 150 does not count.
      if (hu > BONE_HU) bone++;
    }
    // No readable samples gives share 0 with count 0.
    return new double[] {sampled == 0 ? 0 : (double) bone / sampled, sampled};
  }
}
