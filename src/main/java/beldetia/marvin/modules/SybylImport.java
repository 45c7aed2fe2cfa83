/*
 * Reads one molecule from Sybyl text in the same fixed columns SybylExport writes: a header with
 * the atom count and name, atom lines, a bond-count line, bond lines, and a last line whose count
 * must be 0. initMolImport must run first, because it sets the stream that readMol reads. Numeric
 * fields are parsed by atoi, which walks across the current line using the shared line and indx
 * fields, so indx is reset to 0 before each new line. Type codes become atomic numbers through
 * atypes, with the atom symbol as fallback.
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
 * Imports molecules from Sybyl format.
 */
public class SybylImport implements MolImportIface {
    /**
     * The current input line and the column where atoi reads its next field.
     */
    private String line;
    private int indx;
    private MolInputStream istream;

    // atomic numbers indexed by the atom type code of the atom lines
    private static int atypes[] = new int[35];

    static {
        StringTokenizer st = new StringTokenizer(
            "0 6 6 6 6 7 7 7 8 8 16 7 15 1 35 17 9 53 16 7 0 11 19 20 3 13 "+
            "0 14 7 16 16 7 6 6 6 ");
        int i=0;
        while (st.hasMoreElements()) {
            atypes[i] = Integer.parseInt(st.nextToken());
            i++;
        }
    }


    public void initMolImport(MolInputStream is, String opts)
    throws IOException {
        istream = is;
    }


    public boolean readMol(Molecule mol) throws IOException {
        int linecount = 1;
        MolInputStream mis = istream;
        try {
    
            //
            // first line
            //
            indx=0;
            mol.setStartPosition(mis.getFilePointer());
            line = mis.readLine();
            // If the stream holds no header of at least 28 characters, readMol returns false
            // instead of throwing.
            if (line==null || line.length()<28) return false;
    
            int na = atoi(4); // number of atoms
    
            mol.clearForImport("sybyl");
            // Columns 8 to 28 hold the name, after the 4-column count and " MOL".
            mol.setName(line.substring(8,28).trim());
    
            //
            // atom lines
            //
            boolean allinorigin = true;
            for (int i=0; i<na; i++) {
                indx=0;
                linecount++;
                line = mis.readLine();
                // Columns 4 to 8 hold the type code, and 8 to 17, 17 to 26 and 26 to 35 hold x, y
                // and z. The symbol starts at column 35, so a shorter line cannot be parsed.
                if (line==null || line.length() < 36)
                    throw new MolFormatException(
                        linecount + ": atom " + "line too short");
                int atype = Integer.parseInt(line.substring(4,8).trim());
                double x = Double.valueOf(line.substring(8,17)).doubleValue();
                double y = Double.valueOf(line.substring(17,26)).doubleValue();
                double z = Double.valueOf(line.substring(26,35)).doubleValue();
    
                // coordinates closer to zero than 5e-5 count as zero
                boolean inorigin = x>-0.00005 && x<0.00005 &&
                                   y>-0.00005 && y<0.00005;
                // Any non-zero z makes the molecule 3D, and such an atom never counts as being at
                // the origin.
                if (z<-0.00005 || z>0.00005) {
                    mol.setDim(3);
                    inorigin = false;
                }
                if (allinorigin && !inorigin) allinorigin = false;
                int charge = 0;
    
                String symbol = line.substring(35);
        
                int atno=0;
                
                // A code outside the table, or one mapped to 0, falls back to the element looked
                // up from the symbol. If that also gives 0, the line is rejected.
                if (atype >=0 && atype < atypes.length) 
                  atno = atypes[atype];
                if (atno==0) // try the atom symbol
                  atno = MolAtom.numOf(symbol);
        
                if (atno==0)
                    throw new MolFormatException(
                        linecount + ": unknown atom type \"" + symbol + "\"");
    
                MolAtom a = mol.reuseAtom(atno, i);
                a.setForSpecIsotopeSymbol(symbol);
                a.setXYZ(x,y,z);
            }
            // If every atom is at the origin, which includes the case of no atoms, the dimension
            // is set to 0.
            if (allinorigin) mol.setDim(0);
    
            indx=0;
            linecount++;
            line = mis.readLine();
            if (line==null || line.length()<4)
                throw new MolFormatException(
                    linecount + ": line too short");
            int nb = atoi(4); // number of bonds
    
            //
            // bond lines
            //
            for (int j=0; j<nb; j++) {
                linecount++;
                indx=0;
                line = mis.readLine();
                if (line==null || line.length() < 25)
                    throw new MolFormatException(
                        linecount + ": bond " + "line too short");
                atoi(4); // skip bond index
                int i1 = atoi(4)-1;
                int i2 = atoi(4)-1;
                // The last 13 columns hold blanks and then the type; atoi skips the blanks. Type 5
                // becomes 4, the reverse of the export mapping.
                int t = atoi(13);
                if (t==5) t=4;
    
                // Both atom numbers must refer to atoms read above, and the type must be 1 to 4 or
                // 8.
                if (
                    i1<0 || i1>=na || i2<0 || i2>=na || 
                    t<1 || t>4 && t!=8
                ) {
                    throw new MolFormatException(linecount + ": bond error");
                }
    
                MolBond b = new MolBond(mol.getAtom(i1),mol.getAtom(i2),t);
                mol.add(b);
            }
    
            //
            // final line
            //
            indx=0;
            linecount++;
            line = mis.readLine();
            if (line==null || line.length()<4)
                throw new MolFormatException(
                    linecount + ": line too short");
            int n0 = atoi(4);
            if (n0!=0)
                throw new MolFormatException(
                    linecount + ": wrong last line");
    
            mol.endReuse(na);
            mol.setEndPosition(mis.getFilePointer());
        } catch (NumberFormatException e) {
            throw new MolFormatException(linecount + ": error in line");
        }
        mol.valenceCheck();
    
        return true;
    }
    



    public Molecule createMol() {
        return new Molecule();
    }


    /**
     * Skipping is not supported, so each skip method returns false without reading.
     */
    public boolean isSkippingSupported() {
        return false;
    }


    public boolean skipMol() {
        return false;
    }


    public boolean skipToNext() {
        return false;
    }


    /**
     * Parses the w-column field starting at indx and moves indx to the end of that field. Leading
     * blanks are skipped by shrinking w, which keeps the field's end fixed. For "  12 MOL",
     * atoi(4) skips two blanks, parses "12" and leaves indx at 4. A line too short to hold the
     * whole field yields 0.
     */
    private int atoi(int w) {
        int i = indx;
        if (line.length()<i+w) return 0;
        String s = line;
        while (s.charAt(i)==' ') {i++; w--;}
        return Integer.parseInt(s.substring(i,indx = i+w));
    }
}
