package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Exports molecule to graphic images.
 * <p>Options for formats:
 * <ul>
 * <li> size options:
 *  <ul>
 *  <li>wINT - the width of the output image,</li>
 *  <li>hINT - the height of the output image,</li>
 *  <li>scaleFLOAT - the scale factor to display molecule with</li>
 *  </ul></li>
 * <li> background color:  #AARRGGBB, (four-byte-hex)
 *  <ul>
 * <li>  #RRGGBB - 6 digit RGB color (alpha is set to FF - opaque)</li>
 * <li>  #AARRGGBB - 8 digit ARGB color
 </ul></li>
 * <li>H_LEVEL - implicit hydrogen visualization</li>
 * <li>color scheme name - color scheme</li>
 * <li>setcolors - enables molecule coloring with atomSet colors</li>
 * <li>rendering style name - rendering style</li>
 * <li>chiral_VALUE - chirality support</li>
 * <li>atsizFLOAT - atom size, by default 0.4 </li>
 * <li>bondwFLOAT - the scaled width of a bond, by default 0.18 </li>
 * <li>wireThicknessFLOAT - bond thickness in WR mode, by default 0.064 </li>
 * <li>stickThicknessFLOAT - stick diameter in B&S mode, by default 0.1 </li>
 * <li>ballRadiusFLOAT - atom radius in B&S mode, by default 0.5 </li>
 * <li>anybond_STYLE - any bond (query) representation </li>
 * <li>downwedge_mdl|daylight - straight-bond representation of down wedge bonds, by default mdl </li>
 * <li> noantialias - disables antialiasing </li>
 * <li> amap - visualises the atom mapping numbers</li>
 * <li> noatsym - hides atom symbols </li>
 * <li>anum - atom number will be visualized for every atom, by default off </li>
 *
 * </ul>
 */
public class ImageExport extends MolExportModule implements DispOptConsts,
        CallbackIface {
    /**
     * The default width and height of the generated image.
     */
    protected final int DEFAULT_SIZE = 200;
    /**
     * The background color.
     */
    protected Color backgroundColor;
    private int backgroundColorCode;
    private Color transBgColor;
    private MolImageSize imageSize;
    private int implicitH;
    private int colorScheme;
    private boolean setColoringEnabled;
    private int renderingStyle;
    private double atomSize;
    private double bondSpacing;
    private double wireThickness;
    private double stickThickness;
    private double ballRadius;
    private boolean antialiasing;
    private boolean downwedge_mdl;
    private boolean atommapVisible;
    private boolean atomnumbersVisible;
    private boolean atomSymbolVisible;
    private int chiralitySupport;
    private int anybond;
    private Color[] atomSetColors;
    private Color[] bondSetColors;
    private Color[] extraLabelSetColors;


    public ImageExport() {
    }
    
    /**
     * {@inheritDoc}
     */
    public Object open(String fmtopts) throws IllegalArgumentException {
        imageSize = new MolImageSize(-1, -1, -1);
        backgroundColorCode = -1;
        backgroundColor = null;
        transBgColor = null;
        implicitH = -1;
        colorScheme = -1;
        setColoringEnabled = false;
        renderingStyle = -1;
        atomSize = 0.4;
        bondSpacing = 0.18;
        wireThickness = 0.064;
        stickThickness = 0.1;
        ballRadius = 0.5;
        antialiasing = true;
        downwedge_mdl = true;
        atommapVisible = false;
        atomnumbersVisible = false;
        atomSymbolVisible = true;
        chiralitySupport = 0;
        anybond = 0;
        atomSetColors = null;
        bondSetColors = null;
        extraLabelSetColors = null;

        super.open(fmtopts);

        MolImageSize d = imageSize;
        if (d.width < 0 && d.height >= 0) {
            d.width = d.height;
        }
        if (d.height < 0 && d.width >= 0) {
            d.height = d.width;
        }
        if (d.width < 0 && imageSize.scale < 0) {
            d.height = DEFAULT_SIZE;
            d.width = DEFAULT_SIZE;
        }
        return null;
    }

    /**
     * Returns an integer index in 'arr' if 's' equals an element of 'arr',
     * -1 otherwise.
     */
    protected static int findArrayIndex(String s, String[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads option of image exporters.
     * opts: format
     * i: position
     *
     * @param opts  format
     * @param i     position
     * @return position end
     * @throws IllegalArgumentException if the next option is wrong.
     */
    protected int parseOption(String opts, int i)
            throws IllegalArgumentException {
        int j;
        for (j = i; j < opts.length(); j++) {
            char c = opts.charAt(j);
            if (" ,\n\r\t".indexOf(c) >= 0) {
                break;
            }
        }
        String lopt = opts.substring(i, j);

        // implicit hydrogen display level
        if (lopt.startsWith("H_")) {
            String s = lopt.substring(2);
            if ((j = findArrayIndex(s, IMPLICITH_LEVELS)) >= 0) {
                implicitH = j;
                return i + lopt.length();
            } else {
                return i;
            }
        }
        // coloring scheme
        if ((j = findArrayIndex(lopt, COLOR_SCHEMES)) >= 0) {
            colorScheme = (j >= 0) ? (j << 6) : -1;
            return i + lopt.length();
        }
        // rendering style of vector models
        if ((j = findArrayIndex(lopt, RENDERING_STYLES)) >= 0) {
            renderingStyle = (j >= 0) ? (j << 17) : -1;
            return i + lopt.length();
        }

        // set colors
        if (lopt.startsWith("setcolors:")) {
            setColoringEnabled = true;
            MStringTokenizer mst = new MStringTokenizer(
                    lopt.substring(10), ':');

            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];

            while (mst.hasMoreTokens()) {
                String s = mst.nextToken();
                int seq;

                if (s.startsWith("a")) {
                    seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    atomSetColors[seq] = c;
                } else if (s.startsWith("b")) {
                    seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    bondSetColors[seq] = c;
                } else if (s.startsWith("l")) {
                    seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    extraLabelSetColors[seq] = c;
                } else {
                    throw new IllegalArgumentException(
                            "setcolors:" + s +
                            " is neither an atom (a) nor a bond (b) set color" +
                            " definition");
                }
            }
            return i + lopt.length();
        }
        // enable set colors without customization
        if (lopt.startsWith("setcolors")) {
            setColoringEnabled = true;
            return i + 9;
        }

        // chiral atom/stereo bond highlighting
        if (lopt.startsWith("chiral_")) {
            int l = -1;
            String s = lopt.substring(7);
            for (int k = 0; k < RS_OPTIONS.length; k++) {
                if (RS_OPTIONS[k].equals(s)) {
                    l = k << 14;
                    break;
                }
            }
            if (l < 0) {
                throw new IllegalArgumentException(
                        "Bad chirality support value \"" + s + "\"");
            }
            chiralitySupport = l;
            return i + lopt.length();
        }
        // any bond rendering style
        if (lopt.startsWith("anybond_")) {
            int l = -1;
            int plength = "anybond_".length();
            String s = lopt.substring(plength);
            for (int k = 0; k < ANYBOND_STYLES.length; k++) {
                if (ANYBOND_STYLES[k].equals(s)) {
                    l = k << 21;
                    break;
                }
            }
            if (l < 0) {
                throw new IllegalArgumentException(
                        "Bad any bond style value \"" + s + "\"");
            }
            anybond = l;
            return i + lopt.length();
        }

        // style of down wedge bonds.
        if (lopt.startsWith("downwedge_")) {
            int plength = "downwedge_".length();
            String s = lopt.substring(plength);
            if (s.equals("mdl")) {
                downwedge_mdl = true;
            } else if (s.equals("daylight")) {
                downwedge_mdl = false;
            } else {
                throw new IllegalArgumentException(
                        "Bad down wedge style value \"" + s + "\"");
            }
            return i + lopt.length();
        }

        //scale
        if (lopt.startsWith("scale")) {
            try {
                double scale = (Double.valueOf(lopt.substring(5))).doubleValue();
                if (scale > 0) {
                    imageSize.scale = scale;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                  "Bad scale parameter \"" + lopt.substring(5) + "\"");
        }
        //atom size
        if (lopt.startsWith("atsiz")) {
            try {
                double x = (Double.valueOf(lopt.substring(5))).doubleValue();
                if (x > 0) {
                    atomSize = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                    "Bad atom size (atsiz) parameter \""
                    + lopt.substring(5) + "\"");
        }
        //bond width
        if (lopt.startsWith("bondw")) {
            try {
                double x = (Double.valueOf(lopt.substring(5))).doubleValue();
                if (x > 0) {
                    bondSpacing = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond width (bondw) parameter \""
                    + lopt.substring(5) + "\"");
        }
        //wire bond thickness
        if (lopt.startsWith("wireThickness")) {
            int plength = "wireThickness".length();
            try {
                double x = (Double.valueOf(lopt.substring(plength))).doubleValue();
                if (x > 0) {
                    wireThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond thickness in wireframe mode (wireThickness)"
                    + " parameter \"" + lopt.substring(plength) + "\"");
        }
        //stick diameter in B&S mode
        if (lopt.startsWith("stickThickness")) {
            int plength = "stickThickness".length();
            try {
                double x = (Double.valueOf(lopt.substring(plength))).doubleValue();
                if (x > 0) {
                    stickThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                    "Bad stick diamater for ball and stick mode"
                    + " (stickThickness) parameter \""
                    + lopt.substring(plength) + "\"");
        }
        //ball radius in B&S mode
        if (lopt.startsWith("ballRadius")) {
            int plength = "ballRadius".length();
            try {
                double x = (Double.valueOf(lopt.substring(plength))).doubleValue();
                if (x > 0) {
                    ballRadius = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException ex) {
                // Do Nothing
            }
            throw new IllegalArgumentException(
                    "Bad ball radius for ball and stick mode (ballRadius)"
                    + " parameter \""
                    + lopt.substring(plength) + "\"");
        }
        // antialiasing
        if (lopt.equals("noantialias")) {
            antialiasing = false;
            return i + lopt.length();
        }
        // atom mapping numbers
        if (lopt.equals("amap")) {
            atommapVisible = true;
            return i + lopt.length();
        }
        // hide atom symbols
        if (lopt.equals("noatsym")) {
            atomSymbolVisible = false;
            return i + lopt.length();
        }
        // atomnumbers
        if (lopt.equals("anum")) {
            atomnumbersVisible = true;
            return i + lopt.length();
        }

        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        char c = opts.charAt(i);
        if (c == 'w') {
            j = findEndInt(opts, i + 1);
            String s = opts.substring(i + 1, j);

            long k = readLong(opts, i + 1, j, 10, "Image width (w)");
            if (k < 0) {
                throw new IllegalArgumentException(
                        "Negative image width (w)");
            }
            i = j;
            imageSize.width = (int) k;
        } else if (c == 'h') {
            j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Image height (h)");
            if (k < 0) {
                throw new IllegalArgumentException("Negative image height (h)");
            }
            i = j;
            imageSize.height = (int) k;
        } else if (c == '#') {
            j = findEndHex(opts, i + 1);
            long k = readLong(opts, i + 1, j, 16, "Color");

            int w = j - i - 1;
            if (w > 8 || k < 0 || k > 0xffffffffL || (w != 6 && w != 8)) {
                throw new IllegalArgumentException(
                        "Invalid color specification \""
                        + opts.substring(i, j) + "\"");
            }
            backgroundColorCode = (int) (k & 0xffffffff);
            if (w == 6) {
                backgroundColorCode |= 0xff000000;
            }
            backgroundColor = new Color(backgroundColorCode);
            i = j;
        }
        return i;
    }

    /**
     * Returns the format string unchanged.
     *
     * @param origformat  original format string
     * @return           modified format string
     */
    public String modifyFormat(String origformat) {
        return origformat;
    }

    /**
     * Produces the byte array of an image. This implementation returns null.
     *
     * @param image Object node.
     * @param pmon progress monitor.
     * @return the byte array.
     * @throws MolExportException if an I/O error occurs.
     */
    public byte[] doExportImage(Object image, MProgressMonitor pmon)
            throws MolExportException {
        return null;
    }

    /**
     * Abstraction of Image object.
     *
     * @param size the size of the image.
     * @return the created Image object.
     * @throws MolExportException if an error occurs during invocation.
     */
    protected Object makeImage(Dimension size) throws MolExportException {
        String jver = System.getProperty("java.version");
        CallbackIface creator = null;

        if (jver.startsWith("1.0") || jver.startsWith("1.1")) {
            throw new MolExportException(
                    "Off-screen image creation is impossible in Java 1.0 and 1.1");
        } else {
            creator = (CallbackIface) MarvinModule.load("CreateImage", null);
            if (creator == null) {
                throw new MolExportException("Cannot load CreateImage module");
            }
            Object[] args = new Object[2];
            args[0] = size;
            args[1] = new Integer(backgroundColorCode);

            Object img = creator.callback(null, args);
            if ((backgroundColorCode & 0xff000000) == 0xff000000) {
                transBgColor = null;
            } else {
                transBgColor = new Color(((Integer) args[1]).intValue(), true);
            }
            return img;
        }
    }

    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        MolPainter p = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(p, m);
        Object img = makeImage(dim);
        // makeImage sets the translucent background only after initPainter has run.
        if (transBgColor != null) {
            p.getCommon().setTransparentMode(transBgColor, MarvinModule.load("CreateImage", null));
        }
        paint(m, p, img);
        return img;
    }

    public Object callback(String method, Object arg) {
        if (method.equals("getImageSize") || method.startsWith("draw")) {
            Object[] args = (Object[]) arg;

            Molecule mol = null;
            if (method.equals("drawDocument")) {
                MDocument d = (MDocument) args[0];
                mol = (Molecule) d.getMainMoleculeGraph();
            } else {
                mol = (Molecule) args[0];
            }
            open((String) args[1]);

            mol = preconvert(mol);
            MolPainter p = new MolPainter(new MolPainterCommon());
            Dimension size = initPainter(p, mol);

            if (method.equals("getImageSize")) {
                return new MolImageSize(
                        size.width, size.height, p.getScale());
            } else if (method.equals("drawMolecule")) {
                Graphics g = (Graphics) args[2];
                p.paintMolecule(g, mol);
            } else if (method.equals("drawDocument")) {
                Graphics g = (Graphics) args[2];
                MDocument doc = mol.getDocument();
                if (doc != null) {
                    p.paintDocument(g, doc, null);
                } else {
                    p.paintMolecule(g, mol);
                }
            }
        }
        return null;
    }

    protected Molecule preconvert(Molecule mol) {
        Molecule m = super.preconvert(mol, false);
        if (m.getSgroupCount() != 0) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
            }
            m.setGUIContracted(true);
        }
        if (m.getDim() < 2) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
            }
            m.clean(2, null);
        }
        return m;
    }

    /**
     * Paints the molecule onto an image object.
     *
     * @param mol a molecule to file.
     * @param p   the MolPainter object.
     * @param img node, for painting.
     */
    protected void paint(Molecule mol, MolPainter p, Object img) {
        Graphics g;
        if (img instanceof Graphics) {
            g = (Graphics) img;
        } else {
            Image imag = (Image) img;
            g = imag.getGraphics();
        }

        MDocument doc = mol.getDocument();
        MolPainterCommon mpc = p.getCommon();
        if (mpc != null) {
            mpc.fillUnsetSetPaletteInDoc(mol);
        }

        if (doc != null) {
            p.paintDocument(g, doc, null);
        } else {
            p.paintMolecule(g, mol);
        }
    }

    /**
     * Initialize the MolPainter object with the parameters.
     *
     * @param p the MolPainter object.
     * @param mol a molecule to print
     * @return the image size of printing
     */
    protected final Dimension initPainter(MolPainter p, Molecule mol) {
        MolPainterCommon common = p.getCommon();
        Color bg = backgroundColor;
        if (bg == null) {
            backgroundColorCode = (mol.getDim() == 3) ? 0xff000000 : 0xffffffff;
            bg = new Color(backgroundColorCode);
        }
        common.setBackground(bg);
        if (transBgColor != null) {
            CallbackIface creator = (transBgColor != null) ?
                    (CallbackIface)
                    MarvinModule.load("CreateImage", null) : null;
            common.setTransparentMode(transBgColor, creator);
        }

        boolean dim3 = (mol.getDim() == 3);
        int opts = 0;

        // implicit
        opts |= (implicitH < 0) ? 2 : implicitH;
        // colors
        opts |= (colorScheme < 0) ? 64 : colorScheme;
        // customized colors if sets
        if (setColoringEnabled == true) {
            opts |= 0x100;
        }
        // rendering style
        if (renderingStyle < 0) {
            opts |= (dim3 ? 393216 : 0);
        } else {
            opts |= renderingStyle;
        }
        // chirality
        opts |= chiralitySupport;
        // any bond style
        opts |= anybond;
        // atomsym
        opts |= 0x400;

        int h = atomSymbolVisible ? 1024 : 0;
        opts = (opts & ~0x400) | h;

        //set options

        common.setDispopts(opts, 7259331);
        common.setBondSpacing(bondSpacing);
        common.setWireThickness(wireThickness);
        common.setStickThickness(stickThickness);
        common.setBallRadius(ballRadius);
        common.setDownWedge(downwedge_mdl ? "mdl" : "daylight");
        common.setAtomMappingVisible(atommapVisible);
        common.setAtomNumbersVisible(atomnumbersVisible);

        common.setDispQuality(antialiasing ? 1 : 0);

        // set the colors
        if (atomSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }

            for (int i = 0; i < atomSetColors.length; i++) {
                if (atomSetColors[i] != null) {
                    common.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }

        if (bondSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < bondSetColors.length; i++) {
                if (bondSetColors[i] != null) {
                    common.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }

        if (extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < extraLabelSetColors.length; i++) {
                if (extraLabelSetColors[i] != null) {
                    common.setExtraLabelSetColors(i, extraLabelSetColors[i]);
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }

        // set size
        p.setAtomSize(atomSize);
        p.setCentralized(true);
        p.setBoundsFor(mol, false);

        Dimension d = new Dimension(imageSize.width, imageSize.height);
        if (imageSize.scale < 0) {
            double maxScl = p.maxScale(d);
            p.setScale(maxScl);
        } else {
            p.setScale(imageSize.scale);
        }
        if (imageSize.width < 0) {
            Rectangle r = p.getBounds();
            d = new Dimension(r.width, r.height);
            p.setScreen(d);
        } else {
            p.setScreen(d);
        }
        return d;
    }

    private static int readSetSeq(String str) {
        return Integer.parseInt(str.substring(1));
    }

    protected static int findEndInt(String opt, int i) {
        for (int j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if (c < '0' || c > '9') {
                return j;
            }
        }
        return opt.length();
    }

    protected static int findEndHex(String opt, int i) {
        for (int j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if ((c < '0' || c > '9') &&
                (c < 'a' || c > 'f') &&
                (c < 'A' || c > 'Z')) {
                return j;
            }
        }
        return opt.length();
    }

    /**
     * Reads an integer from an option string.
     *
     * @param opt    option string
     * @param begin  first character index (will read an integer from opt's
     *               character of this index)
     * @param end    last character exclusive index
     * @param radix  radix for number reading (decimal: 10)
     * @param err    error message
     * @return the integer value of the read number
     * @throws IllegalArgumentException if string is filed to parse
     */
    protected static long readLong(String opt, int begin, int end, int radix,
                                   String err) throws IllegalArgumentException {
        String s = "";
        if (end > begin) {
            s = opt.substring(begin, end);
            try {
                return Long.parseLong(s, radix);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                        err + " argument \"" + s + "\" is not a decimal integer");
            }
        } else {
            throw new IllegalArgumentException(err + " argument is missing");
        }
    }

}
