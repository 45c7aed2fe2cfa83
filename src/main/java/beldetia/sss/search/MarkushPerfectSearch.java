package beldetia.sss.search;

/**
 * Perfect (whole structure) search where a Markush structure takes part: the target is searched
 * through its supergraph, as in MarkushSGSearch, under the perfect search type set by MolSearch.
 */
public class MarkushPerfectSearch extends MarkushSGSearch {
}
