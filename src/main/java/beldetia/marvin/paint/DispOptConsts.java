/*
 * Holds the display options, which are packed into one int bit field. Each option owns a fixed
 * group of bits, set by its OFFSET and MASK constants. For options with several choices, the value
 * equals the option's index in its name array, shifted to its offset. Readers pull a field out by
 * AND-ing with its mask, as AtomLabeller does with IMPLICITH_MASK and EXPLICITH_FLAG. The field
 * layout is: bits 0-1 implicit H, 2 explicit H, 3-5 mouse mode, 6-7 colors, 8-13 flags, 14-15 RS,
 * 16 EZ, 17-19 rendering, 20 wedge, 21-22 any-bond, 23 quality, 24-26 flags.
 */
package beldetia.marvin.paint;

public interface DispOptConsts {
    /**
     * OFF <= HETERO <= HETEROTERM <= ALL
     */
    public static final int IMPLICITH_MASK = 0x0003;
    /**
     * The implicit H levels are ordered so that callers can compare them with >=. For example,
     * AtomLabeller treats both HETERO and HETEROTERM as showing hydrogens on heteroatoms.
     */
    public static final int IMPLICITH_OFF = 0x0000;
    public static final int IMPLICITH_HETERO = 0x0001;
    public static final int IMPLICITH_HETEROTERM = 0x0002;
    public static final int IMPLICITH_ALL = 0x0003;

    public static final String IMPLICITH_OFF_S = "off";
    public static final String IMPLICITH_HETERO_S = "hetero";
    public static final String IMPLICITH_HETEROTERM_S = "heteroterm";
    public static final String IMPLICITH_ALL_S = "all";

    /**
     * Index i names level value i, so "heteroterm" at index 2 matches IMPLICITH_HETEROTERM.
     */
    public static final String[] IMPLICITH_LEVELS = {
                                                        IMPLICITH_OFF_S,
                                                        IMPLICITH_HETERO_S,
                                                        IMPLICITH_HETEROTERM_S,
                                                        IMPLICITH_ALL_S
                                                    };

    /**
     * This is bit 2, just above the two implicit-H bits, and it is set or cleared on its own.
     */
    public static final int EXPLICITH_FLAG = 0x0004;

    public static final String[] MM_MODES =
                                          {
                                              "translate",
                                              "zoom",
                                              "rotZ",
                                              "rot3d",
                                              "zoomrot"
                                          };
    /**
     * Mouse mode uses bits 3-5, and a mode's value is its MM_MODES index shifted left by 3.
     * "translate" is 0, and rot3d at index 3 gives 0x18.
     */
    public static final int MM_OFFSET = 3;
    public static final int MM_MASK = 7 << MM_OFFSET;
    public static final int MM_ZOOM = 1 << MM_OFFSET;
    public static final int MM_ROTZ = 2 << MM_OFFSET;
    public static final int MM_ROT3D = 3 << MM_OFFSET;
    public static final int MM_ZOOMROT = 4 << MM_OFFSET;

    /**
     * The color scheme uses bits 6-7, and each scheme constant equals its COLOR_SCHEMES index
     * shifted left by 6. For example, shapely at index 2 gives 0x80.
     */
    public static final int COLORS_OFFSET = 6;
    public static final int COLORS_MASK = 3 << COLORS_OFFSET;

    public static final int MONO_SCHEME = 0x0000;
    public static final int CPK_SCHEME = 0x0040;
    public static final int SHAPELY_SCHEME = 0x0080;
    public static final int GROUP_SCHEME = 0x00c0;

    public static final String MONO_SCHEME_S = "mono";
    public static final String CPK_SCHEME_S = "cpk";
    public static final String SHAPELY_SCHEME_S = "shapely";
    public static final String GROUP_SCHEME_S = "group";

    public static final String[] COLOR_SCHEMES =
                                               {
                                                   MONO_SCHEME_S,
                                                   CPK_SCHEME_S,
                                                   SHAPELY_SCHEME_S,
                                                   GROUP_SCHEME_S
                                               };

    /**
     * This is bit 8, just above the color scheme field.
     */
    public static final int SET_SCHEME_FLAG = 0x0100;

    /**
     * Each of these flags is a single bit, covering bits 9 to 13.
     */
    public static final int GRINV_FLAG = 0x0200;
    public static final int ATSYM_FLAG = 0x0400;
    public static final int ATNUM_FLAG = 0x0800;
    public static final int ATMAP_FLAG = 0x1000;
    public static final int BONDLEN_FLAG = 0x2000;

    /**
     * RS uses bits 14-15, and a value is its RS_OPTIONS index shifted left by 14.
     */
    public static final int RS_OFFSET = 14;
    public static final int RS_MASK = 0x3 << RS_OFFSET;

    public static final int RS_OFF = 0 << RS_OFFSET;
    public static final int RS_SELECTED = 1 << RS_OFFSET;
    public static final int RS_ALL = 2 << RS_OFFSET;

    public static final String RS_OFF_S = "off";
    public static final String RS_SELECTED_S = "selected";
    public static final String RS_ALL_S = "all";

    public static final String[] RS_OPTIONS = {
                                                  RS_OFF_S, RS_SELECTED_S, RS_ALL_S
                                              };

    /**
     * This is a single bit, bit 16.
     */
    public static final int EZ_FLAG = 0x01 << 16;

    /**
     * Rendering uses bits 17-19, and a style is its RENDERING_STYLES index shifted left by 17.
     * Because of this order, AtomLabeller's test style <= STICKS selects wireframe, wireknobs and
     * sticks.
     */
    public static final int RENDERING_OFFSET = 17;
    public static final int RENDERING_MASK = 0x7 << RENDERING_OFFSET;

    public static final int WIREFRAME = 0;
    public static final int WIREKNOBS = 1 << RENDERING_OFFSET;
    public static final int STICKS = 2 << RENDERING_OFFSET;
    public static final int BALLSTICK = 3 << RENDERING_OFFSET;
    public static final int SPACEFILL = 4 << RENDERING_OFFSET;

    public static final String WIREFRAME_RENDERING_S = "wireframe";
    public static final String WIREKNOBS_RENDERING_S = "wireknobs";
    public static final String STICKS_RENDERING_S = "sticks";
    public static final String BALLSTICK_RENDERING_S = "ballstick";
    public static final String SPACEFILL_RENDERING_S = "spacefill";

    public static final String[] RENDERING_STYLES = {
                                                        WIREFRAME_RENDERING_S,
                                                        WIREKNOBS_RENDERING_S,
                                                        STICKS_RENDERING_S,
                                                        BALLSTICK_RENDERING_S,
                                                        SPACEFILL_RENDERING_S
                                                    };

    /**
     * This is a single bit, bit 20. Clear means index 0 ("mdl") of DOWNWEDGE_MODES, and set means
     * index 1 ("daylight").
     */
    public static final int DOWNWEDGE_OFFSET = 20;
    public static final int DAYLIGHT_DOWNWEDGE_FLAG = 0x01 << DOWNWEDGE_OFFSET;

    public static final String MDL_DOWNWEDGE_S = "mdl";
    public static final String DAYLIGHT_DOWNWEDGE_S = "daylight";

    public static final String[] DOWNWEDGE_MODES = {
                                                    MDL_DOWNWEDGE_S,
                                                    DAYLIGHT_DOWNWEDGE_S
                                                   };

    /**
     * Any-bond style uses bits 21-22, and a style is its ANYBOND_STYLES index shifted left by 21,
     * so auto is 0.
     */
    public static final int ANYBOND_OFFSET = 21;
    public static final int ANYBOND_MASK = 0x3 << ANYBOND_OFFSET;

    public static final int ANYBOND_AUTO = 0x0 << ANYBOND_OFFSET;
    public static final int ANYBOND_DASHED = 0x1 << ANYBOND_OFFSET;
    public static final int ANYBOND_SOLID = 0x2 << ANYBOND_OFFSET;

    public static final String ANYBOND_AUTO_S = "auto";
    public static final String ANYBOND_DASHED_S = "dashed";
    public static final String ANYBOND_SOLID_S = "solid";

    public static final String[] ANYBOND_STYLES = {
                                                    ANYBOND_AUTO_S,
                                                    ANYBOND_DASHED_S,
                                                    ANYBOND_SOLID_S
                                                  };

    /**
     * This mask covers the single bit 23.
     */
    public static final int QUALITY_OFFSET = 23;
    public static final int QUALITY_MASK = 1 << QUALITY_OFFSET;

    /**
     * Each of these flags is a single bit, covering bits 24 to 26.
     */
    public static final int LP_FLAG = 0x1 << 24;
    public static final int ABS_FLAG = 0x1 << 25;
    public static final int RGROUPS_FLAG = 0x1 << 26;
}
