package com.telrovik.viewer.bones.surface;

import com.telrovik.viewer.bones.mesh.GaussianFilter;
import com.telrovik.viewer.bones.mesh.ScalarGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Builds the smoothed scalar field from which one bone's surface is extracted at
 * a single iso level.
 *
 * <p><b>CT mode</b> (a {@link HuSampler} is available): the field is the Hounsfield
 * value of the CT, blurred, with everything outside the bone's steered-back region
 * clamped below the iso level so it can never form geometry. The iso level is the
 * options' Hounsfield threshold.
 *
 * <p><b>Label-only mode</b> (no {@link HuSampler}): the field is a blurred
 * <i>occupancy</i> of the bone, and the fixed iso level {@link #OCCUPANCY_ISO}
 * recovers a smooth surface.
 */
public final class BoneField {

    /** Iso level used when the field is occupancy (label-only mode). */
    static final double OCCUPANCY_ISO = 0.5;

    private final ScalarGrid grid;
    private final boolean fromCt;
    private final double iso;
    private final float outsideValue;

    private BoneField(ScalarGrid grid, boolean fromCt, double iso, float outsideValue) {
        this.grid = grid;
        this.fromCt = fromCt;
        this.iso = iso;
        this.outsideValue = outsideValue;
    }

    /**
     * @param labels the bone's label sampler
     * @param bone   the bone's bounding box in space
     * @param ct     CT values if available, else {@code null} for the occupancy fallback
     */
    public static BoneField build(LabelSampler labels, Box bone, HuSampler ct,
                                  SurfaceOptions options, Progress progress) {
        ScalarGrid grid = newGrid(bone, options);
        // Parallel loops run on pool threads, so cancellation is read from the caller's interrupt
        // flag rather than from the worker's own.
        Thread caller = Thread.currentThread();

        byte[] label = sampleLabels(grid, labels, caller, progress);

        if (ct == null) {
            fillOccupancy(grid, label);
            progress.update(Progress.Stage.SMOOTHING_FIELD, 0);
            GaussianFilter.smooth(grid, options.sigmaMm());
            // Outside value 0 sits below OCCUPANCY_ISO. There is no masking here because OTHER and
            // unknown voxels already hold 0 from fillOccupancy.
            return new BoneField(grid, false, OCCUPANCY_ISO, 0f);
        }

        // Clamp low enough that no smearing of surrounding tissue can cross the iso.
        float outside = (float) Math.min(-1000.0, options.thresholdHu() - 1000.0);
        // Order matters: sample, blur, then mask. Masking after the blur leaves masked voxels at
        // exactly the clamp value, which the blur could otherwise pull back toward the iso. With
        // the default 200 HU threshold the clamp is -1000; a -300 threshold gives -1300.
        sampleCt(grid, ct, outside, caller, progress);
        progress.update(Progress.Stage.SMOOTHING_FIELD, 0);
        GaussianFilter.smooth(grid, options.sigmaMm());
        mask(grid, label, ball(options.growVoxels()), outside, caller);
        return new BoneField(grid, true, options.thresholdHu(), outside);
    }

    public ScalarGrid grid() {
        return grid;
    }

    public double iso() {
        return iso;
    }

    /** {@code true} when the field holds Hounsfield values, {@code false} for occupancy. */
    public boolean fromCt() {
        return fromCt;
    }

    /** The field value used outside the bone's fill region (for corner sampling). */
    public float outsideValue() {
        return outsideValue;
    }

    // ------------------------------------------------------------- grid

    /**
     * The field grid, sized to the bone's bounding box plus a margin wide enough for
     * the steer-back distance and the blur to fade out fully inside it.
     */
    static ScalarGrid newGrid(Box bone, SurfaceOptions options) {
        double s = options.spacingMm();
        // Coarsen until the voxel count fits: a pathologically long box must degrade
        // the mesh density, never exhaust the heap.
        for (int attempt = 0; ; attempt++) {
            // Recomputed on each attempt because it scales with s. With the defaults (s 0.6, grow
            // 2, sigma 0.6) it is 4 * 0.6 + 1.8 = 4.2 mm.
            double margin = (options.growVoxels() + 2) * s
                    + 3 * Math.max(0, options.sigmaMm());
            Box box = bone.expand(margin);
            // These are node counts, not cell counts: a 10 mm extent at 0.6 mm gives ceil(16.7) +
            // 1 = 18 nodes.
            int nx = (int) Math.ceil((box.maxX() - box.minX()) / s) + 1;
            int ny = (int) Math.ceil((box.maxY() - box.minY()) / s) + 1;
            int nz = (int) Math.ceil((box.maxZ() - box.minZ()) / s) + 1;
            // The product is taken in double so a huge box cannot overflow int before the
            // comparison.
            double n = (double) nx * ny * nz;
            // After 21 attempts the grid is returned even if it is still over the cap.
            if (n <= options.maxVoxels() || attempt > 20) {
                return new ScalarGrid(nx, ny, nz,
                        new double[]{box.minX(), box.minY(), box.minZ()},
                        new double[]{s, s, s});
            }
            // Scale by the cube root of the overshoot plus 1%, because the growing margin and ceil
            // rounding can keep the count just above the cap. 64M voxels against a 32M cap gives
            // about 1.27x.
            s *= Math.cbrt(n / options.maxVoxels()) * 1.01;
        }
    }

    // -------------------------------------------------------- sampling

    private static byte[] sampleLabels(ScalarGrid grid, LabelSampler labels,
                                       Thread caller, Progress progress) {
        int nx = grid.sizeX(), ny = grid.sizeY(), nz = grid.sizeZ();
        byte[] label = new byte[nx * ny * nz];
        AtomicInteger done = new AtomicInteger();
        // Each task writes only its own z slice of label, so no locking is needed.
        IntStream.range(0, nz).parallel().forEach(k -> {
            checkCancelled(caller);
            double z = grid.z(k);
            for (int j = 0; j < ny; j++) {
                double y = grid.y(j);
                // Relies on x being the contiguous axis of the grid index, so row + i equals
                // index(i, j, k).
                int row = grid.index(0, j, k);
                for (int i = 0; i < nx; i++) {
                    int l = labels.labelAt(grid.x(i), y, z);
                    // Keep only the two labels the surface cares about; anything else
                    // is treated as unknown.
                    label[row + i] = (byte) ((l == LabelSampler.BONE || l == LabelSampler.OTHER) ? l : LabelSampler.NONE);
                }
            }
            // Label sampling fills the first half of FIELD and CT sampling the second, so
            // label-only mode stops at 0.5. The counter counts finished slices, because slices
            // finish in any order.
            progress.update(Progress.Stage.FIELD, 0.5 * done.incrementAndGet() / nz);
        });
        return label;
    }

    private static void fillOccupancy(ScalarGrid grid, byte[] label) {
        for (int k = 0; k < grid.sizeZ(); k++) {
            for (int j = 0; j < grid.sizeY(); j++) {
                for (int i = 0; i < grid.sizeX(); i++) {
                    // OTHER and unknown voxels both count as empty here.
                    grid.set(i, j, k, label[grid.index(i, j, k)] == LabelSampler.BONE ? 1f : 0f);
                }
            }
        }
    }

    private static void sampleCt(ScalarGrid grid, HuSampler ct, float outside,
                                 Thread caller, Progress progress) {
        int nz = grid.sizeZ();
        AtomicInteger done = new AtomicInteger();
        IntStream.range(0, nz).parallel().forEach(k -> {
            checkCancelled(caller);
            double z = grid.z(k);
            for (int j = 0; j < grid.sizeY(); j++) {
                double y = grid.y(j);
                for (int i = 0; i < grid.sizeX(); i++) {
                    double hu = ct.huAt(grid.x(i), y, z);
                    // NaN marks samples the CT cannot see; they must not read as bone.
                    grid.set(i, j, k, Double.isNaN(hu) ? outside : (float) hu);
                }
            }
            progress.update(Progress.Stage.FIELD, 0.5 + 0.5 * done.incrementAndGet() / nz);
        });
    }

    /**
     * Steers the smoothed field back to the label: voxels of the bone, and unknown
     * voxels within the grow radius of it, keep their CT value; all other voxels
     * (including the other bone) are dropped below the iso.
     */
    private static void mask(ScalarGrid grid, byte[] label, int[][] ball,
                             float outside, Thread caller) {
        // Decisions read only the label array, never the grid, so writes from other slices cannot
        // change them.
        IntStream.range(0, grid.sizeZ()).parallel().forEach(k -> {
            checkCancelled(caller);
            for (int j = 0; j < grid.sizeY(); j++) {
                for (int i = 0; i < grid.sizeX(); i++) {
                    int l = label[grid.index(i, j, k)];
                    boolean inside = l == LabelSampler.BONE
                            || (l == LabelSampler.NONE && nearBone(grid, label, i, j, k, ball));
                    if (!inside) {
                        grid.set(i, j, k, outside);
                    }
                }
            }
        });
    }

    private static boolean nearBone(ScalarGrid grid, byte[] label,
                                    int i, int j, int k, int[][] ball) {
        for (int[] o : ball) {
            int x = i + o[0], y = j + o[1], z = k + o[2];
            if (x < 0 || y < 0 || z < 0
                    || x >= grid.sizeX() || y >= grid.sizeY() || z >= grid.sizeZ()) {
                // Offsets that fall outside the grid count as not bone.
                continue;
            }
            if (label[grid.index(x, y, z)] == LabelSampler.BONE) {
                return true;
            }
        }
        return false;
    }

    static int[][] ball(int radius) {
        List<int[]> offsets = new ArrayList<>();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    // The centre is excluded because the caller already checked its own label.
                    // Radius 0 gives no offsets, so only BONE voxels survive the mask; radius 2
                    // gives 6 + 12 + 8 + 6 = 32 offsets.
                    if (d2 > 0 && d2 <= radius * radius) {
                        offsets.add(new int[]{dx, dy, dz});
                    }
                }
            }
        }
        // Near offsets first, so the scan exits as early as possible when a bone
        // neighbour is close.
        offsets.sort((a, b) -> Integer.compare(norm2(a), norm2(b)));
        return offsets.toArray(new int[0][]);
    }

    private static int norm2(int[] o) {
        return o[0] * o[0] + o[1] * o[1] + o[2] * o[2];
    }

    static void checkCancelled(Thread caller) {
        // isInterrupted leaves the flag set. CancellationException is unchecked and propagates out
        // of the parallel forEach to the caller.
        if (caller.isInterrupted()) {
            throw new CancellationException();
        }
    }
}
