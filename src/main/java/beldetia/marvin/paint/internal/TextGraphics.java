package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.SimpleTeX;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draws or erases the text.
 * 
 * <b>INTERNAL CLASS, DO NOT USE DIRECTLY !!!</b>
 */
public class TextGraphics {

    /**
     * Only initialization.
     */
    public static final int INIT = 0;

    /**
     * For drawing string.
     */
    public static final int DRAW = 1;

    /**
     * For clearing background.
     */
    public static final int CLEAR = 2;

    /**
     * For filling text bounding boxes.
     */
    public static final int CLEARSEL = 3;

    /**
     * Whether text is scaled with an affine transform when drawn.
     */
    public static final boolean JAVA12_TEXT_SCALING;

    /**
     * Flags characters whose glyphs reach below the baseline; only codes 0 to 255 can be looked
     * up.
     */
    private static final boolean[] DESCENT_IMPORTANT = new boolean[256];

    private SimpleTeX tex;

    static {
        System.getProperty("java.version");
        JAVA12_TEXT_SCALING = false;
        String s = "fgjpq()";
        for (int i = 0; i < s.length(); i++) {
            DESCENT_IMPORTANT[(int)s.charAt(i)] = true;
        }
    }


    //-------------------------------------------------------------
    public TextGraphics(String text, int[] lcenter) {
        // Passes -1 when there is no alignment data.
        tex = new SimpleTeX(text, lcenter != null ? lcenter[0] : -1);
        if (lcenter != null) {
            // Slots 3 and 4 hold the string and character index that the draw pass aligns on.
            lcenter[3] = tex.getAlignStringIndex();
            lcenter[4] = tex.getAlignCharIndex();
        }
    }

    /**
     * Draws the component to the graphics object.
     *
     * @param cmd One of the <code>TextGraphics</code> drawing
     *            commands.
     * @param x The x coordinate of the left side.
     * @param y0 The y coordinate of the baseline.
     * @param g The graphics object.
     * @param common The <code>MolPainterCommon</code>
     *               object of the molecule.
     * @param scale The scale factor.
     * @param rfont Regular font.
     * @param rfm Regular font metrics.
     * @param ifont Italic font.
     * @param ifm Italic font metrics.
     * @param smallFont Small font for sub/superscripts.
     * @param sfm Small font metrics.
     * @param lcenter Alignment data.
     * @return The maximum width in the low 16 bits and the
     *         total height added by line breaks in the
     *         bits above.
     */
    public int draw(int cmd, int x, int y0, Graphics g,
                    MolPainterCommon common, double scale,
                    Font rfont, FontMetrics rfm,
                    Font ifont, FontMetrics ifm,
                    Font smallFont, FontMetrics sfm,
                    int[] lcenter) {
        return draw(cmd, x, y0, g, common, scale,
                rfont, rfm, ifont, ifm, smallFont, sfm, lcenter, false);
    }

    public int draw(int cmd, int x, int y0, Graphics g,
                    MolPainterCommon common, double scale,
                    Font rfont, FontMetrics rfm,
                    Font ifont, FontMetrics ifm,
                    Font smallFont, FontMetrics sfm,
                    int[] lcenter, boolean isRightName) {
        // adjust spec: super, normal and sub script
      int sascent2 = (int)Math.round(scale * sfm.getAscent() / 2.0);
      
      int m = 0;
      // current x offsets: normal (max), subscript, superscript
      int xarr[] = new int[4]; 
      
      xarr[2] = 0;
      xarr[1] = 0;
      xarr[0] = 0;

      int maxx = 0;
      int maxxIndent = 0;
      int maxy = y0;
      int deltay = 0;
      int cumulativeWidth = 0;
        for (int i = 0; i < tex.getStringCount(); i++) {
            String s = tex.getString(i);
            boolean indentLater = false;
            // A leading tab indents the line by lcenter[5]. INIT only records the width, so INIT
            // has to fill lcenter[5] before DRAW or CLEAR reads it.
            if (s.length() > 0 && s.charAt(0) == '\t') {
                s = s.substring(1);
                if (cmd == INIT) {
                    indentLater = true;
                } else {
                    int i1 = lcenter[5];
                    xarr[2] = i1;
                    xarr[1] = i1;
                    xarr[0] = i1;
                }
            }
            m = tex.getAttributes(i);
            // 0->normal, 1->subscript, 2->superscript
            int m3 = m & 3;    
            Font f;
            FontMetrics fm;
            int y;
            if (m3 != 0) {       //super- and subscript
                f = smallFont;
                fm = sfm;
                // Superscripts rise and subscripts drop by half the small ascent, e.g. ascent 10
                // at scale 1.5 gives round(7.5) = 8 pixels.
                y = (m3 == 2 ? y0 - sascent2 : y0 + sascent2);
                if (y > maxy) {
                    maxy = y;
                }
            } else {
                if ((m & 4) != 0) {     // italic
                    f = ifont;
                    fm = ifm;
                } else {
                    f = rfont;
                    fm = rfm;
                }
                y = y0;
            }
            int w = (int)Math.round(scale * fm.stringWidth(s));
          cumulativeWidth += w;
            if (w > 0) {
                if (cmd == CLEAR || cmd == CLEARSEL) {
                    int h = (int)Math.round(scale * fm.getAscent());
                    // The box covers the ascent only, plus the descent if some character has a
                    // descender.
                    for (int j = 0; j < s.length(); j++) {
                        char c = s.charAt(j);
                        // The length check keeps characters above 255 from indexing past the
                        // table.
                        if (c < DESCENT_IMPORTANT.length &&
                                DESCENT_IMPORTANT[(int)c]) {
                            h += (int)Math.round(scale * fm.getDescent());
                            break;
                        }
                    }
                    // Moves y from the baseline to the top of the box.
                    y -= (int)Math.round(scale * fm.getAscent());
                    if (cmd == CLEAR) {
                        common.clearRect(g, x + xarr[m3], y, w, h);
                    } else {
                        g.fillRect(x + xarr[m3], y, w, h);
                    }
                } else if (cmd == DRAW) {
                    g.setFont(f);
                    drawString(g, s, x + xarr[m3], y, scale);
                }
            }
            if (lcenter != null && i == lcenter[3]) {
                int i0 = lcenter[4];
                // The aligned run is lcenter[1] characters long, cut off at the string's end.
                int i1 = i0 + lcenter[1];
                if (i1 > s.length()) {
                    i1 = s.length();
                }
                // lcenter[6] gets the width of the aligned run, and lcenter[5] its left offset.
                // Right names measure it from the string start; the others measure it back from
                // the width drawn so far.
                if (i0 > 0) {
                    lcenter[6] = (int)Math.round(
                            scale * fm.stringWidth(s.substring(i0, i1)));
                    lcenter[5] = isRightName ? (int)Math.round(scale * fm.stringWidth(s.substring(0, i0))) : cumulativeWidth - lcenter[6];
                } else {
                    lcenter[5] = xarr[0];
                  lcenter[6] = (i1 < s.length() ?
                          (int)Math.round(scale * fm.stringWidth(s.substring(0, i1))) : w);
                }
            }
            // Normal text moves all three cursors, so scripts that follow start after it.
            if (m3 == 0) {      // normal
                int i1 = xarr[0] + w;
                xarr[0] = i1;
                xarr[2] = i1;
                xarr[1] = i1;
            } else {
                xarr[m3] += w;
                // After a script, normal text resumes past the longer of the subscript and the
                // superscript. This lets stacked scripts share one column.
                xarr[0] = Math.max(xarr[1], xarr[2]);
            }
            if (xarr[0] > maxx) {
                maxx = xarr[0];
            }
            if (indentLater && xarr[0] > maxxIndent) {
                maxxIndent = xarr[0];
            }
            // Flag 0x10 or 0x20 breaks the line, and 0x20 also adds the descent. Cursors return to
            // the left edge and the baseline moves down.
            if ((m & 0x30) != 0) {      // new line
                int dy = (int)Math.round(scale * rfm.getAscent());
                if ((m & 0x20) != 0) {      // double
                    dy += (int)Math.round(scale * rfm.getDescent());
                }
              maxy = y0 += dy;
                deltay += dy;
                xarr[2] = 0;
                xarr[1] = 0;
                xarr[0] = 0;
            }
        }
        if (cmd == INIT && lcenter != null) {
            // Tabbed lines are widened by the indent only now, once lcenter[5] is known.
            maxxIndent += lcenter[5];
            if (maxxIndent > maxx) {
                maxx = maxxIndent;
            }
        }
      
        // Width and height share one int, e.g. width 120 and height 30 give 120 | 30 << 16 =
        // 1966200.
        return (maxx | (deltay << 16));
    }

    public static final void drawString(
            Graphics g, String s, double x, double y, double scale) {
        if (JAVA12_TEXT_SCALING) {
            Object oldt = GraphicsUtil.setAffineTransform(g, x, y,
                    scale, 0.0, 0.0, scale);
            GraphicsUtil.drawString(g, null, s, x, y);
            GraphicsUtil.setTransform(g, oldt);
        } else {
            GraphicsUtil.drawString(g, null, s, x, y);
        }
    }

}
