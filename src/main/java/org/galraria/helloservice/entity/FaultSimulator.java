/*
 * Holds the call count, failure count and fault rate for one 100 ms slot, and decides for each
 * call whether it fails, so that the slot's failure ratio tracks its rate.
 */
package org.galraria.helloservice.entity;

import java.util.concurrent.atomic.AtomicLong;

import org.galraria.helloservice.exception.FaultSimulateSleepException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class FaultSimulator {
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();
    private double faultRate;
    public FaultSimulator(double faultRate){
        this.faultRate = faultRate;
    }

    /**
     * Clears both counters and sets the rate; called on every slot when its cycle restarts.
     */
    public void resetFaultSimulator(double faultRate){
        count.set(0);
        failureCount.set(0);
        this.faultRate = faultRate;
    }

    public long getCount() {
        return count.longValue();
    }

    public long getFailureCount() {
        return failureCount.longValue();
    }
    
    public double getFaultRate() {
        return faultRate;
    }

    public void setFaultRate(double faultRate) {
        this.faultRate = faultRate;
    }


    public synchronized boolean simulateTimeOutFault(long sleepTime, ThreadPoolTaskExecutor taskExecutor) throws FaultSimulateSleepException {
        // 服务调用成功率随机故障
        double currentFaultRate = failureCount.doubleValue()/(count.incrementAndGet()); // 当前失败率
        if (currentFaultRate<faultRate) {
            try {
                failureCount.incrementAndGet();
                return true;
            } catch (Exception e) {
                throw new FaultSimulateSleepException();
            }
        }
        return false;
    }

    /**
     * Same ratio rule as the timeout check; a rate of -1 never fails. Both checks are synchronized
     * so that concurrent callers do not all read the same low ratio and all fail.
     */
    public synchronized boolean simulateErrorFault(){
        // 服务调用成功率随机故障
        double currentFaultRate = failureCount.doubleValue()/(count.incrementAndGet()); // 当前失败率
        if (currentFaultRate< faultRate) {
            failureCount.incrementAndGet();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "FaultSimulator{" +
                "count=" + count +
                ", faultRate=" + faultRate +
                '}';
    }
}
