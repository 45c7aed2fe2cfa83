package beldetia.descriptors;

import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * A reaction fingerprint: the chemical hashed fingerprint of the reactants followed by that of the
 * products, each {@link RFParameters#getLength()} bits long (rounded down to whole ints). A
 * molecule that is not a reaction has its own hashed fingerprint on both sides.
 */
public class ReactionFingerprint extends MolecularDescriptor {

    public ReactionFingerprint() {
        super("ReactionFingerprint", true, new RFParameters());
    }

    public void generate(Molecule mol) throws MDGeneratorException {
        RFParameters p = (RFParameters) parameters;
        // Each side gets length/32 ints, rounded down: 512 bits give 16 ints a side, 32 in all.
        int n = p.getLength() / 32;
        fp = new int[2 * n];
        // Reactants are ORed into the first half and products into the second.
        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                addHashed(rxn.getReactant(i), p, 0);
            }
            for (int i = 0; i < rxn.getProductCount(); i++) {
                addHashed(rxn.getProduct(i), p, n);
            }
        } else {
            addHashed(mol, p, 0);
            // A plain molecule gets the same print on both halves; the source and target ranges do
            // not overlap.
            System.arraycopy(fp, 0, fp, n, n);
        }
    }

    /** ORs the hashed fingerprint of mol into fp from int offset on. */
    private void addHashed(Molecule mol, RFParameters p, int offset) {
        // p.getLength() / 32 * 4 is the byte size of one half: 512 bits give 64.
        ScreenMol screen = new ScreenMol(mol, p.getLength() / 32 * 4);
        int[][][] r = mol.getAromaticAndAliphaticRings(2, false, true, 18, 1000);
        screen.setRings(r[1], r[0]);
        byte[] b = screen.getFingerprint(p.getBondCount(), p.getBitCount());
        for (int i = 0; i < b.length; i++) {
            // Byte i goes into int offset + i/4, first byte highest. So bytes 01 02 03 04 give
            // 0x01020304. & 255 stops sign extension, and |= merges several molecules on one side.
            fp[offset + i / 4] |= (b[i] & 255) << (8 * (3 - i % 4));
        }
    }

    /** The fingerprint as bytes, four a int with the highest byte first. */
    public byte[] toData() {
        byte[] data = new byte[fp.length * 4];
        for (int i = 0; i < data.length; i++) {
            // This reverses the packing in addHashed; the cast keeps the low 8 bits.
            data[i] = (byte) (fp[i / 4] >>> (8 * (3 - i % 4)));
        }
        return data;
    }

    /**
     * Folds the first length ints of a reaction fingerprint into the chemical hashed fingerprint
     * of the whole reaction: the OR of its reactant and product halves, length/2 ints long.
     */
    public static int[] getChemicalHashedFingerprint(int[] fp, int length) {
        // length counts ints. An odd length drops the last int. Example: length 32 gives result[i]
        // = fp[i] | fp[i + 16].
        int[] result = new int[length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = fp[i] | fp[i + result.length];
        }
        return result;
    }
}
