/*
 * Builds an OccurenceParser from comma-separated tokens and checks which counts test() accepts.
 * The tokens are single counts, inclusive ranges "a-b", and strict bounds "<n" and ">n". Malformed
 * tokens and an empty string throw IllegalArgumentException.
 */
package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OccurenceParserTest {

    /**
     * Collects every n from 0 to upTo that is accepted, in increasing order, so one string
     * comparison checks the whole set.
     */
    private static String matches(String occurence, int upTo) {
        OccurenceParser op = new OccurenceParser();
        op.setOccurenceString(occurence);
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n <= upTo; n++) {
            if (op.test(n)) sb.append(n).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void matchesTheExampleOfItsMain() {
        // Spaces around tokens are allowed: "3" gives 3, "6-8" gives 6 7 8, ">18" gives 19 and 20
        // up to the limit, and "<2" gives 0 and 1.
        assertEquals("0 1 3 6 7 8 19 20", matches("3, 6-8 ,>18, <2", 20));
    }

    @Test
    public void rangesAreInclusiveAndBoundsStrict() {
        assertEquals("3 4", matches("3-4", 6));
        assertEquals("0 1", matches("<2", 6));
        assertEquals("5 6", matches(">4", 6));
    }

    @Test
    public void badTokensAreRejected() {
        for (String s : new String[] {"2-", "<", "x"}) {
            // matches calls both setOccurenceString and test, so the exception may come from
            // either one.
            try {
                matches(s, 3);
                fail(s);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new OccurenceParser().setOccurenceString("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
