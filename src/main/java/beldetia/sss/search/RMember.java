/*
 * Wraps a Molecule used as an R-group member. The constructor scans each atom's attach bits to
 * record which atom carries attachment point 1 and which carries point 2. It throws
 * SearchException if a bit appears on two atoms or if point 1 is missing. Hit and stereo arrays
 * are stored later through setters.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.Hashtable;

public class RMember {

    public Molecule mol = null;

    /**
     * for each atom of macro atom
     * a list of hits
     * */

    public int hitList[][] = null;
    public Hashtable [] stereoList = null;
    /**
     * Slot 0 holds the index of the atom with attach bit 1 and slot 1 the atom with bit 2; -1
     * means none was found.
     */
    public int [] attIndex = null;

    public RMember(Molecule mol)throws SearchException{
        attIndex = new int[2];
        this.mol = mol;
        for(int x = 0;x<attIndex.length;x++)
            attIndex[x] = -1;

        int molSize = mol.getAtomCount();
        for(int x = 0;x<molSize;x++){
            int attValue = mol.getAtom(x).getAttach();
            for(int att=1;att<=2;att++)
                if((attValue & att)>0){
                    if(attIndex[att-1]!=-1)
                        throw (new SearchException("More than one primary attachment point."));
                    else
                        attIndex[att-1] = x;
                }
        }

        if(attIndex[0]==-1)
            throw (new SearchException("No primary attachment point defined."));

    }

    public void setHitList(int[][] hitList){
        this.hitList = hitList;
    }

    public int[][] getHitList(){
        return hitList;
    }

    public void setStereoList(Hashtable[] stereoList){
        this.stereoList = stereoList;
    }

    public Hashtable[] getStereoList(){
        return stereoList;
    }

    public void setMolecule(Molecule mol){
        this.mol = mol;
    }

    public Molecule getMolecule(){
        return mol;
    }

}
