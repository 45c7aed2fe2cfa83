/*
 * Runs the fragment cleaner on a molecule: ConformersDescriptor splits it into fragments, a
 * FuseBuilder builds each fragment with the given parameter sets, and the built conformers are
 * thinned by distance RMSD and stored in the descriptor. The first fragment that is not built OK
 * stops the loop. Only when every fragment is built are the fragments placed and their coordinates
 * written back into the original molecule, and the conformers stored there if they were asked for.
 * The result is whether all fragments were built.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.myList;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment cleaner: builds each fragment with FuseBuilder, trying the parameter sets in turn,
 * and keeps its conformers that differ by at least CleanArgs.OPT_FINALSTEP_MINRMSD (in their
 * distances), at most reported of them.
 */
public class FragClean {
    public static boolean startClean(Molecule orig, myList params, ProgressMonitor pm, boolean lookup,
            boolean conformers, int expected, int reported, boolean killflags, boolean writeFinals,
            String prefix) {
        ConformersDescriptor cd = new ConformersDescriptor(orig);
        SelectionMolecule[] frags = cd.getFrags();
        boolean allOK = true;
        for (int f = 0; f < frags.length && allOK; f++) {
            myMolecule mol = new myMolecule(frags[f], CleanArgs.getDebug());
            FuseBuilder b = new FuseBuilder(mol);
            int res = FuseBuilder.FAILED;
            // Parameter sets are tried in list order while the result is FAILED; CANCELLED also
            // ends the trials and then counts as a failure below, and an empty list leaves FAILED.
            for (int p = 0; p < params.size() && res == FuseBuilder.FAILED; p++) {
                res = b.makeCoords2(null, (FuseBuilder.CleanParams) params.get(p), null, pm, conformers);
            }
            if (res != FuseBuilder.OK) {
                allOK = false;
                break;
            }
            double[][][] c = b.getCoordinates();
            double[] e = b.getEnergies();
            List keep = new ArrayList();
            // Greedy thinning in build order, which makeCoords2 keeps by rising energy: a
            // conformer is kept only if its RMSD to each one kept so far is at least
            // OPT_FINALSTEP_MINRMSD, and reported below 1 means no cap. With the threshold 0.1, if
            // conformer 1 is 0.05 from conformer 0 and conformer 2 is 0.3 from it and 0.2 from
            // conformer 1, then 0 and 2 are kept.
            for (int k = 0; k < c.length && (reported < 1 || keep.size() < reported); k++) {
                boolean differs = true;
                for (int j = 0; j < keep.size() && differs; j++) {
                    differs = rmsd(c[((Integer) keep.get(j)).intValue()], c[k]) >= CleanArgs.OPT_FINALSTEP_MINRMSD;
                }
                if (differs) keep.add(Integer.valueOf(k));
            }
            // Coordinates and energies are taken by the same kept indices, so they stay paired.
            double[][][] kc = new double[keep.size()][][];
            double[] ke = new double[keep.size()];
            for (int j = 0; j < kc.length; j++) {
                kc[j] = c[((Integer) keep.get(j)).intValue()];
                ke[j] = e[((Integer) keep.get(j)).intValue()];
            }
            cd.storeResults(f, kc, ke);
            // One SDF file for each fragment, such as out.0.sdf for the first fragment with the
            // prefix "out".
            if (writeFinals) writeConformers(mol, kc, prefix + "." + f + ".sdf");
        }
        // The descriptor is invalidated whether or not all fragments were built.
        ConformersDescriptor.invalidate(orig);
        if (allOK) {
            cd.placeFragments();
            cd.writeCoordsBack(null, killflags, false);
            if (conformers) cd.storeInSourceStructure();
        }
        return allOK;
    }

    /** The root mean square difference of the interatomic distances of two conformers. */
    static double rmsd(double[][] a, double[][] b) {
        // All atom pairs i < j are compared by their distances, so rotating or moving either
        // conformer does not change the result; both need the same atoms in the same order. Two
        // atoms 1.0 apart in one and 1.2 apart in the other give 0.2.
        double s = 0;
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                double d = dist(a[i], a[j]) - dist(b[i], b[j]);
                s += d * d;
                n++;
            }
        }
        // Fewer than two atoms leave no pair and give 0.
        return n == 0 ? 0 : Math.sqrt(s / n);
    }

    private static double dist(double[] p, double[] q) {
        return Math.sqrt((p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2]));
    }

    private static void writeConformers(myMolecule mol, double[][][] c, String file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            for (int k = 0; k < c.length; k++) {
                // The conformer's coordinates become the molecule's before each export, so
                // afterwards mol.coord holds the last conformer written.
                mol.coord = c[k];
                out.write(myMolecule.constructMolecule(mol).toFormat("sdf").getBytes("UTF-8"));
            }
            out.close();
        } catch (IOException ex) {
            // A write failure is only reported on standard error; the clean goes on.
            System.err.println("Cannot write " + file + ": " + ex.getMessage());
        }
    }
}
