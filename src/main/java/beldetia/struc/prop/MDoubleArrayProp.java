package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Implements a double array property.
 */
public class MDoubleArrayProp extends MProp {
    private static final long serialVersionUID = -5670039985685584647L;

    private transient double[] doubleValues;

    /**
     * The array is copied, so later changes to the argument do not affect this property.
     */
    public MDoubleArrayProp(double[] val) {
        int len = val.length;
        doubleValues = new double[len];
        System.arraycopy(val, 0, doubleValues, 0, len);
    }

    /**
     * Constructs a double array from a string separated by the given
     * delimiter character, or by whitespace if it is -1.
     * A negative length means reading all tokens.
     */
    public MDoubleArrayProp(String s, int len, int delimchar) throws MolFormatException {
        // A delimiter of -1 splits on space, tab, CR and LF.
        StringTokenizer st = new StringTokenizer(s, delimchar != -1 ? String.valueOf((char)delimchar) : " \t\r\n");
        try {
            double[] num;
            // With a fixed length, too few tokens makes nextToken throw NoSuchElementException,
            // which is wrapped as well. Extra tokens are ignored.
            if (len >= 0) {
                num = new double[len];
                for (int j = 0; j < len; j++) {
                    num[j] = Double.valueOf(st.nextToken()).doubleValue();
                }
            } else {
                num = new double[16];
                int j = 0;
                while (st.hasMoreTokens()) {
                    // Doubles the capacity when full, for example 16, then 32, then 64.
                    if (j == num.length) {
                        double[] dd = new double[2*num.length];
                        System.arraycopy(num, 0, dd, 0, j);
                        num = dd;
                    }
                    num[j] = Double.valueOf(st.nextToken()).doubleValue();
                    j++;
                }
                // Trims to the exact count; no tokens gives an empty array.
                if (j != num.length) {
                    double[] dd = new double[j];
                    System.arraycopy(num, 0, dd, 0, j);
                    num = dd;
                }
            }
            doubleValues = num;
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        }
        catch (NoSuchElementException ex) {
            throw new MolFormatException(ex);
        }
    }

    public int getPropArraySize() {
        return doubleValues.length;
    }
    
    /**
     * Returns a space separated string representation of the double array.
     */
    public String convertToString(String opts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doubleValues.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(doubleValues[i]);
        }
        return sb.toString();
    }

    public Object getPropValue() {
        // Returns the internal array itself, so changes to it change this property.
        return doubleValues;
    }

    /**
     * Returns the double array.
     */
    public final double[] getDoubleArray() {
        return doubleValues;
    }
    
    /** Returns the property type as a string "double". */
    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }
    
    public MProp cloneProp() {
        return new MDoubleArrayProp(doubleValues);
    }

    public Object clone() {
        return cloneProp();
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        // The length prefix must match the one written by writeObject.
        int len = in.readInt();
        double[] v = new double[len];
        for (int i = 0; i < len; i++) {
            v[i] = in.readDouble();
        }
        doubleValues = v;
    }
    
    private void writeObject(ObjectOutputStream out) 
        throws IOException {
        double[] v = doubleValues;
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeDouble(v[i]);
        }
    }
}
