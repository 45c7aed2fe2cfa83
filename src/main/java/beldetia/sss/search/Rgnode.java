/*
 * Holds one R-group node: its group number, up to two connections stored as atom map and bond type
 * in slots 0 and 1, two lists per slot, and three lists for valid hits.
 */
package beldetia.sss.search;

import java.util.ArrayList;

public class Rgnode {

    public int group;
    public int idx;
    public int map;

    public int connections = 0;
    public int [] atomMap = new int[2];
    public int [] bondType = new int[2];

    public ArrayList rootCT[] = new ArrayList[2];
    public ArrayList rNodeCT[] = new ArrayList[2];

    public ArrayList validHits = new ArrayList();
    public ArrayList validHitAtt = new ArrayList();
    public ArrayList validHitMember = new ArrayList();

    /**
     * Creates every list slot so none of them is null.
     */
    public Rgnode(int rnum){
        group = rnum;
        for(int x = 0;x<2;x++){
            rootCT[x] = new ArrayList();
            rNodeCT[x] = new ArrayList();
        }
    }



    public void setPrimaryConnection(int atomMap,int bondType){
        setConnection(0,atomMap,bondType);
    }

    public void setSecondaryConnection(int atomMap,int bondType){
        setConnection(1,atomMap,bondType);
    }

    /**
     * index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setConnection(int index,int atomMap,int bondType){
        this.atomMap[index] = atomMap;
        this.bondType[index] = bondType;
    }

}
