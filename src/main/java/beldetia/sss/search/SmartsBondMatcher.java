/*
 * Turns the SMARTS query string of each QueryBond into a parse tree, stored by bond slot in the
 * StructureSearch, notes which target data those trees need, and evaluates a tree against a target
 * bond. prepareSMARTSTrees has to run before analyseTrees and evaluateSmartsBondTree, because both
 * read s.smartsBondTrees. Evaluation walks AND, OR and NOT nodes down to primitive symbols. Each
 * primitive is checked against the target's bond type array or its ring classifier.
 */
package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsBondTreeParser;
import beldetia.marvin.modules.smarts.SmartsBondTreeParserTreeConstants;
import beldetia.struc.MolBond;
import beldetia.struc.QueryBond;

import java.io.StringReader;

/**
 * Parses the SMARTS expressions of query bonds and evaluates them on target bonds, in the way
 * SmartsAtomMatcher does for atoms. Trees are indexed by bond slot of the StructureSearch.
 */
class SmartsBondMatcher implements SmartsBondTreeParserTreeConstants {

    /** Parses the query string of each QueryBond of the search into s.smartsBondTrees. */
    static void prepareSMARTSTrees(StructureSearch s) throws ParseException {
        // Reset first, so a query with no bond query strings leaves the array null; analyseTrees
        // then returns at once.
        s.smartsBondTrees = null;
        int[][] btab = s.molecule.getBtab();
        for (int b = 0; b < s.btypLength; b++) {
            MolBond bond = getBond(s, btab, b);
            if (bond instanceof QueryBond && ((QueryBond) bond).getQuerystr() != null) {
                // Created only when the first query string is found, and sized to all bond slots,
                // so slots without a query string stay null.
                if (s.smartsBondTrees == null) {
                    s.smartsBondTrees = new SimpleNode[s.btypLength];
                }
                SmartsBondTreeParser parser =
                        new SmartsBondTreeParser(new StringReader(((QueryBond) bond).getQuerystr()));
                s.smartsBondTrees[b] = parser.parseSmartsBondExpression();
            }
        }
    }

    /** Returns the molecule bond of a bond slot, or null for a bond to an added hydrogen. */
    private static MolBond getBond(StructureSearch s, int[][] btab, int b) {
        // Bond slots hold search atom indices; atomIdxInAtomsArray maps them to molecule atoms,
        // with a negative value for an atom that has no molecule atom.
        int a1 = s.atomIdxInAtomsArray[s.bFrom[b]];
        int a2 = s.atomIdxInAtomsArray[s.bto[b]];
        if (a1 < 0 || a2 < 0) {
            return null;
        }
        // btab gives the bond index for an atom pair, or a negative value when the two atoms are
        // not bonded.
        int i = btab[a1][a2];
        return i < 0 ? null : s.molecule.getBond(i);
    }

    /** Tells which target data the bond trees need. */
    static void analyseTrees(StructureSearch s, InitializationIndicator ii) {
        if (s.smartsBondTrees == null) {
            return;
        }
        for (SimpleNode tree : s.smartsBondTrees) {
            if (tree != null) {
                // A single non-null tree is enough to mark the query as having properties.
                s.hasQueryProperty = true;
                collect(tree, s, ii);
            }
        }
    }

    private static void collect(SimpleNode node, StructureSearch s, InitializationIndicator ii) {
        // Only primitives need extra target data: '@' needs ring membership, ':' aromaticity, and
        // '/' or '\' double bond stereo. The other symbols read only the bond type.
        if (node.getId() == JJTPRIMITIVE) {
            char c = node.getValue().charAt(0);
            if (c == '@') {
                ii.isRingMembershipNeeded = true;
            } else if (c == ':') {
                ii.isAromaticityNeeded = true;
            } else if (c == '/' || c == '\\') {
                ii.isDoubleBondStereoNeeded = true;
            }
        }
        // Recursion reaches primitives nested at any depth under AND, OR and NOT nodes.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collect((SimpleNode) node.jjtGetChild(i), s, ii);
        }
    }

    /** Evaluates the tree of a query bond on a target bond. */
    static boolean evaluateSmartsBondTree(StructureSearch qs, SimpleNode node, int queryBond,
            StructureSearch ts, int targetBond) throws SearchException {
        switch (node.getId()) {
            // Stops at the first false child; a node with no children gives true.
            case JJTANDLOW:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    if (!evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(i), queryBond, ts, targetBond)) {
                        return false;
                    }
                }
                return true;
            // Stops at the first true child; a node with no children gives false.
            case JJTOR:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    if (evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(i), queryBond, ts, targetBond)) {
                        return true;
                    }
                }
                return false;
            case JJTNOT:
                // Only the first child is negated.
                return !evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(0), queryBond, ts, targetBond);
            case JJTPRIMITIVE:
                int type = ts.btyp[targetBond];
                switch (node.getValue().charAt(0)) {
                    case '-':
                    // Here '/' and '\' match any single bond; their direction is not checked in
                    // this evaluation.
                    case '/':
                    case '\\':
                        return type == MolBond.SINGLE;
                    case '=':
                        return type == MolBond.DOUBLE;
                    case '#':
                        return type == MolBond.TRIPLE;
                    case ':':
                        return type == MolBond.AROMATIC;
                    case '~':
                        return true;
                    case '@':
                        // Both ends must be molecule atoms, so a slot bond to an added hydrogen
                        // never counts as a ring bond.
                        int a1 = ts.atomIdxInAtomsArray[ts.bFrom[targetBond]];
                        int a2 = ts.atomIdxInAtomsArray[ts.bto[targetBond]];
                        return a1 >= 0 && a2 >= 0 && ts.targetRingClassifier.isRingBond(a1, a2);
                    // An unknown primitive symbol falls through to the exception below.
                    default:
                }
                // falls through to the error
            default:
                throw new SearchException("Invalid bond query tree node: " + node.toString(true));
        }
    }
}
