/*
 * Converts molecules, reactions and R-group structures into CML text. open builds the XML
 * declaration and an optional Marvin wrapper element and resets the molecule counter; each convert
 * call then writes one structure into the reused stringBuffer. appendMolecule routes by type,
 * appendMolecule0 writes one molecule with its properties, atoms and bonds, and empty protected
 * hooks let subclasses add attributes or elements at fixed points. Instance state links the calls:
 * currentMoleculeCount numbers molecules across the document, and parseOption sets the layout
 * flags. beginTag records the open tag's width in attrExtraIndent, and the wrapping
 * writeEscapedAttr reads it to line up continued attributes.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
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

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * CML exporter module.
 * 
 * <b>Format options:</b><br>
 * <br>
 * "selfrefprops" - write <code>selfRef</code> properties as properties (default)<br>
 * -selfrefprops - write molecules with <code>selfRef</code> properties
 * entirely as molecules ignoring the <code>selfRef</code> property <br>
 * A - write <code>atomArray</code> element in "array" style, unless atom
 * parities have to be written<br>
 */
public class CmlExport extends MolExportModule implements StereoConstants {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = 3;
    public static final int SIGNED = 4;

    /**
     * Element names in output order: reactants, agents, products. REACTION_LIST_IDS gives the
     * matching component type ids (0, 2, 1), so both arrays must keep the same order.
     */
    protected static String[] REACTION_LIST_STRINGS = {"reactantList", "agentList", "productList"};
    /**
     * Lookup by character code; writeData treats any code of 256 or more as needing CDATA as well.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];

    static {
        // Marks the characters that force the data to be written as CDATA.
        for (int c = 0; c < 256; c++) {
            // Only ASCII letters, digits and the listed punctuation stay unmarked, so a space or
            // an apostrophe is marked; for example "C 12" would be written as CDATA.
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') &&
                    "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) < 0) {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    // component types in the order of REACTION_LIST_STRINGS
    protected static int[] REACTION_LIST_IDS = {0, 2, 1};

    /**
     * Set by the 'A' option; array-style atomArray output is used only while this is true.
     */
    protected boolean useAtomArray;
    /**
     * Cleared by the "-selfrefprops" option; when false, a molecule or reaction with a
     * self-referring property is written as a structure rather than as a property list.
     */
    private boolean writeSelfRefProps = true;
    /**
     * Width of "<tag " for the last tag opened by beginTag, used to align attributes that wrap
     * onto a new line.
     */
    private int attrExtraIndent = 0;
    /**
     * Numbers molecule ids across the whole document, including reaction components; open resets
     * it to zero.
     */
    protected int currentMoleculeCount = 0;
    protected boolean addMarvinClosingTag = false;
    protected String theFormat = "cml";

    {
        useAtomArray = false;
    }

    /**
     * Returns the document header: an XML declaration, with the encoding attribute only when
     * getEncoding gives one. If the property container has keys, a Marvin element is opened with
     * one attribute per property, and a property that fails to convert is written with an empty
     * value.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws
            IllegalArgumentException {
        // Starts each export with array-style atoms off, so only an 'A' option in this export can
        // turn them on.
        useAtomArray = false;
        super.open(fmtopts, props);
        currentMoleculeCount = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"");
        String str = getEncoding();
        if (str != null) {
            sb.append(" encoding=\"");
            sb.append(str);
            sb.append("\"");
        }
        sb.append(" ?>\n");
        if (props != null) {
            String[] keys = props.getKeys();
            if (keys.length != 0) {
                // Records that a Marvin element was opened.
                addMarvinClosingTag = true;
                sb.append("<Marvin ");
                for (int i = 0; i < keys.length; i++) {
                    String val = "";
                    try {
                        val = props.get(keys[i]).convertToString(theFormat);
                    } catch (MolExportException mex) {
                        val = "";
                    }
                    writeAttr(sb, keys[i], val);
                }
                sb.append(" >\n");
            }
        }
        return sb.toString();
    }

    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Hierarchic properties are flattened for the duration of the export and restored in the
     * finally block, so the caller's container gets its structure back even when conversion
     * throws.
     */
    public Object convert(Molecule mol) throws MolExportException {
        MPropertyContainer props = mol.properties();
        boolean hierarchic = props.isHierarchic();
        if (hierarchic) {
            props.flatten();
        }
        try {
            return convert0(mol);
        } finally {
            if (hierarchic) {
                props.hierarchize();
            }
        }
    }

    /**
     * Reuses the inherited buffer, cleared first, and returns its text as a new string for each
     * molecule.
     */
    private Object convert0(Molecule mol) throws MolExportException {
        StringBuffer sbuf = stringBuffer;
        sbuf.setLength(0);
        mol = mol == null ? mol : expandBeforeWrite(mol);
        appendMolecule(sbuf, mol, 0);
        return sbuf.toString();
    }

    /**
     * Works on a clone, so expanding S-groups leaves the caller's molecule unchanged.
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        Molecule newM = (Molecule) mol.clone();
        newM.expandSgroups();
        return newM;
    }

    /**
     * Reactions and R-group molecules get their own writers; any other molecule is written
     * directly with its own properties.
     */
    protected void appendMolecule(StringBuffer s, Molecule mol, int indent) throws MolExportException {
        if (mol instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) mol, indent);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(s, (RgMolecule) mol, indent);
        } else {
            appendMolecule0(s, mol, mol.properties(), indent);
        }
    }

    /**
     * Only the root structure is written, with the R-group molecule's properties; a reaction root
     * is written as a reaction.
     */
    private void appendRgMolecule(StringBuffer s, RgMolecule rmol, int indent) throws MolExportException {
        Molecule root = rmol.getRoot();
        if (root instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) root, indent);
        } else {
            appendMolecule0(s, root, rmol.properties(), indent);
        }
    }

    /**
     * Writes a reaction element with an optional title, then either its property list or its
     * component lists. Agents are handed to reactionListExtension, which writes nothing here, so
     * the base output holds only reactant and product lists.
     */
    private void appendReaction(StringBuffer s, RxnMolecule rxn, int indent) throws MolExportException {
        beginTag(s, "reaction", indent);
        String title = rxn.getName();
        if (title.length() != 0) {
            writeAttr(s, "title", title);
        }

        extendReactionTag(s, rxn);
        s.append(">\n");

        boolean rxnwritten = false;
        // When the property list is written and the reaction refers to itself, the properties
        // stand for the whole reaction and the component lists are skipped.
        if (writeSelfRefProps || !rxn.hasSelfReferringProperty()) {
            appendPropertyList(s, rxn.properties(), indent + 1);
            rxnwritten = rxn.hasSelfReferringProperty();
        }
        if (!rxnwritten) {
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                // Agent lists (id 2) appear only when at least one agent exists; reactant and
                // product lists appear even when empty.
                if (n != 0 || f == 0 || f == 1) {
                    // always write reactants and products
                    if (f == 2) {
                        reactionListExtension(s, rxn, indent, n);
                    } else {
                        beginTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                        s.append(">\n");
                        for (int j = 0; j < n; j++) {
                            Molecule m = rxn.getComponent(f, j);
                            appendMolecule0(s, m, m.properties(), indent + 2);
                        }
                        endTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                    }
                }
            }
        }
        endTag(s, "reaction", indent);
    }

    /**
     * Hook for subclasses to add attributes to the still-open reaction tag; the base class adds
     * none.
     */
    protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
        /* for type reaction */
    }

    /**
     * Hook for writing agents, given their count; the base class writes nothing.
     */
    protected void reactionListExtension(StringBuffer s, RxnMolecule rxn, int indent, int sCount) throws
            MolExportException {
        /* for type reaction NOP */
    }

    /**
     * Writes one molecule element: title, a generated id, subclass attributes, then the property
     * list and/or atom and bond arrays, and finally the S-group hook.
     */
    protected void appendMolecule0(StringBuffer sb, Molecule mol, MPropertyContainer props, int indent) throws
            MolExportException {
        // preconvert may return the same object; when S-groups exist, such a result is cloned
        // first so that marking it GUI-contracted never changes the caller's molecule.
        Molecule mol2 = preconvert(mol, false);
        if (mol.getSgroupCount() != 0) {
            if (mol2 == mol) {
                mol2 = (Molecule) mol.clone();
            }
            mol2.setGUIContracted(true);
        }
        mol = mol2;

        beginTag(sb, "molecule", indent);
        String title = mol.getName();
        if (title.length() != 0) {
            writeAttr(sb, "title", title);
        }

        // Ids follow the order of writing; for example the third molecule of the document,
        // reaction components included, gets "m3".
        currentMoleculeCount++;
        writeAttr(sb, getMolIDString(), "m" + currentMoleculeCount);

        extendMoleculeTag(sb, mol);
        sb.append(">\n");
        boolean molwritten = false;
        // If self-referring properties are not written as properties, the property list is skipped
        // and the graph is always written.
        if (writeSelfRefProps || !mol.hasSelfReferringProperty()) {
            appendPropertyList(sb, props, indent + 1);
            molwritten = mol.hasSelfReferringProperty();
        }
        // A fresh map per molecule, so atom ids restart at "a1" in each molecule; the same map
        // goes to sgroupExtension so S-group output can use the ids already given.
        HashMap atomHash = new HashMap();
        if (!molwritten) {
            appendMoleculeGraph(sb, mol, null, atomHash, indent + 1);
        }
        sgroupExtension(sb, mol, atomHash, indent);
        endTag(sb, "molecule", indent);
    }

    /**
     * Name of the molecule id attribute; subclasses may return another name.
     */
    protected String getMolIDString() {
        return "id";
    }

    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
        /* for type molecule */
    }

    protected void sgroupExtension(StringBuffer sb, Molecule mol, HashMap atomHash, int indent) throws
            MolExportException {
        /* for type molecule NOP */
    }

    /**
     * Writes a propertyList only when the container is non-empty, with one property element per
     * valid entry. Array values become an array element with size and dataType, split on spaces;
     * other values become a scalar, and the dataType is omitted for strings.
     */
    protected void appendPropertyList(StringBuffer sb, MPropertyContainer props, int indent) throws
            MolExportException {
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }
        beginTag(sb, "propertyList", indent);
        sb.append(">\n");
        for (int i = 0; i < nprop; i++) {
            String key = props.getKey(i);
            MProp val = props.get(key);
            // Invalid entries are skipped, so the list can end up with fewer entries than nprop,
            // or none at all.
            if (props.isValid(val)) {
                beginTag(sb, "property", indent + 1);
                writeAttr(sb, "dictRef", key);
                writeAttr(sb, "title", key);
                String xsdtype = val.getPropXSDType();
                sb.append(">\n");
                int arrsize = val.getPropArraySize();
                // A negative array size marks a scalar value.
                if (arrsize >= 0) {
                    beginTag(sb, "array", indent + 2);
                    writeAttr(sb, "size", String.valueOf(arrsize));
                    writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                    sb.append('>');
                    writeArrayData(sb, propertyToString(val), ' ');
                    // Indent 0 keeps the closing tag on the same line as the data, so no
                    // whitespace is added to the value.
                    endTag(sb, "array", 0);
                } else {
                    beginTag(sb, "scalar", indent + 2);
                    if (!xsdtype.equals("string")) {
                        writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                    }
                    sb.append('>');
                    writeData(sb, propertyToString(val));
                    endTag(sb, "scalar", 0);
                }
                endTag(sb, "property", indent + 1);
            }
        }
        endTag(sb, "propertyList", indent);
    }

    /**
     * Entity-typed properties are prefixed with "MProp:" and their property type, for example
     * "MProp:" + type + ":" + text. A null conversion result of any other type is reported as a
     * NullPointerException naming the property.
     */
    protected String propertyToString(MProp p) throws MolExportException {
        String xsdtype = p.getPropXSDType();
        if (xsdtype.equals("ENTITY")) {
            return "MProp:" + p.getPropType() + ":" + p.convertToString(theFormat);
        } else {
            String s = p.convertToString(theFormat);
            if (s != null) {
                return s;
            } else {
                throw new NullPointerException("" + p + " contains null");
            }
        }
    }

    /**
     * Writes the atoms either as one self-closing atomArray with parallel attribute lists, or as
     * one atom element each, then always writes a bondArray, even for a molecule without bonds.
     */
    protected void appendMoleculeGraph(StringBuffer sb, MoleculeGraph molg, Sgroup psg, HashMap atomHash, int indent) {
        beginTag(sb, "atomArray", indent);
        // Array style cannot hold atomParity children, so it is used only when no parity needs
        // writing.
        if (useAtomArray && !areAtomParitiesWritten(molg)) {
            sb.append('\n');
            writeAtomArrayAttributes(sb, molg, psg, atomHash, indent + 2);
            appendIndentSpaces(sb, indent + 2);
            sb.append("/>\n");
        } else {
            int na = molg.getAtomCount();
            sb.append(">\n");
            for (int i = 0; i < na; i++) {
                writeAtom(sb, molg, psg, i, atomHash, indent + 1);
            }
            endTag(sb, "atomArray", indent);
        }
        // Bonds are written after atoms, but ids come from the shared map, so a bond gets the same
        // id for an atom whichever part asks first.
        beginTag(sb, "bondArray", indent);
        sb.append(">\n");
        molg.getBondCount();
        for (int i = 0; i < molg.getEdgeCount(); i++) {
            writeBond(sb, molg, i, atomHash, indent + 1);
        }
        endTag(sb, "bondArray", indent);
    }

    /**
     * Coordinates in 3D carry the stereo, so parities count only for other dimensions; any parity
     * besides 0 or 48 requires per-atom output.
     */
    private static boolean areAtomParitiesWritten(MoleculeGraph molg) {
        if (molg.getDim() == 3) {
            return false;
        }
        for (int i = 0; i < molg.getAtomCount(); i++) {
            int p = molg.getParity(i);
            // 0: no parity, 48: unknown parity
            if (p != 0 && p != 48) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes space-separated lists in atom order, one value per atom for each attribute. isotope,
     * formalCharge and hydrogenCount appear only if at least one atom has a value, and then list
     * zeros for the rest. Coordinates are written for 2D or 3D only.
     */
    private void writeAtomArrayAttributes(StringBuffer sb, MoleculeGraph molg, Sgroup psg, HashMap atomHash,
                                          int indent) {
        int na = molg.getAtomCount();
        int dim = molg.getDim();
        appendIndentSpaces(sb, indent);
        sb.append("atomID=\"");
        MolAtom a;
        for (int i = 0; i < na; i++) {
            a = molg.getAtom(i);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a, atomHash));
        }
        sb.append("\"\n");
        appendIndentSpaces(sb, indent);

        sb.append("elementType=\"");
        for (int i = 0; i < na; i++) {
            String sym = getElementType(molg.getAtom(i));
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(sym);
        }
        sb.append('"');

        boolean hasIsotope = false;
        boolean hasFormalCharge = false;
        boolean hasHydrogenCount = false;
        int i, j;
        // One pass decides which optional lists are needed before any of them is written.
        for (i = 0; i < na; i++) {
            a = molg.getAtom(i);
            hasIsotope |= (a.getMassno() != 0);
            hasFormalCharge |= (a.getCharge() != 0);
            hasHydrogenCount |= isImplicitHcountImportant(a);
        }
        if (hasIsotope) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("isotope=\"");
            for (j = 0; j < na; j++) {
                int iso = molg.getAtom(j).getMassno();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(iso);
            }
            sb.append('"');
        }
        if (hasFormalCharge) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("formalCharge=\"");
            for (j = 0; j < na; j++) {
                int chg = molg.getAtom(j).getCharge();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(chg);
            }
            sb.append('"');
        }
        if (hasHydrogenCount) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("hydrogenCount=\"");
            for (j = 0; j < na; j++) {
                a = molg.getAtom(j);
                // The written count is implicit plus explicit hydrogens, e.g. 2 implicit and 1
                // explicit gives 3.
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(h);
            }
            sb.append('"');
        }
        // Subclass attributes go after the charge and hydrogen lists and before the coordinates.
        extendAtomArrayAttributes(molg, sb, indent, psg, atomHash);
        if (dim == 2 || dim == 3) {
            for (j = 0; j < dim; j++) {
                sb.append('\n');
                appendIndentSpaces(sb, indent);
                // Builds the attribute name from a letter and the dimension: for dim 2 the loop
                // gives "x2" and "y2", for dim 3 "x3", "y3" and "z3".
                sb.append((char) ('x' + j));
                sb.append(String.valueOf(dim));
                sb.append("=\"");
                for (i = 0; i < na; i++) {
                    a = molg.getAtom(i);
                    double coord = j == 0 ? a.getX() : j == 1 ? a.getY() : a.getZ();
                    if (i > 0) {
                        sb.append(' ');
                    }
                    sb.append(coord);
                }
                sb.append('"');
            }
        }
        sb.append('\n');
    }

    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb, int indent, Sgroup psg, HashMap atomHash) {
        /* for type molecule */
    }

    /**
     * Writes one atom element with id, element type, isotope and charge when non-zero, subclass
     * attributes, and coordinates for 2D or 3D. An atomParity child is added only for
     * dimensionless graphs; otherwise the element self-closes.
     */
    private void writeAtom(StringBuffer sb, MoleculeGraph molg, Sgroup psg, int i, HashMap atomHash, int indent) {
        MolAtom a = molg.getAtom(i);
        int dim = molg.getDim();
        String elemtyp = getElementType(a);
        int formalCharge = a.getCharge();
        int isotope = a.getMassno();
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();
        String sc;
        beginTag(sb, "atom", indent);
        // The id is fetched first, so an atom without one gets the next number before any of its
        // ligands do.
        writeAttr(sb, "id", getAtomId(a, atomHash));
        writeAttr(sb, "elementType", elemtyp);
        if (isotope != 0) {
            writeAttr(sb, "isotope", String.valueOf(isotope));
        }

        if (formalCharge != 0) {
            sc = String.valueOf(formalCharge);
            writeAttr(sb, "formalCharge", sc);
        }
        writeAtomExtensions(molg, sb, indent, psg, i, atomHash);

        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                // Coordinates start on a new line, indented by six spaces more than the tag's
                // indentation.
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                writeAttr(sb, "x2", String.valueOf(x));
                writeAttr(sb, "y2", String.valueOf(y));
            } else if (dim == 3) {
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                writeAttr(sb, "x3", String.valueOf(x));
                writeAttr(sb, "y3", String.valueOf(y));
                writeAttr(sb, "z3", String.valueOf(z));
            }
        }

        if (molg.getDim() == 0) {
            int nb = a.getBondCount();
            // Parity is read only for atoms with 3 or 4 bonds, since atomRefs4 needs four
            // references.
            int parity = nb == 3 || nb == 4 ? molg.getParity(i) : 0;
            // unknown parity (48) is not written
            parity = parity == 48 ? 0 : parity;
            if (parity != 0) {
                sb.append(">\n");
                writeAtomParity(sb, molg, i, atomHash, parity, indent + 1);
                endTag(sb, "atom", indent);
            } else {
                sb.append(" />\n");
            }
        } else {
            sb.append(" />\n");
        }
    }

    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb, int indent, Sgroup psg, int i, HashMap atomHash) {
        /* for type atom */
    }

    /**
     * Writes the atom references, then the parity value: a parity of 16 becomes "-1" and any other
     * written parity becomes "1".
     */
    private void writeAtomParity(StringBuffer sb, MoleculeGraph molg, int i, HashMap atomHash, int parity, int indent) {
        MolAtom a = molg.getAtom(i);
        beginTag(sb, "atomParity", indent);
        writeAttr(sb, "atomRefs4", getAtomParityAtomRefs(a, atomHash), indent);
        sb.append('>');
        sb.append(parity == 16 ? "-1" : "1");
        endTag(sb, "atomParity", 0);
    }

    /**
     * With four bonds the four ligands are listed; with three, the central atom is listed first so
     * that four ids are still given, e.g. "a1 a2 a3 a4" for centre a1. Ligands without ids get new
     * ones here, so ids follow first reference rather than atom order.
     */
    private String getAtomParityAtomRefs(MolAtom a, HashMap atomHash) {
        StringBuffer sb = new StringBuffer();
        int nb = a.getBondCount();
        if (nb == 3) {
            sb.append(getAtomId(a, atomHash));
            sb.append(' ');
        }
        for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId((MolAtom) a.getLigand(i), atomHash));
        }
        return sb.toString();
    }

    /**
     * Writes a bond with its atom references and order, then optional bondStereo children; the
     * bond element is closed separately only when such children follow.
     */
    private void writeBond(StringBuffer sb, MoleculeGraph molg, int i, HashMap atomHash, int indent) {
        MolBond b = molg.getBond(i);
        String ref1 = getAtomId(b.getAtom1(), atomHash);
        String ref2 = getAtomId(b.getAtom2(), atomHash);

        beginTag(sb, "bond", indent);
        writeAttr(sb, "atomRefs2", ref1 + " " + ref2);

        int flags = b.getFlags();
        String sq;
        String so;
        int type = b.getType();
        // Orders 1 to 3 are written as numbers and aromatic type 4 as "A".
        if (type >= 1 && type <= 3 || type == 4) {
            so = type == 4 ? "A" : String.valueOf(type);
            writeAttr(sb, "order", so);
        } else {
            // query bond types
            switch (type) {
                // Query types get a plain order as a fallback, and the query code goes to
                // writeBondExtension0, which writes nothing in this class.
                case 5:
                    so = "1";
                    sq = "SD";
                    break;    // single or double
                case 6:
                    so = "1";
                    sq = "SA";
                    break;   // single or aromatic
                case 7:
                    so = "2";
                    sq = "DA";
                    break;   // double or aromatic
                default:
                    so = "1";
                    sq = "Any";
                    break; // any
            }
            // Uses the wrapping writer, so a long line breaks before the order attribute.
            writeAttr(sb, "order", so, indent);
            writeBondExtension0(sb, indent, b, sq);
        }

        // Hook for extra bond attributes while the tag is still open; the base class adds none.
        writeBondExtension1(sb, b);

        // stereo1 holds the two wedge bits and stereo2 the cis/trans, unspecified and stereo-care
        // bits; only these bits decide the output below.
        int stereo1 = flags & 0x0018;
        int stereo2 = flags & 0x01e0;
        // Decides the tag ending now, because the children below need an open element.
        boolean extrastuff = stereo1 != 0 || stereo2 != 0;
        if (extrastuff) {
            sb.append(">\n");
        } else {
            sb.append(" />\n");
        }

        // stereo 1
        if (stereo1 != 0) {
            if (stereo1 == 0x0008) { // wedge
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('W');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == 0x0010) { // hashed
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('H');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == 0x0018) { // either
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "4");
                sb.append(" />\n");
            }
        }

        // stereo 2
        if (stereo2 != 0) {
            // Stereo care takes priority: when it is set, the cis or trans bits are written in the
            // same BeldeTia value rather than as a separate element.
            if ((stereo2 & 0x100) != 0) {        // stereo care
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            } else if ((stereo2 & 0x0060) == 0x0040) { // CIS
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('C');
                endTag(sb, "bondStereo", 0);
            } else if ((stereo2 & 0x0060) == 0x0020) { // TRANS
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('T');
                endTag(sb, "bondStereo", 0);
            } else if (stereo2 == 0x0060) {    // CIS or TRANS
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "3");
                sb.append(" />\n");
            } else if ((stereo2 & 0x0080) != 0) { // unspecified CISTRANS

                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            }
        }

        if (extrastuff) {
            endTag(sb, "bond", indent);
        }
    }

    protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b, String sq) {
        /* for type bond */
    }

    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
        /* for type bond */
    }

    /**
     * Handles the "selfrefprops" option and the 'A' (atom array) option.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {

        // A leading sign, if present, is consumed first; getOptionSign then tells whether
        // "selfrefprops" was negated.
        i = parseCharIfOptionSign(opts, i);

        // Matches the 12-character keyword only when that many characters remain, so a shorter
        // tail is not misread.
        if ((i + 12) <= opts.length() && opts.substring(i, i + 12).equals("selfrefprops")) {
            writeSelfRefProps = getOptionSign() >= 0;
            i += 12;
        }

        if (i >= opts.length()) {
            return i;
        }

        // The superclass gets the remaining text next; a changed index means it consumed an
        // option, which is returned at once.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        if (i >= opts.length()) {
            return i;
        }

        char c = opts.charAt(i);

        // 'A' is tried only after the superclass consumed nothing; an unrecognised character
        // leaves the index unchanged for the caller.
        if (c == 'A') {
            useAtomArray = true;
            i++;
        }
        return i;
    }

    /**
     * Writes a complete opening tag with a builtin attribute, indented, followed by a newline.
     */
    protected static void beginArrayBuiltin(StringBuffer sb, String tag, String name, int indent) {
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        sb.append(" builtin=\"");
        sb.append(name);
        sb.append("\">\n");
    }

    /**
     * Leaves the tag open so attributes and the closing ">" or " />" can follow.
     */
    protected void beginTag(StringBuffer sb, String tag, int indent) {
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        // Example: for "atomParity" this is 12, the width of "<atomParity ", so wrapped attributes
        // line up under the first one.
        attrExtraIndent = tag.length() + 2;
    }

    /**
     * Callers pass indent 0 when the closing tag follows data on the same line.
     */
    protected static void endTag(StringBuffer sb, String tag, int indent) {
        appendIndentSpaces(sb, indent);
        sb.append("</");
        sb.append(tag);
        sb.append(">\n");
    }

    /**
     * Each indentation level is two spaces.
     */
    protected static void appendIndentSpaces(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
    }

    private static String fmt(double t) {
        double y = Math.abs(t);
        int b = (int) (1e9 * (y - Math.floor(y)) + 0.5);
        String sb = "000000000".concat(String.valueOf(b));
        int l = sb.length();
        String r = String.valueOf((int) y).concat(".");
        r = r.concat(sb.substring(l - 9, l));
        r = (t < 0.0 ? "    -" : "     ").concat(r);
        l = r.length();
        return r.substring(l - 15, l);
    }

    /**
     * Maps the atom to the element symbol that CML needs. R-group and S-group atoms become "R";
     * any, hetero, not-list and pseudo atoms become "C"; list atoms use their first element, or
     * "C" for an empty or missing list.
     */
    private static String getElementType(MolAtom a) {
        int atno = a.getAtno();
        if (atno == MolAtom.RGROUP || atno == MolAtom.SGROUP) {
            return "R";
        }
        if (atno == MolAtom.ANY || atno == MolAtom.HETERO || atno == MolAtom.NOTLIST || atno == MolAtom.PSEUDO) {
            return "C";
        }
        if (atno == MolAtom.LIST) {
            int[] list = a.getList();
            return list == null || list.length == 0 ? "C" : MolAtom.symbolOf(list[0]);
        }
        return MolAtom.symbolOf(atno);
    }

    /**
     * Joins the cis/trans part and the care flag with commas; for example 0x140 (cis with care)
     * gives "C,CARE" and 0x100 alone gives "CARE".
     */
    private static String getStereo2InBeldetiaConvention(int stereo2) {
        StringBuffer sb = new StringBuffer();
        if ((stereo2 & 0x0060) == 0x0040) { // CIS
            sb.append("C");
        } else if ((stereo2 & 0x0060) == 0x0020) { // TRANS
            sb.append("T");
        } else if ((stereo2 & 0x0060) == 0x0060) { // CIS and TRANS
            sb.append("C,T");
        } else if ((stereo2 & 0x0080) != 0) { // unspecified CISTRANS
            sb.append("CTUnspec");
        }
        if ((stereo2 & 0x100) != 0) { // stereo care
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append("CARE");
        }
        return sb.toString();
    }

    /**
     * Escapes the value but keeps spaces; a separating space is added before the name only when
     * one is not already there.
     */
    protected static void writeAttr(StringBuffer sb, String name, String v) {
        writeAttrName(sb, name);
        appendEscapedString(sb, v, false);
        sb.append('"');
    }

    /**
     * Joins the numbers with single spaces into one attribute value, e.g. {1.0, 2.5} gives "1.0
     * 2.5".
     */
    protected static void writeAttr(StringBuffer sb, String name, double[] x) {
        StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            if (i != 0) {
                sb2.append(' ');
            }
            sb2.append(String.valueOf(x[i]));
        }
        writeAttr(sb, name, sb2.toString());
    }

    /**
     * The value is appended as given, so the caller must already have escaped it.
     */
    protected static void writeEscapedAttr(StringBuffer sb, String name, String v) {
        writeAttrName(sb, name);
        sb.append(v);
        sb.append('"');
    }

    private static void writeAttrName(StringBuffer sb, String name) {
        // The buffer must not be empty, because its last character decides whether a separating
        // space is needed.
        if (sb.charAt(sb.length() - 1) != ' ') {
            sb.append(' ');
        }
        sb.append(name);
        sb.append("=\"");
    }

    /**
     * Escapes the value first, then writes it with line wrapping.
     */
    protected void writeAttr(StringBuffer sb, String name, String v, int indent) {
        StringBuffer sb2 = new StringBuffer();
        appendEscapedString(sb2, v, false);
        writeEscapedAttr(sb, name, sb2.toString(), indent);
    }

    /**
     * Measures the current line back to the last newline and adds the length of name="value" plus
     * a space if one is needed. If the total reaches 76, the attribute starts a new line indented
     * by the level and the width of the open tag. Example: 55 characters on the line plus
     * atomRefs4="a1 a2 a3 a4" (23 + 1 space) gives 79, so it wraps.
     */
    protected void writeEscapedAttr(StringBuffer sb, String name, String v, int indent) {
        int i, l = (name.length() + v.length() + 3);
        boolean appspace = false;
        if (sb.charAt(sb.length() - 1) != ' ') {
            appspace = true;
            ++l;
        }
        int n = 0;
        for (i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '\n') {
                break;
            }
            ++n;
        }
        // attrExtraIndent comes from the latest beginTag, so that call must precede this one.
        if ((n + l) >= 76) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            for (i = 0; i < attrExtraIndent; i++) {
                sb.append(' ');
            }
        } else {
            if (appspace) {
                sb.append(' ');
            }
        }
        sb.append(name);
        sb.append("=\"");
        sb.append(v);
        sb.append('"');
    }

    /**
     * The four XML-special characters become named entities; letters, digits, the listed
     * punctuation and (unless escapews) the space pass through, and every other character becomes
     * a numeric reference, e.g. a tab becomes "&#9;" and an apostrophe "&#39;".
     */
    private static void appendEscapedChar(StringBuffer sb, char c, boolean escapews) {
        if (c == '>') {
            sb.append("&gt;");
        } else if (c == '<') {
            sb.append("&lt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(c) >= 0 || (c == ' ' && !escapews)) {
            sb.append(c);
        } else {
            // The decimal value of the char is used, so a character outside the Basic Multilingual
            // Plane is written as two references, one per surrogate.
            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer sb, String v, boolean escapews) {
        char c;
        for (int i = 0; i < v.length(); i++) {
            c = v.charAt(i);
            appendEscapedChar(sb, c, escapews);
        }
    }

    /**
     * write array
     * flags -- LEFT, RIGHT or ALIGNMENT<br>
     * SIGNED for integer
     */
    private void wrarr(Object arr, int fw, int cols, int flags) {
        String[] sarr = null;
        int[] iarr = null;
        int n = 0;
        if (arr instanceof String[]) {
            sarr = (String[]) arr;
            n = sarr.length;
        } else if (arr instanceof int[]) {
            iarr = (int[]) arr;
            n = iarr.length;
        }
        for (int i = 0; i < n; i++) {
            if ((i % cols) == 0) {
                if (i != 0) {
                    stringBuffer.append("\n");
                }
            } else {
                stringBuffer.append(' ');
            }
            String s = null;
            if (sarr != null) {
                s = sarr[i];
            } else if (arr instanceof int[]) {
                s = String.valueOf(iarr[i]);
                if ((flags & SIGNED) != 0 && iarr[i] > 0) {
                    s = "+" + s;
                }
            }
            if (s != null) {
                if ((flags & ALIGNMENT) == LEFT) {
                    stringBuffer.append(s);
                }
                if (s.length() < fw) {
                    stringBuffer.append("          ".substring(0, fw - s.length()));
                }
                if ((flags & ALIGNMENT) == RIGHT) {
                    stringBuffer.append(s);
                }
            }
        }
        stringBuffer.append('\n');
    }

    /**
     * StringTokenizer skips empty tokens, so repeated delimiters collapse, e.g. "1  2" is written
     * as "1 2"; each token is written separately and may get its own CDATA section.
     */
    protected void writeArrayData(StringBuffer s, String v, char delim) {
        StringTokenizer st = new StringTokenizer(v, String.valueOf(delim));
        int i = 0;
        while (st.hasMoreTokens()) {
            if (i != 0) {
                s.append(delim);
            }
            writeData(s, st.nextToken());
            i++;
        }
    }

    /**
     * After EncodingUtil.escape, short text made only of unmarked characters is written as is.
     * Anything else, including every value of 64 or more characters, goes into CDATA.
     */
    protected void writeData(StringBuffer s, String v) {
        boolean needscdata = false;
        v = EncodingUtil.escape(v, 0);
        if (v.length() < 64) {
            for (int i = 0; i < v.length() && !needscdata; i++) {
                char c = v.charAt(i);
                needscdata = (c < 0) || (c >= NEEDS_CDATA.length) || NEEDS_CDATA[c];
            }
        } else {
            needscdata = true;
        }
        if (needscdata) {
            int i = 0;
            while (i < v.length()) {
                // CDATA section can not contain the string "]]>" therefore
                // we need to write CDATA sections in pieces.
                int j = v.indexOf("]]>", i);
                // Each "]]>" is written as text outside CDATA, e.g. "a]]>b" becomes
                // "<![CDATA[a]]>]]&gt;<![CDATA[b]]>".
                if (j >= 0) {
                    writeCdata(s, v.substring(i, j));
                    s.append("]]&gt;");
                    i = j + 3;
                } else {
                    writeCdata(s, i > 0 ? v.substring(i) : v);
                    i = v.length();
                }
            }
        } else {
            s.append(v);
        }
    }

    /**
     * Empty pieces, such as the text before a leading "]]>", produce no section at all.
     */
    private static void writeCdata(StringBuffer sb, String s) {
        if (s.length() == 0) return;
        sb.append("<![CDATA[");
        sb.append(s);
        sb.append("]]>");
    }

    /**
     * Gives each atom an id on first request and returns the same id later, so bonds, parities and
     * atoms agree within one map.
     */
    protected static String getAtomId(MolAtom a, HashMap h) {
        String id = (String) h.get(a);
        if (id == null) {
            // Ids count up from the map size, e.g. the fourth new atom gets "a4"; this needs the
            // map to hold only ids made here.
            id = "a" + (h.size() + 1);
            h.put(a, id);
        }
        return id;
    }
}
