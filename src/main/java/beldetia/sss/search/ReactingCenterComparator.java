/*
 * Checks reaction target bonds against the reacting-center bits set on query bonds. Each time a
 * target is set, a Reaction built from it supplies changing-bond data, and each original target
 * bond gets a value in tRc. compareBonds then accepts or rejects a target bond from the query
 * bond's bits and that value. For bonds with no original index, it derives the value from the
 * hydrogen counts of mapped atoms.
 */
package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ArrayTools;

import java.util.Arrays;

public class ReactingCenterComparator extends MolComparator {

  /**
   * tRc is indexed by original target bond: 0 when the bond is not in the changing-bond data,
   * 67108864 when only one of its reactant or product indices exists, 100663296 when both exist.
   */
  int qRc[], tRc[];

  private boolean hasRc(final Molecule m) {
    int nb = m.getBondCount();
    for (int i = 0; i < nb; i++) {
      final MolBond b = m.getBond(i);
      // reacting center bits of the bond flags
      final int rc = b.getFlags() & 0x1e000000;
      if (rc != 0) return true;
    }
    return false;
  }

  @Override
  public void setTarget(final Molecule t) {
    // super.setTarget must run first, since initialize reads the target field it sets.
    super.setTarget(t);
    initialize();
  }

  Reaction reaction = null;
  
  public void initialize() {
    initReaction(target);
  }

  private void initReaction(final Molecule t) {
    reaction = new Reaction();
    try {
      reaction.setRequiredData(2);
      reaction.setReaction(t);
    } catch (ReactionException e) {
      e.printStackTrace();
    }
    
    int[][] cbd = reaction.getChangingBondData(false);

    int bc = t.getBondCount();
    tRc = ArrayTools.initArray(tRc, bc);
    Arrays.fill(tRc, 0, bc, 0);
    
    // Each row gives the reactant bond at index 0 and the product bond at index 3, -1 when absent;
    // rows with both absent leave tRc untouched.
    for (int i=0; i<cbd.length; i++) {
      int[] cbdr = cbd[i];
      int reactantBond = cbdr[0];
      int productBond = cbdr[3];
      if (reactantBond != -1 || productBond != -1) {
        if (reactantBond == -1) {
          tRc[productBond] = 67108864;
        } else if (productBond == -1) {
          tRc[reactantBond] = 67108864;
        } else {
          tRc[reactantBond] = 100663296;
          tRc[productBond] = 100663296;
        }
      }
    }
  }

  
  @Override
  public boolean compareBonds(final int b1, final int b2) {
    int b1m = getOrigQueryBond(b1);
    if (b1m == -1) return true;
    MolBond b = query.getBond(b1m);
    int rc = b.getFlags() & 0x1e000000;
    if (rc == 0) return true; // no restrictions at all on the other bonds...
    int b2m = getOrigTargetBond(b2);
    int trcv;
    
    // Target bonds with no original index get a value derived from the hydrogen counts of a mapped
    // atom pair.
    if (b2m == -1 ) {
      trcv = calculateImplicitHReactingCenterValue(b2);
    } else {
      trcv = tRc[b2m];
    }
    // Query values 33554432 and 134217728 need a nonzero target value, 67108864 and 100663296 need
    // that same value, 167772160 and 201326592 need 0, and any other value accepts.
    switch (rc) {
      case 33554432 :
      case 134217728 :
          return trcv == 0 ? false : true;
      
      case 67108864 : 
          return trcv == 67108864 ? true : false;
      
      case 100663296 : 
          return trcv == 100663296 ? true : false;
      
      case 167772160 :
      case 201326592 :
          return trcv == 0 ? true : false;
          
      default :
          return true;
    }
  }
  
  private int calculateImplicitHReactingCenterValue(final int bInt) {
    int a1 = getOrigTargetAtom1(bInt);
    int a2 = getOrigTargetAtom2(bInt);
    
    // The first bond atom with an original index is used; if its hydrogen count differs from that
    // of its same-map counterpart the value is 67108864, else 0. Example: counts 2 and 1 give
    // 67108864.
    int heavyAtom = a1;
    if (heavyAtom == -1) heavyAtom = a2;
    if (heavyAtom == -1) return 0;  
    
    MolAtom heavyMA = target.getAtom(heavyAtom);
    int heavyMap = heavyMA.getAtomMap();
    if (heavyMap == 0) return 0;
    int corrHeavyAtom = getCorrespondingAtom(heavyMap, heavyAtom);
    if (corrHeavyAtom == -1) return 0;
    int hCount1 = heavyMA.getImplicitHcount() + heavyMA.getExplicitHcount();

    MolAtom corrMA = target.getAtom(corrHeavyAtom);
    int hCount2 = corrMA.getImplicitHcount() + corrMA.getExplicitHcount();
    
    if (hCount1 != hCount2) return 67108864;
    
    return 0;
  }

  /**
   * Returns the highest-index other target atom with the same map number, or -1 if there is none.
   */
  private int getCorrespondingAtom(final int heavyMap, final int heavyAtom) {
    int corrHeavyAtom = -1;
    for (int i=0; i<target.getAtomCount(); i++) {
      int map2 = target.getAtom(i).getAtomMap();
      if (map2 == heavyMap && i != heavyAtom) corrHeavyAtom = i;
    }
    return corrHeavyAtom;
  }

  @Override
  public int isUsefulForQuery() {
    // Returns 1 only when bond matching is not exact and some query bond carries reacting-center
    // bits.
    if (!searcher.isExactBondMatching() && hasRc(query))
      return 1;
    return 2;
  }

  @Override
  public int isUsefulForTarget() {
    if (target.getSimplifiedMolecule() instanceof RxnMolecule) return 0;
    return 2;
  }



  
}
