/*
 * Checks the converter package on small inputs in a temporary folder. SchemaToInstance builds an
 * instance document with empty values from an XSD, and Converter writes a dom4j Document to a file
 * or reads a file back into one. SpecialExtConverter reads a file whose suffix Converter refuses.
 */
package beldetia.config.converter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema declares two top-level elements. The expected instance shows that only the first,
     * Search, becomes the root, every attribute appears with an empty value, and the string-typed
     * Query becomes an empty element.
     */
    static final String SCHEMA = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xsd:element name=\"Search\"><xsd:complexType><xsd:sequence>"
            + "<xsd:element name=\"Query\" type=\"xsd:string\"/>"
            + "<xsd:element name=\"Options\"><xsd:complexType>"
            + "<xsd:attribute name=\"Threshold\"/><xsd:attribute name=\"Mode\"/>"
            + "</xsd:complexType></xsd:element>"
            + "</xsd:sequence><xsd:attribute name=\"Name\"/></xsd:complexType></xsd:element>"
            + "<xsd:element name=\"Ignored\"/></xsd:schema>";

    @Test
    public void instanceFromSchema() throws Exception {
        File xsd = tmp.newFile("search.xsd");
        Files.writeString(xsd.toPath(), SCHEMA);
        // convert() without arguments reads the path given to the constructor. The attributes keep
        // their schema order, Threshold before Mode.
        Document inst = new SchemaToInstance(xsd.getPath()).convert();
        assertEquals("<Search Name=\"\"><Query/><Options Threshold=\"\" Mode=\"\"/></Search>",
                inst.getRootElement().asXML());
    }

    @Test
    public void schemaWithoutElementGivesNoInstance() throws Exception {
        // With no element declared, convert(Document) returns null. The path-based convert()
        // instead returns a document whose root is null.
        Document d = DocumentHelper.parseText("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>");
        assertNull(new SchemaToInstance().convert(d));
        File xsd = tmp.newFile("types.xsd");
        Files.writeString(xsd.toPath(), d.asXML());
        assertNull(new SchemaToInstance(xsd.getPath()).convert().getRootElement());
    }

    @Test
    public void writeAndReadBack() throws Exception {
        File out = new File(tmp.getRoot(), "out.xml");
        // Given a Document and a file, convert() writes the document; given only a file, convert()
        // reads it, and getObject returns the parsed document.
        new Converter(DocumentHelper.parseText("<a><b x=\"1\"> t </b></a>"), out).convert();
        Converter in = new Converter(out);
        in.convert();
        assertEquals("1", in.getObject().getRootElement().element("b").attributeValue("x"));
    }

    @Test
    public void otherSuffixesAreRefused() throws Exception {
        // The content is well-formed XML, yet Converter refuses the .cfg suffix with the message
        // File in wrong format. SpecialExtConverter, given that suffix, parses the same file.
        File cfg = tmp.newFile("a.cfg");
        Files.writeString(cfg.toPath(), "<a/>");
        try {
            new Converter(cfg).convert();
            fail();
        } catch (Exception expected) {
            assertEquals("File in wrong format", expected.getMessage());
        }
        SpecialExtConverter special = new SpecialExtConverter(cfg, ".cfg");
        special.convert();
        assertEquals("a", special.getObject().getRootElement().getName());
    }
}
