package com.telrovik.viewer.bones.surface;

import com.telrovik.viewer.bones.mesh.MarchingCubes;
import com.telrovik.viewer.bones.mesh.MeshPieces;
import com.telrovik.viewer.bones.mesh.TaubinSmoothing;
import com.telrovik.viewer.bones.mesh.TriangleMesh;
import com.telrovik.viewer.bones.mesh.VertexClustering;

import java.util.List;

/**
 * Orchestrates the surface pipeline for one bone: field → isosurface →
 * keep the largest piece → smooth → reduce.
 */
public final class BoneSurfaceBuilder {

    private BoneSurfaceBuilder() {
    }

    /** The finished surface plus provenance the caller may want to log. */
    public record Result(
            TriangleMesh mesh,
            boolean fromCt,
            double iso,
            double spacingMm,
            int piecesFound,
            int piecesKept) {
    }

    /**
     * @param labels the bone label sampler (mm → label)
     * @param bone   the bone's bounding box in space
     * @param ct     CT values, or {@code null} for the label-only fallback
     */
    public static Result build(LabelSampler labels, Box bone, HuSampler ct,
                               SurfaceOptions options, Progress progress) {
        Thread caller = Thread.currentThread();

        // The expensive core (field + marching cubes); the field's parallel loops
        // check for cancellation.
        RawSurface raw = rawSurface(labels, bone, ct, options, progress);
        TriangleMesh mesh = raw.mesh();

        progress.update(Progress.Stage.PIECES, 0);
        List<MeshPieces.Piece> pieces = MeshPieces.split(mesh);
        int kept = pieces.size();
        if (options.keepLargestPiece() && kept > 1) {
            // Takes piece 0 as the largest, relying on the order returned by split. Without the
            // option every piece is kept and kept equals piecesFound.
            mesh = mesh.subset(pieces.get(0).triangles());
            kept = 1;
        }

        // This is the last cancellation point in this method; smoothing and decimation are not
        // given the caller thread.
        BoneField.checkCancelled(caller);
        progress.update(Progress.Stage.SMOOTHING_SURFACE, 0);
        mesh = TaubinSmoothing.smooth(mesh, options.smoothingIterations());

        progress.update(Progress.Stage.REDUCING, 0);
        mesh = VertexClustering.decimate(mesh, options.maxTriangles());
        progress.update(Progress.Stage.REDUCING, 1);

        return new Result(mesh, raw.fromCt(), raw.iso(), raw.spacingMm(),
                pieces.size(), kept);
    }

    private record RawSurface(TriangleMesh mesh, boolean fromCt, double iso,
                              double spacingMm) {
    }

    /** Builds the scalar field and extracts the isosurface. */
    private static RawSurface rawSurface(LabelSampler labels, Box bone, HuSampler ct,
                                         SurfaceOptions options, Progress progress) {
        BoneField field = BoneField.build(labels, bone, ct, options, progress);
        progress.update(Progress.Stage.SURFACE, 0);
        TriangleMesh mesh = MarchingCubes.extract(field.grid(), field.iso());
        // All three axes share one spacing, so X reports it. It may be coarser than
        // options.spacingMm when the voxel cap forced coarsening.
        return new RawSurface(mesh, field.fromCt(), field.iso(), field.grid().spacingX());
    }
}
