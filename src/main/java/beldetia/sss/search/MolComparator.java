/*
 * Base class for custom atom, bond and hit comparisons plugged into a StructureSearch; by default
 * every comparison accepts and both usefulness checks report USEFUL. Its helpers translate the
 * searcher's internal atom and bond indices into indices of the original query and target
 * molecules, using the searcher's atomIdxInAtomsArray, bondidx, bFrom and bto tables for query
 * (sub) and target. setSearcher must be called before any helper, and query and target must be set
 * and match the searcher for the bond lookups to be meaningful.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

public class MolComparator
{
    protected Molecule query;
    protected Molecule target;
    protected StructureSearch searcher;    
    
    public static final int USEFUL = 0;
    public static final int MAYBE_USEFUL = 1;
    public static final int NOT_USEFUL = 2;
    
    public void setQuery(Molecule q) {
        this.query = q;
    }
    
    public void setTarget(Molecule t) {
        this.target = t;
    }
    
    public void setSearcher(StructureSearch s) {
        this.searcher = s;
    }
    
    /**
     * Compares two entities: query and target atoms
     */
    public boolean compareAtoms(int a1, int a2) {
        return true;
    }
    
    /**
     * Compares a query bond and a target bond
     */
    public boolean compareBonds(int b1, int b2) {
        return true;
    }
    
    public int getOrigTargetAtom(int a1)
    {
        return searcher.atomIdxInAtomsArray[a1];
    }
    
    public int getOrigQueryAtom(int a1)
    {
        return searcher.sub.atomIdxInAtomsArray[a1];
    }
    
    /**
     * Returns -1 when bondidx marks the atom as having no bonds; otherwise returns the original
     * index of the atom at the other end of its first adjacency entry.
     */
    public int getOrigTargetNeighbour(int a)
    {
        if (searcher.bondidx[a] == -1) {
            return -1;
        }
        int nextAtom = searcher.bto[searcher.bondidx[a]];
        return getOrigTargetAtom(nextAtom);
    }
    
    public int getOrigQueryNeighbour(int a)
    {    
        if (searcher.sub.bondidx[a] == -1) {
            return -1;
        }
        int nextAtom = searcher.sub.bto[searcher.sub.bondidx[a]];
        return getOrigQueryAtom(nextAtom);
    }
    
    public boolean compareHit(int[] internalHit, int internalHitLength)
    {
       return true; 
    } 
    
    /**
     * After the precalculation phase, the caller can ask from the comparator
     * if the comparision is possible for the current query.
     */
    public int isUsefulForQuery() {
        return USEFUL;
    }
    
    /**
     * After the precalculation phase, the caller can ask from the comparator
     * if the comparision is possible for the current target.
     */
    public int isUsefulForTarget() {
        return USEFUL;
    }

    public int getOrigQueryAtom1(int bi)
    {
        return getOrigQueryAtom(searcher.sub.bFrom[bi]);
    }

    public int getOrigQueryAtom2(int bi)
    {
        return getOrigQueryAtom(searcher.sub.bto[bi]);
    }

    public int getOrigTargetAtom1(int bi)
    {
        return getOrigTargetAtom(searcher.bFrom[bi]);
    }

    public int getOrigTargetAtom2(int bi)
    {
        return getOrigTargetAtom(searcher.bto[bi]);
    }

    /**
     * Looks up the original bond index in the query's btab by its two original end atoms, or
     * returns -1 if either end has no original atom.
     */
    public int getOrigQueryBond(int bi)
    {
        int a1 = getOrigQueryAtom1(bi);
        int a2 = getOrigQueryAtom2(bi);
        if (a1 != -1 && a2 != -1) {
            return query.getBtab()[a1][a2];
        }
        return -1;
    }

    /**
     * Same lookup as getOrigQueryBond, using the target's btab.
     */
    public int getOrigTargetBond(int bi)
    {
        int a1 = getOrigTargetAtom1(bi);
        int a2 = getOrigTargetAtom2(bi);
        if (a1 != -1 && a2 != -1) {
            return target.getBtab()[a1][a2];
        }
        return -1;
    }
}
