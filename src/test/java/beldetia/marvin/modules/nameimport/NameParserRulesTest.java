package beldetia.marvin.modules.nameimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The rules the name parser rests on: locant formats and ring names.
 */
public class NameParserRulesTest {

    @Test
    public void locantParsing() {
        assertTrue(PosNumConverter.isSimpleLocantFormat("1,2,4"));
        assertFalse(PosNumConverter.isSimpleLocantFormat("1,a"));
        assertArrayEquals(new int[] {1, 2, 4},
            PosNumConverter.convertToSimpNumFormat("1,2,4", new StringBuffer()).toArray());
        // primes number the parts: 2' is atom 2 of part 1
        assertArrayEquals(new int[] {1, 0, 2, 1},
            PosNumConverter.convertToCompNumFormat("1,2'", new StringBuffer()).toArray());
        assertTrue(PosNumConverter.isRingNumFormat("[2.2.1]"));
        assertFalse(PosNumConverter.isRingNumFormat("[2,2]"));
    }

    @Test
    public void ringNames() throws Exception {
        String[] names = {"cyclohexane", "methylcyclohexane", "cyclohexanol",
            "bicyclo[2.2.1]heptane"};
        int[][] atomsAndBonds = {{6, 6}, {7, 7}, {7, 7}, {7, 8}};
        for (int i = 0; i < names.length; i++) {
            Molecule mol = MoleculeConverter.convert(names[i]);
            assertEquals(names[i], atomsAndBonds[i][0], mol.getAtomCount());
            assertEquals(names[i], atomsAndBonds[i][1], mol.getBondCount());
        }
    }

    @Test
    public void multipliedSpiroKeepsItsJoint() throws Exception {
        // both copies are spiro[5.5]undecane (11 atoms), not 1,1'-bicyclohexyl (12)
        Molecule mol = MoleculeConverter.convert("di(spirobi(cyclohexane))methane");
        assertEquals(1 + 2 * 11, mol.getAtomCount());
    }

    @Test
    public void surplusLocantsLeaveCompoundLocantBond() throws Exception {
        StoreKeeper.init();
        // a part before brackets: "4'" sets up the ethyl bond, the unused 5 and 6 go before it
        SmiGraph graph = StoreKeeper.buildMolecule("4,5,6-4'-ethyl-1,1'-bicyclohexyl", false, false);
        assertEquals(4, graph.getEdge(graph.edgeCount() - 1).getConnectionPoint(0));
    }
}
