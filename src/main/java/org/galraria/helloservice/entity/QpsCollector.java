/*
 * Accumulates successes, failures and summed response time for one service under one end-time key.
 * Atomic counters let threads add concurrently, and the totals are turned into a ServiceState or
 * ClusterUnit on request.
 */
package org.galraria.helloservice.entity;

import java.util.concurrent.atomic.AtomicLong;

public class QpsCollector {
    private final long endTime; // 100ms统计key
    private final String serviceName;
    private AtomicLong success;
    private AtomicLong failure;
    private AtomicLong invokeTime;
    public QpsCollector(long endTime, String serviceName){
        this.endTime = endTime;
        this.serviceName = serviceName;
        this.failure = new AtomicLong();
        this.success = new AtomicLong();
        this.invokeTime = new AtomicLong();
    }

    public void addSuccess(){
        success.incrementAndGet();
    }

    public void addException(){
        failure.incrementAndGet();
    }

    public void addRt(long rt){
        invokeTime.addAndGet(rt);
    }

    /**
     * The qps argument receives the request count, rt the mean time and r the success ratio; 3
     * successes, 1 failure and 200 in total give 4, 50 and 0.75. A window with no requests and no
     * time reports 0, 0 and 1.
     */
    public ServiceState getState(){
        long reqNumber = success.longValue() + failure.longValue();
        if(reqNumber==0 && invokeTime.longValue()==0){
            return new ServiceState(this.endTime, this.serviceName, 0, 0, 1);
        }
        return new ServiceState(this.endTime,this.serviceName, reqNumber, invokeTime.doubleValue()/reqNumber, success.doubleValue()/reqNumber);
    }

    public long getSum(){
        return success.longValue()+failure.longValue();
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String toString() {
        return "QpsCollector{" +
                "endTime=" + endTime +
                ", serviceName='" + serviceName + '\'' +
                ", success=" + success +
                ", failure=" + failure +
                ", invokeTime=" + invokeTime +
                '}';
    }


    /**
     * Same mean time and success ratio as getState, with the given CPU usage and heap figure as
     * memory use; an empty window gives 0 and 1.
     */
    public ClusterUnit getClusterUnit(double cpuUsage, long heapUsed){
        long reqNumber = success.longValue() + failure.longValue() ;
        if(reqNumber==0 && invokeTime.longValue()==0){
            return new ClusterUnit(0, 1, cpuUsage, heapUsed);
        }
        return new ClusterUnit( invokeTime.doubleValue()/reqNumber, success.doubleValue()/reqNumber, cpuUsage, heapUsed);
    }
}
