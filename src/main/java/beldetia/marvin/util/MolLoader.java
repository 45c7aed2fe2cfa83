/*
 * Loads molecules, an abbreviated-groups text or a script on a worker thread and reports back
 * through a callback object. A constructor records the source: a stream, an existing file, a URL
 * or inline text. startThread then runs run(), which opens that source and picks the loader from
 * the identifier and the script flag. It normally ends with a "MolLoaderFinished" callback unless
 * die() has marked the loader dead. Results stay in fields read afterwards through getMols,
 * getAbbrevGroups or getScript, and createImporter finds an importer module by class name from the
 * format string.
 */
package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * class to load a molecule. 
 * It is a separate thread to make it able to stop it immediately if notified. 
 * (at least outside of Java's molecule import method)
 */
public class MolLoader implements Runnable {

    /**
     * Fixed negative identifiers; they lie outside every range below, so a loader with one of them
     * is never treated as a template or abbreviated-groups loader.
     */
    public static final long MOL_ID = -1L;
    public static final long ADD_ID = -2L;

    /**
     * Identifier ranges: TTMPL spans 0x10000 to 0x100ff (TTMPL_NORMAX is 0x100fe and TTMPL_X
     * equals TTMPL_MAX), TMPL spans 0x10100 to 0x101ff, and ABBREVGROUPS is the next value,
     * 0x10200. Of these, only the TMPL range and ABBREVGROUPS are tested in this class.
     */
    public static final int TTMPL_MIN = 0x10000;
    public static final int TTMPL_MAX = TTMPL_MIN | 0xff;
    public static final int TTMPL_NORMAX = TTMPL_MAX - 1;
    public static final int TTMPL_X = TTMPL_MAX;
    public static final int TMPL_MIN = 0x10100;
    public static final int USRTMPL_MIN_INDEX = 0x80;
    public static final int USRTMPL_MAX_INDEX = 0xff;
    public static final int TMPL_MAX = 0x101ff;
    public static final int ABBREVGROUPS = TMPL_MAX + 1;

    private Thread myThread = null;
    private boolean secondRun = false;
    private URL baseURL = null;
    /**
     * run() reads from inputStream when the stream constructor set it; otherwise init leaves
     * exactly one of molfileFile, molfileURL or molfileContents to open, and they are tried in
     * that order.
     */
    private InputStream inputStream = null;
    private File molfileFile = null;
    private URL molfileURL = null;
    private String molfileContents = null;
    private String molfilePath = null;
    private String molfileFormat = null;
    private Molecule[] loadedMolecules = null;
    private String loadedAbbrevGroups = null;
    /**
     * Non-null only for script loaders; being null is what selects the molecule or
     * abbreviated-groups path in run(), and the vector is handed to the scripter module.
     */
    private Vector scriptCode;
    private CallbackIface molPanel;
    private long myIdentifier;
    private String errframe;
    private String importOptions;
    /**
     * Set by die() or by init() for an empty source; once true, run() returns without the finished
     * callback and loadMol stops between records.
     */
    private boolean iamDead = false;
    private boolean isScript;
    private int debug = 0;
    
    /**
     * constructor to load a molfile from an InputStream
     */
    public MolLoader(InputStream in, String fmtopts, 
                     long id, CallbackIface mpan, boolean script) {
        // The stream is read as given; importOptions keeps the whole format-and-options string,
        // while molfileFormat keeps only the format part as the fallback used by loadMol.
        myIdentifier = id;
        molPanel = mpan;
        // The debug level is read once from the callback object; values above 1 make failures
        // print stack traces.
        debug = ((Integer)mpan.callback("getDebug",null)).intValue();
		String[] r = MFileFormatUtil.splitFormatAndOptions(fmtopts);
        molfileFormat = r[0];
		importOptions = fmtopts;
        scriptCode = script ? new Vector() : null;
        inputStream = in;
        // Both constructors increment this and finalize() decrements it, so getNumInstances counts
        // loaders not yet garbage-collected.
        numberOfInstances++;
    }

    /**
     * constructor to load a molfile with a String argument 
     * (may be a path, url, or even a String containing the contents of a molfile
     */
    public MolLoader(URL base, String s, 
                     long id, CallbackIface mpan, String fmtopts, boolean script) throws MalformedURLException {
        myIdentifier = id;
        molPanel = mpan;
        debug = ((Integer)mpan.callback("getDebug",null)).intValue();
        // For an empty string init calls back "MolLoaderFinished" right away, before this
        // constructor returns and before any thread exists.
        init(base, s, fmtopts, script);
        numberOfInstances++;
    }
    
    /**
     * starts its thread
     */
    public synchronized void startThread() {
        // Only the first call starts a thread; later calls do nothing while myThread is set.
        if(myThread == null) {
            Thread t = new Thread(this, "MRV-MolLoader("+myIdentifier+")");
            myThread = t;
            t.start();
        }
    }
    
    /**
     * test whether its thread is alive
     */
    public boolean isAlive() {
        // Copied to a local so a concurrent die(), which nulls myThread, cannot clear it between
        // the null test and isAlive().
        Thread t = myThread;
        return(t != null && t.isAlive());
    }

    /**
     * initialize the loader from a String argument 
     * (may be a path, url, or even a String containing the contents of a molfile
     */
    private void init(URL base, String s, String fmtopts, boolean script) throws MalformedURLException {

        importOptions = fmtopts;
        baseURL = base;
        scriptCode = script ? new Vector() : null;

		// A null or empty source gives a dead loader at once: a non-script loader gets one empty
		// RgMolecule as its result, a script loader gets nothing.
		if(s == null || s.equals("")) {
			iamDead = true;
            if(!script) {
				loadedMolecules = new Molecule[1];
				loadedMolecules[0] = new RgMolecule();
			}
			molPanel.callback("MolLoaderFinished",this);
			return;
		}

        // Without a base URL, a string naming an existing file wins over every other reading, for
        // scripts too; exceptions while checking it are ignored and the string is tried as URL or
        // contents.
        if(base == null) {
            try {
                File f = new File(s);
                if(f.exists()) {
                    molfileFile = f;
					molfilePath = s;
                    return ;
                }
            }catch(Exception ex) {
            }
        }
        if(!script) {
            // URL or file-name strings are resolved against the base URL when one is given.
            if(MFileFormatUtil.isURLOrFileName(s)) {
                molfileURL = base==null ? new URL(s) : new URL(base, s);
    			molfilePath = s;
                return;
            }
            // Handles inline molfile text packed into one line. If one of the three characters
            // before "M  END" is a backslash, backslashes act as line separators: with no CR or LF
            // in the text each one becomes '\n', otherwise they are dropped. The test mend > 2
            // keeps charAt(mend-3) in range. Example: a\M  END with no newlines becomes a,
            // newline, M  END.
            boolean nocr = s.indexOf('\r')==-1 && s.indexOf('\n')==-1;
            int mend = s.indexOf("M  END");
            if(mend > 2 && (s.charAt(mend-1)=='\\' || s.charAt(mend-2)=='\\' || s.charAt(mend-3)=='\\')) {
                // the script did not convert its string (packed into
                // a single line) to a multiline string
                StringBuffer sbuf = new StringBuffer();
                for(int i=0; i<s.length(); i++) {
                    char c = s.charAt(i);
                    if(c != '\\') {
                        sbuf.append(c);
                    }
                    else if(nocr) {
                        sbuf.append(nocr?'\n':'\r');
                    }
                }
                s = sbuf.toString();
            }
        }

        // Scripts and text that is not a URL are kept as inline contents and read later through a
        // StringBufferInputStream.
        molfileContents = s;
    }
    
    public boolean isSecondRun() {
        return secondRun;
    }
    
    /**
     * A second run loads nothing: run() only reports this loader as finished to the new callback
     * object.
     */
    public void initSecondRun(CallbackIface mpan) {
        secondRun = true;
        molPanel = mpan;
    }

    /**
     * returns true, if this MolLoader has been constructed with a String 
     * (may be a path, url, or even a String containing the contents of a molfile
     */
    public boolean contentsSpecified() {
        return molfileContents != null;
    }

    public void setExtra(String errframe) {
        this.errframe = errframe;
    }

    private static int numberOfInstances = 0;
    public static int getNumInstances() {
        return numberOfInstances;
    }

	/**
	 * Convenience forms with debug level 0 and no template options.
	 */
	public static MolImportIface createImporter(MolInputStream mis, String opts) 
	throws IOException,SecurityException {
		return createImporter(mis,opts,0,false);
	}
	
	public static MolImportIface createImporter(MolInputStream mis, String opts, int debug) 
	throws IOException,SecurityException {
		return createImporter(mis,opts,debug,false);
	}

    /**
     * Create and initialize MolImport object based on the type of mis.
     * @param mis The MolInputStream object.
     * @param opts The import options.
     */
	private static MolImportIface createImporter(MolInputStream mis, String opts, int debug, boolean tmpl) 
	throws IOException,SecurityException {

		String fmt = mis.getFormat();

		MolImportIface mi = null;
		
		try {
			String mod;
			String op = new String();
			int i;
			// A suffix after ':' is split off, e.g. "peptide:abc" gives format "peptide" and op
			// "abc"; only the peptide branch uses op, prefixing it to the options.
			if((i=fmt.indexOf(':')) >= 0) {
				op = fmt.substring(i+1);
				fmt = fmt.substring(0,i);
			}
			if(fmt.equals("gzip")) {
				// Gzip input is refused on a JVM whose version starts with "1.0".
				String jver = System.getProperty("java.version");
				if(jver!=null && jver.startsWith("1.0"))
					throw new IOException("Gzipped files can only be imported in Java 1.1 and later JVMs");
			}
			// Molfile-family formats all use the Mol module; for template loads "Xsg" is prepended
			// to the options, so null becomes "Xsg" and "b" becomes "Xsg,b".
			if(fmt.equals("csmol") || fmt.equals("sdf") || fmt.equals("cssdf") || 
			   fmt.equals("rgf") || fmt.equals("csrgf") || 
			   fmt.equals("rxn") || fmt.equals("csrxn") || 
			   fmt.equals("rdf") || fmt.equals("csrdf") ) {
				mod = "Mol";
				if(tmpl)
					opts = opts==null ? "Xsg" : "Xsg,"+opts;
			}
			else if(fmt.equals("smarts")) {
				// SMARTS reuses the Smiles module with "s" prefixed without a separator, so
				// options "x" become "sx".
				mod = "Smiles";
				opts = opts==null ? "s" : "s"+opts;
			}
			else if(fmt.equals("cxsmarts")) {
				mod = "Cxsmiles";
				opts = opts==null ? "s" : "s"+opts;
			}
			else if(fmt.equals("peptide")) {
				mod = "Peptide";
				opts = opts==null ? op : op+opts;
			}
			else {
				// Other formats map to a module class by capitalising the first letter, e.g.
				// "smiles" becomes beldetia.marvin.modules.SmilesImport. An empty format throws
				// here and is reported as an IOException.
				String first =String.valueOf(fmt.charAt(0)).toUpperCase();
				mod = first + fmt.substring(1);
			}

			// The module is looked up by name (format "sdf" loads
			// beldetia.marvin.modules.MolImport) and created through its no-argument constructor
			// before initMolImport binds it to the stream.
			String c = "beldetia.marvin.modules." + mod + "Import";
			Class cl = Class.forName(c);
			mi = (MolImportIface)cl.newInstance();
			mi.initMolImport(mis, opts);
			return mi;
		}catch(SecurityException sex) {
			throw(sex);
        }catch(Throwable ex) {
			if(debug > 1) {
				System.err.println("Could not create importer module: "+ex);
				ex.printStackTrace();
			}
			if(ex instanceof IncompatibleClassChangeError)
				throw((IncompatibleClassChangeError)ex);
			if(ex instanceof IOException)
				throw((IOException)ex);
			throw JavaLangUtil.newIOException("Cannot import file in format "+fmt,ex);
		}

    }

    /**
     * load the molecules, abbreviated groups or script from the specified source
     */
    public void run() {

        // The callback object is taken into a local and the field cleared, so the loader drops its
        // reference once the run starts.
        CallbackIface mpan = molPanel;
        molPanel = null;
        if(secondRun) {
    		mpan.callback("MolLoaderFinished",this);
            return;
        }
        if(iamDead)
            return;
        // A non-script loader with a path first checks the callback's molecule cache by path, and
        // a hit finishes without opening the source. The abbreviated-groups loader skips the cache
        // and clears its old text.
        if(scriptCode == null && molfilePath != null) {
            if(getId() == ABBREVGROUPS) {
                loadedAbbrevGroups = null;
            } else {
                loadedMolecules = (Molecule[])mpan.callback("getFromMolCache",molfilePath);
                if(loadedMolecules != null) {
    		    	mpan.callback("MolLoaderFinished",this);
                    return;
                }
            }
        }
        try {
  			// A stream from the constructor is used as is; otherwise one is opened from the file,
  			// the URL or the inline text.
  			if(inputStream == null) {
                if(molfileFile != null) {
                    inputStream = new FileInputStream(molfileFile);
                }
                else if(molfileURL != null) {
                    try {
                        URLConnection conn = molfileURL.openConnection();
                        inputStream = conn.getInputStream();
                    }catch(SecurityException sex) {
                        mpan.callback("error", sex);
                    }
                }
                else if(molfileContents != null) {
                    inputStream = new StringBufferInputStream(molfileContents);
                }
                else {
                    throw new IOException("argument is not recognized as a URL or a string of molfile contents");
                }
            }
			// die() may have run while the source was being opened.
			if(iamDead)
				return;

            if(inputStream != null) {
                if(scriptCode == null) {
                	if(getId() == ABBREVGROUPS) {
                    	loadAbbrevGroups();
                	} else {
                    	loadMol();
                	}
                }
                else {
                    loadScript(mpan);
                }
            }
        }catch(Throwable ex) {
            if(debug > 1) {
                System.err.println("Could not run molecule loader: "+ex);
                ex.printStackTrace();
            }
            if(iamDead)
                return;
            // IncompatibleClassChangeError is only reported as an "error" callback and returns
            // before the finished callback.
            if(ex instanceof IncompatibleClassChangeError) {
                mpan.callback("error", ex);
                return;
            }
            // Other failures go to the error module named through setExtra. Its message says
            // whether the molfile or script was not found or failed, then "#" and the identifier
            // in hex (ABBREVGROUPS prints #10200, MOL_ID prints #ffffffffffffffff), plus the URL
            // when there is one.
            CallbackIface m = null;
            try {
                m = (CallbackIface)MarvinModule.load(errframe, molPanel);
            }catch(SecurityException sex) {
                if(iamDead)
                    return;
                mpan.callback("error", sex);
            }
            if(m != null) {
                StringBuffer sbuf = new StringBuffer();
                sbuf.append(scriptCode==null?"Molfile":"Script");
                if(ex instanceof FileNotFoundException) {
                    sbuf.append(" not found.\n");
                }
                else {
                    sbuf.append(" cannot be loaded because an error occured:\n");
                    sbuf.append(ex.toString());
                    sbuf.append('\n');
                }
                sbuf.append("\n#");
                sbuf.append(Long.toHexString(myIdentifier));
                if(molfileURL != null) {
                    sbuf.append(" = ");
                    sbuf.append(molfileURL.toString());
                }
                m.callback("setMessage",sbuf.toString());
                m.callback("setException",ex);
                m.callback("show",mpan);
            }
        }finally  {
            // The stream is closed on every path, including the early return and a stream passed
            // to the constructor; failures to close are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        if(iamDead)
            return;

		// Reached after success or after a reported error, so the caller learns the loader is done
		// either way; results may still be null.
		mpan.callback("MolLoaderFinished",this);
	}
    
    /**
     * Reads the first record into m and fuses every later record into it, tagging their atoms with
     * set sequence 1, 2, 3 and so on and keeping the end position of the last record. Each later
     * record is read into a fresh instance of m's class. Returns null when the input holds no
     * record at all.
     */
    public static Molecule readMultiSet(MolImportIface mi, Molecule m) throws IOException {

        Molecule tmp = (Molecule)m.newInstance();

        if(!mi.readMol(m))
            return null;

        for(int setSeq=1; mi.readMol(tmp); tmp = (Molecule)m.newInstance()) {

            tmp.setAtomSetSeqs(setSeq++);

                m.fuse(tmp);
                m.setEndPosition(tmp.getEndPosition());
        }
		return m;
	}
    
    /**
     * Marks the loader dead and drops its source and callback references while leaving loaded
     * results readable; a running thread sees iamDead at its next check and returns without the
     * finished callback.
     */
    public void die() {
        iamDead = true;
        baseURL = null;
        inputStream = null;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        importOptions = null;
        molPanel = null;
        myThread = null;
    }
    
    /**
     * Like die(), but also discards the results, the script vector and the error module name.
     */
    public void clear() {
        die();
        loadedMolecules = null;
        loadedAbbrevGroups = null;
        scriptCode = null;
        errframe = null;
    }

    public long getId() {
        return myIdentifier;
    }

    public Molecule[] getMols() {
        return loadedMolecules;
    }

    public String getAbbrevGroups() {
        return loadedAbbrevGroups;
    }

    public Vector getScript() {
        return scriptCode;
    }

    public File getFile() {
        return molfileFile;
    }

    public String getPath() {
        return molfilePath;
    }

    /**
     * True only when there are several molecules and the first was read from the "xyz" format.
     */
    public boolean isAnimated() {
        Molecule m[] = loadedMolecules;
        if(m.length > 1 && m[0] != null) {
            String f = m[0].getInputFormat();
            if(f != null)
                return f.equals("xyz");
        }
        return false;
    }

	/**
	 * Imports every record from inputStream, either as separate molecules or fused into one, and
	 * stores them in loadedMolecules.
	 */
	private void loadMol() throws Exception {

		String fmtopts[] = MFileFormatUtil.splitFormatAndOptions(importOptions);
		// Bit 1 of result requests fusing; when preprocessing leaves no format, the constructor's
		// format is used, or else one derived from the path.
		int result = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);
		if(fmtopts[0] == null) {
			if(molfileFormat != null) 
				fmtopts[0] = molfileFormat;
			else if(molfilePath != null) 
				fmtopts[0] = MFileFormatUtil.getUnguessableFormat(molfilePath);
        }

		MolInputStream mis = new MolInputStream(inputStream, fmtopts[0], null, molfilePath);
		// Identifiers 0x10100 to 0x101ff mark template loads, which receive the Xsg options in
		// createImporter.
		boolean istmpl = getId() >= TMPL_MIN && getId() <= TMPL_MAX;
		MolImportIface mi = createImporter(mis, fmtopts[1], debug, istmpl);

		// flag 1: fuse all records into a single molecule
		Vector v = (result & 1)!=0 ? null : new Vector();

		RgMolecule m0 = new RgMolecule();
		Molecule m = m0;
		if(iamDead)
			return;

		int setSeq = 0;
		// setSeq counts records read, with the first as 0, so fused records get atom set sequence
		// 1, 2 and so on. Separate mode stores each main molecule and starts a fresh molecule and
		// document for the next record. Fused mode keeps the first record in m0 and fuses each
		// later one into it, updating m0's end position.
		for(MDocument doc=null; (doc = readMol(mi,doc,m)) != null; setSeq++) {
			m = (Molecule)doc.getMainMoleculeGraph();
			if(v != null) {
				v.addElement(m);
				m = new RgMolecule();
				doc = new MDocument(m);
			}
			else {
				if(m == m0) {
					m = new RgMolecule();
				}
				else {
					m.setAtomSetSeqs(setSeq);
					m0.fuse(m);
					m0.setEndPosition(m.getEndPosition());
					m = new RgMolecule();
				}
			}
            // Yielding and rechecking iamDead between records lets die() stop a long import,
            // leaving loadedMolecules unset.
            Thread.yield();
			if(iamDead)
				return;

		}
		// Empty input yields an empty array in separate mode but one empty RgMolecule in fused
		// mode.
		if(v != null) {
			loadedMolecules = new Molecule[v.size()];
			v.copyInto(loadedMolecules);
		}
		else {
			new MDocument(m0);
			loadedMolecules = new Molecule[1];
			loadedMolecules[0] = m0;
		}

	}
    
    /**
     * Reads the whole stream as text in the platform default charset and ends every line with '\n'
     * whatever its original terminator; an empty stream gives an empty string.
     */
    private void loadAbbrevGroups() throws Exception {

        StringBuffer sb = new StringBuffer();
        Reader r = new InputStreamReader(inputStream);
        LineNumberReader lr = new LineNumberReader(r);
        String s;
        do {
            s = lr.readLine();
            if(s!=null) {
                sb.append(s);
                sb.append('\n');
            }
        }while(s!=null);
        loadedAbbrevGroups = sb.toString();
    }

	/**
	 * Document-aware importers read into or return a document; others fill m, which is then
	 * wrapped in a new MDocument. Null marks the end of input.
	 */
	private static MDocument readMol(MolImportIface mi, MDocument doc, Molecule m) throws IOException {
		if(mi instanceof MDocumentImportIface)
			return ((MDocumentImportIface)mi).readDocument(doc);
		if(mi.readMol(m))
			return new MDocument(m);
		else
			return null;
	}

    /**
     * Passes the scripter module the base URL, the script vector and finally the stream; an
     * Exception returned by the last call is rethrown so run() reports it. A security refusal to
     * load the module is reported and ends the load quietly.
     */
    private void loadScript(CallbackIface mpan) throws Exception {
        MarvinModule scripter = null;
        try {
            scripter = (MarvinModule)MarvinModule.load("view.RasMolScripter", molPanel);
        }catch(SecurityException sex) {
            if(iamDead)
                return;
            mpan.callback("error", sex);
            return;
        }
        scripter.modfunc(baseURL);
        scripter.modfunc(scriptCode);
        Object o2 = scripter.modfunc(inputStream);
        if(o2==null || !(o2 instanceof Exception))
            return;

        throw((Exception)o2);
    }

    /**
     * Balances the constructor increment of numberOfInstances.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        numberOfInstances--;
    }
}
