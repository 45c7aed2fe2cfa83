/*
 * Stores named properties in insertion order with case-insensitive lookup. propKeys holds each key
 * once, in its first-used spelling and order, while propHash maps the lowercased key to the value.
 * put, replace and readObject update both, so every listed key has one hash entry. Positional
 * accessors go through the key list; name lookups go through the hash. Cloning copies nested
 * collections recursively but shares the properties in a given set, and serialization writes keys
 * and values in list order.
 */
package beldetia.struc.prop;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MHashProp extends MCollectionProp {
    private static final long serialVersionUID = 5457649877894058447L;

    private transient ArrayList propKeys;
    private transient HashMap propHash;

    public MHashProp() {
        propKeys = new ArrayList();
        propHash = new HashMap();
    }

    /**
     * Constructs a copy of an existing instance.
     * The contained properties are cloned, except those in the given set,
     * which are shared by the original and the new instance.
     */
    protected MHashProp(MHashProp mhp, Set subset) {
        // The key list is copied shallowly; only the values are cloned. A null value stays null,
        // and nested collections receive the same subset so shared properties stay shared at every
        // depth.
        propKeys = (ArrayList)mhp.propKeys.clone();
        propHash = new HashMap();
        for (int i = 0; i < mhp.size(); i++) {
            String key = mhp.getKey(i);
            MProp mp = mhp.get(i);
            if (mp != null && (subset == null || !subset.contains(mp))) {
                if (mp instanceof MCollectionProp) {
                    mp = ((MCollectionProp)mp).cloneCollectionProp(subset);
                } else {
                    mp = mp.cloneProp();
                }
            }
            propHash.put(key.toLowerCase(), mp);
        }
    }

    public int getPropArraySize() {
        return propKeys.size();
    }

    /**
     * Joins entries in key order as "[key=value]" separated by ", ", for example "[a=1],
     * [b=true]".
     */
    public String convertToString(String opts) throws MolExportException {
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            String key = getKey(i);
            MProp mp = get(i);
            if (i > 0) {
                tmp.append(", ");
            }
            tmp.append("[");
            tmp.append(key);
            tmp.append("=");
            tmp.append(mp.convertToString(opts));
            tmp.append("]");
        }
        return tmp.toString();
    }

    /**
     * Returns the backing map, not a copy; its keys are lowercase.
     */
    public Object getPropValue() {
        return propHash;
    }

    public final Map getMap() {
        return propHash;
    }

    public final int size() {
        return propKeys.size();
    }

    public final String getKey(int i) {
        return (String)propKeys.get(i);
    }

    public final MProp get(int i) {
        String key = (String)propKeys.get(i);
        return get(key);
    }

    public final MProp get(String key) {
        return (MProp)propHash.get(key.toLowerCase());
    }

    /**
     * Whether the key already existed is read from the change in hash size. Putting under any case
     * of an existing key leaves the list untouched, so put("Name", a) then put("NAME", b) keeps
     * the listed key "Name", and get("name") returns b.
     */
    public final void put(String key, MProp newval) {
        // a null value removes the key
        int origHashSize = propHash.size();
        if (newval == null) {
            propHash.remove(key.toLowerCase());
            if (propHash.size() == origHashSize) {
                return;
            }
            else {
                for (int i = 0; i < propKeys.size(); i++) {
                    String testKey = (String)propKeys.get(i);
                    // Removes the first list entry that matches ignoring case; the
                    // one-entry-per-key rule makes it the only one.
                    if (testKey.equalsIgnoreCase(key)) {
                        propKeys.remove(i);
                        break;
                    }
                }
            }
        } else {
            propHash.put(key.toLowerCase(), newval);
            if (propHash.size() == origHashSize) {
                return;
            }
            propKeys.add(key);
        }
    }

    /**
     * Returns an iterator over the contained properties
     * in no particular order.
     */
    public Iterator unorderedIterator() {
        return propHash.values().iterator();
    }

    /**
     * Matches by identity. A null replacement deletes the entry, and i-- revisits the index that
     * the next key shifted into. Nested collections are searched recursively, but a newly inserted
     * newp is not.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i = 0; i < size(); i++) {
            String key = getKey(i);
            MProp mp = get(i);
            if (mp == oldp) {
                if (newp != null) {
                    propHash.put(key.toLowerCase(), newp);
                } else {
                    propKeys.remove(i);
                    propHash.remove(key.toLowerCase());
                    i--;
                }
            } else if (mp instanceof MCollectionProp) {
                ((MCollectionProp)mp).replace(oldp, newp);
            }
        }
    }

    /** Returns the property type as a string &quot;MHashProp&quot;. */
    public String getPropType() {
        return "MHashProp";
    }
    
    public final MCollectionProp cloneCollectionProp(Set subset) {
        return new MHashProp(this, subset);
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        int n = in.readInt();
        propKeys = new ArrayList();
        propHash = new HashMap();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            MProp mp = (MProp)in.readObject();
            propKeys.add(key);
            // The list keeps each key's written spelling while the hash gets the lowercase form,
            // restoring the state writeObject saw.
            propHash.put(key.toLowerCase(), mp);
        }
    }
    
    private void writeObject(ObjectOutputStream out) 
        throws IOException {
        int n = size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            String key = getKey(i);
            MProp mp = get(i);
            // Writes each key in its listed spelling and order, so readObject rebuilds the same
            // ordering.
            out.writeUTF(key);
            out.writeObject(mp);
        }
    }
}
