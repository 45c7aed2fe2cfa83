/*
 * Lets a file whose name ends with a chosen extension be parsed as XML, while .xml and .xsd files
 * and dom4j documents still follow the base converter's paths.
 */
package beldetia.config.converter;

import java.io.File;

import org.dom4j.Document;

/**
 * converter class for converting between xml and stuct representation
 * of configuration files, this converter is used for specialextensions
*/
public class SpecialExtConverter extends Converter 
{
	/*the extension used by this converter*/
	private String newExtension;
	
	public SpecialExtConverter(String inFileName)
	{
		super(inFileName);
	}
	public SpecialExtConverter(File inFileName)
	{
		super(inFileName);
	}
	public SpecialExtConverter(Document d,String oFile)
	{
		super(d,oFile);
	}
	
	public SpecialExtConverter(Document d,File oFile)
	{
		super(d,oFile);
	}
	
	public SpecialExtConverter(String inFileName,String newExt)
	{
		super(inFileName);
		// convert checks this suffix only for files the base constructor typed as OTHER.
		newExtension=newExt;
	}
	
	public SpecialExtConverter(File inFileName,String newExt)
	{
		super(inFileName);
		newExtension=newExt;
	}
	
	
	public void convert() throws Exception
	{
		if(sourceType==OTHER)
		{
			// A file like "conf.ext" with newExt ".ext" is parsed as XML; "conf.txt" with the same
			// newExt is rejected with an exception.
			if(fileName==null||fileName.equals("")||
				!fileName.endsWith(newExtension))
			{
				System.err.println("Wrong type for conversion");
				throw new Exception("File in wrong format");
			}
			else
				super.convertXml2Object();
			
		}
		else if(sourceType==XML)
		{
			
				super.convertXml2Object();
		}
		else if(sourceType==DOM4J)
			super.convertObject2Xml();
	}
	
}
