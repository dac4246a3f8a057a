/*
 * Normalises a batch of ClusterUnit samples and groups them with Java-ML's density-based
 * clusterer. A fixed dataset of preallocated rows is reused on every call: cache values overwrite
 * rows in map order, each attribute becomes a z-score in place, and the result goes to the
 * clusterer.
 */
package org.galraria.helloservice.entity;

import com.google.common.cache.Cache;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.javaml.clustering.Clusterer;
import net.sf.javaml.clustering.DensityBasedSpatialClustering;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.DenseInstance;
import net.sf.javaml.core.Instance;

public class MyClusterer {
    /**
     * Epsilon 0.25 is applied to the z-scored values, with a minimum of 1 point.
     */
    private Clusterer clusterer = new DensityBasedSpatialClustering(0.25, 1);
    private double[] meanArray;
    private double[] stdArray;
    private Dataset dataset;

    /**
     * Preallocates clusterNum zero rows; attributeNum must be at least 4 because cluster writes
     * attributes 0 to 3, and the cache may hold no more than clusterNum entries.
     */
    public MyClusterer(int clusterNum, int attributeNum) {
        meanArray = new double[attributeNum];
        stdArray = new double[attributeNum];
        dataset = new DefaultDataset();
        for (int i = 0; i < clusterNum; i++) {
            dataset.add(new DenseInstance(new double[attributeNum]));
        }
    }

    /**
     * 聚类
     * @param clusterUnits 待聚类的数据
     * @return the clusters of the normalised rows
     */
    public Dataset[] cluster(Cache<Long, ClusterUnit> clusterUnits) {
        AtomicInteger count = new AtomicInteger(); // lambda 中需要可修改的计数器
        // Rows beyond the cache size are not overwritten and keep whatever the previous call left
        // in them.
        clusterUnits.asMap().forEach((key, value) -> {
            dataset.get(count.get()).put(0, value.getRt());
            dataset.get(count.get()).put(1, value.getR());
            dataset.get(count.get()).put(2, value.getCpuUsage());
            dataset.get(count.get()).put(3, value.getMemoryUsage());
            count.getAndIncrement();

        });

        // Z-score
        for (int i = 0; i < meanArray.length; i++) {
            // Cleared because the arrays still hold the sums from the previous call.
            meanArray[i] = 0;
            stdArray[i] = 0;
        }

        for (Instance instance: dataset) {
            for (int i = 0; i < instance.noAttributes(); i++) {
                meanArray[i] += instance.value(i);
            }
        }

        // Example: one attribute with values 1, 2 and 3 gives mean 2 and sample deviation 1, so
        // the rows become -1, 0 and 1.
        for (int i = 0; i < meanArray.length; i++) {
            meanArray[i] /= dataset.size();
        }

        for (Instance instance: dataset) {
            for (int i = 0; i < instance.noAttributes(); i++) {
                stdArray[i] += Math.pow(instance.value(i) - meanArray[i], 2);
            }
        }

        for (int i = 0; i < stdArray.length; i++) {
            // Sample standard deviation; one row gives NaN (0/0) and a constant attribute gives 0.
            stdArray[i] = Math.sqrt(stdArray[i] / (dataset.size() - 1));
        }

        for (Instance instance: dataset) {
            for (int i = 0; i < instance.noAttributes(); i++) {
                double number = instance.value(i) - meanArray[i];
                // A deviation that is 0 or NaN leaves the attribute at 0 instead of NaN.
                if (stdArray[i] > 0) {
                    number /= stdArray[i];
                }
                instance.put(i, number);
            }
        }

        return clusterer.cluster(dataset);

    }
}
