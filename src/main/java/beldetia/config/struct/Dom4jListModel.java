package beldetia.config.struct;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * DefaultListModel class containing Dom4j elements. The list shows
 * a text summary of the attributes of each element, while the
 * accessor methods return the stored Element objects. Objects that
 * are not of type Element are only passed to the underlying model.
 *@see javax.swing.DefaultListModel
 */
public class Dom4jListModel extends DefaultListModel
{
	/**
	 * Holds the real Element objects parallel to the display strings in the superclass; indices
	 * must stay in step, so every mutator updates both.
	 */
	private Vector elementArray;
	
	
	public Dom4jListModel()
	{
		elementArray=new Vector();
	}
	
	
	public void add(int index,Object element)
	{
		//cheking class type
		if(element instanceof Element)
		{
			Element el=(Element)element;
			// Unlike addElement, this summary does not start with the element name.
			String listItem="";
			Attribute att;
			String attVal;
			//addig element to the element vector
			elementArray.add(index,element);
			Iterator attributes=el.attributeIterator();
			while(attributes.hasNext())
			{
				att=(Attribute)attributes.next();
				attVal=att.getValue().trim();
				if(attVal.equals("")) continue;
				//if the value of the attribute is only true or false
				if(attVal.equals("true"))
					attVal=att.getName();
				// A "false" value still adds a blank entry and separator.
				if(attVal.equals("false")) attVal="";
				//if the length is big the value is reduced
				if(attVal.length()>50)
				{
					// Long values are cut to five characters, e.g. a 60-char value shows as
					// "abcde... ".
					attVal=attVal.substring(0,5);
					attVal=attVal+"... ";
				}
				listItem=listItem+" "+attVal;
				// The separator depends on remaining attributes, so a skipped empty last attribute
				// leaves a trailing " : ".
				if(attributes.hasNext()) listItem=listItem+" : ";
			}
			
			super.add(index,listItem);
		}
		else {
			super.add(index,element);
		}
	}
	
	public void addElement(Object obj)
	{
		//cheking class type
		if(obj instanceof Element)
		{
			Element el=(Element)obj;
			//the list item
			String listItem=el.getName();
			Attribute att;
			String attVal;
			//addig element to the element vector
			elementArray.addElement(obj);
			Iterator attributes=el.attributeIterator();
			//if the element has no attributes putting it in the list
			if(!attributes.hasNext())
				listItem=listItem.concat(" element - no attributes");
			//for each attribute putting its value into the list item
			while(attributes.hasNext())
			{
				att=(Attribute)attributes.next();
				attVal=att.getValue().trim();
				if(attVal.equals("")) continue;
				//if the value of the attribute is only true or false
				if(attVal.equals("true"))
					attVal=att.getName();
				if(attVal.equals("false")) attVal="";
				//if the length is big the value is reduced
				if(attVal.length()>50)
				{
					attVal=attVal.substring(0,5);
					attVal=attVal+"... ";
				}
				listItem=listItem+" "+attVal;
				if(attributes.hasNext()) listItem=listItem+" : ";
			}
			//adding list item to list
			super.addElement(listItem);
		}
		else {
			super.addElement(obj);
		}
	
	}
	
	public void insertElementAt(Object obj,int index)
	{
		//cheking class type
		if(obj instanceof Element)
		{
			Element el=(Element)obj;
			String listItem=el.getName();
			Attribute att;
			String attVal;
			//inseriting in element array
			elementArray.insertElementAt(obj,index);
			Iterator attributes=el.attributeIterator();
			while(attributes.hasNext())
			{
				att=(Attribute)attributes.next();
				attVal=att.getValue().trim();
				if(attVal.equals("")) continue;
				//if the value of the attribute is only true or false
				if(attVal.equals("true"))
					attVal=att.getName();
				if(attVal.equals("false")) attVal="";
				//if the length is big the value is reduced
				if(attVal.length()>50)
				{
					attVal=attVal.substring(0,5);
					attVal=attVal+"... ";
				}
				listItem=listItem+" "+attVal;
				if(attributes.hasNext()) listItem=listItem+" : ";
			}
			
			super.insertElementAt(listItem,index);
		}
		else {
			super.insertElementAt(obj,index);
		}
		
	}
	/**
	 *Returns the actual Element stored by the vector.
	 */
	public Object get(int index)
	{
		// Accessors read the Element list, not the displayed strings.
		return elementArray.get(index);
	}
	
	public Object elementAt(int index)
	{
		return elementArray.elementAt(index);
	}
	
	public Enumeration elements()
	{
		return elementArray.elements();
	}
	
	public Object firstElement()
	{
		return elementArray.firstElement();
	}
	
	public Object lastElement()
	{
		return elementArray.lastElement();
	}
	
	public int indexOf(Object elem)
	{
		return elementArray.indexOf(elem);
	}
	
	public int indexOf(Object elem, int index)
	{
		return elementArray.indexOf(elem,index);
	}
	
	public int lastIndexOf(Object elem)
	{
		return elementArray.lastIndexOf(elem);
	}

	public int lastIndexOf(Object elem, int index)
	{
		return elementArray.lastIndexOf(elem,index);
	}

	public Object remove(int index)
	{
		super.remove(index);
		return elementArray.remove(index);
	}
	
	public boolean removeElement(Object obj)
	{
		if(obj instanceof Element)
		{
			//finding the position in element array
			int index=elementArray.indexOf(obj);
			// The displayed entry is removed by its position.
			if(index>=0) super.removeElementAt(index);
		}
		else {
			super.removeElement(obj);
		}
		// Removes the first occurrence from the element vector and reports whether it was present.
		return elementArray.removeElement(obj);
	}
	
	public void setElementAt(Object obj,int index)
	{
		//cheking class type
		if(obj instanceof Element)
		{
			Element el=(Element)obj;
			String listItem=el.getName();
			Attribute att;
			String attVal;
			//inseriting in element array
			elementArray.setElementAt(obj,index);
			Iterator attributes=el.attributeIterator();
			while(attributes.hasNext())
			{
				att=(Attribute)attributes.next();
				attVal=att.getValue().trim();
				if(attVal.equals("")) continue;
				//if the value of the attribute is only true or false
				if(attVal.equals("true"))
					attVal=att.getName();
				if(attVal.equals("false")) attVal="";
				//if the length is big the value is reduced
				if(attVal.length()>50)
				{
					attVal=attVal.substring(0,5);
					attVal=attVal+"... ";
				}
				listItem=listItem+" "+attVal;
				if(attributes.hasNext()) listItem=listItem+" : ";
			}
			super.setElementAt(listItem,index);
		}
		else {
			super.setElementAt(obj,index);
		}
	}
	
	public void clear()
	{
		super.clear();
		elementArray.clear();
	}
	


}
