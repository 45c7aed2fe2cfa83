/*
 * Models a chemical structure made of a root Molecule plus R-group definitions, where each R-group
 * has an id, an R-logic value, a range string and a list of member molecules kept in a lazily
 * created RgroupContainer. Most queries and edits go to the root first and then, when a container
 * exists, to every member. Node and edge indices are unified: root entries come first, then the
 * entries of each member in group order and member order, and getNode, setNode and indexOf all
 * walk that same order. Fragments fused in or moved by fixRgroup are assigned to the root or to an
 * R-group member. The transient fields root, rgroupContainer and rgFlags are written and read by
 * the custom writeObject and readObject.
 */
package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RgMolecule represents a root structure together with its R-group definitions.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {

    private static final long serialVersionUID = -939153732283455787L;

    /**
     * Mask for the first R-group id (R#) in the atom property.
     */
    public static final int RG_ID_MASK = 0x00007FFF;
    /**
     * Mask for flag is second R-group logic section exists.
     */
    public static final int RG_ID2_FLAG = 0x00008000;
    /**
     * Shift that places the second R-group id inside RG_ID2_MASK; for example id 3 becomes 3 << 16
     * = 0x30000, which lies entirely inside 0x7FFF0000.
     */
    public static final int RG_ID2_OFF = 16;
    /**
     * Mask for the second R-group id (R#) in the atom property.
     */
    public static final int RG_ID2_MASK = 0x7FFF0000;
    /**
     * Rest-H flag in the R-logic value.
     */
    public static final int RG_RESTH = 0x80000000;

    /**
     * Bit of rgFlags that isIncompleteReaction sets when the root reaction is complete and clears
     * when it is incomplete.
     */
    private static final int REACTION_COMPLETE = 0x01;
    /**
     * Bit of rgFlags that setRoot sets; clearForImport checks it to decide whether to build a
     * fresh root instead of reusing the one that was supplied.
     */
    private static final int SETROOT_CALLED = 0x02;

    /**
     * Core structure; counts such as getNodeCount and getEdgeCount report only this part, and most
     * redirected methods act on it.
     */
    private transient Molecule root;
    /**
     * Stays null until an R-group, an R-logic value or a range is first stored; every reader
     * checks for null and treats it as "no R-groups", and removeAll sets it back to null.
     */
    private transient RgroupContainer rgroupContainer;
    /**
     * Holds only the REACTION_COMPLETE and SETROOT_CALLED bits; clearForImport resets it to zero.
     */
    private transient int rgFlags;

    /**
     * Starts with no R-group container and an empty root built with this object as its first
     * argument; the root is given this object's location so both start at the same place.
     */
    public RgMolecule() {
        rgroupContainer = null;
        rgFlags = 0;
        root = new Molecule(this, 32, 32);
        root.setLocation(getLocation());
    }

    /**
     * Links the new root to this graph and its location, then moves Sgroup registration from the
     * old root to the new one. removeSgroupsOf must run while the field still refers to the old
     * root, so the assignment comes after it.
     */
    public void setRoot(Molecule mol) {
        mol.superGraph = superGraph;
        mol.parentGraph = this;
        mol.setLocation(getLocation());
        resetCtab();
        removeSgroupsOf(root);
        addSgroupsOf(mol);
        root = mol;
        rgFlags |= SETROOT_CALLED;
    }

    /**
     * Copies this object's input format onto the root each time, so callers always see the root
     * carrying the same format as the whole structure.
     */
    public Molecule getRoot() {
        root.setInputFormat(getInputFormat());
        return root;
    }

    public final MoleculeGraph getRootG() {
        return getRoot();
    }

    // //////////////////////////////////////////////
    // R-groups

    /**
     * Get the number of R-groups.
     *
     * @return number of R-groups attached
     */
    public int getRgroupCount() {
        // The field is read once into a local, and the count is 0 when no container exists.
        RgroupContainer r = rgroupContainer;
        return (r != null ? r.getRgroupCount() : 0);
    }

    /**
     * Throws when no container exists; loops bounded by getRgroupCount never get here, because
     * that count is 0 in that case.
     */
    public int getRgroupMemberCount(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupMemberCount(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-" +
            "group member count for " + i);
    }

    public Molecule getRgroupMember(int i, int j) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return (Molecule)r.getRgroupMember(i, j);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-" +
            "group member " + i + ", " + j);
    }

    public final MoleculeGraph getRgroupMemberG(int i, int j) {
        return (MoleculeGraph)getRgroupMember(i, j);
    }

    public int getRgroupId(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupId(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get " +
            "R# ID for " + i);
    }

    /**
     * Returns -1 when no container exists; otherwise the container decides the result.
     */
    public int findRgroupIndex(int rgid) {
        RgroupContainer r = rgroupContainer;
        return (r != null ? r.findRgroupIndex(rgid) : -1);
    }

    /**
     * Links the member to this graph (super graph, parent, location) before storing it, creates
     * the container on first use, and then registers the member's Sgroups with this object. The
     * returned value is whatever the container's addRgroup returns.
     */
    public int addRgroup(int rlogic, Molecule m) {
        m.superGraph = superGraph;
        m.parentGraph = this;
        m.setLocation(getLocation());
        RgroupContainer r = rgroupContainer;
        int r1;
        if (r != null) {
            r1 = r.addRgroup(rlogic, m);
        } else {
            r = new RgroupContainer();
            r1 = r.addRgroup(rlogic, m);
            rgroupContainer = r;
        }
        addSgroupsOf(m);
        return r1;
    }

    /**
     * Replaces atoms of the selection molecule with R# node (atom) and adds
     * the newly created rgroup with the specifed rgroup-id.
     *
     * @param sel SelectionMolecule
     * @param rgid R-group id
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int rgid) {
        // Copies the selected atoms into a new molecule, then removes the originals from this
        // graph, going from the last atom to the first.
        Molecule m = new Molecule();
        m.fuse((CGraph)sel.clone());
        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            removeNode(sel.getAtom(i));
        }
        // sel still holds its atoms here because sel.removeAll runs later; atom i of sel is paired
        // with atom i of m, so graphics objects are pointed at the copies.
        MDocument doc = getDocument();
        if (doc != null) {
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                doc.replaceAtomInGraphicsObjects(sel.getAtom(i), m.getAtom(i));
            }
        }
        // Each connected fragment of the copy becomes its own member of the new R-group (rgid is
        // passed as addRgroup's R-logic argument), and the selection is refilled with those
        // fragments so it refers to the moved atoms.
        m.setAbsStereo(sel.isAbsStereo());
        sel.removeAll();
        CGraph[] frags = m.findFrags(Molecule.class);
        for (int i = 0; i < frags.length; i++) {
            addRgroup(rgid, (Molecule)frags[i]);
            sel.fuse(frags[i]);
        }
    }

    public int getRlogic(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogic(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, " +
            "cannot get R-logic " + i);
    }

    /**
     * Unlike getRlogic, this creates the container when it is missing instead of throwing.
     */
    public void setRlogic(int i, int logic) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setRlogic(i, logic);
        } else {
            r = new RgroupContainer();
            r.setRlogic(i, logic);
            rgroupContainer = r;
        }
    }

    public String getRlogicRange(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogicRange(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, " +
            "cannot get R-logic range " + i);
    }

    /**
     * Like setRlogic, this creates the container on first use; the IllegalArgumentException comes
     * from the container's range check.
     */
    public void setRlogicRange(int i, String range)
        throws IllegalArgumentException {

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setRlogicRange(i, range);
        } else {
            r = new RgroupContainer();
            r.setRlogicRange(i, range);
            rgroupContainer = r;
        }
    }

    /**
     * Static check that uses no state of this object.
     */
    public String checkRlogicRange(int i, String range)
        throws IllegalArgumentException {

        return RgroupContainer.checkRlogicRange(i, range);
    }

    /**
     * When setRoot supplied the root, a new root is built so the caller's molecule is left alone.
     * The container is cleared but kept, and rgFlags is reset, which also clears SETROOT_CALLED.
     */
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        if ((rgFlags & SETROOT_CALLED) != 0) {
            root = new Molecule(this, 32, 32);
        }
        root.clearForImport(fmt);
        root.removeAll();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.clear();
        }
        rgFlags = 0;
    }

    // Redirection to the root

    public void setName(String name) {
        root.setName(name);
    }

    public String getName() {
        return root.getName();
    }

    public MPropertyContainer properties() {
        return root.properties();
    }

    /**
     * Revalidates the root and then every member of every R-group.
     */
    public void revalidateCoordDependentProps() {
        root.revalidateCoordDependentProps();
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0, n = getRgroupMemberCount(i); j < n; ++j) {
                Molecule m = getRgroupMember(i, j);
                m.revalidateCoordDependentProps();
            }
        }
    }

    /**
     * The format is stored on both this object and the root; getRoot copies it again later.
     */
    public void setInputFormat(String format) {
        super.setInputFormat(format);
        root.setInputFormat(format);
    }

    /**
     * Atom reuse and the connection tables below cover only the root; R-group members are not
     * included.
     */
    public MolAtom reuseAtom(int i, int atno) {
        return root.reuseAtom(i, atno);
    }

    public void endReuse(int newcount) {
        root.endReuse(newcount);
    }

    public int[][] getCtab() {
        return root.getCtab();
    }

    public int[][] getBtab() {
        return root.getBtab();
    }

    public int getGrinv(int[] grinv) {
        return root.getGrinv(grinv);
    }

    /**
     * Graph invariants are computed from the root alone.
     */
    protected int[] getGrinv() {
        return root.getGrinv();
    }

    public int getGrinv(int[] grinv, int flags) {
        return root.getGrinv(grinv, flags);
    }

    // //////////////////////////////////////////////
    // R-group helper methods

    public int rgroupIdOf(CNode node) {
        RgroupContainer r = rgroupContainer;
        return (r != null ? r.rgroupIdOf(node) : -1);
    }

    public int rgroupIndexOf(CNode node) {
        RgroupContainer r = rgroupContainer;
        return (r != null ? r.rgroupIndexOf(node) : -1);
    }

    /**
     * @return the id or -1
     */
    public long getRgroupMemberID(CNode node) {
        RgroupContainer r = rgroupContainer;
        return (r != null ? r.getRgroupMemberID(node) : -1);
    }

    public int getRgroupIndex(long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    /**
     * The dimension is kept in the lowest two bits of flags; for example dim 2 sets those bits to
     * 2 and leaves the others unchanged. The value is then pushed to the root and to every member.
     */
    public void setDim(int dim) {
        flags = (flags & ~3) | (dim & 3);
        root.setDim(dim);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setDim(dim);
        }
    }

    /**
     * Index pair (-1, -1) targets the root and a valid pair targets one member; any other pair
     * changes no part. The whole-structure flag is set only when the root and the container (if
     * present) are absolute, while clearing it always applies.
     */
    public void setAbsStereo(boolean abs, int rgroupIndex, int memberIndex) {

        if (0 <= rgroupIndex && rgroupIndex < getRgroupCount() &&
            0 <= memberIndex && memberIndex < getRgroupMemberCount(rgroupIndex)) {

            getRgroupMember(rgroupIndex, memberIndex).setAbsStereo(abs);
        } else if (rgroupIndex == -1 && memberIndex == -1) {
            root.setAbsStereo(abs);
        }
        if (abs) {
            if (root.isAbsStereo()) {
                RgroupContainer r = rgroupContainer;
                if ((r == null) || r.isAbsStereo()) {
                    super.setAbsStereo(abs);
                }
            }
        } else {
            super.setAbsStereo(abs);
        }
    }

    /**
     * Sets the flag on this object, the root and all R-group members alike.
     */
    public void setAbsStereo(boolean abs) {
        super.setAbsStereo(abs);
        root.setAbsStereo(abs);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setAbsStereo(abs);
        }
    }

    // //////////////////////////////////////////////
    // s/rw proxy methods

    public int getNodeCount() {
        return root.getNodeCount();
    }

    public CNode getNode(int i) {
        // Root indices are served directly; larger indices are looked up in getGraphUnion with the
        // same unified index.
        if (i < root.getNodeCount()) {
            return root.getNode(i);
        }
        return getGraphUnion().getNode(i);
    }

    public void setNode(int iu, CNode node) {
        if (iu < root.getNodeCount()) {
            root.setNode(iu, node);
        } else {
            // Walks the members, subtracting each member's size. For example, with a root of 5
            // nodes and members of 3 and 4 nodes, iu = 9 gives i = 4, then 1 after the first
            // member, so node 1 of the second member is set.
            int i = iu - root.getNodeCount();
            for (int j = 0; j < getRgroupCount(); ++j) {
                for (int k = 0, n = getRgroupMemberCount(j); k < n; ++k) {
                    Molecule m = getRgroupMember(j, k);
                    int na = m.getNodeCount();
                    if (i < na) {
                        m.setNode(i, node);
                        return;
                    }
                    i -= na;
                }
            }
            throw new ArrayIndexOutOfBoundsException(
                "Invalid node index " + iu);
        }
    }

    /**
     * New nodes and edges always go to the root.
     */
    public void add(CNode node) {
        root.add(node);
    }

    protected void insertNullNodes(int pos, int count) {
        root.insertNullNodes(pos, count);
    }

    protected void insertNullEdges(int pos, int count) {
        root.insertNullEdges(pos, count);
    }

    public int getEdgeCount() {
        return root.getEdgeCount();
    }

    public CEdge getEdge(int i) {
        if (i < root.getEdgeCount()) {
            return root.getEdge(i);
        }
        return getGraphUnion().getEdge(i);
    }

    public void setEdge(int iu, CEdge edge) {
        if (iu < root.getEdgeCount()) {
            root.setEdge(iu, edge);
        } else {
            int i = iu - root.getEdgeCount();
            for (int j = 0; j < getRgroupCount(); ++j) {
                for (int k = 0, n = getRgroupMemberCount(j); k < n; ++k) {
                    Molecule m = getRgroupMember(j, k);
                    int nb = m.getEdgeCount();
                    if (i < nb) {
                        m.setEdge(i, edge);
                        return;
                    }
                    i -= nb;
                }
            }
            throw new ArrayIndexOutOfBoundsException(
                "Invalid edge index " + iu);
        }
    }

    /**
     * Replaces the edge in the root and in every member, since either may hold it.
     */
    public void replaceEdge(CEdge oldedge, CEdge newedge) {
        root.replaceEdge(oldedge, newedge);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.replaceEdge(oldedge, newedge);
        }
    }

    public void add(CEdge edge) {
        root.add(edge);
    }

    /**
     * Root nodes keep their own index. For other nodes, the owning member is found by comparing
     * the node's parent by identity, and the result is offset by the root count plus the sizes of
     * earlier members; for example, a root of 5, a first member of 3 and node 2 of the second
     * member give 10.
     */
    public int indexOf(CNode node) {
        int k = root.indexOf(node);
        if (k >= 0) {
            return k;
        }
        k = root.getNodeCount();
        CGraph p = node.getParent();
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0, n = getRgroupMemberCount(i); j < n; ++j) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(node);
                    return (l >= 0 ? k + l : -1);
                }
                k += m.getNodeCount();
            }
        }
        return -1;
    }

    /**
     * Same unified scheme as node indexing, using edge counts; -1 when no part owns the edge.
     */
    public int indexOf(CEdge edge) {
        int k = root.indexOf(edge);
        if (k >= 0) {
            return k;
        }
        k = root.getEdgeCount();
        CGraph p = edge.getParent();
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0, n = getRgroupMemberCount(i); j < n; ++j) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(edge);
                    return (l >= 0 ? k + l : -1);
                }
                k += m.getEdgeCount();
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        if (root.contains(o)) {
            return true;
        }
        RgroupContainer r = rgroupContainer;
        return (r != null && r.contains(o));
    }

    /**
     * Empty only when the root is empty and no R-group is defined; members alone make it
     * non-empty.
     */
    public boolean isEmpty() {
        if (!root.isEmpty()) {
            return false;
        }
        return (getRgroupCount() == 0);
    }

    /**
     * Any R-group makes the structure a query, whatever the root holds.
     */
    public boolean isQuery() {
        if (getRgroupCount() > 0) {
            return true;
        }
        return root.isQuery();
    }

    /**
     * A single atom or bond is reported only when there are no R-groups.
     */
    public boolean isAtom() {
        return getRgroupCount() == 0 && root.isAtom();
    }

    public boolean isBond() {
        return getRgroupCount() == 0 && root.isBond();
    }

    public boolean isReaction() {
        return root.isReaction();
    }

    /**
     * Always refuses, so this structure is never treated as a reaction component.
     */
    public boolean canBeReactionComponent() {
        return false;
    }

    public boolean hasAtomSet() {
        if (root.hasAtomSet()) {
            return true;
        }
        RgroupContainer r = rgroupContainer;
        return (r != null && r.hasAtomSet());
    }

    public boolean hasBondSet() {
        if (root.hasBondSet()) {
            return true;
        }
        RgroupContainer r = rgroupContainer;
        return (r != null && r.hasBondSet());
    }

    /**
     * Without R-groups the root alone is enough to stand for this structure.
     */
    protected Molecule getMostSimplifiedMolecule() {
        return (getRgroupCount() == 0 ? getRoot() : this);
    }

    /**
     * Only this object and its root get the document; R-group members and other graphs get null.
     */
    protected MDocument getDocumentForChild(MoleculeGraph g) {
        return (g == this || g == getRoot()) ? theDocument : null;
    }

    /**
     * Returns an R-group molecule immediately, without adding this object's R-groups. Otherwise it
     * wraps the simplified molecule as the root of a new instance and copies the three container
     * lists with ArrayList.clone, which is shallow, so the inner member lists and member molecules
     * are shared with this object.
     */
    public RgMolecule addRgroupsTo(Molecule m) {
        m = m.getSimplifiedMolecule();
        if (m instanceof RgMolecule) {
            return (RgMolecule)m;
        }
        RgMolecule rg = (RgMolecule)newInstance();
        rg.setRoot(m);
        RgroupContainer rgc0 = rgroupContainer;
        if (rgc0 != null) {
            RgroupContainer rgc = new RgroupContainer();
            rgc.rgroups = (ArrayList) rgc0.rgroups.clone();
            rgc.rlogic = (ArrayList) rgc0.rlogic.clone();
            rgc.rranges = (ArrayList) rgc0.rranges.clone();
            rg.rgroupContainer = rgc;
        }
        return rg;
    }

    // //////////////////////////////////////////////
    // r/w methods

    public void removeNode(CNode node, int flags) {
        root.removeNode(node, flags);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeNode(node, flags, this);
        }
    }

    /**
     * Index-based removal works only on root indices.
     */
    public void removeNode(int i, int flags) {
        root.removeNode(i, flags);
    }

    /**
     * Unregisters the removed member's Sgroups from this object only when one of the Sgroup
     * removal bits is set.
     */
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int flags) {
        // 0x18: the Sgroup removal flags
        if ((flags & 0x18) != 0) {
            removeSgroupsOf((Molecule)m);
        }
    }

    protected void removeEdge(CEdge edge, int flags) {
        root.removeEdge(edge, flags);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeEdge(edge, flags);
        }
    }

    protected void removeEdge(int idx, int flags) {
        root.removeEdge(idx, flags);
    }

    /**
     * Clears the root's connection table after its edges are gone, then strips edges from every
     * member.
     */
    public void removeAllEdges() {
        root.removeAllEdges();
        root.resetCtab();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAllEdges();
        }
    }

    /**
     * Unlike clearForImport, this drops the container entirely, so R-group ids, logic and ranges
     * are lost.
     */
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        root.resetCtab();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAll();
            rgroupContainer = null;
        }
    }

    protected boolean isRealNodeParent() {
        return false;
    }

    /**
     * Edges are regenerated in the root and in every member.
     */
    public void regenEdges() {
        root.regenEdges();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.regenEdges();
        }
    }

    public void sortEdgesAccordingTo(CEdge edges[]) {
        root.sortEdgesAccordingTo(edges);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.sortEdgesAccordingTo(edges);
        }
    }

    /**
     * The null check lets this run before the constructor has assigned root; the container is
     * updated only when present.
     */
    public void setLocation(DPoint3 loc) {
        super.setLocation(loc);
        if (root != null) {
            root.setLocation(loc);
        }
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setLocation(loc);
        }
    }

    // //////////////////////////////////////////////
    // skeletal interface
    
    public void fuse(CGraph g) {
        // An empty graph adds nothing. For an R-group graph the root is fused first, then each
        // incoming member is merged into an existing member that the container finds for the same
        // id, or else added as a new member.
        if (g.isEmpty()) {
            return;
        }
        if (g instanceof RgMoleculeGraphIface) {
            RgroupContainer rgc = rgroupContainer;
            RgMoleculeGraphIface rgm = (RgMoleculeGraphIface)g;
            fuse0(rgm.getRootG());
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                int rgid = rgm.getRgroupId(i);
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    MoleculeGraph rg1 = rgm.getRgroupMemberG(i, j), rg0 = null;
                    if (rgc != null) {
                        rg0 = rgc.findRgroupMemberFor(rg1, rgid);
                    }
                    if (rg0 != null) {
                        rg0.fuse0(rg1);
                    } else { // add new R-group
                        // A selection is copied into a plain Molecule first, because addRgroup
                        // stores Molecule instances.
                        if (rg1 instanceof SelectionMolecule) {
                            Molecule m = new Molecule();
                            m.fuse(rg1);
                            rg1 = m;
                        }
                        addRgroup(rgid, (Molecule)rg1);
                        // Regroups the fragment of the new member's first node under the same id.
                        fixRgroup(rg1.getNode(0), rgid);
                    }
                }
            }
        } else {
            // Graphs without R-groups are fused the same way as for a plain molecule.
            super.fuse(g);
        }
    }

    /**
     * <code>fuse0</code> adds each fragment of the specified graph to the
     * R-group member or the root structure that should contain it, then
     * fixes the R-group membership of the affected fragment.
     */
    protected void fuse0(CGraph graph) {

        if (graph instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)graph);
        }
        CGraph[] frags = graph.findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; ++i) {
            Molecule g = whichStructureShouldContain(frags[i]);
            if (g == null) {
                g = root;
            }

            g.fuse0(frags[i]);
            // The cached connection table goes stale after each fragment is fused, so it is reset
            // inside the loop as well as once at the end.
            resetCtab();

            // Move the fragment of the first root atom that an R-group also contains into that R-group
            if (g == root) { // in case of Reactions, root may be a RxnMolecule
                MoleculeGraph mg = root.getGraphUnion();
                for (int j = 0; j < mg.getAtomCount(); ++j) {
                    MolAtom a = mg.getAtom(j);
                    RgroupContainer r = rgroupContainer;
                    Molecule rg = (Molecule) (r != null ?
                        r.whichRgroupContains(a) : null);
                    if (rg != null) {
                        int rgid = r != null ? r.getRgroupId(rg) : -1;
                        fixRgroup(a, rgid);
                        break;
                    }
                }
            } else {
                RgroupContainer r = rgroupContainer;
                int rgid = r != null ? r.getRgroupId(g) : -1, k = findRgroupIndex(rgid);
                int rl = i >= 0 ? getRlogic(k) : rgid;
                fixRgroup(g.getNode(0), rl);
            }
        }
        // Reactions
        RxnMolecule rxmol = RxnMolecule.getReaction(graph);
        if (rxmol != null && !(root instanceof RxnMolecule)) {
            Molecule m = RxnMolecule.createReaction(root, rxmol.getReactionArrow(),
                rxmol.getReactionArrowType());
            setRoot(m);
        }

        resetCtab();
    }

    /**
     * <code>mergeNodes</code> removes a node and changes previous ligands
     * of the removed node to be ligands of other node.
     * @param that destination node
     * @param a node which will be merged into <code>that</code>
     */
    public void mergeNodes(CNode that, CNode a) {
        Molecule m = whichStructureContains(that);
        Molecule ma = whichStructureContains(a);
        if (m == null) {
            m = ma;
        }
        if (m == null && (m = whichStructureShouldContain(that)) == null) {
            m = root;
        }
        int rl = -1;
        if (ma != m && ma != null && ma != root) {
            RgroupContainer r = rgroupContainer;
            int rgid = (r != null ? r.getRgroupId(ma) : -1);
            if (rgid >= 0) {
                int k = findRgroupIndex(rgid);
                rl = k >= 0 ? getRlogic(k) : rgid;
            }
        }
        m.mergeNodes(that, a);
        // Merging a node with itself must not delete it.
        if (that != a) {
            removeNode(a);
        }
        if (rl >= 0) {
            fixRgroup(that, rl);
        }
    }

    /**
     * <code>setSgroupParent</code> adjusts Sgroups (sets parent SGroup and
     * decides to which Molecule Sgroup should belong).
     *
     * @param a the atom whose parent should be the Sgroup
     * @param sg the new parent of the atom
     * @param set the flag passed on to the structure containing the atom
     *
     * @see beldetia.struc.Molecule#setSgroupParent(beldetia.struc.MolAtom, beldetia.struc.Sgroup, boolean)
     *
     * @throws  java.lang.IllegalArgumentException  there is no any structure which contains 'a'
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        Molecule m = whichStructureContains(a);
        if (m == null) {
            throw new IllegalArgumentException(
                "Neither root, nor any R-group contains atom " + a);
        }
        Sgroup[] oldsgroups = m.getSgroupArray();
        m.setSgroupParent(a, sg, set);
        Sgroup[] newsgroups = m.getSgroupArray();
        // remove old sgroups
        for (int i = 0; i < oldsgroups.length; i++) {
            Sgroup oldsg = oldsgroups[i];
            boolean found = false;
            for (int j = 0; j < newsgroups.length && !found; j++) {
                if (oldsg == newsgroups[j]) {
                    found = true;
                }
            }
            if (!found) {
                removeSgroupFromList(oldsg);
            }
        }
    }

    /**
     * For an RgMolecule target: Sgroups are cleared and copied separately, the target root is made
     * a reaction if the source root is one, and the root is copied. The target container is then
     * rebuilt with a cloned, re-parented copy of each member plus its Sgroup clones. Other R-group
     * graph types throw, and plain targets receive only the root, without R-groups.
     */
    public void clonecopy(CGraph rmoltarget) {
        if (rmoltarget instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)rmoltarget;
            rmol.removeAllSgroups();
            super.clonecopyWithoutSgroups(rmol);

            if (root instanceof RxnMolecule &&
                !(rmol.root instanceof RxnMolecule)) {
                rmol.setRoot(new RxnMolecule());
            }

            root.clonecopy(rmol.root);
            rmol.addSgroupClones(this, root, rmol.root);

            RgroupContainer rgc = rgroupContainer;
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }
                for (int i = 0; i < rgc.getRgroupCount(); i++) {
                    List v = (List)rgc.rgroups.get(i);
                    List gv = new ArrayList();

                    rmolrgc.rgroups.add(gv);
                    // R-logic values are shared as is; ranges are taken through getRlogicRange.
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));
                    for (int j = 0; j < v.size(); j++) {
                        Molecule m = (Molecule)v.get(j);
                        Molecule gm = m.cloneMolecule();
                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);
                        rmol.addSgroupClones(this, m, gm);
                    }
                }
            } else {
                rmol.rgroupContainer = null;
            }
        } else if (rmoltarget instanceof RgMoleculeGraphIface) {
            throw new RuntimeException("RgMolecule.clonecopy to " +
                rmoltarget.getClass() + " not implemented");
        } else {
            root.clonecopy(rmoltarget);
        }
    }

    /**
     * A property whose value is the root also counts as a reference to this structure.
     */
    public boolean isSelfReference(MProp prop) {
        return super.isSelfReference(prop) ||
            (prop.getPropValue() == root);
    }

    /**
     * When the superclass does not handle the property, it is replaced with a molecule property
     * wrapping the root; the method then reports success in every case.
     */
    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop)) {
            return true;
        }
        MProp newprop = new MMoleculeProp(root);
        propertyContainer.replace(prop, newprop);
        return true;
    }

    /**
     * Mirrors clonecopy, but members are made with newInstance plus clonelesscopy and no Sgroup
     * clones are made; the target root's parent is reset to the target after copying.
     */
    public void clonelesscopy(CGraph rmoltarget) {
        super.clonelesscopy(rmoltarget);
        if (rmoltarget instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)rmoltarget;

            if (root instanceof RxnMolecule &&
                !(rmol.root instanceof RxnMolecule)) {
                rmol.setRoot(new RxnMolecule());
            }

            root.clonelesscopy(rmol.root);
            rmol.root.parentGraph = rmol;

            RgroupContainer rgc = rgroupContainer;
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }
                for (int i = 0; i < rgc.getRgroupCount(); i++) {
                    List v = (List)rgc.rgroups.get(i);
                    List gv = new ArrayList();

                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));
                    for (int j = 0; j < v.size(); j++) {
                        CGraph m = (CGraph)v.get(j);
                        CGraph gm = m.newInstance();
                        m.clonelesscopy(gm);
                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }
            } else {
                rmol.rgroupContainer = null;
            }
        } else {
            root.clonelesscopy(rmoltarget);
        }
    }

    /**
     * Builds a fresh instance and fills it through clonecopy, so R-groups and Sgroups are copied
     * too.
     */
    public Molecule cloneMolecule() {
        RgMolecule m = new RgMolecule();
        clonecopy(m);
        return m;
    }

    /**
     * The formula is that of the root only.
     */
    public String getFormula() {
        return root.getFormula();
    }

    public double getMass() {
        // A mass is returned only when there are no R-groups; with any R-group the result is 0.
        if (getRgroupCount() == 0) {
            return root.getMass();
        }
        return 0;
    }

    //////////////////////////////////////////////
    //       factory methods

    public CGraph newInstance() {
        RgMolecule m = new RgMolecule();
        makeItSimilar(m);
        return m;
    }

    /**
     * A selection that can carry R-groups is returned only when this structure has R-groups.
     */
    public SelectionMolecule newSelectionMolecule() {
        return (getRgroupCount() != 0) ? new SelectionRgMolecule() :
            new SelectionMolecule();
    }

    /**
     * Besides the superclass settings, the root's settings are copied onto the target's root when
     * the target is an R-group molecule.
     */
    protected void makeItSimilar(CGraph graph) {
        super.makeItSimilar(graph);
        if (graph instanceof RgMolecule) {
            RgMolecule m = (RgMolecule)graph;
            root.makeItSimilar(m.getRoot());
        }
    }

    /**
     * Does nothing when the node is not in the union graph. Otherwise it copies the connected
     * fragment containing the node, takes that fragment's absolute-stereo flag from the member or
     * root that held the node, removes the fragment's nodes and edges from this structure in
     * reverse order, reparents its Sgroups, and adds it as a new R-group member with the given
     * R-logic.
     */
    private void fixRgroup(CNode node, int rlogic) {
        MoleculeGraph umol = getGraphUnion();

        int i = umol.indexOf(node);
        if (i >= 0) {
            Molecule frag = new Molecule(this, Math.min(umol.getAtomCount(), 32),
                Math.min(umol.getBondCount(), 32));

            frag.setDim(getDim());
            umol.findFrag(i, frag);

            // take the ABS flag of frag from the structure containing node
            long index = getRgroupMemberID(node);
            if (index >= 0) {
                int rgindex = getRgroupIndex(index);
                int mindex = getRgroupMemberIndex(index);
                Molecule mol = getRgroupMember(rgindex, mindex);
                frag.setAbsStereo(mol.isAbsStereo());
            } else {
                frag.setAbsStereo(getRoot().isAbsStereo());
            }
            for (int j = frag.getNodeCount() - 1; j >= 0; j--) {
                removeNode(frag.getNode(j), 0);
            }

            for (int j = frag.getEdgeCount() - 1; j >= 0; j--) {
                removeEdge(frag.getEdge(j), 0);
            }
            reparentSgroups(frag);
            addRgroup(rlogic, frag);
        }
    }

    /**
     * The root is checked before the container, so an object held by both is reported as belonging
     * to the root; null input gives null.
     */
    private Molecule whichStructureContains(Object o) {
        if (o == null) {
            return null;
        }
        if (root.contains(o)) {
            return root;
        }
        RgroupContainer r = rgroupContainer;
        return ((r != null) ? (Molecule) r.whichRgroupContains(o) : null);
    }

    /**
     * Falls back to the node's neighbors, scanned from the last edge to the first, and returns the
     * first structure that owns one of them.
     */
    private Molecule whichStructureShouldContain(CNode node) {
        Molecule g = whichStructureContains(node);
        if (g != null) {
            return g;
        }

        for (int i = node.getEdgeCount() - 1; i >= 0; i--) {
            CNode a = node.getLigand(i);
            if ((g = whichStructureContains(a)) != null) {
                return g;
            }
        }
        return null;
    }

    private Molecule whichStructureShouldContain(CGraph graph) {
        for (int i = 0; i < graph.getNodeCount(); ++i) {
            Molecule gi = whichStructureShouldContain(graph.getNode(i));
            if (gi != root) {
                return gi;
            }
        }
        return null;
    }

    /**
     * Only a reaction root is checked; the REACTION_COMPLETE bit is updated from the result, and
     * any other root returns false without touching rgFlags.
     */
    public boolean isIncompleteReaction() {
        boolean res = false;
        Molecule mol = getRoot();
        if (mol instanceof RxnMolecule) {
            res = ((RxnMolecule)mol).isIncompleteReaction();
            if (res) {
                rgFlags &= ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }
        return res;
    }

    /**
     * The transform is applied to this object, the root and every member.
     */
    public void transform(CTransform3D tr, boolean incg) {
        super.transform(tr, incg);
        root.transform(tr, incg);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.transform(tr, incg);
        }
    }

    /**
     * Chooses the class from the format name: R-group and query formats (exact names, or the
     * "smiles:" and "smarts:" prefixes) give RgMolecule, "rxn"/"csrxn" give a reaction, and
     * anything else gives a plain molecule. Null yields null, and the chosen format is recorded on
     * the result.
     */
    public static Molecule createMol(String fmt) {
        if (fmt == null) {
            return null;
        }
        Molecule mol;
        if (fmt.equals("rgf") || fmt.equals("csrgf")) {
            mol = new RgMolecule();
        } else if (fmt.equals("rdf") || fmt.equals("csrdf")) {
            mol = new RgMolecule();
        } else if (fmt.equals("smiles") || fmt.startsWith("smiles:")) {
            mol = new RgMolecule();
        } else if (fmt.equals("smarts") || fmt.startsWith("smarts:")) {
            mol = new RgMolecule();
        } else if (fmt.equals("mol:V3") || fmt.equals("rxn:V3")) {
            mol = new RgMolecule();
        } else if (fmt.equals("rxn") || fmt.equals("csrxn")) {
            mol = new RxnMolecule();
        } else {
            mol = new Molecule();
        }
        mol.setInputFormat(fmt);
        return mol;
    }
    
    /**
     * With R-groups the union is built as a selection over all parts; without them it is the
     * root's union.
     */
    public MoleculeGraph getGraphUnion() {
        return (getRgroupCount() != 0 ? getGraphUnionAsSelection() : root.getGraphUnion());
    }

    /**
     * Counts the sub-graphs of the root plus those of every member.
     */
    protected final int getSubGraphCount() {
        int n = root.getSubGraphCount(), nr = getRgroupCount();
        for (int i = 0; i < nr; ++i) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; ++j) {
                n += getRgroupMember(i, j).getSubGraphCount();
            }
        }
        return n;
    }

    /**
     * Fills arr from off in root-then-member order; arr needs room for getSubGraphCount entries
     * after off.
     */
    protected final void getSubGraphs(MoleculeGraph[] arr, int off) {
        root.getSubGraphs(arr, off);
        int nr = getRgroupCount();
        off += root.getSubGraphCount();
        for (int i = 0; i < nr; ++i) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; ++j) {
                Molecule m = getRgroupMember(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }

    /**
     * Adds the root's content first and then each member's, in group and member order.
     */
    protected void fillSelectionMolecule(SelectionMolecule s) {
        root.fillSelectionMolecule(s);
        for (int k = 0, n = getRgroupCount(); k < n; ++k) {
            for (int l = 0, m = getRgroupMemberCount(k); l < m; ++l) {
                Molecule r = getRgroupMember(k, l);
                r.fillSelectionMolecule(s);
            }
        }
    }

    /**
     * Hydrogens are made implicit in the root and in every member.
     */
    public void implicitizeHydrogens(int type, MolAtom atoms[]) {
        this.getRoot().implicitizeHydrogens(type, atoms);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.implicitizeHydrogens(type, atoms);
        }
    }

    public void aromatize(int flags) {
        getRoot().aromatize(flags);
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                getRgroupMember(i, j).aromatize(flags);
            }
        }
    }

    /**
     * The biopolymer layout is applied only to the root, and only when the root is a peptide
     * chain.
     */
    protected void postClean() {
        contractExpandedSgroups();
        if (isPeptideChain(root)) {
            makeBiopolymerSnake(root);
        }
    }

    /**
     * Appends a short summary in brackets: one lone atom gives its symbol, otherwise atom and bond
     * counts, then R ids for up to three groups or just a count. For example, 10 atoms, 9 bonds
     * and 5 groups give "[10a,9b,5R]", one carbon with R-groups 1 and 2 gives "[C,R1,R2]", and an
     * empty structure gives "[]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        boolean empty = true;
        int na = getRootG().getAtomCount();
        int nb = getRootG().getBondCount();
        if (na != 0) {
            if (na == 1 && nb == 0) {
                sb.append(getRootG().getAtom(0).getSymbol());
                sb.append(",");
            } else {
                sb.append(na);
                sb.append("a,");
            }
            empty = false;
        }
        if (nb != 0) {
            sb.append(nb);
            sb.append("b,");
            empty = false;
        }
        int nr = getRgroupCount();
        if (nr <= 3) {
            for (int i = 0; i < nr; ++i) {
                int id = getRgroupId(i);
                sb.append('R');
                sb.append(id);
                sb.append(',');
                empty = false;
            }
        } else {
            sb.append(nr);
            sb.append("R,");
            empty = false;
        }
        // Drops the trailing comma left after the last item.
        if (!empty) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * An R# atom whose group exists is counted as the atoms of that group's first member; any
     * other atom is counted by the superclass.
     */
    protected void sumConservedQuantities(MolAtom a, int[] atoms, int sign) {
        int atno = a.getAtno();
        int ri;
        // 115: R# atom with a defined R-group
        if (atno == MolAtom.RGROUP && (ri = findRgroupIndex(a.getRgroup())) >= 0) {
            Molecule m = getRgroupMember(ri, 0);
            for (int j = m.getAtomCount() - 1; j >= 0; --j) {
                MolAtom aa = m.getAtom(j);
                m.sumConservedQuantities(aa, atoms, sign);
            }
        } else {
            super.sumConservedQuantities(a, atoms, sign);
        }
    }

    //////////////////////////////////////////////
    //              serialization
    //////////////////////////////////////////////

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(2);
        oos.writeObject(getRoot());
        int n = getRgroupCount();
        oos.writeInt(n);
        for (int i = 0; i < n; ++i) {
            int nm = getRgroupMemberCount(i);
            oos.writeInt(nm);
            for (int j = 0; j < nm; ++j) {
                Molecule m = getRgroupMember(i, j);
                oos.writeObject(m);
            }
            int f = getRlogic(i);
            int rg = f & RG_ID_MASK;
            boolean thenR = (f & RG_ID2_FLAG) != 0;
            int rg2 = (f & RG_ID2_MASK) >> RG_ID2_OFF;
            boolean restH = (f & RG_RESTH) != 0;
            oos.writeShort(rg);
            oos.writeShort(rg2);
            oos.writeByte((restH ? 1 : 0) | (thenR ? 2 : 0));
            String range = getRlogicRange(i);
            oos.writeObject(range);
        }
        oos.writeInt(rgFlags);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {

        // Streams newer than version 2 are rejected.
        int version = ois.readByte();
        if (version > 2) {
            throw new IOException("Cannot deserialize RgMolecule" +
                " with future version (" + version + ")");
        }
        root = (Molecule)ois.readObject();
        int n = ois.readInt();
        // The container is created only when the stream holds groups; otherwise it stays null,
        // which every reader treats as no R-groups.
        if (n != 0) {
            rgroupContainer = new RgroupContainer();
            for (int i = 0; i < n; ++i) {
                List v = new ArrayList();
                rgroupContainer.rgroups.add(v);
                int nm = ois.readInt();
                for (int j = 0; j < nm; ++j) {
                    Molecule m = (Molecule)ois.readObject();
                    v.add(m);
                }
                int rg = (int)ois.readShort();
                int rg2 = (int)ois.readShort();
                byte bits = ois.readByte();
                // Rebuilds the R-logic value from the two shorts; for example, 1 and 3 with flag
                // byte 3 give 0x80038001.
                int f = (rg & RG_ID_MASK) | ((rg2 << RG_ID2_OFF) & RG_ID2_MASK);
                if ((bits & 1) != 0) {
                    f |= RG_RESTH;
                }
                // Version 0 and 1 streams carry no second-id bit, so it is inferred from a
                // positive second id.
                if ((bits & 2) != 0 || (version < 2 && rg2 > 0)) {
                    f |= RG_ID2_FLAG;
                }
                rgroupContainer.rlogic.add(new Integer(f));
                String range = (String)ois.readObject();
                rgroupContainer.rranges.add(range);
            }
        }

        rgFlags = ois.readInt();

        // Version 0 streams hold an extra trailing long, which is read and discarded.
        if (version == 0) {
            ois.readLong();
        }
    }
}
