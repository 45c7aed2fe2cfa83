package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class representing a chemical structure within a document.
 * It is basically a graphical object wrapping a {@link MoleculeGraph}.
 */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 7098670860634457343L;

    private transient MoleculeGraph moleculeGraph;

    /**
     * Constructs a MChemicalStruct from the specified
     * molecule graph.
     */
    public MChemicalStruct(MoleculeGraph m) {
        // The graph is kept as given, not copied; changes to it show in this object.
        super(null, null, null);
        moleculeGraph = m;
    }

    /**
     * Copy constructor. Does a deep clone of
     * the underlying molecule graph.
     */
    protected MChemicalStruct(MChemicalStruct mcs) {
        super(mcs);
        // The clone takes a fresh graph, so atoms are new objects; an MAtomSetPoint that points at
        // them must be remapped with finishCloning.
        moleculeGraph = (MoleculeGraph) (mcs.getMoleculeGraph().clone());
    }

    /**
     * Returns the moleculeGraph of this object.
     */
    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    /**
     * Returns a clone of this object.
     */
    public Object clone() {
        return new MChemicalStruct(this);
    }

    /**
     * Returns true if the underlying molecule graph is empty.
     */
    public boolean isEmpty() {
        return moleculeGraph.isEmpty();
    }

    /**
     * @return The number of atoms.
     */
    public int getPointCount() {
        return moleculeGraph.getAtomCount();
    }

    /**
     * Returns a point specified by an index.
     * The point is placed at the location of the atom at position <tt>index</tt>
     * in the atom array of this molecule graph.
     */
    public MPoint getPoint(int index) {
        // return a point representing the given atom 
        return new MPoint(moleculeGraph.getAtom(index).getLocation());
    }

    /**
     * Returns true if this atom is involved in this object.
     */
    public boolean containsAtom(MolAtom atom) {
        return moleculeGraph.contains(atom);
    }

    /**
     * Transforms this mol object.
     * @param trans The transformation matrix to apply.
     * @param opts Transformation options (ignored).
     * @param trot Rotation part of the transformation matrix (ignored).
     */
    public void transform(CTransform3D trans, int opts, CTransform3D trot) {
        // delegate to molecule graph
        moleculeGraph.transform(trans);
    }

    /**
     * Calculates center of this object.
     */
    public void calcCenter(DPoint3 p, CTransform3D trans) {
        moleculeGraph.calcCenter(p);

        if (trans != null)
            trans.transform(p);
    }

    /**
     * Calculates distance between this object and a point.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param trans Transformation matrix.
     */
    public double distanceFrom(double x, double y, CTransform3D trans) {
        return distanceFrom(moleculeGraph, x, y, trans);
    }

    /**
     * Calculates distance between a molecule graph and a point.
     */
    public static double distanceFrom(MoleculeGraph molg, double x, double y, CTransform3D trans) {
        double dmin = Double.MAX_VALUE;
        // Atoms and bonds of the graph union count, so atoms inside Sgroups are measured too.
        MoleculeGraph umol = molg.getGraphUnion();
        DPoint3 p = new DPoint3();

        // distances from the atoms
        for (int i = 0; i < umol.getAtomCount(); ++i) {
            MolAtom a = umol.getAtom(i);
            a.getLocation(p);

            if (trans != null)
                trans.transform(p);

            double dx = p.x - x;
            double dy = p.y - y;
            double d = Math.sqrt(dx * dx + dy * dy);

            if (d < dmin)
                dmin = d;
        }

        // distances from the bonds
        DPoint3 p1 = p;
        DPoint3 p2 = new DPoint3();

        for (int i = 0; i < umol.getBondCount(); ++i) {
            MolBond b = umol.getBond(i);
            b.getAtom1().getLocation(p1);
            b.getAtom2().getLocation(p2);

            if (trans != null) {
                trans.transform(p1);
                trans.transform(p2);
            }

            double x1 = x - p1.x;
            double y1 = y - p1.y;
            double x2 = x - p2.x;
            double y2 = y - p2.y;
            double rx = p2.x - p1.x;
            double ry = p2.y - p1.y;
            // A bond whose ends meet on screen gives NaN here; its comparisons fail and it is
            // skipped.
            double rxy = Math.sqrt(rx * rx + ry * ry);

            // unit vector of line
            double ex = rx / rxy;
            double ey = ry / rxy;

            // True only when the projection falls strictly inside the bond; nearer the ends, the
            // atom distances computed above already apply.
            if (x1 * ex + y1 * ey > 0.0 && x2 * ex + y2 * ey < 0.0) {
                // the projection of the point falls between the two atoms:
                // project onto the perpendicular unit vector
                double nx = -ey;
                double ny = ex;
                double d = Math.abs(x1 * nx + y1 * ny); // distance to the bond line itself

                if (d < dmin)
                    dmin = d;
            }
        }

        return dmin;
    }

    /**
     * Sets the selection state of this drawing.
     * Also applied to the atoms of the molecule graph.
     */
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The graph union is used, so atoms hidden in Sgroups are selected too.
        setSelected(moleculeGraph, selected);
    }

    /**
     * Sets the selection state of atoms
     * within this molecule graph.
     */
    public static void setSelected(MoleculeGraph molg, boolean selected) {
        MoleculeGraph umol = molg.getGraphUnion();

        for (int i = 0; i < umol.getAtomCount(); ++i) {
            umol.getAtom(i).setSelected(selected);
        }
    }

    /**
     * Returns true if any atom of the molecule graph is selected.
     */
    public boolean hasSelection() {
        return hasSelection(moleculeGraph);
    }

    /**
     * Returns true if in the given molecule graph any atom
     * of it is selected.
     */
    public static boolean hasSelection(MoleculeGraph molg) {
        MoleculeGraph umol = molg.getGraphUnion();

        for (int i = 0; i < umol.getAtomCount(); ++i) {
            if (umol.getAtom(i).isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unselects any previously selected contents within this object.
     */
    public void unselectContents() {
        MoleculeGraph umol = moleculeGraph.getGraphUnion();

        for (int i = 0; i < umol.getAtomCount(); ++i) {
            umol.getAtom(i).setSelected(false);
        }
    }

    // serialization
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // object version
        oos.writeObject(moleculeGraph);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();

        if (version > 0) {
            throw new IOException("Cannot deserialize molecule graph object " + "with future version (" + version +
                                  ")");
        }

        moleculeGraph = (MoleculeGraph) ois.readObject();
    }
}
