/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * DBSCAN with Euclidean distance, handed on to commons-math3. A point counts as its own
 * neighbour here, so with minPoints 1 every point lies in some cluster.
 */
package net.sf.javaml.clustering;

import java.util.ArrayList;
import java.util.List;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;

import org.apache.commons.math3.ml.clustering.Cluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.DBSCANClusterer;

public class DensityBasedSpatialClustering implements Clusterer {
    private final double epsilon;
    private final int minPoints;

    public DensityBasedSpatialClustering(double epsilon, int minPoints) {
        this.epsilon = epsilon;
        this.minPoints = minPoints;
    }

    @Override
    public Dataset[] cluster(Dataset data) {
        List<InstancePoint> points = new ArrayList<>();
        for (Instance instance : data) {
            points.add(new InstancePoint(instance));
        }
        // commons-math3 leaves a point out of its own neighbours, so it is asked for one fewer.
        List<Cluster<InstancePoint>> clusters = new DBSCANClusterer<InstancePoint>(epsilon, minPoints - 1).cluster(points);
        Dataset[] result = new Dataset[clusters.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DefaultDataset();
            for (InstancePoint point : clusters.get(i).getPoints()) {
                result[i].add(point.instance);
            }
        }
        return result;
    }

    private static class InstancePoint implements Clusterable {
        private final Instance instance;
        private final double[] point;

        InstancePoint(Instance instance) {
            this.instance = instance;
            this.point = new double[instance.noAttributes()];
            for (int i = 0; i < point.length; i++) {
                point[i] = instance.value(i);
            }
        }

        @Override
        public double[] getPoint() {
            return point;
        }
    }
}
