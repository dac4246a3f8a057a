/*
 * Integration tests for the /couchDB endpoints, checked against the real CouchDB nodes listed in
 * couchdb.nodes and an IPFS node. Effects are confirmed through printed output, result files under
 * exp, and each node's own _log. The statistics lines are asserted in the Chinese wording the
 * endpoints produce.
 */
package org.galraria.helloservice.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class CouchJobsTest {
    @Autowired
    private TestRestTemplate rest;
    @Value("${couchdb.nodes}")
    private List<String> nodes;

    private String get(String path) {
        return rest.getForObject("/couchDB/" + path, String.class);
    }

    /** The requests that the first ten nodes logged for a path, read through CouchDB's _log. */
    private long logged(String path) {
        // Reads the last 500000 bytes of each node's log; the node address is joined straight to
        // _log, so it must end with a slash. Splitting with -1 and subtracting one counts
        // occurrences: "a P b P" splits into three pieces, so P occurs twice.
        return nodes.subList(0, 10).stream().map(node -> rest.getForObject("http://" + node + "_log?bytes=500000", String.class))
                .mapToLong(log -> log.split(Pattern.quote(path), -1).length - 1).sum();
    }

    @Test
    void initThenCreateIndexPrintsOneReplyPerChosenNode(CapturedOutput output) {
        assertThat(get("init?couchNumber=10&cheatNumber=3&colludeNumber=2&m=5&coefficient=0.6")).isEqualTo("success");
        assertThat(get("createIndex")).isEqualTo("success");
        // couchNumber=10 picks ten nodes, and each of them prints one reply naming
        // timestamp-index.
        assertThat(output.getOut().split("\n")).filteredOn(line -> line.contains("\"name\":\"timestamp-index\"")).hasSize(10);
    }

    @Test
    void findRunsTheSamplingTrialsAgainstTheNodes() {
        String db = "find" + System.nanoTime();
        // Creates a fresh database on each of the first ten nodes with a PUT, so _find has
        // something to query.
        nodes.subList(0, 10).forEach(node -> rest.put("http://" + node + db, null));
        get("init?couchNumber=10&cheatNumber=0&colludeNumber=0&m=5&coefficient=0.6");
        String statistics = get("readMonitor/" + db + "/_find?start=1691238191000&end=1691238193000&trails=20");
        // With no cheating or colluding nodes, every trial is correct, samples the initial 5
        // nodes, and ends in a single round.
        assertThat(statistics).startsWith("初始抽取节点数:5,初始系数:0.60\n")
                .contains("测试轮数：20,正确率:1.00000,平均抽样数量：5.00000,平均抽样轮数:1.00000,最大抽样数量:5,最大抽样轮数:1,");
        // 20 trials × 5 nodes per trial = 100 _find POSTs expected across the ten logs.
        await().atMost(Duration.ofSeconds(30)).until(() -> logged("POST /" + db + "/_find 200") == 100);

        assertThat(rest.getForEntity("/couchDB/readMonitor/monitorchannel_monitor/query?start=1&end=2", String.class)
                .getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void asyncWritesTheStatisticsOfAThousandTrials() throws IOException {
        // A relative path with Windows separators, resolved from the working directory.
        Path result = Paths.get(".\\exp\\2-1-7.txt");
        Files.deleteIfExists(result);
        try {
            assertThat(get("readMonitor/async")).isEqualTo("success");
            // Waits up to five minutes for the file to exist and be non-empty.
            await().atMost(Duration.ofMinutes(5)).until(() -> Files.exists(result) && Files.size(result) > 0);
            assertThat(new String(Files.readAllBytes(result), StandardCharsets.UTF_8))
                    .startsWith("初始抽取节点数:15,初始系数:0.54\n测试轮数：1000,");
        } finally {
            Files.deleteIfExists(result);
        }
    }

    @Test
    void ipfsPutAddsTheFileAndIpfsGetReadsItBack(CapturedOutput output) {
        get("ipfsPutTest");
        // The IPFS hash is a content address, so adding the same content always prints the same
        // value.
        assertThat(output.getOut()).contains("\"Hash\":\"QmNqQKFq7xqQz76aGTihW8UJvRmat52i3rSKjDMmDpHmVi\"");
        get("ipfsGetTest");
        // (?m) lets ^ and $ match at line ends, so this requires a printed line that is exactly
        // aaa.
        assertThat(output.getOut()).containsPattern("(?m)^aaa$");
    }
}
