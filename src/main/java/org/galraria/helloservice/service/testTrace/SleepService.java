/*
 * Blocks the calling thread for sleepTime milliseconds; a negative value throws.
 */
package org.galraria.helloservice.service.testTrace;

import org.springframework.stereotype.Service;

@Service
public class SleepService {
    public void serviceSleep(long sleepTime) throws Exception {
        Thread.sleep(sleepTime);
    }
}
