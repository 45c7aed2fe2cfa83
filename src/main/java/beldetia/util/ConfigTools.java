package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ConfigTools
{
    private static final String fileSep = System.getProperty("file.separator");
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Separator used by getItems(String). Unlike the tokenizer variant, that method keeps empty
     * items.
     */
    public static final String ITEM_SEPARATOR = "..";
    public static final int ITEM_SEPARATOR_LENGTH = ITEM_SEPARATOR.length();
    public static final String IMPORT_EXCEPTION = "IMPORT_EXCEPTION";
    public static final String EXPORT_EXCEPTION = "EXPORT_EXCEPTION";

    /** Checks if a text starts with <?xml character sequence.
     * returns true if it does, false otherwise
     * @param text 1:	text to check
     * return 0:	true if startsWith("<?xml"), false otherwise
     */
    public static boolean isXML(String text)
    {
        return isXML(text, null);
    }
    /** Checks if a text starts with <?xml character sequence or specified root node.
     * returns true if it does, false otherwise
     * @param text 1:	text to check
     * @param root 2: 	root name to check
     * @return 1:	true if startsWith("<?xml") or startsWith("<" + root), false otherwise
     */
    public static boolean isXML(String text, String root)
    {
        text=text.trim();
        return (text.startsWith("<?xml") || ((root != null) && text.startsWith("<" + root)));
    }

    /** Creates String array from string tokenizeing with the given delimiter (delim).
    @param text 1:      string to parse
    @param delim  2:      delimiter string
    @return     the array of tokens
    */
    public static String[] getItems(String text, String delim)
    {
        // Each character of delim is a separator on its own, and empty tokens are dropped: "a,,b"
        // with "," gives [a, b].
        StringTokenizer st=new StringTokenizer(text, delim);
        String[] items=new String[st.countTokens()];
        int i=0;
        while (st.hasMoreTokens()) items[i++]=st.nextToken();
        return items;
    }

    /** Creates String array from string tokenizeing with the double dot '..' delimiter.
    @param text 1:      string to parse
    @return     the array of tokens
    */

    public static String[] getItems(String text)
    {
        // Splits on every "..", keeping empty items. "a....b" gives [a, "", b], "a...b" gives [a,
        // ".b"], and an empty text gives a single empty item.
        ArrayList v=new ArrayList();
        int i=0;
        int k=0;
        while ((i=text.indexOf(ITEM_SEPARATOR, k))!=-1)
        {
            v.add(text.substring(k, i));
            k=i+ITEM_SEPARATOR_LENGTH;
        }
        v.add(text.substring(k));
        String[] res=new String[v.size()];
        v.toArray(res);
        return res;
    }

    /** Creates a SAX reader that does not resolve external entities.
     */
    private static SAXReader createReader()
    {
        SAXReader reader=new SAXReader();
        try
        {
            // The first setFeature that throws skips the ones after it.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e)
        {
            // the parser does not support these features; its defaults are kept
        }
        return reader;
    }

    /** Creates a XML section from a Reader containing xml
     * document and a section notation given in path
     * @param reader 1: 	reader to the document
     * @param path 2:	node notation of a section
     * @return 0:	section as a String
     */
    public static String extractSection(Reader reader, String path)
    throws DocumentException, IOException
    {
        Document doc=createReader().read(reader);
        Element root=doc.getRootElement();
        XPath xpath=DocumentHelper.createXPath(path);
        // Only the first matching node is written. A path that selects a non-element node fails
        // this cast.
        Element element=(Element) xpath.selectSingleNode(root);
        if (element == null)
            return null;
        StringWriter strwriter=new StringWriter();
        XMLWriter xmlwriter=new XMLWriter(strwriter);
        xmlwriter.write(element);
        xmlwriter.flush();
        xmlwriter.close();
        return strwriter.toString();
    }

    /* Converts structures of a state file into string format.
     * @param file 1: 	the state file
     * @throws 		IOException if reading/writing IO error occurs
     * @return 0: 	the converted document
     */
    public static String convertStructures(File file)
    throws IOException
    {
        return convertStructures(file, null);
    }

    /* Converts and exports structures of a state file into string format in a given format.
     * If the structure cannot be converted into a molecule,
     * the content of the structure is not converted.
     * @param file 1: 	the state file
     * @throws 		IOException if reading/writing IO error occurs
     * @return 0: 	the converted document
     */
    public static String convertStructures(File file, String format)
    throws IOException {
        Element root=null;
        try
        {
            Document doc=createReader().read(file);
            root=doc.getRootElement();
        }
        catch (DocumentException e)
        {
            // Only the parse error message is kept in the IOException.
            throw new IOException(e.getMessage());
        }

        // Relative Structure paths resolve against the state file's directory. With no parent
        // directory, getPath leaves them as given.
        convertStructures(root, file.getParent(), format);

        StringWriter strwriter=new StringWriter();
        XMLWriter xmlwriter=new XMLWriter(strwriter, OutputFormat.createPrettyPrint());
        xmlwriter.write(root);
        xmlwriter.flush();
        xmlwriter.close();
        return strwriter.toString();
    }

    /** Converts all structures of a Document or Element node into String format.
     * @param root 1:	 node to convert
     * @param dir 2:	documents directory to create absolute path of a structure
     * @throws 	IOException if reading/writing IO error occurs
     */
    public static void convertStructures(Element root, String dir)
    throws IOException
    {
        convertStructures(root, dir, null);
    }

    /** Converts all structures of a Document or Element node into String format
     *  and exports them in the given format
     * @param root 1:	 node to convert
     * @param dir 2:	documents directory to create absolute path of a structure
     * @throws 	IOException if reading/writing IO error occurs
     */
    public static void convertStructures(Element root, String dir, String format)
    throws IOException
    {
        // Selects every element that has a Structure attribute. The leading // searches from the
        // document root, not only below root.
        XPath path=DocumentHelper.createXPath("//*[@Structure]");
        List list=path.selectNodes(root);
        for (Iterator it=list.iterator(); it.hasNext(); )
        {
            Element element=(Element) it.next();
            convertStructure(element, dir, format);
        }
    }

    /** Converts a structure string of an element into String format.
     * @param element 1: 	element (node) to convert
     * @param dir 2: 	documents directory to create absolute path of a structure
     * @throws 		IOException if reading/writing IO error occurs
     */
    public static void convertStructure(Element element, String dir)
    throws IOException
    {
        convertStructure(element, dir, null);
    }

    /** Converts a structure string of an element into String format
     *  and exports it in the given format.
     * @param element 1: 	element (node) to convert
     * @param dir 2: 	documents directory to create absolute path of a structure
     * @throws 		IOException if reading/writing IO error occurs
     */
    public static void convertStructure(Element element, String dir, String format)
    throws IOException
    {
        // Elements without a Structure attribute are left untouched.
        String structure=element.attributeValue("Structure");
        if (structure != null)
        {
            String path=getPath(structure, dir);
            String type=element.attributeValue("Type");
            // File contents are inlined when Type is "path" or the resolved path is a readable
            // file. Any other value is only checked by importing it, and the attribute is not
            // changed.
            if (("path".equalsIgnoreCase(type)) ||
                MFileFormatUtil.isURLOrFileName(path) && (new File(path).canRead()))
            {
                element.addAttribute("Type", "string");
                if (format == null)
                {
                    element.addAttribute("Structure", convertFileContent(path));
                }
                else
                {
                    // The file is read again from the original structure and dir, and only its
                    // first molecule is exported.
                    Molecule mol=getMolecule(structure,"path",dir,false);
                    structure=mol.exportToFormat(format);
                    element.addAttribute("Structure",convertString(structure));
                }
            }
            else
            {
                try
                {
                    // The imported result is discarded; this only verifies that the text parses. A
                    // failure is rethrown with the structure text included.
                    MolImporter.importMol(structure);
                }
                catch (IOException e)
                {
                    throw new IOException("Could not read structure: "
                        + structure + lineSep + e.getMessage());
                }
            }
        }
    }

    /** Converts a readable ASCII file into SclAx string format.
     * @param path 1: 	file path
     * @throws 		IOException if reading/writing IO error occurs
     */
    private static String convertFileContent(String path)
    throws IOException
    {
        // getContent closes this reader after reading.
        BufferedReader br=new BufferedReader(new FileReader(path));
        return convertString(getContent(br));
    }

    /** Converts ASCII text into SclAx string format.
     *  1. "\\n" -> "\\N"
     *  2. CR CR -> CR
     *  3. CR -> "\\n"
     * @param inputString 1: 	input string
     * @return 	0: 	converted string
     */
    private static String convertString(String inputString)
    {
        // Existing "\n" sequences are escaped first. Otherwise getMolImporter would later decode
        // them as line breaks along with the ones added in step 3.
        String s=inputString;
        // 1. "\\n" -> "\\N"
        s=StringTools.replaceString(s, "\\n", "\\N");
        // 2. CR CR -> CR
        s=StringTools.convertToUNIXStyle(s);
        // 3. CR -> "\\n"
        s=StringTools.replaceString(s, "\n", "\\n");
        return s;
    }

    /** Returns the contetnt of a readable ASCII reader.
     *  Closes the reader.
     * @param reader 1	reader to read
     * @throws 	IOException if reading error occurs
     * @return 	0: 	the content of the reader
     */
    public static String getContent(BufferedReader reader)
    throws IOException
    {
        StringBuffer content=new StringBuffer();
        String line=null;
        // readLine strips line terminators and each line gets "\n" back. A file ending without a
        // line break still yields a trailing "\n", and an empty file gives "".
        while ((line=reader.readLine()) != null)
        {
            content.append(line);
            content.append("\n");
        }
        reader.close();
        return new String(content);
    }

    /** Creates a molecule object from structure in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	target molecule object, this is the resutl of reading
     */
    public static Molecule getTargetMolecule(String structure)
    throws IOException
    {
        return getMolecule(structure, null, null, false);
    }

    /** Creates an array of molecule objects from structures in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	array of target molecule object, this is the resutl of reading
     */
    public static Molecule[] getTargetMolecules(String structure)
    throws IOException
    {
        return getMolecules(structure, null, null, false);
    }

    /** Returns a target molecule object depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	target molecule object, this is the resutl of reading
     */
    public static Molecule getTargetMolecule(String structure, String type, String dir)
    throws IOException
    {
        return getMolecule(structure, type, dir, false);
    }

    /** Returns an array of target molecule objects depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	array of target molecule object, this is the resutl of reading
     */
    public static Molecule[] getTargetMolecules(String structure, String type, String dir)
    throws IOException
    {
        return getMolecules(structure, type, dir, false);
    }

    /** Creates a query molecule object from structure in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	query molecule object, this is the resutl of reading
     */
    public static Molecule getQueryMolecule(String structure)
    throws IOException
    {
        return getMolecule(structure, null, null, true);
    }

    /** Creates a query molecule object from structure in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	array of query molecule object, this is the resutl of reading
     */
    public static Molecule[] getQueryMolecules(String structure)
    throws IOException
    {
        return getMolecules(structure, null, null, true);
    }

    /** Returns a query molecule object depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	query molecule object, this is the resutl of reading
     */
    public static Molecule getQueryMolecule(String structure, String type, String dir)
    throws IOException
    {
        return getMolecule(structure, type, dir, true);
    }

    /** Returns an array of query molecule objects depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	array of query molecule object, this is the resutl of reading
     */
    public static Molecule[] getQueryMolecules(String structure, String type, String dir)
    throws IOException
    {
        return getMolecules(structure, type, dir, true);
    }

    /** Returns a molecule object depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @param querymode 4: 	querymode is true or false
     * @throws  IOException	if there is I/O error
     * @return 0:	molecule object according the parameters, this is the resutl of reading
     */
    public static Molecule getMolecule(String structure, String type, String dir,
        boolean querymode)
    throws IOException
    {
        MolImporter molimp=getMolImporter(structure, type, dir,
            querymode);
        // Only the first molecule is read. The importer is closed before the null check, so an
        // empty source also releases it.
        Molecule mol=molimp.read();
        molimp.close();
        if (mol == null)
            throw new IOException("No molecule object is read.");
        return mol;
    }

    /** Returns an array of molecule objects depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @param querymode 4: 	querymode is true or false
     * @throws  IOException	if there is I/O error
     * @return 0:	array of molecule objects according the parameters, this is the resutl of reading
     */
    public static Molecule[] getMolecules(String structure, String type, String dir,
        boolean querymode)
    throws IOException
    {
        MolImporter molimp=getMolImporter(structure, type, dir,
            querymode);
        ArrayList molarray=new ArrayList();
        Molecule mol=null;
        // Reads until read() returns null. An empty source throws instead of returning an empty
        // array.
        while ((mol=molimp.read()) != null)
        {
            molarray.add(mol);
        }
        molimp.close();
        if (molarray.isEmpty())
            throw new IOException("No molecule object is read.");
        Molecule[] mols=new Molecule[molarray.size()];
        molarray.toArray(mols);
        return mols;
    }

    /** Creates a molecule importer (reader) from structure in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	target molecule importer (reader) of the structure
     */
    public static MolImporter getTargetMolImporter(String structure)
    throws IOException
    {
        return getMolImporter(structure, null, null, false);
    }

    /** Returns a target molecule importer depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	target molecule importer according the parameters
     */
    public static MolImporter getTargetMolImporter(String structure, String type, String dir)
    throws IOException
    {
        return getMolImporter(structure, type, dir, false);
    }

    /** Creates a query molecule importer (reader) from structure in string/url/filename format.
     * @param structure 1: 	file name or string to read
     * @throws  IOException	if there is I/O error
     * @return 0:	query molecule importer (reader) of the structure
     */
    public static MolImporter getQueryMolImporter(String structure)
    throws IOException
    {
        return getMolImporter(structure, null, null, true);
    }

    /** Returns a query molecule importer depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @throws  IOException	if there is I/O error
     * @return 0:	query molecule importer according the parameters
     */
    public static MolImporter getQueryMolImporter(String structure, String type,
        String dir)
    throws IOException
    {
        return getMolImporter(structure, type, dir, true);
    }

    /** Returns a molecule importer depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @param querymode 4: 	querymode is true or false
     * @throws  IOException	if there is I/O error
     * @return 0:	molecule importer according the parameters
     */
    public static MolImporter getMolImporter(String structure, String type,
        String dir, boolean querymode)
    throws IOException
    {
        MolImporter molimp=null;
        try
        {
            if ("string".equalsIgnoreCase(type))
            {
                // SclAx stores CR as "\\n"
                structure=StringTools.replaceString(structure, "\\n", "\n");
                // possible bug in SclAx if "\\n" is in structure
                molimp=new MolImporter(new ByteArrayInputStream(structure.getBytes()));
            }
            else
            {
                String path=getPath(structure, dir);
                // Type "path" skips the readability check. Without a type, a readable file or
                // URL-like path is opened, and anything else is parsed as inline text from the
                // original, unresolved structure.
                if ("path".equalsIgnoreCase(type))
                    molimp=new MolImporter(path);
                else if (MFileFormatUtil.isURLOrFileName(path) && (new File(path).canRead()))
                    molimp=new MolImporter(path);
                else
                    molimp=new MolImporter(new ByteArrayInputStream(structure.getBytes()));
            }
        }
        catch (IOException e)
        {
            throw new IOException("Could not read structure: "
                + structure + lineSep + e.getMessage());
        }
        // Query mode is set before any molecule is read from the importer.
        molimp.setQueryMode(querymode);
        return molimp;
    }

    /** Creates array of molecule importers (reader) from
     *  structures given in the command line.
     * @param clq 1: 	command line equivalent object
     * @throws  IOException	if there is I/O error
     * @return 0:	molecule importers of the structures
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq)
    throws IOException
    {
        ArrayList inlist=new ArrayList();
        // The do-while always creates at least one importer. When there is no unused argument,
        // that importer reads System.in.
        String in=clq.notUsed(); //.. first unused parameter (not param. for "-")
        do
        {
            MolImporter importer=(in != null) ?
                getTargetMolImporter(in) :
                new MolImporter(System.in);
            inlist.add(importer);
        } while ((in=clq.notUsed()) != null);
        MolImporter[] ins=new MolImporter[inlist.size()];
        inlist.toArray(ins);
        return ins;
    }

    /** Returns documents directory of a molecule depending on type of the structure.
     * @param structure 1: 	structure to read
     * @param type 2: 	type of structure: string, url, path
     * @param dir 3: 	documents directory, used to determine existing absolute path if type=path
     * @return 0:	documents directory
     */
    public static String getMolDir(String structure, String type, String dir)
    {
        // Follows the same decision as getMolImporter, returning the directory of the file that
        // would be opened. Inline text keeps the given dir.
        if ("string".equalsIgnoreCase(type))
        {
            return dir;
        }
        else
        {
            String path=getPath(structure, dir);
            if ("path".equalsIgnoreCase(type))
                return new File(path).getParent();
            else if (MFileFormatUtil.isURLOrFileName(path) && (new File(path).canRead()))
                return new File(path).getParent();
            else
                return dir;
        }
    }

    /** Returns path or url of a molecule. Path is only given with relative path.
     * @param path 1: 	structure to use
     * @param dir 2: 	documents directory to create path from
     * @return 0:	path
     */
    public static String getPath(String path, String dir)
    {
        // Only relative paths get dir prepended: ("a.mol", "/d") gives "/d/a.mol" with a "/"
        // separator. Absolute paths and a null dir return path unchanged.
        return (dir == null || new File(path).isAbsolute()) ? path :
            (dir + fileSep + path);
    }

    /** Reads chemical term filters from inputstream of a StructureFilters.xml file.
     * @param stream 1: stream of StructureFilters.xml file
     * @return 0:   a list of read name - filter pairs of chemical terms
     */
    public static ArrayList readChemicalTermFilters(InputStream stream)
    throws DocumentException
    {
        ArrayList result=new ArrayList();
        SAXReader reader=createReader();
        Document doc=reader.read(stream);
        Element root=doc.getRootElement();
        // Only direct children of the root named Filters or Filter are read.
        List filters=root.selectNodes("Filters | Filter");
        for (int x=0; x < filters.size(); x++)
        {
            Element node=(Element) filters.get(x);
            String name=node.attributeValue("name");
            String value=node.getText();
            // Each line is trimmed and blank lines are dropped by the tokenizer: "  a \n\n  b "
            // becomes "a\nb".
            value=value.trim();
            value=StringTools.convertToUNIXStyle(value);
            StringTokenizer st=new StringTokenizer(value, "\n");
            StringBuffer sb=new StringBuffer();
            boolean firstLine=true;
            while (st.hasMoreElements())
            {
                if (!firstLine)
                    sb.append("\n");
                sb.append(st.nextToken().trim());
                firstLine=false;
            }
            value=sb.toString();
            // Each entry is {name, value}. name is null when the attribute is missing.
            result.add(new String[]{name, value});
        }
        return result;
    }

    /** Checks if there was error occured while reading a molecule.
     */
    public static boolean isReadErrorMol(Molecule mol)
    {
        // Only molecules produced by readMol with ignoreError carry this property.
        return (mol.getProperty(IMPORT_EXCEPTION) != null);
    }

    /** Returns the molecule's property of the error message when reading the molecule causes error.
     */
    public static String getReadErrorMessage(Molecule mol)
    {
        return mol.getProperty(IMPORT_EXCEPTION);
    }

    /** Reads a next molecule object from a molsource. If reading a molecule causes error and
     *  'ignoreError' is true, the returning molecule object has this error message as a property
     *  named 'IMPORT_EXCEPTION'. It does not throw an exception so the molecule importer continues with
     *  reading the next molecule. If 'ignoreError' is false, then it throws normal exception
     *  as usual. You can get the error message back by 'getReadErrorMessage'.
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError)
    throws IOException
    {
        try
        {
            return importer.read();
        }
        catch (IOException e)
        {
            if (ignoreError)
            {
                // Moves past the bad record so that the next read continues with the following
                // molecule. The placeholder returned is an empty molecule carrying the message.
                importer.skipToNext();
                Molecule mol=new Molecule();
                mol.setProperty(IMPORT_EXCEPTION, e.getMessage());
                return mol;
            }
            else
                throw e;
        }
    }

    /** Writes a molecule object with a molecule exporter. If storing the molecule causes error and
     *  'ignoreError' is true, then it stores an empty molecule object that has this error message
     *  as an attribute named 'EXPORT_EXCEPTION'. If 'ignoreError' is false, then it throws error
     *  message as usual.
     */
    public static void writeMol(Molecule mol, MolExporter exporter, boolean ignoreError)
    throws IOException
    {
        try
        {
            exporter.write(mol);
        }
        catch (MolExportException e)
        {
            if (ignoreError)
            {
                // An empty molecule carrying the message is written in its place. If this second
                // write fails, that exception propagates.
                mol = new Molecule();
                mol.setProperty(EXPORT_EXCEPTION, e.getMessage());
                exporter.write(mol);
            }
            else
            {
                throw e;
            }
        }
    }
}
