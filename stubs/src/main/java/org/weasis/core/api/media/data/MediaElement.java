/*
 * Keeps just the reader and the frame key, far less than the Weasis element holds.
 */
package org.weasis.core.api.media.data;

/** Stand-in for the host's media element: one image (or frame) read by a media reader. */
public class MediaElement {

  protected final MediaReader mediaIO;
  protected final Object key;

  public MediaElement(MediaReader mediaIO, Object key) {
    this.mediaIO = mediaIO;
    this.key = key;
  }

  public MediaReader getMediaReader() {
    return mediaIO;
  }

  /** The frame index within the file (0 for a single-frame file). */
  public Object getKey() {
    return key;
  }

  @Override
  public String toString() {
    return String.valueOf(mediaIO == null ? null : mediaIO.getUri()) + " [" + key + "]";
  }
}
