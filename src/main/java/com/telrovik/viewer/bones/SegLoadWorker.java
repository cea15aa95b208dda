/*
 * Reads a saved segmentation file off the EDT and turns it into a Loaded result, or into a Problem
 * whose message fills the openSavedFailed template. The file's dataset must pass the bones check,
 * then is read against the CT's grid, Frame of Reference UID, series UID and content. For each
 * segment that has a mask, an anchor voxel is solved inside that mask, starting from the centre of
 * its bounds.
 */
package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.MaskEdit;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.SegmentationReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingWorker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/** Background parse, validation and anchoring of a saved bones segmentation. */
final class SegLoadWorker extends SwingWorker<SegLoadWorker.Loaded, Void> {

    /**
     * The validated parse; per segment number with a mask, the anchor solved
     * within that mask.
     */
    record Loaded(SegmentationReader.Saved saved, Map<Integer, int[]> anchors) {}

    private final CtSource ct;
    private final Path file;

    SegLoadWorker(CtSource ct, Path file) {
        this.ct = ct;
        this.file = file;
    }

    CtSource ct() {
        return ct;
    }

    @Override
    protected Loaded doInBackground() throws BoneExportWorker.Problem {
        Attributes dataset;
        try (DicomInputStream in = new DicomInputStream(file.toFile())) {
            dataset = in.readDataset();
        } catch (IOException e) {
            throw new BoneExportWorker.Problem(String.format(Messages.getString("BoneGrowTool.openSavedFailed"), e.getMessage()));
        }
        if (!SegmentationReader.isBones(dataset)) {
            throw new BoneExportWorker.Problem(String.format(Messages.getString("BoneGrowTool.openSavedFailed"),
                "not a bones segmentation"));
        }
        // An IllegalArgumentException from the read or from anchor solving becomes a Problem
        // carrying its message.
        try {
            SegmentationReader.Saved saved = SegmentationReader.read(dataset, ct.grid(),
                ct.attributes().getString(Tag.FrameOfReferenceUID), ct.seriesUID(), ct.content());
            // allMatch is true on an empty list, so a file with no segments is rejected here as
            // well.
            if (saved.segments().stream().allMatch(s -> s.mask() == null)) {
                throw new BoneExportWorker.Problem(String.format(Messages.getString("BoneGrowTool.openSavedFailed"),
                    "no voxel on this CT"));
            }
            // Each anchor is solved off the EDT, starting from the centre of the mask's bounds.
            Map<Integer, int[]> anchors = new HashMap<>();
            for (SegmentationReader.SavedSegment segment : saved.segments()) {
                if (segment.mask() != null) {
                    // Anchors are keyed by segment number, so a later segment with the same number
                    // replaces the earlier anchor.
                    anchors.put(segment.number(), MaskEdit.anchorIn(segment.mask(), centre(segment.mask())));
                }
            }
            return new Loaded(saved, anchors);
        } catch (IllegalArgumentException e) {
            throw new BoneExportWorker.Problem(String.format(Messages.getString("BoneGrowTool.openSavedFailed"), e.getMessage()));
        }
    }

    /**
     * The integer midpoint of each axis, truncated: x0 = 10 and x1 = 15 give 12.
     */
    private static int[] centre(BoxMask mask) {
        VoxelBox b = mask.bounds();
        return new int[]{(b.x0() + b.x1()) / 2, (b.y0() + b.y1()) / 2, (b.z0() + b.z1()) / 2};
    }
}
