/*
 * Wraps a Molecule as a property value whose text form is a molecule export. Parsing accepts only
 * input that MolInputStream detects as mrv and keeps the primary molecule of the document read by
 * the MrvImport module. convertToString picks a format from its argument, the molecule's input
 * format or mrv, and strips any leading XML declaration. Serialization writes the molecule as mrv
 * text and reparses it on read, using writeObject for strings too long for writeUTF.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MMoleculeProp extends MProp {
    private static final long serialVersionUID = -7687559780023024273L;
    private transient Molecule molecule;
    
    public MMoleculeProp(Molecule m) {
        // A null molecule is refused here, so getMolecule is non-null for properties built this
        // way.
        if (m != null) molecule = m;
        else throw new NullPointerException("MMoleculeProp cannot be created with null argument");
    }
    
    public MMoleculeProp(String sval) throws MolFormatException {
        parseMolecule(sval);
    }

    private void parseMolecule(String sval) throws MolFormatException {
        // Converts the text to bytes with the platform default charset for MolInputStream.
        byte[] data = sval.getBytes();
        MolInputStream mis;
        try {
            mis = new MolInputStream(new ByteArrayInputStream(data));            
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        }
        // Format detection is done by MolInputStream; anything other than mrv, including a null
        // format, is rejected below.
        String format = mis.getFormat();
        if (format != null && format.equals("mrv")) {
            MDocumentImportIface mi;
            mi = (MDocumentImportIface)MarvinModule.load("MrvImport", null);
            try {
                mi.initMolImport(mis, null);
                MDocument d = mi.readDocument(new MDocument(new Molecule()));
                this.molecule = d.getPrimaryMolecule();
            } catch (MolFormatException ex) {
                throw ex;
            } catch (IOException ex) {              
            }
        } else {
            throw new MolFormatException("argument is not in MRV format");
        }
    }

    public String convertToString(String fmt) throws MolExportException {
        // Resolution order is the fmt argument, then the molecule's input format, then mrv. rdf is
        // replaced by rxn for a reaction and by mol otherwise.
        if (fmt == null) fmt = molecule.getInputFormat();
        if (fmt == null) fmt = "mrv";
        else if (fmt.equals("rdf")) {
            if (molecule instanceof RxnMolecule) fmt = "rxn";
            else fmt = "mol";
        }
        if ((fmt.equals("mrv") || fmt.equals("cml"))) {
            // For mrv and cml, the :+selfrefprops option is added when the molecule has a property
            // that refers back to itself, so mrv becomes mrv:+selfrefprops.
            if (molecule.hasSelfReferringProperty()) fmt = fmt+":+selfrefprops";
        }
        String s = molecule.exportToFormat(fmt);
        // Drops a leading XML declaration up to "?>" and trims what follows, so the text can sit
        // inside another document.
        if (s.startsWith("<?xml") || s.startsWith("<?XML")) {
            int i = s.indexOf("?>");
            s = s.substring(i+2).trim();
        }
        return s;
    }

    public Object getPropValue() {
        return molecule;
    }

    /**
     * @return Returns the molecule.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    public String getPropType() {
        return "Molecule";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * A molecule attached to a document is cloned with the document's cloneMainMolecule; a
     * detached one is cloned with cloneMolecule.
     */
    public MProp cloneProp() {
        Molecule m = getMolecule();
        if (m != null) {
            MDocument doc = m.getDocument();
            if (doc != null) m = doc.cloneMainMolecule();
            else m = m.cloneMolecule();
        }
        return new MMoleculeProp(m);
    }
    
    public Object clone() {
        return cloneProp();
    }
    
    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        String sval = in.readUTF();
        // An empty UTF string is the marker that the text follows as a separate String object (see
        // writeObject).
        if (sval.length() == 0) sval = (String)in.readObject();
        parseMolecule(sval);
    }

    private void writeObject(ObjectOutputStream out)
         throws IOException     {
         String s = convertToString("mrv");
         // writeUTF accepts at most 65535 encoded bytes, so longer texts are written as an empty
         // marker followed by a String object.
         if (utfLength(s) <= 0xFFFF) {
             out.writeUTF(s);
         } else {
             out.writeUTF("");
             out.writeObject(s);
         }
    }

    /**
     * Counts the bytes of the modified UTF-8 that writeUTF uses: 1 for U+0001 to U+007F, 2 for
     * U+0000 and up to U+07FF, and 3 above that; "aé" counts 1 + 2 = 3.
     */
    private static long utfLength(String s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
        }
        return n;
    }
}
