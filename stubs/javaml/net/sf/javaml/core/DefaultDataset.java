/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * Instances keep identity equality, so indexOf finds the very object that was added.
 */
package net.sf.javaml.core;

import java.util.ArrayList;

public class DefaultDataset extends ArrayList<Instance> implements Dataset {
}
