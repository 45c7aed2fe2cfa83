/*
 * Feeds HttpStreamToFile a multipart/form-data body from a byte array, with its content type and
 * length, and calls readAndSaveRequest. Form fields become parameters. Each uploaded file is
 * written under its own name into the given directory, or kept in memory when the directory is
 * null. Bodies without a usable boundary, or with a part that is not form-data, throw IOException.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpStreamToFileTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so saved files
     * never meet across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parts are split by "--XyZ" lines and the body ends at "--XyZ--". The file's content is the
     * two lines between its blank line and the next boundary, and its filename carries a Windows
     * path.
     */
    private static final String BODY = "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"title\"\r\n\r\nring\r\n"
            + "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"mol\"; filename=\"C:\\mols\\ring.smi\"\r\n"
            + "Content-Type: text/plain\r\n\r\nc1ccccc1\r\nC1CC1\r\n"
            + "--XyZ--\r\n";

    private static HttpStreamToFile upload(String type, String body, String dir) {
        byte[] b = body.getBytes();
        // The length passed is the byte count of the same body the stream holds.
        return new HttpStreamToFile(type, b.length, new ByteArrayInputStream(b), dir);
    }

    @Test
    public void savesTheFilesAndParametersOfAMultipartBody() throws Exception {
        File dir = tmp.getRoot();
        HttpStreamToFile h = upload("multipart/form-data; boundary=XyZ", BODY, dir.getPath());
        h.readAndSaveRequest();
        assertEquals("ring", h.getParameter("title"));
        // The path is dropped, leaving "ring.smi", the name the file is saved under.
        assertEquals("ring.smi", h.getOldFileName("mol"));
        assertEquals("text/plain", h.getContentType("mol"));
        // The CRLF between the two lines stays in the file; the CRLF before the boundary does not.
        assertEquals("c1ccccc1\r\nC1CC1", new String(Files.readAllBytes(new File(dir, "ring.smi").toPath())));
    }

    @Test
    public void savesEachFileUnderItsOwnName() throws Exception {
        File dir = tmp.getRoot();
        // A second file part is put before the closing boundary, so two files must be saved.
        String body = BODY.replace("--XyZ--\r\n", "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"mol2\"; filename=\"chain.smi\"\r\n\r\nCCCC\r\n"
                + "--XyZ--\r\n");
        upload("multipart/form-data; boundary=XyZ", body, dir.getPath()).readAndSaveRequest();
        assertEquals("c1ccccc1\r\nC1CC1", new String(Files.readAllBytes(new File(dir, "ring.smi").toPath())));
        assertEquals("CCCC", new String(Files.readAllBytes(new File(dir, "chain.smi").toPath())));
    }

    @Test
    public void keepsTheFileInMemoryWithoutADirectory() throws Exception {
        HttpStreamToFile h = upload("multipart/form-data; boundary=XyZ", BODY, null);
        h.readAndSaveRequest();
        // With a null directory the upload is read back through getFileContent.
        assertEquals("c1ccccc1\r\nC1CC1", h.getFileContent());
    }

    @Test
    public void rejectsBodiesThatAreNotMultipartForms() {
        // The failing cases are a non-multipart type, a missing boundary, a boundary that never
        // occurs in the body, and a part whose disposition is attachment.
        String[][] cases = {
            {"text/plain", BODY},
            {"multipart/form-data", BODY},
            {"multipart/form-data; boundary=Other", BODY},
            {"multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: attachment; name=\"a\"\r\n\r\nx\r\n--XyZ--\r\n"},
        };
        for (String[] c : cases) {
            try {
                upload(c[0], c[1], null).readAndSaveRequest();
                fail(c[0] + " " + c[1]);
            } catch (IOException expected) {
            }
        }
    }
}
