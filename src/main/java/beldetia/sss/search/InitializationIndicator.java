/*
 * Records which kinds of derived molecule data some later step needs, as thirteen public boolean
 * flags that all start false. isAnythingNeeded tests whether any flag is set, fill merges another
 * indicator into this one, and clear resets every flag. Since fill only ORs flags in, an indicator
 * can collect the needs of several sources before clear starts it over.
 */
package beldetia.sss.search;

public class InitializationIndicator{
    public boolean isAromaticityNeeded = false;
    public boolean isChiralityNeeded = false;
    public boolean isMapNeeded = false;
	public boolean isHydrogenCountNeeded = false;
    public boolean isRingMembershipNeeded = false;
    public boolean isRingCountNeeded = false;
    public boolean isExplicitConnectionsNeeded = false;
    public boolean isValenceNeeded = false;
    public boolean isConnectionNeeded = false;
	public boolean isRingSizeNeeded = false;
	public boolean isAllHydrogensNeeded = false;
	public boolean isDoubleBondStereoNeeded = false;
	public boolean isComponentNumberNeeded = false;
	
    /**
     * Short-circuits on the first true flag; a freshly built instance returns false because every
     * flag starts false.
     */
    public boolean isAnythingNeeded(){
        return isAromaticityNeeded
            || isChiralityNeeded
			|| isMapNeeded
			|| isHydrogenCountNeeded
			|| isRingMembershipNeeded
			|| isRingCountNeeded
			|| isExplicitConnectionsNeeded
			|| isValenceNeeded
            || isConnectionNeeded
			|| isRingSizeNeeded
			|| isAllHydrogensNeeded
			|| isDoubleBondStereoNeeded
			|| isComponentNumberNeeded;
    }
    
    /**
     * Merges by OR, so flags can only turn on here: if this has only aromaticity set and other has
     * only valence, both end up set. Passing null throws NullPointerException.
     */
    public void fill(InitializationIndicator other){
    	isAromaticityNeeded |= other.isAromaticityNeeded;
    	isChiralityNeeded |= other.isChiralityNeeded;
    	isConnectionNeeded |= other.isConnectionNeeded;
    	isExplicitConnectionsNeeded |= other.isExplicitConnectionsNeeded;
    	isHydrogenCountNeeded |= other.isHydrogenCountNeeded;
    	isMapNeeded |= other.isMapNeeded;
    	isRingCountNeeded |= other.isRingCountNeeded;
    	isRingMembershipNeeded |= other.isRingMembershipNeeded;
		isRingSizeNeeded |= other.isRingSizeNeeded;
    	isValenceNeeded |= other.isValenceNeeded;
		isAllHydrogensNeeded |= other.isAllHydrogensNeeded;
		isDoubleBondStereoNeeded |= other.isDoubleBondStereoNeeded;
		isComponentNumberNeeded |= other.isComponentNumberNeeded;
	}
	
    /**
     * Sets all thirteen flags back to false, the same state as a new instance.
     */
    public void clear(){
    	isAromaticityNeeded = false;
    	isChiralityNeeded = false;
    	isConnectionNeeded = false;
    	isExplicitConnectionsNeeded = false;
    	isHydrogenCountNeeded = false;
    	isMapNeeded = false;
    	isRingCountNeeded = false;
    	isRingMembershipNeeded = false;
		isRingSizeNeeded = false;
    	isValenceNeeded = false;
		isAllHydrogensNeeded = false;
		isDoubleBondStereoNeeded = false;
		isComponentNumberNeeded = false;
    }
}
