/*
 * Reads one molecule per readMol call from Tripos mol2 text on the stream given to initMolImport,
 * which must be called first. readMol scans lines for section headers: the MOLECULE header
 * supplies the name and the atom and bond counts, which bound how many lines the ATOM and BOND
 * sections then read, and all other sections are ignored. A second MOLECULE header is pushed back
 * so the next call starts there. Atom type strings are split into element, hybridization, charge
 * or query list, mirroring the type names the exporter writes.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Imports molecules from files in Tripos mol2 format.
 *
 * The following molecular features are supported: atoms, bonds,
 * 2D or 3D coordinates and molecule name.
 */
public class Mol2Import implements MolImportIface {

    private MolInputStream istream;


    public void initMolImport(MolInputStream mis, String opts) {
        this.istream = mis;
    }

    /**
     * Creates and returns an empty molecule to be used as an argument
     * of the {@link #readMol(Molecule)} method.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Reads a MOL2 record. Returns <code>true</code> if a record could be
     * read, returns <code>false</code> if no more records are available.
     *
     * @param mol the molecule object where the result is saved
     * @throws java.io.IOException if an I/O error occurs
     */
    public boolean readMol(Molecule mol) throws IOException {
        // The start and end stream positions bracket every line consumed for this molecule,
        // including skipped header lines.
        mol.clearForImport("mol2");
        mol.setStartPosition(istream.getFilePointer());

        String line;
        int na = 0;
        int nb = 0;

        // Set once a MOLECULE header is read; it makes the next header end this record and decides
        // the return value, so input with no header returns false.
        boolean reading = false;

        while ((line = istream.readLine()) != null) {
            // read molecule section

            if (line.startsWith("@<TRIPOS>MOLECULE")) {
                if (reading) {
                    istream.putBackLine();
                    break;
                }

                line = istream.readLine();
                mol.setName(line.trim());

                line = istream.readLine();
                // Only the first two tokens, atom and bond count, are used; further counts on this
                // line are ignored.
                StringTokenizer st = new StringTokenizer(line);
                String sna = st.nextToken();
                String snb = st.nextToken();
                na = Integer.parseInt(sna);
                nb = Integer.parseInt(snb);

                line = istream.readLine();     // molecule type
                line = istream.readLine();     // charge type
                // Up to two lines after the charge type are skipped as optional, unless one
                // already starts a section, in which case it is put back for the loop to see.
                line = istream.readLine();     // optional line

                if (line.startsWith("@<TRIPOS>")) {
                    istream.putBackLine();
                } else { // skip next optional line
                    line = istream.readLine();
                    if (line.startsWith("@<TRIPOS>")) {
                        istream.putBackLine();
                    }
                }

                reading = true;
            } else if (line.startsWith("@<TRIPOS>ATOM")) {
                // Relies on na from the MOLECULE header; an ATOM section before any header reads
                // zero lines.
                readAtomRecord(mol, na);
            }  else if (line.startsWith("@<TRIPOS>BOND")) {
                // Bonds are resolved against atoms already read, so the ATOM section must come
                // first; valenceCheck is called once all bonds are added.
                readBondRecord(mol, nb);
                mol.valenceCheck();
            }
        }

        mol.setEndPosition(istream.getFilePointer());
        // True if a molecule header was found, even when its sections were absent.
        return reading;
    }

    private void readAtomRecord(Molecule mol, int na) throws IOException {
        // Dimension is 3 if any z is nonzero, otherwise 2 if any x or y is nonzero, otherwise 0:
        // atoms at (1,2,0) then (0,0,1.5) first give 2, then 3.
        int dim = 0;
        for (int i = 0; i < na; i++) {
            String line = istream.readLine();
            StringTokenizer st = new StringTokenizer(line);
            st.nextToken(); // skip atom index
            st.nextToken(); // skip atom name

            String sx = st.nextToken();
            String sy = st.nextToken();
            String sz = st.nextToken();

            double x = readCoord('X', sx);
            double y = readCoord('Y', sy);
            double z = readCoord('Z', sz);

            if (z != 0.0) {
                dim = 3;
            } else if (dim == 0 && (x != 0.0 || y != 0.0)) {
                dim = 2;
            }

            String type = st.nextToken();
            // readAtom obtains the atom for index i and sets hybridization, charge or list from
            // the type string before coordinates are applied.
            MolAtom a = readAtom(mol, i, type);

            a.setXYZ(x, y, z);

            // optional: skip other fields
            if (st.hasMoreTokens())
                st.nextToken();

            if (st.hasMoreTokens())
                st.nextToken();

            // The ninth field, the partial charge, is rounded to the nearest integer, so -0.6
            // becomes -1 and 0.4 is dropped; a zero result leaves any charge set from the type,
            // such as +1 from N.4.
            if (st.hasMoreTokens()) {
                String schg = st.nextToken();

                try {
                    double fchg = Double.valueOf(schg).doubleValue();
                    int chg = (int) Math.round(fchg);
                    if (chg != 0) {
                        a.setCharge(chg);
                    }
                }
                catch (NumberFormatException ex) {
                    throw new MolFormatException("Invalid charge \"" + schg +
                            "\"");
                }
            }
        }

        // endReuse receives the number of atoms just read, each having been obtained through
        // reuseAtom by index.
        mol.endReuse(na);
        mol.setDim(dim);
    }

    private void readBondRecord(Molecule mol, int nb) throws IOException {
        for (int i = 0; i < nb; i++) {
            String line = istream.readLine();
            StringTokenizer st = new StringTokenizer(line);
            // Skips the bond id; bond lines are taken in order, not by id.
            st.nextToken();
            int i1 = readBondIndex(mol, st.nextToken());
            int i2 = readBondIndex(mol, st.nextToken());
            int order = readBondOrder(st.nextToken());

            // Indices are already 0-based and range-checked by readBondIndex.
            MolBond b = new MolBond(mol.getAtom(i1), mol.getAtom(i2), order);
            mol.add(b);
        }
    }


    /**
     * Determines whether this engine supports skipping.
     */
    public boolean isSkippingSupported() {
        return false;
    }


     /**
     * Skipping is not supported; always returns <code>false</code>.
     */
    public boolean skipMol() {
      return false;
    }

    /**
     * Like skipMol, reads nothing and returns false.
     */
    public boolean skipToNext() {
        return false;
    }


    // UTILS

    private static double readCoord(char c, String s)
            throws MolFormatException {
        try {
            // Failures name the axis, as in Invalid Y coordinate "abc".
            return Double.valueOf(s).doubleValue();
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + c + " coordinate \"" + s +
                                         "\"");
        }
    }


    /**
     * Suffixes are matched case-insensitively but cut from the original string; .3, .2 and .1 give
     * hybridization states 4, 3 and 2, .4 gives state 4 plus charge +1, and the other listed
     * suffixes are dropped without effect, so N.pl3 and N.ar both become N.
     */
    private static MolAtom readAtom(Molecule mol, int i, String type) {
        int hs = 0;
        int atno = -1;
        int chg = 0;

        int l = type.length();
        String typelc = type.toLowerCase();
        int[] list = null;

        // hybridization states: 4 = sp3, 3 = sp2, 2 = sp
        if (typelc.endsWith(".3")) {
            hs = 4;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".2")) {
            hs = 3;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".1")) {
            hs = 2;
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".4")) {
            hs = 4;
            type = type.substring(0, l - 2);
            chg = 1;
        } else if (typelc.endsWith(".ar")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".co2")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".o")) {
            type = type.substring(0, l - 2);
        } else if (typelc.endsWith(".o2")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".pl3")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".spc")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".t3p")) {
            type = type.substring(0, l - 4);
        } else if (typelc.endsWith(".th")) {
            type = type.substring(0, l - 3);
        } else if (typelc.endsWith(".oh")) {
            type = type.substring(0, l - 3);
        }

        // Special names are compared case-sensitively after suffix stripping; C.cat, N.am and Du.C
        // survive it because their suffixes are not in the list above. Anything else is looked up
        // by symbol, so O.co2 reaches numOf as O.
        if (type.equals("C.cat")) {
            atno = 6;
            chg = 1;
        } else if (type.equals("N.am")) {
            atno = 7;
        } else if (type.equals("Any")) {
            atno = MolAtom.ANY;
        } else if (type.equals("Het")) {
            // Het becomes an atom list of atomic numbers 7, 8, 15 and 16, the set the exporter
            // maps back to Het.
            atno = MolAtom.LIST;
            list = new int[4];
            list[0] = 7;
            list[1] = 8;
            list[2] = 15;
            list[3] = 16;
        } else if (type.equals("Hal")) {
            // Hal lists the halogens 9, 17, 35, 53 and 85.
            atno = MolAtom.LIST;
            list = new int[5];
            list[0] = 9;
            list[1] = 17;
            list[2] = 35;
            list[3] = 53;
            list[4] = 85;
        } else if (type.equals("Hev")) {
            // Hev is a NOT-list holding only hydrogen.
            atno = MolAtom.NOTLIST;
            list = new int[1];
            list[0] = 1;
        } else if (type.equals("LP")) {
            atno = MolAtom.LP;
        } else if (type.equals("Du")) {
            atno = MolAtom.ANY;
        } else if (type.equals("Du.C")) {
            atno = 6;
        } else {
            atno = MolAtom.numOf(type);
        }

        // Hybridization, list and charge are applied only when the type supplied them, so a plain
        // C.ar sets none of them.
        MolAtom a = mol.reuseAtom(atno, i);
        if (hs != 0) {
            a.setHybridizationState(hs);
        }
        if (list != null) {
            a.setList(list);
        }
        if (chg != 0) {
            a.setCharge(chg);
        }

        return a;
    }


    /**
     * Converts a 1-based id to a 0-based index, accepting only 1 to the current atom count: with 5
     * atoms, "3" gives 2 while "0" or "6" fails.
     */
    private static int readBondIndex(Molecule mol, String s)
            throws MolFormatException {
        int na = mol.getAtomCount();

        int i;

        try {
            i = Integer.parseInt(s);

            if (i < 1 || i > na) {
                throw new MolFormatException("Atom index " + i +
                        " is out of range [1.." + na + "] in bond definition");
            }
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid atom index \"" + s + "\" " +
                    "in bond definition");
        }

        return (i - 1);
    }

    /**
     * Exact, case-sensitive match; amide bonds are read as single, dummy and unknown bonds as
     * order 0, and ar as 4, the value the exporter writes back as ar.
     */
    private static int readBondOrder(String s)
            throws MolFormatException {
        if (s.equals("1")) return 1;     // single
        if (s.equals("2")) return 2;     // double
        if (s.equals("3")) return 3;     // triple
        if (s.equals("ar")) return 4;    // aromatic
        if (s.equals("un")) return 0;    // unknown
        if (s.equals("am")) return 1;    // amide
        if (s.equals("du")) return 0;    // dummy

        throw new MolFormatException("Invalid bond order \"" + s + "\"");
    }

} // end of Mol2Import
