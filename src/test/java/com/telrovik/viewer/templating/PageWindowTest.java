/*
 * Checks PageWindow.command, which picks a browser to open the page as an app window from the OS
 * name, the environment and an executable test, all passed in. Edge under ProgramFiles wins when
 * both browsers are found, Chrome under LOCALAPPDATA is the next choice, and the result is null
 * when neither is found or the OS is not Windows.
 */
package com.telrovik.viewer.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PageWindowTest {

  private static final URI PAGE = URI.create("http://127.0.0.1:1/index.html?token=t");

  @Test
  void commandChoice() {
    String edge = "C:\\PF\\Microsoft\\Edge\\Application\\msedge.exe";
    String chrome = "C:\\Local\\Google\\Chrome\\Application\\chrome.exe";
    // ProgramFiles(x86) holds only a blank, so the expected paths come from ProgramFiles and
    // LOCALAPPDATA alone.
    Map<String, String> env =
        Map.of("ProgramFiles(x86)", " ", "ProgramFiles", "C:\\PF", "LOCALAPPDATA", "C:\\Local");

    assertEquals(List.of(edge, "--app=" + PAGE),
        PageWindow.command("Windows 11", PAGE, env, executable(chrome, edge)));
    assertEquals(List.of(chrome, "--app=" + PAGE),
        PageWindow.command("Windows 11", PAGE, env, executable(chrome)));
    assertNull(PageWindow.command("Windows 11", PAGE, env, executable()));
    // On Linux the answer is null even though every path counts as executable.
    assertNull(PageWindow.command("Linux", PAGE, env, path -> true));
  }

  private static java.util.function.Predicate<Path> executable(String... paths) {
    // Paths are compared as strings, so the expected paths must match exactly the strings command
    // builds.
    return path -> Set.of(paths).contains(path.toString());
  }
}
