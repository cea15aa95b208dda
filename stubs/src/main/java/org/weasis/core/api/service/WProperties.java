/*
 * Every setProperty, putBooleanProperty included, rewrites the whole file; read and write failures
 * are only logged. load fills the map through put, so loading writes nothing back.
 */
package org.weasis.core.api.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's preferences. When made on a file, it is read from it and written back
 * on every change.
 */
public class WProperties extends Properties {

  private static final Logger LOGGER = LoggerFactory.getLogger(WProperties.class);

  private final transient Path file;

  public WProperties() {
    this(null);
  }

  public WProperties(Path file) {
    this.file = file;
    if (file != null && Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        load(in);
      } catch (IOException e) {
        LOGGER.warn("Cannot read the preferences {}", file, e);
      }
    }
  }

  @Override
  public synchronized Object setProperty(String key, String value) {
    Object old = super.setProperty(key, value);
    save();
    return old;
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public void putBooleanProperty(String key, boolean value) {
    setProperty(key, Boolean.toString(value));
  }

  private synchronized void save() {
    if (file == null) {
      return;
    }
    try {
      Files.createDirectories(file.getParent());
      try (OutputStream out = Files.newOutputStream(file)) {
        store(out, null);
      }
    } catch (IOException e) {
      LOGGER.warn("Cannot write the preferences {}", file, e);
    }
  }
}
