package beldetia.config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Edits one instance element in the form given by its schema declaration: a field for each
 * declared attribute, and one for the text of a simple-typed element. Each change is written to
 * the element at once.
 */
public class EditorPanel extends JPanel
{
	private Element schemaEl;
	private Element instance;
	private JPanel fields;

	/** Starts with a new, empty element named as the declaration. */
	public EditorPanel(Element schemaEl)
	{
		super(new BorderLayout());
		this.schemaEl = schemaEl;
		setBackground(Color.white);
		add(new JLabel(" " + schemaEl.attributeValue("name")), BorderLayout.NORTH);
		fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBackground(Color.white);
		JPanel top = new JPanel(new BorderLayout());
		top.add(fields, BorderLayout.NORTH);
		top.setBackground(Color.white);
		add(top, BorderLayout.CENTER);
		// A detached placeholder element, so the fields exist at once. Edits to it reach no
		// document until setInstance gives a real element.
		setInstance(DocumentHelper.createElement(schemaEl.attributeValue("name")));
	}

	public Element getElement()
	{
		return instance;
	}

	/** Shows the values of el, and writes later edits into it. */
	public void setInstance(Element el)
	{
		instance = el;
		fields.removeAll();
		// A type attribute marks a simple-typed element, whose text gets the first field, labelled
		// "value".
		if (schemaEl.attributeValue("type") != null)
			addField(null, el.getText());
		// Only attributes declared in a direct complexType child get a field.
		Element type = schemaEl.element("complexType");
		if (type != null)
		{
			for (Iterator it = type.elementIterator("attribute"); it.hasNext();)
			{
				String name = ((Element) it.next()).attributeValue("name");
				addField(name, el.attributeValue(name));
			}
		}
		revalidate();
		repaint();
	}

	/** Adds a field for an attribute, or for the element's text when attName is null. */
	private void addField(final String attName, String value)
	{
		// An absent attribute or text shows as an empty field.
		final JTextField tf = new JTextField(value == null ? "" : value, 20);
		tf.setName(attName == null ? "value" : attName);
		// The listener is added after the field is filled, so loading does not write back. After
		// that every keystroke stores. Clearing a field sets an empty attribute; it does not
		// remove it.
		tf.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { store(); }
			public void removeUpdate(DocumentEvent e) { store(); }
			public void changedUpdate(DocumentEvent e) { store(); }
			private void store()
			{
				if (attName == null)
					instance.setText(tf.getText());
				else
					instance.addAttribute(attName, tf.getText());
			}
		});
		// The label is the field name: the attribute name, or "value" for the text.
		fields.add(new JLabel(tf.getName()));
		fields.add(tf);
	}
}
