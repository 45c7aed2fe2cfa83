/*
 * Reads molecules or whole documents one record at a time from a local file, an http or ftp URL, a
 * byte array, a string or any input stream. At setup the format name is mapped to an import
 * module, which is loaded by reflection and set up lazily on the first read. If the stream reports
 * the serialized Molecule class as its format, objects are decoded through a filtered
 * ObjectInputStream instead. Every successful read or skip goes through incNextRecordIndex, which
 * advances the record counter and, on seekable inputs, stores where each record starts so
 * seekRecord can jump back later. Each read method checks objectInputStream first and uses the
 * text stream only when it is null.
 */
package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.modules.MrvImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Molecule import facilities.
 */
public class MolImporter extends MDocSource {
    /**Molecule movie flag.*/
    public static final int F_MOLMOVIE = 0x1;

    /**
     * The format-detecting text stream; it is set to null in serialized mode, so the text paths
     * depend on objectInputStream having been checked first.
     */
    private MolInputStream molInputStream = null;
    /**
     * Created by reflection from the format name in init; it is null in serialized mode and is
     * only set up on the first read.
     */
    private MolImportIface molImportModule = null;
    /**
     * Options handed to the module when it is set up; for smarts and cxsmarts they already carry
     * an "s" prefix.
     */
    private String molImportModuleOptions = null;
    /**
     * Becomes true once initMolImport has consumed the header; setFileName clears it so that a
     * newly opened file has its header read.
     */
    private boolean molImportModuleInitialized = false;

    //MIS position of the first molecule
    private long molInputStreamOffset0;
    //MIS line count at the first molecule
    private int molInputStreamLineCount0;
    /**
     * Makes initSeekSupportIfNeeded build the position arrays only once per opened source.
     */
    private boolean seekSupportInitialized = false;

    /**
     * Non-null only when the detected format is the serialized Molecule class; when set, it takes
     * precedence in every read, skip and close method.
     */
    private ObjectInputStream objectInputStream = null;

    /**
     * The classes that a serialized molecule holds: the structure model and the value types of
     * its properties. Any other class in the stream is refused before it is built.
     */
    private static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
            "beldetia.**;java.lang.*;java.util.*;java.math.*;!*");

    /**
     * Set only by the filename init for local paths; URL sources and the File constructor leave it
     * null.
     */
    private File moleculeFile = null; //the file if was opened with the filename
    /**
     * Format name with anything from the first ':' removed; it is assigned only on the text path.
     */
    private String inputFormat = null; //the format of the input data
    /**
     * Options as stored after setEncoding has removed the encoding part.
     */
    private String importOptions = null;
    /**
     * Flags returned by preprocessFormatAndOptions; isMultiSet tests the lowest bit.
     */
    private int importMetaOptions = 0; //MultiSet,SimpleFilter etc.
    /**
     * When the F_MOLMOVIE bit is set, readDoc gathers every remaining molecule into one document.
     */
    private int optionFlags = 0;
    /**
     * Only consulted when the module is first set up, so it has to be set before the first read to
     * affect smiles and cxsmiles input.
     */
    private boolean queryMode = false;
    /**
     * When true, the read methods start line grabbing before each record so its raw text can be
     * returned later.
     */
    private boolean grabbingEnabled = false;
    /**
     * Text that endGrabLines returned after the most recent text-mode read.
     */
    private String grabbedMoleculeString = null;
    /**
     * Lines grabbed while the module read the header; getGrabbedMoleculeString puts them in front
     * of each grabbed record.
     */
    private String molFileHeader = null; //for MDLMOL, MDLRXN headers
    /**
     * An encoding passed to the constructor wins; otherwise setEncoding takes the one given in the
     * options.
     */
    private String encoding = null;

    //number of records known...
    private int recordCountMax; //...maximum
    /**
     * Raised only by real reads, not by skips; estimateNumRecords falls back on it when the stream
     * length is unknown.
     */
    private int recordCountReadMax; //...already avaiable, nextrecord index <= #
    /**
     * Zero-based index of the record the next read returns, which equals the number of records
     * consumed since opening or since the last seek.
     */
    private int nextRecordIndex; //index of the next record
    /**
     * Stream offset after the furthest record seen; together with recordCountMax it gives the
     * bytes-per-record ratio in estimateNumRecords.
     */
    private long filePositionMax;
    /**
     * Set whenever a read or skip finds no further record or fails; once it is true,
     * estimateNumRecords returns the exact count.
     */
    private boolean endReached;

    /**
     * Scratch document and molecule reused by skipRecord when the module cannot skip by itself, so
     * skipping does not allocate on each call.
     */
    private MDocument documentBuf = null;
    private Molecule moleculeBuf = null;

    /**
     * positions[k] and lineCounts[k] give the offset and line count where record k starts, with
     * entry 0 just past the header; both are null when the input cannot be seeked or the module
     * reads through a stream of its own.
     */
    private long[] positions = null; //file positions (only for seekable streams)
    private int[] lineCounts = null; //line counts before a molecule

    /**
     * Path or URL with any embedded options removed, set only by the filename init.
     */
    private String fileName = null; //if instantiated with a filename


    /**
     * Both streams stay null here, so setFileName has to run before any read.
     */
    public MolImporter() {
    }

    /**
     * With no options the format stays unset, and MolInputStream then decides it.
     */
    public MolImporter(InputStream is) throws IOException, MolFormatException {
        init(is, null, null, null);
    }

    public MolImporter(InputStream is, String options) throws IOException,
                                                              MolFormatException {
        this(is, options, null);
    }

    public MolImporter(InputStream is, String options, String encoding) throws IOException,
                                                                               MolFormatException {
        init(is, options, null, encoding);
    }

    /**
     * Opens a seekable stream and passes the file name on for format detection; moleculeFile is
     * not set by this route.
     */
    public MolImporter(File file, String options) throws IOException,
                                                         MolFormatException {
        init(new SeekableInputStream(file), options, file.getName(), null);
    }

    public MolImporter(String filename) throws IOException, MolFormatException {
        this(filename, null, null);
    }

    /**
     * Options are cleared first, so the filename init uses only options embedded in the filename,
     * if there are any.
     */
    public MolImporter(String filename, Object parentcomponent, String message) throws IOException,
                                                                                      MolFormatException {
        setOptions(null);
        init(filename, parentcomponent, message, null);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Closes and drops both streams before reopening, so the serialized branch of init cannot
     * leave a stale stream in use; the two flags are reset after init because init does not touch
     * them.
     */
    public void setFileName(String fname) throws IOException, MolFormatException {
        if (molInputStream != null || objectInputStream != null) {
            close();
            this.molInputStream = null;
            objectInputStream = null;
        }
        this.init(fname, null, null, null);
        molImportModuleInitialized = false;
        seekSupportInitialized = false;
    }

    public File getFile() {
        return moleculeFile;
    }

    public String getOptions() {
        return importOptions;
    }

    /**
     * Sets the import options.
     */
    public void setOptions(String options) {
        this.importOptions = options;
    }

    public boolean isGrabbingEnabled() {
        return this.grabbingEnabled;
    }

    public void setGrabbingEnabled(boolean b) {
        this.grabbingEnabled = b;
    }

    public String getGrabbedMoleculeString() {
        // Puts the header captured at module setup in front of the text of the last grabbed
        // record.
        return molFileHeader + grabbedMoleculeString;
    }

    public int getOptionFlags() {
        return optionFlags;
    }

    public void setOptionFlags(int flags) {
        optionFlags = flags;
    }

    public boolean isMultiSet() {
        return (importMetaOptions & 1) != 0; //MultiSet bit of the meta options
    }

    private InputStream createProgressMonitorInputStream(String fname,
                                                         Object parentcomponent,
                                                         String message,
                                                         InputStream is) {
        // Replaces the first "%p" in the message with the file name, so "Reading %p" with "a.mol"
        // becomes "Reading a.mol".
        int i = message.indexOf("%p");

        if (i >= 0) {
            message = message.substring(0, i).concat(fname).concat(message.
                    substring(i + 2));
        }
        // SeekableInputStream sources are returned without the progress wrapper.
        if (!(is instanceof SeekableInputStream)) {
            try {
                // The Swing and AWT classes are looked up by name; any exception during lookup or
                // construction is swallowed and the plain stream is returned.
                Class cl = Class.forName("javax.swing.ProgressMonitorInputStream");
                Class cparentcomponent = Class.forName("java.awt.Component");
                // Looks up the (Component, Object, InputStream) constructor; the Object and
                // InputStream class objects are cached in static fields once they have been
                // loaded.
                Constructor cons = cl.getConstructor(
                                           new Class[] {cparentcomponent, 
                                                        (objectClass == null ? (objectClass = classForName("java.lang.Object"))
                                                         : objectClass),
                                                        (inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream"))
                                                         : inputStreamClass)});

                return (InputStream)cons.newInstance(
                        new Object[] {parentcomponent, message, is});
            } catch (Exception e) { //ignore
            }
        }
        return is;
    }

    private void init(String filename, Object parentcomponent, String message,
                      String encoding) throws IOException, MolFormatException {
        InputStream is;
        // s[0] holds the path or URL, and s[1] holds any options embedded in the name, or null.
        String[] s = MFileFormatUtil.splitFileAndOptions(filename);
        // Remote sources are wrapped in a MonitorableInputStream sized by the reported content
        // length; they are never seekable, and moleculeFile is left unset.
        if (s[0].startsWith("http:/") || s[0].startsWith("ftp:/")) {
            URL url = new URL(s[0]);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            is = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File file = new File(s[0]);
            is = new beldetia.marvin.io.SeekableInputStream(file);
            moleculeFile = file;
        }
        fileName = s[0];
        // The progress wrapper is added only when a message is given.
        if (message != null) {
            is = createProgressMonitorInputStream(s[0],
                                                  parentcomponent, message, is);
        }
        // Options embedded in the filename take precedence over the stored options.
        if (s[1] == null) {
            s[1] = getOptions();
        }
        // The full original filename, options included, goes on to format detection.
        init(is, s[1], filename, encoding);
    }

    private void init(InputStream is, String options, String filename,
                      String encoding) throws IOException, MolFormatException {

        // Counters are reset so that a reopened source starts again at record 0 with no known
        // positions.
        molInputStreamOffset0 = 0;
        molInputStreamLineCount0 = 0;
        recordCountMax = recordCountReadMax = 0;
        nextRecordIndex = 0; 
        filePositionMax = 0;
        endReached = false;
        this.encoding = encoding;
        // setEncoding returns the options with the encoding part removed, and records the encoding
        // unless one was already given.
        options = setEncoding(options);
        this.importOptions = options;
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(options);

        importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);

        String fmt = fmtopts[0];

        // With no format in the options, the filename is used to choose one.
        if (fmt == null) {
            fmt = MFileFormatUtil.getUnguessableFormat(filename);
        }

        // An existing MolInputStream is reused as it is; importMol(byte[]) passes one in.
        if (is instanceof beldetia.formats.MolInputStream) {
            molInputStream = (MolInputStream) is;
        } else {
            molInputStream = new MolInputStream(is, fmt, this.encoding, filename);
        }
        
        // The format the stream reports overrides the requested one from here on.
        fmt = molInputStream.getFormat();
        // Serialized mode: the class filter is installed before any readObject call, and the
        // text-side references are nulled; bytes still flow through the MolInputStream, which the
        // ObjectInputStream wraps.
        if (fmt.equals("beldetia.struc.Molecule")) {
            objectInputStream = new ObjectInputStream(molInputStream);
            objectInputStream.setObjectInputFilter(SERIAL_FILTER);
            molInputStream = null;
            molImportModule = null;
        } else {
            int i;
            String clname = null;

            // Anything after a colon is dropped, so "sdf:x" is handled as "sdf".
            if ((i = fmt.indexOf(':')) >= 0) {
                fmt = fmt.substring(0, i);
            }
            // All MDL-family format names are served by a single module.
            if (fmt.equals("mol") || fmt.equals("csmol") || fmt.equals("sdf") ||
                fmt.equals("cssdf") ||
                fmt.equals("rgf") || fmt.equals("csrgf") || fmt.equals("rxn") ||
                fmt.equals("csrxn") || 
                    fmt.equals("rdf") || fmt.equals("csrdf")) {
                clname = "MolImport";
            } else if (fmt.equals("smarts")) {
                clname = "SmilesImport";
                // SMARTS is read by the SMILES module with an "s" option prefix; options "x"
                // become "sx", and no options become "s".
                fmtopts[1] = fmtopts[1] == null ? "s" : ("s" + fmtopts[1]);
            } else if (fmt.equals("cxsmarts")) {
                clname = "CxsmilesImport";
                fmtopts[1] = fmtopts[1] == null ? "s" : ("s" + fmtopts[1]);
            } else {
                // For other formats the first letter is upper-cased and "Import" appended, so
                // "smiles" becomes SmilesImport and "mrv" becomes MrvImport.
                clname = "" + String.valueOf(fmt.charAt(0)).toUpperCase() +
                         fmt.substring(1) + "Import";
            }
                
            this.inputFormat = fmt;

            clname = "beldetia.marvin.modules." + clname;
            try {
                Class cl = Class.forName(clname);

                // The module needs a public no-argument constructor; a missing class is reported
                // as an unsupported format, and any other failure as an internal error.
                molImportModule = (MolImportIface) cl.newInstance();
            } catch (ClassNotFoundException e) {
                throw new MolFormatException("Cannot import " + fmt +
                                             " format", e);
            } catch (Exception e) {
                throw new MolFormatException(
                        "Internal error: cannot create new instance for the " +
                        fmt + " importer module", e);
            }
            // Kept for the lazy setup in initMolImportIfNeeded.
            molImportModuleOptions = fmtopts[1];
        }
    }

    /**
     * Returns the options without the encoding part; e[0] is the encoding found, and testEncoding
     * checks it only when it is about to be adopted. Null options return null and leave the
     * encoding unchanged.
     */
    private String setEncoding(String options) {
        if (options == null) {
            return null;
        }
        String[] e = MFileFormatUtil.getEncodingFromOptions(options);
        
        if (encoding == null) {
            MFileFormatUtil.testEncoding(e[0]);
            encoding = e[0];
        }
        return e[1];
    }

    /**
     * Runs once per source; it must come before any module read so the header is consumed and
     * record 0 starts at molInputStreamOffset0.
     */
    private void initMolImportIfNeeded() throws IOException {
        if (!molImportModuleInitialized) {
            String options = molImportModuleOptions;
            String fmt = this.inputFormat;

            // In query mode, smiles and cxsmiles get an "s" option prefix unless they already
            // start with "s".
            if (getQueryMode() && (fmt.equals("smiles") || fmt.equals("cxsmiles"))) {
                if (options == null) {
                    options = "s";
                } else {
                    if (!options.startsWith("s")) {
                        options = "s" + options;
                    }
                }
            }
            // The grab around initMolImport captures the header text for molFileHeader.
            molInputStream.startGrabLines();
            molImportModule.initMolImport(molInputStream, options);
            molFileHeader = molInputStream.endGrabLines();
            molImportModuleInitialized = true;
            // Offset and line count taken just after the header, where the first record begins.
            molInputStreamOffset0 = molInputStream.getFilePointer();
            molInputStreamLineCount0 = molInputStream.getLineCount();
        }
    }

    /**
     * Forces module setup first, so the stored start of record 0 is after the header.
     */
    private void initSeekSupportIfNeeded() throws IOException {
        if (seekSupportInitialized) {
            return;
        }
        initMolImportIfNeeded();

        boolean nested = false;

        if (molImportModule != null &&
            (molImportModule instanceof MDocumentImportIface) &&
            molInputStream != null) {
            MDocumentImportIface mdii = (MDocumentImportIface) molImportModule;
            MolInputStream mdiimis = mdii.getMolInputStream();

            // If a document module reads through a stream other than this one, offsets on this
            // stream would not line up with records, so seeking is turned off.
            nested = mdiimis != null && mdiimis != molInputStream;
        }
        // Both arrays start with a single entry for record 0 and are grown in incNextRecordIndex.
        if (molInputStream != null && molInputStream.isSeekable() && !nested) {
            positions = new long[1];
            positions[0] = molInputStreamOffset0;
            lineCounts = new int[1];
            lineCounts[0] = molInputStreamLineCount0;
        } else {
            positions = null;
            lineCounts = null;
        }
        seekSupportInitialized = true;
    }

    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets query mode (SMILES/SMARTS specific).
     */
    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    /**
     * On the text path the counter is advanced inside readMol, so only the serialized path
     * increments here; text-mode results are simplified molecules.
     */
    public Molecule read() throws IOException {
        Molecule m;

        if (objectInputStream != null) {
            m = readMolFromObjectInputStream();
        } else {
            m = read(molInputStream, this);
        }
        if (m != null && objectInputStream != null) {
            incNextRecordIndex(true);
        }
        return m;
    }

    /**
     * Sets the module up first, so a buffer can be obtained before any record is read.
     */
    public Molecule createMol() throws IOException {
        initMolImportIfNeeded();
        return molImportModule.createMol();
    }

    /**
     * Fills a fresh molecule from the module and returns its simplified form, or null when no
     * record is left.
     */
    private static Molecule read(MolInputStream molInputStream,
                                 MolImporter molImporter) throws IOException {
        Molecule m = molImporter.createMol();

        if ((m = molImporter.readMol(m)) != null) {
            return m.getSimplifiedMolecule();
        }
        return null;
    }

    /**
     * Passes no document or buffer, so each call returns a new document.
     */
    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    /**
     * A given doc is cleared and refilled; buf serves as the main molecule only when doc is null.
     * The return value is null at the end of the input.
     */
    public MDocument readDoc(MDocument doc, Molecule buf) throws IOException {
        MolImportIface mod = molImportModule;

        // Serialized mode: an MDocument is returned as it is and a bare MoleculeGraph is wrapped;
        // null or any other object ends the input with an IOException, and EOF returns null.
        if (objectInputStream != null) {
            try {
                Object o = objectInputStream.readObject();
                if (o != null) {
                    incNextRecordIndex(true);
                    if (o instanceof MDocument) {
                        return (MDocument) o;
                    } else if (o instanceof MoleculeGraph) {
                        return new MDocument((MoleculeGraph) o);
                    }
                }
                endReached = true;
                throw new IOException("Serialized object " + o +
                                      " is not a molecule");
            } catch (java.io.EOFException e) {
                endReached = true;
            } catch (ClassNotFoundException e) {
                endReached = true;
                throw new IOException("Serialized object is of unknown class");
            }
            return null;
        }
        initMolImportIfNeeded();
        if (isGrabbingEnabled()) {
            molInputStream.startGrabLines();
        }
        // Document-capable modules fill the document themselves and signal the end of input by
        // returning null.
        if (mod instanceof MDocumentImportIface) {
            MDocument d = ((MDocumentImportIface) mod).readDocument(doc);

            if (d != null) {
                incNextRecordIndex(true);
            } else {
                endReached = true;
            }
            grabbedMoleculeString = molInputStream.endGrabLines();
            return d;
        } else { //not MDocumentImportIface
            // Without a document, one is built around buf, or around a new module molecule when
            // buf is null.
            if (doc == null) {
                if (buf == null) {
                    buf = molImportModule.createMol();
                }
                doc = new MDocument(buf);
            } else {
                doc.clear();
            }

            Molecule mol = (Molecule) doc.getMainMoleculeGraph();

            // MultiSet reading fills the main molecule through MolLoader, and a null result marks
            // the end of input.
            if (isMultiSet()) {
                Molecule m = MolLoader.readMultiSet(mod, mol);

                grabbedMoleculeString = molInputStream.endGrabLines();
                if (m == null) {
                    endReached = true;
                    return null;
                }
                incNextRecordIndex(true);
                return doc;
            }

            boolean r;

            // Movie mode may return a different document holding every frame.
            if ((optionFlags & F_MOLMOVIE) != 0) {
                doc = readMolMovie(doc);
                r = (doc != null);
            } else {
                r = mod.readMol(mol);
            }
            if (r) {
                incNextRecordIndex(true);
            } else {
                endReached = true;
            }
            grabbedMoleculeString = molInputStream.endGrabLines();
            return r ? doc : null;
        }
    }

    /**
     * Reads until the module reports no more records, so the whole rest of the stream is consumed.
     * No frames gives null, one frame gives the original doc, and several give a new document;
     * each frame after the first is a new molecule so list entries stay distinct.
     */
    private MDocument readMolMovie(MDocument doc) throws IOException {
        MolImportIface mod = molImportModule;
        List v = new ArrayList();

        Molecule m = (Molecule) doc.getMainMoleculeGraph();

        while (mod.readMol(m)) {
            v.add(m);
            m = createMol();
        }
        int n = v.size();

        if (n == 0) {
            return null;
        } else if (n == 1) {
            return doc;
        } else {
            Molecule[] mols = new Molecule[v.size()];

            v.toArray(mols);
            return new MDocument(mols);
        }
    }

    /**
     * Returns the filled molecule, or null at the end of input. In serialized mode, or with a
     * document module, the returned molecule can be a different object from mol.
     */
    public Molecule readMol(Molecule mol) throws IOException {
        if (objectInputStream != null) {
            Molecule m = readMolFromObjectInputStream();

            if (m != null) {
                incNextRecordIndex(true);
            }
            return m;
        }
        initMolImportIfNeeded();
        MolImportIface mod = molImportModule;

        if (isGrabbingEnabled()) {
            molInputStream.startGrabLines();
        }
        if (isMultiSet()) {
            Molecule m = MolLoader.readMultiSet(mod, mol);

            if (m != null) {
                incNextRecordIndex(true);
            }
            grabbedMoleculeString = molInputStream.endGrabLines();
            return m;
        }
        if (mod instanceof MDocumentImportIface) {
            // mol's own document is reused after clearing; otherwise a new one is built around it.
            MDocument doc = mol.getDocument();

            if (doc == null) {
                doc = new MDocument(mol);
            } else {
                doc.clear();
            }
            doc = ((MDocumentImportIface) mod).readDocument(doc);
            grabbedMoleculeString = molInputStream.endGrabLines();
            if (doc != null) {
                incNextRecordIndex(true);
                return (Molecule)doc.getMainMoleculeGraph();
            }
            return null;
        }
        boolean r = mod.readMol(mol);

        grabbedMoleculeString = molInputStream.endGrabLines();
        if (r) {
            incNextRecordIndex(true);
            return mol;
        }
        return null;
    }

    /**
     * Unlike readMol, always reports into mol: a serialized molecule is copied into it with
     * clonecopy, and a document module counts as success only if mol stays the main graph.
     */
    public boolean read(Molecule mol) throws IOException {
        if (objectInputStream != null) {
            Molecule m = readMolFromObjectInputStream();
            if (m != null) {
                incNextRecordIndex(true);
                m.clonecopy(mol);
                return true;
            }
            return false;
        }

        initMolImportIfNeeded();
        MolImportIface mod = molImportModule;

        if (isGrabbingEnabled()) {
            molInputStream.startGrabLines();
        }
        if (isMultiSet()) {
            Molecule m = MolLoader.readMultiSet(mod, mol);

            grabbedMoleculeString = molInputStream.endGrabLines();
            if (m != null) {
                incNextRecordIndex(true);
                return true;
            }
            return false;
        }
        if (mod instanceof MDocumentImportIface) {
            // The existing document is passed on without being cleared.
            MDocument d = mol.getDocument();

            if (d == null) {
                d = new MDocument(mol);
            }

            MDocument d2 = ((MDocumentImportIface) mod).readDocument(d);

            grabbedMoleculeString = molInputStream.endGrabLines();
            if (d2 != null) {
                incNextRecordIndex(true);
                return d2.getMainMoleculeGraph() == mol;
            }
            return false;
        }
        boolean r = mod.readMol(mol);

        grabbedMoleculeString = molInputStream.endGrabLines();
        if (r) {
            incNextRecordIndex(true);
        }
        return r;
    }

    /**
     * EOF gives null; a document yields its main graph, and null or any other object is an
     * IOException. The counter and endReached are left for the callers to update.
     */
    private Molecule readMolFromObjectInputStream() throws IOException {
        try {
            Object o = objectInputStream.readObject();
            if (o != null) {
                if (o instanceof MDocument) {
                    return (Molecule) ((MDocument) o).getMainMoleculeGraph();
                }
                if (o instanceof Molecule) {
                    return (Molecule) o;
                }
            }
            throw new IOException("Serialized object " + o +
                                  " is not a molecule");
        } catch (java.io.EOFException e) {
            return null;
        } catch (ClassNotFoundException e) {
            throw new IOException("Serialized object is of unknown class");
        }
    }

    /**
     * An EOFException from the serialized stream is not caught here and reaches the caller.
     */
    public boolean skipRecord() throws IOException {
        if (objectInputStream != null) {
            try {
                objectInputStream.readObject();
                incNextRecordIndex(false);
                return true;
            } catch (ClassNotFoundException e) {
                endReached = true;
                throw JavaLangUtil.newIOException(
                        "Cannot skip serialized molecule", e);
            }
        } else {
            try {
                // A failed module setup is treated as end of input rather than being thrown.
                initMolImportIfNeeded();
            } catch (IOException e) {
                endReached = true;
                return false;
            }
            MolImportIface mi = molImportModule;
            boolean r;

            // Modules without native skipping read the record into the reusable buffers, which
            // keeps position tracking the same as a real read.
            if (mi.isSkippingSupported()) {
                r = mi.skipMol();
            } else {
                if (mi instanceof MDocumentImportIface) {
                    if (documentBuf == null) {
                        documentBuf = new MDocument(mi.createMol());
                    }
                    MDocumentImportIface mdi = (MDocumentImportIface) mi;

                    r = mdi.readDocument(documentBuf) != null;
                } else {
                    if (moleculeBuf == null) {
                        moleculeBuf = mi.createMol();
                    }
                    r = mi.readMol(moleculeBuf);
                }
            }
            if (r) {
                incNextRecordIndex(false);
                return true;
            }
            endReached = true;
            return false;
        }
    }

    /**
     * Like skipRecord, but every failure is turned into false, and endReached is left unchanged.
     */
    public boolean skipToNext() {
        if (objectInputStream != null) {
            try {
                objectInputStream.readObject();
                incNextRecordIndex(false);
                return true;
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            }
            return false;
        }
        try {
            initMolImportIfNeeded();
        } catch (IOException e) {
            return false;
        }
        if (molImportModule.skipToNext()) {
            try {
                incNextRecordIndex(false);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tests whether the molecule stream is <I>rewindable</i>.
     * @return true when records can be read at random access, value
     * of the corresponding stream is seekable.
     */
    public boolean isRewindable() {
        // Builds the seek arrays if needed; true only when they exist.
        try {
            initSeekSupportIfNeeded();
            return this.positions != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves forward/backwards to the k'th record and sets local counter
     * to k. Backward seeking is only done if the stream is rewindable.
     * Use of the progress monitor is optional.
     * (the monitor can possibly stop the operation by setting the abort signal.)
     * @param k the record index, 0 based
     * @param monitor used for monitoring the readjusting of the cursor
     * @throws EOFException if <i>k</i> cannot be reached (ie. beyond the last record)
     * @throws IOException other input-output exception
     */
    public void seekRecord(int k, MProgressMonitor monitor)
            throws EOFException, IOException {
        // Asking for the current index does nothing.
        if (k == nextRecordIndex) {
            return;
        }

        if (k > nextRecordIndex) {
            // seekForward returns the index it reached; anything short of k means the input ended
            // first.
            int k2 = seekForward(k, monitor);

            if (k2!=k) {
                    throw new EOFException("Cannot seek beyond end of file.");
            }
        } else if (objectInputStream != null) {
                throw new IOException("Cannot seek back in object input stream.");
        } else if (isRewindable()) {
            // Every index below nextRecordIndex was stored by incNextRecordIndex, so positions[k]
            // exists. On a stream that cannot be rewound, a backward request leaves the position
            // unchanged.
            initSeekSupportIfNeeded();
            molInputStream.seek(positions[k], lineCounts[k]);
            nextRecordIndex = k;
        }//backward seek not supported
    }

    /**
     * Moves backward to the <i>k</i>th record and sets local counter.
     * This method can be used when the record has already been visited.
     * Positions derived from <i>k</i> must exist.
     */
    protected void seekVisitedRecord(int k) throws IOException {
        // No checks are made here: the caller must ensure the arrays exist and that k is at most
        // recordCountMax.
        molInputStream.seek(positions[k], lineCounts[k]);
        nextRecordIndex = k;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Estimates the number of molecules in the input file.
     * @return estimated number of records in the input.
     * the return value is the exact number of records if #isEndReached()
     * returns true.
     */
    public int estimateNumRecords() {
        // Example: a 10000-byte stream with 5 records ending at offset 2500 gives round(10000 /
        // 2500 * 5) = 20.
        int rcount = getRecordCountMax();

        if (isEndReached()) {
            return rcount;
        }

        //now the end position is not known yet, file length must be calculated
        long len = 0;
        long off = filePositionMax;

        try {
            len = molInputStream.length();
        } catch (IOException e) { //returns invalid result (does not know the length)
            // Without a length, twice the number of records actually read is returned.
            int n = 2 * recordCountReadMax;

            return n;
        }
        if (len == 0 || off == 0 || rcount == 0) { //cannot estimate
            return -1;
        }
        int n = (int) Math.round((double) len / off * rcount);

        // While the end is unknown, the estimate is kept above the known count.
        if (n == rcount) {
            n++;
        }
        return Math.max(n, rcount);
    }

    /**
     * Gets the current position in the molecule stream tracked.
     */
    public long tell() throws IOException {
        return molInputStream.getFilePointer();
    }

    /**
     * With seek support this is the line count at the start of the furthest known record, not at
     * the current position; an IOException gives 0.
     */
    public int getLineCount() {
        try {
            initSeekSupportIfNeeded();
            return lineCounts != null ? lineCounts[recordCountMax]
                   : molInputStream.getLineCount();
        } catch (IOException e) {
            return 0;
        }
    }

    public int getRecordCount() {
        return nextRecordIndex;
    }

    public int getRecordCountMax() {
        return recordCountMax;
    }

    /**
     * Called just after a record has been consumed, so the current offset and line count mark the
     * start of record k.
     */
    private void incNextRecordIndex(boolean read) throws IOException {
        int k = ++nextRecordIndex;

        if (objectInputStream != null) { //knows nothing about positions
            if (k > recordCountMax) {
                recordCountMax = k;
            }
        } else {
            initSeekSupportIfNeeded();
            long off = molInputStream.getFilePointer();

            // Without seek arrays only the furthest offset is kept.
            if (positions == null) {
                recordCountMax = k;
                filePositionMax = off;
            } else {
                //maintain dynamic size arrays
                if (k >= positions.length) {
                    //new size is about (3/2)*(k+1), never less than k+1
                    int n = (3 * (k + 1) + 1) / 2;
                    long[] newpos = new long[n];
                    int[] newlc = new int[n];

                    System.arraycopy(positions, 0, newpos, 0, k);
                    System.arraycopy(lineCounts, 0, newlc, 0, k);
                    positions = newpos;
                    lineCounts = newlc;
                }
                int lc = molInputStream.getLineCount();

                // Revisiting records after a backward seek never lowers the maximum, but it does
                // overwrite their entries with the same offsets.
                if (k >= recordCountMax) {
                    recordCountMax = k;
                    filePositionMax = off;
                }
                positions[k] = off;
                lineCounts[k] = lc;
            }
        }
        // Only real reads raise this count, so skips do not change the length-based fallback.
        if (read && k > recordCountReadMax) {
            recordCountReadMax = k;
        }
    }

    /**
     * Closes whichever stream is active; the ObjectInputStream closes the stream it wraps.
     */
    public void close() throws IOException {
        if (objectInputStream != null) {
            objectInputStream.close();
        } else if (molInputStream != null) {
            molInputStream.close();
        }
    }

    /**
     * Null before any source has been opened.
     */
    public String getFormat() {
        if (objectInputStream != null) {
            return "beldetia.struc.Molecule";
        }
        if (molInputStream != null) {
            return (molInputStream.getFormat());
        }
        return null;
    }

    /**
     * Imports a molecule from a byte array.
     */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        // Passes its own MolInputStream so init reuses it rather than wrapping it again. A
        // MolFormatException passes through unchanged, and any other IOException gets the current
        // line number added.
        if (b == null) {
            return null;
        }

        MolInputStream mis = null;

        try {
            InputStream is = new ByteArrayInputStream(b);
            mis = new MolInputStream(is);

            MolImporter mi = new MolImporter(mis);

            return read(mis, mi);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            int l = mis != null ? mis.getLineCount() : 0;

            throw toMolFormatException(e, l);
        }
    }

    /**
     * Imports the first molecule from a byte array to an existing Molecule.
     * @param b the byte array.
     * @return false if b<code>== null</code> or no molecule was read,
     * true otherwise.
     */
    public static boolean importMol(byte[] b, Molecule mol) throws MolFormatException {
        // Reads into mol with read(Molecule), so mol is filled in place.
        if (b == null) {
            return false;
        }

        MolImporter mi = null;

        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is);
            return mi.read(mol);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            int l = mi != null && mi.molInputStream != null ? 
                        mi.molInputStream.getLineCount() : 0;

            throw toMolFormatException(e, l);
        }
    }

    /**
     * Imports the first document from a byte array.
     */
    public static MDocument importDoc(byte[] b) throws MolFormatException {
        // Returns the first document, or null when the input holds none.
        if (b == null) {
            return null;
        }

        MolImporter mi = null;

        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is);
            return mi.readDoc(null, null);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            int l = mi != null && mi.molInputStream != null ? 
                	mi.molInputStream.getLineCount() : 0;

            throw toMolFormatException(e, l);
        }
    }

    private static MolFormatException toMolFormatException(Exception e, int l) {
        StringBuffer msg = new StringBuffer();

        if (l > 0) {
            msg.append("" + "Line " + l);
            msg.append(": ");
        }
        msg.append(e.getMessage());
        return new MolFormatException(msg.toString(), e);
    }

    /**
     * Imports a molecule from a String.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        // getBytes uses the platform default charset.
        return s == null ? null : importMol(s.getBytes());
    }

    /**
     * Imports the first molecule from a String to an existing Molecule.
     */
    public static boolean importMol(String s, Molecule mol) throws MolFormatException {
        return s != null && importMol(s.getBytes(), mol);
    }

    /**
     * Returns global properties of the imported document
     * @return MPropertyContainer of global entities of the document
     */
    public MPropertyContainer getGlobalProperties()
    {
        // Only the MRV module supplies global properties; with any other module the result is
        // null.
        MPropertyContainer gpc = null;
        if (this.molImportModule instanceof MrvImport) {
            gpc = ((MrvImport)this.molImportModule).getGlobalProperties();
        }
        return gpc;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Filled lazily by createProgressMonitorInputStream when it first looks up the constructor.
     */
    static Class objectClass;
    static Class inputStreamClass;
}
