package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.BoxMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What the viewer holds about one proposed cut: the partition, what the user
 * decided about it and the detached pieces shared out for it.
 *
 * @param partition    the cut being expanded, or null when none is
 * @param decision     what the user decided about the cut, or null
 * @param shares       the detached pieces to share out, recorded in order
 */
record FindNotes(FindNotes.Partition partition, FindNotes.Decision decision,
		List<AttachedPieces.Share> shares) {
	/**
	 * What the user decided to do with a cut.
	 */
	enum Decision {
		/** Proposed, not yet accepted or joined. */
		PROPOSED,
		/** The two bones are kept apart, as proposed. */
		KEPT_APART,
		/** Joined after all. */
		JOINED
	}

	/** No proposal is open. */
	static final FindNotes NONE = new FindNotes(null, null, List.of());

	/**
	 * List.copyOf keeps the shares unmodifiable and throws on a null list or a null share, so
	 * every FindNotes, NONE included, holds a non-null list.
	 */
	FindNotes {
		shares = List.copyOf(shares);
	}

	/** The same partition with a decision recorded. */
	FindNotes withDecision(Decision d) {
		return new FindNotes(partition, d, shares);
	}

	/** The same partition with the detached pieces recorded for it. */
	FindNotes withShares(List<AttachedPieces.Share> s) {
		return new FindNotes(partition, decision, s);
	}

	/**
	 * The shares with those of the same piece combined, in the order they
	 * were first recorded: the parts lying here are united, and what lies
	 * elsewhere is reduced by what the later share holds here.
	 *
	 * @param all    the recorded shares, possibly twice over
	 * @return each piece once
	 */
	static List<AttachedPieces.Share> merged(List<AttachedPieces.Share> all) {
		Map<Integer, AttachedPieces.Share> byId = new LinkedHashMap<>();
		for (var s : all) {
			// Shares with the same id are combined, and the LinkedHashMap keeps the order in which
			// each id first appeared. The merged share keeps the first share's whole and inNoBone.
			// Its elsewhere drops by the later share's here count and never goes below zero: 100
			// less 30 gives 70, and 100 less 150 gives 0.
			byId.merge(s.id(), s, (a, b) -> new AttachedPieces.Share(a.id(), a.whole(),
					com.telrovik.viewer.bones.grow.BoxMask.union(
							java.util.List.of(a.here(), b.here())),
					Math.max(0L, a.elsewhere() - b.here().count()), a.inNoBone()));
		}
		return List.copyOf(byId.values());
	}

	/**
	 * A division of a joined bone into two parts or more.
	 *
	 * @param number           the correlative index for the user
	 * @param joined           the joined bone it divides
	 * @param parts            one share of the joined bone per part
	 * @param found            one entry per part; null where the part is
	 *                         unassigned
	 * @param assigned         what was assigned by proximity, one entry per
	 *                         part; an entry is null when nothing was taken
	 *                         for that part
	 * @param interfaceVoxels  the voxels at the interface between the parts
	 * @param method           how the partition was obtained
	 */
	static final class Partition {
		private final int number;
		private final BoxMask joined;
		private final List<BoxMask> parts;
		private final List<BoxMask> found;
		private final List<BoxMask> assigned;
		private final BoxMask interfaceVoxels;
		private final String method;

		/** Validates and copies its arguments. */
		Partition(int number, BoxMask joined, List<BoxMask> parts,
				List<BoxMask> found, List<BoxMask> assigned,
				BoxMask interfaceVoxels, String method) {
			// The lists must line up index by index, with one found entry and one assigned entry
			// per part, and there must be at least two parts.
			if (parts.size() < 2
					|| found.size() != parts.size()
					|| assigned.size() != parts.size()) {
				throw new IllegalArgumentException(
						"a partition has two parts or more");
			}
			this.number = number;
			this.joined = Objects.requireNonNull(joined);
			// List.copyOf throws on null elements, so parts may not hold nulls.
			this.parts = List.copyOf(parts);
			// found and assigned may hold nulls, which List.copyOf would reject. They are copied
			// into an ArrayList and wrapped unmodifiable instead.
			this.found = Collections.unmodifiableList(new ArrayList<>(found));
			this.assigned = Collections.unmodifiableList(new ArrayList<>(assigned));
			// interfaceVoxels may be null. Callers check for this before using it.
			this.interfaceVoxels = interfaceVoxels;
			this.method = method;
		}

		int number() {
			return number;
		}

		BoxMask joined() {
			return joined;
		}

		List<BoxMask> parts() {
			return parts;
		}

		List<BoxMask> found() {
			return found;
		}

		List<BoxMask> assigned() {
			return assigned;
		}

		BoxMask interfaceVoxels() {
			return interfaceVoxels;
		}

		String method() {
			return method;
		}

		/** The part this mask is, or {@code -1} when it is none. */
		int partOf(BoxMask mask) {
			for (var p = 0; p < parts.size(); p++) {
				// This compares by identity, so only the same instance that is held in parts
				// matches. An equal but distinct mask gives -1.
				if (parts.get(p) == mask) {
					return p;
				}
			}
			return -1;
		}

		boolean unassigned(int p) {
			return found.get(p) == null;
		}

		long assignedVoxels() {
			return assigned.stream().filter(Objects::nonNull)
					.mapToLong(BoxMask::count).sum();
		}

		long unassignedVoxels() {
			var n = 0L;
			for (var p = 0; p < parts.size(); p++) {
				// A part with no found entry counts in full, whatever was assigned to it.
				n += unassigned(p) ? parts.get(p).count() : 0L;
			}
			return n;
		}

		/** The union of what was assigned to the parts, or null when nothing was. */
		BoxMask allAssigned() {
			var masks = assigned.stream().filter(Objects::nonNull).toList();
			// Returns null rather than calling union with an empty list.
			return masks.isEmpty() ? null : BoxMask.union(masks);
		}
	}
}
