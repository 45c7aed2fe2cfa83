package beldetia.util;

/**
 *  Descriptor used during subgraph search for matching.
 */
public class SearchAttributes {
    private boolean stereoSearch = true;
    /**
     * Stored and returned as given; this class checks no range.
     */
    private int doubleBondStereoMatchingMode = 1;
    /**
     * Defaults: stereo-aware substructure search, with non-exact atom and stereo matching and
     * order-insensitive search.
     */
    private boolean subgraphSearch = true;
    private boolean exactAtomMatching = false;
    private boolean exactStereoMatching = false;
    private boolean orderSensitiveSearch = false;

    /**
     *  if true stereo aware search performed
     */
    public void setStereoSearch(boolean value) {
        stereoSearch = value;
    }

    /**
     *  This is the mehtod double bond stereo setting
     */
    public void setDoubleBondStereoMatchingMode(int value) {
        doubleBondStereoMatchingMode = value;
    }

    /**
     *  This flag controls whether substructure search or exact structure search performed
     */
    public void setSubgraphSearch(boolean value) {
        subgraphSearch = value;
    }

    /**
     *  This flag controls exact atom matching
     */
    public void setExactAtomMatching(boolean value) {
        exactAtomMatching = value;
    }

    /**
     *  This flag controls whether atoms must have the same stereo labels.
     */
    public void setExactStereoMatching(boolean value) {
        exactStereoMatching = value;
    }

    /**
     *  Flag to control order sensitive search.
     */
    public void setOrderSensitiveSearch(boolean value) {
        orderSensitiveSearch = value;
    }

    /**
     *  if true stereo aware search performed
     */
    public boolean isStereoSearch() {
        return stereoSearch;
    }

    /**
     *  This is the mehtod double bond stereo setting
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    /**
     *  This flag controls whether substructure search or exact structure search performed
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    /**
     *  This flag controls exact atom matching
     */
    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }

    /**
     *  This flag controls whether atoms must have the same stereo labels.
     */
    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    /**
     *  Flag to control order sensitive search.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }
}
