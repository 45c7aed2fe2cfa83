/*
 * Parses reaction files, R-group files and extended connection-table blocks into Molecule,
 * RxnMolecule and RgMolecule objects, and checks whether reaction components need a new layout.
 * Every reader works on a MolImport whose molInputStream, currentLine and currentColumn form one
 * shared cursor, so the calls must follow the order of the records in the file. For the extended
 * format, readLineV3 drops the seven-character prefix of each physical line and joins continued
 * lines. The word readers atoiV3, atofV3, readWordV3 and readTypeV3 then move currentColumn along
 * that joined line. readCtabV3 reads the COUNTS line and hands each block to the atom, bond,
 * S-group, link-node, 3D and collection readers; readRxnV3 and readRgroupBlockV3 call it once per
 * component or R-group member.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * All members are static helpers. Each one takes the MolImport whose reading position it advances,
 * and the shown code never creates an instance of this class.
 */
class MolImportX implements StereoConstants {
    
    /**
     * Does nothing when getReaction returns null. For a reaction whose reactants and products are
     * out of sequence or overlap, it asks mol itself to arrange its components again.
     */
    static void reCalcRxn(Molecule mol)
    {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null && unarrangedComponents(rxmol))
            mol.arrangeComponents();
    }
    
    
    /**
     * Walks the reactants and then the products, comparing each bounding box with the one before
     * it; agents are not checked. It returns true as soon as a step between centers points
     * backwards against the previous step, or two neighbouring boxes overlap. Example with centers
     * at x = 0, 5, 3: the first step (5,0,0) is stored, the second step (-2,0,0) gives a dot
     * product of -10, so the result is true.
     */
    private static boolean unarrangedComponents(RxnMolecule rxmol)
    {
        // Holds the previous center-to-center step. It starts at zero, so the first comparison
        // gives a dot product of 0 and cannot trigger the backwards test.
        double ax = 0, ay = 0, az = 0;
        DPoint3 b1 = new DPoint3(), c1 = new DPoint3(), b2 = new DPoint3(), c2 = new DPoint3();
        int rcount = rxmol.getReactantCount(), pcount = rxmol.getProductCount();
        int count = rcount + pcount;
        // With no reactants and no products there is nothing to arrange.
        if (count == 0) return false;
        
        // Uses the first reactant as the reference, or the first product when there are no
        // reactants.
        Molecule m = rcount > 0 ? rxmol.getReactant(0) : rxmol.getProduct(0);
        // overlapping treats the b points as box extents and the c points as box centers.
        m.calcOutRect(b1);
        m.calcOutRectCenter(c1);
        for (int i = 1; i < count; i++) {
            // Maps the running index onto reactants first, then products. For example, with rcount
            // = 2 and pcount = 1, i = 1 gives reactant 1 and i = 2 gives product 0.
            m = i < rcount ? rxmol.getReactant(i) : rxmol.getProduct(i - rcount);
            m.calcOutRect(b2);
            m.calcOutRectCenter(c2);
            // The -0.0001 tolerance keeps rounding noise on a straight row from counting as a
            // reversal.
            if ((c2.x - c1.x) * ax + (c2.y - c1.y) * ay + (c2.z - c1.z) * az <= -.0001D) return true;
            if (overlapping(b1, c1, b2, c2)) return true;
            ax = c2.x - c1.x;
            ay = c2.y - c1.y;
            az = c2.z - c1.z;
            // The pair just checked becomes the previous one for the next step.
            b1.set(b2);
            c1.set(c2);
        }
        return false;
    }
    
    
    
    /**
     * Counts two boxes as overlapping only when, on every axis, their centers are at most 0.4
     * times the sum of their extents apart. Example: x extents 2 and 2 allow up to 1.6, so centers
     * 1 apart overlap and centers 3 apart do not. The extra 0.0001 on z lets flat structures, with
     * zero z extent and equal z, pass the z test.
     */
    private static boolean overlapping(DPoint3 b1, DPoint3 c1, DPoint3 b2, DPoint3 c2)
    {
        return Math.abs(c2.x - c1.x) <= .4D * (b2.x + b1.x) &&
               Math.abs(c2.y - c1.y) <= .4D * (b2.y + b1.y) &&
               Math.abs(c2.z - c1.z) <= .4D * (b2.z + b1.z) + .0001D;
    }
    
    
    /**
     * Reads a V2000 Rxnfile into a RxnMolecule, or into the root of an RgMolecule. It returns -1
     * when the first three lines are missing or do not start with $RXN. Otherwise it returns the
     * OR of the format flags reported for each component, and bit 1 of that value selects the
     * csrxn format name.
     */
    static int readRxnV2(MolImport importer, Molecule molecule) throws IOException
    {
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (molecule instanceof RxnMolecule) {
            rxmol = (RxnMolecule) molecule;
            rxmol.setInputFormat("rxn");
        } else if (molecule instanceof RgMolecule) {
            // An RgMolecule is cleared first. Its root is reused when it is already a reaction;
            // otherwise a fresh RxnMolecule is built and installed as root at the end.
            rgmol = (RgMolecule) molecule;
            rgmol.clearForImport("rxn");
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) rxmol = (RxnMolecule) m;
            else rxmol = new RxnMolecule();
            rxmol.setInputFormat("rxn");
        }
        // Any Molecule that is neither a RxnMolecule nor an RgMolecule is rejected here.
        if (rxmol == null) throw new IOException("Cannot read Rxnfile, argument is not a RxnMolecule");
        
        MolInputStream mis = importer.molInputStream;
        String l;
        // These three lines are read straight from the stream. Only the first is checked, and the
        // two after the $RXN marker are not used.
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            if ((l = mis.readLine()) == null) return -1;
            lines[i] = l;
        }
        if (!lines[0].startsWith("$RXN")) return -1;
        // The fourth line becomes the comment of the reaction, and also of the RgMolecule wrapper
        // when there is one.
        importer.readLine();
        l = importer.currentLine;
        rxmol.setComment(l);
        if (rgmol != null) rgmol.setComment(l);
        importer.readLine();
        importer.currentColumn = 0;
        // The counts line holds 3-character fields for reactants, products and agents. A negative
        // agent count, as atoiV2 may give for an absent field, is treated as zero.
        int nr = importer.atoiV2(3), np = importer.atoiV2(3), na = importer.atoiV2(3);
        if (na < 0) na = 0;
        // Components are numbered in file order. With nr = 2, np = 1 and na = 1, indices 0 and 1
        // go to role 0, index 2 to role 1 and index 3 to role 2 in addComponent.
        int m = nr + np, n = m + na, format = 0;
        
        // A second MolImport reads each component from the same stream, while the outer importer
        // only keeps track of the $MOL separators.
        MolImport mi = new MolImport();
        mi.initMolImport0(mis, "b1.54");
        Object[] hinfo;
        for (int i = 0; i < n; i++) {
            l = importer.currentLine;
            // The component reader may already have stopped on the next $MOL line. In that case no
            // new line is read; otherwise the next stream line must be $MOL.
            if (l == null || !l.startsWith("$MOL")) {
                if ((l = mis.readLine()) == null) throw new IOException("Unexpected end of Rxnfile before " +
                    (i < nr ? "reactant " + (i + 1) : "product " + (i - nr + 1)));
                if (!l.startsWith("$MOL")) throw new IOException("Unexpected line in Rxnfile ($MOL expected)");
            }
            // The header is read by the outer importer, and its result is passed to readCtab for
            // the component.
            if ((hinfo = importer.readHeader()) == null) throw new IOException("Unexpected end of Rxnfile");
            
            Molecule mol = new Molecule();
            try {
                // Re-initialized before every component, on the same stream and with the same
                // arguments.
                mi.initMolImport0(mis, "b1.54");
                int fmt = mi.readCtab(mol, hinfo, null, null, null);
                // Copies the inner reader's last line back, so the $MOL check at the top of the
                // next pass sees where that reader stopped.
                importer.currentLine = mi.currentLine;
                importer.currentColumn = 0;
                if (fmt < 0) throw new IOException("Reactant or product in bad format");
                
                format |= fmt;
                // The flags accumulate, so each component gets FORMATS indexed by its own flags
                // ORed with those of all earlier components.
                mol.setInputFormat(MolImport.FORMATS[format]);
                rxmol.addComponent(mol, i < nr ? 0 : (i < m ? 1 : 2));
            } catch (NumberFormatException e) {
                throw new IOException("Cannot read Rxnfile, molecule is not in MDL mol format");
            }
        }
        if ((format & 1) != 0) {
            rxmol.setInputFormat("csrxn");
            if (rgmol != null) rgmol.setInputFormat("csrgf");
        }
        rxmol.valenceCheck();
        // The finished reaction replaces whatever root the RgMolecule had.
        if (rgmol != null) rgmol.setRoot(rxmol);

        importer.molfileVersion = 2;
        return format;
    }
    
    
    /**
     * Reads an extended (V3000) reaction file. It returns -1 when the first three lines are
     * missing or the first one does not start with "$RXN V3000"; otherwise it always returns 4.
     * Components come from readCtabV3. Trailing R-group blocks are accepted only when the target
     * is an RgMolecule.
     */
    static int readRxnV3(MolImport importer, Molecule molecule) throws IOException
    {
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (molecule instanceof RxnMolecule)
            rxmol = (RxnMolecule) molecule;
        else if (molecule instanceof RgMolecule) {
            rgmol = (RgMolecule) molecule;
            rgmol.clearForImport("rxn:V3");
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) rxmol = (RxnMolecule) m;
            else rxmol = new RxnMolecule();
        }
        if (rxmol == null) throw new IOException("Cannot read extended reaction file, argument is not a RxnMolecule");
        rxmol.setInputFormat("rxn:V3");
        
        MolInputStream mis = importer.molInputStream;
        String l;
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            if ((l = mis.readLine()) == null) return -1;
            lines[i] = l;
        }
        if (!lines[0].startsWith("$RXN V3000")) return -1;
        importer.readLine();
        l = importer.currentLine;
        rxmol.setComment(l);
        if (rgmol != null) rgmol.setComment(l);
        
        // readLineV3 has already removed the line prefix, so the text starts with the keyword
        // itself.
        l = readLineV3(importer);
        if (l == null || !l.startsWith("COUNTS "))
            throw new IOException("COUNTS line expected");
        // Column 7 is just past "COUNTS ".
        importer.currentColumn = 7;
        int[] nm = new int[3];
        // These are the reactant, product and agent counts. atoiV3 gives -1 when a field is
        // absent, which only the first two checks reject; a -1 agent count simply means no agents
        // are expected.
        nm[0] = atoiV3(importer);
        nm[1] = atoiV3(importer);
        nm[2] = atoiV3(importer);
        if (nm[0] < 0 || nm[1] < 0)
            throw new IOException("Numbers in COUNTS line are missing or negative");

        l = readLineV3(importer);
        int i, j;
        String[] blocks = {"REACTANT", "PRODUCT", "AGENT"};
        // Blocks must come in the fixed order REACTANT, PRODUCT, AGENT. A block may be absent only
        // when its count is zero or missing. A present block with count 0 just has its BEGIN and
        // END lines consumed.
        for (i = 0; i < blocks.length; i++) {
            if (l != null && l.startsWith("BEGIN " + blocks[i])) {
                for (j = 0; j < nm[i]; j++) {
                    l = readLineV3(importer);
                    if (!l.startsWith("BEGIN CTAB"))
                        throw new IOException("BEGIN CTAB expected");
                    Molecule g = new Molecule();
                    // readCtabV3 leaves currentLine on the END CTAB line, so the next readLineV3
                    // yields either the next BEGIN CTAB or the block's END line.
                    readCtabV3(importer, g);
                    g.setInputFormat("rxn:V3");
                    rxmol.addComponent(g, i == 0 ? 0 : (i == 1 ? 1 : 2));
                }
                l = readLineV3(importer);
                if (l == null || !l.startsWith("END " + blocks[i])) {
                    throw new IOException("END " + blocks[i] + " expected");
                }
                l = readLineV3(importer);
            } else if (nm[i] > 0) {
                throw new IOException(blocks[i] + " block expected");
            }
        }
        if (l == null) throw new IOException("Unexpected end of file");
        // Any number of R-group blocks may follow. readRgroupBlockV3 reads one line past its END
        // RGROUP, so currentLine already holds the next candidate.
        while (l != null && l.startsWith("BEGIN RGROUP ")) {
            if (rgmol == null)
                throw new IOException("Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
            readRgroupBlockV3(importer, rgmol);
            l = importer.currentLine;
        }
        importer.checkEnd();
        l = importer.currentLine;
        // A following line that starts another $RXN record is handed to putBackLine, so the next
        // read can start from it.
        if (l != null && l.startsWith("$RXN")) mis.putBackLine();
        rxmol.valenceCheck();
        if (rgmol != null) rgmol.setRoot(rxmol);

        importer.molfileVersion = 3;
        return 4;
    }
    
    
    /**
     * Reads a V2000 RGfile into an RgMolecule. It returns false when the first three lines are
     * missing or the first does not start with "$MDL ". It throws on any later break in the
     * layout: the $MOL and $HDR lines, a header, $END HDR and $CTAB, a root molecule or reaction,
     * $END CTAB, then $RGP blocks of $CTAB members. When trySDF is set and an $END MOL line
     * follows, SDF properties are read as well.
     */
    static boolean readRgfV2(MolImport importer, Molecule molecule, boolean trySDF) throws IOException
    {
        if (!(molecule instanceof RgMolecule)) throw new IOException("Cannot read RGfile, argument is not RgMolecule");

        RgMolecule mol = (RgMolecule) molecule;

        MolInputStream mis = importer.molInputStream;
        String l;
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            if ((l = mis.readLine()) == null) return false;
            lines[i] = l;
        }
        if (!lines[0].startsWith("$MDL ")) return false;
        if (!lines[1].equals("$MOL") || !lines[2].equals("$HDR")) throw new IOException("Not in MDL RGfile format");

        MolImport mi = new MolImport();
        mi.initMolImport0(mis, "b1.54");
        // The one header read here is passed to the root and to every R-group member.
        Object[] hinfo = mi.readHeader();
        for (int i = 0; i < 2; i++) {
            if ((lines[i] = mis.readLine()) == null) throw new IOException("Unexpected end of RGfile");
        }
        if (!lines[0].equals("$END HDR") || !lines[1].equals("$CTAB")) throw new IOException("Bad RGfile");

        Object[] rlogic = new Object[2];
        List rlogicFlags = new ArrayList();
        List rlogicRanges = new ArrayList();
        // Peeks at the next line and gives it back, so the reaction reader or readCtab still sees
        // it as their first line.
        l = mis.readLine();
        mis.putBackLine();

        int format;
        if (l.equals("$RXN")) {
            // For a reaction root, the R-logic lines that follow are collected here. For a plain
            // root, readCtab fills the same lists itself through the rlogic arguments.
            format = readRxnV2(mi, mol);
            while (true) {
                if ((l = mi.currentLine) == null)
                    throw new IOException("Unexpected end of RGfile after the root structure (a reaction)");
                if (!l.startsWith("M  LOG")) break;
                // r1 is passed as 0 because in this format readRlogicLine takes the group number
                // from the line itself.
                readRlogicLine(mi, 0, false, rlogic);
                rlogicFlags.add(rlogic[0]);
                rlogicRanges.add(rlogic[1]);
                l = mi.readLine();
            }
        } else {
            format = mi.readCtab(mol, hinfo, rlogic, rlogicFlags, rlogicRanges);
            if (format < 0) throw new IOException("Root structure in bad format");
        }
        mol.setInputFormat(((format & 1) != 0) ? "csrgf" : "rgf");
        if ((l = mi.currentLine) == null) throw new IOException("Unexpected end of RGfile after the root structure");
        if (!l.equals("$END CTAB")) throw new IOException("Bad RGfile");

        l = mis.readLine();
        while (l != null && l.equals("$RGP")) {
            if ((l = mis.readLine()) == null) throw new IOException("Unexpected end of RGfile");
            int rgid = 0;
            try {
                // The id line may carry blanks around the number.
                rgid = Integer.parseInt(l.trim());
            } catch (NumberFormatException ex) {
                throw new IOException("Rgroup id is not an integer");
            }
            l = mis.readLine();
            while (l != null && l.equals("$CTAB")) {
                Molecule rgroup = new Molecule();
                mi.initMolImport(mis, "b1.54");
                if (mi.readCtab(rgroup, hinfo, null, null, null) < 0)
                    throw new IOException("Rgroup in bad format");
                mol.addRgroup(rgid, rgroup);
                l = mi.currentLine;
                // Each member must be closed by $END CTAB before the next $CTAB, or before $END
                // RGP.
                if (l != null && !l.equals("$END CTAB")) throw new IOException("Bad RGfile");
                l = mis.readLine();
            }
            if (l == null) throw new IOException("Unexpected end of RGfile");
            if (!l.equals("$END RGP")) throw new IOException("Bad RGfile");
            l = mis.readLine();
        }
        // R-logic is applied only after every group has been added, because findRgroupIndex needs
        // the group to exist. Flags whose group number, kept in the low 15 bits, names no defined
        // group are skipped.
        for (int i = 0; i < rlogicFlags.size(); i++) {
            int f = ((Integer) rlogicFlags.get(i)).intValue();
            int j = mol.findRgroupIndex(f & 0x7fff);
            if (j >= 0) {
                String s = (String) rlogicRanges.get(i);
                try {
                    mol.setRlogic(j, f);
                    mol.setRlogicRange(j, s);
                } catch (IllegalArgumentException ex) { throw new IOException(ex.getMessage()); }
            }
        }
        mol.valenceCheck();
        // Without a closing $END MOL line, no SDF properties are looked for.
        if (l == null || !l.equals("$END MOL")) return true;
        // Moves the outer importer past $END MOL before property reading starts.
        importer.readLine();
        if (trySDF) importer.tryReadingSDFProps(mol, format);
        return true;
    }
    
    
    /**
     * Leaves currentLine on the line after the END CTAB line, whereas readCtabV3 alone stops on
     * END CTAB itself.
     */
    static void readCtab2V3(MolImport importer, Molecule mol) throws IOException
    {
        readCtabV3(importer, mol);
        readLineV3(importer); // consume the line following the CTAB block
    }
    
    
    /**
     * Expects to be called just after a BEGIN CTAB line, and leaves currentLine on the END CTAB
     * line. Atoms and bonds come first, in that order, because the bond reader needs the atom
     * index map. The other blocks may then come in any order. mol.endReuse(na) closes the reading
     * in both the normal and the early-exit path.
     */
    private static void readCtabV3(MolImport importer, Molecule mol) throws IOException
    {
        String line;
        line = readLineV3(importer);
        if (!line.startsWith("COUNTS ")) throw new IOException("COUNTS line missing from V30 CTAB");
        
        importer.currentColumn = 7;
        // There are five required counts: atoms, bonds, S-groups, 3D objects and the chiral flag.
        // Any missing or non-numeric field reads as -1 and fails the check.
        int na = atoiV3(importer), nb = atoiV3(importer), nsg = atoiV3(importer);
        int n3d = atoiV3(importer), chiralFlag = atoiV3(importer);
        if (na < 0 || nb < 0 || nsg < 0 || n3d < 0 || chiralFlag < 0)
            throw new IOException("Bad COUNTS: less than 5 nonnegative numbers specified");
        mol.setAbsStereo(chiralFlag != 0);
        atoiV3(importer); // sixth COUNTS field is ignored
        
        line = readLineV3(importer);
        // Reading stops early only when there are no atoms and no atom block. The line just read
        // is then left as currentLine.
        if (line.startsWith("BEGIN ATOM") || na != 0) ; // ok
        else {
            mol.endReuse(na);
            return;
        }
        
        // The returned array maps the file's 1-based atom numbers to atom positions, for use by
        // the bond reader.
        int[] atomIndex = readAtomBlockV3(importer, mol, na);
        
        line = readLineV3(importer);
        // The bond block is optional.
        if (line != null && line.startsWith("BEGIN BOND")) {
            readBondBlockV3(importer, mol, nb, atomIndex);
            line = readLineV3(importer);
        }
        
        while (line != null && !line.startsWith("END CTAB")) {
            if (line.startsWith("LINKNODE")) {
                // Skips the 8-character "LINKNODE" keyword, since readLineV3 left the column at 0.
                importer.currentColumn += 8;
                readLinkNodeV3(importer, mol);
            } else if (line.startsWith("BEGIN SGROUP")) {
                readSgroupBlockV3(importer, mol, nsg);
            } else if (line.startsWith("BEGIN OBJ3D")) {
                read3DBlockV3(importer, n3d);
            } else if (line.startsWith("BEGIN COLLECTION")) {
                readCollectionBlockV3(importer, mol);
            } else if (line.startsWith("BEGIN ")) {
                // An unknown block is skipped whole. For example, "BEGIN FOO" consumes lines up to
                // one starting with "END FOO".
                String what = line.substring(6).trim();
                while (line != null && !line.startsWith("END " + what)) {
                    line = readLineV3(importer);
                }
                if (line == null) throw new IOException("Premature end of file");
            } else throw new IOException("Unexpected line in CTAB");
            
            line = readLineV3(importer);
        }
        if (line == null) throw new IOException("Premature end of file");
        
        mol.endReuse(na);
    }
    
    
    /**
     * Keeps only the outermost S-groups of v and makes each of them a child of gi. It changes v in
     * place. A group strictly contained in another group of v is removed. Containment between
     * groups of equal or larger size throws, and that includes two groups with identical atom
     * sets. Example: A with 5 atoms containing B with 2, plus a disjoint C with 3, leaves A and C
     * as the children.
     */
    static void setSgroupParentSgroups(Sgroup gi, List v) throws IOException
    {
        for (int j = 0; j < v.size(); j++) {
            Sgroup gj = (Sgroup) v.get(j);
            int nj = gj.getAtomCount();
            // Iterates k downwards so that removing element k does not shift the entries still to
            // be visited.
            for (int k = v.size() - 1; k >= 0; k--)
                if (j != k) {
                    Sgroup gk = (Sgroup) v.get(k);
                    int nk = gk.getAtomCount();
                    if (gj.containsAllAtomsOf(gk)) {
                        if (nk < nj) {
                            v.remove(k);
                            // A removal below j shifts gj down one place, so j is decremented to
                            // keep pointing at it.
                            if (k < j) j--;
                        } else {
                            throw new IOException("a parent S-group does not have greater number of atoms than its child");
                        }
                    }
                }
        }
        
        for (int j = 0; j < v.size(); j++) {
            Sgroup gj = (Sgroup) v.get(j);
            gi.addChildSgroup(gj);
        }
    }
    
    
    
    /**
     * Filled lazily on the first correctMUL call that needs it, then reused.
     */
    static Class selectionMoleculeClass;

    /**
     * Acts only on a multiple S-group that has no repeating-unit atoms marked. It splits the
     * S-group's graph into fragments and keeps the first fragment of each set of mutually similar
     * ones. The atoms of the kept fragments become the repeating unit. Example: if F2 is similar
     * to F1 and F3 is not, the atoms of F1 and F3 are marked.
     */
    static void correctMUL(MultipleSgroup sg)
    {
        if (sg.getRepeatingUnitAtomCount() == 0) {
            SelectionMolecule smol = sg.getSgroupGraph();
            // findFrags is given the class to use for the fragment graphs, loaded by name once.
            CGraph[] frags = smol.findFrags(selectionMoleculeClass != null ? selectionMoleculeClass :
                (selectionMoleculeClass = loadClass("beldetia.struc.SelectionMolecule")));
            List unit = new ArrayList();
            unit.add(frags[0]);
            for (int i = 1; i < frags.length; i++) {
                int j = 0;
                for (; j < unit.size(); j++) {
                    CGraph g = (CGraph) unit.get(j);
                    if (g.isSimilarTo(frags[i])) break;
                }
                // The search ran through the whole list without a similar fragment, so this one
                // starts a new unit.
                if (j == unit.size()) unit.add(frags[i]);
            }
            for (int i = 0; i < unit.size(); i++) {
                CGraph g = (CGraph) unit.get(i);
                for (int j = 0; j < g.getNodeCount(); j++)
                    sg.setRepeatingUnitAtom((MolAtom) g.getNode(j), true);
            }
        }
    }
    
    
    /**
     * Parses one R-logic line into rlogic[0], a packed Integer of flags, and rlogic[1], a range
     * string; with a null rlogic it only sets the column. The extended form takes r1 from the
     * caller and reads r2 and restH from column 6. The V2000 form reads a 3-character field and
     * three 4-character fields r1, r2 and restH, with the range starting at column 24. The range
     * defaults to ">0".
     */
    static void readRlogicLine(MolImport importer, int r1, boolean v3, Object[] rlogic) throws IOException
    {
        importer.currentColumn = 6;
        if (rlogic != null) {
            int r2, restH;
            String range;
            if (v3) {
                r2 = atoiV3(importer);
                restH = atoiV3(importer);
                String currentLine = importer.currentLine;
                int currentColumn = importer.currentColumn;
                // The range starts one character after the restH field, and a line that ends there
                // gets the default.
                range = currentLine.length() < currentColumn + 1 ? ">0" : currentLine.substring(currentColumn + 1).trim();
            } else {
                importer.atoiV2(3);
                r1 = importer.atoiV2(4);
                r2 = importer.atoiV2(4);
                restH = importer.atoiV2(4);
                String currentLine = importer.currentLine;
                range = currentLine.length() <= 24 ? ">0" : currentLine.substring(24).trim();
            }
            // Surrounding double quotes are removed. A lone quote is rejected, and a value with
            // only an opening quote is kept as it is.
            if (range.startsWith("\"")) {
                if (range.length() == 1) throw new IOException("Invalid R-logic range " + range);
                else if (range.endsWith("\"")) range = range.substring(1, range.length() - 1);
            }
            // Packing: r1 goes in bits 0 to 14 and restH in bit 31. When r2 > 0, bit 15 is set and
            // r2 goes in bits 16 to 30. Example: r1 = 1, r2 = 2 and restH = 1 give 0x80028001.
            r1 &= 0x7fff;
            r2 &= 0x7fff;
            if (restH != 0) restH = 0x80000000;
            // An empty range, or a range consisting of two quotes, also falls back to ">0".
            if (range.length() == 0 || range.equals("\"\"")) range = ">0";
            int f = r1 | restH;
            if (r2 > 0) f |= 0x8000 | (r2 << 16);
            rlogic[0] = new Integer(f);
            rlogic[1] = range;
        }
    }
    
    
    /**
     * Reads na atom lines. Each line holds a file number, a type, x, y, z, an atom-map number and
     * then keyword=value options. The returned map holds, at file number minus one, the atom's
     * position, and -1 for unused numbers. Example: na = 2 with numbers 1 and 5 grows the map to
     * length 6, with [0] = 0, [4] = 1 and -1 elsewhere. At the end the dimension is set, and the
     * END ATOM line is required.
     */
    static int[] readAtomBlockV3(MolImport importer, Molecule mol, int na) throws IOException, NumberFormatException
    {
        int[] atomIndex = new int[na];
        Arrays.fill(atomIndex, -1);
        int index;
        boolean inOrigin;
        boolean allInOrigin = true;
        double x, y, z;
        MolAtom a;
        String word;
        int aamap;
        for (int i = 0; i < na; i++) {
            readLineV3(importer);
            index = atoiV3(importer);
            // Grows the map when a file number exceeds its length, keeping the entries filled so
            // far.
            if (index > atomIndex.length) {
                int[] tmp = new int[index + 1];
                Arrays.fill(tmp, -1);
                System.arraycopy(atomIndex, 0, tmp, 0, atomIndex.length);
                atomIndex = tmp;
            }
            atomIndex[index - 1] = i;
            a = mol.reuseAtom(0, i);
            readTypeV3(importer, a);
            x = atofV3(importer);
            y = atofV3(importer);
            z = atofV3(importer);
            a.setXYZ(x, y, z);
            // Charge starts at zero, so an atom without a CHG= option ends up uncharged.
            a.setCharge(0);
            // An atom counts as at the origin when x and y lie within 5e-5 of zero. Any z outside
            // that band makes the molecule 3D.
            inOrigin = x > -5e-5 && x < 5e-5 && y > -5e-5 && y < 5e-5;
            if (z < -5e-5 || z > 5e-5) {
                mol.setDim(3);
                inOrigin = false;
            }
            allInOrigin &= inOrigin;
            aamap = atoiV3(importer);
            a.setAtomMap(aamap);
            
            while ((word = readWordV3(importer)) != null) {
                if (word.startsWith("CHG=")) {
                    // A leading '+' is skipped: CHG=+2 parses "2" and CHG=-1 parses "-1".
                    String s1 = word.substring(word.charAt(4) == '+' ? 5 : 4);
                    a.setCharge(Integer.parseInt(s1));
                } else if (word.startsWith("RAD=")) {
                    String s1 = word.substring(4);
                    MolImport.setRadical(a, Integer.parseInt(s1));
                } else if (word.startsWith("MASS=")) {
                    int m = Integer.parseInt(word.substring(5));
                    a.setMassno(m);
                } else if (word.startsWith("VAL=")) {
                    int v = Integer.parseInt(word.substring(4));
                    // The file values -1 and 0 are swapped before storing, and other values are
                    // kept. For example, VAL=-1 stores 0 and VAL=3 stores 3.
                    switch (v) {
                        case -1:
                            v = 0;
                            break;
                        case 0:
                            v = -1;
                            break;
                        default:
                            break;
                    }
                    a.setValenceProp(v);
                } else if (word.startsWith("HCOUNT=")) {
                    int h = Integer.parseInt(word.substring(7));
                    // The same swap applies here. HCOUNT=0 becomes -1, which is then not stored,
                    // while HCOUNT=-1 stores 0 and HCOUNT=2 stores 2.
                    switch (h) {
                        case -1:
                            h = 0;
                            break;
                        case 0:
                            h = -1;
                            break;
                        default:
                            break;
                    }
                    if (h >= 0) a.setImplicitHcount(h);
                } else if (word.startsWith("ATTCHPT=")) {
                    int k = Integer.parseInt(word.substring(8));
                    // ATTCHPT=-1 is stored as 3.
                    if (k == -1) k = 3;
                    a.setAttach(k);
                } else if (word.startsWith("RGROUPS=")) {
                    // The count sits inside this word, so the next word is the first listed
                    // R-group number, with any closing parenthesis stripped. For example,
                    // "RGROUPS=(1 3)" sets 3. Further listed numbers are not read here.
                    String s1 = readWordV3(importer);
                    if (s1.endsWith(")")) s1 = s1.substring(0, s1.length() - 1);
                    int r = Integer.parseInt(s1);
                    a.setRgroup(r);
                } else if (word.startsWith("INVRET=")) {
                    int v = Integer.parseInt(word.substring(7));
                    a.setReactionStereo(v);
                } else if (word.startsWith("SUBST=")) {
                    int h = Integer.parseInt(word.substring(6));
                    // A zero value leaves the query property unset, and -1 is stored as 0.
                    if (h == 0) continue;
                    if (h == -1) h = 0;
                    a.setQProp("s", h);
                } else if (word.startsWith("UNSAT=")) {
                    int h = Integer.parseInt(word.substring(6));
                    if (h == 0) continue;
                    a.setQProp("u", h);
                } else if (word.startsWith("RBCNT=")) {
                    int h = Integer.parseInt(word.substring(6));
                    if (h == 0) continue;
                    if (h == -1) h = 0;
                    a.setQProp("rb", h);
                }
            }
        }
        // When every atom, or no atom at all, sits at the origin, the dimension becomes 0.
        // Otherwise it is raised to at least 2, and a 3 set above is kept.
        if (allInOrigin) mol.setDim(0);
        else if (mol.getDim() < 2) mol.setDim(2);
        
        // The line after the na atom lines must close the block.
        readLineV3(importer);
        if (!importer.currentLine.startsWith("END ATOM")) throw new IOException("Atom block does not end with `END ATOM'");

        return atomIndex;
    }
    
    
    /**
     * Reads nb bond lines. Each holds an ignored bond number, a type, two file atom numbers and
     * then options. The bond flags f combine the type in the low bits with the CFG, TOPO, STBOX
     * and RXCTR values. Atom numbers go through atomIndex. A bond between atoms that are already
     * bonded is not added, so a duplicate keeps the first bond's flags.
     */
    static void readBondBlockV3(MolImport importer, Molecule mol, int nb, int[] atomIndex) throws IOException, NumberFormatException {
        int i1, i2, type, rcFlag;
        int f;
        MolBond b;
        String word;
        
        for (int i = 0; i < nb; i++) {
            readLineV3(importer);
            atoiV3(importer); // read bond index
            type = atoiV3(importer);
            // Type 8 is stored as 0; types 1 to 7 pass as they are, and any other value is an
            // error.
            if (type == 8) type = 0;
            else if (type < 1 || type > 8) throw new IOException("Bad bond type " + type);
            f = type;
            i1 = atoiV3(importer);
            i2 = atoiV3(importer);
            // Both atom numbers must be in range, distinct, and must name atoms actually defined
            // in the atom block.
            if (i1 < 1 || i1 > atomIndex.length || i2 < 1 || i2 > atomIndex.length || i1 == i2
                    || atomIndex[i1 - 1] < 0 || atomIndex[i2 - 1] < 0)
                throw new IOException("Invalid atom indices in bond definition (" + i1 + ", " + i2 + ")");
            
            i1 = atomIndex[i1 - 1];
            i2 = atomIndex[i2 - 1];
            
            while ((word = readWordV3(importer)) != null) {
                if (word.startsWith("CFG=")) {
                    int j = 0;
                    // CFG values 1, 2 and 3 add 8, 24 and 16; any other digit adds nothing.
                    // Example: type 1 with CFG=3 gives f = 17.
                    switch (word.charAt(4)) {
                    case '1':
                        j = 8;
                        break;
                    case '2':
                        j = 24;
                        break;
                    case '3':
                        j = 16;
                        break;
                    }
                    f |= j;
                } else if (word.startsWith("TOPO=")) {
                    int j = 0;
                    // TOPO=1 adds 0x200, TOPO=2 adds 0x400, and any other value adds nothing.
                    switch (word.charAt(5)) {
                    case '1':
                        j = 0x200;
                        break;
                    case '2':
                        j = 0x400;
                        break;
                    }
                    f |= j;
                } else if (word.startsWith("STBOX=")) {
                    if (word.charAt(6) == '1') f |= 0x100;
                } else if (word.startsWith("RXCTR=")) {
                    // Takes the text after the last '=' as the code, so "RXCTR=4" yields "4".
                    StringTokenizer st = new StringTokenizer(word, "=");
                    String flagToken = "";
                    while (st.hasMoreTokens()) flagToken = st.nextToken();
                    rcFlag = (new Integer(flagToken)).intValue();
                    // -1 and 15 share one flag value, and any code not listed adds no flag.
                    switch (rcFlag) {
                    case -1:
                    case 15:
                        rcFlag = 0x0A000000;
                        break;
                    case 1:
                        rcFlag = 0x02000000;
                        break;
                    case 2:
                        rcFlag = 0x0C000000;
                        break;
                    case 4:  	// made or broken
                        rcFlag = 0x04000000;
                        break;
                    case 8:   // order changed
                        rcFlag = 0x06000000;
                        break;
                    case 12:	// made or broken AND order changed
                        rcFlag = 0x08000000;
                        break;
                    default:
                        rcFlag = 0;
                    }
                    f |= rcFlag;
                }
            }
            if (!mol.getAtom(i1).isBoundTo(mol.getAtom(i2))) {
                b = new MolBond(mol.getAtom(i1), mol.getAtom(i2), f);
                mol.add(b);
            }
        }
        // The line after the nb bond lines must close the block.
        readLineV3(importer);
        if (!importer.currentLine.startsWith("END BOND")) throw new IOException("Bond block does not end with `END BOND'");
    }
    
    
    /**
     * The caller has placed the column after the keyword. The line holds the minimum and maximum
     * repetition counts, a pair count, then pairs of inner and outer atom numbers. Each inner atom
     * gets the min and max, and in slot i the index of its outer atom among its ligands. An outer
     * number of 0 is stored as -1.
     */
    private static void readLinkNodeV3(MolImport importer, Molecule mol) throws NumberFormatException
    {
        MolAtom a;
        int inner, min, max, n, outIdx, i, outer;
        CNode aout;
        min = atoiV3(importer);
        max = atoiV3(importer);
        n = atoiV3(importer);
        for (i = 0; i < n; i++) {
            inner = atoiV3(importer);
            outIdx = atoiV3(importer);
            a = mol.getAtom(inner - 1);
            a.setMinRepetitions(min);
            a.setMaxRepetitions(max);
            aout = mol.getNode(outIdx - 1);
            outer = outIdx == 0 ? -1 : a.getLigandIndex(aout);
            a.setLinkNodeOuterAtom(i, outer);
        }
    }
    
    
    /**
     * Reads nsg S-group lines. The file's index is ignored, so S-groups are numbered in the order
     * they are read. The type word is looked up in SGROUP_TYPES, and the keyword options follow.
     * PARENT links are resolved only after all groups exist, since a parent may appear later. Then
     * top-level groups get residue numbers, each group passes through correctSgroup, and the END
     * SGROUP line is required.
     */
    private static void readSgroupBlockV3(MolImport importer, Molecule mol, int nsg) throws IOException, NumberFormatException {
        int n, k, t, resSeq;
        Sgroup sg;
        List parents = new ArrayList();
        MolAtom a;
        
        String s1, word;
        
        for (int i = 0; i < nsg; i++) {
            readLineV3(importer);
            atoiV3(importer); // index
            s1 = readWordV3(importer); // type
            Integer sgtype = (Integer) MolImport.SGROUP_TYPES.get(s1);
            if (sgtype == null) throw new IOException("Unknown S-group type \"" + s1 + "\"");
            sg = importer.createSgroup(mol, sgtype.intValue());
            
            while ((word = readWordV3(importer)) != null) {
                if (word.startsWith("ATOMS=(")) {
                    // atom count, then atom indices
                    MolAtom[] atoms = readAtomsV3(importer, mol, word);
                    for (int j = 0; j < atoms.length; j++) {
                        mol.setSgroupParent(atoms[j], sg, true);
                        // Residue sequence is set to this S-group's position in the block.
                        atoms[j].setResidueSeq(i);
                    }
                    
                } else if (word.startsWith("PATOMS=(")) {
                    // atom count, then atom indices
                    MultipleSgroup mulsg = (MultipleSgroup) sg;
                    // Drops the 8-character "PATOMS=(" prefix. The count is either attached to it
                    // or given as the next word.
                    word = word.substring(8);
                    if (word.length() == 0) {
                        word = readWordV3(importer);
                        if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
                    }
                    n = Integer.parseInt(word);
                    for (int j = 0; j < n; j++) {
                        word = readWordV3(importer);
                        if (j == n - 1 && word.endsWith(")")) word = word.substring(0, word.length() -1);
                        k = Integer.parseInt(word);
                        a = mol.getAtom(k - 1);
                        mol.setSgroupParent(a, sg, true);
                        mulsg.setRepeatingUnitAtom(a, true);
                        a.setResidueSeq(i);
                    }
                }
                // readDisplayInfoV3 consumes the bracket coordinates, so the loop resumes at the
                // next keyword.
                if (word.startsWith("BRKXYZ=(")) {
                    readDisplayInfoV3(importer, word);
                } else if (word.startsWith("LABEL=")) {
                    word = word.substring(6);
                    MolImport.setSgroupSubscript(sg, word);
                } else if (word.startsWith("MULT=")) {
                    word = word.substring(5);
                    n = Integer.parseInt(word);
                    ((MultipleSgroup) sg).setMultiplier(n);
                } else if (word.startsWith("CONNECT=")) {
                    word = word.substring(8);
                    t = MolImport.readSgroupConnectivity(word);
                    sg.setConnectivity(t);
                } else if (word.startsWith("PARENT=")) {
                    word = word.substring(7);
                    k = Integer.parseInt(word);
                    parents.add(sg);
                    // Stored as a flat list of [child, 0-based parent index] pairs. For example,
                    // PARENT=2 later attaches the child to getSgroup(1).
                    parents.add(new Integer(k - 1));
                } else if (word.startsWith("COMPNO=")) {
                    word = word.substring(7);
                    k = Integer.parseInt(word);
                    // COMPNO=3 becomes the subscript "c3".
                    sg.setSubscript("c" + Integer.toString(k));
                } else if (word.startsWith("ESTATE=")) {
                    word = word.substring(7);
                    if (word.equals("E")) {
                        // The map is created on the first ESTATE=E and records each S-group
                        // flagged that way.
                        if (importer.expandedSgroups == null) importer.expandedSgroups = new HashMap();
                        importer.expandedSgroups.put(sg, Boolean.TRUE);
                    }
                } else if (word.startsWith("CBONDS=")) {
                    // ignored
                } else if (word.startsWith("FIELDNAME=")) {
                    word = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setFieldName(word);
                } else if (word.startsWith("FIELDINFO=")) {
                    word = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    String format = "  ", units = word;
                    // The first two characters are the field type and the rest are the units. For
                    // example, "NUmg" gives type "NU" and units "mg". A value of two characters or
                    // fewer keeps the two-blank type and is used whole as units.
                    if (word.length() > 2) {
                        format = word.substring(0, 2);
                        units = word.substring(2);
                    }
                    dsg.setFieldType(format);
                    if (units != null && !units.equals("")) dsg.setUnits(units);
                } else if (word.startsWith("FIELDDISP=")) {
                    word = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    importer.readSDDValue(dsg, word);
                } else if (word.startsWith("QUERYTYPE=")) {
                    word = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setQueryCode(word);
                } else if (word.startsWith("QUERYOP=")) {
                    word = word.substring(8);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setQueryOp(word);
                } else if (word.startsWith("FIELDDATA=")) {
                    word = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.addDataLine(word);
                }
            }
        }
        // Links each recorded child to its parent now that every S-group of the block exists.
        for (int i = 0; i < parents.size(); i += 2) {
            sg = (Sgroup) parents.get(i);
            k = ((Integer) parents.get(i + 1)).intValue();
            mol.getSgroup(k).addChildSgroup(sg);
        }
        resSeq = 0;
        // Top-level S-groups get consecutive residue numbers 0, 1, 2 in block order.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            sg = mol.getSgroup(i);
            if (sg.getParentSgroup() == null) {
                MolImport.setResidues(sg, resSeq);
                resSeq++;
            }
            importer.correctSgroup(sg);
        }

        readLineV3(importer);
        if (!importer.currentLine.startsWith("END SGROUP")) throw new IOException("S-group block does not end with `END SGROUP'");
    }
    
    
    /**
     * Reads one R-group block, starting from its BEGIN line. It collects RLOGIC lines and CTAB
     * members until END RGROUP; when several RLOGIC lines are present, only the last one counts.
     * R-logic is applied after the members are added, so findRgroupIndex can find the group. The
     * final read leaves currentLine on the line after END RGROUP.
     */
    static void readRgroupBlockV3(MolImport importer, RgMolecule mol) throws IOException
    {
        Molecule rgroup;
        String line;
        int rgid = 0, f, i;
        Object[] rlogic = null;
        String s;

        // Column 12 is just past "BEGIN RGROUP", where the group number starts.
        importer.currentColumn = 12;
        rgid = atoiV3(importer);
        line = readLineV3(importer);
        while (!line.startsWith("END RGROUP")) {
            if (line.startsWith("RLOGIC")) {
                rlogic = new Object[2];
                readRlogicLine(importer, rgid, true, rlogic);
            } else if (line.startsWith("BEGIN CTAB")) {
                rgroup = new Molecule();
                readCtabV3(importer, rgroup);
                rgroup.setInputFormat("mol:V3");
                mol.addRgroup(rgid, rgroup);
            } else throw new IOException("RLOGIC or BEGIN CTAB expected");
            line = readLineV3(importer);
        }
        if (rlogic != null) {
            f = ((Integer) rlogic[0]).intValue();
            i = mol.findRgroupIndex(rgid);
            if (i >= 0) {
                s = (String) rlogic[1];
                try {
                    mol.setRlogic(i, f);
                    mol.setRlogicRange(i, s);
                } catch (IllegalArgumentException ex) { throw new IOException(ex.getMessage()); }
            }
        }
        readLineV3(importer);
    }
    
    
    /**
     * Skips the n3d object lines without reading them, then requires the closing line.
     */
    private static void read3DBlockV3(MolImport importer, int n3d) throws IOException, NumberFormatException {
        for (int i = 0; i < n3d; i++) readLineV3(importer);
        readLineV3(importer);
        if (!importer.currentLine.startsWith("END OBJ3D")) throw new IOException("3D block does not end with `END OBJ3D'");
    }
    
    
    /**
     * Reads collection lines until END COLLECTION. STEABS, STEREL and STERAC lines set stereo
     * group type 1, 2 or 3 on the listed atoms, with group number 1 for STEABS and the positive
     * number after the name otherwise. HILITE lines set sequence 1 on the listed atoms and bonds.
     * Other lines are passed over. Example: a STEREL2 line with ATOMS=(2 3 4) gives atoms 3 and 4
     * type 2 and group 2.
     */
    private static void readCollectionBlockV3(MolImport importer, Molecule mol) throws IOException, NumberFormatException
    {
        MolAtom[] a;
        String line, word;
        int type, g, j;
        
        line = readLineV3(importer);
        while (line != null && !line.startsWith("END COLLECTION")) {
            if (line.startsWith("MDLV30/STE")) {
                type = g = 0;
                if (line.startsWith("MDLV30/STEABS ")) {
                    type = 1;
                    // 14 and 13 are the lengths of the prefixes up to the group number. The STEABS
                    // prefix includes its trailing blank.
                    importer.currentColumn = 14;
                    g = 1;
                } else if (line.startsWith("MDLV30/STEREL")) {
                    type = 2;
                    importer.currentColumn = 13;
                    g = atoiV3(importer);
                } else if (line.startsWith("MDLV30/STERAC")) {
                    type = 3;
                    importer.currentColumn = 13;
                    g = atoiV3(importer);
                } else throw new IOException("Invalid stereo group specification");
                if ((type == 2 || type == 3) && g <= 0) throw new IOException("Invalid stereo group number");
                while ((word = readWordV3(importer)) != null) {
                    if (!word.startsWith("ATOMS=("))
                        throw new IOException("Unexpected token " + word);
                
                    a = readAtomsV3(importer, mol, word);
                    for (j = 0; j < a.length; j++) {
                        a[j].setStereoGroupType(type);
                        a[j].setStereoGroupNumber(g);
                    }
                }
            } else if (line.startsWith("MDLV30/HILITE ")) {
                importer.currentColumn = 13;
                while ((word = readWordV3(importer)) != null) {
                    if (word.startsWith("ATOMS=(")) {
                        a = readAtomsV3(importer, mol, word);
                        for (j = 0; j < a.length; j++) a[j].setSetSeq(1);

                    } else if (word.startsWith("BONDS=(")) {
                        MolBond[] b = readBondsV3(importer, mol, word);
                        for (j = 0; j < b.length; j++) b[j].setSetSeq(1);
                    }
                }
            }
            line = readLineV3(importer);
        }
        if (line == null) throw new IOException("Premature end of file");
    }
    
    
    /**
     * Parses an ATOMS=( list: a count n, then n 1-based atom numbers, with the closing parenthesis
     * on the last one. The count may be attached to the keyword or come as the next word. Example:
     * "ATOMS=(3 1 2 5)" returns the atoms at positions 0, 1 and 4; a count of 0 returns an empty
     * array.
     */
    private static MolAtom[] readAtomsV3(MolImport importer, MoleculeGraph mol, String word) throws IOException
    {
        word = word.substring(7);
        if (word.length() == 0) {
            word = readWordV3(importer);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int n = Integer.parseInt(word), j, k;
        if (n < 0) throw new IOException("Negative atom count " + n);
        List a = new ArrayList();
        for (j = 0; j < n; j++) {
            word = readWordV3(importer);
            if (j == n - 1 && word.endsWith(")")) word = word.substring(0, word.length() - 1);
            k = Integer.parseInt(word);
            a.add(mol.getAtom(k - 1));
        }
        return (MolAtom[]) a.toArray(new MolAtom[a.size()]);
    }


    /**
     * Works like readAtomsV3 but looks up bonds; "BONDS=(" has the same 7-character length.
     */
    private static MolBond[] readBondsV3(MolImport importer, MoleculeGraph mol, String word) throws IOException
    {
        word = word.substring(7);
        if (word.length() == 0) {
            word = readWordV3(importer);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int n = Integer.parseInt(word), j, k;
        if (n < 0) throw new IOException("Negative bond count " + n);
        List b = new ArrayList();
        for (j = 0; j < n; j++) {
            word = readWordV3(importer);
            if (j == n - 1 && word.endsWith(")")) word = word.substring(0, word.length() - 1);
            k = Integer.parseInt(word);
            b.add(mol.getBond(k - 1));
        }
        return (MolBond[]) b.toArray(new MolBond[b.size()]);
    }


    /**
     * Reads the count and then that many numbers after the 8-character "BRKXYZ=(" prefix, moving
     * the column past all of them.
     */
    private static double[] readDisplayInfoV3(MolImport importer, String word) throws IOException
    {
        word = word.substring(8);
        if (word.length() == 0) {
            word = readWordV3(importer);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int n = Integer.parseInt(word), j;
        if (n < 0) throw new IOException("Negative coordinate count " + n);
        List values = new ArrayList();
        for (j = 0; j < n; j++) {
            word = readWordV3(importer);
            if (j == n - 1 && word.endsWith(")")) word = word.substring(0, word.length() - 1);
            values.add(new Double(Double.parseDouble(word)));
        }
        double[] d = new double[values.size()];
        for (j = 0; j < d.length; j++) d[j] = ((Double) values.get(j)).doubleValue();
        return d;
    }
    
    
    /**
     * Skips blanks and tabs from currentColumn. It returns false only when the column already lies
     * past the line. On a line ending in blanks it stops on the last blank and still returns true;
     * callers then read that blank as no value. For example, "1  " scanned from column 1 stops at
     * column 2.
     */
    private static boolean goToWordStartV3(MolImport importer)
    {
        String s = importer.currentLine;
        int i = importer.currentColumn;
        if (i >= s.length()) return false;
        char c = s.charAt(i);
        while ((c == ' ' || c == '\t') && i < s.length() - 1) {
            i++;
            c = s.charAt(i);
        }
        importer.currentColumn = i;
        return i < s.length();
    }
    
    
    /**
     * Finds the end of the word starting at currentColumn: the next blank, tab, CR or LF, or the
     * line's end. A double quote opens a section in which blanks are kept, and two quotes in a row
     * stay inside it. Example: in `a"b c"d e` the word from column 0 ends at 7, giving `a"b c"d`.
     */
    private static int findWordEndV3(MolImport importer) throws IOException
    {
        String s = importer.currentLine;
        int i = importer.currentColumn, nextQuote;
        char c = s.charAt(i);
        while (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
            if (c == '"') {
                for (;;) {
                    nextQuote = s.indexOf('"', i + 1);
                    if (nextQuote == -1)
                        throw new IOException("Unclosed quotation mark.");
                    
                    if (nextQuote + 1 < s.length() &&
                            s.charAt(nextQuote + 1) == '"') { // two quotes
                        i = nextQuote + 1;
                    } else break;
                }
                i = nextQuote;
            }
            i++;
            if (i >= s.length()) return i;
            c = s.charAt(i);
        }
        return i;
    }
    
    
    /**
     * Reads only unsigned decimal digits. It returns -1 when no word is left or the word does not
     * start with a digit, so "-5" reads as missing. On success the column moves past the digits;
     * for example, " 12 x" yields 12.
     */
    private static int atoiV3(MolImport importer)
    {
        if (!goToWordStartV3(importer)) return -1;

        String s = importer.currentLine;
        int i = importer.currentColumn;
        char c = s.charAt(i);
        if (c >= '0' && c <= '9')  {
            int x = 0;
            while (c >= '0' && c <= '9') {
                x = (x * 10) + (c - '0');
                i++;
                if (i >= s.length()) break;
                c = s.charAt(i);
            }
            importer.currentColumn = i;
            return x;
        }
        return -1;
    }
    
    
    /**
     * Skips an optional '+', then takes the run of digits, '.', '-', 'e' and 'E' as one number.
     * For example, "-1.5E-3" gives -0.0015. It returns 0 when no word is left or the word starts
     * with any other character.
     */
    private static double atofV3(MolImport importer)
    {
        if (!goToWordStartV3(importer)) return 0D;
        
        String s = importer.currentLine;
        int i = importer.currentColumn;
        char c = s.charAt(i);
        if (c == '+') {
            i++;
            importer.currentColumn = i;
            if (i >= s.length()) return 0D;
            c = s.charAt(i);
        }
        if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
            int j = i;
            while ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == 'e' || c == 'E') {
                j++;
                if (j >= s.length()) break;
                c = s.charAt(j);
            }
            importer.currentColumn = j;
            return Double.valueOf(s.substring(i, j));
        }
        return 0D;
    }


    /**
     * Returns the next blank-delimited word with its quoting removed, or null when only blanks, or
     * nothing, remain.
     */
    private static String readWordV3(MolImport importer) throws IOException
    {
        if (!goToWordStartV3(importer)) return null;

        String s = importer.currentLine;
        int i = importer.currentColumn;
        int j = findWordEndV3(importer);
        importer.currentColumn = j;
        String word;
        if (j > i) {
            word = s.substring(i, j);
            word = dequotify(word);
        } else word = null;
        return word;
    }


    /**
     * Removes each lone double quote and turns each doubled quote into one. Example: `"x""y"`
     * becomes `x"y`. After a doubled quote, the search resumes past the surviving quote so that it
     * is not removed too.
     */
    private static String dequotify(String word)
    {
        int quotePlace, pos = 0;
        while ((quotePlace = word.indexOf("\"", pos)) != -1) {
            if (quotePlace + 1 < word.length() &&
                    word.charAt(quotePlace + 1) == '"') { // two quotes
                pos = quotePlace + 1;
            } else pos = quotePlace; // isolated quote
            word = word.substring(0, quotePlace) + word.substring(quotePlace + 1);
        }
        return word;
    }
    

    /**
     * Reads the atom type word, which is either quoted with ' or " or runs up to the next blank.
     * "NOT[...]" and "[...]" become NOTLIST or LIST atoms, each holding the numOf values of the
     * comma-separated symbols. Any other symbol for which numOf returns 0 becomes a PSEUDO atom
     * with a converted alias. Example: "[C,N]" gives a LIST with two entries.
     */
    private static void readTypeV3(MolImport importer, MolAtom a) throws IOException
    {
        if (!goToWordStartV3(importer)) throw new IOException("Cannot read atom type");
        
        String s = importer.currentLine;
        int i = importer.currentColumn, j;
        char c = s.charAt(i);
        if (c == '\'' || c == '"') {
            j = ++i;
            if (j >= s.length()) throw new IOException("Cannot read atom type");
            char cc = s.charAt(j);
            while (cc != c && j < s.length()) {
                j++;
                if (j < s.length()) cc = s.charAt(j);
            }
        } else {
            j = i;
            char cc = s.charAt(j);
            while (cc != ' ' && j < s.length()) {
                j++;
                if (j < s.length()) cc = s.charAt(j);
            }
        }
        // Moves the column one past the closing quote or the ending blank.
        importer.currentColumn = j + 1;
        s = s.substring(i, j);
        
        if (s.startsWith("NOT") || s.startsWith("[")) {
            int atno = s.startsWith("NOT") ? MolAtom.NOTLIST : MolAtom.LIST;
            int k = s.indexOf('['), l = s.indexOf(']');
            if (k < 0 || l < 0 || k > l) throw new IOException("atom list with unmatched square bracket");

            s = s.substring(k + 1, l);
            StringTokenizer st = new StringTokenizer(s, ",");
            int n = st.countTokens();
            int[] list = new int[n];
            String sym;
            for (k = 0; k < n; k++) {
                sym = st.nextToken().trim();
                list[k] = MolAtom.numOf(sym);
                // Inside a list, a symbol that numOf cannot resolve is an error instead of
                // becoming a pseudo atom.
                if (list[k] < 0) throw new IOException("unknown atom type \"" + sym + "\"");
            }
            a.setAtno(atno);
            a.setList(list);
        } else {
            int atno = MolAtom.numOf(s);
            if (atno == 0) atno = MolAtom.PSEUDO;
            a.setAtno(atno);
            a.setForSpecIsotopeSymbol(s);
            if (atno == MolAtom.PSEUDO) a.setAliasstr(MolImport.convertMDL2Short(s));
        }
    }

    
    /**
     * Reads one logical line. It drops the first seven characters of each physical line and any
     * trailing backslash with its line ending. Text ending in '-' continues on the next line, with
     * the dash removed. Example: text "FIELDDATA=ab-" followed by "cd" gives "FIELDDATA=abcd". A
     * null line, or one shorter than seven characters, is returned unchanged. The result always
     * becomes currentLine with the column at 0.
     */
    private static String readLineV3(MolImport importer) throws IOException
    {
        String line;
        StringBuffer sbuf = new StringBuffer();
        do {
            line = importer.molInputStream.readLine();
            if (line == null || line.length() < 7) {
                importer.currentLine = line;
                importer.currentColumn = 0;
                return line;
            }
            line = line.substring(7);
            if (line.endsWith("\\\r\n")) line = line.substring(0, line.length() - 3);
            else if (line.endsWith("\\\r") || line.endsWith("\\\n")) line = line.substring(0, line.length() - 2);
            else if (line.endsWith("\\")) line = line.substring(0, line.length() - 1);
            if (line.endsWith("-")) sbuf.append(line.substring(0, line.length() - 1));
            else sbuf.append(line);
        } while (line.endsWith("-"));
        
        importer.currentLine = sbuf.toString();
        importer.currentColumn = 0;
        return importer.currentLine;
    }
    
    
    /**
     * Loads a class by name. A missing class is turned into NoClassDefFoundError, so callers need
     * not handle a checked exception.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    

}
