package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * The diagnostics of the 3D clean (option diag): for each fragment of the molecule as given, its
 * size, whether it is spatial, and its Dreiding energy. The molecule is not changed.
 */
public class DiagModules {
    private final Molecule mol;
    private boolean lookup = true;

    public DiagModules(String[] opt, Molecule mol) {
        this.mol = mol;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public void invoke() {
        // The fragments and coordinates are taken as they are; nothing is cleaned first.
        SelectionMolecule[] frags = mol.findFrags();
        for (int f = 0; f < frags.length; f++) {
            myMolecule m = new myMolecule(frags[f], null);
            IntegerBuffer i1 = new IntegerBuffer(), i2 = new IntegerBuffer(), i3 = new IntegerBuffer(), i4 = new IntegerBuffer();
            // Only the returned flag decides the 3D label; the four buffers are not read
            // afterwards.
            boolean spatial = FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(m.coord, i1, i2, i3, i4);
            double e = new Opt3D.Dreiding(m, null).getEnergy();
            // Fragments are numbered from 1 here.
            System.err.println("Fragment " + (f + 1) + "/" + frags.length + ": " + m.a + " atoms, " + m.b
                    + " bonds, " + (spatial ? "3D" : "not 3D") + ", Dreiding energy " + e);
        }
    }
}
