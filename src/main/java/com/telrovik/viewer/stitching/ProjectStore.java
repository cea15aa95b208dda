package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.util.List;

/**
 * Persistence of project documents keyed by study and version.
 */
interface ProjectStore {

  /// Writes (or replaces) the document of the given version.
  void put(String studyInstanceUid, String versionId, byte[] document) throws IOException;

  /// The document of the given version.
  byte[] get(String studyInstanceUid, String versionId) throws IOException;

  /// The versions present for a study.
  List<String> list(String studyInstanceUid) throws IOException;
}
