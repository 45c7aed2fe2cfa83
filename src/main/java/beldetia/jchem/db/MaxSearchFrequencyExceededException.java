package beldetia.jchem.db;

/**
 * More searches were asked for than the database allows in a period.
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {
}
