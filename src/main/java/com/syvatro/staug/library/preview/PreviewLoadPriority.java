package com.syvatro.staug.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Priority of one preview request. A lower compareTo value is more urgent: first by reason (covers
 * in view before memory prefetch before disk prefetch), then by the order the priorities were
 * handed out, earliest first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /**
     * Declared from the most to the least urgent.
     */
    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    private final LoadReason _reason;
    private final long _sequence;

    /**
     * Package private, so code outside this package gets priorities only from a generator.
     */
    PreviewLoadPriority(LoadReason reason, long sequence) {
        _reason = reason;
        _sequence = sequence;
    }

    @Override
    public int compareTo(PreviewLoadPriority other) {
        // Enum compareTo follows declaration order, so IN_VIEW ranks before both prefetch reasons
        // whatever the sequences.
        int result = _reason.compareTo(other._reason);
        if (result == 0) {
            // Compared explicitly rather than by subtraction, which could overflow the int result
            // for sequences far apart.
            result = _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return _reason + "#" + _sequence;
    }

    /**
     * Hands out priorities for one reason. Safe to share between threads; the sequence is shared by
     * every generator, so priorities from a newer generator rank behind older ones.
     */
    public static class PreviewLoadPriorityGenerator {
        private static final AtomicLong _nextSequence = new AtomicLong(0);

        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, _nextSequence.getAndIncrement());
        }
    }
}
