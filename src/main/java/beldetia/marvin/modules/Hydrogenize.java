package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Adds or removes explicit hydrogens (atno 1) and lone pairs (atno 111). Work is done on the graph
 * union, and parities are restored afterwards; if they cannot be set, the change is undone.
 */
public class Hydrogenize implements CallbackIface, StereoConstants {
	private boolean partialCleanNeed = true;
	/**
	 * Mask of the two parity bits, 16 and 32; XOR with it swaps a parity of 16 with 32.
	 */
	static final int PARITY_EITHER = 48;

	/**
	 * Executes the given command ("add", "rm", "addLP" or "rmLP") on the
	 * molecule graph passed as the first element of the argument array.
	 * @param arg Object array: the molecule graph, then command specific
	 *        arguments.
	 */
	public Object callback(String cmd, Object arg) {
		Object[] args = ((Object[]) arg);
		MoleculeGraph molg = (MoleculeGraph) args[0];

		Molecule molc;
		molc = getMolecule(molg);
		// Sgroups are expanded or un-contracted before editing; the finally block contracts again
		// only when molc was kept non-null here.
		if(molc != null) {
			if(molc.isExpandable(0)) {
				molc.expandSgroups(8);
				// if Sgroups in the compounds cannot be expanded the method won't work correctly 
				if(!molc.ungroupSgroups()) return null;
			}
			else if(molc.isGUIContracted()) 
				molc.setGUIContracted(false);		
			else
				molc = null; // if the compound is not expandable and not contracted, nothing has to be done
		}
		try { 
			// Instance field, so it is reset on every call; args[1] equal to Integer 1 turns the
			// partial clean off for this call.
			partialCleanNeed = true;
			if (cmd.equals("add")) {
				if (molg.getDim() == 2) {
					if(args.length>1 && args[1]!=null && args[1] instanceof Integer) {
						int f = ((Integer)args[1]).intValue();
						if (f==1) partialCleanNeed=false;
					}
						return addHTo(molg) ? molg : null;
					}
				addTo(molg, 1);

				return molg;
			} else if (cmd.equals("rm")) {
				// "rm" needs an Integer in args[1] and a MolAtom array or null in args[2].
				int f = ((Integer) args[1]).intValue();
		
				MolAtom[] atoms = (MolAtom[]) args[2];
		
				return implicitizeHydrogens(molg, atoms, f) ? molg : null;
			} else if (cmd.equals("addLP")) {
				addTo(molg, MolAtom.LP);
		
				return molg;
			} else if (cmd.equals("rmLP")) {
				removeFrom(molg, MolAtom.LP);
		
				return molg;
			}
		}
		finally {
			if(molc!=null)
			molc.setGUIContracted(true);
		}
		// Unknown commands return null.
		return null;
	}

	/**
	 * Adds explicit hydrogens to the 2D molecule graph.
	 */
	private boolean addHTo(MoleculeGraph mol) {
		// Get the graph union.
		//
		MoleculeGraph umol = mol.getGraphUnion();
		MolAtom[] atoms = umol.getAtomArray();
		int umolBondCount = umol.getBondCount();
		int ac = atoms.length;
		// Save all parities first, because "addTo()" could effect
		// the parities of the molecule, if generate H coordinates
		// is called.
		//
		int[] fixed = new int[ac];
		// fixed lists every original atom index, so partialClean leaves those atoms where they
		// are.
		int[] p = new int[ac];

		for (int j = 0; j < ac; j++) {
			fixed[j] = j;
			p[j] = umol.getParity(j);
		}

		// Add explicit H atoms.
		//
		addTo(umol, 1);

		// Keep parity info.
		//
		int[] parities = new int[umol.getAtomCount()];

		// Entries for the added hydrogens stay 0.
		System.arraycopy(p, 0, parities, 0, ac);

		// Clean the coordinates of the new atoms, then try to restore
		// the parities.
		//
		if (partialCleanNeed)
			umol.partialClean(2, fixed, "w");

		if (umol.getDim() < 3) {
			// Added atoms sit after index ac-1 and are removed from the end so the lower indices
			// stay valid.
			if (!umol.setParity(parities)) {
				// Remove added atoms.
				for (int j = umol.getAtomCount() - 1; j >= ac; j--)
					umol.removeNode(j, 2);

				return false;
			}
		}

		// Clear the up-or-down flags of added bonds whose first atom has a
		// double bond.
		int bc = umol.getBondCount();

		// Bonds from umolBondCount on are the new hydrogen bonds; only those with both bits 8 and
		// 16 set are checked.
		for (int i = umolBondCount; i < bc; i++) {
			MolBond b = umol.getBond(i);

			if ((b.getFlags() & MolBond.STEREO1_MASK) != MolBond.WAVY)
				continue;

			MolAtom n = b.getAtom1();

			// Check for double bonds.
			//
			for (int j = n.getEdgeCount() - 1; j >= 0; j--) {
				MolBond b2 = n.getBond(j);

				if (b2.getType() == MolBond.DOUBLE) {
					b.setFlags(0, 24);

					break;
				}
			}
		}

		return true;
	}

	/**
	 * Adds explicit hydrogens or lone pairs.
	 *
	 * @param hatno 1 for hydrogens, 111 for lone pairs
	 */
	private void addTo(MoleculeGraph mol, int hatno) {
		// Get the graph union.
		MoleculeGraph umol = mol.getGraphUnion();
		MolAtom[] atoms = umol.getAtomArray();
		int[][] ctab = umol.getCtab();
		int dim = umol.getDim();
		boolean two_or_three_dim = (dim == 2 || dim == 3);
		int hcounts[] = new int[atoms.length];
		MHCoords3DProp h3coords = null;

		if (hatno == 1) {
			// Equalize implicit and explicit hydrogen counts.
			//
			for (int i = 0; i < hcounts.length; i++) {
				hcounts[i] = atoms[i].getImplicitHcount();

				// With no implicit count, valence minus the bond order sum is used, e.g. valence 4
				// with twicesumbonds 6 gives 4 - 3 = 1.
				if (hcounts[i] == 0)
					hcounts[i] = atoms[i].getValenceProp() -
					             (atoms[i].twicesumbonds(true, false) / 2);
			}

			// Stored 3D coordinates of previously removed H-s.
			if (dim == 3) {
				MPropertyContainer props = mol.properties();

				h3coords = (MHCoords3DProp) props.get(
						"mrv_H_3d_coordinates");

				// Stored coordinates are ignored once the property is no longer valid for this
				// molecule.
				if ((h3coords != null) && !props.isValid(h3coords))
					h3coords = null;
			}
		} else
			hcounts = callLonePairCounter(umol);

		Map h3coordmap = (h3coords != null) ? h3coords.getMap(umol) : null;

		for (int i = 0; i < atoms.length; i++) {
			MolAtom a = (atoms[i]);
			int atno = a.getAtno();

			if (atno == hatno)
				continue;

			a.valenceCheck(); // needed before hcounts are accessed

			int count = hcounts[i];

			// Hydrogens are added only for a positive count; lone pair atoms always go on to the
			// branch below.
			if (!((hatno == 1 && count > 0) || (hatno == MolAtom.LP)))
				continue;

			if (two_or_three_dim) {
				double hblen = umol.getDesiredLength(atno, 1, 1); // H bondlength 

				if (dim == 2) {
					// partialClean positions these atoms later, so no coordinates are computed
					// here.
					if (hatno == 1 && partialCleanNeed) {
						for (int k = 1; k <= count; k++)
							addH(a, new MolAtom(1), umol);
					} else
						hydr2d(hatno, umol, a, count, hblen, ctab[i]);
				} else {
					// 3D input coordinates of H-s are added first, if 
					// available.
					//
					boolean restored = false;

					if (h3coordmap != null) {
						DPoint3[] p = (DPoint3[]) h3coordmap.get(a);

						// Stored points are used only if there are at least count of them;
						// otherwise positions are computed.
						if ((p != null) && (count <= p.length)) {
							hydr3d(umol, a, p, count);

							restored = true;
						}
					}

					if (!restored) {
						hydr3d(hatno, umol, a, count, hblen);
					}
				}
			} else {
				// Below 2D the atoms are added without coordinates.
				for (int j = 0; j < count; j++) {
					MolAtom H = new MolAtom(hatno);

					addH(a, H, umol);
				}
			}

			// Zeroed so the hydrogens just added are not also counted as implicit.
			if (hatno == 1)
				a.setImplicitHcount(0);

			a.valenceCheck();
		}
	}

	private static int[] callLonePairCounter(MoleculeGraph mol) {
		CallbackIface mod = (CallbackIface) MarvinModule.load(
				"LonePairCounter", null);

		if (mod != null) {
			int[] counts = (int[]) mod.callback("getLonePairCount", mol);

			return counts;
		}

		return null;
	}

	/**
	 * Connects the new atom to the given atom and adds both to the graph.
	 * @param a the atom to connect to
	 * @param H the new atom
	 * @param molg the molecule graph
	 */
	private static void addH(MolAtom a, MolAtom H, MoleculeGraph molg) {
		MolBond b = new MolBond(a, H);
		// If working on a selection molecule then the atoms also must be 
		// added to the other compounds of the model.
		if (molg instanceof SelectionMolecule){
			// In a selection the new atom and bond also go to the atom's parent graph when that is
			// another graph; the atom then joins the smallest Sgroup containing a.
			MoleculeGraph pmol = (MoleculeGraph) a.getParent();
			if (pmol!=molg){
				pmol.add(H);
				pmol.add(b);
			}
		}
		molg.add(H);			
		molg.add(b);
		Molecule mol = getMolecule(molg, a);

		if (mol != null) {
			Sgroup sg = mol.findSmallestSgroupContaining(a);

			if (sg != null)
				mol.setSgroupParent(H, sg, true);
		}
	}
	
	/*
	 * Returns m if it is a Molecule, otherwise the first Molecule parent of
	 * its atoms, or null.
	 */
	private static Molecule getMolecule(MoleculeGraph m){
		if (m instanceof Molecule) return (Molecule) m;
		for(int i=0;i<m.getAtomCount();i++){
			MolAtom a=m.getAtom(i);
			if (a.getParent() instanceof Molecule)
			return (Molecule) a.getParent();
		}
		return null;
	}
	/*
	 * Returns m if it is a Molecule, otherwise the parent of a if that is a
	 * Molecule, or null.
	 */
	private static Molecule getMolecule(MoleculeGraph m,MolAtom a){
		if (m instanceof Molecule) return (Molecule) m;
		if (a.getParent() instanceof Molecule)
		return (Molecule) a.getParent();
		
		return null;
	}

	/**
	 * Converts explicit hydrogens to implicit ones.
	 *
	 * @param rmAtoms the atoms to check, or null for all atoms
	 * @param f flags passed to isImplicitizableH
	 */
	private static boolean implicitizeHydrogens(MoleculeGraph mol,
	                                            MolAtom[] rmAtoms, int f) {
		// Get the graph union.
		MoleculeGraph umol = mol.getGraphUnion();
		MolAtom[] allatoms = umol.getAtomArray();
		MPropertyContainer molprops = mol.properties();
		Map hcoord3dMap=null;
		
		MHCoords3DProp oldhcoord3dprop = (MHCoords3DProp) molprops.get(
				"mrv_H_3d_coordinates");

		if ((oldhcoord3dprop != null) && molprops.isValid(oldhcoord3dprop)){
			// Start from the already stored H coordinates.
			hcoord3dMap = oldhcoord3dprop.getMap(umol);
		}

		int[] parities = new int[allatoms.length];
		MolBond[] removedWedge = new MolBond[allatoms.length];
		MolAtom[] removedNode = new MolAtom[allatoms.length];

		for (int i = 0; i < allatoms.length; i++)
			parities[i] = umol.getParity(i);

		int removed = 0;
		int removeFlags = -3;
		int dim = mol.getDim();
		ArrayList hcoords = (dim == 3) ? new ArrayList() : null;
		if(rmAtoms==null) rmAtoms=allatoms;

		// Walking backwards keeps the indices of atoms not yet visited valid while atoms are
		// removed.
		for (int j = rmAtoms.length - 1; j >= 0; j--) {
			MolAtom h = rmAtoms[j];

			if (!h.isImplicitizableH(f))
				continue;

			// When rmAtoms is the full atom array, j is already the atom's index.
			int i=(rmAtoms!=allatoms)?umol.indexOf(h):j; // if all hydrogens have to be removed we can avoid the searching
			removedNode[i] = h;

			if (h.getBondCount() == 0)
				removeNode(umol,i,removeFlags);
			else {
				MolAtom a2 = (MolAtom) h.getLigand(0);
				MolBond bond = h.getBond(0);
				removedWedge[i] = bond;

				MolAtom a1 = null, a4 = null;
				MolBond otherBond = null;
				int stereo2 = 0;

				if (a2.getEdgeCount() == 3) {
					// Update the stereo flags of a neighbouring bond whose
					// reference atom is the removed H.
					//
					for (int k = 0; (k < a2.getEdgeCount()) && (otherBond == null);
					     k++) {
						MolBond b = a2.getBond(k);

						if (b != bond) {
							// If the removed H was a reference atom of the neighbouring bond's
							// stereo flags, XOR 0x60 swaps 32 and 64 so the flags now describe the
							// other ligand.
							stereo2 = b.getFlags() & 0xe0;

							int x = stereo2 & 0x60;
							MolAtom a3 = b.getOtherAtom(a2);

							if (((x == 64) || (x == 32)) &&
							    (a3.getEdgeCount() >= 2)) {
								otherBond = b;
								a1 = b.getCTAtom1();
								a4 = b.getCTAtom4();

								if ((a1 == h) || (a4 == h)) {
									stereo2 = stereo2 ^ 0x60;

									otherBond.setStereo2Flags(a1, a4, stereo2);
								}
							}
						}
					}
				}

				// Pairs of (heavy atom, removed H), kept to store H positions in 3D.
				if (hcoords != null) {
					hcoords.add(a2);
					hcoords.add(h);
				}

				// The heavy atom gains one implicit H, and its valence error flag is kept as it
				// was before the removal.
				int oldh = a2.getImplicitHcount();
				boolean oldvalerr = a2.hasValenceError();

				removeNode(umol,i,removeFlags);
				a2.setImplicitHcount(oldh + 1);
				a2.setValenceError(oldvalerr);
			}

			removed++;
		}

		// Parities of the remaining atoms, in their original order.
		int[] p = new int[allatoms.length - removed];

		for (int i = 0, n = 0; i < allatoms.length; i++)
			if (removedNode[i] == null)
				p[n++] = parities[i];

		boolean ret = true;

		if (umol.getDim() < 3) {
			if (!umol.setParity(p)) {
				// Take back removed H-s.
				//
				for (int i = 0; i < allatoms.length; i++) {
					MolAtom a = removedNode[i];

					if (a != null)
						umol.add(removedNode[i]);

					MolBond b = removedWedge[i];

					if (b != null)
						umol.add(b);
				}

				ret = false;
			}
		}

		// Each removed H location is appended to the heavy atom's array, e.g. one stored point
		// plus one new removal gives an array of two.
		if (hcoords != null && hcoords.size()!=0) {
			if (hcoord3dMap == null)
				hcoord3dMap = new HashMap();

			for (int i = 0; i < hcoords.size(); i += 2) {
				MolAtom a = (MolAtom) hcoords.get(i);
				MolAtom h = (MolAtom) hcoords.get(i + 1);
				Object o = hcoord3dMap.get(a);
				DPoint3[] harr;

				if (o == null) {
					harr = new DPoint3[1];
					harr[0] = h.getLocation();
				} else {
					DPoint3[] harr0 = (DPoint3[]) o;
					harr = new DPoint3[harr0.length + 1];
					System.arraycopy(harr0, 0, harr, 0, harr0.length);
					harr[harr0.length] = h.getLocation();
				}

				hcoord3dMap.put(a, harr);
			}
			
			// Store the 3D coordinates of the removed H-s.
			MHCoords3DProp hcoordsprop= new MHCoords3DProp(hcoord3dMap,umol);
			molprops.set(
					"mrv_H_3d_coordinates",hcoordsprop);
		}
		return ret;
	}
	
	private static void removeNode(MoleculeGraph mol, int i, int rmflags){
		if (mol instanceof SelectionMolecule){
			MolAtom a= mol.getAtom(i);
			MoleculeGraph pmol=(MoleculeGraph) a.getParent();
			// In a selection the bonds are detached from the selection first, then the atom is
			// removed from its parent graph and from the selection.
			for(int j =a.getEdgeCount()-1;j>=0;j--) mol.removeEdge(a.getEdge(j));
			pmol.removeNode(a,rmflags);
		}
		mol.removeNode(i,rmflags);
	}

	private void removeFrom(MoleculeGraph mol, int hatno) {
		// Get the graph union.
		MoleculeGraph umol = mol.getGraphUnion();
		int[][] ctab = null;

		if (hatno == MolAtom.LP)
			ctab = umol.getCtab();

		MolAtom[] atoms = umol.getAtomArray();
		int[] parities = new int[atoms.length];
		MolBond[] removedWedge = new MolBond[atoms.length];
		MolAtom[] removedNode = new MolAtom[atoms.length];

		for (int i = 0; i < atoms.length; i++) {
			parities[i] = umol.getParity(i);

			int p = parities[i] & PARITY_EITHER;

			// For lone pair removal the parity is rechecked with lone pair neighbours ranked last
			// (Integer.MAX_VALUE); if the permutation sign changes, the two parity bits are
			// swapped.
			if ((hatno == MolAtom.LP) && (p != PARITY_EITHER) && (ctab[i].length == 4)) {
				int[] an = ctab[i];
				int[] man = new int[an.length];

				for (int j = 0; j < an.length; j++) {
					if (atoms[an[j]].getAtno() == MolAtom.LP)
						man[j] = Integer.MAX_VALUE;
					else
						man[j] = an[j];
				}

				int sign1 = MolAtom.paritySign(an[0], an[1], an[2], an[3]);
				int sign2 = MolAtom.paritySign(man[0], man[1], man[2], man[3]);

				if (sign1 != sign2)
					p ^= PARITY_EITHER;

				// Keeps all other bits and replaces the two parity bits with p.
				parities[i] = (parities[i] | PARITY_EITHER) & p;
			}
		}

		int removed = 0;
		Vector tocheck = null;

		for (int i = atoms.length - 1; i >= 0; i--) {
			MolAtom h = atoms[i];

			if (h.getAtno() != hatno)
				continue;

			for (int j = 0; j < h.getEdgeCount(); j++) {
				MolAtom a = (MolAtom) h.getLigand(j);

				if (a.getAtno() != hatno) {
					if (tocheck == null)
						tocheck = new Vector(h.getEdgeCount());

					// Neighbours that remain get their valence checked after the removal.
					tocheck.add(a);
				}
			}

			removedNode[i] = h;

			if (h.getEdgeCount() > 0) {
				MolAtom a = (MolAtom) h.getLigand(0);
				removedWedge[i] = h.getBond(0);
				int oldh = a.getImplicitHcount();

				removeH(h,mol);
				// The implicit count changes only when hydrogens are removed, not lone pairs.
				if (hatno==1)
				a.setImplicitHcount(oldh + 1);
			}
			else
				removeH(h,mol);
			removed++;
		}

		if (tocheck != null)
			mol.valenceCheck(tocheck);

		int[] p = new int[atoms.length - removed];

		for (int i = 0, n = 0; i < atoms.length; i++)
			if (removedNode[i] == null)
				p[n++] = parities[i];

		if (umol.getDim() < 3) {
			if (!umol.setParity(p)) {
				// Take back removed H-s.
				//
				for (int i = 0; i < atoms.length; i++) {
					MolAtom a = removedNode[i];

					if (a != null)
						umol.add(removedNode[i]);

					MolBond b = removedWedge[i];

					if (b != null)
						umol.add(b);
				}
			}
		}
	}
	/*
	 * Removes the atom from the molecule graph.
	 * If the graph is a selection molecule, the atom is removed from its
	 * parent as well.
	 */
	private static void removeH(MolAtom h,MoleculeGraph mol){
		if (mol instanceof SelectionMolecule){
			MoleculeGraph pmol=(MoleculeGraph) h.getParent();
			pmol.removeNode(h);			
		}
		mol.removeNode(h);
	}

	/**
	 * Build H-s around an atom with hcount hydrogens with 2D coordinates.
	 */
	private static void hydr2d(int hatno, MoleculeGraph mol, MolAtom a,
	                           int hcount, double hblen, int[] ligands) {
		double[] angles = AtomBranchCoords.branchAngles2d(a, hcount);
		double phi0 = angles[0];
		double dphi = angles[1];

		for (int k = 1; k <= hcount; k++) {
			// k starts at 1, so the first atom is placed at phi0 + dphi.
			double phi = phi0 + (k * dphi);
			double x = a.getX() + (hblen * Math.cos(phi));
			double y = a.getY() + (hblen * Math.sin(phi));
			double z = a.getZ();
			MolAtom H = new MolAtom(hatno, x, y, z);

			addH(a, H, mol);
		}
	}

	/**
	 * Build H-s around an atom with hcount hydrogens with 3D coordinates.
	 * At most 4 bonds are allowed on the atom.
	 * @param hatno the atomic number of the added atoms
	 * @param mol the molecule graph
	 * @param a  the parent atom
	 * @param hcount the number of atoms to add
	 * @param hblen the bond length
	 */
	public static void hydr3d(int hatno, MoleculeGraph mol, MolAtom a,
	                           int hcount, double hblen) {
		int nb = a.getEdgeCount();
		// Capped at four bonds in total, e.g. 3 bonds with 2 requested gives 1; returns when no
		// room is left.
		if (nb + hcount > 4) hcount= 4 - nb;

		if (hcount < 1) return;

		DPoint3[] X;
		if ((nb == 1) && (hcount == 1))
			X = AtomBranchCoords.branchCoords3d(a, 3, hblen);
		else
			X = AtomBranchCoords.branchCoords3d(a, hcount, hblen);
		for (int i = 0; i < hcount; ++i) {
			MolAtom H = new MolAtom(hatno, X[i].x, X[i].y, X[i].z);
			addH(a, H, mol);
		}
	}

	/**
	 * Build H-s around an atom with hcount hydrogens with 3D coordinates.
	 */
	private static void hydr3d(MoleculeGraph mol, MolAtom a, DPoint3[] points,
	                           int hcount) {
		// Reuse the points computed earlier.
		//
		for (int i = 0; i < hcount; i++) {
			DPoint3 p = points[i];
			MolAtom H = new MolAtom(1, p.x, p.y, p.z);

			addH(a, H, mol);
		}
	}

	/**
	 * Lifts ligand z by 1 for bond stereo 8 and lowers it by 1 for 16, then returns the triple
	 * product (A x B) . C; its sign gives the orientation of the three ligands.
	 */
	private static double rotation(MolAtom o, int[] an, double zx, double zy,
	                               double zz, MoleculeGraph m) {
		// vectors from the center to the ligand atoms an[]

		double ax = m.getAtom(an[0]).getX() - zx;
		double ay = m.getAtom(an[0]).getY() - zy;
		double az = 0;
		double bx = m.getAtom(an[1]).getX() - zx;
		double by = m.getAtom(an[1]).getY() - zy;
		double bz = 0;
		double cx = m.getAtom(an[2]).getX() - zx;
		double cy = m.getAtom(an[2]).getY() - zy;
		double cz = 0;
		int f = o.getBond(0).getStereo1(o);
		az = -zz;

		if (f != 0) {
			if (f == 8)
				az += 1;
			else if (f == 16)
				az -= 1;
		}

		f = o.getBond(1).getStereo1(o);
		bz = -zz;

		if (f != 0) {
			if (f == 8)
				bz += 1;
			else if (f == 16)
				bz -= 1;
		}

		f = o.getBond(2).getStereo1(o);
		cz = -zz;

		if (f != 0) {
			if (f == 8)
				cz += 1;
			else if (f == 16)
				cz -= 1;
		}

		//calculate the cross-product AB = A x  B 
		double ab_x = ay * bz - az * by;
		double ab_y = az * bx - ax * bz;
		double ab_z = ax * by - ay * bx;

		//calculate the triple vector product T=AB*C 
		return ((ab_x * cx) + (ab_y * cy) + (ab_z * cz));
	}
}
