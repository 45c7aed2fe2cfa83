package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

/**
 * Paints chemical structures and documents.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private transient Font normalFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient DPoint3[] screenCoords;
    private CTransform3D transformMatrix = new CTransform3D();

    /**
     * Appends the visible bonds, then the incipient bond pairs, then the visible atoms of molg to
     * objs, starting at index nobjs, and returns the new count. The array must be sized with
     * countObjects, which counts every object regardless of visibility, so that count is an upper
     * bound.
     */
    private int fillObjectArray(Object[] objs, MoleculeGraph molg, Vector allIncipientBonds, int nobjs)
    {
		int dispopts = common.getDispopts();
		// The style value is compared with 524288 below; in that style no bonds are added.
		// countObjects applies the same test, and the two must stay in step or objs can overflow.
		int style = dispopts & 0xe0000;
		int enableRgroups = dispopts & 0x4000000;
		MoleculeGraph umol;

		// When the R-group bit is clear, only the root graph is painted. countObjects makes the
		// same choice.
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

		// This removes the matched pairs from allIncipientBonds, so a pair is taken by the first
		// structure holding its first atom and is never added twice.
		Vector incb = findIncipientBondsInMol(allIncipientBonds, molg);
		int nincb = incb != null ? incb.size() : 0;
		// Any objects left unfilled at the end of objs stay null.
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
        // Incipient bonds are counted once here for the whole document. The per-structure calls
        // pass null, so those bonds are not counted again.
        int nobjs = (allIncipientBonds != null ? allIncipientBonds.size() : 0);
        for (int i = 0, n = doc.getObjectCount(); i < n; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) o;
                // The +1 counts the structure object itself as well as its atoms and bonds.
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

		int na = umol.getNodeCount();
		int nb = style == 524288 ? 0 : umol.getBondCount();
		// With a null vector this adds nothing.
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

        // The color is set even when nothing is drawn below.
        g.setColor(common.getMultipageColor());
        if (doc == null) {
            return;
        }

        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }

        // A grid of n columns needs n + 1 vertical lines; for 2 columns of width w they fall at
        // x0, x0 + w and x0 + 2w. The grid is drawn first, then the margins, and the selected page
        // last, so its outline ends up on top.
        for (int i = 0; i < ps.getColumnCount() + 1; i++) {
            p1.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p1.y = ps.getUpperLeftPoint().y;
            p1.z = ps.getUpperLeftPoint().z;

            p2.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
            p2.y = ps.getUpperLeftPoint().y + ps.getHeight() * ps.getRowCount();
            p2.z = ps.getUpperLeftPoint().z;

            calcGP(p1);
            calcGP(p2);

            // Coordinates are rounded up with ceil so shared edges land on the same pixel.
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

    private void paintMargin(Graphics g, PageSettings ps) {

        DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
        calcGP(upperLeft);

        DPoint3 p1 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p2 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p3 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 p4 = (DPoint3) ps.getUpperLeftPoint().clone();

        for (int column = 0; column < ps.getColumnCount(); column++) {
            for (int row = 0; row < ps.getRowCount(); row++) {

                // Each page rectangle is inset by its margins. p1 is top-left, p2 top-right, p3
                // bottom-left and p4 bottom-right.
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

    private void paintSelectedPage(Graphics g, MDocument doc) {

        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        PageSettings ps = doc.getPageSettings();
        g.setColor(common.getMultipageSelectionColor());

        // Pages are numbered row by row from 0. With 3 columns, page 4 is column 1, row 1.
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

        // Every side is drawn twice, the second time one pixel toward the inside of the page,
        // which gives a 2-pixel outline.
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

        // If font initialization still leaves no font, the header is skipped. The Graphics font
        // has not been changed at that point.
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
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

                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = "        " + ((Molecule) m).getName();
                }

                // The text baseline sits two font heights below the top of the page.
                TextGraphics.drawString(g, title, (int) Math.ceil(p1.x), (int) Math.ceil(p1.y + 2 * normalFontMetrics.getHeight()), getTextScale());

                // The page number counts row by row from 1. With 3 columns, row 1, column 0 is
                // page 4.
                String pageNumbering = "Page " + Integer.toString((i * ps.getColumnCount() + j + 1)) + " of " + Integer.toString(allPages) + "        ";

                // This right-aligns the text against the page's right edge. The trailing spaces
                // keep it away from the edge.
                TextGraphics.drawString(g, pageNumbering, (int) Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int) Math.ceil(p2.y + 2 * normalFontMetrics.getHeight()), getTextScale());
            }
        }

        // set original font back
        g.setFont(originalFont);
    }

    /**
     * Collects the atom pairs that electron flow arrows point to, meaning bonds that do not exist
     * yet. Returns null when there are none.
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
     * Counts the pairs whose first atom is in m and leaves u unchanged. A null u gives 0.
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
     * Returns the pairs whose first atom is in m, or null if there are none, and removes them from
     * u.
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
                    // Step back because removing an element shifts the rest down by one.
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
        // Values of two characters or fewer show no message.
        if (s != null && s.length() > 2) {
            char a = s.charAt(0), b = s.charAt(1);
            if ((a == 'M' || a == 'R') && (b == 'I' || b == 'E')) {
                reac = (a == 'R');
                // When a non-empty structure matches the declared kind, no message is shown.
                // "MI123" on a reaction gives {"Internal molecule", "regno = 123"}, and an empty
                // structure always gets the message.
                if (!m.isEmpty() && m.isReaction() == reac) {
                    return null;
                }
                String[] r = new String[2];
                r[0] = (b == 'I') ? "Internal" : "External";
                r[0] += (reac ? " reaction" : " molecule");
                r[1] = "regno = " + s.substring(2);
                return r;
            } else {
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
        mol = mol.getGraphUnion();
        int na = mol.getNodeCount();
        // The array is only reallocated when the atom count changes. Entry i holds the screen
        // point of atom i of the graph union, and the second loop overwrites all of them.
        if (screenCoords == null || screenCoords.length != na) {
            screenCoords = new DPoint3[na];
            for (int i = 0; i < na; i++) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }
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
		// Antialiasing is switched off afterwards rather than restored to its earlier state.
		common.setAntialiasing(g, true);

		// work on copies, the supplied points are not modified
		p1 = (DPoint3)p1.clone();
		p2 = (DPoint3)p2.clone();
		calcGP(p1);
		calcGP(p2);

		// This converts r from molecule units to pixels. With r = 0.5 and scale 30.8, r becomes 10
		// and w = 20.
		r *= imageSize.scale / 1.54;	// 1.54 is avg. bond length
		int w = (int) (2 * r + 0.5);
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double epsilon = 1.54e-12;
		int f = 0;
		// When the points coincide, the angle falls back to 0.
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
        hilitPoint(a.getLocation(), r, g);
    }

    /**
     * Highlights a point. Uses the atom highlight color.
     */
    public void hilitPoint(DPoint3 p, double r, Graphics g) {
		common.setAntialiasing(g, true);
		// calcGP changes its argument in place, so a copy keeps the caller's point.
		hilitPoint0(new DPoint3(p), r, g);
		common.setAntialiasing(g, false);
	}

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
        // The rings are drawn first so the bond is painted over them. hilitAtomPair turns
        // antialiasing off again, which is why it is re-enabled below.
        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);

		common.setAntialiasing(g, true);

		// draw the bond itself
		Object[] objs = new Object[1];
		objs[0] = b;
		// common's shared string buffer and bond options are used inside this block, so painting
		// is serialized on it.
		synchronized (common) {
			if (normalFont == null)
				initFonts(g);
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
		common.setAntialiasing(g, true);

		// ringAround does not set a color, so the highlight color must be set here.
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
		common.setAntialiasing(g, true);
		Color c = o.getColor();
		if (c == null)
			c = common.getForeground();
		// Bit 1 is set for quality above 0, and bit 2 when o has the focus.
		int flags = common.getDispQuality() > 0 ? 1 : 0;
		if (doc.getFocus() == o)
			flags |= 2;
		MoleculeGraph molg = doc.getMainMoleculeGraph();
		// For R-group molecules, the reaction arrow is looked up on the root.
		if (molg instanceof RgMolecule)
			molg = ((RgMolecule) molg).getRoot();
		// Points of the reaction arrow use the atom highlight color. Its midpoint is not painted.
		// Other text boxes use the text box color.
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

    private static boolean isReactionArrowPoint(MoleculeGraph molg, MObject o)
    {
		boolean isEndPoint = false;
		// Any point that is a child of the reaction arrow counts, not only its end points.
		if (o instanceof MPoint && molg instanceof RxnMolecule)
		{
			MPolyline arrow = (MPolyline) ((RxnMolecule)molg).getItsArrow();
			isEndPoint = arrow != null && o.isChildOf(arrow);
		}
		return isEndPoint;
    }

}
