/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * Keeps every attribute, in the array it was given.
 */
package net.sf.javaml.core;

public class DenseInstance implements Instance {
    private final double[] values;

    public DenseInstance(double[] values) {
        this.values = values;
    }

    @Override
    public double value(int attribute) {
        return values[attribute];
    }

    @Override
    public void put(int attribute, double value) {
        values[attribute] = value;
    }

    @Override
    public int noAttributes() {
        return values.length;
    }
}
