/*
 * Spring Boot integration tests that mostly call service beans and static utilities directly,
 * against the running application and its database. Each test takes a nanoTime id that tags the
 * rows it writes, so rows() counts only those rows. Several tests read printed lines through
 * OutputCaptureExtension. Tests that point a private field at a dead address with
 * ReflectionTestUtils put the old value back in a finally block, so later tests see the original.
 */
package org.galraria.helloservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import okhttp3.Response;
import org.galraria.helloservice.entity.CallingLog;
import org.galraria.helloservice.entity.QpsCollector;
import org.galraria.helloservice.entity.TempLog;
import org.galraria.helloservice.mapper.RecoveryPointMapper;
import org.galraria.helloservice.mapper.StrategyMapper;
import org.galraria.helloservice.service.MLService;
import org.galraria.helloservice.service.TransService;
import org.galraria.helloservice.service.qps.SampledServiceStateRemovalListener;
import org.galraria.helloservice.service.util.HttpUtil;
import org.galraria.helloservice.service.util.TraceLogUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class PublicCallsTest {
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private TraceLogUtil traceLogUtil;

    /**
     * JUnit Jupiter makes a new test instance per method by default, so every test gets its own
     * id.
     */
    private final long id = System.nanoTime();

    /**
     * Table and column are pasted into the SQL and only the value is bound, so callers pass
     * literal names; rows("temp_logs", "req_id", id) counts this test's temp logs.
     */
    private long rows(String table, String column, Object value) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", Long.class, value);
    }

    @Test
    void testClusterPrintsAClusterForEachOfItsPoints(@Autowired MLService mlService, CapturedOutput output) {
        mlService.testCluster();
        // Checks each of points 1 to 22 for a printed cluster line; any cluster number is
        // accepted.
        for (int point = 1; point <= 22; point++) {
            assertThat(output.getOut()).containsPattern("Data point " + point + " belongs to cluster \\d+");
        }
    }

    @Test
    void modelLocalTestLabelsTheLargestClusterOfEachInstance(@Autowired MLService mlService, CapturedOutput output) throws Exception {
        // modelLocalTest reads this fixed path, so the test writes its own five-row CSV there
        // (four rows for instance i1, one for i2) and deletes it in the finally block whatever
        // happens.
        Path csv = Paths.get("C:\\sampleUser\\Files\\personal\\registorMonitorBlockchain\\allResources\\src\\"
                + "hello-spring-cloud-alibaba-dependencies\\gateway-monitor\\model\\monitor.csv");
        Files.write(csv, String.join("\n",
                "clickTime,instance,host,expect,result,x1,x2,x3,x4",
                "\"1\",\"i1\",\"h1\",\"1\",\"1\",0,0,0,0",
                "\"1\",\"i1\",\"h2\",\"1\",\"999\",0.1,0,0,0",
                "\"1\",\"i1\",\"h3\",\"1\",\"1\",0,0.1,0,0",
                "\"1\",\"i1\",\"h4\",\"1\",\"1\",5,5,5,5",
                "\"1\",\"i2\",\"h1\",\"999\",\"1\",0,0,0,0").getBytes(StandardCharsets.UTF_8));
        try {
            mlService.modelLocalTest();
            // A second run loads the rows afresh and counts the same.
            mlService.modelLocalTest();
        } finally {
            Files.delete(csv);
        }
        // Splitting with limit -1 yields one piece more than the number of matches, so three
        // pieces prove the three-line summary was printed exactly twice, once per run.
        assertThat(output.getOut().split("CorrectCnt: 3\nDifferentCnt cluster: 2\nWrongCnt cluster: 2\n", -1)).hasSize(3);
    }

    @Test
    void transWorkerAnswersTheMillisecondsOrNullWhenTheEndpointIsAway(@Autowired TransService transService) throws Exception {
        // On success transWorker answers a plain number; port 1 on the loopback address refuses
        // the connection, and the call then returns null instead of throwing.
        assertThat(transService.transWorker()).matches("\\d+");
        Object url = ReflectionTestUtils.getField(transService, "url");
        ReflectionTestUtils.setField(transService, "url", "http://127.0.0.1:1/v2transapi");
        try {
            assertThat(transService.transWorker()).isNull();
        } finally {
            ReflectionTestUtils.setField(transService, "url", url);
        }
    }

    @Test
    void logBatchesReachTheirTables(CapturedOutput output) {
        // The static adders queue entries that the process methods then drain.
        TraceLogUtil.addTempLog(new TempLog(id, "svc", 1L, 2L, 3L, 4L, 5L, 6L));
        TraceLogUtil.addCallingLog(new CallingLog(id, "A", "B", 7L));
        List<TempLog> tempLogs = traceLogUtil.processTempLogs();
        List<CallingLog> callingLogs = traceLogUtil.processCallingLogs();
        assertThat(tempLogs).hasSize(1);
        // Draining again at once gives null, which shows the first drain emptied the temp-log
        // queue.
        assertThat(traceLogUtil.processTempLogs()).isNull();
        traceLogUtil.insertBatchTempLog(tempLogs);
        traceLogUtil.insertBatchCallingLog(callingLogs);
        // The inserts land asynchronously, so the test polls for up to ten seconds until each
        // table holds the one row tagged with this id.
        await().atMost(Duration.ofSeconds(10)).until(() -> rows("temp_logs", "req_id", id) == 1 && rows("calling_logs", "req_id", id) == 1);
        assertThat(output.getOut()).containsPattern("logInsert-\\d+ insert 1 invoke rows");

        TraceLogUtil.spanLog(id, "A", 1, 2, 3, 4, "http://b", "detail");
        // Only the tail of the printed span line is checked; the comma before the id separates it
        // from whatever the line starts with.
        assertThat(output.getOut()).contains("," + id + ",A,1,2,3,4,http://b,detail\n");
    }

    @Test
    void pendingTempLogsFlushAfterSixtySecondsOrPastAQuarterMillion() {
        // Setting the last insert time to 0 puts the sixty-second limit long past, so the first
        // call hands back both pending logs. The second call returns null for one log, so that
        // call must also have restarted the clock. Then 1 pending + 250000 added = 250001 logs,
        // enough to flush despite the fresh clock.
        TraceLogUtil.setLastInsertTime(0);
        traceLogUtil.addInsertList(List.of(new TempLog(), new TempLog()));
        assertThat(traceLogUtil.getInsertTempLogListIfNeeded()).hasSize(2);
        traceLogUtil.addInsertList(List.of(new TempLog()));
        assertThat(traceLogUtil.getInsertTempLogListIfNeeded()).isNull();
        traceLogUtil.addInsertList(Collections.nCopies(250000, new TempLog()));
        assertThat(traceLogUtil.getInsertTempLogListIfNeeded()).hasSize(250001);
    }

    @Test
    void recoveryPointsAndStrategiesAreStored(@Autowired RecoveryPointMapper recoveryPoints, @Autowired StrategyMapper strategies) {
        // An insert count of 1 means one row, which is then found by recovery_time = id.
        assertThat(recoveryPoints.insertRecoveryPoint("svc", id, id - 100, id + 3000)).isEqualTo(1);
        assertThat(rows("recovery", "recovery_time", id)).isEqualTo(1);

        String service = "strategy" + id;
        // Because the service name carries the id, no earlier run can have left a strategy for it.
        assertThat(strategies.findStrategyByServiceNameAndTimepoint(service, 5L)).isEmpty();
        strategies.insertStrategy(service, 5L, "1,0,1");
        assertThat(strategies.findStrategyByServiceNameAndTimepoint(service, 5L)).contains("1,0,1");
    }

    @Test
    void aCollectorLeavingASampledCacheBecomesARow() {
        // invalidateAll evicts the collector, and the removal listener turns it into a
        // sampled_service_state row whose end_time is the id the collector was built with.
        Cache<Long, QpsCollector> cache = CacheBuilder.newBuilder().removalListener(new SampledServiceStateRemovalListener(null)).build();
        QpsCollector collector = new QpsCollector(id, "sampled");
        collector.addSuccess();
        cache.put(id, collector);
        cache.invalidateAll();
        await().atMost(Duration.ofSeconds(10)).until(() -> rows("sampled_service_state", "end_time", id) == 1);
    }

    @Test
    void aTimeOutParameterGetsThatReadTimeout(@Autowired TestRestTemplate rest, @LocalServerPort int port) throws IOException {
        String name = "slow" + id;
        // Registers a service that sleeps 600 ms per call, with all-ones patterns, so no fault is
        // injected.
        rest.postForEntity("/trace/registry", "{\"nodes\":[{\"serviceName\":\"" + name + "\",\"thingsTODO\":\"sleep##600\","
                + "\"ipList\":[\"x\"],\"edges\":[],\"faultSimulation\":{\"faultTimeOutPattern\":[1,1],\"faultErrorPattern\":[1,1]}}]}", String.class);
        String url = "http://127.0.0.1:" + port + "/trace/invoke?serviceName=" + name + "&returnImmediately=false&traceID=1&reqID=1";
        // Without timeOut the 600 ms sleep finishes within the shared client's default read
        // timeout, and try-with-resources closes the response.
        try (Response response = HttpUtil.httpRequest(url, null, null, "GET", null)) {
            assertThat(response.body().string()).isEqualTo("success");
        }
        // With timeOut=100 as the last parameter, the interceptor cuts the read at 100 ms, well
        // before the 600 ms sleep ends.
        assertThatThrownBy(() -> HttpUtil.httpRequest(url + "&timeOut=100", null, null, "GET", null))
                .isInstanceOf(SocketTimeoutException.class);
        // The same limit also works as the first query parameter, so the parameter's position does
        // not matter.
        assertThatThrownBy(() -> HttpUtil.httpRequest(url.replace("?", "?timeOut=100&"), null, null, "GET", null))
                .isInstanceOf(SocketTimeoutException.class);
    }
}
