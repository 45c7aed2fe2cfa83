package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static final long serialVersionUID = 6671219186650256734L;
    public static final double DEFAULT_ATOM_SIZE = 0.4;
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static String os = System.getProperty("os.name");
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double trax = 0.0;
    private double tray = 0.0;
    private boolean centralized = false;
    private boolean fixbounds;
    private double[] boundsXYRR = new double[4];
    private double mag0;
    private double atomSize = 0.4;
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;
    private transient DPoint3[] screenCoords;
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D invTransform = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();
    private Point corner = new Point(0, 0);
    private Hashtable ringColors = new Hashtable<>();
    private int atomMinx;
    private int atomMiny;
    private boolean anyBondIsSolidLine = false;

    /**
     * A scale and mag0 of -1 mean that no scale has been set yet.
     */
    public MolPainter(MolPainterCommon common) {
        fixbounds = false;
        imageSize.scale = -1.0;
        mag0 = -1.0;
        this.common = common;
    }

    public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry) {
        this(common);
        fixbounds = true;
        setBoundsXYRR(x, y, rx, ry);
        setScale(24.0);
        updateTransform();
    }

    public void resetMolPainter() {
        setScale(24.0);
        setIdentityTransform();
    }

    /**
     * The corner is subtracted in the translation, so it acts as a scroll offset.
     */
    public void setCorner(Point p) {
        synchronized (common) {
            corner.x = p.x;
            corner.y = p.y;
            updateTransform();
        }
    }

    public Point getCorner() {
        Point point;
        synchronized (common) {
            point = new Point(corner.x, corner.y);
        }
        return point;
    }

    public double getAtomSize() {
        double atomSize;
        synchronized (common) {
            atomSize = this.atomSize;
        }
        return atomSize;
    }

    public void setAtomSize(double size) {
        synchronized (common) {
            this.atomSize = size;
            resetFonts0();
        }
    }

    public double getLineThickness() {
        double w;
        synchronized (common) {
            w = getLineThickness(imageSize.scale / 1.54, common.getWireThickness(), common.getStickThickness(), common.getDispopts());
        }
        return w;
    }

    /**
     * Rounds to whole pixels, but never returns less than 1.
     */
    public int getLineThicknessAsInt() {
        int w = (int) Math.round(getLineThickness());
        return w > 1 ? w : 1;
    }

    public static MolPainter createBondPainter() {
        MolPainterCommon common = new MolPainterCommon();
        MolPainter p = new MolPainter(common, 0.0d, 0.0d, 0.8470000000000001d, 0.385d);
        p.setScale(24.0d);
        return p;
    }

    /**
     * Chooses the wire or stick width from the style bits of opts and multiplies it by mag. Below
     * one pixel, and only when the flag bit is set, the width goes through a cubic with a = 0.85
     * that keeps 0 at 0 and 1 at 1. For example, 0.5 becomes (3.8 - 2.8 + 0.7) * 0.5 = 0.85, so
     * thin lines are drawn wider than a linear scale would make them.
     */
    private static double getLineThickness(double mag, double wirew, double stickw, int opts) {
        int style = opts & 917504;
        double w = style <= 131072 ? wirew * mag : stickw * mag;
        if (w < 1.0d && (opts & 8388608) != 0) {
            // smooth cubic mapping for sub-pixel line widths
            double a = 0.85d;
            w = (8.0d * a - 3.0d + (8.0d - 16.0d * a) * w + (8.0d * a - 4.0d) * w * w) * w;
        }
        return w;
    }

    public double getScale() {
        double d;
        synchronized (common) {
            d = this.mag0 * 1.54d;
        }
        return d;
    }

    /**
     * mag0 holds the scale divided by 1.54. An unchanged value skips the recentring and the font
     * reset.
     */
    public void setScale(double z) {
        synchronized (common) {
            double z2 = z / 1.54d;
            double d = this.mag0;
            if (d != z2) {
                this.mag0 = z2;
                setCentralized(this.centralized);
                resetFonts0();
            }
        }
    }

    /**
     * Unlike setScale, z is stored as mag0 directly, without dividing by 1.54.
     */
    public void setPrinterScale(double z) {
        synchronized (common) {
            if (this.mag0 != z) {
                this.mag0 = z;
                setCentralized(this.centralized);
                resetFonts0();
            }
        }
    }

    /**
     * With Java 1.2 text scaling, text is scaled by atomSize * scale / 12. For example, 0.4 * 24 /
     * 12 gives 0.8.
     */
    private double getTextScale() {
        if (TextGraphics.JAVA12_TEXT_SCALING) {
            return (this.atomSize * this.imageSize.scale) / 12.0d;
        }
        return 1.0d;
    }

    /**
     * Maps a screen pixel at z = 0 back to model coordinates through the cached inverse.
     */
    public DPoint3 calcMolP(int x, int y) {
        DPoint3 p = new DPoint3(x, y, 0.0d);
        synchronized (common) {
            CTransform3D ctransform3D = this.invTransform;
            ctransform3D.transform(p);
        }
        return p;
    }

    public void calcGP(DPoint3 p) {
        synchronized (common) {
            CTransform3D ctransform3D = this.transformMatrix;
            ctransform3D.transform(p);
        }
    }

    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /**
     * Composes t with the current rotation and installs the product. Note that t itself is
     * modified by the mul.
     */
    public void transform(CTransform3D t, boolean rescale) {
        synchronized (common) {
            t.mul(this.preTransform);
            setRTransform(t, rescale);
        }
    }

    /**
     * Returns the live matrix, not a copy, and does so without taking the lock.
     */
    public CTransform3D getTransformMatrix() {
        return this.transformMatrix;
    }

    public CTransform3D getRTransform() {
        return getRTransform((CTransform3D) null);
    }

    public CTransform3D getInvRTransform() {
        return getInvRTransform((CTransform3D) null);
    }

    /**
     * Returns the live rotation. Changing it bypasses the cached inverse and updateTransform.
     */
    public CTransform3D getRTransformRef() {
        return this.preTransform;
    }

    public CTransform3D getInvRTransformRef() {
        return this.invPreTransform;
    }

    public CTransform3D getRTransform(CTransform3D t) {
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(this.preTransform);
        }
        return t;
    }

    public CTransform3D getInvRTransform(CTransform3D t) {
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(this.invPreTransform);
        }
        return t;
    }

    public void setIdentityTransform() {
        synchronized (common) {
            this.preTransform.setIdentity();
            this.invPreTransform.setIdentity();
            updateTransform();
        }
    }

    public void setRTransform(CTransform3D t) {
        setRTransform(t, false);
    }

    /**
     * When rescale is true, the scale c of t is moved out of preTransform and into mag0, and the
     * translation is divided by c so the product stays the same. For example, scale 2 with
     * translation (4,0,0) becomes scale 1 with translation (2,0,0), and mag0 is doubled. The
     * inverse is computed only after this normalization.
     */
    private void setRTransform(CTransform3D t, boolean rescale) {
        synchronized (common) {
            this.preTransform.set(t);
            double c = 1.0d;
            if (rescale) {
                c = t.getScale();
                this.preTransform.setScale(1.0d);
                CTransform3D cTransform3D = this.preTransform;
                cTransform3D.m03 /= c;
                CTransform3D cTransform3D2 = this.preTransform;
                cTransform3D2.m13 /= c;
                CTransform3D cTransform3D3 = this.preTransform;
                cTransform3D3.m23 /= c;
            }
            this.invPreTransform.set(this.preTransform);
            this.invPreTransform.invert();
            if (rescale) {
                this.mag0 *= c;
            }
            updateTransform();
        }
    }

    /**
     * Applies the stored angles only when the property is a double array. It must hold at least
     * three values.
     */
    public void setRTransformFromDocument(MDocument doc) {
        MProp o = doc.properties().get("viewEulerAngles");
        if (o != null && (o instanceof MDoubleArrayProp)) {
            CTransform3D t = new CTransform3D();
            double[] x = ((MDoubleArrayProp) o).getDoubleArray();
            t.setEuler(x[0], x[1], x[2]);
            setRTransform(t);
        }
    }

    /**
     * Angles are stored only for 3D main graphs, and only when they are not all within about 1e-9
     * of zero. Otherwise null is passed.
     */
    public void storeRTransformInDocument(MDocument doc) {
        Object o = null;
        if (doc.getMainMoleculeGraph().getDim() == 3) {
            double[] x = getRTransform().getEuler();
            if ((x[0] * x[0]) + (x[1] * x[1]) + (x[2] * x[2]) > 1.0E-18d) {
                o = x;
            }
        }
        doc.properties().setObject("viewEulerAngles", o);
    }

    /**
     * Rebuilds the screen matrix from mag0, the bounds, the tra offsets and the corner, with y
     * negated because screen y grows downward. A model point at x = boundsXYRR[0] - boundsXYRR[2]
     * - trax lands on screen x = -corner.x, and one at y = boundsXYRR[1] + boundsXYRR[3] + tray
     * lands on -corner.y. The result is then combined with preTransform.
     */
    private void updateTransform() {
        CTransform3D t = this.transformMatrix;
        t.setIdentity();
        double c = this.mag0;
        t.m00 = c;
        t.m11 = -c;
        t.m22 = c;
        t.setTranslation(((this.trax - (this.boundsXYRR[0] - this.boundsXYRR[2])) * c) - this.corner.x, ((this.tray + (this.boundsXYRR[1] + this.boundsXYRR[3])) * c) - this.corner.y, 0.0d);
        t.mul(this.preTransform);
        // imageSize.scale is taken from the combined matrix, so it also includes any scale left in
        // preTransform. With an identity preTransform, setScale(24) gives mag0 = 24 / 1.54 and a
        // scale of 24 here.
        double oldScale = this.imageSize.scale;
        this.imageSize.scale = Math.abs(t.getScale()) * 1.54d;
        CTransform3D inv = this.invTransform;
        inv.set(t);
        inv.invert();
        // Fonts depend on imageSize.scale, so they are rebuilt only when the scale actually
        // changed.
        if (oldScale != this.imageSize.scale) {
            resetFonts0();
        }
    }

    public void paintDocument(Graphics g, MDocument doc, MDocument sel) throws SecurityException {
        synchronized (this.common) {
            Font originalFont = g.getFont();
            int dispopts = this.common.getDispopts();
            int style = dispopts & 917504;
            int enableRgroups = 67108864 & dispopts;
            Vector incipientBonds = findIncipientBonds(doc);
            if (style == 393216 || style == 524288) {
                this.common.spacefill(this.imageSize.scale / 1.54d);
            }
            LinePainter lpainter = new LinePainter(this.common, getLineThickness(), getLineThicknessAsInt());
            // Must run before countObjects, so that an arrow added to the document here is counted
            // and filled.
            fixRxnArrows(doc);
            int nobjs = countObjects(doc, incipientBonds);
            // The array is sized by countObjects, but the number actually filled (nobjs2) is what
            // is passed on.
            Object[] objs = new Object[nobjs];
            int nobjs2 = fillObjectArray(objs, doc, incipientBonds);
            MoleculeGraph molg = getMainMoleculeGraph(doc);
            MoleculeGraph umol;
            MDocument pntdoc;
            // With R-groups disabled, only the root graph is drawn, together with the document
            // that owns it.
            if ((molg instanceof RgMoleculeGraphIface) && enableRgroups == 0) {
                umol = ((RgMoleculeGraphIface) molg).getRootG();
                pntdoc = ((MoleculeGraph) umol.getParent()).getDocument();
            } else {
                umol = molg.getGraphUnion();
                pntdoc = doc;
            }
            RgMoleculeGraphIface rgmol = null;
            if (molg instanceof RgMoleculeGraphIface) {
                rgmol = (RgMoleculeGraphIface) molg;
            }
            // Screen coordinates must exist before the z-sort and the painting that use them.
            recalcScreenCoords(umol);
            if (this.normalFont == null) {
                initFonts(g);
            }
            boolean is3d = getDim(molg, dispopts) == 3;
            // Only 3D views reorder objs by depth. 2D keeps the document order.
            if (is3d) {
                this.common.zsort(umol, this.screenCoords, nobjs2, objs, this.transformMatrix);
            }
            boolean[][] showChiral = createShowChiral(rgmol);
            synchronized (g) {
                paintObjects(g, lpainter, nobjs2, objs, umol, molg, rgmol, showChiral, is3d, pntdoc, null);
            }
            // A null sel paints no selection. Selections are painted after the objects so that
            // they lie on top.
            int n = sel == null ? 0 : sel.getObjectCount();
            Color c = this.common.getSelectionColor();
            int flags = this.common.getDispQuality() <= 0 ? 0 : 1;
            for (int i = 0; i < n; i++) {
                MObject o = sel.getObject(i);
                if (o.isInternalSelectable() && !(o instanceof MChemicalStruct) && !(o instanceof MMoleculeMovie)) {
                    // Clears bit 2. It is set back only for the document's focus object.
                    int flags2 = flags & -3;
                    if (doc.getFocus() == o) {
                        flags2 |= 2;
                    }
                    o.paint(g, this.transformMatrix, flags2, c, this.common.getSelectionColor(), o instanceof MTextBox ? this.common.getTextBoxColor() : this.common.getAtomHighlightColor());
                }
            }
            g.setFont(originalFont);
        }
    }

    /**
     * Makes sure the main reaction has an arrow and that the arrow is in the document. A newly
     * added arrow is moved to just after the first structure whose reaction owns it.
     */
    private void fixRxnArrows(MDocument doc) {
        MoleculeGraph m = doc.getMainMoleculeGraph();
        MoleculeGraph molg = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        if (molg instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) molg;
            MPolyline arrow = (MPolyline) rmol.getItsArrow();
            if (arrow == null) {
                rmol.setReactionArrow();
                arrow = (MPolyline) rmol.getItsArrow();
            }
            if (!doc.contains(arrow)) {
                doc.addObject(arrow);
                boolean swapped = false;
                int i = 0;
                while (i < doc.getObjectCount() && !swapped) {
                    MObject o = doc.getObject(i);
                    MoleculeGraph molg2 = null;
                    if (o instanceof MChemicalStruct) {
                        MChemicalStruct mcs = (MChemicalStruct) o;
                        MoleculeGraph mol = mcs.getMoleculeGraph();
                        if (mol instanceof RgMolecule) {
                            mol = ((RgMolecule) mol).getRoot();
                        }
                        molg2 = mol;
                    }
                    if ((molg2 instanceof RxnMolecule) && ((RxnMolecule) molg2).getItsArrow() == arrow) {
                        doc.moveObject(arrow, i + 1);
                        swapped = true;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * The last non-empty structure or movie frame wins. An empty graph is used only until
     * something else is found. Returns null when the document has no structure or movie.
     */
    private static MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        int n = doc.getObjectCount();
        MoleculeGraph main = null;
        for (int j = 0; j < n; j++) {
            MObject o = doc.getObject(j);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                MoleculeGraph molg = mcs.getMoleculeGraph();
                if (main == null || !molg.isEmpty()) {
                    main = molg;
                }
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) o;
                MoleculeGraph molg2 = mmm.getCurrentMolecule();
                if (main == null || !molg2.isEmpty()) {
                    main = molg2;
                }
            }
        }
        return main;
    }

    public void paintMolecule(Graphics g, MoleculeGraph molg) throws SecurityException {
        synchronized (this.common) {
            Font originalFont = g.getFont();
            int dispopts = this.common.getDispopts();
            int style = dispopts & 917504;
            int enableRgroups = 67108864 & dispopts;
            MoleculeGraph umol;
            MDocument doc;
            if ((molg instanceof RgMoleculeGraphIface) && enableRgroups == 0) {
                umol = ((RgMoleculeGraphIface) molg).getRootG();
                doc = ((MoleculeGraph) umol.getParent()).getDocument();
            } else {
                umol = molg.getGraphUnion();
                doc = molg.getDocument();
            }
            RgMoleculeGraphIface rgmol = null;
            if (molg instanceof RgMoleculeGraphIface) {
                rgmol = (RgMoleculeGraphIface) molg;
            }
            int n = countObjects(molg, (Vector) null);
            Object[] objs = new Object[n];
            int nobjs = fillObjectArray(objs, molg, (Vector) null, 0);
            if (style == 393216 || style == 524288) {
                this.common.spacefill(this.imageSize.scale / 1.54d);
            }
            LinePainter lpainter = new LinePainter(this.common, getLineThickness(), getLineThicknessAsInt());
            recalcScreenCoords(umol);
            if (this.normalFont == null) {
                initFonts(g);
            }
            boolean is3d = getDim(molg, dispopts) == 3;
            if (is3d) {
                this.common.zsort(umol, this.screenCoords, nobjs, objs, this.transformMatrix);
            }
            boolean[][] showChiral = createShowChiral(rgmol);
            // Labels, the reaction and brackets are drawn first, so the atoms and bonds drawn
            // afterwards cover them.
            paintRgSgRxn(g, lpainter, molg);
            synchronized (g) {
                paintObjects(g, lpainter, nobjs, objs, umol, molg, rgmol, showChiral, is3d, doc, null);
            }
            g.setFont(originalFont);
        }
    }

    /**
     * Everything in this method is skipped while boldFont is null, that is, before the first
     * initFonts.
     */
    private void paintRgSgRxn(Graphics g, LinePainter lpainter, MoleculeGraph molg) throws SecurityException {
        synchronized (this.common) {
            int dispopts = this.common.getDispopts();
            int style = dispopts & 917504;
            int enableRgroups = 67108864 & dispopts;
            RxnMolecule rxmol = null;
            RgMoleculeGraphIface rgmol = null;
            if (molg instanceof RxnMolecule) {
                rxmol = (RxnMolecule) molg;
            } else if (molg instanceof RgMoleculeGraphIface) {
                rgmol = (RgMoleculeGraphIface) molg;
                boolean[][] showChiral = createShowChiral(rgmol);
                if (this.boldFont != null) {
                    g.setFont(this.boldFont);
                    g.setColor(this.common.getForeground());
                    FontMetrics fm = this.boldFontMetrics;
                    String abslab = "Absolute";
                    int w = fm.stringWidth(abslab);
                    MoleculeGraph[] molarr = new Molecule[1];
                    // The "Absolute" label goes to the top right of the root bounds, and only if
                    // at least one root atom has a nonzero chirality.
                    if (!rgmol.getRootG().isEmpty() && rgmol.getRootG().isAbsStereo() && this.common.isAbsLabelVisible()) {
                        molarr[0] = rgmol.getRootG();
                        int atno = molarr[0].getAtomCount();
                        boolean isabs = false;
                        molarr[0].getAtomArray();
                        for (int i = 0; i < atno; i++) {
                            int ch = molarr[0].getChirality(i);
                            if (ch != 0) {
                                isabs = true;
                            }
                        }
                        if (isabs) {
                            Rectangle r = getBoundsFor(molarr, this.imageSize.scale);
                            TextGraphics.drawString(g, abslab, (r.x + r.width) - w, r.y + fm.getHeight(), getTextScale());
                        }
                    }
                    int k = enableRgroups == 0 ? 0 : rgmol.getRgroupCount();
                    for (int i2 = 0; i2 < k; i2++) {
                        int minx = Integer.MAX_VALUE;
                        int miny = Integer.MAX_VALUE;
                        int maxy = Integer.MIN_VALUE;
                        int nmembers = rgmol.getRgroupMemberCount(i2);
                        for (int j = 0; j < nmembers; j++) {
                            MoleculeGraph rgroup = rgmol.getRgroupMemberG(i2, j);
                            molarr[0] = rgroup;
                            Rectangle r2 = getBoundsFor(molarr, this.imageSize.scale);
                            if (r2.x < minx) {
                                minx = r2.x;
                            }
                            if (r2.y < miny) {
                                miny = r2.y;
                            }
                            if (r2.y + r2.height > maxy) {
                                maxy = r2.y + r2.height;
                            }
                            if (showChiral[i2][j] && this.common.isAbsLabelVisible()) {
                                TextGraphics.drawString(g, abslab, (r2.x + r2.width) - w, r2.y + fm.getHeight(), getTextScale());
                            }
                        }
                        // minx stays at MAX_VALUE only when the R-group has no members, so no
                        // label is drawn then.
                        if (minx != Integer.MAX_VALUE) {
                            int rgid = rgmol.getRgroupId(i2);
                            // Id 0 gives the bare "R = ". The label is right-aligned to the left
                            // edge of the members and centred vertically on them.
                            String s = rgid != 0 ? new StringBuffer().append("R").append(rgid).append(" = ").toString() : "R = ";
                            w = fm.stringWidth(s);
                            TextGraphics.drawString(g, s, minx - w, ((miny + maxy) / 2) + fm.getDescent(), getTextScale());
                        }
                    }
                }
                MoleculeGraph m = rgmol.getRootG();
                if (m instanceof RxnMolecule) {
                    rxmol = (RxnMolecule) m;
                }
            }
            if (rxmol != null) {
                paintReaction(g, lpainter, style, rxmol);
            }
            if (molg instanceof Molecule) {
                Molecule mm = (Molecule) molg;
                if (mm.getSgroupCount() > 0) {
                    paintSgroupBrackets(g, mm);
                }
                String[] s2 = decodeRegno(mm);
                if (s2 != null && this.normalFontMetrics != null) {
                    int ascent = this.normalFontMetrics.getAscent();
                    int fh = this.normalFontMetrics.getHeight();
                    g.setColor(this.common.getForeground());
                    g.setFont(this.normalFont);
                    for (int i3 = 0; i3 < s2.length; i3++) {
                        // Regno lines are stacked from the top left, one font height apart.
                        TextGraphics.drawString(g, s2[i3], 0.0d, ascent + (i3 * fh), getTextScale());
                    }
                }
            }
        }
    }

    /**
     * Returns null when rgmol is null, and an empty array when R-groups are disabled. A member is
     * marked only if it is absolute-stereo and has an atom with nonzero chirality.
     */
    private boolean[][] createShowChiral(RgMoleculeGraphIface rgmol) {
        if (rgmol == null) {
            return (boolean[][]) null;
        }
        int dispopts = this.common.getDispopts();
        int enableRgroups = 67108864 & dispopts;
        int k = enableRgroups == 0 ? 0 : rgmol.getRgroupCount();
        boolean[][] showChiral = new boolean[k][];
        for (int i = 0; i < k; i++) {
            int minx = Integer.MAX_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxy = Integer.MIN_VALUE;
            int nmembers = rgmol.getRgroupMemberCount(i);
            showChiral[i] = new boolean[nmembers];
            for (int j = 0; j < nmembers; j++) {
                MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                showChiral[i][j] = false;
                if (rgroup.isAbsStereo()) {
                    int atno = rgroup.getAtomCount();
                    for (int m = 0; m < atno; m++) {
                        int ch = rgroup.getChirality(m);
                        if (ch != 0) {
                            showChiral[i][j] = true;
                        }
                    }
                }
            }
        }
        return showChiral;
    }

    /**
     * Each structure's contents are placed before the graph itself, other objects go in document
     * order, and incipient bonds come last. objs must be at least as long as countObjects reports.
     * The return value is the count filled.
     */
    private int fillObjectArray(Object[] objs, MDocument doc, Vector allIncipientBonds) {
        MoleculeGraph molg;
        int i = 0;
        int n = doc.getObjectCount();
        for (int j = 0; j < n; j++) {
            MObject o = doc.getObject(j);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                molg = mcs.getMoleculeGraph();
                i = fillObjectArray(objs, molg, allIncipientBonds, i);
                objs[i] = molg;
                i++;
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie) o;
                molg = mmm.getCurrentMolecule();
                i = fillObjectArray(objs, molg, allIncipientBonds, i);
                objs[i] = molg;
                i++;
            } else {
                objs[i] = o;
                i++;
            }
        }
        if (allIncipientBonds != null) {
            for (int j2 = 0; j2 < allIncipientBonds.size(); j2++) {
                objs[i] = allIncipientBonds.elementAt(j2);
                i++;
            }
        }
        return i;
    }
}
