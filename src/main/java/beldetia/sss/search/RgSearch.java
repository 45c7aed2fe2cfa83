/*
 * Matches an R-group query (a root with R atoms plus member structures) against a target and
 * reports the target atoms matched by the root's non-R atoms. findNext lazily calls init, which
 * analyses the query once per setQuery and rebinds the target after setTarget or findFirst. If
 * every used R-group has occurrence ">0", no rest-H or dependency, the R numbers are distinct and
 * the members give at most ten combinations, each combination is merged into the root and searched
 * as one query. Otherwise the R-free root is searched, members are searched separately, and
 * checkRootHit assembles substituents for each root hit.
 */
package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.EnhStereoConverter;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RgSearch extends Search implements StereoConstants {

    /**
     * Upper bound on the product of member counts of the R-groups used on the root for the simple
     * path. R1 with 3 members and R2 with 4 give 12 combinations, which forces the complex path.
     */
    public static final int MAX_COMBINATIONS_FOR_SIMPLE_CASE = 10;
    /**
     * Chosen by init when the query is analysed. It selects simpleFindNext or complexFindNext and
     * decides whether setTarget and findFirst rewind the combination counter.
     */
    private boolean isSimpleCase = false;

    /**
     * Default file names read by main and written by the one-argument toFile; main replaces the
     * first two when it is called with exactly two arguments.
     */
    static String queryFileName = "/home/jsmith/cvs/jchem/test/rgroup/q1.mol";
    static String targetFileName = "/home/jsmith/cvs/jchem/test/rgroup/t1.mol";
    static String outputFileName = "/home/jsmith/cvs/jchem/test/rgroup/ROut.mol";

    /**
     * Clone of the caller's query that init rewrites (atom IDs, enhanced stereo, cleared bond
     * flags and stereo group types). input_query is what getQuery returns and what getRootHit
     * walks in its own atom order.
     */
    private RgMolecule query = null;
    private RgMolecule input_query = null;
    /**
     * The molecule the searches actually run on: input_target, or targetWithH when the query
     * contains explicit hydrogens. targetWithH is built once and reused until setTarget clears it.
     */
    private Molecule target = null;
    private Molecule input_target = null;
    private Molecule targetWithH = null;
    /**
     * Root of the query with its R atoms removed, built only on the complex path. It is
     * rootSearch's query and the molecule in which getRealId turns atom IDs back into root
     * indices.
     */
    private Molecule root = null;
    /**
     * Searches each R-group member on its own against the target; created on first use and
     * reconfigured on every substituent search.
     */
    private StructureSearch ms = null;
    /**
     * Searches the merged query on the simple path and the R-free root on the complex path.
     */
    private MolSearch rootSearch = null;
    /**
     * One Rgnode per R atom of the query, in atom-index order. A negative reference -k stored in
     * connections names the k-th entry, so the order of this list matters.
     */
    private ArrayList rgnodes = null;    // ArrayList of Rgnode

    /**
     * Indexed by R-group number minus one, so R-group numbers must lie between 1 and 32. Slots of
     * groups that no R atom on the root uses stay null.
     */
    private RGroup[] rgroups = null;

    /**
     * Set by init and cleared by setTarget, setQuery and findFirst; findNext re-runs init while it
     * is false.
     */
    private boolean initialized = false;
    /**
     * True once the query has been analysed. Only setQuery clears it, so switching targets reuses
     * the analysis.
     */
    private boolean queryInitialized = false;
    private boolean queryHasExplicitH = false;
    /**
     * True after searchForSubstituents has run for the current target; it is reset with the target
     * so member hits are recomputed.
     */
    private boolean substituentSearchReady = false;
    /**
     * Hits already returned since the last init, used to drop duplicates and as the result of
     * findAll.
     */
    private Vector hits = null;

    /**
     * Indexed by query atom ID minus one. Holds the number of non-R, non-hydrogen neighbours a
     * root atom marked by collectSStarInfoAndRemoveSStarFromRoot must have in the target; 0 means
     * no check.
     */
    private int[] sCounts = null;

    private boolean isStereoSearch = true;
    private boolean orderSensitiveSearch = false;
    private boolean subgraphSearch = true;
    private boolean exactStereoMatching = false;
    private boolean exactBondMatching = false;

    /**
     * One int[10] per query stereo center that has an R-node ligand, laid out as described in
     * collectChiralityInformation. checkRootHit checks these centers in the target itself.
     */
    private ArrayList chirality = null;

    /**
     * True while target is the hydrogenized clone; complexFindNext then rewrites hit entries that
     * point at added hydrogens.
     */
    private boolean targetHydrogenized = false;

    /**
     * Target atom indices that both rootSearch and ms are told to skip; null means none.
     */
    private int[] excludedTargetAtoms = null;

    /**
     * Root indices of the stereo centers collected by collectChiralityInformation, handed to
     * rootSearch as ignoreChiralityForAtoms. Null when stereo search is off or on the simple path.
     */
    private IntVector nonChiral = null;

    /**
     * Key of the query property holding the 1-based atom ID assigned by autoMap. getAtomID reads 0
     * when the property is absent, which is why IDs start at 1.
     */
    private static final String ID_PROP_NAME = "rgsearch_id";

    /**
     * Sets the target to search in
     * @param mol Molecule
     */
    public void setTarget(Molecule mol) {
        // Delegates with no excluded atoms.
        setTarget(mol, null);
    }

    /**
     * Sets the target to search in
     * @param mol Molecule to search in
     * @param exclude int array containing the indices of target atoms
     * excluded from the search
     */
    public void setTarget(Molecule mol, int[] exclude) {
        // Only target-side state is reset here: the query analysis survives, while the
        // hydrogenized copy, the root search binding and the member hits are rebuilt by the next
        // init. On the simple path the combination counter is rewound, and the cached merged
        // queries are kept because they depend only on the query.
        input_target = mol;
        target = mol;
        excludedTargetAtoms = exclude;

        targetWithH = null;

        initialized = false;
        substituentSearchReady = false;

        if (isSimpleCase) {
            currentCombination = 0;
            simpleQueryInitialized = false;
        }
    }

    public Molecule getTarget() {
        return input_target;
    }

    /**
     * Sets the query to search
     * @param query Molecule to query
     */
    public void setQuery(Molecule query) {        
        // The cast requires an RgMolecule and throws ClassCastException otherwise. All later
        // preparation works on the clone made below, not on input_query.
        input_query = (RgMolecule)query;

        if (query != null) {
            this.query = (RgMolecule) query.clone();
        }
        
        // Clearing all four flags makes the next findNext redo the query analysis, the target
        // binding and, on the simple path, the binding of the merged query.
        initialized = false;
        queryInitialized = false;
        substituentSearchReady = false;
        simpleQueryInitialized = false;
    }

    /**
     * Sets the query; the exclude array is ignored
     * @param mol Molecule
     * @param exclude int[]
     */
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
    }

    public Molecule getQuery() {
        return input_query;
    }

    /**
     * If set to true, the order of the query atoms is important.
     * More hits per target graph will be reported in this case if the
     * query contains equivalent atoms (e.g. benzene: 1,2 and 6,1)
     * Default value is false (unique hits only are reported)
     * @param orderSensitiveSearch boolean
     */
    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        // When false, findNext drops a hit whose atoms all occur in one earlier hit. Both inner
        // searches are set order-sensitive, so equivalent mappings reach findNext and are filtered
        // there.
        this.orderSensitiveSearch = orderSensitiveSearch;
    }

    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean value) {
        subgraphSearch = value;
    }

    public boolean isExactAtomMatching() {
        // True only when all four exact flags are on; setExactAtomMatching sets all four together.
        return isExactChargeMatching()
               && isExactIsotopeMatching()
               && isExactQueryAtomMatching()
               && isExactRadicalMatching();
    }

    public void setExactAtomMatching(boolean value) {
        setExactRadicalMatching(value);
        setExactIsotopeMatching(value);
        setExactChargeMatching(value);
        setExactQueryAtomMatching(value);
    }

    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    public void setExactStereoMatching(boolean value) {
        exactStereoMatching = value;
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean value) {
        exactBondMatching = value;
    }

    /**
     * Sets the stereo-care checking of double bonds.
     * @param isStereoCareChecking if true, the double bond stereo matching
     * mode is set to 1, otherwise to 0
     */
    public void setStereoCareChecking(boolean isStereoCareChecking) {
        int dBSMM = isStereoCareChecking ? 1 : 0;

        // collectRNodeInformation collects double-bond constraints around R atoms for any mode
        // other than 2, and in mode 1 it skips double bonds whose flags have neither 0x100 nor
        // 0x80. The mode is also copied to both inner searches.
        doubleBondStereoMatchingMode = dBSMM;

    }

    /**
     * Sets the stereo search on.
     * This property defaults to true. Call setStereoSearch(false) before
     * doing any search otherwise.
     * @param isStereoSearch boolean
     */
    public void setStereoSearch(boolean isStereoSearch) {
        // Read when the query is analysed and on every root hit. The analysis runs once per
        // setQuery, so the chirality and double-bond data collected there stay as they were until
        // setQuery is called again.
        this.isStereoSearch = isStereoSearch;
    }

    /**
     * Whether the hit should include the R-nodes or not.
     * The positions of the R-nodes in the hit are filled with
     * Integer.MIN_VALUE + 1.
     */
    public void setHitIncludesRNodes(boolean value) {
        // Read by findNext, which widens each hit with getRootHit to the caller's query atom
        // order.
        hitIncludesRNodes = value;
    }

    /**
     * Builds an Rgnode for every R atom of m, the query after autoMap. A first pass numbers R
     * atoms 1, 2, ... in index order (rIndex, 0 for other atoms) so that a neighbouring R atom can
     * be referred to as -rIndex. The second pass records each connection in slot 0 (primary) or
     * slot 1 (secondary) with its bond type, plus the double-bond stereo constraints that start at
     * the R atom. Throws when an R atom has more than two bonds.
     */
    private void collectRNodeInformation(Molecule m) throws SearchException {
        int atomCount = m.getAtomCount();
        int []rIndex = new int[atomCount];
        rgnodes = new ArrayList();
        sCounts = new int[atomCount];

        int found = 0;

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = m.getAtom(x);

            if (atom.getAtno() == MolAtom.RGROUP) {
                found++;
                rIndex[x] = found;
            }
        }

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = m.getAtom(x);

            if (atom.getAtno() == MolAtom.RGROUP) {

                int rnum = atom.getRgroup();

                Rgnode node = new Rgnode(rnum);

                node.idx = x;
                node.map = getAtomID(atom);

                int edgeCount = atom.getEdgeCount();
                if (edgeCount > 2) {
                    throw new SearchException("Too many connections on R-group.");
                }
                node.connections = edgeCount;

                // Looking for "highest ligand"
                int maxIndex = 0;
                // With two bonds, the neighbour with the larger atom index becomes the secondary
                // connection. mergeMols picks the primary as the neighbour with the smaller atom
                // ID, and autoMap makes each ID equal to index plus one, so both choices agree.
                for (int i = 0; i < edgeCount;i++) {
                    int index = m.indexOf((MolAtom)atom.getLigand(i));
                    if (index > maxIndex) {
                        maxIndex = index;
                    }
                }



                for (int i = 0; i < edgeCount; i++) {
                    MolBond bond = (MolBond) atom.getEdge(i);
                    MolAtom ligand = (MolAtom) atom.getLigand(i);
                    int index = m.indexOf(ligand);
                    int bondType = bond.getType();
                    int mapId = getAtomID(ligand);
                    // A neighbouring R atom is stored as a negative reference instead of an atom
                    // ID. For example, the second R atom in index order becomes -2, which
                    // checkRRConnections turns back into rgnodes entry 1.
                    if (ligand.getAtno() == MolAtom.RGROUP) {
                        mapId = -rIndex[(m.indexOf(ligand))];
                    }

                    int prisec = 0;
                    if (edgeCount > 1 && index == maxIndex) {
                        prisec = 1;
                        node.setConnection(1,mapId,bondType);
                    }
                    else {
                        node.setConnection(0,mapId,bondType);
                    }

                    // looking for special first, second and third atoms
                    // in relation to CT (e.g. R-X=C-R)
                    if (isStereoSearch &&
                            2 != doubleBondStereoMatchingMode &&
                            bondType == MolBond.SINGLE) {

                        // Walks the chain R–L single, L=M double, M–N single, where L and M are
                        // not R atoms. getStereo2 gives the configuration of R, L, M, N, and only
                        // flags that isRelevantCT accepts are kept as constraints.
                        int indexCT2 = m.indexOf(ligand);
                        if (rIndex[indexCT2] <= 0) {
                            for (int xx = 0; xx < ligand.getEdgeCount(); xx++) {
                                MolBond bond2 = (MolBond) ligand.getEdge(xx);

                                if (bond2.getType() == MolBond.DOUBLE) {
                                    int flags;
                                    // In mode 1 a double bond is used only if its flags carry
                                    // 0x100 or 0x80; otherwise it adds no constraint.
                                    if ( 1 == doubleBondStereoMatchingMode
                                         && (
                                    ((flags = bond2.getFlags()) & 0x100) == 0
                                    && (flags & 0x80) == 0) ) {
                                        continue;

                                    }
                                    MolAtom ligand2 = (MolAtom) ligand.getLigand(xx);
                                    int indexCT3 = m.indexOf(ligand2);

                                    if (rIndex[indexCT3] <= 0) {
                                        for (int yy = 0; yy < ligand2.getEdgeCount(); yy++) {
                                            MolBond bond3 = (MolBond) ligand2.getEdge(yy);

                                            if (bond3.getType() == MolBond.SINGLE) {
                                                MolAtom ligand3 = (MolAtom) ligand2.getLigand(yy);
                                                int indexCT4 = m.indexOf(ligand3);


                                                int cT = m.getStereo2(x, indexCT2, indexCT3, indexCT4);
                                                if (isRelevantCT(cT)) {
                                                    
                                                    // ctInfo[0] holds the getStereo2 flag, and [1] and
                                                    // [2] hold the IDs of L and M. [3] holds N's atom ID
                                                    // or, if N is an R atom, its rIndex value. [4] is 1
                                                    // when M is N's highest ligand, meaning N reaches M
                                                    // through its secondary slot.
                                                    int []ctInfo = new int[5];

                                                    ctInfo[0] = cT;
                                                    ctInfo[1] = getAtomID(m.getAtom(indexCT2));
                                                    ctInfo[2] = getAtomID(m.getAtom(indexCT3));

                                                    // primary & secondary
                                                    int prisecOther = 0;
                                                    if (m.getAtom(indexCT4).getEdgeCount() > 1
                                                        && getHighestLigand(m,indexCT4) == indexCT3) {
                                                        prisecOther = 1;
                                                    }

                                                    ctInfo[4] = prisecOther;

                                                    // A constraint ending at another R atom needs both
                                                    // substituents and is checked by checkRRCT. A
                                                    // constraint ending at a root atom is checked per
                                                    // member hit in checkRootHit. Both are filed under
                                                    // this R atom's connection slot prisec.
                                                    if (rIndex[indexCT4] > 0) {
                                                        ctInfo[3] = rIndex[indexCT4];
                                                        node.rNodeCT[prisec].add(ctInfo);
                                                    }
                                                    else {
                                                        ctInfo[3] = getAtomID(m.getAtom(indexCT4));
                                                        node.rootCT[prisec].add(ctInfo);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                rgnodes.add(node);
            }
        }
    }

    /**
     * Counts the neighbours of atom that are R atoms, so they can be discounted from the expected
     * substituent count.
     */
    private int getRNodeLigands(MolAtom atom) {
        int ligands = atom.getBondCount();
        int result = 0;

        for (int x = 0; x < ligands; x++) {

            MolAtom ligand = (MolAtom) atom.getLigand(x);

            if (ligand.getAtno() == MolAtom.RGROUP) {
                result++;
            }
        }

        return result;
    }

    /**
     * Collects chirality information of the stereo centers having R-node
     * ligands and clears the 0x18 flags of their bonds
     * @param query Molecule
     * @return the stereo centers having R-node ligands
     */
    private ArrayList collectChiralityInformation(Molecule query) {
        ArrayList atoms = new ArrayList();
        chirality = new ArrayList();

        int atomCount = query.getAtomCount();

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = query.getAtom(x);

            int par = query.getLocalParity(x);
            int atomStereo = getAtomStereo(atom, par);

            if (atomStereo != 0) {
                boolean hasRligand = false;
                int ec = atom.getEdgeCount();
                int[] i = new int[4];

                // ci: [0] atom id, [1..4] ligand ids, [5] parity,
                // [6] parity sign, [7] atom stereo, [8..9] stereo group
                int[] ci = new int[10];

                // i holds query indices (hydrogens as Integer.MAX_VALUE) for the parity sign,
                // while ci holds codes that checkRootHit can map onto the target. A root atom gets
                // its positive ID. An R atom gets minus its rgnodes index, less a further 1000
                // when this center is that R atom's highest ligand, so the R atom's secondary
                // attachment applies. The first rgnodes entry therefore appears as 0 or -1000.
                for (int y = 0; y < ec; y++) {
                    MolAtom ligand = (MolAtom) atom.getLigand(y);
                    int atno = ligand.getAtno();
                    i[y] = query.indexOf(ligand);

                    if (atno == MolAtom.RGROUP) {
                        hasRligand = true;
                        ci[y+1] = -getRnodeIndex(i[y]);

                        // primary & secondary
                        if (query.getAtom(i[y]).getEdgeCount() > 1
                            && getHighestLigand(query,i[y]) == x) {
                            ci[y+1] -= 1000;
                        }
                    }
                    else {
                        if (atno == 1) {
                            i[y] = Integer.MAX_VALUE;
                        }

                        ci[y+1] = getAtomID(ligand);
                    }
                }

                if (hasRligand) {
                    // An implicit hydrogen takes the fourth slot as Integer.MAX_VALUE, both for
                    // the sign and in ci, and checkRootHit leaves that value unmapped.
                    if (atom.getImplicitHcount() > 0) {
                        i[3] = Integer.MAX_VALUE;
                        ci[3+1] = i[3];
                    }

                    // The sign is taken from query atom indices and stored so it can later be
                    // compared with the sign computed from the matching target atoms.
                    int parSign = MolAtom.paritySign(i[0], i[1], i[2], i[3]);

                    // clear bond flags 0x18, the other bits are kept
                    for (int y = 0; y < ec; y++) {

                        MolBond bond = atom.getBond(y);
                        bond.setFlags(bond.getFlags() & ~0x18);
                    }
                    ci[5] = par;
                    ci[6] = parSign;
                    ci[7] = atomStereo;

                    // keep info about stereogroups
                    ci[8] = atom.getStereoGroupType();
                    ci[9] = atom.getStereoGroupNumber();

                    // The group was saved in ci[8] and ci[9] before being cleared on the query
                    // atom; checkRootHit compares the saved group with the target atom's group.
                    atom.setStereoGroupType(0);

                    ci[0] = getAtomID(atom);

                    atoms.add(atom);
                    chirality.add(ci);
                }
            }
        }

        return atoms;
    }

    /**
     * Position in rgnodes of the R atom at query index i, or -1 when no Rgnode has that index.
     */
    private int getRnodeIndex(int i) {
        for (int x = 0; x < rgnodes.size(); x++) {
            if (((Rgnode)rgnodes.get(x)).idx == i) {
                return x;
            }
        }

        return -1;
    }

    /**
     * Largest neighbour index of the atom, taken from the connection table, or -1 for an atom
     * without neighbours.
     */
    private static int getHighestLigand(Molecule m, int index) {
        int[] ligs = m.getCtab()[index];
        int max = -1;

        for (int x = 0; x < ligs.length; x++) {
            if (ligs[x] > max) {
                max = ligs[x];
            }
        }

        return max;
    }

    /**
     * Removes R atoms from the highest index down, so each removal leaves the indices still to be
     * visited unchanged.
     */
    private static void removeRgroups(Molecule m) {
        int atomCount = m.getAtomCount();
        for (int x = atomCount-1; x >= 0; x--) {
            MolAtom atom = m.getAtom(x);

            if (atom.getAtno() == MolAtom.RGROUP) {
                m.removeNode(x);
            }
        }
    }

    /** Sets molecule atom Ids automatically*/
    private static void autoMap(Molecule m) {
        // Atom x gets ID x + 1. Later code finds atoms by ID through getRealId rather than by
        // index, because removals and merges change indices.
        int atomCount = m.getAtomCount();

        for (int x = 0; x < atomCount; x++) {
            setAtomID(m.getAtom(x), x + 1);
        }
    }

    private static void setAtomID(MolAtom atom, int id) {
        atom.setQProp(ID_PROP_NAME, id);
    }

    /**
     * Returns the ID set by setAtomID, or 0 when the atom has none.
     */
    private static int getAtomID(MolAtom atom) {
        Object prop = atom.getQProp(ID_PROP_NAME);

        if (prop != null) {
            return ((Integer)prop).intValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Writes s to fileName, replacing its contents; IO errors are printed and not passed to the
     * caller.
     */
    private static void toFile(String s,String fileName) {
        try {
            FileWriter fw = new FileWriter(fileName);

            BufferedWriter out = new BufferedWriter(fw);

            out.write(s);
            out.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private static void toFile(String s) {
        toFile(s,outputFileName);
    }

    /**
     * Reads the first structure of the file as an RgMolecule. An empty file, or an IO failure
     * (reported with the file name), becomes a SearchException.
     */
    private static RgMolecule readFirstMol(String fileName) throws SearchException {
        File f = new File(fileName);
        MolInputStream mis = null;
        MolImporter molimp = null;
        RgMolecule mm = new RgMolecule();

        try {
            mis = new MolInputStream(new FileInputStream(f));
            molimp = new MolImporter(mis);

            if (!molimp.read(mm)) {
                throw new SearchException("No structure found");
            }
            return mm;
        }
        catch (IOException e) {
            throw new SearchException("File not found or IO error:" + fileName);
        }
    }

    /**
     * True when some R atom of the query carries R-group number id; collectRgroupInformation skips
     * definitions that this rejects.
     */
    private boolean rGroupFoundOnRoot(int id) {
        for (int i = 0; i < rgnodes.size(); i++) {
            Rgnode node = (Rgnode) rgnodes.get(i);

            if (node.group == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects info about rgroups and
     * checks if simpleCase is feasible
     * @return boolean - true if the case is simple
     * @throws SearchException
     */
    private boolean collectRgroupInformation() throws SearchException {
        boolean simpleCase = true;
        int combinations = 1;

        rgroups = new RGroup[32];
        int rCount = query.getRgroupCount();

        boolean hasRNode = false;

        for (int x = 0; x < rCount; x++) {

            int id = query.getRgroupId(x);
            if (!rGroupFoundOnRoot(id)) {
               continue;
            }
            else {
                hasRNode = true;
            }

            RGroup r = new RGroup();

            String occurence = query.getRlogicRange(x);
            // The top bit of the R-logic value is the rest-H flag and bits 16 to 30 hold the
            // dependency. For example, a value of 0x80020000 gives restH true and dependency 2.
            boolean restH = (query.getRlogic(x) & 0x80000000) != 0;

            int dependency = (query.getRlogic(x) & 0x7fff0000) >> 16;

            r.occurence = occurence;
            r.restH = restH;
            r.dependency = dependency;

            // An occurrence other than exactly ">0", a rest-H flag or a dependency rules out the
            // simple path, which merges exactly one member per R atom without counting
            // occurrences.
            if (!occurence.equals(">0") || restH || dependency > 0) {
                simpleCase = false;
            }

            int mCount = query.getRgroupMemberCount(x);
            // Multiplies the member counts of the used groups; for example, 2 and 3 members give 6
            // merged queries on the simple path.
            combinations *= mCount;

            for (int y = 0; y < mCount; y++) {
                Molecule mol = query.getRgroupMember(x, y);

                r.addMember(new RMember(mol));
            }


            // A second definition with the same number throws instead of replacing the first.
            if (rgroups[id - 1] != null) {
                throw new SearchException("Duplicate R-group definition.");
            }

            rgroups[id - 1] = r;
        }

        if (combinations > MAX_COMBINATIONS_FOR_SIMPLE_CASE) {
            simpleCase = false;
        }

        // Without any R atom on the root, the complex path is taken, and checkRootHit then accepts
        // every root hit because rgnodes is empty.
        if (!hasRNode) {
            simpleCase = false;
        }

        return simpleCase;
    }

    /**
     * Runs once per target, after the first root hit. Every member of every used group is searched
     * against the target with the same stereo and matching settings as the root search, and all
     * its hits, together with each hit's stereo directions, are stored on the member.
     */
    private void searchForSubstituents() throws SearchException {
        if (ms == null) {
            ms = new StructureSearch();
        }

        ms.setDoubleBondStereoMatchingMode(doubleBondStereoMatchingMode);
        ms.setStereoSearch(isStereoSearch);
        ms.setExactQueryAtomMatching(exactQueryAtomMatching);
        ms.setExactStereoMatching(exactStereoMatching);
        ms.setExactBondMatching(exactBondMatching);
        ms.setTargetAbsoluteStereo(targetAbsoluteStereo);

        ms.setTarget(target,excludedTargetAtoms);

        // Order-sensitive so that every mapping of a symmetric member is kept: the mapping decides
        // which target atom is the attachment point. Option 1 is forced to 0, as on the root
        // search of the complex path.
        ms.setOrderSensitiveSearch(true);
        ms.setOptions(options);

        ms.setOption(1, 0);

        for (int x = 0; x < 32; x++) {
            RGroup rg = rgroups[x];

            if (rg == null) {
                continue;
            }

            for (int y = 0; y < rg.members.size(); y++) {
                RMember rm = (RMember) rg.members.get(y);

                Molecule mol = rm.getMolecule();

                ms.setQuery(mol);

                int[] hit = null;
                ArrayList hitList = new ArrayList();
                ArrayList stereoList = new ArrayList();

                // hitList[j] and stereoList[j] belong to the same hit; checkRootHit and the R–R
                // checks rely on this pairing.
                while ((hit = ms.findNext()) != null) {
                    hitList.add(hit);

                   Hashtable stereoMatching = ms.getStereoMatchingDirections(hit);
                   stereoList.add(stereoMatching);
                }

                int [][] hits = new int[hitList.size()][];
                for (int i = 0; i < hitList.size(); i++) {
                    hits[i] = (int[])hitList.get(i);
                }

                Hashtable[] stereo = new Hashtable[stereoList.size()];
                for (int i = 0; i < stereoList.size(); i++) {
                    stereo[i] = (Hashtable)stereoList.get(i);
                }

                rm.setHitList(hits);
                rm.setStereoList(stereo);
            }
        }
    }

    /**
     * Looks for R atoms inside any member. The group count is taken from query, which is the same
     * molecule init passes in.
     */
    private boolean containsNestedRgroup(RgMolecule m) {
        int rCount = query.getRgroupCount();

        for (int x = 0; x < rCount; x++) {

            int mCount = m.getRgroupMemberCount(x);

            for (int y = 0; y < mCount; y++) {
                Molecule mol = m.getRgroupMember(x, y);

                if (containsRgroup(mol)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsRgroup(Molecule m) {
        int atomCount = m.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = m.getAtom(x);

            if (atom.getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prepares one search run. The order of the query steps matters. IDs must exist before R-node
     * and chirality data are collected. The chirality and s-count steps read R neighbours, so the
     * R atoms are removed from root only after them. nonChiral is filled last so its indices refer
     * to the R-free root.
     */
    private void init() throws SearchException {

        // Subgraph search combined with option 1 set to 1 is refused. On the complex path, init
        // itself later sets option 1 to 0 on the inner searches.
        if (subgraphSearch && getOption(1) == 1) {
            throw new SearchException("R-group search with EXACT_FRAGMENT mode is not implemented yet.");
        }

        // A fresh hit list means deduplication and findAll cover only the run since this init.
        hits = new Vector();

        if (!queryInitialized) {
            if (containsNestedRgroup(query)) {
                throw new SearchException("Nested R-groups are not implemented yet.");
            }

            // Enhanced stereo is converted on the clone before IDs and stereo data are read from
            // it.
            EnhStereoConverter.convert(query, queryAbsoluteStereo);

            autoMap(query);

            collectRNodeInformation(query);

            isSimpleCase = false;
            // The simple path needs both the group settings and distinct R numbers on the root.
            if (collectRgroupInformation() && rNodesAreUnique(query)) {
                isSimpleCase = true;
            }

            if (!isSimpleCase) {
                nonChiral = null;

                ArrayList atoms = null;
                if (isStereoSearch) {
                    atoms = collectChiralityInformation(query);
                }

                root = query.getRoot();

                // store sCounts and set "s" Qprop on the root
                collectSStarInfoAndRemoveSStarFromRoot();

                removeRgroups(root);

                if (atoms != null) {
                    nonChiral = new IntVector();

                    // Indices are looked up after removeRgroups, so they refer to the root that
                    // rootSearch will search with.
                    for (int x = 0; x < atoms.size(); x++) {
                        MolAtom atom = (MolAtom) atoms.get(x);
                        int index = root.indexOf(atom);

                        nonChiral.addElement(index);
                    }
                }

                // Checks the root and all members together; one explicit hydrogen anywhere makes
                // the target be searched with hydrogens added.
                queryHasExplicitH = hasExplicitH(query);
                queryInitialized = true;
                substituentSearchReady = false;
            }
            else {
                // Calculate combinations

                calculateCombinations();
                // Combinations are enumerated once per query. simpleFindNext builds the merged
                // query for each one lazily and caches it in combinedMol.
                currentCombination = 0;

                queryInitialized = true;
                simpleQueryInitialized = false;
            }

        }

        // The hydrogenized clone is built once per target and reused by later inits until
        // setTarget clears it.
        if (queryHasExplicitH) {
            if (targetWithH == null) {
                targetWithH = (Molecule)input_target.clone();
                targetWithH.hydrogenize(true);
            }

            target = targetWithH;
            targetHydrogenized = true;
        }
        else {
            target = input_target;
            targetHydrogenized = false;
        }

        if (rootSearch == null) {
            rootSearch = new MolSearch();
        }

        rootSearch.setOptions(options);

        // The merged query is a complete structure, so the caller's subgraph setting applies to
        // it. On the complex path the root lacks its substituents and must be searched as a
        // subgraph, with exact size checked by checkExactGraph.
        if (isSimpleCase) {
            rootSearch.setSubgraphSearch(subgraphSearch);
        }
        else {
            rootSearch.setSubgraphSearch(true);
            rootSearch.setOption(1, 0);
        }

        rootSearch.setDoubleBondStereoMatchingMode(doubleBondStereoMatchingMode);
        rootSearch.setStereoSearch(isStereoSearch);
        rootSearch.setExactQueryAtomMatching(exactQueryAtomMatching);
        rootSearch.setExactStereoMatching(exactStereoMatching);
        rootSearch.setExactBondMatching(exactBondMatching);
        rootSearch.setTargetAbsoluteStereo(targetAbsoluteStereo);

        rootSearch.setOrderSensitiveSearch(true);

        // The target is bound on every init so that a new or hydrogenized target is picked up. On
        // the simple path, the query is set later for each combination.
        rootSearch.setTarget(target, excludedTargetAtoms);

        if (!isSimpleCase) {
            rootSearch.setQuery(root);
            rootSearch.ignoreChiralityForAtoms = nonChiral;
        }

        initialized = true;
    }
    
    /**
     * For root atoms that have R neighbours and an "s" query property of -2, sets that property to
     * -1 and records in sCounts the number of remaining bonds, excluding explicit hydrogens and R
     * neighbours. checkRootHit then requires the matched target atom to have exactly that many
     * heavy neighbours outside the chosen substituents. This must run before removeRgroups because
     * it counts R neighbours.
     */
    private void collectSStarInfoAndRemoveSStarFromRoot() {
    	int count = root.getAtomCount();
    	
    	for (int x = 0; x < count; x++) {
    		MolAtom atom = root.getAtom(x);
    		
    		int rNodeLigands = getRNodeLigands(atom);
    		
    		if (!(rNodeLigands == 0) && (atom.getQPropAsInt("s") == -2)) {
    			atom.setQProp("s",-1);
    			
                // For example, four bonds, one explicit hydrogen and one R neighbour give a count
                // of 2. A result of 0 is treated later as no check.
                int sCount = atom.getBondCount() - atom.getExplicitHcount();

    			sCount -= rNodeLigands;
                sCounts[getAtomID(atom)-1] = sCount;
    		}
    	}
    }

    /**
     * Forces init, which clears the hit list and rebinds the target, and rewinds the simple path
     * to its first combination.
     */
    public int[] findFirst() throws SearchException {
        initialized = false;

        if (isSimpleCase) {
            currentCombination = 0;
            simpleQueryInitialized = false;
        }

        return findNext();
    }


    public int[] findNext() throws SearchException {

        if (!initialized) {
            init();
        }

        int[] hit = null;

        // Repeats until a candidate passes. The chosen path yields a candidate, which is widened
        // with R positions if requested. When the search is not order-sensitive, the candidate is
        // skipped if one earlier hit already contains all its entries.
        do {
            if (isSimpleCase) {
                hit = simpleFindNext();
            }
            else {
                hit = complexFindNext();
            }

            if (hit == null) {
                return null;
            }

            if (hitIncludesRNodes) {
                hit = getRootHit(input_query,hit);
            }
        } while (!orderSensitiveSearch && !newHit(hits, hit));

        hits.addElement(hit);

        return hit;
    }

    /**
     * Parallel lists indexed by combination number. They hold the member choice per R atom, the
     * cached merged query (null until built), the IDs of the root's non-R atoms in index order,
     * and how many there are.
     */
    ArrayList molCombinations = null;
    ArrayList combinedMol = null;
    ArrayList rootMaps = null;
    ArrayList rootMapSize = null;

    /**
     * Enumerates every choice of one member per R atom like an odometer whose first digit turns
     * fastest. With two R atoms of 2 and 3 members, the order is [0,0], [1,0], [0,1], [1,1],
     * [0,2], [1,2]. The loop ends when the last digit cannot advance, which needs at least one R
     * atom; the simple path requires one.
     */
    private void calculateCombinations() throws SearchException {

        molCombinations = new ArrayList();
        combinedMol = new ArrayList();
        rootMaps = new ArrayList();
        rootMapSize = new ArrayList();


        int []memberComb = new int[rgnodes.size()];
        loop:
        while (true) {
            molCombinations.add(memberComb.clone());
            combinedMol.add(null);
            rootMaps.add(null);
            rootMapSize.add(null);

            for (int x = 0; x < memberComb.length; x++) {
                Rgnode node = (Rgnode) rgnodes.get(x);
                int id = node.group - 1;
                RGroup rg = rgroups[id];

                // An R atom whose number has no definition throws.
                if (rg == null) {
                    throw new SearchException("Undefined R-group: R" + id);
                }

                if (rg.members.size() > memberComb[x] + 1) {
                    memberComb[x]++;
                    continue loop;
                }
                else if (x == memberComb.length - 1) {
                    break loop;
                }

                memberComb[x] = 0;
            }
        }
    }

    /**
     * State of the simple path between calls: whether qmol is bound to rootSearch, the merged
     * query of currentCombination, and the last mapped hit.
     */
    private boolean simpleQueryInitialized = false;
    Molecule qmol = null;
    int[] newHit = null;

    int currentCombination = 0;

    /**
     * Returns the next hit of the current merged query, moves to the next combination when one is
     * exhausted, and returns null after the last. Each hit is reduced to the target atoms matched
     * by the root's non-R atoms, in root order. Hits identical to one already returned are
     * skipped, since different members can give the same root match.
     */
    private int[] simpleFindNext() throws SearchException {
        int[] hit = null;

        do {
            if (!simpleQueryInitialized) {
                qmol = (Molecule)combinedMol.get(currentCombination);

                if (qmol == null) {
                    qmol = (Molecule) query.getRoot().clone();

                    int count = qmol.getAtomCount();
                    int[] rootMap = new int[count];

                    int mapSize = 0;

                    // Records the IDs of the non-R root atoms before merging. For example, root
                    // atoms with IDs 1 (R), 2 and 3 give rootMap [2, 3] and mapSize 2. mergeMols
                    // hands R atom IDs, not these, to substituent atoms.
                    for (int x = 0; x < count; x++) {
                        MolAtom atom = qmol.getAtom(x);

                        if (atom.getAtno() == MolAtom.RGROUP) {
                            continue;
                        }

                        rootMap[mapSize++] = getAtomID(atom);
                    }

                    rootMapSize.set(currentCombination,new Integer(mapSize));
                    rootMaps.set(currentCombination,rootMap);


                    int[] memberComb = (int []) molCombinations.get(currentCombination);

                    // Parities are recorded before merging, root ones by atom ID and substituent
                    // ones by atom object, so that changeParityIfNeeded can recompute them once
                    // indices and neighbours have changed.
                    Hashtable substParities = new Hashtable();
                    Hashtable rootParities = new Hashtable();

                    qmol.setDim(0);
                    storeRootParities(qmol, rootParities);

                    for (int x = 0; x < rgnodes.size(); x++) {
                        Rgnode node = (Rgnode) rgnodes.get(x);
                        RMember member = (RMember)
                                                             rgroups[node.group -
                                         1].members.get(memberComb[x]);

                        // A clone of the member is merged, not the stored member. Its attachment
                        // marks are cleared and its dimension is set to 0, as was done for the
                        // root, before its parities are read.
                        Molecule subst = (Molecule) member.getMolecule().clone();
                        removeAttachmentPoints( subst );
                        subst.setDim(0);
                        storeSubstParities(subst,substParities);


                        // Replaces the R atom whose ID is node.map with the substituent, bonding
                        // the root neighbours to the member's attachment atoms.
                        mergeMols(qmol, node.map, subst, member.attIndex);
                    }

                    changeParityIfNeeded(qmol, rootParities, substParities);

                    combinedMol.set(currentCombination, qmol);
                }

                rootSearch.setQuery(qmol);

                simpleQueryInitialized = true;
            }


            hit = rootSearch.findNext();
            if (hit == null) {
                // Clearing the flag makes the next loop turn bind the following combination's
                // merged query.
                simpleQueryInitialized = false;


                if (molCombinations.size() <= currentCombination + 1) {
                    return null;
                }

                currentCombination++;
            }
            else {

                int mapsize = ((Integer)rootMapSize.get(currentCombination)).intValue();
                newHit = new int[mapsize];

                int []map = (int[])rootMaps.get(currentCombination);

                for (int x = 0; x < mapsize; x++) {
                    // getRealId looks each root ID up in the merged query, because its indices
                    // differ from the root's after fusing and removing R atoms.
                    newHit[x] = hit[getRealId(map[x], qmol)];
                }
            }

            // After a combination switch, hit is null and the loop continues with the new query;
            // the stale newHit is not returned.
            if (hit == null || containsIdenticalHit(hits, newHit)) {
                continue;
            }

            break;
        } while (true);

        return newHit;

    }

    /**
     * Clears the attachment mark on every atom of the substituent clone before it is fused into
     * the merged query.
     */
    private void removeAttachmentPoints( Molecule mol )
    {
    	int count = mol.getAtomCount();
        for (int x = 0; x < count; x++) 
        {
        	mol.getAtom(x).setAttach( 0 );
        }
    }
    
    
    /**
     * Takes root hits in order and returns the first one that checkRootHit can complete with
     * substituents. Member searches run only once per target, on the first root hit.
     */
    private int[] complexFindNext() throws SearchException {
        int[] hit = null;

        while ((hit = rootSearch.findNext()) != null) {
            Hashtable hitStereo =
                rootSearch.getStereoMatchingDirections(hit);

            if (!substituentSearchReady) {
                searchForSubstituents();

                substituentSearchReady = true;
            }

            if (checkRootHit(hit, hitStereo)) {
                if (targetHydrogenized) {
                    // Atoms beyond the caller's target were added by hydrogenize and are reported
                    // as the negated index of their first neighbour. For example, an added
                    // hydrogen at 12 bonded to atom 5 becomes -5. A hydrogen on atom 0 becomes
                    // Integer.MIN_VALUE, since -0 would read as atom 0.
                    int maxIndex = input_target.getAtomCount() - 1;

                    for (int x = 0; x < hit.length; x++) {
                        if (hit[x] > maxIndex) {
                            hit[x] = -target.getCtab()[hit[x]][0];

                            if (hit[x] == 0) {
                                hit[x] = Integer.MIN_VALUE;
                            }
                        }
                    }
                }

                return hit;
            }
        }

        return null;
    }

    /**
     * Starts a fresh run through findFirst, so it also resets the hit list.
     */
    public boolean isMatching() throws SearchException {
        if (findFirst() != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only when a key present in both tables maps to unequal values; keys found in
     * just one table, and empty tables, never cause a mismatch.
     */
    private boolean checkEnhancedStereo(Hashtable list1, Hashtable list2) {
        for (Enumeration keys = list1.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();

            Object value2;
            if ((value2 = list2.get(key)) != null) {
                if ( !value2.equals(list1.get(key)) ) {
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Decides whether a root hit can be completed. Phase one builds, per R atom, the member hits
     * valid for this root hit, with entry 0 meaning no substituent. Phase two tries every choice
     * of one entry per R atom and every subset of R atoms, rejecting incompatible pairs, stereo
     * conflicts, wrong graph size and wrong s counts. Choices that place the most substituents are
     * kept, and the hit passes if one of them meets the occurrence and dependency rules.
     */
    private boolean checkRootHit(int[] hit, Hashtable rootStereo) throws SearchException {
        boolean[] badRestH = new boolean[32];

        // With no R atoms, the root hit alone is a match.
        if (rgnodes.size() == 0) {
            return true;
        }

        // check substituents for coupled R groups
        for (int x = 0; x < rgnodes.size(); x++) {
            Rgnode rn = (Rgnode) rgnodes.get(x);

            // validHits, validHitAtt and validHitMember are parallel lists rebuilt for every root
            // hit.
            rn.validHits.clear();
            rn.validHitAtt.clear();
            rn.validHitMember.clear();

            int id = rn.group;

            int[] attMap = rn.atomMap;
            int[] idOnRoot = new int[2];
            int[] att = new int[2];

            RGroup rg = rgroups[id - 1];

            if (rg == null) {
                throw new SearchException("Undefined R-group: R" + id);
            }


            // build target atom array from attMap
            for (int z = 0; z < rn.connections; z++) {
                // For each connection, attMap holds either a root atom ID, which is mapped through
                // getRealId to the target atom of this hit, or a negative R reference, which is
                // kept as is; 0 means the connection was never set.
                int am = attMap[z];
                if (am == 0) {
                    if (z == 0) {
                        throw new SearchException("Primary attachment point not set.");
                    }
                    else {
                        throw new SearchException("Secondary attachment point not set.");
                    }
                }

                if (am > 0) {
                    idOnRoot[z] = getRealId(am, root);
                    att[z] = hit[idOnRoot[z]];
                }
                else {
                    att[z] = am;
                }
            }

            ArrayList members = rg.members;

            for (int y = 0; y < members.size(); y++) {
                RMember rm = (RMember) members.get(y);
                int[] memAtt = rm.attIndex;
                int [][] mhits = rm.hitList;

                if (mhits == null) {
                    continue;
                }

                memberHits:
                for (int j = 0; j < mhits.length; j++) {
                    int[] mhit = mhits[j];
                    // check if there is any common atom in substituent and root
                    if (haveCommonNumbers(mhit, hit)) {
                        continue;
                    }

                    // The member's stereo directions for this hit must agree with the root hit's
                    // on every shared key.
                    if (isStereoSearch) {
                        Hashtable memberStereo = rm.stereoList[j];

                        if (!checkEnhancedStereo(rootStereo, memberStereo)) {
                            continue;
                        }
                    }

                    int[] catt = new int[rn.connections];

                    for (int p = 0; p < rn.connections; p++) {
                        int ma = memAtt[p];

                        // A member without an attachment index (-1) for a slot that the R atom
                        // connects through throws.
                        if (ma == -1) {
                            if (attMap[p] != 0) {
                                throw new
                                    SearchException("An attachment point is " +
                                                    "not connected.");
                            }
                        }
                        else {
                            int foundAtt = mhit[ma];
                            catt[p] = foundAtt;

                            // These checks apply only when the neighbour is a root atom; a
                            // neighbour that is another R atom is checked pairwise later by
                            // checkRRConnections.
                            if (att[p] >= 0) {

                                // getBtab gives the bond index between two target atoms, or a
                                // negative value when they are not bonded. The member's attachment
                                // atom must therefore be bonded to the target atom matched by the
                                // R atom's root neighbour.
                                int k = target.getBtab()[att[p]][foundAtt];

                                if (k < 0) {
                                    continue memberHits;
                                }

                                int bondType = target.getBond(k).getType();
                                int queryBondType = rn.bondType[p];

                                if (!areMatchingBondTypes(queryBondType, bondType, exactBondMatching)) {
                                    continue memberHits;
                                }

                                if (isStereoSearch) {
                                  // Each double-bond constraint from collectRNodeInformation is
                                  // checked again, with the member's attachment atom in place of
                                  // the R atom and the root atoms mapped through this hit.
                                  for (int l = 0; l < rn.rootCT[p].size(); l++) {
                                    int[] ct = (int[]) rn.rootCT[p].get(l);

                                    int node1 = foundAtt;
                                    int node2 = hit[getRealId(ct[1], root)];
                                    int node3 = hit[getRealId(ct[2], root)];
                                    int node4 = hit[getRealId(ct[3], root)];

                                    int cT = target.getStereo2(node1, node2,
                                                               node3, node4);

                                    if (!isMatchingCT(ct[0], cT, exactStereoMatching)) {
                                        continue memberHits;
                                    }
                                  }
                                }

                                // With rest-H, every other heavy neighbour of the root atom must
                                // be either root-matched or the attachment atom.
                                if (rg.restH &&
                                    !validRestH(rn, att[p], foundAtt,
                                            hit, idOnRoot[p])) {
                                    continue memberHits;
                                }
                            }
                        }
                    }

                    rn.validHits.add(mhit);
                    rn.validHitAtt.add(catt);
                    rn.validHitMember.add(rm);
                }
            }

            // When no member fits an R atom whose group has rest-H, the root neighbour must carry
            // nothing beyond root atoms. Otherwise the group is marked bad and fails in
            // checkOccurenceAndDependencies.
            if (rg.restH && rn.validHits.size() == 0) {

                for (int p = 0; p < rn.connections; p++) {
                    if (att[p] >= 0 && !validRestH(rn, att[p], -1, hit, idOnRoot[p])) {
                        badRestH[id - 1] = true;
                    }
                }
            }

            // index 0 stands for the R-node having no substituent
            rn.validHits.add(0, new int[0]);
            // The empty placeholder never shares atoms in haveCommonNumbers, its attachment pair
            // is [0, 0], and its null member is skipped by the member stereo checks. A list of
            // size 1 therefore means that no member fits.
            rn.validHitAtt.add(0, new int[2]);
            rn.validHitMember.add(0, null);
        }


        // index holds the current choice per R atom and is advanced like an odometer at the end of
        // the loop, so every combination of valid hits is visited once.
        int nn = rgnodes.size();
        int[] index = new int[nn];
        boolean finished = false;

        int maxAllHits = 0;

        ArrayList bestRnum = new ArrayList();

        do {
            // common[i][j] marks R atoms i and j whose current choices cannot both be used.
            boolean[][] common = new boolean[nn][nn];

            // mark the incompatible R-node pairs

                checkRRCT(common, hit, index);

                checkRREnhancedStereo(common, index);

                checkRRConnections(common, index);


            for (int i = 0; i < nn-1; i++) {
                Rgnode node1 = (Rgnode) rgnodes.get(i);
                int[] hit1 = (int[]) node1.validHits.get(index[i]);

                for (int j = i+1; j < nn; j++) {
                    Rgnode node2 = (Rgnode) rgnodes.get(j);
                    int[] hit2 = (int[]) node2.validHits.get(index[j]);

                    if (haveCommonNumbers(hit1, hit2)) {
                        common[i][j] = true;
                        common[j][i] = true;
                    }
                }
            }

            // comb is a bit set of the R atoms that receive their current choice, and only bits 0
            // to nn - 1 are read. With nn = 2, comb runs from 0 to 6.
            int maxComb = (1 << (nn + 1)) - 1;

            outer_loop:
            for (int comb = 0; comb < maxComb; comb++) {

                // A selected R atom with no valid member hit makes this subset impossible.
                for (int j = 0; j < nn; j++) {
                    if (getBit(comb, j) &&
                        ((Rgnode) rgnodes.get(j)).validHits.size() == 1) {
                        continue outer_loop;
                    }
                }


                // check "commonArray" for pair R groups

                for (int p = 0; p < nn-1; p++) {
                    for (int q = p+1; q < nn; q++) {
                        if (common[p][q] && getBit(comb, p) && getBit(comb, q)) {
                            // go to the next combination
                            continue outer_loop;
                        }
                    }
                }

               if (isStereoSearch) {

                    // check enhanced stereo taken from the target
                    Hashtable enhStereoList = new Hashtable();

                 centers:
                 for (int x = 0; x < chirality.size(); x++) {
                    int[] ch = (int[]) chirality.get(x);

                    // Each recorded center is mapped to its target atom through this root hit.
                    int rootCenter = getRealId(ch[0], root);
                    int cent = hit[rootCenter];

                    MolAtom targetAtom = target.getAtom(cent);
                    int rst = ch[8];
                    int tst = targetAtom.getStereoGroupType();

                    // An unset target group counts as type 1 when the target is taken as absolute
                    // stereo.
                    if (tst == 0 && (targetAbsoluteStereo || target.isAbsStereo())) {
                        tst = 1;
                    }

                    // Differing group types reject when the query type is 1, or when it is 2 and
                    // the target type is not 1. Other mismatches go on to the parity comparison.
                    if (rst != tst) {
                        if (rst == 1 || (rst == 2 && tst != 1)) {
                            continue outer_loop;
                        }
                    }


                    int []i = new int[4];
                    for (int l = 0; l < 4; l++) {
                        // Ligand codes from ci are resolved as follows. Integer.MAX_VALUE stays. A
                        // positive ID is a root atom mapped through the hit. Any other code names
                        // an R atom whose chosen attachment atom is used, the secondary one when
                        // the code is -1000 or less.
                        int a = ch[l+1];

                        if (a == Integer.MAX_VALUE) {
                            i[l] = a;
                            continue;
                        }
                        else if (a > 0) {
                            i[l] = hit[getRealId(a,root)];
                        }
                        else {
                            // a < 0

                            int prisec = 0;
                            if (a <= -1000) {
                                prisec = 1;
                                a += 1000;
                            }

                            // the R-node has no substituent in this
                            // combination, the center is not checked
                            if (index[-a] == 0) {
                                continue centers;
                            }

                            Rgnode rn = (Rgnode)rgnodes.get(-a);
                            int []atts = (int[])rn.validHitAtt.get(index[-a]);

                            i[l] = atts[prisec];
                        }
                    }

                    // The sign computed from the mapped target neighbours is compared with the
                    // query sign in ch[6]. Together with both parities, compareChiralities tells
                    // whether the target center is the same as the query's or opposite to it.
                    int parSign = MolAtom.paritySign(i[0], i[1], i[2], i[3]);

                    int par = target.getLocalParity(cent);
                    int tAtomStereo = getAtomStereo(target.getAtom(cent),par);

                    int qAtomStereo = ch[7];

                    int chirality =
                        compareChiralities(ch[5], par, ch[6], parSign,
                                           qAtomStereo, tAtomStereo, exactStereoMatching);

                    // Result 2 accepts the center without a parity comparison and 0 rejects it. In
                    // group type 1, only an identical configuration passes.
                    if (chirality != 2) {
                        if (chirality == 0) {
                            continue outer_loop;
                        }

                        if (rst == 1) {
                            if (chirality != 1) {
                                continue outer_loop;
                            }
                        }
                        else {
                            // Other groups only need a consistent answer: all centers of one group
                            // must be all the same or all opposite. They are keyed by type and
                            // group number, for example "&3" for type 3, group 3, or "rel" when
                            // the type is 0.
                            String key = "rel";

                            switch (rst) {
                                case 3:
                                    key = "&";
                                    break;
                                case 2:
                                    key = "|";
                                    break;
                            }

                            if (rst != 0) {

                                key += Integer.toString(ch[9]);

                            }


                            Object value = new Boolean(chirality == 1);

                            Object prev = enhStereoList.put(key,value);

                            if (prev != null && !prev.equals(value)) {
                                continue outer_loop;
                            }
                        }
                    }

                }

                // The per-group answers must also agree with the root hit's stereo directions and
                // with those of each chosen member hit.
                if (!checkEnhancedStereo(enhStereoList, rootStereo)) {
                    continue;
                }

                for (int x = 0; x < rgnodes.size(); x++) {
                    Rgnode rn = (Rgnode) rgnodes.get(x);

                    if (rn.validHits.size() == 1) {
                        continue;
                    }
                    int[] hit1 = (int[]) rn.validHits.get(index[x]);
                    RMember member = (RMember) rn.validHitMember.get(index[x]);

                    if (member == null) {
                        continue;
                    }

                    // Arrays.asList(...).indexOf compares arrays by identity. This works because
                    // validHits holds the very arrays of member.hitList, and the position found
                    // selects the matching entry of stereoList.
                    int y = Arrays.asList(member.hitList).indexOf(hit1);
                    Hashtable memberStereo = member.stereoList[y];
                    if (!checkEnhancedStereo(enhStereoList, memberStereo)) {
                        continue outer_loop;
                    }
                }

                }

                // Without subgraph search, the query including the chosen substituents must be
                // exactly as large as the target.
                if (subgraphSearch || checkExactGraph(index)) {

                    int[] RHits = new int[32];

                    int allHits = 0;
                    ArrayList attPointsInTarget = new ArrayList();

                    // Counts the placed substituents per R-group number for this subset and
                    // collects their target attachment atoms for the s-count check.
                    for (int i = 0; i < nn; i++) {
                        if (getBit(comb, i)) {
                            if (index[i] > 0) {
                                Rgnode node = (Rgnode) rgnodes.get(i);

                                RHits[node.group - 1]++;
                                allHits++;

                                int [] attPoints =
                                    (int [])node.validHitAtt.get(index[i]);
                                for (int x = 0; x < node.connections; x++) {
                                    int idxTarget = attPoints[x];
                                    MolAtom atom = target.getAtom(idxTarget);

                                    attPointsInTarget.add(atom);
                                }
                            }
                        }
                    }

                    boolean sStarOk = true;
                    // For each root atom with an s count, the heavy neighbours of its target atom
                    // that are not attachment atoms of the chosen substituents must number exactly
                    // that count.
                    for (int x = 0; x < sCounts.length; x++) {
                        int count = sCounts[x];

                        if (count == 0) {
                        	continue;
                        }
                        
                        int indexInQuery = getRealId(x+1, root);
                        int tIndex = hit[indexInQuery];
                        
                        MolAtom atom = target.getAtom(tIndex);
                        
                        int sCount = 0;
                        int ligands = atom.getBondCount();
                        
                        for (int y = 0; y < ligands; y++) {
                        	MolAtom ligand = (MolAtom)atom.getLigand(y);
                        	
                        	if (ligand.getAtno() != 1 && !attPointsInTarget.contains(ligand)) {
                                sCount++;
                        	}
                        }
                                                
                        if (count != sCount) {
                        	sStarOk = false;
                        	break;
                        }
                    }
                	if (sStarOk == false) {
                		continue;                		
                	}                  

                    // Only subsets that place the largest number of substituents over all choices
                    // survive; a larger total discards the count vectors kept so far.
                    if (allHits > maxAllHits) {
                        maxAllHits = allHits;
                        bestRnum = new ArrayList();
                    }

                    if (allHits == maxAllHits) {
                        bestRnum.add(RHits);
                    }
                }
            }

            // increase the index counters
            for (int i = 0; i < nn; i++) {
                Rgnode node = (Rgnode) rgnodes.get(i);

                int hitNum = node.validHits.size();

                // Advances the first R atom that can still advance and resets the ones before it;
                // when the last one overflows, the search over choices ends.
                if (index[i] < hitNum - 1) {
                    index[i]++;
                    break;
                }
                else if (i < nn - 1) {
                    index[i] = 0;
                    continue;
                }
                else {
                    finished = true;
                    break;
                }
            }
        } while (!finished);


        // A root hit passes as soon as one of the best count vectors meets the occurrence, rest-H
        // and dependency rules.
        for (int x = 0; x < bestRnum.size(); x++) {
            int[] occ = (int[]) bestRnum.get(x);

            if (checkOccurenceAndDependencies(occ, badRestH)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Compares the heavy atom and non-hydrogen bond counts of the root plus each chosen member,
     * adding one bond per R connection, with those of the target. For example, a root of 6 atoms
     * and 6 bonds plus a one-atom member attached once gives 7 and 7, which the target must equal
     * exactly.
     */
    private boolean checkExactGraph(int [] index) {

        int qatoms = 0;
        int qbonds = 0;
        MolHandler mh = new MolHandler();

        for (int x = 0; x < rgnodes.size(); x++) {
            Rgnode rn = (Rgnode) rgnodes.get(x);

            if (index[x] != 0) {
                // take the member as query and check it
                RMember rm = (RMember) rn.validHitMember.get(index[x]);

                mh.setMolecule(rm.mol);
                qatoms += mh.getHeavyAtomCount();

                qbonds += rm.mol.getBondCount();
                qbonds -= getHBondCount(rm.mol);

                qbonds += rn.connections;
            }
        }

        mh.setMolecule(root);
        qatoms += mh.getHeavyAtomCount();

        qbonds += root.getBondCount();
        qbonds -= getHBondCount(root);

        mh.setMolecule(target);
        int tatoms = mh.getHeavyAtomCount();

        int tbonds = target.getBondCount();
        tbonds -= getHBondCount(target);

        if (qatoms != tatoms || qbonds != tbonds) {
            return false;
        }

        return true;
    }

    /**
     * Counts bonds ending at hydrogens by summing the edge counts of hydrogen atoms.
     */
    private int getHBondCount(Molecule mol) {
        int result = 0;
        int atomCount = mol.getAtomCount();

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);

            if (atom.getAtno() == 1) {
                result += atom.getEdgeCount();
            }
        }

        return result;
    }

    /**
     * Marks coupled R-nodes whose results have contradicting cis/trans
     * configurations
     **/
    private void checkRRCT(boolean [][]common, int[] hit, int []index) {
        if (isStereoSearch) {
            // check stereo conditions between R nodes (indexed from zero)
            for (int x = 0; x < rgnodes.size(); x++) {

                Rgnode rn = (Rgnode) rgnodes.get(x);
                if (rn.validHits.size() == 1) {
                    continue;
                }

                for (int p = 0; p < rn.connections; p++) {
                    for (int y = 0; y < rn.rNodeCT[p].size(); y++) {
                        int[] ct = (int[]) rn.rNodeCT[p].get(y);

                        // node1 is this R atom's attachment in slot p, node2 and node3 are the
                        // root double-bond atoms, and node4 is the other R atom's attachment
                        // selected by ct[4]. A mismatch makes the two current choices
                        // incompatible.
                        int [] atts = (int [])rn.validHitAtt.get(index[x]);
                        int node1 = atts[p];

                        int node2 = hit[getRealId(ct[1], root)];
                        int node3 = hit[getRealId(ct[2], root)];

                        // this is just an index, not an attachment point !
                        int rIdx = ct[3] - 1;

                        // ct[3] is an rIndex value, which follows the same atom order as rgnodes,
                        // so subtracting one gives the list position.
                        Rgnode on = (Rgnode) rgnodes.get(rIdx);
                        if (on.validHits.size() == 1) {
                            continue;
                        }

                        int[] atts2 = (int []) on.validHitAtt.get(index[rIdx]);

                        // 0 = primary, 1 = secondary
                        int otherPriSec = ct[4];

                        int node4 = atts2[otherPriSec];

                        int cT = target.getStereo2(node1, node2,
                                                   node3, node4);

                        if (!isMatchingCT(ct[0], cT, exactStereoMatching)) {
                            common[x][rIdx] = true;
                            common[rIdx][x] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks pairs of R atoms whose current member hits carry conflicting stereo directions.
     * Because y starts at 1, a pair can be compared in both orders, and an R atom compared with
     * itself always agrees.
     */
    private void checkRREnhancedStereo(boolean [][] common, int [] index) {
        if (!isStereoSearch) {
            return;
        }
        // check enhanced stereo conditions between R nodes (indexed from zero)
        for (int x = 0; x < rgnodes.size()-1; x++) {
            Rgnode rn1 = (Rgnode) rgnodes.get(x);

            if (rn1.validHits.size() == 1) {
                continue;
            }


            int[] hit1 = (int[]) rn1.validHits.get(index[x]);

            RMember member1 = (RMember) rn1.validHitMember.get(index[x]);
            if (member1 == null) {
                continue;
            }

            // The member's hit position is found by identity to fetch its stereo table, as in
            // checkRootHit.
            int index1 = Arrays.asList(member1.hitList).indexOf(hit1);

            Hashtable stereo1 = member1.stereoList[index1];

            for (int y = 1; y < rgnodes.size(); y++) {

                Rgnode rn2 = (Rgnode) rgnodes.get(y);

                if (rn2.validHits.size() == 1) {
                    continue;
                }

                int[] hit2 = (int[]) rn2.validHits.get(index[y]);
                RMember member2 = (RMember) rn2.validHitMember.get(index[y]);
                if (member2 == null) {
                    continue;
                }

                int index2 = Arrays.asList(member2.hitList).indexOf(hit2);

                Hashtable stereo2 = member2.stereoList[index2];
                if (!checkEnhancedStereo(stereo1, stereo2)) {
                    common[x][y] = true;
                    common[y][x] = true;
                }
            }
        }
    }

    /**
     * For two R atoms bonded to each other, the target must bond their current attachment atoms
     * with a matching bond type; otherwise the pair is marked incompatible.
     */
    private void checkRRConnections(boolean [][] common, int [] index) {
        // check bonds between directly connected R nodes (indexed from zero)
        for (int x = 0; x < rgnodes.size(); x++) {
            Rgnode rn = (Rgnode) rgnodes.get(x);

            if (rn.validHits.size() == 1) {
                continue;
            }

            for (int p = 0; p < rn.connections; p++) {
                // less than zero means R node index in this case
                if (rn.atomMap[p] < 0) {
                    int []att = (int[])rn.validHitAtt.get(index[x]);
                    int thisConn = att[p];

                    // A reference of -k names rgnodes entry k - 1, so -2 is entry 1. The inner
                    // loop finds the slot of the other R atom that points back here.
                    int rIdx = -rn.atomMap[p] - 1;
                    Rgnode otherR = (Rgnode) rgnodes.get(rIdx);

                    for(int q = 0; q < otherR.connections; q++) {
                        if (otherR.atomMap[q] < 0 &&
                            rn == (Rgnode) rgnodes.get( -otherR.atomMap[q] - 1 )) {

                            int thatConn = ((int[])otherR.validHitAtt.get(index[rIdx]))[q];

                            int k = target.getBtab()[thisConn][thatConn];

                            if (k < 0) {
                                common[x][rIdx] = true;
                                common[rIdx][x] = true;
                                continue;
                            }
                            int bondType = target.getBond(k).getType();
                            int queryBondType = rn.bondType[p];

                            if (!areMatchingBondTypes(queryBondType, bondType, exactBondMatching)) {
                                common[x][rIdx] = true;
                                common[rIdx][x] = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when bit index of num is set; for example, getBit(5, 2) is true.
     */
    private boolean getBit(int num, int index) {
        int mask = 1 << index;

        return (num & mask) > 0;
    }

    /**
     * RHits[t] is the number of substituents placed for group t + 1. A group passes when its
     * occurrence string accepts that count and it is not marked bad for rest-H. A failed group
     * rejects the whole vector if a group depending on it passed, or if no group depends on it and
     * it has no dependency of its own. For example, R1 with ">0" and a count of 0 fails, and the
     * vector is rejected if R2 has dependency 1 and passed.
     */
    private boolean checkOccurenceAndDependencies(int[] RHits, boolean [] badRestH) {
        boolean[] passed = new boolean[RHits.length];

        for (int t = 0; t < RHits.length; t++) {
            int num = RHits[t];
            RGroup rg = rgroups[t];

            if (rg == null) {
                continue;
            }

            String ost = rg.occurence;

            OccurenceParser op = new OccurenceParser();

            op.setOccurenceString(ost);

            if (op.test(num) && !badRestH[t]) {
                passed[t] = true;
            }
        }

        boolean allConditionsMatch = true;

        for (int t = 0; t < passed.length; t++) {
            if (!passed[t]) {
                RGroup rg = rgroups[t];

                if (rg == null) {
                    continue;
                }

                boolean isDep = false;

                for (int x = 0; x < rgroups.length; x++) {
                    RGroup r = rgroups[x];

                    if (r == null) {
                        continue;
                    }

                    if (r.dependency == t+1) {
                        isDep = true;
                    }
                    else {
                        continue;
                    }

                    if (passed[x]) {

                        allConditionsMatch = false;
                        return allConditionsMatch;
                    }
                }

                int dep = rg.dependency;

                if (!isDep && dep == 0) {
                    allConditionsMatch = false;
                    return allConditionsMatch;
                }
            }
        }

        return allConditionsMatch;
    }

    /**
     * Quadratic check for any shared value. An empty array shares nothing, so the no-substituent
     * entry never conflicts.
     */
    private boolean haveCommonNumbers(int [] array1, int [] array2) {
        for (int q = 0; q < array1.length; q++) {
            int num = array1[q];

            for (int r = 0; r < array2.length; r++) {
                if (num == array2[r]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the rest-H rule at one root atom. Every heavy neighbour of its target atom must be
     * either the substituent attachment atom or a target atom matched by a root atom bonded to
     * siteOnQuery in root. Passing -1 as the attachment allows only root neighbours, and hydrogens
     * are ignored.
     */
    private boolean validRestH(Rgnode rn, int siteOnTarget,
                               int rGroupsAttOnTarget, int[] rootHit,
                               int siteOnQuery) {
        for (int z = 0; z < rn.connections; z++) {
            MolAtom rootAtom =
                 target.getAtom(siteOnTarget);

            for (int e = 0; e < rootAtom.getEdgeCount(); e++) {
                MolAtom other = (MolAtom)rootAtom.getLigand(e);
                int otherIdx = target.indexOf(other);
                if (other.getAtno() != 1) {
                    boolean ok = false;
                    if (otherIdx == rGroupsAttOnTarget) {
                        ok = true;
                    }
                    else {

                        // assuming query atoms are in the same
                        // order as in rootHit
                        for (int o = 0; o < rootHit.length; o++) {
                            if (otherIdx == rootHit[o]) {
                                int aIdx = o;
                                int bIdx = siteOnQuery;
                                int k =
                                    root.getBtab()[aIdx][bIdx];
                                if (k >= 0) {
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!ok) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Index of the first atom of m with that ID, or -1; used wherever indices shift after removals
     * and merges.
     */
    private static int getRealId(int mapId, Molecule m) {
        int atno = m.getAtomCount();

        for (int x = 0; x < atno; x++) {
            MolAtom atom = m.getAtom(x);
            int map = getAtomID(atom);

            if (map == mapId) {
                return x;
            }
        }

        return -1;
    }

    // expands a hit on the root with the R-node positions,
    // e.g. [1, 4] => [1, -2147483647, -2147483647, 4, -2147483647]
    private static int[] getRootHit(RgMolecule query, int [] hit) {
        // hit must hold one entry per non-R atom of query, and each non-R atom in atom order
        // consumes the next entry.
        int atomCount = query.getAtomCount();
        int []result = new int[atomCount];

        int i = 0;

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = query.getAtom(x);

            if (atom.getAtno() == MolAtom.RGROUP) {
                result[x] = Integer.MIN_VALUE + 1;
            }
            else {
                result[x] = hit[i];
                i++;
            }
        }

        return result;
    }

    public void stop() {
    }

    /**
     * Uses the graph union, so hydrogens in R-group members count as well as those in the root.
     */
    private static boolean hasExplicitH(Molecule m) {
        MoleculeGraph mol = m.getGraphUnion();
        int nodeCount = mol.getAtomCount();

        for (int x = 0; x < nodeCount; x++) {
            if (mol.getAtom(x).getAtno() == 1) {
                // we don't care about RH nodes at this point,
                // it means that there may very well be some false positives
                // it is not expensive (presence of RH = presence of R)
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps bits 0x20, 0x40 and 0x80 and accepts when exactly one of 0x40 and 0x20 is set. Thus
     * 0x40 and 0xa0 are relevant, while 0x60 and 0x80 are not.
     */
    private static boolean isRelevantCT(int flag) {
        flag = flag & 0xe0;

        if (((flag & 0x40) > 0 || (flag & 0x20) > 0)
            && (flag & (0x40 | 0x20)) != (0x40 | 0x20)) {
            return true;
        }

        return false;
    }

    /**
     * Exact mode first requires the masked query flag to equal the unmasked target flag. A query
     * with both 0x40 and 0x20 accepts anything. A query with 0x80 accepts a target with 0x100 or
     * without a relevant flag. Otherwise the query without 0x80 must equal the target masked with
     * 0xe0. For example, in non-exact mode, query 0xc0 against target 0x40 passes the last test.
     */
    private static boolean isMatchingCT(int queryFlag, int targetFlag,boolean exactMatch) {
        queryFlag = queryFlag & 0xe0;

        if (exactMatch) {
            if (queryFlag != targetFlag) {
                return false;
            }
        }

        // both 0x40 and 0x20 are set in the query
        if ( (queryFlag & 0x40) > 0
             && (queryFlag & 0x20) > 0 ) {
            return true;
        }

        if ( (queryFlag & 0x80) > 0
             && ((targetFlag & 0x100) > 0 || !isRelevantCT(targetFlag))
           ) {
            return true;
        }

        // other acceptable types
        if ( (queryFlag & ~0x80) ==
             (targetFlag & 0xe0) ) {
            return true;
        }

        return false;
    }

    /**
     * Fuses subst into root and replaces the R atom whose ID is rootAtomMap. Each R bond is
     * recreated with the same flags from the root neighbour to an attachment atom of subst, which
     * takes the R atom's ID, and then the R atom is removed. With two distinct attachments, the
     * neighbour with the smaller ID gets substAtoms[0], so neighbours with IDs 2 and 7 bond to
     * substAtoms[0] and substAtoms[1]. Otherwise the neighbour at edge 0 gets substAtoms[0] and
     * any second one gets substAtoms[1].
     */
    private static void mergeMols(Molecule root, int rootAtomMap,
                                  Molecule subst, int[] substAtoms
                                  ) {

        root.fuse(subst);

        MolAtom ra = root.getAtom(getRealId(rootAtomMap,root));
        int edgeCount = ra.getEdgeCount();

        int substNum = 1;
        if (substAtoms[1] == -1 || substAtoms[0] == substAtoms[1]) {
            substNum = 1;
        }
        else {
            substNum = 2;
        }

        // An R atom with more than two bonds is reported on standard error and left in place, with
        // subst already fused.
        if (edgeCount > 2) {
            System.err.println("Too many ligands on R-node: " + edgeCount);
            return;
        }

        int priID = 0;
        if (substNum == 2) {
            int minMap = Integer.MAX_VALUE;
            for (int x = 0; x < 2; x++) {
                MolAtom atom = (MolAtom) ra.getLigand(x);
                int map = getAtomID(atom);

                if (map < minMap) {
                    priID = x;
                    minMap = map;
                }
            }
        }

        for (int x = 0; x < edgeCount; x++) {
            MolBond bond = (MolBond) ra.getEdge(x);

            MolAtom ligand = (MolAtom) ra.getLigand(x);

            int flags = bond.getFlags();

            int idx = 0;

            if (x == priID) {
                idx = substAtoms[0];
            }
            else {
                idx = substAtoms[1];
            }

            MolAtom newAtom = subst.getAtom(idx);

            setAtomID(newAtom, getAtomID(ra));

            root.add(new MolBond(ligand, newAtom, flags));
        }

        root.removeNode(ra);
    }

    /**
     * Stores [parity, sign, neighbour IDs] per atom ID for each atom whose parity getParitySign
     * can handle. Hydrogen neighbours leave 0 in their slot, which changeParityIfNeeded reads as
     * Integer.MAX_VALUE. Keying by ID lets an R neighbour be found again after merging, because
     * the attachment atom that replaces it carries the same ID.
     */
    private void storeRootParities(Molecule mol, Hashtable parities) {
        int acount = mol.getAtomCount();

        for (int x = 0; x < acount; x++) {

            int parity = mol.getLocalParity(x);
            if (parity == 0) {
                continue;
            }

            int[] parityInfo = new int[6];
            int[] neighbours = new int[4];

            int pSign = getParitySign(mol, x, neighbours);

            if (pSign == 0) {
                continue;
            }

            for (int y = 0; y < 4; y++) {
                if (neighbours[y] != Integer.MAX_VALUE) {
                    parityInfo[y + 2] = getAtomID(mol.getAtom(neighbours[y]));
                }
            }

            parityInfo[0] = parity;
            parityInfo[1] = pSign;
            int map = getAtomID(mol.getAtom(x));
            parities.put(new Integer(map), parityInfo);
        }
    }

    /**
     * Works like storeRootParities but keys by atom object and stores neighbour atoms, since
     * autoMap gave substituent atoms no IDs. changeParityIfNeeded finds their indices again with
     * indexOf.
     */
    private void storeSubstParities(Molecule mol, Hashtable parities) {
        int acount = mol.getAtomCount();

        for (int x = 0; x < acount; x++) {

            int parity = mol.getLocalParity(x);
            if (parity == 0) {
                continue;
            }

            Object []parityInfo = new Object[6];
            int[] neighbours = new int[4];

            int pSign = getParitySign(mol, x, neighbours);

            if (pSign == 0) {
                continue;
            }

            for (int y = 0; y < 4; y++) {
                if (neighbours[y] != Integer.MAX_VALUE) {
                    parityInfo[y + 2] = mol.getAtom(neighbours[y]);
                }
            }

            parityInfo[0] = new Integer(parity);
            parityInfo[1] = new Integer(pSign);
            MolAtom center = mol.getAtom(x);
            parities.put(center, parityInfo);
        }
    }

    /**
     * For each atom with a stored parity, recomputes the parity sign from the current indices of
     * the stored neighbours in the merged molecule. If the sign relation changed but the parity
     * did not, or the reverse, the parity is swapped between 16 and 32. For example, a new sign
     * differing from the stored one with an unchanged parity 16 gives 32.
     */
    private void changeParityIfNeeded(Molecule mol, Hashtable rootParities,
                                      Hashtable substParities) {
        int atomCount = mol.getAtomCount();

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);

            int map = getAtomID(atom);
            int[] rp = (int[]) rootParities.get(new Integer(map));

            int[] idx = null;
            int sign = 0;
            int parity = 0;

            if (rp != null) {
                parity = rp[0];
                sign = rp[1];

                idx = new int[4];
                for (int y = 0; y < 4; y++) {
                    if (rp[y + 2] != 0) {
                        idx[y] = getRealId(rp[y + 2], mol);
                    }
                    else {
                        idx[y] = Integer.MAX_VALUE;
                    }
                }
            }
            else {
                Object []sp = (Object[]) substParities.get(atom);

                if (sp != null) {
                    idx = new int[4];
                    parity = ((Integer)sp[0]).intValue();
                    sign = ((Integer)sp[1]).intValue();
                    for (int y = 0; y < 4; y++) {
                        MolAtom a = (MolAtom)sp[y+2];
                        if (a != null) {
                            idx[y] =
                                mol.indexOf(a);
                        }
                        else {
                            idx[y] = Integer.MAX_VALUE;
                        }
                    }
                }
            }
            if (idx != null) {
                int ps = MolAtom.paritySign(idx[0], idx[1], idx[2], idx[3]);

                int p = mol.getLocalParity(x);

                if ((ps == sign) != (p == parity)) {
                    if (p == 16) {
                        mol.setParity(x, 32);
                    }
                    else if (p == 32) {
                        mol.setParity(x, 16);
                    }
                }
            }
        }
    }

    /*  returns 0 if there is no parity info available*/
    private int getParitySign(Molecule mol, int index, int[] neighbours) {
        MolAtom center = mol.getAtom(index);

        int impH = center.getImplicitHcount();
        int nn = center.getBondCount();

        // The center needs exactly four neighbours counting implicit hydrogens, with at most one
        // implicit. A lone implicit hydrogen takes the fourth slot, and explicit hydrogens also
        // become Integer.MAX_VALUE.
        if (impH + nn != 4 || impH >= 2) {
            return 0;
        }

        int[] i = new int[4];

        for (int x = 0; x < nn; x++) {
            MolAtom ligand = (MolAtom) center.getLigand(x);
            int atno = ligand.getAtno();

            if (atno == 1) {
                i[x] = Integer.MAX_VALUE;
            }
            else {
                i[x] = mol.indexOf(ligand);
            }
        }

        if (impH == 1) {
            i[3] = Integer.MAX_VALUE;
        }

        for (int x = 0; x < 4; x++) {
            neighbours[x] = i[x];
        }

        return MolAtom.paritySign(i[0], i[1], i[2], i[3]);
    }

//----------------------- TEST/DEBUG METHODS

    public static void printHits(int[][] hits) {
        // Prints each hit numbered from 1, or "No hits" for null.
        if (hits == null) {
            System.out.println("No hits");
        }
        else {
            for (int i = 0; i < hits.length; i++) {
                System.out.print("Hit " + (i + 1) + ":  ");

                int[] hit = hits[i];

                printHit(hit);
            }
        }
    }

    /**
     * Prints the entries of one hit separated by spaces, then a line break.
     */
    public static void printHit(int []hit) {
        for (int j = 0; j < hit.length; j++) {
            System.out.print(hit[j] + " ");
        }

        System.out.println();
    }


//------------------------------------ LEFTOVERS

    private static void mergeMols_old(Molecule root, int rootAtomMap,
                                      Molecule subst, int[] substAtoms) {

        // Merge variant built on mergeNodes. A single attachment atom is merged with the R atom
        // directly. For two, the R atom must have exactly two bonds: a new atom takes over the
        // bond to the lower-ID neighbour, and the two attachment atoms are merged with the new
        // atom and with the R atom, both receiving the R atom's ID.
        subst = (Molecule) subst.clone();
        MolAtom ra = root.getAtom(getRealId(rootAtomMap,root));

        if (substAtoms[1] == -1 || substAtoms[0] == substAtoms[1]) {
            MolAtom sa = subst.getAtom(substAtoms[0]);

            root.mergeNodes(sa, ra);
            root.fuse(subst);

            setAtomID(sa, getAtomID(ra));

            return;
        }

        if (ra.getEdgeCount() != 2) {
            System.err.println("Too few or too many ligands on R-node !!!!");
            return;
        }

        root.fuse(subst);

        MolAtom newAtom = new MolAtom(1.0, 1.0);

        root.add(newAtom);

        int priID = 0;
        int minMap = Integer.MAX_VALUE;
        for (int x = 0; x < 2; x++) {
            MolAtom atom = (MolAtom) ra.getLigand(x);
            int map = getAtomID(atom);

            if (map < minMap) {
                priID = x;
                minMap = map;
            }
        }

        MolBond bond = (MolBond) ra.getEdge(priID);

        MolAtom ligand = (MolAtom) ra.getLigand(priID);

        MolBond newBond = new MolBond(ligand, newAtom, bond.getFlags());
        root.add(newBond);

        root.removeEdge(bond);

        MolAtom sa = subst.getAtom(substAtoms[0]);
        root.mergeNodes(sa, newAtom);

        setAtomID(sa, getAtomID(ra));

        sa = subst.getAtom(substAtoms[1]);
        root.mergeNodes(sa, ra);

        setAtomID(sa, getAtomID(ra) );

        root.fuse(subst);
    }

    private static void mergeMols_older(Molecule root, int rootAtomMap,
                                        Molecule subst, int[] substAtoms) {

        // Same steps as mergeMols_old, except that the extra atom is a clone of the R atom rather
        // than a new atom, and in the two-attachment case subst is fused only at the end.
        subst = (Molecule) subst.clone();
        MolAtom ra = root.getAtom(getRealId(rootAtomMap,root));

        if (substAtoms[1] == -1 || substAtoms[0] == substAtoms[1]) {
            MolAtom sa = subst.getAtom(substAtoms[0]);

            root.mergeNodes(sa, ra);
            root.fuse(subst);

            setAtomID(sa, getAtomID(ra));

            return;
        }

        if (ra.getEdgeCount() != 2) {
            System.err.println("Too few or too many ligands on R-node !!!!");
            return;
        }

        MolAtom newAtom = (MolAtom) ra.clone();

        root.add(newAtom);

        int priID = 0;
        int minMap = Integer.MAX_VALUE;
        for (int x = 0; x < 2; x++) {
            MolAtom atom = (MolAtom) ra.getLigand(x);
            int map = getAtomID(atom);

            if (map < minMap) {
                priID = x;
                minMap = map;
            }
        }

        MolBond bond = (MolBond) ra.getEdge(priID);

        MolAtom ligand = (MolAtom) ra.getLigand(priID);

        MolBond newBond = new MolBond(ligand, newAtom, bond.getFlags());
        root.add(newBond);

        root.removeEdge(bond);

        MolAtom sa = subst.getAtom(substAtoms[0]);
        root.mergeNodes(sa, newAtom);

        setAtomID(sa, getAtomID(ra));

        sa = subst.getAtom(substAtoms[1]);
        root.mergeNodes(sa, ra);

        setAtomID(sa, getAtomID(ra) );

        root.fuse(subst);
    }

/* returns
     1 if the chiralities match,
     -1 if they are opposite,
     0 if they do not match,
     2 if accepted without comparing the parities
*/
    private static int compareChiralities(int qPar, int tPar, int qSign, int tSign, int queryAtomStereo,
                                          int targetAtomStereo, boolean exactMatch) {
        // Exact mode compares parities only when both centers have stereo value 512 and agree on
        // parity bit 64; otherwise equal stereo values give 2 and unequal ones give 0. The
        // comparison returns 1 when parities and signs are both equal or both differ, so equal
        // parities with opposite signs give -1.
        if (exactMatch) {
            if (queryAtomStereo == 512 && targetAtomStereo == 512
                && ((qPar & 64) == (tPar & 64))) {
                return (qPar == tPar) == (qSign == tSign) ? 1 : -1;
            }
            else {
                return queryAtomStereo == targetAtomStereo ? 2 : 0;
            }
        }
        else {

        // In non-exact mode, query stereo 0 matches anything, and 1024 accepts any target with
        // nonzero stereo. With parity bit 64 in the query, a target whose stereo is not 512
        // matches; without it, such a target fails.
        switch (queryAtomStereo) {
            case 0:
                 return 1;
            case 1024:
                return targetAtomStereo != 0 ? 2 : 0;
            default:
            }

            if ((qPar & 64) != 0) {
                if (targetAtomStereo != 512) {
                    return 1;
                }

                return ( (qPar == tPar) == (qSign == tSign) ? 1 : -1);
            }
            else {
                if (targetAtomStereo != 512) {
                    return 0;
                }

                return ( (qPar == tPar) == (qSign == tSign) ? 1 : -1);
            }
        }
    }

    /**
     * Assigns IDs to q and merges t into q's atom with ID 1, using t's atoms 5 and 4 as primary
     * and secondary attachments.
     */
    private static void mergeTest(Molecule q, Molecule t) {
        // test
        autoMap(q);

                  q.setDim(0);

                  int []ta = new int[2];
                  ta[0] = 5;
                  ta[1] = 4;

                  mergeMols(q, 1, t, ta);
    }


    /**
     * Searches every query of queryFileName against every structure of targetFileName with a
     * MolSearch, aromatizing both, and prints the hits and totals. The target file is reopened for
     * each query, and mcount counts target reads over all queries.
     */
    public static void main(String[] args) {
        try {
            long startTime = System.currentTimeMillis();

            int hits = 0;
            int mcount = 0;
            int[][] hitsArray = null;

            MolSearch s = new MolSearch();

            s.setSearchType(2);
            s.setExactBondMatching(false);

            int []exclude = new int[2];
            exclude[0] = 0;
            exclude[1] = 0;

            if (args.length == 2) {
                queryFileName = args[0];
                targetFileName = args[1];
            }

            BufferedInputStream is = new BufferedInputStream(new FileInputStream(
                queryFileName));

            MolInputStream mis = new MolInputStream(is);
            MolImporter molimp = new MolImporter(mis);

            Molecule q = new RgMolecule();

            while (molimp.read(q)) {

                q.aromatize(true);

                s.setQuery(q);

                BufferedInputStream is2 = new BufferedInputStream(new FileInputStream(
                    targetFileName));

                MolInputStream mis2 = new MolInputStream(is2);
                MolImporter molimp2 = new MolImporter(mis2);

                Molecule t = new Molecule();

                while (molimp2.read(t)) {
                    mcount++;

                    t.aromatize(true);

                    s.setTarget(t);
                    if ( (hitsArray = s.findAll()) != null) {
                        hits++;

                        System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv\n\n");
                        printHits(hitsArray);
                    }

                }
            }

            System.out.println("Total molecules searched:" + mcount);
            System.out.println("Hits:" + hits);
            System.out.println("Elapsed time: " +
                               (System.currentTimeMillis() - startTime) +
                               " ms");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when some earlier hit contains every entry of frag, ignoring order and extra
     * entries. For example, with [3, 4, 5] stored, [5, 3] is not new. With no earlier hits, every
     * fragment is new.
     */
    private boolean newHit(Vector list, int[] frag) {
        boolean reply = true;
        for (int i = 0; reply && i < list.size(); i++) {
            boolean sameAsThisHit = true;
            for (int j = 0; sameAsThisHit && j < frag.length; j++) {
                if (foundInArray(((int[]) list.elementAt(i)), frag[j]) == false) {
                    sameAsThisHit = false;
                }
            }
            if (sameAsThisHit) {
                reply = false;
            }
        }
        return reply;
    }

    /**
     * True only for an earlier hit of the same length that is equal position by position, so [3,
     * 5] and [5, 3] differ here, unlike in newHit.
     */
    private boolean containsIdenticalHit(Vector hits, int[] hit) {
        int length = hit.length;
        for (int x = 0; x < hits.size(); x++) {
            int[] oldHit = (int [])hits.get(x);

            if (oldHit.length == length) {
                int y = 0;
                while (y < length && oldHit[y] == hit[y]) {
                    y++;
                }

                if (y == length) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear membership test that stops at the first match.
     */
    private boolean foundInArray(int[] a, int b) {
        boolean reply = false;
        for (int i = 0; !reply && i < a.length; i++) {
            if (a[i] == b) {
                reply = true;
            }
        }
        return reply;
    }


    /**
     * findFirst triggers init, which clears hits, so the array holds only this run's hits in the
     * order they were found, or null when there are none.
     */
    public int[][] findAll() throws SearchException {

        for (int[] hit = findFirst(); hit != null; hit = findNext());

        int [][] hitsArray = null;

        if (hits.size() > 0) {
            hitsArray = new int[hits.size()][];

            for (int i = 0; i < hits.size(); i++) {
                hitsArray[i] = (int[]) hits.elementAt(i);
            }
        }

        return hitsArray;
    }

    /**
     * True when no R-group number is used by two R atoms of mol; the numbers must lie between 1
     * and 32 to fit the array.
     */
    private boolean rNodesAreUnique(Molecule mol) {
        boolean []found = new boolean[32];

        int atomCount = mol.getAtomCount();

        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);

            if (atom.getAtno() != MolAtom.RGROUP) {
                continue;
            }

            int rNum = atom.getRgroup();

            if (found[rNum -1]) {
                return false;
            }

            found[rNum -1] = true;
        }

        return true;
    }

    // replaces the target atom with the substituent atom
    private static void substitute(Molecule mol, MolAtom target, MolAtom substituent) {
        // Every bond of target is recreated on substituent with the same flags before any old bond
        // is removed, so target's edge list is walked while it is still intact; the target atom is
        // deleted last.
        int ligands = target.getEdgeCount();

        for (int x = 0; x < ligands; x++) {
            MolBond bond = (MolBond)target.getEdge(x);

            int flags = bond.getFlags();

            MolAtom ligand = (MolAtom)target.getLigand(x);

            MolBond bond2 = new MolBond(ligand, substituent, flags);

            mol.add(bond2);
        }

        for (int x = 0; x < ligands; x++) {
            MolBond bond = (MolBond)target.getEdge(x);
            mol.removeEdge(bond);
        }

        mol.removeNode(target);
    }


}
