package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An animation of molecule frames treated as one drawable object; point queries use the current
 * frame, while transforms and selection apply to every frame.
 */
public class MMoleculeMovie extends MObject
		{
	private static final long serialVersionUID = 6476041884742537582L;
	private transient int			currentFrameIndex;
	private transient Molecule[] molecules;

	public MMoleculeMovie(Molecule[] mols) {
		super(null, null, null);

		currentFrameIndex = 0;

		// A null or empty array is replaced by one empty molecule, so there is always at least one
		// frame and getCurrentMolecule works at index 0.
		if (mols == null || mols.length == 0)
		{
			molecules = new Molecule[1];
			molecules[0] = new Molecule();
		}
		else
		{
			int n = mols.length;
			molecules = new Molecule[n];
			// Only the array is copied; the molecules are shared with the caller, whereas the copy
			// constructor deep-clones each frame.
			System.arraycopy(mols, 0, molecules, 0, n);
		}
	}

	protected MMoleculeMovie(MMoleculeMovie mma) {
		super(mma);

		currentFrameIndex = mma.currentFrameIndex;

		int n = mma.molecules.length;
		this.molecules = new Molecule[n];
		for (int i = 0; i < n; i++)
		{
			molecules[i] = (Molecule) mma.molecules[i].clone();
		}
	}

	public int getMoleculeCount() {
		return molecules.length;
	}

	public Molecule getMolecule(int i) {
		return molecules[i];
	}

	public Molecule[] getMolecules() {
		Molecule[] m = new Molecule[molecules.length];
		System.arraycopy(molecules, 0, m, 0, m.length);
		return m;
	}

	public int getCurrentFrameIndex() {
		return currentFrameIndex;
	}

	public void setCurrentFrameIndex(int i) {
		// The index is not range checked; a value outside 0..count-1 makes frame accessors throw
		// ArrayIndexOutOfBoundsException.
		currentFrameIndex = i;
	}

	public Molecule getCurrentMolecule() {
		return molecules[currentFrameIndex];
	}

	public Object clone() {
		return new MMoleculeMovie(this);
	}

	public boolean isEmpty() {
		return molecules.length == 1 && molecules[0].isEmpty();
	}

	public int getPointCount() {
		return molecules[currentFrameIndex].getAtomCount();
	}

	public MPoint getPoint(int i) {
		Molecule m = molecules[currentFrameIndex];
		return new MPoint(m.getAtom(i).getLocation());
	}

	public boolean containsAtom(MolAtom a) {
		for (int i = 0; i < molecules.length; i++)
		{
			if (molecules[i].contains(a)) return true;
		}
		return false;
	}

	// Overrides MObject.transform(CTransform3D,int,CTransform3D)
	// Note we don't care here about the trot parameter
	public void transform(CTransform3D t, int opts, CTransform3D trot) {
		for (int i = 0; i < molecules.length; i++)
		{
			molecules[i].transform(t);
		}
	}

	/**
	 * Adds the centres of all frames into p, then averages them. p is not reset first, so the
	 * caller must pass a zeroed point. Example: frame centres at x=0 and x=4 give x=2.
	 */
	public void calcCenter(DPoint3 p, CTransform3D t) {
		DPoint3 q = new DPoint3(0.0, 0.0, 0.0);
		int n = molecules.length;
		for (int i = 0; i < n; i++)
		{
			molecules[i].calcCenter(q);
			p.x += q.x;
			p.y += q.y;
			p.z += q.z;
		}
		p.x /= n;
		p.y /= n;
		p.z /= n;
		if (t != null)
		{
			t.transform(p);
		}
	}

	public double distanceFrom(double x, double y, CTransform3D t) {
		return MChemicalStruct.distanceFrom(molecules[currentFrameIndex], x, y, t);
	}

	public void setSelected(boolean s) {
		super.setSelected(s);
		for (int i = 0; i < molecules.length; i++)
		{
			MChemicalStruct.setSelected(molecules[i], s);
		}
	}

	public boolean hasSelection() {
		for (int i = 0; i < molecules.length; i++)
		{
			if (MChemicalStruct.hasSelection(molecules[i]))
				return true;
		}
		return false;
	}

	public void unselectContents() {
		for (int i = 0; i < molecules.length; i++)
		{
			MChemicalStruct.setSelected(molecules[i], false);
		}
	}

	/**
	 * Serializes this <code>MMoleculeMovie</code> object.
	 *
	 * @param oos the output stream to write to.
	 *
	 * @exception IOException if there is an error in the IO process writing to the output stream.
	 */
	private void writeObject(ObjectOutputStream oos)
							throws IOException {
		oos.writeByte(0); // version number
		oos.writeInt(molecules.length);
		for (int i = 0; i < molecules.length; i++)
		{
			oos.writeObject(molecules[i]);
		}
	}

	/**
	 * Deserializes an <code>MMoleculeMovie</code> object.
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
			int n = ois.readInt();
			// The current frame index is transient and not written, so it restarts at 0 after
			// deserialization. A stream holding a count of 0 yields an empty array, which the
			// constructor would never allow.
			molecules = new Molecule[n];
			for (int i = 0; i < n; i++)
			{
				molecules[i] = (Molecule) ois.readObject();
			}
		} else {
			throw new IOException("Cannot deserialize molecule animation with future version (" + version + ")");
		}
	}
}
