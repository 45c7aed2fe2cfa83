/*
 * Runs substructure and exact structure search against a Markush target by searching its
 * supergraph, where some atoms are alternatives that cannot occur together. setTarget stores
 * either a ready Supergraph or a plain Markush molecule; findFirst0 builds the supergraph lazily
 * and caches it in sg, together with its original union graph in union. The match callbacks map
 * internal target indices through atomIdxInAtomsArray to supergraph atoms and use sg.isCompatible
 * to reject atoms that cannot coexist. Hits are reported as union atom indices. Atoms with
 * ambiguous aromaticity set hasAmbigArom, and each hit is then confirmed by expanding it into a
 * concrete molecule and searching that again.
 */
package beldetia.sss.search;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

import java.util.Iterator;
import java.util.Set;

public class MarkushSGSearch extends StructureSearch {
   private Molecule markushDiagram = null;
   Supergraph sg = null;
   MoleculeGraph union = null;

   public MarkushSGSearch() {}

   /**
    * A plain molecule leaves molecule null, so createSupergraphIfNeeded builds the supergraph on
    * the next findFirst0; a Supergraph is used directly as the target.
    */
   public void setTarget(Molecule mol) {
      if (mol instanceof Supergraph) {
         super.setTarget(mol);
         markushDiagram = ((Supergraph)mol).getMolecule();   
      } else {
         markushDiagram = mol;
         molecule  = null;
      }
      isMarkushSearch = true;
   }
   /**
    * The exclude array is ignored.
    */
   public void setTarget(Molecule mol, int[] exclude)
   {
      setTarget(mol);
   }  

   protected int[] findFirst0() throws SearchException {
      createSupergraphIfNeeded(); 
      return super.findFirst0();
   }

   /**
    * Reuses an existing supergraph, but always uninitializes and refreshes sg and union before the
    * base search starts.
    */
   private void createSupergraphIfNeeded() throws SearchException {
      if ((molecule == null) && (markushDiagram != null))
      {
         try{
            molecule = new Supergraph(markushDiagram);   
         } catch (SupergraphException e){
				throw new SearchException("Error during supergraph creation:"+e, e);
         }
      }
   
      unInitialize();
      sg = (Supergraph) molecule;
      union = sg.getOrigUnion();
   }

   /**
    * Besides the base checks, the atom being placed at depth d must be compatible with every atom
    * already placed at depths 0..d-1, and must pass the double-bond stereo records that wait for
    * depth d.
    */
   protected boolean isCompatibleIdx(int d) {
      if (!super.isCompatibleIdx(d)) {
         return false;
      }
      if (d != 0) {
         int atomD = atomIdxInAtomsArray[idx[d]];  
         for (int i = 0; i < d; i++) { 
            int atomI = atomIdxInAtomsArray[idx[i] - 1];
            if (!sg.isCompatible(atomD, atomI))
            {
               return false;
            }
         }
      }
   
      if(!checkDBSInTheMiddle(d)){
         return false;
      }
      return true;
   }

   /**
    * When a hit array is requested and option 2 is not 1, each supergraph index is replaced by its
    * atom index in the original union graph.
    */
   protected int[] restoreRearrangedHitIndices(int[] actHit) {
         int[] rearrangedHit = super.restoreRearrangedHitIndices(actHit);
         if (isHitArrayNeeded && getOption(2) != 1) {
            int[] out = new int[rearrangedHit.length];
            for (int i = 0; i < rearrangedHit.length; ++i) {
               int in = rearrangedHit[i];
               out[i] = sg.getOrigAtomIndex(in);
            }
            return out;
         } else {
            return rearrangedHit;
         }
   }

   /**
    * Both this search and the query use init mode 0. The query's targetInit is nulled during its
    * setInitMode call and then restored, so the indicator survives that call.
    */
   protected void selectInitMode() {
      int im = 0;
      setInitMode(im);
      InitializationIndicator save_ti = sub.targetInit;
      sub.targetInit = null; 
      sub.setInitMode(im);
      sub.targetInit = save_ti;
   }

   /**
    * A negative index means the atom has no supergraph counterpart, and such atoms never block a
    * match.
    */
   protected boolean areCompatibleAtoms(int i, int i1) {
      int iMol = atomIdxInAtomsArray[i];
      int i1Mol = atomIdxInAtomsArray[i1];
      if (iMol >= 0  && i1Mol >= 0)
      {
         return sg.isCompatible(iMol, i1Mol);
      } else {
         return true;
      }
   }

   /**
    * Checks newAtom against the target atoms already matched to the first dep query neighbours,
    * read from the adjacency block starting at si.
    */
   protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
      for (int i = 0; i < dep; i++) {
         int oldAtom = bto[si+sub.ind[i]];
         boolean compres = areCompatibleAtoms(oldAtom,newAtom);
         if(!compres) {
            return false;
         }
      }
      return true;
   }
   /**
    * In exact search, a hit is rejected if some supergraph atom is left out of it (and matom is
    * not 1 for it) even though it is compatible with every hit atom, because such an atom could
    * coexist with the hit and would have to be matched. Ambiguous aromaticity is checked last.
    */
   protected boolean isValidHitInner(int[] hit) throws SearchException {
      if (!isSubgraphSearch()) {
         for (int i = 0; i < matomLength; i++) {
            int origAtomIdx = atomIdxInAtomsArray[i];
            if (origAtomIdx >= 0 && (matom[i]!=1)
                  && (!ArrayTools.foundInArray(hit, i))) {
               if (isCompatibleWithAll(origAtomIdx, hit)) {
                  if (isVerbose()) {
                     System.err.println("EXACT: Atom " + origAtomIdx
                           + " should be in hit, but is missing.\n"
                           + "  So rejecting hit(inner repr.):"
                           + Dumper.dumpIntArray(hit));
                  }
                  return false;
               }
            }
         }
      }
      if (needCheckingAmbigArom())
      {
         return checkAmbigAromaticityByEnumeration(hit);
      }
      return true;
   }

   private boolean needCheckingAmbigArom() {
      return hasAmbigArom;
   }
   /**
    * Target aromaticity is always required unless option 10 is 2.
    */
   protected boolean isAromaticityNeededInTarget() {
      if (getOption(10) == 2)
      {
         return super.isAromaticityNeededInTarget();
      }
      return true;
   }

   /**
    * Sets isHitArrayNeeded as a lasting side effect so that restoreHitIndexes returns supergraph
    * indices. If no hit atom has a parent, expanding would add nothing, so the hit is accepted.
    * Otherwise the hit is expanded into a concrete molecule, and a fresh MolSearch with the same
    * query and options is pinned to the hit's atoms with option 10 set to 1.
    */
   private boolean checkAmbigAromaticityByEnumeration(int[] hit)
         throws SearchException {
        isHitArrayNeeded=true;
        int[] sgHitAtoms = restoreHitIndexes(hit);
        if (!isEnumUseful(sgHitAtoms))
        {
            return true;
        }
        Molecule enTarget = createEnumeratedTarget(sgHitAtoms);
        MolSearch ms = new MolSearch();
        ms.setQuery(getQuery());
        ms.setTarget(enTarget);
        ms.setOptions(this.options);
        // Pins query atom i to its hit atom; unmatched entries are negative and are skipped.
        for (int i=0;i<sgHitAtoms.length;i++)
        {
            if (sgHitAtoms[i]>=0)
            {
                ms.addMatch(i, sgHitAtoms[i]);
            }
        }
        if (isVerbose())
        {
            ms.setVerbose(true);
            System.err.println("Checking ambiguous aromatic solution.");
        }
        ms.setOption(10, 1);
        return ms.isMatching();
    }

    /**
     * Updates sgHitAtoms in place when the expansion is still Markush, and the caller relies on
     * those remapped indices for addMatch.
     */
    private Molecule createEnumeratedTarget(int[] sgHitAtoms)
            throws SearchException {
        Molecule enTarget;
        try{
            enTarget = sg.expand(sgHitAtoms);
        } catch(SupergraphException e)
        {
            throw new SearchException(e.getMessage(), e);
        }
        // A still-Markush expansion is aromatized with MarkushAromata and wrapped in a new
        // Supergraph; a concrete one is aromatized directly.
        if (Supergraph.isMarkushMolecule(enTarget))
        {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(enTarget);
            try{
                enTarget = new Supergraph(enTarget);   
            } catch (SupergraphException e)
            {
                throw new SearchException(e.toString(), e);
            }
            // map the hit atoms to the indices of the new supergraph
            for (int i=0;i<sgHitAtoms.length;i++)
            {
                if (sgHitAtoms[i]>=0)
                {
                    sgHitAtoms[i] = ((Supergraph)enTarget).getAtomIndex(sgHitAtoms[i]);
                }
            }
        } else {
            enTarget.aromatize();
        }
        return enTarget;
    }

    /**
     * Expansion is needed only if at least one matched supergraph atom has a parent ID other than
     * -1.
     */
    private boolean isEnumUseful(int[] sgHitAtoms) {
        for (int i=0;i<sgHitAtoms.length;i++)
        {
            int sgHitAtom = sgHitAtoms[i];
            if (sgHitAtom>=0)
            {
                if (sg.getParentID(sgHitAtom)!= -1)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hit entries whose supergraph index is negative are skipped, not treated as conflicts.
     */
    private boolean isCompatibleWithAll(int i, int[] hit) {
      for (int j=0;j<hit.length;j++)
      {
         int origAtomIdx = atomIdxInAtomsArray[hit[j]];
         if (origAtomIdx < 0)
         {
            continue;
         }
         if (sg.isCompatible(i,origAtomIdx))
         {
            continue;
         } else {
            return false;
         }
      }
      return true;
   }

   /**
    * Compares attachment counts, read from the query atom and from the target's union-graph atom.
    * With option 1 set to 1 the counts must be equal; otherwise the target may have more.
    */
   protected boolean compareHydrogens(int queryAtom, int targetAtom) {
      int qAttachments = 0;
      int tAttachments = 0;

       int qaIndex = sub.atomIdxInAtomsArray[queryAtom];
       MolAtom qma = sub.atoms[qaIndex];
       qAttachments = getAtomAttachNo(qma);
       int tMarkushIdx = getUnionIndex(targetAtom);
       MolAtom ta = union.getAtom(tMarkushIdx);
       tAttachments = getAtomAttachNo(ta);
       
         if (getOption(1) ==1)
         {
            if (qAttachments != tAttachments)
            {
               return false;
            }
         } else {
            if (qAttachments > tAttachments)
            {
               return false;
            }
         }
      return true;
   }


   /**
    * Bond count plus one for attachment type 1 or 2, or two for type 3, minus one for each
    * plain-hydrogen or LP neighbour. Example: 3 bonds, one of them to a plain H, attachment 1
    * gives 3+1-1 = 3.
    */
   private int getAtomAttachNo(MolAtom qma) {
      int attNo = qma.getBondCount();
      switch (qma.getAttach())
      {
      case 1:
      case 2:
         attNo++;
         break;
      case 3:
         attNo += 2;
         break;
      }
      // neighbours that are plain hydrogens or any-atoms are not counted
      for (int i=0;i<qma.getBondCount();i++)
      {
         MolAtom neighbour = (MolAtom)qma.getLigand(i);
         if (MolHandler.isPlainH(neighbour) || 
               neighbour.getAtno()==MolAtom.LP)
         {
            attNo--;
         }
      }
      return attNo;
   }

   /**
    * The base class fills chneib with supergraph indices. Each set entry is then replaced by the
    * union atom, among those returned by getGraphUnionWalk for that supergraph atom, that is
    * bonded to the chiral centre's union atom.
    */
   protected boolean setChiralNeighbors(int i) {
      boolean success = false;
      int chAtomIdx = idx[i] - 1; // target atom index
      MolAtom origChAtom = union.getAtom(sg.getOrigAtomIndex(chAtomIdx));
      boolean implH = false;
      int nSet = 0;
      try{
         success = super.setChiralNeighboursFromMolecule(i);
       }catch(ParityCannotBeEvaluatedYetException e){
          nSet = Integer.parseInt(e.getMessage());
          implH = true;
          success = true;
       }
      
      if(!success){
         return false;
      }
      for (int j=0;j<(implH ? 3 : 4);j++)
      {
         if (chneib[j]!=Integer.MAX_VALUE)
         {
            int[] origAtoms = sg.getGraphUnionWalk(chneib[j]);
            int k=0;
            for (;k<origAtoms.length;k++)
            {
               int origIdx = origAtoms[k];
               MolAtom ma = union.getAtom(origIdx);
               if (ma.isBoundTo(origChAtom))
               {
                  chneib[j] = origIdx;
                  break;
               }
            }
            // No union atom in the walk is bonded to the centre, so the neighbour cannot be
            // placed.
            if (k==origAtoms.length)
            {
               throw new RuntimeException("Could not assign neighbour "+j+" of "+
                  "Markush atom "+chAtomIdx+" matching to query atom "+i);
            }
         }
      }
      if (implH){
         try {
            addImplHChiralNeighbours(nSet,origChAtom, union);
         } catch (beldetia.sss.search.StructureSearch.ParityCannotBeEvaluatedYetException e) {
            return false;
         }
      }
      return true;
   }

   /**
    * The format flag is ignored; only the query's wait-for table is prepared.
    */
   protected void initDBStereo(boolean isDaylightFormat) {
      sub.initDBSWaitsFor();
   }
   
   /**
    * Records cis/trans information for the double bond between every pair of single-bonded
    * neighbours, as union indices. Ends with no bonds or with more than three connections (bonds
    * plus implicit H) are skipped. Since each end has at most three bonds, at most two neighbours
    * per end are written into neib1 and neib2.
    */
   protected void storeCTIForBondM(int bondIdx, MolBond bond){
      MolAtom atom1 = bond.getAtom1();
      MolAtom atom2 = bond.getAtom2();
      if (atom1.getBondCount()==0 || getConnectionCount(atom1)>3 
         ||  atom2.getBondCount()==0 || getConnectionCount(atom2)>3
      ){
         return;
      }
      int neibCount1 = collectNeighborsM(atom1,bond, neib1);
      int neibCount2 = collectNeighborsM(atom2,bond, neib2);
      boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1,atom2);
      for (int j=0;j<neibCount1;j++){
         for (int k=0;k<neibCount2;k++){
            int type;
            // A wiggly double bond gets the fixed type 224 for every neighbour pair; otherwise the
            // union's stereo value is masked with 0xe0.
            if (isWigglyDoubleBond){
               type = 224;    
            } else {
               int n1 = neib1[j];
               int n2 = neib2[k];
               MolAtom an1 = union.getAtom(n1);
               MolAtom an2 = union.getAtom(n2);
               type = union.getStereo2(bond,an1,an2)&0xe0;
            }
            if (verbose){
               printDBS(neib1[j], union.indexOf(atom1), union.indexOf(atom2), neib2[k],type);
            }
            storeCTInfo(bondIdx, neib1[j],neib2[k],type);
         }
      }
   }

   private int getConnectionCount(MolAtom atom1) {
      return atom1.getBondCount()+atom1.getImplicitHcount();
   }

   private int collectNeighborsM(MolAtom atom, MolBond bond, int[] neib) {
      int c=0;
      int bc = atom.getBondCount();
      for (int i=0;i<bc;i++){
         MolBond nb = atom.getBond(i);
         if (nb!=bond && nb.getType()==MolBond.SINGLE){
            MolAtom na = (MolAtom)atom.getLigand(i);
            neib[c++]=union.indexOf(na);
         }   
      }
      return c;
   }

   /**
    * Accepts every bond pair; double-bond stereo is tested in this class by checkDBSInTheMiddle
    * during matching.
    */
   protected boolean compareCT(int queryBond, int targetBond) {
		return true;		
	}
	
   /**
    * dBSWaitsFor is searched by binarySearchForFirst to find the first record that waits for depth
    * d, and every following record with the same value is checked. idx[depth] is bumped during the
    * checks and restored on both the failing and the passing path.
    */
   private boolean checkDBSInTheMiddle(int d) {
      if (isStereoSearch && (sub.hasDoubleBondStereo || exactStereoMatching)){
         int index = ArrayTools.binarySearchForFirst(sub.dBSWaitsFor, d,0,sub.ctiRecordsLength-1);
         if (index>=0){
             idx[depth]++; //for checkCTUsingIdx to work and see this next atom
             for (;index < sub.ctiRecordsLength && sub.dBSWaitsFor[index]==d;index++){
                  int dbRecord = sub.dBSRecord[index];
                  if (!checkCTUsingIdx(dbRecord)){
                     idx[depth]--;
                     return false;
                  } 
            }
            idx[depth]--;
         }
      }
      return true;
   }

   /**
    * Each cti record holds four ints: the query double-bond index, end neighbour a1, end neighbour
    * a4 and the query stereo type. The bond ends are swapped if needed so that a2 is the one
    * bonded to a1. All four atoms are mapped from idx (stored one-based) to supergraph indices
    * before the target stereo is read.
    */
   private boolean checkCTUsingIdx(int dbRecordIdx) {
      int qDBIdx = sub.ctiRecords[dbRecordIdx*4 +0];  
      //Alkene-atoms: a1 - a2 = a3. a1 is connected to a2 and is potentially present already in idx.
      int a1 = sub.ctiRecords[dbRecordIdx*4 +1];
      int a2 = sub.bFrom[qDBIdx]; 
      int a3 = sub.bto[qDBIdx];  
      int a4 = sub.ctiRecords[dbRecordIdx*4 +2];  
      int qct = sub.ctiRecords[dbRecordIdx*4 +3];  
      if (!isConnectedInQ(a1,a2)){  //a2 should be in idx already
         int t=a2;
         a2 = a3;
         a3 = t;
      }
      int ta1 = idx[a1]-1;
      int ta2 = idx[a2]-1;
      int ta3 = idx[a3]-1;
      int ta4 = idx[a4]-1;
      int sga1 = atomIdxInAtomsArray[ta1];
      int sga2 = atomIdxInAtomsArray[ta2];
      int sga3 = atomIdxInAtomsArray[ta3];
      int sga4 = atomIdxInAtomsArray[ta4];
      int tct = sg.getStereo2(sga1,sga2,sga3,sga4);
      return areMatchingCTITypes(qct, tct);
   }

   /**
    * Scans the abonds[a1] adjacency entries of a1 in the query, starting at bondidx[a1].
    */
   private boolean isConnectedInQ(int a1, int a2) {
      int bi = sub.bondidx[a1];
      for (int i=0;i<sub.abonds[a1];i++){
         if (sub.bto[bi+i]==a2) {
            return true;
         }
      }
      return false;
   }

   private int getUnionIndex(int atom) {
      int atom_sg = atomIdxInAtomsArray[atom];	
      return sg.getOrigAtomIndex(atom_sg);
   }

   /**
    * Atoms without a supergraph counterpart count as zero. Otherwise the count is the union atom's
    * edges plus its attachment points (1 for type 1 or 2, 2 for type 3).
    */
   int getExplicitEdgeCount(int targetAtom) {
      int sgAtomsIdx = atomIdxInAtomsArray[targetAtom];
      int edgeCount;
      if (sgAtomsIdx<0){
         edgeCount = 0;   
      } else {
         int atomIdx = sg.getOrigAtomIndex(sgAtomsIdx);
         MolAtom ma = union.getAtom(atomIdx);
         edgeCount = ma.getEdgeCount()+ getAttachmentCount(ma);
      }
      return edgeCount;
   }

   private int getAttachmentCount(MolAtom ma) {
      switch (ma.getAttach()){
         case 1:
         case 2:
            return 1;
         case 3:
            return 2;
         default:
          return 0;   
      }
   }

   protected RingClassifier getTargetRingClassifier() {
      return new SupergraphBondClassifier(); 
   }

   /**
    * Ambiguous aromatic atoms report 3 and set hasAmbigArom. Nothing in this class clears the
    * flag, and it later enables the enumeration check and the ring properties added for printing.
    */
   protected int getTargetAromaticity(int atomIdx) {
      int sgAtom = atomIdxInAtomsArray[atomIdx];  
      if (sgAtom>=0 && sg.isAmbiguousAromaticAtom(sgAtom))
      {
               
         hasAmbigArom = true;
         return 3;
      } else {
         return  super.getTargetAromaticity(atomIdx);
      }
   }

   /**
    * If the base comparison fails and option 10 is not 2, a query bond type accepted by
    * isQueryAromaticType still matches a target bond of type other than 4 when the supergraph
    * marks that bond as ambiguously aromatic.
    */
   protected boolean compareBondType(int queryBond, int targetBond) {
      if (super.compareBondType(queryBond, targetBond))
         return true;
         
      if (getOption(10)!= 2)
      {
            int qbt = sub.btyp[queryBond];
            int tbt = btyp[targetBond];
            if (tbt!=4 && isQueryAromaticType(qbt))
            {
               int ta1 = atomIdxInAtomsArray[bFrom[targetBond]];
               int ta2 = atomIdxInAtomsArray[bto[targetBond]];
               if (sg.isAmbiguousAromaticBond(ta1,ta2))
               {
                  return true;               
               }
               
            }            
      }
      return false;
   }

   private boolean isQueryAromaticType(int qbt) {
      return (qbt==4 || qbt==6 || qbt==7);
   }

   /**
    * Fails if, for any of bond types 1 to 3, the query has more bonds than the target; all three
    * types are checked.
    */
   protected boolean statBondCheck() {
      boolean r = true;
      for (int i=1;i<=3;i++)
      {
         if (sub.stat_bondTypeCounts[i]> stat_bondTypeCounts[i])
         {
            r = false;
         }
      }
      return r;

   }

   protected Molecule getTargetToPrint() {
      return addAmbig(super.getTargetToPrint());
   }

   /**
    * The parameter is the target being printed. For each atom of the clone, a query property named
    * AMBIG_RING<n> sets property "R" to n, for example AMBIG_RING5 gives R = 5. A suffix that is
    * not numeric makes parseInt throw.
    */
   private Molecule addAmbig(Molecule queryToPrint) {
      if (!hasAmbigArom)
      {
         return queryToPrint;
      }
      Molecule m = (Molecule)queryToPrint.clone();
      // turn AMBIG_RING<n> query properties into ring count properties
      for (int i=0;i<m.getAtomCount();i++)
      {
         MolAtom ma = m.getAtom(i);
         if (ma.hasQProps())
         {
            Set qPropNameSet = ma.getQPropNameSet();
            Iterator iterator = qPropNameSet.iterator();
            while (iterator.hasNext()){
               String k = (String)iterator.next();
               if (k.startsWith("AMBIG_RING")){
                  String s = k.substring("AMBIG_RING".length());
                  ma.setQProp("R", Integer.parseInt(s));
               }
            }
         }
      }
      return m;
   }
}
