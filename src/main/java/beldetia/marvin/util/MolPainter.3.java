package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

public class MolPainter implements DispOptConsts, StereoConstants,
                                   Serializable {

    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0);

    private double[] boundsXYRR = new double[4];

    private double atomSize = 0.4D;

    private transient Font normalFont = null;

    private transient Font bigBoldFont = null;

    private transient FontMetrics normalFontMetrics = null;

    private transient FontMetrics bigBoldFontMetrics = null;

    private CTransform3D transformMatrix = new CTransform3D();

    private CTransform3D preTransform = new CTransform3D();

    private CTransform3D invPreTransform = new CTransform3D();

    private boolean anyBondIsSolidLine = false;

    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics g) {
        common.setAntialiasing(g, true);

        SelectionMolecule m = new SelectionMolecule();
        g.setColor(common.getAtomHighlightColor());
        paintSgroupBrackets(g, sg, mol, m, false);

        // draw bullets for the atoms of a group without child groups
        double sr = getAtomSize() * 0.5D;
        // Bullets are drawn only for groups without child groups.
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

    private void hilitDataSgroup(DataSgroup dsg, Graphics g, MoleculeGraph m) {
        Rectangle r = getDataLabelBounds(dsg);
        // A detached label gets one box at its absolute position; otherwise one box is drawn at
        // each atom.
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
        common.setAntialiasing(g, true);

        // calcGP converts its argument in place, so the caller's point is cloned first.
        DPoint3 p = (DPoint3) pos.clone();
        calcGP(p);
        // Scale is kept relative to 1.54, and maxScale multiplies by the same factor, so both must
        // change together. Scale 30.8 and r = 1 give r = 20 px and w = 40.
        r *= imageSize.scale / 1.54D;
        int w = (int) (2 * r + 0.5D);

        g.setColor(common.getAtomHighlightColor());
        g.drawRect((int) (p.x - r), (int) (p.y - r), w, w);

        common.setAntialiasing(g, false);
    }

    /** Paints 2D rotation indicator around point "p".
     */
    public void rot2dPic(DPoint3 p, double r, double phi, Graphics g) {
        DPoint3 q = (DPoint3) p.clone();
        calcGP(q);
        rotPic(q, r, phi, null, 6, true, g);
    }

    /** Paints 3D rotation indicator around point "p".
     */
    public void rot3dPic(DPoint3 p, double r, double xphi, double yphi,
                         double phi, Graphics g) {
        DPoint3 q = (DPoint3) p.clone();
        calcGP(q);
        CTransform3D t = new CTransform3D();
        // Both tilt angles zero would leave the first two rotation arguments both zero, so xphi is
        // forced to 1.
        if (xphi == 0.0D && yphi == 0.0D) {
            xphi = 1.0D;
        }
        t.setRotation(- yphi, xphi, 0.0D, Math.PI / 2);
        t.setRotationCenter(q);
        rotPic(q, r, phi, t, 9, false, g);
    }

    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t,
                        int n, boolean saw, Graphics g) {
        common.setAntialiasing(g, true);

        r *= imageSize.scale / 1.54D;
        double d = r / 3;

        g.setColor(common.getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getLineThickness(),
                                               getLineThicknessAsInt());
        // In saw mode each of the n steps adds two points. Even indices lie on radius r and odd
        // ones on r + d = 4r/3, so n = 6 gives 12 points and a toothed ring.
        DPoint3[] pts1 = new DPoint3[saw ? 2 * n : n];
        DPoint3[] pts2 = new DPoint3[saw ? 2 * n : n];
        double dz = r / 3;

        for (int i = 0; i < n; i++) {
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
            // The modulo wraps the last point back to the first, which closes the ring.
            int k = (i + 1) % pts1.length;
            // Ring edges are drawn only when both ends lie below the centre's z. Without a
            // transform, pts2 sits at q.z - dz and is always drawn, pts1 at q.z + dz never, and
            // every connector is drawn.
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

    private static void gDrawLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Any failure in drawLine is logged and swallowed so one bad line does not abort painting.
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (Throwable ex) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 +
                               " " + x2 + " " + y2 + " " + ex.getMessage());
        }
    }

    private static boolean isNaN(double v) {
        // Only NaN is unequal to itself.
        return v != v;
    }

    public void setScreen(Dimension d) {
        // The translation is recomputed only when the size actually changes.
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            setCentralized(centralized);
        }
    }

    public MolImageSize getImageSize() {
        // A copy is returned so callers cannot change the painter's size.
        return (MolImageSize) imageSize.clone();
    }

    /** Checks if molecule location is already set.
     */
    public boolean areBoundsSet() {
        synchronized (common) {
            // A zero half-extent is taken to mean no bounds have been set yet.
            return boundsXYRR != null && boundsXYRR[2] != 0 &&
                   boundsXYRR[3] != 0;
        }
    }

    /** Calculates the maximal scale factor supported by the rectangle
     * of size "d".
     */
    public double maxScale(Dimension d) {
        synchronized (common) {
            // Entries 2 and 3 are half-extents. Width 400 with rx 5 gives 40, height 300 with ry 5
            // gives 30, so the result is 30 * 1.54 = 46.2. A zero half-extent makes its ratio
            // infinite, with no exception.
            double m1 = d.width / (2 * boundsXYRR[2]);
            double m2 = d.height / (2 * boundsXYRR[3]);
            double m = m1 > m2 ? m2 : m1;
            return m * 1.54D;
        }
    }

    private double trax = 0.0D, tray = 0.0D;

    private double mag0;

    private boolean centralized = false;

    public void setCentralized(boolean v) {
        synchronized (common) {
            centralized = v;
            if (v) {
                // The translation centres the bounds in the image. Width 400 with mag0 20 gives 10
                // - rx. When not centralized, the previous translation is kept.
                trax = imageSize.width / (2 * mag0) - boundsXYRR[2];
                tray = imageSize.height / (2 * mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    private boolean fixbounds;

    /** Preliminary bounds calculations.
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false, false);
    }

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

    private void transformBounds(double[] bnds) {
        // Converts centre plus half-extents into two opposite corners and maps them back through
        // the inverse pre-transform. The result is corner 1 in entries 0-2 and corner 2 in entries
        // 3-5.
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
        synchronized (common) {
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2],
                             boundsXYRR[1] + boundsXYRR[3], 0.0D);
            // Adding 0.5 before truncating rounds the pixel size of positive extents.
            return new Rectangle(p.x, p.y,
                                 (int) (2 * boundsXYRR[2] * mag0 + 0.5D),
                                 (int) (2 * boundsXYRR[3] * mag0 + 0.5D));
        }
    }

    /** Returns rectangle surrounding molecules transformed by global
     * transform matrix with scale factor "mag".
     */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        double[] xyrr = new double[4];
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        // Atom size is multiplied by the transform's scale here, while the other bounds calls pass
        // it unscaled.
        calcBounds(common, mols, atomSize * Math.abs(transformMatrix.getScale()), common.getBondSpacing(), false, false, xyrr, transformMatrix, 1.0D, imSize);
        // One extra pixel on the left and top, and one on the size, so antialiased edges are not
        // clipped.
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

    public Rectangle getDataLabelBounds(DataSgroup dsg) {
        // These fallbacks are used until font metrics exist.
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
        // Zero displayed lines means no limit.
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
                // Without metrics, a character is estimated at a third of the line height; 9
                // characters at height 16 give 48.
                lineWidth = height * line.length() / 3;
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }
        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;

        // The box is relative to the anchor, with the first baseline at y = 0. Two lines of height
        // 16, ascent 12, descent 3 and widest 50 give (-3, -15, 56, 38). With no lines the width
        // is 2 * descent.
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
        // While fixbounds is set the bounds are frozen. The MoleculeGraph[] overload below does
        // not check it.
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
        if (fixbounds || mols == null || mols.length <= 0) return;
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                   false, true, boundsXYRR, preTransform,
                   1 / Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);
    }

    /** Gently update of bounds according to molecule graph.
     */
    public void setBoundsFor(MoleculeGraph[] moleculeGraph) {
        if (moleculeGraph == null) return;
        calcBounds(common, moleculeGraph, atomSize, common.getBondSpacing(),
                   false, true, boundsXYRR, preTransform,
                   1 / Math.abs(preTransform.getScale()), imageSize);
        setCentralized(centralized);
    }

    public void setBoundsFor(MDocument doc) {
        if (doc == null) return;
        Molecule[] mols = doc.getAllMolecules();
        // Runs before the bounds are measured so they reflect the adjusted document.
        fixRxnArrows(doc);
        setBoundsFor(mols);
    }

    /**
     * Does not recompute the translation; call setCentralized or a setBoundsFor afterwards for it
     * to take effect.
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

    private void setBondOptions(MoleculeGraph m) {
        // These two bits select the bond mode. When both are clear the nearest Molecule ancestor
        // carrying "anyBondsFromCoords" decides, or false if none does. Otherwise only exactly
        // 0x400000 means solid.
        int f = common.getDispopts() & 0x600000;
        if (f == 0) {
            anyBondIsSolidLine = false;
            for (CGraph p = m; p != null && p instanceof Molecule;
                 p = p.getParent()) {
                String s = (String) ((Molecule) p)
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

    private void paintReaction(Graphics g, LinePainter lpainter, int style,
                               RxnMolecule rxmol) {
        DPoint3[] ar = rxmol.getReactionArrow();
        DPoint3 p1 = ar[0], p2 = ar[1];

        int type = rxmol.getReactionArrowType();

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
                    // Only components whose transformed centre has x at or left of this one's are
                    // candidates; the nearest of them gets the plus-sign.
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
                    // Midway between the far edge of mj and the near edge of mk. For example uj =
                    // 0.3 and uk = 0.7 put the plus at 0.5, halfway between the centres.
                    double u = (uj + uk) / 2.0D;
                    double x = oj.x + u * (ok.x - oj.x);
                    double y = oj.y + u * (ok.y - oj.y);

                    int w = bigBoldFontMetrics.stringWidth("+");
                    int h = bigBoldFontMetrics.getHeight();
                    g.setFont(bigBoldFont);
                    // Shifting the baseline down by 7/24 of the font height roughly centres the
                    // glyph vertically on y.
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

            double w = x2 - x1, h = y2 - y1;
            // The box is padded by 20% of the arrow length on every side. A horizontal arrow 10
            // long gives d = 2 and a 14 by 4 box.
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

        common.setAntialiasing(g, true);
    }

    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2,
                                 Molecule m, int type) {
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident centres have no direction to project on, so 0 is returned. A molecule with no
        // atoms also yields 0.
        if (d == 0.0D) {
            return 0.0D;
        }

        // Dividing by d twice makes u a fraction of the o1-to-o2 distance: 0 at o1 and 1 at o2.
        double fx = dx / d / d, fy = dy / d / d, fz = dz / d / d;

        double umax = 0.0D;
        // type 0 gives sign +1 and returns the largest projection; type 1 gives sign -1, so the
        // maximum of negated values turned back is the smallest one.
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

    private void drawDataSgroupData(Graphics g, DPoint3 loc, DataSgroup dsg) {
        Font originalFont = g.getFont();
        // Fonts are created lazily from the first Graphics. If that fails nothing is drawn.
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        int height = normalFontMetrics.getHeight();
        // loc is converted to device points and then moved down a line at a time. Callers that
        // reuse it reset x and y before each call.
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
        // The caller's font is restored so later painting is unaffected.
        g.setFont(originalFont);
    }

}
