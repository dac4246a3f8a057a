/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 */
package net.sf.javaml.clustering;

import net.sf.javaml.core.Dataset;

public interface Clusterer {
    /**
     * Answers one dataset per cluster, holding the very instances that were given.
     */
    Dataset[] cluster(Dataset data);
}
