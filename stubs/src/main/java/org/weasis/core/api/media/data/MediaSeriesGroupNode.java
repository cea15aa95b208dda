/*
 * Tags live in a concurrent map; setting null removes the tag, as that map refuses null values.
 */
package org.weasis.core.api.media.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's plain tree node: a patient or a study of the explorer model. */
public class MediaSeriesGroupNode implements MediaSeriesGroup {

  private final String uid;
  private final String label;
  private final Map<TagW, Object> tags = new ConcurrentHashMap<>();

  public MediaSeriesGroupNode(String uid, String label) {
    this.uid = uid;
    this.label = label;
  }

  @Override
  public Object getTagValue(TagW tag) {
    return tags.get(tag);
  }

  @Override
  public void setTag(TagW tag, Object value) {
    if (value == null) {
      tags.remove(tag);
    } else {
      tags.put(tag, value);
    }
  }

  @Override
  public String getUid() {
    return uid;
  }

  @Override
  public String toString() {
    return label;
  }
}
