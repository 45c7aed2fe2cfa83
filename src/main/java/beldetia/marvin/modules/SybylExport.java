/*
 * Writes a molecule as Sybyl text in fixed columns: a header with the atom count and name, one
 * line per atom with its index, numeric type, coordinates and symbol, a bond-count line, one line
 * per bond, and a closing "   0 MOL" line. AtomTypeAssign gives each atom a type name, and the
 * static table turns that name into the number that is written. The text is built in the inherited
 * stringBuffer, which convert clears first, so each call returns only the current molecule.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Exports molecules in Sybyl format.
 */
public class SybylExport extends MolExportModule {
    /**
     * Maps type names to the numbers written in the second atom column; the static block fills it
     * once from alternating name and number tokens.
     */
    private static Hashtable atomtypes = new Hashtable();

    static {
        StringTokenizer st = new StringTokenizer(
            " X 26 Mn 26 Fe 26 Li 26 Du 26 C3 1 C2 2 C1 4 Cac 2 Cbl 2 C- 1 N3+ 31 "+
            "N3 5 N2 19 Npl 19 Naz 6 N1 7 Nox 6 Ntr 6 Ng+ 31 O3 8 Oes 8 O2 9 O- 9 "+
            "S3 10 S 10 S3+ 10 S2 18 Sac 29 So2 30 Sox 30 Bac 26 Box 26 B 26 P3 12 "+
            "Pac 12 Pox 12 P3+ 12 P 12 HC 13 H- 13 H 13 DC 13 D 13 F 16 Cl 15 Br 14 "+
            "I 17 Ge 26 Sn 26 Pb 26 Se 26 Te 26 O 8 Lp 20 C. 2 NC 6 N2+ 6 Z0 26 "+
            "HO 13 H+ 13 HN 13 Cx 1 W 26 Car 3 Nar 11 Nam 28 Na 21 K 22 Ca 23 "+
            "Al 25 Si 27 OCO2 32 C+ 33 Pd 26 Pt 26 Ni 26 Cu 26 N4 31 C 1 V 0 "+
            "Zn 0 Cany 33 Nany 33 Oany 33 Sany 33 Rar 33 R 33 Nr 33 Oco2 9 So 30");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            Integer i = Integer.valueOf(st.nextToken());
            atomtypes.put(s,i);
        }
    }


    public Object convert(Molecule mol) {
        mol = preconvert(mol);
        StringBuffer s = stringBuffer;
        s.setLength(0);
    
        AtomTypeAssign ata = new AtomTypeAssign(mol);
        int na = mol.getAtomCount();
    
        appendRight(na,4,' ');
        s.append(" MOL");
    
        appendRight(mol.getName(),20,' ');
        appendRight("0",12,' ');
        s.append("\n");
        for (int i=0; i<na; i++) {
            MolAtom a = mol.getAtom(i);
            appendRight(i+1,4,' ');
            // A type name missing from the table is written as 0.
            Integer itype = (Integer)atomtypes.get(ata.getType(i));
            int type = itype==null ? 0 : itype.intValue();
            appendRight(type,4,' ');
    
            appendRight(a.getX());
            appendRight(a.getY());
            appendRight(a.getZ());
            s.append(a.getSymbol());
            s.append("\n");
        }
        int nb = mol.getBondCount();
    
        appendRight(nb,4,' ');
        s.append(" MOL\n");
        for (int i=0; i<nb; i++) {
            MolBond b = mol.getBond(i);
            CNode a1 = b.getNode1();
            CNode a2 = b.getNode2();
            int j1 = mol.indexOf(a1);
            int j2 = mol.indexOf(a2);
            appendRight(i+1,4,' ');
            appendRight(j1+1,4,' ');
            appendRight(j2+1,4,' ');
            // Nine spaces put the bond type in the last four columns of a 13-column field, which
            // SybylImport reads with one atoi(13).
            s.append("         ");
            int t = b.getType();
            if (t==4) t=5; // aromatic bond is written as type 5
            appendRight(t,4,' ');
            s.append("\n");
        }
        s.append("   0 MOL\n");
        return s.toString();
    }


    /**
     * Writes a coordinate right-aligned in 9 columns with four decimals, rounding the absolute
     * value half up and putting the sign in front. For -1.23456, b = 2346 and r = "1.2346"; the
     * prefix gives "    -1.2346", and the last 9 characters, "  -1.2346", are kept.
     */
    private void appendRight(double t) {
        double y = Math.abs(t);
        int iy = (int)y;
        int b = (int)(10000*(y-iy)+0.5);
        // When rounding reaches a whole unit, the integer part goes up and only the last four
        // digits are kept. For 0.99996, b = 10000 and the output is 1.0000.
        if (b==10000) iy++;
    
        String sb = "0000".concat(String.valueOf(b));
        int l = sb.length();
        String r = String.valueOf(iy).concat(".");
        r = r.concat(sb.substring(l-4,l));
        r = (t<0 ? "    -": "     ").concat(r);
        l = r.length();
        stringBuffer.append(r.substring(l-9,l));
    }
}
