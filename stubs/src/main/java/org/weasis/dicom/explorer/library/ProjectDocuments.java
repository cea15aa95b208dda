package org.weasis.dicom.explorer.library;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the host's project documents of one kind: write-once documents per study, kept as
 * files {@code <folder>/<study>/<name>}.
 */
public class ProjectDocuments {

  private final Path folder;

  ProjectDocuments(Path folder) {
    this.folder = folder;
  }

  /** Stores the document; {@link FileAlreadyExistsException} when the name is taken. */
  public void put(String study, String name, byte[] document) throws IOException {
    Path target = path(study, name);
    if (Files.exists(target)) {
      throw new FileAlreadyExistsException(target.toString());
    }
    Files.createDirectories(target.getParent());
    Path tmp = Files.createTempFile(target.getParent(), ".put-", ".tmp"); // NON-NLS
    try {
      Files.write(tmp, document);
      // Without REPLACE_EXISTING the move refuses an existing target.
      Files.move(tmp, target);
    } finally {
      Files.deleteIfExists(tmp);
    }
  }

  /** The document; {@link NoSuchFileException} when there is none of that name. */
  public byte[] get(String study, String name) throws IOException {
    return Files.readAllBytes(path(study, name));
  }

  /** The names stored for the study, sorted; empty when none. */
  public List<String> list(String study) throws IOException {
    Path dir = folder.resolve(safe(study));
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> files = Files.list(dir)) {
      return files
          .map(f -> f.getFileName().toString())
          .filter(n -> !n.startsWith("."))
          .sorted()
          .toList();
    }
  }

  private Path path(String study, String name) throws IOException {
    return folder.resolve(safe(study)).resolve(safe(name));
  }

  private static String safe(String name) throws IOException {
    if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
      throw new IOException("Not a usable document name: " + name);
    }
    return name;
  }
}
