/*
 * Turns one SMARTS atom expression into query settings on a MolAtom, reached through callback,
 * which either switches compatibility mode (marvinCompMode) or parses the string. querify parses
 * the text into a SimpleNode tree, resets initValues, walks the tree through processNode and then
 * copies the collected values onto the atom in initialize, returning the tree rendered back as a
 * SMARTS atom. Each pass records values through recordInitialization, where the first value for a
 * property wins except that an 'any' atom or 'any' aromaticity can still be narrowed, and it marks
 * a node it has consumed by giving it id 3. The instance keeps initValues, the list arrays,
 * fullQueryString and the mode between calls, so each querify resets or overwrites them before use
 * and calls on one instance must not overlap.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.io.StringReader;
import java.util.Vector;

/**
 * A class for smarts import: interprets smarts atom expression strings
 * and sets the corresponding MolAtom objects' properties.
 */
public class SmartsAtomQuerifier implements SmartsAtomTreeParserTreeConstants, CallbackIface {

    /**
     * Element numbers for a LIST or NOTLIST atom: either the array built by processAtomList or a
     * 256-slot buffer filled by collectNotListAtoms. Only its first listArrayLength entries are
     * meaningful, and initialize passes both to the MolAtom.
     */
    private int[] listArray;
    private int listArrayLength;
    // determines the query aromaticity of the resulting atom list:
    // 1 - aromatic, 2 - aliphatic, 3 - any, 100 - hydrogen given by atomic number
    private int listAliphaticFlagCandidate = -1;
    /**
     * Capacity of the negated-element buffer; once it holds 256 numbers, further negations are
     * neither stored nor marked.
     */
    private static final int MAX_NOTLISTARRAY_LENGTH = 256;
    
    // index values for array 'initValues'

    private int[] initValues;
    /**
     * Sentinel for a property not yet given; recordInitialization stores freely only into a slot
     * that still holds it.
     */
    private static final int UNDEF = -10000;
    /**
     * Size of initValues, one slot for each I_ index from 0 to 11.
     */
    private static final int INITIALIZEDLENGTH = 12;

    /**
     * Slot indices into initValues; I_ATOMSYMBOL holds an atomic number or one of MolAtom.ANY,
     * LIST, NOTLIST or HETERO, and I_A holds the aromaticity code described at
     * listAliphaticFlagCandidate.
     */
    private static final int I_ATOMSYMBOL = 0;
    private static final int I_CHARGE = 1;
    private static final int I_MAP = 2;
    private static final int I_MASS = 3;
    private static final int I_A = 4;
    private static final int I_HCAPITAL = 5;
    private static final int I_RCAPITAL = 6;
    private static final int I_RSMALL = 7;
    private static final int I_V = 8;
    private static final int I_X = 9;
    private static final int I_D = 10;
    private static final int I_HSMALL = 11;

    // if true, a lone "H" is interpreted as a hydrogen atom instead of a hydrogen count,
    // and "*" is recorded as any atom
    private boolean marvinCompMode = true;

    public boolean isMarvinCompMode() {
        return marvinCompMode;
    }

    /**
     * Also reachable through callback with the key setMarvinCompMode; the new mode applies from
     * the next querify call.
     */
    public void setMarvinCompMode(boolean marvinCompMode) {
        this.marvinCompMode = marvinCompMode;
    }

    /**
     * Interprets the smarts String; must be an atom expression.
     * Sets the corresponding fields of ma.
     * @param qs the String interpreted 
     * @param ma the MolAtom whose properties are set
     * @return the smarts atom string rebuilt from the processed tree
     * @exception ParseException when unable to parse the qs String
     */
    private String querify(MolAtom ma, String qs) throws ParseException {
        // A null expression yields null and leaves both the atom and the stored state untouched.
        if (qs == null) {
            return null;
        }

        StringReader sr = new StringReader(qs);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
        // Parsing happens before any state is reset, so a ParseException or TokenMgrError leaves
        // the previous call's values in place; callback turns both into a returned exception
        // object.
        SimpleNode node = parser.parseSmartsAtomExpression();
        fullQueryString = qs;
        // The slots must be reset first because recordInitialization keeps the first value it
        // sees; leftovers from an earlier atom would otherwise win.
        clearInitValues();
        processNode(node, ma);
        // Properties reach the atom only after the whole tree has been walked, so later passes can
        // still narrow an 'any' atom or aromaticity before anything is set.
        initialize(ma);
        return node.toSmartsAtom();
    }

    /**
     * Order matters: plain element symbols and lists are recorded first, so processAtomNotList,
     * the lone-H rule in processQuery and processCc, which all check whether an atom symbol is
     * set, act only when no element was given directly. OR branches are revisited after the plain
     * features, and processCc runs last for same-element OR lists that processAtomList rejected.
     */
    private void processNode(SimpleNode node, MolAtom ma) throws ParseException {
        processAtomSymbol(node, ma);
        processAtomNotList(node, ma);
        processQueryFeatures(node, ma);
        // handles a,A (any aromaticity) given directly in the query
        processAa(node, ma);
        processOrExpressions(node, ma);

        processCc(node, ma);
    }

    // handles OR lists of the same element, e.g. [C,c] or [#6,C]
    private void processCc(SimpleNode node, MolAtom ma) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return; // the atom type is already set
        }
        // Only id 1 nodes, walked child by child, and id 2 OR nodes are examined; any other node
        // is ignored.
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                    SimpleNode child = (SimpleNode) node.jjtGetChild(i);
                    processCc(child, ma);
                }
                break;
            case 2: // OR node
                // Example [C,c]: processAtomList rejects it because C is aliphatic and c aromatic,
                // but here both give 6, so the atom becomes carbon with aromaticity 3 (any).
                boolean isSameAtomType = true;
                int atomType = -1;
                boolean hadArom = false;
                boolean hadAliph = false;
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    SimpleNode child = (SimpleNode) node.jjtGetChild(i);
                    // A branch that is not a bare atom symbol, such as an id 1 conjunction, makes
                    // the whole OR ineligible.
                    if (child.getId() != 6) {
                        isSameAtomType = false;
                        break;
                    }
                    String value = child.getValue();
                    int childAtomType;
                    if ("*".equals(value)) {
                        childAtomType = MolAtom.ANY; // any atom
                    } else if (value.charAt(0) == '#') {
                        hadArom = true;
                        hadAliph = true;
                        childAtomType = Integer.parseInt(value.substring(1));
                    } else {
                        childAtomType = PeriodicSystem.getAtomicNumber(value);
                        if (Character.isUpperCase(value.charAt(0))) {
                            hadAliph = true;
                        } else if (Character.isLowerCase(value.charAt(0))) {
                            hadArom = true;
                        }
                    }

                    // -1 means no branch has been seen yet; the first branch's element becomes the
                    // reference that every later branch must match.
                    if (atomType == -1) {
                        atomType = childAtomType;
                    } else if (atomType != childAtomType) {
                        isSameAtomType = false;
                        break;
                    }
                }

                if (isSameAtomType) {
                    // The element is recorded even when the aromaticity cannot be, but only a
                    // successful aromaticity record marks the OR node as handled.
                    recordInitialization(I_ATOMSYMBOL, atomType);
                    boolean wasSet = false;
                    // Mixed cases give 3 (any), for example [#6,C] or [C,c]; all lowercase gives 1
                    // and all uppercase gives 2.
                    if (hadArom && hadAliph) {
                        wasSet = recordInitialization(I_A, 3);
                    } else if (hadArom) {
                        wasSet = recordInitialization(I_A, 1);
                    } else if (hadAliph) {
                        wasSet = recordInitialization(I_A, 2);
                    }
                    if (wasSet) {
                        node.setId(3);
                    }
                }
                break;
        } // end of switch (node.getId())
    }

    /**
     * Descends only through id 1 nodes, handing each OR node it reaches to processOrBacktrack.
     */
    private void processOrExpressions(SimpleNode node, MolAtom ma) throws ParseException {
        if (node.getId() == 1) {
            for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                SimpleNode child = (SimpleNode) node.jjtGetChild(i);
                processOrExpressions(child, ma);
            }
        } else if (node.getId() == 2) {
            processOrBacktrack(node, ma);
        }
    }

    private void processOrBacktrack(SimpleNode node, MolAtom ma) throws ParseException {
        // walks through every combination of one AND-grandchild per OR branch;
        // a combination is processed only if all its members are equal

        SimpleNode[] gCs = new SimpleNode[node.jjtGetNumChildren()];
        // gCi is the per-branch counter of an odometer, gCn its limit (the number of conjuncts in
        // that branch, or 1 when the branch is a single term), and gCs the current conjunct of
        // each branch, fetched with getANDGrandChild.
        int[] gCi = new int[gCs.length];
        int[] gCn = new int[gCi.length];
        for (int i = 0; i < gCs.length; ++i) {
            gCi[i] = 0;
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            if (child.getId() == 1) {
                gCn[i] = child.jjtGetNumChildren();
            } else {
                gCn[i] = 1;
            }
            gCs[i] = node.getANDGrandChild(i, 0);
        }
    	
        boolean overflow = false;
        while (!overflow) {
            boolean areAllEqual = true;
            // With a single branch this loop does nothing, so every conjunct of that branch is
            // processed.
            for (int i = 0; i < gCs.length - 1; ++i) {
                if (!gCs[i].equals(gCs[i + 1])) {
                    areAllEqual = false;
                    break;
                }
            }
            if (areAllEqual) {
                // A term that occurs in every branch holds whichever branch matches, so it is
                // processed like a plain feature; if that marks it as handled, the equal copies in
                // the other branches are marked as well.
                processNode(gCs[0], ma);
                if (gCs[0].getId() == 3) {
                    for (int i = 0; i < gCs.length; ++i) {
                        gCs[i].setId(3);
                    }
                }
            }
            // step
            int stepPos = gCs.length - 1;
            // The last branch advances fastest. Example with gCn {2, 1}: (0,0) is tested, then the
            // last counter reaches 1 and carries into the first, giving (1,0); the next carry
            // leaves stepPos at -1 and ends the loop after 2 combinations.
            ++gCi[stepPos];
            while (stepPos >= 0 && gCi[stepPos] == gCn[stepPos]) {
                gCi[stepPos] = 0;
                // A rolled-over branch is reset to its first conjunct before the carry moves to
                // the branch on its left.
                gCs[stepPos] = node.getANDGrandChild(stepPos, 0);
                --stepPos;
                if (stepPos >= 0) {
                    ++gCi[stepPos];
                }
            }
            overflow = (stepPos == -1);
            if (!overflow) {
                // Only the branch that stopped the carry needs its conjunct refreshed; branches to
                // its right were already reset inside the loop.
                gCs[stepPos] = node.getANDGrandChild(stepPos, gCi[stepPos]);
            }
        }
    }

    // case: negated atoms, e.g. [!#6;!#7]
    private void processAtomNotList(SimpleNode node, MolAtom ma) {
        // A directly given element or list takes precedence, so negations are then left as they
        // are.
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        // The length is reset on every call, but the buffer itself may still hold an older list.
        listArrayLength = 0;
        collectNotListAtoms(node);
        if (listArrayLength == 0) {
            return;
        }

        // Removes repeated numbers in place by shifting the tail left, for example {7, 7, 8}
        // becomes {7, 8}; j is stepped back so the element moved into position j is checked too.
        for (int i = 0; i < listArrayLength; i++) {
            for (int j = i + 1; j < listArrayLength; j++) {
                if (listArray[i] == listArray[j]) {
                    System.arraycopy(listArray, j + 1, listArray, j, listArrayLength - j - 1);
                    --listArrayLength;
                    --j;
                }
            }
        }
        // Exactly 'not hydrogen and not carbon', in either order as in [!#6;!#1], is stored as
        // HETERO; any other set becomes a NOTLIST whose elements initialize passes to the atom.
        if ((listArrayLength == 2) && 
            ((listArray[0] == 1 && listArray[1] == 6) || 
            (listArray[0] == 6 && listArray[1] == 1))) {
            recordInitialization(I_ATOMSYMBOL, MolAtom.HETERO);
        } else {
            recordInitialization(I_ATOMSYMBOL, MolAtom.NOTLIST);
        }
    }

    private void collectNotListAtoms(SimpleNode node) {
        // Guards each recursive step as well as the entry call.
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }

        if (node.getId() == 4) { // NOT node
            SimpleNode child = (SimpleNode) node.jjtGetChild(0);
            if (child.getId() == 6) {
                String qAtom = child.getValue();
                // Only negated atomic numbers are collected; a negated symbol such as !C stays in
                // the tree unmarked, and so does any negation past the buffer capacity.
                if (qAtom.charAt(0) == '#' && listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                    int qAtomNo = Integer.parseInt(qAtom.substring(1));
                    // Marked as handled before the value is stored, since the atom's not-list now
                    // carries it.
                    node.setId(3);
                    // A shorter array here can only come from processAtomList, so it is replaced
                    // by a full-size buffer rather than written past its end.
                    if (listArray == null || listArray.length < MAX_NOTLISTARRAY_LENGTH) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength++] = qAtomNo;
                }
            } else {	// "!H" is taken as a negated hydrogen atom
                // Only in compatibility mode, and only when the negated node is the feature H, is
                // it read as hydrogen (1), with the ambiguity warning printed.
                if (marvinCompMode && child.getId() == 5 && "H".equals(child.getValue()) && listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                    node.setId(3);
                    printHWarning();
                    if (listArray == null || listArray.length < MAX_NOTLISTARRAY_LENGTH) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength++] = 1;
                }
            }

        } else if (node.getId() == 1) {
            // Only id 1 nodes are descended, so negations under an OR are not collected.
            for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                collectNotListAtoms((SimpleNode) node.jjtGetChild(i));
            }
        }
    }

    // processes charge, mass, valence, no of H, ring queries, maps and recursive expressions
    private void processQueryFeatures(SimpleNode node, MolAtom ma) throws ParseException {
        // Descends only through id 1 nodes; features under an OR are left to processOrBacktrack.
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                    processQueryFeatures((SimpleNode) node.jjtGetChild(i), ma);
                }
                break;
            case 5:
                processQuery(node, ma);
                break;
            case 8:
                // getting to recursive queries.
                processRecursive(node, ma);
                break;
            case 9: // atom map
                // Map 0 is ignored, and a second map number is not recorded, so its node stays
                // unmarked.
                int map = Integer.parseInt(node.getValue());
                if (map > 0) {
                    if (recordInitialization(I_MAP, map)) {
                        node.setId(3);
                    }
                }
                break;
        }
    }

    /**
     * Convert the recursive expression to an atom expression
     * and process it recursively.
     */
    private void processRecursive(SimpleNode node, MolAtom ma) throws ParseException {
        // Only the first atom of the recursive expression is turned into a bracket atom and its
        // features are merged into this atom's values; the rest of the expression and the
        // recursive node itself stay untouched.
        String atomExpr = getFirstSmartsAtom(node.getValue());
        StringReader sr = new StringReader(atomExpr);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
        // A separate parser and tree are used, so nodes marked here do not change the outer tree
        // that querify renders.
        SimpleNode nodeRec = parser.parseSmartsAtomExpression();
        processNode(nodeRec, ma);
    }

    /**
     * Order matters because matching is by prefix: two-letter symbols must come before their
     * one-letter prefix, as Br before B and Cl before C.
     */
    private static String bracketlessSymbols[] = {"*", "Br", "br", "B", "b", "Cl", "cl", "C", "c", "N", "n", "O", "o", "P", "p", "S", "s", "F", "f", "I", "i"};
    /**
     * Query letters are tried only after no atom symbol matches, so an expression starting with H
     * gives [H].
     */
    private static String bracketlessQueries[] = {"a", "A", "r", "R", "H", "h"};

    /**
     * Returns the first atomic smarts unit in smartsExpr, skipping leading parentheses.
     * For example, if smartsExpr is N=C&R, returns [N].
     * If the expression starts with '[', the rest of it is returned from there.
     */
    private String getFirstSmartsAtom(String smartsExpr) {
        int start;
        // Counts leading '(' characters, for example 2 for ((Cl)C), which then yields [Cl].
        for (start = 0; start < smartsExpr.length() && smartsExpr.charAt(start) == '('; start++) {
            /* proceed in loop */ }
        String workBuffer;
        // When the string is only parentheses, nothing is stripped and the full string is
        // examined.
        if (start > 0 && start < smartsExpr.length()) {
            workBuffer = smartsExpr.substring(start);
        } else {
            workBuffer = smartsExpr;
        }

        // A bracket atom is returned from the bracket on, without trimming what follows it.
        if (workBuffer.startsWith("[")) {
            return workBuffer;
        }
        // Symbols are tried in table order; "Cl" is listed before "C", so it gives [Cl].
        for (int i = 0; i < bracketlessSymbols.length; i++) {
            if (workBuffer.startsWith(bracketlessSymbols[i])) {
                return "[" + bracketlessSymbols[i] + "]";
            }
        }
        for (int i = 0; i < bracketlessQueries.length; i++) {
            if (workBuffer.startsWith(bracketlessQueries[i])) {
                return "[" + bracketlessQueries[i] + "]";
            }
        }
        // With no known prefix the original string, leading parentheses included, is returned
        // unchanged.
        return smartsExpr;
    }

    /**
     * Sets the query features on query feature nodes.
     */
    private void processQuery(SimpleNode node, MolAtom ma) {
        // sign is changed only by the '-' case before it falls through to the charge handling.
        int sign = 1;
        String value = node.getValue();
        char label = value.charAt(0);
        switch (label) {
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '1':
            case '0':
                int qMass;
                // Example: the value 13 gives mass 13; the node is marked even when an earlier
                // mass already won.
                qMass = Integer.parseInt(node.getValue());
                recordInitialization(I_MASS, qMass);
                node.setId(3);
                break;
            case '-':
                sign = -1;     // falls through to '+'
            case '+':
                int qCharge;
                qCharge = sign;
                // Charge forms: a sign alone is +1 or -1, a sign followed by a number multiplies
                // it (-2 gives -2), and repeated signs count their length ('--' gives -2).
                if (node.getValue().length() != 1) {
                    if ("+-".indexOf(node.getValue().charAt(1)) == -1) {
                        qCharge *=
                                Integer.parseInt(node.getValue().substring(1));
                    } else {
                        qCharge *= node.getValue().length();
                    }

                }
                // A zero charge such as +0 is neither recorded nor marked.
                if (qCharge != 0) {
                    recordInitialization(I_CHARGE, qCharge);
                    node.setId(3);
                }
                break;
            case 'a':
                // A conflicting a or A leaves the earlier aromaticity in place, but the node is
                // still marked.
                recordInitialization(I_A, 1);
                node.setId(3);
                break;
            case 'A':
                recordInitialization(I_A, 2);
                node.setId(3);
                break;

            case 'H':
                // in Marvin compatibility mode a lone "H" means a hydrogen atom, not a hydrogen count
                if (marvinCompMode && "H".equals(value) && !isInitialized(I_ATOMSYMBOL)) {
                    // Because atom symbols are processed first, [CH] gives carbon with H count 1,
                    // while [H] alone becomes hydrogen.
                    recordInitialization(I_ATOMSYMBOL, 1);
                    node.setId(3);
                    printHWarning();
                    break;
                }
                int qHCount;
                // A bare H means count 1; H2 gives 2.
                if (node.getValue().length() == 1) {
                    qHCount = 1;
                } else {
                    qHCount = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_HCAPITAL, qHCount);
                node.setId(3);
                break;
            case 'r':	// ring size
                int qRSize;
                if (node.getValue().length() == 1) {
                    // A bare r is treated like a bare R, storing 256 in the R slot; rN stores the
                    // ring size N in the r slot.
                    recordInitialization(I_RCAPITAL, 256);
                } else {
                    qRSize = Integer.parseInt(node.getValue().substring(1));
                    recordInitialization(I_RSMALL, qRSize);
                }
                node.setId(3);
                break;
            case 'R':	// ring membership
                // R alone stores 256; RN stores N.
                if (node.getValue().length() == 1) {
                    recordInitialization(I_RCAPITAL, 256);
                } else {
                    int qRcount = Integer.parseInt(node.getValue().substring(1));
                    recordInitialization(I_RCAPITAL, qRcount);
                }
                node.setId(3);
                break;
            case 'v':	// total valence
                int qV;
                // v, X, D and h follow one pattern: the bare letter means 1 and a trailing number
                // gives the value, for example X3 gives 3.
                if (node.getValue().length() == 1) {
                    qV = 1;
                } else {
                    qV = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_V, qV);
                node.setId(3);
                break;
            case 'X':	// total connectivity
                int qX;
                if (node.getValue().length() == 1) {
                    qX = 1;
                } else {
                    qX = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_X, qX);
                node.setId(3);
                break;
            case 'D':	// degree of connectivity
                int qD;
                if (node.getValue().length() == 1) {
                    qD = 1;
                } else {
                    qD = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_D, qD);
                node.setId(3);
                break;
            case 'h':	// implicit Hydrogen
                int qHlow;
                if (node.getValue().length() == 1) {
                    qHlow = 1;
                } else {
                    qHlow = Integer.parseInt(node.getValue().substring(1));
                }
                recordInitialization(I_HSMALL, qHlow);
                node.setId(3);
                break;
        }
    }

    private void printHWarning() {
        // Printed to standard error with fullQueryString, so it quotes the whole expression even
        // when triggered from a recursive part.
        System.err.println("WARNING: smarts import: ambiguous meaning of \"H\" in " +
                fullQueryString + ". \n" +
                "\"H\" is now interpreted as Hydrogen atom, not total H count!" +
                "\nTo avoid this warning message, please use \"H1\" for hydrogen count and" +
                "\n\"#1\" for H atom. Or to force H count in this situation, " +
                "please use import option \"d\".");
    }

    /**
     * Walks id 1 nodes, handling each bare atom symbol and each OR node directly below them; it
     * does not look inside NOT nodes.
     */
    private void processAtomSymbol(SimpleNode node, MolAtom ma) {
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                    processAtomSymbol((SimpleNode) node.jjtGetChild(i), ma);
                }
                break;
            case 6:
                processAtomSymbolNode(node, ma);
                break;

            case 2:
                processAtomList(node, ma); // tries to collect a maximal OR-list
                break;

        }
    }

    private void processAtomSymbolNode(SimpleNode node, MolAtom ma) {
        String qAtom = node.getValue();
        if ("*".equals(qAtom)) { // atom wildcard
            // Outside compatibility mode * records nothing and its node is left unmarked.
            if (marvinCompMode && recordInitialization(I_ATOMSYMBOL, MolAtom.ANY)) {
                node.setId(3);
            }
            return;
        }
        int qAtomNo;
        int ar;
        if (qAtom.charAt(0) == '#') {
            qAtomNo = Integer.parseInt(qAtom.substring(1));
            ar = 3;		// given by atomic number: any aromaticity
        } else { // another element
            if (Character.isLowerCase(qAtom.charAt(0))) {
                ar = 1;
            } else {
                ar = 2;
            }
            qAtomNo = PeriodicSystem.getAtomicNumber(qAtom);
        }
        if (qAtomNo <= 0) { // improper atomic number
            return;
        }
        int set = 0;
        // A repeated identical element, as in [C&C], still counts here; aromaticity counts only
        // when the slot was free, held 3, or the new value is 3, so the second C stays unmarked.
        if (recordInitialization(I_ATOMSYMBOL, qAtomNo) || initValues[I_ATOMSYMBOL] == qAtomNo) {
            ++set;
        }
        if (recordInitialization(I_A, ar)) {
            ++set;
        }
        // The node is marked handled only when both element and aromaticity were taken from it.
        if (set == 2) {
            node.setId(3);
        }
        return;
    }

    /**
     * Returns whether anything was recorded; processAtomSymbol ignores the result.
     */
    private boolean processAtomList(SimpleNode node, MolAtom ma) {
        // null means the OR cannot be read as a list, leaving it to processOrBacktrack and
        // processCc.
        int list[] = getAtomList(node, ma);
        if (list == null) {
            return false;
        }
        int set = 0;
        if (list.length == 1) {
            // A list reduced to one element after removing repeats, such as [C,C], becomes a plain
            // element.
            if (recordInitialization(I_ATOMSYMBOL, list[0])) {
                ++set;
            }
        } else if (recordInitialization(I_ATOMSYMBOL, MolAtom.LIST)) {
            listArray = list;
            listArrayLength = list.length;
            ++set;
        }
        // listAliphaticFlagCandidate was left by getAtomList and may be 100 when every entry was
        // #1.
        if (recordInitialization(I_A, listAliphaticFlagCandidate)) {
            ++set;
        }
        if (set == 2) {
            node.setId(3);
        }
        return set > 0;
    }

    private int[] getAtomList(SimpleNode node, MolAtom ma) {
        // Builds the element numbers of an OR node while checking that all branches share one
        // aromaticity code; any branch it cannot express returns null and nothing is recorded.
        Vector atoms = null;
        int nextAliphaticFlag = -1;
        int nextAtom = -1;
        boolean needHWarning = false;
        // Reset per call; on a null return processAtomList does not read it.
        listAliphaticFlagCandidate = -1;
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            switch (child.getId()) {
                case 1: // only "#1" together with "a" or "A" is accepted
                    if (child.jjtGetNumChildren() != 2) {
                        return null;
                    }
                    SimpleNode gc1 = (SimpleNode) child.jjtGetChild(0);
                    SimpleNode gc2 = (SimpleNode) child.jjtGetChild(1);
                    // The pair may come in either order; it is swapped so gc1 is the symbol node.
                    if (gc1.getId() != 6) {
                        SimpleNode gct = gc1;
                        gc1 = gc2;
                        gc2 = gct;
                    }
                    // A conjunction branch is accepted only as #1 with a (code 1) or #1 with A
                    // (code 2); anything else rejects the whole list.
                    if (gc1.getId() == 6 && "#1".equals(gc1.getValue()) && gc2.getId() == 5) {
                        nextAtom = 1;
                        if ("a".equals(gc2.getValue())) {
                            nextAliphaticFlag = 1;
                            break;
                        }
                        if ("A".equals(gc2.getValue())) {
                            nextAliphaticFlag = 2;
                            break;
                        }
                        return null;
                    }
                    return null;
                case 6:
                    String qAtom = child.getValue();
                    if ("*".equals(qAtom)) { // atom wildcard
                        return null;
                    }
                    if (qAtom.charAt(0) == '#') {
                        // #1 gets code 100 so it can join a list of either aromaticity; other
                        // numbers get 3, which joins only other numbered atoms or #1.
                        if (qAtom.equals("#1")) {
                            nextAtom = 1;
                            nextAliphaticFlag = 100; // both aromatic or aliphatic allowed
                        } else {
                            nextAliphaticFlag = 3; // atoms specified by number are allowed any aromaticity
                            nextAtom = Integer.parseInt(qAtom.substring(1));
                        }
                    } else if (Character.isLowerCase(qAtom.charAt(0))) {
                        nextAliphaticFlag = 1;
                        nextAtom = PeriodicSystem.getAtomicNumber(qAtom);
                    } else {
                        nextAliphaticFlag = 2;
                        nextAtom = PeriodicSystem.getAtomicNumber(qAtom);
                    }
                    break;
                case 5: // hydrogen atoms can be merged into an atom list, like this: [N,C,H]
                    if ("H".equals(child.getValue()) && marvinCompMode) {
                        nextAtom = 1;
                        nextAliphaticFlag = 2; // not allow any aromaticity
                        needHWarning = true;
                    } else {
                        return null;
                    }
                    break;
                default:
                    return null;
            }	// switch (child.getId())
            // Merging examples: [#1,C] gives codes 100 and 2, so the list keeps the minimum 2;
            // [#1,c] is rejected because aromatic 1 cannot join 100; [C,c] is rejected because
            // neither code is 100.
            if (listAliphaticFlagCandidate == -1) {
                listAliphaticFlagCandidate = nextAliphaticFlag;
            } else if (listAliphaticFlagCandidate != nextAliphaticFlag) {
                // differing aromaticities are only merged when one of them is [#1]
                if (listAliphaticFlagCandidate == 100 || nextAliphaticFlag == 100) {
                    // [#1] cannot be merged with aromatic atoms
                    if (listAliphaticFlagCandidate == 1 || nextAliphaticFlag == 1) {
                        return null;
                    }
                    listAliphaticFlagCandidate = Math.min(listAliphaticFlagCandidate, nextAliphaticFlag);
                } else {
                    return null;
                }
            }
            if (atoms == null) {
                atoms = new Vector();
            }
            atoms.addElement(new Integer(nextAtom));
        }	// for i -- the children of this OR

        if (needHWarning) {
            printHWarning();
        }
        // Drops all but the last occurrence of each repeated number, stepping i back after a
        // removal; [C,N,C] ends as {7, 6}.
        for (int i = 0; i < atoms.size(); ++i) {
            Integer atomI = (Integer) atoms.elementAt(i);
            if (atoms.indexOf(atomI, i + 1) != -1) {
                atoms.removeElementAt(i);
                --i;
            }
        }
        if (atoms != null) {
            int array[] = new int[atoms.size()];
            for (int i = 0; i < atoms.size(); i++) {
                array[i] = ((Integer) atoms.elementAt(i)).intValue();
            }
            return array;
        }
        return null;
    }

    // case: [a,A] means any aromaticity
    private void processAa(SimpleNode node, MolAtom ma) {
        // Only an OR of exactly two feature nodes a and A, in either order, is recognised,
        // searched below id 1 nodes; it sets aromaticity 3, which later aromatic or aliphatic
        // values may still narrow.
        if (node.getId() == 2 && node.jjtGetNumChildren() == 2) {
            SimpleNode ch1 = (SimpleNode) node.jjtGetChild(0);
            SimpleNode ch2 = (SimpleNode) node.jjtGetChild(1);
            if (ch1.getId() == 5 && ch2.getId() == 5) {
                String value1 = ch1.getValue();
                String value2 = ch2.getValue();
                if (("a".equals(value1) && "A".equals(value2))
                        || ("a".equals(value2) && "A".equals(value1))) {
                    node.setId(3);
                    recordInitialization(I_A, 3);
                }
            }

        } else if (node.getId() == 1) {
            for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
                processAa((SimpleNode) node.jjtGetChild(i), ma);
            }
        }
    }

    /**
     * Kept only so printHWarning can quote the whole expression; querify sets it after parsing
     * succeeds.
     */
    private String fullQueryString = null;

    /**
     * Errors are returned, not thrown: a parse or token error becomes an IllegalArgumentException
     * object as the result, so callers must check what they get back. setMarvinCompMode expects a
     * Boolean argument; any other key is taken as the SMARTS text, with arg as the MolAtom to
     * fill.
     */
    public Object callback(String queryStr, Object arg) {
        if (queryStr.equals("setMarvinCompMode")) {
            Boolean boo = (Boolean) arg;
            setMarvinCompMode(boo.booleanValue());
            return null;
        } else {
            MolAtom ma = (MolAtom) arg;
            try {
                return querify(ma, queryStr);
            } catch (ParseException e) {
                return new IllegalArgumentException("Error in smarts atom expression '" + queryStr + "':\n" +
                        e.getMessage());
            } catch (TokenMgrError e) {
                return new IllegalArgumentException("Error in smarts atom expression '" + queryStr + "':\n" +
                        e.getMessage());
            }
        }
    }

    private void clearInitValues() {
        // A fresh array per call, with every slot set to UNDEF.
        initValues = new int[INITIALIZEDLENGTH];
        for (int i = 0; i < INITIALIZEDLENGTH; ++i) {
            initValues[i] = UNDEF;
        }
    }

    /**
     * Returns true when the property of 'queryValue' has already been set,
     * or when the query feature is not known.
     * @param queryValue the atom query feature to be imported
     * @return whether the property counts as already set
     */
    private boolean isInitialized(String queryValue) {
        int i = getInitIndex(queryValue);
        if (i != -1) {
            return isInitialized(i);
        } else {
            return true; // unknown features count as set, so they won't be imported
        }
    }

    private boolean isInitialized(int i) {
        if (i == I_A) { // aromaticity 3 (any) may still be refined
            return (initValues[i] != UNDEF && initValues[i] != 3);
        }
        return (initValues[i] != UNDEF);
    }

    /**
     * Stores the new value for the property at 'propertyIndex'.
     * @param propertyIndex index of the property in initValues
     * @param value the new value
     * @return whether the corresponding atom property of a MolAtom object should be set
     */
    private boolean recordInitialization(int propertyIndex, int value) {
        // First value wins: a free slot takes the value and reports true, and an occupied slot is
        // kept, with exceptions for aromaticity and the wildcard atom below. Example: mass 13 then
        // 14 keeps 13 and returns false for 14.
        if (initValues[propertyIndex] == UNDEF) {
            initValues[propertyIndex] = value;
            return true;
        }
        if (propertyIndex == I_A) {
            if (initValues[I_A] == 3) { // any aromaticity was specified
                initValues[I_A] = value;
                return true;
            }
            if (value == 3) {
                return true; // any aromaticity is compatible with the set value
            }
        } else if (propertyIndex == I_ATOMSYMBOL) {
            int oldValue = initValues[propertyIndex];

            // A wildcard gives way to a concrete element, so * then C keeps 6, but not to
            // hydrogen, LIST or NOTLIST; a later * is accepted unchanged over any value other than
            // those three, and every other clash returns false.
            if (oldValue == MolAtom.ANY && value != 1 && value != MolAtom.NOTLIST && value != MolAtom.LIST) { // "*" was set
                initValues[I_ATOMSYMBOL] = value;
                return true;
            } else if (value == MolAtom.ANY && oldValue != 1 && oldValue != MolAtom.NOTLIST && oldValue != MolAtom.LIST) { // "*" is compatible with the set atom
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the properties of ma from initValues.
     * @param ma the given MolAtom
     */
    private void initialize(MolAtom ma) {
        // ANY is never written, so a bare * leaves the atom's element as it was; HETERO is written
        // as the atom number without a list.
        int an = initValues[I_ATOMSYMBOL];
        if (an != UNDEF && an != MolAtom.ANY) {
            ma.setAtno(an);
            if (an == MolAtom.LIST || an == MolAtom.NOTLIST) {
                ma.setList(listArray, listArrayLength);
            }
        }
        // Mass, charge, valence and map use isInitialized, which for these slots is just a
        // not-UNDEF check.
        if (isInitialized(I_MASS)) {
            ma.setMassno(initValues[I_MASS]);
        }
        if (isInitialized(I_CHARGE)) {
            ma.setCharge(initValues[I_CHARGE]);
        }
        if (isInitialized(I_V)) {
            ma.setValenceProp(initValues[I_V]);
        }
        if (isInitialized(I_MAP)) {
            ma.setAtomMap(initValues[I_MAP]);
        }
        // Aromaticity is checked directly so that 3 (any) is written too, which isInitialized
        // would treat as unset.
        if (initValues[I_A] != UNDEF) {
            ma.setQueryAromaticity(initValues[I_A]);
        }
        setQProp(I_HCAPITAL, "H", ma);
        setQProp(I_HSMALL, "h", ma);
        setQProp(I_RCAPITAL, "R", ma);
        setQProp(I_RSMALL, "r", ma);
        setQProp(I_X, "X", ma);
        setQProp(I_D, "D", ma);
    }

    /**
     * Writes one numeric query property under its letter key, skipping slots still UNDEF.
     */
    private void setQProp(int index, String s, MolAtom ma) {
        if (initValues[index] != UNDEF) {
            ma.setQProp(s, initValues[index]);
        }
    }

    /**
     * Finds the initValues slot for a feature string by its first character, in line with
     * processQuery: any digit is mass, ':' is map, a bare r shares the R slot, and any other
     * character gives -1.
     */
    private int getInitIndex(String queryValue) {
        switch (queryValue.charAt(0)) {
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '1':
            case '0':
                return I_MASS;
            case 'a':
            case 'A':
                return I_A;
            case 'h':
                return I_HSMALL;
            case 'H':
                return I_HCAPITAL;
            case '+':
            case '-':
                return I_CHARGE;
            case ':':
                return I_MAP;
            case 'v':
                return I_V;
            case 'X':
                return I_X;
            case 'r':
                if (queryValue.length() == 1) {
                    return I_RCAPITAL;
                } else {
                    return I_RSMALL;
                }
            case 'R':
                return I_RCAPITAL;
            case 'D':
                return I_D;
        }	// switch (queryValue.charAt(0))
        return -1;
    }
}
