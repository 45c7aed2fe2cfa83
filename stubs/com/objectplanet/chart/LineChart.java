/*
 * Stand-in for the line chart of a commercial chart library (no registry serves it): the
 * members MChart calls, drawing the series as lines over labelled samples with Java2D.
 * Samples are a sliding window: setSampleCount fixes its length and each append shifts the
 * earlier entries one place to the left. Interactive settings (tooltips, value labels on
 * mouse press, highlighting, label spacing) are accepted and not drawn.
 */
package com.objectplanet.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Keeps one lower and upper bound for every range axis, because each range setter ignores its axis
 * argument, and paints only the samples chosen by setVisibleSamples as plain Java2D lines, leaving
 * a gap wherever either end of a segment is NaN. A mouse press fires at most one item event, for
 * the first sample found within 8 pixels of the point.
 */
public class LineChart extends JComponent implements ItemSelectable {
    private static final int MARGIN = 50;
    private String title;
    private boolean titleOn;
    private String[] sampleLabels = new String[0];
    private double[][] values = new double[0][0];
    private Color[] colors = {Color.blue};
    private final Map<Integer, Color> labelColors = new HashMap<>();
    private final Map<Integer, Integer> lineWidths = new HashMap<>();
    private final Map<Integer, String> seriesLabels = new HashMap<>();
    private final Map<Integer, String> legendImages = new HashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, Font> fonts = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final List<ItemListener> listeners = new ArrayList<>();
    private boolean legendOn;
    private boolean seriesLabelsOn;
    private boolean sampleLabelsOn;
    private boolean automaticRepaint;
    private int legendPosition;
    private int rangeDecimals = 1;
    private int firstVisible;
    private int visibleCount = -1;
    private double lower = 0;
    private double upper = 100;
    private ChartSample selected;

    public LineChart() {
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                select(e.getX(), e.getY());
            }
        });
    }

    public void setTitle(String title) { this.title = title; repaintIfAuto(); }
    public void setTitleOn(boolean on) { titleOn = on; }
    public void setFont(String name, Font font) { fonts.put(name, font); }
    public void setLabel(String name, String text) { labels.put(name, text); }
    public void setLegendOn(boolean on) { legendOn = on; repaintIfAuto(); }
    /** 0: right, 1: left, 2: top, 3: bottom. */
    public void setLegendPosition(int position) { legendPosition = position; }
    public void setSeriesLabelsOn(boolean on) { seriesLabelsOn = on; }
    public void setSampleLabelsOn(boolean on) { sampleLabelsOn = on; }
    public void setAutomaticRepaintOn(boolean on) { automaticRepaint = on; }
    public void setRangeDecimalCount(int n) { rangeDecimals = n; }
    public void setSampleColors(Color[] c) { colors = c.clone(); }
    public void setSeriesLabelColor(int series, Color c) { labelColors.put(series, c); }
    public void setLineWidth(int series, int width) { lineWidths.put(series, width); }
    public void setSeriesLabel(int series, String label) { seriesLabels.put(series, label); }
    public void addImage(String key, Image image) { images.put(key, image); }
    public void setLegendImage(int series, String key) { legendImages.put(series, key); }
    public void setLowerRange(int axis, double v) { lower = v; }
    public void setRange(int axis, double v) { upper = v; }
    public void setCurrentLowerRange(int axis, double v) { lower = v; repaintIfAuto(); }
    public void setCurrentRange(int axis, double v) { upper = v; repaintIfAuto(); }

    // interactive settings, not drawn by this stand-in
    public void setValueLabelStyle(int style) { }
    public void setSampleLabelStyle(int style) { }
    public void setSeriesLabelStyle(int style) { }
    public void setSampleDecimalCount(int n) { }
    public void setSampleDecimalCount(int series, int n) { }
    public void setAutoLabelSpacingOn(boolean on) { }
    public void setFloatingOnLegendOn(boolean on) { }
    public void setSampleHighlightOn(boolean on) { }
    public void setSampleHighlightStyle(int series, int style, int size) { }
    public void setValueLabelsOn(int series, boolean on) { }

    public void setSeriesLabels(String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            seriesLabels.put(i, labels[i]);
        }
    }

    /** Sets the window length; labels and values keep their last entries. */
    public void setSampleCount(int n) {
        sampleLabels = keepLast(sampleLabels, n);
        for (int s = 0; s < values.length; s++) {
            double[] v = new double[n];
            Arrays.fill(v, Double.NaN);
            int k = Math.min(n, values[s].length);
            System.arraycopy(values[s], values[s].length - k, v, n - k, k);
            values[s] = v;
        }
    }

    public void setSeriesCount(int n) {
        double[][] v = new double[n][];
        for (int s = 0; s < n; s++) {
            v[s] = (s < values.length) ? values[s] : new double[sampleLabels.length];
            if (s >= values.length) {
                Arrays.fill(v[s], Double.NaN);
            }
        }
        values = v;
    }

    public void setVisibleSamples(int first, int count) {
        firstVisible = first;
        visibleCount = count;
    }

    public void appendSampleLabel(String label, boolean repaint) {
        if (sampleLabels.length > 0) {
            System.arraycopy(sampleLabels, 1, sampleLabels, 0, sampleLabels.length - 1);
            sampleLabels[sampleLabels.length - 1] = label;
        }
        if (repaint) {
            repaintIfAuto();
        }
    }

    public void appendSampleValue(int series, double value, boolean repaint) {
        double[] v = values[series];
        if (v.length > 0) {
            System.arraycopy(v, 1, v, 0, v.length - 1);
            v[v.length - 1] = value;
        }
        if (repaint) {
            repaintIfAuto();
        }
    }

    /** The smallest value of a series, of all series for -1; +infinity when there is none. */
    public double getMinValue(int series) {
        double min = Double.POSITIVE_INFINITY;
        for (int s = 0; s < values.length; s++) {
            for (double x : values[s]) {
                if ((series < 0 || series == s) && x < min) {
                    min = x;
                }
            }
        }
        return min;
    }

    /** The largest value of a series, of all series for -1; -infinity when there is none. */
    public double getMaxValue(int series) {
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < values.length; s++) {
            for (double x : values[s]) {
                if ((series < 0 || series == s) && x > max) {
                    max = x;
                }
            }
        }
        return max;
    }

    public void addItemListener(ItemListener l) { listeners.add(l); }
    public void removeItemListener(ItemListener l) { listeners.remove(l); }

    /** Paints the chart into a new image of the given size. */
    public Image getImage(int width, int height) {
        setSize(width, height);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        paint(g);
        g.dispose();
        return img;
    }

    public void paint(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground() != null ? getBackground() : Color.white);
        g.fillRect(0, 0, w, h);
        int[] box = plotArea();
        int x0 = box[0], x1 = box[1], y0 = box[2], y1 = box[3];
        int legendH = (legendOn && legendPosition >= 2) ? 30 : 0;
        g.setColor(Color.black);
        if (titleOn && title != null) {
            g.drawString(title, (w - g.getFontMetrics().stringWidth(title)) / 2, 20);
        }
        g.drawLine(x0, y0, x0, y1);
        g.drawLine(x0, y1, x1, y1);
        String fmt = "%." + Math.max(0, rangeDecimals) + "f";
        for (double v : new double[] {lower, upper}) {
            String s = String.format(fmt, v);
            g.drawString(s, Math.max(2, x0 - g.getFontMetrics().stringWidth(s) - 3),
                    yOf(v, y0, y1) + 5);
        }
        int first = Math.min(firstVisible, sampleLabels.length);
        int n = visibleSamples(first);
        if (sampleLabelsOn) {
            for (int i = 0; i < n; i++) {
                if (sampleLabels[first + i] != null) {
                    g.drawString(sampleLabels[first + i], xOf(i, n, x0, x1) - 8, y1 + 15);
                }
            }
        }
        String axis = labels.get("SampleAxisLabel");
        if (axis != null) {
            g.drawString(axis, (x0 + x1) / 2, y1 + 32);
        }
        for (int s = 0; s < values.length; s++) {
            g.setColor(colors[s % colors.length]);
            g.setStroke(new BasicStroke(lineWidths.getOrDefault(s, 1)));
            for (int i = 1; i < n; i++) {
                double a = values[s][first + i - 1];
                double b = values[s][first + i];
                if (!Double.isNaN(a) && !Double.isNaN(b)) {
                    g.drawLine(xOf(i - 1, n, x0, x1), yOf(a, y0, y1),
                            xOf(i, n, x0, x1), yOf(b, y0, y1));
                }
            }
        }
        g.setStroke(new BasicStroke(1));
        if (legendOn) {
            paintLegend(g, legendPosition < 2 ? (legendPosition == 0 ? x1 + 10 : 5) : x0,
                    legendPosition == 2 ? y0 - legendH : (legendPosition == 3 ? y1 + 40 : y0));
        }
    }

    private void paintLegend(Graphics2D g, int x, int y) {
        Font font = fonts.get("legendFont");
        if (font != null) {
            g.setFont(font);
        }
        int lineH = g.getFontMetrics().getHeight();
        for (int s = 0; s < values.length; s++) {
            Image img = images.get(legendImages.get(s));
            int ih = (img != null) ? img.getHeight(null) : 0;
            g.setColor(colors[s % colors.length]);
            g.fillRect(x, y + 2, 10, 10);
            String label = seriesLabelsOn ? seriesLabels.get(s) : null;
            if (label != null) {
                g.setColor(labelColors.getOrDefault(s, Color.black));
                g.drawString(label, x + 14, y + g.getFontMetrics().getAscent());
            }
            if (img != null) {
                g.drawImage(img, x + 14 + (label != null
                        ? g.getFontMetrics().stringWidth(label) + 4 : 0), y, null);
            }
            if (legendPosition < 2) {
                y += Math.max(lineH, ih) + 4;
            } else {
                x += 14 + (label != null ? g.getFontMetrics().stringWidth(label) : 0)
                        + (img != null ? img.getWidth(null) : 0) + 12;
            }
        }
    }

    private int legendWidth() {
        int w = 0;
        for (int s = 0; s < values.length; s++) {
            Image img = images.get(legendImages.get(s));
            String label = seriesLabels.get(s);
            Font f = fonts.getOrDefault("legendFont", getFont());
            int lw = (label != null && f != null) ? getFontMetrics(f).stringWidth(label) : 0;
            w = Math.max(w, 24 + lw + (img != null ? img.getWidth(null) : 0));
        }
        return w;
    }

    private static int xOf(int i, int n, int x0, int x1) {
        return (n < 2) ? (x0 + x1) / 2 : x0 + 10 + i * (x1 - x0 - 20) / (n - 1);
    }

    private int yOf(double v, int y0, int y1) {
        double span = (upper > lower) ? upper - lower : 1;
        return (int) Math.round(y1 - (v - lower) * (y1 - y0) / span);
    }

    /** Fires a selection event for the sample nearest to the point, within 8 pixels. */
    private void select(int px, int py) {
        int[] box = plotArea();
        int x0 = box[0], x1 = box[1], y0 = box[2], y1 = box[3];
        int first = Math.min(firstVisible, sampleLabels.length);
        int n = visibleSamples(first);
        for (int s = 0; s < values.length; s++) {
            for (int i = 0; i < n; i++) {
                double v = values[s][first + i];
                if (!Double.isNaN(v) && Math.abs(xOf(i, n, x0, x1) - px) <= 8
                        && Math.abs(yOf(v, y0, y1) - py) <= 8) {
                    selected = new ChartSample(s, first + i, v);
                    ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selected,
                            ItemEvent.SELECTED);
                    for (ItemListener l : new ArrayList<>(listeners)) {
                        l.itemStateChanged(e);
                    }
                    return;
                }
            }
        }
    }

    public Object[] getSelectedObjects() {
        return (selected != null) ? new Object[] {selected} : null;
    }

    /** The plot's left, right, top and bottom, leaving room for title, axis labels and legend. */
    private int[] plotArea() {
        int legendW = (legendOn && legendPosition < 2) ? legendWidth() : 0;
        int legendH = (legendOn && legendPosition >= 2) ? 30 : 0;
        return new int[] {MARGIN + (legendPosition == 1 ? legendW : 0),
            getWidth() - MARGIN / 2 - (legendPosition == 0 ? legendW : 0),
            (titleOn && title != null ? 30 : 10) + (legendPosition == 2 ? legendH : 0),
            getHeight() - MARGIN - (legendPosition == 3 ? legendH : 0)};
    }

    private int visibleSamples(int first) {
        return (visibleCount < 0) ? sampleLabels.length - first
                : Math.min(visibleCount, sampleLabels.length - first);
    }

    private void repaintIfAuto() {
        if (automaticRepaint) {
            repaint();
        }
    }

    private static String[] keepLast(String[] a, int n) {
        String[] b = new String[n];
        int k = Math.min(n, a.length);
        System.arraycopy(a, a.length - k, b, n - k, k);
        return b;
    }
}
