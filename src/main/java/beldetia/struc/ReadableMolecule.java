package beldetia.struc;

/**
 * Read access to a molecule's atoms and bonds.
 */
public interface ReadableMolecule {
}
