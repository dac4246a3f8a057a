/*
 * Runs the node-sampling rules of the service on local address lists: setup pools nodes and marks
 * each with an identity, random picks must be distinct, and the monitor-chain read reports
 * accuracy, mean draws and mean rounds.
 */
package org.galraria.helloservice.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CouchServiceTest {
    /**
     * Groups 1 to 3 capture the reported accuracy, mean sample count and mean round count, in that
     * order.
     */
    private static final Pattern ROUNDS = Pattern.compile("正确率:([0-9.]+),平均抽样数量：([0-9.]+),平均抽样轮数:([0-9.]+)");

    /** Nodes on a closed local port: the rules do not read the replies. */
    private static CouchService service(int nodes) {
        CouchService service = new CouchService();
        service.allDBAddr = new ArrayList<>();
        for (int i = 0; i < nodes; i++) {
            service.allDBAddr.add("127.0.0.1:1/n" + i + "/");
        }
        return service;
    }

    @Test
    void initTakesTheFirstNodesAndGivesHonestColludingAndCheatingIdentities() {
        CouchService service = service(12);
        service.initFHDB(10, 3, 2, 5, 0.6);
        // The pool is the first ten of twelve addresses; in the expected marks, seven nodes read
        // 0, two share identity 1 and the last reads -9.
        assertThat(service.FHDBAddress).isEqualTo(service.allDBAddr.subList(0, 10));
        assertThat(service.nodeCheated).containsExactly(0, 0, 0, 0, 0, 0, 0, 1, 1, -9);
    }

    @Test
    void randomNumbersAreDistinctAndInRange() {
        // Seven picks from 2 up to but not including 9 can only be the whole range 2 to 8, so any
        // repeat or stray value fails.
        assertThat(service(1).getRandomNumList(7, 2, 9)).containsExactlyInAnyOrder(2, 3, 4, 5, 6, 7, 8);
    }

    @Test
    void roundsGoOnUntilOneIdentityReachesTheThresholdAndOnlyAnHonestWinIsCorrect() throws Exception {
        CouchService service = service(4);
        // Two honest nodes and two lone cheaters: only a round that draws both honest nodes ends a trial.
        service.initFHDB(4, 2, 0, 2, 1.0);
        Matcher honest = ROUNDS.matcher(service.readSecondDataFromMonitorChain("db", 1L, 2L, 50));
        assertThat(honest.find()).isTrue();
        // Every trial ending on the honest nodes gives accuracy 1, printed with five decimals.
        assertThat(honest.group(1)).isEqualTo("1.00000");
        double visits = Double.parseDouble(honest.group(2));
        double rounds = Double.parseDouble(honest.group(3));
        assertThat(rounds).isGreaterThan(1);
        // Each round draws two nodes, so mean draws are exactly twice mean rounds.
        assertThat(visits).isEqualTo(2 * rounds);

        // Three colluders among four nodes win every trial.
        service.initFHDB(4, 3, 3, 3, 0.6);
        Matcher colluded = ROUNDS.matcher(service.readSecondDataFromMonitorChain("db", 1L, 2L, 10));
        assertThat(colluded.find()).isTrue();
        assertThat(colluded.group(1)).isEqualTo("0.00000");
    }
}
