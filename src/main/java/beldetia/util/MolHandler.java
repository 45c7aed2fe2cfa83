/*
 * Wraps one Molecule and offers import, hydrogen editing, atom counts, fingerprints, alignment and
 * format conversion on it. String and byte input both go through importMol, which passes the
 * queryMode flag to the importer, so query mode must be set before setMolecule for it to take
 * effect. The setters, the hydrogen edits and clean reset molAlignerSet, so the next align call
 * registers the current molecule again as the pattern of a MolAligner that is built on first use.
 * The static helpers compare a query hit with a target to collect unmatched bonds and classify
 * format names.
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** 
*	Molecule handler...
*/
public class MolHandler extends ErrorHandler {

	/**
	 * Null after the no-arg constructor or after importing null bytes; the counting and editing
	 * methods use it directly, so a molecule must be set first.
	 */
	Molecule mol = null;
	MolAligner molAligner = null;
	/**
	 * True only while molAligner's pattern is the current mol.
	 */
	boolean molAlignerSet = false;
	boolean queryMode = false;
	/**
	 * Matched case-insensitively by isDaylightFormat, or case-sensitively after a "cx" prefix.
	 */
	private static String[] daylightFormats = new String[] { "smiles", "smarts", "smirks", "chuckles", "chortles", "charts" };

	public MolHandler() {
		mol = null;
	}

	public MolHandler(Molecule mol) {
		this.mol = mol;
	}

	public MolHandler(String molecule) throws beldetia.formats.MolFormatException {
		setMolecule(molecule);
	}
	public MolHandler(String molecule, boolean queryMode) throws beldetia.formats.MolFormatException {
		// Query mode is set first because setMolecule imports using it.
		setQueryMode(queryMode);
		setMolecule(molecule);
	}

	public MolHandler(byte[] molecule) throws beldetia.formats.MolFormatException {
		setMolecule(molecule);
	}

	public MolHandler(byte[] molecule, boolean queryMode) throws beldetia.formats.MolFormatException {
		setQueryMode(queryMode);
		setMolecule(molecule);
	}

	public void setMolecule(Molecule molecule) {
		mol = molecule;
		molAlignerSet = false;
	}

	public void setMolecule(String molecule) throws MolFormatException {
		mol = importMol(molecule.getBytes());
		molAlignerSet = false;
	}
	public void setMolecule_SNE(String molecule){
		// Any Throwable is stored in the inherited exception field instead of being thrown, so
		// callers must check that field afterwards.
		try { setMolecule(molecule); } catch (Throwable e) { exception = e; }
	}

	public void setMolecule(byte[] molecule) throws MolFormatException {
        mol = importMol(molecule);
		molAlignerSet = false;
	}
	public void setMolecule_BNE(byte[] molecule){
		try { setMolecule(molecule); } catch (Throwable e) { exception = e; }
	}


	public Molecule getMolecule() {
		return mol;
	}

	public int getAtomCount() {
		return mol.getAtomCount();
	}

    /**
     * An atom counts as heavy when its atomic number is not 1.
     */
    public int getHeavyAtomCount(){
        int count = mol.getAtomCount();
        int atCount = 0;

		for (int i=0; i<count; i++) {
            MolAtom atom = (MolAtom)mol.getNode(i);
			if (atom.getAtno() != 1) atCount++;
        }
        return atCount;
    }

    public void addHydrogens() {
		mol.hydrogenize(true);
		molAlignerSet = false;
	}

    /**
     * Each non-hydrogen, non-carbon atom whose first bond is aromatic gets its implicit hydrogens
     * as explicit H atoms, each with a new bond. For example, an aromatic nitrogen with one
     * implicit H gains one H node and one bond. Only edge 0 is tested, so an atom whose first bond
     * is not aromatic is left alone.
     */
    public void addHydrogensToAromaticHeteroAtoms() {
		int count = mol.getAtomCount();
		for (int i = 0; i < count; i++) {
			MolAtom atom = (MolAtom)mol.getNode(i);
			if (atom.getAtno() == 1) continue;
			if (atom.getAtno() == 6) continue;
			if (atom.getEdgeCount() <= 0) continue;
			if (((MolBond)atom.getEdge(0)).getType() != MolBond.AROMATIC) continue;
			int implicitH = atom.getImplicitHcount();
			for (int j = 0; j< implicitH; j++) {
				MolAtom h = new MolAtom(1);
				mol.add(h);
				MolBond bond = new MolBond(atom, h);
				mol.add(bond);
			}
			if (implicitH > 0) {
				atom.valenceCheck();
			}
		}
		molAlignerSet = false;
	}

	public void removeHydrogens() {
		mol.hydrogenize(false);
		molAlignerSet = false;
	}

	public void removeHydrogensFromCarbons() {
		int count = mol.getAtomCount();
		// The atoms are copied out first because removeNode changes the molecule during the second
		// loop, which would shift the indexes seen by getNode.
		MolAtom[] atoms = new MolAtom[count];

		for (int i = 0; i < count; i++) {
			MolAtom atom = (MolAtom)mol.getNode(i);
			atoms[i] = atom;
		}

		for (int i = 0; i < count; i++) {
			MolAtom atom = atoms[i];
			// Only terminal hydrogens (one bond) whose neighbour is carbon are removed. A hydrogen
			// on oxygen or nitrogen stays.
			if (atom.getAtno() == 1 && atom.getEdgeCount() == 1) {
				MolAtom neighbor = (MolAtom)atom.getLigand(0);
				if (neighbor.getAtno() == 6) {
					mol.removeNode(atom);
					neighbor.valenceCheck();
				}
			}
		}
		molAlignerSet = false;
	}

	public boolean containsHydrogens() {
		int count = mol.getAtomCount();
		for (int i=0; i<count; i++) {
            MolAtom atom = (MolAtom)mol.getNode(i);
			if (atom.getAtno() == 1) return true;
        }
        return false;
    }

	public void aromatize() {
		mol.aromatize();
    }

	public void aromatize(int method) {
		mol.aromatize(method);
    }

    public float calcMolWeight() {
        return (float)calcMolWeightInDouble();
    }

    public double calcMolWeightInDouble() {
        return mol.getMass();
    }

    public String calcMolFormula() {
        return mol.getFormula();
    }

	public void clean(boolean always, String options) {
		// Cleans in two dimensions when forced or when the molecule has dimension 0.
		if (always || mol.getDim() == 0) mol.clean(2, options);
		molAlignerSet = false;
	}

	public String toFormat(String format) {
		return getMolecule().toFormat(format);
	}

	public byte[] toBinFormat(String format) {
		return getMolecule().toBinFormat(format);
	}

	/**
	 * The bit count is turned into an int count by integer division, and
	 * generateFingerprintInBytes multiplies that by 4 to get bytes. For example, 1024 bits gives
	 * 32 ints and 128 bytes, while 1000 bits gives 31 ints. The molecule is aromatized in place
	 * first.
	 */
	public byte[] getFingerprintInBytes(int numberOfBits, int numberOfOnes, int numberOfEdges) {
		aromatize();
		return generateFingerprintInBytes(numberOfBits/32, numberOfOnes, numberOfEdges);
	}


	public int[] getFingerprintInInts(int numberOfBits, int numberOfOnes, int numberOfEdges) {
		aromatize();
		byte[] fpb = generateFingerprintInBytes(numberOfBits/32, numberOfOnes, numberOfEdges);
		// The length of the int array comes from FingerprintHandler's conversion, and each int is
		// read from the byte array by its index.
		int numberOfInts = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
		int[] fingerprint = new int[numberOfInts];
		for (int i=0; i < numberOfInts; i++) {
			fingerprint[i] = FingerprintHandler.getFingerprintInInt(fpb, i);
		}
		return fingerprint;
	}

	/**
	 * Unlike getFingerprintInInts, this does not aromatize and takes the int count directly.
	 */
	public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes, int numberOfEdges) {
		byte[] fpb = generateFingerprintInBytes(numberOfInts, numberOfOnes, numberOfEdges);
		int[] fingerprint = new int[numberOfInts];
		for (int i=0; i < numberOfInts; i++) fingerprint[i] = FingerprintHandler.getFingerprintInInt(fpb, i);
		return fingerprint;
	}

	public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes, int numberOfEdges) {
		// The fingerprint length in bytes is numberOfInts*4. The edge count is passed before the
		// count of ones.
		return ScreenMol.fingerprint(mol, numberOfInts*4, numberOfEdges, numberOfOnes, -1, true);
	}

	public int getImplicitHCount() {
		int ac = mol.getAtomCount();
		int count = 0;

		for (int i=0; i<ac; i++) {
            MolAtom atom = (MolAtom)mol.getNode(i);
			count += atom.getImplicitHcount();
        }
        return count;
	}

	/**
	 * The parameter mol shadows the field, so this.mol is the pattern and the argument is the
	 * molecule aligned to it. The pattern is registered only once until the molecule changes.
	 */
	public void align(Molecule mol, int[] indexes) throws IllegalArgumentException {
		if (molAligner == null) molAligner = new MolAligner();
		if (! molAlignerSet) {
			molAligner.setPatternMolecule(this.mol);
			molAlignerSet = true;
		}
		molAligner.align(mol, indexes);
	}

	/**
	 * For each target bond, a1 and a2 are target atom indexes, and qa1 and qa2 are their positions
	 * in hit, or -1 when unmatched. A bond is kept when it is not a query bond between two matched
	 * atoms (a btab entry of -1 means no bond) and each matched endpoint has a query neighbour in
	 * the hit. For example, with hit {5,7}, bond 7-9 gives qa1=1 and qa2=-1, and it is kept if
	 * query atom 1 has such a neighbour. Each result is the target index pair of the bond.
	 */
	public static ArrayList getNonHitBondEndpoints(Molecule query, Molecule target, int[] hit) {
		ArrayList result = new ArrayList();
		int n = target.getBondCount();
		for (int k = 0; k < n; k++) {
			MolBond b = target.getBond(k);
			int a1 = target.indexOf(b.getAtom1());
			int a2 = target.indexOf(b.getAtom2());
			int qa1 = ArrayTools.indexInArray(hit, a1);
			int qa2 = ArrayTools.indexInArray(hit, a2);
			if ((qa1 == -1 || qa2 == -1 || query.getBtab()[qa1][qa2] == -1) &&
				(qa1 == -1 || hasNeighbourInHit(query, qa1, hit)) &&
				(qa2 == -1 || hasNeighbourInHit(query, qa2, hit))
			) {
				int[] bond = new int[2];
				bond[0] = a1;
				bond[1] = a2;
				result.add(bond);
			}
		}
		return result;
	}

	/**
	 * Uses the same selection as getNonHitBondEndpoints but returns the MolBond objects.
	 */
	public static ArrayList getNonHitBonds(Molecule query, Molecule target, int[] hit) {
		ArrayList result = new ArrayList();
		int n = target.getBondCount();
		for (int k = 0; k < n; k++) {
			MolBond b = target.getBond(k);
			int a1 = target.indexOf(b.getAtom1());
			int a2 = target.indexOf(b.getAtom2());
			int qa1 = ArrayTools.indexInArray(hit, a1);
			int qa2 = ArrayTools.indexInArray(hit, a2);
			if ((qa1 == -1 || qa2 == -1 || query.getBtab()[qa1][qa2] == -1) &&
				(qa1 == -1 || hasNeighbourInHit(query, qa1, hit)) &&
				(qa2 == -1 || hasNeighbourInHit(query, qa2, hit))
			) {
				result.add(b);
			}
		}
		return result;
	}

	private static boolean hasNeighbourInHit(Molecule mol, int index, int[] hit) {
		MolAtom atom = mol.getAtom(index);
		int bondCount = atom.getBondCount();
		for (int x = 0; x < bondCount; x++) {
			CNode neighbour = atom.getLigand(x);
			int index2 = mol.indexOf(neighbour);
			// A neighbour counts as matched when its hit entry is positive.
			if (hit[index2] > 0) return true;
		}
		return false;
	}

	public boolean getQueryMode() {
		return queryMode;
	}

	public void setQueryMode(boolean q) {
		queryMode = q;
	}

	private Molecule importMol(byte[] bytes) throws MolFormatException {
		// Null bytes give a null molecule and empty bytes give an empty Molecule, both without any
		// parsing.
		if (bytes == null) return null;
		if (bytes.length == 0) return new Molecule();

		MolInputStream mis = null;

		try {
			InputStream stream = new ByteArrayInputStream(bytes);
			mis = new MolInputStream(stream);
			MolImporter mi = new MolImporter(mis);
			mi.setQueryMode(queryMode);
			return mi.read();
		}
		catch (MolFormatException ex) {
			throw ex;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			int lineNumber = (mis != null) ? mis.getLineCount() : 0;
			throw toMolFormatException(ex, lineNumber);
		}
	}

	private static MolFormatException toMolFormatException(Exception ex, int lineNumber) {
		StringBuffer msg = new StringBuffer();
		if (lineNumber > 0) {
			msg.append("Line ".concat("" + lineNumber));
			msg.append(": ");
		}
		msg.append(ex.toString());
		return new MolFormatException(msg.toString());
	}

	/**
	 * First tries a case-insensitive match against the list. Otherwise it needs a "cx" prefix
	 * followed by exactly one listed name: "cxsmiles" is true, while "cxSMILES", "CXsmiles" and
	 * "cxxsmiles" are false.
	 */
	public static boolean isDaylightFormat(String format) {
		if (format == null) return false;
		for (int i = 0; i < daylightFormats.length; i++) {
			String s = daylightFormats[i];
			if (format.equalsIgnoreCase(s))	return true;
		}

		if (format.startsWith("cx")) {
			for (int i = 0; i < daylightFormats.length; i++) {
				String s = daylightFormats[i];
				if (format.endsWith(s) && format.length() == s.length()+2) return true;
			}
		}
		return false;
	}

	/**
	 * A hydrogen counts as plain only when its mass number and charge are both 0.
	 */
	public static boolean isPlainH(MolAtom atom) {
		return (atom.getAtno() == 1 && atom.getMassno() == 0 && atom.getCharge() == 0);
	}


}
