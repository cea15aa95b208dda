/*
 * Saves a stitch project as a deterministic JSON document and reads one back with strict checks.
 * Writing flattens the project into insertion-ordered maps and lists, renders them compactly, and
 * wraps the rendering in an envelope with the format, schema version, pixel-hash description and
 * the SHA-256 of that exact rendering. Reading decodes UTF-8 and parses with a private strict
 * parser that records the raw text of the top-level project value. It then checks the format,
 * version, hash description and finally the hash over that raw text, and only then rebuilds and
 * checks the project. Each field reader insists that its key is present and of the right JSON
 * type, and reports any mismatch as MALFORMED.
 */
package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stitch project document: JSON in US-ASCII, written the same byte for byte every time.
 *
 * <p>The document names its {@link StitchProject#FORMAT format} and {@link StitchProject#SCHEMA_VERSION
 * schema version}, says how the source pixel hashes were made, and carries the project itself with the
 * SHA-256 of the project's text, so an edited or damaged document is told from a saved one. Numbers are
 * written so that they read back exactly; a NaN is written as {@code null}. Nothing here depends on
 * the host.
 */
final class StitchProjectIO {

  /** The three bands a seam can be matched on, by the name saved for them. */
  private static final Map<String, SeamMatcher.Band> BANDS = new LinkedHashMap<>();

  static {
    // The saved names are fixed here, not taken from Band.name(), and the reader accepts only
    // these three keys.
    BANDS.put("WHOLE", SeamMatcher.Band.WHOLE);
    BANDS.put("LEFT_HALF", SeamMatcher.Band.LEFT_HALF);
    BANDS.put("RIGHT_HALF", SeamMatcher.Band.RIGHT_HALF);
  }

  private StitchProjectIO() {}

  // ---------- writing ----------

  /** The document of {@code p}: the same bytes for the same project. */
  static byte[] write(StitchProject p) throws IOException {
    // The project is rendered once, and that same string is both embedded and hashed. The hash
    // therefore covers exactly the text between "project": and ,"projectSha256".
    String project = render(project(p));
    StringBuilder out = new StringBuilder("{\"format\":");
    string(out, StitchProject.FORMAT);
    out.append(",\"schemaVersion\":").append(StitchProject.SCHEMA_VERSION)
        .append(",\"pixelHash\":{\"algorithm\":");
    string(out, StitchProject.HASH_ALGORITHM);
    out.append(",\"content\":");
    string(out, StitchProject.HASH_CONTENT);
    out.append("},\"project\":").append(project).append(",\"projectSha256\":\"")
        .append(sha256(project.getBytes(StandardCharsets.US_ASCII))).append("\"}\n");
    // US-ASCII loses nothing here, because string escapes every character outside 0x20 to 0x7e.
    return out.toString().getBytes(StandardCharsets.US_ASCII);
  }

  private static Map<String, Object> project(StitchProject p) throws IOException {
    // LinkedHashMap keeps keys in insertion order, which fixes the field order and so the bytes
    // written.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("projectId", p.projectId());
    m.put("versionId", p.versionId());
    m.put("parentVersionId", p.parentVersionId());
    // Instant.toString gives ISO-8601 text, which Instant.parse reads back on loading.
    m.put("savedAt", p.savedAt() == null ? null : p.savedAt().toString());
    m.put("algorithm", p.algorithm());
    m.put("studyInstanceUid", p.studyInstanceUid());
    List<Object> sources = new ArrayList<>();
    for (StitchProject.Source s : p.sources()) {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("sopInstanceUid", s.sopInstanceUid());
      o.put("sopClassUid", s.sopClassUid());
      o.put("seriesInstanceUid", s.seriesInstanceUid());
      // Ints go in boxed as Integer and doubles as Double, the only number types render accepts.
      o.put("frame", s.frame());
      o.put("columns", s.columns());
      o.put("rows", s.rows());
      o.put("inverse", s.inverse());
      o.put("colMm", s.colMm());
      o.put("rowMm", s.rowMm());
      o.put("basis", s.basis());
      o.put("pixelHash", s.pixelHash());
      sources.add(o);
    }
    m.put("sources", sources);
    Stitch.Choices c = p.choices();
    // Absent parts are written as explicit nulls, because the reader requires every key to be
    // present.
    if (c == null) {
      m.put("choices", null);
    } else {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("projection", c.projection());
      o.put("position", c.position());
      o.put("leg", c.leg());
      // The band is saved under its BANDS name; this throws IOException for a band with no saved
      // name.
      o.put("band", band(c.band()));
      m.put("choices", o);
    }
    List<Object> seams = new ArrayList<>();
    for (StitchProject.SeamEntry e : p.seams()) {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("decision", recipe(e.decision()));
      o.put("cutRequestedMm", e.cutRequestedMm());
      o.put("result", seam(e.result()));
      Map<String, Object> cut = null;
      if (e.cut() != null) {
        cut = new LinkedHashMap<>();
        cut.put("yMm", e.cut().yMm());
        cut.put("note", e.cut().note());
        cut.put("clean", e.cut().clean());
      }
      o.put("cut", cut);
      seams.add(o);
    }
    m.put("seams", seams);
    StitchProject.Blending b = p.blending();
    if (b == null) {
      m.put("blending", null);
    } else {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("featherMm", b.featherMm());
      o.put("toneMm", b.toneMm());
      o.put("toneSigmaMm", b.toneSigmaMm());
      m.put("blending", o);
    }
    StitchProject.Output out = p.output();
    if (out == null) {
      m.put("output", null);
    } else {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("sopInstanceUid", out.sopInstanceUid());
      o.put("seriesInstanceUid", out.seriesInstanceUid());
      o.put("unverified", out.unverified());
      o.put("mmPerPixel", out.mmPerPixel());
      o.put("columns", out.columns());
      o.put("rows", out.rows());
      m.put("output", o);
    }
    return m;
  }

  /**
   * Looks the band up by value in BANDS. A band without a saved name fails the whole write instead
   * of producing a document whose band the reader would refuse.
   */
  private static String band(SeamMatcher.Band band) throws IOException {
    if (band == null) {
      return null;
    }
    for (Map.Entry<String, SeamMatcher.Band> e : BANDS.entrySet()) {
      if (e.getValue().equals(band)) {
        return e.getKey();
      }
    }
    throw new IOException("the stitch project names a band to match on that cannot be saved: " + band);
  }

  private static Map<String, Object> recipe(SeamRecipe r) throws IOException {
    if (r == null) {
      return null;
    }
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("kind", r.kind());
    o.put("bothLegs", r.bothLegs());
    o.put("band", band(r.band()));
    o.put("start", rigid(r.start()));
    o.put("points", pairs(r.points()));
    o.put("movedTo", rigid(r.movedTo()));
    return o;
  }

  private static Map<String, Object> seam(Seam s) {
    if (s == null) {
      return null;
    }
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("transform", rigid(s.transform()));
    o.put("method", s.method());
    o.put("status", s.status());
    o.put("rmsMm", s.rmsMm());
    o.put("rotationSigmaDeg", s.rotationSigmaDeg());
    o.put("shiftSigmaMm", s.shiftSigmaMm());
    o.put("scale", s.scale());
    o.put("uniqueness", s.uniqueness());
    o.put("holdoutMm", s.holdoutMm());
    o.put("pairs", pairs(s.pairs()));
    o.put("reasons", new ArrayList<Object>(s.reasons()));
    return o;
  }

  /**
   * theta, tx and ty are the three numbers the reader passes back to the Rigid constructor.
   */
  private static Map<String, Object> rigid(Rigid r) {
    if (r == null) {
      return null;
    }
    Map<String, Object> o = new LinkedHashMap<>();
    o.put("theta", r.theta());
    o.put("tx", r.tx());
    o.put("ty", r.ty());
    return o;
  }

  private static List<Object> pairs(List<Rigid.Pair> pairs) {
    List<Object> out = new ArrayList<>();
    for (Rigid.Pair p : pairs) {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("fx", p.fx());
      o.put("fy", p.fy());
      o.put("tx", p.tx());
      o.put("ty", p.ty());
      out.add(o);
    }
    return out;
  }

  /** Compact JSON of a tree of maps, lists, strings, numbers, booleans, enums and nulls. */
  private static String render(Object value) {
    StringBuilder out = new StringBuilder();
    render(out, value);
    return out.toString();
  }

  private static void render(StringBuilder out, Object value) {
    // Types are tested in this order. Anything else, a Long or a Float for example, throws
    // IllegalArgumentException, so every number put into the tree must be an Integer or a Double.
    if (value == null) {
      out.append("null");
    } else if (value instanceof String s) {
      string(out, s);
    } else if (value instanceof Enum<?> e) {
      string(out, e.name());
    } else if (value instanceof Double d) {
      // Double.toString gives the shortest text that reads back to the same value. JSON has no
      // NaN (null here) and no infinity (a string here).
      if (Double.isNaN(d)) {
        out.append("null");
      } else if (Double.isInfinite(d)) {
        // An infinity is written as a string, which number() on the reading side maps back.
        string(out, d > 0 ? "Infinity" : "-Infinity");
      } else {
        // append(double) uses Double.toString: 0.1 stays "0.1" and 1e-7 becomes "1.0E-7", which
        // the parser's number grammar accepts.
        out.append(d);
      }
    } else if (value instanceof Integer || value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Map<?, ?> m) {
      // Entries are written in the map's iteration order, which the LinkedHashMaps above fix.
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : m.entrySet()) {
        out.append(first ? "" : ",");
        first = false;
        string(out, (String) e.getKey());
        out.append(':');
        render(out, e.getValue());
      }
      out.append('}');
    } else if (value instanceof List<?> l) {
      out.append('[');
      for (int i = 0; i < l.size(); i++) {
        out.append(i == 0 ? "" : ",");
        render(out, l.get(i));
      }
      out.append(']');
    } else {
      throw new IllegalArgumentException("cannot write " + value.getClass());
    }
  }

  /** A JSON string; anything outside printable ASCII is escaped, so the document is plain ASCII. */
  private static void string(StringBuilder out, String s) {
    out.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Quote and backslash are escaped with a backslash. Control characters and anything above
      // 0x7e become a backslash-u escape with four lower-case hex digits, so é is written as
      // backslash, u, 00e9. A character outside the Basic Multilingual Plane is two chars in Java
      // and becomes two escapes.
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20 || c > 0x7e) {
        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    out.append('"');
  }

  private static String sha256(byte[] bytes) {
    try {
      // Lower-case hex of the digest, the form read compares with projectSha256.
      return HexFormat.of().formatHex(
          MessageDigest.getInstance(StitchProject.HASH_ALGORITHM).digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256.
      throw new IllegalStateException(e);
    }
  }

  // ---------- reading ----------

  /**
   * The project a document holds, checked ({@link StitchProject#check()}). Refuses a document that is no
   * stitch project or not one that can be used (MALFORMED), one of another schema version
   * (UNSUPPORTED_VERSION), and one whose project no longer matches its hash (DAMAGED).
   */
  static StitchProject read(byte[] document) throws IOException {
    String text;
    try {
      // A decoder from newDecoder reports malformed input instead of replacing it, so bytes that
      // are not UTF-8 are refused as not text.
      text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(document)).toString();
    } catch (CharacterCodingException e) {
      throw malformed("it is not text");
    }
    Parser parser = new Parser(text);
    // Any syntax error, duplicate key or excessive nesting fails here as MALFORMED, before any
    // field is looked at.
    Map<String, Object> top = parser.document();
    // A missing format key gives null, which does not equal FORMAT.
    if (!StitchProject.FORMAT.equals(top.get("format"))) {
      throw malformed("it is not a stitch project document");
    }
    Object version = top.get("schemaVersion");
    // The parser gives every number as a Double, so the version is compared through doubleValue
    // and 2.0 passes as 2.
    if (!(version instanceof Number n) || n.doubleValue() != StitchProject.SCHEMA_VERSION) {
      throw new StitchProjectException(StitchProjectException.Kind.UNSUPPORTED_VERSION,
          "This stitch project was saved in schema version %s; this viewer reads version %d only."
              .formatted(version instanceof Double d && d == Math.rint(d) ? (Object) d.longValue() : version,
                  StitchProject.SCHEMA_VERSION));
    }
    // The source images are compared by these hashes, so a different algorithm or content
    // description is refused like an unsupported version.
    Map<String, Object> pixelHash = object(top, "pixelHash");
    if (!StitchProject.HASH_ALGORITHM.equals(pixelHash.get("algorithm"))
        || !StitchProject.HASH_CONTENT.equals(pixelHash.get("content"))) {
      throw new StitchProjectException(StitchProjectException.Kind.UNSUPPORTED_VERSION,
          "This stitch project compares its images by a pixel hash this viewer does not make.");
    }
    // object(top, "project") runs before the hash check and guarantees the key exists at the top
    // level, so the parser has set projectText.
    Map<String, Object> body = object(top, "project");
    // The raw project text is hashed as it stood in the file, not re-rendered. Any change inside
    // the project, even to spacing, counts as damage; a change outside it does not.
    if (!sha256(parser.projectText.getBytes(StandardCharsets.UTF_8)).equals(top.get("projectSha256"))) {
      throw new StitchProjectException(StitchProjectException.Kind.DAMAGED,
          "This stitch project is damaged: its content no longer matches the hash it was saved with.");
    }
    StitchProject p;
    try {
      p = project(body);
      p.check();
    } catch (RuntimeException e) { // a null where the project needs a value
      throw malformed("a part of it is missing");
    }
    return p;
  }

  private static StitchProject project(Map<String, Object> m) throws StitchProjectException {
    String savedAt = string(m, "savedAt");
    Instant at;
    try {
      // savedAt may be null; present text that Instant.parse refuses is MALFORMED.
      at = savedAt == null ? null : Instant.parse(savedAt);
    } catch (RuntimeException e) {
      throw malformed("the time it was saved is not a time");
    }
    List<StitchProject.Source> sources = new ArrayList<>();
    for (Map<String, Object> o : objects(m, "sources")) {
      // A null entry in sources is kept as null here. Arguments are read left to right, so the
      // first bad key in that order is the one reported.
      sources.add(o == null ? null : new StitchProject.Source(string(o, "sopInstanceUid"),
          string(o, "sopClassUid"), string(o, "seriesInstanceUid"), integer(o, "frame"),
          integer(o, "columns"), integer(o, "rows"), bool(o, "inverse"), number(o, "colMm"),
          number(o, "rowMm"), constant(Spacing.Basis.class, o, "basis"), string(o, "pixelHash")));
    }
    Map<String, Object> c = nullableObject(m, "choices");
    Stitch.Choices choices = c == null ? null : new Stitch.Choices(string(c, "projection"),
        string(c, "position"), constant(Stitch.Leg.class, c, "leg"), band(c, "band"));
    List<StitchProject.SeamEntry> seams = new ArrayList<>();
    for (Map<String, Object> o : objects(m, "seams")) {
      // cut is looked up only on a present entry; a null entry is kept as null.
      Map<String, Object> cut = o == null ? null : nullableObject(o, "cut");
      seams.add(o == null ? null : new StitchProject.SeamEntry(
          recipe(nullableObject(o, "decision")), number(o, "cutRequestedMm"),
          seam(nullableObject(o, "result")), cut == null ? null
              : new Cut.Row(number(cut, "yMm"), string(cut, "note"), bool(cut, "clean"))));
    }
    Map<String, Object> b = nullableObject(m, "blending");
    Map<String, Object> out = nullableObject(m, "output");
    return new StitchProject(string(m, "projectId"), string(m, "versionId"),
        string(m, "parentVersionId"), at, string(m, "algorithm"), string(m, "studyInstanceUid"),
        sources, choices, seams,
        b == null ? null : new StitchProject.Blending(number(b, "featherMm"), number(b, "toneMm"),
            number(b, "toneSigmaMm")),
        out == null ? null : new StitchProject.Output(string(out, "sopInstanceUid"),
            string(out, "seriesInstanceUid"), bool(out, "unverified"), number(out, "mmPerPixel"),
            integer(out, "columns"), integer(out, "rows")));
  }

  private static SeamRecipe recipe(Map<String, Object> o) throws StitchProjectException {
    return o == null ? null : new SeamRecipe(constant(SeamRecipe.Kind.class, o, "kind"),
        bool(o, "bothLegs"), band(o, "band"), rigid(nullableObject(o, "start")), pairs(o, "points"),
        rigid(nullableObject(o, "movedTo")));
  }

  private static Seam seam(Map<String, Object> o) throws StitchProjectException {
    if (o == null) {
      return null;
    }
    List<String> reasons = new ArrayList<>();
    // Every reason must be a JSON string; a number or a null among them is MALFORMED.
    for (Object r : list(o, "reasons")) {
      if (!(r instanceof String s)) {
        throw malformed("a seam's reason is not text");
      }
      reasons.add(s);
    }
    return new Seam(rigid(nullableObject(o, "transform")), constant(Seam.Method.class, o, "method"),
        constant(Seam.Status.class, o, "status"), number(o, "rmsMm"), number(o, "rotationSigmaDeg"),
        number(o, "shiftSigmaMm"), number(o, "scale"), number(o, "uniqueness"),
        number(o, "holdoutMm"), pairs(o, "pairs"), reasons);
  }

  private static Rigid rigid(Map<String, Object> o) throws StitchProjectException {
    return o == null ? null : new Rigid(number(o, "theta"), number(o, "tx"), number(o, "ty"));
  }

  private static List<Rigid.Pair> pairs(Map<String, Object> m, String key)
      throws StitchProjectException {
    List<Rigid.Pair> out = new ArrayList<>();
    for (Map<String, Object> o : objects(m, key)) {
      // Unlike sources and seams, a null point is refused at once.
      if (o == null) {
        throw malformed("a point is missing");
      }
      out.add(new Rigid.Pair(number(o, "fx"), number(o, "fy"), number(o, "tx"), number(o, "ty")));
    }
    return out;
  }

  private static SeamMatcher.Band band(Map<String, Object> m, String key)
      throws StitchProjectException {
    String name = string(m, key);
    // Only the three names in BANDS are accepted; null means no band.
    if (name != null && !BANDS.containsKey(name)) {
      throw malformed("it names no known band to match on");
    }
    return name == null ? null : BANDS.get(name);
  }

  private static Object value(Map<String, Object> m, String key) throws StitchProjectException {
    // Separates an absent key, always MALFORMED, from a key present with null, which the typed
    // readers may accept or refuse.
    if (!m.containsKey(key)) {
      throw malformed("\"%s\" is missing".formatted(key));
    }
    return m.get(key);
  }

  private static StitchProjectException wrongType(String key) {
    return malformed("\"%s\" is not what it should be".formatted(key));
  }

  /**
   * null is a valid string value here; any other type is refused.
   */
  private static String string(Map<String, Object> m, String key) throws StitchProjectException {
    Object v = value(m, key);
    if (v != null && !(v instanceof String)) {
      throw wrongType(key);
    }
    return (String) v;
  }

  /** A number; null is NaN, and the strings "Infinity" and "-Infinity" are the infinities. */
  private static double number(Map<String, Object> m, String key) throws StitchProjectException {
    // Mirrors render: null goes back to NaN and the two strings back to the infinities.
    Object v = value(m, key);
    if (v == null) {
      return Double.NaN;
    } else if ("Infinity".equals(v)) {
      return Double.POSITIVE_INFINITY;
    } else if ("-Infinity".equals(v)) {
      return Double.NEGATIVE_INFINITY;
    } else if (v instanceof Number n) {
      return n.doubleValue();
    }
    throw wrongType(key);
  }

  private static int integer(Map<String, Object> m, String key) throws StitchProjectException {
    // A number is accepted only if it is whole and within int range: 512.0 gives 512, while 512.5
    // and 3e10 are refused. null fails the instanceof and is refused as well.
    if (value(m, key) instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
        && Math.abs(n.doubleValue()) <= Integer.MAX_VALUE) {
      return n.intValue();
    }
    throw wrongType(key);
  }

  private static boolean bool(Map<String, Object> m, String key) throws StitchProjectException {
    // A null or non-boolean value is refused.
    if (value(m, key) instanceof Boolean b) {
      return b;
    }
    throw wrongType(key);
  }

  private static <E extends Enum<E>> E constant(Class<E> type, Map<String, Object> m, String key)
      throws StitchProjectException {
    String name = string(m, key);
    try {
      // The name must match a constant exactly, case included; an unknown name is MALFORMED.
      return name == null ? null : Enum.valueOf(type, name);
    } catch (IllegalArgumentException e) {
      throw wrongType(key);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> nullableObject(Map<String, Object> m, String key)
      throws StitchProjectException {
    Object v = value(m, key);
    // The unchecked cast holds because the parser builds only maps with String keys.
    if (v != null && !(v instanceof Map)) {
      throw wrongType(key);
    }
    return (Map<String, Object>) v;
  }

  private static Map<String, Object> object(Map<String, Object> m, String key)
      throws StitchProjectException {
    Map<String, Object> o = nullableObject(m, key);
    if (o == null) {
      throw wrongType(key);
    }
    return o;
  }

  private static List<?> list(Map<String, Object> m, String key) throws StitchProjectException {
    if (value(m, key) instanceof List<?> l) {
      return l;
    }
    throw wrongType(key);
  }

  /** The list's elements, each an object or null. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> objects(Map<String, Object> m, String key)
      throws StitchProjectException {
    List<?> l = list(m, key);
    // Every element is checked before the unchecked cast, so callers get only maps or nulls.
    for (Object o : l) {
      if (o != null && !(o instanceof Map)) {
        throw wrongType(key);
      }
    }
    return (List<Map<String, Object>>) l;
  }

  private static StitchProjectException malformed(String problem) {
    return new StitchProjectException(StitchProjectException.Kind.MALFORMED,
        "Not a usable stitch project: " + problem);
  }

  /**
   * A strict JSON reader giving maps, lists, strings, numbers (as Double), booleans and nulls. It
   * keeps the text of the top-level "project" value, which the hash covers.
   */
  private static final class Parser {
    private final String text;
    /**
     * at is the reading position in text. depth counts the open objects and arrays, so depth 1
     * means reading inside the top-level object.
     */
    private int at;
    private int depth;
    /**
     * Set when the top-level "project" value is read; it stays null when there is none.
     */
    String projectText;

    Parser(String text) {
      this.text = text;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> document() throws StitchProjectException {
      skipSpace();
      // Requires an object at the top so that the cast below holds.
      if (peek() != '{') {
        throw malformed("it is not a JSON object");
      }
      Map<String, Object> top = (Map<String, Object>) value();
      skipSpace();
      // Whitespace may follow the closing brace; anything else is refused.
      if (at != text.length()) {
        throw malformed("there is more after its end");
      }
      return top;
    }

    private Object value() throws StitchProjectException {
      skipSpace();
      char c = peek();
      if (c == '{') {
        return object();
      } else if (c == '[') {
        return array();
      } else if (c == '"') {
        return string();
      } else if (c == '-' || (c >= '0' && c <= '9')) {
        return number();
      } else if (text.startsWith("true", at)) {
        at += 4;
        return Boolean.TRUE;
      } else if (text.startsWith("false", at)) {
        at += 5;
        return Boolean.FALSE;
      } else if (text.startsWith("null", at)) {
        at += 4;
        return null;
      }
      throw broken();
    }

    private Map<String, Object> object() throws StitchProjectException {
      // enter steps past the brace and raises depth; each return path lowers it again.
      enter();
      Map<String, Object> m = new LinkedHashMap<>();
      skipSpace();
      if (peek() == '}') {
        at++;
        depth--;
        return m;
      }
      while (true) {
        skipSpace();
        if (peek() != '"') {
          throw broken();
        }
        String key = string();
        skipSpace();
        expect(':');
        skipSpace();
        // start is taken after the spaces, so the recorded project text begins at its first
        // character.
        int start = at;
        Object v = value();
        // The nested project value has returned by now, so depth is back to 1. A "project" key
        // inside a deeper object never matches.
        if (depth == 1 && key.equals("project")) {
          projectText = text.substring(start, at);
        }
        // A repeated key is refused, so no value is silently dropped.
        if (m.containsKey(key)) {
          throw malformed("\"%s\" is given twice".formatted(key));
        }
        m.put(key, v);
        skipSpace();
        if (peek() == ',') {
          at++;
        } else {
          expect('}');
          depth--;
          return m;
        }
      }
    }

    private List<Object> array() throws StitchProjectException {
      enter();
      List<Object> l = new ArrayList<>();
      skipSpace();
      if (peek() == ']') {
        at++;
        depth--;
        return l;
      }
      while (true) {
        // An empty element, as in [1,,2], fails in value, because a comma starts no value.
        l.add(value());
        skipSpace();
        if (peek() == ',') {
          at++;
        } else {
          expect(']');
          depth--;
          return l;
        }
      }
    }

    /** Nesting is limited, so a hostile document cannot exhaust the stack. */
    private void enter() throws StitchProjectException {
      at++;
      // The documents this class writes nest seven levels at most: top, project, seams, entry,
      // decision or result, points or pairs, pair.
      if (++depth > 64) {
        throw malformed("it is nested too deeply");
      }
    }

    private String string() throws StitchProjectException {
      // Steps past the opening quote. peek refuses a string that runs to the end of the text.
      at++;
      StringBuilder s = new StringBuilder();
      while (true) {
        char c = peek();
        at++;
        if (c == '"') {
          return s.toString();
        } else if (c < 0x20) {
          throw broken();
        } else if (c != '\\') {
          s.append(c);
          continue;
        }
        char e = peek();
        at++;
        switch (e) {
          case '"', '\\', '/' -> s.append(e);
          case 'b' -> s.append('\b');
          case 'f' -> s.append('\f');
          case 'n' -> s.append('\n');
          case 'r' -> s.append('\r');
          case 't' -> s.append('\t');
          case 'u' -> {
            if (at + 4 > text.length()) {
              throw broken();
            }
            try {
              // Each escape yields one char; a surrogate pair arrives as two escapes and is
              // rebuilt by appending both.
              s.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
            } catch (NumberFormatException x) {
              throw broken();
            }
            at += 4;
          }
          default -> throw broken();
        }
      }
    }

    private Double number() throws StitchProjectException {
      int start = at;
      if (peek() == '-') {
        at++;
      }
      // Scans a generous run of number characters, then the regex enforces JSON's grammar: no
      // leading zero, no bare dot, and digits after any dot or exponent. "01" and "1." are
      // refused.
      while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) {
        at++;
      }
      String n = text.substring(start, at);
      if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
        throw broken();
      }
      // Every number comes back as a Double, integers included, which is why integer() checks that
      // the value is whole.
      return Double.valueOf(n);
    }

    private void expect(char c) throws StitchProjectException {
      if (peek() != c) {
        throw broken();
      }
      at++;
    }

    /** The character at the reading position; an early end is refused. */
    private char peek() throws StitchProjectException {
      if (at >= text.length()) {
        throw malformed("it ends too early");
      }
      return text.charAt(at);
    }

    private void skipSpace() {
      // Only JSON's four whitespace characters are skipped.
      while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
        at++;
      }
    }

    private StitchProjectException broken() {
      // at + 1 gives a one-based position for the message.
      return malformed("it is not valid JSON (at character %d)".formatted(at + 1));
    }
  }
}
