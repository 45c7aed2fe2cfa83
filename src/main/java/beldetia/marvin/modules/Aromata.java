package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;
import java.util.Vector;

/**
 * This class finds rings, classifies them as aromatic or not, and optionally rewrites bond types
 * in the molecule it is given. Its results are kept in instance fields until the next init or
 * setMol.
 */
public final class Aromata implements CallbackIface {
	// electrons contributed by neutral heteroatoms without a ring double bond
	private static final int[] ELECTRONS = new int[118];	
	static {
		for(int i=0;i<118;i++)ELECTRONS[i]=0;
		ELECTRONS[7]=2;
		ELECTRONS[8]=2;
		ELECTRONS[15]=2;
		ELECTRONS[16]=2;
		ELECTRONS[34]=2;
		ELECTRONS[52]=2;
	}
	
	private MoleculeGraph mol=null;

	private Vector aromRing;
	private Vector nonAromRing;

	// these arrays contain the result of the aromatization
	private int[][] aromRingIdx=null;
	private int[][] nonAromRingIdx=null;

	// in case of not setting aromatic bonds the original bond types should be kept
	private int[] originalBondType=null;

	// graph invariant change counters of the aromatized molecule
	private long grinvCC = 0;
	private long daylightGrinvCC = 0;

	public final static int DL_ALIPHATIC=-1;
	public final static int DL_AROMATIC=-2;
	public final static int DL_UNKNOWN=-3;
	public final static int DL_COMPLETE_AROMATIC=-4;
	private final static int AROMATOM=-5;
	private static int PYROLIC_N=-6;
	private static int AMBIGUOUS_BOND=-7;
	private static int AMBIGUOUS_ATOM=-8;
	private static int QUERYAROMATOM=AROMATOM;

	public Aromata()
	{
		init();
	}
	public Aromata(MoleculeGraph molecule){
		mol=molecule;
		init();
	}

	public Object callback(String method, Object arg)
	{
		if(method==null)return null;
		if(method.equals("setMol"))
		{
			setMol((MoleculeGraph)arg);
		}
		else
			if(method.equals("aromatize"))
			{
				init();
				if(arg==null)aromatize();
				else if(arg instanceof Integer[])
				{
					Integer[] args=(Integer[]) arg;
					if(args.length>2){
						int f=args[0].intValue();
						// Flag bit 1 is setbonds and bit 2 is onlyAromAtoms. Bits 4 and 8 give
						// aromType, for example f = 9 gives setbonds true and aromType 2.
						aromatize((f&1)!=0 , (f&2)!=0 , args[1].intValue() , args[2].intValue(), (f&12)>>2, true);	
					}
				}
				else aromatize();
			}
			else if(method.equals("getRings")) return getRings();
			else if (method.equals("getAromRings")) return getAromRings();
			else if (method.equals("getNonAromRings")) return getNonAromRings();
			else if (method.equals("getGrinvCC")) return new Long(grinvCC);
			else if (method.equals("setGrinvCC")) grinvCC=((Long)arg).longValue();
			else if (method.equals("getDaylightGrinvCC")) return new Long(daylightGrinvCC);
			else if (method.equals("setDaylightGrinvCC")) daylightGrinvCC=((Long)arg).longValue();
			else if (method.equals("generalAromatize")) {
				setMol((MoleculeGraph)arg);
				aromatize(true,true,-1,-1,2,false);
				daylightGrinvCC = mol.getGrinvCC();
			} else if (method.equals("basicAromatize")) {
				setMol((MoleculeGraph)arg);
				aromatize(true,true,18,-1,1,false);
				grinvCC = mol.getGrinvCC();
			}
			else return null;
		return null;
	}

	private void init(){
		aromRingIdx=null;
		nonAromRingIdx=null;
		originalBondType=null;
	}

	public void setMol(MoleculeGraph molecule){
		mol=molecule;
		// Both change counters are set to -1 whenever a new molecule is set, until the next
		// general or basic aromatization stores them again.
		grinvCC=-1;
		daylightGrinvCC=grinvCC;
		init();
	}

	/**
	 * Returns indices of atoms of non-aromatic rings.
	 * @return atom indices of non-aromatic rings.
	 */
	public int[][] getNonAromRings(){
		return nonAromRingIdx;
	}

	/**
	 * Returns indices of atoms of aromatic rings.
	 * @return atom indices of aromatic rings.
	 */
	public int[][] getAromRings(){
		return aromRingIdx;
	}

	/**
	 * Returns indices of atoms of aromatic and non-aromatic rings.
	 * @return atom indices of rings.
	 */
	public int[][][] getRings(){
		int[][][] r = new int[2][][];
		r[0] = aromRingIdx;
		r[1] = nonAromRingIdx;
		return r;
	}

	public void aromatize(){
		aromatize(true,true,-1,-1,2,false);
	}

	// type =1 -> naive aromatization of all found rings
	// type =2 -> Daylight style aromatization
	public void aromatize(boolean setbonds, boolean onlyAromAtoms , int ringSize,
			int ringNumberLimit, int aromType, boolean calcRingAtomIdxes)
	{
		// the ring search will be used several times
		FindAllRings allringSearcher=new FindAllRings(mol);

		int[][] btab=mol.getBtab();
		int bondCount=mol.getBondCount();
		// The bond types are recorded before any ring is aromatized, so that resetToOriginal can
		// restore them when setbonds is false.
		originalBondType=new int[bondCount];

		for(int i=0;i<bondCount;i++){
			MolBond bond=mol.getBond(i);
			int bondType = bond.getType();
			originalBondType[i]=bondType;
		}

		if(aromType==2){
			// Daylight SP style: try the SSSR
			int[][] SSSR=mol.getSSSR();
			BitSet aromBondBitSet=null;
			aromBondBitSet=daylightAromatizationWithBitSet(mol,setbonds, onlyAromAtoms, ringSize, ringNumberLimit, SSSR, calcRingAtomIdxes, btab);
			if (calcRingAtomIdxes)
				searchAromaticAliphaticRings(allringSearcher, aromBondBitSet, ringSize, ringNumberLimit, btab);
		} else if(aromType==1){ //naiv aromatization
			if(aromRing==null)aromRing=new Vector();
			else aromRing.removeAllElements();
			if(nonAromRing==null)nonAromRing=new Vector();
			else nonAromRing.removeAllElements();


			allringSearcher.startRingSearch(ringSize, onlyAromAtoms, ringNumberLimit);
			int[][] ringIdxes=allringSearcher.getRings();

			// first separate the rings: each ring is assigned to either
			// the aromatic or to the non-aromatic container 
			for(int j=ringIdxes.length-1;j>=0;j--){
				if (isAromatic(ringIdxes[j], mol, btab)){
					aromRing.addElement(ringIdxes[j]);
					setAromRing(mol,ringIdxes[j], btab);
				}
				else nonAromRing.addElement(ringIdxes[j]);
			}	

			int size=0;
			// Aromatizing one ring can turn a neighbour's shared bond aromatic, which may make
			// that neighbour qualify. The loop repeats until a pass moves no ring.
			do{
				size=nonAromRing.size();
				// The loop iterates downward so that remove(i) does not shift the elements not yet
				// visited.
				for(int i=size-1;i>=0;i--){
					int[] ring = (int[])nonAromRing.elementAt(i);
					if(isAromatic(ring, mol, btab) || hasOnlyAromBonds(ring, mol, btab) ||
							isAzuleneRing(ring, mol, btab)){
						setAromRing(mol,ring, btab);	
						aromRing.addElement(ring);
						nonAromRing.remove(i);
					}
				}
			}while(size>nonAromRing.size()); 

			// Bond types were changed by setAromRing during classification, so they are restored
			// from the copy taken at the start.
			if(setbonds==false) resetToOriginal(originalBondType ,mol);
			else{
				int aromS=aromRing.size();
				for(int i=0;i<aromS;i++) setAromAtoms(mol,(int[])aromRing.elementAt(i)); 
			}

			if(onlyAromAtoms==false){
				nonAromRingIdx=new int[nonAromRing.size()][];
				nonAromRing.toArray(nonAromRingIdx);
			}
			else nonAromRingIdx=new int[0][];

			aromRingIdx=new int[aromRing.size()][];
			aromRing.toArray(aromRingIdx);
		} else if (calcRingAtomIdxes) {
			// only collect the bonds that are already aromatic
			BitSet aromBondBitSet = new BitSet(bondCount);
			for (int i=0; i < bondCount; i++){
				if (mol.getBond(i).getType() == MolBond.AROMATIC) {
					aromBondBitSet.set(i);
				}
			}
			searchAromaticAliphaticRings(allringSearcher, aromBondBitSet, ringSize, ringNumberLimit, btab);
		}
	}

	void searchAromaticAliphaticRings(FindAllRings allringSearcher, BitSet aromBondBitSet,
			int ringSize, int ringNumberLimit, int[][] btab){
		// search in all rings, then separate the rings with only aromatic bonds
		// from the rest
		allringSearcher.startRingSearch(ringSize, false, ringNumberLimit);
		int[][] allrings = allringSearcher.getRings();
		// With no aromatic bond, every found ring is non-aromatic and the separation step is
		// skipped.
		if (isEmpty(aromBondBitSet)) {
			aromRingIdx=new int[0][0];
			nonAromRingIdx=allrings;
		} else {
			aromRing = new Vector();
			nonAromRing = new Vector();
			separateAromNonaromRings(allrings, aromRing, nonAromRing, aromBondBitSet, btab);
			aromRingIdx=new int[aromRing.size()][];
			aromRing.toArray(aromRingIdx);
			nonAromRingIdx=new int[nonAromRing.size()][];
			nonAromRing.toArray(nonAromRingIdx);
		}
			
	}
	
	static BitSet daylightAromatizationWithBitSet(MoleculeGraph m, boolean setbonds, boolean onlyAromAtoms, int ringSize,
			int ringNumberLimit, int[][] SSSR, boolean calcRingAtomIdxes, int[][] btab){
		int sssrL=SSSR.length;
		// An empty SSSR yields null. Callers treat a null set as empty through isEmpty.
		if(sssrL==0)return null; 

		int[][] tmpSSSR = new int[sssrL][];
		int atomCount=m.getAtomCount();

		// parse the rings: if all atoms in it are aromatic and there are
		// valid number (4n+2) of electrons or if all ring atoms are 
		// aliphatic with appropriate double bond orders, the SSSR for that
		// ring equates the ring
		// otherwise handle the ring as a set of rings

		// set contains the aromatic ring systems
		boolean[] aromaticSSSR = new boolean[sssrL];
		boolean[] completeAromatic = new boolean[sssrL];
		int[] ringL = new int[sssrL];
		BitSet[] sssrAtomSetUA = new BitSet[sssrL];
		int n=0;

		// contains the marking between ring atoms
		// if any of the SSSRs contain the atom, AAidxes[idx] marked by true
		boolean[] allRingAtomIdxes = new boolean[atomCount];
		setAllRingAtomIdxes(allRingAtomIdxes,SSSR);

		for(int i=0;i<sssrL;i++){
			int[] r=SSSR[i];
			int rl=r.length;       
			ringL[n]=rl;
			// for faster operations the atoms in an appropriate data format
			BitSet s = new BitSet(atomCount);
			for(int j=0;j<rl;j++){
				int idx=r[j];
				s.set(idx);
			}

			int dlArom=isDaylightAromatic(s,0,m,allRingAtomIdxes,null);
			if(dlArom==DL_AROMATIC){
				// Only rings that are not aliphatic are kept. They are compacted to the front at
				// index n, so the arrays after n stay unused.
				aromaticSSSR[n]=true;
				tmpSSSR[n]=r; 
				sssrAtomSetUA[n]=s;
				n++;
			}else if (dlArom==DL_ALIPHATIC){
				// skip
			} else if (dlArom==DL_COMPLETE_AROMATIC){
				aromaticSSSR[n]=true;
				tmpSSSR[n]=r; 
				sssrAtomSetUA[n]=s;
				n++;
				// This uses the compacted index of the ring just stored, like the other arrays.
				completeAromatic[n-1] = true;
			} else {
				// Unknown rings are kept as non-aromatic candidates so generateRingSets can try
				// them combined with neighbouring rings.
				tmpSSSR[n] = r;
				sssrAtomSetUA[n] = s;
				n++;
			}
		}
		generateRingSets(m, n, ringL, sssrAtomSetUA, completeAromatic, aromaticSSSR, allRingAtomIdxes, ringSize, ringNumberLimit);
		
		// Ring classification has already run, but without bond updates or index output the
		// aromatic bond set is not needed.
		if(setbonds==false && calcRingAtomIdxes==false) return null;

		BitSet aromBondSet=new BitSet(m.getBondCount());
	
		for(int i=0;i<n;i++) {
			if(aromaticSSSR[i]){
				setAromRing(m, tmpSSSR[i], btab, setbonds, calcRingAtomIdxes, aromBondSet);
			}
		}

		return aromBondSet;
	}
 
	static void generateRingSets(MoleculeGraph m, int n, int[] ringL, BitSet[] sssrAtomSetUA, boolean[] completeAromatic,
			boolean[] aromaticSSSR, boolean[] allRingAtomIdxes, int ringSize, int ringNumber){
		int ac = m.getAtomCount();
		int sssrSetL = n;
		// Ring sets are only generated when more than one candidate ring remains.
		boolean hasNonAromring = n > 1;
		
		int generatedRingN=n;
		// A negative ringNumber disables the limit. With at most one ring there is nothing to
		// combine.
		if(ringNumber>=0 && generatedRingN>=ringNumber || hasNonAromring==false)return;


		// this loop generates all subsegregatable ring sets containing at least 
		// one non-aromatic ring 
		boolean[] noNewringGenerated = new boolean[sssrSetL]; // nem generaltunk u.jabb be halmazt
		boolean someRingGenerated = true;

		Vector[] generatedRingSystems=new Vector[sssrSetL];

		// ciklikusosan uj atomhalmazokat general a nem aromas gyurukbol
		// mindegyik nem aromas gyurure kulon lista
		for (int i=sssrSetL-1;i >= 0;i--){
			generatedRingSystems[i]=new Vector();	
			generatedRingSystems[i].addElement(sssrAtomSetUA[i]);
			BitSet sssrGenerator = new BitSet(sssrSetL);
			sssrGenerator.set(i);
			generatedRingSystems[i].addElement(sssrGenerator);
		}		

		while(someRingGenerated){

			for(int i=0;i<sssrSetL;i++){
				if (aromaticSSSR[i]==false && noNewringGenerated[i]==false){
					Vector ringSystem = generatedRingSystems[i];
					generateRingsBitSets(ac,sssrSetL, sssrAtomSetUA, ringSystem, ringSize);
					for (int j=ringSystem.size()-1;j>=0;j--){
						// The vector holds pairs, an atom set followed by its generator set, so j
						// steps down two at a time: j-1 is the atom set and j the generator, and
						// the extra j-- below skips the pair's first half.
						BitSet s = (BitSet)ringSystem.elementAt(j-1);
						BitSet g = (BitSet)ringSystem.elementAt(j);
						//pass the SSSR that are also aromatic rings
						int ringCorr=0;
						for(int k=aromaticSSSR.length-1;k>=0;k--){
							if(g.get(k)&&completeAromatic[k]){
								// Each completely aromatic SSSR member in the generator adds 2 -
								// (length % 4) electrons. A 6-ring gives 2 - 2 = 0, a 5-ring gives
								// 2 - 1 = 1, a 7-ring gives 2 - 3 = -1.
								int e = (ringL[k])%4;
								e = 2 - e;
								ringCorr +=e;
							}
						}
						int dlArom=isDaylightAromatic(s,ringCorr,m, allRingAtomIdxes, null);
						if(dlArom==DL_AROMATIC){
							setSSSRtoAromatic(g,aromaticSSSR);
						}
						j--;
						generatedRingN++;
						if (ringNumber>0 &&  generatedRingN>=ringNumber) return; 
					}
					if (ringSystem.size()==0) noNewringGenerated[i] = true;
				}
				else{
					generatedRingSystems[i].removeAllElements();
					noNewringGenerated[i] = true;
				}
			}

			someRingGenerated = false;
			for (int i=0;i<sssrSetL;i++) {
				someRingGenerated = !noNewringGenerated[i];
				if (someRingGenerated) break;
			}
		}
	}

	static void generateRingsBitSets(int ac, int sssrSetL, BitSet sssrA[], Vector generated, int ringSizeLimit){
		// Entries are consumed in pairs (atom set, generator set) from the tail, and new pairs are
		// appended in the same order. The loop index only moves down, so appended pairs are not
		// revisited in this pass.
		for (int i=generated.size()-1;i >= 0; i--){
			BitSet generator = (BitSet)generated.elementAt(i);
			generated.removeElementAt(i--);
			BitSet s = (BitSet)generated.elementAt(i);
			generated.removeElementAt(i);

			BitSet orSet = (BitSet)s.clone();
			BitSet andSet = (BitSet)s.clone();
			for (int j=0;j<sssrSetL; j++){
				// andSet starts as s and is restored by the or(s) at the end of each step. Only
				// SSSR rings sharing at least one atom with s are merged, and only if they are not
				// already in the generator.
				andSet.and(sssrA[j]);
				if (isEmpty(andSet)==false && generator.get(j)== false){
					orSet.or(sssrA[j]);
					// A ringSizeLimit of zero or less means no size limit. Otherwise the merged
					// atom set may not exceed that many atoms.
					if (ringSizeLimit<=0 || cardinality(orSet) <= ringSizeLimit){ 
						BitSet g = (BitSet)generator.clone();
						g.set(j);
						if(notYetGenerated(generated,g)){
							generated.addElement(orSet);
							generated.addElement(g);
						}
					}
					orSet = (BitSet)s.clone();
				}
				andSet.or(s);
			}
		}
	}

	static boolean notYetGenerated(Vector generated, BitSet g){
		// Generator sets sit at odd positions, so this walks the odd indices downward, comparing
		// with i1 and then stepping i past the paired atom set.
		for (int i=generated.size()-1; i>0;i--){
			int i1=i;
			i=i1-1;
			if(g.equals(generated.elementAt(i1))) return false;	
		}
		return true;
	}

	static boolean isAromatic(int[] r, MoleculeGraph mol, int[][] btab){
		int sum = 0;
		int pplusze=0;
		int charge=0;
		int queryaromAtom=0;

		//ヒュッケル則
		int rl = r.length;
		// Rings with fewer than five atoms are never aromatic here.
		if(rl<5)return false;

		for(int ringatomidx=rl-1;ringatomidx>=0;ringatomidx--){
			MolAtom a = mol.getAtom(r[ringatomidx]);
			if(sp2(a)==false)return false;
			int atomnumber = a.getAtno();
			if(FindAllRings.aromAtom(a)==false)return false;

			int ndbs = doubleBondNumberInRing(ringatomidx, r, mol, btab);

			if(ndbs==1){
				// the typical aromatic ring atom (aliphat aromatic atoms are not allowed here!)
				sum+=1;
			}
			else if(ndbs==0){
				// no double bond in the ring: at most one exocyclic double bond is allowed
				if (doubleBond(a)>1) return false;
				if(a.getQueryAromaticity()==1)queryaromAtom++;

				if(atomnumber==MolAtom.NOTLIST) return false; // queries can not be aromatic
				int c=1;
				int[] list=null;
				if(atomnumber==MolAtom.LIST){
					list = a.getList();
					c=list.length;
				}
				for(int k=0;k<c;k++){
					atomnumber=list!=null?list[k]:atomnumber;
					charge=a.getCharge();
					int plusze=0;
					// Only neutral atoms below valence 4 contribute a lone pair from the table.
					// For list atoms every member must contribute the same count, otherwise the
					// ring is rejected.
					if(charge==0 && a.getValence()<4)plusze=ELECTRONS[atomnumber];		
					if(k!=0 && plusze!=pplusze)return false;
					if(plusze!=0){
						if(k==0)sum+=plusze;
					}    // =2 ha -OH -SH -NH2
					else if(atomnumber==5){ // B only when neutral
						if(charge!=0)return false;
					} else if(atomnumber==6){
						// carbanion
						if(charge==-1 && k==0) sum+=2;	
						else if(charge!=1)return false;
					}else if(atomnumber==7){
						if(charge!=-1 || k!=0)return false;
						sum+=2;
					} else return false;
					pplusze=plusze;
				}	
			} else return false;
		}		

		int huckelNo = sum%4;
		if(huckelNo==2) return true; // e.g.: pi=6 -> 6 % 4 = 2		
		// The sum is taken mod 4, so the query-aromatic atoms may make up the missing electrons.
		if(huckelNo<queryaromAtom) return true; // for Queries 
		return false;
	}


	/**
	 * Verify if a probable aromatic ring is daylight aromatic. 
	 * @param s the bitset of the probable aromatic ring
	 * @param ringCorr correction for the completely aromatic rings of the ring set
	 * @param mol The molecule graph
	 * @param  allRingAtomIdxes marked atoms belonging to any ring
	 * @param ms query property key set on the Markush extension atoms,
	 * or null
	 * @return 
	 * <ul><li>-4 ( aromAtom == ringlength )
	 *     <li>-3 Unknown ( probably is aromatic ?)
	 *     <li>-2 Aromatic
	 *     <li>-1 Aliphatic
	 * </ul> 
	 */
	public static int isDaylightAromatic(BitSet s,int ringCorr, MoleculeGraph mol, boolean[] allRingAtomIdxes, String ms){
		int sum=0;
		int[] dbb = new int[3];
		int queryaromAtom=0;
		int aromAtom=0;
		boolean ambiguous=false;

		int ringlength=0;	        
		int ac = mol.getAtomCount();

		for(int i=0;i<ac;i++){
			if (s.get(i)){
				ringlength++;
				MolAtom a = mol.getAtom(i);
				int atno = a.getAtno();
				int e=-1;	

				if (FindAllRings.aromElements(atno) && sp2(a)){
					e = electronsAdded(mol,a, allRingAtomIdxes, dbb, ms);
				}else if(ms!=null && aromElementsMarkushExt(a)){
					a.setQProp(ms, 1);
					e = AMBIGUOUS_ATOM;
				}

				// hasDoubleBond stores AROMATOM in dbb[2] when the atom has an aromatic bond. The
				// counter is read and the slot is cleared before the next atom.
				if (dbb[2]==AROMATOM){
					aromAtom++;
				}
				dbb[2] = 0;

				// A single atom that cannot contribute ends the whole check.
				if(e==-1) return DL_ALIPHATIC;
				if(e==DL_UNKNOWN) return DL_UNKNOWN;

				if(e==QUERYAROMATOM) queryaromAtom++;
				else if(e==AMBIGUOUS_ATOM) ambiguous=true;
				else if(e==AMBIGUOUS_BOND) ambiguous=true;
				else sum+=e;
			}
		}
		if(ambiguous)return DL_UNKNOWN;
		// The sum is taken mod 4. A remainder of 2 fits 4n+2, for example 6 electrons gives 6 % 4
		// = 2.
		int huckelNo = (sum+(ringCorr))%4;

		// This is checked before the Hückel test, so a ring whose atoms all carry aromatic bonds
		// is reported as completely aromatic whatever its electron count.
		if ( aromAtom == ringlength) return DL_COMPLETE_AROMATIC; //minden atom aromas!

		if(huckelNo==2) return DL_AROMATIC;
		else if(huckelNo>2 && huckelNo<=queryaromAtom%4)return DL_AROMATIC;
		return DL_UNKNOWN;
	}
	
	static int electronsAdded(MoleculeGraph mol, MolAtom atom, boolean[] allRingAtomIdxes, int[] dbb, String ms){
		if(atom.hasValenceError())return DL_ALIPHATIC;
		int e=0;
		int plusze=0;
		int pplusze=0;
		int charge=atom.getCharge();
		int atno=atom.getAtno();


		if(hasDoubleBond(dbb,atom, mol, allRingAtomIdxes, ms)!=0){
			// number of double bonds to ring atoms
			int internalDoubleBondCount = dbb[0]-dbb[1];

			// atom lists: every element of the list must be able to be aromatic
			if(atno==MolAtom.LIST){
				int c=1;
				int[] list=null;
				list = atom.getList();
				c = list.length;
				for(int k=0;k<c;k++){
					if(FindAllRings.aromElements(list[k])==false){
						if(ms==null)return DL_UNKNOWN;
						else{
							atom.setQProp(ms, 1);
							return AMBIGUOUS_ATOM;
						}
					}
				}

			}


			int id = dbb[2];
			if (id==AMBIGUOUS_BOND){
				if(ms==null)return DL_UNKNOWN;
				else return AMBIGUOUS_BOND;//Markush
			}
			// The atom cannot be an sp2 ring member if it has more than one double bond to outside
			// atoms, or more than one double bond inside rings.
			if (dbb[1]>1 || (internalDoubleBondCount)>1)
				//vagy 1. tobb vala a kulso atomok kozul, mint egy (egy 1, mint hagyomanyos kettoskotes)
				//vagy 2. 2 bel vagy 1 kulso atom volt ketteskotesben
				return DL_ALIPHATIC;
			else{
				MolAtom ext = (id>=0)?mol.getAtom(id):null;

				if (internalDoubleBondCount>0){
					if (atno==16) {
						if(charge!=1 || atom.getValence()!=3) return DL_ALIPHATIC;
						else e=1;
					}
					else if (atno==7 || atno==15){
						if((charge==1 && atom.getValence()==4) || (charge==0 && (atom.getValence()==3
								|| atom.getValence()==5 && id>=0 && ext.getAtno()==8)))
							e=1;
						else return DL_ALIPHATIC;
					} else{
						e=1;
					}
				}
				else if (id>=0){
					// exocyclic double bond
					if (atom.getRadical()!=0) return DL_ALIPHATIC;
					if ((atno==7 || atno==15)){
						if(charge!=1) return DL_ALIPHATIC;
						else e=1;
					} else if (charge==0){
						int extAtno=ext.getAtno();
						if(atno==16){
							// Here the exocyclic partner's atomic number decides between 2
							// electrons and -1, and -1 makes the caller treat the ring as
							// aliphatic.
							if(charge==0 && ext.getAtno()==8)e=2;
							else e=-1;
						}else if(ms!=null && (aromElementsMarkushExt(ext) || extAtno==MolAtom.LIST)){
							ext.setQProp(ms, 1);
							return AMBIGUOUS_ATOM;
						} else if (ext.getAtno()==6) e=1;
					}
				}
			}
		}else{ //no ring-bond2
			if(atom.getQueryAromaticity()==1) return QUERYAROMATOM;

			int c=1;
			int[] list=null;


			if(atno==MolAtom.LIST){
				list=atom.getList();
				c=list.length;
			}

			for(int k=0;k<c;k++){
				atno=list!=null?list[k]:atno;

				if(atno==16 && atom.getEdgeCount()>2) return DL_ALIPHATIC; // many bond to sulfur are not allowed
				// For list atoms, every element must contribute the same number of lone-pair
				// electrons as the first one.
				if(charge<=0 && atom.getValence()<4){
					if(k==0)plusze=ELECTRONS[atno];		
					else{
						if(plusze!=ELECTRONS[atno]){
							if(ms==null)return DL_ALIPHATIC;
							else{
								atom.setQProp(ms, 1);
								return AMBIGUOUS_ATOM;
							}
						}
					}
				}
				// for C generation as aromatic belive only +/-
				if(c==1 && atno==6){
					if(charge==-1)return 2;
					if(charge==1) return 0;
					return -1;
				}
			}
			e=plusze;
			if(e==0)return DL_ALIPHATIC;		
		}

		return e;
	}

	static int doubleBondNumberInRing(int x, int[] ring, MoleculeGraph mol, int[][] btab){
		int size=ring.length;
		int h = ring[x];
		int p = ring[(x+size-1)%size];
		int n = ring[(x+1)%size];

		MolBond b = mol.getBond(btab[h][n]);

		int typen=b.getType();
		// Bond types 7 and 6 are mapped to double and single before the comparison.
		typen=typen==7?MolBond.DOUBLE:typen==6?MolBond.SINGLE:typen;

		b = mol.getBond(btab[h][p]);
		int typep=b.getType();
		typep=typep==7?MolBond.DOUBLE:typep==6?MolBond.SINGLE:typep;

		if((typep==MolBond.SINGLE && typen==MolBond.SINGLE))return 0;
		else if((typen==MolBond.DOUBLE || typen==MolBond.AROMATIC) && (typep==MolBond.SINGLE ||  typep==MolBond.AROMATIC))return 1;
		else if((typep==MolBond.DOUBLE || typep==MolBond.AROMATIC) && (typen==MolBond.SINGLE ||  typen==MolBond.AROMATIC))return 1;
		else return 2;
	}

	// dbb[0] = number of double bonds
	// dbb[1] = number of double bonds to atoms outside all rings
	// dbb[2] = index of such an exocyclic atom, -1 if there is none,
	//          or a marker for aromatic and ambiguous bonds
	static int hasDoubleBond(int[] ret, MolAtom a, MoleculeGraph m, boolean[] r, String ms){
		int s=0;
		int e=0;
		int el=-1;
		int edgeCount=a.getEdgeCount();
		for(int i=0;i<edgeCount;i++){
			MolBond b = a.getBond(i);
			int t = b.getType();
			// count intrinsically aromatic bond as ketteskotes
			if(t==MolBond.DOUBLE){
				s++;
				if(r!=null){
					int l=m.indexOf(a.getLigand(i));
					if(r[l]==false){ 
						e++;
						el=l;
					}			
				}	
			}
			else if(t==MolBond.AROMATIC || (ms==null && t==7)){
				ret[0]=1;ret[1]=0;
				ret[2]= (t==MolBond.AROMATIC)?AROMATOM:0;
				return 1;
			}else if(t==5 || t==0 || (ms!=null && t==7) ){
				ret[0]=1;ret[1]=0;
				ret[2]= AMBIGUOUS_BOND;
				if(ms!=null){
					a.setQProp(ms, 1);
					((MolAtom) a.getLigand(i)).setQProp(ms, 1);
				}
				return 1;
			}
		}
		ret[0]=s;ret[1]=e;ret[2]=el;
		return ret[0];
	}

	static int doubleBond(MolAtom a){
		int s=0;
		int edgeCount=a.getEdgeCount();
		for(int i=0;i<edgeCount;i++){
			int t = a.getBond(i).getType();
			if(t==MolBond.DOUBLE || t==7)s++;
		}
		return s;
	}

	static boolean hasAromaticBond(MolAtom a){
		int edgeCount=a.getEdgeCount();
		for(int i=0;i<edgeCount;i++){
			int t = a.getBond(i).getType();
			if(t==MolBond.AROMATIC) return true;
		}
		return false;
	}

	static boolean isAzuleneRing(int[] ring, MoleculeGraph mol, int[][] btab){
		int size=ring.length;
		if(size!=5)return false;
		int x=0;

		for(int i=0;i<size;i++){
			int h = ring[i];
			int n = ring[(i+1)%size];
			MolBond b = mol.getBond(btab[h][n]); 
			if(b.getType()==MolBond.SINGLE)x++;
			else if(b.getType()==MolBond.AROMATIC)continue;
			else return false;
		}

		// The ring has exactly five bonds, one single and the rest aromatic.
		return x==1;
	}

	static boolean hasOnlyAromBonds(int[] ring, MoleculeGraph mol, int[][] btab){
		int size=ring.length;
		for(int i=0;i<size;i++){
			int h = ring[i];
			int n = ring[(i+1)%size];
			MolBond b = mol.getBond(btab[h][n]); 
			if(b.getType()!=MolBond.AROMATIC)return false;	

		}
		return true;
	}

	static void setAromRing(MoleculeGraph m, int[] r, int[][] btab){
		int rl=r.length;
		for(int i=0;i<rl;i++){
			int h=r[i];
			int n=i==r.length-1?r[0]:r[i+1];
			int bIdx=btab[h][n];
			setToAromatic(m.getBond(bIdx));
		}
	}
	
	private static void setToAromatic(MolBond bond){
		int bondflag=bond.getFlags();
		int bt=bondflag&7;
		// Bonds already of type aromatic, 6 or 7 are left unchanged.
		if(bt==MolBond.AROMATIC || bt==6 || bt==7) return;
		// clear the bond type and the stereo bits
		bondflag&=~0x1ff;
		bond.setFlags(bondflag | MolBond.AROMATIC);
	}

	static void setAromRing(MoleculeGraph m, int[] r, int[][] btab, boolean setbonds, boolean calcRingAtomIdxes, BitSet aromBondSet){
		int rl=r.length;
		for(int i=0;i<rl;i++){
			int h=r[i];
			int n=i==r.length-1?r[0]:r[i+1];
			int bIdx=btab[h][n];
			if(calcRingAtomIdxes)
				aromBondSet.set(bIdx);
			if(setbonds){
				setToAromatic(m.getBond(bIdx));
				MolAtom a = m.getAtom(h);
				// The query aromaticity flag is reset on every atom of a ring that gets aromatic
				// bonds.
				a.setQueryAromaticity(0);//important
			}	
		}
	}

	static void setAromAtoms(MoleculeGraph m, int[] r){
		int rl=r.length;
		for(int i=0;i<rl;i++){
			MolAtom a = m.getAtom(r[i]);
			a.setQueryAromaticity(0);//important
		}
	}

	static boolean sp2(MolAtom a){
		if(aromElementsMarkushExt(a))return false;
		if(a.hasValenceError())return false;
		// Atoms carrying a DO_NOT_AROMATIZE query property of zero or more are excluded.
		if(a.getQPropAsInt("DO_NOT_AROMATIZE")>=0) return false;
		int atno = a.getAtno();
		if(atno==15 || atno==7) return a.getValence()<6;
		if(atno==16) return a.twicesumbonds(true,false)<9;
		// A carbon with four or more explicit bonds plus implicit hydrogens cannot be sp2.
		if(atno==6) return (a.getBondCount() + a.getImplicitHcount() < 4);
		return true; 
	}

	public static MoleculeGraph toAromatic(MoleculeGraph m){
		Aromata ar=new Aromata(m);
		ar.aromatize();
		return m; 
	}

	static void resetToOriginal(int[] bondData, MoleculeGraph mol){
		MolBond b=null;
		int bl=bondData.length;
		for(int i=0;i<bl;i++){
			b= mol.getBond(i);
			// Only the masked flag bits are restored from the saved copy.
			b.setFlags(bondData[i],7);
		}
	}

	static int getOnes(boolean[] s, int l){
		int n=0;
		for(int i=0;i<l;i++){
			if(s[i])n++;
		}
		return n;
	}

	static int[] toInt(boolean[] s, int l){
		int[] r=new int[getOnes(s,l)];
		int n=0;
		for(int j=0;j<l;j++)if(s[j]) r[n++]=j;
		return r;
	}

	static boolean hasTwoCommonAtom(boolean[] s, int[] r){
		int n=0;
		int rl=r.length;
		for(int i=0;i<rl;i++)if(s[r[i]]){n++;if(n==2)return true;}
		return false;
	}

	static long set(long s, int i){
		// Indices outside 0..63 are ignored and leave the mask unchanged.
		if (i>=0 && i < 64){//noout of index
			long pow2 = 1L << i;
			s=(s | pow2);
		}
		return s;
	}

	static boolean get(long s, int i){
		long pow2 = 1L << i;
		return (s & pow2)!=0;
	}

	private static int cardinality(long val) {
		val -= (val & 0xaaaaaaaaaaaaaaaaL) >>> 1;
		val = (val & 0x3333333333333333L) + ((val >>> 2) & 0x3333333333333333L);
		val = (val + (val >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
		val += val >>> 8;
		val += val >>> 16;
		return (((int) val) + ((int) (val >>> 32))) & 0xff;
	}

	private static int cardinality(BitSet s){
		int sum = 0;
		int unitsInUse = s.length();
		for (int i=0;i<unitsInUse;i++) if(s.get(i)) sum++;
		return sum;
	}

	static boolean isEmpty(BitSet s){
		// A null set counts as empty, as does a set with no bit set.
		return s==null || s.length()==0;
	}

	static void separateAromNonaromRings(int[][] rings, Vector aromRing, Vector nonAromRing,
			BitSet s, int[][] btab){
		int l= rings.length;
		for(int i=0;i<l;i++){
			boolean aromatic=true;
			int[] r=rings[i];
			int rl=r.length;
			for(int j=0;j<rl;j++){
				// A ring is aromatic only if every bond between consecutive atoms, including the
				// closing bond back to the first atom, is in the set.
				int bidx=btab[r[j]][r[(j+1)%rl]];
				if(s.get(bidx)==false){
					aromatic=false;
					break;
				}
			}
			if(aromatic==true)	aromRing.addElement(r);
			else nonAromRing.addElement(r);
		}
	}

	static void setSSSRtoAromatic(BitSet s, boolean[] aromaticSSSR)
	{
		for(int i=aromaticSSSR.length-1;i>=0;i--){
			if(s.get(i)){
				aromaticSSSR[i]=true;
			}
		}
	}

	static boolean aromElementsMarkushExt(MolAtom a){
		if(a.isLinkNode())return true;
		int atno=a.getAtno();
		return atno==MolAtom.ANY || atno==MolAtom.RGROUP || atno==MolAtom.NOTLIST;
	}
	
	/**
	 * Marks atoms belonging to any ring.
	 * @param AAidxes out parameter, marked atoms belonging to any ring
	 * @param sssr SSSR
	 */
	public static void setAllRingAtomIdxes(boolean[] AAidxes, int[][] sssr){
		int sssrL = sssr.length;
		for(int i = 0; i<sssrL; i++){
			int[] r = sssr[i];
			int rl = r.length;
			for(int j = 0; j<rl; j++){
				int idx=r[j];
				AAidxes[idx] = true;
			}
		}
	}
}
