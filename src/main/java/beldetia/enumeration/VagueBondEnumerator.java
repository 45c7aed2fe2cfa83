package beldetia.enumeration;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.BondClassifier;

public class VagueBondEnumerator extends MolEnumerator {

	Molecule mol = null;
	Molecule outMol = null;
	boolean first = true;
	int mode = 320;

	private static final int MASK = 448;

	public VagueBondEnumerator() {
	}

	public VagueBondEnumerator(int modeP) {
		mode = modeP;
	}

	public VagueBondEnumerator(Molecule molP) {
		setMol(molP);

	}

	public void setMol(Molecule molP) {
		mol = molP;
		init();
	}

	public boolean canEnumerate(Molecule molP) {
		Molecule sm = molP.getSimplifiedMolecule();
		return !(sm instanceof RgMolecule) && !(sm instanceof RxnMolecule);
	}

	public Molecule getCommonSubstructure() {
		if (mol == null) {
			return null;
		}
		return outMol;
	}

	public Object clone() {
		VagueBondEnumerator vbe = (VagueBondEnumerator) super.clone();
		vbe.mol = mol;
		vbe.mode = mode;
		vbe.init();
		return vbe;
	}

	/**
	 * The single output is computed eagerly. Modes outside 64, 192 and 320 leave the bond types
	 * unchanged but still standardize the clone.
	 */
	private void init() {
		first = true;
		if (mol == null) {
			return;
		}
		outMol = (Molecule) mol.clone();
		BondClassifier bc = null;
		if (this.mode == 64) {
			bc = new BondClassifier();
			bc.classify(outMol);
		}

		for (int i = 0; i < outMol.getBondCount(); i++) {
			MolBond b = outMol.getBond(i);
			switch (mode) {
			case 64: {
				int a1 = outMol.indexOf(b.getAtom1());
				int a2 = outMol.indexOf(b.getAtom2());
				if (bc.isRingBond(a1, a2)) {
					toOrAromatic(b);
				}
				break;
			}
			case 192:
				toOrAromatic(b);
				break;
			case 320:
				toAny(b);
				break;
			}
		}
		try {
    		standardize(outMol);
    	}catch (SearchException e){
            throw new RuntimeException(e.getMessage(), e);
        }
	}

	protected boolean hasMoreElements0() {
		return first;
	}

	/**
	 * Returns the same shared outMol instance each time, not a copy.
	 */
	protected Molecule nextElement0() {
		first = false;
		return outMol;
	}

	/**
	 * Keeps all but the 3 lowest bits (type-enum), but changes types
	 * 1/2/3/5 to 6/7/0/0.
	 */
	private void toOrAromatic(MolBond b) {
		int flags = b.getFlags();
		int newType = addArom(flags & 7);
		// Clears only the low 3 type bits; for example, flags 0x42 become 0x40 before the new type
		// is ORed in.
		int otherFlags = flags & (0xFFFFFFFF - 7);
		b.setFlags(otherFlags | newType);
	}

	/**
	 * Removes type.
	 * 
	 * @param b
	 *            the Bond to remove the type from.
	 */
	private void toAny(MolBond b) {
		int flags = b.getFlags();
		int newType = 0;
		int otherFlags = flags & (0xFFFFFFFF - 7);
		b.setFlags(otherFlags | newType);
	}

	/**
	 * Add aromatic bond type to type.
	 */
	private int addArom(int bondType) {
		int newBt = bondType;
		switch (bondType) {
		case MolBond.SINGLE:
			newBt = 6;
			break;
		case MolBond.DOUBLE:
			newBt = 7;
			break;
		case MolBond.TRIPLE:
			newBt = 0;
			break;
		case 5:
			newBt = 0;
			break;
		}
		return newBt;
	}

	/**
	 * Sets the selectivity mode from f: 320 changes all bonds to any,
	 * 192 makes all bonds aromatic OR bonds, 64 does so for ring bonds only.
	 * 
	 * @param f
	 *            the new selectivity mode.
	 */
	public void setFeatures(int f) {
		// Keeps only the bits of 448 (0x1C0); for example, 320 | 7 becomes 320.
		mode = f & MASK;
		init();
	}

}
