/*
 * Caches AWT fonts by style and point size, so each one is created only once, and builds the label
 * font set used for drawing. initFonts fills six slots: 0 plain and 1 italic at the given scale, 2
 * and 3 plain at scale/1.3, 4 bold at slot 0's size, and 5 bold at 18/12 of that size. For
 * example, an atomSize of 12 at scale 1 gives sizes 12, 12, 9, 9, 12 and 18. Every font comes from
 * makeFont, which is guarded by one shared lock.
 */
package beldetia.marvin.paint.internal;

import java.awt.Font;
import java.awt.Graphics;

public class FontMaker {

    private static Object fontcacheLock = new Object();
    /**
     * The outer index is the AWT style value (0 to 3), and the inner index is the point size. Each
     * inner array grows on demand.
     */
    private static Font[][] fontcache = new Font[4][];

    public static void staticReset() {
        // This discards every cached font, leaving an empty array for each style.
        fontcache = new Font[4][0];
    }

    public static Font makeFont(int style, int size, Font base) {
        synchronized (fontcacheLock) {
            Font[] fonts = fontcache[style];
            if (fonts == null) {
                // The array is sized size+1 so that index size is valid. A later, larger size
                // copies the old entries into a longer array.
                fonts = fontcache[style] = new Font[size + 1];
            } else if (size >= fonts.length) {
                fonts = new Font[size + 1];
                System.arraycopy(fontcache[style], 0, fonts, 0, fontcache[style].length);
                fontcache[style] = fonts;
            }
            Font f = fonts[size];
            if (f == null) {
                f = new Font(base.getName(), style, size);
                fonts[size] = f;
            }
            return f;
        }
    }

    public static Font[] initFonts(Graphics g, Font[] fts0,
            double scale, double atomSize, Font base
            ) {
        double[] scales = new double[4];
        int[] styles = new int[4];
        scales[0] = scale;
        scales[1] = scale;
        scales[2] = scale / 1.3;
        scales[3] = scale / 1.3;
        styles[3] = Font.PLAIN;
        styles[2] = Font.PLAIN;
        styles[0] = Font.PLAIN;
        styles[1] = Font.ITALIC;

        Font[] fts = new Font[6];
        // fts0 can have at most six entries. A font already in a slot is kept when its size still
        // matches.
        System.arraycopy(fts0, 0, fts, 0, fts0.length);

        for (int i = 0; i <= 3; i++) {
            int sz = (int)(atomSize * scales[i] + 0.5);
            if (sz > 1200) {
                sz = 1200;
            }
            // A slot is null when the scale is negative or the rounded size is below 2. Sizes are
            // capped at 1200.
            if (scales[i] < 0.0 || sz < 2) {
                fts[i] = null;
            } else if (fts[i] == null || fts[i].getSize() != sz) {
                fts[i] = makeFont(styles[i], sz, base);
            }
        }
        // Slot 0 is cleared when any of slots 1-3 is missing. In that case the bold slots 4 and 5
        // are not rebuilt and keep whatever fts0 held.
        if (fts[1] == null || fts[2] == null || fts[3] == null) {
            fts[0] = null;
        }

        if (fts[0] != null) {
            fts[4] = makeFont(Font.BOLD, fts[0].getSize(), base);
            fts[5] = makeFont(Font.BOLD, (fts[0].getSize() * 18) / 12, base);
        }

        return fts;
    }

}
