package beldetia.struc;

import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for all S-Groups.<BR>
 * An S-Group has a parent molecule, an optional parent group, child groups, an atom list and a subscript string.
 */
public class Sgroup implements Serializable
{
	private static final long serialVersionUID = -6209766549185582411L;

	/** 
	 * S-Group type.
	 */
	public static final int ST_SUPERATOM = 0;
	/** 
	 * S-Group type.
	 */
	public static final int ST_MULTIPLE = 1;
	/** 
	 * S-Group type.
	 */
	public static final int ST_SRU = 2;
	/** 
	 * S-Group type.
	 */
	public static final int ST_MONOMER = 3;
	/** 
	 * S-Group type.
	 */
	public static final int ST_MER = 4;
	/** 
	 * S-Group type.
	 */
	public static final int ST_COPOLYMER = 5;
	/** 
	 * S-Group type.
	 */
	public static final int ST_CROSSLINK = 6;
	/** 
	 * S-Group type.
	 */
	public static final int ST_MODIFICATION = 7; 
	/** 
	 * S-Group type.
	 */
	public static final int ST_MIXTURE = 8;
	/**
	 * S-Group type.
	 */
	public static final int ST_FORMULATION = 9; 
	/** 
	 * S-Group type.
	 */
	public static final int ST_DATA = 10; 
	/** 
	 * S-Group type.
	 */
	public static final int ST_ANY = 11; 
	/** 
	 * S-Group type.
	 */
	public static final int ST_GENERIC = 12; 
	/** 
	 * S-Group type.
	 */
	public static final int ST_COMPONENT = 13; 
	
	/**
	 * Random co-polymer mer sequence type.
	 */
	public static final int SST_ALTERNATING = 1;
	/**
	 * Random co-polymer mer sequence type.
	 */
	public static final int SST_RANDOM = 2;
	/**
	 * Random co-polymer mer sequence type.
	 */
	public static final int SST_BLOCK = 3;

	/**
	 * Monomer S-Group connectivity.
	 */
	public static final int SCN_EITHER_UNKNOWN = 0;
	/**
	 * Monomer S-Group connectivity.
	 */
	public static final int SCN_HEAD_TO_HEAD = 1;
	/**
	 * Monomer S-Group connectivity.
	 */
	public static final int SCN_HEAD_TO_TAIL = 2;

	/**
	 * Expanded state: none.
	 */
	public static final int XSTATE_NONE = 0; // 000
	/**
	 * Expanded state: expanded.
	 */
	public static final int XSTATE_X = 1; 	 // 001
	/**
	 * Expanded state: contracted.
	 */
	public static final int XSTATE_C = 2;    // 010
	/**
	 * Expanded state: expanded and contracted.
	 */
	public static final int XSTATE_XC = 3;	 // 011 

	/**
	 * Sort S-Groups in <I>sort</I>.
	 */
	public static final int SORT_PARENT_CHILD = 1;
	/**
	 * Sort S-Groups in <I>sort</I>.
	 */
	public static final int SORT_CHILD_PARENT = 2;

	/**
	 * <I>toString</I> flag.
	 */
	public static final int PR_ATSYMS       = 0x01;
	
	protected static final int RA_IN_EXPAND = 0x01;
	protected static final int RA_REMOVE_EXCEPT_RU = 0x02;

	private transient Molecule parentMolecule = null;
	private transient Sgroup parentSgroup = null;
	private transient Sgroup children[] = null;
	protected transient int sgroupType = ST_SUPERATOM;
	private transient int sgroupSubType = 0;
	private transient String sgroupSubscript = null;
	protected transient SelectionMolecule sgroupGraph = new SelectionMolecule();
	private transient int sgroupConnectivity = SCN_EITHER_UNKNOWN;
	private transient int expandedState = XSTATE_NONE;

	
	public Sgroup(Molecule parent, int type) {
		// Without an explicit state, a new group starts as XSTATE_X (1).
		this(parent, type, 1);
	}
	
	public Sgroup(Molecule parent, int type, int xstate) {
		parentMolecule = parent;
		sgroupType = type;
		expandedState = xstate;
	}

	/**
	 * Copies sg for molecule m under parent psg. psg must belong to m. Atoms found in sg's parent
	 * molecule are replaced by the atom at the same index in m. Atoms found only in sg's parent
	 * group take the atom at the same index in psg. Any other atom keeps its clone, with its bonds
	 * redirected to the cloned bonds.
	 */
	protected Sgroup(Sgroup sg, Molecule m, Sgroup psg) {
		if (psg != null && psg.getParentMolecule() != m) {
			throw new IllegalArgumentException("new parent molecule differs from the new parent S-group's parent molecule");
		}
		sgroupGraph = sg.cloneStructure();
		sgroupType = sg.sgroupType;
		sgroupSubType = sg.sgroupSubType;
		sgroupConnectivity = sg.sgroupConnectivity;
		sgroupSubscript = sg.sgroupSubscript;
		parentMolecule = m;
		parentSgroup = psg;
		expandedState = sg.expandedState;
		for (int j = 0; j < sg.sgroupGraph.getAtomCount(); ++j) {
			MolAtom a = sg.sgroupGraph.getAtom(j);
			int k = (sg.parentMolecule != null) ? sg.parentMolecule.indexOf(a) : -1;
			MolAtom aa = null;
			if (k >= 0) {
				if (m != null) {
					aa = m.getAtom(k);
					sgroupGraph.setNode(j, aa);
				}
			} else {
				if (sg.parentSgroup != null && (k = sg.parentSgroup.indexOf(a)) >= 0) {
					// This assumes psg lists its atoms in the same order as sg's old parent group.
					aa = parentSgroup.getAtom(k);
					sgroupGraph.setNode(j, aa);
				} else { // neighbour with other groups
					aa = getAtom(j);
					for (k = 0; k < aa.getEdgeCount(); ++k) {
						CEdge b = aa.getEdge(k);
						int l = sg.sgroupGraph.indexOf(b);
						if (l >= 0) {
							aa.edges[k] = sgroupGraph.getEdge(l);
						}
					}
				}
			}
			// aa is null when m is null and the atom was found in the old molecule. In that case
			// attachment is skipped.
			final int atch = (aa != null) ? aa.getAttach() : 0;
			// Attachment ownership moves to the copy only when the source atom was attached to sg
			// itself.
			if (atch != 0 && a.getAttachParentSgroup() == sg) {
				aa.setAttach(atch, this);
			}
		}
		if (m != null) {
			// Bonds that are not in the old parent molecule keep their cloned edge.
			for (int j = 0; j < sg.sgroupGraph.getEdgeCount(); ++j) {
				CEdge b = sg.sgroupGraph.getEdge(j);
				int k = (sg.parentMolecule != null) ? sg.parentMolecule.indexOf(b) : -1;
				if (k >= 0) {
					sgroupGraph.edges[j] = m.getEdge(k);
				}
			}			
		}
		if (sg.children == null) {
			children = null;
		} else {
			children = new Sgroup[sg.children.length];
			for (int i = 0; i < children.length; ++i) {
				// Children are cloned after this group's graph is built, so they can map their
				// atoms by index into it.
				children[i] = sg.children[i].cloneSgroup(m, this);
			}
		}
	}
	
	/**
	 * Sets the atom list.
	 * 
	 * @param smol  the new atom list graph
	 */
	public void setSgroupGraph(SelectionMolecule smol) {
		// The graph is taken as given, not copied. Every attached atom in it has its attachment
		// owner set to this group.
		sgroupGraph = smol;
		for (int i = 0; i < smol.getAtomCount(); ++i) {
			final MolAtom a = smol.getAtom(i);
			final int atc = a.getAttach();
			if (atc != 0) {
				a.setAttach(atc, this);
			}
		}
	}
	
	/**
	 * Returns a copy of the atom list graph.
	 */
	public SelectionMolecule getSgroupGraph() {
		SelectionMolecule smol = new SelectionMolecule();
		smol.fuse(sgroupGraph);
		return smol;
	}
	
	/**
	 * Changes the parent molecule of this S-Group.
	 * 
	 * @param p  the new parent molecule
	 */
	protected final void setParentMolecule(Molecule p) {
		parentMolecule = p;
	}

	/**
	 * Returns the parent molecule of this S-Group.
	 */
	public final Molecule getParentMolecule() {
		return parentMolecule;
	}
	
	/**
	 * Returns the number of child S-Groups of this group.
	 */
	public final int getChildSgroupCount() {
		return (children != null) ? children.length : 0;
	}
	
	/**
	 * Returns the <I>i</I>-th child S-Group of this group.
	 */
	public final Sgroup getChildSgroup(int i) {
		return children[i];
	}	
	
	/**
	 * Add a child S-Group to this S-Group.
	 */
	public final void addChildSgroup(Sgroup sg) {
		// Only a group with no parent can be added. It is appended at the end, and its parent link
		// is set here.
		if (sg.parentSgroup == null) {
			final Sgroup[] tmp;
			if (children == null) {
				tmp = new Sgroup[1];
				tmp[0] = sg;
			} else {
				tmp = new Sgroup[children.length + 1];
				System.arraycopy(children, 0, tmp, 0, tmp.length - 1);
				tmp[tmp.length - 1] = sg; 
			}
			children = tmp;
			sg.parentSgroup = this;
		} else if (sg.parentSgroup == this) {
			throw new IllegalArgumentException("Sgroup already added");
		} else {
			throw new IllegalArgumentException("Sgroup cannot be added to more than one parent");
		}
	}
	
	final void removeChildSgroup(Sgroup sg) {
		if (sg.parentSgroup == this) {
			int k = -1;
			if (children != null) {
				for (int i = 0; i < children.length; ++i) {
					if (children[i] == sg) {
						k = i;
						break;
					}
				}
			}
			if (k < 0) {
				throw new IllegalArgumentException("Sgroup cannot be found in children list of its parent");
			}
			// An empty children list is stored as null, which getChildSgroupCount reports as 0.
			if (children.length == 1) {
				children = null;
			} else {
				final Sgroup[] tmp = new Sgroup[children.length - 1];
				System.arraycopy(children, 0, tmp, 0, k);
				System.arraycopy(children, k + 1, tmp, k, tmp.length - k);
				children = tmp;
			}
			sg.parentSgroup = null;
		} else if (sg.parentSgroup == null) {
			throw new IllegalArgumentException("Sgroup already added");
		} else {
			throw new IllegalArgumentException("Sgroup cannot be removed from children list of non-parent group");
		}
	}
	
	void removeChildren() {
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				final Sgroup child = children[i];
				// Only parent links that point to this group are cleared.
				if (child.parentSgroup == this) {
					child.parentSgroup = null;
				}
			}
			children = null;
		}
	}
	
	/**
	 * Returns the smallest S-Group from this S-Group's subtree that contains an atom.
	 * @return  <I>null</I> when the atom is not included. If the atom is not in any of this S-Group's children,
	 *          returns this.
	 */
	public final Sgroup findSmallestSgroupContaining(MolAtom a) {
		if (indexOf(a) < 0) return null;
		// The first child in list order that holds the atom wins.
		for (int i = 0; i < getChildSgroupCount(); ++i) {
			final Sgroup child = getChildSgroup(i);
			final Sgroup sg = child.findSmallestSgroupContaining(a);
			if (sg != null) {
				return sg;
			}
		}
		return this;
	}
	
	/**
	 * Returns the smallest S-Group from this S-Group's subtree whose atom list contains an atom.
	 * @return  <I>null</I> when the atom is not included. If the atom is not in any of this S-Group's children,
	 *          returns this.
	 */
	public final Sgroup findSmallestSgroupOf(MolAtom a) {
		if (!hasAtom(a)) return null;
		for (int i = 0; i < getChildSgroupCount(); ++i) {
			final Sgroup child = getChildSgroup(i);
			final Sgroup sg = child.findSmallestSgroupOf(a);
			if (sg != null) {
				return sg;
			}
		}
		return this;
	}
		
	/**
	 * Returns the parent S-Group of this one.
	 */
	public final Sgroup getParentSgroup() {
		return parentSgroup;
	}
	
	/**
	 * Returns the state of expansion, one of the <I>XSTATE_XXX</I> values.
	 */
	public final int getXState() {
		return expandedState;
	}

	/**
	 * Sets the state of expansion.
	 * @throws  IllegalArgumentException  if not supported
	 */
	public final void setXState(int state) throws IllegalArgumentException
	{
		// Only the C, X and XC states are handled. A change from XSTATE_NONE, or to XSTATE_NONE,
		// does nothing. Moving between X and XC always goes through a contract first.
		final int old = getXState(); 
		if (old == state) return;
		// 4 and 6 are the option flags passed to expand/contract
		if (old == XSTATE_C) {
			if (state == XSTATE_X) {
				expand(4);
			} else if (state == XSTATE_XC) {
				expand(6);
			}
		} else if (old == XSTATE_X) {
			if (state == XSTATE_C) {
				contract(4);
			} else if (state == XSTATE_XC) {
				contract(4);
				expand(6);
			}			
		} else if (old == XSTATE_XC) {
			if (state == XSTATE_C) {
				contract(6);
			} else if (state == XSTATE_X) {
				contract(4);
				expand(4);
			}			
		}
	}
	
	protected void setXState0(int state) {
		expandedState = state;
	}

	/**
	 * Expands this group and all of its descendants.
	 * @return  <I>true</I> if anything changed
	 */
	boolean expandRecursively(int opts) throws IllegalArgumentException {
		boolean changed = expand(opts);
		for (int i = 0; i < getChildSgroupCount(); ++i) {
			final Sgroup sg = getChildSgroup(i);
			changed |= sg.expandRecursively(opts);
		}
		return changed;
	}

	/**
	 * Switches this group and its descendants between the contracted and the expanded-contracted states.
	 * @return  <I>true</I> if anything changed
	 */
	public final boolean setGUIStateRecursively(boolean v) throws IllegalArgumentException {
		boolean changed = false;
		if (v) {
			// When collapsing, children are changed before their parent. When opening, the parent
			// is changed first.
			for (int i = 0; i < getChildSgroupCount(); ++i) {
				final Sgroup sg = getChildSgroup(i);
				changed |= sg.setGUIStateRecursively(v);
			}
			if (getXState() == XSTATE_XC) {
				setXState(XSTATE_C);
				changed = true;
			}
		} else {
			if (getXState() == XSTATE_C) {
				setXState(XSTATE_XC);
				changed = true;
			}
			for (int i = 0; i < getChildSgroupCount(); ++i) {
				final Sgroup sg = getChildSgroup(i);
				changed |= sg.setGUIStateRecursively(v);
			}
		}
		return changed;
	}
	
	protected boolean expand(int opts) throws IllegalArgumentException {
		// With RA_IN_EXPAND set, any state except XSTATE_X becomes XSTATE_NONE. Otherwise
		// RA_REMOVE_EXCEPT_RU gives XSTATE_XC, and no flag gives XSTATE_X. For example, opts 4
		// sets neither flag and gives XSTATE_X, while opts 6 includes 0x02 and gives XSTATE_XC.
		expandedState = ((expandedState != XSTATE_X) && ((opts & RA_IN_EXPAND) != 0)) ? XSTATE_NONE : ((opts & RA_REMOVE_EXCEPT_RU) != 0) ? XSTATE_XC : XSTATE_X;
		return true;
	}

	protected boolean contract(int opts) throws IllegalArgumentException {
		expandedState = XSTATE_C;
		return true;
	}
	
	public String getSuperscript() {
		if (sgroupConnectivity == SCN_HEAD_TO_HEAD) {
			return "hh";
		} else if (sgroupConnectivity == SCN_HEAD_TO_TAIL) {
			return "ht";
		} else if (sgroupConnectivity == SCN_EITHER_UNKNOWN) {
			return "";
		}
		return ""; 
	}

	public boolean isOrderedComponentSgroup() {
		if (getType() == ST_COMPONENT) {
			if (sgroupSubscript == null)
				return false;
			// True only when the subscript has text after its first character. For example, "c1"
			// gives true and "c" gives false.
			return !sgroupSubscript.substring(1).equals("");
		}
		return false;
	}


	public String getSubscript() {
		// For component, mixture and formulation groups, the stored subscript is ignored, except
		// that a component uses it when it is set. For other types, a stored subscript takes
		// precedence. After that, the random subtype gives "ran" whatever the type.
		if (sgroupType == ST_COMPONENT) {
			return sgroupSubscript == null ? "c" : sgroupSubscript;
		} else if (sgroupType == ST_MIXTURE) {
			return "mix";
		} else if (sgroupType == ST_FORMULATION) {
			return "f";
		}

		if (sgroupSubscript != null) {
			return sgroupSubscript;
		}
		if (sgroupType == ST_DATA) {
			return "";
		} else if (sgroupSubType == SST_RANDOM) {
			return "ran";
		} else if (sgroupType == ST_SRU) {
			return "n";
		} else {
			return "";
		}
	}
	
	public void setSubscript(String s) {
		sgroupSubscript = s;
	}
	
	/**
	 * Returns the type of this group (<I>ST_XXXX</I>)
	 */
	public int getType() {
		return sgroupType;
	}

	/**
	 * Returns the subtype of the group (for example <I>SST_XXX</I> codes for co-polymer groups).
	 */
	public int getSubType() {
		return sgroupSubType;
	}
	
	public void setSubType(int subType) {
		this.sgroupSubType = subType;
	}

	/**
	 * Returns the built-in connectivity of a monomer S-Group (if any).
	 * @return  one of the <I>SCN_XXX</I> values
	 */	
	public int getConnectivity() {
		return sgroupConnectivity;
	}
	
	public void setConnectivity(int c) {
		sgroupConnectivity = c;
	}
	
	public boolean hasBrackets() {
		return true;
	}

	public final SelectionMolecule cloneStructure() {
		// Edges are regenerated before cloning so the clone has an up-to-date bond list.
		sgroupGraph.regenEdges();
		return (SelectionMolecule) sgroupGraph.clone();
	}

	public Molecule createMolecule() {
		Molecule m = new Molecule();
		// Cloning with no molecule makes the new molecule own fresh atom copies rather than the
		// original atoms.
		final Sgroup sg2 = cloneSgroup(null, null);
		m.fuse(sg2.sgroupGraph);
		for (int i = 0; i < m.getAtomCount(); ++i) {
			final MolAtom a = m.getAtom(i);
			m.setSgroupParent(a, sg2, true);
		}
		return m;
	}
	
	/**
	 * Returns the array of the atoms included in the group.<BR>
	 * To set the atom list use <I>setSgroupGraph(SelectionMolecule)</I>.
	 */
	public final MolAtom[] getAtomArray() {
		return sgroupGraph.getAtomArray();
	}
		
	/**
	 * Returns the <i>i</i>-th atom from this S-Group's atom list.
	 */
	public final MolAtom getAtom(int i) {
		return (MolAtom) sgroupGraph.getNode(i);
	}

	/**
	 * Returns the number of atoms in the group and in its subgroups.
	 */
	public final int countAllAtoms() {
		int n = 0;
		// This adds up each atom's own count rather than the number of list entries.
		for (int i = sgroupGraph.getNodeCount() - 1; i >= 0; --i) {
			final MolAtom a = sgroupGraph.getAtom(i);
			n += a.countAllAtoms();
		}
		return n;
	}
	
	/**
	 * Returns <I>true</I> if the atom list of this S-Group is empty.
	 */
	public final boolean isEmpty() {
		return sgroupGraph.getAtomCount() == 0;
	}
	
	public Sgroup cloneSgroup(Molecule m, Sgroup psg) {
		return new Sgroup(this, m, psg);
	}
	
	public final int getAtomCount() {
		return sgroupGraph.getAtomCount();
	}

	public int indexOf(MolAtom a) {
		return sgroupGraph.indexOf(a);
	}

	public boolean hasAtom(MolAtom a) {
		return indexOf(a) >= 0;
	}

	public boolean containsAllAtomsOf(Sgroup sg) {
		final int n = sg.getAtomCount();
		// A group with no atoms is never reported as contained.
		if (n == 0) return false;
		for (int i = 0; i < n; ++i) {
			final MolAtom a = sg.getAtom(i);
			if (indexOf(a) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds an atom to the atom list.<BR>
	 * <B>Note:</B> this method does not add the atom to the parent molecule and does <B>not</B> change its parent
	 * S-Group.
	 */
	public void add(MolAtom a) {
		sgroupGraph.add(a);
	}
	 	
	public void setAtom(int i, MolAtom a) {
		sgroupGraph.setNode(i, a);
	}
	 	
	public void removeEdges() {
		sgroupGraph.removeAllEdges();
	}
	 	
	public final void removeAtom(MolAtom a) {
		removeAtom(a, 0);
	}
	 
	protected void removeAtom(MolAtom a, int opts) {
		// The atom's bonds are removed from the list before the atom itself.
		for (int i = 0; i < a.getEdgeCount(); ++i) {
			sgroupGraph.removeEdge(a.getEdge(i));
		}
		sgroupGraph.removeNode(a);
	}

	protected static void removeAtom(Sgroup sg, MolAtom a, int opts) {		
		sg.removeAtom(a, opts);
	}

	protected void removeBond(MolBond b) {
		sgroupGraph.removeEdge(b);
	}
	
	public final void replaceAtom(MolAtom olda, MolAtom newa) {
		replaceAtom(olda, newa, 0);
	}
	
	public void replaceAtom(MolAtom olda, MolAtom newa, int opts) {
		// With this flag, the old atom is removed instead of replaced, the flag is cleared, and
		// parent groups are not updated. Otherwise the new atom takes the old atom's position here
		// and in every ancestor group.
		if ((opts & RA_REMOVE_EXCEPT_RU) != 0) {
			removeAtom(olda, opts & ~RA_REMOVE_EXCEPT_RU);
		} else {
			final int i = sgroupGraph.indexOf(olda);
			if (i >= 0) {
				sgroupGraph.setNode(i, newa);
			}
			if (parentSgroup != null) {
				parentSgroup.replaceAtom(olda, newa, opts);
			}
		}
	}
		
	public MolBond[] findCrossingBonds() {
		final List vb = new ArrayList();
		// Only the end inside the group is scanned, so each crossing bond is listed once. Bonds
		// with both ends inside are skipped.
		for (int i = 0; i < sgroupGraph.getAtomCount(); ++i) {
			final MolAtom a = sgroupGraph.getAtom(i);
			for (int j = 0; j < a.getEdgeCount(); ++j) {
				final MolBond b = a.getBond(j);
				final MolAtom aa = b.getOtherAtom(a);
				if (!sgroupGraph.contains(aa)) {
					vb.add(b);
				}
			}
		}
		final MolBond[] crossingBonds = new MolBond[vb.size()];
		vb.toArray(crossingBonds);
		return crossingBonds;
	}
	
	/**
	 * @return  for each bond, its atom that is included in this group
	 * @throws  IllegalArgumentException  if a bond has both or neither of its atoms in this group
	 */
	public MolAtom[] getCrossingAtoms(MolBond[] xbonds) throws IllegalArgumentException {
		// The result is parallel to xbonds: atoms[i] is the end of xbonds[i] that lies in this
		// group.
		final MolAtom[] atoms = new MolAtom[xbonds.length];
		for (int i = 0; i < atoms.length; ++i) {
			final MolBond b = xbonds[i];
			final MolAtom a1 = b.getAtom1();
			final MolAtom a2 = b.getAtom2();
			if (sgroupGraph.contains(a1)) {
				if (sgroupGraph.contains(a2)) {
					throw new IllegalArgumentException("bond[" + i + "]=" + b + " is not a crossing bond, the group contains both " + a1 + " and " + a2);
				} else {
					atoms[i] = a1;
				}
			} else if (sgroupGraph.contains(a2)) {
				atoms[i] = a2;
			} else {
				throw new IllegalArgumentException("bond[" + i + "]=" + b + " is not a crossing bond, the group contains neither " + a1 + " nor " + a2);
			}
		}
		return atoms;
	}
	
	protected static void removeGroupedAtom(MoleculeGraph m, MolAtom a, MolBond[] v, int opts) {
		m.removeNode(a, opts);
		// A null array removes all of the atom's edges. Otherwise only the listed bonds are
		// detached.
		if (v == null) {
			a.removeAllEdges();
		} else {
			for (int i = 0; i < v.length; ++i) {
				a.removeEdge(v[i]);
			}
		}
	}
		
	public boolean areChildSgroupsVisible() {
		final Sgroup p = getParentSgroup();
		return (p == null) || (p != null && p.areChildSgroupsVisible());
	}
	
	public final boolean isVisible() {
		final Sgroup p = getParentSgroup();
		return (p == null) || (p != null && p.areChildSgroupsVisible());
	}
	
	/**	
	 * Returns <I>true</I> if the S-Group has a visible bracket.<BR>
	 * The default implementation returns <I>true</I> if and only if the group type is not <I>ST_DATA</I>.
	 */
	public boolean isBracketVisible() {
		return sgroupType != ST_DATA;
	}
		
	protected void transformByParent(CTransform3D t, boolean incg) {}

	/**
	 * For each position, keeps following the parent (SORT_PARENT_CHILD) or a child
	 * (SORT_CHILD_PARENT) found later in the array, then swaps the result into that position. For
	 * example, [child, parent] with SORT_PARENT_CHILD becomes [parent, child].
	 */
	public static void sort(Sgroup[] sgroups, int order) {
		for (int i = 0; i < sgroups.length; ++i) {
			int k = i;
			Sgroup m = sgroups[i];
			boolean changed = true;
			while (changed) {
				changed = false;
			for (int j = i + 1; j < sgroups.length; ++j) {
				final Sgroup g = sgroups[j];
				if ( ((order == SORT_PARENT_CHILD) && m.getParentSgroup() == g)
					|| ((order == SORT_CHILD_PARENT) && g.getParentSgroup() == m) ) {
					k = j;
					m = g;
					changed = true;
				}
			}
			}
			sgroups[k] = sgroups[i];
			sgroups[i] = m;
		}
	}
	
	/**
	 * Returns the S-Group class name.
	 */
	public final String toString() {
		return toString(0);
	}

	public String toString(int opts) {
		// Keeps only the text after the last dot, for example "beldetia.struc.Sgroup@1b6d3586"
		// becomes "Sgroup@1b6d3586".
		String s = super.toString();
		final int i = s.lastIndexOf('.'); 
		if (i >= 0) {
			s = s.substring(i + 1);
		}
		if ((opts & PR_ATSYMS) != 0) {
			s += '[' + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + ']'; 
		}
		return s;
	}
	
	protected static String getAtomSymbolListAsString(MolAtom[] atoms) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < atoms.length; ++i) {
			if (i != 0) sb.append(',');
			sb.append(atoms[i].getSymbol());
			// S-group pseudo atom
			if (atoms[i].getAtno() == MolAtom.SGROUP) {
				final SgroupAtom sa = (SgroupAtom) atoms[i];
				// Pseudo atoms are tagged with their group's hash code in hexadecimal, so entries
				// from different groups can be told apart.
				sb.append('@' + Integer.toString(sa.getSgroup().hashCode(), 16));
			}
		}
		return sb.toString();
	}
	
	private static boolean hasNullEdge(MoleculeGraph g) {
		for (int i = 0; i < g.getNodeCount(); ++i) {
			final CNode node = g.getNode(i);
			for (int j = 0; j < node.getEdgeCount(); ++j) {
				if (node.getEdge(j) == null) return true;
			}
		}
		return false;
	}

	/**
	 * The field order must match readObject exactly. Flags bit 1 means a parent group follows, and
	 * bit 2 means a children array follows. Type and subtype are written as single bytes.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(2);						// version
		oos.writeObject(parentMolecule);
		byte flags = (byte) ((parentSgroup != null) ? 1 : 0);
		if (children != null) {
			flags |= 2;
		}
		oos.writeByte(flags);
		if ((flags & 1) != 0) {
			oos.writeObject(parentSgroup);
		}
		if ((flags & 2) != 0) {
			oos.writeInt(children.length);
			for (int i = 0; i < children.length; ++i) {
				oos.writeObject(children[i]);
			}
		}
		oos.writeByte(getType());
		oos.writeByte(getSubType());
		oos.writeObject(sgroupSubscript);
		oos.writeShort(getConnectivity());
		int n = sgroupGraph.getNodeCount();
		oos.writeInt(n);
		for (int i = 0; i < n; ++i) {
			oos.writeObject(sgroupGraph.getNode(i));
		}
		oos.writeInt(expandedState);
	}

	/**
	 * Version 0 has no flags byte and has one extra object after the connectivity. Version 1 has
	 * no trailing expanded state. The constructor does not run during deserialization, so fields
	 * that are not read keep their default values, and expandedState stays XSTATE_NONE.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		final int version = ois.readByte();
		if (version > 2) {
			throw new IOException("Cannot deserialize Sgroup with future version (" + version + ")");		
		}
		parentMolecule = (Molecule) ois.readObject();
		if (version != 0) {
			byte flags = ois.readByte();
			if ((flags & 1) != 0) {
				parentSgroup = (Sgroup) ois.readObject();
			}
			if ((flags & 2) != 0) {
				final int n = ois.readInt();
				children = new Sgroup[n];
				for (int i = 0; i < n; ++i) {
					children[i] = (Sgroup) ois.readObject();
				}
			}
		}
		sgroupType = ois.readByte();
		sgroupSubType = ois.readByte();					
		sgroupSubscript = (String) ois.readObject();
		sgroupConnectivity = ois.readShort();
		if (version == 0) {
			ois.readObject(); // skip an object only present in version 0
		}
		final int n = ois.readInt();
		// A new graph is needed here because the field initializer does not run on
		// deserialization.
		sgroupGraph = new SelectionMolecule();
		for (int i = 0; i < n; ++i) {
			final CNode a = (CNode) ois.readObject();
			sgroupGraph.add(a);
		}
		// Edges are rebuilt only if every node has all of its edge slots filled.
		if (!hasNullEdge(sgroupGraph)) {
			sgroupGraph.regenEdges();
		}
		if (version > 1) {
			expandedState = ois.readInt();
		}
	}
	
	/**
	 * Returns <I>true</I> if the S-Group is not a component, mixture, formulation or data group.
	 */
	public boolean isRemovable() {
		return getType() != Sgroup.ST_COMPONENT && getType() != Sgroup.ST_MIXTURE && getType() != Sgroup.ST_FORMULATION && getType() != Sgroup.ST_DATA;
	}
}
