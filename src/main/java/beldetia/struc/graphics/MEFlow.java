package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Representation of an electron flow in structure drawings
 * that may be used for indicating electron rearrangements.
 * <p>To identify the moving atoms or bonds, two points can be used
 * in context. The functions of the points depend on the electron
 * count of this object, which can be 1 or 2. One of the points
 * has a role of a source, while the other as an electron sink.
 *
 * <p>The electron count (number of electrons moving) can be set
 * at construction time, using arguments or later, using
 * <tt>setArrowFlags</tt>.
 */
public class MEFlow extends MPolyline {
    private static final long serialVersionUID = 891769518407563834L;

    /**
     * Constant used to specify &quot;point 0&quot;.
     */
    public static final int E_SOURCE = 0;

    /**
     * Constant used to specify &quot;point 1&quot;.
     */
    public static final int E_SINK = 1;

    /**
     * Constructs a default MEFlow.
     */
    public MEFlow() {
        this(null, null, 2);
    }

    /**
     * Constructs an MEflow with the given electron count.
     */
    public MEFlow(int ne) {
        this(null, null, ne);
    }

    /**
     * Creates an object with the defined points.
     */
    public MEFlow(MPoint p1, MPoint p2, int ne) {
        super(p1, p2, null, null);
        // One electron is shown as a left half arrowhead; any other count gives a full head and is
        // read back as two.
        setArrowFlags(HEAD, (ne == 1) ? ARROW_HALF_LEFT : 0);
        setArrowLength(HEAD, 0.6);
        setArrowWidth(HEAD, 0.5);
        setArcAngle(150);
    }

    /**
     * Returns the number of electrons
     * that are moving in this flow.
     */
    public int getNumElectrons() {
        // The count is not stored; it is read back from the head's half-arrow flags.
        int f = getArrowFlags(HEAD) & ARROW_HALF_MASK;

        return (f == ARROW_HALF_LEFT || f == ARROW_HALF_RIGHT) ? 1 : 2;
    }

    /**
     * Copy constructor.
     */
    protected MEFlow(MEFlow l) {
        super(l);
    }

    /**
     * Clones this object.
     */
    public Object clone() {
        return new MEFlow(this);
    }

    /**
     * Returns the &quot;molecular object&quot; (atom, bond or atom array) of
     * the specified point of this flow.
     */
    public Object getMolObject(int index) {
        // Out-of-range indexes give null, not an exception.
        MPoint p = (index < getPointRefCount()) ? getPointRef(index, null) : null;

        if (p != null && p instanceof MAtomSetPoint) {
            MAtomSetPoint ap = (MAtomSetPoint)p;
            MolAtom[] atoms = ap.getAtoms();

            if (atoms.length == 1) {
                return atoms[0];
            }

            // For a set of two or more atoms, only the first two are checked for a bond; if there
            // is none, the whole atom array is returned. An empty set would throw here.
            Object e = atoms[0].getEdgeTo(atoms[1]);

            return (e != null) ? e : atoms;
        }

        return null;
    }

    // serialization 
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only a version byte is written; points and arrow data are stored by the superclass.
        oos.writeByte(0); // object version
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();

        if (version > 0) {
            throw new IOException("Cannot deserialize EFlow object " + "with future version (" + version + ")");
        }
    }
}
