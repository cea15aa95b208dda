package org.weasis.dicom.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.SwingUtilities;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.media.data.MediaSeriesGroup;
import org.weasis.core.ui.editor.ViewerOpenOptions;
import org.weasis.core.ui.editor.ViewerPluginBuilder;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomMediaIO;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.seg.SegSpecialElement;

/**
 * Stand-in for the host's local loader: reads DICOM files (and folders, recursively when asked)
 * with the dcm4che stand-in into a {@link DicomModel}. Files that are not DICOM are skipped.
 */
public class LoadLocalDicom implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadLocalDicom.class);

  private final File[] files;
  private final boolean recursive;
  private final DicomModel model;
  private final HangingProtocols.OpeningViewer openingViewer;

  public LoadLocalDicom(
      File[] files, boolean recursive, DicomModel model, HangingProtocols.OpeningViewer openingViewer) {
    this.files = files == null ? new File[0] : files.clone();
    this.recursive = recursive;
    this.model = model;
    this.openingViewer = openingViewer == null ? HangingProtocols.OpeningViewer.NONE : openingViewer;
  }

  @Override
  public void run() {
    Set<String> loaded = new LinkedHashSet<>();
    for (File file : files) {
      load(file, true, loaded);
    }
    if (openingViewer != HangingProtocols.OpeningViewer.NONE) {
      for (String uid : loaded) {
        MediaSeriesGroup s = model.getSeriesNode(uid);
        if (s instanceof DicomSeries series) {
          SwingUtilities.invokeLater(
              () -> ViewerPluginBuilder.openInDefaultViewer(series, model, ViewerOpenOptions.defaults()));
        }
      }
    }
  }

  private void load(File file, boolean top, Set<String> loaded) {
    if (file.isDirectory()) {
      if (top || recursive) {
        File[] inside = file.listFiles();
        if (inside != null) {
          Arrays.sort(inside);
          for (File f : inside) {
            load(f, false, loaded);
          }
        }
      }
    } else if (file.isFile()) {
      try {
        for (String uid : loadFile(file)) {
          if (model.getSeriesNode(uid) != null) {
            loaded.add(uid);
          }
        }
      } catch (IOException | RuntimeException e) {
        LOGGER.info("Not loaded, not a readable DICOM file: {} ({})", file, e.toString());
      }
    }
  }

  /**
   * Reads one file into the model: the one place where what a file is decides what it becomes.
   * Returns the series UIDs the file added images to.
   */
  private List<String> loadFile(File file) throws IOException {
    Attributes header;
    try (DicomInputStream in = new DicomInputStream(file)) {
      header = in.readDatasetUntilPixelData();
    }
    if (header == null || header.getString(Tag.SOPInstanceUID) == null) {
      throw new IOException("no SOP Instance UID");
    }
    // (host-3d) A segmentation (SEG) becomes a hidden element, not images.
    if (UID.SegmentationStorage.equals(header.getString(Tag.SOPClassUID))) {
      Attributes whole;
      try (DicomInputStream in = new DicomInputStream(file)) {
        whole = in.readDataset();
      }
      SegSpecialElement seg = new SegSpecialElement(new DicomMediaIO(file.toURI(), whole));
      HiddenSeriesManager.getInstance().add(seg);
      model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.UPDATE, model, null, seg));
      return List.of();
    }

    if (!header.contains(Tag.Rows) || !header.contains(Tag.Columns)) {
      LOGGER.info("Not loaded, no image: {}", file);
      return List.of();
    }
    DicomMediaIO reader = new DicomMediaIO(file.toURI(), header);
    int frames = Math.max(1, header.getInt(Tag.NumberOfFrames, 1));
    List<String> added = new ArrayList<>();
    for (int frame = 0; frame < frames; frame++) {
      if (model.addImage(new DicomImageElement(reader, frame)) && added.isEmpty()) {
        added.add(header.getString(Tag.SeriesInstanceUID, ""));
      }
    }
    return added;
  }
}
