/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * A dataset is an ordered list of instances.
 */
package net.sf.javaml.core;

import java.util.List;

public interface Dataset extends List<Instance> {
}
