package com.telrovik.viewer.bones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One {@link GrowSession} per series UID.
 *
 * <p>
 * A new series object under a known UID keeps the existing session and replaces the stored series; sessions whose
 * series is closed can be released.
 *
 * @param <S> the series object handle
 */
final class BoneSessions<S> {

    private record Entry<S>(GrowSession session, S series) {
    }

    private final Map<String, Entry<S>> bySeriesUID = new HashMap<>();

    /**
     * @param seriesUID the series identity
     * @param series this instance of it
     * @return the session for the series, created if there was none
     */
    GrowSession of(String seriesUID, S series) {
        Entry<S> entry = bySeriesUID.get(seriesUID);
        // Series are compared by reference, so a new object under a known UID replaces the stored
        // one but keeps its session.
        if (entry == null || entry.series() != series) {
            GrowSession session = entry == null ? new GrowSession(seriesUID) : entry.session();
            entry = new Entry<>(session, series);
            bySeriesUID.put(seriesUID, entry);
        }
        return entry.session();
    }

    /** @return {@code true} while the table holds the session */
    boolean holds(GrowSession session) {
        // This compares sessions by reference and scans every entry.
        return bySeriesUID.values().stream().anyMatch(entry -> entry.session() == session);
    }

    /** @return how many series the table holds */
    int size() {
        return bySeriesUID.size();
    }

    /**
     * Drops every session whose series is closed.
     *
     * @param closed whether the series is closed
     * @return the released sessions
     */
    List<GrowSession> releaseIf(Predicate<S> closed) {
        List<GrowSession> released = new ArrayList<>();
        Iterator<Entry<S>> it = bySeriesUID.values().iterator();
        while (it.hasNext()) {
            Entry<S> entry = it.next();
            if (closed.test(entry.series())) {
                released.add(entry.session());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // values are being walked.
                it.remove();
            }
        }
        return released;
    }
}
