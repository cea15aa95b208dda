/*
 * The Weasis interface declares many more members than these three.
 */
package org.weasis.core.api.media.data;

/** Stand-in for the host's explorer tree node (patient, study or series). */
public interface MediaSeriesGroup {

  Object getTagValue(TagW tag);

  void setTag(TagW tag, Object value);

  /** The UID (or patient id) that keys the node in the tree. */
  String getUid();
}
