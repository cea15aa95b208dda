package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Segment-colour policy: {@link #assign} colours a whole scan up front,
 * {@link #pick} a single new segment against the bones it touches, and
 * {@link #shade} derives a tint of a parent's colour for split pieces. */
final class BoneColors {

    /** Magenta overlay colour. */
    static final Color ASSIGNED_OVERLAY = new Color(230, 0, 200);

    /** Cyan overlay colour for interfaces. */
    static final Color INTERFACE_OVERLAY = new Color(0, 220, 255);

    /** Twelve segment hues: ivory, sky, brick, sage, mauve, ochre, pink, blue,
     * orange, teal, taupe, lime. */
    static final Color[] PALETTE = {
            new Color(241, 214, 145), new Color(111, 184, 210), new Color(216, 101, 79),
            new Color(128, 174, 128), new Color(183, 156, 220), new Color(220, 200, 60),
            new Color(240, 140, 190), new Color(90, 130, 220), new Color(245, 150, 60),
            new Color(70, 200, 180), new Color(170, 110, 90), new Color(150, 210, 80)};

    /** Reach for "touches", in voxels. */
    static final int REACH = 3;

    /** Colours within this RGB distance of a known colour snap to it. */
    static final double SNAP_DISTANCE = 6.0;

    /** A shade must sit at least this far from the parent and from the taken
     * colours. */
    static final double SHADE_DISTANCE = 60.0;

    /**
     * Static policy only; never instantiated.
     */
    private BoneColors() {}

    /**
     * Colours for a freshly loaded scan: mask {@code i} gets the first
     * {@link #PALETTE} hue from index {@code i} on that no earlier mask within
     * {@link #REACH} voxels already uses.
     */
    static List<Color> assign(List<BoxMask> masks) {
        List<Color> out = new ArrayList<>();
        for (int i = 0; i < masks.size(); i++) {
            List<Color> taken = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                // Only earlier masks are checked, since later ones have no colour yet; out.get(j)
                // lines up with masks.get(j).
                if (near(masks.get(i), masks.get(j), REACH)) {
                    taken.add(out.get(j));
                }
            }
            // Starting at index i spreads hues across the palette even for masks that touch
            // nothing.
            out.add(firstFree(i, taken));
        }
        return out;
    }

    /**
     * The {@link #PALETTE} colour for a newly created segment, stepping past the
     * colours of {@code bones} whose mask lies within {@link #REACH} voxels.
     */
    static Color pick(int id, BoxMask mask, List<Bone> bones) {
        return pick(id, taken(mask, bones));
    }

    /** The colours of the {@code others} whose masks lie within {@link #REACH}
     * voxels of {@code mask}. */
    static List<Color> taken(BoxMask mask, List<Bone> others) {
        List<Color> taken = new ArrayList<>();
        for (Bone b : others) {
            if (near(mask, b.mask(), REACH)) {
                taken.add(b.color());
            }
        }
        return taken;
    }

    /**
     * {@link #pick} against an already computed list of {@link #taken} hues:
     * the first free palette hue from index {@code id - 1} on, or that index's
     * hue when every one is taken.
     */
    static Color pick(int id, List<Color> taken) {
        // Id 1 starts at PALETTE[0]; id 0 gives start -1, which wraps to the last hue.
        return firstFree(id - 1, taken);
    }

    /**
     * {@link #pick(int, List)} when {@code taken} is non-null and {@code looked}
     * holds the very same bone instances as {@code now}, in order; else
     * {@code null} (recompute).
     */
    static Color pick(int id, List<Color> taken, List<Bone> looked,
                      List<Bone> now) {
        // A null taken means no cached list exists. Instances are compared by identity, so any
        // replaced bone, even an equal one, forces a recompute.
        if (taken != null && looked.size() == now.size()) {
            for (int i = 0; i < now.size(); i++) {
                if (looked.get(i) != now.get(i)) {
                    return null;
                }
            }
            return pick(id, taken);
        }
        return null;
    }

    /**
     * Snaps {@code read} to the closest colour within {@link #SNAP_DISTANCE}
     * among {@link #PALETTE} and {@code known}; when nothing sits that close,
     * {@code read} comes back unchanged.
     */
    static Color snap(Color read, Color... known) {
        Color best = read;
        // Starting at SNAP_DISTANCE with <= lets a colour exactly 6.0 away still snap. On ties the
        // later candidate wins, so a known colour beats an equally close palette hue.
        double bestDistance = SNAP_DISTANCE;
        for (Color[] set : new Color[][] {PALETTE, known}) {
            for (Color c : set) {
                double d = distance(read, c);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = c;
                }
            }
        }
        return best;
    }

    /** Saturation and brightness factors tried, in order, by {@link #shade}. */
    private static final float[][] SHADES = {
            {0.45f, 1.12f}, {1.00f, 0.62f}, {0.22f, 1.30f},
            {1.15f, 0.45f}, {0.70f, 0.80f}, {0.10f, 1.40f}};

    /**
     * The first {@link #SHADES} tint of {@code parent} that keeps
     * {@link #SHADE_DISTANCE} from the parent and from every colour in
     * {@code taken}, or {@code null} when none is distinct enough.
     */
    static Color shade(Color parent, List<Color> taken) {
        // Only saturation and brightness are scaled; the hue is kept so the shade stays in the
        // parent's colour family.
        float[] hsb = Color.RGBtoHSB(parent.getRed(), parent.getGreen(), parent.getBlue(), null);
        for (float[] f : SHADES) {
            Color c = Color.getHSBColor(hsb[0],
                    Math.min(1f, hsb[1] * f[0]), Math.min(1f, hsb[2] * f[1]));
            // An empty taken list makes allMatch true, leaving only the distance from the parent
            // to decide.
            if (distance(c, parent) >= SHADE_DISTANCE
                    && taken.stream().allMatch(t -> distance(c, t) >= SHADE_DISTANCE)) {
                return c;
            }
        }
        return null;
    }

    /** Plain Euclidean RGB distance. */
    static double distance(Color a, Color b) {
        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();
        // Red (255,0,0) against black is 255, and the largest possible distance, white to black,
        // is about 441.7.
        return Math.sqrt((double) dr * dr + dg * dg + db * db);
    }

    private static Color firstFree(int start, List<Color> taken) {
        for (int k = 0; k < PALETTE.length; k++) {
            // floorMod keeps a negative start, as from id 0, inside the palette.
            Color c = PALETTE[Math.floorMod(start + k, PALETTE.length)];
            if (!taken.contains(c)) {
                return c;
            }
        }
        // When all twelve hues are taken, the start hue is reused even though a neighbour already
        // has it.
        return PALETTE[Math.floorMod(start, PALETTE.length)];
    }

    /**
     * Whether the two masks touch within {@code reach} voxels: some surface
     * voxel of the smaller mask lies within chessboard distance {@code reach}
     * of a voxel of the larger. Throws {@link CancellationException} when the
     * thread is interrupted.
     */
    static boolean near(BoxMask a, BoxMask b, int reach) {
        // Swapping makes the smaller mask the one scanned, while the larger is only probed by
        // contains; the result is the same either way.
        if (a.count() > b.count()) {
            return near(b, a, reach);
        }
        VoxelBox ab = a.box();
        VoxelBox bb = b.box();
        // The scan is clipped to a's box intersected with b's box grown by reach. With a.x 0..10,
        // b.x 14..20 and reach 3, the range is 11..10 and empty, so far-apart boxes cost no
        // scanning.
        int x0 = Math.max(ab.x0(), bb.x0() - reach), x1 = Math.min(ab.x1(), bb.x1() + reach);
        int y0 = Math.max(ab.y0(), bb.y0() - reach), y1 = Math.min(ab.y1(), bb.y1() + reach);
        int z0 = Math.max(ab.z0(), bb.z0() - reach), z1 = Math.min(ab.z1(), bb.z1() + reach);
        for (int z = z0; z <= z1; z++) {
            // Interruption is checked once per slice.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            if (!a.hasVoxelsInSlice(z)) {
                continue;
            }
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    // A voxel counts as surface when any of its six face neighbours lies outside
                    // a.
                    if (a.contains(x, y, z) && !inside(a, x, y, z)) {
                        // Shells are probed from the nearest outward; r = 0 tests the voxel
                        // itself, which catches overlap.
                        for (int r = 0; r <= reach; r++) {
                            if (onShell(b, x, y, z, r)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean inside(BoxMask a, int x, int y, int z) {
        return a.contains(x + 1, y, z) && a.contains(x - 1, y, z)
                && a.contains(x, y + 1, z) && a.contains(x, y - 1, z)
                && a.contains(x, y, z + 1) && a.contains(x, y, z - 1);
    }

    /** Containment over the chessboard shell at distance {@code r} around (x,y,z):
     * every voxel of rows on the dz/dy faces, only dx = &plusmn;r on the other rows. */
    private static boolean onShell(BoxMask b, int x, int y, int z, int r) {
        for (int dz = -r; dz <= r; dz++) {
            for (int dy = -r; dy <= r; dy++) {
                boolean face = Math.abs(dz) == r || Math.abs(dy) == r;
                // On non-face rows a step of 2r visits only dx = -r and dx = r (for r = 2, that is
                // -2 and 2). The r == 0 guard keeps the step from being zero, which would loop
                // forever.
                for (int dx = -r; dx <= r; dx += face || r == 0 ? 1 : 2 * r) {
                    if (b.contains(x + dx, y + dy, z + dz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
