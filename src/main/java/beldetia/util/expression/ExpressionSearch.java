/*
 * Runs a molecule substructure search and keeps only the hits that a boolean expression accepts.
 * Before each check, the hit is stored in a SearchMap. A rejected hit makes the search move on
 * through findNext(). The target is passed into the expression's dynamic context as its input
 * molecule, and the query goes into the map. The optional static context supplies the search
 * attributes at construction. It also decides which molecules count as constant, so that setting
 * one again can be skipped.
 */
package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.SearchMap;

/**
 * Searcher class joined with a molecule expression. 
 * The keyword <code>search()</code> in a molecule condition
 * expression instantiates an instance of this class.
 * 
 * <p>Public methods in this class that override the superclass methods
 * include code that handles the general solution, that is, the static
 * context and dynamical context handling. Always call <code>super.method()</code>
 * in custom implementation of these methods.
 */
public class ExpressionSearch extends MolSearch {

    /**
     * Filter applied to every hit from findFirst() and findNext(); when null, hits are returned
     * unfiltered.
     */
    private ChemExpression    expression = null;
    private StaticContext     staticContext = null;

    /**
     * Receives the current query and each hit before the filter runs, plus the full result of
     * findAll().
     */
    private SearchMap         map = new SearchMap();

    public ExpressionSearch() {
        this( null, null );
    }

    public ExpressionSearch( StaticContext sc ) {
        this( null, sc );
    }

    public ExpressionSearch( ChemExpression exp ) {
        this( exp, null );
    }
        
    public ExpressionSearch( ChemExpression exp, StaticContext sc ) {
        expression = exp;
        staticContext = sc;
        // Attributes are copied only here; a static context set later through setStaticContext()
        // is not applied until setSearchAttributes() is called again.
        setSearchAttributes();
    }

    public void setExpression( ChemExpression exp ) {
        expression = exp;
    }

    public ChemExpression getExpression() {
        return expression;
    }

    public void setStaticContext( StaticContext sc ) {
        staticContext = sc;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }
    
    private boolean isConstant( Object obj ) {
        // Without a static context nothing is constant, so setTarget() and setQuery() always pass
        // the molecule on.
        return staticContext != null 
                    ?   staticContext.isConstant( obj ) 
                    :   false;
    }

    private void setInputMolecule( Molecule mol ) {
        if( expression == null )
            return;

        DynamicContext dc = expression.getDynamicContext();

        // The dynamic context is created lazily so the expression can read the target as its input
        // molecule.
        if( dc == null ) {
            dc = new DynamicContext();
            expression.setDynamicContext( dc );
        }
        dc.setInputMolecule( mol );
    }

    public SearchMap getMap() {
        return map;
    }

    public void setSearchAttributes() {
        if( staticContext != null ) {
            setSearchAttributes( staticContext.getSearchAttributes() );
        }
    }

    public void setSearchAttributes( SearchAttributes searchAttributes ) {
        // A null argument leaves every current matching setting untouched.
        if( searchAttributes != null ) {
            // matching options
            setStereoSearch( searchAttributes.isStereoSearch() );
            setDoubleBondStereoMatchingMode( searchAttributes.getDoubleBondStereoMatchingMode() );
            setSubgraphSearch( searchAttributes.isSubgraphSearch() );
            boolean exactAtomMatching = searchAttributes.isExactAtomMatching();
            // These three numbered options are switched on or off together, following the exact
            // atom matching flag.
            if( exactAtomMatching ) {
                setOption( 7, 1 );
                setOption( 5, 1 );
                setOption( 4, 1 );
            } else {
                setOption( 7, 0 );
                setOption( 5, 0 );
                setOption( 4, 0 );
            }
            setExactQueryAtomMatching( exactAtomMatching );
            setExactStereoMatching( searchAttributes.isExactStereoMatching() );
            setOrderSensitiveSearch( searchAttributes.isOrderSensitiveSearch() );
        }
    }

    @Override
    public void setTarget( Molecule tg ) {
        // The reset is skipped only when the same object is given again and the static context
        // marks it constant. A new molecule, or a non-constant one that may have changed in place,
        // is set again.
        if( getTarget() != tg || !isConstant( tg ) ) {
            super.setTarget( tg );
            setInputMolecule( tg );
        }
    }

    @Override
    public void setQuery( Molecule qy ) {
        if( getQuery() != qy || !isConstant( qy ) ) {
            super.setQuery( qy );
            map.setQuery( qy );
        }
    }

    @Override
    public int[] findFirst() throws SearchException {
        int[] hit = super.findFirst();
        
        // The hit goes into the map before evaluation so the expression judges that hit. A
        // rejected first hit is handed to findNext().
        if( expression != null && hit != null ) {
            map.setHit( hit );
        
            try {
                if( expression.evaluate_boolean() )
                    return hit;
            } catch( ParseException e ) {
                // Only the parse error message is kept in the SearchException.
                throw new SearchException( e.getMessage() );
            }
            return findNext();
        }
        return hit;
    }

    @Override
    public int[] findNext() throws SearchException { 
        int[] hit = null;

        try {
            // Repeats until the expression accepts a hit or the underlying search runs out, in
            // which case null is returned.
            do{
                hit = super.findNext();

                if( expression == null || hit == null )
                    return hit;
                map.setHit( hit );
            } while( hit != null && !expression.evaluate_boolean() );
        } catch( ParseException e ) {
            throw new SearchException( e.getMessage() );
        }
        return hit;
    }
    
    @Override
    public int[][] findAll() throws SearchException {
        // Unlike findFirst() and findNext(), these hits are not filtered by the expression.
        int[][] hits = super.findAll();
        map.setHits( hits );
        return hits;
    }
}
