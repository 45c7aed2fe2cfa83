package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.UnsupportedEncodingException;

/**
 * Base class of molecule export modules. Handles the common export options
 * (aromatization, hydrogenization, encoding) and provides helpers for
 * preparing molecules and formatting output.
 */
public abstract class MolExportModule {
    /**
     * Converts the molecule to the export format.
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    private String format;
    private String options;
    /**
     * Holds 1 after '+', -1 after '-', and 0 after a separator. It applies to the next option
     * letter parsed.
     */
    private int optionSign = 0;

    /**
     * Output buffer used by the append helpers.
     */
    protected StringBuffer stringBuffer = new StringBuffer();
    /**
     * 0 means unchanged and -1 means dearomatize. Positive values are the aromatization method
     * plus one, because preconvert passes aromatize - 1.
     */
    protected int aromatize = 0;
    private int hydrogenize = 0;
    private String encoding = null;

    /**
     * Convenience method to load an export module for format conversion. Use
     * this instead of MarvinModule.load(), since the module name may require
     * different capitalization.
     *
     * @param fmt
     *            format to convert to, with optional ":options" part.
     * @return the module, or null if the format name is empty or the module
     *         could not be loaded
     */
    public static MolExportModule loadMarvinModule(String fmt)
            throws SecurityException {
        // The suffix after ':' is cut from the lowercased copy. The colon index from the original
        // string is still valid because lowercasing keeps the length for these names.
        String mod = fmt.toLowerCase();
        int colon = fmt.indexOf(':');

        if (colon >= 0) {
            mod = mod.substring(0, colon);
        }
        // All these formats are written by the same Mol exporter.
        if (mod.equals("csmol") || mod.equals("rgf")
                || mod.equals("csrgf") || mod.equals("sdf")
                || mod.equals("cssdf") || mod.equals("rxn")
                || mod.equals("csrxn") || mod.equals("rdf")
                || mod.equals("csrdf")) {
            mod = "Mol";
        } else if (mod.equals("smarts")) {
            mod = "Smiles";
        } else if (mod.equals("cxsmarts")) {
            mod = "Cxsmiles";
        } else if (mod.length() == 0) {
            return null;
        } else // first char upper case
        {
            // Capitalizes only the first letter, for example "mrv" becomes "Mrv" and then
            // "MrvExport".
            mod = new StringBuffer().append(mod.substring(0, 1).toUpperCase())
                    .append(mod.substring(1)).toString();
        }

        mod = mod.concat("Export");

        // The name has no dot, so the class is looked up in beldetia.marvin.modules. A missing
        // module gives null, and a class that is not a MolExportModule throws ClassCastException.
        MolExportModule me = (MolExportModule) MarvinModule.load(mod,
                null);

        return me;
    }

    /**
     * Convenience method to open a format converter module. Calls
     * open(fmtopts,null).
     */
    public Object open(String fmtopts) throws IllegalArgumentException {
        return open(fmtopts, null);
    }

    /**
     * If fmtopts is not null then it is interpreted as a format[:options]
     * string, where format must not contain a ':'. The options are parsed
     * with {@link #parseOption}.
     *
     * @return null
     * @throws IllegalArgumentException
     *             if some options are unknown.
     */
    public Object open(String fmtopts, MPropertyContainer mol)
            throws IllegalArgumentException {
        // The options are reset on every open, so settings from an earlier open do not carry over.
        aromatize = 0;
        hydrogenize = 0;
        if (fmtopts != null) {
            int i = fmtopts.indexOf(':');

            if (i >= 0) {
                format = fmtopts.substring(0, i); // before ':'
                options = fmtopts.substring(i + 1); // after ':'

                optionSign = 0;
                // parseOption must move i forward or throw, otherwise the loop stops with "Unknown
                // option(s)". A trailing separator makes the loop throw "No more options".
                for (i = 0; i < options.length();) {
                    // Only one leading separator is skipped here. Any further separators,
                    // including '\r' which parseOption does not treat as one, are handled by
                    // parseOption.
                    if (" ,\n\r\t".indexOf(options.substring(i, i + 1)) >= 0) {
                        ++i;
                        if (i >= options.length()) {
                            throw new IllegalArgumentException(
                                    "No more options");
                        }
                    }
                    // Subclasses override parseOption to add their own option letters. Returning
                    // the same index means the option was not recognised.
                    int j = parseOption(options, i);
                    if (j == i) {
                        throw new IllegalArgumentException(
                                "Unknown option(s) \"" + options.substring(i)
                                        + "\"");
                    }
                    i = j;
                }
            } else {
                format = fmtopts;
                options = null;
            }
        } else {
            format = null;
            options = null;
        }
        return null;
    }

    /**
     * The default implementation returns null.
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Returns the format name given to open.
     *
     * @return the format, or null
     */
    public final String getFormat() {
        return format;
    }

    protected final String getOptions() {
        return options;
    }

    /**
     * Returns true if the result of the convert method is possibly a complete
     * document. The default implementation returns false.
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * The default implementation returns true.
     */
    public boolean isCleanable() {
        return true;
    }

    /**
     * Determines if the implicit H count of the atom needs special handling:
     * true for N, P or As atoms with two aromatic bonds and implicit
     * hydrogens.
     */
    public static boolean isImplicitHcountImportant(MolAtom a) {
        int atno = a.getAtno();

        // The atomic numbers of N, P and As.
        if ((atno != 7) && (atno != 15) && (atno != 33)) {
            return false;
        }

        int aromBonds = 0;

        for (int j = 0; j < a.getBondCount(); ++j) {
            MolBond b = a.getBond(j);

            // Bond type 4 is treated as an aromatic bond here.
            if (b.getType() == MolBond.AROMATIC) {
                ++aromBonds;
            }
        }
        return (aromBonds == 2) && (a.getNonQueryImplicitHcount() > 0);
    }

    /**
     * Checks if some atoms in the molecule need implicit hydrogen handling
     * (that is, writing their count into the output).
     */
    public boolean isImplicitHcountImportant(MoleculeGraph mol) {
        int atomCount = mol.getAtomCount();

        for (int i = 0; i < atomCount; ++i) {
            if (isImplicitHcountImportant(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the character encoding of the exporter and returns the remaining
     * part of the export option string. If the export option string has no
     * encoding option, the given default encoding is used.
     *
     * @param opts
     *            export option string
     * @param def
     *            default encoding
     * @return remaining of the export option string
     */
    public String setEncoding(String opts, String def) {
        String[] e = MFileFormatUtil.getEncodingFromOptions(opts);
        // e[0] is the encoding found in the options and e[1] is the rest of the string. Either the
        // found encoding or the default is tested and stored.
        if (e[0] == null) {
            e[0] = def;
        } else {
            def = e[0];
        }

        MFileFormatUtil.testEncoding(def);
        encoding = def;
        return e[1];
    }

    /**
     * Returns the current encoding name of the exporter.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Checks the availablity of the passed encoding.
     *
     * @param enc
     *            character encoding name
     * @return true if enc is supported
     */
    public static boolean isSupportedEncoding(String enc) {
        if (enc == null) {
            return false;
        }
        String test = "TEST";

        try {
            test.getBytes(enc);
            return true;
        } catch (UnsupportedEncodingException uee) {
            return false;
        }
    }

    /**
     * Consumes signs and separators before one option letter and returns the index after it. It
     * returns the start index j if no letter is recognised, so the leading sign is not counted as
     * consumed.
     */
    protected int parseOption(String opts, int i)
            throws IllegalArgumentException {
        int j = i;

        while (i < opts.length()) {
            char c = opts.charAt(i);

            if (c == '+') {
                optionSign = 1;
                ++i;
            } else if (c == '-') {
                optionSign = -1;
                ++i;
            } else if (c == 'a') {
                aromatize = ((optionSign >= 0) ? 1 : -1);
                if (aromatize == 1) {
                    // A bare "a", or "a" not followed by '_', selects method 3, the same as
                    // "a_gen" and "a_day".
                    if (opts.length() > i + 1) {
                        c = opts.charAt(i + 1);
                        if (c == '_') {
                            String s = opts.substring(i + 2);

                            // Each returned index skips 'a', '_' and the keyword. For example
                            // "a_cx" gives i + 4, and "a_beldetia" gives i + 2 + 8 = i + 10.
                            if (s.startsWith("beldetia")) {
                                aromatize = 2;
                                return i + 10;
                            } else if (s.startsWith("cx")) {
                                aromatize = 2;
                                return i + 4;
                            } else if (s.startsWith("bas")) {
                                aromatize = 2;
                                return i + 5;
                            } else if (s.startsWith("gen")) {
                                aromatize = 3;
                                return i + 5;
                            } else if (s.startsWith("daylight")) {
                                aromatize = 3;
                                return i + 10;
                            } else if (s.startsWith("day")) {
                                aromatize = 3;
                                return i + 5;
                            } else {
                                throw new IllegalArgumentException(
                                        "Unknown aromatization option \""
                                                + opts.substring(i) + "\"");
                            }
                        } else {
                            aromatize = 3;
                        }
                    } else {
                        aromatize = 3;
                    }
                }
                return i + 1;
            } else if (c == 'H') {
                hydrogenize = ((optionSign >= 0) ? 1 : -1);
                return i + 1;
            } else if (" ,\n\t".indexOf(c) < 0) {
                return j;
            } else {
                optionSign = 0;
                ++i;
            }
        }
        return j;
    }

    protected final int getOptionSign() {
        return optionSign;
    }

    protected int parseCharIfOptionSign(String opts, int i) {
        if (i >= opts.length()) {
            return i;
        }
        char c = opts.charAt(i);

        if ((c != '-') && (c != '+')) {
            return i;
        }
        optionSign = ((c == '+') ? 1 : -1);
        ++i;
        return i;
    }

    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true, 0, false);
    }

    protected final Molecule preconvert(Molecule mol, boolean xg) {
        return preconvert(mol, xg, 0, false);
    }

    protected final Molecule preconvert(Molecule mol, boolean xg, int xopts,
            boolean ih) {
        return (Molecule) preconvert((MoleculeGraph) mol, xg, xopts, ih);
    }

    /**
     * Prepares a copy of the molecule for export if needed: hierarchical
     * properties are flattened, hydrogens are added or removed, the molecule
     * is aromatized or dearomatized as requested by the options, and Sgroups
     * are expanded if exportGroups is true. If checkRgroupsImplicitH is true
     * and some atoms need implicit hydrogen handling, their hydrogen count is
     * stored in data Sgroups. Page settings of the document are also stored
     * in data Sgroups.
     * This may return the same molecule if it has not been modified.
     */
    protected final MoleculeGraph preconvert(MoleculeGraph molg,
            boolean exportGroups, int xgopts, boolean checkRgroupsImplicitH) {

        boolean doempty = false, argconts = false;
        boolean hierarchic = molg.properties().isHierarchic();

        if (exportGroups && (molg instanceof Molecule)) {
            Molecule m = (Molecule) molg;
            int nsg = m.getSgroupCount();

            if (nsg != 0) {
                // With Sgroups present, expansion happens only if some Sgroup can be expanded.
                // xgopts bit 1 additionally checks multiple groups and groups in xstate 3.
                exportGroups = (m.findExpandableSgroup() != null);
                if ((xgopts & 1) != 0)
                    for (int i = 0; !exportGroups && (i < nsg); ++i) {
                        Sgroup sg = m.getSgroup(i);

                        if (sg instanceof MultipleSgroup) {
                            MultipleSgroup msg = (MultipleSgroup) sg;

                            if (!msg.isExpanded()) {
                                exportGroups = true;
                            }
                            doempty = true;
                        } else if (sg.getXState() == 3) {
                            argconts = true;
                        }
                    }
            }
        } else {
            exportGroups = false;
        }

        // A copy is made only when something would change, so the caller's molecule is never
        // modified. When no condition holds, the same instance is returned.
        if ((aromatize != 0) || (hydrogenize != 0) || (exportGroups || doempty)
                || argconts || checkRgroupsImplicitH || hierarchic) {
            MDocument doc = molg.getDocument();
            boolean simplify = isSimplified(doc, molg);

            // Cloning through the document keeps the document link, which
            // convertPageSettingsToData needs.
            molg = (doc != null) ? doc.cloneMainMoleculeGraph()
                    : (MoleculeGraph) molg.clone();
            // If the input was the simplified form of the document's main molecule, the clone is
            // simplified again so the exported structure matches the input.
            if (simplify) {
                molg = ((Molecule) molg).getSimplifiedMolecule();
            }

            if (hierarchic) {
                molg.properties().flatten();
            }

            /*
             * add or remove Hs before aromatization
             */
            if (hydrogenize != 0) {
                molg.hydrogenize(hydrogenize > 0);
            }

            /*
             * take care of arom/dearom
             */
            if (aromatize > 0) {
                molg.aromatize(aromatize - 1);
            } else if (aromatize < 0) {
                molg.dearomatize();
            }

            /*
             * expand Sgroups when required
             */
            if (exportGroups) {
                ((Molecule) molg).expandSgroups(xgopts);
            } else if (doempty || argconts) {
                Molecule m = (Molecule) molg;

                // The molecule is marked GUI-contracted before multiple groups are expanded one by
                // one.
                m.setGUIContracted(true);

                Sgroup[] sgroups = m.getSortedSgroups();

                for (int i = 0; i < sgroups.length; ++i) {
                    Sgroup sg = sgroups[i];

                    if (sg instanceof Expandable) {
                        Expandable xsg = (Expandable) sg;

                        if (sg instanceof MultipleSgroup) {
                            xsg.expand(xgopts);
                            // restore sorted order
                            sgroups = m.getSortedSgroups();
                        } else if (sg.getXState() == 2) {
                            // Groups in xstate 2 are expanded with flag 4 added and then marked as
                            // xstate 3.
                            xsg.expand(xgopts | 4);
                            sg.setXState(3);
                        }
                    }
                }
            }

            if (checkRgroupsImplicitH
                    && isImplicitHcountImportant(molg)
                    && (molg instanceof Molecule)) {
                convertIHToData((Molecule) molg);
            }

            // Page settings are stored only when the graph is a Molecule.
            if (molg instanceof Molecule) {
                convertPageSettingsToData((Molecule) molg);
            }
        }
        return molg;
    }

    private static boolean isSimplified(MDocument doc, MoleculeGraph molg) {
        if (doc == null) {
            return false;
        }

        MoleculeGraph origmain = doc.getMainMoleculeGraph();

        // The comparison is by identity, so it detects that molg is exactly the cached simplified
        // molecule.
        if (!(origmain instanceof Molecule) || (origmain == molg)) {
            return false;
        }
        return ((Molecule) origmain).getSimplifiedMolecule() == molg;
    }

    /**
     * Get coordinates of bracket for Sgroup.
     *
     * @return the coordinates; returns [2][9] array (bracket, xyz, bracket
     *         vertex). The coordinates are for two brackets.
     */
    protected double[][] getBracketCoords(Sgroup sg) {
        // calculate bracket coordinates
        MolAtom[] atoms = sg.getAtomArray();
        // For an Sgroup with no atoms, the min and max values stay at their extremes and the
        // coordinates come out meaningless.
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE,
                ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;

        for (int i = 0; i < atoms.length; ++i) {
            double x = atoms[i].getX();

            if (x > xmax) {
                xmax = x;
            }
            if (x < xmin) {
                xmin = x;
            }
            double y = atoms[i].getY();

            if (y > ymax) {
                ymax = y;
            }
            if (y < ymin) {
                ymin = y;
            }
        }

        // Only indices 0 to 5 are filled, holding two vertices of x, y, z. Index 0 is the right
        // bracket and index 1 is the left.
        double[][] coords = new double[2][9];
        // bracket margin
        double d = 0.7840000000000001;

        // left bracket
        coords[1][0] = xmin - d; // lines in inverse Y order
        coords[1][1] = ymin - d;
        coords[1][2] = 0;
        coords[1][3] = xmin - d;
        coords[1][4] = ymax + d;
        coords[1][5] = 0;

        // right bracket
        coords[0][0] = xmax + d;
        coords[0][1] = ymax + d;
        coords[0][2] = 0;
        coords[0][3] = xmax + d;
        coords[0][4] = ymin - d;
        coords[0][5] = 0;

        return coords;
    }

    /**
     * recursively go through child groups and compute the largest bracket
     * coordinates needed for the full sgroup hierarchy
     * 
     * @return the coordinates; returns [2][9] array (bracket, xyz, bracket
     *         vertex). The coordinates are for two brackets (lines in inverse Y
     *         order)
     */
    protected double[][] getBracketCoordsfromChildren(Sgroup sg) {
        double[][] coords = null;

	// Only leaf groups compute their own bracket. A parent's box is the union of its children's
	// boxes widened by d1, with extra space on the right.
	if (sg.getChildSgroupCount() == 0) {
	    coords = getBracketCoords(sg);
	}

        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            double[][] childCoords = getBracketCoordsfromChildren(sg
                    .getChildSgroup(i));
	    // length of sub/supscript in characters:
            int subscriptLength = sg.getSubscript() == null ? 0 : sg.getSubscript().length();
            int superscriptLength = sg.getSuperscript() == null ? 0 : sg.getSuperscript().length();

            double d1 = 0.5133333333333333;
	    // horizontal extension also leaves room for the longer of the sub/superscript
            double d2 = 2 + d1 * Math.max(subscriptLength, superscriptLength);

	    childCoords[1][1] -= d1; // lines in inverse Y order
	    childCoords[0][4] -= d1;
	    childCoords[1][0] -= d1;
	    childCoords[1][3] -= d1;
	    childCoords[1][4] += d1;
	    childCoords[0][1] += d1;
	    childCoords[0][3] += d2;
	    childCoords[0][0] += d2;

	    // The first child's array is used directly as the result. Later children are merged into
	    // it by taking the outermost values.
	    if (coords == null) {
	        coords = childCoords;
	    } else {
	        coords[1][0] = Math.min(coords[1][0], childCoords[1][0]);
	        coords[1][1] = Math.min(coords[1][1], childCoords[1][1]);
	        coords[1][3] = Math.min(coords[1][3], childCoords[1][3]);
	        coords[0][4] = Math.min(coords[0][4], childCoords[0][4]);
	        coords[1][4] = Math.max(coords[1][4], childCoords[1][4]);
	        coords[0][1] = Math.max(coords[0][1], childCoords[0][1]);
	        coords[0][3] = Math.max(coords[0][3], childCoords[0][3]);
	        coords[0][0] = Math.max(coords[0][0], childCoords[0][0]);
	    }
	}
        return coords;
    }

    private void convertIHToData(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom ma = mol.getAtom(i);

            if (isImplicitHcountImportant(ma)) {
                // The stored count includes explicit hydrogens as well as implicit ones.
                int h = ma.getNonQueryImplicitHcount() + ma.getExplicitHcount();

                addData(mol, ma, "MRV_IMPLICIT_H", "IMPL_H" + h);
            }
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;

            // Recurses into R-group members, because they are separate molecules that also need
            // their hydrogen count stored.
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    convertIHToData(rgm.getRgroupMember(i, j));
                }
            }
        }
    }

    private void convertPageSettingsToData(Molecule mol) {
        // A molecule with no atoms has nowhere to attach the data groups, so page settings are
        // skipped.
        if (mol.getDocument() == null || mol.getAtomCount() == 0) {
            return;
        }
        PageSettings ps = mol.getDocument().getPageSettings();

        if (ps.isEnabled()) {
            addData(mol, mol.getAtom(0), "MRV_PAGE_WIDTH",
                    Double.toString(ps.getWidth()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_HEIGHT",
                    Double.toString(ps.getHeight()));

            addData(mol, mol.getAtom(0), "MRV_PAGE_COLUMN_COUNT",
                    Integer.toString(ps.getColumnCount()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_ROW_COUNT",
                    Integer.toString(ps.getRowCount()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_SELECTED",
                    Integer.toString(ps.getSelectedPage()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_LEFT_MARGIN",
                    Double.toString(ps.getLeftMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_RIGHT_MARGIN",
                    Double.toString(ps.getRightMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_TOP_MARGIN",
                    Double.toString(ps.getTopMargin()));
            addData(mol, mol.getAtom(0), "MRV_PAGE_BOTTOM_MARGIN",
                    Double.toString(ps.getBottomMargin()));
        }
    }

    /**
     * Adds a detached data Sgroup with relative placement at (0,0), attached to atom ma.
     */
    private void addData(Molecule mol, MolAtom ma, String fieldName, String value) {
        DataSgroup dsg = new DataSgroup(mol);

        dsg.setFieldName(fieldName);
        dsg.setData(value);
        dsg.setDataDetached(true);
        dsg.setAbsolutePlacement(false);
        dsg.setX(0);
        dsg.setY(0);
        mol.setSgroupParent(ma, dsg, true);
    }

    /**
     * Appends char c to the end n times.
     */
    protected final void appendChars(int n, char c) {
        for (int i = n - 1; i >= 0; --i) {
            stringBuffer.append(c);
        }
    }

    /**
     * Appends text to stringBuffer, cutting or adding padding to the
     * specified length
     */
    protected final void appendLeft(String t, int n) {
        StringBuffer s = stringBuffer;

        if (t == null) {
            t = "";
        }
        if (t.length() > n) {
            t = t.substring(0, n);
        }
        s.append(t);
        appendChars(n - t.length(), ' ');
    }

    /**
     * Appends text to stringBuffer right-aligned to n characters, padded on
     * the left with c
     */
    protected final void appendRight(String t, int n, char c) {
        // A string longer than n is appended in full, without truncation.
        for (int i = n - t.length(); i > 0; --i) {
            stringBuffer.append(c);
        }
        stringBuffer.append(t);
    }

    protected final void appendRight(int t, int n, char c) {
        appendRight(String.valueOf(t), n, c);
    }
}
