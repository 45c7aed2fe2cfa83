/*
 * Checks Dumper's text forms. An int array prints as its length in parentheses and then its
 * elements, and a null array prints as "null". Nested arrays print one per indented line, a list
 * prints in the same way, and a two-part molecule's FragmentEnumeration prints one fragment per
 * line.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;

import beldetia.drugdesign.fragment.FragmentDB;
import beldetia.drugdesign.fragment.FragmentEnumeration;
import beldetia.formats.MolImporter;

import java.util.Arrays;

import org.junit.Test;

public class DumperTest {

    @Test
    public void dumpsArraysListsAndFragments() throws Exception {
        assertEquals("(3)[ 3 1 4 ]", Dumper.dumpIntArray(new int[] {3, 1, 4}));
        assertEquals("null", Dumper.dumpIntArray(null));
        // The inner null entry prints as "null" on its own indented line.
        assertEquals("(2)[ \n    (1)[ 7 ]\n    null\n]", Dumper.dumpIntIntArray(new int[][] {{7}, null}));
        assertEquals("(2)[a 2 ]", Dumper.dump(Arrays.asList("a", 2)));
        FragmentEnumeration e = new FragmentEnumeration(MolImporter.importMol("CCO.[Na+]"));
        assertEquals("  FragmentEnumeration { \n      CCO\n      [Na+]\n    }\n",
                Dumper.dumpFragmentEnumeration(e, new FragmentDB()));
    }
}
