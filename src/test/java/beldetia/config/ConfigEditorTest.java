/*
 * Tests the configuration editor: command line help and argument checks, loading an XML file into
 * a tree, editing a node and saving, adding and removing sections within the schema's limits, and
 * validating the bundled default configuration. Files go into a JUnit temporary folder, and
 * console output is captured by swapping System.out.
 */
package beldetia.config;

import static org.junit.Assert.*;

import beldetia.config.struct.ConfigTreeNode;
import beldetia.jep.Evaluator;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigEditorTest {
    /**
     * Root with one Params child, then Mols holding two Mol entries, so root child 1 is Mols and
     * its child 1 is the ethanol Mol used by openEditAndSave.
     */
    static final String EVAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Evaluator schemaLocation=\"evaluator.xsd\">\n  <Params Cached=\"false\"/>\n  <Mols>\n"
            + "    <Mol ID=\"benzene\" Structure=\"c1ccccc1\"/>\n    <Mol ID=\"ethanol\" Structure=\"CCO\"/>\n"
            + "  </Mols>\n</Evaluator>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File write(TemporaryFolder tmp, String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** The text field of a field name in an editor panel. */
    static JTextField field(Container c, String name) {
        // Searches depth first through nested containers and returns the first text field with the
        // given component name, or null if none matches.
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField && name.equals(k.getName())) return (JTextField) k;
            if (k instanceof Container) {
                JTextField f = field((Container) k, name);
                if (f != null) return f;
            }
        }
        return null;
    }

    private String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        // System.out is restored in finally, so an exception thrown by main still leaves the
        // console as it was for later tests.
        try {
            ConfigEditor.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void helpAndWrongArguments() {
        assertTrue(run("-h").contains("-h \t\t Display this help message"));
        assertTrue(run("config.txt").contains("Incorrect usage or arguments"));
        assertTrue(run("a.xml", "b.xml").contains("Incorrect usage or arguments"));
    }

    /** What ConfigEditor file.xml does: the tree, Edit of a node, Save, the text view. */
    @Test
    public void openEditAndSave() throws Exception {
        File f = write(tmp, "eval.xml", EVAL);
        ConfigDisplayPanel panel = new ConfigDisplayPanel(f);
        ConfigTreeNode root = (ConfigTreeNode) panel.getInstance().getTree().getModel().getRoot();
        assertEquals("Evaluator", root.toString());
        ConfigTreeNode ethanol = (ConfigTreeNode) root.getChildAt(1).getChildAt(1);
        assertEquals("/Evaluator/Mols/Mol", ethanol.getNodePath());

        Element schemaEl = panel.getSchema().getSchemaFromInstance(ethanol.getNodePath());
        EditorPanel ep = new EditorPanel(schemaEl);
        // The panel is built from the schema declaration for the node's path, then filled from the
        // instance element, so its Structure field shows the current CCO.
        ep.setInstance((Element) ethanol.getUserObject());
        assertEquals("CCO", field(ep, "Structure").getText());
        field(ep, "Structure").setText("CCN");

        // hasFileChanged is true after the field edit and false once saveToFile has written the
        // file.
        System.setProperty("lastFile", f.getPath());
        assertTrue(panel.hasFileChanged());
        panel.saveToFile(f);
        assertFalse(panel.hasFileChanged());
        String saved = Files.readString(f.toPath());
        assertTrue(saved.contains("<Mol ID=\"ethanol\" Structure=\"CCN\"/>"));
        assertTrue(saved.contains("<Mol ID=\"benzene\" Structure=\"c1ccccc1\"/>"));
        assertTrue(panel.getInstance().getXML().contains("Structure=\"CCN\""));
    }

    /**
     * Add Section offers the schema's children up to their maxOccurs; a new section lands under the
     * selected node, and Remove takes the selected one among same-named siblings.
     */
    @Test
    public void addAndRemoveSections() throws Exception {
        ConfigDisplayPanel panel = new ConfigDisplayPanel("evaluator.xsd");
        ConfigInstance inst = panel.getInstance();
        assertEquals("evaluator.xsd", inst.getSchemaLocation());
        List kids = panel.getSchema().getChildList("/Evaluator");
        assertEquals("Params", ((Element) kids.get(0)).attributeValue("name"));
        // The schema declares eight children under /Evaluator with Params first; Params has no
        // child list, so getChildList returns null for it.
        assertEquals(8, kids.size());
        assertNull(panel.getSchema().getChildList("/Evaluator/Params"));

        ConfigTreeNode root = (ConfigTreeNode) inst.getTree().getModel().getRoot();
        // addChild puts the new element under the selected tree node, here the root; the loop
        // below finds Mols as root child 0.
        inst.getTree().setSelectionPath(new TreePath(root.getPath()));
        Element mols = (Element) kids.get(1);
        inst.addChild(new EditorPanel(mols).getElement());
        JMenu menu = new JMenu();
        Method sub = ConfigDisplayPanel.class.getDeclaredMethod("makeSubMenu", JMenu.class, List.class, String.class);
        sub.setAccessible(true);
        sub.invoke(panel, menu, kids, "/Evaluator");
        // With one Mols present, the submenu lists 7 of the 8 declared children and omits Mols, as
        // Add Section stops offering a child once its maxOccurs is reached.
        assertEquals(7, menu.getItemCount());
        for (int i = 0; i < 7; i++) assertNotEquals("Mols", menu.getItem(i).getText());
        Element molDecl = (Element) panel.getSchema().getChildList("/Evaluator/Mols").get(0);
        for (String id : new String[] {"a", "b"}) {
            // Mols is reselected on each pass so both Mol elements go under it; the ID is typed
            // after addChild, and the later lookup of ID a shows the edit reaches the document.
            inst.getTree().setSelectionPath(new TreePath(((ConfigTreeNode) root.getChildAt(0)).getPath()));
            EditorPanel ep = new EditorPanel(molDecl);
            inst.addChild(ep.getElement());
            field(ep, "ID").setText(id);
        }
        assertEquals(2, inst.getElementCount("/Evaluator/Mols/Mol"));
        assertEquals(0, inst.getElementCount("/Evaluator/Params"));

        ConfigTreeNode second = (ConfigTreeNode) root.getChildAt(0).getChildAt(1);
        inst.getTree().setSelectionPath(new TreePath(second.getPath()));
        inst.remove();
        assertEquals(1, inst.getElementCount("/Evaluator/Mols/Mol"));
        assertEquals("a", ((Element) inst.getDocument().selectSingleNode("/Evaluator/Mols/Mol")).attributeValue("ID"));
    }

    /**
     * The default configuration, with the schemaLocation the editors write, validates against
     * evaluator.xsd, and the schema offers each of its elements under its parent's path.
     */
    @Test
    public void defaultConfigurationFitsTheSchema() throws Exception {
        Document doc = new SAXReader().read(Evaluator.class.getResource("evaluator.xml"));
        doc.getRootElement().addAttribute("schemaLocation", "evaluator.xsd");
        // Validation throws on any violation and fails the test; afterwards each element's
        // children must appear among the schema's declared children for that element's path.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(ConfigSchema.class.getResource("schemas/evaluator.xsd")).newValidator()
                .validate(new StreamSource(new StringReader(doc.asXML())));
        ConfigSchema schema = new ConfigSchema("evaluator.xsd", false);
        for (Object o : doc.selectNodes("//*")) {
            Element el = (Element) o;
            List kids = schema.getChildList(el.getPath());
            for (Object k : el.elements()) {
                String name = ((Element) k).getName();
                assertTrue(name, kids.stream().anyMatch(d -> name.equals(((Element) d).attributeValue("name"))));
            }
        }
    }

    @Test
    public void unknownSchemaGivesPlaceholderRoot() {
        // A schema file that cannot be found still yields a schema whose root is named No_dice
        // rather than an exception.
        assertEquals("No_dice", new ConfigSchema("nosuch.xsd", false).getRoot().getName());
    }
}
