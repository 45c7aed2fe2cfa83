package beldetia.struc.sgroup;

/**
 * The capability of being expanded.
 * <P> CONTRACT:
 * <UL>
 * <LI> All methods return <code>true</code> if the invocation of the method
 * is effective, <code>false</code> if it can't be performed.
 * <LI> Every if the <code>expand()</code> or <code>contract()</code> methods
 * are called with the <b>same <code>int options</code> parameter</b> and the
 * previous call <b>was OK</b>, then in all cases the call must return
 * <code>false</code>, i.e. additional calls are not needed, nor useful.
 * <LI> If <code>expand()</code> or <code>contract()</code> are called on a
 * <b>well initialized</b> arguments, then the methods <b>must succeed</b>
 * and return <code>true</code>
 * <LI> If <code>expand()</code> or <code>contract()</code> are called on a
 * well initialized <b>or new</b> arguments, they <b>may fail</b>, and in such
 * case the arguments will remain unchanged and the methods return
 * <code>false</code>
 * <LI> If <code>expand()</code> is called on the result of a prior
 * <code>contract()</code> with the <b>same <code>int options</code></b>
 * parameter, the coordinates before the call of <code>contract()</code> are
 * <b>always</b> restored.
 * <LI> If <code>contract()</code> is called on the result of a prior
 * <code>expand()</code> with the <b>same <code>int options</code></b>
 * parameter, the results before the call of <code>expand()</code> is
 * <b>not</b> guaranteed to be restored.
 * </UL>
 */
public interface Expandable
{
    /** The flag to be passed to specify the default <code>options</code>. */
    public static final int DEFAULT_OPTIONS = 0x0;
    /**
     * The option flag. Specifies that the <code>Expandable</code> should
     * follow the MDL style(library overridden) expansion method.
     */
    public static final int MDL_EXPAND = 0x1;
	/**
     * The option flag. Specifies that the <code>Expandable</code> should
     * follow the non-MDL style(software overridden) expansion method.
     */
    public static final int REVERSIBLE_EXPAND = 0x2;
	/**
     * The option flag. Specifies that the <code>Expandable</code> should
     * not follow recursive structures to correct overlapping substituents
     * in case of the expansion method.
     */
    public static final int NONRECURSIVE_EXPAND = 0x4;
    /**
     * The option flag. Specifies that the <code>Expandable</code> should simply
     * initialize the coordinates to zeroes, stack substituents and label aliased
     * expansions on a line instead of realistic calculations.
     */
    public static final int FAST_COORDS = 0x8;

    /**
     * Reports the current state. Options are bit flags that may be combined with bitwise OR. For
     * example, MDL_EXPAND | NONRECURSIVE_EXPAND gives 0x5, and DEFAULT_OPTIONS (0x0) selects no
     * flag. The contract ties its repeat-call and restore guarantees to the same options value. So
     * a caller relying on those guarantees must pass the identical combined value to both expand()
     * and contract(), not merely a value with overlapping flags.
     */
    public boolean isExpanded();

    /**
     * Sets the position of the object to be dependent on its "free" points.
     * <P>
     * Sets additional points of the object next to all free points of the
     * object to fit a dependent asymmetric shape.
     * </P>
     * @param options options to choose calculation algorithm.
     * @return true if the expansion succeeded, false otherwise.
     * @see #contract(int).
     * @see #REVERSIBLE_EXPAND.
     * @see #MDL_EXPAND.
     * @see #FAST_COORDS.
     */
    public boolean expand(int options);

    /**
     * Returns the object to its original position by removing all previously
     * added additional points.
     * <P>
     * If a prior <code>expand()</code> call was successful with the
     * <b>same <code>int options</code></b>, the coordinates are restored.
     * </P>
     * @param options options to choose calculation algorithm.
     * @return true if the contraction was succesful, false otherwise.
     * @see #expand(int)
     * @see #REVERSIBLE_EXPAND.
     * @see #MDL_EXPAND.
     * @see #FAST_COORDS.
     */
    public boolean contract(int options);
}
