package com.telrovik.viewer.bones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/// The grow sessions of the open CTs, kept by the `SeriesInstanceUID` of the CT, each beside the
/// presentation of the CT it was last asked for. Holds no UI state and needs no particular thread
///
/// @param <S> the presentation of the CT, compared by identity in [#of] and otherwise only passed
///             to the predicate of [#releaseIf]
final class BoneSessions<S> {

    /// A session and the presentation of the CT it was last asked for
    private record Entry<S>(GrowSession session, S series) {
    }

    /**
     * A plain HashMap: one instance must not be used from two threads at once.
     */
    private final Map<String, Entry<S>> bySeriesUID = new HashMap<>();

    /// The session of the CT of number `seriesUID`, created when there is none. When asked with
    /// another presentation than before, the same session is kept and bound to the new one
    GrowSession of(String seriesUID, S series) {
        Entry<S> entry = bySeriesUID.get(seriesUID);
        // Compared by identity: an equal but different presentation object counts as a new one and
        // rebinds the entry.
        if (entry == null || entry.series() != series) {
            // The existing session is kept, so its state survives a change of presentation.
            GrowSession session = entry == null ? new GrowSession(seriesUID) : entry.session();
            entry = new Entry<>(session, series);
            bySeriesUID.put(seriesUID, entry);
        }
        return entry.session();
    }

    /// The session whose segmentation series has the number `segSeriesUID`
    Optional<GrowSession> writing(String segSeriesUID) {
        // Iteration order of the map is not fixed, so this relies on at most one session per
        // segmentation series.
        return bySeriesUID.values().stream().map(Entry::session)
            .filter(s -> s.segSeriesUID().equals(segSeriesUID)).findFirst();
    }

    /// The session of the CT of number `ctSeriesUID`, when there is one
    Optional<GrowSession> ofCt(String ctSeriesUID) {
        return Optional.ofNullable(bySeriesUID.get(ctSeriesUID)).map(Entry::session);
    }

    /// Whether `session` is one of the sessions held here
    boolean holds(GrowSession session) {
        for (Entry<S> entry : bySeriesUID.values()) {
            if (entry.session() == session) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return bySeriesUID.size();
    }

    /// Removes and returns the sessions of the CTs for which `closed` answers `true`
    ///
    /// @param closed whether the CT of a presentation has closed
    List<GrowSession> releaseIf(Predicate<S> closed) {
        List<GrowSession> released = new ArrayList<>();
        Iterator<Entry<S>> it = bySeriesUID.values().iterator();
        while (it.hasNext()) {
            Entry<S> entry = it.next();
            if (closed.test(entry.series())) {
                released.add(entry.session());
                // Removal through the iterator avoids a ConcurrentModificationException on the
                // values view.
                it.remove();
            }
        }
        return released;
    }
}
