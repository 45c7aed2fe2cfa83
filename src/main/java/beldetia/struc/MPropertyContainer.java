/*
 * Stores named MProp values for a molecule. Keys keep their original spelling and insertion order
 * in propertyKeys, while lookups go through a map keyed by the lowercased name, so keys match
 * without regard to case. Values that implement MTransformable are also tracked in a set so that
 * transform() can apply a 3D transformation to them. hierarchize() turns flat keys such as
 * "a:b(2)" into nested MHashProp/MListProp trees, and flatten() does the reverse. Cloning copies
 * each value, and serialization writes a count followed by key/value pairs.
 */
package beldetia.struc;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class MPropertyContainer implements Cloneable, Externalizable {
    private static final long serialVersionUID = -2575268570438177098L;

    /**
     * sequence of properties
     */
    private transient ArrayList propertyKeys;
    /**
     * Maps each lowercased key to its value; propertyKeys holds the same keys with their original
     * case. Both stay null until the first set() or readExternal().
     */
    private transient HashMap properties;
    /**
     * Holds exactly those stored values that implement MTransformable. set, replace, readExternal
     * and the copy constructor keep it in step with properties.
     */
    private transient HashSet transformableProperties;
    /**
     * When non-null, coordinate-dependent values are stamped with this graph's getGrinvCC() in
     * set() and revalidateCoordDependents(), and isValid() compares against it.
     */
    MoleculeGraph molecule;
	
	public MPropertyContainer() {
		propertyKeys = null;
		properties = null;
		transformableProperties = null;
	}

    /**
     * Copies the collections first, then swaps each map value for its own clone. A value found in
     * excludedProps is skipped, so it stays the same object the source holds.
     */
    MPropertyContainer(MPropertyContainer source, Set excludedProps) {
		ArrayList keys = source.propertyKeys;
		HashMap props = source.properties;
		HashSet tprops = source.transformableProperties;
				
		propertyKeys = keys != null ? (ArrayList) keys.clone() : null;
		properties = props != null ? (HashMap) props.clone() : null;
		transformableProperties = tprops != null ? (HashSet) tprops.clone() : null;

        if (properties != null) {
            Iterator it = properties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                String key = (String)e.getKey();
                MProp val = (MProp)e.getValue();
                if (excludedProps != null && excludedProps.contains(val)) {
                    continue;
                }
                MProp newval;
                if (val instanceof MCollectionProp) {
                    MCollectionProp cprop = (MCollectionProp)val;
                    newval = cprop.cloneCollectionProp(excludedProps);
                } else {
                    newval = val.cloneProp();
                }
                // Replacing the value of a key that already exists is not a structural change, so
                // the entrySet iterator is not invalidated.
                properties.put(key, newval);
                // Swaps the source instance for its clone so that transform() on the copy does not
                // move the source's values.
                if (transformableProperties != null && 
                    transformableProperties.contains(val)) {
                    transformableProperties.remove(val);
                    transformableProperties.add(newval);
                }
            }
        }

	}
    
    /**
     * Drops all three collections so the container looks the same as a freshly constructed one;
     * size() and getKeys() then report empty.
     */
    public void clear() {
		List keys = propertyKeys;
		if (keys != null) {
			keys.clear();
			propertyKeys = null;
		}
		properties = null;

		transformableProperties = null;
	}

    public int size() {
        List keys = propertyKeys;
        return keys != null ? keys.size() : 0;
    }
    
    public String[] getKeys() {
        Collection keyList = propertyKeys;
        if (keyList == null) {
            return new String[0];
        }
        String[] keys = new String[keyList.size()];
        keyList.toArray(keys);
        return keys;
    }

    Enumeration getKeyEnumeration() {
        Collection keyList = propertyKeys;
        if (keyList != null) {
            return Collections.enumeration(keyList);
        } else {
            return Collections.enumeration(new ArrayList());
        }
    }

    /**
     * Index is in insertion order; an out-of-range index throws from ArrayList.get once any key
     * exists, but returns null while the container is empty.
     */
    public String getKey(int index) {
        List keyList = propertyKeys;
        return keyList != null ? (String)keyList.get(index) : null;
    }

    /**
     * Returns null when the key is absent, and "" when the stored value cannot be converted
     * because convertToString throws MolExportException.
     */
    public String getString(String key) {
        HashMap map = properties;
        if (map != null) {
            MProp o = get(key);
            if (o != null) {
                try {
                    return o.convertToString(null);
                } catch(MolExportException ex) {
                    return "";
                }
            }
        }
		return null;
    }

    public MProp get(String key) {
        HashMap map = properties;
        // Lowercases the key before lookup, so a null key throws NullPointerException even on a
        // non-empty container.
        return map != null ? (MProp)map.get(key.toLowerCase()) : null;
    }

    public void setString(String key, String value) {
        set(key, value != null ? new MStringProp(value) : null);
    }
    
	public void set(String key, MProp value) {
        set(key, value, 0);
	}

	/**
	 * Stores, replaces or (with a null value) removes a property. Example: after set("Name", p),
	 * calling set("NAME", q) maps "name" to q; the map size is unchanged, so the key list keeps
	 * the spelling "Name".
	 */
	public void set(String key, MProp value, int opts) {
        String lkey = key.toLowerCase(); // case-insensitive search
        HashMap map = properties;
        if (value != null) {
            // bit 1 of opts forces coordinate dependence
            if (molecule != null && ((opts & 1)!=0 || value.isCoordDependent())) {
                // The stamp records the graph state so isValid() can later tell whether the value
                // is stale.
                value.setCoordDependent(molecule.getGrinvCC());
            }
            if (map == null) {
                properties = map = new HashMap();
            }
            int size = map.size();
            MProp oldval = (MProp)map.get(lkey);
            map.put(lkey, value);
            // Only a key that is new to the map is appended; findKey guards the list against a
            // case-variant duplicate.
            if (map.size() != size) {
                if (findKey(key) < 0) {
					ArrayList keys = propertyKeys;
                    if (keys == null) {
                        propertyKeys = keys = new ArrayList();
                    }
                    keys.add(key);
                }
            }
			// Keeps the transformable set aligned with the map: the replaced value leaves the set,
			// and the new one joins it only if it implements MTransformable.
			if (value instanceof MTransformable) {
				HashSet tprops = transformableProperties;
				if (tprops == null) {
					transformableProperties = tprops = new HashSet();
				}
				if (oldval != null) {
					tprops.remove(oldval);
				}
				tprops.add(value);
			} else if (oldval instanceof MTransformable && transformableProperties != null) {
				transformableProperties.remove(oldval);
			}
        } else if (map != null) {
            int size = map.size();
			MProp oldval = (MProp)map.get(lkey);
            map.remove(lkey);
            if (map.size() != size) {
                int index = findKey(key);
                if (index >= 0) {
					List keys = propertyKeys;
                    keys.remove(index);
                }
				if (oldval instanceof MTransformable) {
					HashSet tprops = transformableProperties;
					tprops.remove(oldval);
					if (tprops.size() == 0) {
						transformableProperties = null;
					}
				}
            }
            // Dropping the empty map lets later calls take the null-map shortcuts. The key list,
            // however, stays as an empty list.
            if (map.size() == 0) {
                properties = null;
            }
        }
	}
	
	public void remove(MProp prop) {
        replace(prop,null);
    }

    /**
     * Matches by identity, both at top level and, through MCollectionProp.replace, inside nested
     * collections. newp enters the transformable set only if oldp was already in it.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
            MProp prop = get(key);
            if (prop == oldp) {
                if (newp != null) {
                    properties.put(key.toLowerCase(), newp);
                } else {
                    propertyKeys.remove(i);
                    properties.remove(key.toLowerCase());
                    // Removing shifts the later keys down by one, so the index steps back to avoid
                    // skipping the next key.
                    --i;
                }
            } else if (prop instanceof MCollectionProp) {
                ((MCollectionProp)prop).replace(oldp, newp);
            }
        }
        HashSet tprops = transformableProperties;
        if (tprops != null) {
            int size = tprops.size();
            tprops.remove(oldp);
            if (tprops.size() != size && newp instanceof MTransformable) {
                tprops.add(newp);
            } 
        }
	}

    public boolean contains(MProp target) {
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
            MProp prop = get(key);
            if (prop == target) {
                return true;
            } else if (prop instanceof MCollectionProp) {
                if (((MCollectionProp)prop).contains(target)) {
                    return true;
                }
            }
        }
        return false;
    }
	
	/**
	 * A coordinate-dependent value counts as valid only while its stamp equals the molecule's
	 * current getGrinvCC(). Without a molecule, every value counts as valid.
	 */
	public boolean isValid(MProp prop) {
        if (molecule != null && prop.isCoordDependent()) {
            return prop.getGrinvCC() == molecule.getGrinvCC();
        }
		return true;
	}
    
    public boolean isHierarchic() {
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
            MProp val = get(key);
            if (val instanceof MCollectionProp) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Rebuilds both collections from the path-style keys. It returns the first top-level key whose
     * new value is an MHashProp, or null if there is none; malformed paths throw
     * IllegalArgumentException.
     */
    public String hierarchize() {
        ArrayList newKeys = new ArrayList();
        HashMap newProps = new HashMap(); // keys in lowercase
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
            Object[] path = getRDFPropPath(key);
            MProp prop = get(key);
            hierarchize(path, prop, newKeys, newProps);
        }
        propertyKeys = newKeys;
        properties = newProps;
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
            MProp prop = get(key);
            if (prop instanceof MHashProp) {
                return key;
            }
        }
        return null;
    }
    
    /**
     * Splits a key on ":" and turns a trailing "(n)" into a 0-based Integer. Example: "a:b(2)"
     * gives ["a", "b", 1].
     */
    private static Object[] getRDFPropPath(String key) {
        StringTokenizer st = new StringTokenizer(key, ":");
        ArrayList path = new ArrayList();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String name = getRDFPropName(token);
            int arrindex = getRDFArrayIndex(token,name);
            if (name.length() == 0) {
                if (arrindex < 0) {
                    throw new IllegalArgumentException("invalid RDF property name \"" + key + "\"");
                }
            } else {
                path.add(name);
            }
            if (arrindex >= 0) {
                path.add(new Integer(arrindex));
            }
        }
        return path.toArray();
    }
    
    /**
     * Places one value under its root name. An existing root is matched case-insensitively: a
     * one-element path overwrites it and adopts the new spelling, and a longer path descends into
     * it. A new root gets an MListProp if the next path element is an Integer, otherwise an
     * MHashProp.
     */
    private static void hierarchize(Object[] path, MProp prop, ArrayList newKeys, Map newProps) {
        String rootName = (String)path[0];
        for (int i=0; i<newKeys.size(); ++i) {
            String key = (String)newKeys.get(i);
            if (key.equalsIgnoreCase(rootName)) {
                if (path.length == 1) {
                    newKeys.set(i, rootName);
                    newProps.put(rootName.toLowerCase(), prop);
                } else {
                    // If a plain value was stored under this root earlier, the three-argument
                    // hierarchize throws because it is neither list nor hash map.
                    MProp container = (MProp)newProps.get(key.toLowerCase());
                    hierarchize(path, prop, container);
                }
                return;
            }
        }
        newKeys.add(rootName);
        MProp container = null;
        if (path.length == 1) {
            newProps.put(path[0].toString().toLowerCase(), prop);
            return;
        } else {
            if (path[1] instanceof Integer) {
                container = new MListProp();
            } else {
                container = new MHashProp();
            }
            newProps.put(rootName.toLowerCase(), container);
            hierarchize(path, prop, container);
        }
    }
    
    /**
     * Walks path elements 1..length-2 through nextContainer, creating containers as needed, then
     * stores prop under the last element. Example: index 3 into a list of size 1 pads positions 1
     * and 2 with null, and then appends.
     */
    private static void hierarchize(Object[] path, MProp prop, MProp prevcontainer) {
        int off = 1;
        while (off < path.length - 1) {
            MProp nextcontainer = nextContainer(prevcontainer, path, off);
            prevcontainer = nextcontainer;
            ++off;
        }
        if (prevcontainer instanceof MListProp) {
            MListProp listp = (MListProp)prevcontainer;
            if (!(path[off] instanceof Integer)) {
                String name = getRDFPropPathAsString(path, off);
                throw new IllegalArgumentException("RDF list element \""+name+"\" specified with invalid index or " +
                        "without index");
            }
            int index = ((Integer)path[off]).intValue();
            List list = listp.getList();
            for (int i = list.size(); i < index; ++i) {
                list.add(null);
            }
            if (list.size() == index) {
                list.add(prop);
            } else {
                list.set(index, prop);
            }
        } else if (prevcontainer instanceof MHashProp) {
            MHashProp hashp = (MHashProp)prevcontainer;
            if (path[off] instanceof Integer) {
                String name = getRDFPropPathAsString(path, off);
                throw new IllegalArgumentException("RDF hash map element \""+name+
                        "\" specified as list element");
            }
            hashp.put((String)path[off], prop);
        } else {
            String name = getRDFPropPathAsString(path, off);
            throw new IllegalArgumentException("RDF property container element "+name+"="+prevcontainer+
                    " is neither list nor hash map");
        }
    }
    
    /**
     * Returns the container at path[pos], creating one when it is absent; its type is chosen by
     * whether path[pos+1] is an index. The padding loop runs up to and including index, so the
     * list.set below stays in range.
     */
    private static MProp nextContainer(MProp container, Object[] path, int pos) {
        MProp nextcontainer = null;
        if (container instanceof MListProp) {
            int index = ((Integer)path[pos]).intValue();
            MListProp list = (MListProp)container;
            if (index < list.size()) {
                nextcontainer = list.get(index);
            } else {
                for (int i = list.size(); i <= index; ++i) {
                    list.add(null);
                }
            }
        } else {
            String name = (String)path[pos];
            MHashProp hashp = (MHashProp)container;
            nextcontainer = hashp.get(name);
        }
        if (nextcontainer == null) {
            if (path[pos+1] instanceof Integer) {
                nextcontainer = new MListProp();
            } else {
                nextcontainer = new MHashProp();
            }
        }
        if (container instanceof MListProp) {
            int index = ((Integer)path[pos]).intValue();
            MListProp list = (MListProp)container;
            list.set(index, nextcontainer);
        } else {
            String name = (String)path[pos];
            MHashProp hashp = (MHashProp)container;
            hashp.put(name, nextcontainer);
        }
        return nextcontainer;
    }
    
    /**
     * Rebuilds a readable name from path elements before end, showing indexes 1-based. Example:
     * ["a", 1, "c"] with end 3 gives "a(2):c".
     */
    private static String getRDFPropPathAsString(Object[] path, int end) {
        StringBuffer sb = new StringBuffer((String)path[0]);
        for (int i = 1; i < end; ++i) {
            if (path[i] instanceof Integer) {
                int index = ((Integer)path[i]).intValue();
                sb.append("(");
                sb.append(index+1);
                sb.append(")");
            } else {
                sb.append(":");
                sb.append((String)path[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * Strips a trailing "(n)" only when n parses as a positive integer and the "(" is not the
     * first character. "b(0)", "b(x)" and "(3)" come back unchanged.
     */
    private static String getRDFPropName(String name) {
        if (!name.endsWith(")")) {
            return name;
        }
        int parenIndex = name.lastIndexOf('(');
        if (parenIndex > 0) {
            try {
                int index = Integer.parseInt(name.substring(parenIndex+1,name.length()-1));
                if (index <= 0) {
                    return name;
                }
                return name.substring(0,parenIndex);
            } catch(NumberFormatException ex) {
                return name;
            }
        }
        return name;
    }
    
    /**
     * Relies on propname being name with its "(n)" suffix removed, as getRDFPropName produces.
     * Equal lengths mean no suffix, giving -1; otherwise "b(2)" gives 1.
     */
    private static int getRDFArrayIndex(String name, String propname) {
        int baseLength = propname.length();
        if (baseLength == name.length()) {
            return -1;
        }
        try {
            int index = Integer.parseInt(name.substring(baseLength+1,name.length()-1));
            return index-1;
        } catch(NumberFormatException ex) {
            return -1;
        }
    }
	
    /**
     * Inverse of hierarchize: a list under "a" becomes "a(1)", "a(2)", … and a hash child "b"
     * becomes "a:b". Containers themselves are not kept, only their leaves.
     */
    public void flatten() {
        ArrayList newKeys = new ArrayList();
        HashMap newProps = new HashMap();
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
			MProp prop = get(key);
            flatten(key, prop, newKeys, newProps);
        }
        propertyKeys = newKeys;
        properties = newProps;
        
    }
	
	private void flatten(String key, MProp prop, List newKeys, Map newProps) {
		if (prop instanceof MListProp) {
			MListProp list = (MListProp)prop;
			for (int i=0; i < list.size(); ++i) {
				MProp element = list.get(i);
                flatten(key+"("+(i+1)+")", element, newKeys,newProps);
			}
		} else if (prop instanceof MHashProp) {
			MHashProp hash = (MHashProp)prop;
			for (int i=0; i<hash.size(); ++i) {
                String childKey = hash.getKey(i);
                MProp child = hash.get(i);
                flatten(key+":"+childKey, child, newKeys, newProps);
            }
		} else {
            // When two paths lowercase to the same key, the first spelling stays in the key list
            // while the map holds the later value.
            int oldSize = newProps.size();
            newProps.put(key.toLowerCase(), prop);
            if (newProps.size() != oldSize) {
                newKeys.add(key);
            }
		}
	}
	
	/**
	 * Collects only leaf values, in key order, descending into lists and hash maps; containers
	 * themselves are left out.
	 */
	public List getPropList() {
        List set = new ArrayList();
        collectProps(set);
		return set;
    }
	
	private void collectProps(Collection set) {
        for (int i=0; i<size(); ++i) {
            String key = getKey(i);
			MProp prop = get(key);
            collectProps(prop, set);
        }
	}
	
	private void collectProps(MProp prop, Collection set) {
		if (prop instanceof MListProp) {
			MListProp list = (MListProp)prop;
			for (int i=0; i < list.size(); ++i) {
				MProp element = list.get(i);
                collectProps(element, set);
			}
		} else if (prop instanceof MHashProp) {
			MHashProp hash = (MHashProp)prop;
			for (int i=0; i<hash.size(); ++i) {
                MProp child = hash.get(i);
                collectProps(child, set);
            }
		} else {
            set.add(prop);
		}
	}

    /**
     * Restamps only top-level coordinate-dependent values; values nested inside collections are
     * not visited.
     */
    void revalidateCoordDependents() {
        HashMap props = properties;
        MoleculeGraph graph = molecule;
        if (props == null || graph == null) {
            return;
        }
        long grinvCC = graph.getGrinvCC();
        Iterator it = props.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            MProp prop = (MProp)entry.getValue();
            if (prop.isCoordDependent()) {
                prop.setCoordDependent(grinvCC);
            }
        }
    }
    
    /**
     * Returns the <code>Object</code> value of the property.
     */
    public Object getObject(String key) {
        MProp prop = get(key);
        if (prop != null) {
            return prop.getPropValue();
        }
        return null;
    }
    
    /**
     * Sets the <code>Object</code> value of the property.
     */
    public void setObject(String key, Object val) {
        set(key, val != null ? MPropFactory.getMProp(val) : null);
    }
    
	void transform(CTransform3D transformation) {
		HashSet tprops = transformableProperties;
		if (tprops == null) {
			return;
		}
		// The set is a HashSet, so the order in which values are transformed is unspecified.
		for (Iterator it = tprops.iterator(); it.hasNext();) {
			MTransformable prop = (MTransformable)it.next();
			prop.transform(transformation);
		}
	}
    
	/**
	 * Produces an independent copy whose values are clones, via the copying constructor with no
	 * exclusions.
	 */
	public Object clone() {
        return new MPropertyContainer(this, null);
    }

    MPropertyContainer clonePropertyContainer(Set excludedProps) {
        return new MPropertyContainer(this, excludedProps);
    }

    /**
     * Reads the format writeExternal produces: a count, then key/value pairs, with each value
     * passed through MPropFactory.getMProp. It assumes a freshly constructed object; when the
     * count is 0 the fields stay null.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        if (n != 0) {
            propertyKeys = new ArrayList();
            properties = new HashMap();
        }
        for (int i = 0; i < n; ++i) {
            String key = (String)in.readObject();
            String lkey = key.toLowerCase();
            Object val = in.readObject();
            MProp prop = MPropFactory.getMProp(val);
            
            propertyKeys.add(key);
            properties.put(lkey, prop);
            if (prop instanceof MTransformable) {
                HashSet tprops = transformableProperties;
                if (tprops == null) {
                    transformableProperties = tprops = new HashSet();
                }
                tprops.add(prop);
            }
        }
    }

    /**
     * Writes size() followed by each key with its original case and then its value, in insertion
     * order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        int n = size();
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            String key = getKey(i);
            MProp val = get(key);
            out.writeObject(key);
            out.writeObject(val);
        }
    }

    /**
     * Find the  index of the key stored in the property container.
     * Important case-insensitively matching of the keys!
     */
	private int findKey(String key) {
		List keys = propertyKeys;
		if (keys != null) {
			// Scans from the end of the list and returns the last case-insensitive match.
			for (int i = keys.size() - 1; i >= 0; --i) {
				String candidate = (String)keys.get(i);
				if (candidate.equalsIgnoreCase(key)) {
					return i;
				}
			}
		}
		return -1;
	}

}
