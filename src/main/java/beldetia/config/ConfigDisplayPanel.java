/*
 * Shows a configuration document as a Swing tree and lets the user edit it through a right-click
 * menu. Either constructor builds a ConfigSchema and a ConfigInstance, then commonInit adds the
 * instance's tree to the panel and wires up the popup. The schema comes from a schema name, or
 * from a converted instance file whose root names its schema. Each time the popup opens, the
 * selected node's path is looked up in the schema to fill Add Section with child elements that
 * have not yet reached their maxOccurs. Show XML and Remove are handled in actionPerformed, while
 * Edit only responds once setMenuListener attaches a listener.
 */
package beldetia.config;

import beldetia.config.converter.Converter;
import beldetia.config.struct.ConfigTreeNode;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

@SuppressWarnings({"unchecked"})
public class ConfigDisplayPanel extends JPanel implements ActionListener {
    private ConfigInstance instObj;
    private ConfigSchema schemaObj;
    private JTree configTree;
    private JPopupMenu pmenu;
    private JMenu addMenu;
    private JMenuItem miRemoveNode, miEditNode;
    private ActionListener aListener;

    public ConfigDisplayPanel() {
    }

    public ConfigDisplayPanel(String schemaName) {
        super();
        setBackground(Color.white);
        schemaObj = new ConfigSchema(schemaName, true);
        // The instance is built from the schema's root element rather than from a document, so
        // editing starts from the schema alone.
        instObj = new ConfigInstance(schemaObj.getRoot());
        configTree = instObj.getTree();
        add(configTree);
        commonInit();
    }

    public ConfigDisplayPanel(File instanceDoc) {
        super();
        setBackground(Color.white);
        try {
            // The file is converted into a dom4j Document first, and its root's schemaLocation
            // attribute names the schema to load.
            Converter conVert = new Converter(instanceDoc);
            conVert.convert();
            Document instance = conVert.getObject();
            Element root = instance.getRootElement();
            String schemaXSD = root.attributeValue("schemaLocation");
            schemaObj = new ConfigSchema(schemaXSD, false);
            instObj = new ConfigInstance(instance);
        } catch (Exception ex) {
            // Any load failure is printed and rethrown unchecked, so the caller gets no panel at
            // all.
            System.err.println(ex.getMessage());
            throw new RuntimeException(ex);
        }
        // Only reached when loading succeeded, so instObj is set.
        commonInit();
    }

    private void commonInit() {
        configTree = instObj.getTree();
        add(configTree);

        // The listener defaults to the panel itself, and element items built on later popups use
        // whatever listener is current at that time.
        aListener = this;
        pmenu = new JPopupMenu();
        addMenu = new JMenu("Add Section");
        pmenu.add(addMenu);
        miEditNode = new JMenuItem("Edit");
        // Edit gets no listener here and stays inert until setMenuListener is called.
        miEditNode.setActionCommand("nodeedit");
        pmenu.add(miEditNode);
        miRemoveNode = new JMenuItem("Remove");
        miRemoveNode.setActionCommand("removenode");
        miRemoveNode.addActionListener(aListener);
        pmenu.add(miRemoveNode);
        // The same popup is attached to both the panel and the tree, so a popup trigger on either
        // one opens it.
        this.addMouseListener(new PopupListener(this,pmenu));
        configTree.addMouseListener(new PopupListener(this,pmenu));
    }

    public JPanel createButtonPanel() {
        JPanel bPane = new JPanel();
        bPane.setLayout(new FlowLayout());
        JButton showXML = new JButton("Show XML");
        showXML.setActionCommand("showxml");
        showXML.addActionListener(this);
        bPane.add(showXML);
        return bPane;
    }

    // Rebuilds parentmenu from the schema children in items, keeping only Elements whose count
    // under xPath is below their maxOccurs. For example, a child with maxOccurs 2 and two existing
    // occurrences is left out, and an unbounded child is always offered.
    private void makeSubMenu(JMenu parentmenu, List items, String xPath) {
        // Cleared first because the same menu is reused and refilled on every popup.
        parentmenu.removeAll();
        if (items == null) {
            parentmenu.setEnabled(false);
            return;
        }
        parentmenu.setEnabled(true);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Element) {
                //calculate the total number of occureances of the selected element in the tree for the given path
                int existing = instObj.getElementCount(xPath + "/" + ((Element) item).attributeValue("name"));
                //calculate the maximum number of occurances allowed by the schema
                String maxOcc = ((Element) item).attributeValue("maxOccurs");
                if (maxOcc == null) {
                    // A missing maxOccurs counts as 1, the XML Schema default, so such a child is
                    // offered only while none exists yet.
                    maxOcc = "1";
                }
                // allowed stays 0 for unbounded, because the condition below admits unbounded
                // separately.
                int allowed = 0;
                if (!maxOcc.equals("unbounded")) {
                    // A value that is neither numeric nor unbounded makes parseInt throw
                    // NumberFormatException.
                    allowed = Integer.parseInt(maxOcc);
                }
                //if the total number of occureanes is smaller than the allowed number add the element
                if (existing < allowed || maxOcc.equals("unbounded")) {
                    ElementMenuItem miElement = new ElementMenuItem(this, (Element) item);
                    miElement.setActionCommand("nodeselected");
                    miElement.addActionListener(aListener);
                    parentmenu.add(miElement);
                }
            }
            parentmenu.setEnabled(parentmenu.getItemCount() > 0);
        }
    }

    private void addNewElement(Element schemaEl) {
    }

    // Each call adds one more listener to Edit without removing earlier ones. Remove stays wired
    // to the panel itself.
    public void setMenuListener(ActionListener al) {
        aListener = al;
        miEditNode.addActionListener(aListener);
    }

    // Opens the shared popup on the platform's popup trigger. Both press and release are checked
    // because platforms differ on which of them fires the trigger.
    static class PopupListener extends MouseAdapter {
        JPopupMenu popup;
        private final ConfigDisplayPanel owner;

        PopupListener(final ConfigDisplayPanel owner, JPopupMenu popupMenu) {
            this.owner = owner;
            popup = popupMenu;
        }


        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // Needs a selected tree node; the menu contents are computed from that node's
                // path each time the popup opens.
                ConfigTreeNode selNode = (ConfigTreeNode)owner.configTree.getLastSelectedPathComponent();
                if (selNode == null) {
                    return;
                }
                String xPath = selNode.getNodePath();
                // The schema supplies the allowed children for the selected node's path, and a
                // null result disables Add Section.
                List kids = owner.schemaObj.getChildList(xPath);
                owner.makeSubMenu(owner.addMenu, kids, xPath);
                popup.show(e.getComponent(),
                        e.getX(), e.getY());
            }
        }
    }

    // A menu item labelled with the schema element's name attribute. It carries that Element so
    // the listener handling nodeselected can read it through getElement.
    public static class ElementMenuItem extends JMenuItem {
        private Element element;
        private final ConfigDisplayPanel owner;

        ElementMenuItem(final ConfigDisplayPanel owner, Element el) {
            super(el.attributeValue("name"));
            this.owner = owner;
            element = el;
        }

        public Element getElement() {
            return element;
        }
    }

    public ConfigTreeNode getSelectedTreeNode() {
        return (ConfigTreeNode) configTree.getLastSelectedPathComponent();
    }

    // showxml opens a separate window with the instance's current XML, and removenode asks the
    // instance to remove. Any other command, such as nodeselected when the panel is the listener,
    // only gets the revalidate and repaint below.
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("showxml")) {
            JFrame textFrame = new JFrame("XML Source");
            JTextArea ta = new JTextArea(instObj.getXML());
            ta.setLineWrap(true);
            textFrame.getContentPane().add(ta);
            textFrame.pack();
            textFrame.setSize(300, 200);
            textFrame.setVisible(true);
            // Closing the XML window disposes only that window, not the application.
            textFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        } else if (cmd.equals("removenode")) {
            instObj.remove();
        }
        // Runs after every command so that tree changes become visible.
        validate();
        this.repaint();
    }

    public ConfigInstance getInstance() {
        return this.instObj;
    }

    public ConfigSchema getSchema() {
        return this.schemaObj;
    }

    public void saveToFile(File oFile) throws Exception {
        // The instance's current Document is written to oFile through Converter, and any failure
        // reaches the caller.
        Document outDoc = instObj.getDocument();
        try {
            Converter conVert = new Converter(outDoc, oFile);
            conVert.convert();
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Compares the current document with the one last saved to the "lastFile" path
    public boolean hasFileChanged() {
            NodeComparator ncompare = new NodeComparator();
            Document currentDoc = instObj.getDocument();
            Element currRoot = currentDoc.getRootElement();
		
		 // The lastFile system property must hold a path. An empty value counts as changed, as
		 // does any failure to convert that file.
		 String savedFile = System.getProperty("lastFile");
		if (savedFile.equals(""))
			return true;
            Converter fileConverter = new Converter(savedFile);
        try {
            fileConverter.convert();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return true;
        }
            Document savedDoc = fileConverter.getObject();
            Element savedRoot = savedDoc.getRootElement();
            // NodeComparator returns 0 only when both trees compare equal, so any difference
            // reports a change.
            if (ncompare.compare(savedRoot, currRoot) == 0)
                return false;
            return true;
    }

}
