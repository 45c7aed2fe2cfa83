/*
 * Turns a molecule, an R-group root or a reaction into one SMILES or SMARTS line in the inherited
 * stringBuffer, optionally followed by tab-separated name and property columns. open and
 * parseOption set the output switches. convert calls toSMILES, which preconverts the graph and
 * passes each single graph to singleMolToSMILES; for a reaction it runs a second SmilesExport per
 * component and joins the parts with '.' and '>'. singleMolToSMILES runs a fixed sequence that
 * shares its state through instance fields: createBtab2 builds the bond-flag table,
 * determineSmilesAtomOrder ranks the atoms and fills smilesAtoms, ringNumbers, ringAtoms and
 * atomFlags, then the index maps and bond order are built, initStereo1 and initStereo2 compute
 * branch depths and the slash recipe, and generateSmilesString writes the text. Each step reads
 * arrays made by the steps before it, and restoreMolecule runs last to undo the temporary query
 * aromaticity and query-string edits made on the graph.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.BitSet;
import java.util.StringTokenizer;

public class SmilesExport extends MolExportModule implements StereoConstants {
    /**
     * Bit flags kept in column 0 of each dbsActiveBonds row while the slash/backslash setup runs.
     * FFINAL marks a bond whose decision is made and FACTIVE one that still takes part. FDOUBLE is
     * set by setDBSProps4Bond on double bonds. FTERMINAL is set when an end atom has one
     * neighbour, FRING on SSSR ring bonds, and FBETWEEN when both ends counted substituents.
     * FSMARI marks double bonds in an SSSR ring of fewer than 8 atoms.
     */
    private static final int FFINAL = 0x01;
    private static final int FACTIVE = 0x02;
    private static final int FDOUBLE = 0x04;
    private static final int FTERMINAL = 0x08;
    private static final int FRING = 0x10;
    private static final int FBETWEEN = 0x20;
    private static final int FSMARI = 0x40;
    /**
     * Same value as the literal 8 that canonicalize and grabDBSActiveBonds compare ring sizes
     * against.
     */
    private static final int SMALL_R_SIZE = 8;

    /**
     * More column-0 flags. FWARIBO marks a bond whose two end atoms share a ring closure number,
     * so its slash is stored in dbsActiveRingNumbers. FSLASH picks '/' over '\'. FUNSPEC asks for
     * a trailing '?'. FDEFAULT marks ring double bonds whose getStereo2 result, masked by
     * CISTRANS, is 0x40. FCARE copies bond flag 0x100. FFSBON1 and FFSBON2 say that the single
     * bond at the first or second end is fixed, with its index in column 5 or 6. FALLEN marks an
     * adjacent double bond, and FN1HV/FN2HV mark an end whose bond types sum past 4.
     */
    private static final int FWARIBO = 0x80;
    private static final int FSLASH = 0x100;
    private static final int FUNSPEC = 0x200;
    private static final int FDEFAULT = 0x400;
    private static final int FCARE = 0x0800;
    private static final int FFSBON1 = 0x01000;
    private static final int FFSBON2 = 0x02000;
    private static final int FALLEN = 0x04000;
    private static final int FN1HV = 0x08000;
    private static final int FN2HV = 0x10000;
    /**
     * Package-visible flags set on ring double bonds by grabDBSActiveBonds from the transformCT
     * result. CISTRANS masks the two stereo bits of getStereo2 results; a value with both bits set
     * is treated like no stereo information.
     */
    static final int FCXCIS = 0x20000;
    static final int FCXTRANS = 0x40000;
    static final int CISTRANS = 0x0060;

    // flattened atom x atom table of bond flags
    int[] origBtab2;

    /**
     * smilesAtoms[p] is the original index of the atom written at position p. ringNumbers[a][s]
     * holds the ring closure number in slot s of original atom a, or -1 for a free slot, and
     * ringAtoms[a][s] holds the partner atom of that closure. Each row has one slot per neighbour,
     * so an atom can carry at most as many closures as it has bonds.
     */
    int[] smilesAtoms, ringAtoms[];
    int[][] ringNumbers;
    /**
     * The graph being exported. singleMolToSMILES sets it and nearly every helper reads it;
     * toSMILES sets it again at the end.
     */
    MoleculeGraph molecule;
    
    /**
     * Neighbour lists and the atom-pair to bond-index table of molecule, fetched once per graph in
     * singleMolToSMILES and shared by all helpers.
     */
    private int[][] origCtab;
    private int[][] origBtab;
    
    /**
     * smiCtab[p] lists the SMILES positions of the neighbours of the atom written at position p;
     * each row is sorted in descending order, and uncrowd reads it.
     */
    int smiCtab[][];
    // original index to smiles index
    int ctab2smi[];

    /**
     * Same value as the 10 that tetrahedralMol2Smi and orderMolType add to the atom count to build
     * neighbour codes for hydrogens, which are then larger than any real atom index.
     */
    private static final int H_OFFSET = 10;

    // 0 flags, 1-2 bond atoms, 3-4 substituent counts, 5-6 attached single bonds, 7 ring index, 8 ring count
    int dbsActiveBonds[][];
    /**
     * Ring-bond marks by original bond index, built from the SSSR only when double bond stereo
     * writing is off; otherwise generateSmilesString reads the FRING bit of dbsActiveBonds
     * instead.
     */
    private boolean[] ringbond;
    /**
     * Slash recipe per SMILES position for the chain bond entering that atom: bit 1 writes a
     * slash, bit 2 picks '/' instead of '\', bit 4 adds '?'. writeRecipe fills it, and
     * rearrangeQueryBondString clears an entry when the bond's query string carries the slash
     * itself.
     */
    private int dbsActiveAtoms[];
    // double bond stereo recipe of the ring closures, indexed by smiles atom
    private int dbsActiveRingNumbers[][];

    /**
     * Bits of atomFlags. Bits 0 to 5 hold the flags listed here, and the type of the bond to the
     * next written atom, plus one, is stored from bit BOND_SHIFT upward.
     */
    private static final long F_AROMATIC = 0x0001;
    static final long F_BEGINBRANCH = 0x002;
    static final long F_ENDBRANCH = 0x004;
    static final long F_ENDFRAG = 0x0008;
    private static final long F_BEGINCLG = 0x0010;
    private static final long F_ENDCLG = 0x0020;

    private static final int BOND_SHIFT = 6;

    /**
     * Before the ordering walk this holds the initial per-atom graph invariants from makeInitial
     * and is passed to canonicalize as caninv. The walk then overwrites entry p with the flags of
     * SMILES position p, so afterwards it is indexed by position, not by atom.
     */
    long[] atomFlags;
    /**
     * branchDepth[p] is the number of branches open when position p is written; initStereo1 fills
     * it.
     */
    private int[] branchDepth;

    /**
        option 0 - parities and double bond stereo are not written
     */
    private boolean wrdbsEnabled = true;
    /**
     * Option '0' clears both switches and open sets them back to true. gInvCheck is passed to
     * every getStereo2 call and is set by options 'q' and 'u'.
     */
    private boolean wrparEnabled = true;
    private boolean gInvCheck = false;

    /**
     * The querySmarts flag is set to true if the output format is SMARTS.
     * The forceQuerySmarts flag forces the module to convert a molecule into SMARTS even though
     * it may be exported to SMILES.
     */
    boolean querySmarts;
    /**
     * Option 'S' sets it; canBeDescribedBySmiles then accepts every atom, and generateSmilesString
     * skips its SMARTS describability check.
     */
    private boolean forceQuerySmarts;

    /**
     * If the mol name is going to be written or not.
     */
    boolean writeMolName;

    /**
     * Bond type codes read from the low three bits of origBtab2 entries. QUERY_STR is an extra bit
     * that createBtab2 adds to typeless bonds carrying a query string; appendBond then writes that
     * string verbatim.
     */
    private static final int TYPE_MASK = 0x7;
    private static final int AROMATIC=4;
    private static final int SINGLE_OR_AROMATIC=6;
    private static final int DOUBLE_OR_AROMATIC=7;
    private static final int SINGLE_OR_DOUBLE=5;
    private static final int ANYBOND=0;
    private static final int QUERY_STR=8;
    
    /**
     * Converts explicit hydrogens to the "H" query property of their atoms.
     */
    private boolean convExpToHCount;
    
    /**
     * Option 'z'. generateSmilesString then writes only element symbols, with no brackets,
     * charges, slashes or parities, and drops empty "()" pairs.
     */
    private boolean simplestForm;
    
    /**
     * For creating unique SMILES.
     */
    private boolean uniqueSm;

    /** if atom maps should be ignored or not */
    private boolean ignoreMaps = true;

    /**
     * The collection of property names to be included in the exported record.
     */
    String incFields[]= null;
    /**
     * Set by toSMILES when slash writing is on and some bond's query string contains a slash;
     * rearrangeQueryBondString then runs before the text is written.
     */
    private boolean queryBondStrRearrange;

    /**
     * smilesBondIdx maps an original bond index to its number in writing order, as given by
     * generateSmilesBonds; smiToOrigBondIdx is the inverse. Rows of dbsActiveBonds are indexed by
     * the writing-order number.
     */
    int[] smilesBondIdx;
    int[] smiToOrigBondIdx;
     
    /** Index of the atom the SMILES starts with (option I). */
    private int startingIndex = -1;
    /**
     * Query aromaticity of every atom as it was before determineSmilesAtomOrder may set it to 3,
     * and per-bond marks for query strings whose slashes were swapped. restoreMolecule uses both
     * to put the graph back.
     */
    private int[] originalQueryAromaticity;
    private boolean[] flipQueryString = null;
    
    // Extended SMILES.
    boolean cx;

    /**
     * Supplies the initial invariants and the map-aware recalculation used by canonicalize.
     */
    private GraphInvariants grinv = new GraphInvariants();

    static {
        // Loads GraphInvariants when this class is initialised; a failure is only printed to
        // standard error.
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants"); /* Just load the module. */
        }
        catch(Exception ex) {
            System.err.println("could not load module from SmilesExport: " + ex.getMessage());
        }
    }
    /////////////////////////// implementation ////////////////////////////////

    public boolean isCleanable() {
        return false;
    }

    /**
     * Returns true at once when forceQuerySmarts is set. Otherwise the atom must pass the SMARTS
     * check (the CXSMARTS check when cx is set) and also: not be a list, not-list or hetero atom;
     * be a non-R atom or an R atom with no definition; have no SMARTS property other than "av";
     * have a null or empty query string; have atom flag bit 0x40 clear; and use query aromaticity
     * 3 only as an ANY atom.
     */
    static boolean canBeDescribedBySmiles(MolAtom a, boolean forceQuerySmarts, boolean cx) {
		// SMARTS atoms are more powerful in general:
		// - secondary attributes are only in SMARTS
		// - #0 is in SMARTS
		// +/- charges in SMARTS
        if (forceQuerySmarts)
            return true;
        
        int atno = a.getAtno();
        int arom = a.getQueryAromaticity();

        return (cx ? CxsmilesExport.canBeDescribedByCxSmarts(a) :
                canBeDescribedBySmarts(a))
			&& atno != MolAtom.LIST && atno != MolAtom.NOTLIST && atno != MolAtom.HETERO
            && isNonDefinedRGroup(a) && !a.hasSMARTSPropsExcluding("av") 
            && ((a.getQuerystr() == null || "".equals(a.getQuerystr()))) && (a.getFlags() & 0x40) == 0 
            && ((arom != 3) || (arom == 3 && atno == MolAtom.ANY));
    }

    /**
     * True for element numbers up to ELEMENT_COUNT and for ANY, R-group, list, not-list and hetero
     * atoms, provided the atom's stereo group type is 0.
     */
    static boolean canBeDescribedBySmarts(MolAtom a) {
        int atno = a.getAtno();
        return (atno <= MolAtom.ELEMENT_COUNT || atno == MolAtom.ANY || atno == MolAtom.RGROUP || atno == MolAtom.LIST || atno == MolAtom.NOTLIST || atno == MolAtom.HETERO) && a.getStereoGroupType() == 0;
    }
    
    /**
     * Returns true for every non-R atom. For an R atom it looks for an RgMolecule as the atom's
     * grandparent or great-grandparent. It returns false only when one is found and it holds a
     * definition for the atom's R-group number, so a defined R-group makes canBeDescribedBySmiles
     * fail.
     */
    static boolean isNonDefinedRGroup(MolAtom a) {
        if(a.getAtno() != MolAtom.RGROUP)
            return true;
        CGraph m = a.getParent();
        m = (m != null) ? m.getParent() : null;
        RgMolecule rgm = ((m instanceof RgMolecule) ? (RgMolecule)m : null);
        CGraph mp = (m != null) ? m.getParent() : null;
        rgm = ((rgm == null)&&(mp instanceof RgMolecule) ? (RgMolecule)mp : rgm);
        if(rgm == null)
            return true;
        int rg = a.getRgroup();
        int rgi = rgm.findRgroupIndex(rg);
        if(rgi < 0)
            return true;
        return false;
    }

    /**
     * Resets the stereo switches and the field list before super.open parses the option string
     * through parseOption. The format name "smarts", in any letter case, then sets querySmarts.
     * With a 'T' field list it returns a header line: format smiles with option Tname:id gives
     * "#SMILES", a tab, "name", a tab, "id" and a newline. Without a field list it returns null.
     */
    public Object open (String fmtopts) throws IllegalArgumentException {
        wrdbsEnabled = true;
        wrparEnabled = true;

        incFields = null;
        super.open(fmtopts);

        if (getFormat() != null && getFormat().toLowerCase().equals("smarts")) {
            querySmarts = true;
        }

        if(incFields != null) {
            StringBuffer sb = new StringBuffer("#");
            sb.append(getSMILESColumnName());
            for (int i=0; i<incFields.length; i++) {
                sb.append("\t");
                sb.append(incFields[i]);
            }
            sb.append('\n');
            return sb.toString();
        }
        return null;
    }

    /**
     * The SMILES column name in the header: the format name in upper case.
     */
    protected String getSMILESColumnName() {
        return getFormat().toUpperCase();
    }

    public int[] getOriginalAtomIndexes() {
        return smilesAtoms;
    }

    public int[] getSmilesAtomIndexes() {
        return ctab2smi;
    }

    /**
     * parsing here extra options to
     * @see beldetia.marvin.util.MolExportModule#open( java.lang.String )
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // Each call handles one option at position i and returns the index just after it. The
        // superclass gets the first try, and a returned index equal to i means that no one handled
        // the letter. 'T' and 'I' take an argument that runs until a comma, a space, CR or LF.
        int ii = super.parseOption(opts, i); // query options;
        if(ii != i) {
            return ii;
        } // else

        char c = opts.charAt(i);

        if (c == '0') {
            wrdbsEnabled = false;
            wrparEnabled = false;
            i++;
        } else if(c == 'q') {
            gInvCheck = true;
            i++;
        } else if(c == 'S') {
            forceQuerySmarts = true;
            querySmarts = true;
            i++;
        } else if(c == 's') {
            querySmarts = true;
            i++;
        } else if(c == 'z') {
            simplestForm = true;
            i++;
        } else if(c == 'n') { // Write the mol name.
            writeMolName = true;
            i++;
        } else if(c == 'h') { // Convert explicit H to H count.
            convExpToHCount = true;
            i++;
        } else if (!(this instanceof CxsmilesExport) &&
                   (c == 'e' || c == 'l' || c == 'w' || c == 'd' ||
                    c == 'f' || c == 'p' || c == 'R' || c == 'L' || c == 'c') ) {
            // Letters used only by the CX exporter are accepted and ignored here, so a plain
            // SMILES export does not reject them; in a CxsmilesExport they are left unhandled at
            // this level.
            i++;
        } else if(c == 'u') { // uniqueSmiles().
            // Unique mode also switches on the map-aware stereo check; aromatize 0 becomes 3, and
            // any other requested value is kept.
            gInvCheck = true;
            uniqueSm = true;
            aromatize = (aromatize == 0) ? 3 : aromatize;
            i++;
        } else if (c == 'm'){
        	ignoreMaps = false;
            i++;
        } else if(c == 'T') {
            int j = i + 1;
            for(; j < opts.length(); j++) {
                c = opts.charAt(j);
                if(c == ',' || c == ' ' || c == '\n' || c == '\r') {
                    break;
                }
            }
            if(j > i + 1) {
                // read the property names
                StringTokenizer st = new StringTokenizer(opts.substring(i + 1, j), ":");
                int n = st.countTokens();
                if(n > 0) {
                    incFields = new String[n];
                    for(int k = 0; k < n; ++k) {
                        incFields[k] = st.nextToken();
                    }
                }
            }
            i = j;
        } else if( c == 'I') {
            int j = i + 1;
            for(; j < opts.length(); j++) {
                c = opts.charAt(j);
                if(c == ',' || c == ' ' || c == '\n' || c == '\r') {
                    break;
                }
            }
            if(j > i + 1) {
                String  idxStr = opts.substring(i + 1, j);
                // The argument is read as a decimal integer, so "I3" starts the walk at atom 3. A
                // non-numeric argument makes new Integer throw NumberFormatException, which is an
                // IllegalArgumentException.
                startingIndex = new Integer(idxStr).intValue();
            }
            i = j;
        }
        return i;
    }
    

    /** the conversion */
    public Object convert (Molecule mol) throws MolExportException {
        // Plain SMILES path with CX output off. The record is the SMILES, then the optional
        // tab-separated name and fields, then a newline.
        cx = false;
        toSMILES(mol);
        
        if(incFields != null || writeMolName)
            writeSDFFields(mol, incFields, stringBuffer, writeMolName);
        
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * Preconverts the molecule and removes its explicit lone pairs
     * (on a clone if the input molecule itself would be modified).
     * @param mol input molecule
     * */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        MoleculeGraph m = super.preconvert(mol, true, 0, false);
        if(m.hasExplicitLonePairs()) {
            // When preconvert handed back the caller's own graph, the lone pairs are removed from
            // a copy so the input is not changed; a graph that sits in a document is copied
            // through the document's main-graph clone.
            if(m == mol) {
                MDocument d = m.getDocument();
                m = (d != null ? d.cloneMainMoleculeGraph() : (MoleculeGraph) m.clone());
            }
            m.removeExplicitLonePairs();
        }
        return m;
    }
    
    String toSMILES(MoleculeGraph origmol) throws MolExportException {

        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        flipQueryString = null;
        MoleculeGraph mol;
        
        // The slash test looks at the caller's graph before any cloning or preconversion. It is
        // skipped when double bond stereo writing is off, because the rearrangement reads
        // dbsActiveAtoms, which exists only in that mode.
        queryBondStrRearrange = wrdbsEnabled ? checkQueryBond(origmol) : false;

        // convertExplicitHToHCount removes hydrogens from the graph it gets, so in that mode a
        // clone is exported and the caller's graph keeps its atoms.
        mol = convExpToHCount ? (MoleculeGraph)origmol.clone() : origmol;
        mol = preconvert(mol);
        
        // The branch is chosen by the type of the caller's graph but works on the preconverted
        // graph, so the cast needs preconvert to keep the graph's kind. An R-group molecule
        // exports only its root, and a root that is a reaction goes through exportReaction.
        if (origmol instanceof RxnMolecule) {
            exportReaction((RxnMolecule)mol);
        } else if (origmol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            MoleculeGraph m = rgmol.getRoot();
            mol = m;
            if (m instanceof RxnMolecule) {
                exportReaction((RxnMolecule)m);
            } else {
                singleMolToSMILES(mol);
            }
        } else {
            if (mol instanceof RgMolecule) {
                mol = ((RgMolecule)mol).getRoot();
                
            }
            singleMolToSMILES(mol);

        }
        
        // molecule is left pointing at the exported graph, which is the root for R-group input.
        molecule = mol;
        
        return stringBuffer.toString();
    }


    /**
     * Returns the SMILES of one graph without a trailing newline, or null when the ordering walk
     * did not reach every atom. The buffer is reset first, so exportReaction uses the returned
     * string rather than the buffer's later content.
     */
    String singleMolToSMILES(MoleculeGraph mol) throws MolExportException {
        stringBuffer.setLength(0);

        molecule = mol;
        // checking valences
        mol.valenceCheck();

        if(convExpToHCount) {
            convertExplicitHToHCount(mol);
        }

        int nall = mol.getAtomCount();
        int ball = mol.getBondCount();
        int [][] ctab = origCtab = mol.getCtab();
        int [][] btab = origBtab = mol.getBtab();
        // Branch stack shared by rearrangeQueryBondString and generateSmilesString. One entry per
        // atom is enough, since each position pushes at most once.
        int[] brasta = new int[nall];

        // create the flattened bond flag table
        createBtab2();
        // create ordered atom list

        smilesAtoms = new int[nall];
        atomFlags = grinv.makeInitial(mol, false, false);
        final int[][] rings = ringNumbers = new int[nall][];
        ringAtoms = new int[nall][];

        
        // Every closure slot starts at -1, meaning free; closeRings fills the slots from the
        // front, and the writer skips -1 entries.
        for (int atom = 0; atom < nall; atom++) {
            final int nneis = ctab[atom].length;
            rings[atom] = new int[nneis];
            for (int i = nneis-1; i >= 0; i--) {
                rings[atom][i] = -1;
            }
            ringAtoms[atom] = new int[nneis];
        }

        // na is the number of positions the walk filled; a shortfall means the walk stopped early,
        // and the export of this graph returns null.
        int na = determineSmilesAtomOrder(atomFlags, ringAtoms);
        if( na != nall ) {
            return null;
        }

        // index map
        ctab2smi = new int[nall];
        // Inverse of smilesAtoms: ctab2smi[atom] is the writing position. For smilesAtoms {2,0,1}
        // this gives ctab2smi {1,2,0}.
        for (int i = 0; i < nall; i++) {
            ctab2smi[smilesAtoms[i]] = i;
        }

        smilesBondIdx = generateSmilesBonds(mol, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
        smiToOrigBondIdx = new int[ball];
        // Needs generateSmilesBonds to number every bond 0..ball-1 exactly once; the inverse then
        // gives the original bond for each writing-order number.
        for (int i = 0; i < ball; i++) {
            smiToOrigBondIdx[smilesBondIdx[i]] = i;
        }

        smiCtab = new int[nall][];
        for (int i = 0; i < nall; i++) {
            final int[] an = ctab[i];
            final int l = an.length;
            // Rows are built by SMILES position and then sorted in descending order, so uncrowd
            // meets the latest-written neighbour first.
            final int[] san = new int[l];
            smiCtab[ctab2smi[i]] = san;
            for (int j = 0; j < l; j++) {
                san[j] = ctab2smi[an[j]];
            }
            // neighbors in descending smiles order
            ArrayTools.sortDescending(san);
        }

        // initStereo1 needs the branch flags from the ordering walk. initStereo2 builds
        // dbsActiveAtoms and dbsActiveRingNumbers, which the writer and rearrangeQueryBondString
        // read whenever slash writing is on.
        if(wrparEnabled) {
            initStereo1();
        }
        if(wrdbsEnabled) {
            initStereo2(btab);
        } else {
            // Without the slash tables the writer still needs to know which bonds are ring bonds:
            // every consecutive atom pair of each SSSR ring is marked, wrapping from the last ring
            // atom to the first.
            ringbond = new boolean[mol.getBondCount()];
    		final int[][] sssr = mol.getSSSR();
    		for (int i=0; i<sssr.length; ++i) {
    			final int[] sr = sssr[i];
    			final int siz = sr.length;
    			for (int ib = 0; ib < siz; ++ib) {
    				final int h = sr[ib];
    				final int n = sr[(ib+1)%siz];
    				final int idx = btab[h][n];
                    ringbond[idx] = true;
       			}
            }
        }

        if(queryBondStrRearrange) {
            // One mark per original bond, recording which query strings were turned around, so
            // restoreMolecule can turn them back after writing.
            flipQueryString = new boolean[mol.getBondCount()];
            rearrangeQueryBondString(brasta, btab);
        }

        generateSmilesString(brasta, ringAtoms);

        // Undoes the query aromaticity set during ordering and any query strings flipped by
        // rearrangeQueryBondString, so the exported graph keeps its original query features.
        restoreMolecule(mol, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);

        return stringBuffer.toString();
    }

    /**
     * Fills ranks, in which tied atoms share a value, by refining caninv in stages. Each later
     * stage runs only while some atoms are still tied: bond-weighted neighbour sums, then
     * cis/trans relations of double bonds, then tetrahedral parities, and last forced tie breaking
     * until every atom has its own rank. The ranks then decide the start atom and every branch
     * choice of determineSmilesAtomOrder, so the atom order follows them rather than the input
     * numbering.
     */
    private void canonicalize(long[] caninv, int[] ranks) {
        final int na = ranks.length;
        final int bc = molecule.getBondCount();
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;
        if (!ignoreMaps){
            // With atom maps honoured, the invariants are recomputed with grinv option bit 0x20
            // switched on for this one call and then switched off again, so the graph's option
            // word is left as it was.
            int grinvOptions = molecule.getGrinvOptions();
            molecule.setGrinvOptions(grinvOptions|0x20);
            caninv = grinv.recalcCanInv(molecule);
            grinvOptions &= ~0x20;
            molecule.setGrinvOptions(grinvOptions);
        }
        // nranks counts distinct rank values; when it equals na, every atom is already
        // distinguished.
        int nranks = GraphInvariants.genRanks(caninv, ranks, false, na);
        if (nranks != na) {
            nranks = breakTies(molecule, caninv, ranks, nranks, ctab, btab);
        }

        int[] ct = null;
        if (nranks != na) {
            // ct[i] holds the cis/trans bits of double bond i, measured against getCTAtom1 and
            // getCTAtom4. It is filled only for double bonds whose ends both have another
            // neighbour and whose other bonds are single-like (checkForSingleBonds); both bits set
            // counts as no information.
            ct = new int[bc];
            for (int i = 0; i < bc; i++) {
                final MolBond b = molecule.getBond(i);

                final CNode a2 = b.getNode1();
                final CNode a3 = b.getNode2();
                if (b.getType() == MolBond.DOUBLE && a2.getEdgeCount() > 1 && a3.getEdgeCount() > 1 && SmilesExport.checkForSingleBonds(b)) {
                    final CNode a1 = b.getCTAtom1();
                    final CNode a4 = b.getCTAtom4();

                    int s = molecule.getStereo2(b, a1, a4, true);
                    s &= CISTRANS;

                    ct[i] = ( s == CISTRANS) ? 0 : s;
                }
            }

            // Ring double bonds in SSSR rings of under 8 atoms lose their cis/trans input. In
            // larger rings the value is re-expressed against the bond's ring neighbours p and nn,
            // and a transformCT result of 0x40 drops it as well.
            final int[][] sssr = molecule.getSSSR();
            for (int isr = 0; isr < sssr.length; isr++) {
                final int[] sr = sssr[isr];
                final int siz = sr.length;
                if (siz < 8) {
                    for (int ib = 0; ib < siz; ++ib) {
                        final int h = sr[ib];
                        final int n = sr[(ib + 1) % siz];
                        final int idx = btab[h][n];
                        ct[idx] = 0;
                    }
                }
                else{
                    for (int ib = 0; ib < siz; ++ib) {
                        final int p = sr[(siz + ib -1) % siz];
                        final int h = sr[ib];
                        final int n = sr[(ib + 1) % siz];
                        final int nn = sr[(ib + 2) % siz];
                        final int idx = btab[h][n];
                        final int ctinfo = ct[idx];
                        
                        if (ctinfo != 0) { // transform CT
                            final MolBond b = molecule.getBond(idx);

                            final CNode n1 = molecule.getNode(p);
                            final CNode n4 = molecule.getNode(nn);
                            
                            if( b.transformCT(n1, n4, ctinfo) == 0x40 ) {
                                ct[idx] = 0;
                            }
                        }
                    }
                }
            }
            nranks = CTInfoToRanks(molecule, caninv, ranks, nranks, ct);
        }

        // tetrahedral parities
        int[] parities = null;
        if (nranks != na) {
            // Parity bits 0x30 of each atom; both bits set becomes 0, like no parity.
            // addParityInfoToRanks and selectFromTiedAtoms clear entries of this array as they use
            // them.
            parities = new int[na];
            for (int i = 0; i < na; i++) {
                int p = molecule.getLocalParity(i);
                p &= 0x30;
                p = ( p == 0x30) ? 0 : p; 
                parities[i] = p;
            }
            nranks = addParityInfoToRanks(molecule, caninv, ranks, parities, ctab, origBtab);
        }
        
        // Forced tie breaking. selectFromTiedAtoms picks one atom, every caninv becomes
        // 2*(rank+1), and the picked atom is lowered by 1, so it lands between its own class and
        // the class below and splits from its partners without passing any other class. Example:
        // ranks {0,1,1} give caninv {2,4,4}; picking atom 2 gives {2,4,3}.
        while (nranks != na) {
            final int tiedIndex = selectFromTiedAtoms(ranks, parities, ctab, molecule, smilesAtoms, origBtab);
            
            for (int i = 0; i < na; i++) {
                caninv[i] = (ranks[i]+1)<<1;
            }
            caninv[tiedIndex] -= 1l;
            nranks = addParityInfoToRanks(molecule, caninv, ranks, parities, ctab, origBtab);
        }
    }
    
    /**
     * Chooses the atom whose lowered invariant breaks the next tie. When parity centres exist, it
     * tries each centre in the group that has the smallest rank among the parity atoms.
     * getAtomIndexToODDParity names a neighbour whose lowering makes that centre's parity 0x10. A
     * trial refinement, with that centre's parity removed, counts how many parity atoms then come
     * out as 0x10, and the neighbour with the best count wins. The winning centre's parity is
     * cleared in p, which is the caller's array.
     */
    static int selectFromTiedAtoms(int[] ranks, int[] p, int[][] ctab, MoleculeGraph m, int[] smilesAtoms, int[][] btab) {
        int tiedIdx = -1;
        
        // get all the parity atoms
        int n = 0;
        final int l = p.length;
        for (int i = 0; i < l; i++) {
            if (p[i] != 0) {
                ++n;
            }
        }
        
        if (n > 0) {
            final int[] tempRanks = new int[l];
            final int[][] ranksWithParity = new int[2][n];

            n = 0;
            for (int i = 0; i < l; i++) {
                if (p[i] != 0) {
                    ranksWithParity[0][n] = i;
                    ranksWithParity[1][n++] = ranks[i];
                }
            }
            ArrayTools.sortDescending(ranksWithParity[1], ranksWithParity[0]);
            
            int rl = 0;
            int smallestRankCIdx = -1, smallestRankLIdx = -1, idx;
            // oddPForSmallestRank starts at -1, so the first centre with a usable neighbour is
            // taken even when its trial yields no odd parity at all.
            int oddParities = 0, 
                oddPForSmallestRank = -1;
            int par;
            int[] p_clone;
            long[] caninv;
            
            // The sort is descending, so the smallest parity-atom rank sits at the end; rl counts
            // how many parity atoms share it.
            int smallestRank = ranksWithParity[1][n-1];
            for (int i = n-1; i >= 0 && ranksWithParity[1][i] == smallestRank; --i) {
                ++rl;
            }
            
            for (int i = n-1; i > n-1-rl; i--) {
                idx = ranksWithParity[0][i];
                par = p[idx];
                int[] ctabi = ctab[idx];
                int indexToOddPar = getAtomIndexToODDParity(ctabi, ranks, par, m);
                if (indexToOddPar != -1) {
                    // find the parities that can be odd atom parities
                    caninv = new long[l];
                    for (int j = 0; j < l; j++) {
                        caninv[j] = (ranks[j]+1)<<1;
                    }
                    caninv[indexToOddPar] -= 1l;
                    
                    p_clone = new int[l];
                    System.arraycopy(p, 0, p_clone, 0, l);
                    
                    p_clone[idx] = 0; // remove parity on the selected centre to see what happens to the others
                    
                    SmilesExport.addParityInfoToRanks(m, caninv, tempRanks, p_clone, ctab, btab);
                    oddParities = SmilesExport.calcODDParities(tempRanks, p, ctab, m);
                    
                    if (oddParities > oddPForSmallestRank) {
                        smallestRankCIdx= idx;
                        smallestRankLIdx = indexToOddPar;
                        oddPForSmallestRank = oddParities;
                    }
                }
            }
            
            if (smallestRankCIdx >= 0) {
                p[smallestRankCIdx] = 0;
                return smallestRankLIdx;
            }
        }
        
        // Fallback with no usable parity centre: returns the lowest-index atom holding the
        // smallest rank value that two or more atoms share. For ranks {0,1,1,3}, value 0 is held
        // once and value 1 twice, so atom 1 is returned.
        int min = -1, nr;
        
        do {    
            min++;
            nr = 0;
            tiedIdx = -1;
            for (int i = 0; i < ranks.length; i++) {
                if (ranks[i] == min) {
                    if (tiedIdx < 0) {
                        tiedIdx = i;
                    }
                    nr++;
                }
            }
        } while (nr == 1);
        
        return tiedIdx;
    }
    
    /**
     * Temporarily doubles the neighbour ranks in the shared ranks array, so lowering one of them
     * by 1 splits it from its twin without reaching any other rank: ranks 3,3,5 become 6,6,10, and
     * lowering the first gives 5,6,10. Each member of the first equal-rank group is tried, and the
     * first whose lowering makes the centre's parity 0x10 is returned. Every neighbour rank is
     * restored before either return.
     */
    static int getAtomIndexToODDParity(int[] ctabi, int[] ranks, int p, MoleculeGraph m) {       
        int[] oldrank = new int[ctabi.length];
        for (int k = 0; k < ctabi.length; k++) {
            oldrank[k] = ranks[ctabi[k]];
        }
        
        for (int k = 0; k < ctabi.length; k++)  ranks[ctabi[k]] *= 2;
        
        // A three-neighbour centre uses Integer.MAX_VALUE as its fourth ligand, the same value
        // that parityConversion gives to hydrogens.
        int i1 = ctabi[0], i2 = ctabi[1], i3 = ctabi[2], i4 = (ctabi.length == 3) ? Integer.MAX_VALUE : ctabi[3];
        int[] equalRankIdx = getEquals(ctabi, ranks);
        
        for (int j = 0; j < equalRankIdx.length; j++) {
            int rdouble = ranks[equalRankIdx[j]]; // double ranks
            ranks[equalRankIdx[j]]--;
            int pc = parityConversion(i1, i2, i3, i4, ranks, m);
            ranks[equalRankIdx[j]] = rdouble;
            
            // When the rank order keeps the parity sign (result 1), the stored parity stays; any
            // other result swaps 0x10 and 0x20 through ^0x30.
            int par = ((pc == 1) ? p : (p ^ 0x30));
            
            if (par == 0x10) {
                for (int k = 0; k < ctabi.length; k++) {
                    ranks[ctabi[k]] = oldrank[k];
                }
                return equalRankIdx[j];
            }
        }
        
        for (int k = 0; k < ctabi.length; k++) {
            ranks[ctabi[k]] = oldrank[k];
        }
            
        return -1;
    }
    
    /**
     * This calculates the number of odd parity (ODDP) atoms for the
     * mol where the parity can be selected.
     * @param ranks atom ranks
     * @return the number of odd parity atoms
     */
    static int calcODDParities(int[] ranks, int[] parities, int[][] ctab, MoleculeGraph m) {
        int oddP = 0;
        
        final int l = parities.length;
        int p, pc, i1, i2, i3, i4, par;
        int[] ctabi;
        
        for (int i = 0; i < l; i++) {
            p = parities[i];
            if (p == 0) continue; // no parity
            
            ctabi = ctab[i];
            i1 = ctabi[0];
            i2 = ctabi[1];
            i3 = ctabi[2];
            i4 = (ctabi.length == 3) ? Integer.MAX_VALUE : ctabi[3];
            
            pc = SmilesExport.parityConversion(i1, i2, i3, i4, ranks, m);
            par = ((pc == 1) ? p : (p ^ 0x30));
            
            if (par == 0x10) { // ODDP atom
                ++oddP;
            }
        }
        
        return oddP;
    }
    
    /**
     * This is a function that determine the equal neighbours based on ranks
     */
    static int[] getEquals(int[] ct, int[] r) {
        // Scans from each neighbour in turn and returns the first group of two or more neighbours
        // with equal rank, or null when all ranks differ. For neighbours a, b, c with ranks 4, 7,
        // 4 the result is {a, c}, and the scan from b never runs.
        int n, a;
        final int l = ct.length;
        final int[] tmp = new int[l];

        for (int i = 0; i < l; i++) {
            n = 0;
            a = r[ct[i]];

            tmp[n] = ct[i];
            
            for (int j = i; j < l; j++) {
                if (a == r[ct[j]]) {
                    tmp[n++] = ct[j];
                }
            }

            if (n > 1) {
                final int[] e = new int[n];
                System.arraycopy(tmp, 0, e, 0, n);
                return e;
            }
        }

        return null;
    }
    
    /**
     * Refines ranks by repeatedly summing, for each atom, its neighbour ranks weighted by bond
     * type: single 2, double 4, triple 6, aromatic 3, other types 0. Adding (max+1)*rank keeps the
     * old order in charge, so the sums only split atoms that were tied. The loop stops when a pass
     * adds no new rank or all atoms differ, and the ranks are then left in caninv for the next
     * stage. Example: two atoms tied at rank 0 whose only neighbour has rank 2, one through a
     * single and one through an aromatic bond, get 4 and 6 and split.
     */
    public static int breakTies(MoleculeGraph mol, long[] caninv, int[] ranks, int rankCount, int[][] ctab, int[][] btab) {
        final int na = ctab.length; 
        int[] ctabi, btabi; 
        int j, neighbor, t, prevRankCount;
        long max, r;
        do {     
            max = 0l;      
            for (int i = 0; i < na; i++) {
                ctabi = ctab[i];
                btabi = btab[i];
                r = 0l;                  
                for (j = 0; j < ctabi.length; j++) {
                    neighbor = ctabi[j];
                    t = mol.getBond(btabi[neighbor]).getType();
                    t = (t == 4) ? 3 : (t <= 3) ? 2*t : 0;
                    r += t * ranks[neighbor]; 
                }
                if (r > max) max = r;
                caninv[i] = r;
            }
            max += 1l;
            for (int i = 0; i < na; i++) {
                caninv[i] += max * ranks[i];
            }
            prevRankCount = rankCount;
            rankCount = GraphInvariants.genRanks(caninv, ranks, false, na);
        } while (prevRankCount<rankCount && rankCount < na);
        
        for (int i = 0; i < na; i++) {
            caninv[i] = ranks[i];
        }
        
        return rankCount;
    }
    
    /**
     * Like breakTies, but feeds in cis/trans data. Take a bond with a non-zero ctinfo entry whose
     * two ends each have at most three neighbours and two differently ranked other ligands. Its
     * stereo value is re-expressed against the lowest-ranked ligand on each side, swapped so that
     * i1 belongs to the bond's first node, and added to the invariants of both ends. The entry is
     * then zeroed, so each bond adds once; bonds that cannot be resolved yet wait for a later pass
     * with finer ranks. Here max is the largest rank, not a sum.
     */
    public static int CTInfoToRanks(MoleculeGraph mol, long[] caninv, int[] ranks, int rankCount, int[] ctinfo) {
        final int[][] ctab = mol.getCtab();
        final int[][] btab = mol.getBtab();
        final int na = ctab.length; 
        int[] ctabi, btabi; 
        int j, neighbor, prevRankCount;
        long max, r;
        do {     
            max = 0l;
            for (int i = 0; i < na; i++) {
                ctabi = ctab[i];
                btabi = btab[i];
                r = 0l;
                for (j = 0; j < ctabi.length; j++) {
                    neighbor = ctabi[j];

                    int bidx = btabi[neighbor];

                    if (ctinfo[bidx] != 0) {
                        MolBond b = mol.getBond(bidx);

                        if (allLigandRankDiffer(i, neighbor, ctab, ranks)) {
                            int i1 = getSmallestRank(i, neighbor, ctab, ranks);
                            int i4 = getSmallestRank(neighbor, i, ctab, ranks);

                            if (mol.getNode(i) != b.getNode1()) {
                                int tmp = i1;
                                i1 = i4;
                                i4 = tmp;
                            }
                            
                            CNode n1 = mol.getNode(i1);
                            CNode n4 = mol.getNode(i4);

                            int ct = b.transformCT(n1, n4, ctinfo[bidx]);
                            ctinfo[bidx] = 0;

                            caninv[i] += ct;
                            caninv[neighbor] += ct;
                        }
                    }
                }
                // Every atom gains 1 per pass, which shifts all invariants equally and leaves
                // their order unchanged.
                caninv[i] += 1;
                if (ranks[i] > max) max = ranks[i];
            }
            max += 1l;
            for (int i = 0; i < na; i++) {
                caninv[i] += max * ranks[i];
            }
            prevRankCount = rankCount;
            rankCount = GraphInvariants.genRanks(caninv, ranks, false, na);
        } while (prevRankCount<rankCount && rankCount < na);
        
        for (int i = 0; i < na; i++) {
            caninv[i] = ranks[i];
        }
        
        return rankCount;
    }
    
    /**
     * Same refinement as breakTies with other bond weights (single 3, double 6, triple 9, aromatic
     * 4, other types 0); the tables are fetched from mol instead of being passed in.
     */
    public static int bondInfoToRanks(MoleculeGraph mol, long[] caninv, int[] ranks, int rankCount, int[] ctinfo) {
        final int[][] ctab = mol.getCtab();
        final int[][] btab = mol.getBtab();
        final int na = ctab.length; 
        int[] ctabi, btabi; 
        int j, neighbor, t, prevRankCount;
        long max, r;
        do {      
            max = 0l;      
            for (int i = 0; i < na; i++) {
                ctabi = ctab[i];
                btabi = btab[i];
                r = 0l;                  
                for (j = 0; j < ctabi.length; j++) {
                    neighbor = ctabi[j];
                    int bidx = btabi[neighbor];
                    MolBond b = mol.getBond(bidx);
                    t = b.getType();
                    t = (t == 4) ? 4 : (t <= 3) ? 3*t : 0;
                    r += t * ranks[neighbor]; 
                }
                if (r > max) max = r;
                caninv[i] = r;
            }
            max += 1l;
            for (int i = 0; i < na; i++) {
                caninv[i] += max * ranks[i];
            }
            prevRankCount = rankCount;
            rankCount = GraphInvariants.genRanks(caninv, ranks, false, na);
        } while (prevRankCount<rankCount && rankCount < na);
        
        for (int i = 0; i < na; i++) {
            caninv[i] = ranks[i];
        }
        
        return rankCount;
    }
    
    /**
     * True only when both atoms have at most three neighbours and, at each end, the ligands other
     * than the partner have different ranks. An end with a single other ligand passes, since r2
     * stays Integer.MIN_VALUE while r1 holds a rank; an end with no other ligand fails, since both
     * stay at Integer.MIN_VALUE.
     */
    static boolean allLigandRankDiffer(int i1, int i2, int[][] ctab, int[] ranks) {
        int[] ctabi = ctab[i1];
        int l = ctabi.length;
        if (l > 3) return false;
        int r1 = Integer.MIN_VALUE, r2 = Integer.MIN_VALUE;

        for (int i = 0; i < l; i++) {
            if (ctabi[i] != i2) {
                if (r1 == Integer.MIN_VALUE) {
                    r1 = ranks[ctabi[i]];
                } else {
                    r2 = ranks[ctabi[i]];
                }
            }
        }
        if (r1 == r2) return false;

        ctabi = ctab[i2];
        l = ctabi.length;
        if (l > 3) return false;
        r1 = Integer.MIN_VALUE;
        r2 = Integer.MIN_VALUE;
        
        for (int i = 0; i < l; i++) {
            if (ctabi[i] != i1) {
                if (r1 == Integer.MIN_VALUE) {
                    r1 = ranks[ctabi[i]];
                } else {
                    r2 = ranks[ctabi[i]];
                }
            }
        }
        
        if (r1 == r2) return false;
        
        return true;
    }
    
    /**
     * Finds for a centre and one of its ligands the smallest rank neighbour atom.
     * @param idx - the centre index
     * @param ex - one ligand index
     * @return the smallest ranked ligand idx that is not ex
     */
    static int getSmallestRank(int idx, int ex, int[][] ctab, int[] ranks) {
        // Returns -1 when ex is the only neighbour; on equal ranks the neighbour listed first
        // wins.
        int[] ctabi = ctab[idx];
        int l = ctabi.length, minr = Integer.MAX_VALUE, minIdx = -1, lidx;
        
        for (int i = 0; i < l; i++) {
            lidx = ctabi[i];
            if(lidx == ex) continue;
            if (ranks[lidx] < minr) {
                minr = ranks[lidx];
                minIdx = lidx;
            }
        }

        return minIdx;
    }
    
    /**
     * Refines ranks with tetrahedral parity. In each pass an atom's invariant is the product of
     * the primes indexed by its neighbours' ranks. A parity centre that gets a defined sign from
     * parityConversion also multiplies in the prime at index 1 for an odd result (0x10), or at
     * index 2 otherwise, and its p entry is cleared so it counts once; p is the caller's array.
     * Atoms are then re-ranked inside each old rank class by ascending product, so old classes
     * never swap. The loop stops when a pass changes no rank and returns the rank count.
     */
    static int addParityInfoToRanks(MoleculeGraph m, long[] caninv, int[] ranks, int[] p, int[][] ctab, int[][] btab) {
        final int na = ctab.length;
        final long[] primeNumbers = GraphInvariants.getPrimeNumbers(na);
        int i, j, k, par, nb;
        long x;
        int[] neighbors;
       
        int rankCount = GraphInvariants.genRanks(caninv, ranks, false, na);
        
        final int[] newRanks = new int[na];
        // atom rank
        int newRankCount;
        int pc, i1, i2, i3, i4, nr;
        boolean changed;
        long min;
        do {
            for (i = 0; i < na; i++) {
                if (ranks[i] == -1) continue;
                
                neighbors = ctab[i];
                
                nb = neighbors.length;
                x = 1;
                for (j = 0; j < nb; j++) {
                    k = neighbors[j];
                    if (ranks[k]!=-1) x *= primeNumbers[ranks[k]];
                }
                
                // with parity information
                if (p[i] != 0) {
                    i1 = neighbors[0];
                    i2 = neighbors[1];
                    i3 = neighbors[2];
                    i4 = (nb == 3) ? Integer.MAX_VALUE : neighbors[3];
                    
                    pc = parityConversion(i1, i2, i3, i4, ranks, m);
                    if (pc != 0) {
                        par =  (pc == 1) ? p[i] : p[i] ^ 0x30; // change by previous conversion
                        par = (par == 0x10) ? 1 : 2;
                        x *= primeNumbers[par];
                        p[i] = 0;
                    }
                }
                
                caninv[i] = x;
            }
            
            newRankCount = 0;
            for (i = 0; i < na; i++) newRanks[i] = -1;
            
            // Ranks are handed out class by class in old rank order, the smallest product first.
            // Example: old ranks {0,0,1} with products {15,10,7} give new ranks {1,0,2}, because
            // 10 comes before 15 within class 0.
            for (int r = 0; r < rankCount; r++) {
                do {
                    nr = 0;
                    min = Long.MAX_VALUE;
                    for (i = 0; i < na; i++) {
                        if (newRanks[i] == -1 && ranks[i] == r) {
                           nr++;
                           if (caninv[i] < min) {
                               min = caninv[i];
                           }
                        }
                    }
                    if (nr != 0) {
                        for (i = 0; i < na; i++) {
                            if (ranks[i] == r && caninv[i] == min) {
                                newRanks[i] = newRankCount;
                            }
                        }
                        newRankCount++;
                    }
                } while (nr != 0);
            }
            
            changed = false;
            for (i = 0; i < na && !changed; i++) {
                changed = (newRanks[i] != ranks[i]);
            }
            
            System.arraycopy(newRanks, 0, ranks, 0, na);
            rankCount = newRankCount;          
        } while (changed);
        
        return rankCount;
    }
    
    /**
     * Compares the parity sign of the four ligands ordered by atom index with their sign ordered
     * by rank. Returns 1 when the signs are equal, -1 when they differ, and 0 when paritySign
     * gives 0 for either ordering. Hydrogens without a mass number and a missing fourth ligand
     * become Integer.MAX_VALUE in both orderings.
     */
    static int parityConversion(int i1, int i2, int i3, int i4, int[] ranks, MoleculeGraph m) {
        i1 = isHydrogen(m.getAtom(i1)) ? Integer.MAX_VALUE : i1;
        i2 = isHydrogen(m.getAtom(i2)) ? Integer.MAX_VALUE : i2;
        i3 = isHydrogen(m.getAtom(i3)) ? Integer.MAX_VALUE : i3;
        i4 = (i4 != Integer.MAX_VALUE && !isHydrogen(m.getAtom(i4))) ? i4 : Integer.MAX_VALUE;

        int s1 = MolAtom.paritySign(i1, i2, i3, i4);

        if (s1 == 0) return 0;

        i1 = (i1 == Integer.MAX_VALUE) ? Integer.MAX_VALUE : ranks[i1];
        i2 = (i2 == Integer.MAX_VALUE) ? Integer.MAX_VALUE : ranks[i2];
        i3 = (i3 == Integer.MAX_VALUE) ? Integer.MAX_VALUE : ranks[i3];
        i4 = (i4 == Integer.MAX_VALUE) ? Integer.MAX_VALUE : ranks[i4];

        final int s2 = MolAtom.paritySign(i1, i2, i3, i4);

        if (s2 == 0) return 0;

        return (s1 == s2) ? 1 : -1;
    }

    /*
     * Smiles atom order initialization, fills smilesAtoms, ring closures
     * and the atom flags.
     */
    private int determineSmilesAtomOrder(long [] flags, int [][] ringAtoms) {
        
        // Depth-first walk that fixes the writing order. It starts at option I's atom or at the
        // lowest-ranked atom and always continues to the lowest-ranked unvisited neighbour. Branch
        // points are pushed on bracketstk and ring closures on ringstk as (from, to) atom pairs.
        // After a dead end the walk returns to the last branch point or starts the next fragment
        // at the lowest-ranked unvisited atom. flags receives, per position, the aromatic, branch,
        // fragment and group bits plus the bond type to the next atom; closeRings then numbers the
        // closures. Returns the number of positions filled.
        final MoleculeGraph m = molecule;
        final int[][] ctab = origCtab;
        final int nall = ctab.length;
        int atom, aaBond, an;
        originalQueryAromaticity = new int[nall];

        int[] btab2 = origBtab2;

        int na=0, rsnext=0, bsnext=0;
        // Worst-case size is every ordered atom pair twice; for example, 10 atoms give 2*10*9 =
        // 180 entries. Each pushed closure takes two entries.
        int[] ringstk = new int[2 * nall * (nall - 1)];

        int[] bracketstk = new int[nall];
        boolean [] tmpbool = new boolean[nall];
        boolean [] visited = new boolean[nall];
        int[] order = new int[nall];
        int [] ranks = new int[nall];
        
        int clg =0, nextCLG;
        boolean closedCLG = true;        
        // Ranks must exist before the start atom is chosen. flags still holds the invariants here
        // and takes position flags only after this call.
        canonicalize(flags, ranks);
        atom = 0;

        if (startingIndex >= 0 && startingIndex <= molecule.getAtomCount()) {
            atom = startingIndex;
        } else {
            atom = findSmallestRankUnvisitedAtom(ranks, visited);
        }
        
        while (na < nall && atom != -1) {
            smilesAtoms[na] = atom;
            // Clears the invariant value left at this index, so only position bits remain from
            // here on.
            flags[na] = 0;

            final MolAtom a = molecule.getAtom(atom);

            // A query property "c" above 0 puts the atom in a parenthesised SMARTS group;
            // F_BEGINCLG opens the group at the first such atom after the previous group closed.
            if ((clg = a.getQPropAsInt("c")) > 0) {
                if (closedCLG) {
                    flags[na] |= SmilesExport.F_BEGINCLG;
                }
            }

            // Query aromaticity 2 or 3 skips the aromatic-bond scan. Outside SMARTS one aromatic
            // bond is enough and the scan stops; in SMARTS it keeps going, so aaBond also notices
            // single-or-aromatic and double-or-aromatic bonds.
            final int qArom = a.getQueryAromaticity();
            originalQueryAromaticity[atom] = qArom;
            
            aaBond = 0;
            if(qArom != 2 && qArom != 3) {
                final int[] neighbors = ctab[atom];
                for (int i=neighbors.length-1; i >= 0; i--) {
                    final int t = btab2[atom*nall + neighbors[i]] & TYPE_MASK;
                    if ((t & TYPE_MASK) == AROMATIC) {
                        flags[na] |= SmilesExport.F_AROMATIC;
                        if(!querySmarts) {
                            break;
                        }
                    } else if (t == SINGLE_OR_AROMATIC || t == DOUBLE_OR_AROMATIC) {
                        aaBond = 1;
                    }
                }
            }
            
            an = a.getAtno();
            boolean notList = (an == MolAtom.NOTLIST);
            an = an & 0x7f;

            // charges! depleted electrons
            final int absOx = MolAtom.numoxstatesOf(an & 0x7f) > 0
            ? Math.abs(MolAtom.oxstateOf(an, 0)) : 4;

            // freeValence starts as the absolute first oxidation state (4 when the element has
            // none), minus half the doubled bond-order sum with typeless bonds counted by
            // getQueryBondCount, minus the charge. In SMARTS, a connectivity property X replaces
            // it with X - H - bonds, with values above 1 raised to 3, and a valence property
            // replaces it with valence minus the bond sum. N, O and S get one more. Example: X=4
            // with no H and one bond gives 3.
            final int twicesb = a.twicesumbonds(true, false) + getQueryBondCount(a);
            final int charge = a.getCharge();
            int freeValence = absOx - twicesb / 2 - charge;
            if(querySmarts) {
                int x = a.getQPropAsInt("X");
                int h = a.getImplicitHcount();
                if(x >= 0) {
                    freeValence = x-h-a.getBondCount();
                    freeValence = (freeValence > 1) ? 3 : freeValence;
                }
                int qv = a.getValenceProp();
                if(qv >=0) {
                    freeValence = qv - twicesb/2;
                }
            }

            if (an == 7 || an == 8 || an == 16) {
                ++freeValence;
            }
            // In SMARTS, a plain atom with no aromatic neighbour bond and no query string gets
            // query aromaticity 3 when its free valence is over 2, it has an aromatic-alternative
            // bond, or it is ANY. The writer then prints it in [#n] form, and restoreMolecule puts
            // back the value saved in originalQueryAromaticity.
            if(querySmarts && !notList && qArom == 0 && (flags[na] & F_AROMATIC) == 0 && a.getQuerystr() == null) {
            if( an != MolAtom.HETERO && (freeValence > 2 || aaBond == 1 || an == MolAtom.ANY)) {
                a.setQueryAromaticity(3);
            }
            }

            order[atom]=na;
            visited[atom]=true;
            // Dead end. With no open branch this closes a fragment: unless the atom is the last
            // one, F_ENDFRAG is set and the walk jumps to the lowest-ranked unvisited atom, and
            // F_ENDCLG is set when the "c" group changes there. With an open branch, F_ENDBRANCH
            // is set and the walk resumes at the atom that opened it.
            if (countUnvisitedNeighbors(ctab[atom], visited) == 0) {
                if(bsnext <= 0) {
                    nextCLG = 0;
                    if (na != nall - 1) { // end of a fragment
                        flags[na] |= SmilesExport.F_ENDFRAG;
                        atom = findSmallestRankUnvisitedAtom(ranks, visited);
                        nextCLG = m.getAtom(atom).getQPropAsInt("c");
                    }
                    if (clg != nextCLG) {
                        closedCLG = true;
                        if (clg > 0) {
                            flags[na] |= SmilesExport.F_ENDCLG;
                        }
                    } else {
                        closedCLG = false;
                    }
                    na++;
					continue;
                }
                
                flags[na] |= SmilesExport.F_ENDBRANCH;
                bsnext--;
                atom = bracketstk[bsnext];
            }
            // After a branch is popped, this picks among the branch atom's remaining neighbours,
            // so the next position continues from there.
            int next = findSmallestRankUnvisitedAtom(ranks, visited, ctab[atom]);
            if(next == -1) {
            	continue;
            }

            closedCLG = false;

            final int rsnext0 = rsnext;
            // A second unvisited neighbour that reaches next through unvisited atoms marks a ring.
            // When the bond to that neighbour is double or triple the two are swapped, so the
            // multiple bond becomes the chain bond and the ring closure goes over the other bond.
            int ringatom = findUnvisitedRing(atom, next, visited, tmpbool);
            if (ringatom != -1) {
                final int type = btab2[atom*nall + ringatom] & TYPE_MASK;
                if (type == 2 || type == 3) {
                    final int tmp = next;
                    next = ringatom;
                    ringatom = tmp;
                }
                rsnext = pushRings(atom, ringatom, next, rsnext, ringstk, visited, tmpbool);
            }
            // Each pushed closure takes two stack entries. A branch opens when more unvisited
            // neighbours remain than the ring closures plus the one chain bond can take: three
            // unvisited neighbours with one closure leave two continuations, so one of them is
            // written in parentheses.
            final int nrings = (rsnext - rsnext0) / 2;
            if (countUnvisitedNeighbors(ctab[atom], visited) - nrings > 1) {
                // pointer on next atom
                flags[na] |= SmilesExport.F_BEGINBRANCH;

                bracketstk[bsnext++] = atom;
            }
            // The chain now runs from atom to next, so any closure pair for that same bond is
            // dropped.
            rsnext=removeRingClosure(ringstk, rsnext, atom, next);
            // Stores the bond type plus one above BOND_SHIFT; a double bond (type 2) stores 3<<6 =
            // 192.
            flags[na] |= (((btab2[atom*nall + next] & TYPE_MASK) + 1) << BOND_SHIFT);

            atom = next;
            na++;
        }
        // Duplicate pairs are dropped before numbering, and closures are numbered only when every
        // atom was placed.
        rsnext = removeSuperfluousRings(ringstk, rsnext);
        if (na == nall) {
            closeRings(rsnext, ringstk, ringAtoms, btab2, order);
        }
        return na;
    }


    /**
     * Writes the SMILES string using the computed atom order and flags.
     */
    void generateSmilesString(int [] brasta, int [][] ringAtoms) throws MolExportException {
        // For each position in order, writes an optional group '(', then the atom (bare or
        // bracketed, possibly preceded by a slash), its ring closure bonds and numbers, ')' for
        // branches and groups that end there, and finally '.', '(' or the bond symbol before the
        // next atom. Throws MolExportException when a feature needs SMARTS while SMILES is being
        // written.
        int i, atom, atno, nextatom, atko;
        MolAtom a;
        final MoleculeGraph mol = molecule;
        final boolean wrpar = wrparEnabled;
        final boolean wrdbs = wrdbsEnabled;
        final int na=smilesAtoms.length;

        //		- if mol is aromatic, lowercase atom symbols must be written out
        //		- actual bond symbols (- or :) must be written out if
        //		  the current bond is
        //			= not implicitly aromatic and
        //			= dbs for non query atom; dbsbonds between query atoms in aromatic
        //			  ring need NOT to be out
        //			= dbs and the next atom is either aromatic or in a dbs ring
        int bras = 0; // number of cached brackets

        for (i=0; i < na; i++) {
            int here = i;
            atom = smilesAtoms[i];
            a = mol.getAtom(atom);
            atno = a.getAtno();

            boolean aromatic = false;
            int qAromaticity = 0;

            long f = atomFlags[i];
            if( (f & F_AROMATIC) != 0) {
                aromatic = true;
            }

            if( (f & F_BEGINCLG) != 0 ) {
                if(!querySmarts) {
                    throwMolExportExceptionSMILES(mol);
                }
                stringBuffer.append('(');
            }

            // Simplest form writes only the element symbol, in lowercase when aromatic; atoms with
            // atno 0 or below write nothing.
            if(simplestForm) {
                if (atno > 0) {
                    String sym = MolAtom.symbolOf(atno);
                    if (aromatic) {
                        sym = sym.toLowerCase();
                    }
                    stringBuffer.append(sym);
                }
            } else { // normal SMILES export
                if (querySmarts) {
                    if (!forceQuerySmarts &&
                        (cx ? !CxsmilesExport.canBeDescribedByCxSmarts(a) :
                         !canBeDescribedBySmarts(a))) {
                        throwMolExportExceptionSMARTS(mol);
                    }
                } else if (!canBeDescribedBySmiles(a, forceQuerySmarts, cx)) {
                    throwMolExportExceptionSMILES(mol);
                }


                // fast marks atoms that SMILES can write without brackets: B, C, N, O, F, P, S,
                // Cl, Br, I, any and pseudo atoms, with no radical and no valence error. Outside
                // SMARTS, non-aromatic N and P keep this only at valence 3 or 5, and S only at 2,
                // 4 or 6.
                boolean fast = (atno >= 5 && atno < 10) ||
                    (atno >= 15 && atno < 18) ||
                    atno == 35 || atno == 53 ||
                    atno == MolAtom.ANY || atno == MolAtom.PSEUDO;
                fast = fast && a.getRadical() == 0;
                fast = fast && !a.hasValenceError();
                if (!querySmarts && fast && !aromatic) {
                    if (atno == 7 || atno == 15 || atno == 16) {
                        final int val = a.getValence();
                        if ((atno == 15 || atno == 7) && val != 3 && val != 5) {
                            fast = false;
                        }
                        if (atno == 16 && val != 2 && val != 4 && val != 6) {
                            fast = false;
                        }
                    }
                }

                // ANY and pseudo atoms print as "*" in SMILES and "A" in SMARTS; the aromatic
                // cases below turn "A" into "a".
                String sym = (atno == MolAtom.ANY || atno == MolAtom.PSEUDO) ? (querySmarts ? "A" : "*") : MolAtom.symbolOf(atno);

                qAromaticity = a.getQueryAromaticity();
                if(aromatic && qAromaticity == 0) { // atom is in aromatic ring
                    // Aromatic N, P, As and B with implicit hydrogens lose the fast path outside
                    // SMARTS, so they go through the bracket branch, where the H count can be
                    // written.
                    if ((atno == 7 || atno == 15 || atno == 33 || atno == 5) && a.getImplicitHcount() != 0 && !querySmarts) {
                        fast = false;
                    } else {
                        if ((atno == MolAtom.LIST || atno == MolAtom.NOTLIST)) {
                            // List atoms get query aromaticity 1 on the graph itself;
                            // restoreMolecule resets it from originalQueryAromaticity.
                            a.setQueryAromaticity(1);
                        } else {
                            if (atno == MolAtom.ANY || atno == MolAtom.PSEUDO) {
                                sym = querySmarts ? "a" : "*";
                            } else {
                                sym = sym.toLowerCase();
                            }
                        }
                    }
                } else if (qAromaticity == 1) {
                    if (atno == MolAtom.ANY || atno == MolAtom.PSEUDO) {
                        sym = querySmarts ? "a" : "*";
                    } else {
                        sym = sym.toLowerCase();
                    }
                } else if (qAromaticity == 3){
                    if (atno == MolAtom.ANY || atno == MolAtom.PSEUDO) {
                        sym = "*";
                    } else {
                        sym = "[#" + String.valueOf(atno) + "]";
                    }
                }
                
                if( wrdbs ) {
                    // A slash recipe for the bond into this atom replaces a '-' just written, so
                    // the bond shows only the slash, or is appended otherwise. Bit 2 picks '/',
                    // and bit 4 adds '?', which only SMARTS allows.
                    final int dbsf = this.dbsActiveAtoms[i];

                    if( (dbsf & 1) != 0 ) {
                        final int l = stringBuffer.length();
                        if( l-1 > 0 && stringBuffer.charAt(l-1) == '-') {
                            stringBuffer.setCharAt(l-1, (dbsf & 2) != 0 ? '/' : '\\');
                        } else {
                            stringBuffer.append((dbsf & 2) != 0 ? '/' : '\\');
                        }
                        if( (dbsf & 4) != 0 ) {
                            if(!querySmarts) {
                                throwMolExportExceptionSMILES(mol);
                            }
                            stringBuffer.append('?');
                        }
                    }
                }

                // Keeps the atom flag bits selected by 0xffc0000 and adds the SMILES parity from
                // tetrahedralMol2Smi; any non-zero result forces the bracket path.
                int aflags = a.getFlags() & 0xffc0000;
                if(wrpar) {
                    aflags |= tetrahedralMol2Smi(smilesAtoms[i], ringAtoms);
                }

                final boolean hasprop = a.getCharge() != 0 || a.getMassno() != 0 || aflags != 0;
                // Atoms with a query string or with SMARTS properties other than "a" also need the
                // bracket path.
                final boolean hasQuery = (atno > 112 && atno <= 114) || (atno & 0x7f) == 110 || a.getQuerystr() != null || a.hasSMARTSPropsExcluding("a");

                if (fast && !hasprop && !hasQuery
                    && ((atno<= MolAtom.ELEMENT_COUNT || atno == MolAtom.ANY || atno == MolAtom.PSEUDO))) {
                    stringBuffer.append(sym);
                } else if(atno == MolAtom.RGROUP) { // R atom
                    // R atom. An RgMolecule two or three levels up supplies the definitions, each
                    // written as a recursive SMARTS, so two members give "[$(m1),$(m2)]". Without
                    // definitions the atom becomes "[*]" in SMILES or "[$([#1,*])]" in SMARTS.
                    CGraph m = a.getParent();
                    m = (m != null) ? m.getParent() : null;
                    RgMolecule rgm = ((m != null)&&(m instanceof RgMolecule) ? (RgMolecule)m : null);
                    CGraph mp = (m != null) ? m.getParent() : null;
                    rgm = ((rgm == null)&&(mp instanceof RgMolecule) ? (RgMolecule)mp : rgm);
                    if(rgm == null) {
                        if (!querySmarts) {
                            stringBuffer.append("[*]");
                        } else {
                            stringBuffer.append("[$([#1,*])]");
                        }
                    } else {
                        final int rg = a.getRgroup();
                        final int rgi = rgm.findRgroupIndex(rg);
                        final int members = (rgi >= 0) ? rgm.getRgroupMemberCount(rgi) : 0;

                        if(members > 0) {
                            stringBuffer.append("[");
                            for(int j = 0; j < members; ++j) {
                                stringBuffer.append("$(");
                                stringBuffer.append(rgm.getRgroupMember(rgi, j).toFormat("smarts"));
                                if(j <members-1) {
                                    stringBuffer.append("),");
                                }
                            }
                            stringBuffer.append(")]");
                        } else {
                            if(!querySmarts) {
                                stringBuffer.append("[*]");
                            } else {
                                stringBuffer.append("[$([#1,*])]");
                            }
                        }
                    }
                } else if(atno == 111) { // Atom List
                } else if (atno == 0) {
                    stringBuffer.append("[#0]"); // atno == 0 wildcard atom
                } else if ( atno == MolAtom.ANY && !hasprop && !hasQuery) {
                    stringBuffer.append(sym);
                } else {  // bracket atom
                    if (querySmarts) {
                        stringBuffer.append(a.getAtomSymbol(17, aflags, null, null));
                    } else {
                        stringBuffer.append(a.getAtomSymbol(1, aflags, null, null));
                    }
                }
            }

            int[] btab2 = this.origBtab2;

            final int[][] btab = mol.getBtab();

            // Ring closures of this atom, from the last slot to the first. Each writes a bond
            // symbol when needed, a stored slash for single closure bonds, and the number, with
            // '%' for two digits, so ring 12 prints "%12".
            final int[] rings = ringNumbers[atom];
            for (int j = rings.length-1; j >= 0; j--) {
                final int r = rings[j];
                if (r == -1) {
                    continue;
                }

                final int nextIdx = ringAtoms[atom][j];
                final int bf = btab2[atom*na + nextIdx];
                final int bt = bf & TYPE_MASK;
                final MolAtom nextA = mol.getAtom(nextIdx);

                final int qArom2 = nextA.getQueryAromaticity();
                final String queryStr = mol.getBond(btab[atom][nextIdx]).getQuerystr();

                // A closure bond is written when, in SMARTS, either end atom has a query string,
                // or when it is an aromatic bond touching an ANY atom. Otherwise single and
                // aromatic closures stay implicit, as do single-or-aromatic ones between two atoms
                // of query aromaticity 3.
                boolean explicitBond = querySmarts && (a.getQuerystr() != null || nextA.getQuerystr() != null);
                explicitBond |= ((bt == 4) && (atno == MolAtom.ANY || nextA.getAtno() == MolAtom.ANY));

                if (explicitBond) { // query bond only if atom is query atom
                    appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                } else if ((bt != 1) && (bt != 4) && !(bt == 6 && qAromaticity == 3 && qArom2 == 3)) {
                   appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                }
                
                if (bt == 1) {
                    // A single closure bond between two aromatic atoms gets an explicit '-',
                    // because an implicit bond between aromatic atoms reads as aromatic. Otherwise
                    // the slash recipe from dbsActiveRingNumbers may apply.
                    if(aromatic && (atomFlags[ctab2smi[nextIdx]]&F_AROMATIC)!=0) {
                        stringBuffer.append('-');
                    } else if( wrdbs ) {
                        final int rn = this.dbsActiveRingNumbers[i][j];

                        if( (rn & 1) != 0) {
                            stringBuffer.append((rn & 2) != 0 ? '/': '\\');
                            if( (rn & 4) != 0) {
                                if(!querySmarts) {
                                    throwMolExportExceptionSMILES(mol);
                                }
                                stringBuffer.append('?');
                            }
                        }
                    }
                }

                // Numbers from 10 upward need the '%' prefix; below 10 a single digit is written.
                if(r >= 10) {
                    stringBuffer.append('%');
                }
                stringBuffer.append(r);
            }

            final int next = i + 1;
            nextatom = (next < na) ? smilesAtoms[next] : -1;

            // the bond type + 1 is stored above BOND_SHIFT
            int bt = (int)((f >> BOND_SHIFT) & 7) - 1;

            boolean sbia=false;

            // Closing a branch. In simplest form, an empty "()" left by a branch with no content
            // is cut off. When the next atom follows from the branch's opening atom through a
            // single bond and both are aromatic, the bond is written here as '-' or its slash, and
            // sbia keeps the code below from writing it again.
            if ( (f & F_ENDBRANCH) != 0) {
                stringBuffer.append(')');
                if(this.simplestForm) {
                    int sblength = stringBuffer.length();
                    if( stringBuffer.charAt(sblength-2) == '(') {
                        stringBuffer.setLength(sblength-2);
                    }
                }
                atko = brasta[bras-1];
                final int j = i + 1;
                if( (bt == 1) && (nextatom != -1) && ((f & F_BEGINBRANCH )== 0) ) {
                    if( (atomFlags[j]& atomFlags[atko]&F_AROMATIC)!= 0 ) {
                        if( wrdbs ) {
                            final int dbsf = this.dbsActiveAtoms[i];
                            if( (dbsf & 1) != 0 ) {
                                stringBuffer.append( (dbsf & 2) != 0 ? '/' : '\\');
                                if( (dbsf & 4) != 0 ) {
                                    if(!querySmarts) {
                                        throwMolExportExceptionSMILES(mol);
                                    }
                                    stringBuffer.append('?');
                                }
                            } else {
                                stringBuffer.append('-');
                            }
                        } else {
                            stringBuffer.append('-');
                        }
                        sbia=true;
                    }
                }
            }

            if ((f & F_ENDCLG) != 0) {
                if(!querySmarts) {
                    throwMolExportExceptionSMILES(mol);
                }
                stringBuffer.append(')');
            }

            if(nextatom == -1) {
                return;
            }

            if ((f & SmilesExport.F_ENDFRAG) != 0) {
                stringBuffer.append('.');
            } else {
                // '(' opens a branch, and the position is pushed so the bond after the branch can
                // be taken from this atom. An atom that both closes and opens a branch repeats the
                // current top entry, because the new branch leaves from that older atom too.
                if ((f & F_BEGINBRANCH) != 0) {
                    stringBuffer.append('(');

                    if((f & F_ENDBRANCH) == 0) {
                        brasta[bras++] = i;
                    } else {
                        // this is needed when at merge similar chains
                        brasta[bras] = brasta[bras - 1];
                        bras++;
                    }
                }

                
                // After a branch closes, the bond to the next atom leaves from the branch's
                // opening atom, so atom, a, f, aromatic and the query aromaticity are reloaded
                // from the stack top, and the top is popped.
                if ((f & F_ENDBRANCH) != 0) {
                    here = (bras-1 >= 0) ? brasta[bras-1] : brasta[bras];
                    bras--;
                    atom = smilesAtoms[here];
                    a = mol.getAtom(atom);
                    f = atomFlags[here];
                    aromatic = (f & F_AROMATIC) != 0;

                    qAromaticity = a.getQueryAromaticity();
                }

                // write bond symbol if needed
                int bf = btab2[atom*na + nextatom];
                bt = bf & TYPE_MASK;

                final String queryStr = mol.getBond(btab[atom][nextatom]).getQuerystr();
                final MolAtom nextA = mol.getAtom(nextatom);

                boolean explicitBond = querySmarts && (a.getQuerystr() != null || nextA.getQuerystr() != null);
                explicitBond |= ((bt == 4) && (atno == MolAtom.ANY || nextA.getAtno() == MolAtom.ANY));
                if (explicitBond) { // query bond only if atom is query atom
                    appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                } else {
                    final boolean arom2 = (atomFlags[next] & F_AROMATIC) != 0;
                    final int qArom2 = nextA.getQueryAromaticity();

                    // Ring-bond status comes from the FRING bit of the slash table when that table
                    // exists, and from ringbond otherwise.
                    final int bondIdx = origBtab[smilesAtoms[here]][nextatom];
                    final int sbondIdx = smilesBondIdx[bondIdx];
                    boolean isRingBond;
                    
                    if (wrdbsEnabled) {
                        isRingBond = (this.dbsActiveBonds[sbondIdx][0] & 0x10) != 0;
                    } else {
                        isRingBond = ringbond[bondIdx];
                    }
                
                    final boolean dbsActive = wrdbsEnabled ? (this.dbsActiveAtoms[next] & 1) != 0 : false;

                    // Single bonds are written when their flags carry more than the plain type, or
                    // between two aromatic-like atoms when neither a slash nor a branch-end bond
                    // was written. Aromatic bonds are written unless they are plain ring bonds
                    // between two aromatic atoms. Single-or-aromatic bonds are written unless
                    // plain with both ends aromatic or of query aromaticity 1 or 3. Any, double,
                    // triple and the other combined types are always written.
                    if ((bt == 1) && ((bf != 1) ||
                                      (((aromatic) || (qAromaticity > 0 && qAromaticity != 2)) && ((arom2) || (qArom2 > 0 && qArom2 != 2)) && 
                                                                       !dbsActive && !sbia))) { // single bond between aromatic atoms
                        appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                    }
                    if ((bt == 4)
                        && ((!isRingBond || !aromatic) || (!arom2 || bf != 4))) {
                        appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                    }
                    if ((bt == 6)
                        && ((bf != 6) || ((!aromatic && qAromaticity != 1 && qAromaticity !=3) || ((!arom2) && (qArom2 != 1 && qArom2 != 3)) )) ) {
                        appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                    }

                    if ((bt == 0) || (bt == 2) || (bt == 3) || (bt == 5) || (bt == 7)) {
                        appendBond(stringBuffer, bf, queryStr, querySmarts, mol);
                    }
                }
            }
        }// smiles string creation OK
        return;
    }


    /**
     * Writes one bond primitive. A query-string bond writes its string verbatim and then throws in
     * SMILES mode. Other bonds throw in SMILES mode when the type is outside 1..4 or a ring/chain
     * topology is set. The topology prefixes each alternative, so a ring single-or-double bond
     * gives "@-,@="; a typeless bond with a topology writes only "@" or "!@", without "~".
     */
    void appendBond(StringBuffer s, int f, String q, boolean querySmarts, MoleculeGraph mol) throws MolExportException {
        if((f & QUERY_STR) == QUERY_STR) {
            s.append(q);
            if(!querySmarts) {
                throwMolExportExceptionSMILES(mol);
            }
            return;
        } 
        
        final int type = f & TYPE_MASK;
        
        if(!querySmarts && ((type > 4) || (type < 1))) {
            throwMolExportExceptionSMILES(mol);
        }
        // ring (512) or chain (1024) topology
        int topology = (f & MolBond.TOPOLOGY_MASK);

        if(!querySmarts && topology != 0) {
            throwMolExportExceptionSMILES(mol);
        }

        if(topology == MolBond.TOPOLOGY_RING) {
            s.append("@");
        }else if(topology == MolBond.TOPOLOGY_CHAIN) {
            s.append("!@");
        }


        if(type == 1) {
            s.append("-");
        } else if (type == 2) {
            s.append("=");
        } else if (type == 3) {
            s.append("#");
        } else if (type == 4) {
            s.append(":");
        } else if (type == 0 && topology == 0) {
            s.append("~");
        } else if (type == SINGLE_OR_DOUBLE) {
            s.append("-,");
            if(topology == MolBond.TOPOLOGY_RING) {
                s.append("@");
            }else if(topology == MolBond.TOPOLOGY_CHAIN) {
                s.append("!@");
            }
            s.append("=");
        } else if (type == SINGLE_OR_AROMATIC) {
            s.append("-,");
            if(topology == MolBond.TOPOLOGY_RING) {
                s.append("@");
            }else if(topology == MolBond.TOPOLOGY_CHAIN) {
                s.append("!@");
            }
            s.append(":");
        } else if (type == DOUBLE_OR_AROMATIC) {
            s.append("=,");
            if(topology == MolBond.TOPOLOGY_RING) {
                s.append("@");
            }else if(topology == MolBond.TOPOLOGY_CHAIN) {
                s.append("!@");
            }
            s.append(":");
        }
    }

    /**
     * Returns the original atom indexes in SMILES order.
     */
    int[] getSmilesAtomOrder() {
        return smilesAtoms;
    }

    /**
     * Pushes the closure from atom to ringatom, then one pair for every other unvisited neighbour
     * (besides ringatom and next) that also closes a ring through unvisited atoms. Returns the new
     * stack top.
     */
    private int pushRings(int atom, int ringatom, int next, int rsnext, int[] ringstk, boolean[] visited, boolean[] tmpbool) {
        ringstk[rsnext++] = atom;
        ringstk[rsnext++] = ringatom;

        final int[] neighbors = origCtab[atom];

        for (int i=0; i < neighbors.length; i++) {
            final int k=neighbors[i];
            if (k == ringatom || k == next || visited[k]) {
                continue;
            }

            final int r = findUnvisitedRing(atom, k, visited, tmpbool);
            if (r >= 0) {
                ringstk[rsnext++] = atom;
                ringstk[rsnext++] = k;
            }
        }
        return rsnext;
    }


    // remove the ring closures between b1 and b2 from the ring stack
    private int removeRingClosure(int[] ringstk, int rsnext, int b1, int b2) {
        // Scans the pairs from the top down and removes every match, shifting the entries above it
        // down by two.
        for(int i=rsnext; i >= 2;) {
            final int a2=ringstk[--i];
            final int a1=ringstk[--i];
            if (a1 == b1 && a2 == b2) {
                rsnext -= 2;
                System.arraycopy(ringstk, i+2, ringstk, i, rsnext-i);
            }
        }
        return rsnext;
    }

    // remove duplicate ring closures from the ring stack
    private int removeSuperfluousRings(int[] ringstk, int rsnext) {
        // For each pair from the top, a matching pair lower in the stack removes the upper copy,
        // so the earliest pushed copy survives.
        for(int i=rsnext; i >= 2;) {
            final int b2=ringstk[--i];
            final int b1=ringstk[--i];
            for(int j=i;j >= 2;) {
                final int a2=ringstk[--j];
                final int a1=ringstk[--j];
                if (a1 == b1 && a2 == b2) {
                    rsnext -= 2;
                    System.arraycopy(ringstk, i+2, ringstk, i, rsnext-i);
                    break;
                }
            }
        }
        return rsnext;
    }


    /**
     * Pops pairs from the top. Each pair gets the number of pairs still in the stack, so the
     * numbers are distinct and count down: three pairs get 3, 2 and 1, and the last-pushed pair
     * gets 3. Each end stores the number and its partner in its first free slot. When the
     * earlier-written end already had a closure (fc above 0), fixUniqueness may rearrange its
     * slots.
     */
    private void closeRings(int rsnext, int[] ringstk, int [][] ringAtoms, int[] btab2, int[] order) {
        final int[][] rings = ringNumbers;
        final int nall = order.length;

        for (int nrings = rsnext / 2; nrings > 0; --nrings) {
            final int i1 = ringstk[--rsnext];
            final int i2 = ringstk[--rsnext];
            final int t = btab2[i1*nall + i2] & TYPE_MASK;
            final int ringatom = order[i1];
            final int closeatom = order[i2];
            int fr, fc;

            int[] rs = rings[i1];
            for (fr = 0; fr < rs.length && rs[fr] != -1; fr++);
            rs[fr] = nrings;
            ringAtoms [i1][fr] = i2;

            rs=rings[i2];
            for (fc = 0; fc < rs.length && rs[fc] != -1; fc++);
            rs[fc] = nrings;
            ringAtoms[i2][fc] = i1;

            if(fc != 0) {
                fixUniqueness(ringatom, fr, closeatom, fc, ringAtoms);
            }
        }
    }

    /**
     * Looks at the atoms written strictly between the two ends. If one of them uses the number in
     * the earlier end's previous slot, the later end takes that number, the in-between atom takes
     * the number of the current slot, and the earlier end's two partner entries swap; the check
     * then repeats for the slot before. At most one match is handled per call.
     */
    private void fixUniqueness(int ringatom, int fr, int closeatom, int fc, int[][] ringAtoms) {
           final int[][] rings = ringNumbers;
           final int aclose = smilesAtoms[closeatom];
           final int aring = smilesAtoms[ringatom];

            for (int i=closeatom+1; i < ringatom; i++) {
                final int[] ringsi = rings[smilesAtoms[i]];
                for(int j=0; j<ringsi.length; j++) {
                    final int rij = ringsi[j];
                    if(rij != -1 ) {
                        final int fca = fc-1;
                        if(rij == rings[aclose][fca]) { // this index can be fixed
                            rings[aring][fr] = rings[aclose][fca];
                            ringsi[j] = rings[aclose][fc];
                            final int t = ringAtoms[aclose][fca];
                            ringAtoms[aclose][fca] = ringAtoms[aclose][fc];
                            ringAtoms[aclose][fc] = t;

                            if(fca > 0) {
                                fixUniqueness(ringatom, fr, closeatom, fca, ringAtoms);
                            }
                            return;
                        }
                    }
                }
            }
    }

    /**
     * The lowest rank wins and ties go to the lowest index; returns -1 when every atom is visited.
     */
    private int findSmallestRankUnvisitedAtom(int [] ranks, boolean [] visited) {
        int min = 0;
        int j = -1;
        for (int i = 0; i < ranks.length; i++) {
            if ((!visited[i]) && (j == -1 || ranks[i] < min)) {
                min = ranks[i];
                j = i;
            }
        }
        return j;
    }

    /**
     * Restricted to the given neighbours; returns -1 when all of them are visited, and ties go to
     * the neighbour listed first.
     */
    private int findSmallestRankUnvisitedAtom(int [] ranks, boolean [] visited, int []neighbors) {
        int min = visited.length+1;
        int j = -1;
        for (int i = 0; i < neighbors.length; i++) {
            final int k = neighbors[i];
            if (!visited[k] && ranks[k] < min) {
                min = ranks[k];
                j = k;
            }
        }
        return j;
    }

    private int countUnvisitedNeighbors(int [] neighbors, boolean [] visited) {
        int count = 0;
        for (int i=neighbors.length-1; i >= 0 ; --i) {
            if (!visited[neighbors[i]]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds an unvisited neighbor of start that is connected to branch
     * through unvisited atoms, i.e. closes a ring.
     */
    private int findUnvisitedRing(int start, int branch, boolean [] visited, boolean [] tmpbool) {
        final int[] atoms = origCtab[start];

        for (int i=0; i < atoms.length; i++) {
            final int j = atoms[i];
            if (j == branch || visited[j]) {
                continue;
            }
            // Each test starts from a fresh copy of visited, because areConnected marks atoms in
            // the copy as it searches.
            System.arraycopy(visited, 0, tmpbool, 0, visited.length);
            if (areConnected(start, j, branch, tmpbool)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Recursive depth-first search from next that never steps back to start and marks each atom it
     * enters, so each atom is entered at most once per search; the recursion can get as deep as
     * the fragment has atoms.
     */
    private boolean areConnected(int start, int next, int target, boolean [] visited) {
        final int[] nextatoms = origCtab[next];
        final int nb = nextatoms.length;
        for (int i=0; i < nb; i++) {
            final int k = nextatoms[i];
            if (k == start || visited[k]) {
                continue;
            }

            if (k == target) {
                return true;
            }
            visited[k] = true;

            if (areConnected(next, k, target, visited)) {
                return true;
            }
        }
        return false;
    }

    /* builds the flattened atom x atom table of bond flags */
    private void createBtab2() {
        // Builds origBtab2 as an n-by-n row-major table: entry i*n+j holds the flags of the bond
        // between atoms i and j, or -1 when there is none, and both directions are filled. The
        // flags are masked with 0x6e7, and a bond whose type bits are zero but that has a query
        // string also gets QUERY_STR. Memory grows with the square of the atom count; 1000 atoms
        // take 1,000,000 ints.
        final MoleculeGraph mol = molecule;
        final int na = mol.getNodeCount();
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;

        final int[] btab2 = origBtab2 = new int[na*na];
        final int[] tmp = new int[na];
        for (int i = 0; i < na; i++){
            tmp[i] = -1;
        }
        for (int i = 0; i < na; i++){
            System.arraycopy(tmp, 0, btab2, i*na, na);
        }

        for (int i = 0; i < na; ++i) {
            mol.getNode(i);    
            final int[] neighbors = ctab[i];
            
            for (int j = 0; j < neighbors.length; j++) {
                int iaa = neighbors[j];
                MolBond b = mol.getBond(btab[i][iaa]);
                int f = b.getFlags() & 0x6e7;
                if( (f & 0x7) == 0) {
                    if(b.getQuerystr() != null ) {
                        f |= QUERY_STR;
                    }
                }
                btab2[iaa*na+i] = (f);
                btab2[i*na+iaa] = (f);
            }
        }
    }

    /**
     * Returns the parity bits to write for one atom. The result is 0 for atoms with more than four
     * neighbours or without a definite parity (both bits count as none); otherwise it is 0x10 or
     * 0x20, plus 0x40 when the parity is marked unspecified. SMARTS reads the local parity and
     * SMILES reads getParity. The neighbours are listed once by original index and once in the
     * order SMILES will write them, and the parity is inverted when the two permutations have
     * different signs.
     */
    private int tetrahedralMol2Smi(int atomIndex, int ringAtoms[][]) {
        int par, a, b, c, d, smiFromAtomIdx, smiAtIdx;

        final int[] atomorder, tmp;
        final MoleculeGraph mol = molecule;

        // there is higher neighcount than 4 here
        if( origCtab[atomIndex].length > 4 ) {
            return 0;
        }

        // index used for implicit hydrogens
        final int hIndex = origCtab.length + 10;
        final int nOfAtoms = origCtab.length;

        par = this.querySmarts ? molecule.getLocalParity(atomIndex) : molecule.getParity(atomIndex);

        boolean isUnspec = (par & 0x40) == 0x40;

        par = par & 0x30;
        par = (par == 0x30) ? 0 : par; // either parity: no stereo in SMILES
        if( par == 0x10 || par == 0x20) { //there is a setparity on the atom

            int expHSmi = -1;
            
            boolean[] hidrogens = new boolean[2];

            atomorder = orderMolType(atomIndex, hidrogens, origCtab, mol);

            a = atomorder[0];
            b = atomorder[1];
            c = atomorder[2];
            d = atomorder[3];
            final boolean implH = hidrogens[0];
            final boolean explH = hidrogens[1];

            if( explH )
                expHSmi = ctab2smi[atomorder[4]];

            int pSignMol = MolAtom.paritySign(a, b, c, d);
            
            smiAtIdx = ctab2smi[atomIndex];
            
            smiFromAtomIdx = -1;

            // find the neighbour the atom is reached from in the smiles
            if( smiAtIdx > 0 ) {
                // For an atom that is not first, the neighbour written closest before it is the
                // one the SMILES reaches it from.
                tmp = new int[4];
                int possFromAtomLength = 0;
                for(int i=0; i < 5; i++) { // max 5 neighbours with implicit H
                    if( (atomorder[i] < nOfAtoms) && ( ctab2smi[atomorder[i]] < smiAtIdx) ) {
                        tmp[possFromAtomLength++] = ctab2smi[atomorder[i]];
                    }
                }
                searchSmiAtom: for(int i=1; (smiAtIdx - i) >= 0; i++) {
                    for(int j=0; j < possFromAtomLength; j++){
                        if (smiAtIdx - i == tmp[j]){
                            smiFromAtomIdx = smiAtIdx - i;
                            i=nOfAtoms; // break the outer
                            break searchSmiAtom;
                        } 
                    }
                }
            } else { // smiAtom index = 0
                // For the first atom, an implicit hydrogen counts as the from-neighbour. Failing
                // that, the partner of the last filled ring slot is used, and failing that, the
                // neighbour written soonest after the atom.
                if( implH ) { // impH index influence only smiAtIdx=0
                    smiFromAtomIdx = smiAtIdx;
                } else {

                    int i=0;
                    int ringconn = -1;
                    final int l=ringNumbers[atomIndex].length;
                    while(ringNumbers[atomIndex][i] >= 0 && i<l) {
                        ringconn = ctab2smi[ringAtoms[atomIndex][i++]];
                    }
                    if( ringconn >= 0) {
                        smiFromAtomIdx = ringconn;
                    } else {
                    
                        tmp = new int[4];
                        int possFromAtomLength = 0;
                        for(i=0; i < 5; i++) { // max 5 neighbours with implicit H
                            if( (atomorder[i] < nOfAtoms) ) {
                                tmp[possFromAtomLength++] = ctab2smi[atomorder[i]];
                            }
                        }

                        searchSmiAtom2: for(i=1; (smiAtIdx + i) < nOfAtoms; i++) {
                            for(int j=0; j < possFromAtomLength; j++){
                                if (smiAtIdx + i == tmp[j]){
                                    smiFromAtomIdx = smiAtIdx + i;
                                    i=nOfAtoms; // break the outer
                                    break searchSmiAtom2;
                                } 
                            }
                        }
                    }
                }
            }

            // ringConn counts this atom's ring closures, which decides the position mapping below.
            int ringConn=0;
            
            for(int i=0; i< ringNumbers[atomIndex].length; i++) 
                if(ringNumbers[atomIndex][i] >= 0) 
                    ringConn++;
            
            // Neighbours are mapped to their writing positions. The from-neighbour then gets
            // hIndex+1, which lies above every real position, and an explicit hydrogen that was
            // the from-neighbour takes the code computed for d.
            int c2a = ctab2smi[a];
            int c2b = ctab2smi[b];
            int c2c = ctab2smi[c];
            int c2d = ((d < nOfAtoms) ? ctab2smi[d]: d);
            // fix from atom idx
            c2a = (c2a == smiFromAtomIdx) ? (hIndex+1) : c2a;
            c2b = (c2b == smiFromAtomIdx) ? (hIndex+1) : c2b;
            c2c = (c2c == smiFromAtomIdx) ? (hIndex+1) : c2c;
            c2d = (c2d == smiFromAtomIdx) ? (hIndex+1) : c2d;
            expHSmi = (expHSmi == smiFromAtomIdx) ? c2d : expHSmi;
            // no ringbond
            
// if smiAtom was a ring neighbour it's idx from atomIndex will be smiFromAtomIdx  
            if( ringConn == 0) {
                a = c2a;
                b = c2b;
                c = c2c;
                d = explH ? expHSmi : c2d;
            } else if( ringConn == 1 ) {
                //1 ringbond 1 ringconnection
                final int connAtom1 = ctab2smi[ringAtoms[atomIndex][0]];
                
                // Ring closures are written right after the atom symbol, so their partners take
                // positions smiAtIdx+1, +2 and +3, starting with the last slot, and neighbours
                // written later move up by the number of closures. With one closure, a neighbour
                // at position 7 after an atom at 4 counts as 8.
                a = (c2a == smiFromAtomIdx) ? c2a : ((c2a == connAtom1) ? smiAtIdx + 1 : ((c2a < smiAtIdx) ? c2a  : c2a  + 1));
                b = (c2b == smiFromAtomIdx) ? c2b  : ((c2b == connAtom1) ? smiAtIdx + 1 : ((c2b  < smiAtIdx) ? c2b  : c2b  + 1));
                c = (c2c == smiFromAtomIdx) ? c2c : ((c2c == connAtom1) ? smiAtIdx + 1 : ((c2c < smiAtIdx) ? c2c : c2c + 1));
                
                d = explH ? ((expHSmi < smiAtIdx) ? expHSmi : expHSmi+1) : ((c2d == smiFromAtomIdx) ? c2d : ((c2d == connAtom1) ? smiAtIdx + 1 : ((c2d < smiAtIdx) ? c2d : c2d + 1)));

            } else if( ringConn == 2 ) {
                //2 ringbond 2 ringconnection
                final int connAtom1 = ctab2smi[ringAtoms[atomIndex][1]];
                final int connAtom2 = ctab2smi[ringAtoms[atomIndex][0]];
             
                a = (c2a == smiFromAtomIdx) ? c2a : ((c2a == connAtom1) ? smiAtIdx + 1 : ((c2a == connAtom2 ) ? smiAtIdx + 2 : ((c2a < smiAtIdx) ? c2a : c2a + 2)));
                b = (c2b == smiFromAtomIdx) ? c2b : ((c2b == connAtom1) ? smiAtIdx + 1 : ((c2b == connAtom2 ) ? smiAtIdx + 2 : ((c2b < smiAtIdx) ? c2b : c2b + 2)));
                c = (c2c == smiFromAtomIdx) ? c2c : ((c2c == connAtom1) ? smiAtIdx + 1 : ((c2c == connAtom2 ) ? smiAtIdx + 2 : ((c2c < smiAtIdx) ? c2c : c2c + 2)));
                
                d = explH ? ((expHSmi < smiAtIdx) ? expHSmi : expHSmi + 2) : ((c2d == smiFromAtomIdx) ? c2d : ((c2d == connAtom1) ? smiAtIdx + 1 : ((c2d == connAtom2) ? smiAtIdx + 2  : ((c2d < smiAtIdx) ? c2d : c2d + 2))));
            
            } else { //3 ringbond + 3 connections
                final int connAtom1 = ctab2smi[ringAtoms[atomIndex][2]];
                final int connAtom2 = ctab2smi[ringAtoms[atomIndex][1]];
                final int connAtom3 = ctab2smi[ringAtoms[atomIndex][0]];
                
                a = (c2a == smiFromAtomIdx) ? c2a  : ((c2a == connAtom1 ) ? smiAtIdx + 1 : ((c2a == connAtom2 ) ? smiAtIdx + 2 : ((c2a == connAtom3 ) ? smiAtIdx + 3 : ((c2a < smiAtIdx) ? c2a : c2a + 3))));
                b = (c2b == smiFromAtomIdx) ? c2b  : ((c2b == connAtom1 ) ? smiAtIdx + 1 : ((c2b == connAtom2 ) ? smiAtIdx + 2 : ((c2b == connAtom3 ) ? smiAtIdx + 3 : ((c2b < smiAtIdx) ? c2b  : c2b  + 3))));
                c = (c2c == smiFromAtomIdx) ? c2c  : ((c2c == connAtom1 ) ? smiAtIdx + 1 : ((c2c == connAtom2 ) ? smiAtIdx + 2 : ((c2c == connAtom3 ) ? smiAtIdx + 3 : ((c2c < smiAtIdx) ? c2c  : c2c  + 3))));
                
                d = explH ? ((expHSmi < smiAtIdx) ? expHSmi : expHSmi + 3) : ((c2d == smiFromAtomIdx) ? c2d : ((c2d == connAtom1) ? smiAtIdx + 1 : ((c2d == connAtom2) ? smiAtIdx + 2 : ((c2d == connAtom3) ? smiAtIdx + 3 : ((c2d < smiAtIdx) ? c2d : c2d + 3)))));
            }

            int pSignSmi = MolAtom.paritySign(a, b, c, d);

            // Different permutation signs mean SMILES lists the neighbours with the opposite
            // handedness, so the parity is inverted: ~0x10 & 0x30 gives 0x20, and the reverse.
            if (pSignMol != pSignSmi){
                par ^= 0xffffffff;
                par &= 0x30;
            }

            if (isUnspec) {
                // keep unspecified flag
                par |= 0x40;
            }
        }

        return par;
    }

    /**
     * Fills order[0..3] with the neighbour indexes sorted ascending. A hydrogen without a mass
     * number becomes nOfAtoms+10, and a three-neighbour atom gets that value as its fourth entry.
     * order[4] holds the explicit hydrogen's real index, or nOfAtoms+11 when there is none, and hs
     * reports implicit and explicit hydrogens. With 10 atoms and neighbours 7, 2, 5 the result is
     * {2, 5, 7, 20, 21}.
     */
    private static int[] orderMolType(int idx, boolean[] hs, int[][] ctab, MoleculeGraph m){
        int [] order = new int[5];

        final int nOfAtoms = ctab.length;
        final int idxH = nOfAtoms + 10;
        order[4]= idxH+1;

        int explicitHidx = -1;

        if(ctab[idx].length == 3){
            order[3]= idxH;
            hs[0] = true;
        }

        for (int i=0; i<ctab[idx].length; i++){
            int lig = ctab[idx][i];
            MolAtom a = m.getAtom(lig);
            if(a.getAtno() == 1 && a.getMassno() == 0){
                order[i]= idxH;
                hs[1] = true;
                explicitHidx = lig;
                continue;
            }
            order[i]= lig;
        }

        //sort 0 - 1 - 2 (- 3)
        for(int i = 1; i < 4; ){
            // Exchange sort over the first four entries that restarts at the front after every
            // swap.
            if(order[i-1] > order[i]){
                int tmp = order[i-1];
                order[i-1] = order[i];
                order[i]= tmp;
                i = 1;
            } else {
                i++;
            }
        }

        if(hs[1]) {
            order[4] = explicitHidx;
        }

        return order;
    }


    /* returns a neighbor of atom ta that has the ring closure number rntf, or -1 */
    private int findOtherRingAtom(int rntf, int ta) {
        final int[] an = origCtab[ta];
        final int[][] rings = ringNumbers;
        for (int i = 0; i < an.length; i++) {
            final int cura = an[i];
            final int[] curr = rings[cura];
            for (int j=0; j < curr.length; j++) {
                if (curr[j] == rntf) {
                    return cura;
                }
            }
        }
        return -1;
    }


    /**
     * Determines the branch depth for each atom when it is written out.
     */
    private void initStereo1() {
        // One pass over the positions. Each position records the depth in force before its own
        // flags; a begin-branch flag raises the depth for the following positions and an
        // end-branch flag lowers it.
        final int ac = origCtab.length;
        this.branchDepth = new int [ac];

        int actdepth = 0;
        for (int i=0; i < ac; i++) {
            branchDepth[i] = actdepth;
            final long af = atomFlags[i];
            if ((af & F_BEGINBRANCH) != 0) { // push
                actdepth++;
            }
            if ((af & F_ENDBRANCH) != 0) {
                actdepth--;
            }
        }
    }

    /**
     * Sets up the double bond stereo (slash/backslash) information.
     */
    private void initStereo2(int[][] btab) {
        final MoleculeGraph mol = molecule;
        final int[][] rings = ringNumbers;
        final int nbonds = mol.getBondCount();

        // nbond rows x col 0 - flags  1,2 bond atoms in smiles order
        //      col 3,4 - substituent counts at the two ends
        //      col 5,6 - attached single bonds
        //      col 7 - ring closure index
        //      col 8 - number of SSSR rings containing the bond
        final int[][] dbsab = new int[nbonds][9];
        this.dbsActiveBonds = dbsab;
        boolean hasUnspecDoubleBond = false;

        // Rows are indexed by writing-order bond number. Single, double and any bonds start
        // active; bonds of other types never take part.
        for (int i = 0; i < nbonds; i++) {
            final MolBond b = mol.getBond(smiToOrigBondIdx[i]);
            final int type = b.getType();
            final int f = b.getFlags();

            if (type == 1 || type ==2 || type == 0) {
                dbsab[i][0] = FACTIVE;
            }

            // Double bond flag bit 0x80 switches on the unspecified-bond passes further down.
            if (type == 2 && (f & 0x80) == 0x80) {
                hasUnspecDoubleBond = true;
            }
        }

        final int[][] ctab = origCtab;
        final int natoms = ctab.length;
        this.dbsActiveAtoms = new int[natoms];
        this.dbsActiveRingNumbers = new int[natoms][];
        for(int i = 0; i < natoms; ++i ) {
            // Each position gets one recipe entry per closure slot of its atom, matching the slot
            // indexes that generateSmilesString uses.
            this.dbsActiveRingNumbers[i] = new int[rings[smilesAtoms[i]].length];
        }

        grabDBSActiveBonds(btab);

        // FFINAL is cleared after grabDBSActiveBonds so the island walk can decide the slashes
        // afresh; afterwards every bond is set final before writeRecipe reads the flags.
        for (int i = 0; i < dbsab.length; i++) {
            dbsab[i][0] = dbsab[i][0] & ~FFINAL;
        }

        walkIslands();

        if(hasUnspecDoubleBond) {
            setupUnspecForSingleBonds();
            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            if(!this.checkUnspecAtSingleBonds()) {
                System.err.println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }

        for (int i = 0; i < dbsab.length; i++) {
            dbsab[i][0] = dbsab[i][0] | FFINAL;
        }

        writeRecipe();
    }


    /**
     * Marks ring bonds and determines the stereo state of double bonds.
     */
    private void grabDBSActiveBonds(int [][] btab) {
        final int[][] dbsab = dbsActiveBonds;
        final MoleculeGraph mol = molecule;

        // Works in passes: SSSR ring bonds (ring marks and ring double bond stereo relative to the
        // ring neighbours), then chain double bonds, then single bonds. Afterwards, inactive ring
        // double bonds that have active double bonds next to both ends are reactivated, and
        // uncrowd thins the single bonds around each active final double bond.
        final int[][] sssr = mol.getSSSR();
        for (int isr = 0; isr < sssr.length; ++isr) {
            final int[] sr = sssr[isr];
            final int siz = sr.length;

            for (int ib = 0; ib < siz; ++ib) {
                final int h = sr[ib];
                final int n = sr[(ib + 1) % siz];
                final int idx = btab[h][n];
                final int sidx = smilesBondIdx[idx];
                final MolBond b = mol.getBond(idx);

                final int typ = b.getType();

                // mark the bond as ring bond
                dbsab[sidx][0] = dbsab[sidx][0]|FRING;

                // a bond in more than one ring is not a default seed
                dbsab[sidx][8]++;
                // A bond in two or more SSSR rings loses FDEFAULT here; the count is kept for
                // bonds of every type.
                if(dbsab[sidx][8] == 2) {
                    dbsab[sidx][0] = dbsab[sidx][0] & ~FDEFAULT;
                }

                if( typ == 2 && (dbsab[sidx][0] & FACTIVE) != 0) {
                    mol.getAtom(h);
                    mol.getAtom(n);

                    int p = sr[(ib + siz -1) % siz];
                    int nn = sr[(ib + 2) % siz];

                    final int b12Idx = btab[p][h];
                    final int b34Idx = btab[n][nn];

                    final int sb12Idx = smilesBondIdx[b12Idx];
                    final int sb34Idx = smilesBondIdx[b34Idx];

                    final MolBond b12 = mol.getBond(b12Idx);
                    final MolBond b34 = mol.getBond(b34Idx);

                    // fill mask and count bonds
                    setDBSProps4Bond(idx); // feed flags,  and count substituent bonds

                    // check if ring neighbours are on single bonds
                    int b12Type = b12.getType();
                    int b34Type = b34.getType();

                    // Columns 5 and 6 take the ring single bonds next to the double bond, ordered
                    // so that column 5 belongs to the end in column 1. The double bond's stereo is
                    // read against the ring neighbours p and nn: 0x40 sets FDEFAULT, and both bits
                    // or none deactivate the bond.
                    if ((b12Type == 1 && b34Type == 1)) {
                        final MolAtom a1a = mol.getAtom( p );
                        final MolAtom a4a = mol.getAtom( nn );

                        if(dbsab[sidx][1] == h) {
                            dbsab[sidx][5] = sb12Idx;
                            dbsab[sidx][6] = sb34Idx;
                        } else {
                            dbsab[sidx][5] = sb34Idx;
                            dbsab[sidx][6] = sb12Idx;
                        }

                        //CIS-TRANS evaluation
                        int bf = mol.getStereo2(b, a1a, a4a, gInvCheck);
                        int stereo = bf & CISTRANS;

                        if ( stereo == 0x40 ) {
                            dbsab[sidx][0] |= FDEFAULT; // SEED
                        } else if ( stereo == CISTRANS || stereo == 0  ) { 
                            dbsab[sidx][0] &= ~FACTIVE;
                        }
                        if( (bf & 0x80) == 0x80 ) {
                            dbsab[sidx][0] |= FUNSPEC;
                        }
                    } else {
                        dbsab[sidx][0] &= ~FACTIVE;
                    }

                    if(siz < 8) {
                        dbsab[sidx][0] = dbsab[sidx][0] | FSMARI;
                    }
                }
           } 

            // evaluating CIS-TRANS in the ring
           for (int ib = 0; ib < siz; ++ib) {
                // Second pass over the ring. Active ring double bonds get FCXCIS or FCXTRANS from
                // transformCT, starting from 0x40 for FDEFAULT bonds and 0x20 otherwise; then
                // forceDoubleBondStereoOptions may deactivate each ring bond.
                final int h = sr[ib];
                final int n = sr[(ib + 1) % siz];
                final int idx = btab[h][n];
                final int sidx = smilesBondIdx[idx];
                final MolBond b = mol.getBond(idx);
                final int typ = b.getType();
                
                int f = dbsab[sidx][0];

                if( typ == 2 && (f & FACTIVE) != 0) {
                    final int p = sr[(ib + siz -1) % siz];
                    final int nn = sr[(ib + 2) % siz];
                    final CNode a1 = mol.getNode(p);
                    final CNode a4 = mol.getNode(nn);

                    int ct = ( (f & FDEFAULT) != 0) ? 0x40 : 0x20;
                    ct = b.transformCT(a1, a4, ct);
                    if(ct == 0x40) {
                        f |= FCXCIS;
                    } else {
                        f |= FCXTRANS;
                    }
                    dbsab[sidx][0] = f;
                }
                forceDoubleBondStereoOptions(sidx, b);
            }
        }// sssr loop

        int bondcount = dbsab.length;
        for (int i=0; i < bondcount; i++) {
            final int si = smilesBondIdx[i];

            final MolBond b = mol.getBond(i);
            // Chain double bonds. When both ends have substituents, a getStereo2 result of both
            // bits, none or 0x100 deactivates the bond.
            if(b.getType() == MolBond.DOUBLE && ((dbsab[si][0] & FRING) == 0)) { // chain double bonds
                setDBSProps4Bond(i); // feed flags,  and count substituent bonds
                if ( (dbsab[si][0] & FBETWEEN) != 0 ) {

                    final int bf = mol.getStereo2(b, b.getCTAtom1(), b.getCTAtom4(), gInvCheck);
                    final int stereo = bf & CISTRANS;
                    if ((stereo == CISTRANS || stereo == 0 || stereo == 0x100) ) {
                        dbsab[si][0] &= ~FACTIVE;
                    }
                    if( (bf & 0x80) == 0x80 ) {
                        dbsab[si][0] |= FUNSPEC;
                    }
                }
                forceDoubleBondStereoOptions(si, b);
            }
        }

        // processing single bonds
        for (int i=0; i < bondcount; i++) {
            final int si = smilesBondIdx[i];
            final int f = dbsab[si][0];

            // Single bonds get their end atoms and counts, and an active ring single bond whose
            // ends share a closure number is marked FWARIBO. Double bonds are set final, which
            // makes setDBSProps4Bond skip them from now on.
            if( (f & FDOUBLE) == 0) {
                setDBSProps4Bond(i); // feed flags,  and count substituent bonds
                if((f & (FRING | FACTIVE)) == (FRING | FACTIVE)) {
                    setDBSASBARB(si);
                }
            } else {
                dbsab[si][0] |= FFINAL;
            }
        }

        final int[][] rings = ringNumbers;

        for (int i=0; i < bondcount; i++) {
            setDBSADBARB(i);

            final int f = dbsab[i][0];
            // An inactive double bond marked FDEFAULT, FBETWEEN and FRING is switched back on when
            // an active double bond sits next to both of its ends.
            if( (f & (FDEFAULT | FBETWEEN | FRING | FDOUBLE | FACTIVE)) == (FDEFAULT | FBETWEEN | FRING | FDOUBLE)) {
                final int ia1 = dbsab[i][1];
                int l = origCtab[ia1].length;
                boolean active = false;
                
                for (int j = 0; j < l; ++j) {
                    int ia0 = origCtab[ia1][j];
                    if (checkActiveDoubleBond(ia0)) {
                        active = true;
                        break;
                    }
                }
                if ( active ) {
                    final int ia2 = dbsab[i][2];
                    l = origCtab[ia2].length;
                    active = false;
                    for (int j = 0; j < l; j++) {
                        final int ia3 = origCtab[ia2][j];
                        final int sb3 = smilesBondIdx[btab[ia2][ia3]];
                        if( checkActiveDoubleBond(ia3)) {
                            active = true;
                            break;
                        }
                    }
                    if (active) {
                        dbsab[i][0] = dbsab[i][0] | FACTIVE; // both neighbouring double bonds are active
                    }
                }
            }
        }

        for (int i = 0; i < dbsab.length; i++) {
            final int fx = dbsab[i][0];
            // Each active final double bond then has the single bonds at its ends thinned, end 1
            // first, then end 2.
            int twobeetested=FFINAL | FACTIVE | FDOUBLE;
            if(( fx & twobeetested) == twobeetested ) {
                this.uncrowd(i, 1);
                this.uncrowd(i, 2);
            }
        }
    }

    /**
     * True when every other bond at either end of b has type 1, 5, 6 or 0 (single,
     * single-or-double, single-or-aromatic, any); one double, triple or aromatic neighbour bond
     * makes it false.
     */
    static boolean checkForSingleBonds(MolBond b) {
        final MolAtom a1 = (MolAtom )b.getNode1();
        final MolAtom a2 = (MolAtom )b.getNode2();

        for (int i=0, l = a1.getBondCount(); i<l; ++i) {
            final MolBond e = a1.getBond(i);
            final int t = e.getType();
            if (e != b && t != 1 && t != 6 && t != 5 && t != 0 ) {
                return false;
            }
        }

        for (int i=0, l = a2.getBondCount(); i<l; ++i) {
            final MolBond e = a2.getBond(i);
            final int t = e.getType();
            if (e != b && t != 1 && t != 6 && t != 5 && t != 0) {
                return false;
            }
        }

        return true;
    }

    /*
     * Fills the bond atoms, substituent counts and stereo flags of a bond
     * in the double bond stereo table.
     */
    private void setDBSProps4Bond(int idx) {

        // Skipped for bonds that are already final. Columns 1 and 2 get the end atoms, swapped so
        // that column 1 is written first. Columns 3 and 4 count, for a double bond, the non-double
        // bonds at each end, and for other bonds the active double bonds at each end. A double
        // bond is deactivated when an end has four or more neighbours, is terminal, or neither end
        // has substituents. Example: C=C with two single substituents on each carbon gives counts
        // 2 and 2 and type sums 4 and 4, so it gets FBETWEEN and FDOUBLE and stays active.
        final int sidx = smilesBondIdx[idx];


        final MoleculeGraph mol = molecule;
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;

        final MolBond b = mol.getBond( idx );
        final int typ = b.getType();
        final int [][] dbsab = dbsActiveBonds;
        int flg = dbsab[sidx][0];

        if( (flg & FFINAL) == 0) {

            boolean ctactive = true;

            CNode n = b.getNode1();
            final int x = dbsab[sidx][1] = mol.indexOf(n);
            int i,v,se, ibb, t, sibb;
            MolBond bb;

            int[] an = ctab[x];
            se = an.length;

            v = typ;
            boolean chaindouble = typ == 2 && ((flg & FRING) == 0);
            ctactive = se < 4;
            if (se == 1) {
                flg |= FTERMINAL;
            }
            CNode a1=null;
            CNode a4=null;

            for (i=0; i < se; ++i) {
                ibb = btab[x][an[i]];
                sibb = smilesBondIdx[ibb];
                bb = mol.getBond(ibb);
                if( b.equals(bb) ) {
                    continue;
                }
                t = bb.getType();
                v += t;
                if (typ != 2) {
                    if (t == 2 && (dbsab[sibb][0] & FACTIVE) != 0) {
                        dbsab[sidx][3]++;
                    }
                } else {
                    if (t != 2) {
                        
                        dbsab[sidx][3]++;
                        if(chaindouble && se == 2) {
                            a1 = bb.getOtherNode(n);
                        }
                    } else {
                        flg |= FALLEN;
                    }
                }
            }
            if (v > 4) {
                flg |= FN1HV;
            }

            n = b.getNode2();
            final int y = dbsab[sidx][2] = mol.indexOf(n);

            if( ctab2smi[x] > ctab2smi[y] ) {
                dbsab[sidx][1] = y;
                dbsab[sidx][2] = x;
            }

            an = ctab[y];
            se = an.length;
            v = typ;

            ctactive = ctactive ? (se < 4) : false;
            if (se == 1) {
                flg |= FTERMINAL;
            }

            for (i=0; i < se; ++i) {
                ibb = btab[y][an[i]];
                sibb = smilesBondIdx[ibb ];
                bb = mol.getBond(ibb);
                if(b.equals(bb)) {
                    continue;
                }

                t = bb.getType();
                v += t;

                if (typ != 2) {
                    if (t == 2 && (dbsab[sibb][0] & FACTIVE) != 0) {
                        dbsab[sidx][4]++;
                    }
                } else {
                    if (t != 2) {
                        dbsab[sidx][4]++;
                        if(chaindouble && se == 2 && a1 != null) {
                            a4 = bb.getOtherNode(n);
                        }
                    } else {
                        flg |= FALLEN;
                    }
                }
            }

            if (v > 4) {
                flg |= FN2HV;
            }

            // An adjacent double bond deactivates the bond unless an end has the high bond-type
            // sum; in that case only FALLEN is dropped.
            if( (flg & FALLEN) != 0) {
                if( (flg & (FN1HV | FN2HV)) != 0) {
                    flg &= ~FALLEN;
                } else {
                    flg &= ~FACTIVE;
                }
            }

            if( dbsab[sidx][3]==0 && dbsab[sidx][4]==0 ) { // both c is 0
                flg  = flg & ~FACTIVE;
            } else if( dbsab[sidx][3] > 0 && dbsab[sidx][4] >0 ) { // both c is > 0
                flg |= FBETWEEN;
            }

            if( typ == 2 ) { // double bond only
                if( ! ctactive ) {
                    flg = flg & ~FACTIVE;
                }
                if( (flg & FTERMINAL) != 0) {
                    flg = flg & ~FACTIVE;
                }
                if ((b.getFlags() & 0x100) != 0) {
                    flg |= FCARE;
                }
                flg |= FDOUBLE; // bond type Double
            }
            if ( typ != 2 ){ // single bond only

                // A single bond with counted double bonds at both ends is set final here.
                if( (flg & FBETWEEN) != 0 ) {
                        flg |= FFINAL;
                    }
            }

            if ((dbsab[sidx][0] & FACTIVE)==0) {
                dbsab[sidx][0] |= FFINAL;
            }
        }
        dbsab[sidx][0] = flg;
    }

    /**
     * Marks a single bond FWARIBO when its two ends share a ring closure number, and stores in
     * column 7 the slot of that number at the column-2 atom; writeRecipe puts the recipe into that
     * slot.
     */
    private void setDBSASBARB(int sib) {
        final int [][] rings = ringNumbers;
        final int [][] dbsab = dbsActiveBonds;

        final int in1 = dbsab[sib][1];
        final int in2 = dbsab[sib][2];

        for (int i = 0; i < rings[in1].length; i++) {
            final int r = rings[in1][i];
            if (r != -1) {
                for (int j = 0; j < rings[in2].length; j++) {
                    if (r == rings[in2][j]) {
                        dbsab[sib][0] |= FWARIBO;
                        dbsab[sib][7] = j;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same shared-closure-number test for active ring double bonds, without recording a slot.
     */
    private void setDBSADBARB(int ib) {
        final int [][] rings = ringNumbers;
        final int [][] dbsab = dbsActiveBonds;
        final int ia1 = dbsab[ib][1];
        final int ia2 = dbsab[ib][2];
        final int f = dbsab[ib][0];
        if( (f & (FRING | FDOUBLE | FACTIVE))== (FRING | FDOUBLE | FACTIVE)) {
            int i, j;
            for (i=0, j = rings[ia1].length; i < j; i++) {
                final int r = rings[ia1][i];
                if (r != -1) {
                    for (int k = 0; k < rings[ia2].length; k++) {
                        if (r == rings[ia2][k]) {
                            dbsab[ib][0] |= FWARIBO;
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks whether the atom has an active neighbouring double bond.
     */
    private boolean checkActiveDoubleBond(int idx ) {
        // True when any bond of atom idx is an active double bond; bond indexes are converted
        // through smilesBondIdx before the table lookup.
        final int[][] dbsab = dbsActiveBonds;
        for (int j=0, l=origCtab[idx].length; j < l; j++) {
            final int ia1 = origCtab[idx][j];
            final int sb = smilesBondIdx[ origBtab[ia1][idx] ];
            if ((dbsab[sb][0] & (FDOUBLE | FACTIVE)) == (FDOUBLE | FACTIVE)) {
                return true;
            }
        }
        return false;
    }


    // switches off stereo activity where it should not be written
    private void forceDoubleBondStereoOptions(int sib, MolBond b ) {

        // Deactivates an active bond when it is a double bond with a neighbour bond that is not
        // single-like. It is also deactivated, unless FCARE or unique mode applies, when it lies
        // in a small ring (FSMARI) or is an FDEFAULT ring bond. Single bonds pass the first test
        // unchanged.
        final int [] dbsab = dbsActiveBonds[sib];
        int f = dbsab[0];
        boolean CTActive = ((f & FDOUBLE) != 0) ? checkForSingleBonds( b ) : true;

        if ((f & FACTIVE) != 0 && (!CTActive || (f & FCARE) == 0 && !this.uniqueSm
                && ((f & FSMARI) != 0 || (f & (FDEFAULT | FSMARI | FRING)) == (FDEFAULT | FRING)))) {
            f &= ~FACTIVE;
        }
        dbsab[0] = f;
    }

    // selects the single bonds around a double bond end that carry the slash
    private void uncrowd(int sbb, int ind) {

        final int ia;
        final int [][] btab = origBtab;
        final int [][] dbsab = dbsActiveBonds;

        // Works on end ind (1 or 2) of double bond sbb. With more than two neighbours, at most one
        // non-final single bond stays active: the last active ring single bond that is not a
        // closure, else an active one whose far atom is written right before this atom (end 1) or
        // right after it (end 2), as ctab2smi[ia]+(ind<<1)-3 gives -1 or +1. If there is no such
        // bond, the first non-final one stays; if any single bond there is already final, all
        // non-final ones are switched off. Every handled bond is set final.
        ia = dbsab[sbb][ind];

        final int[] an = smiCtab[ctab2smi[ia]];
        final int sa = an.length;

        if( sa > 2 ) {
            int nSBfin=0, ibi, sibi;
            int nSB = 0;
            int lastChainSB=-1;
            final int[] lofax= new int[sa];
            int ion;
            int theOO=-1;
            for (int i=0; i < sa; i++) {
                final int origIdx = smilesAtoms[an[i]];
                ibi = btab[ia][origIdx];
                sibi = smilesBondIdx[ibi];
                if (sibi == sbb) {
                    continue;
                }

                final int f = dbsab[sibi][0];
                if( (f & FDOUBLE) == 0) { // single
                    if ( (f & FFINAL) != 0) {
                        nSBfin++;
                    } else {
                        if ( (f & (FWARIBO | FRING | FACTIVE)) == (FRING | FACTIVE) ) {
                            lastChainSB=nSB;
                        }

                        if ( (f & FACTIVE) != 0 && lastChainSB==-1) {
                            ion = dbsab[sibi][1];
                            if (ion == ia) {
                                ion = dbsab[sibi][2];
                            }
                            if( ctab2smi[ia]+(ind<<1)-3 == (ctab2smi[ion]) ) {
                                theOO = nSB;
                            }
                        }
                    }
                    lofax[nSB++]=sibi;
                }
            }
            if( lastChainSB != -1 ) {
                theOO = lastChainSB;
            }

            if(nSBfin > 0) {
                theOO=-1;
            }
            boolean insearch = true;

            for (int i=0; i < nSB; i++) {
                final int sidx = lofax[i];
                int f = dbsab[sidx][0];
                if( (f & FFINAL) == 0) { // single
                    if ( theOO != -1) {
                        if(theOO != i) {
                            f = f & ~FACTIVE;
                        }
                    } else {
                        if(nSBfin == 0) {
                            if(insearch) {// yes
                                insearch = !insearch; // no
                            } else { // no
                                f = f & ~FACTIVE; // off
                            }
                        } else {
                            f = f & ~FACTIVE; // switch off
                        }
                    }
                    f = f | FFINAL;
                }
                dbsab[sidx][0] = f;
            }
        } else {
            // With two neighbours or fewer, the first neighbour's bond is set final unless it is
            // the double bond itself, in which case the second neighbour's bond, if there is one,
            // is set final instead.
            final int origIdx = smilesAtoms[an[0]];
            final int isb0 = btab[ia][origIdx];
            final int sisb0 = smilesBondIdx[isb0];

            if (sisb0 != sbb)   {
                dbsab[sisb0][0] |= FFINAL;
            } else if  (sa==2) {
                final int origIdx2 = smilesAtoms[an[1]];
                final int isb1 = btab[ia][origIdx2];
                final int sisb1 = smilesBondIdx[isb1];
                dbsab[sisb1][0] |= FFINAL;
            }
        }
    }

    /*
     * for each island goes the two end
     * determine the db final and crowding
     */
    private void walkIslands() {
        boolean active = true;
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;
        final int[][] dbsab = dbsActiveBonds;
        final int nbonds = dbsab.length;

        for(int snext, sstart = findIslandEndDoubleBond(); sstart > -1; 
        sstart = findIslandEndDoubleBond()) {  // find a double bond at the end of an island
            // When neither end of the island's first double bond has a fixed single bond, the
            // first active non-final single bond at its column-1 atom is fixed through finalizeSB,
            // which also tags every double bond it touches. setupDB then spreads from there, and
            // every further double bond with a final neighbour bond is set up in turn; setupDB
            // marks each one final, so the searches move on.
            if ((dbsab[sstart][0] & (FFSBON1 | FFSBON2)) == 0) {
                final int iatom = dbsab[sstart][1];
                final int[] an = ctab[iatom];
                for (int i = 0; i < an.length ; i++) {
                    final int ib = btab[iatom][an[i]];
                    final int sib = smilesBondIdx[ib];
                    if ((dbsab[sib][0] & (FFINAL | FACTIVE | FDOUBLE)) == FACTIVE) {
                        finalizeSB(sib, active);
                        break;
                    }
                }
            }

            for(snext = sstart; snext > -1; 
                snext = findNextDoublebondWithFixedEnd()) {  // find db with final db next
                setupDB(snext, active);
            }
        }
    }

    /**
     * finds and mark ends of islands
     * candidate of double bond
     */
    int findIslandEndDoubleBond() {
        // Returns the first active, non-final double bond without high bond-type sums that has an
        // end with no other double bond and no FBETWEEN bond. If there is none, a second scan only
        // asks for an end with no other double bond. Returns -1 when nothing qualifies.
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;
        final int[][] dbsab = dbsActiveBonds;
        final int nbonds = dbsab.length;

        for(int i=0; i < nbonds; i++) {
            final int f = dbsab[i][0];
            if ( (f & (FN2HV | FN1HV | FDOUBLE | FACTIVE | FFINAL)) == (FDOUBLE | FACTIVE)) {
                final int i2 = dbsab[i][1];
                final int i3 = dbsab[i][2];
                boolean sbEnd = true;
                for (int j=0, l=ctab[i2].length; j < l; j++) {
                    final int i1 = ctab[i2][j];
                    final int b1 = btab[i1][i2];
                    final int sb1 = smilesBondIdx[b1];
                    final int flagsb = dbsab[sb1][0];
                    if(i1 != i3 && (flagsb & (FBETWEEN | FDOUBLE)) != 0  ) {
                        sbEnd = false;
                        break;
                    }
                }
                if (sbEnd) {
                    return i;
                }// i2 end

                sbEnd = true;
                for (int j=0, l=ctab[i3].length; j < l; j++) {
                    final int i4 = ctab[i3][j];
                    final int b4 = btab[i3][i4];
                    final int sb4 = smilesBondIdx[b4];
                    final int flagsb = dbsab[sb4][0];
                    if(i4 != i2 && (flagsb & (FBETWEEN | FDOUBLE)) != 0  ) {
                        sbEnd = false;
                        break;
                    }
                }
                if (sbEnd) {
                    return i;
                }// i2 and i3 are terminals
            }
        }

        // if no db ending  separated db
        for(int i=0; i < nbonds; i++) {
            final int f = dbsab[i][0];
            if ( (f & (FN2HV | FN1HV | FDOUBLE | FACTIVE | FFINAL)) == (FDOUBLE | FACTIVE)) {
                final int i2 = dbsab[i][1];
                final int i3 = dbsab[i][2];
                boolean sbEnd = true;
                for (int j=0, l=ctab[i2].length; j < l; j++) {
                    final int i1 = ctab[i2][j];
                    final int b1 = btab[i1][i2];
                    final int sb1 = smilesBondIdx[b1];
                    final int flagsb = dbsab[sb1][0];
                    if(i1 != i3 && (flagsb & FDOUBLE) != 0  ) {
                        sbEnd = false;
                    }
                }
                if (sbEnd) {
                    return i;
                }// i2 end

                sbEnd = true;
                for (int j=0, l=ctab[i3].length; j < l; j++) {
                    final int i4 = ctab[i3][j];
                    final int b4 = btab[i3][i4];
                    final int sb4 = smilesBondIdx[b4];
                    final int flagsb = dbsab[sb4][0];
                    if(i4 != i2 && (flagsb & FDOUBLE) != 0  ) {
                        sbEnd = false;
                    }
                }
                if (sbEnd) {
                    return i;
                }// i2 and i3 are terminals
            }
        }

        return -1;
    }

    /**
     * finds chains of double bond
     * intermediate link to next double bond
     */
    int findNextDoublebondWithFixedEnd() {
        // Returns the first non-final double bond without high bond-type sums that has a final
        // bond at one of its ends, not counting itself, or -1 if there is none; activity is not
        // required here.
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;
        final int[][] dbsab = dbsActiveBonds;
        final int nbonds = dbsab.length;

        for(int i=0; i < nbonds; i++) {
            final int f = dbsab[i][0];
            if ( (f & (FN2HV | FN1HV | FDOUBLE | FFINAL)) == FDOUBLE) {
                final int i2 = dbsab[i][1];
                final int i3 = dbsab[i][2];
                boolean sbFinal = false; // next single bond is final
                for (int j=0, l=ctab[i2].length; j < l; j++) {
                    final int i1 = ctab[i2][j];
                    final int b1 = btab[i1][i2];
                    final int sb1 = smilesBondIdx[b1];
                    final int flagsb = dbsab[sb1][0];
                    if (i1 != i3 && (flagsb & (FFINAL)) != 0  ) {
                        sbFinal = true;
                        break;
                    }
                }
                if (sbFinal) {
                    return i;
                }// i2 end

                sbFinal = false;
                for (int j=0, l=ctab[i3].length; j < l; j++) {
                    final int i4 = ctab[i3][j];
                    final int b4 = btab[i3][i4];
                    final int sb4 = smilesBondIdx[b4];
                    final int flagsb = dbsab[sb4][0];
                    if (i4 != i2 && (flagsb & FFINAL) != 0  ) {
                        sbFinal = true;
                        break;
                    }
                }
                if (sbFinal) {
                    return i;
                }// i2 and i3 are terminals
            }
        }

        return -1;
    }



    /**
     * Sets up the slashes of the single bonds around a double bond
     * and continues on the neighbouring double bonds.
     */
    private void setupDB(int sidb, boolean active) {

        // Finalizes double bond sidb from the end whose single bond is already fixed (column 5
        // when end 1 is fixed, otherwise column 6). At that end, the other active single bonds get
        // a slash equal or opposite to the fixed one, and adjacent double bonds inherit the fixed
        // bond and are set up recursively. At the far end, each single bond's slash comes from
        // getStereo2 of the double bond against the fixed bond's far atom a1 and its own far atom
        // a4, adjusted for writing order, XOR the fixed slash.
        final MoleculeGraph mol = molecule;
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;
        final int[][] dbsab = dbsActiveBonds;
        int f = dbsab[sidb][0];

        int node = ((f & FFSBON1) == 0) ? 1 : 0;

        dbsab[sidb][0] |= FFSBON1 | FFSBON2 | FFINAL;

        MolAtom a1;
        a1 = null;

        // dbsab[5 + node] is the already fixed single bond
        final int ia2 = dbsab[sidb][1 + node];
        final int ia3 = dbsab[sidb][2 - node];

        int[] an = ctab[ia2];

        final int ifsb = dbsab[sidb][5 + node];
        final boolean fsbslash = (dbsab[ifsb][0] & FSLASH) != 0;

        int ia1 = -1;
        int ie, sie, ia4;

        int i;
        for(i = 0; i < an.length; i++) {
            ie = btab[ia2][an[i]];
            sie = smilesBondIdx[ie];

            if( (sie) == ifsb ) {
                ia1 = dbsab[sie][1];
                if (ia1 == ia2)   ia1 = dbsab[sie][2];
                a1 = mol.getAtom(ia1);
                break;
            }
        }
        for(int i2 = 0; i2 < an.length; i2++) {
            ie = btab[ia2][an[i2]];
            sie = smilesBondIdx[ie];

            int flax = dbsab[sie][0];
            if(sie != ifsb && (flax & (FFINAL | FACTIVE)) == FACTIVE ) {
                if( (flax & FDOUBLE) == 0 ) {

                    // Two chain bonds at the same end get the same mark when this end is written
                    // before the other end, and opposite marks otherwise. When a closure bond is
                    // involved, flip is toggled when ia1, ia2 and ia3 are written in ascending or
                    // in descending order.
                    boolean flip = ((flax & FWARIBO) == 0)
                    && ((dbsab[ifsb][0] & FWARIBO) == 0)
                    && ctab2smi[ia2] < ctab2smi[ia3];


                    if( (flax & FWARIBO) != 0 || (dbsab[ifsb][0] & FWARIBO) != 0 ) {
                        flip = ( ctab2smi[ia2] < ctab2smi[ia3] && ctab2smi[ia1] < ctab2smi[ia2]) ? !flip : flip;
                        flip = ( ctab2smi[ia3] < ctab2smi[ia2] && ctab2smi[ia2] < ctab2smi[ia1]) ? !flip : flip;
                    }

                    if (flip) {
                        flax |= fsbslash ? FSLASH : 0;
                    } else {
                        flax |= fsbslash ? 0 : FSLASH;
                    }

                    dbsab[sie][0] = flax;
                    this.finalizeSB(sie, active);
                } else {
                    if( (dbsab[sie][0] & (FN1HV | FN2HV)) == 0 ) {
                        final boolean n1 = dbsab[sie][1]==ia2;
                        dbsab[sie][0] |= n1 ? FFSBON1 : FFSBON2;
                        dbsab[sie][5 + (n1 ? 0 : 1)] = ifsb;
                        setupDB(sie, active);
                    }
                }
            }
        }

        an = ctab[ia3];

        for(int i2 = 0; i2 < an.length; i2++) {
            ie = btab[ia3][an[i2]];
            sie = smilesBondIdx[ie];
            int flax = dbsab[sie][0];

            if(sie != sidb && (flax & (FFINAL | FACTIVE))== FACTIVE) {
                if( (flax & FDOUBLE) == 0 ) {
                    ia4 = dbsab[sie][1];
                    if (ia4 == ia3)   ia4 = dbsab[sie][2];
                    MolAtom a4 = mol.getAtom(ia4);

                    // a1 stays null when no fixed bond was found at ia2; the new bond then gets no
                    // FSLASH.
                    if(a1 != null) {
                        final int idb = smiToOrigBondIdx[sidb];
                        final int dbs =  mol.getStereo2( mol.getBond(idb), a1, a4, gInvCheck) & CISTRANS;
                        // flip starts from whether getStereo2, masked by CISTRANS, returns 0x40.
                        // The writing positions of ia1 to ia4 and the closure marks then adjust it
                        // before the XOR with the fixed bond's slash.
                        boolean flip = dbs == 0x40;

                        if( (f & FWARIBO)==0 ) {
                            flip = ((flax & FWARIBO) == 0  && (dbsab[ifsb][0] & FWARIBO) == 0) 
                                && (
                                    ( (ctab2smi[ia2] < ctab2smi[ia3] 
                                        && ctab2smi[ia1] > ctab2smi[ia2])
                                      || (ctab2smi[ia3] < ctab2smi[ia2] 
                                          && ctab2smi[ia4] > ctab2smi[ia3]))
                                    ) ? !flip : flip;

                            flip = (
                                    (   (flax & FWARIBO) == 0 && (dbsab[ifsb][0] & FWARIBO) == 0 
                                        || (ctab2smi[ia3] >= ctab2smi[ia2] || ctab2smi[ia2] >= ctab2smi[ia1]))
                                    ) ? flip : !flip;
                            flip = ( (flax & FWARIBO) != 0 && ctab2smi[ia3] < ctab2smi[ia2] ) ? !flip : flip;
                        }

                        if (flip ^ fsbslash) {
                            flax |= FSLASH;
                        }
                    }

                    dbsab[sie][0] = flax;
                    this.finalizeSB(sie, active);
                } else {
                    if( (dbsab[sie][0] & (FN1HV | FN2HV)) == 0) {
                        final boolean n1 = dbsab[sie][1]==ia3;
                        dbsab[sie][0] |= n1 ? FFSBON1 : FFSBON2;

                        dbsab[sie][5 + (n1 ? 0 : 1)] = ifsb;
                        setupDB(sie, active);
                    }
                }
            }
        }
    }

    /*
    * Tags the double bonds attached to the given single bond
    * and optionally finalizes the single bond.
    */
    private void finalizeSB(int sb, boolean finalize) {
        // Records sb as the fixed single bond of every double bond whose column-1 end (FFSBON1,
        // column 5) or, failing that, whose column-2 end (FFSBON2, column 6) is one of sb's atoms;
        // every row is scanned. With finalize set, sb itself also becomes final.
        final int[][] dbsab = dbsActiveBonds;
        final int n1 = dbsab[sb][1];
        final int n2 = dbsab[sb][2];

        for (int i = 0; i < dbsab.length; i++) {
            if ((dbsab[i][0] & FDOUBLE) == FDOUBLE ) {
                if ( dbsab[i][1] == n1 || dbsab[i][1] == n2 ) {
                    dbsab[i][0] |= FFSBON1;
                    dbsab[i][5] = sb;
                } else if ( (dbsab[i][2] == n1) || (dbsab[i][2] == n2) ) {
                    dbsab[i][0] |= FFSBON2;
                    dbsab[i][6] = sb;
                }
            }
        }

        if(finalize) {
            dbsab[sb][0] |= FFINAL;
        }
    }

    // marks the single bonds of unspecified double bonds as unspecified
    private void setupUnspecForSingleBonds() {
        final int[][] dbsab = dbsActiveBonds;

        // Only active, final, unspecified double bonds pass; both of their recorded single bonds
        // get FUNSPEC.
        final int doubleUnspec=FDOUBLE | FUNSPEC | FACTIVE | FFINAL;

        for(int sb, i=0; i < dbsab.length; i++) {

            int tf = dbsab[i][0];
            if ((tf & doubleUnspec)==doubleUnspec ) {
                sb=dbsab[i][5];
                dbsab[sb][0] |= FUNSPEC;
                sb=dbsab[i][6];
                dbsab[sb][0] |= FUNSPEC;
            }
        }
    }

    // removes FUNSPEC from the single bonds of specified double bonds
    private void removeUnspecAroundDoubleBonds() {
        final int[][] dbsab = dbsActiveBonds;
        final int doubleSpec=FDOUBLE | FACTIVE | FFINAL;
        final int doubleUnspec=FDOUBLE |FACTIVE | FFINAL | FUNSPEC;

        for(int sb, i=0; i < dbsab.length; i++) {
            int tf = dbsab[i][0];
            int f = 0;
            // A specified active final double bond clears FUNSPEC from its single bonds; because
            // this runs after setupUnspecForSingleBonds, the specified bond wins on a single bond
            // shared with an unspecified one.
            if ((tf & doubleUnspec) == doubleSpec ) {
                sb=dbsab[i][5];
                dbsab[sb][0] &= ~FUNSPEC;
                sb=dbsab[i][6];
                dbsab[sb][0] &= ~FUNSPEC;
             }
        }
    }

    // walks the islands like walkIslands and removes superfluous unspec marks
    private void removeUnnecessaryUnspec() {
        final int[][] dbsab = dbsActiveBonds;
        // Clears FFINAL and the fixed-end flags so findIslandEndDoubleBond can hand out the
        // islands again; removeExtraUnspec sets FFINAL on each start bond, which ends the loop.
        final int finalMask = ~(FFINAL | FFSBON2 | FFSBON1);
        for (int i = 0; i < dbsab.length; i++) {
            dbsab[i][0] = dbsab[i][0] & finalMask;
        }

        for(int sstart = findIslandEndDoubleBond(); sstart > -1; 
        sstart = findIslandEndDoubleBond ()) {
            this.removeExtraUnspec(sstart);
        }
    }

    // removes duplicate UNSPEC marks walking recursively on the double bonds
    private void removeExtraUnspec(int sidx) {
        // For a double bond with neither end marked: when both single bonds are unspecified,
        // FUNSPEC stays only on the column-6 bond, so one '?' is written. The bond is then marked
        // final, and across each FBETWEEN single bond the walk recurses into those bonds of the
        // far atom whose flag word is FDOUBLE or empty. The FFSBON1 and FFSBON2 branches walk only
        // the side that was not visited.
        final int[][] dbsab = dbsActiveBonds;
        final int f = dbsab[sidx][0];
        final int sb1 = dbsab[sidx][5];
        final int b1 = smiToOrigBondIdx[sb1];
        final int i1 = dbsab[sidx][1];
        final int i2 = dbsab[sidx][2];
        final int sb2 = dbsab[sidx][6];
        final int b2 = smiToOrigBondIdx[sb2];
        boolean isb1unspec, isb2unspec, isb1between, isb2between;
        int i0, i3, snextb, nextb;
        int[] na;

        final MoleculeGraph mol = molecule;
        final int[][] ctab = origCtab;
        final int[][] btab = origBtab;

        if( (f & (FFSBON1 | FFSBON2)) == 0 ) { //neither
            isb1unspec = (dbsab[sb1][0] & FUNSPEC) != 0;
            isb2unspec = (dbsab[sb2][0] & FUNSPEC) != 0;
            
            isb1between = (dbsab[sb1][0] & FBETWEEN) != 0;
            isb2between = (dbsab[sb2][0] & FBETWEEN) != 0;

            if ( isb1unspec && isb2unspec) {
                dbsab[sb1][0] &= ~FUNSPEC ;
            }
            dbsab[sidx][0] |= (FFSBON2 | FFSBON1 | FFINAL);
            if( isb1between ) {
                MolBond b = mol.getBond(b1);
                dbsab[sb1][0] |= FFINAL;

                i0 = mol.indexOf( b.getOtherAtom( mol.getAtom( i1 ) ) );
                na = ctab[i0];
               
                for (int i=0; i < na.length; ++i) {
                    int na1 = na[i];
               
               
                    nextb = btab[i0][na1];
                    snextb = this.smilesBondIdx[nextb];
                    if(na1 != i1) {
                        if((dbsab[snextb][0] | FDOUBLE)==FDOUBLE) {
                            this.removeExtraUnspec(snextb);
                        }
                    }
                }
            }
            if( isb2between) {
                MolBond b = mol.getBond(b2);
                dbsab[sb2][0] |= FFINAL;

                i3 = mol.indexOf( b.getOtherAtom( mol.getAtom( i2 ) ) );
                na = ctab[i3];
               
                for (int i=0; i < na.length; ++i) {
                    int na1 = na[i];
               
               
                    nextb = btab[i3][na1];
                    snextb = this.smilesBondIdx[nextb];
                    if( na1 != i2 ) {
                        if((dbsab[snextb][0] | FDOUBLE)==FDOUBLE) {
                            this.removeExtraUnspec(snextb);
                        }
                    }
                }
            }
        } else if( (f & FFSBON1) == 0) {//b1 unvisited -> walk there
            isb1between = (dbsab[sb1][0] & FBETWEEN) != 0;
            if( isb1between ) {
                MolBond b = mol.getBond(b1);
                dbsab[sb1][0] |= FFINAL;

                i0 = mol.indexOf( b.getOtherAtom( mol.getAtom( i1 ) ) );
                na = ctab[i0];
               
                for (int i=0; i < na.length; ++i) {
                    int na1 = na[i];
				
                    nextb = btab[i0][na1];
                    snextb = this.smilesBondIdx[nextb];
                    if( na1 != i1 ) {
                        if((dbsab[snextb][0] | FDOUBLE)==FDOUBLE) {
                            this.removeExtraUnspec(snextb);
                        }
                    }
                }
            }
        } else if ((f & FFSBON2)==0) { //b2 unvisited -> walk there
            isb2between = (dbsab[sb2][0] & FBETWEEN)!=0;
            if( isb2between ) {
                MolBond b = mol.getBond(b2);

                dbsab[sb2][0] |= FFINAL;

                i3 = mol.indexOf( b.getOtherAtom( mol.getAtom( i2 ) ) );
                na = ctab[i3];
			   
                for (int i=0; i < na.length; ++i) {
                    int na1 = na[i];
                    nextb = btab[i3][na1];
                    snextb = smilesBondIdx[nextb];
                    if( na1 != i2 ) {
                        if((dbsab[snextb][0] | FDOUBLE)==FDOUBLE) {
                            this.removeExtraUnspec(snextb);
                        }
                    }
                }
            }
        }
    }


    /**
     *  Checks whether every unspecified active double bond has an UNSPEC single bond.
    */
    private boolean checkUnspecAtSingleBonds() {
        final int[][] dbsab = dbsActiveBonds;
        final int doubleUnspec = FDOUBLE | FUNSPEC | FACTIVE | FFINAL;

        for (int i = 0; i < dbsab.length; i++) {
            final int f = dbsab[i][0];
            if ((f & doubleUnspec) == doubleUnspec ) {
                boolean hasone = false;
                int sb = dbsab[i][5];
                if((dbsab[sb][0] & FUNSPEC) == FUNSPEC)
                    hasone = true;

                sb = dbsab[i][6];
                if((dbsab[sb][0] & FUNSPEC) == FUNSPEC)
                    hasone = true;
                if(!hasone)
                    return false;
            }
        }
        return true;
    }


    /*
    * Writes out the slash recipe of the active single bonds:
    * 1 - write a slash, 2 - '/' instead of '\', 4 - unspecified ('?').
    * Ring closure bonds are stored in dbsActiveRingNumbers.
    */
    private void writeRecipe() {
        // Active final single bonds get recipe 1, plus 2 with FSLASH and plus 4 with FUNSPEC, so a
        // slashed unspecified bond stores 7 and prints "/?". The value goes to the SMILES position
        // of the column-2 end, which is the later-written atom, or, for a closure bond, to that
        // atom's ring slot taken from column 7.
        final int[][] dbsab = dbsActiveBonds;

        int f, tf, ia;

        for(int i=0; i < dbsab.length; i++) {

            tf = dbsab[i][0];
            f = 0;
            
            if((tf & (FDOUBLE | FACTIVE | FFINAL)) == (FACTIVE | FFINAL)) {
                f = 1;
                if((tf & FSLASH) != 0) {
                    f |= 2;
                }
                if( (tf & FUNSPEC) != 0) {
                    f |= 4;
                }
            }

            if(f != 0) {
                ia = ctab2smi[dbsab[i][2]];
                if( (tf & FWARIBO) == 0 ) {
                    dbsActiveAtoms[ia] = f;
                } else {
                    dbsActiveRingNumbers[ia][dbsab[i][7]] = f;
                }
            }
        }
    }


    /**
    * Create SMILES for a reaction. Each component is exported separately,
    * then the results are connected with '>' characters.
    *
    * @param rxmol the reaction to be exported
    * @return the results
    */
    private String exportReaction(RxnMolecule rxmol) throws MolExportException {
        // create reaction number arrays
        final int nall = rxmol.getAtomCount();
        // The rows allocated here are replaced by the components' rows in CX mode; outside CX mode
        // they stay zero.
        final int nbonds = rxmol.getBondCount();
        smilesAtoms = new int[nall]; // separate SMILES order indexes for each component
        ctab2smi = new int[nall]; // separate atom-smile index mappings for each component
        dbsActiveBonds = new int[nbonds][8];

        int nr = rxmol.getReactantCount();
        int np = rxmol.getProductCount();
        int m, n;
        int na = rxmol.getAgentCount();
        m = nr + na;
        n = m + np;
        
        int smiIdxFrom = 0;
        int atomCount = 0;
        int bondCount = 0;

        smilesBondIdx = new int[rxmol.getBondCount()];
        int smiBondIdx = 0;
        
        // create a new instance of SmilesExport exporter with same options
        SmilesExport export = new SmilesExport();
        export.querySmarts = this.querySmarts;
        export.cx = this.cx;
        
        String fmtopts = this.getFormat();
        String opts = this.getOptions();
        if( opts != null) {
            fmtopts = fmtopts + ":" + opts;
        }
        export.open(fmtopts);

        // create SMILES for each component
        for (int i = 0; i < n; ++i) {
            // separate with '>' characters
            if (i == nr) {
                // '>' goes before the first agent and before the first product, and '.' goes
                // between components of the same part. Two reactants and one product give
                // "r1.r2>>p"; with no agents, both '>' land on the same index.
                stringBuffer.append(">");
            }
            if (i == m) {
                stringBuffer.append(">");
            }
            
            // separate components with '.'
            if (i > 0 && i != nr && i != m) {
                stringBuffer.append('.');
            }

            MoleculeGraph mol = null;

            // get component number i
            if (i < nr) {
                mol = rxmol.getReactant(i);
            } else if (i < m) {
                mol = rxmol.getAgent(i - nr);
            } else {
                mol = rxmol.getProduct(i - m);
            }

            // A null from any component makes the whole reaction return null.
            String s = export.singleMolToSMILES(mol);
            if( s == null ) {
                return null;
            }
            stringBuffer.append(s.trim());
            
            // CX output needs reaction-wide maps: each component's atom order, index map, bond
            // order and slash table are shifted by the atoms and bonds of the components before it
            // and copied into this exporter's arrays. After a 5-atom first component, the second
            // component's positions start at 5.
            if(this instanceof CxsmilesExport) {
                final int[] smidx = export.getOriginalAtomIndexes();
                final int[] ctab2smidx = export.getSmilesAtomIndexes();

                if (smilesBondIdx != null) {
                    int[] molb = generateSmilesBonds(mol, export.smilesAtoms, export.ringAtoms, export.ringNumbers, export.atomFlags);

                    for (int j = 0; j < molb.length; j++) {
                        molb[j] += smiBondIdx;
                    }
                    System.arraycopy(molb, 0, smilesBondIdx, smiBondIdx, molb.length);
                    smiBondIdx += molb.length;
                }

                if(smiIdxFrom > 0) {
                    for(int j=0; j<smidx.length; j++) {
                        smidx[j] += smiIdxFrom;
                        ctab2smidx[j] += smiIdxFrom;
                    }
                }

                System.arraycopy(smidx, 0, this.smilesAtoms, smiIdxFrom, smidx.length);
                System.arraycopy(ctab2smidx, 0, this.ctab2smi, smiIdxFrom, smidx.length);
                smiIdxFrom += smidx.length;

                final int[][] dbsab = export.dbsActiveBonds;
                if (dbsab != null) {
                    for(int j = 0 ;j < dbsab.length; j++) {
                        dbsab[j][1] += atomCount;
                        dbsab[j][2] += atomCount;
                        dbsab[j][5] += bondCount;
                        dbsab[j][6] += bondCount;
                    }
                    System.arraycopy(dbsab, 0, this.dbsActiveBonds, bondCount, dbsab.length );
                    atomCount += mol.getAtomCount();
                    bondCount += mol.getBondCount();
                }
            }
        }

        // if there were no agents or products, close the reaction arrows
        if (n == nr) {
            // With no agents and no products both arrows follow the reactants, as in "r>>"; with
            // only the products missing, one more '>' is added.
            stringBuffer.append(">>");
        } else if( n == m) {
            stringBuffer.append(">");
        }
        
        int[] smilesAtoms = new int[rxmol.getAtomCount()];
        for (int i = 0; i < smilesAtoms.length; ++i) {
            smilesAtoms[ctab2smi[i]] = i;
        }

        return stringBuffer.toString();
    }



    /**
     * converts the explicit hydrogens into implicit hydrogens
     * and writes their count into the "H" query property
     */
    static void convertExplicitHToHCount(MoleculeGraph m) {
        // Records, per atom that implicitizeHydrogens(33) keeps, the larger of its explicit H
        // count and its "H" query property. The values are written back by index after the
        // removal, which relies on the kept atoms keeping their relative order. A count mismatch
        // is only reported on standard error.
        int[] queryHCount = new int[m.getNodeCount()];
        int n = 0;
        for (int i = 0; i < m.getNodeCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.getImplicitHcount();
            if(!a.isImplicitizableH(33)) {
                int qH = a.getQPropAsInt("H");
                int exph = a.getExplicitHcount();
                queryHCount[n++] = (exph > qH) ? exph : qH;
            }
        }
        m.implicitizeHydrogens(33);
        if(m.getNodeCount() != n) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i = 0; i < m.getNodeCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setQProp("H", queryHCount[i]);
        }
    }


    /**
     * Values containing a space or a tab are wrapped in double quotes, with backslashes and quotes
     * escaped, so a "b" becomes "a \"b\""; other values are returned unchanged.
     */
    private static String quoteIfNeeded(String v) {
        v.indexOf(' ');
        v.indexOf('\t');
        for(int i=0; i < v.length(); i++) {
            char c = v.charAt(i);
            if(c == ' ' || c == '\t') {
                StringBuffer sb = new StringBuffer("\"");
                for(int j=0; j < v.length(); j++) {
                    c = v.charAt(j);
                    if(c == '\\' || c == '"') {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
                sb.append("\"");
                return sb.toString();
            }
        }
        return v;
    }
      
    /**
     * True when any bond's query string contains '/' or '\'.
     */
    static boolean checkQueryBond(MoleculeGraph m) {
        for(int i=0; i<m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            String qs= null;
            if ((qs = b.getQuerystr()) != null) {
                for(int j=0; j < qs.length(); j++) {
                    char c = qs.charAt(j);
                    if(c == '/' || c == '\\'){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 when the first slash character is '/', 2 when it is '\', and 0 when there is none;
     * "-,/" gives 1.
     */
    static int checkFirstSlash(String s) {
        for(int i=0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '/'){
                return 1;
            }
            if(c == '\\'){
                return 2;
            }
        }
        return 0;
    }


    /**
     * Replays the writing walk, with the same branch stack handling as generateSmilesString, to
     * find the chain bond into each following position. For a typeless query bond with a slash
     * recipe, a query string whose first slash points the other way is mirrored on the graph and
     * marked in flipQueryString. The recipe is then cleared, so the writer prints only the query
     * string.
     */
    public void rearrangeQueryBondString(int [] brasta, int [][] btab) {

        final MoleculeGraph mol = molecule;
        final int na=smilesAtoms.length;
        int bras = 0; // number of cached brackets

        for (int i=0; i < na-1; i++) {
            int here = i;
            int atom = smilesAtoms[i];
            long f = atomFlags[i];


            if( (f & F_BEGINBRANCH) != 0 ) {
                if( (f & F_ENDBRANCH) == 0 ) {
                    brasta[bras++] = i;
                } else {
                    // this is needed when at merge similar chains
                    brasta[bras] = brasta[bras - 1];
                    bras++;
                }
            }

            if ((f & F_ENDBRANCH) != 0) {
                here = (bras-1 >= 0) ? brasta[bras-1] : brasta[bras];
                --bras;
                atom = smilesAtoms[here];
                f = atomFlags[here];
            }

            int nextatom = smilesAtoms[i+1];
            int bondIdx = btab[atom][nextatom];
            if (bondIdx != -1) {
                MolBond b = mol.getBond(bondIdx);
                String s = b.getQuerystr();

                final int dbsf = this.dbsActiveAtoms[i+1];
                if ((dbsf & 1) != 0 && s != null && b.getType() == 0) {
                    final int qStartCh = checkFirstSlash(s);
                    if ((((dbsf & 2) != 0) && (qStartCh == 2)) ||
                        (((dbsf & 2) == 0) && (qStartCh == 1))) {
                        flipQueryString[bondIdx] = true;                        
                        ((QueryBond) b).setQuerystr(flipBondInString(s));
                    }
                    this.dbsActiveAtoms[i+1] = 0; //after this we don't need dbs atoms
                }
            }
        }
    }
    
    /**
     * Mirrors every slash, '/' to '\' and '\' to '/'; other characters stay as they are.
     */
    static String flipBondInString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '/') {
                chars[i] = '\\';
            } else if (c == '\\') {
                chars[i] = '/';
            }
        }
        return new String(chars);
    }

    
    /**
     * Appends a tab and the name, then a tab and the quoted-if-needed value of each listed
     * property; a missing property leaves an empty column. Graphs that are not Molecule instances
     * get nothing.
     */
    static void writeSDFFields(MoleculeGraph mol, String[] incFields,
            StringBuffer sb, boolean writeName) {
        if (mol instanceof Molecule) {
            Molecule m = (Molecule) mol;
            if (writeName) {
                sb.append('\t');
                sb.append(m.getName());
            }
            if(incFields != null) {
                for (int i = 0; i < incFields.length; ++i) {
                    sb.append("\t");
                    String propValue = m.getProperty(incFields[i]);
                    if (propValue != null) {
                        propValue = quoteIfNeeded(propValue);
                        sb.append(propValue);
                    }
                }
            }
        }
    }
    
    /**
     * Numbers the bonds in the order the writer emits them. At each position its ring closures
     * come first, a closure bond being numbered where its number appears the second time; then
     * comes the chain bond to the next position, taken from the branch's opening atom after a
     * branch closes. Fragment ends have no chain bond. For C1CC1 the chain bonds get 0 and 1 and
     * the closure bond gets 2.
     */
    static int[] generateSmilesBonds(MoleculeGraph m, int smilesAtoms[], int [][] ringAtoms, int[][] ringNumbers, long[] atomFlags) {
        int[] sb = new int[m.getBondCount()];
        final int na=smilesAtoms.length;
        final int[] brasta = new int[na];
        final BitSet openRings = new BitSet(na);
        final int[][] btab = m.getBtab();
        int smilesBondId = 0;
        int bras = 0;
        
        for (int i=0; i < na; i++) {
            int here = i;
            int atom = smilesAtoms[i];
            long f = atomFlags[i];
            final int[] rings = ringNumbers[atom];
            for (int j = rings.length-1; j >= 0; --j) {
                final int r = rings[j];
                if (r == -1) {
                    continue;
                }
                 if(openRings.get(r)) {
                    int nextIdx = ringAtoms[atom][j];
                    int bondIdx = btab[atom][nextIdx];
                    sb[bondIdx] = smilesBondId++;
                } else {
                    openRings.set(r);
                }
            }

            if( (f & F_BEGINBRANCH) != 0 ) {
                if( (f & F_ENDBRANCH) == 0 ) {
                    brasta[bras++] = i;
                } else {
                    // this is needed when at merge similar chains
                    brasta[bras] = brasta[bras - 1];
                    bras++;
                }
            }
        
            if ((f & F_ENDBRANCH) != 0) {
                here = (bras-1 >= 0) ? brasta[bras-1] : brasta[bras];
                --bras;
                atom = smilesAtoms[here];
                f = atomFlags[here];
            }
            
            if ((f & F_ENDFRAG) == 0 &&  i < na-1) {
                int nextatom = smilesAtoms[i+1];
                int bondIdx = btab[atom][nextatom];
                sb[bondIdx] = smilesBondId++;
            }
        }
        return sb;
    }
    
    /**
     * Puts back each atom's query aromaticity from origQA and mirrors again the query strings
     * marked in flip, undoing the edits made during ordering and by rearrangeQueryBondString.
     */
    private static void restoreMolecule(MoleculeGraph m, int[] origQA, boolean[] flip, boolean queryBondStrRearrange) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getQueryAromaticity() != origQA[i]) {
                a.setQueryAromaticity(origQA[i]);
            }
        }
        if (queryBondStrRearrange) {
            for (int i = 0; i < m.getBondCount(); i++) {
                if (flip[i]) {
                    MolBond b = m.getBond(i);
                    String s = b.getQuerystr();
                    ((QueryBond) b).setQuerystr(flipBondInString(s));
                }
            }
        }
    }
    
   /**
    * Adds 1 for each typeless QueryBond and subtracts 2 for each other typeless bond, so one of
    * each gives -1; determineSmilesAtomOrder adds the result to the doubled bond sum.
    */
   static int getQueryBondCount(MolAtom a) {
       int n = 0;
       MolBond b;
       for (int i = a.getBondCount()-1; i >= 0; --i) {
           b = a.getBond(i);
           if (b instanceof QueryBond && b.getType() == 0) {
              ++n;
           } else if(b.getType() == 0) {
               n -= 2 ;
           }
       }
       return n;
    }

   /**
    * Both messages render the graph with "smarts:S", which needs mol to be a Molecule.
    */
   void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException {
       throw new MolExportException("\nSome features of " + ((Molecule)mol).toFormat("smarts:S") +
                                    " cannot be converted to smiles. Use the cxsmiles, smarts or cxsmarts format.");
   }

   void throwMolExportExceptionSMARTS(MoleculeGraph mol) throws MolExportException {
       throw new MolExportException("\nSome features of " + ((Molecule)mol).toFormat("smarts:S") +
                                    " cannot be converted to smarts. Use cxsmarts format.");
   }

   
   /**
    * Debug helpers that print the index and value of each entry, one per line, to standard error.
    */
   static void print(int [] n) {
       final int l=n.length;
       for (int i = 0; i < l; i++) {
           System.err.println(i + " " + n[i]);
       }
   }
   
   static void print(long [] n) {
       final int l=n.length;
       for (int i = 0; i < l; i++) {
           System.err.println(i + " " + n[i]);
       }
   }
   
   /**
    * Compares only the first x.length entries, so y must be at least that long.
    */
   static boolean differ(int[] x, int[] y) {
       final int l = x.length;
       for (int i = 0; i < l; i++) {
           if (x[i] != y[i]) {
               return true;
           }
       }
       return false;
   }
   
   /**
    * Only hydrogens without a mass number count; an isotope hydrogen with a mass set is treated as
    * an ordinary ligand.
    */
   static boolean isHydrogen(MolAtom atom) {
       final int atno = atom.getAtno();
       return atno == 1 && atom.getMassno() == 0;
   }
}
