/*
 * One window of a LeapArray: its length, its start time and the statistic it holds.
 */
package org.galraria.helloservice.service.qps;

public class WindowWrap<T> {
    private final long windowLengthInMs;
    private long windowStart;
    private final T value;

    public WindowWrap(long windowLengthInMs, long windowStart, T value) {
        this.windowLengthInMs = windowLengthInMs;
        this.windowStart = windowStart;
        this.value = value;
    }

    public long windowStart() {
        return windowStart;
    }

    public T value() {
        return value;
    }

    /**
     * Moves the window to a new start; the caller resets the value.
     */
    public void resetTo(long startTime) {
        this.windowStart = startTime;
    }
}
