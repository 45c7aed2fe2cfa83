package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * Point like object representing a set of atoms
 * in a structure drawing.
 * If there are two atoms in the set then the point
 * will be represented with a patch between the
 * atom coordinates.
 * Otherwise it is painted as a plain point.
 *
 * <p>For atoms within SuperatomSgroups all atoms are stored that
 * can play the role of the atom's replacement, i.e. both the
 * atom within the Sgroup and the replacing atom (the superatom
 * or the attachment atom) are kept in the set.</p>
 */
public class MAtomSetPoint extends MPoint {
    private static final long   serialVersionUID = 5932389976054063500L;

    /* A Multi Face Atom holds the alternative faces of an atom:
* If the atom is not in an SUP Sgroup, then it has a single face, the atom itself.
* If the atom is in an SUP Sgroup, then it has two faces:
* 1. the atom in the sgroup
* 2. the superatom if the sgroup is expanded, or the attach atom if it is contracted */
    static class MultiFaceAtom implements Externalizable {
        /**
         * Faces are matched by identity in contains, replace and equals, so a face must be the
         * very atom object held by the structure.
         */
        private transient MolAtom[] faces;

        /**
         * Used by deserialization; the faces are then set by readExternal.
         */
        public MultiFaceAtom() {
        }

        public MultiFaceAtom(MolAtom atom) {
            // An atom in a superatom Sgroup gets two faces, so that it can still be found after
            // the Sgroup is contracted or expanded.
            if (getSgroupOf(atom) != null) {
                initSgroupAtom(atom);
            } else {
                faces = new MolAtom[1];
                faces[0] = atom;
            }
        }

        /**
         * The array is copied, so the copy constructor of the point never shares a faces array
         * with its source.
         */
        public MultiFaceAtom(MolAtom[] sourceFaces) {
            faces = new MolAtom[sourceFaces.length];
            System.arraycopy(sourceFaces, 0, faces, 0, sourceFaces.length);
        }

        /**
         * The first face that still has a parent graph is the one shown now; faces are tried in
         * array order, so the atom inside the Sgroup wins while it is attached.
         */
        public MolAtom getVisible() {
            for (int i = 0; i < faces.length; ++i) {
                if (faces[i].getParent() != null) {
                    return faces[i];
                }
            }

            // Reached when no face is attached to a graph; every caller that needs a location
            // fails with this exception.
            throw new RuntimeException("MultiFaceAtom does not have any visible face");
        }

        public boolean contains(MolAtom atom) {
            for (int i = 0; i < faces.length; ++i) {
                if (faces[i] == atom) {
                    return true;
                }
            }

            return false;
        }

        public void replace(MolAtom orig, MolAtom replacement) {
            for (int i = 0; i < faces.length; ++i) {
                if (faces[i] == orig) {
                    faces[i] = replacement;
                }
            }
        }

        /**
         * Order-independent set comparison by identity; with duplicate faces, {a,a} and {a,b}
         * compare equal one way but not the other.
         */
        public boolean equals(MultiFaceAtom other) {
            int n = faces.length;

            if (n != other.faces.length)
                return false;

            for (int i = 0; i < n; ++i) {
                boolean found = false;

                for (int j = 0; j < n; ++j) {
                    if (other.faces[j] == faces[i]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        }

        public boolean equals(Object o) {
            return (o == this || (o != null && o instanceof MultiFaceAtom && equals((MultiFaceAtom)o)));
        }

        /**
         * When contracted, the attach atom stands in for the atom; when expanded, the superatom is
         * the second face.
         */
        private void initSgroupAtom(MolAtom atom) {
            SuperatomSgroup ssg = getSgroupOf(atom);
            faces = new MolAtom[2];
            faces[0] = atom;

            if (ssg.isContracted()) {
                faces[1] = ssg.findAttachAtom();
            } else {
                faces[1] = ssg.getSuperAtom();
            }
        }

        private static SuperatomSgroup getSgroupOf(MolAtom atom) {
            CGraph g = atom.getParent();

            if (g instanceof Molecule) {
                Molecule m = (Molecule)g;
                Sgroup sg = m.findSgroupOf(atom);

                if (sg instanceof SuperatomSgroup) {
                    return (SuperatomSgroup)sg;
                }
            }

            return null;
        }

        // serialization 
        public void writeExternal(ObjectOutput out) throws IOException {
            // A version byte of 0 is written; readExternal rejects any larger value.
            out.writeByte(0); // version tag

            // write faces
            out.writeByte((byte)faces.length);

            for (int i = 0; i < faces.length; ++i) {
                out.writeObject(faces[i]);
            }
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readByte();

            if (version > 0) {
                throw new IOException("Cannot deserialize MultiFacePoint object " + "with future version (" + version +
                                      ")");
            }

            // A negative count read here makes the array allocation throw.
            byte n = in.readByte();
            faces = new MolAtom[n];

            for (int i = 0; i < faces.length; ++i) {
                faces[i] = (MolAtom)in.readObject();
            }
        }
    }

    /**
     * Transient: writeObject and readObject store atoms and weights in their own versioned format.
     */
    private transient MultiFaceAtom[] atoms;
    private transient double[]        weights    = null;
    private transient double          sumWeights = 0.0;

    /**
     * Constructs a new MAtomSetPoint with no atoms.
     */
    public MAtomSetPoint() {
        super(0.0, 0.0, 0.0);
        atoms = new MultiFaceAtom[0];
    }

    /**
     * Constructs a new MAtomSetPoint with the given set of atoms.
     */
    public MAtomSetPoint(MolAtom[] sourceAtoms) {
        super(0.0, 0.0, 0.0);
        setAtoms(sourceAtoms);
    }

    /**
     * Copy constructor.
     */
    public MAtomSetPoint(MAtomSetPoint other) {
        super(other);
        atoms = new MultiFaceAtom[other.atoms.length];

        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = new MultiFaceAtom(other.atoms[i].faces);
        }

        // setWeights copies the argument array
        setWeights(other.weights);
    }

    /**
     * Draws this point.
     * @param g The graphical context to paint.
     * @param trans The 3D to 2D transformation.
     * @param flags Drawing option flags.
     * @param color Object color.
     * @param selectedColor Selection color.
     * @param focusColor Focus color.
     */
    public void paint(Graphics g, CTransform3D trans, int flags, Color color, Color selectedColor, Color focusColor) {
        Graphics2D g2d = (Graphics2D)g;

        // Exactly two atoms are drawn as a patch along their connecting line; any other count
        // falls back to plain point drawing.
        if (atoms.length == 2) {
            // special drawing of atom sets with two elements
            final double d = 0.2 * trans.getScale(); // distance from the atom-atom line

            if ((flags & 1) != 0) {
                GraphicsUtil.setAntialias(g2d, true);
            }

            DPoint3 p1 = atoms[0].getVisible().getLocation();
            DPoint3 p2 = atoms[1].getVisible().getLocation();
            // The transform runs in place on the points returned by getLocation.
            trans.transform(p1);
            trans.transform(p2);

            double x12 = p2.x - p1.x;
            double y12 = p2.y - p1.y;
            // If both atoms project to the same spot, r12 is 0 and the unit vector becomes NaN.
            double r12 = Math.sqrt(x12 * x12 + y12 * y12);

            // unit vector
            double ex = x12 / r12;
            double ey = y12 / r12;

            // perpendicular unit vector
            double nx = ey;
            double ny = -ex;

            GeneralPath gp = new GeneralPath();
            gp.moveTo((float)(p1.x - nx * d), (float)(p1.y - ny * d));
            gp.lineTo((float)(p2.x - nx * d), (float)(p2.y - ny * d));
            gp.lineTo((float)(p2.x + nx * d), (float)(p2.y + ny * d));
            gp.lineTo((float)(p1.x + nx * d), (float)(p1.y + ny * d));
            gp.lineTo((float)(p1.x - nx * d), (float)(p1.y - ny * d));

            Color old = g2d.getColor();
            Stroke oldstroke = g2d.getStroke();

            // A wider white stroke is drawn first, and the thin colored stroke over it, so the
            // outline stands out on any background.
            g2d.setColor(Color.white); // draw white outside
            g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g2d.draw(gp);

            g2d.setColor(isSelected() ? selectedColor : ((color != null) ? color : old)); // draw colored inside
            g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g2d.draw(gp);

            // done
            g2d.setColor(old);
            // The previous color and stroke are put back so later drawing on the shared context is
            // unchanged.
            g2d.setStroke(oldstroke);

            if ((flags & 1) != 0) {
                GraphicsUtil.setAntialias(g2d, false);
            }
        } else {
            // other cases for super call: default
            super.paint(g2d, trans, flags, color, selectedColor, focusColor);
        }
    }

    /**
     * Returns the atoms involved in this point.
     */
    public MolAtom[] getAtoms() {
        // Each entry is the face visible now, not necessarily the atom passed to setAtoms.
        MolAtom[] result = new MolAtom[atoms.length];

        for (int i = 0; i < result.length; ++i) {
            result[i] = atoms[i].getVisible();
        }

        return result;
    }

    /**
     * Sets the atoms for this point.
     */
    public void setAtoms(MolAtom[] newAtoms) {
        atoms = new MultiFaceAtom[newAtoms.length];

        for (int i = 0; i < newAtoms.length; ++i) {
            atoms[i] = new MultiFaceAtom(newAtoms[i]);
        }
    }

    /**
     * Returns true if the atom is part of the point.
     */
    public boolean containsAtom(MolAtom atom) {
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i].contains(atom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces a point's atom with another one.
     */
    public void replaceAtom(MolAtom orig, MolAtom replacement) {
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i].replace(orig, replacement);
        }
    }

    /**
     * Assign a location to this point from the
     * atom coordinates.
     *
     * @param location Destination of center.
     * @param trot A transformation to apply.
     */
    public void getLocation(DPoint3 location, CTransform3D trot) {
        // take the geometrical center of atoms involved.
        // with optional weighting
        double x, y, z;
        x = y = z = 0.0;

        double[] ww = weights;

        if (ww != null) {
            // weighted center
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom atom = atoms[i].getVisible();
                // Weights past the atom count are ignored, and atoms without a weight get 0. Each
                // weight is divided by the total, so weights {1,3} put the point a quarter of the
                // way from the second atom to the first. A zero total gives NaN.
                double w = (i < ww.length) ? ww[i] / sumWeights : 0.0;
                x += w * atom.getX();
                y += w * atom.getY();
                z += w * atom.getZ();
            }
        } else {
            // no weighting
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom atom = atoms[i].getVisible();
                x += atom.getX();
                y += atom.getY();
                z += atom.getZ();
            }

            // With no atoms this divides zero by zero and the location becomes NaN.
            x /= atoms.length;
            y /= atoms.length;
            z /= atoms.length;
        }

        location.x = x;
        location.y = y;
        location.z = z;

        if (trot != null) {
            trot.transform(location);
        }
    }

    /**
     * Shifts this point.
     * The shift is based on the location point and
     * the current location of this point.
     * The shift is applied on the atoms of this point.
     *
     * @param location Location used to shift atoms involved in this point.
     * @param trot A transformation to apply.
     */
    public void setLocation(DPoint3 location, CTransform3D trot) {
        // get my location and derive difference
        DPoint3 myloc = getLocation(null);

        // the location might be transformed...
        if (trot != null) {
            CTransform3D tinvrot = new CTransform3D(trot);
            tinvrot.invert();
            location = new DPoint3(location);
            tinvrot.transform(location);
        }

        // The same offset is added to every visible atom, so the centre moves to the target while
        // the atoms keep their relative positions.
        double dx = location.x - myloc.x;
        double dy = location.y - myloc.y;
        double dz = location.z - myloc.z;

        // move all my atoms
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom atom = atoms[i].getVisible();
            atom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
        }
    }

    public MPoint getPoint(int index) {
        // The index is ignored; a fresh copy of the whole point is returned.
        return new MAtomSetPoint(this);
    }

    /**
     * Assigns weight for each atom involved in this point.
     */
    public void setWeights(double[] newWeights) {
        if (newWeights != null) {
            double sum = 0.0;
            weights = new double[newWeights.length];
            System.arraycopy(newWeights, 0, weights, 0, newWeights.length);

            for (int i = 0; i < newWeights.length; ++i) {
                sum += newWeights[i];
            }

            // The total is cached for getLocation; it covers every given weight, including any
            // beyond the atom count.
            sumWeights = sum;
        } else {
            weights = null;
            sumWeights = 0.0;
        }
    }

    /**
     * Returns assigned weights for atoms involved in this point.
     */
    public double[] getWeights() {
        double[] w = weights;

        if (w != null) {
            double[] copy = new double[w.length];
            System.arraycopy(w, 0, copy, 0, w.length);

            return copy;
        } else {
            return null;
        }
    }

    /**
     * @return false.
     */
    public boolean isTransformable() {
        // Location is derived from the atoms, so transforming the point itself has no effect;
        // moves go through setLocation.
        return false;
    }

    /**
     * @param trans Ignored.
     * @param opts Ignored.
     * @param trot Ignored.
     * @see MAtomSetPoint#getLocation
     * @see MAtomSetPoint#setLocation
     */
    public void transform(CTransform3D trans, int opts, CTransform3D trot) {}

    /**
     * Returns true if all atoms of this point
     * is found in the document MObject tree.
     */
    public boolean checkValidity(MDocument doc, Collection collected) {
        // are all point's atoms in molecule ?
        boolean ret = true;

        for (int i = 0; i < atoms.length; ++i) {
            boolean found = false;
            MolAtom atom = atoms[i].getVisible();

            for (int j = 0; j < doc.getObjectCount() && !found; ++j) {
                MObject mo = doc.getObject(j);
                // Only chemical structures are searched; one match in any of them counts as found.
                found = (mo instanceof MChemicalStruct && mo.containsAtom(atom));
            }

            if (!found) {
                // record this information to collected
                if (collected != null && !collected.contains(atom)) {
                    collected.add(atom);
                }

                ret = false;
            }
        }

        return ret;
    }

    /**
     * Restores atom references according to the new document.
     */
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (int i = 0; i < atoms.length; ++i) {
            for (int j = 0; j < olddoc.getObjectCount(); ++j) {
                MObject mo = olddoc.getObject(j);

                if (mo instanceof MChemicalStruct) {
                    MoleculeGraph graph = ((MChemicalStruct)mo).getMoleculeGraph();
                    // The graph union is used so atoms inside Sgroups are indexed too; the same
                    // index in the new document's union gives the matching atom.
                    graph = graph.getGraphUnion();

                    int index = graph.indexOf(atoms[i].getVisible());

                    if (index >= 0) {
                        // replace atoms[i] with the proper new atom
                        MChemicalStruct mcs = (MChemicalStruct)newdoc.getObject(j);
                        graph = mcs.getMoleculeGraph().getGraphUnion();

                        MolAtom atom = graph.getAtom(index);
                        // Rebuilt from the new atom, so Sgroup faces are computed again in the new
                        // document.
                        atoms[i] = new MultiFaceAtom(atom);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true if all atoms are equal and the points are equal.
     */
    public boolean equals(MAtomSetPoint other) {
        if (atoms.length != other.atoms.length) {
            return false;
        }

        for (int i = 0; i < atoms.length; ++i) {
            if (!atoms[i].equals(other.atoms[i])) {
                return false;
            }
        }

        // Atom sets are compared position by position, and only then the coordinates held by the
        // base point.
        return super.equals(other);
    }

    public boolean equals(MPoint other) {
        return (other instanceof MAtomSetPoint && equals((MAtomSetPoint)other));
    }

    public boolean equals(Object other) {
        return (other instanceof MAtomSetPoint && equals((MAtomSetPoint)other));
    }

    /**
     * Returns a copy of this object.
     */
    public Object clone() {
        return new MAtomSetPoint(this);
    }

    // serialization 
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version 2 added the flags byte; version 1 stores MultiFaceAtom objects and version 0
        // stores plain atoms.
        oos.writeByte(2); // object version

        // flags:
        // 0x01: has weight array
        byte flags = (weights != null) ? (byte)0x01 : (byte)0x00;

        oos.writeByte(flags);
        oos.writeInt(atoms.length);

        for (int i = 0; i < atoms.length; ++i) {
            oos.writeObject(atoms[i]);
        }

        if ((flags & 0x01) != 0) {
            // weight data
            int n = weights.length;
            oos.writeInt(n);

            for (int i = 0; i < n; ++i) {
                oos.writeDouble(weights[i]);
            }
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();

        if (version > 2) {
            throw new IOException("Cannot deserialize point object " + "with future version (" + version + ")");
        }

        byte f = 0;

        if (version >= 2) {
            f = ois.readByte();
        }

        // atoms
        int n = ois.readInt();
        atoms = new MultiFaceAtom[n];

        for (int i = 0; i < n; ++i) {
            if (version == 0) {
                atoms[i] = new MultiFaceAtom((MolAtom)ois.readObject());
            } else {
                // Version 1 and later store whole MultiFaceAtom objects.
                atoms[i] = (MultiFaceAtom)ois.readObject();
            }
        }

        // weights
        if ((f & 0x01) != 0) {
            n = ois.readInt();

            double[] w = new double[n];
            double sum = 0.0;

            for (int i = 0; i < n; ++i) {
                sum += (w[i] = ois.readDouble());
            }

            weights = w;
            sumWeights = sum;
        } else {
            weights = null;
            sumWeights = 0.0;
        }
    }
}
