package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.AtomTypeConstants;
import beldetia.util.MolHandler;

/**
 *  Rearranges the order of the atoms in a molecule in order to have
 *  the optimal matching order.
 */
public final class AtomRearranger implements AtomTypeConstants, StereoConstants{
	
	/** The probabilities of the neighbours of an already ordered atom
	 *  are multiplied by this factor.
	 */
    public static final double NEIGHBOUR_MODIFIER = 0.5;
    
    private int [] oldToNew;
    private int [] newToOld;
    private double [] atomProbs;
    private Molecule mol;
    private int nextAtom; //the number of ordered atoms
	
    public AtomRearranger(Molecule molecule){
        mol = molecule;
    }
    
    /** Returns a new molecule with the rearranged order of atoms.
	 *  If the argument molecule is already rearranged or it is not suitable for rearranging
	 *  it returns the argument molecule.
	 */
    public Molecule getRearrangedMolecule(){
        Molecule m = mol.getSimplifiedMolecule();
        if(m instanceof RgMolecule || m instanceof RxnMolecule)
            return mol;
        if(m.getSgroupCount() > 0)
            return mol;
        if(m.getAtomCount() <= 1)
            return mol;
        
        calculateAtomProbabilities();
		
        calcOrder();        

		Molecule newMol;
		if(isRearrangable()){
		    newMol = rearrangeAtoms();
		}
		else{
		    newMol = mol; //the new molecule is not different from the original mol so we need not cloning
		}
        return newMol;
    }
    
    /** Calculates the new order of the atoms: the atom at new position i
	 *	is the atom at old position newToOld[i].
	 */
    private void calcOrder(){
        newToOld = new int[mol.getAtomCount()];
		oldToNew = new int[newToOld.length];
		
		for(int i = 0; i < newToOld.length; i++){
			oldToNew[i] = -1;
		}
		
		nextAtom = 0;
		//first atom is the one with the lowest probability
		newToOld[nextAtom] = findMin();
		registerOrder(nextAtom, newToOld[nextAtom]);
		
		// Each pass halves the probabilities of the last placed atom's neighbours and picks the
		// minimum among unplaced atoms, so connected rare atoms tend to follow each other.
		// Neighbours of several placed atoms are halved more than once, e.g. 0.48 twice becomes
		// 0.12.
		while(nextAtom < newToOld.length){
			reduceChildrenProbs(newToOld[nextAtom - 1]);
			newToOld[nextAtom] = findMin();
			registerOrder(nextAtom, newToOld[nextAtom]);
		}
    }
	
	
	private void reduceChildrenProbs(int oldParentIdx){
	    int[] oldChildren = mol.getCtab()[oldParentIdx];
		
		for(int i = 0; i < oldChildren.length; i++){
			atomProbs[oldChildren[i]] *= NEIGHBOUR_MODIFIER;
		}
	}
	
    private void registerOrder(int newAtom, int oldAtom){
		newToOld[newAtom] = oldAtom;
		oldToNew[oldAtom] = newAtom;
		nextAtom++;
    }
	
    private int findMin(){
        // Starts at 100, above any product of the factors below. With every atom placed, -1 is
        // returned.
        double min = 100;
        int minIndex = -1;
        for(int i = 0; i < atomProbs.length; ++i){
            double atomProb = atomProbs[i];
			
			// Only atoms whose oldToNew entry is still -1 are candidates; registerOrder marks an
			// atom as placed.
			if(-1 == oldToNew[i]){		
				if(min > atomProb){
					min = atomProb;
					minIndex = i;
				}
			}
        }
        return minIndex;
    }
    
    public int[] getNewToOld(){
        return newToOld;
    }
	
	public int[] getOldToNew(){
	    return oldToNew;
	}
    
    /**
     *  Returns true if the order of atoms has changed during rearrangement.
     */
    private boolean isRearrangable(){
        // The order counts as changed as soon as two consecutive new positions are not consecutive
        // old indices. For example, [0,1,2] is unchanged while [2,0,1] is changed.
        for(int i = 0; i < newToOld.length - 1; ++i)
            if(newToOld[i] + 1 != newToOld[i + 1])
                return true;
        return false;
    }
    
    private Molecule rearrangeAtoms(){
        Molecule newMol = (Molecule)mol.clone();
        MolAtom[] newMolAtoms = newMol.getAtomArray();
        for(int i = 0; i < newMolAtoms.length; ++i){
            newMol.setNode(i, newMolAtoms[newToOld[i]]);
        }
        // Local parities are only reconciled for 0D molecules, where they depend on neighbour
        // order.
        if(mol.getDim() == 0)
            checkParities(newMolAtoms, newMol);
        
		return newMol;
    }
	
    //checks parities in the original order (molecule) and after rearrangement (non-molecule)
    private void checkParities(MolAtom[] newMolAtoms, Molecule newMol){
        for(int i = 0; i < newMolAtoms.length; ++i){
            // Only the two parity bits are kept; a value of 0 or both bits set (48) is skipped.
            int parity = mol.getLocalParity(i) & 0x30; //parity of the atom in mol
            if(parity == 0 || parity == 48)
                continue;
            
            int [] oldNeighbours = new int[4]; // either neighbour index or Integer.MAX_VALUE when its a plain H
                                               //ODD parity is treated as an implicit H is present, no matter whether there are 3 or 4 neighbours.
				
            //get original neighbours except plain H
            int [] oldNFromCtab = mol.getCtab()[i];
            for(int j = 0; j < oldNFromCtab.length; ++j){
                oldNeighbours[j] = oldNFromCtab[j];
                MolAtom nAtom = mol.getAtom(oldNeighbours[j]);
                if(MolHandler.isPlainH(nAtom))
                    oldNeighbours[j] = Integer.MAX_VALUE;
            }
            // With three neighbours the fourth slot stands for the implicit H, so it gets the same
            // MAX_VALUE marker as a plain H.
            if(oldNFromCtab.length == 3)
                oldNeighbours[3] = Integer.MAX_VALUE;
            
            //get new neighbours
            int [] newNeighbours = new int[oldNeighbours.length];
            for(int j = 0; j < newNeighbours.length; ++j){
                if(oldNeighbours[j] == Integer.MAX_VALUE)
                    newNeighbours[j] = Integer.MAX_VALUE;
                else
                    newNeighbours[j] = oldToNew[oldNeighbours[j]];
            }
				
            //if parity of an atom has changed, flip parity of the atom in the rearranged copy of the original
			if(!MolAtom.isSameParityClass(oldNeighbours[0], oldNeighbours[1], oldNeighbours[2], oldNeighbours[3],
			                              newNeighbours[0], newNeighbours[1], newNeighbours[2], newNeighbours[3])){
                // The atom has moved to oldToNew[i] in the copy, so its parity is flipped there.
                flipNewMolChirality(newMol, oldToNew[i]);
			}
        }
    }
	
	private void flipNewMolChirality(Molecule newMol, int atomIndex){
		int parity = newMol.getLocalParity(atomIndex);
        int parityOddEven = (parity & 0x30);
		
		// Swaps the two parity bits (0x20 and 0x10) while leaving the other parity bits as they
		// were.
		if(parityOddEven == 32){
		    parity &= ~0x20;
			parity |= 0x10;
			newMol.setParity(atomIndex, parity);
		}
		else{
			parity &= ~0x10;
			parity |= 0x20;
			newMol.setParity(atomIndex, parity);
		}
	}
    
    private void printProbs(){
        for(int i = 0; i < atomProbs.length; ++i){
            System.out.println("P[" + i + "] = " + atomProbs[i]);
        }
    }
    
    /**
     * Each atom's score multiplies an element factor, a query feature factor and a bond count
     * factor. For example, an uncharged carbon without query properties and with three bonds
     * scores 0.48 * 1 * 0.8 = 0.384.
     */
    private void calculateAtomProbabilities(){
        atomProbs = new double[mol.getAtomCount()];
        for(int i = 0; i < mol.getAtomCount(); ++i){
            MolAtom atom = mol.getAtom(i);
            atomProbs[i] = getAtomTypeProb(atom.getAtno(), atom);
            atomProbs[i] *= getQueryModifier(atom);
            atomProbs[i] *= getBondModifier(atom.getBondCount());
        }
    }
    
    /**
     * More bonds give a smaller factor, so highly connected atoms are placed earlier.
     */
    private double getBondModifier(int bondCount){
        double p;
        switch (bondCount) {
    		case 0: p = 1; break; //atom has no bond
			case 1: p = .99; break;
			case 2: p = .9; break;
			case 3: p = .8; break;
			case 4: p = .3; break;
			default: p = .01; break;
		}
        return p;
    }
    
    private double getQueryModifier(MolAtom atom){
        double prob = 1;
        
        //charges
        double chargeModifier;
        switch(atom.getCharge()){
            case 0: chargeModifier = 1; break;
            case -1: case 1: chargeModifier = .01; break;
            case -2: case 2: chargeModifier = .0002; break;
            case -3: case 3: chargeModifier = .0001; break;
            // Charges beyond plus or minus 3 all use the smallest factor.
            default: chargeModifier = .00001;
        }
        prob *= chargeModifier;
        
        if(atom.getMassno() != 0)//isotop
            prob *= .01;
        if(atom.getRadical() != 0)//radical
            prob *= .01;
        if(atom.getValenceProp() != -1)//valence
            prob *= .5;
        int aromaticity = atom.getQueryAromaticity();
        if((aromaticity == 2) || (aromaticity == 1))
            prob *= .5;
        
        //H property
        int hCount = atom.getQPropAsInt("H");
        double hMod;
        switch(hCount){
		    // -1 means the property is not set, so the factor stays neutral.
		    case -1: hMod = 1; break;
			case 0: hMod = .5; break;
			case 1: hMod = .5; break;
			case 2: hMod = .2; break;
			case 3: hMod = .07; break;
			default: hMod = .01;
		}
        prob *= hMod;
        
        //R property (R)
        int rUpper = atom.getQPropAsInt("R");
        double rUpperMod;
        switch (rUpper) {
			case -1: rUpperMod = 1; break;
			case 0: rUpperMod = .5; break;
			case 1: rUpperMod = .5; break;
			case 2: rUpperMod = .05; break;
			case 256: rUpperMod = .5; break;
			default: rUpperMod = .001;
		}
        prob *= rUpperMod;
        
        //r property (lower r)
        int rLower = atom.getQPropAsInt("r");
        double rLowerMod;
        switch(rLower){
			case -1: rLowerMod = 1; break;
			case 3: case 7: rLowerMod = .002; break;
			case 5: rLowerMod = .08; break;
			case 6: rLowerMod = .5; break;
			default: rLowerMod = .0001; 
		}
        prob *= rLowerMod;
        
        //X property
        int xValue = atom.getQPropAsInt("X");
        double xMod;
        switch(xValue){
		    case -1: xMod = 1; break;
			case 1: case 2: xMod = .1; break; //X<3
			case 3: xMod = .5; break;
			case 4: xMod = .25; break;
			default: xMod = .0002;
		}
        prob *= xMod;
        
        String queryStr = atom.getQuerystr();
        int queryStrLength = queryStr == null ? 0 : queryStr.length();
        // Each query string character lowers the score by 5%; for example, 3 characters give
        // 0.95^3, about 0.857.
        if(queryStrLength > 0)
            prob *= Math.pow(.95, queryStrLength);
        
        return prob;
    }
    
    private double getAtomTypeProb(int atno, MolAtom atom){
        switch(atno){
            case MolAtom.SGROUP:
                // This value is reported as an S-group atom and gets a neutral score of 1.
                System.err.println("Hey, S-groups must be ungrouped before calling AtomRearranger!");
                return 1;
            case 6:
                return .48;
            case 7:
                return .05;
            case 1:
                return 0.33;
            case 8:
                return .08;
            case 9: case 15: case 35: case 74:
                return .005;
            case 16: case 17:
                return .01;
			case 5: case 11: case 14: case 26: case 27: case 28:
			case 29: case 30: case 32: case 33: case 34: case 46:
			case 50: case 53: case 78: case 80:
			    return 0.001;
			case MolAtom.LP: case MolAtom.ANY: case MolAtom.RGROUP:
			    return 1;
			case MolAtom.HETERO:
			    return .15;
			case MolAtom.PSEUDO:
			    return .05;
			// A list scores the sum of its members' scores; a NOT list scores 1 minus that sum.
			// Members are scored with a null atom, so a nested list value would fail at getList.
			case MolAtom.LIST: case MolAtom.NOTLIST: //atom list and not list
			    int [] list = atom.getList();
				double sum = 0;
				for(int i = 0; i < list.length; ++i)
    				sum += getAtomTypeProb(list[i], null);
				if(atno == MolAtom.NOTLIST)
				    sum = 1 - sum;
				return sum;
			default: 
				return 0.0005;
        }
    }
}
