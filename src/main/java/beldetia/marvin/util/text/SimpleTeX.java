/*
 * Parses a small TeX-like markup into an ordered list of text runs, each with a bitmask of
 * SUBSCRIPT, SUPERSCRIPT, ITALIC and newline flags. The markup has _ and ^ followed by one token
 * or a braced group, \italic{...}, backslash-escaped _ ^ { }, and newlines. The constructor fills
 * parallel data/attrs arrays through add, then trims them; an optional source position is mapped
 * to a run and an offset within it. convertToShort and convertShort2TeX translate between this
 * markup and a compact form with \s, \S and \n switches. In that form a digit after a non-digit is
 * implicitly subscripted, and a trailing charge such as 2+ is implicitly superscripted unless
 * F_MDL is set.
 */
package beldetia.marvin.util.text;

public final class SimpleTeX {

    /**
     * Attribute bits ORed into each run's mask. SUBSCRIPT and SUPERSCRIPT double as currentmode
     * values 1 and 2 in convertShort2TeX, and 3 in convertToShort is their union.
     */
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = 2;
    public static final int ITALIC = 4;
    /**
     * NL marks a run that ends at a newline; NL2 is added when the newline was doubled.
     */
    public static final int NL = 16;
    public static final int NL2 = 32;

    /**
     * Option bit for both converters. When set, charges are not detected implicitly, and a digit
     * at the very start is subscripted like any other digit.
     */
    public static final int F_MDL = 1;

    public static final int NLMASK = NL | NL2;


    /**
     * data[i] is a run's text and attrs[i] its mask. length counts the filled slots; after
     * construction trim makes both arrays exactly length long.
     */
    private String[] data = new String[1];
    private int[] attrs = new int[1];
    private int length=0;

    /**
     * Run index, and offset within that run, of the character at alignPos. Both stay 0 when
     * alignPos is negative or never reached.
     */
    private int alignStringIndex;
    private int alignCharIndex;

    public SimpleTeX(String str) {
        this(str, -1);
    }

    /**
     * Single pass: tmpchars[0..k) buffers the current run and m holds its mask, and any mode
     * change first flushes the buffer as a run. modestk saves the mask to restore at each '}',
     * with modestk[0] = 0 as the outer mode. For example, "H_2O" gives "H" (0), "2" (SUBSCRIPT)
     * and "O" (0).
     */
    public SimpleTeX(String str, int alignPos) {
        int n = str.length();
        char[] tmpchars = new char[n];
        int m = 0;
        int k = 0;
        int brace = 0;
        int[] modestk = new int[256];
        int modestkptr = 0;
        for (int i=0; i<n; ++i) {
            char prevc = i > 0 ? str.charAt(i-1) : 0;
            char c = str.charAt(i);
            boolean isdigit = c>='0' && c<='9';
            if (c=='\n') {
                int nlflags = NL;
                // Two consecutive newlines end one run with NL|NL2, and i skips the second one.
                // The run is added even when empty so the flag is kept.
                if (i < str.length() - 1 && str.charAt(i+1)=='\n') {
                    ++i;
                    nlflags |= NL2;
                }
                add(new String(tmpchars, 0, k), m | nlflags);
                k = 0;
            } else if (c=='_' || c=='^') {
                if (k > 0) {
                    add(new String(tmpchars, 0, k), m);
                    k = 0;
                }
                int m2 = (c=='_' ? SUBSCRIPT : SUPERSCRIPT);
                // A trailing _ or ^ with nothing after it is dropped and parsing ends.
                if (i+1 == n) {
                    break;
                }
                if (str.charAt(i+1)=='{') {
                    // Only a brace right after _ or ^ opens a group. The new mask is pushed so the
                    // matching '}' can restore the one before it.
                    modestk[++modestkptr] = (m |= m2);
                    ++i;
                } else {
                    // For an unbraced script, addScript copies the token and returns its length k.
                    // i += k leaves i on the token's last character, and the loop step moves past
                    // it, so "x_ab1" subscripts "ab" and leaves "1" normal.
                    k = addScript(i+1, str, tmpchars, alignPos);
                    i += k;
                    add(new String(tmpchars, 0, k), m | m2);
                    k = 0;
                }
            } else {
                if (c=='\\') {
                    if (str.substring(i).startsWith("\\italic{")) {
                        if (k > 0) {
                            add(new String(tmpchars, 0, k), m);
                            k = 0;
                        }
                        m |= ITALIC;
                        // "\italic{" is eight characters, so i += 7 plus the loop step lands just
                        // after the brace. The group closes at '}' like a script group.
                        i += 7;
                        modestk[++modestkptr] = m;
                        continue;
                    }
                    // A backslash before _ ^ { } yields that character literally. Before anything
                    // else the backslash itself is kept.
                    if (i < str.length()-1 && isEscapable(str.charAt(i+1))) {
                        i++;
                        c = str.charAt(i);
                    }
                } else if (c == '}') {
                    // A '}' at depth 0 throws. A bare '{' outside these openers is kept as a plain
                    // character.
                    if (modestkptr == 0) {
                        throw new IllegalArgumentException("Closing brace ('}') without opening");
                    }
                    if (k > 0) {
                        add(new String(tmpchars, 0, k), m);
                        k = 0;
                    }
                    // modestk[--modestkptr] is the mask saved before this group opened, so
                    // _{a^{b}} returns to SUBSCRIPT and then to 0.
                    m = modestk[--modestkptr];
                    continue;
                }
                // length is the index the buffered run will get when it is added, and k is this
                // character's offset in it.
                if (alignPos >= 0 && i == alignPos) {
                    alignStringIndex = length;
                    alignCharIndex = k;
                }
                tmpchars[k++] = c;
            }
        }
        if (k > 0) {
            add(new String(tmpchars, 0, k), m);
        }
        // After trimming, the array lengths equal getStringCount.
        trim();
    }

    /**
     * Copies the script token starting at str[i] into tmpchars from slot 0 and returns its length.
     * A charge such as "2+", "++" or "-" is taken whole through its sign. Otherwise the token is
     * the run of characters sharing the first one's digit-ness, so "_12ab" takes "12". It sets the
     * align fields itself because the caller skips these characters.
     */
    private int addScript(int i, String str, char[] tmpchars, int alignPos) {
        char c = str.charAt(i);
        boolean isdigit = c>='0' && c<='9';
        int k = 0;
        tmpchars[k++] = c;
        if (i == alignPos) {
            alignStringIndex = length;
            alignCharIndex = 0;
        }

        if (isCharge(str, i)) {
            int end = indexOfChargeEnd(str, i);
            for (int j = i+1; j < end; j++) {
                char c1 = str.charAt(j);
                if (j == alignPos) {
                    alignStringIndex = length;
                    alignCharIndex = k;
                }
                tmpchars[k++] = c1;
            }
        } else {
            char c1;
            for (int j = i+1; j < str.length(); j++) {
                c1 = str.charAt(j);
                boolean isdigit1 = c1>='0' && c1<='9';
                if ((isdigit && !isdigit1) || (!isdigit && isdigit1)) {
                    break;
                }
                if (j == alignPos) {
                    alignStringIndex = length;
                    alignCharIndex = k;
                }
                tmpchars[k++] = c1;
            }
        }
        return k;
    }

    public int getStringCount() {
        return length;
    }

    public String getString(int i) {
        return data[i];
    }

    public int getAttributes(int i) {
        return attrs[i];
    }

    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    /**
     * \s opens a subscript, \S a superscript and \n returns to normal text. Each switch is left
     * out where convertShort2TeX would infer it, so runs "H", "2" (SUBSCRIPT), "O" give "H2O", and
     * "Na", "+" (SUPERSCRIPT) give "Na+". Empty runs are skipped.
     */
    public String convertToShort(int opts) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<length; i++) {
            String s = getString(i);
            if (s.length() == 0) {
                continue;
            }
            char c = s.charAt(0);
            boolean isdigit = c>='0' && c<='9';
            int attr = getAttributes(i);

            String prevs = i>0 ? getString(i-1) : null;
            int prevattr = i>0 ? getAttributes(i-1) : 0;
            char c1 = prevs != null && prevs.length() > 0 ?  prevs.charAt(prevs.length()-1) : 0;
            boolean previsdigit = c1>='0' && c1<='9';

            if ((attr&SUBSCRIPT)!=0) {
                // \s is only needed where a subscript would not be inferred: when it starts with a
                // non-digit, or with a digit right after a digit, which would just continue the
                // text.
                if ((prevattr&SUBSCRIPT)==0 && (!isdigit || previsdigit)) {
                    sb.append("\\s");
                }
                sb.append(s);
            } else if ((attr&SUPERSCRIPT)!=0) {
                boolean autocharge = false;
                if ((opts & F_MDL)==0) {
                    // A charge that convertShort2TeX will detect by itself needs no \S.
                    autocharge = isAutoSuperscriptedCharge(i);
                }
                if ((prevattr&SUPERSCRIPT)==0 && !autocharge) {
                    sb.append("\\S");
                }
                sb.append(s);
            } else if ((opts&F_MDL)==0 && isAutoSuperscriptedCharge(i-1)) {
                sb.append(s);
            } else {
                // \n is needed before a leading digit, which would otherwise be read as a
                // subscript. It is also needed after a script ending in a non-digit, since a digit
                // ending is closed by the digit-to-letter rule. In run 0 without F_MDL a leading
                // digit stays normal anyway. Inside the run, each digit that follows a non-digit
                // also gets \n.
                if ((isdigit || (!previsdigit && ((prevattr&3)!=0))) && ((opts&F_MDL)!=0 || i>0)) {
                    sb.append("\\n");
                }
                sb.append(s.charAt(0));
                for (int j=1; j<s.length(); j++) {
                    c1 = s.charAt(j-1);
                    c = s.charAt(j);
                    previsdigit = c1>='0' && c1<='9';
                    isdigit = c>='0' && c<='9';
                    if (isdigit && !previsdigit) {
                        sb.append("\\n");
                    }
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }


    /**
     * True when run i is a superscripted charge that convertShort2TeX would find without \S. The
     * previous run must not end in a digit, since those digits would join the charge. The next run
     * must be absent, start with a character in CHAR_AFTER_SUP_CHARGE, or start with an uppercase
     * letter after '+'. i = -1 comes from run 0 and gives false.
     */
    private boolean isAutoSuperscriptedCharge(int i) {
        if (i == -1) {
            return false;
        }

        String s = getString(i);
        if (isCharge(s) && (getAttributes(i)&SUPERSCRIPT)!=0) {
            String prev = i > 0 ? getString(i-1) : null;
            char prevc = prev != null && prev.length() > 0 ? prev.charAt(prev.length()-1) : 0;
            char lastc = s.charAt(s.length()-1);
            boolean previsdigit = prevc>='0' && prevc<='9';

            String next = i < length-1 ? getString(i+1) : null;
            char c2 = next != null && next.length() > 0 ? next.charAt(0) : 0;

            if ((previsdigit || !((c2>=0 && c2<CHAR_AFTER_SUP_CHARGE.length && CHAR_AFTER_SUP_CHARGE[c2]) || (lastc=='+' && c2>='A' && c2<='Z')))) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * No alignment position is used; the constructor's IllegalArgumentException for an unmatched
     * '}' propagates.
     */
    public static String convertTeX2Short(String str, int opts) {
        if (str == null) {
            return null;
        }
        SimpleTeX tex = new SimpleTeX(str);
        return tex.convertToShort(opts);
    }

    /**
     * currentmode is 0, SUBSCRIPT or SUPERSCRIPT and tells which brace group is open. prevcontrol
     * turns off the implicit rules for the character right after a switch, so "\n2" keeps 2
     * normal. For example, "H2O" gives "H_{2}O" and "Fe2+" gives "Fe^{2+}".
     */
    public static String convertShort2TeX(String str, int opts) {
        if (str == null) {
            return null;
        }

        boolean previsdigit = false;
        int prevcontrol = -1;

        StringBuffer sb = new StringBuffer();
        int currentmode = 0;
        for (int i=0; i<str.length(); i++) {
            char c = str.charAt(i);
            boolean isdigit = c>='0' && c<='9';
            int control = -1;
            if (c=='\\' && i<str.length()-1) {
                char c1 = str.charAt(i+1);
                // Control codes 0, 1 and 2 stand for \n, \s and \S. Any other backslash pair
                // leaves the backslash as an ordinary character.
                if (c1=='n') {
                    control = 0;
                    i++;
                } else if (c1=='s') {
                    control = 1;
                    i++;
                } else if (c1=='S') {
                    control = 2;
                    i++;
                } else if (isEscapable(c1)) {
                    c = c1;
                    i++;
                }
            }

            if (control!=-1) {
                if (control==0) {
                    if (currentmode!=0) {
                        sb.append("}");
                        currentmode = 0;
                    }
                } else if (control==1) {
                    if (currentmode!=1) {
                        // Switching straight between scripts closes the open group first, so
                        // "\sa\Sb" gives "_{a}^{b}".
                        if (currentmode==0) sb.append("_{");
                        else if (currentmode==2) sb.append("}_{");
                        currentmode = 1;
                    }
                } else if (control==2) {
                    if (currentmode!=2) {
                        if (currentmode==0) sb.append("^{");
                        else if (currentmode==1) sb.append("}^{");
                        currentmode = 2;
                    }
                }
            } else if (((opts&F_MDL)==0) && isCharge(str, i) && prevcontrol==-1) {
                if ((currentmode&SUPERSCRIPT)==0) {
                    if (currentmode==SUBSCRIPT) sb.append("}");
                    sb.append("^{");
                    currentmode = SUPERSCRIPT;
                }
                addChar(sb, c);
                if (indexOfChargeEnd(str, i) == i+1) {
                    sb.append("}");
                    currentmode = 0;
                }
                isdigit = false;
            } else if (isdigit && !previsdigit && prevcontrol==-1) {
                // Without F_MDL a digit at position 0 stays normal text.
                if (((opts&F_MDL)==0) && i==0) {
                    addChar(sb, c);
                } else {
                    sb.append("_{");
                    addChar(sb, c);
                    currentmode = SUBSCRIPT;
                }
            } else if (previsdigit && !isdigit && control==-1) {
                // Leaving a digit run closes whichever group is open.
                if (currentmode!=0) {
                    sb.append("}");
                    currentmode = 0;
                }
                addChar(sb, c);
            } else {
                addChar(sb, c);
            }

            previsdigit = isdigit;
            prevcontrol = control;
        }
        // Closes a group still open at the end of input.
        if (currentmode!=0) {
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Characters allowed right after a charge's sign: end of text (0), '}', tab, space, CR and LF.
     * Codes above 255 are range-checked before lookup.
     */
    private static final boolean[] CHAR_AFTER_SUP_CHARGE = new boolean[256];
    static {
        CHAR_AFTER_SUP_CHARGE[0] = true;
        CHAR_AFTER_SUP_CHARGE['}'] = true;
        CHAR_AFTER_SUP_CHARGE['\t'] = true;
        CHAR_AFTER_SUP_CHARGE[' '] = true;
        CHAR_AFTER_SUP_CHARGE['\r'] = true;
        CHAR_AFTER_SUP_CHARGE['\n'] = true;
    }

    /**
     * Whole-run test: "++", "--", or one sign preceded only by digits, such as "2+" or "-". "+-"
     * fails.
     */
    private static boolean isCharge(String str) {
        if (str.equals("++") || str.equals("--")) {
            return true;
        }
        if (!str.endsWith("-") && !str.endsWith("+")) {
            return false;
        }
        for (int i=0; i<str.length()-1; i++) {
            char c = str.charAt(i);
            if (c<'0' || c>'9') {
                return false;
            }
        }
        return true;
    }


    private static boolean isCharge(String str, int i) {
        return indexOfChargeEnd(str, i) > i;
    }

    /**
     * Returns the index just past a charge starting at i, or -1. It first consumes either a
     * doubled sign or a run of digits. The character reached must then be a sign followed by a
     * character in CHAR_AFTER_SUP_CHARGE (end of text counts as 0), or a '+' followed by an
     * uppercase letter. "Fe3+ " at 2 gives 4, and "x2" at 1 gives -1.
     */
    private static int indexOfChargeEnd(String str, int i) {
        char c = str.charAt(i);
        if ((c=='-' || c=='+') && i<str.length()-1 && str.charAt(i+1)==c) {
            i++;
            c = str.charAt(i);
        } else {
            while (c>='0' && c<='9' && i<str.length()-1) {
                i++;
                c = str.charAt(i);
            }
        }
        char c2 = i+1<str.length() ? str.charAt(i+1) : 0;
        boolean exposed = ((c=='-' || c=='+') && c2>=0 && c2<CHAR_AFTER_SUP_CHARGE.length && CHAR_AFTER_SUP_CHARGE[c2]) || (c=='+' && str.charAt(i+1)>='A' && str.charAt(i+1)<='Z');
        return exposed ? i+1 : -1;
    }

    private static boolean isEscapable(char c) {
        return c=='_' || c=='^' || c=='{' || c=='}';
    }

    private static void addChar(StringBuffer sb, char c) {
        // Re-escaping keeps a literal _ ^ { } from the short form literal in the TeX output.
        if (isEscapable(c)) {
            sb.append('\\');
        }
        sb.append(c);
    }

    private void add(String s, int a) {
        if (length >= data.length) {
            // Both arrays grow together to (length*3+2)/2 slots: 1, 2, 4, 7, 11 and so on.
            int n = (length*3 + 2) / 2;
            String[] tmps = new String[n];
            int[] tmpn = new int[n];
            System.arraycopy(data, 0, tmps, 0, length);
            System.arraycopy(attrs, 0, tmpn, 0, length);
            data = tmps;
            attrs = tmpn;
        }
        data[length] = s;
        attrs[length] = a;
        length++;
    }

    private void trim() {
        if (length < data.length) {
            String[] tmps = new String[length];
            int[] tmpn = new int[length];
            System.arraycopy(data, 0, tmps, 0, length);
            System.arraycopy(attrs, 0, tmpn, 0, length);
            data = tmps;
            attrs = tmpn;
        }
    }

}
