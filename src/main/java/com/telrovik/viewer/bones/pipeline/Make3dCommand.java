package com.telrovik.viewer.bones.pipeline;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The argument list handed to {@code make_3d.sh}.
 *
 * <p>Pure logic with no Swing or process handling in it.
 */
public record Make3dCommand(
  Path script,
  Path ctFolder,
  Path outFolder,
  String region,
  String label,
  boolean keepName) {

  /**
   * Also fills the region combo box, so every choice there passes the check below.
   */
  public static final List<String> REGIONS = List.of("hip", "shoulder", "spine");

  public Make3dCommand {
    Objects.requireNonNull(script);
    Objects.requireNonNull(ctFolder);
    Objects.requireNonNull(outFolder);
    if (!REGIONS.contains(region)) {
      throw new IllegalArgumentException("Unknown region: " + region);
    }
    // The label is passed to the script as a command-line argument.
    if (label == null || !label.matches("[A-Za-z0-9_-]{1,40}")) {
      throw new IllegalArgumentException("The case code may only use letters, digits, - and _");
    }
  }

  /** REGION-yyMMdd-HHmm, used both as the folder name and as {@code --label}. */
  public static String codeFor(String region, LocalDateTime when) {
    // Minute resolution: two runs for the same region within one minute get the same code.
    return region.toUpperCase(Locale.ROOT) + "-"
      + when.format(DateTimeFormatter.ofPattern("yyMMdd-HHmm"));
  }

  /** {@code --keep-identity} is emitted if and only if {@link #keepName} is set. */
  public List<String> arguments() {
    // The script is run through bash, so it need not be executable. ProcessBuilder receives a
    // list, so no shell splits or expands the label.
    List<String> args = new ArrayList<>();
    args.add("/bin/bash");
    args.add(script.toString());
    args.add(ctFolder.toString());
    args.add("--label");
    args.add(label);
    args.add("--region");
    args.add(region);
    args.add("--series");
    args.add("best");
    args.add("--out-dicom");
    args.add(outFolder.toString());
    if (keepName) {
      args.add("--keep-identity");
    }
    return args;
  }
}
