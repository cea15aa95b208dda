package org.weasis.core.ui.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Stand-in for the host's packaged manual. A manual is present only where the system property
 * {@code telrovik.manual} names its folder; a section is the file named after it ({@code
 * <section>.html}, {@code .htm} or {@code .pdf}).
 */
public final class AoHelp {

  public static final String MANUAL_PROPERTY = "telrovik.manual"; // NON-NLS

  private AoHelp() {}

  private static Path folder() {
    String where = System.getProperty(MANUAL_PROPERTY);
    return where == null || where.isBlank() ? null : Path.of(where);
  }

  public static boolean hasManual() {
    Path folder = folder();
    return folder != null && Files.isDirectory(folder);
  }

  /** The page of the section, empty when there is no manual or no such page. */
  public static Optional<Path> manualSection(String section) throws IOException {
    Path folder = folder();
    if (folder == null) {
      return Optional.empty();
    }
    if (!Files.isDirectory(folder)) {
      throw new NoSuchFileException(folder.toString());
    }
    try (Stream<Path> files = Files.list(folder)) {
      return files
          .filter(f -> f.getFileName().toString().matches("\\Q" + section + "\\E\\.(html?|pdf)"))
          .findFirst();
    }
  }
}
