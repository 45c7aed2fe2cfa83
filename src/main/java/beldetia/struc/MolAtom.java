package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.SimpleTeX;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/** Atom of a molecule graph. */
public class MolAtom extends CNode implements StereoConstants {
	private static final long serialVersionUID = 293134874065432398L;
	
    /** Valence check option. */
    public static final int VALCHK_ATTACH = 1;

    /** Standard residue labels.
      * Elements 1 to 12 identify nucleotides. */
    private static final String[] STANDARD_RESIDUES = new String[]{
        // nucleotides
        "UNK", "A", "+A", "C", "+C", "G", "+G",
        "T", "+T", "I", "+I", "U", "+U",
        // amino acids
        "Ala", "Arg", "Asn", "Asp", "Cys",
        "Gln", "Glu", "Gly", "His", "Ile",
        "Leu", "Lys", "Met", "Phe", "Pro",
        "Ser", "Thr", "Trp", "Tyr", "Val",
        // special amino acids
        "Asx", "Glx"
    };

    private static final HashMap RESIDUE_HASH = new HashMap();

    /** Hydrogen count code. */
    public static final int LONELY_H = 1;
    /** Hydrogen count code. */
    public static final int ISOTOPE_H = 2;
    /** Hydrogen count code. */
    public static final int CHARGED_H = 4;
    /** Hydrogen count code. */
    public static final int RADICAL_H = 8;
    /** Hydrogen count code. */
    public static final int MAPPED_H = 16;
    /** Hydrogen count code. */
    public static final int WEDGED_H = 32;
    /** Hydrogen count code. */
    public static final int HCONNECTED_H = 64;
    /** Hydrogen count code. */
    public static final int ALL_H = 127;

    /** Highest number of implemented element symbol. */
    public static final int ELEMENT_COUNT = 109;

    /** Empty atom. */
    public static final int EMPTY = 0;
    /** Atom list. */
    public static final int LIST = 110;
    /** Not atom list. */
    public static final int NOTLIST = 238;
    /** Lonepair flag. */
    public static final int LP = 111;
    /** Any atom. */
    public static final int ANY = 112;
    /** Heteroatom. */
    public static final int HETERO = 113;
    /** R-group. */
    public static final int RGROUP = 115;
    /** S-group. */
    public static final int SGROUP = 116;
    /** Pseudo atom. */
    public static final int PSEUDO = 117;
    /** Number of atom types. */
    public static final int ATOM_TYPE_COUNT = 118;
    /** Highest atom type. */
    public static final int ATOM_TYPE_MAX = NOTLIST;

    /** Flag to indicate whether valence was checked.
      * @see #valenceCheck() */
    public static final int VALENCE_CHECKED = 4;
    /** Flag to indicate whether a charge was calculated by valenceCheck() or set manually.
      * Use this flag to save manually set charges after valenceCheck() is called.
      * @see #valenceCheck() */
    public static final int FIX_CHARGE = 8;

    /** Hybridization shift in the MolAtom flags. */
    private static final int HYBRIDIZATION_OFF = 11;
    /** Bit mask for hybridization in the MolAtom flags. */
    private static final int HYBRIDIZATION_MASK = 7 << HYBRIDIZATION_OFF;

    public static final int HS_UNKNOWN = 0;
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;

    /** Highest R-group order number. */
    public static final int RGROUP_MAX = 0x7FFF;

    /** Shift step of radical info in the MolAtom flags. */
    public static final int RAD_OFF = 14;
    /** Bit mask for radical info in the MolAtom flags. */
    public static final int RAD_MASK = 15 << RAD_OFF;           // 0x0003_C000
    /** Bit mask for the two bits representing the number of radicals. */
    public static final int RAD_COUNT_MASK =  3 << RAD_OFF;     // 0x0000_C000
    /** Number of radicals. */
    public static final int RAD1 = 1;
    /** Number of radicals. */
    public static final int RAD2 = 2;
    /** Number of radicals. */
    public static final int RAD2_SINGLET = RAD2+4;
    /** Number of radicals. */
    public static final int RAD2_TRIPLET = RAD2+8;
    /** Number of radicals. */
    public static final int RAD3 = 3;
    /** Number of radicals. */
    public static final int RAD3_DOUBLET = RAD3+4;
    /** Number of radicals. */
    public static final int RAD3_QUARTET = RAD3+8;

    /** Highest atom-atom mapping number. */
    public static final int AAMAP_MAX = 1023;
    /** Shift step of atom-atom mapping info in the MolAtom flags. */
    public static final int AAMAP_OFF = RAD_OFF+4; // 18
    public static final int AAMAP_MASK = AAMAP_MAX << AAMAP_OFF; // 0x0FFC_0000

    /** Maximum sequence ordinal in an atom set. */
    public static final int SETSEQ_MAX = 63;

    /** Maximum number of residue types. */
    public static final int RESTYPE_MAX = 0x3F;
    /** Shift of the residue type field in the atom set flags. */
    private static final int RESTYPE_OFF = AAMAP_OFF-12; // 6
    /** Bit mask of the residue type field in the atom set flags (6 bit). */
    private static final int RESTYPE_MASK = RESTYPE_MAX << RESTYPE_OFF;

    /** Highest residue sequence at 13 bits. */
    public static final int RESSEQ_MAX = 0x1FFF;
    /** Shift of the residue sequence field. */
    private static final int RESSEQ_OFF = RESTYPE_OFF+6; // 12
    /** Shifted RESSEQ_MAX . */
    private static final int RESSEQ_MASK = RESSEQ_MAX << RESSEQ_OFF;

    /** Highest sequence ordinal number of an extra label. */
    private static final int EXTRALABELSEQ_MAX = 0x3F;
    /** Shift of the extra label sequence number in the atom set flags. */
    private static final int EXTRALABELSEQ_OFFSET = 24;
    /** Bit mask of the extra label sequence ordinal number in atom set bits. */
    private static final int EXTRALABELSEQ_MASK = EXTRALABELSEQ_MAX << EXTRALABELSEQ_OFFSET;

    /** Reaction stereochemistry specification: unspecified. */
    public static final int RXNSTEREO_NONE = 0;
    /** Reaction stereochemistry specification: inversion at given center. */
    public static final int RXNSTEREO_INVERSION = 1;
    /** Reaction stereochemistry specification: retention at given center. */
    public static final int RXNSTEREO_RETENTION = 2;

    /** Separate query aromaticity flag: aromatic. */
    public static final int AROMATIC = 1;
    /** Separate query aromaticity flag: nonaromatic. */
    public static final int ALIPHATIC = 2;
    /** Separate query aromaticity flag: any. */
    public static final int AROMATIC_OR_ALIPHATIC = 3;

    /** Attachment point order: first. */
    public static final int ATTACH1 = 1;
    /** Attachment point order: second. */
    public static final int ATTACH2 = 2;
    /** Attachment point order: both. */
    public static final int ATTACH_BOTH = 3;

    /** Hydrogen neighbor compatibility mode for SMARTS matching (e.g. in
      * <tt>Molecule.substructureMatches()</tt>): H matches hydrogens in any form. */
    public static final int SMARTS_H_DAYLIGHT_COMP_MODE = 1;
    /** Hydrogen neighbor compatibility mode for SMARTS matching (e.g. in
      * <tt>Molecule.substructureMatches()</tt>): H matches bracket hydrogens only. */
    public static final int SMARTS_H_MARVIN_COMP_MODE = 0;

    /** The direction of an atom label. Initial value (label is right to the atom). */
    public static final int LDIR_RIGHT = 0;
    /** The direction of an atom label (label is at the left of the atom) */
    public static final int LDIR_LEFT = 1;
    /** The direction of an atom label. Label is written above the atom. */
    public static final int LDIR_ABOVE = 2;
    /** The direction of an atom label. Label is written below the atom. */
    public static final int LDIR_BELOW = 3;

    /** Square brackets. */
    public static final int SYM_SQBRACKETS = 1;
    /** Implicit hydrogens. */
    public static final int SYM_IMPLH = 2;
    /** Explicit hydrogens. */
    public static final int SYM_EXPLH = 4;
    /** Neutralized. */
    public static final int SYM_NEUTRAL = 8;
    /** SMARTS syntax. */
    public static final int SYM_SMARTS = 16;
    /** Mol/Mrv atom block */
    public static final int SYM_MOLEX = 32;

    //-------------------- atom parameter bitfield operations ----------------------

    /** Reserves 8 bits for chemical element. Max element number: 255 */
    private static final int ATNO_MASK = 0xFF;
    /** Shift of the mass number. */
    private static final int MASSNO_OFF = 8;
    /** Reserves 9 bits for mass number. Max mass number: 511 */
    private static final int MASSNO_MASK = 0x1FF << MASSNO_OFF;

    /** Shift of the formal charge. */
    private static final int CHARGE_OFF = 17;
    /** Reserves 3 bits for formal charge. -3 <= charge <= 3 */
    private static final int CHARGE_MASK = 0x7 << CHARGE_OFF;
    private static final int CHARGE0 = 3;

    /** Shift of the implicit hydrogen count. */
    private static final int HCOUNT_OFF = 20;
    /** Bit mask for hydrogen count. */
    private static final int HCOUNT_MASK = 0x7 << HCOUNT_OFF;

    /** Shift of the atom identifier in a residue. */
    private static final int RESATOM_ID_OFF = 23;
    /** Reserves 6 bits for the atom identifier in a residue */
    private static final int RESATOM_ID_MASK = 0x3F << RESATOM_ID_OFF;

    /** Selection flag. */
    private static final int SELECTED = 1;
    /** Valence error flag. */
    private static final int VALENCE_ERROR = 2;

    private static final String[] ELEM_SYMBOLS = new String[ATOM_TYPE_COUNT];
    private static final HashMap SYMBOL_HASH = new HashMap();
    private static final String[] LONG_NAMES = new String[ATOM_TYPE_COUNT];
    private static final int[] ELECTRONEGS = new int[ATOM_TYPE_COUNT];
    private static final int[][] OXIDATION_STATES = new int[ATOM_TYPE_COUNT][];
    private static final int[] NEGATIVE_OXIDATION = new int[ATOM_TYPE_COUNT];
    private static final int[] POSITIVE_OXIDATION = new int[ATOM_TYPE_COUNT];
    private static final int[] ION_CHARGE = new int[ATOM_TYPE_COUNT];
    private static final double[][] COVALENT_RADII = new double[8][ATOM_TYPE_COUNT];
    private static final short[][] ISOTOPES = new short[MolAtom.ELEMENT_COUNT + 1][];
    private static final boolean[] IS_NOBLE_GAS = new boolean[128];
    private static final int[] OX_STATE_IN_HYDRIDE = new int[128];
    private static final int[] Q_AMINE_LIKE_BEHAVIOR = new int[128];
    private static final int[] Q_BORANE_LIKE_BEHAVIOR = new int[128];
    private static final int[] ANOTHER_OX_STATE_IN_HYDRIDE = new int[128];

    // allowed bond orders 1..3 for each pair of atom types:
    static final boolean[][][] IS_BOND_ALLOWED
        = new boolean[ELEM_SYMBOLS.length][ELEM_SYMBOLS.length][4];

    static {
        String jver = System.getProperty("java.version");
        String os = System.getProperty("os.name");

        // Older runtimes fall back to ASCII-range glyphs for the radical dot and minus sign.
        if ((os.startsWith("Windows") && jver.startsWith("1.3")) || jver.startsWith("1.1")) {
            RADICAL_CHAR = '\u00B7';
            NEGATIVE_CHARGE_CHAR = '-';
        } else {
            RADICAL_CHAR = '\u2022';
            NEGATIVE_CHARGE_CHAR = '\u2013';
        }

        // per line: 3-char symbol, single/double/triple bond covalent radii in hex
        // ("--" if no such bond), electronegativity code, oxidation states
        // ('M' and the highest state for metals), English name
        StringTokenizer st = new StringTokenizer(
"0 100000-00Nothing\n" +
"H  1e----L2B1Hydrogen\n" +
"He 5d----010Helium\n" +
"Li 7b0000A210Lithium\n" +
"Be 5a0000F220Beryllium\n" +
"B  520000K13Boron\n" +
"C  4d433cP3E42Carbon\n" +
"N  463e37U4D352Nitrogen\n" +
"O  4237--Z1COxygen\n" +
"F  480000e1BFluorine\n" +
"Ne 47----010Neon\n" +

"Na 9a00009210Sodium\n" +
"Mg 880000C220Magnesium\n" +
"Al 760000F230Aluminium\n" +
"Si 6f0000I14Silicon\n" +
"P  6a0000L3D35Phosphorus\n" +
"S  660000P4C246Sulfur\n" +
"Cl 640000U5B1357Chlorine\n" +
"Ar 62----010Argon\n" +
"K  ca00008210Potassium\n" +
"Ca ae0000A220Calcium\n" +
"Sc 900000DM3Scandium\n" +
"Ti 840000FM4Titanium\n" +
"V  7a0000GM5Vanadium\n" +
"Cr 760000GM6Chromium\n" +
"Mn 750000FM7Manganese\n" +
"Fe 750000IM3Iron\n" +
"Co 730000IM3Cobalt\n" +
"Ni 720000IM3Nickel\n" +
"Cu 750000JM2Copper\n" +
"Zn 7d0000GM2Zinc\n" +
"Ga 7e0000G13Gallium\n" +
"Ge 7a0000I14Germanium\n" +
"As 780000K3D35Arsenic\n" +
"Se 730000O3C46Selenium\n" +
"Br 710000S4B135Bromine\n" +
"Kr 70----0202Krypton\n" +

"Rb d800008210Rubidium\n" +
"Sr bf0000A220Strontium\n" +
"Y  a20000DM3Yttrium\n" +
"Zr 910000EM4Zirconium\n" +
"Nb 860000GM5Niobium\n" +
"Mo 820000IM6Molybdenum\n" +
"Tc 7f0000JM7Technetium\n" +
"Ru 7d0000MM8Ruthenium\n" +
"Rh 7d0000MM4Rhodium\n" +
"Pd 800000MM4Palladium\n" +
"Ag 860000JM1Silver\n" +
"Cd 940000HM2Cadmium\n" +
"In 900000H13Indium\n" +
"Sn 8d0000I242Tin\n" +
"Sb 8c0000J3D35Antimony\n" +
"Te 880000L3C46Tellurium\n" +
"I  850000P5B1357Iodine\n" +
"Xe 83----0502468Xenon\n" +

"Cs eb00007210Caesium\n" +
"Ba c600009220Barium\n" +
"La a90000BM3Lanthanum\n" +
"Ce a50000BM4Cerium\n" +
"Pr a50000BM4Praseodymium\n" +
"Nd a40000CM3Neodymium\n" +
"Pm a300000M3Promethium\n" +
"Sm a20000CM3Samarium\n" +
"Eu b900000M3Europium\n" +
"Gd a10000BM3Gadolinium\n" +
"Tb 9f0000CM4Terbium\n" +
"Dy 9f00000M3Dysprosium\n" +
"Ho 9e0000CM3Holmium\n" +
"Er 9d0000CM3Erbium\n" +
"Tm 9c0000CM3Thulium\n" +
"Yb ae0000BM3Ytterbium\n" +
"Lu 9c----CM3Lutetium\n" +
"Hf 900000DM4Hafnium\n" +
"Ta 860000FM5Tantalum\n" +
"W  820000HM6Tungsten\n" +
"Re 800000JM7Rhenium\n" +
"Os 7e0000MM8Osmium\n" +
"Ir 7f0000MM6Iridium\n" +
"Pt 820000MM4Platinum\n" +
"Au 860000OM3Gold\n" +
"Hg 950000JM2Mercury\n" +
"Tl 940000I213Thallium\n" +
"Pb 930000I242Lead\n" +
"Bi 920000J235Bismuth\n" +
"Po 920000K224Polonium\n" +
"At 910000M5B1357Astatine\n" +
"Rn 99----0202Radon\n" +

"Fr 9900007210Francium\n" +
"Ra 990000B220Radium\n" +
"Ac 990000BM3Actinium\n" +
"Th a50000DM4Thallium\n" +
"Pa 990000FM5Protactinium\n" +
"U  8e0000HM6Uranium\n" +
"Np 990000DM6Neptunium\n" +
"Pu 990000DM6Plutonium\n" +
"Am 990000DM6Americium\n" +
"Cm 9900000M3Curium\n" +
"Bk 9900000M4Berkelium\n" +
"Cf 9900000M3Californium\n" +
"Es 9900000M3Einsteinium\n" +
"Fm 9900000M3Fermium\n" +
"Md 9900000M2Mendelevium\n" +
"No 9900000M2Nobelium\n" +
"Lr 99----0M3Lawrencium\n" +
"Rf 9900000M4Rutherfordium\n" +
"Db 9900000M5Dubnium\n" +
"Sg 99000000Seaborgium\n" +
"Bh 99000000Bohrium\n" +
"Hs 99000000Hessium\n" +
"Mt 99000000Meitnerium\n" +
"L  4d433c00Atom list\n" +
"LP 4d433c00Lonely pair\n" +
"A  4d433c00Any atom\n" +
"Q  4d433c00Heteroatom\n" +
"*  4d433c00Any atom\n" +
"R# 4d433c00Rgroup label\n" +
"SG 4d433c00Sgroup label\n" +
"psa4d433c00Pseudoatom\n", "\n");

        boolean allowbond[][]=new boolean[MolAtom.ELEM_SYMBOLS.length][4];

        double[][] radii = COVALENT_RADII;

        // STEP 1: atomic symbols, covalent radii, electronegativity,
        // oxidation states; initialization of allowbond needed for STEP 2:

        for (int i = 0; i < ELEM_SYMBOLS.length; ++i) {
            // SYMBOL
            String s = st.nextToken();
            // Symbols occupy a fixed 3-character column. trim() drops the padding, so the "psa"
            // entry yields a 3-letter key.
            String sym = s.substring(0, 3).trim();
            ELEM_SYMBOLS[i] = sym;
            SYMBOL_HASH.put(sym, new Integer(i));

            // COVALENT RADII
            try {
                // The single-bond radius is hex hundredths. A non-hex field throws and leaves this
                // row's radii and bond permissions at their defaults.
                int x1 = Integer.parseInt(s.substring(3, 5), 16);
                radii[1][i] = x1 * .01;
                String s2 = s.substring(5, 7);
                String s3 = s.substring(7, 9);

                allowbond[i][1] = true;
                // "--" marks a bond order the element cannot form, both for radii and for
                // IS_BOND_ALLOWED.
                allowbond[i][2] = !s2.equals("--");
                allowbond[i][3] = !s3.equals("--");

                int x2 = (s2.equals("--")) ? 0 : Integer.parseInt(s2, 16);
                // A zero double-bond radius defaults to 87% of the single one, rounded. Example:
                // 100 gives 87.
                if (x2 == 0) x2 = (int) (x1 * .87 + .5);
                radii[2][i] = x2 * .01;

                int x3 = (s3.equals("--")) ? 0 : Integer.parseInt(s3, 16);
                // A missing triple radius defaults to 90% of the double one. Continuing the
                // example, 87 gives 78.
                if (x3 == 0) x3 = (int) (x2 * .9 + .5);
                radii[3][i] = x3 * .01;
            } catch (NumberFormatException ex) {
                // entries without numeric radii keep the defaults
            }

            // ELECTRONEGATIVITY
            char c = s.charAt(9);
            // Decodes one character of the table: '0'..'9' give 0..9, 'A'.. gives 10 upwards,
            // 'a'.. gives 36 upwards.
            ELECTRONEGS[i] = (c >= 'a') ? (c - 'a' + 36)
                : (c >= 'A') ? (c - 'A' + 10) : (c - '0');

            // OXIDATION STATES
            int noxstates;
            // special treatment for metals:
            if (s.charAt(10) == 'M') {
                // Metals list every state from 0 to the given maximum instead of spelling them
                // out.
                int maxox = s.charAt(11) - '0';
                OXIDATION_STATES[i] = new int[maxox + 1];
                for (int j = 0; j <= maxox; ++j) {
                    OXIDATION_STATES[i][j] = j;
                    NEGATIVE_OXIDATION[i]=0;
                    // Inside the loop but state-independent, so metals always end with no negative
                    // state and smallest positive state 1.
                    POSITIVE_OXIDATION[i]=1;
                }
                // For metals the name starts after 'M' and the maximum digit. Otherwise it starts
                // after the listed state digits.
                LONG_NAMES[i] = s.substring(12);
            } else {
                noxstates = s.charAt(10) - '0';
                OXIDATION_STATES[i] = new int[noxstates];
                if(noxstates!=0){
                    int m=10;
                    NEGATIVE_OXIDATION[i]=0;
                    POSITIVE_OXIDATION[i]=0;
                    for (int j = 0; j < noxstates; ++j) {
                        int x = s.charAt(11 + j);
                        // Digits are positive states. Upper-case letters count downward from 'A'
                        // as 0, so 'B' gives -1.
                        int o1 = (x >= 'A') ? ('A' - x) : (x - '0');
                        OXIDATION_STATES[i][j] = o1;
                        if(o1<0){
                            NEGATIVE_OXIDATION[i] = o1;
                        }
                        else if(o1!=0){
                            // m tracks the smallest positive state. It starts at 10, above any
                            // single-digit state.
                            if(o1<m){
                                m=o1;
                            }
                        }
                    }
                    // An element with no positive state keeps POSITIVE_OXIDATION at 0.
                    if(m<10){
                        POSITIVE_OXIDATION[i]=m;
                    }
                }
                LONG_NAMES[i] = s.substring(11 + noxstates);
            }
            IS_NOBLE_GAS[i] = (i==2||i==10||i==18||i==36||i==54||i==86);
            // Noble gases get no single bonds, so no bond order is allowed with them in step 2.
            if (IS_NOBLE_GAS[i]) allowbond[i][1] = false;
            if (NEGATIVE_OXIDATION[i] < 0) {
                OX_STATE_IN_HYDRIDE[i] = NEGATIVE_OXIDATION[i];
            }
            Q_AMINE_LIKE_BEHAVIOR[i] = -1;
            Q_BORANE_LIKE_BEHAVIOR[i] = -1;
            ANOTHER_OX_STATE_IN_HYDRIDE[i] = -1000;
            // Ion charge prefers the negative state. Elements with none fall back to the smallest
            // positive state.
            ION_CHARGE[i] = (NEGATIVE_OXIDATION[i] < 0) ? NEGATIVE_OXIDATION[i]
                : POSITIVE_OXIDATION[i];
        }
        OX_STATE_IN_HYDRIDE[ 3] = +1;
        OX_STATE_IN_HYDRIDE[ 5] = +3;
        OX_STATE_IN_HYDRIDE[11] = +1;
        OX_STATE_IN_HYDRIDE[13] = +3;
        OX_STATE_IN_HYDRIDE[14] = +4;
        OX_STATE_IN_HYDRIDE[19] = +1;
        OX_STATE_IN_HYDRIDE[31] = +3;
        OX_STATE_IN_HYDRIDE[32] = +4;
        OX_STATE_IN_HYDRIDE[37] = +1;
        OX_STATE_IN_HYDRIDE[49] = +3;
        OX_STATE_IN_HYDRIDE[50] = +4;
        OX_STATE_IN_HYDRIDE[55] = +1;
        OX_STATE_IN_HYDRIDE[81] = +1;
        OX_STATE_IN_HYDRIDE[82] = +4;
        OX_STATE_IN_HYDRIDE[83] = +3;
        OX_STATE_IN_HYDRIDE[84] = +2;
        OX_STATE_IN_HYDRIDE[87] = +1;

        Q_AMINE_LIKE_BEHAVIOR[ 7] = +1;
        Q_AMINE_LIKE_BEHAVIOR[ 8] = +1;
        Q_AMINE_LIKE_BEHAVIOR[ 9] = +1;
        Q_AMINE_LIKE_BEHAVIOR[15] = +1;
        Q_AMINE_LIKE_BEHAVIOR[16] = +1;
        Q_AMINE_LIKE_BEHAVIOR[17] = +1;
        Q_AMINE_LIKE_BEHAVIOR[33] = +1;
        Q_AMINE_LIKE_BEHAVIOR[34] = +1;
        Q_AMINE_LIKE_BEHAVIOR[35] = +1;
        Q_AMINE_LIKE_BEHAVIOR[52] = +1;
        Q_AMINE_LIKE_BEHAVIOR[53] = +1;
        Q_AMINE_LIKE_BEHAVIOR[84] = +1;
        Q_AMINE_LIKE_BEHAVIOR[85] = +1;

        Q_BORANE_LIKE_BEHAVIOR[ 5] = +1;
        Q_BORANE_LIKE_BEHAVIOR[13] = +1;
        Q_BORANE_LIKE_BEHAVIOR[31] = +1;

        ANOTHER_OX_STATE_IN_HYDRIDE[15] = +5;
        ANOTHER_OX_STATE_IN_HYDRIDE[39] = +5;
        ANOTHER_OX_STATE_IN_HYDRIDE[51] = +5;
        ANOTHER_OX_STATE_IN_HYDRIDE[83] = +5;

        // deuterium and tritium:
        SYMBOL_HASH.put("D", new Integer(1));
        SYMBOL_HASH.put("T", new Integer(1));

        for (int i = 0; i < radii[0].length; i++) {
            // special covalent radii:
            radii[4][i] = (radii[1][i] + radii[2][i]) / 2;
            // Radius slots 0, 5, 6 and 7 reuse the single-bond radius. Slot 4 is the mean of
            // single and double.
            radii[5][i] = radii[7][i] = radii[6][i] = radii[0][i] = radii[1][i];
        }
        // STEP 2: allowed bond orders 1..3 for each pair of atom types
        for (int i = 0; i < IS_BOND_ALLOWED.length; i++) {
            for (int j = 0; j < IS_BOND_ALLOWED.length; j++) {
                for (int k = 1; k <= 3; ++k) {
                    // A bond order is allowed between two types only when both allow it, so the
                    // table is symmetric.
                    IS_BOND_ALLOWED[i][j][k] = allowbond[i][k] && allowbond[j][k];
                }
            }
        }

        // ISOTOPES: per element, increment of the lowest mass number,
        // number of natural isotopes, then mass steps to further known isotopes
        String str =
"1601\n" +
"2801\n" +
"1921\n" +
"1A4\n" +
"2D31\n" +
"1F41\n" +
"2F41\n" +
"2F411\n" +
"2G5\n" +
"2H411\n" +
"2I5\n" +
"2I411\n" +
"1J6\n" +
"1L611\n" +
"2N7\n" +
"2O6112\n" +
"2O72\n" +
"2O622\n" +
"2O72\n" +
"2O621122\n" +
"2O9\n" +
"2O81111\n" +
"2OA1\n" +
"2O8211\n" +
"2OB\n" +
"1P9211\n" +
"3SB\n" +
"2T82112\n" +
"2TB2\n" +
"2TA2112\n" +
"2TD2\n" +
"2TC2112\n" +
"2UF\n" +
"5S92112\n" +
"2SC2\n" +
"2T922112\n" +
"2WE2\n" +
"2WB211\n" +
"4UC\n" +
"2UB1122\n" +
"2UC\n" +
"2V9211112\n" +
"2V\n" +
"2W9211112\n" +
"2XE\n" +
"2XB21122\n" +
"3YD2\n" +
"2ZA2211112\n" +
"2bF2\n" +
"2cC211111122\n" +
"3bI2\n" +
"3bE2111122\n" +
"2bJ\n" +
"2cE22111122\n" +
"2eL\n" +
"2eG221111\n" +
"3dL1\n" +
"2dH222\n" +
"2dK\n" +
"5aG111122\n" +
"2a\n" +
"2aE311122\n" +
"2aJ2\n" +
"4YG211112\n" +
"2YL\n" +
"2YG221111\n" +
"2YN\n" +
"2YI22112\n" +
"2YN\n" +
"2YK211112\n" +
"2ZP1\n" +
"4VK21111\n" +
"2XO1\n" +
"2XM2112\n" +
"2XP2\n" +
"2ZM211112\n" +
"4XP2\n" +
"2YM22112\n" +
"4XP\n" +
"2YM211112\n" +
"3YQ2\n" +
"4WN211\n" +
"4WO\n" +
"5T\n" +
"4U\n" +
"4V\n" +
"3V\n" +
"3V\n" +
"5Q\n" +
"3PK\n" +
"3O\n" +
"3PG13\n" +
"7K\n" +
"3K\n" +
"3J\n" +
"2K\n" +
"2K\n" +
"2K\n" +
"3I\n" +
"2J\n" +
"3G\n" +
"4F\n" +
"2F\n" +
"2E\n" +
"3A\n" +
"29\n" +
"28\n" +
"37\n" +
"27\n";
        String numbers = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int min = 0;
        int atno = 1;
        for (int i = 0; i < str.length();) {
            // Each line's first character adds to a running lowest mass number. The next
            // character, read in the base of `numbers`, gives the count of natural isotopes
            // starting there.
            min += str.charAt(i++) - '0';
            int niso = numbers.indexOf(str.charAt(i++));
            // The array is sized to cover the natural run. Each later step writes past it only
            // within the indices it reaches.
            short[] iso = new short[min + niso + 1];
            ISOTOPES[atno] = iso;
            for (int j = 0; j < niso; ++j) {
                iso[min + j] = 1;
            }
            int w = min;
            while (true) {
                // Further characters are mass steps from the previous isotope, each marked 2. The
                // newline is not in `numbers` (-1), which ends the line and is consumed.
                int dw = numbers.indexOf(str.charAt(i++));
                if (dw >= 0) {
                    iso[w += dw] = 2;
                }
                if (dw < 0) {
                    break;
                }
            }
            // Lines are taken in atomic-number order starting at 1, so the string's line count
            // fixes which elements get data.
            ++atno;
        }
        ISOTOPES[88][233] = 0;

        st = new StringTokenizer("UNK A +A C +C G +G T +T I +I U +U "
                                 + "Ala Arg Asn Asp Cys Gln Glu Gly His Ile Leu Lys Met Phe Pro Ser Thr Trp Tyr Val Asx Glx");
        // Rebuilds the residue table from tokens, so token order must match the STANDARD_RESIDUES
        // indices, which are the residue type ids.
        int i = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            STANDARD_RESIDUES[i] = s;
            // Keys are upper-case so that residueTypeOf() lookups are case insensitive.
            RESIDUE_HASH.put(s.toUpperCase(), new Integer(i));
            ++i;
        }
    }

    protected transient double xCoordinate;
    protected transient double yCoordinate;
    protected transient double zCoordinate;
    private transient int countFlags;
    private transient int flags = 0;
    private transient int atomSetFlags;
    private transient ExtraAtomProperties extraProperties;
    private transient double[] corners = null; // [xnw,ynw,xse,yse]

    /** bullet for single unpaired electron */
    public static char RADICAL_CHAR;
    private static char NEGATIVE_CHARGE_CHAR;

    // ---------------------------- Constructors --------------------

    /** Constructor for a new <tt>MolAtom</tt>.
      * @param atno the atomic number of the element of the new atom
      * @param x initial X coordinate of this <tt>MolAtom</tt>
      * @param y initial Y coordinate of this <tt>MolAtom</tt>
      * @param z initial Z coordinate of this <tt>MolAtom</tt> */
    public MolAtom(int atno, double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        setQuerystr(null);
        // The charge field stores charge + CHARGE0, so putting CHARGE0 into it makes a new atom
        // neutral. The other fields start at zero.
        countFlags = (atno & ATNO_MASK) | CHARGE0 << CHARGE_OFF;
	}

    /** Creates a carbon atom at the given location.
      * @see #MolAtom(int, double, double, double) */
    public MolAtom(double x, double y) {
        this(6, x, y, 0.0);
    }

    /** Same as <tt>MolAtom(z,0,0,0)</tt>.
      * @see #MolAtom(int, double, double, double) */
    public MolAtom(int z) {
        this(z, 0.0, 0.0, 0.0);
    }

     /** Returns the number of bonds attached to this atom.
      * WARNING: INCLUDES LONELY PAIRS AND DUMMY ATOM CONNECTIONS
      *
      * @see #getRealBondCount() */
    public final int getBondCount() {
        return getEdgeCount();
    }

     /** Returns the first (index=0), ... the last (index=n-1) bond */
    public final MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    public final int getRealBondCount() {
        int nb=0;
        for(int i=0;i<getBondCount();i++){
            int a=((MolAtom)getLigand(i)).getAtno();
            if(a!=LP) {
                nb++;
            }
        }
        return nb;
    }

    // ---------------------- General data access methods --------------------

    /** Copies values from a given <tt>MolAtom</tt>. */
    public void set(MolAtom atom) {
        countFlags = atom.countFlags;
        flags = atom.flags;
        atomSetFlags = atom.atomSetFlags;
        ExtraAtomProperties xprops = atom.extraProperties;
        // The extra properties are cloned so that the two atoms do not share mutable query data.
        // The corners array is copied by value for the same reason.
        extraProperties = (xprops != null) ? (ExtraAtomProperties) xprops.clone() : null;
        double[] c = atom.corners;
        if (c != null) {
            corners = new double[4];
            corners[0] = c[0];
            corners[1] = c[1];
            corners[2] = c[2];
            corners[3] = c[3];
        } else {
            corners = null;
        }
    }

    /** Access the X coordinate of this <tt>MolAtom</tt>. */
    public double getX() {
        return xCoordinate;
    }

    /** Modify the X coordinate of this <tt>MolAtom</tt>. */
    public void setX(double x) {
        xCoordinate = x;
        resetGrinv();
    }

    /** Access the Y coordinate of this <tt>MolAtom</tt>. */
    public double getY() {
        return yCoordinate;
    }

    /** Modify the Y coordinate of this <tt>MolAtom</tt>. */
    public void setY(double y) {
        yCoordinate = y;
        resetGrinv();
    }

    /** Access the Z coordinate of this <tt>MolAtom</tt>. */
    public double getZ() {
        return zCoordinate;
    }

    /** Modify the Z coordinate of this <tt>MolAtom</tt>. */
    public void setZ(double z) {
        zCoordinate = z;
        resetGrinv();
    }

    /** Modifies the X, the Y coordinates of this <tt>MolAtom</tt> at once. */
    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
        resetGrinv();
    }

    /** Modifies the X, the Y and the Z coordinates of this <tt>MolAtom</tt> at once. */
    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        resetGrinv();
    }

	/** Access the location of this atom. */
	public final DPoint3 getLocation() {
		DPoint3 p = new DPoint3();
		getLocation(p);
		return p;
	}

	/** Store the location in a DPoint3 */
	public final void getLocation(DPoint3 p) {
		p.x = xCoordinate;
		p.y = yCoordinate;
		p.z = zCoordinate;
	}

	public void setLocation(DPoint3 p) {
		xCoordinate = p.x;
		yCoordinate = p.y;
		zCoordinate = p.z;
		resetGrinv();
	}

	/** Transforms the atom coordinates. */
	public void transform(CTransform3D t, boolean incg) {
		DPoint3 p = getLocation();
		t.transform(p);
        xCoordinate = p.x;
        yCoordinate = p.y;
        zCoordinate = p.z;
        if(incg) {
            resetGrinv();
        }
	}

    /** Access the the atom's element symbol or the &quot;D&quot; and &quot;T&quot;
      * symbols for deuterium and tritium if the special symbols are preferred.
      * For pseudo atoms the alias is returned. */
    public String getSymbol() {
        int z = countFlags & ATNO_MASK;
        int a = getMassno();
        if (z == PSEUDO) {
            String s = getAliasstr();
            // Pseudo atoms have no table symbol. They show their alias in TeX form, or null
            // without one.
            return (s != null) ? SimpleTeX.convertShort2TeX(s, 0) : null;
        }
        // D and T are shown only for hydrogen with mass 2 or 3 and with the preference set.
        if (a != 0 && isSpecIsotopeSymbolUsed()) {
            if (z == 1) {
                if (a == 2) {
                    return "D";
                }
                if (a == 3) {
                    return "T";
                }
            }
        }
        return symbolOf(z);
    }

    /** Returns the atomic number of this <tt>MolAtom</tt>.
      * @see #setAtno(int) */
    public final int getAtno() {
        return countFlags & ATNO_MASK;
    }

    /** Modifies the atomic number of this <tt>MolAtom</tt>.
      * @see #setMassno(int)
      * @see #getSymbol */
    public void setAtno(int z) {
        // Changing the element resets any overflow hydrogen count kept in extraProperties.
        // R-groups also lose the inline count.
        int f = (countFlags & ~ATNO_MASK) | (z & ATNO_MASK);
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setImplicitHcount(0);
        }
        if (z == RGROUP) {
            f &= ~HCOUNT_MASK;
        }
        // Grinv is reset only when the bits actually change.
        if (f != countFlags) {
            countFlags = f;
            resetGrinv();
        }
    }

    /** Returns the atom mass label, non-zero only where the isotope of
      * this atom was explicitely set.
      * @see #setMassno(int) */
    public int getMassno() {
        return (countFlags & MASSNO_MASK) >> MASSNO_OFF;
    }

    /** Modifies the atom mass label of this <tt>MolAtom</tt>.
      * @see #getMassno
      * @see #getMass */
    public void setMassno(int a) {
        // Only 9 bits are kept, so mass numbers above 511 are silently truncated by the mask.
        int f = (countFlags & ~MASSNO_MASK) | ((a << MASSNO_OFF) & MASSNO_MASK);
        if (f != countFlags) {
            countFlags = f;
            resetGrinv();
        }
    }

    /** Sets a non-zero mass number for those isotope symbols that are graphical
      * representations of normal atom symbols with special isotope meaning
      * (e.g. D and T for hydrogen). Does nothing for null. */
    public void setForSpecIsotopeSymbol(String sym) {
        if (sym == null) {
            return;
        }
        sym = sym.trim();
        // Only "D" and "T" map to mass 2 and 3. Any other symbol clears the display preference but
        // leaves the mass number as is.
        int a = sym.equals("D") ? 2 : (sym.equals("T")) ? 3 : 0;
        if (a != 0) {
            setSpecIsotopeSymbolPreferred(true);
			setMassno(a);
		} else {
			setSpecIsotopeSymbolPreferred(false);
		}
    }

    /** Calls setForSpecIsotopeSymbol(String). */
    public void setMassnoIfKnown(String sym) {
        setForSpecIsotopeSymbol(sym);
    }

    /** Access the mass of this <tt>MolAtom</tt>. */
    public double getMass() {
        return PeriodicSystem.getMass(getAtno(), getMassno());
    }

    public boolean isNobleGas() {
        int atno = countFlags & ATNO_MASK;
        return atno >= 0 && atno < 128 && IS_NOBLE_GAS[atno];
    }

    /** Indicates if it is allowed to map this atom to another atom. */
    public boolean isMappable() {
        int z = getAtno();
        return (z != LP && z != RGROUP);
    }

    /** Gives -1 if all differing neighbors are less electronegative, 1 if all
      * are more electronegative, 0 if there are both kinds or none. */
    public int getRelativeNegativity() {
        int atno = countFlags & ATNO_MASK;
        int e = electronegOf(atno);
        boolean isneg = false;
        boolean ispos = false;
        for (int i = nedges - 1; i >= 0; --i) {
            CEdge b = edges[i];
            MolAtom oa = (MolAtom) b.getOtherNode(this);
            if (oa == null) {
                continue;
            }
            int oatno = oa.getAtno();
            if (oatno < 1 || oatno > ELEMENT_COUNT) {
                continue;
            }
            int oe = electronegOf(oatno);
            if (oe < e) {
                isneg = true;
            } else if (oe > e) {
                ispos = true;
            }
        }
        // Returns 0 when neighbours are mixed or none qualify. Neighbours outside 1..109 and of
        // equal electronegativity are ignored.
        return (isneg && ispos || (!isneg && !ispos)) ? 0 : (isneg) ? -1 : 1;
    }

    /** Retrieves the number of implicit hydrogens, taking the
      * "h" and "H" query properties into account.
      * @see #setNonQueryImplicitHcount(int)
      * @see #getNonQueryImplicitHcount
      * @see #getExplicitHcount
      * @see #getBondCount */
    public int getImplicitHcount() {
        int h = getNonQueryImplicitHcount();
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            HashMap q = p.qprops;
            if (q != null) {
                // "h" overrides the implicit count directly. "H" is a total, so explicit hydrogen
                // neighbours are subtracted. Example: H3 with one explicit H gives 2.
                Object o = q.get("h");
                if (o != null) {
                    h = ((Integer) o).intValue();
                } else {
                    o = q.get("H");
                    if (o != null) {
                        h = ((Integer) o).intValue() - getExplicitHcount();
                    }
                }
            }
        }
        return h;
    }

    /** Modify the number of implicit hydrogens of this <tt>MolAtom</tt>.
      * @see #getImplicitHcount
      * */
    public void setImplicitHcount(int h) {
        int old = getNonQueryImplicitHcount();
        if (h != old) {
            setNonQueryImplicitHcount(h);
            // A new implicit count invalidates a total-hydrogen query, so "H" is dropped.
            setQProp("H", null);
        }
    }

    public int getNonQueryImplicitHcount() {
        int h = countFlags & HCOUNT_MASK;
        // A hydrogen field with all bits set (7) means the count did not fit and lives in
        // extraProperties. Reading it that way assumes extraProperties exists whenever the
        // sentinel is set.
        return (h != HCOUNT_MASK) ? h >> HCOUNT_OFF : extraProperties.getImplicitHcount();
    }

    public void setNonQueryImplicitHcount(int h) {
        // Negative counts would corrupt neighbouring bitfields after shifting, so they are
        // rejected here.
        if (h < 0) throw new IllegalArgumentException("Illegal value " + h + ""
            + " specified for the number of implicit hydrogens.");
        // Counts 0..6 fit inline. 7 is reserved as the overflow sentinel, so 7 and above take the
        // else branch.
        if (h < HCOUNT_MASK >> HCOUNT_OFF) {
            int f = (countFlags & ~HCOUNT_MASK) | ((h << HCOUNT_OFF) & HCOUNT_MASK);
            if (f != countFlags) {
                countFlags = f;
                ExtraAtomProperties p = extraProperties;
                if (p != null) {
                    // Keeps a stale overflow value in extraProperties in step with the inline
                    // field.
                    p.setNonQueryImplicitHcount(h);
                }
                resetGrinv();
            }
        } else {
            if (getNonQueryImplicitHcount() != h) {
                // Sets the sentinel. The real count, e.g. 9, is stored in the extra properties
                // created by getExtraProperties().
                countFlags |= HCOUNT_MASK;
                ExtraAtomProperties p = getExtraProperties();
                p.setNonQueryImplicitHcount(h);
                resetGrinv();
            }
        }
    }

    /** Access the formal charge. */
    public int getCharge() {
        int c = countFlags & CHARGE_MASK;
        // All three charge bits set (field value 7) is a sentinel, not a charge: the real charge
        // is kept in extraProperties. Otherwise the field holds charge + 3, so a field value of 1
        // reads back as -2.
        return (c != CHARGE_MASK) ? (c >> CHARGE_OFF) - CHARGE0 : extraProperties.getCharge();
    }

    /** Modifies the charge of this <tt>MolAtom</tt>. */
    public void setCharge(int q) {
        // Any explicit charge set marks the charge as fixed, so valenceCheck() keeps it unless it
        // clears the flag itself afterwards.
        flags |= FIX_CHARGE;
        int f = countFlags & ~CHARGE_MASK;
        ExtraAtomProperties p = extraProperties;
        // Only -3..3 fits in the 3-bit field as charge + 3 (0..6). Larger magnitudes set all bits
        // as the overflow sentinel and go to extraProperties, which is created on demand.
        if (q < -3 || q > 3) {
            countFlags |= CHARGE_MASK;
            p = getExtraProperties();
            p.setCharge(q);
        } else {
            // Example: q = -2 gives (3 - 2) << 17 = 0x20000. The mask keeps the field within its 3
            // bits.
            int e = ((CHARGE0 + q) << CHARGE_OFF) & CHARGE_MASK;
            countFlags = f | e;
            if (p != null) {
                p.setCharge(q);
            }
        }
        resetGrinv();
    }

    /** Returns the periodic table column of an element. */
    public static int getColumn(int z) {
        return PeriodicSystem.getColumn(z);
    }

    /** Returns the radical state.
      * @see #getRadicalCount() */
    public int getRadical() {
        return (flags & RAD_MASK) >> RAD_OFF;
    }

    /** Modifies the radical state. */
    public void setRadical(int r) {
        // Excess bits of r are masked off, so only 4 bits are stored.
        r = (r << RAD_OFF) & RAD_MASK;
        flags = (flags & ~RAD_MASK) | r;
        resetGrinv();
    }

    /** Returns the number of unpaired electrons.
      * @see #getRadical() */
    public int getRadicalCount() {
        // Only the low two radical bits give the electron count. Example: RAD3_DOUBLET (7) yields
        // 3.
        return (flags & RAD_COUNT_MASK) >>> RAD_OFF;
    }

    /** Returns the periodic table row of an element. */
    public static int getRow(int z) {
        return PeriodicSystem.getRow(z);
    }

    // ******************** valence property *************************************

    public int[] getValencePropMinMax() {
        int qhcount = getQPropAsInt("H");
        int x = twicesumbonds(false, false) / 2;
        int xh = twicesumbonds(true, false) / 2;
        // With an "H" query the minimum counts those hydrogens. Otherwise it counts explicit
        // hydrogen bonds.
        int min = qhcount >= 0 ? x + qhcount : xh;
        int max = 8;
        return new int[] { min, max };
    }

    public int getValenceProp() {
        ExtraAtomProperties p = extraProperties;
        // valence1 stores value + 1, so 0 means unset and the getter returns -1 for it.
        return (p != null) ? p.valence1 - 1 : -1;
    }

    public void setValenceProp(int v) {
        ExtraAtomProperties p = extraProperties;
        // Negative values never create extraProperties. They only clear an existing value.
        if (p == null && v >= 0) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.valence1 = (short) (v + 1);
        }
    }

	/** Increments the valence property value: -1 -> [minimal value] ->
 	  * ... -> [max value, currently 8] -> -1. */
    public int incValenceProp() {
        int[] minmax = getValencePropMinMax();
        int min = minmax[0];
        int max = minmax[1];
        int val = getValenceProp();
        // Cycle: unset → min → … → max (8) → unset.
        if (val == -1) {
            val = min;
        } else if (val >= max) {
            val = -1;
        } else {
            ++val;
        }
        setValenceProp(val);
        return val;
    }

    public int decValenceProp() {
        int[] minmax = getValencePropMinMax();
        int min = minmax[0];
        int max = minmax[1];
        int val = getValenceProp();
        // Reverse cycle: unset → max → … → min → unset.
        if (val == -1) {
            val = max;
        } else if (val <= min) {
            val = -1;
        } else {
            --val;
        }
        setValenceProp(val);
        return val;
    }

    public int getValence() {
        int v = getValenceProp();
        if (v != -1) {
            return v;
        } else {
            int h = getImplicitHcount();
            int x = twicesumbonds(true, false) / 2;
            return x + h;
        }
    }

    /** Returns the number of hydrogen atoms connected with explicit bonds
      * to this atom.
      * @see #getImplicitHcount */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = nedges - 1; i >= 0; --i) {
            MolAtom a = (MolAtom) edges[i].getOtherNode(this);
            if (a.getAtno() == 1) {
                ++n;
            }
        }
        return n;
    }

    /** Returns whether query properties have been defined for this atom. */
    public boolean hasQProps() {
        return getQProps() != null;
    }

    /** Returns a query property of this atom.
      * @param name property name, e.g. heteroatom-neighbor count (X),
      * total hydrogen-neighbor count (H), degree (D),
      * implicit hydrogen count (h), aromaticity (a)
      * @see #hasQProps */
    public Object getQProp(String name) {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getQProp(name) : null;
    }

    /** Returns a query property of this atom as an integer, -1 if not set.
      * @see #getQProp */
    public int getQPropAsInt(String name) {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getQPropAsInt(name) : -1;
    }

    public int[] getQPropMinMax(String name) {
        int min;
        int max;
        if (name.equals("X")) {
            int maxX = maxAbsOxStateOf(getAtno());
            min = getEdgeCount();
            // Elements without any oxidation state fall back to 4 as the connection limit.
            max = (maxX == 0) ? 4 : maxX;
        } else if (name.equals("H")) {
            int x = twicesumbonds(false, false) / 2;
            int xh = twicesumbonds(true, false) / 2;
            int h = xh - x;
            min = h;
            // With fewer than four total connections the upper bound fills up to four. Otherwise
            // the current hydrogen count is both bounds.
            max = (xh < 4) ? 4 - x : h;
        } else if (name.equals("R")) {
            boolean fHasFurther = true;
            // Both R and r at or below 0xFE, which includes unset, skip ring perception and use
            // MAX_VALUE as "no limit".
            int srs = (getQPropAsInt("R") <= 0xFE && getQPropAsInt("r") <= 0xFE) ? Integer.MAX_VALUE
                : sringsize();
            fHasFurther = (srs == Integer.MAX_VALUE) ? true : false;
            min = (fHasFurther) ? 0 : 1;
            max = 6;
        } else if (name.equals("r")) {
            boolean fHasFurther = true;
            int srs = (getQPropAsInt("R") <= 0xFE && getQPropAsInt("r") <= 0xFE) ? Integer.MAX_VALUE
                : sringsize();
            fHasFurther = (srs == Integer.MAX_VALUE) ? true : false;
            min = 3;
            max = (fHasFurther) ? 30 : srs;
        } else if (name.equals("rb")) {
            min = -2;
            max = 4;
        } else if (name.equals("s")) {
            min = -2;
            max = 6;
        } else if (name.equals("D")) {
            min = 0;
            max = 6;
        } else if (name.equals("h")) {
            min = 0;
            max = 4;
        } else {
            min = 0;
            max = 0xFE;
        }
        return new int[] { min, max };
    }

    private boolean canQPropHaveTrueValue(String name) {
        if (name.equals("R")) {
            int srs = (getQPropAsInt("R") <= 0xFE && getQPropAsInt("r") <= 0xFE) ? Integer.MAX_VALUE
                : sringsize();
            return (srs == Integer.MAX_VALUE);
        } else {
            return false;
        }
    }

    public int incQProp(String name) {
        int[] minmax = getQPropMinMax(name);
        int min = minmax[0];
        int max = minmax[1];
        int val = getQPropAsInt(name);
        if (name.equals("rb")) {
            // "rb" cycles -1 (unset) → min (-2) → 0 → 2 → … → max → -1, skipping 1.
            val = (val == -1) ? min : (val == -2) ? 0
                : (val == 0) ? 2 : (val >= max) ? -1 : val + 1;
        } else {
            if (val == -1) {
                // 0x100 is the valueless "true" state. It is offered only for "R" and only when
                // the ring-size check returns MAX_VALUE.
                val = (canQPropHaveTrueValue(name)) ? 0x100 : min;
            } else if (val == 0x100) {
                // From the true state the cycle continues at min. -2 moves to 0. At or above max
                // it wraps to unset (-1).
                val = min;
            } else if (val == -2) {
                val = 0;
            } else if (val >= max) {
                val = -1;
            } else {
                ++val;
            }
        }
        setQProp(name, val);
        return val;
    }

    public int decQProp(String name) {
        int[] minmax = getQPropMinMax(name);
        int min = minmax[0];
        int max = minmax[1];
        int val = getQPropAsInt(name);
        if (name.equals("rb")) {
            // Mirror of incQProp's "rb" cycle, run backwards: -1 → max … 2 → 0 → -2 → -1.
            val = (val == -1) ? max : (val == 0) ? -2
                : (val == 2) ? 0 : (val <= min) ? -1 : val - 1;
        } else {
            if (val == -1) {
                val = max;
            } else if (val == 0x100) {
                val = -1;
            } else if (val <= min) {
                val = -1;
            } else if (val == 0) {
                // Stepping down from 0 goes to -2 where the range allows it, else to the true
                // state if allowed. Otherwise it stays at 0.
                if (min < -1) {
                    val = -2;
                } else if (canQPropHaveTrueValue(name)) {
                    val = 0x100;
                }
            } else {
                --val;
            }
        }
        setQProp(name, val);
        return val;
    }

    /** Modifies or adds a query property of this atom.
      * @see #getQProp */
    public void setQProp(String name, Object v) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && v != null) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.setQProp(name, v);
        }
        resetGrinv();
    }

    /** Equivalent call: <tt>setQProp(name, new Integer(v))</tt>, removes the property if v is -1. */
    public void setQProp(String name, int v) {
        setQProp(name, (v == -1) ? null : new Integer(v));
    }

    /** Removes all query properties from this atom. */
    public void clearQProps() {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.qprops = null;
            p.querystr = null;
        }
    }

    /** Access the query properties of this atom.
      * @see #getQProp */
    public String[] getQPropNames() {
        HashMap h = getQProps();
        int n = (h != null) ? h.size() : 0;
        String[] arr = new String[n];
        if (n != 0) {
            h.keySet().toArray(arr);
        }
        return arr;
    }

    /** Returns the set of query properties.
      * This method is for internal use only.
      * The returned <tt>Set</tt> belongs to the atom
      * therefore any change will be true for the atom.
      *
      * @return the set of query properties or null if none. */
    public Set getQPropNameSet() {
        HashMap h = getQProps();
        return (h == null || h.size() == 0) ? null : h.keySet();
    }

    /** Returns this <tt>MolAtom's</tt> <tt>HashMap</tt> containing query properties.
      * The returned HashMap is a direct pointer to the actual internal data,
      * therefore is must be handled with great care. */
    private HashMap getQProps() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.qprops : null;
    }

    /** Access the query aromaticity property (a, A, a+A) of this atom. */
    public int getQueryAromaticity() {
        int x = getQPropAsInt("a");
        return (x < 0) ? 0 : (x == 0) ? ALIPHATIC : (x == 1) ? AROMATIC : AROMATIC_OR_ALIPHATIC;
    }

    /** Modify the query aromaticity property (a, A, a+A) of this atom. */
    public void setQueryAromaticity(int x) {
        int y = (x == 0) ? -1 : (x == AROMATIC) ? 1 : (x == ALIPHATIC) ? 0 : 2;
        setQProp("a", y);
    }

    public int incQueryAromaticity() {
        int arom = getQueryAromaticity();
        if (arom == 0) {
            arom = AROMATIC;
        } else if (arom == AROMATIC) {
            arom = ALIPHATIC;
        } else if (arom == ALIPHATIC) {
            arom = AROMATIC_OR_ALIPHATIC;
        } else {
            arom = 0;
        }
        setQueryAromaticity(arom);
        return arom;
    }

    /** Access the R-group identifier of this atom. Returns zero if
        this atom is not an R-group. */
    public int getRgroup() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getRgroup() : 0;
    }

    /** Modify the R-group identifier of this atom.
      * @param r R-group order number (rgroup id), valid range: 0..32767
      * @exception IllegalArgumentException if number out of range
      * @see #getRgroup */
    public void setRgroup(int r) {
        if (r < 0 || r > RGROUP_MAX) {
            throw new IllegalArgumentException("R-group value " + r + ""
                + " is not in range [0, " + RGROUP_MAX + "]");
        }
        ExtraAtomProperties p = extraProperties;
        // An R-group atom gets extra properties even for id 0, so the id is stored explicitly.
        if (p == null && (r != 0 || getAtno() == RGROUP)) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.setRgroup(r);
        }
        resetGrinv();
    }

    /** Access the attachment point of this atom.
      * @return 0 if this is not an attachment point, otherwise its order.
      * @see #setAttach(int) */
    public int getAttach() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getAttach() : 0;
    }

    /** Modify the attachment point order of this atom.
      * @param a 0 := not attachment point, otherwise attachment point order
      * @see #getAttach() */
    public void setAttach(int a) {
        setAttach(a, getAttachParentSgroup());
    }

    /** Set the parent Sgroup to which this point of attachment belongs,
      * then set the point of attachment order for the atom.
      * @param a 0 := not attachment point, otherwise attachment point order
      * @see #setAttach(int)
      * @see #getAttach() */
    public void setAttach(int a, Sgroup sg) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && a != 0) {
            p = getExtraProperties();
        }
        if (p != null) {
            // The parent Sgroup is dropped whenever the attachment is cleared.
            p.attachParentSgroup = (a != 0) ? sg : null;
            p.setAttach(a);
        }
        resetGrinv();
    }

    /** Access the parental Sgroup of this attachment point.
      * @return parent Sgroup or null.
      * @see #setAttach(int) */
    Sgroup getAttachParentSgroup() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.attachParentSgroup : null;
    }

    /** Sums the orders of the bonds leading out of the parent Sgroup
      * of this attachment point. */
    private int getAttachSumBondOrders() {
        int n = 0;
        Sgroup sg = getAttachParentSgroup();
        if (sg != null) {
            for (int i = 0; i < getBondCount(); ++i) {
                MolBond b = getBond(i);
                MolAtom a = b.getOtherAtom(this);
                if (!sg.hasAtom(a)) {
                    int t = b.getType();
                    // Bonds with no order 1..3 count as single when summing outer bonds.
                    n += (t > 0 && t <= 3) ? t : 1;
                }
            }
        }
        return n;
    }

    /** Returns this atom's hybridization state
      * (HS_UNKNOWN, HS_S, HS_SP, HS_SP2 or HS_SP3). */
    public int getHybridizationState() {
        return (flags & HYBRIDIZATION_MASK) >> HYBRIDIZATION_OFF;
    }

    /** Modifies this atom's hybridization state. */
    public void setHybridizationState(int h) {
        h = (h << HYBRIDIZATION_OFF) & HYBRIDIZATION_MASK;
        flags = (flags & ~HYBRIDIZATION_MASK) | h;
    }

    /** Access the optional atom-atom mapping number of this <tt>MolAtom</tt>.
      * @return a non-negative mapping integer
      * @see #setAtomMap(int) */
    public int getAtomMap() {
        return (flags & AAMAP_MASK) >> AAMAP_OFF;
    }

    /** Modifies the atom-atom mapping number of this <tt>MolAtom</tt>.
      *
      * @param map a non-negative mapping number, valid range: 0..1023
      * @exception IllegalArgumentException if number out of range
      * @see #getAtomMap
      */
    public void setAtomMap(int map) {
        if (map < 0 || map > AAMAP_MAX) {
            throw new IllegalArgumentException("atom-atom mapping number " + map + ""
                + " is not in range [0, " + AAMAP_MAX + "]");
        }
        // & binds tighter than |, so the old field is cleared and the masked new value ORed in.
        flags = flags & ~AAMAP_MASK | (map << AAMAP_OFF) & AAMAP_MASK;
        resetGrinv();
    }

    /** Access the atom set sequence number of this atom.
      * @return the ordinal in the atom set if any, 0 if none
      * @see #setSetSeq(int) */
    public int getSetSeq() {
        return atomSetFlags & SETSEQ_MAX;
    }

    /** Assign an ordinal number to the atom in the atom set.
      * If an atom is not present in an atom set, the ordinal is zero.
      * @param id the ordinal in the atom set, 1..SETSEQ_MAX
      * @see #getSetSeq() */
    public void setSetSeq(int id) {
        // The set ordinal sits in the low 6 bits of atomSetFlags. Larger ids are truncated by the
        // mask.
        atomSetFlags = (atomSetFlags & ~SETSEQ_MAX) | (id & SETSEQ_MAX);
    }

    /** Sets the ordinal number of this atom in the set of atoms
      * having an extra label.
      *
      * @param id the ordinal in the atom set, 1..63
      * @see #getExtraLabelSetSeq() */
    public void setExtraLabelSetSeq(int id) {
        atomSetFlags = (atomSetFlags & ~EXTRALABELSEQ_MASK) |
            ((id << EXTRALABELSEQ_OFFSET) & EXTRALABELSEQ_MASK);
    }

    /** Returns the extra label ordinal number in the atom set;
      * the set of atoms which has an extra label.
      *
      * @return the ordinal in the atom set, 0 if none
      * @see #setExtraLabelSetSeq(int) */
    public int getExtraLabelSetSeq() {
        return (atomSetFlags & EXTRALABELSEQ_MASK) >> EXTRALABELSEQ_OFFSET;
    }

    /** Returns the residue type id of a standard residue symbol
      * (case insensitive), 0 if unknown.
      * @see #residueSymbolOf(int) */
    public static int residueTypeOf(String name) {
        Object i = RESIDUE_HASH.get(name.toUpperCase());
        return (i != null) ? ((Integer) i).intValue() : 0;
    }

    /** Returns the standard symbol of a residue type id.
      * @see #residueTypeOf(String)
      * @see #symbolOf(int) */
    public static String residueSymbolOf(int id) {
        return (id < STANDARD_RESIDUES.length) ? STANDARD_RESIDUES[id] : null;
    }

    /** Returns the residue type id of this atom.
      * @see #residueSymbolOf(int)
      * @see #residueTypeOf(String) */
    public int getResidueType() {
        return (atomSetFlags & RESTYPE_MASK) >> RESTYPE_OFF;
    }

    /** Modifies the residue type ordinal of this atom.
      * @see #getResidueType() */
    public void setResidueType(int t) {
        atomSetFlags = (atomSetFlags & ~RESTYPE_MASK) | ((t << RESTYPE_OFF) & RESTYPE_MASK);
    }

    /** Get the sequence number of the residue where this atom belongs to.
      * If zero, then this atom belongs to no residue.
      * @see #setResidueSeq(int) */
    public int getResidueSeq() {
        return (atomSetFlags & RESSEQ_MASK) >> RESSEQ_OFF;
    }

    /** Set the sequence number of the residue where this atom belongs to.
      * If zero, then this atom belongs to no residue. Legal integers
      * are non-negative (0..8191).
      * @param n residue sequence, 0..8191
      * @see #getResidueSeq() */
    public void setResidueSeq(int n) {
        atomSetFlags = (atomSetFlags & ~RESSEQ_MASK) | ((n << RESSEQ_OFF) & RESSEQ_MASK);
    }

    /** Get the atom identifier (id) of this atom within its residue.
      * @see #setResidueAtomId(int) */
    public int getResidueAtomId() {
        return (countFlags & RESATOM_ID_MASK) >> RESATOM_ID_OFF;
    }

    /** Set the atom identifier of this atom within its residue.
      * @see #getResidueAtomId() */
    public void setResidueAtomId(int id) {
        int f = (id << RESATOM_ID_OFF) & RESATOM_ID_MASK;
        countFlags = (countFlags & ~RESATOM_ID_MASK) | f;
    }

    /** Access the minimum repetition value of this atom. */
    public int getMinRepetitions() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getMinRepetitions() : 1;
    }

    /** Modify the minimum repetition value of this atom.
      * @see #getMinRepetitions() */
    public void setMinRepetitions(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setMinRepetitions(r);
        } else if (r != 1) {
            p = getExtraProperties();
            p.setMinRepetitions(r);
        }
    }

    /** Access the maximum repetition value of this atom. */
    public int getMaxRepetitions() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getMaxRepetitions() : 1;
    }

    /** Modify the maximum repetition value of this atom.
      * @see #getMaxRepetitions() */
    public void setMaxRepetitions(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setMaxRepetitions(r);
        }
        else if (r != 1) {
            p = getExtraProperties();
            p.setMaxRepetitions(r);
        }
    }

    /** Access the index of an outer bond of this link node, -1 if none. */
    public int getLinkNodeOuterAtom(int idx) {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getLinkNodeOuterBondIdx(idx) : -1;
    }

    /** Define the index of an outer bond of this link node.
      * @see #getLinkNodeOuterAtom(int) */
    public void setLinkNodeOuterAtom(int idx, int outer) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setLinkNodeOuterBondIdx(idx, outer);
        } else if (outer != -1) {
            p = getExtraProperties();
            p.setLinkNodeOuterBondIdx(idx, outer);
        }
    }

    /** Returns whether this atom is a link node. */
    public boolean isLinkNode() {
        return ((getMaxRepetitions() != 1) && (getLinkNodeOuterAtom(0) != -1
            || getLinkNodeOuterAtom(1) != -1));
    }

    /** Is multi-center arrow end. */
    public final boolean isArrowEnd() {
        // Any flag other than selection, for example parity or mapping, disqualifies the atom. An
        // isolated atom is never an arrow end.
        int f = flags & ~SELECTED;
        if (f != 0) {
            return false;
        }
        for (int i = 0; i < nedges; i++) {
            MolBond b = (MolBond) edges[i];
            if (!b.isArrow()) {
                return false;
            }
        }
        return nedges > 0;
    }

    // auxiliary routines for labelling atoms:

    private double getBondPhi(int i, CTransform3D t) {
        DPoint3 p0 = getLocation();
        t.transform(p0);
        MolBond b = (MolBond) edges[i];
        DPoint3 p = new DPoint3();
        b.getOtherAtom(this).getLocation(p);
        t.transform(p);
        return p0.angle2D(p.x, p.y);
    }

    /** Weighted normed sum of directions of all connected atoms. */
    public void bondweights(double[] w, CTransform3D t) {
        bondweights0(w, t, true);
    }

    private void bondweights0(double[] w, CTransform3D t, boolean explh) {
        // The divisor n makes the sum an average. It excludes explicit hydrogens when they are
        // skipped below.
        int n = (explh) ? nedges : nedges - getExplicitHcount();
        w[0] = w[1] = w[2] = 0;
        DPoint3 p0 = getLocation();
        t.transform(p0);
        DPoint3 p = new DPoint3();
        for (int i = 0; i < nedges;i++) {
            MolBond b = (MolBond) edges[i];
            MolAtom a1 = b.getOtherAtom(this);
            if (a1.getAtno() != 1 || explh) {
                a1.getLocation(p);
                t.transform(p);
                // Bond length normalises each direction to a unit vector. A zero-length bond would
                // divide by zero.
                double r = (n * b.getLength());
                w[0] += (p.x - p0.x) / r;
                w[1] += (p.y - p0.y) / r;
                w[2] += (p.z - p0.z) / r;
            }
        }
    }

    // ---------------------------- Protected stuff -----------------------------

    private ExtraAtomProperties getExtraProperties() {
        ExtraAtomProperties p = extraProperties;
        if (p == null) {
            extraProperties = p = new ExtraAtomProperties();
        }
        return p;
    }

    /** Appends a label character and a query property integer (if defined)
      * to a string buffer.  @returns true if any property is appended */
    private static boolean appendQProp(StringBuffer s, char c, int x) {
        if (x != -1) {
            s.append(c);
            // Special encodings: 0x100 writes only the label, 0xFF '-', 0x101 '+', -2 '*'. Other
            // negative values write only the label.
            if (x == 0x100)       { } // special value: only the label is written
            else if (x == 0xFF)   s.append('-');
            else if (x == 0x101)  s.append('+');
            else if (x >= 0)      s.append(String.valueOf(x));
            else if (x == -2)     s.append('*');
            return true;
        } else {
            return false;
        }
    }

    /** Appends a label string and a query property integer (if defined)
      * to a string buffer.  @returns true if any property is appended */
    private static boolean appendQProp(StringBuffer s, String ss, int x) {
        // This overload treats every negative value, including -2, as unset.
        if (x >= 0) {
            s.append(ss);
            if (x == 0x100) {
            } // special value: only the label is written
            else {
                s.append((x == 0x101) ? "+" : (x == 0xFF) ? "-" : String.valueOf(x));
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean appendQProp(StringBuffer qlbuf, String queryProp) {
        int v = getQPropAsInt(queryProp);
        if (v != -1) {
			qlbuf.append(queryProp);
            // "u" is written as a bare label. Other properties print -2 as '*' and the rest
            // numerically.
            if (queryProp.equals("u")) { // unsaturation query property has no value
            } else {
                qlbuf.append(((v == -2) ? "*" : String.valueOf(v)));
            }
            return true;
        } else {
            return false;
        }
    }

    private static void appendQueryAromaticity(StringBuffer s, int arom) {
        if (arom == ALIPHATIC) {
            s.append("A");
        } else if (arom == AROMATIC) {
            s.append("a");
        } else if (arom == AROMATIC_OR_ALIPHATIC) {
            s.append("A,a");
        }
    }

    /** Retrieves the atom label. Mostly for depiction classes.
      *
      * @param opts SYM_* options
      * @param aflags atom flags to use, -1 for the flags of this atom
      * @param lcenter results of the letter centering, index-length pairs of
      *        characters to be centered (element symbol etc.). Not used
      *        if null pointer is supplied.
      * @param preTransform pre-transform
      */
    public String getAtomSymbol(int opts, int aflags, int[] lcenter, CTransform3D preTransform) {
        // Aliases replace the whole label except in bracket syntax and for pseudo atoms, which
        // show them via getSymbol().
        if ((opts & SYM_SQBRACKETS) == 0
            && getAtno() != PSEUDO && getAliasstr() != null) {
            String s = getAliasstr();
            if (!s.equals("")) {
                return SimpleTeX.convertShort2TeX(s, 0);
            }
        }

        StringBuffer sbuf = new StringBuffer();
        int f = countFlags;
        int atno = f & ATNO_MASK;
        if (lcenter != null) {
            lcenter[0] = -1;
        }
        boolean arom = false;
        // In bracket SMILES, outside the atom block, an aromatic bond makes the element print
        // lower case.
        if ((opts & SYM_SQBRACKETS) != 0 && ((opts & SYM_MOLEX) == 0)) {
            for (int i = nedges - 1; i >= 0; --i) {
                MolBond b = (MolBond) edges[i];
                if (b.getType() == MolBond.AROMATIC) {
                    arom = true;
                    break;
                }
            }
        }
        if (aflags == -1) {
            aflags = flags;
        }
        ExtraAtomProperties xprops = extraProperties;

        if ((opts & SYM_SQBRACKETS) != 0) {
            toStringSqBrackets(sbuf, opts, aflags, lcenter, arom);
            return sbuf.toString();
        }

        toStringNormal(sbuf, opts, aflags, lcenter, arom, preTransform);
        return sbuf.toString();
    }

    /** Appends the implicit hydrogen label. */
    private void appendImplH(StringBuffer sbuf, int h) {
        sbuf.append('H');
        if (h > 1) {
            sbuf.append("_{");
            sbuf.append(h);
            sbuf.append('}');
        }
    }

    /** For displaying atom property values in atom tables etc. */
    public String getQueryLabel() {
        String querystr = getQuerystr();
        if (querystr == null) {
            querystr = "";
        }

        int f = countFlags;
        int atno = f & ATNO_MASK;
        if (isQuery() && atno != RGROUP || getValenceProp() >= 0) {
            StringBuffer qlbuf = new StringBuffer();
            // The same 0x7F fold makes both LIST and NOTLIST count as a list here.
            boolean islist = (atno & 0x7F) == LIST;
            boolean empty = (atno == EMPTY);
            if (islist) {
                boolean notlist = (atno == NOTLIST);
                int[] a = getList();
                if (notlist) {
                    qlbuf.append('!');
                }
                qlbuf.append('[');
                if (a != null) {
                    for (int j = 0; j < a.length; ++j) {
                        String s = symbolOf(a[j]);
                        qlbuf.append(s);
                        if (j != a.length - 1) {
                            qlbuf.append(',');
                        }
                    }
                }
                qlbuf.append(']');
            }
            if (qlbuf.length() > 0) {
                qlbuf.append(",");
            }
            qlbuf.append("(");
            boolean ihaw;
            if (!empty) {
                ihaw = addChiSyms(qlbuf, getEdgeCount(), flags, getAtno());
                int qhcount = getQPropAsInt("H");
                int v = getValenceProp();
                boolean app = false;
                if (qhcount != -1 && !ihaw) {
                    app |= appendQProp(qlbuf, 'H', qhcount);
                }

                if (app) qlbuf.append(',');
                if (appendQProp(qlbuf, 'h', getQPropAsInt("h"))) qlbuf.append(',');
                if (appendQProp(qlbuf, 'v', v)) qlbuf.append(',');
                if (appendQProp(qlbuf, 'X', getQPropAsInt("X"))) qlbuf.append(',');
                if (appendQProp(qlbuf, 'D', getQPropAsInt("D"))) qlbuf.append(',');
                if (appendQProp(qlbuf, 'R', getQPropAsInt("R"))) qlbuf.append(',');
                if (appendQProp(qlbuf, 'r', getQPropAsInt("r"))) qlbuf.append(',');
                if (appendQProp(qlbuf, "rb")) qlbuf.append(',');
                if (appendQProp(qlbuf, "s")) qlbuf.append(',');
                if (appendQProp(qlbuf, "u")) qlbuf.append(',');
                int arom = getQueryAromaticity();
                if (arom != 0) {
                    appendQueryAromaticity(qlbuf, arom);
                    qlbuf.append(",");
                }
            }
            int length = qlbuf.length();
            String qls = qlbuf.toString();
            // Trims the construction: a lone "(" becomes empty, a trailing ",(" is removed, and a
            // final ',' is replaced by ')'.
            if (length == 1) {
                qls = "";
            } else if (qls.substring(length - 2, length).equals(",(")) {
                qls = qls.substring(0, length - 2);
            } else if (qls.charAt(length - 1) == ',') {
                qls = qls.substring(0, length - 1) + ")";
            }

            // The query string follows the property list, separated by a comma only when both are
            // non-trivial.
            return qls + (qls.length() > 1 && querystr.length() > 1 ? "," : "") + querystr;
        } else {
            return querystr;
        }
    }

    private void toStringSqBrackets(StringBuffer sbuf, int opts, int flags, int[] lcenter, boolean arom) {
        sbuf.append('[');
        boolean ihaw;
        int f = countFlags;
        int atno = f & ATNO_MASK;
        boolean islist = (atno & 0x7F) == LIST;
        boolean notlist = (atno == NOTLIST);
        String querystr = getQuerystr();
        boolean hasQueryStr = querystr != null;
        int qArom = getQueryAromaticity();
        boolean atomWritten = false;
        boolean propWritten = false;
        ExtraAtomProperties xprops = extraProperties;
        int massno = (f & MASSNO_MASK) >> MASSNO_OFF;
        if (massno != 0 && ((opts & SYM_MOLEX) == 0)) {
            sbuf.append(massno);
        }
        boolean empty = atno == EMPTY; // [*]
        int[] alist = getList();
        if (islist && alist != null) { // list
            for (int j = 0; j < alist.length; ++j) {
                int atn = alist[j];
                if (notlist) {
                    sbuf.append('!');
                }
                String s = null;
                s = symbolOf(atn);
                if (qArom == AROMATIC && !notlist) {
                    s = s.toLowerCase();
                } else if (qArom == AROMATIC_OR_ALIPHATIC || notlist) {
                    // Halogens keep their symbol. Other elements switch to "#n" when aromaticity
                    // is "any" or in a negated list.
                    if (atn != 9 && atn != 17 && atn != 35 && atn != 53 && atn != 85) {
                        s = '#' + String.valueOf(atn);
                    } // [#x] instead of [x]
                }
                if ((opts & SYM_SMARTS) != 0 && (s.equals("H") || s.equals("h"))) {
                    if (notlist) {
                        s = "#1";
                    } else if (s.equals("H")) {
                        s = "#1A";
                    } else if (s.equals("h")) {
                        s = "#1a";
                    }
                }
                if (lcenter != null) {
                    lcenter[0] = sbuf.length();
                    lcenter[1] = s.length();
                }
                sbuf.append(s);
                if (j != alist.length - 1 && !notlist) {
                    sbuf.append(',');
                }
            }
            atomWritten = true;
        } else if (islist && alist == null) {
            sbuf.append("*");
            atomWritten = true;
        } else if (empty && (flags & 0x70) == 0) {
            // empty atom without parity: no symbol
        } else {
            String s;
            switch (atno) {
            case ANY:
            case PSEUDO:
                s = "";
                if (hasQueryStr && qArom != ALIPHATIC && qArom != AROMATIC) {
                } else { //  *
                    if ((qArom != ALIPHATIC && qArom != AROMATIC) || ((opts & SYM_MOLEX) != 0)) {
                        s = "*";
                        atomWritten = true;
                    }
                    if (qArom == ALIPHATIC) {
                        s = "A";
                        atomWritten = true;
                    } else if (qArom == AROMATIC) {
                        s = "a";
                        atomWritten = true;
                    }
                }
                break;
            case HETERO: // Q
                s = "!#1!#6";
                atomWritten = true;
                break;
            case RGROUP: // R#
                int rgid = getRgroup();
                s = "R" + rgid;
                atomWritten = true;
                break;
            default:
                s = symbolOf(atno);
                if ((qArom == AROMATIC || arom)) {
                    s = s.toLowerCase();
                } else if (qArom == AROMATIC_OR_ALIPHATIC
                    || (qArom > 0 && (opts & SYM_SMARTS) == 0)) {
                    if (atno != 9 && atno != 17 && atno != 35 && atno != 53 && atno != 85) {
                        s = '#' + String.valueOf(atno);
                    } // [#x] instead of [x]
                }
                if ((opts & SYM_SMARTS) != 0) {
                    // In SMARTS a hydrogen with extra properties is written "#1A". Otherwise it
                    // would be read as a hydrogen-count primitive.
                    if (s.equals("H") && (xprops != null && xprops.isQuery() || xprops != null)) {
                        s = "#1A";
                    } else if (s.equals("h")) {
                        s = "#1a";
                    }
                }
                atomWritten = true;
            }
            if (lcenter != null) {
                lcenter[0] = sbuf.length();
                lcenter[1] = s.length();
            }
            sbuf.append(s);
        }

        ihaw = addChiSyms(sbuf, getEdgeCount(), flags, getAtno());
        int charge = getCharge();
        int hcount = getNonQueryImplicitHcount();
        int qhcount = getQPropAsInt("H");
        if (atomWritten && xprops != null && !empty) {
            if ((opts & (SYM_SMARTS | SYM_MOLEX)) == 0) {
            } else if (getValenceProp() != -1 || xprops.isQuery()) {
                // A ';' separates the atom from later primitives so that they combine with
                // low-precedence AND.
                if ((islist || notlist || atno == HETERO) && (hcount > 0 || charge != 0) || hasSMARTSPropsExcluding("Ha")) {
                    sbuf.append(';');
                } else if (qhcount != -1 && (islist || notlist || atno == HETERO)) {
                    sbuf.append(';');
                }
            }
        }
        if (qhcount != -1) {
            if (!ihaw) {
                propWritten |= appendQProp(sbuf, 'H', qhcount);
            }
        } else {
            if (hcount > 0 && (opts & (SYM_SMARTS | SYM_MOLEX)) == 0) {
                if (!ihaw) {
                    sbuf.append('H');
                }
                if (hcount > 1) {
                    sbuf.append(hcount);
                }
            }
        }
        propWritten |= appendQProp(sbuf, 'h', getQPropAsInt("h"));

        if ((opts & (SYM_SMARTS | SYM_MOLEX)) != 0) {
            propWritten |= appendQProp(sbuf, 'v', getValenceProp());
        }
        propWritten |= appendQProp(sbuf, 'X', getQPropAsInt("X"));
        propWritten |= appendQProp(sbuf, 'D', getQPropAsInt("D"));
        propWritten |= appendQProp(sbuf, 'R', getQPropAsInt("R"));
        propWritten |= appendQProp(sbuf, 'r', getQPropAsInt("r"));
        if (((opts & SYM_MOLEX) != 0) || notlist || atno == HETERO) {
            if (qArom != 0) {
                sbuf.append(";");
                appendQueryAromaticity(sbuf, qArom);
            }
        }
        if (charge != 0) {
            if (charge > 0) {
                sbuf.append('+');
            }
            if (charge == 2) {
                sbuf.append('+');
            } else if (charge == -2) {
                sbuf.append("--");
            } else if (charge == -1) {
                sbuf.append('-');
            } else if (charge != 1) {
                sbuf.append(charge);
            }
            propWritten = true;
        }
        if (hasQueryStr) {
            if (propWritten || atomWritten) {
                sbuf.append(";");
            }
            // The stored query string keeps its brackets. The outer pair is stripped before
            // merging into this bracket.
            sbuf.append(querystr.substring(1,querystr.length() - 1));
        }

        int aamap = (flags & AAMAP_MASK) >> AAMAP_OFF;
        if (aamap != 0) {
            sbuf.append(':');
            sbuf.append(String.valueOf(aamap));
        }
        sbuf.append(']');
    }

    private void toStringNormal(StringBuffer sbuf, int opts, int flags, int[] lcenter, boolean arom, CTransform3D preTransform) {
        int atno = countFlags & ATNO_MASK;
        int aamap = (flags & AAMAP_MASK) >> AAMAP_OFF;
        int a = atno;
        int f = countFlags;
        int massno = (f & MASSNO_MASK) >> MASSNO_OFF;
        String isotope = "";
        if (massno != 0 && !isSpecIsotopeSymbolUsed()) {
            isotope = "^{" + massno + "}";
        }
        // Query atoms never show hydrogens in the label.
        boolean hydrit = (opts & (SYM_IMPLH | SYM_EXPLH)) != 0 && !isQuery(); // query atoms do not display implicit hydrogens
        String sa;
        if (atno == ANY) {
            sa = "A";
        } else if (atno == RGROUP) {
            int rgid = getRgroup();
            sa = (rgid != 0) ? "R" + rgid : "R";
        } else if (atno == PSEUDO) {
            sa = getSymbol();
            if (sa == null) sa = "";
        } else {
            sa = getSymbol();
        }

        // query properties of empty atoms
        if (a == 0) {
            appendQProp(sbuf, 'v', getValenceProp());
            appendQProp(sbuf, 'X', getQPropAsInt("X"));
            appendQProp(sbuf, 'D', getQPropAsInt("D"));
            appendQProp(sbuf, 'R', getQPropAsInt("R"));
            appendQProp(sbuf, 'r', getQPropAsInt("r"));
            appendQProp(sbuf, 'H', getQPropAsInt("H"));
            appendQProp(sbuf, 'h', getQPropAsInt("h"));
            appendQProp(sbuf, "u");
            appendQProp(sbuf, "rb", getQPropAsInt("rb"));
            appendQProp(sbuf, 's', getQPropAsInt("s"));
            int arom_ = getQueryAromaticity();
            if (arom_ != 0) {
                appendQueryAromaticity(sbuf, arom_);
            }
        }

        // SYM_NEUTRAL hides the charge in the label only. The atom keeps it.
        int charge = ((opts & SYM_NEUTRAL) != 0) ? 0 : getCharge();
        int hcount = getNonQueryImplicitHcount();
        int h = hcount;

        boolean explhvis = true;
        if ((opts & SYM_EXPLH) != 0) {
            h += getExplicitHcount();
            explhvis = false;
        }
        int hdir = getPreferredLabelDir0(preTransform, h, explhvis); // 0,1,2,3

        // A charge next to stacked hydrogens above would collide, so multi-H labels move below.
        if (hdir == 2 && charge != 0 && hcount > 1) {
            hdir = 3;
        }

        if (a != 0) {
            if (hdir != 1) {
                if (hydrit && h != 0 && hdir == 2) { // H above
                    sbuf.append('\t');
                    appendImplH(sbuf, h);
                    sbuf.append('\n');
                }
                sbuf.append(isotope);
                if (lcenter != null) {
                    lcenter[0] = sbuf.length();
                    lcenter[1] = sa.length();
                }
                sbuf.append(sa);
                if (hydrit && h != 0 && hdir == 0) { // H to the right
                    appendImplH(sbuf, h);
                }
                if (charge != 0) {
                    appendCharge(sbuf, charge);
                }
                if (hydrit && h != 0 && hdir == 3) { // H below
                    sbuf.append('\n');
                    sbuf.append('\t');
                    appendImplH(sbuf, h);
                }
            } else { // H to the left
                if (charge != 0) {
                    appendCharge(sbuf, charge);
                }
                if (hydrit && h != 0) {
                    appendImplH(sbuf, h);
                }
                sbuf.append(isotope);
                if (lcenter != null) {
                    lcenter[0] = sbuf.length();
                    lcenter[1] = sa.length();
                }
                sbuf.append(sa);
            }
        } else {
            if (charge != 0) {
                appendCharge(sbuf, charge);
            }
        }

        // vertical hydrogen placement: 1 := above, -1 := below, 0 := none
        if (lcenter != null) {
            // Tells the caller whether hydrogens were placed on a separate line above or below the
            // symbol.
            lcenter[2] = (!hydrit || h == 0 || (hdir != 2 && hdir != 3)) ? 0 : (hdir == 2) ? 1 : -1;
        }

    }

    // auxiliary method for getPreferredLabelDir
    private boolean hasNorthSouthEdge(CTransform3D t, boolean north, boolean explh) {
        // Only the first n edges are scanned. A neighbour counts as vertical when its horizontal
        // component is under 0.125 of the bond length.
        int n = (explh) ? nedges : nedges - getExplicitHcount();
        int sign = (north) ? 1 : -1;
        double dx = 0;
        double dy = 0;
        DPoint3 p0 = getLocation();
        t.transform(p0);
        DPoint3 p = new DPoint3();
        for (int i = 0; i < n;i++) {
            MolBond b = (MolBond) edges[i];
            MolAtom a1 = b.getOtherAtom(this);
            if (a1.getAtno()!=0 || explh) {
                a1.getLocation(p);
                t.transform(p);
                double r = b.getLength();
                dx = (p.x - p0.x) / r;
                dy = (p.y - p0.y) / r;
                if (Math.abs(dx) < .125 && sign*dy > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPreferredLabelDir(CTransform3D pretr, int h) {
        return getPreferredLabelDir0(pretr, h, true);
    }

    private int getPreferredLabelDir0(CTransform3D pretr, int h, boolean explh) {

        // Isolated atoms with hydrogens put H on the left for halogens, and for chalcogens with
        // more than one H.
        if (h > 0 && nedges == 0) {
            int a = getAtno();
            return (a == 9 || a == 17 || a == 35 || a == 53
                || (a == 8 || a == 16 || a == 34 || a == 52 || a == 84) && h > 1) ? 1 : 0;
        }

        // 0 := right, 1 := left, 2 := above, 3 := below
        int hdir=0;
        if (nedges != 0) {

            double[] bwght = new double[3];
            if (pretr != null) bondweights0(bwght, pretr, explh);
            double x=bwght[0];
            double y=bwght[1];

            // The label goes opposite to the bonds. Weight pointing right (> 0.125) puts the
            // hydrogens on the left.
            if (x > .125) {
                hdir = 1;
            }
            if (Math.abs(x)<Math.abs(y)) {
                if (nedges > 1) {
                    if (y<-.125) {
                        // Above or below is used only with three or more bonds and no bond already
                        // occupying that side.
                        if (nedges > 2 && !hasNorthSouthEdge(pretr, true, explh)) {
                            hdir=2;
                        }
                    } else if (y>.125) {
                        if (nedges > 2 && !hasNorthSouthEdge(pretr, false, explh)) {
                            hdir=3;
                        }
                    }
                }
                // A single bond that is mostly vertical with no hydrogens flips the label to the
                // opposite side.
                if (h == 0 && nedges == 1) {
                    hdir = (y > 0) ? 3 : 2;
                }
            }
        }
        if (hdir == 0) {
            if (nedges == 2) {
                double f1 = getBondPhi(0, pretr); // [-180, +180]
                double f2 = getBondPhi(1, pretr);
                if (f1 > f2) {
                    double t = f1;
                    f1 = f2;
                    f2 = t;
                }
                double fA = 3 * Math.PI / 4;
                double fB = Math.PI / 4;
                // Two bonds, one pointing left and one roughly right: the label goes above or
                // below, depending on which side the angular gap spans.
                if (f1 < -fA && f2 < fB && f2 > -fB) {
                    hdir = (f2 - f1 > Math.PI) ? 3 : 2;
                } else if ((f1 > -fB) && (f1 < fB) && (f2 > fA)) {
                    hdir=(f2 - f1 > Math.PI) ? 2 : 3;
                }
            }
        }
        return hdir;
    }

    /** Appends the charge as a superscript ^{...}. */
    private static void appendCharge(StringBuffer sbuf, int charge) {
        boolean pos = charge > 0;
        // A single negative charge uses the typographic minus. Larger charges use '-', e.g. -2
        // gives "^{2-}".
        char sign = (pos) ? '+' : (charge == -1) ? NEGATIVE_CHARGE_CHAR : '-';
        int abscharge = (pos) ? charge : -charge;

        sbuf.append("^{");
        if (abscharge <= 1) {
            sbuf.append(sign);
        } else {
            sbuf.append(abscharge);
            sbuf.append(sign);
        }
        sbuf.append('}');
    }

    /** Returns <tt>true</tt> if this is a query atom: a list, a not list,
      * an any atom, a heteroatom, an R-group or some query properties set.  */
    public final boolean isQuery() {
        int a = countFlags & ATNO_MASK;
        ExtraAtomProperties p = extraProperties;
        // 112..114 covers ANY, HETERO and 114. LIST and NOTLIST both match through the 0x7F fold.
        return p != null && p.isQuery() || a >= 112 && a <= 114 || (a & 0x7F) == LIST || a == RGROUP;
    }

    /** Returns <tt>true</tt> if this is an empty query atom.
      * @see Molecule#isQPropMol() */
    public boolean isQProp() {
        if (isQuery()) {
            int f = countFlags;
            int atno = f & ATNO_MASK;
            return (atno == EMPTY);
        } else {
            return false;
        }
    }

	/** Returns <tt>true</tt> if this hydrogen can be made implicit.
      *
	  * @param f bitset of hydrogen count codes (LONELY_H, ISOTOPE_H etc.) */
    public boolean isImplicitizableH(int f) {
        if (getAtno() == 1) {
            int nb = getEdgeCount();
            // A hydrogen bonded only to another hydrogen stays explicit unless HCONNECTED_H is
            // given.
            if (nb == 1 && ((f & HCONNECTED_H) == 0) &&
                ((MolAtom) getLigand(0)).getAtno() == 1) {
                return false;
            }
            // Each special feature (isolation, isotope, charge, radical, mapping, wedge) blocks
            // implicitization unless its code bit is set in f.
            return (nb == 1 || (nb == 0 && (f & LONELY_H) != 0)) &&
                ((getMassno() == 0 || (f & ISOTOPE_H) != 0)) &&
                ((getCharge() == 0 || (f & CHARGED_H) != 0)) &&
                ((getRadical() == 0 || (f & RADICAL_H) != 0)) &&
                ((getAtomMap() == 0 || (f & MAPPED_H) != 0)) &&
                ((!hasWedgedBond() || (f & WEDGED_H) != 0));
        } else {
            return false;
        }
    }

    /** Returns <tt>true</tt> if this is a pseudo atom. */
    public boolean isPseudo() {
        return getAtno() == PSEUDO;
    }

    /** See if this atom has one or more bonds with bold or hashed lines. */
    public final boolean hasWedgedBond() {
        for (int i = 0; i < nedges; i++) {
            MolBond b = (MolBond) edges[i];
            if (b.getStereo1(this) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Indicates that one or more bonds around this atom are aromatic. */
    public final boolean hasAromaticBond() {
        for (int i = 0; i < nedges; i++) {
            MolBond b = (MolBond) edges[i];
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasQueryBonds() {
        for (int i = 0; i < nedges;i++) {
            MolBond b = (MolBond) edges[i];
            int t = b.getType();
            // Bond types outside 1..4 are query bonds.
            if (t < 1 || t > 4) {
                return true;
            }
        }
        return false;
    }

    /** Checks if this atom has query properties which can only be written/matched
      * using the SMARTS language.
      * @see Molecule#isQPropMol()
      * @see MolAtom#isQuery() */
    public final boolean hasSMARTSProps() {
        return hasSMARTSPropsExcluding("");
    }

    // exclude is a collection of property letters
    public final boolean hasSMARTSPropsExcluding(String exclude) {
        if (getValenceProp() >= 0 && exclude.indexOf("v") < 0) {
            return true;
        }
        // "v" is checked separately through getValenceProp(). Excluded letters in `exclude` are
        // skipped.
        String list = "HXDRrah";
        for (int i = 0; i < list.length(); ++i) {
            String key = list.substring(i, i + 1);
            if (getQProp(key) != null && exclude.indexOf(key) < 0) {
                return true;
            }
        }
        return false;
    }

    /** Sets the atom properties from its SMARTS representation.
      * Missing square brackets are added.
      * @see MolAtom#setQuerystr(String) */
    public void setSMARTS(String s) throws SecurityException {
        if (s != null) {
            s = s.trim();
            if (!s.startsWith("[")) {
                s = "[" + s;
            }
            if (!s.endsWith("]")) {
                s = s + "]";
            }

            try {
                CallbackIface ci = (CallbackIface) MarvinModule.load("SmilesImport", null);
                MolAtom a = (MolAtom) ci.callback("readSmartsAtom", s);
                if (a != null) {
                    ExtraAtomProperties oldExtraProperties = extraProperties;
                    set(a);
                    if (extraProperties != oldExtraProperties) {
                        extraProperties.merge(oldExtraProperties);
                    }
                    return;
                }
            } catch (SecurityException sex) {
                // Security exceptions propagate. Any other load or parse failure falls through and
                // stores the raw string.
                throw sex;
            } catch (Exception ex) {
                System.err.println("Cannot load SmilesImport module\n");
            }
        }
        // otherwise stored as query string
        setQuerystr(s);
    }

    /** Access the query string.
      * @see MolAtom#setSMARTS(String)
      * @see MolAtom#isQuery() */
    public String getQuerystr() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.querystr : null;
    }

    /** Defines the whole atom query properties using SMARTS.
      * Same as <tt>setQuerystr(String, int)</tt> with <tt>SMARTS_H_MARVIN_COMP_MODE</tt>.
      * @see MolAtom#setSMARTS(String) */
    public void setQuerystr(String s) {
        setQuerystr(s, SMARTS_H_MARVIN_COMP_MODE);
    }

    /** Defines the whole atom query properties using SMARTS.
      * @param options <tt>SMARTS_H_DAYLIGHT_COMP_MODE</tt> or <tt>SMARTS_H_MARVIN_COMP_MODE</tt>
      * @see MolAtom#setSMARTS(String)
      * @see MolAtom#isQuery() */
    public void setQuerystr(String s, int options) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && s != null) {
            p = getExtraProperties();
        }
        if (p != null) {
            String remainingQuerystr = null;
            // Null, "" and "[]" are stored as given rather than parsed, and empty ends as null.
            if (s == null || "[]".equals(s) || "".equals(s)) {
                remainingQuerystr = s;
            } else {
                Object retObj = null;
                CallbackIface smaAtQuery = null;
                try {
                    smaAtQuery = (CallbackIface) MarvinModule.load("SmartsAtomQuerifier", null);
                } catch (SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    System.err.println("Cannot load SmartsAtomQuerifier module\n");
                }

                if (options == SMARTS_H_DAYLIGHT_COMP_MODE) {
                    // The callback result must be a leftover string, or an
                    // IllegalArgumentException to rethrow. Other return types leave the query
                    // string null.
                    smaAtQuery.callback("setMarvinCompMode", new Boolean(false));
                }
                retObj = smaAtQuery.callback(s, this);
                if (retObj instanceof String) {
                    remainingQuerystr = (String) retObj;
                } else if (retObj instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) retObj;
                }

            }
            p.querystr = (remainingQuerystr == null || remainingQuerystr.length() == 0) ? null : remainingQuerystr;
        }
    }

    /** Defines the alternative atom label, which <em>overwrites</em> the
      * original element symbol. */
    public void setAliasstr(String s) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && s != null) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.aliasstr = s;
        }
    }

    /** Retrieves the alternative atom label, if it was set. */
    public String getAliasstr() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.aliasstr : null;
    }

    /** Sets an extra atom label which is written on the atom.
      * @param s extra label content
      * @see #getExtraLabel */
    public void setExtraLabel(String s) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && s != null) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.extrastr = s;
        }
    }

    /** Defines the two colors of the extra label of the atom, packed
      * into a single long integer.
      * @see #setExtraLabel */
    public void setExtraLabelColor(long rgbs) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && rgbs != 0L) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.extrargbs = rgbs;
        }
    }

    /** Retrieves the extra atom label content, if any.
      * @see #setExtraLabel */
    public String getExtraLabel() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.extrastr : null;
    }

    /** Returns the encoded color parameters of the extra label.
      * @see #getExtraLabelColor(int) */
    public long getExtraLabelColor() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.extrargbs : 0L;
    }

    /** Returns the low (i == 0) or the high 32 bits of the
      * extra label colors. */
    public int getExtraLabelColor(int i) {
        ExtraAtomProperties p = extraProperties;
        if (p == null) {
            return 0;
        }
        long rgbs = p.extrargbs;
        return (i == 0) ? (int) (rgbs & 0xFFFFFFFF) : (int) (rgbs >> 32);
    }

    /** Removes the extra atom label content and colors, if any. */
    public void clearExtraLabel() {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.extrastr = null;
            p.extrargbs = 0L;
        }
    }

    /** Access the list of atoms represented by this atom. */
    public int[] getList() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getList() : null;
    }

    /** Modifies the list of atoms represented by this atom. */
    public void setList(int[] l, int n) {
        ExtraAtomProperties p = extraProperties;
        // A null or empty list never creates extra properties. It only updates existing ones.
        if (l != null && n > 0 && p == null) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.setList(l, n);
        }
        resetGrinv();
    }

    /** Equivalent with <tt>setList(l, (l!=null) ? l.length : 0)</tt>. */
    public void setList(int[] l) {
        setList(l, (l != null) ? l.length : 0);
    }

    /** Access the reaction stereo specification of this <tt>MolAtom</tt>.
      * Possible values are: <tt>RXNSTEREO_NONE</tt>, <tt>RXNSTEREO_INVERSION</tt>, and
      * <tt>RXNSTEREO_RETENTION</tt>. */
    public int getReactionStereo() {
        ExtraAtomProperties p = extraProperties;
        return (p != null) ? p.getReactionStereo() : 0;
    }

    /** Modifies the reaction stereo specification of this <tt>MolAtom</tt>.
      * Possible values are: <tt>RXNSTEREO_NONE</tt>, <tt>RXNSTEREO_INVERSION</tt>, and
      * <tt>RXNSTEREO_RETENTION</tt>. */
    public void setReactionStereo(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && r != 0) {
            p = getExtraProperties();
        }
        if (p != null) {
            p.setReactionStereo(r);
        }
    }

    // ---------------------------         Method for Molecule Cleanup           -------------------------------------

    /** Clears the atom properties, keeping the atomic number, mass number,
      * residue atom id and the selection. */
    public void clear() {
        // Hydrogen count and charge fields reset to neutral and zero. Other countFlags bits are
        // kept.
        int f = countFlags & (~HCOUNT_MASK);
        countFlags = (f & (~CHARGE_MASK)) | (CHARGE0 << CHARGE_OFF);
        // Only the selection bit survives. Radical, mapping, parity and valence flags are cleared.
        flags &= SELECTED;
        atomSetFlags = 0;
        extraProperties = null;
        resetGrinv();
    }

    void clear(int atno) {
        xCoordinate = 0;
        yCoordinate = 0;
        zCoordinate = 0;
        // Drops edge references without notifying the bonds. The atom is reinitialised as a fresh
        // atom of type atno.
        nedges = 0;
        clear();
        countFlags = (atno & ATNO_MASK) | (CHARGE0 << CHARGE_OFF);
    }

    /** Returns a clone of this <tt>MolAtom</tt> without its bonds. */
    public Object clone() {
        // Starts as EMPTY because set() copies countFlags, including the atomic number.
        // Coordinates and bonds are not copied by set().
        MolAtom a = new MolAtom(EMPTY, xCoordinate, yCoordinate, zCoordinate);
        a.set(this);
        return a;
    }

    /** For debug purpose only. */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        sb.append(getSymbol());
        sb.append(']');
        return sb.toString();
    }

    /** Checks whether this atom's label contains given coordinates. */
    public boolean insideLabel(double x, double y) {
        if (corners != null) {
            // Corners are north-west and south-east, so the y test runs from ynw down to yse.
            return x > corners[0] && x < corners[2] && y < corners[1] && y > corners[3];
        } else {
            return false;
        }
    }

    /** Returns the atomic number of an element or an integer code for the
      * helper atom types (LIST, LP, ANY, HETERO, RGROUP, SGROUP, PSEUDO)
      * or <tt>0</tt> if symbol not recognised */
    public static int numOf(String e) {
        e = e.trim(); // whitespace
        Object z = SYMBOL_HASH.get(e);
        if (z != null) {
            return ((Integer) z).intValue();
        }
        if (e.equals("~L")) {
            return NOTLIST;
        }
        if (e.startsWith("R")) {
            if (e.length() == 1) {
                return RGROUP;
            }
            try {
                // "R" followed by a non-negative integer is an R-group label. Anything else
                // starting with R is unknown (0).
                return Integer.parseInt(e.substring(1)) >= 0 ? RGROUP : 0;
            } catch(NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    /** Returns the element symbol. */
    public static String symbolOf(int z) {
        // The mask folds NOTLIST (238 = 110 + 128) onto LIST. Both share one symbol, and the index
        // stays inside the 118-entry table.
        return ELEM_SYMBOLS[z & 0x7F];
    }

    /** Returns the long English name of an element. */
    public static String nameOf(int z) {
        return LONG_NAMES[z & 0x7F];
    }

    /** Returns the Pauling electronegativity multiplied by 10. */
    public static int electronegOf(int z) {
        // No bounds check. Callers must pass a value below ATOM_TYPE_COUNT.
        return ELECTRONEGS[z];
    }

    /** Returns the number of oxidation states of an element. */
    public static int numoxstatesOf(int z) {
        return OXIDATION_STATES[z].length;
    }

    /** (k+1)-th oxidation state of a chemical element. */
    public static int oxstateOf(int z, int k) {
        return OXIDATION_STATES[z][k];
    }

    public static int maxAbsOxStateOf(int z) {
        // Oxygen is special-cased to 3 rather than taken from its state list.
        if (z == 8) return 3;
        int l = OXIDATION_STATES[z].length;
        int max = 0;
        for(int i = 0; i < l; i++) {
            int t = 0;
            max = max < (t = Math.abs(OXIDATION_STATES[z][i])) ? t : max;
        }
        return max;
    }

    /** Returns the most negative oxidation state of a chemical element,
      * <tt>0</tt> if it has no negative state.
      * @see #posOxOf(int) */
    public static int negOxOf(int z) {
        // Out-of-range atomic numbers give 0 instead of throwing.
        return (z < NEGATIVE_OXIDATION.length) ? NEGATIVE_OXIDATION[z] : 0;
    }

    /** Returns the smallest positive oxidation state
      * of a chemical element, <tt>0</tt> if none.
      * @see #negOxOf(int) */
    public static int posOxOf(int z) {
        return (z < POSITIVE_OXIDATION.length) ? POSITIVE_OXIDATION[z] : 0;
    }

    /** Returns the negative oxidation state of a chemical element if any,
      * otherwise its smallest positive oxidation state.
      * @see #posOxOf(int)
      * @see #negOxOf(int) */
    public static int ionChargeOf(int z) {
        return (z < ION_CHARGE.length) ? ION_CHARGE[z] : 0;
    }

    /** Returns the covalent radius of an element for bond type t
      * (1: single, 2: double, 3: triple, 4: aromatic; 0, 5, 6, 7: same as single),
      * or 0.5 for unknown elements. */
    public static double covalentRadiusOf(int z, int t) {
        // Only z is range-checked. t must be 0..7.
        return (z < COVALENT_RADII[t].length) ? COVALENT_RADII[t][z] : .5;
    }

    /** Returns the natural mass of an element.
      * @see #isotopeType(int, int) */
    public static double naturalWeightOf(int z) {
        return PeriodicSystem.getMass(z);
    }

    /** Returns 1 for a natural isotope, 2 for another known isotope, 0 otherwise. */
    public static int isotopeType(int z, int a) {
        if (z < ISOTOPES.length) {
            short[] i = ISOTOPES[z];
            // Mass numbers beyond the array for the element count as unknown (0).
            return (i != null && a < i.length) ? i[a] : 0;
        } else {
            return 0;
        }
    }

    /** Returns the doubled sum of the orders of the bonds incident
      * to this atom, lone pairs excluded. If <tt>all</tt> is <tt>true</tt>, every
      * bond counts as single. If <tt>countH</tt> is <tt>true</tt>, bonds to
      * explicit hydrogens are also counted. */
    public int twicesumbonds(boolean countH, boolean all) {
        int x = 0;
        // In "all" mode each non-LP bond counts as single, contributing 2 to the doubled sum
        // regardless of its type.
        if (all) {
            for (int i = nedges - 1; i >= 0; --i) {
                MolAtom a = (MolAtom) edges[i].getOtherNode(this);
                // 111 is LP. Lone pairs never count as bonds.
                if (a.getAtno() != LP) { // NOT LP
                    // Atomic number is read straight from the low 8 bits of the neighbour's
                    // countFlags, the same field as ATNO_MASK.
                    boolean isH = (a.countFlags & 0xFF) == 1;
                    if (!isH || countH) {
                        x += 2;
                    }
                }
            }
        } else {
            int bcountbits = 0;
            for (int i = nedges - 1; i >= 0; --i) {
                MolBond b = (MolBond) edges[i];
                MolAtom a = b.getOtherAtom(this);
                if (a.getAtno() != LP) { // NOT LP
                    boolean isH = (a.countFlags & 0xFF) == 1;
                    if (!isH || countH) {
                        int btype = b.getType();
                        // The per-type electron count comes from MolBond.NUMELECTRONS. The sum is
                        // doubled so that fractional bond orders stay integral.
                        x += MolBond.NUMELECTRONS[btype];
                        int d = btype << 2;
                        // bcountbits holds one 4-bit counter per bond type, at bit offset type *
                        // 4. Example: two bonds of type 4 leave 2 in bits 16..19, which is read
                        // back as bcount4.
                        bcountbits=(bcountbits & ~(0xF << d)) | ((((bcountbits >> d) & 0xF) + 1) << d);
                    }
                }
            }
            // The number of type-4 (aromatic) bonds counted, capped by the 4-bit counter. With
            // none, or in the plain neutral carbon case, the electron sum needs no correction.
            int bcount4 = bcountbits >> 16 & 0xF;
            int a = countFlags & 0xFF;
            int c = getCharge();
            if (bcount4 == 0 || bcount4 == 2 && a == 6 && c == 0 && (bcountbits >> 8 & 0xF) == 0) {
                return x;
            }
            int hcount = getNonQueryImplicitHcount();
            // With three aromatic bonds the doubled sum is reduced by 3 for neutral N or P and by
            // 1 otherwise. This lowers the bond contribution before hydrogens are derived from it.
            if (bcount4 == 3) {
                if ((a == 7 || a == 15) && c == 0) {
                    x -= 3;
                } else {
                    x -= 1;
                }
            } else if (bcount4 == 2) {
                int bcount1 = bcountbits >> 4 & 0xF;
                int bcount2 = bcountbits >> 8 & 0xF;
                // With two aromatic bonds, one extra double bond or certain heteroatom
                // hydrogen/charge states reduce the doubled sum by 2.
                if (bcount2 == 1) {
                    x -= 2;
                } else if ((a == 7 || a == 15) && (hcount + bcount1 - c == 1) ||
                    a == 6 && c != 0 ||
                    (a == 8 || a == 16 || a == 34 || a == 52) && hcount - c == 0) {
                    x -= 2;
                }
            }
        }
        return x;
    }

    /** Checks query properties against the atom's local environment
      * and sets the VALENCE_ERROR flag accordingly. */
    public void qpropCheck() {
        flags |= VALENCE_ERROR;
        if (hasQProps()) {
            int qH = getQPropAsInt("H");
            int qh = getQPropAsInt("h");
            int qx = getQPropAsInt("X");
            int nbWithoutH = twicesumbonds(false, true) / 2;
            int nbWithH = (qH > 0) ? nbWithoutH + qH : nbWithoutH;
            int qv = getValenceProp();
            int xh = twicesumbonds(true, false) / 2;
            int xqH = twicesumbonds(false, false) / 2 + qH;
            int r = getQPropAsInt("r");
            if (qx >= 0 && (nbWithH > qx || qx > 4)
                || nbWithH > 4
                || (qH >= 0 && xqH > qv || xh > qv) && qv >= 0
                || r >= 0 && r < 0x100 && (r < 3 || sringsize() < r)) {
                return;
            }
        } else {
            int qv = getValenceProp();
            if (qv >= 0) {
                int xh = twicesumbonds(true, false) / 2;
                if (xh > qv) {
                    return;
                }
            }
        }
        flags &= ~VALENCE_ERROR;
    }

    /** Calculates the charge and implicit hydrogen count of this atom
      * and sets the VALENCE_ERROR flag accordingly.
      * @see #valenceCheck(int) */
    public void valenceCheck() {
        valenceCheck(0);
    }

    /** Calculates the charge and implicit hydrogen count of this atom
      * and sets the VALENCE_ERROR flag accordingly.
      * @param opts options (not used) */
    public void valenceCheck(int opts) {
        // Marks the atom so that later bond additions and removals rerun this check.
        flags |= VALENCE_CHECKED;
        int f = countFlags;
        int prevhcount = getNonQueryImplicitHcount();
        int hcount = 0;
        boolean fixc = (flags & FIX_CHARGE) != 0;
        int prevchg = getCharge();
        int a = f & ATNO_MASK;
        int nb = nedges;
        int val2 = twicesumbonds(true, false);
        int aromBonds = 0;
        int nrb = 0;
        int atc = getAttach();
        if (atc != 0) { // missing bonds of an attachment point
            // An attachment point of order 3 (both) expects two outer bonds, otherwise one. Bonds
            // already leaving the parent Sgroup are subtracted, and the missing ones count as
            // single bonds.
            atc = ((atc == 3) ? 2 : 1) - getAttachSumBondOrders();
            nrb += atc;
            val2 += 2 * atc;
        }
        for (int i = 0; i < nb;i++) {
            MolBond b = (MolBond) edges[i];
            if (b.getOtherAtom(this).getAtno() != LP) {
                ++nrb;
                int t = b.getType();
                if (t == 4) {
                    ++aromBonds;
                }
            }
        }
        // Unless fixed or aromatic, the charge is recomputed from zero. Otherwise the previous
        // charge is kept as input.
        int chg = (!fixc && aromBonds <= 0) ? 0 : prevchg;
        int rn = 0;
        if (a == 7 || a == 15) {
            rn = getRelativeNegativity();
        }
        int v = getValenceProp();
        if (v == 4 && (a == 7 || a == 15) && !fixc) {
            chg = 1;
        }
        try {
            ExtraAtomProperties xprops = extraProperties;
            if (xprops != null) {
                // qpropCheck() sets VALENCE_ERROR first and clears it only when consistent. A set
                // flag here means the query properties conflict, so no further derivation is done.
                qpropCheck();
                if ((flags & VALENCE_ERROR) != 0) {
                    return;
                }
            }
            // Pessimistic default. Each branch below clears the flag only when it finds a
            // consistent state.
            flags |= VALENCE_ERROR; // cleared when a consistent state is found

            int rad = getRadicalCount();
            val2 += 2 * rad;

            // Noble gases and atoms with valence property 0, other than C, N and H, are valid only
            // when fully isolated and neutral.
            if (a != 6 && a != 7 && a != 1 && (isNobleGas() || v == 0)) {
                if (nrb == 0 && chg == 0 && val2 == 0) {
                    flags &= ~VALENCE_ERROR;
                }
                return;
            }
            if (v == 0 && nrb == 0 && chg == 0 && val2 == 0) {
                flags &= ~VALENCE_ERROR;
                return;
            }
            // Hydrogen is valid as neutral with one single bond, or as a bare ion. When not fixed,
            // an unbonded H becomes +1.
            if (a == 1) {
                if (!fixc) {
                    chg = (nrb == 0) ? 1 : 0;
                }
                if (chg == 0 && nrb == 1 && val2 == 2 ||
                    (chg == 1 || chg == -1) && nrb == 0 && val2 == 0) {
                    flags &= ~VALENCE_ERROR;
                }
                return;
            }
            // Query atoms, query bonds and non-element types are not checked. Their previous
            // charge is kept.
            if (xprops != null && v == -1 && xprops.isQuery() ||
                hasQueryBonds() || a >= 110 || a < 1) {
                chg = prevchg;
                flags &= ~VALENCE_ERROR;
                return;
            }
            // Aromatic N, P and B when neutral, or charged carbon, with two aromatic bonds and a
            // matching doubled sum, are accepted. The existing single hydrogen is kept.
            if (((a == 7 || a == 15 || a == 5) && chg == 0 ||
                (a == 6 && (chg == -1 || chg == 1))) && (
                prevhcount == 1 && val2 == 4 ||
                prevhcount == 0 && val2 == 6) &&
                aromBonds == 2 &&
                (v == -1 || v == 3)) {
                if (prevhcount == 1) {
                    hcount = 1;
                }
                flags &= ~VALENCE_ERROR;
                return;
            }
            // Pentavalent hydrides: the doubled sum plus two per hydrogen and charge equal to 10
            // is accepted with the hydrogen count unchanged.
            if ((a == 15 || a == 39 || a == 51 || a == 83) &&
                aromBonds == 0 && 2 * prevhcount + 2 * chg + val2 == 10 &&
                (v == -1 || v == 5)) {
                hcount = prevhcount;
                flags &= ~VALENCE_ERROR;
                return;
            }
            // More than four bonds on a second-row-or-lighter atom, or carbon over octet after
            // removing radicals, cannot be fixed by adding hydrogens.
            if (nrb > 4 && a <= 9 || a == 6 && (val2 - 2 * rad > 8)) {
                return;
            }
            int[] states = OXIDATION_STATES[a];
            for (int i = 0; i < states.length; i++) {
                int ox = states[i];
                // With a valence property set, only oxidation states matching v - charge in
                // absolute value are tried, in table order. The first consistent one wins.
                if (v < 0 || v - chg == ox || v - chg == -ox) {
                    if (ox < 0) {
                        // fully charged case: negative state accounts for all bonding
                        if (-2 * ox == val2 - 2 * chg) {
                            flags &= ~VALENCE_ERROR;
                            return;
                        }
                        // A negative state fills the remaining doubled valence with hydrogens,
                        // adjusted by charge. Example: state -3, val2 = 2, neutral gives 4, so 2
                        // hydrogens.
                        int temphcount2 = -2 * ox - val2 + (chg == 1 ?
                            Q_AMINE_LIKE_BEHAVIOR[a] * 2 * chg : 2 * (chg > 0 ? -chg : chg));
                        if (temphcount2 > 0) {
                            hcount = temphcount2 / 2;
                            flags &= ~VALENCE_ERROR;
                            return;
                        }
                        int tempchg2 = val2 + 2 * ox;
                        if ((a == 7 || a == 15) && tempchg2 == 2 &&
                            !fixc && rn <= 0 && aromBonds == 0) {
                            chg = 1;
                            flags &= ~VALENCE_ERROR;
                            return;
                        }
                    } else {
                        if (2 * ox == val2 + 2 * chg &&
                            (aromBonds == 0 ||
                            a == 16 && ox == 4 && aromBonds == 2)) {
                            flags &= ~VALENCE_ERROR;
                            return;
                        }
                        // Positive states add hydrogens only for the element's hydride state, or
                        // when hydrogens were already present. The ANOTHER_ table allows a second
                        // hydride state for neutral atoms.
                        if (ox != OX_STATE_IN_HYDRIDE[a] && prevhcount <= 0) {
                            if (ox == ANOTHER_OX_STATE_IN_HYDRIDE[a] && chg == 0) {
                                int temphcount2 = 2 * ox - val2;
                                if (temphcount2 >= 0) {
                                    hcount = temphcount2 / 2;
                                    flags &= ~VALENCE_ERROR;
                                    return;
                                }
                            }
                        } else {
                            int temphcount2;
                            switch (chg) {
                                case -1:
                                    temphcount2 = 2 * ox - val2 +
                                        Q_BORANE_LIKE_BEHAVIOR[a] * 2;
                                    break;
                                case 1:
                                    temphcount2 = 2 * ox - val2 +
                                        Q_AMINE_LIKE_BEHAVIOR[a] * 2;
                                    break;
                                default:
                                    temphcount2 = 2 * ox - val2 +
                                        2 * (chg > 0 ? -chg : chg);
                                    break;
                            }
                            if (temphcount2 >= 0) {
                                hcount = temphcount2 / 2;
                                flags &= ~VALENCE_ERROR;
                                return;
                            }
                        }
                    }
                }
            }
            // Fallback for two aromatic bonds, using the first listed oxidation state.
            if (aromBonds == 2 &&
                (a == 8 || a == 16 || a == 34 || a == 7
                || a == 15 || a == 6 && (chg == -1 || chg == 1))) {
                int ox = states[0];
                if (-2 * ox == val2 - 2 * chg) {
                    hcount = (-2 * ox - val2 + 2 * chg) / 2;
                    hcount = hcount < 0 ? 0 : hcount;
                    flags &= ~VALENCE_ERROR;
                    return;
                }
            }

            if (v <= 0) {
                return;
            }
            // Last resort with an explicit valence: hydrogens fill up to v. Example: v = 4 and
            // val2 = 6 gives 1, clamped at 0.
            hcount = (2 * v - val2) / 2;
            hcount = (hcount < 0) ? 0 : hcount;
        } finally {
            // This runs on every exit path, including early returns. Hydrogen count and charge
            // computed so far are always written back, and some nitrogen states are always flagged
            // as errors.
            if (a == 7 && (val2 == 8 && nrb > 2 && chg == 0 || chg == -1 && val2 == 6)) {
                flags |= VALENCE_ERROR;
            }
            // Writes only when changed. setImplicitHcount also removes the "H" query property.
            if (hcount != prevhcount) {
                setImplicitHcount(hcount);
            }
            if (chg != prevchg) {
                setCharge(chg);
                // setCharge always sets FIX_CHARGE. The flag is cleared again when the charge was
                // derived here rather than fixed by the caller.
                if (!fixc) {
                    flags &= ~FIX_CHARGE;
                }
            }
        }
    }

    /** Sets the label corner coordinates which are measured
      * by depiction classes.
      * @see #insideLabel(double, double) */
    public void setCorners(double xnw, double ynw, double xse, double yse) {
        if (corners == null) {
            corners = new double[4];
        }
        corners[0] = xnw;
        corners[1] = ynw;
        corners[2] = xse;
        corners[3] = yse;
    }

    /** Returns the atom flags. */
    public int getFlags() {
        return flags;
    }

    /** Modifies the atom flags. */
    public void setFlags(int f) {
        flags = f;
        resetGrinv();
    }

    /** Modifies given bit fields of the atom flags. */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        resetGrinv();
    }

    /** Returns whether this <tt>MolAtom</tt> is selected. */
    public boolean isSelected() {
        return (flags & SELECTED) != 0;
    }

    /** Modifies this <tt>MolAtom's</tt> selected state. */
    public void setSelected(boolean sel) {
        if (sel) {
            flags |= SELECTED;
        } else {
            flags &= ~SELECTED;
        }
    }

    /** Returns whether this atom has a valence error.
      * @see #qpropCheck() */
    public boolean hasValenceError() {
        return (flags & VALENCE_ERROR) != 0;
    }

    /** Sets whether this atom has a valence error.
      * @see #qpropCheck() */
    public void setValenceError(boolean v) {
        if (v) {
            flags |= VALENCE_ERROR;
        } else {
            flags &= ~VALENCE_ERROR;
        }
    }

    /** Checks whether any incident bond has the stereo care flag. */
    public boolean getStereoCare() {
        for (int i = 0; i < nedges; ++i) {
            MolBond b = (MolBond) edges[i];
            if ((b.getFlags() & 0x100) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Returns the stereo group type. */
    public int getStereoGroupType() {
        ExtraAtomProperties p = extraProperties;
        return (p == null) ? 0 : p.getStereoGroupType();
    }

    /** Sets the stereo group type of an atom. */
    public void setStereoGroupType(int t) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setStereoGroupType(t);
        } else if (t != 0) {
            p = getExtraProperties();
            p.setStereoGroupType(t);
        }
    }

    /** Returns the stereo group identifier, 1 by default. */
    public int getStereoGroupNumber() {
        ExtraAtomProperties p = extraProperties;
        return (p == null) ? 1 : p.getStereoGroupNumber();
    }

    /** Sets the stereo group identifier. */
    public void setStereoGroupNumber(int n) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setStereoGroupNumber(n);
        } else if (n != 1) {
            p = getExtraProperties();
            p.setStereoGroupNumber(n);
        }
    }

    /** Returns <tt>true</tt> if this is a deuterium/tritium atom
      * and the special isotope symbol is preferred. */
    public boolean isSpecIsotopeSymbolUsed() {
        if (isSpecIsotopeSymbolPreferred()) {
            int z = getAtno(), a;
            // Assignment inside the condition runs only for hydrogen, so getMassno() is not read
            // otherwise.
            return (z == 1) && ((a = getMassno()) == 2 || a == 3);
        } else {
            return false;
        }
    }

    /** Retrieves the value whether the atom is preferred to be displayed
      * with a special isotope symbol. */
    public boolean isSpecIsotopeSymbolPreferred() {
        ExtraAtomProperties p = extraProperties;
        return p != null && p.isSpecIsotopeSymbolPreferred();
    }

    /** Changes the value whether the atom is preferred to be displayed
      * with a special isotope symbol. */
    public void setSpecIsotopeSymbolPreferred(boolean v) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setSpecIsotopeSymbolPreferred(v);
        } else if (v) {
            p = getExtraProperties();
            p.setSpecIsotopeSymbolPreferred(v);
        }
    }

    private static final boolean addChiSyms(StringBuffer sb, int nb, int flags, int atno) {
        boolean ihaw = false;
        int par = flags & 0x70;
        if (par > 0) {
            sb.append("@");
            // Bits 0x70 of the flags carry parity. Two '@' are written when the low parity bits
            // equal 0x20, and '?' when 0x40 is set.
            boolean parity2 = (par & 0x30) == 0x20;
            if (parity2) {
                sb.append("@");
            }
            if ((par & 0x40) == 0x40) {
                sb.append("?");
            }
            // With three bonds, the parity is written with an inline H for atoms other than N and
            // S. The caller then suppresses its own H count.
            if (nb == 3 && atno != 7 && atno != 16) { // implicit H written with the parity
                sb.append("H");
                ihaw = true;
            }
        }
        return ihaw;
    }

    // ************** CNode operations ****************************************

    protected void add(CEdge b) {
        super.add(b);
        // Keeps derived hydrogens and charge current once the atom has been valence-checked.
        if ((flags & VALENCE_CHECKED) != 0) {
            valenceCheck();
        }
    }

    protected void removeEdge(int i) {
        super.removeEdge(i);
        if ((flags & VALENCE_CHECKED) != 0) {
            int atno = getAtno();
            // Losing a bond on aromatic N or P with two aromatic bonds left gains an implicit
            // hydrogen before rechecking.
            if (atno == 7 || atno == 15) {
                int arom = 0;
                for (int j = getBondCount() - 1; j >= 0; --j) {
                    if (getBond(j).getType() == MolBond.AROMATIC) {
                        ++arom;
                    }
                }
                if (arom >= 2) {
                    setImplicitHcount(getImplicitHcount() + 1);
                }
            }
            // No recheck for atoms detached from a parent.
            if (getParent() != null) {
                valenceCheck();
            }
        }
        if (isLinkNode()) {
            // isLinkNode() returned true, so extraProperties is non-null here.
            int outerIdx1 = extraProperties.getLinkNodeOuterBondIdx(0);
            int outerIdx2 = extraProperties.getLinkNodeOuterBondIdx(1);
            // Removing an outer bond turns the link node back to a plain atom. Otherwise outer
            // indices above i shift down by one, e.g. 3 becomes 2 after removing 1.
            if (outerIdx1 == i || outerIdx2 == i) {
                setMaxRepetitions(1);
                setMinRepetitions(1);
            }
            else {
                if (outerIdx1 > i) {
                    extraProperties.setLinkNodeOuterBondIdx(0, outerIdx1 - 1);
                }
                if (outerIdx2 > i) {
                    extraProperties.setLinkNodeOuterBondIdx(1, outerIdx2 - 1);
                }
            }
        }
    }

    /** Returns the sign of the permutation sorting the four values:
      * 1 if even, -1 if odd, 0 if two values are equal. */
    public static int paritySign(int a, int b, int c, int d) {
        // Six compare-and-swap steps sort the four values, and each swap flips the sign. Example:
        // (2,1,3,4) needs one swap, giving -1. After sorting, only adjacent pairs can be equal.
        int sign = 1;
        int t;
        if (a > b) {
            t = a;
            a = b;
            b = t;
            sign = -sign;
        }
        if (a > c) {
            t = a;
            a = c;
            c = t;
            sign = -sign;
        }
        if (a > d) {
            t = a;
            a = d;
            d = t;
            sign = -sign;
        }
        if (b > c) {
            t = b;
            b = c;
            c = t;
            sign = -sign;
        }
        if (b > d) {
            t = b;
            b = d;
            d = t;
            sign = -sign;
        }
        if (c > d) {
            t = c;
            c = d;
            d = t;
            sign = -sign;
        }
        if (a == b || b == c || c == d) sign = 0;
        return sign;
    }

    public static boolean isSameParityClass(int i1, int i2, int i3, int i4, int j1, int j2, int j3, int j4) {
        // Two orderings are in the same class when their signs agree. Two sequences with repeated
        // values both give 0 and so count as equal.
        int sign1 = paritySign(i1, i2, i3, i4);
        int sign2 = paritySign(j1, j2, j3, j4);
        return sign1 == sign2;
    }

     /** Returns wheter this atom is a terminal atom, i.e., it has at most one
      non-hydrogen connection. WARNING: INCLUDES DUMMY ATOM CONNECTIONS */
    public boolean isTerminalAtom() {
        int ehc = getExplicitHcount();
        int nb = getEdgeCount();
        // Counts all non-hydrogen edges, lone pairs included, so at most one such edge is
        // terminal.
        return (nb - ehc) <= 1;
    }

    public boolean haveEqualProperties(CNode node) {
        if (node instanceof MolAtom && super.haveEqualProperties(node)) {
            MolAtom a = (MolAtom) node;
            if (this == a) {
                return true;
            }
            // Selection and hydrogen count are ignored when comparing. All other bitfields must
            // match exactly.
            if ((flags & ~SELECTED) != (a.flags & ~SELECTED) ||
                (countFlags & ~HCOUNT_MASK) != (a.countFlags & ~HCOUNT_MASK) ||
                atomSetFlags != a.atomSetFlags) {
                return false;
            }
            if (extraProperties == null && a.extraProperties == null) {
                return true;
            } else if (extraProperties == null || a.extraProperties == null) {
                return false;
            } else {
                return extraProperties.equals(a.extraProperties);
            }
        } else {
            return false;
        }
    }

    protected int countAllAtoms() {
        return 1;
    }

	// ---------------------------- Serializable stuff -----------------------------

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version 2. readObject rejects anything above 2 and reads a short control word for
        // version 0.
        oos.writeByte(2); /* version */
        int control = 0;
        // Each control bit records whether an optional field follows. Absent fields are restored
        // to defaults, so the write order below must match readObject.
        if (getX() != 0 || getY() != 0) control |= 0x01;
        if (getZ() != 0) control |= 0x02;
        if (getMassno() != 0) control |= 0x04;
        if (getCharge() != 0) control |= 0x08;
        if (getRadical() != 0) control |= 0x10;
        if (getNonQueryImplicitHcount() != 0) control |= 0x20;
        if (getSetSeq() != 0) control |= 0x40;
        if (getAtomMap() != 0) control |= 0x80;
        if (getResidueSeq() != 0 || getResidueType() != 0 || getResidueAtomId() != 0) control |= 0x100;
        if (getStereoGroupType() != 0 || getStereoGroupNumber() != 0) control |= 0x200;
        if (getRgroup() != 0 || getAttach() != 0) control |= 0x400;
        int f = getFlags();
        short pbits = 0;
        // Flag bits 0x10..0x400 are packed into the low 7 bits of pbits. Bits 128 and 256 carry
        // reaction stereo.
        if ((f & 0x10) != 0) {
            pbits |= 1;
        }
        if ((f & 0x20) != 0) {
            pbits |= 2;
        }
        if ((f & 0x40) != 0) {
            pbits |= 4;
        }
        if ((f & 0x80) != 0) {
            pbits |= 8;
        }
        if ((f & 0x100) != 0) {
            pbits |= 16;
        }
        if ((f & 0x200) != 0) {
            pbits |= 32;
        }
        if ((f & 0x400) != 0) {
            pbits |= 64;
        }
        int rxnstereo = getReactionStereo();
        if (rxnstereo != 0) {
            if (rxnstereo == RXNSTEREO_INVERSION) {
                pbits |= 128;
            } else {
                pbits |= 256;
            }
        }
        if (pbits != 0) {
            control |= 0x800;
        }
        if (getList() != null || getQuerystr() != null || getAliasstr() != null || getQProps() != null) {
            control |= 0x1000;
        }
        if (getHybridizationState() != HS_UNKNOWN) {
            control |= 0x2000;
        }
        if (getExtraLabel() != null || getExtraLabelColor() != 0) {
            control |= 0x4000;
        }
        if (getMinRepetitions() != 1 || getMaxRepetitions() != 1) {
            control |= 0x8000;
        }
        if (getValenceProp() >= 0) {
            control |= 0x10000;
        }
        Sgroup attachpsg = getAttachParentSgroup();
        if (attachpsg != null) {
            control |= 0x20000;
        }
        if (getLinkNodeOuterAtom(0) != -1 || (getLinkNodeOuterAtom(1) != -1)) {
            control |= 0x40000;
        }
        if (isSpecIsotopeSymbolPreferred()) {
            control |= 0x80000;
        }
        oos.writeInt(control);
        if ((control & 0x01) != 0) {
            oos.writeDouble(getX());
            oos.writeDouble(getY());
        }
        if ((control & 0x02) != 0) {
            oos.writeDouble(getZ());
        }
        oos.writeShort(getAtno());
        if ((control & 0x04) != 0) {
            oos.writeShort(getMassno());
        }
        if ((control & 0x08) != 0) {
            oos.writeShort(getCharge());
        }
        if ((control & 0x10) != 0) {
            oos.writeByte(getRadical());
        }
        if ((control & 0x20) != 0) {
            oos.writeShort(getNonQueryImplicitHcount());
        }
        if ((control & 0x40) != 0) {
            oos.writeInt(getSetSeq());
        }
        if ((control & 0x80) != 0) {
            oos.writeInt(getAtomMap());
        }
        if ((control & 0x100) != 0) {
            oos.writeInt(getResidueSeq());
            oos.writeShort(getResidueType());
            oos.writeShort(getResidueAtomId());
        }
        if ((control & 0x200) != 0) {
            oos.writeByte(getStereoGroupType());
            oos.writeInt(getStereoGroupNumber());
        }
        if ((control & 0x400) != 0) {
            oos.writeShort(getRgroup());
            oos.writeByte(getAttach());
        }
        if ((control & 0x800) != 0) {
            oos.writeShort(pbits);
        }
        if ((control & 0x1000) != 0) {
            int[] list = getList();
            if (list != null) {
                oos.writeShort(list.length);
                for (int i = 0; i < list.length; ++i) {
                    oos.writeShort((short) list[i]);
                }
            } else {
                oos.writeShort(0);
            }
            oos.writeObject(getQuerystr());
            oos.writeObject(getAliasstr());
            HashMap qprops = getQProps();
            if (qprops != null) {
                Set keyset = qprops.keySet();
                oos.writeShort(keyset.size());
                for (Iterator it = keyset.iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    oos.writeObject(key);
                    oos.writeObject(qprops.get(key));
                }
            } else {
                oos.writeShort(0);
            }
        }
        if ((control & 0x2000) != 0) {
            oos.writeByte(getHybridizationState());
        }
        if ((control & 0x4000) != 0) {
            oos.writeObject(getExtraLabel());
            oos.writeLong(getExtraLabelColor());
        }
        if ((control & 0x8000) != 0) {
            oos.writeInt(getMinRepetitions());
            oos.writeInt(getMaxRepetitions());
        }
        if ((control & 0x10000) != 0) {
            oos.writeShort((short) getValenceProp());
        }
        if ((control & 0x20000) != 0) {
            oos.writeObject(attachpsg);
        }
        if ((control & 0x40000) != 0) {
            oos.writeInt(getLinkNodeOuterAtom(0));
            oos.writeInt(getLinkNodeOuterAtom(1));
        }
        // Trailing byte: 1 selected, 2 valence error, 4 checked, 8 fixed charge, 0x10 corners
        // follow.
        byte bits = isSelected() ? (byte) 1 : (byte) 0;
        
        if(hasValenceError()) {
            bits |= 2;
        }
        if ((f & VALENCE_CHECKED) != 0) {
            bits |= 4;
        }
        if ((f & FIX_CHARGE) != 0) {
            bits |= 8;
        }
        if (corners != null) {
            bits |= 0x10;
        }
        oos.writeByte(bits);
        if ((bits & 0x10) != 0) {
            oos.writeByte((byte) corners.length);
            for (int i = 0; i < corners.length; ++i) {
                oos.writeDouble(corners[i]);
            }
        }
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 2) {
            throw new IOException("Cannot deserialize atom with future version ("
                + version + ")");
        }
        // Fields are read in exactly the order writeObject writes them. Each absent field is set
        // to its default, so state is overwritten.
        int control = (version == 0) ? (int) ois.readShort() : ois.readInt();
        double x = ((control & 0x01) != 0) ? ois.readDouble() : 0;
        double y = ((control & 0x01) != 0) ? ois.readDouble() : 0;
        double z = ((control & 0x02) != 0) ? ois.readDouble() : 0;
        setXYZ(x, y, z);
        setAtno(ois.readShort());
        setMassno(((control & 0x04) != 0) ? (int) ois.readShort() : 0);
        setCharge(((control & 0x08) != 0) ? (int) ois.readShort() : 0);
        setRadical(((control & 0x10) != 0) ? (int) ois.readByte() : 0);
        setImplicitHcount(((control & 0x20) != 0) ? (int) ois.readShort() : 0);
        setSetSeq(((control & 0x40) != 0) ? ois.readInt() : 0);
        setAtomMap(((control & 0x80) != 0) ? ois.readInt() : 0);
        // same order as written: sequence, type, atom id
        setResidueSeq(((control & 0x100) != 0) ? ois.readInt() : 0);
        setResidueType(((control & 0x100) != 0) ? (int) ois.readShort() : 0);
        setResidueAtomId(((control & 0x100) != 0) ? (int) ois.readShort() : 0);
        setStereoGroupType(((control & 0x200) != 0) ? (int) ois.readByte(): 0);
        setStereoGroupNumber(((control & 0x200) != 0) ? ois.readInt() : 0);
        // Streams of version below 2 without the R-group bit get R-group id 1.
        setRgroup(((control & 0x400) != 0) ? (int) ois.readShort() : (version >= 2 ? 0 : 1));
        setAttach(((control & 0x400) != 0) ? (int) ois.readByte() : 0);
        short pbits = ((control & 0x800) != 0) ? ois.readShort() : (short) 0;
        if ((control & 0x1000) != 0) {
            int l = ois.readShort();
            int[] list = new int[l];
            for (int i = 0; i < l; ++i) {
                list[i] = ois.readShort();
            }
            setList(list);
            String querystr = (String) ois.readObject();
            if (querystr != null) {
                ExtraAtomProperties xprops = getExtraProperties();
                xprops.querystr = querystr;
            }
            setAliasstr((String) ois.readObject());
            l = ois.readShort();
            for (int i = 0; i < l; ++i) {
                String key = (String) ois.readObject();
                Object val = ois.readObject();
                setQProp(key, val);
            }
        }
        setHybridizationState(((control & 0x2000) != 0) ? (int) ois.readByte() : HS_UNKNOWN);
        setExtraLabel(((control & 0x4000) != 0) ? (String) ois.readObject() : null);
        setExtraLabelColor(((control & 0x4000) != 0) ? ois.readLong() : 0);
        if ((control & 0x8000) != 0) {
            setMinRepetitions(ois.readInt());
            setMaxRepetitions(ois.readInt());
        }
        setValenceProp(((control & 0x10000) != 0) ? (int) ois.readShort() : -1);
        if ((control & 0x20000) != 0) {
            ExtraAtomProperties p = getExtraProperties();
            p.attachParentSgroup = (Sgroup) ois.readObject();
        }
        if ((control & 0x40000) != 0) {
            setLinkNodeOuterAtom(0, ois.readInt());
            setLinkNodeOuterAtom(1, ois.readInt());
        } else if ((control & 0x8000) != 0) {
            // Old streams with repetitions but no outer indexes get default outer bonds.
            setLinkNodeDefaultOuters();
        }
        setSpecIsotopeSymbolPreferred((control & 0x80000) != 0);
        byte bits = ois.readByte();
        setSelected((bits & 1) != 0);
        setValenceError((bits & 2) != 0);
        int f = 0;
        if ((bits & 4) != 0) {
            f |= VALENCE_CHECKED;
        }
        if ((bits & 8) != 0) {
            f |= FIX_CHARGE;
        }

        if ((control & 0x800) != 0) {
            if ((pbits & 1) != 0) {
                f |= 0x10;
            }
            if ((pbits & 2) != 0) {
                f |= 0x20;
            }
            if ((pbits & 4) != 0) {
                f |= 0x40;
            }
            if ((pbits & 8) != 0) {
                f |= 0x80;
            }
            if ((pbits & 16) != 0) {
                f |= 0x100;
            }
            if ((pbits & 32) != 0) {
                f |= 0x200;
            }
            if ((pbits & 64) != 0) {
                f |= 0x400;
            }
            int rxnstereo = pbits & (128 | 256);
            setReactionStereo(rxnstereo == 128 ? RXNSTEREO_INVERSION :
                rxnstereo == 256 ? RXNSTEREO_RETENTION : 0);
        }
        // Mask 0x7FC covers VALENCE_CHECKED, FIX_CHARGE and flag bits 0x10..0x400. Selection and
        // valence error, set just above, are kept, and so are radical, mapping and hybridization.
        setFlags(f, 0x7FC /* explicit flag mask for override */);
        
        if ((bits & 0x10) != 0) {
            int l = ois.readByte();
            corners = new double[l];
            for (int i = 0; i < l; ++i) {
                corners[i] = ois.readDouble();
            }
        }
    }

    /** Sets defaults for the link node outer bond indexes. */
    public void setLinkNodeDefaultOuters() {
        int i = 0;
        // The first two bonds become default outer bonds where unset. Slots beyond the bond count
        // are cleared to -1.
        for (; i < Math.min(2, getBondCount()); i++) {
            if (getLinkNodeOuterAtom(i) == -1) {
                setLinkNodeOuterAtom(i, i);
            }
        }
        for (; i < 2; i++) {
            setLinkNodeOuterAtom(i, -1);
        }
    }

    public boolean isAmbigousStereo() {
        int n_wedge = 0;
        boolean hasWiggly = false;
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            int f = b.getFlags();
            // Bond flag bits 0x18 both set mark a wiggly bond. One of them marks a wedge.
            // Ambiguous means both kinds are present.
            if ((f & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                hasWiggly = true;
            } else if ((f & MolBond.STEREO1_MASK) != 0) {
                n_wedge++;
            }
        }
        return hasWiggly && n_wedge > 0;
    }
}
