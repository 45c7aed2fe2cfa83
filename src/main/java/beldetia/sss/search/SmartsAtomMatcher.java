/*
 * Evaluates SMARTS atom expressions of query atoms against target atoms during a structure search.
 * prepareSMARTSTrees parses the query string of each non-excluded query atom into a SimpleNode
 * tree stored in smartsAtomTrees. analyseTrees walks those trees and raises flags on an
 * InitializationIndicator naming the target properties the expressions read.
 * evaluateSmartsAtomTree then walks a tree for one query/target atom pair, reading per-atom arrays
 * of the target StructureSearch. Recursive subqueries run as separate MolSearch searches whose
 * results are cached in the target search by subquery text; trees must be parsed before the other
 * two steps, since both read smartsAtomTrees.
 */
package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Holds only static helpers; all state lives in the StructureSearch objects passed in, and the
 * interfaces are implemented only so their constants can be used unqualified.
 */
class SmartsAtomMatcher
    implements SmartsAtomTreeParserTreeConstants, StereoConstants, SearchConstants {

    // recursively accept or reject an atom mapping
    static boolean isRecursiveMatching(StructureSearch targetSearch, int targetAtom, String subQuery)
            throws SearchException {
        // Stays true unless a cached result for this exact subquery string is found below.
        boolean isSearchNeeded = true;
        BitSet subQueryResult = null;
        // decide if isRecursiveMatching should do the search for subquery
        if (targetSearch.recursiveSmartsResults == null) {
            targetSearch.recursiveSmartsResults = new HashMap<>();
        } else {
            // Keys are the raw subquery text, so two atoms with identical subquery strings share
            // one search run.
            subQueryResult = (BitSet) targetSearch.recursiveSmartsResults.get(subQuery);
            if (subQueryResult != null) {
                isSearchNeeded = false;
            }
        }
        if (isSearchNeeded) {
            // do the search and put the result in targetSearch.recursiveSmartsResults
            MolSearch recursiveSearch = new MolSearch();
            // The subquery runs against the same target as the outer search, so the bits of its
            // result can be read by this target's atom indices below.
            recursiveSearch.setTarget(targetSearch.getTarget());
            MolHandler mh = null;
            mh = createMolHandlerFromSMARTS(subQuery);
            mh.aromatize(2);
            recursiveSearch.setQuery(mh.getMolecule());
            recursiveSearch.setOrderSensitiveSearch(true);
            recursiveSearch.setVerbose(targetSearch.verbose);

            // find and store matching atoms of the target
            subQueryResult = recursiveSearch.getMatchingAtoms(0);
            // Stored so later calls for other target atoms, or for the same subquery elsewhere in
            // the query, skip the search.
            targetSearch.recursiveSmartsResults.put(subQuery, subQueryResult);
        }
        // determine if the last atom of this result set is mapped onto the targetAtom
        if (-1 == targetSearch.atomIdxInAtomsArray[targetAtom]) {
            // get heavy neighbour
            int heavyNeighbour = targetSearch.bto[targetSearch.bondidx[targetAtom]];
            int atomCount = targetSearch.getTarget().getAtomCount();
            int origHeavyIdx = targetSearch.atomIdxInAtomsArray[heavyNeighbour];
            // For example, with 10 target atoms and a neighbour at atoms index 3, bit 13 is read.
            return subQueryResult.get(origHeavyIdx + atomCount);
        }
        return subQueryResult.get(targetSearch.atomIdxInAtomsArray[targetAtom]);

    }

    /**
     * Creates a MolHandler object containing the query SMARTS
     */
    private static MolHandler createMolHandlerFromSMARTS(String subQuery)
            throws SearchException {
        // String.getBytes uses the platform default charset.
        byte[] b = subQuery.getBytes();
        try {
            InputStream is = new ByteArrayInputStream(b);
            MolInputStream mis = new MolInputStream(is, "smarts");
            MolImporter mi = new MolImporter(mis);
            // The importer is put in query mode before reading.
            mi.setQueryMode(true);
            return new MolHandler(mi.read());
        } catch (MolFormatException ex) {
            throw new SearchException(ex.toString(), ex);
        } catch (IOException ex) {
            throw new SearchException(ex.toString(), ex);
        }
    }

    // parse query atom SMARTS atom expression
    static void prepareSMARTSTrees(StructureSearch s) throws ParseException {
        SmartsAtomTreeParser parser = null;
        // Scans every slot up to atomsLength; null atoms are skipped.
        for (int i = 0; i < s.atomsLength; i++) {
            if (null == s.atoms[i]) {
                continue;
            }
            String queryStr = s.atoms[i].getQuerystr();
            // Atoms without a query string, or excluded from the search, get no tree; their slot
            // stays null, which analyseTrees skips.
            if (null != queryStr && !s.isExcluded(i)) {
                // Created lazily, so the array stays null when no atom has a query string and
                // analyseTrees returns at once.
                if (null == s.smartsAtomTrees) {
                    s.smartsAtomTrees = new SimpleNode[s.atomsLength];
                }
                StringReader sr = new StringReader(queryStr);
                // A fresh parser is built per atom because each one is bound to its own reader.
                parser = new SmartsAtomTreeParser(sr);
                // A ParseException leaves the trees already parsed for earlier atoms in place.
                s.smartsAtomTrees[i] = parser.parseSmartsAtomExpression();
            }
        }
    }

    public static void analyseTrees(StructureSearch s, InitializationIndicator ii) {
        // No query atom carried an expression, so no property is needed and hasQueryProperty is
        // left as it was.
        if (null == s.smartsAtomTrees) {
            return;
        }
        for (int i = 0; i < s.atomsLength; i++) {
            if (null == s.smartsAtomTrees[i]) {
                continue;
            }
            collectInitializationIndicator(s.smartsAtomTrees[i], ii);
            // Set when at least one atom has a tree.
            s.hasQueryProperty = true;
        }
    }

    /**
     *  Harvests which indicator arrays are needed for a certain query.
     */
    private static void collectInitializationIndicator(SimpleNode node, InitializationIndicator ii) {
        // The switch sets flags for this node only; the loop at the end recurses into all
        // children, so nested nodes under AND, OR and NOT are covered.
        switch (node.getId()) {
            case JJTPRIMITIVE:
                // The first character of a primitive selects the target property it tests.
                switch (node.getValue().charAt(0)) {
                    case 'A':
                    case 'a':
                        ii.isAromaticityNeeded = true;
                        break;
                    case 'D':
                        ii.isExplicitConnectionsNeeded = true;
                        break;
                    case 'H':
                        ii.isHydrogenCountNeeded = true;
                        break;
                    case 'R':
                        // Bare R and R0 are evaluated only as ring membership, while R2 and the
                        // like compare ring counts, so they need different arrays.
                        if (node.getValue().length() == 1 || "R0".equals(node.getValue())) {
                            ii.isRingMembershipNeeded = true;
                        } else {
                            ii.isRingCountNeeded = true;
                        }
                        break;
                    case 'X':
                        ii.isConnectionNeeded = true;
                        break;
                    case 'r':
                        // Bare r only tests ring membership; r5 and the like compare smallest ring
                        // sizes.
                        if (node.getValue().length() == 1) {
                            ii.isRingMembershipNeeded = true;
                        } else {
                            ii.isRingSizeNeeded = true;
                        }
                        break;
                    case 'v':
                        ii.isValenceNeeded = true;
                        break;
                }
                break;
            case JJTATOM:
                char first = node.getValue().charAt(0);
                // Element symbols are checked against the aromatic array through their letter
                // case, while "#6" starts with '#' and needs no aromaticity.
                if (Character.isLowerCase(first) || Character.isUpperCase(first)) {
                    ii.isAromaticityNeeded = true;
                }
                // Explicit hydrogen atoms in the query require all hydrogens to be available in
                // the target.
                if (node.getValue().equals("#1") || node.getValue().equals("H")) {
                    ii.isAllHydrogensNeeded = true;
                }
                break;
            case JJTTETRACHIRAL:
                String value = node.getValue();
                // Chirality strings other than these four are accepted by evaluateSmartsAtomTree
                // without a check, hence the warning.
                if (!value.equals("@") && !value.equals("@@") &&
                        !value.equals("@?") && !value.equals("@@?")) {
                    System.err.println("Warning: unsupported chiral specification:" + node.getValue());
                    System.err.println("Will always be accepted.");
                }
                // Set for unsupported strings too.
                ii.isChiralityNeeded = true;
                break;
            case JJTSUBQUERY:
                String s = node.getValue();
                // A plain text search, so a subquery such as "$(C[H])" or "$(C[#1])" raises the
                // flag.
                if (s.indexOf("[H") != -1 || s.indexOf("#1") != -1) {
                    ii.isAllHydrogensNeeded = true;
                }
                break;
            case JJTATOMMAP:
                ii.isMapNeeded = true;
                break;
            default:
        }

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectInitializationIndicator((SimpleNode) node.jjtGetChild(i), ii);
        }
    }

    public static boolean evaluateSmartsAtomTree(StructureSearch qs, SimpleNode node, int queryAtom, StructureSearch ts, int targetAtom)
            throws SearchException {
        boolean value = false;
        // Only the charge primitives read sign.
        int sign = 1;// 1==+charge -1==-charge
        switch (node.getId()) {
            // AND returns on the first false child; a node with no children yields true.
            case JJTANDLOW:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(i), queryAtom, ts, targetAtom);
                    if (!value) {
                        return false;
                    }
                }
                return true;
            // OR returns on the first true child; a node with no children yields false.
            case JJTOR:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(i), queryAtom, ts, targetAtom);
                    if (value) {
                        return true;
                    }
                }
                return false;
            case JJTNOT:
                // A negated chirality passes while ts.depth is below ts.qryAtoms, because the
                // chirality case then also returns true and negating it would reject the atom
                // before the deferred check runs.
                if (ts.depth < ts.qryAtoms && ((SimpleNode) node.jjtGetChild(0)).getId() == JJTTETRACHIRAL) {
                    return true;
                }
                value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(0), queryAtom, ts, targetAtom);
                return !value;
            case JJTPRIMITIVE:
                switch (node.getValue().charAt(0)) {
                    case 'A':
                    case 'a':
                        // Lower case 'a' must meet aromatic value 1 and upper case 'A' value 2,
                        // the same mapping used for atom symbols below.
                        int qAromaticity = (node.getValue().charAt(0) == 'a' ? 1 : 2);
                        return (ts.aromatic[targetAtom] == qAromaticity);
                    case 'X':{
                            int qX;
                            // A bare X means 1; "X3" parses the digits after the letter to 3.
                            if (node.getValue().length() == 1) {
                                qX = 1;
                            } else {
                                qX = Integer.parseInt(node.getValue().substring(1));
                            }
                            return (qX == ts.connection[targetAtom]);
                        }
                    case 'R':
                        if (node.getValue().length() == 1) {
                            // Atoms without a slot in the atoms array are never ring atoms here.
                            int atomsIdx = ts.atomIdxInAtomsArray[targetAtom];
                            if (-1 == atomsIdx) {
                                return false;
                            }
                            return ts.targetRingClassifier.isRingAtom(atomsIdx);
                        }
                        // R0 is the opposite test, so atoms without a slot count as not in a ring.
                        if ("R0".equals(node.getValue())) {
                            int atomsIdx = ts.atomIdxInAtomsArray[targetAtom];
                            if (-1 == atomsIdx) {
                                return true;
                            }
                            return !ts.targetRingClassifier.isRingAtom(atomsIdx);
                        }
                        // "R2" parses to 2 and is compared with the target's ring count.
                        int qRcount = Integer.parseInt(node.getValue().substring(1));
                        return (ts.ringCount[targetAtom] == qRcount);
                    case 'r':
                        // Bare r is handled exactly like bare R.
                        if (node.getValue().length() == 1) {
                            // nr of smallest ring should not be checked
                            int atomsIdx = ts.atomIdxInAtomsArray[targetAtom];
                            if (atomsIdx < 0) {
                                return false;
                            }
                            return ts.targetRingClassifier.isRingAtom(atomsIdx);
                        } else {
                            // "r6" parses to 6 and is compared with the target's smallest ring
                            // size.
                            int qRSize = Integer.parseInt(node.getValue().substring(1));
                            return (ts.smallestRingSize[targetAtom] == qRSize);
                        }
                    case 'v':{
                            // option
                            int vo = ts.getOption(6);
                            // When search option 6 is 1, every valence is accepted.
                            if (vo == 1) {
                                return true;
                            }
                            int qV;
                            if (node.getValue().length() == 1) {
                                qV = 1;
                            } else {
                                qV = Integer.parseInt(node.getValue().substring(1));
                            }
                            return qV == ts.valence[targetAtom];
                        }
                    case 'D':{
                            int qD;
                            if (node.getValue().length() == 1) {
                                qD = 1;
                            } else {
                                qD = Integer.parseInt(node.getValue().substring(1));
                            }
                            // D is compared with the explicit edge count computed by the target
                            // search.
                            int edgeCount = ts.getExplicitEdgeCount(targetAtom);
                            return qD == edgeCount;
                        }
                    case '-':
                        // '-' sets the sign and falls through, so both charge signs share one
                        // parsing path.
                        sign = -1;// falls through to the charge check
                    case '+':{
                            int qCharge = sign;
                            // option
                            int co = ts.getOption(5);
                            // When search option 5 is 2, every charge is accepted.
                            if (co == 2) {
                                return true;
                            }
                            // A lone sign means a charge of one.
                            if (node.getValue().length() == 1) {
                                // +/-
                                qCharge = sign;
                            } else {
                                // +2/-2 etc.
                                if ("+-".indexOf(node.getValue().charAt(1)) != -1) {
                                    //  +++/---
                                    qCharge = sign * node.getValue().length();
                                } else {
                                    // Repeated signs count by length, "---" giving -3, while
                                    // digits give the magnitude, "+2" giving 2.
                                    qCharge = sign * Integer.parseInt(node.getValue().substring(1));
                                }
                            }
                            return (qCharge == ts.acharge[targetAtom]);
                        }
                    case 'H':{
                            int qHCount;
                            // H is compared with the target's hcount array, while h below reads
                            // the implicit hydrogen count of the target MolAtom.
                            if (node.getValue().length() == 1) {
                                qHCount = 1;
                            } else {
                                qHCount = Integer.parseInt(node.getValue().substring(1));
                            }
                            return (ts.hcount[targetAtom] == qHCount);
                        }
                    case 'h':{
                            int qHCount;
                            if (node.getValue().length() == 1) {
                                qHCount = 1;
                            } else {
                                qHCount = Integer.parseInt(node.getValue().substring(1));
                            }
                            MolAtom atom = ts.atoms[ts.atomIdxInAtomsArray[targetAtom]];
                            return (atom.getImplicitHcount() == qHCount);
                        }
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':{
                            // isotope, unless the isotope option says to ignore it
                            int io = ts.getOption(4);
                            if (io == 2) {
                                return true;
                            }
                            int qMass = Integer.parseInt(node.getValue());
                            if (ts.isotope[targetAtom] != qMass) {
                                return false;
                            }
                            // A match directly under NOT does not clear exactIsotopeFailed.
                            if (!negated(node)) {
                                ts.exactIsotopeFailed = false;
                            }
                            return true;
                        }
                    default:
                        throw new SearchException("Invalid query treenode value:\"" + node + "\"");
                }
            case JJTATOM:
                String qAtom = node.getValue();
                int qAtomNo = -1;
                if (qAtom.equals("*")) {
                    // standard atom
                    return !ts.isPlainH(targetAtom);
                }
                // "#7" parses to 7 with no aromaticity test; a symbol such as "c" must first agree
                // in case with the target's aromatic value.
                if (qAtom.charAt(0) == '#') {
                    // atomic number
                    qAtomNo = Integer.parseInt(qAtom.substring(1));
                } else {
                    // atom symbol
                    // convert atom aromaticity ID (MolAtom direct constants
                    // to the Targetaromatic direct constants
                    int qAromaticity = (Character.isLowerCase(qAtom.charAt(0)) ? 1 : 2);
                    if (ts.aromatic[targetAtom] != qAromaticity) {
                        return false;
                    }
                    qAtomNo = PeriodicSystem.getAtomicNumber(qAtom);
                }
                // Atomic number 0 is compared with a fixed matom value rather than an element
                // number.
                if (qAtomNo == 0) {
                    // atom query '#0' can be used for
                    // querying any pseudoatom ( R, R1, R2, A, Q, X, etc. )
                    return ts.matom[targetAtom] == 112;
                }
                if (ts.matom[targetAtom] != qAtomNo) {
                    return false;
                }
                // detailed isotope option: reject a target isotope depending on the isotope siblings
                if (ts.getOption(4) == 1
                        && hasNotIsotopeSibling(node)) {
                    if (ts.isotope[targetAtom] != 0) {
                        return false;
                    }
                }
                // Only the direct parent is checked for negation, as in the isotope primitive.
                if (!negated(node)) {
                    ts.exactIsotopeFailed = false;
                }
                return true;
            // Atom maps never restrict a match; they only set isMapNeeded during analysis.
            case JJTATOMMAP:
                return true;
            case JJTTETRACHIRAL:
                // The check is deferred until ts.depth reaches ts.qryAtoms: until then it passes
                // and the flag asks for a repeat.
                if (ts.depth < ts.qryAtoms) {
                    ts.needToRepeatChiralCheck = true; // the query is chiral!
                    return true;
                }
                // query parity
                int QParity = -1;
                // Maps each supported string to a parity code; @ and @@ get the two codes swapped
                // below for an odd neighbour order.
                String Qvalue = node.getValue();
                if (Qvalue.equals("@")) {
                    QParity = 32;
                } else if (Qvalue.equals("@@")) {
                    QParity = 16;
                } else if (Qvalue.equals("@?")) {
                    QParity = 96;
                } else if (Qvalue.equals("@@?")) {
                    QParity = 80;
                } else {
                    return true; // unknown QParity is treated as valid
                }
                // query handedness

                int[] n = new int[4];
                int i;
                MolAtom qMAtom = qs.atoms[qs.atomIdxInAtomsArray[queryAtom]];

                // Collects the target index of each query neighbour, with plain hydrogens (atomic
                // number 1, mass 0) given MAX_VALUE so they rank last.
                for (i = 0; i < qMAtom.getEdgeCount(); i++) {
                    MolAtom neighbourMolAtom = (MolAtom) qMAtom.getLigand(i);
                    boolean isPlainH = neighbourMolAtom.getAtno() == 1 && neighbourMolAtom.getMassno() == 0;
                    n[i] = (isPlainH) ? Integer.MAX_VALUE : qs.getTarget().indexOf(neighbourMolAtom);
                }
                // An atom with fewer than four neighbours is padded with MAX_VALUE, as if the
                // missing ones were plain hydrogens.
                if (i < 4) {
                    // missing neighbours count as plain H
                    for (; i < 4; i++) {
                        n[i] = Integer.MAX_VALUE;
                    }
                }
                int parityClass = MolAtom.paritySign(n[0], n[1], n[2], n[3]);

                // here the parities of MolSearch make sense
                if (parityClass == -1) {
                    if (QParity == 16) {
                        QParity = 32;
                    } else if (QParity == 32) {
                        QParity = 16;
                    }
                }

                // replace query parity info
                int QAtomStereo = Search.getAtomStereo(qs.atoms[qs.atomIdxInAtomsArray[queryAtom]], QParity);
                int oldQAtomStereo = qs.atomStereo[queryAtom];
                int oldQParity = qs.parity[queryAtom];

                // The query's stored stereo and parity are overwritten only for the comparison and
                // restored right after, so later target atoms see the original values.
                qs.atomStereo[queryAtom] = QAtomStereo;
                qs.parity[queryAtom] = QParity;

                boolean returnValue = ts.compareChiralities(queryAtom, targetAtom);

                qs.atomStereo[queryAtom] = oldQAtomStereo;
                qs.parity[queryAtom] = oldQParity;

                return returnValue;
            case JJTSUBQUERY:
                // The recursive search runs on the target search ts, whose cache is shared by all
                // query atoms.
                return isRecursiveMatching(ts, targetAtom, node.getValue());
            default:
                // A node kind not handled above is an error rather than a silent match.
                throw new SearchException("Invalid treenode type: " + node);
        }
    }

    // true if the parent node is a negation
    private static boolean negated(SimpleNode node) {
        // Only the immediate parent counts, so NOT placed higher in the tree is not seen.
        SimpleNode parent = (SimpleNode) node.jjtGetParent();
        return parent != null &&
                parent.getId() == JJTNOT;
    }

    // true unless the node is in an AND group that has an isotope primitive
    private static boolean hasNotIsotopeSibling(SimpleNode node) {
        SimpleNode parent = (SimpleNode) node.jjtGetParent();
        // Outside an AND group there are no siblings to inspect, so the result is true.
        if (parent == null || parent.getId() != JJTANDLOW) {
            return true;
        }
        int n = parent.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            SimpleNode sibling = (SimpleNode) parent.jjtGetChild(i);
            // Any sibling primitive whose value starts with a digit is an isotope mass and makes
            // the answer false; the atom node itself is never a primitive.
            if (sibling.getId() == JJTPRIMITIVE &&
                    Character.isDigit(sibling.getValue().charAt(0))) {
                return false;
            }
        }
        return true;
    }
}
