package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.GrowOptions;
import com.telrovik.viewer.bones.grow.GrowProgress;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.grow.RegionGrow;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

/// Grows one bone out of the CT with the [RegionGrow] engine, on a worker thread, publishing a
/// percent value and a stage line while it runs
///
/// The HU source the growing reads through is composed here, not by the engine: the voxels inside
/// a wall read as `NaN`
final class BoneGrowWorker extends SwingWorker<RegionGrow.Result, Void> {

    /// The property under which the text of the current stage is published. Distinct from the
    /// percent value
    static final String STAGE = "stage";

    /// Where the growing starts and how
    ///
    /// @param seed    the seed voxel, in the grid of the CT
    /// @param crop    the box the growing may search
    /// @param options the settings to grow with
    record Request(int[] seed, VoxelBox crop, GrowOptions options) {
    }

    private final CtSource ct;
    private final Request request;
    private final List<BoxMask> walls;
    private final List<Bone> others;
    /// The colours of the other bones, as checked against the result once it has grown
    private volatile List<Color> takenColours;
    /// The stage text last shown
    private final AtomicReference<String> stage = new AtomicReference<>();
    /// The progress already done, an accumulating maximum: the engine reports per stage, the
    /// published number must only rise
    private final AtomicInteger percent = new AtomicInteger();

    /// @param ct      the CT to grow in
    /// @param request where the growing starts
    /// @param walls   the masks whose voxels the growing may not enter
    /// @param others  the other bones, the result is checked against them
    BoneGrowWorker(CtSource ct, Request request, List<BoxMask> walls, List<Bone> others) {
        this.ct = ct;
        this.request = request;
        // Copies taken here so later changes to the caller's lists never reach the worker thread;
        // List.copyOf throws on a null element.
        this.walls = List.copyOf(walls);
        this.others = List.copyOf(others);
    }

    /// The other bones the result is checked against, see [#takenColours()]
    List<Bone> others() {
        return others;
    }

    /// The colours found by the check of the result against [#others()], `null` until it has grown
    List<Color> takenColours() {
        return takenColours;
    }

    /// The CT the growing runs in
    CtSource ct() {
        return ct;
    }

    Request request() {
        return request;
    }

    @Override
    protected RegionGrow.Result doInBackground() throws BoneExportWorker.Problem {
        // Reads the CT content on the worker thread; later calls get the cached result
        ct.content();
        CtGrid grid = ct.grid();
        GrowOptions options = request.options();
        int[] s = request.seed();
        HuSource hu = ct.huSource();
        // With no walls the plain source is used, so no loop runs on each read. A voxel inside any
        // wall reads as NaN, the same value the CT source gives for a voxel off the grid.
        HuSource walled = walls.isEmpty() ? hu : (x, y, z) -> {
            for (BoxMask wall : walls) {
                if (wall.contains(x, y, z)) {
                    return Double.NaN;
                }
            }
            return hu.huAt(x, y, z);
        };
        try {
            RegionGrow.Result result = RegionGrow.grow(grid.columns(), grid.rows(), grid.sliceCount(), walled,
                s[0], s[1], s[2], request.crop(), options, this::stageProgress);
            // Written before the progress is set to 100, so a listener that sees 100 can read the
            // colours. The field is volatile because it is read off the worker thread.
            takenColours = BoneColors.taken(BoxMask.of(result), others);
            // The engine may end with a fraction below 1, leaving the value short of 100; this
            // always finishes at 100.
            advance(100);
            return result;
        } catch (RegionGrow.SeedException e) {
            // Only seed failures become a Problem shown to the user; the out-of-range text gets
            // the lower bound, the upper bound and the HU found at the seed.
            throw new BoneExportWorker.Problem(switch (e.reason()) {
                case OUTSIDE_BOX -> Messages.getString("BoneGrowTool.seedOutsideBox"); //$NON-NLS-1$
                case OUT_OF_RANGE -> String.format(Messages.getString("BoneGrowTool.seedOutOfRange"), //$NON-NLS-1$
                    options.lowerHu(), options.upperHu(), e.hu());
            });
        }
    }

    /// A description of how the result was grown: the settings and the seed
    ///
    /// @param o      the settings the result was grown with
    /// @param result the grown result
    static String description(GrowOptions o, RegionGrow.Result result) {
        // Locale.ROOT keeps the decimal point and digits the same whatever the user's locale; %.0f
        // rounds HU to whole numbers.
        return String.format(Locale.ROOT,
            "Region grow %.0f to %.0f HU, closing %d, separation %d%s, " //$NON-NLS-1$
                + "holes %s, seed voxel %d %d %d (%.0f HU); not reviewed", //$NON-NLS-1$
            o.lowerHu(), o.upperHu(), o.closingRadius(), o.separationVoxels(),
            o.separationVoxels() > 0 && !result.separated() ? " (skipped)" : "", //$NON-NLS-1$ //$NON-NLS-2$
            o.fillHoles() ? "filled" : "kept", result.seed()[0], result.seed()[1], //$NON-NLS-1$ //$NON-NLS-2$
            result.seed()[2], result.seedHu());
    }

    /// Reports the fraction done of a stage, on the worker thread: the fraction is mapped onto the
    /// share of the overall percent value that stage has
    private void stageProgress(GrowProgress.Stage s, double fraction) {
        int[] bounds = switch (s) {
            case GROWING -> new int[]{0, 65};
            case SEPARATING -> new int[]{65, 80};
            case CLOSING -> new int[]{80, 90};
            case FILLING -> new int[]{90, 96};
            case PIECES -> new int[]{96, 100};
        };
        // Example: SEPARATING at 0.5 gives 65 + round(0.5 * 15) = 65 + 8 = 73. The fraction is
        // capped at 1 so a stage never reaches into the share of the next.
        advance(bounds[0] + (int) Math.round(Math.min(1, fraction) * (bounds[1] - bounds[0])));
        showStage(Messages.getString("BoneGrowTool.stage." + s.name())); //$NON-NLS-1$
    }

    /// Advances the progress to `value`, a number that only rises
    private void advance(int value) {
        // setProgress takes only 0 to 100. The running maximum keeps the published value from
        // falling when a later report is lower.
        setProgress(percent.accumulateAndGet(value, Math::max));
    }

    /// Shows `text` as the current stage, announcing it only when it has changed
    private void showStage(String text) {
        String old = stage.getAndSet(text);
        // The first time, old is null and the stage is always announced.
        if (!text.equals(old)) {
            firePropertyChange(STAGE, old, text);
        }
    }
}
