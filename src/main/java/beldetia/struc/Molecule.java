package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MPainterUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Multiple sgroups allowed.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 7275486436840296305L;

    private transient SelectionMolecule unifiedStructure = null;
    private transient long unifiedStructureCC = 0L;

    private transient Molecule expandedMolecule = null;
    private transient long expandedMoleculeCC = 0L;

    private transient List sgroupVector = null;

    private transient long fileStartPosition = 0L;
    private transient long fileEndPosition = 0L;
    private transient String moleculeName = "";
    private transient String moleculeComment = "";
    private transient String inputFormat = null;

    public static final int RMCLEANUP_SGROUPATOMS = 8;
    public static final int RMCLEANUP_FROMSGROUPS = 16;

    /**
     * Creates a new <code>Molecule</code> instance connected with a
     * parent <code>Molecule</code> with an initial space for atoms and
     * bonds.
     *
     * @param p the parent <code>Molecule</code>.
     * @param na the initial number of atoms.
     * @param nb the initial number of bonds.
     */
    public Molecule(Molecule p, int na, int nb) {
        super(p, na, nb);
        // The input format is inherited from the parent when the parent has one.
        if (p != null) {
             String informat = p.getInputFormat();
             if (informat != null) {
                 this.inputFormat = informat;
             }
        }
    }

    /**
     * Creates a new <code>Molecule</code> instance connected with a
     * parent <code>Molecule</code> with a selected atom.
     *
     * @param p the parent <code>Molecule</code>.
     * @param a the <code>MolAtom</code> added to this molecule.
     */
    public Molecule(Molecule p, MolAtom a) {
        this(p, 1, 0);
        this.add(a);
    }

    /**
     * Creates a new <code>Molecule</code> instance connected with a
     * parent <code>Molecule</code> with a selected bond.
     *
     * @param p the parent <code>Molecule</code>.
     * @param b the <code>MolBond</code> added to this molecule.
     */
    public Molecule(Molecule p, MolBond b) {
	this(p, 0, 1);
	this.add(b);
    }

    /**
     * Creates a new <code>Molecule</code> instance, with a local
     * neighborhood index.
     */
    public Molecule() {
        this(null, 32, 32);
    }

    /**
     * Sets the dimension of this molecule graph.
     *
     * @param d the dimension of this molecule graph.
     *
     * @throws IllegalArgumentException if the dimension is not 0,2 or 3.
     */
    public void setDim(int d) {
        super.setDim(d);
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            // S-group graphs carry the dimension in their low two bits, kept in step with the
            // molecule.
            sg.sgroupGraph.flags = (d & 3);
        }
    }

    /**
     * Clears this molecule for re-use.
     */
    public void clear() {
        super.clear();
        fileStartPosition = 0;
    }

    /**
     * Clears this molecule for import.
     *
     * @param format the format of the imported data.
     */
    public void clearForImport(String format) {
        setInputFormat(format);
        super.clearForImport(format);
        // The start position is not reset here. clear() resets it instead.
        fileEndPosition = 0;
        this.sgroupVector = null;
        this.moleculeName = "";
        this.moleculeComment = "";
        clearProperties();
        if (unifiedStructure != null) {
            unifiedStructure.removeAll();
        }
        expandedMolecule = null;
    }

    /**
     * Gets the starting offset of this molecule in the file opened
     * during parsing.
     *
     * @return the starting offset in the file.
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Stores the starting offset in the file in which this molecule
     * is parsed.
     *
     * @param off the starting offset in the importing file.
     */
    public void setStartPosition(long off) {
        fileStartPosition = off;
    }

    /**
     * Gets the ending offset of this molecule in the file opened
     * during parsing.
     *
     * @return the ending offset in the file.
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    /**
     * Stores the ending offset in the file in which this molecule
     * is parsed.
     *
     * @param off the ending offset in the importing file.
     */
    public void setEndPosition(long off) {
        this.fileEndPosition = off;
    }

    /**
     * Gets the name of the molecule if any was stored.
     *
     * @return the name of the molecule.
     */
    public String getName() {
        return moleculeName;
    }

    /**
     * Stores the name of the molecule in the format in which this molecule
     * was imported.
     *
     * @param s the name of the molecule.
     */
    public void setName(String s) {
        // Null is stored as an empty string, so getName never returns null.
        moleculeName = s != null ? s: "";
    }

    /**
     * Gets the comment of the molecule if any was stored.
     *
     * @return the comment of the molecule.
     */
    public final String getComment() {
        return moleculeComment;
    }

    /**
     * Stores the comment of the molecule in the format in which this molecule
     * was imported.
     *
     * @param s the comment of the molecule.
     */
    public final void setComment(String s) {
        // Null is stored as an empty string, so getComment never returns null.
        moleculeComment = s != null ? s: "";
    }

    /**
     * Gets the format name identifying the module output converter
     * class of the importing format that imported in the
     * <code>Molecule</code>.
     *
     * @see MolImport
     *
     * @return the format name of the importing format.
     */
    public final String getInputFormat() {
        return inputFormat;
    }

    /**
     * Set the format name identifying the module output converter
     * class of the importing format that imported in the This can
     * differ from the <code>MolImport</code> instances because one
     * <code>MolImport</code> instance can import several variants of
     * a specified format.
     *
     * @see MolImport
     *
     * @param format the format name of the importing format.
     */
    public void setInputFormat(String format) {
        inputFormat = format;
    }

    /**
     * Clears all stored user-defined data stored property.
     */
    public void clearProperties() {
	properties().clear();
    }

    /**
     * Gets the number of user-defined data in a <code>Molecule</code>.
     *
     * @return the number of stored user-defined datas.
     */
    public int getPropertyCount() {
	return properties().size();
    }

    /**
     * Gets the enumeration of the keys used to store user-defined datas.
     *
     * @return the enumeration of the keys.
     */
    public Enumeration getPropertyKeys() {
	return properties().getKeyEnumeration();
    }

    /**
     * Gets a keys of stored user-defined datas at a given position.
     *
     * @param i the position of the desired key.
     *
     * @return the key at the specified position.
     */
    public String getPropertyKey(int i) {
	return properties().getKey(i);
    }

    /**
     * Gets a user-defined data stored with a specified key.
     *
     * @param key the key making the user-defined data unique.
     *
     * @return the user-defined data stored with the specified key.
     */
    public String getProperty(String key) {
	return properties().getString(key);
    }

    /**
     * Gets an object of a user-defined data stored with a specified key.
     *
     * @param key the key making the user-defined data unique.
     *
     * @return the user-defined object stored with the specified key.
     */
    public Object getPropertyObject(String key) {
	return properties().getObject(key);
    }

    /**
     * Stores a user-defined data with a given key in this molecule.
     *
     * @param key the key identifying the stored data.
     * @param value the stored data.
     */
    public void setProperty(String key, String value) {
        properties().setString(key, value);
    }

    /**
     * Stores an object of a user-defined data with a given key in this
     * molecule.
     *
     * @param key the key identifying the stored data.
     * @param value the stored data.
     */
    public void setPropertyObject(String key, Object value) {
	properties().setObject(key, value);
    }

    public static int residueTypeOf(String name) {
        return MolAtom.residueTypeOf(name);
    }

    public static String residueSymbolOf(int id) {
        return MolAtom.residueSymbolOf(id);
    }

    /**
     * Registers nodes in sgroups or removes them depending on
     * argument nodes. If the original node <code>orig</code> was
     * in the current molecule with a given sgroup <code>sg</code>,
     * sets the sgroup to contain the new node.  If the new node is
     * an <code>SgroupAtom</code>, the corresponding sgroup marked to
     * contain the new node.
     *
     * @param i the atom index in the graph.
     * @param node the new node at the specified position.
     */
    protected void setNode0(int i, CNode node) {
        MolAtom orig = getAtom(i);
        super.setNode0(i, node);
        if (node instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom) node;
            SuperatomSgroup sg = sgatom.getSgroup();
            // Only an S-group not yet in the list is added. Its parent molecule is set only when
            // sgatom is its own superatom.
            if (indexOf(sg) < 0) {
                boolean consistent = (sg.getSuperAtom() == sgatom);
                this.addSgroup(sg, consistent);
                // Atom added to parent molecule of sg and not
                // to this molecule one of its children molecule
            }
        }
        // The original atom is then replaced in every superatom S-group that listed it. oldg
        // records whether the new node is already some S-group's superatom.
        if (orig != null && sgroupVector != null) {
            boolean oldg = false;
            int origi = -1;
            for (int j = sgroupVector.size() - 1; j >= 0; j--) {
                Sgroup sg = (Sgroup) sgroupVector.get(j);
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sg;
                    SgroupAtom sa = supsg.getSuperAtom();
                    if (sa == node)
                        oldg = true;
                    else if (sa == orig)
                        origi = j;
                    int k;
                    if ((k = sg.indexOf(orig)) >= 0)
                        sg.setAtom(k, (MolAtom) node);
                }
            }
            // If orig was a superatom and node is not yet one, orig's S-group slot is handed to
            // node's S-group. When node is an ordinary atom, that S-group is dropped together with
            // its children.
            if (!oldg && origi >= 0) {
                if (node instanceof SgroupAtom)
                    setSgroupAt(((SgroupAtom) node).getSgroup(), origi);
                else
                    removeSgroupAt(origi, true);
            }
        }
    }

    /**
     * Removes the given atom from the <code>Molecule</code> according
     * to given flag content. Passing <code>0</code> ensures the fastest
     * removal.
     *
     * @param node the atom to remove from this molecule graph.
     * @param cleanupFlags common way to specify atom removal.<br>
     * The meaning of individual masked bits are:
     * <ul>
     * <li> <code>8 ({@link #RMCLEANUP_SGROUPATOMS})</code>: remove
     * <code>SgroupAtom</code>.
     * <li> <code>16 ({@link #RMCLEANUP_FROMSGROUPS})</code>: remove
     * atom from <code>sgroups</code>.
     * </ul>
     * 
     * @see MoleculeGraph#removeNode removeNode for cleanupFlags bits
     * not implemented in this class.
     */
    public void removeNode(CNode node, int cleanupFlags) {
        int i = indexOf(node);
        if (i >= 0)
            removeNode0(i, cleanupFlags);
    }

    /**
     * Implements {@link #removeNode(CNode,int)} with a given node index.
     */
    public void removeNode(int i, int cleanupFlags) {
        removeNode0(i, cleanupFlags);
    }

    private void removeNode0(int i, int cleanupFlags) {
        MolAtom a = getAtom(i);
        if (sgroupVector != null) {
            if ((cleanupFlags & RMCLEANUP_SGROUPATOMS) != 0 &&
                    a instanceof SgroupAtom) {
                // The S-group is expected to be in the list. If it is not, removeSgroupAt(-1, …)
                // throws.
                int j = sgroupVector.indexOf(((SgroupAtom) a).getSgroup());
                this.removeSgroupAt(j, true);
            }
            if ((cleanupFlags & RMCLEANUP_FROMSGROUPS) != 0) {
                int k = 1;
                for (int j = getSgroupCount() - 1; j >= 0; j -= k) {
                    Sgroup sg = getSgroup(j);
                    sg.removeAtom(a);
                    k = 1;
                    if (sg.isEmpty()) {
                        int c = getSgroupCount();
                        this.removeSgroupAt(j, true);
                        k = c - getSgroupCount(); // maybe there were child S-groups
                    }
                }
            }
            // An empty S-group list is stored as null. getSgroupCount, indexOf and the find
            // methods all read null as "no S-groups".
            if (sgroupVector.size() == 0)
                sgroupVector = null;
        }
        super.removeNode(i, cleanupFlags);
    }

    /**
     * Removes the given bond from the <code>Molecule</code> according
     * to given flag content. Passing <code>0</code> ensures the fastest
     * removal.
     *
     * @param edge the bond to remove from this molecule graph.
     * @param cleanupFlags common way to specify bond removal.<br>
     * The meaning of individual masked bits are:
     * <ul>
     * <li> <code>1</code>: Remove the specified
     * edge from the S-groups of the Molecule.
     * </ul>
     * 
     * @see CGraph#removeEdge(CEdge,int) removeEdge for cleanupFlags bits not
     * implemented in this class.
     */
    protected void removeEdge(CEdge edge, int cleanupFlags) {
        int n = edgeCount;
        for (int i = 0; i < n; i++) {
            if (edges[i] == edge) {
                removeEdge0(i, cleanupFlags);
                return;
            }
        }
    }

    /**
     * Implements {@link #removeEdge(CEdge,int)} with a given edge index.
     */
    protected void removeEdge(int i, int cleanupFlags) {
        removeEdge0(i, cleanupFlags);
    }

    private void removeEdge0(int i, int cleanupFlags) {
        // Bit 1 removes the bond only from the S-groups of superatom endpoints. Other S-groups
        // that contain the bond keep it.
        if (sgroupVector != null && (cleanupFlags & 1) != 0) {
            MolBond b = (MolBond) edges[i];
            MolAtom a = b.getAtom1();
            if (a instanceof SgroupAtom) {
                Sgroup sg = ((SgroupAtom) a).getSgroup();
                sg.removeBond(b);
            }
            a = b.getAtom2();
            if (a instanceof SgroupAtom) {
                Sgroup sg = ((SgroupAtom) a).getSgroup();
                sg.removeBond(b);
            }
        }
        super.removeEdge(i, cleanupFlags);
    }

    public void removeAllEdges() {
        if (sgroupVector != null) {
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                sg.removeEdges();
            }
        }
        super.removeAllEdges();
    }

    public void removeAll() {
        sgroupVector = null;
        super.removeAll();
    }

    public boolean isEmpty() {
        if (!super.isEmpty())
            return false;
        for (int i = 0; i < getSgroupCount(); i++)
            if (!getSgroup(i).isEmpty())
                return false;
        return true;
    }

    /** {@inheritDoc}
     *
     * 3D cleaning is done with the sgroups taken out of their GUI
     * contracted state. Otherwise the sgroups are contracted during
     * cleaning and the graphs of the unexpanded expandable sgroups are
     * cleaned first. After a successful clean, expanded standalone
     * superatom sgroups are contracted, and an imported peptide chain
     * is rearranged into a snake-like form.
     **/
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        // For 3D the contracted state is turned off and not restored afterwards, so the molecule
        // stays expanded.
        if (dim == 3) {
            boolean cg = isGUIContracted();
            if (cg)
                setGUIContracted(false);
            boolean success = super.clean(dim, opts, pmon);
            if (success)
                postClean();
            return success;
        }
        // For 0D/2D the S-groups are contracted during the cleaning and expanded again in finally,
        // even when cleaning throws. This only happens if some S-group was not contracted at the
        // start.
        boolean xg = getSgroupCount() != 0 && !isGUIContracted();
        if (xg)
            setGUIContracted(true);
        try {
            cleanSgroups(dim, opts);
            boolean success = super.clean(dim, opts, pmon);
            if (success)
                postClean();
            return success;
        } finally {
            if (xg)
                setGUIContracted(false);
        }
    }

    /**
     * Cleans the graph of each unexpanded expandable sgroup.
     *
     * @param dim the cleaning dimension.
     * @param opts cleaning options.
     */
    protected void cleanSgroups(int dim, String opts) {
        // Sorted S-groups are walked from the end. Within each call the order follows Sgroup.sort
        // with mode 1.
        Sgroup sgroups[] = getSortedSgroups();
        for (int i = sgroups.length - 1; i >= 0; i--) {
            Sgroup sg = sgroups[i];
            if (sg instanceof Expandable) {
                Expandable x = (Expandable) sg;
                MoleculeGraph m = sg.getSgroupGraph();
                if (!x.isExpanded()) {
                    m.clean(dim, opts, null);
                }
            }
        }
    }

    protected void contractExpandedSgroups() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup supsg = (SuperatomSgroup) sg;
                // XState 3 marks an expanded superatom that should be contracted after cleaning.
                if (supsg.getXState() == 3) {
                    supsg.contract(0);
                }
            }
        }
    }

    protected boolean isPeptideChain(Molecule mol) {
        // A molecule counts as a peptide chain only if the input format name contains "peptide",
        // it has more than 3 nodes, every inner node is an SgroupAtom, the last node is oxygen
        // (atomic number 8) and the first is hydrogen (1).
        boolean isPeptideChain = getInputFormat() != null ? getInputFormat().indexOf("peptide") >= 0 : false;

        if (isPeptideChain) {
            // check if all atoms are SgroupAtoms, except for the starting H and the ending O
            int nodeCount = getNodeCount();

            for (int i = 1; i < nodeCount - 1 && isPeptideChain; i++) { // the first is a Hydrogen
                CNode node = getNode(i);
                isPeptideChain = node instanceof SgroupAtom;
            }

            if (nodeCount > 3 && isPeptideChain) { // check ending OH
                MolAtom ending = (MolAtom) getNode(nodeCount - 1);

                isPeptideChain = (ending.getAtno() == 8);
                if (isPeptideChain) {
                    ending = (MolAtom) getNode(0);

                    // check the starting H
                    isPeptideChain = (ending.getAtno() == 1);
                }
            } else
                isPeptideChain = false;
        }

        return isPeptideChain;
    }

    protected void postClean() {
        contractExpandedSgroups();
        if (isPeptideChain(this))
            makeBiopolymerSnake(this);
    }

    /**
     * Lays the superatoms out in rows of 15. Each row runs in the opposite direction to the one
     * before, and each new row is 1.5 lower. xShift is the x step taken from the first two
     * superatoms: first x minus second x. Every S-group is assumed to be a SuperatomSgroup.
     */
    protected void makeBiopolymerSnake(Molecule mol) {
        int chainCount = 0;
        double xShift = 0.0;
        double chainRightEndX = 0.0;
        boolean rightEndSet = false;
        double chainLeftEndX = 0.0;
        double yIncrement = 0.0;
        final int MAX_CHAINLENGTH = 15;
        boolean dirRight = true;
        DPoint3 firstLoc = new DPoint3();
        DPoint3 lastLoc = new DPoint3();
        int sGroupCount = getSgroupCount();

        for (int i = 0; i < sGroupCount; i++) {
            Sgroup sg = getSgroup(i);
            SgroupAtom sga = ((SuperatomSgroup) sg).getSuperAtom();
            DPoint3 loc = sga.getLocation();

            if (i == 0)
                chainLeftEndX = loc.x;
            else if (!rightEndSet) {
                // The right end of a row is recorded once, at the 15th element, because later rows
                // turn back from there.
                if (chainCount == MAX_CHAINLENGTH - 1) {
                    rightEndSet = true;
                    chainRightEndX = loc.x;
                }
            }

            // calculate X and Y shifts
            if (i == 0)
                xShift = loc.x;
            else if (i == 1)
                xShift -= loc.x;
            loc.y -= yIncrement;

            // calculate X location
            if (dirRight)
                loc.x = chainLeftEndX - xShift * chainCount;
            else
                loc.x = chainRightEndX + xShift * chainCount;

            boolean newChain = false;

            // change chain direction if needed
            if (chainCount == MAX_CHAINLENGTH - 1) {
                dirRight = !dirRight;
                newChain = true;
                chainCount = 0;
                yIncrement += 1.5;
            }

            sga.setLocation(loc);

            if (i == 0)
                firstLoc = loc;
            else if (i == sGroupCount - 1)
                lastLoc = loc;
            if (!newChain)
                chainCount++;
        }

        // shift hydrogens and ending OH to proper place
        int nodeCount = getNodeCount();
        MolAtom endingOH = (MolAtom) getNode(nodeCount - 1);
        MolAtom endingH = (MolAtom) getNode(0);

        // The terminal O is placed one step beyond the last superatom in the current direction. If
        // a row has just wrapped, the direction is already reversed, so the sign flips.
        if (chainCount == 0) {
            if (dirRight)
                lastLoc.x += xShift;
            else
                lastLoc.x -= xShift;
        } else {
            if (dirRight)
                lastLoc.x -= xShift;
            else
                lastLoc.x += xShift;
        }
        DPoint3 hLoc = new DPoint3(firstLoc);

        hLoc.x += xShift;
        endingOH.setLocation(lastLoc);
        endingH.setLocation(hLoc);

        // If the H ended up to the right of the first superatom, every node is mirrored around x =
        // 0 so that the chain reads from the H side.
        if ((firstLoc.x - hLoc.x) < 0.0)
            for (int i = 0; i < nodeCount; i++) { // flip in vertical axis
                MolAtom node = (MolAtom) getNode(i);
                DPoint3 location = node.getLocation();

                location.x = -location.x;
                node.setLocation(location);
            }
    }

    public void aromatize(int method) {
        // Aromatization runs on the expanded structure. The contracted state is restored in
        // finally, even when it fails.
        boolean hascg = isGUIContracted();
        if (hascg)
            setGUIContracted(false);
        try {
            super.aromatize(method);
        } finally {
            if (hascg)
                setGUIContracted(true);
        }
    }

    public void dearomatize() {
        boolean hascg = isGUIContracted();
        if (hascg)
            setGUIContracted(false);
        try {
            super.dearomatize();
        } finally {
            if (hascg)
                setGUIContracted(true);
        }
    }

    /**
     * Clones a <code>Molecule</code> possibly containing
     * <code>Sgroup</code>s. Only the top-level <code>Sgroup</code>s
     * are cloned in this <code>Molecule</code>.
     */
    public void clonecopy(CGraph g) {
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            clonecopyWithoutSgroups(m);
            clonecopySgroups(m);
        } else
            super.clonecopy(g);
    }

    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop))
            return true;
        // An unresolved self-referring property is replaced with a property that points at this
        // molecule.
        MProp newprop = new MMoleculeProp(this);
        propertyContainer.replace(prop, newprop);
        return true;
    }

    private void addChildSgroupClonesRecursively(Sgroup origsg, Sgroup newsg) {
        int n = newsg.getChildSgroupCount();
        Molecule origm = origsg.getParentMolecule();
        for (int i = 0; i < n; i++) {
            Sgroup origchild = origsg.getChildSgroup(i);
            // k is -1 if a child is missing from origm. sgroupVector.get(-1) would then throw.
            int k = origm.indexOf(origchild);
            // all child S-groups must be in the parent!
            Sgroup newchild = newsg.getChildSgroup(i);
            //Sgroups which are cloned only from a subtree
            //of the parent doesn't have a parentMolecule field
            newchild.setParentMolecule(newsg.getParentMolecule());
            // Child S-groups keep the index of their originals in the parent list. The clone's
            // list mirrors the source list slot for slot.
            if (sgroupVector.get(k) != newchild)
                sgroupVector.set(k, newchild);
        }
        for (int i = 0; i < n; i++) {
            Sgroup origchild = origsg.getChildSgroup(i);
            Sgroup newchild = newsg.getChildSgroup(i);
            addChildSgroupClonesRecursively(origchild, newchild);
        }
    }

    /**
     * The list is resized to exactly n slots. Slot i gets the clone of origparentm's i-th S-group,
     * found through its index in origm. Slots with no match keep whatever they held before,
     * possibly null.
     */
    protected final void addSgroupClones(Molecule origparentm, Molecule origm, Molecule newm) {
        int n = origparentm.getSgroupCount();
        if (n == 0)
            return;
        if (sgroupVector == null) {
            sgroupVector = new ArrayList(n);
            for (int i = 0; i < n; i++)
                sgroupVector.add(null);
        } else if (sgroupVector.size() < n) {
            for (int i = n - sgroupVector.size(); i > 0; i--)
                sgroupVector.add(null);
        } else if (sgroupVector.size() > n) {
            for (int i = sgroupVector.size() - 1; i >= n; i--)
                sgroupVector.remove(i);
        }
        for (int i = 0; i < n; i++) {
            Sgroup origsg = origparentm.getSgroup(i);
            int k = origm.indexOf(origsg);
            if (k >= 0)
                sgroupVector.set(i, newm.getSgroup(k));
        }
    }

    protected void clonecopyWithoutSgroups(Molecule m) {
        super.clonecopy(m);
        m.fileStartPosition = fileStartPosition;
        m.fileEndPosition = fileEndPosition;
        m.moleculeName = this.moleculeName;
        m.moleculeComment = this.moleculeComment;
        m.inputFormat = this.inputFormat;
    }

    /**
     * Only top-level S-groups are cloned directly. Their children come from cloneSgroup and are
     * placed into matching slots by addChildSgroupClonesRecursively.
     */
    private void clonecopySgroups(Molecule m) {
        if (sgroupVector != null) {
            int n = sgroupVector.size();
            if (m.sgroupVector == null)
                m.sgroupVector = new ArrayList(n);
            else
                m.sgroupVector.clear();
            // The list is filled with nulls first so that child clones can be set at any index,
            // including ones before their parent.
            for (int i = 0; i < n; i++)
                m.sgroupVector.add(null);
            for (int i = 0; i < n; i++) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                // Every S-group in this list must be owned by this molecule. An S-group inherited
                // from a child molecule stops the clone.
                if (sg.getParentMolecule() != this) {
                    throw new RuntimeException("" + this + " is not a parent of child S-group: " + sg + ".parentMolecule=" + sg.getParentMolecule());
                }
                if (sg.getParentSgroup() == null) {
                    Sgroup newsg = sg.cloneSgroup(m, null);
                    m.sgroupVector.set(i, newsg);
                    m.addChildSgroupClonesRecursively(sg, newsg);
                }
            }
            // After cloning, every slot must have been filled by a top-level clone or a child
            // clone. A remaining null means the child links and the list disagree.
            for (int i = 0; i < getSgroupCount(); i++)
                if (m.getSgroup(i) == null) {
                    throw new RuntimeException("sgroups[" + i + "] == null in clonecopy");
                }
        }
    }

    /**@param g a graph to thich this one will be copied. It's a special subclass of the graph, so that
     * the clone method should be overridden (together with this method)
     * in such subclasses
     */
    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;

            m.fileStartPosition = fileStartPosition;
            m.fileEndPosition = fileEndPosition;
            m.moleculeName = this.moleculeName;
            m.moleculeComment = this.moleculeComment;
            m.inputFormat = this.inputFormat;
            // An atomless target gets only the scalar fields and keeps its existing S-group list.
            if (m.getAtomCount() == 0)
                return;
            clonecopySgroups(m);
        }
    }

    /**
     * Creates a deep copy of the <code>Molecule</code> and
     * the <code>MDocument</code> it is placed in if any.
     *
     * @return a reference to the clone of this <code>Molecule</code>.
     */
    public Molecule cloneMoleculeWithDocument() {
        MDocument doc = getDocument();
        return (doc != null)? doc.cloneMainMolecule(): cloneMolecule();
    }

    /**
     * Creates a deep copy of the <code>Molecule</code> without the
     * <code>MDocument</code> it is placed in if any.
     *
     * @return a reference to the clone of this <code>Molecule</code>.
     */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule(null, nodeCount, edgeCount);
        clonecopy(m);
        return m;
    }

    /**
     * Creates a deep copy of the <code>Molecule</code>
     * without the <code>MDocument</code> it is placed in if any.
     *
     * @return a reference to the clone of this <code>Molecule</code>.
     */
    public final Object clone() {
	return cloneMolecule();
    }

    public MolImageSize getImageSize(String fmt) {
        CallbackIface mm = (CallbackIface) MolExportModule.loadMarvinModule(fmt);
        Object [] args = new Object [2];
        args[0] = this;
        args[1] = fmt;
        return (MolImageSize)mm.callback("getImageSize", args);
    }

    /**
     * Converts a <code>Molecule</code> to a string. <br>
     * Note! This method never throws a checked exception in case of an
     * export error. Rather, a runtime exception is thrown.
     *
     * @param fmt Implicit format name
     * @return molecule as a string
     * @exception IllegalArgumentException Thrown when a format error is encountered.
     */
    public final String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (beldetia.marvin.util.MolExportException ex) {
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    /**
     * Converts a <code>Molecule</code> to a string.
     *
     * @param fmt Implicit format name
     * @return null if the presented format is not a string format
     * @exception beldetia.marvin.util.MolExportException Thrown when a format error is encountered.
     * @see #toFormat(String fmt)
     */
    public final String exportToFormat(String fmt) throws beldetia.marvin.util.MolExportException {
        Object o = exportToObject(fmt);
        if (o != null && o instanceof String) {
            String s = (String) o;
            int l = s.length();
            // A single trailing newline is removed only when it is the only newline, meaning a
            // one-line output.
            if (l > 0 && s.indexOf('\n') == l-1)
                s = s.substring(0, l - 1);
            return s;
        } else
            return null;
    }

    /**
     * Converts a <code>Molecule</code> to a binary string.
     *
     * @param fmt Implicit format name
     * @return null if the exported object is neither a string nor a byte array
     * @exception IllegalArgumentException Thrown when a format error is encountered.
     */
    public final byte[] toBinFormat(String fmt) {
        try {
            return exportToBinFormat(fmt);
        } catch (beldetia.marvin.util.MolExportException ex) {
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    /**
     * Converts a <code>Molecule</code> to a binary string.
     *
     * @param fmt Implicit format name
     * @return null if the exported object is neither a string nor a byte array
     * @exception beldetia.marvin.util.MolExportException Thrown when a format error is encountered.
     * @see #toBinFormat(String fmt)
     */
    public final byte[] exportToBinFormat(String fmt) throws beldetia.marvin.util.MolExportException {
        Object o = exportToObject(fmt);
        if (o != null) {
            if (o instanceof String) {
                String s = (String) o;
                int len = s.length();
                byte [] data = new byte[len];
                // Each char is cut to its low 8 bits. This is a faithful copy only for characters
                // up to 0xFF.
                for (int i = 0; i < len; i++)
                    data[i] = (byte) s.charAt(i);
                return data;
            } else if (o instanceof byte [])
                return (byte[]) o;
        }
        return null;
    }

    /**
     * Converts a <code>Molecule</code> to an exported object.<br>
     * Note! This method never throws a checked exception in case of an
     * export error. Rather, a runtime exception is thrown.
     *
     * @param fmt implicit format version, optionally with parameters
     * @return a handle to the exported object depending on fmt
     * @exception IllegalArgumentException Thrown when a format error is encountered.
     */
    public Object toObject(String fmt) {
        try {
            return exportToObject(fmt);
        } catch (beldetia.marvin.util.MolExportException ex) {
            throw JavaLangUtil.newIllegalArgumentException(ex);
        }
    }

    /**
     * Converts a <code>Molecule</code> to an exported object.
     *
     * @param fmt implicit format version, optionally with parameters
     * @return a handle to the exported object depending on fmt
     * @exception beldetia.marvin.util.MolExportException Thrown when a format error is encountered.
     * @see #toObject(String fmt)
     */
    public Object exportToObject(String fmt) throws beldetia.marvin.util.MolExportException {
        MolExportModule cv = MolExportModule.loadMarvinModule(fmt);
        if (cv == null)
            throw new MolExportException("Cannot export in unknown format \"" + fmt + "\"");

        Molecule [] mols = new Molecule[1];
        mols[0] = this;

        MPropertyContainer guiProperties = null;
        if (theDocument != null)
            guiProperties = theDocument.getGUIPropertyContainer();

        return exportToObject(mols, fmt, cv, guiProperties);
    }

    static Object exportToObject(Molecule [] mols, String fmt, MolExportModule cv) throws beldetia.marvin.util.MolExportException {
    	return exportToObject(mols, fmt, cv, null);
    }

    /**
     * Header output from open, the output of each molecule's convert and the trailer from close
     * are joined. Strings and byte arrays are collected separately, and a string result wins when
     * both appear.
     */
    static Object exportToObject(Molecule [] mols, String fmt, MolExportModule cv, MPropertyContainer guiProperties) throws beldetia.marvin.util.MolExportException {
    Object o = null;
		StringBuffer sb = null; //Converted to string
		ByteArrayOutputStream baos = null; //Converted to a byte array
		if (guiProperties == null) {
			o = cv.open(fmt);
		} else
			o = cv.open(fmt, guiProperties);
		if (o != null) {
			if (o instanceof String)
				sb = new StringBuffer((String) o);
			else if (o instanceof byte[]) {
				baos = new ByteArrayOutputStream();
				try {
					baos.write((byte[]) o);
				} catch (IOException ex) {
					throw new MolExportException(
							"Cannot write byte array output stream");
				}
			}
		}
        for (int i = 0; i < mols.length; i++) {
            // A converter must return output for every molecule. A null result stops the export.
            if ((o = cv.convert(mols[i])) == null) {
                throw new MolExportException("" + cv + ".convert returns null");
            }
            if (o instanceof String) {
                if (sb != null)
                    sb.append((String) o);
                else
                    sb = new StringBuffer((String) o);
            } else if (o instanceof byte[]) {
                if (baos == null)
                    baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[]) o);
                } catch (IOException ex) {
                    throw new MolExportException("Cannot write byte array output stream");
                }
            }
        }
        Object o2 = cv.close();
        if (o2 != null) {
            if (o2 instanceof String) {
                if (sb == null)
                    sb = new StringBuffer();
                sb.append((String) o2);
            } else if (o2 instanceof byte[]) {
                if (baos == null)
                    baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[]) o2);
                } catch (IOException ex) {
                    throw new MolExportException("Cannot write byte array output stream");
                }
            }
        }
        if (sb != null)
            o = sb.toString();
        else if (baos != null)
            o = baos.toByteArray();
        return o;
    }

    public void draw(Graphics g, String opts) {
        MPainterUtil.draw(this, g, opts);
    }

    public MolAtom reuseAtom(int z, int i) {
        CNode[] v = nodes;
        MolAtom a;
        if (nodeCount > i) {
            a = (MolAtom) v[i];
            // Atomic number 116 is read here as a request for an SgroupAtom. A fresh one is always
            // made, not reused.
            if (z == 116)
                v[i] = a = new SgroupAtom(null);
            else if (a.getClass() == MolAtom.class) {
                a.parentGraph = this;
                a.index = i;
                a.clear(z);
            } else {
                v[i] = a = new MolAtom(z);
            }
        } else {
            if (z == 116)
                a = new SgroupAtom(null);
            else
                a = new MolAtom(z);
            addNode0(a);
        }
        return a;
    }

    /**
     * The node count is cut to n, dropping reused slots past n, and the connection table is then
     * rebuilt.
     */
    public void endReuse(int n) {
        nodeCount = n;
        resetCtab();
    }

    public CGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }

    protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.inputFormat = this.inputFormat;
        }
    }

    public final Molecule getSimplifiedMolecule() {
        MDocument doc = getDocument();
        // A molecule with no document, or a simple one, is simplified. Otherwise this instance is
        // returned.
        boolean nodoc = doc == null ||
        (doc != null &&
                doc.isSimpleMolecule());
        return nodoc ?
                getMostSimplifiedMolecule() : this;
    }

    protected Molecule getMostSimplifiedMolecule() {
        return this;
    }

    /**
     * Returns {@code false} and subclasses of this class should override this
     * method to return {@code true}.
     * @return {@code true} if this instance is a {@link Reaction} instance,
     *         {@code false} otherwise
     */
    public boolean isReaction() {
        return false;
    }

    /**
     * Check if the molecule can be a component of a reaction.
     * By default, returns always true. Subclasses may refuse to participate in
     * reactions.
     *
     * @return true if this can be a component of a reaction,
     *         false otherwise
     */
    public boolean canBeReactionComponent() {
        return true;
    }

    /**
     * Checks whether the molecule represents a single sgroup. This is the
     * case if the molecule has exactly one sgroup and every atom of the
     * graph union is either in that sgroup or is a legal attachment of
     * the superatom sgroup.
     *
     * @return true if the Molecule can be matched to a single
     * Sgroup.
     */
    public boolean isSgroup() {
        if (getSgroupCount() == 1) {
            Sgroup sg = getSgroup(0);
            boolean all = false;
            MoleculeGraph umol = getGraphUnion();
            // A union that is a single superatom counts as one S-group at once.
            if (umol.getNodeCount() == 1 &&
                    umol.getAtom(0) instanceof SgroupAtom)
                return true;
            for (int i = 0; i < umol.getAtomCount(); i++) {
                MolAtom a = umol.getAtom(i);
                if (sg.indexOf(a) < 0) {
                    if (!(sg instanceof SuperatomSgroup))
                        return false;
                    if (!((SuperatomSgroup) sg).
                            isLegalAttachment(a))
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * If the molecule represents a sgroup than this method will
     * return an array of all the atoms outside the sgroup that have a
     * single bond connected to the sgroup.
     *
     * @return Atoms at attachment points of the sgroup.
     */
    public MolAtom[] getSgroupLigands() {
        if (getSgroupCount() == 1) {
            MoleculeGraph umol = getGraphUnion();
            List v = new ArrayList();
            for (int i = 0; i < umol.getAtomCount(); i++) {
                MolAtom a = umol.getAtom(i);
                Sgroup sg = findSgroupOf(a);
                if (sg == null) {
                    // Any atom outside the S-group must have exactly one bond, and that bond must
                    // lead into an S-group. Otherwise null is returned.
                    if (a.getEdgeCount() != 1)
                        return null;
                    MolAtom aa = (MolAtom) a.getLigand(0);
                    if (findSgroupOf(aa) == null)
                        return null;
                    v.add(a);
                }
            }
            MolAtom [] ligands = new MolAtom [v.size()];
            v.toArray(ligands);
            return ligands;
        }
        return null;
    }

    /**
     * Returns an unexpanded <code>Expandable</code>
     * <code>Sgroup</code> or <code>null</code> if not found.
     *
     * @see #findContractableSgroup()
     * @see beldetia.struc.sgroup.Expandable#isExpanded()
     */
    public final Sgroup findExpandableSgroup() {
        if (sgroupVector != null)
            for (int i = sgroupVector.size() - 1; i >= 0; i--) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                if (sg instanceof Expandable && !((Expandable)sg).isExpanded())
                    return sg;
            }
        return null;
    }

    /**
     * Returns an expanded <code>Expandable</code>
     * <code>Sgroup</code> or <code>null</code> if not found.
     *
     * @see #findExpandableSgroup()
     * @see beldetia.struc.sgroup.Expandable#isExpanded()
     */
    public final Sgroup findContractableSgroup() {
        if (sgroupVector != null)
            for (int i = sgroupVector.size() - 1; i >= 0; i--) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                if (sg instanceof Expandable && ((Expandable)sg).isExpanded())
                    return sg;
            }
        return null;
    }

    /**
     * Returns an array of <code>Sgroup</code>s owned by the molecule.
     */
    public final Sgroup[] getSgroupArray() {
        if (sgroupVector == null)
            return new Sgroup[0];
        Sgroup[] arr = new Sgroup[sgroupVector.size()];
        sgroupVector.toArray(arr);
        return arr;
    }

    /**
     * Returns the number of <code>Sgroup</code>s owned by the molecule
     * or its subglobal graphs.
     */
    public final int getSgroupCount() {
        return sgroupVector == null ? 0: sgroupVector.size();
    }

    /**
     * Returns the number of ordered component <code>Sgroup</code>s
     * owned by the molecule.
     */
    public final int countOrderedComponentSgroups() {
        int count = 0;
        if (sgroupVector != null) {
            int n = getSgroupCount();
            for (int i=0; i<n; i++) {
                if(getSgroup(i).isOrderedComponentSgroup()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns an <code>Sgroup</code> by given index.
     */
    public final Sgroup getSgroup(int i) {
        // Throws NullPointerException when there are no S-groups, because the list is then null.
        return (Sgroup) sgroupVector.get(i);
    }

    /**
     * Returns an array of sorted <code>Sgroup</code>s owned by the molecule.
     */
    public final Sgroup[] getSortedSgroups() {
        if (sgroupVector == null)
            return new Sgroup[0];
        Sgroup sgroups[] = new Sgroup[sgroupVector.size()];
        sgroupVector.toArray(sgroups);
        Sgroup.sort(sgroups, 1);
        return sgroups;
    }

    /**
     * Gets the index of the <code>Sgroup</code> owned by the molecule
     * or its subglobal graphs.
     */
    public final int indexOf(Sgroup sg) {
        return sgroupVector != null ? sgroupVector.indexOf(sg): -1;
    }

    /**
     * Returns the smallest <code>Sgroup</code> owned by the molecule
     * or its subglobal graphs containing the atom.
     */
    public final Sgroup findSgroupOf(MolAtom a) {
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupOf(a);
            if (sg != null)
                return sg;
        }
        return null;
    }

    /**
     * Returns the biggest <code>Sgroup</code> owned by the molecule
     * or its subglobal graphs containing the atom.
     */
    public final Sgroup findSgroupContaining(MolAtom a) {
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.indexOf(a) >= 0) {
                for (Sgroup psg = sg.getParentSgroup(); psg != null && psg.indexOf(a) >= 0; psg = psg.getParentSgroup())
                    sg = psg;
                return sg;
            }
        }
        return null;
    }

    /**
     * Returns the smallest <code>Sgroup</code> owned by the molecule
     * or its subglobal graphs containing the atom.
     */
    public final Sgroup findSmallestSgroupContaining(MolAtom a) {
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            sg = sg.findSmallestSgroupContaining(a);
            if (sg != null)
                return sg;
        }
        return null;
    }

    /**
     * Sets a <code>Sgroup</code> to be a parent of the given atom.  If
     * the <code>Sgroup</code> has no atom yet, the <code>Sgroup</code>
     * is added to the <code>Molecule</code> 's list of <code>Sgroup</code>s.
     *
     * @param a atom in <code>Molecule</code>.
     * @param sg <code>Sgroup</code> possibly owned by the <code>Molecule</code>.
     * @param set if true and <code>Sgroup</code> is not owned by the <code>Molecule</code> then adds this <code>Sgroup</code>.
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        if (indexOf(a) < 0)
            throw new IllegalArgumentException("Molecule does not contain atom " + a);
        // Adding also pulls in bonds to neighbors already in the S-group. Removing takes out all
        // of the atom's bonds first, then the atom, and drops the S-group once it is empty.
        if (set) {
            addSgroup(sg, true);
            if (sg.indexOf(a) < 0) {
                sg.add(a);
                for (int i = 0; i < a.getEdgeCount(); i++) {
                    MolBond b = a.getBond(i);
                    MolAtom aa = b.getOtherAtom(a);
                    if (sg.sgroupGraph.contains(aa) &&
                            !sg.sgroupGraph.contains(b))
                        sg.sgroupGraph.add(b);
                }
            }
        } else {
            for (int i = a.getEdgeCount() - 1; i >= 0; i--) {
                MolBond b = a.getBond(i);
                sg.removeBond(b);
            }
            sg.removeAtom(a);
            if (sg.isEmpty()) {
                int j = sgroupVector.indexOf(sg);
                if (j >= 0) {
                    removeSgroupAt(j, false);
                    // Keeps the rule that the S-group list is null rather than empty after its
                    // last entry goes.
                    if (sgroupVector.size() == 0)
                        sgroupVector = null;
                }
            }
        }
        int atc = a.getAttach();
        // An attachment mark is pointed at sg when the atom is added and cleared to null when it
        // is removed.
        if (atc != 0)
            a.setAttach(atc, set ? sg: null);
    }

    protected final void reparentSgroups(Molecule p) {
        for (int i = 0; i < p.getAtomCount(); i++) {
            MolAtom a = p.getAtom(i);
            Sgroup sg = findSgroupOf(a);
            if (sg != null)
                p.addSgroup(sg, true);
        }
    }

    public void mergeNodes(CNode that, CNode node) {
        MolAtom a = (MolAtom) node;
        Sgroup sg = findSmallestSgroupContaining(a);
        // k starts at 1 so the first step is a normal decrement. It is reset for every S-group
        // that is not emptied.
        if (sg != null)
            sg.replaceAtom(a, (MolAtom) that);
        // A merged-away superatom takes its S-group with it. The that atom is then not reparented.
        if (that != a && a instanceof SgroupAtom) {
            sg = ((SgroupAtom) a).getSgroup();
            int i = sg != null ? indexOf(sg) : -1;
            if (i >= 0) {
                removeSgroupAt(i, true);
                // The count is read before removal and compared after it. The difference is the
                // number of entries removed together with this S-group's children.
                sg = null;
            }
        }
        super.mergeNodes(that, node);
        if (sg != null)
            setSgroupParent((MolAtom) that, sg, true);
    }

    protected void addNode0(CNode node) {
        if (node instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom) node;
            SuperatomSgroup sg = sgatom.getSgroup();
            boolean consistent = (sg.getSuperAtom() == sgatom);
            this.addSgroup(sg, consistent);
            // Atom added to parent molecule of sg and not
            // to this molecule one of its children molecule
        } else {
            // An ordinary atom coming from another Molecule brings along the largest S-group that
            // contains it there.
            CGraph p = node.getParent();
            if (p != null && p instanceof Molecule) {
                Sgroup sg = ((Molecule) p).findSgroupContaining((MolAtom) node);
                if (sg != null)
                    this.addSgroup(sg, true);
            }
        }
        super.addNode0(node);
    }

    public final boolean contractSgroups() {
        return contractSgroups(0);
    }

    private final boolean contractSgroups(int opts) {
        boolean success = false;
        if (sgroupVector != null) {
            long[] oldGrinvCC = null;
            // Bit 2 in opts is a temporary expansion. The change counters of this graph and all of
            // its parents are saved and restored, so the caches are not invalidated.
            if ((opts & 2) != 0) // remember tempExpansion
                oldGrinvCC = saveGrinvCC();
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                if (sg instanceof Expandable && sg.getParentSgroup() == null) {
                    Expandable x = (Expandable)sg;
                    success = x.contract(opts) || success;
                }
            }
            if ((opts & 2) != 0) // restore invalidation state
                restoreGrinvCC(oldGrinvCC);
        }
        // restoreCache(0) pairs with the saveCache(0) made by expandSgroups when bit 2 is set.
        if ((opts & 2) != 0)
            restoreCache(0);
        return success;
    }

    public final boolean expandSgroups() {
        return expandSgroups(0);
    }

    public final boolean expandSgroups(int opts) {
        boolean success = false;
        if ((opts & 2) != 0)
            saveCache(0);
        if (sgroupVector != null) {
            long[] oldGrinvCC = null;
            if ((opts & 2) != 0) // remember tempExpansion
                oldGrinvCC = saveGrinvCC();
            // All S-groups are contracted in the GUI sense first, so each top-level S-group
            // expands from a known state.
            setGUIContracted(true);
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup) sgroupVector.get(i);
                if (sg.getParentSgroup() == null) {
                    boolean r = sg.expandRecursively(opts);
                    success |= r;
                }
            }
            if ((opts & 2) != 0) // restore tempExpansion
                restoreGrinvCC(oldGrinvCC);
        }
        return success;
    }

    /**
     * Is the molecule containing any copressed or expandable superatom?
     */
    public final boolean isExpandable(int opts) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                Expandable xsg = (Expandable) sg;
                if (!xsg.isExpanded())
                    return true;
                // An expanded S-group still counts as expandable when its XState is 3, unless bit
                // 2 of opts is set.
                if (sg.getXState() == 3
                        && (opts & 2) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the GUI contracted state of all the sgroups.
     */
    public final void setGUIContracted(boolean v) {
        long [] saved = null;
        int nsg = getSgroupCount();
        for (int i = 0; i < nsg; i++) {
            // When contracting, the S-groups are visited from last to first. When expanding, they
            // are visited from first to last.
            Sgroup sg = getSgroup(v ? nsg - i - 1: i);
            if (sg.getParentSgroup() == null) {
            	// Counters are saved once, lazily, and restored at the end, so changing the GUI
            	// state does not mark the graph chain as modified. The unified structure is still
            	// dropped when a state really changes.
            	if (saved == null) saved = saveGrinvCC();
                if (sg.setGUIStateRecursively(v))
                    unifiedStructure = null;
            }
        }
        if (saved != null) restoreGrinvCC(saved);
    }

    /**
     * Checks if any sgroups are in contracted state.
     */
    public final boolean isGUIContracted() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.getXState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ungroups an sgroup.  The sgroup is removed from this molecule
     * together with all of its potential child sgroups. Also all
     * superatom bond connectivity involved with the ungrouped sgroups
     * is removed from the attachment points where necessary.
     *
     * @return true if the sgroup is really an sgroup and it was removed;
     * false otherwise; this molecule remains unchanged.
     */
    public final boolean ungroupSgroup(Sgroup sg) {
        // When sg belongs to a child molecule, the call is passed on to that owner, so the removal
        // starts at the level that owns it.
        int i = sgroupVector != null ? sgroupVector.indexOf(sg) : -1;
        if (i >= 0) {
            Molecule pmol = sg.getParentMolecule();
            if (pmol == this)
                return ungroupSgroup(i);
            return pmol.ungroupSgroup(sg);
        }
        return false;
    }

    public final boolean ungroupSgroup(int i) {
        if (sgroupVector != null) {
            Sgroup sg = (Sgroup) sgroupVector.get(i);
            if (sg instanceof Expandable)
                ((Expandable) sg).expand(0);
            boolean childRemoved = false;
            // Child S-groups are ungrouped first, walking from the end. This shifts the indexes,
            // so sg is looked up again afterwards when a child was removed.
            for (int j = sgroupVector.size() - 1; j >= 0; j--) {
                Sgroup sg2 = (Sgroup) sgroupVector.get(j);
                if (sg2.getParentSgroup() == sg) {
                    ungroupSgroup(j);
                    childRemoved = true;
                }
            }
            // Attachment marks are cleared on the S-group's atoms and their valence is then
            // checked again.
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                if (a.getAttach() != 0) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }
            if (childRemoved)
                this.removeSgroupAt(indexOf(sg), true);
            else
                this.removeSgroupAt(i, true);
            return true;
        }
        return false;
    }

    /**
     * Returns the change counters for this graph followed by each ancestor, nearest first. For
     * example, a graph with two ancestors gives 3 entries.
     */
    private long [] saveGrinvCC()
    {
    	CGraph p = this;
    	int n = 1;
    	while((p = p.getParent()) != null) n++;
    	long [] oldGrinvCC = new long[n];
    	p = this;
    	for(int i = 0; i < n; ++i) {
    		oldGrinvCC[i] = p.getGrinvCC();
    		p = p.getParent();
    	}
    	return oldGrinvCC;
    }
    private void restoreGrinvCC(long [] oldGrinvCC)
    {
    	CGraph p = this;
    	for(int i = 0; i < oldGrinvCC.length; ++i) {
            p.setGrinvCC(oldGrinvCC[i]);
            p = p.getParent();
    	}
    }
    /**
     * Completely ungroups all sgroups.  All superatom bond
     * connectivity is ungrouped to equivalent ordinary bonds.
     */
    public final boolean ungroupSgroups() {
        boolean expanded = expandSgroups();
        MoleculeGraph u = getGraphUnion();
        int nsg = getSgroupCount();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolAtom a = u.getAtom(i);
            Sgroup sg = findSmallestSgroupContaining(a);
            boolean insg = sg != null;
            // The atom is detached from its smallest S-group and from every enclosing one in turn.
            while (sg != null) {
                this.setSgroupParent(a, sg, false);
                sg = sg.getParentSgroup();
            }
            if (insg && a.getAttach() != 0) {
                a.setAttach(0);
                a.valenceCheck();
            }
        }
        // Reports a change when expansion happened or the S-group count dropped.
        return expanded || getSgroupCount() != nsg;
    }

    protected final void addSgroupsOf(Molecule m) {
        List v = m.sgroupVector;
        if (v != null)
            for (int i = 0; i < v.size(); i++) {
                Sgroup sg = (Sgroup) v.get(i);
                addSgroup0(sg);
            }
    }

    protected final void removeSgroupsOf(Molecule m) {
        List v = m.sgroupVector;
        if (v != null)
            for (int i = v.size() - 1; i >= 0 && sgroupVector != null; i--) {
                Sgroup sg = (Sgroup) v.get(i);
                int j = sgroupVector.indexOf(sg);
                if (j >= 0)
                    removeSgroupAt(j, true);
            }
    }

    protected void removeAllSgroups() {
        sgroupVector = null;
    }

    protected void removeSgroupFromList(Sgroup sg) {
        List v = sgroupVector;
        if (v != null)
            v.remove(sg);
    }

    private void addSgroup(Sgroup sg, boolean setparent) {
        if (setparent)
            sg.setParentMolecule(this);
        sg.sgroupGraph.flags =
            (getDim() & 3);
        addSgroup0(sg);
    }

    private void addSgroup0(Sgroup sg) {
        if (sgroupVector == null)
            sgroupVector = new ArrayList();
        if (!sgroupVector.contains(sg))
            sgroupVector.add(sg);
        addChildSgroupsRecursively(sg);
        // Every S-group registered here is also registered in each enclosing Molecule up the
        // parent chain. Ancestors therefore always hold a superset of a child molecule's S-groups.
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule p = (Molecule) parentGraph;
            // The parent's addSgroup0 walks further up on its own, so one call here covers every
            // ancestor.
            p.addSgroup0(sg);
            p.addChildSgroupsRecursively(sg);
        }
    }

    private void addChildSgroupsRecursively(Sgroup sg) {
        int n = sg.getChildSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup child = sg.getChildSgroup(i);
            child.setParentMolecule(sg.getParentMolecule());
            if (!sgroupVector.contains(child)) {
                sgroupVector.add(child);
            }
        }
        for (int i = 0; i < n; i++) {
            Sgroup child = sg.getChildSgroup(i);
            addChildSgroupsRecursively(child);
        }
    }

    private void setSgroupAt(Sgroup sg, int i) {
        Sgroup old = (Sgroup) sgroupVector.get(i);
        sgroupVector.set(i, sg);
        removeChildSgroupsRecursively(old);
        addChildSgroupsRecursively(sg);
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule p = (Molecule) parentGraph;
            // The parent swaps the same old entry for the new one at the old entry's index in its
            // own list, because indexes differ between levels.
            p.setSgroupAt(sg, p.sgroupVector.indexOf(old));
        }
    }

    private void removeSgroupAt(int i, boolean rmchildren) {
        Sgroup sg = getSgroup(i);
        // The list entries are removed before the tree links are cut. removeSgroupRecursivelyAt
        // walks the child links to find which entries to drop.
        removeSgroupRecursivelyAt(i, rmchildren);
        Sgroup p = sg.getParentSgroup();
        if (p != null)
            p.removeChildSgroup(sg);
        if (rmchildren)
            sg.removeChildren();
    }

    private void removeSgroupRecursivelyAt(int i, boolean rmchildren) {
        if (sgroupVector != null) {
            Sgroup sg = (Sgroup) sgroupVector.get(i);
            sgroupVector.remove(i);
            if (rmchildren)
                removeChildSgroupsRecursively(sg);
            // Removal follows the same ancestor chain as addSgroup0, so the parent lists stay in
            // step. This assumes the parent holds sg. indexOf returns -1 otherwise, and the
            // parent's remove(-1) would throw.
            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule p = (Molecule) parentGraph;
                int k = p.sgroupVector.indexOf(sg);
                p.removeSgroupRecursivelyAt(k, rmchildren);
                if (rmchildren)
                    p.removeChildSgroupsRecursively(sg);
            }
        }
    }

    private void removeChildSgroupsRecursively(Sgroup sg) {
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup child = sg.getChildSgroup(i);
            removeChildSgroupsRecursively(child);
            sgroupVector.remove(child);
            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule p = (Molecule) parentGraph;
                // When an ancestor list still holds sg, the child link is left in place. The
                // parent's pass still needs that link to find and remove the child from its own
                // list.
                int k = p.sgroupVector.indexOf(sg);
                if (k < 0)
                    sg.removeChildSgroup(child);
            } else
                sg.removeChildSgroup(child);
        }
    }

    /**
     * Gets a unified structure of the molecule.  In case of a
     * contracted structure, it gets the expanded structure as a
     * <code>SelectionMolecule</code>.
     *
     * @see beldetia.struc.sgroup.Sgroup#expand Sgroup.expand
     */
    final protected SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule m = unifiedStructure;
        // The cached union is rebuilt when it is missing, when this graph changed, or when the
        // cached copy itself was modified.
        if (m == null ||
                grinvCC != unifiedStructureCC ||
                m.getGrinvCC() != unifiedStructureCC) {
            this.unifiedStructure = m =
                    new SelectionMolecule();
            fillSelectionMolecule(m);
            this.unifiedStructureCC = m.grinvCC = grinvCC;
        }
        // The flags and location are copied onto the cache on every call, even when it is reused.
        m.flags = flags;
        m.setLocation(this.getLocation());
        return m;
    }

    /**
     * Gets the bond length of a molecule.
     */
    public double bondlength() {
        MoleculeGraph m = getGraphUnion();
        return m == this ? super.bondlength() : m.bondlength();
    }

    public final CGraph[] findFrags(Class cl) {
        CGraph[] frags = super.findFrags(cl);
        // An S-group that ends up in more than one fragment is removed from all of them, including
        // the first one holding it.
        if (frags != null && (frags.length == 0 || frags[0] instanceof Molecule)) {
            //remove broken sgroups from the fragments
            for (int i = 0; i < frags.length; ++i) {
                Molecule mi = (Molecule)frags[i];
                for (int j = mi.getSgroupCount()-1; 0 <= j; --j) {
                    Sgroup sg = mi.getSgroup(j);
                    boolean brokenfound = false;
                    for (int k = i+1; k < frags.length; ++k) {
                        Molecule mk = (Molecule)frags[k];
                        int l = mk.indexOf(sg);
                        if (0 <= l) {
                            //the sgroup is incorrectly duplicated in two or more fragments
                            mk.removeSgroupAt(l, true);
                            brokenfound = true;
                        }
                    }
                    if (brokenfound) {
                        //remove the broken sgroup from this fragment, too
                        mi.removeSgroupAt(j, true);
                    }
                }
            }
            return frags;
        }
        return frags;
    }
    /**
     * Returns an arrays of separate molecular formulas, which
     * are not connected via covalent bonds. It expands all superatoms of this
     * molecule
     *
     * @return array of fragments
     *
     * @see #findFrags(Class)
     */
    public final Molecule[] convertToFrags() {
        // Superatoms are expanded first, so the fragments contain real atoms. The molecule is left
        // expanded.
        setGUIContracted(false);
        CGraph[] cc = findFrags(Molecule.class);
        if (cc == null)
            return null;
        Molecule[] res = new Molecule[cc.length];
        for (int i = 0; i < cc.length; i++)
            res[i] = (Molecule) cc[i];
        return res;
    }

    /**
     * Returns an arrays of separate molecular formulas, which
     * are not connected via covalent bonds.
     *
     * @return array of fragments
     *
     * @see #findFrags(Class)
     */
    public final SelectionMolecule[] findFrags() {
        CGraph[] cc = findFrags(SelectionMolecule.class);
        if (cc == null)
            return null;
        SelectionMolecule[] res = new SelectionMolecule[cc.length];
        for (int i = 0; i < cc.length; i++)
            res[i] = (SelectionMolecule) cc[i];
        return res;
    }

    protected void fillSelectionMolecule(SelectionMolecule s) {
        s.flags = flags;
        addAtomsAndBondsTo(s);
    }
    /**
     * Clears all extra labels of the atoms.
     */
    public void clearExtraLabels() {
        for ( int i = 0; i < this.getAtomCount(); i++ )
            getAtom( i ).clearExtraLabel();
    }
    public double [] getVisibleCoords( MolAtom ma) {
        if(ma instanceof SgroupAtom) return new double[] {ma.getX(), ma.getY(), ma.getZ()};
        for ( int i = 0; i < getSgroupCount(); i++ ) {
            Sgroup sgroup = getSgroup( i );
            if ( sgroup.getType() == Sgroup.ST_SUPERATOM) {
                int xState = sgroup.getXState();
                // For a superatom S-group (type 0) in XState 0, 2 or 3, a member atom is shown at
                // its superatom's coordinates. Nested cases are resolved by recursion.
                if ( ( xState == 3 ||
                       xState == 2 ||
                       xState == 0 ) &&
                       sgroup.hasAtom(ma) ) {
                    return getVisibleCoords( ((SuperatomSgroup) sgroup).getSuperAtom() );
                }
            }
        }
        return new double[] {ma.getX(), ma.getY(), ma.getZ()};
    }
    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = (Sgroup) sgroupVector.get(i);
            // Only S-groups owned by this molecule are transformed, so that inherited ones are not
            // moved twice.
            if (sg.getParentMolecule() == this)
                sg.transformByParent(t, incg);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Stream version 1. readObject rejects anything newer and reads a property container only
        // for version 0.
        oos.writeByte(1);
        oos.writeLong(getStartPosition());
        oos.writeLong(getEndPosition());
        oos.writeObject(getInputFormat());
        oos.writeObject(getName());
        oos.writeObject(getComment());
        {
            int n = getSgroupCount();
            oos.writeInt(n);
            for (int i = 0; i < n; i++)
                oos.writeObject(getSgroup(i));
            // Reserved options byte. It is always 0 when writing and is read and ignored.
            byte opts = 0;
            oos.writeByte(opts);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 1)
            throw new IOException("Cannot deserialize molecule with future version (" + version + ")");
        fileStartPosition = ois.readLong();
        fileEndPosition = ois.readLong();
        inputFormat = (String) ois.readObject();
        moleculeName = (String) ois.readObject();
        moleculeComment = (String) ois.readObject();
        if (version == 0) {
            propertyContainer.clear();
            propertyContainer.readExternal(ois);
        }
        int n = ois.readInt();
        // The list stays null when there are no S-groups, in line with the empty-list rule.
        if (n != 0)
            sgroupVector = new ArrayList();
        for (int i = 0; i < n; i++) {
            Sgroup sg = (Sgroup) ois.readObject();
            sgroupVector.add(sg);
            MoleculeGraph g = sg.sgroupGraph;
            // Edges are rebuilt for owned S-group graphs that come back without any bonds.
            if (sg.getParentMolecule() == this && g.getEdgeCount() == 0) {
                g.regenEdges();
            }
        }
        ois.readByte();
    }
}
