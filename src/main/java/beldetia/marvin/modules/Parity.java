package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.Vector;

public class Parity extends MarvinModule implements StereoConstants{
    static final int ATOM_LIST=110;
    static final int ATOM_NOTLIST=238;
    static final int ATOM_ANY=112;
    static final int ATOM_HETERO=113;
    static final int ATOM_RGROUP=115;
    static final int BOND_UP=8;
    static final int BOND_DOWN=16;
    static final int BOND_EITHER=24;
    static final int BOND_ANY=0;
    static final int STEREO1_MASK=24;
    static final int STEP_LIMIT=1000000;

    /*descriptor information of molecule*/
    private MoleculeGraph mol=null;
    private MoleculeGraph origmol=null;
    private int [] bondIndexToExpanded=null;
    private int [] atomIndexToExpanded=null;
    private long lastGrinvCC=0;  // grinv color class of the molecule at the last calculation of descriptors
    
    private int step=0; // step counter of the ring path search

    private MoleculeGraph arommol=null;   //create aromatized molecule when chirality is calculated
    private boolean chiralityCalculated=false; //true if chirality is already calculated

    private int [][] ctab=null;
    private int [][] btab=null;

    private boolean [] canbechiral=null; // if the atom can be a chiral center in principle (i.e. there is no "query feature" around)
    private boolean [] canhaveparity=null; // if the atom can have wedges --> need to check parity
    private boolean [] isRingBond=null;
    private int [] parity0D=null; //real parity of atoms when dim==0
    private boolean [] hasWedge=null; //true if the atom has wedged bond when dim=2
    private double [] xyz=null; //coordinates of atoms
    private boolean [] isHydrogen=null; //true if the atom is hydrogen
    private int [] parity3D=null; //real parity info when dim!=0
    private int [] chirality=null; //chirality of atoms
    private boolean [] isRingAtom=null; // atom is in atleast one ring
    private int [] atomInSmallestRing=null; // the value at a given index is the size of the smallest ring of the atom
    private boolean hasContractedGroup=false;
  
    
    // static
    static {
        // Loading the dependency classes here makes a missing DiGraphElement show up as a message
        // on stderr when this class loads, rather than as an error later during a CIP calculation.
        try{
            //To depend this module on the following module(s).
            String[] dependencies={
                "beldetia.marvin.modules.DiGraphElement"
            };
            for (int i=0;i<dependencies.length;i++){
                Class.forName(dependencies[i]);
            }
        }catch(Exception ex){
            System.err.println("could not load module from Parity: "+ex.getMessage());

        }
    }

    public Object modfunc(Object arg) {

        if (arg instanceof int[]){
            int [] args=(int [])arg;
               // A command of 0 does nothing and falls through to the null return.
               if (args[0]==0) {
            } else if (args[0]==1){ // parity calculation
                int idxAtom=args[1];
                int reply=getParity(idxAtom);
                return new Integer(reply);
            } else if (args[0]==2){ // parity setting
                int idxAtom=args[1];
                int parity=args[2];
                boolean reply=setParity(idxAtom,parity);
                return new Boolean(reply);
            } else if (args[0]==3){ //chirality calculation
                int idxAtom=args[1];
                int reply=getChirality(idxAtom);
                return new Integer(reply);
            } else if (args[0]==4){ //chirality setting
                int idxAtom=args[1];
                int ch=args[2];
                boolean reply=setChirality(idxAtom,ch);
                return new Boolean(reply);
            } else if (args[0]==5){ // returns whether the atom can have parity info
                int idxAtom=args[1];
                boolean reply=canHaveParity(idxAtom);
                return new Boolean(reply);
            } else if (args[0]==6){ // parity setting of more atoms
                int [] p=new int [args.length-1];
                System.arraycopy(args,1,p,0,p.length);
                boolean reply=setParity(p,false);
                return new Boolean(reply);
            } else if (args[0]==8){ // parity setting of more atoms using the actual wedges
                int [] p=new int [args.length-1];
                System.arraycopy(args,1,p,0,p.length);
                boolean reply=setParity(p,true);
                return new Boolean(reply);
            } else if (args[0]==7){ // changing moleculegraph's parity to module's parity
                boolean reply=resetParity();
                return new Boolean(reply);
            } else if (args[0]==10){
                // The GRINV color class is stored when a molecule is set, so a caller can compare
                // it with the molecule's current value to tell whether the cached descriptors are
                // out of date.
                return new Long(lastGrinvCC);
            }
        } else if (arg instanceof MoleculeGraph){
            this.origmol=(MoleculeGraph)arg;
            initMolecule(origmol);
            lastGrinvCC=origmol.getGrinvCC();
        } else if (arg instanceof Object []){
            Object [] args=(Object [])arg;
            MoleculeGraph m=(MoleculeGraph)args[0];

            if ( args[1] instanceof MolAtom ) {
                isRingAtom=calculateIsRingAtoms(m);
                MolAtom a=(MolAtom)args[1];
                // Below 2D the stored 0x70 flag bits are returned as they are; in 2D and 3D parity
                // is computed from the geometry and the wedges.
                int p= m.getDim()<2 ? a.getFlags() & 0x70 : parity3D(m,a,isRingAtom);
                return new Integer(p);

            } else if ( args[1] instanceof int [] ) {
                int idxes []=(int [])args[1];
                int bN=idxes[0];
                int c=idxes[1];
                int an []=new int [idxes.length-2];
                System.arraycopy(idxes,2,an,0,an.length);
                MolBond b=m.getBond(bN);
                // Only a double bond is handled; any other bond type gives -1.
                if ( b.getType()!=MolBond.DOUBLE )
                    return new Integer(-1);
                int order []=orderCIPRules(an,c,m,false,null);
                int reply=minimumOf(order);
                // minimumOf returns -3 when the lowest CIP order is shared, and that case is
                // reported as -1 as well.
                return new Integer( reply<0 ? -1 : an[reply]);
            } else if ( args[1] instanceof Integer ) {
                isRingAtom=calculateIsRingAtoms(m);
                int idx=((Integer)args[1]).intValue();
                if ( args[2] instanceof int [] ){
                    int [] chiralities=(int [])args[2];
                    int localChirality= getLocalChirality(m,idx,chiralities,isRingAtom);
                    return new Integer( localChirality );
                }
            }
        }

        return null;
    }

/**
* Returns whether the atom can have local parity. For example the 2 connected carbon atoms in 2-butene cannot have parity info and this method
* returns false in this case
*
* @param atomIndex index in the molecule graph
*/
    boolean canHaveParity(int atomIndex) {
        if( mol.getAtomCount()<4 ) return false;
        return canhaveparity[atomIndex];
    }

/**
* Returns local parity of an atom.
* If the atom cannot have local parity then 0 is returned.
*
* @param atomIndex index of the atom in the molecule graph
*
*/
    int getParity(int atomIndex) {
        if( mol.getAtomCount()<4 ) return 0;

        if( mol.getDim()==0) return  parity0D[atomIndex];
        return parity3D[atomIndex];
    }

/**
 * Returns local parity of an atom calculated from the coordinates and wedges.
 * Wedge based parity is returned as 0. In 0D 0 is returned.
 *
 * @param m molecule graph -- this molecule's dimension has to be preset
 * @param atomIndex index in the molecule graph
 * @param isRingAtom the value at the given index is true if the atom is in a ring (min. 1 ring)
 *
 */
    private static int getLocalParity2D(MoleculeGraph m, int atomIndex, boolean [] isRingAtom) {
        if( m.getAtomCount()<4 ) return 0;

        if( m.getDim()==0) return 0;
        int p=parity3D(m,m.getAtom(atomIndex),isRingAtom);
        // Here 48 means parity unknown from wedges and is folded into 0.
        return ( p==48 ? 0 : p);
    }
    
/**
* Examine whether an atom has parity information
*
*/
    private static boolean hasLocalParity(MoleculeGraph m, int idx) {
        int d=m.getDim();
        if( d==0) {
            int p=m.getAtom(idx).getFlags() & 0x70;
            // 16 and 32 are the two definite parities; 0 and 48 mean none.
            return ( p==16 || p==32);
        } else if( d==2 ) {
            return ( m.getAtom(idx).hasWedgedBond() );
        }
        // Only 2D lacks a per-atom parity source; in 3D the coordinates always define one.
        return true;
    }

/**
* Changes the moleculegraph's parity to parity descriptor information used by this module.
* This method should be only used if the moleculegraph is changed by another module(s) since the creating of the module instance.
* If you change the atom to atom connectivity by any means this method could produce wrong result.
*/
    boolean resetParity() {
        int [] parity=new int[mol.getAtomCount()];
        for(int i=0;i<mol.getAtomCount();i++) {
            parity[i]=getParity(i);
        }
        int d=mol.getDim();
        // Only dimension 2 and dimension 0 are rewritten; other dimensions return false.
        return d==2 ? setParity2D(parity) : ( d==0 ? setParity0D(parity) : false);
    }

/**
* The method sets the parity info in 0D or the wedges in 2D depending on the parities given in the &lt;parity&gt; array.
**/
    boolean setParity(int [] parity, boolean useActualWedges) {
        // Every atom given a nonzero parity is marked as able to have parity before anything else,
        // even when the length check on the next line then fails.
        correctCanhaveparity(canhaveparity,parity);
        if(parity.length!=mol.getAtomCount()) return false;

        chiralityCalculated=false;
        if ( mol.getDim()==0 ) return setParity0D(parity);
        if ( mol.getDim()==2 ) {
			boolean [] bondSwap=new boolean[mol.getBondCount()];
			int [] bondFlags=getBondFlags(mol);
			boolean [] isBridgeAtom=setBridgeAtoms(parity);
            if (useActualWedges){
				// quick success test
				boolean allOK=true;
				for (int i=0;i<parity.length && allOK;i++){
					int p=parity[i];
					// 48 and 0 are treated as equal here, so an unknown parity never forces a
					// wedge change.
					p = (p==48 ? 0 : p);
					int lp=mol.getLocalParity(i);
					lp=(lp==48)?0:lp;
					if ( p!=lp ) {
						MolBond b=locateBondForParitySettings(mol, i, ctab, canhaveparity, isRingAtom, isBridgeAtom,  atomInSmallestRing);
						if ( b!=null ) {
							// Once allOK is false the loop stops, and the slower cluster search
							// below starts from wedges that may already have been edited.
							allOK &= setWedge(i,b,p,mol,bondSwap);
						} else {
							allOK=false;
						}
					}
				}
				if ( allOK ){
					// On the quick path bondSwap records which bonds were reversed, so the
					// original molecule's bonds are reversed the same way.
					copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
					return true;
				}
				
				// cluster based test (slow)
                Vector chiralClusters=findChiralClusters(parity);
                for (int i=0;i<chiralClusters.size();i++) {
                    int cluster []=(int []) chiralClusters.elementAt(i);
					if ( !isParityEqual(cluster,parity,mol) ) {
						// Old wedges of the cluster are cleared so the search in setStereoAtoms
						// starts from a molecule with no wedges on that cluster.
						clearWedges(mol,cluster);
						
						MolBond bondArray [][]=setupStereoBonds(cluster,isBridgeAtom,canhaveparity,isRingAtom,atomInSmallestRing,parity,bondSwap);
						if ( !setStereoAtoms(bondArray,cluster,0,parity,mol,hasWedge) ) {
							// On failure every wedge and every bond direction is put back to the
							// snapshot taken before any change.
							restoreWedges(mol,bondFlags,bondSwap);
							copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
							return false;
						}
					}
                }
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
                
            } else {
                return setParity2D(parity);
            }
        } else {
            return false;
        }
        return true;
    }
	
	static boolean isParityEqual(int [] cluster, int [] parity, MoleculeGraph m) {
		for (int i=0;i<cluster.length;i++){
			int idx=cluster[i];
			int p=parity[idx];
				p = (p==48 ? 0 : p);
			int lp=m.getLocalParity(idx);
				lp=(lp==48)?0:lp;
			if ( p!=lp ) return false;
		}
		return true;
	}
	
	static void clearWedges(MoleculeGraph mol, int [] cluster) {
		for (int j=0;j<cluster.length;j++) {
			int idx=cluster[j];
			MolAtom a=mol.getAtom(idx);
			for (int i=0;i<a.getBondCount();i++) {
				MolBond b=a.getBond(i);
				b.setFlags(0,STEREO1_MASK);
			}                
		}
	}
    
    boolean setParity0D(int [] parity) {
        if(parity.length!=mol.getAtomCount()) return false;
        for(int i=0;i<mol.getAtomCount();i++) {
            MolAtom a=mol.getAtom(i);
            a.setFlags(parity[i],112);
        }
        copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
        return true;
    }
/**
* The method sets the 2D wedges in molecule graph depending on the parities given in the &lt;parity&gt; array
* if it is possible.
*
* @param parity an array containing the parity numbers of every atom.
*
*/
    boolean setParity2D(int [] parity) {
        if ( parity.length!=mol.getAtomCount() || mol.getAtomCount()<4 ) return false;

        correctCanhaveparity(canhaveparity,parity);
        for(int i=0;i<mol.getBondCount();i++) {
            MolBond b=mol.getBond(i);
            // Wavy (either) bonds are kept; all other stereo flags are cleared before new wedges
            // are searched for.
            if ( (b.getFlags() & BOND_EITHER)!=BOND_EITHER ) b.setFlags(0,STEREO1_MASK);
        }
        for (int i=0;i<mol.getAtomCount();i++){
            hasWedge[i]=mol.getAtom(i).hasWedgedBond();
        }
        
        Vector chiralClusters=findChiralClusters(parity);
        boolean [] isBridgeAtom=setBridgeAtoms(parity);
        boolean [] bondSwap=new boolean[mol.getBondCount()];
        int [] bondFlags=getBondFlags(mol);	
        for(int i=0;i<chiralClusters.size();i++) {
            int cluster []=(int []) chiralClusters.elementAt(i);
            MolBond bondArray [][]=setupStereoBonds(cluster,isBridgeAtom,canhaveparity,isRingAtom,atomInSmallestRing,parity,bondSwap);
            if (!setStereoAtoms(bondArray,cluster,0,parity,mol,hasWedge) ) {
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }
        }
        copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
       
        return true;
    }
/**
* The method sets the 2D wedges in molecule graph depending on the parity of an atom given by &lt;val&gt;
* if it is possible. No parity number will be changed except for the given atom.
*
*/
    boolean setParity(int idxAtom, int val) {
        if( mol.getAtomCount()<4 ) return false;

        chiralityCalculated=false;
        if ( mol.getDim()==0 ) {
            MolAtom a=mol.getAtom(idxAtom);
            a.setFlags(val,112);
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
        } else if ( mol.getDim()==2 ) {
            int c=getParity(idxAtom);
            if ( c==val ) return true;

            int [] parity=new int[mol.getAtomCount()];
            for(int i=0;i<mol.getAtomCount();i++) {
                parity[i]=getParity(i);
            }
            parity[idxAtom]=val;
            // Only the cluster of atoms with parity that touches the changed atom is re-wedged;
            // the rest of the molecule keeps its wedges.
            int cluster []=findChiralClusters(parity,idxAtom);
            mol.getCtab();
            for(int i=0;i<cluster.length;i++) {
                MolAtom a=mol.getAtom(cluster[i]);
                for(int j=0;j<a.getEdgeCount();j++) {
                     MolBond b=(MolBond)a.getEdge(j);
                     if ( (b.getFlags() & BOND_EITHER)!=BOND_EITHER ) b.setFlags(0,STEREO1_MASK);
                }
                hasWedge[cluster[i]]=mol.getAtom(cluster[i]).hasWedgedBond();
            }

            boolean [] isBridgeAtom=setBridgeAtoms(parity);
            boolean [] bondSwap=new boolean[mol.getBondCount()];
            int [] bondFlags=getBondFlags(mol);
            MolBond bondArray [][]=setupStereoBonds(cluster,isBridgeAtom,canhaveparity,isRingAtom,atomInSmallestRing,parity,bondSwap);
            if (!setStereoAtoms(bondArray,cluster,0,parity,mol,hasWedge) ) {
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
        }
        return true;
    }

/**
* Returns the indexes of the atoms of the chiral cluster which contains the given atom.
* The return value will include the root index regardless of its parity.
*
* @param parity parity info of atoms.
* @param idx the root index of the cluster
*/

    int [] findChiralClusters(int [] parity, int idx) {
        int chirc []=new int [mol.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            // chirc is -1 for atoms without a definite parity; otherwise it counts the neighbours
            // that have any positive parity, 48 included.
            if(parity[i]>0 && parity[i]!=48) {
                int chiralConn=0;
                    for (int j=0;j<ctab[i].length;j++) {
                        int aNu=ctab[i][j];
                        if (parity[aNu]>0) {
                            chiralConn++;
                        }
                    }
                    chirc[i]=chiralConn;
            } else {
                chirc[i]=-1;
            }
        }
        // The root is marked as visited even when it has no parity, so the breadth-first growth
        // never adds it twice.
        chirc[idx]=-1;
        int cluster []= new int [1];
        cluster[0]=idx;
        
        // cluster grows inside the loop, so the loop bound is read again on each pass and the loop
        // walks the whole breadth-first frontier.
        for (int i=0;i<cluster.length;i++){
            cluster=findChiralAtoms(i, chirc, parity, cluster);
        }
        return cluster;
    }
    
    Vector findChiralClusters(int [] parity) {
        Vector r=new Vector();
        int chirc [] =new int [mol.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            if(parity[i]>0 && parity[i]!=48) {
                int chiralConn=0;
                    for (int j=0;j<ctab[i].length;j++) {
                        int aNu=ctab[i][j];
                        if (parity[aNu]>0) {
                            chiralConn++;
                        }
                    }
                    chirc[i]=chiralConn;
            } else {
                chirc[i]=-1;
            }
        }
        int startatom;
        // Each cluster is grown from the atom with the most neighbours that carry parity, and the
        // loop ends when every atom has been taken.
        while ( (startatom=findMaxNu(chirc))>-1 ){

            chirc[startatom]=-1;
            int cluster []=new int [1];
            cluster[0]=startatom;
            for (int i=0;i<cluster.length;i++){
                cluster=findChiralAtoms(i, chirc, parity, cluster);
            }
            r.addElement(cluster);
        }
        return r;
    }

    int [] findChiralAtoms(int i, int [] chirc, int [] parity, int [] cluster){
        int aNu=cluster[i];
        mol.getAtom(aNu);
                
        int plusAtom=0;
        for(int j=0;j<ctab[aNu].length;j++) {
            int nextANu=ctab[aNu][j];
                if ( chirc[nextANu]>-1) plusAtom++;
        }
        int temp []=new int[cluster.length+plusAtom];
        System.arraycopy(cluster, 0, temp, 0, cluster.length);
            
        int n=0;
        for (int j=0;j<ctab[aNu].length;j++) {
            int nextANu=ctab[aNu][j];
                if (chirc[nextANu]>-1) {
                    // Setting chirc to -1 here keeps an atom from being added again, both from
                    // this atom and from later ones.
                    chirc[nextANu]=-1;
                    temp[cluster.length+n]=nextANu;
                    n++;
                }
        }
        return temp;
    }

    boolean [] setBridgeAtoms( int[] p ) {
        boolean [] ba=new boolean[mol.getNodeCount()];
        int [][] ctab=mol.getCtab();
        for (int i=0;i<mol.getNodeCount();i++){
            int neighbourWithParity=0;
            for (int j=0;j<ctab[i].length;j++){
                if (p[ctab[i][j]]>0) neighbourWithParity++;
            }
            // An atom is a bridge when at least two of its neighbours carry positive parity.
            if (neighbourWithParity>1) ba[i]=true;
        }
        return ba;
    }

    MolBond [][] setupStereoBonds(int [] c, boolean [] isBridgeAtom, boolean [] chp, boolean [] isRingAtom, int [] atomInSmallestRing, int [] parity, boolean [] swap){
        MolBond bondArray [][]=new MolBond [c.length][];

        // Shared across the whole cluster, so a single bond is offered as a wedge candidate for
        // only one center.
        boolean usedbonds []=new boolean[mol.getEdgeCount()];
        for (int i=0;i<c.length;i++){
            int aNu=c[i];
            MolAtom a=mol.getAtom(aNu);
            int k=0;
            int tmp [] =new int[a.getEdgeCount()];
            for(int j=0;j<ctab[aNu].length;j++) {
                int a2=ctab[aNu][j];
                int bNu=btab[aNu][a2];
                MolBond b=mol.getBond(bNu);
                // Only single bonds to neighbours whose parity is not 48 can be wedged.
                if (b.getType()==MolBond.SINGLE && parity[a2]!=48 && !usedbonds[bNu]) {
                    tmp[k++]=bNu;
                    usedbonds[bNu]=true;
                }
            }
            int temp [] =new int[k];
            System.arraycopy(tmp, 0, temp, 0, k);

            MolBond b=null;

            // Each later putToTheTop moves its bond in front, so the last locator called, the
            // terminal bond, ends up with the highest priority.
            b=locateBondBasedOnAtno(mol, a, aNu, ctab[aNu], chp, isRingAtom,false);
            if (b!=null){
                // The located bond may already belong to another center and be absent from temp;
                // indexOf then returns -1 and putToTheTop gets -1.
                int idx=indexOf(mol.indexOf(b),temp);
                temp=putToTheTop(temp,idx);
            }
            b=locateSmallestRingBond(mol, a, ctab[aNu], chp, atomInSmallestRing);
            if (b!=null){
                int idx=indexOf(mol.indexOf(b),temp);
                temp=putToTheTop(temp,idx);
            }

            b=locateBridgeBond(mol, a, ctab[aNu], chp, isBridgeAtom);
            if (b!=null){
                int idx=indexOf(mol.indexOf(b),temp);
                temp=putToTheTop(temp,idx);
            }

            b=locateBondBasedOnAtno(mol, a, aNu, ctab[aNu], chp, isRingAtom,true);
            if (b!=null){
                int idx=indexOf(mol.indexOf(b),temp);
                temp=putToTheTop(temp,idx);
            }

            b=locateBondToTerminal(mol, a, ctab[aNu], chp);
            if (b!=null ) {
                int idx=indexOf(mol.indexOf(b),temp);
                temp=putToTheTop(temp,idx);
            }
            
            for(int j=0;j<k;j++) {
                // Each candidate bond is turned so that it starts at this center, since a wedge's
                // stereo is read from its first node.
                swapBond(a, mol.getBond(temp[j]), temp[j], swap);
            }
            
            MolBond [] potBonds=new MolBond[k];
            for(int j=0;j<k;j++) {
                potBonds[j]=mol.getBond(temp[j]);
            }
            bondArray[i]=potBonds;
        }
        return bondArray;
    }

    /**
     * Backtracking search: each center's candidate wedges are stepped until parities 0..i all
     * match, then the next center is tried; a failure below steps this center again.
     */
    static boolean setStereoAtoms(MolBond [][] bondarray, int [] c, int i, int [] parity, MoleculeGraph m, boolean [] hasWedge) {
        MolBond bonds [] = bondarray[i];
        boolean OK=true;
        while (true) {
            while (!parityCheck(i,c,parity,m)){
                // stepWedge returning false means every wedge state of this center has been tried.
                if(!MolBond.stepWedge(bonds) ) {
                    hasWedge[c[i]]=false;
                    return false;
                } else {
                    hasWedge[c[i]]=true;
                }
            }
            if ((i+1)<c.length) {
                OK=setStereoAtoms(bondarray,c,i+1,parity,m,hasWedge);
                if ( !OK ) {
                    if(!MolBond.stepWedge(bonds) ) {
                        hasWedge[c[i]]=false;
                        return false;
                    } else {
                        hasWedge[c[i]]=true;
                    }
                }
            }
            if (OK) return true;
        }
    }

/**
* Returns chirality of a chiral center
*
* @param idxAtom index of the atom in the molecule graph
*
*/
    int getChirality(int idxAtom) {
        if( mol.getAtomCount()<4 ) return 0;
        if ( mol.getDim()!=2 ) return canbechiral[idxAtom] ? chiralityCalculation(idxAtom) : 0;
        // In 2D a center that can be chiral but has no wedge is reported as 48, meaning
        // unspecified.
        return canbechiral[idxAtom] ? (hasWedge[idxAtom] ? chiralityCalculation(idxAtom) : 48 ) : 0;
    }

/**
* Sets the parity of an atom depending on the chirality given in the &lt;val&gt; parameter.
*
* @param idxAtom index of the atom in the molecule graph
* @param val value required
*
*/
    boolean setChirality(int idxAtom, int val) {
        int c=getChirality(idxAtom);
        if( mol.getDim()>2 ) return false;

        if ( c==val ) return true;
        // A value with neither R nor S bits, or with both set, is passed straight to setParity.
        if ( (val & 0x180)==0 || val ==384 ) return setParity(idxAtom,val);
        // else we need real R or S
        int p=getParity(idxAtom);
        boolean success=false;
        if ( (c & 0x180)!=0 ) { // we have already an R or S atom.
            // Flipping both parity bits (xor 0x30) swaps 16 and 32, so an R center becomes S and
            // back.
            success = setParity(idxAtom, p ^ 0x30);
        } else { // we have a none atom.
            success = setParity(idxAtom,16);
            c=getChirality(idxAtom);
            if ( c!=val ) success = setParity(idxAtom,32);
        }
        // If neither parity gives the requested chirality, the parity is cleared and false is
        // returned.
        if ( getChirality(idxAtom)!=val ) { // last try when we definitely must give a bad result
            setParity(idxAtom,0);
            success=false;
        }
        return success;
    }
/**
* Determines the chirality of an atom according to the CAHN-INGOLD-PRELOG rules.
*
* @param m MoleculeGraph
* @param idx index of an atom in the mol. graph
* @param calculatedChirality chirality of the other atoms in the molecule graph
* @param isRingAtom the value (at a given index) is true if the atom is in a ring (according to SSSR)
* @return the chirality together with the unspecified parity flag, or 0 if it cannot be calculated.
*/
    static int getLocalChirality(MoleculeGraph m, int idx, int [] calculatedChirality,boolean [] isRingAtom){
        MolAtom atom=m.getAtom(idx);
        int dim=m.getDim();
        int an[]=m.getCtab()[idx];
        int order [] = null;

        if ( (dim==2 && atom.hasWedgedBond()) || dim!=2 ) {
            order=orderCIPRules(an,idx,m,false,null);
            // When constitutional CIP ordering ties, the order is computed again with the
            // chirality of the other atoms taken into account.
            if (!allDifferentIn(order))
                order=orderCIPRules(an,idx,m,true,calculatedChirality);
        }
        return calculateChiralirtyFromOrder(order,dim,m,idx,an,isRingAtom);
    }
/**
* Calculates chirality for the whole molecule if it is not calculated yet and returns the chirality of the given atom.
*
* @param idxAtom index of the atom in the molecule graph
*/
    private int chiralityCalculation(int idxAtom){

        if (!chiralityCalculated) {
            //create arom molecule for aromatic parity handling
            if ( arommol==null ) {
                // Contracted groups are opened before cloning so the aromatized copy contains all
                // the atoms; closeSgroups restores the state afterwards.
                openSgroups(mol); //open contracted groups
                arommol=(MoleculeGraph)mol.clone();
                arommol.aromatize();
            }

            ////////////////////////////////////////////////////
            int ac=mol.getAtomCount();
            int [] grinv0= new int[ac];
            arommol.getGrinv(grinv0,9);

            int tmp1 [] =new int [ac];
            int tmp2 [] =new int [ac];
            int n1=0,n2=0;

            for (int i=0;i<ac;i++) {
                if (canbechiral[i] && bondParityCheck(arommol.getAtom(i)) ){
                    // Centers whose neighbours have equal GRINVs are handled second, because their
                    // order needs the chiralities already found for the constitutional centers.
                    if ( hasEqualGriv(i,ctab[i],grinv0) ){
                        tmp2[n2++]=i;
                    } else {
                        tmp1[n1++]=i;
                    }
                }
            }
            int []  constitutional=new int [n1];
            System.arraycopy(tmp1, 0, constitutional, 0, n1);
            int [] topographical=new int [n2];
            System.arraycopy(tmp2, 0, topographical, 0, n2);

            int dim=mol.getDim();
            for (int i=0;i<constitutional.length;i++){
                int idx=constitutional[i];
                int an[]=ctab[idx];
                int order [] = null;

                if ( (dim==2 && hasWedge[idx]) || dim!=2 ) order=orderCIPRules(an,idx,arommol,false,null);
                int c=calculateChiralirtyFromOrder(order,dim,arommol,idx,an,isRingAtom);
                // A chirality that cannot be calculated is stored as 48, not 0.
                chirality[idx]= c==0 ? 48 : c;
            }
            for (int i=0;i<topographical.length;i++){
                int idx=topographical[i];
                int an[]=ctab[idx];
                int order [] = null;
                
                if ( (dim==2 && hasWedge[idx]) || dim!=2 ) order=orderCIPRules(an,idx,arommol,true,chirality);
                int c=calculateChiralirtyFromOrder(order,dim,arommol,idx,an,isRingAtom);
                chirality[idx]= c==0 ? 48 : c;
            }            
            ////////////////////////////////////////////////////
            closeSgroups(mol);
            arommol=null;
        }
        chiralityCalculated=true;
        return chirality[idxAtom];
    }
/**
* calculates chirality from a previously calculated connection-array.
*
* @param o connection-array
* @param dim dimension of struc. file
* @param arommol molecule graph in an aromatized state
* @param idx index of the chiral atom
* @param an array of indices of the atoms connected to the chiral atom
* @param isRingAtom the value at a given index is true if the atom is in a ring
*
*/
    static int calculateChiralirtyFromOrder(int [] o,int dim, MoleculeGraph arommol, int idx, int an [], boolean [] isRingAtom){
        if ( allDifferentIn(o) ){
            int p=0;

            if(dim<2){
                int ans [] = new int[an.length];
                for (int i=0;i<an.length;i++) {
                    // Hydrogens get MAX_VALUE so they sort to the lowest rank and do not depend on
                    // their index.
                    ans[i]=(isHydrogen(arommol,an[i])) ? Integer.MAX_VALUE : an[i] ;
                }
                sort(ans,o);

                p=(arommol.getAtom(idx).getFlags() & 0x70);
                int o4= (an.length!=4) ? -1 : o[3];
                int sign=MolAtom.paritySign(o[0],o[1],o[2],o4);

                // A negative permutation sign flips the stored parity between 16 and 32.
                p=(sign<0) ? p ^ 0x30 : p;
                p = p==0 ? 48 : p;
            } else {
                int i4,o4;
                if (an.length==4) {
                    i4=an[3];
                    o4=o[3];
                } else {
                    i4=-1;
                    o4=-1;
                }
                p=stereoCalculation(arommol,idx,an[0],an[1],an[2],i4,o[0],o[1],o[2],o4,isRingAtom);
            }
            int c=p & 0x30;
            // Parity 16 maps to chirality 128 and 32 maps to 256; the 0x40 unspecified bit is
            // kept.
            c=(c==16) ? 128 : c;
            c=(c==32) ? 256 : c;
            c= c | (p & 0x40);
            return c;
        }
        return 0;
    }
/**
 * computes 3D parity of atom
 *
 * @param m molecule graph, dimension must be 2 or 3
 */
    private static int parity3D(MoleculeGraph m, MolAtom c, boolean [] isRingAtom) {
        int idxatom=m.indexOf(c);
        int an[]=m.getCtab()[idxatom];
        int i,i1;

        if (an.length==4) {
            // i holds the fourth ligand's sort key, with hydrogen as MAX_VALUE; i1 holds the real
            // index used for the coordinates.
            i=(isHydrogen(m,an[3])) ? Integer.MAX_VALUE : an[3];
            i1=an[3];
        } else if (an.length==3) {
            i=-1;
            i1=-1;
        } else return 0;

        int o1=(isHydrogen(m,an[0])) ? Integer.MAX_VALUE : an[0];
        int o2=(isHydrogen(m,an[1])) ? Integer.MAX_VALUE : an[1];
        int o3=(isHydrogen(m,an[2])) ? Integer.MAX_VALUE : an[2];
        return stereoCalculation(m,idxatom,an[0],an[1],an[2],i1,o1,o2,o3,i,isRingAtom);
    }
    
    private int parity3D(int idxAtom) {
        int an[]=ctab[idxAtom];
        int i,i2,i1;

        if (an.length==4) {
            i=(isHydrogen[an[3]]) ? Integer.MAX_VALUE : an[3];
            i1=an[3];
            // With three ligands the center itself is the reference point; with four the fourth
            // ligand is. The offset is 3*index, for example index 4 gives 12.
            i2=(an[3]+(an[3]<<1));
        } else if (an.length==3) {
            i=-1;
            i1=-1;
            i2=(idxAtom+(idxAtom<<1));
        } else return 0;

        int o1=(isHydrogen[an[0]]) ? Integer.MAX_VALUE : an[0];
        int o2=(isHydrogen[an[1]]) ? Integer.MAX_VALUE : an[1];
        int o3=(isHydrogen[an[2]]) ? Integer.MAX_VALUE : an[2];
        return stereoCalculation(idxAtom,an[0],an[1],an[2],i1,o1,o2,o3,i,i2);
    }
    
    private int stereoCalculation(int idxAtom, int i1, int i2, int i3, int i4, int o1, int o2, int o3, int o4,int base) {
        MolAtom c=mol.getAtom(idxAtom);

        int dim=mol.getDim();
        int an[]=ctab[idxAtom];
        int bn[]=btab[idxAtom];
        double zx=xyz[base];
        double zy=xyz[base+1];
        double zz=xyz[base+2];
        base=(an[0]+(an[0]<<1));
        double a1x=xyz[base];
        double a1y=xyz[base+1];
        double a1z=xyz[base+2];
        base=(an[1]+(an[1]<<1));
        double a2x=xyz[base];
        double a2y=xyz[base+1];
        double a2z=xyz[base+2];
        base=(an[2]+(an[2]<<1));
        double a3x=xyz[base];
        double a3y=xyz[base+1];
        double a3z=xyz[base+2];
        
        double a4x=0,a4y=0;

        int [] f=new int [4];
        // stereo1 for the given 4 bond
        for (int i=0;i<3;i++) {
            MolBond b=mol.getBond(bn[an[i]]);
            f[i]=b.getStereo1(c);
            // An either bond counts only from its narrow end; seen from the other end it is
            // treated as plain.
            if ( f[i]==BOND_EITHER && b.getNode1()!=c ) f[i]=0;
        }
        if (an.length==4) {
            MolBond b=mol.getBond(bn[an[3]]);
            f[3]=b.getStereo1(c);
            if ( f[3]==BOND_EITHER && b.getNode1()!=c ) f[3]=0;
        } else {
            f[3]=-1;
        }

        if (o4>=0) {
            base=(an[3]+(an[3]<<1));
            a4x=xyz[base];
            a4y=xyz[base+1];
        }
        return determinantToParity(dim,idxAtom,i1,i2,i3,i4,o1,o2,o3,o4,f,a1x,a1y,a1z,a2x,a2y,a2z,a3x,a3y,a3z,a4x,a4y,zx,zy,zz,mol,isRingAtom);
    }
    
    private static int stereoCalculation(MoleculeGraph m,int i0, int i1, int i2, int i3, int i4, int o1, int o2, int o3, int o4, boolean [] isRingAtom) {
        MolAtom c=m.getAtom(i0);

        // The reference point z is the fourth ligand when there is one, and otherwise the center
        // atom.
        MolAtom a_z=(o4==-1) ? c : (MolAtom)c.getLigand(3);
        MolAtom a1= (MolAtom)c.getLigand(0);
        MolAtom a2= (MolAtom)c.getLigand(1);
        MolAtom a3= (MolAtom)c.getLigand(2);
        MolAtom a4= (o4>=0) ? (MolAtom)c.getLigand(3) : null;

        double z_x=a_z.getX();
        double z_y=a_z.getY();
        double z_z=a_z.getZ();
        double a1_x=a1.getX();
        double a1_y=a1.getY();
        double a1_z=a1.getZ();
        double a2_x=a2.getX();
        double a2_y=a2.getY();
        double a2_z=a2.getZ();
        double a3_x=a3.getX();
        double a3_y=a3.getY();
        double a3_z=a3.getZ();
        double a4_x = (a4==null) ? 0 : a4.getX();
        double a4_y = (a4==null) ? 0 : a4.getY();

        int dim=m.getDim();
        int [] f=new int [4];
        // stereo1 for the given 4 bond
        for (int i=0;i<3;i++) {
            MolBond b=c.getBond(i);
            f[i]=b.getStereo1(c);
            if ( f[i]==BOND_EITHER && b.getNode1()!=c ) f[i]=0;
        }
        if (o4>=0) {
            MolBond b=c.getBond(3);
            f[3]=b.getStereo1(c);
            if ( f[3]==BOND_EITHER && b.getNode1()!=c ) f[3]=0;
        } else {
            f[3]=-1;
        }
        
        return determinantToParity(dim,i0,i1,i2,i3,i4,o1,o2,o3,o4,f,a1_x,a1_y,a1_z,a2_x,a2_y,a2_z,a3_x,a3_y,a3_z,a4_x,a4_y,z_x,z_y,z_z,m,isRingAtom);
    }
    
    private static int determinantToParity(int dim,int i0, int i1, int i2, int i3, int i4, int o1, int o2, int o3, int o4, int [] bf,double a1x,double a1y,double a1z,double a2x,double  a2y,double  a2z,double  a3x,double  a3y,double  a3z,double a4x,double a4y,double zx,double zy,double zz,MoleculeGraph m,boolean [] isRingAtom){
        MolAtom c=m.getAtom(i0);
        // The unspecified bit is kept on the center and copied into the returned parity.
        int unspec=c.getFlags() & 0x40;
        double ax,ay,az;
        double bx,by,bz;
        double cx,cy,cz;
        ax=(a1x-zx);
        ay=(a1y-zy);
        az=(a1z-zz);
        bx=(a2x-zx);
        by=(a2y-zy);
        bz=(a2z-zz);
        cx=(a3x-zx);
        cy=(a3y-zy);
        cz=(a3z-zz);
        if (dim==2){
            zz=0;
            int ups=0;
            int downs=0;

            int f = bf[3];
            if ( o4>=0 ) {
                if (f!=0){
                    if( f==BOND_UP ) {
                        zz=1.0; ups++;
                    } else if ( f==BOND_DOWN ) {
                        zz=-1.0; downs++;
                    } else if ( f==BOND_EITHER ) return 48;
                }
            }
            // In 2D each ligand gets a pseudo z of -zz plus or minus 1 for its wedge, so all
            // heights are measured relative to the reference point.
            az=-zz;
            f=bf[0];
            if ( f!=0){
                if( f==BOND_UP) {
                    az+=1.0; ups++;
                } else if ( f==BOND_DOWN ) {
                    az-=1.0; downs++;
                } else if ( f==BOND_EITHER ) return 48;
            }
            bz=-zz;
            f=bf[1];
            if ( f!=0){
                if( f==BOND_UP) {
                    bz+=1.0; ups++;
                } else if ( f==BOND_DOWN ) {
                    bz-=1.0; downs++;
                } else if ( f==BOND_EITHER ) return 48;
            }
            cz=-zz;
            f=bf[2];
            if ( f!=0){
                if( f==BOND_UP) {
                    cz+=1.0; ups++;
                } else if ( f==BOND_DOWN ) {
                    cz-=1.0; downs++;
                } else if ( f==BOND_EITHER ) return 48;
            }

            if (o4<0){
                // With three ligands, when two of them and the center are colinear, the in-line
                // ligands are given the opposite height of the wedged one so the determinant does
                // not vanish.
                if ( ax*by==ay*bx && ax*bz==az*bx && cz!=0 ) { // a b z in same plane, and c is not in the same plane
                    az=-cz;
                    bz=-cz;
                } else if ( ax*cy==ay*cx && ax*cz==az*cx && bz!=0 ) {  // a c z in same plane, and b is not in the same plane
                    az=-bz;
                    cz=-bz;
                } else if ( bx*cy==by*cx && bx*cz==bz*cx && az!=0 ) {  // b c z in same plane, and a is not in the same plane
                    bz=-az;
                    cz=-az;
                }
            }
            if ( ups==0 && downs==0) return 48;
            if ( o4>=0 ) {  // 4 ligands
                // Four wedges all pointing the same way give no information.
                if ( ups==4 || downs==4 ) return 48;
                // Conflicting wedges are judged one at a time in keepOneWedgeOnly.
                if ( ups==downs ) return keepOneWedgeOnly(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz, m, isRingAtom);
            } else if ( ups!=0 && downs!=0) {
                return keepOneWedgeOnly(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, bf, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz, m,isRingAtom);
            }
        }
		
        double ab_x= ay*bz-az*by; // a x b vector
        double ab_y= az*bx-ax*bz;
        double ab_z= ax*by-ay*bx;
        double ac_x= ay*cz-az*cy; // a x c vector
        double ac_y= az*cx-ax*cz;
        double ac_z= ax*cy-ay*cx;
		
			if (dim>2){ //only in 3D
				double ab_l=Math.sqrt(ab_x*ab_x + ab_y*ab_y + ab_z*ab_z); // length of a x b vector
				double ac_l=Math.sqrt(ac_x*ac_x + ac_y*ac_y + ac_z*ac_z); // length of a x c vector
				double dx= ab_x/ab_l - ac_x/ac_l; // difference of the 2 unit V-s
				double dy= ab_y/ab_l - ac_y/ac_l;
				double dz= ab_z/ab_l - ac_z/ac_l;
				double distance=Math.sqrt(dx*dx+dy*dy+dz*dz);
				// In 3D a near-planar center gives (a×b) and (a×c) unit vectors that are nearly
				// equal or opposite, so distance is close to 0 or 2; within 0.1 of either the
				// parity is 0.
				distance=( distance < Math.abs(distance-2.0) ) ? distance : Math.abs(distance - 2.0);
				if ( distance<0.1 ) return 0;
			}
		
        double rot= ab_x*cx + ab_y*cy + ab_z*cz; // (a x b) . c   //the rotation chirality

        if (o4<0) o4=Integer.MAX_VALUE;

        int sign=MolAtom.paritySign(o1,o2,o3,o4);
        if ( rot<0 ) sign=-sign;
        else if (rot==0){
            // A zero triple product leaves the parity undetermined; it is 0 only when the ranks
            // were also not all distinct.
            return (sign==0) ? 0 : 48;
        }
        return (sign>0) ? 0x20 | unspec : ( sign<0 ? 0x10 | unspec : 0 );
    }

    private static int keepOneWedgeOnly(int dim, int i0, int i1, int i2, int i3, int i4, int o1, int o2, int o3, int o4, int []f, double a1x,double a1y,double a1z,double a2x,double  a2y,double  a2z,double  a3x,double  a3y,double  a3z,double a4x,double a4y,double zx,double zy,double zz,MoleculeGraph m,boolean [] isRingAtom){
        int fn [] = new int [4];
        int p [] = new int [4];
        int n=0;
            
        if (f[0]>0) {
            fn[0]=f[0];
            fn[3]=0;fn[2]=0;fn[1]=0;
            p[n++]=determinantToParity(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,  m,isRingAtom);
        }
        if (f[1]>0) {
            fn[1]=f[1];
            fn[3]=0;fn[2]=0;fn[0]=0;
            p[n++]=determinantToParity(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,  m,isRingAtom);
        }
        if (f[2]>0) {
            fn[2]=f[2];
            fn[3]=0;fn[1]=0;fn[0]=0;
            p[n++]=determinantToParity(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,  m,isRingAtom);
        }
        if (f[3]>0) {
            fn[3]=f[3];
            fn[2]=0;fn[1]=0;fn[0]=0;
            p[n++]=determinantToParity(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz,  m,isRingAtom);
        }
        // The parity holds only if every single wedge taken alone agrees; otherwise it is 48.
        int parity= (allEquals(p,n)) ? p[0] : 48;
        // For a ring center, wedges toward ring neighbours are dropped and only chain wedges are
        // tried again.
        if ( parity==48 && isRingAtom[i0] ) { // in ring atom
            fn[0]=isRingAtom[i1] ? 0 : f[0];
            fn[1]=isRingAtom[i2] ? 0 : f[1];
            fn[2]=isRingAtom[i3] ? 0 : f[2];
            fn[3]= o4>=0 && isRingAtom[i4] ? 0 : f[3];
            
            if ( fn[0]==f[0] && fn[1]==f[1] && fn[2]==f[2] && fn[3]==f[3] ) return parity;
            parity=determinantToParity(dim,i0, i1, i2, i3, i4, o1, o2, o3, o4, fn, a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, a4x, a4y, zx, zy, zz, m,isRingAtom);
        }
        return parity;
    }
/**
* True if in the vicinity of the chiral atom there are substituents with identical collored GRINVs.
*
*/
    private static boolean hasEqualGriv(int atom, int [] an, int [] g){
        int a=g[an[0]];
        int b=g[an[1]];
        int c=g[an[2]];
        if (an.length==4) {
            int d=g[an[3]];
            if ( a==d || b==d || c==d ) return true;
        }
        return ( a==b || a==c || b==c );
    }
/**
* True if at least two substituents of the atom have identical GRINV and are connected to the atom by bonds
* which are not in a ring. If only one non-ring bond exists, true is returned only for a ring atom
* with one hydrogen and less than 4 explicit ligands.
*/
    private static boolean equalChainGrinv(int i, int [] an, int [][] btab, int [] g, boolean [] inR, MoleculeGraph m){
        int nonRingAtomNu=0;
        int lastNonRingIdx = - 1;
        for (int j=0;j<an.length;j++) {
            int l=an[j];
            int bidx=btab[i][l];
            if ( !inR[bidx] ) {
                nonRingAtomNu++;
                lastNonRingIdx = l;
            }
        }
        
        if ( nonRingAtomNu==0 ) return false;
        if ( nonRingAtomNu==1 ) {
            MolAtom lastNonRingAtom = m.getAtom(lastNonRingIdx);
            if ( lastNonRingAtom.getAtno()==1 && lastNonRingAtom.getMassno()==0 ) { //ring-H
                // A ring atom whose only non-ring neighbour is an explicit hydrogen counts as
                // equal only when it has fewer than four explicit ligands.
                if (an.length<4) return true;
                else return false;
            }
            return false; //ring-ring bond
        }
        
        int i1=an[0]; int i2=an[1]; int i3=an[2]; int b1=btab[i][i1]; int b2=btab[i][i2]; int b3=btab[i][i3];
        int a=g[i1]; int b=g[i2]; int c=g[i3];
        
        if (an.length==4) {
            int i4=an[3]; int b4=btab[i][i4]; int d=g[i4];
            if ( (a==d && !inR[b1] && !inR[b4]) || (b==d && !inR[b2]  && !inR[b4])|| (c==d && !inR[b3]  && !inR[b4]) ) return true;
        }
        return ( (a==b && !inR[b1] && !inR[b2]) || (a==c && !inR[b1] && !inR[b3]) || (b==c && !inR[b2] && !inR[b3]) );
    }
/**
* Searches the ring paths starting from the current atom. Returns false if a path is found in which another atom
* has local parity or the atom on the opposite side surely has parity, otherwise returns true.
*
* @param idx atom index (in mol. graph)
* @param stereoGrinv stereo included Griv of the atoms
* @param isFixedN the value at the given index is true if the actual atom is a nitrogen in a ring with 3 single ring bonds
* @param surelyHaveParity the value at the given index is true if the atom is surely a parity atom
* @param m MoleculeGraph
*
*/
    private boolean catercornerHasEqualChainGrinv(int idx, int [] stereoGrinv, boolean [] isFixedN, boolean [] surelyHaveParity, MoleculeGraph m){
        int [] an = ctab[idx];
        int bc=m.getBondCount();
        int l=an.length;
        
        // The path array holds up to bondCount+1 atoms; its last cell is reused as the current
        // path length, so the usable path is one cell shorter than the array.
        int [] path = new int [bc+1]; // one extra cell stores the last index!
        path[0]=idx;
        step = 1;
        boolean [] usedBonds=new boolean [bc];
        for ( int i=0; i<l; i++ ) {
            int idx1=an[i];
            int bIdx=btab[idx][idx1];
            if ( isRingBond[bIdx] ) {
                path[1]=idx1;
                path[path.length - 1] = 2;
                usedBonds[bIdx] = true;
                step++;
                if ( noEqualGrinvInChainAtOppositeSide(path, usedBonds, stereoGrinv, surelyHaveParity, m) ) return false;
                usedBonds[bIdx] = false;
            }
        }
        return true;
    }
    
    private boolean noEqualGrinvInChainAtOppositeSide(int [] path, boolean[] usedBonds, int [] sGrinv, boolean [] surelyHaveParity, MoleculeGraph m) {
        boolean [] chp = canhaveparity;
        // The last cell of path stores the number of atoms currently on the path; for example a
        // value of 4 means path[0..3] are filled and path[3] is the current end.
        int l= path[path.length-1];
        int idx=path[l-1];
        int prevIdx=path[l-2];
        int [] an=ctab[idx];
        int anl=an.length;
        int idx1,bIdx;
        for (int i=0;i<anl;i++) {
           idx1=an[i];
           bIdx=btab[idx][idx1];
           if ( !usedBonds[bIdx] && isRingBond[bIdx] ){
               if ( idx1==path[0] ) { // we are at the end of the chain
                   // Only an even path length has an atom exactly opposite the start; for a
                   // six-membered ring the path holds 6 atoms and path[3] is the opposite atom,
                   // while odd rings get -1.
                   int oppIdx = (l%2==0) ? path[l/2] : -1;
                   if( localParityInPath(path,chp,oppIdx,m) )  return true;
                   if ( oppIdx>=0 && chp[oppIdx] && !equalChainGrinv(oppIdx,ctab[oppIdx],btab,sGrinv,isRingBond,m) ) {
                       surelyHaveParity[oppIdx]=true;
                       return true;
                   }
               } else {
                   path[l]=idx1;
                   path[path.length - 1]++;
                   usedBonds[bIdx] = true;
                   step++;
                   // The shared step counter bounds the exhaustive ring path search; once it
                   // passes STEP_LIMIT the search reports true, just as if a qualifying path had
                   // been found.
                   if( step>STEP_LIMIT ) return true;
                   if ( noEqualGrinvInChainAtOppositeSide(path,usedBonds, sGrinv, surelyHaveParity, m) ) {
                       usedBonds[bIdx]=false;
                       return true;
                   }
                   // Backtracking: the path length and the used-bond mark are undone so that
                   // sibling branches see the same state the caller passed in.
                   path[path.length - 1]--;
                   usedBonds[bIdx] = false;
               }
           }
        }
        return false;
    }
    
    static boolean localParityInPath(int [] path, boolean [] chp,int ex, MoleculeGraph m){
        int l= path[path.length-1];
        // A length of 2 means the path closed straight back to the start, so there are no interior
        // atoms to test.
        if ( l==2 ) return false; // two atom size ring or single bond
        for (int i=l-1; i>0;i--){
            int idx=path[i];
            if ( idx!=ex && chp[idx] &&  hasLocalParity(m,idx) ) return true;
        }
        return false;
    }


    /*************************************************************************************************************
    /****************************************     INNER  METHODS    **********************************************
    /************************************************************************************************************/

    private void reset(){

        mol=null;
        xyz=null;
        canbechiral=null;
        canhaveparity=null;
        hasWedge=null;

        parity0D=null;
        parity3D=null;
        chirality=null;

        ctab=null;
        btab=null;

        chiralityCalculated=false;
        arommol=null;
        isRingAtom=null;
    }
    
    private void initMolecule(MoleculeGraph m) {
        reset();
        int dim=m.getDim();
        // Expandable molecules in 2D or 3D are worked on as an expanded copy, and the index maps
        // below carry the results back to the caller's molecule.
        if ( dim!=0 && m instanceof Molecule && ((Molecule)m).isExpandable(0)){
            Molecule molecule=(Molecule)m;
            Molecule moleculeclone=(Molecule)molecule.clone();
            Molecule expandedMol=new Molecule();
            moleculeclone.clonelesscopy(expandedMol);
            expandedMol.expandSgroups(8);
            
            this.bondIndexToExpanded=new int[m.getBondCount()];
            this.atomIndexToExpanded=new int[m.getAtomCount()];
            createConversionIndexes(moleculeclone, expandedMol, bondIndexToExpanded, atomIndexToExpanded);
            this.mol=expandedMol;
        } else {
            this.mol=m;
        }
        int ac=mol.getAtomCount();
        // With fewer than 4 atoms nothing else is allocated; the public getters test the atom
        // count first so the null arrays are never read.
        if ( ac<4 ) {
            if (dim==0) parity0D = new int[ac];
            return;
        }
        int storedParity []=new int[ac];
        if( dim==0 ) {
            for(int i=0;i<ac;i++) {
                int p=mol.getAtom(i).getFlags() & 0x70 ;
                storedParity[i]=p;
            }
            
            parity0D = new int[ac];
        }
        canbechiral=new boolean [ac];
        canhaveparity=new boolean [ac];
        
        ctab=mol.getCtab();
        btab=mol.getBtab();
        
        int [][] SSSR=mol.getSSSR();
        isRingAtom = new boolean[ac];
        isRingBond = new boolean [mol.getEdgeCount()];
        atomInSmallestRing = new int[ac];
        int r [];
        for (int i=0;i<SSSR.length;i++){
            r=SSSR[i];
            int l=r.length;
            for (int j=0;j<l;j++) {
                int idx=r[j];
                int nidx=r[(j+1)%l];
                // The first ring that SSSR lists for an atom sets atomInSmallestRing; later rings
                // do not overwrite it.
                if ( !isRingAtom[idx] ) atomInSmallestRing[idx]=r.length;
                isRingAtom[idx]=true;
                isRingBond[btab[idx][nidx]]=true;
            }
        }
        
        boolean [] surelyHaveParity = null;
        
        int [] stereoGrinv=null;
        stereoGrinv=new int[ac];
        mol.getGrinv(stereoGrinv,3);
        
        if ( dim!=0 ){
            hasWedge = new boolean [ac];
            isHydrogen = new boolean [ac];
            // Coordinates are packed three per atom, so atom i starts at 3*i; for example atom 5
            // uses cells 15, 16 and 17.
            xyz = new double [(ac<<1)+ac];
            parity3D = new int[ac];
        }
        
        chirality=new int[ac];
        boolean [] isFixedN=new boolean[ac];
        for (int i=0;i<ac;i++){
            MolAtom atom=mol.getAtom(i);
            int atno=atom.getAtno();
            boolean canhpar=true;
            int an []=ctab[i];
            int nLigands=an.length;
            int eH=0;
            for (int j=0;j<nLigands;j++) {    // number of explicit H
                MolAtom a=mol.getAtom(an[j]);
                if ( a.getAtno()==1 && a.getMassno()==0 ) {
                    eH++; // explicit parity hydrogen
                }
            }
            int iH=atom.getImplicitHcount(); // implicit hydrogens
            // A three-connected sulfur is counted as if its lone pair were a fourth ligand, so it
            // can reach the count of 4 needed for parity.
            int lp= ( atno==16 && an.length==3 ) ? 1 : 0; // lp=lone pair

            // no parity for atoms with at least 2 hydrogen, or atoms without 4 neighbors
            canhpar= ( (iH + eH) >= 2 || ( nLigands + iH + lp )!=4 ) ? false : bondParityCheck(atom);

            // check Ns
            if ( atno==7 ) {
                isFixedN[i]=checkFixedN(atom,i,btab[i],an,isRingAtom,isRingBond);
                // A ring nitrogen with three single ring bonds is allowed parity even though it
                // fails the four-neighbour rule above.
                canhpar|=isFixedN[i];
            } else {
                isFixedN[i]=false;
            }
            // A ring atom whose equal-GRINV substituents both hang on non-ring bonds cannot have
            // parity, whatever the first rule above decided.
            if ( isRingAtom[i] && equalChainGrinv(i,an,btab,stereoGrinv,isRingBond,mol) ) {
                canhpar=false;
            }
            canhaveparity[i]=canhpar;
        }
        
        // surelyHaveParity is allocated only when rings exist; the second loop reads it only for
        // ring atoms, and ring atoms exist only when SSSR is non-empty.
        if ( SSSR.length>0 ) surelyHaveParity=new boolean[ac];
        
        for (int i=0;i<ac;i++) {
            MolAtom atom=mol.getAtom(i);
            boolean fixedN=isFixedN[i];
            int an []=ctab[i];
            boolean canhpar = canhaveparity[i];
            if ( canhpar ) {
                if ( isRingAtom[i] ) {
                    // The second pass depends on the first pass having filled canhaveparity for
                    // every atom, because the ring path search reads canhaveparity of neighbours.
                    if ( surelyHaveParity[i] || !hasEqualGriv(i, an, stereoGrinv) ) {
                        canhpar=true;
                    } else {
                        if ( catercornerHasEqualChainGrinv(i, stereoGrinv, isFixedN, surelyHaveParity, mol) ) canhpar=false;
                    }
                    surelyHaveParity[i]=canhpar;
                } else {
                    canhpar=!hasEqualGriv(i,an,stereoGrinv); // not a central atom of any symmetrical structures which can appear in GRINV
                }
            }
            boolean canbech = ( canhpar ) ? hasNoQuery(an,mol) : false;
            
            canhaveparity[i]=canhpar;
            canbechiral[i]=canbech;
            if ( dim==0 ) {
                int par=storedParity[i];
                // A stored parity of 0 on an atom that can have parity is reported as 48, so a
                // missing 0D parity is kept apart from "cannot have parity", which is 0.
                parity0D[i] = ( canhpar ) ? ( (par==0 ) ? 48 : par ) : 0;
            } else {
                boolean haswedge=true;
                if ( dim==2 ) {
                    haswedge = ( canhpar) ?  atom.hasWedgedBond() : false ;
                }
                int atno=atom.getAtno();
                isHydrogen[i] = ( atno==1 && atom.getMassno() == 0);
                hasWedge[i]=haswedge;
                int offset=(i<<1)+i;
                xyz[offset]=atom.getX();
                xyz[offset+1]=atom.getY();
                xyz[offset+2]=atom.getZ();
            }
        }
        if ( dim!=0 ) {
            for (int i=0;i<ac;i++) {
                // In 2D and 3D, an atom that can have parity but has no wedge gets 48, and an atom
                // that cannot have parity gets 0.
                parity3D[i]=canhaveparity[i]?( hasWedge[i] ? parity3D(i) : 48 ) : 0;
            }
        }
    }

    static void createConversionIndexes(Molecule m, Molecule me, int [] bondIndex, int [] atomIndex){
        int ac=m.getAtomCount();
            for (int i=0;i<ac;i++) {
                MolAtom a=m.getAtom(i);
                atomIndex[i]=me.indexOf(a);
            }
        int ec=m.getBondCount();
            for (int i=0;i<ec;i++) {
                MolBond b=m.getBond(i);
                bondIndex[i]=me.indexOf(b);
            }    
    }
    
    static void copyInfoToOriginal(MoleculeGraph from, MoleculeGraph to, int [] aidx, int [] bidx, boolean [] swap){
        if ( from==to ) return;
        
        int dim=from.getDim();
        if (dim==0) {
            for (int i=to.getAtomCount()-1;i>=0;i--){
                MolAtom t=to.getAtom(i);
                MolAtom f=from.getAtom(aidx[i]);
                t.setFlags(f.getFlags(),112);
            }
        } else if (dim==2) {
            for (int i=to.getBondCount()-1;i>=0;i--){
                if( bidx[i]>=0){
                    MolBond t=to.getBond(i);
                    MolBond f=from.getBond(bidx[i]);
                    if ( swap!=null && swap[bidx[i]] ) t.swap();
                    t.setFlags(f.getFlags(), STEREO1_MASK);
                }
            }
        }
    }

/**
* checking calculated stereo parity with expected
*
* @param n index up to which atoms need to be checked
* @param c array of atoms
* @return false if there is any difference between calculated and expected parity
*/
    private static boolean parityCheck(int n,int [] c, int [] parity, MoleculeGraph m) {
        for(int i=0;i<=n;i++) {
            int p=parity[c[i]];
                p = ( p==48 ) ? 0 : p;
            int lp=m.getLocalParity(c[i]);
                lp = ( lp==48 ) ? 0 : lp;
            if ( p!=lp ) return false;
        }
        return true;
    }
/**
* Return an array which contains a numeric order for each element in the collection according to the CAHN-INGOLD-PRELOG rules
* This method can be used to calculate chirality of chiral atom in CAHN-INGOLD-PRELOG rules.
*
* @param isTopo if false no npr is taken into account, if true constitutional and npr both taken into account
*
* @return an order array, where order[i] is the corresponding order of the connection array and order[i] = order(conn[i])
*/
    static int [] orderCIPRules(int conn [], int c, MoleculeGraph m, boolean isTopo, int [] ch) {
        int [][]ctab= m.getCtab();
        int level=1;
        boolean [] used = new boolean[m.getNodeCount()];
        DiGraphElement graph= new DiGraphElement();
        boolean ready=false;
        // The digraph is expanded one sphere at a time, at most 9, until every branch has a
        // distinct order or no deeper sphere exists.
        while ( level<10 && !ready && generateDigraph(graph,level,c,-1,m,ctab,used,isTopo,ch) ){
            ready=compareLevel(graph,level);
            level++;
        }

        int [] order = new int[conn.length];
        for (int i=0;i<conn.length;i++ ){
            MolAtom a=m.getAtom(conn[i]);
            order[i]=graph.getBranch(a).getOrder();
        }
        return order;
    }

    private static boolean generateDigraph(DiGraphElement g, int level, int c, int f, MoleculeGraph m, int[][]ctab, boolean [] used, boolean isTopo, int [] ch) {
        boolean digraphGenerated=false;
        used[c]=true;
        MolAtom a=m.getAtom(c);
        int ll=a.getBondCount();
        if (level==1) {
            int bl=ll;
            // At deeper levels the bond back to the parent is not counted as a branch.
            if ( f!=-1 ) bl--; // does not count the (c,f) bond
            int implicitH=a.getImplicitHcount();
            bl+=implicitH;
            bl+=numberOfImplicitAtoms(a);
            if (bl==0) return false;
            DiGraphElement branch [] = new DiGraphElement [bl];
            int n=0;
            for (int i=0;i<ll;i++) { // ordinary edges
                int idx=ctab[c][i];
                MolAtom l=m.getAtom(idx);
                int chi=0;
                if ( isTopo ) chi=ch[idx];
                if ( !used[idx]  ) {
                    branch[n++] =new DiGraphElement(l,chi);
                } else {
                    // A ring closure to an atom already on the path becomes a marked duplicate
                    // branch, except the immediate parent.
                    if ( idx!=f ) branch[n++] =new DiGraphElement(l,chi,true);
                }
            }
            for (int i=0;i<implicitH;i++) { // implicit hydrogens
                // Implicit hydrogens get weight 10000, the same scale as aromatic weights
                // (atno*10000).
                branch[n++] =new DiGraphElement(10000);
            }

            // in aromatic rings, we must calculate bond order the same way as in benzene (Kekulle)
            // so we handle aromat bonds together
            int aromMass=0;
            int aromBondCount=0;
            for(int i=0;i<ll;i++) { // multiple edges and aromatic bonds (multiple edges are two times in a digraph)
                MolAtom l=m.getAtom(ctab[c][i]);
                MolBond b=a.getBond(i);
                int type=b.getType();
                if (type==MolBond.TRIPLE){
                    branch[n++]=new DiGraphElement(l,true);
                    branch[n++]=new DiGraphElement(l,true);
                } else if (type==MolBond.DOUBLE){
                    branch[n++]=new DiGraphElement(l,true);
                } else if (type==MolBond.AROMATIC) {
                    aromMass += l.getAtno();
                    aromBondCount++;
                }
            }
            if ( aromMass!=0 ) {
                // All aromatic bonds together give one duplicate whose weight is the mean atomic
                // number times 10000; for example C and N give (6+7)*10000/2 = 65000.
                branch[n++]=new DiGraphElement(aromMass*10000/aromBondCount);
            }
            g.setBranches(branch);
            digraphGenerated=true;
        } else {
            for (int i=0;i<ll;i++) {
                int idx=ctab[c][i];
                if ( !used[idx] ) {
                    DiGraphElement gl=g.getBranch(m.getAtom(idx));
                    digraphGenerated |= generateDigraph(gl,level-1,idx,c,m,ctab,used,isTopo,ch);
                }
            }
        }
        used[c]=false;
        return digraphGenerated;
    }

/**
* applies the CAHN-INGOLD-PRELOG rules for the given level of a DiGraphElement.
* The order member variables of the DiGraphElement's branches will be changed according to the rules.
*
* @param g DiGraphElement the expanded graph
* @return if the atoms are ordered and the CAHN-INGOLD-PRELOG rules can be applied at this level
*/
    static boolean compareLevel(DiGraphElement g,int l){
        DiGraphElement an [] = g.getBranches();
        if (an==null) return true;

        if (l==1){ // arrange elements in sub-digraphs DiGraphElement.
            int w []= new int[an.length];
            for (int i=0;i<an.length;i++) {
                w[i]=an[i].getWeight();
            }
            sort(w,an);
            replaceNumbers(w);
            for (int i=0;i<an.length;i++) {
                an[i].setOrder(w[i]);
            }
            return allDifferentIn(w);
        } else {
            for (int i=0;i<an.length;i++){ // the empty atoms of the sub-graphs will be filled
                compareLevel(an[i],l-1);
            }
        }

        boolean alldiff=false;
        boolean more=true;
        int w [] = new int[an.length];
        int x [][] = new int[w.length][];
        for (int i=0;i<x.length;i++) {
            x[i]=new int[l-1];
        }

        do {
            for (int i=0;i<an.length;i++){
                w[i]=getWeight(an[i],x[i],l-1);
            }
            // A weight of -(l-1) for every branch means all traversal paths are used up, so this
            // level cannot separate them further.
            if ( allEqual(-(l-1),w) ){ // all atom were isotropic in x so this list cannot be checked deeper
                more=false;
            } else if ( allNegative(w) ) { // we could find all of the equivalent elements isotropic
                int d=getNegMax(w);
                for (int i=0;i<x.length;i++){
                    if (w[i]==d){
                        // The traversal array works like an odometer: the lowest exhausted digit
                        // advances and the lower digits reset.
                        x[i][-d]++;
                        for (int j=0;j<-d;j++) x[i][j]=0;
                    }
                }
            }  else {
                for (int i=0; i<x.length; i++) {
                    if (w[i]>=0) x[i][0]++;
                }
            }
            alldiff=order(w,an,x);
        } while ( more && !alldiff );

        return alldiff;
    }
/**
* returns the "weight" of a moleculegraph element according to a given digraph and the given traversing array x
*
* @param x a d-1 single dimensional array which is the traversing array
*/
    static int getWeight(DiGraphElement g, int [] x, int d) {
        DiGraphElement an [] = g.getBranches();
        if (an==null || x[d-1]>(an.length-1) ) {
            return -d;
        }
        if (d==1) return an[x[d-1]].getWeight();
        int w=getWeight(an[x[d-1]],x,d-1);
        if (w<0 && x[d-1] > (an.length-1) ) {
            return -d;
        }
        return w;
    }
/**
* this method orders an element of the an[] elements on the same level of the digraph and generates the order attribute
* The &lt;w&gt; and &lt;an&gt; arrays will be sorted together
*
* @param w the weights of the elements
* @param an the DiGraphElement members of the current level which will be ordered
* @param x the traversing array
* @return true if all elements got different order.
*/
    static boolean order(int [] w, DiGraphElement [] an, int [][] x) {
        if ( allNegative(w) ) return false;
        int o_max=5;
        int w_max=getMax(w)+o_max;
        for (int i=0;i<w.length;i++){
            if (w[i]<0) w[i]=0;
                // The order from the previous level dominates, scaled by w_max, so a new weight
                // only breaks ties within an equal previous order; this needs orders below
                // o_max=5.
                w[i]+=w_max*(o_max-an[i].getOrder());
        }
        sort(w,an,x);
        replaceNumbers(w);
        for (int i=0;i<w.length;i++) {
            an[i].setOrder(w[i]);
        }

        return allDifferentIn(w);
    }

/**
 * counts the number of implicit atoms of an atom
 * @param a MolAtom
 * @return number of atoms connected by multiple bonds plus one if the atom has aromatic bond.
 */
    static int numberOfImplicitAtoms(MolAtom a){
        int n=0;
        boolean calcAromBond=true;
        for(int i=0;i<a.getBondCount();i++) {
            MolBond b=a.getBond(i);
            int t=b.getType();
            n += ((t>0 && t<4) ? t-1 : 0);
            if(t==4){
                if(calcAromBond){
                    n++;
                    calcAromBond=false;
                }
            }
        }
        return n;
    }
/**
* replace numbers with the smallest numbers which can be used for their sorting (similar weights have equal values)
*/
    static void replaceNumbers(int [] x){
        int l=x.length;
        int tmp[] = new int [l];
        for (int i=0;i<l;i++){
            // Adding the length first keeps values positive; equal values then get the same dense
            // rank starting from 1 in descending order.
            x[i]+=l;
            tmp[i]=x[i];
        }
        sort(tmp);
        int p=-1;
        for (int i=0;i<tmp.length;i++) {
            int a=tmp[i];
            if (p!=a) { // not the same number
                for (int j=0;j<x.length;j++) {
                    if (x[j] == a ) {
                        x[j]=i+1;
                    }
                }
            }
            p=a;
        }
    }
/**
* sorts array &lt;a&gt; with insertion sort in decreasing order
*/
    static void sort(int [] a) {
        int j,i,n,x;
        n=a.length;
        for (j=1;j<n;j++) {
            x=a[j];
            for(i=j-1;i>=0 && a[i]<x;i--) a[i+1]=a[i];
            a[i+1]=x;
        }
    }
/**
* sorts the &lt;a&gt; array in decreasing order and reorders the other array the same way.
*
*/
    static void sort(int [] a, int [] b){
        int j,i,n,x,y;
        n=a.length;
        for (j=1;j<n;j++) {
            x=a[j]; y=b[j];
            for(i=j-1;i>=0 && a[i]<x;i--) {
                a[i+1]=a[i];
                b[i+1]=b[i];
            }
            a[i+1]=x;
            b[i+1]=y;
        }
    }
/**
* sorts the &lt;a&gt; array in decreasing order and reorders the other array the same way.
*
*/
    static void sort(int [] a, Object [] b){
        int j,i,n,x;
        Object y;
        n=a.length;
        for (j=1;j<n;j++) {
            x=a[j]; y=b[j];
            for(i=j-1;i>=0 && a[i]<x;i--) {
                a[i+1]=a[i];
                b[i+1]=b[i];
            }
            a[i+1]=x;
            b[i+1]=y;
        }
    }
/**
* sorts the &lt;a&gt; array in decreasing order and reorders the other arrays the same way.
*
*/
    static void sort(int [] a, Object [] b, int [][] c){
        int j,i,n,x;
        Object y;
        int z[];
        n=a.length;
        for (j=1;j<n;j++) {
            x=a[j]; y=b[j]; z=c[j];
            for(i=j-1;i>=0 && a[i]<x;i--) {
                a[i+1]=a[i];
                b[i+1]=b[i];
                c[i+1]=c[i];
            }
            a[i+1]=x;
            b[i+1]=y;
            c[i+1]=z;
        }
    }
/**
* returns true if there is no two equivalent element in an array.
*
* @param x the array
*/
    static boolean allDifferentIn(int [] x){
        if (x==null) return false;
        for (int i=0;i<x.length;i++) {
            int a=x[i];
            for (int j=i+1;j<x.length;j++) {
                int b=x[j];
                if ( a==b ) return false;
            }
        }
        return true;
    }
/**
* Returns the biggest negative value in the collection
*
* @param x collection
* @return biggest negative value
*/
    static int getNegMax(int [] x){
        int max=Integer.MIN_VALUE;
        for (int i=0;i<x.length;i++) {
            int n=x[i];
            if (n<0 && n>max) max=x[i];
        }
        return max;
    }
/**
* returns the biggest value in the input array
*/
    static int getMax(int [] x){
        int max=Integer.MIN_VALUE;
        for (int i=0;i<x.length;i++) {
            if (x[i]>max) max=x[i];
        }
        return max;
    }
/**
* returns the smallest value in the input array
*/
    static int getMin(int [] x){
        int min=Integer.MAX_VALUE;
        for (int i=0;i<x.length;i++) {
            if (x[i]<min) min=x[i];
        }
        return min;
    }
/*
* Returns whether all values in the collection is smaller then zero
*/

    static boolean allNegative(int [] x){
        boolean allneg=true;
        for (int i=0;i<x.length;i++) {
            if (x[i]>=0) allneg=false;
        }
        return allneg;
    }

/*
* Returns whether all values in the collection is equal to n
* Return true if the array is empty
*/
    static boolean allEqual(int n, int [] x){
        for (int i=0;i<x.length;i++){
            if ( x[i]!=n ) return false;
        }
        return true;
    }

    static boolean contains(MolBond [] pool, MolBond q) {
        for (int i=0;i<pool.length;i++)
            if (pool[i]==q) return true;
        return false;
    }

    static boolean contains(int [] pool, int q) {
        for (int i=0;i<pool.length;i++)
            if (pool[i]==q) return true;
        return false;
    }
/**
* Returns true if integer q occours atleast 2 times in the array pool
*/
    static boolean containsMoreTimes(int [] pool, int q) {
        int n=0;
        for (int i=0;i<pool.length;i++) {
            if (pool[i]==q && ++n>1) return true;
        }
        return false;
    }

/**
* Returns whether all of the bonds of the atoms is single (regardless of the other info)
*/
    static boolean hasSingleBondsOnly(MolAtom a) {
        for(int i=0;i<a.getBondCount();i++) {
            MolBond b=a.getBond(i);
            if ( b.getType()!=MolBond.SINGLE ) return false;
        }
        return true;
    }
    
    boolean hasNoQuery(int [] ct, MoleculeGraph m) {
        for (int i=0;i<ct.length;i++) {
            MolAtom conn=mol.getAtom(ct[i]);
            int atno=conn.getAtno();
            if ( conn.isQuery() || atno==ATOM_LIST || atno==ATOM_NOTLIST || atno==ATOM_ANY || atno==ATOM_HETERO || atno==ATOM_RGROUP ) {
                return false;
            }
        }
        return true;
    }
/**
* Returns the index of the minimum element in the input collection, if there is a unique minimum value, otherwise returns -3
*/
    int minimumOf(int [] x){
        int min=Integer.MAX_VALUE;
        int at=-1;
        boolean more=false;
        for (int i=0;i<x.length;i++) {
            if ( x[i]==min ) {
                more=true;
            } else if ( x[i]<min ) {
                at=i;
                min=x[i];
            }
        }
        // A repeated minimum returns -3 even if the minimum later changes; -1 is returned for an
        // empty array.
        return ( more ? -3 : at );
    }

/**
* Set/get a bit of an int array.
*/
    static void set(int i, int [] n) {
        // Negative indexes are ignored; bits are stored with the highest bit first in each int.
        if ( i>=0 ) n[i/32] |= 1<<(31-i%32);
    }
    
    static boolean get(int n, int [] r) {
        return (r[n/32] & 1<<(31-n%32)) != 0;
    }
/**
 * true if in the ctab there is two double bond connected to the root atom
 */
    static boolean hasTwoDoubleBond(int n, int ctab [][], int btab [][], MoleculeGraph m){
        int db=0;
        for(int i=0;i<ctab[n].length;i++) {
            int lig=ctab[n][i];
            if ( m.getBond(btab[n][lig]).getType()==MolBond.DOUBLE ) db++;
        }
        return (db==2);
    }

    int [] putToTheTop(int [] pool, int x) {
        int [] temp;
        temp=new int[pool.length];
        temp[0]=pool[x];
        System.arraycopy(pool,0,temp,1,x);
        // x must be a valid index; the elements before x move down by one and the rest stay where
        // they are.
        System.arraycopy(pool,x+1,temp,x+1,pool.length-x-1);
        return temp;
    }

    MolBond [] putToTheTop(MolBond [] pool, int x) {
        MolBond temp [];
        temp=new MolBond[pool.length];
        temp[0]=pool[x];
        System.arraycopy(pool,0,temp,1,x);
        System.arraycopy(pool,x+1,temp,x+1,pool.length-x-1);
        return temp;
    }

/**
* Returns the index of the first maximum element of the array, or -1 if every element is negative
*/
    int findMaxNu(int [] pool) {
        int max=-1;
        int maxNu=-1;
        for(int i=0;i<pool.length;i++) {
            if (pool[i]>max) {
                max=pool[i];
                maxNu=i;
            }
        }
        return maxNu;
    }

    static void swapBond(MolAtom a, MolBond b, int bidx, boolean [] swap) {
        if (a!=b.getNode1()) {
            b.swap();
            swap[bidx]= !swap[bidx];
            // Reversing a bond also flips up to down and down to up, so the wedge keeps its
            // meaning.
            if ( (b.getFlags() & BOND_EITHER)==BOND_UP ) {
                b.setFlags(BOND_DOWN,BOND_EITHER);
            } else if ( (b.getFlags() & BOND_EITHER)==BOND_DOWN ) {
                b.setFlags(BOND_UP,BOND_EITHER);
            }
        }
    }

    void openSgroups(MoleculeGraph m){
        if ( m instanceof Molecule ) {
            hasContractedGroup = ((Molecule)m).isGUIContracted();
            if(hasContractedGroup) ((Molecule)m).setGUIContracted(false);
        }
    }

    void closeSgroups(MoleculeGraph m){
        if(hasContractedGroup) {
            ((Molecule)m).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }

    static MolBond locateBondForParitySettings(MoleculeGraph m,int idx, int [][] ctab, boolean [] canhaveparity, boolean [] isRingAtom, boolean [] isBridgeAtom, int [] atomInSmallestRing){
        MolAtom a =m.getAtom(idx);
        int [] ligands = ctab[idx];
        int nw=0;
        for (int i=0;i<ligands.length;i++){
            MolBond b=a.getBond(i);
            if ( (b.getFlags() & BOND_EITHER)!=0 ) nw++;
        }
        
        // An atom with two or more stereo bonds already set is left to the cluster search.
        if ( nw>1 ) return null;
        if ( nw==1 ) {
            for (int i=0;i<ligands.length;i++){
                int l=ligands[i];
                MolBond b=a.getBond(i);
                // A single existing wedge is cleared and reused only when it points to a neighbour
                // that cannot have parity itself.
                if ( !canhaveparity[l] && (b.getFlags() & BOND_EITHER)!=0 ) {
                    b.setFlags(0,BOND_EITHER);
                    return b;
                }
            }
            return null;
        } else {
            return locateBondAccordingToPriority(m,a,idx,ctab,canhaveparity,isRingAtom,isBridgeAtom,atomInSmallestRing);
        }
    }

    static MolBond locateBondAccordingToPriority(MoleculeGraph m,MolAtom a, int idx, int [][] ctab, boolean [] chp, boolean [] isRingAtom,	 boolean [] isBridgeAtom, int [] atomInSmallestRing){
        MolBond b=null;
        b=locateBondToTerminal(m, a, ctab[idx], chp);
        if ( b!=null ) return b;

        b=locateBondBasedOnAtno(m,a,idx,ctab[idx],chp,isRingAtom,true);
        if ( b!=null ) return b;

        b=locateBridgeBond(m,a,ctab[idx],chp,isBridgeAtom);
        if ( b!=null ) return b;

        b=locateSmallestRingBond(m,a,ctab[idx],chp,atomInSmallestRing);
        if ( b!=null ) return b;

        b=locateBondBasedOnAtno(m,a,idx,ctab[idx],chp,isRingAtom,false);
        return b;
    }

    static MolBond locateBondToTerminal(MoleculeGraph m, MolAtom a, int [] ct, boolean [] chp){
        int minatno=99999;
        int bid=-1;
        int bToC=-1;
        for(int i=0;i<ct.length;i++) {
            MolAtom l=(MolAtom) a.getLigand(i);
            MolBond b=a.getBond(i);
            int t=b.getType();
            int atno=l.getAtno();
            
            int idx=ct[i];
            
            if(t==1) {
                // A single bond to hydrogen, or to atom number 111, is taken at once.
                if ( atno==1 || atno==MolAtom.LP ) return a.getBond(i);
                
                if ( atno!=6 ) {
                    if( !chp[idx] && atno<minatno && seemsTerminal(l)) {
                        minatno=atno;
                        bid=i;
                    }
                } else if( !chp[idx] && seemsTerminal(l)) {
                    // Carbon is used only when no terminal heteroatom is found; the last such
                    // carbon wins.
                    bToC=i;
                }
            }
        }
        bid = (bid!=-1) ? bid : bToC;
        return (bid!=-1) ? a.getBond(bid) : null;
    }
        
    static boolean seemsTerminal(MolAtom a){
        int notHligand=0;
        for(int i=0;i<a.getEdgeCount();i++){
            MolAtom l=(MolAtom)a.getLigand(i);
            if ( l.getAtno()!=1 ) notHligand++;
        }
        
        // An atom counts as terminal when it has at most one neighbour that is not hydrogen.
        return (notHligand<2);
    }
    
        /**
         * An atom is terminal here only when it has exactly one edge.
         */
        static boolean isTerminal(MolAtom a){
            return (a.getEdgeCount()==1);
        }
    
    static MolBond locateBondBasedOnAtno(MoleculeGraph m,MolAtom a, int idx, int [] ct, boolean [] chp, boolean [] isRingAtom, boolean inchain) {
        int minatno=99999;
        int bid=-1;
        int bToC=-1;
        for(int i=0;i<ct.length;i++) {
            MolAtom l=(MolAtom) a.getLigand(i);
            MolBond b=a.getBond(i);
            int t=b.getType();
            int atno=l.getAtno();
            int lidx=ct[i];
            if(!chp[lidx] && t==1 && ( (!inchain) || (inchain && !isRingAtom[lidx] ) ) ) {
                if ( atno!=6 && atno < minatno ) {
                    minatno=atno;
                    bid=i;
                } else {
                    bToC=i;
                }
            }
        }
        bid = (bid!=-1) ? bid : bToC;
        return (bid!=-1) ? a.getBond(bid) : null;
    }

    static MolBond locateBridgeBond(MoleculeGraph m,MolAtom a, int [] ct, boolean [] chp, boolean [] isBridgeAtom){
        for(int i=0;i<ct.length;i++) {
            int idx=ct[i];
            if( !chp[idx] && isBridgeAtom[idx] ) {
                MolBond b=a.getBond(i);
                int t=b.getType();
                if(t==1) return b;
            }
        }
        return null;
    }

    static MolBond locateSmallestRingBond(MoleculeGraph m,MolAtom a, int [] ct, boolean [] chp, int [] rs){
        int minrings=99999;
        int bid=-1;
        int bToC=-1;
        int minatno=99999;
        
        for(int i=0;i<ct.length;i++) {
            int idx=ct[i];
            if(!chp[idx]) {
                int atno=((MolAtom) a.getLigand(i)).getAtno();
                MolBond b=a.getBond(i);
                int t=b.getType();
                if(t==1) {
                    // The smallest ring size wins first; within the same size a lighter non-carbon
                    // atom is preferred.
                    if(rs[idx]<minrings) {
                        minrings=rs[idx];
                        if ( atno!=6 ) {
                            minatno=atno;
                            bid=i;
                        } else {
                            bToC=i;
                        }
                    } else if(rs[idx]==minrings) {
                        if ( atno!=6 && atno < minatno ) {
                                minatno=atno;
                                bid=i;
                        } else {
                            bToC=i;
                        }
                    }
                }
            }
        }
        bid = (bid!=-1) ? bid : bToC;
        return (bid!=-1) ? a.getBond(bid) : null;
    }
    
    static boolean setWedge(int idx, MolBond b, int p, MoleculeGraph m, boolean [] swap){
        MolAtom a = m.getAtom(idx);
        p = p==48 ? 0 : p;
        b.setFlags(0,STEREO1_MASK);
        swapBond(a, b, m.indexOf(b), swap);
        int lp=m.getLocalParity(idx);
        lp=(lp==48)?0:lp;
        boolean step = true;
        boolean notsuccess=true;
        // The wedge is stepped through its states until the parity matches or the states run out.
        while ( (notsuccess= (p!=lp)) && step){
            step=b.stepWedge();
            lp=m.getLocalParity(idx);
            lp=(lp==48)?0:lp;
        }
        return !notsuccess;
    }

    static int indexOf(int x, int [] array){
        for(int i=0;i<array.length;i++){
            if(array[i]==x) return i;
        }
        return -1;
    }
    
/**
* true if the current atom is a hydrogen atom with mass number 0
*/
    static boolean isHydrogen(MoleculeGraph m, int i) {
        MolAtom atom=m.getAtom(i);
        int atno=atom.getAtno();
        return ( atno==1 && atom.getMassno()==0);
    }
/**
* True if the atom is a ring nitrogen with 3 single ring bonds.
*
* @param isRingAtom true if the given index atom is in atleast one ring
*/
    static boolean checkFixedN(MolAtom a, int idx, int []bn, int [] an, boolean [] isRingAtom, boolean [] isRingBond) {
        int anl=an.length;
        if ( a.getAtno()!=7 || anl!=3 || !isRingAtom[idx] ) return false;
        for (int i=0;i<anl;i++) {
            MolBond b=a.getBond(i);
            int t=b.getType();
            if ( !isRingBond[bn[an[i]]] || t!=1 ) return false ;
        }
        return true;
    }
    
    static boolean bondParityCheck(MolAtom a) {
        int atno=a.getAtno();
        // Sulfur and phosphorus may carry double bonds, but only to terminal atoms.
        boolean centerS = ( atno==16 || atno==15 );
        int l = a.getBondCount();
        for (int i=0;i<l;i++) {
            MolBond b=a.getBond(i);
            int t=b.getType();
            if ( t==2 ) {
                if ( !centerS ) {
                    return false;
                } else {
                    CNode n = a.getLigand(i);
                    if ( n.getEdgeCount()!=1 ) return false; // the double bonded ligand is not terminal
                }
            } else if ( t>2 ) {
                return false;
            }
        }
        return true;
    }
    
    static boolean allEquals(int [] x, int n) {
        // n must be at least 1; x[0] is read unchecked.
        int v=x[0];
        for (int i=1;i<n;i++) {
            if (v!=x[i]) return false;
        }
        return true;
    }
    
    static void correctCanhaveparity(boolean [] canhaveparity, int [] parity){
        if ( canhaveparity==null || canhaveparity.length!=parity.length) return;
        // A nonzero requested parity makes the atom able to have parity; the arrays must have the
        // same length.
        for (int i=parity.length-1;i>=0;i--) if (parity[i]!=0) canhaveparity[i]=true;
    }

    static int [] getBondFlags(MoleculeGraph m) {
        int [] flags=new int [m.getBondCount()];
        for(int i=0,bc=m.getBondCount();i<bc;i++){
            MolBond b=m.getBond(i);
            flags[i]=b.getFlags() & BOND_EITHER;
        }
        return flags;
    }

    static void restoreWedges(MoleculeGraph m, int [] wedge, boolean [] swap){
        for(int i=0,l=wedge.length;i<l;i++){
            MolBond b=m.getBond(i);
            // Bonds reversed during the search are reversed back before their flags are restored.
            if( swap[i] ) b.swap();
            b.setFlags(wedge[i],STEREO1_MASK);
        }
    }

    static boolean [] calculateIsRingAtoms( MoleculeGraph m ){
        boolean [] isRingA = new boolean[m.getAtomCount()];
        int [][] SSSR=m.getSSSR();
        for (int i=0;i<SSSR.length;i++){
            int r []=SSSR[i];
            int l=r.length;
            for (int j=0;j<l;j++) {
                int idx=r[j];
                isRingA[idx]=true;
            }
        }
        return isRingA;
    }
}
