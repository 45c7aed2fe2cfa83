/*
 * Reads a PDB-format text stream into a MacroMolecule by making two passes over the same input. A
 * static table, parsed from a colon-separated string, maps each six-character record name to an id
 * and a set of properties, including which passes handle it. Each line is looked up in that table
 * and dispatched by reflection to the public method named "process" plus the record name. Pass 1
 * counts models, chains, residues, atoms per chain and per hetero group, and water atoms, and it
 * registers modified residues. read() then builds the MacroMolecule from those counts, rewinds the
 * stream, and runs pass 2, which feeds headers, sequence, secondary structure, atoms and bonds
 * into it. setInput must be called before read.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PDBReader {

    /**
     * Hydrogenation modes are passed unchanged to MacroMolecule.end at END in pass 2. The bits
     * nest: 1 lies within 3, and 3 lies within 7.
     */
    final public static int HYDROGENIZE_NO = 0;
    final public static int HYDROGENIZE_LIGAND = 1;
    final public static int HYDROGENIZE_ALL = 3;
    final public static int HYDROGENIZE_OPT = 7;
    final public static int ADD_LP = 32;

    
    /**
     * Each entry is NAME:multiplicity[:column]:mandatory:pass1:pass2. Multiplicity is S (single),
     * M (multiple), G (grouping) or O (other). A trailing C marks a continued record and is
     * followed by the 1-based column where the continuation number ends. For example,
     * "TITLE:SC:10:M:-:+" is single, continued up to column 10, mandatory, and handled in pass 2
     * only. The position of an entry gives its id, and checkConsistency relies on that order.
     */
    private static final String PDB_RECORD_TYPES =
        "HEADER:S:M:+:+:OBSLTE:SC:10:O:-:-:TITLE:SC:10:M:-:+:CAVEAT:SC:10:O:-:-:COMPND:SC:10:M:+:+:SOURCE:SC:10:M:-:+:KEYWDS:SC:10:M:-:+:EXPDTA:SC:10:M:-:+:AUTHOR:SC:10:M:-:+:REVDAT:M:M:-:+:" +
        "SPRSDE:SC:10:O:-:-:JRNL:O:O:-:-:REMARK:O:O:-:-:DBREF:M:O:-:+:SEQADV:M:O:-:-:SEQRES:M:O:+:+:MODRES:M:O:+:+:" +
        "FTNOTE:MC:10:O:-:-:HET:M:O:+:+:HETNAM:MC:10:O:+:+:HETSYN:M:O:-:-:FORMUL:MC:18:O:-:-:HELIX:M:O:-:+:SHEET:M:O:-:+:" +
        "TURN:M:O:-:+:SSBOND:M:O:-:-:LINK:M:O:-:-:HYDBND:M:O:-:-:SLTBRG:M:O:-:-:CISPEP:M:O:-:-:SITE:M:O:-:-:CRYST1:S:M:-:-:" +
        "ORIGX1:S:M:-:-:ORIGX2:S:M:-:-:ORIGX3:S:M:-:-:SCALE1:S:M:-:-:SCALE2:S:M:-:-:SCALE3:S:M:-:-:MTRIX1:M:O:-:-:" +
        "MTRIX2:M:O:-:-:MTRIX3:M:O:-:-:TVECT:M:O:-:-:MODEL:G:O:+:+:ATOM:M:O:+:+:SIGATM:M:O:-:-:ANISOU:M:O:-:-:" +
        "SIGUIJ:M:O:-:-:TER:G:O:+:+:HETATM:M:O:+:+:ENDMDL:G:O:-:+:CONECT:M:O:+:+:MASTER:S:M:-:-:END:S:M:+:+:";

    /**
     * Must equal the number of entries in the table string, which holds 53. Otherwise the static
     * initializer runs past the end of the array.
     */
    private static final int PDB_RECORD_TYPE_COUNT = 53;
    
    /**
     * When false, checkConsistency returns at once. verbose prints skipped lines and errors to
     * stderr. suppressErrors keeps a BadMoleculeException raised by a record from ending the read.
     */
    private boolean consistencyCheck = false;
    private boolean verbose = false;
    private boolean suppressErrors = true;
    /**
     * One parsed table entry. Its flags are packed into the properties bitmask, which the accessor
     * methods below test.
     */
    private static class PDBRecordType {
	
	private static final int SINGLE = 1;
	private static final int MULTIPLE = 2;
	private static final int CONTINUED = 4;
	private static final int GROUPING = 8;
	private static final int OTHER = 16;
	private static final int MANDATORY = 32;
	private static final int FIRST_PASS = 64;
	private static final int SECOND_PASS = 128;
	
	/**
	 * Has room for seven characters, so any name of up to six letters fits. typeAsString is later
	 * padded with spaces to six so it matches columns 1-6 of a line, for example "END" becomes
	 * "END   ".
	 */
	public char[] type = new char[7];
	public String typeAsString = null;
	public String processMethodName = null;
	public int properties = 0;
	/**
	 * 0-based index of the last digit of the continuation field, or -1 when the record type is not
	 * continued.
	 */
	private int continuationAt = -1;
	
	/**
	 * Consumes exactly one entry from the shared tokenizer: five tokens, or six when a
	 * continuation column follows. This leaves the next call positioned at the next record name.
	 */
	public PDBRecordType(StringTokenizer st) {
	    typeAsString = st.nextToken();
	    typeAsString.getChars(0, typeAsString.length(), type, 0);
	    // The method name is built before padding, so "END" yields "processEND" and not a name
	    // with trailing blanks.
	    processMethodName = "process" + typeAsString;
	    while (typeAsString.length() < 6) {
		typeAsString += " ";
	    }
	    
	    String mul = st.nextToken();
	    boolean mayCont = false;
	    // Only S and M may carry the C suffix. For G and O the second character is not examined.
	    switch (mul.charAt(0)) {
	    case 'S': properties |= SINGLE; mayCont = true; break;
	    case 'M': properties |= MULTIPLE; mayCont = true; break;
	    case 'G': properties |= GROUPING; break;
	    case 'O': properties |= OTHER; break;
	    default: asser(false); break;
	    }
	    if (mayCont && mul.length() == 2) {
		// continued record type
		asser(mul.charAt(1) == 'C');
		properties |= CONTINUED;
		String contAt = st.nextToken();
		// Converts the 1-based column to a 0-based index, so "10" becomes 9.
		continuationAt = Integer.parseInt(contAt) - 1;
	    }

	    String mano = st.nextToken();
	    // A malformed table entry throws a RuntimeException during class initialization.
	    asser(mano.length() == 1 && (mano.charAt(0) == 'M' || mano.charAt(0) == 'O'));
	    properties |=  (mano.charAt(0) == 'M') ? MANDATORY : 0;
	    
	    String impl = st.nextToken();
	    asser(impl.length() == 1 && (impl.charAt(0) == '-' || impl.charAt(0) == '+'));
	    properties |= (impl.charAt(0) == '+') ? FIRST_PASS : 0;
	    
	    impl = st.nextToken();
	    asser(impl.length() == 1 && (impl.charAt(0) == '-' || impl.charAt(0) == '+'));
	    properties |= (impl.charAt(0) == '+') ? SECOND_PASS : 0;
	}
	
	public String getType() {
	    return typeAsString;
	}
	public boolean single() {
	    return (properties & SINGLE) != 0;
	}
	public boolean multiple() {
	    return (properties & MULTIPLE) != 0;
	}
	public boolean continued() {
	    return (properties & CONTINUED) != 0;
	}
	public boolean grouping() {
	    return (properties & GROUPING) != 0;
	}
	public boolean other() {
	    return (properties & OTHER) != 0;
	}
	public boolean mandatory() {
	    return (properties & MANDATORY) != 0;
	}
	/**
	 * Pass 1 tests FIRST_PASS; any other pass value tests SECOND_PASS.
	 */
	public boolean inPass(int pass) {
	    return (pass == 1) ? (properties & FIRST_PASS) != 0 : (properties & SECOND_PASS) != 0;
	}
	public int continuationAt() {
	    return continuationAt;
	}
	
	void dump() {
	    System.out.print(type + ":");
	    System.out.print(((properties & SINGLE) != 0) ? "S" : "");
	    System.out.print(((properties & MULTIPLE) != 0) ? "M" : "");
	    System.out.print(((properties & CONTINUED) != 0) ? "C" : "");
	    System.out.print(((properties & GROUPING) != 0) ? "G" : "");
	    System.out.print(((properties & OTHER) != 0) ? "O" : "");
	    System.out.print(((properties & MANDATORY) != 0) ? ":M:" : ":O:");
	    System.out.print(((properties & FIRST_PASS) != 0) ? "+:" : "-:");
	    System.out.println(((properties & SECOND_PASS) != 0) ? "+:" : "-:");
	}
	
    }
    
    /**
     * The index into this array is the id stored as the value in pdbRecordTypeNameToId. Keys are
     * the padded six-character names.
     */
    private static PDBRecordType[] pdbRecordTypes = new PDBRecordType[PDB_RECORD_TYPE_COUNT];
    private static Hashtable pdbRecordTypeNameToId =  new Hashtable();
    
    /**
     * Holds the current input line as a char array and extracts fixed-column fields from it. All
     * positions are 0-based, so PDB column n is index n-1. The buffer holds 100 characters, so a
     * longer line makes getChars throw. Characters beyond lineLen remain from earlier lines,
     * because the buffer is never cleared.
     */
    private class Line {

	MolInputStream is;
	private char[] line = new char[100];
	private String lineAsString = null;
	private int lineLen = 0;
	/**
	 * Count of lines read since the last reset. It is used only in error messages.
	 */
	private int lineCount = 0;
	private int type = -1;
	/**
	 * The cursor for getToken. It points at the terminator that ended the previous token.
	 */
	private int tokenPos = -1;
	private String tokenTerm = null;
	
	
	public Line(MolInputStream is) {
	    this.is = is;
	    // Marks with the largest read limit so that reset can return here after a whole pass has
	    // been read.
	    this.is.mark(Integer.MAX_VALUE);
	}
	
	public void reset() throws IOException {
	    is.reset();
	    lineCount = 0;
	}

	/**
	 * Returns to the mark and then skips filePosition forward. read() uses this to start pass 2
	 * from the pointer it saved before pass 1.
	 */
	public void reset(long filePosition) throws IOException {
	    is.reset();
	    is.skip(filePosition);
	    lineCount = 0;
	}
	
	/**
	 * Returns 1 at end of input, 2 when columns 1-6 name no known record, and 0 otherwise. On a 2
	 * result, type keeps the id of the previous recognized line.
	 */
	public int read( ) throws IOException {
	    tokenPos = -1;
	    tokenTerm = null;
	    lineAsString = is.readLine();
	    if (lineAsString == null)
		return 1;
	    lineCount++;
	    lineLen = lineAsString.length();
	    lineAsString.getChars(0, lineLen, line, 0);
	    // Padding is applied only to lineAsString, so a short line such as "TER" still yields the
	    // key "TER   ". The char array and lineLen keep the real length.
	    if (lineAsString.length() < 6) {
		lineAsString = lineAsString.concat("      ");
	    }
	    Integer t = (Integer) pdbRecordTypeNameToId.get(lineAsString.substring(0,6));
	    if (t == null)
		return 2;
	    type = t;
	    return 0;
	}
	
	public int getType() {
	    return type;
	}
	
	/**
	 * Reads a right-aligned number of up to two digits ending at continuationAt. A blank field
	 * counts as 1, for the first line of a continued record. With index 9, "  2" gives 2 and "12"
	 * gives 1*10+2=12.
	 */
	public int getContinuation(int continuationAt) {
	    if ( line[continuationAt] == ' ')
		return 1;
	    else if (line[continuationAt-1] == ' ')
		return line[continuationAt] - 48;
	    else
		return (line[continuationAt-1] - 48) * 10 + (line[continuationAt] - 48);
	}
	
	/**
	 * Skips spaces from pos, then matches substr there. It returns the index just past the match,
	 * or -1 when there is no match. For "COMPND    CHAIN: A;" with pos 10, it returns 16. A line
	 * that ends partway through substr still counts as a match.
	 */
	public int strCompare(String substr, int pos) {
	    while(pos < lineLen && line[pos] == ' ')
		pos++;
	    if (pos == lineLen)
		return -1;
	    int i;
	    for (i = 0; i < substr.length() && pos + i < lineLen; i++) {
		if (line[pos + i] != substr.charAt(i)) 
		    return -1;
	    }
	    return pos + i;
	}
	
	/**
	 * Skips ahead to the first digit or '-', then accumulates digits until a non-digit, term or
	 * the end of the line. It returns -1 when no digit or '-' is found, which cannot be told apart
	 * from a parsed -1. For "MOL_ID: 1;" read from after the colon, it returns 1.
	 */
	public int getInt(int pos, char term) {
	    int i;
	    for (i = pos; i < lineLen && (line[i] < '0' || line[i] > '9') && (line[i] != '-'); i++) // seek number
		;
	    if (i == lineLen)
		return -1;
	    char ch = line[i];
	    int sign = 1;
	    if (ch == '-') {
		sign = -1;
		ch = line[++i];
	    }
	    int r = 0;
	    for (; i != lineLen && '0' <= ch && ch <= '9' && ch != term; i++, ch = line[i]) 
		r = r * 10 + (ch - 48);
	    return sign * r;
	}
	
	/**
	 * Parses an integer in the inclusive column range from..to, skipping only leading blanks. A
	 * blank field, or one past the end of the line, gives -1. For columns 6-10 holding "   42", it
	 * returns 42.
	 */
	public int getInt(int from, int to) {
	    int i;
	    for (i = from; i < lineLen && i <= to && line[i] == ' '; i++) // seek number
		;
	    if (i == lineLen || i > to)
		return -1;
	    char ch = line[i];
	    int sign = 1;
	    if (ch == '-') {
		sign = -1;
		ch = line[++i];
	    }
	    int r = 0;
	    for (; '0' <= ch && ch <= '9' && i <= to; i++, ch = line[i]) 
		r = r * 10 + (ch - 48);
	    return sign * r;
	}

	
	/**
	 * Returns the text from pos up to the last occurrence of terminator in the line, trimmed of
	 * blanks. If the terminator is absent, it returns the rest of the line. For "MOLECULE:
	 * HEMOGLOBIN;" it returns "HEMOGLOBIN". It returns null for a blank result or when pos lies
	 * past the end of the line.
	 */
	public String getString(int pos, char terminator) {
	    if (pos >= lineLen)
		return null;
	    int lp;
	    for (lp = lineLen - 1; lp >= 0 && line[lp] != terminator; lp--)
		;
	    return (lp == -1) ? substring(pos) : substring(pos, lp);
	}
	
	/**
	 * Uses an inclusive upper column, clipped at the end of the line, and trims blanks. It returns
	 * null when the field is blank or missing.
	 */
	public String getString(int from, int to) {
	    if (from >= lineLen)
		return null;
	    return (to >= lineLen) ? substring(from) : substring(from, to + 1);
	}

	/**
	 * Keeps blanks, so callers can tell a blank one-character chain id or a "   " residue name
	 * from a missing one. It returns null when the line ends before from.
	 */
	public String getStringNoStrip(int from, int to) {
	    if (from >= lineLen)
		return null;
	    return (to >= lineLen) 
	    	? new String(line, from, lineLen - from)
		: new String(line, from, to + 1 - from);
	}
	
	/**
	 * Trims blanks from both ends of [from, to), with to exclusive. It returns null when nothing
	 * is left.
	 */
	private String substring(int from, int to) {
	    while (from < lineLen && from <= to && line[from] == ' ') 
		from++;
	    while (to <= lineLen && to > from && line[to-1] == ' ')
		to--;
	    if (from == lineLen || from > to)
		return null;
	    return new String(line, from, to - from);
	}
	
	private String substring(int from) {
	    return substring(from, lineLen);
	}
	
	/**
	 * Starts tokenization at pos. The cursor is set one before pos because getToken()
	 * pre-increments it.
	 */
	public String getToken(int pos, String term) {
	    tokenPos = pos -1;
	    tokenTerm = term;
	    return getToken();
	}

	/**
	 * Skips blanks, then reads until any character in tokenTerm. It returns null at the end of the
	 * line, including for a final token that no terminator follows. With ",; " on "A, B;",
	 * successive calls return "A", "B" and then null.
	 */
	public String getToken() {

	    tokenPos++;
	    while(tokenPos < lineLen && line[tokenPos] == ' ')
		tokenPos++;
	    if (tokenPos == lineLen)
		return null;
	    int firstPos = tokenPos;
	    while (tokenPos < lineLen &&  tokenTerm.indexOf(line[tokenPos]) == -1)
		tokenPos++;
	    return (tokenPos == lineLen) ? null : new String(line, firstPos, tokenPos - firstPos);
	}

	/**
	 * Works like getToken() but is bounded by the inclusive index maxPos instead of the line end.
	 * A token cut off at maxPos is still returned. If the line is shorter than maxPos, it returns
	 * null at once.
	 */
	public String getToken(int maxPos) {
	    if (maxPos > lineLen)
		return null;
	    tokenPos++;
	    while(tokenPos <= maxPos && line[tokenPos] == ' ')
		tokenPos++;
	    if (tokenPos > maxPos)
		return null;
	    int firstPos = tokenPos;
	    while (tokenPos <= maxPos &&  tokenTerm.indexOf(line[tokenPos]) == -1)
		tokenPos++;
	    return (tokenPos - 1 > maxPos) ? null : new String(line, firstPos, tokenPos - firstPos);
	}

	public char getChar(int pos) {
	    return line[pos];
	}

	/**
	 * Parses a fixed-column decimal by hand, with no exponent, and returns 0 for a blank field.
	 * Digits accumulate into e, while dec gains a factor of ten for each digit after the point.
	 * For "-12.345", e=12345 and dec=1000, giving -12.345.
	 */
	public float getFloat(int from, int to) {
	    for (; from < lineLen && from <= to && line[from] == ' '; from++)
		;
	    if (from == lineLen || from > to)
		return 0;
	    char ch = line[from];
	    float e = 0;
	    int sign = 1;
	    if (ch == '-') {
		sign = -1;
		ch = line[++from];
	    }
	    int dec = -1;
	    for (; from < lineLen && from <= to; from++) {
		ch = line[from];
		if (ch == '.')
		    dec = 1;
		else if ('0' <= ch && ch <= '9') {
		    e = e * 10 + (ch - 48);
		    if (dec != -1)
			dec *= 10;
		}
	    }
	    // no decimal point: the value is an integer
	    return sign * e / ((dec == -1) ? 1 : dec);
	}

    }
    
    static {
	// Each constructor call consumes one entry, so ids follow the order in the table string.
	StringTokenizer st = new StringTokenizer(PDB_RECORD_TYPES, ":");
	for (int rti = 0; st.hasMoreTokens(); rti++) {
	    pdbRecordTypes[rti] = new PDBRecordType(st);
	    pdbRecordTypeNameToId.put(pdbRecordTypes[rti].typeAsString, new Integer(rti));
	}
    }    
    
    /**
     * The keyword must be padded to six characters, for example "END   ", because the table keys
     * are padded.
     */
    public static boolean isPDBRecord(String keyword) {
	return pdbRecordTypeNameToId.containsKey(keyword);
    }
    
    /**
     * Set by processHEADER. If no HEADER record is seen in pass 1, read() switches to old format.
     */
    private boolean headerProcessed = false;
    /**
     * Indexed by the parent atom index within a residue, it counts the hydrogens already renamed
     * for that atom. It is cleared at each new residue in pass 2, and parent indices must stay
     * below 100.
     */
    private int[] fixedHydrogenCount = new int[100];

    
    /**
     * modelCount is counted in pass 1. modelSerial is the serial of the current MODEL, and it
     * limits most counting to model 1.
     */
    private int modelCount = 0;
    private int modelSerial = 1;

    
    /**
     * Only processCOMPND2 clears this, and that runs in pass 2. So during pass 1,
     * guessNumberOfChainsIfNeeded registers every chain id it is given.
     */
    private boolean noChainDefinition = true;
    /**
     * Maps a chain id to the index used in residueCountPerChain and atomCountPerChain, assigned in
     * order of first sight.
     */
    private Hashtable chains = new Hashtable();
    private int[] residueCountPerChain = null;
    private int[] atomCountPerChain = null;
    
    /**
     * Maps a hetero group id to its index in atomCountPerHeteroGroup.
     */
    private Hashtable heteroGroups = new Hashtable();
    private int[] atomCountPerHeteroGroup = null;
    
    private final static String WATER_RESIDUE_NAME[] = {"HOH","DOD","TIP", "TIP3"};

    /**
     * Counts of water oxygens and hydrogens, indexed like WATER_RESIDUE_NAME. They are filled in
     * pass 1 and handed to the molecule by addWater.
     */
    private int[] waterOCount = new int[WATER_RESIDUE_NAME.length];
    private int[] waterHCount = new int[WATER_RESIDUE_NAME.length];
    
    private boolean endOfCurrentMolecule = false;
    
    private final static String DEFAULT_CHAIN_ID = "A";
    /**
     * Identity of the last residue seen. Pass 1 uses it to count residues, and pass 2 uses it to
     * restart hydrogen renaming.
     */
    private String lastChainId = " ";
    private int lastResSeqNo = 0;
    private String lastResName = null;
    private char lastICode = ' ';
    
    /**
     * Map an atom serial in a modified residue to its atom index and residue name. processCONECT
     * uses them in pass 1 to add bonds to the residue definitions.
     */
    private Hashtable modresSerialToIndex = new Hashtable();
    private Hashtable modresSerialToResTypeId = new Hashtable();

    private Line line = null;
    
    private int pass = 0;
    /**
     * True when no HEADER is seen, or when its id code repeats in columns 73-76. In that case
     * processATOM derives the element from the atom name.
     */
    private boolean inOldFormat = false;
    private String idCode = null;
    /**
     * Default chain id for records that leave the chain blank. It resets to "A" at the first ATOM
     * of each model and at serial 1 of SEQRES, HELIX, SHEET and TURN, and processTER advances it.
     */
    private String nextChainId = DEFAULT_CHAIN_ID;
    private boolean firstATOM = true;
    /**
     * Kept between lines for checkConsistency. maxRecordTypeId is the highest table id seen so
     * far.
     */
    private int recordTypeId = -1;
    private int lastRecordTypeId = -1;
    private int maxRecordTypeId = -1;
    private int continuation, lastContinuation;
    
    private MacroMolecule mm;
    
    private boolean named = false;
    
    private int hydrogenizeMode = HYDROGENIZE_NO;
    /**
     * Controls whether mm.end runs at END in pass 2. It starts as true, and setHydrogenize can
     * only set it to true again.
     */
    private boolean fixBonds = true;
    private boolean fixBondTypes = false;    
    private BondsFromCoords bondsFromCoords = null;
	
    public PDBReader() {
	this.line = null;
    }
    
    public void setInput(MolInputStream is) {
	this.line = new Line(is);
    }
	
    /**
     * Any mode other than HYDROGENIZE_NO also forces fixBonds on, so the requested hydrogenation
     * reaches mm.end.
     */
    public void setHydrogenize(int hydrogenizeMode) {
	this.hydrogenizeMode = hydrogenizeMode;
	if (hydrogenizeMode != HYDROGENIZE_NO) {
	    fixBonds = true;
	}
    }
	
    public void setFixBondTypes(boolean fixBondTypes) {
	this.fixBondTypes = fixBondTypes;
    }

    /**
     * Handed to the MacroMolecule created in read(), between the two passes.
     */
    public void setBondsFromCoords(BondsFromCoords bondsFromCoords) {
	this.bondsFromCoords = bondsFromCoords;
    }
    
    /**
     * Reads forward without building anything until END or the end of input, and always returns
     * true. The END test looks at the type from before each read, so the line after END is
     * consumed too. Unrecognized lines keep the previous type.
     */
    public boolean skipMol() throws IOException {
	recordTypeId = line.getType();
	while (true) {
	    if (line.read() == 1 || pdbRecordTypes[recordTypeId].getType().trim().equals("END"))
		break;
	    recordTypeId = line.getType();
	}
	return true;
    }
    
    /**
     * The file pointer is saved before pass 1 so that pass 2 can start at the same line. The
     * method returns null when pass 1 finds no recognized record.
     */
    public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {
	long fp = getFilePointer();
	
	pass = 1;
	endOfCurrentMolecule = false;
	if (!readPass())
	    return null;
	
	// no HEADER record: treat the file as old format
	if(!headerProcessed) {
	    inOldFormat = true;
	}
	// no MODEL record: a single model
	if(modelCount == 0) { 
	    modelCount = 1;
	}
	// Pass 2 needs this object, and it can only be built after pass 1 has produced the model,
	// chain, residue and atom counts.
	mm = new MacroMolecule(modelCount, chains, residueCountPerChain, atomCountPerChain, heteroGroups, atomCountPerHeteroGroup);
	mm.setBondsFromCoords(bondsFromCoords);
	addWater();
	pass = 2;
	endOfCurrentMolecule = false;
	line.reset(fp);
	
	// Resetting these makes blank chain ids resolve in pass 2 exactly as they did in pass 1. This
	// keeps chain lookups consistent with the pass 1 counts.
	nextChainId = DEFAULT_CHAIN_ID;
	firstATOM = true;
	
	readPass();
	// Without an END record, processEND is called here so that mm.end and residue completion still
	// run.
	if (!endOfCurrentMolecule) processEND();
	return mm;
    }

    /**
     * Clears mol for a "pdb" import, then copies the macromolecule into it.
     */
    public void convert(MacroMolecule mm, Molecule mol) {
	mol.clearForImport("pdb");
	mm.toMolecule(mol);
    }
    
    public long getFilePointer() {
	return line.is.getFilePointer();
    }
    
    /**
     * Returns whether any recognized record was read. The loop stops at the end of input or when
     * processEND sets endOfCurrentMolecule.
     */
    private boolean readPass() throws IOException {
	    
	int lineOk;
	boolean notEmpty = false;
		
	while (!endOfCurrentMolecule) {

	    lineOk = line.read();
	    if (lineOk == 1)
		break;
	    else if (lineOk == 2) {
		// error or unknown record type, simply skip this line
		if (verbose)
		    System.err.println("PDB Error: " +  line.lineAsString + " in line " + line.lineCount + " is ignored." );
		continue;
	    }
	
	    notEmpty = true;
	    recordTypeId = line.getType();
	    // The continuation number is read only for continued types; other records leave the
	    // previous value in continuation.
	    if (pdbRecordTypes[recordTypeId].continued()) {
		continuation = line.getContinuation(pdbRecordTypes[recordTypeId].continuationAt());
	    }
	    
	    checkConsistency();

	    try {
		processRecord(); 
	    } catch (MacroMolecule.BadMoleculeException e) {
		if (verbose)
		    System.err.println("PDB Error: " + e.getMessage());  
		// With suppressErrors false, the record error ends the pass as an IOException. Otherwise,
		// reading goes on with the next line.
		if (!suppressErrors)
		    throw new IOException(e.getMessage());
	    }	    
	    lastRecordTypeId = recordTypeId;
	    lastContinuation = continuation;
	    if (lastRecordTypeId > maxRecordTypeId)
		maxRecordTypeId = lastRecordTypeId;
	}
	
	return notEmpty;
    }
    
    /**
     * Skips records that the table excludes from the current pass. It then looks up a public
     * no-argument method by name, which is why each process method is public and takes no
     * parameters. A missing method is reported, and reading continues.
     */
    private void processRecord() throws MacroMolecule.BadMoleculeException {
	if (!pdbRecordTypes[recordTypeId].inPass(pass))
	    return;
	
	try {
	    Method proc = getClass().getMethod(pdbRecordTypes[recordTypeId].processMethodName, (Class[]) null);
	    proc.invoke(this, (Object[])null);
	} catch (NoSuchMethodException e) {
	    e.printStackTrace();
	    System.err.println("Internal error in PdbImport.java. \nCurrent record: " + pdbRecordTypes[recordTypeId].processMethodName);
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	    System.err.println("Internal error in PdbImport.java.\nCurrent record: " + pdbRecordTypes[recordTypeId].processMethodName);
	} catch (InvocationTargetException e) {
	    // A BadMoleculeException is unwrapped so that readPass can handle it. Anything else,
	    // including the IOException from processMODEL, becomes a RuntimeException.
	    if (e.getTargetException() instanceof MacroMolecule.BadMoleculeException)
		throw (MacroMolecule.BadMoleculeException) e.getTargetException();
	    e.printStackTrace();
	    throw new RuntimeException("Internal error  in PdbImport, caused by " + e.getTargetException().getMessage()
				       + "\nCurrent record: " + pdbRecordTypes[recordTypeId].processMethodName);
	} 
    }
    
    /* 
     * Pass 1 counts models and collects the information shared by every model:
     * chains, hetero groups, modified residues, etc.
     */

    public void processHEADER() {
	    
	// The ID code comes from columns 63-66. HEADER runs in both passes, but mm exists only in pass
	// 2, so the header fields are stored then.
	idCode = line.getString(62, 65);
	inOldFormat = (idCode == null) || idCode.equals(line.getStringNoStrip(72,75));
	headerProcessed = true;

	if (pass == 2) {
		String classification = line.getString(10, 49);
		String depData = line.getString(50, 58);
		mm.addHeader(classification, depData, idCode);
	}
    }
    
    /**
     * TITLE, SOURCE, KEYWDS, EXPDTA and AUTHOR run only in pass 2, where mm exists. Each passes
     * columns 11-70 of every line.
     */
    public void processTITLE() {
	mm.addTitle(line.getString(10, 69));
    }
    
    public void processSOURCE() {
	mm.addSource(line.getString(10, 69));
    }
    
    public void processKEYWDS() {
	mm.addKeywords(line.getString(10, 69));
    }
    
    public void processEXPDTA() {
	mm.addExpData(line.getString(10, 69));
    }
    
    public void processAUTHOR() {
	mm.addAuthor(line.getString(10, 69));
    }
    
    /**
     * REVDAT is listed for pass 2, so this method must exist for the reflective lookup to succeed.
     */
    public void processREVDAT() {
	// ---- DO NOTHING ----
    }
 	
    public void processCOMPND() throws IOException, MacroMolecule.BadMoleculeException {
	switch (pass) {
	    case 1: processCOMPND1(); break;
	    case 2: processCOMPND2(); break;
	    default: break; // will not happen
	}
    }

    /**
     * Registers each chain id listed after "CHAIN:" with the next free index, mapping "NULL" to
     * "A". For "CHAIN: A, B;" this yields A→0 and B→1.
     */
    public void processCOMPND1() throws IOException, MacroMolecule.BadMoleculeException {
	int lastPos = line.strCompare("CHAIN:", 10);
	if (lastPos != -1) {
	    for (String chainId = line.getToken(lastPos + 1, ",; "); (chainId != null)  && (chainId.length() > 0); chainId = line.getToken()) {
		chains.put( (chainId.equalsIgnoreCase("null")) ? DEFAULT_CHAIN_ID : chainId, new Integer(chains.size()));
	    }
	}
    }

    /**
     * A MOL_ID line only records the id. A line with "MOLECULE:" supplies the compound name up to
     * its last ';'. Any other line, including a CHAIN line, is passed whole to addMolName.
     */
    public void processCOMPND2() throws IOException, MacroMolecule.BadMoleculeException {
	int lastPos = line.strCompare("MOL_ID:", 10);
	if (lastPos != -1) {
	    int molId = line.getInt(lastPos + 1, ';');
	    mm.addMolId(molId);
	    return;
	}
	lastPos = line.strCompare("MOLECULE:", 10);
	if (lastPos != -1) {
	    String output = line.getString(lastPos + 1, ';');
	    mm.addCompound(output);
	} 
	else {
	    mm.addMolName(line.getString(10, 71));
	}
	
	lastPos = line.strCompare("CHAIN:", 10);
	if (lastPos != -1) {
	    noChainDefinition = false;
	    for (String chainId = line.getToken(lastPos + 1, ",; ");
		(chainId != null) && (chainId.length() > 0);
		chainId = line.getToken()) {
		mm.addChain((chainId.equalsIgnoreCase("null")) ? 
			    DEFAULT_CHAIN_ID : chainId);
	    }
	}
    }
    
    public void processDBREF() throws MacroMolecule.BadMoleculeException {
	// A blank chain id in column 13 falls back to nextChainId.
	String chainId = line.getStringNoStrip(12, 12);
	if (isEmpty(chainId))
	    chainId = nextChainId;
	guessNumberOfChainsIfNeeded(chainId);
	int seqBegin = line.getInt(14, 17);
	int seqEnd = line.getInt(20, 23);
    }
    
    /**
     * Pass 1 only registers the chain id. Pass 2 adds residue types to the chain, starting from
     * the name at column 20.
     */
    public void processSEQRES() throws IOException, MacroMolecule.BadMoleculeException {
	String chainId = line.getStringNoStrip(11,11);
	int serNum = line.getInt(8, 9);
	if (serNum == 1) nextChainId = DEFAULT_CHAIN_ID;
	if (isEmpty(chainId))
	    chainId = nextChainId;
	if (pass == 1) {
	    guessNumberOfChainsIfNeeded(chainId);
	    return;
	}
	String resName = line.getToken(19, " ");
        // The chain must already be registered from pass 1. Chains for which no residues were
        // counted from atoms are skipped.
        int chainNo = ((Integer)chains.get(chainId)).intValue();
        if (residueCountPerChain[chainNo] == 0)
            // skip empty chain
            return;
	int numRes = line.getInt(13, 16);
        if (!mm.addSeqres(chainId, numRes, resName))
            // skip empty chain
            return;
	// Adds residues until a name appears that is a hetero group and not a modified residue.
	// Unknown names are registered as modified residues. getToken(69) limits the names read to
	// column 70.
	while (resName != null && (!heteroGroups.containsKey(resName) || PDBResidues.isModRes(resName))) {
	    int resTypeId = PDBResidues.getResidueTypeId(resName);
	    if (resTypeId == -1) 
		resTypeId = PDBResidues.addModRes(resName);
	    mm.addSeqres(resTypeId);
	    resName = line.getToken(69);
	}
    }
    
    public void processMODRES() {
	if (pass == 1) {
	    String resName = line.getString(12, 14);
	    String stdRes = line.getString(24, 26);
	    String comment = line.getString(29, 69);
	    // Only a modification of a standard residue is registered. The modified name then maps to
	    // that standard parent for the rest of the read.
	    if (PDBResidues.isStandardResidue(stdRes)) {
		PDBResidues.addModResName(resName, stdRes);
	    }
	}
    }
    
    public void processHET() {
	String hetId = line.getString(7, 9);
	// Modified residues, registered by an earlier MODRES line, are not treated as hetero groups.
	if (PDBResidues.isModRes(hetId))
		return;
	switch(pass) {
	case 1: 
	    if (!heteroGroups.containsKey(hetId))
		heteroGroups.put(hetId, new Integer(heteroGroups.size()));
	    break;
	case 2:
	    String chainId = line.getStringNoStrip(12, 12);
	    int numHetAtoms = line.getInt(20, 24);
	    int seqNum = line.getInt(13, 16);
	    char iCode = line.getChar(17);
	    mm.addHet(hetId, chainId, seqNum, iCode, numHetAtoms);
	    break;
	}
    }
	    
    public void processHETNAM() {
	String hetId = line.getString(11, 13);
	// The '\0' terminator never occurs, so the name runs from column 16 to the end of the line.
	String name = line.getString(15, '\0');
	if (pass == 2 && !PDBResidues.isModRes(hetId))
		mm.addHetNam(hetId, name);
	// In pass 1, a modified residue with no name yet takes its HETNAM text. In pass 2, only
	// ordinary hetero groups are named.
	if (pass == 1 && PDBResidues.isModRes(hetId)) {
		int id = PDBResidues.getResidueTypeId(hetId);
		Molecule residue = PDBResidues.getResidue(id);
		String resName = residue.getName();
		if (resName == null || resName.length() == 0)
			residue.setName(name);
	}
    }
    
    public void processHELIX() {
	// Helix fields are read from fixed columns. Serial 1 starts a new list, so blank chain ids
	// default to "A" again.
	int serNum = line.getInt(7, 9);
	if (serNum == 1) nextChainId = DEFAULT_CHAIN_ID;
	String helixId = line.getString(11, 13);
	String chainId = line.getStringNoStrip(19, 19);
	if (isEmpty(chainId))
	    chainId = nextChainId;
	int initSeqNum = line.getInt(21, 24);
	char initICode = line.getChar(25);
	int endSeqNum = line.getInt(33, 36);
	char endICode = line.getChar(37);
	int helixClass = line.getInt(38, 39);
	int length = line.getInt(71, 75);
	mm.addHelix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, helixClass, length);
    }
    
    public void processSHEET() {
	// Uses the same serial-1 reset and blank chain fallback as HELIX, with the sheet column
	// layout.
	int serNum = line.getInt(7, 9);
	if (serNum == 1) nextChainId = DEFAULT_CHAIN_ID;
	String sheetId = line.getString(11, 13);
	int numStrands = line.getInt(14, 15);
	String chainId = line.getStringNoStrip(21, 21);
	if (isEmpty(chainId))
	    chainId = nextChainId;
	int initSeqNum = line.getInt(22, 25);
	char initICode = line.getChar(26);
	int endSeqNum = line.getInt(33, 36);
	char endICode = line.getChar(37);
	int sense = line.getInt(38, 39);
	mm.addSheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, sense, numStrands);
    }
    
    public void processTURN() {
	// Uses the same serial-1 reset and blank chain fallback as HELIX, with the turn column layout.
	int seq = line.getInt(7, 9);
	if (seq == 1) nextChainId = DEFAULT_CHAIN_ID;
	String turnId = line.getString(11, 13);
	String chainId = line.getStringNoStrip(19, 19);
	if (isEmpty(chainId))
	    chainId = nextChainId;
	int initSeqNum = line.getInt(20, 23);
	char initICode = line.getChar(24);
	int endSeqNum = line.getInt(31, 34);
	char endICode = line.getChar(35);
	mm.addTurn(seq, turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
    }

    public void processMODEL() throws IOException, MacroMolecule.BadMoleculeException {
	// The serial comes from columns 11-14. A blank field gives -1, so a missing serial also
	// throws.
	int m = line.getInt(10, 13);
	if (m <= 0)
	    throw new IOException("PDB Error: Bad model serial number in line " + line.lineCount + ".");
	modelSerial = m;
	if (pass == 1) { 
	    modelCount++;
	}
	else {
	    mm.beginModel(m);
	}
	// Makes each model restart its default chain ids at "A", so the chains of every model match
	// those of model 1.
	firstATOM = true;
    }
    
    public void processENDMDL() throws IOException, MacroMolecule.BadMoleculeException {
	if (pass == 2) 
	    mm.endModel();
    }

    public void processATOM() throws MacroMolecule.BadMoleculeException { 
	processATOM(false);
    }
    
    public void processHETATM() throws MacroMolecule.BadMoleculeException { 
	processATOM(true);
    }
    
    /**
     * Shared by ATOM and HETATM lines. It parses the fixed columns, resolves the chain id and
     * element, and then either counts the atom in pass 1 or adds it in pass 2.
     */
    public void processATOM(boolean het) throws MacroMolecule.BadMoleculeException {
	if (firstATOM) {
	    nextChainId = DEFAULT_CHAIN_ID;
	    firstATOM = false;
	}
	int serial = line.getInt(6, 10);
	String name = line.getString(12, 15);
	// Atom names ending in "XT", such as OXT, are skipped in both passes.
	if (name.endsWith("XT")) return;
	char altLoc = line.getChar(16);
	String resName = line.getStringNoStrip(17, 19);
	// A blank or "UNK" residue is treated like a hetero atom in pass 1. A blank name stays "   "
	// so that it can be recognized.
	boolean unknownResidue = resName.equals("   ") || resName.equals("UNK");
	if (!resName.equals("   "))
	    resName = resName.trim();
	boolean modRes = PDBResidues.isModRes(resName);
	String chainId = line.getStringNoStrip(21, 21);
	int resSeqNo = line.getInt(22, 25);
	boolean noStdChainId = isEmpty(chainId);
	// Blank chain ids are filled from nextChainId for polymer atoms and modified residues. Other
	// hetero atoms keep the blank.
	if (noStdChainId && (!het || modRes)) 
	    chainId = nextChainId; 
	char iCode = line.getChar(26);
	float x = line.getFloat(30, 37);
	float y = line.getFloat(38, 45);
	float z = line.getFloat(46, 53);
        float bfactor = line.getFloat(60, 65);
	String segId = line.getString(72, 75);
	// When the chain is blank, a segment id from columns 73-76 that charmmChainId accepts becomes
	// the chain id.
	if (noStdChainId && ((segId != null) && (segId.length() != 0)) && charmmChainId(segId)) {
	    // CHARMM-style segment id is used as chain id
	    chainId = segId;
	} 
	String element = line.getString(76, 77);
	String chargeStr = line.getString(78, 79);   
	// In old format, or when columns 77-78 are blank, the element is derived from the raw atom
	// name in columns 13-16, and the charge column is ignored.
	if (inOldFormat || element == null) {
	    element = getElementSymbol(line.getStringNoStrip(12, 15));
	    chargeStr = null;
	}

	// In pass 2, hydrogens of standard residues whose names the residue template does not know are
	// renamed. The per-parent counters restart at each new residue.
	if (pass == 2 && canBeHydrogen(element) && PDBResidues.isStandardResidue(resName) && !modRes) {
	    if (isNewResidue(chainId, resSeqNo, resName, iCode)) {
		updateLastResidueProperties(chainId, resSeqNo, resName, iCode);
		for (int i=0; i < fixedHydrogenCount.length; i++)
		    fixedHydrogenCount[i] = 0;
	    }
	    name = fixNonStandardHydrogen(resName, name, x, y, z);
	}
        // The charge in columns 79-80 is a digit followed by a sign. "2-" gives -2, "1+" gives 1,
        // and a blank first character gives 0.
        int charge = (chargeStr != null) 
            ? ((chargeStr.charAt(0) != ' ') 
                ? (chargeStr.charAt(0) - '0')
                : 0)
            : 0;
        if (charge != 0)
            charge *= (chargeStr.charAt(1) == '-') ? -1 : 1;
	if (PeriodicSystem.getAtomicNumber(element) == -1) 
	    element = getElementSymbol(element);
	switch (pass) {
	case 1: 
	    // In pass 1, water atoms are only tallied, not counted into chains or hetero groups.
	    if (isWater(resName)) {
		updateWater(resName, element);
	    } else {
		if (het || unknownResidue) {
		    processHETATM1(resName, name, element, serial, chainId, resSeqNo);
		} else {
		    processATOM1(chainId, resName, resSeqNo, iCode, name, element, serial, x, y, z);
		}
	    } 
	    break;
	case 2:
	    mm.addAtom(serial, name, altLoc, resName, chainId, resSeqNo, iCode, x, y, z,
		       element, charge, het && !modRes, bfactor);
            break;
        }
    }
    
    private boolean isWater(String resName) {
        return (waterResidueTypeIndex(resName) != -1);
    }

    /**
     * A segment id equal to the file's ID code is never used as a chain. Accepted ids start with
     * PRO, DNA or RNA, or are 'C' with a digit in the fourth place. For example, "PROA" is
     * accepted.
     */
    private boolean charmmChainId(String segId) {
        if(segId.equals(idCode)) return false;
        return segId.startsWith("PRO") ||
            ((segId.charAt(0) == 'C') && (segId.length() > 3) && (Character.isDigit(segId.charAt(3)))) ||
            segId.startsWith("DNA") || 
            segId.startsWith("RNA");
    }
    
    private int waterResidueTypeIndex(String resName) {
	for (int i = 0; i < WATER_RESIDUE_NAME.length; i++) {
	    if (WATER_RESIDUE_NAME[i].equals(resName)) {
		return i;
	    }
	}

	return -1;
    }
    
    /**
     * Counts by the first letter of the element, so any other element is ignored. resName must be
     * a water name.
     */
    private void updateWater(String resName, String element) {
	int wri = waterResidueTypeIndex(resName);
	if (element.charAt(0) == 'O')
	    waterOCount[wri]++;
	if (element.charAt(0) == 'H')
	    waterHCount[wri]++;
    }

    /**
     * Accepts H, D, or a digit followed by H such as "1H". The second character is read only in
     * the digit case.
     */
    private boolean canBeHydrogen(String element) {	
	int ch0 = element.charAt(0);
	return (ch0 == 'H' || ch0 == 'D' ||
	        ((('0' <= ch0) && (ch0 <= '9')) && (element.charAt(1) == 'H')));
    }
    
    /**
     * A name that the residue template knows is kept as it is. Otherwise, mm.findParentAtom picks
     * a parent atom from the coordinates, and the hydrogen takes that parent's next free slot: 0
     * for the first, then 1, and so on.
     */
    private String fixNonStandardHydrogen(String resName, String elementName, float x, float y, float z) {
	int resTypeId = PDBResidues.getResidueTypeId(resName);
	int hId = PDBResidues.getResidueAtomIndex(resTypeId, elementName);
	if (hId != -1)
	    return elementName;
	int resAtomId = mm.findParentAtom(x, y, z);
	return PDBResidues.getHydrogenOfAtom(resTypeId, resAtomId, fixedHydrogenCount[resAtomId]++);
    }

    /**
     * Pass 1 counting for polymer atoms. Sizes are taken from model 1 only, since every model
     * shares the arrays built from them.
     */
    public void processATOM1(String chainId, String resName, int resSeqNo, char iCode, String atomName, String element, int serial, float x, float y, float z) throws MacroMolecule.BadMoleculeException {
	if (modelSerial == 1) 
	    allocAtomCountArrays(chainId); 
        int chainNo = ((Integer)chains.get(chainId)).intValue();
	// A residue is new when its chain, sequence number, name or insertion code changes. Each new
	// residue adds its template's full atom count to the chain, not the atoms actually present.
	if (isNewResidue(chainId, resSeqNo, resName, iCode)) {
	    int resTypeId = PDBResidues.getResidueTypeId(resName);
	    if (resTypeId == -1) // non-standard residue
		resTypeId = PDBResidues.addModRes(resName);
	    if (modelSerial == 1) {
		residueCountPerChain[chainNo]++;
		atomCountPerChain[chainNo] += PDBResidues.getResidueAtomCount(resTypeId);
	    }
	    updateLastResidueProperties(chainId, resSeqNo, resName, iCode);
	}
	// A modified residue is defined atom by atom. The serial is recorded for CONECT, the residue
	// is counted once per name and number, and each of its atoms adds one to the chain.
	if (PDBResidues.isModRes(resName)) {
	    int index = (PDBResidues.isStdResKnown(resName)) 
		            ? PDBResidues.addModResAtom(resName, atomName, element)
		            : PDBResidues.addModResAtom(resName, atomName, element, x, y, z);
	    if (index != -1) {
		Integer s = new Integer(serial);
		modresSerialToIndex.put(s, new Integer(index));
		modresSerialToResTypeId.put(s, resName);
	    }
	    // modified residues are counted atom by atom
	    allocAtomCountArrays(chainId);
   	    if (!lastChainId.equals(chainId) || lastResSeqNo != resSeqNo || !lastResName.equals(resName)) {
		residueCountPerChain[chainNo]++;
		lastChainId = chainId; lastResSeqNo = resSeqNo; lastResName = resName;
	    }
	    atomCountPerChain[chainNo]++;
	} 
    }

    /**
     * Registers an unseen chain and grows both count arrays to the current chain count, keeping
     * the counts already made.
     */
    private void allocAtomCountArrays(String chainId) {
	if (!chains.containsKey(chainId)) 
	    chains.put(chainId, new Integer(chains.size()));
	int cc = chains.size();
	if (residueCountPerChain == null) {
	    residueCountPerChain = new int[cc];
	    atomCountPerChain = new int[cc];
	}
	if (residueCountPerChain.length < cc) {
	    int[] temp = new int[cc];
	    System.arraycopy(atomCountPerChain, 0, temp, 0, atomCountPerChain.length);
	    atomCountPerChain = temp;
	    temp = new int[cc];
	    System.arraycopy(residueCountPerChain, 0, temp, 0,  residueCountPerChain.length);
	    residueCountPerChain = temp;
	}
    }
    
    private boolean isNewResidue(String chainId, int resSeqNo, String resName, char iCode) {
	return !lastChainId.equals(chainId) || lastResSeqNo != resSeqNo || !lastResName.equals(resName) || lastICode != iCode;
    }
    
    private void updateLastResidueProperties(String chainId, int resSeqNo, String resName, char iCode) {
	lastChainId = chainId; lastResSeqNo = resSeqNo; lastResName = resName; lastICode = iCode;
    }
	   
    /**
     * Pass 1 counting for hetero atoms and modified residues, for model 1 only.
     */
    public void processHETATM1(String resName, String atomName, String element, int serial, String chainId, int resSeqNo) throws MacroMolecule.BadMoleculeException {
	if (modelSerial != 1)
	    // only the first model is counted
	    return;

	// modres 
	if (PDBResidues.isModRes(resName)) {
	    int index = PDBResidues.addModResAtom(resName, atomName, element);
	    if (index != -1) {
		Integer s = new Integer(serial);
		modresSerialToIndex.put(s, new Integer(index));
		modresSerialToResTypeId.put(s, resName);
	    }
	    allocAtomCountArrays(chainId);
            int chainNo = ((Integer)chains.get(chainId)).intValue();
	    if (!lastChainId.equals(chainId) || lastResSeqNo != resSeqNo || !lastResName.equals(resName)) {
		residueCountPerChain[chainNo]++;
		lastChainId = chainId; lastResSeqNo = resSeqNo; lastResName = resName;
	    }
	    atomCountPerChain[chainNo]++;
	} 

	// heteroatom
	else {
	    // An id is registered even without a HET record, so hetero groups appearing only in HETATM
	    // lines still get counted.
	    if (!heteroGroups.containsKey(resName)) {
		heteroGroups.put(resName, new Integer(heteroGroups.size()));
	    }
	    allocateAtomCountPerHeteroGroup();
	    int htid = ((Integer)heteroGroups.get(resName)).intValue();
	    atomCountPerHeteroGroup[htid]++;
	    lastChainId = chainId;
	}
    }
    
    /**
     * The first allocation has twice the group count, and later allocations double the array.
     * Groups are added one at a time, so a single doubling always makes room.
     */
    private void allocateAtomCountPerHeteroGroup() {
	if (atomCountPerHeteroGroup == null)
	    atomCountPerHeteroGroup = new int[2 * heteroGroups.size()];
	if (atomCountPerHeteroGroup.length < heteroGroups.size()) {
	    int[] na = new int[atomCountPerHeteroGroup.length * 2];
	    System.arraycopy(atomCountPerHeteroGroup, 0, na, 0, atomCountPerHeteroGroup.length);
	    atomCountPerHeteroGroup = na;
	}
    }
    
    /**
     * Derives an element symbol from an atom-name field. A second character of 'H', as in " HA "
     * or "1HB ", or a leading 'H' gives "H". Otherwise a known symbol is looked for. Failing that,
     * the fallback is the first two characters, or only the second when the first is blank, so "
     * CA " gives "C". A non-empty input needs at least two characters.
     */
    private String getElementSymbol(String elemString) {
	if (elemString.length() == 0) {
	    return elemString;	
	} else if (elemString.charAt(1) == 'H') {
	    return elemString.substring(1,2);
	} else if (elemString.charAt(0) == 'H') {
	    return elemString.substring(0,1);
	} else if (elemString.charAt(0) != ' ') {
		// check for one- and two-letter elements
		String e = findElementWithPrefix(elemString);
		if (e != null)
			return e;
	}
	String f = (elemString.charAt(0) != ' ') 
	                ? elemString.substring(0,2)
	                : elemString.substring(1,2);
	return f;
    }
    
    /**
     * Tries an exact match against the symbols for atomic numbers 1-109. It then drops the first
     * character and returns the first symbol, in atomic-number order, that the rest starts with.
     */
    private String findElementWithPrefix(String elemString) {
	for (int i = 1; i < 110; i++) 
		if (elemString.equals(PeriodicSystem.getSymbol(i)))
			return PeriodicSystem.getSymbol(i);
	elemString = elemString.substring(1);
	for (int i = 1; i < 110; i++) 
		if (elemString.startsWith(PeriodicSystem.getSymbol(i)))
			return PeriodicSystem.getSymbol(i);
	return null;
    }

    /**
     * Runs in both passes, so the default chain ids stay in step between passes. The id advances
     * by one character, so "A" becomes "B".
     */
    public void processTER() {
	if (pass == 2)
	    mm.addTer();
	// advance to the next default chain ID, used when ATOM records have no chain ID
	char cid = nextChainId.charAt(0);
	char[] cs = new char[1];
	cid++;
	cs[0] = cid;
	nextChainId = new String(cs);
    }

    public void processCONECT() throws MacroMolecule.BadMoleculeException {
	int[] atomIndex = new int[5];
	// Reads up to five serials from columns 7-31; missing fields read as -1.
	atomIndex[0] = line.getInt(6, 10);
  	atomIndex[1] = line.getInt(11, 15);
	atomIndex[2] = line.getInt(16, 20);
	atomIndex[3] = line.getInt(21, 25);
	atomIndex[4] = line.getInt(26, 30);
	// In pass 1, if the first atom belongs to a modified residue, each listed partner also found
	// in a modified residue becomes a bond in the first atom's residue definition. In pass 2, all
	// five values go to mm.addBond.
	if (pass == 1) {
	    Integer as = new Integer(atomIndex[0]);
	    Integer ai = (Integer)modresSerialToIndex.get(as);
	    String resName = (String)modresSerialToResTypeId.get(as);
	    if (resName != null) {	
		for (int i = 1; i < 5; i++) {
		    Integer ba = (Integer)modresSerialToIndex.get(new Integer(atomIndex[i]));
		    if (ba != null) {
			PDBResidues.addModResBond(resName, ai, ba);
		    }
		}
	    }
	}
	else
	    mm.addBond(atomIndex);
    }
    
    public void processEND() {
	if (pass == 1) {
	    // Completes the modified residue definitions before the MacroMolecule is built.
	    PDBResidues.completeModifiedResidues();
	}
	else {
	    if (fixBonds)
		mm.end(hydrogenizeMode, fixBondTypes);
	    PDBResidues.completeModifiedResidues();
	}
	// Stops readPass after this line.
	endOfCurrentMolecule = true;
    }
    
    /**
     * Only water names with at least one oxygen are added.
     */
    private void addWater() {
	for (int i = 0; i < WATER_RESIDUE_NAME.length; i++) {
	    if (waterOCount[i] != 0) {
		mm.addWater(WATER_RESIDUE_NAME[i], waterOCount[i], waterHCount[i]);
	    }
	}
    }

    /**
     * Runs three checks. A single, non-continued type must not repeat. Continuation numbers must
     * restart at 1 or rise by one. No mandatory type may be skipped between the highest id seen
     * and the current one. For example, with HEADER as the highest seen and COMPND current, ids
     * 1-3 are checked, and TITLE is reported as missing.
     */
    private void checkConsistency() throws IOException {
	
	if (!consistencyCheck)
	    return;
	
	String error = null;
	
	String NL = System.getProperty("line.separator");
	
	if (recordTypeId == lastRecordTypeId) {
	    if (pdbRecordTypes[recordTypeId].single() && !pdbRecordTypes[recordTypeId].continued()) {
		error = error + "Inconsistent PDB file, error in line " + line.lineCount + ": " + 
			pdbRecordTypes[lastRecordTypeId].type + " should be single no continued." + NL;
	    }
	    if (pdbRecordTypes[recordTypeId].continued() && continuation != 1 && continuation != lastContinuation + 1) {
		error = error + "Inconsistent PDB file, error in line " + line.lineCount + ": wrong continuation." + NL;
	    }
	}
	for (int i = maxRecordTypeId + 1; i < recordTypeId; i++) {
	    if (pdbRecordTypes[i].mandatory()) {
		error = error + "Inconsistent PDB file, error in line " + line.lineCount + ": Mandatory record type " +
			pdbRecordTypes[i].typeAsString + " is missing." + NL;
	    }
	}
	if (error != null) {
	    // Errors throw only when suppressErrors is false. Otherwise they are printed, and only
	    // when verbose is set.
	    if (!suppressErrors)
		throw new IOException(error);
	    else if (verbose)
		System.err.println(error);
	} 
    }


    /**
     * Registers chain ids from SEQRES lines when no COMPND chain list applies, and only in pass 1.
     */
    private void guessNumberOfChainsIfNeeded(String chainId) {
	if (pass != 1 || !noChainDefinition)
	    return;
	if (!chains.containsKey(chainId)) 
	    chains.put(chainId, new Integer(chains.size()));
    }
    
    /**
     * Treats null, empty and all-blank values alike, which covers fields cut off by a short line.
     */
    private boolean isEmpty(String s) {
	return s == null || s.length() == 0 || s.trim().length() == 0;
    }
    
    /**
     * Requires read() to have created mm first.
     */
    void dump() {
	mm.dump(); 
    }
    
    private static void asser(boolean cond) {
	if (!cond)
	    throw new RuntimeException("Assertion failed.");
    }

    /**
     * Reads the file named in args[0] and prints the molecule summary and timings. For each
     * polymer, it prints every bond in every model with its length. For example, endpoints (0,0,0)
     * and (1.5,0,0) give bl = 1.5.
     */
    public static void main(String[] args) {
	PDBReader p = new PDBReader();
	try {
	    p.setInput(new MolInputStream(new FileInputStream(args[0])));

	    long t0 = System.currentTimeMillis();

	    MacroMolecule m = p.read();
	    
	    System.out.println("READ " + (System.currentTimeMillis() - t0) + " ms");
	    
	    System.out.println("name = " + m.getName());
	    System.out.println("atom count = " + m.getAtomCount());
	    System.out.println("defined atom count = " + m.getDefinedAtomCount());
	    System.out.println("hydrogen count = " + m.getHydrogenCount());
	    System.out.println("header = " + m.getHeader());
	    System.out.println("title = " + m.getTitle());
	    System.out.println("source = " + m.getSource());
	    System.out.println("keywords = " + m.getKeywords());
	    System.out.println("exp. data = " + m.getExpData());
	    System.out.println("author = " + m.getAuthor());
	    
	    NumberFormat decimalForm = NumberFormat.getInstance();
	    if (decimalForm instanceof DecimalFormat) {
		decimalForm.setMinimumFractionDigits(3);	    
		decimalForm.setMaximumFractionDigits(3);
	    }
	    
	    t0 = System.currentTimeMillis();
	    MacroMolecule.ComponentIterator ci = m.getIterator(); 
	    while (ci.hasNext()) {
		MacroMolecule.Component c = (MacroMolecule.Component)ci.next();
		if (c instanceof MacroMolecule.HeteroComponent) {
		    System.out.println("hetId=" + ((MacroMolecule.HeteroComponent)c).getHetId() + 
				       " name=" + c.getName());
		}
		else 
		    System.out.println(c.getName());
		
		if (c instanceof MacroMolecule.Polymer) {
		    MacroMolecule.Polymer poly = (MacroMolecule.Polymer)c;
		    MacroMolecule.Polymer.BondIterator bi = poly.getBondIterator(true);
		    System.out.println("bi.bondCount=" + bi.getCount());
		    System.out.println("bi.getModelCount()" + bi.getModelCount());
		    for (int model = 1; model <= bi.getModelCount(); model++) {
			bi.setModel(model);
			System.out.println("Model " + model);
			int bc = 0;
			for (bi.reset(); bi.hasNext(); bc++, bi.next()) {
			    System.out.println(
				PDBResidues.getResidueName(bi.getResidueType(1)) + " " +
				bi.getAtomType(1) +
				" " + bi.getBondType() +
				" " + bi.getAtomType(2) +
				" " + PDBResidues.getResidueName(bi.getResidueType(2)) +
				" (" + bi.getX(1) + "," + bi.getY(1) + "," + bi.getZ(1) + ") -" + 
				" (" + bi.getX(2) + "," + bi.getY(2) + "," + bi.getZ(2) + ") " +
				" neighbour (" + bi.getX(0) + "," + bi.getY(0) + "," + bi.getZ(0) + ") "
			    );
			    float bl = (float) Math.sqrt(Math.pow(bi.getX(2) - bi.getX(1), 2) +
										 Math.pow(bi.getY(2) - bi.getY(1), 2) +
										 Math.pow(bi.getZ(2) - bi.getZ(1), 2));
			    System.out.println(" bl = " + bl );
			}
			System.out.println("bc = " + bc);
		    }
		}
	    }
	     System.out.println("ITERA " + (System.currentTimeMillis() - t0) + " ms");
	} catch (Exception e) {
	    // On failure, prints the line being read and its count to locate the problem.
	    if (p.line != null)
		System.out.println("line=" + p.line.lineAsString + " linecount=" + p.line.lineCount);
	    e.printStackTrace();
	}
    }
    
}
