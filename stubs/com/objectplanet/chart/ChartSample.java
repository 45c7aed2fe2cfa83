/*
 * Stand-in for the sample class of a commercial chart library (no registry serves it):
 * one value of one series, handed to item listeners when a sample is clicked.
 */
package com.objectplanet.chart;

public class ChartSample {
    private final int series;
    private final int index;
    private final double value;

    public ChartSample(int series, int index, double value) {
        this.series = series;
        this.index = index;
        this.value = value;
    }

    public int getSeries() {
        return series;
    }

    public String toString() {
        return "series " + series + ", sample " + index + ": " + value;
    }
}
