/*
 * Stand-in for Java-ML, which no package registry serves: only what helloservice calls.
 * Keeps only the attributes that are not zero.
 */
package net.sf.javaml.core;

import java.util.HashMap;
import java.util.Map;

public class SparseInstance implements Instance {
    private final Map<Integer, Double> values = new HashMap<>();
    private final int noAttributes;

    public SparseInstance(double[] values) {
        this.noAttributes = values.length;
        for (int i = 0; i < values.length; i++) {
            put(i, values[i]);
        }
    }

    @Override
    public double value(int attribute) {
        return values.getOrDefault(attribute, 0.0);
    }

    @Override
    public void put(int attribute, double value) {
        if (value == 0) {
            values.remove(attribute);
        } else {
            values.put(attribute, value);
        }
    }

    @Override
    public int noAttributes() {
        return noAttributes;
    }
}
