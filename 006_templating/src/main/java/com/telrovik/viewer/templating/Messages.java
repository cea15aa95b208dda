package com.telrovik.viewer.templating;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The texts of the templating plug-in, from messages.properties in this package. */
public class Messages {

  private static final String BUNDLE_NAME = "com.telrovik.viewer.templating.messages";
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  /** The text for the key, or the key between exclamation marks when it has none. */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
