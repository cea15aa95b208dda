package org.weasis.dicom.explorer.library;

import org.weasis.core.api.gui.util.AppProperties;

/**
 * Stand-in for the host's study library: one folder store, {@code <data folder>/library} (see
 * {@link AppProperties#dataFolder()}).
 */
public final class StudyLibrary {

  private static final StudyLibrary INSTANCE = new StudyLibrary();

  private StudyLibrary() {}

  public static StudyLibrary getInstance() {
    return INSTANCE;
  }

  /** The store, under the data folder as it is now. */
  public StudyStore store() {
    return new StudyStore(AppProperties.dataFolder().resolve("library")); // NON-NLS
  }
}
