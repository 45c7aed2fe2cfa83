package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

/**
 * <p>
 *
 *	Iterators that can work on Molecule, and on StaticMolecule or equivalent molecule representation
 *  (used in visualization).

 * </p>
 *
 */
public class MoleculeIterators {

	/**
	 * <p>
	 * 
	 *	The Molecule protocol:
	 *	- the atom and bond iterators
	 *	- the atom properties and atom/bond counts
 	 * </p>
	 */
	public interface MoleculeInterface {

		public AtomIteratorInterface getAtomIterator(boolean includeH);
		public BondIteratorInterface getBondIterator(boolean includeH);

		public AtomPropertyInterface getAtomProperty();
		public int getAtomCount(boolean includeH);
		public int getBondCount(boolean includeH);
	}

	public interface AtomPropertyInterface {
		public void setMolecule(Object object);
		public int getType(int atomId);
		public String getLabel(int atomId);
		public float getCharge(int atomId);
		public float getBFactor(int atomId);
		public float getPartialAtomCharge(int atomId) throws Exception;
		public int getResidueTypeId(int atomId);
		public int getSecondaryStructureType(int atomId);
		public float getX(int atomId);
		public float getY(int atomId);
		public float getZ(int atomId);
	}

	/**
	 * <p>
	 *	
	 *	The molecule protocol :) 
	 *	iterators etc.
	 * 
	 * </p>
	 */

	  public interface AtomIteratorInterface {

		  // definitions
		  static final int SECONDARY_NONE = 0;

		  //
		  public int getModelCount();
		  public void setModel(int modelSerialNumber);
		  public void reset();

		  // next
		  public boolean hasNext();
		  public int next();
		  public int current();

		  // count
		  public int getCount();
		  public int getCurrentAtomId();
		  public int getMaxIndex();

		  // atom information
		  public int getAtomType();
		  public int getNeighborCount();

		  // residue information
		  public String getResidueAtomLabel();
		  public boolean sameResidue(int atomId1, int atomId2);
		  public int getSecondaryStructureType();

		  // coords
		  public void getCoords(float [] xyz);
		  public float getX();
		  public float getY();
		  public float getZ();
	  }

	  public interface BondIteratorInterface {

		  // access
		  static final int NEIGHBOR = 0;
		  static final int ATOM1 = 1;
		  static final int ATOM2 = 2;

		  public int getModelCount();
		  public void setModel(int modelSerialNumber);
		  public void reset();

		  // next
		  public boolean hasNext();
		  public void next();

		  // count
		  public int getCount();

		  // atom information
		  public int getAtomType(int whichAtom);
		  public float getX(int whichAtom);
		  public float getY(int whichAtom);
		  public float getZ(int whichAtom);
		  public int getBondType();

		  // residue information
		  public int getResidueType(int whichAtom);
		  public boolean sameResidue(int alphaCarbonAtomId, int whichAtom);
		  public int getSecondaryStructureType(int whichAtom);


		  public int getAtomIndex(int whichAtom);
	  }

    /**
     * Counts atoms with atomic number 111, which the iterators treat as lone pairs and skip along
     * with hydrogens.
     */
    static private int countLonePairs(Molecule mol){
        int lonePairCount = 0;
        for(int i=0; i < mol.getAtomCount(); i++){
            lonePairCount +=  mol.getAtom(i).getAtno()==MolAtom.LP? 1:0;
        }
        return lonePairCount;
    }

    static private int countLonePairs(StaticMolecule mol){
        int lonePairCount = 0;
        for(int i=0; i < mol.getAtomCount(); i++){
            lonePairCount +=  mol.getAtomType(i)==111? 1:0;
        }
        return lonePairCount;
    }

    /**
     * Counts atoms of type 1 (hydrogen) for getCount of the static iterators.
     */
    static private int countH(StaticMolecule mol){
        int hCount = 0;
        for(int i=0; i < mol.getAtomCount(); i++){
            hCount +=  mol.getAtomType(i)==1? 1:0;
        }
        return hCount;
    }

	/**
	 * Walks atom indices of a Molecule, optionally skipping hydrogens and lone pairs. Call
	 * setMolecule before any other method, because mol starts null.
	 */
	public class MoleculeAtomIterator implements AtomIteratorInterface {

		protected Molecule mol = null;
		protected int currentAtom = -1;
        protected boolean includeH = true;
        private int lonePairCount=0;

		/**
		 * Default constructor
		 */
		public MoleculeAtomIterator(){
			this.currentAtom = -1;
		}

		/**
		 * Set the molecule
		 * @param mol
		 */
		public void setMolecule(Molecule mol, boolean includeH){
			this.mol = mol;
            this.includeH = includeH;
			this.currentAtom = 0;
            // Lone pairs are counted once here; if the molecule changes later, call setMolecule
            // again or getCount goes stale.
            this.lonePairCount = countLonePairs(mol);
		}

        /**
        * Set the molecule
        * @param mol
        */
        public void setMolecule(Molecule mol){
            this.mol = mol;
            this.currentAtom = 0;
            this.lonePairCount = countLonePairs(mol);
        }

		public void setIncludeH(boolean includeH){
			this.includeH = includeH;
		}

		// Mol model methods
		public int getModelCount(){
			return 1;
		}

		public void setModel(int modelSerialNumber){
			// No type specific molecule model support in MolAtomIterator
		}

		// Atom iterator methods
		public void reset() {
			this.currentAtom = 0;
		}

		public boolean hasNext() {
            if(includeH){
                return currentAtom < mol.getAtomCount();
            }else{
                // Without hydrogens this only scans ahead for a heavy atom; it does not move
                // currentAtom, so next() still has to skip hydrogens and lone pairs itself.
                for(int i = currentAtom; i < mol.getAtomCount(); i++){
                    int a = mol.getAtom(i).getAtno();
                    // Atomic number 1 is hydrogen, and 111 is the number this class counts as a
                    // lone pair; both are skipped when hydrogens are excluded.
                    if(a!=1 && a!=111){
                        return true;
                    }
                }
                return false;
            }
		}

		public int next() {
			if (includeH) {
				return currentAtom++;
			}else {
                // Starts by stepping past the current index, so after reset() to 0 the first call
                // returns the first heavy atom after index 0, never index 0 itself; next() returns
                // -1 once the atoms are used up.
                currentAtom++;
				while(currentAtom < mol.getAtomCount()) {
					int a = mol.getAtom(currentAtom).getAtno();
					if (a!=1 && a!=111) {
						return currentAtom;
					}
                    currentAtom++;
				}
				return -1;
			}
		}

		public int current() {
			return currentAtom;
		}

		public int getCount(){
			// Without hydrogens the count is total atoms minus explicit hydrogens minus lone
			// pairs, e.g. 12 atoms, 5 explicit H and 1 lone pair give 6.
			return (includeH)?mol.getAtomCount():mol.getAtomCount()-mol.getExplicitHcount() - lonePairCount;
		}

		public int getCurrentAtomId() {
			return currentAtom;
		}


		public int getMaxIndex() {
			return mol.getAtomCount();
		}

		public int getAtomType() {
			return mol.getAtom(currentAtom).getAtno();
		}

		public int getNeighborCount() {
			return mol.getAtom(currentAtom).getBondCount();
		}

		public String getResidueAtomLabel() {
			String l = mol.getAtom(currentAtom).getAliasstr();
			if(l != null)
			{
				return l;
			}			
			return PeriodicSystem.getSymbol(mol.getAtom(currentAtom).getAtno());
		}

		public int getSecondaryStructureType() {
			return AtomIteratorInterface.SECONDARY_NONE;
		}

		public boolean sameResidue(int atomId1, int atomId2) {
			 return true; // No residue information in molecule iterators
		}


		public void getCoords(float[] xyz) {
			MolAtom a = mol.getAtom(currentAtom);
			xyz[0] = (float) a.getX();
			xyz[1] = (float) a.getY();
			xyz[2] = (float) a.getZ();
		}

		public float getX() {
			return (float) mol.getAtom(currentAtom).getX();
		}

		public float getY() {
			return (float) mol.getAtom(currentAtom).getY();
		}

		public float getZ() {
			return (float) mol.getAtom(currentAtom).getZ();
		}
	}

	/**
	 * Walks the bonds of a Molecule in bond-index order. Call reset() before reading, because
	 * init() leaves current at -1 and end() is then true.
	 */
	public class MoleculeBondIterator implements BondIteratorInterface {

		protected Molecule mol = null;
		protected boolean includeH = false;
        private int lonePairCount=0;
        // iterator fields
		protected int current = -1;
		protected int next = -1;
		protected int last = 0;
		private int neighbour = -1;
		private int atom1 = -1;
		private int atom2 = -1;

		public void setMolecule(Molecule mol, boolean includeH){
			this.mol = mol;
			this.includeH = includeH;

			// iterators
			init();
		}

		public void setMolecule(Molecule mol){
			this.mol = mol;
			// iterators
			init();
		}

		public void setIncludeH(boolean includeH){
			this.includeH = includeH;
		}

		// Mol model methods
		public int getModelCount(){
			return 1;
		}

		public void setModel(int modelSerialNumber){
			// No type specific molecule model support in MolBondIterator
		}

		// Bond iterator methods
		public void reset() {
			// init() sets next to -1, so findNext() looks at bond 0 first.
			init();
			findNext();
			current = next;
		}

		public boolean end() {
			// current is -1 both before reset() and after findNext() runs past the last bond.
			return current == -1 || current == mol.getBondCount();
		}

		public boolean hasNext() {
			return !end();
		}

		public void next() {
			findNext();
			current = next;
		}

		public int getCount(){
			// Takes one bond off per explicit hydrogen and per lone pair, which holds only when
			// each of them has exactly one bond.
			return (includeH)?mol.getBondCount() : mol.getBondCount() - mol.getExplicitHcount() - lonePairCount;
		}

		public int getAtomType(int whichAtom) {
			return mol.getAtom((whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2).getAtno();
		}

		public float getX(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				// NEIGHBOR is the first atom, by index, bonded to either end of the current bond;
				// NaN means no such atom exists.
				return (!findNeighbour()) ? Float.NaN : (float) mol.getAtom(neighbour).getX();
			} else {
				return (float) mol.getAtom((whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2).getX();
			}
		}

		public float getY(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				return (!findNeighbour()) ? Float.NaN : (float) mol.getAtom(neighbour).getY();
			} else {
				return (float) mol.getAtom((whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2).getY();
			}
		}

		public float getZ(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				return (!findNeighbour()) ? Float.NaN : (float) mol.getAtom(neighbour).getZ();
			} else {
				return (float) mol.getAtom((whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2).getZ();
			}
		}

		public int getBondType() {
			return mol.getBond(current).getType();
		}

		///////////////////////////

		// residue information
		public int getResidueType(int whichAtom) {
			return AtomIteratorInterface.SECONDARY_NONE;
		}

		public int getSecondaryStructureType(int whichAtom) {
			return AtomIteratorInterface.SECONDARY_NONE;
		}

		public boolean sameResidue(int alphaCarbonAtomId, int whichAtom) {
			 return true; // No residue information in molecule iterators
		}

		/////////////////////////////

		public int getAtomIndex(int whichAtom) {
			return (whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2;
		}

		protected int getNeighborIndex() {
			findNeighbour();
			return neighbour;
		}

		private void init(){
			next = -1;
			current = -1;
			neighbour = -1;
			atom2 = -1;
			atom1 = -1;
			this.lonePairCount = countLonePairs(mol);
		}

		/**
		 * Moves next forward to the following bond that passes the hydrogen filter and caches its
		 * atom indices. On reaching the end it sets atom1, atom2 and current to -1 and returns
		 * false.
		 */
		private boolean findNext() {
			MolBond b;
			MolAtom a1, a2;
			int at1, at2;

			do {
				// Clears the cached neighbour, since it belongs to the previous bond.
				neighbour = -1;
				++next;
				if (next >= mol.getBondCount()) {
					atom1 = atom2 = current = -1;
					return false;
				}
				b = mol.getBond(next);
				a1 = b.getAtom1();
				a2 = b.getAtom2();
				atom1 = mol.indexOf(a1);
				atom2 = mol.indexOf(a2);
				if (includeH) {
					break;
				}
				at1 = a1.getAtno();
				at2 = a2.getAtno();
				if (at1 != 1 && at2 != 1 && at1 != 111 && at2 != 111) {
					break;
				}
			} while (true);

			return true;
		}

		/**
		 * Looks up the neighbour once per bond and caches it; -1 means it has not been looked up
		 * yet or none was found, so a bond without neighbours is scanned again on every call.
		 */
		private boolean findNeighbour() {
			if (neighbour != -1) {
				return true;
			}
			neighbour = 0;
			while (neighbour < mol.getAtomCount()) {
				if (neighbour != atom1 && neighbour != atom2)
					if (mol.getAtom(atom1).isBoundTo(mol.getAtom(neighbour)) || mol.getAtom(atom2).isBoundTo(mol.getAtom(neighbour))) {
						return true;
					}
				neighbour++;
			}
			neighbour = -1;
			return false;
		}
	}

	/**
	 *	A molecule atom iterator, including hydrogens.
	 *	It can be directly set on a static molecule arrays.
	 */

	public class StaticMoleculeAtomIterator implements AtomIteratorInterface {

		/**
		 * A StaticMolecule does not supply coordinates here; set the three coordinate arrays
		 * before calling getCoords or getX, getY or getZ.
		 */
		StaticMolecule smol = null;

		public float [] xCoords = null;
		public float [] yCoords = null;
		public float [] zCoords = null;

		protected int currentAtom = -1;
        protected boolean includeH = true;
        private int lonePairCount = 0;
        private int hCount=0;
		
		public StaticMoleculeAtomIterator() {
		}

		public void setMolecule(StaticMolecule smol){
			this.smol = smol;
            this.lonePairCount = countLonePairs(smol);
            this.hCount = countH(smol);
		}

		public void setMolecule(StaticMolecule smol, boolean enumH){
			this.smol = smol;
            this.includeH = enumH;
            this.lonePairCount = countLonePairs(smol);
            this.hCount = countH(smol);
		}

		public void setXCoords(float [] xCoords){
			this.xCoords = xCoords;
		}

		public void setYCoords(float [] yCoords){
			this.yCoords = yCoords;
		}

		public void setZCoords(float [] zCoords){
			this.zCoords = zCoords;
		}

		public void setIncludeH(boolean includeH){
			this.includeH = includeH;
		}

		// Mol model methods
		public int getModelCount(){
			// Returns 0 where the Molecule iterators return 1.
			return 0;
		}

		public void setModel(int modelSerialNumber) {
		}

		// Atom iterator methods
		public void reset() {
			this.currentAtom = 0;
		}

		public boolean hasNext() {
            if(includeH){
                return currentAtom < smol.getAtomCount();
            }else{
                for(int i = currentAtom; i < smol.getAtomCount(); i++){
                    int a = smol.getAtomType(i);
                    if(a!=1 && a!=111){
                        return true;
                    }
                }
                return false;
            }
		}

		public int next() {
			if (includeH) {
				return currentAtom++;
			}else {
				// The pre-increment skips the current index, the same way the Molecule iterator
				// does.
				while(++currentAtom < smol.getAtomCount()) {
					int a = smol.getAtomType(currentAtom);
					if (a!=1 && a!=111) {
						return currentAtom;
					}
				}
                return -1;
            }
		}

		public int current(){
			return currentAtom;
		}

		public int getCount(){
			return (includeH)?smol.getAtomCount() : smol.getAtomCount() - hCount - lonePairCount;
		}

		public int getCurrentAtomId() {
			return currentAtom;
		}


		public int getMaxIndex() {
			return smol.getAtomCount();
		}

		public int getAtomType() {
			return smol.getAtomType(currentAtom);
		}

		public int getNeighborCount() {
			return 0; // no neighbour
		}

		public String getResidueAtomLabel() {
			return null; // no labels
		}

		public boolean sameResidue(int atomId1, int atomId2) {
			return false; // no residues
		}

		public int getSecondaryStructureType() {
			return AtomIteratorInterface.SECONDARY_NONE;
		}

		public void getCoords(float[] xyz) {
			xyz[0] = xCoords[currentAtom];
			xyz[1] = yCoords[currentAtom];
			xyz[2] = zCoords[currentAtom];
		}

		public float getX() {
			return xCoords[currentAtom];
		}

		public float getY() {
			return yCoords[currentAtom];
		}

		public float getZ() {
			return zCoords[currentAtom];
		}
	}

	/**
	 * Lists bonds as atom pairs (atom1 < atom2) by scanning areNeighbors over all index pairs,
	 * which makes each step O(n^2) in the atom count.
	 */
	public class StaticMoleculeBondIterator implements BondIteratorInterface {

		protected StaticMolecule smol = null;
		public float [] xCoords = null;
		public float [] yCoords = null;
		public float [] zCoords = null;
		protected boolean includeH = false;
        private int lonePairCount=0;
        private int hCount=0;
        // iterator fields
		protected int current = -1;
		protected int last = 0;

		private int neighbour = -1;
		/**
		 * atom1 = 0 and atom2 = -1 make the first scan start at the pair (0, 0).
		 */
		private int atom1 = 0;
		private int atom2 = -1;

		/** Default constructor. */
		public StaticMoleculeBondIterator() {
		}

		public void setMolecule(StaticMolecule mol, boolean includeH){
			this.smol = mol;
			this.includeH = includeH;
			// iterators
			this.init();
		}
		
		public void setMolecule(StaticMolecule mol){
			this.smol = mol;
			// iterators
			init();
		}

		public void setXCoords(float [] xCoords){
			this.xCoords = xCoords;
		}

		public void setYCoords(float [] yCoords){
			this.yCoords = yCoords;
		}

		public void setZCoords(float [] zCoords){
			this.zCoords = zCoords;
		}

		public void setIncludeH(boolean includeH){
			this.includeH = includeH;
		}

		private void init() {
			// iterator
			current = -1;
			neighbour = -1;
			atom1 = 0;
			atom2 = -1;
            this.lonePairCount = countLonePairs(smol);
            this.hCount = countH(smol);
		}
		public boolean end() {
			return current == -1 || current == smol.getBondCount();
		}

		public int getModelCount(){
			return 0;
		}

		public void setModel(int modelSerialNumber) {
		}

		// Bond iterator methods
		public void reset() {
			init();
			// With no bonds current stays -1, so end() is true at once.
			if (smol.getBondCount() > 0) { // takes care of the case when no bond
				findNext();
			}
		}

		public boolean hasNext() {
			return !end();
		}

		public void next() {
			findNext();
		}

		public int getCount(){
			// Assumes every hydrogen and lone pair has exactly one bond.
			return (includeH)?smol.getBondCount() : smol.getBondCount() - hCount - lonePairCount;
		}

		public int getAtomType(int whichAtom) {
			return smol.getAtomType((whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2);
		}

		public float getX(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				return (!findNeighbour()) ? Float.NaN : xCoords[neighbour];
			} else {
				return xCoords[(whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2];
			}
		}

		public float getY(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				return (!findNeighbour()) ? Float.NaN : yCoords[neighbour];
			} else {
				return yCoords[(whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2];
			}
		}

		public float getZ(int whichAtom) {
			if (whichAtom == BondIteratorInterface.NEIGHBOR) {
				return (!findNeighbour()) ? Float.NaN : zCoords[neighbour];
			} else {
				return zCoords[(whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2];
			}
		}

		public int getBondType() {
			// The bond type is found from the atom pair, because no bond index is kept.
			return smol.getBondOrder(atom1, atom2);
		}

		//////////////////////////
		// residue information
		public int getResidueType(int whichAtom){
			return AtomIteratorInterface.SECONDARY_NONE;
		}

		public boolean sameResidue(int alphaCarbonAtomId, int whichAtom){
			return false;
		}

		public int getSecondaryStructureType(int whichAtom) {
			return AtomIteratorInterface.SECONDARY_NONE;
		}
		///////////////////////


		public int getAtomIndex(int whichAtom) {
			return (whichAtom == BondIteratorInterface.ATOM1) ? atom1 : atom2;
		}


		private boolean findNext() {
			neighbour = -1;
			current = -1;
			int ac = smol.getAtomCount();
			// The scan resumes after the previous pair. Only the first row begins at atom2+1, so
			// later rows also start at atom2+1 instead of i+1, and pairs with j <= atom2 in those
			// rows are skipped.
			for (int i = atom1; i < ac; i++) {
				for (int j = atom2+1; j < ac; j++) {
					if (i != j) {
						if (smol.areNeighbors(i, j)) {
							// current starts again from -1 on every call, so it counts only the
							// matches found in this call and is not a global bond index.
							current++;
							atom1 = i;
							atom2 = j;
							if (includeH) {
								return true;
							}
							int at1 = smol.getAtomType(atom1);
							int at2 = smol.getAtomType(atom2);
							if (at1 != 1 && at2 != 1 && at1 != 111 && at2 != 111) {
								return true;
							}
						}
					}
				}
			}

			// Once the scan is used up it returns to its start state; current is left at -1, which
			// makes end() true.
			atom1 = 0;
			atom2 = -1;
			return false;

		}

		private boolean findNeighbour() {
			if (neighbour != -1) {
				return true;
			}
			neighbour = 0;
			while (neighbour < smol.getAtomCount()) {
				if (neighbour != atom1 && neighbour != atom2)
					if (smol.areNeighbors(atom1, neighbour) || smol.areNeighbors(atom2, neighbour)) {
						return true;
					}
				neighbour++;
			}
			neighbour = -1;
			return false;
		}
	}

	// FACTORY

	public MoleculeAtomIterator getMoleculeAtomIterator() {
		return new MoleculeAtomIterator();
	}

	public MoleculeBondIterator getMoleculeBondIterator() {
		return new MoleculeBondIterator();
	}

	public StaticMoleculeAtomIterator getStaticMoleculeAtomIterator() {
		return new StaticMoleculeAtomIterator();
	}

	public StaticMoleculeBondIterator getStaticMoleculeBondIterator() {
		return new StaticMoleculeBondIterator();
	}
	
}
