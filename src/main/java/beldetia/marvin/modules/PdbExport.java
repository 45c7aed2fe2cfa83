/*
 * Writes a Molecule as PDB text. convert builds one shared buffer in this order: a HEADER record,
 * the TITLE to AUTHOR text records, REVDAT records, one ATOM or HETATM record per atom, optional
 * CONECT records, and a closing MASTER and END. Field values come from molecule properties named
 * with a "pdb." prefix, with fallbacks where they are absent. open turns CONECT output back on
 * before passing the options to the base class, and parseOption lets a signed "c" option change
 * it.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Date;
import java.util.StringTokenizer;

public class PdbExport extends MolExportModule {

    /**
     * Scratch buffer that the coordinate formatter clears and reuses for each number.
     */
    private StringBuffer tmpsbuf = new StringBuffer();
    /**
     * Whether CONECT records are written. It is set to true by every open and cleared by a "c"
     * option with a negative sign.
     */
    private boolean storeConnections;


    public Object open(final String fmtopts) throws IllegalArgumentException {
        storeConnections = true;
        return super.open(fmtopts);
    }


    protected int parseOption(final String opts, int i) throws IllegalArgumentException {
        final int ii = super.parseOption(opts, i);
        // Options the base class consumed are not examined again here.
        if (ii != i) {
            return ii;
        }
        i = parseCharIfOptionSign(opts, i);
        if (i >= opts.length()) {
            return i;
        }

        final char c = opts.charAt(i);
        if (c == 'c') {
            // A sign below zero disables CONECT output, and zero or above enables it. Any other
            // letter leaves the position unchanged.
            storeConnections = (getOptionSign() >= 0);
            i++;
        }
        return i;
    }


    /**
     *  Exports Molecule to PDB format.
     *  
     *  Multi-line field values are written as several records; every line after
     *  the first one gets a continuation number.
     */
    public Object convert(Molecule mol) {
        mol = preconvert(mol);

        // sb aliases the inherited stringBuffer, so sb and the append helpers write into the same
        // text. Clearing it drops the output of the previous molecule.
        final StringBuffer sb = stringBuffer;
        sb.setLength(0);

        /* Create HEADER record */
        sb.append("HEADER    ");
        String classification = mol.getProperty("pdb.classfication");
        if (classification == null || classification.length() == 0) {
            // A missing or empty classification property falls back to PROTEIN.
            classification = "PROTEIN";
        }
        appendLeft(classification, 40);
        final Date date = new Date();
        date.setTime(System.currentTimeMillis());
        final int mday = date.getDate();
        // The day of the month is padded to two digits, so day 5 becomes "05".
        final StringBuffer dateBuf = new StringBuffer((mday < 10) ? "0" + mday : String.valueOf(mday));
        dateBuf.append('-');
        StringTokenizer st = new StringTokenizer("JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC");
        // getMonth is zero-based, so a month index of 2 skips JAN and FEB and then takes MAR.
        int i = date.getMonth();
        while (i > 0) {
            st.nextToken();
            i--;
        }
        dateBuf.append(st.nextToken());
        dateBuf.append('-');
        // Only the last two digits of the year are kept, zero-padded, so a year value whose
        // remainder is 7 gives "07".
        if (date.getYear() % 100 < 10) {
            dateBuf.append('0');
        }
        dateBuf.append(date.getYear() % 100);
        final String modDate = dateBuf.toString();
        appendLeft(modDate, 12);
        String idCode = mol.getProperty("pdb.idcode");
        if (idCode == null || idCode.length() == 0) {
            idCode = "NONE";
        }
        appendLeft(idCode, 4);
        sb.append('\n');

        /* Create TITLE,COMPND,SOURCE,KEYWDS,EXPDTA,AUTHOR records */
        st = new StringTokenizer("title compnd source keywds expdta author");
        while (st.hasMoreTokens()) {
            final String field = st.nextToken();
            String val = mol.getProperty("pdb." + field);
            if (val == null || val.length() == 0) {
                if (field.equals("compnd")) {
                    final String name = mol.getName();
                    if (name != null && name.length() != 0) {
                        val = "MOLECULE: " + name;
                    }
                } else if (field.equals("author")) {
                    val = "Marvin";
                } else {
                    val = null;
                }
            }
            if (val == null) {
                val = "NULL";
            }
            // multi line formatting of value
            StringTokenizer valLines = new StringTokenizer(val, "\n");
            i = 0;
            while (valLines.hasMoreElements()) {
                appendLeft(field.toUpperCase(), 8);
                if (i > 0) {
                    appendRight(i, 2, ' ');
                    sb.append(' ');
                } else {
                    // first line has no continuation number
                    sb.append("  ");
                }
                appendLeft(valLines.nextToken(), 60);
                sb.append('\n');
                i++;
            }
        }

        /* Create REVDAT records */
        final String value = mol.getProperty("pdb.revdat");
        int modNum = 0;
        if (value != null) {
            try {
                // The revision number is read from characters 1 to 3 of the stored revdat. For
                // example, "  2 ..." gives " 2 ", then 2, and the new record becomes 3. Text that
                // is not a number leaves it at 0, so the new record is 1.
                modNum = Integer.parseInt(value.substring(1, 4).trim());
            } catch (final NumberFormatException ex) {
            }
        }
        modNum++;
        sb.append("REVDAT ");
        appendRight(modNum, 3, ' ');
        sb.append("   ");
        sb.append(modDate);
        sb.append("         ");
        // Only a first revision gets 0 in this column; later revisions get 3.
        sb.append(modNum > 1 ? '3' : '0');
        appendChars(34, ' ');
        sb.append('\n');
        // Stored revision lines are copied after the new record, each behind its own REVDAT
        // prefix.
        if (value != null) {
            st = new StringTokenizer(value, "\n");
            while (st.hasMoreTokens()) {
                sb.append("REVDAT ");
                appendLeft(st.nextToken(), 67);
                sb.append('\n');
            }
        }

        /* Create ATOM/HETATM records */
        for (i = 0; i < mol.getNodeCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            final int resType = atom.getResidueType();
            // Only a positive residue type gives ATOM; zero and negative types give HETATM.
            sb.append(resType > 0 ? "ATOM  " : "HETATM");
            appendRight(i + 1, 5, ' ');
            final String sym = atom.getSymbol();
            final int atomId = atom.getResidueAtomId();
            String atomName = ResidueInfo.getAtomName(resType, atomId);
            if (atomName == null) {
                atomName = sym;
            }
            // For one-letter symbols the name starts one column further right than for two-letter
            // ones.
            if (sym.length() == 1) {
                stringBuffer.append("  ");
                appendLeft(atomName, 3);
            } else {
                stringBuffer.append(' ');
                appendLeft(atomName, 4);
            }

            stringBuffer.append(' ');
            String resName = null;
            int resSeq = 0;
            // Any nonzero residue type, negative included, uses the residue table. Type 0 falls
            // back to the Sgroup holding the atom, numbered by its position in the molecule plus
            // one.
            if (resType != 0) {    //standard residue block
                resName = Molecule.residueSymbolOf(resType);
                if (resName != null) {
                    resName = resName.toUpperCase();
                }
                resSeq = atom.getResidueSeq();
            } else { //residue or non residue sgroup
                final Sgroup sg = mol.findSgroupContaining(atom);
                if (sg != null) {
                    resName = sg.getSubscript();
                    resSeq = mol.indexOf(sg) + 1;
                }
            }
            // Atoms with no residue name found are labelled UNK.
            appendRight((resName != null ? resName : "UNK"), 3, ' ');
            stringBuffer.append("  ");
            appendRight(resSeq, 4, ' ');
            stringBuffer.append("    ");

            // output x,y,z with milli-resolution
            appendRight(atom.getX());
            appendRight(atom.getY());
            appendRight(atom.getZ());
            // Occupancy and temperature factor are always written as 0.00.
            stringBuffer.append("  0.00  0.00          ");
            appendRight(atom.getSymbol(), 2, ' ');
            // The charge is written digit first, e.g. -1 gives "1-"; 0 is left blank.
            if (atom.getCharge() != 0) {
                sb.append(Math.abs(atom.getCharge())).append(atom.getCharge() > 0 ? '+' : '-');
            }
            sb.append('\n');
        }

        /* Create CONECT records */
        int nb = 0;
        if (storeConnections) {
            for (i = 0; i < mol.getNodeCount(); i++) {
                final MolAtom atom = mol.getAtom(i);
                int nba = 0;
                for (int j = 0; j < atom.getEdgeCount(); j++) {
                    final MolAtom ligand = (MolAtom) atom.getLigand(j);
                    // A bond is skipped only when both atoms have residue atom ids and share the
                    // same residue sequence and the same positive residue type.
                    if (atom.getResidueAtomId() > 0 && ligand.getResidueAtomId() > 0
                            && atom.getResidueSeq() == ligand.getResidueSeq() && atom.getResidueType() == ligand.getResidueType() && atom.getResidueType() > 0) {
                        ; /* bond inside the same standard residue is not written */
                    } else {
                        final int idx = mol.indexOf(ligand);
                        // A ligand not found in the molecule has index -1 and is left out.
                        if (idx >= 0) {
                            // Every fourth partner starts a new CONECT line that repeats the atom
                            // serial. Six partners therefore give one line of four and one line of
                            // two.
                            if (nba % 4 == 0) {
                                if (nba > 0) {
                                    appendChars(65 - nba * 5, ' ');
                                    sb.append('\n');
                                }
                                sb.append("CONECT");
                                appendRight(i + 1, 5, ' ');
                            }
                            appendRight(idx + 1, 5, ' ');
                            nba++;
                            nb++;
                        }
                    }
                }
                // Closes the last open CONECT line of this atom. Atoms with no written partners
                // get no line at all.
                if (nba > 0) {
                    appendChars(65 - nba * 5, ' ');
                    sb.append('\n');
                }
            }
        }

        /* Create MASTER record */
        sb.append("MASTER        0    0    0    0    0    0    0    0");
        appendRight(mol.getNodeCount(), 5, ' ');
        sb.append("    0");
        appendRight(nb, 5, ' ');
        sb.append("    0\nEND\n");

        return sb.toString();
    }


    /**
     * Appends the value right aligned in 8 characters with 3 decimals.
     */
    private void appendRight(final double value) {
        final double absValue = Math.abs(value);
        int intPart = (int) absValue;
        // Rounds to thousandths: 3.14159 gives an integer part of 3 and a fraction of 141.59 +
        // 0.5, truncated to 142.
        int fraction = (int) (1000 * (absValue - intPart) + 0.5);
        // Rounding can reach 1000. For example, 2.9996 gives 999.6 + 0.5 = 1000, which is carried
        // into the integer part, and the digits below print "000", so the result is 3.000.
        if (fraction == 1000) {
            intPart += 1;
        }
        // Prefixing zeros and keeping the last three characters pads small fractions, so 5 becomes
        // "005".
        final String fracDigits = "000" + fraction;
        int len = fracDigits.length();
        final StringBuffer sb = tmpsbuf;
        sb.setLength(0);
        sb.append((value < 0) ? "  -" : "   ");
        sb.append(intPart);
        sb.append('.');
        sb.append(fracDigits.substring(len - 3, len));
        final String text = sb.toString();
        len = text.length();
        // The three leading characters let short numbers fill 8 columns. Keeping the last 8 trims
        // them as the number grows: -12.5 builds "  -12.500" and writes " -12.500".
        stringBuffer.append(text.substring(len - 8, len));
    }

}
