package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Standardizes molecules by a list of actions run in order.
 * <p>
 * A configuration string lists the actions separated by "..", for example
 * "removeexplicitH..aromatize". The actions are aromatize, dearomatize, removeexplicitH,
 * addexplicitH and clean (a 2D clean).
 * <p>
 * An XML configuration is a Standardizer element that holds Action elements:
 * <pre>
 * &lt;Standardizer&gt;
 *   &lt;Action act="removeexplicitH"/&gt;
 *   &lt;Action act="aromatize" groups="query"/&gt;
 * &lt;/Standardizer&gt;
 * </pre>
 * An action with a groups attribute (comma separated) runs only while one of those groups is
 * active (see {@link #setActiveGroup(String)}); the others always run. A Standardizer element
 * with a file attribute reads its configuration from that file, relative to the directory given.
 */
public class Standardizer {

    private static final String[] ACTIONS = {
        "aromatize", "dearomatize", "removeexplicitH", "addexplicitH", "clean"};

    private final List<String> actions = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private String activeGroup = null;

    /** Creates a standardizer from a configuration string, or XML text starting with '&lt;'. */
    public Standardizer(String config) throws StandardizerException {
        String s = config.trim();
        // A leading '<' selects XML; any other text is read as the '..' separated action list.
        if (s.startsWith("<")) {
            try {
                Document doc = new SAXReader().read(new java.io.StringReader(s));
                readXml(doc.getRootElement(), null);
            } catch (DocumentException e) {
                throw new StandardizerException("Invalid standardizer configuration: " + e.getMessage(), e);
            }
        } else {
            // An empty configuration yields one empty action, which add rejects.
            for (String a : s.split("\\.\\.")) {
                add(a.trim(), null);
            }
        }
    }

    /** Creates a standardizer from a configuration file (XML or action string). */
    public Standardizer(File file) throws StandardizerException, IOException {
        this(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Creates a standardizer from a Standardizer XML element; dir resolves a file attribute. */
    public Standardizer(Element root, String dir) throws StandardizerException {
        readXml(root, dir);
    }

    private void readXml(Element root, String dir) throws StandardizerException {
        // Actions from the referenced file come before the Action elements of this element.
        String file = root.attributeValue("file");
        if (file != null) {
            try {
                // The file is read as a full configuration, XML or action string. With a null dir,
                // new File(null, file) takes the name as given, relative to the working directory.
                Standardizer st = new Standardizer(new File(dir, file));
                actions.addAll(st.actions);
                groups.addAll(st.groups);
            } catch (IOException e) {
                throw new StandardizerException("Cannot read standardizer configuration " + file, e);
            }
        }
        for (Object o : root.elements("Action")) {
            Element e = (Element) o;
            // A missing act attribute passes null, which equalsIgnoreCase never matches, so add
            // throws.
            add(e.attributeValue("act"), e.attributeValue("groups"));
        }
    }

    /**
     * Matching ignores case, but the canonical spelling is stored because standardize compares
     * exactly. The actions and groups lists stay parallel, one entry per action.
     */
    private void add(String action, String group) throws StandardizerException {
        for (String a : ACTIONS) {
            if (a.equalsIgnoreCase(action)) {
                actions.add(a);
                groups.add(group);
                return;
            }
        }
        throw new StandardizerException("Unknown standardizer action: " + action);
    }

    /** Sets the group ("query", "target", ...) whose actions run besides the ungrouped ones. */
    public void setActiveGroup(String group) {
        activeGroup = group;
    }

    /**
     * Runs the actions on the molecule in place.
     * @return the same molecule
     */
    public Molecule standardize(Molecule mol) throws SearchException {
        for (int i = 0; i < actions.size(); i++) {
            String g = groups.get(i);
            // Surrounding commas match whole group names only. For example, "query, target"
            // becomes ",query,target,", so "query" matches and "que" does not. With no active
            // group, every grouped action is skipped.
            if (g != null && (activeGroup == null
                    || !("," + g.replace(" ", "") + ",").contains("," + activeGroup + ","))) {
                continue;
            }
            String a = actions.get(i);
            if (a.equals("aromatize")) {
                mol.aromatize();
            } else if (a.equals("dearomatize")) {
                mol.dearomatize();
            } else if (a.equals("removeexplicitH")) {
                mol.hydrogenize(false);
            } else if (a.equals("addexplicitH")) {
                mol.hydrogenize(true);
            } else if (!mol.clean(2, null)) {
                throw new SearchException("Cannot clean " + mol.getName());
            }
        }
        return mol;
    }
}
