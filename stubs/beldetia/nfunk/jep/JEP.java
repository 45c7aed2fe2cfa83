/*
 * Stand-in for the maker's modified copy of the JEP expression parser (beldetia.nfunk.jep),
 * holding only the members the project calls. Parsing, the operators and the standard
 * functions are handed to the served parser org.nfunk.jep (org.scijava:jep). What this copy
 * adds: statements separated by ';', variables taken from and written back to a SymbolTable
 * of plain values, three-valued logic in &&, || and !, and errors thrown as ParseException.
 */
package beldetia.nfunk.jep;

import beldetia.nfunk.jep.function.PostfixMathCommand;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.EvaluatorVisitor;
import org.nfunk.jep.Node;
import org.nfunk.jep.Operator;
import org.nfunk.jep.OperatorSet;
import org.nfunk.jep.ParserDumpVisitor;
import org.nfunk.jep.TokenMgrError;
import org.nfunk.jep.Variable;

public class JEP {
    protected SymbolTable symTab = new SymbolTable();

    private final org.nfunk.jep.JEP parser = new org.nfunk.jep.JEP() {
        {
            ev = new EvaluatorVisitor() {
                {
                    stack = new OptStack();
                }
            };
        }
    };

    private final List statements = new ArrayList();

    private static final Pattern CALL = Pattern.compile("([A-Za-z_][A-Za-z_0-9]*)\\s*\\(");

    public JEP() {
        parser.addStandardFunctions();
        // This copy has no built-in sum: the name belongs to the sum function of the
        // configuration, and a built-in is never replaced.
        parser.removeFunction("sum");
        parser.addStandardConstants();
        parser.setAllowAssignment(true);
        OperatorSet ops = parser.getOperatorSet();
        ops.getAnd().setPFMC(new Logical(Logical.AND));
        ops.getOr().setPFMC(new Logical(Logical.OR));
        ops.getNot().setPFMC(new Logical(Logical.NOT));
        Operator[] comparisons = {ops.getLT(), ops.getGT(), ops.getLE(), ops.getGE(), ops.getEQ(), ops.getNE()};
        for (int i = 0; i < comparisons.length; i++) {
            comparisons[i].setPFMC(new Comparison(comparisons[i].getPFMC()));
        }
    }

    public void setAllowUndeclared(boolean value) {
        parser.setAllowUndeclared(value);
    }

    public void setTraverse(boolean value) {
        parser.setTraverse(value);
    }

    public void addFunction(String name, PostfixMathCommandI function) throws ParseException {
        parser.addFunction(name, function);
    }

    /**
     * Returns the function of the name, standard or added, or null.
     */
    public Object getFunction(String name) {
        return parser.getFunctionTable().get(name);
    }

    public void addVariableAsObject(String name, Object value) {
        symTab.put(name, value);
        parser.addVariable(name, value);
    }

    /**
     * The variables with their values, those assigned by the last evaluation included.
     */
    public SymbolTable getSymbolTable() {
        return symTab;
    }

    /**
     * Parses the statements of the expression, separated by ';' outside quotes.
     */
    public void parseExpression(String expression) throws ParseException {
        statements.clear();
        for (Iterator it = symTab.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            parser.addVariable((String)e.getKey(), e.getValue());
        }
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= expression.length(); i++) {
            char c = i < expression.length() ? expression.charAt(i) : ';';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && (!quoted || i == expression.length())) {
                String statement = expression.substring(start, i);
                start = i + 1;
                if (statement.trim().length() > 0) {
                    try {
                        Node node = parser.parse(statement);
                        if (parser.getTraverse()) {
                            node.jjtAccept(new ParserDumpVisitor(), null);
                        }
                        statements.add(perCall(node));
                    } catch (org.nfunk.jep.ParseException | TokenMgrError e) {
                        Matcher m = CALL.matcher(statement.replaceAll("\"[^\"]*\"", "\"\""));
                        while (m.find()) {
                            if (getFunction(m.group(1)) == null) {
                                throw new ParseException("Unrecognized function \"" + m.group(1) + "\"", e);
                            }
                        }
                        throw new ParseException(e.getMessage().trim(), e);
                    }
                }
            }
        }
        if (statements.isEmpty()) {
            throw new ParseException("Empty expression");
        }
    }

    /**
     * Gives each function call of the tree the instance the function hands out for it.
     */
    private static Node perCall(Node node) {
        if (node instanceof ASTFunNode) {
            ASTFunNode f = (ASTFunNode)node;
            if (f.getPFMC() instanceof PostfixMathCommandI) {
                PostfixMathCommandI copy = ((PostfixMathCommandI)f.getPFMC()).getFunction();
                if (copy != f.getPFMC()) {
                    f.setFunction(f.getName(), copy);
                }
            }
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            perCall(node.jjtGetChild(i));
        }
        return node;
    }

    /**
     * Evaluates the statements in order and returns the value of the last.
     */
    public Object getValueAsObject() throws ParseException {
        Object value = null;
        try {
            for (Iterator it = statements.iterator(); it.hasNext();) {
                value = parser.evaluate((Node)it.next());
            }
        } catch (ParseException e) {
            throw e;
        } catch (org.nfunk.jep.ParseException e) {
            throw new ParseException(e.getMessage(), e);
        }
        for (Iterator it = parser.getSymbolTable().values().iterator(); it.hasNext();) {
            Variable v = (Variable)it.next();
            if (!v.isConstant() && v.hasValidValue() && v.getValue() != null) {
                symTab.put(v.getName(), v.getValue());
            }
        }
        return value;
    }

    public double getValue() throws ParseException {
        Object value = getValueAsObject();
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        throw new ParseException("not a number: " + value);
    }

    /**
     * A comparison of the served parser that gives TRUE or FALSE, and UNDECIDED when a
     * number compared is NaN (undecided). An operand that is a ParseException (undefined) is
     * thrown; a null operand (missing value) is an error.
     */
    private static class Comparison extends PostfixMathCommand {
        private final org.nfunk.jep.function.PostfixMathCommandI comparison;

        Comparison(org.nfunk.jep.function.PostfixMathCommandI comparison) {
            this.comparison = comparison;
            numberOfParameters = 2;
        }

        public void run(OptStack s) throws ParseException {
            for (int i = 2; i >= 1; i--) {
                Object o = s.get(s.size() - i);
                if (o instanceof ParseException) {
                    throw (ParseException)o;
                } else if (o == null) {
                    throw new ParseException("Invalid parameter type: null");
                }
            }
            if (isNaN(s.get(s.size() - 1)) || isNaN(s.get(s.size() - 2))) {
                s.pop();
                s.pop();
                s.push(UNDECIDED);
                return;
            }
            try {
                comparison.run(s);
            } catch (ParseException e) {
                throw e;
            } catch (org.nfunk.jep.ParseException e) {
                throw new ParseException(e.getMessage(), e);
            }
            Object r = s.pop();
            s.push(r instanceof Number && ((Number)r).doubleValue() != 0 ? TRUE : FALSE);
        }

        private static boolean isNaN(Object o) {
            return o instanceof Number && Double.isNaN(((Number)o).doubleValue());
        }
    }

    /**
     * &&, || and ! over TRUE, FALSE and UNDECIDED: a NaN operand is undecided, any other
     * number is true unless 0. FALSE && UNDECIDED is FALSE, TRUE || UNDECIDED is TRUE.
     */
    private static class Logical extends PostfixMathCommand {
        static final int AND = 0;
        static final int OR = 1;
        static final int NOT = 2;

        private final int op;

        Logical(int op) {
            this.op = op;
            numberOfParameters = (op == NOT) ? 1 : 2;
        }

        public void run(OptStack s) throws ParseException {
            Object b = s.pop();
            Object a = (op == NOT) ? b : s.pop();
            int x = value(a);
            int y = value(b);
            int r;
            if (op == NOT) {
                r = (x == 2) ? 2 : 1 - x;
            } else if (op == AND) {
                r = (x == 0 || y == 0) ? 0 : (x == 2 || y == 2) ? 2 : 1;
            } else {
                r = (x == 1 || y == 1) ? 1 : (x == 2 || y == 2) ? 2 : 0;
            }
            s.push(r == 1 ? TRUE : r == 0 ? FALSE : UNDECIDED);
        }

        private static int value(Object o) throws ParseException {
            if (!(o instanceof Number)) {
                throw new ParseException("Invalid parameter type: " + o);
            }
            double d = ((Number)o).doubleValue();
            return Double.isNaN(d) ? 2 : (d != 0) ? 1 : 0;
        }
    }
}
