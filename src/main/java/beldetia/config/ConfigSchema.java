/*
 * Reads an XSD schema bundled as a class resource, converts it with Converter into a dom4j
 * Document, and, when asked, starts an empty instance document whose root is named after the
 * schema's top-level element. The lookups take a slash-separated instance path, split it into
 * names and walk the schema, searching for each name in turn below the previous match.
 * getChildList then unwraps container nodes until it reaches the element declarations. Every
 * lookup reads schemaDoc, so it only works after the constructor has filled it.
 */
package beldetia.config;

import beldetia.config.converter.Converter;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConfigSchema {

	Document schemaDoc;
	Element instanceRoot;
	
	/**
	 * Shared by all instances and filled lazily by the first constructor call.
	 */
	static Class dynConfigPanelClass;
	
	public ConfigSchema(String fileName, boolean createInstance) {
		String resourcePath = "schemas/" + fileName;
		String schemaXSD = resourcePath;
		
		try {
			
			// The Class object is looked up once and cached in a static field; resources resolve
			// relative to its package, so "schemas/x.xsd" is read from beldetia/config/schemas/.
			InputStream is = (dynConfigPanelClass == null ?
					(dynConfigPanelClass =
							loadClass("beldetia.config.DynConfigPanel")):
								dynConfigPanelClass)
							.getResourceAsStream(resourcePath);
			
			// Copy the bundled schema to a temporary file so the converter can read it by path
			if (is != null) {
				File tempFile = File.createTempFile("schematemp",".xsd");
				FileWriter fw = new FileWriter(tempFile);
				int ch;
				while ( (ch = is.read()) != -1) {
					fw.write(ch);
				}
				fw.close();
				is.close();
				// If the resource is not found, schemaXSD keeps the relative "schemas/..." path
				// and Converter receives that instead.
				schemaXSD = tempFile.getPath();
			}
			
			Converter c = new Converter(schemaXSD);
			c.convert();
			schemaDoc = c.getObject();
			
			if (createInstance) {
				// The first xsd:element directly under xsd:schema gives the root name, and
				// schemaLocation records the bare fileName rather than the resource path.
				Element rootDesc = (Element) schemaDoc.selectSingleNode("/xsd:schema/xsd:element");
				String rootName = rootDesc.attributeValue("name");
				instanceRoot = DocumentHelper.createElement(rootName);
				instanceRoot.addAttribute("schemaLocation", fileName);
			} else {
				instanceRoot = null;
			}
			
		} catch (Exception ex) {
			// Any exception during reading or conversion leaves a placeholder root named
			// "No_dice", and schemaDoc keeps whatever value it had reached.
			instanceRoot = DocumentHelper.createElement("No_dice");
			ex.printStackTrace();
		}
	}
	
	public List getSiblingList(String elXPath) {
		return new Vector();
	}
	
	public List getChildList(String elXPath) {
		
		Vector pathEls = new Vector();
		
		// Split the path into its element names
		int slashIndex = elXPath.indexOf("/");
		int nextSlashIndex;
		
		while (slashIndex != elXPath.length() && slashIndex != -1) {
			nextSlashIndex = elXPath.indexOf("/", slashIndex + 1);
			if (nextSlashIndex == -1) nextSlashIndex = elXPath.length();
			pathEls.add(elXPath.substring(slashIndex + 1, nextSlashIndex));
			slashIndex = nextSlashIndex;
		}
		
		Element seekEl = schemaDoc.getRootElement();
		
		// Each step uses .// and so matches any descendant of the previous match, taking the first
		// in document order. An unmatched name makes seekEl null, and the next step then throws
		// NullPointerException.
		for (int i = 0; i < pathEls.size(); i++) {
			seekEl = (Element) seekEl.selectSingleNode(
					".//xsd:element[@name='" + pathEls.get(i) + "']");
		}
		
		List childList = getChildElements(seekEl);
		
		return childList;
		
	}
	
	/**
	 * For element, complexType, sequence and then the elements, the method descends through the
	 * first children to the sequence and returns its element children. A leading attribute or an
	 * empty node gives null.
	 */
	private List getChildElements(Element el) {
		List children = el.elements();
		if (!children.isEmpty()) {
			Element firstChild = (Element) children.get(0);
			String firstType = firstChild.getName();
			if (firstType.equals("element")) {
				children = el.elements("element");
				return children;	
			} else if (firstType.equals("attribute")) {
				return null;
			} else {
				children = getChildElements(firstChild);
				return children;
			}
		}
		
		return null;
	}
	
	public Element getRoot() {
		return instanceRoot;
	}
	
	//Returns Schema element corresponding to instance element with XPath elXPath.
	public Element getSchemaFromInstance(String elXPath) {
		
		Vector pathEls = new Vector();
		
		// Split the path into its element names
		int slashIndex = elXPath.indexOf("/");
		int nextSlashIndex;
		
		while (slashIndex != elXPath.length() && slashIndex != -1) {
			nextSlashIndex = elXPath.indexOf("/", slashIndex + 1);
			if (nextSlashIndex == -1) nextSlashIndex = elXPath.length();
			pathEls.add(elXPath.substring(slashIndex + 1, nextSlashIndex));
			slashIndex = nextSlashIndex;
		}
		
		Element seekEl = schemaDoc.getRootElement();
		
		for (int i = 0; i < pathEls.size(); i++) {
			seekEl = (Element) seekEl.selectSingleNode(
					".//xsd:element[@name='" + pathEls.get(i) + "']");
		}
		
		return seekEl;		
	}
	
	public class ElementInfo {
		
		private Element el;
		private int instCount;
		
		ElementInfo(Element schemaEl) {
			
		}
		
		public String getName() {
			return "Element name";
		}
		
		public int getCount() {
			return 1;
		}
		
		public boolean isRequired() {
			return false;
		}
		
		public String getDefaultValue() {
			return "Default";
		}
		
	}
	
	//Returns the Class object for className; throws NoClassDefFoundError if it is not found
	static Class loadClass(String className) {
		// NoClassDefFoundError is an Error, so the constructor's catch of Exception does not
		// intercept it.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
