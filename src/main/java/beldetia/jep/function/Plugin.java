/*
 * Evaluates a calculator plugin as an expression function: run pops the call's arguments and sorts
 * them by type into atom selectors, a molecule, a pH or option string and a result type. It then
 * configures the plugin and computes either one value or a per-atom double array, which it pushes
 * on the stack. Results are cached on the molecule as Data property objects keyed by getPID, and
 * are reused only while the molecule's grinvCC still matches the one stored with them. When atomic
 * results are wanted and the plugin cannot handle several fragments, a multi-fragment molecule is
 * split first.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.ConformerPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MultiformPlugin;
import beldetia.marvin.calculations.StereoisomerPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * This class execute the plugins in molecule context, and make the
 * results cached for the selected molecule specific id. If the molecule
 * is changed then the cache for the selected id is cleaned and the
 * plugin is executed again.
 */
public class Plugin extends ChemFunction {
    /**
     * Cache entry stored as a molecule property; it pairs a plugin result with the grinvCC of the
     * molecule it was computed for, so a later structure change makes the entry stale.
     */
    static class Data extends MoleculeData {
        private Object result = null;
        
        public Data(long grinvCC) { super(grinvCC); }

        public void setResult(Object result) { this.result = result; }
        public Object getResult() { return result; }
    }

    /**
     * Separates the heading from the exception in the report printed for plugin errors above level
     * 1.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Prefix of every cache key built by getPID.
     */
    private String id = null;
    /**
     * Shared across calls; run reconfigures it on each evaluation (limits, pH, user types,
     * molecule).
     */
    private CalculatorPlugin plugin = null;

    public Plugin(String id, CalculatorPlugin plugin) {
        super(-1);
        this.id = id;
        this.plugin = plugin;
    }

    // MoleculePlugin( [ atom, molecule ,] [ type, ] [ pH,  ] [ isomer_maximum ] )
    public void run(OptStack s) throws ParseException {
        /* parameters */
        Molecule mol = null;
        double pH = Double.NaN;
        String arg = null;
        String arg0 = null;
        String type = null;
        int index = -1;
        int[] indices = null;
        MolAtom atom = null;
        int n = 0;

        // Parameters are popped last-first, so list holds them reversed and the second loop walks
        // it backwards to see them in call order; n counts the numeric arguments.
        ArrayList list = new ArrayList(curNumberOfParameters);
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            list.add(p);
            if (p instanceof Number)
                ++n;
        }

        // Two or more numbers form an atom index list; a single number is kept as one index.
        if (n > 1)
            indices = new int[n];

        int t = 0;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = list.get(i);
            if (p == null) {
                // quit if one argument is the NaN
                s.push(PostfixMathCommandI.NAN);
                return;
            }
            // A string that parses as a double sets pH and becomes arg; otherwise a string
            // containing a minus sign becomes arg, and any other string names the result type.
            if (p instanceof String) {
                String str = (String) p;
                try {
                    pH = Double.parseDouble(str);
                    arg = str;
                }
                catch(NumberFormatException e) {
                    pH = Double.NaN;
                    if (str.indexOf("-") != -1)
                        arg = str;
                    else
                        type = str;
                }
            }
            else if (p instanceof Number) {
                if (n == 1)
                    index = getInt(p);
                else
                    indices[t++] = getInt(p);
            }
            else if (p instanceof int[])
                indices = (int[]) p;
            else if (p instanceof Molecule) 
                mol = (Molecule) p;
            else if (p instanceof MolAtom)
                atom = (MolAtom) p;
            else 
                throw new ParseException("Illegal argument: "+p);
        }

        // The conformer limit defaults to 100; otherwise the last character of arg is dropped and
        // the rest parsed, so "12d" (accepted by Double.parseDouble) gives 12. arg is cleared
        // afterwards so it is not passed to getResult.
        if (plugin instanceof ConformerPlugin) {
            if (arg == null)
                ((ConformerPlugin) plugin).
                    setMaxNumberOfConformers(100);
            else {
                try {
                    ((ConformerPlugin) plugin).
                        setMaxNumberOfConformers(Integer.parseInt
                                                 (arg.substring(0, arg.length()-1)));
                }
                catch (java.lang.NumberFormatException e) {
                    throw new ParseException("Max number of "+
                                             "conformers is not "+
                                             "set properly: "+arg);
                }
            }
            arg = null;
        }
        
        // The stereoisomer limit is set only when arg is given, using the same last-character
        // stripping.
        if (plugin instanceof StereoisomerPlugin) {
            if (arg != null) {
                try {
                    ((StereoisomerPlugin) plugin).
                        setMaxNumberOfStereoisomers(Integer.parseInt
                                                    (arg.substring(0, arg.length()-1)));
                }
                catch (java.lang.NumberFormatException e) {
                    throw new ParseException("Max number of "+
                                             "stereoisomers is not "+
                                             "set properly: "+arg);
                }
            }
            arg = null;
        }
                    
        // arg0 keeps the argument for the cache key even after pH plugins consume it as pH below,
        // so results at different pH values get separate keys.
        arg0 = arg;

        if (plugin instanceof MajorMicrospeciesAccessorPlugin) {
            ((MajorMicrospeciesAccessorPlugin) plugin).
                setpH(pH);
            arg = null;
        }
        else if (plugin instanceof MultiformPlugin) {
            ((MultiformPlugin) plugin).setpH(pH);
            arg = null;
        }

        // Without an atom argument, the current atom and molecule come from the evaluation context
        // via callback; with no molecule the result is UNDECIDED.
        if (atom == null) {
            if (indices == null && index == -1) {
                // TODO check why index hasn't been initialized in the first place?
                Object p = callback("atom", null);
                if (p != null)
                    index = getInt(p);
            }
            
            if (mol == null)
                mol = (Molecule) callback("mol", null);
            if (mol == null) {
                s.push(PostfixMathCommandI.UNDECIDED);
                return;
            }
        }
        else {
            // An atom argument sets index to its position in mol, taking its parent molecule when
            // none was given.
            if (mol == null) {
                mol = (Molecule) atom.getParent();
            }
            index = mol.indexOf(atom);
        }

        // bit 1 of the result domain marks atomic results
        boolean atomic = (type == null && (plugin.getResultDomain() & 1) != 0) ||
                            (type != null && (plugin.getResultDomain(type) & 1) != 0);

        // check cache or collect results

        t = index;
        // By default the loop runs once with t = index. With no arg and no single index, an index
        // list or an atomic plugin switches to array mode: r gets one slot per listed index or per
        // atom, and t runs from 0. Otherwise index -1 gives a single pass with t = -1 that reads
        // result index 0.
        n = index+1;
        double[] r = null;
        if (arg == null && index == -1) {
            // Data of the selected molecule
            if (indices != null) {
                // An empty index list yields an empty array without running the plugin.
                if (indices.length <= 0) {
                    s.push(new double[0]);
                    return;
                }
                n = indices.length;
                r = new double[n];
                t = 0;
            }
            else 
                if (atomic) {
                    n = mol.getAtomCount();
                    r = new double[n];
                    t = 0;
                }
        }

        // Multi mode requires atomic results, a plugin that cannot take several fragments, and a
        // molecule with more than one fragment.
        boolean multi = atomic && !plugin.handlesMultiFragmentMolecules() &&
                        mol.getFragCount() > 1;
        Molecule[] frags = null;
        MolAtom[] atoms = null;
        Molecule frag = null;
        if (multi) {
            //TODO calculate only once if all atoms have to be handled
            
            atoms = new MolAtom[n];
            // The atoms to evaluate are fetched from a clone before it is split, so each can later
            // be located in its fragment with indexOf; mol itself is not split.
            Molecule cmol = (Molecule) mol.clone();
            for (int i = 0; i < n; i++) {
                index = (indices != null) ? (indices[i]) : i;
                atoms[i] = cmol.getAtom(index);
            }
            frags = cmol.convertToFrags();
        }
        Object result = null;

        for (; t < n; t++) {
            index = (indices != null) ? (indices[t]) : t;
            Data data = null;
            String pid = null;
            // The cache key uses the whole-molecule index, taken before any fragment remapping.
            if (isCached()) {
                pid = getPID(index, arg0, type);
                data = (Data) mol.getPropertyObject(pid);
                long grinvCC = mol.getGrinvCC();
                // A hit needs the stored grinvCC to equal the molecule's current one; a single
                // result is pushed at once, while array mode fills r[t] and moves on.
                if (data != null && data.getGrinvCC() == grinvCC) {
                    if (r == null) {
                        s.push(data.getResult());
                        return;
                    }
                    else
                        r[t] = getDoubleResult(data.getResult());
                    continue;
                }
                else {
                    // The entry is filled in and registered after a successful calculation.
                    data = new Data(grinvCC);
                }
            }
            // In multi mode index becomes the atom's position within its own fragment, and the
            // plugin runs on that fragment only.
            if (frags != null && t != -1) {
                MolAtom a = atoms[t];
                for (int i = 0; i < frags.length; i++) { // TODO move to cycle outside
                    if ((index = frags[i].indexOf(a)) != -1) {
                        frag = frags[i];
                        break;
                    }
                }
            }
            else
                frag = mol;

            try {
                if (type != null && plugin instanceof logPPlugin) {
                    ((logPPlugin) plugin).setUserTypes(type);
                }

                plugin.checkMolecule(frag);
                plugin.setMolecule(frag);
                plugin.run();
                // With no type given, the plugin's first result type is used and kept, so later
                // iterations and their cache keys use it too.
                if (type == null)
                    type = (String) plugin.getResultTypes()[0];

                if (arg == null) {
                    // A call with index -1 reads the result at index 0.
                    if (index == -1) index = 0;
                    result = plugin.getResult(type, index);

                    if (r != null)
                        r[t] = getDoubleResult(result); // r is double array in case of atoms
                }
                else
                    result = plugin.getResult(type, arg);
            }
            catch(PluginException e) {
                // Error levels above 1 are also printed to stderr; every plugin failure is
                // rethrown as a ParseException.
                if (e.getErrorLevel() > 1)
                    System.err.println("Error during expression "+
                                       "evaluation:"+lineSep+
                                       e.getException());
                throw new ParseException(e);
            }
            // Only freshly computed results are stored; with caching off, data stays null.
            if (data != null) {
                data.setResult(result);
                mol.setPropertyObject(pid, data);
            }
        }
        // Array mode pushes r; otherwise the last single result is pushed.
        s.push(r != null ? r : result);
    }

    /**
     * Converts a cached or fresh result for r; only Double and Integer are accepted, and anything
     * else raises a ParseException.
     */
    private static double getDoubleResult(Object result) throws ParseException {
        if (result instanceof Double)
            return ((Double) result).doubleValue();
        else if (result instanceof Integer)
            return ((Integer)result).intValue();
        else
            throw new ParseException("Invalid plugin result type: "+result.getClass());
    }

    /**
     * Cache key of the form id(index,arg,type); for id "p", index 2 and no arg or type it gives
     * "p(2,null,null)".
     */
    private String getPID(int index, String arg, String type) {
        return id+"("+index+","+arg+","+type+")"; // TODO id unique?
    }
}
