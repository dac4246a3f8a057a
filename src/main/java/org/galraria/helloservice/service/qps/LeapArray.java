/*
 * A ring of sampleCount windows that together cover intervalInMs. A time falls into the window
 * whose start is the time rounded down to the window length, kept in the slot that the number of
 * whole windows since the epoch gives modulo the ring size. Subclasses make and reset the windows;
 * updateLock guards a reset.
 */
package org.galraria.helloservice.service.qps;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

public abstract class LeapArray<T> {
    protected final int windowLengthInMs;
    protected final AtomicReferenceArray<WindowWrap<T>> array;
    protected final ReentrantLock updateLock = new ReentrantLock();

    /**
     * For example, 10 samples over 1000 ms give windows of 100 ms.
     */
    public LeapArray(int sampleCount, int intervalInMs) {
        this.windowLengthInMs = intervalInMs / sampleCount;
        this.array = new AtomicReferenceArray<>(sampleCount);
    }

    public abstract T newEmptyBucket(long time);

    protected abstract WindowWrap<T> resetWindowTo(WindowWrap<T> windowWrap, long startTime);

    public abstract WindowWrap<T> currentWindow();

    public abstract WindowWrap<T> currentWindow(long timeMillis);

    /**
     * With 100 ms windows in a ring of 10, time 1250 falls in slot 2.
     */
    protected int calculateTimeIdx(long timeMillis) {
        return (int) ((timeMillis / windowLengthInMs) % array.length());
    }

    /**
     * With 100 ms windows, time 1250 falls in the window that starts at 1200.
     */
    protected long calculateWindowStart(long timeMillis) {
        return timeMillis - timeMillis % windowLengthInMs;
    }
}
