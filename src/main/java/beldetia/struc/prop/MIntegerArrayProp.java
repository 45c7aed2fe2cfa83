/*
 * Holds an int array as a property value, built either from a caller's array, which is copied, or
 * by parsing delimited text, and turns it back into space-separated text. When the text
 * constructor gets a non-negative size it reads exactly that many tokens. When size is negative it
 * grows a buffer by doubling and then trims it to the number of tokens read. The array field is
 * transient, so writeObject and readObject carry it as a length followed by each int. getPropValue
 * and getIntArray return the live array, not a copy.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MIntegerArrayProp extends MProp {
    private static final long serialVersionUID = 6651869314046996057L;
    /**
     * Transient, so its contents are serialized only through writeObject and readObject below.
     */
    private transient int[] intValues;
    
    public MIntegerArrayProp(int[] values) {
        int n = values.length;
        // Copies the argument so later changes to the caller's array do not reach this property; a
        // null array fails at values.length.
        System.arraycopy(values, 0, intValues = new int[n], 0, n);
    }
    
    public MIntegerArrayProp(final String sval, final int size, int delim) 
        throws MolFormatException
    {
        StringTokenizer st;
        // delim is a character code, and -1 selects space, tab, CR and LF as separators; for
        // example "1,2,3" with delim ',' yields the tokens 1, 2 and 3.
        st = new StringTokenizer(sval, delim != -1 ? String.valueOf((char)delim) : " \t\r\n");
        try {
            int[] x;
            // With a non-negative size, exactly size tokens are read and any extra tokens are
            // ignored. Too few tokens make nextToken throw NoSuchElementException, and a size of 0
            // yields an empty array.
            if (size >= 0) {
                x = new int[size];
                for (int i = 0; i < size; i++) 
                    x[i] = Integer.parseInt(st.nextToken());
            } else {
                // Unknown size: start with 16 slots and double when full, so 20 tokens grow the
                // buffer to 32 and are then trimmed to 20.
                x = new int[16];
                int n = 0;
                while (st.hasMoreTokens()) {
                    if (n == x.length) {
                        // x was full, create larger arrays
                        int[] y = new int[x.length * 2];
                        System.arraycopy(x, 0, y, 0, n);
                        x = y;
                    }
                    x[n] = Integer.parseInt(st.nextToken());
                    n++;
                }
                if (n != x.length) {
                    // x.size > number of elements, trim it
                    int[] y = new int[n];
                    System.arraycopy(x, 0, y, 0, n);
                    x = y;
                }
            }
            intValues = x;
        } catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        } catch (NoSuchElementException ex) {
            throw new MolFormatException(ex);
        }
    }

    public int getPropArraySize() {
        return intValues.length;
    }
    
    /**
     * fmt is ignored and values are joined by single spaces, so {1, 2, 3} gives "1 2 3" and an
     * empty array gives "". This output parses back through the text constructor with delim -1.
     */
    public String convertToString(String fmt) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < intValues.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(intValues[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this property.
     */
    public Object getPropValue() {
        return intValues;
    }

    /**
     * @return Returns the array of ints.
     */
    public final int[] getIntArray() {
        return intValues;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    /**
     * Goes through the copying constructor, so the clone shares no storage with this property.
     */
    public MProp cloneProp() {
        return new MIntegerArrayProp(intValues);
    }
    
    public Object clone() {
        return cloneProp();
    }
    
    /**
     * Reads the length and then that many ints, the layout that writeObject produces.
     */
    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        int n = in.readInt();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = in.readInt();
        intValues = values;
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException {
        int[] values = intValues;
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) out.writeInt(values[i]);
    }

}
