/*
 * Every path is resolved from the telrovik.data property on each call, so setting the property
 * later moves the folders returned later.
 */
package org.weasis.core.api.gui.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the host's application folders. Everything the stand-in keeps (temporary folders,
 * the study library, the local preferences) lies under one folder: the system property {@code
 * telrovik.data}, by default {@code <java.io.tmpdir>/telrovik-host}.
 */
public final class AppProperties {

  public static final String DATA_PROPERTY = "telrovik.data"; // NON-NLS

  private AppProperties() {}

  /** The folder everything of the stand-in is kept under (not created here). */
  public static Path dataFolder() {
    String where = System.getProperty(DATA_PROPERTY);
    return where == null || where.isBlank()
        ? Path.of(System.getProperty("java.io.tmpdir"), "telrovik-host") // NON-NLS
        : Path.of(where);
  }

  /** Creates (if needed) and returns the temporary sub-folder {@code temp/<subFolders...>}. */
  public static Path buildAccessibleTempDirectory(String... subFolders) {
    Path dir = dataFolder().resolve("temp"); // NON-NLS
    for (String sub : subFolders) {
      dir = dir.resolve(sub);
    }
    try {
      return Files.createDirectories(dir);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot create the folder " + dir, e);
    }
  }
}
