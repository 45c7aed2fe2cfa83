package beldetia.sss.search;

import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Handles R-group decomposition.<p>
 *
 * This class extends {@link MolSearch}. The hits of the query are split into
 * the scaffold (the query without the R-group atoms) and the ligands matched
 * at the R-group atoms of the query.
 */
public class RGroupDecomposition extends MolSearch {

    /**
     * One shared license manager instance for the class; lmIndex is checked by LM.call before
     * ligand ids or ligands are computed.
     */
    private static final LicenseManager LM = LicenseManager.get();

    static Class rGroupDecompositionClass;

    /**
     * Registered once when the class loads. The class reference is resolved lazily through
     * classForName, so it is filled on first use.
     */
    private static int lmIndex =
            LM.register(rGroupDecompositionClass != null ? rGroupDecompositionClass : (rGroupDecompositionClass = classForName("beldetia.sss.search.RGroupDecomposition")), "KgH90a46",4 );

    /**
     * Column specified to contain the entire molecules.
     */
    public static final int COL_MOLECULE = 0x01;

    /**
     * Column specified to contain the scaffolds.
     */
    public static final int COL_SCAFFOLD = 0x02;



    /**
     * No header row.
     */
    public static final int HEADER_NONE = 0;

    /**
     * Header row contains R-group atoms.
     */
    public static final int HEADER_RGROUP = 1;

    /**
     * Header row contains mapped any atoms representing R-groups.
     */
    public static final int HEADER_MAP = 2;



    /**
     * The matched ligand has no attachment marking.
     */
    public static final int ATTACHMENT_NONE = 0;

    /**
     * The matched ligand contains the attachment point of the R-group.
     */
    public static final int ATTACHMENT_POINT = 1;

    /**
     * The matched ligand contains a map of the R-group in the attachment point.
     */
    public static final int ATTACHMENT_MAP = 2;

    /**
     * The matched ligand contains a label of the R-group in the attachment point.
     */
    public static final int ATTACHMENT_LABEL = 3;

    /**
     * The attachment bond of the ligand is kept with an any atom in place of the scaffold.
     */
    public static final int ATTACHMENT_ATOM = 4;



    /**
     * Defaults to marking each ligand's attachment point; see the ATTACHMENT_* constants for the
     * other encodings used by findLigands and findLigand.
     */
    private int attachmentType = ATTACHMENT_POINT;

    /**
     * When true and an R-group index occurs on more than one query atom, filter() rejects hits
     * whose ligands at those atoms differ.
     */
    private boolean sameRGroupSameStructure = true;

    // For each query atom: R-group index or zero if not an R-group atom.
    private int[] queryRmap = null;

    // For each query atom: index of the next query atom with the same R-group
    // (or its own index), or null if none of the R-groups in the query occurs more than once.
    private int[] querySameRmap = null;

    // Neighbour atom indices for each query atom.
    private int[][] queryCtab = null;

    // Sorted R-group indices of the query.
    private int[] queryRindices = null;


    /**
     * Created on first use by checkSameRGroupSameStructure and reused afterwards; its query and
     * target are reset for every comparison.
     */
    private MolSearch perfectSearcher = null;

    /**
     * Cache from a hit array to its ligands, filled by the hit filter and read by findLigands.
     * Hashtable keys on array identity, so only the same int[] instance finds its entry. It is
     * cleared whenever the query or target changes.
     */
    private Hashtable hit2ligands = null;


    /**
     * Constructs a new {@link RGroupDecomposition} instance.
     */
    public RGroupDecomposition() {
        // R-group atoms must appear in the hit so that queryRmap and hit can be read side by side,
        // index for index.
        setHitIncludesRNodes(true);
        // Hits that differ only in which equal-looking R-group atom they map are reported
        // separately, so equivalentHits and findFilteredHitIndexes have to collapse them.
        setOrderSensitiveSearch(true);
    }


    public void setAttachmentType(int type) {
        attachmentType = type;
    }

    public void setSameRGroupSameStructure(boolean sameRGroupSameStructure) {
        this.sameRGroupSameStructure = sameRGroupSameStructure;
    }



    /**
     * Adds explicit hydrogens to the molecule.
     *
     * @see #addRGroups
     */
    public static void addHydrogens(Molecule query) {
        // Computes implicit hydrogen counts before hydrogenize turns them into explicit atoms.
        query.valenceCheck();
        query.hydrogenize(true);
    }

    /**
     * Adds R-group atoms to the molecule.
     * Adds a new R-group atom with a unique R-group index for each implicit hydrogen.
     *
     * @see #addHydrogens
     */
    public static void addRGroups(Molecule query) {
        addRGroups(query, 0);
    }


    /**
     * Adds R-group atoms to the molecule.
     * Adds a new R-group atom with a unique R-group index for each implicit hydrogen.
     *
     * @see #addHydrogens
     */
    public static void addRGroups(Molecule query, int bondType) {
        // Implicit hydrogen counts below must be current, because one R-group atom is added for
        // each implicit hydrogen.
        query.valenceCheck();

        // New R-group indices start above the largest one already present, so existing R-groups
        // keep their numbers. For example, with R1 and R3 present, the first new atom gets R4.
        int rgindex = 0;
        for (int i=query.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                rgindex = Math.max(atom.getRgroup(), rgindex);
            }
        }

        // In 2D, the node list is captured before the new atoms are added. Its atoms become the
        // fixed set for partialClean, so only the added R-group atoms are moved.
        Vector atoms = null;
        int dim = query.getDim();
        if (dim == 2) {
            atoms = query.getNodeVector();
        }

        for (int i=query.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = query.getAtom(i);
            // Each new atom gets its own index. An atom with two implicit hydrogens therefore
            // gains two different R-groups, not one R-group twice.
            for (int j=atom.getImplicitHcount()-1; j>=0; j--) {
                MolAtom rgatom = new MolAtom(MolAtom.RGROUP);
                rgatom.setRgroup(++rgindex);
                MolBond rgbond = new MolBond(rgatom, atom);
                rgbond.setType(bondType);
                query.add(rgatom);
                query.add(rgbond);
            }
        }

        if (dim == 2) {
            int[] fixed = getFixed(query, atoms);
            query.partialClean(dim, fixed, null);
        } else{
            query.clean(dim, null);
        }
    }



    /**
     * Sets the query molecule.
     */
    public void setQuery(Molecule mol) {
        super.setQuery(mol);
        // Rebuilds the per-atom R-group tables that every other method indexes by query atom.
        setQueryData();

        // Cached ligands belong to the previous query's atom numbering.
        if (hit2ligands != null) {
            hit2ligands.clear();
        }
    }

    /**
     * Fills queryRmap, queryCtab and queryRindices, plus querySameRmap, which stays null unless
     * some R-group index repeats.
     */
    private void setQueryData() {
        Molecule mol = getQuery();
        int rcount = 0;
        // Starts as null on every call, so a query without repeated R-groups leaves the hit filter
        // off.
        querySameRmap = null;

        queryRmap = new int[mol.getAtomCount()];
        for (int i=0; i<queryRmap.length; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                queryRmap[i] = atom.getRgroup();
                rcount++;
            }
        }
        // Neighbour lists are taken from the query as set here. Later edits to the query object
        // are not reflected.
        queryCtab = mol.getCtab();

        queryRindices = new int[rcount];
        for (int i=0, k=0; i<queryRmap.length; i++) {
            if (queryRmap[i] > 0) {
                queryRindices[k++] = queryRmap[i];
            }
        }
        // queryRindices keeps duplicates. After sorting, a repeated index shows up as two equal
        // neighbours, which is enough to detect repetition.
        Arrays.sort(queryRindices);
        for (int i=1; i<rcount; i++) {
            if (queryRindices[i] == queryRindices[i-1]) {
                querySameRmap = new int[queryRmap.length];
                break;
            }
        }

        // Each R-group atom points to the next atom with the same index, and the last one points
        // to itself. Non-R atoms point to themselves. For example, R1 on atoms 2, 5 and 9 gives
        // 2→5, 5→9, 9→9.
        if (querySameRmap != null) {
            for (int i=0; i<queryRmap.length; i++) {
                querySameRmap[i] = i;
                if (queryRmap[i] != 0) {
                    for (int j=i+1; j<queryRmap.length; j++) {
                        if (queryRmap[i] == queryRmap[j]) {
                            querySameRmap[i] = j;
                            break;
                        }
                    }
                }
            }
        }
    }



    /**
     * Sets the target molecule.
     */
    public void setTarget(Molecule mol) {
        super.setTarget(mol);

        // Cached ligands were cut from the previous target.
        if (hit2ligands != null) {
            hit2ligands.clear();
        }
    }


    protected boolean hasHitFilter() {
        return sameRGroupSameStructure && querySameRmap != null;
    }


    /**
     * If {@code sameRGroupSameStructure} is true and an R-group occurs more than
     * once in the query, this checks if the same R-groups have the same structure.
     *
     * @param hit a valid matching or {@code null}.
     * @return {@code true} if hit satisfies this filtering criteria.
     * @throws SearchException if the search fails unexpectedly.
     */
    protected boolean filter(int[] hit) throws SearchException {
        // A null hit passes unchanged, and no filtering cost is paid when the option is off or no
        // R-group repeats.
        if (!hasHitFilter() || hit == null) return true;

        return checkSameRGroupSameStructure(hit);
    }

    /**
     * Each R-group atom's ligand is compared with every later ligand of the same R-group,
     * following the querySameRmap chain. Non-R atoms map to themselves, so the inner loop does not
     * run for them.
     */
    private boolean checkSameRGroupSameStructure(int[] hit) throws SearchException {
        // All ligands of the hit are cut once here and cached below, so findLigands does not cut
        // them again for an accepted hit.
        Molecule[] ligands = findLigands(hit);
        for (int i=0; i<ligands.length; i++) {
            boolean qset = false;
            for (int j=i; querySameRmap[j]!=j; ) {
                j = querySameRmap[j];
                // The same fragment object counts as equal without searching. This also covers
                // unmatched R-groups that share one fragment instance.
                if (ligands[i] != ligands[j]) {
                    if (!qset) {
                        if (perfectSearcher == null) {
                            perfectSearcher = new MolSearch();
                            perfectSearcher.setSearchType(5);
                        }
                        // The query is set only once per chain, and only when some fragment in the
                        // chain differs.
                        perfectSearcher.setQuery(ligands[i]);
                        qset = true;
                    }
                    perfectSearcher.setTarget(ligands[j]);
                    if (!perfectSearcher.isMatching()) {
                        return false;
                    }
                }
            }
        }

        // Only accepted hits are cached; a rejected hit returns before reaching this point.
        if (hit2ligands == null) {
            hit2ligands = new Hashtable();
        }
        hit2ligands.put(hit, ligands);

        return true;
    }



    /**
     * Returns an array of ligand identifiers for each target molecule atom.
     * Scaffold atoms are identified with {@code -1}, atoms not belonging to any
     * R-group ligand with {@code -2}. Atoms of a ligand are identified by the
     * query atom index of the R-group atom matched to it.
     *
     * <p>{@link RGroupDecomposition#getTargetRMap} and
     * {@link RGroupDecomposition#getTargetRMapString} return the R-group index
     * from the ligand identifier.</p>
     *
     * @param hit a valid matching.
     * @return ligand identifiers for each target atom or {@code null}
     * if {@code hit} is null.
     */
    public int[] findLigandIds(int[] hit) {
        // The license call comes after the null check, so a null hit is never counted.
        if (hit == null) return null;
        LM.call(lmIndex);

        Molecule target = getTarget();
        // Union-find over target atoms: each entry holds its parent, and a root points to itself.
        int[] ligandIds = new int[target.getAtomCount()];
        for (int i=0; i<ligandIds.length; i++) {
            ligandIds[i] = i;
        }

        // Atoms matched by scaffold query atoms are marked -1 and never join a component.
        for (int i=0; i<hit.length; i++) {
            if (hit[i] >= 0 && queryRmap[i] == 0) {
                ligandIds[hit[i]] = -1;
            }
        }
        // Each bond between two non-scaffold atoms merges their components. The smaller index
        // always becomes the root, so roots are always lower than their members.
        for (int i=target.getBondCount()-1; i>=0; i--) {
            MolBond bond = target.getBond(i);
            int a1 = target.indexOf(bond.getAtom1());
            int a2 = target.indexOf(bond.getAtom2());
            if (ligandIds[a1] != -1 && ligandIds[a2] != -1) {
                if (ligandIds[a1] != ligandIds[a2]) {
                    while (ligandIds[a1] != a1){
                        a1 = ligandIds[a1];
                    }
                    while (ligandIds[a2] != a2){
                        a2 = ligandIds[a2];
                    }
                    if (a1 > a2) {
                        ligandIds[a1] = a2;
                    } else {
                        ligandIds[a2] = a1;
                    }
                }
            }
        }

        // The root of the component holding the atom matched by R-group query atom i is tagged
        // -5-i. An index below -4 can never clash with -1 or -2. If two R-group atoms land in one
        // component, the lowest i wins, because only an untagged root is retagged.
        for (int i=0; i<hit.length; i++) {
            if (hit[i] >= 0 && queryRmap[i] != 0) {
                int t = hit[i];
                while (ligandIds[t] >= 0 && ligandIds[t] != t) {
                    t = ligandIds[t];
                }
                if (ligandIds[t] == t) ligandIds[t] = -5 - i;
            }
        }

        // Going from high to low index resolves members before their root, which has the lower
        // index, is overwritten with its final id. Overwriting the root first would break the
        // parent chain.
        for (int i=ligandIds.length-1; i>=0; i--) {
            if (ligandIds[i] != -1) {
                int t = i;
                while (ligandIds[t] >= 0 && ligandIds[t] != t) {
                    t = ligandIds[t];
                }
                // Decodes the tag back to the query atom index: a tag of -8 gives -5-(-8) = 3. A
                // component with no tag gets -2.
                ligandIds[i] = (ligandIds[t] == t) ? -2 : (-5 - ligandIds[t]);
            }
        }

        return ligandIds;
    }



    /**
     * Returns the array of ligand identifier arrays for each matching.
     *
     * @see #findLigandIds
     */
    public int[][] findAllLigandIds(int[][] hits) {
        // Each hit is resolved independently; a null element yields a null row.
        if (hits == null) return null;
        int[][] allLigandIds = new int[hits.length][];

        for (int i=0; i<hits.length; i++) {
            allLigandIds[i] = findLigandIds(hits[i]);
        }
        return allLigandIds;
    }



    /**
     * Returns the ligands of the specified matching.
     * The returned array contains an element for each query atom:
     * <ul>
     * <li>the scaffold fragment of the target for query atoms that are not
     * R-group atoms and</li>
     * <li>the ligand fragment matched at the R-group atom otherwise
     * (a single atom fragment for unmatched R-group atoms).</li>
     * </ul>
     *
     * @param hit a valid matching.
     * @return the ligands of the specified matching or {@code null} if hit is null.
     */
    public Molecule[] findLigands(int[] hit) {
        if (hit == null) return null;

        // Hits accepted by filter() return their cached ligands. The result is the same array
        // instance, so edits to it affect later calls.
        if (hit2ligands != null) {
            Molecule[] ligands = (Molecule[])hit2ligands.get(hit);
            if (ligands != null) return ligands;
        }

        LM.call(lmIndex);
        // The cut is made on a clone, so the target keeps all its bonds.
        Molecule mol = (Molecule)getTarget().clone();

        // Bonds are cut before convertToFrags, so each fragment is one side of a cut. Unmatched
        // query atoms (hit < 0) contribute nothing.
        for (int i=0; i<queryRmap.length; i++) {
            if (hit[i] >= 0) {
                if (queryRmap[i] != 0) {
                    processAttachment(mol, hit, i);
                } else {
                    processScaffold(mol, hit, i);
                }
            }
        }

        int dim = mol.getDim();
        mol.getAtomCount();
        // Captured before convertToFrags so hit indices still address atoms. Each atom's parent
        // afterwards is its fragment.
        Vector atoms = mol.getNodeVector();
        Molecule[] mols = mol.convertToFrags();

        Molecule[] fragments = new Molecule[hit.length];

        // Every scaffold query atom shares this one fragment object. It stays null when no
        // scaffold atom is matched.
        Molecule scaffold = null;
        for (int i=0; i<queryRmap.length; i++) {
            if (queryRmap[i] == 0 && hit[i] >= 0) {
                MolAtom atom = (MolAtom)atoms.get(hit[i]);
                scaffold = (Molecule)atom.getParent();
                break;
            }
        }

        for (int i=0; i<queryRmap.length; i++) {
            if (queryRmap[i] != 0) {
                // An unmatched R-group atom, meaning an implicit hydrogen in the target, is shown
                // as a lone hydrogen fragment.
                MolAtom atom = (hit[i] >= 0) ? ((MolAtom)atoms.get(hit[i])) : new MolAtom(1);

                if (hit[i] >= 0) {
                    fragments[i] = (Molecule)atom.getParent();
                } else {
                    fragments[i] = new Molecule();
                    fragments[i].setDim(dim);
                    fragments[i].add(atom);
                    if (attachmentType == ATTACHMENT_ATOM) {
                        MolAtom anyAtom = new MolAtom(MolAtom.ANY);
                        MolBond attachmentBond = new MolBond(atom, anyAtom);
                        fragments[i].add(anyAtom);
                        fragments[i].add(attachmentBond);
                        if (dim != 0) {
                            fragments[i].clean(dim, null);
                        }
                    }
                }


                switch (attachmentType) {
                case ATTACHMENT_POINT:
                    // A fragment already carrying an attachment, for example a ring ligand reached
                    // from two R-group atoms, gets the second point as 2.
                    int attach = 1;
                    for (int j=fragments[i].getAtomCount()-1; j>=0; j--) {
                        if (fragments[i].getAtom(j).getAttach() != 0) {
                            attach = 2;
                            break;
                        }
                    }
                    atom.setAttach(attach);
                    break;
                case ATTACHMENT_MAP:
                    atom.setAtomMap(queryRmap[i]);
                    break;
                case ATTACHMENT_LABEL:
                    atom.setExtraLabel(""+queryRmap[i]);
                    break;
                }

            } else {
                fragments[i] = scaffold;
            }
        }

        // Only with ATTACHMENT_ATOM are new atoms added. The 2D layout keeps the original atoms
        // fixed and places just the added any atoms.
        if (attachmentType == ATTACHMENT_ATOM && dim != 0) {
            for (int i=0; i<mols.length; i++) {
                if (dim == 2) {
                    atoms.clear();
                    for (int j=mols[i].getAtomCount()-1; j>=0; j--) {
                        MolAtom atom = mols[i].getAtom(j);
                        if (atom.getAtno() != MolAtom.ANY) {
                            atoms.add(atom);
                        }
                    }
                    int[] fixed = getFixed(mols[i], atoms);
                    mols[i].partialClean(dim, fixed, null);
                } else {
                    mols[i].clean(dim, null);
                }
            }
        }

        return fragments;
    }


    /**
     * Cuts the bonds between an R-group atom's match and the matches of its query neighbours. With
     * ATTACHMENT_ATOM, a copy of each cut bond to a new any atom stays on the ligand side.
     */
    private void processAttachment(Molecule mol, int[] hit, int index) {
        MolAtom attachmentAtom = mol.getAtom(hit[index]);
        int[] neighbours = queryCtab[index];
        for (int j=0; j<neighbours.length; j++) {
            int n = neighbours[j];
            if (hit[n] >= 0) {
                MolBond bond = getBond(mol, attachmentAtom, mol.getAtom(hit[n]));
                if (bond != null) {
                    mol.removeEdge(bond);
                    if (attachmentType == ATTACHMENT_ATOM) {
                        MolAtom anyAtom = new MolAtom(MolAtom.ANY);
                        MolBond attachmentBond = bond.cloneBond(attachmentAtom, anyAtom);
                        mol.add(anyAtom);
                        mol.add(attachmentBond);
                    }
                }
            }
        }
    }

    /**
     * Keeps only the bonds of a scaffold atom that correspond to query bonds. Every other bond
     * leading into a ligand is removed.
     */
    private void processScaffold(Molecule mol, int[] hit, int index) {
        MolAtom attachmentAtom = mol.getAtom(hit[index]);
        int[] neighbours = queryCtab[index];
        ArrayList bonds = new ArrayList();
        for (int j=0; j<neighbours.length; j++) {
            int n = neighbours[j];
            if (hit[n] >= 0) {
                MolBond bond = getBond(mol, attachmentAtom, mol.getAtom(hit[n]));
                if (bond != null) {
                    bonds.add(bond);
                }
            }
        }
        for (int j=attachmentAtom.getEdgeCount()-1; j>=0; j--) {
            MolBond bond = (MolBond)attachmentAtom.getEdge(j);
            if (!bonds.contains(bond)) {
                mol.removeEdge(bond);
            }
        }
    }

    public Molecule[][] findAllLigands(int[][] hits) {
        if (hits == null) return null;
        Molecule[][] allLigands = new Molecule[hits.length][];

        for (int i=0; i<hits.length; i++) {
            allLigands[i] = findLigands(hits[i]);
        }
        return allLigands;
    }



    /**
     * Constructs the ligand molecule associated with the ligand id on the given hit.
     *
     * @param ligandIds the result of the {@link #findLigandIds}.
     * @param hit a valid matching.
     * @param ligandId a ligand identifier, returned by {@code findLigandIds}.
     * @return the ligand molecule.
     */
    public Molecule findLigand(int ligandId, int[] hit, int[] ligandIds) {
        // A non-negative id that belongs to a scaffold query atom names no ligand. The R-group
        // check uses that same index in queryRmap.
        if (ligandId >= 0 && queryRmap[ligandId] == 0) return null;
        // An atom outside every ligand forms no ligand of its own.
        if (ligandId == -2) return new Molecule();

        Molecule mol = (Molecule)getTarget().clone();

        ArrayList v = new ArrayList(ligandIds.length);
        for (int i=0; i<ligandIds.length; i++) {
            if (ligandIds[i] != ligandId) {
                v.add(mol.getAtom(i));
            }
        }

        // No atom carries this id, so the result is empty.
        if (v.size() == ligandIds.length) {
            return new Molecule();
        }


        // Only ligands are marked; the scaffold (-1) comes back as plain atoms.
        if (ligandId != -1) {
            boolean attach1 = true;
            for (int i=0; i<hit.length; i++) {
                if (queryRmap[i] != 0 && hit[i] >= 0 && ligandIds[hit[i]] == ligandId) {
                    MolAtom atom = mol.getAtom(hit[i]);
                    switch (attachmentType) {
                    case ATTACHMENT_POINT:
                        // The first matched R-group atom in query order gets point 1, and any
                        // further ones on the same ligand get 2.
                        if (attach1) {
                            atom.setAttach(1);
                            attach1 = false;
                        } else {
                            atom.setAttach(2);
                        }
                        break;
                    case ATTACHMENT_MAP:
                        atom.setAtomMap(queryRmap[i]);
                        break;
                    case ATTACHMENT_LABEL:
                        atom.setExtraLabel(""+queryRmap[i]);
                        break;
                    case ATTACHMENT_ATOM:
                        processAttachment(mol, hit, i);
                        break;
                    }
                }
            }
        }

        // Removed from the end so that earlier list entries stay valid; v holds atom objects, not
        // indices.
        for (int i=v.size()-1; i>=0; i--) {
            mol.removeNode((CNode)v.get(i));
        }

        return mol;
    }



    /**
     * Returns the ligand identifiers of the {@code rindex}-th R-group.
     *
     * @param rindex the R-group index in the query molecule (0 for scaffold).
     * @param hit a valid matching, a result of a substructure search algorithm.
     * @param ligandIds the result of the {@link #findLigandIds}.
     * @return an array of ligand identifiers for the specified R-group.
     *
     * @see #getLigandId
     */
    public int[] getLigandIds(int rindex, int[] hit, int[] ligandIds) {
        // Several query atoms can share an R-group index, so duplicate ids are collapsed.
        IntVector v = new IntVector(queryRmap.length);

        for (int i=0; i<queryRmap.length; i++) {
            if (queryRmap[i] == rindex && hit[i] >= 0) {
                int id = ligandIds[hit[i]];
                if (!v.contains(id)) {
                    v.addElement(id);
                }
            }
        }

        return v.toArray();
    }


    /**
     * Returns the ligand identifier of the {@code rindex}-th R-group.
     *
     * @param rindex the R-group index in the query molecule (0 gives {@code -1}).
     * @param hit a valid matching, a result of a substructure search algorithm.
     * @param ligandIds the result of the {@link #findLigandIds}.
     * @return the ligand identifier for the specified R-group or {@code -2} if not matched.
     *
     * @see #getLigandIds
     */
    public int getLigandId(int rindex, int[] hit, int[] ligandIds) {
        // 0 stands for the scaffold, whose id is always -1.
        if (rindex == 0) return -1;

        for (int i=0; i<queryRmap.length; i++) {
            if (queryRmap[i] == rindex && hit[i] >= 0) {
                return ligandIds[hit[i]];
            }
        }

        return -2;
    }


    /**
     * Maps atom objects to their current indices in mol, in list order.
     */
    private static int[] getFixed(Molecule mol, List atoms) {
        int[] fixed = new int[atoms.size()];
        for (int j=0; j<fixed.length; j++) {
            fixed[j] = mol.indexOf((MolAtom)atoms.get(j));
        }
        return fixed;
    }

    private static MolBond getBond(Molecule mol, MolAtom atom1, MolAtom atom2) {
        for (int i=atom1.getEdgeCount()-1; i>=0; i--) {
            if (atom1.getLigand(i) == atom2) {
                return (MolBond)atom1.getEdge(i);
            }
        }
        return null;
    }



    /**
     * Generates from the given ligand id table the similar table with
     * corresponding R-group indexes replacing ligand ids.
     * Scaffold atoms get {@code 0},
     * {@code -1} represents an atom not belonging to any ligand.
     *
     * @param ligandIds the result of the {@link #findLigandIds}.
     * @return the target R-group map.
     *
     * @see #getTargetRMapString
     */
    public int[] getTargetRMap(int[] ligandIds) {
        int[] map = new int[ligandIds.length];
        for (int i=0; i<ligandIds.length; i++) {
            int id = ligandIds[i];
            // Non-negative ids are query atom indices, so queryRmap turns them into R-group
            // indices.
            switch (id) {
            case -2:
                map[i] = -1;
                break;
            case -1:
                map[i] = 0;
                break;
            default:
                map[i] = queryRmap[id];
            }
        }
        return map;
    }

    /**
     * Generates the semicolon separated list of R-group indexes suitable for
     * the Mol property block, one for each target atom.
     * Scaffold atoms get {@code 0},
     * {@code -} represents an atom not belonging to any ligand.
     *
     * @param ligandIds the result of the {@link #findLigandIds}.
     * @return the map string.
     *
     * @see #getTargetRMap
     */
    public String getTargetRMapString(int[] ligandIds) {
        StringBuffer b = new StringBuffer();
        for (int i=0; i<ligandIds.length; i++) {
            if (i > 0) b.append(';');
            int id = ligandIds[i];
            switch (id) {
            case -2:
                b.append('-');
                break;
            case -1:
                b.append('0');
                break;
            default:
                b.append(queryRmap[id]);
                break;
            }
        }
        return new String(b);
    }


    /**
     * Returns the map of the R-group atoms of the query.
     * 0 for each non-R-group atoms and
     * the R-group index for each R-group atom.
     * The array may contain non-continuous values. (See {@link #getQueryRMapString})
     *
     * @return the R-group map of the query.
     */
    public int[] getQueryRMap() {
        int[] map = new int[queryRmap.length];
        System.arraycopy(queryRmap, 0, map, 0, queryRmap.length);
        return map;
    }

    /**
     * Returns the semicolon separated list of the R-groups for each atom of the query.
     * 0 for the non R-group atoms and
     * the R-group index for each R-group atom.
     * The list may contain non-continuous values.
     *
     * @return the map string for Molfile property block.
     */
    public String getQueryRMapString() {
        StringBuffer b = new StringBuffer();
        for (int i=0; i<queryRmap.length; i++) {
            if (i > 0) b.append(';');
            b.append(queryRmap[i]);
        }
        return new String(b);
    }


    /**
     * Generates R-group map for a ligand with the same R-group index for each atom
     * (0 for any atoms).
     *
     * @param rmap the R-group index of ligand atoms.
     * @return the map string for Molfile property block.
     */
    public static String getUniformRMapString(int rmap, Molecule mol) {
        StringBuffer b = new StringBuffer();
        int n = mol.getAtomCount();
        for (int i=0; i<n; i++) {
            if (i > 0) b.append(';');
            if (mol.getAtom(i).getAtno() == MolAtom.ANY) {
                b.append(0);
            } else {
                b.append(rmap);
            }
        }
        return new String(b);
    }




    /**
     * Returns the indexes of the hits that generate unique ligand table rows.
     *
     * @see #findFilteredHitIndexes(int[][], int[][])
     * @see #filter
     * @see #equivalentHits
     */
    public int[] findFilteredHitIndexes(int[][] hits) {
        // Ligand ids are computed once per hit and reused for every pairwise comparison.
        int[][] ligandIdArrays = findAllLigandIds(hits);
        return findFilteredHitIndexes(hits, ligandIdArrays);
    }

    /**
     * Returns the indexes of the hits that generate unique ligand table rows.
     *
     * @see #filter
     * @see #equivalentHits
     */
    public int[] findFilteredHitIndexes(int[][] hits, int[][] ligandIdArrays) {
        if (hits == null) return null;

        IntVector selected = new IntVector(hits.length);

        for (int i=0; i<hits.length; i++) {
            boolean unique = true;

            // A hit is kept only if it is not equivalent to any hit already kept. The first of
            // each equivalence class wins, so input order decides which index survives.
            for (int j=selected.size()-1; j>=0; j--) {
                int k = selected.elementAt(j);
                if (equivalentHits(hits[i], ligandIdArrays[i], hits[k], ligandIdArrays[k])) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                selected.addElement(i);
            }
        }

        return selected.toArray();
    }



    /**
     * Returns the elements of the array at the given indexes.
     *
     * @see #findFilteredHitIndexes
     * @see #equivalentHits
     */
    public static int[][] filter(int[][] array, int[] indexes) {
        int[][] result = new int[indexes.length][];
        for (int i=0; i<result.length; i++) {
            result[i] = array[indexes[i]];
        }
        return result;
    }




    /**
     * Generates the ligand table from matchings.
     *
     * @param headerType HEADER_NONE, HEADER_RGROUP or HEADER_MAP.
     * @param addCols the bits specify additional columns of the table.
     *        bit string starts with the smallest (rightmost) bit as follows:
     *        1. molecule column
     *        2. scaffold column
     * @return the ligand table as a two dimensional array of Molecule instances.
     */
    public Molecule[][] getLigandTable(int[][] hits, int headerType, int addCols, String dmapProp) {
        if (hits == null) return null;
        int[][] ligandIdArrays = findAllLigandIds(hits);
        return getLigandTable(hits, ligandIdArrays, headerType, addCols, dmapProp);
    }

    /**
     * Generates the ligand table from matchings.
     *
     * @param headerType HEADER_NONE, HEADER_RGROUP or HEADER_MAP.
     * @param addCols the bits specify additional columns of the table.
     *        bit string starts with the smallest (rightmost) bit as follows:
     *        1. molecule column
     *        2. scaffold column
     * @return the ligand table as a two dimensional array of Molecule instances.
     */
    public Molecule[][] getLigandTable(int[][] hits, int[][] ligandIdArrays, int headerType, int addCols, String dmapProp) {
        if (hits == null) return null;
        // The header, when requested, takes row 0 and shifts the hit rows down by one.
        int n = (headerType == HEADER_NONE) ? hits.length : hits.length + 1;
        Molecule[][] ligandTable = new Molecule[n][];

        int k = 0;
        if (headerType != HEADER_NONE) {
            ligandTable[k++] = getLigandTableHeader(headerType, addCols, dmapProp);
        }

        for (int i=0; i<hits.length; i++) {
            ligandTable[k++] = getLigandTableRow(hits[i], ligandIdArrays[i], addCols, dmapProp);
        }

        return ligandTable;
    }


    /**
     * Returns the header row of the ligand table: the optional query and scaffold
     * columns followed by a molecule for each R-group in ascending order.
     *
     * @param headerType HEADER_NONE, HEADER_RGROUP or HEADER_MAP.
     * @param addCols selected columns of the ligand table.
     * @return the array of molecules.
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols, String dmapProp) {
        // Columns: the optional molecule, the optional scaffold, then one per entry of
        // queryRindices. A repeated R-group index repeats its column.
        int n = queryRindices.length;
        if ((addCols & COL_MOLECULE) != 0) n++;
        if ((addCols & COL_SCAFFOLD) != 0) n++;
        Molecule[] header = new Molecule[n];

        Molecule query = null;
        // The scaffold is cut from this clone, so it is taken before HEADER_MAP rewrites the
        // R-group atoms in the query.
        if (addCols != 0) {
            query = (Molecule)(getQuery().clone());
        }

        Molecule scaffold = null;
        if ((addCols & COL_SCAFFOLD) != 0) {
            scaffold = (Molecule)query.clone();
            for (int i=scaffold.getAtomCount()-1; i>=0; i--) {
                MolAtom atom = scaffold.getAtom(i);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    scaffold.removeNode(atom);
                }
            }
            if (dmapProp != null) {
                scaffold.setProperty(dmapProp, getUniformRMapString(0, scaffold));
            }
        }

        if ((addCols & COL_MOLECULE) != 0) {
            if (headerType == HEADER_MAP) {
                for (int i=query.getAtomCount()-1; i>=0; i--) {
                    MolAtom atom = query.getAtom(i);
                    if (atom.getAtno() == MolAtom.RGROUP) {
                        atom.setAtomMap(atom.getRgroup());
                        atom.setAtno(MolAtom.ANY);
                    }
                }
            }
            if (dmapProp != null) {
                query.setProperty(dmapProp, getQueryRMapString());
            }
        }

        int k = 0;
        if ((addCols & COL_MOLECULE) != 0) {
            header[k++] = query;
        }
        if ((addCols & COL_SCAFFOLD) != 0) {
            header[k++] = scaffold;
        }
        for (int i=0; i<queryRindices.length; i++) {
            MolAtom rgatom = null;
            if (headerType == HEADER_MAP) {
                rgatom = new MolAtom(MolAtom.ANY);
                rgatom.setAtomMap(queryRindices[i]);
            } else {
                rgatom = new MolAtom(MolAtom.RGROUP);
                rgatom.setRgroup(queryRindices[i]);
            }
            Molecule rgmol = new Molecule();
            rgmol.add(rgatom);
            if (dmapProp != null) {
                rgmol.setProperty(dmapProp, ""+queryRindices[i]);
            }
            header[k++] = rgmol;
        }

        return header;
    }



    /**
     * Returns the row of the array.
     *
     * @param addCols selected columns of the ligand table.
     * @return the ligand array of a match.
     */
    public Molecule[] getLigandTableRow(int[] hit, int addCols, String dmapProp) {
        if (hit == null) return null;
        int[] ligandIds = findLigandIds(hit);
        return getLigandTableRow(hit, ligandIds, addCols, dmapProp);
    }


    /**
     * Returns the row of the array.
     *
     * @param addCols selected columns of the ligand table.
     * @return the ligand array of a match.
     */
    public Molecule[] getLigandTableRow(int[] hit, int[] ligandIds, int addCols, String dmapProp) {
        if (hit == null) return null;

        int n = 0;
        if ((addCols & COL_MOLECULE) != 0) n++;
        if ((addCols & COL_SCAFFOLD) != 0) n++;
        // Ligand columns start at offset n, after the optional columns.
        Molecule[] row = new Molecule[queryRindices.length+n];

        int k = 0;
        if ((addCols & COL_MOLECULE) != 0) {
            Molecule target = (Molecule)(getTarget().clone());
            if (dmapProp != null) {
                String dmap = getTargetRMapString(ligandIds);
                target.setProperty(dmapProp, dmap);
            }
            row[k++] = target;
        }

        Molecule[] ligands = findLigands(hit);
        for (int i=0; i<ligands.length; i++) {
            if (queryRmap[i] != 0) {
                // The dmap index comes from the R-group atom that owns the ligand component, which
                // can differ from atom i when one component serves several R-group atoms.
                int rootRindex = (hit[i] >= 0) ? queryRmap[ligandIds[hit[i]]] : queryRmap[i];
                for (int j=0; j<queryRindices.length; j++) {
                    if (rootRindex == queryRindices[j] && dmapProp != null) {
                        String dmap = getUniformRMapString(rootRindex, ligands[i]);
                        ligands[i].setProperty(dmapProp, dmap);
                    }
                    // Each ligand fills the first empty column with its R-group index. Because
                    // queryRindices is sorted with duplicates, repeated R-groups fill their
                    // columns in query order.
                    if (queryRmap[i] == queryRindices[j] && row[j+n] == null) {
                        row[j+n] = ligands[i];
                        break;
                    }
                }
            } else if ((addCols & COL_SCAFFOLD) != 0 && row[k] == null) {
                if (dmapProp != null) {
                    String dmap = getUniformRMapString(0, ligands[i]);
                    ligands[i].setProperty(dmapProp, dmap);
                }
                row[k] = ligands[i];
            }
        }

        return row;
    }


    /**
     * Returns true if the given two hits results the same ligand table row.
     *
     * @see #findFilteredHitIndexes
     */
    public boolean equivalentHits(int[] hit1, int[] hit2) {
        return equivalentHits(hit1, findLigandIds(hit1),
                              hit2, findLigandIds(hit2));
    }

    /**
     * Returns true if the given two hits results the same ligand table row.
     *
     * @see #findFilteredHitIndexes
     */
    public boolean equivalentHits(int[] hit1, int[] ligandIds1,
                                  int[] hit2, int[] ligandIds2) {
        // The R-group index must agree atom by atom; ligands under different query atoms of the
        // same R-group still count as equal.
        if (!equivalentLigandIdArrays(ligandIds1, ligandIds2)) return false;

        int h1 = 0;
        int h2 = 0;
        // Per query atom, the R-group index that is unmatched in hit1 is added and the one
        // unmatched in hit2 is subtracted. For example, R1 unmatched only in hit1 at atom 4 and
        // only in hit2 at atom 6 gives +1 and -1, which cancel.
        int[] implh2rmapdiff = new int[queryRmap.length];
        for (int i=0; i<queryRmap.length; i++) {
            if (hit1[i] < 0) {
                implh2rmapdiff[i] += queryRmap[i];
                h1++;
            }
            if (hit2[i] < 0) {
                implh2rmapdiff[i] -= queryRmap[i];
                h2++;
            }
        }

        // Both hits must leave the same number of R-group atoms unmatched.
        if (h1 != h2) return false;

        // Every nonzero entry needs a later partner that cancels it. Otherwise the hits leave
        // different R-groups unmatched.
        for (int i=0; i<queryRmap.length; i++) {
            if (implh2rmapdiff[i] != 0) {
                for (int j=i+1; j<queryRmap.length; j++) {
                    if (implh2rmapdiff[j]+implh2rmapdiff[i] == 0) {
                        implh2rmapdiff[i] = 0;
                        implh2rmapdiff[j] = 0;
                        break;
                    }
                }
                if (implh2rmapdiff[i] != 0) return false;
            }
        }

        return true;
    }


    /**
     * Returns true if the given two ligand id arrays result the same ligand table rows.
     *
     * @see #findFilteredHitIndexes
     */
    public boolean equivalentLigandIdArrays(int[] ligandIds1, int[] ligandIds2) {
        if (ligandIds1.length != ligandIds2.length) return false;
        for (int i=0; i<ligandIds1.length; i++) {
            if (ligandIds1[i] >= 0 && ligandIds2[i] >= 0) {
                if (queryRmap[ligandIds1[i]] != queryRmap[ligandIds2[i]]) {
                    return false;
                }
            } else {
                if (ligandIds1[i] != ligandIds2[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    
	/**
	 * Wraps the checked lookup failure into an error so it can be used in the static field
	 * initializer.
	 */
	static Class classForName(String className)  {
	    try { 
	        return Class.forName(className); 
	        } 
	    catch (ClassNotFoundException e) { 
	        throw new NoClassDefFoundError(e.getMessage()); 
	    } 
	} 
}
