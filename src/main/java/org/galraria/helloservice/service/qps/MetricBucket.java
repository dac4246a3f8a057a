/*
 * The statistics of one window: one counter for each kind that MetricEvent names.
 */
package org.galraria.helloservice.service.qps;

import java.util.concurrent.atomic.LongAdder;

public class MetricBucket {
    /**
     * One LongAdder per MetricEvent constant, found by the constant's ordinal, so a new constant
     * gets its own counter with no other change.
     */
    private final LongAdder[] counters = new LongAdder[MetricEvent.values().length];

    public MetricBucket() {
        for (int i = 0; i < counters.length; i++) {
            // Every slot is filled here, so add and the readers never meet a null counter.
            counters[i] = new LongAdder();
        }
    }

    public void add(MetricEvent event, long n) {
        // LongAdder lets many threads add at once without a lock.
        counters[event.ordinal()].add(n);
    }

    public long success() {
        return counters[MetricEvent.SUCCESS.ordinal()].sum();
    }

    public long exception() {
        return counters[MetricEvent.EXCEPTION.ordinal()].sum();
    }

    public long rt() {
        return counters[MetricEvent.RT.ordinal()].sum();
    }

    /**
     * Zeros the counters in place, so the same bucket can serve a window that has been moved to a
     * new start.
     */
    public void reset() {
        for (LongAdder counter : counters) {
            counter.reset();
        }
    }
}
