package beldetia.sss.screen;

import beldetia.struc.CNode;
import beldetia.struc.MolBond;

/**
 * Callbacks a path walk consults. Interface methods are implicitly public and abstract, so every
 * implementation must supply all three.
 */
public interface PathFilter
{
    /**
     * for two neighbouring atoms, return whether the pair is compatible
     */
    public abstract boolean isCompatible(CNode a, CNode[] alast, int acount);

    /**
     * return whether the bond is an ambiguous aromatic bond
     */
    public abstract boolean isAmbiguousAromaticBond(MolBond bond);
    
    
    /**
     * for three atoms, return the logical aromaticity
     */
    public int getLogicalAromaticity(CNode from, CNode via, CNode to);
}
