/*
 * Wraps a single int as a property value, given directly or parsed from trimmed decimal text, and
 * prints it back in decimal. The field is transient and is serialized by hand as one writeInt,
 * which readObject reads back with readInt.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MIntegerProp extends MProp {
    private static final long serialVersionUID = -7179550727198941747L;
    private transient int intValue;
    
    public MIntegerProp(int i) {
        intValue = i;
    }

    public MIntegerProp(String sval) throws MolFormatException {
        try {
            // Surrounding whitespace is trimmed first, so " 42 " parses as 42; a null string
            // throws NullPointerException rather than MolFormatException.
            intValue = Integer.parseInt(sval.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        }
    }

    public String convertToString(String fmt) {
        return Integer.toString(intValue);
    }

    public Object getPropValue() {
        // Boxes a fresh Integer on each call.
        return new Integer(intValue);
    }

    /**
     * @return Returns the int value
     */
    public final int intValue() {
        return intValue;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    public MProp cloneProp() {
        return new MIntegerProp(intValue());
    }
    
    public Object clone() {
        return cloneProp();
    }
    
    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        intValue = in.readInt();
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException     {
         out.writeInt(intValue());
    }
}
