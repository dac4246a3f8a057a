/*
 * Immutable row of four metrics for one sample: mean response time, success ratio, CPU usage and
 * memory use, which MyClusterer copies into attributes 0 to 3 in that order.
 */
package org.galraria.helloservice.entity;

public class ClusterUnit {
    private double rt;
    private double r;
    private double cpuUsage;
    private double memoryUsage;

    public double getRt() {
        return rt;
    }

    public double getR() {
        return r;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public double getMemoryUsage() {
        return memoryUsage;
    }

    public ClusterUnit(double rt, double r, double cpuUsage, double memoryUsage){
        this.rt = rt;
        this.r = r;
        this.cpuUsage = cpuUsage;
        this.memoryUsage = memoryUsage;
    }
}
