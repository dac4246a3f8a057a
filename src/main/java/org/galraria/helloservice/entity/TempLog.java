/*
 * Holds one request log row that TempLogMapper inserts in batches, keeping the raw end time beside
 * two copies rounded for per-second and per-100-millisecond grouping.
 */
package org.galraria.helloservice.entity;

import org.apache.ibatis.type.Alias;

/**
 * The alias lets MyBatis mappings call this class temp_logs instead of its full name.
 */
@Alias("temp_logs")
public class TempLog {
    private Long reqID;
    private String serviceName;
    private Long callingTime;
    private Long executeTime;
    private Long logDetail;
    // 日志结束的时间
    private Long endTime;
    // 将endTime的毫秒字段全部归零，即实现秒级聚合
    private Long endTimeSeconds;
    // 将endTime的最后一位毫秒字段归零，即实现百毫秒级聚合
    private Long endTime100Mills;

    public TempLog() {
    }

    /**
     * Values are stored as given; the rounded end times are not derived from endTime here, so the
     * caller must compute them.
     */
    public TempLog(Long reqID, String serviceName, Long callingTime, Long executeTime, Long logDetail, Long endTime, Long endTimeSeconds, Long endTime100Mills) {
        this.reqID = reqID;
        this.serviceName = serviceName;
        this.callingTime = callingTime;
        this.executeTime = executeTime;
        this.logDetail = logDetail;
        this.endTime = endTime;
        this.endTimeSeconds = endTimeSeconds;
        this.endTime100Mills = endTime100Mills;
    }
}
