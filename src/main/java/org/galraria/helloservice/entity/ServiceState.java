/*
 * Snapshot of one service for one end-time key: the request count stored as qps, the mean response
 * time and the success ratio, as built by QpsCollector.getState; only the ratio has a getter.
 */
package org.galraria.helloservice.entity;

public class ServiceState {
    private long endTime;
    private String serviceName;
    private double qps;
    private double rt;
    private double r;
    public ServiceState(long endTime, String serviceName, double qps, double rt, double r){
        this.endTime = endTime;
        this.serviceName = serviceName;
        this.qps = qps;
        this.rt = rt;
        this.r = r;
    }

    public double getR() {
        return r;
    }

    @Override
    public String toString() {
        return "ServiceState{" +
                "endTime=" + endTime +
                ", serviceName='" + serviceName + '\'' +
                ", qps=" + qps +
                ", rt=" + rt +
                ", r=" + r +
                '}';
    }
}
