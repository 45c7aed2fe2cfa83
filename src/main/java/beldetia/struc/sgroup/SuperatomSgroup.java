package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Superatom S-group. Superatom S-groups are expanded or contracted.
 * 
 * <P>
 * When expanded, the atoms of the S-group are part of the parent molecule and
 * the crossing bonds connect them to the outer atoms.
 * 
 * <P>
 * When contracted, the S-group atoms are replaced in the parent molecule by a
 * single superatom, which is bound to the outer atoms.
 * 
 * <P>
 * Attachment atoms are the atoms inside the S-group to which a crossing bond
 * is connected.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {

    private static final long serialVersionUID = 2968529752634209305L;

    /**
     * attachment points in the expanded graph version
     */
    transient MolAtom[] attachAtoms = new MolAtom[0];

    /** superatom */
    transient SgroupAtom superAtom = new SgroupAtom(this);

    /**
     * The expanded state: <code>true</code> if the superatom S-group is
     * expanded, <code>false</code> if it is contracted.
     */
    private transient boolean expandedState = false;

    /**
     * Remember the indices of atoms at contraction time to restore them in the
     * same order at expansion time.
     */
    private transient int[] savedAtomIndices = null;

    public SuperatomSgroup(Molecule parent) {
        this(parent, true);
    }

    /**
     * Main SuperatomSgroup constructor.
     * 
     * @param parent
     *            Parent molecule
     * @param expanded
     *            State of the new Superatom S-group, this will be the expanded
     *            state
     */
    public SuperatomSgroup(Molecule parent, boolean expanded) {
        // The second argument maps the expanded flag to 1 and the contracted flag to 2 for the
        // superclass.
        super(parent, 0, expanded ? 1 : 2);
        this.expandedState = expanded;
    }

    /**
     * Clone constructor. Uses the clone constructor of Sgroup.
     * After creating this object's members, it sets the superatom to the
     * correspondent in parent molecule. The contracted/expanded state will not
     * be changed.
     */
    protected SuperatomSgroup(SuperatomSgroup sg, Molecule m, Sgroup psg) {
        super(sg, m, psg);
        // get attached atoms.
        setAttachAtoms(new MolAtom[sg.attachAtoms.length]);
        for (int i = 0; i < sg.attachAtoms.length; i++) {
            MolAtom a = sg.attachAtoms[i];
            // Attachment atoms are mapped by their index in the source graph, so the copy's atom
            // order must match the source.
            int k = sg.sgroupGraph.indexOf(a);
            this.attachAtoms[i] = getAtom(k);
        }

        // get superatom from the parent S-group
        this.superAtom = null;
        if (psg != null) {
            // The superatom is looked up in the source's parent S-group, and the copy's
            // counterpart at the same index in psg is used.
            int k = sg.getParentSgroup().indexOf(sg.superAtom);
            if (k >= 0) {
                this.superAtom = (SgroupAtom) psg.getAtom(k);
            }
        }
        this.expandedState = sg.expandedState;

        // take the superatom from the new parent molecule
        if (m != null) {
            MoleculeGraph parentGraph = sg.getParentMolecule();
            int j = (parentGraph != null) ? parentGraph.indexOf(sg.superAtom) : -1;
            if (j >= 0) {// superatom is in the parent's molecule graph
                // set the superatom from the parent's molecule graph
                SgroupAtom newSuper = (SgroupAtom) m.getNode(j);
                newSuper.sgroup = this;
                if (this.superAtom != null && this.superAtom != newSuper) {
                    // superatom in parent sgroup is different than
                    // superatom in parent molecule
                    throw new RuntimeException(
                            "superatom in parent S-group is different than superatom in parent molecule");
                }
                this.superAtom = newSuper;
            }
        }
        // If neither parent held the superatom, as in an expanded source, a fresh copy is made;
        // either way it is then rebound to this group.
        if (this.superAtom == null) {
            this.superAtom = sg.superAtom.cloneFromSgroupCopy();
        }
        this.superAtom.sgroup = this;
    }

    /**
     * Returns the superatom.
     * 
     * @return the superatom
     */
    public final SgroupAtom getSuperAtom() {
        return this.superAtom;
    }

    public final MolAtom[] getAttachAtoms() {
        MolAtom[] tmp = new MolAtom[this.attachAtoms.length];
        System.arraycopy(this.attachAtoms, 0, tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * The superclass graph is reordered so the attachment atoms come first, in attachAtoms order;
     * setSgroupGraph relies on this when it reads the first atoms back. A missing attachment atom
     * is an error.
     */
    public SelectionMolecule getSgroupGraph() {
        // make sure the attach atoms are in the correct order
        SelectionMolecule smol = super.getSgroupGraph();
        // Only up to the graph's atom count, so a graph smaller than attachAtoms cannot overrun.
        int n = Math.min(this.attachAtoms.length, smol.getAtomCount());
        for (int i = 0; i < n; i++) {
            MolAtom a = this.attachAtoms[i];
            int j = smol.indexOf(a);
            if (j < 0) {
                throw new RuntimeException("invalid SuperatomSgroup: attachment atom is not in the graph");
            } else if (i != j) {
                smol.swapNodes(i, j);
            }
        }
        return smol;
    }

    public void setSgroupGraph(SelectionMolecule smol) {
        super.setSgroupGraph(smol);
        // While contracted, the first n graph atoms are taken as the attachment atoms, n being the
        // superatom's connection count, which matches the order getSgroupGraph produces.
        if (!this.expandedState) {
            int n = this.superAtom.getEdgeCount();
            setAttachAtoms(new MolAtom[n]);
            for (int i = 0; i < n; i++) {
                // the first atoms of the graph are the attachment atoms
                this.attachAtoms[i] = smol.getAtom(i);
            }
        }
    }

    public Sgroup cloneSgroup(Molecule m, Sgroup psg) {
        return new SuperatomSgroup(this, m, psg);
    }

    public final void setAtom(int i, MolAtom a) {
        CNode orig = sgroupGraph.getAtom(i);
        super.setAtom(i, a);
        sgroupGraph.setNode(i, a);
        for (int j = 0; j < this.attachAtoms.length; j++) {
            if (this.attachAtoms[j] == orig) {
                this.attachAtoms[j] = a;
            }
        }
    }

    protected final void removeAtom(MolAtom a, int opts) {
        super.removeAtom(a, opts);
        removeAttachAtom(a);
    }

    public final void removeBond(MolBond b) {
        super.removeBond(b);
        // If the removed bond is one of the superatom's connections, the attachment atom at the
        // same index goes too, keeping both lists aligned.
        int j = this.superAtom.indexOf(b);
        if (j >= 0) {
            this.superAtom.removeConnection(j);
            removeAttachAtom(j);
        }
    }

    public MolBond[] findCrossingBonds() {
        if (this.expandedState) {
            return super.findCrossingBonds();
        } else {
            // While contracted, the crossing bonds are exactly the superatom's bonds, in
            // connection order.
            MolBond[] xbonds = new MolBond[this.superAtom.getBondCount()];
            for (int i = 0; i < xbonds.length; i++) {
                xbonds[i] = this.superAtom.getBond(i);
            }
            return xbonds;
        }
    }

    public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
        if (this.expandedState) {
            return super.getCrossingAtoms(xbonds);
        } else {
            // While contracted, every crossing bond ends at the superatom itself.
            MolAtom[] atoms = new MolAtom[xbonds.length];
            for (int i = 0; i < xbonds.length; i++) {
                atoms[i] = this.superAtom;
            }
            return atoms;
        }
    }

    /**
     * Returns the atom that is most likely the attachment point.
     */
    public MolAtom findAttachAtom() {
        MolAtom a = null; // preferred attachment atom

        if (isContracted()) {
            // already contracted: attachAtoms is valid
            if (this.attachAtoms.length > 0) {
                a = findMostLikelyAttachAtom(this.attachAtoms);
            } else {
                a = findMostLikelyAttachAtom(getLegalAttachAtoms());
            }
        } else {
            // expanded: find xbonds
            MolBond[] xbonds = findCrossingBonds();
            if (xbonds.length != 0) {
                MolAtom[] atoms = getCrossingAtoms(xbonds);
                a = findMostLikelyAttachAtom(atoms);
            } else {
                a = findMostLikelyAttachAtom(getLegalAttachAtoms());
            }
        }

        if (a == null) {
            // nothing found: return the most likely of all atoms
            MolAtom[] atoms = getAtomArray();
            a = findMostLikelyAttachAtom(atoms);
        }
        return a;
    }

    /**
     * Returns the atom that is most plausible. Atoms with attachment value 1
     * are preferred, then 3, then 2, then atoms without attachment value; among
     * equal ones the first in the list is returned.
     */
    private static MolAtom findMostLikelyAttachAtom(MolAtom[] atoms) {
        MolAtom a = null;
        for (int i = 0; i < atoms.length; i++) {
            if (isMoreLikelyAttachThan(atoms[i], a)) {
                a = atoms[i];
            }
        }
        return a;
    }

    /**
     * Rank order is 1, 3, 2, then 0. Only a strictly better value replaces the current best, so
     * ties keep the earlier atom; a null best is replaced by any non-null atom.
     */
    private static boolean isMoreLikelyAttachThan(MolAtom a, MolAtom best) {
        if (best == null) {
            return a != null;
        } else {
            int bestAttach = best.getAttach();
            int attach = a.getAttach();
            if (bestAttach == 0) {
                return attach != 0;
            } else if (bestAttach == 2) {
                return attach == 1 || attach == 3;
            } else if (bestAttach == 3) {
                return attach == 1;
            } else {
                return false;
            }
        }
    }

    public boolean hasBrackets() {
        return this.expandedState;
    }

    /**
     * Returns <CODE>true</CODE> if the specified atom is a member of this
     * S-group, including the superatom.
     * 
     * @param a
     *            the atom
     * @return <code>true</code> if the atom is found
     */
    public boolean hasAtom(MolAtom a) {
        if (super.hasAtom(a)) {
            return true;
        } else if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            return sa.getSgroup() == this;
        } else {
            return false;
        }
    }

    /**
     * Sets the Expanded state of the S-group. Unbinds the crossing atoms and
     * moves the superatom graph into the parent graph. The superatom itself is
     * removed from the molecule.
     * 
     * <P>
     * If parent S-groups exist, the atoms from our atom array are added to
     * them as well.
     * 
     * <P>
     * If the internally saved array of indices is still valid for this
     * molecule, then the atoms are inserted at their former indices.
     * 
     * @param opts
     *            option flags
     * @return <code>true</code> if something has been changed
     * @throws IllegalArgumentException
     *             if the group is invisible
     */
    public final boolean expand(int opts) throws IllegalArgumentException {

        boolean success = false;

        // expand this Superatom Sgroup only if it's not yet expanded
        if (!this.expandedState) {

            if (!isVisible()) {
                throw new IllegalArgumentException("cannot expand invisible group");
            }

            Molecule parentMol = getParentMolecule();

            int i = parentMol.indexOf(this.superAtom);

            // Unbinding detaches the crossing bonds from the superatom and reconnects them to the
            // attachment atoms in attachAtoms order, so attachAtoms must match the superatom's
            // connections one to one.
            MolBond[] xbonds = this.superAtom.unbind(this.attachAtoms);

            // remember edges' indices
            // remember order in order[]
            int[] xbondi = new int[xbonds.length]; // buffer
            // Bond indices must be read here, while the crossing bonds are still in the parent
            // molecule, so they can be reinserted at the same positions later.
            int[] xbondorder = orderBonds(xbonds, xbondi, parentMol);

            // The superatom leaves the parent molecule first, then every ancestor S-group, so no
            // graph still refers to it once its atoms return.
            removeGroupedAtom(parentMol, this.superAtom, null, 0);

            Sgroup sg;
            for (sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
                removeAtom(sg, this.superAtom, 1);
            }

            // restore the appropriate ordering of atoms:
            // if parentMol's atoms were not reordered since contraction, then
            // re-insert these atoms in their former indices, else append them
            boolean useSavedIndices = false;
            if (this.savedAtomIndices != null) {
                useSavedIndices = true;
                int na = parentMol.getAtomCount();
                int ii = i;
                // Each saved index is checked against the atom count as it would be after the
                // later (higher) entries are reinserted; na grows by one per entry, so k may equal
                // the current count and then appends.
                for (int j = this.savedAtomIndices.length - 1; j >= 0; j--) {
                    int k = this.savedAtomIndices[j];
                    if (k < 0 || k > na) {
                        useSavedIndices = false;
                        break;
                    }
                    // ii tracks where the superatom's slot moves as lower-indexed atoms are
                    // reinserted ahead of it; with saved indices 2, 5 and the superatom at 2, ii
                    // ends as 2 only if the head entry lands exactly on the superatom's slot.
                    if (k < ii) {
                        ii++;
                    }
                    na++;
                }
                // check the tail's offset from superatom's index
                useSavedIndices &= (this.savedAtomIndices[0] == ii);
            }
            if (useSavedIndices) {
                // insert from the tail to keep indices
                for (int j = this.savedAtomIndices.length - 1; j >= 0; j--) {
                    int k = this.savedAtomIndices[j];
                    parentMol.insertNode(k, getAtom(j));
                }
            } else {
                // superatom's index and order of components are changed
                parentMol.insertNode(i, getAtom(0)); // base atom

                for (int j = 1; j < getAtomCount(); j++) {
                    parentMol.add(getAtom(j));
                }
            }

            // add the atoms to all parent S-groups too
            for (sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
                for (int j = 0; j < getAtomCount(); j++) {
                    sg.add(getAtom(j));
                }
            }

            // now add the graph itself
            CGraph g = sgroupGraph;

            // only load coordinate adjustment plugin if it's not a dry run
            if (parentMol.getDim() != 0 && (opts & 2) == 0) {
                CallbackIface ci = null;

                try {
                    ci = (CallbackIface) MarvinModule.load("SuperatomSgroupCoords", null);
                } catch (SecurityException sex) {
                    throw sex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ci = null;
                }

                if (ci != null) {
                    ci.callback("setMol", parentMol);
                    ci.callback("setSgroupBonds", xbonds);
                    ci.callback("setSgroupGraph", g);
                    ci.callback("setOptions", new Integer(opts));
                    ci.callback("expand", this);
                }
            }

            // add edges from the Superatom graph
            for (int j = 0; j < g.getEdgeCount(); j++) {
                parentMol.add(g.getEdge(j));
            }

            // add crossing bonds in the order they were in the parent molecule
            for (int j = 0; j < xbondorder.length; j++) {
                // Crossing bonds go back in ascending index order so that each insertEdge position
                // is valid at the time of insertion and the final bond indices match those before
                // expansion.
                int k = xbondorder[j];
                parentMol.insertEdge(xbondi[k], xbonds[k]);
            }

            for (int j = 0; j < this.attachAtoms.length; j++) {
                // After reconnection each attachment atom's valence is checked again, since its
                // bonds changed; attachAtoms is then cleared because it is only kept while
                // contracted.
                this.attachAtoms[j].valenceCheck(0);
            }
            setAttachAtoms(new MolAtom[0]);

            // and finally, we are expanded now
            this.expandedState = true;
            // The state flag is set before calling the superclass, so overridden queries made
            // during super.expand already see the expanded state.
            success = super.expand(opts);
        }

        // Flag 4 stops recursion into children; without it every Expandable child is expanded as
        // well, and any change sets the returned result.
        if ((opts & 4) == 0) {
            // expand the child Sgroups
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                if (sg instanceof Expandable) {
                    success = ((Expandable) sg).expand(opts) || success;
                }
            }
        }

        return success;
    }

    /**
     * Returns the expanded state.
     * 
     * @return the expanded state
     */
    public final boolean isExpanded() {
        return this.expandedState;
    }

    /**
     * Sets the Contracted state of the Superatom S-group. Replaces the atoms
     * of the S-group in the parent molecule by the superatom, and if there are
     * parent S-groups, the superatom is added to them instead of the internal
     * atoms.
     * 
     * <P>
     * The former indices of the atoms are saved in order to try to restore
     * them upon expansion.
     * 
     * @param opts
     *            option flags
     * @return <code>true</code> if something has been changed
     * @throws IllegalArgumentException
     *             if the group is invisible
     */
    public final boolean contract(int opts) throws IllegalArgumentException {

        if (!isVisible()) {
            throw new IllegalArgumentException("cannot contract invisible group");
        }

        boolean success = false;

        // Children are contracted before this group, so their superatoms, not their inner atoms,
        // become members of this group and move into its graph.
        if ((opts & 4) == 0) {
            // contract the child Sgroups
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                if (sg instanceof Expandable) {
                    success = ((Expandable) sg).contract(opts) || success;
                }
            }
        }

        // when expanded, transform to contracted now
        if (this.expandedState) {
            Molecule parentMol = getParentMolecule();

            // find the crossing bonds and the attachment atoms
            MolBond[] xbonds = findCrossingBonds();
            // Attachment atoms are taken from the crossing bonds before binding, so attachAtoms[i]
            // pairs with xbonds[i] and with the superatom's i-th connection.
            setAttachAtoms(getCrossingAtoms(xbonds));

            // bind the superatom to all our attachment atoms
            this.superAtom.bind(this.attachAtoms, xbonds);

            // find position of lowest-numbered Atom (for superatom)
            int imin = parentMol.getAtomCount();

            // remember former order of atoms
            int k;
            // The saved index array is reused only when its length still equals the atom count,
            // keeping one entry per S-group atom.
            if (this.savedAtomIndices == null || this.savedAtomIndices.length != getAtomCount()) {
                this.savedAtomIndices = new int[getAtomCount()];
            }
            // also keep the order of edges
            CEdge[] edgeOrder = parentMol.getEdgeArray();
            Sgroup sg;

            for (int i = 0; i < getAtomCount(); i++) {
                MolAtom a = getAtom(i);

                k = parentMol.indexOf(a);
                if (k >= 0 && k < imin) {
                    imin = k;
                }

                // A member that is itself a superatom keeps its own attachment atoms; plain
                // removal would clear them.
                removeGroupedAtomInContract(a, xbonds);
                // k is stored even when negative; a negative entry later disables reuse of the
                // saved positions in expand.
                this.savedAtomIndices[i] = k;

                // replace a by the new superatom in all parent's sgroups
                for (sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
                    sg.replaceAtom(a, this.superAtom, 2);
                }
            }

            // only load coordinate adjustment plugin if it's not a dry run
            if (parentMol.getDim() != 0 && (opts & 2) == 0) {
                CallbackIface ci = null;

                try {
                    ci = (CallbackIface) MarvinModule.load("SuperatomSgroupCoords", null);
                } catch (SecurityException sex) {
                    throw sex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ci = null;
                }

                if (ci != null) {
                    ci.callback("setMol", parentMol);
                    ci.callback("setSgroupBonds", xbonds);
                    ci.callback("setSgroupGraph", this.sgroupGraph);
                    ci.callback("contract", this);
                }
            }

            // add the superatom into the Molecule
            parentMol.insertNode(imin, this.superAtom);

            // Only the direct parent S-group gets the superatom here; the replaceAtom calls above
            // have already swapped it into every ancestor.
            if ((sg = getParentSgroup()) != null) {
                sg.add(this.superAtom);
            }

            // add the crossing bonds
            for (int i = 0; i < xbonds.length; i++) {
                parentMol.add(xbonds[i]);
            }

            this.sgroupGraph.regenEdges();

            // restore the original edge order
            this.sgroupGraph.sortEdgesAccordingTo(edgeOrder);

            this.expandedState = false;
            success = super.contract(opts);
        }

        return success;
    }

    /**
     * Acting as removeGroupedAtom in contraction: for superatoms the
     * attachment atoms are preserved.
     */
    private void removeGroupedAtomInContract(MolAtom a, MolBond[] xbonds) {
        Molecule parentMol = getParentMolecule();
        SuperatomSgroup asg = null;
        if (a instanceof SgroupAtom) {
            asg = ((SgroupAtom) a).getSgroup();
        }
        MolAtom[] savedatch = (asg != null) ? asg.getAttachAtoms() : null;

        removeGroupedAtom(parentMol, a, xbonds, 0);

        if (savedatch != null) {
            asg.setAttachAtoms(savedatch);
        }
    }

    /**
     * Orders the bonds by their index in the molecule graph <code>m</code>.
     * 
     * @param xbonds the bonds
     * @param xbondi array to store the bond indices
     * @param m the molecule
     * @return the positions of the bonds in ascending order of their indices
     */
    private static int[] orderBonds(MolBond[] xbonds, int[] xbondi, MoleculeGraph m) {
        int[] order = new int[xbonds.length]; // buffer

        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }

        // the indices must be stored before the bonds are removed from the
        // molecule
        for (int i = 0; i < xbonds.length; i++) {
            xbondi[i] = m.indexOf(xbonds[i]);
        }

        // This is a selection-style sort of positions by bond index. For indices {7, 2, 5} it
        // returns order {1, 2, 0}.
        for (int i = 0; i < xbonds.length - 1; i++) {
            for (int j = i + 1; j < xbonds.length; j++) {
                MolBond b = xbonds[order[j]];
                int bj = xbondi[order[j]];

                if (bj < xbondi[order[i]]) {
                    int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
        }

        return order;
    }

    public final boolean isContracted() {
        return !this.expandedState;
    }

    public boolean isBracketVisible() {
        return false; // the bracket is not visible -- the user will see the
        // superatom
    }

    public boolean areChildSgroupsVisible() {
        return this.expandedState && super.areChildSgroupsVisible();
    }

    /**
     * Finds the legal attachment points: the first atom for each attachment
     * value, collected in an array of 4 elements indexed by the attachment
     * value.
     */
    public final MolAtom[] getLegalAttachAtoms() {
        MolAtom a;
        // Slot 0 is unused; it keeps the indexing direct for values 1 to 3. The result keeps at
        // most one atom per value, in ascending value order.
        MolAtom[] tmp = new MolAtom[4]; // labels are 1,2,3
        int n = 0;
        for (int i = 0; i < this.sgroupGraph.getAtomCount(); i++) {
            a = this.sgroupGraph.getAtom(i);
            int k = a.getAttach();
            if (k != 0 && tmp[k] == null) {
                tmp[k] = a;
                n++;
            }
        }

        MolAtom[] atoms = new MolAtom[n];
        int j = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] != null) {
                atoms[j++] = tmp[i];
            }
        }
        return atoms;
    }

    /**
     * Checks if the specified atom is bound to a legal attachment atom of this
     * SuperatomSgroup.
     * 
     * @param a
     *            the atom
     * @return <code>true</code> if the atom is bound to a legal attachment
     *         atom, <code>false</code> otherwise
     */
    public final boolean isLegalAttachment(MolAtom a) {
        MolAtom[] legal = getLegalAttachAtoms();
        boolean found = false;
        for (int j = 0; j < legal.length && !found; j++) {
            if (legal[j].isBoundTo(a)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Returns the legal attachment atoms that are not yet used. An atom with
     * attachment value 3 may have one outer connection or attachment, other
     * atoms none.
     * 
     * @return the free atoms
     */
    public final MolAtom[] getFreeLegalAttachAtoms() {

        MolAtom[] tmp = getLegalAttachAtoms();

        int n = tmp.length;

        for (int i = 0; i < tmp.length; i++) {
            MolAtom a = tmp[i];

            // count the bonds to atoms outside the S-group
            int nx = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom aa = (MolAtom) a.getLigand(j);
                if (indexOf(aa) < 0) {
                    nx++;
                }
            }

            // A value-3 atom may carry one outer bond; any other legal atom is free only with no
            // outer bond, and two or more outer bonds always disqualify it.
            if ((nx == 1 && a.getAttach() != 3) || nx > 1) {
                tmp[i] = null;
                n--;
            } else {
                // check for the attach point reuse in the current superatom
                int na = 0;
                for (int j = 0; j < this.attachAtoms.length; j++) {
                    if (this.attachAtoms[j] == tmp[i]) {
                        na++;
                    }
                }
                // The same limit applies to how often the atom already appears in attachAtoms.
                if ((na == 1 && a.getAttach() != 3) || na > 1) {
                    tmp[i] = null;
                    n--;
                }
            }
        }

        MolAtom[] atoms = new MolAtom[n];
        int j = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] != null) {
                atoms[j++] = tmp[i];
            }
        }
        return atoms;
    }

    /**
     * Creates a molecule from this S-group and sets the attachment values of
     * its crossing atoms.
     * 
     * @return the created molecule
     */
    public Molecule createMolecule() {
        Molecule m = super.createMolecule();

        // set the attachment indices, if any
        SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(0);

        MolBond[] xbonds = findCrossingBonds();
        MolAtom[] xatoms = getCrossingAtoms(xbonds);

        boolean[] visited = new boolean[xatoms.length];
        boolean[] used = new boolean[4];
        // Existing attachment values in the group are reserved so that new ones don't collide with
        // them.
        for (int i = 0; i < this.sgroupGraph.getAtomCount(); i++) {
            MolAtom a = this.sgroupGraph.getAtom(i);
            used[a.getAttach()] = true; // reserve all attachment indices
            // that were previously used
        }

        // k is the first free single-connection value: 1, else 2, else 3.
        int k = (used[1]) ? ((used[2]) ? 3 : 2) : 1;

        for (int i = 0; i < xatoms.length; i++) {
            // Crossing atoms are mapped to the new molecule's S-group by their index in this
            // group.
            xatoms[i] = sg.getAtom(indexOf(xatoms[i]));
        }

        for (int i = 0; i < xatoms.length; i++) {
            MolAtom a = xatoms[i];
            if (!visited[i]) {
                visited[i] = true;
                // determine whether more than one connection goes to this atom
                int n = 1;
                for (int j = 0; j < xatoms.length; j++) {
                    if (!visited[j] && xatoms[j] == a) {
                        visited[j] = true;
                        n++;
                    }
                }

                // Only atoms without a value are labelled: several connections give 3, a single
                // one takes k while k is 1 or 2. Once k reaches 3, extra single-connection atoms
                // stay unlabelled.
                if (a.getAttach() == 0) {
                    if (n > 1) // more than one connection
                    {
                        a.setAttach(3, sg);
                    } else if (k <= 2) {
                        // only one connection
                        a.setAttach(k, sg);
                        k++;
                        // If the next value is already reserved, k jumps to 3, which stops any
                        // further single-connection labels.
                        if (used[k]) {
                            k = 3;
                        }
                    }

                    // add attachments to the attachment atoms array only when
                    // contracted
                    if (!this.expandedState && a.getAttach() != 0) {
                        // Each atom is added at most once to the new group's attachment list.
                        int j = 0;
                        while (j < sg.attachAtoms.length) {
                            if (sg.attachAtoms[j] == a) {
                                break;
                            }
                            j++;
                        }
                        if (j == sg.attachAtoms.length) {
                            sg.addAttachAtom(a);
                        }
                    }
                }
            }
        }

        return m;
    }

    /**
     * Appends an attachment atom.
     */
    protected void addAttachAtom(MolAtom a) {
        MolAtom[] tmp = new MolAtom[this.attachAtoms.length + 1];
        System.arraycopy(this.attachAtoms, 0, tmp, 0, this.attachAtoms.length);
        tmp[this.attachAtoms.length] = a;
        setAttachAtoms(tmp);
    }

    /**
     * Overwrites the attachment atom array.
     */
    private void setAttachAtoms(MolAtom[] a) {
        this.attachAtoms = a;
    }

    /**
     * Removes all occurrences of the specified attachment atom.
     */
    private void removeAttachAtom(MolAtom a) {
        int n = this.attachAtoms.length;
        // Scanning backwards keeps earlier indices valid while entries are removed.
        for (int i = n - 1; i >= 0; i--) {
            if (this.attachAtoms[i] == a) {
                removeAttachAtom(i);
            }
        }
    }

    /**
     * Removes a single attach atom at the specified index and generates a new
     * array for the remaining atoms.
     * 
     * @param i
     *            index of the attach atom to be removed
     */
    void removeAttachAtom(int i) {
        int n = this.attachAtoms.length;
        if (i < n - 1) {
            System.arraycopy(this.attachAtoms, i + 1, this.attachAtoms, i, n - 1 - i);
        }
        n--;
        MolAtom[] tmp = new MolAtom[n];
        System.arraycopy(this.attachAtoms, 0, tmp, 0, n);
        setAttachAtoms(tmp);
    }

    /**
     * Replaces an atom; the attachment atoms are also replaced unless option
     * flag 2 is set.
     */
    public final void replaceAtom(MolAtom olda, MolAtom newa, int opts) {
        super.replaceAtom(olda, newa, opts);

        // Flag 2 leaves attachAtoms unchanged; contract relies on this when it swaps a child's
        // atoms for a superatom in ancestor groups.
        if (this.attachAtoms != null && (opts & 2) == 0) {
            for (int i = 0; i < this.attachAtoms.length; i++) {
                if (this.attachAtoms[i] == olda) {
                    this.attachAtoms[i] = newa;
                }
            }
        }
    }

    /**
     * Updates the crossing bonds of this Sgroup.
     * 
     * @return the updated list of crossing bonds
     */
    public final MolBond[] updateSgroupCrossings() {
        MolBond[] crossingBonds = findCrossingBonds();
        setAttachAtoms(getCrossingAtoms(crossingBonds));
        return crossingBonds;
    }

    /**
     * 
     * @param opts if flag 1 is set, the atom symbols are also listed
     * @return superatom sgroup string representation
     */
    public String toString(int opts) {
        String s = super.toString(0);

        if ((opts & 1) != 0) {
            return (s + '[' + getSubscript() + (isExpanded() ? ",X:" : ",C:") + ':' + getAtomSymbolListAsString(this.sgroupGraph
                    .getAtomArray()) + ']');
        } else {
            return (s + '[' + getSubscript() + (isExpanded() ? ",X]" : ",C]"));
        }
    }

    /**
     * Serialization.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version 1 adds the saved atom indices; a count of 0 is written for null, and read back
        // as null.
        oos.writeByte(1); // version
        oos.writeInt(this.attachAtoms.length);
        for (int i = 0; i < this.attachAtoms.length; i++) {
            oos.writeObject(this.attachAtoms[i]);
        }
        oos.writeObject(this.superAtom);
        oos.writeBoolean(this.expandedState);
        // version 1. - restore ordering of atoms
        int nsavi = (this.savedAtomIndices != null) ? this.savedAtomIndices.length : 0;
        oos.writeInt(nsavi);
        for (int i = 0; i < nsavi; i++) {
            oos.writeInt(this.savedAtomIndices[i]);
        }
    }

    /**
     * Deserialization.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Newer stream versions are rejected; version 0 streams lack the saved indices, which then
        // stay null.
        if (version > 1) {
            throw new IOException("Cannot deserialize superatom Sgroup with future version (" + version + ")");
        }
        int n = ois.readInt();
        this.attachAtoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            this.attachAtoms[i] = (MolAtom) ois.readObject();
        }
        this.superAtom = (SgroupAtom) ois.readObject();

        this.expandedState = ois.readBoolean();
        if (version > 0) {
            // version 1. - saved atom indices
            int nsavi = ois.readInt();
            if (nsavi > 0) {
                this.savedAtomIndices = new int[nsavi];
                for (int i = 0; i < nsavi; i++) {
                    this.savedAtomIndices[i] = ois.readInt();
                }
            }
        }
    }
}
