package beldetia.config.converter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Converts an xml schema document to an xml document instance
 * using the schema structure
*/
public class SchemaToInstance
{
	private Document schema;
	private Document instance;
	private String schemaName;

	public SchemaToInstance()
	{
		
		schema=null;
		// Each conversion adds its root to this document, so it holds one result.
		instance=DocumentHelper.createDocument();

	}
	/***
	 *@param String file for conversion 
	 */
	public SchemaToInstance(String inFile)
	{
		schemaName=inFile;
		schema=null;
		instance=DocumentHelper.createDocument();
		
	}
	/**converts the schema to an xml instance
	 *@return Document converted document
	 */
	public Document convert()
	{
		File inFile=new File(schemaName);
		// An unreadable file only prints a message; convert() then returns the empty instance
		// document.
		if(!inFile.canRead())
		{
			System.err.println("Can't Read");
		}
		else
		{
			try {
				SAXReader reader=new SAXReader();
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				}
				catch(SAXException ex)
				{
					//the parser does not support these features
				}
				schema=reader.read(inFile);
			}
			catch (DocumentException ex)
			{
				System.err.println(ex.getMessage());
			}
		}
		// Only the first top-level xsd:element becomes the root; any further global elements are
		// ignored.
		if(schema!=null)
		{
				XPath rootEl=DocumentHelper.createXPath("/xsd:schema/xsd:element");
				List resList=rootEl.selectNodes(schema);
				// Without a top-level xsd:element the instance document stays empty, as for an
				// unreadable file.
				if(!resList.isEmpty())
				{
					Element e=(Element)resList.get(0);
					Element instRoot=instance.addElement(e.attributeValue("name"));
					this.iterateNodes(e,instRoot);
				}
		}
		return instance;
	}
	
	
	/**converts the schema to an xml instance
	 *@param Document the schema representation
	 *@return Document converted document
	 */
	public Document convert(Document d)
	{
		schema=d;
		instance=DocumentHelper.createDocument();
		XPath rootEl=DocumentHelper.createXPath("/xsd:schema/xsd:element");
		List resList=rootEl.selectNodes(schema);
		// Returns null when the schema has no top-level xsd:element.
		if(resList==null||resList.isEmpty())
			return null;
		Element e=(Element)resList.get(0);
		Element instRoot=instance.addElement(e.attributeValue("name"));
		this.iterateNodes(e,instRoot);
		
		return instance;
	}
	
	/*converting one complex node in the scheme to an 
	 *element
	 */
	public Element convertNode(Element e)
	{
		Document doc=DocumentHelper.createDocument();
		Element root=doc.addElement(e.attributeValue("name"));
		this.iterateNodes(e,root);
		return root;
	}
	 
	/**
	 * Grouping nodes (complexType, sequence, all, choice, complexContent, group) are walked
	 * through without adding a level, so their elements land directly under iEl; each element adds
	 * a child named by its name attribute (or the local part of its ref attribute) and attributes
	 * become empty-valued attributes. Other
	 * schema nodes are skipped.
	 */
	private void iterateNodes(Element sEl,Element iEl)
	{
		Iterator children;
		List kids=sEl.elements();
		children=kids.iterator();
		while(children.hasNext())
		{
			Element e=(Element)children.next();
			String eType=e.getName();
			if(eType.equals("complexType")||eType.equals("sequence")||
				eType.equals("all")||eType.equals("choice")||
				eType.equals("complexContent")||eType.equals("group"))
				this.iterateNodes(e,iEl);
			else if(eType.equals("element"))
			{
				String childName=e.attributeValue("name");
				String ref=e.attributeValue("ref");
				if(childName==null&&ref!=null)
					childName=ref.substring(ref.indexOf(':')+1);
				Element iChild=iEl.addElement(childName);
				this.iterateNodes(e,iChild);
			}
			else 
			{
				if(eType.equals("attribute"))
					iEl.addAttribute(e.attributeValue("name"),"");
			}
			
			
		}
	}
	
	/*prints xml structure*/
	public void printDoc()
	{
		OutputFormat format=OutputFormat.createPrettyPrint();
		XMLWriter outWriter;
		try{
			outWriter=new XMLWriter(System.out,format);
			outWriter.write(instance);
			outWriter.close();
		}
		catch(UnsupportedEncodingException ex) {}
		catch(IOException ex){}
	}

}
