package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;


/**
 * Class representing the bonds of molecules.
 *
 * All bonds have an order (a real chemical order or a query order) and a set of
 * flags describing stereochemical, topological and reaction properties.
 * The bond type, stereo, topology, setseq and reaction center information are
 * packed into a single integer, see {@link #getFlags()}.
 */
public class MolBond extends CEdge implements StereoConstants {

    /**
     * flags is transient and travels through writeObject/readObject. Changing this value stops
     * existing streams from being read.
     */
    private static final long serialVersionUID = 6532576325442840116L;

    /**
     * Default C-C bond length, also used as the ideal bond length in 2D.
	 * @skip
     */
    public static final double CCLENGTH = 1.54;


    /**
     * mask for bond order
     */
    public static final int TYPE_MASK = 7;

    /**
     * order for single bonds
     */
    public static final int SINGLE = 1;

    /**
     * order for double bonds
     */
    public static final int DOUBLE = 2;

    /**
     * order for triple bonds
     */
    public static final int TRIPLE = 3;

    /**
     * order for aromatic (one and a half) bonds
     */
    public static final int AROMATIC = 4;

    /**
     * order for single or double (aromatic or aliphatic) bonds
     */
    public static final int SINGLE_OR_DOUBLE = 5;

    /**
     * order for single or aromatic bond
     */
    public static final int SINGLE_OR_AROMATIC = 6;

    /**
     * order for double or aromatic bond
     */
    public static final int DOUBLE_OR_AROMATIC = 7;

    /**
     * order for any (&quot;dotted&quot;) bond
     */
    public static final int ANY = 0;


    /**
     * Stereochemistry: wedge. From node1: elevated (black), from node2: low (white). 
     */
    public static final int UP = 8;

    /**
     * Stereochemistry: thrust. From node1: low (white), from node2: elevated (black). 
     */
    public static final int DOWN = 16;

    /**
     * Stereochemistry: wavy.
     */
    public static final int WAVY = UP | DOWN;


    /**
     * Mask for the stereo1 (wedge) flags.
     */
    public static final int STEREO1_MASK = UP | DOWN;


    /**
     * This struc.StereoConstant indicates that the stereochemistry of the bond is exactly specified with regard
     * to the other atom in the stereocenter.
     */
    public static final int STEREO2_CARE = 256;

    /**
     * Assembly of bits describing stereochemical property of the bond.
     */
    public static final int STEREO_MASK = 504;


    /**
     * Indicates that the bond is part of a ring.
     */
    public static final int TOPOLOGY_RING = 512;

    /**
     * Indicates that the bond is not part of a ring.
     */
    public static final int TOPOLOGY_CHAIN = 1024;

    /**
     * Mask for topology flag.
     */
    public static final int TOPOLOGY_MASK = TOPOLOGY_RING | TOPOLOGY_CHAIN;


    /**
     * Reaction center flag.
	 * @skip
     */
    public static final int RC_REACTING_CENTER = 0x2000000;

    /**
	 * @skip
     */
    public static final int RC_MAKE_OR_BREAK = 0x4000000;
    /**
	 * @skip
     */
    public static final int RC_CHANGE = RC_REACTING_CENTER | RC_MAKE_OR_BREAK; 
    /**
	 * @skip
     */
    public static final int RC_MAKE_AND_CHANGE = 0x8000000;
    /**
	 * @skip
     */
    public static final int RC_NOT_CENTER = RC_REACTING_CENTER | RC_MAKE_AND_CHANGE;
    /**
	 * @skip
     */
    public static final int RC_NOT_MODIFIED = RC_MAKE_OR_BREAK | RC_MAKE_AND_CHANGE;
    /**
	 * @skip
     */
    public static final int RC_UNMAPPED = RC_CHANGE | RC_MAKE_AND_CHANGE;

    /**
     * Mask for reaction center flags.
	 * @skip
     */
    public static final int REACTING_CENTER_MASK = RC_REACTING_CENTER 
	| RC_MAKE_AND_CHANGE | RC_UNMAPPED;


    /**
     * Shift offset for setseq flags.
     */
    public static final int SETSEQ_OFF = 11;
    /**
     * Maximal setseq.
     */
    public static final int SETSEQ_MAX = 63;


    /**
     * Indicates the bond is part of a conjugated system.
     */
    public static final int CONJUGATED = 0x20000000;

    /**
     * Indicates a coordinative bond.
     */
    public static final int COORDINATIVE = 0x40000000;

    /**
     * Indicates an arrow bond.
     */
    public static final int ARROW = 0x80000000;



    /**
     * Indexed by bond type, so the 8 entries cover every value of flags & TYPE_MASK.
     */
    static final int[] NUMELECTRONS = {
	2,//ANY
	2,//SINGLE
	4,//DOUBLE
	6,//TRIPLE
	3,//AROMATIC
	3,//SingleOrDouble
	2,//SingleOrAromatic
	4,//DoubleOrAromatic
    };


    /**
     * Indexed by bond type 0..7; true for types 0, 1, 4 and 6.
     */
    static final boolean[] CAN_BE_CTSINGLE = new boolean[] {
	true, true, false, false, true, false, true, false
    };
    /**
     * Indexed by bond type 0..7; true only for types 2 and 7.
     */
    static final boolean[] CAN_BE_CTDOUBLE = new boolean[] {
	false, false, true, false, false, false, false, true
    };


    /** 
     * cached ideal bond lengths
     */
    private static double[][][] desiredLengths = null;
    

    /* 
	 * Transient, non serializable fields: 
	 */
    private transient int flags;


	/** 
     * Constructor with two atoms and specified flags.
     * @param atom1 One of the atoms. This node is accessed by node1.
     * @param atom2 The other atom. This node is accessed by node2.
     * @param bondType Bond flags (bond order and other properties).
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int bondType) {
		super(atom1, atom2);
		// Stored unmasked, so every packed property in bondType is kept.
		flags = bondType;
    }

	/** 
     * Copy constructor.
     */
    protected MolBond(MolBond bond) {
		super(bond);
		this.flags = bond.flags;
    }
    

	/** 
     * Constructor with two atoms, creating a single bond.
     * @param atom1 One of the atoms. This is accessed by node1.
     * @param atom2 The other atom. This is accessed by node2.
     */
    public MolBond(MolAtom atom1, MolAtom atom2) 
    {
    	// Type 1 is a single bond.
    	this(atom1, atom2, 1);
    }


    /**
     * accessors overwritten for strict type
	 * @skip
     */
    public MolAtom getAtom1() {
		return (MolAtom)node1;
    }
    
    public MolAtom getAtom2() {
		return (MolAtom)node2;
    }
    

    /**
     * As opposed to CEdge.getOtherNode() it returns the chemistry atom.
     * @param atom specifies from which side the other atom of the bond is to be retrieved.
     * @return the chemistry atom.
     */
    public final MolAtom getOtherAtom(MolAtom atom) {
		return (MolAtom)getOtherNode(atom);
    }

	
    /** 
     * Covalent length (not necessarily real).
     * @return Geometrical distance between the atoms of the bond, or 0 if an atom is missing
     */
	public final double getLength() {
		// Returns 0 when either atom is missing.
		if (node1 != null && node2 != null) {
	    	MolAtom atom1 = (MolAtom)node1;
	   		MolAtom atom2 = (MolAtom)node2;
			final double dx = atom1.xCoordinate - atom2.xCoordinate;
			final double dy = atom1.yCoordinate - atom2.yCoordinate;
			final double dz = atom1.zCoordinate - atom2.zCoordinate;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
		return 0.0;
	}
    

    /**
     * Returns the bits describing stereochemical and geometrical properties of the bond.
     */
	public final int getFlags() {
		return flags;
	}

    /** 
     * Sets certain bits describing stereochemical and geomerical properties of the bond.
     * @see #getFlags 
     */
	public void setFlags(int flags) {
		this.flags = flags;
		// Any flag change calls resetGrinv.
		resetGrinv();
	}
    

    /**
     * Masks out bits specified by second argument and sets them exactly as the first argument. 
     * The other bits remain intact.
     */
	public void setFlags(int bits, int mask) {
		// Only the bits set in mask change. For example, flags 0x09 (UP, type 1) with
		// setFlags(DOWN, STEREO1_MASK) gives (0x09 & ~0x18) | 0x10 = 0x11, so the type is kept and
		// UP becomes DOWN.
		flags = (flags & ~mask) | (bits & mask);
		resetGrinv();
	}
    

    /**
     * Returns the bond type, see bond type constants.
     * @see #setType
     * @see #ANY
     * @see #AROMATIC
     * @see #SINGLE_OR_DOUBLE
     * @see #SINGLE_OR_AROMATIC
     * @see #DOUBLE_OR_AROMATIC
     */
	public final int getType() {
		return flags & TYPE_MASK;
	}

    /**
     * Sets the bond type.
     * @param bondType the value of the bond type to be set; see bond type constants. 
     * Unless the new type is double, 'single or double', 'double or aromatic' or 'any',
     * the double bond configuration flags are cleared.
     * @see #getType
     * @see #ANY
     * @see #AROMATIC
     * @see #SINGLE_OR_DOUBLE
     * @see #SINGLE_OR_AROMATIC
     * @see #DOUBLE_OR_AROMATIC
     */
	public void setType(int bondType) {
		// Only the low three bits of bondType are stored; all other flag bits are kept.
		flags = (flags & ~TYPE_MASK) | (bondType & TYPE_MASK);
		
		if (! (bondType == DOUBLE || bondType == SINGLE_OR_DOUBLE || bondType == DOUBLE_OR_AROMATIC || bondType == ANY))
		{
			flags &= ~0xe0; // resets the double bond configuration flags
		}
		
		// Valence checks and resetGrinv run only when both atoms are present.
		if (node1 != null && node2 != null) {
	    	((MolAtom)node1).valenceCheck();
	    	((MolAtom)node2).valenceCheck();
	    	resetGrinv();
		}
    }

    /**
     * Returns the setseq for bond mapping.
     */
	public final int getSetSeq() {
		// setseq occupies bits 11..16 (63 << 11 = 0x1F800). For example, flags 0x2801 gives
		// (0x2801 >> 11) & 63 = 5.
		return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
	}


    /**
     * Sets the setseq for bond mapping.
     */
    public final void setSetSeq(int setSeq) {
		// Values above 63 wrap, so 70 is stored as 6. Unlike setFlags, this does not call
		// resetGrinv.
		flags = (flags & ~(SETSEQ_MAX << SETSEQ_OFF)) 
	   	| ((setSeq & SETSEQ_MAX) << SETSEQ_OFF);
    }


    /**
     * Tells whether bond is conjugated.
     */
    public final boolean isConjugated() {
		return (flags & CONJUGATED) != 0;
    }

    /**
     * Tells whether bond is coordinative.
     */
    public final boolean isCoordinative() {
		return (flags & COORDINATIVE) != 0;
    }

    /**
     * Tells whether bond is an arrow.
     */
    public final boolean isArrow() {
		return (flags & ARROW) != 0;
    }


    /**
     * Returns the appropriate real bond order according to the geometrical distance of the atoms:
     * a bond shorter than halfway between the 3D lengths of two allowed orders gets the higher.
     * @return The recommended bond order between two atoms
     */
    public int calcOrderFromLength() {
		final double length = getLength();
		final int atno1 = getAtom1().getAtno();
		final int atno2 = getAtom2().getAtno();
		// IS_BOND_ALLOWED is indexed only for atomic numbers 0..53. Other elements always get 1.
		if (atno1 >= 0 && atno1 < 54 && atno2 >= 0 && atno2 < 54) {
	    	boolean[] allowed = MolAtom.IS_BOND_ALLOWED[atno1][atno2];
	    	if( allowed[3] ) {
				if( length < (desiredLength(atno1, atno2, TRIPLE, 3) + desiredLength(atno1, atno2, DOUBLE, 3)) / 2 ) {
		    		return 3;
				}
			} else if( !allowed[2] ) {
	    		return 1;
			}
	    	if( length < (desiredLength(atno1, atno2, DOUBLE, 3) + desiredLength(atno1, atno2, SINGLE, 3)) / 2 ) {
				return 2;
			}
	    	return 1;
		}
		return 1;
    }


    /**
     * Returns the appropriate real bond order between the two atoms according to the local
     * valences (electronegativities).
     * @return The recommended bond order between the two atoms
     */
    public final int calcOrderFromValence() {
		MolAtom atom1 = (MolAtom)node1;
		MolAtom atom2 = (MolAtom)node2;
		final int atno1 = atom1.getAtno();
		final int atno2 = atom2.getAtno();
		// Noble gases get order 0 and hydrogen order 1 before any valence arithmetic.
		if (atom1.isNobleGas() || atom2.isNobleGas()) {
			return 0;
		}
		else if (atno1 == 1 || atno2 == 1) {
	    	return 1;
		} 
		else {
	    	// determine the most likely bond order from the relative electronegativities
	    	int relneg1 = atom1.getRelativeNegativity();
	    	int relneg2 = atom2.getRelativeNegativity();
	    	if (relneg1 == 0) {
				// If both relative negativities are 0, both stay 0 and the positive branch below
				// is used for both atoms.
				relneg1 = -relneg2; // use the opposite of the other atom's relative negativity
			}
	    	if (relneg2 == 0) { 
				relneg2 = -relneg1;
			}
	    	final int val1 = atom1.getValence();
	    	final int val2 = atom2.getValence();
	    	final int chg1 = atom1.getCharge();
	    	final int chg2 = atom2.getCharge();

	    	// dorder is how far the bond order must change for the atom to reach the oxidation
	    	// state chosen by the sign of relneg.
	    	final int dorder1 = relneg1 < 0 ? (chg1 - val1 - MolAtom.negOxOf(atno1)) :
				(MolAtom.posOxOf(atno1) - chg1 - val1);
	    	final int dorder2 = relneg2 < 0 ? (chg2 - val2 - MolAtom.negOxOf(atno2)) :
				(MolAtom.posOxOf(atno2) - chg2 - val2);
	    	final int oldOrder = getType();

	    	final int newOrder1 = oldOrder + dorder1; // bond order needed by atom1
	    	final int newOrder2 = oldOrder + dorder2; // bond order needed by atom2
	 
	    	// Bit 1 marks newOrder1 outside 1..3 and bit 2 marks newOrder2. For example, 2 and 4
	    	// give bad=2 and the result is 2. Orders 1 and 2 give mean 1, because integer division
	    	// truncates. Both out of range, for example 0 and 5, give mean 2 and so 3.
	    	final int bad = (newOrder1 < 1 || newOrder1 > 3 ? 1 : 0) | (newOrder2 < 1 || newOrder2 > 3 ? 2 : 0);
	    	final int mean = (newOrder1 + newOrder2) / 2;

			final int l = bad == 3 ?
				(mean < 1 ? 1 : 3) :
				bad == 2 ? newOrder1 : bad == 1 ? newOrder2 : mean;
			return l;
		}
    }

	/**
     * Constructs a new MolBond object with <code>this</code>'s property values and connecting
     * the given atoms.
     * @param atom1 an atom to be bound
     * @param atom2 another atom to be bound
     * @return the new bond
     */
	public MolBond cloneBond(MolAtom atom1, MolAtom atom2) {
		// Only flags are copied; the new bond joins the given atoms.
		return new MolBond(atom1, atom2, flags);
	}

	/**
	 * Constructs a clone bond connecting the given atoms.
	 */
	public final CEdge cloneEdge(CNode node1, CNode node2) {
		return cloneBond((MolAtom)node1, (MolAtom)node2);
	}

    public Object clone() {
		return new MolBond(this);
    }

    /**
     * Returns ideal bond length of a two element pair with a given bond order
     * in the given dimensional space. In 3D, the lengths are derived from the
     * covalent radii of the elements, with fixed values for a few common pairs.<br>
     * The ideal bond length in 2D space is always fixed to CCLENGTH.
     * Out of range atomic numbers are treated as carbon.
     *
     * @param atno1 atomic number of first atom
     * @param atno2 atomic number of second atom
     * @param type bond order
     * @param dim indicates 2D or 3D
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) 
    {        
        // Every 2D request gets CCLENGTH, whatever the elements and order.
        if (dim < 3) 
        { 
            return CCLENGTH; 
        }

		// lazily initialized table of 3D lengths
		double[][][] lengths = MolBond.desiredLengths;
		// The field is read into a local once and rechecked under the class lock before the table
		// is built.
		if (lengths == null) 
		{
			synchronized(MolBond.class) {
		    	if ((lengths = MolBond.desiredLengths) == null) {
					initDesiredLengths3D();
					lengths = MolBond.desiredLengths;
		    	}
			}
		}

		// Valid atomic numbers are 1..108. Anything else, including 0 and negatives, is looked up
		// as carbon. The type is masked to 0..7, so the third index is always in range.
		if (atno1 < 1 || atno1 >= lengths.length) 
		{
	    	atno1 = 6;
		}

		if (atno2 < 1 || atno2 >= lengths[atno1].length) 
		{
	    	atno2 = 6;
		}

		return lengths[atno1][atno2][type & TYPE_MASK];
    }

    
    /**
     * Returns the value of the bond's stereo1 flag as seen from the given end of this bond:
     * UP and DOWN are swapped when seen from node2.
     * @see #UP
     * @see #DOWN
	 * @skip
     */
    public final int getStereo1(CNode other)
    {
		int f = flags & STEREO1_MASK;
		// Swapping happens only for the identical node2 object. WAVY and 0 read the same from
		// either end.
		if (other == node2) 
		{
	    	if (f == UP) {
	    		f = DOWN;
	    	} else if (f == DOWN) {
	    		f = UP;
	    	}
		}
		return f;
    }

    /**
     *  Returns the first neighbour of node1 other than node2, or null if there is none.
     */
    public final MolAtom getCTAtom1() 
    {
		CNode a = null; int nb;
		// Ligand 0 is skipped when it is node2. If node1's only neighbour is node2, the result is
		// null.
		if ((nb = node1.getEdgeCount()) > 0 && (a = node1.getLigand(0)) == node2) 
	    	a = (nb > 1) ? node1.getLigand(1) : null;
		return (MolAtom)a;
    }

    /**
     *  Returns the first neighbour of node2 other than node1, or null if there is none.
     */
    public final MolAtom getCTAtom4() 
    {
		CNode a = null; int nb;
		// Same rule as getCTAtom1 with the ends swapped.
		if ((nb = node2.getEdgeCount()) > 0 && (a = node2.getLigand(0)) == node1) 
	    	a = (nb > 1) ? node2.getLigand(1) : null;
		return (MolAtom)a;
    }

    /** 
     * Sets the bond's stereo2 flags.
     * @see StereoConstants
     */
    public void setStereo2Flags(CNode ligand1, CNode ligand4, int f) 
    {
		// Only the 0xe0 bits of f are used; all other bits keep their current values.
		f = transformCT(ligand1, ligand4, f & 0xe0);
		flags = (flags & ~0xe0) | f;
		resetGrinv();
    }

    /** 
     *  Transforms the cis/trans setting given relative to the specified ligands
     *  to the setting relative to the CT atoms of this bond.
     * @param ligand1 first possible ligand to see
     * @param ligand4 second possible ligand to see
     * @param f the flags to transform
     */
	public int transformCT( CNode ligand1, CNode ligand4, int f) 
    {
		// Only 32 and 64 are transformed; 0 and 96 pass through unchanged. XOR with 0x60 swaps 32
		// and 64.
		int ct = f & 0x60;
		if (ct == 64 || ct == 32) 
		{
	    	final MolAtom a10 = getCTAtom1();
	    	final MolAtom a40 = getCTAtom4();

	    	// If the ligands were given for the opposite ends, swap them so ligand1 belongs to
	    	// node1.
	    	if (!getNode1().isBoundTo(ligand1) || !getNode2().isBoundTo(ligand4)) 
            {
	    		final CNode t = ligand1;
                ligand1 = ligand4;
                ligand4 = t;
            }
	    	// When both ends report the same first neighbour, flip once if exactly one ligand is
	    	// that atom.
	    	if (a10 == a40 && 
		   	((ligand1 == a10 && ligand4 != a10) || (ligand1 != a10 && ligand4 == a10))) 
	    	{
				ct = ct ^ 0x60;
	    	} 
            else 
	    	{
				// Each mismatching end flips once, so two mismatches cancel. For example, 32 with
				// both ligands differing stays 32.
				if (a10 != ligand1) 
		    	{
					ct = ct ^ 0x60;
		    	}
				if (a40 != ligand4) 
		    	{
					ct = ct ^ 0x60;
		    	}
			}
		}
		return (f & ~0x60) | ct;
    }

    /**
     * calculates the ct-parity in the order atom1-atom2-atom3-atom4
     */
    public int calcStereo2() 
    {
		// A null CT atom, at an end with no other neighbour, makes the result 0.
		return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    /**
     * calculates the ct-parity in the order atom1-atom2-atom3-atom4
     * 
     * @return 96 if the arrangement is ambiguous, 32 or 64 depending on the sign
     * of the torsion, 0 if an atom is missing
     */
    public int calcStereo2(MolAtom atom1, MolAtom atom4) {
		MolAtom atom2 = (MolAtom)node1;
		MolAtom atom3 = (MolAtom)node2;
		if (atom1 == null || atom2 == null || atom3 == null || atom4 == null) 
	    {
			return 0;
		}
		// Calculate if the torsion angle is "positive" or "negative" (i.e. cis or trans),
		// or too close to the ambiguous case.

		// vectors from atom2
		double ax = atom1.xCoordinate - atom2.xCoordinate;
		double ay = atom1.yCoordinate - atom2.yCoordinate;
		double az = atom1.zCoordinate - atom2.zCoordinate;
		double bx = atom3.xCoordinate - atom2.xCoordinate;
		double by = atom3.yCoordinate - atom2.yCoordinate;
		double bz = atom3.zCoordinate - atom2.zCoordinate;

		// vectors from atom3
		double cx = atom4.xCoordinate - atom3.xCoordinate;
		double cy = atom4.yCoordinate - atom3.yCoordinate;
		double cz = atom4.zCoordinate - atom3.zCoordinate;

		double ab = ax * bx + ay * by + az * bz;
		double ac = ax * cx + ay * cy + az * cz;
		double bb = bx * bx + by * by + bz * bz; 
		double bc = bx * cx + by * cy + bz * cz;

		// scalar equals (a x b).(b x c). With atom1 and atom4 on the same side of the bond, the
		// two normals point in opposite directions and the result is 64. With them on opposite
		// sides the result is 32.
		double scalar = (ab * bc) - (ac * bb);
		// normsq is |a|^2 |b|^4 |c|^2, the largest value scalar^2 can reach. So scalar^2/normsq is
		// the squared cosine of the torsion times the squared sines of both bond angles.
		double normsq = bb * bb * (ax * ax + ay * ay + az * az) * (cx * cx + cy * cy + cz * cz);
		double epsilon = 5.77e-05;

		// the comparison is done in squared scale
		if (scalar * scalar < normsq * epsilon) {
	    	return 96;
		}
		return (scalar > 0) ? 32 : 64;
    }

    /**
     * Switches current wedge type to the next one of the cycle:
     * normal(none)->extruded (elevated, up, black wedge)->engulfed (lowered, down, white wedge).
     *
     * @return true if wedge modification is acceptable; 
     * false if wedge state should unroll to its original state.
     */
    public boolean stepWedge() 
    {
		// The cycle is none, then UP, then DOWN, then none. WAVY and any other value go to UP.
		// False is returned only on the step from DOWN to none.
		if ((flags & STEREO1_MASK) == UP)
		{
	    	setFlags(DOWN, STEREO1_MASK);
		} 
		else if ((flags & STEREO1_MASK) == DOWN) 
		{
	    	setFlags(0, STEREO1_MASK);
	    	return false; // roll back to zero
		} 
		else 
		{
	    	setFlags(UP, STEREO1_MASK);
		}
		return true;
    }


    /**
     * Steps the wedge of the first wedged bond (or of the first bond if none is wedged).
     * If that wedge rolls back to none, the wedge of the next bond is stepped.
     * 
     * @return false if the array is empty or the last bond rolled back to none, true otherwise
     */
    public static boolean stepWedge(MolBond bonds[]) 
    {
		if (bonds.length == 0) 
	    {
			return false;
		}

		int i = 0;
		// Find the first bond with a wedge, or start at 0 when none has one.
		for (; i < bonds.length && (bonds[i].flags & STEREO1_MASK) == 0; i++) 
	    {
		}
		if (i == bonds.length) 
	    {
			i = 0;
		}
		// Works like an odometer: when bond i rolls back to none, the next bond is stepped and the
		// call still returns true. It returns false only when the last bond rolls back.
		if (!bonds[i].stepWedge()) 
	    {
			if (i >= bonds.length-1) 
			{
			return false;
			}
			bonds[i+1].stepWedge();
		}
		return true;
    }

    /**
     *  Returns a query string connected to the bond.
     */
    public String getQuerystr() { return null; }


    /**
     *  Tests if two bonds are identical &quot;up to chemical nature&quot;.
     *@param  e     the reference bond
     *@return       true if the compared ones are equal (with equal properties)
     */
    public boolean haveEqualProperties(CEdge e) {
		if ((e instanceof MolBond) || super.haveEqualProperties(e)) 
	    {
			MolBond b = (MolBond)e;
			return flags == b.flags;
		}
		return false;
    }

    /**
     * Tells at merge if this bond should override the param bond.
     * An aromatic bond always overrides; for lower types the higher bond order wins;
     * otherwise the superclass decides.
     */
    protected boolean overridesAtMerge(CEdge e) {
		// ANY (0) is below AROMATIC, so it loses to every plain order. Types 5..7 defer to the
		// superclass.
		int t = getType();
		if (t == MolBond.AROMATIC) {
	    	return true;
		}
		if (t < MolBond.AROMATIC) {
	    	// e is cast to MolBond, so it must be one.
	    	int t2 = ((MolBond)e).getType();
	    	return t > t2;
		}
		return super.overridesAtMerge(e);
    }
    
    /**
     * Indicates whether this bond represents a query feature: a query bond type,
     * a query string or topology flags.
     */
    public final boolean isQuery() {
		// Types 0 and 5..7 are query orders. In this class getQuerystr returns null, so only type
		// and topology decide.
		return getType() < 1 || getType() > AROMATIC
	    	|| getQuerystr() != null || (getFlags() & (TOPOLOGY_RING | TOPOLOGY_CHAIN)) != 0;
    }


    /**
     *  Tells if the two atoms of this bond and the given atom are collinear.
     *@param  atom   the third atom
     *@return        true if the three atoms are (almost) on one line
     */
    public boolean isCollinear(MolAtom atom) 
    {
		double x1 = ((MolAtom)node1).getX();
		double y1 = ((MolAtom)node1).getY();
		double z1 = ((MolAtom)node1).getZ();
		double x2 = ((MolAtom)node2).getX();
		double y2 = ((MolAtom)node2).getY();
		double z2 = ((MolAtom)node2).getZ();

		double x3 = atom.getX();
		double y3 = atom.getY();
		double z3 = atom.getZ();

		double d1x = x1 - x3;
		double d1y = y1 - y3;
		double d1z = z1 - z3;

		double d2x = x1 - x2;
		double d2y = y1 - y2;
		double d2z = z1 - z2;

		final double epsilon = 0.0076;

		// cross product of the two difference vectors
		double d1xd2x = d1y*d2z-d1z*d2y;
		double d1xd2y = d1z*d2x-d1x*d2z;
		double d1xd2z = d1x*d2y-d1y*d2x;

		double d1xd2LengthSq = d1xd2x*d1xd2x+d1xd2y*d1xd2y+d1xd2z*d1xd2z;
		double d1LengthSq = d1x*d1x+d1y*d1y+d1z*d1z;
		double d2LengthSq = d2x*d2x+d2y*d2y+d2z*d2z;

		// This compares sin^2 of the angle between d1 and d2 with 0.0076, so the atoms count as
		// collinear within about 5 degrees (sin 5 deg is about 0.087). When two atoms coincide,
		// both sides are 0 and the result is false.
		return  d1xd2LengthSq < d1LengthSq * d2LengthSq * epsilon;
    }

    /**
     * Initializes cached bond lengths.
     */
    private static void initDesiredLengths3D() 
    {
		// Rows 0..108 and bond types 0..7. Only the diagonal and upper triangle are computed here.
		double[][][] blens3 = new double[109][109][8];

		for (int k = 0; k < 8; k++) 
	    {
			for (int i = 0; i < blens3.length; i++) 
		    {
				double l1 = MolAtom.covalentRadiusOf(i, k);
				blens3[i][i][k] = 2 * l1;
				for (int j = i + 1; j < blens3[i].length; j++) 
			    {
					double l2 = MolAtom.covalentRadiusOf(j, k);
					blens3[i][j][k] = l1 + l2;
				}
			}
		}
		// Overrides must go in the [lower][higher] slot. The mirroring loop below copies upper to
		// lower, so a value written at [6][1] would be overwritten by [1][6].
		blens3[1][1][1] = 0.74; // H-H
		blens3[1][6][1] = 1.09; // H-C
		blens3[1][7][1] = 1.01; // H-N
		blens3[1][17][1] = 1.27; // H-Cl
		blens3[1][35][1] = 1.41; // H-Br
		blens3[1][53][1] = 1.61; // H-I
		blens3[7][7][1] = 1.45; // N-N
		blens3[8][8][1] = 1.48; // O-O
		blens3[8][8][2] = 1.21; // O=O
		blens3[9][9][1] = 1.42; // F-F
		blens3[6][7][2] = 1.32; // C=N
		blens3[6][7][3] = 1.16; // C#N

		for (int i = 0; i < blens3.length; i++) 
	    {
			for (int j = i + 1; j < blens3[i].length; j++) 
		    {
				for (int k = 0; k < blens3[i][j].length; k++) 
			    {
					blens3[j][i][k] = blens3[i][j][k];
				}
			}
		}

		// The table is published only after it is fully filled and mirrored.
		desiredLengths = blens3;
    }


    /**
     * Writes the bond in serialization format version 3; versions 0 to 2 can still be read.
     */
	private void writeObject(ObjectOutputStream out) 
		throws IOException 
	{
    	// Layout: a version byte, then a type byte whose bit 7 marks a control byte. Control bits
    	// 0..2 select a stereo byte, an extra int and a setseq int, in that order.
    	out.writeByte(3);

    	int f = getFlags();

		byte stereo = 0;

		if ((f & UP) != 0) stereo |= 1;
		if ((f & DOWN) != 0) stereo |= 1 << 1;

		if ((f & 0x40) != 0) stereo |= 1 << 2;
		if ((f & 0x20) != 0) stereo |= 1 << 3;
		if ((f & 0x80) != 0) stereo |= 1 << 4;
		if ((f & STEREO2_CARE) != 0) stereo |= 1 << 5;

		int extra = 0;

		if ((f & TOPOLOGY_RING) != 0) extra |= 1 << 0;
		if ((f & TOPOLOGY_CHAIN) != 0) extra |= 1 << 1;
		if ((f & ARROW) != 0) extra |= 1 << 2;
		if ((f & CONJUGATED) != 0) extra |= 1 << 3;
		if ((f & COORDINATIVE) != 0) extra |= 1 << 4;

		if ((f & (RC_REACTING_CENTER | RC_MAKE_AND_CHANGE | RC_UNMAPPED)) > 0) 
        {
	    	if ((f & RC_CHANGE) > 0)
	    		extra |= 1 << 5;
	    	else if ((f & RC_MAKE_AND_CHANGE ) > 0) 
				extra |= 1 << 6;
	    	else if ((f & RC_MAKE_OR_BREAK ) > 0) 
				extra |= 3 << 5;
	    	else if ((f & RC_NOT_CENTER ) > 0) 
				extra |= 1 << 7;
	    	else if ((f & RC_NOT_MODIFIED ) > 0) 
				extra |= 1 << 8;
	    	else if ((f & RC_REACTING_CENTER ) > 0) 
				extra |= 9 << 5;
	    	else if ((f & RC_UNMAPPED ) > 0) 
				extra |= 5 << 6;
		}

		int setseq = getSetSeq();
		int type = f & TYPE_MASK;

		// A bond with no stereo, extra or setseq data is written as just version and type.
		if (stereo == 0 && extra == 0 && setseq == 0) 
	    {
			out.writeByte(type);
		} 
		else 
	    {
			out.writeByte(type | 1 << 7);
			int control = 0;
			if (stereo != 0) control |= 1;
			if (extra != 0) control |= 1 << 1;
			if (setseq != 0) control |= 1 << 2;
			out.writeByte(control);
			if ((control & 1) != 0) 
			{
		    	out.writeByte(stereo);
			}
			if ((control & (1 << 1)) != 0) 
			{
		    	out.writeInt(extra);
			}
			if ((control & (1 << 2)) != 0) 
			{
		    	out.writeInt(setseq);
			}
		}
    }

    private void  readObject(ObjectInputStream in) 
	throws ClassNotFoundException, IOException
    {
		int version = in.readByte();
		if (version > 3) {
			throw new IOException("Cannot deserialize bond with future version ("
		    	+ version + ")");
		}
		int f0 = in.readByte();
		// Bit 7 of f0 only marks the control byte, so it is masked off.
		int f = f0 & 7; // bond type field
		int control = 0;
		// Versions 0..2 have no control byte. Version 0 always has stereo and extra; versions 1
		// and 2 also have setseq.
		if (version <= 2) {
			control = version==0 ? 3 : 7;
		} 
		else if ((f0 & (1 << 7)) != 0) {
			control = in.readByte();
		}
		if ((control & 1) != 0) {
			byte stereo = in.readByte();
			if ((stereo & 1) != 0) f |= UP;
			if ((stereo & (1 << 1)) != 0) f |= DOWN;
			if ((stereo & (1 << 2)) != 0) f |= 0x40;
			if ((stereo & (1 << 3)) != 0) f |= 0x20;
			if ((stereo & (1 << 4)) != 0) f |= 0x80;
			if ((stereo & (1 << 5)) != 0) f |= STEREO2_CARE;
		}
		if ((control & (1 << 1)) != 0) {
			// Versions 0 and 1 stored extra as a single byte.
			int extra =  (version <= 1) ? in.readByte() : in.readInt();
			if ((extra & 1) != 0) f |= TOPOLOGY_RING;
			if ((extra & (1 << 1)) != 0) f |= TOPOLOGY_CHAIN;
			if ((extra & (1 << 2)) != 0) f |= ARROW;
			if ((extra & (1 << 3)) != 0) f |= CONJUGATED;
			if ((extra & (1 << 4)) != 0) f |= COORDINATIVE;
			int rcFlags = extra & 0x1E0;

			if (rcFlags > 0) {
				if (32 == rcFlags) 
					f |= RC_CHANGE;
				else if (64 == rcFlags) 
					f |= RC_MAKE_AND_CHANGE;
				else if (96 == rcFlags) 
					f |= RC_MAKE_OR_BREAK;
				else if (128 == rcFlags) 
					f |= RC_NOT_CENTER;
				else if (256 == rcFlags) 
					f |= RC_NOT_MODIFIED;
				else if (288 == rcFlags) 
					f |= RC_REACTING_CENTER;
				else if (320 == rcFlags) 
					f |= RC_UNMAPPED;
			}
		}
		if((control & (1 << 2)) != 0) {
			int setseq = in.readInt();
			// setseq is masked to 0..63, as in setSetSeq.
			f |= (setseq & 63) << SETSEQ_OFF;
		}
		// Calling setFlags instead of assigning the field also resets grinv.
		setFlags(f);
	}
}
