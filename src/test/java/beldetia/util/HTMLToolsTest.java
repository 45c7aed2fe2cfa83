/*
 * Checks escaping for JavaScript strings and colour parsing from hex or a name into lower-case
 * "#rrggbb", with null for malformed hex. It also checks that HTMLUtil turns MIME Base64 of gzip
 * data back into text.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class HTMLToolsTest {

    @Test
    public void escapesForJavaScriptAndConvertsColors() {
        // Backslashes and both kinds of quote gain a backslash, and both "\r\n" and a lone "\r"
        // become backslash-n.
        assertEquals("a\\\\b\\n\\\"c\\'\\n", HTMLTools.convertForJavaScript("a\\b\r\n\"c'\r"));
        // Surrounding spaces are trimmed and the hex digits come out in lower case.
        assertEquals("#ff8000", HTMLTools.getHTMLColorString(HTMLTools.getColor(" #FF8000 ")));
        assertEquals("#0000ff", HTMLTools.getHTMLColorString(HTMLTools.getColor("Blue")));
        assertNull(HTMLTools.getColor("#12345"));
    }

    @Test
    public void unpacksBase64GzipText() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("CCO\nc1ccccc1".getBytes("US-ASCII"));
        }
        String packed = Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
        assertEquals("CCO\nc1ccccc1", HTMLUtil.convertBase64Gzip2Text(packed));
        // Text that is not Base64 gzip comes back unchanged instead of causing an exception.
        assertEquals("not packed", HTMLUtil.convertBase64Gzip2Text("not packed"));
    }
}
