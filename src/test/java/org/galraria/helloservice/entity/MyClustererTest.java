/*
 * Checks that clustering of cached units follows their normalised attributes: response times of
 * 10, 11, 500 and 501 must split into two clusters of two, while three other attributes hold one
 * value in every unit.
 */
package org.galraria.helloservice.entity;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import net.sf.javaml.core.Dataset;
import org.junit.jupiter.api.Test;

class MyClustererTest {

    @Test
    void clusterAnswersTheClustersOfTheNormalisedSamplesEvenWithAConstantAttribute() {
        Cache<Long, ClusterUnit> units = CacheBuilder.newBuilder().build();
        double[] rts = {10, 11, 500, 501};
        for (int i = 0; i < rts.length; i++) {
            // Only the response time varies; the other three attributes have no spread.
            units.put((long) i, new ClusterUnit(rts[i], 1, 0.5, 100));
        }
        Dataset[] clusters = new MyClusterer(4, 4).cluster(units);
        // Every point's attribute 1 must read zero, so an attribute with no spread comes out of
        // normalisation as zero.
        assertThat(clusters).hasSize(2).allSatisfy(cluster -> assertThat(cluster).hasSize(2)
                .allSatisfy(point -> assertThat(point.value(1)).isZero()));
    }
}
