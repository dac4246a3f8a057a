/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * One point: a fixed number of numeric attributes.
 */
package net.sf.javaml.core;

public interface Instance {
    double value(int attribute);

    void put(int attribute, double value);

    int noAttributes();
}
