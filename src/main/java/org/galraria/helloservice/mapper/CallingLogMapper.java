/*
 * MyBatis mapper with a batch insert of CallingLog rows and no annotated SQL; the int result is
 * the affected row count.
 */
package org.galraria.helloservice.mapper;

import java.util.List;

import org.galraria.helloservice.entity.CallingLog;
import org.apache.ibatis.annotations.Mapper;

/**
 * 被调用时的日志进行批量插入
 */
@Mapper
public interface CallingLogMapper {

    int batchInsertCallingLogs(List<CallingLog> callingLogs);
}
