package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Exports molecules in GZIP compressed format.
 *
 * Calls an export module comprising the original export format.
 *
 *
 * The format parameter of opts is: "GZip:level:format" where
 * <ul>
 * <li><code>level</code> is an optional single digit read as compression level.
 * <li><code>format</code> is the format of the content to be compressed.
 * </ul>
 *
 * Examples: <ul>
 * <li> <code>GZip:Mol</code> compressed equivalent of <code>Mol</code>
 * <li> <code>GZip:2:Mol</code> level 2 and <code>Mol</code> format
 * </ul>
 */

public class GzipExport extends MolExportModule
{
    // ************************************************************************
    // *** Members
    // ************************************************************************

    private MolExportModule exporter2;
    /**
     * Collects compressed bytes between calls; it is reset after each hand-off so output is never
     * repeated.
     */
    private ByteArrayOutputStream byteArrayOutputStream;
    private GZIPOutputStream gzipOutputStream;

    // ************************************************************************
    // *** Methods
    // ************************************************************************

    /**
     * Opens the filter
     *
     * @param fmtopts Format and options specification string.
     * @param props Additional properties for molecules.
     * @return Always <code>null</code>; the header of the inner format is written into the compressed stream.
     * @exception IllegalArgumentException The parameters of the format are incorrect.
     */

    public Object open(String fmtopts,MPropertyContainer props) throws IllegalArgumentException
    {
        int i = (fmtopts != null ? fmtopts.indexOf(':') : -1);

        String fmtopts2 = (i >= 0 ? fmtopts.substring(i+1) : "");
        String fmt2 = "Mol";
        // 57 is not a valid deflate level, and it is never passed to GZIPOutputStream, which keeps
        // its default level.
        int compressionLevel = 57;

        if (fmtopts2 != null)
        {
            if (fmtopts2.length() > 0)
            {
                char c = fmtopts2.charAt(0);
                if (c >= '0' && c <= '9')
                {
                    // Only a single leading digit is taken; "GZip:12:Mol" reads level 1 and leaves
                    // "2:Mol".
                    compressionLevel= c-'0';
                    fmtopts2 = fmtopts2.substring(1);
                    if (fmtopts2.startsWith(":"))
                        fmtopts2 = fmtopts2.substring(1);
                }
            }
            i = fmtopts2.indexOf(':');
            // The inner format name ends at the next colon; the whole remainder still goes to the
            // inner exporter as its options.
            fmt2 = (i >= 0 ? fmtopts2.substring(0,i) : fmtopts2);
        }

        byteArrayOutputStream = new ByteArrayOutputStream();

        try
        {
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            // Failing to create the stream ends the whole JVM, not just this export.
            System.exit(1);
        }

        exporter2 = loadMarvinModule(fmt2);

        if (exporter2 != null)
        {
            // A null inner exporter leaves convert returning null for every molecule, and close
            // then only finishes the compressed stream.
            Object o = exporter2.open(fmtopts2,props);

            if (o != null)
            {
                byte[] data;

                if (o instanceof String)
                {
                    // Uses the platform default charset, so the compressed text depends on the
                    // JVM's encoding.
                    data = ((String) o).getBytes();
                }
                else
                {
                    data = (byte[]) o;
                }

                try
                {
                    gzipOutputStream.write(data);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();

                    System.exit(1);
                }
            }
        }

        // The inner header stays buffered inside the deflater and comes out with later convert or
        // close output.
        return null;
    }

    /**
     * Exports the given molecule
     *
     * @param mol  The molecule.
     * @return The compressed bytes produced so far, or <code>null</code>.
     */

    public Object convert(Molecule mol) throws MolExportException
    {
        if (exporter2 == null)
            return null;

        Object o = exporter2.convert(mol);

        byte[] data;

        if (o instanceof String)
        {
            data = ((String) o).getBytes();
        }
        else
        {
            data = (byte[]) o;
        }

        try
        {
            // The deflater buffers internally, so the bytes returned can be empty even after a
            // successful write.
            gzipOutputStream.write(data);
        }
        catch (Exception ex)
        {
            // On write failure the molecule is dropped silently; bytes already buffered stay for
            // the next call.
            return null;
        }

        data = byteArrayOutputStream.toByteArray();

        // Reset after copying so each caller receives only new output.
        byteArrayOutputStream.reset();

        return data;
    }

    /**
     * Closes the filter.
     * Returns additional content of molecule.
     * Should not be used later because there is no <code>open()</code> call.
     *
     * @return The remaining compressed bytes, or <code>null</code>.
     */

    public Object close() throws MolExportException
    {
        // Without an inner exporter there is no inner content to add before the trailer.
        Object o = (exporter2 != null ? exporter2.close() : null);

        try
        {
            if (o != null)
            {
                byte[] data;

                if (o instanceof String)
                {
                    data = ((String) o).getBytes();
                }
                else
                {
                    data = (byte[]) o;
                }

                gzipOutputStream.write(data);
            }

            // Closing writes the GZIP trailer; without it the stream is truncated.
            gzipOutputStream.close();
        }
        catch (IOException ex)
        {
            throw new MolExportException(ex.getMessage());
        }

        byte[] data = null;

        // Returns null instead of an empty array when nothing is left to flush.
        if (byteArrayOutputStream.size() != 0)
        {
            data = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.reset();
        }

        return data;
    }
}
