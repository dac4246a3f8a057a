/*
 * MyBatis mapper with annotated SQL that writes two kinds of record: one row per call into
 * recovery, and a whole list of fault pattern points into fault_pattern as a single multi-row
 * INSERT.
 */
package org.galraria.helloservice.mapper;

import java.util.List;

import org.galraria.helloservice.entity.PatternPoint;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Values are bound as #{} parameters, not spliced into the SQL. In the fault insert the foreach
 * adds one comma-separated tuple per point, so the list must be non-empty, or VALUES is left with
 * nothing after it. The fault_count column takes each point's failureCount property.
 */
@Mapper
public interface RecoveryPointMapper {
    /**
     * 插入一个恢复记录到recovery表。
     *
     * @param serviceName       服务的名称
     * @param recoveryTime      恢复记录的时间点
     * @param recoveryStartTime 恢复过程的开始时间点
     * @param recoveryEndTime   恢复过程的结束时间点
     * @return 插入结果，返回插入的行数
     */
    @Insert("INSERT INTO recovery (recovery_time, service, recovery_start_time, recovery_end_time) VALUES " +
            "(#{recoveryTime}, #{serviceName}, #{recoveryStartTime}, #{recoveryEndTime})")
    int insertRecoveryPoint(@Param("serviceName") String serviceName,
                            @Param("recoveryTime") Long recoveryTime,
                            @Param("recoveryStartTime") Long recoveryStartTime,
                            @Param("recoveryEndTime") Long recoveryEndTime);

    /**
     * 将故障数据全部批量插入到表中。
     *
     * @param patternPoints PatternPoint 对象的列表，包含要插入的故障模式数据点
     * @return 插入结果，返回插入的行数
     */
    @Insert("<script>" +
            "INSERT INTO fault_pattern (service_name, time, fault_rate, fault_count, count) VALUES " +
            "<foreach collection='patternPoints' item='patternPoint' separator=','>" +
            "(#{patternPoint.serviceName}, #{patternPoint.time}, #{patternPoint.faultRate}, #{patternPoint.failureCount}, #{patternPoint.count})" +
            "</foreach>" +
            "</script>")
    int insertFaultSimulator(@Param("patternPoints") List<PatternPoint> patternPoints);
}
