/*
 * Reads molecules from Base64 text, optionally gunzipping the decoded bytes, by delegating parsing
 * to an inner importer created by MolLoader.createImporter. initMolImport must run first, because
 * it sets molImporter and molInputStream. Most other methods forward to molImporter; readDocument
 * falls back to readMol when the inner importer cannot read documents.
 */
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

public class Base64Import implements MDocumentImportIface{
  private MolInputStream molInputStream;
  private MolImportIface molImporter;
  private int metaOptions = 0;

  public void initMolImport(MolInputStream is, String opts) throws IOException{
    String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
    metaOptions = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);
    String infmt = is.getFormat();
    MolInputStream mis;

    // Gzip mode is chosen either by the options or by the stream's format. In that mode fmtopts[1]
    // is split again into the inner format and the inner options.
    if((opts != null && (opts.equals("gzip") || opts.startsWith("gzip:"))) ||
       infmt != null && (infmt.equals("base64:gzip") || infmt.startsWith("base64:gzip:"))) {

      String innerOptions = fmtopts[ 1 ];
      String[] innerFmtopts = MFileFormatUtil.splitFormatAndOptions(innerOptions);
      if(innerFmtopts[ 1 ] != null && innerFmtopts[ 1 ].equals("")){
        innerFmtopts[ 1 ] = null;//empty options mean the defaults
      }
      // The inner format (null lets the stream detect it) and the inner options.
      mis = new MolInputStream(new GZIPInputStream(new Base64InputStream(is)), innerFmtopts[ 0 ]);
      fmtopts[ 1 ] = innerFmtopts[ 1 ];
    } else {
      mis = new MolInputStream(new Base64InputStream(is), fmtopts[ 0 ]);
    }

    molImporter = MolLoader.createImporter(mis, fmtopts[ 1 ]);
    molInputStream = mis;
  }

  public boolean readMol(Molecule m) throws IOException{
    // Bit 1 of metaOptions selects multi-set reading, which succeeds only when readMultiSet
    // returns the same molecule object passed in.
    if((metaOptions & 1) != 0){
      return MolLoader.readMultiSet(molImporter, m) == m && m != null;
    }else{
      return molImporter.readMol(m);
    }
  }

  public MPropertyContainer getGlobalProperties(){
    return molImporter instanceof MDocumentImportIface ?
           ((MDocumentImportIface)molImporter).getGlobalProperties() :
           null;
  }

  public MDocument readDocument(MDocument doc) throws IOException{
    if(molImporter instanceof MDocumentImportIface){
      return ((MDocumentImportIface)molImporter).readDocument(doc);
    }
    // This fallback for plain importers creates a document around a new RgMolecule if none is
    // given, reads into its main molecule, and copies the stream positions; it returns null when
    // no molecule was read.
    if(doc == null){
      doc = new MDocument(new RgMolecule());
    }
    Molecule m = (Molecule)doc.getMainMoleculeGraph();
    if(readMol(m)){
      doc.setStartPosition(m.getStartPosition());
      doc.setEndPosition(m.getEndPosition());
      return doc;
    }
    return null;
  }

  public Molecule createMol(){
    return molImporter.createMol();
  }

  public boolean isSkippingSupported(){
    return molImporter.isSkippingSupported();
  }

  public boolean skipMol() throws IOException{
    return molImporter.skipMol();
  }

  public boolean skipToNext(){
    return molImporter.skipToNext();
  }

  public MolInputStream getMolInputStream(){
    if(molImporter instanceof MDocumentImportIface){
      return ((MDocumentImportIface)molImporter).getMolInputStream();
    }
    return molInputStream;
  }
}
