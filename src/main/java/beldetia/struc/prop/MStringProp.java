/*
 * Wraps a non-null String as a property value whose text form is the string itself. The field is
 * transient and is serialized with writeUTF, then read back with readUTF. toString shortens long
 * values for display.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MStringProp extends MProp {
    private static final long serialVersionUID = 1373831606368751112L;
    private transient String stringValue;
    
    public MStringProp(String s) {
        // Null is refused, so stringValue, convertToString and getPropValue return non-null for
        // properties built this way.
        if (s != null) stringValue = s;
        else throw new NullPointerException("MStringProp cannot be created with null argument");
    }

    /**
     * @return Returns the stringValue.
     */
    public final String stringValue() {
        return stringValue;
    }
    
    public String convertToString(String fmt) {
        return stringValue;
    }

    public Object getPropValue() {
        return stringValue;
    }

    public String getPropType() {
        return "string";
    }

    public String getPropXSDType() {
        return "string";
    }
    
    public MProp cloneProp() {
        return new MStringProp(stringValue);
    }
    
    public Object clone() {
        return cloneProp();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        String s = stringValue;
        // Values longer than 16 characters are cut to their first 13 plus "...", so a 20-character
        // value shows as exactly 16 characters.
        if (s != null && s.length() > 16) {
            s = s.substring(0, 13)+"...";
        }
        sb.append("[\"");
        sb.append(s);
        sb.append("\"]");
        return sb.toString();
    }

    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        stringValue = in.readUTF();
        if (stringValue == null) throw 
            new NullPointerException("MStringProp cannot deserialize null string");
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException     {
         // writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException for a
         // longer string.
         out.writeUTF(stringValue);
    }
}
