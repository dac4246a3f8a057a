/*
 * Holds one logged call (request id, calling and called service names, call time), registered with
 * MyBatis under the alias "calling_logs".
 */
package org.galraria.helloservice.entity;

import org.apache.ibatis.type.Alias;

@Alias("calling_logs")
public class CallingLog {
    private Long reqID;
    private String invoker;
    private String invokee;
    private Long callingTime;
    public CallingLog(){}
    public CallingLog(Long reqID, String invoker, String invokee, Long callingTime){
        this.reqID = reqID;
        this.invoker = invoker;
        this.invokee = invokee;
        this.callingTime = callingTime;
    }
}
