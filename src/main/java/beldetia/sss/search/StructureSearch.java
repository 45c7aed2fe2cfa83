/*
 * StructureSearch finds mappings of the atoms of a query molecule onto the atoms of a target
 * molecule. The query is held by a second StructureSearch instance, sub, and each side flattens
 * its molecule into parallel int arrays indexed by an internal atom index, with bond slots
 * addressed through bondidx and abonds. initSearch builds these arrays in a fixed order, query
 * before target, so the needs the query records in targetInit decide which property arrays the
 * target computes. findFirst0 fills a boolean matrix, map, of allowed query/target pairs using
 * compareAtoms and compareHydrogens, then narrows it with refine and testNode. findNext0
 * backtracks one query atom per depth, saving and restoring map rows through mapStack, and each
 * accepted hit is translated back to molecule atom indices and kept in hits for the duplicate
 * checks.
 */
package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.Dumper;
import beldetia.util.IntIntQuickSort;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Structure search: maps the atoms of a query molecule to the atoms of a target molecule.
 * <p>INITMODE_NOHYDROGENS: hydrogens are not represented in the atom arrays, only counted.
 * <p>INITMODE_EXPLICIT: explicit hydrogens are represented in the atom arrays.
 * <p>INITMODE_ALL: explicit and implicit hydrogens are represented in the atom arrays.
 */
public class StructureSearch extends Search
{
	/** hydrogen atoms are not represented in the atom arrays, they are only counted */
	protected static final int INITMODE_NOHYDROGENS=0;

	/** explicit hydrogen atoms are represented in the atom arrays, implicit ones are not */
	private static final int INITMODE_EXPLICIT=1;

	/** implicit hydrogen atoms are represented in the atom arrays as explicit hydrogens */
	private static final int INITMODE_ALL=2;

	// all the 4X4 combination of enh. stereo matching flags
	private static final boolean[][] enhStereoMatching= {
		{true, true, true, true},
		{false, true, false, false},
		{false, true, true, false},
		{false, true, true, true} };

	/**
	 * Hydrogen representation of this side, one of the INITMODE constants; selectInitMode picks it
	 * for both sides through setInitMode, and any change un-initializes the side so its arrays are
	 * rebuilt.
	 */
	private int initMode=INITMODE_EXPLICIT;
	/**
	 * Atomic number (getAtno) of each searched atom by internal atom index; in INITMODE_ALL the
	 * entries after the real atoms are added hydrogens holding 1. matomLength is its used length,
	 * -1 before the first initMolecule.
	 */
	int[] matom;
	protected int matomLength=-1;
	/**
	 * Mass number of each searched atom by internal index; added hydrogens get 0.
	 */
	int[] isotope;
	private int isotopeLength=-1;

	/** compatibility matrix of query atoms (rows) and target atoms (columns) */
	private boolean[] map;

	/**
	 * Saved map rows per depth: slot d holds rows d to qryAtoms-1 as they stood when depth d was
	 * entered, so popMap can undo the narrowing done below that level. In low-memory mode only
	 * slot 0 is used.
	 */
	private boolean[][] mapStack;

	/** for each query atom: index + 1 of the target atom it is currently mapped to */
	protected int[] idx;

	/**
	 * Set by testNode whenever it clears a map entry; refine returns it so callers repeat
	 * refinement until a pass changes nothing.
	 */
	private boolean changed;
	/**
	 * Used by testNode's general case: marks which bond slots of the current target atom are
	 * already taken by an earlier query bond, so one target bond is never given to two query
	 * bonds. Sized by maxbonds.
	 */
	private boolean[] usd;
	private int usdLength=-1;
	/** is used in testNode method to find which query bond may map to which target bond
	 */
	protected int[] ind;
	private int indLength=-1;

	/**
	 * On the query side, set when any atom has a query property, SMARTS tree, bond topology or
	 * lone pair; when sub.hasQueryProperty is false the target skips its property arrays and
	 * compareAtomQueryProperties skips the non-exact checks.
	 */
	boolean hasQueryProperty=false;

	/**
	 * Set at the end of initMolecule and cleared by unInitialize and setHCountMatching; findNext0
	 * falls back to findFirst0 while either side is not initialized.
	 */
	private boolean initialized=false;

	/** whether query QPropertes are initialized already or not */
	private boolean queryPropertiesInitialized=false;

	private boolean chiralityInitialized=false;

	/**
	 * Whether a non-excluded hydrogen atom exists; in INITMODE_NOHYDROGENS it decides whether bond
	 * counts must be corrected for removed neighbours, and isNewOrderedHit reads the query's
	 * value.
	 */
	private boolean hasExplicitHydrogen=false;

	/**
	 * Atoms of the molecule by molecule index; the array may be longer than atomsLength, in which
	 * case its tail is null.
	 */
	MolAtom[] atoms;
	int atomsLength=-1;
	/**
	 * Internal atom index to molecule atom index; -1 marks a hydrogen added in INITMODE_ALL, which
	 * has no atom in the molecule.
	 */
	int[] atomIdxInAtomsArray;
	int atomIdxInAtomsArrayLength=-1;
	/**
	 * Molecule atom index to internal atom index; -1 for excluded atoms, lone pair atoms and, in
	 * INITMODE_NOHYDROGENS, hydrogens.
	 */
	protected int[] idxAtomInMatomArray;
	protected int idxAtomInMatomArrayLength=-1;

	/**
	 * Number of bond slots of each internal atom; the atom's slots run from bondidx[k] to
	 * bondidx[k]+abonds[k]-1 in bto, bFrom and btyp. A bond between two searched atoms appears
	 * twice, once from each end.
	 */
	int[] abonds;
	int[] bondidx;
	/**
	 * Bond type per bond slot; bonds of added hydrogens get 1.
	 */
	int[] btyp;
	int btypLength=-1;
	/**
	 * bFrom and bto hold the internal indices of the slot's own atom and of its neighbour.
	 */
	int[] bFrom;
	int[] bto;
	private int btoLength=-1;

	/**
	 * Largest abonds value seen; sizes usd and ind, which only ever hold the bonds of one atom.
	 */
	private int maxbonds=0;
	/**
	 * Element lists of LIST and NOTLIST atoms packed one after another; lstidx gives an atom's
	 * start and lstcnt its length, with -1 and 0 for atoms without a list.
	 */
	private int[] lst;
	private int[] lstcnt;
	private int[] lstidx;
	int[] acharge;
	private int[] radical;
	/**
	 * In INITMODE_NOHYDROGENS the number of hydrogens folded into each atom, explicit and
	 * implicit; on the target side initQueryProperties may reuse it for the total hydrogen count
	 * that a query H property needs.
	 */
	int[] hcount;
	private int hcountLength=-1;
	/**
	 * Start offset of each atom's entries in hydrogens.
	 */
	private int[] hidx;
	/**
	 * For each hydrogen folded into an atom in INITMODE_NOHYDROGENS: the molecule index of an
	 * explicit hydrogen, or the negated index of the heavy atom for an implicit one
	 * (Integer.MIN_VALUE for atom 0). compareHydrogens counts only the non-negative entries.
	 */
	int[] hydrogens;
	private int hydrogensLength=-1;
	/**
	 * The query property arrays from here on are indexed by internal atom index. On the query side
	 * -1 means no constraint; on the target side they hold computed values and are built only when
	 * the query needs them. Each Length field is -1 while its array is not in use.
	 */
	int[] connection;
	private int connectionLength=-1;
	int[] explConnection;
	private int explConnectionLength=-1;
	int[] valence;
	private int valenceLength=-1;
	int[] hydrogen;
	private int hydrogenLength=-1;
	/**
	 * Per query atom the char '=' when the target hydrogen count must equal hydrogen[j], or '>'
	 * when it must be at least that value.
	 */
	private int[] hydrogenGreaterRelation;
	int[] implH;
	private int implHLength=-1;
	int[] aromatic;
	private int aromaticLength=-1;
	int[] ringCount;
	private int ringCountLength=-1;
	int[] smallestRingSize;
	private int smallestRingSizeLength=-1;
	private int[] substCount;
	private int substCountLength=-1;
	private int[] ringBondCount;
	private int ringBondCountLength=-1;
	/**
	 * Set when a query atom carries the u property; the value itself is read back from the atom
	 * when comparing.
	 */
	private boolean hasUnSaturatedFlag=false;

	/**
	 * Stereo value from getAtomStereo for each internal atom, 0 when the atom has none.
	 */
	int[] atomStereo;
	private boolean hasAtomStereo;
	private boolean hasEnhAtomStereo;
	/**
	 * Enhanced stereo group type and number per internal atom, allocated only when some atom has a
	 * group or initChirality builds a shared group; numbers stay -1 except for types 2 and 3.
	 */
	private int[] stereoGroupType;
	private int[] stereoGroupNumber;
	/**
	 * For a chiral query atom, the first chiral atom in chiralAtoms order with the same group type
	 * and number, or -1; compareChiralities uses the target atom already mapped to it to check
	 * that both match in the same direction.
	 */
	private int[] prevIndexInStereoGroup;

	/**
	 * Parity per internal atom from getParity; bit 0x40 is tested apart from the other bits in
	 * several comparisons.
	 */
	int[] parity;

	private int parityLength=-1;
	/** count of searched atoms in the target in the middle of the search */
	private int strAtoms=0;
	/** count of searched atoms in the query in the middle of the search */
	int qryAtoms=0;

	/** query, which should match to target */
	protected StructureSearch sub;

	/** depth of the search */
	int depth;
	/** contains the hits from the beginning of a search
	 */
	ArrayList hits=null;

	/** contains the neighbors of a chiral center
	 */
	protected int[] chneib=new int[10];

	/** flag for indicating whether to compare atom stereo centers or not during matching */
	protected boolean isStereoSearch=true;

	/** Whether any double bond stereo record exists or not.
	 */
	boolean hasDoubleBondStereo;

	/** Whether to store the hitlist or not */
	protected boolean isHitArrayNeeded=true;

	/**
	 * When true the whole target must be covered: isValidHitInner rejects hits that leave a
	 * non-hydrogen target atom unmapped, and preCheck may compare atom and bond counts.
	 */
	private boolean exactTopologyMatching=false;

	/**
	 * When true bonds need identical types, topology flags and SMARTS bond trees on both sides,
	 * and the target side prepares its own SMARTS bond trees.
	 */
	private boolean exactBondMatching=false;

	/** if true, than matching atom and bond stereo must be the same in mol1 and mol2 */
	protected boolean exactStereoMatching=false;

	/**
	 * When true, hits with the same atoms in a different order are kept as separate hits.
	 */
	private boolean orderSensitiveSearch=false;

	/**
	 * Molecule indices of atoms left out of the search, sorted and without duplicates so
	 * isExcluded can use binary search; excludedAtomsLength is -1 until a list is first set.
	 */
	private int[] excludedAtoms;

	private int excludedAtomsLength=-1;

	/** indicates, which part is used for a query */
	protected boolean _IAmTheQuery=false;

	/**
	 * True when some query row of map has no allowed target atom, meaning no hit is possible from
	 * the current state; set by initMaps and refine and read by their callers.
	 */
	private boolean foundZeroLineInMap=false;

	/**
	 * Connected component number per internal atom, built only after the search switches to
	 * exhaustive mode.
	 */
	protected int[] component = null;

	/**
	 * Component value for target atoms that no query atom may take; it differs from -1, which
	 * calculateComponents uses for atoms not yet visited.
	 */
	protected static final int NOT_MATCHING = -2;

	/** Number of elements in a CTI record.
	 */
	protected static final int CTI_COUNT = 4;

	/** Index of bond in CTInfo record.
	 */
	protected static final int CTI_INDEX_DB = 0;

	/** Index of first neighbour in CTInfo record.
	 */
	protected static final int CTI_INDEX_A1 = 1;

	/** Index of second neighbour in CTInfo record.
	 */
	protected static final int CTI_INDEX_A2 = 2;

	/** Index of type in CTInfo record.
	 */
	protected static final int CTI_INDEX_TYPE = 3;

	/** maximum neighbour counts for array sizing for list of neighbours */
	private static final int CTI_MAX_NEIB = 10;


	/** actual number of records in the ctiRecords array
	*/
	protected int ctiRecordsLength = 0;


	/** CTInfo records, CTI_COUNT ints each:
	 * double bond index, neighbour of the first atom, neighbour of the second atom, stereo type.
	 */
	protected int[] ctiRecords = null;

	/* For d-bonds:
	 * array for waiting: contains max(a1,a2,neib1,neib2) for each record.
	 */
	protected int[] dBSWaitsFor = null;

	/* For d-bonds:
	 * array for sorting dBSWaitsFor: contains new coordinates of records.
	 */
	protected int[] dBSRecord = null;

	/** the whole molecule */
	protected Molecule	molecule;

	/**
	 * SMARTS evaluation results kept between calls; unInitialize clears them.
	 */
	HashMap recursiveSmartsResults = null;

	/** whether a perfect search type is used */
	private boolean isPerfectSearch=false;


	/**
	 * Set to true by initSearch and to false by switchToExhaustiveMode; while false,
	 * isCompatibleIdx also requires query atoms of one connected component to map into one target
	 * component.
	 */
	private boolean isFastSearch = true;


	/**
	 * Count of atoms per atomic number for numbers 2 to 108, with stat_atomTypeCountsLength the
	 * highest such number present; statCheck compares query and target counts before any mapping
	 * is built.
	 */
	private int[] stat_atomTypeCounts = null;

	private int stat_atomTypeCountsLength = 0;

	/**
	 * Counts of bond types 1 to 4 over bonds whose both ends are counted atoms, indexed by type.
	 */
	protected int[] stat_bondTypeCounts = null;

	private boolean isComponentInitialized = false;


	// for smarts atom and bond match
	/** if any SMARTS atomic expression exists, then for each query atom:
	 * index: index of smarts tree, null if no smarts. */
	public SimpleNode[] smartsAtomTrees = null;

	/** initialization data for smartsAtomMatcher and smartsBondMatcher */
	InitializationIndicator targetInit = new InitializationIndicator();

	/** ring classifier of the target molecule */
	RingClassifier targetRingClassifier = null;

	/** The array indicating topologcal features of the needed bonds.
	 * (RING, or CHAIN)
	 */
	int[] bondTopology = null;

	/** if any SMARTS bond expression exists, then for id[i]==x, record at index i contains
	 * index to corresponding smartsTrees (null if no smarts)
	 */
	public SimpleNode[] smartsBondTrees = null;

	/** component level grouping numbers of the atoms */
	private int[] componentLevelGrouping = null;
	/**
	 * componentLevelGrouping holds the c property of each query atom (-1 when absent) on the query
	 * side and the fragment id of each internal atom on the target side.
	 */
	private int componentLevelGroupingLength = -1;

	/**
	 * Cleared by initMaps; when set and the query has SMARTS atom trees, testChirality evaluates
	 * the trees again once a full mapping exists.
	 */
	boolean needToRepeatChiralCheck = false;

	/* holds source molecules of query, if it is rearranged. */
	private Molecule origQuery;

	/* maps rearranged query atom indices to original ones. */
	private int[] queryRearrangedToOrig;

	/* maps original query atom indices to rearranged ones. */
	private int[] queryOrigToRearranged;

	// for storing info on query atoms, which need chirality checks
	// at some node (maybe a leaf) atoms in this array at greater indices will have
	// consumed all their neighbours
	private int[] chiralAtoms;
	/**
	 * chiralAtoms lists the query's stereo atoms sorted by chiralAtomWaitsFor, the greatest
	 * internal index among the atom and its neighbours; when the search reaches that depth every
	 * atom involved is placed and the chirality can be tested.
	 */
	private int[] chiralAtomWaitsFor;
	/**
	 * Number of used entries in chiralAtoms and chiralAtomWaitsFor.
	 */
	private int chiralAtomsLenght;

	/** set to stop a running search. */
	protected volatile boolean stopping=false;

	/* contains the number of significants lone pairs on each atom. The values depend on phase of query or target:
	 * contains precalculated lone pair count on targets and lone pair neighbor count on queries.
	 */
	private int[] lPCount;
	/**
	 * hasLP is set when the molecule has lone pair atoms; lpIndices receives their molecule
	 * indices in ascending order from initMolecule.
	 */
	private boolean hasLP;
	private IntVector lpIndices;

	/** contains neighbors of a1 */
	protected int[] neib1=new int[CTI_MAX_NEIB];
	/** contains neighbors of a2 */
	protected int[] neib2=new int[CTI_MAX_NEIB];


	/**
	 * Set by compareAtoms when an isotope mismatch is noted but the remaining checks still run;
	 * compareAtoms returns false for it at the end.
	 */
	boolean exactIsotopeFailed=false;

	/** contains all the additional molecule specific checks */
	ArrayList molcomparators = new ArrayList();
	/**
	 * usedMolComparators are consulted for every atom pair, bond pair and partial hit;
	 * maybeUsedMolComparators wait for the target and join the used list when isUsefulForTarget
	 * returns 0.
	 */
	ArrayList usedMolComparators = null;
	ArrayList maybeUsedMolComparators = new ArrayList();

	/**
	 * The standard comparators from createMolComparators are added once per StructureSearch
	 * instance.
	 */
	boolean areStandardMolComparatorsAdded = false;

	/** whether we are in a Markush search or not */
	protected boolean isMarkushSearch = false;

	private static final int LOWMEM_MODE_AUTO = 0;
	private static final int LOWMEM_MODE_ON = 1;
	private static final int LOWMEM_MODE_OFF = 2;
	/**
	 * lowMemMode is the requested mode; in LOWMEM_MODE_AUTO initMapStack sets currLowMemMode per
	 * search by comparing the total snapshot size with LOWMEM_MODE_LIMIT, 1048576 map cells.
	 */
	private int lowMemMode = LOWMEM_MODE_AUTO;
	private int currLowMemMode = LOWMEM_MODE_OFF;
	private static final long LOWMEM_MODE_LIMIT = 1048576L;

	/**
	 * True when some stereo atom has parity bit 0x40 clear; preCheck rejects a target lacking such
	 * an atom when the query has one.
	 */
	private boolean hasSpecificAtomStereo = false;

	/**
	 * Under exact query atom matching, aromatic values also carry the query flag shifted left by
	 * QUERY_AROMATICITY_SHIFT; QUERY_AROMATICITY_MASK, 96, covers bits 5 and 6 where that shifted
	 * flag lies.
	 */
	public static final int QUERY_AROMATICITY_SHIFT = 5;
	private static final int QUERY_AROMATICITY_MASK = 96;

	/**
	 * hits is created here and later only cleared, so findAll and the duplicate checks have a list
	 * to read from the first search on.
	 */
	public StructureSearch()
	{
		super();
		hits=new ArrayList();
	}

	public Molecule getQuery()
	{
		// The query molecule is the one held by sub, which may be an Sgroup-expanded clone or a
		// rearranged copy of the molecule given to setQuery.
		return (sub!=null) ? sub.getTarget() : null;
	}
	/** sets the query
	 * @param mol molecule to be searched
	*/
	public void setQuery(Molecule mol)
	{
		// A fresh query searcher each time means no array or flag of a previous query survives;
		// _IAmTheQuery makes it keep query properties, SMARTS trees and cis/trans filtering on its
		// own side.
		sub=new StructureSearch();
		sub._IAmTheQuery=true;
		queryPropertiesInitialized=false;
		chiralityInitialized=false;
		clearMatch();
		sub.setTarget(mol);
		// Runs after the query is set so this side's targetInit is refilled from the new
		// sub.targetInit.
		unInitialize();
	}

	/** sets the query
	 * @param mol molecule to be searched
	 * @param exclude excluded atoms of the query
	*/
	public void setQuery(Molecule mol, int[] exclude) {
	    // The excluded indices are checked against the atom count of the molecule sub now holds,
	    // which after Sgroup expansion may be a clone of mol.
	    setQuery(mol);
	    sub.excludeAtoms(exclude);
	}

	/** returns the target
	*/
	public Molecule getTarget()
	{
		return molecule;
	}

	/** sets the target
	 * @param mol molecule for searching
	*/
	public void setTarget(Molecule mol)
	{
		// if it has Sgroups, then we should clone it and expand them
		// so that they affect the matching
		Molecule molClone = mol;
		// Sgroups are expanded on a clone so the caller's molecule stays unchanged; if expansion
		// reports failure the original is used unexpanded.
		if(mol.getSgroupCount() > 0) {
			molClone = (Molecule)mol.clone();
			if(!(molClone.expandSgroups())) {
				molClone = mol;
			}
		}

		molecule = molClone;
		// Earlier exclusions refer to the previous molecule and are dropped.
		excludedAtoms=null;
		excludedAtomsLength=-1;

		clearMatch();
		unInitialize();
	}

	/** sets the target
	 * @param mol molecule for searching
	 * @param exclude excluded atoms of the target
	*/
	public void setTarget(Molecule mol, int[] exclude)
	{
		setTarget(mol);
	    excludeAtoms(exclude);
	}

	/* Adds a molecule comparator, which is used for custom matching.
	 */
	public void addComparator(MolComparator mc)
	{
		molcomparators.add(mc);
		mc.setSearcher(this);
	}

	/* Setups of exclude feature.
	*/
	private final void excludeAtoms(int[] exclude)
	{
	    // A null or empty array clears the existing exclusions. Indices outside 0 to atomCount-1
	    // are dropped and the rest sorted and deduplicated: {5, -1, 2, 5, 99} on a 10-atom
	    // molecule leaves {2, 5}.
	    int ec = (exclude != null && exclude.length != 0) ? exclude.length : 0;
	    if (excludedAtomsLength > 0) {
		excludedAtomsLength = 0;
	    }

	    if (ec == 0) {
		return;
	    }

	    excludedAtoms=ArrayTools.initArray(excludedAtoms, ec, -1);
	    excludedAtomsLength=0;
	    int ac=molecule.getAtomCount();
	    for (int i = 0; i < ec; i++) {
		int e = exclude[i];
		if (e > -1 && e < ac) {
		    excludedAtoms[excludedAtomsLength] = e;
		    excludedAtomsLength++;
		}
	    }

	    // Sorting comes first because duplicate removal only compares neighbours, and isExcluded's
	    // binary search needs the order too.
	    Arrays.sort(excludedAtoms, 0, excludedAtomsLength);
	    for (int i = 0; i < excludedAtomsLength - 1; i++) {
		if (excludedAtoms[i] == excludedAtoms[i+1]) {
		    System.arraycopy(excludedAtoms, i+1,
				     excludedAtoms, i, excludedAtomsLength - i - 1);
		    excludedAtomsLength--;
		    i--;
		}
	    }
	}


	/**
	 * Inserts one molecule index into the sorted exclusion list unless already present, keeping
	 * the order isExcluded relies on.
	 */
	private final void addExcluded(int ex)
	{
		int foundIndex = ArrayTools.binarySearch(excludedAtoms, ex, 0, excludedAtomsLength - 1);
		if (foundIndex >= 0) {
			return;
		}

		excludedAtoms=ArrayTools.extendArray(excludedAtoms, excludedAtomsLength + 1);
		// For example with {2, 7} and ex = 5 the search gives -2, the insertion point is 1, 7
		// moves right and the list becomes {2, 5, 7}.
		int insertionPoint = -foundIndex-1;	// where the new value should be inserted

		if (insertionPoint < excludedAtomsLength) {
			System.arraycopy(excludedAtoms, insertionPoint,
								excludedAtoms, insertionPoint + 1, excludedAtomsLength - insertionPoint);
		}

		excludedAtoms[insertionPoint]=ex;
		// A length of -1 means no list was set yet, so the first insertion makes it 1.
		if (excludedAtomsLength == -1) {
		    excludedAtomsLength = 1;
		} else {
		    excludedAtomsLength++;
		}
	}

	public final int excludedQueryAtomCount()
	{
		// Both counts are 0 while no exclusion list has been set.
		return (sub != null && sub.excludedAtomsLength > 0) ? sub.excludedAtomsLength : 0;
	}

	public final int excludedTargetAtomCount()
	{
		return (excludedAtomsLength > 0) ? excludedAtomsLength : 0;
	}

	/**
	 * Marks everything for rebuild on the next initSearch; on the target side targetInit is
	 * refilled from the query's so the query's recorded needs survive the reset.
	 */
	public void unInitialize()
	{
	    initialized=false;
	    queryPropertiesInitialized=false;
	    chiralityInitialized=false;
	    isComponentInitialized=false;
	    hits.clear();
		if(targetInit != null) {
			targetInit.clear();
			if(!_IAmTheQuery && sub != null) {
				targetInit.fill(sub.targetInit);
			}
			smartsAtomTrees = null;
			if(recursiveSmartsResults != null) {
				recursiveSmartsResults.clear();
			}
		}
		// Zero length makes statCheck recount the statistics.
		stat_atomTypeCountsLength = 0;
		aromaticLength=-1;
		bondTopology = null;
	    hasLP = false;
	    if(lpIndices != null) {
			lpIndices.removeAllElements();
	    }
	}

	/**
	 * The stored flag is the inverse of the subgraph setting, so equality with value means a
	 * change; both sides are reset only then.
	 */
	public boolean isSubgraphSearch() { return !exactTopologyMatching; }
	public void setSubgraphSearch(boolean value)
	{
		if (exactTopologyMatching == value) {
			exactTopologyMatching=!value;
			unInitialize();
			if(sub != null) {
				sub.unInitialize();
			}
		}
	}

	/** all query feature must be the same in the target */
	public boolean isExactAtomMatching()
	{
		return isExactChargeMatching() && isExactIsotopeMatching() && isExactQueryAtomMatching() && isExactRadicalMatching();
	}
	/** all query feature must be the same in the target, eg. pseudo and r-group atoms must match their name of the query's pseudo or
	 *  R atoms
	 */
	public void setExactAtomMatching(boolean value)
	{
		setExactRadicalMatching(value);
		setExactIsotopeMatching(value);
		setExactChargeMatching(value);
		setExactQueryAtomMatching(value);
	}

	/** if is true, than matching atom stereo (and bond stereo) must be the same in mol1 and mol2 */
	public boolean isExactStereoMatching()
	{
		return exactStereoMatching;
	}
	/** if is true, than matching atom stereo (and bond stereo) must be the same in mol1 and mol2 */
	public void setExactStereoMatching(boolean value)
	{
		// initChirality handles relative stereo differently under exact matching, so the chirality
		// arrays are rebuilt when the flag changes.
		if (exactStereoMatching != value) {
			exactStereoMatching = value;
			chiralityInitialized = false;
		}
	}

	public void setOrderSensitiveSearch(boolean value)
	{
		orderSensitiveSearch = value;
	}


	protected boolean isOrderSensitiveSearch()
	{
		return orderSensitiveSearch;
	}

	/* Answers whether the atom is excluded or not.
	 *
	 */
	public final boolean isExcluded(int index)
	{
	    // A length of 0 or -1 means no exclusions; otherwise binary search on the sorted list.
	    if (excludedAtomsLength <= 0) {
		return false;
	    }

	    int foundIndex = ArrayTools.binarySearch(excludedAtoms, index, 0, excludedAtomsLength - 1);

	    return foundIndex >= 0 ? true : false;
	}

	/**
	 * Fills neib with the internal indices of single-bonded neighbours of atomidx, skipping bond
	 * slot bondIdx, and returns their count; at most 10 are kept, the size of neib1 and neib2.
	 */
	private final int collectNeighbors(int atomidx, int bondIdx, int[] neib)
	{
		int c = 0;
		for (int i = 0;i < abonds[atomidx];i++) {
			int otherBondIdx = bondidx[atomidx] + i;
			if (otherBondIdx != bondIdx && btyp[otherBondIdx] == MolBond.SINGLE) {
				int otherAtomIdx = bto[otherBondIdx];
				neib[c++] = otherAtomIdx;
				if (c == 10) {
					return c;
				}
			}
		}
		return c;
	}



	public void setVerbose(boolean verbose)
	{
		super.setVerbose(verbose);
		if (sub != null) {
		    sub.setVerbose(verbose);
		}
	}

	/**
	 * Only raises the volatile flag; findNext0 and initMaps check it, and findFirst, findNext,
	 * findAll and isMatching clear it on entry.
	 */
	public void stop() {
        stopping = true;
    }

	/**
	 * Stores one cis/trans record per pair of single-bonded neighbours across the double bond; two
	 * neighbours on one end and one on the other give two records.
	 */
	protected void storeCTIForBond(int bondIdx, MolBond bond, int atom1_idx, int atom2_idx)
	{
            // atom1_idx must be the lower index
            if (atom1_idx > atom2_idx) {
                int t = atom1_idx;
                atom1_idx = atom2_idx;
                atom2_idx = t;
            }

            MolAtom atom1 = atoms[atomIdxInAtomsArray[atom1_idx]];
            int neibCount1 = collectNeighbors(atom1_idx, bondIdx, neib1);

            MolAtom atom2 = atoms[atomIdxInAtomsArray[atom2_idx]];
            int neibCount2 = collectNeighbors(atom2_idx, bondIdx, neib2);

            boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);

            // Ends with more than three edges or without a single-bonded neighbour give no record.
            if (neibCount1 <= 0 || atom1.getEdgeCount() > 3 || neibCount2 <= 0 || atom2.getEdgeCount() > 3) {
                return;
            }

            // add up every possible record
            for (int j = 0; j < neibCount1; ++j) {
                for (int k = 0; k < neibCount2; ++k) {
                    int type;
                    if (isWigglyDoubleBond) {
                        // 224 is 0xe0, all three bits that printDBS shows as C, T and U.
                        type = 224;
                    } else {
                        // indices in the atoms array
                        int n1 = atomIdxInAtomsArray[neib1[j]], n2 = atomIdxInAtomsArray[neib2[k]];
                        // A negative index is a hydrogen added in INITMODE_ALL, which has no
                        // molecule atom to read stereo from; the query side and perfect searches
                        // skip it, otherwise the target stores -1, which areMatchingCTITypes lets
                        // match any query type.
                        if (n1 >= 0 && n2 >= 0) {
                                type = getStereo2(bond, n1, n2);
                        } else {
                            if (_IAmTheQuery || isPerfectSearch) {
                    	        continue;
                            }
                            type = -1; // impossible
                        }
                    }
                    if (verbose) {
                       printDBS(neib1[j], atom1_idx, atom2_idx, neib2[k], type);
                    }

                    // On the query side, records with all three 0xe0 bits set are dropped unless
                    // the search is perfect.
                    if (!_IAmTheQuery || isPerfectSearch || (type & 0xe0) != 0xe0) {
                        storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                    }

                }
	    }
	}

	/**
	 * Keeps only the three 0xe0 bits of the molecule's value for this neighbour pair; option 12
	 * being 2 is passed on as the boolean argument.
	 */
	private int getStereo2(MolBond bond, int n1, int n2)
	{
		int ssho = getOption(12);
		return molecule.getStereo2(bond, atoms[n1], atoms[n2], ssho == 2) & 0xe0;
	}


	/**
	 * True when either end has more than three bonds or has a bond with stereo1 value 24 that
	 * starts at that end.
	 */
	protected boolean isWigglyDoubleBond(MolAtom atom1, MolAtom atom2)
	{
		int bc1 = atom1.getBondCount(), bc2 = atom2.getBondCount();
		if (bc1 > 3 || bc2 > 3) {
			return true;
		}

		for (int i = 0; i < bc1; ++i) {
			MolBond neighbourBond = atom1.getBond(i);
			int stereo1 = neighbourBond.getStereo1(atom1);
			if (stereo1 == 24 && atom1 == neighbourBond.getAtom1()) {
				return true;
			}
		}
		for (int i = 0; i < bc2; ++i) {
			MolBond neighbourBond = atom2.getBond(i);
			int stereo1 = neighbourBond.getStereo1(atom2);
			if (stereo1 == 24 && atom2 == neighbourBond.getNode1()) {
				return true;
			}
		}
		return false;
	}


	/** Adds a new CT record to the record list.
	 */
	protected void storeCTInfo(int bondIdx, int neibOne, int neibTwo, int type)
	{
            // Grows the array by one record of CTI_COUNT ints. initDBStereo stores records in
            // ascending bond slot order, which findCTIRecs's binary search depends on.
            ctiRecords = ArrayTools.extendArray(ctiRecords,
                (ctiRecordsLength+1)*CTI_COUNT);
	    int ix = ctiRecordsLength * CTI_COUNT;

	    ctiRecords[ix + CTI_INDEX_DB] = bondIdx;
	    ctiRecords[ix + CTI_INDEX_A1] = neibOne;
	    ctiRecords[ix + CTI_INDEX_A2] = neibTwo;
	    ctiRecords[ix + CTI_INDEX_TYPE] = type;

	    ++ctiRecordsLength;
	    hasDoubleBondStereo = true;
	}


	/** Should it check CT compatibility with this bond ?
	 * @return true if the cis/trans records of this double bond are needed
	*/
	protected boolean isCTCheckNeeded(MolBond bond, boolean daylightFormat)
	{
	    // Only with stereo search on. The target side needs records only when the query has double
	    // bond stereo, exact stereo matching is on, or no query is set. A non-exact query under
	    // mode 1 keeps every double bond of Daylight input but only bonds with flag 0x100
	    // otherwise; other non-zero modes keep none.
	    if (
	    	(_IAmTheQuery || exactStereoMatching || sub == null || sub.hasDoubleBondStereo) && isStereoSearch
			&& bond.getType() == MolBond.DOUBLE) {
			if (!exactStereoMatching && _IAmTheQuery && doubleBondStereoMatchingMode != 0) {

				if (doubleBondStereoMatchingMode == 1) {

					// daylight format: every double bond,
					// other formats: only bonds flagged as stereo

					return daylightFormat || (bond.getFlags() & 0x100) == 256;
				}
				return false;
			} else {
				return true;
			}
	    }
	    return false;
	}

	protected void printDBS(int a1, int a2, int a3, int a4, int bondType)
	{
	    // Debug line for one record: the four atoms and the C, T and U bits, or IMP for the -1
	    // type.
	    System.out.print(_IAmTheQuery ? "Query : " : "Target: ");
	    System.out.print("[" + a1 + "]-[" + a2 + "]=[" + a3 + "]-[" + a4 + "] : ");
	    if (bondType == -1) {
		System.out.print("IMP");
	    } else {
		System.out.print(((bondType&0x40) > 0) ? "C" : " ");
		System.out.print(((bondType&0x20) > 0) ? "T" : " ");
		System.out.print(((bondType&0x80) > 0) ? "U" : " ");
	    }
	    System.out.println("");
	}


	/** sets whether atom stereo centers should be taken into account
	 * during matching.
	 * @param value true if stereo centers are to be used, false otherwise
	 */
   public void setStereoSearch( boolean value )  {
       // The query side is kept in step, and chirality is rebuilt only when the value actually
       // changes.
       if(isStereoSearch != value) {
	   isStereoSearch = value;
	   chiralityInitialized = false;
	   if(sub != null) {
	       sub.setStereoSearch(value);
	   }
       }
   }


	/** sets whether double bond stereo flags should be taken into account
	 *	during matching
	 * @param value true if stereo informations are to be used, false otherwise
	 */
	public void setStereoCareChecking(boolean value) {
		// true becomes mode 1 and false mode 0; compareCT ignores cis/trans entirely only in mode
		// 2.
		int dBSMM = value ? 1 : 0;
		if(doubleBondStereoMatchingMode != dBSMM) {
			doubleBondStereoMatchingMode = dBSMM;
			if(sub != null) {
				sub.setDoubleBondStereoMatchingMode(dBSMM);
			}
		}
	}


	/** returns hit indices as original target atom indices; for the added hydrogens the negative
	 * index of their neighbour atom is returned
	 */
	protected final int[] restoreHitIndexes(int[] hit)
	{
		// hit holds internal target indices in query order; one result entry is made per query
		// atom that is neither excluded nor a lone pair, holding the molecule index of its target
		// atom.
		int r = sub.getTotalOrigAtoms();
		int[] result = new int[r];

		int j = 0;
		int k = 0;
		int totalOrigAtoms = getTotalOrigAtoms();
		for (int i = 0; i < sub.atomsLength; i++) {
			if (!sub.isExcluded(i) && sub.atoms[i].getAtno() != MolAtom.LP) {
				// Indices at or past the real atom count belong to added hydrogens and are
				// reported as the negated molecule index of the heavy atom their single bond leads
				// to, with Integer.MIN_VALUE for atom 0.
				if (hit[j] >= totalOrigAtoms) {
					result[k] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]];
					if (result[k] == 0) {
						result[k] = Integer.MIN_VALUE;
					}
				} else {
					result[k] = atomIdxInAtomsArray[hit[j]];
				}
				j++;
				k++;
			}
		}

		// Lone pair query atoms are put back at their molecule positions. With result {10, 11, 12}
		// and a lone pair at index 1 bonded to atom 0, the array becomes {10, -10, 11, 12}; an
		// isolated lone pair gets Integer.MIN_VALUE + 1.
		if (sub.hasLP) {
			int[] newResult = new int[result.length + sub.lpIndices.size()];
			System.arraycopy(result, 0, newResult, 0, r);
			int newResultLength = r;

			// shifting the neighbors positions out
			for (int l = 0; l < sub.lpIndices.size(); l++) {
				int lpIndex = sub.lpIndices.elementAt(l);
				// lpIndices is ascending, so shifting at each index in turn leaves earlier
				// insertions where they belong.
				System.arraycopy(newResult, lpIndex, newResult, lpIndex + 1, newResultLength - lpIndex);
				newResultLength++;
			}
			for (int l = 0; l < sub.lpIndices.size(); l++) {
				int lpIndex = sub.lpIndices.elementAt(l);
				MolAtom lpAtom = sub.atoms[lpIndex];
				int lpHitValue = Integer.MIN_VALUE + 1;
				if(lpAtom.getEdgeCount() > 0) {
					int qNIndex = sub.molecule.indexOf(lpAtom.getLigand(0));
					lpHitValue = -newResult[qNIndex];
				}
				newResult[lpIndex] = lpHitValue;
			}

			result = newResult;
		}

		return result;
	}


	/**
	 * Number of molecule atoms taking part, without excluded atoms and lone pairs; added hydrogens
	 * are not counted.
	 */
	private int getTotalOrigAtoms()
	{
		int r = atomsLength;
		if (excludedAtomsLength > 0) {
			r -= excludedAtomsLength;
		}
		if (hasLP) {
			r -= lpIndices.size();
		}
		return r;
	}

	/** In case the query was rearranged,
	 * the hit's indices are reordered to fit the query's original atom order.
	 * @param actHit the hit in the rearranged query atom order
	 * @return a hit array in the original query atom order.
	 */
	protected int[] restoreRearrangedHitIndices(int[] actHit)
	{

		// Puts each entry back at the query atom's original position: with rearranged-to-original
		// {2, 0, 1} and hit {7, 8, 9} the result is {8, 9, 7}.
		if (isHitArrayNeeded
			&& sub.queryRearrangedToOrig != null) {
			int[] origHit = new int[actHit.length];
			for (int i = 0; i < actHit.length; i++) {
				origHit[sub.queryRearrangedToOrig[i]] = actHit[i];
			}
			return origHit;
		} else {
			return actHit;
		}

	}

	/**
	 * Copies this side's settings onto the query, then initializes in a fixed order: query atoms
	 * (whose SMARTS analysis fills targetInit) before target atoms, then hydrogen modes,
	 * comparators, and query arrays before target arrays, since the target only builds the
	 * property arrays the query asked for.
	 */
	protected void initSearch() throws SearchException
	{
	    hits.clear();

	    isPerfectSearch = isPerfectSearchType();
	    sub.isPerfectSearch = isPerfectSearch;

	    sub.setDoubleBondStereoMatchingMode(doubleBondStereoMatchingMode);
	    sub.isStereoSearch = isStereoSearch;
	    sub.setTargetAbsoluteStereo(isQueryAbsoluteStereo());
	    sub.setQueryAbsoluteStereo(isQueryAbsoluteStereo());
	    sub.setExactQueryAtomMatching(isExactQueryAtomMatching());

		sub.exactStereoMatching=exactStereoMatching;
		sub.exactTopologyMatching=exactTopologyMatching;

		sub.setHCountMatching(HCountMatching);
		sub.setOptions(options);

		// After each query-side step its recorded needs are copied into this side's targetInit.
		if (!sub.initialized) {
			sub.initAtoms();
			targetInit.fill(sub.targetInit);
		}
		if (!initialized) {
			initAtoms();
		}

		// Needs the atom arrays of both sides; a changed mode un-initializes that side, so the
		// checks below rebuild it.
		selectInitMode();

		if(!areStandardMolComparatorsAdded) {
			createMolComparators();
			areStandardMolComparatorsAdded = true;
		}

		if (!sub.initialized) {
			sub.initMolecule();
			targetInit.fill(sub.targetInit);
			setQueryForComparators();
		}

		if(!sub.queryPropertiesInitialized) {
			sub.initQueryProperties();
			sub.initAromatic();
			targetInit.fill(sub.targetInit);
		}

		if (!initialized) {
			initMolecule();
			setTargetForComparators();
		}
		if (!queryPropertiesInitialized) {
			initQueryProperties();
			initAromatic();
		}

		if (isStereoSearch && !sub.chiralityInitialized) {
			sub.initChirality();
		}
		// Target chirality is needed only when the query has stereo atoms, its SMARTS needs
		// chirality, or exact stereo matching is on.
		if (isStereoSearch && !chiralityInitialized
			&& (sub.hasAtomStereo || targetInit.isChiralityNeeded || exactStereoMatching)) {
				initChirality();
		}

		isFastSearch = true;
	}

	/**
	 * Comparators that waited for the target join the used list when isUsefulForTarget returns 0;
	 * every used one then gets the new target.
	 */
	private final void setTargetForComparators() {
		int mcNo = maybeUsedMolComparators.size();
		for(int i = 0; i < mcNo; i++) {
			MolComparator mc = (MolComparator)maybeUsedMolComparators.get(i);
			mc.setTarget(molecule);
			if(mc.isUsefulForTarget() == 0) {
				addToUsedMolComparators(mc);
			}
		}
		if(usedMolComparators != null) {
			mcNo = usedMolComparators.size();
			for(int i = 0; i < mcNo; i++) {
				MolComparator mc = (MolComparator)usedMolComparators.get(i);
				mc.setTarget(molecule);
			}
		}
	}

	/**
	 * Comparators are sorted anew for a new query: isUsefulForQuery 0 means used for every target,
	 * 1 means decided per target, any other value leaves it out.
	 */
	private final void setQueryForComparators() {
		usedMolComparators = null;
		maybeUsedMolComparators.clear();
		int mcNo = molcomparators.size();
		for(int i = 0; i < mcNo; i++) {
			MolComparator mc = (MolComparator)molcomparators.get(i);
			mc.setQuery(sub.molecule);
			int usefulForQuery = mc.isUsefulForQuery();
			if(usefulForQuery == 0) {
				addToUsedMolComparators(mc);
			} else if(usefulForQuery == 1) {
				maybeUsedMolComparators.add(mc);
			}
		}
	}

	private final void addToUsedMolComparators(MolComparator mc) {
		if(usedMolComparators == null) {
			usedMolComparators= new ArrayList();
		}
		usedMolComparators.add(mc);
	}

	/* Creates the standard comparators, which are used
	* besides the ones added by addComparator.
	*/
	protected void createMolComparators()
	{
		// The component comparator is added only when option 11 is 0; the reacting center
		// comparator is added in every case.
		if(getOption(11) == 0) {
			addComparator(new MDLComponentComparator());
		}
		addComparator(new ReactingCenterComparator());
	}


	/**
	 * contains some heuristic rules that decide which hydrogen
	 * representation to use for the query and the target
	 *
	 */
	protected void selectInitMode()
	{
		// qm and tm are the modes for query and target; they only grow through Math.max, and the
		// target's mode is raised to the query's at the end.
		int qm = 0;
		int tm = 0;

		// query contains hydrogens, R atoms or atom lists
		int ac=sub.atomsLength;
		int i;
		for (i=0;i<ac;i++) {
			int an = sub.atoms[i].getAtno();
			// Query hydrogens (when hits are needed or the hydrogen is special), R-groups and atom
			// lists can stand for target hydrogens, so the target then represents all its
			// hydrogens as atoms.
			if (an == 1 && (isHitArrayNeeded || isSpecialH(sub.atoms[i])) || an == MolAtom.RGROUP || an == MolAtom.LIST || an == MolAtom.NOTLIST) {
				break;
			}
		}
		if (i < ac) {
			tm = Math.max(tm, INITMODE_ALL);
			if (getOption(1) == 1 && (getOption(7) == 1 || getOption(4) == 1 || getOption(5) == 1)) {
				qm = Math.max(qm, INITMODE_ALL);
			} else {
				qm = Math.max(qm, INITMODE_EXPLICIT);
			}
		}
		// pre-matched query hydrogens
        if (qm == 0) {
			// A pre-matched query hydrogen needs an internal index for initMaps to use, so the
			// query then keeps explicit hydrogens.
			for (int j = 0; j < preMatchLength; j++) {
				if (isHydrogen(preMatchQueryAtoms[j], sub.origQuery == null ? sub.molecule : sub.origQuery)) {
					qm = Math.max(qm, INITMODE_EXPLICIT);
				}
			}
		}
		ac=atomsLength;
		if (tm != INITMODE_ALL) {
			// special hydrogens in the target
			for (i=0;i<ac;i++) {
				int an = atoms[i].getAtno();
				if (an == 1 && isSpecialH(atoms[i])) {
					break;
				}
			}
			if (i<ac) {

				tm = Math.max(tm, INITMODE_ALL);
				if (getOption(1) == 1) {
					qm = Math.max(qm, INITMODE_ALL);
				} else {
					qm = Math.max(qm, INITMODE_EXPLICIT);
				}
			}
		}
		// The query's SMARTS analysis can demand all target hydrogens.
		if (targetInit.isAllHydrogensNeeded) {
			tm = Math.max(tm, INITMODE_ALL);
			if (qm == 0) {
				qm = Math.max(qm, INITMODE_EXPLICIT);
			}
		}
		// pre-matched target hydrogens
		if (tm == 0) {
			for (int j = 0; j < preMatchLength; j++) {
				if (isHydrogen(preMatchTargetAtoms[j], molecule)) {
					tm = Math.max(tm, INITMODE_EXPLICIT);
				}
			}
		}

		if (tm < qm) {
		    tm = qm;
		}

		setInitMode(tm);
		// sub.setInitMode may call unInitialize, which would clear the query's targetInit;
		// detaching it during the call keeps the needs the query's SMARTS analysis recorded.
		InitializationIndicator save_ti = sub.targetInit;
		sub.targetInit = null;
		sub.setInitMode(qm);
		sub.targetInit = save_ti;
	}


	/**
	 * A hydrogen is special when it is isolated, isotopic, charged, a radical, has query bonds, or
	 * has exactly one bond and that leads to another hydrogen.
	 */
	private boolean isSpecialH(MolAtom atom)
	{
		return (atom.getEdgeCount() == 0 || atom.getMassno() != 0
			|| atom.getCharge() != 0 || atom.getRadical() != 0
			|| atom.hasQueryBonds() || atom.getEdgeCount() == 1
			&& ((MolAtom)atom.getLigand(0)).getAtno() == 1);
	}

	/** manually set target or query initialization.
	 */
	protected final void setInitMode(int mode)
	{
		if (initMode != mode) {
			this.initMode = mode;
			unInitialize();
		}
	}

	/**
	 * Flattens the molecule in three passes: the first sizes the arrays and fills per-atom data,
	 * the second fills bond slots and folded hydrogens, the third, in INITMODE_ALL only, adds
	 * implicit hydrogens as atoms. For atoms C, O, H with the H on O and 3 implicit hydrogens on
	 * C: ac 3, eh 1, ih 3, so 2 searched atoms in NOHYDROGENS, 3 in EXPLICIT and 6 in ALL.
	 */
	protected void initMolecule() throws SearchException
	{
		hasLP = false;

		int ac=atomsLength;
		// Implicit hydrogen counts by molecule index; negative counts are kept but not added to
		// ih.
		int[] ic=new int[ac];
		int eh=0;
		int ih=0;
		int ex=0;
		int lpc=0;

		idxAtomInMatomArray = ArrayTools.initArray(idxAtomInMatomArray, ac);
		idxAtomInMatomArrayLength = ac;
		for (int i=0;i<ac;i++)
		{
		    if (isExcluded(i)) {
			ex++;
		    } else {
			int atno=atoms[i].getAtno();
			if (atno == 1) {
				eh++;
			} else if(atno == MolAtom.LP) {
				hasLP = true;
				if(lpIndices == null) {
					lpIndices = new IntVector();
				}
				lpIndices.addElement(i);
				lpc++;
			} else {
				ic[i]=atoms[i].getImplicitHcount();
				if (ic[i]>=0) {
					ih+=ic[i];
				}
			}
		    }
		}
		hasExplicitHydrogen = (eh != 0);

		int atomsInSearch=ac-ex-lpc;

		if(initMode==INITMODE_NOHYDROGENS)
		{
			atomsInSearch-=eh;
		} else if(initMode==INITMODE_ALL)
		{
			atomsInSearch+=ih;
		}
		matom=ArrayTools.initArray(matom, atomsInSearch);
		abonds=ArrayTools.initArray(abonds, atomsInSearch);
		isotope=ArrayTools.initArray(isotope, atomsInSearch, 0);
		atomIdxInAtomsArray=ArrayTools.initArray(atomIdxInAtomsArray, atomsInSearch);
		matomLength=atomsInSearch;
		isotopeLength=atomsInSearch;
		atomIdxInAtomsArrayLength=atomsInSearch;


		int k=0;
		int i, a=0, b=0;
		for (i=0;i<ac;i++) {
		    idxAtomInMatomArray[i] = -1;

								int an=atoms[i].getAtno();
			if (!isExcluded(i) && an != MolAtom.LP) {
				int o=atoms[i].getEdgeCount();
				int numLigands = o;
				// The edge count is corrected only when neighbours can be missing from the arrays:
				// folded hydrogens, lone pairs or excluded atoms.
				if (( (initMode == INITMODE_NOHYDROGENS && hasExplicitHydrogen)
						  || lpc > 0
						  || excludedAtomsLength > 0)) {// if contains hydrogen

					for (int j=0;j<numLigands;j++) {
						MolAtom oatom=(MolAtom)atoms[i].getLigand(j);
						int h=molecule.indexOf(oatom);
						int atno = oatom.getAtno();
						// excluded neighbours and lone pairs are not counted
						if ((isExcluded(h) && (initMode!=0 || atno!=1)) || atno == MolAtom.LP) {
							// Excluded hydrogens in NOHYDROGENS mode are not subtracted here;
							// removing them is left to the getExplicitHcount subtraction below.
							o--;
						}
					}
				}// if contains hydrogen
				// In NOHYDROGENS mode hydrogens get no internal index, and their bonds are taken
				// off the heavy atom's slot count.
				if (initMode==0) {
					if (an==1) {
						continue;
					}
					o-=atoms[i].getExplicitHcount();
				} else if (initMode==INITMODE_ALL)
				{
					// In INITMODE_ALL implicit hydrogens get bond slots at the end of the heavy
					// atom's slots.
					o+=ic[i];
				}
				abonds[k]=o;
				if (maxbonds<abonds[k]) {
					maxbonds=abonds[k];
				}
				a+=abonds[k];
				// The total list length sizes lst.
				if (an==MolAtom.LIST || an==MolAtom.NOTLIST) {
					b+=atoms[i].getList().length;
				}
				matom[k]=an;
					    isotope[k]=atoms[i].getMassno();
				atomIdxInAtomsArray[k] = i;
				idxAtomInMatomArray[i] = k;
				k++;
			}
		}

		// Each added hydrogen also needs one slot for its own bond back to the heavy atom.
		if(initMode==INITMODE_ALL)
		{
			a+=ih;
		}
		bto=ArrayTools.initArray(bto, a);
		bFrom=ArrayTools.initArray(bFrom, a);
		btyp=ArrayTools.initArray(btyp, a);

		btoLength=a;
		btypLength=a;

		lst=ArrayTools.initArray(lst, b);
		bondidx=ArrayTools.initArray(bondidx, atomsInSearch);
		lstidx=ArrayTools.initArray(lstidx, atomsInSearch, 0);
		lstcnt=ArrayTools.initArray(lstcnt, atomsInSearch, 0);
		acharge=ArrayTools.initArray(acharge, atomsInSearch, 0);
		radical=ArrayTools.initArray(radical, atomsInSearch, 0);
		usd=ArrayTools.initArray(usd, maxbonds);
		ind=ArrayTools.initArray(ind, maxbonds);
		usdLength=maxbonds;
		indLength=maxbonds;
		hasDoubleBondStereo = false;
	    ctiRecordsLength = 0;


	    boolean isDaylightFormat = MolHandler.isDaylightFormat(molecule.getInputFormat());
	    boolean hadDBSInSmarts = smartsBondTrees != null && hasDoubleBondStereo;
		if(initMode == INITMODE_NOHYDROGENS) {
			hcount=ArrayTools.initArray(hcount, atomsInSearch, 0);
			hidx=ArrayTools.initArray(hidx, atomsInSearch, 0);
			hcountLength = atomsInSearch;
			hydrogens=ArrayTools.initArray(hydrogens, (eh + ih) * 3, 0);
			hydrogensLength = (eh + ih) * 3;

		} else {
            // Outside NOHYDROGENS the folded-hydrogen data is marked empty, keeping -1 for arrays
            // never allocated; compareHydrogens tests hydrogensLength > 0.
            if (hcountLength != -1) {
                hcountLength = 0;
            }
			if(hydrogensLength != -1) {
            	hydrogensLength = 0;
			}
        }

		k=0;
		a=0;
		b=0;
		int h=0;
		for (i=0;i<ac;i++) {
			int an=atoms[i].getAtno();
			if (!isExcluded(i) && an != MolAtom.LP
				&&(initMode!=0 || an!=1)) {
				if (an==MolAtom.LIST || an==MolAtom.NOTLIST) {
					int[] list=atoms[i].getList();
					lstcnt[k]=list.length;
					lstidx[k]=b;
					for (int j=0;j<lstcnt[k];j++) {
						lst[b+j]=list[j];
					}
					b+=lstcnt[k];
				} else {
					lstcnt[k]=0;
					lstidx[k]=-1;
				}
				acharge[k]=atoms[i].getCharge();
				radical[k]=atoms[i].getRadical();
				// Slots are assigned in atom order, so each atom's slots are contiguous from
				// bondidx[k].
				bondidx[k]=a;
				if (initMode==0) {
					hidx[k]=h;
				}
				atomsInSearch=atoms[i].getEdgeCount();
				ih=ic[i];
				// hcount is long enough only when sized in NOHYDROGENS mode or by an earlier
				// property pass.
				if (hcountLength > k) {
					hcount[k]=0;
				}
				for (int j=0;j<atomsInSearch;j++) {
					MolBond bond=(MolBond)atoms[i].getEdge(j);
					MolAtom oatom=(MolAtom)bond.getOtherNode(atoms[i]);
					int o=molecule.indexOf(oatom);
					int atno = oatom.getAtno();
				        if (!isExcluded(o) && atno != MolAtom.LP) {
						// Hydrogen neighbours in NOHYDROGENS mode are folded into the atom instead
						// of getting a slot.
						if (initMode == INITMODE_NOHYDROGENS && atno == 1) {
							hydrogens[h]=o;
							hcount[k]++;
							h++;
						} else {
							int intO=idxAtomInMatomArray[o];
							bto[a]=intO;
							bFrom[a]=idxAtomInMatomArray[i];
							int type = bond.getType();
							btyp[a] = type;
							// A topology flag on a bond makes the target classify ring bonds;
							// bondTopology is allocated for all slots on first use, with 0 meaning
							// no flag.
							int topologyFlags = (bond.getFlags() & MolBond.TOPOLOGY_MASK);
							if (topologyFlags != 0) {
								targetInit.isRingMembershipNeeded = true;
								bondTopology = ArrayTools.initArray(bondTopology, btypLength, 0);
								bondTopology[a] = topologyFlags;
							}
							a++;
						}
				        }
				}
				// The slots reserved for implicit hydrogens are skipped here and filled by the
				// third pass.
				if (initMode==INITMODE_ALL) {
					a+=ih;
				} else if (initMode==INITMODE_NOHYDROGENS) {
					for (int j=0;j<ih;j++) {
						// implicit hydrogens are stored as the negated index of their atom;
						// index 0 cannot be negated, so Integer.MIN_VALUE is used for it
						hydrogens[h]=(i==0) ? Integer.MIN_VALUE : -i;
						h++;
					}
					hcount[k]+=ih;
				}
				k++;
			}
		}
		if (initMode==INITMODE_ALL)
		{
			// Added hydrogens are numbered after all real searched atoms, starting at ac - ex -
			// lpc.
			h=ac-ex-lpc;
			for (i=0;i<ac;i++) {
				int intI=idxAtomInMatomArray[i];
				ih=ic[i];
				for (int j=0;j<ih;j++) {
					abonds[h]=1;
					matom[h]=1; //H
					isotope[h]=0; //no isotopes
					acharge[h]=0;
					radical[h]=0;
				    atomIdxInAtomsArray[h] = -1;

					bondidx[h]=a;
					lstcnt[h]=0;
					lstidx[h]=-1;
					bto[a]=intI;
					bFrom[a]=h;
					btyp[a]=1; //single

					// The heavy atom's reserved slots are the last ih of its abonds, and slot j of
					// them points to its j-th added hydrogen: with bondidx 10, abonds 4 and ih 3
					// these are slots 11, 12 and 13.
					bto[bondidx[intI]+abonds[intI]-ih+j]=h;
					bFrom[bondidx[intI]+abonds[intI]-ih+j]=intI;
					btyp[bondidx[intI]+abonds[intI]-ih+j]=1; //single
					h++;
					a++;
				}
			}
		}

		// SMARTS bond trees are prepared on the query side, and on the target only under exact
		// bond matching, where both trees are compared.
		if (_IAmTheQuery || exactBondMatching) {
		    try {
			    SmartsBondMatcher.prepareSMARTSTrees(this);
		    } catch (ParseException pe) {
			    throw new SearchException(pe);
		    }
		    SmartsBondMatcher.analyseTrees(this, targetInit);
		}

		if(hadDBSInSmarts) {
			hasDoubleBondStereo = true;
		}
		// Needs the finished bond slots, since records refer to slot indices and neighbour
		// internal indices.
		initDBStereo(isDaylightFormat);

		initialized=true;
	}


	/** init double bond stereo records
	*/
	protected void initDBStereo(boolean isDaylightFormat)
	{
	    // Each double bond is visited from both ends, so both its slots get records; slots are
	    // visited in ascending order, which keeps ctiRecords sorted by slot.
	    for (int bondIdx = 0; bondIdx < btoLength; ++bondIdx) {
		if (btyp[bondIdx] != MolBond.DOUBLE) {
		    continue;
		}

		int atom1 = bFrom[bondIdx];
		int atom2 = bto[bondIdx];
		int origAtom1 = atomIdxInAtomsArray[atom1];
		int origAtom2 = atomIdxInAtomsArray[atom2];

		// getBtab gives the molecule bond index for an atom pair, needed to read that bond's
		// stereo.
		int origBondIdx = molecule.getBtab()[origAtom1][origAtom2];
		MolBond bond = molecule.getBond(origBondIdx);

		if (isCTCheckNeeded(bond, isDaylightFormat)) {
		    storeCTIForBond(bondIdx, bond, atom1, atom2);
		}

	    }
	}


	/**
	 * fills the auxillary dBSWaitsFor & dBSRecord arrays from ctiRecords.
	 */
	protected void initDBSWaitsFor()
	{
		// For each record dBSWaitsFor gets the greatest internal index among the two neighbours
		// and the bond's two atoms, the depth at which all four are placed; the records are then
		// ordered by that value, with dBSRecord holding their positions.
		dBSWaitsFor = ArrayTools.initArray(dBSWaitsFor, ctiRecordsLength);
		dBSRecord = ArrayTools.initArray(dBSRecord, ctiRecordsLength);

		for (int i=0; i < ctiRecordsLength; i++) {
			int ix = i * CTI_COUNT;
			dBSRecord[i] = i;
			int max = ctiRecords[ix + CTI_INDEX_A1];

			max=Math.max(max, ctiRecords[ix + CTI_INDEX_A2]);

			int bi=ctiRecords[ix + CTI_INDEX_DB];
			int a1=bFrom[bi];

			max=Math.max(max, a1);

			int a2=bto[bi];
			max=Math.max(max, a2);

			dBSWaitsFor[i] = max;
		}

		IntIntQuickSort sorter = new IntIntQuickSort(1, dBSWaitsFor, dBSRecord);
		sorter.qsort(0, ctiRecordsLength-1);

		if (verbose) {
			System.err.println("DBSWaitsFor:"+Dumper.dumpIntArray(dBSWaitsFor));
			System.err.println("DBSRecord  :"+Dumper.dumpIntArray(dBSRecord));
		}
	}

	/**
	 * Computes parity and atomStereo for every searched atom that has a molecule index, then the
	 * stereo group data; on the query side it also builds the chiralAtoms order used during the
	 * search.
	 */
	private void initChirality()
        {
	    int ac=atomsLength;
	    atomStereo=ArrayTools.initArray(atomStereo, matomLength);
	    parity=ArrayTools.initArray(parity, matomLength);
	    parityLength=matomLength;

	    hasAtomStereo = false;
		hasSpecificAtomStereo = false;
		hasEnhAtomStereo = false;
		stereoGroupType = null;
		stereoGroupNumber = null;
		prevIndexInStereoGroup = null;

	    int k=0;
	    int i;
	    for (i=0;i<ac;i++) {
				if(idxAtomInMatomArray[i] != -1)
				{
					parity[k]=getParity(i);
					atomStereo[k]=getAtomStereo(atoms[i], parity[k]);

		    if (atomStereo[k] != 0) {
						hasAtomStereo = true;
						// A stereo atom whose parity lacks bit 0x40 counts as specific.
						if((parity[k] & 0x40) == 0) {
							hasSpecificAtomStereo = true;
						}
					}

					MolAtom ma = molecule.getAtom(i);
					// Group arrays are allocated at the first atom that belongs to a group; group
					// numbers are kept only for types 2 and 3.
					if(0 != ma.getStereoGroupType()) {

						if(!hasEnhAtomStereo) {
							hasEnhAtomStereo = true;
							stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
							stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
							prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
						}

						stereoGroupType[k] = ma.getStereoGroupType();
						if(2 == stereoGroupType[k]
							|| 3 == stereoGroupType[k]) {
							stereoGroupNumber[k] = ma.getStereoGroupNumber();
						}
					}

					k++;
				}
	    }

	    // Entries from index ac up to parityLength are zeroed.
	    for(i = ac; i < parityLength; ++i) { // clear rest of arrays
		atomStereo[i] = 0;
		parity[i] = 0;
	    }

			// Applies only when neither the molecule nor the search marks the stereo absolute, no
			// atom has a group and matching is not exact. The arrays are then freshly filled with
			// -1, so the loop below leaves currentStereoGroup at 1 and the shared group becomes
			// type 3 with number 3.
			if(hasAtomStereo && !(molecule.isAbsStereo()) && !(isTargetAbsoluteStereo()) && !hasEnhAtomStereo
				   && !(isExactStereoMatching())) {

				// non-absolute stereo: all stereo centers are put into a common stereo group
				int currentStereoGroup = 1;
				hasEnhAtomStereo = true;
				stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
				stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
				prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);

				// next stereo group number is greater than the highest encountered
				for (int j = 0; j < matomLength; ++j) {
					int sgn = stereoGroupNumber[j];
					if (sgn > currentStereoGroup) {
						currentStereoGroup = sgn;
					}
				}

				currentStereoGroup += 2;

				for(i = 0; i < matomLength; ++i) {
					if(atomStereo[i] != 0) {
						if(stereoGroupType[i] == 0) {
							stereoGroupType[i] = 3;
							stereoGroupNumber[i] = currentStereoGroup;
						}
					}
				}
			}

	    // Query side: a SMARTS demand for chirality makes the search check chirality even without
	    // stereo atoms.
	    if(_IAmTheQuery) {

		if(targetInit.isChiralityNeeded) {
		    hasAtomStereo = true;
		}

		if(hasAtomStereo) {
		    // chiral atoms sorted by the greatest index among the atom and its neighbours

		    chiralAtoms = new int[matomLength];
		    chiralAtomWaitsFor = new int[matomLength];
		    chiralAtomsLenght = 0;
		    for(int l = 0; l < matomLength; ++l) {
			if(atomStereo[l] != 0) {
			    // Example: a stereo atom 2 with neighbours 0, 5 and 1 waits for 5, so it is
			    // checked once the atom at depth 5 is placed.
			    int max = l;
			    for(int n = 0; n < abonds[l]; ++n) {
				int neigh = bto[bondidx[l] + n];
				if(neigh > max) {
				    max = neigh;
				}
			    }
			    // Insertion keeps chiralAtomWaitsFor ascending, which testChiralityInTheMiddle's
			    // search for the first equal value relies on.
			    int insertionPoint = ArrayTools.binarySearch(chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1);
			    if (insertionPoint < 0) {
				insertionPoint = -1 - insertionPoint;
			    }
			    System.arraycopy(chiralAtoms, insertionPoint,
						chiralAtoms, insertionPoint+1, chiralAtomsLenght - insertionPoint);
			    System.arraycopy(chiralAtomWaitsFor, insertionPoint,
						chiralAtomWaitsFor, insertionPoint+1, chiralAtomsLenght - insertionPoint);
			    chiralAtoms[insertionPoint]=l;
			    chiralAtomWaitsFor[insertionPoint]=max;
			    chiralAtomsLenght++;
			}
		    }
		    if(verbose) {
			System.err.println("chiralAtomsLength = " + chiralAtomsLenght);
			System.err.println("chiralAtoms:"
				+ Dumper.dumpIntArray(chiralAtoms));
			System.err.println("chiralAtomWaitsFor:"
				+ Dumper.dumpIntArray(chiralAtomWaitsFor));
		    }

		// Each stereo atom of a type 2 or 3 group after the first is linked to the first atom of
		// its group in chiralAtoms order; the inner loop stops at the atom itself at the latest.
		if(hasEnhAtomStereo) {
				int chAtom, stGT, otherChAtom, otherChIdx;
		    for(i = 1; i < chiralAtomsLenght; ++i) {
					chAtom = chiralAtoms[i];
					stGT = stereoGroupType[chAtom];
					if(0 != stGT && 1 != stGT) {
						otherChIdx = 0;
						otherChAtom = chiralAtoms[otherChIdx];
						while(stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
								  || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
							otherChAtom = chiralAtoms[++otherChIdx];
						}
						if(otherChAtom != chAtom) {
							prevIndexInStereoGroup[chAtom] = otherChAtom;
						}
					}
		    }

		    for(int j = 0; j < matomLength; ++j) {
			}
		}
		}

	    }

	    if (verbose) {
		System.err.println("parity:"+Dumper.dumpIntArray(parity));
	    }
	    chiralityInitialized=true;
	}

	/**
	 * Option 12 equal to 2 selects the molecule's getParity, any other value getLocalParity.
	 */
	private final int getParity(int i)
	{
		int stho = getOption(12);
		if (stho == 2) {
			return molecule.getParity(i);
		}
		return molecule.getLocalParity(i);
	}


	protected boolean hasAmbigArom = false;

	/** sets the aromaticity values of the atoms
	 */
	private void initAromatic()
	{
	    // aromaticLength -1 means no aromaticity data; on the query side it stays so unless some
	    // atom gives a non-zero value, and isAromaticityNeededInTarget reads it from sub.
	    aromaticLength=-1;
	    hasAmbigArom = false;

	    // The target computes aromaticity only when the query has aromaticity constraints or its
	    // SMARTS needs it.
	    if (!_IAmTheQuery && !exactQueryAtomMatching) {
		if (!isAromaticityNeededInTarget()) {
		    return;
		}

		aromatic=ArrayTools.initArray(aromatic, matomLength);
		aromaticLength=matomLength;
		int j=0;
		int i;

		// target: 1 -> aromatic, 2 -> aliphatic
		for (i=0;i<atomsLength;i++) {
		    if (idxAtomInMatomArray[i] != -1) {
			aromatic[j] = getTargetAromaticity(j);
			j++;
		    }
		}

		if (initMode == INITMODE_ALL) {
		    for (i=atomsLength;i<matomLength;i++) { // added hydrogens are aliphatic
			aromatic[i]=2;
		    }
		}
	    } else {
		// query: aromatic contains an atom's aromatic flag:
		// 0 -> any
		// 1 -> aromatic
		// 2 -> aliphatic
		int j=0;
		for (int i=0;i<atomsLength;i++) {
		    MolAtom atom=atoms[i];
		    if (idxAtomInMatomArray[i] != -1) {
			int value = getQueryAromaticity(atom, j);

			// The array is allocated at the first constrained atom and filled with 0, meaning any
			// aromaticity, for the rest.
			if(value != 0) {
			    if(aromaticLength < matomLength) {
				aromatic=ArrayTools.initArrayAndFill(aromatic, matomLength, 0);
					    	aromaticLength = matomLength;
			    }
			    targetInit.isAromaticityNeeded = true;
			    aromatic[j] = (value==3) ? 0 : value;
			}

		    j++;
		}
	    }
		}

	}


	protected boolean isAromaticityNeededInTarget()
	{
	    return sub.aromaticLength >= 0 || targetInit.isAromaticityNeeded;
	}

	/**
	 * Under exact query atom matching the flag is also kept shifted into bits 5 and 6, so flag 1
	 * gives 1 << 5 | 1 = 33. When the flag is neither 1 nor 2 the atom's own bonds decide: an
	 * aromatic bond adds 1, otherwise nothing, so a query atom drawn with an aromatic bond must
	 * match an aromatic target atom.
	 */
	private int getQueryAromaticity(MolAtom atom, int atomIdx)
	{
	    int v = atom.getQueryAromaticity();
	    if (v == 3) {
		v=0;
	    }
	    int vq = v;

	    if (exactQueryAtomMatching) {
		v <<= QUERY_AROMATICITY_SHIFT;
		v |= vq;
	    }

	    if (vq == 1 || vq == 2) {
		return v;
	    } else {
		int ta=getTargetAromaticity(atomIdx);
		if (ta == 2 || ta == 3) {
		    ta=0;
		}
		v |= ta;
		return v;
	    }
	}

	/**
	 * 1 when any bond slot of the atom is aromatic, 2 otherwise.
	 */
	protected int getTargetAromaticity(int atomIdx)
	{
	    int bi=bondidx[atomIdx];
	    for (int i=0; i < abonds[atomIdx]; i++) {
		if (btyp[bi+i] == MolBond.AROMATIC) {
		    return 1;
		}
	    }

	    return 2;
	}

	/** initializes the query property arrays
	 */
	private void initQueryProperties() throws SearchException
	{
	    // Every property starts as unused so a rebuild never reads values of an earlier molecule.
	    connectionLength = -1;
	    valenceLength = -1;
	    hydrogenLength = -1;
	    ringCountLength = -1;
	    smallestRingSizeLength = -1;
	    implHLength = -1;
	    explConnectionLength = -1;
	    substCountLength = -1;
	    ringBondCountLength = -1;
	    hasUnSaturatedFlag = false;

//***** if its stored on the target side
	    if (!_IAmTheQuery && !isExactQueryAtomMatching()) {
		// Target side: nothing is computed when the query has no query property; otherwise only
		// what targetInit marks as needed.
		if (!sub.hasQueryProperty) {
		    return;
		}

		if (targetInit.isConnectionNeeded) {
		    connection=ArrayTools.initArray(connection, matomLength);
		    connectionLength = matomLength;
		}
		if (targetInit.isValenceNeeded) {
		    valence=ArrayTools.initArray(valence, matomLength);
		    valenceLength = matomLength;
		}
		if (targetInit.isHydrogenCountNeeded) {
		    hcount=ArrayTools.initArray(hcount, matomLength);
		    hcountLength = matomLength;
		}
		if (targetInit.isRingCountNeeded) {
		    ringCount=ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
		    ringCountLength = matomLength;
		}
		if (targetInit.isRingSizeNeeded) {
		    smallestRingSize=ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
		    smallestRingSizeLength = matomLength;
		}
		if (sub.substCountLength != -1) {
		    substCount=ArrayTools.initArrayAndFill(substCount, matomLength, 0);
		    substCountLength = matomLength;
		}
		if (sub.ringBondCountLength != -1) {
		    ringBondCount=ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
		    ringBondCountLength = matomLength;
		}

		int[][] rings;

		if (targetInit.isRingCountNeeded || targetInit.isRingSizeNeeded) {
		    rings = molecule.getSSSR();
		} else {
		    rings = null;
		}

		// Each searched target atom gets its molecule fragment id; an added hydrogen takes the
		// fragment of the atom its single bond leads to.
		if (targetInit.isComponentNumberNeeded) {
		    componentLevelGrouping =
			ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
		    componentLevelGroupingLength = matomLength;
		    int[] fragIds = molecule.getFragIds();
		    for (int l = 0; l < componentLevelGroupingLength; l++) {
			if(atomIdxInAtomsArray[l] == -1) {
			    int nextAtom = bto[bondidx[l]];

			    if (atomIdxInAtomsArray[nextAtom] == -1) {
				throw new SearchException("Error at CLG.");
			    }
			    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];
			} else {
			    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
			}
		    }
		}

		if(targetInit.isRingMembershipNeeded) {
			targetRingClassifier = getTargetRingClassifier();
			targetRingClassifier.classify(molecule);
		}
		// Target lone pair counts are needed only when the query has lone pair atoms.
		if (sub.hasLP) {
		    initLPTarget();
		}

		int j = 0;
		int i;
		for (i=0; i < atomsLength; i++) {
		    MolAtom atom = atoms[i];
		    if (idxAtomInMatomArray[i] != -1) {
			    		if (initMode == INITMODE_NOHYDROGENS && atom.getAtno() == 1) {
						continue;
					}
		if (targetInit.isConnectionNeeded) {
			    // Connection counts every edge plus implicit hydrogens.
			    connection[j] = atom.getEdgeCount() + atom.getImplicitHcount();
			}

		if (targetInit.isValenceNeeded) {
		    valence[j] = atom.getValence();
		}

		if (targetInit.isHydrogenCountNeeded) {
		    hcount[j]=atom.getImplicitHcount() + atom.getExplicitHcount();
		}

		// For each SSSR ring containing the atom the ring count grows by one, and the size of the
		// first such ring found is stored in smallestRingSize.
		if (rings != null) {
		    for (int k = 0; k < rings.length; ++k) {
			int m = 0;
			while (m < rings[k].length && rings[k][m] != i) {
			    ++m;
			}
			if (m >= rings[k].length) {
			    continue;
						}
			if (targetInit.isRingCountNeeded) {
			    ++ringCount[j];
						}
			if (targetInit.isRingSizeNeeded
				&& smallestRingSize[j] == 0) {
			    smallestRingSize[j] = rings[k].length;
						}
		    }
		}

				// Substituents are neighbours other than hydrogens with mass number 0, read from
				// the molecule's connection table.
				if(substCountLength > 0) {
					substCount[j] = 0;
					int atomiInMol = molecule.indexOf(atom);
					int[] ctabForAtom = molecule.getCtab()[atomiInMol];
					for(int l = 0; l < ctabForAtom.length; ++l) {
						MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
						if(nAtom.getAtno() != 1 || nAtom.getMassno()!=0) {
							++substCount[j];
						}
					}
				}

				if(ringBondCountLength > 0) {
					ringBondCount[j] = 0;
					int bondCount = atom.getEdgeCount();
					for(int l = 0; l < bondCount; ++l) {
						int atomidx = molecule.indexOf(atom), neighidx = molecule.indexOf(atom.getLigand(l));
						if(targetRingClassifier.isRingBond(atomidx, neighidx)) {
							++ringBondCount[j];
						}
					}
				}

		++j;
	    }
	}

	// Entries from atomsLength up get connection and valence 1.
	if (initMode == INITMODE_ALL) {
	    for (i=atomsLength;i<matomLength;i++) { // added hydrogens
			if (targetInit.isConnectionNeeded) {
			    connection[i]=1;
			}
			if (targetInit.isValenceNeeded) {
			    valence[i]=1;
			}
	    }
	}


	//***** if its stored on the query side
	    } else {
		// Query side: each property present on an atom is stored, its array created filled with -1
		// (no constraint) on first use, and the matching targetInit flag set so the target
		// computes the value.
		hasQueryProperty = false;
		int j = 0;
		for (int i = 0; i < atomsLength; i++) {
		    MolAtom atom = atoms[i];
		    if (idxAtomInMatomArray[i] != -1) {
			if(smartsAtomTrees != null && smartsAtomTrees[i] != null) {
				hasQueryProperty = true;
			}
            if(initMode == INITMODE_NOHYDROGENS && atom.getAtno() == 1) {
						continue;
					}

			int value = atom.getQPropAsInt("X");
				if (value!=-1) {
					if (connectionLength < matomLength) {
						connection=ArrayTools.initArrayAndFill(connection, matomLength, -1);
						connectionLength = matomLength;
					}

					targetInit.isConnectionNeeded = true;
					hasQueryProperty = true;
					connection[j] = value;
				}

			value = atom.getValenceProp();

				if (value!=-1) {
					if (valenceLength < matomLength) {
						valence=ArrayTools.initArrayAndFill(valence, matomLength, -1);
						valenceLength = matomLength;
					}
					targetInit.isValenceNeeded = true;
						        hasQueryProperty = true;
					valence[j] = value;
				}
			value=atom.getQPropAsInt("H");

			if (value!=-1) {
				if (hydrogenLength<matomLength) {
					hydrogen=ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
					hydrogenGreaterRelation=ArrayTools.initArrayAndFill(hydrogenGreaterRelation, matomLength, -1);
					hydrogenLength = matomLength;
				}
				targetInit.isHydrogenCountNeeded = true;
                hasQueryProperty = true;
			hydrogen[j]=value;
				// The count must match exactly when HCountMatching is 1, or 0 with Daylight input.
				// Otherwise a non-zero count becomes a minimum that also includes explicit
				// hydrogens: H2 on an atom with one explicit hydrogen stores 3 with '>'.
				if (HCountMatching == 1
					|| (HCountMatching == 0 && MolHandler.isDaylightFormat(molecule.getInputFormat()))) {

					hydrogenGreaterRelation[j] = '=';
				} else {
					if (hydrogen[j] == 0) {
						hydrogenGreaterRelation[j] = '=';
					} else {
						hydrogenGreaterRelation[j] =(int)'>';
					}
					hydrogen[j] += atoms[atomIdxInAtomsArray[j]].getExplicitHcount();
				}
			}

			value=atom.getQPropAsInt("h");
			if (value!=-1) {
				if (implHLength < matomLength) {
					implH=ArrayTools.initArrayAndFill(implH, matomLength, -1);
					implHLength = matomLength;
				}
				hasQueryProperty = true;
				implH[j] = value;
			}
			value=atom.getQPropAsInt("D");
				if (value!=-1) {
					if (explConnectionLength < matomLength) {
						explConnection=ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
						explConnectionLength = matomLength;
					}
	       		hasQueryProperty = true;
					explConnection[j] = value;
				}
			value=atom.getQPropAsInt("R");
				if (value!=-1) {
				if (ringCountLength < matomLength) {
						ringCount=ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
					ringCountLength = matomLength;
						}
		        hasQueryProperty = true;
				// R values 256 and 0 are tested as ring membership (ring atom, non-ring atom);
				// other values need the exact ring count.
				if(value != 256 && value != 0) {
							targetInit.isRingCountNeeded = true;
				} else {
							targetInit.isRingMembershipNeeded = true;
						}
				ringCount[j] = value;
			}
			value=atom.getQPropAsInt("r");

				if (value!=-1) {
					// r 256 is stored as the ring count and tested as ring membership.
					if(value == 256) {
						targetInit.isRingMembershipNeeded = true;
						if (ringCountLength < matomLength) {
							ringCount=ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
							ringCountLength = matomLength;
						}
						hasQueryProperty = true;
						ringCount[j] = value;
					} else {
					    if (smallestRingSizeLength < matomLength) {
						smallestRingSize=ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
						smallestRingSizeLength = matomLength;
					    }
					    targetInit.isRingSizeNeeded = true;
					    hasQueryProperty = true;
					    smallestRingSize[j] = value;
					}
				}
				value=atom.getQPropAsInt("c");
				if (value!=-1) {
					if (componentLevelGroupingLength < matomLength) {
						componentLevelGrouping =
							ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
		        			componentLevelGroupingLength = matomLength;
					}
		        hasQueryProperty = true;
                    targetInit.isComponentNumberNeeded = true;
		        componentLevelGrouping[j]=value;
                }

		        value = atom.getQPropAsInt("s");
				if (value!=-1) {
					if (substCountLength < matomLength) {
						substCount=ArrayTools.initArrayAndFill(substCount, matomLength, -1);
						substCountLength = matomLength;
					}
					hasQueryProperty = true;
					// values above 6 are treated as 6
					if (value > 6) {
						// For such a query compareAtomQueryProperties lowers target counts above 6
						// to 6, so 6 reads as six or more.
						value = 6;
					} else if (value==-2) {
						// s~
						int qSubst = 0;
						// For s~ the query's non-hydrogen neighbours are counted, those able to
						// match a hydrogen counted separately, and the atom's attachment value
						// adds one or two.
						int qCanBeH = 0;
						for(int l = 0; l < abonds[j]; ++l) {
							int n = bto[bondidx[j] + l];
							if (!isPlainH(n)) {
								++qSubst;
								if (canMatchToH(n)) {
									qCanBeH++;
								}
							}
						}
						int att = atom.getAttach();
						switch (att) {
						case 1:
							qSubst++;
							break;
						case 2:
							qSubst++;
							break;
						case 3:
							qSubst += 2;
							break;
						}

						// encoded as 1000000 + 1000 * substituents + substituents that may be hydrogen
						value = 1000000 + 1000*qSubst + qCanBeH;
					}
					// Example: 3 non-hydrogen neighbours of which 1 can be hydrogen, with
					// attachment value 3, give qSubst 5 and qCanBeH 1, stored as 1005001; the
					// comparison then accepts 4 or 5 target substituents.
					substCount[j] = value;
		        }
				value=atom.getQPropAsInt("rb");
				if (value!=-1) {
					if (ringBondCountLength < matomLength) {
						ringBondCount=ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
						ringBondCountLength = matomLength;
					}
					hasQueryProperty = true;
					targetInit.isRingMembershipNeeded = true;

					// handle ~
		if (value ==-2) {
			// rb~ stores 1000 plus the query atom's ring bonds, counted by a bond classifier or a
			// ring topology flag; two ring bonds give 1002, and the comparison subtracts the 1000.
			value=1000;
						BondClassifier qbc=new BondClassifier();
						qbc.classify(molecule);
						int atomiInMol = molecule.indexOf(atom);
				int[] ctabForAtom = molecule.getCtab()[atomiInMol];
				for(int l = 0; l < ctabForAtom.length; ++l) {
					int n = ctabForAtom[l];
							MolBond bond = atom.getBond(l);
							int top = bond.getFlags() & MolBond.TOPOLOGY_MASK;
							if(qbc.isRingBond(atomiInMol, n) || top == MolBond.TOPOLOGY_RING) {
								++value;
							}
						}
					} else if (value>4) {
						// Values above 4 become 4; the comparison lowers target counts above 4 to
						// 4 for such a query.
						value=4;
					}

					ringBondCount[j]=value;
		        }

				value=atom.getQPropAsInt("u");
				if (value!=-1) {
					hasUnSaturatedFlag = true;
					hasQueryProperty = true;
				}
		++j;
	    }
	}

		// Bond topology flags and SMARTS bond trees are constraints too.
		if (bondTopology != null || smartsBondTrees != null) {
			hasQueryProperty = true;
		}

	if (hasLP) {
	    initLPQuery();
	}
	}
		queryPropertiesInitialized = true;
	}

	/**
	 * Overridable factory; a new classifier is made on each initialization.
	 */
	protected RingClassifier getTargetRingClassifier() {
		return new BondClassifier();
	}


	private void initLPQuery() {
	    hasQueryProperty = true;
	    // Counts, per searched query atom, the lone pair atoms bonded to it; an isolated lone pair
	    // only triggers a warning.
	    lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);
	    for (int l = 0; l < lpIndices.size(); l++) {
		int i1 = lpIndices.elementAt(l);
		MolAtom atom = atoms[i1];
		int edgeCount = atom.getEdgeCount();
		if (edgeCount == 0) {
		    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
		}

		for (int i = 0; i < edgeCount; ++i) {
		    int nIndex = molecule.indexOf(atom.getLigand(i));
		    int nIndInMatom = idxAtomInMatomArray[nIndex];
		    if (nIndInMatom != -1) {
			    ++lPCount[nIndInMatom];
		    }
		}
	    }
	}



	private void initLPTarget() {

	    // Target counts combine the molecule's computed lone pair count with any explicit lone
	    // pair atoms bonded to the atom.
	    lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

	    for (int i = 0; i < matomLength; i++) {
		int atomIdx = atomIdxInAtomsArray[i];
		if (atomIdx >= 0) {
		    lPCount[i] = molecule.getLonePairCount(atomIdx);
		}
	    }

	    if (lpIndices != null) {
		for (int l = 0; l < lpIndices.size(); l++) {
		    int i1 = lpIndices.elementAt(l);
		    MolAtom atom = atoms[i1];
		    int edgeCount = atom.getEdgeCount();
		    if (edgeCount == 0) {
			System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
		    }

		    for (int i = 0; i < edgeCount; ++i) {
			int nIndex = molecule.indexOf(atom.getLigand(i));
			int nIndInMatom = idxAtomInMatomArray[nIndex];
			if (nIndInMatom != -1) {
			    ++lPCount[nIndInMatom];
			}
		    }
		}
	    }
	}



	private void initAtoms() throws SearchException
	{
		// The query is rearranged once per query, when options[0] is 0; the maps between original
		// and rearranged indices serve pre-matched atoms and hit restoring.
		if (_IAmTheQuery && origQuery == null) {

			if (options[0] == 0) {
				AtomRearranger ar = new AtomRearranger(molecule);
				origQuery = molecule;
				Molecule mol = ar.getRearrangedMolecule();
				// Getting the same molecule back means no reordering, and the maps are cleared.
				if (mol == molecule) {
					origQuery = null;
					queryRearrangedToOrig = null;
					queryOrigToRearranged = null;
				} else {
					molecule = mol;
					queryRearrangedToOrig = ar.getNewToOld();
					queryOrigToRearranged = ar.getOldToNew();
				}
			}
		}

		int ac=molecule.getAtomCount();

	    // The atoms array is reused when long enough, and its tail is nulled.
	    if (atomsLength == -1 || atoms.length < ac) {
		atoms = new MolAtom[ac];
	    }
		atomsLength=ac;
	    for (int i=0;i<ac;i++) {
				atoms[i]=molecule.getAtom(i);
        }
	    for (int j = ac; j < atoms.length; ++j) {
		atoms[j] = null;
	    }

		// SMARTS atom trees are built only for a query under non-exact atom matching; their
		// analysis records in targetInit what the target must compute.
		if (_IAmTheQuery && !isExactQueryAtomMatching()) {
		    try {
			    SmartsAtomMatcher.prepareSMARTSTrees(this);
                SmartsAtomMatcher.analyseTrees(this, targetInit);
		    } catch (ParseException pe) {
			    throw new SearchException(pe);
		    }
	    }
	}


	private void fillWithSpaces(StringBuffer sb, int value, int length)
	{
		// A negative value keeps the buffer's text and only pads it with spaces to length.
		if (value >= 0) {
			sb.setLength(0);
		    sb.append(value);
		}
		while (sb.length() < length) {
		    sb.append(" ");
		}
	}


	/**
	 * Debug print of map: T for allowed pairs, a dot otherwise, the diagonal in parentheses for a
	 * perfect search, then idx for the placed depths.
	 */
	private void printMap()
	{
		int itemLength = 3;
    	StringBuffer sb = new StringBuffer(itemLength+3);

	    System.err.println("");

		sb.setLength(0);
	    fillWithSpaces(sb, -1, itemLength);
	    System.err.println("  " + sb + " Target atoms");

	    System.err.print("  " + sb + " [ ");

	    int i;
	    for (i = 0; i < strAtoms; ++i) {
		fillWithSpaces(sb, i, itemLength);
		System.err.print(sb + " ");
	    }
	    System.err.println("]");

	    System.err.println("Query atoms");
	    int k = 0;
	    for (i = 0; i < qryAtoms; ++i) {
	        fillWithSpaces(sb, i, itemLength);
	        System.err.print("  " + sb + " [ ");

		for (int j = 0; j < strAtoms; ++j, ++k) {
		    sb.setCharAt(0, map[k] ? 'T' : '.');
		    sb.setLength(1);
		    if (isPerfectSearch) {
			if (i == j) {
			    sb.append(')');
			    sb.insert(0, '(');
			}
			else {
			    sb.insert(0, ' ');
			}
		    }
		    fillWithSpaces(sb, -1, itemLength);
		    System.err.print(sb + " ");
		}
		System.err.println("]");
	    }

		System.err.println("");
		System.err.println("depth = " + depth);
		System.err.print("idx = [");
		for (int l = 0; l < depth; l++) {
			System.err.print(idx[l] + " ");
		}
		System.err.println("]");
	}

	/** fills map with default values (True),
	 *  applies the pre-matched atom pairs,
	 *  compares the atoms
	 *  and refines the map.
	 */
	private void initMaps() throws SearchException
	{
		idx=ArrayTools.initArray(idx, qryAtoms);
		// map is row-major with one row per query atom: entry (i, j) is at i * strAtoms + j, so 3
		// query and 5 target atoms use 15 cells.
		int mapLength = qryAtoms * strAtoms;
		map=ArrayTools.initArray(map, mapLength);
		needToRepeatChiralCheck = false;

		int i;
		for (i=0; i < mapLength; i++) {
			map[i] = true;
		}

		for (i = 0; i < preMatchLength; i++) {
			int tAtom = preMatchTargetAtoms[i];
			int qAtom = preMatchQueryAtoms[i];

			// Pre-matched pairs use molecule indices; out-of-range ones are ignored, and query
			// indices go through the rearrangement before the internal index lookup.
			if (!(qAtom >= sub.idxAtomInMatomArrayLength || qAtom < 0)
					&& !(tAtom >= idxAtomInMatomArrayLength || tAtom < 0)) {
				if (sub.origQuery != null) {
					qAtom = sub.queryOrigToRearranged[qAtom];
				}

				qAtom = sub.idxAtomInMatomArray[qAtom];
				tAtom = idxAtomInMatomArray[tAtom];
				// Pairs whose atom has no internal index, such as a folded hydrogen, are ignored.
				if(-1 != qAtom && -1 != tAtom) {
					clearRowColumn(qAtom, tAtom);
				}
			}
		}

		int k = 0;
	    for (i=0;i<qryAtoms;i++) {
			idx[i]=0;
			foundZeroLineInMap=true;
			if (stopping) {
				return;
			}
			// Hydrogens are compared only for pairs that pass the atom comparison; a row left
			// without any true entry ends the filling early.
			for(int j = 0; j < strAtoms; ++j, ++k) {
				if(map[k]) {
					map[k]=compareAtoms(i, j);
				}
				if(map[k]) {
					map[k]=compareHydrogens(i, j);
				}
				if(map[k])
					foundZeroLineInMap=false;
			}

			if(foundZeroLineInMap) {
				if (verbose) {
				    System.err.println("Found zero line during filling. Exiting..");
				    printMap();
				}
				return; // we aren't able to map this atoms
			}
	    }

		if (verbose) {
			Molecule qToPrint = getQueryToPrint();
			Molecule tToPrint = getTargetToPrint();
		    try {
				if (isPerfectSearch) {
				    System.err.println("Query:" + qToPrint.toFormat("cxsmiles"));
				}
				else {
				    System.err.println("Query:" + qToPrint.toFormat("cxsmarts"));
				}
		    } catch (Exception e) {
			    System.err.println("Query:\n" + qToPrint.toFormat("mrv"));
		    }
		    try {
			    System.err.println("Target:" + tToPrint.toFormat("cxsmiles"));
		    } catch (Exception e) {
			    System.err.println("Target:\n" + tToPrint.toFormat("mrv"));
		    }
		    System.err.println("");
		    System.err.println("Compared atoms:");
		    printMap();
		}
		// Refinement repeats until a pass changes nothing.
		while (refine()) {

		}
		if (verbose) {
		    System.err.println("Refined:");
		    printMap();
		}
		// Without the stack set up, findFirst0 reads this same flag and returns null.
		if (foundZeroLineInMap) {
			if (verbose) {
				System.err.println("Found zero line during refining. Exiting..");
			}
			return; // we aren't able to map this atoms
		}

		// The depth-0 snapshot is taken after refinement, so backtracking to the top restores the
		// refined matrix.
		initMapStack();
		pushMap();
	}

	/** Gives query atoms to print in verbose mode.
	*/
	protected Molecule getQueryToPrint() {
		return getQuery();
	}

	/** Gives target atoms to print in verbose mode.
	*/
	protected Molecule getTargetToPrint() {
		return getTarget();
	}

	/**
	 * Clears the row of qAtom and the column of tAtom (except their intersection) in
	 * the map array, such a way the query atom qAtom can only be
	 * mapped to target atom tAtom, and no other query atom
	 * can be mapped to tAtom.
	 *
	 * @param qAtom index of query atom for clearing its row
	 * @param tAtom index of target atom for clearing its column
	 */
	private final void clearRowColumn(int qAtom, int tAtom)
	{
		// Rows above depth belong to atoms already placed and are not touched. With qAtom 1, tAtom
		// 3, depth 1, 3 query and 5 target atoms: row 1 becomes false except (1, 3), which keeps
		// its earlier value, and (2, 3) becomes false.
		boolean interSect = getMap(qAtom, tAtom);

		for (int i = qAtom * strAtoms; i < (qAtom + 1) * strAtoms; i++) {
			map[i] = false;
		}

		for (int i = depth; i < qryAtoms; i++) {
			setMap(i, tAtom, false);
		}

		setMap(qAtom, tAtom, interSect);
	}


	/** create/fill the stack array, witch the map array parts
	 */
	private void initMapStack()
	{
		// Total size of all snapshots, strAtoms * (qryAtoms + (qryAtoms-1) + ... + 1). For 300
		// target and 150 query atoms this is 3397500 cells, above the limit, so only a depth-0
		// snapshot is kept.
		long memoryNeed = strAtoms * qryAtoms * (qryAtoms + 1) / 2;
		int stackSize = qryAtoms;

		if(lowMemMode == LOWMEM_MODE_AUTO) {
			if(memoryNeed > LOWMEM_MODE_LIMIT) {
				currLowMemMode = LOWMEM_MODE_ON;
			} else {
				currLowMemMode = LOWMEM_MODE_OFF;
			}
		}
		if(currLowMemMode == LOWMEM_MODE_ON) {
			stackSize = 1;
		}

		// The stack grows but never shrinks; existing slots are copied over.
		if (mapStack == null || mapStack.length < stackSize) {
			boolean[][] newMapStack = new boolean[stackSize][];
			if(mapStack != null) {
				System.arraycopy(mapStack, 0, newMapStack, 0, mapStack.length);
			}
			mapStack = newMapStack;
		}

		for (int l = 0; l < stackSize; l++) {
			// Slot l needs room for rows l to qryAtoms-1.
			mapStack[l] = ArrayTools.initArray(mapStack[l], strAtoms * ((qryAtoms)-l));
		}
	}


	/** compares atom labels
	 * @return true if atoms equals
	 */
	private boolean compareAtomTypes(int queryAtom, int targetAtom)
	{
	    // Exact matching: atomic numbers must be equal, lists equal in length with each query
	    // element found in the target list, R-group numbers and pseudo aliases equal, and the
	    // query strings equal or both absent.
	    if (isExactQueryAtomMatching()) { // both must be the same in the query
			if (sub.matom[queryAtom] != matom[targetAtom]) {
		   	 	return false;
			}
			switch (sub.matom[queryAtom]) {
			case MolAtom.LIST:
			case MolAtom.NOTLIST:
		    	if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
				    return false;
		    	}
				for (int l = 0; l < sub.lstcnt[queryAtom]; l++) {
				    int m;
				    for (m = 0; m < lstcnt[targetAtom]; m++) {
				    	if (sub.lst[sub.lstidx[queryAtom] + l] == lst[lstidx[targetAtom] + m]) {
							break;
				    	}
				    }
					if (m == lstcnt[targetAtom]) {
						return false;
				    }
				}
				break;
			case MolAtom.RGROUP:
				if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup()
		    		    != atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
		    		return false;
				}
				break;
			case MolAtom.PSEUDO:
				if (!isPseudoMatching(queryAtom, targetAtom)) {
					return false;
				}
				break;
			}
				// the query strings must be the same for both
		        String qs,ts;
		        int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
		        qs=queryAtomsIndex != -1 ? sub.atoms[queryAtomsIndex].getQuerystr() : null;
				int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
		        ts=targetAtomsIndex != -1 ? atoms[targetAtomsIndex].getQuerystr() : null;
			if (qs==null) {
		    		return ts==null;
				} else {
		    		return qs.equals(ts);
				}

	    } else { // not isExactQueryAtomMatching()
			switch (sub.matom[queryAtom]) {
			case MolAtom.RGROUP: // R
				return true;
			// HETERO rejects carbon and then falls through to the ANY handling.
			case MolAtom.HETERO: // Q
				if (matom[targetAtom] == 6) {
					return false;
				}
			case 114: // * from a molfile, any atom as A
			case MolAtom.ANY: // A
				// A plain target hydrogen matches only if the query atom can match hydrogen; other
				// hydrogens need Daylight query input or a hydrogen reference in the query atom's
				// SMARTS.
				if (matom[targetAtom] == 1) {

					if (isPlainH(targetAtom)) {
						return sub.canMatchToH(queryAtom);
					} else if (!MolHandler.isDaylightFormat(getQuery().getInputFormat())
							&& !sub.hasHReferenceInSMARTS(queryAtom)) {
						return false;
					}

					return true;
				}
				break;
			// After the alias check a pseudo atom falls through to the atomic number comparison.
			case MolAtom.PSEUDO: // Pseudo
				if (!isPseudoMatching(queryAtom, targetAtom)) {
					return false;
				}

			default:
				if (sub.matom[queryAtom] != matom[targetAtom]) {
					return false;
				}
				break;
			case MolAtom.LIST: // atom list
				int l;
				for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
					if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
		            			break;
		    		}
				}
			if (l == sub.lstcnt[queryAtom]) {
		        	    return false;
				}
				break;
			case MolAtom.NOTLIST: // NOT atom list
				for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
				    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
						return false;
				    }
				}
				// A NOT list also rejects a plain hydrogen unless the query atom can match
				// hydrogen.
				if(isPlainH(targetAtom)) {
					if (!sub.canMatchToH(queryAtom)) {
						return false;
					}
				}
				break;
			}
			return true;
	    }
	}


	/**
	 * Decides whether a query atom may map to a plain hydrogen: hydrogens and R-groups can, lists
	 * only when they contain hydrogen, NOT lists when they lack it and the input is not Daylight,
	 * and ANY atoms and Daylight NOT lists only when their SMARTS refers to hydrogen.
	 */
	private final boolean canMatchToH(int queryAtom)
	{
		switch (matom[queryAtom]) {
		case 1:
			return true;
		case MolAtom.LIST:
		{
			int idx = lstidx[queryAtom];
				for (int i = 0; i < lstcnt[queryAtom]; ++i) {
				    if(lst[idx + i] == 1) {
					return true;
				    }
				}
		}
		return false;
		case MolAtom.ANY:
			break; // look for smarts references
		case MolAtom.RGROUP:
			return true;
		case MolAtom.NOTLIST:
		{
			int idx = lstidx[queryAtom];
			for (int i = 0; i < lstcnt[queryAtom]; ++i) {
			    if(lst[idx + i] == 1) {
				return false;
			    }
			}
			if (!MolHandler.isDaylightFormat(molecule.getInputFormat())) {
				return true;
			}
		}
		break;
		default:
		return false;
		}

		if (hasHReferenceInSMARTS(queryAtom)) {
			return true;
		}

		return false;
	}

	/**
	 * Only checked when the query's SMARTS needs all hydrogens; the atom's query string is
	 * searched for "#1" or "[H".
	 */
	private boolean hasHReferenceInSMARTS(int queryAtom)
	{
		if (smartsAtomTrees != null
				&& smartsAtomTrees[queryAtom] != null
				&& targetInit.isAllHydrogensNeeded) {

			String querystr = atoms[atomIdxInAtomsArray[queryAtom]].getQuerystr();

			return querystr.indexOf("#1") != -1
				|| querystr.indexOf("[H") != -1;

        } else {
            return false;
        }
	}


	/**
	 * This method treats pseudo matching of queryAtom to a
	 * target atom.
	 *
	 * @return true if pseudo class matching was successful.
	 */
	private boolean isPseudoMatching(int queryAtom, int targetAtom)
	{
		// Non-pseudo query atoms pass; a pseudo query atom needs a pseudo target atom with the
		// same alias, ignoring case.
		int qmi = sub.atomIdxInAtomsArray[queryAtom];
	    boolean isQNotPseudo = qmi == -1
			|| sub.atoms[qmi] == null
			|| !sub.atoms[qmi].isPseudo();
		if(isQNotPseudo) {
			return true;
		}

		int tmi = atomIdxInAtomsArray[targetAtom];
		if(tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo()) {
			return false;
		}

		if(!(sub.atoms[qmi].getAliasstr().equalsIgnoreCase(atoms[tmi].getAliasstr()))) {
			return false;
		}

		return true;
	}

	/** compares the aromatic state of the atoms
	 * @return true if match
	 */
	private boolean compareAromaticity(int queryAtom, int targetAtom) {
		// A side without aromatic data counts as 0.
		int aroQ=0, aroT=0;

		if(sub.aromaticLength > 0) {
			aroQ=sub.aromatic[queryAtom];
		}
		if(aromaticLength > 0) {
			aroT=aromatic[targetAtom];
		}

		if(exactQueryAtomMatching) {
			int aroQQ = aroQ >> QUERY_AROMATICITY_SHIFT;
			int aroQT = aroT >> QUERY_AROMATICITY_SHIFT;
			if (aroQQ != aroQT) {
			    return false;
			}
		}

	    // With the shifted query bits removed, a query value 0 or target value 3 accepts anything,
	    // otherwise the values must be equal; query 1 against target 2 fails.
	    aroQ = aroQ & ~QUERY_AROMATICITY_MASK;
		aroT = aroT & ~QUERY_AROMATICITY_MASK;
	    if (aroQ == 0 ||  aroT == 3) {
			return true;
		}
		return aroQ == aroT;
	}

	/** compares the atom query properties
		@return true if match
	 */
	private boolean compareAtomQueryProperties(int queryAtom, int targetAtom) throws SearchException
	{
	    // Exact matching: every property must be identical on both sides, with -1 standing for a
	    // missing array, so a constraint present on one side only fails.
	    if (exactQueryAtomMatching) {
		int conQ = -1; int conT = -1; // connection
		if (sub.connectionLength > 0) {
		    conQ = sub.connection[queryAtom];
		}
		if (connectionLength > 0) {
		    conT = connection[targetAtom];
		}
		if (conQ != conT) { return false; }

			int valQ = -1; int valT = -1; // valence
			if (sub.valenceLength > 0) {
				valQ = sub.valence[queryAtom];
			}
			if (valenceLength > 0) {
				valT = valence[targetAtom];
			}
			// Unequal stored valences are compared again through getValence, counting 1 for added
			// hydrogens.
			if (valQ != valT) {
					MolAtom qAtom = sub.getAtom(queryAtom);

					if (qAtom != null) {
						valQ = qAtom.getValence();
					} else {
						valQ = 1;
					}

					MolAtom tAtom = getAtom(targetAtom);
					if (tAtom != null) {
						valT = tAtom.getValence();
					} else {
						valT = 1;
					}

					if (valQ != valT) {
						return false;
					}
				}


		int rcoQ = -1; int rcoT = -1; // ring count
		if (sub.ringCountLength > 0) {
		    rcoQ = sub.ringCount[queryAtom];
		}
		if (ringCountLength > 0) {
		    rcoT = ringCount[targetAtom];
		}

		if (rcoQ != rcoT) {
		    return false;
		}


		int srsQ = -1; int srsT = -1; // smallest ring size
		if (sub.smallestRingSizeLength > 0) {
		    srsQ = sub.smallestRingSize[queryAtom];
		}
		if (smallestRingSizeLength > 0) {
		    srsT = smallestRingSize[targetAtom];
		}
		if (srsQ != srsT) { return false; }


		int hydQ = -1; int hydT = -1; //H count
		// 61 is the char code of '=', so a side without hydrogen relations compares as '='.
		int hydQR = 61, hydTR = 61;
		if (sub.hydrogenLength > 0) {
		    hydQ = sub.hydrogen[queryAtom];
		    hydQR = sub.hydrogenGreaterRelation[queryAtom];
		}
		if (hydrogenLength > 0) {
		    hydT = hydrogen[targetAtom];
		    hydTR = hydrogenGreaterRelation[targetAtom];
		}
		if (!((hydQR == hydTR) && (hydQ == hydT))) {
		    return false;
		}

		int implHQ = -1; int implHT = -1; // implicit H count
		if (sub.implHLength > 0) {
		    implHQ = sub.implH[queryAtom];
		}
		if (implHLength > 0) {
		    implHT = implH[targetAtom];
		}
		if (implHQ != implHT) {
		    return false;
		}


		int explCQ = -1; int explCT = -1; // explicit connectivity
		if (sub.explConnectionLength > 0) {
		    explCQ = sub.explConnection[queryAtom];
		}
		if (explConnectionLength > 0) {
		    explCT = explConnection[targetAtom];
		}
		if (explCQ != explCT) {
		    return false;
		}

		int scQ = -1; int scT = -1; // number of substituents
		if (sub.substCountLength > 0) {
		    scQ = sub.substCount[queryAtom];
		}
		if (substCountLength > 0) {
		    scT = substCount[targetAtom];
		}
		if (scQ != scT) {
		    return false;
		}

		int rbQ = -1; int rbT = -1; // number of ringbonds.
		if (sub.ringBondCountLength > 0) {
		    rbQ = sub.ringBondCount[queryAtom];
		}
		if (ringBondCountLength > 0) {
		    rbT = ringBondCount[targetAtom];
		}
		if (rbQ != rbT) {
		    return false;
		}

		// unsaturated flag
		int uQ = -1, uT = -1;
		// The u flag is read back from the atoms themselves.
		if(sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
			MolAtom ma = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
			uQ = ma.getQPropAsInt("u");
		}
		if(hasUnSaturatedFlag && atomIdxInAtomsArray[targetAtom] >= 0) {
			MolAtom ma = atoms[atomIdxInAtomsArray[targetAtom]];
			uT = ma.getQPropAsInt("u");
		}
		if(uQ != uT) {
			return false;
		}


		// LP count
		if (sub.hasLP || hasLP) {
		    // A side without lone pair data counts 0.
		    int qLPCount = sub.hasLP ? sub.lPCount[queryAtom] : 0;
		    int tLPCount = hasLP ? lPCount[targetAtom] : 0;
		    if (qLPCount != tLPCount) {
			return false;
		    }
		}
	return true;
	}

	// Non-exact matching: a query entry of -1 means no constraint; the target arrays exist because
	// targetInit asked for them.
	if(sub.hasQueryProperty) {
		// X
		if(sub.connectionLength > 0 && sub.connection[queryAtom] != -1
			&& connection[targetAtom] != sub.connection[queryAtom]) {
			return false;
		}

		// D
		if(sub.explConnectionLength > 0 && sub.explConnection[queryAtom] != -1) {
			// D counts the target atom's edges in the molecule; an added hydrogen counts 0.
			int edgeCount = getExplicitEdgeCount(targetAtom);

			if(sub.explConnection[queryAtom] != edgeCount) {
				return false;
			}
		}

		// Valence
		int vo = getOption(6);
		// The valence check is skipped when option 6 is 1.
		if(vo != 1) {
					if (sub.valenceLength > 0 && sub.valence[queryAtom] != -1) {
						if(valence[targetAtom] != sub.valence[queryAtom]) {
							return false;
						}
					}

				}

		// H
		if(sub.hydrogenLength > 0 && sub.hydrogen[queryAtom] != -1
			&& ((sub.hydrogenGreaterRelation[queryAtom] == '='
				 && hcount[targetAtom] != sub.hydrogen[queryAtom])
				|| (sub.hydrogenGreaterRelation[queryAtom] == '>'
					&& hcount[targetAtom] < sub.hydrogen[queryAtom]))) {
				// '=' needs the same count, '>' accepts the same or more.
				return false;
		}

		// h
		if(sub.implHLength > 0 && sub.implH[queryAtom] != -1) {
				// h reads the implicit count from the target atom; added hydrogens have 0.
				int atomidx = atomIdxInAtomsArray[targetAtom];
				int implHT = 0;
				if (atomidx >= 0) {
					MolAtom atom = atoms[atomidx];
					implHT = atom.getImplicitHcount();
				}
				if (implHT != sub.implH[queryAtom]) {
					return false;
				}
		}

		// r (ring size)
		if (sub.smallestRingSizeLength > 0 && sub.smallestRingSize[queryAtom] != -1
				&& sub.smallestRingSize[queryAtom] != smallestRingSize[targetAtom]) {
			return false;
		}

		// R (ring count)
		if(sub.ringCountLength > 0 && sub.ringCount[queryAtom] != -1) {
			int tAtomIdx = atomIdxInAtomsArray[targetAtom];
			// 256 requires a ring atom and 0 a non-ring atom by the ring classifier; an added
			// hydrogen never counts as a ring atom.
			if(sub.ringCount[queryAtom] == 256) {
				if(tAtomIdx == -1 || !targetRingClassifier.isRingAtom(tAtomIdx)) {
					return false;
				}
			} else if(sub.ringCount[queryAtom] == 0) {
				if(tAtomIdx != -1 && targetRingClassifier.isRingAtom(tAtomIdx))	{
					return false;
				}
			} else if(sub.ringCount[queryAtom] != ringCount[targetAtom]) {
				return false;
			}
		}

		// s
		if (sub.substCountLength > 0 && sub.substCount[queryAtom] != -1) {
		    // Encoded s~: the target count must lie between qSubst - qCanBeH and qSubst.
		    if (sub.substCount[queryAtom] >= 1000000) {
				int value = sub.substCount[queryAtom] - 1000000;
				int qSubst = value / 1000;
				int qCanBeH = value % 1000;
				if (substCount[targetAtom] > qSubst) {
					return false;
				}
                if (substCount[targetAtom] < qSubst - qCanBeH) {
                    return false;
                }
	    } else {
				// "6s" -> "6+"
		    int tSubst = substCount[targetAtom];
		    int qSubst = sub.substCount[queryAtom];
		    // A query 6 accepts six or more target substituents.
		    if (qSubst == 6 && tSubst > 6) {
			tSubst = 6;
		    }
				if(qSubst != tSubst) {
					return false;
				}
		    }
		}


		// rb
		if(sub.ringBondCountLength > 0 && sub.ringBondCount[queryAtom] != -1) {
			int actRbQ = sub.ringBondCount[queryAtom], actRbT = ringBondCount[targetAtom];
			// rb~ values drop their 1000 offset; a query 4 accepts four or more target ring bonds.
			if(actRbQ >= 1000) {
			    actRbQ -= 1000;
			} else if(actRbQ == 4 && actRbT > 4) {
			    actRbT = 4;
			}
			if(actRbQ != actRbT) {
				return false;
			}
		}

		// u
		if(sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
			MolAtom ma = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
			int uQ = ma.getQPropAsInt("u");
			// Only a u value of 1 constrains the target, which then needs a double, triple or
			// aromatic bond.
			if(uQ == 1) {
				if(!isUnsaturatedAtom(targetAtom)) {
					return false;
				}
			}
		}
        // A SMARTS atom tree gives the final answer when present, so the lone pair check below
        // does not run for such atoms.
        if (sub.smartsAtomTrees != null && sub.atomIdxInAtomsArray[queryAtom] != -1
                && sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] != null) {
            SimpleNode node = sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]];
            return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node, queryAtom, this, targetAtom);
        }

		// LP count
		if (sub.hasLP && sub.lPCount[queryAtom] > lPCount[targetAtom]) {
		    return false;
		}
	   }

	    return true;
	}

  /**
   * Molecule edge count of a target atom; 0 for added hydrogens.
   */
  int getExplicitEdgeCount(int targetAtom)
  {
		int atomsIdx = atomIdxInAtomsArray[targetAtom];
		int edgeCount;
		if(atomsIdx < 0) {
		  edgeCount = 0;
		} else {
      edgeCount = atoms[atomsIdx].getEdgeCount();
		}
		return edgeCount;
  }

	/**
	 * null for added hydrogens and for indices past the array.
	 */
	private MolAtom getAtom(int atom)
	{
		MolAtom retVal = null;

		if (atom < atomIdxInAtomsArrayLength) {
		    int atomsIdx = atomIdxInAtomsArray[atom];
		    if (atomsIdx != -1) {
			return atoms[atomsIdx];
		    }
		}

		return retVal;
	}


	private final boolean isUnsaturatedAtom(int targetAtom)
	{
		if(atomIdxInAtomsArray[targetAtom] >= 0) {
			MolAtom ma = atoms[atomIdxInAtomsArray[targetAtom]];
			int bondCount = ma.getEdgeCount();
			for(int i = 0; i < bondCount; ++i) {
				int type = ma.getBond(i).getType();
				if(type == MolBond.DOUBLE || type == MolBond.TRIPLE
					|| type == MolBond.AROMATIC) {
					return true;
				}
			}
		}
		return false;
    }

    /** compares atom labels
     * @return true if match
     */
	protected boolean compareAtoms(int queryAtom, int targetAtom)
        throws SearchException
        {

	    // Checks run from cheap to costly: type, aromaticity, isotope, charge, radical, query
	    // properties, stereo, then comparators.
	    exactIsotopeFailed = false;
	    if (!compareAtomTypes(queryAtom, targetAtom)
		|| !compareAromaticity(queryAtom, targetAtom)) {
		return false;
	    }
	    int io = getOption(4);
	    // Option 4: 2 ignores isotopes, 1 demands equality, other values constrain only query
	    // atoms with a mass number.
	    if (io != 2 && sub.isotope[queryAtom] != isotope[targetAtom]
		&& (io == 1 || 0 != sub.isotope[queryAtom])) {
		// With option 1 and a SMARTS tree on a query atom without mass number, the failure is only
		// noted in exactIsotopeFailed and returned after the other checks.
		if (!(sub.isotope[queryAtom] == 0 && io == 1
				  && sub.smartsAtomTrees != null && sub.smartsAtomTrees[queryAtom] != null)) {
		    return false;
		}
		exactIsotopeFailed = true;
	    }

	    // Option 5 treats charges the way option 4 treats isotopes.
	    int co = getOption(5);
	    if (co != 2 && sub.acharge[queryAtom] != acharge[targetAtom]
		&& (co == 1 || 0 != sub.acharge[queryAtom])) {
		return false;
	    }
	    // Option 7 of 0 constrains only query atoms with a radical, letting query radical 2 also
	    // match target 6 or 10; 1 needs equal radicals; other values ignore them.
	    int ro = getOption(7);
	    if (ro == 0) {
		if (sub.radical[queryAtom] != 0
		    && sub.radical[queryAtom] != radical[targetAtom]
			    && !(sub.radical[queryAtom] == 2
						 && (radical[targetAtom] == 6 || radical[targetAtom] == 10))
					) {
					return false;
				}
			} else if (ro == 1) {
				if (sub.radical[queryAtom] != radical[targetAtom]) {
					return false;
				}
			}

			if (!compareAtomQueryProperties(queryAtom, targetAtom)) {
				return false;
			}
			if (isStereoSearch) {
				// A query stereo atom without parity bit 0x40 needs a target atom with some stereo
				// value.
				if (0 != sub.atomStereo[queryAtom] && (sub.parity[queryAtom] & 0x40) == 0
					&& 0 == atomStereo[targetAtom]) {
					return false;
				}
				if (exactStereoMatching && sub.atomStereo[queryAtom] != atomStereo[targetAtom]) {
					return false;
				}
			}

			if(exactIsotopeFailed) {
				return false;
			}

			if(usedMolComparators != null) {
				int mcNo = usedMolComparators.size();
				for(int i = 0; i < mcNo; i++) {
					MolComparator mc = (MolComparator)usedMolComparators.get(i);
					if(!mc.compareAtoms(queryAtom, targetAtom)) {
						return false;
					}
				}
			}

	    return true;
	}

	/*
	 * Checks whether the two bonds match or not, including
	 * bond type check.
	 */
	protected boolean compareBonds(int queryBond, int targetBond)
        throws SearchException
        {
	    // Type first; cis/trans is compared only for a pair of double bonds with stereo search on.
	    if(!compareBondType(queryBond, targetBond)) {
		return false;
	    }

		if(isStereoSearch && MolBond.DOUBLE == sub.btyp[queryBond]
			&& MolBond.DOUBLE == btyp[targetBond]) {
			if(!compareCT(queryBond, targetBond)) {
				return false;
			}
	}

		// Exact: topology flags must be equal, and a query SMARTS tree needs an equal target tree.
		if(exactBondMatching) {
			int qTopology = 0, tTopology = 0;
			if(sub.bondTopology != null) {
				qTopology = sub.bondTopology[queryBond];
			}
			if(bondTopology != null) {
				tTopology = bondTopology[targetBond];
			}
			if(qTopology != tTopology) {
				return false;
			}


			if(sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
				if(smartsBondTrees != null && smartsBondTrees[targetBond] != null) {
					 return SimpleNode.compareSMARTSBondTrees(sub.smartsBondTrees[queryBond], smartsBondTrees[targetBond]);
				} else {
					return false;
				}
			}
	    } else {
			// Non-exact: topology 512 needs a ring bond and 1024 a non-ring bond by the target's
			// ring classifier; bonds of added hydrogens fail 512 and pass 1024.
			if(sub.bondTopology != null && sub.bondTopology[queryBond] != 0) {
				int qTopology = sub.bondTopology[queryBond];
				int at1 = atomIdxInAtomsArray[bto[targetBond]];
				int at2 = atomIdxInAtomsArray[bFrom[targetBond]];
				if((qTopology == 512
					&& (at1 == -1 || at2 == -1 || !(targetRingClassifier.isRingBond(at1, at2))))) {
					return false;
				}
				if((qTopology == 1024
					&& at1 != -1 && at2 != -1 && targetRingClassifier.isRingBond(at1, at2))) {
					return false;
				}

	    }

			// A query SMARTS bond tree decides the result, and the comparators are then skipped.
			if(sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
				return SmartsBondMatcher.evaluateSmartsBondTree(sub, sub.smartsBondTrees[queryBond], queryBond, this, targetBond);
			}
		}

		if(usedMolComparators != null) {
			int mcNo = usedMolComparators.size();
			for(int i = 0; i < mcNo; i++) {
				MolComparator mc = (MolComparator)usedMolComparators.get(i);
				if(!mc.compareBonds(queryBond, targetBond)) {
					return false;
				}
			}
		}

	    return true;
	}



	/*
	 * Compares the types of a query bond and a target bond.
	 */
	protected boolean compareBondType(int queryBond, int targetBond)
	{
	    return areMatchingBondTypes(sub.btyp[queryBond], btyp[targetBond], exactBondMatching);
	}


	/** Check CT compatibility between two bonds.
	 * More concrete this says whether two double
	 * bonds can mach together, and look if their
	 * double bond stereo records also match each other.
	 *
	 * @return true if can be successfully matched
	 */
	protected boolean compareCT(int queryBond, int targetBond)
	{
	    // Mode 2 ignores cis/trans.
	    if (doubleBondStereoMatchingMode == 2) {
	    	return true;
	    }

	    int qCTIPos = sub.findCTIRecs(queryBond);
	    int tCTIPos = findCTIRecs(targetBond);

	    // A query bond without records accepts any target bond, or under exact stereo matching
	    // only one without records.
	    if (qCTIPos == -1) {
			/* If exact stereo matching, then if there's no
			   stereo info at all for query, then target side
			   must not have stereo info.
			*/
	    	return exactStereoMatching ? (tCTIPos == -1) : true;
	    } else if (qCTIPos != -1 && tCTIPos == -1) {
	    	return false;
	    }


	    // Records of one bond slot are contiguous; each query record needs a target record of
	    // matching type whose neighbours map allows in either orientation.
	    for (int qi = qCTIPos; qi < sub.ctiRecordsLength; ++qi) {
            if (sub.ctiRecords[qi * CTI_COUNT + CTI_INDEX_DB]
                != queryBond) {
                break;
            }

            int qT = sub.ctiRecords[qi * CTI_COUNT + CTI_INDEX_TYPE];
            int qA1 = sub.ctiRecords[qi * CTI_COUNT + CTI_INDEX_A1];
            int qA2 = sub.ctiRecords[qi * CTI_COUNT + CTI_INDEX_A2];

            boolean found = false;
            for (int ti = tCTIPos; ti < ctiRecordsLength; ++ti) {
                if (ctiRecords[ti * CTI_COUNT + CTI_INDEX_DB]
                    != targetBond) {
                    break;
                }

                int tT = ctiRecords[ti * CTI_COUNT + CTI_INDEX_TYPE];
                int tA1 = ctiRecords[ti * CTI_COUNT + CTI_INDEX_A1];
                int tA2 = ctiRecords[ti * CTI_COUNT + CTI_INDEX_A2];
                if (areMatchingCTITypes(qT, tT) &&
				    ((getMap(qA1, tA1) && getMap(qA2, tA2))
									|| (getMap(qA1, tA2) && getMap(qA2, tA1))))
				{
					found = true;
					break;
				}
            }
            if (!found) {
                return false;
            }
      }


      return true;
  }

  /** Checks two CTI type between a query and a target.
   */
	final boolean areMatchingCTITypes(int qtype, int stype)
	{
	    // 0 and 96 are normalised to 224 on both sides before comparing.
	    if (qtype == 0 || qtype == 96) {
		qtype = 224;
	    }

	    if (stype == 0 || stype == 96) {
		stype = 224;
	    }

	    if (exactStereoMatching) {
	    	return qtype == stype;
	    }

	    // if no stereo info on target side, then it matches whatever
	    // query side will have.
	    if (stype == -1) {
		// A target record of -1 comes from an added hydrogen neighbour and matches any query type.
		return true;
	    }

	    // if query side is not defined, then true also.
	    if ((qtype & 0x60) == 96) {
			// A query type with both 0x60 bits set accepts any target.
			return true;
	    }

	    // unspecified target stereo matches only an unspecified-allowing query
	    boolean sUnspec = (stype & 0x80)>0
		|| (stype & 0x60) == 96;

	    // A target with bit 0x80 or both 0x60 bits matches only a query with bit 0x80; otherwise
	    // the 0x60 bits must be equal, so query 64 against target 32 fails.
	    if (((qtype & 0x80) > 0) && sUnspec) {
	    	return true;
	    }
	    if (((qtype & 0x80) == 0) && sUnspec) {
			return false;
	    }

	    qtype = qtype & 0x60;
	    stype = stype & 0x60;

	    return (stype == qtype);
	}


	/**
	 * Finds the position in the ctiRecords array, where
	 * the 'bondIndex' first appears.
	 *
	 * @return pos of CTI record containing bondIndex, or -1.
	 */
    protected final int findCTIRecs(int bondIndex)
    {
      // Lower-bound binary search keeping low below and high at or above the first record of this
      // slot. With slots {2, 2, 5, 5} a search for 5 returns 2 and one for 3 returns -1.
      int high = ctiRecordsLength;
      int low = -1;

      while(high - low > 1) {
	int probe = (high+low)/2;

	if(ctiRecords[probe * CTI_COUNT + CTI_INDEX_DB] < bondIndex) {
	  low = probe;
	} else {
	  high = probe;
	}
      }

      if(high == ctiRecordsLength
         || ctiRecords[high * CTI_COUNT + CTI_INDEX_DB] != bondIndex) {
          return -1;
      }

      return high;
    }



	/** compares the H count
	 * @return true if match or the amount of H of target is greater
	 */

	protected boolean compareHydrogens(int queryAtom, int targetAtom)
	{
		// list counts the query atom's non-hydrogen neighbours that can match a hydrogen; they may
		// land on target hydrogens and so are discounted below.
		int list=0, queryNonHConnection, targetNonHConnection, queryHCount, targetHCount;

		if (!exactQueryAtomMatching) {
			for(int b = 0; b < sub.abonds[queryAtom]; b++) {
				int atomIndex = sub.bto[sub.bondidx[queryAtom]+b];
				int atype = sub.matom[atomIndex];
				if (atype != 1 && sub.canMatchToH(atomIndex)) {
					list++;
				}
			}
		}


		// In modes that keep hydrogens as atoms, hydrogen neighbours are taken off the slot count
		// to get non-hydrogen connections.
		queryNonHConnection=sub.abonds[queryAtom];
		if (sub.initMode != 0) {
			for (int b = 0; b < sub.abonds[queryAtom]; b++) {
				if (sub.matom[sub.bto[sub.bondidx[queryAtom]+b]] == 1) {
					queryNonHConnection--;
				}
			}
		}
		targetNonHConnection = abonds[targetAtom];
		if (initMode != 0) {
			for (int b = 0; b < abonds[targetAtom]; b++) {
				if (matom[bto[bondidx[targetAtom]+b]] == 1) {
					targetNonHConnection--;
				}
			}
		}

		// A perfect search needs equal non-hydrogen connections; otherwise option 1 equal to 1
		// forbids extra ones on the target.
		if (isPerfectSearch) {
			if (queryNonHConnection != targetNonHConnection) {
				return false;
			}
		} else {

					if (getOption(1) == 1
							&& targetNonHConnection > queryNonHConnection) {
						return false;
					}
				}

				// Example: a query atom with two non-hydrogen neighbours, one an atom list
				// containing hydrogen, passes against a target atom with one, since 2 - 1 is not
				// above 1.
				if (queryNonHConnection - list > targetNonHConnection) {
					return false;
				}

				// In a non-perfect search only explicit folded hydrogens (non-negative entries)
				// count on the query side; implicit ones do not constrain the target.
				if (sub.hydrogensLength > 0) {
					if (isPerfectSearch) {
						queryHCount = sub.hcount[queryAtom];
					} else {
						queryHCount = 0;
						for (int b = 0; b < sub.hcount[queryAtom]; b++) {
							if (sub.hydrogens[sub.hidx[queryAtom]+b] >= 0) {
								queryHCount++;
							}
						}
					}
				} else {
					queryHCount = sub.abonds[queryAtom] - queryNonHConnection;
				}
				if (hydrogensLength>0) {
					targetHCount = hcount[targetAtom];
				} else {
					targetHCount = abonds[targetAtom] - targetNonHConnection;
				}

				// A perfect search on a real element needs the exact hydrogen count after the list
				// discount; otherwise the target may have more.
				if (isPerfectSearch && sub.matom[queryAtom] > 0 && sub.matom[queryAtom] <= MolAtom.ELEMENT_COUNT) {
			if (queryHCount - list != targetHCount) {
				return false;
			}
		} else if (queryHCount - list > targetHCount) {
					return false;
				}


		return true;
	}


	/** Compares atom enhanced parities.
	 * @param prevInGroupMatchingType matching type of the previous atom in the stereo group
	 *   as given by getMatchingTypeForwardOrReverse
	 */
	private final boolean compareEnhParities(int i, int j, int prevInGroupMatchingType)
	{

	    // For a type 2 or 3 group atom, the direction found for the group's earlier member
	    // decides: -1 accepts, 0 (forward) needs the same direction, 1 the opposite. A parity that
	    // cannot be evaluated yet is accepted for now.
	    if (sub.hasEnhAtomStereo
                && (2 == sub.stereoGroupType[i] ||
                    3 == sub.stereoGroupType[i])) {

			if (-1 == prevInGroupMatchingType) {
				return true;
			} else if (0 == prevInGroupMatchingType) {
				try {
					return (sub.parity[i] == parity[j]) == equalParities(i, j);
			    } catch (ParityCannotBeEvaluatedYetException pcbeye) {
					return true;
			    }
			} else {
				try {
					return (sub.parity[i] == parity[j]) != equalParities(i, j);
				} catch (ParityCannotBeEvaluatedYetException pcbeye) {
					return true;
			    }
			}
	    } else {
			// Other atoms need a matching direction and the same absolute-ness on both sides.
			try {
				boolean isQAtomABS = isQueryAbsoluteStereo() || getQuery().isAbsStereo()
					|| (sub.hasEnhAtomStereo && 1 == sub.stereoGroupType[i]);
				boolean isTAtomABS = isTargetAbsoluteStereo() || getTarget().isAbsStereo()
					|| (hasEnhAtomStereo && 1 == stereoGroupType[j]);
				return (sub.parity[i] == parity[j]) == equalParities(i, j) && (isQAtomABS == isTAtomABS);
			} catch (ParityCannotBeEvaluatedYetException pcbeye) {
				return true;
			}
	    }
	}

	/** Test at 2 enhanced atom's parity for forward, reverse, or invalid matching
	 *
	 * @return 0->forward, 1->reverse, -1->unknown
	 */
	private final int getMatchingTypeForwardOrReverse(int i, int j)
	{
		// Returns -1 when either atom has stereo value 1024 or the parity cannot be evaluated yet.
		int rv = -1;
		try {
			if (sub.atomStereo[i] != 1024
				&& atomStereo[j] != 1024) {
				if ((sub.parity[i] == parity[j]) == equalParities(i, j)) {
					rv = 0;
				} else {
					rv = 1;
				}
			}
		} catch (ParityCannotBeEvaluatedYetException pcbeye) {
			rv = -1;
		}
		return rv;
	}

	final boolean compareEnhLabels(int i, int j) {

		int enhLabelI ;
		if (!sub.hasEnhAtomStereo) {
			enhLabelI = 0;
		} else {
			enhLabelI = sub.stereoGroupType[i];
		}
		// A stereo value 512 without group counts as type 1. In the table the row is the query
		// label and the column the target label: 0 accepts any target, 1 only 1, 2 accepts 1 or 2,
		// 3 accepts 1, 2 or 3.
		if (0 == enhLabelI && 512 == sub.atomStereo[i]) {
			enhLabelI = 1;
		}

		int enhLabelJ ;
		if (!hasEnhAtomStereo) {
			enhLabelJ = 0;
		} else {
			enhLabelJ = stereoGroupType[j];
		}
		if (0 == enhLabelJ && 512 == atomStereo[j]) {
			enhLabelJ = 1;
		}

		return enhStereoMatching[enhLabelI][enhLabelJ];
    }

	final boolean compareChiralities(int i, int j)
	{
		int prevInGroupMatchingType = -1;
		int q = sub.parity[i];
	    int t = parity[j];
	    int qs = sub.atomStereo[i];
	    int ts = atomStereo[j];


		// Exact: stereo values must be equal, and for value 512 the group types, group
		// consistency, bit 0x40 and parity direction must agree as well.
		if(exactStereoMatching) {

			// check ignored list
			if(ignoreChiralityForAtoms != null) {
				if(ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i])) {
					return true;
				}
			}

			if(qs == 512) {
				if (sub.hasEnhAtomStereo && hasEnhAtomStereo
					&& sub.stereoGroupType[i] != stereoGroupType[j]) {
					return false;
				}
				// The target atom already mapped to the query's group member must lie in the same
				// target group as j.
				if (sub.hasEnhAtomStereo && sub.prevIndexInStereoGroup[i] != -1) {
					int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1;
					if (hasEnhAtomStereo && 0 != stereoGroupType[jGroupMember]
						&& (stereoGroupType[jGroupMember] != stereoGroupType[j]
							|| stereoGroupNumber[jGroupMember] != stereoGroupNumber[j])) {
						// the stereo groups in the target match incompletely
						return false;
					}
					prevInGroupMatchingType = getMatchingTypeForwardOrReverse(
						sub.prevIndexInStereoGroup[i], jGroupMember);
				}
				// The query atom mapped to the target's group member, if placed, must lie in the
				// query atom's group.
				if (hasEnhAtomStereo && !(prevIndexInStereoGroup[j] == -1)) {
					int iGroupMember = -1;
					for (int k = 0; k < depth; ++k) {
						if (idx[k] - 1 == prevIndexInStereoGroup[j]) {
							iGroupMember = k;
							break;
						}
					}
					if (sub.hasEnhAtomStereo && -1 != iGroupMember
						&& 0 != sub.stereoGroupType[iGroupMember]
						&& (sub.stereoGroupType[iGroupMember] != sub.stereoGroupType[i]
							|| sub.stereoGroupNumber[iGroupMember] != sub.stereoGroupNumber[i])) {
						// the stereo groups in the query match incompletely
						return false;
					}
				}
				return ts == 512
					&& (q & 0x40) == (t & 0x40)
					&& compareEnhParities(i, j, prevInGroupMatchingType);
			} else {
				return qs == ts;
			}

		} else {

		// Non-exact: query stereo 0 accepts any target and 1024 needs some target stereo; with bit
		// 0x40 set a target other than 512 passes, otherwise parities are compared through
		// equalParities.
		switch(qs) {
			case 0:
		return true;

		case 1024:
		    return ts != 0;

		    default:
			if((q & 0x40) != 0) {
				try {
					return ts != 512
						|| (q & ~0x40) == (t & ~0x40) ==
						equalParities(i, j);
				} catch (ParityCannotBeEvaluatedYetException pcbeye) {
				    return true;
				}
			    }

				// Otherwise the target must be 512 with compatible labels, the group member check
				// below, and a matching parity direction.
				if (sub.hasEnhAtomStereo && !(sub.prevIndexInStereoGroup[i] == -1)) {

					int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1;
					if (hasEnhAtomStereo && 0 != stereoGroupType[jGroupMember]
						&& (stereoGroupType[jGroupMember] != stereoGroupType[j]
							|| stereoGroupNumber[jGroupMember] != stereoGroupNumber[j])) {
						// the stereo groups in the target match incompletely
						return false;
					}
					prevInGroupMatchingType = getMatchingTypeForwardOrReverse(
						sub.prevIndexInStereoGroup[i], jGroupMember);
				}
			return ts == 512 && compareEnhLabels(i, j) && compareEnhParities(i, j, prevInGroupMatchingType);
	    }
		}
	}

	private final boolean equalParities(int q, int t)
		throws ParityCannotBeEvaluatedYetException
	{
		// Compares the orderings of the two four-neighbour lists with isSameParityClass; a list
		// that cannot be built yet raises the exception that callers treat as undecided.
		if (setChiralNeighbors(q)) {
				return MolAtom.isSameParityClass(
				    sub.chneib[0], sub.chneib[1], sub.chneib[2], sub.chneib[3],
							chneib[0], chneib[1], chneib[2], chneib[3]);
		} else {
			throw new ParityCannotBeEvaluatedYetException(this);
		}
	}

    protected boolean testChiralityInTheMiddle(int d)
    {
	// Runs during the search for query stereo atoms whose neighbours are all placed at depth d.
	if ((!exactStereoMatching && !sub.hasAtomStereo) || !isStereoSearch) {
	    return true;
	}

	    int ix = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor,
				    d, 0, sub.chiralAtomsLenght - 1);

	// check the chiral atoms whose neighbours are all mapped at this depth
	if (ix >= 0) {
		// Here idx[depth] holds a 0-based candidate while placed atoms hold index + 1; the
		// temporary increment lets compareChiralities read every entry as idx - 1.
		idx[depth]++;

		for (; ix < sub.chiralAtomsLenght; ++ix) {
		    if (sub.chiralAtomWaitsFor[ix] != d) {
			break;
		    }
		    int chiralAtom = sub.chiralAtoms[ix];
		    if (!compareChiralities(chiralAtom,
					    idx[chiralAtom]-1)) {
			idx[depth]--;
			return false;
		    }
		}
		idx[depth]--;
	    }

	return true;
    }


	/** Answers whether the target atom at idx[d] is compatible with the
	 * mapping of the query atoms 0..d-1.
	 * @param d depth of the query atom.
	 * @return true if compatible.
	 */
	protected boolean isCompatibleIdx(int d)
	{
		// A query atom without c value is not checked for grouping. Depth 0 is accepted without
		// any check, including the chirality and comparator checks below.
		boolean foundComponent = false;
		boolean foundCLGComponent = ((sub.componentLevelGrouping == null)
									 || sub.componentLevelGrouping[d] == -1);

		if (d == 0) {
			return true;
		}

		int idx_d = idx[d];
		int compDT = -1; // component DT
		if (componentLevelGroupingLength > idx_d) {
			compDT = componentLevelGrouping[idx_d];
		}

	// compares components visited so far.
		for (int i = 0; i <  d; i++) {
			int idx_i = idx[i]-1;
			// Query atoms with equal c values must map into the same target fragment and atoms
			// with different values into different fragments; once an earlier atom of the same
			// group has been matched, no more atoms are compared.
			if (targetInit.isComponentNumberNeeded && !foundCLGComponent) {
				int compIT = -1; // component IT
				if (componentLevelGroupingLength > idx_i) {
					compIT = componentLevelGrouping[idx_i];
				}
				// compare the component group numbers...
				if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
					if (compIT != compDT) {
						return false;
					}
					foundCLGComponent = true;
				}
				if (sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i]
					&& sub.componentLevelGrouping[i] != -1
					&& sub.componentLevelGrouping[d] != -1
					&& compDT == compIT) {
					return false;
				}
			}

			// In exhaustive mode query atoms of one connected component must map into one target
			// component.
			if (!isFastSearch && !foundComponent && sub.component[d] == sub.component[i]) {
				if (component[idx_d] != component[idx_i]) {
					return false;
				}
				foundComponent = true;
			}
		}

		if (!testChiralityInTheMiddle(d)) {
			return false;
		}

		if(usedMolComparators != null) {
			// Comparators see the partial hit with d + 1 entries, all in index + 1 form.
			idx[d]++;
			int mcNo = usedMolComparators.size();
			for(int i = 0; i < mcNo; i++) {
				MolComparator mc = (MolComparator)usedMolComparators.get(i);
				if(!mc.compareHit(idx, d+1)) {
					idx[d]--;
					return false;
				}
			}
			idx[d]--;
		}


		return true;
	}


	private final boolean findNextSNforThisQN(int d)
	{
		// Advances idx[d] from its current value to the next allowed and compatible target atom
		// and leaves it there 0-based, or at strAtoms with false when none is left.
		boolean reply=false;
		boolean inSearch=true;
		while (inSearch) {
			if (idx[d]<strAtoms) {
				if (map[d*strAtoms+idx[d]]) {

					if (isCompatibleIdx(d)) {
						reply=true;
						inSearch=false;
					} else {
						idx[d]++;
					}
				} else {
					idx[d]++;
				}
			} else {
				inSearch=false;
			}
		}
		return reply;
	}

	/** refines map array: checks all paths and nodes for setted item (map)
	 * @return true if the map changed
	 */
	private final boolean refine() throws SearchException
	{
	    // Only rows from depth down are refined, since placed rows are fixed. An empty row returns
	    // false at once with foundZeroLineInMap set, which callers check.
	    changed=false;
	    int k=(depth)*strAtoms;
	    for (int i=(depth);i<qryAtoms;i++) {
			foundZeroLineInMap=true;
			for (int j=0;j<strAtoms;j++) {
				if (map[k++]) {
					testNode(i,j);
					if (map[k-1]) {
						foundZeroLineInMap=false;
					}
				}
			}

			if (foundZeroLineInMap) {
				return false;
			}
	    }
	    return changed;
	}

	/** gets item from map array
	 * @return item
	 */
	private final boolean getMap(int i, int j)
	{
		return map[i*strAtoms+j];
	}

	/** sets item in map array
	 */
	private final void setMap(int i, int j, boolean b)
	{
		map[i*strAtoms+j]=b;
	}

	/** returns true if the end atoms of the bonds are mapped and the bonds match
	 */
	private final boolean areCompatibleBondsAndMapped(int queryBond, int targetBond)
		throws SearchException
	{
		// The bonds' far atoms must still be allowed as a pair in map.
		return getMap(sub.bto[queryBond],bto[targetBond]) && compareBonds(queryBond, targetBond);
	}

	/** tries the match all paths of query node to the target node mapped to
	 * query node
	 */
	private final boolean testNode(int i, int j) throws SearchException
	{
	    int qi=sub.bondidx[i];
	    int si=bondidx[j];
	    int pos = i*strAtoms+j;
	    int hashCode = (abonds[j] < 16) ? (sub.abonds[i]*16+abonds[j]) : -1;
	    switch(hashCode)
	    {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		    return false;
		// Two query bonds must go to the two target bonds in one of the two assignments, with
		// areCompatibleAtoms checking the target neighbour pair.
		case 34:
		    if ((areCompatibleBondsAndMapped(qi,si) && areCompatibleBondsAndMapped(qi+1,si+1) && areCompatibleAtoms(bto[si],bto[si+1])) ||
			(areCompatibleBondsAndMapped(qi,si+1) && areCompatibleBondsAndMapped(qi+1,si) && areCompatibleAtoms(bto[si],bto[si+1]))) {
			break;
		    }
		    else
		    {
			changed=true;
			map[pos]=false;
		    }
		    break;
		// Two query bonds against three target bonds: each ordered pair of distinct target bonds
		// is tried.
		case 35:
		    boolean found=false;
		    if (areCompatibleBondsAndMapped(qi,si) && (
			(areCompatibleBondsAndMapped(qi+1,si+1) && areCompatibleAtoms(bto[si],bto[si+1])) ||
			(areCompatibleBondsAndMapped(qi+1,si+2) && areCompatibleAtoms(bto[si],bto[si+2]))
			)
			) found=true;
		    else
		    if (areCompatibleBondsAndMapped(qi,si+1) && (
			(areCompatibleBondsAndMapped(qi+1,si) && areCompatibleAtoms(bto[si+1],bto[si])) ||
			(areCompatibleBondsAndMapped(qi+1,si+2) && areCompatibleAtoms(bto[si+1],bto[si+2]))
			)
			) found=true;
		    else
		    if (areCompatibleBondsAndMapped(qi,si+2) && (
			(areCompatibleBondsAndMapped(qi+1,si) && areCompatibleAtoms(bto[si+2],bto[si])) ||
			(areCompatibleBondsAndMapped(qi+1,si+1) && areCompatibleAtoms(bto[si+2],bto[si+1]))
			)
			) found=true;
		    if (found)
			break;
		    else
		    {
			changed=true;
			map[pos]=false;
		    }
		    break;
		// Codes 17 to 20: a single query bond needs some compatible target bond among one to four.
		case 17:
		    if (!areCompatibleBondsAndMapped(qi,si)) {
			changed=true;
			map[pos]=false;
		    }
		    break;
		case 18:
		    if (!areCompatibleBondsAndMapped(qi,si) && !areCompatibleBondsAndMapped(qi,si+1)) {
			changed=true;
			map[pos]=false;
		    }
		    break;
		case 19:
		    if (!areCompatibleBondsAndMapped(qi,si) && !areCompatibleBondsAndMapped(qi,si+1) && !areCompatibleBondsAndMapped(qi,si+2)) {
			changed=true;
			map[pos]=false;
		    }
		    break;
		case 20:
		    if (!areCompatibleBondsAndMapped(qi,si) && !areCompatibleBondsAndMapped(qi,si+1) && !areCompatibleBondsAndMapped(qi,si+2) && !areCompatibleBondsAndMapped(qi,si+3)) {
			changed=true;
			map[pos]=false;
		    }
		    break;
		// General case: backtracking for an assignment of the query atom's bonds to distinct
		// target bonds; sub.ind[dep] is the next target slot to try for query bond dep and usd
		// marks taken slots. When no assignment exists the pair is removed from map.
		default:
		    // general case: backtracking over the bond assignments
		    int dep=0;
		    boolean notFinishedBacktrack = true;
		    int m;
		    for(m=0;m<sub.indLength;m++)
		    {
			sub.ind[m]=0;
		    }
		    for(m=0;m<usdLength;m++)
		    {
			usd[m]=false;
		    }
		    while(notFinishedBacktrack)
		    {
			if(dep<sub.abonds[i])
			{
			    found=false;
			    while(!found && (sub.ind[dep]<abonds[j]))
			    {
				found = !usd[sub.ind[dep]] &&
				    areCompatibleBondsAndMapped(qi+dep,si+sub.ind[dep]) &&
				    isCompatibleWithTheRest(dep, si, bto[si+sub.ind[dep]]);
				sub.ind[dep]++;
			    }
			    // ind was advanced past the slot tested, so a found slot is one behind and is
			    // stepped back before being marked.
			    if(found)
			    {
				sub.ind[dep]--;
				usd[sub.ind[dep]]=true;
				dep++;
			    }
			    else
			    {
				// Backtracking frees the previous query bond's slot and tries its next one;
				// stepping below 0 means every assignment failed.
				sub.ind[dep]=0;
				if(--dep>=0)
				{
				    usd[sub.ind[dep]]=false;
				    sub.ind[dep]++;
				}
				else
				{
				    map[pos]=false;
				    changed=true;
				    notFinishedBacktrack=false;
				}
			    }
			}
			else
			{
			    notFinishedBacktrack=false;
			}
		    }
	    }
	    return changed;
	}

	/**
	 * Hooks for subclasses; in this class both accept every candidate.
	 */
	protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
		return true;
	}

	protected boolean areCompatibleAtoms(int i, int i1) { return true;}

	/** Sets the chiral neighbors of query atom i and of its mapped target atom,
	 * including implicit hydrogens.
     * @param i  atom index in the query
     * @return false if the neighbor lists cannot be set up yet
     */
	protected boolean setChiralNeighbors(int i)
	{
	    // Fills sub.chneib with the query atom's neighbours and chneib with their mapped target
	    // atoms, writing Integer.MAX_VALUE for plain hydrogens so all hydrogens compare alike.
	    // Fails while a neighbour is not placed (index above depth) or when there are more than
	    // 10.
	    int ncq,
		ncs,
		neib,
		j,
				    k;

	    ncq=sub.abonds[i];
		int bondIndex = sub.bondidx[i];
	    // Stereo centres with lone pairs use molecule neighbour lists, since lone pair atoms have
	    // no internal index.
	    if((sub.hasLP || hasLP) && isLPStereoCentre(i)) {
			try {
				return setChiralNeighboursFromMolecule(i);
			} catch (ParityCannotBeEvaluatedYetException e) {
				return false;
			}
	    }

	    for(k=0;k<ncq;k++)
	    {
		neib=sub.bto[bondIndex+k];
		if (neib>depth || k >= 10) { // neighbor not mapped yet, or too many neighbors
		    return false;
		}

	        sub.chneib[k]=sub.isPlainH(neib) ? Integer.MAX_VALUE : neib;

	        neib=idx[neib]-1;
	        chneib[k]=isPlainH(neib) ? Integer.MAX_VALUE : neib;
	    }

	    // With three query neighbours the query's fourth gets the hydrogen marker; the target's
	    // fourth is its neighbour beyond the three mapped ones, or the marker when it has only
	    // three.
	    if(ncq==3)
	    {
	        sub.chneib[3]=Integer.MAX_VALUE;
	        ncs=abonds[idx[i]-1];
	        if (ncs==4)
	        {
					bondIndex=bondidx[idx[i]-1];
		    for (k = 0; k < 4; k++) {
				neib=bto[bondIndex+k];
				boolean found=false;
				for (j = 0; j < 3 && !found; j++) {
				    found|=(chneib[j] == neib);
				}
				if (!found) {
				    chneib[3]=isPlainH(neib) ? Integer.MAX_VALUE : neib;
				    return true;
				}
		    }
	        } else {
	            chneib[3]=Integer.MAX_VALUE;
	        }
	    }
	    return true;
	}

	/**
	 * Returns false when fewer than three query neighbours are available or the target lists
	 * cannot be completed; a SearchException is printed and treated as false.
	 */
	protected boolean setChiralNeighboursFromMolecule(int i) throws ParityCannotBeEvaluatedYetException {
			MolAtom qca = sub.atoms[sub.atomIdxInAtomsArray[i]];
			int ncq = setQueryChiralNeighboursFromMolecule(sub.molecule, qca);
			if (ncq < 3) {
				return false;
			}

			int nct;
			MolAtom tca = atoms[atomIdxInAtomsArray[idx[i]-1]];
			try {
				nct = setTargetChiralNeighboursFromMolecule(ncq, sub.molecule, qca, molecule, tca);
				if (nct == 4) {
					return true;
				} else {
					return false;
				}
			} catch (SearchException e) {
				e.printStackTrace();
				return false;
			}
	}


	/**
	 * Each query neighbour is translated through the current hit to a target molecule index; a
	 * query lone pair maps to the target atom's lone pair neighbour.
	 */
	protected int setTargetChiralNeighboursFromMolecule(int nqn, Molecule qMol, MolAtom qAtom, Molecule tMol, MolAtom tAtom)
		throws SearchException, ParityCannotBeEvaluatedYetException
	{
		for (int i = 0; i < nqn; ++i) {
			if (sub.chneib[i] == Integer.MAX_VALUE) {
				chneib[i] = Integer.MAX_VALUE;
			} else {
				int qNeighInternalIdx = sub.idxAtomInMatomArray[sub.chneib[i]];
				if (!(qNeighInternalIdx >= 0)) {
					MolAtom qna = qMol.getAtom(sub.chneib[i]);
					if (!(qna.getAtno() == MolAtom.LP)) {
						throw new SearchException("Could not assign chiral neighbor: (neighbor "
							+ i + " of query atom " + qMol.indexOf(qAtom) + " is missing.");
					}
					chneib[i] = findLPNeighbor(tAtom);
				} else {
					chneib[i] = atomIdxInAtomsArray[idx[qNeighInternalIdx]-1];
				}
			}
		}

		addImplHChiralNeighbours(nqn,tAtom,tMol);

		return 4;
	}

	/**
	 * @param nqn neighbor number of query atom
	 * @param tAtom target atom
	 * @param tMol target molecule
	 * @throws beldetia.sss.search.StructureSearch.ParityCannotBeEvaluatedYetException if the parity
	 *   of the target atom cannot be evaluated
	 */
    protected void addImplHChiralNeighbours(int nqn, MolAtom tAtom, MoleculeGraph tMol)
		throws ParityCannotBeEvaluatedYetException
	{
		// Completes the fourth target neighbour for a three-neighbour query atom: a three-bonded
		// target gets the hydrogen marker, a four-bonded one its neighbour not yet listed; other
		// bond counts cannot be evaluated.
		if (nqn == 3) {
			int tBondCount = tAtom.getEdgeCount();
			if (tBondCount == 3) {
					chneib[3] = Integer.MAX_VALUE;
			} else if (tBondCount == 4) {
				for (int k = 0; k < 4; ++k) {
					MolAtom tna = (MolAtom)tAtom.getLigand(k);
					int neib = tMol.indexOf(tna);
					boolean found = false;
					for (int j = 0; j < 3 && !found; ++j) {
						found |= (chneib[j] == neib);
					}
					if (!found)	{
						chneib[3] = MolHandler.isPlainH(tna) ? Integer.MAX_VALUE : neib;
						return;
					}
				}
			} else {
				throw new ParityCannotBeEvaluatedYetException(this, ""+nqn);
			}
		}
	}

    /**
     * Returns -1 when a neighbour is not placed yet or there are more than 10; neighbours without
     * internal index, such as lone pairs, have -1 and never count as unplaced.
     */
    protected int setQueryChiralNeighboursFromMolecule(Molecule mol, MolAtom atom)
    {
		int ncq = atom.getBondCount();
		for (int k = 0; k < ncq; k++) {
			MolAtom qna = (MolAtom)atom.getLigand(k);
			int qneib = mol.indexOf(qna);
			int qneibInternal = sub.idxAtomInMatomArray[qneib];
			if(qneibInternal > depth || k >= 10) {
				return -1;
			}

			if(MolHandler.isPlainH(qna)) {
				sub.chneib[k] = Integer.MAX_VALUE;
			} else {
				sub.chneib[k] = qneib;
			}
		}

		if (ncq == 3)  {
			sub.chneib[3] = Integer.MAX_VALUE;
		}

		return ncq;
    }

    /**
     * Molecule index of the atom's first lone pair ligand, or -1.
     */
    private int findLPNeighbor(MolAtom ma)
    {
		int bondCount = ma.getEdgeCount();
		for(int i = 0; i < bondCount; ++i) {
			MolAtom n = (MolAtom)ma.getLigand(i);
			if (n.getAtno() == MolAtom.LP) {
				return molecule.indexOf(n);
			}
		}
		return -1;
    }

    /**
     * Molecule lists are used only when both atoms have lone pair counts and at least one has an
     * explicit lone pair neighbour.
     */
    private boolean isLPStereoCentre(int i)
    {
        int j = idx[i]-1;
        if (sub.lPCount[i] == 0 || lPCount[j] == 0) {
            return false;
        } else {
	    MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]];
            MolAtom tma = atoms[atomIdxInAtomsArray[j]];
            if (sub.hasXLP(qma) || hasXLP(tma)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean hasXLP(MolAtom ma)
    {
		return findLPNeighbor(ma) != -1;
    }


	/** atom is plain hydrogen (no isotope, no charge)
	 */
	final boolean isPlainH(int i)
	{
	    // Isotopic or charged hydrogens are not plain.
	    return matom[i]==1 && isotope[i]==0 && acharge[i]==0;
	}


	/**
	 * Full chirality check at a leaf, once every query atom is placed.
	 */
	private boolean testChirality() throws SearchException
	{
		if ((!exactStereoMatching && !sub.hasAtomStereo) || !isStereoSearch) {
			return true;
		}

		for (int i = 0; i < qryAtoms; i++) {
		    if (!compareChiralities(i, idx[i] - 1)) {
				return false;
			}
		}

		// SMARTS trees are evaluated again now that every atom they may refer to is placed.
		if (sub.smartsAtomTrees != null && needToRepeatChiralCheck)	{
			// Checking recursive cases in which chirality match was uncertain
            for (int i = 0; i < qryAtoms; ++i) {
                if (sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]] != null)  {
                if (!SmartsAtomMatcher.evaluateSmartsAtomTree(sub,
                            sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]],
                            i, this, idx[i] - 1)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	boolean isNewOrderedHit(ArrayList list, int[] hit) {
		// Filters only when order matters, the query has explicit hydrogens and the target's
		// internal atom count differs from its molecule atom count; then an identical stored array
		// makes the hit a duplicate.
		if (orderSensitiveSearch
			&& sub.hasExplicitHydrogen
			&& atomsLength != matomLength)
			{
			for (int i = 0; i < list.size(); ++i) {
				boolean sameAsThisHit = true;
				int[] listElem = (int[]) list.get(i);
				for (int j = 0; j < hit.length; ++j) {
					if (hit[j] != listElem[j]) {
						sameAsThisHit = false;
						break;
					}
				}
				if (sameAsThisHit) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A duplicate is a stored hit with the same atoms in any order, each element found in the
	 * other array: {1, 2, 3} and {3, 1, 2} are duplicates.
	 */
	boolean isNewHitIgnoreOrder(ArrayList list, int[] hit) {
		for (int i = 0; i < list.size(); ++i) {
			int[] listElem = (int[]) list.get(i);
			boolean sameAsThisHit = true;
			for (int j = 0; j < hit.length; ++j) {
				if (!ArrayTools.foundInArray(listElem, hit[j])
					|| !ArrayTools.foundInArray(hit, listElem[j])) {
					sameAsThisHit = false;
					break;
				}
			}
			if (sameAsThisHit) {
				return false;
			}
		}
		return true;
	}

	protected boolean preCheck() {
		// Quick rejections, applied only when both sides use the same hydrogen mode, NOHYDROGENS
		// or ALL, so atom and bond counts are comparable.
		if (
			(sub.initMode == 0 && initMode == 0)
			|| (sub.initMode == 2 && initMode == 2) ) {
			String inputFormat = getQuery().getInputFormat();
			// A missing or cxsmarts format is handled as smarts.
			if (inputFormat == null || inputFormat.equals("cxsmarts")) {
				inputFormat = "smarts";
			}

			if (exactTopologyMatching
				&& !isMarkushSearch
				&& getOption(7) == 1) {

				// Non-SMARTS queries under exact topology need the target's searched atom count
				// and bond slot count.
				if (!inputFormat.equals("smarts")
					&& (strAtoms != qryAtoms || btoLength != sub.btoLength)) {
					return false;
				}

				if (exactStereoMatching
					&& sub.ctiRecordsLength != this.ctiRecordsLength) {
					return false;
				}
			}

			// A query with specific stereo needs a target with specific stereo.
			if (chiralityInitialized && sub.chiralityInitialized
				&& sub.hasSpecificAtomStereo && !this.hasSpecificAtomStereo) {
					return false;
			}

			if (chiralityInitialized && sub.chiralityInitialized
				&& isExactStereoMatching() && (sub.hasEnhAtomStereo != this.hasEnhAtomStereo
				|| sub.hasAtomStereo != this.hasAtomStereo)) {
					return false;
			}
		}
		return true;
	}

	public int[] findFirst() throws SearchException
	{
		// Each public entry point clears a previous stop request.
		stopping = false;
		return findFirst0();
	}


	/**
	 * inits the important preconditions for finding the the first element,
	 * and creates the most possible matrix (map).
	 * @return the result from the findNext,
	 *         or null if is not preparable
	 */
	protected int[] findFirst0() throws SearchException
	{
		// The element and bond count check runs before any array is built.
		if (!statCheck()) {
			return null;
		}
		initSearch();
		strAtoms=matomLength;
		qryAtoms=sub.matomLength;

		// For an empty query, search type 5 gives null, type 4 matches only an empty target, other
		// types give one empty hit.
		if (qryAtoms == 0) {
				// returns the empty array
		    if (searchType == 5) {
				return null;
			} else if(searchType == 4) {
			    if(strAtoms == 0) {
					return new int[]{};
			    }
				return null;
			}
			return new int[]{};
		}

		if (!preCheck()) {
			return null;
		}

		// Search starts at depth 0; a map with an empty row cannot yield a hit.
		depth=0;
		initMaps();

	    if (foundZeroLineInMap) {
			return null;
	    }

	    return findNext0();
    }


    private final boolean statCheck()
    {

	// Length 0 means the statistics are not computed yet.
	if( sub.stat_atomTypeCountsLength == 0 ) {
	    sub.initStats();
	}
	if( stat_atomTypeCountsLength == 0 ) {
	    initStats();
	}


	// A perfect search needs equal counts for every atomic number up to the query's highest and
	// for bond types 1 to 4; otherwise the query may not have more of any kind than the target.
	if( isPerfectSearchType() ) {

	    for( int i = 1; i <= sub.stat_atomTypeCountsLength; i++ ) {
		if( sub.stat_atomTypeCounts[i] != stat_atomTypeCounts[i] ) {
		    return false;
		}
	    }

	    for( int i = 1; i <= 4; i++ ) {
		if( sub.stat_bondTypeCounts[i] != stat_bondTypeCounts[i] ) {
		    return false;
		}
	    }
	}
	else {
	    for( int i = 1; i <= sub.stat_atomTypeCountsLength; i++ ) {
		if( sub.stat_atomTypeCounts[i] > stat_atomTypeCounts[i] ) {
		    return false;
		}
	    }
	    if( !statBondCheck() ) {
		return false;
	    }
	}
	return true;
    }

    /** Checks the bond type counts of the query against the target.
     */
    protected boolean statBondCheck() {
	// All four bond types are checked even after a failure; subclasses may override this.
	boolean r = true;
	    for( int i = 1; i <= 4; i++ ) {
			if( sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i] ) {
			    r = false;
			}
	    }
	return r;
    }

    private final void initStats()
    {
	// Hydrogens and atomic numbers of 109 or more are not counted; a molecule with no counted atom
	// keeps length 0, so statCheck recounts it on every call.
	stat_atomTypeCounts = ArrayTools.initArrayAndFill( stat_atomTypeCounts, 109, 0 );
	stat_atomTypeCountsLength = 0;

	stat_bondTypeCounts = ArrayTools.initArrayAndFill( stat_bondTypeCounts, 5, 0 );
	int bondCount;
	int ac;
	MolAtom atom;
	MolBond bond;
	int bt;
	int atomType;
	int atomIdx;
	int i;

	ac = molecule.getAtomCount();
	for( atomIdx = 0; atomIdx < ac; atomIdx++ ) {
	    atom = molecule.getAtom( atomIdx );
	    atomType = atom.getAtno();

	    if( 1 < atomType && atomType < 109 ) {
			stat_atomTypeCounts[atomType]++;

			if( stat_atomTypeCountsLength < atomType ) {
			    stat_atomTypeCountsLength = atomType;
			}
	    }
	}



	bondCount = molecule.getBondCount();
	for( i = 0; i < bondCount; i++ ) {
	    bond = molecule.getBond( i );
	    bt = bond.getType();

	    if( 1 <= bt && bt <= 4 ) {
				int at1 = bond.getAtom1().getAtno();
				int at2 = bond.getAtom2().getAtno();

		// Bonds count only between two counted atoms, matching the atoms counted above.
		if( 1 < at1 && at1 < 109 && 1 < at2 && at2 < 109 ) {
		    stat_bondTypeCounts[bt]++;
		}
	    }
	}
    }


	public int[] findNext() throws SearchException
	{
		stopping = false;
		return findNext0();
	}


	/**
	 * Continues the backtracking from the state the previous call left. For each placed depth d,
	 * idx[d] holds the target index + 1, so after a hit the last level resumes at the next target
	 * atom. Each step places the current query atom and goes deeper, tests a complete mapping at
	 * the leaf, or steps back.
	 */
	private int[] findNext0() throws SearchException
	{
		// An uninitialized side restarts the search from scratch.
		if (!(sub.initialized && initialized)) {
				return findFirst0();
		}

		if(qryAtoms == 0) {
			return null;
		}

		int[] actHit = null;
		boolean finished = false;
		int steps = -1;
                          // A negative depth means an earlier call exhausted the search.
                          if (depth < 0) {
                          	return actHit;
                          }

		while (actHit == null && !finished) { // main loop of the search

		    ++steps;

		    boolean stepBack=false;

		    if (stopping) {
				// At ExhaustiveModeLimit steps the search switches to checking connected
				// components; past TimeoutLimit, unless it is -1, it gives up and returns null.
				return null;
		    } else if (steps == ExhaustiveModeLimit) {

				if( verbose ) {
				    System.err.println( "StructureSearch.findNext(): switching to exhaustive mode" +
							" at step " + steps + "." );
				}

				if( switchToExhaustiveMode() == false ) {
				    return null;
				}
		    } else if (steps > TimeoutLimit && TimeoutLimit != -1) {
			    System.err.println( "StructureSearch.findNext(): Warning:timed out at step " + steps +
					"." );
			    System.err.println( "\nQ:\n" + getQuery().toFormat("mrv") + "\n-----" );
			    System.err.println( "\nT:\n" + getTarget().toFormat("mrv") + "\n-----")
				;
			    return actHit;
		    }


		    if (depth<qryAtoms)
		    {
			// Placing fixes the pair, stores target + 1, refines the rows below and saves them, or
			// steps back when a row became empty.
			if (findNextSNforThisQN(depth)) {
		                clearRowColumn(depth, idx[depth]);

				idx[depth]++;
				depth++;
				if (depth<qryAtoms) {
			    			while (refine()) {}
					if (foundZeroLineInMap) {
						stepBack=true;
					}
					if (!stepBack) {
						pushMap();
					}
				}
			}
		        else stepBack=true;
		    } else {
			// Leaf: every placed pair is tested once more against its neighbours, since refine
			// never revisits placed rows; a hit needs no change and, when required, a passing
			// chirality test.
			changed=false;
			for (int i = 0; !changed && (i < qryAtoms); i++) {
			    testNode(i,idx[i]-1);
			}
			// The full chirality test is skipped when stereo search is off, or when one side lacks
			// enhanced stereo and the query has no SMARTS trees, while testChiralityInTheMiddle
			// has checked each stereo atom as its neighbours were placed.
			if(!changed && (!isStereoSearch
						|| ( (!hasEnhAtomStereo || !sub.hasEnhAtomStereo) && sub.smartsAtomTrees == null)
						|| testChirality())) {
				actHit = new int[qryAtoms];
				for(int i = 0; i < actHit.length; ++i) {
							actHit[i]=idx[i]-1;
						}

			// The hit is checked with internal indices first, then converted to molecule indices
			// and the query's original order before the duplicate check; a clone is stored so the
			// returned array stays separate from hits.
			actHit = isValidHitInner(actHit) ? actHit : null;

				// check if already in the hit array or not!
				if (isHitArrayNeeded && actHit != null) {

					actHit = restoreHitIndexes(actHit);
					actHit = restoreRearrangedHitIndices(actHit);
					if (isValidHit(actHit)) {
						hits.add(actHit.clone());
					} else {
						actHit = null;
					}
				}
		    }

			// The placed pairs are set back to allowed before depth drops and the last level's
			// rows are restored from the stack.
			for (int i = 0; i < depth; ++i) {
				map[i*strAtoms+idx[i]-1]=true;
		    }

		    depth--;
				popMap();
			}

		    // Stepping back clears this level's candidate and restores the rows of the level
		    // above, whose idx then resumes after its last target atom.
		    if (stepBack) {
			idx[depth]=0;
			depth--;
				if (depth < 0) {
					finished = true;
				} else {
					popMap();
				}
			}
		}

	return actHit;
    }


	private void pushMap()
	{
		// In low-memory mode only depth 0 is saved; popMap rebuilds deeper levels.
		if (currLowMemMode == LOWMEM_MODE_ON && depth != 0) {
			return;
		}

		int i = depth*strAtoms;
		System.arraycopy(map, i, mapStack[depth], 0, ((qryAtoms)-depth) * strAtoms);
	}


	private void popMap() throws SearchException
	{
		int i = depth*strAtoms;
		int stackIdx, stackSrcIdx;
		// Low-memory mode copies rows from the depth-0 snapshot, then removes the columns of
		// target atoms already placed and refines again.
		if (currLowMemMode == LOWMEM_MODE_ON) {
			stackIdx = 0;
			stackSrcIdx = i;
		} else {
			stackIdx = depth;
			stackSrcIdx = 0;
		}
		System.arraycopy(mapStack[stackIdx], stackSrcIdx, map, i, ((qryAtoms)-depth) * strAtoms);

		if (currLowMemMode == LOWMEM_MODE_ON) {
			// remove the already mapped target atoms and refine again
			for (int q = 0; q < depth; ++q) {
				int t = idx[q]-1;
				for (int j = depth; j < qryAtoms; ++j) {
					setMap(j, t, false);
				}
			}

			while (refine()) {

			}
		}
	}


    /**
     * Restarts narrowing from the depth-0 snapshot with component checks on: components are
     * computed for both sides, the first placed level whose atom now fails isCompatibleIdx becomes
     * the current depth, and the placed pairs above it are fixed again.
     */
    private boolean switchToExhaustiveMode()
    {
	isFastSearch = false;
	sub.isFastSearch = false;

		System.arraycopy(mapStack[0], 0, map, 0, qryAtoms * strAtoms);

	sub.calculateComponents();
	calculateComponents();

		// A complete mapping first steps back to the last level.
		if (depth == qryAtoms) {
			depth--;
			idx[depth]--;
		}
		// find the first query atom whose mapping is not compatible and step back to it
		int i = 0;
		while( i < depth ) {
		    boolean isWrong;

	    int oldDepth = depth;
	    depth = i;
	    // isCompatibleIdx expects the 0-based candidate at the level tested, so idx is decremented
	    // around the call.
	    idx[i]--;
	    isWrong = !isCompatibleIdx(i);
	    idx[i]++;
	    depth = oldDepth;

	    if( !isWrong ) {
				i++;
				continue;
	}

	    oldDepth = depth;
	    depth = i;
	    idx[depth]--;

		    	// Levels below the rewound one are cleared and its rows restored from its
		    	// snapshot.
		    	for (int j = (depth)+1; j < oldDepth; ++j) {
			    	idx[j]=0;
		    	}

			System.arraycopy(mapStack[depth], 0, map, depth * strAtoms, ((qryAtoms)-depth) * strAtoms);
		    break;
		}

        for( int j = 0; j < depth; j++ ) {
            clearRowColumn( j, idx[j] - 1 );
	}
        // The current level still holds its 0-based candidate. The method returns true in every
        // case.
        clearRowColumn( depth, idx[depth] );

	return true;
    }

	/** Finds all matchings of the query to the target.
	 * @return the hits, or null if there is none
	 */
	public int[][] findAll() throws SearchException
	{
		// Collects hits through the hits list that findNext0 fills, which it only does while
		// isHitArrayNeeded is true; a stop request or no hit gives null.
		stopping = false;
		int[] hit = findFirst0();

		if (hit == null) {
		    return null;
		}

		while (true) {
		    hit = findNext0();

		    if (hit == null) {
				break;
		    }
		}

		if (stopping) {
			return null;
		}

		int[][] hitsArray = null;

		if (hits.size() > 0) {
		    hitsArray = new int[hits.size()][];
		    for(int i = 0;i < hits.size();i++) {
				hitsArray[i] = (int[]) hits.get(i);
		    }
		}

		return hitsArray;
    }


	/**
	 * Answers whether the given atom is a hydrogen atom or not.
	 *
	 * @param a atom index
	 * @param m molecule
	 *
	 * @return true or false.
	 */
	static boolean isHydrogen(int a, Molecule m)
	{
	    // Out-of-range indices are not hydrogens.
	    if (a < m.getNodeCount() && a >= 0) {
				return (m.getAtom(a).getAtno() == 1);
	    } else {
				return false;
			}
	}

	protected boolean isValidHit(int hit[])
		throws SearchException {
		// Order-sensitive searches skip the any-order duplicate test; the ordered test applies its
		// own conditions.
		return (orderSensitiveSearch
			|| isNewHitIgnoreOrder(hits, hit) ) && isNewOrderedHit(hits, hit);
	}

	/**
	 * Checks inner structure of hit array. In most cases returns true.
	 * Should be set in overrided classes.
	 * @param hit inner IDs array of hit.
	 * @return true if inner structure of hit is valid.
	 */
	protected boolean isValidHitInner(int[] hit) throws SearchException
	{
		// Exact topology: every non-hydrogen target atom must be in the hit, which holds internal
		// indices here.
		if (exactTopologyMatching) {
			// Checking whether does hit array covers all
			// nonhydrogen atom IDs.
			for (int i = 0; i < matomLength; ++i) {
				if (matom[i] != 1 && !ArrayTools.foundInArray(hit, i)) {
					return false;
				}
			}
		}

		return true;
	}


	/** Match the searched atoms to the whole molecule
	 * @return true if match
	 */
	public boolean isMatching() throws SearchException
	{
		stopping = false;
		return isMatching0();
    }

	private boolean isMatching0() throws SearchException
	{
		// Without hit arrays findNext0 neither converts nor stores hits, so only the existence of
		// a first hit is computed.
		isHitArrayNeeded = false;
		boolean result = (findFirst0() != null);
		isHitArrayNeeded = true;
		return result;
	}

    public boolean isExactBondMatching() { return exactBondMatching; }


    public void setExactBondMatching(boolean value) {
	exactBondMatching=value;
    }



    public void setHCountMatching(int HCountMatching)
    {
        // Hydrogen relations of query properties depend on this setting, so atom arrays and
        // properties are rebuilt when it changes.
        if (HCountMatching != this.HCountMatching) {
            super.setHCountMatching(HCountMatching);
            initialized = false;
            queryPropertiesInitialized = false;
        }
    }


    /** Assigns a connected component number to each atom; target atoms
     * which cannot be matched by any query atom get NOT_MATCHING.
     */
    protected void calculateComponents()
    {
	// Computed once per initialization and only in exhaustive mode. On the target side atoms whose
	// map column is empty get NOT_MATCHING first, so the flood fill does not pass through atoms no
	// query atom can take.
	if( isFastSearch || isComponentInitialized ) {
	    return;
	}

	int startingAtom = 0, actualComponent = 0;
	component = ArrayTools.initArrayAndFill( component, matomLength, -1 );
	isComponentInitialized = true;

	if( !_IAmTheQuery ) {
	    for( int a = 0; a < matomLength; a++ ) {
		boolean zeroCol = true;
		for( int i = 0; i < sub.matomLength; i++ ) {
		    if( getMap( i, a ) ) {
			zeroCol = false;
			break;
		    }
		}
		if( zeroCol ) {
		    component[ a ] = NOT_MATCHING;
		}
	    }
	}


	while( startingAtom < matomLength ) {
            while( startingAtom < matomLength && component[ startingAtom ] != -1 ) {
		startingAtom++;
            }
            if( startingAtom >= matomLength ) {
		break;
            }
            calculateComponentsSearch( startingAtom, actualComponent );
            actualComponent++;
	} // while
    }


    /**
     * Depth-first flood fill over bond slots; an atom holding any value but -1 stops it.
     */
    protected void calculateComponentsSearch( int atom, int actualComponent )
    {
	int i;

	if( component[ atom ] != -1 ) {
	    return;
	}
	component[ atom ] = actualComponent;

	for( i = 0; i < abonds[ atom ]; i++ ) {
            calculateComponentsSearch( bto[ bondidx[ atom ] + i ], actualComponent );
	}
    }

    /** Initializes the query atoms.
	 */
	protected void initQuery () throws SearchException {
		// initQuery sets up the query's atom array; initTarget does the same for this side.
		sub.initAtoms();
	}

    protected void initTarget () throws SearchException {
		initAtoms();
	}


	/** Returns directions of stereo matching for each stereo groups
	* between the hit array and the target parity array.
	* True value means forward matching,
	* false value means reverse matching.
	* String 'rel' is used as key for the stereo centers
	* not belonging to any enhanced stereo group.
	*/
	Hashtable getStereoMatchingDirections(int[] hit) {
		// One entry per group key: '&' plus the number for type 3 groups, '|' plus the number for
		// type 2, and rel for relative stereo atoms without a group. The first atom found for a
		// key decides its direction, and a parity that cannot be evaluated counts as forward.
		Hashtable ht = new Hashtable();

		for (int i = 0; i < getQuery().getAtomCount(); ++i) {
			String key;
			int esgt = sub.atoms[i].getStereoGroupType();
			if(esgt == 3) {
				key = '&'+""+sub.atoms[i].getStereoGroupNumber();
			} else if(esgt == 2) {
				key = '|'+""+sub.atoms[i].getStereoGroupNumber();
			} else if(!sub.hasAtomStereo || sub.atomStereo[i] == 0
					  || sub.atomStereo[i] == 1024
					  || esgt == 1
					  || (esgt == 0
							  && (isQueryAbsoluteStereo() || getQuery().isAbsStereo()))) {
				// Atoms without usable stereo, of type 1, or with absolute stereo are left out.
				continue; // no group
			} else {
				key = "rel";
			}

			if(ht.containsKey(key)) {
				continue;
			}

			boolean isFwdMatching;
			try {
				if(sub.parity != null && parity != null) {
					isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
				} else {
					isFwdMatching = true;
				}
			} catch(ParityCannotBeEvaluatedYetException pcbeye) {
				isFwdMatching = true;
			}
			ht.put(key, new Boolean(isFwdMatching));
		}

		return ht;
	}



	public boolean isFastSearch() {
		return isFastSearch;
	}


	/**
	 * Setting false makes isCompatibleIdx read the component arrays that calculateComponents
	 * builds.
	 */
	public void setFastSearch(boolean fastSearch) {
		this.isFastSearch = fastSearch;
	}

	/**
	 * Signals that a parity comparison needs neighbours not yet placed; callers accept the pair
	 * for now or report -1.
	 */
	protected static class ParityCannotBeEvaluatedYetException extends Exception
	{
		private final StructureSearch search;

		ParityCannotBeEvaluatedYetException(StructureSearch search) {
			this.search = search;
		}

		ParityCannotBeEvaluatedYetException(StructureSearch search, String message) {
			super(message);
			this.search = search;
		}
	}
}
