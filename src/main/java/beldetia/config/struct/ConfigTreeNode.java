package beldetia.config.struct;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Element;

/**
 * A node of the configuration tree; it holds one element of the instance document and shows its
 * name.
 */
public class ConfigTreeNode extends DefaultMutableTreeNode
{
	public ConfigTreeNode(Element el)
	{
		super(el);
	}

	/**
	 *@return the element's path from the document root, made of element names only
	 */
	public String getNodePath()
	{
		// dom4j paths carry no position index, so same-named siblings give the same path.
		return ((Element) getUserObject()).getPath();
	}

	public String toString()
	{
		// JTree shows toString, so a node shows as its element name.
		return ((Element) getUserObject()).getName();
	}
}
