/*
 * Only ExplorerModel exists here; Weasis defines many TagW constants.
 */
package org.weasis.core.api.media.data;

/** Stand-in for the host's non-DICOM tags of tree nodes; only the explorer model key is used. */
public final class TagW {

  /** The explorer model (a {@code DicomModel}) a series belongs to. */
  public static final TagW ExplorerModel = new TagW("ExplorerModel"); // NON-NLS

  private final String name;

  private TagW(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
