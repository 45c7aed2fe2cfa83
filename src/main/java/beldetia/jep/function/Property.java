/*
 * Reads a named property of a molecule and pushes it as a Double when it parses as a number,
 * otherwise as the raw string (null if the property is absent). The key comes from the "key" setup
 * parameter or a string argument, and the molecule from an argument or the evaluation context.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * This class retrieves the selected property of a molecule
 */
public class Property extends ChemFunction {
    private String key = null;

    public Property() {
        super(-1);
    }

    /**
     * Sets the default key; run overrides it with any string argument.
     */
    protected void setParameters(Properties params) 
        throws ParseException {
        key = params.getProperty("key");
    }

    public void run(OptStack s) throws ParseException {
        Molecule mol = null;

        String propkey = key;

        // When several strings or molecules are passed, the last one popped, which is the first in
        // call order, wins.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof String)
                propkey = (String) p;
            else if (p instanceof Molecule)
                mol = (Molecule) p;
            else
                throw new ParseException("Illegal argument: "+p);
        }

        if (propkey == null)
            throw new ParseException("No property key.");

        if (mol == null) {
            mol = (Molecule) callback("mol", null);
            if (mol == null) 
                throw new ParseException("no input molecule");
        }

        String prop = mol.getProperty(propkey);
        Double propval = null;

        // A non-numeric value is pushed as the string itself.
        if (prop != null) {
            try {
                propval = new Double(prop);
            }
            catch (NumberFormatException e) {
                propval = null;
            }
        }

        if (propval != null)
            s.push(propval);
        else 
            s.push(prop);
    }
        
}
