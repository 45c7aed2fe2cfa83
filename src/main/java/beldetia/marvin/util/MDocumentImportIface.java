/*
 * Adds document-level reading to molecule import: a whole MDocument, its global properties and its
 * molecule input stream.
 */
package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;

public interface MDocumentImportIface extends MolImportIface {
    
    MPropertyContainer   getGlobalProperties();
    MDocument            readDocument(MDocument mdoc) throws IOException;
    MolInputStream       getMolInputStream();
 
}
