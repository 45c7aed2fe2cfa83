/*
 * Compiles a boolean molecule condition in which each search(...) call becomes a Search function
 * with a unique name. Text after a colon at the top level of the call is cut out. It is compiled
 * as a separate sub-expression and attached to that Search through an ExpressionSearch that
 * filters its hits. The rewritten main text then has plugin references transformed and is compiled
 * by ChemJEP. The evaluate methods run it against the current dynamic context.
 */
package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;
import beldetia.util.expression.function.Search;

/**
 * A ChemExpression variant for parsing boolean expressions used in molecule
 * filtering. This variant includes the <code>search()</code> function.
 * @see beldetia.util.expression.function.Search
 */
public class MolConditionExpression extends ChemExpression { 
        
    private String expression = null;
    private ChemJEP jep = new ChemJEP();

    public MolConditionExpression() {}
    
    public MolConditionExpression( StaticContext sc ) {
        super( sc );
    }
    
    public String getResultType() {
        return "Boolean";
    }

    @Override
    public void compile( String exp ) throws ParseException {        
        exp = removeWhitespace( exp );
        
        String id        = null;
        String searchexp = null;
        Search search    = null;

        StringBuffer    sb = new StringBuffer( exp );
        int start          = 0;
        int end            = 0;
        int s              = 0;
        int b              = 0;
        char c             = ' ';
        int k              = 0;
        int i              = 0;
        
        // Example: "search(q:x>1)" becomes "SEARCH0(q:x>1)". The colon is found at index 9 and the
        // matching ')' at 13, so "x>1" becomes the sub-expression and the text is left as
        // "SEARCH0(q)".
        while( ( start = indexOf( sb, "search(", start ) ) != -1 ) {
            // search function recognized:
            // add the search function to ChemJEP under a unique id
            
            id = "SEARCH" + ( i++ );            
            search = new Search();
            jep.addChemFunction( id, search );
            
            // replace the <<search>> name with id
            sb.replace( start, start+6, id );

            // expression after the colon is the search condition
            
            k = start + id.length() + 1;
            // Depth starts at 1 for the opening parenthesis. A colon is recorded only at depth 1,
            // so colons inside nested parentheses stay in the query part.
            b = 1;
            s = -1;

            while( b > 0 ) {
                try {
                    c = sb.charAt( k++ );
                } catch( IndexOutOfBoundsException e ) {
                    // Reaching the end before the parentheses balance means the call was never
                    // closed.
                    throw new ParseException( "malformed expression: " + sb );
                }
                if( c == '(' )
                    b++;
                else if( c == ')' )
                    b--;
                else if( c == ':' && b == 1 )
                    s = k - 1;
            }
            end = k - 1;

            if( s != -1 ) {
                searchexp = sb.substring( s + 1, end );
                createSubExpression( search, searchexp );
                // Removes the colon and the condition but keeps the closing ')'. Scanning resumes
                // there, so later search( calls are still found.
                sb.delete( s, end );
                end = s;
            } else {
                createSubExpression( search, "" );
            }
            start = end;
        }
        
        // Plugin references are transformed only after every search call has been rewritten.
        if( staticContext != null ) {
            String[] pluginNames = staticContext.getSortedPluginNames();
            transformPluginReferences( sb, pluginNames );
        }
        
        expression = new String( sb );

        jep.setStaticContext( staticContext );
        jep.compile( expression );
    }

    private void createSubExpression( Search search, String searchexp ) throws ParseException {
        // An empty condition becomes "1", which accepts every hit.
        if( searchexp.length() == 0 )
            searchexp = "1";

        MolConditionExpression subExpression = new MolConditionExpression( staticContext );

        // A subExpression is affected by the match objects (map)
        subExpression.setDynamicContext( new DynamicContext() );
        subExpression.setTop( false );
        // The sub-expression gets a "map" function bound to the same Search object that owns this
        // call.
        subExpression.jep.addFunction( "map", search );

        subExpression.compile( searchexp );

        // Each search call gets its own searcher, filtered by its sub-expression and sharing the
        // parent's static context.
        search.setSearcher( new ExpressionSearch( subExpression, staticContext ) );
    }

    public Object evaluate() throws ParseException {
        initEvaluation();
        jep.setDynamicContext( dynamicContext );
        return jep.evaluate();
    }
    
    public boolean evaluate_boolean() throws ParseException {
        initEvaluation();
        jep.setDynamicContext( dynamicContext );
        return jep.evaluate_boolean();
    }
}
