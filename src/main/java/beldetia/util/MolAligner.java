/*
 * Rigidly superimposes a target molecule onto a pattern molecule using matched atom pairs.
 * setPatternMolecule must run first: it stores the pattern coordinates and the dimension, and
 * align checks the target against that dimension. For each fragment of the target, align collects
 * pattern/target coordinate pairs through the index map and moves both sets to their centroids. It
 * then searches whole-degree rotations for the smallest sum of squared distances: one angle plus
 * an optional mirror in 2D, or three Euler angles refined from coarse to fine in 3D. The winning
 * rotation is applied to every atom of that fragment, which is then placed on the pattern
 * centroid.
 */
package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the pattern between calls and reuses fields as scratch state across the steps of each
 * align call; the sine and cosine tables are shared by all instances.
 */
public class MolAligner {

    /**
     * Pattern molecule for main, as MDL V2000 molfile text whose counts line gives 15 atoms and 16
     * bonds.
     */
    private static String molString1 =
            "\n" +
            "  Marvin  07150317193D\n" +
            "\n" +
            " 15 16  0  0  0  0            999 V2000\n" +
            "    2.7023    1.1108   -0.0536 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    3.5964    2.2009    0.1842 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    3.0684    3.5324    0.1814 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    1.6832    3.8144   -0.0519 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    0.7940    2.7209   -0.2895 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    1.3088    1.3771   -0.2807 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    0.4294    0.2286   -0.5537 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -0.5774   -0.1246    0.5686 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -1.3888   -1.3194    0.2860 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -3.3347   -2.3957   -0.8031 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -2.5505   -1.2251   -0.5578 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -1.0077   -2.5599    0.9019 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -1.7875   -3.7328    0.6587 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -2.9359   -3.6277   -0.1905 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    4.3199    4.7840    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "  1  2  1  0  0  0  0\n" +
            "  1  6  2  0  0  0  0\n" +
            "  2  3  2  0  0  0  0\n" +
            "  3  4  1  0  0  0  0\n" +
            "  4  5  2  0  0  0  0\n" +
            "  5  6  1  0  0  0  0\n" +
            "  6  7  1  0  0  0  0\n" +
            "  7  8  1  0  0  0  0\n" +
            "  8  9  1  0  0  0  0\n" +
            "  9 12  1  0  0  0  0\n" +
            " 11  9  2  0  0  0  0\n" +
            " 10 11  1  0  0  0  0\n" +
            " 10 14  2  0  0  0  0\n" +
            " 12 13  2  0  0  0  0\n" +
            " 13 14  1  0  0  0  0\n" +
            "  3 15  1  0  0  0  0\n" +
            "M  END\n";

    /**
     * Target molecule for main, in the same format and atom order as molString1; each row keeps
     * molString1's z value, so the two differ only in x and y.
     */
    private static String molString2 =
            "\n" +
            "  Marvin  07150317213D\n" +
            "\n" +
            " 15 16  0  0  0  0            999 V2000\n" +
            "   -1.8107    1.7512   -0.0536 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -3.2198    1.7963    0.1842 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -3.9541    0.5664    0.1814 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -3.3340   -0.7038   -0.0519 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -1.9251   -0.7429   -0.2895 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -1.1730    0.4839   -0.2807 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +// end benzene
            "    0.2735    0.4861   -0.5537 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    1.1669   -0.0972    0.5686 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    2.6087   -0.0129    0.2860 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    4.6476   -0.9005   -0.8031 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    3.2416   -0.9916   -0.5578 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    3.3604    1.0450    0.9019 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    4.7655    1.1410    0.6587 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "    5.3817    0.1662   -0.1905 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "   -5.7091    0.7966    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n" +
            "  1  2  1  0  0  0  0\n" +
            "  1  6  2  0  0  0  0\n" +
            "  2  3  2  0  0  0  0\n" +
            "  3  4  1  0  0  0  0\n" +
            "  4  5  2  0  0  0  0\n" +
            "  5  6  1  0  0  0  0\n" +
            "  6  7  1  0  0  0  0\n" +
            "  7  8  1  0  0  0  0\n" +
            "  8  9  1  0  0  0  0\n" +
            "  9 12  1  0  0  0  0\n" +
            " 11  9  2  0  0  0  0\n" +
            " 10 11  1  0  0  0  0\n" +
            " 10 14  2  0  0  0  0\n" +
            " 12 13  2  0  0  0  0\n" +
            " 13 14  1  0  0  0  0\n" +
            "  3 15  1  0  0  0  0\n" +
            "M  END\n";


    /**
     * Molecule whose atoms the current align call moves; rotateMol writes the new positions into
     * it.
     */
    private Molecule targetMol = null;
    /**
     * Pattern atom coordinates by pattern atom index, read by setPatternMolecule; align clones
     * rows before centering, so these stay unchanged between fragments and calls.
     */
    private double[][] patternCoordinates = null;
    /**
     * Centered pattern and target coordinates of the current fragment, paired by row: pCoord[i]
     * and tCoord[i] belong to the same matched atom pair.
     */
    private double[][] pCoord = null;
    private double[][] tCoord = null;
    /**
     * Zero until setPatternMolecule runs; align rejects any target whose dimension differs from
     * this value.
     */
    private int dimension = 0;
    /**
     * Centroids of the current fragment's matched atoms, taken before centering; rotateMol
     * subtracts targetCenter and adds patternCenter.
     */
    private double[] patternCenter = null;
    private double[] targetCenter = null;

    /**
     * Set by getBestAngle2D when a mirrored orientation scored strictly lower than every
     * unmirrored one, and read by align2D.
     */
    private boolean flipNeeded = false;

    // lookup tables for whole-degree angles
    private static double[] sin = null;
    private static double[] cos = null;

    static {
        // Index k holds the sine and cosine of k degrees for k from 0 to 359, so the searches
        // avoid calling Math.sin and Math.cos for every atom and angle.
        sin = new double[360];
        cos = new double[360];
        for (int x = 0; x < 360; x++) {
            sin[x] = Math.sin(x * Math.PI / 180d);
            cos[x] = Math.cos(x * Math.PI / 180d);
        }
    }

    /**
     * Fragment number of each target atom, indexed like the atoms; all zero unless the target is a
     * reaction.
     */
    private int[] fragIDs;
    /**
     * Number of fragments aligned separately; 1 for a non-reaction target.
     */
    private int fragmentNumber;

    /**
     * Sgroups of the given molecule are expanded before the coordinates are read. The coordinates
     * and dimension are stored before the check, so a rejected 0D molecule still replaces them and
     * leaves the dimension at 0.
     */
    public void setPatternMolecule(final Molecule mol) {
        mol.expandSgroups();
        patternCoordinates = getCoordinates(mol);
        dimension = mol.getDim();
        if (dimension == 0) {
            throw new IllegalArgumentException("Molecule must be in 2 or 3 dimension");
        }
    }

    /**
     * Precondition: indexes[x] is the target atom matched to pattern atom x, or negative for none,
     * and indexes is no longer than the pattern atom count. The target molecule is changed in
     * place.
     */
    public void align(final Molecule mol, final int[] indexes) throws IllegalArgumentException {
        targetMol = mol;
        if (targetMol.getDim() != dimension) {
            throw new IllegalArgumentException("Dimension of molecules mismatch");
        }

        // Fragment ids must be known before pairing, because each fragment gets its own rotation.
        identifyFragments(targetMol);
        // Each Sgroup's X state is saved and set to 1 before the coordinates are read. The saved
        // states are restored after all fragments have been moved.
        final int sgCount = targetMol.getSgroupCount();
        final int[] sgStates = new int[sgCount];
        for (int x = 0; x < sgCount; x++) {
            final Sgroup sg = targetMol.getSgroup(x);
            sgStates[x] = sg.getXState();
            sg.setXState(1);
        }
        // Read once for all fragments; this is a fresh array, so centering its rows below does not
        // move any atom.
        final double[][] targetCoordinates = getCoordinates(mol);

        // Each fragment is paired, centered, searched and moved on its own, overwriting the shared
        // search fields each time.
        for (int frag = 0; frag < fragmentNumber; frag++) {
            final ArrayList patternCoordintes = new ArrayList();
            final ArrayList targetCoordintes = new ArrayList();
            for (int x = 0; x < indexes.length; x++) {
                final int targetIndex = indexes[x];
                // Negative entries mark pattern atoms without a partner and are skipped.
                if (targetIndex < 0 || targetIndex == -2147483647) {
                    continue;
                }

                // Only pairs whose target atom lies in this fragment are used. A fragment with no
                // pairs gets zero centroids, and every sum ties at zero, so the angles stay 0 and
                // rotateMol leaves its atoms where they are.
                if (fragIDs[targetIndex] == frag) {
                    // The pattern row is cloned because centering works in place, and
                    // patternCoordinates must stay intact for later fragments and calls.
                    patternCoordintes.add(patternCoordinates[x].clone());
                    targetCoordintes.add(targetCoordinates[targetIndex]);
                }
            }

            // Both point sets are moved to their own centroid, so the search only has to find a
            // rotation about the origin. This changes the collected coordinate rows in place.
            patternCenter = centroid(patternCoordintes);
            // Both centroids are taken before the rows are centered, which is what rotateMol needs
            // to move the fragment from one centroid to the other.
            targetCenter = centroid(targetCoordintes);
            standardizeCoordinates(patternCoordintes);
            standardizeCoordinates(targetCoordintes);
            // Copies the list references into arrays for the distance loops; the coordinate rows
            // themselves are shared, not duplicated.
            createArrays(patternCoordintes, targetCoordintes);

            if (dimension == 2) {
                align2D(frag);
            } else { // 3D
                align3D(frag);
            }
        }

        for (int x = 0; x < sgCount; x++) {
            targetMol.getSgroup(x).setXState(sgStates[x]);
        }

        // Called only when a reaction target was split into more than one fragment.
        if (fragmentNumber > 1) {
            CleanUtil.arrangeComponents(targetMol);
        }
    }

    private void createArrays(final ArrayList patternCoordintes, final ArrayList targetCoordintes) {
        final int count = patternCoordintes.size();
        pCoord = new double[count][];
        tCoord = new double[count][];
        for (int x = 0; x < count; x++) {
            pCoord[x] = (double[]) patternCoordintes.get(x);
            tCoord[x] = (double[]) targetCoordintes.get(x);
        }
    }

    /**
     * Every atom starts in fragment 0 because a new int array is zero-filled. Only a reaction
     * target is split, and then each fragment's position in the findFrags result becomes the id of
     * its atoms.
     */
    private void identifyFragments(final Molecule targetMol) {
        fragmentNumber = 1;
        fragIDs = new int[targetMol.getAtomCount()];

        if (!targetMol.isReaction()) {
            return;
        }

        final SelectionMolecule[] fragments = targetMol.findFrags();
        fragmentNumber = fragments.length;
        for (int x = 0; x < fragmentNumber; x++) {
            final SelectionMolecule fragment = fragments[x];
            final int atomCount = fragment.getAtomCount();
            for (int y = 0; y < atomCount; y++) {
                final MolAtom atom = fragment.getAtom(y);
                final int index = targetMol.indexOf(atom);
                fragIDs[index] = x;
            }
        }
    }

    /**
     * Aligns molecule using minimum distance of corresponding atoms.
     */
    private void align2D(final int fragID) {
        // An exhaustive scan from 0 to 359 in 1-degree steps, with and without mirroring, takes
        // 720 distance sums.
        final int angle = getBestAngle2D(0, 360, 1);
        // In 2D only the z rotation is used. rotateMol also negates z when flipping, but x and y
        // come out as scored because a z rotation never mixes z into them.
        rotateMol(0, 0, angle, flipNeeded, fragID);
    }

    /**
     * Aligns molecule using minimum distance of corresponding atoms.
     */
    private void align3D(final int fragID) {
        // Coarse-to-fine search: 18 values per angle in 20-degree steps (5832 triples), then 8 per
        // angle in 5-degree steps around the best, then 8 per angle in 1-degree steps. Upper
        // bounds are exclusive, so a coarse best alpha of 40 gives 20, 25 … 55 in the second pass.
        // A second-pass best of 55 then gives 51 … 58 in the third.
        int[] angle = getBestAngle3D(0, 360, 0, 360, 0, 360, 20);
        angle = getBestAngle3D(angle[0] - 20, angle[0] + 20, angle[1] - 20, angle[1] + 20, angle[2] - 20, angle[2] + 20, 5);
        angle = getBestAngle3D(angle[0] - 4, angle[0] + 4, angle[1] - 4, angle[1] + 4, angle[2] - 4, angle[2] + 4, 1);
        // No mirroring is tried in 3D, so the flip argument is always false here.
        rotateMol(angle[0], angle[1], angle[2], false, fragID);
    }

    private double sin(int i) {
        // Refinement windows can go below zero; for example 0 - 20 = -20 wraps to 340 so it can
        // index the table.
        while (i < 0) {
            i += 360;
        }
        while (i > 360) {
            i -= 360;
        }
        return sin[i];
    }

    private double cos(int i) {
        while (i < 0) {
            i += 360;
        }
        while (i > 360) {
            i -= 360;
        }
        return cos[i];
    }

    /**
     * Uses the same rotation order as calcDistanceSum3D: x by alpha, then y by beta, then z by
     * gamma. The rotation is applied to every atom of the fragment, not only the matched ones.
     */
    private void rotateMol(final int alpha, final int beta, final int gamma, final boolean flipNeeded, final int fragID) {
        final int atomCount = targetMol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            if (fragIDs[i] != fragID) {
                continue;
            }
            final MolAtom atom = targetMol.getAtom(i);
            // Coordinates are taken relative to the centroid of the matched target atoms, matching
            // the centered tCoord rows the search scored.
            double x = atom.getX() - targetCenter[0];
            double y = atom.getY() - targetCenter[1];
            double z = atom.getZ() - targetCenter[2];

            // The flip mirrors x and z through the matched centroid of this fragment only.
            if (flipNeeded) {
                x = -x;
                z = -z;
            }

            // rotate around x
            double nx = x;
            // With alpha 90, y = 1 and z = 0 give ny of about 0 and nz of 1, so the y axis turns
            // onto z.
            double ny = y * cos(alpha) - z * sin(alpha);
            double nz = y * sin(alpha) + z * cos(alpha);
            x = nx;
            y = ny;
            z = nz;

            // rotate around y
            nx = x * cos(beta) + z * sin(beta);
            ny = y;
            nz = -x * sin(beta) + z * cos(beta);
            x = nx;
            y = ny;
            z = nz;

            // rotate around z
            nx = x * cos(gamma) - y * sin(gamma);
            ny = x * sin(gamma) + y * cos(gamma);
            nz = z;

            x = nx;
            y = ny;
            z = nz;

            // Adding the pattern centroid puts the rotated matched atoms over their pattern
            // partners. For example, with zero angles and no flip, an atom at the target centroid
            // lands exactly on the pattern centroid.
            atom.setXYZ(x + patternCenter[0], y + patternCenter[1], z + patternCenter[2]);
        }
    }

    /**
     * Finds the two dimensional rotation angle (and whether a flip is needed)<br />
     * that gives the smallest distance sum of corresponding atoms.
     */
    private int getBestAngle2D(final int min, final int max, final int step) {
        // Mirrored angles replace the best only on a strictly smaller sum. On a tie, the
        // unmirrored result with the smallest angle wins.
        double minDistSum = Double.MAX_VALUE;
        int bestAngle = 0;

        // Reset on every call because the result is passed to align2D through this field.
        flipNeeded = false;

        for (int x = min; x < max; x += step) {
            final double dist = calcDistanceSum2D(x, false);
            if (dist < minDistSum) {
                minDistSum = dist;
                bestAngle = x;
            }
        }

        for (int x = min; x < max; x += step) {
            final double dist = calcDistanceSum2D(x, true);
            if (dist < minDistSum) {
                minDistSum = dist;
                bestAngle = x;
                flipNeeded = true;
            }
        }
        return bestAngle;
    }

    /**
     * Finds the three dimensional rotation angles alpha, beta and gamma<br />
     * that give the smallest distance sum; they are returned in one array.
     */
    private int[] getBestAngle3D(final int minA, final int maxA, final int minB, final int maxB, final int minG, final int maxG, final int step) {
        int bestA = 0;
        int bestB = 0;
        int bestG = 0;

        // The strict comparison keeps the first triple found on ties, in loop order of alpha, then
        // beta, then gamma.
        double minDistSum = Double.MAX_VALUE;

        for (int a = minA; a < maxA; a += step) {
            for (int b = minB; b < maxB; b += step) {
                for (int g = minG; g < maxG; g += step) {
                    final double dist = calcDistanceSum3D(a, b, g);
                    if (dist < minDistSum) {
                        minDistSum = dist;
                        bestA = a;
                        bestB = b;
                        bestG = g;
                    }
                }
            }
        }
        return new int[]{bestA, bestB, bestG};
    }

    /**
     * Rotates each centered target row by the candidate angles and adds its squared distance to
     * its centered pattern partner; no square root is taken.
     */
    private double calcDistanceSum3D(final int alpha, final int beta, final int gamma) {
        double sum = 0d;
        for (int i = 0; i < pCoord.length; i++) {
            final double px = pCoord[i][0];
            final double py = pCoord[i][1];
            final double pz = pCoord[i][2];

            double x = tCoord[i][0];
            double y = tCoord[i][1];
            double z = tCoord[i][2];

            // rotate around x
            final double ny = y * cos(alpha) - z * sin(alpha);
            final double nz = y * sin(alpha) + z * cos(alpha);

            y = ny;
            z = nz;

            // rotate around y
            double nx = x * cos(beta) + z * sin(beta);
            z = -x * sin(beta) + z * cos(beta);

            x = nx;

            // rotate around z
            nx = x * cos(gamma) - y * sin(gamma);
            y = x * sin(gamma) + y * cos(gamma);
            x = nx;

            final double dx = x - px;
            final double dy = y - py;
            final double dz = z - pz;

            final double dist = dx * dx + dy * dy + dz * dz;
            sum += dist;
        }
        return sum;
    }

    /**
     * The 2D score mirrors x if asked, rotates about z and adds the squared x/y distances.
     * Example: target (1, 0) with pattern (0, 1) at alpha 90 rotates to about (0, 1) and adds
     * almost 0.
     */
    private double calcDistanceSum2D(final int alpha, final boolean flipX) {
        double sum = 0d;
        for (int i = 0; i < pCoord.length; i++) {
            final double px = pCoord[i][0];
            final double py = pCoord[i][1];

            double x = tCoord[i][0];
            double y = tCoord[i][1];

            // Mirroring comes before rotation, the same order rotateMol uses.
            if (flipX) {
                x *= -1d;
            }

            // rotate around z
            final double tx = x * cos(alpha) - y * sin(alpha);
            final double ty = x * sin(alpha) + y * cos(alpha);

            final double dx = tx - px;
            final double dy = ty - py;

            final double dist = dx * dx + dy * dy;
            sum += dist;
        }
        return sum;
    }

    /**
     * Returns a new three-element array per atom in atom order, so rows can be looked up by atom
     * index. For 2D molecules z is read too, and it takes part in the centering.
     */
    private static double[][] getCoordinates(final Molecule mol) {
        final int atomCount = mol.getAtomCount();
        double[][] coords = new double[atomCount][];
        int i = 0;
        for (int x = 0; x < atomCount; x++) {
            final MolAtom atom = mol.getAtom(x);
            coords[i] = new double[3];
            coords[i][0] = atom.getX();
            coords[i][1] = atom.getY();
            coords[i][2] = atom.getZ();
            i++;
        }

        if (i < atomCount) {
            final double[][] newCoords = new double[i][];
            System.arraycopy(coords, 0, newCoords, 0, i);
            coords = newCoords;
        }
        return coords;
    }

    /**
     * An empty list gives (0, 0, 0). Each coordinate is divided by count before it is added, so
     * points (0, 0, 0) and (2, 4, 6) give (1, 2, 3).
     */
    private static double[] centroid(final ArrayList coords) {
        final double[] c = new double[3];
        final int count = coords.size();
        for (int i = 0; i < count; i++) {
            final double[] coord = (double[]) coords.get(i);
            for (int k = 0; k < 3; k++) {
                c[k] += coord[k] / count;
            }
        }
        return c;
    }

    /**
     * Shifts each row in place by the mean, so the arrays shared through the list, and the
     * pCoord/tCoord rows built from them, end up centered.
     */
    private static void standardizeCoordinates(final ArrayList coords) {
        double xsum = 0d;
        double ysum = 0d;
        double zsum = 0d;
        final int count = coords.size();
        for (int i = 0; i < count; i++) {
            final double[] coord = (double[]) coords.get(i);
            final double x = coord[0];
            final double y = coord[1];
            final double z = coord[2];
            xsum += x;
            ysum += y;
            zsum += z;
        }


        final double ox = xsum / count;
        final double oy = ysum / count;
        final double oz = zsum / count;

        for (int j = 0; j < count; j++) {
            final double[] coord = (double[]) coords.get(j);
            coord[0] -= ox;
            coord[1] -= oy;
            coord[2] -= oz;
        }
    }

    /**
     * Prints each row on standard error as its index followed by tab-separated values.
     */
    private static void printCoords(final double[][] coords) {
        for (int x = 0; x < coords.length; x++) {
            final double[] coord = coords[x];
            System.err.print(x + ":\t");
            for (int y = 0; y < coord.length; y++) {
                System.err.print(coord[y] + "\t");
            }
            System.err.println();
        }

    }

    /**
     * Writes the string to the named file, replacing its content; an IOException is printed and
     * not rethrown.
     */
    private static void toFile(final String s, final String fileName) {
        try {
            // Create file
            final FileWriter fw = new FileWriter(fileName);
            final BufferedWriter out = new BufferedWriter(fw);
            out.write(s);
            //Close the output stream
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    public static void main(final String[] args) throws Exception {
        // Both structures are parsed from the molfile text above.
        final Molecule pattern = MolImporter.importMol(molString1);
        final Molecule target = MolImporter.importMol(molString2);
        // Identity map: pattern atom x is matched to target atom x for all 15 atoms.
        final int[] indexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        final MolAligner ma = new MolAligner();
        ma.setPatternMolecule(pattern);

        // Each call reads the target's current coordinates, so after the first call the target
        // already sits on the pattern and later calls start from there.
        for (int x = 0; x < 30; x++) {
            ma.align(target, indexes);
        }


    }

}
