package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;

/**
 * This class performs volumetric data export in the Gaussian Cube format.
 */
public class CubeExport extends XyzExport {
	/**
	 * Formatting the data exported into the volumetric data section.
	 */
    private DecimalFormat df = new DecimalFormat("0.00000E0");

    /**
     * Converts the molecule passed as argument to a string in Gaussian
     * Cube format. If no volumetric data is found in the molecule properties,
     * a dummy volumetric data is created. 
     * @param mol the molecule to be converted
     */
    public Object convert(Molecule mol) {
		StringBuffer s = stringBuffer;
        s.setLength(0);
        mol = preconvert(mol);
        VolumetricData vdata 
            = (VolumetricData)mol.getPropertyObject("VOLUMETRIC_DATA");
        if(vdata==null) {
            vdata = new VolumetricData();
            vdata.setDummyData();
        }
        s.append(vdata.comment1).append("\n");
        s.append(vdata.comment2).append("\n");
        // molecule data header
        int na = mol.getNodeCount();
        // Pads the atom count to 5 characters for counts up to two digits.
        if(na<10) s.append(" ");
        s.append("   ").append(String.valueOf(na));
        for(int i=0; i<3; i++) appendRight(vdata.origo[i]);
        s.append("\n");
        for(int i=0; i<3; i++) {
            // Axis i is paired with size[2-i], matching the reversed order in which the grid is
            // stored.
            s.append("   ").append((vdata.units[i]==0)?
                (" "+vdata.size[2-i]):(""+-vdata.size[2-i]));
            for(int j=0; j<3; j++) appendRight(vdata.axes[i][j]);
            s.append("\n");
        }
         // atom block
		for(int i=0; i<na; i++) {
			MolAtom a = mol.getAtom(i);
			int atno = a.getAtno();
			// Right-aligns the atomic number in 5 characters.
			if(atno<100) s.append(" ");
			if(atno<10) s.append(" ");
			s.append("  ").append(atno);
			// The second column repeats the atomic number as a number.
			appendRight(atno);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();
			appendRight(x); appendRight(y); appendRight(z);
			s.append("\n");
        }
        // volumetric data block
        int k=0;
        // ix is the outermost loop and iz the innermost. k runs across rows, so each line holds 6
        // values.
        for(int ix=0; ix<vdata.size[2]; ix++) {
          for(int iy=0; iy<vdata.size[1]; iy++) {
            for(int iz=0; iz<vdata.size[0]; iz++) {
              // Positive values get an extra space to line up with minus signs.
              s.append((vdata.grid[iz][iy][ix]>0)?"  ":" ");
              s.append(df.format(vdata.grid[iz][iy][ix]));
              if(++k==6) { s.append("\n"); k=0;}
            }
          }
        }
		s.append("\n");
		return s.toString();
    }

    /**
     * Appends the value right aligned in 12 characters with 6 decimals.
     */
    private void appendRight(double t) {
        double y = Math.abs(t);
        int iy = (int)y;
        // Example: -1.2345678 gives iy=1 and b=234568, then "     -1.234568", trimmed to "
        // -1.234568". A rounded b of 1000000 carries into iy. Only the last 12 characters are
        // kept.
        int b = (int)(1000000*(y-iy)+0.5);
        if(b==1000000) iy++;
        String sb = "000000"+String.valueOf(b);
        int l = sb.length();
        String r = String.valueOf(iy)+".";
        r+= sb.substring(l-6,l);
        r = ((t<0)?"     -":"      ")+r;
        l = r.length();
        r = r.substring(l-12,l);
		stringBuffer.append(r);
    }
}
