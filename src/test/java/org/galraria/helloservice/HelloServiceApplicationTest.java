/*
 * Boots the whole application on a random port and checks over HTTP that /trace/time answers with
 * a whole-second count between the seconds read just before and just after the call.
 */
package org.galraria.helloservice;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HelloServiceApplicationTest {
    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAgainstMariaDbAndAnswersTheCurrentSecond() {
        // Both bounds are seconds since the epoch, so if the clock ticks during the call the
        // answer may be before or before + 1; for example, with before = 1000, both 1000 and 1001
        // pass.
        long before = System.currentTimeMillis() / 1000;
        long second = rest.getForObject("/trace/time", Long.class);
        assertThat(second).isBetween(before, System.currentTimeMillis() / 1000);
    }
}
