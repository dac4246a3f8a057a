/*
 * Checks the state a collector reports for one service, which reads qps 0, rt 0 and ratio 1 before
 * any request.
 */
package org.galraria.helloservice.entity;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class QpsCollectorTest {
    @Test
    void theStateIsTheRequestCountTheMeanRtAndTheSuccessRatio() {
        QpsCollector collector = new QpsCollector(1200, "A");
        assertThat(collector.getState().toString()).contains("qps=0.0, rt=0.0, r=1.0");
        for (int i = 0; i < 8; i++) {
            collector.addSuccess();
        }
        collector.addException();
        collector.addException();
        collector.addRt(500);
        // Ten requests give qps 10.0, the summed rt of 500 over ten gives 50.0, and 8 successes
        // out of 10 give r 0.8.
        assertThat(collector.getState().toString()).isEqualTo("ServiceState{endTime=1200, serviceName='A', qps=10.0, rt=50.0, r=0.8}");
    }
}
