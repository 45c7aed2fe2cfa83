package beldetia.drugdesign.fragment;

/**
 * A store of molecule fragments. {@link beldetia.util.Dumper} takes one beside
 * a {@link FragmentEnumeration} but reads nothing from it.
 */
public class FragmentDB {
}
