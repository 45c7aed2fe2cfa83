package beldetia.config.struct;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that lists folders and XML files.
 */
public class XMLFileFilter extends FileFilter
{
	public boolean accept(File f)
	{
		// Directories are accepted so the user can browse into them. The suffix test ignores case,
		// so ".XML" matches.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription()
	{
		return "XML files (*.xml)";
	}
}
