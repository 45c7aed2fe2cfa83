/*
 * Turns a Molecule into connection-table text for molfile, SD, RD, RXN and RG file formats, in the
 * V2000 or V3000 layout, and packs plain atom and bond lines into base-64 characters for the "cs"
 * format names. open resets the options, lets parseOption read the option string and returns an RD
 * file header when one is needed. Each convert call then preconverts the molecule, picks the table
 * version and dispatches to the reaction, R-group or single-molecule writers. All writers append
 * to the inherited stringBuffer and share per-call fields: the scale, the chosen version, the
 * packing flag mapp6 and lineStartIndex, which the V3000 wrapping helpers read.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.util.EnhStereoConverter;

import java.util.Date;
import java.util.Vector;

public class MolExport extends MolExportModule implements StereoConstants {

    /**
     * Sgroup type codes for STY lines and V3000 SGROUP lines, indexed directly by
     * Sgroup.getType(), so the order of entries must match the numbering getType returns.
     */
    private static final String[] SGROUP_TYPES;
    /**
     * Subtype codes indexed by getSubType(); slot 0 stays null and is not read, because both
     * writers look the array up only when the subtype is non-zero.
     */
    private static final String[] SGROUP_SUBTYPES;
    private static final String[] SGROUP_CONNECTIVITIES; // 0=eu, 1=hh, 2=ht

    /**
     * Digit alphabet for the packed "cs" formats: indexes 0-9 map to '0'-'9', 10-35 to 'A'-'Z',
     * 36-61 to 'a'-'z', 62 to '+' and 63 to '-', so each character carries six bits.
     */
    private static final char[] CHARS64;
    static {
        CHARS64 = new char[64];
        for (int x = 0; x < 64; x++) {
            // Example: x = 40 is at least 36, giving 'a' + 4 = 'e'; x = 12 gives 'A' + 2 = 'C'; x
            // = 5 gives '5'.
            int c = (x == 62) ? (int) '+' :
                    (x == 63) ? (int) '-' :
                    (x >= 36) ? 'a' + (x - 36) :
                    (x >= 10) ? 'A' + (x - 10) : '0' + x;
            CHARS64[x] = (char)c;
        }

        SGROUP_TYPES = new String[14];
        SGROUP_TYPES[0] = "SUP";
        SGROUP_TYPES[1] = "MUL";
        SGROUP_TYPES[2] = "SRU";
        SGROUP_TYPES[3] = "MON";
        SGROUP_TYPES[4] = "MER";
        SGROUP_TYPES[5] = "COP";
        SGROUP_TYPES[6] = "CRO";
        SGROUP_TYPES[7] = "MOD";
        SGROUP_TYPES[8] = "MIX";
        SGROUP_TYPES[9] = "FOR";
        SGROUP_TYPES[10] = "DAT";
        SGROUP_TYPES[11] = "ANY";
        SGROUP_TYPES[12] = "GEN";
        SGROUP_TYPES[13] = "COM";
        SGROUP_SUBTYPES = new String[4];
        SGROUP_SUBTYPES[1] = "ALT";
        SGROUP_SUBTYPES[2] = "RAN";
        SGROUP_SUBTYPES[3] = "BLO";

        // Both writers look this array up only for a non-zero connectivity, so the entry at index
        // 0 is not written by this class.
        SGROUP_CONNECTIVITIES = new String[4];
        SGROUP_CONNECTIVITIES[1] = "HH";
        SGROUP_CONNECTIVITIES[2] = "HT";
        SGROUP_CONNECTIVITIES[0] = "EU";
    }

    /** whether attachment points are written also for atoms inside S-groups */
    private boolean neverSkipAttach = false;
    /** write as many digits to coordinates as possible */
    private boolean useMaxPrecision = false;
    /** A fix molecule, it is used by some private methods to spare from 
     * passing it from methods to methods as a parameter. */
    private Molecule molecule = null;


    /**
     * When true, the two-argument appendRight overloads emit base-64 digits from CHARS64 instead
     * of padded decimal text. appendCtabV2 sets it separately for each atom and bond line and
     * clears it after the bond loop, and appendDate clears it as well, so header and property
     * lines come out as text.
     */
    private boolean mapp6;
    /**
     * Scratch buffer shared by the coordinate formatters: the sign prefix and the digits are built
     * in it and the formatters return its whole content, so only one number can be in progress at
     * a time.
     */
    private StringBuffer tmpsbuf = new StringBuffer();

    /**
     * Timestamp taken once at construction and reused for every header this exporter writes,
     * including the RD file header returned by open.
     */
    private java.util.Date date;

    /**
     * Multiplier applied to every written coordinate; set by the b option, otherwise reset to 1.0
     * in open and recomputed for each connection table in appendCtab.
     */
    private double xyzScale;
    /**
     * True once a b option parsed; while false, appendCtab chooses the scale from the table
     * version and the molecule's dimension.
     */
    private boolean xyzScaleSet;

    /**
     * versionSet records that V2 or V3 was given explicitly; convert uses it to decide whether it
     * may switch to V3000 on its own or must throw when the molecule cannot be written as V2000.
     */
    private boolean versionSet;
    private boolean version3; // user requested version
    private boolean version3this; // used for current conversion

    private int lineStartIndex; // must be set before start of each line output in V3

    /**
     * Set by the V3ea and V3ec options; convert then runs EnhStereoConverter with absStereo, which
     * is true only for the 'a' variant.
     */
    private boolean convertToEnhStereo = false;
    private boolean absStereo = false;

    /**
     * Captures the current moment once; every later header uses this instance rather than the time
     * of the individual convert call.
     */
    public MolExport() {
        date = new java.util.Date();
        date.setTime(System.currentTimeMillis());
    }


    /**
     * Resets every option field before the base class parses fmtopts, because parseOption only
     * sets the fields whose options it sees; without the reset, options from an earlier open would
     * carry over. For RD formats the returned String is the file header, so it can be written
     * before the first record; other formats return null.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws IllegalArgumentException {
        xyzScale = 1.0;
        xyzScaleSet = false;

        versionSet = false;
        version3 = false;
        neverSkipAttach = false;
        useMaxPrecision = false;
        convertToEnhStereo = false;
        absStereo = false;
        
        super.open(fmtopts, props);

        String fmt = getFormat();
        // Builds "$RDFILE 1" and a "$DATM" line holding month/day/two-digit year and
        // hours:minutes, each field passed to the inherited three-argument appendRight with width
        // 2 and '0' fill.
        if (fmt != null && (fmt.equals("rdf") || fmt.equals("csrdf"))) {
            StringBuffer sbuf = stringBuffer;
            sbuf.setLength(0);
            sbuf.append("$RDFILE 1\n");
            sbuf.append("$DATM    ");
            appendRight(date.getMonth() + 1, 2, '0');
            sbuf.append('/');
            appendRight(date.getDate(), 2, '0');
            sbuf.append('/');
            // Date.getYear counts from 1900, so modulo 100 keeps the last two digits of the year.
            appendRight(date.getYear() % 100, 2, '0');
            sbuf.append(' ');
            appendRight(date.getHours(), 2, '0');
            sbuf.append(':');
            appendRight(date.getMinutes(), 2, '0');
            sbuf.append('\n');
            return sbuf.toString();
        }
        return null;
    }

    /**
     * Gives the base class the first chance at the option at index i; if it consumed characters,
     * its new index is returned as is. This class then handles b followed by a bond length, V2 or
     * V3 with an optional ea or ec suffix after V3, P and *. Any other character leaves i
     * unchanged. The result is the index just past the option.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException  {
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii; // was a common option
        }

        char c = opts.charAt(i);
        // The number is every following digit or '.', so "b2.0x" reads "2.0". The scale maps the
        // given length to 1.54: b3.08 gives 3.08 / 1.54 = 2.0, and b0 gives 1.0. A string that
        // does not parse, such as a bare "b" or "b1.2.3", is ignored and leaves xyzScaleSet false,
        // but i still moves past the scanned characters.
        if (c == 'b') {
            int j;
            for (j = i+1; j < opts.length(); j++) {
                c = opts.charAt(j);
                if ((c < '0' || c > '9') && c != '.') {
                    break;
                }
            }
            String s = opts.substring(i+1, j);
            try {
                double blen = Double.valueOf(s).doubleValue();
                xyzScale = (blen == 0) ? 1.0 : (blen / 1.54);
                xyzScaleSet = true;
            } catch (NumberFormatException ex) {}
            i = j;
        } else if (c == 'V') {
            if (i >= opts.length() - 1) {
                throw new IllegalArgumentException("export option v requires an argument");
            }
            c = opts.charAt(i + 1);
            if (c != '2' && c != '3') {
                throw new IllegalArgumentException("illegal connection table version specified \"V" + c + "\" specified," +
                                                   " must be V2 or V3");
            }
            versionSet = true;
            version3 = (c == '3');
            i += 2;
            // Only after V3 is a trailing 'e' read: "V3ea" turns on conversion with absolute
            // stereo, "V3ec" without it; "V3e" at the end of the string, or followed by any other
            // letter, throws.
            if (version3 && i < opts.length()) {
                c = opts.charAt(i);
                if (c == 'e') {
                    if (i >= opts.length() - 1) {
                        throw new IllegalArgumentException("export option V3e requires an argument");
                    }
                    c = opts.charAt(i + 1);
                    if (c != 'a' && c != 'c') {
                        throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" + c + ", must be V3ec or V3ea.");
                    }
                    convertToEnhStereo = true;
                    absStereo = (c == 'a');
                    i += 2;
                }
            }
        } else if (c == 'P') {
            useMaxPrecision = true;
            i++;
        } else if (c == '*') {
            neverSkipAttach = true;
            i++;
        }

        return i;
    }

    /**
     * Converts a molecule to a format. The format is set with the
     * {@link beldetia.marvin.util.MolExportModule#open open method}.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // The molecule as passed in is kept in the field before preconvert replaces the local
        // reference, so isAPOwritten searches S-groups in the caller's molecule. Clearing
        // stringBuffer here makes each convert call return exactly one record.
        molecule = mol;
        stringBuffer.setLength(0);
        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;

        String fmt = getFormat();
        if (fmt == null) {
            fmt = "mol";
        }

        getOptions();

        mol = preconvert(mol, true, 1, true);

        if (convertToEnhStereo) {
            EnhStereoConverter.convert(mol, absStereo);
        }

        // Version choice starts from the requested version. If V3000 is recommended and V3 was not
        // requested: with no V option the table silently becomes V3000; with an explicit V2 it
        // stays V2000 unless V3000 is required. Example: 1200 atoms with option "V2" throws
        // MolExportException, while without a V option they are written as V3000.
        version3this = version3;

        if (isV3recommended(mol)) {
            if (!version3) {
                if (versionSet) {
                    if (isV3required(mol)) {
                        throw new MolExportException("molecule cannot be represented in V2 format");
                    }
                } else {
                    version3this = true;
                }
            }
        }

        // The rgf and csrgf formats always use R-group output; a plain molecule is then copied
        // into a fresh RgMolecule in the last branch below.
        boolean useRG = fmt.equals("rgf") || fmt.equals("csrgf");
        
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }

            // An RgMolecule without R-group definitions is written like an ordinary molecule
            // unless the format is rgf, so rgmol is dropped.
            useRG |= (rgmol.getRgroupCount() != 0);
            if (!useRG) {
                rgmol = null;
            } else if (rxmol != null) { // ok for RGF but not for molfiles
                if (!versionSet) {
                    version3this = true;
                }
            }
        } else {
            if (useRG) {
                rgmol = new RgMolecule();
                mol.clonelesscopy(rgmol);
            }
        }

        boolean isRDF = (fmt.equals("rdf") || fmt.equals("csrdf"));

        boolean writeMol = true;

        // In RD output a record with a $REGNO property may be written as a registration reference
        // instead of a structure: that happens when the molecule is empty, or when one of its
        // valid properties holds this very molecule or its R-group root, compared by identity.
        if (isRDF) {
            StringBuffer s = stringBuffer;
            String v = mol.getProperty("$REGNO");
            if (v != null) {
                Molecule root = (mol instanceof RgMolecule)
                                   ? ((RgMolecule)mol).getRoot()
                                   : null;

                MPropertyContainer props = mol.properties();

                if (mol.isEmpty()) {
                    writeMol = false;
                } else {
                    for (int i = 0; i < props.size() && writeMol; i++) {
                        String key = props.getKey(i);
                        MProp prop = props.get(key);
                        if (props.isValid(prop)) {
                            Object o = prop.getPropValue();
                            if (o == mol || o == root) {
                                writeMol = false;
                            }
                        }
                    }
                }

                if (!writeMol) {
                    // The first two characters choose the tag and the rest is written as the
                    // number: "MI42" gives "$MIREG 42". An unrecognised prefix switches back to
                    // writing the full structure.
                    if (v.startsWith("MI")) {
                        s.append("$MIREG ");
                    } else if (v.startsWith("ME")) {
                        s.append("$MEREG ");
                    } else if (v.startsWith("RI")) {
                        s.append("$RIREG ");
                    } else if (v.startsWith("RE")) {
                        s.append("$REREG ");
                    } else {
                        writeMol = true;
                    }
                }

                if (!writeMol) {
                    s.append(v.substring(2));
                    s.append('\n');
                }
            }

            // Records that carry a structure get "$MFMT", or "$RFMT" for reactions, before the
            // connection table.
            if (writeMol) {
                stringBuffer.append((rxmol == null) ? "$MFMT\n" : "$RFMT\n");
            }
        }

        // Dispatch: reactions go to the V3000 reaction writer, the R-group file writer or the
        // V2000 reaction writer. A non-reaction with R-groups uses the R-group file writer for
        // V2000; for V3000 it falls to appendCtab, which adds R-group blocks when the molecule is
        // an RgMolecule. Everything else gets a header plus a connection table.
        if (writeMol) {
            if (rxmol != null) {
                if (getMolfileVersion() == 3) {
                    appendRxnV3(rxmol, xyzScale, rgmol);
                } else if (useRG) {
                    appendRgf(rgmol, fmt);
                } else {
                    appendRxnV2(rxmol, fmt);
                }
            } else if (rgmol != null && getMolfileVersion() < 3) {
                appendRgf(rgmol, fmt);
            } else {
                // assert mol != null
                appendHeader(mol);
                appendCtab(mol, fmt);
            }
        }

        // Properties are appended even when the structure was replaced by a registration line; SD
        // records get their "$$$$" terminator inside appendRDForSDFProps.
        if (isRDF || fmt.equals("sdf") || fmt.equals("cssdf")) {
            appendRDForSDFProps(mol);
        }

        return stringBuffer.toString();
    }

    /**
     * Reads the per-convert choice, not the option alone; the dispatch in convert, appendCtab and
     * the scale default depend on it.
     */
    protected int getMolfileVersion() {
        return (version3this) ? 3 : 2;
    }

    /**
     * V3000 is recommended whenever it is required, when any atom belongs to a stereo group, when
     * an R-group query has a reaction root and R-group definitions, and when any R-group number
     * above 999 appears in a definition or on an R-group atom; the V2000 writers skip such
     * numbers.
     */
    private static boolean isV3recommended(Molecule mol) {
        if (isV3required(mol)) {
            return true;
        }
        MoleculeGraph u = mol.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolAtom a = u.getAtom(i);
            if (a.getStereoGroupType() != 0) {
                return true;
            }
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)mol;
            Molecule root = rmol.getRoot();
            if (root instanceof RxnMolecule && rmol.getRgroupCount() != 0) {
                return true;
            }
            for (int i = 0; i < rmol.getRgroupCount(); i++) {
                int id = rmol.getRgroupId(i);
                if (id > 999) {
                    return true;
                }
            }
            MoleculeGraph umol = rmol.getGraphUnion();
            for (int i = 0; i < umol.getAtomCount(); i++) {
                MolAtom a = umol.getAtom(i);
                if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() > 999) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only size forces V3000: more than 999 atoms or bonds, since the V2000 counts line and the
     * bond atom fields are three characters wide.
     */
    private static boolean isV3required(Molecule mol) {
        if (mol.getAtomCount() > 999 || mol.getBondCount() > 999) {
            return true;
        }
        return false;
    }

    /**
     * Writes the three header lines: the name, a program line with the timestamp, the dimension
     * such as "2D" and the energy, then the comment with line breaks flattened.
     */
    private void appendHeader(Molecule mol) {
        StringBuffer s = stringBuffer;
        s.append(mol.getName());
        int dim = mol.getDim();
        s.append("\n  Marvin  ");
        // appendDate(100, 2) gives month, day, two-digit year, hour and minute, ten digits in all.
        appendDate(100, 2);
        s.append((char)('0' + dim));
        s.append("D");
        s.append("          "); //space
        appendEnergy(mol);
        s.append('\n');
        appendComment(mol.getComment());
    }

    /**
     * Appends the ENERGY property as a 6-character integer part, '.', and exactly 5 decimals,
     * truncated rather than rounded. "12.5" becomes four spaces, "12", ".", "5" and four zeros. A
     * missing or unparsable property throws inside the try and adds nothing, as does an integer
     * part of 1000000 or more.
     */
    private void appendEnergy(Molecule mol) {
        StringBuffer s = stringBuffer;
        Double d = null;
        try {
            d = new Double(mol.getProperty("ENERGY"));
        } catch (Exception e) {}

        if (d != null) {
            String str = d.toString();
            int pos = str.indexOf('.');
            String num = str.substring(0, pos);
            int n = Integer.parseInt(num);
            if (n < 1000000) {
                for (int i = 0; i < 6 - num.length(); i++) {
                    s.append(' ');
                }
                s.append(num);
                s.append('.');
                int end;
                int zeros;
                int l = str.length() - pos - 1;
                if (l >= 5) {
                    end = pos + 6;
                    zeros = 0;
                } else {
                    end = str.length();
                    zeros = 5 - l;
                }
                s.append(str.substring(pos + 1, end));
                for (int i = 0; i < zeros; i++) {
                    s.append('0');
                }
            }
        }
    }

    /**
     * Appends month, day, year, hour and minute of the stored timestamp, each zero-padded by the
     * inherited appendRight: the year field is Date.getYear modulo yearMax padded to yearDigits,
     * so (100, 2) gives two digits and (10000, 4) a four-digit field. mapp6 is cleared here too.
     */
    private void appendDate(int yearMax, int yearDigits) {
        mapp6 = false;

        appendRight(date.getMonth() + 1, 2, '0');
        appendRight(date.getDate(), 2, '0');
        appendRight(date.getYear() % yearMax, yearDigits, '0');
        appendRight(date.getHours(), 2, '0');
        appendRight(date.getMinutes(), 2, '0');
    }

    /**
     * Writes one connection table and its terminator. The "cs" names turn on packing. Without a b
     * option the scale is 3/5.6 for V2000 2D tables and 1.0 otherwise, so an x of 5.6 is written
     * as 3.0000 in V2000 2D. appendCtab is also called for each R-group member and reaction
     * component, so the default is recomputed per table.
     */
    private void appendCtab(Molecule mol, String format) throws MolExportException {
        boolean bin6 = (   format.equals("csmol")
                        || format.equals("cssdf")
                        || format.equals("csrdf")
                        || format.equals("csrgf")
                        || format.equals("csrxn")
                       );

        int na = mol.getAtomCount();
        int nb = mol.getBondCount();

        if (!xyzScaleSet) {
            xyzScale = (getMolfileVersion() < 3 && mol.getDim() == 2) ? (3.0 / 5.6) : 1.0;
        }

        // V3000 still begins with a fixed counts line ending in "V3000"; the real counts go into
        // the COUNTS line of the CTAB block that follows.
        if (getMolfileVersion() == 3) {
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");
            appendCtabV3(mol, na, nb, xyzScale, false);
            if (mol instanceof RgMolecule) {
                appendRgroupBlockV3((RgMolecule)mol, xyzScale, true);
            }
        } else {
            appendCtabV2(mol, na, nb, xyzScale, bin6);
        }

        appendMEnd(mol);
    }

    /**
     * Writes a V2000 table in phases. A counting pass sizes one index array per property kind. A
     * second pass writes the atom lines while filling those arrays. Then come the bond lines and
     * the property lines: old atom lists, A and V lines, then M ALS, CHG, RAD, ISO, LOG, RGP, APO,
     * LIN, SUB, RBC, UNS, the S-group lines and M MRV. Both passes must apply identical tests,
     * because the fill pass writes into arrays sized by the first.
     */
    private void appendCtabV2(Molecule mol, int na, int nb, double xyzScale, boolean bin6) {
        StringBuffer s = stringBuffer;
        int i, j;
        int nl = 0; // lists
        int nc = 0; // charges
        int nrad = 0; // radicals
        int niso = 0; // isotopes
        int nsma = 0; // smarts-only properties (atom valence > 14)
        int nrgp = 0; // R-groups
        int napo = 0; // attachment points
        int nlin = 0; // link nodes
        int nsub = 0; // substitution count
        int nrbc = 0; // ring bond count
        int nuns = 0; // unsaturated atoms
        int nCTorU = 0; // cis/trans unspec
            
        for (i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);

            int atno = a.getAtno();
            if ((atno & 0x7f) == MolAtom.LIST) {
                nl++;
            }
            if (a.getCharge() != 0) {
                nc++;
            }
            if (a.getRadical() != 0) {
                nrad++;
            }
            if (a.getMassno() != 0 && !a.isSpecIsotopeSymbolUsed()) {
                niso++;
            }
            if (hasSMARTSOnlyProps(a)) {
                nsma++;
            }
            if (atno == MolAtom.RGROUP) { //r-group
                int rgid = a.getRgroup();
                if (rgid > 0 && rgid < 1000) {
                    nrgp++;
                }
            }
            if (a.getAttach() != 0) {
                if (isAPOwritten(a)) {
                    napo++;
                }
            }
            if (isLinkNode(a, mol)) {
                nlin++;
            }
            if (a.getQPropAsInt("s") != -1) { // substitution count
                nsub++;
            }
            if (a.getQPropAsInt("rb") != -1) { // ring bond count
                nrbc++;
            }
            if (a.getQPropAsInt("u") != -1) { // unsaturated
                nuns++;
            }

        }
        // Bonds with bit 0x80 set in the 0xe0 stereo field are counted for the single MRV CTU line
        // written at the end.
        for (i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            int f = b.getFlags();
            int stereo2 = f & 0xe0;
            if ((stereo2 & 0x80) != 0) {
                nCTorU++;
            }
        }
        
        // The arrays hold zero-based atom indexes; the four left null when empty are only written
        // through when the first pass found a matching atom or bond.
        int[] cA = new int[nc]; // charges
        int[] radA = new int[nrad]; // radicals
        int[] isoA = new int[niso]; // isotopes
        int[] rgpA = new int[nrgp]; // rgroups
        int[] rgpN = new int[nrgp]; // rgroup ids
        int[] subA = new int[nsub];
        int[] rbcA = new int[nrbc];
        int[] unsA = new int[nuns];
        int[] linA = (nlin != 0) ? new int[nlin] : null;
        int[] smaA = (nsma != 0) ? new int[nsma] : null;
        int[] ctuA = (nCTorU != 0) ? new int[nCTorU] : null;
        int[] apoA = (napo != 0) ? new int[napo] : null;

        int irgp = 0;
        int maxRgp = 0;

        // header
        appendRight(na, 3);//Atom Count
        appendRight(nb, 3);//Bond Count
        appendRight(nl, 3);//Atom List
        s.append("  0  ");//STEXT
        // The counts line holds the atom, bond and atom-list counts, then the flag from
        // isAbsStereo and the "V2000" tag.
        s.append(mol.isAbsStereo() ? '1' : '0');//abs Stereo
        s.append("  0            999 V2000\n");//obsolate
            
        // atoms
        nuns = 0;
        // The counters are reset and reused as fill positions. Because the second pass repeats the
        // first pass's tests, each ends back at its first-pass value, which the property writers
        // then use as the entry count; nl is not reset and keeps the list count.
        nsub = 0;
        nrbc = 0;
        nlin = 0;
        napo = 0;
        nsma = 0;
        irgp = 0;
        niso = 0;
        nrad = 0;
        nc = 0;
        for (i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);

            int chg = a.getCharge();
            int v = a.getValenceProp();
            int aamap = a.getAtomMap();
            int rxnstereo = a.getReactionStereo(); // 0, -1, 1 (not_inversion/unknown, inversion, retention)
            int massno = a.getMassno();
            int atno = a.getAtno();
            boolean stereoCare = a.getStereoCare();
            boolean specH = isImplicitHcountImportant(a);

            // An atom line is packed only for compressed formats, and only when the atom has no
            // valence property, no important implicit H count, no stereo-care flag, no map number
            // and no reaction stereo, and is not a pseudo atom, because the packed line holds only
            // coordinates and atomic number. Charges, isotopes and the like still go to M lines.
            mapp6 = (bin6 && v == -1 && !specH && !stereoCare && aamap == 0 && rxnstereo == 0 && atno != MolAtom.PSEUDO);
            double z0 = a.getZ();
            if (chg != 0) {
                cA[nc++] = i;
            }
            if (a.getRadical() != 0) {
                radA[nrad++] = i;
            }
            if (massno != 0 && !a.isSpecIsotopeSymbolUsed()) {
                isoA[niso++] = i;
            }

            if (hasSMARTSOnlyProps(a)) {
                smaA[nsma++] = i;
            }

            if (atno == MolAtom.RGROUP) { // R-group
                int k = a.getRgroup();
                if (k > 0 && k < 1000) {
                    rgpA[irgp] = i;
                    if (k > maxRgp) {
                        maxRgp = k;
                    }
                    rgpN[irgp] = k;
                    irgp++;
                }
            }
            if (a.getAttach() != 0) {
                if (isAPOwritten(a)) {
                    apoA[napo++] = i;
                }
            }
            if (isLinkNode(a, mol)) {
                linA[nlin++] = i;
            }
            if (a.getQPropAsInt("s") != -1) { // substitution count
                subA[nsub++] = i;
            }
            if (a.getQPropAsInt("rb") != -1) { // ring bond count
                rbcA[nrbc++] = i;
            }
            if (a.getQPropAsInt("u") != -1) { // unsaturated
                unsA[nuns++] = i;
            }

            appendRight(xyzScale * a.getX());
            appendRight(xyzScale * a.getY());

            // Packed line: x and y take four base-64 characters each, z only when it is not zero
            // at four decimals (|z| above 0.00005), then the atomic number in two characters;
            // atomic number 8 with z = 0 writes x, y, then "80".
            if (mapp6) {
                double z = xyzScale * z0;
                if (z < -0.00005 || z > 0.00005) {
                    appendRight(z);
                }
                appendRight(atno, 2);
                s.append('\n');
            } else {
                appendRight(xyzScale * z0);
                s.append(' ');
                
                // symbolOf writes "A" for pseudo-atom names longer than three characters; the full
                // name then goes into an A alias line below.
                appendLeft(symbolOf(a), 3);

                s.append(" 0");
                // Charge code: +1, +2 and +3 become 3, 2 and 1, and -1, -2 and -3 become 5, 6 and
                // 7; any other charge writes 0 and survives only in the M CHG line.
                appendRight(getV1charge(chg), 3);

                s.append("  ");
                int para = mol.getLocalParity(i);
                // Parity 16 writes 1, 32 writes 2, 0 writes 0, and any other value writes 3.
                s.append((para == 0) ? (0) : (para == 16) ? (1) : (para == 32) ? 2 : (3));

                int qhcount = a.getQPropAsInt("H");
                s.append("  ");
                // The query H count is written shifted by one: unset (-1) gives 0, 0 gives 1, 3
                // gives 4, and 9 or more gives 0.
                s.append(qhcount < 9 ? qhcount + 1 : 0);

                s.append("  ");
                s.append(stereoCare ? '1' : '0');
                // Valence -1 (none) writes 0, valence 0 writes 15, other values are written as
                // given; values above 14 also trigger an M MRV SMA line through
                // hasSMARTSOnlyProps.
                appendRight((v == 0) ? 15 : (v > 0) ? v : 0, 3);
                s.append("  0  0  0");

                appendRight(aamap, 3); //------- 22-27: -- Reaction atom to atom mapping
                appendRight(rxnstereo, 3); //---- 28-31: -- Inversion/retention for rxn
                s.append("  0\n");
            }

        }

        // Atom Blocks done
        // ..................................................
        // bonds
        nCTorU = 0;

        // Each bond line names both atoms by their one-based position from mol.indexOf.
        for (i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            int flags = b.getFlags();
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();

            int j1 = mol.indexOf(a1);
            int j2 = mol.indexOf(a2);

            int topology = flags & MolBond.TOPOLOGY_MASK;
            int rCenter = flags & 0x1e000000;
            int type = flags & MolBond.TYPE_MASK;
            int stereo1 = flags & MolBond.STEREO1_MASK;
            int stereo2 = flags & 0xe0;

            if ((stereo2 & 0x80) != 0) {
                ctuA[nCTorU++] = i;
            }

            int molstereo = 0;

            // Stereo code: a double bond with both bits of mask 96 set writes 3; for other bonds
            // stereo1 values 8, 16 and 24 write 1, 6 and 4; everything else writes 0.
            if (type == MolBond.DOUBLE) {
                int mask = 96;
                if ((stereo2 & mask) == mask) {
                    molstereo = 3; // special stereo value for double bonds
                }
            } else if (stereo1 == 8) {
                molstereo = 1;
            } else if (stereo1 == 16) {
                molstereo = 6;
            } else if (stereo1 == 24) {
                molstereo = 4;
            }

            // Bond packing is used only for compressed formats and only for bonds without
            // topology, because the packed line has no topology field.
            mapp6 = (topology == 0) ? bin6 : false; // bonds with topology are not written in binary format
            int isize = (mapp6) ? (2) : (3);

            appendRight(j1 + 1, isize); // first atom of the bond
            appendRight(j2 + 1, isize); // second atom of the bond
            // Packed bond: two base-64 characters per atom index, then one character holding the
            // type plus the stereo code shifted left by 3; type 2 with code 3 gives 2 | 24 = 26,
            // written as 'Q'.
            if (mapp6) {
                int f = b.getFlags() & 0x3f;
                appendRight(type | (molstereo << 3), 1);
                s.append('\n');
            } else {
                s.append("  ");
                // Type 0 is written as '8'; other types as their digit.
                s.append((char)((type == 0) ? ('8') : ('0' + type)));

                s.append("  ");
                s.append((char)('0' + molstereo));
                s.append("  0  ");
                // Topology 512 writes 1 and any other non-zero topology writes 2.
                s.append((topology == 0) ? ('0') : (topology == 512) ? ('1') : ('2'));

                // The bits under mask 0x1e000000 are translated to one of six reacting-centre
                // codes (-1, 1, 2, 4, 8, 12); any other combination writes 0.
                if (rCenter > 0) {
                    int rCenterFlag = flags & 0x1e000000;
                    if (rCenterFlag == 167772160) {
                        s.append(" -1\n");
                    } else if (rCenterFlag == 33554432) {
                        s.append("  1\n");
                    } else if (rCenterFlag == 201326592) {
                        s.append("  2\n");
                    } else if (rCenterFlag == 67108864) {
                        s.append("  4\n");
                    } else if (rCenterFlag == 100663296) {
                        s.append("  8\n");
                    } else if (rCenterFlag == 134217728) {
                        s.append(" 12\n");
                    } else {
                        s.append("  0\n");
                    }
                } else {
                    s.append("  0\n");
                }

            }
        }
        // Clears packing so the property lines and anything after them are plain text.
        mapp6 = false;

        // bond blocks done

        //-----------------
        //'A',
        //'V',
        //'M  ALS',
        //'M  LOG',
        //'M  RGP',
        //'M  SUB',
        //'M  RBC',
        //'M  UNS',

        //-----------------

        // collect list nodes
        for (i = 0; i < na; i++) {
            // Old-style atom-list line: atom number, F when the atom number equals the list code
            // exactly or T for other codes with the same low seven bits, the element count capped
            // at 5, and each element's atomic number right-aligned in four characters.
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            int[] list = a.getList();
            int count = (list != null) ? (list.length) : 0;
            if (count != 0) {
                if ((atno & 0x7f) == MolAtom.LIST) {
                    if (count > 5) {
                        count = 5;
                    }
                    appendRight(i + 1, 3); // atom number
                    s.append((atno == MolAtom.LIST) ? (" F") : (" T"));
                    appendRight(count, 5); // atom count
                    for (j = 0; j < count; j++) {
                        appendRight(list[j], 4); // atom symbol
                    }
                    s.append('\n');
                }
            }
        }
        // list node blocks done

        // alias blocks
        for (i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            // Alias text passes through convert2MDL. Ordinary atoms write any non-empty alias;
            // pseudo atoms only when the name is longer than three characters, since shorter names
            // already fit the symbol column, and then the name is wrapped in single quotes.
            String aliasstr = convert2MDL(a.getAliasstr());
            if (aliasstr != null && aliasstr.length() != 0) {
                boolean pseudo = (a.getAtno() == MolAtom.PSEUDO);
                if (!pseudo || aliasstr.length() > 3) {
                    s.append("A  ");
                    appendRight(i + 1, 3); // atom number
                    s.append('\n');
                    if (pseudo) {
                        s.append('\'');
                    }
                    s.append(aliasstr);
                    if (pseudo) {
                        s.append('\'');
                    }
                    s.append('\n');
                }
            }
        }
        // alias blocks done
            
        // value blocks
        for (i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            // V lines carry the atom's extra label text after the atom number.
            String valueString = a.getExtraLabel();
            if (valueString != null && valueString.length() != 0) {
                if (valueString.length() > 0) {
                    s.append("V  ");
                    appendRight(i + 1, 3); // atom number
                    s.append(" ");
                    s.append(valueString);
                    s.append('\n');
                }
            }
        }

        // Each ALS line advances l from the previous list atom to the next atom whose low seven
        // bits give the list code, once per counted list atom, so the lines follow atom order.
        // Unlike the old block, all elements are written, as left-aligned symbols, with the count
        // placed before the F/T flag.
        int l = -1;
        for (j = 0; j < nl; j++) {
            MolAtom a = null;
            int type = 0;
            do {
                a = mol.getAtom(++l);
                type = a.getAtno();
            } while ((type & 0x7f) != MolAtom.LIST);
            s.append("M  ALS ");
            appendRight(l + 1, 3);

            int[] list = a.getList();
            int count = (list != null) ? (list.length) : 0;

            appendRight(count, 3); // atom count
            s.append((type == MolAtom.LIST) ? (" F ") : (" T "));
            for (i = 0; i < count; i++) {
                appendLeft(MolAtom.symbolOf(list[i]), 4); // atom symbol
            }
            s.append('\n');
        }
        // list node blocks done

        // charge
        if (nc != 0) {
            // Like the other M property lines, charges go eight entries per line: 19 charged atoms
            // give lines of 8, 8 and 3 entries, each entry being the one-based atom number and the
            // value in four characters.
            int count = 0;
            while (count < nc) {
                int n = (nc - count < 8) ? (nc - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  CHG");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(cA[count] + 1, 4); // atom index
                    appendRight(mol.getAtom(cA[count]).getCharge(), 4); // charge
                    count++;
                }
                s.append('\n');
            }
        }
        // charge blocks done

        // radical
        if (nrad != 0) {
            int count = 0;
            while (count < nrad) {
                int n = (nrad - count < 8) ? (nrad - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  RAD");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(radA[count] + 1, 4); // atom index
                    MolAtom a = mol.getAtom(radA[count]);
                    // Radical values are translated by convertRadical; unknown values become 0.
                    int r = convertRadical(a.getRadical()); // radical
                    appendRight(r, 4);
                    count++;
                }
                s.append('\n');
            }
        }
        // radicals done

        // atom mass
        if (niso != 0) {
            int count = 0;
            while (count < niso) {
                int n = (niso - count < 8) ? (niso - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  ISO");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(isoA[count] + 1, 4); // atom index
                    appendRight(mol.getAtom(isoA[count]).getMassno(), 4); // mass
                    count++;
                }
                s.append('\n');
            }
        }
        // masses done
        appendRlogicLines(mol);

        // R-groups
        if (nrgp != 0) {
            int count = 0;
            while (count < nrgp) {
                int n = (nrgp - count < 8) ? (nrgp - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                // Each RGP entry pairs an R-group atom with its R-group number; only numbers from
                // 1 to 999 were collected in the passes above.
                s.append("M  RGP");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(rgpA[count] + 1, 4); // atom index
                    int k = rgpN[count];
                    if (k < 0) {
                        k = maxRgp - k;
                    }
                    appendRight(k, 4); // r-group index
                    count++;
                }
                s.append('\n');
            }
        }
        // r-group blocks done

        // attachment points
        if (napo != 0) {
            // All attachment points share one APO line with no split at eight; each entry is the
            // atom number and its getAttach value.
            s.append("M  APO");
            appendRight(napo, 3);
            for (i = 0; i < napo; i++) {
                int k = apoA[i];
                appendRight(k + 1, 4); // atom index
                appendRight(((MolAtom)mol.getNode(k)).getAttach(), 4);
            }
            s.append('\n');
        }
        // attachment point blocks done

        // link nodes
        if (nlin != 0) {
            int count = 0;
            while (count < nlin) {
                // LIN lines hold at most four entries, because each entry takes four numbers: the
                // atom, its maximum repetitions and two outer neighbour atoms.
                int n = (nlin - count < 4) ? (nlin - count) : (4);
                if (n == 0) {
                    n = 4;
                }
                s.append("M  LIN");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(linA[count] + 1, 4); // atom index
                
                    MolAtom a = mol.getAtom(linA[count]);
                    appendRight(a.getMaxRepetitions(), 4); // max repetitions

                    // An outer-atom value is a position in the node's own bond list; it is used
                    // only when it is below getBondCount, and is then mapped to the neighbour's
                    // index in the molecule; otherwise the neighbour stays -1.
                    int out1 = a.getLinkNodeOuterAtom(0);
                    int out2 = a.getLinkNodeOuterAtom(1);
                    int i1 = -1;
                    if (out1 != -1 && out1 < a.getBondCount()) {
                        i1 = mol.indexOf(a.getLigand(out1));
                    }
                    int i2 = -1;
                    if (out2 != -1 && out2 < a.getBondCount()) {
                        i2 = mol.indexOf(a.getLigand(out2));
                    }

                    // The pair is sorted ascending and written one-based, so a missing neighbour
                    // (-1) becomes 0 and comes first: neighbours 5 and -1 are written as 0 and 6.
                    if (i1 > i2) {
                        int tmp = i1;
                        i1 = i2;
                        i2 = tmp;
                    }
                    appendRight(i1 + 1, 4);
                    appendRight(i2 + 1, 4);
                    
                    count++;
                }
                s.append('\n');
            }
        }
        // link nodes blocks done

        // substitutions
        if (nsub != 0) {
            // Only atoms whose s query property is set were collected, so an unset value does not
            // reach this line.
            int count = 0;
            while (count < nsub) {
                int n = (nsub - count < 8) ? (nsub - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SUB");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(subA[count] + 1, 4); // atom index
                    int v = mol.getAtom(subA[count]).getQPropAsInt("s");
                    if (v == 0) {
                        v = -1; // zero is written as -1
                    }
                    appendRight(v, 4); // substituion count
                    count++;
                }
                s.append('\n');
            }
        }
        // substitutions done

        // ring bond counts
        if (nrbc != 0) {
            int count = 0;
            while (count < nrbc) {
                int n = (nrbc - count < 8) ? (nrbc - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  RBC");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(rbcA[count] + 1, 4); // atom index
                    int v = mol.getAtom(rbcA[count]).getQPropAsInt("rb");
                    if (v == 0) {
                        v = -1; // zero is written as -1
                    }
                    appendRight(v, 4); // ring bond count
                    count++;
                }
                s.append('\n');
            }
        }
        // ring bond counts done

        // unsaturated
        if (nuns != 0) {
            int count = 0;
            while (count < nuns) {
                int n = (nuns - count < 8) ? (nuns - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  UNS");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    appendRight(unsA[count] + 1, 4); // atom index
                    appendRight(mol.getAtom(unsA[count]).getQPropAsInt("u"), 4); // unsaturated
                    count++;
                }
                s.append('\n');
            }
        }
        // unsaturated done

        // sgroups

        int nsg = mol.getSgroupCount();
        // STY lines give each S-group's one-based position and type code, eight per line. While
        // walking them, each S-group with a parent records the pair (own index, parent index) for
        // the SPL lines.
        Vector pcsgroups = null;
        if (nsg != 0) {
            int count = 0;
            while (count < nsg) {
                int n = (nsg - count < 8) ? (nsg - count) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  STY");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    Sgroup sg = mol.getSgroup(count);
                    appendRight(count + 1, 4); // sgroup index
                    s.append(' ');
                    int type = sg.getType(); // sgroup type
                    s.append(SGROUP_TYPES[type]);

                    Sgroup psg = sg.getParentSgroup();
                    if (psg != null) {
                        if (pcsgroups == null) {
                            pcsgroups = new Vector();
                        }
                        pcsgroups.addElement(new Integer(count));
                        pcsgroups.addElement(new Integer(mol.indexOf(psg)));
                    }

                    count++;
                }
                s.append('\n');
            }
        }
        // sgroup types done
            
        // parent sgroups
        if (pcsgroups != null) {
            // The vector holds flat pairs, so half its size is the number of SPL entries; j counts
            // entries and reads elements 2j and 2j + 1.
            int nspl = pcsgroups.size() / 2;
            for (j = 0; j < nspl; ) {
                int n = (nspl - j < 8) ? (nspl - j) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SPL");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    int k1 = ((Integer)pcsgroups.elementAt(2 * j)).intValue();
                    int k2 = ((Integer)pcsgroups.elementAt(2 * j + 1)).intValue();
                    appendRight(k1 + 1, 4); // sgroup index
                    appendRight(k2 + 1, 4); // parent sgroup index
                    j++;
                }
                s.append('\n');
            }
        }
        // parent sgroups done

        // ordered component sgroups
        int nfsg = mol.countOrderedComponentSgroups();
        int nsgs = mol.getSgroupCount();
        int count = 0;
        int componentCount = 0;
        int n = 0;
        // SNC lines list ordered-component S-groups: the inner while moves count past other
        // S-groups, so the loop relies on countOrderedComponentSgroups equalling the number of
        // S-groups for which isOrderedComponentSgroup is true.
        if (nfsg != 0) {
            while (count < nsgs && componentCount < nfsg) {
                n = (nfsg - componentCount < 8) ? (nfsg - componentCount) : (8);
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SNC");
                appendRight(n, 3); // atom number
                for (i = 0; i < n; i++) {
                    while (!mol.getSgroup(count).isOrderedComponentSgroup()) {
                        count++;
                    }

                    Sgroup sg = mol.getSgroup(count);
                    appendRight(count + 1, 4); // sgroup index
                    // The order number is the subscript without its first character, parsed as an
                    // integer; a remainder that is not a number throws NumberFormatException.
                    int order = Integer.parseInt(sg.getSubscript().substring(1));
                    appendRight(order, 4); // structure order
                    componentCount++;
                    count++;
                }
                s.append('\n');
            }
        }
        // ordered component sgroups done

        //'M  STY',
        //'M  SST',
        //'M  SPL',
        //'M  SSA',
        //'M  SMT',
        //'M  SNC',
        //'M  SDS EXP',
        //'M  SDS EXP',
        //'M  SCN',
        //'M  SDI',

        for (i = 1; i <= mol.getSgroupCount(); i++) {
            // One block of lines per S-group, numbered i from 1 in S-group order: SST subtype, SCN
            // connectivity, SAL atoms, SPA repeating-unit atoms, SDI brackets, SBL crossing bonds,
            // SMT label or multiplier, data lines and the expanded flag.
            Sgroup sg = mol.getSgroup(i - 1);
            int type = sg.getType();

            int subtype = sg.getSubType();
            if (subtype != 0) {
                s.append("M  SST  1");
                appendRight(i, 4);
                s.append(' ');
                s.append(SGROUP_SUBTYPES[subtype]);
                s.append('\n');
            }

            int scn = sg.getConnectivity();
            if (scn != 0) {
                s.append("M  SCN  1");
                appendRight(i, 4);
                s.append(' ');
                s.append(SGROUP_CONNECTIVITIES[scn]);
                s.append(" \n");
            }

            // sgroup atoms
            n = sg.getAtomCount();

            for (j = 0; j < n; j += 15) {
                // Lists are split into lines of up to fifteen: for 20 atoms, j = 0 writes 15 and j
                // = 15 writes the remaining 5; for exactly 30, the second line also gets 15
                // because 15 < 15 is false.
                int m = (j < n - 15) ? (15) : (n - j);
                s.append("M  SAL");
                appendRight(i, 4); // sgroup line number
                appendRight(m, 3);
                m += j;
                for (int k = j; k < m; k++) {
                    appendRight(mol.indexOf(sg.getAtom(k)) + 1, 4);
                }
                s.append('\n');
            }

            // sgroup parent atoms

            if (sg instanceof MultipleSgroup) {
                MultipleSgroup mulsg = (MultipleSgroup)sg;
                n = mulsg.getRepeatingUnitAtomCount();

                for (j = 0; j < n; j += 15) {
                    int m = (j < n - 15) ? (15) : (n - j);
                    s.append("M  SPA");
                    appendRight(i, 4); // sgroup line number
                    appendRight(m, 3);
                    m += j;
                    for (int k = j; k < m; k++) {
                        MolAtom a = mulsg.getRepeatingUnitAtom(k);
                        appendRight(mol.indexOf(a) + 1, 4);
                    }
                    s.append('\n');
                }
            }

            // sgroup bracket coordinates
            if (type != Sgroup.ST_SUPERATOM
                 && type != Sgroup.ST_DATA
                 && type != Sgroup.ST_COMPONENT
                 && type != Sgroup.ST_MIXTURE
                 && type != Sgroup.ST_FORMULATION) {
                // Bracket coordinates come as two rows of six numbers; k % 3 == 2 skips positions
                // 2 and 5, so each SDI line gets four numbers, and the second row is written
                // first.
                double[][] coords = getBracketCoords(sg);
                for (j = 0; j < 2; j++) {
                    s.append("M  SDI");
                    appendRight(i, 4); // sgroup line number
                    appendRight(4, 3);

                    int k;
                    for (k = 0; k < 6; k++) {
                        if (k % 3 == 2) {
                            continue;
                        }
                        appendRight(xyzScale * coords[1 - j][k]);
                    }
                    s.append('\n');
                }
            }
            if (type == Sgroup.ST_MIXTURE
                     || type == Sgroup.ST_COMPONENT
                     || type == Sgroup.ST_FORMULATION) {
                // Mixture, component and formulation S-groups take their brackets from
                // getBracketCoordsfromChildren, written in the same four-number layout.
                double[][] coords = getBracketCoordsfromChildren(sg);
                for (j = 0; j < 2; j++) {
                    s.append("M  SDI");
                    appendRight(i, 4); // sgroup line number
                    appendRight(4, 3);
                    int k;
                    for (k = 0; k < 6; k++) {
                        if (k % 3 == 2) {
                            continue;
                        }
                        appendRight(xyzScale * coords[1 - j][k]);
                    }
                    s.append('\n');
                }
            }
            // crossing bonds
            if (type == Sgroup.ST_SUPERATOM
                     || type == Sgroup.ST_MULTIPLE) {

                // Only superatom and multiple S-groups list crossing bonds, fifteen per SBL line,
                // as one-based bond numbers.
                MolBond[] sgbonds = sg.findCrossingBonds();
                for (j = 0; j < sgbonds.length; j += 15) {
                    int m = (j < sgbonds.length - 15) ? (15) : (sgbonds.length - j);
                    s.append("M  SBL");
                    appendRight(i, 4); // sgroup line number
                    appendRight(m, 3);
                    m += j;
                    for (int k = j; k < m; k++) {
                        appendRight(mol.indexOf(sgbonds[k]) + 1, 4);
                    }
                    s.append('\n');
                }
            }
            // sgroup names
            if (type == Sgroup.ST_SUPERATOM) {
                // Superatom labels go through convert2MDL and an empty label writes no SMT line,
                // while a multiple S-group always writes its multiplier.
                String name = convert2MDL(sg.getSubscript());
                if (name.length() != 0) {
                    s.append("M  SMT");
                    appendRight(i, 4); // sgroup line number
                    s.append(' ');
                    s.append(name);
                    s.append('\n');
                }
            }
            if (type == Sgroup.ST_MULTIPLE) {
                s.append("M  SMT");
                appendRight(i, 4); // sgroup line number
                s.append(' ');
                s.append(((MultipleSgroup)sg).getMultiplier());
                s.append('\n');
            }

            // sgroup data fields
            if (type == Sgroup.ST_DATA) {
                appendDataSgroupV2(sg, i);
            }

            // sgroup expanded
            if (sg.getXState() == 1 && sg instanceof Expandable && ((Expandable)sg).isExpanded()) {
                // The EXP flag is written only for an Expandable S-group that reports isExpanded
                // and has an XState of 1.
                s.append("M  SDS EXP  1");
                appendRight(i, 4); // sgroup line number
                s.append('\n');
            }
        }

        //-----------------
        //'M  MRV'
        for (i = 0; i < nsma; i++) {
            // Each atom with query-only properties gets its own MRV SMA line holding the symbol
            // from getAtomSymbol.
            s.append("M  MRV SMA");
            int k = smaA[i];
            appendRight(k + 1, 4); // atom index
            s.append(' ');
            MolAtom a = mol.getAtom(k);
            s.append(a.getAtomSymbol(33, -1, null, null));
            s.append('\n');
        }

        // All cis/trans-unspecified bonds share one CTU line with their count and one-based bond
        // numbers, with no split into several lines.
        if (nCTorU != 0) {
            s.append("M  MRV CTU");
            appendRight(nCTorU, 3); // atom number
            for (i = 0; i < nCTorU; i++) {
                appendRight(ctuA[i] + 1, 4); // atom index
            }
            s.append('\n');
        }
    }

    /**
     * Writes a data S-group as an SDT line, an SDD display line and its data lines. The SDT line
     * holds the field name padded to 30, the type F, N, T or blanks, the units padded to 20, a
     * two-character query code and the query operator.
     */
    private void appendDataSgroupV2(Sgroup sg, int sgroupNo) {
        DataSgroup dsg = (DataSgroup)sg;
        StringBuffer s = stringBuffer;

        //  10 20 30 40 50 60 70 80 90
        //M  SDT   1 DAT----------------------------- F -------------------- NYY
        //M  SDD   1    0.0000   -20.0000    DAu      ALL      0       0

        s.append("M  SDT");
        appendRight(sgroupNo, 4); // sgroup index
        s.append(' ');
        appendLeft(dsg.getFieldName(), 30);
        String typeS = "  ";
        if (dsg.getFieldType() == 1) {
            typeS = "F ";
        } else if (dsg.getFieldType() == 2) {
            typeS = "N ";
        } else if (dsg.getFieldType() == 3) {
            typeS = "T ";
        }
        appendLeft(typeS, 2);
        appendLeft(dsg.getUnits(), 20);
        appendLeft(dsg.getQueryCode(), 2);
        s.append((dsg.getQueryOp() == null) ? "" : (dsg.getQueryOp()));
        s.append("\n");

        s.append("M  SDD");
        appendRight(sgroupNo, 4); // sgroup index
        s.append(' ');
        // getSDDData formats the display fields in its own buffer, so the same text also serves
        // the V3000 FIELDDISP field.
        String sddData = getSDDData(dsg);
        s.append(sddData);
        s.append("  \n");

        for (int i = 0; i < dsg.getDataLineCount(); i++) {
            appendDataSgroupLineV2(dsg.getDataLine(i), s, sgroupNo);
        }
    }

    /**
     * Splits one data line into 69-character SCD lines followed by a final SED line: a
     * 150-character line gives SCD with 69, SCD with 69 and SED with 12. An empty line still
     * writes one SED line.
     */
    private void appendDataSgroupLineV2(String line, StringBuffer s, int sgroupNo) {
        while (line.length() > 69) {
            s.append("M  SCD");
            appendRight(sgroupNo, 4); // sgroup index
            s.append(' ');
            s.append(line.substring(0, 69));
            s.append('\n');
            line = line.substring(69);
        }
        s.append("M  SED");
        appendRight(sgroupNo, 4); // sgroup index
        s.append(' ');
        s.append(line);
        s.append('\n');
    }

    /**
     * Maps a charge to the atom-line code 4 - chg for charges from -3 to 3 and 0 otherwise; -2
     * gives 6.
     */
    private int getV1charge(int chg) {
        if (chg == 0) {
            return 0;
        }
        if (chg < -3 || chg > 3) {
            return 0;
        }
        return 4 - chg;
    }

    /**
     * Writes a V3000 CTAB block. The COUNTS line holds atoms, bonds, the number of S-groups that
     * pass the filter and the chiral flag; then come atom lines, bond lines, link nodes, S-groups
     * and the stereo collection. Each line records lineStartIndex before its first character so
     * appendV3field and appendV3list can measure and wrap it. stmp is scratch space for those
     * helpers, and inRgroupBlock is handed to the S-group filter.
     */
    private void appendCtabV3(Molecule mol,
                              int na, int nb,
                              double xyzScale,
                              boolean inRgroupBlock) {
        StringBuffer s = stringBuffer;
        StringBuffer stmp = new StringBuffer();
        int i, j;

        s.append("M  V30 BEGIN CTAB\n");
        s.append("M  V30 COUNTS ");
        s.append(na);
        s.append(' ');
        s.append(nb);

        int ns = getSgroupCount(mol, inRgroupBlock);
        s.append(' ');
        s.append(ns); // sgroup count
        s.append(" 0 "); // 3D constraint count
        s.append(mol.isAbsStereo() ? '1' : '0');
        s.append("\nM  V30 BEGIN ATOM\n");

        Vector linA = null;
        for (i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);

            int chg = a.getCharge();
            a.getValenceProp();
            int aamap = a.getAtomMap();
            a.getImplicitHcount();
            
            int atno = a.getAtno();

            lineStartIndex = s.length();
            s.append("M  V30 ");
            s.append(i + 1);
            s.append(' ');
            // Atom lists write their symbols in brackets, and the NOTLIST code adds quotes and
            // NOT, e.g. "NOT [N,O]"; pseudo atoms write their alias, all others their symbol.
            if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
                s.append((atno == MolAtom.NOTLIST) ? ("\"NOT [") : ("["));
                int[] list = a.getList();
                for (j = 0; j < list.length; j++) {
                    if (j > 0) {
                        s.append(',');
                    }
                    String sym = MolAtom.symbolOf(list[j]);
                    s.append(sym);
                }
                s.append((atno == MolAtom.NOTLIST) ? ("]\"") : ("]"));
            } else if (atno == MolAtom.PSEUDO) {
                s.append(a.getAliasstr());
            } else {
                s.append(a.getSymbol());
            }
            s.append(' ');
            appendCoordV3(xyzScale * a.getX());
            s.append(' ');
            appendCoordV3(xyzScale * a.getY());
            s.append(' ');
            appendCoordV3(xyzScale * a.getZ());
            s.append(' ');
            // The number after the coordinates is the atom map, 0 when the atom is unmapped.
            s.append(aamap);
            
            if (chg != 0) { // atom charge
                appendV3field("CHG", chg, stmp);
            }
            
            //---  The number of unpaired electrons. Possible values:
            //---  0 = None
            //---  1 = Singlet
            //---  2 = Doublet
            //---  3 = Triplet

            int rad = a.getRadical();
            if (rad != 0) {
                appendV3field("RAD", convertRadical(rad), stmp);
            }
            int para = mol.getLocalParity(i);
            // CFG uses the same parity mapping as the V2000 atom line: 16 gives 1, 32 gives 2, any
            // other non-zero value gives 3.
            if (para != 0) {

                //---  CFG     atom stereo parity
                
                appendV3field("CFG", (para == 0) ? (0) : (para == 16) ? (1) : (para == 32) ? 2 : (3), stmp);
            }
            int mass = a.getMassno();
            if (mass != 0 && !a.isSpecIsotopeSymbolUsed()) {
                
                appendV3field("MASS", mass, stmp);
            }
            int val = a.getValenceProp();
            if (val != -1) {
                // For VAL and HCOUNT an explicit 0 is written as -1, while -1 means unset and
                // writes no field.
                if (val == 0) {
                    val = -1;
                }
                
                appendV3field("VAL", val, stmp);
            }
            int qhcount = a.getQPropAsInt("H");
            if (qhcount != -1) {
                if (qhcount == 0) {
                    qhcount = -1;
                }
                
                appendV3field("HCOUNT", qhcount, stmp);
            }
            if (a.getStereoCare()) {
                
                appendV3field("STBOX", 1, stmp);
            }
            int rxnstereo = a.getReactionStereo();
            if (rxnstereo != 0) {
                
                appendV3field("INVRET", rxnstereo, stmp);
            }
            int subst = a.getQPropAsInt("s");
            // SUBST and RBCNT follow the same rule, with 0 written as -1 and -1 skipped; UNSAT is
            // written for any set value.
            if (subst == 0) {
                appendV3field("SUBST", -1, stmp);
            } else if (subst != -1) {
                appendV3field("SUBST", subst, stmp);
            }
            int unsat = a.getQPropAsInt("u");
            if (unsat != -1) {

                appendV3field("UNSAT", unsat, stmp);
            }
            int rbcnt = a.getQPropAsInt("rb");
            if (rbcnt == 0) {
                appendV3field("RBCNT", -1, stmp);
            } else if (rbcnt != -1) {
                appendV3field("RBCNT", rbcnt, stmp);
            }
            int attach = a.getAttach();
            
            if (attach != 0) {
                // Attachment value 3 is written as ATTCHPT=-1; unlike V2000, this field does not
                // consult isAPOwritten.
                appendV3field("ATTCHPT", (attach == 3) ? -1 : attach, stmp);
            }

            if (a.getAtno() == MolAtom.RGROUP) { // R-group

                int[] data = new int[1];
                data[0] = a.getRgroup();
                // The R-group number goes out as a one-element list, e.g. "RGROUPS=(1 2)" for
                // R-group 2.
                appendV3list("RGROUPS", data, stmp);
            }

            // Link nodes are gathered here and written after the bond block.
            if (isLinkNode(a, mol)) {
                if (linA == null) {
                    linA = new Vector();
                }
                linA.addElement(a);
            }
            s.append('\n');
        }
        s.append("M  V30 END ATOM\n");

        // bonds
        if (nb != 0) {
            s.append("M  V30 BEGIN BOND\n");
            for (i = 0; i < nb; i++) {
                lineStartIndex = s.length();
                s.append("M  V30 ");
                s.append(i + 1);
                s.append(' ');

                MolBond b = mol.getBond(i);
                int flags = b.getFlags();
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();

                int j1 = mol.indexOf(a1);
                int j2 = mol.indexOf(a2);

                int type = flags & MolBond.TYPE_MASK;
                // Type 0 writes 8, as in V2000.
                s.append((char)((type == 0) ? ('8') : ('0' + type)));

                s.append(' ');
                s.append(j1 + 1);
                s.append(' ');
                s.append(j2 + 1);

                int stereo1 = flags & MolBond.STEREO1_MASK;

                if (stereo1 != 0) {
                    // Bond CFG: stereo1 8 gives 1, 16 gives 3, and any other non-zero value gives
                    // 2, whereas the V2000 line uses 1, 6 and 4 for 8, 16 and 24.
                    appendV3field("CFG", (stereo1 == 8) ? (1) : ((stereo1 == 16) ? (3) : (2)), stmp);
                }

                int topo = flags & MolBond.TOPOLOGY_MASK;
                if (topo != 0) {
                    appendV3field("TOPO", (topo == 512) ? (1) : (2), stmp);
                }
                int rCenterFlag = flags & 0x1e000000;
                // Same six reacting-centre codes as the V2000 line; an unmatched combination
                // writes no RXCTR field.
                if (rCenterFlag != 0) {
                    if (rCenterFlag == 167772160) {
                        rCenterFlag = -1;
                    } else if (rCenterFlag == 33554432) {
                        rCenterFlag = 1;
                    } else if (rCenterFlag == 201326592) {
                        rCenterFlag = 2;
                    } else if (rCenterFlag == 67108864) {
                        rCenterFlag = 4;
                    } else if (rCenterFlag == 100663296) {
                        rCenterFlag = 8;
                    } else if (rCenterFlag == 134217728) {
                        rCenterFlag = 12;
                    } else {
                        rCenterFlag = 0;
                    }
                    if (rCenterFlag != 0) {
                        appendV3field("RXCTR", rCenterFlag, stmp);
                    }
                }

                // Bond flag 0x100 writes STBOX=1.
                if ((flags & 0x100) != 0) {
                    appendV3field("STBOX", 1, stmp);
                }

                s.append('\n');
            }
            s.append("M  V30 END BOND\n");
        }

        if (linA != null) {
            appendV3LinkNodes(mol, linA);
        }

        // sgroups
        appendV3Sgroup(mol, stmp, inRgroupBlock);
                
        // collection
        appendV3Collection(mol, na, stmp);

        s.append("M  V30 END CTAB\n");
    }

    /**
     * Writes one LINKNODE line per node: minimum and maximum repetitions, the number of outer
     * neighbours found, and for each found neighbour a pair of one-based atom numbers (node,
     * neighbour), smaller neighbour first.
     */
    private void appendV3LinkNodes(Molecule mol, Vector linA) {
        int i;
        StringBuffer s = stringBuffer;
        
        for (i = 0; i < linA.size(); i++) {
            MolAtom a = (MolAtom) linA.elementAt(i);

            int i0 = mol.indexOf(a);

            s.append("M  V30 LINKNODE ");

            s.append(a.getMinRepetitions());
            s.append(' ');
            s.append(a.getMaxRepetitions());
            s.append(' ');

            int out1 = a.getLinkNodeOuterAtom(0);
            int out2 = a.getLinkNodeOuterAtom(1);
            int i1 = -1;
            if (out1 != -1 && out1 < a.getBondCount()) {
                i1 = mol.indexOf( a.getLigand(out1));
            }

            int i2 = -1;
            if (out2 != -1 && out2 < a.getBondCount()) {
                i2 = mol.indexOf( a.getLigand(out2));
            }
            
            // Example: a node at index 4 with minimum 1, maximum 3 and neighbours at 9 and 2
            // writes "1 3 2 5 3 5 10"; with only the neighbour at 9 it writes "1 3 1 5 10".
            int n = (i1 == -1) ? 0 : 1;
            n += (i2 == -1) ? 0 : 1;
            s.append(n);

            if (i1 > i2) {
                int tmp = i1;
                i1 = i2;
                i2 = tmp;
            }

            if (i1 != -1) {
                s.append(' ');
                s.append(i0 + 1);
                s.append(' ');
                s.append(i1 + 1);
            }
            if (i2 != -1) {
                s.append(' ');
                s.append(i0 + 1);
                s.append(' ');
                s.append(i2 + 1);
            }
            s.append('\n');
        }
    }

    /**
     * Inside an R-group block the answer depends only on whether the molecule's parent is an
     * RgMolecule, so it is the same for all of its S-groups. At top level, S-groups found in any
     * R-group member of an RgMolecule are left out; all others are written.
     */
    private boolean isSgroupToWrite(Molecule mol, Sgroup sg, boolean inRgroupBlock) {
        if (inRgroupBlock) {
            return (mol.getParent() != null && mol.getParent() instanceof RgMolecule);
        }
        if (!inRgroupBlock && mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            int m = rgm.getRgroupCount();
            for (int j = 0; j < m; j++) {
                int n = rgm.getRgroupMemberCount(j);
                for (int i = 0; i < n; i++) {
                    Molecule mm = rgm.getRgroupMember(j, i);
                    if (mm.indexOf(sg) >= 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first S-group that passes the filter; appendV3Sgroup uses it to avoid an
     * empty BEGIN/END SGROUP pair.
     */
    private boolean findSgroupsToWrite(Molecule mol, boolean inRgroupBlock) {
        int nsg = mol.getSgroupCount();
        for (int i = 0; i < nsg; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (isSgroupToWrite(mol, sg, inRgroupBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the S-groups that pass the same filter, for the COUNTS line.
     */
    private int getSgroupCount(Molecule mol,  boolean inRgroupBlock) {
        int nsg = mol.getSgroupCount();
        int nsgw = 0;
        for (int i = 0; i < nsg; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (isSgroupToWrite(mol, sg, inRgroupBlock)) {
                nsgw++;
            }
        }
        return nsgw;
    }

    private void appendV3Sgroup(Molecule mol, StringBuffer stmp, boolean inRgroupBlock) {
        int i, j, k;
        int nsg = mol.getSgroupCount();
        if (!findSgroupsToWrite(mol, inRgroupBlock)) {
            return;
        }
        if (nsg != 0) {
            StringBuffer s = stringBuffer;
            s.append("M  V30 BEGIN SGROUP\n");
            for (i = 1; i <= nsg; i++) {
                Sgroup sg = mol.getSgroup(i - 1);
                if (!isSgroupToWrite(mol, sg, inRgroupBlock)) {
                    continue;
                }
                int type = sg.getType();
                lineStartIndex = s.length();
                s.append("M  V30 ");
                // The number is the S-group's position among all S-groups, not among those
                // written, so skipped S-groups leave gaps and PARENT values match these numbers.
                s.append(i);
                s.append(' ');
                s.append(SGROUP_TYPES[type]);
                s.append(" 0");

                // sgroup atoms
                    
                int[] data = new int[sg.getAtomCount()];
                for (j = 0; j < data.length; j++) {
                    data[j] = mol.indexOf(sg.getAtom(j)) + 1;
                }
                // ATOMS lists one-based atom numbers in S-group order.
                appendV3list("ATOMS", data, stmp);

                // crossing bonds
                if (type == Sgroup.ST_SUPERATOM
                         || type == Sgroup.ST_MULTIPLE) {
                    MolBond[] sgbonds = sg.findCrossingBonds();
                    if (sgbonds.length != 0) {
                        data = new int[sgbonds.length];
                        for (j = 0; j < data.length; j++) {
                            data[j] = mol.indexOf(sgbonds[j]) + 1;
                        }
                        appendV3list("XBONDS", data, stmp);
                    }
                }
                // sgroup bracket coordinates
                if (type != Sgroup.ST_SUPERATOM
                     && type != Sgroup.ST_DATA
                     && type != Sgroup.ST_COMPONENT
                     && type != Sgroup.ST_MIXTURE
                     && type != Sgroup.ST_FORMULATION) {

                    double[][] coords = getBracketCoords(sg);
                    for (j = 0; j < 2; j++) {
                        for (k = 0; k < coords[j].length; k++) {
                            // Values are scaled inside the array returned by getBracketCoords
                            // before writing, and each BRKXYZ list holds one whole row.
                            coords[j][k] *= xyzScale;
                        }
                        appendV3list("BRKXYZ", coords[j], stmp);
                    }
                }

                if (type == Sgroup.ST_COMPONENT
                         || type == Sgroup.ST_MIXTURE
                         || type == Sgroup.ST_FORMULATION) {
                    double[][] coords = getBracketCoordsfromChildren(sg);
                    // For these types each bracket list is built by getBracketCoordList, with the
                    // second row first, as in V2000.
                    double[] bracketCoords3D = getBracketCoordList(coords[1]);
                    appendV3list("BRKXYZ", bracketCoords3D, stmp);
                    bracketCoords3D = getBracketCoordList (coords[0]);
                    appendV3list("BRKXYZ", bracketCoords3D, stmp);
                }

                // sgroup parent atoms

                if (sg instanceof MultipleSgroup) {
                    MultipleSgroup mulsg = (MultipleSgroup)sg;
                    int n = mulsg.getRepeatingUnitAtomCount();
                    if (n != 0) {
                        data = new int[n];
                        for (j = 0; j < data.length; j++) {
                            MolAtom a = mulsg.getRepeatingUnitAtom(j);
                            data[j] = mol.indexOf(a) + 1;
                        }
                        appendV3list("PATOMS", data, stmp);
                    }
                }

                // sgroup subtype
                    
                int subtype = sg.getSubType();
                if (subtype != 0) {
                    appendV3field("SUBTYPE", SGROUP_SUBTYPES[subtype], stmp);
                }
                // sgroup connectivity

                int scn = sg.getConnectivity();
                if (scn != 0) {
                    appendV3field("CONNECT", SGROUP_CONNECTIVITIES[scn], stmp);
                }
                // parent sgroups

                Sgroup psg = sg.getParentSgroup();
                if (psg != null) {
                    // PARENT uses the parent's one-based position among all S-groups.
                    appendV3field("PARENT", mol.indexOf(psg) + 1, stmp);
                }

                if (sg.isOrderedComponentSgroup()) {
                    // COMPNO is the subscript without its first character, the same number the
                    // V2000 SNC line parses.
                    appendV3field("COMPNO", sg.getSubscript().substring(1), stmp);
                }

                if (type == Sgroup.ST_SUPERATOM) {
                    String name = convert2MDL(sg.getSubscript());
                    if (name.length() != 0) {
                        appendV3field("LABEL", name, stmp);
                    }
                } else if (type == Sgroup.ST_MULTIPLE) {
                    appendV3field("MULT", ((MultipleSgroup)sg).getMultiplier(), stmp);
                } else if (type == Sgroup.ST_DATA) {
                    appendDataSgroupV3((DataSgroup)sg, stmp);
                }

                // sgroup expanded
                if (sg.getXState() == 1 && sg instanceof Expandable && ((Expandable)sg).isExpanded()) {
                    appendV3field("ESTATE", "E", stmp);
                }
                    
                s.append('\n');
            }
            s.append("M  V30 END SGROUP\n");
        }
    }

    /**
     * Builds the nine-value BRKXYZ list for one bracket: the point (coords[3], coords[4]), then
     * (coords[0], coords[1]), each scaled and with z set to 0, then a third point of zeros.
     */
    private double[] getBracketCoordList(double[] coords) {
        double[] bracketCoords = new double[9];
        bracketCoords[0] = coords[3] * xyzScale;
        bracketCoords[1] = coords[4] * xyzScale;
        bracketCoords[2] = 0;
        bracketCoords[3] = coords[0] * xyzScale;
        bracketCoords[4] = coords[1] * xyzScale;
        bracketCoords[5] = 0;
        bracketCoords[6] = 0;
        bracketCoords[7] = 0;
        bracketCoords[8] = 0;

        return bracketCoords;
    }

    /**
     * V3000 counterpart of the SDT, SDD and SCD lines: FIELDNAME, FIELDINFO from the type letter
     * plus units (omitted when both are empty), FIELDDISP, the query fields when present, and one
     * FIELDDATA per data line, not split at 69 characters, since appendV3field wraps long values.
     */
    private void appendDataSgroupV3(DataSgroup dsg, StringBuffer stmp) {
        appendV3field("FIELDNAME", dsg.getFieldName(), stmp);

        String typeS = "";
        if (dsg.getFieldType() == 1) {
            typeS = "F ";
        } else if (dsg.getFieldType() == 2) {
            typeS = "N ";
        } else if (dsg.getFieldType() == 3) {
            typeS = "T ";
        }
        String units = dsg.getUnits();
        if (units == null) {
            units = "";
        }
        if (typeS.length() + units.length() > 0) {
            appendV3field("FIELDINFO", typeS + units, stmp);
        }

        // The display text contains spaces, so appendV3field quotes it.
        appendV3field("FIELDDISP", getSDDData(dsg), stmp);

        if (dsg.getQueryCode() != null) {
            appendV3field("QUERYTYPE", dsg.getQueryCode(), stmp);
        }

        if (dsg.getQueryOp() != null) {
            appendV3field("QUERYOP", dsg.getQueryOp(), stmp);
        }

        for (int i = 0; i < dsg.getDataLineCount(); i++) {
            appendV3field("FIELDDATA", dsg.getDataLine(i), stmp);
        }
    }

    /**
     * Builds the SDD display text: x and y in ten-character columns, 4 spaces, D or A for
     * detached, A or R for placement, U when units are shown, 3 spaces, ALL or a three-wide count
     * of displayed characters, the displayed lines, 4 spaces, the tag, 2 spaces and the position
     * digit.
     */
    private String getSDDData(DataSgroup dsg) {
        StringBuffer s = new StringBuffer(80);
        StringBuffer oldsb = stringBuffer;
        // The numeric helpers write to stringBuffer, so it is swapped for the local buffer and
        // restored in finally, even if formatting throws.
        stringBuffer = s;
        try {
            appendRight(xyzScale * dsg.getX());
            appendRight(xyzScale * dsg.getY());
            appendChars(4, ' ');

            s.append(dsg.isDataDetached() ? 'D' : 'A');
            s.append(dsg.isAbsolutePlacement() ? ('A') : ('R'));
            s.append(dsg.isUnitDisplayed() ? ('U') : (' '));
            appendChars(3, ' ');

            if (dsg.getDisplayedChars() == 0) {
                s.append("ALL");
            } else {
                appendRight(dsg.getDisplayedChars(), 3);
            }
            appendRight(dsg.getDisplayedLines(), 3);
            appendChars(4, ' ');
            s.append(dsg.getTag());
            s.append("  ");
            appendRight(dsg.getPos(), 1);
        } finally {
            stringBuffer = oldsb;
        }
        return s.toString();
    }

    /**
     * Counts atoms per stereo group type (1, 2 and 3) and finds the highest group number. Then it
     * writes one STEABS list of the type-1 atoms and one line per used group number for types 2
     * and 3. No collection block is written when no atom has a group type.
     */
    private void appendV3Collection(Molecule mol, int na, StringBuffer stmp) {
        int i;

        int nstgrpAbs = 0;
        int nstgrpOr = 0;
        int nstgrpAnd = 0;
        int stgrpmax = 0; // stereo group index

        for (i = 0; i < na; i++) { // count
            MolAtom a = mol.getAtom(i);
            int t = a.getStereoGroupType();
            if (t != 0) {
                if (t == 1) {
                    nstgrpAbs++;
                } else if (t == 2) {
                    nstgrpOr++;
                } else if (t == 3) {
                    nstgrpAnd++;
                }
                int n = a.getStereoGroupNumber();
                if (n > stgrpmax) {
                    stgrpmax = n;
                }
            }
        }
        if (nstgrpAbs != 0 || nstgrpOr != 0 || nstgrpAnd != 0) {
            StringBuffer s = stringBuffer;
            s.append("M  V30 BEGIN COLLECTION\n");

            int[] data = new int[nstgrpAbs];
            // groupNumbersOr and groupNumbersAnd count atoms per group number, sized to the
            // largest number seen plus one so every number found fits.
            int[] groupNumbersOr = new int[stgrpmax + 1];
            int[] groupNumbersAnd = new int[stgrpmax + 1];

            int j = 0;
            for (i = 0; i < na; i++) { // collect
                MolAtom a = mol.getAtom(i);
                int t = a.getStereoGroupType();
                if (t == 1) {
                    data[j++] = i + 1;
                } else if (t == 2) {
                    groupNumbersOr[a.getStereoGroupNumber()]++;
                } else if (t == 3) {
                    groupNumbersAnd[a.getStereoGroupNumber()]++;
                }
            }
            if (nstgrpAbs > 0) {
                lineStartIndex = s.length();
                s.append("M  V30 MDLV30/STEABS");
                appendV3list("ATOMS", data, stmp);
                s.append('\n');
            }
            if (nstgrpOr > 0) {
                appendV3StereoGroups(2, groupNumbersOr, mol, stmp);
            }
            if (nstgrpAnd > 0) {
                appendV3StereoGroups(3, groupNumbersAnd, mol, stmp);
            }
            s.append("M  V30 END COLLECTION\n");
        }
    }

    /**
     * For each group number with atoms, rescans all atoms for that type and number and writes
     * STEREL followed by the number for type 2 or STERAC followed by the number for type 3; atoms
     * 3 and 7 in type-2 group 1 give "STEREL1 ATOMS=(2 3 7)".
     */
    private void appendV3StereoGroups(int type, int[] groupNumbers, Molecule mol, StringBuffer stmp) {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < groupNumbers.length; i++) {
            if (groupNumbers[i] != 0) {
                int[] data = new int[groupNumbers[i]];
                int k = 0;
                for (int j = 0; j < mol.getAtomCount(); j++) {
                    MolAtom a = mol.getAtom(j);
                    if (a.getStereoGroupType() == type && a.getStereoGroupNumber() == i) {
                        data[k++] = j + 1;
                    }
                }
                lineStartIndex = s.length();
                s.append("M  V30 MDLV30/STER");
                s.append((type == 2) ? ("EL") : ("AC"));
                s.append(i);
                appendV3list("ATOMS", data, stmp);
                s.append('\n');
            }
        }
    }

    /**
     * Writes a $RGP block for each R-group numbered 1 to 999: the number, then each member as a
     * full connection table between $CTAB and $END CTAB, through appendCtab, which chooses the
     * member's version and scale.
     */
    private void appendRgroupBlockV2(RgMolecule mol, String ctabfmt) throws MolExportException {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int rgid = mol.getRgroupId(i);
            if (rgid > 0 && rgid < 1000) {
                s.append("$RGP\n");
                appendRight(mol.getRgroupId(i), 3);
                s.append("\n");
                int nmembers = mol.getRgroupMemberCount(i);
                for (int j = 0; j < nmembers; j++) {
                    Molecule rgroup = mol.getRgroupMember(i, j);
                    s.append("$CTAB\n");
                    appendCtab(rgroup, ctabfmt);
                    s.append("$END CTAB\n");
                }
                s.append("$END RGP\n");
            }
        }
    }

    /**
     * Writes a V3000 RGROUP block per definition: a header naming the number taken from the logic
     * word, an RLOGIC line, and each member as a CTAB block.
     */
    private void appendRgroupBlockV3(RgMolecule mol, double xyzScale, boolean inRgroupBlock) {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int f = mol.getRlogic(i);
            // The logic word holds the R-group number in bits 0-14 and a second number in bits
            // 16-30 that counts only when bit 15 is set; the sign bit is written as 1 or 0.
            // Example: (5 << 16) | 0x8000 | 2 gives r1 = 2 and r2 = 5, written "RLOGIC 5 0" before
            // the range.
            int r1 = f & 0x7fff;
            int r2 = (f >> 16) & 0x7fff;
            if ((f & 0x8000) == 0) {
                r2 = -1;
            }
            s.append("M  V30 BEGIN RGROUP " + r1 + "\n");
            s.append("M  V30 RLOGIC ");
            s.append((r2 > 0) ? r2 : 0);
            s.append(((f & 0x80000000) != 0) ? (" 1 ") : (" 0 "));
            String range = mol.getRlogicRange(i);
            // An empty range is written as a pair of double quotes so the field is still present.
            s.append(range.equals("") ? ("\"\"") : range);
            s.append('\n');
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                Molecule rg = mol.getRgroupMember(i, j); 
                appendCtabV3(rg, rg.getAtomCount(), rg.getBondCount(), xyzScale, inRgroupBlock);
            }
            s.append("M  V30 END RGROUP\n");
        }
    }

    /**
     * Writes M LOG lines only when the molecule is the root of an RgMolecule parent: one per
     * R-group whose number is 1 to 999 and whose second number is in that range or absent (written
     * as 0). It uses the same bit layout as appendRgroupBlockV3.
     */
    private void appendRlogicLines(Molecule mol) {
        StringBuffer s = stringBuffer;
        CGraph parentGraph = mol.getParent();
        if (parentGraph != null && parentGraph instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)parentGraph;
            if (rgmol.getRoot() != mol) {
                return;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                int f = rgmol.getRlogic(i);
                int r1 = f & 0x7fff;
                int r2 = (f >> 16) & 0x7fff;
                if ((f & 0x8000) == 0) {
                    r2 = -1;
                }
                if (r1 > 0 && r1 < 1000 && ((r2 > 0 && r2 < 1000) || r2 == -1)) {
                    s.append("M  LOG  1");

                    appendRight(r1, 4);
                    appendRight((r2 > 0) ? r2 : 0, 4);
                    s.append(((f & 0x80000000) != 0)
                             ? ("   1   ")
                             : ("   0   "));
                    s.append(rgmol.getRlogicRange(i));
                    s.append('\n');
                }
            }
        }
    }

    /**
     * Attachment points are written when the * option was given, when the atom belongs to no
     * S-group of the molecule passed to convert, or when that molecule is itself an S-group.
     */
    private boolean isAPOwritten(MolAtom a) {
        Molecule mol = molecule;
        if (neverSkipAttach || mol.findSgroupContaining(a) == null || mol.isSgroup()) {
            return true;
        }
        return false;
    }

    /**
     * Appends data fields for SD or RD output, skipping $REGNO and invalid properties. In RD
     * output a molecule-valued property becomes an embedded $MFMT or $RFMT record produced by
     * toFormat. Otherwise self-references are skipped, strings are written as they are, and other
     * types are serialised with a typed "MProp:" prefix. SD output ends the record with "$$$$".
     */
    private void appendRDForSDFProps(Molecule mol) throws MolExportException {
        StringBuffer s = stringBuffer;
        String fmt = getFormat();
        boolean isRDF = (fmt.equals("rdf") || fmt.equals("csrdf"));
        MPropertyContainer props = mol.properties();
        for (int i = 0; i < props.size(); i++) {
            String key = props.getKey(i);
            if (key.equals("$REGNO")) {
                continue;
            }

            MProp value = props.get(key);
            if (value == null || !props.isValid(value)) {
                continue;
            }

            if (value instanceof MMoleculeProp && isRDF) {
                Molecule m = ((MMoleculeProp)value).getMolecule();
                if (isRDF) {
                    boolean compressed = fmt.equals("csrdf");
                    s.append("$DTYPE ");
                    s.append(key);
                    s.append("\n$DATUM ");
                    String f;
                    if (m.isReaction()) {
                        s.append("$RFMT\n");
                        f = (compressed) ? ("csrxn") : ("rxn");
                    } else {
                        s.append("$MFMT\n");
                        f = (compressed) ? ("csmol") : ("mol");
                    }
                    // The embedded record uses V3000 when V3 was requested or when its own
                    // molecule recommends it.
                    if ((versionSet && version3) || isV3recommended(m)) {
                        f += ":V3";
                    }
                    s.append(m.toFormat(f));
                }
                continue;
            }

            if (mol.isSelfReference(value)) {
                continue;
            }

            String sval;
            if (value instanceof MStringProp) {
                sval = ((MStringProp)value).stringValue();
            } else {
                // Non-string values are converted with the plain or compressed molfile format and
                // escaped by EncodingUtil, then prefixed as "MProp:array:<size>:<type>: <text>"
                // when getPropArraySize is 0 or more, else "MProp:scalar:<type>:<text>".
                sval = value.convertToString((fmt.startsWith("cs") ? "csmol" : "mol"));
                sval = EncodingUtil.escape(sval, 1);
                int arrsize = value.getPropArraySize();
                
                if (arrsize >= 0) {
                    sval = "MProp:array:" + String.valueOf(arrsize) + ":" + value.getPropType() + ": " + sval;
                } else {
                    sval = "MProp:scalar:" + value.getPropType() + ":" + sval;
                }
            }
            
            // Empty values write nothing. An SD field is the "<key>" header line, the value, a
            // newline and one more newline if the value did not already end with one, which leaves
            // the blank separator line; an RD field is "$DTYPE key" then "$DATUM value".
            if (sval.length() > 0) {
                s.append(isRDF ? ("$DTYPE ") : (">  <"));
                s.append(key);
                s.append(isRDF ? ("\n$DATUM ") : (">\n"));
                s.append(sval);
                if (!isRDF) {
                    s.append('\n');
                }
                if (!sval.endsWith("\n")) {
                    s.append('\n');
                }
            }
        }
        if (!isRDF) {
            s.append("$$$$\n");
        }
    }

    /**
     * Copies the comment with CR and LF replaced by spaces, so it stays on the header's third
     * line.
     */
    private void appendComment(String comment) {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < comment.length(); i++) {
            char c = comment.charAt(i);
            if (c == '\r' || c == '\n') {
                c = ' ';
            }
            s.append(c);
        }
        s.append('\n');
    }

    /**
     * Writes a V2000 RXN: $RXN, an empty name line, a program line with a four-digit year field,
     * the comment and the counts, the agent count only when there are agents. Then each reactant,
     * product and agent follows as $MOL plus header and connection table, in that order, and
     * finally any M LOG lines of the reaction.
     */
    private void appendRxnV2(RxnMolecule rxmol, String format) throws MolExportException {
        StringBuffer s = stringBuffer;

        s.append("$RXN\n");
        s.append("\n  Marvin       ");
        appendDate(10000, 4);
        s.append('\n');
        appendComment(rxmol.getComment());

        int i;
        int nr = rxmol.getReactantCount();
        int np = rxmol.getProductCount();
        int na = rxmol.getAgentCount();
        appendRight(nr, 3);
        appendRight(np, 3);

        if (na > 0) {
            appendRight(na, 3);
        }
        s.append("\n");

        int m = nr + np;
        int n = m + na;
        for (i = 0; i < n; i++) {
            s.append("$MOL\n");
            Molecule mol = null;
            if (i < nr) {
                mol = rxmol.getReactant(i);
            } else if (i < m) {
                mol = rxmol.getProduct(i - nr);
            } else {
                mol = rxmol.getAgent(i - m);
            }
            // assert mol != null
            appendHeader(mol);
            appendCtab(mol, format);
        }
        // appendRlogicLines writes only when the reaction's parent is an RgMolecule whose root is
        // this reaction.
        appendRlogicLines(rxmol);
    }

    /**
     * Writes a V3000 RXN: the same header, V30 COUNTS, REACTANT and PRODUCT blocks and an optional
     * AGENT block of CTABs, then R-group blocks when rgmol is given, and one terminator.
     * Components use the given scale directly rather than appendCtab's default.
     */
    private void appendRxnV3(RxnMolecule rxmol, double xyzScale,
                             RgMolecule rgmol) {
        StringBuffer s = stringBuffer;

        int i;
        
        s.append("$RXN V3000\n");
        s.append("\n  Marvin       ");
        appendDate(10000, 4);
        s.append('\n');
        appendComment(rxmol.getComment());

        int nr = rxmol.getReactantCount();
        int np = rxmol.getProductCount();
        int na = rxmol.getAgentCount();
        s.append("M  V30 COUNTS ");
        s.append(nr);
        s.append(' ');
        s.append(np);
        if (na > 0) {
            s.append(' ');
            s.append(na);
        }
        s.append("\nM  V30 BEGIN REACTANT\n");
        for (i = 0; i < nr; i++) {
            Molecule m = rxmol.getReactant(i);
            appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzScale, false);
        }

        s.append("M  V30 END REACTANT\n");
        s.append("M  V30 BEGIN PRODUCT\n");
        for (i = 0; i < np; i++) {
            Molecule m = rxmol.getProduct(i);
            appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzScale, false);
        }
        s.append("M  V30 END PRODUCT\n");
        if (na > 0) {
            s.append("M  V30 BEGIN AGENT\n");
            for (i = 0; i < na; i++) {
                Molecule m = rxmol.getAgent(i);
                appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzScale, false);
            }
            s.append("M  V30 END AGENT\n");
        }

        if (rgmol != null) {
            appendRgroupBlockV3(rgmol, xyzScale, false);
        }
        appendMEnd(rgmol != null ? rgmol : rxmol);
    }

    /**
     * Writes an RG file: a REV 1 line with a timestamp, $MOL and the $HDR header, the root as a
     * connection table or a V2000 reaction between $CTAB and $END CTAB, then the R-group
     * definitions and $END MOL.
     */
    private void appendRgf(RgMolecule mol, String format) throws MolExportException {
        StringBuffer s = stringBuffer;

        // assert mol != null
        s.append("$MDL  REV  1 ");
        appendDate(100, 2);
        s.append("\n$MOL\n$HDR\n");

        appendHeader(mol);

        s.append("$END HDR\n$CTAB\n");

        // SD format names map to their molfile equivalents for the embedded tables; every other
        // name passes through unchanged.
        String ctabfmt = null;
        if (format.equals("sdf")) {
            ctabfmt = "mol";
        } else if (format.equals("cssdf")) {
            ctabfmt = "csmol";
        } else {
            ctabfmt = format;
        }

        Molecule root = mol.getRoot();
        if (root instanceof RxnMolecule) {
            appendRxnV2((RxnMolecule)root, ctabfmt);
        } else {
            appendCtab(root, ctabfmt);
        }

        s.append("$END CTAB\n");

        appendRgroupBlockV2(mol, ctabfmt);

        s.append("$END MOL\n");
    }

    /**
     * Writes the table terminator; it is called after each connection table and once after a V3000
     * reaction, and subclasses may override it.
     */
    protected void appendMEnd(Molecule mol) {
        stringBuffer.append("M  END\n");
    }

    // ------------------------------------------------------------

    private static String symbolOf(MolAtom a) {
        // Pseudo-atom names longer than three characters do not fit the symbol column, so "A" is
        // written there and the full name goes into an alias line.
        String s = a.getSymbol();
        return (s.length() > 3 && a.getAtno() == MolAtom.PSEUDO) ? ("A") : (s);
    }

    /**
     * In packed mode writes n base-64 digits, least significant first: t = 70 with n = 2 gives
     * CHARS64[6] = '6', then CHARS64[1] = '1'. Otherwise the value is right-aligned in n
     * characters with spaces.
     */
    private void appendRight(int t, int n) {
        if (mapp6) {
            StringBuffer sb = stringBuffer;
            char[] c64 = CHARS64;
            for (int j = 0; j < n; j++) {
                sb.append(c64[t & 0x3f]);
                t = t >> 6;
            }
        } else {
            appendRight(t, n, ' ');
        }
    }

    private void appendRight(double t) {
        if (mapp6) {
            // Packed coordinate: the value times 10000, offset by 8388608 (half of 2 to the 24th)
            // plus 0.5 for rounding, written as four 6-bit digits, least significant first; 0.0
            // gives x = 8388608 and "000W", and values from about -838.86 to 838.86 fit the 24
            // bits.
            int x = (int)(t * 10000.0 + 8388608.5);
            StringBuffer sb = stringBuffer;
            char[] c64 = CHARS64;
            sb.append(c64[(x) & 0x3f]);
            sb.append(c64[(x >> 6) & 0x3f]);
            sb.append(c64[(x >> 12) & 0x3f]);
            sb.append(c64[(x >> 18) & 0x3f]);
        } else {
            // Text coordinate: a five-character prefix ending in '-' or a space is placed in
            // tmpsbuf, format4digitPosV2 appends the absolute value to the same buffer, and the
            // last ten characters are kept. For -1.23456 the buffer holds four spaces, "-1.2346",
            // and the output is three spaces, then "-1.2346".
            StringBuffer sb = tmpsbuf;
            sb.setLength(0);
            sb.append((t < 0.0) ? ("    -") : ("     "));

            String s = format4digitPosV2(Math.abs(t));
            int l = s.length();
            stringBuffer.append(s.substring(l - 10, l));
        }
    }

    // ------------------------------------------------------------
    // V3000

    private void appendCoordV3(double t) {
        // With the P option the raw double is written; otherwise up to four decimals with trailing
        // zeros dropped, and the '-' is placed in tmpsbuf before format4digitPosV3 appends the
        // digits to it.
        if (useMaxPrecision) {
            stringBuffer.append(t);
        } else {
            tmpsbuf.setLength(0);
            if (t < 0.0) {
                tmpsbuf.append('-');
            }

            String s = format4digitPosV3(Math.abs(t));

            stringBuffer.append(s);
        }
    }

    /**
     * Same formatting as the single-argument form, but written into stmp, for BRKXYZ list items.
     */
    private void appendCoordV3(StringBuffer stmp, double t) {
        if (useMaxPrecision) {
            stmp.append(t);
        } else {
            tmpsbuf.setLength(0);
            if (t < 0.0) {
                tmpsbuf.append('-');
            }
            String s = format4digitPosV3(Math.abs(t));
            stmp.append(s);
        }
    }

    /**
     * Appends the value rounded to four decimals to tmpsbuf and returns the whole buffer,
     * including any prefix the caller put there. The fraction is rounded separately, so 2.99996
     * gives a = 10000 and carries into the integer part as "3.0000"; 1.05 gives a = 500 and
     * "1.0500".
     */
    private String format4digitPosV2(double y) {
        StringBuffer sb = tmpsbuf;
        int iy = (int) y;
        int a = (int)(10000.0 * (y - (double)iy) + 0.5);

        if (a == 10000) {
            sb.append(iy + 1);
            sb.append(".0000");
        } else {
            final String sa = ("0000" + a);
            final int l = sa.length();
            sb.append(iy);
            sb.append('.');
            sb.append(sa.substring(l - 4, l));
        }

        return sb.toString();
    }

    /**
     * Like format4digitPosV2 but drops trailing zeros: 1.5 gives "1.5", 2.0 gives "2", and 0.99999
     * rounds up to "1". For a = 5000, sa is "00005000" and the loop stops at the '5', the last
     * non-zero of the four decimals.
     */
    private String format4digitPosV3(double y) {
        StringBuffer sb = tmpsbuf;
        int iy = (int) y;
        int a = (int)(10000.0 * (y - (double)iy) + 0.5);

        if (a == 10000) {
            sb.append(iy + 1);
        } else if (a == 0) {
            sb.append(iy);
        } else {
            final String sa = ("0000" + a);
            final int l = sa.length();
            sb.append(iy);
            sb.append('.');
            for (int i = l - 1; i >= l - 4; i--) {
                if (sa.charAt(i) != '0') {
                    sb.append(sa.substring(l - 4, i + 1));
                    break;
                }
            }
        }

        return sb.toString();
    }

    // ------------------------------------------------------------

    private static int convertRadical(int r) {
        // Maps internal radical codes to molfile values: 1 gives 2, 2 and 6 give 1, 10 gives 3,
        // and anything else 0.
        switch (r) {
            case 1:
                return 2;
            case 2:
            case 6:
                return 1;
            case 10:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Integer overload, converted with String.valueOf.
     */
    private void appendV3field(String field, int v, StringBuffer stmp) {
        appendV3field(field, String.valueOf(v), stmp);
    }

    /**
     * Appends " FIELD=value" to the current V3000 line, quoting the value when it contains a space
     * or a double quote, and passes the line length so far to appendV3String for wrapping.
     */
    private void appendV3field(String field, String v, StringBuffer stmp) {
        final StringBuffer s = stringBuffer;
        if (v.indexOf('"') > -1 || v.indexOf(' ') > -1) {
            v = quotify(v);
        }
        
        int l = s.length() - lineStartIndex; // current length of line;
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(field);
        stmp.append('=');
        stmp.append(v);

        appendV3String(l, stmp);
    }

    /**
     * Doubles each double quote and wraps the result in quotes: a"b becomes "a""b". pos jumps past
     * the inserted pair so the same quote is not found again.
     */
    private String quotify(String s) {
        StringBuffer sb = new StringBuffer(s);
        int pos = 0;
        for (int quotePos = indexOf(sb, '"', pos); quotePos != -1; quotePos = indexOf(sb, '"', pos)) {
            sb.insert(quotePos, '"');
            pos = quotePos + 2;
        }
        sb.insert(0, '"');        
        sb.append('"');
        return sb.toString();
    }

    /**
     * Linear search for c from pos to the end of the buffer; returns -1 when it is not found.
     */
    private int indexOf(StringBuffer buffer, char c, int pos) {
        for (int i = pos; i < buffer.length(); i++) {
            if (buffer.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes " FIELD=(count v1 v2 ...)" with each item as a separate piece, so a wrap can fall
     * between items; the closing parenthesis follows the last item, or the count when the list is
     * empty, as in "ATOMS=(0)".
     */
    private void appendV3list(String field, int[] data, StringBuffer stmp) {
        int i;
        final StringBuffer s = stringBuffer;
        int l = s.length() - lineStartIndex; // current length of line;

        appendV3listHead(field, stmp);
        stmp.append(data.length);
        if (data.length == 0) {
            stmp.append(')');
        }
        appendV3String(l, stmp);

        for (i = 0; i < data.length; i++) {
            l = s.length() - lineStartIndex;
            stmp.setLength(0);
            stmp.append(' ');
            stmp.append(data[i]);
            if (i == data.length - 1) {
                stmp.append(')');
            }
            appendV3String(l, stmp);
        }
    }

    /**
     * Same as the int overload, with each item formatted by appendCoordV3.
     */
    private void appendV3list(String field, double[] data, StringBuffer stmp) {
        int i;
        final StringBuffer s = stringBuffer;
        int l = s.length() - lineStartIndex; // current length of line;

        appendV3listHead(field, stmp);
        stmp.append(data.length);
        if (data.length == 0) {
            stmp.append(')');
        }
        appendV3String(l, stmp);

        for (i = 0; i < data.length; i++) {
            l = s.length() - lineStartIndex;
            stmp.setLength(0);
            stmp.append(' ');
            appendCoordV3(stmp, data[i]);
            if (i == data.length - 1) {
                stmp.append(')');
            }
            appendV3String(l, stmp);
        }
    }

    private void appendV3listHead(String field, StringBuffer stmp) {
        // writes the " FIELD=(" prefix of a list into stmp
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(field);
        stmp.append("=(");
    }

    /**
     * Appends one piece to the current V3000 line. If the line length l plus the piece would
     * exceed 77, the line ends with " -" and a new "M  V30" line starts; the piece begins with a
     * space, so it stays separated. Pieces longer than 73 characters are cut: 73 characters, then
     * "-" and a new line, and the rest continues from index 73 behind a space, so a 100-character
     * piece writes 73, then the last 27 after a space.
     */
    private void appendV3String(int l, StringBuffer stmp) {
        final StringBuffer s = stringBuffer;
        if (l + stmp.length() > 77) {
            s.append(" -\n");
            lineStartIndex = s.length();
            s.append("M  V30");
        }

        // split overlong fields into continuation lines
        while (stmp.length() > 73) {
            char[] tca = new char[73];
            stmp.getChars(0, 73, tca, 0);
            s.append(tca);
            s.append("-\n");
            lineStartIndex = s.length();
            s.append("M  V30");
            int newLength = stmp.length() - 72;
            for (int i = 0; i < newLength; i++) {
                stmp.setCharAt(i, stmp.charAt(i + 72));
            }
            stmp.setCharAt(0, ' ');
            stmp.setLength(newLength);
        }
        s.append(stmp.toString());
    }

    // ------------------------------------------------------------
    // V3000 end

    private static boolean hasSMARTSOnlyProps(MolAtom a) {
        // An atom counts as having query-only properties when it has SMARTS properties other than
        // "v", a query string, or a valence above 14.
        if (a.hasSMARTSPropsExcluding("v")) {
            return true;
        }
        if (a.getQuerystr() != null) {
            return true;
        }
        return a.getValenceProp() > 14;
    }

    private static boolean isLinkNode(MolAtom a, Molecule mol) {
        a.getBondCount();
        return a.isLinkNode()
                       && a.getLinkNodeOuterAtom(0) != -1
                       || a.getLinkNodeOuterAtom(1) != -1;
    }

    private static String convert2MDL(String s) {
        // Round-trips the text through SimpleTeX: short form to TeX with mode 0, then back to
        // short form with mode 1.
        String tex = SimpleTeX.convertShort2TeX(s, 0);
        return SimpleTeX.convertTeX2Short(tex, 1);
    }

}
