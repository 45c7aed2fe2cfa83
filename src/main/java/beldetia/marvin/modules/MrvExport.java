/*
 * Turns a molecule, reaction, R-group structure or whole graphical document into XML text,
 * extending the base CML writer with format-specific elements and attributes. convert wraps
 * convert0 so that property flattening and GUI contraction are in effect only while exporting.
 * convert0 walks the document objects in order: it sends structures to appendChemicalStruct,
 * movies to appendMoleculeMovie, and other graphics to a generic element with Field and point
 * children. The protected hook methods are called back by the base writer to add atom, bond,
 * molecule, reaction and sgroup data. Points refer to objects by 1-based ids "oN" and to atoms by
 * "mN.aK", whose molecule numbering comes from getMoleculeId and countMolecules.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;
import java.util.Vector;

/**
 * The class responsible for writing out a molecule or a reaction
 * or a chemical document as in mrv format.
 * The class is responsible for writing out CML elements(atoms, bonds, atomArray,
 * bondArray) together with their attributes.
 * And for writing out the MRV specific elements and attributes.
 */
public class MrvExport extends CmlExport {
    
    /**
     * Constructs an instance of the mrv exporter.
     */
    public MrvExport() {
        // Identifies this exporter's format to the base class.
        theFormat = "mrv";
    }

    /** 
     * Opens the exporter and always turns on <code>useAtomArray</code>.
     * @param fmtopts a comma separated list of name-value pairs.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws IllegalArgumentException {
        // The base open runs first and may set useAtomArray from the option string; assigning it
        // afterwards means no option can turn the array form off.
        Object o = super.open(fmtopts, props);
        useAtomArray = true;
        return o;
    }

    /**
     * Flattens the properties then writes out a non chemical document
     * using the <code>convert0</code> method.
     *
     * @throws MolExportException
     */
    public Object convert(Molecule mol) throws MolExportException {
        MPropertyContainer props = mol.properties();
        // The original state of both settings is recorded so the finally block undoes exactly the
        // changes made here and nothing else.
        boolean hierarchic = props.isHierarchic();
        boolean guicontracted = mol.isGUIContracted();
        if (hierarchic) {
            props.flatten();
        }
        if (!guicontracted) {
            mol.setGUIContracted(true);
        }
        // The finally block restores contraction and property hierarchy even when convert0 throws,
        // so a failed export leaves the molecule as it was before the call.
        try {
            return convert0(mol);
        } finally {
            if (!guicontracted) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                props.hierarchize();
            }
        }
    }

    /**
     * Writes out a non chemical document. Iterates through the objects
     * of the document.
     * For a chemical structure, a polyline without a reaction type assigned,
     * or a molecule movie create a new element and call the specific
     * appendChemicalStruct, appendMoleculeMovie, appendPoint methods for the
     * specific object.
     *
     * @throws MolExportException
     */
    private Object convert0(Molecule mol) throws MolExportException {
        // The exporter's shared buffer is reused and cleared to length 0, so output from an
        // earlier convert cannot leak into this one; the text is copied out with toString at the
        // end.
        StringBuffer sbuf = stringBuffer;
        sbuf.setLength(0);
        MDocument doc = mol.getDocument();
        Vector attrs = new Vector();
        beginTag(sbuf, "MDocument", 0);

        // A molecule that belongs to no document is written as a single MChemicalStruct inside a
        // bare MDocument, with no palette, page or property content.
        if (doc == null) {
            sbuf.append(">\n");
            appendChemicalStruct(sbuf, mol, 1);
        } else {
            // Palette and page-setting attributes belong on the MDocument start tag, so they must
            // be written before the '>' that closes it.
            writeSetPaletteAttrs(sbuf, doc, 0);
            writePageSettingsAttrs(sbuf, doc, 0);
            sbuf.append(">\n");
            appendPropertyList(sbuf, doc.properties(), 1);

            // Objects are visited in document order; index i later forms the id "o" + (i + 1), the
            // same form appendPoint uses in lineRef and rectRef, so the first object is o1.
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mo = (MChemicalStruct)o;
                    Molecule m = (Molecule)mo.getMoleculeGraph();
                    // A structure is skipped only when it has neither atoms nor properties.
                    if (!m.isEmpty() || m.getPropertyCount() != 0) {
                        appendChemicalStruct(sbuf, m, 1);
                    }
                } else if (o instanceof MMoleculeMovie) {
                    MMoleculeMovie mmm = (MMoleculeMovie)o;
                    appendMoleculeMovie(sbuf, mmm, 1);
                } else if (!isReactionArrow(o, mol)) {
                    // The element name is the class name with the graphics package prefix removed,
                    // so beldetia.struc.graphics.MPolyline becomes MPolyline; classes from other
                    // packages keep their full name.
                    String s = o.getClass().getName();
                    if (s.startsWith("beldetia.struc.graphics.")) {
                        s = s.substring("beldetia.struc.graphics.".length());
                    }
                    beginTag(sbuf, s, 1);
                    writeAttr(sbuf, "id", "o" + (i+1));
                    // The same vector serves two passes: first ordinary attributes written on the
                    // start tag, skipping null values, then character-data keys written as Field
                    // children.
                    attrs.removeAllElements();
                    o.addAttributeKeys(attrs);
                    for (int j = 0; j < attrs.size(); ++j) {
                        String key = (String)attrs.elementAt(j);
                        String v = o.getAttribute(key);
                        if (v != null) {
                            writeAttr(sbuf, key, v, 1);
                        }
                    }
                    attrs.removeAllElements();
                    o.addCdataAttributeKeys(attrs);
                    int nc = attrs.size();
                    int np = o.getPointCount();
                    // With no Field data and no points the element is self-closed; otherwise
                    // Fields come first, then one point element per point at indent 2, then the
                    // end tag.
                    if (np == 0 && nc == 0) {
                        sbuf.append(" />\n");
                    } else {
                        sbuf.append(">\n");
                        for (int j = 0; j < nc; ++j) {
                            String key = (String)attrs.elementAt(j);
                            String v = o.getAttribute(key);
                            beginTag(sbuf, "Field", 2);
                            writeAttr(sbuf, "name", key);
                            sbuf.append('>');
                            writeData(sbuf, v);
                            endTag(sbuf, "Field", 0);
                        }
                        for (int j = 0; j < np; ++j) {
                            MPoint p = o.getPoint(j);
                            appendPoint(sbuf, p, doc, 2);
                        }
                        endTag(sbuf, s, 1);
                    }
                }
            }
        }
        endTag(sbuf, "MDocument", 0);
        return sbuf.toString();
    }

    /**
     * Checks if a polyline is a reaction arrow.
     * @return true if it is the reaction arrow.
     */
    private boolean isReactionArrow(MObject o, Molecule mol) {
        // Only a polyline can be the arrow; for an R-group molecule the reaction is looked up on
        // its root, and the object counts only when it is the very instance the reaction holds,
        // compared by reference.
        boolean isArrow = (o instanceof MPolyline);
        if (isArrow) {
            Molecule itsParent = mol;
            if (mol instanceof RgMolecule) {
                itsParent = ((RgMolecule)mol).getRoot();
            }
            isArrow = (itsParent instanceof RxnMolecule);
            if (isArrow) {
                MObject a = ((RxnMolecule)itsParent).getItsArrow();
                isArrow = (a == o);
            }
        }

        return isArrow;
    }

    /**
     * Reports that this exporter writes whole documents rather than a lone molecule.
     */
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Creates the elements for the points of an MObject as other polylines,
     * chemical structure, etc ...
     * For special points will write out an atom set ref, line ref,
     * rect ref for an MAtomSetPoint, MMidPoint, MRectanglePoint respectively.
     * @param indent the indent of the element.
     * @throws MolExportException If the atom does not have a parent, the document
     * does not contain the atom.
     */
    private void appendPoint(StringBuffer sbuf, MPoint p, MDocument doc, int indent)
            throws MolExportException
    {
        // An atom-set point is written as atom references of the form "m<molecule>.a<atom>", both
        // 1-based; for example atom index 4 in document molecule 2 (0-based) gives m3.a5.
        if (p instanceof MAtomSetPoint) {
            MAtomSetPoint acp = (MAtomSetPoint)p;
            MolAtom[] atoms = acp.getAtoms();
            double[] weights = acp.getWeights();
            beginTag(sbuf, "MAtomSetPoint", indent);
            StringBuffer atomSbuf = new StringBuffer();
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom a = atoms[i];
                // The parent graph supplies the atom index; without a parent no index can be
                // formed, so export stops with an exception.
                MoleculeGraph ma = (MoleculeGraph)a.getParent();
                if (ma == null) {
                    throw new MolExportException("atom without parent: " + a);
                }
                int molcount = 0;
                int molId = -1;
                int atomId = ma.indexOf(a);
                // molcount adds up the molecule slots of every structure passed before the one
                // holding the atom, making molId a document-wide number. Example: if the first
                // structure counts 3 molecules and the atom lies in molecule 1 of the next
                // structure, molId = 3 + 1 = 4, written as m5.
                for (int j = 0; j < doc.getObjectCount(); ++j) {
                    MObject mo = doc.getObject(j);
                    if (mo instanceof MChemicalStruct) {
                        MChemicalStruct mcs = (MChemicalStruct)mo;
                        MoleculeGraph m = mcs.getMoleculeGraph();
                        // Structures that don't contain the atom are skipped, but their molecules
                        // are still added to molcount.
                        if (! mcs.containsAtom(a)) {
                            molcount += countMolecules(m);
                            continue;
                        }
                        // getMoleculeId gives the molecule's position inside this structure or -1;
                        // on -1 the structure's slots are still added so later structures keep
                        // correct offsets.
                        int k = getMoleculeId(m, ma);
                        if (k >= 0) {
                            molId = molcount + k;
                            break;
                        }
                        molcount += countMolecules(m);
                    } else if (mo instanceof MMoleculeMovie) {
                        MMoleculeMovie mmm = (MMoleculeMovie)mo;
                        if (! mmm.containsAtom(a)) {
                            continue;
                        }
                        // In a movie each frame molecule is checked in turn, adding the slots of
                        // frames that do not hold the atom's graph.
                        for (int k = 0; k < mmm.getMoleculeCount(); ++k) {
                            Molecule m = mmm.getMolecule(k);
                            int l = getMoleculeId(m, ma);
                            if (l >= 0) {
                                molId = molcount + l;
                                break;
                            }
                            molcount += countMolecules(m);
                        }
                    }
                }
                // Either index still negative means the atom was not located in the document; the
                // message includes its position in the point's atom list.
                if (atomId < 0 || molId < 0) {
                    throw new MolExportException("document does not contain "
                        + atoms[i] + " (" + i + ") in MAtomSetPoint");
                }
                // References are separated by single spaces, with none before the first.
                if (i > 0) {
                    atomSbuf.append(' ');
                }
                atomSbuf.append('m');
                atomSbuf.append(molId+1);
                atomSbuf.append(".a");
                atomSbuf.append(atomId+1);
            }
            writeAttr(sbuf, "atomRefs", atomSbuf.toString());
            // Weights are written only when the point has them.
            if (weights != null) {
                writeAttr(sbuf, "weights", weights);
            }
        } else if ((p instanceof MMidPoint.Sticky)
                && doc.indexOf(((MMidPoint)p).getParentLine()) > 0)
        {
            // A sticky midpoint whose parent line's document index is above 0 is written as a
            // reference to that line instead of coordinates; pos is left out when it is 0.
            MMidPoint mp = (MMidPoint)p;
            beginTag(sbuf, "MMidPoint", indent);
            int pos = mp.getPositionInPolyline();
            if (pos != 0) {
                writeAttr(sbuf, "pos", String.valueOf(pos));
            }
            // lineRef uses the same 1-based oN form as convert0's ids, so a line at document index
            // 2 becomes o3.
            int index = doc.indexOf(mp.getParentLine());
            writeAttr(sbuf, "lineRef", "o" + (index+1));
        } else if ((p instanceof MRectanglePoint.Sticky)
            && (doc.indexOf(((MRectanglePoint)p).getParentRect())) > 0)
        {
            // Sticky rectangle points are written the same way, with rectRef naming the rectangle;
            // unlike the midpoint, pos is written even when 0.
            MRectanglePoint rp = (MRectanglePoint)p;
            beginTag(sbuf, "MRectanglePoint", indent);
            writeAttr(sbuf, "pos", String.valueOf(rp.getPositionInRect()));
            int index = doc.indexOf(rp.getParentRect());
            writeAttr(sbuf, "rectRef", "o" + (index+1));
        } else {
            // Every other point, including sticky ones whose parent fails the index test, is
            // written by coordinates; z appears only when non-zero, so 2D points carry just x and
            // y.
            beginTag(sbuf, "MPoint", indent);
            DPoint3 q = p.getLocation();
            writeAttr(sbuf, "x", String.valueOf(q.x));
            writeAttr(sbuf, "y", String.valueOf(q.y));
            if (q.z != 0) {
                writeAttr(sbuf, "z", String.valueOf(q.z));
            }
        }
        // Every branch leaves an open start tag, so each point element is closed here as an empty
        // element.
        sbuf.append(" />\n");
    }

    /**
     * Opens a MMoleculeMovie element then writes out its molecules as MChemicalStructs
     * using appendChemicalStruct(sbuf, mmm.getMolecule(i), indent + 1).
     * @param indent the indent of the element.
     * @throws MolExportException
     */
    private void appendMoleculeMovie(StringBuffer sbuf, MMoleculeMovie mmm, int indent)
            throws MolExportException
    {
        // Each frame molecule becomes its own MChemicalStruct child, in frame order, one indent
        // level deeper.
        beginTag(sbuf, "MMoleculeMovie", indent);
        sbuf.append(">\n");
        for (int i = 0; i < mmm.getMoleculeCount(); ++i) {
            appendChemicalStruct(sbuf, mmm.getMolecule(i), indent+1);
        }
        endTag(sbuf, "MMoleculeMovie", indent);
    }

    /**
     * Opens an MChemicalStruct element then calls the appendMolecule method.
     * After if the molecule is enumerated then iterates through its R groups.
     * If the molecule has an rlogic then writes it out,
     * and the member molecules of the R group with appendMolecule.
     * @param indent the indent of the element.
     * @throws MolExportException
     * @see beldetia.struc.RgMolecule
     */
    private void appendChemicalStruct(StringBuffer sbuf, Molecule mol, int indent)
          throws MolExportException
    {
        // The main molecule is written first; for an R-group molecule one Rgroup element per
        // R-group follows inside the same MChemicalStruct, each holding its member molecules.
        beginTag(sbuf, "MChemicalStruct", indent);
        sbuf.append(">\n");
        appendMolecule(sbuf, mol, indent + 1);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
                int k = rgmol.getRgroupId(i);
                beginTag(sbuf, "Rgroup", indent+1);
                writeAttr(sbuf, "rgroupID", String.valueOf(k));
                // f packs the R-logic flags: when bit 15 (0x8000) is set, bits 16 to 30 hold
                // thenR, and the top bit (0x80000000) turns restH on. Example: f = 0x00038000 has
                // bit 15 set and gives thenR = 0x38000 >> 16 & 0x7FFF = 3.
                int f = rgmol.getRlogic(i);
                if ((f & 0x8000) != 0) {
                    // r if ... , then thenR
                    int thenR = f >> 16 & 0x7FFF;
                    writeAttr(sbuf, "thenR", String.valueOf(thenR), indent+1);
                }
                if ((f & 0x80000000) != 0) {
                    writeAttr(sbuf, "restH", "on", indent+1);
                }
                // The range is written only when it is neither empty nor ">0"; those two values
                // produce no attribute.
                String range = rgmol.getRlogicRange(i);
                if (! ( range.equals("") || range.equals(">0") ) ) {
                    writeAttr(sbuf, "rlogicRange", range, indent+1);
                }
                sbuf.append(">\n");
                // Members are written with appendMolecule at indent + 2, directly inside their
                // Rgroup element.
                int n = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < n; ++j) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    appendMolecule(sbuf, m, indent + 2);
                }
                endTag(sbuf, "Rgroup", indent+1);
            }
        }
        endTag(sbuf, "MChemicalStruct", indent);
    }

    /**
     * Creates attribute atomSetRGB, atomSetFont, ...
     */
    private void writeSetPaletteAttrs(StringBuffer sb, MDocument doc, int indent) {

        // Each table, once created, holds true at every set sequence number used by some atom,
        // bond or extra label anywhere in the document; null means no molecule reported a set of
        // that kind.
        boolean[] atomsets = null;
        boolean[] bondsets = null;
        boolean[] extraLabelSets = null;

        // Ensure that extra label colors are up to date.
        doc.setExtraLabelColorsForDocument((Molecule)doc.getMainMoleculeGraph());

        // Structures and every frame of a molecule movie contribute; other object types do not.
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct)mo).getMoleculeGraph();
                // The outer check avoids the graph-union scan for molecules that use none of the
                // three kinds of set.
                if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                    if (m.hasAtomSet() || m.hasBondSet()) {
                        boolean [][] s = findAtomAndBondSets(m, atomsets, bondsets);
                        atomsets = s[0];
                        bondsets = s[1];
                    }
                    if (m.hasExtraLabelSet()) {
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                    }
                }
            } else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie)mo;
                for (int j = 0; j < mmm.getMoleculeCount(); ++j) {
                    Molecule m = mmm.getMolecule(j);
                    if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                        if (m.hasAtomSet() || m.hasBondSet()) {
                            boolean [][] s = findAtomAndBondSets(m, atomsets, bondsets);
                            atomsets = s[0];
                            bondsets = s[1];
                        }
                        if (m.hasExtraLabelSet()) {
                            extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                        }
                    }
                }
            }
        }

        // color mode 1 is written as an explicit color, 0 as "D", 2 as "N"
        if (atomsets != null
            || doc.getAtomSetColorMode(0) == 1
            || doc.getAtomSetFont(0) != null) {
            // Atom set attributes are produced when any set is in use or, failing that, when set 0
            // alone has an explicit color or a font; sb1 collects color entries and sbf font
            // entries, each comma-separated.
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sbf = new StringBuffer();
            if (atomsets != null) {
                boolean first = true;
                boolean firstf = true;
                // Only used sets produce entries. Example: with sets 0 and 2 in use, set 0 in mode
                // 0 and set 2 in mode 1, sb1 becomes "0:D,2:" followed by the ColorParser text for
                // set 2's rgb.
                for (int i = 0; i < atomsets.length; ++i) {
                    if (! atomsets[i]) {
                        continue;
                    }
                    int rgb = doc.getAtomSetRGB(i);
                    int cmode = doc.getAtomSetColorMode(i);
                    MFont f = doc.getAtomSetFont(i);
                    if (! first) {
                        sb1.append(',');
                    }
                    first = false;
                    if (cmode == 1) {
                        sb1.append(makeColorString(i, rgb));
                    } else {
                        if (cmode == 0) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i));
                            sb1.append(":N");
                        }
                    }
                    // The separating comma goes before the current entry's font, and only when
                    // an earlier font has been written.
                    if (f != null) {
                        if (! firstf) {
                            sbf.append(',');
                        }
                        sbf.append(makeFontString(i, f));
                        firstf = false;
                    }
                }
            } else {
                // Without any used set only set 0 is looked at, and only an explicit color or a
                // font is written for it; modes 0 and 2 produce nothing here.
                int cmode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont f = doc.getAtomSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // Each attribute is written only when its buffer received text, so the two writes are
            // independent; sets without fonts yield atomSetRGB but no atomSetFont.
            if (sb1.length() > 0) {
                writeAttr(sb, "atomSetRGB", sb1.toString(), indent);
            } if (sbf.length() > 0) {
                writeAttr(sb, "atomSetFont", sbf.toString(), indent);
            }
        }
        if (bondsets != null
            || doc.getBondSetColorMode(0) == 1
            || doc.getBondSetThickness(0) != 0.0) {
            // Bond sets follow the same scheme, with line thickness in place of font.
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sbt = new StringBuffer();
            if (bondsets != null) {
                boolean first = true;
                boolean firstt = true;
                for (int i = 0; i < bondsets.length; ++i) {
                    if (! bondsets[i]) {
                        continue;
                    }
                    int rgb = doc.getBondSetRGB(i);
                    int cmode = doc.getBondSetColorMode(i);
                    double thickness = doc.getBondSetThickness(i);
                    if (! first) {
                        sb1.append(',');
                    }
                    first = false;
                    // Unlike atom sets, any bond set mode other than 1 is written as "N".
                    if (cmode == 1) {
                        sb1.append(makeColorString(i, rgb));
                    } else {
                        sb1.append(String.valueOf(i));
                        sb1.append(":N");
                    }
                    // A thickness is listed only when positive, e.g. set 3 with thickness 0.5
                    // gives "3:0.5", comma-joined with earlier thickness entries.
                    if (thickness > 0) {
                        if (! firstt) {
                            sbt.append(',');
                        }
                        sbt.append(String.valueOf(i));
                        sbt.append(":");
                        sbt.append(thickness);
                        firstt = false;
                    }
                }
            } else {
                int cmode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (thickness > 0) {
                    sbt.append(String.valueOf(0));
                    sbt.append(":");
                    sbt.append(thickness);
                }
            }
            if (sb1.length() > 0) {
                writeAttr(sb, "bondSetRGB", sb1.toString(), indent);
            } if (sbt.length() > 0) {
                writeAttr(sb, "bondSetLineThickness", sbt.toString(), indent);
            }
        }
        if (extraLabelSets != null
            || doc.getExtraLabelSetColorMode(0) == 1
            || doc.getExtraLabelSetFont(0) != null) {
            // Extra label sets follow the atom-set scheme with colors and fonts.
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sbf = new StringBuffer();
            if (extraLabelSets != null) {
                boolean first = true;
                boolean firstf = true;
                for (int i = 0; i < extraLabelSets.length; ++i) {
                    if (! extraLabelSets[i]) {
                        continue;
                    }
                    int rgb = (int)doc.getExtraLabelSetRGBs(i);
                    int cmode = doc.getExtraLabelSetColorMode(i);
                    MFont f = doc.getExtraLabelSetFont(i);
                    if (! first) {
                        sb1.append(',');
                    }
                    first = false;
                    if (cmode == 1) {
                        sb1.append(makeColorString(i, rgb));
                    } else if (cmode == 0 || rgb == 0) {
                        sb1.append(String.valueOf(i));
                        sb1.append(":D");
                    } else if (cmode == 2) {
                        sb1.append(String.valueOf(i));
                        sb1.append(":N");
                    }
                    if (f != null) {
                        if (! firstf) {
                            sbf.append(',');
                        }
                        sbf.append(makeFontString(i, f));
                        firstf = false;
                    }
                }
            } else {
                int cmode = doc.getExtraLabelSetColorMode(0);
                int rgb = (int)doc.getExtraLabelSetRGBs(0);
                MFont f = doc.getExtraLabelSetFont(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // A color list made up of "0:D" alone is not written; any longer list, even one
            // containing 0:D, is.
            if (sb1.length() > 0 && ! sb1.toString().equals("0:D")) {
                writeAttr(sb, "extraLabelSetRGB", sb1.toString(), indent);
            } if (sbf.length() > 0) {
                writeAttr(sb, "extraLabelSetFont", sbf.toString(), indent);
            }
        }
    }

    /**
     * Marks the extra-label set sequence of every atom in the graph union in a 64-entry table,
     * creating the table at the first atom and returning the given table untouched when there are
     * no atoms; passing in the previous result merges sets across molecules.
     */
    private static boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); ++i) {
            int seq = u.getAtom(i).getExtraLabelSetSeq();
            if (els == null) {
                els = new boolean[64];
            }
            els[seq] = true;
        }
        return els;
    }

    /**
     * Does for atom and bond set sequences what findExtraLabelSets does for extra labels,
     * returning both tables in a two-element array; each entry stays as passed in, possibly null,
     * when the union has no atoms or no bonds.
     */
    private static boolean[][] findAtomAndBondSets(MoleculeGraph m,
                                                   boolean[] atomsets,
                                                   boolean[] bondsets)
    {
        MoleculeGraph u = m.getGraphUnion();
        for (int j = 0; j < u.getAtomCount(); ++j) {
            int seq = u.getAtom(j).getSetSeq();
            if (atomsets == null) {
                atomsets = new boolean[64];
            }
            atomsets[seq] = true;
        }
        for (int j = 0; j < u.getBondCount(); ++j) {
            int seq = u.getBond(j).getSetSeq();
            if (bondsets == null) {
                bondsets = new boolean[64];
            }
            bondsets[seq] = true;
        }
        boolean[][] res = new boolean[2][];
        res[0] = atomsets;
        res[1] = bondsets;
        return res;
    }

    /**
     * Multipage settings are written only when page settings exist and are enabled, so
     * multipageEnabled reads true whenever present; the selected page goes from 0-based to
     * 1-based, e.g. internal page 0 is written as 1.
     */
    private void writePageSettingsAttrs(StringBuffer sb, MDocument doc, int indent) {
        PageSettings ps = doc.getPageSettings();
        if (ps != null && ps.isEnabled()) {
            writeAttr(sb, "multipageEnabled", String.valueOf(ps.isEnabled()), indent);
            writeAttr(sb, "multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1), indent);
            writeAttr(sb, "multipageColumnCount", String.valueOf(ps.getColumnCount()), indent);
            writeAttr(sb, "multipageRowCount", String.valueOf(ps.getRowCount()), indent);
            writeAttr(sb, "multipageWidth", String.valueOf(ps.getWidth()), indent);
            writeAttr(sb, "multipageHeight", String.valueOf(ps.getHeight()), indent);
            writeAttr(sb, "multipageLeft", String.valueOf(ps.getLeftMargin()), indent);
            writeAttr(sb, "multipageRight", String.valueOf(ps.getRightMargin()), indent);
            writeAttr(sb, "multipageTop", String.valueOf(ps.getTopMargin()), indent);
            writeAttr(sb, "multipageBottom", String.valueOf(ps.getBottomMargin()), indent);
        }
    }

    /**
     * Formats one color entry as "index:color", the color text coming from ColorParser.
     */
    private static String makeColorString(int i, int rgb) {
        return String.valueOf(i) + ":" + ColorParser.toString(rgb);
    }

    /**
     * Formats one font entry as "index:family-STYLE-size", mapping style 0..3 to PLAIN, BOLD,
     * ITALIC and BOLDITALIC and truncating the size to int. Example: index 1, family Serif, style
     * 1, size 12.7 gives "1:Serif-BOLD-12"; a style outside 0..3 leaves that part empty, as in
     * "1:Serif--12".
     */
    private static String makeFontString(int i, MFont f) {
        String s = String.valueOf(i) + ":" + f.getFamily() + "-";
        int style = f.getStyle();
        String st = "";
        if (style >= 0 && style <= 3) {
            st = style == 0 ? "PLAIN" : (style == 1 ? "BOLD" : style == 2
                ? "ITALIC" : "BOLDITALIC");
        }
        s += st + "-" + (int)f.getSizeDouble();
        return s;
    }

    /**
     * Adds an arrowType, absStereo, and the coordinates of the reaction
     * arrow to the opening tag of the reaction.
     */
    protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
        // Arrow type 0 writes no arrowType attribute; absStereo follows, then the arrow's end
        // points.
        if (rxn.getReactionArrowType() != 0) {
            String arrowType = rxn.getReactionArrowTypeName();
            writeAttr(s, "arrowType", arrowType);
        }
        writeAbsStereo(s, rxn);

        // The arrow's first two points give x1/y1 and x2/y2; z is not written. Because the arrow
        // lives on the reaction tag, convert0 leaves it out of the generic object list.
        MPolyline arrow = (MPolyline)rxn.getItsArrow();
        if (arrow != null) {
            MPoint[] aPoints = arrow.getPoints();
            DPoint3 loc1 = aPoints[0].getLocation();
            DPoint3 loc2 = aPoints[1].getLocation();
            writeAttr(s, "x1", String.valueOf(loc1.x));
            writeAttr(s, "y1", String.valueOf(loc1.y));
            writeAttr(s, "x2", String.valueOf(loc2.x));
            writeAttr(s, "y2", String.valueOf(loc2.y));
        }
    }

    /**
     * Writes an { absStereo : true } if the molecule's stereo is absolute.
     */
    private void writeAbsStereo(StringBuffer sb, Molecule mol) {
        // Shared by the reaction and molecule tag hooks so both write absStereo alike, and only
        // when it holds.
        if (mol.isAbsStereo()) {
            writeAttr(sb, "absStereo", "true");
        }
    }

    /**
     * Adds the agent list of the reaction.
     * @throws MolExportException problem exporting the molecules
     */
    protected void reactionListExtension(StringBuffer s, RxnMolecule rxn, int indent, int sCount)
           throws MolExportException
    {
        // Agents are read as reaction component kind 2 and written, sCount of them in index order,
        // inside an agentList element one level below the reaction list, each with its own
        // properties.
        beginTag(s, "agentList", indent + 1);
        s.append(">\n");
        for (int j = 0; j < sCount; j++) {
            Molecule m = rxn.getComponent(2, j);
            appendMolecule0(s, m, m.properties(), indent + 2);
        }
        endTag(s, "agentList", indent + 1);
    }

    /**
     * Writes the absStereo attribute of the molecule if its stereo is absolute.
     */
    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
        writeAbsStereo(sb, mol);
    }

    /**
     * Exports the top level sgroups into separate <code>molecule</code> elements.
     */
    protected void sgroupExtension(StringBuffer sb,
                                   Molecule mol,
                                   HashMap atomHash,
                                   int indent)
        throws MolExportException
    {
        // Only sgroups without a parent are started here; appendSgroup visits children from their
        // parent, so each sgroup is written once, nested inside its parent's element.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getParentSgroup() == null) {
                appendSgroup(sb, sg, atomHash, indent + 1);
            }
        }
    }

    /**
     * Exports the given sgroup to the string buffer.
     * Child sgroups are exported recursively.
     *
     * @param sb string buffer for the molecule
     * @param sg sgroup to export
     * @param atomHash unique identifier for an atom
     * @param indent indentation
     * @throws MolExportException if an sgroup atom is not found in the parent molecule
     */
    private void appendSgroup(StringBuffer sb, Sgroup sg, HashMap atomHash, int indent)
        throws MolExportException
    {
        // pmol is the molecule whose atom and sgroup indexes all ids below are based on.
        Molecule pmol = sg.getParentMolecule();
        MoleculeGraph m = sg.getSgroupGraph();

        beginTag(sb, "molecule", indent);

        // The id "sg" + (index + 1) matches the sgroupRef values that getAtomSgroupRef writes for
        // atoms, so sgroup index 0 becomes sg1.
        int i = pmol.indexOf(sg);
        writeAttr(sb, "id", "sg" + (i + 1));
        // The role comes from the sgroup class first and then from its type; an sgroup matching
        // none of these keeps the role "Sgroup".
        String role = "Sgroup";
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        } else if (sg.getType() == Sgroup.ST_COMPONENT) {
            role = "ComponentSgroup";
        } else if (sg.getType() == Sgroup.ST_MIXTURE) {
            role = "MixtureSgroup";
        } else if (sg.getType() == Sgroup.ST_FORMULATION) {
            role = "FormulationSgroup";
        }
        
        writeAttr(sb, "role", role, indent);
        String subscript = sg.getSubscript();
        // A non-empty subscript becomes the title, except for data sgroups.
        if (subscript.length() != 0 && !(sg instanceof DataSgroup)) {
            writeAttr(sb, "title", subscript, indent);
        }

        if (sg instanceof SuperatomSgroup) {
            SgroupAtom supat = ((SuperatomSgroup)sg).getSuperAtom();
            String leftName = supat.getLeftName();
            if (leftName != null) {
                writeAttr(sb, "leftName", leftName, indent);
            }
            String rightName = supat.getRightName();
            if (rightName != null) {
                writeAttr(sb, "rightName", rightName, indent);
            }
            // labelCenter 0 is omitted, -1 is written as AUTO, and any other value as its number.
            int labelCenter = supat.getLabelCenter();
            if (labelCenter != 0) {
                if (labelCenter == -1) {
                    writeAttr(sb, "labelCenter", "AUTO", indent);
                }
                else {
                    writeAttr(sb, "labelCenter", String.valueOf(labelCenter), indent);
                }
            }
        }

        // currentMoleculeCount is shared with the rest of the export and rises for every sgroup,
        // so each molecule element gets a distinct molID "mN".
        currentMoleculeCount++;
        writeAttr(sb, "molID", "m" + currentMoleculeCount);

        // Each branch below finishes the start tag and, when there are no children, closes the
        // element; with children it is left open and closed after the recursive loop at the end.
        int nchildren = sg.getChildSgroupCount();
        // A contracted superatom writes its own graph inside the element; an expanded one is
        // neither a MultipleSgroup nor a DataSgroup, so it reaches the type-based branches further
        // down.
        if (sg instanceof SuperatomSgroup && !((Expandable)sg).isExpanded()) {
            sb.append(">\n");
            appendMoleculeGraph(sb, m, sg, atomHash, indent + 1);
            if (nchildren == 0) {
                endTag(sb, "molecule", indent);
            }
        }
        else if (sg instanceof MultipleSgroup) {
            MultipleSgroup mulsg = (MultipleSgroup)sg;
            // A multiple sgroup lists only its repeating-unit atoms, as 1-based ids in the parent
            // molecule such as "a1 a2 a5"; an atom missing from the parent aborts the export.
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            sb.append("atomRefs=\"");
            for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); j++) {
                MolAtom a = mulsg.getRepeatingUnitAtom(j);
                int k = pmol.indexOf(a);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup atom");
                }
                String id = "a" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }

            // With no children the element is closed at once as an empty element; otherwise the
            // start tag ends and the children follow.
            if (nchildren == 0) {
                sb.append("\"\n");
                appendIndentSpaces(sb, indent + 1);
                sb.append("/>\n");
            }
            else {
                sb.append("\">\n");
            }
        }
        else if (sg instanceof DataSgroup) {
            // A data sgroup is written entirely as attributes over several lines: atom refs and
            // field description, then placement, then the data lines.
            DataSgroup dsg = (DataSgroup)sg;
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);

            appendAtomRefs(sb, dsg, pmol);
            sb.append(' ');
            writeAttr(sb, "fieldName", dsg.getFieldName());
            String typeS = "";
            // Field types 1, 2 and 3 map to F, N and T; any other value writes no fieldType.
            if (dsg.getFieldType() == 1) {
                typeS = "F";
            } else if (dsg.getFieldType() == 2) {
                typeS = "N";
            } else if (dsg.getFieldType() == 3) {
                typeS = "T";
            }
            if (typeS.length() > 0) {
                writeAttr(sb, "fieldType", typeS);
            }
            String units = dsg.getUnits();
            if (units != null && units.length() > 0) {
                writeAttr(sb, "units", units);
            }
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            writeAttr(sb, "x", Double.toString(dsg.getX()));
            writeAttr(sb, "y", Double.toString(dsg.getY()));
            // Each flag below is written in one of its states only, so the other state is carried
            // by the attribute's absence.
            if (!dsg.isDataDetached()) {
                writeAttr(sb, "dataDetached", "false");
            }
            if (!dsg.isAbsolutePlacement()) {
                writeAttr(sb, "placement", "Relative");
            }
            if (dsg.isUnitDisplayed()) {
                writeAttr(sb, "unitsDisplayed", "Unit displayed");
            }
            int dispChars = dsg.getDisplayedChars();
            if (dispChars > 0) {
                writeAttr(sb, "displayedChars", Integer.toString(dispChars));
            }
            if (dsg.getDisplayedLines() != 0) {
                writeAttr(sb, "displayedLines", Integer.toString(dsg.getDisplayedLines()));
            }
            // A blank tag character is left out; any other is written as a one-character string.
            if (dsg.getTag() != ' ') {
                Character tag = new Character(dsg.getTag());
                writeAttr(sb, "tag", tag.toString());
            }
            if (dsg.getPos() != 0) {
                writeAttr(sb, "pos", Integer.toString(dsg.getPos()));
            }
            if (dsg.getQueryCode() != null) {
                writeAttr(sb, "queryType", dsg.getQueryCode());
            }
            if (dsg.getQueryOp() != null) {
                writeAttr(sb, "queryOp", dsg.getQueryOp());
            }
            sb.append('\n');
            appendIndentSpaces(sb, indent + 1);
            // Each data line gets its own attribute: the first is fieldData, then fieldData1,
            // fieldData2 and so on, so three lines give fieldData, fieldData1 and fieldData2.
            for (int j = 0; j < dsg.getDataLineCount(); j++) {
                String lNoS = (j == 0) ? ("") : Integer.toString(j);
                writeAttr(sb, "fieldData" + lNoS, dsg.getDataLine(j));
            }
            if (nchildren == 0) {
                sb.append("\n");
                appendIndentSpaces(sb, indent + 1);
                sb.append("/>\n");
            } else {
                sb.append(">");
            }

        } else if ((sg.getType() != Sgroup.ST_COMPONENT)
                && (sg.getType() != Sgroup.ST_FORMULATION)
                && (sg.getType() != Sgroup.ST_MIXTURE))
        {
        	// Sgroups of any type other than component, formulation or mixture carry nothing
        	// beyond the attributes already written, so they are empty elements unless they have
        	// children.
        	sb.append((nchildren == 0) ? " />\n" : ">\n");
        } else {
            // Component, mixture and formulation sgroups list all their atoms, then two bracket
            // elements computed by getBracketCoordsfromChildren.
            sb.append(" ");
            sb.append("atomRefs=\"");
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                int k = pmol.indexOf(a);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup atom");
                }
                String id = "a" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
            sb.append("\"");
            sb.append(">\n");
            appendDisplayInfo(sb, sg, indent + 1);
            if (nchildren == 0) {
                endTag(sb, "molecule", indent);
            }
        }
        // Children are written recursively one indent deeper, then this element is closed,
        // matching each branch above that left the element open when children exist.
        if (nchildren != 0) {
            for (int j = 0; j < sg.getChildSgroupCount(); j++) {
                Sgroup child = sg.getChildSgroup(j);
                appendSgroup(sb, child, atomHash, indent + 1);
            }
            endTag(sb, "molecule", indent);
        }
    }

    private void appendDisplayInfo(StringBuffer sb, Sgroup sg, int indent) {
        // Writes the two bracket coordinate arrays in reverse order, index 1 first, so the
        // coordinate source must supply at least two arrays.
        double[][] coords = getBracketCoordsfromChildren(sg);
        for (int i = 1; i >= 0 ; i--) {
            appendBracket(sb, coords[i], indent);
        }
    }

    /**
     * Writes the first six numbers of the bracket as one space-separated coordinates attribute;
     * the array must hold at least six values.
     */
    private void appendBracket(StringBuffer sb, double[] b, int indent) {
        beginTag(sb, "bracket", indent);
        writeAttr(sb, "coordinates", b[0] + " " + b[1] + " " + b[2] + " "
                + b[3] + " " + b[4] + " " + b[5]);
        sb.append(" />\n");
    }

    /**
     * Writes the extra attributes of the indexed atom.
     */
    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb, int indent,
                                       Sgroup psg, int i, HashMap atomHash)
    {
        // Per-atom form of the extra attributes; extendAtomArrayAttributes writes the same data as
        // parallel arrays.
        MolAtom a = molg.getAtom(i);
        int valence = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueId = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int mrvAtomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        int mrvStereoGroup = a.getStereoGroupType();
        boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();

        // The hydrogen count written is the non-query implicit count plus the explicit count, e.g.
        // 2 implicit and 1 explicit give hydrogenCount 3.
        if (isImplicitHcountImportant(a)) {
            int h = a.getNonQueryImplicitHcount() + a.getExplicitHcount();
            writeAttr(sb, "hydrogenCount", String.valueOf(h));
        }
        if (valence != -1) {
            writeAttr(sb, "mrvValence", String.valueOf(valence), indent);
        }
        // Residue data is written when type, sequence or atom id is set; a type without a symbol
        // becomes "UNK" plus its number, e.g. UNK42, and the residue id gets the prefix r.
        if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
            String sym = MolAtom.residueSymbolOf(residueType);
            if (sym == null) {
                sym = "UNK" + residueType;
            }
            writeAttr(sb, "residueType", sym, indent);
            writeAttr(sb, "residueId", "r" + residueId, indent);

            if (residueAtomId != 0) {
                // The residue atom name comes from ResidueInfo when known; otherwise the numeric
                // id is written.
                String v = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (v == null) {
                    v = String.valueOf(residueAtomId);
                }
                writeAttr(sb, "residueAtomName", v, indent);
            }
        }
        // Sgroup references are resolved against the parent molecule of the sgroup being written,
        // or against the graph itself when it is a Molecule; otherwise no sgroupRef is possible.
        Molecule mol = ( (psg != null) ? (psg.getParentMolecule())
                         : ( (molg instanceof Molecule) ? (Molecule)molg : null ) );
        Sgroup sg = (mol != null) ? mol.findSgroupOf(a) : null;
        // An atom inside the sgroup currently being written does not refer back to it.
        if ((sg != null) && (sg != psg)) {
            writeAttr(sb, "sgroupRef", getAtomSgroupRef(sg, mol), indent);
        }
        if (mrvAtomMap != 0) {
            writeAttr(sb, "mrvMap", String.valueOf(mrvAtomMap), indent);
        }
        if (reactionStereo != 0) {
            writeAttr(sb, "reactionStereo", getAtomRxnStereo(reactionStereo),
                      indent);
        }
        if (mrvStereoGroup != 0) {
            writeAttr(sb, "mrvStereoGroup", getAtomStereoGroup(a), indent);
        }
        if (mrvSpecIsoSym) {
            writeAttr(sb, "mrvSpecIsotopeSymbolPreferred", "1", indent);
        }
        if (a.getRadical() != 0) {
            writeAttr(sb, "radical", getAtomRadical(a), indent);
        }
        // R-group atoms carry rgroupRef; isQuery excludes them, so they never also get
        // mrvQueryProps.
        if (a.getAtno() == MolAtom.RGROUP) {
            writeAttr(sb, "rgroupRef", getAtomRgroupRef(a), indent);
        }
        if (a.getAttach() != 0) {
            writeAttr(sb, "attachmentPoint", getAtomAttachmentPoint(a), indent);
        }
        if (isQuery(a)) {
            writeAttr(sb, "mrvQueryProps", getAtomQueryProps(a), indent);
        }
        // Pseudo atoms keep their name in the alias string, so they get mrvPseudo instead of
        // mrvAlias and no extra label; single values are escaped without whitespace escaping.
        if (a.getAtno() != MolAtom.PSEUDO && a.getAliasstr() != null) {
            writeEscapedAttr(sb, "mrvAlias", getAtomAlias(a, false), indent);
        }

        if (a.getAtno() != MolAtom.PSEUDO && a.getExtraLabel() != null) {
            writeEscapedAttr(sb, "mrvExtraLabel", getAtomExtraLabel(a, false), indent);
        }
        if (a.getAtno() == MolAtom.PSEUDO) {
            writeEscapedAttr(sb, "mrvPseudo", getPseudoAtomName(a, false), indent);
        }
        if (a.getSetSeq() != 0) {
            writeEscapedAttr(sb, "mrvSetSeq", String.valueOf(a.getSetSeq()), indent);
        }

        // Link node data is written only when the minimum or maximum repetition differs from 1,
        // together with the outer atom references.
        if ((a.getMinRepetitions() != 1) || (a.getMaxRepetitions() != 1)) {
            writeAttr(sb, "mrvLinkNodeRep", getRepetitions(a), indent);
            writeAttr(sb, "mrvLinkNodeOut", getLinkNodeOutAtoms(a, atomHash), indent);

        }
    }

    /**
     * Writes the extra array attributes for the atoms of the given cml <code>atomArray</code>.
     * The indexing should be similar to the indexing in the <code>atomArray</code>.
     */
    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb,
            int indent, Sgroup psg, HashMap atomHash)
    {
        // Each flag records whether at least one atom needs the matching array attribute; that
        // attribute is then written for all atoms, with a placeholder for atoms lacking the value,
        // so token j always belongs to atom j of the atomArray.
        boolean hasValenceProp = false;
        boolean hasResidue = false;
        boolean hasMap = false;
        boolean hasRxnStereo = false;
        boolean hasStereoGroup = false;
        boolean hasSpecIsoSym = false;
        boolean hasRadical = false;
        boolean hasRgroupRef = false;
        boolean hasAttach = false;
        boolean hasQuery = false;
        boolean hasAlias = false;
        boolean hasExtraLabel = false;
        boolean hasPseudo = false;
        boolean hasSetSeq = false;
        boolean hasRepetitions = false;
        boolean hasExtraLabelSetSeq = false;
        
        int na = molg.getAtomCount();
        for (int i = 0; i < na; ++i) {
            MolAtom a = molg.getAtom(i);
            int atno = a.getAtno();
            boolean pseudo = atno == MolAtom.PSEUDO;
            // An atom counts as having a valence property when the value is 0 or more; in the
            // array negative values are written as '-'.
            hasValenceProp |=  (a.getValenceProp() >= 0);
            hasResidue |= (a.getResidueType() != 0 || a.getResidueSeq() != 0);
            hasMap |= (a.getAtomMap() != 0);
            hasRxnStereo |= a.getReactionStereo() != 0;
            hasStereoGroup |= (a.getStereoGroupType() != 0);
            hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
            hasRadical |= (a.getRadical() != 0);
            hasRgroupRef |= (atno == MolAtom.RGROUP);
            hasAttach |= (a.getAttach() != 0);
            hasQuery |= isQuery(a);
            hasAlias |= (!pseudo && a.getAliasstr() != null);
            hasExtraLabel |= (!pseudo && a.getExtraLabel() != null);
            hasPseudo |= pseudo;
            hasSetSeq |= (a.getSetSeq() != 0);
            hasExtraLabelSetSeq |= (a.getExtraLabelSetSeq() != 0);
            hasRepetitions |= ((a.getMinRepetitions() != 1)
                                   || (a.getMaxRepetitions() != 1));
        }
        // Inside an sgroup graph refs are needed when that sgroup has children; for a standalone
        // molecule, when any atom belongs to an sgroup. Otherwise no sgroupRef array is written.
        boolean hasSgroupRef = (psg != null) && (psg.getChildSgroupCount() != 0);
        if ((psg == null) && (molg instanceof Molecule)) {
            Molecule m = (Molecule)molg;
            for (int i = 0; i < na; ++i) {
                MolAtom a = m.getAtom(i);
                hasSgroupRef |= (m.findSgroupOf(a) != null);
            }
        }
        if (hasValenceProp) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvValence=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                int v = a.getValenceProp();
                if (j > 0) {
                    sb.append(' ');
                }
                if (v < 0) {
                    sb.append('-');
                } else {
                    sb.append(v);
                }
            }
            sb.append('"');
        }
        // Residue data yields three parallel arrays: residueType (symbol, or UNK plus number),
        // residueId (r plus sequence) and residueAtomName (name, number, or 0 when unset).
        if (hasResidue) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("residueType=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                int residueType = a.getResidueType();
                String sym = Molecule.residueSymbolOf(residueType);
                if (sym == null) {
                    sym = "UNK" + residueType;
                }
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(sym);
            }
            sb.append("\"\n");
            appendIndentSpaces(sb, indent);
            sb.append("residueId=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueSeq();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append('r');
                sb.append(r);
            }
            sb.append("\"\n");
            appendIndentSpaces(sb, indent);
            sb.append("residueAtomName=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueAtomId();
                if (j > 0) {
                    sb.append(' ');
                }
                if (r != 0) {
                    int t = a.getResidueType();
                    String v = ResidueInfo.getAtomName(t, r);
                    if (v == null) {
                        v = String.valueOf(r);
                    }
                    sb.append(v);
                } else {
                    sb.append('0');
                }
            }
            sb.append('"');
        }
        // Atom maps are written as plain numbers, 0 for unmapped atoms.
        if (hasMap) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvMap=\"");
            for (int j = 0; j < na; ++j) {
                int map = molg.getAtom(j).getAtomMap();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            sb.append('"');
        }
        if (hasRxnStereo) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("reactionStereo=\"");
            for (int j = 0; j < na; ++j) {
                int r = molg.getAtom(j).getReactionStereo();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(r));
            }
            sb.append('"');
        }
        if (hasStereoGroup) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvStereoGroup=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasSpecIsoSym) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSpecIsotopeSymbolPreferred=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasRadical) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("radical=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRadical(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasRgroupRef) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("rgroupRef=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRgroupRef(molg.getAtom(j)));
            }
            sb.append('"');
        }
        // For a standalone molecule, atoms outside any sgroup get 0; inside an sgroup graph, atoms
        // of that same sgroup also get 0, the same rule writeAtomExtensions applies per atom.
        if (hasSgroupRef) {
            Molecule m = (psg != null) ? psg.getParentMolecule() : (Molecule)molg;
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("sgroupRef=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                if (psg == null) {
                    sb.append(getAtomSgroupRef(m.findSgroupOf(a), m));
                } else {
                    Sgroup sg = psg.getParentMolecule().findSgroupOf(a);
                    if (sg != null && sg != psg) {
                        sb.append(getAtomSgroupRef(sg, m));
                    } else {
                        sb.append('0');
                    }
                }
            }
            sb.append('"');
        }
        if (hasAttach) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("attachmentPoint=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
            }
            sb.append('"');
        }
        if (hasQuery) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvQueryProps=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomQueryProps(molg.getAtom(j)));
            }
            sb.append('"');
        }
        // Aliases, extra labels and pseudo names are escaped with whitespace escaping on, since
        // spaces already separate the tokens of these array attributes.
        if (hasAlias) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvAlias=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomAlias(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasExtraLabel) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvExtraLabel=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomExtraLabel(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasExtraLabelSetSeq) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSetExtraLabelSeq=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getExtraLabelSetSeq());
            }
            sb.append('"');
        }
        // Non-pseudo atoms appear as 0 in mrvPseudo.
        if (hasPseudo) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvPseudo=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getPseudoAtomName(molg.getAtom(j), true));
            }
            sb.append('"');
        }
        if (hasSetSeq) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvSetSeq=\"");
            for (int j = 0; j < na; ++j) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getSetSeq());
            }
            sb.append('"');
        }
        // Repetitions and outer atoms are written as a pair of arrays whenever any atom is a link
        // node; an atom with min and max of 1 gives "1" for repetitions.
        if (hasRepetitions) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvLinkNodeRep=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getRepetitions(a));
            }
            sb.append('"');

            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("mrvLinkNodeOut=\"");
            for (int j = 0; j < na; ++j) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getLinkNodeOutAtoms(a, atomHash));
            }
            sb.append('"');
        }
    }
    
    /**
     * Builds the list of up to two outer atoms of a link node from ligand positions, skipping a
     * position of -1 or one not below the bond count. Found atoms are comma-joined by their
     * getAtomId ids; when none is found the result is "-".
     */
    private static String getLinkNodeOutAtoms(MolAtom a, HashMap atomHash) {
        StringBuffer sb = new StringBuffer();
        int written = 0;
        // a link node has at most two outer atoms
        for (int i = 0; i < 2; i++) {
            int outerIdx = a.getLinkNodeOuterAtom(i);
            if (outerIdx != -1 && outerIdx < a.getBondCount()) {
                MolAtom outer = (MolAtom)a.getLigand(outerIdx);
                String ref = getAtomId(outer, atomHash);
                if (written > 0) {
                    sb.append(",");
                }
                sb.append(ref);
                written++;
            }
        }
        if (written == 0) {
            sb.append("-");
        }
        return sb.toString();
    }

    /**
     * Reaction stereo 1 is written as Inv, 2 as Ret, and any other value as 0.
     */
    private static String getAtomRxnStereo(int r) {
        if (r == 1) {
            return "Inv";
        } else if (r == 2) {
            return "Ret";
        }
        return "0";
    }

    /**
     * Stereo group type 1 maps to abs, 3 to and plus the group number, 2 to or plus the number,
     * e.g. type 2 with number 4 gives or4; other types give 0.
     */
    private static String getAtomStereoGroup(MolAtom a) {
        int g = a.getStereoGroupType();
        if (g == 1) {
            return "abs";
        } else if (g == 3) {
            return "and" + a.getStereoGroupNumber();
        } else if (g == 2) {
            return "or" + a.getStereoGroupNumber();
        } else {
            return "0";
        }
    }

    /**
     * Gives 1 or 0, the token form used in the array attribute.
     */
    private static String getSpecIsotopeSymbolPreferred(MolAtom a) {
        return a.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }

    /**
     * Radical codes 1, 2, 6, 10, 3, 7 and 11 map to named values; any other code, including 0, is
     * written as its number.
     */
    private static String getAtomRadical(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        } else if (r == 2) {
            return "divalent";
        } else if (r == 6) {
            return "divalent1";
        } else if (r == 10) {
            return "divalent3";
        } else if (r == 3) {
            return "trivalent";
        } else if (r == 7) {
            return "trivalent2";
        } else if (r == 11) {
            return "trivalent4";
        } else {
            return String.valueOf(r);
        }
    }

    /**
     * Atoms that are not R-group atoms give 0, the array placeholder.
     */
    private static String getAtomRgroupRef(MolAtom a) {
        if (a.getAtno() == MolAtom.RGROUP) {
            return String.valueOf(a.getRgroup());
        }
        return "0";
    }

    /**
     * Sgroup index k is written 1-based as sg(k+1), the same id appendSgroup gives that sgroup; a
     * null sgroup gives 0.
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
        if (sg != null) {
            int k = m.indexOf(sg);
            return "sg" + (k + 1);
        }

        return "0";
    }

    /**
     * Attachment value 3 is written as both; other values as their number.
     */
    private static String getAtomAttachmentPoint(MolAtom a) {
        int r = a.getAttach();
        if (r == 3) {
            return "both";
        }
        return String.valueOf(r);
    }

    /**
     * R-group atoms are not treated as query atoms here, even when isQuery on the atom reports
     * true.
     */
    private static boolean isQuery(MolAtom a) {
        return a.isQuery() && (a.getAtno() != MolAtom.RGROUP);
    }

    /**
     * Builds text of the form [kind:]props[;str:query], or 0 when nothing applies. Example: a list
     * atom whose entries have symbols C and N and an H query value of 1 gives "L,C,N:H1"; a
     * negated list writes '!' before each symbol, and a ring-bond value of -2 adds ";rb*".
     */
    private static String getAtomQueryProps(MolAtom a) {
        if (isQuery(a)) {
            StringBuffer sb = new StringBuffer();
            boolean found = false;

            int z = a.getAtno();
            // List atoms start with L and close the list with ':', while HETERO and ANY atoms
            // write Q: and A:.
            if (z == MolAtom.LIST || z == MolAtom.NOTLIST) {
                // atom list (110) or negated atom list (238)
                sb.append("L");
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; ++i) {
                        sb.append((z == MolAtom.LIST) ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
                found = true;
            } else if (z == MolAtom.HETERO) {
                sb.append("Q:");
                found = true;
            } else if (z == MolAtom.ANY) {
                sb.append("A:");
                found = true;
            }

            // Each one-character key of this string is looked up in turn and, when set, written as
            // key plus value, with an s value of -2 written as s*; ';' separates properties but
            // never follows the kind prefix.
            String props = "HXvRrasuhD";
            boolean foundprop = false;
            for (int k = 0; k < props.length(); ++k) {
                String key = props.substring(k, k + 1);
                Integer q = (Integer)a.getQProp(key);
                if (q != null) {
                    if (foundprop) {
                        sb.append(';');
                    }
                    int i = q.intValue();
                    sb.append(key);
                    if (key.equals("s") && i == -2) {
                        sb.append('*');
                    } else {
                        sb.append(i);
                    }
                    foundprop = true;
                    found = true;
                }
            }
            // The two-character rb key is handled after the single-character keys, with -2 written
            // as rb*.
            Integer q = (Integer)a.getQProp("rb");
            if (q != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("rb");
                int i = q.intValue();
                if (i == -2) {
                    sb.append('*');
                } else {
                    sb.append(i);
                }
                foundprop = true;
                found = true;
            }
            // The query string comes last with the str: prefix, preceded by ';' only when a
            // property was written.
            String querystr = a.getQuerystr();
            if (querystr != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(querystr);
                found = true;
            }
            if (found) {
                return sb.toString();
            }
        }

        return "0";
    }

    private static String getAtomAlias(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getAliasstr(), escapews);
    }

    private static String getAtomExtraLabel(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getExtraLabel(), escapews);
    }

    /**
     * In array attributes "0" stands for a missing value and "." for an empty one, so real values
     * equal to "0" or "." are replaced by the character references &#48; and &#46; to stay
     * distinct. Example: a null alias gives 0, an empty alias gives ., and an alias "." gives
     * &#46;.
     */
    private static String getEscapedProperty(String s, boolean escapews) {
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "&#48;";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "&#46;";
        }

        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }

    /**
     * Same encoding as getEscapedProperty, applied to the alias string of pseudo atoms; any
     * non-pseudo atom gives 0.
     */
    private static String getPseudoAtomName(MolAtom a, boolean escapews) {
        String s = (a.getAtno() == MolAtom.PSEUDO) ? a.getAliasstr() : null;
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "&#48;";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "&#46;";
        }

        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }

    /**
     * The minimum is included only when it is not 1: min 1, max 3 gives "3", while min 2, max 4
     * gives "2-4".
     */
    private static String getRepetitions(MolAtom a) {
        StringBuffer sb = new StringBuffer();
        int min = a.getMinRepetitions();
        if (min != 1) {
            sb.append(min);
            sb.append('-');
        }
        sb.append(a.getMaxRepetitions());
        return sb.toString();
    }

    /**
     * Writes <code>queryType</code> to the opening tag of the bond.
     * If the given bond is a querybond then writes the
     * query properties of the bond.
     */
    protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b,
                                       String sq) {
        // queryType is always written; QueryBond instances also get mrvQueryProps, which is 0 when
        // the bond has no query string.
        writeAttr(sb, "queryType", sq, indent);
        if (b instanceof QueryBond) {
            writeAttr(sb, "mrvQueryProps", getBondQueryProps(b), indent);
        }
    }

    private static String getBondQueryProps(MolBond b) {
        String querystr = b.getQuerystr();
        if (querystr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        }

        return "0";
    }

    /**
     * Writes the topology, the bond set sequence,
     * and the reacting center attribute of the bond.
     */
    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
        // The flags word packs several fields: bits 9-10 (mask 0x600) give topology, 512 meaning
        // ring and any other non-zero value chain, and bits 11-16 give the set sequence. Example:
        // flags 0x2A00 gives topology 0x200 = 512, ring, and set sequence (0x2A00 >>> 11) & 0x3f =
        // 5.
        int flags = b.getFlags();
        int topo = flags & 0x600;
        if (topo != 0) {
            writeAttr(sb, "topology", (topo == 512) ? "ring" : "chain");
        }
        int setseq = flags >>> 11
            & 0x3f;
        if (setseq != 0) {
            writeAttr(sb, "mrvSetSeq", String.valueOf(setseq));
        }
        // reacting center bits of the bond flags
        int rcFlags = flags & 0x1e000000;
        // Only the listed reacting-center bit patterns map to values; any other non-zero pattern
        // under the mask is still written, as 0. Example: 0x6000000 gives mrvReactingCenter 8.
        if (rcFlags != 0) {
            String rcValue = "0";
            switch (rcFlags) {
                case 0x2000000 :
                    rcValue = "1";
                    break;
                case 0x4000000 :
                    rcValue = "4";
                    break;
                case 0x6000000 :
                    rcValue = "8";
                    break;
                case 0x8000000 :
                    rcValue = "12";
                    break;
                case 0xa000000 :
                    rcValue = "-1";
                    break;
                case 0xc000000 :
                    rcValue = "2";
                    break;
            }
            writeAttr(sb, "mrvReactingCenter", rcValue);
        }
    }

    /**
     * Gives the order of a component in the molecule list.
     * For single and enumerated molecules the order of the component is 0.
     * For RxnMolecules the order depends on the order of the components as
     * assigned in REACTION_LIST_IDS.
     * For a molecule in an rgroup consider the position of the rgroup
     * and its table.
     * @param main the (enumerated) molecule or rxn molecule the component belongs to.
     * @param m the component molecule.
     * @return the order of m in main.
     */
    protected static int getMoleculeId(MoleculeGraph main, MoleculeGraph m) {
        // Positions are 0-based. A reaction counts components kind by kind in REACTION_LIST_IDS
        // order, so if the first kind has 2 components, the first component of the second kind is
        // 2. An R-group molecule puts its root first, as one slot or all its reaction components,
        // then the R-group members in group and member order. Any other graph gives 0 only when it
        // is m itself; -1 means not found.
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)main;
            for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                for (int j = 0; j < n; ++j) {
                    Molecule mj = rxn.getComponent(f, j);
                    if (mj == m) {
                        return count;
                    }
                    ++count;
                }
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)main;
            Molecule root = rgmol.getRoot();
            if (root == m) {
                return count;
            }
            if (root instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)root;
                // A reaction root is searched by the reaction rule; when m is not there, all of
                // its component slots are skipped.
                int i = getMoleculeId(root, m);
                if (i >= 0) {
                    return i;
                }
                count += countMolecules(rxn);
            } else {
                ++count;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); ++j) {
                    Molecule rg = rgmol.getRgroupMember(i, j);
                    if (rg == m) {
                        return count;
                    }
                    ++count;
                }
            }
        } else if (main == m) {
            return 0;
        }
        return -1;
    }

    /**
     * Counts the molecules of an enumerated molecule.
     * @return number of molecules.
     */
    protected static int countMolecules(MoleculeGraph main) {
        // Counts slots the way getMoleculeId numbers them, so adding this count skips exactly the
        // positions a structure uses; e.g. an R-group molecule with a plain root and groups of 2
        // and 1 members counts 1 + 2 + 1 = 4.
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)main;
            for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                int f = REACTION_LIST_IDS[i];
                count += rxn.getComponentCount(f);
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)main;
            Molecule root = rgmol.getRoot();
            // A plain root takes a single slot, as in getMoleculeId.
            if (root instanceof RxnMolecule) {
                count += countMolecules(root);
            } else {
                ++count;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
                count += rgmol.getRgroupMemberCount(i);
            }
        } else {
            // A plain molecule takes a single slot, as in getMoleculeId.
            count = 1;
        }
        return count;
    }

    /**
     * Returns NULL in mrv.
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        return null;
    }

    /**
     * Returns "molID".
     */
    protected String getMolIDString() {
        return "molID";
    }

    /**
     * Closes the current mrv document.
     * Based on the addMarvinClosingTag generates a string containing
     * the closing mrv Marvin tag. Then appends the result of the
     * super.close() method.
     */
    public Object close() throws MolExportException
    {
        // When flagged, the closing root element comes before the base class output; null is
        // returned only when both parts are empty.
        StringBuffer sb = new StringBuffer();
        if (addMarvinClosingTag) {
            sb.append("</Marvin>\n");
        }
        String s = (String)super.close();
        if (s != null) {
            sb.append(s);
        }
        return sb.length() != 0 ? sb.toString() : null;
    }

    /**
     * Appends the atom id and preceding space.
     * @param j in case of j=0 does not write out the space only the id.
     */
    private void appendAtom(StringBuffer sb, MolAtom a, Molecule pmol, int j)
        throws MolExportException
    {
        // Ids are 1-based indexes in the parent molecule, so atom index 0 is a1; the space is
        // skipped only when j is 0, so j must be the position within the list being written.
        int k = pmol.indexOf(a);
        if (k < 0) {
            throw new MolExportException("invalid Sgroup atom");
        }
        String id = "a" + (k + 1);
        if (j > 0) {
            sb.append(' ');
        }
        sb.append(id);
    }

    /**
     * Appends the atomRefs attribute with the Sgroup atom ids to the given StringBuffer.
     * Puts a space between the atom ids.
     * @param pmol the parent molecule
     */
    private void appendAtomRefs(StringBuffer sb, Sgroup sg, Molecule pmol)
        throws MolExportException
    {
         // Writes atomRefs with every sgroup atom, as used for data sgroups; an atom missing from
         // pmol aborts with the exception from appendAtom.
         sb.append("atomRefs=\"");
         for (int j = 0; j < sg.getAtomCount(); j++) {
             MolAtom a = sg.getAtom(j);
             appendAtom(sb, a, pmol, j);
         }
         sb.append("\"");
    }


}
