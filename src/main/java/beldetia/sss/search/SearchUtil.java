package beldetia.sss.search;

import beldetia.sss.SearchConstants;

/**
 * A collection of utility functions used in the context of search.
 */
public class SearchUtil implements SearchConstants {

    /**
     * Builds the enumeration option flags from the given search settings.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching,
            boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel) {

        // Bit 1 is on unless exact query atom matching is requested.
        int enOptions = 1;

        if (exactQueryAtomMatching)
        enOptions &= ~1;

        if (tautomerSearch)
        enOptions |= 2;

        // Vague bond levels add bits only when bond matching is not exact. Level 1 and any other
        // unlisted level add nothing. Level 3 (0xc0) includes level 2's bit 0x40, and level 4
        // (0x140) also includes 0x40.
        if (! exactBondMatching) {
            if (vagueBondLevel == 0) {
                enOptions |= 4;
            } else if (vagueBondLevel == 2)
            enOptions |= 0x40;
            else if (vagueBondLevel == 3)
            enOptions |= 0xc0;
            else if (vagueBondLevel == 4)
            enOptions |= 0x140;
        }
        return enOptions;
    }
}
