package org.weasis.core.ui.editor.image;

/**
 * Stand-in for the host's view export handler; only its footer setting: on unless the system
 * property {@code telrovik.footer} is {@code false}.
 */
public final class ViewTransferHandler {

  private ViewTransferHandler() {}

  public static boolean isFooterEnabled() {
    return !"false".equalsIgnoreCase(System.getProperty("telrovik.footer", "true")); // NON-NLS
  }
}
