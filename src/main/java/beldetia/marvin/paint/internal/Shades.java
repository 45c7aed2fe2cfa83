package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Shades of a color for three dimensional drawing, from dark (0) to the
 * full color (1).
 */
public class Shades {
    private final Color[] colors;

    public Shades(Color color) {
        // By default there are 64 shades over a white background.
        this(color, Color.white, 64);
    }

    /**
     * @param color the full color
     * @param bg    the background color, mixed in at the darkest shades
     * @param n     the number of shades
     */
    public Shades(Color color, Color bg, int n) {
        colors = new Color[n];
        for (int i = 0; i < n; i++) {
            // f runs from 0 to 1 across the shades; with a single shade it is the full color.
            double f = (n > 1) ? (double) i / (n - 1) : 1.0;
            // The background weight falls from 15% at the darkest shade to none at the full color.
            double k = 0.15 * (1 - f);
            colors[i] = new Color(mix(color.getRed(), bg.getRed(), f, k),
                                  mix(color.getGreen(), bg.getGreen(), f, k),
                                  mix(color.getBlue(), bg.getBlue(), f, k));
        }
    }

    private static int mix(int c, int bg, double f, double k) {
        // For example, c = 200 and bg = 255 at f = 0 give 200 * 0.3 * 0.85 + 38.25 = 89; at f = 1
        // they give 200. The clamp guards against rounding.
        int v = (int) Math.round(c * (0.3 + 0.7 * f) * (1 - k) + bg * k);
        return Math.max(0, Math.min(255, v));
    }

    /**
     * @param f brightness between 0 and 1
     */
    public Color getColor(double f) {
        // An f outside 0 to 1 gets the nearest end shade.
        int i = (int) Math.round(f * (colors.length - 1));
        return colors[Math.max(0, Math.min(colors.length - 1, i))];
    }
}
