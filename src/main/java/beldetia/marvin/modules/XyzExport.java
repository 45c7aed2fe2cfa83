/*
 * Writes a molecule as XYZ text: the atom count, the molecule name, then one line per atom with
 * its symbol right-aligned in three columns and x, y and z each in a fixed 15-character field.
 * convert works on the result of preconvert, a three-dimensional copy with S-groups expanded. It
 * builds the text in the inherited stringBuffer, which appendRight also writes to.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Exports the molecule to file in {@code xyz} format.
 */
 
public class XyzExport extends MolExportModule {
    public Object convert (Molecule mol) {
	    StringBuffer s = stringBuffer;
	    // The shared buffer is cleared so that text from an earlier call is not carried over.
	    s.setLength(0);
        mol = preconvert (mol);
	    int na = mol.getNodeCount();
		s.append(String.valueOf(na));
		s.append("\n");
        String name = mol.getName();
	    s.append(name);
	    s.append("\n");
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            String e = a.getSymbol();
            // Pads the symbol to three characters: "C" gets two spaces and "Cl" gets one.
            s.append("   ".substring(e.length()));
            s.append(e);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            appendRight(x);
            appendRight(y);
            appendRight(z);
		    s.append("\n");
        }
        return s.toString();
    }

    protected Molecule preconvert (Molecule mol) {
		Molecule m = mol;
		m = super.preconvert (mol);
		// If the superclass returned the input itself, a clone is taken so that setDim and
		// expandSgroups act on the copy and not on the passed object.
		if (m == mol) {
		    m = mol.cloneMolecule();
    	}
        m.setDim (3);
	    m.expandSgroups();
        return m;
    }

    private void appendRight (final double t) {
		double y = Math.abs(t);
		int iy = (int) y;
		// Rounds the fraction to five digits: for -1.234567, iy is 1 and b is 23457, giving
		// "-1.23457" padded to 15 characters; for 0.999999, b reaches 100000, which carries into
		// iy and prints "1.00000".
		int b = (int) (100000 * (y - iy) + 0.5);
		if (b == 100000) {
	    	iy++;
		}
		String sb = "00000".concat(String.valueOf(b));
		final int l = sb.length();
		String r = String.valueOf(iy).concat(".");
		r = r.concat(sb.substring(l-5, l));
		r = (t < 0 ? "         -" : "          ").concat(r);
		final int l1 = r.length();
		// Keeps the last 15 characters, which right-aligns the number within its field.
		r = r.substring(l1-15, l1);
		stringBuffer.append(r);
    }
}
