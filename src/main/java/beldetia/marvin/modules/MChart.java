/*
 * Wraps a LineChart from the imported chart library behind one string-dispatched entry point,
 * modfunc, which takes an Object array holding an operation name and usually one parameter. The
 * chart, the color palette, the label precision and the legend molecules and texts persist between
 * calls. Order matters: setSampleLabels computes the precision that setSampleValues applies to
 * each series, and setSeriesColors only affects series configured after it. Getter operations
 * return stored state or the chart itself, and every other operation returns null.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import com.objectplanet.chart.ChartSample;
import com.objectplanet.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

public class MChart extends MarvinModule {
    private static Color[] SERIES_COLORS = {
        new Color(255, 102, 0), // orange
        new Color(80, 160, 124), // light green
        new Color(80, 100, 155), // blue
        new Color(168, 24, 42), // red
        new Color(135, 42, 130), // violet
        new Color(248, 28, 244), // pink
        new Color(144, 118, 200), // lavender
        new Color(168, 86, 26), // ochre
        new Color(72, 214, 184), // teal
        new Color(100, 100, 100) // grey
    };
    private Color[] colors = SERIES_COLORS;
    private static double EPSILON = 0.01; // use when handling float values
    private static Font LEGEND_FONT = new Font("Arial", Font.BOLD, 24);
    private static Font SMALL_LEGEND_FONT = new Font("Arial", Font.BOLD, 14);
    private static Color BG_COLOR = new Color(164, 174, 204);
    private static int IMG_SIZE=100;
    /**
     * Picks the legend image width from the number of legends. Up to 5 legends get 100, 6 to 50
     * get 500/size-3 with integer division (10 gives 47, 50 gives 7), and anything larger gets 10.
     */
    private static int calcImageSize(int size) {
       if (size<=5){
           return IMG_SIZE;
       }else if (size<=50){
           return 500/size-3;
       }
       return 10;
    }

    private LineChart chart = null;
    /**
     * Defaults to 2 until setSampleLabels replaces it with the decimal count of the labels.
     */
    private int precision = 2;
    private Molecule[] legendMols = null;
    private String[] legendTexts = null;

    public MChart() {
        chart = new LineChart();
        chart.setValueLabelStyle(3); // visible on mouse pressed
        chart.setSampleDecimalCount(2);
        chart.setRangeDecimalCount(1); // formatting for default samplelabels
        // for samplelabels
        chart.setSampleLabelsOn(true);
        chart.setSampleLabelStyle(4); // ToolTip labels
        chart.setAutomaticRepaintOn(true);
        chart.setAutoLabelSpacingOn(true);
        chart.setBackground(BG_COLOR);
        chart.setTitleOn(true);
        chart.setFont("legendFont", LEGEND_FONT);
        chart.setSeriesLabelStyle(3); // tooltip labels;
        chart.setLegendPosition(0);
        chart.setFloatingOnLegendOn(true);
        chart.setSampleHighlightOn(true);

    }

    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        String method = (String) args[0];
        // The parameter is null when only a name is passed. getChartImage ignores it and reads its
        // two Integers from args[1] and args[2].
        Object param = (args.length > 1) ? args[1] : null;
        if (method.equalsIgnoreCase("setTitle")) {
            String title = (String) param;
            chart.setTitle(title);
        } else if (method.equalsIgnoreCase("setSampleLabels")) {
            // must not be null
            String[] labels = (String[]) param;
            int n = labels.length;
            chart.setSampleCount(n);
            chart.setVisibleSamples(0, n);
            for (int i = 0; i < n; i++) {
                // Only the displayed label is normalized; precision at the next steps is measured
                // on the raw labels, so "7.50" is shown as "7.5" but still counts as 2 decimals.
                chart.appendSampleLabel(stripEndingZeros(labels[i]), true);
            }
            chart.setLabel("SampleAxisLabel", "pH");
            precision = getDecimalCount(labels);
            chart.setRangeDecimalCount(precision);
        } else if (method.equalsIgnoreCase("setSampleValues")) {
            double[][] v = (double[][]) param;
            int count = v.length;
            chart.setSeriesCount(count);
            chart.setSampleColors(colors);
            for (int index = 0; index < count; index++) {
                double[] values = v[index];
                chart.setSampleDecimalCount(index, precision);
                // The index wraps modulo the palette length, so with ten colors series 12 reuses
                // color 2.
                chart.setSeriesLabelColor(index, colors[index
                        % colors.length]);
                chart.setLineWidth(index, 2);
                for (int i = 0; i < values.length; i++) {
                    chart.appendSampleValue(index, values[i], true);
                }
                chart.setSampleHighlightStyle(index, 7, 8);
                chart.setValueLabelsOn(index, true);
            }
        } else if (method.equalsIgnoreCase("setLegendImages")) {
            legendMols = (Molecule[]) param;
            int count = legendMols.length;
            int imgsize=calcImageSize(count);
            for (int index = 0; index < count; index++) {
                Molecule mol = legendMols[index];
                if (mol != null) {
                    // Each molecule is rendered to JPEG bytes at the computed width, then
                    // registered under its index string as the image name and attached to that
                    // legend entry. Null molecules get no image but still receive a numeric label.
                    byte[] bytes = mol.toBinFormat("jpeg:w"+imgsize);
                    ImageIcon icon = new ImageIcon(bytes);
                    chart.addImage("" + index, icon.getImage());
                    chart.setLegendImage(index, "" + index);
                }
                // Series labels are 1-based, so series 0 is shown as "1".
                chart.setSeriesLabel(index, "" + (index+1));
                chart.setSeriesLabelColor(index, colors[index
                        % colors.length]);
                    
            }
            chart.setLegendOn(true);
            chart.setSeriesLabelsOn(true);
        } else if (method.equalsIgnoreCase("setLegendTexts")) {
            legendTexts = (String[]) param;
        } else if (method.equalsIgnoreCase("setLegendLabels")) {
            String[] labels = (String[]) param;
            chart.setSeriesLabels(labels);

            chart.setFont("legendFont", SMALL_LEGEND_FONT);
            chart.setLegendPosition(3);
            chart.setLegendOn(true);
            chart.setSeriesLabelsOn(true);
        } else if (method.equalsIgnoreCase("setSampleHighlightOn")) {
            Boolean b = (Boolean) param;
            chart.setSampleHighlightOn(b.booleanValue());
        } else if (method.equalsIgnoreCase("setSeriesColors")) {
            colors = (Color[]) param;
        } else if (method.equalsIgnoreCase("setRange")) {
            // The requested {min, max} pair is widened to include the chart's current extremes, so
            // data already plotted is never clipped.
            double min = Math.min(chart.getMinValue(-1),
                    ((double[]) param)[0]);
            double max = Math.max(chart.getMaxValue(-1),
                    ((double[]) param)[1]);
            // A near-flat range is expanded so the axis has height. For example, 3.2..3.205
            // becomes 3..4, and 3.0..3.0 stays 3..3 after floor and ceil and then becomes 2..4.
            if (max - min < EPSILON) {
                min = Math.floor(min);
                max = Math.ceil(max);
                if (max - min < EPSILON) {
                    min--;
                    max++;
                }
            }
            chart.setLowerRange(0, min);
            chart.setRange(0, max);
            chart.setCurrentLowerRange(0, min);
            chart.setCurrentRange(0, max);
        } else if (method.equalsIgnoreCase("setRangeDecimalCount")) {
            chart.setRangeDecimalCount(((Integer) param).intValue());
        } else if (method.equalsIgnoreCase("addItemListener")) {
            chart.addItemListener((ItemListener) param);
        } else if (method.equalsIgnoreCase("removeItemListener")) {
            chart.removeItemListener((ItemListener) param);
        } else if (method.equalsIgnoreCase("getSeries")) {
            // Maps a ChartSample, such as one delivered to an item listener, to its series index.
            return new Integer(((ChartSample) param).getSeries());
        } else if (method.equalsIgnoreCase("getLegendMols")) {
            return legendMols;
        } else if (method.equalsIgnoreCase("getLegendTexts")) {
            return legendTexts;
        } else if (method.equalsIgnoreCase("getChartComponent")) {
            return chart;
        } else if (method.equalsIgnoreCase("getChartImage")) {
            int width = ((Integer) args[1]).intValue();
            int height = ((Integer) args[2]).intValue();
            return chart.getImage(width, height);
        }
        return null;
    }

    /**
     * Returns 2 when there are no labels or when the first label is not numeric. Otherwise it
     * returns the most digits after the last dot in any label; {"7", "7.25", "8.5"} gives 2. Only
     * the first label is parsed, so later labels are measured as plain text.
     */
    private int getDecimalCount(String[] labels) {
        int count = 0;
        if (labels.length > 0) {
            String str = labels[0];
            try {
                // only numeric labels have a decimal count
                Double.parseDouble(str);
                for (int i = 0; i < labels.length; i++) {
                    int k = labels[i].lastIndexOf(".");
                    if (k >= 0) {
                        count = Math.max(labels[i].length() - 1 - k, count);
                    }
                }
            } catch (NumberFormatException nfe) {
                return 2;
            }

        } else {
            return 2;
        }
        return count;
    }

    /**
     * Normalizes numeric labels by round-tripping through double, so "7.50" becomes "7.5" and "7"
     * becomes "7.0". Non-numeric labels are returned unchanged.
     */
    private String stripEndingZeros(String str) {
        try {
            double d = Double.parseDouble(str);
            return String.valueOf(d);
        } catch (NumberFormatException ex) {
            return str;
        }
    }
}
