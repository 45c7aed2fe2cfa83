package beldetia.util.expression;

import beldetia.nfunk.jep.ParseException;

/**
 * A ChemExpression variant for parsing expressions of any type.
 */
public class GeneralExpression extends ChemExpression {
        
    private String expression = null;
    private ChemJEP jep = new ChemJEP();
    private String type = "Object";
    
    public GeneralExpression() {}
    
    public GeneralExpression( StaticContext sc ) {
        super( sc );
    }
    
    /**
     * Call this method if you want to specify
     * the result type of the expression.
     */
    public void setResultType( String type ) {
        this.type = type;
    }
    
    /**
     * Returns the result type of this expression.
     * By default returns <i>"Object"</i>.
     */
    public String getResultType() {
        return type;
    }

    /**
     * Whitespace is removed and plugin references are rewritten before ChemJEP compiles, so the
     * stored string is the transformed form.
     */
    public void compile( String exp ) throws ParseException {  
        expression = removeWhitespace( exp );
        if( staticContext != null ) {
	        // Plugin references are rewritten only when a static context supplies the plugin
	        // names.
	        String[] pluginNames = staticContext.getSortedPluginNames();
	    	StringBuffer sb = new StringBuffer( expression );
	    	transformPluginReferences( sb, pluginNames );
	        expression = new String( sb );
        }
        // The static context is set before compile so that ChemJEP compiles against it.
        jep.setStaticContext( staticContext );
        jep.compile( expression );
    }
    
    
    /**
     * The dynamic context is passed on at each evaluation, since it may have been replaced after
     * compile.
     */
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
