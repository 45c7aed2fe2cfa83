/*
 * Repositions a 2D structure in which some atoms stay fixed: it classifies how the free atoms
 * attach to the fixed ones, and can clean each free component on its own and fit it back onto the
 * fixed atoms. determinePartialCleanType or getMaxAttchmentCount stores the connection table, the
 * fixed-atom mask and the free atoms' component IDs in fields, and getFragCount stores the fixed
 * atoms' component IDs. cleanFromParts reads all of these fields, so both kinds of call must come
 * before it. While fitting, fixed atoms get the z coordinate ATOM_FIXED as a marker that
 * calcAbsAngleAvg reads to tell fixed neighbours from free ones.
 */
package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Keeps state between calls, so one instance serves one molecule and one set of fixed atoms at a
 * time.
 */
public class PartialCleanHelper {

    /**
     * Z value written onto fixed atoms by resetFixed and compared exactly by calcAbsAngleAvg, so
     * the marker only works while no free atom has this z.
     */
    private static final double ATOM_FIXED = 2.0;

    /**
     * Result codes of determinePartialCleanType; FULL_CLEAN is also its fallback when a free
     * neighbour has no component ID.
     */
    static final int FULL_CLEAN = 1;
    static final int CHAIN_CONN = 2;
    static final int CLEAN_FROM_PARTS = 3;

    /**
     * Bits of the atom flags that cleanFromParts copies back as parity after
     * Clean2D.storeParityInFlags has filled them.
     */
    static final int PARITY_MASK = 0x70;

    /**
     * Fixed atom indices and their component IDs, set by getFragCount; the two arrays are
     * parallel.
     */
    private int[] fixedIdx = null;
    private int[] fixedComponentIds = null;
    /**
     * Free atom indices in ascending order and their component IDs, parallel arrays set by
     * determinePartialCleanType or getMaxAttchmentCount.
     */
    private int[] nonFixedIdx = null;
    private int[] nonFixedComponentIds = null;
    /**
     * Connection table: ctab[i] lists the neighbour indices of atom i, and its length is taken as
     * the atom count.
     */
    private int[][] ctab = null;

    /** Used internally when setting rigid atom determination */
    boolean[] fixedAtom = null;

    /**
     * Counts the distinct components that the fixed atoms f fall into, by checking each ID against
     * the earlier ones; IDs {0, 0, 3} give 2. Also stores f and its IDs for cleanFromParts, but
     * not when findComponentIds returns no IDs.
     */
    int getFragCount(final MoleculeGraph m, final int[] f) {
        final int[] compIds = m.findComponentIds(f);
        if (compIds.length == 0) {
            return 1234567890;
        }
        fixedIdx = f;
        fixedComponentIds = compIds;

        int n = 0;
        for (int i = 0; i < compIds.length; i++) {
            int id = compIds[i];
            boolean duplicate = false;
            for (int j = 0; j < i; j++) {
                if (id == compIds[j]) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                n++;
            }
        }

        return n;
    }

    /**
     * Chooses a clean strategy from how many bonds lead from fixed atoms into each free component.
     * f must hold distinct in-range indices, because the free-atom array is sized as atom count
     * minus f.length.
     */
    int determinePartialCleanType(final MoleculeGraph m,
            final int[][] molCtab, final int[] f) {
        int type = 0;

        ctab = molCtab;

        fixedAtom = createFixedBoolArray(f, ctab.length);

        final int ac = ctab.length;

        // determines which atoms are free
        final int[] nf = new int[ctab.length - f.length];
        int n = 0;
        for (int i = 0; i < ac; i++) {
            if (!fixedAtom[i]) {
                nf[n++] = i;
            }
        }

        // Component IDs are later used as indices into usedIDs, so they must be below the atom
        // count.
        final int[] compIds = m.findComponentIds(nf);
        nonFixedIdx = nf;
        nonFixedComponentIds = compIds;

        // Sized by the atom count, so it holds every free neighbour of a fixed atom.
        final int[] localIDs = new int[ac];
        final int[] usedIDs = new int[ac];
        // For every fixed atom, each bond to a free atom adds one to that free atom's component
        // count. A fixed atom bonded to two atoms of the same component therefore counts twice.
        for (int i = 0; i < f.length; i++) {
            final int idx = f[i];
            int ll = 0;
            for (int j = 0; j < ctab[idx].length; j++) {
                final int lidx = ctab[idx][j];
                if (fixedAtom[lidx]) {
                    continue;
                }
                final int id = getId(lidx, nf, compIds);
                if (id == -1) {
                    System.err.println("No ID found!");
                    return FULL_CLEAN;
                }

                localIDs[ll++] = id;
            }

            for (int j = 0; j < ll; j++) {
                usedIDs[localIDs[j]] += 1;
            }
        }

        // A free chain bonded to fixed atoms at both ends gives maxCC 2. A single substituent on a
        // fixed core gives 1 and, if no ring holds a free atom, leads to CHAIN_CONN.
        final int maxCC = getMax(usedIDs);
        // With maxCC exactly 2, CHAIN_CONN is still chosen when some ring bond has both ends fixed
        // or the molecule has no SSSR rings; higher counts, or a free ring atom without that case,
        // give CLEAN_FROM_PARTS.
        if ((maxCC > 1) || hasNotFixedRing(m, fixedAtom)) {
            if ((maxCC == 2) && hasOneBondFixedRing(m, fixedAtom)) {
                type = CHAIN_CONN;
            } else {
                type = CLEAN_FROM_PARTS;
            }
        } else {
            type = CHAIN_CONN;
        }

        return type;
    }

    /**
     * Cleans every free component separately, fits it onto the fixed atoms and then tidies chain
     * bonds. Returns false as soon as one part cannot be fitted, and in that case the bond tidying
     * and parity restoring are skipped.
     */
    boolean cleanFromParts(final MoleculeGraph m) {
        final Clean2D cleanModule = new Clean2D();

        // Parities are not set during the part cleans; they are put back from the flag bits at the
        // end.
        cleanModule.forceFullClean = true;
        cleanModule.setParities = false;
        final CTransform3D T = new CTransform3D();

        final Vector parts = new Vector();

        final boolean hasParityInfo = cleanModule.storeParityInFlags(m);

        // Marks atoms already placed in a part, so each free component is built only once even if
        // several fixed atoms bond to it.
        final boolean[] used = new boolean[ctab.length];
        for (int i = 0; i < fixedIdx.length; i++) {
            final int idx = fixedIdx[i];
            for (int j = 0; j < ctab[idx].length; j++) {
                final int lidx = ctab[idx][j];
                if ((fixedAtom[lidx]) || used[lidx]) {
                    continue;
                }
                used[lidx] = true;
                final int id = getId(lidx, nonFixedIdx, nonFixedComponentIds);
                // The part holds the whole component plus the fixed atoms bonded to it, and these
                // shared atoms are what fitFragment aligns on.
                final Molecule part = createFragmentFromCompID(id,
                        nonFixedComponentIds, nonFixedIdx, m, used);
                parts.add(part);
            }
        }

        // Only the fixed atoms in the same component as the first fixed atom form the reference
        // fragment, and only bonds with both ends inside it are added.
        final MoleculeGraph fixedfrag = new MoleculeGraph();
        addAtomsWithID(fixedfrag, m, fixedComponentIds[0], fixedComponentIds,
                fixedIdx, used);

        for (int i = 0; i < m.getEdgeCount(); i++) {
            final CEdge e = m.getEdge(i);
            if ((fixedfrag.contains(e.getNode1()))
                    && (fixedfrag.contains(e.getNode2()))) {
                fixedfrag.add(e);
            }
        }

        // Parts are fitted in the order their first attachment was met; each fit moves the shared
        // MolAtom objects of m directly.
        for (int i = 0; i < parts.size(); i++) {
            if (!fitFragment(fixedfrag, (MoleculeGraph) parts.elementAt(i),
                    m, cleanModule, T, fixedAtom)) {
                return false;
            }
        }

        cleanModule.setbackZ(m);

        final Vector rearr1 = new Vector(); // The rearrangement vectors
        final Vector rearr2 = new Vector(); // (see findCoincidence)
        final Vector rearr3 = new Vector();
        // Bit 1 marks atoms of any SSSR ring, passed to Clean2D so it can treat ring atoms apart
        // from chain atoms.
        final int[] atomFlags = generateIsRingAtomFlags(m);
        cleanModule.findCoincidence(m, rearr1, rearr2, rearr3, atomFlags);

        final int mu = 100;
        cleanModule.decreaseChainBondLength(m, mu, rearr1, rearr2, rearr3,
                atomFlags);

        // Without stored parity the molecule is reset to no parity; otherwise the bits under
        // PARITY_MASK of each atom's flags become its parity.
        if (!hasParityInfo) {
            cleanModule.reSetToNoParity(m);
        } else {
            final int[] parity = new int[m.getAtomCount()];
            for (int i = 0; i < m.getAtomCount(); i++) {
                parity[i] = m.getAtom(i).getFlags() & PARITY_MASK;
            }
            m.setParity(parity);
        }

        return true;
    }

    /**
     * Moves the cleaned fragment mfit so it sits on the atoms it shares with mfix. One shared atom
     * gives a translate-and-rotate fit. Two shared atoms, or one shared bond when more atoms are
     * shared, give a two-atom fit. Any other case returns false with nothing moved.
     */
    static boolean fitFragment(final MoleculeGraph mfix,
            final MoleculeGraph mfit, final MoleculeGraph orig,
            final Clean2D cm, final CTransform3D T, final boolean[] fixedAtom) {

        // reset the used transformation structure
        T.setIdentity();

        // determine the structural relationships
        int nodesCommon = 0;
        int edgesCommon = 0;
        CNode commonNode1 = null;
        CNode commonNode2 = null;
        CEdge commonEdge = null;

        // commonNode1 keeps the first shared atom and commonNode2 the last, so with exactly two
        // shared atoms they are the pair.
        for (int i = 0; i < mfix.getAtomCount(); i++) {
            final CNode n = mfix.getNode(i);
            if (mfit.contains(n)) {
                nodesCommon++;
                if (commonNode1 == null) {
                    commonNode1 = n;
                } else {
                    commonNode2 = n;
                }
            }
        }

        for (int i = 0; i < mfix.getBondCount(); i++) {
            final CEdge e = mfix.getEdge(i);
            if (mfit.contains(e)) {
                edgesCommon++;
                commonEdge = e;
            }
        }

        if (nodesCommon == 1) {
            // do one-atom based fitting
            final MolAtom a = (MolAtom) commonNode1;

            // Position read before cleaning; cleaning mfit moves a because the fragment holds the
            // same atom object.
            final DPoint3 fixed_pos = a.getLocation(); // store original
            // position

            cm.clean(mfit); // clean originally and brutally

            // set the translation to get it's atoms at the common atom
            T.setTranslation(fixed_pos.x - a.getX(), fixed_pos.y - a.getY(),
                    0.0D);
            // The translation moves the cleaned fragment so the shared atom lands back on its old
            // place.
            mfit.transform(T); // apply the transformation

            // reset fixed atoms
            resetFixed(orig, fixedAtom);

            // Fixed atoms get z = ATOM_FIXED first, so the two averages can split the shared
            // atom's neighbours into fixed and free ones.
            final double avr_fixed = calcAbsAngleAvg(a, true); // average
            // angle of
            // fixed
            // neighbors
            final double avr_Notfixed = calcAbsAngleAvg(a, false); // average
            // angle of
            // not fixed neighbors

            // rotate these two averages to each other (+ PI)
            T.setRotation(0.0D, 0.0D, 1.0D, avr_fixed - avr_Notfixed
                    - 3.141592653589793D);
            // Rotating by the difference of the two mean angles minus pi puts the free neighbours
            // opposite the fixed ones; with fixed at 0 and free at pi/2 the rotation is -3pi/2 and
            // the free mean ends at -pi, which is pi.
            T.setRotationCenter(a.getLocation());
            mfit.transform(T);
        } else if (nodesCommon == 2) {
            final MolAtom a1 = (MolAtom) commonNode1;
            final MolAtom a2 = (MolAtom) commonNode2;
            fitByTwoAtom(a1, a2, mfit, mfix, T, cm);
        } else if (edgesCommon == 1) {
            final MolBond b = (MolBond) commonEdge;
            final MolAtom a1 = b.getAtom1();
            final MolAtom a2 = b.getAtom2();

            fitByTwoAtom(a1, a2, mfit, mfix, T, cm);
        } else {
            // No single shared atom, no shared pair and not exactly one shared bond, so there is
            // no reference to align on.
            return false; // give up fitting
        }

        return true;
    }

    /**
     * Aligns mfit on the segment a1-a2 taken from mfix: after cleaning, the fragment is translated
     * so the segment midpoints match, then rotated about that midpoint by the change in segment
     * direction.
     */
    static void fitByTwoAtom(final MolAtom a1, final MolAtom a2,
            final MoleculeGraph mfit, final MoleculeGraph mfix,
            final CTransform3D T, final Clean2D cm) {
        // get original positions of common atoms
        final DPoint3 fixed_pos_1 = a1.getLocation();
        final DPoint3 fixed_pos_2 = a2.getLocation();

        // Direction of a1 to a2 before cleaning, as the angle from angle2D.
        final double fi_fixed = fixed_pos_1.angle2D(fixed_pos_2.x,
                fixed_pos_2.y);
        final DPoint3 fixed_center = new DPoint3(
                (fixed_pos_1.x + fixed_pos_2.x) / 2.0D,
                (fixed_pos_1.y + fixed_pos_2.y) / 2.0D, 0.0D);

        // clean the not fixed fragment
        cm.clean(mfit);

        final DPoint3 fit_pos_1 = a1.getLocation();
        final DPoint3 fit_pos_2 = a2.getLocation();

        final double fi_Notfixed = fit_pos_1.angle2D(fit_pos_2.x, fit_pos_2.y);
        final DPoint3 notFixed_center = new DPoint3(
                (fit_pos_1.x + fit_pos_2.x) / 2.0D,
                (fit_pos_1.y + fit_pos_2.y) / 2.0D, 0.0D);

        // The translation comes first because the next rotation turns around fixed_center, which
        // the fitted midpoint only reaches after this step.
        T.setTranslation(fixed_center.x - notFixed_center.x, fixed_center.y
                - notFixed_center.y, 0.0D);
        mfit.transform(T);

        T.setRotation(0.0D, 0.0D, 1.0D, fi_fixed - fi_Notfixed);
        T.setRotationCenter(fixed_center);
        mfit.transform(T);

        // test flipped
        if (isFragmentClose(mfix, mfit, a1, a2)) {
            // If a non-shared atom of the fragment lies closer than 0.77 to a non-shared fixed
            // atom, the fragment is turned by pi about the axis through a1 along a1-a2. This
            // mirrors it to the other side of that bond.
            T.setIdentity();

            final double a1_x = a1.getX();
            final double a1_y = a1.getY();
            final double a2_x = a2.getX();
            final double a2_y = a2.getY();

            T.setRotation(a1_x - a2_x, a1_y - a2_y, 0.0D, 3.141592653589793D);
            T.setRotationCenter(a1.getLocation());
            mfit.transform(T);
        }

        // reset original positions
        a1.setLocation(fixed_pos_1);
        // a1 and a2 get back their exact pre-clean positions, removing rounding drift from the
        // transforms.
        a2.setLocation(fixed_pos_2);
    }

    /**
     * Every entry of f must lie in 0 to l - 1, or the array write throws.
     */
    boolean[] createFixedBoolArray(final int[] f, final int l) {
        final boolean[] fixed = new boolean[l];

        for (int i = 0; i < f.length; i++) {
            fixed[f[i]] = true;
        }

        return fixed;
    }

    /**
     * Linear search that returns the ID paired with atom x, or -1 when x is not listed.
     */
    static int getId(final int x, final int[] idxes, final int[] ids) {
        for (int i = 0; i < idxes.length; i++) {
            if (x == idxes[i]) {
                return ids[i];
            }
        }

        return -1;
    }

    /**
     * Builds one part: the component's atoms, every bond of those atoms and the bonds' far atoms,
     * which brings in the attached fixed atoms. Then it adds the bonds of m whose two ends both
     * lie in the part.
     */
    Molecule createFragmentFromCompID(final int id, final int[] nonfID,
            final int[] nonfIdx, final MoleculeGraph m, final boolean[] used) {
        final Molecule frag = new Molecule();

        // Also marks the component's atoms in used, which keeps cleanFromParts from building the
        // same part again.
        addAtomsWithID(frag, m, id, nonfID, nonfIdx, used);

        // add the edges from the atoms
        for (int i = 0; i < frag.getAtomCount(); i++) {
            final MolAtom a = frag.getAtom(i);

            for (int j = 0; j < a.getEdgeCount(); j++) {
                final CEdge e = a.getEdge(j);

                if (!frag.contains(e)) {
                    frag.add(a.getEdge(j));
                }
            }
        }

        // add the rest of the edge nodes
        for (int i = 0; i < frag.getEdgeCount(); i++) {
            final CEdge e = frag.getEdge(i);
            final CNode a1 = e.getNode1();
            final CNode a2 = e.getNode2();

            if (!frag.contains(a1)) {
                frag.add(a1);
            }

            if (!frag.contains(a2)) {
                frag.add(a2);
            }
        }

        // add the edges of the original molecule between fragment atoms
        for (int i = 0; i < m.getEdgeCount(); i++) {
            final CEdge e = m.getEdge(i);
            final CNode a1 = e.getNode1();
            final CNode a2 = e.getNode2();

            if ((frag.contains(a1)) && (frag.contains(a2))) {
                frag.add(e);
            }
        }

        return frag;
    }

    /**
     * Adds m's atom for every position whose ID equals id and marks it used; ids and idxes are
     * parallel arrays.
     */
    static void addAtomsWithID(final MoleculeGraph frag, final MoleculeGraph m,
            final int id, final int[] ids, final int[] idxes,
            final boolean[] used) {
        for (int i = 0; i < ids.length; i++) {
            if (id == ids[i]) {
                final int idx = idxes[i];
                frag.add(m.getAtom(idx));
                used[idx] = true;
            }
        }
    }

    /**
     * Debug helper: clones the graph and prints it to standard error in SDF format.
     */
    static void printMolecule(final MoleculeGraph o) {
        final Molecule m = (Molecule) o.clone();

        for (int i = 0; i < m.getAtomCount(); i++) {
            final MolAtom a = m.getAtom(i);

            for (int j = 0; j < a.getEdgeCount(); j++) {
                final CEdge e = a.getEdge(j);

                if (!m.contains(e)) {
                    m.removeEdge(j);
                }
            }
        }

        System.err.print(m.toFormat("sdf"));
    }

    /**
     * Indices of f are atom indices of m, so f may not be longer than m's atom count.
     */
    static void resetFixed(final MoleculeGraph m, final boolean[] f) {
        for (int i = 0; i < f.length; i++) {
            if (f[i]) {
                final MolAtom a = m.getAtom(i);
                a.setZ(ATOM_FIXED);
            }
        }
    }

    /**
     * Averages the ligand directions of a, shifting angles below 0 up by 2pi; angles -pi/2 and 0
     * become 3pi/2 and 0, with mean 3pi/4. Returns 0 when no ligand matches.
     */
    static double calcAbsAngleAvg(final MolAtom a, final boolean fixed) {
        double avg = 0.0D;
        double angle = 0.0D;
        int n = 0;
        final DPoint3 center = a.getLocation();
        for (int i = 0; i < a.getEdgeCount(); i++) {
            final MolAtom l = (MolAtom) a.getLigand(i);
            // The comparison binds before the XOR, so a ligand is kept only when its z ==
            // ATOM_FIXED test equals the fixed argument.
            if ((fixed ^ l.getZ() == ATOM_FIXED)) {
                continue;
            }
            angle = center.angle2D(l.getX(), l.getY());
            avg += (angle < 0.0D ? angle + 6.283185307179586D : angle);
            n++;
        }

        if (n == 0) {
            return 0.0D;
        }
        return avg / n;
    }

    /**
     * Looks only at the first l entries of x.
     */
    static boolean contains(final int[] x, final int l, final int y) {
        for (int i = 0; i < l; i++) {
            if (x[i] == y) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from 0, so an empty array or one with no positive value gives 0.
     */
    static int getMax(final int[] x) {
        int max = 0;

        for (int i = 0; i < x.length; i++) {
            if (x[i] > max) {
                max = x[i];
            }
        }

        return max;
    }

    /**
     * Like determinePartialCleanType, counts bonds from fixed atoms into each free component and
     * returns the largest count, or 1000 when a free neighbour has no component ID. It also sets
     * the same fields.
     */
    int getMaxAttchmentCount(final MoleculeGraph m, final int[][] molCtab,
            final int[] f) {
        ctab = molCtab;
        // list the non-fixed atoms
        final int[] nf = new int[ctab.length - f.length];

        int n = 0;
        fixedAtom = createFixedBoolArray(f, ctab.length);

        for (int i = 0; i < ctab.length; i++) {
            if (!fixedAtom[i]) {
                nf[n++] = i;
            }
        }

        // determine the components(IDs) of the non-fixed atoms
        final int[] compIds = m.findComponentIds(nf);
        nonFixedIdx = nf;
        nonFixedComponentIds = compIds;

        // we need a list of component IDs
        int[] nfcID = new int[6];
        // nfcID stores pairs as id then count; it starts with room for three pairs and doubles
        // when full. IDs met as 4, 4, 7 give 4, 2, 7, 1, so the maximum is 2.
        int nfcIDLength = 0;

        // determine the number of attachment points per component
        for (int i = 0; i < f.length; i++) {
            final int idx = f[i];
            for (int j = 0; j < ctab[idx].length; j++) {
                final int lidx = ctab[idx][j];
                if (fixedAtom[lidx]) {
                    continue;
                }
                final int id = getId(lidx, nf, compIds);
                if (id == -1) {
                    System.err.println("No ID found!");
                    return 1000;
                }

                // ID is found, so count it
                boolean used = false;
                int idPos = -1;
                for (int k = 0; k < nfcIDLength; k++) {
                    if (id == nfcID[k * 2]) {
                        idPos = k;
                        used = true;
                    }
                }

                if (!used) {
                    if ((nfcIDLength * 2) >= nfcID.length) {
                        final int[] tmp = new int[nfcID.length * 2];
                        System.arraycopy(nfcID, 0, tmp, 0, nfcID.length);
                        nfcID = tmp;
                    }

                    nfcID[nfcIDLength * 2] = id;
                    // A new slot's count is still zero, because both new and grown arrays are zero
                    // beyond the copied part, so += 1 starts it at 1.
                    nfcID[nfcIDLength * 2 + 1] += 1;
                    nfcIDLength++;
                } else {
                    nfcID[idPos * 2 + 1] += 1;
                }
            }
        }

        int max = 0;
        for (int i = 0; i < nfcIDLength; i++) {
            final int count = nfcID[i * 2 + 1];
            if (max < count) {
                max = count;
            }
        }

        // Writes the maximum to standard error on every call.
        System.err.println(new StringBuffer()
                .append("Max attachment point: ").append(max).toString());

        return max;
    }

    /**
     * Indexed by node index, with bit 1 set for atoms in at least one SSSR ring.
     */
    static int[] generateIsRingAtomFlags(final MoleculeGraph m) {
        final int[][] SSSR = m.getSSSR();
        final int[] f = new int[m.getNodeCount()];

        for (int i = 0; i < SSSR.length; i++) {
            for (int j = 0; j < SSSR[i].length; j++) {
                f[SSSR[i][j]] |= 1;
            }
        }

        return f;
    }

    /**
     * Reports whether any atom of fit comes closer than 0.77 to an atom of fixed in x-y. The
     * shared atoms a1 and a2 are left out of both sides.
     */
    static boolean isFragmentClose(final MoleculeGraph fixed,
            final MoleculeGraph fit, final MolAtom a1, final MolAtom a2) {
        for (int i = 0; i < fixed.getAtomCount(); i++) {
            final MolAtom a_f = fixed.getAtom(i);
            if ((a_f.equals(a1)) || (a_f.equals(a2))) {
                continue;
            }
            for (int j = 0; j < fit.getAtomCount(); j++) {
                final MolAtom a_m = fit.getAtom(j);
                if ((a_m.equals(a1)) || (a_m.equals(a2))) {
                    continue;
                }

                final double dx = a_f.getX() - a_m.getX();
                final double dy = a_f.getY() - a_m.getY();

                if (Math.sqrt(dx * dx + dy * dy) < 0.77D) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when some SSSR ring has a bond with both ends fixed, checking consecutive ring atoms
     * including last to first. A molecule with no SSSR rings also gives true.
     */
    static boolean hasOneBondFixedRing(final MoleculeGraph m,
            final boolean[] f) {
        final int[][] sssr = m.getSSSR();
        if (sssr.length == 0) {
            return true;
        }

        for (int i = 0; i < sssr.length; i++) {
            final int[] r = sssr[i];
            final int l = r.length;
            int fb = 0;

            for (int j = 0; j < l; j++) {
                if (!f[r[j]] || !f[r[((j + 1) % l)]]) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * True when any SSSR ring has at least one atom that is not fixed.
     */
    static boolean hasNotFixedRing(final MoleculeGraph m, final boolean[] f) {
        final int[][] sssr = m.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                if (!f[sssr[i][j]]) {
                    return true;
                }
            }
        }

        return false;
    }
}
