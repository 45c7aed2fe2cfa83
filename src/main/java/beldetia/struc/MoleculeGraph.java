/*
 * Models a molecule as a CGraph whose nodes are MolAtom objects and whose edges are MolBond
 * objects, adding a dimension and stereo flag word, a 3D origin, a property container and a link
 * to the owning document. Graph invariants, parity, aromaticity, SSSR, hydrogen and lone pair
 * handling and cleaning are delegated to modules loaded by name through MarvinModule and kept in
 * transient fields. Cached results are stamped with the graph invariant change counter grinvCC and
 * are recomputed when the stored stamp differs from the current one. Double-bond stereo is read
 * from coordinates in 2D and 3D and from bond flag bits in 0D, and setDim copies it from the
 * geometry into the flags when switching to 0D. The class's own serialization hooks write a
 * version byte, the dimension and absolute-stereo bits, the origin, and optionally the document
 * and properties.
 */
package beldetia.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.util.ArrayTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MoleculeGraph extends CGraph implements ReadableMolecule, MTransformable, StereoConstants {
    private static final long serialVersionUID = -4663655945908176002L;
    
    /**
     * AROM_BASIC and AROM_BELDETIA share the value 1, and AROM_GENERAL and AROM_DAYLIGHT share 2,
     * so aromatize(int) handles each pair the same way.
     */
    public static final int AROM_BASIC = 1;
    public static final int AROM_BELDETIA = 1;
    public static final int AROM_GENERAL = 2;
    public static final int AROM_DAYLIGHT = 2;
    
    public static final String INVALID_LINKNODE_MESSAGE = "Link node cannot be created from the specified configuration!";
    
    // The containing document; may be null, in which case the parents are asked
    //  (cf. getDocument() and getParentDocument() )
    transient MDocument theDocument = null;
    
    /**
     * The low two bits of flags hold the value returned by getDim; ABS_STEREO_FLAG and
     * MULTICHIRAL_FLAG use the next two bits, so setting them never changes the dimension.
     */
    protected static final int DIM_MASK = 0x03;
    private static final int ABS_STEREO_FLAG = 0x04;
    private static final int MULTICHIRAL_FLAG = 0x08;
    
    /**
     * These bits go into the cleanupFlags of removeNode: RMCLEANUP_STEREO makes hydrogen removal
     * keep parity and double-bond stereo, and RMCLEANUP_PARENTDOC also removes the atom from the
     * parent document. The separate value 1 makes the neighbour of a removed hydrogen gain one
     * implicit hydrogen.
     */
    public static final int RMCLEANUP_STEREO = 2;
    public static final int RMCLEANUP_MOBJECT = 4;
    public static final int RMCLEANUP_PARENTDOC = 64;
    
    /**
     * GRINV_ bits are passed to the GraphInvariants module; GRINV_DONT_STORE is kept out of
     * GRINV_VALUE_OPTIONS because it only decides whether getGrinv caches the result, not which
     * values are computed.
     */
    public static final int GRINV_NOHYDROGEN = 0x1;
    public static final int GRINV_STEREO = 0x2;
    public static final int GRINV_OLDSTEREO = 0x4;
    public static final int GRINV_USEMAPS = 0x20;
    /**
     * Options that influence the stored graph invariant values.
     */
    public static final int GRINV_VALUE_OPTIONS = GRINV_NOHYDROGEN | GRINV_STEREO | GRINV_OLDSTEREO | GRINV_USEMAPS;
    public static final int GRINV_DONT_STORE = 0x08;
    
    /**
     * CACHE_REMOVE_SSSRMODULE is 0x12 and contains the grinv bit 0x2, so in clearCachedInfo
     * passing it also drops the invariant module, and passing CACHE_REMOVE_GRINVMODULE alone also
     * drops the SSSR module and its bond set, because 0x2 & 0x12 is nonzero.
     */
    public static final int CACHE_REMOVE_GRINVMODULE = 0x2;
    public static final int CACHE_REMOVE_PARITYMODULE = 0x4;
    public static final int CACHE_REMOVE_AROMATAMODULE = 0x8;
    public static final int CACHE_REMOVE_SSSRMODULE = 0x10 | 0x2;
    
    /**
     * getStereo2(MolBond) accepts a ring bond as a CT candidate only when the smallest rings of
     * both end atoms have at least this many members.
     */
    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;
    
    public static final int OMIT_POSTCLEAN = 1;
    
    /**
     * Each module handle is loaded on first use and then reused; being transient, the handles are
     * null again after deserialization and are reloaded lazily.
     */
    private transient MarvinModule grinvModule = null;
    /**
     * Origin of the graph: copied from the parent in the constructor, carried along by transform
     * and written by writeObject.
     */
    protected transient double orix, oriy, oriz;
    /**
     * The start value 2 gives a fresh graph dimension 2 with neither the absolute-stereo nor the
     * multi-chiral bit set; clearForImport resets flags to the same value.
     */
    protected transient int flags = 2;
    private transient MarvinModule parityModule = null;
    private transient CallbackIface aromataModule = null;
    private transient CallbackIface sssrModule = null;
    /**
     * Bond set from the SSSR module, with 64 bonds packed into each long; it is reused only while
     * the module's recorded grinvCC equals this graph's grinvCC.
     */
    private transient long[] sssrBondSetInLong = null;
    private transient ElementalAnalyser elemanal;
    /**
     * lonePairCounts is trusted only while lonePairCountsGrinvCC equals grinvCC;
     * explicitLonePairCounts carries no stamp and is rebuilt only when absent or too short for the
     * requested index.
     */
    private transient int[] lonePairCounts = null;
    private transient long lonePairCountsGrinvCC = 0L;
    private transient int[] explicitLonePairCounts = null;
    /**
     * The container's molecule field points back to the graph that owns it; the constructor,
     * clonecopy, clonelesscopy and readObject all set it.
     */
    protected transient MPropertyContainer propertyContainer;
    
    public MoleculeGraph(MoleculeGraph p, int na, int nb) {
        // na and nb are the initial atom and bond capacities given to CGraph; a non-null parent
        // also donates its origin.
        super(p, na, nb);
        if (p != null) {
            setLocation(p.getLocation());
        }
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
    }
    
    public MoleculeGraph() {
        // Default graph with room for 32 atoms and 32 bonds and no parent.
        this(null, 32, 32);
    }
    
    public MDocument getDocument() {
        // Uses the document set on this graph first and otherwise asks the direct parent through
        // getDocumentForChild, which may return null.
        MDocument doc = theDocument;
        if (doc == null) {
            MoleculeGraph p = (MoleculeGraph)getParent();
            if (p != null) {
                doc = p.getDocumentForChild(this);
            }
        }
        return doc;
    }
    
    protected MDocument getParentDocument() {
        // Walks up the parent chain, skipping parents that are not MoleculeGraph instances, and
        // returns the first non-null theDocument; it returns null once it passes the root.
        MDocument doc = theDocument;
        CGraph p = this;
        while (doc == null) {
            p = p.getParent();
            if (p == null) {
                return null;
            }
            if (p instanceof MoleculeGraph) {
                doc = ((MoleculeGraph)p).theDocument;
            }
        }
        return doc;
    }
    
    protected MDocument getDocumentForChild(MoleculeGraph g) {
        // In this class only the graph that is g itself answers with its own theDocument; any
        // other graph passes the question to its parent, so the chain ends with null at a root
        // that is not g.
        if (g == this) {
            return theDocument;
        }
        MoleculeGraph p = (MoleculeGraph)getParent();
        return (p != null) ? p.getDocumentForChild(g) : null;
    }
    
    public void setDim(int d) {
        // Work is done only when switching to 0D with at least one atom and one bond: bond flag
        // bits 0xe0 and atom flag bits 0x70 are filled from the current geometry while getDim
        // still reports the old dimension, so the stereo stays available after coordinates stop
        // counting.
        if (d == 0 && getBondCount() > 0 && getAtomCount() > 0) {
            int[][] btab = getBtab();
            int[][] ctab = getCtab();
            int i2, i3, f;
            for (int i = 0; i < getBondCount(); i++) {
                MolBond b = getBond(i);
                f = 0;
                // Only bonds that can be CT double or are conjugated are touched; f starts from
                // their current bits 0xe0, and a bond whose bits 0x60 are both set (96) keeps them
                // unchanged.
                if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
                    f = b.getFlags() & 0xe0;
                    if ((f & 0x60) != 96) {
                        i2 = indexOf(b.getNode1());
                        i3 = indexOf(b.getNode2());
                        // Both ends must pass canBeCTNode without the invariant check; a bond
                        // failing it is cleared only when the graph is already 0D, otherwise its
                        // existing bits are written back.
                        if (canBeCTNode(getAtom(i2), ctab[i2], btab[i2], i3, false) &&
                        canBeCTNode(getAtom(i3), ctab[i3], btab[i3], i2, false)) {
                            // Coming from 2D or 3D, the stereo is computed from coordinates while
                            // bit 0x80 is kept; a bond with a neighbouring bond that
                            // hasAtomWigglyBond detects, or one judged degenerate, gets all three
                            // bits (224).
                            if (getDim() != 0) {
                                if (hasBondWigglyNeighbour(b) == false && isDegenerateCTBond(b) == false) {
                                    f = b.calcStereo2() | (f & 0x80);
                                } else {
                                    f = 224;
                                }
                            }
                        } else if (getDim() == 0) {
                            f = 0;
                        }
                    }
                    b.setFlags(f, 224);
                }
            }
            if (getDim() != 0) {
                // Atoms with three edges and one implicit hydrogen, or with four or more edges,
                // store their getParity value in flag bits 0x70; all other atoms have those bits
                // cleared.
                for (int i = 0; i < getAtomCount(); i++) {
                    MolAtom atom = getAtom(i);
                    int bc = atom.getEdgeCount();
                    if ((bc == 3 && atom.getImplicitHcount() == 1) || bc >= 4) {
                        int parity = getParity(i);
                        atom.setFlags(parity, 112);
                    } else {
                        atom.setFlags(0, 112);
                    }
                }
            }
        }
        // Only the dimension bits change: with flags 0x06 and d = 0, (0x06 & ~0x03) | 0 gives
        // 0x04, so the absolute-stereo bit survives; parents then have their invariants reset.
        flags = flags & ~DIM_MASK | d & DIM_MASK;
        resetGrinvInParents();
    }
    
    public int getDim() {
        return flags & DIM_MASK;
    }
    
    public boolean isAbsStereo() {
        return (flags & ABS_STEREO_FLAG) != 0;
    }
    
    public void setAbsStereo(boolean c) {
        if (c) {
            flags |= ABS_STEREO_FLAG;
        } else {
            flags &= ~ABS_STEREO_FLAG;
        }
    }
    
    public void clear() {
        // Unlike clearForImport, this also drops all atoms; the node array restarts with capacity
        // 32.
        nodes = new CNode[32];
        nodeCount = 0;
        clearForImport(null);
    }
    
    public void clearForImport(String format) {
        // Atoms stay while bonds, connection tables, fragment data, origin, flags and lone pair
        // caches are reset.
        edges = new CEdge[32];
        edgeCount = 0;
        ctab = null;
        btab = null;
        fragIds = null;
        nFrags = 0;
        // Incrementing the counter invalidates every cache stamped with the old grinvCC, including
        // parity, aromaticity and SSSR data held by the modules.
        incGrinvCC();
        orix = oriy = oriz = 0;
        flags = 2;
        aromataModule = null;
        lonePairCounts = null;
        lonePairCountsGrinvCC = 0L;
        explicitLonePairCounts = null;
    }
    
    public void removeNode(CNode node, int cleanupFlags) {
        // A node not in this graph (index below zero) is ignored.
        int i = indexOf(node);
        if (i >= 0) {
            removeNode0(i, cleanupFlags);
        }
    }
    
    public void removeNode(int i, int cleanupFlags) {
        removeNode0(i, cleanupFlags);
    }
    
    private void removeNode0(int i, int cleanupFlags) {
        MolAtom a = getAtom(i);
        // A bonded hydrogen gets special handling; the neighbour's implicit hydrogen count is read
        // before removal so it can be restored plus one.
        if (a.getAtno() == 1 && a.getEdgeCount() != 0) {
            MolAtom neib = (MolAtom)a.getLigand(0);
            int iHcount = neib.getImplicitHcount();
            // removeH needs the parity module, which is used only below 3D; in 3D the geometry
            // itself keeps the stereo, so generic removal is enough.
            if (getDim() < 3) {
                // Below 3D, remove the hydrogen keeping the stereo information.
                removeH(i, cleanupFlags);
            } else {
                super.removeNode(i, cleanupFlags);
            }
            // With bit 1 set the count is rebuilt from the value read earlier: a neighbour that
            // had 1 implicit hydrogen ends with 2.
            if ((cleanupFlags & 1) != 0) {
                neib.setImplicitHcount(iHcount + 1);
            }
        } else {
            super.removeNode(i, cleanupFlags);
        }
        // The document is found through ancestors; the removed atom, still held in a, is removed
        // from it only when RMCLEANUP_PARENTDOC is set.
        MDocument doc = getParentDocument();
        if (doc != null && (cleanupFlags & RMCLEANUP_PARENTDOC) != 0) {
            doc.removeAtom(a, cleanupFlags);
        }
    }
    
    protected void setNode0(int i, CNode node) {
        // The old node's parent must be read before super.setNode0 replaces it; the document
        // forgets the old atom only if this graph owned it and a different node takes its place.
        CNode old = getNode(i);
        CGraph p = (old != null) ? old.getParent() : null;
        super.setNode0(i, node);
        if (p == this && node != old) {
            MDocument doc = getParentDocument();
            if (doc != null) {
                doc.removeAtom((MolAtom)old, 0);
            }
        }
    }
    
    public void setEdge(int i, CEdge edge) {
        // The non-query implicit hydrogen counts of both end atoms are read before super.setEdge
        // and written back after, so placing the edge leaves those counts as they were.
        MolAtom a1 = (MolAtom)edge.getNode1();
        MolAtom a2 = (MolAtom)edge.getNode2();
        int h1 = a1.getNonQueryImplicitHcount();
        int h2 = a2.getNonQueryImplicitHcount();
        super.setEdge(i, edge);
        a1.setNonQueryImplicitHcount(h1);
        a2.setNonQueryImplicitHcount(h2);
    }
    
    public final void setAtomSetSeqs(int id) {
        // Works on the graph union, which this class defines as the graph itself, and gives every
        // atom the same set sequence id.
        MoleculeGraph u = getGraphUnion();
        MolAtom a;
        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            a = u.getAtom(i);
            a.setSetSeq(id);
        }
    }
    
    public final void setBondSetSeqs(int id) {
        MoleculeGraph u = getGraphUnion();
        MolBond b;
        for (int i = u.getBondCount() - 1; i >= 0; i--) {
            b = u.getBond(i);
            b.setSetSeq(id);
        }
    }
    
    public final void setSetSeqs(int id) {
        // Only atom set sequences are assigned here; bonds keep theirs.
        setAtomSetSeqs(id);
    }
    
    private MarvinModule getGrinvModule() {
        // Loads the GraphInvariants module once and keeps it in grinvModule until clearCachedInfo
        // drops it.
        MarvinModule m = grinvModule;
        if (m == null) {
            m = (MarvinModule)MarvinModule.load("GraphInvariants", null);
            grinvModule = m;
        }
        return m;
    }
    
    /**
     * Add explicit hydrogens to the appropriate atoms.
     *
     * @param f
     *      option bit field passed to the Hydrogenize module
     * @return
     *      true if the Hydrogenize module returned a result
     */
    public boolean addExplicitHydrogens(int f) {
        return callHydrogenize("add", null, f);
    }
    
    public boolean hydrogenize(boolean add) {
        // Both directions use the fixed option value 33 and act on all atoms, since no atom array
        // is passed.
        return callHydrogenize(add ? "add" : "rm", null, 33);
    }
    
    public void addExplicitLonePairs() {
        callHydrogenize("addLP", null, 0);
    }
    
    public void removeExplicitLonePairs() {
        callHydrogenize("rmLP", null, 0);
    }
    
    public final void implicitizeHydrogens(int f) {
        implicitizeHydrogens(f, null);
    }
    
    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        callHydrogenize("rm", atoms, f);
    }
    
    private boolean callHydrogenize(String cmd, MolAtom[] atoms, int f) {
		// The Hydrogenize module is loaded on every call rather than cached; a SecurityException
		// propagates, while other load failures are printed and make the call return false.
		CallbackIface mod = null;
		try { 
			mod = (CallbackIface)MarvinModule.load("Hydrogenize", null);
		} catch (SecurityException sex) {
			throw sex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
        if (mod != null) {
            // Arguments go as an array of the graph, the option bits and the atom array, which may
            // be null; a non-null callback result counts as success.
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = new Integer(f);
            args[2] = atoms;
            return mod.callback(cmd, args) != null;
        }
        return false;
    }
    
	public int getGrinv(int[] gi) {
		// Without stored invariants they are computed with the stored grinvOptions; otherwise the
		// cached values are copied, so gi must hold at least grinv.length entries.
		if (grinv == null) {
            return getGrinv(gi, grinvOptions);
        } else {
            if (gi != null) {
            	System.arraycopy(grinv, 0, gi, 0, grinv.length);
            }
            return nGrinv;
		}
    }
    
    public int getGrinv(int[] gi, boolean uniqueFlag) {
		// true requests GRINV_OLDSTEREO (4), false requests plain invariants (0).
		return getGrinv(gi, uniqueFlag ? GRINV_OLDSTEREO : 0);
    }
    
    public int getGrinv(int[] gi, int options) {
    	// A cache hit needs only the GRINV_VALUE_OPTIONS bits to match: stored options 0x02 serve
    	// a request for 0x0A, because 0x08 (GRINV_DONT_STORE) is masked out.
    	if (grinv != null && (grinvOptions & GRINV_VALUE_OPTIONS) == (options & GRINV_VALUE_OPTIONS)) {
            if (gi != null) {
            	System.arraycopy(grinv, 0, gi, 0, grinv.length);
            }
            return nGrinv;
        }
        if (gi == null) {
            // When no output array is given one is allocated with one slot per node, so the module
            // always has somewhere to write.
            gi = new int[getNodeCount()];
        }
        MarvinModule gm = getGrinvModule();
        Object[] args = new Object[3];
        args[0] = this;
        args[1] = gi;
        args[2] = new Integer(options);
        // The module fills gi and returns the number of invariant classes.
        int grinvNum = ((Integer)gm.modfunc(args)).intValue();
        // Unless GRINV_DONT_STORE is set, the result and its options become the cache; an existing
        // grinv array is reused and overwritten.
        if ((options & GRINV_DONT_STORE) == 0) {
			if (grinv == null) {
            	grinv = new int[getNodeCount()];
            }
            System.arraycopy(gi, 0, grinv, 0, grinv.length);
            grinvOptions = options;
            nGrinv = grinvNum;
        }
        return grinvNum;
    }
    
    /**
     * Calculates graph invariants ignoring the non-isotopic hydrogen atoms.
     * Such hydrogen atoms get the value -1.
     *
     * @param gi the array to fill with the invariants
     * @return the number of invariant classes
     */
    public int calcDehydrogenizedGrinv(int[] gi) {
        // Invariants are computed on a copy without ordinary hydrogens and then spread back: for
        // atoms C, H, O with a plain H the output is [g0, -1, g1], where g0 and g1 come from the
        // two-atom copy; gi must hold one entry per atom.
        MoleculeGraph m = createDehydrogenizedReadOnlyGraph();
        int[] gi0 = new int[m.getNodeCount()];
        int n = m.getGrinv(gi0);
        int j = 0;
        MolAtom a;
        for (int i = 0; i < getAtomCount(); i++) {
            a = getAtom(i);
            gi[i] = (a.getAtno() == 1 && a.getMassno() == 0) ? -1 : gi0[j++];
        }
        return n;
    }
    
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        // The new graph holds the same atom and bond objects as this one, skipping hydrogens with
        // mass number 0 and every bond touching one; isotopic hydrogens stay.
        MoleculeGraph m = new MoleculeGraph();
        MolAtom a;
        for (int i = 0; i < getAtomCount(); i++) {
            a = getAtom(i);
            if (a.getAtno() != 1 || a.getMassno() != 0) {
                m.addNodeWithoutChangingIt(a);
            }
        }
        MolBond b;
        MolAtom a1;
        MolAtom a2;
        for (int i = 0; i < getBondCount(); i++) {
            b = getBond(i);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            if ((a1.getAtno() != 1 || a1.getMassno() != 0) &&
            (a2.getAtno() != 1 || a2.getMassno() != 0)) {
                m.addEdgeWithoutChangingIt(b);
            }
        }
        return m;
    }
    
    protected void fuse0(CGraph g) {
        // The dimension is raised before the base class fuses g, so fusing a 2D graph with a 3D
        // one leaves a 3D graph; it is never lowered.
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)g);
        }
        super.fuse0(g);
    }
    
    protected final void updateDim(MoleculeGraph m) {
        // Because d is greater than the current dimension it is never 0 here, so setDim only
        // updates the bits and resets invariants.
        int d = m.getDim();
        if (d > getDim()) {
            setDim(d);
        }
    }
    
    /**
     * Merges node <code>a</code> into <code>that</code>. If either of them
     * is a link node, its outer bonds and repetition range are restored
     * on <code>that</code> after the merge.
     */
    public void mergeNodes(CNode that, CNode a) {
        // Outer bonds and repetition range are captured before the merge because merging rewires
        // the bonds; when both nodes are link nodes the values from a win.
        MolBond outer0 = null;
        MolBond outer1 = null;
        int maxRep = 0;
        int minRep = 0;
        if (that instanceof MolAtom) {
            MolAtom maThat = (MolAtom)that;
            if (maThat.isLinkNode()) { // remember outer bonds
                outer0 = maThat.getBond(maThat.getLinkNodeOuterAtom(0));
                outer1 = maThat.getBond(maThat.getLinkNodeOuterAtom(1));
                minRep = maThat.getMinRepetitions();
                maxRep = maThat.getMaxRepetitions();
            }
        }
        if (a instanceof MolAtom) {
            MolAtom maA = (MolAtom)a;
            if (maA.isLinkNode()) { // remember outer bonds
                outer0 = maA.getBond(maA.getLinkNodeOuterAtom(0));
                outer1 = maA.getBond(maA.getLinkNodeOuterAtom(1));
                minRep = maA.getMinRepetitions();
                maxRep = maA.getMaxRepetitions();
            }
        }
        
        MDocument doc = getDocument();
        // Graphics objects in the document that refer to a are pointed at that before a
        // disappears.
        if (doc != null && that instanceof MolAtom && a instanceof MolAtom) {
            doc.replaceAtomInGraphicsObjects((MolAtom)a, (MolAtom)that);
        }
        
        super.mergeNodes(that, a);
        // The saved data is restored only if both outer bonds are still attached to that; their
        // positions on that become the new outer indices.
        if (outer0 != null) {
            int i0 = that.indexOf(outer0);
            int i1 = that.indexOf(outer1);
            if (i0 != -1 && i1 != -1) {
                MolAtom ma = (MolAtom)that;
                ma.setLinkNodeOuterAtom(0, i0);
                ma.setLinkNodeOuterAtom(1, i1);
                ma.setMinRepetitions(minRep);
                ma.setMaxRepetitions(maxRep);
            }
        }
    }
    
    public boolean hasValenceError() {
        // Stops at the first atom reporting a valence error.
        MoleculeGraph mg = getGraphUnion();
        MolAtom a;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            a = mg.getAtom(i);
            if (a.hasValenceError()) {
                return true;
            }
        }
        return false;
    }
    
    public void valenceCheck() {
        MoleculeGraph mg = getGraphUnion();
        MolAtom a;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            a = mg.getAtom(i);
            a.valenceCheck();
        }
    }
    
    /**
     * Checks the valence of the given atoms and of their neighbours.
     */
    public void valenceCheck(java.util.Vector v) {
        // A null list checks every atom; otherwise each listed atom is checked, then each of its
        // neighbours once, skipping neighbours in the list because they get their own turn.
        if (v == null) {
            valenceCheck();
        } else {
            MolAtom a, aa;
            int atomNum = 0;
            List checked = new ArrayList();
            for (atomNum = 0; atomNum < v.size(); atomNum++) {
                a = (MolAtom)v.elementAt(atomNum);
                a.valenceCheck();
                checked.add(a);
                for (int k = a.getEdgeCount() - 1; k >= 0; k--) {
                    aa = (MolAtom)a.getLigand(k);
                    if (aa != null && !checked.contains(aa) &&
                    !v.contains(aa)) {
                        aa.valenceCheck();
                        checked.add(aa);
                    }
                }
            }
        }
    }
    
    public void qpropCheck(java.util.Vector v) {
        // With a null list every node is checked; otherwise only the listed atoms.
        if (v == null) {
            MolAtom a;
            for (int i = 0; i < nodeCount; i++) {
                a = (MolAtom)nodes[i];
                a.qpropCheck();
            }
        } else {
            MolAtom a;
            for (int i = 0; i < v.size(); i++) {
                a = (MolAtom)v.elementAt(i);
                a.qpropCheck();
            }
        }
    }
    
    public final boolean contains(CGraph graph) {
        // A MoleculeGraph argument is replaced by its union before the base containment test.
        if (graph instanceof MoleculeGraph) {
            graph = ((MoleculeGraph)graph).getGraphUnion();
        }
        return super.contains(graph);
    }
    
    
    public boolean isSimilarTo(CGraph g) {
        if (!(g instanceof MoleculeGraph)) {
            return false;
        }
        // When the union is this graph, the base comparison runs directly; calling u.isSimilarTo
        // in that case would call this method again without end.
        MoleculeGraph u = getGraphUnion();
        MoleculeGraph u2 = ((MoleculeGraph)g).getGraphUnion();
        return (u == this)
        ? super.isSimilarTo(u2) : u.isSimilarTo(u2);
    }
    
    public boolean isAtom() {
        // True for exactly one node, whatever the edge count.
        return getNodeCount() == 1;
    }
    
    public boolean isBond() {
        // A lone edge without atoms counts, and so does one edge between two atoms with the same
        // atomic number, 0 or 6, no implicit hydrogens and no query properties.
        if (getEdgeCount() == 1) {
            if (getNodeCount() == 0) {
                return true;
            } else if (getNodeCount() == 2) {
                MolAtom a1 = getAtom(0);
                MolAtom a2 = getAtom(1);
                int z1 = a1.getAtno();
                int z2 = a2.getAtno();
                int h1 = a1.getImplicitHcount();
                int h2 = a2.getImplicitHcount();
                if (z1 == z2 && (z1 == 0 || z1 == 6) &&
                h1 == 0 && h2 == 0 &&
                        !a1.hasQProps() && !a2.hasQProps()) {
                    return true;
                }
            }
        }
        return false;
    }    
    
    public String getName() {
        return "";
    }
    
    public MPropertyContainer properties() {
        return propertyContainer;
    }
    
    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }
    
    public final int getAtomCount() {
        return getNodeCount();
    }
    
    public final int getBondCount() {
        return getEdgeCount();
    }
    
    public int getCharge(int k) {
        return getAtom(k).getCharge();
    }
    
    public int getTotalCharge() {
        // Sum of atom charges; 0 for an empty graph.
        int totalCharge = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            totalCharge += getCharge(i);
        }
        return totalCharge;
    }
    
    public int getRadical(int k) {
        return getAtom(k).getRadical();
    }
    
    public int getHybridizationState(int k) {
        return getAtom(k).getHybridizationState();
    }
    
    public int getMassno(int k) {
        return getAtom(k).getMassno();
    }
    
    public int getNeighborCount(int k) {
        // Reads the connection table row of atom k, so k must be a valid atom index.
        int[][] ctab = getCtab();
        return ctab[k].length;
    }
    
    public int getNeighbor(int k, int i) {
        int[][] ctab = getCtab();
        return ctab[k][i];
    }
    
    public MolAtom getAtom(final int n) {
        return (MolAtom) getNode(n);
    }
    
    public MolBond getBond(final int n) {
        return (MolBond) getEdge(n);
    }
    
    public java.util.Vector getNodeVector() {
        // As in isSimilarTo, the union is asked only when it is not this graph, which avoids
        // calling this method on itself again.
        MoleculeGraph u = getGraphUnion();
        return (u != this) ? u.getNodeVector() : super.getNodeVector();
    }
    
    public java.util.Vector getEdgeVector() {
        MoleculeGraph u = getGraphUnion();
        return (u != this) ? u.getEdgeVector() : super.getEdgeVector();
    }
    
    public MolAtom[] getAtomArray() {
        // Returns a new array of the union's atoms on each call.
        MoleculeGraph u = getGraphUnion();
		MolAtom[] arr = new MolAtom[u.getAtomCount()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = u.getAtom(i);
		}
        return arr;
    }
    
    public final CEdge[] getEdgeArray() {
        return getBondArray();
    }
    
    public MolBond[] getBondArray() {
        MoleculeGraph u = getGraphUnion();
		MolBond[] arr = new MolBond[u.getBondCount()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = u.getBond(i);
		}
        return arr;
    }
    
    public void calcCenter(DPoint3 p) {
        // Arithmetic mean of the atom coordinate fields: atoms at x 0 and 2 give x 1; with no
        // atoms p is set to the origin.
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        MoleculeGraph u = getGraphUnion();
        int n = u.getNodeCount();
        MolAtom a;
        for (int i = 0; i < n; i++) {
            a = u.getAtom(i);
            x += a.xCoordinate;
            y += a.yCoordinate;
            z += a.zCoordinate;
        }
        if (n != 0) {
            p.x = x / n;
            p.y = y / n;
            p.z = z / n;
        } else
            p.x = p.y = p.z = 0.0;
    }
    
    public DPoint3 calcOutRect() {
        DPoint3 c = new DPoint3();
        calcOutRect(c);
        return c;
    }
    
    public void calcOutRect(DPoint3 p) {
        // Yields the extent on each axis, not a corner: atoms at x 1 and 4 give p.x 3. With no
        // atoms each extent is -MAX_VALUE minus MAX_VALUE, which is negative infinity.
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        double zmin = Double.MAX_VALUE;
        double zmax = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = getAtom(i);
            double x = atom.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = atom.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
            double z = atom.getZ();
            zmin = Math.min(z, zmin);
            zmax = Math.max(z, zmax);
        }
        p.x = xmax - xmin;
        p.y = ymax - ymin;
        p.z = zmax - zmin;
    }
    
    public DPoint3 calcOutRectCenter() {
        DPoint3 c = new DPoint3();
        calcOutRectCenter(c);
        return c;
    }
    
    public void calcOutRectCenter(DPoint3 p) {
        // Midpoint of the bounding box, which can differ from calcCenter: atoms at x 0, 0 and 3
        // give 1.5 here but 1 there. The last atom seeds the bounds; with no atoms p is left
        // untouched.
        double xMin = 0.0;
        double xMax = 0.0;
        double yMin = 0.0;
        double yMax = 0.0;
        double zMin = 0.0;
        double zMax = 0.0;
        MolAtom a;
        for (int i = getNodeCount() - 1; i >= 0; i--) {
            a = getAtom(i);
            if (i == getNodeCount() - 1) {
                xMin = xMax = a.getX();
                yMin = yMax = a.getY();
                zMin = zMax = a.getZ();
            } else {
                if (a.getX() < xMin) {
                    xMin = a.getX();
                }
                if (a.getX() > xMax) {
                    xMax = a.getX();
                }
                if (a.getY() < yMin) {
                    yMin = a.getY();
                }
                if (a.getY() > yMax) {
                    yMax = a.getY();
                }
                if (a.getZ() < zMin) {
                    zMin = a.getZ();
                }
                if (a.getZ() > zMax) {
                    zMax = a.getZ();
                }
            }
            p.x = (xMax + xMin) / 2.0;
            p.y = (yMax + yMin) / 2.0;
            p.z = (zMax + zMin) / 2.0;
        }
    }
    
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }
    
    public double calcWidth() {
        // Same rule as calcOutRect on the x axis only; an empty graph gives negative infinity.
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            double x = getAtom(i).getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
        }
        return xmax - xmin;
    }
    
    public double calcHeight() {
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            double y = getAtom(i).getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        return ymax - ymin;
    }
    
    public double getDesiredLength(int atno1, int atno2, int type) {
        // The desired length depends on the current dimension as well as the two atomic numbers
        // and bond type.
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }
    
    public double getDesiredLength(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // A bond missing either atom gets 0.0.
        return (a1 != null && a2 != null)
        ? getDesiredLength(a1.getAtno(), a2.getAtno(), b.getType())
        : 0.0;
    }
    
    public double bondlength() {
        // Returns the median bond length scaled to a C-C scale, or 1.54 when there are no bonds or
        // the graph is 0D.
        int nb = edgeCount;
        if (nb == 0 || getDim() == 0) {
            return 1.54;
        }
        // Each bond adds at most four entries, so 4 * nb is always large enough for the sorted
        // list.
        double[] blens = new double[4 * nb]; // sorted array
        int nl = 0;
        for (int i = 0; i < nb; i++) {
            MolBond b = (MolBond)edges[i];
            int a1 = b.getAtom1().getAtno();
            int a2 = b.getAtom2().getAtno();
            int t = b.getType();
            double l = b.getLength();
            if (l != 0.0) {
                double d = getDesiredLength(a1, a2, t);
                // Each length is scaled by 1.54 over its desired length, so bonds of different
                // kinds can be compared.
                l *= 1.54 / d; // normalize to C-C
                blens[nl] = l;
                boolean isCC = (a1 == 6) && (a2 == 6);
                // C-C bonds are entered four times so they weigh more in the median.
                if (isCC) {
                    blens[nl + 1] = l;
                    blens[nl + 2] = l;
                    blens[nl + 3] = l;
                }
                for (int j = 0; j < nl; j++) {
                    // Insertion sort: the tail from j on shifts by one, or four for C-C, and the
                    // new value fills the gap; if no larger entry is found, the values already
                    // written at the end stay.
                    if (l < blens[j]) {
                        int jnext = isCC ? (j + 4) : (j + 1);
                        System.arraycopy(blens, j, blens, jnext, nl - j);
                        blens[j] = l;
                        if (isCC) {
                            blens[j + 1] = l;
                            blens[j + 2] = l;
                            blens[j + 3] = l;
                        }
                        break;
                    }
                }
                nl += isCC ? 4 : 1;
            }
        }
        // C-C at 1.5 plus another bond at 2.0 gives [1.5, 1.5, 1.5, 1.5, 2.0], k = 2 and result
        // 1.5; two non-C-C bonds at 1.0 and 2.0 give 1.5 as their mean. If every length is zero,
        // nl stays 0 and blens[0], which is 0.0, is returned.
        int k = nl >> 1;
        return (((nl & 1) == 0) && (k > 0))
        ? ((blens[k - 1] + blens[k]) / 2.0) : blens[k];
    }
    
    public DPoint3 getLocation() {
        return new DPoint3(orix, oriy, oriz);
    }
    
    public void setLocation(DPoint3 o) {
        // Only the stored origin changes; atoms are not moved, unlike moveTo.
        orix = o.x;
        oriy = o.y;
        oriz = o.z;
    }
    
    public void moveTo(DPoint3 o) {
        // Translates by the difference from the current origin, and transform updates the origin
        // as well.
        CTransform3D t = new CTransform3D();
        t.setTranslation(o.x - orix, o.y - oriy, o.z - oriz);
        transform(t);
    }
    
    public void transform(CTransform3D t) {
        // A negative 2D determinant means a mirroring transform, which is passed on as incg.
        transform(t, t.determinant2D() < 0.0);
    }
    
    /**
     * The given transformation is applied on the coordinates.
     */
    public void transform(CTransform3D t, boolean incg) {
        // A 3D transform promotes a 0D or 2D graph to 3D before coordinates change.
        if (getDim() < 3 && t.is3d()) {
            setDim(3);
        }
        // The origin is transformed with the same matrix as the atoms.
        DPoint3 p = getLocation();
        t.transform(p);
        orix = p.x;
        oriy = p.y;
        oriz = p.z;
        MolAtom a;
        for (int i = 0; i < nodeCount; i++) {
            a = (MolAtom)nodes[i];
            a.transform(t, incg);
        }
        if (t.m22 < 0.0) { // z is mirrored: swap the wedge directions
            MolBond b;
            int f;
            // When z is mirrored, bits 0x18 equal to 8 become 16 and vice versa; the value 24 and
            // 0 are left alone.
            for (int i = 0; i < edgeCount; i++) {
                b = (MolBond)edges[i];
                f = b.getFlags();
                if ((f & 0x18) == 8) {
                    b.setFlags(16, 24);
                } else if ((f & 0x18) == 16) {
                    b.setFlags(8, 24);
                }
            }
        }
        // Properties are transformed too, and invariants in parents are reset only when incg is
        // true.
        propertyContainer.transform(t);
        if (incg) {
            resetGrinvInParents();
        }
    }
    
    public DPoint3[] getPoints() {
        // Builds the array from the atoms' locations in node order.
        DPoint3[] p = new DPoint3[nodeCount];
        for (int i = 0; i < p.length; i++) {
            p[i] = ((MolAtom)nodes[i]).getLocation();
        }
        return p;
    }
    
    public void clonecopy(CGraph g) {
        // After the base copy, the clone takes the origin and flags, while its parity, aromaticity
        // and lone pair caches are cleared so they are rebuilt for the clone's own atoms.
        super.clonecopy(g);
        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph)g;
            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;
            m.flags = flags;
            m.parityModule = null;
            m.aromataModule = null;
            m.lonePairCounts = null;
            m.lonePairCountsGrinvCC = 0L;
            m.explicitLonePairCounts = null;
            
            // self-referring properties are fixed up on the clone after copying
            Set xprops = new HashSet();
            for (Iterator it = propertyContainer.getPropList().iterator(); it.hasNext(); ) {
                MProp p = (MProp)it.next();
                if (p != null) {
                    if (isSelfReference(p)) {
                        xprops.add(p);
                    }
                }
            }
            // Self-referring properties are handed to clonePropertyContainer and then to
            // fixSelfReferringProperty on the clone, which in this class returns false without
            // changing anything.
            m.propertyContainer = propertyContainer.clonePropertyContainer(xprops);
            for (Iterator it = xprops.iterator(); it.hasNext(); ) {
                MProp p = (MProp)it.next();
                m.fixSelfReferringProperty(p);
            }
            // The cloned container must point to the clone, not to this graph.
            m.propertyContainer.molecule = m;
        }
    }
    
    public final boolean hasSelfReferringProperty() {
        // Returns true at the first property for which isSelfReference holds.
        for (Iterator it = propertyContainer.getPropList().iterator(); it.hasNext(); ) {
            MProp p = (MProp)it.next();
            if (isSelfReference(p)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Allows subclasses properly decide if clone of a property needs deep copying.
     * The default implementation simply compares the property value with
     * <code>this</code>.
     */
    public boolean isSelfReference(MProp p) {
        // Identity comparison: only a property whose value is this very graph counts.
        return p.getPropValue() == this;
    }
    
    /**
     * Refixes a property referencing the original graph after cloning.
     * @return true if the property was fixed
     */
    protected boolean fixSelfReferringProperty(MProp prop) {
        return false;
    }
    
    public void clonelesscopy(CGraph g) {
        // Unlike clonecopy, the parity and aromaticity modules and the property container are
        // shared; the shared container's molecule now points to m, so this graph's container
        // reports m as its molecule.
        super.clonelesscopy(g);
        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph) g;
            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;
            m.flags = flags;
            m.parityModule = parityModule;
            m.aromataModule = aromataModule;
            m.lonePairCounts = null;
            m.lonePairCountsGrinvCC = 0L;
            m.explicitLonePairCounts = null;
            m.propertyContainer = propertyContainer;
            m.propertyContainer.molecule = m;
        }
    }
    
    public String toString() {
        // For one atom and no bonds, the text after the last '[' is replaced with the atom's own
        // string, keeping the closing bracket.
        String s = super.toString();
        int na = getNodeCount();
        int nb = getEdgeCount();
        if ((na == 1) && (nb == 0) && s.endsWith("]")) {
            int i = s.lastIndexOf('[');
            if (i >= 0) {
                StringBuffer sb = new StringBuffer(s.substring(0, i + 1));
                sb.append(getAtom(0));
                sb.append(']');
                s = sb.toString();
            }
        }
        return s.toString();
    }
    
    public Object clone() {
        // A graph that is its own superGraph is top-level and gets no parent; capacities match the
        // current atom and bond counts.
        MoleculeGraph m = new MoleculeGraph(
        (superGraph == this) ? null : (MoleculeGraph)superGraph,
                nodeCount, edgeCount);
        clonecopy(m);
        return m;
    }
    
    /**
     * Returns the parity of the atom with the given index,
     * as calculated by the Parity module.
     * @param i atom index for which the parity will be returned.
     **/
    public int getParity(int i) {
        // The first load also initializes the module with this graph; later calls re-initialize it
        // only when its recorded grinvCC no longer matches.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded()) {
            // recalculate parity information
            parityModule.modfunc(this);
        }
        // The query is an array holding 1 and the atom index; the module answers with an Integer.
        int[] arg = new int[2];
        arg[0] = 1;
        arg[1] = i;
        Integer par = (Integer)parityModule.modfunc(arg);
        return par.intValue();
    }
    
    /**
     * Returns the parity of the atom calculated from its local environment only.
     * Hydrogen atoms and atoms that cannot be tetrahedral centers have 0.
     * @param i atom index for which the parity will be returned.
     **/
    public int getLocalParity(int i) {
        // Screens the atom locally first: hydrogens, atoms with fewer than 3 or more than 4 bonds,
        // more than one explicit lone pair or more than one implicit hydrogen all give 0.
        MolAtom a = getAtom(i);
        int atno = a.getAtno();
        if (atno == 1) {
            return 0;
        }
        int ec = a.getBondCount();
        if (ec < 3 || ec > 4) {
            return 0;
        }
        if (getExplicitLonePairCount(i) > 1) {
            return 0;
        }
        int impH = a.getImplicitHcount();
        if (impH > 1) {
            return 0;
        }
        // Three ligands and no hydrogen are accepted only for atomic number 16, or 7 when
        // twicesumbonds(true, false) is 6.
        if (ec == 3 && impH == 0) {
            // only S and some N atoms are accepted with three ligands and no hydrogen
            if (atno == 16) {
            } else if (atno == 7 && a.twicesumbonds(true, false) == 6) {
            } else {
                return 0;
            }
        }
        MolAtom l;
        MolBond b;
        int expH = 0;
        // Counts explicit hydrogens with mass number 0; a double bond is allowed only to a
        // terminal ligand, higher bond types reject, and a bond whose bits 0x18 equal 24 and that
        // starts at this atom returns 48 at once.
        for (int j = ec - 1; j >= 0; j--) {
            l = (MolAtom)a.getLigand(j);
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                expH++;
            }
            b = a.getBond(j);
            int t = b.getType();
            if (t == 2) {
                if (l.getEdgeCount() != 1) {
                    return 0;
                }
            } else if (t > 2) {
                return 0;
            }
            int f = b.getFlags();
            if ((f & 0x18) == 24 &&
                b.getNode1() == a) {
                return 48;
            }
        }
        // An implicit plus explicit hydrogen total above one gives 0.
        if (impH + expH > 1) {
            return 0;
        }
        // In 0D the parity is read from stored atom flag bits 0x70 instead of geometry.
        if (getDim() == 0) {
            return getAtom(i).getFlags() & 0x70;
        }
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        // The module receives the graph and the atom; its answer 48 is mapped to 0, while the
        // early 48 above is returned unchanged.
        Object[] par = new Object[3];
        par[0] = this;
        par[1] = a;
        int p = ((Integer)parityModule.modfunc(par)).intValue();
        return (p == 48)
        ? 0
        : p;
    }
    
    public boolean setParity(int i, int p) {
        // Uses request code 2 for a single atom.
        return setParity(2, i, p);
    }
    
    public boolean setParity(int[] p) {
        return setParity(p, true);
    }
    
    /**
     * @param p an int array containing the target parity information of all atoms
     * @param useActualWedges <i>true:</i> keep current wedges (2D), not recalculate them.
     */
    public boolean setParity(int[] p, boolean useActualWedges) {
        // Before setting, the module is always re-initialized with this graph, unlike the getters,
        // which check the grinvCC stamp first.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        // The request is the code followed by all parities: for p of length 3 the array has 4
        // entries, led by 8 when current wedges are kept and 6 otherwise.
        int[] arg = new int[p.length + 1];
        if (useActualWedges) {
            arg[0] = 8;
        } else {
            arg[0] = 6;
        }
        System.arraycopy(p, 0, arg, 1, p.length);
        Boolean rep = (Boolean)parityModule.modfunc(arg);
        return rep.booleanValue();
    }
    
    /**
     * Refer to setParity().
     */
    private final boolean setParity(int type, int i, int p) {
        // Loads the module if needed, initializes it with this graph, and sends code, atom index
        // and value; the Boolean reply is returned.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        int[] arg = new int[3];
        arg[0] = type;
        arg[1] = i;
        arg[2] = p;
        Boolean rep = (Boolean)parityModule.modfunc(arg);
        return rep.booleanValue();
    }
    
    /**
     * Returns the chirality value of the atom with the given index,
     * as calculated by the Parity module.
     */
    public int getChirality(int i) {
        // Same caching as getParity, with request code 3.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded()) {
            // recalculate parity information
            parityModule.modfunc(this);
        }
        int[] arg = new int[2];
        arg[0] = 3;
        arg[1] = i;
        Integer par = (Integer)parityModule.modfunc(arg);
        return par.intValue();
    }
    
    /**
     * Sets the chirality of the atom with the given index.
     */
    public boolean setChirality(int i, int c) {
        // Sends code 4 through setParity, which re-initializes the module again.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        return setParity(4, i, c);
    }
    
    /**
     * Returns the stereochemistry on the double bond between atoms with
     * <i>i2</i> and <i>i3</i> indices, seen from the ligands with
     * <i>i1</i> and <i>i4</i> indices.
     * @param i1 - index of the ligand attached to atom with index <i>i2</i>
     * @param i2 - atom index of one atom of the double bond
     * @param i3 - atom index of the other atom of the double bond
     * @param i4 - index of the ligand attached to atom with index <i>i3</i>
     * @return 0 if there is no such double bond, otherwise the stereo2 flags
     */
    public int getStereo2(int i1, int i2, int i3, int i4) {
        // A negative entry in the bond table means no bond, giving 0; so does a bond that cannot
        // be CT double and is not conjugated.
        int i = getBtab()[i2][i3];
        if (i >= 0) {
            MolBond b = getBond(i);
            if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
                CNode a1 = getNode(i1);
                CNode a4 = getNode(i4);
                // If atom i3 is the bond's first atom, the ends and ligands are swapped so the
                // ligand passed first is always on the first atom: with bond 5 to 3 and call (i1,
                // 3, 5, i4), it becomes (i4, 5, 3, i1).
                if (b.getNode1() == getNode(i3)) {
                    return getStereo2(b, a4, i3, i2, a1);
                }
                return getStereo2(b, a1, i2, i3, a4);
            }
        }
        return 0;
    }
    
    /**
     * Returns the stereochemistry on the double bond between atoms with
     * <i>i2</i> and <i>i3</i> indices, seen from the given ligands.
     * @param a1 - ligand attached to atom with index <i>i2</i>
     * @param i2 - atom index of one atom of the double bond
     * @param i3 - atom index of the other atom of the double bond
     * @param a4 - ligand attached to atom with index <i>i3</i>
     * @return 0 if there is no such double bond, otherwise the stereo2 flags
     */
    public int getStereo2(CNode a1, int i2, int i3, CNode a4) {
        // Same as the index form, except the ligands are given as nodes.
        int i = getBtab()[i2][i3];
        if (i >= 0) {
            MolBond b = getBond(i);
            if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
                if (b.getNode1() == getNode(i3)) {
                    return getStereo2(b, a4, i3, i2, a1);
                }
                return getStereo2(b, a1, i2, i3, a4);
            }
        }
        return 0;
    }
    
    /**
     * Returns the stereo2 flag fields of the bond seen from the given ligands.
     */
    public int getStereo2(MolBond b, CNode a1, CNode a4) {
        return getStereo2(b, a1, a4, false);
    }
    
    /**
     * Returns the stereo2 flag fields of the bond seen from the given ligands.
     * The ligands are swapped if they are attached in the opposite order.
     */
    public int getStereo2(MolBond b, CNode a1, CNode a4, boolean grcheck) {
        // Non-candidates give 0 before any index lookup.
        if (!MolBond.CAN_BE_CTDOUBLE[b.getType()] && !b.isConjugated()) {
            return 0;
        }
        CNode a2 = b.getNode1();
        CNode a3 = b.getNode2();
        int i2 = indexOf(a2);
        int i3 = indexOf(a3);
        // If a1 hangs on the second atom and a4 on the first, they are swapped so a1 is on node1's
        // side.
        if (a1.isBoundTo(a3) && a4.isBoundTo(a2)) {
            CNode t = a1;
            a1 = a4;
            a4 = t;
        }
        return getStereo2(b, a1, i2, i3, a4, grcheck);
    }
    
    /**
     * Calculates the stereo2 flags of the bond, choosing the reference
     * ligands on both ends.
     */
    public int getStereo2(MolBond b) {
        // A ring bond can be CT only if the smallest rings of both atoms
        // have at least MIN_RING_SIZE_FOR_TRANS_DB members.
        if (isRingBond(indexOf(b))) {
        	// Smallest ring sizes come from getSmallestRingSizeForIdx: ends in rings of 6 and 10
        	// give 0, ends in rings of 8 and 9 go on to getStereo2_0.
        	int idx1 = indexOf(b.getAtom1());
        	int idx2 = indexOf(b.getAtom2());
        	int[] sssrSize = getSmallestRingSizeForIdx();
			if (sssrSize[idx1] >= MIN_RING_SIZE_FOR_TRANS_DB && sssrSize[idx2] >= MIN_RING_SIZE_FOR_TRANS_DB) {
                return getStereo2_0(b);
            } else {
                return 0;
            }
        } else {
            return getStereo2_0(b);
        }
    }
    
    private final int getStereo2_0(MolBond b) {
        // Only bonds that can be CT double are examined; chooses one reference ligand per end and
        // then computes stereo as seen from them.
        int[][] ctab = getCtab();
        if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
            int bN = indexOf(b);
            MolAtom a2 = b.getAtom1();
            int i2 = indexOf(a2);
            MolAtom a3 = b.getAtom2();
            int i3 = indexOf(a3);
            int numberOfDoubleBonds = 0;
            
            // is there an atom on the stereo site connected with double bond?
            int[] tmp1 = new int[a2.getBondCount() + 1];
            // tmp1 holds the bond index, the end atom index and then the indices of ligands
            // reached through bonds of type below 2; any further double or higher bond on the end
            // means 0.
            int n = 2;
            tmp1[0] = bN;
            tmp1[1] = i2;
            for (int i = 0; i < ctab[i2].length; i++) {
                MolBond b1 = a2.getBond(i);
                if (b1.getType() < 2) {
                    tmp1[n++] = ctab[i2][i];
                } else {
                    numberOfDoubleBonds++;
                }
            }
            boolean atomConnectedByDoubleBond1 = (numberOfDoubleBonds > 1);
            if (atomConnectedByDoubleBond1) {
                return 0;
            }
            // With two or more other ligands (length above 3), a query atom or a LIST, NOTLIST,
            // ANY, HETERO or RGROUP ligand makes the result 0.
            if (tmp1.length > 3) {
                for (int i=2; i<tmp1.length; ++i) {
                    // query ligands and some special atom types prevent CT stereo
                    MolAtom conn = getAtom(tmp1[i]);
                    int atno = conn.getAtno();
                    if (conn.isQuery() || atno == MolAtom.LIST || atno == MolAtom.NOTLIST || atno == MolAtom.ANY ||
                                      atno == MolAtom.HETERO || atno == MolAtom.RGROUP) {
                        return 0;
                    }
                }
            }

            // The same collection and screening run for the second end into tmp2.
            numberOfDoubleBonds = 0;
            int[] tmp2 = new int[a3.getBondCount() + 1];
            n = 2;
            tmp2[0] = bN;
            tmp2[1] = i3;
            for (int i = 0; i < ctab[i3].length; i++) {
                MolBond b1 = a3.getBond(i);
                if (b1.getType() < 2) {
                    tmp2[n++] = ctab[i3][i];
                } else {
                    numberOfDoubleBonds++;
                }
            }
            boolean atomConnectedByDoubleBond2 = (numberOfDoubleBonds > 1);
            if (atomConnectedByDoubleBond2) {
                return 0;
            }
            if (tmp2.length > 3) {
                for (int i=2; i<tmp2.length; ++i) {
                    // query ligands and some special atom types prevent CT stereo
                    MolAtom conn = getAtom(tmp2[i]);
                    int atno = conn.getAtno();
                    if (conn.isQuery() || atno == MolAtom.LIST || atno == MolAtom.NOTLIST || atno == MolAtom.ANY ||
                                      atno == MolAtom.HETERO || atno == MolAtom.RGROUP) {
                        return 0;
                    }
                }
            }

            if (parityModule == null) {
                parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            }
            MolAtom a1=null, a4=null;
            int i1at, i4at;
            Object[] o = new Object[2];
            // A single other ligand (length 3) is used directly; otherwise the Parity module picks
            // one from the array, and a negative answer gives 0.
            if (tmp1.length == 3) {
                a1 = getAtom(tmp1[2]);
            } else {
                o[0] = this;
                o[1] = tmp1;
                i1at = ((Integer)parityModule.modfunc(o)).intValue();
                if (i1at < 0) {
                    return 0;
                }
                a1 = getAtom(i1at);
            }
            if (tmp2.length == 3) {
                a4 = getAtom(tmp2[2]);
            } else {
                o[0] = this;
                o[1] = tmp2;
                i4at = ((Integer)parityModule.modfunc(o)).intValue();
                if (i4at < 0) {
                    return 0;
                }
                a4 = getAtom(i4at);
            }
            // The chosen ligands go to the core method without the invariant check.
            return getStereo2(b, a1, i2, i3, a4);
        } else {
            return 0;
        }
    }
    
    protected final int getStereo2(MolBond b, CNode a1, int i2, int i3, CNode a4) {
        return getStereo2(b, a1, i2, i3, a4, false);
    }
    
    
    protected final int getStereo2(MolBond b, CNode a1, int i2, int i3, CNode a4, boolean grcheck) {
        int f = b.getFlags();
        // The bond type is read from flag bits 0x07; only bits 0xe0 carry the stereo used below.
        if (!MolBond.CAN_BE_CTDOUBLE[f & 7] && !b.isConjugated()) {
            return 0;
        }
        f &= 0xe0;
        if (getDim() != 0) { // 2D or 3D
			int bi1, bi3;
            // In 2D or 3D the bond must pass canBeCT and each reference ligand must be bonded to
            // its end by a bond that can be CT single; the index assignments happen inside this
            // check.
            if (canBeCT(i2, i3, grcheck) &&
            (bi1 = getBtab()[indexOf(a1)][i2]) >= 0 && (bi3 = getBtab()[i3][indexOf(a4)]) >= 0 &&
            MolBond.CAN_BE_CTSINGLE[getBond(bi1).getType()] && MolBond.CAN_BE_CTSINGLE[getBond(bi3).getType()]
            ) { // both attachment points are valid and exist
                // All three stereo bits at 96 in bits 0x60 are returned unchanged rather than
                // recomputed.
                if ((f & 0x60) == 96) {
                    return f;
                } else {
                    int stereo;
                    // Otherwise the value comes from coordinates, or 224 with a wiggly neighbour
                    // or degenerate layout, and bit 0x80 is kept.
                    if (hasBondWigglyNeighbour(b) == false && isDegenerateCTBond(b) == false) {
                        stereo = b.calcStereo2((MolAtom)a1, (MolAtom)a4);
                    } else {
                        stereo = 224;
                    }
                    return  (stereo | (f & 0x80));
                }
            } else {
                return 0;
            }
        }
        // In 0D the stored bits are re-expressed relative to a1 and a4.
        f = b.transformCT(a1, a4, f); // 0D structure
        if (f == 0) {
            // Empty stored stereo becomes 96 for a CT-capable bond, otherwise 0; with grcheck, a
            // nonzero result is kept only if canBeCT with the invariant check passes.
            return canBeCT(i2, i3, grcheck) ? 96 : 0;
        } else if (grcheck) {
            return canBeCT(i2, i3) ? f : 0;
        } else {
            return f;
        }
    }
    
    /**
     * Returns true if in 2D a ligand of the bond is collinear with it,
     * or the two ligands on one end of the bond give a degenerate arrangement.
     */
    private boolean isDegenerateCTBond(MolBond b) {
        // Only 2D layouts are judged; a ligand collinear with the bond makes it degenerate.
        if (getDim() != 2) {
            // only 2D structures are checked
            return false;
        }
        for (int i = 0; i < b.getAtom1().getBondCount(); ++i) {
            MolAtom ligand = (MolAtom) b.getAtom1().getLigand(i);
            if (ligand != b.getAtom2() && b.isCollinear(ligand)) {
                return true;
            }
        }
        for (int i = 0; i < b.getAtom2().getBondCount(); ++i) {
            MolAtom ligand = (MolAtom) b.getAtom2().getLigand(i);
            if (ligand != b.getAtom1() && b.isCollinear(ligand)) {
                return true;
            }
        }
        // For an end with three bonds the two ligands other than the opposite atom are compared
        // with calcStereo2; the value 64 marks the bond degenerate.
        if (b.getAtom1().getBondCount() == 3) {
            MolAtom ligand1 = (MolAtom) b.getAtom1().getLigand(0);
            MolAtom ligand2 = (MolAtom) b.getAtom1().getLigand(1);
            if (ligand1 == b.getAtom2()) {
                // skip the other end of the bond
                ligand1 = (MolAtom) b.getAtom1().getLigand(2);
            } else if (ligand2 == b.getAtom2()) {
                // skip the other end of the bond
                ligand2 = (MolAtom) b.getAtom1().getLigand(2);
            }
            int st = b.calcStereo2(ligand1, ligand2);
            if (st == 64) {
                return true;
            }
        }
        if (b.getAtom2().getBondCount() == 3) {
            MolAtom ligand1 = (MolAtom) b.getAtom2().getLigand(0);
            MolAtom ligand2 = (MolAtom) b.getAtom2().getLigand(1);
            if (ligand1 == b.getAtom1()) {
                // skip the other end of the bond
                ligand1 = (MolAtom) b.getAtom2().getLigand(2);
            } else if (ligand2 == b.getAtom1()) {
                // skip the other end of the bond
                ligand2 = (MolAtom) b.getAtom2().getLigand(2);
            }
            int st = b.calcStereo2(ligand1, ligand2);
            if (st == 64) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBondWigglyNeighbour(MolBond bond) {
        // True if either end has a bond for which hasAtomWigglyBond holds.
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        return  hasAtomWigglyBond(atom1) || hasAtomWigglyBond(atom2);
    }
    private boolean hasAtomWigglyBond(MolAtom atom1) {
        // Looks for a bond that starts at this atom and whose stereo1 seen from it is 24.
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolBond neighbourBond = atom1.getBond(i);
            int stereo1 = neighbourBond.getStereo1(atom1);
            if (stereo1 == 24 && atom1 == neighbourBond.getAtom1()) {
                return true;
            }
        }
        return false;
    }
    
    private void removeH(int i, int cleanupFlags) {
        MolAtom atom = getAtom(i);
        // Stereo is preserved only with RMCLEANUP_STEREO and a hydrogen bonded to exactly one
        // atom; otherwise this is a plain removal.
        if ((cleanupFlags & RMCLEANUP_STEREO) != 0 &&
                atom.getEdgeCount() == 1) { // H is attached only to an atom
            MolAtom otherAtom = (MolAtom) atom.getLigand(0);
            MolBond bond = atom.getBond(0);
            int otherIndex = indexOf(otherAtom);
            if (otherIndex < 0) {
                super.removeNode(i, cleanupFlags);
                return;
            }
            // The neighbour's parity is read while the hydrogen still exists; bits 0x30 of 16 or
            // 32 count as set.
            int parity = getParity(otherIndex);
            int x = parity & 0x30;
            
            boolean parityIsSet = (x == 16 || x == 32);
            
            // Look for a stereo double bond on the neighbour atom
            MolAtom a2 = otherAtom;
            MolAtom a1 = null, a4 = null;
            MolBond otherBond = null;
            int stereo2 = 0;
            // On a neighbour with three edges, finds another bond whose bits 0x60 are 64 or 32 and
            // whose far atom has at least two edges.
            if (a2.getEdgeCount() == 3) {
                for (int k = 0; k < otherAtom.getEdgeCount() && otherBond == null; k++) {
                    MolBond b = a2.getBond(k);
                    if (b != bond) {
                        stereo2 = b.getFlags() & 0xe0;
                        x = stereo2 & 0x60;
                        MolAtom a3 = b.getOtherAtom(a2);
                        if ((x == 64 || x == 32) && a3.getEdgeCount() >= 2) {
                            otherBond = b;
                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            // If the hydrogen is one of the bond's reference atoms, bits 0x60 are
                            // flipped, so 32 becomes 64 and 64 becomes 32.
                            if (a1 == atom || a4 == atom) {
                                stereo2 ^= 0x60;
                                otherBond.setStereo2Flags(a1, a4, stereo2); // this changes stereo2 flags
                            }
                        }
                    }
                }
            }
            
            // After removal the neighbour's index is looked up again, and in 2D a neighbour left
            // with three edges gets its saved parity back.
            super.removeNode(i, cleanupFlags);
            otherIndex = indexOf(otherAtom); // the index may change when the atom array is compacted
            if (getDim() == 2 && parityIsSet && otherAtom.getEdgeCount() == 3) {
                setParity(2, otherIndex, parity);
            }
        } else {
            super.removeNode(i, cleanupFlags);
        }
    }
    
    
    /**
     * @return true if the atom has 4 ligands with different graph invariants,
     *   or 3 such ligands and one implicit hydrogen.
     */
    private boolean canBeChiral(int i) {
        MolAtom atom = getAtom(i);
        // Uses the ctab field directly and getGrinv(); three ligands plus one implicit hydrogen,
        // or four ligands, must all have distinct invariants.
        int[] an = ctab[i];
        int[] g = getGrinv();
        if (an.length == 3 && atom.getImplicitHcount() == 1) {
            int a = g[an[0]];
            int b = g[an[1]];
            int c = g[an[2]];
            return (a != b) && (a != c) && (b != c);
        } else if (an.length == 4) {
            int a = g[an[0]];
            int b = g[an[1]];
            int c = g[an[2]];
            int d = g[an[3]];
            return (a != b) && (a != c) && (a != d) &&
            (b != c) && (b != d) && (c != d);
        }
        return false;
    }
    
    public boolean canBeCT(int i2, int i3) {
        // This shorter form always includes the invariant check.
        return canBeCT(i2, i3, true);
    }
    
    /**
     * Tests if the bond between
     * atoms with indices <code>i2</code> and <code>i3</code>
     * can be CT or not.
     *
     * See as well <code>MolBond.CAN_BE_CTSINGLE</code>
     * and <code>MolBond.CAN_BE_CTDOUBLE</code>.
     */
    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        int[][] btab = getBtab();
        // A negative bond table entry means the atoms are not bonded.
        int k = btab[i2][i3];
        if (k >= 0) {
            MolBond b = getBond(k);
            // A conjugated bond is accepted at once, before the type and end checks.
            if (b.isConjugated()) {
                return true;
            }
            int t = b.getType();
            if (!MolBond.CAN_BE_CTDOUBLE[t]) {
                return false;
            }
            int[][] ctab = getCtab();
            if (!canBeCTNode(getAtom(i2), ctab[i2], btab[i2], i3, grcheck)) {
                return false;
            }
            if (!canBeCTNode(getAtom(i3), ctab[i3], btab[i3], i2, grcheck)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Determines whether one end of the bond can be part of a CT site.
     * See docs of canBeCT(int, int).
     * @param an ctab[i]
     * @param bn btab[i]
     */
    private boolean canBeCTNode(MolAtom a2, int[] an, int[] bn, int i3, boolean grchk) {
        // Every ligand other than the one at i3 must be bonded by a bond that can be CT single, or
        // the end is rejected.
        int nSingles = 0;
        for (int i = 0; i < an.length; i++) {
            int i1 = an[i];
            if (i1 != i3) { // the other ligand
                int t = getBond(bn[i1]).getType();
                if (!MolBond.CAN_BE_CTSINGLE[t]) {
                    return false;
                }
                nSingles++;
            }
        }
        // One other ligand is treated like two, so an end with one or two such ligands passes;
        // zero or three or more fail.
        if (nSingles == 1) {
            nSingles = 2;
        }
        if (nSingles == 2) {
            // With the check on, two other ligands with equal invariants fail; ligands with
            // invariants 5 and 5 give false.
            if (grchk) {
                int i1, i4;
                int[] g = getGrinv();
                for (int i = 1; i < an.length; i++) {
                    i1 = an[i];
                    if (i1 != i3) {
                        for (int j = 0; j < i; j++) {
                            i4 = an[j];
                            if (i4 != i3 && g[an[i]] == g[an[j]]) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    public int getLonePairCount(int i) {
        // Counts are refreshed when missing or stamped with an older grinvCC.
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[i];
    }
    
    private void callLonePairCounter() {
        // Both implicit-aware and explicit lone pair counts come from one module call pair and
        // share one stamp.
        CallbackIface mod = (CallbackIface)MarvinModule.load("LonePairCounter", null);
        lonePairCounts = (int[])mod.callback("getLonePairCount", this);
        explicitLonePairCounts = (int[])mod.callback("getExplicitLonePairCount", this);
        lonePairCountsGrinvCC = grinvCC;
    }
    
    /**
     * @return the number of explicit lone pair atoms attached to
     *   the <code>i</code>-th atom
     */
    public int getExplicitLonePairCount(int i) {
        // Counts are computed once and reused until they are found too short.
        if (explicitLonePairCounts == null) {
            setExistingLPCount();
        }
        // An index beyond the cached array triggers one recount and a second lookup; if the index
        // is still out of range, the exception propagates.
        try {
            return explicitLonePairCounts[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            // atoms may have been added since the last count
            setExistingLPCount();
            return explicitLonePairCounts[i];
        }
    }
    
    private void setExistingLPCount() {
        // Counts, for each atom of the union, neighbours with atomic number 111.
        MoleculeGraph m = getGraphUnion();
        int atomCount = m.getAtomCount();
        int[][] ctab = m.getCtab();
        MolAtom[] atomArray = m.getAtomArray();
        explicitLonePairCounts = new int[atomCount];
        int protonCount;
        int nb;
        for (int i = 0; i < atomCount; i++) {
            for (int j = 0; j < ctab[i].length; ++j) {
                nb = ctab[i][j];
                protonCount = atomArray[nb].getAtno();
                if (protonCount == 111) { // LP
                    ++explicitLonePairCounts[i];
                }
            }
        }
    }
    
    public void aromatize(boolean a) throws SecurityException {
        // true aromatizes with AROM_GENERAL, false dearomatizes.
        if (a) {
            aromatize();
        } else {
            dearomatize();
        }
    }
    
    public final void aromatize() {
        aromatize(AROM_GENERAL);
    }
    
    public void dearomatize() {
        // Dearomata is loaded on every call and skipped when it fails to load.
        CallbackIface ci = (CallbackIface)MarvinModule.load("Dearomata", null);
        if (ci != null) {
            ci.callback(null, this);
        }
    }
    
    public void aromatize(int method) {
        // Work is skipped when the module's stored counter for the chosen method equals grinvCC;
        // each method keeps its own counter.
        if (aromataModule == null) {
            aromataModule = (CallbackIface)MarvinModule.load("Aromata", null);
        }
        if (method == AROM_GENERAL || method == AROM_DAYLIGHT) {
            if (aromataModule != null) {
                if (((Long)aromataModule.callback("getDaylightGrinvCC", null)).longValue() != grinvCC) {
                    aromataModule.callback("generalAromatize", this);
                    aromataModule.callback("setDaylightGrinvCC", new Long(grinvCC));
                }
            }
        } else if (method == AROM_BASIC || method == AROM_BASIC) {
            if (aromataModule != null) {
                if (((Long)aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC) {
                    aromataModule.callback("basicAromatize", this);
                    aromataModule.callback("setGrinvCC", new Long(grinvCC));
                }
            }
        } else {
            // Values other than 1 and 2 are rejected.
            throw new IllegalArgumentException("Unknown aromatization method " + method);
        }
    }
    
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // Bonds plus implicit hydrogens plus lone pairs give the state: 3 bonds, 1 hydrogen
            // and no lone pairs give 4; totals outside 1 to 4 give 0.
            int totalConnection = a.getRealBondCount() + a.getImplicitHcount()
            + getLonePairCount(i);
            switch (totalConnection) {
                case 1:
                    a.setHybridizationState(1);
                    break;
                case 2:
                    a.setHybridizationState(2);
                    break;
                case 3:
                    a.setHybridizationState(3);
                    break;
                case 4:
                    a.setHybridizationState(4);
                    break;
                default:
                    a.setHybridizationState(0); //unknown
            }
        }
    }
    
    public String getFormula() {
        // One analyser is created lazily and re-pointed at this graph each call.
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.formula();
    }
    
    public double getMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.mass();
    }
    
    public double getExactMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.exactMass();
    }
    
    protected void makeItSimilar(CGraph g) {
        if (g instanceof MoleculeGraph) {
            // Copies only origin and flags, no atoms or bonds.
            MoleculeGraph m = (MoleculeGraph)g;
            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;
            m.flags = flags;
        }
    }
    
    public CGraph newInstance() {
        // An empty graph with this graph's origin and flags.
        MoleculeGraph m = new MoleculeGraph();
        makeItSimilar(m);
        return m;
    }
    
    public MoleculeGraph getGraphUnion() {
        return this;
    }
    
    /**
     * Subclasses provide their parts through getSubGraphCount() and
     * getSubGraphs(MoleculeGraph[], int).
     */
    public final MoleculeGraph[] getSubGraphs() {
        // The count and fill hooks decide the parts; here the array holds only this graph.
        int n = getSubGraphCount();
        MoleculeGraph[] m = new MoleculeGraph[n];
        getSubGraphs(m, 0);
        return m;
    }
    
    protected int getSubGraphCount() {
        return 1;
    }
    
    protected void getSubGraphs(MoleculeGraph[] m, int off) {
        m[off] = this;
    }
    
    protected void addAtomsAndBondsTo(MoleculeGraph s) {
        // All atoms are added to s, then all bonds.
        for (int i = 0; i < getAtomCount(); i++) {
            s.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            s.add(getBond(i));
        }
    }
    
    public boolean hasExplicitLonePairs() {
        MoleculeGraph m = getGraphUnion();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (m.getAtom(i).getAtno() == MolAtom.LP) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasImplicitH() {
        for (int x = 0; x < getAtomCount(); x++) {
            if (getAtom(x).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); ++i) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasExtraLabelSet() {
        // Stops at the first atom with an extra label.
        boolean hasSet = false;
        for (int i=0; i<getAtomCount() && !hasSet; ++i) {
            hasSet = (getAtom(i).getExtraLabel() != null);
        }
        return hasSet;
    }
    
    /**
     * Calls a generic clean operation in the given dimension.
     *
     * @param dim the dimension, 2 or 3
     * @param opts clean operation options.
     */
    public boolean clean(int dim, String opts) {
        return clean(dim, opts, null);
    }
	
	
	public boolean partialClean(int dim, int[] fixed, String opts) {
        // Only dimension 2 is handled; other values return false before any module load.
        dim &= 3;
        MarvinModule mm = null;
        try {
            switch (dim) {
                case 2:
                    String modName = "Clean2D";
                    mm = (MarvinModule)MarvinModule.load(modName, null);
                    break;
            default: // only 2D is supported
                return false;
            }
            
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if ( mm != null) {
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = opts;
            args[2] = fixed;
            if (mm.modfunc(args)!=null) {
                // On a non-null result the dimension bits are set to 2 directly, without setDim.
                flags = (flags & ~3) | dim;
                return true;
            }
        }
        return false;
    }
    
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        String s;
        // Dimension 2 selects Clean2D and 3 selects Clean3D; anything else returns false.
        dim &= MoleculeGraph.DIM_MASK;
        MarvinModule mm = null;
        try {
            switch (dim) {
                case 2:
                    s = "Clean2D";
                    break;
                case 3:
                    s = "Clean3D";
                    break;
                default:
                    return false;
            }
            mm = (MarvinModule)MarvinModule.load(s, null);
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if ( mm != null) {
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = opts;
            args[2] = pmon;
            Object r = null;
            if ((r = mm.modfunc(args)) != null) {
                // A nonzero Integer result counts as failure; any other non-null result sets the
                // dimension bits directly, skipping setDim, so no stereo is copied and parents
                // keep their invariants.
                if (r instanceof Integer && ((Integer)r).intValue() != 0) {
                    return false;
                } else {
                    flags = (flags & ~DIM_MASK) | dim;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Does a simple stereocenter cleaning on the 2D molecule.
     */
    public boolean stereoClean() {
        // Only 2D graphs are cleaned; the module is brought up to date with grinvCC as in
        // getParity.
        if (getDim() == 2) {
            if (parityModule == null) {
                parityModule = (MarvinModule)MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }
            if (isParityRecalculationNeeded()) {
                // recalculate parity information
                parityModule.modfunc(this);
            }
            int[] arg = new int[1];
            // Request code 7; the Boolean reply is returned.
            arg[0] = 7;
            Boolean rep = (Boolean)parityModule.modfunc(arg);
            return rep.booleanValue();
        } else {
            return false;
        }
    }
    
    /**
     * Returns aromatic rings in the graph.
     * @return an array containing aromatic ring arrays.
     */
    public int[][] getAromrings() {
        // Default maximum ring size of 18 and ring limit of 1000.
        return getAromrings(18);
    }
    
    /**
     * Returns non-aromatic rings in the graph.
     * @return an array containing non-aromatic ring arrays.
     */
    public int[][] getNonAromrings() {
        return getNonAromrings(18);
    }
    
    /**
     * Returns aromatic rings in the graph.
     *
     * @param size the maximum size of the rings to be returned
     * @return an array containing aromatic ring arrays.
     */
    public int[][] getAromrings(int size) {
        return getAromaticAndAliphaticRings(MoleculeGraph.AROM_BELDETIA, true, false, size, 1000)[0];
    }
    
    /**
     * Returns non-aromatic rings in the graph.
     * @param size the maximum size of the rings to be returned
     * @return an array containing non-aromatic ring arrays.
     */
    public int[][] getNonAromrings(int size) {
        return getAromaticAndAliphaticRings(MoleculeGraph.AROM_BELDETIA, false, false, size, 1000)[1];
    }
    
    public int[][][] getAromaticAndAliphaticRings(int aromatizationType, boolean onlyAromrings, boolean aromatize, int maxRingSize, int ringsLimit) {
        // one CallbackIface object is enough for both aromatic and non-aromatic
        // rings
        if (aromataModule == null) {
            aromataModule = (CallbackIface)MarvinModule.load("Aromata", null);
        }
        aromataModule.callback("setMol", this);
        int f = 0;
        // The flag packs aromatize in bit 0, onlyAromrings in bit 1 and the type from bit 2:
        // getAromrings sends 2 | (1 << 2) = 6 and getNonAromrings sends 4.
        f |= aromatize ? 1 : 0;
        f |= onlyAromrings ? 2 : 0;
        f |= aromatizationType << 2;
        aromataModule.callback("aromatize", new Integer[] {new Integer(f), new Integer(maxRingSize), new Integer(ringsLimit)});
        // Element 0 holds aromatic rings and element 1 non-aromatic rings, as the getters read
        // them.
        return (int[][][])aromataModule.callback("getRings", null);
    }
    
    /**
     * Returns the SSSR bond set as calculated by the SSSR module.
     *
     * @return the packed bond set bit fields related to the sssr
     */
    public int[] getSSSRBondSet() {
        boolean grinvChanged = false;
        // The bond set is fetched fresh on each call, after handing this graph to the module.
        if (sssrModule == null) {
            sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
            sssrModule.callback("setGraph", this);
        }
        sssrModule.callback("setMol", this);
        return (int[])sssrModule.callback("getSSSRBondSetInt", null);
    }
    
    /**
     * Returns the bond set in the form of one or more long number
     * containing bit fields.
     * This method keeps the array of <code>long</code> elements cached
     * until the graph invariants are changed.
     *
     * @return the bond set bit fields related to the sssr
     */
    public long[] getSSSRBondSetInLong() {
        boolean grinvChanged = false;
        // Recomputed when the module is missing, its counter differs from grinvCC or nothing is
        // cached; with a missing module the counter test is skipped by short-circuiting.
        if (sssrModule == null ||       // not created or has been deleted
        (grinvChanged = (((Long)sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC))
        || this.sssrBondSetInLong == null) { // not in cache
            
            if (sssrModule == null) {                  // not created or has been deleted
                sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
                sssrModule.callback("setGraph", this);
            } else if (grinvChanged || grinvCC == 0L) {
                sssrModule.callback("setMol", this);
            }
            this.sssrBondSetInLong = (long[])sssrModule.callback("getSSSRBondSet", null);
            // The module records grinvCC so later calls can reuse the cached set.
            sssrModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return this.sssrBondSetInLong;
    }
    
    
    /**
     * Checks whether the bond with idx bond index is member of the SSSR
     * or not, that is, whether bit <code>63 - idx % 64</code> of
     * element <code>idx / 64</code> of the bond set is set.
     */
    public boolean isRingBond(int idx) {
        boolean grinvChanged = false;
        if (sssrModule == null ||       // not created or has been deleted
            (grinvChanged = (((Long)sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC))
                || this.sssrBondSetInLong == null) { // not in cache
            getSSSRBondSetInLong();
        }
        // Bond 70 is bit 63 - 6 = 57 of element 1.
        return (this.sssrBondSetInLong[idx / 64] & (1L << (63 - idx % 64))) != 0L;
    }
    
    /**
     * Creates the connection table including atom index values
     * for atoms above the real graph nodes, implicit hydrogens.
     *
     * @return [atom index][ligand atom indices...] table
     */
    public int[][] createCHtab() {
        int na = getNodeCount();
        // Implicit hydrogens get indices after the real atoms: with 2 atoms, atom 0 with 2
        // hydrogens and atom 1 with 1, hydrogens 2 and 3 belong to atom 0 and 4 to atom 1, and
        // chtab[2] is {0}.
        int nh = getImplicitHcount();
        int[][] chtab = new int[na + nh][];
        
        int h = na;
        for (int i = 0; i < na; i++) {
            MolAtom a = getAtom(i);
            int nn = a.getEdgeCount();
            int hh = getAtom(i).getImplicitHcount();
            chtab[i] = new int[nn + hh];
            for (int j = 0; j < nn; j++) {
                chtab[i][j] = indexOf(a.getEdge(j).getOtherNode(a));
            }
            for (int j = nn; j < chtab[i].length; j++) {
                chtab[i][j] = h;
                chtab[h] = new int[] {i};
                h++;
            }
        }
        return chtab;
    }
    
    /**
     * Creates the bond matrix table including implicit hydrogens.
     * The matrix contains the indices of bonds between atoms
     * (indexed as (atom1, atom2)). If there is no bond
     * between atom1 and atom2, the cell at (atom1, atom2) is -1.
     * The hydrogen bonds have index -2.
     */
    public int[][] createBHtab() {
        int na = getNodeCount();
        int nh = getImplicitHcount();
        int m = na + nh;
        int[][] bhtab = new int[m][m];
        if (m > 0) {
            // Row 0 is filled with -1 and copied into every other row.
            for (int i = 0; i < m; i++) {
                bhtab[0][i] = -1;
            }
            for (int i = 1; i < m; i++) {
                System.arraycopy(bhtab[0], 0, bhtab[i], 0, m);
            }
        }
        int nb = getEdgeCount();
        int ib, i1, i2;
        CEdge b;
        for (int i = 0; i < nb; i++) {
            b = getEdge(i);
            ib = indexOf(b);
            i1 = indexOf(b.getNode1());
            i2 = indexOf(b.getNode2());
            // Each bond fills both symmetric cells.
            bhtab[i1][i2] = ib;
            bhtab[i2][i1] = ib;
        }
        int h = na;
        // Implicit hydrogens are numbered in the same order as in createCHtab and marked with -2
        // in both cells.
        for (int i = 0; i < na; i++) {
            int hh = getAtom(i).getImplicitHcount();
            for (int j = 0; j < hh; j++) {
                bhtab[i][h] = -2;
                bhtab[h][i] = -2;
                h++;
            }
        }
        return bhtab;
    }
    
    public int getImplicitHcount() {
        // Total implicit hydrogens over all atoms.
        int hcount = 0;
        for (int i = getNodeCount() - 1; i >= 0; i--) {
            hcount += getAtom(i).getImplicitHcount();
        }
        return hcount;
    }
    
    public int getExplicitHcount() {
        // Counts every atom with atomic number 1, whatever its mass number.
        int hcount = 0;
        for (int i = getNodeCount() - 1; i >= 0; i--) {
            if (getAtom(i).getAtno() == 1) {
                ++hcount;
            }
        }
        return hcount;
    }
    
    public MolAtom findAtomClone(MolAtom a) {
        // Returns the atom itself if present; otherwise candidates must have equal properties and
        // the same location.
        DPoint3 pa = a.getLocation();
        DPoint3 paa = new DPoint3(0.0, 0.0, 0.0);
        List v = new ArrayList();
        MoleculeGraph umol = getGraphUnion();
        MolAtom aa;
        for (int i = 0; i < umol.getAtomCount(); i++) {
            aa = umol.getAtom(i);
            if (aa == a) {
                return a;
            }
            if (aa.haveEqualProperties(a)) {
                aa.getLocation(paa);
                if (paa.equals(pa)) {
                    v.add(aa);
                }
            }
        }
        // One candidate wins; with several, those with dissimilar edges are dropped, and null is
        // returned unless exactly one remains.
        if (v.size() == 1) {
            return (MolAtom)v.get(0);
        }
        for (int i = v.size() - 1; i >= 0; i--) {
            aa = (MolAtom)v.get(i);
            if (!aa.haveSimilarEdges(a)) {
                v.remove(i);
            }
        }
        if (v.size() == 1) {
            return (MolAtom)v.get(0);
        }
        return null;
    }
    
    /**
     * Simplified link node validity check based on SSSR info:
     * the link node is invalid if an inner ligand and an outer ligand
     * are in the same ring.
     */
    public boolean isValidLinkNode(int linkAtomIdx, int outer1, int outer2) {
        // outer1 and outer2 are positions in the link atom's ligand list; -1 for either is
        // invalid.
        if (outer1 == -1 || outer2 == -1) {
            return false;
        }
        MolAtom linkAtom = getAtom(linkAtomIdx);
        int[] outAtomIdx = new int[2];
        outAtomIdx[0] = indexOf(linkAtom.getLigand(outer1));
        outAtomIdx[1] = indexOf(linkAtom.getLigand(outer2));
        // A link atom with only its two outer ligands is always valid.
        if (linkAtom.getBondCount() == outAtomIdx.length) {
            return true; // the link atom has only the two outer ligands
        }
        // there is a substituent or an inner structure
        // => check structure for inner atoms
        int[] inAtomIdx = new int[linkAtom.getBondCount() - outAtomIdx.length];
        int i = 0;
        for (int j = 0; j < linkAtom.getBondCount(); ++j) {
            int ligand = indexOf(linkAtom.getLigand(j));
            if (!ArrayTools.foundInArray(outAtomIdx, ligand)) {
                inAtomIdx[i] = ligand;
                ++i;
            }
        }
        // Without SSSR data no ring test is possible and the node is accepted.
        int[][] sssr = getSSSR();
        if (sssr == null) {
            return true;
        }
        int inAtom;
        int outAtom;
        int[] ring;
        // Any ring holding both an inner and an outer ligand makes it invalid.
        for (int j = 0; j < inAtomIdx.length; ++j) {
            inAtom = inAtomIdx[j];
            for (int k = 0; k < outAtomIdx.length; ++k) {
                outAtom = outAtomIdx[k];
                for (int l = 0; l < sssr.length; ++l) {
                    ring = sssr[l];
                    if (ArrayTools.foundInArray(ring, inAtom) &&
                    ArrayTools.foundInArray(ring, outAtom)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    public void setLinkNodeDefaultOuters(MolAtom atom) {
        int bondCount = atom.getBondCount();
        // With two bonds the atom picks its own defaults.
        if (bondCount == 2) {
            atom.setLinkNodeDefaultOuters();
            return;
        }
        boolean found = false;
        int[] outers = new int[2];
        int linkAtomIdx = indexOf(atom);
        // Tries pairs in index order and keeps the first valid one: for 3 bonds the order is
        // (0,1), (0,2), (1,2); if none passes, an IllegalArgumentException is thrown.
        search:
        for (outers[0] = 0; outers[0] < bondCount; ++outers[0]) {
            for (outers[1] = outers[0] + 1; outers[1] < bondCount; ++outers[1]) {
                if (isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                    found = true;
                    break search;
                }
            }
        }
        if (found) {
            atom.setLinkNodeOuterAtom(0, outers[0]);
            atom.setLinkNodeOuterAtom(1, outers[1]);
        } else {
            throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
        }
    }
    
    // simply returns the atom's coordinates
    public double[] getVisibleCoords(MolAtom ma) {
        // Returns the plain coordinates.
        return new double[] {ma.getX(), ma.getY(), ma.getZ()};
    }
    
    // storage of SSSR and lone pair related cached data
    protected Object[] saveCache(int n) {
        // Asks the base class for 5 + n slots and uses four of them from x.length - 6 - n: with n
        // = 2 and length 20, entries 12 to 15; restoreCache must read the same layout.
        Object[] x = super.saveCache(5 + n);
        if (x != null) {
            int j = x.length - (5 + 1) - n;
            x[j + 0] = sssrBondSetInLong;
            x[j + 1] = lonePairCounts;
            x[j + 2] = new Long(lonePairCountsGrinvCC);
            x[j + 3] = explicitLonePairCounts;
        }
        return x;
    }
    
    protected Object[] restoreCache(int n) {
        // Reads back the four values at the same offsets saveCache used.
        Object[] x = super.restoreCache(5 + n);
        if (x != null) {
            int j = x.length - (5 + 1) - n;
            sssrBondSetInLong = (long[])x[j + 0];
            lonePairCounts = (int[])x[j + 1];
            lonePairCountsGrinvCC = ((Long)x[j + 2]).longValue();
            explicitLonePairCounts = (int[])x[j + 3];
        }
        return x;
    }
    
    public boolean isMultiChiral() {
        // Set only by adjustMultiChiralFlag.
        return ((flags & MULTICHIRAL_FLAG) > 0);
    }
    
    public void adjustMultiChiralFlag() {
        int atomCount = getAtomCount();
        int chiralCount = 0;
        // Counting stops at two atoms with nonzero parity; the flag is set when two are found and
        // never cleared here.
        for (int atomIdx=0; atomIdx<atomCount && chiralCount<2; ++atomIdx) {
            if (getParity(atomIdx) != 0) {
                ++chiralCount;
            }
        }
        if (chiralCount > 1) {
            flags |= MULTICHIRAL_FLAG;
        }
    }
    
    private final boolean isParityRecalculationNeeded() {
        // Request code 10 returns the grinvCC the module last saw; 0 is never treated as current.
        if (parityModule == null) {
            return true;
        }
        int[] p = new int[2];
        p[0] = 10;
        long parityGrinvCC = ((Long)parityModule.modfunc(p)).longValue();
        // 0 grinvCC is considered as invalid
        if (parityGrinvCC != 0L && parityGrinvCC == grinvCC) {
            // Up-to-date parity info was in the cache
            return false;
        } else {
            // Invalid parity info was in the cache
            return true;
        }
    }
    
    /**
     * @return true if one of the atoms is a query atom or if any
     *   of the bonds is a query bond
     */
    public boolean isQuery() {
        // Scans atoms first, then bonds, stopping at the first query.
        for (int x = 0; x < nodeCount; ++x) {
            MolAtom atom = (MolAtom)nodes[x];
            if (atom.isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < edgeCount; ++i) {
            MolBond bond = (MolBond)edges[i];
            if (bond.isQuery()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clears all cached info. Those informations
     * will be recalculated after this call.
     * @param options
     */
    public void clearCachedInfo(int options) {
        super.clearCachedInfo(options);
        // Options 0 drops every cached module; otherwise each bit drops its own item, and the SSSR
        // bit also drops the cached bond set.
        if (options == 0 || (options & CACHE_REMOVE_GRINVMODULE) != 0) {
            grinvModule = null;
        }
        if (options == 0 || (options & CACHE_REMOVE_PARITYMODULE) != 0) {
            parityModule = null;
        }
        if (options == 0 || (options & CACHE_REMOVE_AROMATAMODULE) != 0) {
            aromataModule = null;
        }
        if (options == 0 || (options & CACHE_REMOVE_SSSRMODULE) != 0) {
            sssrModule = null;
            sssrBondSetInLong = null;
        }
    }
    
    /**
     * Returns the stereodescriptor calculated by the Parity module for the
     * atom with the given index, using the given local information.
     */
    public int getLocalChirality(int idx, int[] ch) {
        // Sends the graph, the index and the given array to the Parity module and returns its
        // Integer answer.
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        Object[] o = new Object[3];
        o[0] = this;
        o[1] = new Integer(idx);
        o[2] = ch;
        return ((Integer)parityModule.modfunc(o)).intValue();
    }
    
    public void arrangeComponents() {
        // Delegates arrangement of disconnected parts to CleanUtil.
        CleanUtil.arrangeComponents(this);
    }
    
    public void setGrinvOptions(int opt) {
        // Only changes the stored options; cached invariants are not recomputed.
        grinvOptions = opt;
    }
    
    public int getGrinvOptions() {
        return grinvOptions;
    }

    protected void sumConservedQuantities(MolAtom a, int[] atoms, int sign) {
		// Layout of atoms: [0] atom count, [1] charge, [2] implicit hydrogens, [atno + 2] per
		// element; a carbon with 2 hydrogens and sign +1 adds 1 to [0], 2 to [2] and 1 to [8].
		// RGROUP adds only to [0] and [117], and a sign of -1 subtracts.
		int atno = a.getAtno();
		if (atno == MolAtom.RGROUP) {
			atoms[0] += sign;
			atoms[117] += sign;
		} else if (atno != MolAtom.LP && atno > 0 && atno < atoms.length - 1) {
			atoms[0] += sign;
			atoms[1] += a.getCharge() * sign;
			atoms[2] += a.getImplicitHcount() * sign;
			atoms[atno + 2] += sign;
		}
    }

    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Order is version, flag byte, three origin doubles, option byte, then optional document
        // and properties; readObject reads in the same order.
        oos.writeByte(1); // version  
        // Only dimension and absolute-stereo bits are written; the multi-chiral bit is not kept.
        int f = (getDim() & DIM_MASK);
        if(isAbsStereo()){
            f |= ABS_STEREO_FLAG;
        }
        oos.writeByte(f);
        oos.writeDouble(orix);
        oos.writeDouble(oriy);
        oos.writeDouble(oriz);
        
        byte opts = 0x00;
        MDocument doc = getDocument();
        // The document is written only when one exists and is not already being serialized; bit
        // 0x02 marks a non-empty property container.
        if (doc != null && ! doc.isBeingSerialized()) {
            opts |= 0x01;
        }
        if (propertyContainer.size() != 0) {
            opts |= 0x02;
        }
        oos.writeByte(opts);
        if ((opts & 0x01) != 0) {
            oos.writeObject(doc);
        }
        if ((opts & 0x02) != 0) {
            propertyContainer.writeExternal(oos);
        }
    }
    
    private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException {
        // Versions above 1 are rejected; version 0 streams stop after the origin, with no option
        // byte.
        int version = ois.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }
        int f = ois.readByte();
        // Keeps only dimension and absolute-stereo bits, and creates a new property container
        // pointing back to this graph.
        flags = (f & (DIM_MASK | ABS_STEREO_FLAG));
        orix = ois.readDouble();
        oriy = ois.readDouble();
        oriz = ois.readDouble();
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
        if (version > 0) {
            byte opts = ois.readByte();
            // Each optional part is read only if its bit was set when writing.
            if ((opts & 0x01) != 0) {
                theDocument = (MDocument)ois.readObject();
            }
            if ((opts & 0x02) != 0) {
                propertyContainer.readExternal(ois);
            }
        }
    }
    
}
