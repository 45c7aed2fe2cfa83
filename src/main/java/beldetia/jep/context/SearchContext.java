package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * ChemContext implementation able to handle 
 * "mol", "target", "fingerprint", "tfingerprint", 
 * "query", "qfingerprint", "m", "hit", "h", "hitmap" and "hm" symbols.
 */
public class SearchContext extends MolContext {

    /**
     * The superclass names mol and fingerprint are listed here too, because this list replaces the
     * inherited one.
     */
    public static String[] CFNS = {"mol", "target", "query", "m", "hit", "h", "hm", "hitmap", 
                                    "fingerprint", "tfingerprint", "qfingerprint"};

    /**
     * The valid atom map numbers are 0..1023. A query atom with a map of 1024 or more throws
     * ArrayIndexOutOfBoundsException in setQuery.
     */
    protected static final int MAXMAPS = 1024;

    private Molecule query = null;

    private int[] queryFingerprint = null;
    /**
     * The array is indexed by atom map number and holds a query atom index, or -1 when the map is
     * not used.
     */
    private int[] map = new int[MAXMAPS];

    /**
     * Contain the atom index of the target molecule for every atom of 
     * the query molecule involving in a partial match.
     */
    private int[] hit = null;


    public String[] getContextFunctionNames() {
        return CFNS;
    }


    public Object callback(String cfn, Object arg) {
        // mol and fingerprint are handled by the superclass. target and tfingerprint are aliases
        // for them on the same stored molecule.
        Object rv = super.callback(cfn, arg);
        if (rv != null) {
            return rv;
        }
        if (cfn.equalsIgnoreCase("target")) {
            return getMolecule();
        } 
        if (cfn.equalsIgnoreCase("tfingerprint")) {
            return getFingerprint(arg);
        } 
        if (cfn.equalsIgnoreCase("query")) {
            if (query == null && queryFingerprint == null) {
                return new ParseException("Undefined symbol: query");
            }
            return query;
        } 
        if (cfn.equalsIgnoreCase("qfingerprint")) {
            return getQueryFingerprint(arg);
        } 
        if (cfn.equalsIgnoreCase("m")) {
            if (query == null) {
                return new ParseException("Undefined symbol: query");
            }
            int imap = ((Number)arg).intValue();
            // The map number is not range checked, so a number outside 0..1023 throws instead of
            // reporting an undefined map.
            if (map[imap] == -1) {
                return new ParseException("Undefined map: " + imap);
            }
            return new Integer(map[imap]);
        } 
        if (cfn.equalsIgnoreCase("hit") || cfn.equalsIgnoreCase("h")) {
            if (hit == null) {
                return new ParseException("Undefined symbols: hit, h");
            }
            // With no argument the whole hit array is returned. With an index, only that query
            // atom's target index is returned.
            if (arg != null) {
                int i = ((Number)arg).intValue();
                int ti = hit[i];
                if (isValidTargetAtomIndex(ti)) {
                    return new Integer(ti);
                }
                // A null return here means "no valid target atom", for example a negative entry.
                // Callers treat null as unanswered.
                return null;
            }
            return hit;
        }
        if (cfn.equalsIgnoreCase("hitmap") || cfn.equalsIgnoreCase("hm")) {
            if (query == null || hit == null) {
                return new ParseException("Undefined symbols: hitmap, hm");
            }
            int imap = ((Number)arg).intValue();
            if (map[imap] == -1) {
                return new ParseException("Undefined map: " + imap);
            }
            // Two lookups are chained: map number to query atom index, then query atom index to
            // target atom index. For example, if map[5]=2 and hit[2]=7, hm(5) gives 7.
            int ti = hit[map[imap]];
            if (isValidTargetAtomIndex(ti)) {
                return new Integer(ti);
            }
            return null;
        }
        return null;
    }


    private boolean isValidTargetAtomIndex(int ti) {
        // This needs a target molecule to be set; with none it throws NullPointerException.
        return (ti >= 0 && ti < getMolecule().getAtomCount());
       
    }


    /**
     * Sets the target molecule to be processed.
     */
    public void setTarget(Molecule target) {
        setMolecule(target);
    }


    /**
     * @see getMolecule
     */
    public Molecule getTarget() {
        return getMolecule();
    }


    /** 
     * Sets the query molecule for search operations
     * and indexes its atoms by their atom map numbers.
     */
    public void setQuery(Molecule query) {
        this.query = query;
        // The old entries are wiped before reindexing, so maps from a previous query never linger.
        Arrays.fill(map, -1);
        if (query != null) {
            // The loop walks the atoms backwards, so when a map number is duplicated the lowest
            // atom index wins.
            for (int i = query.getAtomCount() - 1; i >= 0; i--) {
                int atomMap = query.getAtom(i).getAtomMap();
                // Map 0 means the atom is unmapped and it is not indexed.
                if (atomMap != 0) {
                    map[atomMap] = i;
                }
            }
        }
    }


    public Molecule getQuery() {
        return query;
    }


    /**
     * @see setFingerprint
     */
    public void setTargetFingerprint(int[] tfp) {
        setFingerprint(tfp);
    }


    /**
     * @see getFingerprint
     */
    public int[] getTargetFingerprint() {
        return getFingerprint();
    }


    public void setQueryFingerprint(int[] qfp) {
        this.queryFingerprint = qfp;
    }


    public int[] getQueryFingerprint() {
        return queryFingerprint;
    }


    /**
     * Provides the fingerprint value of the query molecule.
     * Fingerprint can be accessed after the query molecule is set, ie.
     * if the specified {@code mol} by the {@code callback} method
     * is the query Molecule stored in the current context.
     */
    protected int[] getQueryFingerprint(Object mol) {
        return this.query == mol ? queryFingerprint : null;
    }


    /**
     * Sets the hit list used to access the atom index of the 
     * target molecule matched by a query atom. 
     */
    public void setHit(int[] hit) {
        this.hit = hit;
    }


    /**
     * Resets the internal state of the context. 
     * After calling {@code clear()}, this context will not have 
     * target/query molecule and search related values.
     */
    public void clear() {
        super.clear();
        // The query fingerprint is not reset here, but getQueryFingerprint(Object) still returns
        // null once query is null, unless it is passed null.
        Arrays.fill(map, -1);
        query = null;
        hit = null;
    }

}
