package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0); // size: image size x, y; scale
    private double atomSize = 400d / 1000d;
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font smallFont;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;

    private transient DPoint3[] screenCoords; // temporary
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private Hashtable ringColors = new Hashtable();
    private int atomMinx;
    private int atomMiny;

    /**
     * Returns the screen-space box of an S-group as [top-left, bottom-right], grown to cover
     * expanded children and their sub- and superscripts. It returns null only for a contracted
     * superatom.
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
        // S-groups of type 1 or 2 get no horizontal padding; all others get 5 pixels on each side.
        if (sg.getChildSgroupCount() == 0) {
            if ((sg.getType() != 2) && (sg.getType() != 1)) {
                p[0].x -= (int) 5;
                p[1].x += (int) 5;
            }
        } else {
            for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
                Sgroup csg = sg.getChildSgroup(i);
                // Contracted superatom children are skipped here, so the recursive call below
                // never returns null.
                if (!(csg instanceof SuperatomSgroup)
                        || ((SuperatomSgroup) csg).isExpanded()) {
                    Point[] childBnds =
                            preCalcBoundsOfSgroupFromChildren(g, m, csg, templ);
                    // Without a small font the child box is not widened for its labels. When it is
                    // widened, the right edge grows by the wider of the subscript and superscript,
                    // the top grows by the superscript height and the bottom by the subscript
                    // height.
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
                    if ((csg.getType() != 2)
                            && (csg.getType() != 1)) {
                        childBnds[0].x -= (int) 5;
                        childBnds[1].x += (int) 5;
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

        // Bracket arm length is half of atomSize * scale / 1.54. For example, atomSize 0.4 and
        // scale 28 give 0.4 * 28 / 1.54 * 0.5 ≈ 3.64, which rounds to 4 pixels.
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
     * m is a scratch graph: it is emptied and refilled with the S-group's atoms, so whatever it
     * held before is lost. The caller reads the six values as two 3D corners after
     * transformBounds.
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
     * Antialiasing is turned on before any bond, atom or molecule part is painted. After an
     * MObject the flag is treated as off, so the next molecule part turns it on again. At the end
     * it is switched off.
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
        // Bit 1 is set for display quality above zero. Bit 2 is cleared for every MObject and set
        // only for the focused one.
        int mobjflags = common.getDispQuality() > 0 ? 1 : 0;
        // These shared scratch buffers from common are reset here; attachpts is emptied at the end
        // so the next paint starts empty.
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
            } else if (obj instanceof MoleculeGraph) {
                Molecule m = (Molecule) obj;
                if (!antialias_on) {
                    common.setAntialiasing(g, true);
                    antialias_on = true;
                }
                paintRgSgRxn(g, lpainter, m);
            } else if (obj instanceof MObject) {
                MObject o = (MObject) obj;
                mobjflags &= ~2;
                // doc is dereferenced here, so an object list containing MObjects needs a non-null
                // document.
                if (doc.getFocus() == o) {
                    mobjflags |= 2;
                }
                Color c = o.getColor();
                if (c == null) {
                    c = common.getForeground();
                }
                // An object is highlighted when the document says so, or when it is focused,
                // dragged, or a parent of the dragged object.
                boolean highlighted = doc.isHighlighted(o) || o == focusedMObject
                        || o == draggedMObject || (draggedMObject != null && draggedMObject.isChildOf(o));
                if (isReactionArrow(molg, o)) {
                    // For an R-group molecule the reaction arrow belongs to the root reaction.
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
        if (attachpts.size() != 0 && normalFont != null) {
            g.setColor(common.getForeground());
            g.setFont(normalFont);
            FontMetrics bfm = boldFontMetrics;
            for (int i = attachpts.size() - 1; i >= 0; --i) {
                MolAtom atom = (MolAtom) attachpts.elementAt(i);
                // The clone keeps prepareDrawAttach from shifting the shared screen coordinate.
                DPoint3 p = (DPoint3) screenCoords[umol.indexOf(atom)].clone();
                String s = prepareDrawAttach(atom,
                        preTransform,
                        imageSize.scale,
                        p,
                        bwght);
                // Centers the label on p. For example, ascent 10 and descent 4 put the baseline at
                // p.y + 10 - 7 = p.y + 3.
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
     * p1 and p2 are transformed in place by transformMatrix.
     */
    public void paintArrow(Graphics g, LinePainter lpainter, int style, DPoint3 p1, DPoint3 p2, int type, Color selectionColor, Color hilightColor) {
        CTransform3D trf = transformMatrix;
        trf.transform(p1);
        trf.transform(p2);
        // 262144 lies inside the 0xe0000 mask taken from the display options. Only that style lets
        // the arrow be drawn as in front, when p2 is nearer than p1.
        boolean front = style == 262144 && p2.z < p1.z;
        g.setColor(common.getForeground());
        lpainter.drawArrow(g, p1, p2, front, type);
    }

    /**
     * Snaps the arrow to the nearest multiple of 15 degrees and keeps its length and midpoint. For
     * example, a vector of (10, 3) is about 16.7 degrees and length 10.44, so it becomes 15
     * degrees, roughly (10.09, 2.70). p1 and p2 are rewritten whether or not the arrow is drawn,
     * and drawing happens only when rxnMissingDocument is true.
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
            // && binds tighter than ||, so this matches the arrow polyline itself or any MPoint
            // that is a child of it.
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
        // When both atoms are selected, the line is drawn in the selection color without end
        // colors. Otherwise the shades come from the first atom and the ends take the colors of
        // the two atoms.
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
        // Clears the end colors so they do not carry over to later lines from this painter.
        lpainter.setEndColors(null, null);
    }

    /**
     * Picks the attachment label from getAttach(), where 1, 2 and 3 have fixed texts and anything
     * else shows "*?". It then moves p half a scale unit opposite to the summed bond weight
     * vector. For example, weights (3, 4, 0) with scale 20 give r = 5 and c = -2, so p.x moves by
     * -6 and p.y by +8.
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
        // With a near-zero weight vector there is no direction to oppose, so the label goes a
        // fixed half scale unit along y instead.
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
        // Same as the full overload, but with inToolbar false.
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
        double[] xyminm = new double[4]; // bounding box for text and lines (excluding atoms)
        xyminm[0] = Double.MAX_VALUE;
        xyminm[1] = Double.MAX_VALUE;
        xyminm[2] = -Double.MAX_VALUE;
        xyminm[3] = -Double.MAX_VALUE;
        // Atom size and bond spacing are scaled by 1.54, and one font point is 1/12 of the scaled
        // atom size. For example, 0.4 becomes 0.616, so one point is about 0.0513.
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
        // Template mode reserves only normal-font ascent and descent. Otherwise there is room for
        // small-font scripts: 1.5 small ascents above, and half a small ascent plus a descent
        // below, never less than the normal font.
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
        // Only the first molecule's decoded text is considered. If nothing else set the box, the
        // box becomes that text block: the widest line wide, and one ascent plus a line height per
        // extra line high. Otherwise only the top gains one ascent.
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
        // sgds index 3 extends the lower y bound and index 1 the upper one.
        xyminm[0] += sgds[0];
        xyminm[2] += sgds[2];
        xyminm[1] += sgds[3];
        xyminm[3] += sgds[1];
        // An inverted box means nothing was measured, so it collapses to the origin before the
        // one-point margin is added.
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
        // Only the half sizes are multiplied by scale; the center is not.
        xyrr[2] = 0.5 * scale * (xyminm[2] - xyminm[0]);
        xyrr[3] = 0.5 * scale * (xyminm[3] - xyminm[1]);
        if (templ && inToolbar) {
            xyrr[2] -= 3.5 * onept;
            xyrr[3] -= 3.5 * onept;
        }
        // Half sizes never go below 0.00005. If both are below that, the result is a unit box
        // centered at the origin.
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

}
