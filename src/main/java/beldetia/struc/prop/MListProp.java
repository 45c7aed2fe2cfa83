/*
 * Holds an ordered list of child properties, which may include null entries and nested
 * collections. Cloning walks the list and recursively copies each child, but keeps the same object
 * for any child found in the exclusion set. replace swaps or removes a child by reference and
 * recurses into nested collections. Serialization writes a count followed by each child object.
 */
package beldetia.struc.prop;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MListProp extends MCollectionProp {
    private static final long serialVersionUID = 5360371881677476960L;
    /**
     * Elements are MProp instances or null; the field is transient and serialized by writeObject
     * as a count followed by each element.
     */
    private transient ArrayList propList;
    
    public MListProp() {
        propList = new ArrayList();
    }
    
    /**
     * Copy constructor used by cloneCollectionProp. Null entries stay null and entries contained
     * in xprops are shared with other rather than copied. Nested collections are cloned with the
     * same xprops, and all other entries use cloneProp.
     */
    protected MListProp(MListProp other, Set xprops) {
        int n = other.propList.size();
        propList = new ArrayList();
        for (int i = 0; i < n; i++) {
            MProp p = (MProp)other.propList.get(i);
            if (p != null && (xprops == null || !xprops.contains(p))) {
                if (p instanceof MCollectionProp) {
                    p = ((MCollectionProp)p).cloneCollectionProp(xprops);
                } else {
                    p = p.cloneProp();
                }
            }
            propList.add(p);
        }
    }
    
    public int getPropArraySize() {
        return propList.size();
    }
    
    /**
     * Each element is wrapped in brackets and elements are separated by ", ", with an empty pair
     * for a null; a child printing "a" followed by a null gives "[a], []". fmt is passed on to
     * each child.
     */
    public String convertToString(String fmt) throws MolExportException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < propList.size(); i++) {
            MProp p = (MProp)propList.get(i);
            if (i > 0) sb.append(", ");
            sb.append("[");
            if (p != null) sb.append(p.convertToString(fmt));
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Returns the internal ArrayList, so edits made by callers change this property.
     */
    public Object getPropValue() {
        return propList;
    }

    /**
     * @return Returns the list of MProps.
     */
    public final List getList() {
        return propList;
    }
    
    public final int size() {
        return propList.size();
    }

    public final MProp get(int i) {
        return (MProp)propList.get(i);
    }

    public final void set(int i, MProp p) {
        propList.set(i, p);
    }

    public final void remove(int i) {
        propList.remove(i);
    }

    public final void add(MProp p) {
        propList.add(p);
    }

    public Iterator unorderedIterator() {
        return propList.iterator();
    }
    
    /**
     * Matches by reference. A removal shifts later elements left, so i is stepped back to revisit
     * the same index, which lets a null newp delete every occurrence. Children that are
     * collections and do not match get the same replace call recursively.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i = 0; i < this.size(); i++) {
            MProp p = get(i);
            if (p == oldp) {
                if (newp != null) {
                    propList.set(i, newp);
                } else {
                    propList.remove(i); i = i-1;
                }
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp)p).replace(oldp, newp);
            }
        }
    }

    public String getPropType() {
        return "MListProp";
    }

    public MCollectionProp cloneCollectionProp(Set xprops) {
        return new MListProp(this, xprops);
    }

    /**
     * Reads the count and then that many objects, matching writeObject; an element that is not an
     * MProp fails the cast.
     */
    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        int n = in.readInt();
        ArrayList list = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            MProp p = (MProp)in.readObject();
            list.add(p);
        }
        propList = list;
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException     {
        ArrayList list = propList;
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            MProp p = (MProp)list.get(i);
            out.writeObject(p);
        }
    }
}
