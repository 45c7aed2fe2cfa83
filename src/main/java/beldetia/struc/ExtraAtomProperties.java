/*
 * Holds extra per-atom data: query properties in a string-keyed map, an int list, alias, extra and
 * query strings, and many small integer fields packed into the ints flags, countFlags,
 * repetitionBits and linkNodeOuterBonds by offset and mask pairs. Each packed getter masks and
 * shifts its bits. Each setter clears its field and ORs in the new value masked to the field's
 * width, so a value that is too wide is cut off without error. The exceptions are the repetition
 * counts, the outer bond indexes and the stereo group number, whose setters throw on bad input.
 * merge fills fields still at their defaults from another instance, and clone copies the stored
 * fields into a new object.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extra atom specific data.
 *
 */
public class ExtraAtomProperties implements Serializable {

    private static final long serialVersionUID = -1980229820290558380L;
    //=============================================================================
	
    // b'0- 1 attachment point type
    static final int ATTACH_OFF   = 0;
    /**
     * Attachment point type sits in bits 0-1 of flags, so it holds 0 to 3.
     */
    static final int ATTACH_MASK  = 0x03;
    
    /**
     * Reaction stereo uses bits 2-3 of flags, just above the attachment bits.
     */
    static final int RXNSTEREO_OFF = 2;
    static final int RXNSTEREO_MASK = 3 << RXNSTEREO_OFF;
    
    /**
     * Six bits from bit 4, so the X parity field holds 0 to 63 and occupies bits 4-9.
     */
    static final int XPARITY_OFF  = 4;
    static final int XPARITY_MASK = 63 << XPARITY_OFF;

    /**
     * Stereo group type uses bits 10-11 of flags; bit 12 holds ISOTOPE_SPEC_SYM_FLAG, so the flags
     * fields do not overlap.
     */
    static final int STGRP_TYPE_OFF  = 10;
    static final int STGRP_TYPE_MASK = 3 << STGRP_TYPE_OFF;
	
    /**
     * repetitionBits stores minimum minus one in the low 16 bits and maximum minus one in the high
     * 16 bits.
     */
    static final int LINKNODE_MINREP_MASK = 0xFFFF;
    static final int LINKNODE_MAXREP_OFF  = 16;
    static final int LINKNODE_MAXREP_MASK = 0xFFFF << LINKNODE_MAXREP_OFF;
    
    /**
     * The two outer bond indexes share linkNodeOuterBonds the same way, each stored plus one in
     * its own 16-bit half.
     */
    static final int LINKNODE_OUTERBOND_1_MASK = 0xFFFF;
    static final int LINKNODE_OUTERBOND_2_OFF  = 16;
    static final int LINKNODE_OUTERBOND_2_MASK = 0xFFFF << LINKNODE_MAXREP_OFF;
    
    static final int EXTRARGB_MASK = 0xFFFFFFFF;
    static final int EXTRARGB_OFF = 32;

    // b'0-14	r-group index
    static final int RGROUP_MASK		= 0x7fff;

    Sgroup attachParentSgroup = null;
    
    //-----------------------------------------------------------------------------
    /** Valence. */
    short valence1 = 0;
    
    /** Alias string. */
    String aliasstr = null;

    /** Extra atom labels. */
    String extrastr = null;
    
    /** Extra rgb colors. */
    long extrargbs = 0L;
    
    //-----------------------------------------------------------------------------
    public static final int Q_NONE = -1;
    public static final int Q_MAX  = 0xFE;
    public static final int Q_DEC  = 0xFF;
    public static final int Q_TRUE = 0x100;
    public static final int Q_INC  = 0x101;

    /**
     * Codes 200 to 210 lie between ATNO_MIN and ATNO_MAX; the codes after ATNO_MAX continue from
     * 211.
     */
    public static final int ATNO_MIN         = 200;
    public static final int SMARTS_H         = 200;
    public static final int SMARTS_VAL       = 201;
    public static final int SMARTS_CONN      = 202;
    public static final int SMARTS_RINGS     = 203;
    public static final int SMARTS_SRS       = 204;
    public static final int SMARTS_ALIPHATIC = 205;
    public static final int SMARTS_AROMATIC  = 206;
    public static final int SMARTS_STRING    = 207;
    public static final int ATNO_ALIAS       = 208;
    public static final int ATNO_AAMAP       = 209;
    public static final int ATNO_AIMAP       = 210;
    public static final int ATNO_MAX         = 210;
    public static final int MDL_SUBST        = 211;
    public static final int MDL_RBCNT        = 212;
    public static final int MDL_UNSAT        = 213;
    public static final int SMARTS_IMP_HYDR  = 214;
    public static final int SMARTS_EXP_CONN  = 215;
	
    /** Offset of the stored charge. */
    private static final int CHARGE0 = 128;
    
    
    
    /**
     * Kept null rather than empty when no query property is set, since setQProp drops an emptied
     * map.
     */
    HashMap qprops = null;
    /**
     * Null or non-empty: every shown path that would store an empty list stores null instead.
     */
    private int[] list = null;
    
    /** R group id. */
    private short rgroupId = 0;
    
    /** Attachment point, rxn. stereochemistry info, parity. */
	private int flags = 0;
    
    
	
	
	/**
	 * Returns the specified query property, or <code>null</code> if it is not set.
	 */
	Object getQProp(String prop) {
	return qprops != null ? qprops.get(prop) : null;
	}
	
	/**
	 * Sets the specified query property, or removes it if <code>obj</code> is <code>null</code>.
	 */
	void setQProp(String prop, Object obj) {
	if (obj == null) {
	    if (qprops != null) {
		qprops.remove(prop);

		// Resetting the map to null keeps one state for "no properties", which matters because
		// compareObjects treats a null map and an empty map as different.
		if (qprops.isEmpty()) {
		    qprops = null;
		}
	    }
	} else {
	    if (qprops == null) {
		qprops = new HashMap();
	    }

	    qprops.put(prop, obj);
	}
    }


    /**
     * Query property access method.
     */
    int getQPropAsInt(String prop) {
	// A stored value that is not an Integer makes this cast throw ClassCastException; a missing
	// key or missing map yields Q_NONE.
	Integer val = (qprops != null) ? (Integer)qprops.get(prop) : null;
	return val != null ? val.intValue() : Q_NONE;
    }
    
    /**
     * An atom counts as a query when it has a query string or one of the recognised query property
     * keys.
     */
    boolean isQuery() { return hasKnownQueryProps() || querystr != null; }
    
    private boolean hasKnownQueryProps() {
		if (qprops == null)
		    return false;
		    
		String prop;
		for (Iterator keys = qprops.keySet().iterator(); keys.hasNext(); ) {
	
		    prop = (String)keys.next();
	
		    // Among multi-character keys only "rb" counts; for example, a map holding only "xy"
		    // gives false.
		    if (prop.length() != 1) {
			if ("rb".equals(prop))
			    return true;
	
			continue;
		    }
	
		    // Among single-character keys only those listed below count; any other single
		    // character is ignored.
		    switch (prop.charAt(0)) {
			case 's':
			case 'r':
			case 'R':
			case 'h':
			case 'H':
			case 'D':
			case 'X':
			case 'c':
			case 'a':
			case 'u':
			    return true;
		    }
		}
	
		return false;
    }

    
    int[] getList() { 
        // Returns a fresh copy, so callers cannot alter the stored list through the result.
        if (list == null || list.length == 0) 
            return null;
        
        int[] arr = new int[list.length];
        for(int i = 0; i<list.length; i++) {
            arr[i]= list[i];
        }
        return arr; 
    }
    
    void setList(int[] a, int len) { 
		if (a == null || len <=0) {
		    list = null;
		} else {
		    // Copies only the first len entries; a must hold at least len elements or indexing
		    // throws.
		    list = new int[len];
		    for (int i = 0; i < len; i++) list[i] = a[i];
		}
    }


    /**
     * Sets the node's list.
     * @param a the list to be set (the whole array is employed)
     */
    void setList(int[] a) { 
		if (a != null) setList(a, a.length);
		else list = null;
    }
	
    /**
     * The mask drops bit 15, so a negative short reads back positive. For example,
     * setRgroup(0x18001) stores the short 0x8001, and this returns 1.
     */
    int getRgroup() { return rgroupId & RGROUP_MASK; }
    
    void setRgroup(int i) {
		// The cast keeps only the low 16 bits of i.
		rgroupId = (short)i;
    }
    
    int getAttach() { return (flags&ATTACH_MASK) >> ATTACH_OFF; }
    void setAttach(int i) {
    	// Bits beyond the field's width are lost: setAttach(5) stores 5 & 3 = 1.
    	flags = ( flags&~ATTACH_MASK ) | ((i <<ATTACH_OFF)&ATTACH_MASK );
    }
    
    
    int getReactionStereo(){ return (flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF; }
    void setReactionStereo(int i){
    	flags = ( flags&~RXNSTEREO_MASK) | ((i << RXNSTEREO_OFF)&RXNSTEREO_MASK);
    }
    
    
    /**
     * Returns the stereochemical group type of the atom. 
     */
    public int getStereoGroupType(){ 
        return (flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF; 
    }

    /**
     * Sets the stereochemical group type of the atom.
     * @param t the type
     */
    public void setStereoGroupType(int t){ 
        flags = ( flags&~STGRP_TYPE_MASK) 
            | ((t << STGRP_TYPE_OFF) & STGRP_TYPE_MASK);
    }

    
    /**
     * A fresh object stores CHARGE0 in the charge bits, so getCharge starts at 0 rather than -128.
     */
    int countFlags = CHARGE0 << CHARGE_OFF;
    
    static final int CHARGE_OFF  = 0;
    /**
     * Charge occupies bits 0-7 of countFlags.
     */
    static final int CHARGE_MASK = 0xff << CHARGE_OFF;
    
    static final int HCOUNT_OFF  = 8;
    /**
     * Implicit hydrogen count occupies bits 8-15, so it holds 0 to 255.
     */
    static final int HCOUNT_MASK = 0xff << HCOUNT_OFF;
    
    static final int STGRP_NUMBER_OFF = 16;
    /**
     * All bits from 16 upward hold the stereo group number.
     */
    static final int STGRP_NUMBER_MASK = ~0 << STGRP_NUMBER_OFF;
    
    
    /** 
     * Returns the stereochemical group number to which the atom belongs.
     * The number does not have to be consecutive.
     * @return the number
     */
    public int getStereoGroupNumber(){ return ((countFlags & STGRP_NUMBER_MASK) >> STGRP_NUMBER_OFF) + 1; }
    

    /**
     * Stores n minus one, so the default zero bits read back as group 1.
     */
    public void setStereoGroupNumber(int n) {
        if (n < 1) 
            throw new IllegalArgumentException("Invalid stereochemical group number " + n);
        countFlags = ( countFlags & ~STGRP_NUMBER_MASK ) 
                | ((((n - 1) << STGRP_NUMBER_OFF)) & STGRP_NUMBER_MASK);
    }
    
    
    
    int getXParity(){ return (flags & XPARITY_MASK) >> XPARITY_OFF; }
    void setXParity(int i){ 
    	// setXParity(64) stores 0, because only six bits are kept.
    	flags = ( flags&~XPARITY_MASK) | ((i<<XPARITY_OFF)&XPARITY_MASK);
    }
    
    
    static final int ISOTOPE_SPEC_SYM_FLAG = 1 << 12;
    
    
    boolean isSpecIsotopeSymbolPreferred() { return (flags&ISOTOPE_SPEC_SYM_FLAG)!= 0; }
    
    void setSpecIsotopeSymbolPreferred(boolean b) { 
		// Sets or clears only bit 12 and leaves the other flags untouched.
		if( b ){
			flags|=ISOTOPE_SPEC_SYM_FLAG;
		}else{
			flags&=~ISOTOPE_SPEC_SYM_FLAG;
		}
    }
    
    /**
     * Charge is kept offset by 128 in eight bits. For example, setCharge(-1) stores 127, and this
     * returns 127 - 128 = -1. setCharge(200) stores 328 & 0xff = 72, which reads back as -56.
     */
    int getCharge(){ return ((countFlags & CHARGE_MASK)>>CHARGE_OFF) - CHARGE0; }

    void setCharge(int ch){
    	countFlags = countFlags & ~CHARGE_MASK | ((ch+CHARGE0<<CHARGE_OFF)&CHARGE_MASK);
    }
    
    
    
    
    int getImplicitHcount(){ return (countFlags & HCOUNT_MASK) >> HCOUNT_OFF; }
    
    void setImplicitHcount(int h){
    	// Besides setting the count, this removes any "H" query property, so the plain count
    	// replaces a query on hydrogens; setNonQueryImplicitHcount leaves the map alone.
    	setNonQueryImplicitHcount(h);
   		if( qprops != null ){
		    qprops.remove("H");
    	}
    }
    
    void setNonQueryImplicitHcount(int h){
    	countFlags = (countFlags & ~HCOUNT_MASK) | ((h<<HCOUNT_OFF)&HCOUNT_MASK);
    }
    
    
    /** Link node min and max repetition. */
    private int repetitionBits = 0;
    
    
    
    int getMinRepetitions() {
    	// Adding one undoes the stored offset, so zero bits mean one repetition.
    	return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
    }

    /**
     * Sets the minimum repetition count of the atom. The atom
     * must be a query atom or a link node.
     * @param i the minimum repetition count to be set
     */
    void setMinRepetitions(int i) throws IllegalArgumentException {
		// Accepts 1 to 65536, so that i - 1 fits in the 16-bit field.
		if (i < 1 || i > 1 << 16) {
		    throw new IllegalArgumentException("illegal link node minimum repetition value "+i);
		}
	
		repetitionBits = (repetitionBits & ~ LINKNODE_MINREP_MASK ) | (i-1);
	
		// Keeps min no greater than max. For example, with min 1 and max 1, setMinRepetitions(3)
		// also raises max to 3. The nested setMaxRepetitions then sees min equal to i and does not
		// call back.
		if (getMaxRepetitions() < i) {
		    setMaxRepetitions(i);
		}
    }

    /**
     * Returns the maximum repetition count of the atom. The atom
     * must be a query atom or a link node.
     */
    int getMaxRepetitions() {
    	// The unsigned shift keeps a stored value of 0xFFFF positive, giving 65536.
    	return ((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF) + 1;
    }

    /**
     * Sets the maximum repetition count of the atom. The atom
     * must be a query atom or a link node.
     * @param i the maximum repetition count to be set
     */
    void setMaxRepetitions(int i) throws IllegalArgumentException {
		if (i < 1 || i > 1 << 16) {
		   throw new IllegalArgumentException("illegal link node maximum repetition value "+i);
		}
		// Shift binds tighter than OR, so (i - 1) lands in the high half.
		repetitionBits = (repetitionBits & ~LINKNODE_MAXREP_MASK) | (i-1) << LINKNODE_MAXREP_OFF;
		// Lowering max below the current min pulls min down to the same value.
		if (getMinRepetitions() > i) {
		    setMinRepetitions(i);
		}
    }
        
    
    private int linkNodeOuterBonds = 0;
    
    /**
     * Only slots 0 and 1 exist. The stored value is one above the bond index, so zero bits return
     * -1.
     */
    int getLinkNodeOuterBondIdx(int idx) {
    	int result=0;
    	if( idx == 0 ){
    		result = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
    	}else if( idx == 1 ){
    		result = ( linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK ) >>> LINKNODE_OUTERBOND_2_OFF;
    	}else{
    		throw new IllegalArgumentException("illegal link node outer bond index "+idx);
    	}
    	return result -1;
    }

    void setLinkNodeOuterBondIdx(int idx, int bond) {
    	int newSet=0, add=0;
    	// Allows -1 to 65534, so that bond + 1 fits in 16 bits.
    	if( bond < -1 || bond > LINKNODE_OUTERBOND_1_MASK-1 ){
    		throw new IllegalArgumentException("illegal link node outer bond "+bond);
    	}
		if( idx == 0 ){
			newSet=bond+1;
			// Each branch keeps the other slot's bits unchanged while replacing its own slot.
			add = linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK;
		}else if( idx == 1 ){
			newSet = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
			add = ((bond+1) << LINKNODE_OUTERBOND_2_OFF);
		}else{
			throw new IllegalArgumentException("illegal link node outer bond index "+idx);
		}
		linkNodeOuterBonds = newSet | add;
    }


    public boolean equals(Object obj) {
		if (!(obj instanceof ExtraAtomProperties)) {
		    return false;
		}
	
		ExtraAtomProperties eap = (ExtraAtomProperties)obj;
		
		// Maps and int arrays are compared by content through compareObjects; the packed ints are
		// compared whole.
		return compareObjects(qprops, eap.qprops)
			&& compareObjects(querystr, eap.querystr)
		    && compareObjects(aliasstr, eap.aliasstr)
		    && compareObjects(extrastr, eap.extrastr)
		    && compareObjects(list, eap.list)
			&& extrargbs == eap.extrargbs
			&& flags == eap.flags
			&& rgroupId == eap.rgroupId
			&& countFlags == eap.countFlags
			&& repetitionBits == eap.repetitionBits
			&& linkNodeOuterBonds == eap.linkNodeOuterBonds
			;
    }
    
    
	/**
	 * Two nulls match, and a null never matches a non-null. Maps must have equal sizes and equal
	 * values for every key of the first map. Int arrays must match element by element.
	 */
	private static boolean compareObjects(Object o1, Object o2){
		if( o1 == null && o2 == null) return true;
		if( o1 == null || o2 == null) return false;
		
		Object val1, val2;
		Map map1, map2;
		if( o1 instanceof Map ){
		    if( !(o2 instanceof Map) ) return false;
		    map1 = (Map)o1;
		    map2 = (Map)o2;
		    if( map1.size() != map2.size() ) return false;
		    for (Iterator it = map1.keySet().iterator(); it.hasNext(); ) {
			    Object key = it.next();
			    val1 = map1.get(key);
			    val2 = map2.get(key);
			    if( !val1.equals(val2) ) return false;
		    }
		}else if( o1 instanceof int[] ){
		    if( !(o2 instanceof int[]) ) return false;
		    int vOne[] = (int[])o1;
		    int vTwo[] = (int[])o2;
		    if( vOne.length != vTwo.length ) return false;
		    for( int ii=0; ii<vOne.length; ii++ ){
		    	if( vOne[ii] != vTwo[ii] ) return false;
		    }
		}else{
			return o1.equals(o2);
		}
		return true;
	}
	

    public Object clone() {
		ExtraAtomProperties eap = new ExtraAtomProperties();
		eap.valence1   = this.valence1;
		// HashMap.clone copies the table but shares the value objects with the original.
		eap.qprops 		 = qprops == null ? null : (HashMap)qprops.clone();
		// getList returns a new array, so the clone does not share the list.
		eap.list  		 = this.getList();
		eap.querystr 	 = this.querystr;
		eap.aliasstr 	 = this.aliasstr;
		eap.extrastr 	 = this.extrastr;
		eap.extrargbs 	 = this.extrargbs;
		eap.countFlags 	 = this.countFlags;
		eap.flags   	 = this.flags;
		eap.rgroupId   	 = this.rgroupId;
		eap.repetitionBits  = this.repetitionBits;
		eap.linkNodeOuterBonds  = this.linkNodeOuterBonds; 
		return eap;
    }
    
    

    /** Query string. */
    String querystr = null;
    
	/**
	 * Merges atom properties from an other ExtraAtomProperties.
	 * Properties that are unset in this object are taken from <code>eap</code>.
	 */
	public void merge(ExtraAtomProperties eap) {
	// Each field is copied from eap only when this object still holds its default, so values
	// already set win.
	if (eap == null) return;
	if (valence1 == 0)
	    valence1 = eap.valence1;
	
	if (list == null) { 
	    list = eap.getList();
	}
    
	if (querystr == null) 
	    querystr = eap.querystr;
    
    	if (aliasstr == null) 
	    aliasstr = eap.aliasstr;
    
    	if (extrastr == null) 
	    extrastr = eap.extrastr;
    
	if (extrargbs == 0L)
	    extrargbs = eap.extrargbs;
	
	// A charge of zero counts as unset, so an explicit neutral charge is overwritten by eap's
	// charge.
	if (getCharge() == 0)
	    setCharge(eap.getCharge());
	
	// The hydrogen count is taken only when this atom has neither a count nor an "H" query
	// property.
	if (getImplicitHcount() == 0 && (qprops == null || !qprops.containsKey("H")))
	    setImplicitHcount(eap.getImplicitHcount());
	
        // This tests this object's own type before the type itself is merged below. An atom whose
        // type is 0 or 1 takes eap's group number.
        if (getStereoGroupType() <= 1){
            setStereoGroupNumber(eap.getStereoGroupNumber());
        }
        
	if (getRgroup() == 0){
	    setRgroup(eap.getRgroup());
	}
	
	if (getAttach() == 0){
	    setAttach(eap.getAttach());
	}
	
	// X parity is considered only when the reaction stereo field was unset.
	if (getReactionStereo() == 0){
	    setReactionStereo(eap.getReactionStereo());
	    if (getXParity() == 0)
		setXParity(eap.getXParity());
	}
	
	if (getStereoGroupType() == 0){
            setStereoGroupType(eap.getStereoGroupType());
        }
	
	// Outer bonds move together with the repetition bits, as one link-node setting.
	if( repetitionBits == 0 ){
		repetitionBits = eap.repetitionBits;
		linkNodeOuterBonds = eap.linkNodeOuterBonds;
	}

	if (eap.qprops != null) {
	    if (qprops == null) {
 			qprops = (HashMap)eap.qprops.clone();
	    } else {
			String key;
			Object value;
			for (Iterator iter=eap.qprops.keySet().iterator(); iter.hasNext();) {
		    	key = (String)iter.next();
		    	// Keys already present here keep their values; only missing keys are added from
		    	// eap.
		    	if (!qprops.containsKey(key)) {
					value = eap.getQProp(key);
					setQProp(key, value);
		   		}
		    }
		}
	}
	
    
	// Leaves this object holding a newly cloned map instance.
	qprops = qprops != null ? (HashMap)qprops.clone() : null;    
    }

}
