package beldetia.enumeration;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

public class ExpansionUtil {

	private static final String MARKED = "MARKED";
	private static final String RGROUP_LIGAND_ORDER = "RGROUP_LIGAND_ORDER";
	private static final String RGROUP_OUTERS = "RGROUP_OUTERS";
	private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
	private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
	private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";
	private static final String HELPER = "HELPER";

	public static final int[][] BOND_TYPES = new int[16][];

	static {
		// Index 0 allows any of single, double or triple; entries 8 to 15 stay null.
		BOND_TYPES[0] = new int[] {MolBond.SINGLE, MolBond.DOUBLE, MolBond.TRIPLE};
		BOND_TYPES[1] = new int[] {MolBond.SINGLE};
		BOND_TYPES[2] = new int[] {MolBond.DOUBLE};
		BOND_TYPES[3] = new int[] {MolBond.TRIPLE};
		BOND_TYPES[4] = new int[] {MolBond.AROMATIC};
		BOND_TYPES[5] = new int[] {MolBond.SINGLE, MolBond.DOUBLE};
		BOND_TYPES[6] = new int[] {MolBond.SINGLE, MolBond.AROMATIC};
		BOND_TYPES[7] = new int[] {MolBond.DOUBLE, MolBond.AROMATIC};
	}

	/**
	 * Marks the atoms of the union graph of <tt>mol</tt> at the passed
	 * indexes: their {@link #MARKED} query property is set to -1,
	 * all other union atoms get 0.
	 */
	public static void markUnionAtoms(Molecule mol, int[] map) {
		MoleculeGraph union = mol.getGraphUnion();
		for (int i = union.getAtomCount() - 1; i >= 0; --i) {
			union.getAtom(i).setQProp(MARKED, 0);
		}
		for (int i = 0; i < map.length; ++i) {
			union.getAtom(map[i]).setQProp(MARKED, -1);
		}
	}

	/**
	 * Sets the {@link #MARKED} query property of all atoms of the union of <tt>mol</tt> to -1.
	 */
	public static void unmarkUnionAtoms(Molecule mol) {
		MoleculeGraph union = mol.getGraphUnion();
		for (int i = union.getAtomCount() - 1; i >= 0; --i) {
			union.getAtom(i).setQProp(MARKED, -1);
		}
	}

	/**
	 * returns true if the {@link #MARKED} query property of <tt>atom</tt> is -1
	 */
	public static boolean isMarkedAtom(MolAtom atom) {
		return atom.getQPropAsInt(MARKED) == -1;
	}

	/**
	 * clones the given <tt>bond</tt> with <tt>newAtom</tt> in place of <tt>atom</tt> and
	 * <tt>newOtherAtom</tt> in place of the other atom, preserving the direction of the bond
	 */
	public static MolBond cloneBond(MolBond bond, MolAtom atom, MolAtom newAtom, MolAtom newOtherAtom) {
		return bond.getAtom1() == atom ? bond.cloneBond(newAtom, newOtherAtom) : bond.cloneBond(newOtherAtom, newAtom);
	}

	/**
	 * resets any attachment points in the passed Molecule and
	 * returns the attachment atoms: an empty array if no first attachment
	 * point is defined, a one element array with the first attachment atom,
	 * or a two element array with the first and second attachment atoms
	 * (the same atom if it defines both).
	 * @param rgroup an r-group
	 */
	public static MolAtom[] convertAttachments(Molecule rgroup) {
		MolAtom attach1 = null;
		MolAtom attach2 = null;

		// Attachments are cleared on every atom even after both are found; a later atom with the
		// same attach type overrides an earlier one since the loop runs downward.
		for (int i = rgroup.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = rgroup.getAtom(i);
			int attachType = atom.getAttach();
			if (attachType != 0) {
				atom.setAttach(0);

				switch (attachType) {
				case 1:
					attach1 = atom;
					break;
				case 2:
					attach2 = atom;
					break;
				case 3:
					attach1 = atom;
					attach2 = atom;
					break;
				}
			}
		}

		// An attach2 without an attach1 gives an empty array, so a lone second attachment point is
		// treated as none.
		int n = attach1 == null ? 0 : (attach2 == null ? 1 : 2);
		MolAtom[] attach = new MolAtom[n];
		if (attach1 !=null) {
			attach[0] = attach1;
		}
		if (n == 2) {
			attach[1] = attach2;
		}
		return attach;
	}

	/**
	 * returns a zero, one or two element MolAtom array containing the neighbors of
	 * <tt>atom</tt>. With two neighbors their order depends on the stored ligand order
	 * of <tt>atom</tt> and on their indexes in <tt>mol</tt>.
	 */
	public static MolAtom[] getOuterAtoms(Molecule mol, MolAtom atom) {
		int count = atom.getEdgeCount();
		if (count > 0) {
			MolAtom outer0Atom = (MolAtom) atom.getLigand(0);
			if (count > 1) {
				MolAtom outer1Atom = (MolAtom) atom.getLigand(1);
				int ligandOrder = getRgroupLigandOrder(atom);
				// With a positive stored order the neighbor with the higher index in mol comes
				// first; a negative order puts the lower index first; zero keeps the ligand order
				// of atom.
				if (ligandOrder * mol.indexOf(outer0Atom) < ligandOrder * mol.indexOf(outer1Atom)) {
					return new MolAtom[] {outer1Atom, outer0Atom};
				}
				return new MolAtom[] {outer0Atom, outer1Atom};
			}
			return new MolAtom[] {outer0Atom};
		}
		return new MolAtom[0];
	}

	/**
	 * sets the bonds between atoms whose <tt>aromaticMark</tt> property is 1 to aromatic
	 */
	public static void aromatize(Molecule rgroup, String aromaticMark) {
		for (int i = rgroup.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = rgroup.getAtom(i);
			if (atom.getQPropAsInt(aromaticMark) == 1) {
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolBond bond = atom.getBond(j);
					MolAtom ligand = (MolAtom) atom.getLigand(j);
					if (ligand.getQPropAsInt(aromaticMark) == 1) {
						bond.setType(MolBond.AROMATIC);
					}
				}
			}
		}
	}

	/**
	 * checks if the given <tt>atom</tt> has an aromatic bond
	 */
	public static boolean hasAromaticBond(MolAtom atom) {
		for (int i = atom.getBondCount() - 1; i >= 0; --i) {
			if (atom.getBond(i).getType() == MolBond.AROMATIC) {
				return true;
			}
		}
		return false;
	}

	/**
	 * fuse <tt>rgroup</tt> into <tt>mol</tt> replacing <tt>atom</tt>
	 * connected bonds may be changed and the <tt>atom</tt> removed from <tt>mol</tt>
	 * <tt>rgroup</tt> will be transformed if <tt>true</tt> is passed for <tt>transform</tt> parameter
	 * @param aromaticMarkKey query property key that is set to -1 on all atoms of <tt>rgroup</tt>
	 */
	public static void insertRgroupMember(Molecule mol, MolAtom atom, Molecule rgroup, boolean transform, String aromaticMarkKey)
			throws IllegalArgumentException{
		MolAtom atoms[] = convertAttachments(rgroup);
		MolAtom outers[] = getOuterAtoms(mol, atom);
		MolBond bonds[] = new MolBond[outers.length];
		for (int i = 0; i < outers.length; i++) {
			bonds[i] = (MolBond) atom.getEdgeTo(outers[i]);
			storeData(mol, outers[i]);
		}
		// The outer atoms' data is stored before atom is removed, because removing it shifts
		// indexes and bond lists that getOuterAtoms and the link node outer indexes depend on.
		mol.removeNode(atom);
		// The bonds were taken from atom before its removal; they are only used as templates for
		// cloning, so their detached state does not matter.
		insertRgroupMember(mol, atom, rgroup, atoms, outers, bonds, transform, aromaticMarkKey);
		// restoreData runs after the fused bonds exist, so the new neighbors and bond positions
		// are visible when order and link node outers are recomputed.
		for (int i = 0; i < outers.length; i++) {
			restoreData(mol, outers[i]);
		}
	}

	/**
	 * insert <tt>rgroup</tt> into <tt>mol</tt> in place of <tt>atom</tt>
	 * @param atoms attachment atoms of <tt>rgroup</tt>
	 * @param outers the corresponding atoms of <tt>mol</tt> that will be linked to atoms
	 * @param bonds original outer bonds of <tt>atom</tt>
	 * @param aromaticMarkKey query property key that is set to -1 on all atoms of <tt>rgroup</tt>
	 */
	public static void insertRgroupMember(Molecule mol, MolAtom atom, Molecule rgroup, MolAtom atoms[], MolAtom outers[], MolBond bonds[],
			boolean transform, String aromaticMarkKey)
			throws IllegalArgumentException{
		// An rgroup without a first attachment point cannot be fused, and the attachment count
		// must equal the count of atom's neighbors.
		if (atoms.length == 0) {
			throw new IllegalArgumentException("No R-group attachment point for atom: R" + atom.getRgroup());
		}
		if (atoms.length != outers.length) {
			throw new IllegalArgumentException("Inconsistent R-group attachment data for atom: R" + atom.getRgroup());
		}

		// The mark is set to -1 before fuse, so only these atoms have the key reset before
		// aromatize checks for value 1.
		for (int i = rgroup.getAtomCount() - 1; i >= 0; --i) {
			rgroup.getAtom(i).setQProp(aromaticMarkKey, -1);
		}

		if (transform) {
			transformRgroupMember(mol, atom, rgroup, atoms, outers);
		}

		mol.fuse(rgroup);
		for (int i = 0; i < atoms.length; ++i) {
			// Each new bond keeps the direction of the original bond, with outers[i] in its old
			// position and atoms[i] taking atom's place.
			MolBond newBond = cloneBond(bonds[i], outers[i], outers[i], atoms[i]);
			mol.add(newBond);
		}

		for (int i = 0; i < atoms.length; ++i) {
			// Atom number 115 marks an R atom here; only those attachment atoms have their ligand
			// order adjusted after linking.
			if (atoms[i].getAtno() == MolAtom.RGROUP) {
				fixRgroup(mol, atoms[i], outers[i]);
			}
		}
	}

	private static void transformRgroupMember(Molecule mol, MolAtom atom, Molecule rgroup, MolAtom atoms[], MolAtom outers[]) {
		CTransform3D transf = new CTransform3D();
		// Moves the rgroup so its first attachment atom lands on the removed atom's position.
		transf.setTranslation(
				atom.getX() - atoms[0].getX(),
				atom.getY() - atoms[0].getY(),
				atom.getZ() - atoms[0].getZ());

		rgroup.transform(transf);

		// translate the fragments of the other outer atoms that are not in the fragment of outers[0]
		if (outers.length > 1) {
			int[] fragIds = mol.getFragIds();
			int fragId0 = fragIds[mol.indexOf(outers[0])];
			for (int i = 1; i < outers.length; ++i) {
				int fragId = fragIds[mol.indexOf(outers[i])];
				if (fragId != fragId0) {
					// translate all atoms of fragId by the offset of atoms[i] from atom
					SelectionMolecule frag = new SelectionMolecule();
					mol.findFragById(fragId, frag);
					CTransform3D trans2 = new CTransform3D();
					trans2.setTranslation(
						atoms[i].getX() - atom.getX(),
						atoms[i].getY() - atom.getY(),
						atoms[i].getZ() - atom.getZ());
					frag.transform(trans2);
				}
			}
		}
	}


	/**
	 * returns the ligand order stored in the {@link #RGROUP_LIGAND_ORDER} query property of <tt>atom</tt>
	 */
	public static int getRgroupLigandOrder(MolAtom atom) {
		return atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
	}

	/**
	 * negates the stored ligand order of the atom
	 */
	public static void reverseRgroupLigandOrder(MolAtom atom) {
		int ord = atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
		atom.setQProp(RGROUP_LIGAND_ORDER, -ord);
	}

	/**
	 * fixes the attachment point atom as follows:
	 * if it has two ligands and <tt>outer</tt> comes before the other
	 * ligand in <tt>mol</tt>, its ligand order is reversed.
	 * @param atom attachment point atom
	 */
	private static void fixRgroup(Molecule mol, MolAtom atom, MolAtom outer) throws IllegalArgumentException {
		int count = atom.getEdgeCount();
		// An R atom with more than two bonds after linking cannot have a two-way ligand order.
		if (count > 2) {
			throw new IllegalArgumentException(
				"Too many attachment points for atom: R" + atom.getRgroup());
		}

		if (count == 2) {
			MolAtom otherLigand = (MolAtom) atom.getLigand(0); 
			if (otherLigand == outer) {
				otherLigand = (MolAtom) atom.getLigand(1);
			}

			// When outer has the lower index, the ligand order is negated.
			if (mol.indexOf(outer) < mol.indexOf(otherLigand)) {
				reverseRgroupLigandOrder(atom);
			}
		}
	}

	public static void storeRgroupLigandOrder(Molecule mol, MolAtom atom, MolAtom changingOutneighbor, MolAtom newOutneighbor) {
		MolAtom outneighbor1 = getOtherLigand(atom, changingOutneighbor);

		int ix1 = mol.indexOf(outneighbor1);
		int ix2 = mol.indexOf(changingOutneighbor);
		int ix4 = mol.indexOf(newOutneighbor);

		// decide whether the path changed parity with the change
		if ((ix1 > ix2 && ix1 < ix4) || (ix1 < ix2 && ix1 > ix4)) {
			reverseRgroupLigandOrder(atom);
		}
	}	

	/**
	 * returns three-element array of bonds:
	 * the two outer bonds of the link node <tt>atom</tt>
	 * and, as the third one, the outer bond with the lower bond type
	 */
	public static MolBond[] getLinkBonds(Molecule mol, MolAtom atom) {
		MolBond outer0Bond = atom.getBond(atom.getLinkNodeOuterAtom(0));
		MolBond outer1Bond = atom.getBond(atom.getLinkNodeOuterAtom(1));
		MolBond linkerBond = outer0Bond;
		// With equal types the first outer bond is used as the linker.
		if (linkerBond.getType() > outer1Bond.getType()) {
			linkerBond = outer1Bond;
		}
		return new MolBond[] {outer0Bond, outer1Bond, linkerBond};
	}

	/**
	 * @see #insertLinkPart(Molecule, MolAtom, int, SelectionMolecule, boolean)
	 */
	public static void insertLinkPart(Molecule mol, MolAtom atom, int repetitions, boolean commonOnly)
			throws IllegalArgumentException {
		insertLinkPart(mol, atom, repetitions, null, commonOnly);
	}
		
	/**
	 * @see #insertLinkPart(Molecule, MolAtom, int, SelectionMolecule, boolean)
	 */
	public static void insertLinkPart(Molecule mol, MolAtom atom, int repetitions, SelectionMolecule outMol)
			throws IllegalArgumentException {
		insertLinkPart(mol, atom, repetitions, outMol, false);
	}

	/**
	 * repeats the fragment of the link node <tt>atom</tt> <tt>repetitions</tt> times in <tt>mol</tt>;
	 * the inserted parts are also fused into <tt>outMol</tt> if it is given.
	 * If <tt>commonOnly</tt> is set, the second outer bond is not reconnected and the atoms
	 * of the affected fragments get a common "c" query property.
	 */
	public static void insertLinkPart(Molecule mol, MolAtom atom, int repetitions,
			SelectionMolecule outMol, boolean commonOnly) throws IllegalArgumentException {
		if (mol instanceof RgMolecule && atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() != 2) {
			throw new IllegalArgumentException(
				"Link-node r-group should have" +
				"exactly 2 ligands for atom: R"	+ atom.getRgroup());
		}

		MolBond linkBonds[] = getLinkBonds(mol, atom);

		MolBond outer0Bond = linkBonds[0];
		MolBond outer1Bond = linkBonds[1];
		MolBond linkerBond = linkBonds[2];

		MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
		MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);

		MolAtom[] rchain = null;
		if (!commonOnly && atom.getAtno() == MolAtom.RGROUP) {
			// For a link node r-group atom, rchain holds outer0Atom, the original atom, each copy
			// in order, then outer1Atom; with repetitions=3 that is 5 entries.
			rchain = new MolAtom[repetitions + 2];
		}
		if (rchain != null) {
			rchain[0] = outer0Atom;
			rchain[1] = atom;
			rchain[rchain.length-1] = outer1Atom;
		}

		// Max repetitions is set to 1 before storeData so that is the value saved and restored
		// when atom is itself an outer atom.
		atom.setMaxRepetitions(1);

		storeData(mol, outer0Atom);
		storeData(mol, outer1Atom);

		// Both outer bonds are removed first, so getFragIds and findFrag see the link node's
		// fragment apart from the outer atoms.
		mol.removeEdge(outer0Bond);
		mol.removeEdge(outer1Bond);

		int[] fragIds = mol.getFragIds();
		int index = mol.indexOf(atom);
		int index0 = mol.indexOf(outer0Atom);
		int index1 = mol.indexOf(outer1Atom);
		int fragId = fragIds[index];
		int fragId0 = fragIds[index0];
		int fragId1 = fragIds[index1];

		SelectionMolecule inner = new SelectionMolecule();
		mol.findFrag(index, inner);

		int linkIdxInInner = inner.indexOf(atom);

		MolAtom nextToLink = atom;

		if (outMol != null) {
			outMol.fuse(inner);
		}

		// outer0Bond is re-added to the original atom, so the first copy stays attached to
		// outer0Atom and each later copy hangs off the previous one.
		mol.add(outer0Bond);

		// A repetitions value of 1 or less adds no copies; the original fragment then reconnects
		// to outer1Atom directly.
		for (int i = 1; i < repetitions; ++i) {
			SelectionMolecule newInner = (SelectionMolecule) inner.clone();

			MolAtom newLink = newInner.getAtom(linkIdxInInner);
			MolBond newLinkBond = linkerBond.cloneBond(newLink, nextToLink);
			// The cloned linker bond has the flag bits under mask 24 cleared.
			newLinkBond.setFlags(0, 24);

			if (rchain != null) {
				rchain[i + 1] = newLink;
			}
			if (outMol != null) {
				outMol.fuse(newInner);
			}
			mol.fuse(newInner);

			mol.add(newLinkBond);

			nextToLink = newLink;
		}

		if (commonOnly) {
			setCLGForFragment(atom, fragIds, fragId, mol, fragId0, fragId1);
		} else {
			MolBond newOuter1 = cloneBond(outer1Bond, outer1Atom, outer1Atom, nextToLink);

			mol.add(newOuter1);

			if (rchain != null) {
				// The original direction is taken from the outer atoms' indexes before cloning;
				// each repeated atom whose neighbors now lie in the opposite index order has its
				// ligand order negated.
				boolean straight = index0 < index1;
				for (int i = 1; i <= repetitions; ++i) {
					int newIndex0 = mol.indexOf(rchain[i - 1]);
					int newIndex1 = mol.indexOf(rchain[i + 1]);
					if ((straight && newIndex0 > newIndex1) || (!straight && newIndex0 < newIndex1)) {
						reverseRgroupLigandOrder(rchain[i]);
					}
				}
			}
		}

		restoreData(mol, outer0Atom);
		restoreData(mol, outer1Atom);
	}

	private static void setCLGForFragment(MolAtom atom, int[] fragIds, int fragId, Molecule mol, int fragId0, int fragId1) {
		// If atom has no "c" value, one above the highest existing value is used, or 1 when none
		// has one.
		int c = atom.getQPropAsInt("c");
		if (c == -1) {
			// try to find highest c
			int cMax = -1;
			for (int j = 0; j < fragIds.length; j++) {
				MolAtom at = mol.getAtom(j);
				int c1 = at.getQPropAsInt("c");
				if (c1 > cMax) {
					cMax = c1;
				}
			}
			c = (cMax == -1 ? 1 : cMax + 1);
		}
		// The outer fragments are merged into atom's fragment id so all three receive the same "c"
		// value.
		for (int i = 0; i < fragIds.length; i++) {
			if (fragIds[i] == fragId0 || fragIds[i] == fragId1) {
				fragIds[i] = fragId;
			}
		}
		for (int i = 0; i < mol.getAtomCount(); i++) {
			// Atoms added after fragIds was computed are beyond its length and always get the
			// value.
			if (i >= fragIds.length || fragIds[i] == fragId) {
				MolAtom ma = mol.getAtom(i);
				ma.setQProp("c", c);
			}
		}
	}

	private static MolAtom getOtherLigand(MolAtom atom, MolAtom ligand) {
		MolAtom ligand0 = (MolAtom) atom.getLigand(0);
		return ligand0 != ligand ? ligand0 : (MolAtom) atom.getLigand(1);
	}

	public static MolAtom createHelperAtom() {
		// The helper is recognized only by its HELPER query property; isHelperAtom checks that it
		// is present, not its value.
		MolAtom helperAtom = new MolAtom(MolAtom.ANY);
		helperAtom.setQProp(HELPER, "true");
		return helperAtom;
	}

	public static boolean isHelperAtom(MolAtom atom) {
		return atom.getQProp(HELPER) != null;
	}

	/**
	 * inserts <tt>middle</tt> atom between <tt>bond</tt>'s atoms in <tt>mol</tt>
	 */
	public static void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
		// The two halves get set sequence 1 and 2 so they can be told apart later.
		MolBond bond1 = cloneBond(bond, bond.getAtom1(), bond.getAtom1(), middle);
		bond1.setSetSeq(1);
		MolBond bond2 = cloneBond(bond, bond.getAtom2(), bond.getAtom2(), middle);
		bond2.setSetSeq(2);
		mol.removeEdge(bond);
		mol.add(bond1);
		mol.add(bond2);
	}

	private static void storeData(Molecule mol, MolAtom atom) {
		// Outer atoms are saved only for R atoms with at least two neighbors, because restoreData
		// reads two entries.
		if (atom.getAtno() == MolAtom.RGROUP && atom.getEdgeCount() > 1) {
			atom.setQProp(RGROUP_OUTERS, getOuterAtoms(mol, atom));
		}
		if (atom.isLinkNode()) {
			atom.setQProp(LINKNODE_ALLBONDS, getBonds(atom));
			atom.setQProp(LINKNODE_OUTERBONDS,
				new MolBond[] {
					atom.getBond(atom.getLinkNodeOuterAtom(0)),
					atom.getBond(atom.getLinkNodeOuterAtom(1))
				});
			atom.setQProp(LINKNODE_REPETITIONS,
				new int[] {atom.getMinRepetitions(), atom.getMaxRepetitions()});
		}
	}

	private static void restoreData(Molecule mol, MolAtom atom) {
		MolAtom[] oldOuters = (MolAtom[]) atom.getQProp(RGROUP_OUTERS);
		if (oldOuters != null) {
			MolAtom[] newOuters = ExpansionUtil.getOuterAtoms(mol, atom);
			// If either old outer atom now sits in the opposite slot, the neighbor order flipped
			// relative to the stored order, so the ligand order is negated to keep the same path
			// direction.
			if (oldOuters[0] == newOuters[1] || oldOuters[1] == newOuters[0]) {
				ExpansionUtil.reverseRgroupLigandOrder(atom);
			}	
			atom.setQProp(RGROUP_OUTERS, null);
		}
		MolBond[] oldBonds = (MolBond[]) atom.getQProp(LINKNODE_OUTERBONDS);
		if (oldBonds != null) {
			MolBond[] allOldBonds = (MolBond[]) atom.getQProp(LINKNODE_ALLBONDS);
			int newBondIndex = -1;
			// Both outer indexes are cleared, then set again from the old bond objects; a single
			// new bond fills whichever slot lost its old bond.
			atom.setLinkNodeOuterAtom(0, -1);
			atom.setLinkNodeOuterAtom(1, -1);
			for (int i = atom.getBondCount() - 1; i >= 0; --i) {
				MolBond bond = atom.getBond(i);
				if (bond == oldBonds[0]) {
					atom.setLinkNodeOuterAtom(0, i);
				} else if (bond == oldBonds[1]) {
					atom.setLinkNodeOuterAtom(1, i);
				} else if (!containsBond(allOldBonds, bond)) {
					newBondIndex = i;
				}
			}
			if (newBondIndex != -1) {
				if (atom.getLinkNodeOuterAtom(0) == -1) {
					atom.setLinkNodeOuterAtom(0, newBondIndex);
				} else if (atom.getLinkNodeOuterAtom(1) == -1) {
					atom.setLinkNodeOuterAtom(1, newBondIndex);
				}
			}
			int[] repetitions = (int[]) atom.getQProp(LINKNODE_REPETITIONS);
			atom.setMinRepetitions(repetitions[0]);
			atom.setMaxRepetitions(repetitions[1]);
			atom.setQProp(LINKNODE_OUTERBONDS, null);
			atom.setQProp(LINKNODE_ALLBONDS, null);
			atom.setQProp(LINKNODE_REPETITIONS, null);
		}
	}

	private static boolean containsBond(MolBond[] bonds, MolBond bond) {
		for (int i = 0; i < bonds.length; ++i) {
			if (bond == bonds[i]) {
				return true;
			}
		}
		return false;
	}

	private static MolBond[] getBonds(MolAtom atom) {
		int count = atom.getBondCount();
		MolBond bonds[] = new MolBond[count];
		for (int i = 0; i < count; ++i) {
			bonds[i] = atom.getBond(i);
		}
		return bonds;
	}

	/**
	 * based on <tt>rgmol</tt>, creates a new molecule.
	 * The result is identical with <tt>rgmol</tt> but its r-group definitions contain only R-group indexes that are
	 * referenced from <tt>rgmol</tt>'s own molecule.
	 */
	public static Molecule fixRgroupDefs(RgMolecule rgmol) {
		// Without r-group definitions the root molecule is returned as is, not a new instance.
		if (rgmol.getRgroupCount() == 0) {
			return rgmol.getRoot();
		}

		IntVector r = new IntVector();

		for (int i = rgmol.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = rgmol.getAtom(i);
			if (atom.getAtno() == MolAtom.RGROUP) {
				int rgindex = rgmol.findRgroupIndex(atom.getRgroup());
				if (rgindex != -1 && ! r.contains(rgindex)) {
					r.addElement(rgindex);
				}
			}
		}

		int size = r.size();
		// Only the directly referenced indexes are walked here; the recursion adds nested
		// references and skips indexes already present, so cycles end.
		for (int i = 0; i < size; ++i) {
			addReferencedRgroupIndexes(r.elementAt(i), r, rgmol);
		}

		RgMolecule mol = (RgMolecule) rgmol.newInstance();
		size = r.size();
		for (int i = 0; i < size; ++i) {
			int rgindex = r.elementAt(i);
			int rgid = rgmol.getRgroupId(rgindex);
			int count = rgmol.getRgroupMemberCount(rgindex);
			for (int j = 0; j < count; ++j) {
				Molecule m = rgmol.getRgroupMember(rgindex, j);
				mol.addRgroup(rgid, m);
			}
		}
		mol.fuse(rgmol.getRoot());
		return mol.getSimplifiedMolecule();
	}

	private static void addReferencedRgroupIndexes(int rgindex, IntVector r, RgMolecule rgmol) {
		for (int i = rgmol.getRgroupMemberCount(rgindex) - 1; i >= 0; --i) {
			Molecule m = rgmol.getRgroupMember(rgindex, i);
			for (int j = m.getAtomCount() - 1; j >= 0; --j) {
				MolAtom atom = m.getAtom(j);
				if (atom.getAtno() == MolAtom.RGROUP) {
					int subindex = rgmol.findRgroupIndex(atom.getRgroup());
					if (subindex != -1 && ! r.contains(subindex)) {
						r.addElement(subindex);
						addReferencedRgroupIndexes(subindex, r, rgmol);
					}
				}
			}
		}
	}

}
