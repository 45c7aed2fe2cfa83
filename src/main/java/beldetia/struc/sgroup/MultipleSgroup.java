/*
 * Models a multiple group: a repeating unit of parent-molecule atoms that is shown either
 * contracted, as one copy with a multiplier, or expanded, as that many bonded copies in the parent
 * molecule. expand() clones the unit multiplier-1 times and adds the clones to the parent
 * molecule, either by fusing them or by reinserting their atoms at saved positions. It then chains
 * the copies through the attach atoms and reconnects up to two outside bonds to the ends of the
 * chain. contract() reverses this: it deletes the non-unit atoms, records their parent indices in
 * savedAtomIndices for a later expand(), and rebonds outside atoms to the remaining unit. Both
 * paths count attachment points with getRepeatingUnitAttach and, in a molecule with coordinates,
 * may shift the copies and the outside fragments.
 */
package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Multiple group Sgroup implementation.
 * The repeating unit atoms are atoms of the parent molecule.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = -1146464131016252826L;
    /**
     * The unexpanded atom parents.
     * (There is an m-to-n relationship between unexpanded parent and
     * expanded child atoms.)
     * @serial
     */
    transient MolAtom[] parentAtoms = new MolAtom[0];
    /**
     * Cut atoms.
     * @serial
     */
    private transient MolAtom[] attachAtoms = new MolAtom[0];
    /**
     * The crossing bonds of the group.
     */
    private transient MolBond[] externalBonds = null;
    /**
     * The atoms of the crossing bonds inside the Sgroup (inside atoms).
     */
    private transient MolAtom[] externalAttachAtomsIn = null;
    /**
     * The atoms of the crossing bonds outside the Sgroup (outside atoms).
     */
    private transient MolAtom[] externalAttachAtomsOut = null;
    /**
     * Multiplier (n in n*(...)).
     * @serial
     */
    private transient int multiplier;
    /**
     * True while the copies exist in the parent molecule; getSubscript, isBracketVisible, expand()
     * and contract() all branch on it.
     */
    private transient boolean expandedState = false;
    /**
     * Parent-molecule indices of the atoms removed by contract(), in removal order; expand()
     * reuses them only if their count equals unit size times (multiplier - 1) and each index fits
     * the atom count at its insertion.
     */
    private transient int[] savedAtomIndices = null;
    public MultipleSgroup(Molecule parent, boolean expanded) {
        // The multiplier starts at 1 whether the group is created expanded or contracted; the flag
        // only changes the value handed to the superclass.
        super(parent, 1, expanded ? 1 : 2);
        expandedState = expanded;
        multiplier = 1;
    }
    protected MultipleSgroup(MultipleSgroup sg, Molecule m, Sgroup psg) {
        super(sg, m, psg);
        multiplier = sg.multiplier;
        // m-n between parentAtoms and sgAtoms
        // parentAtoms[i] does not equal to sgAtoms[i]
        parentAtoms = new MolAtom[sg.parentAtoms.length];
        for (int i = 0; i < sg.parentAtoms.length; i++) {
            MolAtom a = sg.parentAtoms[i];
            // Parents are matched by position: the source parent at graph index k becomes this
            // copy's atom at index k, so both graphs must list their atoms in the same order.
            int k = sg.sgroupGraph.indexOf(a); 
            parentAtoms[i] = getAtom(k);
        }
        
        attachAtoms = new MolAtom[sg.attachAtoms.length];
        for (int i = 0; i < sg.attachAtoms.length; i++) {
            // Attach atoms are mapped through the parent array: an attach atom identical to source
            // parent j becomes this copy's parent j.
            for (int j = 0; j < sg.parentAtoms.length; j++) {
                if (sg.parentAtoms[j] == sg.attachAtoms[i]) {
                    attachAtoms[i] = parentAtoms[j];
                    break;
                }
            }
        }
        expandedState = sg.expandedState;
    }
    public final boolean isRepeatingUnitAtom(MolAtom a) {
        // Identity comparison, linear in the unit size.
        for (int i = 0; i < parentAtoms.length; i++) {
            if (a == parentAtoms[i]) {
                return true;
            }
        }
        return false;
    }
    /** This method is used by both expand() and contract() methods. */
    private int getRepeatingUnitAttach(MolAtom a, List bv) {
        // Returns 0, 1 or 2 attachment points for a unit atom; any atom outside the unit gets 0.
        if (!isRepeatingUnitAtom(a)) {
            return 0;
        }
        // na maps the atom's attach value: 0 gives 0, 3 gives 2, and any other value gives 1.
        int na = (a.getAttach() == 0) ? 0 :
            ((a.getAttach() == 3) ? 2 : 1);
        int n = 0;
        // n counts the bonds that leave the unit; each such bond is recorded once in bv when a
        // list is given, and contract() relies on this to find the bonds it must remove.
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom aa = b.getOtherAtom(a);
            if (!isRepeatingUnitAtom(aa)) {
                if (bv != null && !bv.contains(b)) {
                    bv.add(b);
                }
                n++;
            }
        }
        // Examples: n=0 with attach 0 gives 0; n=1 with attach 0 gives 1; n=0 with attach 1 gives
        // 1; n=2, or attach 3, gives 2. The result never exceeds 2.
        return (n <= 1 && na != 2) ? ((n == 1 || na == 1) ? 1 : 0) : 2;
    }
    private void findExternalConnections() {
        // Fills three parallel arrays, where entry i holds a crossing bond, its atom inside the
        // group and the atom across it outside the group.
        externalBonds = findCrossingBonds();
        externalAttachAtomsIn = getCrossingAtoms(externalBonds);        
        externalAttachAtomsOut = new MolAtom[externalBonds.length];
        for (int i = 0; i < externalBonds.length; i++) {
            MolBond b = externalBonds[i];
            MolAtom a = externalAttachAtomsIn[i];
            externalAttachAtomsOut[i] = b.getOtherAtom(a);
        }
        
    }    
    public final int getRepeatingUnitAtomCount() {
        return parentAtoms.length;
    }
    
    public final MolAtom getRepeatingUnitAtom(int i) {
        return parentAtoms[i];
    }
    public final void setRepeatingUnitAtom(MolAtom a, boolean set) {
        setRepeatingUnitAtom(a, set, true);
    }
    private void setRepeatingUnitAtom(MolAtom a, boolean set, boolean ensure_atom_in_graph) {
        // Adding an atom that is already present, or removing one that is absent, changes nothing.
        if (isRepeatingUnitAtom(a) == set) {
            return;
        }
        if (set) {
            MolAtom[] tmp = new MolAtom[parentAtoms.length + 1];
            System.arraycopy(parentAtoms, 0, tmp, 0, parentAtoms.length);
            tmp[parentAtoms.length] = a;
            parentAtoms = tmp;
            // The graph flag lets callers add parents without touching sgroupGraph, as removeAtom
            // and replaceAtom do.
            if (ensure_atom_in_graph && !sgroupGraph.contains(a)) {
                sgroupGraph.add(a);
            }
        } else {
            parentAtoms = removeFromArray(parentAtoms, a);
        }
        // While expanded, the multiplier is rederived by integer division: 12 group atoms over 4
        // unit atoms gives 3. An empty unit leaves the multiplier unchanged.
        if (expandedState && parentAtoms.length != 0) {
            multiplier = getAtomCount() / parentAtoms.length;
        }
    }
    public void add(MolAtom a) {        
        super.add(a);
        // Keeps the multiplier in step with the group size while expanded; 7 atoms over a 3-atom
        // unit truncates to 2.
        if (isExpanded()) {
            int n = parentAtoms.length;
            if (n != 0) {
                multiplier = getAtomCount() / n;
            }
        }
    }
    private static final MolAtom[] removeFromArray(MolAtom[] atoms, MolAtom a) {
        // Two passes: the first counts the survivors, the second copies them. Every occurrence of
        // a is dropped, compared by identity.
        int n = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] != a) {
                n++;
            }
        }
        MolAtom[] tmp = new MolAtom[n];
        int k = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] != a) {
                tmp[k++] = atoms[i];                        
            }
        }
        return tmp;
    }
    public final int getMultiplier() {
        return multiplier;
    }
    public final void setMultiplier(int m) {
        // Zero and negative values are rejected; a multiplier of 1 is treated by expand() as
        // already expanded.
        if (m < 1) {
            throw new IllegalArgumentException("Invalid multiple group multiplier " + m);
        }
        multiplier = m;
    }
    public Sgroup newInstance() {
        // The new instance has no parent molecule and takes over only the expanded flag.
        return new MultipleSgroup(null, expandedState);
    }
    public final void setAtom(int i, MolAtom a) {
        // The old node is read before the replacement so that parent entries pointing to it can be
        // redirected afterwards.
        CNode orig = sgroupGraph.getAtom(i);
        super.setAtom(i, a);
        sgroupGraph.setNode(i, a);
        for (int j = 0; j < parentAtoms.length; j++) {
            if (parentAtoms[j] == orig) {
                parentAtoms[j] = a;
            }
        }
    }
    protected final void removeAtom(MolAtom a, int opts) {
        super.removeAtom(a, opts);
        if (isRepeatingUnitAtom(a)) {
            setRepeatingUnitAtom(a, false);
            // With option bit 1 and a removed Sgroup atom, the atoms of that Sgroup become unit
            // atoms in its place, without being added to sgroupGraph.
            if ((opts & 1) != 0 && a instanceof SgroupAtom) {
                Sgroup sg = ((SgroupAtom) a).getSgroup();
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    MolAtom aa = sg.getAtom(i);
                    setRepeatingUnitAtom(aa, true, false);
                }
            }
        }
    }
    public final void replaceAtom(MolAtom olda, MolAtom newa, int opts) {
        // Option bit 2 removes olda through the superclass with that bit cleared, then lets newa
        // join the unit only if olda had been a unit atom. This path returns without calling
        // super.replaceAtom.
        if ((opts & 2) != 0) {
            super.removeAtom(olda, opts & (~2));
            int oldsize = parentAtoms.length;
            setRepeatingUnitAtom(olda, false);
            // A shorter parent array shows that olda really was a unit atom and was dropped.
            if (parentAtoms.length < oldsize && !isRepeatingUnitAtom(newa)) {
                setRepeatingUnitAtom(newa, true, false);
            }
            return;
        }
        // Otherwise olda is swapped for newa in place in the parent, attach and inside-crossing
        // arrays before the superclass replaces it elsewhere.
        if (parentAtoms != null) {
            for (int i = 0; i < parentAtoms.length; i++) {
                if (parentAtoms[i] == olda) {
                    parentAtoms[i] = newa;
                }
            }
        }
        if (attachAtoms != null) {
            for (int i = 0; i < attachAtoms.length; i++) {
                if (attachAtoms[i] == olda) {
                    attachAtoms[i] = newa;
                }
            }
        }
        if (externalAttachAtomsIn != null) {
            for (int i = 0; i < externalAttachAtomsIn.length; i++) {
                if (externalAttachAtomsIn[i] == olda) {
                    externalAttachAtomsIn[i] = newa;
                }
            }            
        }
        super.replaceAtom(olda, newa, opts);
    }
    public Sgroup cloneSgroup(Molecule m, Sgroup psg) {
        return new MultipleSgroup(this, m, psg);
    }
    public void setSubscript(String s) {
        try {
            // A non-numeric subscript becomes an IllegalArgumentException; numbers below 1 are
            // rejected by setMultiplier.
            setMultiplier(Integer.parseInt(s));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Bad multiple group subscript, not an integer");
        }
    }
    public String getSubscript() {
        // An expanded group shows no subscript because its copies are drawn out.
        return expandedState ? "" : String.valueOf(multiplier);
    }
    public final boolean expand(int opts) {
        boolean success = false;        
        // If the group is already expanded or has multiplier 1, nothing happens without option bit
        // 1. With that bit, the group is contracted first so it can be expanded afresh, and a
        // multiplier of 1 is just marked expanded, which skips the expansion below.
        if (multiplier == 1 || expandedState) {
            if ((opts & 1) == 0) {
                return false;
            }
            // A group with multiplier 1 is marked as expanded
            contract(0);
            if (multiplier == 1) {
                expandedState = true;
            }
        }
        
        if (!expandedState) {
            if (!isVisible()) {
                throw new IllegalArgumentException("cannot expand invisible group");
            }
            MoleculeGraph parentMol = getParentMolecule();
            SelectionMolecule g = sgroupGraph;
            g.regenEdges();
            // Attach atoms and crossing bonds are recomputed from the current graph before any
            // bond is removed, so the crossing bonds are still attached when they are found.
            updateAttachAtomsForExpand();
            // Find the external crossing bonds and attach atoms
            findExternalConnections();
            
            // EXPAND EXTERNAL CONNECTIONS
            
            // REMOVE ALL THE EXTERNAL BONDS FROM ALL THE
            // ATTACH ATOMS. THEY WILL BE ADDED BACK TO THEM LATER.
            // This is to support multiple external bonds on an attach atom.
            for (int i = 0; i < externalBonds.length; i++) {
                // Each crossing bond is detached here and rebuilt later against the chain ends, so
                // an attach atom may carry several external bonds.
                parentMol.removeEdge(externalBonds[i]);
            }                                                            
            
            boolean useSavedIndices = false;
            
            if (savedAtomIndices != null) {
                useSavedIndices = savedAtomIndices.length == 
                    g.getAtomCount() * (multiplier - 1); 
                // Atoms are inserted one by one, so each saved index must
                // fit the atom count at the time of its insertion.
                int na = parentMol.getAtomCount();                
                // Checked from the last entry down, matching the order of insertion. Example: with
                // 10 atoms in the parent, the last saved index may be at most 10, the one before
                // it at most 11, and so on, because each insertion grows the molecule by one. Any
                // failure falls back to plain fusing.
                for (int j = savedAtomIndices.length - 1; j >= 0 && useSavedIndices; j--) {
                    int k = savedAtomIndices[j];
                    if (k < 0 || k > (na)) {
                        useSavedIndices = false;                        
                        break;
                    }
                    na++;
                }
            }
            MoleculeGraph[] clones = new MoleculeGraph[multiplier - 1];
            // Clones are built from the last to the first so that insertions at saved indices
            // happen in exactly the reverse order of contract()'s removals.
            for (int i = multiplier - 2; i >= 0; i--) {
                SelectionMolecule m = (SelectionMolecule) g.clone();
                // CLEAR THE ATTACH PROPERTY OF THE CLONED ATOMS
                for (int j = 0; j < m.getAtomCount(); j++) {
                    // Copies get no attach flag, so only the original unit keeps its attachment
                    // markings.
                    m.getAtom(j).setAttach(0);
                }
                clones[i] = m;
                
                // INSERT all the atoms to the saved indices
                // (in the reverse index order).
                if (useSavedIndices) {
                    for (int j = 0; j < m.getAtomCount(); j++) {
                        // Index example for a 3-atom unit with multiplier 3: clone 1 takes saved
                        // entries 5, 4, 3 for its atoms 0, 1, 2, and clone 0 takes 2, 1, 0. The
                        // last saved index is therefore used first.
                        int k = savedAtomIndices[(i + 1) * g.getAtomCount() - j - 1];
                        parentMol.insertNode(k, m.getAtom(j));                                
                    }
                    // Both branches fuse the clone into the parent; they differ only in whether
                    // its atoms were first inserted at their saved positions.
                    parentMol.fuse(m);
                } else {
                    parentMol.fuse(m);
                }
            }
            // The original unit is placed second. With multiplier 4 the order is clone0, g,
            // clone1, clone2; multiplier is at least 2 here, so clones[0] exists.
            MoleculeGraph[] units = new MoleculeGraph[multiplier];            
            units[0] = clones[0];
            units[1] = g;
            for (int i = 2; i < multiplier; i++) {
                units[i] = clones[i - 1];
            }
            
            //Position of the attached atoms of the first unit attach atoms.
            //(k0 == k1 when attachAtoms.length == 1)
            int k0 = attachAtoms.length > 0 ? g.indexOf(attachAtoms[0]) : -1;
            int k1 = attachAtoms.length > 1 ? g.indexOf(attachAtoms[1]) : k0;
            
            if (attachAtoms.length != 0) {
                // Coordinates are moved only in a molecule with nonzero dimension, and only when
                // option bits 1 and 2 are both clear.
                if (parentMol.getDim() != 0 && (opts & 3) == 0) {
                    setCoordsForExpand(units, 1, k0, k1);
                }
                // Connect the attachAtoms serially -> bonds will be created along these lines
                for (int i = 1; i < multiplier; i++) {
                    MolAtom a1 = units[i - 1].getAtom(k1);
                    MolAtom a2 = units[i].getAtom(k0);
                    MolBond b = new MolBond(a1, a2, 1);
                    parentMol.add(b);
                    g.add(b);
                }
            } else if (parentMol.getDim() != 0 && (opts & 3) == 0) {
                setCoordsForExpand(units, 1, -1, -1);
            }
            // Connect the external bonds serially
            for (int i = 0; i < externalBonds.length && i < 2; i++) {
                int k = g.indexOf(externalAttachAtomsIn[i]);                
                MolAtom aout = externalAttachAtomsOut[i];
                MolAtom[] ains = new MolAtom[attachAtoms.length];
                ains[0] = units[0].getAtom(k0);
                if (ains.length == 2) {
                    ains[1] = units[units.length - 1].getAtom(k1);
                }
                MolAtom ain;
                // With one attach atom, the outside atom is rebonded only if it is still in the
                // parent molecule's graph union.
                if (ains.length == 1) {
                    if (parentMol.getGraphUnion().contains(aout)) {
                        ain = ains[0];
                    } else {
                        ain = null;                        
                    }
                } else {
                    // k0 == k1 means the same atom is listed twice as attach atom, so position
                    // alone can't tell the two ends apart and distances decide.
                    if (k0 == k1) {
                       
                        if (externalBonds.length == 1) {
                            // one attach point: choose the closest one
                            double dx0 = aout.getX() - ains[0].getX();
                            double dy0 = aout.getY() - ains[0].getY();
                            double dz0 = aout.getZ() - ains[0].getZ();
                            double dr0sq = dx0 * dx0 + dy0 * dy0 + dz0 * dz0;
                            double dx1 = aout.getX() - ains[1].getX();
                            double dy1 = aout.getY() - ains[1].getY();
                            double dz1 = aout.getZ() - ains[1].getZ();
                            double dr1sq = dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
                            // Equal squared distances pick the first copy.
                            if (dr0sq == dr1sq) {
                                // any of them might be correct
                                ain = ains[0];
                            } else {
                                ain = (dr0sq < dr1sq) ? ains[0] : ains[1]; 
                            }                            
                        } else {
                            // more attached atoms:
                            // more appropriate to create attachments 
                            // to the original closest atoms
                            double drsq0 = 0;
                            double drsq1 = 0;                            
                            MolAtom[] aouts = externalAttachAtomsOut;                           
                            for (int j = 0; j < 2; j++) {
                                double dx = aouts[j].getX() - ains[j].getX();
                                double dy = aouts[j].getY() - ains[j].getY();
                                double dz = aouts[j].getZ() - ains[j].getZ();
                                drsq0 += dx * dx + dy * dy + dz * dz;
                                dx = aouts[j].getX() - ains[1-j].getX();
                                dy = aouts[j].getY() - ains[1-j].getY();
                                dz = aouts[j].getZ() - ains[1-j].getZ();
                                drsq1 += dx * dx + dy * dy + dz * dz;                                
                            }
                            ain = ains[drsq0 > drsq1 ? 1 - i : i];
                        }
                    } else {
                        // With distinct attach atoms, the bond goes to the end whose attach
                        // position matches its inside atom, and is dropped when neither matches.
                        ain = (k == k0) ? ains[0] : ((k == k1) ? ains[1] : null);
                    }
                }                
                if (ain != null) {
                    MolBond b = new MolBond(aout, ain, 1);
                    parentMol.add(b);
                }
            }            
            // The crossing arrays are valid only during expansion and are cleared here.
            externalBonds = null;
            externalAttachAtomsIn = null;
            externalAttachAtomsOut = null;
            
            // Clone atoms and bonds join this group's graph only after all bonds are made. Each
            // clone atom is also added to every ancestor Sgroup, and an Sgroup atom registers its
            // Sgroup as a child.
            for (int i = 0; i < multiplier - 1; i++) {                
                for (int j = 0; j < clones[i].getAtomCount(); j++) {
                    MolAtom a = clones[i].getAtom(j);
                    g.add(a);
                    if (a instanceof SgroupAtom) {
                        addChildSgroup(((SgroupAtom) a).getSgroup());
                    }
                    for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
                        sg.add(a);
                    }
                }
                for (int j = 0; j < clones[i].getBondCount(); j++) {
                    g.add(clones[i].getBond(j));
                }
            }            
            expandedState = true;
            
            // With option bit 1 and an xstate other than 1, the superclass state is set directly
            // to 0 and success is reported; otherwise the superclass expand decides.
            if (getXState() != 1 && (opts & 1) != 0) {
                super.setXState0(0);                
                success = true;
            } else {                
                success = super.expand(opts);
            }                    
        }
        
        // Children are expanded after this group unless option bit 4 is set. The result is true if
        // any step succeeded.
        if ((opts & 4) == 0) {
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                if (sg instanceof Expandable) {
                    success = ((Expandable) sg).expand(opts) || success;
                }
            }
        }
        return success;
    }

    private void updateAttachAtomsForExpand() {
        // Atoms not yet listed get as many entries as getRepeatingUnitAttach gives (0 to 2), and
        // the existing attach atoms are then appended in their old order. Old [A] plus a new atom
        // B with two attachments yields [B, B, A].
        SelectionMolecule g = sgroupGraph;
        List av = new ArrayList();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            int j;
            for (j = 0; j < attachAtoms.length && attachAtoms[j] != a; j++) {
                ;
            }
            if (j == attachAtoms.length) {
                int n = getRepeatingUnitAttach(a, null);
                for (int k = 0; k < n; k++) {
                    av.add(a);
                }
            }
        }                   
        // preserve all the attachAtoms
        // if the same atom is both inside and outside attach
        // atom, preserve the corresponding order
        for (int i = 0; i < attachAtoms.length; i++) {
            av.add(attachAtoms[i]);
        }
        av.toArray((attachAtoms = new MolAtom[av.size()]));
    }
    
    private void setCoordsForExpand(MoleculeGraph[] units, int ix,int k0, int k1) {        
        // Copies are laid out around the reference unit units[ix] by one fixed shift vector;
        // outside fragments are then moved to the chain ends.
        MolAtom a0 = (k0 >= 0) ? units[ix].getAtom(k0) : null;
        MolAtom a1 = (k1 >= 0) ? units[ix].getAtom(k1) : null;
        DPoint3 pStart = getAttachmentLocation(k0, units[1]);
        DPoint3 pEnd = getAttachmentLocation(k1, units[1]);        
        double shiftx, shifty, shiftz;
        // One attach atom, or none (both null), shifts along x by the unit's width plus 1.54: x
        // from 0 to 2.5 gives a shift of 4.04.
        if (a0 == a1) {
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            for (int i = 0; i < units[ix].getAtomCount(); i++) {
                MolAtom a = units[ix].getAtom(i);
                double x = a.getX();
                if (x < minx) {
                    minx = x;
                }
                if (x > maxx) {
                    maxx = x;
                }                        
            }
            double w = (maxx - minx) + 1.54;
            shiftx = w;
            shifty = 0.0;
            shiftz = 0.0;
        } else {
            // Two attach atoms shift by the vector between their attachment locations; a zero
            // vector leaves every coordinate unchanged.
            double r01x = pEnd.x - pStart.x;
            double r01y = pEnd.y - pStart.y;
            double r01z = pEnd.z - pStart.z;
            double r01 = Math.sqrt(r01x * r01x + r01y * r01y + r01z * r01z);
            if (r01 == 0) {
                return;
            }
            shiftx = r01x; 
            shifty = r01y;
            shiftz = r01z;
        }        
        for (int i = 0; i < units.length; i++) {
            if (i == ix) {
                continue;
            }
            for (int j = 0; j < units[i].getAtomCount(); j++) {
                MolAtom ax = units[ix].getAtom(j);
                MolAtom a = units[i].getAtom(j);
                // Copy i takes the reference atom's position plus (i - ix) shifts. With ix 1 and
                // three units, unit 0 moves one shift back and unit 2 one shift forward.
                a.setXYZ(ax.getX() + shiftx * (i - ix),
                        ax.getY() + shifty * (i - ix),
                        ax.getZ() + shiftz * (i - ix));
            }
        }
        // correct the outside atoms
        if (k0 < 0 || k1 < 0) {
            return;
        }
        MoleculeGraph m = getParentMolecule().getGraphUnion();
        int[] fragIds = m.getFragIds();
        List usedFragIds = new ArrayList();
        for (int i = 0; i < externalAttachAtomsOut.length; i++) {
            int kout = m.indexOf(externalAttachAtomsOut[i]);
            int id;
            if (kout >= 0) {
                id = fragIds[kout];
            } else {
                // An outside atom missing from the graph union gets id fragIds.length, which no
                // atom carries, so translateFrag moves nothing for it.
                id = fragIds.length;
            }
            
            Integer iid = new Integer(id);
            // Each fragment is moved only once, by the first outside atom found in it.
            if (!usedFragIds.contains(iid)) {
                usedFragIds.add(iid);
                int kin = units[ix].indexOf(externalAttachAtomsIn[i]);
                 
                double dx = 0, dy = 0, dz = 0;
                boolean left = false;
                boolean right = false;

                // With a doubly listed attach atom and two outside atoms, the sign of the
                // projection of (outside1 - outside0) onto the shift decides which one goes left:
                // a negative value swaps them.
                if (k0 == k1 && externalAttachAtomsOut.length == 2) {
                    MolAtom ax0 = (externalAttachAtomsOut.length > 0) ? externalAttachAtomsOut[0] : null; 
                    MolAtom ax1 = (externalAttachAtomsOut.length > 1) ? externalAttachAtomsOut[1] : null;
                    boolean back = false;
                    if (ax0 != null && ax1 != null) {
                        back = (ax1.getX() - ax0.getX()) * shiftx +
                            (ax1.getY() - ax0.getY()) * shifty +
                            (ax1.getZ() - ax0.getZ()) * shiftz < 0;
                    }
                    left = (!back && i == 0) || (back && i == 1);
                    right = (!back && i == 1) || (back) && i == 0; 
                } else {
                    left = kin == k0;
                    right = kin == k1;
                }
                // Left fragments move back to the first copy (-ix shifts) and right ones forward
                // to the last (units.length - ix - 1 shifts); with ix 1 and 4 units these are -1
                // and +2. If both flags hold, the right shift wins; if neither holds, the fragment
                // stays in place.
                if (left) {
                    dx = -ix * shiftx;
                    dy = -ix * shifty;
                    dz = -ix * shiftz;
                } 
                if (right) {
                    dx = (units.length - ix - 1) * shiftx;
                    dy = (units.length - ix - 1) * shifty;
                    dz = (units.length - ix - 1) * shiftz;
                }                
                translateFrag(m, fragIds, id, dx, dy, dz, units[ix]);
                
            }
        }
    }
    
    private static void translateFrag(MoleculeGraph m, int[] fragIds, int id, 
            double dx, double dy, double dz, MoleculeGraph unit) {
        // Adds the offset to every atom with the given fragment id, except those in the reference
        // unit.
        for (int j = 0; j < m.getAtomCount(); j++) {
            MolAtom a = m.getAtom(j);
            if (fragIds[j] != id || unit.contains(a)) {
                continue;
            }
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
        }
    }
    
    private DPoint3 getAttachmentLocation(int k, MoleculeGraph u) {
        // A negative k means there is no attach atom and yields null.
        if (k < 0) {
            return null;
        }        
        MolAtom a = u.getAtom(k);
        if (externalAttachAtomsIn == null 
                || externalAttachAtomsIn.length == 0) {
            return getAttachmentLocation0(a, u);
        }   
        // Midpoint of the corresponding inside and outside external atoms
        int i = (externalAttachAtomsIn[0] == a) ? 0 : 1;
        if (i >= externalAttachAtomsIn.length) {
            return getAttachmentLocation0(a, u);    
        }        
        DPoint3 pIn = externalAttachAtomsIn[i].getLocation();
        DPoint3 pOut = externalAttachAtomsOut[i].getLocation();
        // Midpoint of the inside atom and its outside partner.
        return new DPoint3((pIn.x + pOut.x) / 2, (pIn.y + pOut.y) / 2,
                (pIn.z + pOut.z) / 2);
    }
    private DPoint3 getAttachmentLocation0(MolAtom a, MoleculeGraph u) {        
        // The branch position comes from the AtomBranchCoords module, which is loaded at run time
        // and dispatched by the graph's dimension; for dimensions other than 2 or 3 the atom's own
        // location is returned.
        CallbackIface c = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        int dim = u.getDim();
        // Half of the naked branch bond length (1.54)
        Object[] args = new Object [] {a, new Double(0.77)}; 
        
        if (dim == 2) {
            return (DPoint3) c.callback("branch2d", args);
        } else if (dim == 3) {
            return (DPoint3) c.callback("branch3d", args);
        } else {
            return a.getLocation();
        }
    }
    
    private void setCoordsForContract(List v) {
        MoleculeGraph m = getParentMolecule().getGraphUnion();
        int[] fragIds = m.getFragIds();
        List usedFragIds = new ArrayList();
        // v holds triples: the outside atom, the attach atom it will bond to, and the former
        // location of the inside atom. The offset moves the outside fragment by how far the new
        // partner lies from the old one; an old inside atom at (5,0,0) and an attach atom at
        // (1,0,0) give dx -4.
        for (int i = 0; i < v.size(); i += 3) {
            MolAtom aout = (MolAtom) v.get(i);
            MolAtom ain = (MolAtom) v.get(i + 1);
            DPoint3 pin0 = (DPoint3) v.get(i + 2);
            double dx = ain.getX() - pin0.x;
            double dy = ain.getY() - pin0.y;
            double dz = ain.getZ() - pin0.z;
            
            int kout = m.indexOf(aout);
            int id = fragIds[kout];

            Integer iid = new Integer(id);
            // Only the first triple of each fragment moves it, and group atoms are never moved.
            if (!usedFragIds.contains(iid)) {
                usedFragIds.add(iid);
                for (int j = 0; j < m.getAtomCount(); j++) {
                    MolAtom a = m.getAtom(j);
                    if (fragIds[j] != id || sgroupGraph.contains(a)) {
                        continue;
                    }
                    a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
                }
            }
        } 
    }
     
    public final boolean isExpanded() {
        return expandedState;                
    }

    public final boolean contract(int opts) {
        if (!isVisible()) {
            throw new IllegalArgumentException("cannot contract invisible group");
        }
        boolean success = false;
        // Children are contracted first unless option bit 4 is set.
        if ((opts & 4) == 0) {        
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                if (sg instanceof Expandable) {
                    success = ((Expandable) sg).contract(opts) || success;
                }
            }
        }
        MoleculeGraph parentMol = getParentMolecule();
                        
        if (expandedState) {          
            List av = new ArrayList();
            List bv = new ArrayList();
            // -> getRepeatingUnitAttach() collects the bonds to 
            //    non-repeating unit atoms in bv
            for (int i = getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = getAtom(i);                
                int n = getRepeatingUnitAttach(a, bv);
                for (int j = 0; j < n; j++) {
                    av.add(a);
                }
            }
            av.toArray((attachAtoms = new MolAtom[av.size()]));
            // Crossing bonds are found before any removal, while the expanded copies are still
            // bonded.
            MolBond[] xbonds = findCrossingBonds();
            MolAtom[] xatomsIn = getCrossingAtoms(xbonds);
            // Remove crossing bonds
            for (int i = 0; i < bv.size(); i++) {
                MolBond b = (MolBond) bv.get(i);
                parentMol.removeEdge(b);                
            }
            
            for (int i = 0; i < xbonds.length; i++) {
                parentMol.removeEdge(xbonds[i]);
            }
            List translateVec = new ArrayList();
            for (int i = 0; i < xbonds.length; i++) {
                // Reducing the inside atom's group index modulo the unit size gives a unit
                // position: with a 4-atom unit, index 9 becomes 1. The outside atom is rebonded to
                // the attach atom at that graph position, if there is one.
                int kout = sgroupGraph.indexOf(xatomsIn[i]) % parentAtoms.length;
                MolAtom aout = xbonds[i].getOtherAtom(xatomsIn[i]);
                MolAtom ain = null;
                for (int j = 0; j < attachAtoms.length; j++) {                    
                    int kin = sgroupGraph.indexOf(attachAtoms[j]);
                    if (kout == kin) {
                        ain = attachAtoms[j];
                        break;
                    }
                }                
                if (ain != null) {                    
                    translateVec.add(aout);
                    translateVec.add(ain);
                    translateVec.add(xatomsIn[i].getLocation());
                }
            }
            
            // SAVE THE INDICES OF THE ATOMS WHICH ARE NOT IN THE REPEATING UNIT
            int savedatcount = getAtomCount() - parentAtoms.length; 
            
            if (savedAtomIndices == null || savedAtomIndices.length != savedatcount) {
                savedAtomIndices = new int [savedatcount];
            }            
            int isaved = 0;
            // Walking backward keeps the lower graph indices valid while removeNode(i) deletes
            // entries.
            for (int i = getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = getAtom(i);
                if (isRepeatingUnitAtom(a)) {
                    continue;
                }
                sgroupGraph.removeNode(i);
                // The index is read before removal, so it is exactly where a later insertNode must
                // put an atom back.
                int k = parentMol.indexOf(a); 
                removeGroupedAtom(parentMol, a, null, 8);
                savedAtomIndices[isaved++] = k;
                
                for (Sgroup sg = getParentSgroup(); sg != null; 
                            sg = sg.getParentSgroup()) {
                    removeAtom(sg, a, 0);
                }
            }
            
            // Trims the array when fewer atoms were removed than expected.
            if (savedatcount != isaved) {
                int[] tmp = new int[isaved];
                System.arraycopy(savedAtomIndices, 0, tmp, 0, isaved);
                savedAtomIndices = tmp;
            }
            
            // Outside fragments are moved before the new bonds are added, using the locations
            // recorded above.
            if (parentMol.getDim() != 0) {
                setCoordsForContract(translateVec);
            }
            for (int i = 0; i < translateVec.size(); i += 3) {
                MolAtom aout = (MolAtom) translateVec.get(i);
                MolAtom ain = (MolAtom) translateVec.get(i + 1);
                // Each recorded outside atom gets a bond to its matched attach atom.
                parentMol.add(new MolBond(ain, aout));
            }
            
            expandedState = false;

            // The superclass contract runs only after this group's own atoms and bonds are
            // restored, and its result is returned.
            success = super.contract(opts);
        }
        return success;
    }
    public final boolean isContracted() {
        return !expandedState;
    }
    public boolean isBracketVisible() {        
        return !expandedState;
    }
    public String toString(int opts) {
        StringBuffer sb = new StringBuffer(super.toString(0));
        // Format example: multiplier 3 with 4 unit atoms, expanded, gives [3*4a,X]. Option bit 1
        // appends the unit atoms and all group atoms on separate lines.
        sb.append("[" + getMultiplier() + "*" + parentAtoms.length + "a,");
        sb.append(isExpanded() ? 'X' : 'C');
        if ((opts & 1) != 0) {
            sb.append("\n" + getAtomSymbolListAsString(parentAtoms));
            sb.append("\n" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()));
        }
        sb.append("]");
        return sb.toString();
    }
    private void removeAttachAtom(int i) {
        // Removes entry i of parentAtoms by shifting the tail left and copying the result into an
        // array one shorter.
        int n = parentAtoms.length;
        if (i < n - 1) {
            System.arraycopy(parentAtoms, i + 1, 
                    parentAtoms, i, n - 1 - i);
        }
        n--;
        MolAtom[] tmp = new MolAtom[n];
        System.arraycopy(parentAtoms, 0, tmp, 0, n);
        parentAtoms = tmp;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The leading version byte lets readObject refuse streams written in a later format.
        oos.writeByte(0); // VERSION
        oos.writeInt(multiplier);
        // WRITE PARENTS
        oos.writeInt(parentAtoms.length);
        for (int i = 0; i < parentAtoms.length; i++) {
            oos.writeObject(parentAtoms[i]);
        }
        // write attachAtoms
        oos.writeInt(attachAtoms.length);
        for (int i = 0; i < attachAtoms.length; i++) {
            MolAtom a = attachAtoms[i];
            // Attach atoms are written as indices into parentAtoms, so an atom listed twice is
            // written twice.
            for (int j = 0; j < parentAtoms.length; j++) {
                if (parentAtoms[j] == a) {
                    oos.writeInt(j);
                    break;
                }
            }
        }
        oos.writeBoolean(expandedState);
    }
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        // Every field is transient and is restored here by hand; savedAtomIndices and the crossing
        // arrays are not written and come back null.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize multiple Sgroup with future version (" + version + ")");
        }
        multiplier = ois.readInt();
        int n = ois.readInt();
        parentAtoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            parentAtoms[i] = (MolAtom) ois.readObject();
        }
        n = ois.readInt();
        attachAtoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            int j = ois.readInt();
            // Indices refer to the parent array that was just read, so parents must be read before
            // attach atoms.
            attachAtoms[i] = parentAtoms[j];
        }
        expandedState = ois.readBoolean();
    }
    
}
