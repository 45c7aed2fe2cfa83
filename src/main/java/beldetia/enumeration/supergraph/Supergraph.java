package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.RgroupPathMarker;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.BackTrack;
import beldetia.util.ConfigTools;
import beldetia.util.IntArray;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Supergraph is a molecule structure implementation that represents a Markush
 * molecule, couples the original structures and the modified structures and
 * maintains their relation.
 * It provides a copy of the original (pre-expansion) structure so that
 * different canonical tools may be applied on this in order to obtain proper
 * results in the modified (post-expansion) structure, which is the actual
 * implementation.
 * <p>Each atom in the supergraph has a unique ID. Some atoms of the original
 * structure are replaced in the supergraph with a set of atoms belonging to an
 * Rgroup member, a chain in a link-node, the members of an atom list, or they
 * may be generated atoms for the bond types of a query bond. The atom from
 * which a set of atoms derive is referenced by its ID in the parentID array.
 * Atoms deriving from the same parent form groups; atoms of different groups
 * under the same parent are incompatible, which means that they cannot be
 * part of the same expanded molecule.
 * </p>
 * <p>The parent &amp; group members provide a decomposition tree of the
 * supergraph.</p>
 */
public class Supergraph extends Molecule {
    private static LicenseManager LM = LicenseManager.get();

    private static final String NL = System.getProperty("line.separator");
    private static final String HELP = 
        "Usage:" + NL +
        "  java beldetia.enumeration.supergraph.Supergraph" + NL +
        "       <mol file/string> [opts]" + NL + NL +
        "opts: data to be written into atom labels, a combination of IPGROWS" + NL +
        "      I: atom ID" + NL +
        "      P: parent ID" + NL +
        "      G: group number" + NL +
        "      R: root atom index (1-based)" + NL +
        "      O: original atom index (1-based)" + NL +
        "      W: walk (1-based atom index series in graph union)" + NL +
        "      S: save structure in molecule + property" + NL +
        "      A: pre-Markush-aromatize" + NL + NL +
        "Writes graph union also if options U and/or W are specified." + NL;    

    /**
     * Molecule property name for storing the supergraph structure
     * in the saved molecule.
     * @see #saveStructure
     * @see #loadStructure
     */
    public static final String SG_STRUCTURE = "SG_STRUCTURE";

    /**
     *  Atom query property holding the unique ID assigned to an atom in the
     *  post expansion structure (supergraph).
     */
    private static final String SG_ATOMID = "SG_ATOMID";

    /** Atom query property holding the index of the corresponding atom in
     *  the pre-expansion graph union */
    private static final String SG_UNION_ATOMID = "SG_UNION_ATOMID";

    private static final String SG_BOND_ATOMID = "SG_BOND_ATOMID";


    /**
     * Property name for the ring index of the atoms which are
     * ambiguous aromatic. The index stands at the end of the name, e.g.
     * "AMBIG_RING0".
     */
    private static final String BASE_RING_PROP = "AMBIG_RING";

    private static final int AROM_ORIG = 0;
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;


    private static final int BONDCODE_BASE = 8;
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    // Molecule containing the Markush.
    private Molecule markush = null;
    private Molecule origMol = null;
    private MoleculeGraph origUnion = null;
    private RgMolecule origRgMol = null;

    private Stack[] atomStacks = null;
    private Stack bondStack = null;
    private int nextID = 0;
    private int[] order = null;

    // expansion helper arrays BEGIN:
    private IntArray parentIDArray = null;
    private IntArray groupArray = null;
    private IntArray unionIDArray = null;

    // arrays for decomposition BEGIN:
    /** atom ID indexed indirect reference array for parent ID */
    private int[] parentIDs = null;
    /** atom ID indexed array of group numbers */
    private int[] groups = null;
    /** mapping of Supergraph atom ID to original atom index */
    private int[] unionIDs = null;
    // end.

    private int[] firstChildIDs = null;
    private int[] nextSiblingIDs = null;

    private ExpansionHelper expansionHelper = null;
    private int[] expansionIDs = null;
    private MolAtom[] expansionAtoms = null;

    /**
     * Default constructor.
     * Can be used for cloning.
     * @throws LicenseException if the MarkushSearch feature is not licensed
     */
    public Supergraph() {
        if (!LM.checkLicense("MarkushSearch")) {
            throw new LicenseException(LicenseManager.
                    getLicenseExceptionMessage("MarkushSearch"));
        }
    }

    /**
     * Creating a supergraph from the specified molecule.
     * @param mol Markush to be represented by the supergraph.
     * @throws SupergraphException if the Markush representation failed.
     * @throws LicenseException if the MarkushSearch feature is not licensed
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        if (!LM.checkLicense("MarkushSearch")) {
            throw new LicenseException(LicenseManager.
                    getLicenseExceptionMessage("MarkushSearch"));
        }
        setMolecule(mol);
    }

    /**
     * Builds up a molecule that stores this supergraph.
     * The returned molecule is a clone of the <I>original</I>
     * Markush-structure and the supergraph structure is stored in its
     * {@link #SG_STRUCTURE} property.
     *
     * @return a normal molecule that represents the <I>original</I>
     * Markush-structure
     */
    public Molecule saveStructure() {
        // Format: "<idCount>;p,g,u;...;<atomCount>;id:atno;...;<bondCount>;i1=i2:flags;...;".
        // Every number is followed by one separator, and the trailing ';' lets getNextInt stop
        // after the last bond flag.
        StringBuffer s = new StringBuffer();
        // saving parentID, groupID, unionID mapping arrays
        s.append(parentIDs.length);
        for (int i = 0; i < parentIDs.length; i++) {
            s.append(";" + parentIDs[i] + "," + groups[i] + "," + unionIDs[i]);
        }
        // saving atom IDs and atno-s
        int count = getAtomCount();
        s.append(";"+count);
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            s.append(";"+getID(atom)+":"+atom.getAtno());
        }
        // saving bonds with atom indexes and flags
        count = getBondCount();
        s.append(";"+count);
        for (int i = 0; i < count; i++) {
            MolBond bond = getBond(i);
            // Bonds are written as atom indexes within this molecule, not as IDs, so loadStructure
            // must add the atoms back in the same order before it reads the bonds.
            s.append(";"+indexOf(bond.getAtom1())+"="+indexOf(bond.getAtom2())+
                ":"+bond.getFlags());
        }
        s.append(";");
        // The saved molecule is built from the Markush as passed in, not from origMol, so its
        // property sits on the caller's structure, document included.
        Molecule mol = markush.cloneMoleculeWithDocument();
        mol.setProperty(SG_STRUCTURE, new String(s));
        return mol;
    }

    private int position = 0;
    private String structure = null;

    /**
     * Loading the supergraph from the given molecule.
     *
     * @param mol molecule that represents the <I>original</I>
     * Markush-structure, that can be added to the supergraph.
     * Must be a result by the {@link #saveStructure} method, i.e. must have
     * the {@link #SG_STRUCTURE} molecule property set.
     * @throws SupergraphException if the loading cannot be made because of some
     * error
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        // Rebuilds origMol and origUnion first, because each loaded atom takes its coordinates and
        // charge from origUnion through unionIDs[id].
        setOriginalStructures(mol);

        structure = mol.getProperty(SG_STRUCTURE);
        if (structure == null) {
            throw new SupergraphException("SG_STRUCTURE molecule"+
                " property is not set.");
        }
        position = 0;
        // loading parentID, groupID, unionID mapping arrays
        int len = getNextInt();
        parentIDs = new int[len];
        groups = new int[len];
        unionIDs = new int[len];
        for (int i = 0; i < len; i++) {
            parentIDs[i] = getNextInt();
            groups[i] = getNextInt();
            unionIDs[i] = getNextInt();
        }
        // loading atom IDs
        int ac = getNextInt();
        for (int i = 0; i < ac; i++) {
            int id = getNextInt();
            int atno = getNextInt();
            MolAtom atom = new MolAtom(atno);
            setID(atom, id);
            // setting coordinate and charge from original structure
            MolAtom origAtom = origUnion.getAtom(unionIDs[id]);
            atom.setXYZ(origAtom.getX(), origAtom.getY(), origAtom.getZ());
            atom.setCharge(origAtom.getCharge());
            add(atom);
        }
        // loading bonds
        int bc = getNextInt();
        for (int i = 0; i < bc; i++) {
            int index1 = getNextInt();
            int index2 = getNextInt();
            int flags = getNextInt();
            // index1 and index2 refer to atoms added in this call. This only works if the
            // supergraph was empty before loading, because otherwise existing atoms would shift
            // the indexes.
            MolBond bond = new MolBond(getAtom(index1), getAtom(index2), flags);
            add(bond);
        }
        setAdditionalData();
    }

    private int getNextInt() throws SupergraphException {
        try {
            int p = position;
            char c;
            // Parses one optionally signed decimal integer starting at position and stops at the
            // first character that is neither a digit nor '-'. Any single separator (';', ',', ':'
            // or '=') ends the number and is skipped by setting position to p+1, so the saved
            // format depends on every number being followed by exactly one separator.
            while (Character.isDigit(c = structure.charAt(p)) || (c == '-')) {
                p++;
            }
            int value = Integer.parseInt(structure.substring(position, p));
            position = p+1;
            return value;
        } catch(Exception e) {
            throw new SupergraphException("Corrupt SG_STRUCTURE at position " +
                position + ": "+ e + "\n" + structure);
        }
    }

    /**
     * Gets the Markush molecule represented by the supergraph.
     * @return the Markush molecule.
     */
    public Molecule getMolecule() {
        return markush;
    }

    /**
     * Adds the Markush defined with the specified molecule object to the
     * supergraph.
     * @param mol Markush structure to be added to the supergraph.
     * @throws SupergraphException if the expansion failed.
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        setOriginalStructures(mol);
        expand();
        setAdditionalData();
    }

    /**
     * Builds the decomposition tree as linked lists. For an ID present in the molecule,
     * firstChildIDs holds -(atomIndex+1). Otherwise it holds the first child ID, and siblings are
     * chained through nextSiblingIDs. Example: the atom at index 3 gets firstChildIDs[id] = -4.
     */
    private void setAdditionalData() {
        firstChildIDs = new int[parentIDs.length];
        nextSiblingIDs = new int[parentIDs.length];
        Arrays.fill(firstChildIDs, -1);
        Arrays.fill(nextSiblingIDs, -1);
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            int id = getID(atom);
            // An atom in the molecule is a leaf, so its slot is reused to encode its own atom
            // index. Negative values therefore never collide with child IDs, which are always 0 or
            // more.
            firstChildIDs[id] = -i-1;
            // Climbs toward the root and links each ancestor to the child on the path. The climb
            // stops as soon as an ancestor already has a first child, because everything above it
            // was linked when that child was first added.
            for (int r = id; ((r = parentIDs[r]) != -1); id = r) {
                if (firstChildIDs[r] == -1) {
                    firstChildIDs[r] = id;
                    continue;
                }
                int c = firstChildIDs[r];
                // Appends to the end of the sibling chain, so siblings keep the order in which
                // their first descendant atom appears by index. This costs time linear in the
                // sibling count for each new branch.
                while (nextSiblingIDs[c] != -1) {
                    c = nextSiblingIDs[c];
                }
                nextSiblingIDs[c] = id;
                break;
            }
        }
    }

    /**
     * Returns the atom index of an ID.
     * @param id atom ID
     * @return index in the modified graph union structure (supergraph) or -1
     * if the ID specifies an atom that is not in the molecule.
     */
    public int getAtomIndex(int id) {
        // Only leaf IDs hold a negative value. An expanded parent holds a child ID or -1, and both
        // give -1 here.
        return (firstChildIDs[id] < 0) ? -firstChildIDs[id]-1 : -1;
    }

    /**
     * Returns the array of child IDs for specified atom ID.
     * @param id ID of parent atom.
     * @return IDs of the children
     */
    public int[] getChildrenIDs(int id) {
        IntVector v = new IntVector();
        // A leaf's negative firstChildIDs value ends the loop at once, so an atom present in the
        // molecule has no children.
        for (int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c]) {
            v.addElement(c);
        }
        return v.toArray();
    }

    /**
     * Returns the count of unique atom IDs in this molecule.
     * @return atom ID count.
     */
    public int getIDCount() {
        return parentIDs.length;
    }

    /**
     * Converts the specified hit array by expanding the original Markush
     * according to the same hit array.
     * This method does the same as the other expand method but without
     * transferring the properties of a query.
     * @see #expand(int[], Molecule)
     * @param hit array of atom indices referencing the atoms in the supergraph.
     * @return normal molecule which contains the atoms specified by the
     *     hit array.
     * @throws SupergraphException if expansion failed.
     */
    public Molecule expand(int[] hit) throws SupergraphException {
        return expand(hit, null);
    }

    /**
     * Converts the specified hit array by expanding the original Markush
     * according to the same hit array.
     * Only the Markush atoms are expanded that lie on the parent paths of the
     * atoms in the hit array. After expansion the array will contain the atom
     * indices of the expanded molecule for each non-negative element.
     * If the specified query is not null, its atom and bond properties are
     * transferred to the expanded molecule.
     * @param hit array of atom indices referencing the atoms in the supergraph.
     * @param query the query molecule whose atom and bond properties
     *     are transferred to the expanded molecule. If null, properties
     *     are not transferred.
     * @return normal molecule which contains the atoms specified by the
     *     hit array.
     * @throws SupergraphException if expansion failed.
     */
    public Molecule expand(int[] hit, Molecule query) throws SupergraphException {
        // The buffers are sized once by ID count and reused on later calls. expansionAtoms is
        // cleared at the end of each call, and expansionIDs is reset here.
        if (expansionIDs == null) {
            expansionIDs = new int[parentIDs.length];
            expansionAtoms = new MolAtom[parentIDs.length];
        }
        Arrays.fill(expansionIDs, -1);
        nextID = 0;
        Molecule mol = origMol.cloneMolecule();
        // Gives 2D coordinates to a clone that has none, presumably so that inserted parts get
        // coordinates to build on.
        if (mol.getDim() == 0){
            mol.clean(2, null);
        }
        // storing atoms
        store(mol);
        // setting expanding IDs
        for (int i = 0; i < hit.length; i++) {
            // Negative hit entries mean unmatched and are left unchanged, both here and in the
            // translation below.
            if (hit[i] >= 0) {
                // Marks, for each ancestor on the hit atom's parent path, which child group to
                // expand. This throws if two hit atoms need different groups under the same
                // parent.
                setExpansionIDs(mol, getID(hit[i]));
            }
        }
        // expanding atoms
        expandAtoms(mol, 0);
        // growing atomic bonds
        expandBonds(mol);
        if (mol instanceof RgMolecule) {
            mol = ExpansionUtil.fixRgroupDefs((RgMolecule)mol);
        }
        // clearing query properties
        clearQProps(mol);
        // translating atom references in hit array
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                // Each hit ID has its final atom in expansionAtoms after expandBonds. The index is
                // taken after fixRgroupDefs and clearQProps have run, so it refers to the returned
                // molecule.
                hit[i] = mol.indexOf(expansionAtoms[getID(hit[i])]);
            }
        }
        // Clears the atom references so the buffer does not keep this result molecule alive until
        // the next call.
        Arrays.fill(expansionAtoms, null);
        // transferring original query properties
        if (query != null) {
            copyQuery(mol, hit, query);
        }
        return mol;
    }

    /**
     * Assumes hit is indexed like query's atoms: hit[i] is the result atom for query atom i. Bond
     * copying needs both end atoms mapped, and it expects that the result bond exists, since
     * getEdgeTo returning null would fail.
     */
    private static void copyQuery(Molecule mol, int[] hit, Molecule query) {
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                mol.getAtom(hit[i]).set(query.getAtom(i));
            }
        }
        for (int i = query.getBondCount()-1; i >= 0; i--) {
            MolBond qbond = query.getBond(i);
            int qa1 = query.indexOf(qbond.getAtom1());
            int qa2 = query.indexOf(qbond.getAtom2());
            int ta1 = hit[qa1];
            int ta2 = hit[qa2];
            if ((ta1 >= 0) && (ta2 >= 0)) {
                MolBond tbond = (MolBond)mol.getAtom(ta1).getEdgeTo(mol.getAtom(ta2));
                tbond.setType(qbond.getType());
            }
        }
    }

    /**
     * Walks the run of consecutive IDs that share id's parent and group. This relies on store()
     * having given sibling group members contiguous IDs. For each marked atom it expands the atom
     * and, if any new IDs were created, recurses into the selected child group.
     */
    private void expandAtoms(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        // The bounds check comes first so that the scan stops at the end of the arrays before
        // groups[i] is read.
        for (int i = id; ((i < groups.length) && ((groups[i] == group) &&
        (parentIDs[i] == pid))); i++) {
            if (expansionIDs[i] != -1) {
                if (expandAtom(mol, expansionAtoms[i], expansionIDs[i])) {
                    expansionAtoms[i] = null;
                    expandAtoms(mol, expansionIDs[i]);
                }
            }
        }
    }

    /**
     * For a link node, group is the repetition count. For an R-group atom it is the member index.
     * For an atom list it is the element number, which is used directly as the atno. nextID is
     * rewound to the child's first ID so the new atoms receive the same IDs they have in the
     * supergraph. The return is true only when new IDs were assigned, meaning there are children
     * to recurse into.
     */
    private boolean expandAtom(Molecule mol, MolAtom atom, int id) throws SupergraphException {
        nextID = id;
        int group = groups[id];
        if (atom.isLinkNode()) {
            expandLinkNode(mol, atom, group);
        } else if (atom.getAtno() == MolAtom.RGROUP) {
            expandRgroup(mol, atom, group);
        } else if (atom.getAtno() == MolAtom.LIST) {
            int uid = getUnionID(atom);
            // An atom list is replaced in place rather than expanded. The atom keeps its union ID
            // but takes the list member's ID, and it is not counted as expanded because nextID
            // only grows by one.
            atom.setAtno(group);
            setID(atom);
            setUnionID(atom, uid);
            expansionAtoms[id] = atom;
        }
        return (nextID > id);
    }

    /**
     * Orders atoms by the child ID each one is still waiting to move to. Two atoms with the same
     * pending ID compare as equal, and a TreeSet keeps only one of them.
     */
    public final Comparator ATOM_EXPANSION_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            int id1 = getID((MolAtom)o1);
            int id2 = getID((MolAtom)o2);
            return expansionIDs[id1]-expansionIDs[id2];
        }
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    };

    private void expandBonds(Molecule mol) throws SupergraphException {
        // expanding atomic bonds ...
        TreeSet set = new TreeSet(ATOM_EXPANSION_COMPARATOR);
        // Collects atoms whose ID still points to a child, which here are the bond-generated atoms
        // that expandAtoms left unresolved.
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (expansionIDs[getID(atom)] != -1 ) {
                set.add(atom);
            }
        }
        while (!set.isEmpty()) {
            MolAtom atom1 = (MolAtom)set.first();
            int id = getID(atom1);
            int eid = expansionIDs[id];
            int group = groups[eid];
            // The child's group encodes the partner atom ID times BONDCODE_BASE plus the bond
            // type. Example: partner 5 and type 2 give 42, and 42 / 8 = 5, 42 % 8 = 2.
            int oid = getBondAtomID(group);
            MolAtom atom2 = expansionAtoms[oid];
            // The bond type is set only once the partner atom has been placed.
            if (atom2 != null) {
                MolBond bond = (MolBond)atom1.getEdgeTo(atom2);
                bond.setType(getBondType(group));
            }
            expansionIDs[id] = -1;
            expansionAtoms[id] = null;
            // Moves the atom to its child ID. If that child was itself marked to step further
            // down, the atom stays in the set and is processed again.
            setID(atom1, eid);
            expansionAtoms[eid] = atom1;
            // Removal happens after setID, but the comparator reads expansionIDs[eid], which is
            // now -1. If another atom also has the pending value -1, the set may remove the wrong
            // entry.
            if (expansionIDs[eid] == -1) {
                set.remove(atom1);
            }
        }
    }

    private void setExpansionIDs(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        // Climbs from id through its ancestors and, for each parent, records the first ID of the
        // group it leads to. The climb stops at the first parent already marked, since everything
        // above it was marked by an earlier hit.
        for (int i = id; pid != -1; i = pid, pid = parentIDs[i]) {
            if (expansionIDs[pid] != -1) {
                break;
            }
            // stepping back to the first ID of the same group
            do {
                i--;
            } while ((parentIDs[i] == pid) && (groups[i] == group));
            expansionIDs[pid] = i + 1;
            group = groups[pid];
        }
        // If the climb stopped at an already-marked parent, that parent's chosen group must match
        // this one. Otherwise the hit atoms belong to mutually exclusive alternatives.
        if ((pid != -1) && (groups[expansionIDs[pid]] != group)) {
            throw new SupergraphException("Incompatible atom set.");
        }
    }

    private void setOriginalStructures(Molecule mol) {
        markush = mol;
        // Works on a clone, so the ring marks, union IDs and helper atoms added later do not alter
        // the caller's molecule. markush keeps the caller's own reference.
        origMol = mol.cloneMolecule();
        origUnion = origMol.getGraphUnion();
        origRgMol = (origMol instanceof RgMolecule) ? (RgMolecule)origMol : null;
        if (origRgMol != null) {
            (new RgroupPathMarker()).markShortestPaths(origRgMol, BASE_RING_PROP);
        }
        for (int i = origUnion.getAtomCount()-1; i >= 0; i--) {
            // Every atom carries its origUnion index as a query property. Clones made later in
            // expansion keep it, which is how each supergraph atom is mapped back to its origin.
            setUnionID(origUnion.getAtom(i), i);
        }
        expansionHelper = new ExpansionHelper(origMol);
    }

    private static void clearQProps(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount()-1; i >= 0; i--) {
            union.getAtom(i).clearQProps();
        }
    }

    private void expand() throws SupergraphException {
        findExpansionOrder();

        parentIDArray = new IntArray();
        groupArray = new IntArray();
        unionIDArray = new IntArray();
        // setting null to be safe
        parentIDs = null;
        groups = null;
        unionIDs = null;

        // Only the root structure is fused into the supergraph. R-group members enter later, as
        // clones taken from origRgMol during expansion.
        Molecule mol = origMol.cloneMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }
        fuse(mol);
        expandAtoms();
        expandBonds();

        parentIDs = parentIDArray.toArray();
        groups = groupArray.toArray();
        unionIDs = unionIDArray.toArray();

        // freeing no more necessary arrays
        parentIDArray = null;
        groupArray = null;
        unionIDArray = null;
    }

    /**
     * Computes the expansion order of the graph union atoms from the
     * expansion sequence given by the expansionHelper.
     * @see ExpansionHelper
     */
    private void findExpansionOrder() throws SupergraphException {
        // order[u] is the stack number for union atom u. Union atoms not in the sequence keep -1,
        // and an expandable atom among them would fail when store() indexes atomStacks[-1].
        int[] sequence = expansionHelper.findExpansionSequence();
        // finding the order map that distributes the atoms into stacks
        order = new int[origUnion.getAtomCount()];
        Arrays.fill(order, -1);
        for (int i = 0; i < sequence.length; i++) {
            order[sequence[i]] = i;
        }
    }

    private void expandAtoms() throws SupergraphException {
        initAtoms();
        ArrayList helperAtomList = new ArrayList();
        addHelperAtoms(helperAtomList);
        // expanding atoms
        for (int i = 0; i < atomStacks.length; i++) {
            while (!atomStacks[i].empty()) {
                MolAtom atom = (MolAtom)atomStacks[i].pop();
                // Checks whether the atom is still in this molecule, since expanding an earlier
                // atom may have removed it.
                if (indexOf(atom) == -1) {
                    continue; // atom got deleted in expansion process of another atom
                }
                if (atom.isLinkNode()) {
                    expandLinkNode(atom, helperAtomList);
                } else if (atom.getAtno() == MolAtom.RGROUP) {
                    expandRgroup(atom, helperAtomList);
                } else if (atom.getAtno() == MolAtom.LIST) {
                    expandAtomList(atom);
                }
            }
        }
        // A null atomStacks also tells store() to stop pushing, so query bonds and atoms stored
        // after this point are not queued.
        atomStacks = null;
        // Helper atoms are removed only after all atoms are expanded, because expandLinkNode walks
        // through them and relies on them to keep R-group ligand order.
        removeHelperAtoms(this, helperAtomList);
    }

    private void initAtoms() {
        int m = 0;
        // computing needed stack count from atom orders
        for (int i = 0; i < order.length; i++) {
            // Stack count is the highest order plus one. If every order is -1 the result is one
            // stack.
            m = Math.max(order[i], m);
        }
        m++;
        atomStacks = new Stack[m];
        for (int i = 0; i < m; i++) {
            atomStacks[i] = new Stack();
        }
        // IDs restart at 0 for each expansion, so the root atoms get IDs 0 to count-1 in atom
        // index order, with parent -1 and group -1.
        nextID = 0;
        // processing atoms
        store();

    }

    /** Storing unique ID to all atoms of the molecule. */
    private void store() {
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            store(atom, -1, -1);
        }
    }

    /**
     * Assigns fresh IDs in sequence and records each atom by ID. The decomposition arrays are not
     * touched, because this variant is used when rebuilding a single product.
     */
    private void store(MoleculeGraph mol) {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            int id = setID(atom);
            expansionAtoms[id] = atom;
        }
    }

    /**
     * Helper atoms receive no ID. They are collected instead so they can be removed later.
     */
    private void store(MoleculeGraph fragment, int pid, int rep, ArrayList helperAtomList) {
        int count = fragment.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = fragment.getAtom(i);
            if (isHelperAtom(atom)) {
                helperAtomList.add(atom);
            } else {
                store(atom, pid, rep);
            }
        }
    }

    /**
     * Inserts the specified atom in the decomposition arrays and, if it is
     * expandable, adds it to the atom stack of its expansion order.
     * @param atom atom to be marked with its unique atom ID.
     * @param pid parent ID.
     * @param group group number.
     */
    private void store(MolAtom atom, int pid, int group) {
        int id = setID(atom);
        // IDs come from nextID in sequence, so setWithExpansion always writes the next slot or
        // overwrites an existing one. Members stored in one call share pid and group, which gives
        // groups the contiguous ID runs that setExpansionIDs and expandAtoms rely on.
        parentIDArray.setWithExpansion(id, pid);
        groupArray.setWithExpansion(id, group);
        int uid = getUnionID(atom);
        unionIDArray.setWithExpansion(id, uid);
        if ((atomStacks != null) && isExpandable(atom)) {
            atomStacks[order[uid]].push(atom);
        }
    }

    /**
     * Expanding a link node by inserting its fragment with every possible
     * repetition count into this structure. For link-node R-groups helper
     * atoms are inserted between the repeated R-group atoms and their
     * ligand order is adjusted.
     */
    private void expandLinkNode(MolAtom atom, ArrayList helperAtomList) throws SupergraphException {
        // Each repetition count in minrep..maxrep becomes its own group under the link node's ID,
        // so different repetition counts are incompatible.
        int minrep = atom.getMinRepetitions();
        int maxrep = atom.getMaxRepetitions();
        int pid = getID(atom);
        int atomIndex = indexOf(atom);
        MolAtom rligand0 = null; // first R-group ligand
        MolAtom rligand1 = null; // second R-group ligand
        // A link node that is itself an R-group atom must have exactly two ligands. These are
        // ordered by atom index so ligand order can be compared while walking the chain.
        if ((atom.getAtno() == MolAtom.RGROUP) && (origRgMol != null)) {
            int count = atom.getBondCount();
            if (count != 2) {
                throw new SupergraphException("Link-node r-group should have exactly 2 ligands.");
            }
            rligand0 = (MolAtom)atom.getLigand(0);
            rligand1 = (MolAtom)atom.getLigand(1);
            if (indexOf(rligand0) > indexOf(rligand1)) {
                MolAtom rligand = rligand0;
                rligand0 = rligand1;
                rligand1 = rligand;
            }
        }

        MolBond[] linkBonds = ExpansionUtil.getLinkBonds(this, atom);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
        // prior to link-fragment insertion temporarily decreasing repetition
        // count of the link node to avoid its expansion
        atom.setMaxRepetitions(1);

        // Removing both outer bonds isolates the repeating unit, so findFrag collects only the
        // fragment that gets repeated.
        removeEdge(outer0Bond);
        removeEdge(outer1Bond);
        
        // detecting link-fragment
        Molecule fragment = new Molecule();
        findFrag(atomIndex, fragment);
        int innerAtomIndex = fragment.indexOf(atom);
        for (int rep = minrep; rep <= maxrep; rep++) {
            // building repeated fragment
            Molecule part = fragment.cloneMolecule();
            MolAtom link0Atom = part.getAtom(innerAtomIndex);
            // outer0Bond is checked for null here but outer1Bond is not, and partOuter0Bond is
            // later added and used even when it could be null.
            MolBond partOuter0Bond = (outer0Bond != null) ? outer0Bond.cloneBond(outer0Atom, link0Atom) : null;
            for (int i = 1; i < rep; i++) {
                Molecule currfrag = fragment.cloneMolecule();
                MolAtom link1Atom = currfrag.getAtom(innerAtomIndex);
                MolBond linkBond = linkerBond.cloneBond(link0Atom, link1Atom);
                // Set sequence 0 marks the linker as an ordinary bond. removeHelperAtoms treats
                // sequence values 1 and 2 as special.
                linkBond.setSetSeq(0);
                part.fuse(currfrag);
                part.add(linkBond);
                link0Atom = link1Atom;
            }
            // storing part atoms
            store(part, pid, rep, helperAtomList);
            MolBond partOuter1Bond = outer1Bond.cloneBond(outer1Atom, link0Atom);
            // merging part
            fuse(part);
            add(partOuter0Bond);
            add(partOuter1Bond);
            // inserting helper atoms for link-node with r-group ligands
            if (rligand0 != null) {
                MolAtom patom = outer0Atom;
                MolBond pbond = partOuter0Bond;
                int pindex = -1;
                MolAtom natom = null; // next atom to walk on
                MolBond nbond = null; // next bond to walk on
                int nindex = -1;
                MolAtom helper = null;
                boolean increasing = (rligand0 == outer0Atom);
                // Walks the chain from outer0Atom to outer1Atom, putting a helper atom into each
                // inner link and flipping the R-group ligand order wherever the walk direction
                // disagrees with index order. This assumes each chain atom has exactly two bonds,
                // as getOtherBond requires.
                for (MolAtom ratom = partOuter0Bond.getOtherAtom(outer0Atom);
                     ratom != outer1Atom; ratom = natom) {
                    nbond = getOtherBond(ratom, patom);
                    natom = nbond.getOtherAtom(ratom); // walking
                    if (natom != outer1Atom) {
                        helper = createHelperAtom();
                        add(helper);
                        helperAtomList.add(helper);
                        splitBond(this, nbond, helper);
                        nindex = indexOf(helper);
                    } else {
                        nindex = indexOf(outer1Atom);
                    }
                    pindex = indexOf(patom);
                    if ((increasing && (pindex > nindex)) ||
                               (!increasing && (pindex < nindex))) {
                        reverseRgroupLigandOrder(ratom);
                    }
                    // patom becomes the helper just inserted. The next bond taken from ratom has
                    // to lead away from it.
                    patom = helper;
                }
            }
        }
    }

    /** expansion of link-node within a specified molecule */
    private void expandLinkNode(Molecule mol, MolAtom atom, int repetitions) throws SupergraphException {
        // Within a product, the selected repetition count is inserted directly and its atoms
        // receive the next IDs through store(part).
        SelectionMolecule part = new SelectionMolecule();
        try {
        ExpansionUtil.insertLinkPart(mol, atom, repetitions, part);
        } catch(IllegalArgumentException e) {
            throw new SupergraphException(e);
        }
        store(part);
    }

    /** Expanding one R-group atom by inserting every member
     * of its Rgroup into this structure. Attachment points of the members
     * are connected to the outer atoms of the R-group atom.
     */
    private void expandRgroup(MolAtom atom, ArrayList helperAtomList) throws SupergraphException {
        // An atom with no bonds, or an R-group number with no definition, is left as it is rather
        // than expanded.
        int rgindex = getRgroupIndex(atom);
        if (rgindex == -1) {
            return; // undefined R-group
        }
        int pid = getID(atom);
        // collecting outer atoms and their bonds for concatenation
        MolAtom[] outerAtoms = ExpansionUtil.getOuterAtoms(this, atom);
        MolBond[] linkBonds = new MolBond[outerAtoms.length];
        for (int i = 0; i < outerAtoms.length; i++) {
            linkBonds[i] = (MolBond)atom.getEdgeTo(outerAtoms[i]);
        }
        // in case of aromatic R-group bond reGenerate aromaticity
        boolean arom = ExpansionUtil.hasAromaticBond(atom);
        // removing R-group atom from this structure
        removeNode(atom);
        // recreating member structures
        int memberCount = origRgMol.getRgroupMemberCount(rgindex);
        for (int i = 0; i < memberCount; i++) {
            Molecule rgroup = origRgMol.getRgroupMember(rgindex, i).cloneMolecule();
            // Every member is aromatized again when the R-group atom had an aromatic bond, so that
            // aromatic connections carry into the member.
            if (arom) {
                ExpansionUtil.aromatize(rgroup, BASE_RING_PROP);
            }
            store(rgroup, pid, i, helperAtomList);
            // converting attachment points into inner atoms for the
            // outer bonds
            MolAtom[] innerAtoms = ExpansionUtil.convertAttachments(rgroup);
            try {
                ExpansionUtil.insertRgroupMember(this, atom, rgroup,
                    innerAtoms, outerAtoms, linkBonds, false, BASE_RING_PROP);
            } catch(IllegalArgumentException e) {
                throw new SupergraphException(e);
            }
        }
    }

    /** Expanding the specified Rgroup */
    private void expandRgroup(Molecule mol, MolAtom atom, int i) throws SupergraphException {
        int rgindex = getRgroupIndex(atom);
        if (rgindex == -1) {
            return; // undefined R-group
        }
        Molecule rgroup = origRgMol.getRgroupMember(rgindex, i).cloneMolecule();
        // in case of aromatic R-group bond reGenerate aromaticity
        if (ExpansionUtil.hasAromaticBond(atom)) {
            ExpansionUtil.aromatize(rgroup, BASE_RING_PROP);
        }
        try {
            ExpansionUtil.insertRgroupMember(mol, atom, rgroup, true, BASE_RING_PROP);
        } catch(IllegalArgumentException e) {
            throw new SupergraphException(e);
        }
        store(rgroup);
    }

    private int getRgroupIndex(MolAtom atom) {
        // origRgMol is not checked for null, so an R-group atom in a molecule that is not an
        // RgMolecule would fail here when it has bonds.
        return ((atom.getEdgeCount() == 0) ? -1 : origRgMol.findRgroupIndex(atom.getRgroup()));
    }

    /**
     * Expanding atom list atoms into multiple atoms.
     * The derived atoms get <i>common</i> parent and <i>own</i> group,
     * which makes them incompatible with each other.
     */
    private void expandAtomList(MolAtom atom) {
        // Each element becomes a clone under the list atom's ID, with the element's atomic number
        // as its group. This makes the alternatives mutually incompatible while keeping the
        // mapping back to the original.
        int pid = getID(atom);
        int uid = getUnionID(atom);
        int[] atnos = atom.getList();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = (MolAtom)atom.clone();
            a[i].setAtno(atnos[i]);
            setUnionID(a[i], uid);
            store(a[i], pid, atnos[i]);
            add(a[i]);
        }
        // Copies every bond of the list atom to each clone before the atom is removed, so all
        // clones keep the same neighbours.
        copyBonds(atom, a);
        // deleting query atom
        removeNode(atom);
    }

    /**
     * Expanding query bonds.
     * The expandable bonds are collected by {@link #initBonds} and only bonds
     * that remain in the supergraph are expanded. After the completion a
     * <code>null</code> bondStack is left.
     * @see #initBonds()
     */
    private void expandBonds() {
        initBonds();
        while (!bondStack.empty()) {
            MolBond bond = (MolBond)bondStack.pop();
            if (indexOf(bond) == -1) {
                continue;
            }
            expandQueryBond(bond);
        }
        bondStack = null;
    }

    private void initBonds() {
        bondStack = new Stack();
        for (int i = getBondCount()-1; i >= 0; i--) {
            MolBond bond = getBond(i);
            if (isExpandable(bond)) {
                bondStack.push(bond);
            }
        }
    }

    private void expandQueryBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        // BOND_TYPES maps a query bond type to the concrete types it allows. One clone of the
        // replaced atom is made for each allowed type.
        int[] types = BOND_TYPES[bond.getType()];
        MolAtom[] a = new MolAtom[types.length];
        // deleting query bond
        removeEdge(bond);
        // may swap the order of atoms to choose the atom to be
        // replaced
        if (!atom2.hasQueryBonds() && (atom1.hasQueryBonds() ||
        (atom1.getEdgeCount() > atom2.getEdgeCount()))) {
            MolAtom atom = atom1;
            atom1 = atom2;
            atom2 = atom;
        }

        int pid = getID(atom1);
        int bid = getID(atom2);
        for (int i = 0; i < a.length; i++) {
            a[i] = (MolAtom)atom1.clone();
            // The group encodes the kept atom's ID and the bond type, so expandBonds can later
            // decode the partner and type from the group.
            store(a[i], pid, getBondCode(bid, types[i]));
            add(a[i]);
        }
        // Cloned bonds that are still query bonds are pushed onto bondStack, so they get expanded
        // in later iterations.
        copyBonds(atom1, a);
        // deleting the replaced atom
        removeNode(atom1);

        for (int i = 0; i < a.length; i++) {
            MolBond bondi = new MolBond(a[i], atom2);
            bondi.setType(types[i]);
            add(bondi);
        }

    }

    /**
     * BONDCODE_BASE is 8, so bond types must be 0..7. Example: ID 3 and type 2 give 26.
     */
    private static int getBondCode(int id, int type) {
        return id*BONDCODE_BASE + type;
    }

    private static int getBondAtomID(int code) {
        return code / BONDCODE_BASE;
    }

    private static int getBondType(int code) {
        return code % BONDCODE_BASE;
    }

    /**
     * Inserting helper atoms into bonds between expandable atoms where
     * at least one of them is an R-group or a link node having the other
     * atom as outer atom, in this structure and in every R-group member.
     * <pre>
     * atom1 - bond - atom2
     * ----->
     * atom1 - bond2 - helper - bond3 - atom2
     * </pre>
     */
    private void addHelperAtoms(ArrayList helperAtomList) throws SupergraphException {
        addHelperAtoms(this, helperAtomList);
        if (origRgMol != null) {
            for (int i = origRgMol.getRgroupCount()-1; i >= 0; i--) {
                for (int j = origRgMol.getRgroupMemberCount(i)-1; j >= 0; j--) {
                    addHelperAtoms(origRgMol.getRgroupMember(i, j), null);
                }
            }
        }
    }

    /**
     * Fails on an R-group atom with more than two ligands. A bond qualifies for a helper only when
     * both ends are expandable and at least one end is an R-group atom or a link node whose outer
     * atom is the other end.
     */
    private void addHelperAtoms(Molecule mol, ArrayList helperAtomList) throws SupergraphException {
        for (int i = mol.getBondCount()-1; i >= 0; i--) {
            MolBond bond = mol.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (!isExpandable(atom1)) {
                continue;
            }
            int atno1 = atom1.getAtno();
            int count1 = atom1.getBondCount();
            if ((atno1 == MolAtom.RGROUP) && (count1 > 2)) {
                throw new SupergraphException("Too many R-group ligands.");
            }

            if (!isExpandable(atom2)) {
                continue;
            }
            int atno2 = atom2.getAtno();
            int count2 = atom2.getBondCount();
            if ((atno2 == MolAtom.RGROUP) && (count2 > 2)) {
                throw new SupergraphException("Too many R-group ligands.");
            }

            // Link data is read before splitBond, because the split changes the ligands and
            // updateLinkNode has to repair the outer atom indexes and repetition counts.
            MolAtom[] link1Atoms = getLinksIncludingLigand(atom1, atom2);
            int minrep1 = atom1.getMinRepetitions();
            int maxrep1 = atom1.getMaxRepetitions();
            MolAtom[] link2Atoms = getLinksIncludingLigand(atom2, atom1);
            int minrep2 = atom2.getMinRepetitions();
            int maxrep2 = atom2.getMaxRepetitions();

            boolean attach1 = ((atno1 == MolAtom.RGROUP) || (link1Atoms != null));
            boolean attach2 = ((atno2 == MolAtom.RGROUP) || (link2Atoms != null));
            // an atom list next to such an atom counts as well
            if (attach1 && (atno2 == MolAtom.LIST)) {
                attach2 = true;
            } else if (attach2 && (atno1 == MolAtom.LIST)) {
                attach1 = true;
            }
            if (attach1 && attach2) {
                MolAtom helper = createHelperAtom();
                mol.add(helper);
                // Ligand order is recorded before the split, while atom1 and atom2 are still
                // directly bonded.
                if ((atno1 == MolAtom.RGROUP) && (count1 > 1)) {
                    // atom1 is R-group with more than one links
                    ExpansionUtil.storeRgroupLigandOrder(mol, atom1, atom2, helper);
                }
                if ((atno2 == MolAtom.RGROUP) && (count2 > 1)) {
                    // atom2 is R-group with more than one links
                    ExpansionUtil.storeRgroupLigandOrder(mol, atom2, atom1, helper);
                }
                splitBond(mol, bond, helper);
                if (link1Atoms != null) {
                    updateLinkNode(atom1, helper, link1Atoms, minrep1, maxrep1);
                }
                if (link2Atoms != null) {
                    updateLinkNode(atom2, helper, link2Atoms, minrep2, maxrep2);
                }


                // Helpers in R-group members are not recorded, because they reach the list only
                // through store() when members are inserted.
                if (helperAtomList != null) {
                    helperAtomList.add(helper);
                }
            }
        }
    }

    /**
     * Removing the helper atoms still in the molecule.
     * The ligands of a helper atom are connected pairwise: every ligand bound
     * with bond set 1 to every ligand bound with bond set 2, using clones of
     * the first bond of the helper atom.
     */
    private void removeHelperAtoms(Molecule mol, ArrayList helperAtomList) {
        // Joins every ligand on bond set 1 to every ligand on bond set 2. Example: two set-1
        // ligands and three set-2 ligands give six new bonds.
        ArrayList list1 = new ArrayList();
        ArrayList list2 = new ArrayList();
        for (int i = helperAtomList.size()-1; i >= 0; i--) {
            MolAtom atom = (MolAtom)helperAtomList.get(i);
            if (mol.indexOf(atom) == -1) {
                continue;
            }
            // collecting neighbors by bond set
            MolBond bond = atom.getBond(0);
            for (int j = atom.getEdgeCount()-1; j >= 0; j--) {
                MolBond bondj = atom.getBond(j);
                MolAtom ligandj = (MolAtom)atom.getLigand(j);
                int set = bondj.getSetSeq();
                if (set == 1) {
                    list1.add(ligandj);
                } else if (set == 2) {
                    list2.add(ligandj);
                } else {
                    // Ligands in other bond sets are only reported, and no bond is made to them.
                    System.err.println("removeHelperAtoms() - panic: illegal bond set: "+set);
                }
            }
            mol.removeNode(atom);
            bond.setSetSeq(0); // resetting set sequence mark for the bond
            int size1 = list1.size();
            int size2 = list2.size();
            MolAtom atom1 = null;
            MolAtom atom2 = null;
            for (int j1 = 0; j1 < size1; j1++) {
                atom1 = (MolAtom)list1.get(j1);
                for (int j2 = 0; j2 < size2; j2++) {
                    atom2 = (MolAtom)list2.get(j2);
                    mol.add(bond.cloneBond(atom1, atom2));
                }
            }
            list1.clear();
            list2.clear();
        }
    }

    /**
     * Getting the outer atoms of a link node if the specified ligand is one
     * of them.
     * @param atom the possible link node
     * @param ligand the ligand to look for
     * @return the two atoms that correspond to outer atoms 0 and 1 of the
     *     link-node, or null if the atom is not a link node or the ligand is
     *     none of its outer atoms.
     */
    private static MolAtom[] getLinksIncludingLigand(MolAtom atom, MolAtom ligand) {
        if (atom.isLinkNode()) {
            MolAtom link1 = (MolAtom)atom.getLigand(atom.getLinkNodeOuterAtom(0));
            MolAtom link2 = (MolAtom)atom.getLigand(atom.getLinkNodeOuterAtom(1));
            if ((link1 == ligand) || (link2 == ligand)) {
                return new MolAtom[] {link1, link2};
            }
        }
        return null;
    }

    /**
     * Updating the outer atoms of a link node after a helper atom was
     * inserted next to it. The missing outer atom is replaced by the helper
     * atom and the repetition counts are restored.
     */
    private static void updateLinkNode(MolAtom atom, MolAtom link, MolAtom[] oldLinks, int minrep, int maxrep) {
        // Outer-atom slots are recomputed from the current ligand positions. The slot whose old
        // atom is no longer bonded takes the helper's index.
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        int linkIndex = -1;
        // looping ligands to recompute outer atom indexes
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            CNode ligand = atom.getLigand(i);
            if (ligand == oldLinks[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if (ligand == oldLinks[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            } else if (ligand == link) {
                linkIndex = i;
            }
        }
        if (atom.getLinkNodeOuterAtom(0) == -1) {
            atom.setLinkNodeOuterAtom(0, linkIndex);
        } else if (atom.getLinkNodeOuterAtom(1) == -1) {
            atom.setLinkNodeOuterAtom(1, linkIndex);
        }
        atom.setMinRepetitions(minrep);
        atom.setMaxRepetitions(maxrep);
    }

    private static MolBond getOtherBond(MolAtom atom, MolAtom ligand) {
        // Assumes atom has exactly two bonds and returns the one that does not lead to ligand.
        return (atom.getLigand(0) != ligand) ? atom.getBond(0) : atom.getBond(1);
    }

    public int getID(int i) {
        return getID(getAtom(i));
    }

    /**
     * Getting if these atoms may be used in the same product.
     * If the corresponding ancestors of these atoms are mutually exclusive,
     * these atoms cannot be used in the same product.
     * @param index1 atom #1 index
     * @param index2 atom #2 index
     * @return true if the atoms may be in the same product, otherwise false.
     */
    public boolean isCompatible(int index1, int index2) {
        return isCompatibleByID(getID(index1), getID(index2));
    }

    /**
     * Climbs from the higher ID, which lies deeper, until the two paths meet. c1 and c2 are the
     * children of the common ancestor on each path, and atoms are compatible only when those
     * children share a group. This relies on every parent ID being lower than its children's. Two
     * root atoms are compatible because both have group -1.
     */
    public boolean isCompatibleByID(int id1, int id2) {
        int r1 = id1;
        int r2 = id2;
        int c1 = r1;
        int c2 = r2;
        // climbing up to the common ancestor
        while (r1 != r2) {
            if (r1 < r2) {
                c2 = r2;
                r2 = parentIDs[r2];
                continue;
            }
            c1 = r1;
            r1 = parentIDs[r1];
        }
        return (groups[c1] == groups[c2]);
    }

    public int getParentID(int i) {
        return getParentIDByID(getID(i));
    }

    public int getParentIDByID(int id) {
        return parentIDs[id];
    }

    /**
     * Getting the group number of the specified atom.
     * @param i atom index.
     * @return group number.
     */
    public int getGroup(int i) {
        return getGroupByID(getID(i));
    }

    public int getGroupByID(int id) {
        return groups[id];
    }


    /**
     * Getting the index of the corresponding atom in the original graph union.
     * @param i atom index.
     * @return original atom index.
     */
    public int getOrigAtomIndex(int i) {
        return getOrigAtomIndexByID(getID(i));
    }

    public int getOrigAtomIndexByID(int id) {
        return unionIDs[id];
    }

    public int getRootAtomIndex(int i) {
        return getRootAtomIndexByID(getID(i));
    }

    public int getRootAtomIndexByID(int id) {
        // Returns the root's atom ID, not an atom index, although main prints it as a 1-based
        // index.
        int r = id;
        int c = r;
        while ((r = parentIDs[r]) != -1) {
            c = r;
        }
        return c;
    }

    /**
     * Getting the original node belonging to the specified supergraph atom.
     */
    private CNode getOrigNode(CNode node) {
        return origUnion.getAtom(unionIDs[getID((MolAtom)node)]);
    }

    /**
     * Getting the original atom belonging to the specified supergraph atom.
     */
    private MolAtom getOrigAtom(MolAtom atom) {
        return origUnion.getAtom(unionIDs[getID(atom)]);
    }

    /**
     * Getting the original atom index belonging to the specified supergraph atom.
     */
    private int getOrigAtomIndex(MolAtom atom) {
        return origUnion.indexOf(getOrigAtom(atom));
    }

    /**
     * Getting the original bond belonging to the specified supergraph bond.
     */
    private MolBond getOrigBond(MolBond bond) {
        return (MolBond)getOrigAtom(bond.getAtom1()).getEdgeTo(getOrigAtom(bond.getAtom2()));
    }

    /**
     * Getting the original Markush composed together as a graph union.
     */
    public MoleculeGraph getOrigUnion() {
        return origUnion;
    }

    /**
     * Getting original parentage of an atom.
     * @param i atom index.
     * @return graph union atom index array from the root ancestor
     *   to the atom itself.
     */
    public int[] getGraphUnionWalk(int i) {
        return getGraphUnionWalkByID(getID(i));
    }

    /**
     * Getting original parentage of an atom ID.
     * @param id atom ID.
     * @return graph union atom index array from the root ancestor
     *   to the atom itself.
     */
    public int[] getGraphUnionWalkByID(int id) {
        // First counts the depth, then fills the array from the end so that index 0 holds the
        // root's union index and the last holds the atom's own.
        int r = id;
        int count = 1;
        while ((r = parentIDs[r]) != -1) {
            count++;
        }
        int[] walk = new int[count];
        r = id;
        do {
            walk[--count] = unionIDs[r];
        } while ((r = parentIDs[r]) != -1);
        return walk;
    }

    private boolean isExpandable(MolAtom atom) {
        return expansionHelper.isExpandable(atom);
    }

    private boolean isExpandable(MolBond bond) {
        return expansionHelper.isExpandable(bond);
    }

    private static void setBondID(MolAtom atom, int id) {
        atom.setQProp(SG_BOND_ATOMID, id);
    }

    private static int getBondID(MolAtom atom) {
        return atom.getQPropAsInt(SG_BOND_ATOMID);
    }

    private static void setUnionID(MolAtom atom, int id) {
        atom.setQProp(SG_UNION_ATOMID, id);
    }

    private static int getUnionID(MolAtom atom) {
        return atom.getQPropAsInt(SG_UNION_ATOMID);
    }

    private int setID(MolAtom atom) {
        atom.setQProp(SG_ATOMID, nextID);
        return nextID++;
    }

    private static void setID(MolAtom atom, int id) {
        atom.setQProp(SG_ATOMID, id);
    }

    private static int getID(MolAtom atom) {
        return atom.getQPropAsInt(SG_ATOMID);
    }

    private static int getRgroupLigandOrder(MolAtom atom) {
        return ExpansionUtil.getRgroupLigandOrder(atom);
    }

    private static void reverseRgroupLigandOrder(MolAtom atom) {
        ExpansionUtil.reverseRgroupLigandOrder(atom);
    }

    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    private static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    private static void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
        ExpansionUtil.splitBond(mol, bond, middle);
    }

    private void copyBonds(MolAtom atom, MolAtom a) {
        copyBonds(atom, new MolAtom[] {a});
    }

    private void copyBonds(MolAtom atom, MolAtom[] a) {
        for (int j = atom.getEdgeCount()-1; j >= 0; j--) {
            MolBond bond = (MolBond)atom.getEdge(j);
            MolAtom ligand = (MolAtom)atom.getLigand(j);
            boolean expandable = isExpandable(bond);
            for (int i = 0; i < a.length; i++) {
                MolBond bondi = bond.cloneBond(a[i], ligand);
                add(bondi);
                if (expandable && (bondStack != null)) {
                    bondStack.push(bondi);
                }
            }
        }
    }

    public int getParity(int i) {
        return origUnion.getParity(getOrigAtomIndex(i));
    }

    public int getLocalParity(int i) {
        return origUnion.getLocalParity(getOrigAtomIndex(i));
    }

    public int getChirality(int i) {
        return origUnion.getChirality(getOrigAtomIndex(i));
    }

    public boolean isAbsStereo() {
        return origMol.isAbsStereo();
    }

    public void setAbsStereo(boolean absStereo) {
        origMol.setAbsStereo(absStereo);
    }

    public void valenceCheck() {
        origMol.valenceCheck();
    }

    public void valenceCheck(Vector v) {
        origMol.valenceCheck(getOrigAtoms(v));
    }

    public void qpropCheck(Vector v) {
        origMol.qpropCheck(getOrigAtoms(v));
    }

    private Vector getOrigAtoms(Vector v) {
        if (v == null) {
            return null;
        }
        int size = v.size();
        Vector w = new Vector(size);
        for (int i = 0; i < size; i++) {
            MolAtom atom = (MolAtom)v.get(i);
            w.add(getOrigAtom(atom));
        }
        return w;
    }

    public int getStereo2(int atomIndex1, int atomIndex2, int atomIndex3, int atomIndex4) {
        return getStereo2ByID(getID(atomIndex1), getID(atomIndex2), getID(atomIndex3), getID(atomIndex4));
    }

    /**
     * Tries each combination of ancestors along the four walks until one forms a bonded chain
     * a1-a2-a3-a4 in origUnion. If none does, it falls back to the atoms' own union indexes.
     */
    public int getStereo2ByID(int id1, int id2, int id3, int id4) {
        int[][] origatoms = new int[4][];
        origatoms[0] = getGraphUnionWalkByID(id1);
        origatoms[1] = getGraphUnionWalkByID(id2);
        origatoms[2] = getGraphUnionWalkByID(id3);
        origatoms[3] = getGraphUnionWalkByID(id4);
        BackTrack bt = new BackTrack(origatoms);
        while (bt.hasMoreElements()) {
            int[] oi = (int[])bt.nextElement();
            if (inDihedral(oi, origatoms)) {
                return origUnion.getStereo2(origatoms[0][oi[0]], origatoms[1][oi[1]],
                origatoms[2][oi[2]], origatoms[3][oi[3]]);
            }
        }
        return origUnion.getStereo2(unionIDs[id1], unionIDs[id2], unionIDs[id3], unionIDs[id4]);
    }

    private boolean inDihedral(int[] oi, int[][] origatoms) {
        int[][] btab = origUnion.getBtab();
        int a1 = origatoms[0][oi[0]];
        int a2 = origatoms[1][oi[1]];
        int a3 = origatoms[2][oi[2]];
        int a4 = origatoms[3][oi[3]];
        // getBtab gives -1 for pairs that are not bonded.
        return ((btab[a1][a2] != -1) && (btab[a2][a3] != -1) &&
                (btab[a3][a4] != -1));
    }

    public int getStereo2(CNode node1, int atomIndex2, int atomIndex3, CNode node4) {
        return origUnion.getStereo2(getOrigNode(node1), getOrigAtomIndex(atomIndex2),
                                    getOrigAtomIndex(atomIndex3), getOrigNode(node4));
    }

    public int getStereo2(MolBond b, CNode node1, CNode node4) {
        return origUnion.getStereo2(getOrigBond(b), getOrigNode(node1),
                                    getOrigNode(node4));
    }

    public int getStereo2(MolBond b, CNode node1, CNode node4, boolean grcheck) {
        return origUnion.getStereo2(getOrigBond(b), getOrigNode(node1),
                                    getOrigNode(node4), grcheck);
    }

    public int getStereo2(MolBond b) {
        return origUnion.getStereo2(getOrigBond(b));
    }

    public boolean canBeCT(int atomIndex1, int atomIndex2) {
        return origUnion.canBeCT(getOrigAtomIndex(atomIndex1),
                                 getOrigAtomIndex(atomIndex2));
    }

    public boolean canBeCT(int atomIndex1, int atomIndex2, boolean grcheck) {
        return origUnion.canBeCT(getOrigAtomIndex(atomIndex1),
                                 getOrigAtomIndex(atomIndex2), grcheck);
    }

    public boolean isRingBond(int idx) {
        return origUnion.isRingBond(origUnion.indexOf(getOrigBond(getBond(idx))));
    }

    /**
     * Copies all data of this molecule to the given object.
     * For a {@link Supergraph} destination the original structures are
     * shared and the arrays of the supergraph decomposition are cloned.
     *
     * @param g the destination object
     */
    public void clonecopy(CGraph g) {
        super.clonecopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            // The original structures are shared with the clone, while the decomposition arrays
            // are copied. markush, expansionHelper and the child tables are not set on the clone.
            s.origMol = origMol;
            s.origUnion = origUnion;

            if (parentIDs != null) {
                s.parentIDs = new int[parentIDs.length];
                s.groups = new int[groups.length];
                s.unionIDs = new int[unionIDs.length];
                System.arraycopy(parentIDs, 0, s.parentIDs, 0, parentIDs.length);
                System.arraycopy(groups, 0, s.groups, 0, groups.length);
                System.arraycopy(unionIDs, 0, s.unionIDs, 0, unionIDs.length);
            } else {
                s.parentIDs = null;
                s.groups = null;
                s.unionIDs = null;
            }
        }
    }

    /**
     * Copies all data of this molecule to the given object without cloning.
     * For a {@link Supergraph} destination the arrays of the supergraph
     * decomposition are shared.
     *
     * @param g the destination object
     */
    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            s.parentIDs = parentIDs;
            s.groups = groups;
            s.unionIDs = unionIDs;
        }
    }

    /**
     * Creates a clone of this <code>Molecule</code> object.
     * Decomposition data of the cloned {@link Supergraph} instance
     * is copied, the original structures are shared.
     *
     * @return a copy of this object
     * @see #clonecopy(CGraph)
     */
    public Molecule cloneMolecule() {
        Supergraph m = new Supergraph();
        clonecopy(m);
        return m;
    }

    /**
     * Creates a new instance of the same implementation that this molecule
     * instance belongs to.
     * @return a new reference to an empty graph instance.
     * @see beldetia.struc.CGraph#newInstance
     */
    public CGraph newInstance() {
        Supergraph m = new Supergraph();
        makeItSimilar(m);
        return m;
    }

    /**
     * Whether the specified atom has ambiguous aromaticity in the original
     * Markush.
     * @param atomIndex Atom index
     *
     * @return true if any atom in its graph union walk has an ambiguous ring
     *  property, otherwise false.
     */
    public boolean isAmbiguousAromaticAtom(int atomIndex) {
        // An atom counts as ambiguous if any ancestor in origUnion carries an AMBIG_RING*
        // property.
        int[] graphUnionWalk = getGraphUnionWalk(atomIndex);
        for (int i=0; i<graphUnionWalk.length; i++) {
            MolAtom ma = getOrigUnion().getAtom(graphUnionWalk[i]);
            Set s = ma.getQPropNameSet();
            if (s != null) {
                Iterator iterator = s.iterator();
                while (iterator.hasNext()) {
                    String name = (String)iterator.next();
                    if (name.startsWith(BASE_RING_PROP)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the specified bond is between ambiguous aromatic atoms
     * of a common ambiguous ring.
     * @param atomIndex1 Atom index #1
     * @param atomIndex2 Atom index #2
     *
     * @return true in case of they are ambiguous aromatic atoms, otherwise false
     */
    public boolean isAmbiguousAromaticBond(int atomIndex1, int atomIndex2) {
        if (!isAmbiguousAromaticAtom(atomIndex1) ||
                !isAmbiguousAromaticAtom(atomIndex2)) {
            return false;
        }
        int[] origConnAtoms = getOrigConnectedAtoms(atomIndex1, atomIndex2);
        if (origConnAtoms == null) {
            return false;
        }
        MolAtom ma1 = origUnion.getAtom(origConnAtoms[0]);
        MolAtom ma2 = origUnion.getAtom(origConnAtoms[1]);
        Set s1 = ma1.getQPropNameSet();
        Set s2 = ma2.getQPropNameSet();
        if (s1 != null && s2 != null) {
            Iterator iterator = s1.iterator();
            while (iterator.hasNext()) {
                String n1 = (String)iterator.next();
                if (n1.startsWith(BASE_RING_PROP)) {
                    if (s2.contains(n1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets the aromaticity logic of the original Markush.
     *
     * @param atomIndex1 Atom #1 of the first bond
     * @param atomIndex2 common atom of the two bonds
     * @param atomIndex3 Atom #2 of the second bond
     *
     * @return Logical aromaticity value:
     * <ul>
     * <li>0: no logic exists.
     * <li>1: the aromaticity of the second bond is independent of the first.
     * <li>2: the two bonds must have the same aromaticity.
     * <li>3: if the first bond is aromatic, the second bond must be aromatic.
     * <li>4: if the first bond is non-aromatic, the second bond must be
     * non-aromatic.
     * </ul>
     */
    public int getLogicalAromaticity(int atomIndex1, int atomIndex2, int atomIndex3) {
        if (!isAmbiguousAromaticBond(atomIndex2, atomIndex3)) {
            return AROM_ORIG;
        }
        MolBond b23 = (MolBond)getAtom(atomIndex2).getEdgeTo(getAtom(atomIndex3));
        // Type 4 is the aromatic bond type. An already-aromatic second bond gives no logic.
        if (b23.getType() == MolBond.AROMATIC) {
            return AROM_ORIG;
        }
        if (!isAmbiguousAromaticBond(atomIndex1, atomIndex2)) {
            return AROM_ANY;
        }
        MolBond b12 = (MolBond)getAtom(atomIndex1).getEdgeTo(getAtom(atomIndex2));
        // SETSEQ_MAX (63) is checked as a set-sequence marker whose meaning is not shown here.
        if ((b12.getType() == MolBond.AROMATIC) && (b12.getSetSeq() != MolBond.SETSEQ_MAX)) {
            return AROM_ANY;
        }
        int[] origConnAtoms12 = getOrigConnectedAtoms(atomIndex1, atomIndex2);
        int[] origConnAtoms23 = getOrigConnectedAtoms(atomIndex2, atomIndex3);
        if ((origConnAtoms12 == null) || (origConnAtoms23 == null)) {
            return AROM_ORIG;
        }
        MolAtom ma1 = origUnion.getAtom(origConnAtoms12[0]);
        MolAtom ma2 = origUnion.getAtom(origConnAtoms12[1]);
        if (ma2 != origUnion.getAtom(origConnAtoms23[0])) {
            return AROM_ORIG;
        }
        MolAtom ma3 = origUnion.getAtom(origConnAtoms23[1]);
        Set m1 = ma1.getQPropNameSet();
        Set m2 = ma2.getQPropNameSet();
        Set m3 = ma3.getQPropNameSet();
        if (m1 == null || m2 == null || m3 == null) {
            return AROM_ORIG;
        }
        // s1 and s2 are the sets of ring properties shared along bond 1-2 and bond 2-3. If they
        // are equal the bonds share aromaticity, and if one contains the other, one direction
        // implies the other.
        HashSet s1 = new HashSet(m1.size());
        HashSet s2 = new HashSet(m2.size());
        s1.addAll(m1);
        s1.retainAll(m2);
        s2.addAll(m2);
        s2.retainAll(m3);
        boolean s1Cs2 = true;
        boolean s2Cs1 = true;
        Iterator iterator = s1.iterator();
        while (iterator.hasNext()) {
            String n1 = (String)iterator.next();
            if (n1.startsWith(BASE_RING_PROP)) {
                if (!s2.contains(n1)) {
                    s1Cs2 = false;
                    break;
                }
            }
        }
        iterator = s2.iterator();
        while (iterator.hasNext()) {
            String n2 = (String)iterator.next();
            if (n2.startsWith(BASE_RING_PROP)) {
                if (!s1.contains(n2)) {
                    s2Cs1 = false;
                    break;
                }
            }
        }
        if (s1Cs2 && s2Cs1) {
            return AROM_SAME;
        } else if (s1Cs2) {
            return AROM_IMPLIES_AROM;
        } else if (s2Cs1) {
            return NONAROM_IMPLIES_NONAROM;
        }

        return AROM_ANY;
    }

    /**
     * Getting the atoms of the original graph union, which are connected
     * and belong to the graph union walks of the specified atoms.
     * @param atomIndex1 Atom #1
     * @param atomIndex2 Atom #2
     * @return null or an int array of the two graph union atom indices
     */
    public int[] getOrigConnectedAtoms(int atomIndex1, int atomIndex2) {
        int[] guw1 = getGraphUnionWalk(atomIndex1);
        int[] guw2 = getGraphUnionWalk(atomIndex2);
        int[][] walks = {guw1, guw2};
        BackTrack bt = new BackTrack(walks);
        while (bt.hasMoreElements()) {
            int[] idx = (int[])bt.nextElement();
            int aa1 = walks[0][idx[0]];
            int aa2 = walks[1][idx[1]];
            if (isConnectedInUnion(aa1, aa2)) {
                return new int[]{aa1, aa2};
            }
        }
        return null;
    }

    private boolean isConnectedInUnion(int index1, int index2) {
        // A link node paired with itself counts as connected, since its repeated copies are bonded
        // to each other.
        if (index1 == index2) {
            if (origUnion.getAtom(index1).isLinkNode()) {
                return true;
            }
        }
        MolAtom ma1 = origUnion.getAtom(index1);
        MolAtom ma2 = origUnion.getAtom(index2);
        return ma1.isBoundTo(ma2);
    }

    /**
     * Whether the specified Molecule is or may be a Markush.
     * This method returns true if the specified molecule is a
     * Supergraph object, has R-groups, atom lists, link nodes or query bonds
     * with more than one bond type.
     * @param m the molecule object to be checked.
     */
    public static boolean isMarkushMolecule(Molecule m) {
        if (m instanceof Supergraph) {
            return true;
        }
        if (m instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)m;
            if (rgm.getRgroupCount() > 0) {
                return true;
            }
        }
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom atom = m.getAtom(i);
            if ((atom.getAtno() == MolAtom.LIST) || atom.isLinkNode()) {
                return true;
            }
        }
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond bond = m.getBond(i);
            int t = bond.getType();
            // A query bond that allows more than one concrete type makes the molecule a Markush.
            if (BOND_TYPES[t].length != 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Standalone method of creating the Supergraph from a Markush structure.
     * @param args args[0] specifies the molecule file or structure string,
     * args[1] specifies the data to be shown in the labels
     *     I: atom ID
     *     P: parent ID
     *     G: group number
     *     R: root atom index (1-based)
     *     O: original atom index (1-based)
     *     W: walk (1-based atom index series in graph union)
     *     S: save structure in molecule + property
     *     A: pre-Markush-aromatize
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(HELP);
            return;
        }
        Molecule mol = ConfigTools.getTargetMolecule(args[0]);
        String opts = (args.length > 1) ? args[1].toUpperCase() : "";
        boolean outputID = opts.indexOf("I") != -1;
        boolean outputParentID = opts.indexOf("P") != -1;
        boolean outputGroup = opts.indexOf("G") != -1;
        boolean outputRootIndex = opts.indexOf("R") != -1;
        boolean outputOrigIndex = opts.indexOf("O") != -1;
        // U is parsed but produces no output.
        boolean outputOrigUnionIndex = opts.indexOf("U") != -1;
        boolean outputWalk = opts.indexOf("W") != -1;
        boolean outputSaveStructure = opts.indexOf("S") != -1;
        boolean markushArom = opts.indexOf("A") != -1;
        if (markushArom) {
            MarkushAromata aromata = new MarkushAromata();
            aromata.aromatize(mol);
            MarkushAromata.saveRingProperties(mol);
        }

        // creating supergraph
        Supergraph graph = new Supergraph(mol);

        // writing the requested data into the atom labels
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = graph.getAtom(i);
            StringBuffer label = new StringBuffer();
            if (outputID) {
                int r = graph.getID(i);
                label.append("I:"+r+" ");
            }
            if (outputParentID) {
                int r = graph.getParentID(i);
                label.append("P:"+r+" ");
            }
            if (outputGroup) {
                int r = graph.getGroup(i);
                label.append("G:"+r+" ");
            }
            if (outputRootIndex) {
                int r = graph.getRootAtomIndex(i);
                // The output is 1-based. getRootAtomIndex returns a root ID, which matches the
                // atom index only for root atoms, since those are numbered in index order.
                label.append("R:"+(r+1)+" ");
            }
            if (outputOrigIndex) {
                int r = graph.getOrigAtomIndex(i);
                label.append("O:"+(r+1)+" ");
            }
            if (outputWalk) {
                int[] w = graph.getGraphUnionWalk(i);
                label.append("W:");
                for (int j = 0; j < w.length; j++) {
                    if (j > 0) {
                        label.append(",");
                    }
                    label.append(w[j]+1);
                }
            }
            atom.setExtraLabel(new String(label));
        }
        MolExporter exporter = new MolExporter(System.out, "mrv");
        exporter.write(outputSaveStructure ? graph.saveStructure() : graph);
        exporter.close();
        if (outputSaveStructure) {
            return;
        }

        System.err.println("Compatibility test:");
        for (int i = 0; i < count; i++) {
            // Prints each pair once, as 1-based atom indexes.
            for (int j = i+1; j < count; j ++) {
                boolean c = graph.isCompatible(i, j);
                String sign = c ? "YES" : " - ";
                System.err.println(""+(i+1)+"-"+(j+1)+"\t"+sign);
            }
        }

    }
}
