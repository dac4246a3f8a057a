/*
 * Keeps a ring of time-sliced MetricBucket windows for one service and inspects each window just
 * before it is reused for a later time. currentWindow maps a timestamp to a slot in one of three
 * ways: it creates the slot with a CAS if it is empty, returns it if it already covers that time,
 * or resets it if it belongs to an earlier cycle. Resets happen under the inherited updateLock.
 * Before a reset, a window of type "sample" whose success ratio is below 0.9 triggers
 * faultSimulation.recovery with that window's start time. The slot arithmetic, the array and the
 * lock all come from LeapArray.
 */
package org.galraria.helloservice.service.qps;

import org.galraria.helloservice.entity.FaultSimulation;
import org.galraria.helloservice.service.util.TimeUtil;

public class BucketLeapArray extends LeapArray<MetricBucket> {

    /**
     * type is compared against "sample" on every reset, so any other value turns the recovery
     * check off. A null type throws at the first reset. serviceName appears only in the recovery
     * log line, and faultSimulation is needed only for the "sample" type.
     */
    public BucketLeapArray(int sampleCount, int intervalInMs,String serviceName,String type,FaultSimulation faultSimulation) {
        super(sampleCount, intervalInMs);
        this.serviceName=serviceName;
        this.type=type;
        this.faultSimulation=faultSimulation;
    }

    @Override
    public MetricBucket newEmptyBucket(long time) {
        return new MetricBucket();
    }


    private String serviceName;
    private String type;
    private FaultSimulation faultSimulation;

    @Override
    protected WindowWrap<MetricBucket> resetWindowTo(WindowWrap<MetricBucket> w, long startTime) {
        w.resetTo(startTime);
        w.value().reset();
        return w;
    }

    @Override
    public WindowWrap<MetricBucket> currentWindow() {
        // Reads time from TimeUtil, so windows follow that clock rather than System time directly.
        return currentWindow(TimeUtil.currentTimeMillis());
    }

    @Override
    public WindowWrap<MetricBucket> currentWindow(long timeMillis) {
        // Negative timestamps get null rather than a window, so callers must be ready for null.
        if (timeMillis < 0) {
            return null;
        }

        // idx and windowStart are computed once and reused by every pass of the retry loop below,
        // so a thread that yields still targets the same slot and start time.
        int idx = calculateTimeIdx(timeMillis);
        // Calculate current bucket start time.
        long windowStart = calculateWindowStart(timeMillis);

        /*
         * Get bucket item at given time from the array.
         *
         * (1) Bucket is absent, then just create a new bucket and CAS update to circular array.
         * (2) Bucket is up-to-date, then just return the bucket.
         * (3) Bucket is deprecated, then reset current bucket.
         */
        while (true) {
            WindowWrap<MetricBucket> old = array.get(idx);
            if (old == null) {
                /*
                 *     B0       B1      B2    NULL      B4
                 * ||_______|_______|_______|_______|_______||___
                 * 200     400     600     800     1000    1200  timestamp
                 *                             ^
                 *                          time=888
                 *            bucket is empty, so create new and update
                 *
                 * If the old bucket is absent, then we create a new bucket at {@code windowStart},
                 * then try to update circular array via a CAS operation. Only one thread can
                 * succeed to update, while other threads yield its time slice.
                 */
                WindowWrap<MetricBucket> window = new WindowWrap<MetricBucket>(windowLengthInMs, windowStart,
                    newEmptyBucket(timeMillis));
                // Only one of several threads racing on an empty slot installs its wrap. The
                // others loop, see the installed wrap, and take the up-to-date branch.
                if (array.compareAndSet(idx, null, window)) {
                    // Successfully updated, return the created bucket.
                    return window;
                } else {
                    // Contention failed, the thread will yield its time slice to wait for bucket available.
                    Thread.yield();
                }
            } else if (windowStart == old.windowStart()) {
                /*
                 *     B0       B1      B2     B3      B4
                 * ||_______|_______|_______|_______|_______||___
                 * 200     400     600     800     1000    1200  timestamp
                 *                             ^
                 *                          time=888
                 *            startTime of Bucket 3: 800, so it's up-to-date
                 *
                 * If current {@code windowStart} is equal to the start timestamp of old bucket,
                 * that means the time is within the bucket, so directly return the bucket.
                 */
                return old;
            } else if (windowStart > old.windowStart()) {
                /*
                 *   (old)
                 *             B0       B1      B2    NULL      B4
                 * |_______||_______|_______|_______|_______|_______||___
                 * ...    1200     1400    1600    1800    2000    2200  timestamp
                 *                              ^
                 *                           time=1676
                 *          startTime of Bucket 2: 400, deprecated, should be reset
                 *
                 * If the start timestamp of old bucket is behind provided time, that means
                 * the bucket is deprecated. We have to reset the bucket to current {@code windowStart}.
                 * Note that the reset and clean-up operations are hard to be atomic,
                 * so we need a update lock to guarantee the correctness of bucket update.
                 *
                 * The update lock is conditional (tiny scope) and will take effect only when
                 * bucket is deprecated, so in most cases it won't lead to performance loss.
                 */
                if (updateLock.tryLock()) {
                    System.out.println(new StringBuilder().append(windowStart).append(",").append(old.windowStart()).toString());

                    // The counters are read before resetWindowTo clears the bucket. After the
                    // reset they would describe the new window instead of the one being discarded.
                    long success = old.value().success();
                    long exception = old.value().exception();
                    // This is the start time of the old window, and it is the time point passed to
                    // recovery.
                    long endTime = old.windowStart();

                    // Example: with 8 successes and 2 exceptions the ratio is 0.8 < 0.9, so
                    // recovery runs; with 9 and 1 the ratio is exactly 0.9, so it does not. An
                    // empty window (0 and 0) is excluded, which also avoids dividing by zero.
                    try {
                        // A sampled window whose success rate dropped below 0.9 triggers recovery.
                        if(type.equals("sample")&&(success+exception)!=0&&(success*1.0/(success+exception))<0.9){
                            System.out.println(success);
                            System.out.println(exception);
                            try {
                                System.out.println(new StringBuilder().append("Recovery occurs at ").append(endTime).append(" of ").append(serviceName).toString());
                                faultSimulation.recovery(endTime);
                            } catch (Exception e) {
                                // If recovery throws, the exception is rethrown unchecked before
                                // resetWindowTo runs. The slot then keeps its old start time, so
                                // the next call reaches this branch again and can trigger recovery
                                // a second time.
                                throw new RuntimeException(e);
                            }
                        }

                        return resetWindowTo(old, windowStart);
                    } finally {
                        // Unlocking in finally releases the lock even when recovery throws, so
                        // other threads waiting on this slot are not stuck.
                        updateLock.unlock();
                    }
                } else {
                    // Contention failed, the thread will yield its time slice to wait for bucket available.
                    Thread.yield();
                }
            } else if (windowStart < old.windowStart()) {
                // Should not go through here, as the provided time is already behind.
                return new WindowWrap<MetricBucket>(windowLengthInMs, windowStart, newEmptyBucket(timeMillis));
            }
        }
    }

}
