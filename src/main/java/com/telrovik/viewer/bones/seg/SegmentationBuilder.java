package com.telrovik.viewer.bones.seg;

import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.grow.VoxelMask;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.img.data.CIELab;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;

/**
 * Builds the DICOM Segmentation Storage object for segmentations produced by the bone viewer: a binary, bit-packed segmentation (modality SEG, SOP class
 * 1.2.840.10008.5.1.4.1.1.66.4), one frame per segment per slice that the segment occupies, CIELab recommended display colours, and display visibility
 * kept in private group 0x0071. The SOP Instance UID of each referenced CT slice is resolved from the grid.
 */
public final class SegmentationBuilder {

    public static final String SERIES_DESCRIPTION = "Bones, region grow (semi-automatic, not reviewed)";
    /**
     * Fixed series number for every segmentation this class builds.
     */
    public static final int SERIES_NUMBER = 902;
    public static final String CONTENT_LABEL = "BONES";
    public static final String MANUFACTURER = "Northwind Imaging";
    public static final String MODEL_NAME = "Northwind Imaging DICOM Viewer";
    public static final String ALGORITHM_NAME = "Northwind Imaging region grow";
    public static final String ALGORITHM_TYPE = "SEMIAUTOMATIC";
    /** Private creator for the viewer's private block (group 0x0071). */
    public static final String PRIVATE_CREATOR = "ADDIS ORTHO BONES";
    /**
     * Private tag holding the segment's display visibility, HIDDEN or SHOWN.
     */
    public static final int PRIVATE_VISIBILITY = 0x00710001;
    /** Private tag holding the segment number of the parent segment in the tree. */
    public static final int PRIVATE_PARENT = 0x00710002;
    /** Private tag holding the encapsulated find record. */
    public static final int PRIVATE_FIND_RECORD = 0x00710003;
    /**
     * Private tag holding the CT content record.
     */
    public static final int PRIVATE_CT_CONTENT = 0x00710004;
    /** Value of the PRIVATE_CT_ORIGIN tag. */
    public static final String ORIGIN_NOT_COMPARED = "NOT_COMPARED";
    /** Private tag marking a segmentation whose CT origin was not compared. */
    public static final int PRIVATE_CT_ORIGIN = 0x00710005;

    /** Source attributes copied into the segmentation, written empty when the source lacks them. */
    private static final int[] REQUIRED_TAGS = {
            Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate, Tag.PatientSex,
            Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber, Tag.ReferringPhysicianName, Tag.StudyID
    };

    /**
     * Source attributes copied only when present.
     */
    private static final int[] OPTIONAL_TAGS = {
            Tag.IssuerOfPatientID, Tag.StudyDescription
    };

    /**
     * One segment of the segmentation.
     *
     * @param number      the segment number, at least 1
     * @param label       human-readable label
     * @param color       display colour
     * @param mask        the voxels of the segment
     * @param description optional description, or null to omit it
     * @param implant     a patient implant: coded as an implant instead of bone
     * @param hidden      true hides the segment in the viewer's display
     * @param parent      the segment number of the enclosing segment in the tree view, or 0 for a top-level segment
     */
    public record Segment(int number, String label, Color color, VoxelMask mask,
                          String description, boolean implant, boolean hidden, int parent) {

        /** A displayed top-level segment. */
        public Segment(int number, String label, Color color, VoxelMask mask, String description, boolean implant) {
            // Defaults: shown, with no parent.
            this(number, label, color, mask, description, implant, false, 0);
        }

        /** A displayed top-level bone segment. */
        public Segment(int number, String label, Color color, VoxelMask mask, String description) {
            // Defaults to bone, not implant.
            this(number, label, color, mask, description, false);
        }
    }

    /**
     * One frame: the given segment on slice z of the grid.
     */
    record Frame(Segment segment, int z) {
    }

    private SegmentationBuilder() {
    }

    /**
     * Builds the Segmentation dataset without find record, CT content record or origin signal.
     *
     * @param source          the CT series the segmentation was derived from
     * @param grid            the index over {@code source}
     * @param segments        the segments to export, in order
     * @param seriesUID       the pre-assigned Series Instance UID
     * @param instanceNumber  the instance number within the SEG series
     * @param softwareVersion the version recorded as the software version
     * @param now             the creation timestamp
     */
    public static Attributes build(Attributes source, CtGrid grid, List<Segment> segments,
                                   String seriesUID, int instanceNumber, String softwareVersion, Date now) {
        // Passes null for the find record.
        return build(source, grid, segments, seriesUID, instanceNumber, softwareVersion, now, null);
    }

    /**
     * Builds the Segmentation dataset without CT content record or origin signal.
     *
     * @param source          the CT series the segmentation was derived from
     * @param grid            the index over {@code source}
     * @param segments        the segments to export, in order
     * @param seriesUID       the pre-assigned Series Instance UID
     * @param instanceNumber  the instance number within the SEG series
     * @param softwareVersion the version recorded as the software version
     * @param now             the creation timestamp
     * @param findRecord      the encapsulated find record, or null to omit it
     */
    public static Attributes build(Attributes source, CtGrid grid, List<Segment> segments,
                                   String seriesUID, int instanceNumber, String softwareVersion,
                                   Date now, byte[] findRecord) {
        // Passes null for the CT content record.
        return build(source, grid, segments, seriesUID, instanceNumber, softwareVersion, now,
                findRecord, null);
    }

    /**
     * Builds the Segmentation dataset without the origin signal.
     *
     * @param source          the CT series the segmentation was derived from
     * @param grid            the index over {@code source}
     * @param segments        the segments to export, in order
     * @param seriesUID       the pre-assigned Series Instance UID
     * @param instanceNumber  the instance number within the SEG series
     * @param softwareVersion the version recorded as the software version
     * @param now             the creation timestamp
     * @param findRecord      the encapsulated find record, or null to omit it
     * @param ctContent       the CT content record, or null to omit it
     */
    public static Attributes build(Attributes source, CtGrid grid, List<Segment> segments,
                                   String seriesUID, int instanceNumber, String softwareVersion,
                                   Date now, byte[] findRecord, byte[] ctContent) {
        // Passes false, so no origin signal is written.
        return build(source, grid, segments, seriesUID, instanceNumber, softwareVersion, now,
                findRecord, ctContent, false);
    }

    /**
     * Builds the Segmentation dataset.
     *
     * @param source            the CT series the segmentation was derived from
     * @param grid              the index over {@code source}
     * @param segments          the segments to export, in order
     * @param seriesUID         the pre-assigned Series Instance UID
     * @param instanceNumber    the instance number within the SEG series
     * @param softwareVersion   the version recorded as the software version
     * @param now               the creation timestamp
     * @param findRecord        the encapsulated find record, or null to omit it
     * @param ctContent         the CT content record, or null to omit it
     * @param originNotCompared whether to mark the CT origin as not compared
     * @throws IllegalArgumentException when no segment holds a voxel or a segment number is invalid or repeated
     */
    public static Attributes build(Attributes source, CtGrid grid, List<Segment> segments,
                                   String seriesUID, int instanceNumber, String softwareVersion,
                                   Date now, byte[] findRecord, byte[] ctContent,
                                   boolean originNotCompared) {
        // Frames are computed before any attribute is set, so invalid or empty input throws
        // without building a partial dataset. A segment with no frame is still listed in the
        // Segment Sequence.
        List<Frame> frames = frames(grid, segments);
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("No segment holds a voxel");
        }
        Attributes attrs = new Attributes();
        // Patient and General Study attributes taken from the source.
        attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        copyStrings(source, attrs);
        String studyUID = source.getString(Tag.StudyInstanceUID);
        // When the source has no Study Instance UID, a new one is generated, which places the
        // segmentation in a study of its own.
        attrs.setString(Tag.StudyInstanceUID, VR.UI, studyUID == null ? UIDUtils.createUID() : studyUID);

        attrs.setString(Tag.SOPClassUID, VR.UI, UID.SegmentationStorage);
        // Each call creates a new SOP Instance UID, so two builds with the same series UID give
        // two distinct instances.
        attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
        attrs.setDate(Tag.InstanceCreationDateAndTime, now);

        attrs.setString(Tag.Modality, VR.CS, "SEG");
        attrs.setInt(Tag.SeriesNumber, VR.IS, SERIES_NUMBER);
        attrs.setString(Tag.SeriesDescription, VR.LO, SERIES_DESCRIPTION);
        attrs.setDate(Tag.SeriesDateAndTime, now);

        // The frame of reference is copied only when the source has one.
        String frameOfReference = source.getString(Tag.FrameOfReferenceUID);
        if (frameOfReference != null) {
            attrs.setString(Tag.FrameOfReferenceUID, VR.UI, frameOfReference);
        }
        // Written present but empty.
        attrs.setNull(Tag.PositionReferenceIndicator, VR.LO);

        attrs.setString(Tag.Manufacturer, VR.LO, MANUFACTURER);
        attrs.setString(Tag.ManufacturerModelName, VR.LO, MODEL_NAME);
        attrs.setString(Tag.DeviceSerialNumber, VR.LO, "none");
        attrs.setString(Tag.SoftwareVersions, VR.LO, softwareVersion);
        attrs.setInt(Tag.InstanceNumber, VR.IS, instanceNumber);
        attrs.setDate(Tag.ContentDateAndTime, now);

        attrs.setString(Tag.ImageType, VR.CS, "DERIVED", "PRIMARY");
        attrs.setString(Tag.ContentLabel, VR.CS, CONTENT_LABEL);
        attrs.setString(Tag.ContentDescription, VR.LO, SERIES_DESCRIPTION);
        // Written present but empty.
        attrs.setNull(Tag.ContentCreatorName, VR.PN);
        attrs.setString(Tag.SegmentationType, VR.CS, "BINARY");
        // Frames of different segments are packed independently and never compared, so overlap is
        // left undefined.
        attrs.setString(Tag.SegmentsOverlap, VR.CS, "UNDEFINED");
        attrs.setString(Tag.LossyImageCompression, VR.CS, "00");

        addSegments(attrs, segments);
        if (findRecord != null) {
            // Private values are written under PRIVATE_CREATOR, so readers locate them through the
            // creator string.
            attrs.setBytes(PRIVATE_CREATOR, PRIVATE_FIND_RECORD, VR.OB, findRecord);
        }
        if (ctContent != null) {
            attrs.setBytes(PRIVATE_CREATOR, PRIVATE_CT_CONTENT, VR.OB, ctContent);
        }
        if (originNotCompared) {
            attrs.setString(PRIVATE_CREATOR, PRIVATE_CT_ORIGIN, VR.CS, ORIGIN_NOT_COMPARED);
        }

        // Image pixel.
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
        attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        // The same grid is used by pack, so the declared rows and columns match the packed frame
        // size.
        attrs.setInt(Tag.Rows, VR.US, grid.rows());
        attrs.setInt(Tag.Columns, VR.US, grid.columns());
        // One bit per pixel, which must agree with the packing in pack and with the BINARY
        // segmentation type.
        attrs.setInt(Tag.BitsAllocated, VR.US, 1);
        attrs.setInt(Tag.BitsStored, VR.US, 1);
        attrs.setInt(Tag.HighBit, VR.US, 0);
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0);

        // Segmentation image + segmentation multi-frame.
        attrs.setInt(Tag.NumberOfFrames, VR.IS, frames.size());
        // A new UID is made per build and is shared by the organisation item and both index items.
        String dimensionUID = UIDUtils.createUID();
        // The index order here (segment, then position) must match the order of the values in
        // DimensionIndexValues.
        addDimensions(attrs, dimensionUID);
        addSharedGroups(attrs, grid);
        addFrameGroups(attrs, grid, frames);
        // Referenced Series Sequence: the source instances the frames derive from.
        addSeriesReference(attrs, source.getString(Tag.SeriesInstanceUID), grid, frames);

        // Pixel data comes from the same frame list as the per-frame groups, so frame f in the
        // data matches group f.
        attrs.setBytes(Tag.PixelData, VR.OB, pack(grid, frames));
        return attrs;
    }

    /** Writes the dataset as a DICOM file in explicit VR little endian. */
    public static void write(Attributes dataset, Path file) throws IOException {
        // Try-with-resources closes the stream, which flushes the buffer, even when writing fails.
        try (DicomOutputStream dos = new DicomOutputStream(new BufferedOutputStream(Files.newOutputStream(file)),
                UID.ExplicitVRLittleEndian)) {
            // File meta information is derived from the dataset and declares explicit VR little
            // endian, matching the stream.
            dos.writeDataset(dataset.createFileMetaInformation(UID.ExplicitVRLittleEndian), dataset);
        }
    }

    /**
     * The frames to pack, in file order: segments in the order given, slices in ascending order within a segment. A segment with no voxel in a slice
     * gets no frame there.
     */
    static List<Frame> frames(CtGrid grid, List<Segment> segments) {
        List<Frame> frames = new ArrayList<>();
        // The map serves only to detect repeated segment numbers.
        Map<Integer, Segment> numbers = new LinkedHashMap<>();
        for (Segment segment : segments) {
            // A duplicate number and a number below 1 both throw, before any frame of that segment
            // is added.
            if (numbers.put(segment.number(), segment) != null || segment.number() < 1) {
                throw new IllegalArgumentException("Invalid segment number " + segment.number());
            }
            VoxelBox bounds = segment.mask().bounds();
            // Only slices inside both the mask bounds and the grid are tried. A segment lying
            // wholly outside the grid yields no frame, which can make build throw.
            for (int z = Math.max(0, bounds.z0()); z <= Math.min(grid.sliceCount() - 1, bounds.z1()); z++) {
                if (segment.mask().hasVoxelsInSlice(z)) {
                    frames.add(new Frame(segment, z));
                }
            }
        }
        return frames;
    }

    /** Bit-packs the frames row by row, one bit per pixel, least significant bit first; padded to an even length. */
    static byte[] pack(CtGrid grid, List<Frame> frames) {
        int columns = grid.columns();
        int rows = grid.rows();
        long framePixels = (long) columns * rows;
        long bits = framePixels * frames.size();
        // Bits are rounded up to whole bytes. For example, one 3×3 frame is 9 bits and needs 2
        // bytes, while a 512×512 frame is 262144 bits and needs exactly 32768 bytes.
        long length = (bits + 7) / 8;
        // The cap keeps the padded array length within Integer.MAX_VALUE - 8: a length of
        // Integer.MAX_VALUE - 9 plus its pad byte gives Integer.MAX_VALUE - 8. The check runs
        // before anything is allocated.
        if (length > Integer.MAX_VALUE - 9) {
            throw new IllegalArgumentException("Segmentation too large: " + length + " bytes");
        }
        // DICOM values need an even length, so an odd byte count gets one zero pad byte. For
        // example, 3 bytes become 4, while 2 bytes stay 2.
        byte[] data = new byte[(int) (length + (length & 1))];
        for (int f = 0; f < frames.size(); f++) {
            Frame frame = frames.get(f);
            VoxelMask mask = frame.segment().mask();
            VoxelBox bounds = mask.bounds();
            // Frames are packed back to back with no byte alignment, so a frame starts at bit f *
            // rows * columns. With 3×3 frames, frame 1 starts at bit 9, which is bit 1 of byte 1.
            long base = framePixels * f;
            // Mask bounds are clamped to the grid, so voxels outside the rows and columns are
            // never written.
            for (int y = Math.max(0, bounds.y0()); y <= Math.min(rows - 1, bounds.y1()); y++) {
                for (int x = Math.max(0, bounds.x0()); x <= Math.min(columns - 1, bounds.x1()); x++) {
                    if (mask.contains(x, y, frame.z())) {
                        long bit = base + (long) y * columns + x;
                        // The byte index is bit / 8 and the bit within that byte is bit % 8, least
                        // significant first. For example, bit 13 sets 0x20 in byte 1.
                        data[(int) (bit >>> 3)] |= (byte) (1 << (int) (bit & 7));
                    }
                }
            }
        }
        return data;
    }

    private static void copyStrings(Attributes source, Attributes target) {
        for (int tag : REQUIRED_TAGS) {
            // A null private creator looks the tag up in the standard dictionary.
            VR vr = ElementDictionary.vrOf(tag, null);
            String[] values = source.getStrings(tag);
            // A missing or empty required value is still written, as an empty element with the
            // dictionary VR.
            if (values == null || values.length == 0) {
                target.setNull(tag, vr);
            } else {
                target.setString(tag, vr, values);
            }
        }
        // Optional tags are left out entirely when the source lacks them.
        for (int tag : OPTIONAL_TAGS) {
            String[] values = source.getStrings(tag);
            if (values != null && values.length > 0) {
                target.setString(tag, ElementDictionary.vrOf(tag, null), values);
            }
        }
    }

    private static void addSegments(Attributes attrs, List<Segment> segments) {
        Sequence seq = attrs.newSequence(Tag.SegmentSequence, segments.size());
        for (Segment segment : segments) {
            Attributes item = new Attributes();
            item.setInt(Tag.SegmentNumber, VR.US, segment.number());
            item.setString(Tag.SegmentLabel, VR.LO, segment.label());
            if (segment.description() != null) {
                item.setString(Tag.SegmentDescription, VR.ST, segment.description());
            }
            item.setString(Tag.SegmentAlgorithmType, VR.CS, ALGORITHM_TYPE);
            item.setString(Tag.SegmentAlgorithmName, VR.LO, ALGORITHM_NAME);
            if (segment.implant()) {
                item.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1)
                        .add(code("260787004", "SCT", "Physical object"));
                item.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1)
                        .add(code("40388003", "SCT", "Implant"));
            } else {
                item.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1)
                        .add(code("T-D000A", "SRT", "Anatomical Structure"));
                item.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1)
                        .add(code("272673000", "SCT", "Bone structure"));
            }
            // Converts the colour into the DICOM CIELab encoding.
            item.setInt(Tag.RecommendedDisplayCIELabValue, VR.US, CIELab.rgbToDicomLab(segment.color()));
            // The viewer's own show/hide state.
            item.setString(PRIVATE_CREATOR, PRIVATE_VISIBILITY, VR.CS, segment.hidden() ? "HIDDEN" : "SHOWN");
            // Tree parent; 0 keeps the segment top-level.
            if (segment.parent() > 0) {
                item.setInt(PRIVATE_CREATOR, PRIVATE_PARENT, VR.US, segment.parent());
            }
            seq.add(item);
        }
    }

    private static Attributes code(String value, String scheme, String meaning) {
        Attributes code = new Attributes(3);
        code.setString(Tag.CodeValue, VR.SH, value);
        code.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
        code.setString(Tag.CodeMeaning, VR.LO, meaning);
        return code;
    }

    private static void addDimensions(Attributes attrs, String dimensionUID) {
        Attributes organisation = new Attributes(1);
        organisation.setString(Tag.DimensionOrganizationUID, VR.UI, dimensionUID);
        attrs.newSequence(Tag.DimensionOrganizationSequence, 1).add(organisation);

        Sequence index = attrs.newSequence(Tag.DimensionIndexSequence, 2);
        index.add(dimension(dimensionUID, Tag.ReferencedSegmentNumber,
                Tag.SegmentIdentificationSequence, "Segment"));
        index.add(dimension(dimensionUID, Tag.ImagePositionPatient,
                Tag.PlanePositionSequence, "Position"));
    }

    private static Attributes dimension(String uid, int pointer, int group, String label) {
        Attributes item = new Attributes(4);
        item.setString(Tag.DimensionOrganizationUID, VR.UI, uid);
        item.setInt(Tag.DimensionIndexPointer, VR.AT, pointer);
        item.setInt(Tag.FunctionalGroupPointer, VR.AT, group);
        item.setString(Tag.DimensionDescriptionLabel, VR.LO, label);
        return item;
    }

    private static void addSharedGroups(Attributes attrs, CtGrid grid) {
        Attributes shared = new Attributes(2);
        Attributes orientation = new Attributes(1);
        double[] rowDir = grid.rowDirection();
        double[] colDir = grid.columnDirection();
        orientation.setDouble(Tag.ImageOrientationPatient, VR.DS,
                rowDir[0], rowDir[1], rowDir[2], colDir[0], colDir[1], colDir[2]);
        shared.newSequence(Tag.PlaneOrientationSequence, 1).add(orientation);

        Attributes measures = new Attributes(3);
        measures.setDouble(Tag.PixelSpacing, VR.DS, grid.rowSpacing(), grid.columnSpacing());
        double spacing = grid.sliceSpacing();
        measures.setDouble(Tag.SliceThickness, VR.DS, spacing);
        // Slice thickness is set equal to the slice spacing.
        measures.setDouble(Tag.SpacingBetweenSlices, VR.DS, spacing);
        shared.newSequence(Tag.PixelMeasuresSequence, 1).add(measures);

        attrs.newSequence(Tag.SharedFunctionalGroupsSequence, 1).add(shared);
    }

    private static void addFrameGroups(Attributes attrs, CtGrid grid, List<Frame> frames) {
        Sequence seq = attrs.newSequence(Tag.PerFrameFunctionalGroupsSequence, frames.size());
        for (Frame frame : frames) {
            CtGrid.Slice slice = grid.slice(frame.z());
            Attributes item = new Attributes(4);
            Attributes content = new Attributes(1);
            // Values follow the Dimension Index Sequence order: the segment number, then the
            // 1-based slice index. For example, slice z = 0 is written as 1.
            content.setInt(Tag.DimensionIndexValues, VR.UL, frame.segment().number(), frame.z() + 1);
            item.newSequence(Tag.FrameContentSequence, 1).add(content);
            Attributes position = new Attributes(1);
            // The frame position is the position of the source CT slice.
            position.setDouble(Tag.ImagePositionPatient, VR.DS, slice.position());
            item.newSequence(Tag.PlanePositionSequence, 1).add(position);

            Attributes source = new Attributes(5);
            source.setString(Tag.ReferencedSOPClassUID, VR.UI, slice.sopClassUid());
            source.setString(Tag.ReferencedSOPInstanceUID, VR.UI, slice.sopInstanceUid());
            // Only a positive frame number is written.
            if (slice.frameNumber() > 0) {
                source.setInt(Tag.ReferencedFrameNumber, VR.IS, slice.frameNumber());
            }
            source.newSequence(Tag.PurposeOfReferenceCodeSequence, 1)
                    .add(code("121322", "DCM", "Source image for image processing operation"));
            source.setString(Tag.SpatialLocationsPreserved, VR.CS, "YES");
            Attributes derivation = new Attributes(2);
            derivation.newSequence(Tag.DerivationCodeSequence, 1)
                    .add(code("113076", "DCM", "Segmentation"));
            derivation.newSequence(Tag.SourceImageSequence, 1).add(source);
            item.newSequence(Tag.DerivationImageSequence, 1).add(derivation);

            Attributes identification = new Attributes(1);
            identification.setInt(Tag.ReferencedSegmentNumber, VR.US, frame.segment().number());
            item.newSequence(Tag.SegmentIdentificationSequence, 1).add(identification);
            seq.add(item);
        }
    }

    private static void addSeriesReference(Attributes attrs, String seriesUID, CtGrid grid, List<Frame> frames) {
        // Without a source series UID, no Referenced Series Sequence is written at all.
        if (seriesUID == null) {
            return;
        }
        Map<String, String> instances = new LinkedHashMap<>();
        for (Frame frame : frames) {
            CtGrid.Slice slice = grid.slice(frame.z());
            // putIfAbsent keeps one reference per instance even when several segments or frames
            // use the same slice. The linked map keeps the order of first use.
            instances.putIfAbsent(slice.sopInstanceUid(), slice.sopClassUid());
        }
        Attributes item = new Attributes(2);
        item.setString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
        Sequence images = item.newSequence(Tag.ReferencedInstanceSequence, instances.size());
        instances.forEach((instanceUID, classUID) -> {
            Attributes ref = new Attributes(2);
            ref.setString(Tag.ReferencedSOPClassUID, VR.UI, classUID);
            ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, instanceUID);
            images.add(ref);
        });
        attrs.newSequence(Tag.ReferencedSeriesSequence, 1).add(item);
    }
}
