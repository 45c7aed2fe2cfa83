/*
 * The constructor picks both title and text from the topic and shows the window at once, so
 * creating one is enough to open it.
 */
package beldetia.config;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window showing the editor's help ("help") or about ("about") text.
 */
public class HelpFrame extends JFrame
{
	static final String HELP_TEXT =
		"File > New builds a configuration from one of the known schemas.\n"+
		"File > Open loads an XML configuration; its root's schemaLocation names its schema.\n"+
		"Select an element in the tree at the left to edit its values, then File > Save.\n"+
		"In ConfigEditor, right-click an element to add a section, edit or remove it.\n"+
		"The text button shows the XML source; in ConfigFrame the GUI button goes back.\n";

	public HelpFrame(String topic)
	{
		super(topic.equals("about") ? "About" : "Help");
		// The match is exact and case-sensitive, so any topic other than "about" gets the help
		// text.
		JTextArea ta = new JTextArea(topic.equals("about") ? ConfigEditor.ABOUT_MSG : HELP_TEXT);
		ta.setEditable(false);
		getContentPane().add(new JScrollPane(ta));
		// Closing disposes only this window rather than exiting the application.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}
}
