package org.weasis.dicom.explorer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomMediaIO;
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

  /** @param openingViewer only {@code NONE} is offered: loading opens no viewer */
  public LoadLocalDicom(
      File[] files, boolean recursive, DicomModel model, HangingProtocols.OpeningViewer openingViewer) {
    // The opening choice is not kept, so loading never opens a viewer; the real Weasis loader
    // keeps it to decide which viewers open once files are loaded, and for NONE it opens none
    // either.
    this.files = files == null ? new File[0] : files.clone();
    this.recursive = recursive;
    this.model = model;
  }

  @Override
  public void run() {
    for (File file : files) {
      load(file, true);
    }
  }

  private void load(File file, boolean top) {
    if (file.isDirectory()) {
      if (top || recursive) {
        File[] inside = file.listFiles();
        if (inside != null) {
          Arrays.sort(inside);
          for (File f : inside) {
            load(f, false);
          }
        }
      }
    } else if (file.isFile()) {
      try {
        loadFile(file);
      } catch (IOException | RuntimeException e) {
        LOGGER.info("Not loaded, not a readable DICOM file: {} ({})", file, e.toString());
      }
    }
  }

  /** Reads one file into the model: the one place where what a file is decides what it becomes. */
  private void loadFile(File file) throws IOException {
    Attributes header;
    try (DicomInputStream in = new DicomInputStream(file)) {
      header = in.readDatasetUntilPixelData();
    }
    if (header.getString(Tag.SOPInstanceUID) == null) {
      throw new IOException("no SOP Instance UID");
    }
    // A segmentation (SEG) becomes a hidden element, not images.
    if (UID.SegmentationStorage.equals(header.getString(Tag.SOPClassUID))) {
      Attributes whole;
      try (DicomInputStream in = new DicomInputStream(file)) {
        whole = in.readDataset();
      }
      SegSpecialElement seg = new SegSpecialElement(new DicomMediaIO(file.toURI(), whole));
      HiddenSeriesManager.getInstance().add(seg);
      model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.UPDATE, model, null, seg));
      return;
    }

    if (!header.contains(Tag.Rows) || !header.contains(Tag.Columns)) {
      LOGGER.info("Not loaded, no image: {}", file);
      return;
    }
    DicomMediaIO reader = new DicomMediaIO(file.toURI(), header);
    int frames = Math.max(1, header.getInt(Tag.NumberOfFrames, 1));
    for (int frame = 0; frame < frames; frame++) {
      model.addImage(new DicomImageElement(reader, frame));
    }
  }
}
