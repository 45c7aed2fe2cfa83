package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A fake atom that - from a selection action's point of view -
 * represents a special point on a polyline.
 */
public class MMidPoint extends MPoint {
	private static final long serialVersionUID = 5307361876930807239L;

	/**
	 * A midpoint that always reports the computed midpoint of its segment, even after it has been
	 * moved, because getLocation never uses the dragged coordinates.
	 */
	public static class Sticky extends MMidPoint {
		private static final long serialVersionUID = 3223068581543532992L;
		public Sticky(MPolyline l, int i) {
			super(l, i, 0.0, 0.0, 0.0);
		}

		protected Sticky(MMidPoint p) {
			super(p);
		}

		public Object clone() {
			return new Sticky(this);
		}

		// Overrides MMidPoint.getLocation(DPoint3,CTransform3D)
		public void getLocation(DPoint3 q, CTransform3D t) {
			getFixedLocation(q, t);
		}
	}

	protected transient int polylinePointIndex;
	protected transient MPolyline parentLine;

	// Set once the point has been moved; from then on its own coordinates
	// are used instead of the computed midpoint location.
	private transient boolean xyzSet = false;

	protected MMidPoint(MPolyline l, int i, double x, double y, double z) {
		super(x, y, z);
		polylinePointIndex = i;
		parentLine = l;
	}

	protected MMidPoint(MMidPoint p) {
		super(p);
		polylinePointIndex = p.polylinePointIndex;
		parentLine = p.parentLine;
		xyzSet = p.xyzSet;
	}

	public boolean equals(Object o) {
		return (o instanceof MMidPoint) && equals((MMidPoint) o);
	}

	/**
	 * Identity is the parent polyline (by reference) plus the segment index; coordinates are
	 * ignored.
	 */
	public boolean equals(MMidPoint o) {
		return polylinePointIndex == o.polylinePointIndex && parentLine == o.parentLine;
	}

	public int hashCode() {
		return 31 * System.identityHashCode(parentLine) + polylinePointIndex;
	}

	/**
	 * Clones are always Sticky, even when cloning a plain MMidPoint, so a copy follows the segment
	 * midpoint rather than any dragged position.
	 */
	public Object clone() {
		return new Sticky(this);
	}

	public boolean isSelectableNow() {
		MPolyline l = parentLine;
		// While any midpoint of the line is added, only the one at the recorded position stays
		// selectable.
		return l != null && !l.isSelected() &&
		// internalPointAddCount and internalPointPos are maintained by addNotify() and removeNotify()
				(l.internalPointAddCount == 0 || l.internalPointPos == polylinePointIndex);
	}

	public boolean isChildOf(MObject o) {
		return parentLine == o;
	}

	// Returns the index of the polyline segment this point belongs to.
	public int getPositionInPolyline() {
		return polylinePointIndex;
	}

	public MPolyline getParentLine() {
		return parentLine;
	}

	// For internal use only
	void setParentLine(MPolyline l) {
		parentLine = l;
	}

	/**
	 * Each addNotify must be paired with one removeNotify so the counter on the parent line
	 * returns to zero.
	 */
	public void addNotify() {
		parentLine.internalPointPos = polylinePointIndex;
		parentLine.internalPointAddCount++;
	}

	public void removeNotify() {
		if (--parentLine.internalPointAddCount == 0) {
			parentLine.internalPointPos = 0;
		}
	}

	public void getLocation(DPoint3 q, CTransform3D t) {
		if (xyzSet) {
			getDraggedLocation(q, t);
		} else {
			getFixedLocation(q, t);
		}
	}

	private DPoint3 getDraggedLocation(CTransform3D t) {
		DPoint3 q = new DPoint3(0.0, 0.0, 0.0);
		getDraggedLocation(q, t);
		return q;
	}

	private void getDraggedLocation(DPoint3 q, CTransform3D t) {
		super.getLocation(q, t);
	}

	protected void getFixedLocation(DPoint3 q, CTransform3D t) {
		int n = parentLine.getPointCount();
		int i = polylinePointIndex;
		// The index is wrapped by the point count, so the segment from the last point back to the
		// first is index n-1 when n points exist.
		DPoint3 p = parentLine.getMidPointLocation(i % n, t);
		q.set(p);
	}

	public void setLocation(DPoint3 p, CTransform3D trot) {
		super.setLocation(p, trot);
		correctArcAngle(trot);
	}

	public void transform(CTransform3D t, int opts, CTransform3D trot) {
		super.transform(t, opts, trot);
		correctArcAngle(trot);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		sb.append(parentLine.toString());
		sb.append(',');
		sb.append(polylinePointIndex);
		sb.append(']');
		return sb.toString();
	}

	private void correctArcAngle(CTransform3D trot) {
		int i = polylinePointIndex;
		MPolyline l = parentLine;
		int n = l.getPointCount();
		DPoint3 p1 = l.getPointRef(i % n, trot).getLocation(trot);
		DPoint3 p2 = l.getPointRef((i + 1) % n, trot).getLocation(trot);
		DPoint3 p4 = getLocation(trot);

		// A transform with a negative 2D determinant mirrors the plane, so the arc bend direction
		// is flipped to keep the same visual side.
		double sign = (trot == null || trot.determinant2D() > 0.0) ? 1.0 : -1.0;
		l.transformArc(p1, p2, p4, sign);
		// Once the point has been moved, getLocation uses the point's own coordinates from then
		// on.
		xyzSet = true;
	}

	/**
	 * Serializes this <code>MMidPoint</code> object.
	 *
	 * @param oos the output stream to write to.
	 *
	 * @exception IOException if there is an error in the IO process writing to the output stream.
	 */
	private void writeObject(ObjectOutputStream oos)
							throws IOException {
		oos.writeByte(0); // version number
		// Only the index and parent line are written; the point's own coordinates and the moved
		// flag are not, so a deserialized point reports the computed midpoint again.
		oos.writeInt(polylinePointIndex);
		oos.writeObject(parentLine);
	}

	/**
	 * Deserializes an <code>MMidPoint</code> object.
	 *
	 * @param ois the input stream to read from.
	 *
	 * @exception ClassNotFoundException if there is an error in the class loading process.
	 * @exception IOException if there is an error in the IO process reading the input stream, or if the object being deserialized is of a newer version than the one supported by this class.
	 */
	private void readObject(ObjectInputStream ois)
							throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		if (version <= 0) {
			polylinePointIndex = ois.readInt();
			parentLine = (MPolyline) ois.readObject();
		} else {
			throw new IOException("Cannot deserialize middle point object with future version (" + version + ")");
		}
	}

}
