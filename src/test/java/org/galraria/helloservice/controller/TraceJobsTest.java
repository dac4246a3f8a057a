/*
 * Integration tests for the /trace endpoints. Each test registers a small service graph whose
 * names end in a per-test id, calls the endpoints over HTTP, and checks their effects in
 * service_state, strategy and fault_pattern, or in fields read by reflection. Every registered
 * address points back at this server's /trace/invoke, so one service calling another loops through
 * the same application. Asynchronous effects are polled with awaitility rather than checked once.
 */
package org.galraria.helloservice.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.galraria.helloservice.service.testTrace.InvokeService;
import org.galraria.helloservice.service.testTrace.SqlService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TraceJobsTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @LocalServerPort
    private int port;

    /**
     * A base-36 nanoTime, appended to each service name so that tests and reruns never share rows.
     */
    private final String id = Long.toString(System.nanoTime(), 36);

    /** A service with no fault unless a pattern is given; each pattern point is a success rate. */
    private String node(String name, String tasks, String edges, String timeOutPattern, String errorPattern) {
        // faultSleepTime 300 gives a timed-out call at least 300 ms of response time, which T's
        // check relies on.
        return "{\"serviceName\":\"" + name + id + "\",\"thingsTODO\":\"" + tasks + "\","
                + "\"ipList\":[\"http://127.0.0.1:" + port + "/trace/invoke?serviceName=\"],\"edges\":[" + edges + "],"
                + "\"faultSimulation\":{\"faultTimeOutPattern\":" + timeOutPattern + ",\"faultErrorPattern\":" + errorPattern
                + ",\"faultSleepTime\":300}}";
    }

    /**
     * The all-ones patterns mean every slot succeeds, so the service never faults.
     */
    private String node(String name, String tasks, String edges) {
        return node(name, tasks, edges, "[1,1]", "[1,1]");
    }

    /**
     * A blocking edge waits for the callee, and returnImmediately is set to the opposite of
     * blocking.
     */
    private String edge(String from, String to, boolean blocking) {
        return "{\"invoker\":\"" + from + id + "\",\"invokee\":\"" + to + id + "\",\"type\":" + blocking
                + ",\"returnImmediately\":" + !blocking + ",\"traceID\":1}";
    }

    private void register(String... nodes) {
        assertThat(rest.postForEntity("/trace/registry", "{\"nodes\":[" + String.join(",", nodes) + "]}", String.class)
                .getStatusCodeValue()).isEqualTo(200);
    }

    private String invoke(String name) {
        // Calls with returnImmediately=false, so the reply carries the outcome of the whole chain.
        return rest.getForObject("/trace/invoke?serviceName=" + name + id + "&returnImmediately=false&traceID=1&reqID=7", String.class);
    }

    private String get(String path) {
        return rest.getForObject("/trace/" + path, String.class);
    }

    private List<Map<String, Object>> states(String name) {
        return jdbc.queryForList("SELECT qps, rt, r FROM service_state WHERE service_name = ?", name + id);
    }

    /**
     * Sums the qps column across a service's state rows, which gives the calls recorded for it.
     */
    private double requests(String name) {
        return states(name).stream().mapToDouble(row -> (Double) row.get("qps")).sum();
    }

    @Test
    void invokeCallsTheEdgesAppliesTheFaultsAndRecordsEachSlot(@Autowired InvokeService invokeService) {
        // Each node exercises one path: A runs tasks and calls B both ways; E's error pattern
        // [1,0] fails every call, and F calls E; T's timeout pattern [1,0] times out every call; C
        // calls D, which cannot be reached.
        register(node("A", "sql##2@@calculate##1000@@sleep##10", edge("A", "B", true) + "," + edge("A", "B", false)),
                node("B", "calculate##100", ""),
                node("E", "nothing", "", "[1,1]", "[1,0]"),
                node("F", "nothing", edge("F", "E", true)),
                node("T", "nothing", "", "[1,0]", "[1,1]"),
                node("C", "nothing", edge("C", "D", true)),
                // D's only address refuses connections.
                node("D", "nothing", "").replace(":" + port + "/", ":1/"));

        assertThat(invoke("A")).isEqualTo("success");
        // F fails because its blocking call to E gets E's injected error.
        assertThat(invoke("F")).isEqualTo("error");
        assertThat(invoke("T")).isEqualTo("error");
        assertThat(invoke("C")).isEqualTo("error");
        // Even E answers success when called with returnImmediately=true, although its pattern
        // fails every call.
        assertThat(rest.getForObject("/trace/invoke?serviceName=E" + id + "&returnImmediately=true&traceID=1&reqID=8",
                String.class)).isEqualTo("success");

        // Rows are written asynchronously, so the whole block is retried for up to ten seconds
        // until it passes.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            assertThat(states("A")).singleElement().satisfies(row -> assertThat(row.get("r")).isEqualTo(1.0));
            // B is called twice by A, once blocking and once fire-and-forget; E once by F and once directly.
            assertThat(requests("B")).isEqualTo(2.0);
            assertThat(requests("E")).isEqualTo(2.0);
            // An r of 0.0 in every E row matches E failing on each of its calls.
            assertThat(states("E")).allSatisfy(row -> assertThat(row.get("r")).isEqualTo(0.0));
            assertThat(states("T")).singleElement().satisfies(row -> assertThat((Double) row.get("rt")).isGreaterThanOrEqualTo(300.0));
            // T's simulated sleep is over, so its future is no longer kept.
            assertThat((Map<?, ?>) ReflectionTestUtils.getField(invokeService, "futureMap")).isEmpty();
        });
    }

    @Test
    void aSqlTaskThatMeetsANon200ReplyFails(@Autowired SqlService sqlService) {
        register(node("S", "sql##1", ""));
        assertThat(invoke("S")).isEqualTo("success");
        Object url = ReflectionTestUtils.getField(sqlService, "dbApiUrl");
        ReflectionTestUtils.setField(sqlService, "dbApiUrl", url + "/missing");
        try {
            assertThat(invoke("S")).isEqualTo("error");
        } finally {
            ReflectionTestUtils.setField(sqlService, "dbApiUrl", url);
        }
    }

    @Test
    void strategiesAreWrittenForEveryRegisteredService() {
        // initStrategy with time=2 writes two all-ones strategies, then initRandomStrategy writes
        // two more, each with exactly three ones among ten.
        register(node("G", "nothing", ""));
        get("initStrategy?time=2&value=1");
        get("initRandomStrategy?time=2&count=3");
        List<String> strategies = jdbc.queryForList("SELECT strategy FROM strategy WHERE service_name = ? ORDER BY id",
                String.class, "G" + id);
        assertThat(strategies).hasSize(4);
        assertThat(strategies.subList(0, 2)).containsOnly("1,1,1,1,1,1,1,1,1,1");
        assertThat(strategies.subList(2, 4)).allSatisfy(s -> {
            assertThat(s).matches("[01](,[01]){9}");
            assertThat(s.replaceAll("[^1]", "")).hasSize(3);
        });
    }

    @Test
    void patternsArePrintedSetStoredAndRecovered() {
        register(node("P", "nothing", "", "[1,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,"
                + "0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7,0.7]", "[1,1]"),
                node("Q", "nothing", ""));
        // Forty points after the leading 1 give 40 slots, each failing at 1 − 0.7 = 0.3.
        assertThat(rest.getForObject("/trace/printPattern?serviceName=P" + id, Double[].class)).hasSize(40)
                .allSatisfy(rate -> assertThat(rate).isCloseTo(0.3, offset(1e-9)));

        // Recovery at the current time rewrites the slots from the one now running onward.
        rest.getForObject("/trace/recovery?serviceName=P" + id + "&timePoint=" + System.currentTimeMillis(), String.class);
        Double[] recovered = rest.getForObject("/trace/printPattern?serviceName=P" + id, Double[].class);
        int start = 0;
        // Skips the slots still at 0.3 to find the first rewritten one.
        while (recovered[start] > 0.29) {
            start++;
        }
        assertThat(recovered[start]).isEqualTo(-1.0);
        for (int i = 1; i < 30 && start + i < recovered.length; i++) {
            // The slots after it climb in steps of 0.01, from 0.01 up to 0.29.
            assertThat(recovered[start + i]).isCloseTo(0.01 * i, offset(1e-9));
        }

        // setPatternBySeconds maps each point p to 1 − p, storing 0 as -1: [1, 0.9, 0.5] becomes
        // [-1, 0.1, 0.5], as the checks below show.
        rest.postForEntity("/trace/setPatternBySeconds", "{\"patterns\":[{\"serviceName\":\"Q" + id + "\",\"pattern\":[1,0.9,0.5]}]}", String.class);
        Double[] pattern = rest.getForObject("/trace/printPattern?serviceName=Q" + id, Double[].class);
        assertThat(pattern[0]).isEqualTo(-1.0);
        assertThat(pattern[1]).isCloseTo(0.1, offset(1e-6));
        assertThat(pattern[2]).isEqualTo(0.5);

        get("insertPattern?serviceName=Q" + id);
        // insertPattern stores one row per slot, and the -1 is kept as it is.
        assertThat(jdbc.queryForList("SELECT fault_rate FROM fault_pattern WHERE service_name = ? ORDER BY time", Double.class, "Q" + id))
                .hasSize(3).first().isEqualTo(-1.0);

        // An unknown service is passed over.
        assertThat(get("printPattern?serviceName=nobody")).isNull();
        // Recovery for an unknown service still answers 200.
        assertThat(rest.getForEntity("/trace/recovery?serviceName=nobody&timePoint=1", String.class).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void theToolEndpointsAnswer() throws Exception {
        register(node("M", "nothing", ""));
        // Each tool endpoint only needs to answer 200; resetCluster and setR are also checked
        // through the static fields they set.
        for (String path : new String[]{"print", "cleanMap", "test", "recoveryLock", "gc", "resetCluster?size=20", "setR?r=0.9"}) {
            assertThat(rest.getForEntity("/trace/" + path, String.class).getStatusCodeValue()).as(path).isEqualTo(200);
        }
        assertThat(InvokeService.clusterNum).isEqualTo(20);
        assertThat(InvokeService.recoveryR).isEqualTo(0.9);
        assertThat(rest.getForObject("/trace/getMetrics", Map.class)).containsKeys("cpu", "memory");

        // The count=1 call is left waiting, so the loop keeps calling count=2 until it returns.
        CompletableFuture<Integer> waiting = CompletableFuture.supplyAsync(() -> rest.getForEntity("/trace/testLock?count=1", String.class).getStatusCodeValue());
        await().atMost(Duration.ofSeconds(10)).until(() -> {
            get("testLock?count=2");
            return waiting.isDone();
        });
        assertThat(waiting.get()).isEqualTo(200);

        // /cluster runs until clusterStop is called, so the loop keeps stopping it until the
        // future completes.
        CompletableFuture<Integer> clustering = CompletableFuture.supplyAsync(() -> rest.getForEntity("/trace/cluster", String.class).getStatusCodeValue());
        await().atMost(Duration.ofSeconds(10)).until(() -> {
            get("clusterStop");
            return clustering.isDone();
        });
        assertThat(clustering.get()).isEqualTo(200);

        ScheduledExecutorService timer = traceController.clusterTestTimer;
        assertThat(rest.getForEntity("/trace/clusterTimer", String.class).getStatusCodeValue()).isEqualTo(200);
        assertThat(rest.getForEntity("/trace/clusterTimerStop", String.class).getStatusCodeValue()).isEqualTo(200);
        assertThat(timer.isShutdown()).isTrue();
    }

    /**
     * Shutting down the shared pool would break later tests, so DirtiesContext makes Spring build
     * a fresh context afterwards.
     */
    @Test
    @DirtiesContext
    void shutdownPoolStopsTheAsyncPool(@Autowired @Qualifier("asyncTaskExecutor") ThreadPoolTaskExecutor asyncTaskExecutor) {
        assertThat(rest.getForEntity("/trace/shutdownPool", String.class).getStatusCodeValue()).isEqualTo(200);
        assertThat(asyncTaskExecutor.getThreadPoolExecutor().isShutdown()).isTrue();
    }
}
