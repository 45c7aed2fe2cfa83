/*
 * Expands the first marked link-node atom of a molecule into one output molecule for each
 * repetition count. setMol calls init, which finds that atom and copies its minimum and maximum
 * repetitions into the counters. Each nextElement0 call then clones the molecule, inserts the link
 * part the current number of times and raises the counter until it passes the maximum.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Enumerates marked link nodes.
 */
public class LinkAtomEnumerator extends MolEnumerator implements StereoConstants {
    /**
     * Molecule being enumerated; it is never changed, because every output is built from a clone
     * of it.
     */
    protected Molecule mol = null;
    /**
     * Index of the enumerated link atom, or -1 when there is none, which keeps hasMoreElements0
     * false.
     */
    private int linkNode = -1;
    /**
     * Repetition count for the next molecule; it starts at the atom's minimum.
     */
    private int nextRepetitions;
    private int maxRepetitions;

    /**
     * Returns the index of the first atom that is both marked and a link node; a null molecule, or
     * one where no atom qualifies, gives -1.
     */
    private static int findLinkNode(Molecule molP) {
        if (molP == null) {
            return -1;
        }
        int linkNode = -1;
        
        for (int i = 0; i < molP.getAtomCount(); i++) {
            MolAtom ma = molP.getAtom(i);
            if (isMarkedAtom(ma) && ma.isLinkNode()) {
                linkNode = i;
                break;
            }
        }

        return linkNode;
    }

    public LinkAtomEnumerator() {
    }

    public LinkAtomEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMol(Molecule molP) {
        this.mol = molP;
        init();
    }

    @Override
    public boolean canEnumerate(Molecule molP) {
        int linkNodeInMolP = findLinkNode(molP);
        if (linkNodeInMolP == -1) {
            return false;
        } 
        return true;
    }
            

    @Override
    public Molecule getCommonSubstructure() {
        // Uses the minimum repetition count and passes commonOnly true to the insertion, whereas
        // generateOutMol passes false.
        return assembleMol(mol.getAtom(linkNode).getMinRepetitions(), true);
    }

    /**
     * Works on a clone so the stored molecule stays intact for later repetitions; the link atom is
     * looked up in the clone by the same index.
     */
    private Molecule assembleMol(int repetitions, boolean commonOnly) {
        Molecule outMol = (Molecule) mol.clone();
        MolAtom linkAtom = outMol.getAtom(linkNode);

        ExpansionUtil.insertLinkPart(outMol, linkAtom, repetitions, commonOnly);
        
        return outMol;
    }
    
    private static void restoreLinkData(MolAtom atom, MolBond[] bonds, int[] repetitions) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            if (bond == bonds[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if (bond == bonds[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            }
        }
        atom.setMinRepetitions(repetitions[0]);
        atom.setMaxRepetitions(repetitions[1]);
    }

    @Override
    public Object clone() {
        LinkAtomEnumerator lae = (LinkAtomEnumerator) super.clone();
        lae.mol = mol;
        lae.linkNode = linkNode;
        lae.nextRepetitions = nextRepetitions;
        lae.maxRepetitions = maxRepetitions;
        return lae;
    }

    private void init() {
        linkNode = findLinkNode(mol);
        // The counters are set only when a link node exists; otherwise they keep old values, but
        // linkNode -1 still stops the enumeration.
        if (linkNode != -1) {
            nextRepetitions = mol.getAtom(linkNode).getMinRepetitions();
            maxRepetitions = mol.getAtom(linkNode).getMaxRepetitions();
        }
    }

    @Override
    protected boolean hasMoreElements0() {
        // The bound is inclusive: minimum 1 and maximum 3 give three molecules, with 1, 2 and 3
        // repetitions.
        return linkNode != -1 &&
            nextRepetitions <= maxRepetitions;
    }

    @Override
    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            // The molecule is built before the increment, so the first call uses the minimum
            // count.
            Molecule mol1 = generateOutMol();
            nextRepetitions++;
            return mol1;
        }
        return null;
    }

    private Molecule generateOutMol() {
        return assembleMol(nextRepetitions, false);
    }
}
