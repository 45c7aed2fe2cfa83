/*
 * Builds a hashed path fingerprint of a molecule graph as a byte array. From every atom, the gWalk
 * overloads walk each bond path of up to numberOfEdges bonds, fold each path into a product hash
 * and a position-weighted hash, and set numberOfOnes bits per path. getFingerprint then ORs in
 * bits from SMARTS recursive atom queries and one bit per accepted ring. The path stack
 * (usedn/usedb and their counters) and the fingerprint array are instance state shared by these
 * methods, so bits accumulate across calls until setMol replaces the array. When a PathFilter is
 * set, the walk temporarily retypes bonds to explore aromatic variants and restores them
 * afterwards.
 */
package beldetia.sss.screen;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.enumeration.supergraph.SupergraphPathFilter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.marvin.modules.FindAllRings;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one fingerprint array and the walk state used to fill it; ring bits are added only when
 * both ring lists were supplied through setRings or a constructor.
 */
public final class ScreenMol {
    /**
     * Largest ring size passed to the all-rings search in fingerprint(...).
     */
    public static final int MAX_RING_SIZE_FOR_FP = 14;

    /**
     * Logical aromaticity codes returned by PathFilter.getLogicalAromaticity and switched on in
     * gWalk; NONAROM_IMPLIES_NONAROM is also handed to the split gWalk overload as a bond type.
     */
    private static final int AROM_ORIG = 0;
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Graph the path walk traverses; for an RgMolecule it is the root, while mol keeps the
     * molecule that was passed in.
     */
    CGraph graph;
    /**
     * Bits are stored most-significant first: bit index r lives in byte r / 8 under mask 1 << (7 -
     * r % 8).
     */
    byte[] fingerprint;
    // when true, hydrogen atoms are skipped while walking the paths
    boolean ignoreH = true;
    /**
     * Modulus that maps hash sums to bit indices; since it is below fingerprint.length * 8, every
     * index lands inside the array.
     */
    private int prim;
    /**
     * Molecule whose atom indices the ring arrays refer to; ringcalculation looks atoms up here.
     */
    private MoleculeGraph mol;
    /**
     * Each ring is a cycle of atom indices in which consecutive entries are bonded and the last
     * entry is bonded to the first.
     */
    private int[][] nonaromrings;
    private int[][] aromrings;

    /**
     * Null means every neighbour is compatible and every bond is walked with its stored type.
     */
    private PathFilter filter = null;
    private boolean debug = false;

    /**
     * Uses g itself without the RgMolecule root lookup and leaves mol unset.
     */
    public ScreenMol(CGraph g, int numberOfBytes) {
        graph = g;
        fingerprint = new byte[numberOfBytes];
        prim = findPrim(numberOfBytes);

        if (g instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) g));
        }
    }

    public ScreenMol(MoleculeGraph m, int numberOfBytes, int[][] nr, int[][] ar) {
        // this(numberOfBytes) already allocates the array and sets prim, so the later findPrim
        // call yields the same value.
        this(numberOfBytes);

        graph = getRootIfNeeded(m);
        mol = m;
        prim = findPrim(numberOfBytes);
        nonaromrings = nr;
        aromrings = ar;
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public ScreenMol(MoleculeGraph m, int numberOfBytes) {
        this(numberOfBytes);

        graph = getRootIfNeeded(m);
        mol = m;
        prim = findPrim(numberOfBytes);

        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public ScreenMol(MoleculeGraph m, int numberOfBytes, boolean ignH) {
        this(numberOfBytes);

        graph = getRootIfNeeded(m);
        mol = m;
        prim = findPrim(numberOfBytes);
        ignoreH = ignH;

        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    /**
     * Fixed 128-byte layout; 1021 equals findPrim(128): 1023 and 1022 are composite, and 1021 is
     * prime.
     */
    public ScreenMol(MoleculeGraph m) {
        graph = getRootIfNeeded(m);
        mol = m;
        fingerprint = new byte[128];
        prim = 1021;

        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public ScreenMol() {
        // Overrides findPrim(1024), so bit indices stay below 1021 and only the first 128 of the
        // 1024 bytes can receive bits.
        this(1024);
        prim = 1021;
    }

    public ScreenMol(int numberOfBytes) {
        fingerprint = new byte[numberOfBytes];
        prim = findPrim(numberOfBytes);
    }

    public ScreenMol(int numberOfBytes, boolean ignH) {
        fingerprint = new byte[numberOfBytes];
        ignoreH = ignH;
        prim = findPrim(numberOfBytes);
    }
  
    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    /**
     * Order is paths, then recursive queries, then rings; the returned array is the live field,
     * and a second call ORs more bits into it.
     */
    public byte[] getFingerprint(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);
        ringcalculation();

        return fingerprint;
    }


    public byte[][] getFingerprints(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);
        // Snapshot is taken before ringcalculation, so result[0] holds path and query bits only,
        // while result[1] is the live field with ring bits added.
        byte[] ringlessFP = new byte[fingerprint.length];
        System.arraycopy(fingerprint, 0, ringlessFP, 0, fingerprint.length);
        ringcalculation();

        byte[][] result = new byte[2][];
        result[0] = ringlessFP;
        result[1] = fingerprint;
        return result;
    }


    private void addPathInfo(int numberOfEdges, int numberOfOnes) {
        // Every atom starts its own walk, so each path is found from both ends; reversed paths
        // give the same summa1 but usually a different summa2.
        int count = graph.getNodeCount();

        for (int i = 0; i < count; i++) {
            // Starts each walk with an empty path stack.
            usedn_count = 0;
            usedb_count = 0;
            // summa1 starts at the multiplicative identity 1 and summa2 at the additive identity
            // 0.
            gWalk(graph.getNode(i), numberOfEdges, numberOfOnes, 1, 0);
        }
    }

    private final void addRecursiveFp(CGraph cg, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // Only Molecule atoms are inspected for query strings; other graphs add nothing here.
        if (!(cg instanceof Molecule)) {
            return;
        }
        Molecule cgMol = (Molecule) cg;

        // for each atom, get the querystring
        for (int i = 0; i < cgMol.getAtomCount(); i++) {
            String querystr = cgMol.getAtom(i).getQuerystr();
            if (querystr != null) {
                // if there is a querystring, the it is probably the
                // root node of a recursive query (R1, R2 etc)
                StringReader sr = new StringReader(querystr);
                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
                SimpleNode node;
                try {
                    node = parser.parseSmartsAtomExpression();
                } catch (ParseException e) {
                    // An unparsable query string adds no bits for that atom.
                    node = null;
                }
                if (node != null) {
                    addRecursiveFpFromExpression(node, fp, numberOfOnes, numberOfEdges);
                }
            }
        }
    }


    private final void addRecursiveFpFromExpression(SimpleNode node, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // Node ids 1, 2 and 8 are the parser's AND, OR and atom nodes; any other id contributes
        // nothing.
        switch (node.getId()) {
            // start from a top-level ANDNode
            case 1:
                // For each of its children...
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    // recursively pursue child nodes
                    addRecursiveFpFromExpression((SimpleNode) node.jjtGetChild(i), fp, numberOfOnes, numberOfEdges);
                }
                break;
            // found the 'real' OR node
            case 2:
                // OR the fingerprints of the subexpressions (these are likely
                // to be single sub-query molecules, but may contain AND
                // subexpressions, so recursively OR the fingerprint of the
                // subexpressions)
                addRecursiveFpFromOrExpr(node, fp, numberOfOnes, numberOfEdges);
                break;
            // found a basic atom node
            case 8:
                // OR the fingerprint of it CAN BE done.
                try {
                    MolHandler mh = new MolHandler(node.getValue(), true);
                    // The sub-query gets its own fingerprint with fp.length / 4 as the size
                    // argument, for example 32 for a 128-byte array, before it is ORed in.
                    byte[] recFp = mh.generateFingerprintInBytes(fp.length / 4, numberOfOnes, numberOfEdges);
                    FingerprintHandler.or(fp, recFp);
                } catch (MolFormatException e) {
                    // @todo handle this exception better
                }
                break;
            default:
            //do nothing - here for information purposes only
        }
    }


    /**
     * This will form the logical <code>OR</code>sum of expressions
     * separated by the <code>OR</code> operator. In case any of the OR
     * expressions is <i>not a single query</i>, the method will ignore all
     * operands and will finish.
     */
    private void addRecursiveFpFromOrExpr(SimpleNode node, byte[] fp, int numberOfOnes, int numberOfEdges) {
        // make sure there're only simple molecular sub-expressions in this OR expr.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            // A single non-atom operand makes the whole OR expression contribute nothing.
            if (child.getId() != 8) {
                return;
            }
        }

        // initialize a temporary byte array with full ON
        byte[] childFp = new byte[fp.length];
        // Starting from all ones makes the first AND leave exactly the first operand's bits, so
        // after the loop childFp holds only bits that every parsed operand sets; if every operand
        // throws, it stays all ones.
        Arrays.fill(childFp, (byte) 0xFF);
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            try {
                MolHandler mh = new MolHandler(child.getValue(), true);
                byte[] recFp = mh.generateFingerprintInBytes(fp.length / 4, numberOfOnes, numberOfEdges);
                // AND the fp of this child to the fp of the SUM
                FingerprintHandler.and(childFp, recFp);
            } catch (MolFormatException e) {
                // @todo handle this exception better
            }
        }
        // At the end, OR the fp of the OR expression to the fp so far
        FingerprintHandler.or(fp, childFp);
    }


    /**
     * Current path as stacks of bonds and atoms; depth is bounded by numberOfEdges plus one atom,
     * within the 100 slots.
     */
    private CEdge[] usedb = new CEdge[100];
    private CNode[] usedn = new CNode[100];
    private int usedb_count = 0;
    private int usedn_count = 0;

    /**
     * FACTOR is indexed by atomic number, BONDFACTOR by bond type, and POS by position in the
     * path.
     */
    private static final int[] FACTOR = new int[115];
    private static final int[] BONDFACTOR = new int[9];
    private static final int[] POS = new int[101];

    static {
        FACTOR[0] = 1;
        FACTOR[1] = 11;
        FACTOR[2] = 419;
        FACTOR[3] = 397;
        FACTOR[4] = 379;
        FACTOR[5] = 47;
        FACTOR[6] = 7;
        FACTOR[7] = 17;
        FACTOR[8] = 13;
        FACTOR[9] = 29;
        FACTOR[10] = 421;
        FACTOR[11] = 193;
        FACTOR[12] = 223;
        FACTOR[13] = 157;
        FACTOR[14] = 43;
        FACTOR[15] = 37;
        FACTOR[16] = 19;
        FACTOR[17] = 23;
        FACTOR[18] = 431;
        FACTOR[19] = 317;
        FACTOR[20] = 277;
        FACTOR[21] = 401;
        FACTOR[22] = 173;
        FACTOR[23] = 151;
        FACTOR[24] = 127;
        FACTOR[25] = 137;
        FACTOR[26] = 79;
        FACTOR[27] = 71;
        FACTOR[28] = 89;
        FACTOR[29] = 83;
        FACTOR[30] = 109;
        FACTOR[31] = 233;
        FACTOR[32] = 97;
        FACTOR[33] = 53;
        FACTOR[34] = 67;
        FACTOR[35] = 31;
        FACTOR[36] = 433;
        FACTOR[37] = 409;
        FACTOR[38] = 439;
        FACTOR[39] = 347;
        FACTOR[40] = 163;
        FACTOR[41] = 353;
        FACTOR[42] = 131;
        FACTOR[43] = 443;
        FACTOR[44] = 139;
        FACTOR[45] = 113;
        FACTOR[46] = 103;
        FACTOR[47] = 227;
        FACTOR[48] = 179;
        FACTOR[49] = 331;
        FACTOR[50] = 59;
        FACTOR[51] = 101;
        FACTOR[52] = 191;
        FACTOR[53] = 41;
        FACTOR[54] = 449;
        FACTOR[55] = 311;
        FACTOR[56] = 281;
        FACTOR[57] = 269;
        FACTOR[58] = 271;
        FACTOR[59] = 257;
        FACTOR[60] = 263;
        FACTOR[61] = 457;
        FACTOR[62] = 251;
        FACTOR[63] = 197;
        FACTOR[64] = 307;
        FACTOR[65] = 293;
        FACTOR[66] = 373;
        FACTOR[67] = 367;
        FACTOR[68] = 337;
        FACTOR[69] = 389;
        FACTOR[70] = 383;
        FACTOR[71] = 359;
        FACTOR[72] = 241;
        FACTOR[73] = 313;
        FACTOR[74] = 149;
        FACTOR[75] = 211;
        FACTOR[76] = 239;
        FACTOR[77] = 199;
        FACTOR[78] = 61;
        FACTOR[79] = 181;
        FACTOR[80] = 73;
        FACTOR[81] = 229;
        FACTOR[82] = 107;
        FACTOR[83] = 167;
        FACTOR[84] = 0x1CD;
        FACTOR[85] = 0x1CF;
        FACTOR[86] = 0x1D3;
        FACTOR[87] = 0x1DF;
        FACTOR[88] = 0x1E7;
        FACTOR[89] = 0x1EB;
        FACTOR[90] = 0x11B;
        FACTOR[91] = 0x1F3;
        FACTOR[92] = 0x15D;
        FACTOR[93] = 0x1F7;
        FACTOR[94] = 0x1FD;
        FACTOR[95] = 0x209;
        FACTOR[96] = 0x20B;
        FACTOR[97] = 0x21D;
        FACTOR[98] = 0x223;
        FACTOR[99] = 0x22D;
        FACTOR[100] = 0x233;
        FACTOR[101] = 0x239;
        FACTOR[102] = 0x23B;
        FACTOR[103] = 0x241;
        FACTOR[104] = 0x24B;
        FACTOR[105] = 0x251;
        FACTOR[106] = 1;
        FACTOR[107] = 1;
        FACTOR[108] = 1;
        FACTOR[109] = 1;
        FACTOR[110] = 1;
        FACTOR[111] = 1;
        FACTOR[112] = 1;
        FACTOR[113] = 1;
        FACTOR[114] = 1;

        BONDFACTOR[0] = 1;
        BONDFACTOR[1] = 1;
        BONDFACTOR[2] = 2;
        BONDFACTOR[3] = 3;
        BONDFACTOR[4] = 5;
        BONDFACTOR[5] = 1;
        BONDFACTOR[6] = 1;
        BONDFACTOR[7] = 1;
        BONDFACTOR[8] = 1;

        POS[0] = 2743821;

        for (int i = 1; i < 101; i++) {
            // Each POS entry comes from the previous one by a linear congruential step in int
            // arithmetic, which wraps on overflow.
            POS[i] = 1664525 * POS[i - 1] + 1013904223;
        }
    }


    /**
     * Depth-first walk: pushes node, hashes the path ending here, sets its bits, then extends
     * through each unused bond while edgeno remains. summa1 and summa2 arrive by value, so sibling
     * branches start from the same prefix sums.
     */
    void gWalk(CNode node, int edgeno, int bitnb, long summa1, long summa2) {
        CNode nextnode = null;
        int NumberOfOnes = bitnb;

        // Pushed before any check; the single pop at the end keeps usedn_count balanced on every
        // path through this method.
        usedn[usedn_count++] = node;
        if (debug) {
            System.err.println();
            for (int i = 0; i < usedn_count; i++) {
                System.err.print((usedn[i].getParent().indexOf(usedn[i]) + 1) + " ");
            }
            System.err.println();
            for (int i = 0; i < usedb_count; i++) {
                System.err.print(((MolBond) usedb[i]).getType() + " ");
            }
            System.err.println();
        }

        // The walk stops at this atom when checkAny or notH fails; checkAny runs first so that the
        // atomic-number index used by calcSumm1 stays within FACTOR.
        if (checkAny(node) && notH(node, ignoreH)) {
            NumberOfOnes--;
            summa1 = calcSumm1(summa1);

            // summa2 is only extended when more than one bit is requested; with a single bit,
            // fingerprint never reads it.
            if (NumberOfOnes > 0) {
                summa2 = calcSumm2(summa2);
            }

            // The unchanged bitnb is passed, so each path prefix, from a single atom up to
            // numberOfEdges bonds, gets its own full set of bits.
            fingerprint(bitnb, summa1, summa2);
            if (edgeno > 0) {
                int count = node.getEdgeCount();

                for (int i = 0; i < count; i++)
                {
                    CEdge edge = node.getEdge(i);
                    // Bonds may not repeat within a path, but atoms may, which lets a path close a
                    // ring back onto an atom already on it.
                    if (!contains(edge)) {
                        nextnode = edge.getOtherNode(node);
                        if (filter == null || filter.isCompatible(nextnode, usedn, usedn_count))
                        {
                            int logarom = AROM_ORIG;
                            MolBond bond = (MolBond) edge;
                            if (filter != null) {
                                // At the start atom there is no previous bond, so only the
                                // single-bond ambiguity test is used; the other cases read
                                // usedb[usedb_count - 1].
                                if (usedn_count < 2) {
                                    logarom = filter.isAmbiguousAromaticBond(bond) ? AROM_ANY : AROM_ORIG;
                                } else {
                                    logarom = filter.getLogicalAromaticity(usedn[usedn_count - 2], node, nextnode);
                                }
                            }
                            if (debug) {
                                System.err.println("usedn_count: " + usedn_count + "  logarom: " + logarom);
                            }
                            switch (logarom) {
                                case AROM_ORIG: // no changes - traverse in the original way
                                    gWalk(bond, nextnode, edgeno, bitnb, summa1, summa2);
                                    break;

                                case AROM_ANY: // split the walk in two aromaticity variants
                                    gWalk(bond, NONAROM_IMPLIES_NONAROM, bond.getType(), nextnode, edgeno, bitnb, summa1, summa2);
                                    break;

                                case AROM_SAME: // bond states act either both aromatic or both non-aromatic
                                {
                                    // If the previous bond carries set sequence 63, this bond is
                                    // temporarily made aromatic with 63; otherwise it is walked
                                    // unchanged. The saved type and set are restored so sibling
                                    // walks see the stored bond.
                                    MolBond pbond = (MolBond) usedb[usedb_count - 1];
                                    int type = -1;
                                    int set = -1;
                                    if (pbond.getSetSeq() == 63) {
                                        type = bond.getType();
                                        set = bond.getSetSeq();
                                        bond.setType(MolBond.AROMATIC);
                                        bond.setSetSeq(63);
                                    }
                                    gWalk(bond, nextnode, edgeno, bitnb, summa1, summa2);
                                    if (type != -1) {
                                        bond.setType(type);
                                        bond.setSetSeq(set);
                                    }
                                }
                                break;

                                case AROM_IMPLIES_AROM: // aromatic bond impiles aromatic logarom state
                                {
                                    // A marked previous bond forces this bond aromatic for the
                                    // sub-walk; an unmarked one splits the walk into both
                                    // variants.
                                    MolBond pbond = (MolBond) usedb[usedb_count - 1];
                                    if (pbond.getSetSeq() == 63) {
                                        int type = bond.getType();
                                        int set = bond.getSetSeq();
                                        bond.setType(MolBond.AROMATIC);
                                        bond.setSetSeq(63);
                                        gWalk(bond, nextnode, edgeno, bitnb, summa1, summa2);
                                        bond.setType(type);
                                        bond.setSetSeq(set);
                                    } else {
                                        gWalk(bond, NONAROM_IMPLIES_NONAROM, bond.getType(), nextnode, edgeno, bitnb, summa1, summa2);
                                    }
                                }
                                break;

                                case NONAROM_IMPLIES_NONAROM: // aromatic bond impiles aromatic state
                                {
                                    // A marked previous bond splits this bond into both variants;
                                    // an unmarked one walks it unchanged.
                                    MolBond pbond = (MolBond) usedb[usedb_count - 1];
                                    if (pbond.getSetSeq() == 63) {
                                        gWalk(bond, NONAROM_IMPLIES_NONAROM, bond.getType(), nextnode, edgeno, bitnb, summa1, summa2);
                                    } else {
                                        gWalk(bond, nextnode, edgeno, bitnb, summa1, summa2);
                                    }
                                    break;
                                }
                            } // switch
                        }
                    } //end !contains if
                }
            } //end edgeno>0 if
        }
        // Pops node so the caller's path is intact for its next edge.
        usedn_count--;
    }

    /**
     * Walks the same continuation twice: first with the bond retyped to type1 and set sequence 63,
     * then with type2 and the original set sequence. The bond ends in state type2/original set,
     * which is its stored state when callers pass bond.getType() as type2.
     */
    void gWalk(MolBond bond, int type1, int type2, CNode node, int edgeno, int bitnb, long summa1, long summa2) {
        usedb[usedb_count++] = bond;
        int set = bond.getSetSeq();

        bond.setType(type1);
        bond.setSetSeq(63);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        bond.setType(type2);
        bond.setSetSeq(set);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);

        usedb_count--;
    }

    /**
     * Pushes edge so contains, checkAny and the sum functions see it as the last bond, and spends
     * one unit of edgeno.
     */
    void gWalk(CEdge edge, CNode node, int edgeno, int bitnb, long summa1, long summa2) {
        usedb[usedb_count++] = edge;
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }


    /**
     * Identity comparison over the current path only.
     */
    private boolean contains(CEdge edge) {
        for (int x = 0; x < usedb_count; x++) {
            if (usedb[x] == edge) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest prime strictly below q * 8, found by trial division up to the square
     * root; for example, q = 1 gives 7. For q = 0 the loop never runs and 2 is returned.
     */
    int findPrim(int q) {
        int p = q * 8;
        boolean pr;

        while (--p > 2) {
            pr = true;
            for (int i = 2; i <= Math.sqrt(p); i++) {
                if (p % i == 0) {
                    pr = false;
                }
            }
            if (pr) {
                return p;
            }
        }
        return 2;
    }

    public int retPrim() {
        return prim;
    }

    /**
     * A fresh zero array of the same length discards earlier bits; rings set earlier remain and
     * still index into whatever molecule is current.
     */
    public void setMol(MoleculeGraph m) {
        graph = getRootIfNeeded(m);
        mol = m;
        byte[] b = new byte[fingerprint.length];
        fingerprint = b;
    }


    /**
     * Arrays are stored by reference, and ringcalculation later compacts entries within them.
     */
    public void setRings(int[][] nr, int[][] ar) {
        nonaromrings = nr;
        aromrings = ar;
    }

    public void setPathFilter(PathFilter filter) {
        this.filter = filter;
    }


    /**
     * Multiplies in FACTOR for the newest atom and BONDFACTOR for the bond that reached it, so the
     * result ignores order: atoms a and b joined by type t give FACTOR[a] * FACTOR[b] *
     * BONDFACTOR[t] from either end.
     */
    long calcSumm1(long sum1) {
        int nSizeMinusOne = usedn_count - 1;
        MolAtom atom = (MolAtom) usedn[nSizeMinusOne];

        // count number of identical atoms
        //then factorize according to that number
        for (int k = 0; k < nSizeMinusOne; k++) {
            if (atom == usedn[k]) {
                // Each earlier occurrence of the same atom on the path, a ring closure, adds a
                // factor of 593, so a path that returns to its start differs from one that does
                // not.
                sum1 *= 593L;
            }
        }
        int number = atom.getAtno();
        sum1 *= FACTOR[number];

        int bSize = usedb_count;
        if (bSize > 0) {
            MolBond bond = (MolBond) usedb[bSize - 1];
            number = bond.getType();
            sum1 *= BONDFACTOR[number];
        }

        return sum1;
    }


    /**
     * Adds the newest atom's factor weighted by POS at its position, and the last bond's factor
     * weighted by POS at its bond position, so unlike calcSumm1 the sum depends on order.
     */
    long calcSumm2(long sum2) {
        final int nSizeMinusOne = usedn_count - 1;
        MolAtom atom = (MolAtom) usedn[nSizeMinusOne];

        for (int k = 0; k < nSizeMinusOne; k++) {
            if (atom == usedn[k]) { // identical atoms
                // The product is formed in int arithmetic and may wrap before being widened to
                // long.
                sum2 += (long)(POS[k] * FACTOR[atom.getAtno()]);
            }
        }
        int number = atom.getAtno();
        sum2 += (long)(POS[nSizeMinusOne] * FACTOR[number]);

        int bSize = usedb_count;
        if (bSize > 0) {
            MolBond bond = (MolBond) usedb[bSize - 1];
            number = bond.getType();
            sum2 += (long)(POS[bSize - 1] * BONDFACTOR[number]);
        }

        return sum2;
    }

    private static int abs(int a) {
        return a < 0 ? -a : a;
    }

    private static long abs(long a) {
        return a < 0 ? -a : a;
    }

    /**
     * Sets up to nck bits for one path: one from sum1, one from sum2, then the remaining nck - 2
     * split between pseudo-random chains seeded by sum1 and sum2. For nck = 3 that is one bit each
     * from sum1 and sum2 plus one from the sum1 chain. Collisions can leave fewer bits set.
     */
    void fingerprint(int nck, long sum1, long sum2) {
        int onesLeft = nck;
        int count1 = onesLeft;
        onesLeft--;

        if (count1 > 0) {
            // The long remainder lies strictly between -prim and prim, so taking abs before and
            // after the int cast yields an index from 0 to prim - 1.
            int remain = abs((int) abs(sum1 % prim));
            // For example, remain = 13 sets mask 0x04 in byte 1.
            fingerprint[remain / 8] |= (byte) (1 << (7 - remain % 8));
        }
        int count2 = onesLeft;
        onesLeft--;

        if (count2 > 0) {
            int remain = abs((int) abs(sum2 % prim));
            fingerprint[remain / 8] |= (byte) (1 << (7 - remain % 8));
        }

        if (onesLeft > 0) {
            long random = sum1;
            for (int k = 0; k < (onesLeft + 1) / 2; k++) {
                random = randq1(random);
                // The cast may truncate to a negative int, but its remainder modulo prim still
                // lies within (-prim, prim), so the outer abs gives a valid index.
                int remain = abs((int) abs(random) % prim);
                fingerprint[remain / 8] |= (byte) (1 << (7 - remain % 8));
            }
            random = sum2;
            for (int k = 0; k < onesLeft / 2; k++) {
                random = randq1(random);
                int remain = abs((int) abs(random) % prim);
                fingerprint[remain / 8] |= (byte) (1 << (7 - remain % 8));
            }
        }
    }

    /**
     * Adds one bit per ring that passes checkNoAny; it needs mol plus both ring lists and does
     * nothing if either list is null.
     */
    void ringcalculation() {
        if (aromrings == null || nonaromrings == null) {
            return;
        }

        int i, j;
        int[][] tmp;
        int removed = 0;

        // Walking downward and shifting later entries left over a rejected ring packs the kept
        // rings at the front. For [A, B, C] with B rejected, C is copied over B, giving [A, C, C],
        // and the truncation below keeps [A, C].
        for (i = aromrings.length - 1; i >= 0; i--) {
            if (!checkNoAny(aromrings[i])) {
                removed++;
                System.arraycopy(aromrings, i + 1, aromrings, i, aromrings.length - i - 1);
            }
        }

        tmp = new int[aromrings.length - removed][];
        System.arraycopy(aromrings, 0, tmp, 0, aromrings.length - removed);
        aromrings = tmp;
        removed = 0;

        for (i = nonaromrings.length - 1; i >= 0; i--) {
            if (!checkNoAny(nonaromrings[i]))
            {
                removed++;
                System.arraycopy(nonaromrings, i + 1, nonaromrings, i, nonaromrings.length - 1 - i);
            }
        }

        tmp = new int[nonaromrings.length - removed][];
        System.arraycopy(nonaromrings, 0, tmp, 0, nonaromrings.length - removed);
        nonaromrings = tmp;

        for (i = 0; i < aromrings.length; i++) {
            long sum = 1;
            int[] ring = aromrings[i];

            for (j = 0; j < ring.length; j++) {
                MolAtom atom = mol.getAtom(ring[j]);
                // Indexes FACTOR by atomic number, which checkNoAny has already limited to the
                // element range.
                int number = atom.getAtno() & 0x7F;
                sum *= FACTOR[number];
                // Every aromatic ring bond is counted as BONDFACTOR[4], whatever its stored type.
                sum *= BONDFACTOR[4];
            }
            // Final factors 593 for aromatic rings and 599 for non-aromatic rings keep the two
            // ring kinds from sharing a hash; as a product, the value does not depend on where the
            // cycle starts.
            sum *= 593;

            long remain = abs((int) abs(sum) % prim);
            fingerprint[(int) (remain / 8)] |= 1 << (7 - remain % 8);
        }

        for (i = 0; i < nonaromrings.length; i++) {
            long sum = 1;
            int[] ring = nonaromrings[i];

            for (j = 0; j < ring.length; j++) {
                // Pairs each atom with its predecessor, wrapping index 0 to the last atom so the
                // closing bond is included.
                int p = ((j == 0) ? ring.length - 1 : j - 1);
                MolAtom atom = mol.getAtom(ring[j]);
                MolAtom atom2 = mol.getAtom(ring[p]);
                MolBond bond = (MolBond) atom.getEdgeTo(atom2);
                int number = atom.getAtno() & 0x7F;
                sum *= FACTOR[number];
                number = bond.getType();
                sum *= BONDFACTOR[number];
            }
            sum *= 599;
            long remain = abs((int) abs(sum) % prim);
            fingerprint[(int) (remain / 8)] |= 1 << (7 - remain % 8);
        }
    }

    /**
     * One linear congruential step in long arithmetic, which wraps on overflow; used to chain
     * extra bit positions from a path sum.
     */
    long randq1(long seed) {
        return 1664525 * seed + 1013904223;
    }


    /**
     * Accepts an atom only if its atomic number is within the element range and, beyond the start
     * atom, only if the bond that reached it has a type from SINGLE to AROMATIC inclusive.
     */
    boolean checkAny(CNode atom) {
        int bondtype;

        if (((MolAtom) atom).getAtno() > MolAtom.ELEMENT_COUNT) {
            return false;
        }
        if (usedb_count < 1) {
            return true;
        }

        bondtype = ((MolBond) usedb[usedb_count - 1]).getType();

        if (bondtype <= MolBond.AROMATIC && bondtype >= MolBond.SINGLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With check false, hydrogens are walked like other atoms.
     */
    boolean notH(CNode nod, boolean check) {
        if (check) {
            return (((MolAtom) nod).getAtno() != 1);
        } else {
            return true;
        }
    }

    /**
     * Checks every ring bond, including the closing one from the last atom to the first: indices
     * must be within the molecule, both atoms within the element range, and the bond type from
     * SINGLE to AROMATIC. An empty ring passes.
     */
    boolean checkNoAny(int[] atomIdx) {
        int bondtype;
        int p;
        int nodeCount = mol.getAtomCount();
        for (int j = 0; j < atomIdx.length; j++) {
            p = ((j == 0) ? atomIdx.length - 1 : j - 1);
            if (atomIdx[p] < 0 || atomIdx[j] < 0 || atomIdx[p] >= nodeCount || atomIdx[j] >= nodeCount) {
                return false;
            }

            MolAtom atomHolder = mol.getAtom(atomIdx[j]);
            MolAtom atomParam = mol.getAtom(atomIdx[p]);
            bondtype = ((MolBond) atomHolder.getEdgeTo(atomParam)).getType();
            if (atomHolder.getAtno() > MolAtom.ELEMENT_COUNT || atomParam.getAtno() > MolAtom.ELEMENT_COUNT || bondtype > MolBond.AROMATIC || bondtype < MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Aromatizes m in place and takes its ring lists before building the fingerprint; the instance
     * holds m, so the walk sees the aromatized bonds.
     */
    public static byte[] Fingerprint(MoleculeGraph m, int numberOfBytes, int numberOfEdges, int numberOfOnes, boolean calcWithRings) {
        ScreenMol screen = new ScreenMol(m, numberOfBytes);
        if (calcWithRings) {
            m.aromatize(true);
            screen.setRings(m.getNonAromrings(), m.getAromrings());
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }


    /**
     * Constructs the aromatic fingerprint of the given {@link MoleculeGraph}.
     * The method uses ring finding to take into consideration ring structures
     * in the molecule too.
     *
     * @param m             mol to get FP for
     * @param numberOfBytes size of FP in bytes
     * @param numberOfEdges max. number of edges in path
     * @param numberOfOnes  number of bits ON in path
     * @param aromatization aromatization method; 1 or 2 aromatizes the
     *                      molecule with that method and turns on ring
     *                      calculation
     * @param calcWithRings toggles whether or not ring information should be
     *                      used
     */
    public static byte[] fingerprint(MoleculeGraph m, int numberOfBytes, int numberOfEdges, int numberOfOnes, int aromatization, boolean calcWithRings) {
        // The instance is created before aromatization but holds m, so the retyped bonds are what
        // the walk reads.
        ScreenMol screen = new ScreenMol(m, numberOfBytes);
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(m);
            // Rings larger than MAX_RING_SIZE_FOR_FP are not searched for.
            allRingsSearcher.startRingSearch(MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            // Index 0 of the search result holds aromatic rings and index 1 aliphatic rings,
            // matching the setRings(nonaromatic, aromatic) parameter order.
            screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }


    /**
     * Prints atom symbols and bond types to standard output and returns mind1 unchanged; it
     * computes no hash.
     */
    public long calcSumm1test(ArrayList b, ArrayList n, long mind1) {
        for (int i = 0; i < n.size(); i++) {
            System.out.print(((MolAtom) n.get(i)).getSymbol() + " ");
        }
        for (int i = 0; i < b.size(); i++) {
            System.out.print(((MolBond) b.get(i)).getType() + "-");
        }
        System.out.println();
        return mind1;
    }

    /**
     * For an RgMolecule only the root structure is walked.
     */
    private MoleculeGraph getRootIfNeeded(MoleculeGraph mol) {
        if (mol instanceof RgMolecule) {
            return ((RgMolecule) mol).getRoot();
        } else {
            return mol;
        }
    }

}
