/*
 * Persists the sampled-monitoring state of each QpsCollector that leaves its Guava cache. The
 * ServiceState insert runs on a fixed 16-thread pool, so evictions triggered on request threads do
 * not block on the database write.
 */
package org.galraria.helloservice.service.qps;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galraria.helloservice.entity.FaultSimulation;
import org.galraria.helloservice.entity.QpsCollector;
import org.galraria.helloservice.entity.ServiceState;
import org.galraria.helloservice.service.util.TraceLogUtil;
import org.jetbrains.annotations.NotNull;

public class SampledServiceStateRemovalListener implements RemovalListener<Long, QpsCollector> {
    /**
     * A fixed pool has an unbounded queue, so bursts of evictions queue up rather than being
     * rejected, with at most 16 inserts running at once.
     */
    private final ExecutorService insertSampledServiceStateService = Executors.newFixedThreadPool(16);
    private final ExecutorService recoveryService = Executors.newFixedThreadPool(16);
    private final FaultSimulation faultSimulation;

    public SampledServiceStateRemovalListener(FaultSimulation faultSimulation) {
        this.faultSimulation = faultSimulation;
    }


    @Override
    public void onRemoval(@NotNull RemovalNotification<Long, QpsCollector> removalNotification) {
        QpsCollector value = removalNotification.getValue();
        ServiceState ss = value.getState();
        // The state is read on the removing thread, so the submitted task captures only the
        // ServiceState and not the whole notification.
        // execute, not submit, so a failing insert reaches the thread's uncaught-exception handler
        // and is printed instead of vanishing in an unread Future.
        insertSampledServiceStateService.execute(() -> TraceLogUtil.sampledServiceStateMapper.insertSampledServiceState(ss));
    }
}
