package beldetia.sss.search;

import java.util.ArrayList;
import java.util.StringTokenizer;

/** <p>Parses an occurenceString</p>.
 *  <p>Occurence expressions has the following format: [token[,token]...] where token</br>
 *   is either a positive integer
 *   a range  min-max
 *   a lower bound <value
 *   a higher bnound >value
 *  </p>
 *  <p>Example:</p>
 *  <pre>
 *  "1, 3-4, 18"
 *  occurence should be 1, or should be within the [3..4] range, or should be equal to 18.
 *  </pre>
 */
public class OccurenceParser {
    
    private String ostr = null;
    private ArrayList conditions = new ArrayList();
    
    public OccurenceParser() {
    }
    
    /** <p>Sets the occurence string. Tokenizes it at commas.</p> */
    public void setOccurenceString(String s) throws IllegalArgumentException {
        // A null string throws NullPointerException here. A string of commas only yields no
        // conditions, and then test always returns false.
        if(s.length() == 0) throw new IllegalArgumentException("Empty occurence string.");
        ostr = s;
        conditions.clear();
        StringTokenizer st = new StringTokenizer(ostr, ",");
        while(st.hasMoreTokens()) {
            // Conditions of earlier calls are cleared above, so each call replaces the tokens of
            // earlier calls.
            conditions.add(st.nextToken().trim());
        }
    }
    
    private boolean testCondition(String s, int n) throws IllegalArgumentException,NumberFormatException {
        int p = 0; // pos of - sign
        
        // Any '-' makes the token a range, and both ends are inclusive: "3-4" matches 3 and 4.
        if((p=s.indexOf('-')) != -1 ) {
            if(p == s.length()-1) throw new IllegalArgumentException("Upper bound not specified.");
            String minString = s.substring(0,p);
            String maxString = s.substring(p+1);
            int minValue = Integer.parseInt(minString);
            int maxValue = Integer.parseInt(maxString);
            
            if(minValue <= n && n <= maxValue) return true;
            else return false;
        }
        
        char ch = s.charAt(0);
        if(ch == '<' || ch == '>' ) {
            if(s.length()==1) throw new IllegalArgumentException("Bound not specified.");
            String boundString = s.substring(1);
            int bound = Integer.parseInt(boundString);
            
            // Bounds are strict: "<2" matches 0 and 1 but not 2.
            if((ch=='<' && n<bound) || (ch=='>' && n>bound)) return true;
            else return false;
        }
        
        // if we are here then it was a single number
        int value = Integer.parseInt(s);
        if(n == value) return true;    
        else return false;
    }
    
    /** Returns true if n conforms to the occurenceString */
    public boolean test(int n) {
        String cond;
        // Conditions are ORed in order, and the first match returns. A token is parsed only when
        // reached, so a malformed token after a matching one never raises.
        for(int x=0; x<conditions.size(); x++) {
            cond = (String)conditions.get(x);
            if(testCondition(cond,n)) return true;
        }
        return false;
    }
    
    /** for testing */
    public static void main(String args[]) {
        try {
            OccurenceParser op = new OccurenceParser();
            // This prints true for 0, 1, 3, 6, 7, 8, 19 and 20.
            op.setOccurenceString("3, 6-8 ,>18, <2");
            for(int x=0; x<21; x++) {
                System.out.println(x+" : "+op.test(x));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
