package com.telrovik.viewer.templating;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.util.GuiUtils;

/**
 * Opens the templating page as an app window, with no tabs. A Chromium browser is asked for app
 * mode. Anything that is not there, or that cannot be started, gets the default browser instead.
 * {@link #command} takes the environment and the executable test as arguments, so the decision can
 * be tested without starting a browser.
 */
final class PageWindow {

  private static final Logger LOGGER = LoggerFactory.getLogger(PageWindow.class);

  private PageWindow() {}

  /** One search, in order: a Chromium it finds is asked for an app window; null if none is found. */
  static List<String> command(String osName, URI page, Map<String, String> env,
      Predicate<Path> executable) {
    for (String browser : candidates(osName, env)) {
      if (executable.test(Path.of(browser))) {
        return List.of(browser, "--app=" + page);
      }
    }
    return null;
  }

  static void open(Component parent, URI page) {
    // If os.name is unset it becomes "", which yields no candidates and so the default browser.
    List<String> command = command(System.getProperty("os.name", ""), page, System.getenv(),
        Files::isExecutable);
    if (command != null) {
      try {
        // Output and errors are discarded so the browser never writes into a pipe nobody reads.
        new ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        // The process is not waited for. A browser that starts and then fails is not noticed, and
        // there is no fallback.
        return;
      } catch (IOException e) {
        LOGGER.warn("Cannot open the page in its own window, using the default browser", e);
      }
    }
    GuiUtils.openInDefaultBrowser(parent, page);
  }

  private static List<String> candidates(String osName, Map<String, String> env) {
    String os = osName.toLowerCase(Locale.ROOT);
    List<String> found = new ArrayList<>();
    if (os.startsWith("windows")) {
      String edge = "\\Microsoft\\Edge\\Application\\msedge.exe";
      String chrome = "\\Google\\Chrome\\Application\\chrome.exe";
      for (String tail : List.of(edge, chrome)) {
        for (String root : List.of("ProgramFiles(x86)", "ProgramFiles", "LOCALAPPDATA")) {
          String dir = env.get(root);
          // Unset or blank variables are skipped rather than producing a relative path.
          if (dir != null && !dir.isBlank()) {
            found.add(dir + tail);
          }
        }
      }
    } else if (os.contains("mac")) {
      found.add("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge");
      found.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
    }
    return found;
  }
}
