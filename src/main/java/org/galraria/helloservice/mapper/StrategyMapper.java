/*
 * MyBatis mapper for the strategy table, keyed by service name and timepoint: it looks up a stored
 * strategy string, inserts one row, or inserts a list in one statement.
 */
package org.galraria.helloservice.mapper;

import java.util.List;
import java.util.Optional;

import org.galraria.helloservice.entity.Strategy;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StrategyMapper {
    /**
     * The Optional is empty when no row matches; if several rows share the pair, MyBatis throws,
     * since it expects at most one.
     */
    @Select("SELECT strategy FROM strategy WHERE service_name = #{serviceName} AND timepoint = #{timepoint}")
    Optional<String> findStrategyByServiceNameAndTimepoint(@Param("serviceName") String serviceName, @Param("timepoint") Long timepoint);

    /**
     * Returns the inserted row count, 1 on success.
     */
    @Insert("INSERT INTO strategy (service_name, timepoint, strategy) VALUES (#{serviceName}, #{timepoint}, #{strategy})")
    int insertStrategy(@Param("serviceName") String serviceName, @Param("timepoint") Long timepoint, @Param("strategy") String strategy);

    /**
     * Builds one statement with a tuple per Strategy: two strategies give VALUES (a),(b) and
     * return 2. An empty list leaves VALUES empty.
     */
    @Insert("<script>" +
            "INSERT INTO strategy (service_name, timepoint, strategy) VALUES " +
            "<foreach collection='strategies' item='strategy' separator=','>" +
            "(#{strategy.serviceName}, #{strategy.timepoint}, #{strategy.strategy})" +
            "</foreach>" +
            "</script>")
    int insertStrategies(@Param("strategies") List<Strategy> strategies);
}
