/*
 * Saves a session's bones as a DICOM segmentation file in the background and reports where it
 * went. The constructor copies the bone list, the session version and the next instance number
 * from the session when the worker is created, so the background run works only from that
 * snapshot. doInBackground builds the dataset from the CT's attributes and grid, names the file
 * after its SOP Instance UID and writes it under the temporary cache/seg folder. A write error
 * becomes a BoneExportWorker.Problem carrying a localized message.
 */
package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.gui.util.AppProperties;

/** Writes a session's bones as a DICOM SEG, off the EDT, to the temporary {@code cache/seg/} folder. */
final class SegWriteWorker extends SwingWorker<SegWriteWorker.Outcome, Void> {

  private final CtSource ct;
  private final GrowSession session;
  private final List<Bone> bones;
  private final int version;
  private final int instanceNumber;

  /** The written file, or {@code null} when there was nothing to save. */
  record Outcome(Path file, String sopInstanceUID) {}

  SegWriteWorker(CtSource ct, GrowSession session) {
    this.ct = ct;
    this.session = session;
    this.bones = session.bones();
    this.version = session.version();
    // The instance number is reserved here, at construction, rather than in the background run.
    this.instanceNumber = session.nextInstanceNumber();
  }

  CtSource ct() {
    return ct;
  }

  GrowSession session() {
    return session;
  }

  List<Bone> bones() {
    return bones;
  }

  int version() {
    return version;
  }

  @Override
  protected Outcome doInBackground() throws BoneExportWorker.Problem {
    // With no bones nothing is built or written, and both Outcome fields are null.
    if (bones.isEmpty()) {
      return new Outcome(null, null);
    }
    Attributes dataset =
        SegmentationBuilder.build(
            ct.attributes(),
            ct.grid(),
            GrowSession.segments(bones),
            session.segSeriesUID(),
            instanceNumber,
            "1.0",
            new Date());
    String sopUID = dataset.getString(Tag.SOPInstanceUID);
    Path dir = AppProperties.buildAccessibleTempDirectory("cache", "seg");
    // Naming the file by SOP Instance UID gives each written instance its own file in the shared
    // folder.
    Path file = dir.resolve(sopUID + ".dcm");
    try {
      SegmentationBuilder.write(dataset, file);
    } catch (IOException e) {
      throw new BoneExportWorker.Problem(
          String.format(Messages.getString("BoneGrowTool.failed"), e.getLocalizedMessage()));
    }
    return new Outcome(file, sopUID);
  }
}
