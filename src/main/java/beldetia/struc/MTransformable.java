package beldetia.struc;

/**
 * An object that can be transformed in space.
 */
public interface MTransformable {
    /**
     * Implementations change this object by t; nothing is returned.
     */
    void transform(CTransform3D t);
}
