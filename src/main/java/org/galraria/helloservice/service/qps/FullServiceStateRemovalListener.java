/*
 * Persists the full-monitoring state of every QpsCollector that leaves its Guava cache. The
 * listener submits an insert of the collector's ServiceState to its own 16-thread pool, so the
 * thread that triggered the eviction does not wait on the database.
 */
package org.galraria.helloservice.service.qps;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galraria.helloservice.entity.QpsCollector;
import org.galraria.helloservice.service.util.TraceLogUtil;
import org.jetbrains.annotations.NotNull;

public class FullServiceStateRemovalListener implements RemovalListener<Long, QpsCollector> {
    private final ExecutorService insertServiceStateService = Executors.newFixedThreadPool(16);

    @Override
    public void onRemoval(@NotNull RemovalNotification<Long, QpsCollector> removalNotification) {
        // Guava calls this for every removal cause, whether expiry, size eviction or explicit
        // invalidation, so each collector that leaves the cache is written once.
        // execute, not submit, so a failing insert reaches the thread's uncaught-exception handler
        // and is printed instead of vanishing in an unread Future.
        insertServiceStateService.execute(() -> TraceLogUtil.serviceStateMapper.insertServiceState(removalNotification.getValue().getState()));
    }
}
