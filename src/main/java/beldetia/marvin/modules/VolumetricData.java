/*
 * Holds a three-dimensional grid of values with its origin, axis vectors, step sizes and per-axis
 * units, plus two comment lines; setDummyData fills in a one-point placeholder.
 */
package beldetia.marvin.modules;

/**
 * Volumetric grid data of a molecule.
 */
public class VolumetricData {
    public static final String PROPKEY = "VOLUMETRIC_DATA";

    static private final String COMMENT1 = "Gaussian Cube file with atom data.";
    static private final String COMMENT2 = "No surface data provided.";

/* axes units */
    public static final int UNIT_ANGSTROMS = 0;
    /**
     * Unit codes stored per axis in the units array.
     */
    public static final int UNIT_BOHR = 1;


    public String comment1 = null;
    public String comment2 = null;

    /* grid parameters */
    public float[] origo = new float[3];
    /**
     * One row per grid axis; all zero until set, and setDummyData makes it the identity.
     */
    public float[][] axes = new float[3][3];
    public float[] step = new float[3];
    /**
     * Defaults to UNIT_ANGSTROMS on all three axes.
     */
    public int[] units = new int[]{UNIT_ANGSTROMS, UNIT_ANGSTROMS, UNIT_ANGSTROMS};
    /**
     * Null until filled; setDummyData makes it a 1x1x1 array.
     */
    public float[][][] grid = null;


    /**
     * Point counts along each axis; setDummyData sets each one to 1, matching its 1x1x1 grid.
     */
    public int[] size = new int[3];

    // fills in a minimal single-point grid with unit axes and steps
    public void setDummyData() {
        comment1 = COMMENT1;
        comment2 = COMMENT2;

        size[0] = 1;
        size[1] = 1;
        size[2] = 1;

        axes[0][0] = 1.0f;
        axes[1][1] = 1.0f;
        axes[2][2] = 1.0f;

        step[0] = 1.0f;
        step[1] = 1.0f;
        step[2] = 1.0f;

        grid = new float[1][1][1];

		grid[0][0][0] = 0;
    }
}
