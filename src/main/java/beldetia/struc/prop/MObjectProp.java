/*
 * Holds an arbitrary non-null object as a property value that has no text form, so both parsing
 * and export throw RuntimeException. Cloning tries a public clone method by reflection.
 * Serialization hands the whole object to the object stream.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * Can be used to store anything, but contained data cannot be exported to any format.
 *
 */
public class MObjectProp extends MProp {
    private static final long serialVersionUID = 4005646748655675692L;
    private transient Object object;
    
    public MObjectProp(Object o) {
        if (o != null) object = o;
        else throw new NullPointerException("MObjectProp cannot be created with null argument");
    }
    
    public MObjectProp(String sval) throws RuntimeException {
       throw new RuntimeException("MObjectProp cannot be parsed");
    }

    public String convertToString(String fmt) throws RuntimeException {
       throw new RuntimeException("MObjectProp cannot be exported");
    }
    
    public Object getPropValue() {
        return object;
    }

    public String getPropType() {
        return "object";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    public MProp cloneProp() {
        Object o = object;
        if (o instanceof Cloneable) {
            Method m = null;
            try {
                // getMethod finds only a public clone(). Any failure in the lookup or the call
                // leaves o as the original object, so the new property then shares it.
                m = o.getClass().getMethod("clone");
                o = m.invoke(o);
            } catch (Exception ex) {
            }
        }
        return new MObjectProp(o);
    }

    public Object clone() {
        return cloneProp();
    }

    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        object = in.readObject();
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException {
         // The wrapped object must itself be serializable, or the stream throws
         // NotSerializableException.
         out.writeObject(object);
    }
}
