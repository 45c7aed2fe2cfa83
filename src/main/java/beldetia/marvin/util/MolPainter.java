/*
 * Turns molecule and document coordinates into screen pixels and paints structures, reaction
 * arrows, plus signs, S-group brackets, R-group labels, highlights and multipage page grids
 * through AWT Graphics. updateTransform builds one model-to-screen matrix from mag0, trax/tray,
 * boundsXYRR, corner and the rotation preTransform. calcGP applies it and calcMolP applies its
 * inverse, so any setter that changes one of those inputs ends by calling updateTransform.
 * paintDocument and paintMolecule recompute screenCoords, build fonts lazily and gather bonds,
 * incipient bonds, atoms and other objects into one array, which may be depth-sorted; paintObjects
 * then sends each entry to paintBond, paintAtom or the object's own paint. Fonts, screenCoords,
 * ringColors and the scratch buffers in MolPainterCommon are shared, so painting runs while
 * synchronized on that common object.
 */
package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Paints chemical structures and documents.
 * Measures and paints molecules. The static helpers grow a bounding box in place as {min x, min y,
 * max x, max y}; they only ever widen it, so the caller must seed it before the first call.
 * Fonts, metrics and screen coordinates are transient and are not serialized.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static final long serialVersionUID = 6671219186650256734L;
    /**
     * Same value as the initial atomSize below. atomSize sets the label font size and the unit
     * used by the bounds code, where one font point equals atomSize * 1.54 / 12 model units.
     */
    public static final double DEFAULT_ATOM_SIZE = 0.4;
    /**
     * Values for the align argument of the private drawText: 1 centres the text box on (x, y); any
     * other value puts the box's top-left corner at (x, y).
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    /**
     * Read once when the class loads. paintAtomLabel compares it with "Linux" to choose how far
     * below the atom point the label baseline goes.
     */
    private static String os = System.getProperty("os.name");
    /**
     * Stores properties of molecule drawing.
     */
    private MolPainterCommon common;
    /**
     * width and height come from setScreen and are used only for centring. scale is recomputed by
     * updateTransform as |transform scale| * 1.54, that is, pixels per average bond length.
     */
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0); // size: image size x, y; scale
    /**
     * Translation in model units, applied before scaling. setCentralized overwrites both values
     * when centring is on; otherwise they keep whatever was last computed.
     */
    private double trax = 0.0;
    private double tray = 0.0;
    /**
     * Remembered so that setScale, setScreen and the setBoundsFor methods can re-apply centring
     * after they change the scale, size or bounds.
     */
    private boolean centralized = false;
    /**
     * When true, the setBoundsFor overloads taking Molecule or Molecule[] leave boundsXYRR
     * unchanged. The MoleculeGraph[] overload does not test this flag.
     */
    private boolean fixbounds;
    /**
     * {centre x, centre y, half width, half height} in model units, filled by calcBounds.
     * updateTransform maps its top-left corner to (trax, tray) scaled, and areBoundsSet treats
     * zero half sizes as not set.
     */
    private double[] boundsXYRR = new double[4];
    /**
     * Pixels per model unit before any scale held in preTransform. getScale reports mag0 * 1.54;
     * the value is -1 until a scale is set.
     */
    private double mag0;
    private double atomSize = 0.4;
    /**
     * A null font means the font must be rebuilt. resetFonts0 clears all fonts and metrics
     * whenever scale or atom size changes, and initFonts fills them again on the next paint.
     */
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
    /**
     * Rebuilt by recalcScreenCoords. Slot i belongs to atom i of the graph union that was painted
     * last, so every lookup must use indexOf on that same union.
     */
    private transient DPoint3[] screenCoords; // screen coordinates, indexed by atom index
    /**
     * Full model-to-screen matrix, rebuilt by updateTransform; invTransform is kept equal to its
     * inverse for calcMolP.
     */
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D invTransform = new CTransform3D();
    /**
     * The user rotation, called the R transform, applied to model points before the scale and
     * translation. invPreTransform is always set to its inverse at the same time.
     */
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();
    /**
     * Pixel offset subtracted from the translation, so a larger corner shifts the whole image up
     * and to the left.
     */
    private Point corner = new Point(0, 0);
    // ring colors keyed by the screen position of the ring center
    private Hashtable ringColors = new Hashtable<>();
    /**
     * Smallest screen x and y of painted atoms, balls and labels during the last paintObjects.
     * Reset to Integer.MAX_VALUE at the start of each paint.
     */
    private int atomMinx;
    private int atomMiny;
    /**
     * Set by setBondOptions for the molecule being painted. When true, bondLine draws bond type 0
     * as a plain single line instead of a dashed one.
     */
    private boolean anyBondIsSolidLine = false;

    /**
     * A scale of -1 marks that no scale has been chosen yet. Because setScale compares the new
     * value with mag0, the first real scale always counts as a change and resets the fonts.
     */
    public MolPainter(MolPainterCommon common) {
        fixbounds = false;
        imageSize.scale = -1.0;
        mag0 = -1.0;
        this.common = common;
    }

    /**
     * Builds a painter with fixed bounds, so the setBoundsFor overloads that test the fixed-bounds
     * flag cannot later move or resize the box. The initial scale of 24 pixels per bond length
     * applies immediately through updateTransform.
     */
    public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry) {
        this(common);
        fixbounds = true;
        setBoundsXYRR(x, y, rx, ry);
        setScale(24.0);
        updateTransform();
    }

    /**
     * Restores a scale of 24 pixels per bond length and drops any rotation. Centring is re-applied
     * inside setScale, and the transform is rebuilt by setIdentityTransform.
     */
    public void resetMolPainter() {
        setScale(24.0);
        setIdentityTransform();
    }

    /**
     * Only the x and y values are copied, so the caller may reuse p. The transform is rebuilt at
     * once so calcGP sees the new offset.
     */
    public void setCorner(Point p) {
        synchronized (common) {
            corner.x = p.x;
            corner.y = p.y;
            updateTransform();
        }
    }

    /**
     * Returns a copy made under the lock, so callers cannot move the corner without going through
     * setCorner.
     */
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

    /**
     * Font sizes are derived from atomSize, so the cached fonts are dropped and rebuilt on the
     * next paint.
     */
    public void setAtomSize(double size) {
        synchronized (common) {
            this.atomSize = size;
            resetFonts0();
        }
    }

    /**
     * Passes pixels per model unit (scale / 1.54) to the static helper, so wire and stick
     * thicknesses given in model units come out in pixels.
     */
    public double getLineThickness() {
        double w;
        synchronized (common) {
            w = getLineThickness(imageSize.scale / 1.54, common.getWireThickness(), common.getStickThickness(), common.getDispopts());
        }
        return w;
    }

    /**
     * Never returns less than 1. For example, a width of 0.4 rounds to 0 and is raised to 1, so
     * integer drawing always draws something.
     */
    public int getLineThicknessAsInt() {
        int w = (int) Math.round(getLineThickness());
        return w > 1 ? w : 1;
    }

    /**
     * A painter with a fixed half-size box of 0.847 by 0.385 model units around the origin, meant
     * for drawing a single bond. The setScale call here changes nothing, because the constructor
     * already set the same scale.
     */
    public static MolPainter createBondPainter() {
        MolPainterCommon common = new MolPainterCommon();
        MolPainter p = new MolPainter(common, 0.0d, 0.0d, 0.8470000000000001d, 0.385d);
        p.setScale(24.0d);
        return p;
    }

    /**
     * Masks the rendering-style field out of opts. Style codes up to 131072 use the wire
     * thickness, and larger ones use the stick thickness; both are multiplied by mag to give
     * pixels.
     */
    private static double getLineThickness(double mag, double wirew, double stickw, int opts) {
        int style = opts & 917504;
        double w = style <= 131072 ? wirew * mag : stickw * mag;
        // When the 8388608 option bit is set, widths below one pixel go through a cubic that keeps
        // 0 at 0 and 1 at 1 but lifts mid values. With a = 0.85, w = 0.5 becomes 3.8*0.5 -
        // 5.6*0.25 + 2.8*0.125 = 0.85.
        if (w < 1.0d && (opts & 8388608) != 0) {
            // smooth cubic mapping for sub-pixel line widths
            double a = 0.85d;
            w = (8.0d * a - 3.0d + (8.0d - 16.0d * a) * w + (8.0d * a - 4.0d) * w * w) * w;
        }
        return w;
    }

    /**
     * Reports pixels per 1.54 model units, the inverse of the division done in setScale, so
     * setScale(getScale()) changes nothing.
     */
    public double getScale() {
        double d;
        synchronized (common) {
            d = this.mag0 * 1.54d;
        }
        return d;
    }

    /**
     * Stores z / 1.54, so z is pixels per average bond length; for example 24 gives mag0 of about
     * 15.58. Only a real change triggers re-centring, a transform rebuild and a font reset.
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
     * Unlike setScale, stores z directly as mag0 without dividing by 1.54, so getScale afterwards
     * returns z * 1.54.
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
     * With Java 1.2 text scaling, the base fonts stay fixed and text is drawn scaled by atomSize *
     * scale / 12; for example 0.4 * 30 / 12 = 1.0. Without it, initFonts already sizes the fonts,
     * so the factor is 1.
     */
    private double getTextScale() {
        if (TextGraphics.JAVA12_TEXT_SCALING) {
            return (this.atomSize * this.imageSize.scale) / 12.0d;
        }
        return 1.0d;
    }

    /**
     * Maps a pixel back to model space through the inverse matrix, with z taken as 0 on screen.
     */
    public DPoint3 calcMolP(int x, int y) {
        DPoint3 p = new DPoint3(x, y, 0.0d);
        synchronized (common) {
            CTransform3D ctransform3D = this.invTransform;
            ctransform3D.transform(p);
        }
        return p;
    }

    /**
     * Transforms p in place, so callers that must keep a model point pass a clone.
     */
    public void calcGP(DPoint3 p) {
        synchronized (common) {
            CTransform3D ctransform3D = this.transformMatrix;
            ctransform3D.transform(p);
        }
    }

    /**
     * Rounds each screen coordinate to the nearest pixel.
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /**
     * Combines t with the current rotation through t.mul(preTransform) and installs the result.
     * With rescale, the combined scale moves into mag0, as described in setRTransform.
     */
    public void transform(CTransform3D t, boolean rescale) {
        synchronized (common) {
            t.mul(this.preTransform);
            setRTransform(t, rescale);
        }
    }

    /**
     * Returns the live matrix, not a copy. The next updateTransform overwrites it, so any change a
     * caller makes lasts only until then.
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
     * Returns the field itself, unlike getRTransform, which copies. Changing it bypasses the
     * update of invPreTransform and of the transform.
     */
    public CTransform3D getRTransformRef() {
        return this.preTransform;
    }

    public CTransform3D getInvRTransformRef() {
        return this.invPreTransform;
    }

    /**
     * Copies the rotation into t, or into a new matrix when t is null, so callers can reuse one
     * object across calls.
     */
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

    /**
     * Both the rotation and its inverse are reset together so they stay consistent, then the view
     * matrix is rebuilt.
     */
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
     * With rescale, the scale c of t is removed from preTransform and multiplied into mag0. The
     * translation terms are divided by c so that points keep their screen positions. For example,
     * scale 2 with m03 = 10 becomes scale 1 with m03 = 5, and mag0 doubles.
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
            // The inverse is computed after any rescaling, so it matches the stored rotation
            // rather than the raw t.
            this.invPreTransform.set(this.preTransform);
            this.invPreTransform.invert();
            if (rescale) {
                this.mag0 *= c;
            }
            updateTransform();
        }
    }

    /**
     * Only a double-array property is used, and its first three values are read as Euler angles.
     * Any other property type, or a missing property, leaves the current rotation as it is.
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
     * The angles are stored only for a 3D main structure whose rotation is not negligible (sum of
     * squared angles above 1e-18). Otherwise null is passed, which replaces any earlier value.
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
     * Builds diag(c, -c, c); the y flip is needed because screen y grows downward. The translation
     * puts the bounds' top-left corner (x - rx, y + ry) at (trax*c - corner.x, tray*c - corner.y).
     * For example, with c = 10, bounds {0, 0, 2, 1}, no translation and no corner, (-2, 1) goes to
     * (0, 0) and (2, -1) goes to (40, 20).
     */
    private void updateTransform() {
        CTransform3D t = this.transformMatrix;
        t.setIdentity();
        double c = this.mag0;
        t.m00 = c;
        t.m11 = -c;
        t.m22 = c;
        t.setTranslation(((this.trax - (this.boundsXYRR[0] - this.boundsXYRR[2])) * c) - this.corner.x, ((this.tray + (this.boundsXYRR[1] + this.boundsXYRR[3])) * c) - this.corner.y, 0.0d);
        // The rotation is multiplied on the right, so it acts on model points before the scale and
        // translation.
        t.mul(this.preTransform);
        double oldScale = this.imageSize.scale;
        this.imageSize.scale = Math.abs(t.getScale()) * 1.54d;
        CTransform3D inv = this.invTransform;
        inv.set(t);
        inv.invert();
        // A change in the effective scale makes the pixel-sized fonts wrong, so they are dropped.
        if (oldScale != this.imageSize.scale) {
            resetFonts0();
        }
    }

    /**
     * Order matters here. The reaction-arrow step may add objects before the count is taken, the
     * count sizes the array, and the filled length nobjs2 can be smaller than the count because
     * invisible sets are skipped. screenCoords must be current before painting because bond and
     * atom painting index into it.
     */
    public void paintDocument(Graphics g, MDocument doc, MDocument sel) throws SecurityException {
        synchronized (this.common) {
            Font originalFont = g.getFont();
            int dispopts = this.common.getDispopts();
            int style = dispopts & 917504;
            int enableRgroups = 67108864 & dispopts;
            Vector incipientBonds = findIncipientBonds(doc);
            // For the two style codes 393216 and 524288, MolPainterCommon is first asked to
            // prepare spacefill data at pixels per model unit.
            if (style == 393216 || style == 524288) {
                this.common.spacefill(this.imageSize.scale / 1.54d);
            }
            LinePainter lpainter = new LinePainter(this.common, getLineThickness(), getLineThicknessAsInt());
            // Must run before countObjects, because it may add the reaction arrow to doc, and that
            // changes getObjectCount.
            fixRxnArrows(doc);
            int nobjs = countObjects(doc, incipientBonds);
            Object[] objs = new Object[nobjs];
            int nobjs2 = fillObjectArray(objs, doc, incipientBonds);
            MoleculeGraph molg = getMainMoleculeGraph(doc);
            MoleculeGraph umol;
            MDocument pntdoc;
            // When R-group display is off, only the root structure is painted, with the root's own
            // document. Otherwise the union of root and members is painted.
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
            recalcScreenCoords(umol);
            if (this.normalFont == null) {
                initFonts(g);
            }
            // Depth-sorting the object array only in 3D lets nearer bonds and atoms be drawn over
            // farther ones.
            boolean is3d = getDim(molg, dispopts) == 3;
            if (is3d) {
                this.common.zsort(umol, this.screenCoords, nobjs2, objs, this.transformMatrix);
            }
            boolean[][] showChiral = createShowChiral(rgmol);
            synchronized (g) {
                paintObjects(g, lpainter, nobjs2, objs, umol, molg, rgmol, showChiral, is3d, pntdoc, null);
            }
            // Objects of the selection document are painted again with selection colours. Chemical
            // structures and molecule movies are skipped. Bit 1 of the flags carries display
            // quality, and bit 2 is set only for the object that has focus.
            int n = sel == null ? 0 : sel.getObjectCount();
            Color c = this.common.getSelectionColor();
            int flags = this.common.getDispQuality() <= 0 ? 0 : 1;
            for (int i = 0; i < n; i++) {
                MObject o = sel.getObject(i);
                if (o.isInternalSelectable() && !(o instanceof MChemicalStruct) && !(o instanceof MMoleculeMovie)) {
                    // flags & -3 clears bit 2, so a focus flag never carries over from one object
                    // to the next.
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
     * Makes sure the reaction has an arrow object and that doc contains it. A newly added arrow is
     * moved to just after the structure that owns it, so its position in the paint order follows
     * that structure instead of the end of the list.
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
                // Stops after the first move, because the arrow belongs to a single reaction
                // structure.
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
     * Walks every structure and current movie frame. A non-empty graph replaces any earlier
     * choice, and an empty one is taken only when nothing was chosen yet. For example, [empty A,
     * B, empty C] gives B. Returns null when doc holds neither kind.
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

    /**
     * Same pipeline as paintDocument for a single graph, without incipient bonds or a selection
     * overlay. paintRgSgRxn runs before the object loop, so R-group text, arrows and brackets end
     * up under the atoms and bonds.
     */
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
            paintRgSgRxn(g, lpainter, molg);
            synchronized (g) {
                paintObjects(g, lpainter, nobjs, objs, umol, molg, rgmol, showChiral, is3d, doc, null);
            }
            g.setFont(originalFont);
        }
    }

    /**
     * Paints the decorations that belong to a whole graph: the "Absolute" mark, "Rn = " labels
     * left of each R-group's members, the reaction arrow and plus signs, S-group brackets and
     * data, and registry-number lines at the top-left. The R-group text is drawn only once fonts
     * exist, that is, when boldFont is non-null.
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
                    // The mark goes at the top-right of the root's screen bounds, and only when
                    // the root is absolute-stereo, the label option is on and at least one atom
                    // has nonzero chirality.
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
                    // k is 0 when R-group display is off, so no member labels are drawn.
                    int k = enableRgroups == 0 ? 0 : rgmol.getRgroupCount();
                    for (int i2 = 0; i2 < k; i2++) {
                        // Collects the leftmost x and the vertical extent over all members of one
                        // R-group, so a single label can sit to the left of the whole group.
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
                        // minx keeps its start value only when the group has no members; in that
                        // case no label is drawn.
                        if (minx != Integer.MAX_VALUE) {
                            int rgid = rgmol.getRgroupId(i2);
                            // An R-group id of 0 gives "R = ", and any other id gives, for
                            // example, "R2 = ".
                            String s = rgid != 0 ? new StringBuffer().append("R").append(rgid).append(" = ").toString() : "R = ";
                            w = fm.stringWidth(s);
                            // The label ends at the group's left edge and is centred on the middle
                            // of the members' vertical span, shifted down by the font descent.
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
                // decodeRegno returns null or two lines, each drawn one line height lower at the
                // left edge of the image.
                String[] s2 = decodeRegno(mm);
                if (s2 != null && this.normalFontMetrics != null) {
                    int ascent = this.normalFontMetrics.getAscent();
                    int fh = this.normalFontMetrics.getHeight();
                    g.setColor(this.common.getForeground());
                    g.setFont(this.normalFont);
                    for (int i3 = 0; i3 < s2.length; i3++) {
                        TextGraphics.drawString(g, s2[i3], 0.0d, ascent + (i3 * fh), getTextScale());
                    }
                }
            }
        }
    }

    /**
     * Returns one flag per R-group member: true when the member is absolute-stereo and has at
     * least one atom with nonzero chirality. The outer array is empty when R-group display is off,
     * and the result is null without an R-group graph.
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
     * For each structure, its bonds, matching incipient bonds and atoms come first, followed by
     * the graph object itself, which makes paintObjects call paintRgSgRxn for it. Other objects
     * are added as they are. Incipient bonds that match no structure go at the end. Returns the
     * number of filled slots.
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
        // The per-molecule calls remove the incipient bonds they take from this vector, so only
        // unmatched ones remain to be appended here and none appears twice.
        if (allIncipientBonds != null) {
            for (int j2 = 0; j2 < allIncipientBonds.size(); j2++) {
                objs[i] = allIncipientBonds.elementAt(j2);
                i++;
            }
        }
        return i;
    }

    /**
     * Appends in a fixed order: bonds, then incipient bonds, then atoms. Because of this order,
     * atoms and their labels paint over bond ends when no depth sort is done. Only objects whose
     * sets are visible are added, so the count may be below countObjects. objs must have room,
     * which countObjects ensures.
     */
    private int fillObjectArray(Object[] objs, MoleculeGraph molg, Vector allIncipientBonds, int nobjs)
    {
		int dispopts = common.getDispopts();
		int style = dispopts & 0xe0000;
		int enableRgroups = dispopts & 0x4000000;
		MoleculeGraph umol;

		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0)
			umol = ((RgMoleculeGraphIface)molg).getRootG();
		else
			umol = molg.getGraphUnion();

		// bonds first, then incipient bonds, then atoms
		int nb = style == 524288 ? 0 : umol.getBondCount();
		for (int i = 0; i < nb; i++)
		{
			MolBond b = umol.getBond(i);
			int g1 = b.getAtom1().getSetSeq(), g2 = b.getAtom2().getSetSeq();
			if (common.isSetVisible(g1) && common.isSetVisible(g2))
				objs[nobjs++] = umol.getEdge(i);
		}

		// This call also removes the matched pairs from allIncipientBonds.
		Vector incb = findIncipientBondsInMol(allIncipientBonds, molg);
		int nincb = incb != null ? incb.size() : 0;
		// Walks the pairs in reverse, so they are appended in the opposite order from the one in
		// which they were found.
		for (int i = nincb - 1; i >= 0; i--)
		{
			MolAtom[] atoms = (MolAtom[]) incb.elementAt(i);
			int g1 = atoms[0].getSetSeq(), g2 = atoms[1].getSetSeq();
			if (common.isSetVisible(g1) && common.isSetVisible(g2))
				objs[nobjs++] = atoms;
		}

		int na = umol.getNodeCount();
		for (int i = 0; i < na; i++)
		{
			MolAtom a = umol.getAtom(i);
			if (common.isSetVisible(a.getSetSeq()))
				objs[nobjs++] = a;
		}
		return nobjs;
	}

    /**
     * counts the incipient bonds and the objects in this MDocument,
     * including the atoms and bonds of its structures.
     */
    private int countObjects(MDocument doc, Vector allIncipientBonds) {
        // An upper bound. All incipient bonds are counted once here and none in the per-molecule
        // calls, which receive null. Invisible sets are not subtracted, so the filled prefix may
        // be shorter than the array.
        int nobjs = (allIncipientBonds != null ? allIncipientBonds.size() : 0);
        for (int i = 0, n = doc.getObjectCount(); i < n; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                // The extra 1 reserves the slot where fillObjectArray puts the graph object
                // itself.
                nobjs += countObjects(mcs.getMoleculeGraph(), null) + 1;
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) o;
                nobjs += countObjects(mm.getCurrentMolecule(), null) + 1;
            } else {
                nobjs++;
            }
        }
        return nobjs;
    }

    /**
     * counts MolBond, MolAtom objects and incipient bonds in this structure.
     */
    private int countObjects(MoleculeGraph molg, Vector allIncipientBonds) {
		int dispopts = common.getDispopts();
		int style = dispopts & 0xe0000;
		int enableRgroups = dispopts & 0x4000000;
		MoleculeGraph umol;

		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0)
			umol = ((RgMoleculeGraphIface)molg).getRootG();
		else
			umol = molg.getGraphUnion();

		// Counts every atom and bond of the painted graph whatever its set visibility, so the sum
		// is never less than what fillObjectArray places.
		int na = umol.getNodeCount();
		int nb = style == 524288 ? 0 : umol.getBondCount();
		int nincb = countIncipientBondsInMol(allIncipientBonds, molg);
		return na + nb + nincb;
    }

    /**
     * Paints the thin lines which mark the pages of the document in case of multipage documents.
     *
     * @param g The Graphics object to draw to.
     * @param doc the document
     */
    public void paintMultipage(Graphics g, MDocument doc) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        // The colour is set before the null and multipage checks, so the caller's Graphics colour
        // changes even when nothing is drawn.
        g.setColor(common.getMultipageColor());
        if (doc == null) {
            return;
        }

        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }

        // n columns need n + 1 vertical lines, spaced one page width apart and spanning rowCount
        // page heights. For example, 2 columns give lines at x0, x0 + w and x0 + 2w.
        for (int i = 0; i < ps.getColumnCount() + 1; i++) {
            p1.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p1.y = ps.getUpperLeftPoint().y;
            p1.z = ps.getUpperLeftPoint().z;

            p2.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p2.y = ps.getUpperLeftPoint().y + ps.getHeight() * ps.getRowCount();
            p2.z = ps.getUpperLeftPoint().z;

            calcGP(p1);
            calcGP(p2);

            // Coordinates are rounded up, matching the other page-grid lines, so neighbouring
            // pages share exact pixels.
            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        }
        for (int i = 0; i < ps.getRowCount() + 1; i++) {
            p1.x = ps.getUpperLeftPoint().x;
            p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
            p1.z = ps.getUpperLeftPoint().z;

            p2.x = ps.getUpperLeftPoint().x + ps.getWidth() * ps.getColumnCount();
            p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
            p2.z = ps.getUpperLeftPoint().z;

            calcGP(p1);
            calcGP(p2);

            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        }

        // drawing the margin
        paintMargin(g, ps);

        // draw selected page
        paintSelectedPage(g, doc);
    }

    /**
     * For every page, draws the rectangle inset by the left, right, top and bottom margins, in the
     * margin colour. The four corners are rebuilt in model space and transformed for each page.
     */
    private void paintMargin(Graphics g, PageSettings ps) {

        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        calcGP(upperLeft);

        DPoint3 p1 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p2 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p3 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p4 = (DPoint3) ps.getUpperLeftPoint().clone();

        for (int column = 0; column < ps.getColumnCount(); column++) {
            for (int row = 0; row < ps.getRowCount(); row++) {

                p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
                p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

                p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
                p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

                p3.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
                p3.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

                p4.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
                p4.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

                p1.z = p2.z = p3.z = p4.z = ps.getUpperLeftPoint().z;

                calcGP(p1);
                calcGP(p2);
                calcGP(p3);
                calcGP(p4);

                g.setColor(common.getMultipageMarginColor());
                g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
                g.drawLine((int) Math.ceil(p2.x), (int) Math.ceil(p2.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));
                g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p3.x), (int) Math.ceil(p3.y));
                g.drawLine((int) Math.ceil(p3.x), (int) Math.ceil(p3.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));
            }
        }
    }

    /**
     * Converts the selected page index in row-major order: for example, page 5 with 3 columns
     * gives column 2, row 1. Each edge of that page is drawn twice, the second copy one pixel
     * over, so the outline looks two pixels thick.
     */
    private void paintSelectedPage(Graphics g, MDocument doc) {

        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        PageSettings ps = doc.getPageSettings();
        g.setColor(common.getMultipageSelectionColor());

        int column = ps.getSelectedPage()%ps.getColumnCount();
        int row = ps.getSelectedPage()/ps.getColumnCount();

        // top thick line
        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);

        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y)+1,
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y)+1);

        // right thick line
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);

        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x)-1, (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x)-1, (int) Math.ceil(p2.y));

        // down thick line
        p1.x = ps.getUpperLeftPoint().x + (column+1) * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);

        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y)-1,
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y)-1);

        // left thick line

        p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1) * ps.getHeight();
        p2.x = ps.getUpperLeftPoint().x + column * ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight();
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        calcGP(p1);
        calcGP(p2);

        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x)+1, (int) Math.ceil(p1.y),
                (int) Math.ceil(p2.x)+1, (int) Math.ceil(p2.y));
    }

    /**
     * Paints the page numbers and molecule name at the upper corners of the
     * pages in a multipage document.
     *
     * @param g The Graphics object to draw to.
     * @param doc the document
     */
    public void paintMultipageHeader(Graphics g, MDocument doc) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        g.setColor(common.getMultipageColor());

        if (doc == null) {
            return;
        }

        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }

        // remember original font
        final Font originalFont = g.getFont();

        // Fonts may not exist yet if nothing has been painted, so they are built here. The header
        // is skipped if building them fails.
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        // Total page count, used in each page's "Page i of n" text.
        int allPages = ps.getRowCount() * ps.getColumnCount();

        for (int j = 0; j < ps.getColumnCount(); j++) {
            for (int i = 0; i < ps.getRowCount(); i++) {
                p1.x = ps.getUpperLeftPoint().x + j * ps.getWidth();
                p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p1.z = ps.getUpperLeftPoint().z;

                p2.x = ps.getUpperLeftPoint().x + (j + 1) * ps.getWidth();
                p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
                p2.z = ps.getUpperLeftPoint().z;

                calcGP(p1);
                calcGP(p2);

                String title = "";

                // The main molecule's name, indented by eight spaces, goes at the top-left of each
                // page, two line heights below the page's top edge.
                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = "        " + ((Molecule) m).getName();
                }

                TextGraphics.drawString(g, title, (int) Math.ceil(p1.x), (int) Math.ceil(p1.y + 2 * normalFontMetrics.getHeight()), getTextScale());

                // Pages are numbered in row-major order starting at 1: row i, column j with 3
                // columns gives page 3i + j + 1. The text is right-aligned at the page's top-right
                // corner, with trailing spaces that keep it off the edge.
                String pageNumbering = "Page " + Integer.toString((i * ps.getColumnCount() + j + 1)) + " of " + Integer.toString(allPages) + "        ";

                TextGraphics.drawString(g, pageNumbering, (int) Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int) Math.ceil(p2.y + 2 * normalFontMetrics.getHeight()), getTextScale());
            }
        }

        // set original font back
        g.setFont(originalFont);
    }

    /**
     * Collects the sink of every electron-flow arrow whose sink is an atom pair, that is, a bond
     * that does not exist yet. Returns null rather than an empty vector when there are none.
     */
    private static Vector findIncipientBonds(MDocument doc) {
        Vector v = null;
        for (int i = 0, n = doc.getObjectCount(); i < n; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MEFlow) {
                Object sink = ((MEFlow) o).getMolObject(1);
                if (sink != null && sink instanceof MolAtom[]) {
                    MolAtom[] atoms = (MolAtom[]) sink;
                    if (v == null) {
                        v = new Vector();
                    }
                    v.addElement(atoms);
                }
            }
        }
        return v;
    }

    /**
     * Counts only the pairs whose first atom lies in m; the second atom is not checked.
     */
    private static int countIncipientBondsInMol(Vector u, MoleculeGraph m) {
        int n = 0;
        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                MolAtom[] atoms = (MolAtom[]) u.elementAt(i);
                if (m.contains(atoms[0])) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Moves each matching pair from u into the returned vector. i is decremented after each
     * removal so the element that slides into slot i is not skipped.
     */
    private static Vector findIncipientBondsInMol(Vector u, MoleculeGraph m) {
        Vector v = null;
        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                MolAtom[] atoms = (MolAtom[]) u.elementAt(i);
                if (m.contains(atoms[0])) {
                    if (v == null) {
                        v = new Vector();
                    }
                    v.addElement(atoms);
                    u.removeElementAt(i);
                    i--;
                }
            }
        }
        return v;
    }

    /**
     * returns null, if no message should be displayed.
     * Otherwise, returns two strings: the kind of the regno and "regno = ..."
     */
    private static String[] decodeRegno(MoleculeGraph mg) {
        Molecule m = mg instanceof Molecule ? (Molecule) mg : null;
        String s = m != null ? m.getProperty("$REGNO") : null;
        boolean reac = false;
        if (s != null && s.length() > 2) {
            char a = s.charAt(0), b = s.charAt(1);
            if ((a == 'M' || a == 'R') && (b == 'I' || b == 'E')) {
                reac = (a == 'R');
                if (!m.isEmpty() && m.isReaction() == reac) {
                    return null;
                }
                // For example, "RE123" on a non-empty non-reaction molecule gives {"External
                // reaction", "regno = 123"}.
                String[] r = new String[2];
                r[0] = (b == 'I') ? "Internal" : "External";
                r[0] += (reac ? " reaction" : " molecule");
                r[1] = "regno = " + s.substring(2);
                return r;
            } else {
                // Any other two-character prefix, for example "XX12", gives {"Invalid regno:",
                // "XX12"}.
                return new String[]{"Invalid regno:", s};
            }
        }
        return null;
    }

    /**
     * Calculates the screen points of all atoms.
     *
     * @param mol the MoleculeGraph object, which atom screen positions should
     * be calculated
     */
    public void recalcScreenCoords(MoleculeGraph mol) {
        // Works on the graph union, so the array is indexed like umol.getAtom(i) and umol.indexOf
        // in the paint methods. A new array is allocated only when the atom count changes.
        mol = mol.getGraphUnion();
        int na = mol.getNodeCount();
        if (screenCoords == null || screenCoords.length != na) {
            screenCoords = new DPoint3[na];
            for (int i = 0; i < na; i++) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }
        // Each atom's model location is copied into its slot and transformed to pixels with the
        // current matrix, so this must run after any transform change and before painting.
        for (int i = 0; i < na; i++) {
            DPoint3 p = screenCoords[i];
            mol.getAtom(i).getLocation(p);
            calcGP(p);
        }
    }

    //-------------------- HIGHLIGHTS --------------------//

    /**
     * Paints half circles around two points.
     * The supplied Graphics must be valid.
     * To be called after normal painting.
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics g) {
		// Draws a stadium-like outline: a half circle around each of the two points, opening
		// toward the other point. The caller sets the colour.
		common.setAntialiasing(g, true);

		// work on copies, the supplied points are not modified
		p1 = (DPoint3)p1.clone();
		p2 = (DPoint3)p2.clone();
		calcGP(p1);
		calcGP(p2);

		// r is given in model units; multiplying by pixels per model unit turns it into a pixel
		// radius.
		r *= imageSize.scale / 1.54;	// 1.54 is avg. bond length
		int w = (int) (2 * r + 0.5);
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double epsilon = 1.54e-12;
		int f = 0;
		// f is the direction from p2 toward p1 in degrees, with dy negated because screen y grows
		// downward. For p2 directly right of p1, f = 180, so p1 gets the arc from 90 to 270 and p2
		// the arc from 270 to 450. When the points coincide, f stays 0.
		if (dx * dx + dy * dy > epsilon * epsilon)
			f = (int) (180.5 + Math.atan2(-dy, dx) * 180.0 / Math.PI) % 360;
		g.drawArc((int) (p1.x - r), (int) (p1.y - r), w, w, f - 90, 180);
		g.drawArc((int) (p2.x - r), (int) (p2.y - r), w, w, f + 90, 180);

		common.setAntialiasing(g, false);
	}

    /**
     * Highlights an atom. a.isSelected() is NOT used.
     *
     * @param a the atom to hilit
     */
    public void hilitAtom(MolAtom a, double r, Graphics g) {
        // Only the location is used; selection state plays no part.
        hilitPoint(a.getLocation(), r, g);
    }

    /**
     * Highlights a point. Uses the atom highlight color.
     */
    public void hilitPoint(DPoint3 p, double r, Graphics g) {
		common.setAntialiasing(g, true);
		// Passes a copy, because hilitPoint0 transforms its point in place.
		hilitPoint0(new DPoint3(p), r, g);
		common.setAntialiasing(g, false);
	}

    /**
     * The circle has radius r model units, converted to pixels, around the point's screen
     * position.
     */
    private void hilitPoint0(DPoint3 p, double r, Graphics g) {
        g.setColor(common.getAtomHighlightColor());

        calcGP(p);
        r *= imageSize.scale / 1.54;	// 1.54 is avg. bond length
        int w = (int) (2 * r + 0.5);
        g.drawOval((int) (p.x - r), (int) (p.y - r), w, w);
    }

    /**
     * Highlights a bond. b.isSelected() is NOT used!
     *
     * @param mol the MoleculeGraph containing b (a, b's endpoint)
     * @param b the bond to hilit
     * @param g
     */
    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics g) {
        // Draws rings around both ends, then repaints the bond through paintBond with a
        // one-element object array. paintBond reads screenCoords by index in mol's union, so an
        // earlier paint of the same graph must have filled them.
        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);

		common.setAntialiasing(g, true);

		// draw the bond itself
		Object[] objs = new Object[1];
		objs[0] = b;
		synchronized (common) {
			if (normalFont == null)
				initFonts(g);
			// Needed because anyBondIsSolidLine holds the value for whichever molecule was painted
			// last.
			setBondOptions(mol);
			StringBuffer sb = common.tmpStringBuffer;
			sb.setLength(0);
			AtomLabeller alabeller = new AtomLabeller(common);
			alabeller.setMol(mol);
			LinePainter lpainter = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
			paintBond(g, lpainter, objs, 0, mol.getGraphUnion(), alabeller, sb, mol.getDocument());
		}

		common.setAntialiasing(g, false);

    }

    /**
     * Highlight two atoms.
     * This method is quicker than invoking hilitAtom on the two atoms.
     *
     * @param a1 the first atom
     * @param a2 the second atom
     * @param g
     */
    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics g) {
		// Sets the highlight colour once for both arcs, since ringAround itself does not set a
		// colour.
		common.setAntialiasing(g, true);

		g.setColor(common.getAtomHighlightColor());

		DPoint3 p1 = a1.getLocation();
		DPoint3 p2 = a2.getLocation();

		ringAround(p1, p2, r, g);

		common.setAntialiasing(g, false);
	}

    /**
     * Paints a previously selected object as highlighted.
     * The supplied MObject is NOT checked for selection or focus.
     *
     * @param doc the document containing o
     * @param o the selected object
     * @param g
     */
    public void hilitObject(MDocument doc, MObject o, Graphics g) {
		// Paints o with its own colour, or the foreground when it has none. Bit 1 carries display
		// quality and bit 2 marks focus.
		common.setAntialiasing(g, true);
		Color c = o.getColor();
		if (c == null)
			c = common.getForeground();
		int flags = common.getDispQuality() > 0 ? 1 : 0;
		if (doc.getFocus() == o)
			flags |= 2;
		MoleculeGraph molg = doc.getMainMoleculeGraph();
		if (molg instanceof RgMolecule)
			molg = ((RgMolecule) molg).getRoot();
		// The midpoint handle of the reaction arrow is skipped; the arrow's other points are
		// painted with the atom highlight colour.
		if (isReactionArrowPoint(molg, o))
		{
			// do nothing for mid point of reaction arrow
			if ( !(o instanceof MMidPoint))
				o.paint(g, transformMatrix, flags, c, common.getSelectionColor(), common.getAtomHighlightColor());
		}
		else
			o.paint(g, transformMatrix, flags, c, common.getSelectionColor(), o instanceof MTextBox ? common.getTextBoxColor() : common.getAtomHighlightColor());

		common.setAntialiasing(g, false);
	}

    /**
     * True only for points that belong to the reaction arrow of an RxnMolecule.
     */
    private static boolean isReactionArrowPoint(MoleculeGraph molg, MObject o)
    {
		boolean isEndPoint = false;
		if (o instanceof MPoint && molg instanceof RxnMolecule)
		{
			MPolyline arrow = (MPolyline) ((RxnMolecule)molg).getItsArrow();
			isEndPoint = arrow != null && o.isChildOf(arrow);
		}
		return isEndPoint;
    }

    /**
     * A fresh SelectionMolecule serves as scratch space, because the bounds code empties and
     * refills it with the group's atoms. Atoms get bullets with a radius of half the atom size
     * only when the group has no child groups.
     */
    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics g) {
        common.setAntialiasing(g, true);

        SelectionMolecule m = new SelectionMolecule();
        g.setColor(common.getAtomHighlightColor());
        paintSgroupBrackets(g, sg, mol, m, false);

        // draw bullets for the atoms of a group without child groups
        double sr = getAtomSize() * 0.5D;
        if (sg.getChildSgroupCount() == 0) {
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom atom = sg.getAtom(i);
                hilitAtom(atom, sr, g);
            }
        }

        // draw handles if it is TYPE_DAT
        if (sg instanceof DataSgroup) {
            hilitDataSgroup((DataSgroup) sg, g, mol);
        }

        common.setAntialiasing(g, false);
    }

    /**
     * Outlines the data-label box either once at the detached absolute position, or once next to
     * each atom of the group, using box offsets relative to the text origin.
     */
    private void hilitDataSgroup(DataSgroup dsg, Graphics g, MoleculeGraph m) {
        Rectangle r = getDataLabelBounds(dsg);
        if (dsg.isDataDetached()) {
            DPoint3 p1 = dsg.getAbsoluteXY();
            calcGP(p1);
            g.drawRect((int) p1.x + r.x, (int) p1.y + r.y, r.width, r.height);
        } else {
            DPoint3 p1 = new DPoint3();
            p1.z = 0.0D;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                calcGP(p1);
                g.drawRect((int) p1.x + r.x, (int) p1.y + r.y, r.width,
                           r.height);
            }
        }
    }

    // ------------------------------------------------------
    // Visual feedback
    // ------------------------------------------------------

    /** Paints VISIBLE rectangle of size "r" around point "pos"
     */
    public void movPic(DPoint3 pos, double r, Graphics g) {
        // The square has half-side r model units converted to pixels and is centred on the point's
        // screen position; pos itself is left unchanged.
        common.setAntialiasing(g, true);

        DPoint3 p = (DPoint3) pos.clone();
        calcGP(p);
        r *= imageSize.scale / 1.54D;
        int w = (int) (2 * r + 0.5D);

        g.setColor(common.getAtomHighlightColor());
        g.drawRect((int) (p.x - r), (int) (p.y - r), w, w);

        common.setAntialiasing(g, false);
    }

    /** Paints 2D rotation indicator around point "p".
     */
    public void rot2dPic(DPoint3 p, double r, double phi, Graphics g) {
        // A flat sawtooth ring with 6 teeth, starting at angle phi around the screen position of
        // p.
        DPoint3 q = (DPoint3) p.clone();
        calcGP(q);
        rotPic(q, r, phi, null, 6, true, g);
    }

    /** Paints 3D rotation indicator around point "p".
     */
    public void rot3dPic(DPoint3 p, double r, double xphi, double yphi,
                         double phi, Graphics g) {
        // Tilts a ring of 9 points by a quarter turn about the screen axis (-yphi, xphi, 0)
        // through q. When both tilt components are 0, xphi becomes 1 so the axis is never zero
        // length.
        DPoint3 q = (DPoint3) p.clone();
        calcGP(q);
        CTransform3D t = new CTransform3D();
        if (xphi == 0.0D && yphi == 0.0D) {
            xphi = 1.0D;
        }
        t.setRotation(- yphi, xphi, 0.0D, Math.PI / 2);
        t.setRotationCenter(q);
        rotPic(q, r, phi, t, 9, false, g);
    }

    /**
     * Builds two copies of a ring of n points, offset by +dz and -dz in depth. With saw, an outer
     * point at radius r + r/3 follows each inner point, giving teeth. A segment is drawn only when
     * its end points pass the depth tests against q.z. Without t, only the -dz ring passes.
     */
    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t,
                        int n, boolean saw, Graphics g) {
        common.setAntialiasing(g, true);

        r *= imageSize.scale / 1.54D;
        double d = r / 3;

        g.setColor(common.getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getLineThickness(),
                                               getLineThicknessAsInt());
        DPoint3[] pts1 = new DPoint3[saw ? 2 * n : n];
        DPoint3[] pts2 = new DPoint3[saw ? 2 * n : n];
        double dz = r / 3;

        for (int i = 0; i < n; i++) {
            // Points are spread evenly around the ring starting at phi. Screen y is subtracted
            // because screen y points down.
            double f = phi + 2 * Math.PI * i / n;
            double c = Math.cos(f);
            double s = Math.sin(f);
            int k = saw ? 2 * i : i;
            pts1[k] = new DPoint3(q.x + r * c, q.y - r * s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (r + d) * c,
                                          q.y - (r + d) * s, q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y,
                                          q.z - dz);
            }
        }

        if (t != null) {
            for (int i = 0; i < pts1.length; i++) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }

        for (int i = 0; i < pts1.length; i++) {
            int k = (i + 1) % pts1.length;
            if (pts1[i].z < q.z && pts1[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0D, pts1[k].x,
                                  pts1[k].y, 0.0D, null, false);
            }
            if (pts2[i].z < q.z && pts2[k].z < q.z) {
                lpainter.drawLine(g, pts2[i].x, pts2[i].y, 0.0D, pts2[k].x,
                                  pts2[k].y, 0.0D, null, false);
            }
            if (pts1[i].z < q.z || pts2[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0D, pts2[i].x,
                                  pts2[i].y, 0.0D, null, false);
            }
        }
        common.setAntialiasing(g, false);
    }

    /**
     * Any Throwable from drawLine is caught and reported on standard error with the coordinates,
     * so one failing line does not stop the rest of the bracket drawing.
     */
    private static void gDrawLine(Graphics g, int x1, int y1, int x2, int y2) {
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (Throwable ex) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 +
                               " " + x2 + " " + y2 + " " + ex.getMessage());
        }
    }

    /**
     * NaN is the only double that is not equal to itself.
     */
    private static boolean isNaN(double v) {
        return v != v;
    }

    /**
     * A new image size changes where the centre lies, so centring is re-applied only when width or
     * height actually differs.
     */
    public void setScreen(Dimension d) {
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            setCentralized(centralized);
        }
    }

    /**
     * Returns a clone so callers cannot change the painter's size or scale.
     */
    public MolImageSize getImageSize() {
        return (MolImageSize) imageSize.clone();
    }

    /** Checks if molecule location is already set.
     */
    public boolean areBoundsSet() {
        // Half sizes of zero mean calcBounds has not run yet; the constructor without bounds
        // leaves them at zero.
        synchronized (common) {
            return boundsXYRR != null && boundsXYRR[2] != 0 &&
                   boundsXYRR[3] != 0;
        }
    }

    /** Calculates the maximal scale factor supported by the rectangle
     * of size "d".
     */
    public double maxScale(Dimension d) {
        // The largest pixels-per-bond-length scale at which the bounds box fits in d. For example,
        // d = 400x300 with half sizes 5 and 3 gives min(40, 50) = 40, and 40 * 1.54 = 61.6.
        synchronized (common) {
            double m1 = d.width / (2 * boundsXYRR[2]);
            double m2 = d.height / (2 * boundsXYRR[3]);
            double m = m1 > m2 ? m2 : m1;
            return m * 1.54D;
        }
    }

    public void setCentralized(boolean v) {
        synchronized (common) {
            centralized = v;
            if (v) {
                // Chosen so that updateTransform puts the bounds centre at the image centre: x
                // becomes (trax - bx + rx) * c = W/2 - bx*c. The same holds for y with the sign
                // flipped.
                trax = imageSize.width / (2 * mag0) - boundsXYRR[2];
                tray = imageSize.height / (2 * mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    /** Preliminary bounds calculations.
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false, false);
    }

    /**
     * calcBounds fills the first four slots with centre and half sizes. transformBounds then turns
     * all six slots into two corners in unrotated model space. The scale argument 1/|preTransform
     * scale| removes any zoom kept in the rotation.
     */
    private double[] preCalcBounds(MoleculeGraph m, boolean templ,
                                   boolean issg) {
        double[] bnds = new double[6];
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;
        calcBounds(common, mols, atomSize, common.getBondSpacing(), templ,
                   !issg, bnds, preTransform,
                   1 / Math.abs(preTransform.getScale()), imageSize);
        transformBounds(bnds);
        return bnds;
    }

    /**
     * The corners (x - rx, y + ry) and (x + rx, y - ry) are taken back through the inverse
     * rotation. The result is {x1, y1, z1, x2, y2, z2}, no longer centre and radius.
     */
    private void transformBounds(double[] bnds) {
        DPoint3 p1 = new DPoint3(bnds[0] - bnds[2], bnds[1] + bnds[3], 0.0D);
        DPoint3 p2 = new DPoint3(bnds[0] + bnds[2], bnds[1] - bnds[3], 0.0D);
        invPreTransform.transform(p1);
        bnds[0] = p1.x;
        bnds[1] = p1.y;
        bnds[2] = p1.z;
        invPreTransform.transform(p2);
        bnds[3] = p2.x;
        bnds[4] = p2.y;
        bnds[5] = p2.z;
    }

    /** Returns a rectangle surrounding the current "image". Top-left and
     * bottom-right coordinates calculated as GUI device points.
     */
    public Rectangle getBounds() {
        // The top-left corner (x - rx, y + ry) is mapped to pixels, and the size is twice each
        // half size times mag0, rounded. mag0 leaves out any scale held in preTransform.
        synchronized (common) {
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2],
                             boundsXYRR[1] + boundsXYRR[3], 0.0D);
            return new Rectangle(p.x, p.y,
                                 (int) (2 * boundsXYRR[2] * mag0 + 0.5D),
                                 (int) (2 * boundsXYRR[3] * mag0 + 0.5D));
        }
    }

    /** Returns rectangle surrounding molecules transformed by global
     * transform matrix with scale factor "mag".
     */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        // The molecules are measured directly in screen space by passing transformMatrix as the
        // pre-transform and scaling atsiz by its magnitude, so one font point is in pixels. One
        // pixel is added on every side.
        double[] xyrr = new double[4];
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        calcBounds(common, mols, atomSize * Math.abs(transformMatrix.getScale()), common.getBondSpacing(), false, false, xyrr, transformMatrix, 1.0D, imSize);
        return new Rectangle((int) Math.round(xyrr[0] - xyrr[2] - 1.0D),
                             (int) Math.round(xyrr[1] - xyrr[3] - 1.0D),
                             (int) (2 * xyrr[2] + 0.5D) + 1,
                             (int) (2 * xyrr[3] + 0.5D) + 1);
    }

    /** Returns rectangle surrounding document transformed by global
     * transform matrix with scale factor "mag".
     */
    public Rectangle getBoundsFor(MDocument doc, double mag) {
        Molecule[] mols = doc.getAllMolecules();
        return getBoundsFor(mols, mag);
    }

    /**
     * Gives the data-label box relative to the first line's baseline origin. When fonts are
     * missing it uses 16/12/3 metrics and estimates width as height * length / 3. For example, 3
     * lines of height 16 give a box from y = -15 to y = 39.
     */
    public Rectangle getDataLabelBounds(DataSgroup dsg) {
        int height = 16, asc = 12, desc = 3;
        if (normalFontMetrics != null) {
            height = normalFontMetrics.getHeight();
            asc = normalFontMetrics.getAscent();
            desc = normalFontMetrics.getDescent();
        }

        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();

        double minx = 0;
        double miny = 0 - asc;
        double maxx = minx, maxy = miny;
        // A displayed-line limit of 0 means no limit; otherwise at most that many lines are
        // measured.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            maxy += height;
            int lineWidth;
            if (normalFontMetrics != null) {
                lineWidth = normalFontMetrics.stringWidth(line);
            } else {
                lineWidth = height * line.length() / 3;
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }
        // The descent is added as padding on all four sides.
        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;

        return new Rectangle ((int) minx, (int) miny,
                                     (int) (maxx - minx),
                                     (int) (maxy - miny));
    }

    /** Full update of bounds in respect of one test molecule.
     */
    public void setBoundsFor(Molecule m, boolean istmpl) {
        setBoundsFor(m, istmpl, false);
    }

    /** Full update of bounds in respect of one test molecule.
     */
    public void setBoundsFor(Molecule m, boolean istmpl, boolean inToolbar) {
        // Recomputes the bounds from one molecule, unless the fixed-bounds flag is set or m is
        // null, and then re-applies centring so the translation follows the new box.
        if (!fixbounds && m != null) {
            Molecule[] mols = new Molecule[1];
            mols[0] = m;
            calcBounds(common, mols, atomSize, common.getBondSpacing(),
                       istmpl, inToolbar, true, boundsXYRR, preTransform,
                       1 / Math.abs(preTransform.getScale()), imageSize);
            setCentralized(centralized);
        }
    }

    public void setBoundsFor(Molecule[] mols) {
        // Does nothing for fixed bounds or an empty array; otherwise all molecules share one box.
        if (fixbounds || mols == null || mols.length <= 0) return;
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                   false, true, boundsXYRR, preTransform,
                   1 / Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);
    }

    /** Gently update of bounds according to molecule graph.
     */
    public void setBoundsFor(MoleculeGraph[] moleculeGraph) {
        // Unlike the Molecule overloads, this one ignores the fixed-bounds flag and always
        // replaces the box. fitFragment relies on that.
        if (moleculeGraph == null) return;
        calcBounds(common, moleculeGraph, atomSize, common.getBondSpacing(),
                   false, true, boundsXYRR, preTransform,
                   1 / Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);
    }

    public void setBoundsFor(MDocument doc) {
        if (doc == null) return;
        Molecule[] mols = doc.getAllMolecules();
        // Runs the reaction-arrow step first, so the arrow is already in the document when
        // calcBounds measures its points.
        fixRxnArrows(doc);
        setBoundsFor(mols);
    }

    /**
     * Sets the box directly without re-centring or rebuilding the transform; the caller must do
     * that when needed.
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        boundsXYRR[0] = x;
        boundsXYRR[1] = y;
        boundsXYRR[2] = rx;
        boundsXYRR[3] = ry;
    }

    // -------------------------------------------------------------
    // Accessor methods
    // -------------------------------------------------------------

    public MolPainterCommon getCommon() {
        return common;
    }

    /**
     * Reads the two option bits in 0x600000. When both are 0, the first molecule up the parent
     * chain that has an "anyBondsFromCoords" property decides, and "true" means solid. Otherwise
     * only the value 0x400000 turns solid lines on.
     */
    private void setBondOptions(MoleculeGraph m) {
        int f = common.getDispopts() & 0x600000;
        if (f == 0) {
            anyBondIsSolidLine = false;
            for (CGraph p = m; p != null && p instanceof Molecule;
                 p = p.getParent()) {
                String s = ((Molecule) p)
                           .getProperty("anyBondsFromCoords");

                if (s != null) {
                    anyBondIsSolidLine = s.equals("true");
                    break;
                }
            }
        } else {
            anyBondIsSolidLine = f == 0x400000;
        }
    }

    /**
     * Paints the arrow, then a "+" between each component and its nearest neighbour to the left on
     * the same side of the reaction, and finally a red box around the arrow for an incomplete
     * reaction when error display allows it.
     */
    private void paintReaction(Graphics g, LinePainter lpainter, int style,
                               RxnMolecule rxmol) {
        DPoint3[] ar = rxmol.getReactionArrow();
        DPoint3 p1 = ar[0], p2 = ar[1];

        int type = rxmol.getReactionArrowType();

        // paintArrow moves p1 and p2 to snapped screen positions, and the error box below uses
        // those transformed points.
        paintArrow(g, lpainter, style, p1, p2, type, rxmol.getDocument() == null);

        // Paint plus-signs
        common.setAntialiasing(g, true);

        DPoint3[][] centers = new DPoint3[2][];
        CTransform3D trf = transformMatrix;
        for (int i = 0; i < centers.length; i++) {
            int n = rxmol.getComponentCount(i);
            centers[i] = new DPoint3[n];
            for (int j = 0; j < n; j++) {
                DPoint3 p = rxmol.getCenter(i, j);
                trf.transform(p);
                centers[i][j] = p;
            }
        }

        for (int i = 0; i < centers.length; i++) {
            for (int j = 0; j < centers[i].length; j++) {
                DPoint3 oj = centers[i][j];
                int kmin = -1;
                double rmin = 0.0D;
                for (int k = 0; k < centers[i].length; k++) {
                    if (j == k) continue;
                    DPoint3 ok = centers[i][k];
                    double dx = ok.x - oj.x;
                    double dy = ok.y - oj.y;
                    double dz = ok.z - oj.z;
                    // Only components whose centre is not to the right of oj are candidates, so
                    // each component gets a plus sign on its left side, and the leftmost one gets
                    // none.
                    if (!(dx <= 0)) continue;
                    double r = dx * dx + dy * dy + dz * dz;
                    if (kmin < 0 || r < rmin) {
                        kmin = k;
                        rmin = r;
                    }
                }
                if (kmin >= 0 && bigBoldFont != null) {
                    Molecule mj = rxmol.getComponent(i, j);
                    Molecule mk = rxmol.getComponent(i, kmin);
                    DPoint3 ok = centers[i][kmin];
                    // coordinates of the center of plus-sign
                    double uj = calcUMaxOrMin(oj, ok, mj, 0);
                    double uk = calcUMaxOrMin(oj, ok, mk, 1);
                    double u = (uj + uk) / 2.0D;
                    double x = oj.x + u * (ok.x - oj.x);
                    double y = oj.y + u * (ok.y - oj.y);

                    int w = bigBoldFontMetrics.stringWidth("+");
                    int h = bigBoldFontMetrics.getHeight();
                    g.setFont(bigBoldFont);
                    // The sign is centred horizontally on its width, and its baseline is 7/24 of
                    // the font height below the computed point.
                    TextGraphics.drawString(g, "+", x - w / 2, y + 7 * h / 24, getTextScale());
                }
            }
        }

        common.setAntialiasing(g, false);

        // Paint "Invalid arrow" rectangle
        if (rxmol != null
                && common.isReactionErrorVisible()
                && common.isErrorVisible()
                && rxmol.isIncompleteReaction()) {

            double x1, x2, y1, y2;

            if (p1.x < p2.x) {
                x1 = p1.x;
                x2 = p2.x;
            } else {
                x1 = p2.x;
                x2 = p1.x;
            }
            if (p1.y < p2.y) {
                y1 = p1.y;
                y2 = p2.y;
            } else {
                y1 = p2.y;
                y2 = p1.y;
            }

            // The box grows on every side by 20% of the arrow's bounding diagonal. For a
            // horizontal arrow 100 pixels long, that is 20 pixels each way.
            double w = x2 - x1, h = y2 - y1;
            double d = 0.2D * Math.sqrt(w * w + h * h);
            x1 -= d;
            x2 += d;
            y1 -= d;
            y2 += d;

            g.setColor(Color.red);
            lpainter.drawLine(g, x1, y1, 0.0D, x1, y2, 0.0D, null, false);
            lpainter.drawLine(g, x1, y2, 0.0D, x2, y2, 0.0D, null, false);
            lpainter.drawLine(g, x2, y2, 0.0D, x2, y1, 0.0D, null, false);
            lpainter.drawLine(g, x2, y1, 0.0D, x1, y1, 0.0D, null, false);
        }

        // Antialiasing is left on when this method returns.
        common.setAntialiasing(g, true);
    }

    /**
     * Projects each atom of m onto the line from o1 to o2, scaled so that o1 is 0 and o2 is 1.
     * type 0 returns the largest value and type 1 the smallest, by flipping the sign before and
     * after the maximum. Coinciding centres return 0.
     */
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2,
                                 Molecule m, int type) {
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d == 0.0D) {
            return 0.0D;
        }

        double fx = dx / d / d, fy = dy / d / d, fz = dz / d / d;

        double umax = 0.0D;
        double sign = 1 - 2 * type;
        int n = 0;
        CTransform3D trf = transformMatrix;
        for (int k = m.getAtomCount() - 1; k >= 0; k--) {
            DPoint3 p = m.getAtom(k).getLocation();
            trf.transform(p);
            double u = sign * (fx * (p.x - o1.x) + fy * (p.y - o1.y) +
                               fz * (p.z - o1.z));
            if (n == 0 || u > umax) {
                umax = u;
            }
            n++;
        }
        umax *= sign;
        return umax;
    }

    /**
     * Brackets are drawn only for groups whose brackets are visible. Data groups always get their
     * text, and m is shared scratch space for the bounds code.
     */
    private void paintSgroupBrackets(Graphics g, Molecule mm) {
        int nsg = mm.getSgroupCount();
        if (nsg > 0) {
            SelectionMolecule m = new SelectionMolecule();
            g.setColor(common.getForeground());

            for (int i = 0; i < nsg; i++) {
                Sgroup sg = mm.getSgroup(i);
                sg.getType();
                if (sg.isBracketVisible()) {
                    paintSgroupBrackets(g, sg, mm, m, false);
                }

                // data of TYPE_DAT groups
                if (sg instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sg, m);
                }
            }
        }
    }

    /**
     * Detached data is drawn once at its absolute position. Attached data is drawn at each atom's
     * model position. loc is reused because drawDataSgroupData transforms it in place.
     */
    private void paintDataSgroup(Graphics g, DataSgroup dsg, MoleculeGraph m) {
        if (dsg.isDataDetached()) {
            DPoint3 loc = dsg.getAbsoluteXY();
            drawDataSgroupData(g, loc, dsg);
        } else {
            DPoint3 loc = new DPoint3(dsg.getX(), dsg.getY(), 0.0D);
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                loc.x = atom.getX();
                loc.y = atom.getY();
                drawDataSgroupData(g, loc, dsg);
            }
        }
    }

    /**
     * Each shown line is drawn one font height below the previous one, starting at the screen
     * position of loc. A displayed-line count of 0 shows every line; for example, 5 lines with a
     * limit of 2 show 2.
     */
    private void drawDataSgroupData(Graphics g, DPoint3 loc, DataSgroup dsg) {
        Font originalFont = g.getFont();
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        int height = normalFontMetrics.getHeight();
        calcGP(loc);
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            TextGraphics.drawString(g, line, loc.x, loc.y, getTextScale());
            loc.y += height;
        }
        g.setFont(originalFont);
    }

    /**
     * Returns null for a collapsed superatom. Otherwise it returns the screen corners of the
     * group's atoms. A leaf group is widened by 5 pixels on each side, except for SRU and multiple
     * groups. With child groups, the box also takes in each expanded child's box, grown for its
     * subscript and superscript.
     */
    private Point[] preCalcBoundsOfSgroupFromChildren(Graphics g,
            MoleculeGraph m,
            Sgroup sg,
            boolean templ) {
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup) sg;
            if (!ssg.isExpanded()) {
                return null;
            }
        }
        double[] bnds = preCalcBoundsOfSgroup(m, sg, templ);
        Point[] p = new Point[2];
        p[0] = calcGP(bnds[0], bnds[1], bnds[2]);
        p[1] = calcGP(bnds[3], bnds[4], bnds[5]);
        // SRU and multiple groups get no extra horizontal padding.
        if (sg.getChildSgroupCount() == 0) {
            if ((sg.getType() != Sgroup.ST_SRU) && (sg.getType() != Sgroup.ST_MULTIPLE)) {
                p[0].x -= 5;
                p[1].x += 5;
            }
        } else {
            for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
                Sgroup csg = sg.getChildSgroup(i);
                if (!(csg instanceof SuperatomSgroup)
                        || ((SuperatomSgroup) csg).isExpanded()) {
                    Point[] childBnds =
                            preCalcBoundsOfSgroupFromChildren(g, m, csg, templ);
                    if (smallFont != null) {
                        g.setFont(smallFont);
                        Rectangle subScriptBounds =
                                getTextBounds(g, normalFont, normalFontMetrics,
                                italicFont, italicFontMetrics, smallFont, smallFontMetrics,
                                SimpleTeX.convertShort2TeX(csg.getSubscript(), 0));
                        Rectangle2D superScriptBounds =
                                smallFontMetrics.getStringBounds(csg.getSuperscript(), g);
                        childBnds[1].x += Math.max(subScriptBounds.getWidth(), superScriptBounds.getWidth());
                        childBnds[0].y -= superScriptBounds.getHeight();
                        childBnds[1].y += subScriptBounds.getHeight();
                    }
                    if ((csg.getType() != Sgroup.ST_SRU)
                            && (csg.getType() != Sgroup.ST_MULTIPLE)) {
                        childBnds[0].x -= 5;
                        childBnds[1].x += 5;
                    }
                    if (p == null) {
                        p = childBnds;
                    } else {
                        p[0].x = Math.min(p[0].x, childBnds[0].x);
                        p[0].y = Math.min(p[0].y, childBnds[0].y);
                        p[1].x = Math.max(p[1].x, childBnds[1].x);
                        p[1].y = Math.max(p[1].y, childBnds[1].y);
                    }
                }
            }
        }
        return p;
    }

    private void paintSgroupBrackets(Graphics g,
            Sgroup sg,
            MoleculeGraph mol,
            MoleculeGraph m,
            boolean templ) {
        if (!sg.hasBrackets()) {
            return;
        }
        Point[] p = preCalcBoundsOfSgroupFromChildren(g, m, sg, templ);
        if (p == null) {
            return;
        }

        // The bracket arms are half an atom size long in pixels; for example, atom size 0.4 at
        // scale 30 gives round(3.9) = 4.
        int dx = (int) Math.round(atomSize * imageSize.scale / 1.54 * 0.5);
        int x1 = p[0].x - 2;
        int y1 = p[0].y - 1;
        int x2 = p[1].x + 1;
        int y2 = p[1].y + 1;

        gDrawLine(g, x1 + dx, y1, x1, y1);
        gDrawLine(g, x1, y1, x1, y2);
        gDrawLine(g, x1, y2, x1 + dx, y2);
        gDrawLine(g, x2 - dx, y1, x2, y1);
        gDrawLine(g, x2, y1, x2, y2);
        gDrawLine(g, x2, y2, x2 - dx, y2);
        if (smallFont != null) {
            g.setFont(smallFont);
            String s = sg.getSuperscript();
            // Superatoms never show a superscript. Other groups show it top-right of the closing
            // bracket, and the subscript goes bottom-right after conversion to TeX.
            if (!(sg instanceof SuperatomSgroup) && s.length() != 0) {
                beldetia.marvin.paint.internal.TextGraphics.drawString(g, s,
                        (double) (x2 + 1),
                        (double) (y1 + smallFontMetrics.getAscent()),
                        getTextScale());
            }
            drawText(g, normalFont, normalFontMetrics, italicFont,
                    italicFontMetrics, smallFont, smallFontMetrics, x2 + 1,
                    y2 - 1 - normalFontMetrics.getAscent(), 0, null,
                    SimpleTeX.convertShort2TeX(sg.getSubscript(), 0));
        }
    }

    /**
     * Empties m and refills it with the group's atoms before measuring, so the caller must pass a
     * scratch graph whose contents may be lost. The scale is 1.0, unlike preCalcBounds, so any
     * zoom in preTransform is kept.
     */
    private double[] preCalcBoundsOfSgroup(MoleculeGraph m,
            Sgroup sg,
            boolean templ) {
        m.removeAll();
        for (int j = 0; j < sg.getAtomCount(); ++j) {
            MolAtom a = sg.getAtom(j);
            m.add(a);
        }
        double[] bnds = new double[6];
        MoleculeGraph[] mols = new MoleculeGraph[1];
        mols[0] = m;
        calcBounds(common,
                mols,
                atomSize,
                common.getBondSpacing(),
                templ,
                false,
                bnds,
                preTransform,
                1.0d,
                imageSize);
        transformBounds(bnds);
        return bnds;
    }

    /**
     * Paints each object in array order. Bonds, atoms, incipient bonds and graph-level decorations
     * are painted by this class. Other objects paint themselves and may leave antialiasing in any
     * state, so it is switched on again before the next chemical object. Attachment-point labels
     * are drawn last, over everything else.
     */
    private void paintObjects(Graphics g,
            LinePainter lpainter,
            int nobjs,
            Object[] objs,
            MoleculeGraph umol,
            MoleculeGraph molg,
            RgMoleculeGraphIface rgmol,
            boolean[][] showChiral,
            boolean is3d,
            MDocument doc,
            Vector incipientBonds) {
        MObject focusedMObject = doc != null ? doc.getFocus() : null;
        MObject draggedMObject = doc != null ? doc.getDraggedObject() : null;
        int mobjflags = common.getDispQuality() > 0 ? 1 : 0;
        StringBuffer sbuf = common.tmpStringBuffer;
        sbuf.setLength(0);
        atomMinx = Integer.MAX_VALUE;
        atomMiny = Integer.MAX_VALUE;
        Font font0 = g.getFont();
        double[] bwght = common.tmpBondWeights;
        ringColors.clear();
        Vector attachpts = common.tmpAttachpts;
        common.setAntialiasing(g, true);
        boolean antialias_on = true;
        // Bond options and the labeller are set once from the whole graph, because every object in
        // this paint belongs to it.
        setBondOptions(molg); // common to all objects
        AtomLabeller alabeller = new AtomLabeller(common);
        alabeller.setMol(umol); // common to all objects

        for (int i = 0; i < nobjs; i++) {
            Object obj = objs[i];
            if (obj instanceof MolBond) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintBond(g, lpainter, objs, i, umol, alabeller, sbuf, doc);
            } else if (obj instanceof MolAtom) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintAtom(g,
                        lpainter,
                        (MolAtom) obj,
                        umol,
                        molg,
                        rgmol,
                        showChiral,
                        is3d,
                        alabeller,
                        attachpts,
                        bwght,
                        doc);
            } else if (obj instanceof MolAtom[]) {
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintIncipientBond(g, lpainter, (MolAtom[]) obj, doc);
            } else if (obj instanceof MoleculeGraph) {
                // A graph entry triggers the R-group, S-group and reaction decorations; the cast
                // assumes it is a Molecule.
                Molecule m = (Molecule) obj;
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintRgSgRxn(g, lpainter, m);
            } else if (obj instanceof MObject) {
                MObject o = (MObject) obj;
                // Clears the focus bit left over from the previous object before testing this one.
                mobjflags &= ~2;
                if (doc.getFocus() == o) {
                    mobjflags |= 2;
                }
                Color c = o.getColor();
                if (c == null) {
                    c = common.getForeground();
                }
                // An object is highlighted when the document highlights it, when it has focus, or
                // when it is being dragged or is a parent of the dragged object.
                boolean highlighted = doc.isHighlighted(o) || o == focusedMObject
                        || o == draggedMObject || (draggedMObject != null && draggedMObject.isChildOf(o));
                // The reaction arrow is drawn by this class with the reaction's arrow type instead
                // of the object's own paint. The arrow object still paints its end-point
                // highlights.
                if (isReactionArrow(molg, o)) {
                    RxnMolecule rxmol = (RxnMolecule) (molg instanceof RgMolecule ? ((RgMolecule) molg).getRoot() : molg);
                    MPolyline arrow = (MPolyline) rxmol.getItsArrow();
                    MPoint[] arrowPoints = arrow.getPoints();
                    Color arrowColor = arrow.isSelected() ? common.getSelectionColor() : common.getForeground();
                    Color pointColor = highlighted ? common.getAtomHighlightColor() : null;
                    int style = common.getDispopts() & 0xe0000;
                    paintArrow(g, lpainter, style, arrowPoints[0].getLocation(), arrowPoints[1].getLocation(), rxmol.getReactionArrowType(), arrowColor, pointColor);
                    arrow.paintEndPointHilights(g, transformMatrix, mobjflags, c, common.getSelectionColor(), highlighted ? common.getAtomHighlightColor() : null);
                } else {
                    Color highlightColor = o instanceof MTextBox ? common.getTextBoxColor() : common.getAtomHighlightColor();
                    o.paint(g, transformMatrix, mobjflags, c,
                            common.getSelectionColor(),
                            highlighted ? highlightColor : null);
                }
                antialias_on = false;
            }
        }
        if (!antialias_on) {
            common.setAntialiasing(g, true);
            antialias_on = true;
        }
        // Attachment points gathered by paintAtom are labelled here. Each label is pushed off the
        // atom, away from its bonds, by prepareDrawAttach.
        if (attachpts.size() != 0 && normalFont != null) {
            g.setColor(common.getForeground());
            g.setFont(normalFont);
            FontMetrics bfm = boldFontMetrics;
            for (int i = attachpts.size() - 1; i >= 0; --i) {
                MolAtom atom = (MolAtom) attachpts.elementAt(i);
                DPoint3 p = (DPoint3) screenCoords[umol.indexOf(atom)].clone();
                String s = prepareDrawAttach(atom,
                        preTransform,
                        imageSize.scale,
                        p,
                        bwght);
                // Centres the text horizontally on the shifted point and vertically between ascent
                // and descent.
                double x = p.x - 0.5 * bfm.stringWidth(s);
                int asc = bfm.getAscent();
                double y = p.y + (asc - 0.5 * (asc + bfm.getDescent()));
                TextGraphics.drawString(g, s, x, y, getTextScale());
            }
        }

        g.setFont(font0);
        ringColors.clear();
        attachpts.removeAllElements();
        common.setAntialiasing(g, false);
    }

    /**
     * Transforms p1 and p2 to screen coordinates in place. The arrow is marked as front only in
     * style 262144, when p2 is nearer than p1.
     */
    public void paintArrow(Graphics g, LinePainter lpainter, int style, DPoint3 p1, DPoint3 p2, int type, Color selectionColor, Color hilightColor) {
        CTransform3D trf = transformMatrix;
        trf.transform(p1);
        trf.transform(p2);
        boolean front = style == 262144 && p2.z < p1.z;
        g.setColor(common.getForeground());
        lpainter.drawArrow(g, p1, p2, front, type);
    }

    /**
     * Transforms the end points, then turns the arrow about its midpoint to the nearest multiple
     * of 15 degrees without changing its length; for example, 40 degrees becomes 45. It is drawn
     * only when the reaction has no document, because otherwise the document's arrow object is
     * painted in paintObjects.
     */
    private void paintArrow(Graphics g, LinePainter lpainter, int style, DPoint3 p1, DPoint3 p2, int type, boolean rxnMissingDocument) {
        CTransform3D trf = transformMatrix;
        trf.transform(p1);
        trf.transform(p2);
        double rx = p2.x - p1.x;
        double ry = p2.y - p1.y;
        double rxy = Math.sqrt(rx * rx + ry * ry);
        double phi = Math.atan2(ry, rx);
        double df = Math.PI / 12.0; // 15 deg
        phi = Math.round(phi / df) * df;
        rx = rxy * Math.cos(phi);
        ry = rxy * Math.sin(phi);
        double x0 = (p1.x + p2.x) / 2.0;
        double y0 = (p1.y + p2.y) / 2.0;
        p1.x = x0 - rx / 2.0;
        p1.y = y0 - ry / 2.0;
        p2.x = x0 + rx / 2.0;
        p2.y = y0 + ry / 2.0;
        boolean front = style == 262144 && p2.z < p1.z;
        g.setColor(common.getForeground());
        if (rxnMissingDocument) {
            lpainter.drawArrow(g, p1, p2, front, type);
        }
    }

    private static boolean isReactionArrow(MoleculeGraph molg, MObject o) {
        boolean isRxnArrow = false;
        MoleculeGraph m = molg instanceof RgMolecule ? ((RgMolecule) molg).getRoot() : molg;
        if (m instanceof RxnMolecule) {
            MPolyline arrow = (MPolyline) ((RxnMolecule) m).getItsArrow();
            isRxnArrow = o instanceof MPolyline && o == arrow || o instanceof MPoint && o.isChildOf(arrow);
        }
        return isRxnArrow;
    }

    /**
     * Paints a dashed bond between the given atoms
     * @param g      Graphics context
     * @param atoms  array of atoms, array length must be two!
     * @param doc    document
     */
    public void paintIncipientBond(Graphics g,
            MolAtom[] atoms,
            MDocument doc) {
        LinePainter lpainter = new LinePainter(common,
                getLineThickness(), getLineThicknessAsInt());
        paintIncipientBond(g, lpainter, atoms, doc);
    }

    /**
     * Draws a dashed line from the first to the second atom. When both atoms are selected it uses
     * the selection colour. Otherwise the shades come from the first atom and the end colours from
     * both atoms, and the end colours are cleared afterwards so later lines are not tinted.
     */
    private void paintIncipientBond(Graphics g,
            LinePainter lpainter,
            MolAtom[] atoms,
            MDocument doc) {
        MolAtom a1 = atoms[0];
        MolAtom a2 = atoms[1];
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        calcGP(p1);
        calcGP(p2);
        Shades shades;
        if (a1.isSelected() && a2.isSelected()) {
            shades = new Shades(common.getSelectionColor());
            g.setColor(common.getSelectionColor());
            lpainter.setEndColors(null, null);
        } else {
            shades = common.getShades(atoms[0], doc);
            lpainter.setEndColors(common.getColor(a1, doc), common.getColor(a2, doc));
        }
        lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                8, 3, g, shades);
        lpainter.setEndColors(null, null);
    }

    /**
     * Picks the mark from the attachment code: 1 gives "*", 2 gives "*\"", 3 gives "* *'" and
     * anything else "*?". Then it moves p half a scale unit along the reversed bond-weight vector,
     * away from the bonds. For example, weight (1, 0, 0) at scale 30 moves p 15 units to the left.
     */
    private static String prepareDrawAttach(MolAtom a,
            CTransform3D t,
            double scale,
            DPoint3 p,
            double[] bwght) {
        String s = "*?";
        switch (a.getAttach()) {
            case 1:
                s = "*";
                break;
            case 2:
                s = "*\"";
                break;
            case 3:
                s = "* *'";
                break;
        }
        a.bondweights(bwght, t);
        double r = Math.sqrt(bwght[0] * bwght[0]
                + bwght[1] * bwght[1]
                + bwght[2] * bwght[2]);
        // A near-zero bond weight, as for an atom without bonds, gets the fixed direction (0,
        // -0.5*scale). Because y is subtracted below, p moves by +0.5*scale in y.
        if (r <= 0.0015400000000000001) {
            bwght[0] = 0.0;
            bwght[1] = -0.5 * scale;
            bwght[2] = 0.0;
        } else {
            double c = -0.5 * scale / r;
            bwght[0] *= c;
            bwght[1] *= c;
            bwght[2] *= c;
        }
        p.x += bwght[0];
        p.y -= bwght[1];
        return s;
    }

    /**
     * Calculates the bounds of the molecule
     * including rgroup labels.
     *
     * @param common        molpainter common
     * @param mols          molecules
     * @param atsiz         the atom size
     * @param bw            bond spacing
     * @param templ         template mode
     * @param enlargeFor3dRot  enlarge to contain all points during 3D rotation
     * @param xyrr          RESULT array (x, y) center of the box, (x,y) the half size of the box
     * @param pretrf        CTransform3D to apply before further transformations
     * @param scale         resulting image bb scaling
     * @param imSize        size of the resulting image without transformations
     *                      @see MolImageSize class
     */
    private static void calcBounds(MolPainterCommon common,
            MoleculeGraph[] mols,
            double atsiz,
            double bw,
            boolean templ,
            boolean enlargeFor3dRot,  // enlarge to contain all points during 3D rotation
            double[] xyrr,   // (x, y) center of the box, (x,y) the half size of the box
            CTransform3D pretrf,
            double scale,
            MolImageSize imSize) {
        // Same measurement with the toolbar size reduction switched off.
        calcBounds(common,
                mols,
                atsiz,
                bw,
                templ,
                false,
                enlargeFor3dRot,
                xyrr,
                pretrf,
                scale,
                imSize);
    }

    /**
     * Calculates the bounds of the molecule
     * including rgroup labels.
     *
     * @param mols         molecules
     * @param atsiz        atom size
     * @param bw            bond spacing
     * @param templ         template mode
     * @param inToolbar     decrease size, used in painting toolbar
     * @param enlargeFor3dRot  enlarge to contain all points during 3D rotation
     * @param xyrr          RESULT array (x,y) center of the box, (x,y) the half size of the box
     * @param pretrf        CTransform3D to apply before further transformations
     */
    private static void calcBounds(MolPainterCommon common,
            MoleculeGraph[] mols,
            double atsiz,
            double bw,
            boolean templ,
            boolean inToolbar,
            boolean enlargeFor3dRot,
            double[] xyrr,
            CTransform3D pretrf,
            double scale,
            MolImageSize imSize) {
        common.getDispopts();
        // Both atom units are turned into model units by the 1.54 factor. onept then means model
        // units per font point at a 12-point reference; for example, atom size 0.4 gives 0.616 /
        // 12, about 0.051.
        double[] xyminm = new double[4]; // bounding box for text and lines (excluding atoms)
        xyminm[0] = Double.MAX_VALUE;
        xyminm[1] = Double.MAX_VALUE;
        xyminm[2] = -Double.MAX_VALUE;
        xyminm[3] = -Double.MAX_VALUE;
        atsiz *= 1.54;
        bw *= 1.54;

        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
        tk.getFontMetrics(common.getBaseLabelFont());

        int[] lcenter = new int[7];
        DPoint3 tmpPoint = new DPoint3();
        double onept = atsiz / 12.0; // size of one point
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;
        double h = ascent + descent;
        double maxascent;
        double maxdescent;
        // Template mode leaves room only for the plain font. Otherwise 1.5 times the small-font
        // ascent is kept above and half of it plus the descent below for superscripts and
        // subscripts, but never less than the plain font needs.
        if (templ) {
            maxascent = ascent;
            maxdescent = descent;
        } else {
            maxascent = sfm.getAscent() * onept * 3.0 / 2.0;
            maxdescent = (sfm.getAscent() / 2 + sfm.getDescent()) * onept;
        }
        if (ascent > maxascent) {
            maxascent = ascent;
        }
        if (descent > maxdescent) {
            maxdescent = descent;
        }

        double[] bwght = new double[3]; // bond weight cache
        DPoint3 p = new DPoint3();
        double[] sgds = new double[4]; // text and lines bbox extension for s-groups
        AtomLabeller alabeller = new AtomLabeller(common);
        // Each molecule grows the same box, and so do the objects of its document, such as arrows.
        // Several molecules of one document measure that document more than once, which never
        // changes the result.
        for (int imol = 0; imol < mols.length; imol++) {
            MoleculeGraph graph = mols[imol];
            alabeller.setMol(graph);
            calcMolBounds(graph, onept, xyminm, h, templ,
                    enlargeFor3dRot, common, alabeller, p,
                    pretrf, lcenter, bw, bwght, tmpPoint, maxascent,
                    sgds, maxdescent, imSize);
            MDocument doc = graph.getDocument();
            if (doc != null) {
                calcDocBounds(doc, xyminm, pretrf, onept);
            }
        }
        // Registry text is measured for the first molecule only. With nothing else measured, the
        // box runs from the origin to the text's extent. Otherwise one ascent of room is added at
        // the top.
        String[] s = mols != null && mols.length != 0  ? decodeRegno(mols[0]) : null;
        if (s != null) {
            if (xyminm[0] == Double.MAX_VALUE) {
                xyminm[0] = Math.min(xyminm[0], 0.0);
                for (int i = 0; i < s.length; i++) {
                    xyminm[2] = Math.max(xyminm[2], onept * rfm.stringWidth(s[i]));
                }
                xyminm[1] = Math.min(xyminm[1], onept * rfm.getDescent());
                xyminm[3] = Math.max(xyminm[3], onept * (rfm.getAscent() + rfm.getHeight() * (s.length - 1)));
            } else {
                xyminm[3] += onept * rfm.getAscent();
            }
        }
        // The S-group extension comes from calcMolBounds; only its width part is a maximum over
        // groups, and the other parts keep the last group's values.
        xyminm[0] += sgds[0];
        xyminm[2] += sgds[2];
        xyminm[1] += sgds[3];
        xyminm[3] += sgds[1];
        // An inverted box means nothing was measured, so it collapses to a zero box at the origin
        // before the margin is added.
        if (xyminm[0] > xyminm[2] || xyminm[1] > xyminm[3]) {
            xyminm[0] = 0.0;
            xyminm[1] = 0.0;
            xyminm[2] = 0.0;
            xyminm[3] = 0.0;
        }
        // a bit whitespace
        xyminm[0] -= onept;
        xyminm[2] += onept;
        xyminm[1] -= onept;
        xyminm[3] += onept;
        // calculate sizes .....
        double xcenter = (xyminm[2] + xyminm[0]) / 2.0;
        double ycenter = (xyminm[3] + xyminm[1]) / 2.0;
        xyrr[0] = xcenter;
        xyrr[1] = ycenter;
        // Half sizes are scaled by scale, while the centre is not, so callers can express the size
        // in another unit.
        xyrr[2] = 0.5 * scale * (xyminm[2] - xyminm[0]);
        xyrr[3] = 0.5 * scale * (xyminm[3] - xyminm[1]);
        if (templ && inToolbar) {
            xyrr[2] -= 3.5 * onept;
            xyrr[3] -= 3.5 * onept;
        }
        // A box with both half sizes near zero becomes a unit box at the origin with half sizes
        // 0.5. A single tiny half size is raised to 0.00005, so maxScale and setCentralized never
        // divide by zero.
        if (xyrr[2] < 0.00005) {
            if (xyrr[3] < 0.00005) {
                xyrr[1] = 0.0;
                xyrr[0] = 0.0;
                xyrr[3] = 0.5;
                xyrr[2] = 0.5;
            } else {
                xyrr[2] = 0.00005;
            }
        }
        if (xyrr[3] < 0.00005) {
            xyrr[3] = 0.00005;
        }
    }

    private static void calcMolBounds(MoleculeGraph graph,
                                      double onept, double[] xyminm, // min x,y, max x,y
                                      double h,
                                      boolean templ,
                                      boolean enlargeFor3dRot, // increase width for rotation
                                      // for calculations
                                      MolPainterCommon common,
                                      AtomLabeller alabeller,

                                      DPoint3 p,
                                      CTransform3D pretrf,
                                      int[] lcenter, // at end lcenter[2] = vertical offs. dir.
                                      double bw,
                                      double[] bwght,
                                      DPoint3 tmpPoint,
                                      double maxascent,
                                      double[] sgds, // sgroup drawing settings
                                      double maxdescent,
                                      MolImageSize imSize ) {
        // Measures one graph into xyminm using base font metrics. It first sets S-group and
        // R-group label extents, then picks the root or the union to measure, then widens the box
        // per atom for the symbol, labels, radical, attachment mark, R-group label and
        // absolute-stereo text.
        int dispopts = common.getDispopts();
        Toolkit tk = Toolkit.getDefaultToolkit();
        // ===============================================
        // primary fonts
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics ifm = tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
        FontMetrics bfm = tk.getFontMetrics(common.getBaseBoldFont());
        double thickness = getLineThickness(1.0,
                common.getWireThickness(),common.getStickThickness(),dispopts);
        // ===============================================
        // font-metrics
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;
        // ===============================================
        Vector rgdef = new Vector();
        if(graph instanceof Molecule) {
            Molecule mol = (Molecule) graph;
            // sgroups -------------------------------------------------------------
            for(int i = 0; i<mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if(sg.getType()==Sgroup.ST_SUPERATOM)
                    continue;
                
                // default
                sgds[1] = onept * (bfm.getHeight() + 1); //topext >= topy
                sgds[3] = - onept * (sfm.getDescent() + 1); //bottomext >= bottomy
                sgds[0] = -7 * onept;
                
                String sup = sg.getSuperscript();
                String sub = sg.getSubscript();
                int wsup = sfm.stringWidth(sup);
                int wsub = bfm.stringWidth(sub);

                int ws = (wsup > wsub?wsup:wsub);
                double d = onept * (7+ws);  // 7 is just simple x shift
                if(d > sgds[2]) 
                    sgds[2] = d;
            }            
            // rgroups -------------------------------------------------------------
            if(mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) mol;
                int rgcount = rgmol.getRgroupCount();
                int members = 0;
                for(int k=0; k<rgcount; k++) {
                    if((dispopts & 0x4000000) == 0)
                        members = 0;
                    else
                        members = rgmol.getRgroupMemberCount(k);
                    for(int l=0; l<members; l++) {
                        rgdef.addElement(rgmol.getRgroupMemberG(k,l));
                        rgdef.addElement(new Integer(rgmol.getRgroupId(k)));
                    }
                }
            }
            // select mol to be calculated -----------------------------------------
            if((mol instanceof RgMoleculeGraphIface) && ((dispopts & 0x4000000)==0))
                graph = ((RgMoleculeGraphIface) mol).getRootG();
            else
                graph = mol.getGraphUnion();
        }
        // label height, none for a single atom
        h = (graph.isAtom()?0:(ascent + descent));

        DPoint3 center = graph.calcCenter();
        int dim = getDim(graph,dispopts);
        for(int i = 0; i<graph.getNodeCount(); i++) {
            MolAtom atom = graph.getAtom(i);
            
            // lcenter is cleared per atom because getAtomSymbol and findAtomSymbol fill it in.
            for(int j = 0; j<lcenter.length; lcenter[j++]=0);
            double rgw = 0; // r-group label width
            // The search moves through the pairs two slots at a time and stops at the first member
            // that contains the atom. The "Rn = " width plus twice the line thickness reserves
            // room on the left.
            if(!rgdef.isEmpty()) {
                int g=0;
                int rgindex;
                for(rgindex=-1;
                    (g<rgdef.size()) && (rgdef.elementAt(g) instanceof Molecule) &&
                        (rgindex == -1);
                    g+=2)
                    rgindex = ((Molecule)rgdef.elementAt(g)).indexOf(atom)!=-1?((Integer)rgdef.elementAt(g+1)).intValue():-1;
                if(rgindex!=-1) {
                    String rgs = "R"+rgindex+" = ";
                    rgw = onept * (rfm.stringWidth(rgs)  &65535);
                    rgw += 2*thickness;
                }
            }
            double radw = 0;
            int radn = atom.getRadical();
            // A radical adds the width of the radical character plus twice the line thickness on
            // the side it is drawn.
            if(radn > 0) {
                char radicalChar = MolAtom.RADICAL_CHAR;
                radw = onept * (rfm.charWidth(radicalChar) & 65535);
                radw += 2 * thickness;
            }

            //calc screen p of atom -----------------------------------------------
            atom.getLocation(p);            
            pretrf.transform(p);
            
            // attach-------------------------------------------------------------
            double stw = 0.0d; // st = attach-width (add left and right)
            // The attachment mark is placed on a copy of p so that p stays on the atom. Twice its
            // width is reserved.
            if(atom.getAttach()!=0 && isAttachVisible(atom,common)) {
                DPoint3 pp = (DPoint3) p.clone();
                String st = prepareDrawAttach(atom, pretrf, imSize.scale, pp, bwght);
                stw = 2 * onept * (bfm.stringWidth(st) & 65535);
            }
            // ---------------------------------------------------------------------
            
            // atom set font                
            MDocument doc = graph.getDocument();
            Font newFont = common.getAtomSetFont(atom.getSetSeq(),doc);
            Font itf = null, sf = null;
            // An atom-set font other than the base font replaces the metrics used to measure this
            // atom's text.
            if(newFont != null && !newFont.equals(common.getBaseFont())) {
                // update the fonts with the size specified
                double n = newFont.getSize();
                itf = FontMaker.makeFont(Font.ITALIC, (int)n, newFont);
                sf = FontMaker.makeFont(newFont.getStyle(), (int)n, newFont);

                rfm = tk.getFontMetrics(newFont);
                ifm = tk.getFontMetrics(itf);
                sfm = tk.getFontMetrics(sf);

                ascent = rfm.getAscent() * onept;
                descent = rfm.getDescent() * onept;
                maxascent = (sfm.getAscent() * onept * 3.0)/2.0;// for superscripts
                maxdescent= (sfm.getAscent()/2 + sfm.getDescent()) * onept;
                if(ascent > maxascent) maxascent = ascent;
                if(descent > maxdescent) maxdescent = descent;
            }
            
            int nb = countVisibleBonds(atom,common);
            int labelit = alabeller.getLabelVisibility(atom, nb, graph.getDim() );
            labelit = 5;
            boolean hydrit = !templ && atom.getImplicitHcount()>0 && (labelit & 4)!=0;

            // getAtomSymbol may fill lcenter. When it reports no focus character, findAtomSymbol
            // locates the element symbol in the string.
            String s = getAtomSymbol(atom,hydrit,false,dispopts, lcenter, pretrf);

            if(!(lcenter[0]>0 || lcenter[1]>0))
                findAtomSymbol(atom,s,lcenter);
            int vertdir = lcenter[2];
            // When the atom gets no label, its width counts as the bond spacing, so bare carbons
            // still take some room.
            double w = bw;

            int wl = 0; // atom-label width
            lcenter[5]=-1;
            double sldy = 0;
            double relx = 0; // x offset to
            // change base pont painted on Graphics
            bondweights(atom, bwght, s, pretrf);
            // In template mode, carbon atoms are not measured for labels.
            if(!templ || atom.getAtno() != 6) {
                int atomIndex = graph.indexOf(atom);
                String sel = alabeller.getLabels(atom, atomIndex);                    
                TextGraphics txtg = new TextGraphics(s, lcenter);
                boolean hasRightNameLabel = (atom instanceof SgroupAtom &&
                                              ((SgroupAtom)atom).hasAlternativeName() &&
                                              ((SgroupAtom)atom).getRightName() != null);
                // draw returns the width in the low 16 bits and the extra height in the high bits.
                // For example, (3 << 16) | 40 gives w = 40 points and sldy = 3 points.
                int sldim =
                    txtg.draw(0, 0, 0, null, null, 1, newFont,
                              rfm, itf, ifm, sf, sfm, lcenter, hasRightNameLabel );
                w = onept * (sldim & 65535);
                sldy = onept * (sldim>>16);
                
                if(!sel.equals("")) {
                    txtg = new TextGraphics(sel, null);
                    int seldim = 
                        txtg.draw(0,0,0, null,null, 1,
                                  common.getBaseFont(), rfm,
                                  common.getBaseItalicFont(), ifm,
                                  common.getBaseSmallFont(), sfm,
                                  null, hasRightNameLabel );
                    // Extra labels are placed through getLabelsP, like in painting. Their x offset
                    // moves the box, and twice their y offset adds height.
                    wl = seldim  & 65535;
                    int[] dims = {wl, 0};
                    Point pl = getLabelsP(atom, 0, 0, (int)Math.ceil(w), dims,
                                          null, null, sfm, rfm, 0);
                    relx += onept * pl.x;
                    sldy += onept * 2 * Math.abs(pl.y);
                }
            }
            // Centres the focused character span, which starts at lcenter[5] and is lcenter[6]
            // points wide, on the atom. For example, lcenter[5] = 0 and lcenter[6] = 8 shift the
            // box 4 points left. Bracketed symbols are not shifted.
            if(!(lcenter[5]<0 || lcenter[6]<=0) && s.charAt(0)!='[') {
                if(atom instanceof SgroupAtom) {
                    SgroupAtom sa = (SgroupAtom)atom;
                    int k = sa.getLabelCenter();
                    if(k==0 && !sa.hasAlternativeName())
                        relx += -0.5*w*(1+bwght[0]);
                    else
                        relx += -0.5*onept*(2*lcenter[5]+lcenter[6]);
                } else
                    relx += -0.5*onept*(2*lcenter[5]+lcenter[6]);
            }
            w += onept * wl;

            // For 3D with rotation enlargement, the atom's distance from the centre in the x-z
            // plane is used on both sides, so a turn about the vertical axis stays inside the box.
            if(dim == 3 && enlargeFor3dRot) {
                double dx = p.x-center.x; // p is at this moment the center p of a symbol
                double dz = p.z-center.z;
                double r = Math.sqrt(dx*dx+dz*dz);
                double xl = center.x - r + relx;
                if(xl - rgw < xyminm[0])
                    xyminm[0] = xl - rgw;
                if((xl = center.x + r + relx + w) > xyminm[2])
                    xyminm[2] = xl + w;
            } else {
                double x = p.x;
                double xl = x + relx;
                // The left side reserves room for the wider of the R-group label and the radical;
                // the right side adds the label, radical and attachment widths.
                double extraw = Math.max(rgw, radw);
                if (xl - extraw < xyminm[0])
                    xyminm[0] = xl - extraw;
                if (xl + w + radw + stw > xyminm[2] )
                    xyminm[2] = xl + w + radw + stw;
            }
            double aw = 0;
            // Absolute-stereo molecules reserve one bold line above each atom for the "Absolute"
            // mark.
            if(((MoleculeGraph)atom.getParent()).isAbsStereo()) {
                aw = (onept * (bfm.getHeight()&65535));
            }
            double yl = p.y - ascent/2.0;
            // The symbol's extra height is placed above, split, or below according to the vertical
            // direction in lcenter[2].
            if (vertdir > 0) yl += sldy; else if (vertdir == 0) yl+=sldy/2; 
            double y = yl -  maxdescent - sldy - radw - stw;
            if (y < xyminm[1]) 
                xyminm[1] = y;
            y = yl+ maxascent +  radw + aw + stw;
            if (y > xyminm[3])
                xyminm[3] = y;
            // -------------------------------------------------------------------
            // attachment point label
            if(atom.getAttach()!=0 && isAttachVisible(atom,common)) {
                // Works on a copy so the atom point p stays unchanged. Here the attachment offset
                // uses scale 1.54, that is, half a bond length in model units.
                p = (DPoint3) p.clone();

                s = prepareDrawAttach(atom, pretrf, 1.54d, p, bwght);

                double sw = onept * rfm.stringWidth(s);
                DPoint3 q = tmpPoint;
                q.x = p.x - sw/2;
                q.y = p.y - (ascent-(ascent+descent)/2); 
                if (q.x < xyminm[0]) 
                    xyminm[0] = q.x;
                if (q.y < xyminm[1])
                    xyminm[1] = q.y;
                q.x += sw;
                if (q.x > xyminm[2])
                    xyminm[2] = q.x;
                q.y += h;
                if (q.y > xyminm[3])
                    xyminm[3] = q.y;
            }
        }
    }
    
    /**
     * Returns the arc's two end points plus the points where it crosses the four axis directions
     * around its centre, placed at 1.5 times the radius. Their bounding box then covers the arc
     * generously.
     */
    private static DPoint3[] calcArcRefs(DPoint3 p1, DPoint3 p2, double angle) {
        angle = -angle;
        DPoint3 origo = MPolyline.getArcCenter(p1,p2,angle);
        double[] dx = new double[2];
        double[] dy = new double[2];
        dx[0] = p1.x-origo.x;
        dy[0] = p1.y-origo.y;
        dx[1] = p2.x-origo.x;
        dy[1] = p2.y-origo.y;

        DPoint3[] axps = new DPoint3[4];
        double r = Math.sqrt(dx[0]*dx[0] + dy[0]*dy[0]);
        r *= 1.5;
        axps[0] = new DPoint3(origo.x,r+origo.y,origo.z);
        axps[1] = new DPoint3(-r+origo.x,origo.y,origo.z);
        axps[2] = new DPoint3(origo.x,-r+origo.y,origo.z);
        axps[3] = new DPoint3(r+origo.x,origo.y,origo.z);
        // quadrant of each end point relative to the arc center
        int[] q = new int[2];
        for(int i=0; i<2; i++) {
            if (0<=dx[i])
                if (0<=dy[i]) q[i]=0;
                else q[i]=3;
            else
                if (0<=dy[i]) q[i]=1;
                else q[i]=2;
        }
        // axis directions passed by the arc
        String order = "01230123";
        // An arc that starts and ends in the same quadrant and turns less than 180 degrees crosses
        // no axis.
        if(q[0]==q[1] && Math.abs(angle) < 180.0) {
            order="";
        } else {
            // reverse q[0],[1] if angle is negative
            if(angle < 0) {
                int t=q[0];
                q[0]=q[1];
                q[1]=t;
            }
            // The crossed axes are the digits from q[0] up to the next occurrence of q[1]. For
            // example, q = 0 and 2 give "01", that is, +y and -x. Equal quadrants with a large
            // angle give all four.
            order = order.substring(q[0]);
            order = order.substring(0,order.indexOf(String.valueOf(q[1]),1));
        }
        DPoint3[] crossings = new DPoint3[order.length()+2];
        int j=0;
        crossings[j++] = p1;
        crossings[j++] = p2;
        for(int i=0; i<order.length(); i++) {
            char c = order.charAt(i);
            int index = Integer.valueOf(String.valueOf(c)).intValue();
            crossings[j++] = axps[index];
        }
        return crossings;
    }

    /**
     * Grows the box by the arc's reference points after the same pre-transform that the other
     * document points go through.
     */
    private static void calcArcBounds(MEFlow arc, double[] xyminm, CTransform3D pretrf) {
        DPoint3 p1 = arc.getPointRef(0,pretrf).getLocation();
        DPoint3 p2 = arc.getPointRef(1,pretrf).getLocation();
        double angle = arc.getArcAngle();
        
        // calc intersections of quadrants
        DPoint3[] refp = calcArcRefs(p1, p2, angle);
        for(int i = 0; i<refp.length; i++) {
            DPoint3 p = refp[i];
            pretrf.transform(p);
            if(p.x < xyminm[0])
                xyminm[0] = p.x;
            if(p.y < xyminm[1])
                xyminm[1] = p.y;
            if(p.x > xyminm[2])
                xyminm[2] = p.x;
            if(p.y > xyminm[3])
                xyminm[3] = p.y;
        }
    }

    /**
     * Arcs of electron-flow objects are measured through their reference points; other objects are
     * measured by each of their point references.
     */
    private static void calcDocBounds(MDocument doc, double[] xyminm, CTransform3D pretrf,
                                      double onept) {
        for(int i = 0; i<doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if(mo instanceof MEFlow) {
                MEFlow eflow = (MEFlow) mo;
                // Arc defined by 2 points and arcAngle
                calcArcBounds(eflow, xyminm, pretrf);
            } else {
                int n = mo.getPointRefCount();
                for(int j = 0; j<n; j++) {
                    DPoint3 p = mo.getPointRef(j,pretrf).getLocation();  
                    pretrf.transform(p);
                    if(p.x < xyminm[0])
                        xyminm[0] = p.x;
                    if(p.y < xyminm[1])
                        xyminm[1] = p.y;
                    if(p.x > xyminm[2])
                        xyminm[2] = p.x;
                    if(p.y > xyminm[3])
                        xyminm[3] = p.y;
                    // extra margin after the last point of a multi-point object
                    if(0 < j && j == n-1) {
                        xyminm[0]-=2*onept;
                        xyminm[2]+=3*onept;
                        xyminm[1]-=3*onept;
                        xyminm[3]+=2*onept;
                    }
                }
            }
        }
    }
    
    /**
     * Hidden when the option is off. Also hidden when the atom belongs to an S-group and any
     * neighbour lies outside that group, that is, when the atom bonds out of its group.
     */
    private static boolean isAttachVisible(MolAtom atom,MolPainterCommon common) {
        if(!common.areAttachmentPointsVisible())
            return false;
        CGraph g = atom.getParent();
        if(g == null || !(g instanceof Molecule))
            return true;
        Molecule m = (Molecule)g;
        Sgroup sg = m.findSgroupContaining(atom);
        if(sg != null) {
            for(int i=0; i<atom.getBondCount(); i++) {
                MolAtom ligandAtom = (MolAtom)atom.getLigand(i);
                if(m.findSgroupContaining(ligandAtom) != sg)
                    return false;
            }
        }
        return true;
    }  

    /**
     * Works out the two screen end points of a bond, draws any centre square and link-node
     * brackets, then hands the line to the private bondLine. The shared common.tmpPoints scratch
     * points are used, which is why this runs under the common lock.
     */
    public void bondLine(Graphics g, LinePainter lpainter, MoleculeGraph mol, 
                         MolBond bond, /* to get flags */ int halves,
                         AtomLabeller alabeller, int dim, MDocument doc) {
        synchronized(common) {
            DPoint3[] tmpPoints = common.tmpPoints;

            DPoint3 p1 = tmpPoints[0];
            DPoint3 p2 = tmpPoints[1];
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int i1 = mol.indexOf(atom1);
            int i2 = mol.indexOf(atom2);
            DPoint3 p10, p20;
            
            int style = common.getRenderingStyle();
            int lab1 = 0;
            int lab2 = 0;
            // For style codes up to 262144 with both atoms present in the painted graph, the end
            // points come from screenCoords, pulled back from atoms whose labels are shown.
            if(i1 >= 0 && i2 >= 0 && style<=262144) {
                p10 = this.screenCoords[mol.indexOf(atom1)];
                p20 = this.screenCoords[mol.indexOf(atom2)];
                lab1 = getLabelVisibility(atom1, alabeller, p10, mol) & 1;
                lab2 = getLabelVisibility(atom2, alabeller, p20, mol) & 1;
                FontMetrics fm = this.normalFontMetrics;
                if(lab1 > 0 || lab2 > 0) {
                    if(fm != null) {
                        double dx = p20.x-p10.x;
                        double dy = p20.y-p10.y;
                        double dz = p20.z - p10.z;
                        double r = Math.sqrt(dx*dx+dy*dy);
                        int ascent = fm.getAscent();
                        // Each labelled end is pulled back by q times the bond length, with q =
                        // ascent / (r * sqrt 2), at most 0.5. For example, ascent 12 and r = 40
                        // give q of about 0.21, about 8.5 pixels.
                        double q = ascent/(r*Math.sqrt(2));
                        if(q > 0.5)
                            q = 0.5;
                        dx = q * dx;
                        dy = q * dy;
                        dz = q * dz;
                        if(lab1 > 0) {
                            DPoint3 p = tmpPoints[3];
                            p.x = p10.x+dx;
                            p.y = p10.y+dy;
                            p.z = p10.z+dz;
                            p10 = p;
                        }
                        if(lab2 > 0) {
                            DPoint3 p = tmpPoints[4];
                            p.x = p20.x-dx;
                            p.y = p20.y-dy;
                            p.z = p20.z-dz;
                            p20 = p;
                        }
                        // ---------------------------------------------------------
                    }
                }
            } else {
                // -------------------------------------------------------------
                p10 = atom1.getLocation();
                p20 = atom2.getLocation();
                // In style 393216, model-space ends are pulled in by each atom's covalent radius
                // times the ball radius so that bonds start at the ball surfaces.
                if(style == 393216) {
                    double dx = p20.x-p10.x;
                    double dy = p20.y-p10.y;
                    double dz = p20.z - p10.z;
                    double r = Math.sqrt(dx*dx+dy*dy+dz*dz);
                    if(r > 0) {
                        dx /= r;
                        dy /= r;
                        dz /= r;
                        // shorten the bond by the ball radii
                        double f = common.getBallRadius();
                        double rr = f*MolAtom.covalentRadiusOf(atom1.getAtno(), 1);
                        p10.x += dx*rr;
                        p10.y += dy*rr;
                        p10.z += dz*rr;
                        rr = f*MolAtom.covalentRadiusOf(atom2.getAtno(), 1);
                        p20.x -= dx*rr;
                        p20.y -= dy*rr;
                        p20.z -= dz*rr;
                    }
                }
                calcGP(p10);
                calcGP(p20);
            }
            // -----------------------------------------------------------------
            int[] types = new int[2];
            final int n=5;
            int flags = bond.getFlags();
            
            // Flag 0x100 adds a square centred on the bond, with half-side equal to the bond
            // spacing in pixels.
            if((flags & 0x100) != 0) {
                //draws the square at the center of the bond
                DPoint3 p = tmpPoints[2];
                p.x = (p10.x + p20.x) / 2.0;
                p.y = (p10.y + p20.y) / 2.0;
                p.z = (p10.z + p20.z) / 2.0;
                int r = (int)(imageSize.scale * common.getBondSpacing() + 0.5);
                g.drawRect((int)(p.x - r), (int)(p.y - r), 2*r, 2*r);
            }

            if(atom1.isLinkNode() && isOuterBondOfLinkNode(atom1, atom2))
                drawLinkNodeBracket(g, atom1, p10, p20);
            if(atom2.isLinkNode() && isOuterBondOfLinkNode(atom2, atom1))
                drawLinkNodeBracket(g, atom2, p20, p10);
            
            // Bond type 5 is drawn as 5 equal segments that alternate between type 1 and type 2
            // lines.
            switch(flags & 7) {
            case 5:
                types[0] = 1; types[1] = 2;
                break;
            default:               
                break;
            }

            if (types[0] != 0) {
                // drawn in alternating segments
                double dx = (p20.x-p10.x)/n;
                double dy = (p20.y-p10.y)/n;
                double dz = (p20.z-p10.z)/n;
                for(int i=0; i<n; i++) {
                    p1.x = p10.x+dx*i;
                    p1.y = p10.y+dy*i;
                    p1.z = p10.z+dz*i;
                    p2.x = p1.x+dx;
                    p2.y = p1.y+dy;
                    p2.z = p1.z+dz;
                    bondLine(g, lpainter, mol, bond, p1, lab1, p2, lab2, types[(i&1)], halves,
                             dim, true, doc);
                }
            } else {
                p1.x = p10.x; p1.y = p10.y; p1.z = p10.z;
                p2.x = p20.x; p2.y = p20.y; p2.z = p20.z;
                bondLine(g, lpainter, mol, bond, p1, lab1, p2, lab2, flags, halves, dim, false, doc);
            }
        }
    }
    
    /**
     * True when atom2 is one of the two outer neighbours of link node atom1; -1 marks a missing
     * outer neighbour.
     */
    private static final boolean isOuterBondOfLinkNode(MolAtom atom1,MolAtom atom2) {
        int outer1 = atom1.getLinkNodeOuterAtom(0);
        int outer2 = atom1.getLinkNodeOuterAtom(1);
        return (outer1!=-1 && atom1.getLigand(outer1)==atom2) || (outer2!=-1 && atom1.getLigand(outer2)==atom2);
    }    

    /**
     * Draws a bracket across the bond one third of the way from p1 to p2, with hooked ends. The
     * half-length is scale * 1.54 / 4 pixels; for example, 7.7 at scale 20. Nothing is drawn for a
     * repetition limit of 1 or less, or for a zero-length bond.
     */
    private void drawLinkNodeBracket(Graphics g, MolAtom a, DPoint3 p1, DPoint3 p2) {
        int max = a.getMaxRepetitions();
        if (max <= 1) {
            return;
        }
        double r = p1.distance(p2);
        if (r > 0) {
            double c = imageSize.scale * 1.54 / 4;
            double ex = (p1.x - p2.x) / r,
                    ey = (p1.y - p2.y) / r,
                    ez = (p1.z - p2.z) / r;

            double x0, y0, z0,
                    x1, y1,
                    x2, y2,
                    dx, dy;

            // corner points of the bracket polyline
            int x[] = new int[4];
            int y[] = new int[4];

            x0 = (2 * p1.x + p2.x) / 3;
            y0 = (2 * p1.y + p2.y) / 3;
            z0 = (2 * p1.z + p2.z) / 3;
            // unit vector perpendicular to the bond
            double fx = -ey,
                    fy = ex;

            dx = fx * c;
            dy = fy * c;

            x1 = x0 - dx;
            y1 = y0 - dy;

            x2 = x0 + dx;
            y2 = y0 + dy;

            x[0] = (int) Math.round(x1 + (ex - fx) * c / 3);
            y[0] = (int) Math.round(y1 + (ey - fy) * c / 3);
            x[1] = (int) Math.round(x1);
            y[1] = (int) Math.round(y1);
            x[2] = (int) Math.round(x2);
            y[2] = (int) Math.round(y2);
            x[3] = (int) Math.round(x2 - (ey - fy) * c / 3);
            y[3] = (int) Math.round(y2 + (ex - fx) * c / 3);

            for (int i = 0; i < 3; ++i) {
                g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
            }
        }
    }

    /**
     * Remembers, by rounded screen centre, the colour in which each aromatic ring's circle was
     * drawn. A later bond of the same ring repaints it in the foreground only when the colours
     * conflict or multicolour mode applies. The radius is ringCoords[3], rounded.
     */
    private void drawCircle(Graphics g, MolBond b, double[] ringCoords, boolean ismulticolors) {

        MolAtom a1 = b.getAtom1(),
                a2 = b.getAtom2();

        Point center = new Point((int) Math.round(ringCoords[0]),
                                         (int) Math.round(ringCoords[1]));

        Color ringColor = (Color) ringColors.get(center);

        boolean changedColor = false;

        if (ringColor == null) {
            ringColor = g.getColor();
            ringColors.put(center, ringColor);
            changedColor = true;
        } else {
            if (common.getSelectionColor().equals(g.getColor()) && a1.isSelected()
                && a2.isSelected()
            ) {
                if (!common.getSelectionColor().equals(ringColor) && ismulticolors) {
                    changedColor = true;
                }
            }
            else {
                if (!(ringColor.equals(g.getColor()) ||
                      ringColor.equals(common.getForeground())
                ) || !ringColor.equals(common.getForeground()) && ismulticolors
                ) {
                    changedColor = true;
                }
            }
            
            if (changedColor) {
                ringColor = common.getForeground();
                ringColors.put(center, ringColor);
            }
        }

        if (changedColor) {
            Object old = GraphicsUtil.setStroke(g, getLineThickness());
            int r = (int) (ringCoords[3] + 0.5);
            Color oldcolor = g.getColor();

            g.setColor(ringColor);
            GraphicsUtil.drawEllipse(g, center.x, center.y, r, r);
            g.setColor(oldcolor);
            GraphicsUtil.setStroke(g, old);
        }
    }

    /**
     *  Draws a bond of a molecule to a given graphics object.
     *
     *@param  g        the graphics object to draw the bond onto
     *@param  lpainter the line painter used for drawing
     *@param  mol      the molecule containing the bond
     *@param  b        the bond to draw
     *@param  p1       coordinates of the first atom
     *@param  lab1     label indicator of the first atom (0 if it has none)
     *@param  p2       coordinates of the second atom
     *@param  lab2     label indicator of the second atom (0 if it has none)
     *@param  flags    bond type, stereo and arrow flags
     *@param  halves   one or both halves are to be drawn
     *@param  dim      dimension of <code>mol</code>
     *@param  chain    whether the bond is drawn as part of a chain
     *@param  doc      the document, may be null
     */
    private void bondLine(Graphics g, LinePainter lpainter, MoleculeGraph mol, MolBond b,
            DPoint3 p1, int lab1, DPoint3 p2, int lab2, int flags, int halves, int dim, boolean chain, MDocument doc) {

        // Draws one bond between p1 and p2, which are screen points that this method changes. It
        // picks the single, dashed, aromatic, wedge, hashed, wavy, crossed or parallel form from
        // the flags and style. Any per-set line thickness is switched on at the start and restored
        // before each return.
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        boolean clkw = false;
        boolean anticlkw = false;

        MolAtom a1 = b.getAtom1(),
                a2 = b.getAtom2();
        // Low 3 bits give the bond type; bits 0x18 and 0xe0 are the two stereo fields tested
        // below.
        int t = flags & 7;
        int stereo1 = flags & 0x18;
        int stereo2 = flags & 0xe0;
        boolean near1;
        int setNo = b.getSetSeq();
        Shades shades;

        double oldThickness = common.getWireThickness();
        double oldlpThickness = getLineThickness();

        if (doc != null && doc.getBondSetThickness(setNo) != 0.0) {
            double thickness = doc.getBondSetThickness(setNo);
            common.setWireThickness(thickness);
            lpainter.setLineThickness(getLineThickness());
        }

        // halves 3 draws the whole bond with bond shades. halves 1 or 2 moves the far end to the
        // midpoint and uses that half's atom shades, so two-coloured bonds are drawn as two calls.
        if (halves == 3) {
            shades = common.getShades(b, doc);
            if (p2.z < p1.z) {
                near1 = a1.getBondCount() == 1;
            } else {
                near1 = a2.getBondCount() == 1;
            }
        } else if (halves < 3) {
            double x = (p1.x + p2.x) / 2,
                    y = (p1.y + p2.y) / 2,
                    z = (p1.z + p2.z) / 2;

            if (halves == 1) {
                near1 = p2.z < p1.z && a1.getBondCount() == 1;
                p2.x = x;
                p2.y = y;
                p2.z = z;
                shades = common.getShades(a1, doc);
            } else {
                near1 = p1.z < p2.z && a2.getBondCount() == 1;
                p1.x = x;
                p1.y = y;
                p1.z = z;
                shades = common.getShades(a2, doc);
            }
        } else {
            shades = null;
            near1 = false;
        }

        // Non-plain types always count as front. Otherwise a bond counts as front only in style
        // 262144, when its nearer end is a terminal atom.
        boolean front = (t < 1 || t > 3
                         || (style == 262144) && near1
        );

        // The top flag bit marks a bond drawn as an arrow; thicknesses are restored before the
        // early return.
        if ((flags & 0x80000000) != 0) {
            int type = flags & 7;
            lpainter.drawArrow(g, p1, p2, front, type);
            common.setWireThickness(oldThickness);
            lpainter.setLineThickness(oldlpThickness);
            return;
        }

        boolean arom = false;
        int aromdash = -1;
        boolean ringDrawn = false;

        if (t == 0 && anyBondIsSolidLine) {
            t = 1;
        }

        double[] ringCoords = common.tmpRingCoords;

        /* draw line for single and triple bonds but start aromatic test */
        switch (t) {
            case 0:
                lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                    4, 0, g, shades
                );
                break;

            case 1:
                if (stereo1 == 0) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z,
                                      p2.x, p2.y, p2.z, shades, front
                    );
                }
                break;

            // For double bonds drawn in wire styles, outside chains, not crossed, and not with
            // both ends labelled, a ring search picks the inner side. aromdash is then set so that
            // the inner line is drawn.
            case 2:
                /* test for a ring if we are not to draw a chain,
                * but not for query symbol bonds */
                if (!chain && stereo2 != 96
                    && style <= 131072
                    && !(lab1 > 0 && lab2 > 0)
                ) {
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(false);
                    clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;
                    if (!clkw) {
                        anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;
                    }
                    if (clkw || anticlkw) {
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;

            // In wire styles the triple bond is drawn later by draw2or3Line, so the centre line is
            // drawn here only for thicker styles.
            case 3:
                if (stereo1 == 0 && style > 131072) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                      shades, front
                    );
                }
                break;

            // The fall-through means only the first case entered sets the dash pattern: type 4
            // gets 3, type 6 gets 1, type 7 gets 4.
            case 4:
                if (aromdash == -1) {
                    aromdash = 3;
                }
                // fall through
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
                // fall through
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                arom = true;
                int ca1 = a1.getSetSeq();
                int ca2 = a2.getSetSeq();
                int cb = b.getSetSeq();

                // Multicolour mode applies only when the colouring option selects it, the two
                // elements differ, the atoms are not in one set, and the bond has no set of its
                // own.
                boolean ismulticolors = ((dispopts & 0xc0) == 64
                                         && a1.getAtno() != a2.getAtno()
                                         && (ca1 <= 0 || ca1 != ca2)
                                         && cb <= 0);

                AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                ac.setAromOnly(true);

                clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;

                // In 2D, a found ring with radius above half a pixel gets a circle instead of an
                // inner dashed line on that side.
                if (clkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    ringDrawn = true;
                    clkw = false;
                }

                anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;

                if (anticlkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    ringDrawn = true;
                    anticlkw = false;
                }

                // When no convex ring side was found and no circle drawn, non-convex rings are
                // tried; failing that, the clockwise side is used.
                if (!clkw && !anticlkw && !ringDrawn)
/* non convex circles */ {
                    ac.setConvexOnly(false);
                    clkw = ac.calc(b, a2, -1.0, ringCoords) > 0.0;

                    anticlkw = ac.calc(b, a2, 1.0, ringCoords) > 0.0;

                    if (!clkw && !anticlkw) {
                        clkw = true;
                    }
                }

                lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                  shades, front
                );
                break;
        }

        lpainter.drawReactingCenter(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                                    shades, front, flags
        );

        /* two lines for double/single bonds or wedged bond */
        if (t == 0 || t >= 2 ||
            (t == 1 && stereo1 != 0)
        ) {
            double x12 = p2.x - p1.x,
                    y12 = p2.y - p1.y;
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);

            double ex = x12 / r12,
                       ey = y12 / r12; //egysegvektor x,y szerinti komponensei

            if (t != 0) {
                // Plain double bonds not in a ring get half the spacing, so the two lines sit at
                // plus and minus d/2 around the axis. Stereo single bonds get two thirds of the
                // spacing unless drawn on a button.
                double d = imageSize.scale * common.getBondSpacing();
                if (t == 2) {
                    if (aromdash < 0) {
                        d /= 2;
                    }
                } else {
                    if (t == 1 && stereo1 != 0 && !common.isOnButton()) {
                        d *= 0.6666666666666666; // reduced width for stereo bonds
                    }
                }
                double dx = d * ey;
                // dx,dy must be perpendicular on (x12,y12), ie. (y12,-x12) dir
                // length(dx,dy) = d
                double dy = -d * ex;
                double x1p = p1.x + dx;
                double y1p = p1.y + dy;
                double x1m = p1.x - dx;
                double y1m = p1.y - dy;
                double x2p = p2.x + dx;
                double y2p = p2.y + dy;
                double x2m = p2.x - dx;
                double y2m = p2.y - dy;

                // The inner line of a ring bond is shortened at each end where that half is drawn
                // and the atom has no label. The shortening is d times a factor from the ring
                // geometry at that atom.
                if (aromdash >= 1) {
                    // marking which half of the line should be dashed
                    // when part of an aromatic ring
                    // everything depends on which external rings a1,a2 has
                    AromatiCalc ac = new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(arom);
                    if (clkw) {
                        double d1 = 0, d2 = 0;

                        if (((halves & 1) == 1) && lab1 == 0) {
                            d1 = d * ac.calc(b, a1, 1, null);
                        }
                        if (((halves & 2) == 2) && lab2 == 0) {
                            d2 = d * ac.calc(b, a2, -1, null);
                        }

                        // A zero-length bond makes the unit vector NaN; the same division is
                        // repeated, which keeps ex and ey as they are.
                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        x1p = p1.x + dx + d1 * ex;
                        y1p = p1.y + dy + d1 * ey;
                        x2p = p2.x + dx - d2 * ex;
                        y2p = p2.y + dy - d2 * ey;

                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, x1p, y1p,
                                                x2p, y2p, getLineThickness()
                            );
                        } else {
                            lpainter.dashedLine(x1p, y1p, 0.0, x2p, y2p, 0.0,
                                                7, aromdash, g, shades
                            );
                        }
                    }
                    if (anticlkw) {
                        double d1 = 0, d2 = 0;

                        if (((halves & 1) == 1) && lab1 == 0) {
                            d1 = d * ac.calc(b, a1, -1, null);
                        }
                        if (((halves & 2) == 2) && lab2 == 0) {
                            d2 = d * ac.calc(b, a2, 1, null);
                        }

                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }

                        x1m = p1.x - dx + d1 * ex;
                        y1m = p1.y - dy + d1 * ey;
                        x2m = p2.x - dx - d2 * ex;
                        y2m = p2.y - dy - d2 * ey;

                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, x1m, y1m,
                                                x2m, y2m, getLineThickness()
                            );
                        } else {
                            lpainter.dashedLine(x1m, y1m, 0.0, x2m, y2m, 0.0,
                                                7, aromdash, g, shades
                            );
                        }
                    }
                } else if (stereo2 == 96) {
                    lpainter.drawLine(g, x1p, y1p, 0, x2m, y2m, 0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0, x2p, y2p, 0, shades, front);
                } else if (stereo1 == 8) {
                    // Stereo 8 is a filled wedge, 16 is hashed (its direction reversed when the
                    // 0x100000 option is set), and 24 is a zigzag.
                    paintBondUp(g, p1, x2p, y2p, x2m, y2m);
                } else if (stereo1 == 16) {
                    paintBondDown(g, lpainter, shades, front, halves, (dispopts & 0x100000) != 0, p1,
                            x12, y12, r12, dx, dy
                    );
                } else if (stereo1 == 24) {
                    paintBondEither(g, lpainter, shades, front, halves, p1, d,
                                    x12, y12, r12, dx, dy
                    );
                } else if (style <= 131072) {
                    lpainter.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
                                          imageSize.scale * common.getBondSpacing(),
                                          getLineThickness(), t
                    );
                } else {
                    // Half bonds moved their ends to the midpoint, so the offset lines are
                    // recomputed from the moved points.
                    if (halves < 3) {
                        x1p = p1.x + dx;
                        y1p = p1.y + dy;
                        x1m = p1.x - dx;
                        y1m = p1.y - dy;
                        x2p = p2.x + dx;
                        y2p = p2.y + dy;
                        x2m = p2.x - dx;
                        y2m = p2.y - dy;
                    }
                    lpainter.drawLine(g, x1p, y1p, 0.0, x2p, y2p, 0.0, shades, front);
                    lpainter.drawLine(g, x1m, y1m, 0.0, x2m, y2m, 0.0, shades, front);
                }
            }
        }
        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);

    }

    /**
     * Fills a triangle with its tip at p1 and its base across p2, offset by the perpendicular
     * half-width on both sides.
     */
    private static void paintBondUp(Graphics g, DPoint3 p1, double x2p,
              double y2p, double x2m, double y2m) {
        // Wedged bond, 'up' along the line direction ("solid wedge")
        // p1 is the root, p2 is on the wide side

        int[] px = new int[3];
        int[] py = new int[3];

        px[0] = (int) Math.round(p1.x);
        py[0] = (int) Math.round(p1.y);
        px[1] = (int) Math.round(x2p);
        py[1] = (int) Math.round(y2p);
        px[2] = (int) Math.round(x2m);
        py[2] = (int) Math.round(y2m);

        g.fillPolygon(px, py, 3);
    }

    /**
     * Draws cross-lines every di pixels from p2 back to p1, each as wide as dx, dy scaled by the
     * fraction ql. For example, a 30-pixel bond with unit thickness gives di = 3, so 11 lines at i
     * = 30, 27, ..., 0.
     */
    private void paintBondDown(Graphics g, LinePainter lpainter,
            Shades shades, boolean front, int halves, boolean daylight,
            DPoint3 p1, double x12, double y12, double r12, double dx,
            double dy) {
        // Wedged (hashed) bond, "down" along the line direction
        // p1 is the root; the hashes widen towards p2, or towards p1 in daylight mode
        // x12, y12: vector from p1 to p2 (given for efficiency)
        // ql: distance parameter; finds points between p1 and p2
        int iR = (int) Math.round(r12);
        int di = Math.max((int) Math.round(2.5 * getLineThickness() + .5), 2);
        double x, y;

        for (int i = iR; i >= 0; i -= di) {
            double ql = i / r12;
            double qt = daylight ? (1 - ql) : ql;

            x = p1.x + x12 * ql; // a point between p1 and p2
            y = p1.y + y12 * ql;

            double dxq = dx * qt;
            double dyq = dy * qt;

            lpainter.drawLine(g, x + dxq, y + dyq, 0.0,
                              x - dxq, y - dyq, 0.0, shades, front
            );
       }
    }

    /**
     * Walks from p2 toward p1 in steps of 2*di, with di = 0.75 * d and at least 1. Each step draws
     * a stroke from the +offset side to the -offset side and joins it to the previous stroke,
     * forming a zigzag.
     */
    private void paintBondEither(Graphics g, LinePainter lpainter,
            Shades shades, boolean front, int halves, DPoint3 p1, double d,
            double x12, double y12, double r12, double dx, double dy) {
        // Either (wavy) stereo bond drawn as a zigzag
        // p1: root of the wedge
        // p2 is on the wide side
        int iR = (int) (r12 + .5);
        int di = (int) (d * .75 + .5);
        Point pc = null;
        double qa, qb, xa, ya, xb, yb;

        if (di < 1) {
            di = 1;
        }

        double xc = 0.0, yc = 0.0;

        for (int i = iR; i >= di; i -= 2 * di) {

            qa = i / r12;
            xa = p1.x + (x12 + dx) * qa;
            ya = p1.y + (y12 + dy) * qa;
            qb = (i - di) / r12;
            xb = p1.x + (x12 - dx) * qb;
            yb = p1.y + (y12 - dy) * qb;

            lpainter.drawLine(g, xa, ya, 0, xb, yb, 0, shades, front);

            if (i < iR) {
                lpainter.drawLine(g, xc, yc, 0, xa, ya, 0, shades, front);
            }

            xc = xb;
            yc = yb;
        }
    }

    /**
     * Records the atom's screen extremes, queues visible attachment points before the visibility
     * test, draws a ball image in the two ball styles, and then either draws a dot and clears the
     * label corners, or builds and paints the symbol, labels, R/S descriptor and lone pairs.
     */
    private void paintAtom(Graphics g, LinePainter lpainter,
            MolAtom a, MoleculeGraph umol, MoleculeGraph molg,
            RgMoleculeGraphIface rgmol, boolean[][] showChiral, boolean is3d,
            AtomLabeller alabeller, Vector attachpts, double[] bwght, MDocument doc)
    {
        int dispopts = common.getDispopts();

        // R/S descriptors are hidden below scale 5, where the text would be too small to read.
        boolean showRS = imageSize.scale >= 5.0 &&
                checkShowRS(a, umol, molg, rgmol, showChiral);
        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) Math.round(p.x);
        int intpy = (int) Math.round(p.y);

        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
             attachpts.addElement(a);
        }

        if (!common.isAtomVisible(a)) {
            return;
        }

        /* atom flags */
        a.getFlags();
        int style = common.getRenderingStyle();
        int ballR = 0;
        int labelit = getLabelVisibility(a, alabeller, p, umol);
        boolean hydrit = ((labelit & 4) != 0);

        if (style == 393216 || style == 524288) {
            Image img = common.getBallImage(a, molg, imageSize.scale / 1.54);

            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                double r = covr * imageSize.scale / 1.54;

                if (style == 393216) {
                    r *= common.getBallRadius();
                }

                ballR = (int) Math.round(r);

                int w = (int) (2 * r + 0.5);
                int x = (int) Math.round(p.x - r);
                int y = (int) Math.round(p.y - r);

                g.drawImage(img, x, y, w, w, null);

                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }
            }
        }

        // An atom without label and without a shown descriptor, or any atom painted before fonts
        // exist, gets no text. In style 131072 it is marked by a square of line-thickness size.
        if (labelit == 0 && (!showRS || atomIndex < 0) || normalFontMetrics == null) {
            if (style == 131072) {
                Color color = common.getColor(a, doc);
                g.setColor(color);

                int w = getLineThicknessAsInt();
                g.fillRect((int) Math.round(p.x - w),
                           (int) Math.round(p.y - w),
                           2 * w + 1, 2 * w + 1
                );
            }
            a.setCorners(0, 0, 0, 0);
        } else {
            // label the atom if it should be labelled ...
            int[] lcenter = new int[7];
            String sym = "";
            String lab = "";
            int lp = 0;
            // Lone pairs are painted when the option bit is on and the atom has some. A radical
            // alone also triggers painting, with a lone-pair count of 0.
            boolean lppaint = ((dispopts & 0x1000000) != 0
                               && (lp = molg.getLonePairCount(atomIndex)) != 0);

            if (!lppaint && a.getRadical() != 0) {
                lppaint = true;
                lp = 0;
            }

            if ((labelit & 1) != 0) {
                lcenter[5] = -1;

                int aamap = a.getAtomMap();
                int atno = a.getAtno();

                // For atomic numbers 209 and 210, the label is only the atom map: "Unmap" for 0,
                // else "Map:n".
                if (atno == 209 ||
                    atno == 210
                ) {// labelled with the atom map only
                    sym += (aamap == 0) ? "Unmap" : ("Map:" + aamap);
                    labelit = 1;
                } else {
                    String s = getAtomSymbol(a, hydrit, lppaint,
                                             dispopts, lcenter, preTransform
                    );
                    // if...then... findAtomSymbol to get the position
                    if (lcenter[0] <= 0 && lcenter[1] <= 0) {

                        findAtomSymbol(a, s, lcenter);
                    }

                    // In styles above 262144, a plain "H" symbol is dropped unless the atom is
                    // selected.
                    if (!((style > 262144) &&
                          (s.equals("H")) &&
                          (!a.isSelected()))
                    ) {
                        sym += s;
                    }
                }
            }

            if ((labelit & 2) != 0) {
                lab = alabeller.getLabels(a, atomIndex);
            }

            if (showRS) {
                int rs = umol.getChirality(atomIndex);

                if (rs != 0) {
                    // Bit 0x80 gives "(R)", 0x100 gives "(S)", and bit 0x40 adds "?" for an
                    // unspecified centre; all are shown in italics.
                    String unspec = ((rs & 0x40) == 64)
                                    ? "?" : "";
                    String s = ((rs & 0x80) == 128) ?
                                       "\\italic{(R" + unspec + ")}" :
                               ((rs & 0x100) == 256) ?
                                       "\\italic{(S" + unspec + ")}" : "";

                    sym += s;
                }
            }

            double x0 = p.x;
            double y0 = p.y;

            if (sym.length() != 0 || lab.length() != 0) {
                paintAtomLabel(g, lpainter, a, sym, lab, p, lcenter, bwght,
                               is3d, ballR, style, doc
                );
            }

            if (lppaint) { // Lone pairs, radical if any
                paintLonePairs(g, a, lp, hydrit);
            }
        }
    }

    /**
     * This method determines whether the stereodescriptors should be displayed
     * for the <code>showChiral</code> parameter.
     * @param a Atom in question.
     * @param umol MoleculeGraph.
     * @param molg MoleculeGraph.
     * @param rgmol RgMoleculeGraphIface.
     * @param showChiral array of booleans to the R-groups.
     * @return true if the stereodescriptors should be displayed
     */
    private boolean checkShowRS(MolAtom a, MoleculeGraph umol, MoleculeGraph molg, 
        RgMoleculeGraphIface rgmol, boolean[][] showChiral) {
        // The support level comes from bits 14 and 15. In an R-group structure, root atoms follow
        // the root's absolute flag and member atoms follow showChiral; level 1 or 2 is still
        // required. Without R-groups, level 2 always shows descriptors, and level 1 shows them for
        // absolute molecules or stereo group type 1.
        int dispopts = common.getDispopts();
        int chiralitySupport = (dispopts & 0xc000) >> 14;
        boolean showRS = false;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            if (molg.indexOf(a) >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long id = rgmol.getRgroupMemberID(a);
                if (id != -1L) {
                    int rgindex = rgmol.getRgroupIndex(id);
                    int mindex = rgmol.getRgroupMemberIndex(id);
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            showRS = showRS && (chiralitySupport == 2 || chiralitySupport == 1);
        } else {
            showRS = chiralitySupport == 2 || (chiralitySupport == 1 && 
            (umol.isAbsStereo() || a.getStereoGroupType() == 1));
        }
        return showRS;
    }

    /**
     * Paints atom label.
     *
     * @param g graphics
     * @param a atom (may be a pseudo atom)
     * @param sym atom symbol
     * @param lab atom label
     * @param p center of label, in screen coordinates
     * @param lcenter center_x, center_y, vdir, radical_code, charge_code, charge_x, charge_w
     * @param bwght preferred directions for implicit hydrogens, see {@link #bondweights}
     * @param is3d true for 3D
     * @param ballR radius of "atom ball" in 3D
     * @param style rendering style
     */
    private void paintAtomLabel(Graphics g, LinePainter lpainter, MolAtom a, String sym, String lab,
                                DPoint3 p, int[] lcenter, double[] bwght, boolean is3d, int ballR, int style, MDocument doc) {
        // w, h: focused text box width and height (i.e. symbol only)
        TextGraphics symtxt = new TextGraphics(sym, lcenter);
        // The fonts are saved because an atom-set font temporarily replaces them for this atom;
        // they are restored at the end.
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        if(newFont != null) {
            // The set font is scaled by the current pixel atom size with integer arithmetic; for
            // example, size 10 at scale 45 gives 10 * 18 / 12 = 15.
            double newSize = newFont.getSize() * (int)(imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int)newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int)newSize, newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int)(newSize / 1.3), newFont);
        }
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = labelFontMetrics;
       
        boolean hasRightNameLabel = 
            a instanceof SgroupAtom && 
            ((SgroupAtom)a).hasAlternativeName() && 
            ((SgroupAtom)a).getRightName() != null;
        int symdim = symtxt.draw(0, 0, 0, null, null, getTextScale(),
            normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter,
          hasRightNameLabel	
        );
        int labdim=0,caldim_1=0,caldim_2=0,caldim_3=0;
        TextGraphics labtxt=null,labcoretxt=null,caltxt1=null,caltxt2=null,caltxt3=null;
        // With an extra label, the text is split into a core part, closed with "}", and one or two
        // subscript parts. A "|" in the extra label separates two parts that are drawn with a
        // comma between them, right-aligned at the end of the full label.
        if(!lab.equals("")){
            labcoretxt = labtxt = new TextGraphics(lab,null);
            labdim = labtxt.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                    fontm, italicFont, ifontm, labelFont, lfontm, null);
            String extraLabel = a.getExtraLabel();
            if(extraLabel!=null&&!extraLabel.equals("")){
                labcoretxt = new TextGraphics(lab.substring(0,lab.indexOf(extraLabel))+"}",null);
                int tmpint;
                if((tmpint = extraLabel.indexOf("|"))==-1){
                    caltxt1 = new TextGraphics("_{"+extraLabel+"}",null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
                else{
                    caltxt1 = new TextGraphics("_{"+extraLabel.substring(0,tmpint)+"}",null);
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                    caltxt2 = new TextGraphics("_{,}",null);
                    caldim_2 = caltxt2.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                    caltxt3 = new TextGraphics("_{"+extraLabel.substring(tmpint+1)+"}",null);
                    caldim_3 = caltxt3.draw(0, 0, 0, null, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
            }
        }
        int wsym = symdim & 0xFFFF; // focused label width
        int symdy = symdim >> 16;  // difference of entire and focused width

        int capheight = fontm.getAscent();  // cap height
        int descent = fontm.getDescent();
        int h = capheight + descent;    // entire label height (along y axis)

        int vertdir = lcenter[2];
        if (style <= 262144) {
            bondweights(a, bwght, sym, preTransform);
        }
        int xl = (int)Math.round(p.x);
        int yl = (int)Math.round(p.y);
        
        if(sym.length() > 0) {
            // When a focus span exists, that span is centred on the atom, as in the bounds code.
            // Otherwise the symbol is shifted by half its width times (1 + x-weight): a weight of
            // -1 starts the text at the atom, 0 centres it, and +1 puts it entirely on the left.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {
                SgroupAtom sa = null;
                int k = 0;
                if(a instanceof SgroupAtom) {
                    sa = (SgroupAtom)a;
                    k = sa.getLabelCenter();
                }
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int)Math.round(p.x - wsym * 0.5);
                } else {
                    xl = (int)Math.round(p.x - 0.5*(2*lcenter[5] + lcenter[6]));
                }
            } else {
                xl = (int)Math.round(p.x-0.5*wsym*(1 + bwght[0]));
            }
        }
        // On Linux the baseline is 0.225 times the maximum advance below the atom point; elsewhere
        // it is 0.3 times the font height.
        yl = os.equals("Linux") ? (int)Math.round(p.y + 0.225 * fontm.getMaxAdvance()) : 
            (int)Math.round(p.y + 0.3 * fontm.getHeight());
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy/2;
        }

        // decide whether and how to draw symbol
        boolean selected = a.isSelected();
        boolean valenceerr = common.isValenceErrorVisible() &&
            common.isErrorVisible() && a.hasValenceError();
        // The background colour is chosen first, because the symbol area is filled before the
        // text. Selected atoms use the selection colour, or red when a valence error is shown.
        g.setColor(selected ?
            (valenceerr ? Color.red : common.getSelectionColor()) :
            common.getBackground());

        // The label rectangle is stored on the atom in pre-transformed model coordinates, so hit
        // tests do not depend on zoom or pan.
        DPoint3 nw = calcMolP(xl, yl - capheight);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);
        int nb = countVisibleBonds(a, common);
        // in wireframe style the label background is drawn only if there are bonds
        // and atom label sign is not empty
        if ((style <= 262144 &&
            (nb != 0 && !sym.equals("")))
            || selected) {
            h += symdy;
            // In 3D the symbol is drawn in the background colour at every offset within a disk of
            // line-thickness radius, leaving a halo that hides the ball or bonds behind the text.
            if (is3d) {
                // erase sphere behind atom label;
                // besides the filling the background in the bounding box of the symbol
                // corners of square bracket should be avoided
                int w = (int)(getLineThickness(imageSize.scale / 1.54, common.getWireThickness(), 1, 0) + 0.5);
                for (int y = -w; y <= w; y++) {
                    int xmax = (int)Math.round(Math.sqrt(w * w - y * y));
                    for (int x = -xmax; x <= xmax; x++) {
                        if (x == 0 && y == 0) {
                            continue;
                        }
                        symtxt.draw(1, xl + x, yl + y, g, null, getTextScale(),
                                normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter);
                    }
                }
            } else {
                int x = xl;
                if (wsym < h/2) {
                    x -= (h/2 - wsym)/2;
                    wsym = h/2;
                }
                symtxt.draw(selected ? 3 : 2,
                    xl, yl, g, common, getTextScale(),
                    normalFont, fontm, italicFont, ifontm, smallFont, sfontm, lcenter, hasRightNameLabel);
            }
        }
        // get atomcolor (it is default color)
        Color color = common.getForeground();
        if (!selected && style <= 262144) {
             color = common.getColor(a, doc);
        }
        g.setColor(color);
        // A throwaway array is passed so that this final draw does not overwrite the lcenter
        // values used above.
        int[] junk = {0, 0, 0, 0, 0, 0, 0};
        symtxt.draw(1, xl, yl, g, null, getTextScale(), normalFont, fontm, italicFont, ifontm, smallFont, sfontm, junk, hasRightNameLabel);

        // draw textual label
        if (labtxt != null) {
            g.setColor(common.getForeground());
            int[] dims = {labdim, 0};
            // The label is placed in the largest gap between the atom's bonds, as computed by
            // getLabelsP.
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);
            g.getColor();
            labcoretxt.draw(1, elp.x, elp.y, g, null, getTextScale(), normalFont,
                    fontm, italicFont, ifontm, labelFont, lfontm, null);
            if(caltxt1 != null){
                // An extra-label colour of 0 means the foreground colour; any other value is used
                // as an RGB colour.
                g.setColor(a.getExtraLabelColor(0)==0 ? common.getForeground():new Color(a.getExtraLabelColor(0)));
                caltxt1.draw(1, elp.x+labdim-(caldim_1+caldim_2+caldim_3), elp.y, g, null, getTextScale(), normalFont,
                        fontm, italicFont, ifontm, labelFont, lfontm, null);
                if(caltxt2 != null) {
                    g.setColor(color);
                    caltxt2.draw(1, elp.x+labdim-(caldim_2+caldim_3), elp.y, g, null, getTextScale(), normalFont,
                        fontm, italicFont, ifontm, labelFont, lfontm, null);
                    g.setColor(a.getExtraLabelColor(1)==0 ? common.getForeground():new Color(a.getExtraLabelColor(1)));
                    caltxt3.draw(1, elp.x+labdim-(caldim_3), elp.y, g, null, getTextScale(), normalFont,
                            fontm, italicFont, ifontm, labelFont, lfontm, null);
                }
            }
            g.setColor(color);
        }

        if (xl < atomMinx) {
            atomMinx = xl;
        }
        if (yl - capheight < atomMiny) {
            atomMiny = yl - capheight;
        }

        // A valence error on an unselected atom is shown as a red line one pixel below the
        // symbol's baseline.
        if (valenceerr && !selected) {
            g.setColor(Color.red);
            lpainter.drawLine(g, xl, yl + 1, 0.0, xl + wsym, yl + 1, 0.0, null, false);
        }

        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
    }

    /**
     * Loads the lone-pair module by name for each call and passes its arguments in a fixed array
     * order: graphics, both transforms, the atom, the pixel atom size, the pair count, the
     * implicit-H flag and the small font.
     */
    private void paintLonePairs(Graphics g, MolAtom a, int lp, boolean implh) {
        MarvinModule mm = (MarvinModule)MarvinModule.load(
            "LonePairPainter", null);
        Object objs[] = {g, preTransform, transformMatrix, a,
            new Double(0.4 * mag0 * 1.54), new Integer(lp),
            new Boolean(implh), smallFont};
        mm.modfunc(objs);
    }

    /**
     * In style 0, an unlabelled atom with two bonds of the same type in 2D is labelled when the
     * bonds are almost collinear, so it does not disappear inside a straight line. Hydrogens are
     * added when display bits 0 or 1 allow them.
     */
    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller, DPoint3 p, MoleculeGraph mol) {
        int nb = countVisibleBonds(a, common);
        int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());
        int style = common.getRenderingStyle();
        if (style == 0 && (ret & 1) == 0) {
            if (nb == 2 && a.getBond(0).getType() == a.getBond(1).getType() && mol.getDim() == 2) {
                MolBond b1 = a.getBond(0);
                MolBond b2 = a.getBond(1);
                // When explicit hydrogens are hidden, the two bonds to non-hydrogen neighbours are
                // used in place of the first two bonds.
                if (nb != a.getBondCount()) {

                    b1 = b2 = null;
                    // explicit H is present
                    int j = 0;
                    while (b2 == null) {
                        MolBond b = a.getBond(j++);
                        MolAtom otherEnd = b.getOtherAtom(a);
                        if (otherEnd.getAtno() != 1) {
                            if (b1 == null) {
                                b1 = b;
                            } else {
                                b2 = b;
                            }
                        }
                    }
                }
                MolAtom a1 = b1.getOtherAtom(a);
                MolAtom a2 = b2.getOtherAtom(a);

                int i1 = mol.indexOf(a1);
                int i2 = mol.indexOf(a2);
                if (i1 >= 0 && i2 >= 0) {
                    DPoint3 p1 = screenCoords[i1];
                    DPoint3 p2 = screenCoords[i2];
                    double dx1 = p1.x - p.x;
                    double dy1 = p1.y - p.y;
                    double dx2 = p2.x - p.x;
                    double dy2 = p2.y - p.y;
                    double c = dx1*dx2 + dy1*dy2;
                    if (c < 0) {
                        // c becomes the squared cosine of the angle between the bonds. The test c
                        // > 0.98 passes for angles above about 172 degrees; a straight 180-degree
                        // chain gives 1.
                        c *= c / (dx1*dx1 + dy1*dy1) / (dx2*dx2 + dy2*dy2);
                        if (c > 0.98) {
                            ret |= 1;
                            int h = a.getImplicitHcount() + a.getExplicitHcount();
                            int dispopts = common.getDispopts();
                            if (h != 0 && (dispopts & 3) != 0) {
                                ret |= 4;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Bonds to explicit hydrogens are not counted unless option bit 4 shows them.
     */
    private static int countVisibleBonds(MolAtom a, MolPainterCommon common) {
        int nb = a.getBondCount();
        if ((common.getDispopts() & 4) == 0) {
            nb -= a.getExplicitHcount();
        }
        return nb;
    }

    /**
     * Picks colours, draws the bond through the public bondLine, then draws crossing gaps and any
     * text label at the bond midpoint. Selected bonds, or bonds with a set colour, use one colour.
     * Bonds with plain stereo flags may use a different colour at each end.
     */
    private void paintBond(Graphics g, LinePainter lpainter, Object[] objs, int i, MoleculeGraph mol,
                           AtomLabeller alabeller, StringBuffer sbuf, MDocument doc) {
        int dispopts = common.getDispopts();
        int dim = getDim(mol, dispopts);
        MolBond b = (MolBond)objs[i];
        int bondset = b.getSetSeq();
        int flags = b.getFlags();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int style = common.getRenderingStyle();
        if (!common.isBondVisible(b)) {
            return;
        }
        boolean selected = a1.isSelected() && a2.isSelected();
        int stflags = flags & 0x1f8;
        if (selected || (common.isSetColoringEnabled() && doc != null && doc.getBondSetColor(bondset) != null)) {
            Color c;
            if (selected) {
                c = common.getSelectionColor();
            } else {
                c = common.getBondSetColor(b.getSetSeq(), doc);
            }
            g.setColor(c);
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
        } else if (stflags == 0 || stflags == 64 || stflags == 32) {
            Color color1 = null;
            // The colour of an atom in a non-zero set is looked up only when a document is
            // available; otherwise the foreground is used.
            if (a1.getSetSeq() == 0 || (a1.getSetSeq() != 0 && doc != null)) {
                color1 = common.getColor(a1, doc);
            }
            if (color1 == null) {
                color1 = common.getForeground();
            }
            Color color2 = null;
            if (a2.getSetSeq() == 0 || (a2.getSetSeq() != 0 && doc != null)) {
                color2 = common.getColor(a2, doc);
            }
            if (color2 == null) {
                color2 = common.getForeground();
            }
            g.setColor(color1);
            if (color1 == color2) {
                bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
            } else {
                // Thick non-wire lines are drawn as two half bonds in separate colours. Thin or
                // wire lines use one line with a colour gradient between its ends.
                if (style > 131072 && !(getLineThickness() < 1.5)) {
                    bondLine(g, lpainter, mol, b, 1, alabeller, dim, doc);
                    g.setColor(color2);
                    bondLine(g, lpainter, mol, b, 2, alabeller, dim, doc);
                } else {
                    lpainter.setEndColors(color1, color2);
                    bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
                    lpainter.setEndColors(null, null);
                }
            }
        }
        else {
            g.setColor(common.getForeground());
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc);
        }

        // Only plain single bonds in wire styles, in graphs with fewer than 300 edges, get
        // crossing gaps; the number of pairs checked grows with the square of the bond count.
        if (style <= 131072 && mol.getEdgeCount() < 300 &&
            (flags & 0x1f) == 1) {
            paintBondCrossingPoints(g, mol, objs, b, i);
        }

        String s = createBondLabel(b, mol, sbuf);
        if (s != null) {
            DPoint3 p1 = screenCoords[mol.indexOf(a1)];
            DPoint3 p2 = screenCoords[mol.indexOf(a2)];
            int x = (int)Math.round(0.5*(p1.x + p2.x));
            int y = (int)Math.round(0.5*(p1.y + p2.y));
            FontMetrics fm;
            Font f;
            // The mark '"', the "?" mark and topology labels use the normal font; other labels use
            // the small font.
            if (s.equals("\"") || s.equals("?") ||
                (flags & 0x1e000600) > 0) {
                fm = normalFontMetrics;
                f = normalFont;
            } else {
                fm = smallFontMetrics;
                f = smallFont;
            }
            if (fm != null) {
                drawText(g, f, fm, italicFont, italicFontMetrics, f, fm, x, y, 1, selected ? common.getSelectionColor() : common.getForeground(), s);
            }
        }
    }

    /**
     * Measures s with the given fonts. The width is the value returned by draw, and the height is
     * ascent plus descent.
     */
    private Rectangle getTextBounds(Graphics g, Font fnt, FontMetrics fm,
                                        Font ifnt, FontMetrics ifm, Font sfnt, FontMetrics sfm, String s) {
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(0, 0, 0, g, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        return new Rectangle(sldim, ascent + descent);
    }

    /** Paints a text label with its baseline starting at <code>p</code>.
     *  The short notation is converted to TeX.
     */
    public void drawText(Graphics g, DPoint3 p, String s) {
        // Changes p to screen coordinates. Fonts must already be built, because the normal font
        // metrics are read directly.
        calcGP(p);
        int x = (int)Math.round(p.x);
        int y = (int)Math.round(p.y);
        // The ascent is subtracted because the private drawText adds it back, so p ends up on the
        // baseline.
        drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(),
            0, null, SimpleTeX.convertShort2TeX(s, 0));
    }

    /**
     * Measures the text, centres it on (x, y) when align is 1, fills its background through
     * common, then draws it in color, or in the current colour when color is null. For example, a
     * 30x14 box centred at (100, 50) starts at (85, 43).
     */
    private void drawText(Graphics g, Font fnt, FontMetrics fm, Font ifnt, FontMetrics ifm, Font sfnt, FontMetrics sfm,
                          int x, int y, int align, Color color, String s) {
        Color prevcolor = g.getColor();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(0, 0, 0, null, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        int w = sldim & 0xFFFF;
        int h = ascent + descent + (sldim >> 16);
        if (align == 1) {   // center labels on (x,y)
            x -= w/2;
            y -= h/2;
        }

        txtg.draw(2, x, y + ascent, g, common, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        g.setColor(color != null ? color : prevcolor);
        txtg.draw(1, x, y + ascent, g, null, getTextScale(), fnt, fm, ifnt, ifm, sfnt, sfm, null);
        g.setColor(prevcolor);
    }

    /**
     * Checks only bonds later in objs with the same parent, so each pair is tested once. A
     * background square twice the line thickness across is drawn over each crossing point, leaving
     * a visible gap in the later-drawn bond.
     */
    private void paintBondCrossingPoints(Graphics g, MoleculeGraph umol, Object[] objs, MolBond b, int i) {
        CGraph pmol = b.getParent();
        for (int j = i + 1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];
                if (bb.getParent() == pmol && common.isBondVisible(bb)) {
                    int f = bb.getFlags();
                    if ((f & 0x1f) == 1) {
                        DPoint3 p = crossing(umol, b, bb);
                        if (p != null) {
                            g.setColor(common.getBackground());
                            int w = 2 * getLineThicknessAsInt();
                            int x = (int)Math.round(p.x);
                            int y = (int)Math.round(p.y);
                            g.fillRect(x - w, y - w, 2*w + 1, 2*w + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bonds sharing an atom, or with an atom outside the painted graph, never cross. t locates the
     * crossing along b in the open range (0, 1), and the crossing's x must fall strictly inside
     * bb's x range, so a vertical bb gives null. For example, (0,0)-(10,10) against (0,10)-(10,0)
     * gives t = 0.5 and (5, 5).
     */
    private DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        if (a1 == aa1 || a1 == aa2 || a2 == aa1 || a2 == aa2) {
            return null;
        }
        int i1 = umol.indexOf(a1);
        int i2 = umol.indexOf(a2);
        int ii1 = umol.indexOf(aa1);
        int ii2 = umol.indexOf(aa2);

        if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0) {
            return null;
        }
        DPoint3 p1 = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        DPoint3 q1 = screenCoords[ii1];
        DPoint3 q2 = screenCoords[ii2];
        double f = (p1.y - q1.y)*(q2.x - q1.x) - (p1.x - q1.x)*(q2.y - q1.y);
        double g = (p2.x - p1.x)*(q2.y - q1.y) - (p2.y - p1.y)*(q2.x - q1.x);
        if (g != 0) {
            double t = f/g;
            double d = q2.x - q1.x;
            if (t > 0 && t < 1 && d != 0) {
                double tt = p1.x - q1.x + t*(p2.x - p1.x);
                if (d < 0) {
                    tt = -tt;
                    d = -d;
                }
                if (tt > 0 && tt < d) {
                    return new DPoint3(p1.x + t*(p2.x - p1.x), p1.y + t*(p2.y - p1.y), p1.z + t*(p2.z - p1.z));
                }
            }
        }
        return null;
    }

    /**
     * Joins the label parts with spaces: "C/T?", "rng" or "chn", an E/Z descriptor, the length, a
     * '"' mark for R-group bonds, any query string, and "?" for unspecified parity. Returns null
     * when the label is empty.
     */
    private String createBondLabel(MolBond b, MoleculeGraph mol, StringBuffer sbuf) {
				sbuf.setLength(0);
        int dispopts = common.getDispopts();
        int flags = b.getFlags();
        int stereo2 = flags & 0xe0;
        if ((stereo2 & 0x80) != 0) {
            sbuf.append("C/T?");
        }
        int topology = flags & 0x600;
        if (topology != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            sbuf.append(topology == 512 ? "rng" : "chn");
        }
        // Stereobond
        if ((dispopts & 0x10000) != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            int ez = mol.getStereo2(b);
            if (ez != 0) {
                sbuf.append(ez == 64 ? "\\italic{(Z)}" : (ez == 32 ? "\\italic{(E)}" : "\\italic{(EZ?)}"));
            }
        }
        
        // Bond length
        if ((dispopts & 0x2000) != 0) {
            if (sbuf.length() != 0) sbuf.append(' ');
            // Rounds to hundredths and pads the fraction to two digits; for example, 1.05 gives
            // 105 and then "1.05".
            int l = (int)(100 * b.getLength() + 0.5);
					sbuf.append(String.valueOf(l / 100)).append('.');
					String s = "0" + l % 100;
					sbuf.append(s.substring(s.length() - 2, s.length()));
        }
        // Mark bonds of atom number 115 when no later-indexed other ligand exists
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // For example, an R-group atom with ligands at indices 3, 7 and 5: only the bond to index
        // 7 is marked, since no other ligand has a higher index.
        if (a1.getAtno() == MolAtom.RGROUP || a2.getAtno() == MolAtom.RGROUP) {
            for (int j = 0; j < 2; j++) {
                MolAtom a, aa;
                if (j == 0) { a = a1; aa = a2; } else { a = a2; aa = a1; }
                if (a.getAtno() == MolAtom.RGROUP) {
                    int aaindex = mol.indexOf(aa);
                    int n = a.getBondCount();
                    if (n > 1) {
                        int k;
                        for (k = n - 1; k >= 0; k--) {
                            CNode aaa = a.getLigand(k);
                            if (aaa != aa && mol.indexOf(aaa) > aaindex) break;
                        }
                        if (k == -1) {
                            if (sbuf.length() != 0) sbuf.append(' ');
                            sbuf.append('"');
                        }
                    }
                }
            }
        }
        // Generic bond
        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
        }
        // Stereo mark
        int stereo1 = flags & 0x18;
        if (stereo1 == 16 || stereo1 == 8) {
            MolAtom parityatom = (b.getStereo1(a1) == stereo1) ? a1 : a2;
            int chiralitySupport = (dispopts & 0xc000) >> 14;
            
            int unspecparity = parityatom.getFlags() & 0x40;
            if (unspecparity == 64) {
                sbuf.append("?");
            }
        }
        
        return sbuf.length() != 0 ? sbuf.toString() : null;
    }
    
    /**
     * Only clears the cached fonts; initFonts rebuilds them the next time painting needs them.
     */
    private void resetFonts0() {
        normalFont = null;	normalFontMetrics = null;
        italicFont = null;	italicFontMetrics = null;
        boldFont = null;	boldFontMetrics = null;
				smallFont = null;	smallFontMetrics = null;
        labelFont = null;	labelFontMetrics = null;
        bigBoldFont = null; bigBoldFontMetrics = null;
    }
    /**
     * Also clears the shared cache in FontMaker, so every painter will build fresh fonts.
     */
    public void resetFonts() {
				resetFonts0();
				FontMaker.staticReset();
    }

    /**
     * With Java 1.2 text scaling, the six base fonts are used unscaled, and getTextScale scales
     * text when it is drawn. Otherwise FontMaker sizes fonts for the current scale and atom size.
     * The result order is normal, italic, small, label, bold, big bold.
     */
    private void initFonts(Graphics g) {
				Font[] fts;
				if (TextGraphics.JAVA12_TEXT_SCALING) {
					fts = new Font[] {
						common.getBaseFont(),
						common.getBaseItalicFont(),
						common.getBaseSmallFont(),
						common.getBaseLabelFont(),
						common.getBaseBoldFont(),
						common.getBaseBigBoldFont()
					};
				} else {
					fts = FontMaker.initFonts(
						g,
						new Font[] { normalFont, italicFont, smallFont, labelFont },
						imageSize.scale,
						atomSize,
						common.getBaseFont());
				}
				if ((normalFont = fts[0]) != null) {
					normalFontMetrics = getFontMetrics(fts[0], g);
					// Leaves the normal font set on g, so text drawn afterwards without setting a
					// font still uses it.
					if (g != null) g.setFont(fts[0]);
				}
				if ((italicFont = fts[1]) != null) {
					italicFontMetrics = getFontMetrics(fts[1], g);
				}
				if ((smallFont = fts[2]) != null) {
					smallFontMetrics = getFontMetrics(fts[2], g);
				}
				if ((labelFont = fts[3]) != null) {
					labelFontMetrics = getFontMetrics(fts[3], g);
				}
				if ((boldFont = fts[4]) != null) {
					boldFontMetrics = getFontMetrics(fts[4], g);
				}
				if ((bigBoldFont = fts[5]) != null) {
					bigBoldFontMetrics = getFontMetrics(fts[5], g);
				}
    }
    
    /**
     *  dir: 0 = none, +1 = in, -1 = out
     */
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
	// Fills w with the atom's bond-direction weights and returns +1 for negative y-weight, -1 for
	// positive, 0 for none. The x-weight is cleared for one-character symbols and for
	// two-character mixed-case ones such as "Cl"; "OH" keeps it. The y-weight is cleared unless
	// the symbol starts with '['.
	a.bondweights(w, preTransform);
	int dir = (w[1] < 0.0) ? +1 : ((w[1] > 0.0) ? -1 : 0);
	if (s != null) {
	    int l = s.length();
	    if (l <= 1 || (l == 2 && !s.equals(s.toUpperCase()))) {
		w[0] = 0.0;
	    }
	    if (l >= 1 && s.charAt(0) != '[') {
		w[1] = 0.0;
	    }
	}
	return dir;
    }
    
    /**
     * Uses the Graphics metrics when one is available; otherwise falls back to the toolkit
     * metrics.
     */
    private static FontMetrics getFontMetrics(Font f, Graphics g) {
        if (g != null) {
					return g.getFontMetrics(f);
        }
				return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }
    public static Font makeFont(int style, int size, MolPainterCommon common) {
			return FontMaker.makeFont(style, size, common.getBaseFont());
    }

    /**
     * Treated as 3D when the molecule is 3D, or when the three option bits under 0x38 equal 24.
     */
    private static int getDim(MoleculeGraph mol, int opts) {
        return ((mol.getDim() == 3) ||
                ((opts & 0x38) == 24)
                ) ? 3 : 2;
    }

    /**
     * Removes any zoom kept in the rotation while keeping its orientation; mag0 is not changed.
     */
    public void initZoom() {
        preTransform.setScale(1.0);
        invPreTransform.setScale(1.0);
        updateTransform();
    }
    
    // Returns {angle, size} of the largest gap between the atom's bonds.
    public static double[] getLargestBondAngle2D(MolAtom a) {
	// Uses every bond, with the identity index mapping, before sorting.
	int nb = a.getBondCount();
	int[] bi = new int[nb];
	for (int i = 0; i < nb; i++) {
	    bi[i] = i;
	}
	return getLargestBondAngle2D(bi, bondAngles(a, bi));
    }
    
    /**
     * Sorts the angles, takes their gaps, and returns the start angle and size of the largest gap.
     * For example, bonds at 0, pi/2 and pi give gaps pi/2, pi/2 and pi, so the result is {pi, pi}.
     */
    public static double[] getLargestBondAngle2D(final int[] bi, double[] angles) {
	sortAngles(angles, bi, null);
	double[] diffs = calcAngleDiffs(angles, bi, null);
	// find the largest bond angle
	double ldiff = 0;
	double langle = 0;
	for (int i = 0; i < angles.length; i++) {
	    if (Math.abs(diffs[i]) > ldiff) {
		langle = angles[i];
		ldiff = diffs[i];
	    }
	}
	return new double[] {langle, ldiff};
    }
    
    public static double[] bondAngles(MolAtom atom, int[] bi) {
	// Each angle is the 2D direction from the atom to the ligand named by bi[i].
	double[] angles = new double[bi.length];
	DPoint3 origin = atom.getLocation();
	for (int i = 0; i < bi.length; i++) {
	    MolAtom a = (MolAtom)atom.getLigand(bi[i]);
	    angles[i] = origin.angle2D(a.getX(), a.getY());
	}
	return angles;
    }
    
    /**
     * @return the difference between the atom's angles
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] ai) {
		// Gap i runs from angle i to angle i+1. The last gap wraps around through 2*pi, so the
		// gaps always add up to a full turn.
		sortAngles(angles, bi, ai);
    	final int n = angles.length;
    	double[] diffs = new double[n];
		for (int i = 0; i < n - 1; i++) {
	    	diffs[i] = angles[i + 1] - angles[i];
		}
		// the last cycle
		if (n > 0) {
			diffs[n - 1] = (angles[0] - angles[n - 1]) + 2 * Math.PI;
		}
	    return diffs;
	}

    /**
     * sorts angles smallest -> greatest
     */
    public static void sortAngles(double[] angles, int[] bi, int[] ai) {
    	// A simple O(n^2) exchange sort that swaps bi and, when given, ai together with the angles
    	// so the index arrays stay aligned.
    	final int n = angles.length;
		double f;
		int d;
		for (int i = 0; i < n; i ++) {
			for (int j = i + 1; j < n; j++) {
				if (angles[i] > angles[j]) {
                    f = angles[i]; angles[i] = angles[j]; angles[j] = f;
                    d = bi[i]; bi[i] = bi[j]; bi[j] = d;
                    if (ai != null) {
                    	d = ai[i]; ai[i] = ai[j]; ai[j] = d;
                    }
				}
			}
		}
	}
    
    /*
    * Calc label position for an atom, placed in the largest gap between its bonds.
    * @atom:	the atom
    * @xl,yl:	the atom's x, y coords on the screen
    * @dims: the dimension of the label, overwritten with the result
    * @angle: the result: the placement angle
    * @lcenter: the symbol's center char positions
    * @sfm: the labels font metrics
    * @fm: the normal font metrics
    * @ballR: the size of the attach ball
    */
    private static Point getLabelsP(MolAtom atom, int xl, int yl, int wsl, int[] dims, double[] angle, int[] lcenter, FontMetrics sfm, FontMetrics fm, int ballR) {
		// Places the label box in the bisector of the largest bond gap; for a single bond it goes
		// opposite the bond. Attachment atoms turn a further quarter gap. dims is overwritten with
		// the offset and height, and a ball radius pushes the label out.
		int nb = atom.getBondCount();
		if (nb > 0) {
			boolean isAttached = atom.getAttach() != (byte)0;
			double[] largest = getLargestBondAngle2D(atom);
			double langle = largest[0];
			double ldiff = largest[1];
			double rangle = langle + ldiff / 2;
			if (Math.abs(rangle) < 1e-5) {
				rangle = 0.0;
			}
			if (nb == 1) {
				rangle = langle > 0 ? langle - Math.PI : langle + Math.PI;
			}	
			// try altern positions when it is an attachment point
			if (isAttached) {
                rangle += ldiff / 4;
			}

			// calculate the label's bottom left corner's position and dimension
			int maxdx = Math.round(dims[0] / 2) + 6;
			int maxdy = sfm.getAscent();
			int dy = - (int)Math.round(Math.tan(rangle) * maxdx);
			int dx = (int)Math.round(1 / Math.tan(rangle) * maxdy);
			if (Math.abs(dx) <= maxdx && rangle != 0.0) {
				dx = Math.cos(rangle) > 0 ? Math.abs(dx) : -Math.abs(dx); 
			} else {
				dx = Math.cos(rangle) > 0 ? maxdx : -maxdx;
			}
			if (Math.abs(dy) > maxdy) {
				dy = Math.sin(rangle) > 0 ? -maxdy : maxdy;
			} else {
				dy = Math.sin(rangle) > 0 ? -Math.abs(dy) : Math.abs(dy);
			}

			// the new position and dimension is calculated based on the alpha rotation angle
			int ddx = -Math.round(dims[0] / 2) + Math.round(wsl / 2) + (int)Math.round(Math.cos(rangle) * wsl / 2);
			int ddy = - Math.round(maxdy / 2);
			if (lcenter != null) {
			    ddy += (lcenter[2] == -1 ? fm.getAscent() : 0);
			}
			
			dims[0] = dx + ddx;
			dims[1] = Math.abs(dy + ddy);
			ddx += (int)Math.round(Math.cos(rangle) * ballR);
			ddy -= (int)Math.round(Math.sin(rangle) * ballR);
			
			if (angle != null) {
				angle[0] = rangle;
			}
			return new Point(xl + dx + ddx, yl + dy + ddy);
		} else {
			// no bonds: default position
			if (angle != null) {
				angle[0] = -3 * Math.PI / 4;
				dims[1] = 10;
			}
			return new Point(xl - 10, yl + 10);
		}
    }

    /**
     * Sets lcenter[0] and lcenter[1] to the start and length of the focus span. For an S-group
     * atom they are the attachment atom's symbol and width 1. Otherwise leading ": " pairs and one
     * leading subscript or superscript group are skipped. For example, "NH_{2}" gives 0 and 2, and
     * ": O" gives 2 and 1.
     */
    private static void findAtomSymbol(MolAtom a, String s, int[] lcenter) {
        if (a instanceof SgroupAtom) {
            lcenter[0] = findBondCharPosition(a, s);
            lcenter[1] = 1;
        } else  {
            if (s.length() == 0) {
                return;
            }
            char c = s.charAt(0);
            int i = 0;
            if (s.startsWith(": ")) {
                String ss = s;
                while (ss.startsWith(": ")) {
                    ss = ss.substring(2);
                    i += 2;
                }
                c = s.charAt(i);
            }
            if (c != '_' && c != '^') {
                lcenter[0] = i;
            }
            else {
                i++;
                int level = 0;
                if (s.charAt(i) == '{') {
                    level = 1;
                    i++;
                    while (level > 0 && i < s.length()) {
                        c = s.charAt(i);
                        if (c == '{') {
                            level++;
                        } else if (c == '}') {
                            level--;
                        }
                        i++;
                    }
                }
                // unbalanced braces
                if (level != 0) {
                    return;
                }
                lcenter[0] = i;
            }
            while (s.endsWith(" :")) { s = s.substring(0, s.length()-2); }
            for (; i < s.length() && s.charAt(i) != '_' && s.charAt(i) != '^'; i++) {}
            lcenter[1] = i - lcenter[0];
        }
    }
    
    private static String getAtomSymbol(MolAtom a, boolean hydrit, boolean lppaint, int dispopts, int[] lcenter, CTransform3D pretrf) {
        // Option bit 2 asks for implicit hydrogens, bit 4 is added when explicit hydrogens are
        // hidden, and bit 8 is set when lone pairs are painted.
        int opts = 0;
        if (hydrit) {
            opts |= 2;
            if ((dispopts & 4) == 0) opts |= 4;
        }
        if (lppaint) opts |= 8;
        
        String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
				int atno = a.getAtno();
				// Pseudo atoms are drawn in italics; S-group names are converted from short
				// notation to TeX.
				if (atno == MolAtom.PSEUDO) {
					s = "\\italic{" + s + "}";
				} else if (atno == MolAtom.SGROUP) {
					s = SimpleTeX.convertShort2TeX(s, 0);
				}
				return s;
 }
	
	/**
	 * Converts the whole page grid to pixels, subtracts the corner, and maps the two corners back
	 * to model units. The result is the grid's model-space extent, rounded up.
	 */
	public Dimension calcMolMultipageRectangle(MDocument document) {
		if (document == null) {
			return new Dimension(0, 0);
		}
		DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
		
		double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();
		
		Point p1 = calcGP(upperLeft.x, upperLeft.y, 0.0);
		Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0.0);
		
		DPoint3 mp1 = calcMolP(p1.x - getCorner().x, p1.y - getCorner().y);
		DPoint3 mp2 = calcMolP(p2.x - getCorner().x, p2.y - getCorner().y);
		
		return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
	}
	
	/**
	 * Intersects the molecule's pixel bounds with the page grid and returns the overlap's
	 * model-space size. The minimum side is corrected for the corner, but the maximum side is not.
	 */
	public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
		if (document == null) {
			return new Dimension(0, 0);
		}
		DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();

		double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();
		Rectangle r1 = getBounds();
		
		Point p1 = calcGP(upperLeft.x, upperLeft.y, 0.0);
		Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0.0);
		
		int xmin = Math.max(r1.x, p1.x - getCorner().x);
		int ymin = Math.max(r1.y, p1.y - getCorner().y);
		int xmax = Math.min(r1.x + r1.width, p2.x);
		int ymax = Math.min(r1.y + r1.height, p2.y);
		
		DPoint3 mp1 = calcMolP(xmax, ymax);
		DPoint3 mp2 = calcMolP(xmin, ymin);
		
		return new Dimension((int) Math.ceil(Math.abs(mp1.x - mp2.x)), (int) Math.ceil(Math.abs(mp1.y - mp2.y)));
	}

	/**
	 * Returns the screen position of the selected page's top-left corner in row-major order; for
	 * example, page 4 with 3 columns is row 1, column 1.
	 */
	public DPoint3 getSelectedMultipageCell(PageSettings ps) {
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		
		int column = ps.getSelectedPage() % ps.getColumnCount(); 
		int row =  ps.getSelectedPage() / ps.getColumnCount();
		
		upperLeft.x += column * ps.getWidth();
		upperLeft.y += row * ps.getHeight();

		calcGP(upperLeft);
		
		return upperLeft;
	}
	
	/**
	 * Only the first page's corners are measured, since every page has the same size.
	 */
	public Dimension getMultipageCellBounds(PageSettings ps) {
		Dimension bounds = new Dimension(0,0);
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

		calcGP(upperLeft);
		calcGP(bottomRight);

		bounds.height = (int)Math.abs(upperLeft.y - bottomRight.y);
		bounds.width  = (int)Math.abs(upperLeft.x - bottomRight.x);
		return bounds;
	}
	
	/**
	 * Get the scale that can be applied to the molecule to fit the width to the specified 
	 * canvas
	 */
	public double getWidthFitScale(Dimension size, MDocument document) {
		// Five pixels are kept as slack; for example, an 805-pixel canvas and a 400-pixel page
		// give a factor of 2.0.
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
		
		double width = Math.abs(upperLeft.x - bottomRight.x);
		
		return (size.width - 5) / width;
	}

	/**
	 * Get the scale that can be applied to the molecule to fit the height to the specified
	 * canvas
	 */
	public double getHeightFitScale(Dimension size, MDocument document) {
		// Same ratio as getWidthFitScale, using the page height and five pixels of slack.
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);
		calcGP(upperLeft);
		calcGP(bottomRight);
		
		double height = Math.abs(upperLeft.y - bottomRight.y);
		
		return (size.height - 5) / height;
	}
	
	public void updateMultipage(PageSettings ps, Dimension size) {
		// Selects the page under the canvas centre, clamped to the grid. For example, centre x =
		// 300, grid left edge 0 and page width 250 give column 1.
		double cx = size.width / 2;
		double cy = size.height / 2;
		
		DPoint3 upperLeft = (DPoint3)(ps.getUpperLeftPoint().clone());
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), upperLeft.y + ps.getHeight(), upperLeft.z);

		calcGP(upperLeft);
		calcGP(bottomRight);
		
		// Size of the cell, in screen coordinates 
		double width = Math.abs(upperLeft.x - bottomRight.x);
		double height = Math.abs(upperLeft.y - bottomRight.y);
		
		int column = (int) ((cx - upperLeft.x) / width);
		int row = (int) ((cy - upperLeft.y) / height);
		
		if (row < 0) row = 0;
		if (row >= ps.getRowCount()) row = ps.getRowCount() - 1;
		
		if (column < 0) column = 0;
		if (column >= ps.getColumnCount()) column = ps.getColumnCount() - 1;
		
		ps.setSelectedPage(row * ps.getColumnCount() + column);
	}
    
    /**
     * Returns the position of the first occurrence of the linked atom's symbol in the
     * symbol string. Returns -1 if it is not found. For a SuperAtom the first
     * attachment atom is used.
     */
    private static int findBondCharPosition(MolAtom a, String sym) {
        // Finds the first occurrence of the linked atom's symbol in sym. For a superatom this is
        // its first attachment atom; without attachment atoms, or for a null sym, it returns -1.
        int charPos = -1;
        
        if (sym != null) {
            String linkSym;
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sa = ((SgroupAtom)a).getSgroup();
                MolAtom[] linkAtoms = sa.getAttachAtoms();
                if (linkAtoms.length > 0) {
                    linkSym = linkAtoms[0].getSymbol();
                    charPos = sym.indexOf(linkSym);
                }
            }
            else {
                linkSym = a.getSymbol();
                charPos = sym.indexOf(linkSym);
            }
        }

        return charPos;
    }
    
    /**
     * Paints the multipage info text at the bottom of the canvas.
     * @param g
     * The graphics context.
     * @param size
     * The size of the canvas
     * @param string
     * The multipage info string
     */
	public void paintMultipageInfo(Graphics g, Dimension size, String string) {
    	// Clears a strip 1.5 font sizes tall at the bottom of the canvas, then draws the text half
    	// a font size in from the left and bottom, restoring the caller's colour and font.
    	Color oldColor = g.getColor();
    	Font oldFont = g.getFont();
		g.setFont(getCommon().getBaseFont());
	
    	// Draw the background rectangle
		g.setColor(getCommon().getBackground());
    	g.fillRect(0, size.height - (int)(getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);    		
    		
		g.setColor(oldColor);
		
		// The printed text
		int m = (int)(getCommon().getBaseFont().getSize() * 0.5);
		g.drawString(string, m, size.height - m);
		
	    g.setFont(oldFont);
    }

	/**
	 * Needs the bold font metrics, which exist only after fonts have been built by a paint.
	 */
	private int getRgroupLabelWidth(int rgid) {
        int width;
        String s = (rgid != 0) ? "R"+rgid+" = " : "R = ";
        FontMetrics fm = boldFontMetrics;
        width = (int)(fm.stringWidth(s) * getTextScale());
        return width;
    }
    
	/**
	 * Sets the bounds to the fragments, widens them on the left for an "Rn = " label when id is
	 * non-zero, and scales so the result fits the canvas. The rectangle is then shifted to centre
	 * it along the axis that did not limit the scale. For example, 200x100 bounds in a 400x300
	 * canvas give factor 2, so the rectangle is shifted vertically.
	 */
	public Rectangle fitFragment(boolean selection, MoleculeGraph[] molg, int id, Dimension canvasSize) {
		int labelWidth = 0;
		Rectangle bounds = new Rectangle(0,0);
		
		setBoundsFor(molg);
		bounds = getBounds();
		if (id != 0) {
			labelWidth = getRgroupLabelWidth(id);
			bounds.x = bounds.x - labelWidth;
			bounds.width = bounds.width + labelWidth;
		}
		
		double mw = (double) canvasSize.width / bounds.width;
		double mh = (double) canvasSize.height / bounds.height;
		
		double m = Math.min(mw, mh);
		setScale(getScale() * m);
		
		bounds = getBounds();
		if (id != 0) {
			// The label width measured at the old scale is multiplied by the same factor rather
			// than measured again.
			labelWidth = (int)(labelWidth * m);
			bounds.x = bounds.x - labelWidth;
			bounds.width = bounds.width + labelWidth;
		}
		
		if (m == mh) {
			bounds.x = bounds.x - (canvasSize.width - bounds.width) / 2; 
		} else {
			bounds.y = bounds.y - (canvasSize.height - bounds.height) / 2; 
		}
		
		return bounds;
	}
}
