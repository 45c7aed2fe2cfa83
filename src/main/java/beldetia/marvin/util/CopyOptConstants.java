package beldetia.marvin.util;

/**
 * Contains static strings for copying to clipboard.
 */
public interface CopyOptConstants {

    /**
     * Copies molecule data to clipboard as a molecule string in current file format.
     */
    public static final String COPY_AS_TEXT = "text";

    /**
     * Copies molecule as a screenshot image.
     */
    public static final String COPY_AS_IMAGE_BITMAP = "bitmap";

    /**
     * Copies molecule as a screenshot image.
     */
    public static final String COPY_AS_IMAGE_EMF = "emf";

}
