/*
 * Expression function that runs a substructure search of a query molecule against a target
 * molecule and pushes TRUE/FALSE or a Double count, depending on the mode. run sorts its arguments
 * into target, anchor atom or index, query and atom-map numbers, and takes anything missing from
 * the "mol", "atom" and "query" callbacks. It then tries the per-target cache and a fingerprint
 * screen before searching. A string query is loaded once and then kept for this instance, while a
 * Collection argument is expanded by processSubMatches into one child Match per element.
 */
package beldetia.jep.function;

import beldetia.jchem.db.FingerprintHandler;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.SearchAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Match extends ChemFunction
{
    /**
     * Modes: CHECK pushes TRUE or FALSE, COUNT pushes the searcher's match count as a Double, and
     * DISJOINT_COUNT pushes how many non-overlapping copies of the query fit in the target.
     */
    public static final int CHECK = 0;
    public static final int COUNT = 1;
    public static final int DISJOINT_COUNT = 2;
    /**
     * Result cached on a target molecule, tagged with the target's grinvCC when it was computed;
     * result is 1 after a CHECK match, otherwise the stored count, and 0 until either is recorded.
     */
    static class Data extends MoleculeData
    {
        private int result = 0;
        public Data(long grinvCC)
        {
            super(grinvCC);
        }



        public void setMatched(boolean matched)
        {
            result = 1;
        }



        public boolean isMatched()
        {
            return result > 0;
        }



        public void setCount(int count)
        {
            result = count;
        }



        public int getCount()
        {
            return result;
        }

    } // Data class



    ///////////////////////////////////////////////////////////////////////////

    private int type = CHECK;
    /**
     * Created by the first call that gets past the screens and reused afterwards; later calls only
     * swap its query and target.
     */
    private MolSearch searcher = null;
    /**
     * Set once a string query is loaded in setQueryData; while non-null, run no longer rebuilds
     * query, qindices or qfingerprint from its arguments.
     */
    private String qstr = null;
    private Molecule query = null;
    /**
     * Query atom indices tried in turn as the atom mapped onto the target atom when an atom index
     * is known.
     */
    private int[] qindices = null;
    /**
     * Generated once when the query came from a string; otherwise refetched from the
     * "qfingerprint" callback on every call.
     */
    private int[] qfingerprint = null;
    private SearchAttributes attributes = null;
    private String dir = null;
    private Standardizer standardizer = null;
    private CombinedFingerprint fingerprintGenerator = null;
    /**
     * Child functions keyed by String collection element, so each string keeps its loaded query
     * and searcher across calls.
     */
    private Hashtable subMatches = null;

    public Match(SearchAttributes attributes)
    {
        this(CHECK, attributes);
    }

    public Match(int type, SearchAttributes attributes)
    {
        super(-1);
        this.type = type;
        this.attributes = attributes;
    }


    public void setDir(String dir)
    {
        this.dir = dir;
    }



    public void setStandardizer(Standardizer standardizer)
    {
        this.standardizer = standardizer;
    }



    public void setFingerprintGenerator(CombinedFingerprint cf)
    {
        fingerprintGenerator = cf;
    }



    /**
     * Copies only the mode, attributes, parser, directory, standardizer and fingerprint generator,
     * so the copy starts with no query, searcher or cached fingerprint of its own.
     */
    public PostfixMathCommandI getFunction()
    {
        Match fun = new Match(type, attributes);
        fun.setJEP(getJEP());
        fun.setDir(dir);
        fun.setStandardizer(standardizer);
        fun.setFingerprintGenerator(fingerprintGenerator);
        return fun;
    }



    public void run(OptStack s) throws ParseException
    {
        // Peeks at this call's arguments without popping; if any is a Collection,
        // processSubMatches handles the whole call instead.
        int bottom = s.size() - curNumberOfParameters;
        for (int i = s.size() - 1; i >= bottom; i--)
        {
            if (s.get(i) instanceof Collection)
            {
                processSubMatches(s, i);
                return;
            }
        }
        Molecule target = null;
        int index = -1;
        MolAtom atom = null;
        // list collects the non-null arguments in reverse order (last argument at index 0); t
        // counts the Molecule and String arguments.
        ArrayList list = new ArrayList(curNumberOfParameters);
        int t = 0;
        for (int i = curNumberOfParameters - 1; i >= 0; i--)
        {
            Object p = s.pop();
            if (p instanceof Molecule || p instanceof String)
            {
                t++;
            }
            if (p != null)
            {
                list.add(p);
            }
        }
        boolean qset = false;
        // Walks the arguments in written order, removing the ones it claims; what is left is the
        // query plus its atom-map numbers. For example, with (target, "q", 1, 2) t is 2, the first
        // Molecule becomes the target, "q" sets qset, and 1 and 2 stay in the list as atom maps.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            Object p = list.get(i);
            if (p instanceof Number)
            {
                // Only the first number written before any query argument becomes the target atom
                // index; later numbers stay and become atom maps.
                if (!qset && (index == -1))
                {
                    index =  ChemFunction.getInt(p);
                    list.remove(i);
                }
            }
            else if (p instanceof Molecule)
            {
                // With exactly two Molecule or String arguments the first Molecule is the target;
                // any other Molecule is treated as the query.
                if (t == 2 && target == null)
                {
                    target = (Molecule)p;
                    list.remove(i);
                }
                else
                {
                    qset = true;
                }
            }
            else if (p instanceof MolAtom)
            {
                // An atom argument fixes the anchor; if several are given, the last one written
                // wins.
                atom = (MolAtom)p;
                list.remove(i);
            }
            else if (p instanceof String)
            {
                qset = true;
            }
        }
        // set query data if qstr is not set
        if (qstr == null)
        {
            // Reset so the query and atom indices come from this call's arguments rather than the
            // previous call.
            query = null;
            qindices = null;
            if (!list.isEmpty()) 
            {
                setQueryData(list);
            }
        }
        if (atom == null)
        {
            // no target given: use the 'mol' callback
            if (target == null)
            {
                target = (Molecule)callback("mol", null);
            }
            // get index from callback atom()
            if (index == -1)
            {
                Object p = callback("atom", null);
                if (p != null)
                {
                    index =  ChemFunction.getInt(p);
                }
            }
        }
        else
        {
            // no target given: use the parent molecule of the atom
            if (target == null)
            {
                target = (Molecule)atom.getParent();
            }
            // With an atom argument the index is always recomputed as the atom's position in the
            // target, overriding any number argument.
            index = target.indexOf(atom);
        }
        // query handling
        if (query == null)
        {
            query = (Molecule)callback("query", null);
        }
        Data data = null;
        // Results are cached on the target under a key built from this function and atom index, and
        // reused only while the target's grinvCC is unchanged.
        if (isCached() && target != null)
        {
            String mid = getMID(index);
            data = (Data)target.getPropertyObject(mid);
            long grinvCC = target.getGrinvCC();
            if (data != null && data.getGrinvCC() == grinvCC)
            {
                switch (type)
                {
                    case CHECK:
                        s.push(data.isMatched() ? 
                               TRUE : FALSE);
                        break;
                    case COUNT:
                    case DISJOINT_COUNT:
                        s.push(new Double(data.getCount()));
                        break;
                }
                return;
            }
            // The fresh entry is stored before searching and keeps result 0 unless a match or
            // count is recorded below, so the fingerprint-screen returns below leave a cached 0.
            data = new Data(grinvCC);
            target.setPropertyObject(mid, data);
        }
        // fingerprint check
        int[] tfingerprint = (int[])callback("fingerprint", target);
        if (tfingerprint != null)
        {
            if (qstr != null)
            {
                // A string query never changes, so its fingerprint is generated once and kept.
                if (qfingerprint == null && fingerprintGenerator != null)
                {
                    qfingerprint = fingerprintGenerator.getCombinedFingerprint(
                        new MolHandler(query), null, false, true);
                }
            }
            else
            {
                qfingerprint = (int[])callback("qfingerprint", query);
            }
            if (qfingerprint != null)
            {
                // When targetContainsQuery rejects the pair, FALSE or 0 is pushed without running
                // the search.
                if (!FingerprintHandler.targetContainsQuery(
                    qfingerprint, tfingerprint))
                {
                    s.push((type == CHECK) ? FALSE : new Double(0));
                    return;
                }
                // query or target missing, but fingerprints match
                if (query == null || target == null)
                {
                    s.push(UNDECIDED);
                    return;
                }
            }
        }
        // The standardizer and search attributes are applied only here, on creation; later calls
        // reuse them.
        if (searcher == null)
        {
            if (query == null)
            {
                throw new ParseException(
                    "No query specified for match function.");
            }
            searcher = new MolSearch();
            searcher.setStandardizer(standardizer, true, true);
            setSearchAttributes();
            searcher.setQuery(query);
        }
        else if (qstr == null)
        {
            // query may have changed
            if (query == null)
            {
                throw new ParseException(
                    "No query specified for match function.");
            }
            searcher.setQuery(query);
        }
        if (target == null)
        {
            throw new ParseException(
                "No target specified for match function.");
        }
        searcher.setTarget(target);
        // perform search
        int count = 0;
        try
        {
            // With a target atom, each candidate query atom is pinned to it in turn through
            // clearMatch and addMatch, so only matches through that atom are found.
            if (index != -1)
            {
                if (qindices == null)
                {
                    // No atom maps narrowed the query, so all its atoms are candidates, minus
                    // those sharing a grinv; the list is kept only while qstr is set.
                    qindices = new int[query.getAtomCount()];
                    for (int i = 0; i < qindices.length; i++)
                    {
                        qindices[i] = i;
                    }
                    qindices = removeRepetitions(qindices, query);
                }
                for (int i = 0; i < qindices.length; i++)
                {
                    searcher.clearMatch();
                    searcher.addMatch(qindices[i], index);
                    switch (type)
                    {
                        case CHECK:
                            if (searcher.isMatching())
                            {
                                if (data != null)
                                {
                                    data.setMatched(true);
                                }
                                s.push(TRUE);
                                return;
                            }
                            break;
                        case COUNT:
                            // COUNT sums the searcher's match count over all candidate anchors.
                            count += searcher.getMatchCount();
                            break;
                        case DISJOINT_COUNT:
                            if (searcher.isMatching())
                            {
                                count = 1;
                            }
                            break;
                    }
                    // DISJOINT_COUNT stops at the first anchor that matches, so with an index it
                    // is 0 or 1.
                    if (type == DISJOINT_COUNT && count > 0)
                    {
                        break;
                    }
                }
            }
            else
            {
                switch (type)
                {
                    case CHECK:
                        if (searcher.isMatching())
                        {
                            if (data != null)
                            {
                                data.setMatched(true);
                            }
                            s.push(TRUE);
                            return;
                        }
                        break;
                    case COUNT:
                        count += searcher.getMatchCount();
                        break;
                    case DISJOINT_COUNT:
                        // Counts disjoint copies by fusing one more query copy into q after each
                        // success and searching again: after the first match q holds two copies,
                        // after the second three, and so on until the search fails.
                        Molecule q = null;
                        while (searcher.isMatching())
                        {
                            count++;
                            if (q == null)
                            {
                                q = query.cloneMolecule();
                            }
                            q.fuse(query.cloneMolecule());
                            searcher.setQuery(q);
                        }
                        if (q != null)
                        {
                            searcher.setQuery(query);
                        }
                        break;
                }
            }
        }
        catch (SearchException e)
        {
            throw new ParseException(e);
        }
        switch (type)
        {
            case CHECK:
                // Reached in CHECK mode only when no search matched; the cache entry keeps its 0.
                s.push(FALSE);
                break;
            case COUNT:
            case DISJOINT_COUNT:
                if (data != null)
                {
                    data.setCount(count);
                }
                s.push(new Double(count));
                break;
        }
    }

    

    /**
     * Takes the first query argument as written (a Molecule, or a String loaded through
     * ConfigTools and remembered in qstr), then turns the leftover list entries into atom-map
     * numbers that choose the query atoms used as anchors.
     */
    private void setQueryData(List list) throws ParseException
    {
        int size = list.size();
        if (size == 0)
        {
            return;
        }
        try
        {
            // list holds arguments in reverse order, so walking down from the end finds the first
            // query argument written.
            for (int i = size - 1; i >= 0; i--)
            {
                Object q = list.get(i);
                if (q instanceof Molecule)
                {
                    query = (Molecule)q;
                    list.remove(i);
                    break;
                }
                if (q instanceof String)
                {
                    qstr = (String)q;
                    query = ConfigTools.getQueryMolecule(
                        (String)q, null, dir);
                    list.remove(i);
                    break;
                }
            }
            // No Molecule or String in the list: query stays null and run falls back to the
            // "query" callback.
            if (query == null)
            {
                return;
            }
            // The query argument was removed, so size now counts only the leftover entries, each
            // of which must convert with getInt.
            size--;
            int[] qmaps = null;
            if (size > 0)
            {
                qmaps = new int[size];
                for (int j = 0; j < size; j++)
                {
                    qmaps[j] = ChemFunction.getInt(list.get(j));
                }
                IntVector qatoms = new IntVector(size);
                // Atoms are scanned from the last index down, so qindices lists matching atoms in
                // descending order; e.g. maps {1} on a query whose atoms 0 and 3 carry map 1 give
                // [3, 0].
                for (int j = query.getAtomCount() - 1; j >= 0; j--)
                {
                    if (isQueryAtom(query.getAtom(j), qmaps))
                    {
                        qatoms.addElement(j);
                    }
                }
                if (!qatoms.isEmpty())
                {
                    qindices = qatoms.toArray();
                }
            }
            // Falls back to every query atom when no numbers were given or none matched an atom
            // map.
            if (qindices == null)
            {
                qindices = new int[query.getAtomCount()];
                for (int i = 0; i < qindices.length; i++)
                {
                    qindices[i] = i;
                }
            }
            // remove duplicate grinvs from the query indices
            // to avoid comparing the same query atom twice
            qindices = removeRepetitions(qindices, query);
        }
        catch (IOException e)
        {
            throw new ParseException(e);
        }
    } // setQueryData method



    /**
     * Evaluates the call once per element of the Collection at stack position index, substituting
     * the element for that argument, and combines the results: CHECK pushes the first TRUE or else
     * the last element's result, COUNT modes push the sum. An empty collection pushes Double 0 in
     * every mode.
     */
    public void processSubMatches(OptStack s, int index) throws ParseException
    {
        if (subMatches == null)
        {
            subMatches = new Hashtable();
        }
        Collection coll = (Collection)s.get(index);
        Object [] params = new Object [curNumberOfParameters];
        for (int i = curNumberOfParameters - 1; i >= 0; i--)
        {
            params[i] = s.pop();
        }
        double sum = 0;
        for (Iterator it = coll.iterator(); it.hasNext(); )
        {
            Object p = it.next();
            OptStack ps = new OptStack(curNumberOfParameters);
            for (int i = 0; i < curNumberOfParameters; i++)
            {
                // Only arguments that are this same collection object are replaced; any other
                // Collection is expanded again by the child's own run.
                ps.push((params[i] == coll) ? p : params[i]);
            }
            // Only String elements get a cached child; any other element gets a fresh child, and
            // so a fresh searcher, on every call.
            Match match = (Match)subMatches.get(p);
            if (match == null)
            {
                match = (Match)getFunction();
                match.setCurNumberOfParameters(curNumberOfParameters);
                if (p instanceof String)
                {
                    subMatches.put(p, match);
                }
            }
            match.run(ps);
            Object result = ps.pop();
            switch (type)
            {
                case CHECK:
                    if (result == TRUE || !it.hasNext())
                    {
                        s.push(result);
                        return;
                    }
                    break;
                case COUNT:
                case DISJOINT_COUNT:
                    sum += ((Double)result).doubleValue();
                    break;

            }
        }
        s.push(new Double(sum));
    }


    private void setSearchAttributes()
    {
        if (attributes == null) return;
        searcher.setStereoSearch(attributes.isStereoSearch());
        searcher.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
        searcher.setSubgraphSearch(attributes.isSubgraphSearch());
        boolean exact = attributes.isExactAtomMatching();
        // The three numbered options follow the exact-atom-matching flag together, all on or all
        // off.
        if (exact)
        {
            searcher.setOption(7, 1);
            searcher.setOption(5, 1);
            searcher.setOption(4, 1);        
        }
        else
        {
            searcher.setOption(7, 0);
            searcher.setOption(5, 0);
            searcher.setOption(4, 0);     
        }
        searcher.setExactQueryAtomMatching(exact);
        searcher.setExactStereoMatching(attributes.isExactStereoMatching());
    } // setSearchAttributes method


    // HELPER METHODS /////////////////////////////////////////////////////////

    private static int[] removeRepetitions(int[] qindices, Molecule query)
    {
        // Keeps the first index of each group of query atoms sharing a grinv value; e.g. indices
        // [0, 1, 2] with grinv [5, 7, 5] give [0, 1].
        if (qindices.length <= 1)
        {
            return qindices;
        }
        int[] grinv = new int[query.getAtomCount()];
        query.getGrinv(grinv);
        IntVector v = new IntVector(qindices.length);
        v.addElement(qindices[0]);
        for (int i = 1; i < qindices.length; i++)
        {
            if (!isRepeatedGrinv(i, qindices, grinv))
            {
                v.addElement(qindices[i]);
            }
        }
        return v.toArray();
    } // removeRepetitions method



    /**
     * True when an earlier entry of qindices has the same grinv as entry t, which makes
     * removeRepetitions quadratic in the number of indices.
     */
    private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv)
    {
        int gi = grinv[qindices[t]];
        for (int i = t - 1; i >= 0; i--)
        {
            if (grinv[qindices[i]] == gi)
            {
                return true;
            }
        }
        return false;
    } // isRepeatedGrinv method



    /**
     * A null map list accepts every atom; otherwise the atom's map number must appear in qmaps.
     */
    private static boolean isQueryAtom(MolAtom atom, int[] qmaps)
    {
        if (qmaps == null)
        {
            return true;
        }
        int map = atom.getAtomMap();
        for (int i = 0; i < qmaps.length; i++)
        {
            if (map == qmaps[i]) return true;
        }
        return false;
    }



    /**
     * Cache key, for example "JEP_MATCH(<function>,3)". It depends on this function instance,
     * so results from different functions do not collide.
     */
    private String getMID(int index)
    {
        return new StringBuffer().append("JEP_MATCH(")
                            .append(System.identityHashCode(this)).append(",")
                            .append(index).append(")").toString();
    }


} // Match class
