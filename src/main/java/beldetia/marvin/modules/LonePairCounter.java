/*
 * Works out, for every atom of a MoleculeGraph, how many nonbonding electrons, lone pairs and
 * radical electrons it carries, and can optionally write derived formal charges and radical codes
 * back onto the atoms. calcLonePairCount drives the flow in three steps. initLonePairCount builds
 * the neighbour tables and reads explicit lone pairs and radicals. calcLoneElectronCount derives
 * implicit nonbonding electrons from group value, charge and bonding electrons and, when enabled,
 * moves single electrons between nearby atoms. setLonePairCount then splits the result into pairs
 * and radicals. The per-atom arrays, the neighbour tables and the search buffers sAtom, di and
 * sphereSize are shared by all steps, so the order matters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Serves results both through the callback command interface and through getters; every array is
 * indexed by atom position in the molecule's atom array and holds data only after
 * calcLonePairCount has run.
 */
public class LonePairCounter implements CallbackIface {
    
    /**
     * Molecule being analysed; set by setMolecule or by the first callback.
     */
    private MoleculeGraph mol;
    /**
     * Atoms of mol after initialisation; during setAromState it briefly points at the atoms of a
     * clone.
     */
    private MolAtom[] atomArray;
    /**
     * Bond lookup by atom pair: bHtab[a][b] is passed to mol.getBond for the bond joining a and b,
     * so it is only read when b is below atomCount.
     */
    private int[][] bHtab;
    /**
     * Neighbour lists per atom; entries at or above atomCount are not real atoms and are counted
     * as one single bond each by getBondingElectrons and as hydrogens by isProtonated.
     */
    private int[][] cHtab;
    private int atomCount;
    
    /**
     * Nonbonding electrons derived from valence rules, on top of lone pairs and radicals already
     * given explicitly; it can go negative, and setLonePairCount clamps the pair count derived
     * from it.
     */
    private int[] implicitNBEC;
    private int[] implicitEPC;
    private int[] implicitRC;
    
    /**
     * Explicit nonbonding electrons: twice explicitEPC plus explicitRC, filled in
     * setLonePairCount.
     */
    private int[] explicitNBEC;
    /**
     * Lone pairs drawn as neighbour atoms with atomic number 111, counted by setExistingLPCount;
     * electron transfers can lower it.
     */
    private int[] explicitEPC;
    /**
     * Radical electrons decoded from each atom's radical code; electron transfers in
     * setnvLECChange can raise or lower it.
     */
    private int[] explicitRC;
    /**
     * Filled in setLonePairCount so that it always ends equal to initBEC.
     */
    private int[] explicitBEC;
    
    private int[] allNBEC; 
    /**
     * Nonbonding plus bonding electrons per atom.
     */
    private int[] allEC;
    private int[] allEPC;
    
    /**
     * When set, calcLoneElectronCount recomputes formal charges and writes them onto the
     * molecule's atoms. This flag and the two below default to false, and nothing in this class
     * sets them.
     */
    boolean showFormaCharge = false;
    /**
     * When set, calcLoneElectronCount runs reduceRadicalAtoms to move single electrons between
     * atoms before pairs are counted.
     */
    boolean mfls = false;
    /**
     * When set, setLonePairCount rewrites each atom's radical code from the computed radical
     * electrons.
     */
    boolean showRadical = false;
    
   /*aromatikus atomok tarolasa
    - araAtom[i]=0 nem aromatikus
    - araAtom[i]=1 aromatikus
    - corr[i]= 0 nem lesz Fc-ons korrekcio
    - corr[i]=-2 lesz Fc-ons korrekcio
   */
    private int[] araAtom;
    /**
     * Added back by setFormalCharge and getActualCharge, so the two electrons moved into the extra
     * aromatic bond unit do not show up as charge.
     */
    private int[] corr;
    
    /**
     * Set as a side effect of every getMainGroupNumber call, true when the element has no MGN
     * entry; callers read it right after that call, so any lookup in between changes what it
     * refers to.
     */
    boolean METAL;
    /**
     * Reset to true for each atom by getBondingElectrons and cleared when that atom has a bond of
     * type 2, or of the type mapped to 2, to a real non-LP neighbour.
     */
    boolean changeAble= false;
    int ImpHCount; //implicit hidrogenek szama
    
    /**
     * Charges read from the atoms, replaced by recomputed values when showFormaCharge is set; LP
     * atoms stay at 0.
     */
    private int[] formalCharge;
    /**
     * Valence electron value by atomic number, built in initLonePairCount; 0 means no entry and
     * makes the atom count as METAL, and an atomic number of 150 or more would index past the
     * table.
     */
    int[] MGN;
    /**
     * Electronegativity by atomic number; elements without an entry read 0.0, so they compare as
     * less electronegative than every listed element.
     */
    double[] EN;
    /**
     * Bonding electrons per atom from getBondingElectrons; electron transfers never change it.
     */
    int[] initBEC;
    /**
     * Bond-order units per atom, including one per implicit neighbour entry, the aromatic extras
     * and the +1 of the aromatic correction; twice this is the bonding share in valence totals.
     */
    int[] bondCount;
    final int MINUS=-1;
    final int PLUS=1;
    final int ZERO=0;
    final int SUCCESS=1;
    final int UNSUCCESS=0;
   /*di[Atom][0]|di[Atom][1]:
    di[Atom][0]: "1" elerheto; "0" nem elerheto
    di[Atom][1]: tavolsag kotesekben
    */
    int[][] di;
    /**
     * Filled once per run by setDelocAbleAtoms and read by calcDelocPath.
     */
    int delocAble[];
    /**
     * Number of valid entries at the front of sAtom after the last calcDelocPath or isRingBond
     * call.
     */
    int sphereSize;
    /**
     * Breadth-first visiting order written by calcDelocPath and isRingBond, padded with -1; both
     * overwrite it, so a loop over sAtom must not call a ring test.
     */
    int sAtom[];
    
    
    
    /**
     * Computes only when no molecule is stored yet, taking arg as the molecule. Later calls, and
     * calls after setMolecule, skip the computation and return the arrays already held. Unknown
     * commands return null. The returned arrays are the fields themselves, so a caller's changes
     * show up in later results.
     */
    public Object callback(String cmd, Object arg) {
        Object retval=null;
        
        if (mol==null) {
            mol=(MoleculeGraph)arg;
            calcLonePairCount();
        }
        
        if (cmd.equals("getLonePairCount")){
	    retval=implicitEPC;
	} else if (cmd.equals("getExplicitLonePairCount")) {
	    retval=explicitEPC;
	} else if (cmd.equals("getImplicitRadicalCount")) {
	    retval=implicitRC;
	}
	return retval;
    }
    

    /**
     * Stores the molecule without computing anything; calcLonePairCount must follow before any
     * getter returns data.
     */
    public void setMolecule(MoleculeGraph molecule) {
        mol=molecule;
    }

    /**
     * Initialisation allocates every array and reads explicit pairs and radicals, the electron
     * count fills implicitNBEC and initBEC, and the last step derives pairs and radicals from
     * them. Calling it again rebuilds all arrays from the molecule's current state.
     */
    public void calcLonePairCount() {
        initLonePairCount();
        calcLoneElectronCount();
        setLonePairCount();
    }
    
  
    public int[] getImplicitLonePairCount() {
        return implicitEPC;
    }

    public int[] getExplicitLonePairCount() {
        return explicitEPC;
    }

    public int[] getImplicitRadicalCount() {
        return implicitRC;
    }
    
     public int[] getExplicitRadicalCount() {
        return explicitRC;
    }
    
    public int[] getImplictNBECounts() {
        return implicitNBEC;
    }
    
    public int[] getExplicitNBECounts() {
        return explicitNBEC;
    }
    
    /**
     * Returns the number of nonbonding electrons of the atoms.
     * @return intArray
     */
    public int[] getNBECounts() {
        return allNBEC;
    }
    /**
     * Returns all electrons of the atom.
     * @return intArray
     */
    public int[] getAllEC() {
        return allEC;
    }
    
    /**
     * Implicit plus explicit lone pairs, unlike the callback command of the same name, which
     * returns implicit pairs only.
     */
    public int[] getLonePairCount() {
        return allEPC;
    }

    /**
     * Always equal to initBEC; see setLonePairCount.
     */
    public int[] getExplicitBECounts() {
        return explicitBEC;
    }
    
    
     /**
      * atomCount must be set before setAromState, which sizes araAtom and corr from it. cHtab must
      * exist before setExistingLPCount and setDelocAbleAtoms, which walk it. sAtom is allocated
      * here, so calcDelocPath only works after this has run.
      */
     private void initLonePairCount() {
        atomCount=mol.getAtomCount();
        ImpHCount=mol.getImplicitHcount();

       
        setAromState();
        // Replaces the clone's atoms left by setAromState, so later writes of charges and radicals
        // reach the caller's molecule.
        atomArray=mol.getAtomArray(); 
        bHtab=mol.createBHtab();
        cHtab=mol.createCHtab();
        
        
        implicitNBEC=new int[atomCount];
        
        implicitEPC =new int[atomCount];

        implicitRC =new int[atomCount];
        
        explicitEPC=new int[atomCount];

        explicitRC =new int[atomCount];
        
        explicitNBEC=new int[atomCount];
        
        explicitBEC=new int[atomCount];
        
        allNBEC=new int[atomCount];
        allEC=new int[atomCount];
        allEPC=new int[atomCount];
        formalCharge=new int[atomCount];
        initBEC=new int[atomCount];
        
        bondCount=new int[atomCount];
       //sAtom[i]=-1 || sAtom[i]=Atom.number
        sAtom=new int[atomCount];
        
        // Neighbours with atomic number 111 become explicit lone pairs of the atom they are bonded
        // to.
        setExistingLPCount();
        
        setExisitngRadicalCount();
        
        setDelocAbleAtoms();
        
        // Only the listed atomic numbers get a nonzero value; every other atomic number reads 0
        // and is skipped as METAL.
        MGN= new int [150];
        MGN[1]=1;MGN[5]=3;MGN[13]=3;MGN[31]=3;MGN[49]=3;MGN[81]=3;
        MGN[6]=4;MGN[14]=4;MGN[32]=4;MGN[50]=4;MGN[82]=4;
        MGN[7]=5;MGN[15]=5;MGN[33]=5;MGN[51]=5;MGN[83]=5;
        MGN[8]=6;MGN[16]=6;MGN[34]=6;MGN[52]=6;MGN[84]=6;
        MGN[9]=7;MGN[17]=7;MGN[35]=7;MGN[53]=7;MGN[85]=7;
        MGN[2]=8;MGN[10]=8;MGN[18]=8;MGN[36]=8;MGN[54]=8;MGN[86]=8;
        
        
        // Elements missing here read 0.0 in every electronegativity comparison.
        EN= new double [150];  
        EN[1]=2.1;EN[5]=2.0;EN[6]=2.5;
        EN[7]=3.0;EN[8]=3.5;
        EN[9]=4.0;EN[17]=3.0;EN[35]=2.8;EN[53]=2.5;
        EN[16]=2.5;EN[34]=2.4;EN[15]=2.1;EN[50]=1.8;
    }
    
    
     /**
      * Integer division truncates toward zero, so an implicit count of 5 gives 2 pairs, and a
      * negative count such as -3 gives -1, which is clamped to 0.
      */
     private void setLonePairCount() {
        for (int i=0; i<atomCount;i++) {
            int loneElectronPair=implicitNBEC[i]/2;
            implicitEPC[i]=loneElectronPair>=0?loneElectronPair:0;
        }
        //radikalis szempontok figyelembevetelevel
        for (int i=0; i<atomCount;i++) {
            // The electron left after pairing becomes a radical: 5 - 2*2 = 1. A negative count
            // makes d negative and leaves implicitRC at 0.
            int d=implicitNBEC[i]-2*implicitEPC[i];
            if (d>=0) {
                implicitRC[i]=implicitNBEC[i]-2*implicitEPC[i];
            }
        }
       
        //allNBEC,allEPC setelese
        for (int i=0; i<atomCount;i++) {
            explicitNBEC[i]=2*explicitEPC[i]+ explicitRC[i];
            allNBEC[i]=implicitNBEC[i]+explicitNBEC[i];
            allEC[i]=allNBEC[i]+initBEC[i];
            allEPC[i]=explicitEPC[i]+implicitEPC[i];
            // allEC just added initBEC to the same nonbonding total, so this works out to initBEC.
            explicitBEC[i]=allEC[i]-explicitNBEC[i]-implicitNBEC[i];
        }
        // Runs after every count is final, because addRadical reads implicitRC and explicitRC.
        if (showRadical) {
            addRadical();
        }
    }
 
    
     /**
      * Four passes in fixed order over the non-LP atoms, each moving one electron through
      * setnvLECChange. Electron-poor atoms first pull an electron from nearby. Electron-rich atoms
      * then push one out. Positive atoms without hydrogen next take one from a less
      * electronegative neutral atom. Last, atoms over their shell limit hand one away. Later
      * passes see counts changed by earlier ones, and each atom starts at most one transfer per
      * pass.
      */
     private void reduceRadicalAtoms() {
         //pl XH4+
         for (int i=0; i<atomCount;i++) {
            if (!isLP(i) && getRequiredElectrons(i)>0) {
                addElectronToAcceptor(i);
            }
         }
         //pl R-SH;
         for (int i=0; i<atomCount;i++) {
            if (!isLP(i) && getRequiredElectrons(i)<0) {
                getElectronFromDonor(i);
            }
         }
         //pl:Me3_NH3+  ->sp3N (elektronszegeny atom redukalasa)
         for (int i=0; i<atomCount;i++) {
            if (!isLP(i) && getActualCharge(i)>0 && !isProtonated(i)) {
                neutralize(i);
            }
         }
         //pl DMSO
         for (int i=0; i<atomCount;i++) {
            if (!isLP(i) && isBadValenceState(i)) {
                repairBadValenceState(i);
            }
         }
    }
     
     /**
      * The limit is 8 valence electrons for atomic numbers up to 10 and 12 above; a sulfur with
      * implicitNBEC 4 and 6 bond units sums 4 + 12 = 16 and is bad.
      */
     private boolean isBadValenceState(int ai) {
         int sumEc=getActualValenceElectronCount(ai);
         int protonCount=atomArray[ai].getAtno();
         if (protonCount<=10) {
            //a vegyertekelektronok szama nem lehet nagyobb mint 8
            //radikalis elektronok is szamitanak
            if (sumEc>8) {
                return true;
            }
        } else {
            if (sumEc>12) {
                return true;
            }
        }
         
         return false;
     }
     
     /**
      * Implicit and explicit nonbonding electrons plus two per bond unit; carbon with four single
      * bonds and no free electrons gives 8.
      */
     private int getActualValenceElectronCount(int ai) {
        return implicitNBEC[ai]+2*explicitEPC[ai]+2*bondCount[ai]+explicitRC[ai];
     }
     
     private int getActualFreeElectronCount(int ai) {
        return implicitNBEC[ai]+2*explicitEPC[ai]+explicitRC[ai];
     }
     
     /**
      * Walks atoms reachable through delocalisable atoms, nearest first, and gives one electron to
      * the first one whose shell and neighbour charges allow it; when none qualifies, nothing
      * changes.
      */
     private void repairBadValenceState(int donor) {
         calcDelocPath(donor,atomCount);
         int acceptor;
         boolean find=false;
         for (int j=0; j<sphereSize && !find;j++){
              acceptor=sAtom[j];
              if(isAcceptorChargeAble(acceptor)) {
                  if(setnvLECChange(acceptor,donor)) {
                      find=true;
                  }
              }
        }
         
     }
     
     /**
      * Moves one electron from donor to acceptor's implicitNBEC. A donor with at least one
      * implicit nonbonding electron pays from that. Otherwise it spends an explicit radical
      * electron, and failing that it splits an explicit lone pair, leaving one radical electron
      * behind. Returns false with nothing changed when the donor has none of these.
      */
     private boolean setnvLECChange(int acceptor,int donor) {
         int actualCount=implicitNBEC[donor]-1;
         // Negative means implicitNBEC was 0 or below, so the explicit counts must pay.
         if (actualCount<0) {
                if(explicitRC[donor]>0) {
                    explicitRC[donor]--;
                    implicitNBEC[acceptor]++;
                } else if (explicitEPC[donor]>0) {
                    explicitEPC[donor]--;
                    explicitRC[donor]++;
                    implicitNBEC[acceptor]++;
                } else {
                    return false;
                }
            } else {
                    implicitNBEC[donor]--;
                    implicitNBEC[acceptor]++;
            }
        return true;
     }
     /**
      * Checks the charge the acceptor would have after gaining one electron, its current charge
      * minus one; a nonzero result must not sit next to a neighbour of the same sign. A neutral
      * acceptor would become -1, so no neighbour may already be negative.
      */
     private boolean isAcceptorChargeAble(int acceptor) {
        if(isHybridForbidden(acceptor)) {return false;}
        int ac=getActualCharge(acceptor)-1;
        int aSign=getSign(ac);
        if (aSign!=0 && !isChargeAble(acceptor,aSign)) {return false;}
        return true;
     }
     /**
      * True when the atom has an implicit neighbour entry, at or above atomCount, or an explicit
      * hydrogen neighbour; lone-pair neighbours are skipped.
      */
     private boolean isProtonated(int ai) {
         int nb;
         int protonCount;
         for (int i=0;i<cHtab[ai].length;i++){
             nb=cHtab[ai][i];
             if (nb>=atomCount) {
                 return true;
             }else if (!isLP(nb)){
             protonCount=atomArray[nb].getAtno();
             if (protonCount==1) {
                 return true;
                }
             }
         }
         return false;
     }
     /**
      * Looks, nearest first, for a neutral donor with free electrons whose electronegativity is at
      * least 0.5 below the acceptor's: N (3.0) can take from C (2.5) but not from Cl (3.0). It
      * stops after the first successful transfer.
      */
     private void neutralize(int acceptor) {
         calcDelocPath(acceptor,atomCount);
         int donor;
         boolean Find=false;
         int ap=atomArray[acceptor].getAtno();
         int dp;
         for (int j=0; j<sphereSize && !Find;j++){
              donor=sAtom[j];
              dp=atomArray[donor].getAtno();
              if(EN[ap]-EN[dp]>=0.5) {
                  if(getActualCharge(donor)==ZERO) {
                      if(isAtomHasLoneElectron(donor)) {
                          if(!isForbiddenCharge(acceptor,donor)) {
                              if(setnvLECChange(acceptor,donor)) {
                                  Find=true;
                              }
                          }
                      }
                  }
              }
        }
     }
     /**
      * Radical electrons count too, so a single unpaired electron is enough.
      */
     private boolean isAtomHasLoneElectron(int ai) {
         int sumEc=getActualFreeElectronCount(ai);
         if (sumEc>0) {
             return true;
         }
         return false;
     }
     
     /**
      * Two-stage search, nearest first. It first tries any reachable atom with an electron
      * surplus. Only if that fails does it try any reachable atom holding at least two free
      * electrons that is less electronegative than the acceptor. Both stages stop at the first
      * allowed transfer.
      */
     private void addElectronToAcceptor(int acceptor) {
        calcDelocPath(acceptor,atomCount);
        int donor;
        int j=0;
        boolean Find=false;
        for (;j<sphereSize && !Find;j++){
             donor=sAtom[j];
              if(getRequiredElectrons(donor)<0) {
                  if(!isForbiddenCharge(acceptor,donor)) {
                      if(setnvLECChange(acceptor,donor)) {
                                  Find=true;
                      }
                  }
              }
        }
        // Resets the index for the second scan; Find stays true after a first-stage success, which
        // skips the second loop.
        j=0;
        int ap=atomArray[acceptor].getAtno();
        int dp;
        for (; j<sphereSize && !Find;j++){
            donor=sAtom[j];
            if(isAtomHasLP(donor)) {
                dp=atomArray[donor].getAtno();
                if(EN[dp]<EN[ap]) {  //minimum proba, elektronegativitas
                    if(!isForbiddenCharge(acceptor,donor)) {
                        if(setnvLECChange(acceptor,donor)) {
                                    Find=true;
                        }
                    }
                }
            }
        }
     }
    /**
     * Radical electrons count toward the two.
     */
    private boolean isAtomHasLP(int ai) {
        return getActualFreeElectronCount(ai)>=2;
    }
    
    /**
     * First tries reachable atoms that need electrons; if none accepts, it tries reachable atoms
     * that have a surplus themselves, with electronegativity deciding the branch, and every branch
     * runs the same charge check before transferring.
     */
    private void getElectronFromDonor(int donor) {
        calcDelocPath(donor,atomCount);
        int acceptor;
        int j=0;
        boolean Find=false;
        for (;j<sphereSize && !Find;j++){
             acceptor=sAtom[j];
              if(getRequiredElectrons(acceptor)>0) {
                  if(!isForbiddenCharge(acceptor,donor)) {
                      if(setnvLECChange(acceptor,donor)) {
                                  Find=true;
                      }
                  }
              }
        }
        // Resets the index; Find stays true after a first-stage success, which skips this loop.
        j=0;
        int dp=atomArray[donor].getAtno();
        int pc;
        for (; j<sphereSize && !Find;j++){
            acceptor=sAtom[j];
            if(getRequiredElectrons(acceptor)<0) {
                pc=atomArray[acceptor].getAtno();
                if(EN[dp]<EN[pc]) {  //minimum proba, elektronegativitas
                     if(!isForbiddenCharge(acceptor,donor)) {
                        if(setnvLECChange(acceptor,donor)) {
                                    Find=true;
                        }
                    }
                } else if(EN[dp]==EN[pc]){  //ketto dativ kapcsolat esete
                    if(implicitNBEC[donor]<implicitNBEC[acceptor]) {
                       if(!isForbiddenCharge(acceptor,donor)) {
                            if(setnvLECChange(acceptor,donor)) {
                                        Find=true;
                            }
                        }
                    } else {//(F-)NH3+---->>>F+ == N 
                       if(!isForbiddenCharge(acceptor,donor)) {
                            if(setnvLECChange(acceptor,donor)) {
                                        Find=true;
                             }
                        }
                     }
                } else if (EN[dp]>EN[pc]) { //NH4+---->> Cl+ == H
                   if(!isForbiddenCharge(acceptor,donor)) {
                        if(setnvLECChange(acceptor,donor)) {
                                    Find=true;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Simulates the transfer: the acceptor's charge drops by one and the donor's rises by one. It
     * is forbidden when the acceptor's shell would overflow, when a new nonzero charge would sit
     * next to a same-sign neighbour, or when both new charges share a sign, which includes both
     * ending neutral. Acceptor +1 and donor -1 would both become 0, so that is refused; acceptor 0
     * and donor 0 become -1 and +1, which is allowed if the neighbours permit.
     */
    private boolean isForbiddenCharge(int acceptor,int donor) {
        if(isHybridForbidden(acceptor)) {return true;}
        int ac=getActualCharge(acceptor)-1;
        int aSign=getSign(ac);
        int dc=getActualCharge(donor)+1;
        int dSign=getSign(dc);
        if (aSign!=0 && !isChargeAble(acceptor,aSign)) {return true;}
        if (dSign!=0 && !isChargeAble(donor,dSign)) {return true;}
        if (aSign==dSign) {return true;}
        return false;
    }
    
    private int getSign(int n) {
        if(n<0){return -1;}
        if(n>0){return 1;}
        return 0;
    }

    
    
    /**
     * Implicit neighbour entries carry no charge and are skipped.
     */
    private boolean isChargeAble(int ai,int refSign) {
        int nb;
        for (int i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if(nb<atomCount) {
                if(refSign==getSign(getActualCharge(nb))) {return false;}
            }
        }
        return true;
    }
    
    /**
     * One more electron must still fit, at most 8 for atomic numbers up to 10 and 12 otherwise; a
     * nitrogen already at 8 is forbidden.
     */
    private boolean isHybridForbidden(int acceptor) {
        int sumEc=getActualValenceElectronCount(acceptor);
        int protonCount=atomArray[acceptor].getAtno();
        if (protonCount<=10) {
            if (sumEc+1>8) {
                return true;
            }
        } else {
            if (sumEc+1>12) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Positive means electrons needed to reach 8, negative means a surplus, and 0 means leave the
     * atom alone. An atom with no implicit nonbonding electrons whose se total fits its shell
     * returns 0 at once. Otherwise a total below 8 returns 8 minus the total, so 6 gives 2. Totals
     * of 9 or 11 return a negative amount. Any other total returns 0.
     */
    private int getRequiredElectrons(int ai) {
       int protonCount=atomArray[ai].getAtno();
       if (implicitNBEC[ai]==0) {
            int se=implicitNBEC[ai]+initBEC[ai]+explicitEPC[ai]+explicitRC[ai];
            if (isTrueClosedShell(se,protonCount)) {
                return 0;      
            }          
        }  
        int minEc=2*bondCount[ai];//egyszeres kotesu elektronok
        int sumEc=getActualValenceElectronCount(ai);
        int requredEc=0;
        //csak elektronszegenyt vizsgal
        if (sumEc<8 ) {
            requredEc=8-sumEc;
        } else if (sumEc==9 || sumEc==11) {              
            // Below four bond units the surplus is measured against 8, otherwise against the
            // bonding electrons: total 9 with 3 units gives 8 - 9 = -1, and total 11 with 5 units
            // gives 10 - 11 = -1.
            if (minEc<8) {
                requredEc=8-sumEc;
            } else {
                requredEc=minEc-sumEc;
            }
        }
        return requredEc;
    }
   
    private boolean isTrueClosedShell(int se, int protonCount) {       
        if (protonCount<=10) {
            if (se>8) {return false;}
        } else {
            if (se>12) {return false;}
        }
        return true;
    }
    

    /**
     * For each non-LP, non-metal atom, nonbonding electrons = group value - charge - half the
     * bonding electrons - explicit lone-pair electrons - explicit radical electrons. For a water
     * oxygen with two implicit entries this is 6 - 0 - 4/2 - 0 - 0 = 4, two pairs. Metals keep 0
     * nonbonding and 0 bonding electrons. The transfer pass runs only after every atom has its
     * count, since it reads neighbours' values.
     */
    private void calcLoneElectronCount() {
        int gn;
        for (int i=0; i<atomCount;i++) {
            if (!isLP(i)) {
            MolAtom atom=atomArray[i];
            int fc=atom.getCharge();
            // Only nonzero charges are copied; formalCharge starts at 0.
            if(fc!=0) {formalCharge[i]=fc;}
            gn=getMainGroupNumber(i);
            // METAL is the flag set by the getMainGroupNumber call just above.
            if(!METAL) {
             int be=getBondingElectrons(i,formalCharge[i]);
             initBEC[i]=be;
             // The cast truncates toward zero, so an odd be loses its half electron.
             int requiredElectronCount=(int)(gn-formalCharge[i]-0.5*be-2*explicitEPC[i]-explicitRC[i]);
             // Atoms flagged in araAtom that have no double bond of their own and no aromatic bond
             // on the live atom lose two nonbonding electrons to an extra bond unit, and corr
             // records -2 so charge formulas cancel it.
             if (araAtom[i]!=0 && changeAble && !isArA(i)) {
                 requiredElectronCount=requiredElectronCount-2;
                 bondCount[i]++;
                 corr[i]=-2;
             }
             implicitNBEC[i]=requiredElectronCount;
            }
          }
       }
       if (mfls) {
          reduceRadicalAtoms();
       }
       // Charges are recomputed from the final counts, so transfers above show up as charges; LP
       // and metal atoms are skipped, but addFormalCharge still writes every entry.
       if (showFormaCharge){
            for (int i=0; i<atomCount;i++) {
                gn=getMainGroupNumber(i);
                if(!METAL && !isLP(i)) {

                    int be=initBEC[i];
                    setFormalCharge(i,gn,be,corr[i]);
                }
            }
        addFormalCharge();
        }
    }
    /**
     * Trims implicitNBEC so the se total fits the shell limit, 8 up to atomic number 10 and 12
     * above, then lifts a resulting -1 to 0; se 10 on nitrogen lowers implicitNBEC by 2.
     */
    private void setDativeBonds(int ai) {
       int protonCount=atomArray[ai].getAtno();
       int se=implicitNBEC[ai]+initBEC[ai]+explicitEPC[ai]+explicitRC[ai];
        if (protonCount<=10) {
            if (se>8) {
                implicitNBEC[ai]=implicitNBEC[ai]+ -(se-8);
            } 
        } else {
            if (se>12) {
                implicitNBEC[ai]=implicitNBEC[ai]+ -(se-12);
            } 
        }
        if (implicitNBEC[ai]<0 && implicitNBEC[ai]==-1) {
            implicitNBEC[ai]=0;
        }
    }
    
     /**
      * Side effect: sets METAL for the atom just looked up.
      */
     private int getMainGroupNumber(int atomInd) {
          int protonCount=atomArray[atomInd].getAtno();
         
          if(MGN[protonCount]==0){ METAL=true;} else {METAL=false;}
          return MGN[protonCount];
     }
     
     
     /**
      * Adds two electrons per bond-order unit to real non-LP neighbours and two per implicit
      * neighbour entry, putting the same units into bondCount. Aromatic bonds (type 4) are only
      * counted in this loop and resolved afterwards from element, charge and the number of
      * neighbour entries. An aromatic CH carbon gets 2 from its implicit entry plus 6 from the
      * aromatic rule, so be is 8 with 4 bond units. A neutral pyridine-like nitrogen with two
      * entries gets be 6, leaving 5 - 3 = 2 nonbonding electrons.
      */
     private int getBondingElectrons(int atomInd,int fc) {
         int be=0;
         int t=0;
         int abc=0;
         boolean aromaticAtom=false;
         changeAble=true;
         for (int i=0;i<cHtab[atomInd].length;i++){
             int nb=cHtab[atomInd][i];
             //explicit hidrogent is
             if(nb<atomCount) {

                 t=mol.getBond(bHtab[atomInd][nb]).getType();
                 if(!isLP(nb)) { //lp nem szamit
                     if(t!=4) { //nem aromas kotes
                      // This bond type is counted as a double bond.
                      if(t==1073741824) {t=2;}
                      be+=2*t;
                      bondCount[atomInd]+=t;
                       } else {aromaticAtom=true;abc++;}
                     // Placed after the mapping so the mapped type also clears changeAble.
                     if(t==2){changeAble=false;} //ez a ketteskotes
                 }
                 //implicit elektronok
             } else {
                     be+=2;
                     bondCount[atomInd]++;
              }
         }
         
        // When neither abc==3, nor the N-oxide test, nor a listed charge case applies (charge +2,
        // or four neighbour entries, for example), the aromatic bonds add no electrons.
        if(aromaticAtom) {

            int protonCount=atomArray[atomInd].getAtno();
            int charge=fc;

                switch(protonCount) {
                       case 5: //pl Borazol
                               be+=4;bondCount[atomInd]+=2; 
                               break;
                       default:
                               // Three aromatic bonds count as four bond units whatever the
                               // element or charge.
                               if(abc==3) {
                                    be+=8;bondCount[atomInd]+=4;}
                                else {
                                      if(isPyridineOxideType(atomInd)){
                                            be+=6;bondCount[atomInd]+=3;
                                          } else if (cHtab[atomInd].length==3) {
                                              if(charge==0){             
                                                bondCount[atomInd]+=3;
                                                  switch(protonCount) {
                                                      case 6: be+=6;break;
                                                      // be grows by 8 minus the explicit lone-pair count,
                                                      // so it can become odd.
                                                      default: be+=(8-explicitEPC[atomInd]);
                                                }   
                                            } else if(charge==1){
                                                  bondCount[atomInd]+=3;
                                                  switch(protonCount) {
                                                      case 7: be+=6;break;
                                                      default: be+=8;
                                                  }    
                                            }else if(charge==-1){
                                                   bondCount[atomInd]+=3;
                                                  switch(protonCount) {
                                                     case 6: be+=6;break;
                                                     case 7: be+=6;break;
                                                     default: be+=8;
                                                            
                                                }
                                            }
                                      } else if (cHtab[atomInd].length==2) {
                                            if(charge==0){             
                                                bondCount[atomInd]+=3;
                                                  switch(protonCount) {
                                                      case 7: be+=6;break;
                                                      default: be+=8;
                                                }   
                                            } else if(charge==1){
                                                  bondCount[atomInd]+=3;
                                                  switch(protonCount) {
                                                      case 7: be+=6;break;
                                                      default: be+=8;
                                                  }    
                                            }else if(charge<0){
                                                if(charge==-1) {
                                                   bondCount[atomInd]+=3;
                                                   switch(protonCount) {
                                                     case 6: be+=6;break;
                                                     default: be+=8;
                                                }
                                            } else if(charge==-2) {
                                                   bondCount[atomInd]+=2;
                                                   switch(protonCount) {
                                                     case 6: be+=4;break;
                                                     default: be+=6;
                                                            
                                                } 
                                            }

                                        }
                                     }
                                  }
                     
                     } 
                      
        }
         
       
        return be;
     }
     
    /**
     * True when a real neighbour is oxygen joined by a bond of type 2.
     */
    private boolean isPyridineOxideType(int atomInd) {
         for (int i=0;i<cHtab[atomInd].length;i++){
             int nb=cHtab[atomInd][i];
             if(nb<atomCount) {
                 int protonCount=atomArray[nb].getAtno();
                 if(protonCount==8) {
                      int bondOrder=mol.getBond(bHtab[atomInd][nb]).getType();             
                         if(bondOrder==2) {return true;}                    
                 }
              }
         }
        return false;
    } 
    

    
    /**
     * Each neighbour with atomic number 111 adds one explicit lone pair to the atom it is bonded
     * to.
     */
    private void setExistingLPCount() {
        for(int i=0;i<atomCount;i++) {
            for (int j=0;j<cHtab[i].length;j++){
                int nb=cHtab[i][j];
                if(nb<atomCount) {
                    int protonCount=atomArray[nb].getAtno();
                    if(protonCount==111) {explicitEPC[i]++;}
                }
            }
        }
    }
    
    
    private boolean isLP(int ai) {
        return atomArray[ai].getAtno()==MolAtom.LP;
    }
    
     /**
      * Formal charge = group value - half the bonding electrons - free electrons + corr; an
      * ammonium nitrogen with four implicit hydrogens gives 5 - 8/2 - 0 + 0 = +1.
      */
     private void setFormalCharge(int atomIndex,int gn,int be,int corr) {
        formalCharge[atomIndex]=(int)(gn-0.5*be-getActualFreeElectronCount(atomIndex)+corr);
    }
     
    private int[] getFormalCharge() {
        return formalCharge; 
    }
    
    /**
     * Same formula from the current counts, so it follows every electron transfer; it also resets
     * METAL through getMainGroupNumber.
     */
    private int getActualCharge(int ai) {
        int gn= getMainGroupNumber(ai);
        return (int)(gn-0.5*initBEC[ai]-getActualFreeElectronCount(ai)+corr[ai]); 
    }
    
       
    /**
     * Scans oxygen atoms and records which bond types join them to real non-LP neighbours. For
     * several patterns, keyed by those types and rlength, it moves one unit of formal charge: the
     * neighbour's charge falls by one and the oxygen's rises by one. Neighbours with atomic number
     * 1 or 111 are never changed, and the type4 patterns also skip carbon.
     */
    private void setDativeBond() {

        int t=0;
        int rlength=0;
        boolean type1=false; //-C:::N|O
        boolean type2=false; //-S| -NC |-NC(=X) |->O:
        boolean type3=false;//-S(-)(=X) |->O:
        boolean type4=false;//nitro
        for (int i=0; i<atomCount;i++) {
    
            int protonCount=atomArray[i].getAtno();
            t=0;
            type1=false; //-C:::N|O
            type2=false;
            type3=false;
            type4=false;
            
           if(protonCount==8) { //O
                // Neighbour entries minus explicit lone pairs, with implicit entries included.
                rlength= cHtab[i].length-explicitEPC[i];
                for (int j=0;j<cHtab[i].length;j++){
                    int nb = cHtab[i][j];
                    if(nb<atomCount) {
                    if(atomArray[nb].getAtno()!=MolAtom.LP) {
                        t=mol.getBond(bHtab[i][nb]).getType();
                        if(t==4) {
                             type1=true;                          
                        } else if(t==3) {
                            type2=true;
                        }else if(t==2) {
                            type3=true;
                        }else if(t==1) {
                            type4=true;
                        }
                    }
                    }
                }
                if(type1 && rlength==3) { //-C:::N|O type N|O
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {

                            // Only non-aromatic neighbours take the charge in this pattern.
                            if(!isArA(nb)) {
                                protonCount=atomArray[nb].getAtno();
                                if((protonCount!=1)&&(protonCount!=111)) {

                                    formalCharge[nb]=formalCharge[nb]-1;
                                    formalCharge[i]=formalCharge[i]+1;
                                }
                            }
                        }
                    } 
                } else  if(type3 && rlength==2) { //(=C=)-O type
                     for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {
                            if(mol.getBond(bHtab[i][nb]).getType()==MolBond.SINGLE) {
                                protonCount=atomArray[nb].getAtno();
                                if((protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }    
                                }
    
                        }
                    } 
                } else if(type3 && rlength==3) {//R-O-[cHtab]S(-)(=X)
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {                           
                            if(mol.getBond(bHtab[i][nb]).getType()==MolBond.SINGLE) {
                                protonCount=atomArray[nb].getAtno();
                                if((protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }    
                                }
    
                        }
                    } 
                } else if(type4 && rlength==3) { //nitro
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {
                            if(mol.getBond(bHtab[i][nb]).getType()==MolBond.SINGLE) {
                                   protonCount=atomArray[nb].getAtno(); 
                                    if((protonCount!=6)&&(protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }}
                            
                        }
                    } 
                } else if(type4 && rlength==4) { //nitro
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {
                            if(mol.getBond(bHtab[i][nb]).getType()==MolBond.SINGLE) {
                                protonCount=atomArray[nb].getAtno();
                                    if((protonCount!=6)&&(protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }}
                            
                        }
                    } 
                } else if (type2 && rlength==2) {//S|NC|NC(=X)
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {
                            if( mol.getBond(bHtab[i][nb]).getType()==MolBond.TRIPLE ) {
                                protonCount=atomArray[nb].getAtno(); 
                                if((protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }
                            } else  if( mol.getBond(bHtab[i][nb]).getType()==MolBond.SINGLE ) { //NC(=X)
                                protonCount=atomArray[nb].getAtno(); 
                                if((protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }
                            }
                        }
                    } 
                } else if (type2 && rlength==1) {
                    for (int j=0;j<cHtab[i].length;j++){
                        int nb = cHtab[i][j];
                        if(nb<atomCount) {
                            if( mol.getBond(bHtab[i][nb]).getType()==MolBond.TRIPLE ) {
                                protonCount=atomArray[nb].getAtno(); 
                                if((protonCount!=1)&&(protonCount!=111)) {
                                        formalCharge[nb]=formalCharge[nb]-1;
                                        formalCharge[i]=formalCharge[i]+1;
                                     }
                            }
                        }
                } 
          }
        }
      }
    }
    
 /**
  * Indices at or beyond atomCount are implicit entries and never count as aromatic.
  */
 private boolean isArA(int atomIndex) {
        if (atomIndex>=atomCount) {
                return false;
        }
        if (atomArray[atomIndex].hasAromaticBond()) {
                return true;
        }
        return false;
    }
    
    /**
     * Writes every entry, LP atoms included, onto atomArray, which after initialisation holds the
     * molecule's own atoms.
     */
    private void addFormalCharge() {
        for(int i=0;i<atomCount;i++) {
            atomArray[i].setCharge(formalCharge[i]);
        }
    }
    
  
   /**
    * For each non-LP atom the radical code is cleared and then set from the computed radical
    * electrons. If their count equals the old code, the old code is kept. Otherwise 1, 2 and 3
    * electrons map to codes 1, 6 and 7, and any other count leaves 0. Old code 6 with 2 electrons
    * fails the equality and gets 6 again, while old code 2 with 2 electrons keeps 2.
    */
   private void addRadical() {
        int sum=0;
        for(int i=0;i<atomCount;i++) {
            if(!isLP(i)) {
            int rc=atomArray[i].getRadical();
            sum=implicitRC[i]+explicitRC[i];
            atomArray[i].setRadical(0);
            if(sum==rc) {
               setFinalRadicalType(rc,i); 
            } else if(sum==1) { //monoradical
               setFinalRadicalType(1,i); 
            } else if(sum==2) { //diradical
               setFinalRadicalType(6,i); 
            } else if(sum==3) { //triradical
                setFinalRadicalType(3,i); 
            }
         }
        }
    }
    
    /**
     * Maps radical codes to electron counts: 1, 2 and 3 as given, 6 and 10 to 2, 7 and 11 to 3,
     * and anything else to 0; LP atoms keep 0.
     */
    private void setExisitngRadicalCount() {
        for(int i=0;i<atomCount;i++) {
            if(!isLP(i)) {
               int rc=atomArray[i].getRadical();
               switch(rc) {
                 case 1: rc=1;
                         break;
                case 2: rc=2;
                         break;
                case 3: rc=3;
                         break;
                case 6: rc=2;
                         break;
                case 7: rc=3;
                         break;
                case 10: rc=2;
                         break;
                case 11: rc=3;
                         break;
                default : rc=0;
               }
              explicitRC[i]=rc;
            }
         }
    }
    
     /**
      * Same mapping for a single atom, returning 0 for lone-pair atoms.
      */
     private int getInputRadicalCount(int ai) {
        int rc=0;
        if(!isLP(ai)) {
               rc=atomArray[ai].getRadical();
               switch(rc) {
                 case 1: rc=1;
                         break;
                case 2: rc=2;
                         break;
                case 3: rc=3;
                         break;
                case 6: rc=2;
                         break;
                case 7: rc=3;
                         break;
                case 10: rc=2;
                         break;
                case 11: rc=3;
                         break;
                default : rc=0;
               }
        }  
        return rc;
    }
    
    /**
     * Type 3 is stored as code 7; types 1, 2, 6 and 10 are stored unchanged, and any other type
     * writes nothing, leaving the code that addRadical cleared.
     */
    private void setFinalRadicalType(int type,int a) {
        if (type==1) {
            atomArray[a].setRadical(1);
        } else if (type==2) {
           atomArray[a].setRadical(2);
        } else if (type==6) {
            atomArray[a].setRadical(6);
        } else if (type==10) {
            atomArray[a].setRadical(10);
        } else if (type==3) {
            atomArray[a].setRadical(7);
        }
    }
   
    
   /**
    * Reads aromaticity from a clone of the molecule and marks aromatic atoms other than carbon and
    * boron, plus aromatic carbon with a negative charge; corr starts at 0 for every atom.
    */
   private void setAromState() {
        // atomArray temporarily points at the clone's atoms because isArA reads through it.
        MoleculeGraph oMol= (MoleculeGraph)mol.clone();
        atomArray=oMol.getAtomArray();
        araAtom=new int[atomCount];
        corr=new int[atomCount];
        int protonCount;
        for (int i=0;i<atomCount;i++) {
            if(isArA(i)) {
                protonCount=atomArray[i].getAtno();
                if(protonCount!=6 && protonCount!=5) {
                  araAtom[i]=1;  
                }else if(protonCount==6 && atomArray[i].getCharge()<0) {
                    araAtom[i]=1;
                }
            }
        }
    } 
   
    private void setDelocAbleAtoms() {
        delocAble = new int[atomCount];
        // delocAble[i]=-1 -> nem delokalizalodo
        // delocAble[i]= 1 -> delokalizalodo
        //nagyon egyszeru: H,C(4 kotesu), N(4 kotesu)
        for (int i = 0; i < atomCount; i++) {
            delocAble[i]=-1;
            if(isRightAtom(i))  delocAble[i] = 1;
        }
    }
    
    /**
     * Hydrogen is never delocalisable; carbon and nitrogen are unless they have exactly four
     * neighbour entries, implicit ones included; every other element is.
     */
    private boolean isRightAtom(int atom) {
        int protonCount=atomArray[atom].getAtno();
        if (protonCount==1){ return false;}
        else if(protonCount==7) {
            if(cHtab[atom].length!=4) { return true;}
            else return false;
                                 
        } else if(protonCount==6) {
            if(cHtab[atom].length!=4) {return true;}
            else return false;
        }
        return true;
    }

    /**
     * Breadth-first search from atom over real, non-LP, delocalisable neighbours, up to
     * maxDistance bonds. Reached atoms are appended to sAtom in visiting order and their distances
     * go into di. Atoms that are not delocalisable are neither recorded nor expanded, so paths
     * stop at them. The start atom is never listed.
     */
    public void calcDelocPath(int atom,int maxDistance) { //maxDistance max koltoztethetoseg (1 - 1 kotestavos,2-2kotestavos....)
        int actAtom = atom; //elindulunk ebbol minden szomszedba megnezzuk, elso kor
        int distance = 1;

        sphereSize=0;

        boolean sChange=true;
        di= new int[atomCount][2];

        
        int []c = new int[atomCount];
        for (int i=0;i<atomCount;i++) {
            // Clears old results so the -1 sentinel marks the end of the queue.
            sAtom[i]=-1;
          }
      
        int sphereAtom; //kit vizsgalunk eppen
        int i=0;
        // distance is the bond count for neighbours of the atom being expanded; once it passes
        // maxDistance the search ends.
        while(distance < (maxDistance+1)&sChange) {
                sChange=false;//A kor vege!
     
                if(actAtom!=-1){ //a kiindulasi pont
                        int length=cHtab[actAtom].length;
                        for (int j=0;j<length;j++) { //szomszedok vizsgalata
                           sphereAtom=cHtab[actAtom][j];
                        if (sphereAtom<atomCount && (!isLP(sphereAtom))){
                              //1.bit=0 azaz meg nem jart
                              if ((di[sphereAtom][0]!=1)&(sphereAtom != atom)) {
                                //di-be elmentese
                                if(delocAble[sphereAtom]==1){
                                        di[sphereAtom][0]=1; //1.bit 0->1 : elerhetok
                                        di[sphereAtom][1]=distance; //2.bit :hany kotesre van distance  
                                         //Tavolsag beallitasa
                                        //sAtom-ban lement
                                        sAtom[sphereSize]=sphereAtom;
                                        sphereSize++;
                                }
                              }
                        }
                }
                }
                // sAtom doubles as the queue: i walks it while sphereSize appends, and -1 means
                // every reached atom has been expanded. The start atom is never stored, so
                // sphereSize stays below atomCount and a -1 slot is always there.
                if(sAtom[i]!=-1) { //kovetkezo elert atombol folytatjuk
                   actAtom=sAtom[i];
                   distance=di[actAtom][1]+1;
                   sChange=true;
                 } else { sChange=false; }

                i++;
    
                
        }
        //kiindulo atom tavolsaga 0
        if(sphereSize!=0){
            // The start atom is marked reached at distance 0 only when the search found at least
            // one atom.
            di[atom][0] = 1;
            di[atom][1] = 0;
        }
    }
    /**
     * True when any bond to a real neighbour is a ring bond; each test reruns isRingBond, which
     * overwrites sAtom, di and sphereSize.
     */
    private boolean isRingAtom(int ai) {
        int nb;
        int c=0;
         for(int i=0;i<cHtab[ai].length;i++){
             nb=cHtab[ai][i];
             if(nb<atomCount) {
                 if (isRingBond(ai,nb)) {
                     return true;
                 } 
             }
         }
         return false; //nem gyuru
    }
    
    /**
     * True only when every neighbour entry is a real atom that is itself a ring atom; one implicit
     * entry makes it false, and an atom with no neighbours returns true.
     */
    private boolean isCrossRing(int ai) {
        int nb;
        for(int i=0;i<cHtab[ai].length;i++){
             nb=cHtab[ai][i];
             if(nb<atomCount) {
                 if (!isRingAtom(nb)) {
                     return false;
                 } 
             } else { return false;}
        }
        return true;
    }
    
    /**
     * Breadth-first search from ai that ignores the direct ai-aj step; if aj is still reached,
     * another path links them and the bond lies in a ring. In a six-membered ring, aj is reached
     * at distance 5 through the other ring atoms. In a chain it is never reached and the result is
     * false.
     */
    private boolean isRingBond(int ai,int aj) {
        int actAtom=ai; //elindulunk ebbol minden szomszedba megnezzuk
        int distance = 1;
        int resB=ai;
        int resA=aj;
        sphereSize=0;
        boolean sChange=true;
        boolean jump=false; //a kotes ep nem vizsgalando
        di= new int[atomCount][2];
        for (int i=0;i<atomCount;i++) {
            sAtom[i]=-1;
          }
        
        int pa;
        int i=0;
        while(distance < (atomCount+1) & sChange) {
                sChange=false;
                
                int length=cHtab[actAtom].length;
                for (int j=0;j<length;j++) { //szomszedok vizsgalata
                   pa=cHtab[actAtom][j]; //par
                   
                   jump=false;
                   // Skips only the step from ai to aj; aj's step back to ai is excluded by the pa
                   // != ai test.
                   if (actAtom==resB && pa==resA) {jump=true;}
                   if (pa<atomCount && !jump && di[pa][0]!=1&& pa !=ai) {
                      //1.bit=0 azaz meg nem jart
                      
                             
                            //di-be elmentese            
                            di[pa][0]=1; //1.bit 0->1 : elerhetok
                            di[pa][1]=distance; //2.bit :hany kotesre van distance                           
                          
                            if(pa==resA && distance>1){
                                //mas uton is elertuk a szomszedot
                              return true;
                            } 
                            
                               //Tavolsag beallitasa
                            //sAtom-ban lement
                            sAtom[sphereSize]=pa;
                            sphereSize++;
                           
                         
                  }         
                   
                }
                
                 if(sAtom[i]!=-1) { //kovetkezo elert atombol folytatjuk
                   actAtom=sAtom[i];
                   distance=di[actAtom][1]+1;
                   sChange=true;
                 } else { sChange=false; }

          i++;
          // Stops before i could index past the end of sAtom.
          if(i==atomCount) sChange=false;
        }
         
        return false;
    }
    
   
    
    
    
    /**
     * Uncharged atoms return 0 without any computation; otherwise a fresh counter analyses m with
     * every flag off, so neither charges nor radical codes on m are rewritten.
     */
    public static int getIonicType(MoleculeGraph m, MolAtom atom) {
        if(atom.getCharge()==0) return 0;
        LonePairCounter lpc;
        lpc=new LonePairCounter();
        lpc.setMolecule(m);
        lpc.calcLonePairCount();
        return lpc.getIonicType(atom);
    }
    /**
     * Classifies a charged atom from the computed counts. Positive atoms give 1, 2 or 3 and
     * negative ones -1 or -2, chosen from the valence electron total, hydrogens, ring membership,
     * bond orders and radical electrons; a zero charge falls through to 0. It needs
     * calcLonePairCount to have run on mol.
     */
    public int getIonicType(MolAtom atom) {
      int i=mol.indexOf(atom);
      int chg=atomArray[i].getCharge();
      int sumVe;
      int lpc;
      if(chg>0) { //pozitiv anyag 
          // explicitBEC equals initBEC, so this is lone-pair electrons plus bonding electrons; an
          // ammonium nitrogen with four implicit hydrogens has 0 + 8 = 8 and counts as protonated,
          // giving 2.
          sumVe=2*(implicitEPC[i]+explicitEPC[i])+explicitBEC[i];
          if(sumVe>=8) { //elektropar atom
             if (isProtonated(i)) {
                 return 2;
             } else if (!isRingAtom(i)) {     
                 // Asks whether one more electron still fits the shell; for an atom of atomic
                 // number up to 10 already at 8 it does not, giving 2.
                 if(isRaidcalParentExist(i,sumVe)) {                 
                     if(isOnlySingleBonded(i)) { return 2;}
                     else { return 1;}
                 } else { return 2;}               
             }  else {
                 if(isCrossRing(i)) { return 1; }
                 else {
                     if (isSingleBondedNbExist(i)) {return 2;}
                     else {return 1;}
                 }
             }
          } else { //elektronszegeny atom
              // Charge above +1 gives 3 only with both a single bond to a non-ring atom and a
              // hydrogen; charge +1 gives 2 only with that bond and explicit radical electrons.
              if(chg>1) {if(isSingleBondedNbExist(i)) {
                  if (isProtonated(i)) {
                       return 3;}
                  else return 1;
                  } else {return 1;}
              }
              else if (isSingleBondedNbExist(i) )  {
                  if(explicitRC[i]!=0){return 2;} else {return 1;}
              } else { return 1;}
          }
      }else if (chg<0){
              // A hydroxide oxygen has 6 + 1 - 2/2 = 6 nonbonding electrons, three pairs, and
              // sumVe 6 + 2 = 8, so it gives -2.
              sumVe=2*(implicitEPC[i]+explicitEPC[i])+explicitBEC[i];
              lpc=(implicitEPC[i]+explicitEPC[i]);
              if(sumVe==8) {
                 if(explicitRC[i]!=0){
                     return -2;
                 }else { 
                     if(lpc>0) return -2;
                     else return -1;
                  }
              } else { if(explicitRC[i]!=0){return -2;} else {return -1;}} 
              
          } 
      return 0; //semleges atom
    }
    
    private boolean isRadical(int ai) {
        if(implicitRC[ai]!=0){return true;}
        if(explicitRC[ai]!=0){return true;}
        return false;
    }
    
     /**
      * Whether vec plus one electron fits: 8 for atomic numbers up to 10, and above that 12 when
      * the group value exceeds 5 and 10 otherwise, metals with value 0 included; it also resets
      * METAL.
      */
     private boolean isRaidcalParentExist(int ai,int vec) {
        int protonCount=atomArray[ai].getAtno();
        if(protonCount<=10) {
            if(vec+1>8){return false;}
        } else {
            int gn=getMainGroupNumber(ai);
             if(gn>5) {
                if(vec+1>12){return false;}
             }else if (gn<=5) {
                 if (vec+1>10) {return false;
                             }
                }
            }
         return true;
    }
    /**
     * Only bonds to real atoms are checked, so an atom with nothing but implicit entries returns
     * true.
     */
    private boolean isOnlySingleBonded(int ai) {
        int nb;
        for(int i=0;i<cHtab[ai].length;i++){
             nb=cHtab[ai][i];
             if(nb<atomCount) {
                 if (mol.getBond(bHtab[ai][nb]).getType()>1) {
                     return false;
                 } 
             } 
        }
        return true;
    }
    /**
     * The ring test on each neighbour reruns isRingBond and overwrites the shared search buffers.
     */
    private boolean isSingleBondedNbExist(int ai) {
        int nb;
        for(int i=0;i<cHtab[ai].length;i++){
             nb=cHtab[ai][i];
             if(nb<atomCount) {
                 if (mol.getBond(bHtab[ai][nb]).getType()==MolBond.SINGLE && !isRingAtom(nb)) {
                     return true;
                 }              
            }
        }
        return false;
    }
    
    /**
     * Tests the lowest bit, which in two's complement is also 1 for negative odd numbers, so -3
     * returns true.
     */
    protected boolean isOddNumber(int L) {
   	int y= L & 0x1;
        if(y==1) {
                return true;
        }
        return false;
    } 
}
