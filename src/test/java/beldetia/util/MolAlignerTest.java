/*
 * Checks that MolAligner, given a pattern molecule and an atom map, moves a target molecule onto
 * the pattern. Molecules are built as 2D molfiles of carbon chains, so only the coordinates differ
 * between pattern and target.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MolAlignerTest {

    private static Molecule mol2D(double[][] xy) throws Exception {
        // Molfile header: a name line, a program line and an empty comment line before the counts
        // line.
        StringBuilder sb = new StringBuilder("\n  test    2D\n\n");
        // Counts line with n atoms and n-1 bonds, since the atoms form an unbranched chain.
        sb.append(String.format("%3d%3d  0  0  0  0            999 V2000\n", xy.length, xy.length - 1));
        for (double[] p : xy) {
            sb.append(String.format("%10.4f%10.4f%10.4f C   0  0  0  0  0  0  0  0  0  0  0  0\n", p[0], p[1], 0.0));
        }
        // Molfile atoms are numbered from 1, so bond i joins atom i to atom i+1.
        for (int i = 1; i < xy.length; i++) sb.append(String.format("%3d%3d  1  0  0  0  0\n", i, i + 1));
        return MolImporter.importMol(sb.append("M  END\n").toString());
    }

    @Test
    public void turnsTheTargetOntoThePattern() throws Exception {
        Molecule pattern = mol2D(new double[][] {{0, 0}, {1, 0}, {0, 2}, {3, 1}});
        // the pattern turned by 90 degrees and moved
        Molecule target = mol2D(new double[][] {{5, 5}, {5, 6}, {3, 5}, {4, 8}});
        MolAligner aligner = new MolAligner();
        aligner.setPatternMolecule(pattern);
        // The identity map pairs each target atom with the pattern atom of the same index.
        aligner.align(target, new int[] {0, 1, 2, 3});
        DPoint3 pc = pattern.calcCenter();
        DPoint3 tc = target.calcCenter();
        for (int i = 0; i < 4; i++) {
            MolAtom p = pattern.getAtom(i);
            MolAtom t = target.getAtom(i);
            // Only positions relative to each molecule's center are compared.
            assertEquals(p.getX() - pc.x, t.getX() - tc.x, 1e-6);
            assertEquals(p.getY() - pc.y, t.getY() - tc.y, 1e-6);
        }
    }

    @Test
    public void laysEachTargetOnThePatternAgain() throws Exception {
        Molecule pattern = mol2D(new double[][] {{0, 0}, {1, 0}, {0, 2}, {3, 1}});
        MolAligner aligner = new MolAligner();
        aligner.setPatternMolecule(pattern);
        // A first alignment with atom 0 unmapped and moved to (9,9); the second alignment must not
        // be thrown off by it.
        aligner.align(mol2D(new double[][] {{9, 9}, {1, 0}, {0, 2}, {3, 1}}), new int[] {-1, 1, 2, 3});
        Molecule target = mol2D(new double[][] {{5, 5}, {5, 6}, {3, 5}, {4, 8}});
        aligner.align(target, new int[] {0, 1, 2, 3});
        for (int i = 0; i < 4; i++) {
            // Here absolute coordinates are compared, so the target must land exactly on the
            // pattern.
            assertEquals(pattern.getAtom(i).getX(), target.getAtom(i).getX(), 1e-6);
            assertEquals(pattern.getAtom(i).getY(), target.getAtom(i).getY(), 1e-6);
        }
    }
}
