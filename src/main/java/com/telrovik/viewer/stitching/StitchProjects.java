package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Everything that talks to where stitch projects are kept: the {@link ProjectStore folder} stands behind it
 * ({@link StitchService#projectStore()} puts the library's folder there), and documents are read and
 * written through {@link StitchProjectIO}. Nothing here depends on Weasis.
 */
final class StitchProjects {
	private final ProjectStore store;

	/** One kept entry: a project, or - {@code project} null - the version that would not read, with why. */
	record Listed(String versionId, StitchProject project, String problem) {}

	StitchProjects(ProjectStore store) {
		this.store = store;
	}

	/**
	 * Keeps {@code version} under its study and version identifier after checking its lineage, and reads its
	 * own bytes back ({@link StitchProjectException EXISTS} if that version is already saved).
	 */
	void save(StitchProject version) throws IOException {
		// The document is written before anything else, so a version that cannot be turned into
		// bytes is refused before the store is read or written.
		byte[] document = StitchProjectIO.write(version);
		checkLineage(version);
		String study = version.studyInstanceUid();
		try {
			// A version identifier is written at most once; an existing one surfaces as
			// FileAlreadyExistsException and is refused, never replaced.
			store.put(study, version.versionId(), document);
		} catch (FileAlreadyExistsException e) {
			throw new StitchProjectException(StitchProjectException.Kind.EXISTS,
					"This version is already saved. Saved versions are never written over.");
		}
		// A read-back that differs is a plain IOException, not EXISTS, and the bytes that were
		// written stay in the store.
		if (!Arrays.equals(document, store.get(study, version.versionId()))) {
			throw new IOException("the stitch project did not read back as it was written");
		}
	}

	/**
	 * True only if what is kept now is exactly what writing {@code version} again would produce; false on
	 * any error.
	 */
	boolean kept(StitchProject version) {
		try {
			// A version that is not kept at all fails the read with an IOException and so gives
			// false.
			return Arrays.equals(StitchProjectIO.write(version),
					store.get(version.studyInstanceUid(), version.versionId()));
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Refuses a version whose place in its project does not hold ({@link StitchProjectException LINEAGE}): a
	 * first version of a project that already has one, or an edit whose parent is not saved, cannot be read
	 * or belongs to another project.
	 */
	void checkLineage(StitchProject version) throws IOException {
		// Only readable entries are looked at, so a project whose earlier first version cannot be
		// read does not block a new first version.
		if (version.parentVersionId() == null) {
			// A first version has no parent to check against: look at what is already saved here.
			for (Listed other : list(version.studyInstanceUid()))
				if (other.project() != null && other.project().projectId().equals(version.projectId()))
					throw new StitchProjectException(StitchProjectException.Kind.LINEAGE,
							"A first version cannot be added to a project that already has one.");
		} else if (!parent(version).projectId().equals(version.projectId()))
			throw new StitchProjectException(StitchProjectException.Kind.LINEAGE,
					"The version this was edited from belongs to another stitch project.");
	}

	/**
	 * Only NOT_FOUND and the other StitchProjectException kinds are re-worded; any other
	 * IOException from the store passes through unchanged.
	 */
	private StitchProject parent(StitchProject version) throws IOException {
		try {
			return load(version.studyInstanceUid(), version.parentVersionId());
		} catch (StitchProjectException e) {
			// Re-worded for the person pressing Save; a parent that cannot be read says why.
			throw new StitchProjectException(StitchProjectException.Kind.LINEAGE,
					e.kind() == StitchProjectException.Kind.NOT_FOUND
							? "The version this was edited from is not saved in this study."
							: "The version this was edited from cannot be read: " + e.getMessage());
		}
	}

	/**
	 * Reads the saved version back, and refuses one that claims another study or version than the one it is
	 * kept under ({@link StitchProjectException} either way).
	 */
	StitchProject load(String studyInstanceUid, String versionId) throws IOException {
		byte[] document;
		try {
			// Only a missing file becomes NOT_FOUND; other read failures reach the caller as they
			// are.
			document = store.get(studyInstanceUid, versionId);
		} catch (NoSuchFileException e) {
			throw new StitchProjectException(StitchProjectException.Kind.NOT_FOUND,
					"No such version of the stitch is saved.");
		}
		StitchProject p = StitchProjectIO.read(document);
		// The identifiers inside the document must match the ones it is kept under, so a copied or
		// renamed file is not taken for another version.
		if (!p.versionId().equals(versionId) || !p.studyInstanceUid().equals(studyInstanceUid))
			throw new StitchProjectException(StitchProjectException.Kind.MALFORMED,
					"Not a usable stitch project: it is kept under another study or version.");
		return p;
	}

	/**
	 * The stitch versions of a study, parents before the versions made from them (oldest first within that
	 * order). Versions that will not read come after them, ordered by identifier.
	 */
	List<Listed> list(String studyInstanceUid) throws IOException {
		List<Listed> readable = new ArrayList<>();
		List<Listed> unreadable = new ArrayList<>();
		// Every listed version is read and parsed in full, so listing costs one whole read per
		// version.
		for (String id : store.list(studyInstanceUid)) {
			try {
				readable.add(new Listed(id, load(studyInstanceUid, id), null));
			} catch (StitchProjectException e) {
				unreadable.add(new Listed(id, null, e.getMessage()));
			} catch (IOException e) { // listed, but the file could not be read
				unreadable.add(new Listed(id, null, "This saved stitch could not be read from the disk."));
			}
		}
		// Ties in savedAt fall back to the version identifier, so the order is the same on every
		// listing.
		readable.sort(Comparator.comparing((Listed l) -> l.project().savedAt()).thenComparing(Listed::versionId));
		unreadable.sort(Comparator.comparing(Listed::versionId));
		List<Listed> out = parentsFirst(readable);
		out.addAll(unreadable);
		return out;
	}

	/**
	 * Keeps the time order, except that a version made from another is listed after it. A parent that is
	 * not among the listed versions is no obstacle.
	 */
	private static List<Listed> parentsFirst(List<Listed> byTime) {
		Set<String> all = new HashSet<>();
		byTime.forEach(l -> all.add(l.versionId()));
		// Place every version whose parent is placed or absent, and repeat: a chain of edits can be of any
		// depth.
		List<Listed> out = new ArrayList<>();
		Set<String> placed = new HashSet<>();
		List<Listed> waiting = new ArrayList<>(byTime);
		while (!waiting.isEmpty()) {
			int before = waiting.size();
			for (Iterator<Listed> it = waiting.iterator(); it.hasNext();) {
				Listed l = it.next();
				String parent = l.project().parentVersionId();
				// A parent that is unreadable or not kept in this study counts as no parent, and
				// its child is placed in time order.
				if (parent == null || placed.contains(parent) || !all.contains(parent)) {
					out.add(l);
					placed.add(l.versionId());
					it.remove();
				}
			}
			// A full pass that places nothing means every waiting version's parent is itself
			// waiting, as with A edited from B and B from A.
			if (waiting.size() == before) { // a cycle of parents: the rest keep their time order
				out.addAll(waiting);
				break;
			}
		}
		return out;
	}

}
