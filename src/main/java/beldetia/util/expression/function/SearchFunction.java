package beldetia.util.expression.function;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.expression.ExpressionSearch;

/**
 * A function that searches a query in a target through its ExpressionSearch,
 * whose map keeps the query and the hits for the expressions that read them.
 */
public class SearchFunction extends ChemFunction {
    /**
     * Must be set with setSearcher before getSearchMap, findFirst or findAll is called, because
     * they dereference it.
     */
    private ExpressionSearch searcher = null;

    public SearchFunction() {
        super(-1);
    }

    public void setSearcher(ExpressionSearch searcher) {
        this.searcher = searcher;
    }

    public SearchMap getSearchMap() {
        return searcher.getMap();
    }

    /**
     * The first hit of the query in the target that the searcher's condition accepts, or null.
     */
    public int[] findFirst(Molecule target, Molecule query) throws SearchException {
        // The query and target are set on the shared searcher, so it keeps the molecules of the
        // last call.
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher.findFirst();
    }

    /**
     * All hits of the query in the target.
     */
    public int[][] findAll(Molecule target, Molecule query) throws SearchException {
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher.findAll();
    }
}
