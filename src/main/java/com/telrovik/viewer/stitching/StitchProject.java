package com.telrovik.viewer.stitching;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dcm4che3.data.Tag;

/**
 * A saved stitch project (schema v1).
 *
 * <p>A project carries the sources (their DICOM identity, pixel hashes and
 * recorded geometry), the confirmations, the seam decisions with their saved
 * results and cuts, the blending parameters and the reference to the saved
 * picture. Structural validation lives here ({@link #check()}).</p>
 */
record StitchProject(String projectId,
		String versionId,
		String parentVersionId,
		Instant savedAt,
		String algorithm,
		String studyInstanceUid,
		List<Source> sources,
		Stitch.Choices choices,
		List<SeamEntry> seams,
		Blending blending,
		Output output) {

	static final String FORMAT = "telrovik-stitch-project";
	static final int SCHEMA_VERSION = 1;
	static final String HASH_CONTENT = "modality-values-float32be-v1";
	static final String HASH_ALGORITHM = "SHA-256";

	/**
	 * Lowercase hex only, so an uppercase UUID is rejected.
	 */
	private static final Pattern UUID_FORM = Pattern.compile(
			"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	/**
	 * A digit first, then digits or dots, 1 to 64 characters in all.
	 */
	private static final Pattern DICOM_UID = Pattern.compile("[0-9][0-9.]{0,63}");
	private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

	/** One source piece: the file's SOP identity plus the pixel-equality evidence. */
	record Source(String sopInstanceUid,
			String sopClassUid,
			String seriesInstanceUid,
			int frame,
			int columns,
			int rows,
			boolean inverse,
			double colMm,
			double rowMm,
			Spacing.Basis basis,
			String pixelHash) {

		/**
		 * The frame is always 1. A missing series gives "", which check() then rejects.
		 */
		static Source of(Piece p) {
			return new Source(p.sopInstanceUid(),
					p.sopClassUid(),
					p.header.getString(Tag.SeriesInstanceUID, ""),
					1,
					p.width,
					p.height,
					p.inverse,
					p.spacing.colMm(),
					p.spacing.rowMm(),
					p.spacing.basis(),
					p.pixelHash());
		}
	}

	/** A confirmed seam decision, the requested cut, and the seam's saved result and cut. */
	record SeamEntry(SeamRecipe decision, double cutRequestedMm, Seam result, Cut.Row cut) {
	}

	/** Blending parameters in millimetres. */
	record Blending(double featherMm, double toneMm, double toneSigmaMm) {

		static Blending current() {
			return new Blending(10.0, Compositor.TONE_MM, Compositor.TONE_SIGMA_MM);
		}
	}

	/**
	 * The saved picture's reference: its identity, its pixel size and
	 * dimensions, and whether the stitch was unverified.
	 */
	record Output(String sopInstanceUid, String seriesInstanceUid, boolean unverified, double mmPerPixel, int columns,
			int rows) {

		/** Placeholder for a UID not yet assigned. */
		static final String PENDING = "0";
	}

	StitchProject {
		// List.copyOf makes unmodifiable copies and throws NullPointerException on a null list or
		// a null element, so such a project fails here rather than in check().
		sources = List.copyOf(sources);
		seams = List.copyOf(seams);
	}

	/** The same version with the given picture reference. */
	StitchProject withOutput(String sopInstanceUid, String seriesInstanceUid) {
		// Only the two UIDs change; the other output fields are carried over. Needs a non-null
		// output.
		return new StitchProject(projectId, versionId, parentVersionId, savedAt, algorithm,
				studyInstanceUid, sources, choices, seams, blending,
				new Output(sopInstanceUid, seriesInstanceUid,
						output.unverified(), output.mmPerPixel(), output.columns(), output.rows()));
	}

	/** Whether any seam failed. */
	boolean anyFailed() {
		// Needs every seam's result to be non-null.
		return seams.stream().anyMatch(s -> s.result().status() == Seam.Status.FAILED);
	}

	/** Structural validation of the project. */
	void check() throws StitchProjectException {
		require(matches(UUID_FORM, projectId),
				"the project identifier is not a UUID");
		require(matches(UUID_FORM, versionId),
				"the version identifier is not a UUID");
		require(parentVersionId == null || matches(UUID_FORM, parentVersionId),
				"the parent version identifier is not a UUID");
		// versionId cannot be null here because the UUID check above would have thrown first. A
		// null parent never equals it.
		require(!versionId.equals(parentVersionId),
				"a version cannot be its own parent");
		require(savedAt != null, "the time it was saved is missing");
		require(algorithm != null && !algorithm.isBlank(), "the algorithm version is missing");
		require(matches(DICOM_UID, studyInstanceUid),
				"the study identifier is not a DICOM UID");

		// Checked before the loop and the seam count, which both depend on the size.
		require(sources.size() >= 2
						&& sources.size() <= 4,
				"a stitch has two to four pieces, not %d".formatted(sources.size()));

		// Each image may be used only once.
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < sources.size(); i++) {
			Source s = sources.get(i);
			String piece = "piece %d: ".formatted(i + 1);
			require(s != null, piece + "missing");
			require(matches(DICOM_UID, s.sopInstanceUid()),
					piece + "its image identifier is not a UID");
			require(matches(DICOM_UID, s.sopClassUid()),
					piece + "its image class is not a UID");
			require(matches(DICOM_UID, s.seriesInstanceUid()),
					piece + "its series is not a UID");
			// Set.add returns false on a repeat. It runs after the UID check, so null is never
			// added.
			require(seen.add(s.sopInstanceUid()),
					piece + "the same image is used twice");
			require(s.frame() == 1, piece + "only frame 1 of a single-frame image can be a piece");
			require(s.columns() >= 64 && s.rows() >= 64,
					piece + "too small to be a piece");
			require(positive(s.colMm()) && positive(s.rowMm()),
					piece + "its pixel size is impossible");
			require(s.basis() != null, piece + "the basis of its pixel size is missing");
			require(matches(SHA256, s.pixelHash()),
					piece + "the hash of its pixels is not SHA-256");
		}
		// Together these reject any mix of NONE with a real basis. All NONE or all non-NONE
		// passes.
		boolean scaled = sources.stream().anyMatch(s -> s.basis() != Spacing.Basis.NONE);
		boolean unscaled = sources.stream().anyMatch(s -> s.basis() == Spacing.Basis.NONE);
		require(!scaled || !unscaled,
				"pieces with and without pixel spacing cannot be joined");

		require(choices != null, "the confirmations are missing");
		require(notBlank(choices.projection()), "the projection is not confirmed");
		require(notBlank(choices.position()), "the position is not confirmed");
		require(choices.leg() != null, "the target leg is not confirmed");
		require(choices.band() != null, "the part of the image to match on is not confirmed");

		// Seams join neighbouring pieces, so 3 pieces need 2 seams and 4 need 3.
		require(seams.size() == sources.size() - 1,
				"%d pieces need %d seams, not %d".formatted(
						sources.size(), sources.size() - 1, seams.size()));
		for (int i = 0; i < seams.size(); i++) {
			checkSeam(i + 1, seams.get(i));
		}

		require(blending != null && positive(blending.featherMm())
						&& positive(blending.toneMm())
						&& positive(blending.toneSigmaMm()),
				"the blending settings are missing or impossible");

		// Runs after the seam loop on purpose: anyFailed() reads each seam's result status, which
		// checkSeam has already required to be present.
		checkOutput();
	}

	private static void checkSeam(int n, SeamEntry e) throws StitchProjectException {
		String seam = "seam %d: ".formatted(n);
		require(e != null && e.decision() != null, seam + "how it was set is missing");
		SeamRecipe d = e.decision();
		// A null start or hand position means none was set. Only values that are present must be
		// finite.
		require(d.start() == null || finite(d.start()), seam + "the start position is not a number");
		require(d.movedTo() == null || finite(d.movedTo()), seam + "the hand position is not a number");
		require(d.points().stream().allMatch(StitchProject::finite),
				seam + "a point is not a number");
		// A requested cut is a finite height, or NaN when unset.
		require(Double.isNaN(e.cutRequestedMm()) || Double.isFinite(e.cutRequestedMm()),
				seam + "the cut is not a number");

		Seam r = e.result();
		require(r != null && r.transform() != null, seam + "its saved result is missing");
		require(finite(r.transform()), seam + "its transform is not a number");
		require(r.method() != null && r.status() != null,
				seam + "its method or status is missing");
		require(r.pairs().stream().allMatch(StitchProject::finite),
				seam + "a point is not a number");
		// Unlike the requested cut, the saved cut's height may not be NaN.
		require(e.cut() != null && Double.isFinite(e.cut().yMm()) && e.cut().note() != null,
				seam + "its saved cut is missing");
	}

	private void checkOutput() throws StitchProjectException {
		require(output != null, "the saved picture's reference is missing");
		// Output.PENDING ("0") matches DICOM_UID, so a reference whose UIDs are not yet assigned
		// still passes.
		require(matches(DICOM_UID, output.sopInstanceUid()),
				"the saved picture's UID is not one");
		require(matches(DICOM_UID, output.seriesInstanceUid()),
				"the saved picture's series is not one");
		// The saved picture must have positive dimensions.
		require(output.columns() > 0 && output.rows() > 0,
				"the saved picture's size is impossible");
		// A failed seam is only ever saved as an UNVERIFIED DRAFT; an ordinary
		// draft must never carry one. The flag and the seams must agree.
		require(output.unverified() == anyFailed(),
				output.unverified()
						? "it says unverified draft although no seam failed"
						: "it says an ordinary draft although a seam failed: a failed seam is only ever saved as an unverified draft");
		// A pixel size is recorded only for a verified stitch whose pieces all
		// share one real spacing basis.
		Spacing.Basis first = sources.get(0).basis();
		// sources.get(0) cannot fail because check() has already required two to four pieces. Two
		// different non-NONE bases pass the mixing check but leave scale false, so mmPerPixel must
		// then be NaN.
		boolean scale = !output.unverified()
				&& first != Spacing.Basis.NONE
				&& sources.stream().allMatch(s -> s.basis() == first);
		// NaN means no pixel size is recorded. positive() rejects NaN, so it is let through
		// explicitly here.
		require(Double.isNaN(output.mmPerPixel()) || positive(output.mmPerPixel()),
				"the saved picture's pixel size is impossible");
		// Scale and a recorded size must agree both ways. For example, an unverified stitch that
		// gives mmPerPixel 0.15 is rejected.
		require(scale == !Double.isNaN(output.mmPerPixel()),
				scale ? "the saved picture's pixel size is missing"
						: "it gives a pixel size although the stitch carries no scale");
	}

	/**
	 * Every failure is MALFORMED and stops at the first problem, so the exception carries exactly
	 * one.
	 */
	private static void require(boolean ok, String problem) throws StitchProjectException {
		if (!ok) {
			throw new StitchProjectException(StitchProjectException.Kind.MALFORMED,
					"Not a usable stitch project: " + problem);
		}
	}

	private static boolean matches(Pattern pattern, String value) {
		return value != null && pattern.matcher(value).matches();
	}

	private static boolean notBlank(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * False for zero, negatives, NaN and both infinities.
	 */
	private static boolean positive(double v) {
		return Double.isFinite(v) && v > 0;
	}

	private static boolean finite(Rigid r) {
		return Double.isFinite(r.theta()) && Double.isFinite(r.tx())
				&& Double.isFinite(r.ty());
	}

	private static boolean finite(Rigid.Pair p) {
		return Double.isFinite(p.fx()) && Double.isFinite(p.fy())
				&& Double.isFinite(p.tx()) && Double.isFinite(p.ty());
	}
}
