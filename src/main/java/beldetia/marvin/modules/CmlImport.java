/*
 * Reads CML-style XML, including mrv-prefixed extension attributes, into Molecule, RgMolecule and
 * RxnMolecule objects, using the tag reader inherited from XmlImport. readMol scans for the next
 * molecule or reaction tag and hands it to readMol0 or readReaction. readMol00 then walks atom,
 * bond, atomArray, bondArray, property and nested molecule tags; nested molecules become Sgroups
 * through readSubMolecule. Bonds are queued as parallel reference lists and built by
 * processBondArrays once their atoms exist, and atom parities and link-node references are
 * resolved after that because they need ligand indices. Lookup tables live in nine-entry frames on
 * molStack, one frame per readMol00 call, and tag attributes are read from the tag most recently
 * returned by readNextTag, so they must be fetched before the next tag is read.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CmlImport extends XmlImport implements MolImportIface, StereoConstants {

    /**
     * Paired by index with REACTION_LIST_IDS: reactantList gives component type 0, agentList gives
     * 2 and productList gives 1, and that number is what readReaction passes to addComponent.
     */
    protected final static String[] REACTION_LIST_STRINGS =
        {"reactantList", "agentList", "productList"};
    protected final static int[] REACTION_LIST_IDS =
        {0, 2, 1};

    /**
     * Holds a stack of nine-element frames, pushed by pushMolStack and dropped by popMolStack.
     * From the top down, a frame holds the id-to-atom map, the atom-to-id map, the residue id map,
     * the Sgroup ref map, the parity map and the four parallel bond vectors. The get*Hash and
     * get*Array accessors index from the end, so they always see the innermost frame.
     */
    private Vector molStack = new Vector();
    /**
     * Running dimension of the molecule being read. readMol0 resets it to 0, and atom coordinates
     * can only raise it: 2 for a nonzero x or y, or for any x2/y2 array, and 3 for a nonzero z or
     * any x3/y3/z3 array.
     */
    private int dimension;
    /**
     * Set when an mrvLinkNodeOut value names an atom ID rather than a ligand index;
     * setLinkNodeOuters resolves those names once bonds exist. readMol0 clears it for each
     * top-level molecule.
     */
    private boolean linkNodeRefNeedsUpdating = false;

    /**
     * Stays null until readGlobalProperties finds a marvin header that carries at least one
     * key="value" attribute.
     */
    protected MPropertyContainer gProperties;
    /**
     * Depth of open cml tags. Because it is a field, it persists across readMol calls, so the
     * closing tag that brings it back to 0 ends the input.
     */
    protected int cmlLevel = 0;

    protected MPropertyContainer getGlobalProperties() {
        return gProperties;
    }


    public void initMolImport(MolInputStream is, String opts)
            throws java.io.IOException {
        initImport(is);
    }

    /**
     * Returns true when a molecule or reaction was read into mol. Returns false at the end of the
     * stream, when the outermost cml element closes, or when a closing molecule or reaction tag is
     * met before any opening one.
     */
    public boolean readMol(Molecule mol) throws java.io.IOException {
	mol.clearForImport("cml");

	// read first tag
	String s = null;

	// Advances tag by tag until an opening or self-closing molecule or reaction tag is found. The
	// loop ends with s pointing at that tag, whose attributes the readers below still need.
	while ((s = readNextTag()) != null) {

        // cml wrappers only adjust the nesting counter. For example, with two nested cml elements,
        // the first closing tag leaves cmlLevel at 1 and scanning continues; the second brings it
        // to 0 and readMol returns false.
        if(s.equalsIgnoreCase("cml")) {
            if(isTagClosing()) {
                cmlLevel--;
                if(cmlLevel == 0) return false;
            } else {
                cmlLevel++;
            }
            continue;
        }

	    // A closing molecule or reaction tag at this level means the current container holds
	    // nothing further to read.
	    if (s.equals("molecule") || s.equals("reaction")) {
		if (!isTagClosing() || isTagSingle()) {
		    break;
		}
		return false;
	    }

	    // Any other opening element is skipped together with its body, so molecule tags nested
	    // inside unknown elements are not found.
	    if (!isTagClosing()) {
		skipTag(s);
	    }
	}

	// check first tag
	boolean ret = false;

	// If readNextTag hit the end of input, s is null and control falls through to the final
	// branch, which records the positions and returns false.
	if ((s != null) && s.equals("molecule")) {
	    readMol0(mol);
	    ret = true;
	} else if ((s != null) && s.equals("reaction")) {

	    // cannot read a reaction into a non-reaction mol
	    RxnMolecule rxn = null;

	    // Picks the reaction target. An RxnMolecule is used directly. An RgMolecule reuses its
	    // root when that root is an RxnMolecule, and otherwise gets a fresh RxnMolecule installed
	    // as its root. Any other molecule type makes rxn stay null and triggers the exception
	    // below.
	    if (mol instanceof RxnMolecule) {
		rxn = (RxnMolecule)mol;
	    } else if (mol instanceof RgMolecule) {
		RgMolecule rgmol = (RgMolecule)mol;
		Molecule m = rgmol.getRoot();

		if (m instanceof RxnMolecule) {
		    rxn = (RxnMolecule)m;
		} else {
		    rgmol.setRoot(rxn = new RxnMolecule());
		}
	    }

	    if (rxn == null) {
		throw new MolFormatException("cannot read reaction into " +
					     "non-reaction molecule object");
	    } 
	    readReaction(rxn);
	    ret = true;
	} else {

	    // nothing to read, only set the positions
	    mol.setStartPosition(getCurrentTagFilePos());
	    mol.setEndPosition(getCurrentTagFilePos());
	}

	// These post-processing steps run only after a successful read, so a false return leaves the
	// molecule without them.
	if (ret) {
	    MolImportUtil.fixBeilsteinRDF(mol);
	    mol.setGUIContracted(false);
	    mol.revalidateCoordDependentProps();
	}
	return ret;
    }

    /**
     * Reads the body of a reaction element up to its closing tag. Each molecule inside a
     * reactantList, agentList or productList becomes a separate Molecule added as a component of
     * the matching type. Hitting end of input before the closing reaction tag throws.
     */
    protected final void readReaction(RxnMolecule rxn) throws java.io.IOException {
	rxn.setStartPosition(getCurrentTagFilePos());

	// The title, arrowType, absStereo and arrow coordinate attributes all belong to the opening
	// reaction tag, so they must be read before the loop fetches the next tag.
	String name = getTagProperty("title");
	if (name != null) {
	    rxn.setName(name);
	}

        String arrowType = getTagProperty("arrowType");
        if(arrowType != null) {
            rxn.setReactionArrowType(arrowType);
        }

	readAbsStereo(rxn);
        readReactionArrow(rxn);

	// find molecules
	String s;

	// A nested opening reaction tag is rejected; the closing tag records the end position and
	// finishes the read.
	while ((s = readNextTag()) != null) {
	    if (s.equals("reaction")) {
		if (isTagClosing()) {
		    rxn.setEndPosition(getCurrentTagFilePos());

		    return;
		}
		throw new MolFormatException("<reaction> cannot be nested");
	    }

	    // A propertyList directly inside the reaction fills the reaction's own property container.
	    if(s.equals("propertyList")) {
		readPropertyList(rxn.properties());
		continue;
            }

	    // Tries each of the three list names. When one matches, the inner loop consumes tags up to
	    // that list's closing tag.
	    boolean found = false;
	    for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
		String rxlstr = REACTION_LIST_STRINGS[i];
		if(s.equals(rxlstr)) {
		    int f = REACTION_LIST_IDS[i];
		    // found the correct reactant(List),
		    // agent(List) or product(List)
		    while((s = readNextTag()) != null) {
			// Each molecule in the list is read with readMol0, which also resets dimension, so the
			// reaction's dimension ends up being that of the last molecule read.
			if (s.equals("molecule")) {
			    Molecule m = new Molecule();
			    m.setInputFormat("cml");
			    readMol0(m);
			    rxn.addComponent(m, f);
			    continue;
			}
			else if (!s.equals(rxlstr)) {
			    if (!isTagClosing()) {
				skipTag(s);
			    }
			    continue;
			}
			else if(!isTagClosing()) {
			    throw new MolFormatException("<" + rxlstr +
						    "> cannot be nested");
			}
			break;
		    }
		    found = true;
		}
	    }

            // Runs after every tag in the reaction body and copies whatever dimension the most
            // recently read molecule left behind.
            rxn.setDim(dimension);

	    // attempt to skip over unknown tags
            if (!found && !isTagClosing()) {
		skipTag(s);
	    }
	}
	throw new MolFormatException("unexpected end of file");
    }

    /**
     * Sets the reaction arrow only when all four attributes x1, y1, x2 and y2 are present on the
     * opening reaction tag. For example, with x1, y1 and x2 given but y2 missing, hasAllCoords
     * ends up false and no arrow is set.
     */
    private void readReactionArrow(RxnMolecule rxn) throws java.io.IOException {
        DPoint3[] aPoints = {new DPoint3(), new DPoint3()};
        boolean hasAllCoords = false;
        String tagAttr = getTagProperty("x1");
        hasAllCoords = tagAttr != null;
        if(hasAllCoords) {
            // new Double throws NumberFormatException for a value that is not a number; it is not
            // caught here.
            Double coord = new Double(tagAttr);
            aPoints[0].x = coord.doubleValue();
        }
        tagAttr = getTagProperty("y1");
        // Each later coordinate is accepted only if every earlier one was present; once one is
        // missing, hasAllCoords stays false for the rest of the chain.
        if(tagAttr != null && hasAllCoords) {
            Double coord = new Double(tagAttr);
            aPoints[0].y = coord.doubleValue();
        } else hasAllCoords = false;
        tagAttr = getTagProperty("x2");
        if(tagAttr != null && hasAllCoords) {
            Double coord = new Double(tagAttr);
            aPoints[1].x = coord.doubleValue();
        } else hasAllCoords = false;
        tagAttr = getTagProperty("y2");
        if(tagAttr != null && hasAllCoords) {
            Double coord = new Double(tagAttr);
            aPoints[1].y = coord.doubleValue();
        } else hasAllCoords = false;

        if(hasAllCoords) rxn.setReactionArrow(aPoints);
    }

    /**
     * Reads one molecule element, whose opening tag is current, into mol up to its matching
     * closing tag. The title and absStereo attributes are read before readMol00 moves on to the
     * child tags.
     */
    protected final void readMol0(Molecule mol)
            throws java.io.IOException {
        // Stale atom-ID link-node references from an earlier molecule must not trigger resolution
        // in this one.
        linkNodeRefNeedsUpdating = false;
	mol.setStartPosition(getCurrentTagFilePos());

	// cml molecule title
	String name = getTagProperty("title");
	if (name != null) {
	    mol.setName(name);
	}

	// absolute stereo flag
	readAbsStereo(mol);

	// 2D or 3D conformation
	dimension = 0;
	// The dimension is cleared before the atoms are read and replaced afterwards with the value
	// that readAtom and the atomArray coordinates accumulated.
	mol.setDim(0);
	readMol00(mol, null);
        mol.setDim(dimension);

	// eureka - we are done!
	mol.setEndPosition(getCurrentTagFilePos());
    }

    /**
     * An absStereo value of exactly "true" sets the flag, and any other present value clears it.
     * If the attribute is absent, the molecule keeps its current setting.
     */
    private void readAbsStereo(Molecule mol) {
	String absc = getTagProperty("absStereo");

	if (absc != null) {
	    mol.setAbsStereo(absc.equals("true"));
	}
    }


    /**
     * An RgMolecule can take a reaction as its root, so molecules created here can receive either
     * a molecule or a reaction from readMol.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean isSkippingSupported() {
        return true;
    }

    /**
     * Advances past the next opening (non-self-closing) molecule or reaction element, body
     * included. It returns true after skipping one and false when the input ends first. Tag names
     * are compared case-insensitively here, unlike in readMol.
     */
    public boolean skipMol() throws java.io.IOException {
	String s;

	while ((s = readNextTag()) != null) {
	    if ((s.equalsIgnoreCase("molecule") ||
		 s.equalsIgnoreCase("reaction")) &&
		(!isTagSingle() && !isTagClosing())) {
		skipTag(s);

		return true;
	    }
	}
	return false;
    }


    /**
     * Turns an IOException from the line scan into a false result.
     */
    public boolean skipToNext() {
        try {
            return skipMolecule();
        } catch(IOException ex) {
            return false;
        }
    }

    /**
     * Works on raw text lines rather than tags: it reads lines until one contains the literal text
     * </molecule>, so it does not track nesting or reactions.
     */
    private boolean skipMolecule() throws IOException {
        String l;
        while((l = inputStream.readLine()) != null) {
            if(l.trim().indexOf("</molecule>") >= 0) return true;
        }

        return false;
    }


    /**
     * Reads child tags of the current molecule element into mol until the closing molecule tag.
     * psg is the enclosing Sgroup when a superatom's contents are being read and null at top
     * level. The frame pushed at the start is popped in the finally block even when parsing
     * throws.
     */
    private void readMol00(Molecule mol, Sgroup psg)
            throws java.io.IOException {
	// Nested Sgroup contents get a frame that starts with copies of the parent's id and Sgroup-ref
	// maps, so their atoms and sgroupRefs can name parent entries.
	pushMolStack(psg != null);

	// Becomes true once queued bonds have been turned into MolBond objects. After that, any
	// further bond or bondArray tag throws "bonds already specified".
	boolean bondsProcessed = false;

	try {
	    // find atoms
	    String s;
	    // Counts atoms defined so far, either from the atomID list of an atomArray or one per atom
	    // tag. It is passed to endReuse at the end.
	    int na = 0;
	    // These counters track element nesting. A propertyList is ignored while inside an atom or
	    // bond array, and an array tag is ignored while inside a property list or the other kind
	    // of array.
	    int inPropertyList = 0;
	    int inAtomArray = 0; // flag; 1 if inside an atomArray
	    int inBondArray = 0; // flag; 1 if inside an bondArray

	    while ((s = readNextTag()) != null) {
		// Only a non-self-closing closing molecule tag ends this level; nested molecules are
		// consumed by readSubMolecule before the loop sees their closing tags.
		if (s.equalsIgnoreCase("molecule") &&
		    isTagClosing() && !isTagSingle())
		    break;
		if(s.equalsIgnoreCase("propertyList")) {
		    if(inAtomArray != 0 || inBondArray != 0) continue;

		    if(isTagClosing()) {
			inPropertyList--;
		    }
		    else {
			inPropertyList++;
		    }
		}
		else if (s.equalsIgnoreCase("atomArray")) {
		    if(inPropertyList != 0 || inBondArray != 0) continue;

		    // A self-closing atomArray carries all atom data in its attributes, so it is read
		    // without changing the nesting counter.
		    if(isTagSingle()) {
		        na = initUsingAtomArrayAttributes(mol, psg);
		    }
		    else if(isTagClosing()) {
		        inAtomArray--;
		    }
		    else {
		        na = initUsingAtomArrayAttributes(mol, psg);
		        inAtomArray++;
		    }
		}
		else if(s.equalsIgnoreCase("bondArray")) {
		    // This check runs before the nesting filter, so even a bondArray inside a property
		    // list throws once bonds have been built.
		    if(bondsProcessed) {
			throw new MolFormatException("bonds already specified");
		    }

		    if(inPropertyList != 0 || inAtomArray != 0) continue;

		    // A self-closing bondArray must supply atomRefs1, atomRefs2 and order; an opening one
		    // may instead contain bond child tags.
		    if(isTagSingle()) {
		        initUsingBondArrayAttributes(true);
		    }
		    else if(isTagClosing()) {
		        inBondArray--;
		    }
		    else {
		        initUsingBondArrayAttributes(false);
		        inBondArray++;
		    }
		}
		else {
		    // Queued bonds are built before a nested molecule is read, so the parent's bonds exist
		    // when its Sgroups are set up. A later bond tag at this level then throws.
		    if (s.equalsIgnoreCase("molecule")) {
			bondsProcessed |= processBondArrays(mol);
			readSubMolecule(s, mol, psg);
			continue;
		    } else {
			if (s.equalsIgnoreCase("property")) {
			    // Properties are stored only at propertyList depth 0 or 1, so property tags in
			    // deeper property lists fall through to the nesting checks without being read.
			    if((inPropertyList == 0 || inPropertyList == 1)
				    && !isTagClosing()) {
				readProperty(s, mol.properties());
				continue;
			    }
			} else if (s.equalsIgnoreCase("atom")) {
			    // Atoms are handled here whether or not an atomArray is open, and the continue
			    // skips the array-specific block further down.
			    readAtom(mol, !isTagClosing(), psg);
			    na++;
			    continue;
			} else if (s.equalsIgnoreCase("bond")) {
			    if (bondsProcessed) {
				throw new MolFormatException("bonds already specified");
                            }

			    // internal tags are not read for closing tags
			    readBond(!isTagClosing());
			    continue;
			} else if (!isTagClosing() && inAtomArray == 0 && inBondArray == 0) {
			    skipTag(s);
			}
		    }
		}

		// check array nesting
		if(inAtomArray > 1) throw new MolFormatException("<atomArray> cannot be nested");
		if(inAtomArray < 0) throw new MolFormatException("</atomArray> closing without opening");
		if(inBondArray > 1) throw new MolFormatException("<bondArray> cannot be nested");
		if(inBondArray < 0) throw new MolFormatException("</bondArray> closing without opening");

		if(inAtomArray == 1) {
		    if (s.equalsIgnoreCase("atom")) {
			readAtom(mol, !isTagClosing(), psg);
			na++;
		    }
		}
		else if(inBondArray == 1) {
		    if(s.equalsIgnoreCase("bond")) {
			if (bondsProcessed) {
			    throw new MolFormatException("bonds already specified");
			}

			// internal tags are not read for closing tags
			readBond(!isTagClosing());
		    }
		}
	    }

	    // Commits any bonds still queued, then finishes in a fixed order. Parities and link-node
	    // outer references both look up ligand indices, so they must come after the bonds exist,
	    // and the valence check comes last.
	    processBondArrays(mol);
	    mol.endReuse(na);
	    setAtomParities(mol);
            setLinkNodeOuters(mol);
	    mol.valenceCheck();
	} finally {
	    // Drops this call's nine-entry frame so the caller's tables are back on top.
	    popMolStack();
	}
    }

    /**
     * Turns atom-ID references parked in the LINKNODE_OUTER0 and LINKNODE_OUTER1 query properties
     * into ligand indices. This has to happen after bonds are built, because getLigandIndex
     * searches the atom's bonded neighbours. LINKNODE_OUTER1 is looked at only for atoms that also
     * carry LINKNODE_OUTER0.
     */
    private void setLinkNodeOuters(Molecule mol) {
        if(linkNodeRefNeedsUpdating) {
                Hashtable ahash = null;
            int ac = mol.getAtomCount();
            for(int i = 0; i < ac; i++) {
                MolAtom atom = mol.getAtom(i);
                Object aRef = atom.getQProp("LINKNODE_OUTER0");
                if(aRef != null) {
                    // The id map is fetched only when the first reference is found, and it comes
                    // from the current frame, which readMol00 has not popped yet.
                    if(ahash == null) ahash = getIdAtomHash();
                    MolAtom aa = (MolAtom)ahash.get(aRef);
                    int outer0 = atom.getLigandIndex(aa);
                    atom.setLinkNodeOuterAtom(0, outer0);
                    // The temporary reference is removed once it has been converted into an index.
                    atom.setQProp("LINKNODE_OUTER0", null);

                    aRef = atom.getQProp("LINKNODE_OUTER1");
                    if(aRef != null) {
                        aa = (MolAtom)ahash.get(aRef);
                        int outer1 = atom.getLigandIndex(aa);
                        atom.setLinkNodeOuterAtom(1, outer1);
                        atom.setQProp("LINKNODE_OUTER1", null);
                    }
                }
            }
        }
    }

    /**
     * Appends whitespace-separated tokens from atomRefs1, atomRefs2 and order onto the current
     * frame's parallel bond vectors. For example, atomRefs1="a1 a2", atomRefs2="a2 a3" and
     * order="1 2" queue the bonds a1-a2 (order 1) and a2-a3 (order 2). processBondArrays later
     * requires all four vectors to have the same length.
     */
    private void initUsingBondArrayAttributes(boolean isSingle) throws IOException {
        String array;
        if((array = getTagProperty("atomRefs1")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            Vector h = getBondAtomRefs1Array();
            while(st.hasMoreTokens()) {
                String ref1 = st.nextToken();
                h.addElement(ref1);
            }
        }
        else if(isSingle) {
            throw new MolFormatException("Empty <bondArray> tag must have an atomRefs1 attribute");
        }

        if((array = getTagProperty("atomRefs2")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            Vector h = getBondAtomRefs2Array();
            while(st.hasMoreTokens()) {
                String ref2 = st.nextToken();
                h.addElement(ref2);
            }
        }
        else if(isSingle) {
            throw new MolFormatException("Empty <bondArray> tag must have an atomRefs2 attribute");
        }

        // Each order token also pushes an empty one-slot extra-property array, which keeps the
        // extra-property vector the same length as the others. A null slot means a plain MolBond
        // is built rather than a query bond.
        if((array = getTagProperty("order")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            Vector h = getBondFlagsArray();
            Vector h1 = getBondXPropsArray();
            while(st.hasMoreTokens()) {
                String ord = st.nextToken();
                h.addElement(new Integer(readBondOrder(ord, 0)));
                h1.addElement(new Object[1]);
            }
        }
        else if(isSingle) {
            throw new MolFormatException("Empty <bondArray> tag must have an order attribute");
        }
    }

    /**
     * Reads property children into props until the closing propertyList tag; other opening
     * elements are skipped with their bodies. If the input ends first, the method simply returns.
     */
    protected void readPropertyList(MPropertyContainer props)
            throws java.io.IOException {
	String s;
	while ((s = readNextTag()) != null) {
	    if(s.equalsIgnoreCase("property")) {
	        if(!isTagClosing()) {
		    readProperty(s, props);
            }
	    } else if(s.equalsIgnoreCase("propertyList") && isTagClosing()) {
	        return;
	    } else {
		if(!isTagClosing()) {
		    skipTag(s);
		}
	    }
	}
    }


    /**
     * Replaces the contents of smol with the atoms named in the current tag's atomRefs attribute.
     * It returns false and leaves smol empty when the attribute is absent, and throws when an ID
     * is not in the current frame's id map.
     */
    private boolean readSelectionMol(SelectionMolecule smol)
            throws java.io.IOException {
	Hashtable h = getIdAtomHash();
	smol.removeAll();

	String array;
        if((array = getTagProperty("atomRefs")) != null) {
	    StringTokenizer st = new StringTokenizer(array);
            while(st.hasMoreTokens()) {
                String sid = st.nextToken();
		MolAtom a = (MolAtom)h.get(sid);
		
		if(a == null) {
		    throw new MolFormatException("unknown atom ID \"" + sid + "\"");
		}
		smol.add(a);
            }

	    return true;
        }
        return false;
    }


    /**
     * Builds atoms from the attributes of an atomArray tag. The atomID tokens create one atom per
     * index, and every other attribute is a whitespace-separated list applied position by position
     * to mol.getAtom(i1). It returns the number of IDs, or 0 without doing anything when atomID is
     * missing.
     */
    private int initUsingAtomArrayAttributes(Molecule mol, Sgroup psg)
            throws java.io.IOException {
        int na = 0;
        String array;
        if((array = getTagProperty("atomID")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            int i = 0;
            Hashtable h = getIdAtomHash();
            Hashtable h2 = getAtomIdHash();
            while(st.hasMoreTokens()) {
                String id = st.nextToken();
                // Each ID gets a carbon atom (atomic number 6) at index i; elementType below
                // replaces the element. Both directions of the id mapping are recorded so bonds
                // and Sgroup rewiring can find the atom.
                MolAtom a = mol.reuseAtom(6, i);
                h.put(id, a);
                h2.put(a, id);
                i++;
            }
            na = i;

            // Elements are set before rgroupRef and sgroupRef, because setAtomSgroupRef checks
            // whether an atom's element is the R-group placeholder.
            if((array = getTagProperty("elementType")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String sym = st1.nextToken();
                    setElementType(mol.getAtom(i1), sym);
                    i1++;
                }
            }

	    // rgroupRefs are read before sgroupRefs, which need to know
	    // whether an atom is an R-group atom
	    boolean[] isRgroup = null;
            if((array = getTagProperty("rgroupRef")) != null) {
		isRgroup = new boolean[mol.getAtomCount()];

                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
		    isRgroup[i1] = setAtomRgroupRef(mol.getAtom(i1), s);
		    i1++;
                }
            }

            // A nonzero token attaches the atom at that index to the superatom Sgroup with that
            // reference, or replaces the atom with the Sgroup's super atom (see setAtomSgroupRef).
            if((array = getTagProperty("sgroupRef")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomSgroupRef(mol, i1, s, psg,
				    isRgroup != null && isRgroup[i1]);
                    i1++;
                }
            }

            if((array = getTagProperty("attachmentPoint")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomAttach(mol.getAtom(i1), s, mol);
                    i1++;
                }
            }

            // Non-numeric tokens leave that atom's mass number unchanged but still consume a
            // position, so later tokens stay aligned with their atoms.
            if((array = getTagProperty("isotope")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int iso = Integer.parseInt(s);
                        mol.getAtom(i1).setMassno(iso);
                    } catch(NumberFormatException ex) {
                    }
                    i1++;
                }
            }

            if((array = getTagProperty("formalCharge")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        // A leading plus sign is removed before parsing, so "+1" and "1" both give
                        // charge 1.
                        if(s.startsWith("+")) s = s.substring(1);
                        int chg = Integer.parseInt(s);
                        mol.getAtom(i1).setCharge(chg);
                    } catch(NumberFormatException ex) {
                    }
                    i1++;
                }
            } else { // no formal charge values are to be taken into account: set all charges to 0
                for(int i1 = 0; i1 < mol.getAtomCount(); i1++) {
                        mol.getAtom(i1).setCharge(0);
                }
            }

            // The value is the total hydrogen count, and the implicit part is what remains after
            // explicit hydrogens. For example, hydrogenCount 3 on an atom with 1 explicit hydrogen
            // sets the implicit count to 2.
            if((array = getTagProperty("hydrogenCount")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int h1 = Integer.parseInt(s);
                        MolAtom a = mol.getAtom(i1);
                        int hx = a.getExplicitHcount();
                        a.setImplicitHcount(h1 - hx);
                    } catch(NumberFormatException ex) {
                    }
                    i1++;
                }
            }

            if((array = getTagProperty("mrvValence")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    // A "-" token is a placeholder that leaves that atom's valence untouched.
                    if(!s.equals("-")) {
                        try {
                            int v = Integer.parseInt(s);
                            MolAtom a = mol.getAtom(i1);
                            a.setValenceProp(v);
                        } catch(NumberFormatException ex) {
                        }
                    }
                    i1++;
                }
            }

            if((array = getTagProperty("residueType")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setResidueType(mol.getAtom(i1), s);
                    i1++;
                }
            }

            // Residue IDs are numbered through the frame's residue map, so the same ID used in
            // atom tags and in this list maps to the same sequence number.
            if((array = getTagProperty("residueId")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                Hashtable h1 = getAtomResidueIdHash();
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setResidueSeq(mol.getAtom(i1), s, h1);
                    i1++;
                }
            }

            // Atom-name lookup depends on the residue type, so residueType must be applied before
            // this list.
            if((array = getTagProperty("residueAtomName")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    MolAtom a = mol.getAtom(i1);
                    setResidueAtomId(a, s);
                    i1++;
                }
            }

            if((array = getTagProperty("mrvMap")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int map = Integer.parseInt(s);
                        mol.getAtom(i1).setAtomMap(map);
                    } catch(NumberFormatException ex) {
                    }
                    i1++;
                }
            }

            if((array = getTagProperty("reactionStereo")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomRxnStereo(mol.getAtom(i1), s);
                    i1++;
                }
            }

	    if((array = getTagProperty("mrvStereoGroup")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setAtomStereoGroup(mol.getAtom(i1), s);
		    i1++;
		}
	    }

	    if((array = getTagProperty("mrvSpecIsotopeSymbolPreferred")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setSpecIsotopeSymbolPreferred(mol.getAtom(i1), s);
		    i1++;
		}
	    }

	    if((array = getTagProperty("radical")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setAtomRadical(mol.getAtom(i1), s);
		    i1++;
		}
	    }

            if((array = getTagProperty("mrvQueryProps")) != null) {
                StringTokenizer st1 = new StringTokenizer(array);
                int i1 = 0;
                while(st1.hasMoreTokens()) {
                    String s = st1.nextToken();
		    setAtomQueryProps(mol.getAtom(i1), s);
                    i1++;
                }
            }

	    if((array = getTagPropertyEscaped("mrvAlias")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setAtomAlias(mol.getAtom(i1), s);
		    i1++;
		}
	    }

	    if((array = getTagPropertyEscaped("mrvExtraLabel")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setAtomExtraLabel(mol.getAtom(i1), s);
		    i1++;
		}
	    }

	    if((array = getTagPropertyEscaped("mrvPseudo")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setPseudoAtomName(mol.getAtom(i1), s);
		    i1++;
		}
	    }

	    // Unlike the numeric lists above, a non-integer token here is not caught, and its
	    // NumberFormatException propagates to the caller.
	    if((array = getTagPropertyEscaped("mrvSetSeq")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    int k = Integer.parseInt(s);
		    mol.getAtom(i1).setSetSeq(k);
		    i1++;
		}
	    }

	    if((array = getTagPropertyEscaped("mrvSetExtraLabelSeq")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    int k = Integer.parseInt(s);
		    mol.getAtom(i1).setExtraLabelSetSeq(k);
		    i1++;
		}
	    }
		    
            if((array = getTagPropertyEscaped("mrvLinkNodeRep")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    setLinkNodeRep(mol.getAtom(i1), s);
		    i1++;
		}
            }

	    // Tokens may name atom IDs that are only resolved after bonds exist; storeLinkNodeOuters
	    // flags that case.
	    if((array = getTagPropertyEscaped("mrvLinkNodeOut")) != null) {
		StringTokenizer st1 = new StringTokenizer(array);
		int i1 = 0;
		while(st1.hasMoreTokens()) {
		    String s = st1.nextToken();
		    storeLinkNodeOuters(mol.getAtom(i1), s);
		    i1++;
		}
	    }

            // convert X/Y/Z[23] coordinate arrays into coordinates
            // X/Y and maybe that Z too
            for(int i1 = 2; i1 <= 3; i1++) {
                // The outer loop selects the suffix 2 or 3 and the inner one the axis, so the
                // attributes are tried in the order x2, y2, z2, x3, y3, z3. A 3-suffixed array is
                // read after the 2-suffixed one for the same axis and overwrites it.
                for(int j = 0; j < 3; j++) {
                    // 'x' + j gives 'x', 'y' and 'z' for j = 0, 1 and 2, which the branches below
                    // map to setX, setY and setZ.
                    char c = (char)('x' + j); // ordering is important!
                    if((array = getTagProperty(new StringBuffer().append(String.valueOf(c)).append(i1).toString())) != null) {
                        // The mere presence of an array sets the dimension, even if all its values
                        // are zero: any x2/y2/z2 array raises it to at least 2, and any x3/y3/z3
                        // array forces 3.
                        if(i1 == 2 && dimension < 2)
                            dimension = 2;
                        else if(i1 == 3)
                            dimension = 3;
                        StringTokenizer st1 = new StringTokenizer(array);
                        int k = 0;
                        while (st1.hasMoreTokens()) {
                            String s = st1.nextToken();
                            MolAtom a = mol.getAtom(k);
                            try {
                                double v = Double.valueOf(s).doubleValue();
                                if(j == 0) a.setX(v);
                                else if(j == 1) a.setY(v);
                                else a.setZ(v);
                            } catch(NumberFormatException ex) {
                                // ignore non-number coordinates
                            }
                            k++;
                        }
                    }
                }
            }

            return na;
        }
        return 0;
    }


    /**
     * Parses an mrvLinkNodeOut value: either "-" (none), a single ligand index, or two
     * comma-separated entries. Each entry is a ligand index or an atom ID starting with "a". For
     * example, "a2,4" parks "a2" in LINKNODE_OUTER0 with out1 = -1 and sets out2 = 4;
     * setLinkNodeOuters later replaces outer 0 with a2's ligand index.
     */
    private void storeLinkNodeOuters(MolAtom atom, String value) {
	int k = value.indexOf(',');
	int out1 = -1, out2 = -1;

	// The comma must come after at least one character; a value that starts with a comma is parsed
	// as a single integer instead.
	if (k > 0) {
	    String value1 = value.substring(0, k);

	    if (value1.startsWith("a")) {
		atom.setQProp("LINKNODE_OUTER0", value1);
		linkNodeRefNeedsUpdating = true;
	    } else {
		out1 = Integer.parseInt(value1);
	    }

	    String value2 = value.substring(k + 1);

	    if (value2.startsWith("a")) {
		atom.setQProp("LINKNODE_OUTER1", value2);
		linkNodeRefNeedsUpdating = true;
	    } else {
		out2 = Integer.parseInt(value2);
	    }
	} else if (!value.equals("-")) {
	    out1 = Integer.parseInt(value);
        }

	// Both outer slots are written every time, so an entry that is not set explicitly becomes -1.
	atom.setLinkNodeOuterAtom(0, out1);
	atom.setLinkNodeOuterAtom(1, out2);
    }


    /**
     * Turns the queued bond data of the current frame into bonds on mol. It returns false when
     * nothing is queued, throws when the four vectors differ in length or a reference names an
     * unknown atom, and otherwise adds the bonds, empties the vectors and returns true.
     */
    private boolean processBondArrays(Molecule mol)
            throws java.io.IOException {
        Vector refs1 = getBondAtomRefs1Array();
        Vector refs2 = getBondAtomRefs2Array();
        Vector flagsv = getBondFlagsArray();
        Vector xpropsv = getBondXPropsArray();
        int nb = refs1.size();

        if(nb == 0) return false;

        if(refs2.size() == nb && flagsv.size() == nb && xpropsv.size() == nb) {
            Hashtable h = getIdAtomHash();

            for(int i = 0; i < nb; i++) {
                String ref1 = (String)refs1.elementAt(i);
                String ref2 = (String)refs2.elementAt(i);

                MolAtom a1 = (MolAtom)h.get(ref1);
                MolAtom a2 = (MolAtom)h.get(ref2);

                if(a1 == null || a2 == null)
                    throw new MolFormatException("Atom " +
                        (a1 == null ? ref1 : ref2) + " does not exist in bond definition "
                        + ref1 + "-" + ref2);

                int f = 0;
                if(flagsv.size() != 0) {
                    f = ((Integer)flagsv.elementAt(i)).intValue();
                }
                Object[] xprops = (Object[])xpropsv.elementAt(i);
                String qprops = (String)xprops[0];
                MolBond b;
                // A bond that carries mrvQueryProps becomes a query bond built from that string,
                // and its order flags are not used; otherwise a MolBond is built with the
                // collected flags.
                if(qprops != null)
                    b = createQueryBond(a1, a2, qprops);
                else
                    b = new MolBond(a1, a2, f);
                // An explicit bond to a hydrogen takes one hydrogen from the partner's implicit
                // count, if the count is positive. For example, a carbon with 4 implicit hydrogens
                // bonded to an H atom ends with 3.
                if(a1.getAtno() == 1) { // implicit hydrogens to explicit
                    int h2 = a2.getNonQueryImplicitHcount();
                    if(h2 > 0) a2.setNonQueryImplicitHcount(h2 - 1);
                }
                if(a2.getAtno() == 1) {
                    int h1 = a1.getNonQueryImplicitHcount();
                    if(h1 > 0) a1.setNonQueryImplicitHcount(h1 - 1);
                }
                mol.add(b);
            }

            // Clearing the vectors makes a second call on the same frame return false, which is
            // why the final call in readMol00 is harmless after an earlier commit.
            refs1.removeAllElements();
            refs2.removeAllElements();
            flagsv.removeAllElements();
            xpropsv.removeAllElements();

            return true;
        }
        else {
            throw new MolFormatException("Bond arrays must have equal size");
        }
    }


    /**
     * Handles a molecule element nested in another molecule. When it has an id (or molID) and a
     * recognised Sgroup role, it creates or completes the matching Sgroup on mol and links it
     * under psg. It then reads deeper nested molecules, except for superatoms, whose contents are
     * read directly. Results are registered in the frame's Sgroup ref map under the same id.
     */
    private void readSubMolecule(String s, Molecule mol, Sgroup psg)
            throws java.io.IOException {
        // This is false only when the tag is a molecule tag that is both closing and self-closing,
        // and in that case no nested molecules are read after the Sgroup is set up.
        boolean isParentSgroup = !s.equalsIgnoreCase("molecule") || !isTagClosing() || !isTagSingle();

	Hashtable sghash = getAtomSgroupRefHash();

	String role = getTagProperty("role");

	// make new Sgroup
	String id = getMolID();
	// A sub-molecule without a role attribute is not treated as an Sgroup.
	if ((id != null) && (role != null) && (role.equals("Sgroup") ||
			     role.equals("SuperatomSgroup") ||
			     role.equals("MultipleSgroup") ||
			     role.equals("DataSgroup") ||
			     role.equals("ComponentSgroup") ||
			     role.equals("MixtureSgroup") ||
			     role.equals("FormulationSgroup"))) {
	    // Atoms with a matching sgroupRef may already have created a SuperatomSgroup under this
	    // id, and that one is reused. Otherwise a new one is made from the role; role "Sgroup" has
	    // no constructor branch, so it ends the call here.
	    Sgroup sg = (Sgroup)sghash.get(id);

	    if (sg == null) {
		if (role.equals("SuperatomSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_SUPERATOM);
		} else if (role.equals("MultipleSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_MULTIPLE);
		} else if (role.equals("DataSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_DATA);
		} else if (role.equals("ComponentSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_COMPONENT);
		} else if (role.equals("MixtureSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_MIXTURE);
		} else if (role.equals("FormulationSgroup")) {
		    sg = new Sgroup(mol, Sgroup.ST_FORMULATION);
		} else {
		    return; // currently not supported
		}
	    }

	    // set Sgroup parent association
	    if (psg != null) {
		psg.addChildSgroup(sg);
	    }

	    String title = getTagProperty("title");
	    if (title != null) {
		sg.setSubscript(title);
	    }

	    // Superatom label attributes: leftname and rightname are passed as found, even when null,
	    // and labelcenter is either "AUTO", stored as -1, or an integer.
	    if (sg instanceof SuperatomSgroup) {
		SgroupAtom supat =
		    ((SuperatomSgroup)sg).getSuperAtom();

		supat.setLeftName(getTagProperty("leftname"));
		supat.setRightName(getTagProperty("rightname"));
		String center = getTagProperty("labelcenter");
		if (center != null) {
		    if (center.equals("AUTO")) {
			supat.setLabelCenter(-1);
		    } else {
			int k = Integer.parseInt(center);
			supat.setLabelCenter(k);
		    }
		}

	    }

	    // The atoms gathered under sg through sgroupRef are moved into a new MultipleSgroup, and
	    // atomRefs lists the atoms of one repeating unit. When both counts match, the group is
	    // treated as contracted and keeps the subscript as is; otherwise the multiplier is total
	    // atoms divided by unit atoms.
	    if (role.equals("MultipleSgroup")) {

		// + initialize multiple group
		SelectionMolecule smol = new SelectionMolecule();
		readSelectionMol(smol);

		MolAtom[] atoms = sg.getAtomArray();
		MolAtom[] patoms = smol.getAtomArray();
		boolean contracted = (patoms.length == atoms.length);

		// re-link everything to the multiple group
		for (int i = 0; i < atoms.length; ++i) {
		    // Each atom is detached from the temporary sg first, so it belongs only to the new
		    // multiple group afterwards.
		    mol.setSgroupParent(atoms[i], sg, false);
		}

		MultipleSgroup mulsg =
		    new MultipleSgroup(mol, !contracted);
		if (contracted) {
		    mulsg.setSubscript(sg.getSubscript());
		} else {
		    // For example, 6 collected atoms with 2 listed in atomRefs give a multiplier of 3
		    // (integer division).
		    mulsg.setMultiplier(atoms.length / patoms.length);
		}

		for (int i = 0; i < atoms.length; ++i) {
		    mol.setSgroupParent(atoms[i], mulsg, true);
		}

		for (int i = 0; i < patoms.length; ++i) {
		    mulsg.setRepeatingUnitAtom(patoms[i], true);
		}

		// The id now maps to the multiple group, so children found later in this element attach to
		// it rather than to sg.
		sghash.put(id, mulsg);

		// set Sgroup parent association
		if (psg != null) {
		    psg.addChildSgroup(mulsg);
		}
	    } else if (role.equals("SuperatomSgroup") && !isTagSingle()) {

		// + read sub-structure of this Sgroup
		Molecule smol0 = new Molecule();
		// A non-self-closing superatom element contains its own structure. It is read into a
		// scratch molecule with sg as the enclosing Sgroup, then fused into sg's graph together
		// with the atoms of any child Sgroups registered while reading.
		readMol00(smol0, sg);

		SelectionMolecule smol =
		    sg.getSgroupGraph();
		smol.fuse(smol0);
                for(int i = 0; i < sg.getChildSgroupCount(); i++) {
                    addAtomsRecursively(smol, sg.getChildSgroup(i));
                }

		sg.setSgroupGraph(smol);
	    } else if (role.equals("DataSgroup")) {
		DataSgroup dsg = new DataSgroup(mol);

		// + initialize complete atom set of this Sgroup
		SelectionMolecule smol = new SelectionMolecule();
		MolAtom[] atoms;

		// The data group covers the atoms in atomRefs when that attribute is present, and
		// otherwise every atom already gathered under sg.
		if (readSelectionMol(smol)) {
		    atoms = smol.getAtomArray();
		} else {
		    atoms = sg.getAtomArray();
		}

		// re-link direct subgroups to the data Sgroup
		for (int i = 0; i < atoms.length; ++i) {
		    // As with the multiple group, atoms are detached from sg before they are attached to
		    // the data group.
		    mol.setSgroupParent(atoms[i], sg, false);
		}
		for (int i = 0; i < atoms.length; ++i) {
		    mol.setSgroupParent(atoms[i], dsg, true);
		}

		// + get additional Sgroup properties
		dsg.setFieldName(getTagProperty("fieldName"));
		dsg.setFieldType(getTagProperty("fieldType"));
		dsg.setUnits(getTagProperty("units"));

		// The x and y attributes must be present, because Double.valueOf fails on a missing value.
		dsg.setX(Double.valueOf(getTagProperty("x")).doubleValue());
		dsg.setY(Double.valueOf(getTagProperty("y")).doubleValue());

		// The defaults apply when an attribute is missing: data is detached unless dataDetached is
		// "false" (any case), and placement is absolute unless it is exactly "Relative". Units are
		// shown only for the exact value "Unit displayed".
		dsg.setDataDetached(!"false".equalsIgnoreCase(getTagProperty("dataDetached")));
		dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty("placement")));
		dsg.setUnitDisplayed("Unit displayed".equals(getTagProperty("unitsDisplayed")));
		Integer dispChars = getTagPropertyAsInteger("displayedChars");
		if(dispChars != null)
		    dsg.setDisplayedChars(dispChars.intValue());

		Integer dispLines = getTagPropertyAsInteger("displayedLines");
		if(dispLines != null)
		    dsg.setDisplayedLines(dispLines.intValue());

                String tag = getTagProperty("tag");
                if(tag != null)
                    dsg.setTag(tag.charAt(0));

		Integer pos = getTagPropertyAsInteger("pos");
		if(pos != null)
		    dsg.setPos(pos.intValue());

		String queryCode = getTagProperty("queryType");
		dsg.setQueryCode(queryCode);
		String queryOp = getTagProperty("queryOp");
		dsg.setQueryOp(queryOp);

		// first line does not have a number
		int lineNo = 0;
		// Data lines come from fieldData, then fieldData1, fieldData2 and so on, stopping at the
		// first missing name. For example, if fieldData and fieldData1 are present but fieldData2
		// is not, two lines are added.
		String lNoS = (lineNo == 0) ? "" : Integer.toString(lineNo);
		String nextLine =
		    getTagProperty("fieldData" +
				   lNoS);

		while (nextLine != null) {
		    dsg.addDataLine(nextLine);
		    lineNo++;
		    lNoS = (lineNo == 0) ? "" : Integer.toString(lineNo);
		    nextLine =
			getTagProperty("fieldData" + lNoS);
		}

		sghash.put(id, dsg);

		// set Sgroup parent association
		if (psg != null) {
		    psg.addChildSgroup(dsg);
		}
	    } else if (role.equals("ComponentSgroup") ||
		       role.equals("MixtureSgroup") ||
		       role.equals("FormulationSgroup")) {

		// Component, mixture and formulation groups take their atoms from atomRefs, replace sg as
		// the owner of those atoms and copy its subscript. They are then registered under the same
		// id.
		SelectionMolecule smol = new SelectionMolecule();
		readSelectionMol(smol);

		Sgroup csg = null;

		if (role.equals("ComponentSgroup")) {
		    csg = new Sgroup(mol, Sgroup.ST_COMPONENT);
		} else if (role.equals("MixtureSgroup")) {
		    csg = new Sgroup(mol, Sgroup.ST_MIXTURE);
		} else if (role.equals("FormulationSgroup")) {
		    csg = new Sgroup(mol, Sgroup.ST_FORMULATION);
		}

		MolAtom[] patoms = smol.getAtomArray();

		// re-link everything to the new Sgroup
		for (int i = 0; i < patoms.length; ++i) {
		    mol.setSgroupParent(patoms[i], sg, false);
		}

		for (int i = 0; i < patoms.length; ++i) {
		    mol.setSgroupParent(patoms[i], csg, true);
		}

		csg.setSubscript(sg.getSubscript());

		// Each call consumes the next tag and skips its body if it is an opening element.
		readDisplayInfo(csg);
		readDisplayInfo(csg);
		sghash.put(id, csg);

		if (psg != null) {
		    psg.addChildSgroup(csg);
		}
	    }
	}


	// superatom Sgroup contents have already been read
	if ("SuperatomSgroup".equals(role)) {
	    return;
	}

        // For the remaining roles, nested molecule elements are read recursively with the Sgroup
        // registered under this id as their parent. That parent is null when there is no id or no
        // recognised role.
        if(!isParentSgroup) return;


	// read known nested structures
	while ((s = readNextTag()) != null) {
            if (s.equalsIgnoreCase("molecule") && isTagClosing() && !isTagSingle()) {
		return;
	    } else if (s.equalsIgnoreCase("molecule")
		       && (isTagSingle() || !isTagClosing())) {
		readSubMolecule(s, mol, (Sgroup)sghash.get(id));
	    }
	}
    }


    /**
     * Reads the next tag and, when it has a coordinates attribute, parses six numbers from it;
     * fewer than six tokens make StringTokenizer throw NoSuchElementException. An opening
     * non-self-closing tag is then skipped with its body.
     */
    private void readDisplayInfo(Sgroup csg) throws java.io.IOException {
	String s = readNextTag();
        String coordinates = getTagProperty("coordinates");
        if(coordinates != null) {
            StringTokenizer st = new StringTokenizer(coordinates);
            DPoint3 p1 = new DPoint3();
            p1.x = Double.parseDouble(st.nextToken());
            p1.y = Double.parseDouble(st.nextToken());
            p1.z = Double.parseDouble(st.nextToken());
            DPoint3 p2 = new DPoint3();
            p2.x = Double.parseDouble(st.nextToken());
            p2.y = Double.parseDouble(st.nextToken());
            p2.z = Double.parseDouble(st.nextToken());
        }

	if (!isTagSingle() && !isTagClosing()) {
	    skipTag(s);
	}
    }


    protected String getMolID() {
	// sub-molecule ID with fall-back to legacy molID
	String str =
	    ((str = getTagProperty("id")) != null) ? str :
	    getTagProperty("molID");

	return str;
    }


    /**
     * Adds to target the atoms that represent src and, recursively, all of its descendants. An
     * expanded group adds all its atoms; a contracted superatom adds its super atom; a contracted
     * multiple group adds its repeating-unit atoms. A group that is not Expandable adds nothing
     * itself but still recurses into its children.
     */
    private static void addAtomsRecursively(SelectionMolecule target,
                                            Sgroup src) {
        if(src instanceof Expandable) {
            if(((Expandable)src).isExpanded()) {
                for(int i = 0; i < src.getAtomCount(); i++) {
                    src.getAtom(i);
                    target.add(src.getAtom(i));
                }
            } else {
                if(src instanceof SuperatomSgroup) {
                    MolAtom a = ((SuperatomSgroup)src).getSuperAtom();
                    target.add(a);
                } else if(src instanceof MultipleSgroup) {
                    MultipleSgroup msg = (MultipleSgroup)src;
                    for(int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                        MolAtom a = msg.getRepeatingUnitAtom(i);
                        target.add(a);
                    }
                }
            }
        }
        for(int i = 0; i < src.getChildSgroupCount(); i++) {
            addAtomsRecursively(target, src.getChildSgroup(i));
        }
    }


    /**
     * Reads a property element into props, keyed by dictRef or, failing that, title. Without a key
     * the value is read but not stored. It returns when the closing tag of the outermost property
     * is reached.
     */
    private void readProperty(String s, MPropertyContainer props)
            throws java.io.IOException {
	// read property value
	String key = getTagProperty("dictRef");
	if (key == null) {
	    key = getTagProperty("title");
	}
	// plevel counts open property tags including the first one, so nested property elements do not
	// end the read early.
	int plevel = 1;
	// slevel counts open scalar and array tags, and only one at depth 1 is read; values nested
	// inside it are ignored.
	int slevel = 0;

	while ((s = readNextTag()) != null) {
	    if (s.equalsIgnoreCase("property")) {
		if (isTagClosing()) {
		    --plevel;
		    if (plevel == 0)
			return;
		}
		else {
		    ++plevel;
		}
	    } else if(s.equalsIgnoreCase("scalar")) {
		if (isTagClosing()) {
		    --slevel;
		}
		else if(++slevel == 1) {
		    String v = readData();
		    String xsdtype = getTagProperty("dataType");
		    if (key != null) {
			props.set(key, stringToScalar(xsdtype, v));
                    }
                }
	    } else if(s.equalsIgnoreCase("array")) {
		if (isTagClosing()) {
		    --slevel;
		}
		else if(++slevel == 1) {
		    String xsdtype = getTagProperty("dataType");
                    String delim = getTagProperty("delimiter");
		    // With no delimiter attribute, or an empty one, data chunks are joined with a space.
		    // The delimiter's character code, or -1 when the attribute is absent, is passed on to
		    // the array factory.
		    char delimc =
			(delim == null || delim.length() == 0) ? ' ' :
			delim.charAt(0);
                    Integer sizeo = getTagPropertyAsInteger("size");
		    int size = (sizeo != null) ? sizeo.intValue() : -1;
		    StringBuffer sb = new StringBuffer();
                    String v;
		    // Data chunks are concatenated until readData returns an empty string. For example,
		    // chunks "1 2" and "3" with the default delimiter give "1 2 3".
		    while ((v = readData()).length() != 0) {
			if (sb.length() != 0) {
			    sb.append(delimc);
                        }
			sb.append(v);
                    }
		    if (key != null) {
			props.set(key, stringToArray(xsdtype, sb.toString(), size,
						(delim != null) ? (int)delim.charAt(0) : -1));
                    }
                }
	    }
        }
    }

    /**
     * Converts scalar text into a property object: no dataType gives a string property, an ENTITY
     * type needs "MProp:<type>:<value>", and any other type goes to the XSD factory.
     */
    protected MProp stringToScalar(String xsdtype, String sval) throws
            java.io.IOException {
	if (xsdtype == null) { // default type
	    return new MStringProp(sval);
        }

        // The "xsd:" prefix is optional; "xsd:int" and "int" are handled the same way.
        if(xsdtype.startsWith("xsd:")) xsdtype = xsdtype.substring(4);

	if (xsdtype.equals("ENTITY")) {
	    if (sval.startsWith("MProp:")) {
		// The search for the second colon starts after the six-character "MProp:" prefix. For
		// example, "MProp:T:v" gives type "T" and value "v".
		int k = sval.indexOf(':', 6);

		if (k >= 0) {
		    return MPropFactory.createScalar(
				sval.substring(6, k), sval.substring(k + 1));
                }

                throw new MolFormatException("Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
            }
            throw new MolFormatException("Cannot read ENTITY type property, value does not start with \"MProp:\"");
        }

        return MPropFactory.createScalarXSD(xsdtype, sval);
    }


    /**
     * Same dispatch as stringToScalar for array data, without the ENTITY case: no dataType yields
     * the joined string as a string property.
     */
    protected MProp stringToArray(String xsdtype, String sval, int size, int
            delim) throws
            java.io.IOException {
        if (xsdtype == null) { // default type
            return new MStringProp(sval);
        }
        if(xsdtype.startsWith("xsd:")) xsdtype = xsdtype.substring(4);

        return MPropFactory.createArrayXSD(xsdtype, sval, size, delim);
    }


    /**
     * Applies the attributes of an atom tag. The atom is looked up by id, or created when the id
     * is new, so an atom tag can refine an atom already created by an atomArray. beg says whether
     * child tags follow and must be consumed.
     */
    private void readAtom(Molecule mol, boolean beg, Sgroup psg)
            throws java.io.IOException {
	// atom ID
	String sid = getTagProperty("id");

	Hashtable idAtomHash = getIdAtomHash();
	Hashtable atomIdHash = getAtomIdHash();
	MolAtom a = (MolAtom)idAtomHash.get(sid);

	if (a == null) {
	    // A new atom takes the next index after all atoms already mapped in this frame; for
	    // example, with 3 IDs known it is created at index 3.
	    int i = idAtomHash.size();

	    a = mol.reuseAtom(6, i);
	    idAtomHash.put(sid, a);
	    atomIdHash.put(a, sid);
        }

	// atom label
	String elementType = getTagProperty("elementType");

	// atom formal charge
	Integer formalCharge = getTagPropertyAsInteger("formalCharge");

	// valency (hydrogen count)
	Integer hydrogenCount = getTagPropertyAsInteger("hydrogenCount");
	Integer valenceProp = getTagPropertyAsInteger("mrvValence");

	// isotope
	Integer isotope = getTagPropertyAsInteger("isotope");

	// hetero atoms
	String residueType = getTagProperty("residueType");
	String residueId = getTagProperty("residueId");
	String residueAtomName = getTagProperty("residueAtomName");

	// atom position
	String sX2 = getTagProperty("x2");
	String sY2 = getTagProperty("y2");
	String sX3 = getTagProperty("x3");
	String sY3 = getTagProperty("y3");
	String sZ3 = getTagProperty("z3");

	// start from the atom's current position
	double x = a.getX();
	double y = a.getY();
	double z = a.getZ();

	Integer mrvAtomMap = getTagPropertyAsInteger("mrvMap");

	String reactionStereo = getTagProperty("reactionStereo");
	String mrvStereoGroup = getTagProperty("mrvStereoGroup");
	String mrvSpecIsoSym = getTagProperty("mrvSpecIsotopeSymbolPreferred");
	String radical = getTagProperty("radical");
	String rgroupRef = getTagProperty("rgroupRef");
	String sgroupRef = getTagProperty("sgroupRef");
	String attachmentPoint = getTagProperty("attachmentPoint");
	String mrvQueryProps = getTagProperty("mrvQueryProps");
	String mrvAlias = getTagPropertyEscaped("mrvAlias");
	String mrvExtraLabel = getTagPropertyEscaped("mrvExtraLabel");
	String mrvPseudo = getTagPropertyEscaped("mrvPseudo");
	String mrvSetSeq = getTagPropertyEscaped("mrvSetSeq");
	String mrvExtraLabelSeq =
	    getTagPropertyEscaped("mrvSetExtraLabelSeq");
	String mrvLinkNodeRep =
	    getTagPropertyEscaped("mrvLinkNodeRep");
	String mrvLinkNodeOut =
	    getTagPropertyEscaped("mrvLinkNodeOut");


	// only handling 2D or 3D coords for now
	try {
	    // 3D values are applied after 2D ones, so x3/y3 override x2/y2. Any coordinate missing
	    // from the tag keeps the atom's current value.
	    if (sX2 != null) {
		x = Double.valueOf(sX2).doubleValue();
            }
	    if (sY2 != null) {
		y = Double.valueOf(sY2).doubleValue();
            }
	    if (sX3 != null) {
		x = Double.valueOf(sX3).doubleValue();
            }
	    if (sY3 != null) {
		y = Double.valueOf(sY3).doubleValue();
            }
	    if (sZ3 != null) {
		z = Double.valueOf(sZ3).doubleValue();
            }
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("invalid property value");
	}

	// Child tags such as atomParity are consumed before the attributes are applied. All attributes
	// were already captured into locals above, so moving to the child tags loses nothing.
	if (beg) {
	    readAtomInternalTags(a);
	}

	boolean isRgroup = false;

	// The element is applied before rgroupRef and sgroupRef, and sgroupRef may replace a with a
	// super atom, so every property applied after it goes to that replacement.
	if (elementType != null) {
	    setElementType(a, elementType);
	}

	if (rgroupRef != null) {
	    isRgroup = setAtomRgroupRef(a, rgroupRef);
	}

	if (sgroupRef != null) {
	    int i = mol.indexOf(a);
	    a = setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup);
	}

	if (attachmentPoint != null) {
	    setAtomAttach(a, attachmentPoint, mol);
	}

	// set supplied atom properties
	if (formalCharge != null) {
	    a.setCharge(formalCharge.intValue());
	}
	// As in the atomArray path, the implicit count is the total minus explicit hydrogens.
	if (hydrogenCount != null) {
	    int hx = a.getExplicitHcount();

	    a.setImplicitHcount(hydrogenCount.intValue() - hx);
	}
	if (valenceProp != null) {
	    a.setValenceProp(valenceProp.intValue());
	}
	if (isotope != null) {
	    a.setMassno(isotope.intValue());
	}

	if (residueType != null) {
	    setResidueType(a, residueType);
	}
	if (residueId != null) {
	    setResidueSeq(a, residueId, getAtomResidueIdHash());
	}
	if (residueAtomName != null) {
	    setResidueAtomId(a, residueAtomName);
	}

	if (mrvAtomMap != null) {
	    a.setAtomMap(mrvAtomMap.intValue());
	}

	if (reactionStereo != null) {
	    setAtomRxnStereo(a, reactionStereo);
	}
	if (mrvStereoGroup != null) {
	    setAtomStereoGroup(a, mrvStereoGroup);
	}
	if (mrvSpecIsoSym != null) {
	    setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
	}
	if (radical != null) {
	    setAtomRadical(a, radical);
	}
	if (mrvQueryProps != null) {
	    setAtomQueryProps(a, mrvQueryProps);
	}
	if (mrvAlias != null) {
	    setAtomAlias(a, mrvAlias);
	}
	if (mrvExtraLabel != null) {
	    setAtomExtraLabel(a, mrvExtraLabel);
	}
	if (mrvPseudo != null) {
	    setPseudoAtomName(a, mrvPseudo);
	}
	// Set sequence values must be integers; NumberFormatException is not caught here.
	if (mrvSetSeq != null) {
	    int k = Integer.parseInt(mrvSetSeq);
	    a.setSetSeq(k);
	}
	if (mrvExtraLabelSeq != null) {
	    int k = Integer.parseInt(mrvExtraLabelSeq);
	    a.setExtraLabelSetSeq(k);
	}	

	if (mrvLinkNodeRep != null) {
	    setLinkNodeRep(a, mrvLinkNodeRep);
        }
	if (mrvLinkNodeOut != null) {
	    storeLinkNodeOuters(a, mrvLinkNodeOut);
        }

        // 2D
        if((x != 0.0 || y != 0.0) && dimension < 2) {
            dimension = 2;
        }
        // 3D
        if(z != 0.0) {
            dimension = 3;
        }

        // The molecule's dimension is updated after every atom, so it is already current before
        // readMol0 sets it again at the end.
        mol.setDim(dimension);

	a.setXYZ(x, y, z);
    }


    /**
     * Consumes child tags up to the closing atom tag, acting only on atomParity; other tags are
     * read past without being skipped.
     */
    private void readAtomInternalTags(MolAtom a)
                throws IOException {
        String s;
        while((s = readNextTag()) != null) {
            if(s.equalsIgnoreCase("atom") && isTagClosing())
                return;
            if(s.equalsIgnoreCase("atomParity"))
                readAtomParity(a);

        }
    }


    /**
     * Reads an atomParity element. The atomRefs4 IDs are followed by the parity text, and the
     * result is stored in the frame's parity map as an array whose last slot is that text. The
     * next tag must be the closing atomParity tag.
     */
    private void readAtomParity(MolAtom a) throws java.io.IOException {

        String refs = getTagProperty("atomRefs4");
        if(refs == null)
            throw new MolFormatException("atomParity: atomRefs4 attribute missing");

        // Read 4 refs, parity sign
        StringTokenizer st = new StringTokenizer(refs);
        // The array has one more slot than the number of reference tokens, for the sign. Three
        // references therefore give four slots.
        Object[] ligands = new String[st.countTokens() + 1];
        for(int i = 0; i < ligands.length - 1; i++)
            ligands[i] = st.nextToken();

        String s = nextToken();
        if(s == null)
            throw new MolFormatException("unexpected end of file");
        ligands[ligands.length - 1] = s;

        // Register into phash
        Hashtable phash = getAtomParityHash();
        phash.put(a, ligands);

        // Read closing </atomParity>
        s = readNextTag();
        if(s == null || !s.equalsIgnoreCase("atomParity"))
            throw new MolFormatException("</atomParity> expected");
    }


    /**
     * Converts stored atomParity data into parity values once bonds exist. Each reference becomes
     * a ligand index, and MolAtom.paritySign gives a sign for that ordering, which multiplies the
     * stated sign of 1 or -1. A product of +1 is stored as 32, -1 as 16, and anything else as 0.
     */
    private void setAtomParities(MoleculeGraph molg) {
        Hashtable phash = getAtomParityHash();
        Hashtable ahash = getIdAtomHash();
        MolAtom a;
        int sign, parity;
        for(Enumeration keys = phash.keys(); keys.hasMoreElements(); ) {
            a = (MolAtom)keys.nextElement();
            Object[] refs = (Object[])phash.get(a);

            // Ligands
            int[] order = new int[refs.length - 1];
            for(int i = 0; i < order.length; i++) {
                MolAtom aa = (MolAtom)ahash.get(refs[i]);
                order[i] = a.getLigandIndex(aa);
            }

            // Parity sign
            Object sparity = refs[order.length];
            parity = 0;
            // Sign text other than "1" or "-1" leaves parity at 0, which is stored as 0.
            if(sparity.equals("1"))
                parity = +1;
            else if(sparity.equals("-1"))
                parity = -1;

            // MDL order
            sign = 0;
            // With three references, Integer.MAX_VALUE fills the fourth position. Any count other
            // than three or four leaves sign at 0, so 0 is stored.
            if(order.length == 3)
                sign = MolAtom.paritySign(order[0], order[1], order[2],
                    Integer.MAX_VALUE);
            else if(order.length == 4)
                sign = MolAtom.paritySign(order[0], order[1], order[2],
                    order[3]);

            // Set
            parity *= sign;
            int i = molg.indexOf(a);
            molg.setParity(i, parity == +1 ? 32 :
                parity == -1 ? 16 :
                0);
        }
    }


    /**
     * Collects one bond's atoms, order, topology, query type, set sequence, reacting center and
     * stereo into a flags integer and queues it on the frame's bond vectors. The bond itself is
     * built later by processBondArrays. Fewer than two atom references throws.
     */
    private void readBond(boolean beg)
            throws java.io.IOException {
	// atom ID 1/2
        String atomRef1 = null;
        String atomRef2 = null;

	// bond order
	String sOrder = getTagProperty("order");
	String sQueryType = getTagProperty("queryType");
        String mrvQueryProps = getTagProperty("mrvQueryProps");
	int flags = 0;

	// atom order
            String atomRefs2 = getTagProperty("atomRefs2");

            // topology
	String sTopology = getTagProperty("topology");

        // query substituent sequence numbers
        String mrvSetSeq = getTagProperty("mrvSetSeq");
        String mrvReactingCenter = getTagProperty("mrvReactingCenter");


        // atomRefs2 must hold at least two tokens; with only one, StringTokenizer throws
        // NoSuchElementException.
        if(atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }

	// The steps run in a fixed order. Order and query type share the low three bits, so a
	// queryType replaces the order. For example, order="2" with queryType="SD" leaves 5 in those
	// bits.
	if (sOrder != null) {
	    flags = readBondOrder(sOrder, flags);
        }

	if (sTopology != null) {
	    flags = readBondTopology(sTopology, flags);
        }

	if (sQueryType != null) {
	    flags = readBondQueryType(sQueryType, flags);
        }

        if(mrvSetSeq != null) {
	    int k = Integer.parseInt(mrvSetSeq);

	    // The set sequence number goes into bits 11 to 16 (mask 0x1f800); for example, 3 becomes
	    // 0x1800.
	    flags = (flags & ~0x1f800) | (k << 11);
        }

        if(mrvReactingCenter != null) {
	    flags = readReactingCenterProperty(mrvReactingCenter, flags);
        }

	// Only a bond with an opening tag has bondStereo children, which are read up to the closing
	// bond tag.
	if (beg) {
	    String s;
	    while ((s = readNextTag()) != null) {
		if (s.equalsIgnoreCase("bond") && isTagClosing()) {
		    break;
                }

		if (s.equalsIgnoreCase("bondStereo")) {

                    // stereo convention; default C-H-W style
                    String conv = getTagProperty("convention");
                    if(conv != null) {
                        String val = getTagProperty("conventionValue");
                        if(val == null)
                            throw new MolFormatException("no conventionValue specified");

                        // An MDL value replaces either the 0x18 field or the 0xe0 field, depending
                        // on which the converted value fits. For example, 4 converts to 24 and
                        // replaces the 0x18 bits, while 3 converts to 96 and goes to the 0xe0
                        // bits. An unknown value converts to 0 and clears the 0x18 bits.
                        String lconv = conv.toLowerCase();
                        if(lconv.equals("mdl")) { // MDL bond stereo flags
                            // convert the integer value into stereo flags
                            try {
                                int v = Integer.parseInt(val);
                                v = convertMDLStereoToFlags(v);
                                if(v == (v & 0x18)){
                                    flags = (flags & ~0x18) | v;
                                }
                                else if(v == (v & 0xe0)){
                                    flags = (flags & ~0xe0) | v;
                                }
                            } catch(NumberFormatException ex) {
                            }
                        } else if(conv.equalsIgnoreCase("BeldeTia")) {
                            // This convention replaces every bit under 0x1f8 with the bits set for
                            // the listed tokens.
                            int v = convertBeldetiaStereo2ToFlags(val);
                            flags = (flags & ~0x1f8) | v;
                        }
                    } else {
                        // Without a convention attribute, the stereo is the element's text: W and
                        // H set the 0x18 field to 8 or 0x10, while C and T swap between 0x40 and
                        // 0x20. Other text leaves the flags unchanged.
                        s = nextToken();

                        if (s == null) {
                            throw new MolFormatException("unexpected end of file");
                        }

                        if (s.equals("W")) {
                            flags = (flags & ~0x18) | 8;
                        } else if (s.equals("H")) {
                            flags = (flags & ~0x18) | 0x10;
                        } else if (s.equals("C")) {
                            flags = (flags & ~0x20) | 0x40;
                        } else if (s.equals("T")) {
                            flags = (flags & ~0x40) | 0x20;
                        }
                        s = readNextTag();
                        if (s == null || !s.equalsIgnoreCase("bondStereo")) {
                            throw new MolFormatException("</bondStereo> expected");
                        }
		    }
	    	}
	    }
        }

        // The four vectors grow together by one entry, keeping the equal-length rule that
        // processBondArrays checks.
        if(atomRef1 != null && atomRef2 != null) {
            getBondAtomRefs1Array().addElement(atomRef1);
            getBondAtomRefs2Array().addElement(atomRef2);
            getBondFlagsArray().addElement(new Integer(flags));
            Object[] xprops = new Object[1];
            xprops[0] = mrvQueryProps;
            getBondXPropsArray().addElement(xprops);
        } else {
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }

    /**
     * Maps the integer reacting-center codes onto bits within 0xe000000; -1 and 15 share one
     * pattern. For example, 1 ORs in 0x2000000. Unlisted codes leave the flags unchanged, and a
     * non-integer throws NumberFormatException.
     */
    static int readReactingCenterProperty(String rcValue, int flags) {
        int rcFlags = Integer.parseInt(rcValue);

        switch(rcFlags) {
        case -1:
        case 15:
	    flags |= 0xa000000;
            break;
        case 0:
	    flags |= 0xe000000;
            break;
        case 1:
	    flags |= 0x2000000;
            break;
        case 2:
	    flags |= 0xc000000;
            break;
        case 4:
	    flags |= 0x4000000;
            break;
        case 8:
	    flags |= 0x6000000;
            break;
        case 12:
	    flags |= 0x8000000;
            break;
        default: // unspecified
        }

	return flags;
    }

    /**
     * Replaces the low three bits with the order: S, D, T and A give 1 to 4. Any other integer is
     * ORed in as given, and anything else throws.
     */
    private static int readBondOrder(String val, int flags)
            throws java.io.IOException {

	// keep everything but 'order' flags
	int flags0 = flags & ~7;

	// single bond
	if (val.equals("S")) {

	    return (flags0 | 1);
        }

	// double bond
	if (val.equals("D")) {
	    return (flags0 | 2);
        }

	// triple bond
	if (val.equals("T")) {
	    return (flags0 | 3);
        }

	// aromatic bond
	if (val.equals("A")) {
	    return (flags0 | 4);
        }

	// attempt to parse an integer
	try {
	    int v = Integer.parseInt(val);

	    return (flags0 | v);
        } catch (NumberFormatException ex) {
	    throw new MolFormatException(
		    "order must be S, D, T, A or an integer");
        }
    }

    /**
     * Uses the same low three bits as readBondOrder: SD gives 5, SA 6, DA 7 and Any 0. An integer
     * is ORed in, and anything else throws.
     */
    private static int readBondQueryType(String val, int flags)
            throws java.io.IOException {

	// keep everything but 'order' flags
	int flags0 = flags & ~7;

	// single or double bond
	if (val.equals("SD")) {

	    return (flags0 | 5);
        }

	// single or aromatic bond
	if (val.equals("SA")) {
	    return (flags0 | 6);
        }

	// double or aromatic bond
	if (val.equals("DA")) {
	    return (flags0 | 7);
        }

	// any bond
	if (val.equals("Any")) {
	    return (flags0 | 0);
        }

	// attempt to parse an integer
	try {
	    int v = Integer.parseInt(val);

	    return (flags0 | v);
        } catch (NumberFormatException ex) {
	    throw
		new MolFormatException("unknown query type \"" + val +
				       "\", must be SD, SA, DA, Any or an " +
				       "integer");
        }
    }

    /**
     * Writes the 0x600 field: "ring" sets 0x200, "chain" sets 0x400, and any other value throws.
     */
    private static int readBondTopology(String val, int flags)
            throws java.io.IOException {

	// keep everything but 'topology' flags
	int flags0 = flags & ~0x600;

	if (val.equals("ring")) {
	    return (flags0 | 0x200);
        }

	if (val.equals("chain")) {
	    return (flags0 | 0x400);
        }

	throw
	    new MolFormatException("unknown topology \"" + val +
				   "\", must be \"ring\" or \"chain\"");
    }

    /**
     * "R" marks the R-group placeholder element; every other symbol goes through MolAtom.numOf.
     */
    private static void setElementType(MolAtom a, String sym) {
	if (sym.equals("R")) {
	    a.setAtno(MolAtom.RGROUP);
	} else {
	    int atno = MolAtom.numOf(sym);
	    a.setAtno(atno);
	}
    }

    /**
     * A name unknown to Molecule.residueTypeOf gives 0, except that "UNK" followed by digits gives
     * those digits. For example, "UNK12" gives 12, while plain "UNK" stays 0.
     */
    private static void setResidueType(MolAtom a, String s) {
	int r = Molecule.residueTypeOf(s);

	if (r == 0 && s.startsWith("UNK") && s.length() != 3) {
	    try {
		String sr = s.substring(3);
		r = Integer.parseInt(sr);
	    } catch (NumberFormatException ex) {
	    }
	}
	a.setResidueType(r);
    }
    
    /**
     * The atom name is looked up for the atom's current residue type; if that gives 0, the name is
     * tried as an integer, and if that fails too it stays 0.
     */
    private static void setResidueAtomId(MolAtom a, String s) {
	int r = a.getResidueType();
	int id = ResidueInfo.getAtomId(r, s);

	if (id == 0) {
	    try {
		id = Integer.parseInt(s);
	    } catch (NumberFormatException ex) {
	    }
	}
	a.setResidueAtomId(id);
    }

    /**
     * "0" clears the sequence. Any other ID gets a 1-based number in order of first appearance
     * within hash; for example, "A12", "B3", "A12" give 1, 2, 1.
     */
    private static void setResidueSeq(MolAtom a, String s, Hashtable hash) {
	if (s.equals("0")) {
	    a.setResidueSeq(0);
	} else {
	    Integer k = (Integer)hash.get(s);

	    if (k == null) {
		hash.put(s, k = new Integer(hash.size() + 1));
	    }
	    a.setResidueSeq(k);
	}
    }

    /**
     * "Inv" gives 1, "Ret" gives 2, and any other value gives 0.
     */
    private static void setAtomRxnStereo(MolAtom a, String s) {
	int k = 0;

	if (s.equals("Inv")) {
	    k = 1;
	} else if (s.equals("Ret")) {
	    k = 2;
	}
	
	a.setReactionStereo(k);
    }

    /**
     * "abs" gives type 1, "and<n>" type 3 and "or<n>" type 2, with n as the group number; anything
     * else gives type 0. For example, "or2" gives type 2, number 2. A suffix that is not a number
     * leaves the group number unchanged.
     */
    private static void setAtomStereoGroup(MolAtom a, String s) {
	if (s.equals("abs")) {
	    a.setStereoGroupType(1);
	} else if (s.startsWith("and")) {
	    a.setStereoGroupType(3);
	    try {
		int k = Integer.parseInt(s.substring(3));
		a.setStereoGroupNumber(k);
	    } catch (NumberFormatException ex) {
	    }
	} else if (s.startsWith("or")) {
	    a.setStereoGroupType(2);
	    try {
		int k = Integer.parseInt(s.substring(2));
		a.setStereoGroupNumber(k);
	    } catch (NumberFormatException ex) {
	    }
	} else {
	    a.setStereoGroupType(0);
	}
    }

    private static void setSpecIsotopeSymbolPreferred(MolAtom a, String s) {
	a.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }


    /**
     * Named radical values map to fixed codes, with "divalent3" and "triplet" sharing one. Other
     * text is parsed as an integer, and text that is not an integer gives 0.
     */
    private static void setAtomRadical(MolAtom a, String s) {
	if (s.equals("monovalent")) {
	    a.setRadical(1);
	} else if (s.equals("divalent")) {
	    a.setRadical(2);
	} else if (s.equals("divalent1")) {
	    a.setRadical(6);
	} else if (s.equals("divalent3")) {
	    a.setRadical(10);
	} else if (s.equals("triplet")) {
	    a.setRadical(10);
	} else if (s.equals("trivalent")) {
	    a.setRadical(3);
	} else if (s.equals("trivalent2")) {
	    a.setRadical(7);
	} else if (s.equals("trivalent4")) {
	    a.setRadical(11);
	} else {
	    int r = 0;

	    try {
		r = Integer.parseInt(s);
	    } catch (NumberFormatException ex) {
	    }
	    a.setRadical(r);
	}
    }


    /**
     * Returns true and sets the R-group number for a positive value. It returns false for 0 and
     * throws for a negative or non-integer value.
     */
    private static boolean setAtomRgroupRef(MolAtom a, String s)
		throws IOException {
	int r = 0;

	try {
	    r = Integer.parseInt(s);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("invalid rgroupRef");
	}
	if (r > 0) {
	    a.setRgroup(r);
	    return true;
	} else if (r < 0) {
	    throw new MolFormatException(
		    "negative rgroupRef values are not allowed");
	}
	return false;
    }


    /**
     * Links the atom at index i to the SuperatomSgroup registered under reference s and returns
     * the atom that now occupies that index. "0" means no Sgroup and returns the atom unchanged.
     */
    private MolAtom setAtomSgroupRef(MoleculeGraph mol, int i, String s,
				  Sgroup psg, boolean isRgroup)
    {
	if (s.equals("0")) {
	    return mol.getAtom(i);
	}

	MolAtom a = mol.getAtom(i);

	// An R-placeholder atom without an R-group reference stands for the whole Sgroup, and it is
	// the only case treated as contracted.
	boolean contracted = !isRgroup && (a.getAtno() == MolAtom.RGROUP);

	Hashtable h = getAtomSgroupRefHash();
	SuperatomSgroup sg = (SuperatomSgroup)h.get(s);

	// A new Sgroup belongs to the enclosing Sgroup's parent molecule when reading superatom
	// contents, so groups referenced inside nested contents live on the top-level molecule.
	Molecule pmol = (psg != null) ? psg.getParentMolecule() :
		    (mol instanceof Molecule) ? (Molecule)mol : null;

	// The first atom that names a reference creates the Sgroup; later atoms and a molecule element
	// with the same id reuse it.
	if (sg == null) {
	    h.put(s, sg = new SuperatomSgroup(pmol, !contracted));
	}

	// link this atom to the Sgroup
	if (contracted) {
	    SgroupAtom sa = sg.getSuperAtom();
	    Hashtable atomIdHash = getAtomIdHash();
	    Hashtable idAtomHash = getIdAtomHash();
	    // The placeholder is replaced at the same index by the group's super atom, and both id
	    // maps are pointed at it, so bonds that name the old atom's ID attach to the super atom.
	    MolAtom old = mol.getAtom(i);
	    Object sid = atomIdHash.get(old);

	    atomIdHash.remove(old);
	    mol.setNode(i, sa);
	    atomIdHash.put(sa, sid);
	    idAtomHash.put(sid, sa);

	    return sa;
	} else {
	    // Non-placeholder atoms stay in place and become members of the Sgroup.
	    pmol.setSgroupParent(a, sg, true);

	    return a;
	}
    }


    /**
     * "both" sets attachment 3, and 1 or 2 set that value; all three pass the smallest Sgroup
     * containing the atom. 0 clears the attachment with a null Sgroup, and any other value throws.
     */
    private static void setAtomAttach(MolAtom a, String s, MoleculeGraph mol)
	throws java.io.IOException {
	if (s.equals("both")) {
	    a.setAttach(3, getSgroup(a, mol));
	} else {
	    int r = 0;

	    try {
		r = Integer.parseInt(s);
	    } catch (NumberFormatException ex) {
		throw new MolFormatException("invalid attachmentPoint value");
	    }
	    if (r < 0 || r > 2) {
		throw
		    new MolFormatException("invalid attachmentPoint value " + r);
          }
	    a.setAttach(r, (r > 0) ? getSgroup(a, mol) : null);
      }
    }

    /**
     * Sgroup lookup is possible only on a Molecule; any other graph type gives null.
     */
    private static Sgroup getSgroup(MolAtom a, MoleculeGraph mol) {
        return (mol instanceof Molecule) ?
                ((Molecule)mol).findSmallestSgroupContaining(a) :
                        null;
    }

    /** Decodes MRV query property string and sets atom properties. */
    private static void setAtomQueryProps(MolAtom a, String v)
        throws IOException {
        // "0" means the atom has no query properties.
        if(v.equals("0")) return;

        // listEndIndex marks where the atom descriptor ends: the index of ':' after a list, 1
        // after "A:" or "Q:", and 0 when there is no descriptor.
        int listEndIndex = 0;

        // the atom descriptor
        if(v.startsWith("L!") || v.startsWith("L,")) {
            // For example, "L,C,N:H1;rb*" gives listEndIndex 5, makes the atom a list of C and N,
            // and leaves "H1;rb*" to be decoded below.
            listEndIndex = v.indexOf(':');
            if(listEndIndex < 0)
                listEndIndex = v.length();
            readAtomList(a, v.charAt(1), v.substring(2, listEndIndex));
        } else if(v.startsWith("A:")) {
		listEndIndex = 1;
            a.setAtno(MolAtom.ANY);
        } else if(v.startsWith("Q:")) {
		listEndIndex = 1;
            a.setAtno(MolAtom.HETERO);
        }

        // SMARTS state
        int strIndex = v.indexOf("str:");
        if(strIndex >= 0) {
            a.setQuerystr(v.substring(strIndex + 4));
            v = v.substring(0, strIndex); // cut off the SMARTS state before decoding the properties
        }

        // Nothing follows the descriptor, so there are no properties to decode.
        if(listEndIndex == v.length()) return;

        // Decode the properties
        if(listEndIndex > 0)
            v = v.substring(listEndIndex + 1);

        // Each ';'-separated token is a name made of letters, followed by an integer, "*" or "-1".
        // Tokens whose first letter is not in the set are ignored.
        StringTokenizer st = new StringTokenizer(v, ";");
        String letters = "HXvRraushD"; // the rest of the valid letters after "Q:", "A:" or "L:"
        while(st.hasMoreTokens()) {
            String s = st.nextToken();

            // search for the beginning of a known SMARTS or MDL property
            int pos;
            if((pos = letters.indexOf(s.charAt(0))) < 0)
                continue;
            int digiti;
            // The name ends at the first '*', '-', '+' or digit; for example, "rb*" splits into
            // "rb" and "*", and "H1" into "H" and "1".
            for(digiti = 0; digiti < s.length(); digiti++) {
                char c = s.charAt(digiti);
                if(c == '*' || c == '-' || c == '+' || c >= '0' && c <= '9')
                    break;
            }

            String prop = s.substring(0, digiti);
            int parseInt;
            // "s-1" and "rb-1" become 0, and "s*" and "rb*" become -2; any other token needs an
            // integer argument or the method throws.
            if(s.equals("s-1") || s.equals("rb-1"))
                parseInt = 0;
            else if(s.equals("s*") || s.equals("rb*"))
                parseInt = -2;
            else {
                try {
                    parseInt = Integer.parseInt(s.substring(digiti));
                } catch(NumberFormatException ex) {
                    throw new MolFormatException("SMARTS or MDL property does not have an integer argument");
                }
            }

            // "v" sets the valence property; every other name is stored as a query property with
            // its integer.
            if(prop.equals("v"))
                a.setValenceProp(parseInt);
            else
                a.setQProp(prop, parseInt);
        }
    }


    /**
     * Query bonds are accepted only in "str:" form, and the text after the prefix is passed to
     * QueryBond; any other form throws.
     */
    private static MolBond createQueryBond(MolAtom a1, MolAtom a2, String qprops)
            throws IOException {
        if(qprops.startsWith("str:")) {
            return new QueryBond(a1, a2, qprops.substring(4));
        } else
            throw new MolFormatException(new StringBuffer().append("invalid mrvQueryProps \"").append(qprops).append("\"").toString());
    }

    /**
     * A "0" value leaves the alias unchanged.
     */
    private static void setAtomAlias(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if(v != null) {
	    a.setAliasstr(v);
	}
    }

    private static void setAtomExtraLabel(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if(v != null) {
	    a.setExtraLabel(v);
	}
    }

    /**
     * Returns null for "0", meaning no value. For an any-atom, a value longer than two characters
     * in single quotes loses the quotes, and otherwise "." stands for an empty string.
     */
    private static String getUnescapedProperty(MolAtom a, String v) {
        if(!v.equals("0")) {
            v = unescapeString(v);

            // any-atom values may be enclosed in single quotes
            if(a.getAtno() == MolAtom.ANY
                && v.length() > 2 && v.startsWith("'") && v.endsWith("'"))
                    v = v.substring(1, v.length() - 1);
            else
                v = (v.equals(".")) ? "" : unescapeString(v);

	    return v;
	}

	return null;
    }

    /**
     * "0" leaves the atom unchanged; any other value makes it a pseudo atom named by the value,
     * where "." gives an empty name.
     */
    private static void setPseudoAtomName(MolAtom a, String v) {
        if(!v.equals("0")) {
	    a.setAtno(MolAtom.PSEUDO);
            v = (v.equals(".")) ? "" : unescapeString(v);
            a.setAliasstr(v);
        }
    }

    /**
     * A ',' separator makes an inclusive atom list and any other separator (here '!') an exclusive
     * one. Each symbol must map to an atomic number from 1 to ELEMENT_COUNT, otherwise the method
     * throws.
     */
    private static void readAtomList(MolAtom a, char sep, String v)
            throws IOException {
        StringTokenizer st = new StringTokenizer(v, String.valueOf(sep));
        a.setAtno((sep == ',') ? MolAtom.LIST : MolAtom.NOTLIST);
        Vector olist = new Vector();
        while(st.hasMoreElements()) {
            String s = st.nextToken();
            int atno = MolAtom.numOf(s);
            if(atno < 1 || atno > MolAtom.ELEMENT_COUNT) {
		throw new MolFormatException("unknown element in list");
            }
            olist.addElement(new Integer(atno));
        }
        int[] list = new int[olist.size()];
        for(int i = 0; i < list.length; i++)
            list[i] = ((Integer)olist.elementAt(i)).intValue();

        a.setList(list);
    }


    /**
     * Maps MDL stereo codes 1, 6, 4 and 3 to 8, 16, 24 and 96; readBond writes values up to 24
     * into the 0x18 field and 96 into the 0xe0 field. Any other code gives 0.
     */
    private static int convertMDLStereoToFlags(int stereo) {
        if(stereo == 1)
            return 8;
        if(stereo == 6)
            return 16;
        if(stereo == 4)
            return 24;
	if(stereo == 3)
		return 96;
        return 0;
    }


    /**
     * ORs together the bits for the comma-separated tokens C, T, CTUnspec and CARE; unknown tokens
     * add nothing.
     */
    private static int convertBeldetiaStereo2ToFlags(String val) {
        int f = 0;
        StringTokenizer st = new StringTokenizer(val, ",");
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            if(s.equals("C"))
                f |= 0x40;
            else if(s.equals("T"))
                f |= 0x20;
            else if(s.equals("CTUnspec"))
                f |= 0x80;
            else if(s.equals("CARE"))
                f |= 0x100;
        }
        return f;
    }


    /**
     * "min-max" sets both bounds, and a bare number sets the maximum with a minimum of 1. For
     * example, "2-4" gives 2 to 4 and "3" gives 1 to 3. A non-integer part throws
     * NumberFormatException.
     */
    private static void setLinkNodeRep(MolAtom a, String s) {
	int k = s.indexOf('-');
	int min = 1, max = 1;

	if (k > 0) {
	    min = Integer.parseInt(s.substring(0, k));
	    max = Integer.parseInt(s.substring(k + 1));
	} else {
	    max = Integer.parseInt(s);
	}

	a.setMinRepetitions(min);
	a.setMaxRepetitions(max);
    }


    /**
     * Pushes a new frame of five hashtables and four vectors in the order the accessors expect.
     * With keepIdAtomHash set, the new frame starts with copies of the previous frame's id maps
     * and Sgroup ref map. Entries added later in the new frame do not reach the parent's tables.
     */
    private void pushMolStack(boolean keepIdAtomHash) {
        Hashtable oldIdAtomHash = null;
	Hashtable oldAtomSgroupRefHash = null;
        if(keepIdAtomHash) {
            // The old tables must be fetched before the push, since afterwards the accessors
            // return the new frame.
            oldIdAtomHash = getIdAtomHash();
		oldAtomSgroupRefHash = getAtomSgroupRefHash();
        }
        molStack.addElement(new Hashtable());
        molStack.addElement(new Hashtable());
        molStack.addElement(new Hashtable());
	molStack.addElement(new Hashtable());
        molStack.addElement(new Hashtable());
        molStack.addElement(new Vector());
        molStack.addElement(new Vector());
        molStack.addElement(new Vector());
        molStack.addElement(new Vector());

        if(keepIdAtomHash) {
            Hashtable h = getIdAtomHash();
            Hashtable h2 = getAtomIdHash();
            String id;
            Object a;
		for(Enumeration en = oldIdAtomHash.keys(); en.hasMoreElements(); ) {
                id = (String)en.nextElement();
                a = oldIdAtomHash.get(id);
                h.put(id, a);
                h2.put(a, id);
            }
		h = getAtomSgroupRefHash();
		for (Enumeration en =
				oldAtomSgroupRefHash.keys();
				en.hasMoreElements(); ) {
		    id = (String)en.nextElement();
		    a = oldAtomSgroupRefHash.get(id);
		    h.put(id, a);
		}
        }
    }


    /**
     * Removes exactly the nine elements added by the matching pushMolStack; push and pop must stay
     * paired, which readMol00's finally block ensures.
     */
    private void popMolStack() {
        molStack.setSize(molStack.size() - 9);
    }

    /**
     * For example, with two frames on the stack (18 elements), this returns element 9, the first
     * entry of the top frame.
     */
    private Hashtable getIdAtomHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 9);
    }

    private Hashtable getAtomIdHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 8);
    }

    private Hashtable getAtomResidueIdHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 7);
    }

    private Hashtable getAtomSgroupRefHash() {
	return (Hashtable)molStack.elementAt(molStack.size() - 6);
    }

    private Hashtable getAtomParityHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 5);
    }

    private Vector getBondAtomRefs1Array() {
        return (Vector)molStack.elementAt(molStack.size() - 4);
    }

    private Vector getBondAtomRefs2Array() {
        return (Vector)molStack.elementAt(molStack.size() - 3);
    }

    private Vector getBondFlagsArray() {
        return (Vector)molStack.elementAt(molStack.size() - 2);
    }

    private Vector getBondXPropsArray() {
        return (Vector)molStack.elementAt(molStack.size() - 1);
    }


    /**
     * Looks for a marvin header line before the document and stores its key="value" attributes in
     * gProperties. The header is lowercased first, so keys and values come out in lower case. If
     * an mdocument line is found first, scanning stops and the stream goes back to the mark; read
     * errors are ignored.
     */
    void readGlobalProperties(MolInputStream is) {
        String header = "";
        inputStream.mark(0);
        try {
            boolean foundMarvinTag = false;
            while(!foundMarvinTag && (header = inputStream.readLine()) != null) {
                header = header.toLowerCase().trim();
                if(header.indexOf("<marvin") >= 0) {
                    foundMarvinTag = true;
                    // A header that spans several lines is joined with spaces until the text ends
                    // with '>'.
                    if(!header.endsWith(">")) {
                        // multiline header
                        do {
                            header += " " + inputStream.readLine().trim();
                        } while(!header.endsWith(">"));
                    }

                    StringTokenizer st = new StringTokenizer(header);
                    // The first token is the tag name itself and is discarded.
                    st.nextToken();
                    while(st.hasMoreTokens()) {
                        String tok = st.nextToken();
                        if(tok.endsWith(">"))
                            tok = tok.substring(0, tok.length() - 1).trim();
                        StringTokenizer tSt = new StringTokenizer(tok, "=");
                        if(tSt.hasMoreTokens()) {
                            String property = tSt.nextToken();
                            if(tSt.hasMoreTokens()) {
                                String value = tSt.nextToken();
                                // The first and last characters of the value are dropped, removing
                                // the surrounding quotes; for example, name="abc" stores abc under
                                // name.
                                value = value.substring(1);
                                value = value.substring(0, value.length() - 1);
                                if(gProperties == null) {
                                    gProperties = new MPropertyContainer();
                                }
                                gProperties.setObject(property, value);
                            }
                        }
                    }

                    inputStream.putBackLine();
                }
                else if(header.trim().indexOf("<mdocument") >= 0) {
                    // An mdocument header carries no global properties, so the stream returns to
                    // the mark set before scanning.
                    inputStream.reset();
                    foundMarvinTag = true;
                }
            }
        } catch(IOException ioex) {}
    }
}
