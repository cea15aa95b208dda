package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.FindRecord;
import com.telrovik.viewer.bones.seg.CtContent;
import com.telrovik.viewer.bones.seg.CtGrid;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.gui.util.AppProperties;

/**
 * The bones save as a background worker: it builds the DICOM SEG of the
 * session's bones and writes it into the application's temporary cache.
 */
final class SegWriteWorker extends SwingWorker<SegWriteWorker.Outcome, Void> {

    /**
     * The written file and its SOP Instance UID; both null when there were no
     * bones to write.
     */
    record Outcome(Path file, String sopInstanceUID) {
    }

    private final CtSource ct;
    private final GrowSession session;
    // Read from the session when the worker is created.
    private final List<Bone> bones;
    private final int version;
    private final int instanceNumber;
    private final FindRecord findRecord;
    private final CtGrid grid;
    private final CtContent content;
    private final boolean originNotCompared;

    /**
     * All session state is read here, on the thread that creates the worker, so the background
     * save sees a snapshot. nextInstanceNumber is called once per worker, even when nothing ends
     * up written.
     */
    SegWriteWorker(CtSource ct, GrowSession session) {
        this.ct = ct;
        this.session = session;
        this.bones = session.bones();
        this.findRecord = session.findRecord().orElse(null);
        this.grid = session.grid();
        this.content = session.content();
        this.originNotCompared = session.originNotCompared();
        this.version = session.version();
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
        // No bones: nothing is written.
        if (bones.isEmpty()) {
            // Both values are null. SegExplorer.replace treats a null file as nothing written and
            // removes every save of the series.
            return new Outcome(null, null);
        }
        // A session with no grid is treated like a changed grid.
        if (grid == null || !grid.sameAs(ct.grid())) {
            // The bones were grown on another grid.
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.gridChanged"));
        }
        // The content of the CT must still be the one the session was built on.
        if (content == null ? grid != ct.grid() : !content.equals(ct.content())) {
            throw new BoneExportWorker.Problem(Messages.getString("BoneGrowTool.gridChanged"));
        }
        // The session's instance number gives the save its own SOP Instance UID,
        // which also names the file.
        Attributes dataset = SegmentationBuilder.build(ct.attributes(), grid, GrowSession.segments(bones),
            session.segSeriesUID(), instanceNumber, "1.1", new Date(),
            findRecord == null ? null : GrowSession.recordBytes(findRecord, bones),
            content == null ? null : content.encode(grid), originNotCompared);
        String sopUID = dataset.getString(Tag.SOPInstanceUID);
        Path dir = AppProperties.buildAccessibleTempDirectory("cache", "seg");
        // The file name is the SOP Instance UID, so each instance number gives its own file in the
        // cache directory.
        Path file = dir.resolve(sopUID + ".dcm");
        try {
            SegmentationBuilder.write(dataset, file);
        } catch (IOException e) {
            throw new BoneExportWorker.Problem(String.format(Messages.getString("BoneGrowTool.failed"), e.getLocalizedMessage()));
        }
        return new Outcome(file, sopUID);
    }
}
