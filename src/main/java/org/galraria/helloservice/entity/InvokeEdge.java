/*
 * Immutable description of one call from an invoker service to an invokee, with two flags, a
 * timeout waiting time and a trace id, built by ServiceNode from each entry of its "edges" JSON
 * array.
 */
package org.galraria.helloservice.entity;

public class InvokeEdge {
    private String invoker;
    private String invokee;
    private boolean type;
    private boolean returnImmediately;
    private long timeOutWaitingTime;
    private long traceID;
    /**
     * ServiceNode fills timeOutWaitingTime from the JSON key "timeOut"; fastjson's value getters
     * turn missing flags into false and missing numbers into 0.
     */
    public InvokeEdge(String invoker, String invokee, boolean type, boolean returnImmediately, long timeOutWaitingTime, long traceID){
        this.invokee = invokee;
        this.invoker = invoker;
        this.type = type;
        this.returnImmediately = returnImmediately;
        this.timeOutWaitingTime = timeOutWaitingTime;
        this.traceID = traceID;
    }

    @Override
    public String toString() {
        return "InvokeEdge{" +
                "invoker='" + invoker + '\'' +
                ", invokee='" + invokee + '\'' +
                ", type=" + type +
                ", returnImmediately=" + returnImmediately +
                ", timeOutWaitingTime=" + timeOutWaitingTime +
                ", traceID=" + traceID +
                '}';
    }

    public String getInvoker() {
        return invoker;
    }

    public String getInvokee() {
        return invokee;
    }

    public boolean isType() {
        return type;
    }

    public boolean isReturnImmediately() {
        return returnImmediately;
    }

    public long getTimeOutWaitingTime() {
        return timeOutWaitingTime;
    }

    public long getTraceID() {
        return traceID;
    }
}
