/*
 * Looks up the plug-in's texts by key in this package's messages bundle, loaded once when the
 * class is first used; an unknown key throws MissingResourceException.
 */
package com.telrovik.viewer.templating;

import java.util.ResourceBundle;

/** The texts of the templating plug-in, from the {@code messages} bundle of this package. */
final class Messages {
  private static final String BUNDLE_NAME = "com.telrovik.viewer.templating.messages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  static String getString(String key) {
    return RESOURCE_BUNDLE.getString(key);
  }
}
