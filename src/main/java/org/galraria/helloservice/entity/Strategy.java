/*
 * Holds a service name, a time point and a strategy string, set once in the constructor; the class
 * declares no getters.
 */
package org.galraria.helloservice.entity;

public class Strategy {

    private String serviceName;

    private Long timepoint;

    private String strategy;
    public Strategy(String serviceName, Long timepoint, String strategy){
        this.serviceName = serviceName;
        this.timepoint = timepoint;
        this.strategy = strategy;
    }
}
