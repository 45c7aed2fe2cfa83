package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads one SMILES or SMARTS line per molecule or reaction, with optional tab-separated fields
 * after the first space or tab. Parse state is kept in instance fields and reset on each call, so
 * an instance reads one string at a time.
 */
public class SmilesImport implements MolImportIface, CallbackIface, StereoConstants {

    /**
     * true if SMARTS import was requested by the input format or by the 's' option
     */
    private boolean smartsImport = false;
    /* querySmarts is set true, if smarts entity is read. this can differ from smartsImport because
     * in SMILES imports atoms still can be smarts atoms. e.g. [NX3]
     */
    private boolean querySmarts = false;
    /**
     * Values of the low two bits of atomFlags (AROM_MASK); readSmartsAtom returns the same codes.
     */
    private static final int QAROMATIC = 1;
    private static final int QALIPHATIC = 2;
    private static final int QAROMALIPH = 3;
    /**
     * Atomic number used for 'A', 'a', '*', '#' and atoms that carry only properties.
     */
    private static final int ANYATOM = 112;
    private static final int CHIRALITY_TETRAHEDRAL = 1;
    private static final int CHIRALITY_ALLENELIKE = 2;
    private static final int CHIRALITY_SQUAREPLANAR = 3;
    private static final int CHIRALITY_TRIGONALBIPYRAMIDAL = 4;
    private static final int CHIRALITY_OCTAHEDRAL = 5;
    /**
     * Indexed by ASCII character; 0 means no one-letter element.
     */
    private static final int[] ATNO_ARRAY = new int[128]; // -> atno value
    /**
     * Index = first letter - 'A' + (second letter - 'a') * 26, e.g. "Na" gives 13 + 0 = 13.
     */
    private static final int ATNO_ARRAY2_SIZE = 1508;
    private static final int[] ATNO_ARRAY2 = new int[ATNO_ARRAY2_SIZE]; // -> atno value
    /**
     * -1 marks characters that are not bond symbols; '~' and '@' map to type 0.
     */
    private static final int[] BOND_TYPE_ARRAY = new int[128]; // -> bondtype value
    private static final int[] QUERY_PROPERTY_ARRAY = new int[128]; // -> queryproperty value
    private static final boolean[] IS_AROMATIC = new boolean[128];
    private static final boolean[] IS_QUERY_ONLY = new boolean[128];
    private static final boolean[] IS_OPERATOR = new boolean[128];
    private final int[] atomList = new int[256];
    // General constants and constant arrays
    // output state position--where we stand in parsing
    private static final int S_START = 0;
    private static final int S_SYMBOL = 1; // new atom is coming
    private static final int S_BOND = 2;// new bond is coming
    private static final int S_NUMBER = 3; // new ring opening is coming
    private static final int S_OPENSQUARE = 4;
    private static final int S_CLOSESQUARE = 5;
    private static final int S_BEGINBRANCH = 6;
    private static final int S_ENDBRANCH = 7;
    private static final int S_END = 8;
    // next input token
    private static final int T_SYMBOL = 0; // new atom is coming
    private static final int T_BOND = 1;// new bond is coming
    private static final int T_NUMBER = 2; // new ring opening is coming
    private static final int T_OPENSQUARE = 3;
    private static final int T_CLOSESQUARE = 4;
    private static final int T_BEGINBRANCH = 5;
    private static final int T_ENDBRANCH = 6;
    private static final int T_END = 7;
    /**
     * The state diagram is a state machine--a 2D array that tells the next
     * state based on the next input character.
     *
     * NEXTSTATES[next_character][current_state]--> next state
     *
     * next_state = -1, if the grammar is violated
     */
    private static final int[][] NEXTSTATES = new int[128][8];
    private static final int[] RING_NODE_INDEXES_INI = new int[100];
    /**
     * the input stream
     */
    private MolInputStream istream;
    /**
     * field properties to read from input lines
     */
    private String[] fieldNames;
    int fieldBeginIndex; // beginIndex of fields in the input line, 0 if there are no more fields
    private Vector fieldValues = new Vector();
    /**
     * indexes of molecule nodes for the ring openings
     */
    private int[] ringNodeIndexes = new int[100];
    /**
     * the bond types of ring openings--so we can remember them when reaching the
     * second ring-member atom
     */
    private int[] ringBonds = new int[100];
    /**
     * the bond query strings of ring openings--so we can remember them when
     * reaching the second ring-member atom
     */
    private String[] queryBondStrings = new String[100];
    /**
     * a non recursive implementation of branch nesting: we need to remember what
     * is the current atom when we open a new branch
     */
    private int[] branchStack = new int[1024];
    private int branchStackPointer = 0; // points to the first free cell
    private int atomCount; // number of atoms read so far
    /**
     * the index of most recent/current atom, based on where in nesting. If we
     * just opened a branch or ring, its index gets in here.
     */
    private int currentAtomIndex;
    private int currentBondType;
    /**
     * Kept at least one longer than the string for the '\n' end marker.
     */
    private char[] smilesBuffer = new char[1024];
    /**
     * the purpose is to collect smarts atom properties they should assure that
     * aromaticity is explicitly set for smarts atoms in [] bracket; and they
     * shouldn't be valence-checked
     */
    private static final int AROM_MASK = 3;
    boolean isSmartsAtom = false; // set while a bracketed atom is being added
    /**
     * Bit above the two aromaticity bits; marks atoms written in brackets.
     */
    private static final int SMARTSATOM_MASK = 4;

    /**
     * Contains flags. They are specially treated if smarts.
     *
     * Flags for aromaticity: "symbol in [] signals aromatic ring members;
     */
    private int[] atomFlags = new int[1024];
    /**
     * Bits set for the bonds that were explicitly written
     */
    private BitSet explicitBond;
    /**
     * ringBondIsExplicit[ringr] tells whether the ring bond in question was
     * really defined, or deduced The two half-bond flags are crossing here: the
     * molecule node at the ring opening did _not_ contain information about the
     * bond existence or type; that is carried by the other bond definition at
     * the bond's other end.
     */
    private boolean[] ringBondIsExplicit = new boolean[100];
    /**
     * Tells whether the current bond is a real bond definition or it is deduced
     * by default
     */
    private boolean currentBondIsExplicit = false;
    /**
     * Chirality flags:
     */
    /**
     * parityCheckAllowed is true if the SMILES string contains '@' chirality
     * marks.
     */
    private boolean parityCheckAllowed = false;
    private boolean stereo2CheckAllowed = false;
    private boolean doubleBondFixes = false;
    /**
     * true while the atom being read has a supported '@' chirality mark
     */
    private boolean thisAtomIsChiral;
    private boolean hasChiralAtom; // true if there is chirality in details
    /**
     * During the parsing these flags temporarily contain chirality information
     * (anticlockwise, a ? mark and H after the mark). At the end of atom name
     * they are written in chiralNeighbours[]
     */
    private int chiralFlags = 0;
    /**
     * When parsing a chiral center atom not all partner info is known When all
     * neighbour info is collected it is added to chiralNeighbours array it is
     * followed by the part_cnt parameter, and more, (in 1..4) of the neighbour
     * indexes as new neighbours pop up. If it equals the part_count then we can
     * do the chirality
     */
    private int nextChiralCenter = 0;
    /**
     * Rows are made by addChiEntry. Flags in slot 5: bit 1 '@@', 2 '?', 4 bracket H, CHI_READY
     * (8), and 0x10 for an H that follows the previous atom.
     */
    private int[][] chiralNeighbours;
    /**
     * flag to signal if all neighbours are given (see also
     * <code>chiralNeighbours[i][5]</code>).
     */
    private static int CHI_READY = 8;
    /**
     * Orientation-of-double-bond flags
     */
    private boolean lastBondIsDBSM;
    /**
     * Filled rows of doubleBondStereoModifiers. Flags in slot 2: 2 '/', 4 '?', 1 done, 8 waiting
     * on a ring number, 32 ring end, 64 ring connection, 128 ring double bond.
     */
    private int nextStereo2Modifier = 0;
    /**
     * one row DBSM[] means: {node_index1,node_index2,flags} So it is an
     * information for the double bond of the two neighbouring nodes first is the
     * neighbour near to the double bond--but the notion of the begin and end
     * node has not been set so the name 'neighbour'. The flag telling what kind
     * of stereo situation it is (UPUP or UPDOWN, etc.)
     */
    private int[][] doubleBondStereoModifiers;
    /**
     * Consumed and set to null once its bond is built.
     */
    private String queryBondString = null;
    /* the current bond has an up/down mark */
    private boolean possibleQueryBond = false;
    /**
     * reactionIndex2 >= 0, i.e. a second '>', sends readMol to the reaction reader.
     */
    int reactionIndex1, reactionIndex2, reactionIndex3;
    // positions of the first and second '>' in the input string
    // and the end of the SMILES part
    private int nextComponentLevel = 1; // value of the next '.' level in leading brackets
    private int componentLevel = 0; // component level of the atoms being read
    private boolean upDownInQuery = false;
    /**
     * Null unless the string contains '/' or '\'.
     */
    private int[] smilesBondIndex = null;
    private int bondPosition;
    private boolean daylightCompatibility = false;
    private CallbackIface SmaAtQuery = null;

    static {
        for (int i = 0; i < BOND_TYPE_ARRAY.length; i++) {
            BOND_TYPE_ARRAY[i] = -1;
        }
        for (int i = 0; i < RING_NODE_INDEXES_INI.length; i++) {
            RING_NODE_INDEXES_INI[i] = -1;
        }
        // element symbols: one-letter ones by the character, two-letter ones by the pair code
        for (int i = 1; i < 110; i++) {
            String s = MolAtom.symbolOf(i);
            if (s.length() == 1) {
                ATNO_ARRAY[s.charAt(0)] = i;
            } else {
                ATNO_ARRAY2[s.charAt(0) - 'A' + (s.charAt(1) - 'a') * 26] = i;
            }
        }
        // aromatic one-letter symbols
        ATNO_ARRAY['b'] = 5;
        IS_AROMATIC['b'] = true;
        ATNO_ARRAY['c'] = 6;
        IS_AROMATIC['c'] = true;
        ATNO_ARRAY['n'] = 7;
        IS_AROMATIC['n'] = true;
        ATNO_ARRAY['o'] = 8;
        IS_AROMATIC['o'] = true;
        ATNO_ARRAY['p'] = 15;
        IS_AROMATIC['p'] = true;
        ATNO_ARRAY['s'] = 16;
        IS_AROMATIC['s'] = true;
        // '#' outside brackets is a triple bond token; this entry lets "[#6]" enter the element
        // branch of readSmartsAtom.
        ATNO_ARRAY['#'] = ANYATOM;
        // aromatic two-letter symbols
        ATNO_ARRAY2['s' - 'A' + ('i' - 'a') * 26] = 14;
        ATNO_ARRAY2['a' - 'A' + ('s' - 'a') * 26] = 33;
        ATNO_ARRAY2['s' - 'A' + ('e' - 'a') * 26] = 34;
        ATNO_ARRAY2['t' - 'A' + ('e' - 'a') * 26] = 52;
        BOND_TYPE_ARRAY['-'] = 1;
        BOND_TYPE_ARRAY['='] = 2;
        BOND_TYPE_ARRAY['#'] = 3;
        BOND_TYPE_ARRAY[':'] = 4;
        BOND_TYPE_ARRAY['~'] = 0;
        BOND_TYPE_ARRAY['/'] = 1;
        BOND_TYPE_ARRAY['\\'] = 1;
        BOND_TYPE_ARRAY['@'] = 0;
        // Property codes start at 200 so that readSmartsAtom can tell them from atomic numbers;
        // 200 itself is the H count.
        QUERY_PROPERTY_ARRAY['v'] = 201;
        QUERY_PROPERTY_ARRAY['X'] = 202;
        QUERY_PROPERTY_ARRAY['D'] = 215;
        QUERY_PROPERTY_ARRAY['h'] = 214;
        QUERY_PROPERTY_ARRAY['R'] = 203;
        QUERY_PROPERTY_ARRAY['r'] = 204;
        QUERY_PROPERTY_ARRAY['A'] = 205;
        QUERY_PROPERTY_ARRAY['a'] = 206;
        // ':' is an operator so that inside brackets it introduces the atom map.
        IS_OPERATOR[';'] = true;
        IS_OPERATOR[','] = true;
        IS_OPERATOR['&'] = true;
        IS_OPERATOR[':'] = true;
        IS_QUERY_ONLY['!'] = true;
        IS_QUERY_ONLY[';'] = true;
        IS_QUERY_ONLY[','] = true;
        IS_QUERY_ONLY['&'] = true;
        IS_QUERY_ONLY['0'] = true;
        IS_QUERY_ONLY['1'] = true;
        IS_QUERY_ONLY['$'] = true;
        // rows: current state, columns: next token type
        int[][] next = {
            {1, -1, -1, 4, -1, -1, -1, 8},  // S_START
            {1, 2, 3, 4, -1, 6, 7, 8},      // S_SYMBOL
            {1, -1, 3, 4, -1, -1, -1, -1},  // S_BOND
            {1, 2, 3, 4, -1, 6, 7, 8},      // S_NUMBER
            {5, -1, -1, -1, 5, -1, -1, -1}, // S_OPENSQUARE
            {1, 2, 3, 4, -1, 6, 7, 8},      // S_CLOSESQUARE
            {1, 2, -1, 4, -1, 6, -1, -1},   // S_BEGINBRANCH
            {1, 2, 3, 4, -1, 6, 7, 8}       // S_ENDBRANCH
        };
        // Each ASCII character gets a token type, and its row copies the matching column of next.
        // Characters with no type give -1 in every state.
        for (int c = 0; c < 128; c++) {
            int token;
            // '.' and whitespace end a component or start the fields; '{' and the '\n' marker end
            // the parse.
            if (". \n\r\t{".indexOf(c) >= 0) {
                token = T_END;
            } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '*') {
                token = T_SYMBOL;
            } else if ("~-=#:/\\@!".indexOf(c) >= 0) {
                token = T_BOND;
            } else if (c >= '0' && c <= '9' || c == '%') {
                token = T_NUMBER;
            } else if (c == '[') {
                token = T_OPENSQUARE;
            } else if (c == ']') {
                token = T_CLOSESQUARE;
            } else if (c == '(') {
                token = T_BEGINBRANCH;
            } else if (c == ')') {
                token = T_ENDBRANCH;
            } else {
                token = -1;
            }
            for (int state = 0; state < 8; state++) {
                NEXTSTATES[c][state] = token < 0 ? -1 : next[state][token];
            }
        }
    }

    /**
     * Options: 'f' + name + ',' adds a field name ("fID,fName" gives ID and Name), 's' forces
     * SMARTS and 'd' sets Daylight compatibility. Any other character throws.
     */
    public void initMolImport(MolInputStream is,String opt) throws IOException{
        this.fieldNames=null;
        //for smarts or cxsmarts formats bypass automatic format check
        String fmt = is.getFormat();
        smartsImport = fmt.equals("smarts") || fmt.equals("cxsmarts");

        if(opt!=null && opt.length()!=0){
            //extra setting were specified
            Vector fields = new Vector();
            for(int i=0;i<opt.length();i++){
                char c = opt.charAt(i);
                if(c == 'f'){
                    i++;
                    int k = opt.indexOf(',',i);
                    if(k<0){
                        k=opt.length();
                    }
                    if(k>i){
                        String s=opt.substring(i,k);
                        fields.addElement(s);
                        i = k;
                    }
                }else if(c == 's'){
                    smartsImport = true;

                }else if(c == 'd'){
                    daylightCompatibility = true;
                }else{
                    throw new IllegalArgumentException(opt.substring(i) + ": "  +
                                                       "unknown SMILES import option");
                }
            }
            if(fields.size()!=0){
                this.fieldNames=new String[fields.size()];
                fields.copyInto(this.fieldNames);
            }
        }

        // A header line is recognised only when no names come from the options. Its first
        // tab-separated token is skipped and the rest become field names.
        String line = is.readLine();
        if(this.fieldNames==null && line != null &&
             (line.startsWith("SMILES") ||
              line.startsWith("#SMILES") ||
              line.startsWith("SMARTS") ||
              line.startsWith("#SMARTS") ||
              line.startsWith("#CxSMILES") ||
              line.startsWith("#CxSMARTS"))){
            //unless the field list is given in the options
            StringTokenizer st = new StringTokenizer(line,"\t");
            int n = st.countTokens() - 1;
            st.nextToken();
            if(this.fieldNames==null){
                fieldNames=new String[n];
                for(int i=0;i<n;i++){
                    fieldNames[i]=st.nextToken();
                }
            }
        } else {
            is.putBackLine();
        }
        this.istream = is;

    }

    /**
     * reads the next SMILES line of the input to a Molecule.
     *
     * @param mol
     * the Molecule to be built
     * @return true if reading went successfully
     */
    public boolean readMol(Molecule mol)
            throws IOException {
        // The start position is taken before any '#' comment lines are skipped; the end position
        // is set only after a successful read.
        long start = istream.getFilePointer(); // position of read start
        String l;
        do {
            l = istream.readLine();
            // skip comment lines
        } while (l != null && l.startsWith("#"));

        boolean r = readMol(l, mol);
        mol.setStartPosition(start);
        if (r) {
            mol.setEndPosition(istream.getFilePointer());
        }
        return r;

    }

    /**
     * Creates a new empty molecule to be read.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean isSkippingSupported() {
        return true;
    }

    /**
     * jumps to next input line.
     */
    public boolean skipMol() throws IOException {
        return istream.readLine() != null;
    }

    public boolean skipToNext() {
        return true;
    }

    /**
     * Reads a SMILES/SMARTS string (molecule or reaction) with its fields.
     *
     * @param mol
     * the Molecule to be built
     * @return true if reading went successfully
     */
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        querySmarts = smartsImport; /**
         * in mix-mode the flag will be set true, if at least one smarts feature
         * occurs
         */
        if (smiles == null) {
            return false;
        }
        // reinitialize the component levels
        componentLevel = 0;
        nextComponentLevel = 1;
        // The import mode comes from the format and options only; SMARTS features found during
        // parsing do not change it.
        mol.clearForImport(querySmarts ? "smarts" : "smiles");
        // possibly no reaction
        initReac(smiles);
        boolean ret = false;

        try {
            // initReac ran before this branch, so querySmarts already reflects operators anywhere
            // in the string; addAtom depends on that for its aromatic bond rule.
            if (reactionIndex2 >= 0) {
                ret = readReac(smiles, mol);
            } else {
                // initStereo must run before readMol0: it sizes the stereo records and allocates
                // explicitBond.
                initStereo(smiles);
                ret = readMol0(smiles, mol);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An index beyond a table or buffer, e.g. a non-ASCII character, ends the parse with a
            // message and ret left false.
            System.out.println(ex + " at string " + smiles);
        }

        // Fields are taken by position. Values beyond the given field names are dropped; without
        // names, field 0 also becomes the molecule name.
        if (fieldBeginIndex != 0) { // there are fields
            String[] fields = readFieldsAndExtStereo(fieldBeginIndex,
                    smiles, fieldValues, mol);
            if (fieldNames != null) {
                int max = fieldNames.length < fields.length ? fieldNames.length
                                                            : fields.length;
                for (int i = 0; i < max; i++) {
                    // a null value removes properties
                    mol.setProperty(fieldNames[i],
                                    fields[i] == "" ? null : fields[i]);
                }
            } else {
                for (int i = 0; i < fields.length; i++) {
                    if (i == 0 && mol instanceof Molecule) {
                        mol.setName(fields[i]);
                    }
                    mol.setProperty("field_" + i, fields[i]);
                }
            }
        }
        // The cx prefix applies when this is the CxsmilesImport subclass.
        String format = (this instanceof CxsmilesImport) ? "cx" : "";
        mol.setInputFormat(querySmarts ?  (format + "smarts") : (format + "smiles"));

        return ret;
    }

    /**
     * the method is called from readMol() for molecules (not reactions)
     *
     * @param smiles String
     */
    boolean readMol0(String smiles, Molecule mol) throws IOException {

        this.hasChiralAtom = false;
        this.upDownInQuery = false;
        this.isSmartsAtom = false;

        // Start 0 makes the end position below equal the string length.
        mol.setStartPosition(0L); // needed when read by readMol(smiles,mol)
        mol.setDim(0);
        // Every ring slot starts at -1; a slot still set at the end is an unclosed ring.
        System.arraycopy(RING_NODE_INDEXES_INI, 0, ringNodeIndexes, 0,
                         RING_NODE_INDEXES_INI.length);
        int i = 0;/**
         * position to be read in the string
         */
        branchStackPointer = 0;/**
         * position of current atom on branch stack
         */

        int state = S_START;/**
         * position where we are in parsing
         */

        atomCount = 0;
        currentAtomIndex = -1;/**
         * the index of most recent/current atom, based on where in nesting. If we
         * just opened a branch or ring, its index gets in here. One level before
         * current node.
         */

        int smilen = smiles.length();

        /*
         * copy the string into the buffer
         */
        if (smilesBuffer.length < smilen + 1) {
            smilesBuffer = new char[smilen + 16];
        }
        smiles.getChars(0, smilen, smilesBuffer, 0);
        //position behind the string is deliberately set to newline to avoid array boundary check
        smilesBuffer[smilen] = '\n';
        boolean branchBegan = false;
        boolean branchClosed = false;
        boolean afterChiralCenter = false;
        fieldBeginIndex = 0;

        while (state >= 0 && state != S_END) {
            char c = i < smilen ? smilesBuffer[i] : '\n';

            // dot1. special treatment for '.' level tracking
            if (state == S_START && c == '(') {
                // A '(' at the start of a component is matched to its ')'. If a chain continues
                // after that ')', the '(' is an ordinary branch; if the component ends there, it
                // opens a component group, e.g. in "(C.C).C" both first atoms get level 1 and the
                // last gets 0. Without a matching ')', last becomes 0, the lookahead reads the '('
                // itself, and the '(' is treated as a branch.
                int last = -1; // becomes the matching closing bracket's position
                for (int j = 1, pos = i + 1; pos < smilen; pos++) {
                    if (smilesBuffer[pos] == '(') {
                        j++;
                    }
                    else if (smilesBuffer[pos] == ')') {
                        if(--j == 0) {
                            last = pos;
                            break;
                        }
                    }
                }
                // the character after the matching closing bracket
                char lc = ++last < smilen ? smilesBuffer[last] : '\n';
                int stateAfterBranch = NEXTSTATES[lc][S_ENDBRANCH];
                if (stateAfterBranch != -1 &&
                    stateAfterBranch != S_END) {
                    // A branch with no atom before it has 0 pushed as the atom to return to.
                    branchStack[branchStackPointer++] = 0;
                    branchBegan = true;
                } else if (c == '(') {
                    // The state stays S_START, so nested leading brackets, e.g. "((", are checked
                    // here one by one.
                    componentLevel += nextComponentLevel;
                }
                i++;
                continue;
            }// dot1 end

            // determine next state
            state = NEXTSTATES[c][state];
            // collect atoms
            if (state == S_SYMBOL) {
                // Outside brackets '@' is a bond token, so chirality marks come only from bracket
                // atoms; a plain atom can only be a neighbour of a pending center.
                i = readSymbolAndAddAtom(i, c, mol, smilen);
                if (parityCheckAllowed) {
                    if (branchBegan || branchClosed || afterChiralCenter) {
                        devChiEntry(branchBegan, branchClosed || afterChiralCenter);
                    }
                }
                if (stereo2CheckAllowed) {
                    if (lastBondIsDBSM) {
                        // The atom just read is the far end of the pending '/' or '\' record.
                        finalizeLastDoubleBond(currentAtomIndex);
                    }
                }
                afterChiralCenter = false;
                branchBegan = false;
                branchClosed = false;
                // Every atom resets the bond to implicit single, so a bond token affects only the
                // next connection.
                currentBondType = 1;
                currentBondIsExplicit = false;
                continue;
            }
            // collect smarts atoms [....]
            if (state == S_OPENSQUARE) {
                // Nested '[' are counted so that recursive SMARTS such as "[$([NH2][C])]" end at
                // their own ']'.
                int last = -1; /**
                 * becomes the correct closing char's position
                 */
                for (int j = 1, k = i + 1; k < smilen; k++) {
                    if (smilesBuffer[k] == '[') {
                        j++;
                    } else if (smilesBuffer[k] == ']') {
                        if (--j == 0) { // this is a closing bracket corresponding
                            // to the opening one!
                            last = k;
                            break;
                        }
                    }
                }
                if (last >= 0) {
                    int arom,la;
                    isSmartsAtom = true;
                    // The atom at atomCount is cleared to element 0 before the bracket is read
                    // into it, and addAtom then bonds it.
                    MolAtom a=mol.reuseAtom(0, atomCount);
                    arom = readSmartsAtom(i + 1, last, a, smiles);/**
                     * case with 'symbol in []'
                     */

                    la=addAtom(mol, arom);
                    if(parityCheckAllowed){
                        if (branchBegan || branchClosed || afterChiralCenter) {
                            devChiEntry(branchBegan, branchClosed || afterChiralCenter);
                        }
                        if(thisAtomIsChiral){
                            addChiEntry(la, a);
                            afterChiralCenter=true;
                        }else{
                            afterChiralCenter=false;
                        }
                    }
                    if(stereo2CheckAllowed){
                        if(lastBondIsDBSM){
                            finalizeLastDoubleBond(currentAtomIndex);
                        }
                    }
                    // i stops on the ']'. The next pass moves S_OPENSQUARE to S_CLOSESQUARE and
                    // steps over it.
                    i=last;
                    branchBegan = false;
                    branchClosed = false;
                    currentBondType = 1;
                    currentBondIsExplicit = false;
                    continue;
                } else /** There is no closing square bracket
                  in SMILES/SMARTS string */
                {
                    throw new MolFormatException("Unmatched square bracket in SMILES/SMARTS string: " + smiles);
                }
            }
            // collect ring bonds
            if (state == S_NUMBER) {
                i = readRingNumber(i, c, mol, smilen, smiles);
                currentBondType = 1;
                currentBondIsExplicit = false;
                continue;
            }
            // collect branches
            if (state == S_BEGINBRANCH) {
                // The atom before '(' is saved and restored at ')', so the atom after the branch
                // bonds to it.
                branchStack[branchStackPointer++] = currentAtomIndex;
                branchBegan = true;
                i++;
                continue;
            }
            // collect closed branches
            if (state == S_ENDBRANCH) {
                // With an empty branch stack, ')' can only close a component group opened at the
                // start of a component.
                if (branchStackPointer == 0) { // the bracket closes a
                    // leading component level bracket
                    if (componentLevel == 0) {
                        throw new MolFormatException("Unmatched closing branch " +
                                                     "bracket in SMILES string at character " + (i + 1) + " " + smiles);
                    } else {
                        // step back from the component level of the bracket
                        // and use a new level for the next components
                        componentLevel -= nextComponentLevel;
                        // Each closed group raises nextComponentLevel, so the next group gets a
                        // new level: after "(C.C)" the next group gets 2.
                        nextComponentLevel++;
                        i++;
                        continue;
                    }
                } else {
                    currentAtomIndex = branchStack[--branchStackPointer];
                    branchClosed = true;
                    i++;
                    continue;
                }
            }

            // Collect the bond set
            if (state == S_BOND) {
                // The run of bond characters is collected first: "=" gives 1, "!@" gives 2 and
                // "-,=" gives 3.
                currentBondType = BOND_TYPE_ARRAY[c];
                char cn;
                int numberOfBondChars = 0;
                do {
                    cn = smilesBuffer[i + ++numberOfBondChars];
                } while (i < smilen &&
                         ( cn == '!' || cn == '-' || cn == '='
                                       || cn == '#' || cn == ':' || cn == '~'
                                       || cn == '/' || cn == '\\' || cn == '@'
                                       || cn == '?' || cn == ',' || cn == ';'
                                       || cn == '&'));

                // "!@" means not a ring bond (0x400), and "!@=" gives double | 0x400. Other
                // negated forms are kept as query strings.
                if (c == '!') {
                    if (numberOfBondChars == 2 && smilesBuffer[i + 1] == '@') {
                        currentBondType = 0x400;
                    } else if (numberOfBondChars == 3 && smilesBuffer[i + 1] == '@') {
                        int nextType = BOND_TYPE_ARRAY[cn = smilesBuffer[i + 2]];
                        if (nextType >= 0 && cn != '\\' && cn != '/') {
                            currentBondType = nextType | 0x400;
                        } else {
                            queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                        }
                    } else {
                        queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                    }
                    currentBondIsExplicit = true;
                    querySmarts = true;
                }
                else if (numberOfBondChars == 1) { // these are simple letters: -, /, \, etc.
                    // A lone '@' is any ring bond (0x200). '/' and '\' are single bonds whose
                    // direction is recorded only when initStereo found such marks.
                    if (c == '@') { // ring bond
                        currentBondType = 0x200;
                        querySmarts = true;
                    } else if (stereo2CheckAllowed)
                    {
                        lastBondIsDBSM = checkUpDownBond(c, doubleBondStereoModifiers, smilesBuffer, i);
                    }
                    if (currentBondType < 1 || currentBondType > 4) {
                        querySmarts = true; // '~' or '@': this is also smarts feature
                    }
                    currentBondIsExplicit = true;
                } else if (numberOfBondChars == 2) {
                    // "@=" gives double | 0x200, and "=@" sets the same bit on the bond already
                    // read. "/?" and "\?" give a direction whose '?' is recorded by
                    // checkUpDownBond.
                    if (c == '@' && BOND_TYPE_ARRAY[cn = smilesBuffer[i + 1]] >= 0) {
                        if (stereo2CheckAllowed) {
                            lastBondIsDBSM = checkUpDownBond(cn, doubleBondStereoModifiers, smilesBuffer, i);
                        }
                        currentBondType = BOND_TYPE_ARRAY[cn] | 0x200;
                    } else if (currentBondType > 1 && smilesBuffer[i + 1] == '@') {
                        currentBondType |= 0x200;
                    } else if (currentBondType == 1 && smilesBuffer[i + 1] == '?') // /? or \?
                    {
                        if (stereo2CheckAllowed) {
                            lastBondIsDBSM = checkUpDownBond(c, doubleBondStereoModifiers, smilesBuffer, i);
                        }
                    } else {
                        queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                    }
                    currentBondIsExplicit = true;
                    querySmarts = true;
                } else if (numberOfBondChars == 3) {
                    // Only the pairs "-,=", "-,:" and "=,:" (in either order) have a bond type: 5,
                    // 6 and 7. Other three-character runs become query strings.
                    if (smilesBuffer[i + 1] == ',') {
                        int nextBond = BOND_TYPE_ARRAY[cn = smilesBuffer[i + 2]];
                        if (currentBondType == 1 && nextBond == 2)
                        {
                            if (stereo2CheckAllowed) {
                                lastBondIsDBSM = checkUpDownBond(c, doubleBondStereoModifiers, smilesBuffer, i);
                            }
                            currentBondType = 5; // single or double
                        } else if (currentBondType == 2 && nextBond == 1) {
                            if (stereo2CheckAllowed) {
                                lastBondIsDBSM = checkUpDownBond(cn, doubleBondStereoModifiers, smilesBuffer, i);
                            }
                            currentBondType = 5; // single or double
                        } else if (currentBondType == 1 && nextBond == 4) {
                            if (stereo2CheckAllowed) {
                                lastBondIsDBSM = checkUpDownBond(c, doubleBondStereoModifiers, smilesBuffer, i);
                            }
                            currentBondType = 6; // single or aromatic
                        } else if (currentBondType == 4 && nextBond == 1) {
                            if (stereo2CheckAllowed) {
                                lastBondIsDBSM = checkUpDownBond(cn, doubleBondStereoModifiers, smilesBuffer, i);
                            }
                            currentBondType = 6; // single or aromatic
                        } else if (currentBondType == 2 && nextBond == 4
                                     || currentBondType == 4 && nextBond == 2) {
                            currentBondType = 7; // double or aromatic
                        } else {
                            queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                        }
                    } else {
                        queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                    }
                    currentBondIsExplicit = true;
                    querySmarts = true;
                } // if bond
                else {
                    queryBondString = new String(smilesBuffer, i, numberOfBondChars);
                    querySmarts = true;
                }//more than 3 query bond signs
                i += numberOfBondChars;
                if(queryBondString!=null){
                    //doublebond stereo detection for query bonds
                    int flag;
                    // A query string that contains '/' or '\' still opens a direction record,
                    // starting at the current atom. Its type 0 makes the next bond a QueryBond.
                    if((flag = checkUpDownBondInQueryString(queryBondString))!=-1){
                        upDownInQuery|=true;
                        int[] adbm = new int[] {currentAtomIndex, -1, flag}; //current atom
                            // is the begin atom
                        doubleBondStereoModifiers[nextStereo2Modifier++] = adbm;
                        lastBondIsDBSM = true;
                    }
                    currentBondType = 0;
                }
                // position of the last bond character
                bondPosition = i - 1;

                continue;
            }// if state==S_BOND

            // sign beginning of fields
            if (state == S_END) {
                // Leading '.' characters are skipped. A blank or whitespace-only line gives an
                // empty molecule, but leading whitespace before atoms is an error.
                if (atomCount == 0) {
                    if (c == '.') {
                        i++;
                        state = S_START;
                        continue;
                    }

                        /* only white spaces are legal in an empty string */
                    int nonws = 0;
                    for (int j = 0; j < smiles.length(); j++) {
                        char cc = smiles.charAt(j);
                        if (cc != ' ' && cc != '\t' && cc != '\r' && cc != '\n'){
                            nonws++;
                        }
                    }
                    if (nonws != 0) {
                        throw new MolFormatException("SMILES string contains no atoms");
                    }
                }
                // After '.', currentAtomIndex is -1, so the next atom starts a new component with
                // no bond.
                if (c == '.') {
                    i++; /* a new component begins */
                    state = S_START;
                    currentAtomIndex = -1;
                    continue;
                }
                // Whitespace after the SMILES starts the fields; the loop then ends because the
                // state is S_END.
                if (c == ' ' || c == '\t') {
                    // the fields begin here
                    fieldBeginIndex = i;
                    continue;
                }
            }
            // an error occured
            if (state == -1) {
                throw new MolFormatException("Error parsing SMILES string '" +
                        smiles +
                        "' at character " +
                        (i + 1) + " ('" + c + "')");
            }
            // step to next character
            i++;
        } // while

        // Any branch still open at the end is an error, even though atoms have already been added
        // to mol.
        if (state >= 0 && branchStackPointer > 0) { // error cases
                                                    // remark: already something
                                                    // is in mol
            throw new MolFormatException("Unmatched brackets in SMILES string " +
                                         smiles);
        }
        // Every ring number must have been closed.
        for (i = 0; state >= 0 && i < 100; i++) {
            if (ringNodeIndexes[i] != -1) {
                throw new MolFormatException("Unmatched ring closure number " +
                                             i + " in SMILES string " + smiles);
            }
        }

        /// atoms should grow--but finally they are trimmed to fit their length
        mol.endReuse(atomCount);
        mol.setEndPosition(mol.getStartPosition() + smiles.length());
        // The SSSR rings supply the ring atoms used by setBondTypes to choose between
        // single-or-aromatic and aromatic.
        if (querySmarts) {
            BitSet inRing = new BitSet();
            int[][] sssr = mol.getSSSR();
            for (int r = 0; r < sssr.length; r++) {
                 int[] sr = sssr[r];
                 for (int ib = 0; ib < sr.length; ib++){
                     inRing.set(sr[ib]);
                 }
            }
            setBondTypes(mol, inRing, atomFlags,explicitBond);
        }
        if (parityCheckAllowed) {
            paritySmi2Mol(mol, smiles);
        }
        boolean hasAnyAtom = false;

        for (i = 0; i < mol.getAtomCount(); i++) {
            //final check for query setting of atoms
            MolAtom a = mol.getAtom(i);
            int an=a.getAtno();
            if(an==ANYATOM){
                hasAnyAtom = true;
            }
            boolean queryAtom = a.getQuerystr() != null ||
                                an == MolAtom.NOTLIST;
            boolean bracket = (atomFlags[i] & SMARTSATOM_MASK) != 0;
            // Atoms outside brackets get implicit H from a valence check only in plain SMILES.
            if (!bracket) {
                if(!querySmarts){
                    a.setFlags(8,8);/**
                     * because maximum valence is indicated by this flag
                     */
                    a.valenceCheck();
                }
            }else{ /* there is a square bracket used */
                a.setFlags(8,8);/**
                 * because no additional terminal H-s are allowed
                 */
                if(!querySmarts){
                    /* no query properties */
                    int impH = a.getImplicitHcount();
                    int valence=a.getValence();
                    if (an == 1) {
                        a.setFlags(8,8);
                    }
                    // in order to see if there are radical specifications;
                    int radical = -1;
                    // For "[C]" with nothing written, any H added by the valence check is taken
                    // back and the valence property is set to 0.
                    if(valence==0 && impH==0 && a.getCharge()==0 &&
                       !(a.isNobleGas())){
                        a.valenceCheck();
                        if(impH != a.getImplicitHcount()){
                            a.setValenceProp(0);
                            a.setImplicitHcount(impH);
                        }
                    }else if ((radical = radicalNumber(a))!=0){
                        a.setRadical(radical);
                    }else{/* there was no radical marking on the atom */
                        // need to do a full valence check;
                        a.setImplicitHcount(0);
                        a.valenceCheck();
                        if(impH != a.getImplicitHcount()){
                            // When the written H count differs from the computed one, the valence
                            // is stored, except for aromatic B, C, N and P.
                            if( !( ( (an > 4 && an < 8) || an==15 ) &&
                                   ( (atomFlags[i] & AROM_MASK) == QAROMATIC ))){
                                a.setValenceProp(valence);
                            }
                            a.setImplicitHcount(impH);
                        }
                    }
                }
            }//bracket atoms

            if(!queryAtom){
                // A written aromatic atom with an aromatic bond becomes plain (0); one without an
                // aromatic bond keeps query aromaticity 1.
                if((atomFlags[i] & AROM_MASK) == QAROMATIC &&
                    hasAromaticBond(a)){
                    a.setQueryAromaticity(0);
                }else if((atomFlags[i] & AROM_MASK) == QAROMATIC &&
                         !hasAromaticBond(a)){
                    a.setQueryAromaticity(1);
                }else if (querySmarts){
                    /* ***** valence-based aromaticity */
                    int absOx = MolAtom.numoxstatesOf(an & 127) > 0 ?
                                 Math.abs(MolAtom.oxstateOf(an, 0)) :
                                 4;
                    // Free valence = |first oxidation state| (4 if none is listed) minus half the
                    // bond sum, minus charge, plus 1 for N, O and S. Below 3, D overrides it as
                    // 2*D, or else X as (X - bonds)*2.5: "[X3]" with one bond gives 5.
                    int twicesb=a.twicesumbonds(true,false)+getQueryBondCount(a);
                    int charge=a.getCharge();
                    int freeValence = absOx-twicesb/2-charge;
                    if (an == 7 || an == 8 || an == 16) {
                        freeValence++;
                    }
                    if(freeValence<3){
                        int explicitConnection=
                                a.getQPropAsInt("D");
                        if (explicitConnection>=0){
                            freeValence=explicitConnection*2;
                        }else{
                            int allConnection=
                                    a.getQPropAsInt("X");
                            if(allConnection>=0){
                                freeValence=allConnection-a.getBondCount();
                                // due to free valence allocatable to query bond
                                freeValence=(int) ( freeValence*2.5);
                            }
                        }
                    }
                    int qArom=a.getQueryAromaticity();
                    // Free valence above 2 marks the atom aliphatic (2); "either" (3) and a
                    // low-valence aliphatic atom without aromatic bonds are cleared to 0.
                    if(qArom==0 && !hasAromaticBond(a) &&
                       an != ANYATOM && an != MolAtom.HETERO && an != MolAtom.NOTLIST &&
                       !isHalogen(an,a) && freeValence > 2){
                        a.setQueryAromaticity(2);
                    }else if(qArom==3){
                        a.setQueryAromaticity(0);
                    }else if(an != ANYATOM && qArom == 2 &&
                             !hasAromaticBond(a) && freeValence < 3){
                        a.setQueryAromaticity(0);
                    }
                }
            }else{
              //atom is a query atom
                if(isHalogen(an,a)){
                    a.setQueryAromaticity(0);
                }
            }
        }
        // stereo flags if needed
        if(doubleBondFixes){
            finalizeDoubleBondStereo(mol);
        }
        // Runs after the atom pass so that aromatic flags on the bonds are final.
        correctAromaticSystems(mol, atomFlags, querySmarts, explicitBond);
        if(upDownInQuery){
            setupQueryStringsForCT(mol, smiles, smilesBondIndex);
        }
        // Any '@' makes the stereo absolute. Centers with more than four bonds only print a
        // warning.
        if(hasChiralAtom){
            mol.setAbsStereo(true);
            if(hasNotSupportedChirality(chiralNeighbours,mol)){
                System.err.println("Not supported chirality type in SMILES: " + smiles);
            }
        }
        return true;
    }//readMol0


    /**
     * Reads a symbol like Cl, Br, S, O, N, F, n, o, A, a, * and adds the atom.
     *
     * @return the position after the symbol
     */
    private int readSymbolAndAddAtom(int i, char c,
                             Molecule mol, int smilen) throws IOException {
        // c14 packs two characters, e.g. "Cl" = 67*128 + 108 = 8684 and "Br" = 66*128 + 114 =
        // 8562. Outside brackets only these two are read as two letters: "Na" is read as N
        // followed by the aromatic any-atom 'a'.
        int atno,c14,arom=0;
        c14 = i < smilen - 1 ? /**
                               * if there is no room...
                               */
                (c << 7) + smilesBuffer[i + 1] : 0;
        if (c14 == 8684) // CODE FOR "Cl"
        {
            atno=17;
            i += 2;
        } else if (c14 == 8562) /* CODE FOR "Br" */
        {
            atno=35;
            i += 2;
        } else if ((atno=ATNO_ARRAY[c]) != 0) {
            arom = IS_AROMATIC[c] ? 1 : 0;
            i++;
        } else if (c == 'A') {
            atno=ANYATOM;
            arom = 2;
            querySmarts = true;
            i++;
        } else if (c == 'a') {
            atno=ANYATOM;
            arom = 1;
            querySmarts = true;
            i++;
        }
        else if (c == '*') {
            // '*' leaves aromaticity open (3) and, unlike 'A' and 'a', does not make the string
            // SMARTS.
            atno=ANYATOM;
            arom = 3;
            i++;
        } else
        {
            throw new MolFormatException("Unrecognized element type \"" +
                                         String.valueOf(c) + "\"");
        }
        // it also adds atom to mol -- setting component level, if appropriate
        mol.reuseAtom(atno,atomCount);
        // The component level from a leading bracket group is stored as query property "c".
        if(componentLevel>0){
            mol.getAtom(atomCount).setQProp("c", componentLevel);
        }
        // Query aromaticity is set on any-atoms only when SMARTS is being read.
        if((atno == ANYATOM) && (arom >0) && (querySmarts)){
            MolAtom a=mol.getAtom(atomCount);
            a.setQueryAromaticity(arom);
        }
        addAtom(mol, arom);
        return i;
    }


    /**
     * reads ring numbers and corresponding bonds
     */
    private int readRingNumber(int i, char c, Molecule mol,
                               int sml, String smiles) throws IOException {
        int ring/*r*/, ia1,ia2;/**
                                * a1 and a2 indexes are needed for chirality check
                                */
        boolean str;
       // "%12" is ring 12 and a plain digit is 0-9, so ring numbers stay within the 100 slots.
       if (c == '%') {
            ring =10*(smilesBuffer[i + 1] - 48) + smilesBuffer[i + 2] - 48;
            i += 3;
        } else {
            ring = c - 48;
            i++;
        }

        // A ring number met again on the atom that opened it is stored again rather than closing a
        // bond to the same atom.
        str = ringNodeIndexes[ring] == currentAtomIndex;
        if (ringNodeIndexes[ring] != -1 && !str) {
            ia1 = ringNodeIndexes[ring];
            ia2 = currentAtomIndex;
            MolAtom a1=mol.getAtom(ia1);
            MolAtom a2=mol.getAtom(ia2);
            // Closing a ring between atoms that are already bonded would create a second bond
            // between them, so it is rejected.
            if (isBoundTo(a1, a2)) {
                throw new MolFormatException("Ring (" + ring + ") formed from two"
                                             + " neighboring atoms at smiles " + smiles);
            }
            // Bond precedence: an explicit bond at the closure wins, then an explicit bond at the
            // opening with its query string, then aromatic when both atoms are lowercase aromatic,
            // else the default single.
            int t = currentBondType;
            if (currentBondIsExplicit) {
                t = currentBondType;
            }/**
             * the current bond setting is the more substantial one, it is
             * accepted.
             */
            else if (ringBondIsExplicit[ring]) {
                t = ringBonds[ring];/**
                                     * if the current is not explicit (e.g.
                                     * default) then take stored
                                     */
                queryBondString = queryBondStrings[ring];
                queryBondStrings[ring] = null; // clear--not to be used again
            } else if ((atomFlags[ia1] & AROM_MASK) == QAROMATIC &&
                       (atomFlags[ia2] & AROM_MASK) == QAROMATIC)
            {
                a1.setQueryAromaticity(0);
                a2.setQueryAromaticity(0);
                t = 4;
            }
            currentBondIsExplicit = currentBondIsExplicit || ringBondIsExplicit[ring];
            MolBond b = null;
            // possibleQueryBond comes from a '/' or '\' mark, so the bond is built as a QueryBond
            // that still carries type t.
            if (queryBondString == null && !possibleQueryBond) // Was there any query bond string?
            {
                b = new MolBond(a1, a2, t);
            } else {
                b = new QueryBond(a1, a2, queryBondString);
                if (possibleQueryBond) {
                    b.setType(t);
                    possibleQueryBond = false;
                }
            }
            mol.add(b);
            // smilesBondIndex maps each bond character back to this bond; a query string covers
            // the characters ending at bondPosition.
            if (currentBondIsExplicit) {
                int bondIdx = mol.indexOf(b);
                if(explicitBond==null){
                    explicitBond = new BitSet();
                }
                explicitBond.set(bondIdx);
                // set this bond's index into smilesBondIndex
                if (smilesBondIndex != null) {
                    if (queryBondString != null) {
                        for (int j = 0; j < queryBondString.length(); j++) {
                            smilesBondIndex[bondPosition - j] = bondIdx;
                        }
                    } else {
                        smilesBondIndex[bondPosition] = bondIdx;
                    }
                }
            }
            if (queryBondString != null) {
                queryBondString = null; // was used and not needed any longer
            }
            // fill in ring closure neighbours of the pending chiral centers
            if (parityCheckAllowed) {
                int tia;
                for (tia = 0; tia < nextChiralCenter; tia++) {
                    int[] achi = chiralNeighbours[tia];
                    // A chiral center that opened this ring holds -ring as a placeholder, which is
                    // replaced by the closing atom.
                    if (achi[4] == ia1) {
                        // this ring bond fits one of the entries
                        for (int mea = 0; mea < achi[7]; mea++) {
                            if (achi[mea] == -ring) {
                                achi[mea] = ia2;
                                break;
                            }
                        }
                        if (achi[7] >= achi[6]) {
                            achi[5] |= CHI_READY;
                        }
                        break;
                    }
                }
                // the last entry that is not ready yet
                for (tia = nextChiralCenter - 1; tia >= 0; tia--)
                    if ((chiralNeighbours[tia][5] & CHI_READY) == 0) {
                        break;
                    }
                // When the closing atom is itself a pending chiral center, the opening atom
                // becomes its next neighbour.
                if (tia >= 0) {
                    int[] achi = chiralNeighbours[tia];
                    if (achi[4] == ia2) {
                        achi[achi[7]++] = ia1;
                        if (achi[7] >= achi[6]) {
                            achi[5] |= CHI_READY;
                        }
                    }
                }
            }
            if (stereo2CheckAllowed){
                int to=-1;
                if (t == 2) /**
                     * WE HAVE A DOUBLE BOND HERE
                     */
                {
                    // For a ring-closing double bond, the first direction record touching either
                    // atom is marked with 128.
                    for (int idx = 0; idx < nextStereo2Modifier; idx++) {
                        int[] adbm = doubleBondStereoModifiers[idx];
                        int adbm0 = adbm[0];
                        int adbm1 = adbm[1];
                        if (adbm0 == ia1 || adbm1 == ia1 ||
                            adbm0 == ia2 || adbm1 == ia2) {
                            to = idx;
                            break;
                        }
                    }
                    if (to!=-1) {
                        doubleBondStereoModifiers[to][2] |= 128;
                    }
                }
            }
            ringNodeIndexes[ring] = -1;
            ringBondIsExplicit[ring] = false;
            if (stereo2CheckAllowed){
                int[] adbm = null;
                // With no mark at the closure, a record waiting on this ring number (flag 8, ring
                // number in slot 1) now gets the closing atom as its other end.
                if (!lastBondIsDBSM) {
                    int to=-1;
                    for (int idx = 0; idx < nextStereo2Modifier; idx++) {
                        adbm = doubleBondStereoModifiers[idx];
                        if ( (adbm[2] & 8) != 0 && adbm[1] == ring) {
                            to = idx;
                            break;
                        }
                    }
                    if (to != -1) {
                        adbm[1] = ia2;
                        adbm[2] |= 1;
                        adbm[2] |= 64;
                    }
                    return i;
                }
                {
                    // A mark written just before the closing digit has its other end at the
                    // opening atom and is marked as a ring-end connection.
                    int idx = nextStereo2Modifier - 1;
                    adbm = doubleBondStereoModifiers[idx];
                    adbm[1] = ia1;
                    adbm[2] |= 1;
                    adbm[2] |= 32;
                    adbm[2] |= 64;
                    lastBondIsDBSM = false;
                }
            }
        } else // not already exist
        {
            ringNodeIndexes[ring] = currentAtomIndex;
            ringBonds[ring] = currentBondType;
            // The query string is copied because the same field is reused for the next bond.
            queryBondStrings[ring] = queryBondString != null ?
                                     new String(queryBondString) : null;
            ringBondIsExplicit[ring] = currentBondIsExplicit;
            /**
             * Chiral neighbour setting & doublebond 'begin' marking
             */
            if (parityCheckAllowed && nextChiralCenter > 0) {
                // A chiral center written before the digit gets -ring as a placeholder until the
                // ring closes.
                for (int cc = nextChiralCenter - 1; cc >= 0; cc--) {
                    int[] achi = chiralNeighbours[cc];
                    if (achi[4] == currentAtomIndex && achi[7] < achi[6]) {
                        /**
                         * minus instead of serial number: it is marked as
                         * not real atom number until the ring is closed
                         */
                        achi[achi[7]++] = -ring;
                        break;
                    }
                }
            }
            if (stereo2CheckAllowed) {
                // A '/' or '\' before a ring-opening digit cannot be completed yet. Its record
                // keeps the ring number in slot 1 and flag 8 until readRingNumber meets the
                // closing digit.
                if (lastBondIsDBSM) {
                    int idx = nextStereo2Modifier - 1;
                    int[] adbm = doubleBondStereoModifiers[idx];
                    adbm[1] = ring;
                    adbm[2] |= 8;
                    lastBondIsDBSM = false;
                }
            }
        } //  first time ring index
        return i;
    } // readRingNumber

    /**
     * tells if two atoms are bound
     *
     * @return true if there is a bond between them, false if not
     */
    static boolean isBoundTo(CNode n1, CNode n2) {
        for (int i = n1.getEdgeCount()-1; i >= 0; i--){
            if (n1.getLigand(i) == n2){
                return true;
            }
        }
        return false;
    }

    /**
     * An implicit aromatic bond joining two atoms that each have exactly three aromatic bonds, but
     * lying in no all-aromatic SSSR ring, becomes 6 in SMARTS or 1 otherwise. For example, the
     * link in "c1ccccc1c2ccccc2" becomes single. Explicit bonds are left as written.
     */
    private static void correctAromaticSystems( Molecule m, int[] atomFlags,
                                                boolean querySmarts, BitSet explicitBond){
        boolean isChecked=false;
        boolean[] inAromRing=null;
        int nb=m.getBondCount();
        for(int i=0;i<nb;i++){
            MolBond b = m.getBond(i);
            if(explicitBond.get(i)) {
                continue; //it is an explicit bond--leave it as it is
            }
            if (b.getType() == MolBond.AROMATIC) {
                CNode a1 = b.getNode1();
                int ia1 = m.indexOf(a1);
                boolean isAromCount3=isAromBondCount3(a1);
                CNode a2 = b.getNode2();
                int ia2 = m.indexOf(a2);
                isAromCount3 = isAromCount3?isAromBondCount3(a2):false;
                // The aromatic SSSR rings are computed once, on the first bond that needs them.
                if(isAromCount3){
                    if(!isChecked){
                        isChecked = true;
                        inAromRing = new boolean[nb];
                        int[][] btab = m.getBtab();
                        // compute arom rings from sssr
                        findAromRings(m.getSSSR(), btab, atomFlags,inAromRing);
                    }
                    if(!inAromRing[i]){
                        //bond is aromatic, but not in an aromatic ring
                        if(querySmarts){
                            b.setType(6); // single or aromatic
                        }else{
                            b.setType(1);
                        }
                    }
                }
            }
        }
    }


    // marks the bonds of the SSSR rings that consist of aromatic atoms only.
    private static boolean findAromRings(int[][] sssr, int[][] btab,
                                         int[] AtomFlags,boolean[] inAromRing){
        for(int i = 0; i < sssr.length; i++){
            int[] sr = sssr[i];
            int siz = sr.length;
            int nArom = 0;
            for(int ib = 0; ib < siz; ib++){
                if ( (AtomFlags[sr[ib]] & AROM_MASK) == QAROMATIC) //atom is aromatic
                {
                    nArom++;
                }
            }
            // Only rings whose atoms were all written aromatic count. Consecutive entries, and the
            // last with the first, must be bonded for btab to give a bond index.
            if(nArom==siz){
                //it is an aromatic system
                for(int ib=0;ib<siz;ib++){
                    int h = sr[ib];
                    int n = sr[ (ib+1)%siz];
                    int idx = btab[h][n];
                    inAromRing[idx]=true;
                }
            }
        }
        return true;
    }

    /**
     * returns true if the atom has exactly three bonds, all aromatic
     */
    private static boolean isAromBondCount3(CNode a){
        if(a.getEdgeCount()!=3){
            return false;
        }
        for(int i=0;i<3;i++){
            if(((MolBond)a.getEdge(i)).getType()!=MolBond.AROMATIC){
                return false;
            }
        }
        return true;
    }

    /**
     * return true if at least one bond is single or aromatic
     */
    private static boolean hasSingleOrAromBond(MolAtom a){
        for(int i=0;i<a.getEdgeCount();i++){
            if(a.getBond(i).getType()==MolBond.SINGLE_OR_AROMATIC){
                return true;
            }
        }
        return false;
    }

    /**
     * return true if hang on at least one aromatic bond
     */
    private static boolean hasAromaticBond(MolAtom a){
        for(int i=0;i<a.getEdgeCount();i++){
            if(a.getBond(i).getType()==MolBond.AROMATIC){
                return true;
            }
        }
        return false;
    }

    /**
     * "readSmiles" returns a new molecule or null on failure. "readSmartsAtom" expects the
     * bracketed text, e.g. "[NX3]", and throws IllegalArgumentException when it cannot be read;
     * any other method name gives null.
     */
    public Object callback(String method, Object arg){
        if(method.equals("readSmiles")){
            Molecule mol = new Molecule();
            try{
                if(readMol((String)arg,mol)){
                    return mol;
                }else{
                    return null;
                }
            }catch(java.io.IOException ex){
                return null;
            }

        }else if(method.equals("readSmartsAtom")){
            String s = (String)arg;
            MolAtom a=new MolAtom(6);
            if(readSmartsAtom(s,a)){
                return a;
            } else {
                throw new IllegalArgumentException("Cannot read SMARTS string \"" +
                                                   s + "\"");
            }
        }
        return null;
    }

    // Adds the atom stored at position atomCount and its bond to the
    // current atom; the new atom becomes the current one.
    // Returns the previous current atom index.
    private int addAtom(Molecule mol,
                         int arom) {
       // Returns the previous current atom, which addChiEntry uses as the first neighbour.
       int la = currentAtomIndex;
       int atom = atomCount;

       atomCount++;
       // atomFlags grows by 256 entries whenever the next index does not fit.
       if (atomFlags.length < atom + 1) {
          int[] tmp = new int[atom + 256];
          System.arraycopy(atomFlags,0,tmp,0,atomFlags.length);
          atomFlags = tmp;
        }
        int f=0;
        f |= arom;
        f |= (isSmartsAtom ? SMARTSATOM_MASK : 0);
        atomFlags[atom] = f;
        isSmartsAtom = false; // it will be set back after next atom is read

    // Adds its bond, if there is a previous atom !
        if (currentAtomIndex >= 0) { // <0 means no previous atom
          int t = currentBondType;
          if (t == 2) {
            t = t | 0x40 | 0x20;
          }
          MolAtom a=mol.getAtom(atom);
          MolAtom lasta=mol.getAtom(currentAtomIndex);
          MolBond b=null;
          if(queryBondString==null && !possibleQueryBond){
              // implicit bond between two aromatic atoms is aromatic
              if(!querySmarts && t == 1 && !currentBondIsExplicit ){
                  // Only in plain SMILES is an implicit single bond between two aromatic atoms
                  // made aromatic (4), with both atoms then set to plain aromaticity 0.
                  if(arom == QAROMATIC &&
                  (atomFlags[currentAtomIndex] & AROM_MASK) == QAROMATIC){
                      t = 4;
                      a.setQueryAromaticity(0);
                      lasta.setQueryAromaticity(0);
                  }
              }
              b=new MolBond(lasta,a,t);
          }else{
              b=new QueryBond(lasta,a, queryBondString);
              if(possibleQueryBond){
                  // possibleQueryBond is set to TRUE from checkUpDownBond
                  b.setFlags(t, 1543);
                  possibleQueryBond=false;
              }
          }
          mol.add(b);
          // Here bonds are recorded as explicit only in SMARTS mode; explicitBond was allocated by
          // initStereo.
          if (currentBondIsExplicit && querySmarts){
              int bondIdx = mol.indexOf(b);
              explicitBond.set(bondIdx);
              // set this bond's index into smilesBondIndex
              if (smilesBondIndex != null){
                  if (queryBondString != null) {
                      for (int i = 0; i < queryBondString.length(); i++) {
                          smilesBondIndex[bondPosition - i] = bondIdx;
                      }
                  } else {
                      smilesBondIndex[bondPosition] = bondIdx;
                  }
              }
               boolean betweenQueryAtoms=a.getQuerystr() == null &&
                                              lasta.getQuerystr() == null;
              if(betweenQueryAtoms && t==4){
                  // atoms without aromaticity info connected by a ':' bond
                  if ((atomFlags[atom] & AROM_MASK) == 0) {
                      a.setQueryAromaticity(2);
                  }
                  if ((atomFlags[currentAtomIndex] & AROM_MASK) == 0) {
                      lasta.setQueryAromaticity(2);
                  }
              }
          }
          if(queryBondString!=null){
              queryBondString=null;//was used and not needed any longer
          }
        }
        //currentAtomIndex points to the current atom (to which the next comes)
        currentAtomIndex = atom;
        // The new atom is now current, so the next atom or ring closure bonds to it.
        return la;
    }

/**
 * Reads a bracketed atom with its SMARTS features e.g.: H2, X3, +1 and so.
 *
 * 1.: isotope mass number
 * 2.: operators ',', '&', ';' and ':' (atom map)
 * 3.: element symbols, '#num' atomic numbers, 'a', 'A', '*'
 * 4.: charges
 * 5.: query properties (H, v, X, R, r, A, a, h, D)
 * Expressions that cannot be stored directly are stored as query strings.
 *
 * @return the query aromaticity: 1 aromatic, 2 aliphatic, 3 either, 0 not given
 */
    private int readSmartsAtom(int first, int last, MolAtom atom,
                                   String smiles) throws java.io.IOException {
        // Reads one bracketed atom between first (just after '[') and last (the matching ']').
        // Anything that cannot be stored as element, list, charge, map or plain property sets
        // queryGeneration, and the whole bracket text is then kept as a query string.
        int arom=0;
        int prevarom = -1;
        int implicitH = -1;
        char c, prevop=',';
        boolean islist=false; /**
         * MolAtom is a single atom or a list?
         */
        boolean queryGeneration = false;
        boolean chiral=false;
        boolean atomHadded=false;
        boolean hasANYatom=false;
        boolean explicitAnd=false;
        boolean atomWithQueryPropOnly=false;
        String querystr=null;
        int listcount=0;
        int i=first;
        c=smilesBuffer[i];
        int afterIsotope=-1;
        // Leading digits are the mass number, e.g. "[13C]" gives 13. afterIsotope lets an 'H'
        // right after them be read as a hydrogen atom ("[2H]") rather than an H count.
        if(c>='0' && c<='9'){
            int A=0;
            do{
                A=10*A+(c-'0');
                c=smilesBuffer[++i];
            }while(c>='0' && c<='9');
            if(A==0){
                throw new MolFormatException("Atomic mass 0 is not allowed " +
                                             "in SMILES string '" + smiles + "' at character " + ( i ));
            }
            atom.setMassno(A);
            afterIsotope=i;
        }
        char op=' ';
        // main loop
        do{
            c=smilesBuffer[i];
            if(IS_OPERATOR[c]){
                op=c;
                if(++i>=last){
                    break;
                }
                // A ',' after some other operator (e.g. "C;N,O") mixes list and logic, which the
                // atom list cannot hold, so the expression becomes a query string.
                if(c==','){
                    querySmarts=true;
                    if(prevop!=','){
                        queryGeneration=true;
                        break;
                    }
                    islist=true;
                    prevarom=arom;
                    atom.setAtno(MolAtom.LIST);
                }
                else if(c=='&'){
                    // An explicit '&' inside a list such as "[C,N&H1]" cannot be kept by the list
                    // either.
                    explicitAnd=true;
                    if(islist){
                        queryGeneration=true;
                        break;
                    }
                }
                else if(c==';'){
                    querySmarts=true;
                }
                c=smilesBuffer[i];
                // A ':' followed by digits is an atom map, e.g. "[CH3:7]" maps 7; the loop
                // continues without reading an atom after it.
                if(op==':' && c>='0' && c<='9'){
                    int aamap=0;
                    do{
                        aamap=10*aamap+(c-'0');
                        c=smilesBuffer[++i];
                    }while(c>='0' && c<='9');
                    atom.setAtomMap(aamap);
                    continue;
                }
                prevop=op;
            }
            // read atom or atom-type property
            if(c=='!'){
               // Negation has no stored form other than the query string.
               queryGeneration=true; //negation is stored as query string
               break;
            }
            int a=0;
            // Two-letter code, e.g. "Cl" gives 'C'-'A' (2) + ('l'-'a')*26 (286) = 288. An
            // uppercase second letter gives a negative code ("CH": 2 - 650 = -648), which fails
            // the c14>0 test so "CH" is read as C then H. A digit right after the two letters, or
            // a preceding ';' or '&', also keeps them from being read as one symbol.
            int c14 = c - 'A' + (smilesBuffer[i+1] - 'a') * 26; // code of a two-letter symbol
            if(c14>0 && c14<ATNO_ARRAY2_SIZE && (a=ATNO_ARRAY2[c14])!=0 &&
               ((i+2<last && (smilesBuffer[i+2]<'0' || smilesBuffer[i+2]>'9'))
                || i+2>=last)  && op!=';' && op!='&'){
                arom = (c>='a' && c<='z')?1:0;
                if(parityCheckAllowed){
                    i = getChiSyms(i+2, smiles,a);
                }else{
                    i += 2;
                }
                c = smilesBuffer[i];
            }else if((a=ATNO_ARRAY[c])>0){
                if(a==ANYATOM ){
                    hasANYatom=true;
                }
                boolean isFirst=(i==first);
                // An 'H' that is not first, not right after the mass and not in a list is an H
                // count: in SMARTS contexts it becomes the "H" property (code 200), otherwise an
                // implicit H count.
                if(c=='H' && i!=afterIsotope && op!=','){
                    // H count or hydrogen atom
                    int start=i,
                     j=i+1,
                    x=0;
                    while(j<last){
                        char cc = smilesBuffer[j];
                        if(cc<'0' ||cc>'9'){
                            break;
                        }
                        x=10*x+(cc-'0');
                        j++;
                    }
                    // A bare 'H' means a count of 1, e.g. "[CH]".
                    if(j==i+1){
                        x=1; //H symbol without count
                    }
                    i=j-1; //pos of counter last char
                    // i goes back to the 'H' so that the shared number reader below reads the
                    // count into x for code 200.
                    if(!isFirst){
                        if( (op=='&' && explicitAnd)
                            || op==';'
                            || querySmarts ) {
                            i=start;
                            a=200;
                        }else{
                            implicitH=x;
                        }
                    }else if(start<j-1){
                        //implicit &
                        i=start;
                        // "[H2]" at the first position is taken as an H-count property joined by
                        // an implied '&'.
                        a=200;
                        prevop='&';
                    }else{
                        atomHadded=true;
                    }
                }else if(c=='H'){
                    // An 'H' after a ',' is only a hydrogen atom in a list, which is kept as a
                    // query string.
                    if(i!=afterIsotope){
                        queryGeneration=true;
                        break;
                    }
                    atomHadded=true;
                }
                else {
                    // A second element symbol in the same bracket, after an explicit H atom,
                    // cannot be stored directly.
                    if(atomHadded){
                        queryGeneration=true;
                        break;
                    }
                    arom = IS_AROMATIC[c]?1:0;
                }
                // "[#7]" gives atomic number 7 with aromaticity left open (3); "[#]" or "[#0]"
                // becomes a query string.
                if(c=='#'){
                    /* atomic number, e.g. [#6] */
                    int an=0; /* atomic number */
                    c=smilesBuffer[++i];
                    while(c>='0' && c<='9'){
                        an=10*an+(c-'0');
                        c=smilesBuffer[++i];
                    }
                    if(an==0){
                        queryGeneration=true;
                        break;
                    }
                    a=an;
                    i--;
                    arom=3; /* nothing is said explicitly about aromaticity */
                    querySmarts=true;

                }
                ++i;
                if(parityCheckAllowed){
                    i=getChiSyms(i,smiles,a);
                }
                c=smilesBuffer[i];
            }else if( (c=='a'||c=='A') && i==first){
                arom=(c=='a')?1:2;
                a=ANYATOM;
                atom.setAtno(ANYATOM);
                c=smilesBuffer[++i];
                querySmarts=true;
            }
            else if(c=='*' && i==first){
                a=ANYATOM;
                atom.setAtno(ANYATOM);
                c=smilesBuffer[++i];
            }
            // charge
            else if(c=='+' ||c=='-'){
                // "[Fe+3]" gives +3 and "[Al+++]" also gives +3 (one for the sign, two for the
                // repeats). "+0" becomes a query string because a zero digit stops the count.
                int charge=(c=='+')?1:-1;
                int j=i+1, x=0;
                while(j<last){
                    char cc = smilesBuffer[j];
                    if(cc>'0' && cc<='9'){
                        x=10*x+(cc-'0');
                        j++;
                    }else if(cc=='0'){
                        queryGeneration=true;
                        break;
                    }else{
                        break;
                    }
                }
                if(j==i+1){ // there is no counter
                    x++; // [Al+++] type charge
                    while(j<last){
                        char cc = smilesBuffer[j];
                        if(cc!='+' && cc!='-'){
                            break;
                        }
                        x++;
                        j++;
                    }
                }
                if(j>i+1){
                    charge *= x;
                    i = j - 1;
                }
                // Code 199 only marks that a charge was read, so the atom-or-property checks below
                // treat it as a non-atom.
                a = 199;
                atom.setCharge(charge);
                prevop='&';
                i++;
            }
            else{
                // query property
                if((a=QUERY_PROPERTY_ARRAY[c])==0){
                    // A character with no property code cannot be stored in any other way.
                    queryGeneration=true;
                    break;
                }
                prevop='&';
                i++;
            }
            c=smilesBuffer[i];
            int x=0;
            int j=i;
            // read the number following the symbol or property
            while(j<last){
                c=smilesBuffer[j];
                if(c<'0' || c>'9')
                { break;
                }
                x=10*x+(c-'0');
                j++;
            }
            // x stays -1 when no digits follow, and the switch below then uses its default count.
            if(j!=i){
                i=j;
            }else{
                x=-1; /* no number */
            }
            // Codes below 109, 117 and ANYATOM are atoms; 199 (charge) and 200 and above are
            // properties.
            if((a<109|| a==MolAtom.PSEUDO || a==ANYATOM)){
                    if(islist){
                        atomList[listcount++] = a;
                        if(!islist){
                            queryGeneration=true;
                            break;
                        }
                        if(hasANYatom){
                           queryGeneration=true;
                           break;
                        }
                        // All members of a list must share one aromaticity, e.g. "[c,N]" becomes a
                        // query string.
                        if(prevarom>=0 && arom != prevarom){
                            queryGeneration=true;
                            break;
                        }
                        atom.setQueryAromaticity(arom);
                    }else{

                        // An H atom read after an element symbol does not replace the element,
                        // e.g. "[CH]" keeps carbon.
                        if (a == 1) {
                            if(atom.getAtno()>0){
                                // an H after an atom symbol does not reset it
                            }else{
                                atom.setAtno(a);
                                if (arom > 0) {
                                    atom.setQueryAromaticity(arom);
                                }
                                atomList[listcount++] = a;
                            }
                        }else{
                            atom.setAtno(a);
                            if (arom > 0) {
                                atom.setQueryAromaticity(arom);
                            }
                            atomList[listcount++] = a;
                        }
                    }
            }else{//not an atom is read
                // A bracket holding only properties, e.g. "[X3]", becomes an any-atom carrying
                // those properties.
                if(listcount==0 && !atomWithQueryPropOnly){
                    atom.setAtno(ANYATOM);
                    atomWithQueryPropOnly=true;
                }
            }

            // Properties cannot be attached to a list, and only an H count may follow an explicit
            // H atom.
            if ( a>=200 ){
                if( islist ) {//list
                    queryGeneration = true;
                    break;
                }else if(a != 200 && atomHadded){
                    queryGeneration=true;
                    break;
                }else {
                switch(a){
                // Default counts when no digits follow: 1 for H, v, X, h and D; 256 for R and r.
                case 200: // H: total H count
                    atom.setQProp("H",(x>=0 ? x : 1));
                    querySmarts=true;
                    break;
                case 201: // v: valence
                    atom.setValenceProp(x>=0 ? x : 1);
                    break;
                case 202: // X: connectivity
                    atom.setQProp("X",x>=0 ? x : 1);
                    querySmarts=true;
                    break;
                case 203: // R: ring membership
                    atom.setQProp("R",x>=0 ? x : 256);
                    querySmarts=true;
                    break;
                case 204: // r: ring size
                    atom.setQProp("r",x>=0 ? x : 256);
                    querySmarts=true;
                    break;
                case 205: // A: aliphatic
                    atom.setQueryAromaticity(2);
                    arom = QALIPHATIC;
                    querySmarts=true;
                    break;
                case 206: // a: aromatic
                    atom.setQueryAromaticity(1);
                    arom = QAROMATIC;
                    querySmarts=true;
                    break;
                case 214: // h: implicit H count
                    atom.setQProp("h",x>=0 ? x : 1);
                    querySmarts=true;
                    break;
                case 215: // D: degree
                    atom.setQProp("D",x>=0 ? x : 1);
                    querySmarts=true;
                    break;
                default:
                    break;
                }//switch
                }//atom or atom list
            }//a>=200
            if(islist){
                prevarom=arom;
            }
            op='&';

        }while(i<last);
        // In SMARTS an H count is not an implicit H count, so it can only be kept in the query
        // string.
        if(implicitH>=0){
            if(querySmarts){
                queryGeneration=true;
            }else{ // this sets an implicit H in non-query case:
                atom.setImplicitHcount(implicitH);
            }
        }

        if(queryGeneration){
            querySmarts=true;
            // The query string includes both brackets: from first-1 for last-first+2 characters,
            // e.g. first 5 and last 9 give 6 characters.
            querystr=new String(smilesBuffer,first-1,last-first+2);
            atom.setAtno(ANYATOM);
            atom.setMassno(0);
            atom.clear();
            try{
                // daylightCompatibility (option 'd') picks query string mode 1; errors in the
                // expression become MolFormatException.
                if(daylightCompatibility){
                    atom.setQuerystr(querystr, 1);
                }else{
                    atom.setQuerystr(querystr, 0);
                }
            }catch(IllegalArgumentException e){
                throw new MolFormatException("Error in smarts atom expression '" +
                                             querystr + "'");
            }
            arom=atom.getQueryAromaticity();
        }
        else if(islist && listcount>1){
            atom.setList(atomList, listcount);
        }
        if(componentLevel>0){
            atom.setQProp("c",componentLevel);
        }
        return arom;
    }

    /**
     * Reads the chirality marks ('@', '@@', '@TH1', ...) following an atom
     * symbol at idx.
     *
     * @return the position after the chirality marks
     */
    private int getChiSyms(int idx,String smiles,
                           int atno /* for N and S check*/){
      // Only '@' and '@@' (or "@TH1"/"@TH2") are kept as parity. Other classes print a warning and
      // leave the atom non-chiral, but hasChiralAtom stays set.
      if(smilesBuffer[idx]=='@'){
        thisAtomIsChiral = true;
        hasChiralAtom=true;
        int chiralityType=CHIRALITY_TETRAHEDRAL;
        chiralFlags=0;
        char chr_n = smilesBuffer[idx+1];// next character
        char chr_nn = smilesBuffer[idx+2]; // character after the next one

        // Two-letter class names are skipped here; the class number is read after them, e.g.
        // "@TH2" gives class 2.
        if(chr_n=='T' && chr_nn=='H'){
          chiralityType=CHIRALITY_TETRAHEDRAL;
          idx += 2;
        }else if(chr_n=='A' && chr_nn=='L'){
          chiralityType=CHIRALITY_ALLENELIKE;
          idx += 2;
        }else if(chr_n=='S' && chr_nn=='P'){
          chiralityType=CHIRALITY_SQUAREPLANAR;
          idx += 2;
        }else if(chr_n=='T' && chr_nn=='B'){
          chiralityType=CHIRALITY_TRIGONALBIPYRAMIDAL;
          idx += 2;
        }else if(chr_n=='O' && chr_nn=='H'){
          chiralityType=CHIRALITY_OCTAHEDRAL;
          idx += 2;
        }
        boolean numberRead=false;
        int cv=0;
        char c = smilesBuffer[++idx];
        while(c>='0' && c<='9'){
          cv=10*cv+(c-'0');
          c = smilesBuffer[++idx];
          numberRead=true;
        }
        // With no number, "@@" counts as class 2 and a single '@' as class 1.
        if(!numberRead ){
            if(c=='@'){cv=2;idx++;}else cv=1;
        }

        if (cv <= 2 && cv > 0 && chiralityType==CHIRALITY_TETRAHEDRAL) {
            chiralFlags=cv-1;
        }else{
          System.err.println("Not supported chirality type in SMILES: " + smiles);
          thisAtomIsChiral=false;
        }

        // A '?' after the mark (flag 2) makes the string SMARTS; an 'H' sets flag 4 and is left
        // for readSmartsAtom to read as the H count.
        if (smilesBuffer[idx] == '?') {
            chiralFlags |= 2;
            idx++;
            querySmarts=true;
        }

        if (smilesBuffer[idx] == 'H') {
            chiralFlags |= 4;
        }
        else if(smilesBuffer[idx] != '+' && (atno==7 || atno==16)){
          chiralFlags |= 4;
          idx++;
        }
      }
      // in any case return index - could be without any change
      return idx;
    }

    /**
     * Starts the neighbour row of a chiral center. Slots 0-3 are neighbours (-9999 unset), 4 the
     * center, 5 the flags, 6 the expected count, 7 the filled count, 8 the branch depth. For
     * "N[C@H](C)O" the row fills as N, -9999 (the H), C, O.
     */
    private void addChiEntry(int la,MolAtom a){
        int[] achi = new int[] {-9999, -9999, -9999, -9999, // nodes
            currentAtomIndex, // central node place
            chiralFlags, // parity
            4, // part_cnt: 4 at first
            0, // the current parcnt filled
            branchStackPointer // bsi: branch stack position
            };
        // The previous atom, when there is one, is always the first neighbour in SMILES order.
        if (la>=0) {
            achi[0] = la; // the previous atom
            achi[7] = 1; // there is one now, previous

            if (((chiralFlags & 4) != 0)) {
                achi[5] |= 0x10; // the H follows the previous atom
            }
        }
        // A bracket H takes the next slot without an index; paritySmi2Mol finds it through flag 4.
        if (((chiralFlags & 4) != 0)) {
            achi[7]++;
        }
        chiralNeighbours[nextChiralCenter++] = achi;
        thisAtomIsChiral = false;
        chiralFlags=0;
    }

    /**
     * adds the current atom as neighbour to the pending chiral center
     *
     * @param bbeg
     *            boolean: this is a branch opening bracket
     * @param bcoac
     *            come out after a closed branch or after a chiral center
     */
    private void devChiEntry(boolean bbeg, boolean bcoac) {
        // Only the newest not-ready entry is updated; older ones are passed over once an entry is
        // handled.
        for (int tia = nextChiralCenter-1; tia >= 0; tia--) {
            int[] achi = chiralNeighbours[tia];
            if ((achi[5] & CHI_READY) != 0) {
                continue;
            }
            boolean didit = false;
            if (bbeg) { // 1. case: following branch opening character
                // After '(' the new atom is a neighbour only if the branch was opened directly on
                // the center at the depth where the entry was made. The entry counts as handled
                // even when nothing is added.
                if (achi[8] == branchStackPointer - 1
                            && achi[4] == branchStack[branchStackPointer - 1]) {
                    achi[achi[7]++] = currentAtomIndex;
                }
                didit = true;
            } else if (bcoac &&
                       achi[8] == branchStackPointer && achi[7] < achi[6]) {
                achi[achi[7]++] = currentAtomIndex;
                didit = true;
            }
            if (didit) {
                if (achi[7] >= achi[6]) {
                    achi[5] |= CHI_READY;
                }
                break; // handled
            }
        }
    }

  private void paritySmi2Mol(Molecule mol,final String smiles) throws IOException{
    for(int i=0;i<nextChiralCenter;i++){
      int[] achi=chiralNeighbours[i];
      mol.getAtom(achi[4]).valenceCheck();
      int par=0;
      if ((achi[5]&CHI_READY)!=0){
	int tmp;
        // For '@@' slots 2 and 3 are swapped, which turns the order into the '@' one so that only
        // one case follows.
        if((achi[5]&1)!=0){
          tmp=achi[3];achi[3]=achi[2];achi[2]=tmp; // '@@': reverse neighbour order
        }
	// hys is 1 when an H was written inside the brackets. That H has no atom, so its slot stays
	// -9999; pooh is its slot, 1 when it follows the previous atom (flag 0x10), else 0.
	int hys = (achi[5]&4)>>2 ; // 1 if there is an H in the brackets
	int pooh = hys==0?-1:((achi[5]& 16 ) != 0?1:0); // position of that H
        int largest=-1;
	int max=-1;
	for(int j=0;j<achi[6];j++){ // number of neighbours
          MolAtom a=null;
          int achij=achi[j];
          // An explicit hydrogen neighbour with no mass number counts like a bracket H. Two Hs
          // stop the loop and leave the parity at 0.
          if(achij>=0 && (a=mol.getAtom(achij)).getAtno()==1 && a.getMassno()==0){
            if(++hys>1){
              break;
            }
            pooh=j;
          }
          if(achij>max){largest=j;max=achij;}
	}
        if(hys<=1){
          int from=hys==1?pooh:largest; // the H or the highest-number atom
          // The H (or else the highest-index neighbour) is swapped into slot 0 and the other two
          // slots are swapped as well. Two swaps keep the handedness: from 1 swaps 2 and 3, from 2
          // swaps 1 and 3, from 3 swaps 1 and 2.
          if(from!=0){ // if it is not in a 0 place exchange with it
	    tmp=achi[0];achi[0]=achi[from];achi[from]=tmp; // swap with the first neighbour
            int x=from==1?2:1;
            int y=6-from-x;
            tmp=achi[x];achi[x]=achi[y];achi[y]=tmp; // the other two to swap places
          }
          par=16;
          int x=achi[1];int y=achi[2];
          int z=achi[3];
          int min=Math.min(Math.min(x,y),z);
          int smallest=x==min?1:(y==min?2:3);
          // Parity 16 when the last three ascend cyclically, 32 otherwise, e.g. 3,5,7 and 5,7,3
          // give 16, while 3,7,5 gives 32.
          if(smallest==1 && y>z || smallest==2 && z>x
             || smallest==3 && x>y){
              par=32;
          }
        }
        if((achi[5]&2)!=0){ // have '?'?
          par |= 0x40;
        }
      }else{
        System.err.println("WARNING: Chiral center has wrong connectivity at atom "+
                           (achi[4]+ 1 ) + " in smiles: " + smiles +
                           "\nThe chirality is ignored.");
	par=0;
      }
      // An entry that never collected all its neighbours ends with parity 0.
      mol.getAtom(achi[4]).setFlags(par,112);
    }
  }

  private void finalizeLastDoubleBond(int la ){
      int idx = nextStereo2Modifier - 1;
      int[] adbm = doubleBondStereoModifiers[idx];
      adbm[1] = la;
      adbm[2] |= 1;// sets DONE bit
      lastBondIsDBSM = false;
  }


  /**
   * Sets the stereo flags of every double bond from the records made for '/' and '\'. A bond with
   * a one-bond end gets none. If one of the two records is missing, the bond gets 96.
   */
  private void finalizeDoubleBondStereo(Molecule mol){
       int nbonds = mol.getBondCount();
       for (int i = 0; i < nbonds; i++) {
           MolBond b = mol.getBond(i);
           if (b.getType() == MolBond.DOUBLE) {
               MolAtom a2 = b.getAtom1();// v2
               MolAtom a3 = b.getAtom2();// v3
               if(a2.getEdgeCount()<2 || a3.getEdgeCount()<2){
                   // terminal double bond: no stereo
                   b.setStereo2Flags(null, null, 0);
                   continue;
               }
               if (stereo2CheckAllowed)
               {
                   int ia1=-1;
                   int ia2=mol.indexOf(a2);
                   int ia3=mol.indexOf(a3);
                   int ia4=-1;
                   int fNode1 = -1;
                   int fNode2 = -1;
                   int ia = -1;
                   boolean ringDoubleConn=false;
                   boolean ringConnection1=false;
                   boolean ringEndConnection1=false;
                   boolean ringConnection2=false;
                   boolean ringEndConnection2=false;
                   // The first neighbour of each end atom that has a record with that end atom is
                   // the reference atom.
                   for (int j = 0; j < a2.getEdgeCount(); j++) {  // neighbour of the begin atom
                       CNode a = a2.getLigand(j);
                       ia = mol.indexOf(a);
                       if((fNode1 = dbMod(ia,ia2)) == -1)
                       {
                           continue;
                       }
                       ia1=ia;
                       ringEndConnection1 = (fNode1 & 0x20) != 0;
                       ringConnection1 = (fNode1 & 0x40) != 0;
                       ringDoubleConn = (fNode1 & 0x80) != 0;
                       break;
                   }
                   if (fNode1 != -1) {
                       for (int j = 0; j < a3.getEdgeCount(); j++) {  // neighbour of the end atom
                           CNode a = a3.getLigand(j);
                           ia = mol.indexOf(a);
                           if((fNode2 = dbMod(ia,ia3)) == -1)
                           {
                               continue;
                           }
                           ia4=ia;
                           ringEndConnection2 = (fNode2 & 0x20) != 0;
                           ringConnection2 = (fNode2 & 0x40) != 0;
                           ringDoubleConn = ringDoubleConn || (fNode2 & 0x80) != 0;
                           break;
                       }
                   }
                   if (fNode1 != -1 && fNode2 != -1) {
                       int stereo=0;
                       // The same direction character on both sides gives 32, different ones 64:
                       // "F/C=C/F" gives 32 and "F/C=C\F" gives 64. Atom order and ring closures
                       // then flip the value.
                       stereo |= (fNode1&2)==(fNode2&2)?32:64;
                       if(ringDoubleConn){
                            if(ia1<ia2 && !ringConnection1){
                                stereo=(stereo==32)?64:32;
                            }
                            if(ia4>ia3 && !ringConnection2 || ringConnection2){
                                stereo=(stereo==32)?64:32;
                            }
                       }else if(ia1 > ia2 && !ringConnection1){
                            stereo=(stereo==32)?64:32;
                       }
                       if(ringConnection1 &&
                          ( ia1 > ia2 && !ringEndConnection1 ^ ringDoubleConn ||
                            ia1 < ia2 && ringEndConnection1 )){
                           stereo=(stereo==32)?64:32;
                        }
                        if(ringConnection2 &&
                                           ( ia4>ia3 && ringEndConnection2 ||
                                             ia4<ia3 && !ringEndConnection2 )){
                            stereo=(stereo==32)?64:32;
                        }
                       // A '?' after either mark adds 128 to the value.
                       if ( ((fNode1 | fNode2) & 4) != 0) // '?' after / or \
                       {
                           stereo |= 128;
                       }
                       b.setStereo2Flags(mol.getAtom(ia1),mol.getAtom(ia4), stereo);
                    } else {
                       b.setStereo2Flags(null, null, 96);
                    }
                }
            } // if b.getType()==DOUBLE
        }// mind the bonds
  }

    // returns the flags of the double bond stereo modifier between the two atoms, -1 if none
    private int dbMod(int a1, int a2){
        int reply=-1;
        for(int i=0;i<nextStereo2Modifier;i++){
            int[] adbm=doubleBondStereoModifiers[i];
            int adbm0=adbm[0];
            int adbm1=adbm[1];
            if((adbm0 == a1 && adbm1 == a2) ||
               (adbm0 == a2 && adbm1 == a1))
                return adbm[2];
        }
        return reply;
    }


  /**
   * Records the first two '>' positions and the end of the SMILES part, which is the first space
   * or tab. Query operators outside brackets, or '#' inside them, mark the string as SMARTS before
   * parsing.
   */
  private void initReac(String smi) {
    reactionIndex1=-1;
    reactionIndex2=-1;
    reactionIndex3=smi.length();
    boolean inBracket=false;
    for(int i=0;i<smi.length();i++){
      char c=smi.charAt(i);
      if(c=='>'){
	      if(reactionIndex1<0){
          reactionIndex1=i;
        }else if(reactionIndex2<0){
          reactionIndex2=i;
        }
      }
      else{
        if(c==' ' || c=='\t'){reactionIndex3=i;break;}
        if(c == '['){
          inBracket = true;
        }
        else if(c == ']'){
          inBracket = false;
        }
        else if (inBracket){
          if (c == '#'){
            querySmarts = true;
          }
        }
        else if (c == ',' || c == '&' || c == ';' || c == '!'){
            // query operators
            querySmarts = true;
        }
      }
    }
  }

  /**
   * Counts the chirality marks and the up/down bonds so that their records
   * can be stored in arrays of the right size.
   *
   * @param smi
   *            String SMILES string
   * @return true if there are chirality marks or up/down bonds
   */
  boolean initStereo(String smi) {
    // Counts '@' runs (so "@@" counts once) and '/' or '\' marks over the whole line. The counts
    // are upper bounds used to size the stereo arrays.
    parityCheckAllowed = false;
    stereo2CheckAllowed = false;
    doubleBondFixes = false;
    int l = smi.length();
    int npars = 0; // number of chirality marks
    int ndbss = 0; // number of up/down bond marks
    int neb = 0; // maximal branch depth
    int numberOfBranches = 0;
    char pc = ' '; // previous character
    boolean inBracket = false;
    for (int i = 0; i < l; i++) {
      char c = smi.charAt(i);
      if (c == '@'){
        npars++;
        while (++i < l && (c = smi.charAt(i)) == '@') {continue;}
        pc = '@';
        i--;
      }
      else if (c == '(') {
        neb = ++numberOfBranches > neb ? numberOfBranches : neb;
      }
      else if (c == ')') {
        numberOfBranches--;
      }
      else if (c == '\\' || c == '/') {
        ndbss++; /* E.g.: 'F/C=C/F' */
      }
      else if (c == '['){
        inBracket = true;
      } else if(c == ']') {
        inBracket = false;
      } else if(c == '=') {
        doubleBondFixes = true;
      }
      pc = c;
    }
    // explicitBond is fresh for every molecule, even one without stereo marks.
    explicitBond = new BitSet();
    chiralNeighbours = null;
    doubleBondStereoModifiers = null;
    if (npars <= 0 && ndbss <= 0){
      smilesBondIndex = null;
      return false;
    }

    if (npars > 0) {
      parityCheckAllowed = true;
      chiralNeighbours = new int[npars][];
      nextChiralCenter = 0;
      thisAtomIsChiral = false;
    }
    if (ndbss > 0) {
      doubleBondFixes = true;
      stereo2CheckAllowed = true;
      doubleBondStereoModifiers = new int[ndbss][];
      nextStereo2Modifier = 0;
      lastBondIsDBSM = false;
      // One slot per input character, so each bond character can point to its bond.
      smilesBondIndex = new int[l];
    } else {
      smilesBondIndex = null;
    }
    return true;
  }

    /**
     * Only implicit single bonds change: between two atoms that may be aromatic they become 6, and
     * 4 when both are flagged aromatic and in a ring. Only the low 3 bits of the flags change.
     */
    private static boolean setBondTypes(Molecule m,
                                 BitSet inRing,
                                 int[] atomFlags,
                                 BitSet explicitBond)
  {
    for (int i = 0; i < m.getBondCount(); i++) {
      MolBond b = m.getBond(i);
      int t = b.getType();
      MolAtom a1 = b.getAtom1();
      MolAtom a2 = b.getAtom2();
      int i1 = m.indexOf(a1);
      int i2 = m.indexOf(a2);
      int arom1 = atomFlags[i1] & AROM_MASK;
      int arom2 = atomFlags[i2] & AROM_MASK;
      boolean inR1 = inRing!=null?inRing.get(i1):false;
      boolean inR2 = inRing!=null?inRing.get(i2):false;
      if (t == 1 && (explicitBond==null || !explicitBond.get(i))) {
        // An atom may be aromatic if its flag is 3, or it is code 238 or ANYATOM with no
        // aromaticity flag.
        boolean aromaliph_1=arom1==3 || ((a1.getAtno()==MolAtom.NOTLIST || a1.getAtno()==MolAtom.ANY) && arom1==0);
        boolean aromaliph_2=arom2==3 || ((a2.getAtno()==MolAtom.NOTLIST || a2.getAtno()==MolAtom.ANY) && arom2==0);
        // implicit bond between possibly aromatic atoms is single or aromatic
        if ( (arom1 == QAROMATIC || aromaliph_1 ) &&
            (arom2 ==
             QAROMATIC || aromaliph_2
            )) {
          t = 6;
        }
        if (inR1 && inR2 && arom1 == QAROMATIC && arom2 == QAROMATIC) {
          t = 4;
        }
        b.setFlags( (b.getFlags() & ~7) | t);
      }
    }
    return true;
  }

  private boolean readReac(String smiles,Molecule mol)
  throws IOException{
    return SmilesImportX.readReac(this, smiles, mol);
  }

      /**
       * breaks returning fields of SMILES line and sets extended stereo information
       * @param beginIndex int
       * @param line String,
       */
      public String[] readFieldsAndExtStereo(int beginIndex, String line, Vector v,
                               Molecule m) throws IOException {
         return SmilesImportX.readFieldsAndExtStereo(this, beginIndex, line, v, m);
      }

    // returns the position of the first '|', space or tab from beginIndex
    int readExtendedFeatures(int beginIndex, String line,
                             Molecule m) throws IOException{
        int i,last;
        last = line.length();
        for(i=beginIndex;i<last;i++){
            char c = line.charAt(i);
            if(c=='|' | c==' ' | c=='\t'){
                return i;
            }
        }
        return last;
    }
  /**
   * Uses the same codes as checkUpDownBond: 2 for '/', 0 for '\', -1 when neither occurs.
   */
  static int checkUpDownBondInQueryString(String qs){
      for(int i=0;qs!=null && i<qs.length();i++){
          char c = qs.charAt(i);
          if(c=='/' || c=='\\'){
              return (c=='/'?2:0);
          }
      }
      return -1;
  }

  /**
   * tries to set up the query string for a
   * given bond--we can only do this on isolated molecules, in general.
   */
  static void setupQueryStringsForCT(MoleculeGraph m, String smiles,
                                     int[] smilesBondIndex){
      SmilesImportX.setupQueryStringsForCT(m, smiles, smilesBondIndex);
  }

  /**
   * Opens a record with the current atom as one end and the other end unknown (-1). The caller
   * must already have room in dbsm, which initStereo provides.
   */
  boolean checkUpDownBond(char c, int[][] dbsm, char[] smiBuff,int i){

    int flag = c=='/'? 2 : c=='\\' ? 0: -1;
    if (flag >= 0) { //decision by following characters in smilesBuffer
      if(smiBuff.length>i+1 && smiBuff[i+1]=='?'){
        flag |= 4;
        querySmarts=true;
      }
      int[] adbm = new int[] {
      currentAtomIndex, // begin atom
      -1, // the other atom is not known yet
      flag};
      dbsm[nextStereo2Modifier++] = adbm;
      // The next bond is then built as a QueryBond carrying its type.
      possibleQueryBond=true;
      return true;
    }else{
      return false;
    }
  }
  /**
   * d-block, f-block and heavier elements and noble gases never get a radical.
   */
  static int radicalNumber(MolAtom a){
		if((a.getFlags()&0x70)!=0){
			return 0;
		}
		int atno = a.getAtno();
		if( (atno >20 && atno <31)
			|| (atno >38 && atno <49)
			|| (atno >56 && atno <81)
			|| (atno >88)
			|| (atno ==2 || atno ==10 || atno ==18 || atno ==36 || atno ==54 || atno==86)
		){
			return 0;
		}
		int valence = a.getValence();
		int charge = Math.abs(a.getCharge());

		int rad = -1;
		int noxstate=MolAtom.numoxstatesOf(atno);
		int vale;
		// The first oxidation state not below valence plus |charge| decides: |ox| 4 with valence 3
		// and charge 0 gives 1. Only 1 or 2 are kept; other values give 0.
		for(int i=0;i<noxstate && rad<0;i++){
			vale=Math.abs(MolAtom.oxstateOf(atno,i));
			rad = vale - valence - charge;
		}
		rad=rad==1?1:(rad==2?2:0);
		return rad;
	}

  static boolean hasAromaticLigand(MolAtom a,MoleculeGraph m,int[] atomFlags){
    for(int i=0;i<a.getBondCount();i++){
      int id=m.indexOf(a.getLigand(i));
      if ((atomFlags[id] & AROM_MASK) == QAROMATIC) {
        return true;
      }
    }
    return false;
  }
/**
 * for external shortcut to the readSmartsAtom() method
 * @param s String
 * @param a MolAtom
 * @return boolean
 */
private boolean readSmartsAtom(String s, MolAtom a){
    int smilen = s.length();
    if (smilesBuffer.length < smilen + 1) {
        smilesBuffer = new char[smilen + 16];
    }
    s.getChars(0, smilen, smilesBuffer, 0);
    try{
        querySmarts=true;
    	// Reads from 1 to length-1, so the text must keep its outer brackets.
    	readSmartsAtom(1, smilen-1, a, s);
    	return true;
    }catch(IOException e){
        return false;
    }
}

/**
 * The rows are the chiralNeighbours records; slot 4 is the center atom.
 */
private static boolean hasNotSupportedChirality(int[][] chiralFlags, MoleculeGraph m){
    if(chiralFlags==null){
        return false;
    }
    for(int i=0;i<chiralFlags.length;i++){
        if(chiralFlags[i]!=null){
            if(m.getAtom(chiralFlags[i][4]).getBondCount()>4){
                return true;
            }
        }
    }
    return false;
}


    /**
     * For list codes 238 and 110, every member must be a halogen.
     */
    static boolean isHalogen(int an, MolAtom a){
            if (an == MolAtom.NOTLIST ||
                an == MolAtom.LIST
                ) {
				boolean allHalogen=true;
				int[] n = a.getList();
				for(int i=0;i<n.length;i++){
					 if(!isHalogen(n[i], null)){
					 	return false;
					}
				}
				return true;
            } else {
                return ( an == 9 || an == 17 || an == 35 || an == 53 ||
                        an == 85);
            }
    }
/**
 * returns zero if there is no query bond or if the query bonds
 * compensate for each other.
 *
 * 1. query bonds of unknown type are counted +1 2. other bonds of unknown
 * type are counted -2
 */
static int getQueryBondCount(final MolAtom a){
    // One QueryBond of type 0 plus one plain bond of type 0 gives 1 - 2 = -1.
    int n=0;
    for (int i = a.getBondCount() - 1; i >= 0; i--) {
        MolBond b = a.getBond(i);
        if (b instanceof QueryBond &&
            b.getType() == 0) {
            n++;
        } else if (b.getType() == 0) {
            n = n - 2;
        }
    }
    return n;
}

}
