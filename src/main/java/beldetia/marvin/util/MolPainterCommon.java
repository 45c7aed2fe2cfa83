/*
 * Holds one painter's display settings: fonts, per-element, per-residue and per-set colors, line
 * geometry, and a packed option word that encodes many display choices. The static initializer
 * builds shared color tables from a compact palette, with one row for dark backgrounds and one for
 * light backgrounds. setBackground picks the row and the matching foreground and highlight colors.
 * Color queries check the document's per-set overrides first, then this instance's set palettes,
 * then the active color scheme, and wrap the result in Shades cached per color. Space-filling and
 * depth-sorting work is handed to lazily loaded modules through Object argument arrays.
 */
package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.Shades;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Unqualified constants such as COLOR_SCHEMES, RENDERING_STYLES, IMPLICITH_LEVELS, DOWNWEDGE_MODES
 * and ANYBOND_STYLES are inherited through DispOptConsts; every string setter below stores the
 * index of a match in those arrays inside dispopts.
 */
public class MolPainterCommon implements DispOptConsts, Serializable {
    private static final long serialVersionUID = 9050050555856708244L;

    /**
     * These fonts are assigned in the static block, which picks the family; instances start from
     * them and setBaseFont replaces only the instance copies.
     */
    public static final Font DEFAULT_BASE_FONT;
    private static final Font DEFAULT_BASE_BOLD_FONT;
    private static final Font DEFAULT_BASE_ITALIC_FONT;
    private static final Font DEFAULT_BASE_SMALL_FONT;
    private static final Font DEFAULT_BASE_LABEL_FONT;
    private static final Font DEFAULT_BASE_BIG_BOLD_FONT;

    public static final int BASE_FONT_SIZE = 12;
    static final int BASE_SMALL_FONT_SIZE = 10;
    static final int BASE_LABEL_FONT_SIZE = 10;
    public static final int BASE_BIG_FONT_SIZE = 18;

    /**
     * Default bond spacing:
     */
    public static final double DEFAULT_BOND_SPACING = 0.18;

    /**
     * Default wire thickness:
     */
    public static final double DEFAULT_WIRE_THICKNESS = 0.064;

    /**
     * Default stick thickness:
     */
    public static final double DEFAULT_STICK_THICKNESS = 0.1;

    /**
     * Default radius for space-filling atoms:
     */
    public static final double DEFAULT_BALL_RADIUS = 0.5;

    /** Default color scheme */
    public static final int DEFAULT_COLOR_SCHEME = 64;

    /**
     * Row 0 of each table is used on dark backgrounds and row 1 on light ones, matching the
     * isLight branch in setBackground and the dark flag of the static getColor. Instances alias
     * these arrays until they are customized, so the arrays must never be written through an
     * instance.
     */
    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];
    private static final Color[][] ALL_ATOMSET_COLORS = new Color[2][64];
    private static final Color[][] ALL_BONDSET_COLORS = new Color[2][64];
    private static final Color[][] ALL_EXTRALABELSET_COLORS = new Color[2][64];

    /**
     * Six font variants that are kept in step: each setBaseFont overload rebuilds all of them from
     * one family.
     */
    private Font baseFont, baseBoldFont, baseItalicFont, baseSmallFont,
            baseLabelFont, baseBigBoldFont;

    /**
     * Stays null only until a constructor calls setBackground. The identity check in setBackground
     * depends on this starting value.
     */
    private Color bgColor = null;
    private Color fgColor;
    private Color corruptedColor;
    private Color highlightColor;
    private Color selectionColor;
    private Color atomHighlightColor;

    private Color multipageSelectionColor;
    private Color multipageMarginColor;
    private Color multipageColor;

    /**
     * Either an AWT Component or a CallbackIface, as clearRect checks with instanceof. Because it
     * is transient, a deserialized painter has it null, so clearRect falls back to filling with
     * the background color.
     */
    private transient Object     transImgCreator = null;
    private Color transBgColor = null;

    private boolean errorVisible = false;
    private boolean valenceErrorVisible = true;
    private boolean reactionErrorVisible = true;

    private Color[] elemColors;
    /**
     * Maps a Color to its Shades. It is transient and is dropped on every background change
     * because each Shades is built against bgColor; getShades recreates it lazily.
     */
    private transient Hashtable shadeColorHash = null;

    private Color[] residueTypeColors;

    private Color[] residueSeqColors;

    /**
     * Starts by aliasing a shared static row. setAtomSetColor and clearSetPalette swap in a
     * private array first, and setBackground retargets the reference only while it still aliases a
     * shared row.
     */
    private Color[] atomSetColors;
    private Font[]  atomSetFonts;

    /**
     * A zero entry means no thickness is set for that set; getBondSetLineThickness treats zero
     * from the document the same way.
     */
    private Color[] bondSetColors;
    private double[] bondSetLineThickness;

    /**
     * This is a Marvin code module. It receives paint requests, and paints in
     * space-filling mode using them.
     */
    private transient MarvinModule spacefiller = null;

    /**
     * Loaded on the first zsort call and kept for reuse; it is transient, so it is reloaded after
     * deserialization.
     */
    private transient MarvinModule threedim = null;

    private double bondSpacing = DEFAULT_BOND_SPACING;
    private double ballRadius = DEFAULT_BALL_RADIUS;

    // wire and stick thickness separately set:
    private double wireThickness = DEFAULT_WIRE_THICKNESS;
    private double stickThickness = DEFAULT_STICK_THICKNESS;

    private boolean attachmentPointsVisible = true;

    private boolean onButton = false;

    /**
     * Unlike the other set palettes, setBackground never swaps this one.
     */
    private Color[] extraLabelSetColors = ALL_EXTRALABELSET_COLORS[0];

    /**
     * Package-visible scratch objects owned by this instance; the constructors fill tmpPoints with
     * five fresh points.
     */
    Vector tmpAttachpts = new Vector();

    Vector tmpVisited = new Vector();

    DPoint3[] tmpPoints = new DPoint3[5];
    double[] tmpRingCoords = new double[4];
    double[] tmpBondWeights = new double[3];
    StringBuffer tmpStringBuffer = new StringBuffer();

    /**
     * Packed options, decoded by the accessors below: bits 0-1 implicit-H level, bit 2 explicit H,
     * bits 6-7 color scheme, bit 8 set coloring, bit 9 grinv, bit 10 3D atom symbols, bit 11 atom
     * numbers, bit 12 atom mapping, bits 14-15 chirality support, bit 16 E/Z, bits 17-19 rendering
     * style, bit 20 down wedge, bits 21-22 any-bond style, bit 23 display quality, bit 24 lone
     * pairs, bit 25 abs label.
     */
    private int dispopts = 8388950;
    /**
     * One bit per set id, where a set bit hides that set (see isSetVisible). Because it is a long,
     * it covers 64 ids.
     */
    public long invisibleSets = 0;

    static {
        // get all the colors:
        String colorstr =
            "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600f" +
                "cc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
        Color[] palette = new Color[78];

        // preprocess the color string to get larger RGB values:
        for (int i = 0; i < palette.length; ++i) {
            // Each palette entry comes from three hex digits, one per channel, so the string has
            // to hold at least 78 x 3 characters.
            String s = colorstr.substring(i*3, i*3+3);
            int c = Integer.parseInt(s, 16);
            int r = (c&0xf00)>>8;
            int g = (c&0x00f0)>>4;
            int b =  c&0x000f;
            // Each 4-bit digit is repeated in both nibbles of its channel byte, which scales 0..15
            // onto 0..255. For example, digit 0x9 becomes 0x99 and 0xf becomes 0xff.
            palette[i] = new Color(r<<20|r<<16|g<<12|g<<8|b<<4|b);
        }

        // map the elements:
        colorstr =
            "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
        for (int i = 0; i < colorstr.length(); ++i) {
            char c = colorstr.charAt(i);
            // Each character is read as a base-36 digit (0-9, then a-z as 10-35) and selects a
            // pair of palette entries. The even entry goes into the dark-background row and the
            // odd one into the light row. For example, 'b' is 11, giving palette[22] and
            // palette[23].
            int k = 2 * ((c >= 'a') ? (c - 'a' + 10) : c - '0');
            ALL_ELEM_COLORS[0][i] = palette[k];
            ALL_ELEM_COLORS[1][i] = palette[k+1];
        }

        for (int i = 0; i < ALL_RESSEQ_COLORS[0].length; ++i) {
            // Set ids cycle through the 39 even palette slots. i=38 gives j=76 and i=39 wraps to
            // j=0. Because 78 is even, j+1 is at most 77 and stays in range.
            int j = (2 * i) % palette.length;
            ALL_RESSEQ_COLORS[0][i] = palette[j];
            ALL_RESSEQ_COLORS[1][i] = palette[j+1];
        }

        // mapping the set colors:
        for (int i = 1; i < ALL_ATOMSET_COLORS[0].length; ++i) {
            int j = (2 * i) % palette.length;
            ALL_ATOMSET_COLORS[0][i] = palette[j];
            ALL_ATOMSET_COLORS[1][i] = palette[j+1];
        }

        for (int i = 1; i < ALL_BONDSET_COLORS[0].length; ++i) {
            int j = (2 * i) % palette.length;
            ALL_BONDSET_COLORS[0][i] = palette[j];
            ALL_BONDSET_COLORS[1][i] = palette[j+1];
        }

        // mapping residue types:
        colorstr = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for (int i = 0; i < colorstr.length(); ++i) {
            char c = colorstr.charAt(i);
            int k;
            // Residue codes use a 62-digit alphabet: digits 0-9, lowercase 10-35, uppercase 36-61.
            // The value is then doubled into an even/odd palette pair, the same way element colors
            // are.
            if (c >= 'a' && c <= 'z')
                k = c - 'a' + 10;
            else if (c >= 'A' && c <= 'Z')
                k = c - 'A' + 36;
            else
                k = c - '0';
            k *= 2;
            ALL_RESTYPE_COLORS[0][i] = palette[k];
            ALL_RESTYPE_COLORS[1][i] = palette[k+1];
        }

        String jver = System.getProperty("java.version");
        // The Helvetica family name is chosen for the listed old runtime versions and SansSerif
        // for all others; the same family is used for all six default fonts.
        String f = (jver.startsWith("1.0") || jver.equals("1.1.2")) ?
                "Helvetica" : "SansSerif";

        DEFAULT_BASE_FONT = new Font(f, Font.PLAIN, BASE_FONT_SIZE);
        DEFAULT_BASE_BOLD_FONT = new Font(f, Font.BOLD, BASE_FONT_SIZE);
        DEFAULT_BASE_ITALIC_FONT = new Font(f, Font.ITALIC, BASE_FONT_SIZE);
        DEFAULT_BASE_SMALL_FONT = new Font(f, Font.PLAIN, BASE_SMALL_FONT_SIZE);
        DEFAULT_BASE_LABEL_FONT = new Font(f, Font.PLAIN, BASE_LABEL_FONT_SIZE);
        DEFAULT_BASE_BIG_BOLD_FONT = new Font(f, Font.BOLD, BASE_BIG_FONT_SIZE);
    }

    /**
     * Fonts start from the shared defaults, set palettes alias the dark rows, and
     * setBackground(white) then switches every derived color to the light-background row.
     */
    public MolPainterCommon() {
        baseFont = DEFAULT_BASE_FONT;
        baseBoldFont = DEFAULT_BASE_BOLD_FONT;
        baseItalicFont = DEFAULT_BASE_ITALIC_FONT;
        baseSmallFont = DEFAULT_BASE_SMALL_FONT;
        baseLabelFont = DEFAULT_BASE_LABEL_FONT;
        baseBigBoldFont = DEFAULT_BASE_BIG_BOLD_FONT;

        // Fresh arrays mean no set font (null) and no set thickness (0.0) by default, so document
        // values or other fallbacks decide these.
        atomSetFonts = new Font[64];
        bondSetLineThickness = new double[64];
        atomSetColors = new Color[64];
        bondSetColors = new Color[64];

        // Aliasing the static row here lets setBackground recognize the palette as default and
        // swap it to the light row.
        atomSetColors = ALL_ATOMSET_COLORS[0];
        bondSetColors = ALL_BONDSET_COLORS[0];

        residueTypeColors = ALL_RESTYPE_COLORS[0];
        residueSeqColors = ALL_RESSEQ_COLORS[0];        

        setBackground(Color.white);

        for (int i = 0; i < tmpPoints.length; ++i)
            tmpPoints[i] = new DPoint3();
    }

    /**
     * Copies settings and copies every array, so in-place edits such as clearSetPalette on one
     * instance do not reach the other. Because the copied set palettes are no longer identical to
     * the static rows, setBackground treats them as customized and keeps them. Residue palettes,
     * however, are reassigned by setBackground unconditionally.
     */
    public MolPainterCommon(MolPainterCommon common) {
        baseFont = common.baseFont;
        baseBoldFont = common.baseBoldFont;
        baseItalicFont = common.baseItalicFont;
        baseSmallFont = common.baseSmallFont;
        baseLabelFont = common.baseLabelFont;
        baseBigBoldFont = common.baseBigBoldFont;

        dispopts = common.dispopts;
        invisibleSets = common.invisibleSets;
        bondSpacing = common.bondSpacing;
        ballRadius = common.ballRadius;
        wireThickness = common.wireThickness;
        stickThickness = common.stickThickness;
        errorVisible = common.errorVisible;
        valenceErrorVisible = common.valenceErrorVisible;
        reactionErrorVisible = common.reactionErrorVisible;
        attachmentPointsVisible = common.attachmentPointsVisible;

        atomSetFonts = new Font[common.atomSetFonts.length];
        System.arraycopy(common.atomSetFonts, 0,
                         atomSetFonts, 0,
                         common.atomSetFonts.length);
        bondSetLineThickness = new double[common.bondSetLineThickness.length];
        System.arraycopy(common.bondSetLineThickness, 0,
                         bondSetLineThickness, 0,
                         common.bondSetLineThickness.length);

        atomSetColors = new Color[common.atomSetColors.length];
        System.arraycopy(common.atomSetColors, 0,
                         atomSetColors, 0,
                         common.atomSetColors.length);

        bondSetColors = new Color[common.bondSetColors.length];
        System.arraycopy(common.bondSetColors, 0,
                         bondSetColors, 0,
                         common.bondSetColors.length);

        residueTypeColors = new Color[common.residueTypeColors.length];
        System.arraycopy(common.residueTypeColors, 0,
                         residueTypeColors, 0,
                         common.residueTypeColors.length);

        residueSeqColors = new Color[common.residueSeqColors.length];
        System.arraycopy(common.residueSeqColors, 0,
                         residueSeqColors, 0,
                         common.residueSeqColors.length);

        // bgColor is still null here, so the early-return checks are skipped and all derived
        // colors are recomputed from the copied background.
        setBackground(common.bgColor);
                       
        // Each scratch point is copied individually so that the two instances never share mutable
        // DPoint3 objects.
        for (int i = 0; i < common.tmpPoints.length; ++i)
            tmpPoints[i] = new DPoint3(common.tmpPoints[i]);
    }

    /**
     * Returns a copy made by the copy constructor.
     */
    public Object clone() {
        return new MolPainterCommon(this);
    }

    public Color getBackground() {
        return bgColor;
    }
    public Color getForeground() {
        return fgColor;
    }

    /**
     * Recomputes every background-dependent color and drops the Shades cache. Callers must not
     * pass null: isLight would dereference it.
     */
    public synchronized void setBackground(Color c) {
        Color old = bgColor;
        if (old == c)
            return;
        // For equal colors, the product of the two indexOf results is positive when both class
        // names contain "ThemeBrush" or neither does (-1 times -1 is 1), so the method returns
        // early. Only when exactly one is such a class does the product go negative and the colors
        // get reapplied.
        if (old != null && old.equals(c)) {
        // seems that the Macintosh color is a singleton while on
        // Windows and Xwin colors are not:
        int isMacColor = c.getClass().toString().indexOf("ThemeBrush");
        isMacColor *= old.getClass().toString().indexOf("ThemeBrush");
        if (isMacColor > 0)
            return;
        }
        bgColor = c;

        Color[] asetColors, bsetColors;

        // A light background takes row 1 of each table plus black text; a dark one takes row 0
        // plus white text.
        if (isLight(c)) {
            fgColor = Color.black;
            highlightColor = Color.magenta;
            atomHighlightColor = Color.blue;
            corruptedColor = Color.yellow;
            selectionColor = Color.green;

            elemColors = ALL_ELEM_COLORS[1];

            asetColors = ALL_ATOMSET_COLORS[1];
            bsetColors = ALL_BONDSET_COLORS[1];
            residueTypeColors = ALL_RESTYPE_COLORS[1];
            residueSeqColors = ALL_RESSEQ_COLORS[1];

            multipageSelectionColor = Color.black;
            multipageColor = Color.black;
            multipageMarginColor = Color.lightGray;
        } else {
            fgColor = Color.white;
            highlightColor = Color.orange;
            atomHighlightColor = Color.blue;
            corruptedColor = Color.darkGray;
            selectionColor = Color.blue;

            elemColors = ALL_ELEM_COLORS[0];

            asetColors = ALL_ATOMSET_COLORS[0];
            bsetColors = ALL_BONDSET_COLORS[0];
            residueTypeColors = ALL_RESTYPE_COLORS[0];
            residueSeqColors = ALL_RESSEQ_COLORS[0];

            multipageSelectionColor = Color.white;
            multipageColor = Color.white;
            multipageMarginColor = Color.lightGray;
        }
        // default colors can change if the background color is changed.
        // however, if they're set by the user (or by a job),
        // they should retain

        shadeColorHash = null;

        // only if they're default
        if (atomSetColors == ALL_ATOMSET_COLORS[0] ||
            atomSetColors == ALL_ATOMSET_COLORS[1])
            atomSetColors = asetColors;
        // The same rule as for atom sets just above: a palette that still aliases a shared row
        // follows the new background, while a private, customized copy is left as it is.
        if (bondSetColors == ALL_BONDSET_COLORS[0] ||
            bondSetColors == ALL_BONDSET_COLORS[1])
            bondSetColors = bsetColors;
    }

    public Color getCorruptedColor() {
        return corruptedColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public Color getAtomHighlightColor() {
        return atomHighlightColor;
    }

    /**
     * Static lookup that does not depend on an instance. Atomic numbers at or beyond the table
     * length map to entry 0.
     */
    public static Color getColor(int atno, boolean dark) {
        Color colors[] = ALL_ELEM_COLORS[dark ? 0 : 1];
        return colors[atno < colors.length ? atno : 0];
    }

    /**
     * Precedence: with set coloring on, a non-null set color wins; then the scheme bits pick the
     * element, residue-type or residue-sequence table. A null atom or scheme value 0 yields
     * elemColors[0].
     */
    public Color getColor(MolAtom a, MDocument doc) {
        if (a == null)
            return elemColors[0];
        if (isSetColoringEnabled()) {
            int seq = a.getSetSeq();
            Color c = getAtomSetColor(seq, doc);
            if (c != null)
                return c;
        }
        
        // The scheme is stored as its COLOR_SCHEMES index shifted left by 6, so index 1 reads as
        // 64 (element colors, the DEFAULT_COLOR_SCHEME value), 2 reads as 128 and 3 reads as 192.
        final int scheme = dispopts & 0xc0;

        if (scheme == 64) {
            int i = a.getAtno();
            return elemColors[i < elemColors.length ?  i : 0];
        }
        if (scheme == 128) {
            int i = a.getResidueType();
            return residueTypeColors[i < residueTypeColors.length ? i : 0];
        }
        if (scheme == 192) {
            int i = a.getResidueSeq();
            // Sequence numbers wrap around the table: with 64 entries, residue 70 uses entry 6.
            return residueSeqColors[i % residueSeqColors.length];
        }
        return elemColors[0];
    }

    /**
     * Returns null when the document marks the set with color mode 2, which tells callers to
     * ignore set coloring for it. Otherwise the document's color is used, and failing that the
     * palette entry at id modulo its length.
     */
    public Color getAtomSetColor(int id, MDocument doc) {
        Color c = null;
        if (doc != null) {
            if (doc.getAtomSetColorMode(id) == 2)
                return null;
            c = doc.getAtomSetColor(id);
        }
        return c != null ? c : atomSetColors[id % atomSetColors.length];
    }

    /**
     * Copy-on-write: the first edit copies the shared static row so that other instances and
     * future background changes are unaffected. Here id must be within the array length because it
     * is used without a modulo.
     */
    public synchronized void setAtomSetColor(int id, Color color) {
        Color[] colors = this.atomSetColors;
        if (colors == ALL_ATOMSET_COLORS[0] ||
            colors == ALL_ATOMSET_COLORS[1]) { //need a copy
            Color[] colors2 = new Color[colors.length];
            System.arraycopy(colors, 0, colors2, 0, colors2.length);
            colors = this.atomSetColors = colors2;
        }
        colors[id] = color;
    }

    public Font getAtomSetFont(int id, MDocument doc) {
        MFont f = null;
        if (doc != null)
            f = doc.getAtomSetFont(id);
        return f != null ? f.getAWTFont() : atomSetFonts[id % atomSetFonts.length];
    }

    /**
     * The array is always replaced, never written in place, so an array reference taken before the
     * call keeps its old contents.
     */
    public synchronized void setAtomSetFont(int id, Font font) {
        Font[] fonts = this.atomSetFonts;

        Font[] fonts2 = new Font[fonts.length];
        System.arraycopy(fonts, 0, fonts2, 0, fonts2.length);

        fonts2[id] =  font;
        this.atomSetFonts = fonts  = fonts2;
    }

    /**
     * A thickness of 0 from the document falls through to this instance's array; an id past the
     * array length wraps by modulo.
     */
    public double getBondSetLineThickness(int id, MDocument doc) {
        double lt = 0;
        if (doc != null) {
            lt = doc.getBondSetThickness(id);
        }
        return lt != 0 ? lt : bondSetLineThickness[id % bondSetLineThickness.length];
    }

    public synchronized void setBondSetLineThickness(int id, double lt) {
        double[] t = this.bondSetLineThickness;

        double[] t2 = new double[t.length];
        System.arraycopy(t, 0, t2, 0, t2.length);

        t2[id] = lt;
        this.bondSetLineThickness = t  = t2;
    }

    /**
     * Mirrors getAtomSetColor: document color mode 2 means no set color, returned as null.
     */
    public Color getBondSetColor(int id, MDocument doc) {
        Color c = null;
        if (doc != null) {
            if (doc.getBondSetColorMode(id) == 2)
                return null;
            c = doc.getBondSetColor(id);
        }

        return c != null ? c : bondSetColors[id % bondSetColors.length];
    }

    /**
     * Same copy-on-write rule as setAtomSetColor, applied to the bond palette.
     */
    public synchronized void setBondSetColor(int id, Color color) {
        Color[] colors = this.bondSetColors;
        if (colors == ALL_BONDSET_COLORS[0]  ||
            colors == ALL_BONDSET_COLORS[1]) { //need a copy
            Color[] colors2 = new Color[colors.length];
            System.arraycopy(colors, 0, colors2, 0, colors2.length);
            colors = this.bondSetColors = colors2;
        }
        colors[id] =  color;
    }

    /**
     * Copies the array before the first write when it is one of the tested shared arrays;
     * otherwise it writes directly into the private copy.
     */
    public synchronized void setExtraLabelSetColors(int id, Color color) {
        Color[] c = this.extraLabelSetColors;
        if (c == ALL_EXTRALABELSET_COLORS[0]  ||
            c == ALL_ATOMSET_COLORS[1]) { //need a copy
            Color[] c2 = new Color[c.length];
            System.arraycopy(c, 0, c2, 0, c2.length);
            c = this.extraLabelSetColors  = c2;
        }
        c[id] =  color;
    }

    /**
     * One Shades per distinct color, created on demand against the current background. The cache
     * is discarded by setBackground.
     */
    private Shades getShades(Color color) {
        if (shadeColorHash == null)
            shadeColorHash = new Hashtable();
        Shades shades = (Shades) shadeColorHash.get(color);

        if (shades == null) {
            shades = new Shades(color, bgColor, 64);
            shadeColorHash.put(color, shades);
        }
        return shades;
    }

    public Shades getShades(MolAtom a, MDocument doc) {
        return getShades(getColor(a, doc));
    }

    /**
     * A bond uses its set color when set coloring is on and one is available; otherwise it takes
     * its first atom's color, and a null bond gets elemColors[0].
     */
    public Shades getShades(MolBond b, MDocument doc) {
        if (b != null && isSetColoringEnabled()) {
            int seq = b.getSetSeq();
            Color c = getBondSetColor(seq, doc);
            if (c != null)
                return getShades(c);
        }

        if (b == null)
            return getShades(elemColors[0]);
        return getShades(b.getAtom1(), doc);
    }

    /**
     * Returns the raw rendering bits 17-19, not the index; for example, index 3 reads as 393216,
     * the value spacefill compares against.
     */
    public int getRenderingStyle() {
        return dispopts & 0xe0000;
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean c) {
        errorVisible = c;
    }

    public void setOnButton(boolean v) {
        onButton = v;
    }

    public boolean isOnButton() {
        return onButton;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    /**
     * Only the family of f is used; sizes are reset to the class constants, 12 for base, bold and
     * italic, 10 for small and label, and 18 for big bold.
     */
    public void setBaseFont(Font f) {
        String name = GraphicsUtil.getFontFamily(f);
        baseFont = new Font(name, Font.PLAIN, BASE_FONT_SIZE);
        baseBoldFont = new Font(name, Font.BOLD, BASE_FONT_SIZE);
        baseItalicFont = new Font(name, Font.ITALIC, BASE_FONT_SIZE);
        baseSmallFont = new Font(name, Font.PLAIN, BASE_SMALL_FONT_SIZE);
        baseLabelFont = new Font(name, Font.PLAIN, BASE_LABEL_FONT_SIZE);
        baseBigBoldFont = new Font(name, Font.BOLD, BASE_BIG_FONT_SIZE);
    }

    /**
     * With withBaseFont false, the sizes derive from f. For example, size 14 gives small and label
     * fonts of (int)(14/1.3) = 10 and a big bold font of (int)(14*1.5) = 21.
     */
    public void setBaseFont(Font f, boolean withBaseFont) {
        if (withBaseFont) {
            setBaseFont(f);
        } else {
            String name = GraphicsUtil.getFontFamily(f);
            int type = f.getStyle();
            int size = f.getSize();
            baseFont = new Font(name, type, size);
            baseBoldFont = new Font(name, Font.BOLD, size);
            baseItalicFont = new Font(name, Font.ITALIC, size);
            baseSmallFont = new Font(name, type, (int) (size / 1.3));
            baseLabelFont = new Font(name, type, (int) (size / 1.3));
            baseBigBoldFont = new Font(name, Font.BOLD, (int) (size*1.5));
        }
    }
    
    public Font getBaseFont() {
        return baseFont;
    }

    public Font getBaseBoldFont() {
        return baseBoldFont;
    }

    public Font getBaseItalicFont() {
        return baseItalicFont;
    }

    public Font getBaseSmallFont() {
        return baseSmallFont;
    }

    public Font getBaseLabelFont() {
        return baseLabelFont;
    }

    public Font getBaseBigBoldFont() {
        return baseBigBoldFont;
    }

    public void setBondSpacing(double w) {
        bondSpacing = w;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double w) {
        wireThickness = w;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double w) {
        stickThickness = w;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        ballRadius = r;
    }

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int f) {
        dispopts = f;
    }

    /**
     * Replaces only the bits in mask with the matching bits of f. For example, dispopts 0b1010,
     * mask 0b0110 and f 0b0100 give (0b1010 & 0b1001) | 0b0100 = 0b1100.
     */
    public synchronized void setDispopts(int f, int mask) {
        setDispopts((dispopts &~ mask) | (f & mask));
    }

    public boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    /**
     * True for rendering indices 0, 1 and 2, because 262144 is 2 << 17.
     */
    public boolean isImplicitHEnabled() {
        final int opts = dispopts;
        return (opts & 0xe0000) <= 262144;
    }

    public boolean isExplicitHVisible() {
        return (dispopts & 4) == 4;
    }

    /**
     * Atomic number 1 is hydrogen; it is hidden whenever bit 2 (the isExplicitHVisible bit) is
     * clear, and every other atom counts as visible.
     */
    public boolean isAtomVisible(MolAtom a) {
        if (a.getAtno() == 1 && (dispopts & 4) == 0)
            return false;
        return true;
    }

    /**
     * Returns true if both end atoms of the bond are visible.
     */
    public boolean isBondVisible(MolBond b) {
        b.getAtom1();
        b.getAtom2();
        return isAtomVisible(b.getAtom1()) && isAtomVisible(b.getAtom2());
    }

    public String getImplicitH() {
        // The low two bits index IMPLICITH_LEVELS directly.
        return IMPLICITH_LEVELS[dispopts & 3];
    }

    /**
     * The lookup runs before the lock, so an unknown level throws IllegalArgumentException and
     * leaves dispopts unchanged.
     */
    public void setImplicitH(String s) {
        int i = getImplicitHFlagsOf(s);
        synchronized (this) {
            dispopts = (dispopts & ~3) | i;
        }
    }

    /**
     * Transparent mode is active only while both values are non-null, as clearRect checks; passing
     * nulls turns it off.
     */
    public void setTransparentMode(Color bg, Object imgCreator) {
        transImgCreator = imgCreator;
        transBgColor = bg;
    }
    
    public String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    /**
     * The search runs from the last index down, so if a name appears more than once, the higher
     * index wins. An unknown name other than "atomset" throws.
     */
    public void setColorScheme(String s) {
        for (int k = COLOR_SCHEMES.length - 1; k >= 0; --k)
            if (s.equals(COLOR_SCHEMES[k])){
                synchronized (this) {
                    dispopts = (dispopts &~ 0xc0) |
                            (k << 6);
                }
                return;
            }
        // "atomset" clears the scheme bits to 0 and turns on set coloring, so atoms without a set
        // color fall back to elemColors[0] in getColor.
        if (s.equals("atomset")) {
            dispopts = (dispopts &~ 0xc0) | 0x100;
            return;
        }
        throw new IllegalArgumentException("setColorScheme(\"" + s + "\"): bad argument");
    }

    public boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public synchronized void setSetColoringEnabled(boolean v) {
        if (v) {
            dispopts |= 0x100;
        } else {
            dispopts &= ~0x100;
        }
    }

    public boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    public synchronized void setAbsLabelVisible(boolean v) {
        if (v) {
            dispopts |= 0x2000000;
        } else {
            dispopts &= ~0x2000000;
        }
    }

    /**
     * (dispopts & 0xe0000) >> 17 recovers the RENDERING_STYLES index stored by setRendering.
     */
    public String getRendering() {
        return RENDERING_STYLES[(dispopts & 0xe0000) >> 17];
    }

    public void setRendering(String s) {
        int f = getRenderingFlagsOf(s);
        synchronized (this) {
            dispopts = (dispopts & ~0xe0000) | f;
        }
    }

    public int getDispQuality() {
        return (dispopts & 0x800000) >> 23;
    }

    /**
     * k is shifted to bit 23 without masking, and getDispQuality reads back only that single bit.
     */
    public synchronized void setDispQuality(int k) {
        dispopts = (dispopts &~ 0x800000) | (k << 23);
    }

    public synchronized String getDownWedge() {
        return DOWNWEDGE_MODES[(dispopts & 0x100000) >> 20];
    }

    /**
     * Unlike the other string setters, this one never throws: a name with no match leaves k at 0,
     * so the first DOWNWEDGE_MODES entry is stored.
     */
    public void setDownWedge(String s) {
        int k = DOWNWEDGE_MODES.length - 1;
        while (k > 0 && !s.equals(DOWNWEDGE_MODES[k]))
            --k;
        synchronized (this) {
            dispopts =
                (dispopts &~ 0x100000) | (k << 20);
        }
    }

    public boolean isReactionErrorVisible() {
        return reactionErrorVisible;
    }

    public void setReactionErrorVisible(boolean v) {
        reactionErrorVisible = v;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean v) {
        valenceErrorVisible = v;
    }

    public boolean isAtomNumbersVisible() {
        return (dispopts & 0x800) != 0;
    }

    public synchronized void setAtomNumbersVisible(boolean v) {
        dispopts = v ? (dispopts | 0x800) :
                (dispopts & ~0x800);
    }

    public boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public synchronized void setAtomMappingVisible(boolean v) {
        dispopts = v ? (dispopts | 0x1000) :
                (dispopts & ~0x1000);
    }

    public boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }

    public synchronized void setLonePairsVisible(boolean v) {
        dispopts = v ? (dispopts | 0x1000000) :
                (dispopts & ~0x1000000);
    }
    
    public boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public synchronized void setGrinvVisible(boolean v) {
        dispopts = v ? (dispopts | 0x200) :
                (dispopts & ~0x200);
    }

    public String getAnyBond() {
        return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
    }

    public void setAnyBond(String s) {
        int f = getAnyBondFlagsOf(s);
        synchronized (this) {                   
            dispopts = (dispopts & ~0x600000) | f;
        }
    }

    /**
     * Java masks a long shift distance to its low six bits, so id 64 tests the same bit as id 0.
     * For example, id 3 tests mask 8.
     */
    public boolean isSetVisible(int id){
        return (invisibleSets & (1L << id)) == 0;
    }

    public int getChiralitySupport() {
        return (dispopts & 0xc000) >> 14;
    }

    public synchronized void setChiralitySupport(int l) {
        dispopts = (dispopts &~ 0xc000) | (l << 14);
    }

    public boolean isEzVisible() {
        return (dispopts & 0x10000) != 0;
    }

    public boolean areAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public void setAttachmentPointsVisible(boolean v) {
        attachmentPointsVisible = v;
    }

    /**
     * Loads the Spacefill module again on every call and passes it the colors, this painter and a
     * scale. In rendering style 393216 (index 3), the scale is ballRadius times mag; otherwise it
     * is mag alone.
     */
    synchronized void spacefill(double mag) {
        int style = getRenderingStyle();
        spacefiller =
            (MarvinModule) MarvinModule.load("Spacefill", null);
        Object[] args = new Object[4];
        args[0] = bgColor;
        args[1] = fgColor;
        args[2] = this;
        args[3] = new Double(style == 393216 ? ballRadius * mag : mag);
        spacefiller.modfunc(args);
    }

    /**
     * Returns null until spacefill has set up the module. For the one JVM/OS pair tested here, the
     * module is rebuilt before each image.
     */
    Image getBallImage(MolAtom a, MoleculeGraph molg, double mag) {
        if (System.getProperty("java.version").equals("1.4.1_01") &&
                System.getProperty("os.name").indexOf("Windows") != -1) {
            spacefill(mag);
        }

        if (spacefiller != null) {
            Object[] args = new Object[2];
            args[0] = a;
            args[1] = molg;
            return (Image) spacefiller.getSomething(args);
        }
        return null;
    }

    synchronized void zsort(
        MoleculeGraph mol, DPoint3[] screenCoords,
        int nobjs, Object[] objs, CTransform3D tscr
    ) {
        // The module is loaded once and reused. The object count is boxed because modfunc takes
        // only an Object array.
        if (threedim == null)
            threedim = (MarvinModule)
                    MarvinModule.load("Threedim", null);
        Object[] args = new Object[5];
        args[0] = mol;
        args[1] = screenCoords;
        args[2] = new Integer(nobjs);
        args[3] = objs;
        args[4] = tscr;
        threedim.modfunc(args);
    }

    /**
     * Fills a rectangle with the background color or with a preloaded image
     * (for transparent mode).
     */
    public void clearRect(Graphics g, int x, int y, int w, int h) {
        
        // Transparent painting is skipped for the two freehep EMF and PDF graphics classes, which
        // get a plain fill with the background color instead.
        if (transImgCreator != null && transBgColor != null &&
                !(g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D") || 
                        g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D"))) {
            Image img;
            // A Component creates an off-screen image of the requested size, which is then filled
            // with the transparent background color.
            if (transImgCreator instanceof Component) {//AWT component
                Component c = (Component) transImgCreator;
                img = c.createImage(w, h);
                Graphics gg = img.getGraphics();
                gg.setColor(transBgColor);
                gg.fillRect(0, 0, w, h);
            } else {//image creator callback
                // The callback receives the size as a Dimension and the color as a packed ARGB
                // Integer, and must return an Image.
                CallbackIface c = (CallbackIface) transImgCreator;
                Object[] args = new Object[2];
                args[0] = new Dimension(w, h);
                args[1] = new Integer(transBgColor.getRGB());
                img = (Image) c.callback(null, args);
            }
            g.drawImage(img, x, y, w, h, null);
        } else {
            g.setColor(getBackground());
            g.fillRect(x, y, w, h);
        }
    }

    public void setAntialiasing(Graphics g, boolean v) {
        // Antialiasing is turned on only when the caller asks for it and the display-quality bit
        // 23 is set.
        int q = (dispopts & 0x800000) >> 23;
        v = v && (q > 0);
        GraphicsUtil.setAntialias(g, v);
    }

    /**
     * Light means the channel sum is at least 384, half of the 765 maximum: (128,128,128) sums to
     * 384 and is light, while (127,127,127) sums to 381 and is dark.
     */
    public static boolean isLight(Color c) {
        return c.getRed() + c.getGreen() + c.getBlue() >= 384;
    }

    /**
     * Returns the bare index, which setImplicitH places in bits 0-1.
     */
    public static int getImplicitHFlagsOf(String s)
        throws IllegalArgumentException {
        String[] strs = IMPLICITH_LEVELS;
        for (int i = 0; i < strs.length; ++i)
            if (strs[i].equals(s))
                return i;
        throw new IllegalArgumentException(
            "Illegal implicitH argument \"" + s + "\"");
    }

    public static int getAnyBondFlagsOf(String s)
        throws IllegalArgumentException {
        String[] strs = ANYBOND_STYLES;
        for (int i = 0; i < strs.length; ++i)
            if (strs[i].equals(s))
                return i << 21;
        throw new IllegalArgumentException(
            "Illegal anyBond style \"" + s + "\"");
    }

    /**
     * Searching from the end picks the highest matching index; the result is shifted into bits
     * 17-19.
     */
    public static int getRenderingFlagsOf(String s)
        throws IllegalArgumentException {
        int i = RENDERING_STYLES.length - 1;
        while (i >= 0 && !s.equals(RENDERING_STYLES[i]))
            --i;
        if (i < 0)
            throw new IllegalArgumentException(
                    "Illegal rendering mode \"" + s + "\"");
        return i << 17;
    }

    /**
     * Masking with 0x100000 keeps only bit 20, so index 1 yields 0x100000 while index 0, any
     * higher index, or no match yields 0.
     */
    public static int getDownWedgeOption(Object name) {
        for (int i = 0; i < DOWNWEDGE_MODES.length; i++) {
            if (DOWNWEDGE_MODES[i].equals(name))
                return (i << 20) & 0x100000;
        }
        return 0;
    }

    // copies the palette's set colors into the document where they are unset:
    public void fillUnsetSetPaletteInDoc(Molecule mol) {
        MDocument doc = mol.getDocument();
        // With no attached document and no atom or bond sets there is nothing to fill, so it
        // returns early; otherwise a new MDocument is built for the molecule.
        if (doc == null) {
            if (!mol.hasAtomSet() && !mol.hasBondSet())
                return;
            doc = new MDocument(mol);
        }
        for (int i = 0; i < atomSetColors.length; ++i) {
            Color c = atomSetColors[i];
            int cmode = doc.getAtomSetColorMode(i);
            // Only entries with a palette color and document color mode 0 are written. The mask
            // drops the alpha byte: opaque red 0xffff0000 becomes 0xff0000.
            if (c != null && cmode == 0)
                doc.setAtomSetRGB(i, 0xffffff & c.getRGB());
        }

        for (int i = 0; i < bondSetColors.length; ++i) {
            Color c = bondSetColors[i];
            int cmode = doc.getBondSetColorMode(i);
            if (c != null && cmode == 0)
                doc.setBondSetRGB(i, 0xffffff & c.getRGB());
        }        
    }

    public Color getMultipageColor() {
        return multipageColor;
    }
    
    public void setMultipageColor(Color multipageColor) {
        this.multipageColor = multipageColor;
    }

    public Color getMultipageSelectionColor() {
        return multipageSelectionColor;
    }

    public void setMultipageSelectionColor(Color multipageSelectionColor) {
        this.multipageSelectionColor = multipageSelectionColor;
    }

    /**
     * Shared static rows are replaced by fresh private arrays before clearing, so the static
     * tables stay intact. The set palettes then count as customized and stop following background
     * changes.
     */
    public void clearSetPalette() {
        if (atomSetColors == ALL_ATOMSET_COLORS[0] ||
            atomSetColors == ALL_ATOMSET_COLORS[1])
            atomSetColors = new Color[atomSetColors.length];
        if (bondSetColors == ALL_BONDSET_COLORS[0] ||
            bondSetColors == ALL_BONDSET_COLORS[1])
            bondSetColors = new Color[bondSetColors.length];
        // After this, null colors and zero thicknesses make every set lookup depend on the
        // document, or on scheme coloring when a color is null.
        for (int i = 0; i < this.atomSetColors.length; ++i)
            atomSetColors[i] = null;
        for (int i = 0; i < this.atomSetFonts.length; ++i)
            atomSetFonts[i] = null;

        for (int i = 0; i < this.bondSetColors.length; ++i)
            bondSetColors[i] = null;

        for (int i = 0; i < this.bondSetLineThickness.length; ++i)
            this.bondSetLineThickness[i] = 0.0;
    }

    public Color getMultipageMarginColor() {
        return multipageMarginColor;
    }

    public void setMultipageMarginColor(Color multipageMarginColor) {
        this.multipageMarginColor = multipageMarginColor;
    }

    /**
     * Returns the same fixed light blue no matter what the background is.
     */
    public Color getTextBoxColor() {
        return LIGHT_BLUE;
    }

    private static final Color LIGHT_BLUE = new Color(160, 215, 255);

}
