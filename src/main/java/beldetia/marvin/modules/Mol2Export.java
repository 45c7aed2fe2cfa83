/*
 * Turns a Molecule into Tripos mol2 text by appending four sections in fixed order, MOLECULE,
 * ATOM, BOND and SUBSTRUCTURE, to the inherited stringBuffer, which convert clears first and
 * returns as a string. Atoms get per-element names and 1-based ids that the bond lines reuse. Atom
 * types are chosen from element, hybridization state, aromaticity, charge and query lists, with a
 * static table as fallback. Coordinates are printed with four decimals, right-aligned in ten
 * characters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Exports molecules in Tripos mol2 format.
 *
 * The following molecular features are supported: atoms, bonds,
 * 2D or 3D coordinates, molecule name and atomic charges.
 */
public class Mol2Export extends MolExportModule {

	/**
	 * Indexed by atomic number; entries left null make getAtomType fall back to the atom symbol.
	 */
	private static String[] ATOM_TYPES = new String[MolAtom.ATOM_TYPE_COUNT];

	static {
		for (int i = 1; i <= MolAtom.ELEMENT_COUNT; i++) {
			ATOM_TYPES[i] = MolAtom.symbolOf(i);
		}

		// Three extra indices get mol2 type names; getAtomType reads them only for atomic numbers
		// that no earlier branch of its chain catches.
		ATOM_TYPES[112] = "Any";
		ATOM_TYPES[113] = "Het";
		ATOM_TYPES[111] = "LP";
	}

	public Object convert(Molecule mol) {
		// The preconverted molecule is used for every section, and the buffer is reset so output
		// from an earlier call is not carried over.
		mol = preconvert(mol);
		StringBuffer s = stringBuffer;
		s.setLength(0);

		appendMoleculeRecord(mol);
		appendAtomRecord(mol);
		appendBondRecord(mol);
		appendSubstructureRecord(mol);

		return s.toString();
	}

	private void appendMoleculeRecord(Molecule mol) {
		int na = mol.getAtomCount();
		StringBuffer s = stringBuffer;

		s.append("@<TRIPOS>MOLECULE\n");
		s.append(mol.getName());
		s.append('\n');
		s.append(na);
		s.append(' ');
		s.append(mol.getBondCount());
		s.append('\n');
		s.append("SMALL\n");
		// A single nonzero charge on any atom switches the header to USER_CHARGES; the atom lines
		// then carry charges only for the charged atoms.
		if (hasCharge(mol)) {
			s.append("USER_CHARGES\n");
		} else {
			s.append("NO_CHARGES\n");
		}

		String comment = null;
		if (comment != null && comment.length() != 0) {
			s.append("****\n");
			s.append(comment);
			s.append('\n');
		}
	}

	private void appendAtomRecord(Molecule mol) {
		int na = mol.getAtomCount();
		StringBuffer s = stringBuffer;

		s.append("@<TRIPOS>ATOM\n");

		String[] names = getAtomNames(mol);

		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);

			int chg = a.getCharge();

			// Atom ids are 1-based and follow atom order, which the bond lines rely on.
			s.append(i + 1);
			s.append('\t');
			s.append(names[i]);
			s.append(' ');
			appendCoord(a.getX());
			s.append(' ');
			appendCoord(a.getY());
			s.append(' ');
			appendCoord(a.getZ());
			s.append('\t');
			s.append(getAtomType(a));

			// Charged atoms get substructure id 1 and name noname, matching the one SUBSTRUCTURE
			// line, then the integer charge; uncharged lines end after the type.
			if (chg != 0) {
				s.append('\t');
				s.append(1);
				s.append('\t');
				s.append("noname");
				s.append('\t');
				s.append(chg);
			}

			s.append('\n');
		}
	}

	private void appendBondRecord(Molecule mol) {
		int nb = mol.getBondCount();
		StringBuffer s = stringBuffer;

		s.append("@<TRIPOS>BOND\n");

		for (int i = 0; i < nb; i++) {
			MolBond b = mol.getBond(i);

			s.append(i + 1);

			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();

			// indexOf gives 0-based positions; adding 1 matches the ids written by
			// appendAtomRecord.
			int i1 = mol.indexOf(a1);
			int i2 = mol.indexOf(a2);

			s.append('\t');
			s.append(i1 + 1);
			s.append('\t');
			s.append(i2 + 1);
			s.append('\t');
			s.append(getBondType(b));
			s.append('\n');
		}
	}

	private void appendSubstructureRecord(Molecule mol) {
		StringBuffer s = stringBuffer;

		// One fixed substructure record, with the same id and name that the atom lines give
		// charged atoms.
		s.append("@<TRIPOS>SUBSTRUCTURE\n");
		s.append(1);
		s.append('\t');
		s.append("noname");
		s.append('\t');
		s.append(1);
		s.append('\n');
	}

	private static boolean hasCharge(Molecule mol) {
		int na = mol.getAtomCount();

		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);

			if (a.getCharge() != 0)
				return true;
		}

		return false;
	}

	/**
	 * Numbers atoms per element in input order, so C, C, O become C1, C2, O1.
	 */
	private static String[] getAtomNames(Molecule mol) {
		int na = mol.getAtomCount();
		String[] names = new String[na];
		int[] index = new int[239];

		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			int atno = a.getAtno();

			index[atno]++;

			names[i] = a.getSymbol() + index[atno];
		}

		return names;
	}

	/**
	 * Hybridization is tested before aromaticity, so an aromatic carbon in state 3 is written C.2;
	 * C.ar and C.cat apply only when the state is not 2, 3 or 4. Elements or states without a
	 * matching branch fall through to the symbol, and ATOM_TYPES is consulted only for elements
	 * with no branch of their own.
	 */
	private static String getAtomType(MolAtom a) {
		int atno = a.getAtno();
		int chg = a.getCharge();
		boolean arom = a.hasAromaticBond();
		int hs = a.getHybridizationState();

		int[] list;

		// hybridization states: 4 = sp3, 3 = sp2, 2 = sp
		if (atno == 6) {
			if (hs == 4) {
				return "C.3";
			}
			if (hs == 3) {
				return "C.2";
			}
			if (hs == 2) {
				return "C.1";
			}
			if (arom) {
				return "C.ar";
			}
			if (chg == 1) {
				return "C.cat";
			}
		} else if (atno == 7) {
			if (hs == 4) {
				if (chg > 0) {
					return "N.4";
				} else {
					return "N.3";
				}
			}
			if (hs == 3) {
				return "N.2";
			}
			if (hs == 2) {
				return "N.1";
			}
			if (arom) {
				return "N.ar";
			}
		} else if (atno == 8) {
			if (hs == 4) {
				return "O.3";
			}
			if (hs == 3) {
				return "O.2";
			}
		} else if (atno == 16) {
			if (hs == 4) {
				return "S.3";
			}
			if (hs == 3) {
				return "S.2";
			}
		} else if (atno == 15) {
			if (hs == 4) {
				return "P.3";
			}
		} else if (atno == MolAtom.LIST) {
			// A list of length 4 holding 7, 8, 15 and 16 gives Het, and one of length 5 holding 9,
			// 17, 35, 53 and 85 gives Hal; any other list becomes Any.
			list = a.getList();
			if (list.length == 4) {
				boolean[] tmp = new boolean[118];
				for (int i = 0; i < list.length; i++) {
					tmp[list[i]] = true;
				}
				if (tmp[7] && tmp[8] && tmp[15] && tmp[16]) {
					return "Het";
				}
			} else if (list.length == 5) {
				boolean[] tmp = new boolean[118];
				for (int i = 0; i < list.length; i++) {
					tmp[list[i]] = true;
				}
				if (tmp[9] && tmp[17] && tmp[35] && tmp[53] && tmp[85]) {
					return "Hal";
				}
			}
			return "Any";
		} else if (atno == MolAtom.NOTLIST) {
			list = a.getList();
			// Only a NOT-list containing hydrogen alone is Hev.
			if (list.length == 1 && list[0] == 1) {
				return "Hev";
			}
			return "Any";
		} else if (ATOM_TYPES[atno] != null) {
			return ATOM_TYPES[atno];
		}

		return a.getSymbol();
	}

	/**
	 * Types 1 to 3 print as their digit and 4 as ar; every other type, including 0, is un.
	 */
	private static String getBondType(MolBond b) {
		int type = b.getType();

		if (type >= 1 && type <= 3) {
			return String.valueOf(type);
		}
		if (type == 4) {
			return "ar";
		}
		return "un";
	}

	/**
	 * Right-aligns the value in ten characters: 1.23456 becomes "     1.2346" after the prefix,
	 * and its last ten characters "    1.2346" are kept. A formatted number longer than nine
	 * characters keeps one leading space or minus and widens the field.
	 */
	private void appendCoord(double value) {
		StringBuffer sb = new StringBuffer(value < 0.0 ? "    -" : "     ");
		sb.append(format4digitPosV2(Math.abs(value)));

		String s = sb.toString();
		int l = s.length();

		if (l > 14) {
			stringBuffer.append(s.substring(4, l));
		} else {
			stringBuffer.append(s.substring(l - 10, l));
		}
	}

	/**
	 * Rounds to four decimals by scaling the fractional part: 2.5 gives 2.5000, and 0.99996 rounds
	 * to 10000, which carries into the integer part as 1.0000. Small fractions are zero-padded, so
	 * 3.0007 gives 0007.
	 */
	private static String format4digitPosV2(double value) {
		StringBuffer sb = new StringBuffer();
		int iy = (int) value;
		int fraction = (int) (10000.0 * (value - iy) + 0.5);
		if (fraction == 10000) {
			sb.append(iy + 1);
			sb.append(".0000");
		} else {
			String fractionText = "0000" + fraction;
			int l = fractionText.length();

			sb.append(iy);
			sb.append('.');

			sb.append(fractionText.substring(l - 4, l));
		}
		return sb.toString();
	}

} // end of Mol2Export.java
