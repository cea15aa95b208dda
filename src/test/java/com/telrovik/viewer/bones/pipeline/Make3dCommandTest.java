/*
 * Checks how the Make 3D command line is assembled and which inputs the constructor refuses.
 * codeFor makes the run code, which is passed to the constructor with the region, the paths and
 * the identity flag. arguments() then lists the bash invocation.
 */
package com.telrovik.viewer.bones.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import org.junit.jupiter.api.Test;

class Make3dCommandTest {

  private static final Path SCRIPT = Path.of("/opt/pipeline/make_3d.sh");
  private static final Path CT = Path.of("/tmp/make3d/HIP-250314-0905/ct");
  private static final Path OUT = Path.of("/tmp/make3d/HIP-250314-0905/out");

  @Test
  void runsTheScriptThroughBashWithTheCodeOfTheRun() {
    // The code is the upper-cased region, then a two-digit year, month and day, then the hour and
    // minute. 59 seconds past the minute does not round up, so seconds are dropped.
    String code = Make3dCommand.codeFor("hip", LocalDateTime.of(2025, 3, 14, 9, 5, 59));
    assertEquals("HIP-250314-0905", code);

    List<String> args = new Make3dCommand(SCRIPT, CT, OUT, "hip", code, true).arguments();

    assertEquals(List.of("/bin/bash", SCRIPT.toString(), CT.toString(), "--label", code,
        "--region", "hip", "--series", "best", "--out-dicom", OUT.toString(), "--keep-identity"),
        args);
    // Without the flag, the identity option is left out entirely.
    assertFalse(new Make3dCommand(SCRIPT, CT, OUT, "hip", code, false).arguments()
        .contains("--keep-identity"));
  }

  @Test
  void refusesACaseCodeTheScriptCouldMisreadAndARegionItDoesNotKnow() {
    // A case code containing spaces and a semicolon is refused when the command is constructed.
    assertThrows(IllegalArgumentException.class,
        () -> new Make3dCommand(SCRIPT, CT, OUT, "hip", "HIP 1; rm -rf /", true));
    // Only known regions are accepted, so knee is refused even with a well-formed code.
    assertThrows(IllegalArgumentException.class,
        () -> new Make3dCommand(SCRIPT, CT, OUT, "knee", "KNEE-250314-0905", true));
  }
}
