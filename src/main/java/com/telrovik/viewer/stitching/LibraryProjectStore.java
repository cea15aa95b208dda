/*
 * Forwards put, get and list, with the same study and version arguments, to the library's project
 * documents of one kind; exceptions from the library reach the caller unchanged.
 */
package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import org.weasis.dicom.explorer.library.ProjectDocuments;
import org.weasis.dicom.explorer.library.StudyStore;

/**
 * {@link ProjectStore} over the library's "stitch" project documents. The
 * library is looked up on every call.
 */
final class LibraryProjectStore implements ProjectStore {
  /**
   * Every document of this store is filed under this kind, so documents of other kinds are not
   * visible through it.
   */
  static final String KIND = "stitch";

  private final Supplier<StudyStore> library;

  LibraryProjectStore(Supplier<StudyStore> library) {
    this.library = library;
  }

  /**
   * Calls the supplier each time, so whichever library it currently returns is used.
   */
  private ProjectDocuments documents() {
    return library.get().projects(KIND);
  }

  @Override
  public void put(String studyInstanceUid, String versionId, byte[] document)
      throws IOException {
    documents().put(studyInstanceUid, versionId, document);
  }

  @Override
  public byte[] get(String studyInstanceUid, String versionId) throws IOException {
    return documents().get(studyInstanceUid, versionId);
  }

  @Override
  public List<String> list(String studyInstanceUid) throws IOException {
    return documents().list(studyInstanceUid);
  }
}
