/*
 * Names integer atom type codes for classes that implement or reference this interface. The
 * element codes run from hydrogen at 1 to darmstadtium at 110, and each equals that element's
 * atomic number written in hexadecimal. After them come non-element codes for lists, lone pairs,
 * any-atom, hetero, R-group, S-group and pseudo atoms, and all but one of these are computed as
 * offsets from LIST. As interface fields they are implicitly public, static and final compile-time
 * constants.
 */
package beldetia.util;

public interface AtomTypeConstants {

    /**
     * No constant here is 0, so 0 is never confused with hydrogen or any other named code.
     */
    public final static int HYDROGEN_ATOM = 0x1;
    public final static int HELIUM_ATOM = 0x2;
    public final static int LITHIUM_ATOM = 0x3;
    public final static int BERYLLIUM_ATOM = 0x4;
    public final static int BORON_ATOM = 0x5;
    /**
     * Worked example: carbon has atomic number 6, written 0x6.
     */
    public final static int CARBON_ATOM = 0x6;
    public final static int NITROGEN_ATOM = 0x7;
    public final static int OXYGEN_ATOM = 0x8;
    public final static int FLUORINE_ATOM = 0x9;
    /**
     * From neon on the hex digits differ from the decimal ones: 0xa is 10.
     */
    public final static int NEON_ATOM = 0xa;
    public final static int SODIUM_ATOM = 0xb;
    public final static int MAGNESIUM_ATOM = 0xc;
    public final static int ALUMINIUM_ATOM = 0xd;
    public final static int SILICON_ATOM = 0xe;
    public final static int PHOSPHORUS_ATOM = 0xf;
    public final static int SULFUR_ATOM = 0x10;
    public final static int CHLORINE_ATOM = 0x11;
    public final static int ARGON_ATOM = 0x12;
    public final static int POTASSIUM_ATOM = 0x13;
    public final static int CALCIUM_ATOM = 0x14;
    public final static int SCANDIUM_ATOM = 0x15;
    public final static int TITANIUM_ATOM = 0x16;
    public final static int VANADIUM_ATOM = 0x17;
    public final static int CHROMIUM_ATOM = 0x18;
    public final static int MANGANESE_ATOM = 0x19;
    public final static int IRON_ATOM = 0x1a;
    public final static int COBALT_ATOM = 0x1b;
    public final static int NICKEL_ATOM = 0x1c;
    public final static int COPPER_ATOM = 0x1d;
    public final static int ZINC_ATOM = 0x1e;
    public final static int GALLIUM_ATOM = 0x1f;
    /**
     * 0x20 is 32, germanium's atomic number; the hex and decimal readings drift further apart as
     * the codes grow.
     */
    public final static int GERMANIUM_ATOM = 0x20;
    public final static int ARSENIC_ATOM = 0x21;
    public final static int SELENIUM_ATOM = 0x22;
    public final static int BROMINE_ATOM = 0x23;
    public final static int KRYPTON_ATOM = 0x24;
    public final static int RUBIDIUM_ATOM = 0x25;
    public final static int STRONTIUM_ATOM = 0x26;
    public final static int YTTRIUM_ATOM = 0x27;
    public final static int ZIRCONIUM_ATOM = 0x28;
    public final static int NIOBIUM_ATOM = 0x29;
    public final static int MOLYBDENUM_ATOM = 0x2a;
    public final static int TECHNETIUM_ATOM = 0x2b;
    public final static int RUTHENIUM_ATOM = 0x2c;
    public final static int RHODIUM_ATOM = 0x2d;
    public final static int PALLADIUM_ATOM = 0x2e;
    public final static int SILVER_ATOM = 0x2f;
    public final static int CADMIUM_ATOM = 0x30;
    public final static int INDIUM_ATOM = 0x31;
    public final static int TIN_ATOM = 0x32;
    public final static int ANTIMONY_ATOM = 0x33;
    public final static int TELLURIUM_ATOM = 0x34;
    public final static int IODINE_ATOM = 0x35;
    public final static int XENON_ATOM = 0x36;
    public final static int CAESIUM_ATOM = 0x37;
    public final static int BARIUM_ATOM = 0x38;
    /**
     * Lanthanum through lutetium, 0x39 to 0x47, are atomic numbers 57 to 71.
     */
    public final static int LANTHANUM_ATOM = 0x39;
    public final static int CERIUM_ATOM = 0x3a;
    public final static int PRASEODYMIUM_ATOM = 0x3b;
    public final static int NEODYMIUM_ATOM = 0x3c;
    public final static int PROMETHIUM_ATOM = 0x3d;
    public final static int SAMARIUM_ATOM = 0x3e;
    public final static int EUROPIUM_ATOM = 0x3f;
    public final static int GADOLINIUM_ATOM = 0x40;
    public final static int TERBIUM_ATOM = 0x41;
    public final static int DYSPROSIUM_ATOM = 0x42;
    public final static int HOLMIUM_ATOM = 0x43;
    public final static int ERBIUM_ATOM = 0x44;
    public final static int THULIUM_ATOM = 0x45;
    public final static int YTTERBIUM_ATOM = 0x46;
    public final static int LUTETIUM_ATOM = 0x47;
    public final static int HAFNIUM_ATOM = 0x48;
    public final static int TANTALUM_ATOM = 0x49;
    public final static int TUNGSTEN_ATOM = 0x4a;
    public final static int RHENIUM_ATOM = 0x4b;
    public final static int OSMIUM_ATOM = 0x4c;
    public final static int IRIDIUM_ATOM = 0x4d;
    public final static int PLATINUM_ATOM = 0x4e;
    public final static int GOLD_ATOM = 0x4f;
    public final static int MERCURY_ATOM = 0x50;
    public final static int THALLIUM_ATOM = 0x51;
    public final static int LEAD_ATOM = 0x52;
    public final static int BISMUTH_ATOM = 0x53;
    public final static int POLONIUM_ATOM = 0x54;
    public final static int ASTATINE_ATOM = 0x55;
    public final static int RADON_ATOM = 0x56;
    public final static int FRANCIUM_ATOM = 0x57;
    public final static int RADIUM_ATOM = 0x58;
    public final static int ACTINIUM_ATOM = 0x59;
    public final static int THORIUM_ATOM = 0x5a;
    public final static int PROTACTINIUM_ATOM = 0x5b;
    public final static int URANIUM_ATOM = 0x5c;
    public final static int NEPTUNIUM_ATOM = 0x5d;
    public final static int PLUTONIUM_ATOM = 0x5e;
    public final static int AMERICIUM_ATOM = 0x5f;
    /**
     * 0x60 is 96, curium's atomic number.
     */
    public final static int CURIUM_ATOM = 0x60;
    public final static int BERKELIUM_ATOM = 0x61;
    public final static int CALIFORNIUM_ATOM = 0x62;
    public final static int EINSTEINIUM_ATOM = 0x63;
    public final static int FERMIUM_ATOM = 0x64;
    public final static int MENDELEVIUM_ATOM = 0x65;
    public final static int NOBELIUM_ATOM = 0x66;
    public final static int LAWRENCIUM_ATOM = 0x67;
    public final static int RUTHERFORDIUM_ATOM = 0x68;
    public final static int DUBNIUM_ATOM = 0x69;
    public final static int SEABORGIUM_ATOM = 0x6a;
    public final static int BOHRIUM_ATOM = 0x6b;
    public final static int HASSIUM_ATOM = 0x6c;
    public final static int MEITNERIUM_ATOM = 0x6d;
    /**
     * 0x6e is 110, the largest element code in this interface.
     */
    public final static int DARMSTADTIUM_ATOM = 0x6e;
    /**
     * LIST takes the same value as DARMSTADTIUM_ATOM, 110, rather than a new one. It is the base
     * for the six offset codes below, so editing it shifts all of them.
     */
    public final static int LIST = DARMSTADTIUM_ATOM;
    /**
     * NOTLIST is a literal, 0xee or 238, not an offset from LIST, so it keeps its value if LIST
     * changes.
     */
    public final static int NOTLIST = 0xee;
    public final static int LONE_PAIR = LIST + 1; // 0x6f
    public final static int ANY = LIST + 2; // 0x70
    public final static int HETERO = LIST + 3; //0x71
    /**
     * The offsets go 1, 2, 3 and then 5, so RGROUP is 110 + 5 = 115 and no code here equals 114.
     */
    public final static int RGROUP = LIST + 5; //0x73
    public final static int SGROUP = LIST + 6; //0x74
    /**
     * PSEUDO, at 117, is the highest code derived from LIST and is still below NOTLIST.
     */
    public final static int PSEUDO = LIST + 7; //0x75

}
