/*
 * Drives DynConfigPanel the way a user would, with a configuration file in a temporary folder:
 * select a tree node, edit the text field named after an attribute, then check hasFileChanged and
 * saveFile against the bytes on disk. The panel is built three ways: from a file (tree view when a
 * schema is usable), with -1 before the file (a plain text area), and from a schema name alone (a
 * new document). The tests read the outcome through the public hasSchema and constructorEx fields.
 * The last test wires ActChoiceBox to a radio button in a group on its own.
 */
package beldetia.config;

import static beldetia.config.ConfigEditorTest.EVAL;
import static beldetia.config.ConfigEditorTest.field;
import static beldetia.config.ConfigEditorTest.write;
import static org.junit.Assert.*;

import beldetia.config.struct.ActChoiceBox;
import beldetia.config.struct.ConfigTreeNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ConfigFrame's jobs, through the panel it shows. */
public class DynConfigPanelTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so several
     * tests can write eval.xml without seeing each other's file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openEditAndSave() throws Exception {
        // The shared EVAL text is written to a new file and loaded with its schema, so the panel
        // shows a tree and records no construction error.
        File f = write(tmp, "eval.xml", EVAL);
        DynConfigPanel panel = new DynConfigPanel(f);
        assertTrue(panel.hasSchema);
        assertNull(panel.constructorEx);
        // The root's first child is the Params node. The field lookups below rely on this node
        // being selected first.
        ConfigTreeNode root = (ConfigTreeNode) panel.getTree().getModel().getRoot();
        ConfigTreeNode params = (ConfigTreeNode) root.getChildAt(0);
        panel.getTree().setSelectionPath(new TreePath(params.getPath()));
        assertEquals("false", field(panel, "Cached").getText());
        // Changing the field's text alone is enough for hasFileChanged to report a difference.
        // After saveFile the panel and the file agree again, and the file holds the new value as
        // an empty Params element.
        field(panel, "Cached").setText("true");
        assertTrue(panel.hasFileChanged(f));
        panel.saveFile(f);
        assertFalse(panel.hasFileChanged(f));
        assertTrue(Files.readString(f.toPath()).contains("<Params Cached=\"true\"/>"));
    }

    @Test
    public void textModeAndBack() throws Exception {
        File f = write(tmp, "eval.xml", EVAL);
        // With -1 as the first argument the panel opens the file as text: hasSchema is false and
        // component 0 is a scroll pane whose viewport view is a text area holding the file
        // verbatim.
        DynConfigPanel text = new DynConfigPanel(-1, f);
        assertFalse(text.hasSchema);
        JTextArea ta = (JTextArea) ((JScrollPane) text.getComponent(0)).getViewport().getView();
        assertEquals(EVAL, ta.getText());
        // Replacing CCO with O changes the text; saving from text mode and reopening with the
        // schema shows that edit in the tree, so both views read and write the same file.
        ta.setText(EVAL.replace("CCO", "O"));
        assertTrue(text.hasFileChanged(f));
        text.saveFile(f);

        DynConfigPanel gui = new DynConfigPanel(f);
        assertTrue(gui.hasSchema);
        ConfigTreeNode root = (ConfigTreeNode) gui.getTree().getModel().getRoot();
        // Second child of the root, then its second child: the node whose Structure attribute held
        // the replaced text.
        ConfigTreeNode water = (ConfigTreeNode) root.getChildAt(1).getChildAt(1);
        gui.getTree().setSelectionPath(new TreePath(water.getPath()));
        assertEquals("O", field(gui, "Structure").getText());
    }

    @Test
    public void fileWithoutUsableSchemaShowsAsText() throws Exception {
        // A root with no schema reference is not shown as a tree, yet the constructor does not
        // throw: hasSchema is false and the exception is kept in constructorEx. A schemaLocation
        // naming a schema that cannot be found also ends with constructorEx set.
        File none = write(tmp, "none.xml", "<Evaluator><Params/></Evaluator>");
        DynConfigPanel panel = new DynConfigPanel(none);
        assertFalse(panel.hasSchema);
        assertNotNull(panel.constructorEx);
        File unknown = write(tmp, "unknown.xml", "<Evaluator schemaLocation=\"nosuch.xsd\"/>");
        assertNotNull(new DynConfigPanel(unknown).constructorEx);
    }

    @Test
    public void newDocumentHoldsTheSchemaOptions() throws Exception {
        // Built from a schema name alone, the panel makes a new document: the root gets eight
        // children, and the first child of the second one is named Mol.
        DynConfigPanel panel = new DynConfigPanel("evaluator.xsd");
        assertTrue(panel.hasSchema);
        ConfigTreeNode root = (ConfigTreeNode) panel.getTree().getModel().getRoot();
        assertEquals(8, root.getChildCount());
        assertEquals("Mol", root.getChildAt(1).getChildAt(0).toString());
        // A new document has no file yet, so hasFileChanged(null) reports a change. Saving writes
        // the schema name as schemaLocation.
        assertTrue(panel.hasFileChanged(null));
        File f = tmp.newFile("new.xml");
        panel.saveFile(f);
        assertTrue(Files.readString(f.toPath()).contains("schemaLocation=\"evaluator.xsd\""));
    }

    @Test
    public void choiceBoxKeepsAChoiceMadeWhileItsRadioIsOff() {
        // The box holds a, b and c and listens to rdo, which shares a button group with other, so
        // selecting other turns rdo off.
        ActChoiceBox box = new ActChoiceBox(new Vector<>(java.util.List.of("a", "b", "c")));
        JRadioButton rdo = new JRadioButton(), other = new JRadioButton();
        ButtonGroup group = new ButtonGroup();
        group.add(rdo);
        group.add(other);
        box.setRdo(rdo);
        rdo.addItemListener(box);
        // b is chosen while rdo is on, then other is selected, switching rdo off through the
        // group.
        box.setSelectedItem("b");
        other.setSelected(true);
        // A choice made while rdo is off is kept, whether set by item or by index. Turning rdo
        // back on leaves the last choice, a, in place.
        box.setSelectedItem("c");
        assertEquals("c", box.getSelectedItem());
        other.setSelected(true);
        box.setSelectedIndex(0);
        assertEquals("a", box.getSelectedItem());
        other.setSelected(true);
        rdo.setSelected(true);
        assertEquals("a", box.getSelectedItem());
    }
}
