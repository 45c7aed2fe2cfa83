/*
 * Turns aromatic bonds into alternating single and double bonds. callback hands the graph to the
 * module loaded as "DearomatizePlus". The private routine first gives each atom an assumed type
 * from its aromatic bond count, element, charge, radicals and existing bonds. It then tries bond
 * types for each unvisited aromatic bond and follows the aromatic path with dearomatizeBacktrack.
 * The recursive calls share three arrays indexed like the graph union: aBond (bonds aromatic at
 * the start), cBond (bonds already visited) and assumedAtomType. Each recursion level saves every
 * bond type first and restores them all when its branch fails.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 *  It is used to dearomatize rings. Aromatic bonds are set to single or double.
 */
public class Dearomata implements CallbackIface {


    // assumed atom types
    //	0 - undefined
    //	2 - 2 aromatic bonds
    //  3 - 3 aromatic bonds
    //  4 - has lone pair, does not need dbl bond
    //  5 - 2 arom bonds, already has a dbl bond
    private static final int AROMATIC2 = 2;
    /**
     * Bonded through three aromatic bonds.
     */
    private static final int AROMATIC3 = 3;
    /**
     * Pyrrole-like atom that gives no double bond to its ring, so its aromatic bonds must all
     * become single.
     */
    private static final int PYRROLE_TYPE = 4;
    /**
     * Atom that already has one non-aromatic double bond, so its aromatic bonds must also be
     * single. It shares the value 5 with the boron constant B, but they are compared in different
     * places.
     */
    private static final int SP2_TYPE = 5;
    /**
     * Atomic numbers of the elements checked when assigning atom types.
     */
    private static final int B = 5;
    private static final int C = 6;
    private static final int N = 7;
    private static final int O = 8;
    private static final int P = 15;
    private static final int S = 16;
    private static final int Se = 34;
    private static final int Te = 52;
    private static final int SINGLE = MolBond.SINGLE;
    private static final int DOUBLE = MolBond.DOUBLE;

    static final boolean partsToo = true;

    public Dearomata() {
        super();
    }

    /**
     * A "molSmith" command is passed on as it is, and any other command as an empty string. params
     * must be a MoleculeGraph. The result is always null.
     */
    public Object callback(String command, Object params) {
        CallbackIface dp = (CallbackIface)MarvinModule.load("DearomatizePlus", null);
        if ("molSmith".equals(command)) {
            dp.callback("molSmith", (MoleculeGraph)params);
        }
        else {
            dp.callback("", (MoleculeGraph)params);
        }
        return null;
    }

    private static void dearomatize(MoleculeGraph graph) {
        // Works on the graph union, so all fragments are handled together and share one set of
        // bond indices.
        MoleculeGraph graphUnion = graph.getGraphUnion();
        int j;
        boolean[] aBond = null;
        boolean[] cBond = null;
        // The arrays are only created once an aromatic bond is found, and the loop ends there
        // because cBond is then set. A graph with no aromatic bond is left untouched.
        for (int i=0; i < graphUnion.getBondCount() && cBond==null; i++) {
            if (graphUnion.getBond(i).getType() == MolBond.AROMATIC) {
                aBond = new boolean[graphUnion.getBondCount()];
                for (j=0; j < graphUnion.getBondCount(); j++) {
                    aBond[j] = graphUnion.getBond(j).getType() == MolBond.AROMATIC;
                }
                cBond = new boolean[graphUnion.getBondCount()];
                for (j=0; j < graphUnion.getBondCount(); j++) {
                    cBond[j] = false;
                }
            }
        }

        if (cBond != null) {
            // get assumed atom types
            int[] assumedAtomType = new int[graphUnion.getAtomCount()];
            for (int i=0; i < graphUnion.getAtomCount(); i++) {
                MolAtom atom = graphUnion.getAtom(i);
                int acount = 0;
                int scount = 0;
                int dcount = 0;
                int atno = atom.getAtno();
                int charge = atom.getCharge();
                int rcount = atom.getRadicalCount();
                // Implicit hydrogens start the single-bond count, so an [nH] counts one
                // substituent.
                scount = atom.getImplicitHcount();
                for (j=0; j < atom.getEdgeCount(); j++) {
                    int btype = ((MolBond)atom.getEdge(j)).getType();
                    if (btype == MolBond.AROMATIC) {
                        acount++;
                    }
                    else if (btype == MolBond.SINGLE) {
                        scount++;
                    }
                    else if (btype == MolBond.DOUBLE) {
                        dcount++;
                    }
                }
                if (atom.getAttach() != 0) { // count also as substituent
                    // An attachment value of 3 counts as two substituents, any other non-zero
                    // value as one.
                    scount += (atom.getAttach() == 3) ? 2 : 1;
                }
                int atomType = 2;
                if (acount == 2) {
                    atomType = AROMATIC2;
                }
                else if (acount == 3) {
                    atomType = AROMATIC3;
                }
                else {
                    atomType = 0; // undefined
                }
                // set Pyrrole types
                if (acount == 3 && (atno == N || atno == P) && rcount==0 && charge==0) {// TODO: lone pair?
                    atomType = PYRROLE_TYPE;
                }
                else if (acount == 2 && ((atno == N  || atno == P) && scount+rcount-charge == 1  // no double bond   [nH]
                        || atno == B && scount+rcount+charge == 1                             // missing charge   [B]
                        || atno == C && charge*charge==1 && scount==1                         // cation           [CH+]
                        || (atno == O || atno == S || atno == Se || atno == Te) && scount == 0 && rcount == 0 && charge == 0)) {// e.g. furane, no charge   [OH]
                    atomType = PYRROLE_TYPE;
                }
                else if (acount == 2 && (atno == C || atno == N && charge == 1) && dcount == 1) { // e.g. =C, =N+, [C]
                    for (j=0; j < atom.getEdgeCount() && atomType != SP2_TYPE; j++) {
                        int btype = ((MolBond)atom.getEdge(j)).getType();
                        int a2type = ((MolAtom)atom.getLigand(j)).getAtno();
                        if (btype == MolBond.DOUBLE) { // [Cl,Cl+:1]-[C,N:2]=[C:3]
                            atomType = SP2_TYPE;
                        }
                    }
                }

                assumedAtomType[i] = atomType;
            }
            // set aromatic bond
            for (int i=0; i < graphUnion.getEdgeCount(); i++) {
                MolBond bond = graphUnion.getBond(i);
                if (bond.getType() == MolBond.AROMATIC && !cBond[graphUnion.indexOf(bond)]) {
                    // Any bond touching a pyrrole-like or SP2_TYPE atom is forced to single. Other
                    // bonds are tried as double first and, if that fails, as single. A bond that
                    // no choice fits is set back to aromatic.
                    if ((assumedAtomType[graphUnion.indexOf(bond.getNode1())] == PYRROLE_TYPE) || (assumedAtomType[graphUnion.indexOf(bond.getNode2())] == PYRROLE_TYPE)
                            || (assumedAtomType[graphUnion.indexOf(bond.getNode1())] == SP2_TYPE) || (assumedAtomType[graphUnion.indexOf(bond.getNode2())] == SP2_TYPE)) { // pyrrole-like atom
                        setTypeNoValChk(bond, SINGLE);
                        if (!dearomatizeBacktrack(graphUnion, aBond,assumedAtomType, cBond, bond.getAtom1(), bond)) {
                            setTypeNoValChk(bond, MolBond.AROMATIC); // backtrack failed
                        }
                    }
                    else { // set it to double and backtrack from it
                        setTypeNoValChk(bond, DOUBLE);
                        if (!dearomatizeBacktrack(graphUnion, aBond,assumedAtomType, cBond, bond.getAtom1(), bond)) {
                            setTypeNoValChk(bond, SINGLE); // there is no other way
                        }
                        if (!dearomatizeBacktrack(graphUnion, aBond,assumedAtomType, cBond, bond.getAtom1(), bond)) {
                            setTypeNoValChk(bond, MolBond.AROMATIC); // backtrack failed
                        }
                    }
                }
            }
        }
    } // eof dearomatize

    /**
     * Stops counting and returns true at the second double bond.
     */
    private static boolean doubleBondCountTooMany(MolAtom atom) {
        int dcount = 0;
        for (int i=0; i < atom.getEdgeCount(); i++) {
            if (((MolBond)atom.getEdge(i)).getType() == MolBond.DOUBLE) {
                dcount++;
                if (dcount > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Crosses bond b from fromAtom to the other end and checks that b's new type fits there. It
     * then assigns types to the remaining aromatic bonds of that atom and recurses along them. It
     * returns true once a path reaches an atom with no aromatic bonds left.
     */
    private static boolean dearomatizeBacktrack(MoleculeGraph graph,boolean[] aBond, int[] assumedAtomType, boolean[] cBond, MolAtom fromAtom, MolBond b) {
        boolean ok = false;
        if (doubleBondCountTooMany(fromAtom)) {
            return false;
        }
        // Marks b as visited before going deeper, so the outer loop in dearomatize does not start
        // from it again.
        cBond[graph.indexOf(b)] = true;
        MolAtom temp1, temp2;
        temp1 = b.getAtom1();
        temp2 = b.getAtom2();
        MolAtom toAtom;
        toAtom = (fromAtom==temp1)?temp2:temp1;
        int toAtomType = assumedAtomType[graph.indexOf(toAtom)];
        // A double bond into an atom that must not take one fails at once.
        if (b.getType() == DOUBLE && (toAtomType == PYRROLE_TYPE || toAtomType == SP2_TYPE)) {
            return false;
        }
        MolBond[] nextBond = new MolBond[2];
        MolAtom[] nextAtom = new MolAtom[2];
        MolBond tempb;
        MolAtom tempa;
        MolAtom a4 = null;
        int ndcount = 0;
        int acount = 0;
        int scount = 0;
        // Gathers up to two still-aromatic bonds leading onward. It fails if b is double and
        // another originally aromatic bond here is already double, and it counts the originally
        // aromatic bonds already set to single.
        for (int i=0; i < toAtom.getEdgeCount(); i++) {
            tempb = (MolBond)toAtom.getEdge(i);
            tempa = (MolAtom)toAtom.getLigand(i);
            if (tempa != fromAtom) {
                if (aBond[graph.indexOf(tempb)]) {
                    acount++;
                }
                if (tempb.getType()==MolBond.AROMATIC && ndcount<2) {
                    nextBond[ndcount] = tempb;
                    nextAtom[ndcount] = tempa;
                    ndcount++;
                }
                else {
                    if (b.getType()==DOUBLE && tempb.getType()==DOUBLE && aBond[graph.indexOf(tempb)]) {
                        return false;
                    }
                    else {
                        if (tempb.getType()==SINGLE && aBond[graph.indexOf(tempb)]) {
                            scount++;
                        }
                    }
                }
            }
        }
        // if 2 aromatic and only 1 aromatic neighbor then if b is single
        // then the other one has to be double
        if (b.getType() == SINGLE && (assumedAtomType[graph.indexOf(toAtom)] == AROMATIC2 && scount>0 || assumedAtomType[graph.indexOf(toAtom)]==AROMATIC3 && scount>1)) {
            return false;
        }
        // No aromatic bond is left to assign, so this path is consistent.
        if (ndcount == 0) {
            return true;
        }
        //remember the state of all bonds
        int[] bond_backup = new int[graph.getBondCount()];
        saveBondTypes(graph, bond_backup);
        int nextAtomType = assumedAtomType[graph.indexOf(nextAtom[0])];
        switch (assumedAtomType[graph.indexOf(toAtom)]) {
            // In a two-bond ring atom the types alternate: the next bond gets the opposite of b.
            // If the next atom is pyrrole-like or SP2_TYPE, the next bond must be single, which
            // only works when b is double.
            case AROMATIC2:
                if (nextAtomType==PYRROLE_TYPE || nextAtomType==SP2_TYPE) {
                    if (b.getType()==SINGLE)
                        return false;  // three doubles to the pyrrole-like atom 1=2-1
                    setTypeNoValChk(nextBond[0], SINGLE);
                }
                else
                    setTypeNoValChk(nextBond[0], (b.getType()==SINGLE)?DOUBLE:SINGLE);
                ok = dearomatizeBacktrack(graph, aBond,assumedAtomType, cBond,toAtom, nextBond[0]);
                if (!ok)
                    restoreBondTypes(graph, bond_backup);
                return ok;
            case AROMATIC3:
                // backtrack both ways (if possible) DOUBLE first
                if (b.getType() == DOUBLE) {
                    ok = true;
                    for (int i=0; i<ndcount && ok; i++) {
                        if (nextBond[i].getType()==MolBond.AROMATIC) {
                            setTypeNoValChk(nextBond[i], SINGLE);
                            ok = dearomatizeBacktrack(graph, aBond,assumedAtomType, cBond, toAtom, nextBond[i]);
                            if (!ok) {
                                restoreBondTypes(graph, bond_backup);
                            }
                        }
                    }
                    return ok;
                }
                else  { // b is SINGLE
                    // With one open bond, the already assigned third aromatic-origin bond decides:
                    // if it is single, the open bond must be double. Otherwise the open bond is
                    // single.
                    if (ndcount == 1) {  // check third bond and one possible way to backtrack
                        int thirdType = -1;
                        for (int i=0; i<toAtom.getEdgeCount(); i++) {
                            MolBond curBond = (MolBond)toAtom.getEdge(i);
                            if (aBond[graph.indexOf(curBond)] && curBond != b && curBond != nextBond[0]) {
                                thirdType = curBond.getType();
                            }
                        }
                        if (thirdType==SINGLE) { // next bond is double
                            if (nextAtomType==PYRROLE_TYPE || nextAtomType==SP2_TYPE) {
                                return false; // three doubles to the pyrrole-like atom 1=2-1
                            }
                            setTypeNoValChk(nextBond[0], DOUBLE);
                        }
                        else {
                            setTypeNoValChk(nextBond[0], SINGLE);
                        }
                        ok = dearomatizeBacktrack(graph, aBond,assumedAtomType, cBond, toAtom, nextBond[0]);
                        if (!ok) {
                            restoreBondTypes(graph, bond_backup);
                        }
                    }
                    else { // 2 possible ways to backtrack
                        // Two open bonds: first tries (DOUBLE, SINGLE) and then (SINGLE, DOUBLE)
                        // through dstype[(i+j)%2]. With j=0, bond 0 gets DOUBLE and bond 1 SINGLE.
                        // With j=1 the pattern is swapped.
                        ok = false;
                        int[] dstype = {DOUBLE, SINGLE};
                        for (int j=0; j<2 && !ok; j++) {
                            ok = true;
                            for (int i=0; i<ndcount && ok; i++) {
                                if (nextBond[i].getType()==MolBond.AROMATIC) {
                                    setTypeNoValChk(nextBond[i], dstype[(i+j)%2]);
                                    ok = dearomatizeBacktrack(graph, aBond,assumedAtomType, cBond, toAtom, nextBond[i]);
                                    if (!ok)
                                        restoreBondTypes(graph, bond_backup);
                                }
                            }
                        }
                        return ok;
                    }
                }
                break;
            // These atoms take no aromatic double bond, so the onward bond is always single.
            case PYRROLE_TYPE:
            case SP2_TYPE:
                setTypeNoValChk(nextBond[0], SINGLE);
                ok = dearomatizeBacktrack(graph, aBond,assumedAtomType, cBond, toAtom, nextBond[0]);
                if (!ok)
                    restoreBondTypes(graph, bond_backup);
                return ok;
            // Atoms of undefined type (0) cannot carry the path.
            default:
                return false;
        }
        return ok;
    }

    private static void setTypeNoValChk(MolBond bond, int type) {
        // Writes the type into the lowest three flag bits directly and keeps all other bits.
        bond.setFlags((bond.getFlags() & ~7) | (type & 7));
    }

    /**
     * bonds must have at least getBondCount entries. The values are stored by bond index.
     */
    private static void saveBondTypes(MoleculeGraph g, int[] bonds) {
        for (int j = 0; j < g.getBondCount(); j++) {
            bonds[j] = g.getBond(j).getType();
        }
    }

    /**
     * Writes back the type of every bond, undoing changes made both at this level and in deeper
     * recursion.
     */
    private static void restoreBondTypes(MoleculeGraph g, int[] bonds) {
        for (int j = 0; j < g.getBondCount(); j++) {
            setTypeNoValChk(g.getBond(j), bonds[j]);
        }
    }
}
