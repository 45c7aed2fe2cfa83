/*
 * Converts the aromatic bonds of a molecule graph into explicit single and double bonds. Each atom
 * with an aromatic bond first gets, from its element, charge and neighbour counts, an expected
 * number of single and double aromatic bonds and a pi-electron contribution. A working copy of the
 * neighbour table, newbHtab, is then filled by forced assignments, terminal atoms, seeded start
 * atoms and repeated passes over atoms whose neighbours are already settled. Connected aromatic
 * islands are checked against the expected counts and, in repair mode, against a 4n+2 pi count,
 * with implicit hydrogens moved on ring nitrogens when a check fails. The bond flags are rewritten
 * only for atoms outside unresolved islands, and a run that changed hydrogens is repeated a
 * bounded number of times; all working state is held in instance fields that initDearoma rebuilds
 * at the start of each run.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class DearomatizePlus implements CallbackIface {
    /**
     * Molecule being processed; every table below is built from it, and setBonds writes the result
     * back into its bonds.
     */
    MoleculeGraph mol;
    /**
     * Atom objects in the same index order as the rows of cHtab and the other per-atom arrays.
     */
    MolAtom[] atomArray;
    /**
     * Neighbour table: row i lists neighbour indices of atom i, and an entry at or above atomCount
     * is not a real atom, which isImpHGiven treats as an implicit hydrogen and isArA rejects.
     */
    int[][] cHtab;
    /**
     * Bond index table addressed by atom pair, bHtab[a][b], used with mol.getBond to read a bond's
     * original type.
     */
    int[][] bHtab;
    /**
     * Working bond orders parallel to cHtab: EMPTY for an aromatic bond not yet assigned, KNOWN
     * for single, KNOWN*2 for double, and the original bond type for non-aromatic bonds. Each
     * assignment is mirrored into the neighbour's row so both directions agree.
     */
    int[][] newbHtab;
    /**
     * Per-atom state: FIXED once no EMPTY entry is left in the atom's row. Non-aromatic atoms get
     * KNOWN, which has the same value, so they count as done from the start.
     */
    int[] fixed;
    /**
     * Per-atom expected counts of aromatic bonds: index 0 holds singles and index 1 holds doubles.
     * A pair of zeros means no rule matched the atom.
     */
    int[][] expectedBC;
    /**
     * Set to FAILED for atoms whose assigned single and double counts differ from expectedBC.
     */
    int[] DearaFailed;
    /**
     * Island number for each atom from setFogyIsland, or UNKNOWN. setBonds writes bonds only
     * between atoms whose value is UNKNOWN.
     */
    int[] fAraIsland;
    /**
     * Pi electrons each atom is expected to give its ring system; isBondSettingCorrect sums them
     * per island.
     */
    int[] expectedPieC;
    /**
     * Atoms flagged here are skipped by island growth, terminal detection and the start-atom
     * search.
     */
    boolean[] spiroArA;
    boolean[] tArA; // terminal aram atoms
    /**
     * Pi-electron total per island, filled by isBondSettingCorrect(int) before isPieCorrect,
     * setNewBonds or setNewECounts read it.
     */
    int[] islandPieC;
    /**
     * 1 for aromatic atoms with at least three aromatic-type bonds to aromatic neighbours
     * (ring-fusion atoms), as set by setCrossAraAtom.
     */
    int[] crossArA;
    int atomCount;
    /**
     * Number of atoms with an aromatic bond; zero ends the run early, and it bounds the main loop
     * in setAraBonds.
     */
    int aCount;
    /**
     * Running count of atoms marked FIXED. The main loop stops once it equals aCount.
     */
    int fixingCount;
    /**
     * Set whenever a pass fixes an atom or assigns a bond; a pass that leaves it false makes
     * setAraBonds seed a new start atom.
     */
    boolean fixingFlag;
    /**
     * Neighbour found by the last isArAOxideLike call that returned true; the first expectation
     * pass reads it right after that call.
     */
    int AraOxNb;
    int[] araAtom; //list of aromatic atoms

    /**
     * Repair mode, set by callback. It enables spiro double bonds, the cross-atom start search,
     * per-island checks and hydrogen moves.
     */
    boolean molRepair;
    /**
     * Side-channel flag written by getTerminalArANbIndex and isNbFixed and read by their callers
     * right after each call.
     */
    boolean missedAra;

    /**
     * EMPTY marks an unassigned aromatic bond. FIXED, FAILED and KNOWN all equal 1, so a newbHtab
     * entry of 1 means single and KNOWN*2 means double.
     */
    final int EMPTY = -100;
    final int FIXED = 1;
    final int FAILED = 1;
    final int UNKNOWN = -1;
    final int KNOWN = 1;
    /**
     * Raised when an aromatic atom with no expectation after the first pass has an element that
     * the second pass does not handle.
     */
    boolean UNKNOWN_ATOM;

    /**
     * Distances and visit order from the last setDist call. sphere lists atoms in nondecreasing
     * distance, so a scan from the front finds the nearest match first.
     */
    int[] dist;
    int[] sphere;
    int sphereSize;
    /**
     * Set when a hydrogen or charge was changed on an atom, which asks setAraBonds to run the
     * whole conversion again.
     */
    boolean repeat;

    /**
     * Number of reruns made after repeat was set; it is reset to zero after the sixth, which ends
     * the chain of reruns.
     */
    int repeatCount = 0;


    /**
     * Entry point for the callback interface. For either accepted method name, it takes the union
     * graph of the passed molecule, turns on repair mode and converts it in place; it always
     * returns null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("")) {
            MoleculeGraph m = (MoleculeGraph) arg;
            // The union graph becomes the working molecule, so later reruns from setAraBonds act
            // on it and not on the argument.
            mol = m.getGraphUnion();
            molRepair = true;
            dearomatizePlus(mol);
        }
        else
        if (method.equals("molSmith")) {
            MoleculeGraph m = (MoleculeGraph) arg;
            mol = m.getGraphUnion();
            molRepair = true;
            dearomatizePlus(mol);
        }
        return null;
    }


    /**
     * Sets the molecule without running anything and without enabling repair mode.
     */
    public void setMolecule(MoleculeGraph m) {
        mol = m;
    }



    /**
     * Builds the tables and expectations, then assigns bonds. The argument is not read; every step
     * works on the mol field.
     */
    private void dearomatizePlus(MoleculeGraph m) {
        initDearoma();
        // With no aromatic atoms, initDearoma returns before building cHtab, so setAraBonds must
        // not run.
        if (aCount == 0)
        return;
        setAraBonds();
    }



    /**
     * Debug dump of every neighbour pair with its working bond order, using 1-based atom numbers.
     */
    private void print() {
        for (int i=0;i<atomCount;i++) {
            for (int j=0;j<cHtab[i].length;j++) {
                int nb = cHtab[i][j];
                System.out.println("a1= "+(i+1)+" "+"a2="+" "+(nb+1)+"  "+newbHtab[i][j]);
            }
        }
    }


    /**
     * Rebuilds all per-run state from mol. Flags and counts are reset before tables are read,
     * since a rerun from setAraBonds reuses the same object.
     */
    private void initDearoma() {

        atomCount = mol.getAtomCount();
        fixed = new int[atomCount];
        atomArray = mol.getAtomArray();
        spiroArA = new boolean[atomCount];
        tArA = new boolean[atomCount];
        araAtom = new int[atomCount];
        fixingCount = 0;
        aCount = 0;

        // An atom is aromatic here if it has any aromatic bond. Its fixed state starts at EMPTY
        // and its araAtom entry at KNOWN, which isArA tests.
        for (int i=0;i<atomCount;i++) {
            if (atomArray[i].hasAromaticBond()) {
                aCount ++;
                fixed[i] = EMPTY;
                spiroArA[i] = false;
                tArA[i] = false;
                araAtom[i] = KNOWN;
            }
            else fixed[i] = KNOWN;
        }
        // The expectation arrays are allocated before the early return, so they exist as zeros
        // even when no aromatic atom is found.
        expectedBC = new int[atomCount][2];
        expectedPieC = new int[atomCount];

        if (aCount == 0)
        return;

        // Both tables are taken from mol here and reused unchanged for the rest of the run.
        cHtab = mol.createCHtab();
        bHtab = mol.createBHtab();

        newbHtab = new int[atomCount][];

        crossArA = new int[atomCount];

        // Fusion atoms are marked before any bond is assigned, since setStartAtom and addDBond
        // rely on crossArA.
        for (int i=0;i<atomCount;i++) {
            if (araAtom[i] == KNOWN)
            setCrossAraAtom(i);
        }

        boolean Fog = false;

        // Copies every bond into newbHtab: aromatic bonds (type 4) become EMPTY, other bonds keep
        // their type, and non-atom entries become FIXED so they never block isFixedAtom.
        for (int i=0;i<atomCount;i++) {
            newbHtab[i] = new int[cHtab[i].length];
            for (int j = 0;j<cHtab[i].length;j++) {
                 int nb = cHtab[i][j];
                 if (nb < atomCount) {
                     int bt = mol.getBond(bHtab[i][nb]).getType();
                     if (bt == 4) { // aromatic
                         newbHtab[i][j] = EMPTY;
                         Fog = true;
                     }
                     else
                     newbHtab[i][j] = bt;
                 }
                 else
                 newbHtab[i][j] = FIXED;
            }
        }

        // Without any aromatic bond there is nothing to assign, so expectations are left at zero.
        if (Fog == false)
        return;

        setExpectedAraBondCount();

    }


    /**
     * Fills expectedBC and expectedPieC in two passes. The first pass covers atoms that contribute
     * through single bonds only, or that carry a non-aromatic double bond. The second pass handles
     * atoms still at zero singles, mostly the ones that need one double bond. For example, a
     * neutral benzene-type carbon with two aromatic neighbours matches nothing in the first pass
     * and gets one single, one double and one pi electron in the second. L is the full row length,
     * so implicit-hydrogen entries count.
     */
    private void setExpectedAraBondCount() {

       UNKNOWN_ATOM = false;

       for (int i=0;i<atomCount;i++) {
           if (isArA(i)) {
               int pc =atomArray[i].getAtno();
               int chg = atomArray[i].getCharge();
               int L = cHtab[i].length;

               // A charged carbon or silicon with three neighbours gives all its aromatic bonds as
               // singles. The anion contributes 2 pi electrons and the cation 0.
               if ((pc == 6) || (pc == 14)) { // C||Si + 3
                   if (chg == -1) {
                       if (L == 3) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 2;
                           }
                           else {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                       }
                   }
                   else if (chg == 1) {
                       if (L == 3) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 0;
                           }
                           else {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 0;
                           }
                       }
                   }
                   else if (chg == 0) {
                       // A neutral carbon with a non-aromatic double bond, for example to an
                       // exocyclic atom, takes only singles in the ring. It gives 1 pi electron
                       // when that partner is carbon and 0 otherwise.
                       if (L == 3)
                       if (isArAOxideLike(i)) {
                           int ac = getAraNbCount(i);
                           if (ac == 2)
                           expectedBC[i][0] = 2;
                           else
                           expectedBC[i][0] = 1;

                           MolAtom a = mol.getAtom(AraOxNb);
                           if (a.getAtno() == 6)
                           expectedPieC[i] = 1;
                           else
                           expectedPieC[i] = 0;
                       }
                   }
               }
               else
               if (pc == 16) {  // S +2
                   if (chg == 0) {
                       if (L == 2) {
                           int ac = getAraNbCount(i);
                           if (ac == 2) {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                           else {
                               expectedBC[i][0] = 1;
                               expectedPieC[i] = 0;
                           }
                       }
                   }
               }
               else
               if (pc == 8) { // O +1
                   if (chg == 0) {
                       if (L == 2) {
                           int ac = getAraNbCount(i);
                           if (ac == 2) {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                           else {
                               expectedBC[i][0] = 1;
                               expectedPieC[i] = 0;
                           }
                       }
                       else
                       if (L == 1) {
                               // A neutral oxygen with one neighbour expects a single double bond
                               // and 1 pi electron. With index 0 left at zero, the second pass
                               // visits it again but leaves it unchanged.
                               expectedBC[i][0] = 0;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                       }
                   }
               }
               else
               if (pc == 7) { // N +2
                   if (chg == 0) {
                       if (L == 3) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 2;
                           }
                           else {
                               // A neutral nitrogen with three neighbours and two aromatic bonds,
                               // such as a pyrrole-type NH, gives two singles and 2 pi electrons
                               // unless it carries an exocyclic double bond.
                               boolean oxideLike = isArAOxideLike(i);
                               if (oxideLike == false) {
                                   expectedBC[i][0] = 2;
                                   expectedPieC[i] = 2;
                               }
                           }
                       }
                       else
                       if (L == 2) {
                           boolean radical = isRadical(i);
                           if (radical == true) {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                       }
                       else
                       if (L == 4) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 2;
                           }
                           else
                           if (ac == 2) {
                               // A four-neighbour nitrogen with only two aromatic bonds gets the
                               // pyrrole-type expectation only when one neighbour entry is an
                               // implicit hydrogen.
                               boolean imphGiven = isImpHGiven(i); // if a hydrogen is given, expected single bond count=2
                               if (imphGiven) {
                                   expectedBC[i][0] = 2;
                                   expectedPieC[i] = 2;
                               }
                           }
                       }
                   }
                   else
                   if (chg == -1) {
                       if (L == 2) {
                           boolean radical = isRadical(i);
                           if (radical == false) {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                       }
                   }
                   else
                   if (chg == 1) {
                       boolean oxideLike = isArAOxideLike(i);
                       if (oxideLike) {
                           expectedBC[i][0] = 2;
                           expectedPieC[i] = 0;
                       }
                   }
               }
               else
               if (pc == 5) { // B +3
                   if (chg == 0) {
                       if (L == 3) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 0;
                           }
                           else {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 0;
                           }
                       }
                   }
               }
               else
               if (pc == 33) {  // As +5
                   if (chg == 0) {
                       if (L == 4) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 3;
                               expectedPieC[i] = 2;
                           }
                           else {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                       }
                   }
               }
               else
               if (pc == 15) { // P +5
                   // Phosphorus with five neighbours takes four singles whatever its charge.
                   if (L == 5) {
                       expectedBC[i][0] = 4;
                       expectedBC[i][1] = 0;
                       expectedPieC[i] = 2;
                   }
               }
               else
               if ((pc == 34) || (pc == 52)) { // Se || Te +2
                   if (chg == 0) {
                       if (L == 2) {
                           int ac = getAraNbCount(i);
                           if (ac == 2) {
                               expectedBC[i][0] = 2;
                               expectedPieC[i] = 2;
                           }
                           else {
                               expectedBC[i][0] = 1;
                               expectedPieC[i] = 0;
                           }
                       }
                       else
                       if (L == 4) {
                           int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 3;
                                   expectedPieC[i] = 2;
                               }
                               else
                               if (ac == 4) {
                                   expectedBC[i][0] = 4;
                                   expectedPieC[i] = 2;
                               }
                           }
                       }
                   }
           }
       }

       // Second pass: only atoms whose single count is still zero are considered, so any
       // first-pass result with singles is kept.
       for (int i=0;i<atomCount;i++) {
           if (isArA(i)) {
               int pc =atomArray[i].getAtno();
               int chg = atomArray[i].getCharge();
               int L = cHtab[i].length;

               if (expectedBC[i][0] == 0) {
                   if ((pc == 6) || (pc == 14) || (pc == 112)) { // C||Si||Cn + 3
                       if (chg == -1) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                       else
                       if (chg == 1) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                       else
                       if (chg == 0) {
                           // For a neutral carbon, three aromatic bonds (a fusion atom) give two
                           // singles and one double. One aromatic bond gives either a single, when
                           // there is an exocyclic double bond, or one double. Two give one of
                           // each unless an exocyclic double bond is present.
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 2;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                           else
                           if (ac == 1) {
                               boolean oxideLike = isArAOxideLike(i);
                               if (oxideLike) {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 0;
                                   expectedPieC[i] = 0;
                               }
                               else {
                                   expectedBC[i][0] = 0;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                          }

                           else
                           if (ac<3) {
                               boolean oxideLike = isArAOxideLike(i);
                               if (oxideLike == false) {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                   }
                   else
                   if (pc == 16) {  // S +2
                       // A sulfur cation with two neighbours behaves like a ring carbon; with
                       // three neighbours it gives 2 pi electrons through two singles or 0 through
                       // three.
                       if (chg == 1) {
                           int ac = getAraNbCount(i);
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                           else
                           if ((L == 3) && (ac == 2)) {
                                   expectedBC[i][0] = 2;
                                   expectedPieC[i] = 2;
                           }
                           else
                           if ((L == 3) && (ac == 3))
                           {
                              expectedBC[i][0] = 3;
                              expectedPieC[i] = 0;
                           }
                       }
                       else
                       if (chg == 0) {
                           int ac = getAraNbCount(i);
                           if (ac == 3) {
                               expectedBC[i][0] = 2;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                           else
                           if ((L == 3) && (isArAOxideLike(i))) {
                                   expectedBC[i][0] = 2;
                                   expectedPieC[i] = 2;
                           }
                           else
                           if ((L == 4) && (isArAOxideLike(i))) {
                                 expectedBC[i][0] = 2;
                                 expectedPieC[i] = 0;
                           }
                       }
                   }
                   else
                   if (pc == 8) { // O +1
                       if (chg == 1) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                   }
                   else
                   if (pc == 7) { // N +2
                       if (chg == 0) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                           else
                           if (L == 3) {
                               boolean oxideLike = isArAOxideLike(i);
                               if (oxideLike == true) {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                           else
                           if (L == 4) {
                               int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 2;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                               else
                               if (ac < 3) {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                       else
                       if (chg == 1) {
                           if (L == 3) {
                               int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 2;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                               else {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                       else
                       if (chg == -1) {
                           if (L == 2) {
                               boolean radical = isRadical(i);
                               if (radical == true) {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                   }
                   else
                   if (pc == 5) { // B +3
                       if (chg == 0) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                       else
                       if (chg == -1) {
                           if (L == 3) {
                               int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 2;
                                   expectedBC[i][1] = 1;
                               }
                               else {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                   }
                   else
                   if (pc == 33) {  // As +5
                       if (chg == 0) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                       else
                       if (chg == 1) {
                           if (L == 3) {
                               int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 2;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                               else {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                   }
                   else
                   if (pc == 15) { // P
                       if (chg == 0) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                           else
                           if (L == 4) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                   }
                   else
                   if ((pc == 34) || (pc == 52)) { // Se || Te +3
                       if (chg == 1) {
                           if (L == 2) {
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 1;
                           }
                       }
                       else
                       if (chg == 0) {
                           if (L == 3) {
                               int ac = getAraNbCount(i);
                               if (ac == 3) {
                                   expectedBC[i][0] = 2;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                               else {
                                   expectedBC[i][0] = 1;
                                   expectedBC[i][1] = 1;
                                   expectedPieC[i] = 1;
                               }
                           }
                       }
                   }
                   else
                   {
                      // Elements not handled by the second pass leave expectations at zero and
                      // raise UNKNOWN_ATOM.
                      UNKNOWN_ATOM = true;
                   }
               }
           }
       }
   }



   /**
    * First assignment step: atoms whose expectation is all singles or all doubles can be set
    * without a choice. For example, a pyrrole-type nitrogen expecting two singles gets both
    * aromatic bonds set to single, which also constrains its neighbours.
    */
   private void setFixableSingleAraBonds() {
       fixingFlag = false;
       for (int i=0;i<atomCount;i++) {
           if (isArA(i)) {
               // FIXED equals KNOWN, so this call assigns single bonds.
               if ((expectedBC[i][0] != 0) && (expectedBC[i][1] == 0)) {
                   setSingleOrDoubleBond(i, expectedBC[i][0], FIXED);
               }
               else
               if ((expectedBC[i][0] == 0) && (expectedBC[i][1] != 0))
               setSingleOrDoubleBond(i, expectedBC[i][1], KNOWN*2);


               // The atom counts as fixed only when no EMPTY entry remains, including entries on
               // neighbours' sides that were set earlier.
               if (isFixedAtom(i)) {
                   fixed[i] = FIXED;
                   fixingFlag = true;
                   fixingCount++;
               }
           }
       }
   }



   /**
    * In repair mode, each fusion-atom neighbour of a spiro-flagged atom gets one double bond to
    * another non-spiro fusion atom.
    */
   private void setFixableDoubleAraBonds() {
       for (int i=0;i<atomCount;i++) {
           if (spiroArA[i]) {
               for (int j=0;j<cHtab[i].length;j++) {
                   int nb = cHtab[i][j];
                   if (nb < atomCount) {
                       if (isCrossAraAtom(nb))
                       addDBond(nb);
                   }
               }
           }
       }
   }


   /**
    * Assigns at most one double bond, to the first aromatic, non-spiro fusion neighbour whose bond
    * is still EMPTY, and writes both directions.
    */
   private void addDBond(int ai) {
       for (int i=0;i<cHtab[ai].length;i++) {
           int nb = cHtab[ai][i];
           if (isArA(nb)) {
               if ((spiroArA[nb] == false) && (isCrossAraAtom(nb))) {
                   if (newbHtab[ai][i] == EMPTY) {
                       newbHtab[ai][i] = KNOWN*2;
                       // getIndex returns the slot of ai in nb's row, so the mirrored entry lands
                       // on the same bond.
                       int ind = getIndex(nb, ai);
                       newbHtab[nb][ind] = KNOWN*2;
                       return;
                   }
               }
           }
       }
   }


   /**
    * True when any row entry is not a real atom, which the expectation rules take as a given
    * hydrogen.
    */
   private boolean isImpHGiven(int ai) {
       for (int i=0;i<cHtab[ai].length;i++) {
           if (cHtab[ai][i] >= atomCount)
           return true;
       }
       return false;
   }


   private boolean isRadical(int ai) {
       if (atomArray[ai].getRadical() != 0)
       return true;
       return false;
   }


   /**
    * Fixes atoms with exactly one usable aromatic neighbour. Away from fusion atoms, the bond
    * becomes double if the atom still needs a double and single otherwise, and its expectations
    * are overwritten to match. Next to a fusion atom, it becomes single, unless a spiro neighbour
    * was skipped; then the atom is only marked in tArA for later handling.
    */
   private void setFixableTerminalBond() {
       for (int i=0;i<atomCount;i++) {
           if (fixed[i] != FIXED) {
               if (isArA(i)) {
                   // This call also sets missedAra, which the else branch below reads.
                   int ind = getTerminalArANbIndex(i);
                   if (ind != -1) {
                       if (isCrossAraEnding(i) == false) {
                           int nb = cHtab[i][ind];
                           // isNbCorrect is true while the atom's assigned double count differs
                           // from its expected count, meaning it can still take a double bond.
                           if (isNbCorrect(i)) {
                               newbHtab[i][ind] = KNOWN*2;
                               newbHtab[nb][getIndex(nb, i)] = KNOWN*2;
                               fixingFlag = true;
                               fixed[i] = FIXED;
                               // Expectations are rewritten so the later consistency checks
                               // compare against the bond just chosen, not the element rule.
                               expectedBC[i][0] = 0;
                               expectedBC[i][1] = 1;
                               expectedPieC[i] = 0;
                           }
                           else {
                               newbHtab[i][ind] = KNOWN;
                               newbHtab[nb][getIndex(nb, i)] = KNOWN;
                               fixingFlag = true;
                               fixed[i] = FIXED;
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 0;
                               expectedPieC[i] = 0;
                           }
                       }
                       else {
                           if (missedAra == false) {
                               newbHtab[i][ind] = KNOWN;
                               int nb = cHtab[i][ind];
                               newbHtab[nb][getIndex(nb,i)] = KNOWN;
                               fixingFlag = true;
                               fixed[i] = FIXED;
                               expectedBC[i][0] = 1;
                               expectedBC[i][1] = 0;
                               expectedPieC[i] = 0;
                          }
                          else
                          tArA[i] = true;
                      }
                   }
               }
           }
       }
   }



    /**
     * Returns the row index of the only aromatic, non-spiro neighbour, or -1 if there are zero or
     * several. Skipped spiro neighbours set missedAra as a side result.
     */
    private int getTerminalArANbIndex(int ai) {
        int c = 0;
        int ind = 0;
        missedAra = false;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb)) {
                if (spiroArA[nb] == false) {
                    c++;
                    ind = i;
                }
                else
                missedAra = true;
            }
        }
        if (c == 1)
        return ind;
        return -1;
    }


    /**
     * Drives the assignment: forced rules, then terminals, then spiro doubles in repair mode, then
     * repeated passes until every aromatic atom is fixed or the pass limit is reached. Afterwards
     * it groups aromatic atoms into islands to check and correct the result, writes the bonds and
     * may rerun itself.
     */
    private void setAraBonds() {
        setFixableSingleAraBonds();
        setFixableTerminalBond();
        if (molRepair)
        setFixableDoubleAraBonds();
        int cycle = 0;
        boolean fixable = true;
        boolean doAgain = true;
        int prevFixingC = fixingCount;

        // If no forced rule fixed anything, one atom is seeded so the neighbour-driven passes have
        // something to start from.
        if (fixingFlag == false) {
            setStartAtom();
        }

        // Each pass completes every unfixed aromatic atom that already has enough assigned
        // neighbour entries, according to isNbFixed.
        while (doAgain) {
            fixingFlag = false;
            for (int i=0;i<atomCount;i++) {
                fixable = false;
                if ((fixed[i] != FIXED) && (isArA(i))) {
                    fixable = isNbFixed(i);

                    // isNbFixed reports a spiro neighbour through missedAra; such atoms are left
                    // for a later pass or seed.
                    if (missedAra) {
                        fixable = false;
                    }
                }
                if (fixable)
                setNotFixedAraBonds(i);
        }



        // The loop repeats while some aromatic atom is unfixed, and a pass that fixed nothing
        // seeds a new start atom first.
        doAgain = false;
        int s = 0;
        for (int k=0;(k<atomCount && (!doAgain));k++) {
            if ((isArA(k)) && (fixed[k] != 1))
            doAgain = true;
        }
        if ((doAgain) && (!fixingFlag)) {
            setStartAtom();
        }

        // Either stop condition also ends the loop. The cycle limit caps the passes at aCount + 1
        // even if the counts never match.
        if (aCount == fixingCount)
        doAgain = false;

        cycle++;
        if (cycle > aCount)
        doAgain = false;

    }



    // Island labels and failure marks are rebuilt after assignment. Every atom starts as UNKNOWN,
    // which means setBonds may write its bonds.
    fAraIsland = new int[atomCount];
    DearaFailed = new int[atomCount];
    for (int w=0;w<atomCount;w++) {
        fAraIsland[w] = UNKNOWN;
    }

    int aInd = 0;

       // Repair mode labels each connected aromatic island with numbers 0 to aInd-1, then checks
       // them one by one.
       if (molRepair) {
           for (int x=0;x<atomCount;x++) {
               if ((isArA(x)) && (fAraIsland[x] == UNKNOWN) && (spiroArA[x] == false)) {
                   setFogyIsland(x, aInd);
                   aInd++;
               }
           }

           // Sized by the island count; isBondSettingCorrect(z) fills the entry for island z.
           islandPieC = new int[aInd];
           repeat = false;

           for (int z=0;z<aInd;z++) {
               boolean next = false;
               // A bond mismatch leads to one hydrogen-moving attempt for the island. The island
               // stays labelled, so its bonds are not written in this run.
               if (isBondSettingCorrect(z) == false) {
                   for (int y=0;((y<atomCount) && (next == false));y++) {
                       if ((fAraIsland[y] == z) && (DearaFailed[y] == FAILED)) {
                           setNewBonds(z);
                           next = true;
                       }
                   }
               }
               else {
                   // With consistent bonds but a pi count that is not 4n+2, hydrogens are
                   // adjusted. The island is released for writing only if no adjustment set
                   // repeat.
                   if (isPieCorrect(z) == false) {
                       setNewECounts(z);
                       if (repeat == false)
                       setFarestNCouple(z);
                       if (repeat == false)
                       resetAraIsland(z);
                    }
                   else
                   resetAraIsland(z);
               }
            }
        }
        else {
           // Outside repair mode, islands are grown only from atoms that failed the global check.
           // Those atoms and their connected aromatic atoms keep their original bonds, and
           // everything else is written.
           if (isBondSettingCorrect() == false) {
               aInd = 0;
               for (int y=0;y<atomCount;y++) {
                   if ((isArA(y)) && (DearaFailed[y] == FAILED)) {
                       if (fAraIsland[y] == UNKNOWN)
                       setFogyIsland(y, aInd);
                       aInd++;
                   }
               }
           }
        }


       // Writes assigned orders into the molecule's bonds, then has the molecule recheck valences.
       setBonds();
       mol.valenceCheck();

       // A rerun starts again from initDearoma on the changed molecule. Once repeatCount exceeds
       // five, it is reset to zero and no rerun occurs.
       if (molRepair) {
           if (repeat) {
               repeatCount = repeatCount+1;
               if (repeatCount>5)
               repeatCount = 0;
               else
               dearomatizePlus(mol);
           }
       }

    }






    /**
     * True when the pi count leaves remainder 2 on division by 4 (Hückel 4n+2). For example, 6
     * gives 6 - 4*1 = 2 and passes, while 8 gives 0 and fails.
     */
    private boolean isPieCorrect(int Island) {
        int g = islandPieC[Island] - (4*(islandPieC[Island]/4));
        if (g != 2)
        return false;
        return true;
    }



    /**
     * Releases an island: its atoms go back to UNKNOWN with failure marks cleared, so setBonds
     * writes their bonds.
     */
    private void resetAraIsland(int aInd) {
        for (int y=0;y<atomCount;y++) {
            if (fAraIsland[y] == aInd) {
                fAraIsland[y] = UNKNOWN;
                DearaFailed[y] = 0;
            }
        }
    }


    /**
     * For each failed, non-terminal, non-bridge atom in the island with no double bond, searches
     * outward through aromatic bonds for the nearest neutral N bearing one implicit hydrogen and
     * removes that hydrogen. If none is found and the pi count leaves remainder 1 mod 4, it adds a
     * hydrogen to the nearest nitrogen that has a double bond. Each change sets repeat.
     */
    private void setNewBonds(int Island) {
        int d;
        int is;
        // Remainder of the island's pi count mod 4; for example 7 gives 3 and 5 gives 1.
        int z = islandPieC[Island] - (4*(islandPieC[Island]/4));
        for (int i=0;i<atomCount;i++) {
            d = DearaFailed[i];
            is = fAraIsland[i];
            if ((tArA[i] == false) && (is == Island) &&  (d == FAILED) && (isXH2(i)) && (isBridge(i) == false)) {
                // setDist refreshes sphere from this atom, and the nearest-atom searches below
                // scan that order.
                setDist(i, is);
                int y = setClosestNH(is);
                if (y != -1) {
                    removeH(y);
                    repeat = true; //molecule may be repeatable
                }
                else {
                    if (z == 1) {
                        y = setClosestN(is);
                        if (y != -1) {
                            addH(y);
                            repeat = true; //molecule may be repeatable
                        }
                    }
                }
            }
        }
    }



    /**
     * When the pi count is a multiple of 4, such as 8, it removes the hydrogen from the N-H
     * nitrogen nearest to the first qualifying atom in index order. It makes at most one change
     * per call.
     */
    private void setNewECounts(int Island) {
        int is;
        int i = 0;
        int z;
        z = islandPieC[Island] - (4*(islandPieC[Island]/4));

        if (z == 0) {
            for (i=0;i<atomCount;i++) {
                is = fAraIsland[i];
                if ((tArA[i] == false) && (is == Island) && (isXH2(i)) && (isBridge(i) == false)) {
                    setDist(i, is);
                    int y = setClosestNH(is);
                    if (y != -1) {
                        removeH(y);
                        repeat = true; //molecule may be repeatable
                        // Returning after one change keeps the hydrogen moves small, since the
                        // rerun recomputes everything.
                        return;
                    }
                }
            }
        }
    }



    /**
     * True when the atom has no double bond assigned to an aromatic neighbour, so it still has
     * room for an extra hydrogen or electron pair.
     */
    private boolean isXH2(int ai) {
        int bt = 0;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb)) {
               int ind = getIndex(ai,nb);
               bt = newbHtab[ai][ind];
               if (bt == KNOWN*2) {
                   return false;
               }
            }
        }
        return true;
    }


    /**
     * Adding a hydrogen to a cation is done by clearing the charge; otherwise the implicit
     * hydrogen count is set to exactly 1, not increased.
     */
    private void addH(int ai) {
        MolAtom a = mol.getAtom(ai);
        if (a.getCharge() == 1)
        a.setCharge(0);
        else
        a.setImplicitHcount(1);
    }


    /**
     * Sets the implicit hydrogen count to zero, whatever it was.
     */
    private void removeH(int ai) {
        MolAtom a = mol.getAtom(ai);
        a.setImplicitHcount(0);
    }


    /**
     * True when exactly two neighbours are aromatic atoms.
     */
    private boolean isTwoAraNb(int ai) {
        int c = 0;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb))
            c++;
        }
        if (c == 2)
        return true;
        return false;
    }

    /**
     * True for an atom that is not itself a fusion atom but touches at least two fusion atoms.
     * Unlike crossArA, this counts aromatic neighbours regardless of bond type.
     */
    private boolean isBridge(int ai) {
        if (isCrossArA(ai))
        return false;
        int c = 0;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isCrossArA(nb))
                c++;
            }
        }
        if (c >= 2)
        return true;
        return false;
    }

    /**
     * True when at least three neighbours are aromatic atoms, whatever the bond types.
     */
    private boolean isCrossArA(int ai) {
        int c = 0;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb))
            c++;
        }
        if (c >= 3)
        return true;
        return false;
    }


    /**
     * Compares each island atom's assigned single and double counts with expectedBC, counting only
     * bonds that are still aromatic in mol and lead to the same island. It marks mismatches in
     * DearaFailed and stores the island's pi total, even when it returns false. It must run before
     * setBonds, since bond types in mol are still the originals.
     */
    private boolean isBondSettingCorrect(int aIndex) {
        int s;
        int d;
        int bt;
        int piC = 0;
        boolean f = true;
        for (int i=0;i<atomCount;i++) {
            if (fAraIsland[i] == aIndex) {
                s = 0;
                d = 0;
                for (int j=0;j<cHtab[i].length;j++) {
                    int nb = cHtab[i][j];
                    if ((isArA(nb)) && (isAraBondExist(i, nb)) && (fAraIsland[nb] == aIndex)) {
                        bt = newbHtab[i][j];
                        if (bt == KNOWN) s++;
                         else
                        if (bt == KNOWN*2) d++;
                    }
                }
                // A mismatch in either count fails the atom. For example, a ring carbon expecting
                // one single and one double fails with two singles.
                if ((expectedBC[i][0] != s) || (expectedBC[i][1] != d)) {
                    DearaFailed[i] = FAILED;
                    f = false;
                }
                piC = piC + expectedPieC[i];
            }
        }
        islandPieC[aIndex] = piC;
        return f;
    }



    /**
     * True when a2 is a real neighbour index and the bond between the pair is aromatic in mol. An
     * index outside the bond table row gives false through the caught exception.
     */
    private boolean isAraBondExist(int a1, int a2) {
        try {
           if (mol.getBond(bHtab[a1][a2]).getType() != MolBond.AROMATIC)
           return false;
        }
       catch (ArrayIndexOutOfBoundsException e) {
           return false;
       }
       return true;
    }



    /**
     * Global check used outside repair mode. DearaFailed is recreated, and every aromatic atom's
     * assigned counts toward aromatic neighbours are compared with expectedBC.
     */
    private boolean isBondSettingCorrect() {
       int s;
       int d;
       int bt;
       DearaFailed = new int[atomCount];
       boolean f = true;
       for (int i=0;i<atomCount;i++) {
           if (isArA(i)) {
               s = 0;
               d = 0;
               for (int j=0;j<cHtab[i].length;j++) {
                   int nb = cHtab[i][j];
                   if (isArA(nb)) {
                       bt = newbHtab[i][j];
                       if (bt == KNOWN) s++;
                        else
                       if (bt == KNOWN*2) d++;
                   }
               }
               if ((expectedBC[i][0] != s) || (expectedBC[i][1] != d)) {
                   DearaFailed[i] = FAILED;
                   f = false;
               }
           }
       }
       return f;
    }



    /**
     * Breadth-first search from atom that labels every aromatic, non-spiro atom reachable through
     * aromatic bonds with island number aInd. It uses local dist and sphere arrays, so the fields
     * used by setDist are untouched.
     */
    private void setFogyIsland(int atom, int aInd) {
       int actAtom = atom;
       int sphereSize = 0;
       int distance = 1;
       int[] dist = new int[atomCount];
       int[] sphere = new int[atomCount];
       for (int i=0;i<atomCount;i++) {
           sphere[i] = UNKNOWN;
       }
       fAraIsland[atom] = aInd;


       boolean sChange = true;
       int i = 0;
       // sphere acts as a queue and i is its read position. The search ends when the slot at i is
       // still UNKNOWN, meaning no atom is left to expand.
       while ((distance<atomCount+1) & sChange) {
           sChange = false;
           if (actAtom != UNKNOWN) {
               int length = cHtab[actAtom].length;
               for (int j=0; j<length;j++) {
                   int sphereAtom = cHtab[actAtom][j];
                   if (sphereAtom < atomCount) {
                      // A zero distance means not yet visited, and the start atom is excluded
                      // explicitly because its own distance stays zero.
                      if ((dist[sphereAtom]==0) & (sphereAtom != atom)) {
                          if ((isArA(sphereAtom)) && (spiroArA[sphereAtom] == false)) {
                              if (mol.getBond(bHtab[sphereAtom][actAtom]).getType() == MolBond.AROMATIC) {
                                  dist[sphereAtom] = distance;
                                  sphere[sphereSize] = sphereAtom;
                                  fAraIsland[sphereAtom] = aInd;
                                  sphereSize++;
                               }
                          }
                      }
                   }
               }
           }
           if (sphere[i] != UNKNOWN) {
               actAtom = sphere[i];
               distance = dist[actAtom]+1;
               sChange = true;
            }
            else
           sChange = false;
        i++;
        }

    }

/**
 * Seeds progress when a pass fixed nothing. In repair mode it first puts a double bond between two
 * adjacent unfixed fusion atoms that can both take one, where at least one already has some
 * assigned entry. Otherwise it completes the first suitable ordinary atom by its expectations, or
 * falls back to the last fusion-adjacent atom and then the last tArA atom.
 */
private void setStartAtom() {
    if (molRepair) {
        for (int i=0;i<atomCount;i++) {
            if ((crossArA[i] == KNOWN) && (fixed[i] != FIXED)) {
                for (int j=0;j<cHtab[i].length;j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount) {
                        // All three checks must hold so that the seeded double bond does not
                        // exceed either atom's expected doubles.
                        if ((crossArA[nb] == KNOWN) && (fixed[nb] != FIXED) && (isNbCorrect(nb)) && (isNbCorrect(i)) && (isOneBondAssignedYet(i, nb))) {
                            newbHtab[i][getIndex(i,nb)] = KNOWN*2;
                            newbHtab[nb][getIndex(nb,i)] = KNOWN*2;
                            if (isFixedAtom(i) == true) {
                                fixed[i] = FIXED;
                                fixingFlag = true;
                                fixingCount++;
                            }
                            else
                            if (isFixedAtom(nb) == true) {
                                fixed[nb] = FIXED;
                                fixingFlag = true;
                                fixingCount++;
                            }
                            // Only one seed is placed per call, and the caller's passes spread it
                            // through the ring.
                            return;
                        }
                    }
                }
            }
        }
    }

    int ind1 = -1;
    int ind2 = -1;
    // Ordinary atoms not next to a fusion atom or a terminal atom are preferred because their
    // expectations fix their bonds with the fewest choices.
    for (int i=0;i<atomCount;i++) {
        if ((isArA(i)) && (fixed[i] != FIXED)) {
            if (isCrossAraEnding(i) == false) {
                if (tArA[i] == false) {
                    if ((isTaraNbExist(i) == false) && ((expectedBC[i][0] != 0) || (expectedBC[i][1] != 0))) {
                            setNotFixedAraBonds(i);
                            return;
                    }
                }
                else
                ind2 = i;
            }
            else {
                if (tArA[i] == false)
                ind1 = i;
                else
                ind2 = i;
            }
        }
    }
    if (ind1 != -1)
    setNotFixedAraBonds(ind1);
    else
    if (ind2 != -1)
    setNotFixedAraBonds(ind2);
}



    /**
     * True if either atom has any non-EMPTY entry toward a real neighbour. Non-aromatic bonds
     * always count, since their entries hold a bond type.
     */
    private boolean isOneBondAssignedYet(int ai, int nb) {
        for (int i=0;i<cHtab[ai].length;i++) {
           int a = cHtab[ai][i];
           if (a < atomCount) {
               if (newbHtab[ai][i] != EMPTY)
               return true;
           }
       }
       for (int i=0;i<cHtab[nb].length;i++) {
           int a = cHtab[nb][i];
           if (a < atomCount) {
               if (newbHtab[nb][i] != EMPTY)
               return true;
           }
       }
       return false;
   }



    /**
     * True when any real neighbour is marked as a terminal atom held back in tArA.
     */
    private boolean isTaraNbExist(int ai) {
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (tArA[nb])
                return true;
            }
        }
        return false;
    }


    /**
     * True when the atom has an aromatic-bonded aromatic neighbour with three or more aromatic
     * bonds, or more than three aromatic-bonded aromatic neighbours.
     */
    private boolean isCrossAraEnding(int ai) {
        int ac = 0;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb)) {
                int bt = mol.getBond(bHtab[ai][nb]).getType();
                if (bt == 4) {
                    if (getAraNbCount(nb) >= 3) {
                        return true;
                    }
                    else
                    ac++;
                }
            }
        }
       if (ac > 3)
       return true;
       return false;
    }


    /**
     * Fills the atom's remaining EMPTY aromatic bonds, singles first and then doubles, so that
     * already assigned bonds count toward the expected totals. The atom is then marked fixed if
     * its row is full.
     */
    private void setNotFixedAraBonds(int i) {
        setSingleOrDoubleBond(i, expectedBC[i][0], KNOWN);
        setSingleOrDoubleBond(i, expectedBC[i][1], KNOWN*2);
        if (isFixedAtom(i)) {
            fixed[i] = FIXED;
            fixingFlag = true;
            fixingCount++;
        }
    }

    /**
     * Decides if an unfixed atom has enough neighbour information to be completed. An assigned
     * double to an aromatic neighbour is enough, as is a double on a carbon's non-aromatic bond.
     * Otherwise it needs at least two non-EMPTY entries, or one if the atom has only two
     * neighbours. Non-aromatic and hydrogen entries count as assigned.
     */
    private boolean isNbFixed(int ai) {
        int c = 0;
        missedAra = false;
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            int b = newbHtab[ai][i];
            if (b != EMPTY) {
                // A double bond decides the rest, so a spiro flag raised by an earlier entry is
                // cleared.
                if (b == KNOWN*2) {
                    missedAra = false;
                    if (isArA(nb)) {
                        return true;
                    }
                    else
                    if (atomArray[ai].getAtno() == 6)
                    return true;
                }
                if (nb < atomCount) {
                   if (spiroArA[nb])
                   missedAra = true;
                }
                c++;
            }
        }
        if (c>=2)
        return true;
        else
        if (c==1) {
            if (cHtab[ai].length == 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the fusion-atom mark set by setCrossAraAtom.
     */
    private boolean isCrossAraAtom(int ai) {
        if (crossArA[ai] == 1)
        return true;
        return false;
   }

   /**
    * Marks the atom as a fusion atom when at least three of its bonds are aromatic bonds to
    * aromatic atoms.
    */
   private void setCrossAraAtom(int ai) {
           int c = 0;
           for (int i=0;i<cHtab[ai].length;i++) {
               int nb = cHtab[ai][i];
               if (isArA(nb)) {
                   int bt = mol.getBond(bHtab[ai][nb]).getType();
                   if (bt == 4)
                   c++;
               }
        }
        if (c >=3)
        crossArA[ai] = 1;
   }


    /**
     * Counts bonds to aromatic atoms whose type is aromatic (4); the expectation rules use this
     * count.
     */
    private int getAraNbCount(int ai) {
       int c = 0;
       for (int i=0;i<cHtab[ai].length;i++) {
           int nb = cHtab[ai][i];
           if (isArA(nb)) {
               int bt = mol.getBond(bHtab[ai][nb]).getType();
               if (bt == 4)
               c++;
           }
        }
        return c;
    }


    /**
     * Assigns up to c bonds of the given type to the atom's EMPTY aromatic neighbours in row
     * order, mirroring each into the neighbour's row and fixing neighbours whose rows fill up. For
     * example, a ring carbon expecting one double, with one double already present, gets c reduced
     * to 0 and nothing changes.
     */
    private void setSingleOrDoubleBond(int ai, int c, int type) {
        int cc = 0;
        int i = 0;

        // c becomes the number still missing: entries of this type already on aromatic bonds are
        // subtracted, and a negative result skips the loop.
        for (int k=0;k<cHtab[ai].length;k++) {
           int nb = cHtab[ai][k];
           if (isArA(nb)) {
               int bt = mol.getBond(bHtab[ai][nb]).getType();
               if (bt == 4) {
                   if (newbHtab[ai][k] == type)
                   c--;
               }
           }
        }


        int oldType = type;
        while (((i<cHtab[ai].length) && (cc < c))) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    if (newbHtab[ai][i] == EMPTY) {
                        // In repair mode, a double toward a neighbour that already has its
                        // expected doubles is written as single. It still counts toward c, and
                        // type is restored afterwards.
                        if ((molRepair) && (type == KNOWN*2)) {
                            if (!isNbCorrect(nb))
                            type = KNOWN;
                        }
                        newbHtab[ai][i] = type;
                        int ind = getIndex(nb, ai);
                        newbHtab[nb][ind] = type;
                        // Neighbours can become fixed as a side effect, which is how one
                        // assignment propagates through the ring.
                        if (isFixedAtom(nb) == true) {
                            fixed[nb] = FIXED;
                            fixingFlag = true;
                            fixingCount++;
                        }
                       type = oldType;
                       cc++;
                    }
                }
            }
            i++;
        }
    }


    /**
     * Returns false once the atom's assigned double count toward aromatic neighbours equals its
     * expected double count, and true otherwise. Callers read true as "may still take a double
     * bond". The single count is gathered but not compared.
     */
    private boolean isNbCorrect(int nb) {
        int nnb;
        int bt;
        int eSc = expectedBC[nb][0];
        int eDc = expectedBC[nb][1];
        int aSc = 0;
        int aDc = 0;
        for (int i=0;i<cHtab[nb].length;i++) {
            nnb = cHtab[nb][i];
            if (isArA(nnb)) {
                bt = newbHtab[nb][i];
                if (bt == KNOWN*2)
                aDc++;
                else
                if (bt == KNOWN)
                aSc++;
            }
        }
        if (aDc == eDc)
        return false;
        return true;
    }


    /**
     * An atom is fixed when no entry in its row is EMPTY, whatever its expected counts.
     */
    private boolean isFixedAtom(int ai) {
        for (int i=0;i<cHtab[ai].length;i++) {
            if (newbHtab[ai][i] == EMPTY)
            return false;
        }
        return true;
    }


    /**
     * Returns the slot of ai in nb's row. An absent atom also gives 0, the same as a match in the
     * first slot, so callers must pass adjacent atoms.
     */
    private int getIndex(int nb, int ai) {
        for (int i=0;i<cHtab[nb].length;i++) {
             if (cHtab[nb][i] == ai)
             return i;
            }
        return 0;
    }



    /**
     * True when the atom has a double bond (type 2) in mol to a real neighbour over a non-aromatic
     * bond. The first such neighbour is stored in AraOxNb.
     */
    private boolean isArAOxideLike(int ai) {
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isAraBondExist(nb, ai) == false) {
                    int b = mol.getBond(bHtab[ai][nb]).getType();
                    if (b == 2) {
                        AraOxNb = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-atom indices, such as implicit-hydrogen entries, are never aromatic, which lets callers
     * pass any row entry.
     */
    private boolean isArA(int ai) {
        if (ai >= atomCount)
        return false;

        if (araAtom[ai] == KNOWN)
        return true;

        return false;

    }


    /**
     * Returns the first island atom in the last setDist order that is a neutral N with one
     * implicit hydrogen, which is the nearest one, or -1.
     */
    private int setClosestNH(int is) {
        for (int i=0;i<sphereSize;i++) {
            int a = sphere[i];
            if (fAraIsland[a] == is) {
                if (isNH(a))
                return a;
            }
        }
        return -1;
    }



    /**
     * Same scan as setClosestNH, but it looks for a nitrogen with an assigned double bond.
     */
    private int setClosestN(int is) {
        for (int i=0;i<sphereSize;i++) {
            int a = sphere[i];
            if (fAraIsland[a] == is) {
                if (isPyridineN(a))
                return a;
            }
        }
        return -1;
    }



    /**
     * Takes the lowest-index nitrogen with a double bond in the island, then scans from the
     * farthest atom inward for another such nitrogen. Each of the pair must pass
     * isHAdditionCorrect against the other, and then both receive a hydrogen and repeat is set.
     */
    private void setFarestNCouple(int is) {
        boolean find = false;
        int a;
        int fN = -1;
        int sN = -1;
        int i = 0;
        while ((i<atomCount) && (!find)) {
            if ((fAraIsland[i] == is) && (isPyridineN(i))) {
                find = true;
                fN = i;
            }
            i++;
        }
        if (fN != -1) {
            setDist(fN, is);
            // Starting at the end of sphere visits the most distant atoms first, because sphere is
            // in nondecreasing distance.
            i = sphereSize - 1;
            find = false;
            while ((i>=0) && (!find)) {
                a = sphere[i];
                if ((a != fN) && (fAraIsland[a] == is) && (isPyridineN(a))) {
                    if ((isHAdditionCorrect(a, fN)) && (isHAdditionCorrect(fN, a))) {
                        find = true;
                        sN = a;
                    }
                }
                i--;
            }
        }
        if (sN != -1) {
            addH(fN);
            addH(sN);
            repeat = true;
        }
    }


    /**
     * False when the two nitrogens share a neutral carbon or silicon aromatic neighbour, or when
     * such a neighbour of n1 passes isSingleNB, so that adding hydrogens to both would leave that
     * atom without a double-bond partner. Otherwise true.
     */
    private boolean isHAdditionCorrect(int n1, int n2) {
        for (int i=0;i<cHtab[n1].length;i++) {
            int nb1 = cHtab[n1][i];
            if (nb1 < atomCount) {
                if (isArA(nb1)) {
                    MolAtom a = mol.getAtom(nb1);
                    int atn = a.getAtno();
                    int chg = a.getCharge();
                    if (((atn == 6) || (atn == 14)) && (chg == 0)) {
                       for (int j=0;j<cHtab[nb1].length;j++) {
                           int nb2 = cHtab[nb1][j];
                           if (nb2 < atomCount) {
                               if (nb2 == n2)
                               return false;
                               // isSingleNB does not depend on nb2, so this gives the same answer
                               // for every real neighbour of nb1.
                               if (isSingleNB(n1, n2, nb1))
                               return false;
                           }
                       }
                    }
                }
            }
        }
    return true;
    }


    /**
     * True when every aromatic neighbour of ai, other than the two nitrogens, has no assigned
     * double bond to an aromatic neighbour.
     */
    private boolean isSingleNB(int n1, int n2, int ai) {
        for (int i=0;i<cHtab[ai].length;i++) {
            int nb = cHtab[ai][i];
            if (isArA(nb)) {
                if ((nb != n1) && (nb != n2)) {
                    if (isXH2(nb) == false)
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * True when n1 and n2 share a real neighbour that is a neutral carbon or silicon.
     */
    private boolean isCommonAraExist(int n1, int n2) {
        for (int i=0;i<cHtab[n1].length;i++) {
            int nb1 = cHtab[n1][i];
            if (nb1 < atomCount) {
                for (int j=0;j<cHtab[n2].length;j++) {
                    int nb2 = cHtab[n2][j];
                    if (nb2 < atomCount) {
                        if (nb2 == nb1) {
                          MolAtom a = mol.getAtom(nb2);
                          int atn = a.getAtno();
                          if ((atn == 6) || (atn == 14)) {
                              int chg = a.getCharge();
                              if (chg == 0)
                              return true;
                          }
                        }
                    }
                }
            }
        }
        return false;
    }



    /**
     * A nitrogen counts here only if one of its bonds to an aromatic neighbour is already assigned
     * as double.
     */
    private boolean isPyridineN(int ai) {
       MolAtom a = mol.getAtom(ai);
       if (a.getAtno() != 7)
       return false;
       for (int i=0;i<cHtab[ai].length;i++) {
           int nb = cHtab[ai][i];
           if (isArA(nb)) {
               int ind = getIndex(ai,nb);
               int b = newbHtab[ai][ind];
               if (b == KNOWN*2) {
                   return true;
               }
           }
       }
       return false;
    }



    /**
     * Matches a neutral nitrogen whose implicit hydrogen count is exactly one.
     */
    private boolean isNH(int ai) {
         MolAtom a = mol.getAtom(ai);
         if (a.getAtno() == 7) {
             int impHc = a.getImplicitHcount();
             int chg = a.getCharge();
             if ((impHc == 1) && (chg == 0))
             return true;
         }
         return false;
    }


    /**
     * Breadth-first search from atom through aromatic bonds to aromatic, non-spiro atoms. It fills
     * the dist, sphere and sphereSize fields that the nearest-nitrogen searches read, and it does
     * not change island labels.
     */
    private void setDist(int atom, int aInd) {
       int actAtom = atom;
       sphereSize = 0;
       int distance = 1;
       dist = new int[atomCount];
       sphere = new int[atomCount];
       for (int i=0;i<atomCount;i++) {
           sphere[i] = UNKNOWN;
       }
       boolean sChange = true;
       int i = 0;
       // The loop expands queue entries until an UNKNOWN slot shows the queue is exhausted; the
       // distance bound only adds a cap.
       while ((distance<atomCount+1) & sChange) {
           sChange = false;
           if (actAtom != UNKNOWN) {
               int length = cHtab[actAtom].length;
               for (int j=0; j<length;j++) {
                   int sphereAtom = cHtab[actAtom][j];
                   if (sphereAtom < atomCount) {
                      if ((dist[sphereAtom]==0) & (sphereAtom != atom)) {
                          if ((isArA(sphereAtom)) && (spiroArA[sphereAtom] == false)) {
                              if (mol.getBond(bHtab[sphereAtom][actAtom]).getType() == MolBond.AROMATIC) {
                                  dist[sphereAtom] = distance;
                                  sphere[sphereSize] = sphereAtom;
                                  sphereSize++;
                               }
                          }
                      }
                   }
               }
           }
           if (sphere[i] != UNKNOWN) {
               actAtom = sphere[i];
               distance = dist[actAtom]+1;
               sChange = true;
            }
            else {
           sChange = false;
        }
        i++;
       }
    }


    /**
     * Writes each assigned aromatic-aromatic entry into the molecule's bond flags when both atoms
     * are outside any unresolved island. Each bond is met from both ends and gets the same value
     * twice, since assignments are mirrored.
     */
    private void setBonds() {
        for (int i=0;i<atomCount;i++) {
            for (int j=0;j<cHtab[i].length;j++) {
                int nb = cHtab[i][j];
                if ((isArA(nb)) && (isArA(i))) {
                   // Atoms still carrying an island number keep their original bonds. That covers
                   // failed islands, and islands waiting for a rerun after a hydrogen change.
                   if ((fAraIsland[nb] == UNKNOWN) && (fAraIsland[i] == UNKNOWN)) {
                       int bt = newbHtab[i][j];
                        if (bt != EMPTY) {
                            MolBond actBond = mol.getBond(bHtab[i][nb]);
                            // clear the bond type and query property bits
                            int actBFlag = actBond.getFlags() & ~7 & ~0x1f8;
                            // bt is KNOWN (1) or KNOWN*2 (2), so the cleared type field is set to
                            // single or double.
                            actBond.setFlags(actBFlag | bt);
                        }
                    }
                }
            }
        }
    }
}
