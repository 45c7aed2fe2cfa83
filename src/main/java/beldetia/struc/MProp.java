package beldetia.struc;

import beldetia.marvin.util.MolExportException;

import java.io.Serializable;

/**
 *  MProp is the root class of atom and bond property classes.
 */

public abstract class MProp implements Cloneable, Serializable {

    private static final long serialVersionUID = -5699803671884637223L;

    /**
     * Flag meaning that the property is coordinate dependent.
     */
    public static final int COORDDEP = 0x0001;

    /**
     * grinvCC is set only together with coordDependent, in setCoordDependent.
     */
    private long grinvCC = 0L;
    private boolean coordDependent = false;

    /**
     * Gets the size of the property array. Returns -1 if the property
     * is not an array.
     */
    public int getPropArraySize() {
        // -1 means this is a single value rather than an array.
        return -1;
    }

    public abstract String convertToString(String format) throws MolExportException;

    public abstract Object getPropValue();

    /**
     * The type of this property.
     */
    public abstract String getPropType();

    /** The XSD type of this property.
     */
    public abstract String getPropXSDType();

    public abstract MProp cloneProp();

    public final boolean isCoordDependent() {
        return coordDependent;
    }

    protected final long getGrinvCC() {
        return grinvCC;
    }

    /**
     * This is one-way: no method here clears coordDependent. The gicc value is stored alongside
     * it.
     */
    protected final void setCoordDependent(long gicc) {
        coordDependent = true;
        grinvCC = gicc;
    }

    public String toString() {
        String c = super.toString();
        int index = c.lastIndexOf('.');
        if (index >= 0) {
            c = c.substring(index + 1);
        }
        return c;
    }

}
