package beldetia.config;

import beldetia.config.struct.ConfigTreeNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 The class that stores the DOM Document for a given config file instance (to enable
 edits to the tree to be reflected in a new file when it's saved) and a JTree
 of its elements.
 */
public class ConfigInstance
  {
  Document doc;
  JTree tree;

  /**
   * constructor for a new document with the given root; the JTree holds only the root node
   */
  public ConfigInstance(Element root)
    {
    // Both the document and the tree are built from the one root element, so edits made through
    // addChild and remove keep them in step.
    doc = DocumentHelper.createDocument(root);
    tree = new JTree(new ConfigTreeNode(root));
    }

  /**
   * constructor when doc contains known elements, JTree is created by
   * forming a tree with elements in appropriate positions.
   */
  public ConfigInstance(Document doc)
    {
    this.doc = doc;

    //Creates a JTree to contain all the elements in the document.
    ConfigTreeNode root = new ConfigTreeNode(doc.getRootElement());
    //Populate tree with elements
    recurseBuildTree(root, doc.getRootElement());

    tree = new JTree(root);
    }


  /**
   * Adds one tree node per child element, depth first in document order, so a node's index among
   * its siblings equals its element's index in elements().
   */
  private void recurseBuildTree(ConfigTreeNode node, Element element)
    {
    for (Iterator kids = element.elementIterator(); kids.hasNext();)
      {
      Element nextEl = (Element) kids.next();
      ConfigTreeNode newNode = new ConfigTreeNode(nextEl);
      node.add(newNode);
      recurseBuildTree(newNode, nextEl);
      }
    }

  public JTree getTree()
    {
    return tree;
    }

  /**
   * Needs a selected node in the tree; with no selection getLastSelectedPathComponent returns null
   * and this fails. The child goes last under the selected element.
   */
  public void addChild(Element child)
    {
    //Obtain the tree model so we can make an insertion event
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

    //Obtain the selected (parent node)
    ConfigTreeNode selNode = (ConfigTreeNode) tree.getLastSelectedPathComponent();
    //Fire off a tree node insertion event, which will result in new child
    //appearing below parent and in the right order (at the end in this case).
    int kidCount = selNode.getChildCount();

    //Insert elements into document
    String xPath = selNode.getNodePath();
    //Get the first element resulting from the xpath
    Element selEl = (Element)doc.selectSingleNode(xPath);
    selEl.add(child);

    ConfigTreeNode childNode = new ConfigTreeNode(child);
    // The node is attached here and again by insertNodeInto, which removes it from its parent
    // first, so it ends up once, at index kidCount.
    selNode.add(childNode);
    //Make sure child is visible
    model.insertNodeInto(childNode, selNode, kidCount);
    tree.scrollPathToVisible(new TreePath(childNode.getPath()));
    tree.setSelectionPath(new TreePath(childNode.getPath()));
    }

  public void remove()
    {
    ConfigTreeNode selNode = (ConfigTreeNode) tree.getLastSelectedPathComponent();
    // The tree index is used as the element index; this holds only while tree children and
    // elements() list the same children in the same order.
    int index = selNode.getParent().getIndex(selNode);

    //Get the parent element
    Element parentEl = (Element)doc.selectSingleNode(selNode.getNodePath()+
                                                         "/parent::*");
    //The node we're going to delete in the document is the nth child of parentEl
    List matchingEls = parentEl.elements();
    Element forRemoval = (Element)matchingEls.get(index);
    //Remove from JTree
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    model.removeNodeFromParent(selNode);

    //Remove from DOM Document (detach call performs this)
    forRemoval.detach();
    }

  //Based on an XPath pointing to elements, returns size of a List containing all such elements.
  //Useful when counting number of nodes pointed to by a particular XPath
  public int getElementCount(String xPath)
    {
    List nArray = doc.selectNodes(xPath);
    // Returns -1 when selectNodes gives no list, otherwise the number of matches, which can be 0.
    if (nArray == null)
      return -1;
    return nArray.size();
    }

  public Document getDocument()
    {
    return doc;
    }

  //Used for file save operation
  public String getXML()
    {
    return doc.asXML();
    }

  public String getSchemaLocation()
    {
    Element root = doc.getRootElement();
    // Hard-coded schemaLocation attribute name
    return root.attributeValue("schemaLocation");
    }
  }
