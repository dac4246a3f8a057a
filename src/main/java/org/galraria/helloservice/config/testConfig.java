/*
 * Holds the test.java property value, and startup fails if that placeholder cannot be resolved.
 */
package org.galraria.helloservice.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class testConfig {
    @Value("${test.java}")
    private String javaString;

    public String getJavaString() {
        return javaString;
    }
}
