/*
 * Keeps process-wide static state: one study per key, with a later put replacing it, and a list of
 * warning functions that warningsFor calls in order, skipping null answers.
 */
package org.weasis.core.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the host's record of unsaved temporary work: the study of each entry by key, and
 * the functions asked for warnings before series close.
 */
public final class TemporaryWork {

  /** The study of each unsaved work, by key. */
  private static final Map<String, String> WORK = new ConcurrentHashMap<>();
  private static final List<Function<Set<String>, List<String>>> SERIES_WORK =
      new CopyOnWriteArrayList<>();

  private TemporaryWork() {}

  /** A function told the series UIDs about to close, answering a warning for each unsaved work. */
  public static void addSeriesWork(Function<Set<String>, List<String>> work) {
    SERIES_WORK.add(work);
  }

  /** Records unsaved work of the study; the description is not kept. */
  public static void put(String key, String studyUID, String description) {
    WORK.put(key, studyUID);
  }

  public static void remove(String key) {
    WORK.remove(key);
  }

  public static Optional<String> studyOf(String key) {
    return Optional.ofNullable(WORK.get(key));
  }

  /** The warnings of the registered functions for these series. */
  public static List<String> warningsFor(Set<String> seriesUIDs) {
    List<String> warnings = new ArrayList<>();
    for (Function<Set<String>, List<String>> work : SERIES_WORK) {
      List<String> some = work.apply(seriesUIDs);
      if (some != null) {
        warnings.addAll(some);
      }
    }
    return warnings;
  }
}
