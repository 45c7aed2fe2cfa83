package beldetia.sss;

/**
 * Search type values and option indices are separate number spaces that overlap. EXACT_FRAGMENT is
 * search type 7, while OPTION_EXACT_FRAGMENT is option index 1. Option values only have meaning
 * within their own option.
 */
public interface SearchConstants {

    /**
     * The type of the query matching. No screening.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int NO_SCREEN = 0;

    /**
     * The type of the query matching. No aromatic bond assignment is used
     * by default. If the query or the target contains query atom or bond
     * descriptors the default type of the query matching is this type.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int NO_ABAS = 1;

    /**
     * The type of the query matching. Aromatic bond assignment is /not/
     * always needed. If the query or the target contains query atom or bond
     * descriptors the default type of the query matching is the
     * SUBSTRUCTURE search type.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int SUBSTRUCTURE = 2;
    /**
     * Alias with the same value, 2. Either name selects the same search type.
     */
    public static final int REGULAR_SEARCH = SUBSTRUCTURE;

    /**
     * The type of the query matching. DISSIMILARITY and SIMILARITY are the same.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int DISSIMILARITY = 3;
    /**
     * Alias with the same value, 3. Both names select the same search type.
     */
    public static final int SIMILARITY = DISSIMILARITY;

    /**
     * The type of the query matching. Exact match (isomorphism search).
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int EXACT = 4;

    /**
     * The type of the query matching. Exact match (isomorphism search) of tautomer forms.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int PERFECT = EXACT + 1;

    /**
     * Each later type is derived from the one before: PERFECT is 5, SUPERSTRUCTURE 6 and
     * EXACT_FRAGMENT 7. Inserting a type here shifts every later value and the name table.
     */
    public static final int SUPERSTRUCTURE = PERFECT + 1;
	
	/**
     * The type of the query matching. match if the query structure is subset of the target, but the target match only on with one part of the query structure.
     *
     * @see beldetia.sss.search.MolSearch#setSearchType
     */
    public static final int EXACT_FRAGMENT = SUPERSTRUCTURE + 1;

    /**
     * Entry i is the name of search type value i, so the order must follow the values 0 to 7.
     * Index 3 reads SIMILARITY because DISSIMILARITY shares that value.
     */
    public static final String[] SEARCH_MODE_NAMES = new String[] {"NO_SCREEN","NO_ABAS","SUBSTRUCTURE","SIMILARITY","EXACT","PERFECT","SUPERSTRUCTURE","EXACT_FRAGMENT"};
    
    /**
     * The default value of the threshold of SIMILARITY searches.
     *
     * @see beldetia.sss.search.MolSearch#setDissimilarityThreshold
     */
    public static final float DEFAULT_SIMILARITY_THRESHOLD = 0.7f;
    /**
     * Derived from the similarity default: 1 - 0.7 gives about 0.3 as a float. Changing the
     * similarity default moves this value too.
     */
    public static final float DEFAULT_DISSIMILARITY_THRESHOLD =
            1f - DEFAULT_SIMILARITY_THRESHOLD;

    /**
     * Auto Hydrogen Matching.
     * @see beldetia.sss.search.MolSearch#setHydrogenMatching(int)
     */
    public static final int HCOUNT_MATCHING_AUTO              = 0;
    /**
     * Hydrogen Matching is performed.
     * @see beldetia.sss.search.MolSearch#setHydrogenMatching(int)
     */
    public static final int HCOUNT_MATCHING_EQUAL             = 1;
    /**
     * Greater or equal hydrogen count matching.
     * @see beldetia.sss.search.MolSearch#setHydrogenMatching(int)
     */
    public static final int HCOUNT_MATCHING_GREATER_OR_EQUAL = 2;

    /**
     * Has different meaning for targets:
     * it does not mark and accordingly, ignores chiral parities of atoms
     * of the target or the query during a substructure search;
     * for queries:
     * it semantically ignores CTs and both chiral flag and
     * stereo atom descriptors.
     * @see beldetia.sss.search.MolSearch#setAbsoluteStereoBehaviour(int)
     */
    public static final int ABS_STEREO_TABLE_OPTION      = 0;
    /**
     * The chiral flag of the query
     * (of the target) is ignored.
     * @see beldetia.sss.search.MolSearch#setAbsoluteStereoBehaviour(int)
     */
    public static final int ABS_STEREO_CHIRAL_FLAG       = 1;
    /**
     * The default value. Values 0-1 are for compatibility reasons only.
     * @see beldetia.sss.search.MolSearch#setAbsoluteStereoBehaviour(int)
     */
    public static final int ABS_STEREO_ALWAYS_ON         = 2;
    
    /**
     * Option indices run from 0 to 12, so this must stay one more than the highest OPTION_ index.
     * Adding an option means raising it.
     */
    public static final int SEARCH_OPTIONS_LENGTH = 13;
    /**
     * Do not rearrange query atoms. The order of query atoms is the same
     * as in the input structure.
     * @see beldetia.sss.search.MolSearch#setOption(int,int value)
     */
    public static final int OPTION_KEEP_QUERY_ORDER = 0;
    /**
     * These are values of OPTION_KEEP_QUERY_ORDER. REARRANGE_QUERY equals that option's index only
     * by coincidence.
     */
    public static final int REARRANGE_QUERY = 0;
    public static final int KEEP_QUERY_ORDER = 1;
    
    /**
     * This is an option index, not the EXACT_FRAGMENT search type.
     */
    public static final int OPTION_EXACT_FRAGMENT = 1;
    public static final int EXACT_FRAGMENT_OFF = 0;
    public static final int EXACT_FRAGMENT_ON = 1;

    
    public static final int OPTION_MARKUSH_HIT      = 2;
    public static final int MARKUSH_HIT_ORIGINAL    = 0;
    public static final int MARKUSH_HIT_SUPERGRAPH  = 1;

    public static final int OPTION_TAUTOMER_SEARCH = 3;
    public static final int TAUTOMER_SEARCH_OFF        = 0;
    public static final int TAUTOMER_SEARCH_ON         = 1;

    public static final int OPTION_ISOTOPE_MATCHING   = 4;
    public static final int ISOTOPE_MATCHING_DEFAULT  = 0;
    public static final int ISOTOPE_MATCHING_EXACT    = 1;
    public static final int ISOTOPE_MATCHING_IGNORE   = 2;

    public static final int OPTION_CHARGE_MATCHING   = 5;
    public static final int CHARGE_MATCHING_DEFAULT  = 0;
    public static final int CHARGE_MATCHING_EXACT    = 1;
    public static final int CHARGE_MATCHING_IGNORE   = 2;

    public static final int OPTION_VALENCE_MATCHING   = 6;
    public static final int VALENCE_MATCHING_ON       = 0;
    public static final int VALENCE_MATCHING_IGNORE   = 1;
    
    public static final int OPTION_RADICAL_MATCHING   = 7;
    public static final int RADICAL_MATCHING_DEFAULT  = 0;
    public static final int RADICAL_MATCHING_EXACT    = 1;
    public static final int RADICAL_MATCHING_IGNORE   = 2;

    public static final int OPTION_MARKUSH_ENABLED    = 8;
    /**
     * Here enabled is 1 and disabled is 0, the reverse of the ON/OFF pairs elsewhere in this
     * interface.
     */
    public static final int MARKUSH_ENABLED           = 1;
    public static final int MARKUSH_DISABLED          = 0;

    public static final int OPTION_VAGUE_BOND         = 9;
    /**
     * The values are not ordered by level. OFF is 1 and LEVEL1 is 0, and LEVEL1 is the default.
     */
    public static final int VAGUE_BOND_OFF            = 1;
    public static final int VAGUE_BOND_LEVEL1         = 0;
    public static final int VAGUE_BOND_DEFAULT        = VAGUE_BOND_LEVEL1;
    public static final int VAGUE_BOND_LEVEL2         = 2;
    public static final int VAGUE_BOND_LEVEL3         = 3;
    public static final int VAGUE_BOND_LEVEL4         = 4;
    
    //Special aromatic atoms are taken into account only for the final mapping
    public static final int OPTION_MARKUSH_AROM		  = 10;
    /**
     * The default value 0 selects the final-check behaviour.
     */
    public static final int MARKUSH_AROM_FINAL_CHECK      = 0;
    
    //Special aromatic atoms are taken permanently into account
    public static final int MARKUSH_AROM_NO_FINAL_CHECK   = 1;
    
	//Special aromatic atoms are treated as normal atoms
    public static final int MARKUSH_AROM_OFF	          = 2;
	
	/**
     * 0.: when the query contains S-Group along with atoms not belonging in the SG then the SG must match all atoms of the target molecule
	 * 1.: when the query contains S-Group along with atoms not belonging in the SG then the SG matches any part of the target molecule
     */
    public static final int OPTION_MIX_SGROUP_MATCHING  = 11;
    /**
     * ON is 0 and therefore the default; OFF is 1.
     */
    public static final int MIX_SGROUP_MATCHING_ON      = 0;
    public static final int MIX_SGROUP_MATCHING_OFF     = 1;   
    /**
     * Handle lack of knowledge of some stereocenters.
     */
    public static final int OPTION_STEREO_MODEL = 12;
    /**
     * Same value as STEREO_MODEL_LOCAL, so the default is the local model.
     */
    public static final int STEREO_MODEL_DEFAULT = 0;
    /**
     * Only stereocenters with at least one 3D coordinate mismatch out of three,
     * at any of their neighbours, are considered changed. The default.
     */
    public static final int STEREO_MODEL_LOCAL = 0;
    /**
     * Only stereocenters with at least two 3D coordinate mismatches out of three,
     * at any of their neighbours, are considered changed.
     */
    public static final int STEREO_MODEL_COMPREHENSIVE = 1;
    /**
     * No stereocenters are ignored.
     */
    public static final int STEREO_MODEL_GLOBAL = 2;
}
