/*
 * Wraps another export module and Base64-encodes everything it produces. open loads the inner
 * module from the text after the first colon in fmtopts and writes any header it returns. convert
 * writes each molecule's output and returns what has collected in byteArrayOutputStream. close
 * writes the inner trailer, closes the Base64 stream and returns the remaining bytes. Calls go
 * open, then convert, then close.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Export extends MolExportModule{
  private MolExportModule exporter;
  private ByteArrayOutputStream byteArrayOutputStream;
  private Base64OutputStream base64OutputStream;

  public Object open(String fmtopts, MPropertyContainer props) throws IllegalArgumentException{
    Object o = null;
    String fmt = "Mol";

    // preprocess file format
    int i = fmtopts != null ? fmtopts.indexOf(':') : -1;
    String exporterOpts = i >= 0 ? fmtopts.substring(i + 1) : "";
    byteArrayOutputStream = new ByteArrayOutputStream();
    base64OutputStream = new Base64OutputStream(byteArrayOutputStream);

    exporter = loadMarvinModule(exporterOpts);
    if(exporter != null){
      o = exporter.open(exporterOpts, props);
      if(o != null){
        byte[] data;
        if(o instanceof String){
          data = ((String)o).getBytes();
        }else{
          // Any non-String result is cast to byte[].
          data = (byte[])o;
        }
        try{
          base64OutputStream.write(data);
        }catch(IOException ex){}
      }
    }
    // Header bytes are not returned here; they stay in the buffer and come back with the first
    // convert result.
    return null;
  }

  public Object convert(Molecule mol) throws MolExportException{
    byte[] data;
    
    if(exporter==null){
      return null;
    }
    
    Object o = exporter.convert(mol);

    if(o instanceof String){
      data = ((String)o).getBytes();
    }else{
      data = (byte[])o;
    }
    try{
      base64OutputStream.write(data);
    }catch(IOException ex){
    }
    data = byteArrayOutputStream.toByteArray();
    // The reset makes each call return only output produced since the previous one.
    byteArrayOutputStream.reset();
    return new String(data);
  }

  public Object close() throws MolExportException{
    // There is nothing to close in the inner exporter if open found no exporter.
    Object o = exporter != null ? exporter.close() : null;
    byte[] data;

    try{
      if(o != null){
        if(o instanceof String){
          data = ((String)o).getBytes();
        }else{
          data = (byte[])o;
        }
        base64OutputStream.write(data);
      }
      base64OutputStream.close();
    }catch(IOException ex){
      throw new MolExportException(ex.getMessage());
    }
    data = null;
    // Returns null when closing produced no further bytes.
    if(byteArrayOutputStream.size() != 0){
      data = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.reset();
      return new String(data);
    }
    return null;
  }
}
