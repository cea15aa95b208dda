/*
 * Looks up the Make 3D panel's texts by key in this package's resource bundle, loaded once at
 * class initialisation; a key the bundle lacks makes getString throw MissingResourceException.
 */
package com.telrovik.viewer.bones.pipeline;

import java.util.ResourceBundle;

/** The texts of the Make 3D panel, from the {@code messages} bundle of this package. */
final class Messages {
  private static final String BUNDLE_NAME = "com.telrovik.viewer.bones.pipeline.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  static String getString(String key) {
    return RESOURCE_BUNDLE.getString(key);
  }
}
