package org.weasis.core.api.media.data;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in for the host's series: its images in order, and its tags. */
public interface MediaSeries<E extends MediaElement> extends MediaSeriesGroup {

  /** The images passing the filter (all when null), sorted (series order when null). */
  List<E> getMedias(Predicate<? super E> filter, Comparator<? super E> sort);

  /** The number of images passing the filter (all when null). */
  int size(Predicate<? super E> filter);
}
