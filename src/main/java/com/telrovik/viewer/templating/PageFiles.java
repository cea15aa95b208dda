/*
 * Loads the templating page's files from the class path and verifies them before any can be
 * served. load reads the BUILD.txt list, where each line pairs a hex SHA-256 digest with a name
 * relative to the same base. It reads each named file, hashes it and keeps it only if the digest
 * matches. checkRelease then cross-checks RELEASE.txt against library.json and index.html. The
 * instance holds an immutable copy of the files, a short build id taken from the list's own
 * digest, and the release name; any failure throws IOException instead.
 */
package com.telrovik.viewer.templating;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The templating page's files, read from the class path and checked against the SHA-256 digests
 * listed in BUILD.txt. RELEASE.txt names the release, the library and its ranges; library.json and
 * index.html have to agree with it.
 */
public final class PageFiles {

  static final String LIST = "BUILD.txt";
  static final String RELEASE = "RELEASE.txt";
  /**
   * The whole text must match, trailing newline included, as three lines such as "release
   * r12b\nlibraryId abc-1\nranges ao-ab ao-cdef\n". Group 1 is the release, group 2 the library
   * id, and group 3 the space-separated ranges.
   */
  private static final Pattern RELEASE_TEXT =
      Pattern.compile("release (r[0-9]{1,4}[a-z]?)\nlibraryId ([A-Za-z0-9-]{1,40})\n"
          + "ranges (ao-[a-z0-9]{2,12}(?: ao-[a-z0-9]{2,12})*)\n");
  private static final Pattern FAMILY_RANGE = Pattern.compile("\"range\":\"([^\"]*)\"");
  /**
   * The digest must be exactly 64 lowercase hex digits followed by two spaces, so uppercase hex
   * fails. The name may hold at most one slash, as in "js/app.js".
   */
  private static final Pattern LINE =
      Pattern.compile("([0-9a-f]{64})  ([A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)?)");
  /**
   * A listed file whose extension is not a key here gets null from type, so load refuses it.
   */
  private static final Map<String, String> TYPES =
      Map.of("html", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8", "json",
          "application/json", "wasm", "application/wasm", "png", "image/png", "txt",
          "text/plain; charset=utf-8", "md", "text/plain; charset=utf-8");

  private final Map<String, byte[]> files;
  private final String build;
  private final String release;

  private PageFiles(Map<String, byte[]> files, String build, String release) {
    this.files = files;
    this.build = build;
    this.release = release;
  }

  /**
   * The page under {@code base}. A missing file, a bad line in the list, or a file that does not
   * hash to its listed value throws.
   */
  public static PageFiles load(ClassLoader loader, String base) throws IOException {
    // The list is never checked against a digest itself; its own hash becomes the build id.
    byte[] list = read(loader, base + LIST);
    Map<String, byte[]> files = new TreeMap<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new ByteArrayInputStream(list), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null;) {
        if (line.isBlank()) {
          continue;
        }
        Matcher match = LINE.matcher(line);
        // The ".." test also refuses ordinary names such as "a..b.js".
        if (!match.matches() || match.group(2).contains("..") || type(match.group(2)) == null) {
          throw new IOException("Templating page: bad line in " + LIST + ": " + line);
        }
        byte[] data = read(loader, base + match.group(2));
        if (!sha256(data).equals(match.group(1))) {
          throw new IOException("Templating page: " + match.group(2) + " does not match " + LIST);
        }
        files.put(match.group(2), data);
      }
    }
    // Only these two are required here; a missing RELEASE.txt is reported by checkRelease.
    if (!files.containsKey("index.html") || !files.containsKey("library.json")) {
      throw new IOException("Templating page: index.html or library.json missing");
    }
    String release = checkRelease(files);
    // The build id is the first 12 hex characters of the list's digest.
    return new PageFiles(Map.copyOf(files), sha256(list).substring(0, 12), release);
  }

  static String checkRelease(Map<String, byte[]> files) throws IOException {
    byte[] releaseBytes = files.get(RELEASE);
    Matcher match = releaseBytes == null
        ? null
        : RELEASE_TEXT.matcher(new String(releaseBytes, StandardCharsets.UTF_8));
    if (match == null || !match.matches()) {
      throw new IOException(
          "Templating page: no " + RELEASE + " naming its release and Northwind ranges");
    }
    String library = new String(files.get("library.json"), StandardCharsets.UTF_8);
    // These are plain substring tests, so "libraryId": "x" written with a space after the colon
    // fails.
    if (!library.contains("\"libraryId\":\"" + match.group(2) + "\"")) {
      throw new IOException("Templating page: library.json is not library " + match.group(2));
    }
    // The ranges are compared as sets, so their order and any repeats do not matter. Any extra or
    // missing range in library.json throws.
    Set<String> ranges = new TreeSet<>(Arrays.asList(match.group(3).split(" ")));
    Set<String> used = new TreeSet<>();
    FAMILY_RANGE.matcher(library).results().forEach(found -> used.add(found.group(1)));
    if (!used.equals(ranges)) {
      throw new IOException("Templating page: library.json has ranges " + used + ", "
          + RELEASE + " " + ranges);
    }
    String html = new String(files.get("index.html"), StandardCharsets.UTF_8);
    // The match needs a space before data-release and the exact release text inside double quotes.
    if (!html.contains(" data-release=\"" + match.group(1) + "\"")) {
      throw new IOException("Templating page: index.html is not release " + match.group(1));
    }
    return match.group(1);
  }

  public byte[] get(String name) {
    return files.get(name);
  }

  public String build() {
    return build;
  }

  /** The library's release, as named in RELEASE.txt. */
  public String release() {
    return release;
  }

  /** The Content-Type for the file's extension, or null if it may not be served. */
  static String type(String name) {
    // Only the last dot counts, so "app.min.JS" yields "js" and a name without a dot yields null.
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  private static byte[] read(ClassLoader loader, String path) throws IOException {
    try (InputStream in = loader.getResourceAsStream(path)) {
      if (in == null) {
        throw new IOException("Templating page: " + path + " is missing");
      }
      return in.readAllBytes();
    }
  }

  static String sha256(byte[] data) {
    try {
      // Every Java platform must support SHA-256, so the catch only turns a checked exception into
      // an unchecked one.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
