/*
 * Unit checks of two modelling helpers. One check covers the option syntax, where each command
 * letter is followed by its braced arguments and commas also separate commands. The other covers
 * findBigTetrahedron, which must reject a nearly flat set of four points and accept one that spans
 * space, reporting the chosen point indices in the passed buffers.
 */
package beldetia.marvin.modelling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.util.IntegerBuffer;

import org.junit.Test;

/** The option syntax of the 3D clean and its spatial check. */
public class ModellingTest {
    @Test
    public void optionsAreSplitIntoCommandsAndArguments() {
        // The braces after a letter become its arguments, so "c{0}{1}" gives three tokens, while
        // "E," stands alone.
        String[][] t = TextUtils.tokenizeOptions("S{fine}L{2}E,c{0}{1}", null);
        assertEquals(4, t.length);
        assertArrayEquals(new String[] {"S", "fine"}, t[0]);
        assertArrayEquals(new String[] {"L", "2"}, t[1]);
        assertArrayEquals(new String[] {"E"}, t[2]);
        assertArrayEquals(new String[] {"c", "0", "1"}, t[3]);
    }

    @Test
    public void onlySpatialPointsSpanATetrahedron() {
        IntegerBuffer a = new IntegerBuffer(), b = new IntegerBuffer(), c = new IntegerBuffer(), d = new IntegerBuffer();
        // The fourth point lies only 0.1 out of the plane of the others.
        double[][] flat = {{0, 0, 0}, {1.5, 0, 0}, {0, 1.5, 0}, {1.5, 1.5, 0.1}};
        assertFalse(FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(flat, a, b, c, d));
        double[][] tetra = {{0, 0, 0}, {1.5, 0, 0}, {0, 1.5, 0}, {0, 0, 1.5}};
        assertTrue(FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(tetra, a, b, c, d));
        // The fourth buffer receives index 3, the only point off the plane of the first three.
        assertEquals(3, d.i);
    }
}
