/*
 * Immutable record of one service's call count, failure count and fault rate at a point in time;
 * the fields are set once, and the class declares no getters.
 */
package org.galraria.helloservice.entity;

public class PatternPoint {

    private final String serviceName;
    private final long time;
    private final long count;
    private final long failureCount;
    private final double faultRate;
    public PatternPoint(String serviceName, long time, long count, long failureCount, double faultRate){
        this.serviceName = serviceName;
        this.time = time;
        this.count = count;
        this.failureCount = failureCount;
        this.faultRate = faultRate;
    }


}
