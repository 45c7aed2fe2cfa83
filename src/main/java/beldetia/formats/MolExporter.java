package beldetia.formats;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Exports single <tt>Molecule</tt> instances into a multiple
 * (or single) record stream in the given file format.
 * <p>
 * The format name is the part of the format specification before the first
 * <code>':'</code>. The <code>"beldetia.struc.Molecule"</code> specifier
 * writes Java-serialized <code>Molecule</code> objects; every other format
 * is handled by the corresponding Marvin export module.
 *
 * @see beldetia.formats.MolImporter
 */

public class MolExporter
{
    private OutputStream outputStream;
    private OutputStreamWriter printWriter;
    private MolExportModule exportModule;
    private ObjectOutputStream objectOutputStream;
    private String format;
    private long writeCount;
    private boolean useSystemLineSeparator;

    /**
     * Get the system's default text line separator.
     */
    private static String NL =
        System.getProperty("line.separator");

    /**
     * Creates an exporter dedicated to export a desired format.
     *
     * @param out the stream to export into
     * @param fmtWithOpts the target format specification
     *
     * @throws MolFormatException
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts)
                           throws MolFormatException, IOException,
                                  IllegalArgumentException
    {
        // Each constructor delegates to init; the defaults are no system line separator, no extra
        // fields and the module's or platform encoding.
        init(out, fmtWithOpts, false, null, null);
    }

    /**
     * Creates an exporter dedicated to export a desired format like
     * {@link #MolExporter(OutputStream, String)}.
     *
     * @param out the stream to export into
     * @param fmtWithOpts the target format specification
     * @param text if true then the system's line separator is used
     * @param incFields fields appended to the options of SMILES/SMARTS formats
     *
     * @throws MolFormatException
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts,
                       boolean text, String[] incFields)
                           throws MolFormatException, IOException,
                                  IllegalArgumentException
    {
        init(out, fmtWithOpts, text, incFields, null);
    }

    /**
     * Creates an exporter dedicated to export a desired format.
     *
     * @param out the stream to export into
     * @param fmtWithOpts the target format specification
     *
     * @param enc the encoding for output
     *
     * @throws MolFormatException
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts, String enc)
                           throws MolFormatException, IOException,
                                  IllegalArgumentException
    {
        init(out, fmtWithOpts, false, null, enc);
    }

    /**
     * Creates an exporter dedicated to export a desired format like
     * {@link #MolExporter(OutputStream, String)}.
     *
     * @param out the stream to export into
     * @param fmtWithOpts the target format specification
     * @param text if true then the system's line separator is used
     * @param incFields fields appended to the options of SMILES/SMARTS formats
     *
     * @param enc the encoding for output
     *
     * @throws MolFormatException
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts,
                       boolean text, String[] incFields, String enc)
                           throws MolFormatException, IOException,
                                  IllegalArgumentException
    {
        init(out, fmtWithOpts, text, incFields, enc);
    }

    /**
     * Opens either a Java object stream or a Marvin export module, and writes the module's header
     * at once.
     */
    private void init(OutputStream out, String fmtopts,
                      boolean useSysEOL, String[] incFields, String enc)
                           throws MolFormatException, IOException,
                                  IllegalArgumentException
    {
        this.outputStream = out;
        this.useSystemLineSeparator = useSysEOL;

        // the format name precedes the first ':' of the specification
        int i = fmtopts.indexOf(':');
        this.format = fmtopts.substring(0, (i >= 0) ? i : fmtopts.length());

        if (this.format.equals("beldetia.struc.Molecule")) {
                // Java serialization of Molecule objects
            this.objectOutputStream = new ObjectOutputStream(out);
            this.exportModule = null;
        } else if ((this.exportModule =
                    MolExportModule.loadMarvinModule(this.format)) == null)
        {
            throw new MolFormatException(
                "Cannot export in \"" + this.format + "\" format.");
        }

        if (this.exportModule != null) {
            String encoding = null;
            // The module may rewrite the options to carry the encoding, and its own encoding
            // overrides enc.
            fmtopts = this.exportModule.setEncoding(fmtopts, enc);
            if ((encoding = this.exportModule.getEncoding()) != null)
                // use the encoding chosen by the export module
                enc = encoding;

            if (
                incFields != null &&
                (
                    fmtopts.startsWith("smiles") ||
                    fmtopts.startsWith("smarts") ||
                    fmtopts.startsWith("cxsmiles") ||
                    fmtopts.startsWith("cxsmarts")
                )
            ) {
                StringBuffer sbuf = new StringBuffer();
                // Uses "," when options already exist and ":" otherwise, so "smiles" becomes
                // "smiles:T:f1" and "smiles:u" becomes "smiles:u,T:f1".
                sbuf.append(fmtopts.indexOf(':') >= 0 ? ",T" : ":T");
                for (i = 0; i < incFields.length; ++i) {
                    sbuf.append(":");
                    sbuf.append(incFields[i]);
                }
                fmtopts = fmtopts + sbuf.toString();
            }

            // Without an encoding the writer uses the platform default charset.
            if (enc == null)
                this.printWriter = new OutputStreamWriter(out);
            else
                this.printWriter = new OutputStreamWriter(out, enc);

            Object o = this.exportModule.open(fmtopts);
            // The header from open is written before any molecule.
            this.writeObject(o);
        }

        this.writeCount = 0L;
    }

    /**
     * Gets the format of the mol file the exporter object is using.
     *
     * @return the file format.
     */
    public String getFormat() {return this.format;}



    /**
     * Tells whether the underlying export module is cleanable.
     * If there is no export module then this method returns true.
     *
     * @see beldetia.marvin.util.MolExportModule#isCleanable()
     */
    public boolean isCleanable() {
        return (this.exportModule != null) ?
                    this.exportModule.isCleanable() : true;
    }

    /**
     * Writes the <code>Molecule</code>instance (or it's derivatives e.g.
     * <code>Reaction</code>) into the exporter's stream.
     *
     * @param m the molecule to be saved
     *
     * @throws IOException
     */
    public void write(Molecule m)
                    throws IOException
    {
        // Only module output is counted; serialized molecules do not change writeCount.
        if (this.exportModule != null) {
            Object o = this.exportModule.convert(m);
            this.writeObject(o);
            ++this.writeCount;
        } else if (this.objectOutputStream != null) {
            // A clone is written so later changes to m do not affect the stream.
            this.objectOutputStream.writeObject(m.clone());
        } else
            throw new IOException("MolExporter cannot write into closed file");
    }

    /**
     * Closes the resources of the exporter.
     *
     * @throws IOException
     */
    public void close()
                    throws IOException
    {
        // The module's trailer is written before it is dropped; once both fields are null, further
        // writes throw and close does nothing.
        if (this.exportModule != null) {
            Object o = this.exportModule.close();
            this.writeObject(o);
            this.exportModule = null;
        } else if (this.objectOutputStream != null) {
            this.objectOutputStream.close();
            this.objectOutputStream = null;
        }
    }

    /**
     * Finalizer. Automatically invokes <code>close()</code> if the exporter
     * was left open.
     *
     * @throws IOException
     */
    protected void finalize()
                    throws IOException
    {
        // Closes only if still open, so a closed exporter is not closed again.
        if ((this.exportModule != null) || (this.objectOutputStream != null))
            this.close();
    }

    private void writeObject(Object o)
                throws IOException
    {
        if (o == null)
            return;

        if (o instanceof String) {
            String s = (String)o;

            if (this.useSystemLineSeparator) {
                // replace each '\n' with the system's line separator
                int index = 0;
                // Each '\n' is written as NL; a string ending in '\n' gets NL last, and an empty
                // string writes nothing.
                do {
                    int eolindex = s.indexOf('\n', index);
                    if (eolindex >= 0) {
                        printWriter.write(s, index, eolindex - index);
                        printWriter.write(NL, 0, NL.length());
                    } else {
                        printWriter.write(s, index, s.length() - index);
                        eolindex = s.length();
                    }

                    index = eolindex + 1;
                } while (index < s.length());

                printWriter.flush();
            } else {
                printWriter.write(s, 0, s.length());
                // Without conversion every record is made to end in '\n'.
                if (!s.endsWith("\n"))
                    printWriter.write('\n');
                printWriter.flush();
            }
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[])o;
            this.outputStream.write(bytes);
            this.outputStream.flush();
        }
    }
}
