/*
 * Names the three per-time-unit statistics: exception count, success count and response time.
 */
package org.galraria.helloservice.service.qps;

public enum MetricEvent {
    /*
     * Stands for the exception statistic of unit time.
     */
    EXCEPTION,
    /**
     * Stands for the successfully handle statistic of unit time.
     */
    SUCCESS,

    /**
     * rt
     */
    RT,
}
