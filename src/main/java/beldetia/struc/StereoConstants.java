package beldetia.struc;

/**
 * Constants of stereo properties: parities, chiralities, cis/trans flags.
 */
public interface StereoConstants {
}
