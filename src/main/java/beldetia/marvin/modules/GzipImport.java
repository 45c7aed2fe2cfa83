package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * This class allows loading gzipped files through the plugin interface.
 * The format of the compressed content is given in the options.
 */
public class GzipImport implements MDocumentImportIface {
    /**
     * Set by initMolImport; getMolInputStream returns it only when the inner importer is not a
     * document importer.
     */
    private MolInputStream molInputStream;
    private MolImportIface molImporter;
    /**
     * Bit flags from preprocessFormatAndOptions; readMol tests bit 1 for multi-set reading.
     */
    private int metaOptions = 0;

    /**
     * Initializes a gzipped MolImportIface object. The parameter options must
     * be in a format accepted by MFileFormatUtil.splitFormatAndOptions().
     *
     * @see beldetia.formats.MFileFormatUtil#splitFormatAndOptions(String)
     * @param is the stream to read from
     * @param opts the options string
     */
    public void initMolImport(MolInputStream is, String opts) throws IOException {
        String fmtopts[] = MFileFormatUtil.splitFormatAndOptions(opts);
        // Runs before fmtopts is used, so the stream and importer below are built from the array
        // as it stands after this call.
        metaOptions = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);
        // fmtopts[0] is the format of the decompressed content; fmtopts[1] holds the options for
        // the inner importer.
        MolInputStream mis = new MolInputStream(new GZIPInputStream(is), fmtopts[0]);
        molImporter = MolLoader.createImporter(mis, fmtopts[1]);
        molInputStream = mis;
    }

    public boolean readMol(Molecule m) throws IOException {
        // bit 1 of the meta options: read a multi-molecule set
        if ((metaOptions & 1) != 0)
            return MolLoader.readMultiSet(molImporter, m) == m && m != null;
        else
            return molImporter.readMol(m);
    }

    public MPropertyContainer getGlobalProperties() {
        return molImporter instanceof MDocumentImportIface
                ? ((MDocumentImportIface) molImporter).getGlobalProperties() : null;
    }

    /**
     * Document importers read the document themselves; otherwise one molecule is read into the
     * main graph of doc, or of a new RgMolecule document when doc is null.
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        if (molImporter instanceof MDocumentImportIface)
            return ((MDocumentImportIface) molImporter).readDocument(doc);

        if (doc == null) doc = new MDocument(new RgMolecule());
        Molecule m = (Molecule) doc.getMainMoleculeGraph();
        if (readMol(m)) {
            doc.setStartPosition(m.getStartPosition());
            doc.setEndPosition(m.getEndPosition());
            return doc;
        }
        // Null means nothing was read.
        return null;
    }

    public Molecule createMol() {
        return molImporter.createMol();
    }

    public boolean isSkippingSupported() {
        return molImporter.isSkippingSupported();
    }

    public boolean skipMol() throws IOException {
        return molImporter.skipMol();
    }

    public boolean skipToNext() {
        return molImporter.skipToNext();
    }

    /**
     * Returns the MolInputStream of the underlying document importer if it
     * has one, otherwise the MolInputStream reading the gzipped stream.
     *
     * @see beldetia.marvin.util.MDocumentImportIface
     */
    public MolInputStream getMolInputStream() {
        if (molImporter instanceof MDocumentImportIface)
            return ((MDocumentImportIface) molImporter).getMolInputStream();
        return molInputStream;
    }
}
