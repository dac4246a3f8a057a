/*
 * Unit tests of FaultSimulation and FaultSimulator, built from JSON patterns without Spring. A
 * pattern of n + 1 success-rate points gives n slots, each failing at one minus the following
 * point, with a rate of 0 stored as -1, meaning never fail. The tests cover that mapping, how
 * recovery rewrites rates from the current slot on, the restart once the slots run out, and how a
 * simulator spreads its failures.
 */
package org.galraria.helloservice.entity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

class FaultSimulationTest {

    /** The timeout pattern as given; the error pattern never fails. */
    private static FaultSimulation simulation(String timeOutPattern) {
        return new FaultSimulation(JSONObject.parseObject(
                "{\"faultTimeOutPattern\":" + timeOutPattern + ",\"faultErrorPattern\":[1,1],\"faultSleepTime\":50}"));
    }

    private static List<Double> rates(FaultSimulation simulation) {
        return simulation.getFaultTimeOutSimulators().stream().map(FaultSimulator::getFaultRate).collect(Collectors.toList());
    }

    /**
     * A leading 1 and then points − 1 copies of the rate; flat(41, 0.7) yields 40 slots at 0.3.
     */
    private static String flat(int points, double successRate) {
        return IntStream.range(0, points).mapToObj(i -> i == 0 ? "1" : String.valueOf(successRate))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void eachSlotFailsAtOneMinusTheNextPointAndAZeroRateNeverFails() {
        // Checks the mapping on four points: 1 − 0.9 = 0.1, 1 − 0.7 = 0.3, and 1 − 1 = 0, stored
        // as -1.
        List<Double> rates = rates(simulation("[1,0.9,0.7,1]"));
        assertThat(rates).hasSize(3);
        assertThat(rates.get(0)).isCloseTo(0.1, offset(1e-9));
        assertThat(rates.get(1)).isCloseTo(0.3, offset(1e-9));
        assertThat(rates.get(2)).isEqualTo(-1.0);
    }

    @Test
    void recoveryKeepsTheCurrentSlotFaultFreeAndRampsTheNextOnesUpToTheEndSlotsRate() {
        FaultSimulation simulation = simulation(flat(41, 0.7));
        // 250 ms past the start leaves slot 1 at 0.3 and makes slot 2 fault-free; slots 3 to 31
        // climb 0.01 … 0.29, and slot 32 is back at 0.3.
        simulation.recovery(simulation.getFaultStartTime() + 250);
        List<Double> rates = rates(simulation);
        assertThat(rates.get(1)).isCloseTo(0.3, offset(1e-9));
        assertThat(rates.get(2)).isEqualTo(-1.0);
        for (int i = 1; i < 30; i++) {
            assertThat(rates.get(2 + i)).isCloseTo(0.01 * i, offset(1e-9));
        }
        assertThat(rates.get(32)).isCloseTo(0.3, offset(1e-9));
    }

    @Test
    void recoveryKeepsTheWindowFaultFreeWhenItsEndSlotIs() {
        // The last point is 1, so the end slot's rate is -1, and recovery ramps toward never
        // failing and makes every slot -1.
        FaultSimulation simulation = simulation("[1,0.7,0.7,1,1]");
        simulation.recovery(simulation.getFaultStartTime());
        assertThat(rates(simulation)).containsOnly(-1.0);
    }

    @Test
    void aPatternRestartsWithItsOwnRatesOnceItsSlotsRunOut() throws InterruptedException {
        FaultSimulation simulation = simulation("[1,0.7,0.7]");
        long start = simulation.getFaultStartTime();
        // Recovery at the start makes slot 0 fault-free; after 250 ms both slots have run out, the
        // start time moves on, and the original 0.3 rates return.
        simulation.recovery(start);
        assertThat(rates(simulation).get(0)).isEqualTo(-1.0);
        Thread.sleep(250);
        simulation.simulateTimeOutFault();
        assertThat(simulation.getFaultStartTime()).isGreaterThan(start);
        assertThat(rates(simulation)).allSatisfy(rate -> assertThat(rate).isCloseTo(0.3, offset(1e-9)));
    }

    @Test
    void aSimulatorFailsOnlyWhileItsFailureRatioIsBelowItsRate() {
        FaultSimulator simulator = new FaultSimulator(0.3);
        // At rate 0.3 the very first call fails, three of ten calls fail in all, and the count
        // records every call.
        List<Boolean> failures = IntStream.range(0, 10).mapToObj(i -> simulator.simulateErrorFault()).collect(Collectors.toList());
        assertThat(failures.get(0)).isTrue();
        assertThat(failures).filteredOn(f -> f).hasSize(3);
        assertThat(simulator.getCount()).isEqualTo(10);

        // A rate of -1 never fails, whatever the arguments.
        FaultSimulator never = new FaultSimulator(-1);
        assertThat(IntStream.range(0, 10).anyMatch(i -> never.simulateTimeOutFault(0, null))).isFalse();
    }
}
