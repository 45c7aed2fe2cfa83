/*
 * Builds readable debug strings for int arrays, nested int arrays, lists and fragment
 * enumerations. Arrays and lists print as their size in parentheses, followed by their elements in
 * brackets, each element followed by a space.
 */
package beldetia.util;

import beldetia.drugdesign.fragment.FragmentDB;
import beldetia.drugdesign.fragment.FragmentEnumeration;
import beldetia.drugdesign.fragment.FragmentedMolecule;

import java.util.Iterator;
import java.util.List;

public class Dumper {

    public static String dumpIntArray(int[] array) {
        if (array == null)
            return "null";
        StringBuffer sb = new StringBuffer(100);
        dumpIntArrayToSb(array, sb);
        return sb.toString();
    }

    /**
     * Each row goes on its own indented line through the shared helper, so {{1,2},null} prints
     * "(2)[ ", then "    (2)[ 1 2 ]", then "    null" on separate lines, and finally "]".
     */
    public static String dumpIntIntArray(int[][] array) {
        if (array == null)
            return "null";
        StringBuffer sb = new StringBuffer(100);
        sb.append("(");
        sb.append(array.length);
        sb.append(")[ ");
        if (array.length != 0) {
        }
        for (int i=0; i<array.length; i++) {
            int[] ints = array[i];
            sb.append("\n    ");
            dumpIntArrayToSb(ints, sb);
        }
        sb.append("\n]");
        return sb.toString();
    }

    /**
     * Appends to the buffer rather than returning a string, so dumpIntIntArray can reuse it for
     * each row. For example, {3,5} appends "(2)[ 3 5 ]".
     */
    private static void dumpIntArrayToSb(int[] array, StringBuffer sb) {
        if (array == null) {
            sb.append("null");
        } else {
            sb.append("(");
            sb.append(array.length);
            sb.append(")[ ");
            for (int i=0; i<array.length; i++) {
                sb.append(array[i]);
                sb.append(" ");
            }
            sb.append(']');
        }
    }

    public static String dump(List list) {
        StringBuffer sb = new StringBuffer(100);
        sb.append("("+list.size()+")[");
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            sb.append(o.toString()+" ");
        }
        sb.append("]");
        return sb.toString();
    }


    /**
     * Drains the enumeration through nextMolecule(false), so it has no elements left afterwards.
     * Each molecule is written in cxsmiles format on its own line.
     */
    public static String dumpFragmentEnumeration(FragmentEnumeration enumeration, FragmentDB fragmentdb) {
        StringBuffer sb = new StringBuffer(300);
        sb.append("  FragmentEnumeration { ");
        while (enumeration.hasMoreElements()) {
            FragmentedMolecule m = enumeration.nextMolecule(false);
            sb.append("\n      " + m.toFormat("cxsmiles"));
        }
        sb.append("\n    }\n");
        return sb.toString();
    }
}
