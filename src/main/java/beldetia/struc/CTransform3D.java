package beldetia.struc;

import java.io.Serializable;

/**
 * Affine transformation in three dimensional space, stored as a 4x4 matrix
 * whose last row is not used when points are transformed.
 * A new transformation is the identity.
 */
public class CTransform3D implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    /**
     * The last row is kept by set, setZero and setIdentity, but transform, mul and invert never
     * read it.
     */
    public double m30, m31, m32, m33;

    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        setZero();
        m00 = m11 = m22 = m33 = 1;
    }

    public void setZero() {
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    /** Sets the translation part, the rest is unchanged. */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Sets the rotation part to a rotation by phi around the axis (x, y, z),
     * the translation is unchanged.
     */
    public void setRotation(double x, double y, double z, double phi) {
        // The axis is normalized. A zero axis is left as is, which gives cos(phi) on the diagonal
        // and zeros elsewhere.
        double r = Math.sqrt(x * x + y * y + z * z);
        if (r > 0) {
            x /= r;
            y /= r;
            z /= r;
        }
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        // Rodrigues' formula: R = cI + s[k]x + (1-c)kk^T. For example, axis (0,0,1) with phi =
        // pi/2 gives m01 = -1 and m10 = 1, which maps (1,0,0) to (0,1,0).
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /** Sets the translation so that p is the fixed point of the linear part. */
    public void setRotationCenter(DPoint3 p) {
        // Solves p = Lp + t for t, so t = p - Lp. It reads the current linear part, so set the
        // rotation first.
        m03 = p.x - (m00 * p.x + m01 * p.y + m02 * p.z);
        m13 = p.y - (m10 * p.x + m11 * p.y + m12 * p.z);
        m23 = p.z - (m20 * p.x + m21 * p.y + m22 * p.z);
    }

    /** Sets the rotation part from the angles of rotations around x, y and z. */
    public void setEuler(double ax, double ay, double az) {
        double cx = Math.cos(ax), sx = Math.sin(ax);
        double cy = Math.cos(ay), sy = Math.sin(ay);
        double cz = Math.cos(az), sz = Math.sin(az);
        // R = Rz(az) * Ry(ay) * Rx(ax)
        m00 = cz * cy; m01 = cz * sy * sx - sz * cx; m02 = cz * sy * cx + sz * sx;
        m10 = sz * cy; m11 = sz * sy * sx + cz * cx; m12 = sz * sy * cx - cz * sx;
        m20 = -sy;     m21 = cy * sx;                m22 = cy * cx;
    }

    /** The angles that setEuler takes. */
    public double[] getEuler() {
        double s = getScale();
        // Divides out the uniform scale and clamps to [-1, 1] so rounding cannot make asin return
        // NaN.
        double sy = Math.max(-1, Math.min(1, -m20 / s));
        // Inverts setEuler using m20 = -sy, m21/m22 = tan ax and m10/m00 = tan az; at ay = ±pi/2
        // the x and z angles are not unique.
        return new double[] {Math.atan2(m21, m22), Math.asin(sy),
                             Math.atan2(m10, m00)};
    }

    /** Determinant of the linear part. */
    public double determinant() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
            + m02 * (m10 * m21 - m11 * m20);
    }

    /** Determinant of the x-y part; negative for a mirroring in the plane. */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /** Whether points of the z=0 plane leave it. */
    public boolean is3d() {
        return m20 != 0 || m21 != 0;
    }

    /** The scale factor of the linear part. */
    public double getScale() {
        // A uniform scale by k has determinant k^3, so the cube root recovers k; for example, k =
        // 2 gives 8 and then 2.
        return Math.cbrt(Math.abs(determinant()));
    }

    /** Scales the linear part so that its scale factor is s. */
    public void setScale(double s) {
        double c = getScale();
        // The factor f = s/c multiplies the determinant by f^3, so the new scale is s; for
        // example, c = 2 and s = 1 gives f = 0.5.
        double f = c != 0 ? s / c : s;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /** Sets this to this * t, so t is applied first. */
    public void mul(CTransform3D t) {
        // Results go to temporaries first because every entry reads the old values of this.
        double a00 = m00 * t.m00 + m01 * t.m10 + m02 * t.m20;
        double a01 = m00 * t.m01 + m01 * t.m11 + m02 * t.m21;
        double a02 = m00 * t.m02 + m01 * t.m12 + m02 * t.m22;
        // The translation of t is carried through this linear part, then this translation is
        // added.
        double a03 = m00 * t.m03 + m01 * t.m13 + m02 * t.m23 + m03;
        double a10 = m10 * t.m00 + m11 * t.m10 + m12 * t.m20;
        double a11 = m10 * t.m01 + m11 * t.m11 + m12 * t.m21;
        double a12 = m10 * t.m02 + m11 * t.m12 + m12 * t.m22;
        double a13 = m10 * t.m03 + m11 * t.m13 + m12 * t.m23 + m13;
        double a20 = m20 * t.m00 + m21 * t.m10 + m22 * t.m20;
        double a21 = m20 * t.m01 + m21 * t.m11 + m22 * t.m21;
        double a22 = m20 * t.m02 + m21 * t.m12 + m22 * t.m22;
        double a23 = m20 * t.m03 + m21 * t.m13 + m22 * t.m23 + m23;
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    /** Inverts the transformation. */
    public void invert() {
        // A singular linear part (d = 0) divides by zero, giving infinite or NaN entries.
        double d = determinant();
        // The inverse linear part is the adjugate divided by the determinant.
        double i00 = (m11 * m22 - m12 * m21) / d;
        double i01 = (m02 * m21 - m01 * m22) / d;
        double i02 = (m01 * m12 - m02 * m11) / d;
        double i10 = (m12 * m20 - m10 * m22) / d;
        double i11 = (m00 * m22 - m02 * m20) / d;
        double i12 = (m02 * m10 - m00 * m12) / d;
        double i20 = (m10 * m21 - m11 * m20) / d;
        double i21 = (m01 * m20 - m00 * m21) / d;
        double i22 = (m00 * m11 - m01 * m10) / d;
        // The inverse translation is -L^-1 t, which undoes the translation applied after the
        // linear part.
        double t0 = -(i00 * m03 + i01 * m13 + i02 * m23);
        double t1 = -(i10 * m03 + i11 * m13 + i12 * m23);
        double t2 = -(i20 * m03 + i21 * m13 + i22 * m23);
        m00 = i00; m01 = i01; m02 = i02; m03 = t0;
        m10 = i10; m11 = i11; m12 = i12; m13 = t1;
        m20 = i20; m21 = i21; m22 = i22; m23 = t2;
    }

    /** Transforms the point in place. */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * All fields are doubles, so the field-by-field clone copies the whole state.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
