/*
 * Parses molfile-family text (plain and compressed connection tables, SDfile data fields, RDfile
 * records, reaction and R-group files) from a MolInputStream into Molecule objects. initMolImport
 * must run first: it stores the stream and options and consumes an RDfile header. readMol then
 * looks at the next line, hands off to the matching reader, and post-processes the result:
 * dimension, coordinate scaling, S-group contraction and expansion, reaction recalculation and
 * special data S-groups. The readers share a line cursor (currentLine, currentColumn) that
 * readLine resets and the fixed-width field readers advance. They also share the isCompressed
 * switch and the S-group table filled from the properties block. skipMol and skipToNext move past
 * records without building them.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All parsing state lives in instance fields, so one instance serves one stream at a time and its
 * calls must not interleave.
 */
public class MolImport implements MolImportIface, StereoConstants {
    /**
     * Maps the three-letter type codes found on "M  STY" lines to the integer type codes that
     * createSgroup receives; filled in the static block.
     */
    static final Map SGROUP_TYPES;
    private static final Map SGROUP_SUBTYPES;
    /**
     * The FMT_ constants are bits of the format mask returned by readCtab; OR-ed together they
     * index FORMATS, e.g. FMT_COMPRESSED | FMT_SDF = 3 selects "cssdf".
     */
    static final int FMT_COMPRESSED = 1;
    static final int FMT_SDF = 2;
    static final int FMT_V3 = 4;
    /**
     * With this option the scale becomes 1.54 / 1.54 = 1.0, so coordinates are kept exactly as
     * read.
     */
    static final String NOSCALEOPT = "b1.54";
    static final String[] FORMATS;
    /**
     * Cursor shared by readLine, atoiV2, atofV2 and readString: readLine replaces the line and
     * resets the column to 0, and the field readers read from the column and move it forward.
     */
    String currentLine;
    int currentColumn;
    /**
     * Set again for every atom and bond line from its length; when true, atoiV2 decodes base-64
     * digits and atofV2 reads packed coordinates.
     */
    private boolean isCompressed;
    /**
     * Multiplier applied by rescaleIfRequired; while xyzScaleSet is false it is recomputed for
     * each molecule from that molecule's bond length.
     */
    private double xyzScale;
    private boolean xyzScaleSet;
    MolInputStream molInputStream;
    /**
     * S-groups indexed by zero-based S-group number from "M  STY" lines; after growth the array
     * can be longer than sgroupCount and hold empty slots.
     */
    private Sgroup[] sgroups;
    private int sgroupCount;
    /**
     * 3 when the properties block opens a V3000 connection table, otherwise 2; rescaleIfRequired
     * only scales when this is below 3.
     */
    int molfileVersion;
    private boolean expandAllSgroups;
    private boolean ungroupAllSgroups;
    private boolean noMMoleculeProps;
    /**
     * S-groups listed on "M  SDS EXP" lines; readMol neither contracts nor expands these.
     */
    Map expandedSgroups;
    /**
     * True when the most recent data line came from "M  SED", so the next "M  SCD" or "M  SED"
     * line starts a new data line instead of continuing the last one.
     */
    private boolean isLastSED;
    /**
     * 1 while reading an RDfile, -1 for other input, 0 before the first record; skipMol uses 0 to
     * detect an RDfile from the first record line it sees.
     */
    private int inputIsRDF;
    private boolean inputIsRgfV2;

    public MolImport() {
        this.sgroups = null;
        this.expandAllSgroups = false;
        this.ungroupAllSgroups = false;
        this.noMMoleculeProps = false;
        this.expandedSgroups = null;
        this.isLastSED = false;
        this.inputIsRDF = 0;
        this.inputIsRgfV2 = false;
    }

    /**
     * Stores the stream and options, then consumes an optional "$RDFILE 1" and "$DATM" header
     * pair; any other first line is pushed back so readMol sees it. A different RDfile version or
     * a missing or wrong second line throws MolFormatException.
     */
    public void initMolImport(MolInputStream is, String opts) throws IOException {
        this.initMolImport0(is, opts);
        String line = is.readLine();
        if (line != null) {
            if (line.startsWith("$RDFILE ")) {
                // The version is the text after "$RDFILE "; only values starting with "1" are
                // accepted.
                String s = line.substring(8);
                if (!s.startsWith("1")) {
                    throw new MolFormatException("Only version 1 RDfiles can be imported");
                }

                line = is.readLine();
                if (line == null) {
                    throw new MolFormatException("Missing \"$DATM\" line in RDfile");
                }

                if (!line.startsWith("$DATM")) {
                    throw new MolFormatException("Bad RDfile line, \"$DATM\" expected");
                }
            } else {
                is.putBackLine();
            }
        }

    }

    /**
     * Resets the per-stream flags and scans the option string one character at a time. "nomolp"
     * keeps structure-valued RDfile fields as text, "Xsg" expands every S-group, "Usg" ungroups
     * them, and "b" followed by digits and dots sets the bond length that coordinates are scaled
     * to. Characters that start none of these are ignored.
     */
    void initMolImport0(MolInputStream is, String opts) throws IOException {
        this.molInputStream = is;
        this.expandAllSgroups = false;
        this.ungroupAllSgroups = false;
        this.noMMoleculeProps = false;
        this.expandedSgroups = null;
        this.inputIsRDF = 0;
        if (opts != null) {
            for(int i = 0; i < opts.length(); ++i) {
                char c = opts.charAt(i);
                // After "nomolp" matches, the loop still advances one character at a time; none of
                // its remaining letters starts another option.
                if (opts.length() >= i + "nomolp".length() && opts.substring(i, i + 6).equals("nomolp")) {
                    this.noMMoleculeProps = true;
                } else if (c == 'X' || c == 'U') {
                    // X or U must be directly followed by "sg"; e.g. a trailing "X" or "Xab"
                    // throws IllegalArgumentException quoting the rest of the string.
                    if (i + 2 >= opts.length() || !opts.substring(i + 1, i + 3).equals("sg")) {
                        throw new IllegalArgumentException("Unknown import option(s) " + opts.substring(i));
                    }

                    if (c == 'X') {
                        this.expandAllSgroups = true;
                    } else {
                        this.ungroupAllSgroups = true;
                    }

                    // Skips the "sg" suffix; the loop's own increment then moves past the X or U
                    // itself.
                    i += 2;
                } else if (c == 'b') {
                    int j;
                    // Collects the digits and dots after 'b'; j stops at the first other character
                    // or at the end of the string.
                    for(j = i + 1; j < opts.length(); ++j) {
                        c = opts.charAt(j);
                        if ((c < '0' || c > '9') && c != '.') {
                            break;
                        }
                    }

                    String s = opts.substring(i + 1, j);

                    try {
                        double blen = Double.valueOf(s);
                        // The scale maps the given length to 1.54, e.g. "b2.0" gives 1.54 / 2.0 =
                        // 0.77 and "b0" gives 1.0; an unparsable number such as a lone "b" leaves
                        // the scale unset.
                        this.xyzScale = blen == 0.0D ? 1.0D : 1.54D / blen;
                        this.xyzScaleSet = true;
                    } catch (NumberFormatException e) {
                    }

                    i = j;
                }
            }
        }

    }

    /**
     * Reads the next record into mol and returns false at end of input or when the chosen reader
     * reports failure. The first line picks the reader: "$MFMT"/"$RFMT" start an RDfile record,
     * registration lines such as "$MIREG" an RDfile record without a structure, "$RXN" a reaction,
     * "$MDL " an R-group file, ">  <" an SDfile data block with no structure, and anything else a
     * molfile. The record's start and end file positions are stored on mol.
     */
    public boolean readMol(Molecule mol) throws IOException {
        boolean rxnRead = false;
        MolInputStream mis = this.molInputStream;
        // The position is taken before the first read so the start position points at the record's
        // first line.
        long fptr = mis.getFilePointer();
        String l = mis.readLine();
        if (l == null) {
            return false;
        } else {
            mol.setStartPosition(fptr);
            boolean okay = false;
            // Cleared for each record; readRgfV2 sets it again, and skip0 checks it to decide how
            // to skip.
            this.inputIsRgfV2 = false;
            if (!l.startsWith("$MFMT") && !l.startsWith("$RFMT")) {
                if (!l.startsWith("$MIREG") && !l.startsWith("$MEREG") && !l.startsWith("$RIREG") && !l.startsWith("$REREG")) {
                    if (l.startsWith("$RXN")) {
                        // Marks the stream as non-RDfile so later skipMol calls do not look for
                        // RDfile record lines.
                        this.inputIsRDF = -1;
                        // This line is part of the reaction or molfile header, so it is pushed
                        // back for the reader to read again.
                        mis.putBackLine();
                        if (l.startsWith("$RXN V3000")) {
                            okay = this.readRxnV3(mol) != -1;
                        } else {
                            okay = this.readRxnV2(mol) != -1;
                        }

                        rxnRead = true;
                    } else if (l.startsWith("$MDL ")) {
                        this.inputIsRDF = -1;
                        mis.putBackLine();
                        okay = this.readRgfV2(mol, true);
                    } else if (l.startsWith(">  <")) {
                        this.inputIsRDF = -1;
                        // No connection table comes before these fields, so the molecule is
                        // emptied and the header line is handed to tryReadingSDFProps through
                        // currentLine.
                        mol.clear();
                        mol.setInputFormat("sdf");
                        this.currentLine = l;
                        // Passing 2 (the SDF bit) makes the input format "sdf" even though no
                        // structure was read.
                        okay = this.tryReadingSDFProps(mol, 2);
                    } else {
                        this.inputIsRDF = -1;
                        mis.putBackLine();
                        okay = this.readMol0(mol, true);
                    }
                } else {
                    this.inputIsRDF = 1;
                    // Loads the line after the registration line into currentLine, where
                    // tryReadingRDFProps begins.
                    this.readLine();
                    mol.clearForImport("rdf");
                    // The registration number is the two letters after '$' plus the trimmed text
                    // after column 6, e.g. "$MIREG 12345" gives "MI12345".
                    mol.setProperty("$REGNO", l.substring(1, 3) + l.substring(6).trim());
                    okay = this.tryReadingRDFProps(mol, true);
                    String f = mol.getInputFormat();
                    // Compressed sub-formats start with "cs", so e.g. "csmol" becomes "csrdf"; any
                    // other or missing format becomes "rdf".
                    mol.setInputFormat(f != null && f.startsWith("cs") ? "csrdf" : "rdf");
                    rxnRead = true;
                }
            } else {
                this.inputIsRDF = 1;
                // Peeks at the line after "$MFMT"/"$RFMT" and pushes it back so the chosen reader
                // starts from it.
                fptr = mis.getFilePointer();
                l = mis.readLine();
                mis.putBackLine();
                if (l.startsWith("$RXN")) {
                    if (l.startsWith("$RXN V3000")) {
                        okay = this.readRxnV3(mol) != -1;
                    } else {
                        okay = this.readRxnV2(mol) != -1;
                    }
                } else if (l.startsWith("$MDL ")) {
                    okay = this.readRgfV2(mol, false);
                } else {
                    okay = this.readMol0(mol, false);
                }

                // Data fields are read even when the structure failed to load; okay is passed on
                // so they are still attached to mol.
                this.tryReadingRDFProps(mol, okay);
                String f = mol.getInputFormat();
                mol.setInputFormat(f != null && f.startsWith("cs") ? "csrdf" : "rdf");
                rxnRead = true;
            }

            if (okay) {
                // Sets the dimension of reaction and R-group containers to the maximum over their
                // parts before rescaling, which checks getDim.
                initDim(mol);
                // rescaleIfRequired returns false only after moving every atom to the origin and
                // setting dimension 0, so the container dimensions must be recomputed.
                if (!this.rescaleIfRequired(mol)) {
                    initDim(mol);
                }

                if (mol.getSgroupCount() != 0) {
                    int cf = 0;
                    // cf stays 0 when Xsg or Usg was given; otherwise 4 is passed to contract and,
                    // OR-ed with 2, to expand.
                    if (!this.expandAllSgroups && !this.ungroupAllSgroups) {
                        cf = 4;
                    }

                    Sgroup[] sgroups = mol.getSortedSgroups();

                    int xf;
                    int i;
                    // Contracts in reverse sorted order, then expands in forward order; S-groups
                    // named on "M  SDS EXP" lines are left as read in both passes.
                    for(xf = sgroups.length - 1; xf >= 0; --xf) {
                        Sgroup sg = sgroups[xf];
                        if (sg instanceof Expandable) {
                            Expandable x = (Expandable)sg;
                            if (this.expandedSgroups == null || this.expandedSgroups.get(x) == null) {
                                x.contract(cf);
                            }
                        }
                    }

                    xf = 0;
                    if (!this.expandAllSgroups && !this.ungroupAllSgroups) {
                        xf = cf | 2;
                    }

                    for(i = 0; i < sgroups.length; ++i) {
                        Sgroup sg = sgroups[i];
                        if (sg instanceof Expandable) {
                            Expandable x = (Expandable)sg;
                            if (this.expandedSgroups == null || this.expandedSgroups.get(x) == null) {
                                x.expand(xf);
                                // Expanding can change the S-group list, so the sorted array is
                                // fetched again before the next index is used.
                                sgroups = mol.getSortedSgroups();
                            }
                        }
                    }

                    if (this.ungroupAllSgroups) {
                        mol.ungroupSgroups();
                    }
                }

                // The end position is taken only after every reader has consumed the record,
                // including its data fields.
                fptr = mis.getFilePointer();
                mol.setEndPosition(fptr);
                // rxnRead is set for reactions and for every RDfile record, so those results also
                // pass through reCalcRxn and setReactionArrow.
                if (rxnRead) {
                    this.reCalcRxn(mol);
                    this.setReactionArrow(mol);
                }

                if (mol.isEmpty() && mol.getProperty("$REGNO") != null) {
                    fixBeilsteinRDF(mol);
                }

                // Runs after expansion, so page-setting and implicit-H data S-groups are converted
                // and removed from the final S-group list.
                convertSpecialDataSgroup(mol);
                mol.revalidateCoordDependentProps();
            }

            return okay;
        }
    }

    /**
     * Creates the MDocument for molg. When molg is the root of an RgMolecule, the document is
     * created for that container instead, recursively, so it belongs to the outermost R-group
     * molecule.
     */
    private MDocument addDocument(MoleculeGraph molg) {
        MDocument mdoc = null;
        MoleculeGraph p = (MoleculeGraph)molg.getParent();
        if (p instanceof RgMolecule && ((RgMolecule)p).getRoot() == molg) {
            mdoc = this.addDocument(p);
        } else {
            mdoc = new MDocument(molg);
        }

        return mdoc;
    }

    /**
     * Parses data as an int before touching the molecule, so a NumberFormatException leaves the
     * document and the S-group unchanged. On success it makes sure a document exists, enables its
     * page settings, and removes the data S-group at index removable.
     */
    private int parseIntData(String data, Molecule mol, String property, int removable) {
        int h = 0;

        try {
            h = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            throw e;
        }

        MDocument mdoc = mol.getDocument();
        if (mdoc == null) {
            mdoc = this.addDocument(mol);
        }

        mdoc.getPageSettings().setEnabled(true);
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * Double counterpart of parseIntData, in the same order: parse first, then enable the page
     * settings and remove the S-group.
     */
    private double parseDoubleData(String data, Molecule mol, String property, int removable) {
        double h = 0.0D;

        try {
            h = Double.parseDouble(data);
        } catch (NumberFormatException e) {
            throw e;
        }

        MDocument mdoc = mol.getDocument();
        if (mdoc == null) {
            mdoc = this.addDocument(mol);
        }

        mdoc.getPageSettings().setEnabled(true);
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * Turns data S-groups whose field names start with "MRV_" into implicit-H counts or page
     * settings and removes them. R-group roots and members and reaction components are handled
     * recursively; only plain molecules have their own S-groups scanned.
     */
    private void convertSpecialDataSgroup(Molecule mol) {
        int i;
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            this.convertSpecialDataSgroup(rgm.getRoot());

            for(i = 0; i < rgm.getRgroupCount(); ++i) {
                for(int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    this.convertSpecialDataSgroup(rgm.getRgroupMember(i, j));
                }
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxnm = (RxnMolecule)mol;

            for(i = 0; i < rxnm.getReactantCount(); ++i) {
                this.convertSpecialDataSgroup(rxnm.getReactant(i));
            }

            for(i = 0; i < rxnm.getAgentCount(); ++i) {
                this.convertSpecialDataSgroup(rxnm.getAgent(i));
            }

            for(i = 0; i < rxnm.getProductCount(); ++i) {
                this.convertSpecialDataSgroup(rxnm.getProduct(i));
            }
        } else {
            // Removing an S-group shifts the later ones down, so each converting branch passes i--
            // and the loop revisits the same index.
            for(i = 0; i < mol.getSgroupCount(); ++i) {
                Sgroup sg = mol.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup)sg;
                    String data = dsg.getData();
                    String label;
                    // Field "MRV_IMPLICIT_H" with data "IMPL_H<n>" (case-insensitive) sets each
                    // member atom's implicit H count to n minus its explicit H count, e.g.
                    // "IMPL_H3" on an atom with one explicit H gives 2.
                    if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName()) && data != null && data.length() > 6 && "IMPL_H".equalsIgnoreCase(data.substring(0, 6))) {
                        label = dsg.getData().substring(6);

                        int h;
                        int j;
                        try {
                            h = Integer.parseInt(label);
                        } catch (NumberFormatException e) {
                            // A non-numeric count leaves this S-group in place and goes on with
                            // the next one.
                            continue;
                        }

                        for(j = 0; j < dsg.getAtomCount(); ++j) {
                            MolAtom atom = dsg.getAtom(j);
                            int hx = atom.getExplicitHcount();
                            atom.setImplicitHcount(h - hx);
                        }

                        mol.ungroupSgroup(i--);
                    } else {
                        try {
                        // Each page field goes through parseDoubleData or parseIntData, which
                        // create the document when needed, so getDocument() returns it for the
                        // setter call that follows.
                        if ("MRV_PAGE_WIDTH".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_WIDTH", i--);
                            mol.getDocument().getPageSettings().setWidth(value);
                        } else if ("MRV_PAGE_HEIGHT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_HEIGHT", i--);
                            mol.getDocument().getPageSettings().setHeight(value);
                        } else if ("MRV_PAGE_COLUMN_COUNT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            int value = this.parseIntData(data, mol, "MRV_PAGE_COLUMN_COUNT", i--);
                            mol.getDocument().getPageSettings().setColumnCount(value);
                        } else if ("MRV_PAGE_ROW_COUNT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            int value = this.parseIntData(data, mol, "MRV_PAGE_ROW_COUNT", i--);
                            mol.getDocument().getPageSettings().setRowCount(value);
                        } else if ("MRV_PAGE_SELECTED".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            int value = this.parseIntData(data, mol, "MRV_PAGE_SELECTED", i--);
                            mol.getDocument().getPageSettings().setSelectedPage(value);
                        } else if ("MRV_PAGE_LEFT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_LEFT_MARGIN", i--);
                            mol.getDocument().getPageSettings().setLeftMargin(value);
                        } else if ("MRV_PAGE_RIGHT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_RIGHT_MARGIN", i--);
                            mol.getDocument().getPageSettings().setRightMargin(value);
                        } else if ("MRV_PAGE_TOP_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_TOP_MARVIN", i--);
                            mol.getDocument().getPageSettings().setTopMargin(value);
                        } else if ("MRV_PAGE_BOTTOM_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                            double value = this.parseDoubleData(data, mol, "MRV_PAGE_BOTTOM_MARGIN", i--);
                            mol.getDocument().getPageSettings().setBottomMargin(value);
                        }
                        } catch (NumberFormatException e) {
                            // i-- was evaluated as the argument before parsing threw, so ++i
                            // undoes it and the unparsed S-group stays where it was.
                            ++i;
                        }
                    }
                }
            }
        }

    }

    /**
     * Chooses the container for the next record from the stream's format: RxnMolecule for "rxn"
     * and "csrxn", RgMolecule otherwise, which readMol0 requires when V3000 R-group blocks follow.
     */
    public Molecule createMol() {
        String fmt = this.molInputStream.getFormat();
        return (!fmt.equals("rxn") && !fmt.equals("csrxn") ? new RgMolecule() : new RxnMolecule());
    }

    public boolean isSkippingSupported() {
        return true;
    }

    /**
     * Moves past one record without building it and returns true when another record may follow.
     * An RDfile is recognised from the stored state or, when nothing has been read yet, from the
     * record line itself. An R-group file record is skipped to "$END MOL" and then to the next
     * record marker.
     */
    public boolean skipMol() throws IOException {
        MolInputStream mis = this.molInputStream;
        boolean r = false;
        String l;
        if ((l = mis.readLine()) != null) {
            if (this.inputIsRDF == 1 || this.inputIsRDF == 0 && (l.startsWith("$MFMT") || l.startsWith("$RFMT") || l.startsWith("$MIREG") || l.startsWith("$MEREG") || l.startsWith("$RIREG") || l.startsWith("$REREG"))) {
                this.inputIsRDF = 1;
                r = this.skipToNextInRDF();
            } else if (l.startsWith("$MDL ")) {
                while((l = mis.readLine()) != null) {
                    if (l.startsWith("$END MOL")) {
                        return this.skipToNextInRgf();
                    }
                }

                r = false;
            } else {
                r = this.skip0();
            }
        }

        return r;
    }

    /**
     * Skips to the end of the current molfile or SDfile record; an I/O error is reported as false
     * rather than thrown.
     */
    public boolean skipToNext() {
        MolInputStream mis = this.molInputStream;

        try {
            return this.skip0();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads lines until the record ends. For RDfile and R-group input the first line read hands
     * over to the matching skipper. Otherwise "$$$$" or "M  END" ends the record; after "M  END",
     * "$END CTAB" continues as an R-group file, a ">" line means SDfile data up to "$$$$", and any
     * other line except "$$$$" is pushed back as the start of the next record.
     */
    private boolean skip0() throws IOException {
        MolInputStream mis = this.molInputStream;

        String l;
        while((l = mis.readLine()) != null) {
            if (this.inputIsRDF == 1) {
                return this.skipToNextInRDF();
            }

            if (this.inputIsRgfV2) {
                return this.skipToNextInRgf();
            }

            if (l.equals("M  END")) {
                if ((l = mis.readLine()) != null) {
                    if (l.equals("$END CTAB")) {
                        return this.skipToNextInRgf();
                    }

                    if (l.startsWith(">")) {
                        return this.skipToNextInSDF();
                    }

                    if (!l.equals("$$$$")) {
                        mis.putBackLine();
                    }
                }

                return true;
            }

            if (l.equals("$$$$")) {
                return true;
            }
        }

        return false;
    }

    protected int getMolfileVersion() {
        return this.molfileVersion;
    }

    /**
     * Consumes lines through the next "$$$$"; returns false if input ends first.
     */
    private boolean skipToNextInSDF() throws IOException {
        MolInputStream mis = this.molInputStream;

        String l;
        do {
            if ((l = mis.readLine()) == null) {
                return false;
            }
        } while(!l.equals("$$$$"));

        return true;
    }

    /**
     * Stops at the next RDfile record line and pushes it back so readMol starts there; returns
     * false at end of input.
     */
    private boolean skipToNextInRDF() throws IOException {
        MolInputStream mis = this.molInputStream;

        String l;
        do {
            if ((l = mis.readLine()) == null) {
                return false;
            }
        } while(!l.startsWith("$MFMT") && !l.startsWith("$RFMT") && !l.startsWith("$MIREG") && !l.startsWith("$MEREG") && !l.startsWith("$RIREG") && !l.startsWith("$REREG"));

        mis.putBackLine();
        return true;
    }

    /**
     * Stops at the next "$MDL " line (pushed back), at "$$$$", or at a ">" data header, whose
     * fields are then skipped through "$$$$".
     */
    private boolean skipToNextInRgf() throws IOException {
        MolInputStream mis = this.molInputStream;

        String l;
        while((l = mis.readLine()) != null) {
            if (l.startsWith("$MDL ")) {
                mis.putBackLine();
                return true;
            }

            if (l.equals("$$$$")) {
                return true;
            }

            if (l.startsWith(">")) {
                return this.skipToNextInSDF();
            }
        }

        return false;
    }

    /**
     * Reads the header and connection table into mol. For V3000 tables it also reads any following
     * "BEGIN RGROUP " blocks, which needs mol to be an RgMolecule, and then checks the end line.
     * With trySDF the SDfile data fields after the table are read as well. Returns false at end of
     * input; number parse failures are rethrown as MolFormatException.
     */
    private boolean readMol0(Molecule mol, boolean trySDF) throws IOException {
        Object[] hinfo = this.readHeader();
        if (hinfo == null) {
            return false;
        } else {
            try {
                int format = this.readCtab(mol, hinfo, (Object[])null, (List)null, (List)null);
                if (format < 0) {
                    return false;
                }

                if ((format & 4) != 0) {
                    while(this.currentLine.startsWith("BEGIN RGROUP ")) {
                        this.readRgroupBlockV3((RgMolecule)mol);
                    }

                    this.checkEnd();
                }

                // The format is set before the SDfile check, so a structure without data fields
                // keeps its "mol" name.
                mol.setInputFormat(FORMATS[format]);
                if (trySDF) {
                    this.tryReadingSDFProps(mol, format);
                }
            } catch (NumberFormatException e) {
                throw new MolFormatException("Neither in MDL mol nor in SDfile format.", e);
            }

            mol.valenceCheck();
            return true;
        }
    }

    private void setReactionArrow(Molecule mol) {
        RxnMolecule.getReaction(mol);
    }

    /**
     * Reads the three header lines: the first goes to slot 0 as the name and the third to slot 2
     * as the comment. Slot 1 receives the dimension read from the second line, or -1. Returns null
     * if input ends inside the header.
     */
    Object[] readHeader() throws IOException {
        Object[] hinfo = new Object[3];
        int dim = -1;

        for(int i = 0; i < 3; ++i) {
            String s = this.molInputStream.readLine();
            if (s == null) {
                return null;
            }

            if (i != 0 && i != 2) {
                // The dimension code sits at characters 20 and 21 of the second line, e.g. "2D"
                // there gives 2; a digit above 3 is treated as unknown.
                if (i == 1 && s.length() >= 22 && s.charAt(21) == 'D') {
                    dim = s.charAt(20) - 48;
                    if (dim > 3) {
                        dim = -1;
                    }
                }
            } else {
                hinfo[i] = s;
            }
        }

        hinfo[1] = new Integer(dim);
        return hinfo;
    }

    /**
     * Reads the RDfile "$DTYPE"/"$DATUM" pairs after a record, starting from currentLine. A text
     * value may span lines until the next "$DTYPE" or record line. A value that announces a
     * structure is parsed into its own molecule and stored with setPropertyObject, unless "nomolp"
     * was given. Returns okay unchanged; when okay is false, text fields are buffered in props and
     * set after the loop.
     */
    private boolean tryReadingRDFProps(Molecule mol, boolean okay) throws IOException {
        MolInputStream mis = this.molInputStream;
        String l = this.currentLine;
        List props = null;
        String s;
        // A blank current line may come before the first "$DTYPE"; if the next line is not one, it
        // is pushed back.
        if (l != null && l.equals("")) {
            l = this.readLine();
            if (l != null && !l.startsWith("$DTYPE ")) {
                mis.putBackLine();
                l = "";
            }
        }

        while(l != null) {
            if (!l.startsWith("$DTYPE ")) {
                mis.putBackLine();
                l = null;
                break;
            }

            String fieldname;
            // Only the last of several consecutive "$DTYPE" lines names the field; earlier names
            // are dropped.
            do {
                fieldname = l.substring(7).trim();
                l = this.readLine();
            } while(l != null && l.startsWith("$DTYPE "));

            if (l == null) {
                break;
            }

            // A "$DTYPE" without a following "$DATUM" ends the data block; that line is pushed
            // back for the next record.
            if (!l.startsWith("$DATUM ")) {
                mis.putBackLine();
                break;
            }

            this.currentColumn = 0;
            s = l.substring(7).trim();
            // Embedded structures are announced by a bare "$MFMT"/"$RFMT" or by one followed by a
            // registration tag.
            boolean molprop = s.equals("$MFMT") || s.equals("$RFMT") || s.startsWith("$MFMT $MIREG ") || s.startsWith("$RFMT $RIREG ");
            if (!molprop || this.noMMoleculeProps) {
                StringBuffer sbuf = new StringBuffer(s);

                for(l = this.readLine(); l != null && !l.startsWith("$DTYPE ") && !l.startsWith("$MFMT") && !l.startsWith("$RFMT") && !l.startsWith("$MIREG") && !l.startsWith("$MEREG") && !l.startsWith("$RIREG") && !l.startsWith("$REREG"); l = this.readLine()) {
                    // Strips one trailing CR/LF pair, or a single CR or LF, from each continuation
                    // line before it is joined with '\n'.
                    if (!l.endsWith("\r\n") && !l.endsWith("\n\r")) {
                        if (l.endsWith("\r") || l.endsWith("\n")) {
                            l = l.substring(0, l.length() - 1);
                        }
                    } else {
                        l = l.substring(0, l.length() - 2);
                    }

                    sbuf.append('\n');
                    sbuf.append(l);
                }

                s = sbuf.toString();
                if (okay) {
                    this.setMProp(mol, fieldname, s);
                } else {
                    if (props == null) {
                        props = new ArrayList();
                    }

                    props.add(fieldname);
                    props.add(s);
                }
            } else {
                // The embedded structure starts on the next line; it is peeked and pushed back so
                // the chosen reader reads it from the start.
                l = mis.readLine();
                if (l == null) {
                    throw new MolFormatException("Bad RDfile, molfile missing");
                }

                mis.putBackLine();
                Molecule m = null;
                boolean okay2 = false;
                if (l.startsWith("$RXN")) {
                    if (l.startsWith("$RXN V3000")) {
                        m = new RgMolecule();
                        okay2 = this.readRxnV3(m) != -1;
                        // V3000 reactions and R-group files are read into an RgMolecule and
                        // reduced with getSimplifiedMolecule before being stored.
                        m = ((RgMolecule)m).getSimplifiedMolecule();
                    } else {
                        m = new RxnMolecule();
                        okay2 = this.readRxnV2(m) != -1;
                    }
                } else if (l.startsWith("$MDL ")) {
                    m = new RgMolecule();
                    okay2 = this.readRgfV2(m, false);
                    m = ((RgMolecule)m).getSimplifiedMolecule();
                } else {
                    m = new Molecule();
                    okay2 = this.readMol0(m, false);
                }

                if (okay2) {
                    // Embedded structures are rescaled here because readMol's post-processing only
                    // handles the outer molecule.
                    this.rescaleIfRequired(m);
                    mol.setPropertyObject(fieldname, m);
                }

                // The reader left the line after the structure in currentLine, and the loop tests
                // it as the next "$DTYPE".
                l = this.currentLine;
            }
        }

        if (props != null) {
            for(int i = 0; i < props.size(); i += 2) {
                s = (String)props.get(i);
                String val = (String)props.get(i + 1);
                this.setMProp(mol, s, val);
            }
        }

        return okay;
    }

    /**
     * Stores s under fieldname and decodes typed values. "MProp:scalar:<type>:<value>" becomes a
     * scalar, and "MProp:array:<n>:<type>:<d><values>" becomes an array of n items split by the
     * single delimiter character d; both have their value text unescaped. Any other text becomes
     * an MStringProp holding s after any recognised prefix was stripped.
     */
    private void setMProp(Molecule mol, String fieldname, String s) throws MolFormatException {
        MProp p = null;
        if (s.startsWith("MProp:")) {
            s = s.substring(6);
            if (s.startsWith("scalar:")) {
                s = s.substring(7);
                int k = s.indexOf(58);
                if (k >= 0) {
                    p = MPropFactory.createScalar(s.substring(0, k), EncodingUtil.unescape(s.substring(k + 1)));
                }
            } else if (s.startsWith("array:")) {
                s = s.substring(6);
                int k = s.indexOf(58);
                if (k >= 0) {
                    // E.g. "MProp:array:3:int:,1,2,3" gives n = 3, type "int", delimiter ',' and
                    // values "1,2,3".
                    int n = Integer.parseInt(s.substring(0, k));
                    s = s.substring(k + 1);
                    k = s.indexOf(58);
                    if (k >= 0) {
                        int delim = s.charAt(k + 1);
                        p = MPropFactory.createArray(s.substring(0, k), EncodingUtil.unescape(s.substring(k + 2)), n, delim);
                    }
                }
            }
        }

        if (p == null) {
            p = new MStringProp(s);
        }

        mol.properties().set(fieldname, p);
    }

    private void skipMolfile() throws IOException {
        String l;
        do {
            l = this.readLine();
        } while(l != null && !l.startsWith("M  END"));

        if (l == null) {
            throw new MolFormatException("Premature end of molfile");
        }
    }

    /**
     * Reads SDfile data fields starting at currentLine, which the properties block left holding
     * the line after "M  END". Each header line starts a field, and the lines up to the next
     * header are joined with '\n' and stored with setMProp once the next header or "$$$$" arrives.
     * Returns true when the record proves to be SDfile; it then adds the SDF bit to format and
     * sets the molecule's input format.
     */
    boolean tryReadingSDFProps(Molecule mol, int format) throws IOException {
        boolean issdf = false;
        MolInputStream mis = this.molInputStream;
        String l = this.currentLine;
        if (l != null) {
            // An empty line is pushed back and the format is left unchanged.
            if (l.length() == 0) {
                mis.putBackLine();
            } else {
                String fieldname;
                StringBuffer sbuf;
                if (isSDFHeader(l)) {
                    fieldname = null;
                    sbuf = new StringBuffer();
                    int dataoffset = 0;

                    while(true) {
                        while(!l.startsWith("$$$$")) {
                            if (isSDFHeader(l)) {
                                // A trailing newline left by an empty data line is dropped before
                                // the value is stored.
                                if (fieldname != null) {
                                    int n = sbuf.length();
                                    if (n > 0 && sbuf.charAt(n - 1) == '\n') {
                                        sbuf.setLength(n - 1);
                                    }

                                    this.setMProp(mol, fieldname, sbuf.toString());
                                    fieldname = null;
                                }

                                dataoffset = 0;
                                sbuf.setLength(0);
                                // The field name is the text between the first '<' and the next
                                // '>', e.g. ">  <MW>  (1)" gives "MW"; a header without '<' takes
                                // its name from "DT" to the next space.
                                if (l.indexOf(60) != -1) {
                                    int i = l.indexOf(60) + 1;
                                    if (i > 0) {
                                        int j = l.indexOf(62, i);
                                        if (j > i) {
                                            fieldname = l.substring(i, j);
                                        }
                                    }
                                } else {
                                    int i = l.indexOf("DT");
                                    if (i > 0) {
                                        int j = l.indexOf(32, i);
                                        if (j < 0) {
                                            j = l.length();
                                        }

                                        if (j > i) {
                                            fieldname = l.substring(i, j);
                                        }
                                    }
                                }
                            } else {
                                // dataoffset counts the field's data lines, so the separator is
                                // only added between lines.
                                if (dataoffset > 0) {
                                    sbuf.append('\n');
                                }

                                sbuf.append(l);
                                ++dataoffset;
                            }

                            l = mis.readLine();
                        }

                        if (fieldname != null) {
                            int len = sbuf.length();
                            if (len > 0 && sbuf.charAt(len - 1) == '\n') {
                                sbuf.setLength(len - 1);
                            }
                        }

                        this.setMProp(mol, fieldname, sbuf.toString());
                        issdf = true;
                        break;
                    }
                } else if (l.startsWith("$$$$")) {
                    issdf = true;
                } else {
                    // The line is neither a data header nor a terminator, so it is pushed back for
                    // the next record.
                    mis.putBackLine();
                }

                if (issdf) {
                    format |= 2;
                }

                mol.setInputFormat(FORMATS[format]);
            }
        }

        return issdf;
    }

    /**
     * Reads the counts line and the V2000 blocks into mol and returns the format mask made of FMT_
     * bits, or -1 at end of input. The counts line holds the atom, bond and atom-list counts in
     * 3-wide fields and the chiral flag at column 12. When the properties block opens a V3000
     * table, readCtab2V3 reads the rest and the V3 bit is set.
     */
    int readCtab(Molecule mol, Object[] hinfo, Object[] rlogic, List rlogicFlags, List rlogicRanges) throws IOException, NumberFormatException {
        String name = (String)hinfo[0];
        int dim = (Integer)hinfo[1];
        String comment = (String)hinfo[2];
        int format = 0;
        if (this.readLine() == null) {
            return -1;
        } else {
            int na = this.atoiV2(3);
            int nb = this.atoiV2(3);
            int nl = this.atoiV2(3);
            // Skips the 3-wide field between the atom-list count and the chiral flag.
            this.currentColumn = 12;
            int chiralFlag = this.atoiV2(3);
            mol.clearForImport(FORMATS[0]);
            mol.setName(name);
            mol.setComment(comment);
            mol.setAbsStereo(chiralFlag != 0);
            // An unknown header dimension (-1) becomes 0; readAtomBlockV2 then adjusts it from the
            // coordinates.
            mol.setDim(dim >= 0 ? dim : 0);
            if (na > 0) {
                // Per-atom stereo care marks, filled by the atom block and read by the bond block
                // to flag double bonds.
                boolean[] stereoCare = new boolean[na];
                format |= this.readAtomBlockV2(mol, stereoCare);
                format |= this.readBondBlockV2(mol, stereoCare, nb);
            } else if (nb != 0) {
                throw new MolFormatException("Molfile contains bonds but no atoms");
            }

            this.readAtomListBlockV2(mol, nl);
            // Stored in molfileVersion for rescaleIfRequired and getMolfileVersion.
            this.molfileVersion = this.readPropertiesBlockV2(mol, rlogic, rlogicFlags, rlogicRanges);
            if (this.molfileVersion == 3) {
                format |= 4;
                this.readCtab2V3(mol);
            } else {
                mol.endReuse(na);
            }

            mol.setInputFormat(FORMATS[format]);
            return format;
        }
    }

    /**
     * Only multiple S-groups are corrected; every other type passes through unchanged.
     */
    void correctSgroup(Sgroup sg) {
        if (sg instanceof MultipleSgroup) {
            this.correctMUL((MultipleSgroup)sg);
        }

    }

    /**
     * Requires currentLine to be "M  END" or a "$MOL" line and then reads past it; at end of input
     * nothing is checked.
     */
    void checkEnd() throws IOException {
        String line = this.currentLine;
        if (line != null) {
            if (!line.startsWith("M  END") && !line.startsWith("$MOL")) {
                throw new MolFormatException("Molfile does not end with M  END");
            }

            this.readLine();
        }

    }

    /**
     * Reads one line per atom. A 10- or 14-character line is compressed: x, y and atomic number,
     * plus z for 14 characters. Other lines need at least 32 characters and are read as fixed
     * columns: three 10-wide coordinates, the symbol at 31-33, then mass difference, charge code,
     * parity, hydrogen count, stereo care, valence, atom map and reaction stereo. Returns
     * FMT_COMPRESSED if any atom line was compressed.
     */
    private int readAtomBlockV2(Molecule mol, boolean[] stereoCare) throws IOException, NumberFormatException {
        int format = 0;
        int na = stereoCare.length;
        boolean allInOrigin = true;

        for(int i = 0; i < na; ++i) {
            this.readLine();
            int len = this.currentLine.length();
            if (len != 10 && len != 14) {
                this.isCompressed = false;
                if (len < 32) {
                    throw new MolFormatException("Line too short in atom block.");
                }
            } else {
                this.isCompressed = true;
            }

            double x = this.atofV2();
            double y = this.atofV2();
            double z = len != 14 && this.isCompressed ? 0.0D : this.atofV2();
            // Coordinates within 5e-5 of zero count as zero; any nonzero z switches the molecule
            // to 3D.
            boolean inOrigin = x > -5.0E-5D && x < 5.0E-5D && y > -5.0E-5D && y < 5.0E-5D;
            if (z < -5.0E-5D || z > 5.0E-5D) {
                mol.setDim(3);
                inOrigin = false;
            }

            allInOrigin &= inOrigin;
            int charge = 0;
            MolAtom atom;
            if (this.isCompressed) {
                // The compressed atomic number is two base-64 digits masked to 7 bits.
                int atno = this.atoiV2(2) & 127;
                atom = mol.reuseAtom(atno, i);
                atom.setXYZ(x, y, z);
                format |= 1;
            } else {
                String symbol = this.currentLine.substring(31, len < 34 ? len : 34);
                int atno = decodeSymbol(symbol);
                // Unknown symbols become pseudo atoms whose alias is the converted symbol text.
                if (atno == 0) {
                    atno = MolAtom.PSEUDO;
                }

                atom = mol.reuseAtom(atno, i);
                if (atno == MolAtom.PSEUDO) {
                    atom.setAliasstr(convertMDL2Short(symbol));
                }

                atom.setForSpecIsotopeSymbol(symbol);
                atom.setXYZ(x, y, z);
                this.currentColumn = 34;
                int diso = this.atoiV2(2);
                // The mass difference is relative to the most frequent natural isotope: if that
                // isotope has mass a0, a difference of +1 gives mass a0 + 1.
                if (diso != 0) {
                    int a0 = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
                    int iso = a0 + diso;
                    atom.setMassno(iso);
                }

                int chargecode = this.atoiV2(3);
                int p = this.atoiV2(3);
                // Parity 1 and 2 map to flags 16 and 32 inside the 112 mask; any other value
                // clears that field.
                switch(p) {
                    case 1:
                        p = 16;
                        break;
                    case 2:
                        p = 32;
                        break;
                    default:
                        p = 0;
                }

                atom.setFlags(p, 112);
                int hcount1 = this.atoiV2(3);
                // A stored hydrogen count n means n - 1 implicit hydrogens, e.g. 1 gives 0; a
                // stored 0 leaves the count untouched.
                if (hcount1 > 0) {
                    atom.setImplicitHcount(hcount1 - 1);
                }

                // The stereo care box is the single character at index 47.
                stereoCare[i] = len > 47 && this.currentLine.charAt(47) == '1';
                this.currentColumn = 48;
                int v = this.atoiV2(3);
                // Valence 0 means unset (-1) and 15 means zero; other values are stored as read.
                switch(v) {
                    case 0:
                        v = -1;
                        break;
                    case 15:
                        v = 0;
                }

                atom.setValenceProp(v);
                // Charge code c gives charge 4 - c, e.g. 3 gives +1 and 5 gives -1; codes 0 and 4
                // leave charge 0. "M  CHG" lines read later override it.
                if (chargecode != 0 && chargecode != 4) {
                    charge = 4 - chargecode;
                }

                this.currentColumn = 60;
                v = this.atoiV2(3);
                if (v == -1) {
                    v = 0;
                }

                atom.setAtomMap(v);
                v = this.atoiV2(3);
                atom.setReactionStereo(v);
            }

            atom.setCharge(charge);
        }

        // All atoms at the origin means there are no usable coordinates (dimension 0); otherwise
        // the molecule is at least 2D.
        if (allInOrigin) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }

        return format;
    }

    /**
     * Reads nb bond lines into mol. A 5-character line is compressed: two base-64 atom indices,
     * then one digit whose low 3 bits are the bond type and whose higher bits are a stereo code.
     * Other lines need at least 9 characters: atom indices, type and stereo, plus topology and
     * reacting-center codes on lines of 18 or more characters. Indices are 1-based and must name
     * two different existing atoms. A second bond between the same atoms is not added. Returns
     * FMT_COMPRESSED if any line was compressed.
     */
    private int readBondBlockV2(Molecule mol, boolean[] stereoCare, int nb) throws IOException, NumberFormatException {
        int format = 0;
        int na = stereoCare.length;

        for(int j = 0; j < nb; ++j) {
            this.readLine();
            int len = this.currentLine.length();
            if (len == 5) {
                this.isCompressed = true;
            } else {
                this.isCompressed = false;
                if (len < 9) {
                    throw new MolFormatException("Line too short in bond block.");
                }
            }

            int isize = this.isCompressed ? 2 : 3;
            int i1 = this.atoiV2(isize) & 1023;
            int i2 = this.atoiV2(isize) & 1023;
            if (i1 >= 1 && i1 <= na && i2 >= 1 && i2 <= na && i1 != i2) {
                --i1;
                --i2;
                int f;
                if (this.isCompressed) {
                    f = this.atoiV2(1);
                    f = f & 7 | convertMolStereoToFlags(f >> 3);
                    format |= 1;
                } else {
                    int type = this.atoiV2(3);
                    // Type 8 is stored as 0; any other type outside 1..8 throws.
                    if (type == 8) {
                        type = 0;
                    } else if (type < 1 || type > 8) {
                        throw new MolFormatException("Bad bond type " + type);
                    }

                    int stereo = this.atoiV2(3);
                    stereo = convertMolStereoToFlags(stereo);
                    int topology = 0;
                    int rCenterState = 0;
                    if (this.currentLine.length() >= 18) {
                        // Skips the 3-wide field after stereo; topology 1 and 2 then map to flags
                        // 512 and 1024.
                        this.currentColumn += 3;
                        topology = this.atoiV2(3);
                        if (topology == 1) {
                            topology = 512;
                        } else if (topology == 2) {
                            topology = 1024;
                        } else {
                            topology = 0;
                        }

                        this.currentColumn = 18;
                        int rcFlag = this.atoiV2(3);
                        if (rcFlag != 0) {
                            rCenterState = this.parseReactingCenterBlock(rcFlag);
                        }
                    }

                    f = type | stereo | topology | rCenterState;
                    // A double bond between two atoms that both carry the stereo care mark gets
                    // the 256 flag.
                    if (stereoCare[i1] && stereoCare[i2] && type == MolBond.DOUBLE) {
                        f |= 256;
                    }
                }

                MolAtom a1 = mol.getAtom(i1);
                MolAtom a2 = mol.getAtom(i2);
                if (!a1.isBoundTo(a2)) {
                    MolBond bond = new MolBond(a1, a2, f);
                    mol.add(bond);
                }
            } else {
                throw new MolFormatException("Invalid atom indices in bond definition (" + i1 + ", " + i2 + ")");
            }
        }

        return format;
    }

    /**
     * Maps a reacting-center code to bond flag bits; -1 and 15 share one value, and unknown codes
     * give 0.
     */
    int parseReactingCenterBlock(int f) {
        int rcFlag;
        switch(f) {
            case -1:
            case 15:
                rcFlag = 167772160;
                break;
            case 1:
                rcFlag = 33554432;
                break;
            case 2:
                rcFlag = 201326592;
                break;
            case 4:
                rcFlag = 67108864;
                break;
            case 8:
                rcFlag = 100663296;
                break;
            case 12:
                rcFlag = 134217728;
                break;
            default:
                rcFlag = 0;
        }

        return rcFlag;
    }

    /**
     * Reads up to nl atom-list lines. Each holds a 3-wide atom index, 'T' (negated list) or 'F' at
     * index 4, a one-digit count at index 9, and 4-wide atomic numbers from column 10. A line
     * whose index field does not parse, or is below 1, is pushed back and ends the block.
     */
    private void readAtomListBlockV2(Molecule mol, int nl) throws IOException, NumberFormatException {
        MolInputStream mis = this.molInputStream;
        int na = mol.getAtomCount();

        for(int i = 0; i < nl; ++i) {
            if (this.readLine() == null) {
                return;
            }

            // Compression is switched off while the decimal fields are read and restored
            // afterwards, including before the throw.
            boolean compr = this.isCompressed;
            this.isCompressed = false;

            int index;
            try {
                index = this.atoiV2(3);
            } catch (NumberFormatException e) {
                mis.putBackLine();
                return;
            }

            this.isCompressed = compr;
            if (index < 1) {
                mis.putBackLine();
                return;
            }

            if (index > na) {
                throw new MolFormatException("atom index too in atom list block too large, " + index + " > " + na);
            }

            MolAtom atom = mol.getAtom(index - 1);
            char c = this.currentLine.charAt(4);
            if (c == 'T') {
                atom.setAtno(MolAtom.NOTLIST);
            } else if (c != 'F') {
                throw new MolFormatException("T or F expected in column 5 of atom list block");
            }

            int count = this.currentLine.charAt(9) - 48;
            int[] list = new int[count];
            this.currentColumn = 10;
            this.isCompressed = false;

            for(int j = 0; j < count; ++j) {
                list[j] = this.atoiV2(4);
                if (list[j] < 0) {
                    this.isCompressed = compr;
                    throw new MolFormatException("Invalid atomic number " + list[j] + " in atom list block");
                }
            }

            this.isCompressed = compr;
            atom.setList(list);
        }

    }

    /**
     * Reads V2000 property lines until "M  END", a data header, "$$$$", or an RDfile
     * "$MOL"/"$DTYPE" line, and returns 2. It returns 3 without reading further when the line
     * opens a V3000 table. Most "M  xxx" lines hold a 3-wide entry count at column 6 followed by
     * 4-wide fields. After the loop, S-group parents are inferred from atom containment unless "M
     * SPL" lines gave them, and top-level S-groups get residue numbers.
     */
    private int readPropertiesBlockV2(Molecule mol, Object[] rlogic, List rlogicFlags, List rlogicRanges) throws IOException, NumberFormatException {
        MolInputStream mis = this.molInputStream;
        this.isCompressed = false;
        this.currentColumn = 0;
        if (this.readLine() == null) {
            return 2;
        } else if (this.currentLine.equals("$$$$")) {
            return 2;
        } else if (this.currentLine.startsWith("M  V30 BEGIN CTAB")) {
            return 3;
        } else {
            // The S-group table belongs to this connection table; the numbers on "M  STY" and
            // later S-group lines index it.
            this.sgroupCount = 0;
            this.sgroups = null;
            boolean splinfo = false;

            while(!this.currentLine.startsWith("$MOL") && !this.currentLine.startsWith("$DTYPE ")) {
                if (this.currentLine.length() >= 6) {
                    String s = this.currentLine.substring(0, 6);
                    if (s.startsWith(">") || s.startsWith("$$$$")) {
                        break;
                    }

                    if (s.equals("M  END")) {
                        // The line after "M  END" stays in currentLine for the SDfile reader or
                        // checkEnd; a "$RXN" line is also pushed back onto the stream.
                        String l = this.readLine();
                        if (l != null && l.startsWith("$RXN")) {
                            mis.putBackLine();
                        }
                        break;
                    }

                    this.currentColumn = 6;
                    // The alias text sits on the next raw line. Reading it through the stream
                    // leaves currentLine on the "A  " line, so the loop's readLine continues after
                    // the alias. A quoted alias on an ANY atom turns it into a pseudo atom.
                    if (s.startsWith("A  ")) {
                        this.currentColumn = 3;
                        int i = this.atoiV2(3);
                        MolAtom a = mol.getAtom(i - 1);
                        s = mis.readLine();
                        if (s.startsWith("'") && s.endsWith("'") && s.length() > 2 && a.getAtno() == MolAtom.ANY) {
                            s = s.substring(1, s.length() - 1);
                            a.setAtno(MolAtom.PSEUDO);
                        }

                        a.setAliasstr(convertMDL2Short(s));
                    } else if (s.startsWith("V  ")) {
                        this.currentColumn = 3;
                        int i = this.atoiV2(3);
                        MolAtom a = mol.getAtom(i - 1);
                        a.setExtraLabel(this.currentLine.substring(this.currentColumn + 1));
                    } else if (s.equals("M  CHG")) {
                        // E.g. "M  CHG  1   2  -1" has one entry: atom 2 gets charge -1.
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            int i = this.atoiV2(4);
                            mol.getAtom(i - 1).setCharge(this.atoiV2(4));
                        }
                    } else if (s.equals("M  RAD")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            int i = this.atoiV2(4);
                            int rad = this.atoiV2(4);
                            setRadical(mol.getAtom(i - 1), rad);
                        }
                    } else if (s.equals("M  ISO")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            MolAtom a = mol.getAtom(this.atoiV2(4) - 1);
                            a.setMassno(this.atoiV2(4));
                        }
                    } else if (s.equals("M  LOG")) {
                        this.readRlogicLine(0, false, rlogic);
                        rlogicFlags.add(rlogic[0]);
                        rlogicRanges.add(rlogic[1]);
                    } else if (s.equals("M  RGP")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            int i = this.atoiV2(4);
                            int r = this.atoiV2(4);
                            mol.getAtom(i - 1).setRgroup(r);
                        }
                    } else if (s.equals("M  APO")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            int i = this.atoiV2(4);
                            int r = this.atoiV2(4);
                            mol.getAtom(i - 1).setAttach(r);
                        }
                    } else if (s.equals("M  ALS")) {
                        // The atom index is 4 wide from column 6 and the count 3 wide; the T/F
                        // flag is at index 14, and the entries are 4-wide element symbols from
                        // index 16, decoded by name.
                        int ii = this.atoiV2(4) - 1;
                        MolAtom a = mol.getAtom(ii);
                        int count = this.atoiV2(3);
                        int[] list = new int[count];
                        char c = this.currentLine.charAt(14);
                        if (c == 'T') {
                            a.setAtno(MolAtom.NOTLIST);
                        } else if (c != 'F') {
                            throw new MolFormatException("Error at \"M  ALS\"");
                        }

                        for(int i = 0; i < count; ++i) {
                            int beg = 16 + (i << 2);
                            s = this.currentLine.substring(beg, beg + 4);
                            list[i] = decodeSymbol(s);
                        }

                        a.setList(list);
                    } else if (s.equals("M  LIN")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            int i = this.atoiV2(4);
                            int r = this.atoiV2(4);
                            MolAtom linkA = mol.getAtom(i - 1);
                            linkA.setMaxRepetitions(r);
                            int outIdx1 = this.atoiV2(4) - 1;
                            // Outer atoms are stored as ligand indices of the link atom; a 0 in
                            // the file gives -1.
                            int outer1 = outIdx1 == -1 ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx1));
                            linkA.setLinkNodeOuterAtom(0, outer1);
                            int outIdx2 = this.atoiV2(4) - 1;
                            int outer2 = outIdx2 == -1 ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx2));
                            linkA.setLinkNodeOuterAtom(1, outer2);
                        }
                    } else if (s.equals("M  SUB")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            MolAtom a = mol.getAtom(this.atoiV2(4) - 1);
                            int v = this.atoiV2(4);
                            // In "M  SUB" and "M  RBC" lines, 0 means no query property and -1
                            // means an explicit zero.
                            if (v != 0) {
                                if (v == -1) {
                                    v = 0;
                                }

                                a.setQProp("s", v);
                            }
                        }
                    } else if (s.equals("M  RBC")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            MolAtom a = mol.getAtom(this.atoiV2(4) - 1);
                            int v = this.atoiV2(4);
                            if (v != 0) {
                                if (v == -1) {
                                    v = 0;
                                }

                                a.setQProp("rb", v);
                            }
                        }
                    } else if (s.equals("M  UNS")) {
                        for(int j = this.atoiV2(3); j > 0; --j) {
                            MolAtom a = mol.getAtom(this.atoiV2(4) - 1);
                            int v = this.atoiV2(4);
                            if (v != 0) {
                                a.setQProp("u", v);
                            }
                        }
                    } else if (s.equals("M  STY")) {
                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int j = this.atoiV2(4);
                            if (j < 1) {
                                throw new MolFormatException("Bad S-group number " + j);
                            }

                            --j;
                            // Grows the table on demand: the first allocation has j + 16 slots and
                            // later ones 2 * (j + 1); sgroupCount tracks the highest number seen.
                            // E.g. "M  STY  1   1 SUP" makes slot 0 a SuperatomSgroup.
                            if (this.sgroups == null) {
                                this.sgroups = new Sgroup[j + 16];
                                this.sgroupCount = j + 1;
                            } else if (j >= this.sgroups.length) {
                                Sgroup[] tmp = new Sgroup[2 * (j + 1)];
                                System.arraycopy(this.sgroups, 0, tmp, 0, this.sgroups.length);
                                this.sgroups = tmp;
                                this.sgroupCount = j + 1;
                            } else if (j >= this.sgroupCount) {
                                this.sgroupCount = j + 1;
                            }

                            // The type code is the three characters after one separating space.
                            int beg = this.currentColumn + 1;
                            int end = beg + 3;
                            s = this.currentLine.substring(beg, end);
                            this.currentColumn = end;
                            Integer t = (Integer)SGROUP_TYPES.get(s);
                            if (t == null) {
                                throw new MolFormatException("Unknown S-group type \"" + s + "\"");
                            }

                            Sgroup sg = this.createSgroup(mol, t);
                            this.sgroups[j] = sg;
                        }
                    } else if (s.equals("M  SPL")) {
                        // Explicit parent lines turn off the containment-based parent inference
                        // after the loop.
                        splinfo = true;

                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int j = this.readSgroupNumberV2();
                            int k = this.readSgroupNumberV2();
                            Sgroup gj = this.sgroups[j];
                            Sgroup gk = this.sgroups[k];
                            gk.addChildSgroup(gj);
                        }
                    } else if (s.equals("M  SNC")) {
                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int j = this.readSgroupNumberV2();
                            int k = this.atoiV2(4);
                            Sgroup gj = this.sgroups[j];
                            // The count is stored as a subscript prefixed with "c", e.g. 3 gives
                            // "c3".
                            gj.setSubscript("c" + Integer.toString(k));
                        }
                    } else if (s.equals("M  SST")) {
                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int sgi = this.readSgroupNumberV2();
                            Sgroup sg = this.sgroups[sgi];
                            int beg = this.currentColumn + 1;
                            int end = beg + 3;
                            s = this.currentLine.substring(beg, end);
                            this.currentColumn = end;
                            Integer t = (Integer)SGROUP_SUBTYPES.get(s);
                            if (t == null) {
                                throw new MolFormatException("Unknown S-group subtype \"" + s + "\"");
                            }

                            sg.setSubType(t);
                        }
                    } else if (s.equals("M  SMT")) {
                        int sgi = this.readSgroupNumberV2();
                        Sgroup sg = this.sgroups[sgi];
                        s = this.currentLine.substring(this.currentColumn + 1);
                        setSgroupSubscript(sg, s);
                    } else if (s.equals("M  SCN")) {
                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int sgi = this.readSgroupNumberV2();
                            Sgroup sg = this.sgroups[sgi];
                            int beg = this.currentColumn + 1;
                            int end = beg + 3;
                            // The line may end early; the code is trimmed, so "HH", "HT" and "EU"
                            // are recognised even when cut short.
                            if (end > this.currentLine.length()) {
                                end = this.currentLine.length();
                            }

                            s = this.currentLine.substring(beg, end).trim();
                            this.currentColumn = end;
                            int t = readSgroupConnectivity(s);
                            sg.setConnectivity(t);
                        }
                    } else if (s.equals("M  SDS")) {
                        // Only "M  SDS EXP" is handled; other SDS lines are ignored.
                        if (this.currentLine.startsWith("M  SDS EXP")) {
                            this.currentColumn = 10;

                            for(int i = this.atoiV2(3); i > 0; --i) {
                                int sgi = this.readSgroupNumberV2();
                                Sgroup sg = this.sgroups[sgi];
                                if (this.expandedSgroups == null) {
                                    this.expandedSgroups = new HashMap();
                                }

                                this.expandedSgroups.put(sg, Boolean.TRUE);
                            }
                        }
                    } else if (s.equals("M  SAL")) {
                        int sgi = this.readSgroupNumberV2();
                        Sgroup sg = this.sgroups[sgi];

                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int j = this.atoiV2(4) - 1;
                            MolAtom a = mol.getAtom(j);
                            mol.setSgroupParent(a, sg, true);
                        }
                    } else if (s.equals("M  SPA")) {
                        int sgi = this.readSgroupNumberV2();
                        MultipleSgroup sg = (MultipleSgroup)this.sgroups[sgi];

                        for(int i = this.atoiV2(3); i > 0; --i) {
                            int j = this.atoiV2(4) - 1;
                            MolAtom a = mol.getAtom(j);
                            mol.setSgroupParent(a, sg, true);
                            // Each atom is both added to the S-group and marked as part of its
                            // repeating unit.
                            sg.setRepeatingUnitAtom(a, true);
                        }
                    } else if (s.equals("M  SDI")) {
                        int sgi = this.readSgroupNumberV2();
                        Sgroup sg = this.sgroups[sgi];
                        this.atoiV2(3);
                        DPoint3 d0 = new DPoint3();
                        DPoint3 d1 = new DPoint3();
                        d0.x = this.atofV2();
                        d0.y = this.atofV2();
                        d1.x = this.atofV2();
                        d1.y = this.atofV2();
                    } else if (s.equals("M  SDT")) {
                        int sgi = this.readSgroupNumberV2();
                        DataSgroup sg = (DataSgroup)this.sgroups[sgi];
                        // Skips the separator space; then come the field name (30 characters),
                        // type (2), units (20), query code (2), and the query operator to the end
                        // of the line.
                        ++this.currentColumn;
                        sg.setFieldName(this.readString(30));
                        String fieldType = this.readString(2);
                        sg.setFieldType(fieldType);
                        String units = this.readString(20);
                        if (units != null && !units.equals("")) {
                            sg.setUnits(units);
                        }

                        String qc = this.readString(2);
                        if (qc != null && !qc.equals("")) {
                            sg.setQueryCode(qc);
                        }

                        String queryOp = this.readString(-1);
                        if (queryOp != null && !queryOp.equals("")) {
                            sg.setQueryOp(queryOp);
                        }
                    } else if (s.equals("M  SDD")) {
                        int sgi = this.readSgroupNumberV2();
                        DataSgroup sg = (DataSgroup)this.sgroups[sgi];
                        ++this.currentColumn;
                        this.readSDDValue(sg, (String)null);
                        this.isLastSED = false;
                    } else if (s.equals("M  SCD")) {
                        int sgi = this.readSgroupNumberV2();
                        DataSgroup sg = (DataSgroup)this.sgroups[sgi];
                        ++this.currentColumn;
                        String val = this.readString(-1);
                        int lastLine = sg.getDataLineCount() - 1;
                        // Continuation rule: text joins the last data line unless the previous
                        // line was SED. E.g. SCD "abc" then SED "def" give one line "abcdef", and
                        // a following SED "x" starts a new line "x".
                        if (!this.isLastSED && lastLine != -1) {
                            sg.setDataLine(lastLine, sg.getDataLine(lastLine) + val);
                        } else {
                            sg.addDataLine(val);
                        }

                        this.isLastSED = false;
                    } else if (s.equals("M  SED")) {
                        int sgi = this.readSgroupNumberV2();
                        DataSgroup sg = (DataSgroup)this.sgroups[sgi];
                        ++this.currentColumn;
                        String val = this.readString(-1);
                        int lastLine = sg.getDataLineCount() - 1;
                        if (!this.isLastSED && lastLine != -1) {
                            sg.setDataLine(lastLine, sg.getDataLine(lastLine) + val);
                        } else {
                            sg.addDataLine(val);
                        }

                        this.isLastSED = true;
                    } else if (s.equals("M  MRV")) {
                        // " SMA" stores the SMARTS text from index 15 on one atom; " CTU" sets
                        // flag 128 inside the 224 mask of every listed bond.
                        String ss = this.currentLine.substring(6, 10);
                        int stereo2 = 0;
                        if (ss.equals(" SMA")) {
                            this.currentColumn = 10;
                            int k = this.atoiV2(4) - 1;
                            MolAtom a = mol.getAtom(k);
                            s = this.currentLine.substring(15);
                            a.setSMARTS(s);
                        } else if (ss.equals(" CTU")) {
                            stereo2 = 128;
                        }

                        if (stereo2 != 0) {
                            this.currentColumn = 10;

                            for(int j = this.atoiV2(3); j > 0; --j) {
                                MolBond b = mol.getBond(this.atoiV2(4) - 1);
                                b.setFlags(stereo2, 224);
                            }
                        }
                    }
                }

                // End of input ends the block just as "M  END" does.
                if (this.readLine() == null) {
                    break;
                }
            }

            if (!splinfo) {
                this.setSgroupParentSgroups(mol);
            }

            // resSeq numbers top-level S-groups in table order from 0; children share their
            // parent's number.
            int resSeq = 0;
            if (this.sgroups != null) {
                for(int j = 0; j < this.sgroups.length; ++j) {
                    Sgroup sg = this.sgroups[j];
                    if (sg != null) {
                        if (sg.getParentSgroup() == null) {
                            setResidues(sg, resSeq++);
                        }

                        this.correctSgroup(sg);
                    }
                }
            }

            return 2;
        }
    }

    /**
     * Looks up an element symbol, retrying with only the first letter upper case, e.g. "CL"
     * becomes "Cl"; returns 0 when both lookups fail.
     */
    private int decodeSymbol(String s) {
        int z = MolAtom.numOf(s);
        if (z == 0) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
            z = MolAtom.numOf(s);
        }

        return z;
    }

    /**
     * Reads data S-group display fields from currentLine at currentColumn, or from sddValue when
     * it is given; in that case the cursor is saved and restored in finally, even if parsing
     * throws. Layout: x and y 10 wide each, 4 skipped, detached, absolute and unit flags, 3
     * skipped, character count ("ALL" means 0), line count, 4 skipped, tag, 2 skipped, position
     * digit.
     */
    void readSDDValue(DataSgroup sg, String sddValue) {
        String oldCurrentLine = null;
        int oldCurrentColumn = 0;
        if (sddValue != null) {
            oldCurrentLine = this.currentLine;
            oldCurrentColumn = this.currentColumn;
            this.currentLine = sddValue;
            this.currentColumn = 0;
        }

        try {
            sg.setX(this.atofV2());
            sg.setY(this.atofV2());
            this.currentColumn += 4;
            sg.setDataDetached(this.readString(1).equals("D"));
            sg.setAbsolutePlacement(this.readString(1).equals("A"));
            sg.setUnitDisplayed(this.readString(1).equals("U"));
            this.currentColumn += 3;
            String numDataDisp = this.readString(3);
            if (numDataDisp.equals("ALL")) {
                sg.setDisplayedChars(0);
            } else {
                sg.setDisplayedChars(Integer.parseInt(numDataDisp.trim()));
            }

            sg.setDisplayedLines(Integer.parseInt(this.readString(3).trim()));
            this.currentColumn += 4;
            String tag = this.readString(1);
            if (!tag.equals("")) {
                sg.setTag(tag.charAt(0));
            }

            this.currentColumn += 2;
            String dasp = this.readString(1);
            if (!dasp.equals("")) {
                sg.setPos(Integer.parseInt(dasp.trim()));
            }
        } finally {
            if (sddValue != null) {
                this.currentLine = oldCurrentLine;
                this.currentColumn = oldCurrentColumn;
            }

        }

    }

    /**
     * Returns up to maxLength characters from currentColumn with trailing blanks and tabs removed,
     * advancing the column by the full maxLength. maxLength <= 0 returns the rest of the line.
     * Reading past the line returns null and moves the column to the end.
     */
    private String readString(int maxLength) {
        int beginIndex = this.currentColumn;

        try {
            if (maxLength <= 0) {
                this.currentColumn = this.currentLine.length();
                return this.currentLine.substring(beginIndex);
            }

            int length = Math.min(maxLength, this.currentLine.length() - this.currentColumn);

            // trailing blanks and tabs are cut off
            for(char lastCh = this.currentLine.charAt(beginIndex + length - 1); length > 0 && (' ' == lastCh || '\t' == lastCh); lastCh = this.currentLine.charAt(this.currentColumn + length - 1)) {
                --length;
            }

            this.currentColumn += maxLength;
            return this.currentLine.substring(beginIndex, beginIndex + length);
        } catch (IndexOutOfBoundsException e) {
            this.currentColumn = this.currentLine.length();
            return null;
        }
    }

    /**
     * Reads an integer field w characters wide at currentColumn; a line too short for the field
     * gives 0. In compressed mode each character is a base-64 digit ('0'-'9' 0-9, 'A'-'Z' 10-35,
     * 'a'-'z' 36-61, '+' 62, '-' 63), least significant first, e.g. "10" gives 1 and "01" gives
     * 64. Otherwise an all-blank field gives 0 and any other text is parsed as a trimmed decimal.
     */
    int atoiV2(int w) {
        int i = this.currentColumn;
        if (this.currentLine.length() < i + w) {
            return 0;
        } else {
            int k;
            if (this.isCompressed) {
                // compressed format: base-64 digits, least significant first
                k = 0;
                String s = this.currentLine.substring(i, this.currentColumn = i + w);

                for(int j = 0; j < w; ++j) {
                    char c = s.charAt(j);
                    int x = c == '+' ? 62 : (c == '-' ? 63 : (c >= 'a' ? c - 97 + 36 : (c >= 'A' ? c - 65 + 10 : c - 48)));
                    k |= x << j * 6;
                }

                return k;
            } else {
                boolean spaceonly = true;

                for(int j = 0; j < w && spaceonly; ++j) {
                    if (this.currentLine.charAt(i + j) != ' ') {
                        spaceonly = false;
                    }
                }

                if (spaceonly) {
                    return 0;
                } else {
                    k = i + w;
                    String s = this.currentLine;
                    this.currentColumn = k;
                    return Integer.parseInt(s.substring(i, i + w).trim());
                }
            }
        }
    }

    /**
     * In compressed mode, four base-64 digits hold a 24-bit value offset by 2^23 and scaled by
     * 1e-4, so 8388608 gives 0.0 and the range is about ±838.86. Otherwise the field is a
     * 10-character decimal number.
     */
    private double atofV2() {
        int i = this.currentColumn;
        if (this.isCompressed) {
            int x = this.atoiV2(4);
            return 1.0E-4D * (double)(x - 8388608);
        } else {
            this.currentColumn += 10;
            String s = this.currentLine;
            return Double.valueOf(s.substring(i, i + 10));
        }
    }

    /**
     * Type codes come from SGROUP_TYPES: 0 (SUP) gives a superatom group, 1 (MUL) a multiple
     * group, 10 (DAT) a data group, and any other code a plain Sgroup of that type.
     */
    Sgroup createSgroup(Molecule mol, int t) throws IOException {
        if (t == 0) {
            return new SuperatomSgroup(mol);
        } else if (t == 1) {
            return new MultipleSgroup(mol, true);
        } else {
            return t == 10 ? new DataSgroup(mol) : new Sgroup(mol, t);
        }
    }

    /**
     * Reads a 4-wide 1-based S-group number and returns the 0-based index, checked against the
     * length of the table.
     */
    private int readSgroupNumberV2() throws IOException {
        int i = this.atoiV2(4);
        if (this.sgroups != null && i >= 1 && i <= this.sgroups.length) {
            return i - 1;
        } else {
            throw new MolFormatException("Bad S-group number " + i);
        }
    }

    /**
     * True for a ">" line that has a '<' followed by a '>' with no second '<' in between or, when
     * it has no '<', contains "DT"; e.g. "> 25 <NAME>" is a header and "> <a<b>" is not.
     */
    private static boolean isSDFHeader(String l) {
        if (l.startsWith(">")) {
            if (l.indexOf(60) != -1) {
                l = l.substring(l.indexOf(60)).trim();
                if (l.length() == 0 || l.charAt(0) != '<') {
                    return false;
                }

                for(int i = 1; i < l.length(); ++i) {
                    char c = l.charAt(i);
                    if (c == '<') {
                        return false;
                    }

                    if (c == '>') {
                        return true;
                    }
                }
            } else if (l.indexOf("DT") != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every line read through here resets the column, so field readers start at 0 unless the
     * caller sets currentColumn.
     */
    String readLine() throws IOException {
        this.currentColumn = 0;
        String l = this.molInputStream.readLine();
        this.currentLine = l;
        return l;
    }

    /**
     * Maps file stereo codes to bond flag values: 1 to 8, 6 to 16, 4 to 24, 3 to 96, and any other
     * code to 0.
     */
    private static int convertMolStereoToFlags(int stereo) {
        if (stereo == 1) {
            return 8;
        } else if (stereo == 6) {
            return 16;
        } else if (stereo == 4) {
            return 24;
        } else {
            return stereo == 3 ? 96 : 0;
        }
    }

    /**
     * "HH", "HT" and "EU" map to 1, 2 and 0; anything else throws MolFormatException.
     */
    static int readSgroupConnectivity(String s) throws IOException {
        if (s.equals("HH")) {
            return 1;
        } else if (s.equals("HT")) {
            return 2;
        } else if (s.equals("EU")) {
            return 0;
        } else {
            throw new MolFormatException("Unknown S-group connectivity \"" + s + "\"");
        }
    }

    /**
     * For input read below molfile version 3 that is 2D, or whenever a "b" option was given,
     * scales all coordinates by one factor. With the option the stored factor is used; otherwise
     * the factor is 1.54 divided by the molecule's bond length, which defaults to 0.825 when there
     * are no bonds. Returns false only when bonds exist but their length is 0; all atoms are then
     * moved to the origin and the dimension is set to 0.
     */
    private boolean rescaleIfRequired(Molecule m) {
        if (this.molfileVersion < 3 && (m.getDim() == 2 || this.xyzScaleSet)) {
            double c = this.xyzScale;
            if (!this.xyzScaleSet) {
                double blen = 0.825D;
                if (m.getEdgeCount() > 0) {
                    double l = m.bondlength();
                    if (l == 0.0D) {
                        MoleculeGraph u = m.getGraphUnion();

                        for(int i = 0; i < u.getAtomCount(); ++i) {
                            u.getAtom(i).setXYZ(0.0D, 0.0D, 0.0D);
                        }

                        m.setDim(0);
                        return false;
                    }

                    // Lengths within 5e-5 of 0.825 keep the default; e.g. a length of 1.54 gives
                    // factor 1.0 and 0.77 gives 2.0.
                    if (l < 0.82495D || l > 0.82505D) {
                        blen = l;
                    }
                }

                this.xyzScale = c = 1.54D / blen;
            }

            CTransform3D t = new CTransform3D();
            t.m00 = c;
            t.m11 = c;
            t.m22 = c;
            t.m33 = c;
            m.transform(t);
        }

        return true;
    }

    /**
     * Returns the larger of maxdim and the dimension of each component in group i.
     */
    private static int initRxnDim(RxnMolecule rxmol, int i, int maxdim) {
        for(int j = 0; j < rxmol.getComponentCount(i); ++j) {
            Molecule m = rxmol.getComponent(i, j);
            int d = m.getDim();
            if (d > maxdim) {
                maxdim = d;
            }
        }

        return maxdim;
    }

    /**
     * The reaction's dimension is the maximum over component groups 0, 1 and 2.
     */
    private static void initRxnDim(RxnMolecule rxmol) {
        int maxdim = initRxnDim(rxmol, 0, 0);
        maxdim = initRxnDim(rxmol, 1, maxdim);
        maxdim = initRxnDim(rxmol, 2, maxdim);
        rxmol.setDim(maxdim);
    }

    /**
     * Sets container dimensions from their parts. An R-group molecule takes the maximum of its
     * root, updated first when it is a reaction, and all its members; a reaction takes the maximum
     * of its components. Plain molecules are left unchanged.
     */
    private static void initDim(Molecule m) {
        if (m instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)m;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                initRxnDim((RxnMolecule)root);
            }

            int maxdim = root.getDim();

            for(int i = 0; i < rgmol.getRgroupCount(); ++i) {
                for(int j = 0; j < rgmol.getRgroupMemberCount(i); ++j) {
                    Molecule mm = rgmol.getRgroupMember(i, j);
                    int d = mm.getDim();
                    if (d > maxdim) {
                        maxdim = d;
                    }
                }
            }

            m.setDim(maxdim);
        } else if (m instanceof RxnMolecule) {
            initRxnDim((RxnMolecule)m);
        }

    }

    /**
     * The residue type is derived from the S-group subscript and, together with resSeq, applied to
     * every atom of the group and of its descendants.
     */
    static void setResidues(Sgroup sg, int resSeq) {
        String resName = sg.getSubscript();
        int resType = Molecule.residueTypeOf(resName);
        setResiduesRecursively(sg, resSeq, resType);
    }

    private static void setResiduesRecursively(Sgroup sg, int resSeq, int resType) {
        int i;
        MolAtom atom;
        for(i = 0; i < sg.getAtomCount(); ++i) {
            atom = sg.getAtom(i);
            atom.setResidueSeq(resSeq);
            atom.setResidueType(resType);
        }

        for(i = 0; i < sg.getChildSgroupCount(); ++i) {
            Sgroup child = sg.getChildSgroup(i);
            setResiduesRecursively(child, resSeq, resType);
        }

    }

    /**
     * Infers S-group nesting from shared atoms. For each non-data S-group gi it collects every
     * other S-group whose atoms gi contains and that is smaller, or equal in size with a lower
     * index, so two identical groups do not both become each other's child. A contained group with
     * more atoms throws. Each non-empty list is passed to MolImportX.setSgroupParentSgroups.
     */
    private void setSgroupParentSgroups(Molecule mol) throws IOException {
        List v = new ArrayList();

        for(int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup gi = mol.getSgroup(i);
            if (gi.getType() != Sgroup.ST_DATA) {
                int ni = gi.getAtomCount();
                v.clear();

                for(int j = 0; j < mol.getSgroupCount(); ++j) {
                    if (j != i) {
                        Sgroup gj = mol.getSgroup(j);
                        int nj = gj.getAtomCount();
                        if (gi.containsAllAtomsOf(gj)) {
                            if (nj < ni || nj == ni && j < i) {
                                v.add(gj);
                            } else if (nj > ni) {
                                throw new MolFormatException("a parent S-group has smaller number of atoms than its child");
                            }
                        }
                    }
                }

                if (v.size() != 0) {
                    this.setSgroupParentSgroups(gi, v);
                }
            }
        }

    }

    private static void fixBeilsteinRDF(Molecule mol) {
        MolImportUtil.fixBeilsteinRDF(mol);
    }

    private void reCalcRxn(Molecule mol) {
        MolImportX.reCalcRxn(mol);
    }

    /**
     * This and the following private readers delegate to MolImportX, passing this importer along
     * with the target molecule.
     */
    private int readRxnV2(Molecule mol) throws IOException {
        return MolImportX.readRxnV2(this, mol);
    }

    private int readRxnV3(Molecule mol) throws IOException {
        return MolImportX.readRxnV3(this, mol);
    }

    private boolean readRgfV2(Molecule mol, boolean trySDF) throws IOException {
        // Set before delegating so that skip0 treats later skips as R-group file input.
        this.inputIsRgfV2 = true;
        return MolImportX.readRgfV2(this, mol, trySDF);
    }

    private void readCtab2V3(Molecule mol) throws IOException {
        MolImportX.readCtab2V3(this, mol);
    }

    private void setSgroupParentSgroups(Sgroup gi, List v) throws IOException {
        MolImportX.setSgroupParentSgroups(gi, v);
    }

    private void correctMUL(MultipleSgroup sg) {
        MolImportX.correctMUL(sg);
    }

    private void readRlogicLine(int r1, boolean v3, Object[] rlogic) throws IOException {
        MolImportX.readRlogicLine(this, r1, v3, rlogic);
    }

    private int[] readAtomBlockV3(Molecule mol, int na) throws IOException, NumberFormatException {
        return MolImportX.readAtomBlockV3(this, mol, na);
    }

    private void readBondBlockV3(Molecule mol, int nb, int[] atomIndex) throws IOException, NumberFormatException {
        MolImportX.readBondBlockV3(this, mol, nb, atomIndex);
    }

    private void readRgroupBlockV3(RgMolecule mol) throws IOException {
        MolImportX.readRgroupBlockV3(this, mol);
    }

    /**
     * Maps radical codes 1, 2 and 3 to the values 6, 1 and 10; any other code is shifted left by
     * 14 bits.
     */
    static void setRadical(MolAtom a, int rad) {
        int r;
        switch(rad) {
            case 1:
                r = 6;
                break;
            case 2:
                r = 1;
                break;
            case 3:
                r = 10;
                break;
            default:
                r = rad << 14;
        }

        a.setRadical(r);
    }

    /**
     * Normalises label text by converting it to SimpleTeX's TeX form and back; atom aliases and
     * non-multiple S-group subscripts pass through here.
     */
    static String convertMDL2Short(String text) {
        String tex = SimpleTeX.convertShort2TeX(text, 1);
        return SimpleTeX.convertTeX2Short(tex, 0);
    }

    static void setSgroupSubscript(Sgroup sg, String text) {
        // Subscripts of multiple S-groups are stored exactly as read; all others are normalised
        // first.
        if (!(sg instanceof MultipleSgroup)) {
            text = convertMDL2Short(text);
        }

        sg.setSubscript(text);
    }

    static {
        // Fills the type and subtype code tables used by the properties block, then builds
        // FORMATS.
        SGROUP_TYPES = new HashMap();
        SGROUP_TYPES.put("SUP", new Integer(0));
        SGROUP_TYPES.put("MUL", new Integer(1));
        SGROUP_TYPES.put("SRU", new Integer(2));
        SGROUP_TYPES.put("MON", new Integer(3));
        SGROUP_TYPES.put("MER", new Integer(4));
        SGROUP_TYPES.put("COP", new Integer(5));
        SGROUP_TYPES.put("CRO", new Integer(6));
        SGROUP_TYPES.put("MOD", new Integer(7));
        SGROUP_TYPES.put("MIX", new Integer(8));
        SGROUP_TYPES.put("FOR", new Integer(9));
        SGROUP_TYPES.put("DAT", new Integer(10));
        SGROUP_TYPES.put("ANY", new Integer(11));
        SGROUP_TYPES.put("GEN", new Integer(12));
        SGROUP_TYPES.put("COM", new Integer(13));
        SGROUP_SUBTYPES = new HashMap();
        SGROUP_SUBTYPES.put("ALT", new Integer(1));
        SGROUP_SUBTYPES.put("RAN", new Integer(2));
        SGROUP_SUBTYPES.put("BLO", new Integer(3));
        FORMATS = new String[8];

        // Builds FORMATS from the FMT_ bits: bit 1 adds the prefix "cs", bit 2 picks "sdf" over
        // "mol", and bit 4 appends ":V3", e.g. index 5 gives "csmol:V3".
        for(int i = 0; i < FORMATS.length; ++i) {
            StringBuffer sb = new StringBuffer((i & 1) != 0 ? "cs" : "");
            sb.append((i & 2) != 0 ? "sdf" : "mol");
            if ((i & 4) != 0) {
                sb.append(":V3");
            }

            FORMATS[i] = sb.toString();
        }

    }
}
