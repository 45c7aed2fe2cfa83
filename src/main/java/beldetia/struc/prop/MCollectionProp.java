package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.Iterator;
import java.util.Set;

/**
 * Represents a collection of other MProp's. This concept simplifies 
 * operations on a collection of properties.
 */
public abstract class MCollectionProp extends MProp {
    private static final long serialVersionUID = -7479938988131387052L;
    
    /** 
     * MCollectionProps instances should create <code>Iterator</code>s 
     * returning all property values the MCollectionProp comprises.
     * The <code>remove</code> method of the <code>Iterator</code> does not
     * have to be supported by the implementation.
     */
    public abstract Iterator unorderedIterator();
    
    /**
     * Returns true if this collection, or a collection nested in it,
     * contains the specified element. 
     */
    public final boolean contains(MProp mp) {
        // Searches nested collections recursively and compares by identity, not equals. A
        // collection that contains itself would recurse without end.
        for (Iterator it = unorderedIterator(); it.hasNext(); ) {
            MProp mp0 = (MProp)it.next();
            if (mp0 == mp || mp0 instanceof MCollectionProp && ((MCollectionProp)mp0).contains(mp)) {
                return true;
            }
        }
        return false;
    }

    public abstract void replace(MProp oldp, MProp newp);
    
    /**
     * Returns the XML Schema type "ENTITY".
     */
    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }
    
    /**
     * Every concrete MCollectionProp class should implement
     * this version of <code>cloneProp</code>. The contained properties
     * found in the given set are not cloned.
     */
    public abstract MCollectionProp cloneCollectionProp(Set atomSubset);
    
    /**
     * Should call <code>cloneCollectionProp(null)</code>.
     */
    public final MProp cloneProp() {
        // Passing null means no property is shared, so every contained property is cloned.
        return cloneCollectionProp(null);
    }

    /**
     * Should call <code>cloneCollectionProp(null)</code>.
     */
    public final Object clone() {
        return cloneCollectionProp(null);
    }
}
