/*
 * Reads Marvin document markup into an MDocument, building on the CML tag reader it extends.
 * readDocument scans for the first molecule, reaction or MDocument tag. A molecule or reaction
 * goes to the inherited structure readers. An MDocument first has its start tag attributes
 * applied: set colors, fonts, line thicknesses and page layout. readDocument0 then reads chemical
 * structures, molecule movies and graphics objects until the closing tag. Points that refer to
 * atoms, polylines or rectangles are kept as placeholders while reading and are resolved in
 * endObjectReading, once every object has been added to the document.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses tags through the inherited readNextTag, getTagProperty and skipTag. Fields here carry
 * state between the reading of one document and its final reference resolution.
 */
public class MrvImport extends CmlImport implements MDocumentImportIface
{
    /**
     * Set once an MDocument has been read, and never cleared here. After that, skipToNext skips to
     * a closing MDocument tag instead of using the superclass behaviour.
     */
    private boolean isDocument = false;
    /**
     * Scratch table for the attributes and Field values of the graphics object being read. It is
     * cleared at the start of every initGraphicsObject call.
     */
    private Properties attrHash = new Properties();
    /**
     * Flat list of pairs: each MAtomSetPoint at an even index, followed by its unparsed atomRefs
     * string. It stays null until the first atom set point is seen, and is reset at the start of
     * readDocument0. It is resolved only at the end, so references can be looked up among all
     * structures added by then.
     */
    private Vector atomSetPointVector;


    /**
     * Placeholder for a midpoint whose polyline is known only by its id while the document is
     * still being read. It is built with a null line, and initRectanglePoints replaces it with an
     * MMidPoint.Sticky bound to the real object.
     */
    private class MTempMidPoint extends MMidPoint {
        String lineRef;

        public MTempMidPoint(String ref,int pos) {
            super(null,pos,0,0,0);
            lineRef = ref;
        }
     	/**
     	 * Copies keep the placeholder type and lineRef, so a clone taken before resolution can
     	 * still be resolved.
     	 */
     	public Object clone(){
    		return new MTempMidPoint(lineRef,getPositionInPolyline());
    	}
                
    }

    /**
     * Rectangle counterpart of MTempMidPoint: holds the rectRef id until initRectanglePoints swaps
     * in an MRectanglePoint.Sticky.
     */
    private class MTempRectanglePoint  extends MRectanglePoint {
        String rectRef;

        public MTempRectanglePoint(String ref,int pos) {
            super(null,pos,0,0,0);
            rectRef = ref;
        }
     	/**
     	 * Copies keep rectRef and the position, so clones remain resolvable.
     	 */
     	public Object clone(){
    		return new MTempRectanglePoint(rectRef,getPositionInRect());
    	}
                
    }

	/**
	 * Exposes the property container gProperties, which is kept by the superclass.
	 */
	public MPropertyContainer getGlobalProperties(){
		return gProperties;
	}

    /**
     * Reads an MDocument
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        // Returns null when no record is found. That happens when the outermost cml element
        // closes, or when a closing molecule, reaction or MDocument tag comes first. cmlLevel
        // tracks nesting of cml tags across calls. Any other start tag is skipped together with
        // its content.
        String s = null;
        // find first "molecule", "reaction" or "MDocument" tag (ignore other stuff)
        while ((s = readNextTag()) != null) {
            if (s.equalsIgnoreCase("cml")) {
                if (isTagClosing()) {
                    if (--cmlLevel == 0) {
                        return null;
                    }
                } else cmlLevel++;
            } else if (s.equalsIgnoreCase("molecule")
                       || s.equalsIgnoreCase("reaction")
                       || s.equalsIgnoreCase("MDocument")) {
                // A self-closing tag passes this test and is still accepted as the record to read.
                if (isTagClosing() && !isTagSingle())
		{
		    return null;
		}
                break;
            } else if (!isTagClosing()) skipTag(s);
        }
        // A caller-supplied document is cleared and reused. Otherwise a new document with an empty
        // Molecule as main graph is created.
        if (doc == null) {
            doc = new MDocument(new Molecule());
        } else {
            doc.clear();
        }
        // readSetRGB gives three parallel rows: set number, color mode and RGB. Mode 1 means an
        // explicit color, so only the RGB is stored; other modes are stored as the mode itself.
        // Example: "1:#FF0000" makes set 1 red, while "2:D" gives set 2 color mode 0.
        if (s != null && s.equalsIgnoreCase("MDocument")) {
            int[][] atomSetRGB = readSetRGB("atomSetRGB");
            if (atomSetRGB != null) {
                for (int i = 0; i < atomSetRGB[0].length; i++) {
                    int seq = atomSetRGB[0][i];
                    int cmode = atomSetRGB[1][i];
                    if (cmode == 1) {
                        doc.setAtomSetRGB(seq, atomSetRGB[2][i]);
                    } else {
                        doc.setAtomSetColorMode(seq, cmode);
                    }
                }
            }
            // Each atom set number maps to the font parsed from its entry.
            Hashtable atomSetFont = readSetFont("atomSetFont");
            if (atomSetFont != null) {
                Enumeration e = atomSetFont.keys();
                while (e.hasMoreElements()) { 
                    Integer key = (Integer)e.nextElement();
                    if (key != null) {
                        MFont mf = (MFont)atomSetFont.get(key);
                        doc.setAtomSetFont(key,mf);
                    }
                }
            }
            int[][] bondSetRGB = readSetRGB("bondSetRGB");
            if (bondSetRGB != null) {
                for (int i = 0; i < bondSetRGB[0].length; i++) {
                    int seq = bondSetRGB[0][i];
                    int cmode = bondSetRGB[1][i];
                    if (cmode == 1) {
                        doc.setBondSetRGB(seq, bondSetRGB[2][i]);
                    } else {
                        doc.setBondSetColorMode(seq, cmode);
                    }
                }
            }
            // For extra label sets with an explicit color, both the RGB and the mode 1 are stored.
            // Atom and bond sets store only the RGB in that case.
            int[][] extraLabelSetRGB = readSetRGB("extraLabelSetRGB");
            if (extraLabelSetRGB != null) {
                for (int i = 0; i < extraLabelSetRGB[0].length; i++) {
                    int seq = extraLabelSetRGB[0][i];
                    int cmode = extraLabelSetRGB[1][i];
                    if (cmode == 1) {
                        doc.setExtraLabelSetRGBs(seq, extraLabelSetRGB[2][i]);
                        doc.setExtraLabelSetColorMode(seq, cmode);
                    } else {
                        doc.setExtraLabelSetColorMode(seq, cmode);
                    }
                }
            }
            // Bond set thicknesses are stored as Double values keyed by set number.
            Hashtable bondSetLT = readSetLT("bondSetLineThickness");
            if (bondSetLT != null) {
                Enumeration e = bondSetLT.keys();
                while (e.hasMoreElements()) { 
                    Integer key = (Integer)e.nextElement();
                    if (key != null) {
                        doc.setBondSetThickness(key,
                                                (Double)bondSetLT.get(key));
                    }
                }
            }
            // Page settings also come from attributes of the MDocument start tag. They are read
            // here, while that tag is still the current one.
            readPageSetting(doc.getPageSettings());
        }
        Molecule mol = (Molecule)doc.getMainMoleculeGraph();
        // File position of the record's start tag. It becomes the start position of the imported
        // document.
        long pos = getCurrentTagFilePos();
        if (s != null && s.equalsIgnoreCase("molecule")) {
            // A plain molecule cannot be read into a reaction graph, so a reaction main graph is
            // replaced by a fresh Molecule.
            if (mol instanceof RxnMolecule) {
                mol = new Molecule();
                doc.setMainMoleculeGraph(mol);
            }
            mol.clearForImport("cml");
            doc.setInputFormat("cml");
            doc.setStartPosition(pos);
            readMol0(mol);
            MolImportUtil.fixBeilsteinRDF(mol);
            doc.setEndPosition(getCurrentTagFilePos());
        } else if (s != null && s.equalsIgnoreCase("reaction")) {
            // Reuses an existing reaction where possible. For an RgMolecule, its reaction root is
            // reused, or a new RxnMolecule becomes its root; the RgMolecule then stays the main
            // graph. Any other graph is replaced by a new RxnMolecule.
            RxnMolecule rxn = null;
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule)mol;
            }
            else if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)mol;
                Molecule root = rgmol.getRoot();
                if (root instanceof RxnMolecule) {
                    rxn = (RxnMolecule)root;
                } else {
                    rgmol.setRoot(rxn = new RxnMolecule());
                }
            }
            if (rxn == null) {
                rxn = new RxnMolecule();
                doc.setMainMoleculeGraph(rxn);
            }
            rxn.clearForImport("cml");
            doc.setInputFormat("cml");
            doc.setStartPosition(pos);
            readReaction(rxn);
            MolImportUtil.fixBeilsteinRDF(rxn);
            doc.setEndPosition(getCurrentTagFilePos());
        } else if (s != null && s.equalsIgnoreCase("MDocument")) {
            isDocument = true;
            doc.setInputFormat("mrv");
            doc.setStartPosition(pos);
            readDocument0(doc);
            doc.setEndPosition(getCurrentTagFilePos());
        } else {
            mol.clearForImport("cml");
            mol.setStartPosition(pos);
            mol.setEndPosition(pos);
            doc.setInputFormat("cml");
            doc.setStartPosition(pos);
            doc.setEndPosition(pos);
            return null;
        }
        // Fetched again because the branches above, or readDocument0, may have installed a
        // different main graph.
        mol = (Molecule)doc.getMainMoleculeGraph();
        mol.setGUIContracted(false);
        assignExtraLabelColors(doc, mol);
        mol.revalidateCoordDependentProps();
        return doc;
    }
    
    /**
     * Copies the color of each atom's extra label set onto the atom. A negative lookup result
     * leaves that atom's label color unchanged.
     */
    private void assignExtraLabelColors(MDocument doc, Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int seq = a.getExtraLabelSetSeq();
            long rgb = doc.getExtraLabelSetRGBs(seq);
            if (rgb < 0) {
                rgb = 0;
            } else {
                a.setExtraLabelColor(rgb);
            }
        }
        
    }	


    /**
     * Parses a double page-setting value. A NumberFormatException becomes a MolFormatException
     * that names the property.
     */
    private double readDoubleValue(String val, String property) 
	throws IOException {
    	double doubleVal = 0.0;
    	try {
    	    doubleVal = Double.parseDouble(val);
	} catch (NumberFormatException ex){
	    throw new MolFormatException("MDocument property \"" + property + 
					"\" is in bad format, double expected.");
	}
	return doubleVal;
    }


    /**
     * A missing multipageEnabled disables paging. Only "true" or "false", in any case, are
     * accepted; anything else is a format error. The remaining properties are applied only when
     * present.
     */
    private void readPageSetting(PageSettings pageSettings) throws IOException {
        String val = getTagProperty("multipageEnabled");
    	if (val == null) {
    	    pageSettings.setEnabled(false);
    	} else if (val.toLowerCase().equalsIgnoreCase("true")) {
    	    pageSettings.setEnabled(true);
    	} else if (val.toLowerCase().equalsIgnoreCase("false")) {
    	    pageSettings.setEnabled(false);
    	} else {
    	    throw new MolFormatException("MDocument property " + 
	    	    "\" multipageEnabled\" is in bad format, boolean expected.");
    	}

    	// The file stores the selected page counting from 1, and the settings count from 0. For
    	// example, "3" becomes selected page 2, and "0" or a negative value is rejected.
    	val = getTagProperty("multipageSelectedPage");
    	if (val != null) {
    	    int pageNumber = 0;
    	    try {
    		pageNumber = Integer.parseInt(val);
    	    } catch (NumberFormatException ex) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageSelectedPage\" is in bad format, integer expected.");
    	    }
    	    if (pageNumber <= 0) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageSelectedPage\" is in bad format, positive integer expected.");
    	    } 
    	    pageSettings.setSelectedPage(pageNumber - 1);
    	}

    	// Column and row counts may be zero but not negative.
    	val = getTagProperty("multipageColumnCount");
    	if (val != null) {
    	    int count = 0;
    	    try {
    		count = Integer.parseInt(val);
    	    } catch (NumberFormatException ex) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageColumnCount\" is in bad format, integer expected.");
    	    }
    	    if (count < 0) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageColumnCount\" is in bad format, non-negative" +
		" integer expected.");
    	    } 
    	    pageSettings.setColumnCount(count);
    	}

    	val = getTagProperty("multipageRowCount");
    	if (val != null) {
    	    int count = 0;
    	    try {
    		count = Integer.parseInt(val);
    	    } catch (NumberFormatException ex) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageRowCount\" is in bad format, integer expected.");
    	    }
    	    if (count < 0) {
    	    	throw new MolFormatException("MDocument property " +
    	    	"\" multipageRowCount\" is in bad format, non-negative" +
		" integer expected.");
    	    } 
    	    pageSettings.setRowCount(count);
    	}

    	// Width, height and the four margins are plain doubles with no range check here.
    	val = getTagProperty("multipageWidth");
    	if (val != null) {
    	    pageSettings.setWidth(readDoubleValue(val, "multipageWidth"));
    	}

    	val = getTagProperty("multipageHeight");
    	if (val != null) {
    	    pageSettings.setHeight(readDoubleValue(val, "multipageHeight"));
    	}

    	val = getTagProperty("multipageLeft");
    	if (val != null) {
    	    pageSettings.setLeftMargin(readDoubleValue(val, "multipageLeft"));
    	}

    	val = getTagProperty("multipageRight");
    	if (val != null) {
    	    pageSettings.setRightMargin(readDoubleValue(val, "multipageRight"));
    	}

    	val = getTagProperty("multipageTop");
    	if (val != null) {
    	    pageSettings.setTopMargin(readDoubleValue(val, "multipageTop"));
    	}

    	val = getTagProperty("multipageBottom");
    	if (val != null) {
    	    pageSettings.setBottomMargin(readDoubleValue(val, "multipageBottom"));
    	}
    }


    /**
     * Reads objects in an MDocument. Called after "MDocument" tag has been read.
     *
     * Terminates after "</MDocument>" tag has been read.
     */
    private void readDocument0(MDocument doc) throws IOException {
        // Only the first chemical structure holding a molecule becomes the main graph. Only the
        // first molecule movie becomes the document movie. Later ones are added as ordinary
        // objects. nmcs makes just the first MChemicalStruct reuse the existing main Molecule, so
        // that object is filled in place.
        boolean mainadded = false;
        boolean mainmmmadded = false;
        atomSetPointVector = null;
    	int nmcs = 0;
        // Maps each graphics object's id attribute to the object. initRectanglePoints uses it to
        // resolve lineRef and rectRef values.
        Hashtable objHash = new Hashtable();
    	String s;
		while ((s = readNextTag()) != null) {
            MObject mo = null;
            Molecule mol = null;
            MMoleculeMovie mmm = null;
            // A closing MDocument tag ends the document. A nested opening one raises a
            // MolFormatException.
            if (s.equalsIgnoreCase("MDocument")) {
                if (isTagClosing()) {
                    endObjectReading(doc, objHash);
                    return;
                } else {
                    throw new MolFormatException("unexpected end of file");
                }
            } else if (s.equalsIgnoreCase("propertyList")) {
                readPropertyList(doc.properties());
            } else if (s.equalsIgnoreCase("MChemicalStruct")) {
                // Only the first MChemicalStruct may reuse the main graph, and only when it is a
                // Molecule. A null argument makes readChemicalStruct create new graphs.
                MoleculeGraph m = (nmcs == 0) ? doc.getMainMoleculeGraph() : null;
                if (!(m instanceof Molecule)) {
                    m = null;
                }
                nmcs++;
                MChemicalStruct mcs = readChemicalStruct((Molecule)m);
                mo = mcs;
                if (mcs != null) {
                    mol = (Molecule)mcs.getMoleculeGraph();
                }
                MolImportUtil.fixBeilsteinRDF(mol);
            } else if (s.equalsIgnoreCase("MMoleculeMovie")) {
                mo = mmm = readMoleculeMovie();
            } else if (s.equalsIgnoreCase("MPolyline")) {
                mo = new MPolyline();
                initGraphicsObject(mo, s, objHash);
            } else if (s.equalsIgnoreCase("MEFlow")) {
                mo = new MEFlow();
                initGraphicsObject(mo, s, objHash);
            } else if (s.equalsIgnoreCase("MRectangle")) {
                mo = new MRectangle();
                initGraphicsObject(mo, s, objHash);
            } else if (s.equalsIgnoreCase("MTextBox")) {
                mo = new MTextBox();
                initGraphicsObject(mo, s, objHash);
            } else if (!isTagClosing()) {
                skipTag(s);
            }
            // MChemicalStruct, MMoleculeMovie and graphics tags set mo. propertyList and skipped
            // tags leave it null and add nothing.
            if (mo != null) {
                if (mol != null && !mainadded) {
	            doc.setMainMoleculeGraph(mol);
                    doc.moveMainMoleculeGraphToFront();
                    mainadded = true;
                } else if(mmm != null && !mainmmmadded) {
                    doc.setMoleculeMovie(mmm);
                    doc.moveMoleculeMovieToFront();
                    mainmmmadded = true;
                } else {
                    doc.addObject(mo);
                }
            }
        }
        // When input ends without a closing MDocument tag, deferred references are still resolved
        // and the method returns normally.
        endObjectReading(doc, objHash);
    }


    /**
     * Fills atom set points first, then turns the placeholder midpoints and rectangle points into
     * sticky points.
     */
    private void endObjectReading(MDocument doc,Hashtable objHash) 
	throws IOException {
        if (atomSetPointVector != null) {
            setAtomSetPoints(doc);
        }

        initRectanglePoints(doc,objHash);
    }


    /**
     * Walks the list two entries at a time, pairing each point with its reference string. Tokens
     * are separated by whitespace and have the form "mM.aA", both numbers 1-based. For example,
     * "m1.a3 m2.a1" selects atom 3 of the first molecule and atom 1 of the second. An unknown atom
     * is a format error.
     */
    private void setAtomSetPoints(MDocument doc) throws IOException {
        for (int i = 0; i < atomSetPointVector.size(); i += 2) {
            MAtomSetPoint p = (MAtomSetPoint)atomSetPointVector.elementAt(i);
            String atomRefs = (String)atomSetPointVector.elementAt(i + 1);
            StringTokenizer st = new StringTokenizer(atomRefs);
            int n = st.countTokens();
            MolAtom[] atoms = new MolAtom[n];

            for (int j = 0; j < n; j++) {
		String s = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(s, ".");
		String sm = st2.nextToken();
		String sa = st2.nextToken();
		if ((atoms[j] = findAtom(doc, sm, sa)) == null) {
		    throw new MolFormatException("cannot find atom \"" + 
		        s + "\"");
		}
            }

            p.setAtoms(atoms);
        }
    }


    /**
     * For each MPolyline in the document, replaces placeholder points with sticky points bound to
     * the object registered under the same id in objHash. Points are written back only when at
     * least one was replaced.
     */
    private void initRectanglePoints(MDocument doc,Hashtable objHash) {
 	for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MPolyline) {
                MPolyline pl = (MPolyline)o;
                MPoint[] points = pl.getPoints();
                boolean changed = false;
                for (int j = 0; j < points.length; j++) {
                    if (points[j] instanceof MTempMidPoint) {
                        MTempMidPoint p = (MTempMidPoint)points[j];
                        String ref = p.lineRef;
                        MPolyline l = (MPolyline)objHash.get(ref);
                        int pos = p.getPositionInPolyline();
                        points[j] = new MMidPoint.Sticky(l,pos);
                    	changed = true;
                    } else if (points[j] instanceof MTempRectanglePoint) {
                        MTempRectanglePoint p = (MTempRectanglePoint)points[j];
                        String ref = p.rectRef;
                        MRectangle r = (MRectangle)objHash.get(ref);
                        int pos = p.getPositionInRect();
                        points[j] = new MRectanglePoint.Sticky(r,pos);
                        changed = true;
                    }
                }
                if(changed) {
                    pl.setPoints(points);
                }
            }
        }
    }
	

    /**
     * Both references must carry their letter prefix and a number of at least 1. The numbers are
     * turned into 0-based indexes, so "m2" and "a5" give molecule index 1 and atom index 4. A
     * non-numeric suffix makes Integer.parseInt throw NumberFormatException.
     */
    private MolAtom findAtom(MDocument doc, String sm, String sa) 
	throws IOException {

        if (!sm.startsWith("m")) {
            throw new MolFormatException("molecule reference " + sm + 
                " does not start with character `m'");
        }
        if (!sa.startsWith("a")) {
            throw new MolFormatException("atom reference " + sa + 
                " does not start with character `a'");
    	}

    	int im = Integer.parseInt(sm.substring(1));
    	int ia = Integer.parseInt(sa.substring(1));

    	if (im < 1 || ia < 1) {
            throw new MolFormatException("molecule or atom number less than 1");
        }

        im--;
    	ia--;
	MoleculeGraph m = findMol(doc, im);
	return m.getAtom(ia);
    }


    /**
     * Reads up to the closing MChemicalStruct tag and returns null if no molecule or reaction was
     * inside. Only the first molecule or reaction is read, because mol is non-null after that. m
     * is reused for a molecule only when it is not a reaction. For a reaction, m is reused when it
     * is a reaction or an R-group structure.
     */
    private MChemicalStruct readChemicalStruct(Molecule m) throws IOException {
        MChemicalStruct mcs = null;
        Molecule mol = null;
        String s;
        while ((s = readNextTag()) != null) {
            if (s.equalsIgnoreCase("MChemicalStruct") && isTagClosing()) {
                if (mol != null) {
                    mol.revalidateCoordDependentProps();
                }
                return mcs;
            } else if (s.equalsIgnoreCase("molecule")) {
                if (mol == null) {
                    mol = ((m == null) || (m instanceof RxnMolecule)) 
                          ? new Molecule() : m;
                    mol.clearForImport("mrv");
                    readMol0(mol);
                    mcs = new MChemicalStruct(mol);
                }
            } else if (s.equalsIgnoreCase("reaction")) {
                if (mol == null) {
                    RxnMolecule rxn;
                    if (m == null) {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RxnMolecule) {
                        rxn = (RxnMolecule)m;
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RgMolecule) {
                        RgMolecule rmol = (RgMolecule)m;
                        if (rmol.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule)rmol.getRoot();
                        } else {
                            // The R-group structure keeps its identity; its root becomes the
                            // reaction being read, and the whole structure is cleared.
                            rmol.setRoot(rxn = new RxnMolecule());
                        }
                        rmol.clearForImport("mrv");
                    } else {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    }
                    readReaction(rxn);
                    // Marks a structure as read and makes sure it is revalidated at the closing
                    // tag.
                    mol = rxn; // for RgMolecule
                    mcs = new MChemicalStruct(rxn);
                }
            } else if (s.equalsIgnoreCase("Rgroup")) {
                if (mcs == null) {
                    throw new MolFormatException(
			"<molecule> or <reaction> tag must precede <Rgroup>");
                }
                // readRgroup may wrap the graph in a new RgMolecule and struct. mol follows it so
                // the revalidation on close covers the wrapper.
                mcs = readRgroup(mcs);
                mol = (Molecule)mcs.getMoleculeGraph();
            } else if (!isTagClosing()) {
                skipTag(s);
            }
        }
        throw new MolFormatException("unexpected end of file");
    }


    /**
     * Each frame is read with a null argument, so every frame is a new graph. Frames keep the
     * order of their MChemicalStruct tags.
     */
    private MMoleculeMovie readMoleculeMovie() throws IOException {
    	Vector vmols = new Vector();
    	String s;
	while ((s = readNextTag()) != null) {
            if (s.equalsIgnoreCase("MMoleculeMovie") && isTagClosing()) {
                Molecule[] mols = new Molecule[vmols.size()];
                vmols.copyInto(mols);
                return new MMoleculeMovie(mols);
            } else if (s.equalsIgnoreCase("MChemicalStruct")) {
                MChemicalStruct mcs = readChemicalStruct(null);
                vmols.addElement(mcs.getMoleculeGraph());
            } else if (!isTagClosing()) skipTag(s);
    	}
    	throw new MolFormatException("unexpected end of file");
    }


    /**
     * Called after the opening "Rgroup" tag has been read. It reads up to
     * and including the closing tag.
     */
    private MChemicalStruct readRgroup(MChemicalStruct mcs) throws IOException 
{
        // The first Rgroup turns a plain structure into an RgMolecule root with the same
        // dimension, in a new MChemicalStruct. Later Rgroups reuse that RgMolecule.
        Molecule mol = (Molecule)mcs.getMoleculeGraph();
        RgMolecule rgmol;
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
        } else {
            rgmol = new RgMolecule();
            rgmol.clearForImport("mrv");
            rgmol.setDim(mol.getDim());
            rgmol.setRoot(mol);
            mol = rgmol;
            mcs = new MChemicalStruct(rgmol);
        }
        // rgroupID is required. A missing value also fails here, since Integer.parseInt(null)
        // throws NumberFormatException.
        String rgroupId = getTagProperty("rgroupID");
        int id = 0;
        try {
            id = Integer.parseInt(rgroupId);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + rgroupId + 
                                         "\" is not an integer");
        }
        String thenR = getTagProperty("thenR");
        String restH = getTagProperty("restH");
        String rlogicRange = getTagProperty("rlogicRange");
        String s;

	for (;;) {
    	    s = readNextTag();
            if (s == null) {
                break;
            } else if (s.equalsIgnoreCase("Rgroup") && isTagClosing()) {
                return mcs;
            } else if (s.equalsIgnoreCase("molecule")) {
                Molecule m = new Molecule();
                m.clearForImport("cml");
                readMol0(m);
                rgmol.addRgroup(id,m);
                setRlogic(rgmol, id, thenR, restH, rlogicRange);
            } else if (!isTagClosing()) skipTag(s);
        }
        throw new MolFormatException("unexpected end of file");
    }

    /**
     * Packs the R-logic flags into one int. Bits 0 to 14 hold the group number, bit 15 marks that
     * thenR is present, bits 16 to 30 hold thenR, and bit 31 holds restH. Example: group 1, thenR
     * 2, restH on gives 0x8001 | 0x20000 | 0x80000000 = 0x80028001.
     */
    private static void setRlogic(RgMolecule m, int r1, String thenRstr, 
			String restHstr, String range)
      throws IOException {

        // The masked group number is also the one used to look up the group index below.
        r1 = r1 & 0x7fff;
        int r2 = -1;
        if (thenRstr != null) {
            try {
                r2 = Integer.parseInt(thenRstr);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("invalid thenR value");
            }
        }

        int restH = 0;
        if (restHstr != null &&
            (restHstr.equalsIgnoreCase("on") || restHstr.equals("1") ||
             restHstr.equalsIgnoreCase("true"))) {
            restH = 0x80000000;
	    }

        int f = r1 | restH;
        // A negative thenR, the default when the attribute is absent, leaves bits 15 to 30 clear.
        // The shift binds tighter than the or, so only r2 is shifted.
        if (r2 >= 0) {
            f |= 0x8000 | (r2 & 0x7fff) << 16;
	    }
        int i = m.findRgroupIndex(r1);
        m.setRlogic(i, f);
	
        if (range != null) {
            m.setRlogicRange(i, range);
        }
    }


    /**
     * Start tag attributes are captured before readGraphicsObject moves past the tag. Field
     * children then add their values to the same table, so one loop applies both. The id entry
     * registers the object in objHash instead of becoming an attribute. Points are applied only
     * when the object is an MPolyline.
     */
    private void initGraphicsObject(MObject o,String name,Hashtable objHash) 
	throws IOException {
        
        attrHash.clear();
        addTagProperties(attrHash);
        
        MPoint[] points = readGraphicsObject(name);

        Enumeration en = attrHash.keys();
        try {
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                String val = attrHash.getProperty(key);
                if (key.equalsIgnoreCase("id")) {
                    objHash.put(val,o);
                } else {
                    o.setAttribute(key, val);
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex.getMessage());
        }

        if (o instanceof MPolyline) {
            ((MPolyline)o).setPoints(points);
        }
    }


    /**
     * Collects point children until the closing tag named gname. An opening tag of the same name
     * is rejected as nesting. A missing or bad MMidPoint pos gives 0, while MRectanglePoint gives
     * -1.
     */
    private MPoint[] readGraphicsObject(String gname) 
	throws IOException {
        Vector points = new Vector();
    	String s;
    	while ((s = readNextTag()) != null) {
			if (s.equalsIgnoreCase("MAtomSetPoint")) {
				String atomRefs = getTagProperty("atomRefs");
				double[] weights = getTagPropertyAsDoubleArray("weights");
				MAtomSetPoint p = new MAtomSetPoint();
				p.setWeights(weights);
				points.addElement(p);
                if (atomSetPointVector == null) {
                    atomSetPointVector = new Vector();
                }
                atomSetPointVector.addElement(p);
                atomSetPointVector.addElement(atomRefs);
			} else if (s.equalsIgnoreCase("MMidPoint")) {
	    		// Midpoint and rectangle point references stay as id strings here;
	    		// initRectanglePoints binds them later.
	    		String spos = getTagProperty("pos");
                String ref = getTagProperty("lineRef");
	    		int pos = 0;
	    		if (spos != null) {
                    try {
                        pos = Integer.parseInt(spos);
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
				} 
                points.addElement(new MTempMidPoint(ref,pos));
	    	} else if (s.equalsIgnoreCase("MRectanglePoint")) {
        		String spos = getTagProperty("pos");
                String ref = getTagProperty("rectRef");
        		int pos = -1;
                try {
                    pos = Integer.parseInt(spos);
                } catch (NumberFormatException ex) {
                    // ignore
                }
                points.addElement(new MTempRectanglePoint(ref,pos));
            } else if (s.equalsIgnoreCase("MPoint")) {
                String sx = getTagProperty("x");
                String sy = getTagProperty("y");
                String sz = getTagProperty("z");
                // One bad coordinate stops parsing of the rest. For example, x="a" y="2" yields
                // the point (0, 0, 0).
                double x = 0.0, y = 0.0, z = 0.0;
                try {
                    if (sx != null) {
                    	x = Double.valueOf(sx).doubleValue();
		    		}
                    if (sy != null) {
                    	y = Double.valueOf(sy).doubleValue();
		    		}
                    if (sz != null) {
                    	z = Double.valueOf(sz).doubleValue();
		    		}
                } catch (NumberFormatException ex) {
                    // ignore
                }
                points.addElement(new MPoint(x, y, z));
            } else if (s.equalsIgnoreCase("Field")) {
	    		// A Field holds one named text value stored with the object's attributes. Its
	    		// closing tag must follow the data directly.
	    		String name = getTagProperty("name");
	    		String v = readData();
	    		attrHash.put(name, v);
	    		v = readNextTag();
	    		if (v == null || !v.equalsIgnoreCase("Field") || !isTagClosing()) {
		    		throw new MolFormatException("</Field> expected, " + v + 
		    								" found");
				}
			} else if (s.equalsIgnoreCase(gname)) {
				if (isTagClosing()) {
                    MPoint[] p = new MPoint[points.size()];
                    points.copyInto(p);
                    return p;
                } else {
                    throw new MolFormatException("nesting is not allowed");
                }
            }
        }
        throw new MolFormatException("unexpected end of file");
    }


    /**
     * Declares that skipMol is available for this format.
     */
    public boolean isSkippingSupported() {
        return true;
    }


    /**
     * Skips the next MDocument, molecule or reaction.
     * @return true if one was skipped, false if EOF was reached first
     */
    public boolean skipMol() throws IOException {
		// Only a start tag that is neither self-closing nor closing counts. skipTag then consumes
		// it through its end, so self-closing records are passed over without being counted.
		String s;
		while ((s = readNextTag()) != null) {
		    if (s.equalsIgnoreCase("MDocument")
				|| s.equalsIgnoreCase("molecule")
				|| s.equalsIgnoreCase("reaction")) {
                if (!isTagSingle() && !isTagClosing()) {
                    skipTag(s);
                    return true;
                }
            }
		}
		return false;
    }


    /**
     * Skips to the next document. This method reads up to and including
     * the closing tag of the current document. 
     */
    public boolean skipToNext() {
        // After an MDocument was read, reads on to the next closing MDocument tag. A nested
        // opening MDocument is skipped whole. End of input or an IOException returns false.
        if (isDocument) {
            try {
                String s;
                while ((s = readNextTag()) != null) {
                    if (s.equalsIgnoreCase("MDocument") && !isTagSingle()) {
                        if (isTagClosing()) return true;
                        skipTag(s);
                    }
                }
                return false;
            } catch (IOException ex) {
                return false;
            }
        }
        return super.skipToNext();
    }


    /**
     * Casts the inherited input stream to the Marvin input stream type.
     */
    public MolInputStream getMolInputStream() {
        return (MolInputStream)inputStream;
    }


    /**
     * Parses entries of the form "set:value", separated by commas or whitespace. Row 0 holds set
     * numbers, row 1 holds modes (0 for D, 1 for a hex color, 2 for N), and row 2 holds RGB
     * values. Example: "0:#00FF00,3:N" gives {{0,3},{1,2},{0x00FF00,0}}.
     */
    private int[][] readSetRGB(String propname) throws IOException {
        String val = getTagProperty(propname);      
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        int[][] rgb = new int[3][n];
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
		throw new MolFormatException("MDocument property \"" +
		    propname + "\" is in bad format");
    	    }
            rgb[0][i] = Integer.parseInt(s.substring(0, k));
            s = s.substring(k + 1);
    	    if (s.charAt(0) == '#') {
                rgb[1][i] = 1;
                rgb[2][i] = Integer.parseInt(s.substring(1), 16);
    	    } else if (s.equals("D")) {
                rgb[1][i] = 0;
            } else if (s.equals("N")) {
                rgb[1][i] = 2;
    	    } else {
		throw new MolFormatException("MDocument property \"" +
		    propname + "\" is in bad format," +
		    " hexadecimal number expected");
    	    }
    	}
    	return rgb;
    }


    /**
     * Spaces are not separators here, so a font description may contain them. Everything after the
     * first colon goes to MFont. For a repeated set number, the later entry wins.
     */
    private Hashtable readSetFont(String propname) throws IOException {
        String val = getTagProperty(propname);   
    	if (val == null) {
    	    return null;
    	}

        StringTokenizer st = new StringTokenizer(val, ",\t\n\r");
    	int n = st.countTokens();
    	Hashtable fh = new Hashtable();
    	for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
    	    if (k < 0) {
		throw new MolFormatException("MDocument property \"" +
		    propname + "\" is in bad format");
    	    }
            int setNo = Integer.parseInt(s.substring(0, k));
            fh.put(new Integer(setNo), new MFont(s.substring(k + 1)));
    	}
    	return fh;
    }


    /**
     * Same entry syntax as readSetRGB, with each value after the colon parsed as a Double. For a
     * repeated set number, the later entry wins.
     */
    private Hashtable readSetLT(String propname) throws IOException {
        String val = getTagProperty(propname);      
    	if (val == null) {
    	    return null;
    	}

        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        Hashtable lth = new Hashtable();

        for (int i = 0; i < n; i++) {
        	String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
		throw new MolFormatException("MDocument property \"" +
		    propname + "\" is in bad format");
    	    }
            int setNo = Integer.parseInt(s.substring(0, k));
            lth.put(new Integer(setNo), Double.valueOf(s.substring(k + 1)));
    	}
    	return lth;
    }


    /**
     * Numbers molecules from 0 across chemical structures in document object order. A reaction
     * contributes its components, list by list. An R-group structure contributes its root, or its
     * root reaction's components, then each member group by group. Any other graph counts as one.
     * Returns null when im is past the last molecule.
     */
    protected static MoleculeGraph findMol(MDocument doc, int im) {
        int count = 0;
    	for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (!(mo instanceof MChemicalStruct)) {
                continue;
	}
            MChemicalStruct mcs = (MChemicalStruct)mo;
            MoleculeGraph m = mcs.getMoleculeGraph();
            if (m instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)m;
                Molecule mm = findInRxn(count, rxn, im);
                if (mm != null) {
                    return mm;
        }
                count += countSubMolecules(rxn);
            } else if (m instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)m;
                Molecule root = rgmol.getRoot();
                if (root instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule)root;
                    Molecule mm = findInRxn(count, rxn, im);
                    if (mm != null) {
                return mm;
                    }
                    count += countSubMolecules(rxn);
                } else {
                    if (count == im) {
                        return root;
            }
                    count++;
        }
                for (int j = 0; j < rgmol.getRgroupCount(); j++) {
                    for (int k = 0; k < rgmol.getRgroupMemberCount(j); k++) {
                        if (count == im) {
                return rgmol.getRgroupMember(j, k);
            }
            count++;
        }
    }
			} else {
                if (count == im) {
                    return m;
				}
                count++;
    	    }
    	}
        return null;
    }


    /**
     * count is the running index of the first component in the current list. Example: with count 2
     * and a first list of 2 components, im 3 falls inside that list and returns its component 1.
     */
    private static Molecule findInRxn(int count, RxnMolecule rxn, int im) {
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int f = REACTION_LIST_IDS[i];
            int n = rxn.getComponentCount(f);
            if (count + n > im) {
                return rxn.getComponent(f, im - count);
    }
            count += n;
		}
        return null;
	}


    /**
     * Total number of components over all reaction lists. findMol uses it to step its index past a
     * reaction that did not contain the target.
     */
    private static int countSubMolecules(RxnMolecule rxn) {
        int count = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int f = REACTION_LIST_IDS[i];
            count += rxn.getComponentCount(f);
	    	}
        return count;
    }


    /**
     * The molecule id comes from the id attribute of the current tag.
     */
    protected String getMolID() {
    	return getTagProperty("id");
    }

}
