package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.dcm4che3.data.Tag;

/**
 * Capturing a stitch as a version of its project, and reopening a saved version for editing, with every
 * statement about the version checked against what was saved.
 */
final class StitchResume {
	/** How far a re-computed seam may lie from the saved one and still count as reproduced; how far a cut may move before it is noted. */
	static final double REPRODUCED_MM = 0.05, CUT_MOVED_MM = 0.5;

	private StitchResume() {}

	/** The project a save belongs to and the version it was edited from; {@link #NEW} for a first version. */
	record Lineage(String projectId, String parentVersionId) {
		/**
		 * Both null: capture draws a fresh project identifier, and checkLineage treats the version
		 * as a first version.
		 */
		static final Lineage NEW = new Lineage(null, null);
	}

	/**
	 * Everything reopening gives back: the pieces in the saved order, the choices, every seam's decision and
	 * result (re-computed, or kept failed with its reasons), the requested cuts, and notes for the user.
	 */
	record Resumed(List<Piece> pieces, Stitch.Choices choices, List<SeamRecipe> recipes, List<Seam> seams,
			double[] cuts, List<String> notes) {
		Stitch stitch() {
			return new Stitch(pieces, seams, choices, cuts);
		}
	}

	/**
	 * The stitch being saved, as a version of its project: its sources, choices, what was decided and found
	 * for each seam, and the output. {@code recipes} holds one decision for each seam.
	 */
	static StitchProject capture(Stitch s, List<SeamRecipe> recipes, Lineage lineage, Instant savedAt,
			String outputSopUid, String outputSeriesUid) {
		// Decision i belongs to seam i, so the counts must match before they are paired.
		if (recipes.size() != s.seams.size())
			throw new IllegalArgumentException("one decision for each seam");
		List<StitchProject.SeamEntry> seams = new ArrayList<>();
		for (int i = 0; i < s.seams.size(); i++)
			seams.add(new StitchProject.SeamEntry(recipes.get(i), s.requestedCut(i), s.seams.get(i), s.cut(i)));
		// A project identifier is drawn only for a first version, but every capture gets a new
		// version identifier, so saving the same stitch twice makes two versions.
		return new StitchProject(
				lineage.projectId() == null ? UUID.randomUUID().toString() : lineage.projectId(),
				UUID.randomUUID().toString(), lineage.parentVersionId(), savedAt,
				"Addis Ortho Viewer long-leg stitch 0.6 (draft)", s.pieces.get(0).header.getString(Tag.StudyInstanceUID, ""),
				s.pieces.stream().map(StitchProject.Source::of).toList(), s.choices, seams,
				StitchProject.Blending.current(),
				new StitchProject.Output(outputSopUid, outputSeriesUid, s.unverified,
						s.hasScale() ? s.outputMm() : Double.NaN, s.columns(), s.rows()));
	}

	/**
	 * Finds the pieces a saved version names, in its order, among {@code available}, or says precisely why
	 * it cannot ({@link StitchProjectException SOURCES}).
	 */
	static List<Piece> sources(StitchProject p, List<Piece> available) throws StitchProjectException {
		List<Piece> out = new ArrayList<>();
		List<String> problems = new ArrayList<>();
		for (int i = 0, n = p.sources().size(); i < n; i++) {
			StitchProject.Source s = p.sources().get(i);
			String piece = "piece %d of %d".formatted(i + 1, n);
			// Pieces are matched by SOP instance UID alone; whether the match is still the same
			// image is checked in changed().
			var same = available.stream().filter(a -> a.sopInstanceUid().equals(s.sopInstanceUid())).toList();
			if (same.isEmpty())
				problems.add(piece + " is not among the images open in this study");
			else if (same.size() > 1)
				problems.add(piece + " is here more than once, and the copies cannot be told apart");
			else {
				Piece found = same.get(0);
				String changed = changed(s, found);
				if (changed != null)
					problems.add(piece + " has changed since the stitch was saved: " + changed);
				// A changed piece is still collected, but refuse() throws whenever any problem was
				// noted, so this list is only returned when every piece passed.
				out.add(found);
			}
		}
		refuse(problems);
		return out;
	}

	/** How a found piece differs from the saved source, or null if it does not. */
	private static String changed(StitchProject.Source s, Piece found) {
		String refusal = StitchService.refusal(found.header);
		if (refusal != null)
			return "it can no longer be a piece (" + refusal + ")";
		if (!found.sopClassUid().equals(s.sopClassUid()))
			return "it is another kind of image";
		if (found.width != s.columns() || found.height != s.rows() || found.inverse != s.inverse())
			return "its size or polarity differs";
		if (found.spacing.basis() != s.basis() || !close(found.spacing.colMm(), s.colMm())
				|| !close(found.spacing.rowMm(), s.rowMm()))
			return "its pixel spacing differs";
		return null;
	}

	private static boolean close(double a, double b) {
		// The tolerance is relative: 100 and 100.00000001 are close, and 0 is close only to
		// exactly 0.
		return Math.abs(a - b) <= 1e-9 * Math.max(Math.abs(a), Math.abs(b));
	}

	private static void refuse(List<String> problems) throws StitchProjectException {
		if (!problems.isEmpty()) // every problem is told at once
			throw new StitchProjectException(StitchProjectException.Kind.SOURCES,
					"The stitch cannot be reopened for editing, because its source images are not all here"
							+ " and unchanged: " + String.join("; ", problems) + ". Nothing was put in their place.",
					problems);
	}

	/**
	 * Reopens a saved version for editing with its pieces. Each piece is prepared and its pixels compared
	 * with the saved hash ({@code SOURCES} if any differ); then every seam is computed again from its saved
	 * decision. A seam that comes out with the saved method and status, within {@link #REPRODUCED_MM} of the
	 * saved one, is kept as computed; any other is held as failed where it was saved, with a note. Notes also
	 * tell of another algorithm or blending, and of every cut that moved more than {@link #CUT_MOVED_MM}.
	 * Progress is reported step by step; cancelling throws {@link CancellationException}.
	 */
	static Resumed recheck(StitchProject p, List<Piece> pieces, Compositor.Progress progress) throws IOException {
		// There are n steps for preparing pieces, n - 1 for seams and one final report; with 3
		// pieces that is steps 0-2, then 3-4, then 5 of 5.
		int n = pieces.size(), steps = 2 * n - 1;
		List<String> problems = new ArrayList<>();
		// pieces must be in the saved source order, as sources() returns them, because piece i is
		// compared with source i.
		for (int i = 0; i < n; i++) {
			step(progress, i, steps);
			pieces.get(i).prepare();
			if (!p.sources().get(i).pixelHash().equals(pieces.get(i).pixelHash()))
				problems.add("piece %d of %d has changed since the stitch was saved: its pixels differ"
						.formatted(i + 1, n));
		}
		// Every piece is hashed before any seam is computed, so changed pixels refuse reopening
		// before the seams are worked on.
		refuse(problems);
		List<String> notes = new ArrayList<>();
		// Both the algorithm text and the blending must equal what capture writes now, or the note
		// is added.
		if (!"Addis Ortho Viewer long-leg stitch 0.6 (draft)".equals(p.algorithm())
				|| !StitchProject.Blending.current().equals(p.blending()))
			// The seams below are computed by this viewer, whatever saved the project.
			notes.add("This stitch was saved by \"%s\"; this viewer is \"%s\". Every seam was checked again by"
							.formatted(p.algorithm(), "Addis Ortho Viewer long-leg stitch 0.6 (draft)")
							+ " this viewer, and the picture may be blended differently.");
		List<Seam> seams = new ArrayList<>();
		List<SeamRecipe> recipes = new ArrayList<>();
		double[] cuts = new double[n - 1];
		for (int i = 0; i < n - 1; i++) {
			step(progress, n + i, steps);
			StitchProject.SeamEntry e = p.seams().get(i);
			Seam now = e.decision().compute(pieces.get(i).match(), pieces.get(i + 1).match());
			Seam kept = reproduced(e.result(), now, pieces.get(i + 1));
			// reproduced() returns the re-computed seam itself only when it reproduces the saved
			// one; any other object is the held failure, whose first reason is the note.
			if (kept != now)
				notes.add("Seam %d: %s".formatted(i + 1, kept.reasons().get(0)));
			seams.add(kept);
			recipes.add(e.decision());
			// The requested cuts are used, not the cuts found at save time; the found cuts are
			// only compared below.
			cuts[i] = e.cutRequestedMm(); // so the re-check is about the same picture
		}
		Resumed resumed = new Resumed(List.copyOf(pieces), p.choices(), recipes, seams, cuts, notes);
		Stitch stitch = resumed.stitch();
		for (int i = 0; i < n - 1; i++) {
			// A shift of up to CUT_MOVED_MM is not reported, so 120.3 mm against a saved 120.0 mm
			// gives no note.
			double saved = p.seams().get(i).cut().yMm(), found = stitch.cut(i).yMm();
			if (Math.abs(found - saved) > CUT_MOVED_MM)
				notes.add(String.format(Locale.ROOT,
						"Seam %d: the cut is now at %.1f mm of its upper piece; it was saved at %.1f mm.", i + 1,
						found, saved));
		}
		step(progress, steps, steps);
		return resumed;
	}

	/**
	 * The re-computed seam if it reproduces the saved one; otherwise the saved transform, held as failed, with
	 * the reasons why.
	 */
	private static Seam reproduced(Seam saved, Seam now, Piece lower) {
		// The distance is taken at the lower piece's corners in millimetres: a seam shifted by
		// 0.03 mm gives 0.03 and is within REPRODUCED_MM.
		double apart = apart(saved.transform(), now.transform(), lower.widthMm(), lower.heightMm());
		if (now.status() == saved.status() && now.method() == saved.method() && apart <= REPRODUCED_MM)
			return now;
		List<String> reasons = new ArrayList<>();
		reasons.add(String.format(Locale.ROOT,
				"reopened, this seam did not come out as it was saved (saved: %s, %s; checked again now: %s, %s,"
						+ " %.2f mm away). It is held as failed where it was saved: open it and press"
						+ " Automatic match again or Refine automatically from here, or fit matching points",
				saved.method().word, saved.status().word, now.method().word, now.status().word, apart));
		if (now.status() == Seam.Status.FAILED && !now.reasons().isEmpty())
			reasons.add("checked again now: " + now.reasons().get(0));
		// The saved transform is kept, so the piece stays where it was saved, and the seam is
		// marked failed with its reasons.
		return Seam.failed(saved.transform(), saved.method(), reasons);
	}

	/** The farthest apart two transforms put the lower piece's four corners. */
	static double apart(Rigid a, Rigid b, double widthMm, double heightMm) {
		double worst = 0;
		for (double[] c : new double[][] {{0, 0}, {widthMm, 0}, {0, heightMm}, {widthMm, heightMm}}) {
			double[] p = a.apply(c[0], c[1]), q = b.apply(c[0], c[1]);
			worst = Math.max(worst, Math.hypot(p[0] - q[0], p[1] - q[1]));
		}
		return worst;
	}

	private static void step(Compositor.Progress progress, int done, int total) {
		// A false answer from the progress callback cancels the work.
		if (!progress.rows(done, total))
			throw new CancellationException();
	}
}
