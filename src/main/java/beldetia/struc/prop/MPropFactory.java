/*
 * Creates property objects from a type name and text, from an XSD type name and text, or from a
 * plain Java value. Known type names map to built-in property classes. Any other name is loaded by
 * reflection and must provide a constructor taking a String for scalars, or a String and two ints
 * for arrays. Reflection and instantiation failures are reported as MolFormatException, and a
 * MolFormatException thrown by the constructor passes through unchanged. XSD names are first
 * translated through a small table.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MPropFactory {
    /**
     * Maps XSD type names to the names createScalar and createArray accept: int and integer give
     * integer, while double and decimal give double.
     */
    private static final Properties XSD_TYPE_MAP;

    static {
        Properties p = new Properties();
        p.put("string", "string");
        p.put("boolean", "boolean");
        p.put("int", "integer");
        p.put("integer", "integer");
        p.put("double", "double");
        p.put("decimal", "double");
        XSD_TYPE_MAP = p;
    }

    public static MProp createScalar(String type, String sval) 
        throws MolFormatException 
    {
        if (type.equals("string")) {
            return new MStringProp(sval);
        } else if (type.equals("boolean")) {
            return new MBooleanProp(sval);
        } else if (type.equals("integer")) {
            return new MIntegerProp(sval);
        } else if (type.equals("double")) {
            return new MDoubleProp(sval);
        } else if (type.equals("Molecule")) {
            return new MMoleculeProp(sval);
        } else if (type.equals("MDocument")) {
            // An MDocument value is parsed as MRV, and the property that the parsed document
            // supplies is returned.
            return MDocument.parseMRV(sval).getMProp();
        } else if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(sval);
        } else if (type.equals("object")) {
            return new MObjectProp(sval);
        }

        Class cl = null;
        String clname = type;
        int dot = type.indexOf('.');
        // A name without a dot is taken as a class in beldetia.marvin.modules.mprop, so Foo
        // becomes beldetia.marvin.modules.mprop.Foo.
        if (dot < 0) clname = "beldetia.marvin.modules.mprop."+clname;
        Constructor c = null;
        try {
            cl = Class.forName(clname);
            // The String class is looked up once and kept in stringClass for later calls.
            c = cl.getConstructor(new Class[]{stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
        } catch (Exception ex) {
            throw new MolFormatException("Invalid property class "+clname, ex);
        }
        try {
            return (MProp)c.newInstance(new Object[]{sval});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            // Unwraps the constructor's exception: a MolFormatException is rethrown as is, and
            // anything else is wrapped.
            Throwable t = ex.getTargetException();
            if (t instanceof MolFormatException) throw (MolFormatException)t;
            throw new MolFormatException(t);
        }
    }
    
    public static MProp createArray(String type, String sval, int arrsize, int delim)
        throws MolFormatException 
    {
        // Only integer and double arrays are built in; other types need a class with a (String,
        // int, int) constructor, which receives sval, arrsize and delim.
        if (type.equals("integer")) {
            return new MIntegerArrayProp(sval, arrsize, delim);
        } else if (type.equals("double")) {
            return new MDoubleArrayProp(sval, arrsize, delim);
        }
        
        Class cl = null;
        String clname = type;
        int dot = type.indexOf('.');
        if (dot < 0) clname = "beldetia.marvin.modules.mprop."+clname;
        Constructor c = null;
        try {
            cl = Class.forName(clname);
            c = cl.getConstructor(new Class[]{stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), int.class, int.class});
        } catch (Exception ex) {
            throw new MolFormatException("Invalid property class "+clname, ex);
        }
        try {
            return (MProp)c.newInstance(new Object[]{sval, new Integer(arrsize), new Integer(delim)});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create "+clname+": "+ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            if (t instanceof MolFormatException) throw (MolFormatException)t;
            throw new MolFormatException(t);
        }
    }
    
    /**
     * Tests the runtime type in order, so an existing MProp is returned unchanged. Unmatched
     * types, and null, fall through to MObjectProp, whose constructor rejects null.
     */
    public static MProp getMProp(Object val) {
        if (val instanceof MProp) return (MProp)val;
        if (val instanceof String) return new MStringProp((String)val);
        if (val instanceof Boolean) return new MBooleanProp(((Boolean)val).booleanValue());
        if (val instanceof Integer) return new MIntegerProp(((Integer)val).intValue());
        if (val instanceof Double) return new MDoubleProp(((Double)val).doubleValue());
        if (val instanceof Molecule) return new MMoleculeProp((Molecule)val);
        if (val instanceof int[]) return new MIntegerArrayProp((int[])val);
        if (val instanceof double[]) return new MDoubleArrayProp((double[])val);
        if (val instanceof Map) {
            Map map = (Map)val;
            Object key = null;
            Object o = null;
            Iterator it;
            // Only the first key and first value are inspected. A map whose first key is an
            // Integer and whose first value is a DPoint3[] becomes an MHCoords3DProp, and any
            // other map becomes an MObjectProp.
            if ((it = map.keySet().iterator()).hasNext()) key = it.next();
            if ((it = map.values().iterator()).hasNext()) o = it.next();
            if (key != null && o != null && key instanceof Integer && o instanceof DPoint3[])
                return new MHCoords3DProp(map, 0);
        }
        return new MObjectProp(val);
    }

    public static MProp createScalarXSD(String xsdtype, String sval) 
        throws MolFormatException 
    {
        String type = XSD_TYPE_MAP.getProperty(xsdtype);
        if (type != null) {
            return createScalar(type, sval);
        } else {
            // An XSD type missing from the table falls back to a string property holding the raw
            // text.
            return new MStringProp(sval);
        }
    }

    public static MProp createArrayXSD(String xsdtype, String sval, int size, int delim) 
        throws MolFormatException 
    {
        String type = XSD_TYPE_MAP.getProperty(xsdtype);
        // Unlike the scalar case, an XSD type missing from the table is an error rather than a
        // string fallback.
        if (type == null) {
            throw new MolFormatException("Invalid array type "+xsdtype, new IllegalArgumentException(xsdtype));
        }
        return createArray(type, sval, size, delim);
    }
    
    // cached String class for the constructor lookups
    static Class stringClass;
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need not
     * declare it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
