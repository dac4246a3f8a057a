/*
 * Read and write contract for a sliding-window request metric. It exposes counters for successful
 * calls, exceptions and total response time, along with the minimal RT and a snapshot of the
 * window's MetricBucket array. It also gives the window length in seconds, the sample count, and
 * the start time both as a SQL Timestamp and as epoch milliseconds.
 */
package org.galraria.helloservice.service.qps;

import java.sql.Timestamp;

public interface Metric {

    /**
     * Get total amount of successful calls.
     *
     * @return total amount of successful calls
     */
    long success();

    /**
     * Get total amount of exceptions when calling resources.
     *
     * @return total amount of exceptions
     */
    long exception();

    /**
     * RT
     * @return total response rt
     */
    long rt();

    /**
     * Get minimal response time.
     *
     * @return minimal response time
     */
    long minRt();

    /**
     * Get buckets from the metric.
     *
     * @return buckets of the sliding window
     */
    MetricBucket[] buckets();

    /**
     * Add exception count.
     *
     * @param n count to add
     */
    void addException(int n);

    /**
     * Add success count.
     *
     * @param n count to add
     */
    void addSuccess(int n);

    /**
     * Add response time.
     *
     * @param rt response time
     */
    void addRT(long rt);

    /**
     * Get window interval in seconds.
     *
     * @return window interval in seconds
     */
    double getWindowIntervalInSec();

    int getSampleCount();

    Timestamp getStartTime();

    long getStartTimeInMills();

}
