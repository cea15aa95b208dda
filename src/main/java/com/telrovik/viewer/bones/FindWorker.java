package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.FalseSplits;
import com.telrovik.viewer.bones.grow.FindChain;
import com.telrovik.viewer.bones.grow.FindRecord;
import com.telrovik.viewer.bones.grow.JoinProposals;
import com.telrovik.viewer.bones.grow.OpenChannels;
import com.telrovik.viewer.bones.grow.VoxelBox;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the division of one scan into bones, off the event thread.
 *
 * <p>
 * In review mode the proposed partitions, the attached and dropped pieces and
 * the record of the run are kept here as well, for the review to show.
 */
final class FindWorker extends SwingWorker<AutoSplit.Result, Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(FindWorker.class);

	private final CtSource ct;

	private final VoxelBox box;

	private final AutoSplit.Shown shown;

	private final boolean review;

	/**
	 * These fields are written by doInBackground on the worker thread and read from the event
	 * thread. They are volatile so those reads see the writes. colours is null until the run
	 * finishes.
	 */
	private volatile List<java.awt.Color> colours;

	private volatile List<JoinProposals.Group> proposals = List.of();

	private volatile List<List<AttachedPieces.Share>> attached = List.of();

	private volatile List<AutoSplit.Attached> dropped = List.of();

	private volatile FindRecord record;

	private volatile OpenChannels.Skipped channelsSkipped = OpenChannels.Skipped.NO;

	private volatile int factor = 1;

	private volatile List<com.telrovik.viewer.bones.grow.BoxMask> implants = List.of();

	private volatile boolean[] joinedBones = new boolean[0];

	private volatile int joins;

	/**
	 * JOINED_DESCRIPTION and FROM_JOINED both contain this phrase, not followed by " by the user",
	 * so joined() is true for bones carrying either one. A piece taken from a joined bone
	 * therefore counts as joined as well.
	 */
	static final String JOINED_PHRASE = "joined across a border through solid bone";

	static final String JOINED_DESCRIPTION = "Found automatically; joined across a border through solid bone; not reviewed";

	static final String FROM_JOINED = "; taken from a bone Find joined across a border through solid bone";

	/**
	 * Whether the bone's description says Find joined it across a border;
	 * occurrences followed by " by the user" do not count.
	 */
	static boolean joined(Bone bone) {
		String d = bone.description();
		if (d == null) {
			return false;
		}
		// Every occurrence is checked, with the next search starting one past the last match. One
		// occurrence without the " by the user" suffix is enough for true.
		for (int i = d.indexOf(JOINED_PHRASE); i >= 0; i = d.indexOf(JOINED_PHRASE, i + 1)) {
			if (!d.startsWith(" by the user", i + JOINED_PHRASE.length())) {
				return true;
			}
		}
		return false;
	}

	/** The description of a piece taken from the source bone. */
	static String pieceDescription(Bone source, String text) {
		return joined(source) ? text + FROM_JOINED : text;
	}

	/**
	 * The bone joined by the user, its description noting when one of the
	 * selected bones had been joined by Find and the result had not.
	 */
	static Bone handJoined(Bone joined, List<Bone> selected) {
		// This applies only when the result is not joined and at least one selected bone is. The
		// appended text ends with the phrase, so joined() is then true for the result, and a
		// second call returns it unchanged.
		if (!joined(joined) && !selected.stream().noneMatch(FindWorker::joined)) {
			// An existing description is kept, with "; " before the new note.
			String before = joined.description() == null ? "" : joined.description() + "; ";
			return joined.withDescription(before
					+ "joined by the user with a bone Find joined across a border through solid bone");
		}
		return joined;
	}

	FindWorker(CtSource ct, VoxelBox box, AutoSplit.Shown shown, boolean review) {
		this.ct = ct;
		this.box = box;
		this.shown = shown;
		this.review = review;
	}

	/** Whether this division was run to be reviewed rather than accepted. */
	boolean review() {
		return review;
	}

	/** The data this division was run on. */
	CtSource ct() {
		return ct;
	}

	List<java.awt.Color> colours() {
		return colours;
	}

	@Override
	protected AutoSplit.Result doInBackground() {
		ct.content();
		var options = AutoSplit.Options.of(ct.grid().columnSpacing(),
				ct.grid().rowSpacing(), ct.grid().sliceSpacing());
		// The first box spans the whole grid, and box is the region to divide.
		var found = FindChain.run(VoxelBox.of(ct.grid().columns(),
				ct.grid().rows(), ct.grid().sliceCount()), box,
				ct::huSource, shown, options, review,
				FindChain.Steps.NONE);
		var joined = found.joined();
		for (var j : joined.joins()) {
			LOGGER.info("Border through solid bone: joint share {}, face {}",
					fmt(j.jointShare()), fmt(j.face()));
		}
		if (found.opened().channels() > 0) {
			LOGGER.info("Channels opened again: {} pieces, {} voxels",
					found.opened().channels(), found.opened().voxels());
		}
		implants = found.implants();
		channelsSkipped = found.opened().skipped();
		var r = found.bones();
		joins = joined.joins().size();
		if (review) {
			forReview(found);
		} else {
			// Outside review, bones are marked from the join anchors. In review, forReview leaves
			// every bone unmarked.
			joinedBones = joinedPieces(r.pieces(), joined.joins());
		}
		factor = r.factor();
		colours = BoneColors.assign(r.pieces().stream()
				.map(AutoSplit.Piece::mask).toList());
		LOGGER.info("Bones found: {} bones, {} implants, {} fragments joined, "
						+ "{} specks dropped, grid factor {}, {} ms",
				r.pieces().size(), implants.size(), r.fragments(), r.specks(),
				r.factor(), r.millis());
		return r;
	}

	/**
	 * Keeps what the review needs: the proposed partitions, the pieces
	 * attached to each bone, the dropped pieces and the record of the run.
	 */
	private void forReview( FindChain.Found found) {
		var apart = found.apart();
		var pieces = found.pieces();
		var t = System.nanoTime();
		var held = AttachedPieces.resolve(pieces,
				apart.result().pieces().stream().map(AutoSplit.Piece::mask).toList());
		var u = System.nanoTime();
		proposals = apart.groups();
		attached = held;
		// dropped must be set before the log below, which uses its size. pieces.size() -
		// dropped.size() counts the attached pieces.
		dropped = pieces.stream().filter(p -> p.kind() == AutoSplit.Kind.DROPPED).toList();
		record = FindRecord.of(pieces, apart.result().factor(), found.opened().skipped(),
				FindReview.gridOf(ct.grid()));
		// The array is sized to the bones found, with all entries false.
		joinedBones = new boolean[apart.result().pieces().size()];
		// Bytes of the masks kept besides the bones, for the log.
		long kept = bytes(pieces.stream().map(AutoSplit.Attached::mask).toList());
		for (var g : apart.groups()) {
			kept += bytes(java.util.List.of(g.joined())) + bytes(g.found())
					+ bytes(g.assigned());
			// A group may have no interface voxels.
			kept += g.interfaceVoxels() == null ? 0L
					: g.interfaceVoxels().bits().bytes();
		}
		for (var shares : held) {
			kept += bytes(shares.stream().map(AttachedPieces.Share::here).toList());
		}
		LOGGER.info("Find review: {} calculated partitions ({} bones of one piece only), "
						+ "{} voxels assigned by proximity; {} pieces attached ({} detached), "
						+ "{} dropped; {} KB of masks kept besides the bones; "
						+ "{} ms to divide, {} ms to place the pieces",
				apart.groups().size(), apart.onePiece(),
				apart.groups().stream().flatMap(g -> g.assigned().stream())
						.filter(Objects::nonNull).mapToLong(m -> m.count()).sum(),
				pieces.size() - dropped.size(),
				pieces.stream().filter(AutoSplit.Attached::detached).count(),
				dropped.size(), kept / 1024L,
				found.divideMillis(), (u - t) / 1_000_000L);
	}

	/**
	 * What a set of nullable masks takes in bit words.
	 */
	private static long bytes(List<com.telrovik.viewer.bones.grow.BoxMask> masks) {
		return masks.stream().filter(Objects::nonNull)
				.mapToLong(m -> m.bits().bytes()).sum();
	}

	List<JoinProposals.Group> proposals() {
		return proposals;
	}

	List<List<AttachedPieces.Share>> attached() {
		return attached;
	}

	List<AutoSplit.Attached> dropped() {
		return dropped;
	}

	FindRecord record() {
		return record;
	}

	OpenChannels.Skipped channelsSkipped() {
		return channelsSkipped;
	}

	int factor() {
		return factor;
	}

	/**
	 * Marks every bone that contains either anchor of a join.
	 *
	 * @param pieces  the separate bones found
	 * @param joins   the joins across borders through solid bone
	 * @return per bone, whether it was pieced together
	 */
	static boolean[] joinedPieces(List<AutoSplit.Piece> pieces,
			List<FalseSplits.Join> joins) {
		var out = new boolean[pieces.size()];
		for (var j : joins) {
			for (var i = 0; i < pieces.size(); i++) {
				var m = pieces.get(i).mask();
				// A bone is marked when it holds either anchor, so one join can mark two bones.
				if (m.contains(j.keptAnchor()[0], j.keptAnchor()[1], j.keptAnchor()[2])
						|| m.contains(j.joinedAnchor()[0], j.joinedAnchor()[1],
						j.joinedAnchor()[2])) {
					out[i] = true;
				}
			}
		}
		return out;
	}

	/** Whether the given bone was joined across a border through solid bone. */
	boolean joined(int index) {
		// The volatile field is read once, so the length check and the access use the same array.
		// An index at or past the end gives false, including before the run has finished.
		boolean[] j = joinedBones;
		return index < j.length && j[index];
	}

	/** How many joins were placed. */
	int joins() {
		return joins;
	}

	/** The implants set apart by the division. */
	List<com.telrovik.viewer.bones.grow.BoxMask> implants() {
		return implants;
	}

	private static String fmt(double v) {
		// Locale.ROOT keeps the decimal point as '.' whatever the default locale.
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
