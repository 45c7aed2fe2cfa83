/*
 * Parses SMARTS atom and bond expressions into node trees and turns them into text with tree,
 * checking operator precedence, primitives and parser error messages. It then imports whole SMARTS
 * through MolImporter and checks the atomic number, charge, atom list and query string that each
 * MolAtom receives.
 */
package beldetia.marvin.modules.smarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * The SMARTS atom and bond expression parsers, and SMARTS import through SmartsAtomQuerifier.
 */
public class SmartsAtomTreeParserTest {

    /** Writes a tree as Name(value)[children]. */
    static String tree(SimpleNode n, boolean bond) {
        // The node id indexes the parser's table of node names; the bond flag chooses the bond
        // parser's table.
        String s = (bond ? SmartsBondTreeParserTreeConstants.jjtNodeName : SmartsAtomTreeParserTreeConstants.jjtNodeName)[n.getId()]
                + (n.getValue() == null ? "" : "(" + n.getValue() + ")");
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            s += (i == 0 ? "[" : " ") + tree((SimpleNode) n.jjtGetChild(i), bond);
            // Each child must link back to this node as its parent.
            assertTrue(n.jjtGetChild(i).jjtGetParent() == n);
        }
        // Brackets are added only when the node has children, so leaves print as Name(value).
        return n.jjtGetNumChildren() > 0 ? s + "]" : s;
    }

    static String atom(String smarts) throws ParseException {
        return tree(new SmartsAtomTreeParser(new StringReader(smarts)).parseSmartsAtomExpression(), false);
    }

    @Test
    public void operatorPrecedence() throws Exception {
        // ',' binds tighter than ';', so the OR sits under the low-precedence AND.
        assertEquals("ANDLOW[OR[Atom(C) Atom(N)] NOT[Primitive(R)]]", atom("[C,N;!R]"));
        // '&' and juxtaposition bind tighter than ',', so each AND group sits under the OR.
        assertEquals("OR[ANDLOW[Atom(c) Primitive(H1)] ANDLOW[Atom(n) Primitive(H0)]]", atom("[c&H1,nH0]"));
        assertEquals("NOT[NOT[Atom(#7)]]", atom("[!!#7]"));
    }

    @Test
    public void primitives() throws Exception {
        // A leading number is the isotope (13), and the ":4" suffix becomes a separate AtomMap
        // node.
        assertEquals("ANDLOW[Primitive(13) Atom(C) Primitive(H3) Primitive(+2) AtomMap(4)]", atom("[13CH3+2:4]"));
        assertEquals("ANDLOW[Primitive(2) Atom(H)]", atom("[2H]"));
        // "--" stays a single charge primitive.
        assertEquals("ANDLOW[Atom(Cl) Primitive(--) Primitive(X1)]", atom("[Cl--X1]"));
        assertEquals("ANDLOW[Atom(C) TetraChiral(@@) Primitive(H)]", atom("[C@@H]"));
        assertEquals("ANDLOW[Atom(*) Primitive(R2) Primitive(r5) Primitive(D3) Primitive(v4) Primitive(a)]",
                atom("[*R2r5D3v4a]"));
        // A recursive SMARTS is one SubQuery node holding its raw text, nested $(O) included.
        assertEquals("ANDLOW[Atom(C) SubQuery(C(=O)[$(O)])]", atom("[C;$(C(=O)[$(O)])]"));
    }

    @Test
    public void bondExpression() throws Exception {
        SimpleNode n = new SmartsBondTreeParser(new StringReader("-,=;!@")).parseSmartsBondExpression();
        assertEquals("ANDLOW[OR[Primitive(-) Primitive(=)] NOT[Primitive(@)]]", tree(n, true));
        SimpleNode same = new SmartsBondTreeParser(new StringReader("-,=;!@")).parseSmartsBondExpression();
        // Two trees parsed from the same text compare equal.
        assertTrue(SimpleNode.compareSMARTSBondTrees(n, same));
    }

    @Test
    public void wrongSmartsGivesParserErrors() {
        // Each malformed expression must throw a ParseException whose message gives a column.
        for (String s : new String[] {"[C;]", "[$(CC]", "[C,,N]", "[#]", "[]"}) {
            try {
                atom(s);
                fail(s);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("column"));
            }
        }
        try {
            // An unknown letter may fail in the token manager or in the parser; either way the
            // message quotes it.
            atom("[CQ]");
            fail();
        } catch (TokenMgrError | ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"Q\""));
        }
    }

    static Molecule smarts(String s) throws Exception {
        // The "smarts" format makes the importer read the text as a query.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes()), "smarts");
        return mi.read();
    }

    @Test
    public void smartsImportSetsAtomQueries() throws Exception {
        Molecule m = smarts("[N;H2;+]C[#6;R]");
        MolAtom n = m.getAtom(0);
        assertEquals(7, n.getAtno());
        assertEquals(1, n.getCharge());
        assertEquals(6, m.getAtom(2).getAtno());
        // A query made only of atomic number and ring membership gives a carbon with no query
        // string.
        assertEquals(null, m.getAtom(2).getQuerystr());
        MolAtom list = smarts("[N,O;!R;$(C=O)]").getAtom(0);
        // The alternatives become an atom list of atomic numbers 7 and 8, and the rest stays as
        // the query string.
        assertEquals("[7, 8]", java.util.Arrays.toString(list.getList()));
        assertEquals("[!R$(C=O)]", list.getQuerystr());
    }

    @Test
    public void smartsImportReportsTheParserError() throws Exception {
        try {
            smarts("C[N;Q]");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error in smarts atom expression '[N;Q]'"));
        }
        try {
            // An invalid query string set directly on an atom throws IllegalArgumentException,
            // with the column in the message.
            new MolAtom(6).setQuerystr("[N;&R]");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing operand at column 4 of \"[N;&R]\""));
        }
    }
}
