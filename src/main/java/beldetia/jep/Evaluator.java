package beldetia.jep;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.SymbolTable;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/**
 * This class is designed for chemical applications which require more or less
 * complex evaluation of chemical expressions. It represents an extension
 * to JEP.
 * The extension is primarily for evaluating expressions containing chemical information,
 * like <i>charge(2)</i>, <i>mass()</i>, by using JEP functions which are conforming
 * to the JEP function standards (they implement <i>PostfixMathCommandI</i> interface).
 * Expressions can be
 * evaluated without molecular context, like specifying explicit constant literal
 * values or referring to named molecules or named object sets.<br><br>
 *
 * Once evaluator is created, one need to compile an expression by calling
 * <i>Evaluator.compile</i>.
 * After the expression is compiled,
 * it can be evaluated as many times as we want using the compiled expression object
 * (ChemJEP).
 */

public class Evaluator {
    private static final String lineSep = System.getProperty("line.separator");
    private static final String helptext = new StringBuffer()
            .append(lineSep)
            .append("Evaluator, (C) 1999-2007 Example Software Ltd.").append(lineSep)
            .append("Evaluates chemical expressions.").append(lineSep)
            .append(lineSep).append("Usage:").append(lineSep)
            .append("  evaluate [options] [input file(s)]").append(lineSep)
            .append(lineSep).append("Options:").append(lineSep)
            .append("  -h, --help                          this help message").append(lineSep)
            .append(lineSep).append("Input Options:").append(lineSep)
            .append("  -c, --config <filepath>             configuration XML file").append(lineSep)
            .append("                                      (if omitted then default").append(lineSep)
            .append("                                      configuration is applied)").append(lineSep)
            .append("  -n, --no-input-mol                  expression should be evaluated").append(lineSep)
            .append("                                      without input molecule").append(lineSep)
            .append("  -e, --expr-string <expr>            expression string or file").append(lineSep)
            .append("  -f, --expr-file <filepath>          expression file").append(lineSep)
            .append(lineSep).append("Output Options:").append(lineSep)
            .append("  -o, --output <filepath>             output file path (default: stdout)").append(lineSep)
            .append("  -v, --verbose                       verbose output").append(lineSep)
            .append("  -x, --extract <format>              extract mode: write exactly those").append(lineSep)
            .append("                                      molecules in the specified format that").append(lineSep)
            .append("                                      satisfy the input boolean expression").append(lineSep)
            .append("                                      (excludes the output options below)").append(lineSep)
            .append("  -p, --precision <precision>         max. number of fractional digits").append(lineSep)
            .append("                                      in the output (default: 2)").append(lineSep)
            .append("  -S, --sdf-output                    SDF output (otherwise text output)").append(lineSep)
            .append("  -t, --tag                           name of the SDFile tag to store the").append(lineSep)
            .append("                                      evaluation result (default: CALC)").append(lineSep)
            .append("  -i, --include-expr                  output expression string").append(lineSep)
            .append("  -g, --ignore-error                  continue with next molecule on error")
            .append(lineSep)
            .append(lineSep).append("Examples:").append(lineSep)
            .append("  evaluate -e \"charge(2)\" m.mol").append(lineSep)
            .append("  evaluate -e \"mass() > 200\" -x sdf -o o.sdf m.sdf").append(lineSep)
            .append("  evaluate -f chemterm.txt -c Evaluator.xml -S -t TERM -o o.sdf m.sdf")
            .append(lineSep).toString();

    public static final String EVALUATOR_DEFAULTS_FILE = "evaluator.xml";
    public static final String EVALUATOR_NAMED_MOLS_FILE = "mols.smarts";
    public static final String EVALUATOR_SCRIPT_FILE = "jep.script";
    public static final String DEFAULT_TAG_NAME = "CALC";

    /**
     * Filename filter to check for user-defined named molecules.
     */
    private static FilenameFilter molsFilenameFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // Accepts every name starting with "mols", including "mols.smarts" itself, and skips
            // editor backup files ending in "~".
            return name.startsWith("mols") && !name.endsWith("~");
        }
    };

    /**
     * Configuration of this evaluator - default configuration.
     */
    private EvaluatorConfiguration defaultConfig = null;

    /**
     * Configuration of this evaluator - user defined configuration.
     */
    private EvaluatorConfiguration config = null;

    /**
     * Symbol table.
     */
    private SymbolTable symtab = new SymbolTable();

    private boolean verbose = false;

    /**
     * The default Evaluator constructor. Only the default configuration is applied.
     *
     * @throws ParseException if there were parsing errors in the XML customization file
     */
    public Evaluator() throws ParseException {
        this((Standardizer) null);
    }

    public Evaluator(Standardizer standardizer) throws ParseException {
        this((File) null, standardizer);
    }

    /**
     * Evaluator constructor.
     *
     * @param xmlfile XML customization file
     * @throws ParseException if there were parsing errors in the XML customization file
     */
    public Evaluator(File xmlfile) throws ParseException {
        this(xmlfile, (Standardizer) null);
    }

    public Evaluator(Element xml) throws ParseException {
        this(xml, (String) null);
    }

    public Evaluator(Element xml, String dir) throws ParseException {
        this(xml, dir, (Standardizer) null);
    }

    public Evaluator(File xmlfile, Standardizer standardizer) throws ParseException {
        // Order matters: defaults, then user configuration variables, then named molecules, then
        // scripts. Each step uses putAll, so a later source replaces any earlier symbol of the
        // same name.
        loadDefaults(standardizer);

        //evaluator configuration
        if (xmlfile != null) {
            config = new EvaluatorConfiguration(xmlfile, standardizer);
            symtab.putAll(config.getVartab());
        }

        loadNamedMols(standardizer);

        //run script
        runScripts();
    }

    public Evaluator(Element xml, String dir, Standardizer standardizer) throws ParseException {
        // Same loading order as the File constructor: later sources override earlier symbols of
        // the same name.
        loadDefaults(standardizer);

        //evaluator configuration
        if (xml != null) {
            config = new EvaluatorConfiguration(xml, dir, standardizer);
            symtab.putAll(config.getVartab());
        }

        loadNamedMols(standardizer);

        //run script
        runScripts();
    }

    /**
     * Loads default configuration.
     * <br>The evaluator.xml dot file of the user is loaded if it exists,
     * otherwise the evaluator.xml resource bundled with this class.
     */
    private void loadDefaults(Standardizer standardizer) throws ParseException {
        InputStream is = null;

        //try to load the evaluator.xml dot file
        try {
            // Only one defaults source is used: the user's dot file if it can be opened, otherwise
            // the bundled resource. The two are not merged.
            File file = DotfileUtil.getDotFile(EVALUATOR_DEFAULTS_FILE);
            is = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException ignore) {
        } catch (SecurityException e) {
            // Without access to the home directory, loading falls back to the bundled resource.
            System.err.println("Access denied: read user.home property");
        }

        //if the dot file is missing or not available, then the application defaults are loaded from jar
        if (is == null) {
            is = Evaluator.class.getResourceAsStream(EVALUATOR_DEFAULTS_FILE);
        }

        //initialization with the found listing
        if (is != null) {
            // If neither source exists, defaultConfig stays null, and every later use checks for
            // that.
            defaultConfig = new EvaluatorConfiguration(is, standardizer);
            symtab.putAll(defaultConfig.getVartab());
        }
    }

    /**
     * Loads named molecules from the bundled resource and from the
     * "mols*" files of the dot directory.
     */
    private void loadNamedMols(Standardizer standardizer) throws ParseException {
        InputStream is = Evaluator.class.getResourceAsStream(EVALUATOR_NAMED_MOLS_FILE);
        if (is != null) {
            // The bundled molecules load first, so user "mols*" files in the dot directory
            // override groups of the same name.
            loadNamedMols(is, standardizer);
        }

        try {
            File dir = DotfileUtil.getDotDir();
            File[] files;
            // listFiles gives no defined order, so when two user files define the same group,
            // which one wins is not fixed.
            files = dir.listFiles(molsFilenameFilter);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    is = new BufferedInputStream(new FileInputStream(files[i]));
                    loadNamedMols(is, standardizer);
                }
            }
        } catch (FileNotFoundException ignore) {
        } catch (SecurityException e) {
            System.err.println("Access denied: read user.home property");
        }
    }

    /**
     * Loads named molecules from a stream and adds them to the symbol table.
     * The group name is taken from the molecule name; a molecule without a name
     * belongs to the group of the previous named molecule. Molecules of the same
     * group are stored as a set of SMARTS strings.
     *
     * @param is         the byte input stream
     * @param standardizer  optional structure standardizer object
     */
    private void loadNamedMols(InputStream is, Standardizer standardizer) throws ParseException {
        Hashtable molsets = new Hashtable();
        MolImporter importer;
        try {
            String name = null;
            importer = new MolImporter(is);
            // Query mode is needed so SMARTS query features in the file are kept when reading.
            importer.setQueryMode(true);
            Molecule mol = null;
            while ((mol = importer.read()) != null) {
                String molname = mol.getName();
                // An unnamed molecule joins the group of the most recent named one, so file order
                // defines group membership.
                if (molname.length() > 0) {
                    name = molname;
                }
                // The first molecule in a stream must be named, otherwise there is no group to
                // join.
                if (name == null) {
                    throw new ParseException("Molecule without group name\n" + mol.toFormat(importer.getFormat()));
                }
                if (standardizer != null) {
                    standardizer.standardize(mol);
                }
                // Groups are stored as SMARTS text in the "smarts:u" format, not as Molecule
                // objects.
                String molstr = mol.toFormat("smarts:u");
                final Object existing = molsets.get(name);
                // A group with one member is stored as a plain SMARTS string; from the second
                // member on it becomes a HashSet. For example, "X", then an unnamed molecule, then
                // a third whose SMARTS equals the first gives a set of two strings.
                if (existing == null) {
                    molsets.put(name, molstr);
                } else if (existing instanceof HashSet) {
                    final HashSet set = (HashSet) existing;
                    set.add(molstr);
                } else {
                    final HashSet set = new HashSet();
                    set.add(existing);
                    set.add(molstr);
                    molsets.put(name, set);
                }
            }
            importer.close();

            // Groups reach the symbol table only after the whole stream is read. A same-named
            // group from a later stream replaces this one instead of being merged.
            symtab.putAll(molsets);
        } catch (IOException e) {
            throw new ParseException(e);
        } catch (SearchException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Runs the bundled jep.script resource and then the user's jep.script
     * dot file, if present. The resulting variables are added to the symbol table.
     */
    private void runScripts() throws ParseException {
        //first the initial script is processed from jar
        try {
            InputStream is = Evaluator.class.getResourceAsStream(EVALUATOR_SCRIPT_FILE);
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String script = ConfigTools.getContent(reader);
                runScript(script);
            }
        } catch (IOException e) {
            throw new ParseException(e);
        }
        //now try to load the script dot file
        try {
            // The user script runs after the bundled one, so its assignments override the bundled
            // ones.
            File file = DotfileUtil.getDotFile(EVALUATOR_SCRIPT_FILE);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String script = ConfigTools.getContent(reader);
            runScript(script);
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            throw new ParseException(e);
        } catch (SecurityException e) {
            System.err.println("Access denied: read user.home property");
        }
    }

    public void runScript(String script) throws ParseException {
        // The script must not be null; an empty script is skipped.
        if (!script.equals("")) {
            // Newlines become ';' so a multi-line script compiles as one expression of consecutive
            // statements.
            script = script.replace('\n', ';');
            ChemJEP jep = compile(script);
            // Scripts are evaluated without a molecule context, so they can only set variables
            // from constants or named objects.
            jep.evaluate(null);

            // Variables assigned by the script are copied back so that later compiled expressions
            // can see them.
            symtab.putAll(jep.getSymbolTable());
        }
    }

    public Hashtable getFunctionParameterData() throws ParseException {
        Hashtable data = null;

        if (defaultConfig != null) {
            data = defaultConfig.getFunctionParameterData();
            if (config != null) {
                // User entries replace default entries with the same key; the default table is the
                // merge target.
                data.putAll(config.getFunctionParameterData());
            }
        } else if (config != null) {
            data = config.getFunctionParameterData();
        } else {
            data = new Hashtable();
        }

        return data;
    }

    public String[] getPluginIDs() throws ParseException {
        // Default plugin IDs come first, then user IDs; duplicates are not removed.
        String[] ids0 = defaultConfig != null ? defaultConfig.getPluginIDs() : new String[0];
        String[] ids = config != null ? config.getPluginIDs() : new String[0];

        // When either list is empty, the other array is returned directly without copying.
        if (ids0.length == 0) {
            return ids;
        }

        if (ids.length == 0) {
            return ids0;
        }

        String[] allids = new String[ids0.length+ids.length];
        System.arraycopy(ids0, 0, allids, 0, ids0.length);
        System.arraycopy(ids, 0, allids, ids0.length, ids.length);
        return allids;
    }

    /**
     * Returns the live table, not a copy; changes affect every later compile(expression) call.
     */
    public SymbolTable getSymbolTable() {
        return symtab;
    }

    public void setFingerprintGenerator(CombinedFingerprint cf) {
        // Both configurations receive the same generator.
        if (defaultConfig != null) {
            defaultConfig.setFingerprintGenerator(cf);
        }
        if (config != null) {
            config.setFingerprintGenerator(cf);
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Parses the expression and returns the associated evaluation tree
     * which provides a fast repeated evaluation of the expression.
     * Uses the symbol table of this evaluator.
     *
     * @param expression chemical expression
     * @return parsed and compiled semantic tree of the chemical expression.
     * @throws ParseException if there were parsing errors in the expression.
     */
    public ChemJEP compile(String expression) throws ParseException {
        return compile(expression, null);
    }

    /**
     * Parses the expression and returns the associated evaluation tree
     * which provides a fast repeated evaluation of the expression.
     * Uses the symbol table of this evaluator.
     *
     * @param expression   chemical expression
     * @param contextClass evaluation context class
     * @return parsed and compiled semantic tree of the chemical expression.
     * @throws ParseException if there were parsing errors in the expression.
     */
    public ChemJEP compile(String expression, Class contextClass) throws ParseException {
        return compile(expression, contextClass, null);
    }

    /**
     * Parses the expression and returns the associated evaluation tree
     * which provides a fast repeated evaluation of the expression.
     *
     * @param expression    chemical expression
     * @param contextClass  evaluation context class
     * @param stab          symbol table to use instead of the symbol table of this evaluator
     *                      (if <code>null</code>, the symbol table of this evaluator is used)
     * @return parsed and compiled semantic tree of the chemical expression.
     * @throws ParseException if there were parsing errors in the expression.
     */
    public ChemJEP compile(String expression, Class contextClass, SymbolTable stab) throws ParseException {
        ChemJEP jep = new ChemJEP(contextClass);
        if (verbose) {
            jep.setTraverse(true);
        }

        // A caller-supplied table is used as it is; the evaluator's own variables are not added to
        // it.
        if (stab == null) {
            addVariables(jep, symtab);
        } else {
            jep.setSymbolTable(stab);
        }

        Hashtable funtab = null;
        Hashtable funtab0 = null;
        if (defaultConfig != null) {
            funtab0 = defaultConfig.getFuntab();
        }
        if (config != null) {
            funtab = config.getFuntab();
        }
        if (funtab != null && funtab0 != null) {
            funtab0.putAll(funtab);
        }
        // Function tables are merged with the user configuration's entries put last, so a user
        // function replaces a default function of the same name; the default table is used as the
        // merge target.
        funtab = funtab0 != null ? funtab0 : funtab;

        //add the functions
        if (funtab != null) {
            for (Enumeration names = funtab.keys(); names.hasMoreElements();) {
                String name = (String)names.nextElement();
                PostfixMathCommandI function = (PostfixMathCommandI)funtab.get(name);
                // Functions get the ChemJEP and this evaluator injected, so they can reach the
                // compiled expression's context and the evaluator.
                if (function instanceof ChemFunction) {
                    ((ChemFunction)function).setJEP(jep);
                }
                if(function instanceof EvaluatorFunction) {
                   ((EvaluatorFunction)function).setEvaluator(this);
                }
                jep.addFunction(name, function);
            }
        }
        // Variables and functions must be registered before compiling, because the parser resolves
        // names here.
        jep.compile(expression);
        return jep;
    }

    private static void addVariables(ChemJEP jep, Hashtable vartab) {
        for (Enumeration names = vartab.keys(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            jep.addVariableAsObject(name, vartab.get(name));
        }
    }

    /**
     * Returns the string representation of the result obtained from evaluating an expression,
     * with at most 2 fractional digits.
     *
     * @param obj result of the expression evaluation. Can be any of the following:
     * <ul><li> <i>Collection</i> (for calculation across the nodes of a multi-node reaction, the
     * result is given as a collection of calculated values), </li>
     * <li> <i>Molecule</i>, </li>
     * <li> <i>Double</i>, </li>
     * <li> <i>double[]</i>, </li>
     * <li> <i>int[]</i>, </li>
     * <li> <i>long[]</i>, </li>
     * <li> <i>Molecule[]</i>, </li>
     * <li> <i>Object[]</i>, </li>
     * <li> other object</li>
     * </ul>
     */
    public static String toString(Object obj) {
        return toString(obj, 2);
    }

    public static String toString(Object obj, int precision) {
        DecimalFormat df = new DecimalFormat();
        // For example, precision 2 formats 3.14159 as "3.14". The default DecimalFormat also uses
        // the locale's grouping, so 1234.5 becomes "1,234.5" in an English locale.
        df.setMaximumFractionDigits(precision);
        return toString(obj, df);
    }

    /**
     * Returns the string representation of the result obtained from evaluating an expression.
     *
     * @param obj result of the expression evaluation. Can be any of the following:
     * <ul><li> <i>Collection</i> (for calculation across the nodes of a multi-node reaction, the
     * result is given as a collection of calculated values), </li>
     * <li> <i>Molecule</i>, </li>
     * <li> <i>Double</i>, </li>
     * <li> <i>double[]</i>, </li>
     * <li> <i>int[]</i>, </li>
     * <li> <i>long[]</i>, </li>
     * <li> <i>Molecule[]</i>, </li>
     * <li> <i>Object[]</i>, </li>
     * <li> other object</li>
     * </ul>
     * @param df the format object to the result object
     */
    public static String toString(Object obj, DecimalFormat df) {
        if (obj == null) {
            return "null";
        }
        // Collections are printed as {a,b,c}, with each element formatted recursively using the
        // same format.
        if (obj instanceof Collection) {
            Iterator it = ((Collection)obj).iterator();
            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            while (it.hasNext()) {
                buffer.append(toString(it.next(), df));
                if (it.hasNext()) {
                    buffer.append(",");
                }
            }
            buffer.append("}");
            return new String(buffer);
        }
        if (obj instanceof Molecule) {
            Molecule m = (Molecule)obj;
            // Query molecules are printed as SMARTS, all others as SMILES.
            return m.isQuery() ? m.toFormat("smarts") : m.toFormat("smiles");
        }
        if (obj instanceof Double) {
            double v = ((Double)obj).doubleValue();
            // NaN is written as an empty string, not "NaN".
            if (!Double.isNaN(v)) {
                return df.format(v);
            }
            return "";
        }
        if (obj instanceof double[]) {
            StringBuffer s = new StringBuffer();
            double[] arr = (double[])obj;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    s.append(";");
                }
                // A NaN element leaves an empty slot between separators: {1.0, NaN, 2.5} prints as
                // "1;;2.5".
                if (!Double.isNaN(arr[i])) {
                    s.append(df.format(arr[i]));
                }
            }
            return new String(s);
        }
        if (obj instanceof int[]) {
            StringBuffer s = new StringBuffer();
            int[] arr = (int[])obj;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    s.append(";");
                }
                s.append(arr[i]);
            }
            return new String(s);
        }
        if (obj instanceof long[]) {
            StringBuffer s = new StringBuffer();
            long[] arr = (long[])obj;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    s.append(";");
                }
                s.append(arr[i]);
            }
            return new String(s);
        }
        if (obj instanceof Molecule[]) {
            StringBuffer s = new StringBuffer();
            Molecule[] arr = (Molecule[])obj;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    // Molecule arrays are separated by newlines, while other arrays use ';'.
                    s.append("\n");
                }
                s.append(arr[i].isQuery() ? arr[i].toFormat("smarts") : arr[i].toFormat("smiles"));
            }
            return new String(s);
        }
        // Elements are formatted recursively, so nested arrays and Doubles get the same precision.
        if (obj instanceof Object[]) {
            StringBuffer s = new StringBuffer();
            Object[] arr = (Object[])obj;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    s.append(";");
                }
                s.append(toString(arr[i], df));
            }
            return new String(s);
        }
        // Any other type falls back to its own toString().
        return obj.toString();
    }

    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);

        // Running with no arguments also prints the help text.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }

        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, false, false);
        File config = pConfig != null ? new File(pConfig.getString()) : null;

        boolean noInput = (clq.lookup("-n", "--no-input-mol", "", 1, false, false) != null);

        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
        boolean verbose = pVerbose != null;
        
        CLQ.Parameter pExprStr = clq.lookup("-e", "--expr-string", "", 2, false, false);
        CLQ.Parameter pExprFile = clq.lookup("-f", "--expr-file", "", 2, false, false);
        if (pExprStr == null && pExprFile == null) {
            System.out.println("no expression specified");
            return;
        }
        if (pExprStr != null && pExprFile != null) {
            System.out.println("cannot handle multiple expressions");
            return;
        }
        String expression = null;
        if (pExprStr != null) {
            String str = pExprStr.getString();
            // A value given with -e is read as a file path when such a file exists; otherwise it
            // is taken as the expression text itself.
            if (new File(str).exists()) {
                expression = ConfigTools.getContent(new BufferedReader(new FileReader(str)));
            } else {
                expression = str;
            }
        } else {
            expression = ConfigTools.getContent(new BufferedReader(new FileReader(pExprFile.getString())));
        }

        CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
        boolean extract = pExtract != null;
        String format = extract ? pExtract.getString() : null;

        // Text output is the default; -S switches to SDF.
        boolean strOutput = clq.lookup("-S", "--sdf-output", "", 1, false, false) == null;

        CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
        String tag = pTag != null ? pTag.getString() : DEFAULT_TAG_NAME;

        boolean includeExpr = (clq.lookup("-i", "--include-expr", "", 1, false, false) != null);

        boolean ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);

        CLQ.Parameter pPrecision = clq.lookup("-p", "--precision", "", 2, false, false);
        int precision = pPrecision != null ? pPrecision.getInt() : 2;

        CLQ.Parameter pOut = clq.lookup("-o", "--output", "", 2, false, false);
        PrintStream os = null;
        if (pOut != null) {
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
        } else {
            os = new PrintStream(new BufferedOutputStream(System.out));
        }

        Standardizer standardizer1 = null;
        Standardizer standardizer2 = null;
        Element eroot=null;
        String dir = null;

        if (config != null) {
            SAXReader reader = new SAXReader();
            //no external entities in the configuration file
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(config);
            Element root = doc.getRootElement();
            dir = config.getParent();
            // Evaluator settings are taken from an "Evaluator" child element if present, otherwise
            // from the root element.
            XPath path = DocumentHelper.createXPath("Evaluator");
            eroot = (Element)path.selectSingleNode(root);
            if ( eroot == null ) {
                eroot = root;
            }

            path = DocumentHelper.createXPath("Standardizer");
            Element sroot = (Element)path.selectSingleNode(root);
            if (sroot != null) {
                // Both standardizers come from the same XML. standardizer1 is applied to input
                // molecules, while standardizer2, with the "query" group active, is used for
                // configuration and named molecules.
                standardizer1 = new Standardizer(sroot, dir);
                standardizer2 = new Standardizer(sroot, dir);
                standardizer2.setActiveGroup("query");
            }
        }

        //output mol preparation
        final boolean cloning = (extract || !strOutput) && standardizer1 != null;
        // The exporter is null in text mode, where results are printed to os directly.
        final MolExporter exporter = extract ? new MolExporter(os, format) : strOutput ? null : new MolExporter(os, "sdf");

        //result format
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(precision);

        //evaluator and compiled expression
        Evaluator evaluator = new Evaluator(eroot, dir, standardizer2);
        evaluator.setVerbose(verbose);
        ChemJEP jep = evaluator.compile(expression, MolContext.class);
        // Without input molecules there is nothing to extract or tag, so these modes are rejected.
        if (noInput) {
            if (extract) {
                System.out.println("Extract mode requires input molecules.");
                return;
            }
            if (!strOutput) {
                System.out.println("SDF output requires input molecules.");
                return;
            }

            try {
                Object result = jep.evaluate(null);
                final String str = includeExpr ? expression + "\n" + toString(result, df) : toString(result, df);
                os.println(str);
            } finally {
                os.flush();
                // Only a file stream is closed; closing the stdout wrapper would close System.out.
                if (pOut != null) {
                    os.close();
                }
            }

            return ;
        }
        // Counts every molecule read, including read-error ones, so the reported numbers are
        // 1-based input positions.
        int molCount = 0;
        final MolContext context = new MolContext();

        MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);

        try {
            for (int i = 0; i < ins.length; i++) {
                MolImporter importer = ins[i];
                Molecule mol = null;
                while ((mol = ConfigTools.readMol(importer, ignoreError)) != null) {
                    molCount++;

                    // A read error is only reported; the molecule still goes through evaluation.
                    if (ConfigTools.isReadErrorMol(mol)) {
                        System.err.println("Import error when reading molecule " + molCount + ": " + ConfigTools.getReadErrorMessage(mol));
                    }

                    // mol2 is what gets written, while mol is standardized and evaluated.
                    Molecule mol2 = mol; //backup to output
                    if (cloning) { //structure changer standardizer is used
                        mol2 = (Molecule)mol.clone();
                    }

                    if (standardizer1 != null) {
                        standardizer1.standardize(mol);
                    }
                    context.setMolecule(mol);

                    if (extract) {//extract mode
                        // In extract mode, a molecule is written unchanged only when the
                        // expression is true.
                        try {
                            boolean result = jep.evaluate_boolean(context);
                            if (result) {
                                ConfigTools.writeMol(mol2, exporter, ignoreError);
                            }
                        } catch (ParseException e) {
                            if (ignoreError) {
                                e.printStackTrace();
                            } else {
                                throw new ParseException(e);
                            }
                        }
                    } else {//value mode
                        try {
                            final Object result = jep.evaluate(context);
                            final String str = includeExpr ? expression + "\n" + toString(result, df) : toString(result, df);
                            if (strOutput) {
                                // Binary results are written raw without a line break, and the
                                // expression prefix is not included.
                                if (result instanceof byte[]) {
                                    os.write((byte[])result, 0, ((byte[])result).length);
                                } else {
                                    os.println(str);
                                }
                            } else {
                                if (result instanceof byte[]) {
                                    System.err.println("Binary result can not be stored in SDF tag.");
                                } else {
                                    mol2.setProperty(tag, str);
                                    ConfigTools.writeMol(mol2, exporter, ignoreError);
                                }
                            }
                        } catch (ParseException e) {
                            // With -g an empty result is still written, so the output keeps one
                            // entry per input molecule.
                            if (ignoreError) {
                                if (strOutput) {
                                    final String str = includeExpr ? expression + "\n" + "" : "";
                                    os.println(str);
                                } else {
                                    final String str = includeExpr ? expression + "\n" + "\n" : "\n";
                                    mol2.setProperty(tag, str);
                                    ConfigTools.writeMol(mol2, exporter, ignoreError);
                                }
                                e.printStackTrace();
                            } else {
                                throw new ParseException(e);
                            }
                        }
                    }
                }
            }
        } finally {
            // In text mode os is flushed, and it is closed only when it writes to a file.
            if (exporter != null) {
                exporter.close();
            } else {
                os.flush();
                if (pOut != null) {
                    os.close();
                }
            }
        }
    }
}
