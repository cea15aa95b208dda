package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.dicom.codec.DcmMediaReader;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.codec.display.Modality;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.vr.CropBox;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.KeptMask;
import org.weasis.dicom.viewer3d.vr.View3d;

/**
 * The CT inputs of bone finding, read from a 3D view and held together: the volume, its
 * series, the CT grid and the DICOM attributes of the first source image.
 */
final class CtSource {
    private final MediaSeries<DicomImageElement> series;
    private final Volume<?, ?> volume;
    private final CtGrid grid;
    private final Attributes attributes;

    private CtSource(MediaSeries<DicomImageElement> series, Volume<?, ?> volume,
                    CtGrid grid, Attributes attributes) {
        this.series = series;
        this.volume = volume;
        this.grid = grid;
        this.attributes = attributes;
    }

    /**
     * Checks run in this order, and each failure throws a Problem with its own message. A missing
     * texture, volume or series gives noCt. A modality other than CT gives notCt. A basic volume
     * or one without a stack gives notRectified. An irregular geometry gives irregular. A first
     * image without DICOM attributes gives noCt again.
     */
    static CtSource of(View3d view) throws BoneExportWorker.Problem {
        DicomVolTexture texture = view.getVolTexture();
        if (texture == null || texture.getVolume() == null || texture.getSeries() == null) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.noCt")); //$NON-NLS-1$
        }
        Volume<?, ?> volume = texture.getVolume();
        if (texture.getModality() != Modality.CT) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.notCt")); //$NON-NLS-1$
        }
        if (volume.isBasic() || volume.getStack() == null) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.notRectified")); //$NON-NLS-1$
        }
        // The grid is built from the stack's source images, not from the volume's own voxels,
        // which is why a stack is required above.
        List<DicomImageElement> images = volume.getStack().getSourceStack();
        List<CtGrid.Image> geometry = new ArrayList<>(images.size());
        for (DicomImageElement image : images) {
            geometry.add(geometryOf(image));
        }
        // CtGrid.of returns empty for geometry it cannot place on one grid, and that empty result
        // becomes a user-facing Problem.
        CtGrid grid = CtGrid.of(geometry).orElseThrow(() -> new BoneExportWorker.Problem(
                Messages.getString("BoneGrowTool.irregular"))); //$NON-NLS-1$

        // Only the first source image's attributes are kept, and they supply the series and
        // frame-of-reference UIDs below.
        Attributes attributes = images.getFirst().getMediaReader() instanceof DcmMediaReader reader
                ? reader.getDicomObject() : null;
        if (attributes == null) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.noCt")); //$NON-NLS-1$
        }
        return new CtSource(texture.getSeries(), volume, grid, attributes);
    }

    private static CtGrid.Image geometryOf(DicomImageElement image) {
        // 1-based frame number for multiframe images, 0 otherwise.
        Integer frames = (Integer) TagD.getTagValue(image, Tag.NumberOfFrames, Integer.class);
        // For a multiframe image with key 0, the frame is 1. When NumberOfFrames is missing or 1,
        // or the key is not an Integer, the frame is 0.
        int frame = frames != null && frames > 1 && image.getKey() instanceof Integer k ? k + 1 : 0;
        Integer columns = (Integer) TagD.getTagValue(image, Tag.Columns, Integer.class);
        Integer rows = (Integer) TagD.getTagValue(image, Tag.Rows, Integer.class);
        // Missing Columns or Rows become 0. The array and string tags are passed on as read, which
        // may be null.
        return new CtGrid.Image(columns == null ? 0 : columns,
                rows == null ? 0 : rows,
                (double[]) TagD.getTagValue(image, Tag.ImageOrientationPatient, double[].class),
                (double[]) TagD.getTagValue(image, Tag.PixelSpacing, double[].class),
                (double[]) TagD.getTagValue(image, Tag.ImagePositionPatient, double[].class),
                (String) TagD.getTagValue(image, Tag.SOPClassUID, String.class),
                (String) TagD.getTagValue(image, Tag.SOPInstanceUID, String.class),
                frame);
    }

    MediaSeries<DicomImageElement> series() { return series; }
    Volume<?, ?> volume() { return volume; }
    CtGrid grid() { return grid; }
    Attributes attributes() { return attributes; }

    String seriesUID() { return attributes.getString(Tag.SeriesInstanceUID); }
    String frameOfReferenceUID() { return attributes.getString(Tag.FrameOfReferenceUID); }

    /** HU lookup over the grid: voxel indices in, HU out, NaN outside the grid. */
    HuSource huSource() {
        // Each slice uses its own stored position as its origin, rather than one origin stepped
        // along z.
        int n = grid.sliceCount();
        double[][] origins = new double[n][];
        for (int z = 0; z < n; z++) {
            origins[z] = grid.slice(z).position();
        }
        double[] rowDir = grid.rowDirection();
        double[] colDir = grid.columnDirection();
        double sx = grid.columnSpacing();
        double sy = grid.rowSpacing();
        // LPS step vectors per unit index along x (columns) and y (rows).
        double[] stepX = { rowDir[0] * sx, rowDir[1] * sx, rowDir[2] * sx };
        double[] stepY = { colDir[0] * sy, colDir[1] * sy, colDir[2] * sy };
        int columns = grid.columns();
        int rows = grid.rows();

        // One vector reused by every lookup.
        Vector3d p = new Vector3d();
        return (x, y, z) -> {
            // Out-of-range indices return NaN rather than throwing.
            if (x < 0 || y < 0 || z < 0 || x >= columns || y >= rows || z >= n) {
                return Double.NaN;
            }
            double[] o = origins[z];
            p.set(o[0] + x * stepX[0] + y * stepY[0],
                    o[1] + x * stepX[1] + y * stepY[1],
                    o[2] + x * stepX[2] + y * stepY[2]);
            // Nearest volume voxel to the grid voxel's LPS position.
            volume.lpsToVoxel(p, p);
            return volume.getNearestDouble(p.x, p.y, p.z, 0);
        };
    }

    /** The grid voxels whose nearest volume voxel is kept visible, or all when nothing is hidden. */
    AutoSplit.Shown shown(View3d view) {
        KeptMask mask = view.getKeptMask();
        // With no mask, or a full one, every voxel counts as shown and the per-voxel mapping is
        // skipped.
        if (mask == null || mask.isFull()) {
            return AutoSplit.Shown.ALL;
        }
        int sx = volume.getSizeX();
        int sy = volume.getSizeY();
        int sz = volume.getSizeZ();
        // The nearest volume voxel of a grid voxel.
        return (x, y, z) -> {
            double[] lps = grid.voxelToLps(x, y, z);
            // Fresh vectors are allocated on each call, unlike in huSource.
            Vector3d v = volume.lpsToVoxel(new Vector3d(lps[0], lps[1], lps[2]), new Vector3d());
            int vx = (int) Math.round(v.x);
            int vy = (int) Math.round(v.y);
            int vz = (int) Math.round(v.z);
            // A grid voxel whose nearest volume voxel falls outside the volume counts as hidden.
            return vx >= 0 && vy >= 0 && vz >= 0 && vx < sx && vy < sy && vz < sz
                    && mask.isKeptVolumeVoxel(vx, vy, vz);
        };
    }

    /** The crop-box voxel box, or the whole grid when unused — the shared search bound. */
    VoxelBox searchBox(View3d view) throws BoneExportWorker.Problem {
        // A crop box that maps to no grid voxel throws here instead of falling back to the whole
        // grid.
        return cropBox(view).orElse(VoxelBox.of(grid.columns(), grid.rows(), grid.sliceCount()));
    }

    /** The CT voxel nearest an LPS point, or empty. */
    Optional<int[]> voxelOf(Vector3d lps) {
        return grid.nearestVoxel(new double[] { lps.x, lps.y, lps.z });
    }

    /**
     * The crop box as a voxel box in the CT grid, or empty when cropping is off or the box is
     * the full volume. The box is normalised 0..1 per axis; its z runs opposite to voxel z,
     * so the z range flips when mapped into voxel space.
     */
    Optional<VoxelBox> cropBox(View3d view) throws BoneExportWorker.Problem {
        CropBox box = view.getCropBox();
        if (!view.isCropEnabled() || box.isFull()) {
            return Optional.empty();
        }
        double sx = volume.getSizeX();
        double sy = volume.getSizeY();
        double sz = volume.getSizeZ();
        // Fractions are mapped to voxel-centre coordinates. For example, minX 0.25 of 512 gives
        // 127.5, the edge between voxels 127 and 128.
        double[] vx = { box.minX() * sx - 0.5, box.maxX() * sx - 0.5 };
        double[] vy = { box.minY() * sy - 0.5, box.maxY() * sy - 0.5 };
        // For example, with sz 100, minZ 0.2 and maxZ 0.6, vz becomes 39.5..79.5.
        double[] vz = { (1.0 - box.maxZ()) * sz - 0.5, (1.0 - box.minZ()) * sz - 0.5 };
        // All eight corners mapped to LPS and boxed, so no corner order is assumed.
        double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        Vector3d p = new Vector3d();
        // Bit 0 picks the x end, bit 1 the y end and bit 2 the z end.
        for (int corner = 0; corner < 8; corner++) {
            volume.voxelToLps(vx[corner & 1], vy[(corner >> 1) & 1], vz[(corner >> 2) & 1], p);
            min[0] = Math.min(min[0], p.x);
            min[1] = Math.min(min[1], p.y);
            min[2] = Math.min(min[2], p.z);
            max[0] = Math.max(max[0], p.x);
            max[1] = Math.max(max[1], p.y);
            max[2] = Math.max(max[2], p.z);
        }
        // boxOf is empty when the LPS box misses the grid, and that is reported as cropEmpty.
        return Optional.of(grid.boxOf(min, max)
                .orElseThrow(() -> new BoneExportWorker.Problem(
                        Messages.getString("BoneGrowTool.cropEmpty")))); //$NON-NLS-1$
    }

}
