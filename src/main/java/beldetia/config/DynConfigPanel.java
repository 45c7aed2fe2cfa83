package beldetia.config;

import beldetia.config.converter.Converter;
import beldetia.config.converter.SchemaToInstance;
import beldetia.config.struct.ConfigTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

/**
 * The editing panel of ConfigFrame. In GUI mode it holds an instance document and its schema:
 * the option tree (getTree, placed by the frame) lists the document's elements and the panel
 * edits the selected one. In text mode, and for a file whose schema cannot be had, it shows the
 * XML source to edit by hand.
 */
public class DynConfigPanel extends JPanel implements TreeSelectionListener
{
	/** true in GUI mode */
	boolean hasSchema;
	/** why a file that could be read is shown as text */
	Exception constructorEx;
	private ConfigSchema schema;
	private ConfigInstance instance;
	private JTextArea textArea;

	/** Opens a file in GUI mode when its root's schemaLocation names a schema that loads. */
	public DynConfigPanel(File file) throws Exception
	{
		super(new BorderLayout());
		Converter c = new Converter(file);
		c.convert();
		Document doc = c.getObject();
		// The schema comes from the root's schemaLocation attribute; without it the file opens as
		// text and constructorEx says why.
		String location = doc.getRootElement().attributeValue("schemaLocation");
		if (location == null)
			constructorEx = new Exception("No schemaLocation in " + file.getName());
		else
		{
			schema = new ConfigSchema(location, false);
			// A schema that fails to load leaves schemaDoc null, and then the file is shown as
			// text rather than as an option tree.
			if (schema.schemaDoc == null)
				constructorEx = new Exception("Cannot load schema " + location);
		}
		// GUI mode needs both checks to pass. In text mode hasSchema stays false, so saveFile
		// writes the text area.
		if (constructorEx == null)
			showInstance(new ConfigInstance(doc));
		else
			showText(file);
	}

	/** A new document holding one of each element that the named schema declares. */
	public DynConfigPanel(String schemaName)
	{
		super(new BorderLayout());
		schema = new ConfigSchema(schemaName, true);
		Document doc = new SchemaToInstance().convert(schema.schemaDoc);
		// Written so that the saved file reopens in GUI mode through the File constructor.
		doc.getRootElement().addAttribute("schemaLocation", schemaName);
		showInstance(new ConfigInstance(doc));
	}

	/** Text mode (mode -1): the file's source. */
	public DynConfigPanel(int mode, File file) throws IOException
	{
		super(new BorderLayout());
		// hasSchema stays false, so saves and change checks use the text area's text as is.
		showText(file);
	}

	/**
	 * Files.readString decodes the whole file as UTF-8 and throws on bytes that are not valid
	 * UTF-8.
	 */
	private void showText(File file) throws IOException
	{
		textArea = new JTextArea(Files.readString(file.toPath()));
		add(new JScrollPane(textArea));
	}

	private void showInstance(ConfigInstance inst)
	{
		instance = inst;
		// This is the only place hasSchema is set; saveFile and hasFileChanged choose their branch
		// by it.
		hasSchema = true;
		setBackground(Color.white);
		instance.getTree().addTreeSelectionListener(this);
		add(new JLabel(" Select an option in the tree to edit it"), BorderLayout.NORTH);
	}

	/**
	 * Call only in GUI mode. In text mode instance is null and this throws NullPointerException.
	 */
	public JTree getTree()
	{
		return instance.getTree();
	}

	/** Shows the editor of the selected element. */
	public void valueChanged(TreeSelectionEvent e)
	{
		ConfigTreeNode node = (ConfigTreeNode) instance.getTree().getLastSelectedPathComponent();
		// Null when the selection is cleared; the current editor then stays.
		if (node == null)
			return;
		// The path holds element names only, so siblings with the same name share one declaration.
		Element schemaEl = schema.getSchemaFromInstance(node.getNodePath());
		// This drops the hint label or the previous editor. revalidate and repaint are needed
		// because the children of a shown container changed.
		removeAll();
		if (schemaEl == null)
			add(new JLabel(" " + node + " is not declared in the schema"), BorderLayout.NORTH);
		else
		{
			EditorPanel ep = new EditorPanel(schemaEl);
			// The editor writes straight into this document element, so getDocument already holds
			// the edits and nothing is copied back.
			ep.setInstance((Element) node.getUserObject());
			add(ep);
		}
		revalidate();
		repaint();
	}

	public void saveFile(File file) throws Exception
	{
		if (hasSchema)
			new Converter(instance.getDocument(), file).convert();
		else
			Files.writeString(file.toPath(), textArea.getText());
	}

	/** Compares what is shown with the content of file; no file counts as a change. */
	public boolean hasFileChanged(File file) throws Exception
	{
		// A missing or unreadable file counts as changed, so the caller treats the content as
		// unsaved.
		if (file == null || !file.canRead())
			return true;
		if (!hasSchema)
			return !textArea.getText().equals(Files.readString(file.toPath()));
		Converter c = new Converter(file);
		c.convert();
		// dom4j's NodeComparator returns 0 only when both trees have equal structure and content.
		return new NodeComparator().compare(c.getObject().getRootElement(),
				instance.getDocument().getRootElement()) != 0;
	}
}
