package org.weasis.dicom.explorer.library;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's study store, a folder: derived instances under {@code
 * derived/<study>/<series>/<sop>.dcm}, listed in {@code catalog.tsv}, and project documents under
 * {@code projects/<kind>/}.
 */
public class StudyStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(StudyStore.class);

  /** Writes a derived instance into the file it is given. */
  @FunctionalInterface
  public interface DerivedWriter {
    void write(Path file) throws IOException;
  }

  /** What was saved, and whether the catalogue took it in. */
  public record SavedDerived(StoredInstance instance, boolean catalogSaved) {}

  private final Path root;

  StudyStore(Path root) {
    this.root = root;
  }

  /**
   * Lets the writer write a new file, then files it under its study, series and SOP instance UIDs
   * (read back from it) and lists it in the catalogue.
   */
  public SavedDerived saveDerived(DerivedWriter writer) throws IOException {
    Path incoming = Files.createDirectories(root.resolve("incoming")); // NON-NLS
    Path file = Files.createTempFile(incoming, "derived-", ".dcm"); // NON-NLS
    Attributes header;
    try {
      writer.write(file);
      try (DicomInputStream in = new DicomInputStream(file.toFile())) {
        header = in.readDatasetUntilPixelData();
      }
    } catch (IOException | RuntimeException e) {
      Files.deleteIfExists(file);
      throw e;
    }
    String study = header.getString(Tag.StudyInstanceUID);
    String series = header.getString(Tag.SeriesInstanceUID);
    String sop = header.getString(Tag.SOPInstanceUID);
    if (study == null || series == null || sop == null) {
      Files.deleteIfExists(file);
      throw new IOException("The written instance lacks its study, series or SOP instance UID");
    }
    Path target = root.resolve("derived").resolve(study).resolve(series).resolve(sop + ".dcm"); // NON-NLS
    Files.createDirectories(target.getParent());
    Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
    StoredInstance instance = new StoredInstance(series, sop, target);
    boolean catalogued;
    try {
      Files.writeString(
          root.resolve("catalog.tsv"), // NON-NLS
          String.join("\t", study, series, sop, root.relativize(target).toString()) + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
      catalogued = true;
    } catch (IOException e) {
      LOGGER.warn("The catalogue did not take {}", target, e);
      catalogued = false;
    }
    return new SavedDerived(instance, catalogued);
  }

  /** The write-once documents of this kind of project. */
  public ProjectDocuments projects(String kind) {
    return new ProjectDocuments(root.resolve("projects").resolve(kind)); // NON-NLS
  }
}
