/*
 * MyBatis mapper saving one ServiceState; nothing is returned to the caller.
 */
package org.galraria.helloservice.mapper;

import org.galraria.helloservice.entity.ServiceState;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ServiceStateMapper {

    void insertServiceState(ServiceState serviceState);
}
