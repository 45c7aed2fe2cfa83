/*
 * Static helpers that tidy molecule drawings: they score how badly two atom sets overlap, save and
 * restore atom coordinates, build a rotation about a bond, lay out reaction parts and R-group
 * members, and swap cis/trans-unknown double-bond marks between wiggly single bonds and a crossed
 * double bond. Layout starts in arrangeComponents, which calls arrangeReaction or
 * arrangeMolecules. Both size things through XYminmax and move them through transform, which also
 * moves expanded superatoms. saveCoords and restoreCoords share a flat array from
 * createSavedCoordsArray, so the atom count and order must not change between the two calls.
 */
package beldetia.marvin.util;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

public class CleanUtil {
    /**
     * Unit spacing for layout and for scoring; the literal 2.3716 used later is 1.54 squared, and
     * 4.62 is three times 1.54.
     */
    private static final double CCLENGTH = 1.54;

    /**
     * Compared against getLocalParity results; the two STEREO1_MASK bits set together mark a bond
     * as wiggly, which is how hasWiggly and setCTCrossedBond recognise it.
     */
    private static final int PARITY_EITHER = 0x30;
    private static final int STEREO1_MASK = 0x18;

    /**
     * CTUMASK selects the double-bond stereo field, and a field equal to CISTRANS selects the
     * bonds handled by setCTWigglyBond; that method clears the whole field, and setCTCrossedBond
     * writes CISTRANS back.
     */
    private static final int CISTRANS = 0x60;
    private static final int CTUMASK = 0xe0;

    /**
     * Filled on first use in arrangeComponents through classForName, then reused for later calls.
     */
    static Class selectionMoleculeClass;

/*
 * Calculates a badness value between the atoms of mol1 and mol2, based on
 * the overlappings and broken bond lengths
 */
    public static double calcBadness(MoleculeGraph mol1, MoleculeGraph mol2, MolAtom sa, MolBond[] xbonds) {

        // Buffers that getLocation fills in place for each atom of each pair.
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        double b = 0;

        Vector atoms1 = mol1.getNodeVector();
        Vector atoms2 = mol2.getNodeVector();

        // Removes mol2's atoms from the first set, so each scored pair has one atom outside mol2
        // and one inside it.
        for (int i = 0; i < atoms2.size(); i++) {
            MolAtom a = (MolAtom) atoms2.elementAt(i);
            atoms1.removeElement(a);
        }

        // sa joins the second set so that its distances to mol1's other atoms are also scored.
        if ((sa != null) && !atoms2.contains(sa))
            atoms2.addElement(sa);

        for (int i = 0; i < atoms1.size(); i++) {
            MolAtom a1 = (MolAtom) atoms1.elementAt(i);
            a1.getLocation(p1);

            for (int j = 0; j < atoms2.size(); j++) {
                MolAtom a2 = (MolAtom) atoms2.elementAt(j);
                a2.getLocation(p2);

                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double dz = p2.z - p1.z;
                // Squared distance; both penalties compare squares, so no square root is needed.
                double rsq = (dx * dx + dy * dy + dz * dz);

                MolBond bond = null;
                // Looks for a bond among a1's own edges first; the xbonds array is searched only
                // when none is found, matching endpoints in either order.
                for (int k = 0; (k < a1.getEdgeCount()) && (bond == null); k++) {
                    CEdge bb = a1.getEdge(k);
                    if ((bb.getNode1() == a2) || (bb.getNode2() == a2))
                        bond = (MolBond) bb;
                }
                if (xbonds != null)
                    for (int k = 0; (k < xbonds.length) && (bond == null); k++) {
                        MolBond bb = xbonds[k];
                        CNode c1 = bb.getNode1();
                        CNode c2 = bb.getNode2();
                        if (((c1 == a1) && (c2 == a2)) || ((c1 == a2) && (c2 == a1)))
                            bond = bb;
                    }

                if (bond != null) { // there is a bond between the two atoms

                    // Bonded pair: adds 1 minus the ratio of the smaller to the larger squared
                    // length, so the exact desired length costs 0. For example, l0 = 1.54 at
                    // distance 3.08 gives lsq/rsq = 0.25 and adds 0.75.
                    double l0 = mol1.getDesiredLength(bond);
                    double lsq = l0 * l0;
                    if (rsq < lsq) {
                        b += (1 - rsq / lsq);
                    } else {
                        b += (1 - lsq / rsq);
                    }
                } else { // there is no bond between the two atoms
                    // Non-bonded pair: closer than one C-C length costs between 2 (full overlap)
                    // and 1; farther away it costs lsq/rsq. Both branches give 1 at exactly 1.54,
                    // and at 3.08 the cost is 0.25.
                    double lsq = 2.3716; // CCLENGTH * CCLENGTH
                    if (rsq < lsq) {
                        b += (2 - rsq / lsq);
                    } else {
                        b += lsq / rsq;
                    }
                }
            }
        }

        return b;
    }

    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        int na = g.getAtomCount();
        // Three doubles per atom: x, y and z in atom index order.
        double[] coords = new double[3 * na];
        return coords;
    }

    public static void saveCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        int k = 0;
        for (int i = 0; i < na; i++) {
            MolAtom a = g.getAtom(i);
            coords[k++] = a.getX();
            coords[k++] = a.getY();
            coords[k++] = a.getZ();
        }
    }

    /**
     * Reads back the triples written by saveCoords; if the graph now has more atoms than when
     * saved, the array index runs past its end.
     */
    public static void restoreCoords(MoleculeGraph g, double[] coords) {
        int na = g.getAtomCount();
        int k = 0;
        for (int i = 0; i < na; i++) {
            double x = coords[k++];
            double y = coords[k++];
            double z = coords[k++];
            g.getAtom(i).setXYZ(x, y, z);
        }
    }

    public static CTransform3D createRotationAboutBond(MolBond b, double phi) {
        DPoint3 p1 = b.getAtom1().getLocation();
        DPoint3 p2 = b.getAtom2().getLocation();

        // The rotation centre is the bond midpoint, and the axis is the unit vector from atom1 to
        // atom2.
        DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);

        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;

        // If both atoms share a location, r12 is 0 and the axis components become NaN.
        double r12 = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double ex = dx / r12;
        double ey = dy / r12;
        double ez = dz / r12;

        CTransform3D t = new CTransform3D();
        t.setRotation(ex, ey, ez, phi);
        t.setRotationCenter(p0);

        // Removes rounding noise, for example cos(90°) ≈ 6e-17 becomes exactly 0.
        setSmallToZero(t, 1e-12);
        return t;
    }

    private static void setSmallToZero(CTransform3D t, double epsilon) {
        t.m00 = setSmallToZero(t.m00, epsilon);
        t.m01 = setSmallToZero(t.m01, epsilon);
        t.m02 = setSmallToZero(t.m02, epsilon);
        t.m03 = setSmallToZero(t.m03, epsilon);
        t.m10 = setSmallToZero(t.m10, epsilon);
        t.m11 = setSmallToZero(t.m11, epsilon);
        t.m12 = setSmallToZero(t.m12, epsilon);
        t.m13 = setSmallToZero(t.m13, epsilon);
        t.m20 = setSmallToZero(t.m20, epsilon);
        t.m21 = setSmallToZero(t.m21, epsilon);
        t.m22 = setSmallToZero(t.m22, epsilon);
        t.m23 = setSmallToZero(t.m23, epsilon);
        t.m30 = setSmallToZero(t.m30, epsilon);
        t.m31 = setSmallToZero(t.m31, epsilon);
        t.m32 = setSmallToZero(t.m32, epsilon);
        t.m33 = setSmallToZero(t.m33, epsilon);
    }

    private static double setSmallToZero(double x, double epsilon) {
        // Values whose magnitude equals epsilon are also zeroed, because the test is strictly
        // greater.
        return (Math.abs(x) > epsilon) ? x : 0;
    }

    private static void transform(MoleculeGraph m, CTransform3D T) {
        // Superatoms of expanded superatom S-groups are moved first, so they receive the same
        // transform as the graph's atoms.
        if (m instanceof Molecule)
            transformByParent((Molecule) m, T);
        m.transform(T);
    }

    private static void transformByParent(Molecule m, CTransform3D T) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            // Type 0 is handled as a superatom S-group, and the cast depends on that.
            if (m.getSgroup(i).getType() == 0) { // superatom S-group
                SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(i);
                if (sg.isExpanded() && (sg.getSuperAtom() != null)) {
                    // The flag is true when the 2D determinant is negative, which means the
                    // transform mirrors the plane.
                    sg.getSuperAtom().transform(T, (T.determinant2D() < 0));
                }
            }
        }
    }

    /**
     * Returns true when something was arranged. An RgMolecule without R-groups is arranged only if
     * its root is a reaction; any other root returns false with nothing moved.
     */
    public static boolean arrangeComponents(MoleculeGraph mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) mol;

            Object r = m.getRoot();
            int Rgcount = m.getRgroupCount();
            if (Rgcount == 0) {
                if (r instanceof RxnMolecule) {
                    arrangeReaction((RxnMolecule) r);
                    return true;
                } else {
                    return false;
                }
            }

            double xyminmax[] = null;

            // The bounding box used to place the R-groups comes from the products, else the
            // reactants, else the agents. If all three are empty, rxnm stays null and XYminmax
            // throws NullPointerException.
            if (r instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) r;
                arrangeReaction(rxn);

                Molecule rxnm[] = null;
                if (rxn.getProductCount() > 0) {
                    rxnm = new Molecule[rxn.getProductCount()];
                    for (int i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getProduct(i);
                } else if (rxn.getReactantCount() > 0) {
                    rxnm = new Molecule[rxn.getReactantCount()];
                    for (int i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getReactant(i);
                } else if (rxn.getAgentCount() > 0) {
                    rxnm = new Molecule[rxn.getAgentCount()];
                    for (int i = 0; i < rxnm.length; i++)
                        rxnm[i] = rxn.getAgent(i);
                }
                xyminmax = XYminmax(rxnm);
            } else {
                MoleculeGraph root = (MoleculeGraph) r;

                // A non-reaction root is split into fragments and laid out in a grid with two-bond
                // gaps and an automatic column count.
                arrangeMolecules(root.findFrags((selectionMoleculeClass != null) ? selectionMoleculeClass : (selectionMoleculeClass = classForName("beldetia.struc.SelectionMolecule"))), 2, -1);
                xyminmax = XYminmax(root);
            }

            // R-groups start at the root's right edge and at its vertical middle.
            double rootXmax = xyminmax[1];
            double RgroupY = (xyminmax[2] + xyminmax[3]) / 2;

            CTransform3D T = new CTransform3D();
            Molecule Rg[][] = new Molecule[Rgcount][];

            for (int i = 0, rgl = Rg.length; i < rgl; i++) {
                Rg[i] = new Molecule[m.getRgroupMemberCount(i)];
                int memberCount = m.getRgroupMemberCount(i);
                for (int j = 0; j < memberCount; j++)
                    Rg[i][j] = m.getRgroupMember(i, j);
                arrangeMolecules(Rg[i], 1, -1);

                xyminmax = XYminmax(Rg[i]);

                RgroupY = RgroupY - xyminmax[3] - 4.62; // 3*CCLENGTH

                // Moves the group's left edge to 4.62 right of the root's right edge, so every
                // group lines up in one column.
                T.setTranslation(rootXmax - xyminmax[0] + 4.62, RgroupY, 0); // 3*CCLENGTH

                for (int j = 0; j < memberCount; j++)
                    transform(m.getRgroupMember(i, j), T);

                RgroupY += xyminmax[2];

                T.setIdentity();
            }
            return true;
        } else if (mol instanceof RxnMolecule) {
            arrangeReaction((RxnMolecule) mol);
            return true;
        }
        return false;
    }

    public static void arrangeReaction(RxnMolecule m) {

        // These extents stay 0 when there are no agents, so the arrow is then built around the
        // origin.
        double AgentLeft = 0;
        double AgentRight = 0;
        double AgentWidth = 0;
        double AgentBottom = 0;

        MoleculeGraph[] mf = null;

        int an = m.getAgentCount();
        if (an > 0) {
            mf = new MoleculeGraph[an];
            int pos = 0;
            for (int i = 0; i < an; i++) {
                mf[pos++] = m.getAgent(i);
            }
            // Passing the count as the column number lays the agents out in a single row.
            arrangeMolecules(mf, 2, mf.length);
            double xyminmax[] = XYminmax(mf);
            AgentLeft = xyminmax[0];
            AgentRight = xyminmax[1];
            AgentWidth = AgentRight - AgentLeft;
            AgentBottom = xyminmax[2];
        }

        DPoint3 arrow[] = new DPoint3[2];
        // The arrow spans the agents plus 10% of their width on each side; for agents from -2 to
        // 2, it runs from -2.4 to 2.4.
        double mult = 0.1;
        arrow[0] = new DPoint3(AgentLeft - AgentWidth * mult, 0, 0);
        arrow[1] = new DPoint3(AgentRight + AgentWidth * mult, 0, 0);

		/*
		 * If the two points are the same, set a reasonable size.
		 */

        if (arrow[1].isOrigo2D()) {
            // Both ends are at the origin when there are no agents, so the end point is moved to
            // one bond length along x.
            arrow[1].x = CCLENGTH;
        }

        m.setReactionArrowEndPoints(arrow);

        double dx = (arrow[1].x - arrow[0].x);
        // The gap between the arrow and the reactants or products is a third of the arrow length,
        // but at least 3.08. An arrow 1.54 long gives 3.08; an arrow 12 long gives 4.
        dx = dx / 3 < 2 * CCLENGTH ? 2 * CCLENGTH : dx / 3;

        CTransform3D T = new CTransform3D();

        if (an > 0) {
            T.setIdentity();
            // Centres the agents on the arrow midpoint and lifts them so their bottom sits dx/2
            // above the arrow, since both arrow ends have y = 0.
            DPoint3 agentT = new DPoint3(
                    arrow[0].x + (arrow[1].x - arrow[0].x) / 2 - (AgentLeft + AgentWidth / 2),
                    ((arrow[1].y - arrow[0].y) / 2) - AgentBottom + dx / 2,
                    0);

            T.setTranslation(agentT);
            for (int i = 0, mfl = mf.length; i < mfl; i++)
                transform(mf[i], T);
        }

        int nr = m.getReactantCount();
        if (nr > 0) {
            mf = new MoleculeGraph[nr];
            int pos = 0;
            for (int i = 0; i < nr; i++) {
                mf[pos++] = m.getReactant(i);
            }
            arrangeMolecules(mf, 2, mf.length);
            double xyminmax[] = XYminmax(mf);
            double ReactRight = xyminmax[1];
            double ReactVertMiddle = (xyminmax[3] + xyminmax[2]) / 2;

            // The reactants' right edge is placed dx left of the arrow start, with their vertical
            // middle on the arrow's y.
            DPoint3 reactionT = new DPoint3(
                    arrow[0].x - ReactRight - dx,
                    arrow[0].y - ReactVertMiddle,
                    0);

            T.setIdentity();
            T.setTranslation(reactionT);
            for (int i = 0, mfl = mf.length; i < mfl; i++)
                transform(mf[i], T);
        }

        int np = m.getProductCount();
        if (np > 0) {
            mf = new MoleculeGraph[np];
            int pos = 0;
            for (int i = 0; i < np; i++) {
                mf[pos++] = m.getProduct(i);
            }
            arrangeMolecules(mf, 2, mf.length);
            double xyminmax[] = XYminmax(mf);
            double ProdLeft = xyminmax[0];
            double ProdVertMiddle = (xyminmax[3] + xyminmax[2]) / 2;

            // The products' left edge is placed dx right of the arrow end, with their vertical
            // middle on the arrow's y.
            DPoint3 productT = new DPoint3(
                    arrow[1].x - ProdLeft + dx,
                    arrow[1].y - ProdVertMiddle,
                    0);

            T.setIdentity();
            T.setTranslation(productT);
            for (int i = 0, mfl = mf.length; i < mfl; i++)
                transform(mf[i], T);
        }
        // If the ends still coincide, setReactionArrow is called.
        if (arrow[0].distance2D(arrow[1]) == 0)
            m.setReactionArrow();
    }

    /**
     * Grid layout: each graph is centred at the origin in x and y, then placed left to right in
     * rows of col, with rows going downward and gaps of dist*CCLENGTH between items.
     */
    public static void arrangeMolecules(CGraph mo[], int dist, int col) {
        CTransform3D T = new CTransform3D();

        double xmin[] = new double[mo.length];
        double xmax[] = new double[mo.length];
        double ymin[] = new double[mo.length];
        double ymax[] = new double[mo.length];

        double rowymin = 0;
        double rowymax = 0;

        double xmove = 0;
        double ymove = 0;
        // A negative col means round(sqrt(n+1)), so 5 graphs give round(2.449) = 2 columns. An
        // explicit col must be positive, because c only advances inside the column loop.
        col = col < 0 ? (int) Math.round(Math.sqrt(mo.length + 1)) : col;
        int c = 0;

        for (int s = 0, mol = mo.length; s < mol; s++) {
            MoleculeGraph m = (MoleculeGraph) mo[s];

            DPoint3 center = m.calcCenter();

            T.setIdentity();
            // Only x and y are shifted; z keeps its value.
            T.setTranslation(-center.x, -center.y, 0);
            transform(m, T);

            // Extents are taken after centring, so they are relative to each graph's own centre.
            double v[] = XYminmax(m);

            xmin[s] = v[0];
            xmax[s] = v[1];
            ymin[s] = v[2];
            ymax[s] = v[3];
        }

        while (c < mo.length) {
            rowymin = Double.MAX_VALUE;

            for (int i = 0; i < col; i++) {
                if (c < mo.length) {
                    MoleculeGraph m = (MoleculeGraph) mo[c];
                    // xmove holds the previous item's right edge, and subtracting xmin puts this
                    // item's left edge one gap beyond it. With a previous xmax of 1, xmin of -2
                    // and dist 2, xmove becomes 6.08, so the left edge lands at 4.08.
                    if (i > 0)
                        xmove = xmove - xmin[c] + dist * CCLENGTH;

                    T.setIdentity();
                    T.setTranslation(xmove, ymove, 0);
                    transform(m, T);

                    rowymin = (rowymin > ymin[c]) ? ymin[c] : rowymin;
                    xmove += xmax[c];
                    c++;
                }
            }
            xmove = 0;
            ymove = ymove + rowymin - dist * CCLENGTH;

            int r = c;
            rowymax = -Double.MAX_VALUE;
            for (int i = 0; i < col; i++) {
                if (r < mo.length) {
                    rowymax = (rowymax < ymax[r]) ? ymax[r] : rowymax;
                    r++;
                }
            }
            ymove = ymove - rowymax;
        }

    }

    /**
     * Returns {xmin, xmax, ymin, ymax} from the visible coordinates; a graph with no atoms gives
     * all zeros.
     */
    private static double[] XYminmax(MoleculeGraph m) {
        int ac = m.getAtomCount();

        if (ac == 0)
            return new double[]{0, 0, 0, 0}; // xmin,xmax,ymin,ymax

        double v[] = new double[4];

        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        for (int i = 0; i < ac; i++) {
            double visCoords[] = m.getVisibleCoords(m.getAtom(i));
            if (visCoords[0] < xmin)
                xmin = visCoords[0];
            if (visCoords[0] > xmax)
                xmax = visCoords[0];
            if (visCoords[1] < ymin)
                ymin = visCoords[1];
            if (visCoords[1] > ymax)
                ymax = visCoords[1];
        }

        v[0] = xmin;
        v[1] = xmax;
        v[2] = ymin;
        v[3] = ymax;

        return v;
    }

    /**
     * Union of the member boxes. Any atom-less member contributes zeros, which pull the box to
     * include the origin. An empty array returns the ±Double.MAX_VALUE starting values unchanged.
     */
    private static double[] XYminmax(MoleculeGraph mols[]) {
        double v[] = new double[4];

        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        for (int i = 0, ml = mols.length; i < ml; i++) {
            mols[i].getLocation();

            double xyminmax[] = XYminmax(mols[i]);

            xmin = (xmin > xyminmax[0]) ? xyminmax[0] : xmin;
            xmax = (xmax < xyminmax[1]) ? xyminmax[1] : xmax;
            ymin = (ymin > xyminmax[2]) ? xyminmax[2] : ymin;
            ymax = (ymax < xyminmax[3]) ? xyminmax[3] : ymax;
        }

        v[0] = xmin;
        v[1] = xmax;
        v[2] = ymin;
        v[3] = ymax;

        return v;
    }

    /**
     * May change CTAB.
     * <p/>
     * For each cis/trans unknown double bond sets a wiggly (either)
     * single bond at one of its ends, unless both ends are in a small ring
     * (ring size below 8), and clears the cis/trans flag.
     * If it runs successfully on each bond then returns true, else false.
     */
    public static boolean setCTWigglyBond(MoleculeGraph m) {
        // A bond that fails keeps its flag and makes the result false, but the loop still goes on
        // through the remaining bonds.
        boolean success = true;
        int bc = m.getBondCount();
        int ctab[][] = m.getCtab();

        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);

            int stereo = b.getFlags() & CTUMASK;
            if (stereo == CISTRANS) {

                // Atom indices come from indexOf and are used both in the ctab rows and in the
                // smallest-ring-size array.
                if (setCTWigglyBond(m, m.indexOf(b.getNode1()), m.indexOf(b.getNode2()), ctab))
                    b.setFlags(0, CTUMASK);
                else
                    success = false;
            }
        }
        return success;
    }

    /* Finds a single bond at one end of the i1-i2 double bond and makes it wiggly. */
    static boolean setCTWigglyBond(MoleculeGraph m, int i1, int i2, int ct[][]) {

        MolAtom a1 = m.getAtom(i1);
        MolAtom a2 = m.getAtom(i2);

        // The array is indexed by atom; a positive size is taken to mean the atom is in a ring.
        int sssrSize[] = m.getSmallestRingSizeForIdx();

        // If either end already has a wiggly bond, nothing is changed and the result counts as
        // success.
        if (hasWiggly(a1) || hasWiggly(a2))
            return true;

        if (sssrSize[i1] > 0 && sssrSize[i2] > 0)
            if (sssrSize[i1] < 8 && sssrSize[i2] < 8)
                return true;

        /* otherwise the bond is stereogenic */

        MolBond b = null;
        // ct[i] lists atom i's neighbour indices. The checks run in this order, stopping at the
        // first match: the end with exactly two neighbours when the other end lacks two; then a
        // single bond from a1 to a neighbour that has only one neighbour; then the same from a2;
        // then any single bond from a1 with parity 0 or PARITY_EITHER; then the same from a2. If
        // nothing matches, the method returns false.
        if (ct[i1].length == 2 && ct[i2].length != 2) {
            for (int i = 0, ll = ct[i1].length; i < ll; i++) {
                // Pairs a1.getBond(i) with ct[i1][i], so both must list the neighbours in the same
                // order.
                MolBond b1 = a1.getBond(i);

                int p = m.getLocalParity(ct[i1][i]);

                if (b1.getType() == MolBond.SINGLE && (p == 0 || p == PARITY_EITHER)) {
                    b = b1;
                    break;
                }
            }
        } else if (ct[i2].length == 2 && ct[i1].length != 2) {
            for (int i = 0, ll = ct[i2].length; i < ll; i++) {
                MolBond b1 = a2.getBond(i);

                int p = m.getLocalParity(ct[i2][i]);

                if (b1.getType() == MolBond.SINGLE && (p == 0 || p == PARITY_EITHER)) {
                    b = b1;
                    break;
                }
            }
        }
        if (b != null) {
            // Setting both bits makes the bond wiggly. The swap makes a double-bond atom node1,
            // which is the direction setCTCrossedBond looks for when undoing this.
            b.setFlags(STEREO1_MASK, STEREO1_MASK);

            if (b.getNode1() != a1 && b.getNode1() != a2)
                b.swap();

            return true;
        }

        for (int i = 0, ll = ct[i1].length; i < ll; i++) {
            MolBond b1 = a1.getBond(i);

            // A neighbour whose ctab row has length 1 is a terminal atom.
            if (b1.getType() == MolBond.SINGLE && ct[ct[i1][i]].length == 1) {
                b = b1;
                break;
            }
        }
        if (b != null) {
            b.setFlags(STEREO1_MASK, STEREO1_MASK);

            if (b.getNode1() != a1)
                b.swap();

            return true;
        }

        for (int i = 0, ll = ct[i2].length; i < ll; i++) {
            MolBond b2 = a2.getBond(i);

            if (b2.getType() == MolBond.SINGLE && ct[ct[i2][i]].length == 1) {
                b = b2;
                break;
            }
        }
        if (b != null) {
            b.setFlags(STEREO1_MASK, STEREO1_MASK);

            if (b.getNode1() != a2)
                b.swap();

            return true;
        }

        for (int i = 0, ll = ct[i1].length; i < ll; i++) {
            MolBond b1 = a1.getBond(i);

            int p = m.getLocalParity(ct[i1][i]);

            if (b1.getType() == MolBond.SINGLE && (p == 0 || p == PARITY_EITHER)) {
                b = b1;
                break;
            }
        }
        if (b != null) {
            b.setFlags(STEREO1_MASK, STEREO1_MASK);

            if (b.getNode1() != a1)
                b.swap();

            return true;
        }

        for (int i = 0, ll = ct[i2].length; i < ll; i++) {
            MolBond b2 = a2.getBond(i);
            int p = m.getLocalParity(ct[i2][i]);

            if (b2.getType() == MolBond.SINGLE && (p == 0 || p == PARITY_EITHER)) {
                b = b2;
                break;
            }
        }
        if (b != null) {
            b.setFlags(STEREO1_MASK, STEREO1_MASK);

            if (b.getNode1() != a2)
                b.swap();

            return true;
        }

        return false;
    }

    /* Checks if the given atom has a wiggly (either) bond. */
    static boolean hasWiggly(MolAtom a) {
        int bondCount = a.getBondCount();

        for (int i = 0; i < bondCount; i++) {
            MolBond b = a.getBond(i);

            // Both bits must be set; the bond's direction is not checked here.
            if ((b.getFlags() & STEREO1_MASK) == STEREO1_MASK)
                return true;
        }
        return false;
    }

    /* Replaces wiggly bonds starting at double bond ends by a crossed double bond */
    public static void setCTCrossedBond(MoleculeGraph m) {
        int bc = m.getBondCount();

        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);

            if (b.getType() == MolBond.DOUBLE) {
                boolean removed = false;

                MolAtom a1 = (MolAtom) b.getNode1();
                for (int j = 0, bondCount = a1.getBondCount(); j < bondCount; j++) {
                    MolBond lb = a1.getBond(j);
                    // Only wiggly bonds whose node1 is this double-bond atom are cleared, the
                    // direction setCTWigglyBond gives them. A wiggly bond shared by two double
                    // bonds is cleared by the first one processed.
                    if (lb.getNode1() == a1 && (lb.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                        lb.setFlags(0, STEREO1_MASK);
                        removed = true;
                    }
                }

                MolAtom a2 = (MolAtom) b.getNode2();
                for (int j = 0, bondCount = a2.getBondCount(); j < bondCount; j++) {
                    MolBond lb = a2.getBond(j);
                    if (lb.getNode1() == a2 && (lb.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                        lb.setFlags(0, STEREO1_MASK);
                        removed = true;
                    }
                }

                // Writing CISTRANS into the stereo field marks the double bond as crossed when a
                // wiggly bond was removed, which reverses setCTWigglyBond.
                if (removed)
                    b.setFlags(CISTRANS, CTUMASK);
            }
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Turns the checked exception into an Error, so callers such as arrangeComponents need
            // no try block.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
