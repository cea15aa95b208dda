/*
 * Checks StitchProjects over an in-memory ProjectStore. A new version is refused until its parent
 * is stored, a saved version loads back equal, and saving it again or loading an unknown version
 * is refused by kind. list() must put an unreadable document after the readable ones. MemoryStore
 * keys documents as "study/version" in a sorted map, and the test writes into that map directly to
 * plant a damaged document that StitchProjects never saved.
 */
package com.telrovik.viewer.stitching;

import static com.telrovik.viewer.stitching.StitchProjectIOTest.PROJECT;
import static com.telrovik.viewer.stitching.StitchProjectIOTest.STUDY;
import static com.telrovik.viewer.stitching.StitchProjectIOTest.V1;
import static com.telrovik.viewer.stitching.StitchProjectIOTest.V2;
import static com.telrovik.viewer.stitching.StitchProjectIOTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class StitchProjectsTest {

  /** Documents in memory, write-once, as the library keeps them. */
  static final class MemoryStore implements ProjectStore {
    /**
     * A TreeMap keeps keys sorted, so list() yields versions in key order.
     */
    final Map<String, byte[]> documents = new TreeMap<>();

    @Override
    public void put(String study, String version, byte[] document) throws IOException {
      // putIfAbsent makes the store write-once: a second put for the same key throws
      // FileAlreadyExistsException, and the test expects a repeated save to be refused as EXISTS.
      // The array is cloned so a caller changing it later cannot alter the stored copy.
      if (documents.putIfAbsent(study + "/" + version, document.clone()) != null) {
        throw new FileAlreadyExistsException(version);
      }
    }

    @Override
    public byte[] get(String study, String version) throws IOException {
      // An absent key throws NoSuchFileException; loading an unknown version is expected to come
      // out as NOT_FOUND.
      byte[] d = documents.get(study + "/" + version);
      if (d == null) {
        throw new NoSuchFileException(version);
      }
      return d.clone();
    }

    @Override
    public List<String> list(String study) {
      return documents.keySet().stream().filter(k -> k.startsWith(study + "/"))
          .map(k -> k.substring(study.length() + 1)).toList();
    }
  }

  private static StitchProjectException.Kind refusal(
      org.junit.jupiter.api.function.Executable call) {
    return assertThrows(StitchProjectException.class, call).kind();
  }

  @Test
  void savesReopensListsAndRefuses() throws IOException {
    MemoryStore store = new MemoryStore();
    StitchProjects projects = new StitchProjects(store);
    StitchProject first = project(PROJECT, V1, null);
    StitchProject edit = project(PROJECT, V2, V1);
    // The edit names V1 as its parent, which is not stored yet, so saving it first is refused as
    // LINEAGE.
    assertEquals(StitchProjectException.Kind.LINEAGE, refusal(() -> projects.save(edit)));
    projects.save(first);
    projects.save(edit);
    assertEquals(edit, projects.load(STUDY, V2));
    assertTrue(projects.kept(edit));
    assertEquals(StitchProjectException.Kind.EXISTS, refusal(() -> projects.save(edit)));
    assertEquals(StitchProjectException.Kind.NOT_FOUND,
        refusal(() -> projects.load(STUDY, "44444444-4444-4444-8444-444444444444")));

    // A damaged document is listed after the readable versions, with its reason.
    String damaged = "00000000-0000-4000-8000-000000000000";
    // Swapping "AP" for "PA" changes the content but not the hash. The key "000…" sorts before V1
    // in the map, yet the expected list puts it last, so list() must order readable versions
    // before damaged ones.
    store.documents.put(STUDY + "/" + damaged, new String(StitchProjectIO.write(first),
        java.nio.charset.StandardCharsets.US_ASCII).replace("AP", "PA").getBytes());
    List<StitchProjects.Listed> listed = projects.list(STUDY);
    assertEquals(List.of(V1, V2, damaged), listed.stream().map(StitchProjects.Listed::versionId).toList());
    // The problem text is also passed as the failure message, so a failing run shows it.
    assertTrue(listed.get(2).problem().contains("damaged"), listed.get(2).problem());
  }
}
