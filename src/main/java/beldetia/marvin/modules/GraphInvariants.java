package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

/**
 * Computes per-atom graph invariants and refines them into equivalence ranks; equal ranks mark
 * atoms the algorithm cannot tell apart.
 */
public class GraphInvariants extends MarvinModule implements StereoConstants {
    private final static int MIN_MASSNO[] = new int[110]; // Minimum abundant massno for atoms (only for details) 
	static {
        MIN_MASSNO[ 0] = 0; // generic atom in MolAtom 
        // Each entry holds the lowest mass number with nonzero isotope type for that atomic
        // number, so mass numbers can be stored as small offsets.
        for (int Z = 1; Z < MIN_MASSNO.length; ++Z) { // 1-109: H, He ... up to 109 Mt
            int A = Z;
            // Assumes every element up to 109 has at least one isotope with nonzero type;
            // otherwise this loop never ends.
            while (MolAtom.isotopeType(Z, A) == 0)
                ++A;
            MIN_MASSNO[Z] = A; // first isotope has relative abundance > 0 @ Z  
        }
    }

	
	/**
	 * Shared cache of primes, grown by getPrimeNumbers and swapped only under the class lock.
	 */
	private static long []primeNumbers0={2};
	
	public static final int MASK_UNIQUE_SMILES    = 1;
	public static final int MASK_IGNORE_EXPLICIT_H= 2;
	public static final int MASK_INCLUDE_ATOM_MAPS= 4;
	
	private int modeFlag = 0; /* functional mode configuration flag */
	
    // stereo[] holds a stereo state for each atom index:
	// 11: chiral center with different neighbors
	// 1: potential chiral center with same neighbors
	// 12: stereo double bond atom with different neighbors
	// 2: potential stereo double bond atom with same neighbors 
	// 0: no possible stereo property
    private int[] stereo = null;

	private final static int NO_STEREO = 0;
	private final static int STEREO_PAR = 11;
	private final static int STEREO_DBS = 12;    
	private final static int POSSIBLE_STEREO_PAR = 1;
	private final static int POSSIBLE_STEREO_DBS = 2;  

	// If we call getLocalChirality() several times, it creates a temporary chiral 
	// MolAtom considering the state of the other atoms invoves a lot of creation objects.
	// In order to save time, if getLocalChirality(mol, idx) is called for the same atom
	// with same calcualtedChirality array, it just returns the previouly stored chirality. 
	private int[] calculatedChirality = null;
	
	static Class selectionMoleculeClass;
	static Class graphInvariantsClass;


    /**
     * <CODE><B>modfunc(Object[])</B></CODE>:<br>
     * Runs the Canonization algorithm. The return Integer value is the maximal Grinv Value+1.
     * Possible <CODE>Object[]</CODE> formats: [MoleculeGraph, int[] canvas, (maskInteger)] runs the algorithm
     */
    public Object modfunc(Object arg) {
        // Any non-array argument other than "clone" returns null.
        if ( arg instanceof Object[] ) {
            Object[] args = (Object[])arg;
            MoleculeGraph mol = (MoleculeGraph)args[0];
            int[] ranks = (int[])args[1];     
            
/**
 * Default: at least we need the compatible grinv implementation.
 **/
    		this.modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
    		// Both mode bits are cleared on every call so options from a previous call do not leak
    		// into this one; the unique bit is reset only on the masked paths.
    		this.modeFlag &= ~MASK_INCLUDE_ATOM_MAPS;
    		// The chirality cache is tied to one molecule's atom indices, so it must be dropped
    		// before each run.
    		calculatedChirality = null;
    		long[] flags;

            // With no mask, modeFlag keeps whatever unique setting was left by an earlier call.
            if ( args.length == 2 ) {
        		flags = this.makeInitial(mol);
            }
            else {	/* extended signature, 3rd parameter: mask */
   
    			if( args[2] instanceof String && args[2].equals("s")) {
    				return  makeStereoRanks(ranks, mol);
    			} else if(args[2] instanceof Integer) {
    				final int option = ((Integer)args[2]).intValue();
					// The caller's option bits differ from the internal masks: option 1 maps to
					// ignore H, 4 to unique, 32 to atom maps.
					if( (option & 1)!=0) {
						this.modeFlag |= MASK_IGNORE_EXPLICIT_H;				
					}

					// Stereo ranking returns early, so the option bits 4 and 32 are not applied
					// when bit 2 is set.
					if((option & 2)!=0){
    					return makeStereoRanks(ranks, mol);
    				}

    				if((option & 4)!=0){
    					this.modeFlag |= MASK_UNIQUE_SMILES;
    				}

    				if((option & 32)!=0){
    					this.modeFlag |= MASK_INCLUDE_ATOM_MAPS;
    				}
    			} else if (args[2] instanceof Boolean) { // backward compatibility (cxnset switch is Boolean)
    				if( ((Boolean)args[2]).booleanValue())
    					this.modeFlag |= MASK_UNIQUE_SMILES;
    				else
    					this.modeFlag &= ~MASK_UNIQUE_SMILES;
    			}
    			// The getters re-pass the flags already set above, so this overload keeps them
    			// unchanged.
    			flags = this.makeInitial(mol, this.isUniqueNeeded(), this.isNoHydro());
            }
            
            int n = makeRanks(mol.getCtab(), flags, ranks, this.isNoHydro());
            return new Integer(n);
        }
        
        if( arg.equals("clone")) {
            return new GraphInvariants();
        }
        return null;
    }

	/**
	 * Alternates rank refinement with stereo updates until the rank count stops growing or no tied
	 * stereo atoms remain.
	 */
	private Integer makeStereoRanks(int[] ranks, MoleculeGraph mol) {
		long[] flags = this.makeInitial(mol);
		int new_n = GraphInvariants.makeRanks(mol.getCtab(), flags, ranks, this.isNoHydro());
		int old_n = 0;
		// old_n starts at 0, so at least one stereo pass runs whenever stereo can matter.
		while(old_n != new_n && consideringStereoMakesSense(mol, ranks)){
			old_n = new_n;
			updateStereoWithNewGrinv(mol, ranks);
			for(int i = 0; i < mol.getAtomCount(); i++) {				
				if(ranks[i] != -1){
					// Scaling by 100 leaves room for the 0..4 adjustment without making two
					// different ranks collide; rank 2 with adjustment 3 gives 203, below rank 3's
					// 300.
					flags[i] = 100 * ranks[i] + stereoAdjustment(mol, i); //Why 100?
				}
			}
			new_n = GraphInvariants.makeRanks(mol.getCtab(), flags, ranks, this.isNoHydro());
		}

		// Cleared so the next molecule gets a fresh stereo table from consideringStereoMakesSense.
		stereo = null;
		return new Integer(new_n);
	}

	/**
	 * Possible stereo atoms are promoted once the refined ranks separate their neighbours.
	 */
	private void updateStereoWithNewGrinv(MoleculeGraph mol, int[] ranks) {		
		for(int i = 0; i < stereo.length; i++) {
			if(stereo[i] == POSSIBLE_STEREO_DBS) {
				if(hasDiffGrinvNeighbors(mol, i, ranks)){
					stereo[i] = STEREO_DBS;					
				}
			} else if(stereo[i] == POSSIBLE_STEREO_PAR) {
				if(hasDiffGrinvNeighbors(mol, i, ranks)){				
					stereo[i] = STEREO_PAR;
				} 
			}
		}
	}

	/**
	 * Returns the stereo adjustment of an atom's invariant.
	 * @param i The atom index
	 * @return 1 or 2 for the two chiralities, 3 or 4 for the two double bond stereo values, 0: none 
	 */
	private int stereoAdjustment(MoleculeGraph mol, int i){
		// Only the confirmed states 11 and 12 are at least 10; possible states add nothing.
		if (stereo[i] < 10) {
			return 0;
		} 
		
		if (stereo[i] == STEREO_PAR) {
			int chirality = getChirality(mol, i);
			if (chirality == 256) {
				return 1;
			} else if (chirality == 128) {
				return 2;
			}
		} else if(stereo[i] == STEREO_DBS){
			int[] neighbs = mol.getCtab()[i];
			for(int j = 0; j < neighbs.length; j++){
				int neighb = neighbs[j];
				int bondIdx = mol.getBtab()[i][neighb];
				MolBond bond = mol.getBond(bondIdx);
				if(bond.getType() == MolBond.DOUBLE) {
					// Ring double bonds are dropped from stereo ranking, and the atom is demoted
					// so later passes skip it too.
					if(mol.isRingBond(bondIdx)){
						//in canFinal we don't make difference between cis and trans, 
						//we can get trans in the end. Special cases which can miss
						//with this is: 1: the atom set to zero is STEREO_DBS after the calculation if 					
						//the doublebond is rearranged to ring doublebond then repeat if necessary
						//because the ranks on both sides of the doulbebond cannot be equal
						//2: in the doublebond is a part of a big ring and there are more doublebonds in 						
						stereo[i] = NO_STEREO;
						return 0;
					}
					int st2 = mol.getStereo2(bond);
					if(st2 == 32) {
						return 3;
					} else if(st2 == 64) {
						return 4;
					}
				}
			}
		}
		return 0;
	}

	private int getChirality(MoleculeGraph mol, int i) {
		if(calculatedChirality == null) {
			calculatedChirality = new int[mol.getAtomCount()];
		}
		// A zero entry means not yet computed, so a chirality value of 0 is never cached.
		if(calculatedChirality[i] != 0) {
			return calculatedChirality[i];
		}
		
		int chirality = mol.getLocalChirality(i, calculatedChirality);
		//value 48 is not cached, a later call may give a different result
		if(chirality != 48) {
			calculatedChirality[i] = chirality;
		}
		return chirality;		
	}

	/**
	 * Returns true only if two stereo-capable atoms still share a rank; ring double bond atoms in
	 * a tie are demoted instead of counting.
	 */
	private boolean consideringStereoMakesSense(MoleculeGraph mol, int[] ranks) {
		final int an = mol.getAtomCount();
		if(stereo == null) {
			stereo = findStereoAtoms(an, mol, ranks);
		}
		for (int i = 0; i < an; i++) {
			if( stereo[i] > NO_STEREO) {
				for (int j = i + 1; j < an; j++) {					
					if (stereo[j] > NO_STEREO && ranks[i] == ranks[j]){
						if(stereo[i] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, i)){
							stereo[i] = NO_STEREO;
							// After demoting i the inner scan stops, since i no longer takes part.
							break;
						} else {
							if(stereo[j] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, j)){
								stereo[j] = NO_STEREO;
							} else {
								return true;
							}
						}
					}
				}
			}
		}		
		return false;
	}

	private boolean isRingDoubleAtom(MoleculeGraph mol, int j) {
		int[][] btab = mol.getBtab();
		int[] neighb = mol.getCtab()[j]; 

		for(int i = 0; i < neighb.length; i++) {
			// Only the first double bond found decides; a later ring double bond on the same atom
			// is not checked.
			int bondIdx = btab[neighb[i]][j];
			MolBond bond = mol.getBond(bondIdx);
			if(bond.getType() == MolBond.DOUBLE) {
				return mol.isRingBond(bondIdx);
			}
		}
	
		return false;
	} 

	private int[] findStereoAtoms(int an, MoleculeGraph mol, int[] ranks){
		int[]  stereo = new int[an];
		for (int i = 0; i < an; i++) {
			if(ranks[i] != -1) {				
				int p = mol.getLocalParity(i);
				// Parity values 16 and 32 are treated as the two defined parities; other values
				// leave the atom at NO_STEREO.
				if(p == 32 || p == 16) {    		 		  
					if(hasDiffGrinvNeighbors(mol, i, ranks)){							
						stereo[i] = STEREO_PAR;
					} else {
						stereo[i] = POSSIBLE_STEREO_PAR;
					}
				}
			}
		}

		int bondCount = mol.getBondCount();

		for(int i = 0; i < bondCount; i++) {
			MolBond bond = mol.getBond(i);
			if(bond.getType() == MolBond.DOUBLE) {
				int stereo2 = bond.calcStereo2(); //we use diagonal bond stereo also here 
				// Stereo value 96 and 0 are excluded before the precise cis/trans check with the
				// chosen reference atoms.
				if(stereo2 != 96 && stereo2 != 0) {
					stereo2 = mol.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());	
					if(stereo2 == 64 || stereo2 == 32) { 
						if(hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom1()), ranks) && hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom2()), ranks)){
								stereo[mol.indexOf(bond.getAtom1())] = STEREO_DBS;
								stereo[mol.indexOf(bond.getAtom2())] = STEREO_DBS;
						} else {
							//iminc is common: (N)(C), so the first and the last are used for stereoAdjustment()
							//the N is a possible stereo atom, ignore C but we still want to create triple stereo label (uniqueId, N, C) 
							stereo[mol.indexOf(bond.getAtom1())] = POSSIBLE_STEREO_DBS;
							// Atom2 is set to confirmed so the triple stereo label still forms
							// even when atom1's neighbours tie.
							stereo[mol.indexOf(bond.getAtom2())] = STEREO_DBS;				
						}						 					 					 
					}

				}
			}
		} 

		return stereo;
	}

	/**
	 * False as soon as any two neighbours share a rank; an atom with zero or one neighbour counts
	 * as having distinct neighbours.
	 */
	private boolean hasDiffGrinvNeighbors(MoleculeGraph mol, int i, int[] ranks) {
		int[] neighbors = mol.getCtab()[i];
		for(int j = 0; j < neighbors.length; j++) {
			int n1 = neighbors[j];
			for(int k = j + 1; k < neighbors.length; k++) {
				int n2 = neighbors[k];
				if(ranks[n1] == ranks[n2]) {
					return false;
				}
			}
		}
		return true;
	}


		
    /**
    *      Sets the unique and the no-hydrogen modes and computes
    *      the initial invariants of the atoms.
    */
    public long[] makeInitial(MoleculeGraph mol, boolean uniqueFlag, boolean noHydro) {
        if(uniqueFlag)
            this.modeFlag |= MASK_UNIQUE_SMILES;
        else
            this.modeFlag &= ~MASK_UNIQUE_SMILES;
        if(noHydro) {
            this.modeFlag |= MASK_IGNORE_EXPLICIT_H;
        } else {
            this.modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
        }
        return makeInitial(mol);
    }


    public long[] makeInitial(MoleculeGraph mol, boolean isNoHydro) {
        return makeInitial(mol, false, isNoHydro);
    }

    public long[] makeInitial(MoleculeGraph mol) {
        // Works on the graph union so atom indices match the whole structure, not a single
        // selection.
        mol = mol.getGraphUnion();

        long flags[] = getInitialInvariants(mol);
        // if invariants are different, the molecule may has chirality
        // (unlikely there are two equivalent atoms, but alkene could be cis/trans...)
        if(isUniqueNeeded() && mol.getGrinvCC()!=0 && !(mol instanceof SelectionMolecule)) {
            mol.adjustMultiChiralFlag();
            if(mol.isMultiChiral()) {
                flags = addChiralityToGraphInvariants(flags, mol) ; //chirality added to flags[] 
            }
        }
        return flags;
    }
    
    /**
     * Recalculates the canonic Invariants and returns them,
     * using the grinv options of the molecule.
     * @param mol
     * @return canonical Invariants
     */
    public long[] recalcCanInv(MoleculeGraph mol) {
    	mol = mol.getGraphUnion();
        int grinvOptions = mol.getGrinvOptions(); 
        if( (grinvOptions & 1)!=0) {
			this.modeFlag |= MASK_IGNORE_EXPLICIT_H;				
		}
		if((grinvOptions & 4)!=0){
			this.modeFlag |= MASK_UNIQUE_SMILES;
		}
		if((grinvOptions & 0x20)!=0){
			this.modeFlag |= MASK_INCLUDE_ATOM_MAPS;
		}
        long flags[] = getInitialInvariants(mol);
        // if invariants are different, the molecule may has chirality
        // (unlikely there are two equivalent atoms, but alkene could be cis/trans...)
        if(isUniqueNeeded() && mol.getGrinvCC()!=0 && !(mol instanceof SelectionMolecule)) {
            mol.adjustMultiChiralFlag();
            if(mol.isMultiChiral()) {
                flags = addChiralityToGraphInvariants(flags, mol) ; //chirality added to flags[] 
            }
        }
        return flags;
    }

	private long[] getInitialInvariants(MoleculeGraph m0) {
		MoleculeGraph mol = m0.getGraphUnion();
		// The SelectionMolecule class is looked up once and kept in a static field.
		CGraph[] frags = mol.findFrags(selectionMoleculeClass==null?
                (selectionMoleculeClass=GraphInvariants.loadClass("beldetia.struc.SelectionMolecule")):
                selectionMoleculeClass);

		long[] labels = new long[mol.getAtomCount()];
                
		for (int fragNo = 0; fragNo < frags.length; fragNo++) {
            final SelectionMolecule fragment = (SelectionMolecule)frags[fragNo]; 

				/* Smallest ring path to ... */
			final int[] sr= GraphInvariants.generateSmallestRingToIdx(fragment);
			final int[][] ctab= fragment.getCtab();
			final int[][] btab= fragment.getBtab();
			final int na= ctab.length;
			// Indexed by fragment atom; results are copied to labels by whole-molecule index via
			// indexOf.
			final long flags[]= new long[na];
                     
			for (int i = 0; i < na; ++i) {
				
				final int[] ctabi= ctab[i];
				final int[] btabi= btab[i];  
				final MolAtom a = fragment.getAtom(i);

				/*
				 * No H -mode: Add no extra invariant flags to '-1'
				 *    WHEN:
				 *          atno of the atom is '1'
				 *    and   mass of the atom is '0'
				 */
				if( isNoHydro() && isPlainH(a) ) {
					// -1 marks an atom as excluded; genRanks and makeRanks skip -1 entries.
					flags[i] = -1l; 
					labels[ mol.indexOf(a)] = flags[i];
				} 
				else {
					/* Fragment atom count: bits 48 and up */
					flags[i] |= ((long)na)<<48; 
								
					// The neighbour count is capped at 7 to fit three bits.
					int conn= ctabi.length<7?ctabi.length:7, x= 0;
									
					for(int j = 0; j< ctabi.length; ++j) {
						MolAtom a2 = fragment.getAtom(ctabi[j]);
						if(a2.getAtno() != 1) {
							int t= fragment.getBond(btabi[ctabi[j]]).getType();
								/*
								 * sum of bond orders of the non-H neighbors
								 * order 1,2,3,4(alternating/aromatic) -> 2,4,6,3
								 * other orders                        ->       0
								 */
							x+= t==4?3:t<=3?2*t:0;
						} else {											// if neighbor is H 
							if(isNoHydro() && isPlainH(a2)){	// if No H -mode is on and the neighbor is plain H
								conn--;							// we don't want Hydrogen in any grinvariant
							}
						}
					}

					/* Invariant: bits 41-44 bond order sum */
					flags[i] |= ((long)(x&0xf)<< 41); 
						/* Invariant: bits 45-47 neighbor count (max 7) */
					flags[i] |= ((long)conn<< 45);

					
					/* Invariant: atno of the atom: bits 34-41 */

					x= a.getAtno();
					// Atomic number 115 is mapped to 127 plus the R-group number so different
					// R-groups differ; masking to 8 bits wraps large R-group numbers.
					if(x == 115)
						x= 127 + a.getRgroup();
					flags[i] |= (long)(x&0xff) << 34;

					/* Invariant: bits 30-33  The charge determines the atom's valence */
				
					x= a.getCharge();
					if(x < -7) x= -7;
					else if (x >  7) x=  7;
	
					// Negative charges are stored as 8 minus the charge: -1 becomes 9, -7 becomes
					// 15, positives stay 0..7.
					flags[i] |=(long)(((x<0?8-x:x)&0xf))<<30;
					
					/* Invariant: bits 26-29    H - count*/
					
					x = a.getImplicitHcount() + a.getExplicitHcount();
					// The H count saturates at 15 to fit four bits.
					flags[i] |=(long)((x<15?x:15)<<26);
					/* Invariant: bits 20-25 Mass number */
					x = a.getMassno();
					if(x != 0) { 
						int Z = a.getAtno();
						// A mass number is stored as an offset from the lightest abundant isotope;
						// a 13C atom gives 13-12 = 1.
						x -= MIN_MASSNO[ Z < MIN_MASSNO.length ? Z : 0 ]; 
						// Six bits keep offsets up to 63; larger offsets wrap.
						flags[i] |= (long)((x&0x3f)<<20);
					}
									
					/* Invariant: atom mapping */
					if( isMappingConsidered()){
						x= a.getAtomMap();
						if(x>0) {
							long ize = ((long)(x&0xff))<<10;	/* bits 10 - 17 */
							flags[i] |=ize;
						}
					}

					/* SSSR smallest ring size (from 2): bits 6-8 */
					if(sr[i]>2) {
						int s= sr[i] -2;
						s= s>7?7:s;
						// Ring size minus 2, capped at 7: a six-membered ring stores 4.
						flags[i] |= (s<<6);
					}
					
					labels[ mol.indexOf(a)] = flags[i];
				}
				
			}
		}
		return labels;
	}
	private boolean isNoHydro() {
		return (this.modeFlag & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
	}

	
	private boolean isMappingConsidered(){
		return (this.modeFlag & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
	}
	
	private boolean isUniqueNeeded() {
		return (this.modeFlag & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
	}
	
	private static boolean isPlainH(MolAtom a) {
		return (a.getAtno()==1 && a.getMassno()==0);
	}
		
		/**
		 * Refines the ranks with the products of the neighbors' rank primes
		 * until they no longer change.
		 * @return the number of ranks
		 */
	public static int makeRanks( int[][] ctab, long[] caninv, int[] ranks, boolean noHydro) {
		final int na = ctab.length;
		// Each rank r maps to the r-th prime so that a product of neighbour primes identifies the
		// multiset of neighbour ranks.
		final long[] primeNumbers = GraphInvariants.getPrimeNumbers(na);
		final int[] newRanks= new int[na];
 		int	rankCount= GraphInvariants.genRanks(caninv, ranks, noHydro, na);

		while (true) {
				// ... and calculate the LongWord
				// (caninv)^(powers of primes) is the new invariant
			for (int i = 0; i < na; ++i) {
				if(ranks[i] != -1){
					final int[] neighbors= ctab[i]; // neighbor indices of atom
					final int nb= neighbors.length; // number of neighbors
					long x= 1; 
					for (int j = 0; j < nb; ++j) { 
						int k= neighbors[j];
						if(ranks[k] != -1) {
							// Products of many large primes can overflow long, which may merge or
							// split classes.
							x= x * primeNumbers[ranks[k]]; // neighb. coll.id's
						}  
					}
					caninv[i]= x;
				}
			}
			int newRankCount = 0, len;
			for (int i=0; i<na; ++i) 
				newRanks[i] = -1;  // bara hogy tudjuk hova NE irunk
			// Ties inside an old rank are split by the new product, smallest first, so old rank
			// order is kept and classes only get finer.
			for (int r= 0; r<rankCount; ++r) {
				do {
					len = 0;
					long min = 0x7fffffffffffffffL;
					for (int i=0; i<na; ++i) {
						// Only atoms of rank r not yet assigned are scanned, so each pass assigns
						// one caninv value and the loop ends when none are left.
						if(newRanks[i] == -1 && ranks[i]==r) {
							len++;
							if(caninv[i]<min)
								min=caninv[i];
						}
					}
					if( len !=0 ) {
						for(int i=0; i<na; ++i) {

							if(ranks[i]==r && caninv[i]==min) 
								newRanks[i] = newRankCount;
						}
						++newRankCount;
					}
				} while( len != 0 );
			}	// for(r...)
			boolean changed=false;
			// A change in any rank triggers another round; the count can only grow, and it is
			// bounded by na.
			for(int i=0; !changed && i<na;++i) changed = newRanks[i]!=ranks[i];
			System.arraycopy(newRanks, 0, ranks, 0, na);
			rankCount = newRankCount;
			if( !changed )
				break;
		}
		return rankCount;
	}
	

	/**
	 * Refines ties by adding the bond-order-weighted sum of neighbour ranks. On return caninv
	 * holds the final ranks.
	 */
	public static int breakTies(MoleculeGraph mol, long[] caninv, int[] ranks, int rankCount,boolean isNoHydro) {
		 // ranks and rankCount are input and used also for output result	
		mol = mol.getGraphUnion();
		final int[][] ctab = mol.getCtab();
		final int[][] btab = mol.getBtab();
		final int na=ctab.length;
		
		while (true) {
			long max=0;
			/* Calculate canRanks & Ranks B ties */
			for (int i = 0; i < na; ++i) {
				final int[] ctabi=ctab[i];
				final int[] btabi=btab[i];
				long r = 0;
				
				for (int j = 0; j < ctabi.length; ++j) {
					final int neighbor=ctabi[j];
					int t= mol.getBond(btabi[neighbor]).getType();	
					t= t==4?3:(t<=3?2*t:0);							
					r += t*ranks[neighbor];
				}
				if( r > max )
					max=r;
				caninv[i]=r;
			}
							
			// Shifting by max+1 keeps the old rank as the most significant part, so existing rank
			// order is never reversed.
			++max;  
			for (int i = 0; i < na; ++i)
				caninv[i] += max*ranks[i];

			
				// ... otherwise recreate ranks
			int n= rankCount;
			rankCount= GraphInvariants.genRanks(caninv, ranks, isNoHydro, na);
			// The loop stops when a pass yields no extra rank or all atoms are distinct.
			if (n >= rankCount) // no new rank was found
				break;
			if (rankCount == na) {  // if every atom is distinct now, stop
				break;
			}
		}
		for(int i = 0; i < na; i++) {
			caninv[i] = ranks[i];
		}
		return rankCount;	
	}
	
	public static long[] getPrimeNumbers(final int na){
		Class lockClass;
		if(graphInvariantsClass==null) {
			lockClass=GraphInvariants.loadClass("beldetia.marvin.modules.GraphInvariants");
			graphInvariantsClass=lockClass;
		}
		else {
			lockClass=graphInvariantsClass;
		}
		
		long[] primeNumbers;
		// The lock only guards reading and writing the shared reference; the array is filled
		// privately before it is published.
		synchronized(lockClass) {
			primeNumbers = primeNumbers0;
		}
				
		// if the stored array is too small, create a new one
		final int nprimes = primeNumbers.length;
		if (nprimes < na) {
			// Candidate search continues after the largest known prime; primeNumbers0 always
			// starts as {2}, so it is never empty.
			long n = primeNumbers[nprimes-1];
			long[] newarr = new long[na];
			System.arraycopy(primeNumbers, 0, newarr, 0, nprimes);
			primeNumbers = newarr;
			scan: for (int i=nprimes; i<na; ) {
				// Trial division stops past (n+1)/2; enough primes are always present because
				// earlier primes are smaller.
				final long max = (n+1)/2;
				
				for (int k=0; ;k++) {
					final long p = primeNumbers[k];
					if ((n+1)%p == 0) {
						n++;
						continue scan;
					}
					if (p >= max) {
						break;
					}
				}
				primeNumbers[i++] = ++n;
			}
			synchronized(lockClass) {
				// The larger array is kept so a concurrent shorter result never replaces it.
				if(na>primeNumbers0.length){
					primeNumbers0 = primeNumbers;
				}
			}
		}
		return primeNumbers;  
	}	
		       
	/**
	 * Assigns dense ranks by ascending caninv, where equal values share a rank. caninv is
	 * destroyed by being set to -1.
	 */
	public static int genRanks( long[] caninv, int[] ranks, boolean noHydro, int na ) {
		int rankCount = 0;	
		if( noHydro ) {
			for( int i = 0; i < ranks.length; i++ ) {
				// In no-H mode, entries already equal to -1 keep rank -1 because they never match
				// a minimum.
				ranks[ i ] = -1; 
			}
		}

		long x, min;
		while( true ) {  // until every invariant has been ranked (min==-1)
			min=-1;
			for( int i = 0; i < na; ++i ) {
				x = caninv[i];
				    /* minimum that is > -1 */
				if( min==-1 || (x!=-1 && x < min))
					min = x;
				}
			if( min!=-1 ) {
				for( int i = 0; i<na; i++) {
					if(caninv[i] == min) {
						ranks[i] = rankCount;
						caninv[i] = -1; // ... analog min=-1 --> -1 != -1 : False
					}
				}
				++rankCount;
			} else break; // all atoms done 
		}
		return rankCount;

	}
	
	/* add bits 18-19 to basic invariants array to separate chirality of atoms:
	 *    chirality 48  -> 01
	 *    chirality 128 -> 10
	 *    chirality 256 -> 11
	 *    other         -> 00
	 */
	private long[] addChiralityToGraphInvariants(long[] invFlags, MoleculeGraph mg) {
		mg = mg.getGraphUnion();
		final int atomCount= mg.getAtomCount();
		final int shift = 18;
		int atomIdx, chirality;

		for( atomIdx = 0; atomIdx < atomCount; atomIdx++ ) {
			if( isNoHydro() ){				// if we work in no hydrogen mode
				if( invFlags[ atomIdx ]==-1 ){	// and we consider plain H to be "-1", then
					continue;					// we don't need to save chirality for -1
				}
			}							
			chirality = mg.getChirality(atomIdx);

			switch (chirality) {
				case 48:
					invFlags[atomIdx] |= 1l<<shift;  
					break;
				case 128:
					invFlags[atomIdx] |= 2l<<shift;
					break;
				case 256:
					invFlags[atomIdx] |= 3l<<shift;
					break;
			}
		}
		
		return invFlags;
	}


				
	/**
		 *	Returns the size of the smallest SSSR ring of each atom
		 *	(0 if the atom is not in a ring).
		 */
	public static int[] generateSmallestRingToIdx(MoleculeGraph m){
	// An entry stays 0 for atoms in no SSSR ring.
	int[] aSR = new int[ m.getAtomCount() ];
	int idx, rlen, k;

	int[][] sssr= m.getSSSR();
	int sssrl= sssr.length;

	for (int i = 0; i < sssrl; ++i) {
		int r[]= sssr[i];
		rlen= r.length;
		for (k = 0; k < rlen; k++) {
			idx= r[k];
			
			if (aSR[idx] == 0 || aSR[idx] > rlen) {
				aSR[idx] = rlen;
			}
		}
	}
	return aSR;
	}
	
	/**
	 * A missing class becomes an Error, not a checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
