/*
 * Checks that a stitch project survives StitchProjectIO's byte form and that read() refuses bad
 * documents with the right kind. project() builds one fully filled project and is shared, with the
 * id constants, by StitchProjectsTest, so both files work on the same document. The round trip
 * must give back an equal project and, written again, the very same bytes. The refusal test edits
 * the written text in four ways, one for each refusal kind.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class StitchProjectIOTest {
  /**
   * The ids are well-formed UUID strings; the last refusal case depends on a project id that is
   * not one making read() report MALFORMED.
   */
  static final String PROJECT = "11111111-1111-4111-8111-111111111111";
  static final String V1 = "22222222-2222-4222-8222-222222222222";
  static final String V2 = "33333333-3333-4333-8333-333333333333";
  static final String STUDY = "1.2.3";

  /** A project that passes check(), with NaN measurements, a moved refinement and quoted text. */
  static StitchProject project(String projectId, String versionId, String parentVersionId) {
    // A negative zero and a very small value sit among the pairs, so the equality check after
    // reading back covers how such numbers are written.
    List<Rigid.Pair> pairs = List.of(new Rigid.Pair(10.5, 20.25, 11, 320.125),
        new Rigid.Pair(-0.0, 1e-9, 2, 3));
    // Several measurements are NaN and must come back as NaN for the projects to be equal; the
    // notes hold quotes, a backslash and a non-ASCII degree sign, which the written form must
    // escape and restore.
    Seam seam = new Seam(new Rigid(0.0012, 1.5, 280.75), Seam.Method.SEMI_AUTOMATIC,
        Seam.Status.CHECK, Double.NaN, Double.NaN, Double.NaN, 1.0003, 0.42, Double.NaN, pairs,
        List.of("moved \"by hand\" \\ 0.3\u00b0", "semi-automatic seam, not reviewed"));
    // The start and result rigids differ, giving the moved refinement named in the comment above.
    SeamRecipe recipe = new SeamRecipe(SeamRecipe.Kind.REFINE, true, SeamMatcher.Band.WHOLE,
        new Rigid(0, 0, 280), List.of(), new Rigid(0.0012, 1.5, 280.75));
    // The timestamp has microseconds, so the written form must keep sub-millisecond precision for
    // equality to hold.
    return new StitchProject(projectId, versionId, parentVersionId,
        Instant.parse("2024-05-06T07:08:09.123456Z"), "test stitch 1", STUDY,
        List.of(source("1.2.3.1", "a"), source("1.2.3.2", "b")),
        new Stitch.Choices("AP", "standing", Stitch.Leg.BOTH, SeamMatcher.Band.RIGHT_HALF),
        List.of(new StitchProject.SeamEntry(recipe, Double.NaN, seam,
            new Cut.Row(300.5, "cut at the joint", true))),
        StitchProject.Blending.current(),
        new StitchProject.Output("0", "0", false, 0.15, 2000, 5000));
  }

  private static StitchProject.Source source(String uid, String hash) {
    // The two sources differ only in uid and in a 64-character hash made by repeating one letter.
    return new StitchProject.Source(uid, "1.2.840.10008.5.1.4.1.1.1.1", "1.2.3.9", 1, 2000, 2500,
        false, 0.15, 0.15, Spacing.Basis.PIXEL_SPACING, hash.repeat(64));
  }

  /**
   * Encodes the text as UTF-8, reads it, and returns the kind of the StitchProjectException; the
   * test fails if read() does not throw one.
   */
  private static StitchProjectException.Kind refusal(String document) {
    return assertThrows(StitchProjectException.class,
        () -> StitchProjectIO.read(document.getBytes(StandardCharsets.UTF_8))).kind();
  }

  @Test
  void writesTheSameBytesAndReadsBackAnEqualProject() throws IOException {
    StitchProject p = project(PROJECT, V1, null);
    byte[] document = StitchProjectIO.write(p);
    StitchProject back = StitchProjectIO.read(document);
    assertEquals(p, back);
    // Writing the read-back project must reproduce every byte, so write() has to be deterministic
    // in field order and number formatting.
    assertArrayEquals(document, StitchProjectIO.write(back));
  }

  @Test
  void refusesBrokenOtherVersionDamagedAndUnusableDocuments() throws IOException {
    // The document is handled as a string so that each refusal case can be made by plain text
    // replacement.
    String document = new String(StitchProjectIO.write(project(PROJECT, V1, null)),
        StandardCharsets.US_ASCII);
    // The first 200 characters alone are incomplete text, which is reported as MALFORMED and not
    // as DAMAGED.
    assertEquals(StitchProjectException.Kind.MALFORMED, refusal(document.substring(0, 200)));
    // Only the schema version number changes, and the expected kind is UNSUPPORTED_VERSION even
    // though the text was edited.
    assertEquals(StitchProjectException.Kind.UNSUPPORTED_VERSION,
        refusal(document.replace("\"schemaVersion\":1", "\"schemaVersion\":2")));
    // Edited after saving: the project no longer matches its hash.
    assertEquals(StitchProjectException.Kind.DAMAGED,
        refusal(document.replace("\"standing\"", "\"supine\"")));
    // Intact, but not a usable project: read() checks it.
    assertEquals(StitchProjectException.Kind.MALFORMED, refusal(new String(
        StitchProjectIO.write(project("not-a-uuid", V1, null)), StandardCharsets.US_ASCII)));
  }
}
