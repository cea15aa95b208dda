/*
 * Writes one Explicit VR Little Endian DICOM file per slice with dcm4che and loads the folder
 * through LoadLocalDicom, returning the series from a fresh DicomModel. All slices share newly
 * made study, series and frame UIDs, step along patient z by sliceMm from (10, -16, 50) and use
 * identity orientation. Pixels come from a Values callback, and a CT adds 1024 to undo the -1024
 * intercept. The block arrays A and B and the in, voxels and mask helpers give tests the geometry
 * the pixels were written from, so expected counts and masks follow directly.
 */
package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BitVolume;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;

/**
 * A CT made in the tests and loaded as the program loads files: 40 × 32 pixels of 1 mm, 16 slices
 * 2 mm apart from LPS (10, -16, 50), 16-bit with intercept -1024; soft tissue (0 HU) holding two
 * bone blocks of 1000 HU, A and B (voxel bounds inclusive). Other series are made the same way
 * from their own values.
 */
public final class TestCt {

  /**
   * A spans x 4–15, y 6–25, z 2–13: 12 × 20 × 12 = 2880 voxels.
   */
  public static final int[] A = {4, 15, 6, 25, 2, 13};
  /**
   * B spans x 24–35, y 6–25, z 3–12: 12 × 20 × 10 = 2400 voxels, with soft tissue at x 16–23
   * between the blocks.
   */
  public static final int[] B = {24, 35, 6, 25, 3, 12};
  /** Millimetres³ of one voxel. */
  public static final double VOXEL_MM3 = 2.0;

  private TestCt() {}

  /** Writes the CT into {@code dir} and loads it into a new explorer model. */
  public static DicomSeries load(Path dir) throws IOException {
    // The default CT is 40 × 32 × 16 voxels of 1 × 1 × 2 mm, hence VOXEL_MM3 = 2. Voxels in A or B
    // read 1000 HU and the rest 0.
    return load(dir, "CT", 40, 32, 16, 1, 2, (x, y, z) -> in(A, x, y, z) || in(B, x, y, z) ? 1000 : 0);
  }

  /** The value of a voxel: HU for a CT (stored with intercept -1024), else the stored value. */
  public interface Values {
    int at(int x, int y, int z);
  }

  /**
   * Writes a series into {@code dir} and loads it into a new explorer model: {@code sx} × {@code
   * sy} pixels of {@code pixelMm}, {@code sz} slices {@code sliceMm} apart from LPS (10, -16, 50).
   */
  public static DicomSeries load(Path dir, String modality, int sx, int sy, int sz, double pixelMm,
      double sliceMm, Values values) throws IOException {
    Files.createDirectories(dir);
    String series = UIDUtils.createUID();
    String study = UIDUtils.createUID();
    String frame = UIDUtils.createUID();
    // Only the CT gets rescale tags and the +1024 offset; any other modality stores its values
    // unchanged.
    boolean ct = "CT".equals(modality);
    for (int z = 0; z < sz; z++) {
      Attributes a = new Attributes();
      a.setString(Tag.SOPClassUID, VR.UI, ct ? "1.2.840.10008.5.1.4.1.1.2" : "1.2.840.10008.5.1.4.1.1.4");
      a.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
      a.setString(Tag.StudyInstanceUID, VR.UI, study);
      a.setString(Tag.SeriesInstanceUID, VR.UI, series);
      a.setString(Tag.FrameOfReferenceUID, VR.UI, frame);
      a.setString(Tag.Modality, VR.CS, modality);
      a.setString(Tag.PatientID, VR.LO, "BONES1");
      a.setInt(Tag.InstanceNumber, VR.IS, z + 1);
      // Slice z sits at 50 + sliceMm × z, so slice 7 of the default CT is at 64 mm.
      a.setDouble(Tag.ImagePositionPatient, VR.DS, 10, -16, 50 + sliceMm * z);
      a.setDouble(Tag.ImageOrientationPatient, VR.DS, 1, 0, 0, 0, 1, 0);
      a.setDouble(Tag.PixelSpacing, VR.DS, pixelMm, pixelMm);
      a.setDouble(Tag.SliceThickness, VR.DS, sliceMm);
      a.setInt(Tag.SamplesPerPixel, VR.US, 1);
      a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
      a.setInt(Tag.Rows, VR.US, sy);
      a.setInt(Tag.Columns, VR.US, sx);
      a.setInt(Tag.BitsAllocated, VR.US, 16);
      a.setInt(Tag.BitsStored, VR.US, 16);
      a.setInt(Tag.HighBit, VR.US, 15);
      // Pixel representation 1 marks the samples as signed 16-bit.
      a.setInt(Tag.PixelRepresentation, VR.US, 1);
      if (ct) {
        a.setDouble(Tag.RescaleIntercept, VR.DS, -1024);
        a.setDouble(Tag.RescaleSlope, VR.DS, 1);
      }
      byte[] px = new byte[sx * sy * 2];
      for (int y = 0; y < sy; y++) {
        for (int x = 0; x < sx; x++) {
          // For a CT, 1000 HU is stored as 2024 and 0 HU as 1024, which the -1024 intercept maps
          // back.
          int raw = values.at(x, y, z) + (ct ? 1024 : 0);
          // The low byte goes first, as little endian requires: 2024 = 0x07E8 goes out as 0xE8
          // then 0x07.
          px[2 * (y * sx + x)] = (byte) raw;
          px[2 * (y * sx + x) + 1] = (byte) (raw >> 8);
        }
      }
      a.setBytes(Tag.PixelData, VR.OW, px);
      try (DicomOutputStream out =
          new DicomOutputStream(dir.resolve(String.format("%02d.dcm", z)).toFile())) {
        out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
      }
    }
    DicomModel model = new DicomModel();
    load(model, dir.toFile());
    return (DicomSeries) model.getSeriesNode(series);
  }

  /** Loads files into the model as the explorer does (a SEG becomes a hidden element). */
  public static void load(DicomModel model, File... files) {
    // run is called on the caller's thread rather than started on another one.
    new LoadLocalDicom(files, true, model, HangingProtocols.OpeningViewer.NONE).run();
  }

  public static boolean in(int[] block, int x, int y, int z) {
    // Bounds are inclusive on both ends, in the order x0, x1, y0, y1, z0, z1.
    return x >= block[0] && x <= block[1] && y >= block[2] && y <= block[3]
        && z >= block[4] && z <= block[5];
  }

  /** Voxels of a block. */
  public static int voxels(int[] block) {
    // Each axis gets +1 because both bounds are inclusive.
    return (block[1] - block[0] + 1) * (block[3] - block[2] + 1) * (block[5] - block[4] + 1);
  }

  /** A mask of every voxel of a block {x0, x1, y0, y1, z0, z1}, bounds inclusive. */
  public static BoxMask mask(int... block) {
    VoxelBox box = new VoxelBox(block[0], block[1], block[2], block[3], block[4], block[5]);
    // Bits are indexed relative to the box corner, 0 to size − 1 on each axis, and every one is
    // set, so the mask covers the whole block.
    BitVolume bits = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
    for (int z = 0; z < box.sizeZ(); z++) {
      for (int y = 0; y < box.sizeY(); y++) {
        for (int x = 0; x < box.sizeX(); x++) {
          bits.set(x, y, z);
        }
      }
    }
    return new BoxMask(box, bits);
  }
}
