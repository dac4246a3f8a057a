/*
 * Drives a ring of ten 100 ms metric windows with explicit times: a time maps to the slot of its
 * rounded-down start, and a slot is reset when its time comes round again. A reused sample window
 * whose success share was under 90 percent calls the mocked fault simulation with its old start.
 */
package org.galraria.helloservice.service.qps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.galraria.helloservice.entity.FaultSimulation;
import org.junit.jupiter.api.Test;

class BucketLeapArrayTest {
    /**
     * Mocked so the test can check whether recovery is called, and with which window start.
     */
    private final FaultSimulation faultSimulation = mock(FaultSimulation.class);

    /** Ten windows of 100 ms. */
    private BucketLeapArray array(String type) {
        return new BucketLeapArray(10, 1000, "A", type, faultSimulation);
    }

    private static void count(WindowWrap<MetricBucket> window, long success, long exception) {
        window.value().add(MetricEvent.SUCCESS, success);
        window.value().add(MetricEvent.EXCEPTION, exception);
        // A response time is added too, so a reset shows in rt as well as in the counts.
        window.value().add(MetricEvent.RT, 40);
    }

    @Test
    void aTimeFallsInTheWindowThatStartsAtItRoundedDownAndTheWindowIsReusedOneCycleLater() {
        BucketLeapArray array = array("sample");
        WindowWrap<MetricBucket> window = array.currentWindow(1250);
        assertThat(window.windowStart()).isEqualTo(1200);
        assertThat(array.currentWindow(1299)).isSameAs(window);
        assertThat(array.currentWindow(1300)).isNotSameAs(window);
        count(window, 3, 0);

        // 2210 falls in slot 2, as 1250 did, so the same object comes back restarted at 2200 with
        // its counts cleared.
        assertThat(array.currentWindow(2210)).isSameAs(window);
        assertThat(window.windowStart()).isEqualTo(2200);
        assertThat(window.value().success() + window.value().rt()).isZero();
        // A time behind its slot gets a window of its own.
        assertThat(array.currentWindow(1210)).isNotSameAs(window).extracting(WindowWrap::windowStart).isEqualTo(1200L);
        assertThat(array.currentWindow(-1)).isNull();
        verify(faultSimulation, never()).recovery(anyLong());
    }

    @Test
    void aSampleWindowUnderNinetyPercentSuccessTriggersRecoveryWhenReused() {
        BucketLeapArray array = array("sample");
        count(array.currentWindow(1250), 9, 1);
        // 9 of 10 is exactly 90 percent, which is not under the bound, so there is no recovery.
        array.currentWindow(2250);
        verify(faultSimulation, never()).recovery(anyLong());

        count(array.currentWindow(1350), 8, 2);
        array.currentWindow(2350);
        // 8 of 10 is 80 percent, and reusing slot 3 at 2350 reports the old start 1300.
        verify(faultSimulation).recovery(1300);
    }

    @Test
    void onlySampleWindowsTriggerRecovery() {
        BucketLeapArray array = array("full");
        count(array.currentWindow(1250), 0, 5);
        array.currentWindow(2250);
        verify(faultSimulation, never()).recovery(anyLong());
    }
}
