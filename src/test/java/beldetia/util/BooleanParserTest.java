/*
 * Evaluates text Boolean expressions with true, false, not, and, or, xor and parentheses through
 * BooleanParser.booleanValue. Malformed input, including an empty string, must raise
 * BadExpressionException.
 */
package beldetia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BooleanParserTest {

    @Test
    public void evaluatesAnExpression() throws Exception {
        assertTrue(BooleanParser.booleanValue("true and not false"));
        assertFalse(BooleanParser.booleanValue("not(true and (false or true) )"));
    }

    @Test
    public void notBindsBeforeAndBeforeOrAndXor() throws Exception {
        assertFalse(BooleanParser.booleanValue("not true and false"));
        // Applied left to right this would be (true or false) and false, which is false; the true
        // result shows that and is applied before or.
        assertTrue(BooleanParser.booleanValue("true or false and false"));
        assertTrue(BooleanParser.booleanValue("false and true or true"));
        assertFalse(BooleanParser.booleanValue("true xor true and true"));
        assertFalse(BooleanParser.booleanValue("(true or false) and false"));
        // Upper-case TRUE is accepted, and not can be repeated.
        assertTrue(BooleanParser.booleanValue("not not TRUE"));
    }

    @Test
    public void malformedExpressionsAreRejected() {
        // Covers dangling operators, unbalanced or empty parentheses, an unknown word and empty
        // input.
        for (String e : new String[] {"true and", "or true", "(true", "true and (", "()", "maybe", ""}) {
            try {
                BooleanParser.booleanValue(e);
                fail(e);
            } catch (BadExpressionException expected) {
            }
        }
    }
}
