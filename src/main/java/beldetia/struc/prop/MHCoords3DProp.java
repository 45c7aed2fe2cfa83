package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Used to assign multiple set of 3D coordinates to the different atoms of a molecule.
 */
public class MHCoords3DProp extends MProp implements MTransformable {
    private static final long serialVersionUID = 6646271128663088908L;

    /**
     * Maps an atom index to that atom's array of coordinate sets.
     */
    private transient HashMap coordMap;

    /**
     * Used to create the <code>MHCoords3D</code> property. A multiple set of 3D coordinates,
       associated with some atoms of a molecule, is stored in a <code>Map</code> object.
     * @param cmap the Map containing the multiple set of 3D coordinates for atoms of the Molecule
     * @param mg the Molecule.
     */
    public MHCoords3DProp(Map cmap, MoleculeGraph mg) {
        coordMap = new HashMap();
        for (Iterator it = cmap.keySet().iterator(); it.hasNext();) {
            MolAtom key = (MolAtom)it.next();
            DPoint3[] val = (DPoint3[])cmap.get(key);
            // Keys are atom indices in mg, so the map is valid only while the atom order does not
            // change.
            coordMap.put(new Integer(mg.indexOf(key)), val);
        }
        setCoordDependent(mg.getGrinvCC());
    }
    
    /**
     * Same as the constructor with the arguments <code>(Map cmap, MoleculeGraph mg)</code>,
     * except that the <code>Map</code> argument contains the atom indices instead of the atoms.
     * @param grinvCC the graph invariant change count
     */
    MHCoords3DProp(Map coords, long grinvCC) {
        coordMap = new HashMap();
        for (Iterator it = coords.keySet().iterator(); it.hasNext();) {
            Integer key = (Integer)it.next();
            DPoint3[] val = (DPoint3[])coords.get(key);
            // Only the map is new; the DPoint3 arrays are shared with the source map.
            coordMap.put(key, val);
        }
        setCoordDependent(grinvCC);
    }
    
    /** 
     * Converts the property string into a <code>MHCoords3DProp</code>.
     * @throws MolFormatException when parsing the string failed.
     */
    public MHCoords3DProp(String s) throws MolFormatException {
        coordMap = new HashMap();
        StringTokenizer st = new StringTokenizer(s, " \t\r\n");
        try {
            while (st.hasMoreTokens()) {
                // The format is, per entry, an atom index, a count n, then n x y z triples. A
                // truncated string throws NoSuchElementException, which is wrapped as well.
                int k = Integer.parseInt(st.nextToken());
                int n = Integer.parseInt(st.nextToken());
                DPoint3[] p = new DPoint3[n];
                for (int i = 0; i < n; i++) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    p[i] = new DPoint3(x, y, z);
                }
                coordMap.put(new Integer(k), p);
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        } catch (NoSuchElementException ex) {
            throw new MolFormatException(ex);
        }
        // A parsed property gets change count 0, as it is not tied to any molecule state.
        setCoordDependent(0L);
    }
    
    /** 
     * Converts the property to a string representation.
     * @param opts will be ignored
     * @return The property string. May be empty but never null. 
     */
    public String convertToString(String opts) {
        StringBuffer tmp = new StringBuffer();
        Iterator it = coordMap.keySet().iterator();
        boolean lines = false;
        while (it.hasNext()) {
            Integer k = (Integer)it.next();
            DPoint3[] pts = (DPoint3[])coordMap.get(k);
            // Entries are separated by newlines, in HashMap iteration order, and parse back with
            // the string constructor.
            if (lines) {
                tmp.append('\n');
            }
            tmp.append(k);
            tmp.append(' ');
            tmp.append(pts.length);
            for (int i = 0; i < pts.length; i++) {
                tmp.append(' ');
                tmp.append(pts[i].x);
                tmp.append(' ');
                tmp.append(pts[i].y);
                tmp.append(' ');
                tmp.append(pts[i].z);
            }
            lines = true;
        }
        return tmp.toString();
    }
    
    /** returns <code>Map.clone()</code> (e.g. atom index to DPoint3[] mapping) */
    public Object getPropValue() {
        // This is a shallow copy; the point arrays are shared.
        return coordMap.clone();
    }
    
    /**
     * Returns a mapping from the atoms of the molecule to the 
     * set of 3D coordinates, given by <code>getPoints</code> method.
     */
    public final Map getMap(MoleculeGraph mg) {
        Iterator it = coordMap.keySet().iterator();
        Map map = new HashMap();
        while (it.hasNext()) {
            Integer k = (Integer)it.next();
            // Indices are resolved against the given molecule, so it must be the one the indices
            // came from.
            MolAtom a = mg.getAtom(k.intValue());
            map.put(a, coordMap.get(k));
        }
        return map;
    }
    
    /**
     * Returns the multiple set of 3D coordinates, associated with the given atom.
     * @param atom the index of the atom, for which the multiple set of 3D coordinates should be returned.
     * @return The multiple set of 3D coordinates.
     */
    public final DPoint3[] getPoints(int atom) {
        return (DPoint3[])coordMap.get(new Integer(atom));
    }

    /** Returns the property type as a string &quot;MHCoords3D&quot;. */
    public String getPropType() {
        return "MHCoords3D";
    }
    public String getPropXSDType() {
        return "ENTITY";
    }
    
    public MProp cloneProp() {
        // The clone gets its own copies of the DPoint3 arrays and points.
        HashMap copy = new HashMap();
        for (Iterator it = coordMap.keySet().iterator(); it.hasNext();) {
            Integer k = (Integer)it.next();
            DPoint3[] p = (DPoint3[])coordMap.get(k);
            DPoint3[] q = new DPoint3[p.length];
            for (int i = 0; i < p.length; i++) {
                q[i] = new DPoint3(p[i].x, p[i].y, p[i].z);
            }
            copy.put(k, q);
        }
        return new MHCoords3DProp(copy, getGrinvCC());
    }

    public Object clone() {
        return cloneProp();
    }
    
    public void transform(CTransform3D trn) {
        for (Iterator it = coordMap.values().iterator(); it.hasNext();) {
            DPoint3[] p = (DPoint3[])it.next();
            for (int i = 0; i < p.length; i++) {
                // Points are transformed in place.
                trn.transform(p[i]);
            }
        }
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        coordMap = new HashMap();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int k = in.readInt();
            int m = in.readInt();
            DPoint3[] p = new DPoint3[m];
            for (int j = 0; j < m; j++) {
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                p[j] = new DPoint3(x, y, z);
            }
            coordMap.put(new Integer(k), p);
        }
    }
    
    private void writeObject(ObjectOutputStream out) 
        throws IOException {
        Set s = coordMap.keySet();
        Iterator it = s.iterator();
        // Writes an entry count, then per entry the index, the point count and the xyz doubles, in
        // the order readObject expects.
        out.writeInt(s.size());
        while (it.hasNext()) {
            Integer k = (Integer)it.next();
            DPoint3[] p = (DPoint3[])coordMap.get(k);
            out.writeInt(k.intValue());
            out.writeInt(p.length);
            for (int i = 0; i < p.length; i++) {
                out.writeDouble(p[i].x);
                out.writeDouble(p[i].y);
                out.writeDouble(p[i].z);
            }
        }
    }
}
