/*
 * Stand-in for the maker's accessor of the major microspecies, which is not available: it
 * answers the results of the simple protonation rule of MajorMicrospeciesPlugin at the pH set.
 */
package beldetia.marvin.calculations;

public class MajorMicrospeciesAccessorPlugin extends MajorMicrospeciesPlugin {
}
