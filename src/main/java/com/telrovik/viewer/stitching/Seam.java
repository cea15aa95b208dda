package com.telrovik.viewer.stitching;

import java.util.List;
import java.util.Locale;

/** The transform between two frames, how it was obtained, and how trustworthy it is. */
record Seam(
        Rigid transform,
        Seam.Method method,
        Seam.Status status,
        /** Residual after alignment, mm; NaN when it was not measured. */
        double rmsMm,
        /** Rotation uncertainty, degrees ({@code NaN} when not estimated). */
        double rotationSigmaDeg,
        /** Shift uncertainty, mm ({@code NaN} when not estimated). */
        double shiftSigmaMm,
        /** Scale check over the points; NaN when not evaluated. */
        double scale,
        /** Uniqueness of the match; NaN when not evaluated. */
        double uniqueness,
        /** Held-out check, mm; NaN when not evaluated. */
        double holdoutMm,
        List<Rigid.Pair> pairs,
        List<String> reasons) {
    /**
     * How far a hand edit may move the seam at the reference point, in millimetres, and still
     * count as a small correction.
     */
    static final double MAX_HAND_MOVE_MM = 2.0;

    /**
     * How far a hand edit may turn the seam off its rotation, in degrees, and still count as a
     * small correction.
     */
    static final double MAX_HAND_TURN_DEG = 0.3;

    /** How this transform was obtained. */
    enum Method {
        /**
         * The word is used in the summary and in the reasons text.
         */
        AUTOMATIC("automatic"),
        SEMI_AUTOMATIC("semi-automatic"),
        MANUAL("manual");

        final String word;

        Method(String word) {
            this.word = word;
        }
    }

    /**
     * A seam is either kept for the user to look at or failed. No state marks it as accepted.
     */
    enum Status {
        /** Recorded for the user to look at. */
        CHECK("check"),
        FAILED("failed");

        final String word;

        Status(String word) {
            this.word = word;
        }
    }

    Seam {
        // The lists are copied into unmodifiable lists. A null list or a null element throws
        // NullPointerException.
        pairs = List.copyOf(pairs);
        reasons = List.copyOf(reasons);
    }

    /** The result when no transform could be recorded. */
    static Seam failed(Rigid attempted, Method method, List<String> reasons) {
        // The attempted transform is kept so the summary can still report its shift and rotation.
        // Every measurement is NaN, so no measurement is printed.
        return new Seam(
                attempted,
                method,
                Status.FAILED,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                List.of(),
                reasons);
    }

    /**
     * This seam moved by hand to {@code moved}. A manual seam stays manual; any other becomes
     * semi-automatic. Only {@code uniqueness} is carried over; the measurements are reset to
     * {@code NaN} and the point pairs dropped.
     *
     * <p>The result stays {@link Status#CHECK} only if this seam was not failed and the edit,
     * measured at {@code refX},{@code refY}, moves it no more than {@link #MAX_HAND_MOVE_MM} and
     * turns it no more than {@link #MAX_HAND_TURN_DEG}; otherwise it is {@link Status#FAILED}.
     */
    Seam adjusted(Rigid moved, double refX, double refY) {
        Method resultMethod = method == Method.MANUAL ? Method.MANUAL : Method.SEMI_AUTOMATIC;
        double[] previous = transform.apply(refX, refY);
        double[] edited = moved.apply(refX, refY);
        double moveMm = Math.hypot(edited[0] - previous[0], edited[1] - previous[1]);
        // Comparing the move at the reference point counts a rotation about a distant centre as a
        // move too.
        double turnDeg = Math.abs(moved.degrees() - transform.degrees());
        boolean plausible =
                !(moveMm > Seam.MAX_HAND_MOVE_MM + 1e-9
                        || turnDeg > Seam.MAX_HAND_TURN_DEG + 1e-9);
        // A failed seam stays failed however small the edit is.
        Status verdict = status == Status.FAILED || !plausible ? Status.FAILED : Status.CHECK;
        // The first reason explains the status and the second names the method.
        List<String> reason =
                List.of(
                        status == Status.FAILED
                                ? "moved by hand after a failed match; the seam stays failed"
                                        + " until Refine automatically from here confirms it,"
                                        + " or matching points that agree set it (Fit to the"
                                        + " points)"
                                : !plausible
                                        ? String.format(
                                                Locale.ROOT,
                                                "moved by hand %.1f mm and turned %.2f deg from"
                                                        + " where the match put it (a small"
                                                        + " correction is at most %.0f"
                                                        + " mm and %.1f deg): this is no longer"
                                                        + " the seam the match checked. Press"
                                                        + " Refine automatically from here to"
                                                        + " check it, or set it by matching"
                                                        + " points (Fit to the points)",
                                                moveMm,
                                                turnDeg,
                                                MAX_HAND_MOVE_MM,
                                                MAX_HAND_TURN_DEG)
                                        : "moved by hand: the residual is no longer measured;"
                                                + " press Refine automatically from here to"
                                                + " measure it, or inspect the overlap",
                        "%s seam, not reviewed".formatted(resultMethod.word));
        return new Seam(
                moved,
                resultMethod,
                verdict,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                uniqueness,
                Double.NaN,
                List.of(),
                reason);
    }

    /** A one-line description of this seam. */
    String summary() {
        // The image of the origin is the transform's own shift, tx,ty.
        double[] shift = transform.apply(0, 0);
        StringBuilder line =
                new StringBuilder(
                        String.format(
                                Locale.ROOT,
                                "%s, %s; shift %.1f, %.1f mm; rotation %.2f deg",
                                method.word,
                                status.word,
                                shift[0],
                                shift[1],
                                transform.degrees()));
        if (!Double.isNaN(rmsMm)) {
            line.append(String.format(Locale.ROOT, "; residual %.2f mm", rmsMm));
        }
        // Only the rotation is tested. When the floating points have no spread, the rotation is
        // NaN, and the shift uncertainty is then left out too.
        if (!Double.isNaN(rotationSigmaDeg)) {
            line.append(
                    String.format(
                            Locale.ROOT,
                            "; registration uncertainty %.2f deg, %.2f mm",
                            rotationSigmaDeg,
                            shiftSigmaMm));
        }
        if (!Double.isNaN(scale)) {
            line.append(String.format(Locale.ROOT, "; scale check %.3f", scale));
        }
        if (!pairs.isEmpty()) {
            line.append("; ").append(pairs.size()).append(" point pairs");
        }
        return line.toString();
    }
}
