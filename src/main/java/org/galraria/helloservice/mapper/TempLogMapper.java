/*
 * MyBatis mapper inserting a list of TempLog rows at once and returning the number written.
 */
package org.galraria.helloservice.mapper;

import java.util.List;

import org.galraria.helloservice.entity.TempLog;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TempLogMapper {
    int batchInsertTempLogs(List<TempLog> tempLogs);
}
