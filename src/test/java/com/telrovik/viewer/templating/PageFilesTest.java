/*
 * Checks PageFiles.load on a page held in memory and served through a throwaway ClassLoader.
 * page() adds a BUILD.txt listing the SHA-256 of each other file, so the files load as built. One
 * test then changes index.html after the list was made and expects a mismatch. The other gives
 * library.json ranges that differ from RELEASE.txt and expects a refusal.
 */
package com.telrovik.viewer.templating;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PageFilesTest {

  /**
   * Release r2 with ranges ao-stem and ao-cup, agreeing with LIBRARY and with the data-release of
   * HTML.
   */
  private static final String RELEASE = "release r2\nlibraryId lib-1\nranges ao-stem ao-cup\n";
  private static final String LIBRARY =
      "{\"libraryId\":\"lib-1\",\"templates\":[{\"range\":\"ao-stem\"},{\"range\":\"ao-cup\"}]}";
  private static final String HTML = "<html data-release=\"r2\"></html>";

  @Test
  void fileThatDoesNotMatchBuildList() throws IOException {
    Map<String, String> page = page(RELEASE, LIBRARY);
    assertEquals("r2", PageFiles.load(loader(page), "web/").release());

    // index.html now says r3, but BUILD.txt still holds the digest of the r2 text.
    page.put("web/index.html", HTML.replace("r2", "r3"));
    IOException e = assertThrows(IOException.class, () -> PageFiles.load(loader(page), "web/"));
    assertTrue(e.getMessage().contains("index.html does not match"));
  }

  @Test
  void rangesOfReleaseAndLibraryDisagree() {
    // The list is built from the edited library, so every digest matches and only the range check
    // can fail: ao-stem, ao-knee against ao-stem, ao-cup.
    Map<String, String> page = page(RELEASE, LIBRARY.replace("ao-cup", "ao-knee"));
    IOException e = assertThrows(IOException.class, () -> PageFiles.load(loader(page), "web/"));
    assertTrue(e.getMessage().contains("library.json has ranges"));
  }

  /** The page's files under web/, with a BUILD.txt that lists their digests. */
  private static Map<String, String> page(String release, String library) {
    // A LinkedHashMap copy is mutable and keeps a fixed order for the digest list.
    Map<String, String> files = new LinkedHashMap<>(Map.of("web/RELEASE.txt", release,
        "web/library.json", library, "web/index.html", HTML));
    StringBuilder list = new StringBuilder();
    // Each line reads digest, two spaces, then the name without "web/". The list is made before
    // BUILD.txt is added, so it does not list itself.
    files.forEach((name, text) -> list.append(PageFiles.sha256(text.getBytes(UTF_8))).append("  ")
        .append(name.substring("web/".length())).append('\n'));
    files.put("web/BUILD.txt", list.toString());
    return files;
  }

  private static ClassLoader loader(Map<String, String> files) {
    // Only getResourceAsStream is answered, from the map; a name not in the map gives null.
    return new ClassLoader(null) {
      @Override
      public InputStream getResourceAsStream(String name) {
        String text = files.get(name);
        return text == null ? null : new ByteArrayInputStream(text.getBytes(UTF_8));
      }
    };
  }
}
