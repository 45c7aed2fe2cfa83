package beldetia.struc.sgroup;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SgroupAtom extends MolAtom {

    private static final long serialVersionUID = -3185634359981637075L;

    transient SuperatomSgroup sgroup;

    /**
     * Name option for the left label or the central text at the absolute coordinates specified.
     */
    private transient String leftName = null;
    /**
     * Name option for the right label (at the absolute coordinates specified).
     */
    private transient String rightName = null;

    static public final int LABEL_DEFAULT = 0;
    static public final int LABEL_AUTO = -1;

    /**
     * Label center: <code>LABEL_DEFAULT</code>, <code>LABEL_AUTO</code> or another value.
     */
    private int labelCenter = LABEL_DEFAULT;

    public SgroupAtom(SuperatomSgroup sg) {
        // Fixed value passed to MolAtom; its meaning is defined there.
        super(116);
        this.sgroup = sg;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    /**
     * Label choice: labelDir 0 prefers rightName, 1 prefers leftName, others use the subscript.
     * Without a preTransform labelDir is 0; atoms with no bonds always use the subscript.
     */
    public String getAtomSymbol(int style, int flags, int[] lcenter, CTransform3D preTransform) {
        String l = "";
        String subscript = sgroup.getSubscript();
        String ln = leftName;
        String rn = rightName;

        int labelDir = preTransform != null ?
                getPreferredLabelDir(preTransform, 0) :
                0;

        if (this.getBondCount() > 0) {
            if (labelDir == 0) {
                l = rn != null ? rn : subscript;
            } else if (labelDir == 1) {
                l = ln != null ? ln : subscript;
            } else {
                l = subscript;
            }
        } else { // no bonds
            l = subscript;
        }
        return l;
    }


    void removeConnection(int i) {
        super.removeEdge(i);
    }

    public Object clone() {
        SgroupAtom a = new SgroupAtom(sgroup);

        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;

        // Coordinates are set before set(), which replaces sgroup with a deep clone owned by the
        // new atom.
        a.set(this);
        return a;
    }

    public void set(MolAtom atom) {

        super.set(atom);

        if (atom instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) atom;
            // Deep-clones the Sgroup with no parent molecule so the copy does not share atoms or
            // attachment lists with the source.
            sgroup = (SuperatomSgroup) sa.sgroup.cloneSgroup(null, null);

            sgroup.superAtom = this; // the cloned Sgroup belongs to this atom

            leftName = sa.leftName;
            rightName = sa.rightName;
            labelCenter = sa.labelCenter;
        }
    }

    /**
     * Unlike clone, this keeps the same SuperatomSgroup reference, for use when the Sgroup itself
     * is being copied.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        SgroupAtom a = new SgroupAtom(sgroup);

        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;

        a.setFromSgroupCopy(this);
        return a;
    }

    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        // Applies the same transform to the contracted group's inner graph so expanding later
        // keeps it in place.
        sgroup.getSgroupGraph().transform(t, incg);
    }

    public String getSymbol() {
        return sgroup.getSubscript();
    }

    /**
     * Returns the leftName option for the left label or the central text at the absolute
     * coordinates specified.
     * @return the leftName option for the left label or the central text at the absolute
     * coordinates specified.
     */
    public String getLeftName() {
        return leftName;
    }

    /**
     * Sets the leftName option for the left label or the central text at the absolute
     * coordinates specified.
     * @param s the leftName option for the left label or the central text at the absolute
     * coordinates specified.
     */
    public void setLeftName(String s) {
        leftName = s;
    }

    /**
     * Returns the rightName option for the right label (at the absolute coordinates specified).
     * @return the rightName option for the right label (at the absolute coordinates specified).
     */
    public String getRightName() {
        return rightName;
    }

    /**
     * Sets the rightName option for the right label (at the absolute coordinates specified).
     * @param s the rightName option for the right label.
     */
    public void setRightName(String s) {
        rightName = s;
    }

    /**
     * Returns true if leftName or rightName is not null, otherwise returns false.
     */
    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    /**
     * Returns the label center.
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    /**
     * Sets the label center.
     * @param k the new label center.
     */
    public void setLabelCenter(int k) {
        labelCenter = k;
    }



    protected void setFromSgroupCopy(SgroupAtom sa) {
        super.set(sa);
        this.sgroup = sa.sgroup;
        this.leftName = sa.leftName;
        this.rightName = sa.rightName;
        this.labelCenter = sa.labelCenter;
    }

    /**
     * The edge index and the Sgroup's attach-atom list are kept parallel: each added edge records
     * one attach atom. An empty Sgroup skips the bookkeeping.
     */
    protected void add(CEdge edge) {

        if (sgroup.getAtomCount() == 0) {
            super.add(edge);
            return;
        }

        if (this.indexOf(edge) >= 0) {
            return; // just ignore duplicate edges
        }

        int n = getEdgeCount();
        MolAtom[] free = sgroup.getFreeLegalAttachAtoms();
        // No free attach point left: fall back to attach atoms not already bonded to either end of
        // the new edge.
        if (free.length == 0) {
            /* ok, all attachment points exhausted, but maybe there are
               unavailable attachment points bounded to the involved atoms. */
            MolAtom[] at = sgroup.getAttachAtoms();

            if (at.length != 0) {
                MolAtom[] tmp = new MolAtom[at.length];
                int nfree = 0;

                for (int i = 0; i < at.length; i++) {
                    MolAtom a = at[i];
                    if (!a.isBoundTo(edge.getNode1()) && !a.isBoundTo(edge.getNode2())) {
                        tmp[ nfree++ ] = a;
                    }
                }
                free = new MolAtom[nfree];
                System.arraycopy(tmp, 0, free, 0, nfree);
            }
        }
        if (free.length == 0) {
            throw new RuntimeException("Cannot add more than " + n +
                    " edges to " + this);
        }

        super.add(edge);
        // Attach bookkeeping only runs when super.add really added the edge.
        if (n != this.getEdgeCount()) {
            int atch;
            MolAtom a = (MolAtom) edge.getOtherNode(this);
            if (a instanceof SgroupAtom) {
                SgroupAtom sa2 = (SgroupAtom) a;
                SuperatomSgroup sg2 = sa2.getSgroup();
                atch = sa2.getAttach(edge);
                if (atch < 0) {
                    MolAtom[] free2 = sg2.getFreeLegalAttachAtoms();
                    // The other superatom has no record for this edge yet, so its first free
                    // attach point is used; this throws if it has none.
                    atch = free2[0].getAttach();
                }
            } else {
                atch = a.getAttach();
            }

            // Prefers an attach atom whose attach value differs from the partner's, else uses the
            // first.
            for (int i = 0; i < free.length; i++) {
                if (free[i].getAttach() != atch) {
                    sgroup.addAttachAtom(free[i]);
                    return;
                }
            }
            sgroup.addAttachAtom(free[0]);
        }
    }

    private int getAttach(CEdge edge) {
        int i = indexOf(edge);
        if (i >= 0) {
            MolAtom a = sgroup.attachAtoms[i];
            return a.getAttach();
        }
        return -1;
    }

    protected void removeEdge(int i) {
        super.removeEdge(i);
        // Removes the attach atom at the same index to keep the edge and attach lists parallel.
        sgroup.removeAttachAtom(i);
    }


    /**
     * Repoints each bond end at an attach atom to this superatom; bonds whose atom1 is not an
     * attach atom have atom2 replaced.
     */
    void bind(MolAtom[] attachAtoms, MolBond[] v) {
        for (int i = 0; i < v.length; i++) {
            MolBond b = v[i];
            MolAtom a1 = b.getAtom1();
            b.getAtom2();

            if (arrayIndexOf(a1, attachAtoms) >= 0) {
                setNode1(b, this);
            } else {
                setNode2(b, this);
            }
            super.add(b);
        }
    }


    /**
     * Reverse of bind: edge j goes back to attachAtoms[j], so the array must follow edge order and
     * be at least as long.
     */
    MolBond[] unbind(MolAtom[] attachAtoms) {
        MolBond[] v = new MolBond[this.getEdgeCount()];

        for (int j = 0; j < v.length; j++) {
            MolBond b = (MolBond) this.getEdge(j);
            MolAtom a1 = b.getAtom1();
            b.getAtom2();
            MolAtom a = attachAtoms[j];

            if (a1 == this) {
                setNode1(b, a);
            } else {
                setNode2(b, a);
            }
            v[j] = b;
        }
        return v;
    }

    protected static void setNode1(CEdge edge, CNode newnode) {
        CNode.setNode1(edge, newnode);
    }

    protected static void setNode2(CEdge edge, CNode newnode) {
        CNode.setNode2(edge, newnode);
    }

    protected void removeAllEdges() {
        super.removeAllEdges();
    }

    protected int countAllAtoms() {
        return sgroup.countAllAtoms();
    }



    private static int arrayIndexOf(MolAtom a, MolAtom[] attachAtoms) {
        for (int j = 0; j < attachAtoms.length; j++) {
            if (attachAtoms[j] == a) {
                return j;
            }
        }
        return -1;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);

        // Only the Sgroup is written here; the labels and labelCenter are transient and come back
        // as null and LABEL_DEFAULT.
        oos.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version (" +
                    version + ")");
        }

        sgroup = (SuperatomSgroup) ois.readObject();
    }
}
