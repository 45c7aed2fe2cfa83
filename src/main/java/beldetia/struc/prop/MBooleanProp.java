package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Implements a boolean valued MProp.
 */
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = -5366978422380739811L;
    
    /**
     * The field is transient; readObject and writeObject store the value explicitly.
     */
    private transient boolean booleanValue;

    /**
     * Constructs a boolean valued MProp.
     * The String value will be parsed using Boolean.valueOf method.
     * @param val the String value.
     */
    public MBooleanProp(String val) {
        if (val == null) {
            throw new NullPointerException("MBooleanProp cannot be created with null argument");
        }
        // Any string other than "true", ignoring case, gives false, including the empty string.
        booleanValue = Boolean.valueOf(val).booleanValue();
    }

    /**
     * Constructs a property with a boolean value.
     */
    public MBooleanProp(boolean val) {
        booleanValue = val;
    }

    /** 
     * Returns the string representation of the boolean property.
     * @return one of the strings "true" or "false".
     */
    public String convertToString(String opts) {
        return String.valueOf(booleanValue);
    }

    public Object getPropValue() {
        return new Boolean(booleanValue);
    }

    /**
     * Returns the boolean value of the property.
     */
    public final boolean booleanValue() {
        return booleanValue;
    }
    
    /** Returns the property type as a string "boolean". */
    public String getPropType() {
        return "boolean";
    }

    public String getPropXSDType() {
        return "boolean";
    }

    public MProp cloneProp() {
        return new MBooleanProp(booleanValue);
    }

    public Object clone() {
        return cloneProp();
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        // Must read exactly what writeObject writes, one boolean.
        booleanValue = in.readBoolean();
    }
    
    private void writeObject(ObjectOutputStream out) 
        throws IOException {
        out.writeBoolean(booleanValue);
    }
}
