/*
 * Checks the monitoring strategies written for one service through a mocked mapper. Each unit gets
 * a comma-separated string of slot marks: the full strategy sets every slot, the other sets a
 * given number at random, and the slot count follows the static slot length.
 */
package org.galraria.helloservice.service.testTrace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.galraria.helloservice.entity.ServiceNode;
import org.galraria.helloservice.entity.Strategy;
import org.galraria.helloservice.mapper.StrategyMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class InvokeServiceStrategyTest {
    private final StrategyMapper mapper = mock(StrategyMapper.class);
    private final InvokeService service = new InvokeService();
    /**
     * Only the key A is given; its node is null.
     */
    private final Map<String, ServiceNode> oneService = Collections.singletonMap("A", null);

    @SuppressWarnings("unchecked")
    private List<String> written() {
        ArgumentCaptor<List<Strategy>> captor = ArgumentCaptor.forClass(List.class);
        // verify expects exactly one insert call; the marks are then read from each Strategy's
        // private field.
        verify(mapper).insertStrategies(captor.capture());
        return captor.getValue().stream().map(s -> (String) ReflectionTestUtils.getField(s, "strategy")).collect(Collectors.toList());
    }

    @AfterEach
    void restoreTheSlotLength() {
        // sampleDuration is static, so without this reset a changed value would leak into other
        // tests.
        InvokeService.sampleDuration = 100;
    }

    @Test
    void theFullStrategyMarksEverySlotOfEachUnit() {
        ReflectionTestUtils.setField(service, "strategyMapper", mapper);
        service.initMonitoringStrategy(oneService, 3, 1);
        // At a slot length of 100, each unit gets ten slots, all marked.
        assertThat(written()).containsExactly("1,1,1,1,1,1,1,1,1,1", "1,1,1,1,1,1,1,1,1,1", "1,1,1,1,1,1,1,1,1,1");
    }

    @Test
    void theRandomStrategyMarksMonitorCostDistinctSlots() {
        ReflectionTestUtils.setField(service, "strategyMapper", mapper);
        service.initRandomMonitoringStrategy(oneService, 5, 4);
        assertThat(written()).hasSize(5).allSatisfy(s -> {
            assertThat(s).matches("[01](,[01]){9}");
            // Removing every character but 1 leaves four, one for each marked slot.
            assertThat(s.replaceAll("[^1]", "")).hasSize(4);
        });
    }

    @Test
    void withOneSlotPerUnitBothStrategiesWriteOneValue() {
        // Making a slot as long as the whole unit leaves one slot per unit.
        InvokeService.sampleDuration = InvokeService.timeUnitLength;
        ReflectionTestUtils.setField(service, "strategyMapper", mapper);
        service.initMonitoringStrategy(oneService, 1, 1);
        assertThat(written()).containsExactly("1");

        // A fresh mock is needed, because verify on the first mapper would count both inserts and
        // fail.
        StrategyMapper randomMapper = mock(StrategyMapper.class);
        ReflectionTestUtils.setField(service, "strategyMapper", randomMapper);
        service.initRandomMonitoringStrategy(oneService, 4, 7);
        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<Strategy>> captor = ArgumentCaptor.forClass(List.class);
        verify(randomMapper).insertStrategies(captor.capture());
        // Asking for seven marks with one slot still yields one value per unit, either 0 or 1.
        assertThat(captor.getValue()).hasSize(4)
                .allSatisfy(s -> assertThat((String) ReflectionTestUtils.getField(s, "strategy")).isIn("0", "1"));
    }
}
