/*
 * Parses an XML configuration from a stream, a file or an already-parsed element and turns it into
 * the tables an expression evaluator looks up: molecules keyed by ID through getVartab and
 * callable functions keyed by ID through getFuntab. Each constructor stores the root element and a
 * directory, takes the caller's standardizer or builds one from a Standardizer element, then reads
 * the Cached flag from Params. The cached flag, the directory, the standardizer and any
 * fingerprint generator are later handed to the function objects that getFuntab builds. The
 * fingerprint generator reaches only Match functions, so setFingerprintGenerator must be called
 * before getFuntab to affect them.
 */
package beldetia.jep;

import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jep.function.Dissimilarity;
import beldetia.jep.function.Match;
import beldetia.jep.function.MolConditionFunction;
import beldetia.jep.function.Plugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a chemical expression configuration XML file or stream.
 */
public class EvaluatorConfiguration {
    /**
     * Directory handed to ConfigTools, the Standardizer and Match functions; the File constructor
     * sets it to the file's parent, and the other constructors may leave it null.
     */
    private String dir = null;
    private Element root = null;
    /**
     * Used to standardize each molecule in getVartab and given to every Match; when null,
     * molecules are stored as read.
     */
    private Standardizer standardizer = null;
    /**
     * Read only by getFuntab for Match functions; stays null until setFingerprintGenerator is
     * called.
     */
    private CombinedFingerprint fingerprintGenerator = null;
    /**
     * Taken from the Cached attribute of Params; false unless that attribute is "true" in any
     * letter case.
     */
    private boolean cached = false;


    /**
     * Builds a standardizer from the root's Standardizer child, or returns null when there is
     * none; a built one is switched to its "query" group, and StandardizerException is wrapped so
     * constructors throw only ParseException.
     */
    private static Standardizer getStandardizer(Element root, String dir)
            throws ParseException {
        Element sroot = (Element)root.selectSingleNode("Standardizer");

        try {
            Standardizer st = sroot != null ? new Standardizer(sroot, dir) : null;

            if (st != null) {
                st.setActiveGroup("query");
            }

            return st;
        } catch (StandardizerException e) {
            throw new ParseException(e);
        }
    }


    /*
     *  Turns off external entity and external DTD loading where the parser supports it.
     */
    private static void disableExternalEntities(SAXReader reader) {
        // The features are set in order, and the first unsupported one ends the sequence, so any
        // later features keep the parser's defaults.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // the parser does not support one of the features; keep its defaults
        }
    }


    /*
     *  Standardizer can also be null
     */
    public EvaluatorConfiguration(InputStream is, String dir,
                                  Standardizer standardizer)
            throws ParseException {
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document doc = reader.read(is);

            this.root = doc.getRootElement();
            this.dir = dir;
            // A standardizer passed in by the caller wins; the configuration's own Standardizer
            // element is consulted only when this argument is null.
            this.standardizer = (standardizer != null) ? standardizer
                                                       : getStandardizer(root,
                                                               dir);
        } catch (DocumentException e) {
            throw new ParseException(e);
        }

        // Runs after the try block, so its ParseException propagates directly; it needs root to be
        // set already.
        setParams();
    }


    /**
     * Reads the file and takes its parent directory as dir, which is then passed on by getVartab
     * and getFuntab; getParent returns null for a bare file name.
     */
    public EvaluatorConfiguration(File file, Standardizer standardizer)
            throws ParseException {
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document doc = reader.read(file);

            this.root = doc.getRootElement();
            this.dir = file.getParent();
            this.standardizer = (standardizer != null) ? standardizer
                                                       : getStandardizer(root,
                                                               dir);
        } catch (DocumentException e) {
            throw new ParseException(e);
        }

        setParams();
    }


    /**
     * Uses an already-parsed element as the root without any XML reading; the one- and
     * two-argument element constructors delegate here.
     */
    public EvaluatorConfiguration(Element root, String dir,
                                  Standardizer standardizer)
            throws ParseException {
        this.root = root;
        this.dir = dir;
        this.standardizer = (standardizer != null) ? standardizer
                                                   : getStandardizer(root, dir);

        setParams();
    }


    /**
     * Same as passing a null dir and a null standardizer, so any standardizer comes from the
     * configuration itself.
     */
    public EvaluatorConfiguration(Element root) throws ParseException {
        this(root, null, null);
    }


    public EvaluatorConfiguration(Element root, Standardizer standardizer)
            throws ParseException {
        this(root, null, standardizer);
    }


    /**
     * Delegates with a null dir and a null standardizer.
     */
    public EvaluatorConfiguration(InputStream is) throws ParseException {
        this(is, null, null);
    }


    public EvaluatorConfiguration(InputStream is, Standardizer standardizer)
            throws ParseException {
        this(is, null, standardizer);
    }


    /**
     * Reads only the root's Params child; when Params is absent, cached keeps its default of
     * false.
     */
    private void setParams() throws ParseException {
        XPath path = DocumentHelper.createXPath("Params");
        Element element = (Element)path.selectSingleNode(root);

        if (element != null) {
            cached = "true".equalsIgnoreCase(element.attributeValue("Cached"));
        }
    }


    /**
     * Only Match functions built by later getFuntab calls receive this generator; functions
     * already built keep the previous value.
     */
    public void setFingerprintGenerator(CombinedFingerprint cf) {
        fingerprintGenerator = cf;
    }


    public boolean isCached() {
        return cached;
    }


    protected final Element getRoot() {
        return root;
    }


    /**
     * Builds a new table from every Mols/Mol element, mapping its ID to the molecule that
     * ConfigTools reads from Structure and the optional Type, using dir. A later Mol with the same
     * ID replaces an earlier one because Hashtable.put overwrites.
     */
    public Hashtable getVartab() throws ParseException {
        Hashtable vartab = new Hashtable();
        XPath path = DocumentHelper.createXPath("Mols/Mol");
        List list = path.selectNodes(root);
        Iterator it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");
            String structure = element.attributeValue("Structure");

            if ((id == null) || (structure == null)) {
                throw new ParseException(
                        "ID and Structure attributes are mandatory for Mol elements");
            }

            String type = element.attributeValue("Type");
            Molecule mol = null;

            try {
                // Any IOException while reading the structure becomes a ParseException that names
                // the Structure value.
                mol = ConfigTools.getQueryMolecule(structure, type, dir);
            } catch (IOException e) {
                throw new ParseException(
                        "Could not read molecule: " + structure, e);
            }

            // The molecule's ID property is set to the Structure string, not to the Mol element's
            // ID attribute.
            mol.setProperty("ID", structure);

            // Each molecule is standardized before it is stored, so the table holds only the
            // standardized forms when a standardizer is set.
            if (standardizer != null) {
                try {
                    standardizer.standardize(mol);
                } catch (SearchException e) {
                    throw new ParseException(e);
                }
            }

            vartab.put(id, mol);
        }

        return vartab;
    }


    /**
     * Builds a new table in a fixed section order: Matching, Functions/Function, Dissimilarity,
     * Plugins/Plugin, MolConditions/MolCondition. Each entry is stored under its ID and its
     * lower-cased ID, so when two entries share a key, the later section or element overwrites the
     * earlier one. A missing mandatory attribute or a construction failure throws ParseException,
     * and no partial table is returned.
     */
    public Hashtable getFuntab() throws ParseException {
        Hashtable funtab = new Hashtable();
        XPath path;
        List list;
        Iterator it;

        // Matching elements are direct children of the root, with no container element, and each
        // one becomes a Match.
        path = DocumentHelper.createXPath("Matching");
        list = path.selectNodes(root);
        it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");

            if (id == null) {
                throw new ParseException(
                        "ID attribute is mandatory for the Matching element");
            }

            // 0: matching test, 1: number of matchings
            int type = 0;
            String typestr = element.attributeValue("Type");

            // Only "count" in any letter case selects count mode 1; an absent or different Type
            // keeps match-test mode 0.
            if ("count".equalsIgnoreCase(typestr)) {
                type = 1;
            }

            // Search attributes come from this Matching element's own Search child and are null
            // when it has none.
            SearchAttributes sa = getSearchAttributes(element, "Search");
            Match match = new Match(type, sa);

            // Each Match gets this object's cached flag, directory, standardizer and fingerprint
            // generator at build time.
            match.setCached(cached);
            match.setDir(this.dir);
            match.setStandardizer(this.standardizer);
            match.setFingerprintGenerator(fingerprintGenerator);

            funtab.put(id, match);
            // For example, ID "SubMatch" is stored under both "SubMatch" and "submatch".
            funtab.put(id.toLowerCase(), match);
        }

        path = DocumentHelper.createXPath("Functions/Function");
        list = path.selectNodes(root);
        it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");
            String cl = element.attributeValue("Class");

            if ((id == null) || (cl == null)) {
                throw new ParseException(
                        "ID and Class attributes are mandatory for Function elements");
            }

            try {
                // The class is loaded by name and built with its no-argument constructor; a class
                // that is not a PostfixMathCommandI fails the cast, which becomes a
                // ParseException.
                PostfixMathCommandI f = (PostfixMathCommandI)Class.forName(cl)
                                                                  .newInstance();

                // Only ChemFunction instances receive the cached flag and the Param name and value
                // pairs; other commands are stored as constructed.
                if (f instanceof ChemFunction) {
                    ChemFunction chf = (ChemFunction)f;
                    chf.setCached(cached);

                    Properties params = createParameterTable(element);
                    chf.setParameters(params);
                }

                funtab.put(id, f);
                funtab.put(id.toLowerCase(), f);
            } catch (ClassCastException e) {
                throw new ParseException(e);
            } catch (ClassNotFoundException e) {
                throw new ParseException(e);
            } catch (IllegalAccessException e) {
                throw new ParseException(e);
            } catch (InstantiationException e) {
                throw new ParseException(e);
            }
        }

        // Only the first Dissimilarity element under the root is read, so at most one
        // Dissimilarity function is registered.
        Element dissim = (Element)root.selectSingleNode("Dissimilarity");

        if (dissim != null) {
            path = DocumentHelper.createXPath("Descriptors/Descriptor");
            list = path.selectNodes(dissim);

            // The descriptor list is checked before the ID, so when both are missing the error
            // reports the empty descriptor list.
            if (list.isEmpty()) {
                throw new ParseException(
                        "No descriptors specified for Dissimilarity");
            }

            String id = dissim.attributeValue("ID");

            if (id == null) {
                throw new ParseException(
                        "ID attribute is mandatory for the Descriptors section");
            }

            Hashtable descriptors = new Hashtable();
            it = list.iterator();

            while (it.hasNext()) {
                Element element = (Element)it.next();
                String name = element.attributeValue("Name");

                if (name == null) {
                    throw new ParseException(
                            "Name attributes is mandatory for Descriptor elements");
                }

                // Two descriptor instances are made for each name, and both receive the same
                // parameters object built from the class that getParametersClassName names.
                MolecularDescriptor[] mds =
                { MolecularDescriptor.newInstance(name),
                  MolecularDescriptor.newInstance(name) };

                try {
                    String paramName = mds[0].getParametersClassName();
                    Class pcl = Class.forName(paramName);
                    MDParameters params = (MDParameters)pcl.newInstance();

                    mds[0].setParameters(params);
                    mds[1].setParameters(params);
                } catch (Exception e) {
                    throw new ParseException(e);
                }

                descriptors.put(name, mds);

                // Each descriptor is also stored under its capital letters, so
                // "TopologicalFingerprint" is also stored as "TF"; a name without capitals gets no
                // alias, and two names with the same capitals overwrite each other's alias.
                String cname = extractCapitals(name);

                if (cname.length() > 0) {
                    descriptors.put(cname, mds);
                }
            }

            Dissimilarity d = new Dissimilarity(descriptors);

            funtab.put(id, d);
            funtab.put(id.toLowerCase(), d);
        }

        path = DocumentHelper.createXPath("Plugins/Plugin");
        list = path.selectNodes(root);
        it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");
            String cl = element.attributeValue("Class");
            String jar = element.attributeValue("JAR");

            if (id == null) {
                throw new ParseException(
                        "ID attribute is mandatory for Plugin elements");
            }

            // Either Class or JAR is enough, so CalculatorPlugin.create may receive a null for one
            // of them.
            if ((cl == null) && (jar == null)) {
                throw new ParseException(
                        "Class or JAR attribute is mandatory for Plugin elements");
            }

            CalculatorPlugin plugin = null;

            try {
                plugin = CalculatorPlugin.create(cl, jar);
            } catch (PluginException e) {
                throw new ParseException(e);
            }

            Properties params;

            try {
                // Param children become the plugin's parameters; a Param without Name or Value
                // throws before setParameters runs.
                params = createParameterTable(element);
                plugin.setParameters(params);
            } catch (PluginException e) {
                throw new ParseException(e);
            }

            // The Plugin wrapper receives the cached flag but not the directory or the
            // standardizer.
            Plugin p = new Plugin(id, plugin);
            p.setCached(cached);

            funtab.put(id, p);
            funtab.put(id.toLowerCase(), p);
        }

        path = DocumentHelper.createXPath("MolConditions/MolCondition");
        list = path.selectNodes(root);
        it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");
            String cl = element.attributeValue("Class");
            // Params is a single attribute string, possibly null, passed unchanged to the
            // condition's setParameters.
            String params = element.attributeValue("Params");

            if ((id == null) || (cl == null)) {
                throw new ParseException(
                        "ID and Class attributes are mandatory for MolCondition elements");
            }

            MolCondition condition = null;

            try {
                // A class that does not implement MolCondition fails the cast and becomes a
                // ParseException, as with Function classes.
                condition = (MolCondition)Class.forName(cl).newInstance();
            } catch (ClassCastException e) {
                throw new ParseException(e);
            } catch (ClassNotFoundException e) {
                throw new ParseException(e);
            } catch (IllegalAccessException e) {
                throw new ParseException(e);
            } catch (InstantiationException e) {
                throw new ParseException(e);
            }

            try {
                condition.setParameters(params);
            } catch (ConditionException e) {
                throw new ParseException(e);
            }

            MolConditionFunction f = new MolConditionFunction(id, condition);

            funtab.put(id, f);
            funtab.put(id.toLowerCase(), f);
        }

        return funtab;
    }


    /**
     * Gathers UserParam declarations from the Matching, Functions/Function, Dissimilarity and
     * Plugins sections into one table keyed by element ID. For the Plugins path, UserParam
     * children are read from the Plugins container itself, not from the individual Plugin
     * elements.
     */
    public Hashtable getFunctionParameterData() throws ParseException {
        Hashtable data = new Hashtable();

        getFunctionParameterData(data, "Matching");
        getFunctionParameterData(data, "Functions/Function");
        getFunctionParameterData(data, "Dissimilarity");
        getFunctionParameterData(data, "Plugins");

        return data;
    }


    /**
     * Each matched element maps to an array of its UserParam children in document order, and an
     * element without such children still gets an empty array. An element without an ID is keyed
     * by the path string, so a Dissimilarity without an ID is stored under "Dissimilarity".
     * Duplicate keys overwrite.
     */
    private void getFunctionParameterData(Hashtable data, String path)
            throws ParseException {
        List list = root.selectNodes(path);
        Iterator it = list.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            String id = element.attributeValue("ID");

            if (id == null) {
                id = path;
            }

            List plist = element.selectNodes("UserParam");
            int size = plist.size();
            UserParam[] records = new UserParam[size];

            for (int i = 0; i < size; i++) {
                Element pelem = (Element)plist.get(i);
                String name = pelem.attributeValue("Name");

                if (name == null) {
                    throw new ParseException(
                            "Name attribute is mandatory for the UserParam elements");
                }

                String type = pelem.attributeValue("Type");

                if (type == null) {
                    throw new ParseException(
                            "Type attribute is mandatory for the UserParam elements");
                }

                // Mandatory and Multiple are true only for "true" in any letter case, and Default
                // is kept as the raw string, or null when absent.
                boolean mandatory =
                        "true".equalsIgnoreCase(pelem.attributeValue("Mandatory"));

                boolean multiple =
                        "true".equalsIgnoreCase(pelem.attributeValue("Multiple"));
                String defval = pelem.attributeValue("Default");

                records[i] =
                        new UserParam(name, type, mandatory, multiple, defval);
            }

            data.put(id, records);
        }
    }


    /**
     * Returns the Plugin IDs in document order, one per Plugin element, or an empty array when
     * there are none; a Plugin without an ID throws.
     */
    public String[] getPluginIDs() throws ParseException {
        List list = root.selectNodes("Plugins/Plugin");
        String[] ids = new String[list.size()];

        for (int i = 0; i < ids.length; i++) {
            Element element = (Element)list.get(i);
            String id = element.attributeValue("ID");

            if (id == null) {
                throw new ParseException(
                        "ID attribute is mandatory for Plugin elements");
            }

            ids[i] = id;
        }

        return ids;
    }


    /**
     * Keeps, in order, only the characters for which Character.isUpperCase is true; for example,
     * "ChemicalFingerprint" gives "CF", and a name with no capitals gives "".
     */
    private static String extractCapitals(String str) {
        StringBuffer buffer = new StringBuffer();
        int len = str.length();

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);

            if (Character.isUpperCase(c)) {
                buffer.append(c);
            }
        }

        return new String(buffer);
    }


    /**
     * Copies each Param child's Name and Value into a Properties table; a repeated Name keeps the
     * last value, and an element with no Param children gives an empty table.
     */
    private static Properties createParameterTable(Element element)
            throws ParseException {
        Properties params = new Properties();
        XPath ppath = DocumentHelper.createXPath("Param");
        List plist = ppath.selectNodes(element);
        Iterator pit = plist.iterator();

        while (pit.hasNext()) {
            Element pelement = (Element)pit.next();
            String name = pelement.attributeValue("Name");
            String value = pelement.attributeValue("Value");

            if ((name == null) || (value == null)) {
                throw new ParseException(
                        "Name and Value attributes are mandatory for Param elements");
            }

            params.put(name, value);
        }

        return params;
    }


    /**
     * Reads the Search element directly under the root and returns null when it is absent, not a
     * default object.
     */
    public SearchAttributes getSearchAttributes() {
        return getSearchAttributes(root, "Search");
    }


    /**
     * Each attribute is applied only when it holds a recognised value; an absent or unrecognised
     * value leaves the SearchAttributes default in place.
     */
    private SearchAttributes getSearchAttributes(Element element,
                                                 String xmlpath) {
        XPath path = DocumentHelper.createXPath(xmlpath);
        Element elem = (Element)path.selectSingleNode(element);

        if (elem != null) {
            SearchAttributes sa = new SearchAttributes();
            String v;

            v = elem.attributeValue("StereoSearch");

            if ("true".equalsIgnoreCase(v)) {
                sa.setStereoSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setStereoSearch(false);
            }

            v = elem.attributeValue("DoubleBondStereoMatchingMode");

            // Maps "all" to 0, "marked" to 1 and "none" to 2; any other value leaves the mode
            // unchanged.
            if ("none".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(2);
            } else if ("marked".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(1);
            } else if ("all".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(0);
            }

            v = elem.attributeValue("SubgraphSearch");

            if ("true".equalsIgnoreCase(v)) {
                sa.setSubgraphSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setSubgraphSearch(false);
            }

            v = elem.attributeValue("ExactAtomMatching");

            if ("true".equalsIgnoreCase(v)) {
                sa.setExactAtomMatching(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setExactAtomMatching(false);
            }

            v = elem.attributeValue("ExactStereoMatching");

            if ("true".equalsIgnoreCase(v)) {
                sa.setExactStereoMatching(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setExactStereoMatching(false);
            }

            v = elem.attributeValue("OrderSensitiveSearch");

            if ("true".equalsIgnoreCase(v)) {
                sa.setOrderSensitiveSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setOrderSensitiveSearch(false);
            }

            return sa;
        }

        return null;
    }
}
