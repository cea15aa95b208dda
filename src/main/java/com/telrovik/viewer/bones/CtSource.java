package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtContent;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.joml.Vector3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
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
import org.weasis.opencv.data.PlanarImage;

/// The CT of a [View3d] as the growing uses it, validated once: the grid of the original slices,
/// the rendered volume, the DICOM attributes of the first slice and a source of HU
///
/// Positions pass between the grid and the volume through patient coordinates (LPS, mm)
final class CtSource {

    private final MediaSeries<DicomImageElement> series;
    private final Volume<?, ?> volume;
    private final CtGrid grid;
    private final Attributes attributes;
    private final List<DicomImageElement> images;


    private record Known(CtGrid grid, CtContent.Reading values) {
    }
    /// The content reading of each volume, reused as long as the grid stays the same
    private static final Map<Volume<?, ?>, Known> KNOWN = Collections.synchronizedMap(new WeakHashMap<>());
    /// The content of the CT, read once on first use
    private final CtContent.Reading content;

    /// The CT source of `view`
    ///
    /// Checks that there is a CT, that it has a rectified volume with a stack, that its slices form
    /// a regular grid and that the first slice has DICOM attributes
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
        List<DicomImageElement> images = volume.getStack().getSourceStack();
        List<CtGrid.Image> geometry = new ArrayList<>(images.size());
        for (DicomImageElement image : images) {
            geometry.add(geometryOf(image));
        }
        CtGrid grid = CtGrid.of(geometry)
            .orElseThrow(() -> new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.irregular"))); //$NON-NLS-1$
        // Attributes come from the first slice only; an empty source stack throws
        // NoSuchElementException here.
        Attributes attributes = images.getFirst().getMediaReader() instanceof DcmMediaReader reader
            ? reader.getDicomObject() : null;
        if (attributes == null) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.noCt")); //$NON-NLS-1$
        }
        return new CtSource(texture.getSeries(), volume, grid, attributes, images);
    }

    /// The geometry of a slice, read from its DICOM attributes
    private static CtGrid.Image geometryOf(DicomImageElement image) {
        // In a multi-frame instance the frame number counts from one; a single-frame image gets 0
        Integer frames = TagD.getTagValue(image, Tag.NumberOfFrames, Integer.class);
        // An Integer key is taken as a zero-based frame index: key 4 in a multi-frame instance
        // gives frame 5. A single-frame image, or any other key, gives 0.
        int frame = frames != null && frames > 1 && image.getKey() instanceof Integer i ? i + 1 : 0;
        Integer columns = TagD.getTagValue(image, Tag.Columns, Integer.class);
        Integer rows = TagD.getTagValue(image, Tag.Rows, Integer.class);
        // A missing Columns or Rows becomes 0 rather than null.
        return new CtGrid.Image(columns == null ? 0 : columns, rows == null ? 0 : rows,
            TagD.getTagValue(image, Tag.ImageOrientationPatient, double[].class),
            TagD.getTagValue(image, Tag.PixelSpacing, double[].class),
            TagD.getTagValue(image, Tag.ImagePositionPatient, double[].class),
            TagD.getTagValue(image, Tag.SOPClassUID, String.class),
            TagD.getTagValue(image, Tag.SOPInstanceUID, String.class), frame);
    }

    /// @param series     the series of the CT
    /// @param volume     the volume that is rendered
    /// @param grid       the grid of the original slices
    /// @param attributes the DICOM attributes of the first slice
    /// @param images     the slices that make up the CT
    private CtSource(MediaSeries<DicomImageElement> series, Volume<?, ?> volume, CtGrid grid, Attributes attributes,
        List<DicomImageElement> images) {
        this.series = series;
        this.volume = volume;
        this.attributes = attributes;
        this.images = List.copyOf(images);
        Known known = KNOWN.get(volume);
        // Two sources of the same volume and an equal grid share one reading, so the content is
        // read only once between them.
        if (known == null || !known.grid().sameAs(grid)) {
            CtContent built = builtFrom(volume, grid, this.images);
            known = new Known(grid, new CtContent.Reading(() -> built));
            KNOWN.put(volume, known);
        }
        // The grid kept with the reading is used, so grid and content always come from the same
        // entry.
        this.grid = known.grid();
        this.content = known.values();
    }

    MediaSeries<DicomImageElement> series() {
        return series;
    }

    Volume<?, ?> volume() {
        return volume;
    }

    CtGrid grid() {
        return grid;
    }

    /// The content of the CT, read by the first call and kept
    CtContent content() {
        return content.get();
    }

    /// Whether the content has already been read
    boolean contentRead() {
        return content.done();
    }

    /// The content of the CT from the source digests of its slices, each grid slice matched to its
    /// image by SOP instance UID and frame number
    static CtContent builtFrom(Volume<?, ?> volume, CtGrid grid, List<DicomImageElement> images) {
        Map<String, DicomImageElement> byImage = new HashMap<>();
        for (DicomImageElement image : images) {
            CtGrid.Image imageGeometry = geometryOf(image);
            // Keyed as "SOP instance UID#frame"; with a duplicate key the later image replaces the
            // earlier one.
            byImage.put(imageGeometry.sopInstanceUid() + "#" + imageGeometry.frameNumber(), image); //$NON-NLS-1$
        }
        return CtContent.ofDigests(grid.sliceCount(), z -> {
            CtGrid.Slice slice = grid.slice(z);
            DicomImageElement match = byImage.get(slice.sopInstanceUid() + "#" + slice.frameNumber()); //$NON-NLS-1$
            // A grid slice with no matching image gets a null digest.
            return match == null ? null : volume.sourceDigest(match);
        });
    }

    /// The values of each grid slice after the modality LUT, decoded uncached from its image and
    /// converted to `double`; `null` for a slice without image or with an unexpected layout
    static CtContent.SliceValues imageValues(CtGrid grid, List<DicomImageElement> images) {
        Map<String, DicomImageElement> byImage = new HashMap<>();
        for (DicomImageElement image : images) {
            CtGrid.Image imageGeometry = geometryOf(image);
            byImage.put(imageGeometry.sopInstanceUid() + "#" + imageGeometry.frameNumber(), image); //$NON-NLS-1$
        }
        return z -> {
            CtGrid.Slice slice = grid.slice(z);
            DicomImageElement match = byImage.get(slice.sopInstanceUid() + "#" + slice.frameNumber()); //$NON-NLS-1$
            PlanarImage decoded = match == null ? null : match.getUncachedModalityLutImage(null);
            if (decoded == null) {
                return null;
            }
            // Only a single channel of the grid's size is taken
            try {
                if (decoded.channels() != 1 || decoded.width() != grid.columns()
                    || decoded.height() != grid.rows()) {
                    return null;
                }
                // Both native buffers are released in finally blocks, so they are freed also when
                // the conversion throws or a null is returned.
                Mat asDouble = new Mat();
                try {
                    decoded.toMat().convertTo(asDouble, CvType.CV_64FC1);
                    // Filled row by row: the value of (x, y) is at y * columns + x, so a 512 by
                    // 512 slice gives 262144 values.
                    double[] values = new double[grid.columns() * grid.rows()];
                    asDouble.get(0, 0, values);
                    return values;
                } finally {
                    asDouble.release();
                }
            } finally {
                decoded.release();
            }
        };
    }

    Attributes attributes() {
        return attributes;
    }

    String seriesUID() {
        return attributes.getString(Tag.SeriesInstanceUID);
    }

    String frameOfReferenceUID() {
        return attributes.getString(Tag.FrameOfReferenceUID);
    }

    /// The source of HU the growing reads: for each voxel of the grid, the nearest value of the
    /// rendered volume at its position. A voxel off the grid gives `NaN`
    HuSource huSource() {
        // Slice origins and steps are worked out once, so each read is only multiply-adds. The
        // returned source reuses one Vector3d, so it must not be called from two threads at once.
        int n = grid.sliceCount();
        double[][] origins = new double[n][];
        for (int z = 0; z < n; z++) {
            origins[z] = grid.slice(z).position();
        }
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        // One column moves along the row direction by the column spacing. Example: row direction
        // (1, 0, 0) with 0.5 mm gives a step of (0.5, 0, 0).
        double[] stepX = {r[0] * grid.columnSpacing(), r[1] * grid.columnSpacing(), r[2] * grid.columnSpacing()};
        double[] stepY = {c[0] * grid.rowSpacing(), c[1] * grid.rowSpacing(), c[2] * grid.rowSpacing()};
        int columns = grid.columns();
        int rows = grid.rows();
        Vector3d p = new Vector3d();
        return (x, y, z) -> {
            if (x < 0 || y < 0 || z < 0 || x >= columns || y >= rows || z >= n) {
                return Double.NaN;
            }
            double[] o = origins[z];
            p.set(o[0] + x * stepX[0] + y * stepY[0],
                o[1] + x * stepX[1] + y * stepY[1],
                o[2] + x * stepX[2] + y * stepY[2]);
            // Converted in place into volume voxel coordinates.
            volume.lpsToVoxel(p, p);
            // Nearest value of channel 0, no interpolation.
            return volume.getNearestDouble(p.x, p.y, p.z, 0);
        };
    }

    /// Which voxels of the grid the view shows: those whose nearest volume voxel is kept by the
    /// view's mask. A voxel outside the volume is not shown
    AutoSplit.Shown shown(View3d view) {
        // Without a mask, or with a full one, every voxel is shown
        KeptMask mask = view.getKeptMask();
        if (mask == null || mask.isFull()) {
            return AutoSplit.Shown.ALL;
        }
        int sx = volume.getSizeX();
        int sy = volume.getSizeY();
        int sz = volume.getSizeZ();
        return (x, y, z) -> {
            double[] lps = grid.voxelToLps(x, y, z);
            Vector3d v = volume.lpsToVoxel(new Vector3d(lps[0], lps[1], lps[2]), new Vector3d());
            int vx = (int) Math.round(v.x);
            int vy = (int) Math.round(v.y);
            int vz = (int) Math.round(v.z);
            // Bounds are checked before the mask is asked, so it only sees voxels inside the
            // volume.
            return vx >= 0 && vy >= 0 && vz >= 0 && vx < sx && vy < sy && vz < sz
                && mask.isKeptVolumeVoxel(vx, vy, vz);
        };
    }

    /// The box to search: the crop box of the view, or the whole grid when it is not cropped
    VoxelBox searchBox(View3d view) throws BoneExportWorker.Problem {
        return cropBox(view).orElse(VoxelBox.of(grid.columns(), grid.rows(), grid.sliceCount()));
    }

    /// The nearest voxel of the grid to a point in patient coordinates
    Optional<int[]> voxelOf(Vector3d lps) {
        return grid.nearestVoxel(new double[] {lps.x, lps.y, lps.z});
    }

    /// The box of grid voxels that covers the crop box of the view, or [Optional#empty] when
    /// cropping is off or the crop box is full
    ///
    /// The eight corners of the crop box are taken to patient coordinates through the volume, with
    /// the Z axis of the crop box running opposite to that of the volume; the bounds of those
    /// corners give the box in the grid
    Optional<VoxelBox> cropBox(View3d view) throws BoneExportWorker.Problem {
        CropBox box = view.getCropBox();
        if (!view.isCropEnabled() || box.isFull()) {
            return Optional.empty();
        }
        double sx = volume.getSizeX();
        double sy = volume.getSizeY();
        double sz = volume.getSizeZ();
        // Crop fractions become voxel-centre coordinates: with 200 voxels, 0.25 gives 0.25 * 200 -
        // 0.5 = 49.5.
        double[] vx = {box.minX() * sx - 0.5, box.maxX() * sx - 0.5};
        double[] vy = {box.minY() * sy - 0.5, box.maxY() * sy - 0.5};
        // The Z axis is flipped. With minZ 0, maxZ 0.5 and 100 slices this gives 49.5 to 99.5.
        double[] vz = {(1.0 - box.maxZ()) * sz - 0.5, (1.0 - box.minZ()) * sz - 0.5};
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Vector3d p = new Vector3d();
        // Bit 0 of the corner picks the X bound, bit 1 the Y bound and bit 2 the Z bound, covering
        // all eight corners.
        for (int corner = 0; corner < 8; corner++) {
            volume.voxelToLps(vx[corner & 1], vy[(corner >> 1) & 1], vz[(corner >> 2) & 1], p);
            min[0] = Math.min(min[0], p.x);
            min[1] = Math.min(min[1], p.y);
            min[2] = Math.min(min[2], p.z);
            max[0] = Math.max(max[0], p.x);
            max[1] = Math.max(max[1], p.y);
            max[2] = Math.max(max[2], p.z);
        }
        // A crop box that covers no grid voxel is reported as a problem rather than as an empty
        // search.
        return Optional.of(grid.boxOf(min, max)
            .orElseThrow(() -> new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.cropEmpty")))); //$NON-NLS-1$
    }
}
