/*
 * Places a superatom S-group's atoms when the group is contracted into its superatom or expanded
 * back into its atoms, and moves the neighbouring fragments to fit. The object is driven through
 * callback: setMol, setSgroupGraph, setSgroupBonds and setOptions fill the shared fields, and
 * those must be set before contract or expand is called. Both paths first position the superatom
 * or the group, then translate outer fragments that touch the group through only one bond, and
 * then handle pairs of bonds that reach the same fragment. Candidate moves are scored with
 * CleanUtil.calcBadness and reverted when they do not lower it, unless the keep-3D option is set,
 * in which case every move is kept.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

public class SuperatomSgroupCoords implements CallbackIface {
    //sgroup coordinate options (bits):
    static final int OPT_COORDS_3D = (1 << 0);
    /**
     * Option bits tested against options; bit 0 asks for 3D coordinates, and setOptions turns bit
     * 3 on whenever bit 0 is set.
     */
    static final int OPT_KEEP_3D_COORDS = (1 << 3);

    /**
     * Whole molecule; its fragment ids and findFrag decide which outer atoms move together.
     */
    private MoleculeGraph molecule = null;
    /**
     * Bonds that cross the S-group boundary; their count picks the placement strategy in contract
     * and expand.
     */
    private MolBond[] sgroupBonds = null;
    /**
     * Graph of the S-group's own atoms, moved as one rigid block by expand.
     */
    private MoleculeGraph sgroupGraph = null;
    /**
     * Option bits; with OPT_KEEP_3D_COORDS set, no save, restore or badness check is done.
     */
    private int options = 0;

    /**
     * Dispatches on the method string and always returns null; unknown names are ignored, and the
     * casts assume each argument has the matching type.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setMol")) {
            molecule = (MoleculeGraph)arg;
        } else if (method.equals("setSgroupGraph")) {
            sgroupGraph = (MoleculeGraph)arg;
        } else if (method.equals("setSgroupBonds")) {
            sgroupBonds = (MolBond[])arg;
        } else if (method.equals("setOptions")) {
            options = ((Integer)arg).intValue();
            // So 3D mode always implies keeping moves without badness checks.
            if ((options & OPT_COORDS_3D) != 0) {
                options |= OPT_KEEP_3D_COORDS;
            }
        } else if (method.equals("contract")) {
            // contract and expand both take the superatom of the given S-group.
            contract(((SuperatomSgroup)arg).getSuperAtom());
        } else if (method.equals("expand")) {
            expand(((SuperatomSgroup)arg).getSuperAtom());
        }
        return null;
    }
    
    /**
     * Sets the superatom's location from its attach atoms, then rearranges the outer fragments
     * around it.
     */
    private void contract(SgroupAtom sa) {
        // With one crossing bond the superatom takes the first attach atom's place, and no
        // fragment is moved.
        if (sgroupBonds.length == 1) {
            SuperatomSgroup sg =
                    sa.getSgroup();
            MolAtom[] attachatoms = sg.getAttachAtoms();
            sa.setLocation(attachatoms[0].getLocation());
        } else {
            if (sgroupBonds.length == 0) {
                // With no crossing bonds the superatom goes to the centre of the S-group graph.
                sa.setLocation(sgroupGraph.calcCenter());
            } else {
                SuperatomSgroup sg =
                        sa.getSgroup();
                double x = 0, y = 0, z = 0;
                // Averages the first n attach atoms, one per crossing bond; attach atoms at
                // (0,0,0) and (2,0,0) put the superatom at (1,0,0).
                int n = sgroupBonds.length;
                MolAtom[] attachatoms = sg.getAttachAtoms();
                for (int i = 0; i < n; i++) {
                    DPoint3 p = attachatoms[i].getLocation();
                    x += p.x;
                    y += p.y;
                    z += p.z;
                }
                sa.setXYZ(x / n, y / n, z / n);
            }
            // Returns the crossing bonds whose outer atoms share a fragment with another crossing
            // bond's outer atom.
            Vector skipped = translateUnconnectedParts(sa);
            int[] fragIds = molecule.getFragIds();
            // Walks backwards and looks only at earlier entries, so each same-fragment pair is
            // found once, from its later bond.
            for (int j1 = skipped.size() - 1; j1 >= 0; j1--) {
                MolBond b1 = (MolBond)skipped.elementAt(j1);
                CNode a1 = b1.getOtherNode(sa);
                int i1 = molecule.indexOf(a1);
                int id1 = fragIds[i1];
                MolBond b2 = null;
                int n = 1;
                int j2 = -1;
                for (int k = j1 - 1; k >= 0; k--) {
                    MolBond b = (MolBond)skipped.elementAt(k);
                    CNode a = b.getOtherNode(sa);
                    int i = molecule.indexOf(a);
                    int id = fragIds[i];
                    if (id1 == id) {
                        b2 = b;
                        j2 = k;
                        n++;
                    }
                }
                // Only an exact pair is optimised; three or more bonds into one fragment are left
                // as they are.
                if (n == 2) {
                    contract2ConnectedAtoms(sa, b1, b2);
                    skipped.removeElementAt(j1);
                    skipped.removeElementAt(j2);
                    // Removing j2, which lies below j1, shifts the entries between them down by
                    // one; this extra decrement makes the loop's next index the first entry not
                    // yet visited.
                    j1--;
                }
            }
        }
    }

    //in case of multiple attach atoms...
    private Vector translateUnconnectedParts(SgroupAtom sa) {
        // Collects bonds whose outer atoms share a fragment with another crossing bond's outer
        // atom, and rigidly moves each remaining outer fragment so it sits one 1.54 bond length
        // from its inner atom.
        int[] fragIds = molecule.getFragIds();
        Vector skipped = new Vector();
        for (int i = 0; i < sgroupBonds.length; i++) {
            MolBond b1 = sgroupBonds[i];
            CNode aa1 = getAtomInSgroup(b1, sa);
            CNode a1 = b1.getOtherNode(aa1);
            int i1 = molecule.indexOf(a1);
            for (int j = i + 1; j < sgroupBonds.length; j++) {
                MolBond b2 = sgroupBonds[j];
                CNode aa2 = getAtomInSgroup(b2, sa);
                CNode a2 = b2.getOtherNode(aa2);
                int i2 = molecule.indexOf(a2);
                // Bonds are added at most once, so skipped never holds duplicates.
                if (fragIds[i1] == fragIds[i2]) { //the same fragment
                    if (!skipped.contains(b1)) {
                        skipped.addElement(b1);
                    }
                    if (!skipped.contains(b2)) {
                        skipped.addElement(b2);
                    }
                }
            }
        }
        // Moves happen only when at least one crossing bond leads to a fragment of its own.
        if (skipped.size() != sgroupBonds.length) {
            DPoint3 psg = sa.getLocation();
            MolAtom ag1 = getAtomInSgroup(sgroupBonds[0], sa);
            MolAtom a1 = (MolAtom)sgroupBonds[0].getOtherNode(ag1);
            molecule.indexOf(a1);
            a1.getLocation();
            CTransform3D t = new CTransform3D();
            for (int i = 0; i < sgroupBonds.length; i++) {
                MolBond b = sgroupBonds[i];
                if (!skipped.contains(b)) {
                    MolAtom ag = getAtomInSgroup(b, sa);
                    MolAtom a = (MolAtom)b.getOtherNode(ag);
                    molecule.indexOf(a);
                    DPoint3 pg = ag.getLocation();
                    DPoint3 p = a.getLocation();
                    SelectionMolecule g = new SelectionMolecule();
                    // g holds the whole fragment of the outer atom, so the fragment moves as one
                    // piece.
                    molecule.findFrag(molecule.indexOf(a), g);
                    double dx = p.x - psg.x;
                    double dy = p.y - psg.y;
                    double dz = p.z - psg.z;
                    double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // The translation puts the outer atom at pg plus 1.54 times the unit vector
                    // from psg to it; with psg=pg=(0,0,0) and p=(3,0,0), q is about -0.487, dx is
                    // about -1.46, and the atom ends at (1.54,0,0).
                    double q = 1.54 / dr - 1;
                    dx *= q;
                    dy *= q;
                    dz *= q;
                    dx += pg.x - psg.x;
                    dy += pg.y - psg.y;
                    dz += pg.z - psg.z;
                    t.setTranslation(dx, dy, dz);
                    g.transform(t);
                }
            }
        }
        return skipped;
    }

    //Optimize new positions of two connected atoms: aa1 and aa2
    //  These two atoms are connected to sa:
    //     a1--b1--aa1--sa, sa--aa2--b2--a2
    private void contract2ConnectedAtoms(SgroupAtom sa, MolBond b1, MolBond b2) {
        // For two crossing bonds into one outer fragment, tries several rigid translations of that
        // fragment and keeps the best-scoring one.
        SuperatomSgroup sg =
                sa.getSgroup();
        MolAtom[] attachatoms = sg.getAttachAtoms();
        // The bond's index in the superatom's bond list selects the matching attach atom.
        MolAtom aa1 = attachatoms[sa.indexOf(b1)];
        MolAtom aa2 = attachatoms[sa.indexOf(b2)];
        MolAtom a1 = b1.getOtherAtom(sa);
        MolAtom a2 = b2.getOtherAtom(sa);
        SelectionMolecule g = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(a1), g);
        DPoint3 p1 = aa1.getLocation();
        DPoint3 p2 = aa2.getLocation();
        DPoint3 pos = sa.getLocation();
        DPoint3 testpos;
        double[] badness = new double[1];
        // Starting at MAX_VALUE lets the first candidate be kept unless its badness also reaches
        // that value.
        badness[0] = Double.MAX_VALUE;
        double[] savedcoords = createSavedCoordsArray(g);

        //try "center of attached atoms"
        testpos = new DPoint3(
                (p1.x + p2.x) / 2,
                (p1.y + p2.y) / 2,
                (p1.z + p2.z) / 2);
        // Shifting by pos minus testpos moves the midpoint of the two attach atoms onto the
        // superatom's location.
        tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);

        // In keep-3D mode only the first candidate is used.
        if ((options & OPT_KEEP_3D_COORDS) != 0) {
            return;
        }

        // p1 and p2 are refilled with the outer atoms' current places, taken after the first move.
        a1.getLocation(p1);
        a2.getLocation(p2);

        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);

        DPoint3 q0 = new DPoint3(
                (p1.x + p2.x) / 2,
                (p1.y + p2.y) / 2,
                (p1.z + p2.z) / 2);

        //try "center of leaf atoms"
        testpos = q0;
        // The shift of g since q0 was taken; each later shift is applied from there.
        DPoint3 done = minus(pos, testpos);
        // If the move is reverted, g is back where q0 was measured, so the running shift resets to
        // zero.
        if (!tryNewPosition(badness, done, g, sa, savedcoords)) {
            done = new DPoint3(0, 0, 0);
        }

        //try "free position on perpendicular between leaf atoms (if any)"
        double rxy = Math.sqrt(dx * dx + dy * dy);
        double ex = -dy / rxy; //unit vector perpendicular to the projection into xy plane
        double ey = dx / rxy;
        // Only when the outer atoms are closer than 3.08 can a point lie 1.54 from both; 2.3716 is
        // 1.54 squared, and for dr=2 the offset r is about 1.171.
        if (dr / 2 < 1.54) {
            double r = Math.sqrt(2.3716 - dr * dr / 4);
            testpos = new DPoint3(
                    q0.x + ex * r,
                    q0.y + ey * r,
                    q0.z);
            DPoint3 shift1 = minus(pos, testpos);
            // Each shift is relative to g's current place, so the part already applied is
            // subtracted.
            if (tryNewPosition(badness, minus(shift1, done), g, sa, savedcoords)) {
                done = shift1;
            }
            testpos = new DPoint3(
                    q0.x - ex * r,
                    q0.y - ey * r,
                    q0.z);
            // The mirror-image point on the other side of the a1-a2 line, again corrected by the
            // shift already applied.
            tryNewPosition(badness, minus(minus(pos, testpos), done), g, sa, savedcoords);
        }
    }

    /**
     * Translates g by dr from its current place and keeps the move only if badness drops strictly;
     * badness is a one-element in-out holder of the best score so far.
     */
    private boolean tryNewPosition(double badness[], DPoint3 dr, SelectionMolecule g, SgroupAtom sa,
            double[] savedcoords) {
        saveCoords(g, savedcoords);
        CTransform3D t = new CTransform3D();
        t.setTranslation(dr.x, dr.y, dr.z);
        g.transform(t);
        // Keep-3D mode accepts every move without scoring, and saveCoords was a no-op.
        if ((options & OPT_KEEP_3D_COORDS) != 0) {
            return true;
        }
        double b = CleanUtil.calcBadness(molecule, g, sa, sgroupBonds);
        // On acceptance the new score becomes the bar for later candidates.
        if (b < badness[0]) {
            badness[0] = b;
            return true;
        } else {
            //revert move
            restoreCoords(g, savedcoords);
            return false;
        }
    }

    /**
     * Tries n rotations of the S-group about the z axis through p, at angles phi0 plus multiples
     * of dphi, and applies the best only if it beats the incoming badness.
     */
    private boolean tryRotations(double[] badness, CTransform3D t0, CTransform3D t1, DPoint3 p,
            double phi0, double dphi, int n, double[] savedcoords) {
        saveCoords(sgroupGraph, savedcoords);
        double minbadness = badness[0];
        double phi = phi0;
        // Only the rotation and centre of t1 are reset inside the loop.
        t1.setIdentity();
        for (int i = 0; i < n; i++) {
            t1.setRotation(0, 0, 1, phi);
            t1.setRotationCenter(p);
            sgroupGraph.transform(t1);
            double b = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
            if (b < minbadness) {
                // t0 records the best rotation; if none improves, t0 is neither changed nor
                // applied.
                t0.set(t1);
                minbadness = b;
            }
            // Each angle is measured from the same saved coordinates, not on top of the previous
            // rotation.
            restoreCoords(sgroupGraph, savedcoords);
            phi += dphi;
        }
        if (minbadness < badness[0]) {
            sgroupGraph.transform(t0);
            badness[0] = minbadness;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors the S-group through p along a line tied to angle phi and keeps the result only on a
     * clear improvement in badness.
     */
    private boolean tryMirror(double[] badness, CTransform3D t0, CTransform3D t1,
            double phi, DPoint3 p, double[] savedcoords, int[] savedbflags) {
        saveCoords(sgroupGraph, savedcoords);
        // Bond flags are saved with the coordinates so a rejected mirror leaves the bonds as they
        // were.
        saveBondFlags(sgroupGraph, savedbflags);

        t0.setIdentity();
        t0.setRotation(0, 0, 1, -phi); //rotate to vertical axis
        t1.setIdentity();
        t1.m11 = -1; //mirror to vertical axis
        t1.mul(t0);
        t0.setRotation(0, 0, 1, phi); //rotate back
        // Rotating by -phi, flipping one axis and rotating back by phi makes the mirror follow
        // direction phi instead of the coordinate axes.
        t0.mul(t1);
        t0.setRotationCenter(p);
        sgroupGraph.transform(t0);
        double b = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
        // The mirror must beat the current score by more than 0.1 percent, so near-ties keep the
        // unmirrored layout.
        if (b < badness[0] * 0.999) {
            badness[0] = b;
            return true;
        } else {
            restoreCoords(sgroupGraph, savedcoords);
            restoreBondFlags(sgroupGraph, savedbflags);
            return false;
        }
    }

    /**
     * Places the S-group's atoms around the superatom's location, then rearranges the outer
     * fragments.
     */
    private void expand(SgroupAtom sa) {
        if (sgroupBonds.length == 1) {
            MolAtom a = getAtomInSgroup(sgroupBonds[0], sa);
            DPoint3 p = a.getLocation();
            DPoint3 psg = sa.getLocation();
            CTransform3D t0 = new CTransform3D();
            //shift atom a to "sg-center"
            t0.setTranslation(psg.x - p.x, psg.y - p.y, psg.z - p.z);
            // Moves the whole S-group so its bonded atom sits where the superatom was.
            sgroupGraph.transform(t0);
            // p now holds a's new place and serves as the rotation centre below.
            p.x = psg.x;
            p.y = psg.y;
            p.z = psg.z; // set lovely location up
            MolAtom aa = (MolAtom)sgroupBonds[0].getOtherNode(a);
            double alpha = p.angle2D(aa.getX(), aa.getY());
            double[] ranges = MolPainter.getLargestBondAngle2D(a);
            // ranges holds the start and width of a's largest free bond angle, so beta is its
            // bisector.
            double beta = ranges[0] + ranges[1] / 2;
            int nb = a.getBondCount();
            // Rotating by alpha minus beta turns that bisector toward the outer atom aa.
            double phi = alpha - beta;
            double badness[] = new double[1];
            badness[0] = Double.MAX_VALUE;
            if ((options & OPT_KEEP_3D_COORDS) != 0) {
                t0.setIdentity();
                t0.setRotation(0, 0, 1, phi); //rotate to "alpha=beta" position
                t0.setRotationCenter(p);
                sgroupGraph.transform(t0);
            } else if (nb == 1) {
                // With one bond on a, an extra -60 degree turn (about 1.047 rad) is added to the
                // bisector placement.
                phi -= 60 * Math.PI / 180; //set carbon atom to 120 degrees
                t0.setIdentity();
                t0.setRotation(0, 0, 1, phi); //rotate to "alpha=beta" position
                t0.setRotationCenter(p);
                sgroupGraph.transform(t0);
            } else {
                // dphi is the even spacing of nb bonds; for nb=3 it is about 2.094 rad.
                double dphi = 2 * Math.PI / nb;
                CTransform3D t1 = new CTransform3D();
                double[] savedcoords = createSavedCoordsArray(sgroupGraph);
                int[] savedbflags = createSavedBondFlagsArray(sgroupGraph);
                // When the largest gap is within 10 percent of dphi the bonds are about evenly
                // spread, so each gap is tried in turn; a gap of 2.0 against 2.094 qualifies,
                // since 0.094 is below 0.209.
                if (Math.abs(ranges[1] - dphi) < 0.1 * dphi) {
                    tryRotations(badness, t0, t1, p, phi, dphi, nb, savedcoords);
                } else {
                    t0.setIdentity();
                    t0.setRotation(0, 0, 1, phi); //rotate to "alpha=beta" position
                    t0.setRotationCenter(p);
                    sgroupGraph.transform(t0);
                    badness[0] = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
                }
                // The mirror line runs along alpha, the direction from a toward the outer atom.
                tryMirror(badness, t0, t1, alpha, p, savedcoords, savedbflags);
            }
        } else {
            // With several or no crossing bonds the S-group's centre is moved onto the superatom's
            // location.
            DPoint3 center = sgroupGraph.calcCenter();
            DPoint3 origin = sa.getLocation();
            double dx = origin.x - center.x;
            double dy = origin.y - center.y;
            double dz = origin.z - center.z;
            CTransform3D t = new CTransform3D();
            t.setTranslation(dx, dy, dz);
            sgroupGraph.transform(t);
            if (sgroupBonds.length == 2) {
                MolAtom a1 = getAtomInSgroup(sgroupBonds[0], sa);
                MolAtom a2 = getAtomInSgroup(sgroupBonds[1], sa);
                MolAtom aa1 = (MolAtom)sgroupBonds[0].getOtherNode(a1);
                MolAtom aa2 = (MolAtom)sgroupBonds[1].getOtherNode(a2);
                DPoint3 p1 = a1.getLocation();
                DPoint3 pp1 = aa1.getLocation();

                // Turns the S-group so the line between its two bonded atoms runs parallel to the
                // line between their outer partners.
                double alpha = pp1.angle2D(aa2.getX(), aa2.getY());
                double beta = p1.angle2D(a2.getX(), a2.getY());
                t.setIdentity();
                t.setRotation(0, 0, 1, alpha - beta);
                t.setRotationCenter(origin);
                sgroupGraph.transform(t);
            }
            // Fragments reached by a single bond are placed here; shared fragments are handled in
            // the loop below.
            Vector skipped = translateUnconnectedParts(sa);
            int[] fragIds = molecule.getFragIds();
            for (int j1 = skipped.size() - 1; j1 >= 0; j1--) {
                MolBond b1 = (MolBond)skipped.elementAt(j1);
                MolAtom aa1 = b1.getAtom1();
                MolAtom a1 = b1.getAtom2();
                // Bond ends are swapped as needed so aa is the S-group side and a is the outer
                // side.
                if (sgroupGraph.contains(a1)) {
                    MolAtom tmp = a1;
                    a1 = aa1;
                    aa1 = tmp;
                }
                int i1 = molecule.indexOf(a1);
                int id1 = fragIds[i1];
                MolAtom aa2 = null;
                MolBond b2 = null;
                int n = 1;
                int j2 = -1;
                for (int k = j1 - 1; k >= 0; k--) {
                    MolBond b = (MolBond)skipped.elementAt(k);
                    MolAtom aa = b.getAtom1();
                    MolAtom a = b.getAtom2();
                    if (sgroupGraph.contains(a)) {
                        MolAtom tmp = a;
                        a = aa;
                        aa = tmp;
                    }
                    int i = molecule.indexOf(a);
                    int id = fragIds[i];
                    if (id1 == id) {
                        aa2 = aa;
                        b2 = b;
                        j2 = k;
                        n++;
                    }
                }
                // As in contract, only an exact pair per fragment is optimised, and the extra
                // decrement covers the shift from removing j2.
                if (n == 2) {
                    expand2ConnectedAtoms(aa1, b1, aa2, b2);
                    skipped.removeElementAt(j1);
                    skipped.removeElementAt(j2);
                    j1--;
                }
            }
        }
    }

    //for two connected atoms: aa1 and aa2, optimize their positions
    // - connected to sgroup
    private void expand2ConnectedAtoms(MolAtom aa1, MolBond b1, MolAtom aa2, MolBond b2) {
        //frags have the same fragid!
        MolAtom a1 = b1.getOtherAtom(aa1);
        // Looks for an xy translation of the outer fragment that makes both bonds b1 and b2 their
        // desired lengths, and tries both roots of the resulting quadratic.
        MolAtom a2 = b2.getOtherAtom(aa2);
        DPoint3 pa1 = aa1.getLocation();
        DPoint3 pa2 = aa2.getLocation();
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        //vectors from "zero" of the two atoms connected to sg-atoms
        double dx1a1 = p1.x - pa1.x;
        double dy1a1 = p1.y - pa1.y;
        double dz1a1 = p1.z - pa1.z;
        double dx2a2 = p2.x - pa2.x;
        double dy2a2 = p2.y - pa2.y;
        double dz2a2 = p2.z - pa2.z;
        // Squared lengths of the current outer-minus-inner vectors v1 and v2, z included.
        double dr1a1sq = dx1a1 * dx1a1 + dy1a1 * dy1a1 + dz1a1 * dz1a1;
        double dr2a2sq = dx2a2 * dx2a2 + dy2a2 * dy2a2 + dz2a2 * dz2a2;
//r^2 = (x - x1)^2 + (y - y1)^2 == R^2
//(x-x1)^2 + (y-y1)^2 = (x-x2)^2 + (y-y2)^2
//x^2 - 2*x*x1 + x1*x1 + y^2 - 2*y*y1 + y1*y1
//  = x^2 - 2*x*x2 + x2*x2 + y^2 - 2*y*y2 + y2*y2

        double R1 = molecule.getDesiredLength(b1);
        double R2 = molecule.getDesiredLength(b2);

        // Subtracting the two circle equations leaves the line bx*dx + by*dy = a in the shift
        // (dx,dy).
        double a = R1 * R1 - R2 * R2 - dr1a1sq + dr2a2sq;
        double bx = 2 * (dx1a1 - dx2a2);
        double by = 2 * (dy1a1 - dy2a2);
        // Substituting dy from that line into the first circle and multiplying by by squared gives
        // c2*dx^2 + c1*dx + c0 = 0.
        double c0 = by * by * (R1 * R1 - dr1a1sq) - a * a - 2 * by * a * dy1a1;
        double c1 = 2 * (a * bx - by * by * dx1a1 + bx * by * dy1a1);
        double c2 = -bx * bx - by * by;
        // A negative discriminant means no shift brings both bonds to their desired lengths.
        double d = c1 * c1 - 4 * c0 * c2;
        double eps2 = 2.3716e-12; // precision = 1.54e-6 => eps2 = precision * precision
//Optimize position of two atoms: aa1 and aa2
//  These two atoms are connected to sg-atoms:
//     a1--b1--aa1--sa1, sa2--aa2--b2--a2
        SelectionMolecule g = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(a1), g);
        double[] badness = new double[1];
        badness[0] = Double.MAX_VALUE;
        double[] savedcoords = createSavedCoordsArray(g);
        // A zero shift only records the fragment's current badness as the bar to beat.
        tryNewPosition(badness, new DPoint3(0, 0, 0), g, null, savedcoords);

        if ((options & OPT_KEEP_3D_COORDS) != 0) {
            return;
        }

        // If v1 equals v2, bx and by are 0 and so is c2, so the solver is skipped.
        if (d >= eps2 * eps2 * eps2 && Math.abs(c2) > eps2) { //REM: the case c2 == 0 means x == const. line...: by = a

            d = Math.sqrt(d);
            double dx, dy;
            DPoint3 testdr;
            //test both solutions
            dx = (-c1 - d) / (2 * c2);
            // dy follows from the linear relation; z is not changed.
            dy = (a - bx * dx) / by;
            testdr = new DPoint3(dx, dy, 0);
            boolean moved = tryNewPosition(badness, testdr, g, null, savedcoords);
            DPoint3 firstdr = testdr;

            // try other possible solution of quadratic equation:
            dx = (-c1 + d) / (2 * c2);
            dy = (a - bx * dx) / by;
            testdr = new DPoint3(dx, dy, 0);
            // After the first root is kept, g already sits at firstdr, so the second shift is
            // taken relative to it.
            if (moved) {
                testdr = minus(testdr, firstdr);
            }
            tryNewPosition(badness, testdr, g, null, savedcoords);
        }

    }

    /**
     * Returns the superatom when the bond touches it, otherwise the end that lies in the S-group
     * graph, or null when neither end does.
     */
    private MolAtom getAtomInSgroup(MolBond b, SgroupAtom sa) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        if (a1 == sa || a2 == sa) {
            return sa;
        } else if (sgroupGraph.contains(a1)) {
            return a1;
        } else if (sgroupGraph.contains(a2)) {
            return a2;
        } else { //very interesting...
            return null;
        }
    }

    /**
     * Componentwise p minus q, returned as a new point.
     */
    private static DPoint3 minus(DPoint3 p, DPoint3 q) {
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    /**
     * Keep-3D mode needs no saved coordinates, so null is returned.
     */
    private double[] createSavedCoordsArray(MoleculeGraph g) {
        return ((options & OPT_KEEP_3D_COORDS) == 0) ? CleanUtil.createSavedCoordsArray(g) : null;
    }

    private void saveCoords(MoleculeGraph g, double[] coords) {
        // Save and restore do nothing in keep-3D mode, so moves there are never reverted.
        if ((options & OPT_KEEP_3D_COORDS) == 0) {
            CleanUtil.saveCoords(g, coords);
        }
    }

    private void restoreCoords(MoleculeGraph g, double[] coords) {
        if ((options & OPT_KEEP_3D_COORDS) == 0) {
            CleanUtil.restoreCoords(g, coords);
        }
    }

    private int[] createSavedBondFlagsArray(MoleculeGraph g) {
        if ((options & OPT_KEEP_3D_COORDS) == 0) {
            // One slot per bond of g, counted when the array is created.
            int nb = g.getBondCount();
            return new int[nb];
        }
        return null;
    }

    private void saveBondFlags(MoleculeGraph g, int[] bflags) {
        if ((options & OPT_KEEP_3D_COORDS) == 0) {
            int nb = g.getBondCount();
            for (int i = 0; i < nb; i++) {
                bflags[i] = g.getBond(i).getFlags();
            }
        }
    }

    private void restoreBondFlags(MoleculeGraph g, int[] bflags) {
        if ((options & OPT_KEEP_3D_COORDS) == 0) {
            int nb = g.getBondCount();
            // Writes back each saved flag by bond index, in the same order saveBondFlags read
            // them.
            for (int i = 0, k = 0; i < nb; i++) {
                g.getBond(i).setFlags(bflags[i]);
            }
        }
    }

}
