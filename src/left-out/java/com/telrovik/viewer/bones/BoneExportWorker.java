package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.mesh.StlWriter;
import com.telrovik.viewer.bones.surface.BoneSurfaceBuilder;
import com.telrovik.viewer.bones.surface.HuSampler;
import com.telrovik.viewer.bones.surface.Progress;
import com.telrovik.viewer.bones.surface.SurfaceOptions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import org.joml.Vector3d;
import org.weasis.dicom.codec.display.Modality;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;

/**
 * Builds a bone surface for one segment and writes it to STL.
 *
 * <p>
 * When the CT volume is usable, its Hounsfield units are sampled to refine the surface. Cancelling the worker is
 * checked after the build, before the file is written.
 */
final class BoneExportWorker extends SwingWorker<BoneExportWorker.Outcome, Void> {

    /**
     * What was written, the build result, and why CT refinement was not applied.
     *
     * @param file the STL file
     * @param result the build result
     * @param withoutCt why CT refinement was not applied, or {@code null} when it was
     */
    record Outcome(Path file, BoneSurfaceBuilder.Result result, String withoutCt) {
    }

    /** A user-facing export failure. */
    static final class Problem extends Exception {

        Problem(String message) {
            super(message);
        }
    }

    /** The SwingWorker property fired on stage changes. */
    static final String STAGE = "stage";

    /** Margin in millimetres taken around the segment when its labels are extracted. */
    static final double LABEL_MARGIN_MM = 12.0;

    private final SegmentChoice selection;
    private final Volume<?, ?> ct;
    private final Modality modality;
    private final SurfaceOptions options;
    private final Path file;

    private final AtomicReference<String> stage = new AtomicReference<>();
    private final AtomicInteger percent = new AtomicInteger();

    BoneExportWorker(SegmentChoice selection, Volume<?, ?> ct, Modality modality, SurfaceOptions options,
            Path file) {
        this.selection = selection;
        this.ct = ct;
        this.modality = modality;
        this.options = options;
        this.file = file;
    }

    /**
     * @return the options the worker was created with
     */
    SurfaceOptions options() {
        return options;
    }

    @Override
    protected Outcome doInBackground() throws Problem {
        showStage(Messages.getString("BoneExportTool.stage.reading"));
        // A null or disposed volume means there is nothing to read, so the export stops with a
        // user-facing message rather than an exception.
        SegmentationVolume volume = selection.seg().getOrBuildSegmentationVolume();
        if (volume == null || volume.isDisposed()) {
            throw new Problem(Messages.getString("BoneExportTool.noVolume"));
        }
        // A negative segment number means the chosen region is not in the volume, reported the
        // same way as a segment with no voxels.
        int target = volume.getSegmentNumber(selection.region());
        if (target < 0) {
            throw new Problem(Messages.getString("BoneExportTool.noVoxels"));
        }
        SegmentLabels labels;
        try {
            labels = SegmentLabels
                .extract(volume, selection.seg().getSegAttributes().keySet(), target, LABEL_MARGIN_MM)
                .orElseThrow(() -> new Problem(Messages.getString("BoneExportTool.noVoxels")));
        } catch (IllegalStateException e) {
            // A volume disposed while reading means the series was unloaded.
            if (!volume.isDisposed()) {
                // Other state errors are rethrown unchanged; only a disposed volume is turned into
                // the unloaded message.
                throw e;
            }
            throw new Problem(Messages.getString("BoneExportTool.unloaded"));
        }
        // Reading takes the first 10 percent; the build stages start at 10.
        advance(10);

        HuSampler hu = null;
        // A null reason means CT refinement applies; otherwise the sampler stays null and the
        // builder works from the labels alone.
        String withoutCt = withoutCtReason();
        if (withoutCt == null) {
            hu = huSampler(ct);
        }
        BoneSurfaceBuilder.Result built =
            BoneSurfaceBuilder.build(labels, labels.boneBox(), hu, options, this::stageProgress);
        if (built.mesh().isEmpty()) {
            // The message reports the threshold because an empty mesh usually means no voxel
            // reached it.
            throw new Problem(String.format(Messages.getString("BoneExportTool.empty"), options.thresholdHu()));
        }
        // Cancellation is checked only here, so a cancellation during the build writes no file,
        // while one after this point does not stop the write.
        if (isCancelled()) {
            throw new CancellationException();
        }
        showStage(Messages.getString("BoneExportTool.stage.writing"));
        // 95 is where the last build stage, REDUCING, ends.
        advance(95);
        try {
            StlWriter.write(built.mesh(),
                "Addis Ortho DICOM Viewer bone surface, mm, DICOM LPS, automatic, not reviewed", file);
        } catch (IOException e) {
            throw new Problem(String.format(Messages.getString("BoneExportTool.failed"), e.getLocalizedMessage()));
        }
        advance(100);
        return new Outcome(file, built, withoutCt);
    }

    private String withoutCtReason() {
        if (ct == null || modality != Modality.CT) {
            return Messages.getString("BoneExportTool.notCt");
        }
        // Refinement needs a rectified volume with a loaded stack.
        if (ct.isBasic() || ct.getStack() == null) {
            return Messages.getString("BoneExportTool.notRectified");
        }
        return null;
    }

    private static HuSampler huSampler(Volume<?, ?> ct) {
        // Each sample converts the LPS point to voxel coordinates in one reused vector, then reads
        // channel 0 with interpolation.
        return (x, y, z) -> {
            Vector3d voxel = new Vector3d(x, y, z);
            ct.lpsToVoxel(voxel, voxel);
            return ct.getInterpolatedDouble(voxel.x, voxel.y, voxel.z, 0);
        };
    }

    /** Maps the stages of the build onto the overall progress of the export. */
    private void stageProgress(Progress.Stage stage, double fraction) {
        // The ranges run back to back from 10 to 95; for example SURFACE at fraction 0.5 gives 60
        // + round(0.5 * 18) = 69.
        int[] bounds = switch (stage) {
            case FIELD -> new int[] { 10, 50 };
            case SMOOTHING_FIELD -> new int[] { 50, 60 };
            case SURFACE -> new int[] { 60, 78 };
            case PIECES -> new int[] { 78, 82 };
            case SMOOTHING_SURFACE -> new int[] { 82, 90 };
            case REDUCING -> new int[] { 90, 95 };
        };
        advance(bounds[0] + (int) Math.round(fraction * (bounds[1] - bounds[0])));
        showStage(Messages.getString("BoneExportTool.stage." + stage.name()));
    }

    private void advance(int value) {
        // Keeping the maximum means a late or repeated callback never moves the bar backwards.
        setProgress(percent.accumulateAndGet(value, Math::max));
    }

    private void showStage(String text) {
        // The swap is atomic, so each stage change fires once, with null as the old value the
        // first time.
        String old = stage.getAndSet(text);
        if (!text.equals(old)) {
            firePropertyChange(STAGE, old, text);
        }
    }
}
