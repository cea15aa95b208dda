package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.mesh.StlWriter;
import com.telrovik.viewer.bones.surface.BoneSurfaceBuilder;
import com.telrovik.viewer.bones.surface.HuSampler;
import com.telrovik.viewer.bones.surface.Progress;
import com.telrovik.viewer.bones.surface.SurfaceCoverage;
import com.telrovik.viewer.bones.surface.SurfaceOptions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import org.joml.Vector3d;
import org.weasis.dicom.codec.display.Modality;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;

/**
 * Builds the STL for the chosen mask off the Event Dispatch Thread. Progress and the current stage
 * reach the EDT through {@code progress} (an int) and the {@code stage} property (a String) relayed
 * by {@link SwingWorker}.
 */
final class BoneExportWorker extends SwingWorker<BoneExportWorker.Outcome, Void> {
  /**
   * Property carrying the current stage text, relayed by {@link SwingWorker} onto the EDT.
   */
  static final String STAGE = "stage";

  /** Margin in millimetres kept around the label when it is extracted. */
  static final double LABEL_MARGIN_MM = 12.0;

  record Outcome(Path file, BoneSurfaceBuilder.Result result, String withoutCt, SurfaceCoverage coverage) {}

  /**
   * Expected failures, shown as warnings rather than errors.
   */
  static final class Problem extends Exception {
    Problem(String message) {
      super(message);
    }
  }

  private final SegmentChoice choice;
  private final Volume<?, ?> ct;
  private final Modality modality;
  private final SurfaceOptions options;
  private final Path file;
  /**
   * The background thread writes these, so the read-modify-write steps in advance() and
   * showStage() are atomic.
   */
  private final AtomicReference<String> stage = new AtomicReference<>();
  private final AtomicInteger percent = new AtomicInteger();

  BoneExportWorker(
      SegmentChoice choice,
      Volume<?, ?> ct,
      Modality modality,
      SurfaceOptions options,
      Path file) {
    this.choice = choice;
    this.ct = ct;
    this.modality = modality;
    this.options = options;
    this.file = file;
  }

  /**
   * The options the parts were actually built with, the voxel budget included: the done
   * message reports those, not the spinners as they stand by then.
   */
  SurfaceOptions options() {
    return options;
  }

  @Override
  protected Outcome doInBackground() throws Problem {
    showStage(Messages.getString("BoneExportTool.stage.reading"));

    // This call may build the volume. A null or disposed result ends the run with a warning.
    SegmentationVolume volume = choice.seg().getOrBuildSegmentationVolume();
    if (volume == null || volume.isDisposed()) {
      throw new Problem(Messages.getString("BoneExportTool.noVolume"));
    }
    int segment = volume.getSegmentNumber(choice.region());
    // A negative number means the region has no segment in this volume.
    if (segment < 0) {
      throw new Problem(Messages.getString("BoneExportTool.noVoxels"));
    }
    SegmentLabels labels;
    try {
      labels = SegmentLabels.extract(
              volume, choice.seg().getSegAttributes().keySet(), segment, LABEL_MARGIN_MM)
          .orElseThrow(() -> new Problem(Messages.getString("BoneExportTool.noVoxels")));
    } catch (IllegalStateException e) {
      // The volume was freed between the fetch above and the read; report that as a warning
      // instead of a stack trace.
      if (volume.isDisposed()) {
        throw new Problem(Messages.getString("BoneExportTool.unloaded"));
      }
      // Any other IllegalStateException reaches finished() unchanged, where it is logged as an
      // error.
      throw e;
    }
    // Reading ends at 10%, where the FIELD band starts.
    advance(10);

    String withoutCt = withoutCtReason();
    // A null sampler means the surface is built without CT, and the report then gives the reason
    // instead of the threshold.
    HuSampler hu = withoutCt == null ? huSampler(ct) : null;

    BoneSurfaceBuilder.Result result =
        BoneSurfaceBuilder.build(labels, labels.boneBox(), hu, options, this::stageProgress);
    if (result.mesh().isEmpty()) {
      throw new Problem(String.format(Messages.getString("BoneExportTool.empty"), options.thresholdHu()));
    }
    // Cancellation is checked between stages, so a cancelled run never goes on to the coverage
    // check or writes the file.
    if (isCancelled()) {
      throw new CancellationException();
    }

    // Measure how well the finished surface covers the label before writing it.
    showStage(Messages.getString("BoneExportTool.stage.checking"));
    SurfaceCoverage coverage =
        SurfaceCoverage.of(labels::forEachBoneVoxel, result.mesh(), hu, options.thresholdHu());
    // This is the last check: once writing starts, the run is not stopped here.
    if (isCancelled()) {
      throw new CancellationException();
    }

    showStage(Messages.getString("BoneExportTool.stage.writing"));
    // 95 is where the REDUCING band ends.
    advance(95);
    try {
      StlWriter.write(
          result.mesh(),
          "Northwind Imaging bone surface, mm, DICOM LPS, automatic, not reviewed",
          file);
    } catch (IOException e) {
      // Write failures come back as a warning rather than a logged error.
      throw new Problem(String.format(Messages.getString("BoneExportTool.failed"), e.getLocalizedMessage()));
    }
    advance(100);
    return new Outcome(file, result, withoutCt, coverage);
  }

  /**
   * Why the surface cannot be built from CT HU values, or {@code null} when it can: the volume must
   * be a CT that is not basic and has a stack.
   */
  private String withoutCtReason() {
    if (ct == null || modality != Modality.CT) {
      return Messages.getString("BoneExportTool.notCt");
    }
    // HU sampling needs a volume that is not basic and has a stack; otherwise the reason "not
    // rectified" is given.
    if (!ct.isBasic() && ct.getStack() != null) {
      return null;
    }
    return Messages.getString("BoneExportTool.notRectified");
  }

  /**
   * HU from the series at an LPS point, interpolated at the point's voxel coordinate.
   */
  private static HuSampler huSampler(Volume<?, ?> volume) {
    return (x, y, z) -> {
      // p is both source and target, so the point is converted in place.
      Vector3d p = new Vector3d(x, y, z);
      volume.lpsToVoxel(p, p);
      return volume.getInterpolatedDouble(p.x, p.y, p.z, 0);
    };
  }

  /**
   * Maps one stage's fractional progress into its overall band and announces the stage.
   */
  private void stageProgress(Progress.Stage phase, double fraction) {
    // The bands are contiguous from 10 to 95. Example: SURFACE at fraction 0.5 gives 60 +
    // round(0.5 × 18) = 69.
    int[] band =
        switch (phase) {
          case FIELD -> new int[] {10, 50};
          case SMOOTHING_FIELD -> new int[] {50, 60};
          case SURFACE -> new int[] {60, 78};
          case PIECES -> new int[] {78, 82};
          case SMOOTHING_SURFACE -> new int[] {82, 90};
          case REDUCING -> new int[] {90, 95};
        };
    advance(band[0] + (int) Math.round(fraction * (band[1] - band[0])));
    // The message key is built from the enum name, so every Stage constant needs a matching
    // "BoneExportTool.stage." entry.
    showStage(Messages.getString("BoneExportTool.stage." + phase.name()));
  }

  /**
   * The bar never moves backwards: only a value above the current one is reported.
   */
  private void advance(int value) {
    // Example: reporting 69 after 78 keeps 78. All values stay within 0 to 100, the range
    // setProgress accepts.
    setProgress(percent.accumulateAndGet(value, Math::max));
  }

  private void showStage(String text) {
    String old = stage.getAndSet(text);
    // Repeated calls with the same text, one per fraction update, fire no event.
    if (!text.equals(old)) {
      firePropertyChange(STAGE, old, text);
    }
  }
}
