package org.galraria.helloservice.service.util;

/**
 * The one clock that the services, the fault patterns and the sliding windows read.
 */
public class TimeUtil {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
