/*
 * Computes a distance between two molecules with a pair of descriptor objects looked up by key in
 * a shared table. The last argument is always the target. With three arguments, the middle one is
 * the origin and the first must be a descriptor id. With two arguments, the first is either a
 * descriptor id or, when it is not a known key, the origin molecule. A missing origin falls back
 * to the context's "mol" callback, and a missing descriptor falls back to the "CF" entry with its
 * default metric.
 */
package beldetia.jep.function;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Calculates dissimilarity (pairwise distance) between current and target molecules 
 * in the current ChemContext using the default or specified metric.
 * <br/><br/>
 * The descriptor can be given as "key" or "key:metric";
 * the CF descriptor with its default metric is used by default.
 */
public class Dissimilarity extends ChemFunction {

    /**
     * Each value is a MolecularDescriptor array: element 0 is generated for the origin and element
     * 1 for the target, so each entry needs at least two elements, and both are regenerated on
     * every run.
     */
    private Hashtable descriptors = null; 

    public Dissimilarity(Hashtable descriptors) {
        super(-1);
        this.descriptors = descriptors;
    }


    public void run(OptStack s) throws ParseException {
        if (curNumberOfParameters > 3) {
            throw new ParseException("More than 3 parameters: "
                                     + curNumberOfParameters);
        }
        if (curNumberOfParameters == 0) {
            throw new ParseException("No parameters.");
        }
        Molecule origin = null;
        Molecule target = null;
        MolecularDescriptor[] mds = null;
        int iMetr = -1;
        Object ex = s.pop();
        target = getMolecule(ex);
        if (curNumberOfParameters == 3) {
            ex = s.pop();
            origin = getMolecule(ex);
        }
        if (curNumberOfParameters >= 2) {
            ex = s.pop();
            if (ex instanceof String) {
                String descId = (String)ex;
                // "key:metric" splits at the first colon, e.g. "CF:x" looks up "CF" and asks
                // mds[0] for metric "x"; without a colon, the default metric is used.
                int i = descId.indexOf(":");
                String key = i == -1 ? descId : descId.substring(0, i);
                mds = (MolecularDescriptor[])descriptors.get(key);
                if (mds != null) {
                    iMetr = (i == -1) ? 
                        mds[0].getDefaultMetricIndex() : 
                        mds[0].getMetricIndex(descId.substring(i + 1));
                }
            }
            // A string that is not a descriptor key is resolved as a molecule instead.
            if (mds == null && origin == null) {
                origin = getMolecule(ex);
            }
            if (mds == null && origin == null) {
                throw new ParseException("Invalid parameter: " + ex);
            }
        }
        // Without an origin from the arguments or the context, the result is UNDECIDED.
        if (origin == null) {
            origin = (Molecule) callback("mol", null);
            if (origin == null) {
                s.push(PostfixMathCommandI.UNDECIDED);
                return;
            }
        }

        if (mds == null) {
            mds = (MolecularDescriptor[])descriptors.get("CF");
            iMetr = mds[0].getDefaultMetricIndex();
        }

        try {
            mds[0].generate(origin);
            mds[1].generate(target);
        } catch (MDGeneratorException ex1) {
            throw new ParseException(ex1);            
        }
        double distance = mds[0].getDissimilarity(mds[1], iMetr);

        s.push(new Double(distance));
        return;
    }


    /**
     * Accepts a Molecule directly or a string resolved by ConfigTools; an IOException becomes a
     * ParseException.
     */
    private static Molecule getMolecule(Object o) throws ParseException {
        if (o instanceof Molecule) {
            return (Molecule)o;
        }
        if (o instanceof String) {
            try {
                return ConfigTools.getTargetMolecule((String)o);
            } catch (IOException ex) {
                throw new ParseException(ex);
            }
        }
        throw new ParseException("Illegal argument: " + o);
    }

}
