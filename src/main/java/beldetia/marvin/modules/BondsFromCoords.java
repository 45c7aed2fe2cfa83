package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * A callback class to instantiate the bond deducing utility used in various
 * places in Marvin.
 */
public class BondsFromCoords implements CallbackIface {
	/**
	 * Bond limit per atomic number. Integer.MAX_VALUE means no limit.
	 */
	private int[] maxBonds;
	private double bondFudge;
	private int xyzBonds;

	public BondsFromCoords() {
	}

	/**
	 * Used by calc when no limit table is given, so every element is unlimited.
	 */
	private static int[] maxBonds0 = new int[256];
	static {
		for(int i=0; i<maxBonds0.length; i++) {
			maxBonds0[i] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Initializes a brand new parser for reading a new input source.
	 */
	public void initParser() {
		maxBonds = new int[256];
		for(int i=0; i<maxBonds.length; i++) maxBonds[i] = Integer.MAX_VALUE;
		// The default lets bonds be up to 12% longer than the desired length.
		bondFudge = 1.12;
		xyzBonds = 0;
	}

	/**
	 * Parses a bond deduction option starting at position <code>i</code>
	 * of the option string: "b" turns on bond order deduction, "f" followed
	 * by a number sets the length tolerance factor, and an element symbol
	 * followed by a number limits the bond count of that element.
	 * Returns the index following the parsed option, or <code>i</code>
	 * if the character is not recognized.
	 */
	public int parseOption(String opts,int i) {
		// Requires i < opts.length().
		char c = opts.charAt(i);
		if(c=='b') { xyzBonds = 1; i++; }
		else if(c=='f') {
			int j;
			for(j=i+1; j<opts.length(); j++) {
				c = opts.charAt(j);
				// Dots are accepted anywhere. A value that still fails to parse leaves the
				// previous factor unchanged.
				if(c=='.') continue;
				if(c<'0' || c>'9') break;
			}
			if(j>i+1) {
				try {
					String s = opts.substring(i+1,j);
					bondFudge = Double.valueOf(s).doubleValue();
				} catch(NumberFormatException ex) {
				}
				// With the i++ below this returns j. An "f" with no digits consumes only itself.
				i = j-1;
			}
			i++;
		} else if(c>='A' && c<='Z' && i<opts.length()-1) {
			// optional per-element bond limit, e.g. "O2" allows at most
			// 2 bonds on oxygen atoms
			int j, max;
			// Stops one short of the end, so at least one character is left for the count.
			for(j=i; j<opts.length()-1; j++) {
				c = opts.charAt(j);
				if(c<'a' || c>'z') {
					if(c<'A' || c>'Z') break;
				}
			}
			if(j>i) {
				String s = opts.substring(i,j);
				int atno = MolAtom.numOf(s);
				// For an unknown symbol only its first character is consumed.
				if(atno>0) {
					for(i=j,max=0; j<opts.length(); j++) {
						c = opts.charAt(j);
						if(c<'0' || c>'9') break;
						max = 10*max+(c-'0');
					}
					// The limit is set only when at least one digit follows the symbol.
					if(j>i) maxBonds[atno] = max;
					i = j-1;
				}
			}
			i++;
		}
		return i;
	}

	/**
	 * Returns whether bond order deduction was requested in the
	 * "import options".
	 */
	public boolean getFixBonds() {
		return xyzBonds != 0;
	}

	/**
	 * Uses the settings from initParser and parseOption.
	 */
	public void calc(Molecule mol) {
		calc(mol,bondFudge,xyzBonds,maxBonds);
	}

	/**
	 * args holds: [0] a Molecule or Molecule[], [1] a Double factor, [2] an Integer mode and [3]
	 * an int[] limit table or null. Always returns null.
	 */
	public Object callback(String method,Object arg) {
		Object[] args = (Object[])arg;
		double bondFudge = ((Double)args[1]).doubleValue();
		int xyzBonds = ((Integer)args[2]).intValue();
		int[] maxBonds = (int[])args[3];
		if(args[0] instanceof Molecule[]) {
			Molecule[] mols = (Molecule[])args[0];
			if(mols!=null) {
				for(int i=0; i<mols.length; i++) {
					calc(mols[i],bondFudge,xyzBonds,maxBonds);
				}
			}
		} else {
			Molecule mol = (Molecule)args[0];
			if(mol!=null) calc(mol,bondFudge,xyzBonds,maxBonds);
		}
		return null;
	}

	/**
	 *	Perform automatic bond deduction from coordinates.
	 *
	 *	@param	mol			the molecule affected
	 *	@param	bondFudge	tolerance factor, 1.1 means that it is 10% longer than
	 *						the desired bond length
	 *	@param	xyzBonds	0 to make bonds of unknown order, positive to deduce
	 *						bond orders, charges and implicit hydrogens
	 *	@param	maxBonds	If specified, certain upper limits for various elements
	 *						to bond, useful for empirical compounds
	 */
	public static void calc(Molecule mol, double bondFudge, int xyzBonds, int[] maxBonds) {
		if(maxBonds==null) maxBonds = maxBonds0;

		DPoint3 minPt = new DPoint3(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
		DPoint3 maxPt = new DPoint3(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);

		int na = mol.getAtomCount();
		int[] cellIx = new int[na];
		int[] cellIy = new int[na];
		int[] cellIz = new int[na];
		// Each atom is compared only with atoms in its own and adjacent cells, not with every
		// atom.
		Vector[][][] vv = createCells(mol,cellIx,cellIy,cellIz);

		for(int i=0; i<na; i++) {
			MolAtom a0 = mol.getAtom(i);
			int ix = cellIx[i];
			int iy = cellIy[i];
			int iz = cellIz[i];
			int minjx = (ix>0) ? (ix-1) : 0;
			int minjy = (iy>0) ? (iy-1) : 0;
			int minjz = (iz>0) ? (iz-1) : 0;
			int maxjx = (ix<vv.length-1) ? (ix+1) : (vv.length-1);
			int maxjy = (iy<vv[0].length-1) ? (iy+1) : (vv[0].length-1);
			int maxjz = (iz<vv[0][0].length-1) ? (iz+1) : (vv[0][0].length-1);
			for(int jx=minjx; jx<=maxjx; jx++) {
				for(int jy=minjy; jy<=maxjy; jy++) {
					for(int jz=minjz; jz<=maxjz; jz++) {
						Vector v = vv[jx][jy][jz];
						if(v==null) continue;
						// Indexes are added to cells in increasing order, so walking backwards and
						// stopping at k<=i tests each pair once.
						for(int j=v.size()-1; j>=0; j--) {
							int k = ((Integer)v.elementAt(j)).intValue();
							if(k<=i) break;
							MolAtom a = mol.getAtom(k);
							tryToBond(mol,a0,a,bondFudge,xyzBonds);
						}
					}
				}
			}
		}

		// Limits are applied only after every candidate bond exists, so the longest bonds can be
		// chosen for removal.
		fixBondMax(mol,maxBonds);

		// repeat some calculations that the caller might expect
		if(xyzBonds==0) {
			for(int i=0; i<na; i++) {
				MolAtom a = mol.getAtom(i);
				a.setCharge(0);
				a.setImplicitHcount(0);
			}
			mol.setProperty("anyBondsFromCoords","true");
		} else if(xyzBonds>0) {
			fixIonCharges(mol);
			mol.valenceCheck();
			fixBondTypes(mol);
			mol.setProperty("anyBondsFromCoords",null);
		}
	}

	/**
	 * Split the bounding box of the molecule into a grid of cells.
	 * The dimensions are set in such a way that we get 5 A cubes
	 * (at least).
     */
	private static Vector[][][] createCells(MoleculeGraph m, int[] cellIx, int[] cellIy, int[] cellIz) {
		int na = m.getAtomCount();
		double minx=Double.MAX_VALUE, miny=Double.MAX_VALUE, minz=Double.MAX_VALUE;
		double maxx=-Double.MAX_VALUE, maxy=-Double.MAX_VALUE, maxz=-Double.MAX_VALUE;

		// determine bounding box
		for(int i=0; i<na; i++) {
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();
			if(x<minx) minx = x;
			if(y<miny) miny = y;
			if(z<minz) minz = z;
			if(x>maxx) maxx = x;
			if(y>maxy) maxy = y;
			if(z>maxz) maxz = z;
		}

		// establish a suitable grid size
		double wx = maxx-minx;
		double wy = maxy-miny;
		double wz = maxz-minz;
		// Cell edge is the cube root of the volume per atom. For example, a 10x10x10 box with 8
		// atoms gives d=5 and 2 cells per axis. A flat molecule gives a product of 0.
		double d = Math.pow((wx*wy*wz)/na,1.0/3);
		if(d<5) d = 5.0;	// prevent division by zero below

		int nx = (int)(wx/d+0.5);
		int ny = (int)(wy/d+0.5);
		int nz = (int)(wz/d+0.5);
		if(nx==0) nx=1;
		if(ny==0) ny=1;
		if(nz==0) nz=1;
		Vector[][][] vv = new Vector[nx][ny][nz];

		// Widening keeps the largest coordinate at index n-1 instead of n.
		wx += 0.001;
		wy += 0.001;
		wz += 0.001;
		for(int i=0; i<na; i++) {
			MolAtom a = m.getAtom(i);
			int ix = (int)(nx*(a.getX()-minx)/wx);
			int iy = (int)(ny*(a.getY()-miny)/wy);
			int iz = (int)(nz*(a.getZ()-minz)/wz);
			Vector v = vv[ix][iy][iz];
			if(v==null) vv[ix][iy][iz] = v = new Vector();
			v.addElement(new Integer(i));
			cellIx[i] = ix;
			cellIy[i] = iy;
			cellIz[i] = iz;
		}
		return vv;
	}

	private static void tryToBond(MoleculeGraph m, MolAtom a0, MolAtom a,
			double bondFudge, int xyzBonds
	) {
		double x = a.getX()-a0.getX();
		double y = a.getY()-a0.getY();
		double z = a.getZ()-a0.getZ();
		double rsq = x*x+y*y+z*z;
		double d = m.getDesiredLength(a0.getAtno(),a.getAtno(),1);
		d *= bondFudge;
		// Squared distances are compared, so no square root is needed.
		if(rsq<d*d) {
			MolBond b = new MolBond(a0,a);
			int type;
			if(xyzBonds==0) type = 0;
			else type = b.calcOrderFromLength();
			b.setFlags(type);
			m.add(b);
		}
	}

	private static void fixBondMax(Molecule mol, int[] maxBonds) {
		for(int i=0; i<mol.getNodeCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			int a = atom.getAtno();
			int nb = atom.getBondCount();
			int max = maxBonds[a];
			// At exactly the limit no bond is removed, but all are still set to single.
			if(nb>=max) {
				// we have more bonds than we can handle:
				// drop the relatively longest ones
				while(nb>max) {
					MolBond bmax = atom.getBond(0);
					// Length is measured relative to the desired length, so the longest bond is
					// judged by ratio, not by absolute distance.
					double lmax = bmax.getLength()/mol.getDesiredLength(bmax);
					for(int j=1; j<nb; j++) {
						MolBond b = atom.getBond(j);
						double l = b.getLength()/mol.getDesiredLength(b);
						if(l>lmax) { bmax=b; lmax=l; }
					}
					mol.removeEdge(bmax);
					nb--;
				}
				// in order to avoid lots of valence errors, set all bonds to single
				for(int j=0; j<nb; j++) {
					MolBond b = atom.getBond(j);
					b.setFlags(1);
				}
			}
		}
	}

	/**
	 * Even if  we don't know anything about the structure,
	 * charged atoms can still be guessed reliably.
	 */
	private static void fixIonCharges(Molecule mol) {
		for(int i=0; i<mol.getAtomCount(); i++) {
			MolAtom a = mol.getAtom(i);
			int Z = a.getAtno();
			// deduct charge only from single atoms
			// nothing can be said regarding spurious charges on C without hydrogens!
			if(a.getBondCount()==0 && Z!=6) {
				a.setCharge(MolAtom.ionChargeOf(Z));
			}
		}
	}

	/**
	 * Recalculates bond orders from the valences of atoms that have
	 * a valence error or implicit hydrogens.
	 */
	static void fixBondTypes(Molecule mol) {
		for(int i=0; i<mol.getNodeCount(); i++) {
			MolAtom a = mol.getAtom(i);
			if(a.hasValenceError() || a.getImplicitHcount()!=0) {
				for(int j=0; j<a.getBondCount(); j++) {
					MolBond b = a.getBond(j);
					// First only triple bonds are recalculated. The condition is then tested again
					// before every bond is recalculated.
					if(b.getType()==MolBond.TRIPLE) {
						int t = b.calcOrderFromValence();
						b.setType(t);
					}
				}
			}
			if(a.hasValenceError() || a.getImplicitHcount()!=0) {
				for(int j=0; j<a.getBondCount(); j++) {
					MolBond b = a.getBond(j);
					int t = b.calcOrderFromValence();
					b.setType(t);
				}
			}
			fixNplusCH(a);
		}
	}

	/**
	 *	Checks whether this atom represents N+ surrounded by a carbon with
	 *	one hydrogen. If so, then this C will steal one electron from N, i.e.
	 *	the NC bond becomes a double bond.
	 */
	private static void fixNplusCH(MolAtom a) {
		// make an explicit N+ double bond if it has just a H inside
		int chg = a.getCharge();
		// negOxOf is consulted only for atomic numbers 0..115; any other value counts as 0.
		int negox = (a.getAtno()>=0 && a.getAtno()<116) ? MolAtom.negOxOf(a.getAtno()) : 0;
		// With negox 0 the sign is flipped, so chg==1 then matches a charge of -1.
		if(negox==0) chg = -chg;
		if(chg==1) {
			for(int j=0; j<a.getBondCount(); j++) {
				MolBond b = a.getBond(j);
				MolAtom aa = b.getOtherAtom(a);
				// chg is 1 here, so a single bond to a neighbour with one implicit hydrogen
				// qualifies. Only the first such bond is changed.
				if(b.getType()==MolBond.SINGLE && aa.getImplicitHcount()==chg) {
					b.setType(2);
					a.setCharge(0);
					break;
				}
			}
		}
	}
}
