package beldetia.sss.screen;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.marvin.modules.FindAllRings;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A CFP is the screen fingerprint ints followed by numberOfInts structure key ints. The last
 * call's results are kept in fields (cfp, cfp_noRings, ringInfoIncomplete, queryIsKey), so calls
 * on one instance must not overlap.
 */
public final class CombinedFingerprint {

	/**
	 * Number of integers in the structure key part.
	 */
	private int numberOfInts = 0;

	/**
	 * Number of bits in the structure key part.
	 */
	private int numberOfBits = 0;

	/**
	 * The number of structure keys.
	 */
	private int keys = 0;

	/**
	 * CFP fingerprint as an int array.
	 */
	private int[] cfp = null;
        
        /**
	 * CFP fingerprint as an int array. (withour ring information)
	 */
	private int[] cfp_noRings = null;
        
        /**
         * Ring information part may be imcomplete
         */
        private boolean ringInfoIncomplete = false;

	/**
	 * Custom molecule objects for which theScreen fingerprints will be generated.
	 */
	private ArrayList molecules = new ArrayList();

	/**
	 * Corresponding molstrings for the custom molecule objects of the molecules list.
	 */
	private ArrayList molStrings = new ArrayList();

	/**
	 * The int[] representation of the theScreen keys.
	 */
	private ArrayList fingerprints = new ArrayList();

	/**
	 * Predefined instances of MolSearch, one per structure key.
	 */
	private ArrayList searchers = new ArrayList();

	/**
	 * Screen fingerprint parameter: number of Ints
	 */
	private int cFPInts = 0;

	/**
	 * Screen fingerprint parameter: number of Bonds
	 */
	private int cFPPath = 0;

	/**
	 * Screen fingerprint parameter: number of Bits
	 */
	private int cFPBits = 0;

	/**
	 * <p>After calling getCombinedFingerprint this field contains
	 * a boolean value that is true if the query is identical to one of
	 * the key molecules (i.e., the ones used for generating the structure keys part) </p>
	 * <i>Only available in query mode.</i>
	 */
	private boolean queryIsKey;

	/**
	 * True if the key structures were read in SMARTS mode.
	 */
	private boolean smartsMode;

    /**
     * If true, reaction fingerprints are generated.
     */
    private boolean reactionFP = false;

	/**
	 * Constructs a CombinedFingerprint instance from a structure key configuration.
	 * @param numberOfInts
	 *            the number of integers of the structure key part
	 * @param config
	 *            the structure key configuration
	 * @param cFPInts
	 *            the number of integers in the fixed length fingerprint part
	 * @param cFPPath
	 *            the number of bonds
	 * @param cFPBits
	 *            the number of bits set for a pair
	 */
	public CombinedFingerprint(int numberOfInts, String config, Standardizer std, int cFPInts,
			int cFPPath, int cFPBits) throws IOException {
		StrucFPConfig sc = new StrucFPConfig();
		sc.parseConfig(config);
		init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
	}

    /**
	 * Constructs a CombinedFingerprint instance from a structure key configuration.
	 * @param numberOfInts
	 *            the number of integers of the structure key part
	 * @param config
	 *            the structure key configuration
	 * @param cFPInts
	 *            the number of integers in the fixed length fingerprint part
	 * @param cFPPath
	 *            the number of bonds
	 * @param cFPBits
	 *            the number of bits set for a pair
         * @param reactionFP
         *                   true if we want to create ReactionFingerprint
	 */
	public CombinedFingerprint(int numberOfInts, String config, Standardizer std, int cFPInts,
			int cFPPath, int cFPBits, boolean reactionFP) throws IOException {
		StrucFPConfig sc = new StrucFPConfig();
		sc.parseConfig(config);
                this.reactionFP = reactionFP;
		init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
	}

	/**
	 * Key structures are read from the stream, and reactionFP stays false for this constructor.
	 */
	public CombinedFingerprint(int numberOfInts, InputStream structures, Standardizer std, int cFPInts,
			int cFPPath, int cFPBits, boolean smartsMode) throws IOException {
		StrucFPConfig sc = new StrucFPConfig();
		sc.readMolecules(structures, smartsMode);
		init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
	}

	/**
	 * The lists molecules, molStrings, fingerprints and searchers share index x. Each key is
	 * standardized before its fingerprint and searcher are built, so both use the standardized
	 * form.
	 */
	private void init(int numberOfInts, StrucFPConfig sc, Standardizer std, int cFPInts, int cFPPath, int cFPBits) {
		this.numberOfInts = numberOfInts;
		this.numberOfBits = FingerprintHandler.translateIntCountToBitCount(numberOfInts);
		this.cFPInts = cFPInts;
		this.cFPPath = cFPPath;
		this.cFPBits = cFPBits;
		this.molecules = sc.getMolecules();
		this.molStrings = sc.getMolStrings();
		this.smartsMode = sc.getSmartsMode();

		for (int x = 0; x < molecules.size(); x++) {
			Molecule mol = (Molecule) molecules.get(x);
			TableInfo.standardize(mol, std, false);

			int[][] fingerprint = getFingerprints(mol);
			fingerprints.add(fingerprint);

			MolSearch ms = new MolSearch();
			ms.setQuery(mol);
			searchers.add(ms);
		}
		this.keys = molecules.size();
	}

	/**
	 * Returns the screen fingerprints for the given molecule object
	 * (index 0: without ring information, index 1: with ring information).
	 * @param mol
	 *            a {@link Molecule} object
	 * @return the screen fingerprints
	 */
	private int[][] getFingerprints(Molecule mol) {
                // A Supergraph skips the ring search and is marked incomplete, so only the
                // fingerprint without ring information is comparable for it.
                boolean calcWithRings = true;
                if (mol instanceof Supergraph)
                    calcWithRings = false;
		// The size argument is in bytes: 4 per int, so 16 ints give 64 bytes.
		ScreenMol screen = new ScreenMol(mol, cFPInts * 4);
                int[][][] r;
                if(calcWithRings){
                    FindAllRings allRingsSearcher = new SupergraphFindAllRings();
                    allRingsSearcher.setGraph(mol);
                    allRingsSearcher.startRingSearch(14,false,0,50);
                    r = allRingsSearcher.getAromaticAndAliphaticRings();
                    // This flag is overwritten on every call, including the key calls in init.
                    // getStructuralKeys reads it, so the current molecule's fingerprint must be
                    // computed just before.
                    ringInfoIncomplete = allRingsSearcher.timeoutReached();
                    screen.setRings(r[1], r[0]);
                } else 
                    this.ringInfoIncomplete = true;
		byte[][] fingerprints = screen.getFingerprints(cFPPath, cFPBits);
		int[][] result = new int[2][];
		// Index 0 holds the fingerprint without ring information and index 1 the one with it.
		// Callers rely on this order.
		result[0] = convertBytesToInts(fingerprints[0]);
		result[1] = convertBytesToInts(fingerprints[1]);
		return result;
	}

	/**
	 * Converts a byte fingerprint into an int array, four bytes per int.
	 */
	public static int[] convertBytesToInts(byte fpBytes[]) {
		if (fpBytes == null)
			return null;

		// Trailing bytes beyond a multiple of 4 are dropped, so 10 bytes give 2 ints. A null input
		// returns null.
		int intCount = fpBytes.length / 4;
		int[] ints = new int[intCount];
		for (int i = 0; i < intCount; i++) {
			ints[i] = FingerprintHandler.getFingerprintInInt(fpBytes, i);
		}
		return ints;
	}

	/**
	 * Returns true if the previous call of {@link #getStructuralKeys(Molecule, String, boolean, boolean)}
	 * identified the query molecule as a key.
	 *
	 * @return true if the query molecule is a key
	 */
	public boolean queryIsKey() {
		return queryIsKey;
	}

	/**
	 * Returns the structure key part of the CFP.
	 * @param mol
	 *            a {@link Molecule} instance
	 * @return the structure key part as an int[] array
	 */
	public int[] getStructuralKeys(Molecule mol, String molString, boolean isSmarts, boolean queryMode) {
		// Reset on each call so a result from an earlier molecule cannot carry over.
		queryIsKey = false;
		int[] strucFP = new int[numberOfInts];
                int[] targetFP = null;
                if(reactionFP){
                    targetFP = new int[numberOfInts];
                    // This reads this.cfp, so a fingerprint must already have been generated by
                    // getCombinedFingerprints.
                    targetFP = ReactionFingerprint.getChemicalHashedFingerprint(this.cfp, this.cfp.length);
                } else {
                    // The target and the keys, at 460, use the same ring variant so that bit
                    // containment compares like with like.
                    targetFP = ringInfoIncomplete ? cfp_noRings : cfp;
                    }
		for (int x = 0; x < keys; x++) {
			int[][] keyFPs = (int[][]) fingerprints.get(x);
			int[] keyFP =  ringInfoIncomplete ? keyFPs[0] : keyFPs[1];
			// If any key bit is missing from the target, the key cannot match, so the costly
			// search is skipped.
			if (FingerprintHandler.targetContainsQuery(keyFP, targetFP)) {
				boolean hit = false;
				// Shortcut: identical trimmed text in the same notation counts as both a hit and a
				// key, with no search.
				if (molString != null && isSmarts == smartsMode && molString.trim().equals(((String) molStrings.get(x)).trim())) {
					hit = true;
					queryIsKey = true;
				} else {
					MolSearch ms = (MolSearch) searchers.get(x);
					try {
						// The searcher is reused for every call, so both flags are set each time.
						// Otherwise the previous molecule's setting would remain.
						if (mol.isQuery()) {
							ms.setExactQueryAtomMatching(true);
							ms.setExactBondMatching(true);
						} else {
							ms.setExactQueryAtomMatching(false);
							ms.setExactBondMatching(false);
						}
						ms.setTarget(mol);
						hit = ms.isMatching();

						if (queryMode && hit && !queryIsKey) {
							ms.setSearchType(MolSearch.PERFECT);
							if (ms.isMatching()) {
								queryIsKey = true;
							}
							// The type is restored so that later calls on this shared searcher run
							// substructure searches again.
							ms.setSearchType(MolSearch.SUBSTRUCTURE);
						}
					} catch (SearchException se) {
						// An error in the substructure match leaves hit false, so the key bit
						// stays clear.
						se.printStackTrace();
					}
				}
				if (hit) {
					// Key indices wrap around, so keys beyond numberOfBits share bits. With 64
					// bits, key 70 sets bit 6 of int 0. Bit 0 is the lowest bit of an int.
					int bitToSet = x % this.numberOfBits;
					int intToSet = bitToSet / 32;
					int bitIndex = bitToSet % 32;
					int theInt = strucFP[intToSet];
					theInt |= (1 << bitIndex);
					strucFP[intToSet] = theInt;
				}
			}
		}
		return strucFP;
	}

	/**
	 * Returns a CFP for a given MolHandler.
	 * <p>The method returns a int[] object with at least one element.</p>
	 * @param mh
	 *            a {@link MolHandler} instance
	 * @return the CFP fingerprint as an int[] array
	 */
	public int[] getCombinedFingerprint(MolHandler mh, String molString, boolean isSmarts, boolean queryMode) {
		return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, queryMode);
	}

	/**
	 * Returns a CFP for a given molstring.
	 * A structure key/SMARTS pattern is matched against the input structure
	 * only if the input structure's full profile varies in the same direction
	 * as the search key.
	 * <p>The method returns a int[] object with at least one element.</p>
	 * @param mol
	 *            a {@link Molecule} instance
	 * @return the CFP fingerprint as an int[] array
	 */
	public int[] getCombinedFingerprint(Molecule mol, String molString, boolean isSmarts, boolean queryMode) {
            // Returns only the variant with ring information.
            return getCombinedFingerprints(mol, molString, isSmarts, queryMode)[1];
        }

	/**
	 * Returns a CFP for a given molstring.
	 * A structure key/SMARTS pattern is matched against the input structure
	 * only if the input structure's full profile varies in the same direction
	 * as the search key.
	 * <p>The method returns a int[] object with at least one element.</p>
	 * @param mol
	 *            a {@link Molecule} instance
	 * @return the CFP fingerprints (without and with ring information) as int[] arrays
	 */
        public int[][] getCombinedFingerprints(Molecule mol, String molString, boolean isSmarts, boolean queryMode) {
		/** Get full fingerprints with and without ring information */
                 int[][] fingerprints = (int[][])null;
                 if(reactionFP)
                     fingerprints = getReactionFingeprints(mol);
                 else
                     fingerprints = getFingerprints(mol);
                // Both fields must be set before getStructuralKeys runs, because it reads them.
                cfp = fingerprints[1];
                cfp_noRings = fingerprints[0];
		/** If there are any structure keys then process them, otherwise return the full fingerprint only. */
		if (this.numberOfInts < 1) {
			this.queryIsKey = false;
                    return fingerprints;
		}
		int[] strucFP = getStructuralKeys(mol, molString, isSmarts, queryMode);
		// Layout: screen ints first, then key ints. For example, 16 screen ints plus 1 key int
		// give 17.
		int[] result0 = new int[this.cfp_noRings.length + strucFP.length];
		System.arraycopy(this.cfp_noRings, 0, result0, 0, this.cfp_noRings.length);
		System.arraycopy(strucFP, 0, result0, this.cfp_noRings.length, strucFP.length);
                // The variant with ring information gets the same key part appended.
                int[] result1 = new int[this.cfp.length + strucFP.length];
                System.arraycopy(this.cfp, 0, result1, 0, this.cfp.length);
                System.arraycopy(strucFP, 0, result1, this.cfp.length, strucFP.length);
                int[][] result = new int[2][];
                result[0] = result0;
                result[1] = result1;
		return result;
	}

    private int[][] getReactionFingeprints(Molecule mol){
        ReactionFingerprint rfp = new ReactionFingerprint();
        RFParameters rfParam = new RFParameters();
        rfParam.setBitCount(cFPBits);
        rfParam.setBondCount(cFPPath);
        // The length is given in bits, 32 per int, so 16 ints give 512 bits.
        rfParam.setLength(cFPInts*32);
        rfp.setParameters(rfParam);
        try {
            rfp.generate(mol);
        } catch (MDGeneratorException ex) {
            ex.printStackTrace();
            // The checked generator error is rethrown unchecked, keeping only its message.
            throw new RuntimeException(ex.getMessage());
        }
        byte[] fpByte = rfp.toData();
        int[] fp = convertBytesToInts(fpByte);
        // Both entries are the same array, so the two variants are identical and share storage.
        return new int[][]{fp,fp};
    }

     /**
     * @return true if the ring information of the last generated fingerprint may be incomplete
     */
    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    /**
     * Prints each int from its highest bit down, the reverse of the bit numbering used for keys.
     */
    private static void printFP(int[] fp){
        for (int x = 0; x < fp.length*32; x++) {
            int idx = x/32;
            int bitIdx = x%32;
            int bit = ((fp[idx] & (1 << (31-bitIdx)))!=0)?1:0;
            System.err.print(bit);

        }
        System.err.println("");
    }

	/**
	 * args[0] is the key structure file, read in SMARTS mode with the final true. args[1] holds
	 * the molecules. The settings are 1 key int, 16 screen ints, path 6 and 2 bits.
	 */
	public static void main(String[] args) throws Exception {
		String keysFile = args[0];
		String molsFile = args[1];
		CombinedFingerprint sk = new CombinedFingerprint(1, new FileInputStream(
				keysFile), null, 16, 6, 2, true);
		MolInputStream mis = new MolInputStream(new FileInputStream(molsFile));
		MolImporter molimp = new MolImporter(mis);
        
		// A fresh RgMolecule is made for each record, so the previous one is never refilled.
		for (Molecule mol = new RgMolecule(); molimp.read(mol); mol = new RgMolecule()) {
			TableInfo.standardize(mol, null, true);
			// A null molString disables the text shortcut, so every key that passes the screen is
			// searched.
			int[] fp = sk.getCombinedFingerprint(new MolHandler(mol), null, false, true);
			printFP(fp);
		}
	}
}
