package org.weasis.core.util;

/** Stand-in for the host's string helpers. */
public final class StringUtil {

  private StringUtil() {}

  public static boolean hasText(String text) {
    return text != null && !text.isBlank();
  }
}
