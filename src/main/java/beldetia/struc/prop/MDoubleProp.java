package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Implements a double valued MProp.
 */
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = -1221776439131689653L;
    
    private transient double doubleValue;

    /**
     * Constructs a double valued MProp.
     * @param val the String value.
     */
    public MDoubleProp(String val) throws MolFormatException {
        try {
            // Leading and trailing whitespace are allowed; a null string throws
            // NullPointerException before parsing.
            doubleValue = Double.valueOf(val.trim()).doubleValue();
        } catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        }
    }

    /**
     * Constructs a property with a double value.
     */
    public MDoubleProp(double val) {
        doubleValue = val;
    }

    /**
     * Returns the string representation of the double value,
     * as given by Double.toString.
     * @param opts ignored
     * @return the string representation of the double value
     */
    public String convertToString(String opts) {
        return Double.toString(doubleValue);
    }

    public Object getPropValue() {
        return new Double(doubleValue);
    }

    /**
     * Returns the double value of the property.
     */
    public final double doubleValue() {
        return doubleValue;
    }

    /** Returns the property type as a string "double". */
    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }
    
    public MProp cloneProp() {
        return new MDoubleProp(doubleValue());
    }

    public Object clone() {
        return cloneProp();
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        doubleValue = in.readDouble();
    }
    
    private void writeObject(ObjectOutputStream out) 
        throws IOException {
        // Writes exactly one double, matching readObject.
        out.writeDouble(doubleValue());
    }
}
