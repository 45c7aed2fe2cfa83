package beldetia.config.converter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * converter class for converting between xml and stuct representation
 * of configuration files 
*/
public class Converter
{
	protected String fileName;
	protected int sourceType;
	//constants for sourceType
	protected static final int XML=1;
	protected static final int DOM4J=2;
	protected static final int OTHER=0;
	private Document sourceDoc;
	private Document outDoc=null;
	private String outFileName;
	private File outFile=null;
	private File inFile=null;
	
	/***
	 *@param String file for conversion (use absolute or
	 *relative path from base path)
	 */
	public Converter(String inFileName)
	{
		// The type is chosen by suffix only; a path with trailing spaces is not trimmed here, so
		// "a.xml " counts as OTHER.
		fileName=inFileName; sourceDoc=null;
		//setting source type
		if(fileName.endsWith(".xml")||fileName.endsWith(".xsd"))
			sourceType=XML;
		else
			sourceType=OTHER;
	}
	
	/***
	 *@param File for conversion (use absolute or
	 *relative path from base path)
	 */
	public Converter(File iFile)
	{
		fileName=iFile.getPath();
		// Trimming before the suffix test lets a padded path still be recognised as XML.
		fileName=fileName.trim(); sourceDoc=null;
		inFile=iFile;
		//setting source type
		if(fileName.endsWith(".xml")||fileName.endsWith(".xsd"))
			sourceType=XML;
		else
			sourceType=OTHER;
	}
	
	/*converting a dom4j object*/
	public Converter(Document doc,String oFile)
	{
		sourceDoc=doc;
		outFileName=oFile;
		fileName=null;
		// DOM4J marks this object as a writer: convert() saves sourceDoc to the output file
		// instead of reading.
		sourceType=DOM4J;
		
	}
	
	/*converting a dom4j object*/
	public Converter(Document doc,File oFile)
	{
		sourceDoc=doc;
		outFileName=oFile.getPath();
		fileName=null;
		sourceType=DOM4J;
		outFile=oFile;
		
	}
	
	/**
	 * Dispatches on sourceType; after an XML read the result is in getObject(), after a DOM4J
	 * write the file is in getFile().
	 */
	public void convert() throws Exception
	{
		if(sourceType==OTHER)
		{
			System.err.println("Wrong type for conversion");
			throw new Exception("File in wrong format");
		}
		else if(sourceType==XML)
		{
			this.convertXml2Object();
		}
		else if(sourceType==DOM4J)
			this.convertObject2Xml();
	}
	
	
	
	/*converting an xml file to a dom4j document*/
	protected void convertXml2Object() throws DocumentException,
		   MalformedURLException,FileNotFoundException
	{
			SAXReader reader;
			//if the conversion requires the file which was given at 
			//object creation
			if(inFile==null)
				inFile=new File(fileName);
			//trying to read file
			if(!inFile.canRead())
			{
				throw  new FileNotFoundException("Can't Read File "+fileName);
			}
			else
			{
				reader=new SAXReader();
				// External entities are switched off so parsing never pulls in outside files;
				// parsers lacking these features still read the file.
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				}
				catch(SAXException ex)
				{
					//the parser does not support these features
				}
				// Whitespace-only text is dropped and neighbouring text merged, so pretty-printed
				// input yields clean element text.
				reader.setStripWhitespaceText(true);
				reader.setMergeAdjacentText(true);
				outDoc=reader.read(inFile);
			}
	}
	
	/*converting a struct to a xml*/
	
	protected void convertObject2Xml() throws FileNotFoundException,
			IOException
	{
		if(outFile==null)
			outFile=new File(outFileName);
		
		FileOutputStream outStream=null;
		//opening output file
		//throws FileNotFoundException when file exists and cannot be writen
		outStream=new FileOutputStream(outFile);
		if(!outFile.canWrite())
		{
			outFile.createNewFile();
		}
		
		try{
		//creating pretty printer XML writer
		XMLWriter outWrite=new XMLWriter(outStream,OutputFormat.createPrettyPrint());
		outWrite.write(sourceDoc);
		//flushing buffers
		outWrite.flush();
		outStream.flush();
		//closing file
		outWrite.close();
		}
		catch(UnsupportedEncodingException ex)
		{
			// An encoding failure is only reported; the method returns normally and the file may
			// be empty or partial.
			System.err.println("Bad encoding");
			System.err.println(ex.getMessage());
		}
		finally {
			//closing stream
			outStream.close();
		}
		
	}
	
	/**
	 *@return Document XML representation
	 */
	public Document getObject()
	{
		// Null until an XML source has been converted.
		return outDoc;
	}
	
	/**
	 *@return File the associated output file
	 */
	public File getFile()
	{
		// Null for file sources; set once a DOM4J conversion has run.
		return outFile;
	}
}
