package com.telrovik.viewer.stitching;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.MediaSeriesGroup;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.editor.ViewerOpenOptions;
import org.weasis.core.ui.editor.ViewerPluginBuilder;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;
import org.weasis.dicom.explorer.library.StudyLibrary;
import org.weasis.dicom.explorer.library.StudyStore;
import org.weasis.opencv.data.PlanarImage;

/**
 * Finds the pieces of a study, writes a stitch of them into the study library together with its project,
 * and opens the written result in the study.
 */
final class StitchService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StitchService.class);

	/** Radiographs only: any other modality is no piece of a stitch. */
	static final Set<String> MODALITIES = Set.of("CR", "DX", "DR", "RG");

	/** A single image taller than this may already be a long film on its own. */
	static final double LONG_MM = 600;

	private StitchService() {}

	/** One stitchable frame of a study, its warnings written out in full, its file name where it has one. */
	record Candidate(Piece piece, List<String> notes, String fileName) {}

	/**
	 * A study prepared for stitching: its stitchable frames, and the radiographs that were kept out, each with
	 * the reason.
	 */
	record Study(DicomModel model, List<Candidate> candidates, List<String> excluded) {}

	/**
	 * The stitchable frames of the study containing {@code selected}, or null if there is no such study. Each
	 * candidate carries its notes, with an odd patient orientation or view position told first.
	 */
	static Study study(MediaSeries<DicomImageElement> selected) {
		// Returns null when the series does not belong to a DicomModel.
		if (selected == null || !(selected.getTagValue(TagW.ExplorerModel) instanceof DicomModel model))
			return null;
		MediaSeriesGroup study = model.getParent(selected, DicomModel.study);
		if (study == null)
			return null;
		List<Candidate> out = new ArrayList<>();
		List<String> excluded = new ArrayList<>();
		for (MediaSeriesGroup g : model.getChildren(study))
			if (g instanceof DicomSeries series)
				for (DicomImageElement image : series.getSortedMedias(null)) {
					// An image without a header is skipped and is not listed among the excluded.
					var h = image.getMediaReader().getDicomObject();
					if (h == null)
						continue;
					String why = refusal(h);
					// Refused images of other modalities are dropped without a note, so only
					// refused radiographs are reported.
					if (why != null) { // told only for radiographs, not for every other image
						if (MODALITIES.contains(h.getString(Tag.Modality, "")))
							excluded.add(describe(h) + ": " + why);
						continue;
					}
					// Columns and Rows give the width and height; pixels are read only when the
					// piece asks for them.
					Piece p = new Piece(h, h.getInt(Tag.Columns, 0), h.getInt(Tag.Rows, 0),
							() -> read(image));
					out.add(new Candidate(p, notes(p), fileName(image.getMediaReader().getUri())));
				}
		// One look at all the frames: the one that stands out from the others is told so first.
		List<String> odd = orientationNotes(out.stream().map(c -> c.piece().header).toList());
		for (int i = 0; i < out.size(); i++)
			if (odd.get(i) != null) {
				Candidate c = out.get(i);
				List<String> notes = new ArrayList<>(c.notes());
				notes.add(0, odd.get(i));
				out.set(i, new Candidate(c.piece(), notes, c.fileName()));
			}
		return new Study(model, out, excluded);
	}

	/**
	 * Frame by frame, a note where the patient orientation or view position differs from the most common
	 * one, or null where there is nothing to say.
	 */
	static List<String> orientationNotes(List<Attributes> headers) {
		List<String> out = new ArrayList<>();
		String usualWay = usual(headers, Tag.PatientOrientation), usualView = usual(headers, Tag.ViewPosition);
		for (var h : headers) {
			String way = joined(h, Tag.PatientOrientation), view = joined(h, Tag.ViewPosition);
			List<String> odd = new ArrayList<>();
			// A frame without a value is never called odd, and with fewer than two valued frames
			// there is no usual value to differ from.
			if (!way.isEmpty() && usualWay != null && !way.equals(usualWay))
				odd.add("patient orientation %s where most of the others have %s: this image may be stored"
						.formatted(way, usualWay) + " mirrored or upside down");
			if (!view.isEmpty() && usualView != null && !view.equals(usualView))
				odd.add("view position %s where most of the others have %s".formatted(view, usualView));
			out.add(odd.isEmpty() ? null : String.join("; ", odd) + ": check it before lining up");
		}
		return out;
	}

	/**
	 * The most common value (the first seen on a tie), or null when fewer than two headers have a value.
	 */
	private static String usual(List<Attributes> headers, int tag) {
		Map<String, Integer> count = new LinkedHashMap<>();
		for (var h : headers) {
			String v = joined(h, tag);
			if (!v.isEmpty())
				count.merge(v, 1, Integer::sum);
		}
		String best = null;
		int total = 0;
		for (var e : count.entrySet()) {
			total += e.getValue();
			// The strict comparison and the insertion order of LinkedHashMap keep the first value
			// seen on a tie: with LL, RL, RL, LL the usual value is LL.
			if (best == null || e.getValue() > count.get(best))
				best = e.getKey();
		}
		// total counts only headers that have a value, so a single tagged frame gives null.
		return total >= 2 ? best : null;
	}

	private static String joined(Attributes h, int tag) {
		String[] v = h.getStrings(tag);
		// Multiple values are joined with a backslash and upper-cased, so "l\f" and "L\F" count as
		// the same.
		return v == null ? "" : String.join("\\", v).trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * The file an image came from, for titling it - empty where there is no name to show: no file at all, or
	 * a file named only by digits and dots.
	 */
	static String fileName(URI uri) {
		// getPath() is null for an opaque URI, which gives no name.
		String path = uri == null ? null : uri.getPath();
		if (path == null)
			return "";
		String name = path.substring(path.lastIndexOf('/') + 1);
		// For example, "123.45.dcm" gives "", while "knee.dcm" is returned whole, extension
		// included.
		return name.replaceFirst("(?i)\\.dcm$", "").matches("[0-9.]*") ? "" : name;
	}

	/**
	 * What keeps a frame out as a piece of a stitch, or null if it may be one: it must be a plain radiograph,
	 * one frame, at least 64 pixels each way, grey, and not already stitched ({@link #isStitched}).
	 */
	static String refusal(Attributes h) {
		if (!MODALITIES.contains(h.getString(Tag.Modality, "")))
			return "not a plain X-ray";
		// An absent NumberOfFrames counts as one frame; absent Rows or Columns count as 0, which
		// is too small.
		if (h.getInt(Tag.NumberOfFrames, 1) > 1)
			return "more than one frame";
		if (h.getInt(Tag.Rows, 0) < 64 || h.getInt(Tag.Columns, 0) < 64)
			return "too small";
		if (h.getInt(Tag.SamplesPerPixel, 1) != 1)
			return "a colour image";
		if (isStitched(h))
			return "already a stitched image (the machine's or this viewer's own)";
		return null;
	}

	/**
	 * Whether the image type, the derivation description or the secondary capture device software versions
	 * say "STITCH".
	 */
	static boolean isStitched(Attributes h) {
		String[] type = h.getStrings(Tag.ImageType);
		// "STITCH" is matched anywhere in the combined text, so "STITCHED" in any of the three
		// fields also counts.
		String text = String.join(" ", type == null ? "" : String.join("\\", type),
						h.getString(Tag.DerivationDescription, ""),
						h.getString(Tag.SecondaryCaptureDeviceSoftwareVersions, ""))
				.toUpperCase(Locale.ROOT);
		return text.contains("STITCH");
	}

	/**
	 * What to say about a frame before stitching it: a suspicious height, the spacing note, anything in the
	 * header that disagrees ({@link Spacing#disagreement}), and a VOI LUT of its own, which the stitch does
	 * not use.
	 */
	private static List<String> notes(Piece p) {
		List<String> notes = new ArrayList<>();
		// The millimetre height means something only with a scale, so the long-film warning is
		// skipped without one.
		if (p.spacing.hasScale() && p.heightMm() > LONG_MM)
			notes.add("already over 600 mm tall: check it is not a long film on its own");
		notes.add(p.spacing.note());
		Spacing.disagreement(p.header).ifPresent(notes::add);
		if (p.header.contains(Tag.VOILUTSequence))
			notes.add("has a VOI LUT: the stitch uses a straight window instead, so its grey look may differ"
					+ "; check that the bone edges are visible");
		return notes;
	}

	/** The series description, or its number when it has none, and the image number. */
	static String describe(Attributes h) {
		String d = h.getString(Tag.SeriesDescription, "");
		return (d.isEmpty() ? "series " + h.getString(Tag.SeriesNumber, "?") : d)
				+ ", image " + h.getString(Tag.InstanceNumber, "?");
	}

	/** The pixels of an image after its modality LUT, uncached, as floats. */
	private static float[] read(DicomImageElement image) throws IOException {
		PlanarImage img = image.getUncachedModalityLutImage(null);
		if (img == null)
			throw new IOException("cannot read the image " + image);
		Mat f = new Mat();
		try {
			img.toMat().convertTo(f, CvType.CV_32F);
			// There is one float per pixel, which relies on refusal() having kept out images with
			// more than one sample per pixel.
			float[] d = new float[img.width() * img.height()];
			f.get(0, 0, d);
			return d;
		} finally {
			f.release();
			img.release();
		}
	}

	/** What {@link #save} hands back: the saved picture, the saved version if any, and why a version was not saved. */
	record Saved(StudyStore.SavedDerived picture, StitchProject version, String versionProblem) {}

	/** Where stitch projects live: in the study library's store. */
	static Optional<ProjectStore> projectStore() {
		// The library store is looked up each time it is needed, not when this is called.
		return Optional.of(new LibraryProjectStore(() -> StudyLibrary.getInstance().store()));
	}

	/** Writes a stitch and its project into the study library's store. */
	static Saved save(StitchProjects projects, Stitch s, List<SeamRecipe> recipes, StitchResume.Lineage lineage,
			Compositor.Progress progress) throws IOException {
		return save(StudyLibrary.getInstance().store(), projects, s, recipes, lineage, progress);
	}

	/** Writes a stitched image as new derived data into {@code store}. */
	static StudyStore.SavedDerived save(StudyStore store, Stitch s, Compositor.Progress progress) throws IOException {
		return store.saveDerived(file -> writeComplete(s, file, progress));
	}

	/**
	 * Writes the stitch to {@code store} and, when {@code projects} is given, saves the project that produced
	 * it as a version of its own. The picture is kept even when its project is not; {@code versionProblem}
	 * then says why. Before anything is written: a failed seam is saved only as an unverified draft, the cuts
	 * must be in order, and the version and its lineage are checked.
	 */
	static Saved save(StudyStore store, StitchProjects projects, Stitch s, List<SeamRecipe> recipes,
			StitchResume.Lineage lineage, Compositor.Progress progress) throws IOException {
		// A stitch with a failed seam is refused unless it is marked unverified.
		if (s.anyFailed() && !s.unverified)
			throw new IOException("%s failed, so the stitch can only be saved as an unverified draft"
					.formatted(s.failedSeams()));
		if (!s.cutsInOrder())
			throw new IOException("the cuts of two neighbouring seams cross, so a piece would be left out"
					+ " of the picture: drag the seam lines in the preview so that they follow each other down"
					+ " the leg");
		// The version is assembled and checked before the picture is written, so its refusals come first.
		StitchProject planned = null;
		if (projects != null) {
			// The output UIDs are not known until the picture is written; withOutput fills them in
			// afterwards. The check and lineage check run first so their refusals write nothing.
			planned = StitchResume.capture(s, recipes, lineage, Instant.now(), StitchProject.Output.PENDING,
					StitchProject.Output.PENDING);
			planned.check();
			projects.checkLineage(planned);
		}
		// From here on the picture stays saved, even if its version is refused.
		StudyStore.SavedDerived picture = save(store, s, progress);
		if (planned == null)
			return new Saved(picture, null, null);
		StitchProject version = null;
		try {
			version = planned.withOutput(picture.instance().sopUid(), picture.instance().seriesUid());
			projects.save(version);
			return new Saved(picture, version, null);
		} catch (IOException | RuntimeException e) {
			// The picture is saved either way: tell whether the version was kept; only the cause's type is logged.
			boolean kept = version != null && projects.kept(version);
			LOGGER.error("The stitch project was not saved cleanly (kept: {}): {}", kept,
					e.getClass().getSimpleName());
			// A non-null versionProblem is what marks the failure, so a missing message still
			// becomes the text "null".
			return new Saved(picture, kept ? version : null, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Writes the stitch and checks that the file is at least as big as its 16-bit pixels, as given by the
	 * written rows and columns.
	 */
	private static void writeComplete(Stitch s, Path file, Compositor.Progress progress) throws IOException {
		var header = StitchWriter.write(s, file, progress);
		// The product is taken in long to avoid int overflow: 7000 rows × 2500 columns × 2 =
		// 35,000,000 bytes. A missing size gives 0 and is refused.
		long pixels = (long) header.getInt(Tag.Rows, 0) * header.getInt(Tag.Columns, 0) * 2;
		if (pixels == 0 || Files.size(file) < pixels)
			throw new IOException("the stitch was not written completely");
	}

	/**
	 * Loads a written DICOM file into the model on the loading executor, then opens its series once that
	 * load has been queued ahead of it.
	 */
	static void loadAndOpen(DicomModel model, Path file, String seriesUid, Runnable notOpened) {
		DicomModel.LOADING_EXECUTOR
				.execute(new LoadLocalDicom(new File[] { file.toFile() }, false, model, HangingProtocols.OpeningViewer.NONE));
		// The series is looked up inside the second task, after the load task queued before it.
		DicomModel.LOADING_EXECUTOR.execute(() -> openLoaded(model.getSeriesNode(seriesUid), model, notOpened));
	}

	/** Opens the loaded series in the default viewer, or runs {@code notOpened} if it was not loaded or cannot be opened. */
	static void openLoaded(Object loaded, DicomModel model, Runnable notOpened) {
		if (loaded instanceof DicomSeries series)
			SwingUtilities.invokeLater(() -> {
				try {
					ViewerPluginBuilder.openInDefaultViewer((MediaSeries) series, model,
							ViewerOpenOptions.defaults());
				} catch (RuntimeException e) { // that an object was written is not that it is open
					LOGGER.error("Cannot open the saved stitch: {}", e.getClass().getSimpleName());
					notOpened.run();
				}
			});
		else
			SwingUtilities.invokeLater(notOpened); // never loaded
	}
}
