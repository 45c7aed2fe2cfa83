/*
 * Holds a drawable document as an ordered list of objects, and tracks which chemical structure,
 * and optionally which molecule movie, counts as the main one. Constructors and setters keep every
 * molecule graph's theDocument pointing back here, and validity passes re-link or drop graphics
 * objects when the main graph or movie is replaced. Alongside the list, the class keeps selection,
 * highlight, focus and drag state, plus per-set arrays of colors, fonts and thicknesses for atoms,
 * bonds and extra labels, all indexed by set sequence number. Documents can be deep-cloned, parsed
 * from MRV, exported through loadable modules, and written with hand-coded Java serialization
 * (format version 4).
 */
package beldetia.struc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.util.IntVector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Internal representation of drawable documents which may contain zero or more objects.
 *
 */
public class MDocument implements MTransformable, Serializable {

  /**
   * Every field is transient, so the private writeObject and readObject below carry the whole
   * persisted state.
   */
  private static final long serialVersionUID = 553557622036381832L;

  /**
   * Color modes stored per set. The getters report a color or RGB only for SETCOLOR_SPECIFIED;
   * both DEFAULT and COLORLESS yield null or -1.
   */
  public static final int SETCOLOR_DEFAULT=0;
  public static final int SETCOLOR_SPECIFIED=1;
  public static final int SETCOLOR_COLORLESS=2;

  /**
   * True only while writeObject runs; isBeingSerialized exposes it within the package.
   */
  private transient boolean serializing = false;
  
  /**
   * Drawing objects in list order. The main structure and the main movie are also entries here,
   * and setters must keep the list and those two fields consistent.
   */
  protected transient ArrayList objects;
  /**
   * Main structure; it becomes null after removeObject removes it, and the methods that
   * dereference it then fail.
   */
  protected transient MChemicalStruct mainMChemicalStruct;
  protected transient MMoleculeMovie mainMMoleculeMovie;
  /**
   * Created on the first highlight and reset to null once it empties, so null means no highlights.
   */
  private transient List highlightedObjects;
  private transient MObject focusedObject;
  private transient MObject draggedObject;
  private transient String inputFormat;
  private transient long fileStartPosition, fileEndPosition;
  private transient Prop property;
  private transient MPropertyContainer propertyContainer;
  private transient PageSettings pageSettings;

  private transient MPropertyContainer guiProperyContainer;
  
  /**
   * The object whose sub-parts are selected. It may sit outside the list: the copy constructor
   * clones it separately in that case.
   */
  protected transient MObject objectContainingSelection;
  /**
   * Per-set arrays indexed by set sequence number. The setters create them lazily with 64 slots,
   * and null means nothing has been set, which isSimpleMolecule relies on.
   */
  private transient byte[] atomSetColorMode = null;
  private transient byte[] bondSetColorMode = null;
  private transient int[] atomSetRGBs = null;
  private transient int[] bondSetRGBs = null;
  /**
   * Lazy caches of Color objects built from the RGB arrays. They are rebuilt on demand, so
   * cloneSets does not copy them.
   */
  private transient Color[] atomSetColors = null;
  private transient Color[] bondSetColors = null;
  private transient MFont[] atomSetFonts = null;
  private transient double[] bondSetThickness = null;
  private transient byte[] extraLabelSetColorMode = null;
  private transient int[] extraLabelSetRGBs = null;
  private transient Color[] extraLabelSetColors = null;
  private transient MFont[] extraLabelSetFonts = null;

  /**
   * Exposes the document as a property value: its value is the document itself, and its string
   * form is an export.
   */
  public class Prop extends beldetia.struc.MProp {

    public int getPropArraySize() {
      return -1;
    }

    /**
     * Exports in the given format, or in mrv when fmt is null, and strips a leading XML
     * declaration. For example, "<?xml version=...?>\n<cml>..." becomes "<cml>..." after the text
     * through "?>" is cut and the rest is trimmed.
     */
    public String convertToString(String fmt) throws MolExportException {
      String s = exportToFormat(fmt==null ? "mrv" : fmt);
      if (s.startsWith("<?xml") || s.startsWith("<?XML")) {
        int i = s.indexOf("?>");
        s = s.substring(i + 2).trim();
      }
      return s;
    }

    public Object getPropValue() {
      return this;
    }

    public String getPropType() {
      return "MDocument";
    }

    public String getPropXSDType() {
      return "ENTITY";
    }

    /**
     * Deep-clones the whole document and returns the clone's own property object.
     */
    public final MProp cloneProp() {
      return cloneDocument().getMProp();
    }
  }


  /**
   * Creates a document which contains a single molecule graph.
   * This molecule graph becomes the main MChemicalStruct of this document.
   *
   * @param m The main molecule graph.
   */
  public MDocument(MoleculeGraph m) {
    // The given graph is wrapped as the main structure and becomes the only list entry, and its
    // theDocument is pointed here.
    property = new Prop();
    objects = new ArrayList();

    mainMChemicalStruct = new MChemicalStruct(m);
    mainMMoleculeMovie = null;

    propertyContainer = new MPropertyContainer();
    m.theDocument = this;
    this.pageSettings = new PageSettings();

    objects.add(mainMChemicalStruct);
  }

  
  /**
   * Creates a document which contains an additional object
   * of MMoleculeMovie.
   */
  public MDocument(Molecule[] mols) {
    property = new Prop();
    objects = new ArrayList();
    
    // The main structure holds an empty molecule, so getPrimaryMolecule and getPrimaryMolecules
    // fall through to the movie.
    Molecule m = new Molecule();

    mainMChemicalStruct = new MChemicalStruct(m);
    mainMMoleculeMovie = new MMoleculeMovie(mols);

    propertyContainer = new MPropertyContainer();
    this.pageSettings = new PageSettings();

    m.theDocument = this;
    // Each frame is linked to this document, like the main graph.
    for ( int i = 0; i < mols.length; i++ ) {
      mols[i].theDocument = this;
    }
    
    objects.add(mainMChemicalStruct);
    objects.add(mainMMoleculeMovie);
  }


  /**
   * Copy constructor.
   */
  public MDocument(MDocument doc) {
    // Deep copy: objects, property container, selection object and set arrays are all cloned.
    this(doc, true);
  }

  /**
   * Constructs new MDocument from doc.
   * If cloneobjs is false then all internal objects are shared by the
   * new MDocument.
   */
  protected MDocument(MDocument doc, boolean cloneobjs) {
    // Order matters here: the list is copied first, then reaction arrows are stripped from this
    // copy and from doc before doc's objects are snapshotted and cloned.
    property = new Prop();
    // ArrayList.clone is shallow, so until the cloning below replaces them, the entries are doc's
    // own objects.
    objects = (ArrayList)doc.objects.clone();
    // At this point mainMChemicalStruct is still null, so the scan-based branch of
    // removeReactionArrow runs over this copied list.
    this.removeReactionArrow(this);
    this.pageSettings = (PageSettings)doc.pageSettings.clone();
    inputFormat = doc.inputFormat;
    fileStartPosition = doc.fileStartPosition;
    fileEndPosition = doc.fileEndPosition;
    serializing = doc.serializing;

    if (cloneobjs) {
      MObject[] objarr0;
      // The lock on doc covers arrow removal and the snapshot, so the array matches doc's list at
      // one moment.
      synchronized (doc) {
    	removeReactionArrow(doc);
        objarr0 = new MObject[doc.objects.size()];
        doc.objects.toArray(objarr0);
      }
      // Clones stay index-aligned with originals in objarr0, which the later lookups by index
      // depend on.
      MObject[] objarr = new MObject[objarr0.length];
      boolean hasgraphics = false;
      for (int i = 0; i < objarr0.length; i++) {
        MObject o0 = objarr0[i];
        MObject o = (MObject)o0.clone();
        objarr[i] = o;
        if (o instanceof MChemicalStruct) {
          MChemicalStruct mm0 = (MChemicalStruct)o0;
          MChemicalStruct mm = (MChemicalStruct)o;
          // Only graphs that pointed to doc are re-pointed; a graph owned by another document
          // keeps its owner.
          if (mm0.getMoleculeGraph().theDocument == doc) {
            mm.getMoleculeGraph().theDocument = this;
          }
          // Identity comparison against doc's main field picks which clone becomes this document's
          // main structure.
          if (mm0 == doc.mainMChemicalStruct) {
            mainMChemicalStruct = mm;
          }
        } else if (o instanceof MMoleculeMovie) {
          MMoleculeMovie mm0 = (MMoleculeMovie)o0;
          MMoleculeMovie mm = (MMoleculeMovie)o;
          // Frames are re-pointed one by one. The main movie is matched by identity inside this
          // loop, so it is only assigned when the movie has at least one frame.
          for (int j = 0; j < mm0.getMoleculeCount(); j++) {
            if (mm0.getMolecule(j).theDocument == doc) {
              mm.getMolecule(j).theDocument = this;
            }
            if (mm0 == doc.mainMMoleculeMovie) {
              mainMMoleculeMovie = mm;
            }
          }
        } else {
          // Any object that is neither a structure nor a movie counts as a graphics object and
          // triggers the polyline and rectangle passes below.
          hasgraphics = true;
        }
      }
      // Both helpers get the originals and clones side by side, index for index.
      if (hasgraphics) {
        MPolyline.fixMidPointClones(objarr0, objarr);
        MRectangle.fixRectanglePointClones(objarr0, objarr);
      }
      propertyContainer = (MPropertyContainer)doc.propertyContainer.clone();
      // Writes the clones over the shallow entries position by position. This assumes the copied
      // list and the snapshot have the same length and order after both arrow removals.
      for (int i = 0; i < objarr.length; i++) {
        objects.set(i, objarr[i]);
      }
      // finishCloning runs only after every clone is in the list, and gets both the source and the
      // new document.
      for (int i = 0; i < objarr.length; i++) {
        objarr[i].finishCloning(doc, this);
      }
      // A selection object that is in doc's list maps to the clone at the same index; otherwise it
      // is cloned on its own.
      MObject selobj = doc.objectContainingSelection;
      if (selobj != null) {
        int i = doc.indexOf(selobj);
        if (i >= 0) {
          objectContainingSelection = getObject(i);
        } else {
          objectContainingSelection = (MObject)selobj.clone();
        }
      }
      cloneSets(doc);
    } else {
      // Shallow mode: the list is still a separate ArrayList, but the main objects, property
      // container, selection and set arrays are shared with doc, so changes to them show up in
      // both documents.
      mainMChemicalStruct = doc.mainMChemicalStruct;
      mainMMoleculeMovie = doc.mainMMoleculeMovie;
      propertyContainer = doc.propertyContainer;
      objectContainingSelection = doc.objectContainingSelection;
      atomSetColorMode = doc.atomSetColorMode;
      atomSetRGBs = doc.atomSetRGBs;
      atomSetColors = doc.atomSetColors;
      bondSetColorMode = doc.bondSetColorMode;
      bondSetRGBs = doc.bondSetRGBs;
      atomSetFonts = doc.atomSetFonts;
      bondSetThickness = doc.bondSetThickness;
      extraLabelSetColorMode = doc.extraLabelSetColorMode;
      extraLabelSetColors = doc.extraLabelSetColors;
      extraLabelSetFonts = doc.extraLabelSetFonts;
      extraLabelSetRGBs = doc.extraLabelSetRGBs;
    }
  }

  /**
   * Removes a reaction's arrow polyline from doc's list. With a main structure, the arrow is taken
   * from the main graph, or from its root when the graph is an RgMolecule.
   */
  public void removeReactionArrow(MDocument doc){

	  //removing a reaction arrow
      if (doc.mainMChemicalStruct != null) {
    	// Locks doc while its main graph is read and the arrow removed.
    	synchronized (doc) {
    	  MoleculeGraph molg = doc.getMainMoleculeGraph();
          if (molg != null) {
        	RxnMolecule rmol = null;
        	MPolyline arrow = null;
        	// An RgMolecule is unwrapped to its root; only a RxnMolecule root supplies an arrow.
        	if (molg instanceof RgMolecule) {
        	  Molecule root = ((RgMolecule)molg).getRoot();
              if (root instanceof RxnMolecule) {
                rmol = (RxnMolecule)root;
                arrow = (MPolyline)rmol.getItsArrow();
              }
        	} else if (molg instanceof RxnMolecule){
        	  rmol = (RxnMolecule)molg;
              arrow = (MPolyline)rmol.getItsArrow();
            }
            if (rmol != null && arrow != null){
            	doc.removeObject(arrow);
            }
          }
		}
	   } else{
	    // Without a main structure, this document's own list is scanned. A polyline is removed
	    // from doc once some chemical structure in the list has a reaction graph (unwrapped from
	    // an RgMolecule root if needed) whose arrow is that same polyline.
	    boolean foundReactionArrow = false;
        MObject o;
        Iterator iter = objects.iterator();
    	    // The found flag ends both loops after the first removal, so the iterators never call
    	    // next() again on a list that has just shrunk.
    	    while(iter.hasNext() && !foundReactionArrow){
    	      o = (MObject)iter.next();
    	      if (o instanceof MPolyline) { 
    	        Iterator molIter = objects.iterator();
              while (molIter.hasNext() && !foundReactionArrow) {
                Object docItem = molIter.next();
                if (docItem instanceof MChemicalStruct) {
                  MoleculeGraph mg = ((MChemicalStruct)docItem).getMoleculeGraph();
                  if (mg instanceof RgMolecule) {
                    mg = ((RgMolecule)mg).getRoot();
                  }
                  if (mg instanceof RxnMolecule && ((RxnMolecule)mg).getItsArrow() == o) {
                    foundReactionArrow = true;
                    doc.removeObject(o);
                  }
                }
              }
    	      }
      }
    }
  }
  
  /**
   * Copies each non-null set array from doc into new arrays; null arrays in doc leave this
   * document's arrays untouched. System.arraycopy copies references, so MFont and Color elements
   * are shared rather than cloned.
   */
  public void cloneSets(MDocument doc) {
    if (doc == null) {
      return;
    }
    byte[] ascf = doc.atomSetColorMode;
    if (ascf != null) {
      System.arraycopy(ascf, 0, atomSetColorMode=new byte[ascf.length],
          0, ascf.length);
    }
    int[] asc = doc.atomSetRGBs;
    if (asc != null) {
      System.arraycopy(asc, 0, atomSetRGBs=new int[asc.length], 0, asc.length);
    }
    // The Color caches for atoms and bonds are reset, and the getters rebuild them from the copied
    // RGBs.
    atomSetColors = null;
    MFont[] af = doc.atomSetFonts;
    if (af != null) {
      System.arraycopy(af, 0, atomSetFonts=new MFont[af.length],
          0, af.length);
    }
    byte[] bscf = doc.bondSetColorMode;
    if (bscf != null) {
      System.arraycopy(bscf, 0, bondSetColorMode=new byte[bscf.length],
          0, bscf.length);
    }
    int[] bsc = doc.bondSetRGBs;
    if (bsc != null) {
      System.arraycopy(bsc, 0, bondSetRGBs=new int[bsc.length], 0, bsc.length);
    }
    bondSetColors = null;
    double[] bt = doc.bondSetThickness;
    if (bt != null) {
      System.arraycopy(bt, 0, bondSetThickness=new double[bt.length], 0, bt.length);
    }

    byte[] elscm = doc.extraLabelSetColorMode;
    if (elscm != null) {
      System.arraycopy(elscm, 0, extraLabelSetColorMode=new byte[elscm.length], 0, elscm.length);
    }
    int[] elsrgbs = doc.extraLabelSetRGBs;
    if (elsrgbs != null) {
      System.arraycopy(elsrgbs, 0, extraLabelSetRGBs=new int[elsrgbs.length], 0, elsrgbs.length);
    }

    // The extra-label Color array is copied, not rebuilt.
    Color[] elsc = doc.extraLabelSetColors;
    if (elsc != null) {
      System.arraycopy(elsc, 0, extraLabelSetColors=new Color[elsc.length], 0, elsc.length);
    }

    MFont[] elsf = doc.extraLabelSetFonts;
    if (elsf != null) {
      System.arraycopy(elsf, 0, extraLabelSetFonts=new MFont[elsf.length], 0, elsf.length);
    }
  }

  /**
   * Parses MRV data and returns the resulting MDocument.
   */
  static public MDocument parseMRV(String sval) throws MolFormatException {
    // Parses into a fresh document whose main structure holds an empty Molecule; the importer then
    // fills that same instance.
    MDocument d = new MDocument(new Molecule());
    d.parseMRV0(sval);
    return d;
  }

  /**
   * Fails unless the detected format is exactly "mrv" and the importer returns this very document.
   */
  private void parseMRV0(String sval) throws MolFormatException {
    // String.getBytes uses the platform default charset.
    byte[] data = sval.getBytes();
    MolInputStream mis;
    try {
      mis = new MolInputStream(new ByteArrayInputStream(data));
    } catch (MolFormatException ex) { throw ex; }
    catch (IOException ex) { throw new MolFormatException(ex); }

    String format = mis.getFormat();
    // The check is on the format the stream detects, not on any caller hint.
    if (format == null || !format.equals("mrv")) {
      throw new MolFormatException("argument is not in MRV format");
    }

    // The MRV importer is loaded as a module by name and cast to the document import interface.
    MDocumentImportIface mi = (MDocumentImportIface)MarvinModule
        .load("MrvImport", null);
    MDocument d = null;
    try {
      mi.initMolImport(mis, null);
      d = mi.readDocument(this);
    } catch (MolFormatException ex) {
      throw ex;
    } catch (IOException ex) {
    }
    // An IOException from the import leaves d null, and that case also ends in the
    // MolFormatException here.
    if (d != this) {
      throw new MolFormatException("Cannot parse document");
    }
  }

  /**
   * Deep copy by way of the copy constructor.
   */
  public MDocument cloneDocument() {
    return new MDocument(this);
  }

  /**
   * Clones the document and returns its main moleculeGraph as a Molecule.
   */
  public final Molecule cloneMainMolecule() {
    // The cast throws ClassCastException when the cloned main graph is not a Molecule.
    return (Molecule)cloneMainMoleculeGraph();
  }

  /**
   * Clones the document and returns its main moleculeGraph.
   */
  public final MoleculeGraph cloneMainMoleculeGraph() {
    // The whole document is cloned, not just the graph, so the returned graph's theDocument is the
    // new clone.
    MDocument doc = cloneDocument();
    return doc.getMainMoleculeGraph();
  }

  public final Object clone() {
    return cloneDocument();
  }

  /**
   * Removes the argument node from all the moleculeGraphs of all the
   * objects containing moleculeGraphs.
   */
  public void removeNodeFromGraphs(CNode node) {
    // Movie frames are cleaned as well as chemical structures; other objects are not touched.
    for (int i = 0; i < getObjectCount(); i++) {
      MObject o = getObject(i);
      if (o instanceof MChemicalStruct) {
        ((MChemicalStruct)o).getMoleculeGraph().removeNode(node);
      } else if (o instanceof MMoleculeMovie) {
        MMoleculeMovie mmm = (MMoleculeMovie)o;
        for (int j = 0; j < mmm.getMoleculeCount(); j++) {
          mmm.getMolecule(j).removeNode(node);
        }
      }
    }
  }

  /**
   * Selects or unselects all the objects of this document.
   */
  public void selectAllObjects(boolean s) {
    for (int i = 0; i < getObjectCount(); i++) {
      getObject(i).setSelected(s);
    }
  }

  public MObject getObjectContainingSelection() {
    return objectContainingSelection;
  }

  // any object might contain some selected sub-parts so unselect them
  public void setObjectContainingSelection(MObject o) {
    // For a non-null o, every object including o is deselected, and every other object has its
    // contents unselected. For null, the objects' own selection flags stay as they are, but all
    // contents are unselected.
    for (int i = 0; i < getObjectCount(); i++) {
      MObject oo = getObject(i);
      if (o != null) {
        oo.setSelected(false);
      }
      if (oo != o) {
        oo.unselectContents();
      }
    }
    objectContainingSelection = o;
  }

  /**
   * Tests whether an object is in the hightlight list of this document.
   */
  public boolean isHighlighted(MObject o) {
    List v = highlightedObjects;
    return v != null && v.contains(o);
  }

  /**
   * Puts an object in the highligh list of this document.
   */
  public void highlight(MObject o) {
    // Lazily creates the list; the contains check keeps each object in it at most once.
    List v = highlightedObjects;
    if (v == null) {
      v = highlightedObjects = new ArrayList();
    }
    if (!v.contains(o)) {
      v.add(o);
    }
  }

  /**
   * Removes an object from the highligh list of this document.
   */
  public void unhighlight(MObject o) {
    // The list is dropped once it becomes empty, keeping null as the only empty state.
    List v = highlightedObjects;
    if (v != null) {
      int i = v.indexOf(o);
      if (i >= 0) {
        v.remove(i);
      }
      if (v.size() == 0) {
        highlightedObjects = null;
      }
    }
  }

  public void unhighlightAll() {
    highlightedObjects = null;
  }

  public MObject getDraggedObject() {
    return draggedObject;
  }

  public void setDraggedObject(MObject o) {
    draggedObject = o;
  }

  public MObject getFocus() {
    return focusedObject;
  }

  public void setFocus(MObject o) {
    focusedObject = o;
  }

  public MoleculeGraph getMainMoleculeGraph() {
    // Throws NullPointerException once the main structure has been removed, because removeObject
    // clears this field.
    return mainMChemicalStruct.getMoleculeGraph();
  }

  /**
   * Sets the main moleculeGraph of this document.
   */
  public void setMainMoleculeGraph(MoleculeGraph m) {
    // A new graph gets a new wrapper at the old wrapper's index. The old wrapper must still be in
    // the list, because an index of -1 makes setObject fail.
    if (m != mainMChemicalStruct.getMoleculeGraph()) {
      int i = indexOf(mainMChemicalStruct);
      mainMChemicalStruct = new MChemicalStruct(m);
      m.theDocument = this;
      setObject(mainMChemicalStruct, i);
    }

    List invec = new ArrayList();
    // Walks backwards so removing index i leaves the indices still to be visited unchanged.
    for (int i = getObjectCount()-1; i >= 0; i--) {
      MObject mo = getObject(i);
      // checkValidity fills invec with the atoms it reports. Each one that has a clone in the new
      // graph is then swapped for that clone in every object.
      if (!mo.checkValidity(this, invec)) {
        for (int j = 0; j < invec.size(); j++) {
          MolAtom a = (MolAtom)invec.get(j);
          MolAtom aa = m.findAtomClone(a);
          if (aa != a && aa != null) { // aa == null would delete o
            replaceAtomInGraphicsObjects(a, aa);
          }
        }
        invec.clear();
        // After re-linking, an object that is still invalid is removed.
        if (!mo.checkValidity(this, null)) {
          removeObject(i);
        }
      }
    }
  }

  public MMoleculeMovie getMoleculeMovie() {
    return mainMMoleculeMovie;
  }

  /**
   * If the main molecule graph is empty, and this document
   * contains a movie, then returns the current frame of the movie.
   * Otherwise returns the main molecule graph as Molecule.
   */
  public Molecule getPrimaryMolecule() {
    // With an empty main graph and a movie, returns the movie's current frame. With a main graph
    // that is not a Molecule, a fresh empty Molecule is returned instead.
    MoleculeGraph molg = mainMChemicalStruct.getMoleculeGraph();
    if (molg.isEmpty() ) {
      MMoleculeMovie mmm = mainMMoleculeMovie;
      if (mmm != null) {
        return mmm.getCurrentMolecule();
      }
    }
    return molg instanceof Molecule ? (Molecule)molg : new Molecule();
  }

  /**
   * If the main molecule graph is empty, and this document
   * contains a movie, then returns all the molecules of the movie.
   * Otherwise returns a single element array containing the main molecule graph as Molecule.
   */
  public Molecule[] getPrimaryMolecules() {
    // Same choice as getPrimaryMolecule, but returns every frame of the movie.
    MoleculeGraph molg = mainMChemicalStruct.getMoleculeGraph();
    if (molg.isEmpty() ) {
      MMoleculeMovie mmm = mainMMoleculeMovie;
      if (mmm != null) {
        return mmm.getMolecules();
      }
    }
    Molecule[] m = new Molecule[1];
    if (molg instanceof Molecule) {
      m[0] = (Molecule)molg;
    } else {
      m[0] = new Molecule();
    }
    return m;
  }

  public Molecule[] getAllMolecules() {
    // Two passes: the first counts, the second fills, and both must apply the same filters so the
    // array is filled exactly. For example, one Molecule structure plus a three-frame movie gives
    // four entries; structures whose graph is not a Molecule are skipped.
    int n = 0;
    for (int i = 0; i < getObjectCount(); i++) {
      MObject mo = getObject(i);
      if (mo instanceof MChemicalStruct) {
        MChemicalStruct mcs = (MChemicalStruct)mo;
        MoleculeGraph molg = mcs.getMoleculeGraph();
        if (molg instanceof Molecule) {
          n++;
        }
      } else if (mo instanceof MMoleculeMovie) {
        MMoleculeMovie mmm = (MMoleculeMovie)mo;
        n += mmm.getMoleculeCount();
      }
    }
    Molecule[] mols = new Molecule[n];
    int k = 0;
    for (int i = 0; i < getObjectCount(); i++) {
      MObject mo = getObject(i);
      if (mo instanceof MChemicalStruct) {
        MChemicalStruct mcs = (MChemicalStruct)mo;
        MoleculeGraph molg = mcs.getMoleculeGraph();
        if (molg instanceof Molecule) {
          mols[k++] = (Molecule)molg;
        }
      } else if (mo instanceof MMoleculeMovie) {
        MMoleculeMovie mmm = (MMoleculeMovie)mo;
        for (int j = 0; j < mmm.getMoleculeCount(); j++) {
          Molecule m = mmm.getMolecule(j);
          mols[k++] = m;
        }
      }
    }
    return mols;
  }

  public Molecule[] getAllNonEmptyMolecules() {
    // Same two-pass scheme, but empty graphs and empty frames are skipped in both passes.
    int n = 0;
    for (int i = 0; i < getObjectCount(); i++) {
      MObject mo = getObject(i);
      if (mo instanceof MChemicalStruct) {
        MChemicalStruct mcs = (MChemicalStruct)mo;
        MoleculeGraph molg = mcs.getMoleculeGraph();
        if (molg instanceof Molecule && !molg.isEmpty()) {
          n++;
        }
      } else if (mo instanceof MMoleculeMovie) {
        MMoleculeMovie mmm = (MMoleculeMovie)mo;
        for (int j = 0; j < mmm.getMoleculeCount(); j++) {
          if (!mmm.getMolecule(j).isEmpty()) {
            n++;
          }
        }
      }
    }
    Molecule[] mols = new Molecule[n];
    int k = 0;
    for (int i = 0; i < getObjectCount(); i++) {
      MObject mo = getObject(i);
      if (mo instanceof MChemicalStruct) {
        MChemicalStruct mcs = (MChemicalStruct)mo;
        MoleculeGraph molg = mcs.getMoleculeGraph();
        if (molg instanceof Molecule && !molg.isEmpty()) {
          mols[k++] = (Molecule)molg;
        }
      } else if (mo instanceof MMoleculeMovie) {
        MMoleculeMovie mmm = (MMoleculeMovie)mo;
        for (int j = 0; j < mmm.getMoleculeCount(); j++) {
          Molecule m = mmm.getMolecule(j);
          if (!m.isEmpty()) {
            mols[k++] = m;
          }
        }
      }
    }
    return mols;
  }

  /**
   * Adds or removes an object of MMoleculeMovie.
   */
  public void setMoleculeMovie(MMoleculeMovie mmm) {
    // Replaces the main movie in place, appends it when there was none, or removes the old one
    // when mmm is null, then re-validates every object as setMainMoleculeGraph does.
    int i = indexOf(mainMMoleculeMovie);
    mainMMoleculeMovie = mmm;
    if (mmm != null) {
      for (int j = 0; j < mmm.getMoleculeCount(); j++) {
        mmm.getMolecule(j).theDocument = this;
      }
      if (i >= 0) {
        setObject(mainMMoleculeMovie, i);
      } else {
        addObject(mainMMoleculeMovie);
      }
    } else {
      if (i >= 0) {
        removeObject(i);
      }
    }

    List invec = new ArrayList();
    for (int j = getObjectCount()-1; j >= 0; j--) {
      MObject mo = getObject(j);
      if (!mo.checkValidity(this, invec)) {
        if (mmm != null) {
          for (int k = 0; k < invec.size(); k++) {
            MolAtom a = (MolAtom)invec.get(k);
            MolAtom aa = null;
            int n = mmm.getMoleculeCount();
            // The first frame that has a clone of the atom wins, searched in frame order.
            for (int l = 0; l < n && aa == null; l++) {
              aa = mmm.getMolecule(l).findAtomClone(a);
            }
            if (aa != a && aa != null) {
              replaceAtomInGraphicsObjects(a, aa);
            }
          }
        }
        invec.clear();
        // Objects that stay invalid are removed, walking backwards as above; with a null movie no
        // re-linking is tried at all.
        if (!mo.checkValidity(this, null)) {
          removeObject(j);
        }
      }
    }
  }

  public int indexOf(MObject o) {
    return objects.indexOf(o);
  }

  public void moveObject(MObject o, int i) {
    // The index counts after the removal. For [A,B,C], moveObject(A,2) gives [B,C] and then
    // [B,C,A]. An object not in the list is simply inserted.
    objects.remove(o);
    objects.add(i, o);
  }

  public void moveMainMoleculeGraphToFront() {
    // Moves the main structure to the last position; nothing happens when it is already last or
    // not in the list.
    int i = objects.indexOf(mainMChemicalStruct);
    if (i >= 0 && i < objects.size() - 1) {
      objects.remove(i);
      objects.add(mainMChemicalStruct);
    }
  }

  public void moveMoleculeMovieToFront() {
    // Same as above for the main movie, and a no-op when there is none.
    MMoleculeMovie mmm = mainMMoleculeMovie;
    if (mmm != null) {
      int i = objects.indexOf(mmm);
      if (i >= 0 && i < objects.size() - 1) {
        objects.remove(i);
        objects.add(mmm);
      }
    }
  }

  public boolean contains(MObject o) {
    return objects.contains(o);
  }

  /**
   * Checks whether every object of doc is contained in this document,
   * either directly or as a part of a molecule graph of this document.
   */
  public boolean contains(MDocument doc) {
    // An object of doc counts as contained when it is in this list, or, for a chemical structure,
    // when some structure graph here contains its graph. A doc with no objects returns true.
    for (int i = 0; i < doc.getObjectCount(); i++) {
      MObject oo = doc.getObject(i);
      boolean contains = this.contains(oo);
      if (!contains && oo instanceof MChemicalStruct) {
        CGraph mm = ((MChemicalStruct)oo).getMoleculeGraph();
        for (int j = 0; j < this.getObjectCount() && !contains; j++) {
          MObject o = this.getObject(j);
          if (o instanceof MChemicalStruct) {
            CGraph m = ((MChemicalStruct)o).getMoleculeGraph();
            contains = m.contains(mm);
          }
        }
      }
      if (!contains) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tests whether the document has exactly one non-empty object
   * and that object is an instance of the given class.
   */
  public boolean containsOnlyOne(Class cl) {
    // Empty objects are ignored. For example, [empty structure, polyline] with MPolyline.class
    // gives true, but any non-empty object of another class gives false at once.
    int n = 0;
    for (int i = 0; i < getObjectCount(); i++) {
      MObject o = getObject(i);
      if (!o.isEmpty()) {
        if (!cl.isInstance(o)) {
          return false;
        }
        n++;
      }
    }
    return n == 1;
  }

  /**
   * MChemicalStruct objects have the document of their
   * molecule graph set here.
   */
  public void addObject(MObject o) {
    // The object is added before addNotify runs, so the notification sees it in the list.
    objects.add(o);
    if (o instanceof MChemicalStruct) {
      ((MChemicalStruct)o).getMoleculeGraph().theDocument = this;
    }
    o.addNotify();
  }

  /**
   * Removes the top level object containing the given graphics object,
   * and removes the contained object from the top level object.
   */
  public void removeObject(MObject o) {
    // Top-level objects are removed by index. Otherwise each parent containing o loses it, and a
    // parent left empty is removed too, walking backwards so removals by index do not skip
    // entries.
    int i = objects.indexOf(o);
    if (i >= 0) {
      removeObject(i);
    } else {
      for (int j = getObjectCount()-1; j >= 0; j--) {
        MObject oo = getObject(j);
        if (o.isChildOf(oo)) {
          oo.removeChild(o);
          if (oo.isEmpty()) {
            removeObject(j);
          }
        }
      }
    }
  }

  public void removeObject(int i) {
    // Clears the main structure field when it is removed, drops the object from the highlights,
    // and clears focus if it was focused.
    MObject o = getObject(i);
    if (o == mainMChemicalStruct) {
      mainMChemicalStruct = null;
    }
    o.removeNotify();
    objects.remove(i);
    unhighlight(o);
    if (o == focusedObject) {
      focusedObject = null;
    }
  }

  public int getObjectCount() {
    return objects.size();
  }

  public MObject getObject(int i) {
    return (MObject)objects.get(i);
  }

  /**
   * Replaces the object at the position i with the object o.
   */
  public void setObject(MObject o, int i) {
    // The old object is notified and unhighlighted only when it really changes; the new object
    // gets no addNotify here.
    MObject old = this.getObject(i);
    if (old != o) {
      old.removeNotify();
      unhighlight(old);
      objects.set(i, o);
    }
  }

  /**
   * Called when an atom is to be removed from a moleculeGraph regardless of its
   * actual location.
   * Notifies each moleculeGraph of the removal (by calling removeNode).
   */
  public void removeAtom(MolAtom a) {
    // -1 sets every flag bit, including 4, so this form also removes non-structure objects that
    // contain the atom.
    removeAtom(a, -1);
  }

  /**
   * @see #removeAtom(MolAtom)
   */
  public void removeAtom(MolAtom a, int cleanupFlags) {
    // Backwards loop, because bit 4 of the flags can remove objects by index while the loop runs.
    for (int i = getObjectCount()-1; i >= 0; i--) {
      MObject o = getObject(i);
      if (o instanceof MChemicalStruct) {
        MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
        m.removeNode(a, cleanupFlags);
      } else if ((cleanupFlags & 4) != 0
                 && o.containsAtom(a)) {
        removeObject(i);
      }
    }
  }

  /**
   * Package-level check used while writeObject is running.
   */
  boolean isBeingSerialized() {
    return serializing;
  }

  public void clear() {
    // Every object is notified, then the list is emptied and the main structure re-added, so the
    // document keeps exactly one object, now holding an emptied graph.
    objectContainingSelection = null;
    for (int i = 0; i < getObjectCount(); i++) {
      getObject(i).removeNotify();
    }
    objects.clear();
    objects.add(mainMChemicalStruct);
    mainMChemicalStruct.getMoleculeGraph().removeAll();
    clearSets();
    unhighlightAll();
  }

  public void clearSets() {
    atomSetColorMode = null;
    bondSetColorMode = null;
    atomSetRGBs = null;
    bondSetRGBs = null;
    atomSetColors = null;
    bondSetColors = null;
    atomSetFonts = null;
    bondSetThickness = null;
    extraLabelSetColorMode = null;
    extraLabelSetColors = null;
    extraLabelSetFonts = null;
    extraLabelSetRGBs = null;
  }

  public boolean isEmpty() {
    // Empty means only one object, an empty main graph and no selection object.
    MoleculeGraph molg = getMainMoleculeGraph();
    return getObjectCount()==1 && molg.isEmpty() && objectContainingSelection == null;
  }

  public boolean isSimpleMolecule() {
    // True only for a single chemical-structure object with every set array null.
    return getObjectCount()==1 &&
        getObject(0) instanceof MChemicalStruct &&
        atomSetColorMode==null && bondSetColorMode==null &&
        atomSetRGBs==null && bondSetRGBs==null &&
        atomSetColors==null && bondSetColors==null &&
        atomSetFonts==null && bondSetThickness==null &&
        extraLabelSetColorMode==null && extraLabelSetColors==null &&
        extraLabelSetFonts==null && extraLabelSetRGBs==null;
  }
  
  public void simplifyMolecule() {
    // Replaces the main structure with one wrapping its most simplified molecule, when that
    // molecule is a different instance.
    int n = getObjectCount();
    for (int i = 0; i < n; i++) {
      MObject o = getObject(i);
      if (o == mainMChemicalStruct) {
        MoleculeGraph mg = mainMChemicalStruct.getMoleculeGraph();
        if (mg instanceof Molecule) {
          Molecule m = ((Molecule)mg).getMostSimplifiedMolecule();
          if (m != mg) {
            // The simplified molecule is detached from its super and parent graphs and linked to
            // this document before being wrapped.
            m.superGraph = null;
            m.parentGraph = null;
            m.theDocument = this;
            MChemicalStruct mcs = new MChemicalStruct(m);
            setObject(mcs, i);
            mainMChemicalStruct = mcs;
            // Only one main structure exists, so the search stops once it is replaced.
            break;
          }
        }
      }
    }
  }

  public void transform(CTransform3D t) {
    // No options and no rotation transform are passed on to the objects.
    transform(t, 0, (CTransform3D)null);
  }


  public void transform(CTransform3D t, int opts) {
    transform(t, opts, null);
  }

  public void transform(CTransform3D t, int opts, CTransform3D trot) {
    for ( int i = 0; i < getObjectCount(); i++ ) {
      MObject o = getObject(i);
      o.transform(t, opts, trot);
    }
  }

  public DPoint3 calcCenter() {
    return calcCenter(null);
  }

  public DPoint3 calcCenter(CTransform3D t) {
    // Averages the centers of the objects, skipping empty chemical structures. For example,
    // centers (0,0,0) and (2,4,0) give (1,2,0); with nothing counted the origin is returned.
    double x = 0, y = 0, z = 0;
    int n = 0;
    // One point is reused for every object's center, and its values are added to the sums right
    // after each call.
    DPoint3 q = new DPoint3(0,0,0);
    for ( int i = 0; i < getObjectCount(); i++ ) {
      MObject o = getObject(i);
      if (o instanceof MChemicalStruct) {
        if (!((MChemicalStruct)o).getMoleculeGraph().isEmpty()) {
          o.calcCenter(q, t);
          x += q.x;
          y += q.y;
          z += q.z;
          n++;
        }
      } else {
          o.calcCenter(q, t);
          x += q.x;
          y += q.y;
          z += q.z;
          n++;
      }
    }
    return n != 0 ? new DPoint3(x/n,y/n,z/n) : new DPoint3(0,0,0);
  }

  public long getStartPosition() {
    return fileStartPosition;
  }

  public void setStartPosition(long off) {
    fileStartPosition = off;
  }

  public long getEndPosition() {
    return fileEndPosition;
  }

  public void setEndPosition(long off) {
    fileEndPosition = off;
  }

  /**
   * Returns the input format of the document, or of the primary molecule
   * if the document has none.
   */
  public final String getInputFormat() {
    // Falls back to the primary molecule's format, which may itself come from a movie frame.
    String f = inputFormat;
    return f != null ? f : getPrimaryMolecule().getInputFormat();
  }

  public void setInputFormat(String format) {
    inputFormat = format;
  }

  /**
   * Exports this document in the given format and returns the
   * resulting String which may be null.
   *
   * @exception MolExportException if an error has occured during
   *                                the export
   */
  public final String exportToFormat(String fmt) throws MolExportException {
    // Non-string results give null.
    Object o = exportToObject(fmt);
    if (o != null && o instanceof String) {
      String s = (String)o;
      int l = s.length();
      // Trims only when the first newline is also the last character. For example, "C\n" (length
      // 2, newline at index 1) becomes "C", but multi-line output keeps its trailing newline.
      if (l > 0 && s.indexOf('\n') == l - 1) { // trim newline at eol
        s = s.substring(0, l - 1);
      }
      return s;
    }
    return null;
  }

  /**
   * Serializes this document in the given binary format and returns the
   * resulting byte array which may be null.
   *
   * @exception MolExportException if an error has occured during
   *                                the export
   */
  public final byte[] exportToBinFormat(String fmt) throws MolExportException {
    // String output is turned into bytes one char at a time; byte arrays are returned as they are,
    // and other result types give null.
    Object o = exportToObject(fmt);
    if (o != null) {
      if (o instanceof String) {
        String s = (String)o;
        int len = s.length();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
          // The cast keeps only the low eight bits of each char.
          data[i] = (byte)s.charAt(i);
        }
        return data;
      } else if (o instanceof byte[]) {
        return (byte[])o;
      }
    }
    return null;
  }

  public Object exportToObject(String fmt) throws MolExportException {
    // An unknown format raises MolExportException rather than returning null.
    MolExportModule cv = MolExportModule.loadMarvinModule(fmt);
    if (cv == null) {
      throw new MolExportException(
          "Cannot export document in unknown format \"" + fmt + "\"");
    }
    Molecule[] mols = null;
    // Modules that export whole documents skip the movie; the others export every movie frame when
    // a movie exists.
    if (!cv.isDocumentExport()) {
      MMoleculeMovie mmm = getMoleculeMovie();
      if ( mmm != null ) {
        mols = mmm.getMolecules();
      }
    }
    // Otherwise the main graph is exported alone, and only when it is a Molecule.
    if (mols == null) {
      MoleculeGraph molg = getMainMoleculeGraph();
      if (molg instanceof Molecule) {
        mols = new Molecule[1];
        mols[0] = (Molecule)molg;
      }
    }
    if (mols != null) {
      return Molecule.exportToObject(mols, fmt, cv);
    } else {
      throw new MolExportException(
          "Main molecule graph is not a real Molecule");
    }
  }

  public MProp getMProp() {
    return property;
  }

  public MPropertyContainer properties() {
    return propertyContainer;
  }

   /**
   *Returns a font belonging to a particular atom set.
   *@param seq sequence number of an atom set
   */
  public MFont getAtomSetFont(int seq) {
    // Out-of-range or unset sequence numbers give null rather than an exception.
    MFont f;
    if (atomSetFonts != null && seq >= 0 && seq < atomSetFonts.length) {
      f = atomSetFonts[seq];
    } else {
      f = null;
    }
    return f;
  }

  /**
   *Sets a font of a particular atom set.
   *@param seq sequence number of an atom set
   *@param font font of the atom set
   */
  public void setAtomSetFont(int seq, MFont font) {
    // Created with 64 slots; indices outside that range are silently ignored.
    if (atomSetFonts == null) {
      atomSetFonts = new MFont[64];
    }
    if (0 <= seq && seq < atomSetFonts.length) {
      atomSetFonts[seq] = font;
    }
  }

  /**
   * @return one of the MDocument.SETCOLOR_XXX constants
   * @see #setAtomSetColorMode(int,int)
   */
  public int getAtomSetColorMode(int seq) {
    // Without an array the answer is DEFAULT; with one, seq must be within its bounds or an
    // ArrayIndexOutOfBoundsException is thrown.
    return atomSetColorMode != null ? atomSetColorMode[seq] : SETCOLOR_DEFAULT;
  }

  /**
   * @param m one of the MDocument.SETCOLOR_XXX constants
   */
  public void setAtomSetColorMode(int seq, int m) {
    // On first use, slot 0 is marked COLORLESS, and the other slots start at 0, which is DEFAULT.
    if (atomSetColorMode == null) {
      atomSetColorMode = new byte[64];
      atomSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    atomSetColorMode[seq] = (byte)m;
  }


  /**
   *Sets a color mode of an extra label set.
   *@param seq sequence number of an atom set
   * @param mode one of the MDocument.SETCOLOR_XXX constants
   */
  public void setExtraLabelSetColorMode(int seq, int mode) {
    // Same lazy 64-slot creation as for atom sets, with slot 0 COLORLESS.
    if (extraLabelSetColorMode == null) {
      extraLabelSetColorMode = new byte[64];
      extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    extraLabelSetColorMode[seq] = (byte)mode;
  }

  public int getAtomSetSize() {
    // Counts RGB slots, not modes, so a document that only set modes reports 0.
    return atomSetRGBs == null ? 0 : atomSetRGBs.length;
  }

  public int getExtraLabelSetSize() {
    return extraLabelSetRGBs == null ? 0 : extraLabelSetRGBs.length;
  }

  /**
   * @return -1 if no specified RGB is available
   * @see #setAtomSetRGB(int,int)
   * @see #setAtomSetColorMode(int,int)
   * @see #getAtomSetColorMode(int)
   */
  public int getAtomSetRGB(int seq) {
    // The mode decides first, so an RGB stored for a DEFAULT or COLORLESS set is never returned.
    int f = atomSetColorMode != null ? atomSetColorMode[seq] : SETCOLOR_DEFAULT;
    if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS) {
      return -1;
    }
    return atomSetRGBs != null ? atomSetRGBs[seq] : -1;
  }

  /**
   * @return -1 if no specified RGB is available
   * @see #setExtraLabelSetRGBs(int,int)
   * @see #setExtraLabelSetColorMode(int,int)
   * @see #getExtraLabelSetColorMode(int)
   */
  public long getExtraLabelSetRGBs(int seq) {
    // Same mode-first rule as getAtomSetRGB, with the int RGB widened to long.
    int cm = extraLabelSetColorMode != null ? extraLabelSetColorMode[seq] : SETCOLOR_DEFAULT;
    long rgb;
    
    if (cm == SETCOLOR_DEFAULT || cm == SETCOLOR_COLORLESS) {
        rgb = -1;
    }else{
      rgb = extraLabelSetRGBs != null ? extraLabelSetRGBs[seq] : -1;
    }
    return rgb ;
  }

  
  
  /**
   * @return one of the MDocument.SETCOLOR_XXX constants
   * @see #setExtraLabelSetColorMode(int,int)
   */
  public int getExtraLabelSetColorMode(int seq) {
    return extraLabelSetColorMode != null ? extraLabelSetColorMode[seq] : SETCOLOR_DEFAULT;
  }

  
  /**
   *Returns a font belonging to a particular extralabel set.
   *@param seq sequence number of an atom set
   */
  public MFont getExtraLabelSetFont(int seq) {
    return
        extraLabelSetFonts != null && seq >= 0 && seq < extraLabelSetFonts.length
        ? extraLabelSetFonts[seq] : null;
  }

  /**
   *  Initializes color sets on the extralabels for the passed molecule.
   *
   * @param  mol a <code>Molecule</code> for which extra label sets should be set
   */
  public void setExtraLabelColorsForDocument(Molecule mol) {
    // check if there is a specified color
    boolean hasSpecifiedColors = false;
    // The first loop only checks whether any atom has an extra-label color greater than 0.
    MolAtom a;
    for (int i=0; i<mol.getAtomCount() && !hasSpecifiedColors; i++) {
      a = mol.getAtom(i);
      hasSpecifiedColors = a.getExtraLabelColor() > 0;
    }
    
    if (hasSpecifiedColors) {
      // create a vector with the colors
      IntVector rgbV = new IntVector();
      // Collects each distinct color once, including 0, then sorts them in ascending order.
      for (int i=0; i<mol.getAtomCount(); i++) {
        a = mol.getAtom(i);
        int rgb = (int)a.getExtraLabelColor();
        if (!rgbV.contains(rgb)) {
          rgbV.addElement(rgb);
        }
      }
      // The sorted position becomes the set sequence number. For example, colors {0, 0xFF0000,
      // 0xFF} sort to [0, 255, 16711680] and get seqs 0, 1 and 2.
      rgbV.sort();

      // initialize extra label sets 
      extraLabelSetColorMode = new byte[64];
      // The arrays hold 64 slots, so more than 64 distinct colors would overrun them.
      extraLabelSetColors = new Color[64];
      extraLabelSetRGBs = new int[64];

      // Color 0 is given DEFAULT mode and any other color SPECIFIED.
      for (int i=0; i<rgbV.size(); i++) {
        int rgb = rgbV.elementAt(i);
        if (rgb == 0) {
            extraLabelSetColorMode[i] = SETCOLOR_DEFAULT;
        } else {
            extraLabelSetColorMode[i] = SETCOLOR_SPECIFIED;
        }
        extraLabelSetColors[i] = rgb == 0 ? new Color(rgb) : null;
        extraLabelSetRGBs[i] = rgb;

        // Every atom whose color equals this entry is given its sequence number.
        for (int j=0; j<mol.getAtomCount(); j++) {
          a = mol.getAtom(j);
          int atomRGB = (int)a.getExtraLabelColor();
          if (atomRGB == rgb) {
            a.setExtraLabelSetSeq(i);
          }
        }
      }
    } else {
      // Without any specified color, modes are cleared and every atom goes to set 0; the RGB and
      // Color arrays are left as they were.
      extraLabelSetColorMode = null;
      for (int i=0; i<mol.getAtomCount(); i++) {
        a = mol.getAtom(i);
        a.setExtraLabelSetSeq(0);
      }
    }
  }
  
  /**
   * Also calls setAtomSetColorMode(seq,SETCOLOR_SPECIFIED);
   */
  public void setAtomSetRGB(int seq, int rgb) {
    // Lazily creates modes (slot 0 COLORLESS) and RGBs (every slot -1, meaning unset).
    if (atomSetColorMode == null) {
      atomSetColorMode = new byte[64];
      atomSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    if (atomSetRGBs == null) {
      atomSetRGBs = new int[64];
      for (int i = 0; i < atomSetRGBs.length; i++) {
        atomSetRGBs[i] = -1;
      }
    }
    // Setting an RGB always switches the set to SPECIFIED.
    atomSetColorMode[seq] = SETCOLOR_SPECIFIED;
    atomSetRGBs[seq] = rgb;
    // Clears the cached Color, so getAtomSetColor rebuilds it from the new RGB.
    if (atomSetColors != null) {
      atomSetColors[seq] = null;
    }
  }

  /**
   * Also calls setExtraLabelSetColorMode(seq,SETCOLOR_SPECIFIED);
   */
  public void setExtraLabelSetRGBs(int seq, int rgb) {
    // Mirrors setAtomSetRGB for extra-label sets.
    if (extraLabelSetColorMode == null) {
      extraLabelSetColorMode = new byte[64];
      extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    if (extraLabelSetRGBs == null) {
      extraLabelSetRGBs = new int[64];
      for (int i = 0; i < extraLabelSetRGBs.length; i++) {
        extraLabelSetRGBs[i] = -1;
      }
    }
    extraLabelSetColorMode[seq] = SETCOLOR_SPECIFIED;
    extraLabelSetRGBs[seq] = rgb;
    if (extraLabelSetColors != null) {
      extraLabelSetColors[seq] = null;
    }
  }

  /**
   * @return null if no specified Color is available
   * @see #setAtomSetRGB(int,int)
   */
  public Color getAtomSetColor(int seq) {
    // Returns the cached Color, or builds one from the stored RGB and caches it.
    int f = atomSetColorMode != null ? atomSetColorMode[seq] : SETCOLOR_DEFAULT;
    if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS) {
      return null;
    }
    Color c = atomSetColors != null ? atomSetColors[seq] : null;
    // The cache array is created with the RGB array's length. java.awt.Color(int) ignores the top
    // byte, so the color is opaque.
    if (c == null && atomSetRGBs != null) {
      if (atomSetColors == null) {
        atomSetColors = new Color[atomSetRGBs.length];
      }
      atomSetColors[seq] = c = new Color(atomSetRGBs[seq]);
    }
    return c;
  }

  /**
   * @return null if no specified Color is available
   * @see #setExtraLabelSetColorMode(int,int)
   * @see #setExtraLabelSetRGBs(int,int)
   */
  public Color getExtraLabelSetColor(int seq) {
    // Same lazy caching as getAtomSetColor, applied to extra-label sets.
    int colorMode = extraLabelSetColorMode != null ? extraLabelSetColorMode[seq] : SETCOLOR_DEFAULT;
    Color c;
    if (colorMode == SETCOLOR_DEFAULT || colorMode == SETCOLOR_COLORLESS) {
        c = null;
    }else{
      c = extraLabelSetColors != null ? extraLabelSetColors[seq] : null;
      if (c == null && extraLabelSetRGBs != null) {
        if (extraLabelSetColors == null) {
          extraLabelSetColors = new Color[extraLabelSetRGBs.length];
        }
        extraLabelSetColors[seq] = c = new Color(extraLabelSetRGBs[seq]);
      }
    }
    return c;
  }

  
  public int getBondSetSize() {
    // Counts bond RGB slots; 0 when none were set.
    return bondSetRGBs == null ? 0 : bondSetRGBs.length;
  }

  public double getBondSetThickness(int seq) {
    double thickness;
    // Unset or out-of-range entries read as 0.
    if (bondSetThickness != null && seq >= 0 && seq < bondSetThickness.length) {
      thickness = bondSetThickness[seq];
    } else {
      thickness = 0;
    }
    return thickness;
  }

  public void setBondSetThickness(int seq, double thickness) {
    if (bondSetThickness == null) {
      // Lazily 64 slots; writes outside that range are ignored.
      bondSetThickness = new double[64];
    }
    if (0 <= seq && seq < bondSetThickness.length) {
      bondSetThickness[seq] = thickness;
    }
  }

  /**
   * @return one of the MDocument.SETCOLOR_XXX constants
   * @see #setBondSetColorMode(int,int)
   */
  public int getBondSetColorMode(int seq) {
    // DEFAULT when no modes exist; otherwise seq must be in range.
    return bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
  }

  /**
   * @param m one of the MDocument.SETCOLOR_XXX constants
   */
  public void setBondSetColorMode(int seq, int m) {
    if (bondSetColorMode == null) {
      // Slot 0 starts COLORLESS, as for atom sets.
      bondSetColorMode = new byte[64];
      bondSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    bondSetColorMode[seq] = (byte)m;
  }

  /**
   * @return -1 if no specified RGB is available
   * @see #setBondSetRGB(int,int)
   * @see #setBondSetColorMode(int,int)
   * @see #getBondSetColorMode(int)
   */
  public int getBondSetRGB(int seq) {
    // Mode-first, as with getAtomSetRGB.
    int f = bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
    if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS) {
      return -1;
    }
    return bondSetRGBs != null ? bondSetRGBs[seq] : -1;
  }

  /**
   * Also calls setBondSetColorMode(seq,SETCOLOR_SPECIFIED);
   */
  public void setBondSetRGB(int seq, int rgb) {
    // Lazily creates modes and RGBs (all -1), sets SPECIFIED and clears any cached Color.
    if (bondSetColorMode == null) {
      bondSetColorMode = new byte[64];
      bondSetColorMode[0] = SETCOLOR_COLORLESS;
    }
    if (bondSetRGBs == null) {
      bondSetRGBs = new int[64];
      for (int i = 0; i < bondSetRGBs.length; i++) {
        bondSetRGBs[i] = -1;
      }
    }
    bondSetColorMode[seq] = SETCOLOR_SPECIFIED;
    bondSetRGBs[seq] = rgb;
    if (bondSetColors != null) {
      bondSetColors[seq] = null;
    }
  }

  /**
   * @return null if no specified Color is available
   * @see #setBondSetRGB(int,int)
   */
  public Color getBondSetColor(int seq) {
    // Builds and caches the Color from the RGB on first request.
    int f = bondSetColorMode != null ? bondSetColorMode[seq] : SETCOLOR_DEFAULT;
    if (f == SETCOLOR_DEFAULT || f == SETCOLOR_COLORLESS) {
      return null;
    }
    Color c = bondSetColors != null ? bondSetColors[seq] : null;
    if (c == null && bondSetRGBs != null) {
      if (bondSetColors == null) {
        bondSetColors = new Color[bondSetRGBs.length];
      }
      bondSetColors[seq] = c = new Color(bondSetRGBs[seq]);
    }
    return c;
  }

  // Replaces an atom with another one in all the objects of this document.
  void replaceAtomInGraphicsObjects(MolAtom orig, MolAtom a) {
    // Every object is asked, not only the structures, so graphics that refer to orig are re-linked
    // to a.
    for (int i = getObjectCount()-1; i >= 0; i--) {
      getObject(i).replaceAtom(orig, a);
    }
  }

  public String toString() {
    // Short class name, followed by the bracketed tail of the main graph's string when that string
    // ends in ']'.
    String s = super.toString();
    int i = s.lastIndexOf('.');
    StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i + 1) : s);
    MoleculeGraph m = getMainMoleculeGraph();
    if (m != null && !m.isEmpty()) {
      s = m.toString();
      // The tail runs from the first '[' to the end; it is added only when a ']' is the very last
      // character.
      i = s.indexOf('[');
      int j = s.lastIndexOf(']');
      if (i >= 0 && j == s.length() - 1) {
        sb.append(s.substring(i));
      }
    }
    return sb.toString();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Stream layout: version byte 4, property container, object count, the objects, the
    // main-structure index (-1 if none), input format, file positions, highlight indices, a flag
    // int, and then the sections that the flags enable.
    serializing = true;
    oos.writeByte(4);

    propertyContainer.writeExternal(oos);

    int n = getObjectCount();
    oos.writeInt(n);
    // Stays -1 when the main structure is not in the list.
    int k = -1;
    for (int i = 0; i < n; i++) {
      MObject o = getObject(i);
      oos.writeObject(o);
      if (o == mainMChemicalStruct) {
        k = i;
      }
    }
    oos.writeInt(k);

    oos.writeObject(inputFormat);
    oos.writeLong(fileStartPosition);
    oos.writeLong(fileEndPosition);
    // Highlights are written as list indices; an object not in the list is written as -1, which
    // readObject skips.
    n = highlightedObjects == null ? 0 : highlightedObjects.size();
    oos.writeInt(n);
    for (int i = 0; i < n; i++) {
      MObject o = (MObject)highlightedObjects.get(i);
      k = indexOf(o);
      oos.writeInt(k);
    }
    // Bits: 1 selection object, 2 atom colors, 4 bond colors, 8 atom fonts, 0x10 bond thickness,
    // 0x20 page settings. For example, a selection object plus atom colors gives 3.
    int f = (objectContainingSelection != null) ? 1 : 0;
    if (atomSetColorMode != null) {
      f |= 2;
    }
    if (bondSetColorMode != null) {
      f |= 4;
    }
    if (atomSetFonts != null) {
      f |= 8;
    }
    if (bondSetThickness != null) {
      f |= 0x10;
    }
    if (pageSettings != null) {
      f |= 0x20;
    }
    oos.writeInt(f);
    if ((f & 1) != 0) {
      oos.writeObject(objectContainingSelection);
    }
    // Writes one RGB and one mode per atom set; when no RGB array exists (only modes were set),
    // -1 is written as the RGB.
    if ((f & 2) != 0) {
      n = atomSetColorMode.length;
      oos.writeInt(n);
      for (int i = 0; i < n; i++) {
        oos.writeInt(atomSetRGBs != null ? atomSetRGBs[i] : -1);
        oos.writeByte(atomSetColorMode[i]);
      }
    }
    if ((f & 4) != 0) {
      n = bondSetColorMode.length;
      oos.writeInt(n);
      for (int i = 0; i < n; i++) {
        oos.writeInt(bondSetRGBs != null ? bondSetRGBs[i] : -1);
        oos.writeByte(bondSetColorMode[i]);
      }
    }
    if ((f & 8) != 0) {
      n = atomSetFonts.length;
      oos.writeInt(n);
      for (int i = 0; i < n; i++) {
        oos.writeObject(atomSetFonts[i]);
      }
    }
    if ((f & 0x10) != 0) {
      n = bondSetThickness.length;
      oos.writeInt(n);
      for (int i = 0; i < n; i++) {
        oos.writeDouble(bondSetThickness[i]);
      }
    }
    // Page settings are written last, after the set arrays.
    if ((f & 0x20) != 0) {
      pageSettings.writeExternal(oos);
    }
    // The flag is reset only on normal completion; an IOException thrown above leaves it true.
    serializing = false;
  }

  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    int n;
    int k;
    // Accepts versions 2 to 4 only; anything else raises IOException.
    int version = ois.readByte();
    if (version < 2) {
      throw new IOException(
          "Cannot deserialize document stored in obsolete format (" +
          version +
          ")");
    } else if (version > 4) {
      throw new IOException(
          "Cannot deserialize document with future version (" +
          version +
          ")");
    }
    property = new Prop();
    propertyContainer = new MPropertyContainer();
    // Version 2 streams have no property container, and an empty one is kept.
    if (version > 2) {
      propertyContainer.readExternal(ois);
    }
    n = ois.readInt();
    objects = new ArrayList();
    for (int i = 0; i < n; i++) {
      MObject o = (MObject)ois.readObject();
      // addObject re-links structure graphs to this document and notifies each object; the first
      // movie read becomes the main movie.
      addObject(o);
      if (o instanceof MMoleculeMovie && mainMMoleculeMovie == null) {
        mainMMoleculeMovie = (MMoleculeMovie)o;
      }
    }
    // With -1 the main structure stays null.
    k = ois.readInt();
    if (k >= 0) {
      mainMChemicalStruct = (MChemicalStruct)objects.get(k);
    }

    inputFormat = (String)ois.readObject();
    fileStartPosition = ois.readLong();
    fileEndPosition = ois.readLong();

    n = ois.readInt();
    // Indices resolve against the objects just read; negative ones are skipped.
    highlightedObjects = n != 0 ? new ArrayList() : null;
    for (int i = 0; i < n; i++) {
      k = ois.readInt();
      if (k >= 0) {
        highlightedObjects.add(getObject(k));
      }
    }
    // Versions below 4 stored the flags as a single byte.
    int f = version < 4 ? (int)ois.readByte() : ois.readInt();
    if ((f & 1) != 0) {
      objectContainingSelection = (MObject)ois.readObject();
    }
    if ((f & 2) != 0) {
      n = ois.readInt();
      atomSetColorMode = new byte[n];
      atomSetRGBs = new int[n];
      for (int i = 0; i < n; i++) {
        int rgb = ois.readInt();
        atomSetRGBs[i] = rgb;
        int cmode;
        // Older streams carry no mode byte, so an RGB of -1 means DEFAULT and any other value
        // SPECIFIED.
        if (version < 4) {
          cmode = rgb == -1 ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED;
        } else {
          cmode = ois.readByte();
        }
        atomSetColorMode[i] = (byte)cmode;
      }
    }
    if ((f & 4) != 0) {
      n = ois.readInt();
      bondSetColorMode = new byte[n];
      bondSetRGBs = new int[n];
      for (int i = 0; i < n; i++) {
        int rgb = ois.readInt();
        bondSetRGBs[i] = rgb;
        int cmode;
        if (version < 4) {
          cmode = rgb == -1 ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED;
        } else {
          cmode = ois.readByte();
        }
        bondSetColorMode[i] = (byte)cmode;
      }
    }
    if ((f & 8) != 0) {
      n = ois.readInt();
      atomSetFonts = new MFont[n];
      for (int i = 0; i < n; i++) {
        atomSetFonts[i] = (MFont)ois.readObject();
      }
    }
    if ((f & 0x10) != 0) {
      n = ois.readInt();
      bondSetThickness = new double[n];
      for (int i = 0; i < n; i++) {
        bondSetThickness[i] = ois.readDouble();
      }
    }
    // Without this flag, pageSettings stays null.
    if ((f & 0x20) != 0) {
      pageSettings = new PageSettings();
      pageSettings.readExternal(ois);
    }
  }

  /**
   * Returns the object containing the page setup information.
   *
   * @return The PageSettings
   */
  public PageSettings getPageSettings() {
    return pageSettings;
  }

  /**
   * Sets the object containing the page setup information.
   *
   * @param pageSettings The PageSettings as an object
   */
  public void setPageSettings(PageSettings pageSettings) {
    this.pageSettings = pageSettings;
  }


  /**
   * Sets a GUI Property Container for this Document
   *
   * @param gpc The Property Container as a MPropertyContainer for the Document
   */
  public void setGUIProperyContainer(MPropertyContainer gpc) {
	  this.guiProperyContainer = gpc;
  }
  /**
   * Returns with the GUI Property Container of the Document
   *
   * @return The Property Container of the Document as a MPropertyContainer object
   */
  public MPropertyContainer getGUIPropertyContainer() {
	  return guiProperyContainer;
  }

}
