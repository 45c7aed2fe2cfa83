package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class imports molecules and optionally their volumetric data
 * from the Gaussian cube format.
 */
public class CubeImport extends XyzImport {
	/**
	 * If true, the module will read the volumetric data as well.
	 */
	private boolean readVolumetricData = false;

	/**
	 * Used to convert coordinates given in bohr to angstrom.
	 */
	private static final double BOHR_ANGSTROM_FACTOR = 0.5291772; //bohr to angstrom
	private static final double ANGSTROM_BOHR_FACTOR = 1.889726; //angstrom to bohr

    Object progressBar;
    Method progressMethod;

    /**
     * Initializes a brand new parser for reading a new input source.
     * By passing "V" as part of the import options, the module ask to retain
     *  the volumetric grid data. 
     * @param is the input stream
     * @param opts the import options
     */
	public void initMolImport(MolInputStream is,String opts) throws IOException {
		super.initMolImport(is,opts);
		// Any "V" anywhere in the options enables volumetric data.
		if(opts!=null && opts.indexOf("V")!=-1) readVolumetricData = true;
	}

	/**
	 * Reads the next Cube file molecule from the stream which was previously
     * passed to the import module via the <code>initMolImport</code> 
     * subroutine.
	 **/
	public boolean readMol(Molecule mol) throws IOException {
		mol.setStartPosition(istream.getFilePointer());
		VolumetricData vdata = null;
		mol.clearForImport("cube");
		mol.setDim(3);
		// reading 2 rows comment
        if(readVolumetricData) {
            vdata = new VolumetricData();
            mol.setPropertyObject("VOLUMETRIC_DATA", vdata);
            // The two comment lines are kept only when volumetric data is read.
            if((vdata.comment1 = readLine())==null) return false;
            if((vdata.comment2 = readLine())==null) return false;
        } else if(!skipLines(2)) return false;
		// reading molecule header
		if(readLine()==null) return false;
        int na = readInteger();
		// A negative atom count is used as its absolute value.
		if(na<0) na=-na;
		// reading volumetric data header
        if(readVolumetricData) {
            // The origin is read from the same line as the atom count.
            for(int i=0; i<3; i++) vdata.origo[i]=(float)readCoordinate();
            for(int i=0; i<3; i++) {
                if(readLine()==null) return false;
                // A positive count marks an axis in bohr (units 1). A negative count marks
                // angstrom (units 0) and is stored as positive. Axis i fills size[2-i].
                vdata.size[2-i] = readInteger();
                if(vdata.size[2-i]>=0) {
                    vdata.units[i]=1;
                } else {
                    vdata.units[i]=0;
                    vdata.size[2-i]=-vdata.size[2-i];
                }
                for(int j=0; j<3; j++) vdata.axes[i][j]=(float)readCoordinate();
            }
            // convert from bohr to angstrom
            for(int i=0; i<3; i++) {
                if(vdata.units[i]==1) {
                    // Origin component i is converted according to the unit flag of axis i.
                    vdata.origo[i] = (float)convertFromBohr(vdata.origo[i]);
                    for(int j=0; j<3; j++) 
                        vdata.axes[i][j] 
                            = (float)convertFromBohr(vdata.axes[i][j]);
                }
                // Only the diagonal of the axis vectors is taken as the step.
                vdata.step[0]=vdata.axes[0][0];
                vdata.step[1]=vdata.axes[1][1];
                vdata.step[2]=vdata.axes[2][2];
                setProgress(5);
            }
        } else if(!skipLines(3)) return false;
		// reading molecule block
		int i;
		for(i=0; i<na; i++) {
			if(readLine()==null) return false;
            int atno = readInteger();
            // The second column, the charge, is not used.
            readCoordinate(); // skip charge
            double x = readCoordinate();
            double y = readCoordinate();
            double z = readCoordinate();
            if(readVolumetricData) {
                // Without volumetric data, coordinates are kept as read.
                if(vdata.units[0]==1) x = convertFromBohr(x);
                if(vdata.units[1]==1) y = convertFromBohr(y);
                if(vdata.units[2]==1) z = convertFromBohr(z);
            }
			MolAtom a = mol.reuseAtom(atno,i);
			a.setXYZ(x,y,z);
		}
		// reading volumetric data block
        if(readVolumetricData) {
            setProgress(10);
            if(readLine()==null) return false;
            if(vdata.size[0]<0 || vdata.size[1]<0 || vdata.size[2]<0) {
                throw new IOException("Invalid volumetric grid size");
            }
            // Spreads about 90 progress points over the outer loop. For example, a size of 30
            // gives pl=3. Sizes above 90 give pl=0.
            int pl = (vdata.size[2]>0) ? 90/vdata.size[2] : 0;
            vdata.grid = new float[vdata.size[0]][vdata.size[1]][vdata.size[2]];
            for(int ix=0; ix<vdata.size[2]; ix++) {
              for(int iy=0; iy<vdata.size[1]; iy++) {
                for(int iz=0; iz<vdata.size[0]; iz++) {
                    // The order ix, iy, iz matches the export loop and the [iz][iy][ix] layout.
                    vdata.grid[iz][iy][ix]=(float)readCoordinate(true);
                }
              }
              setProgress(10+ix*pl);
            }
            setProgress(99);
        }
		// The rest of the input is discarded, so one stream yields one cube.
		skipLines();

		mol.endReuse(i);
		mol.setEndPosition(istream.getFilePointer());

		// Bonds are deduced after coordinates have been converted.
		bondsFromCoords.calc(mol);

		return true;
	}

	/**
	 * Stores the progressbar object for visualizing the status of
     * volumetric data reading. The object must have a
     * <code>setProgress(int)</code> method.
     * @param progressBar the progressbar object
	 */
	public void setProgressBar(Object progressBar) {
        // Any failure, including a null argument, disables progress reporting.
        try {
            progressMethod = (progressBar.getClass().
                    getMethod("setProgress",new Class[] {Integer.TYPE}));
            this.progressBar = progressBar;
        } catch(Exception e) {
            this.progressBar = null;
        }
	}

	private void setProgress(int i) {
		try {
			if(progressBar!=null) progressMethod.invoke(progressBar,new Object[] {new Integer(i)});
		} catch(Exception e) {
			// The first failed call disables progress reporting from then on.
			progressBar = null;
		}
	}

	private boolean skipLines(int n) throws IOException {
		for(int i=0; i<n; i++) if(readLine()==null) return false;
		return true;
	}

	private void skipLines() throws IOException {
		while(readLine()!=null) {}
	}

    private double convertFromBohr(double v) {
        return (v*BOHR_ANGSTROM_FACTOR);
	}

    private double convertFromAngstroms(double v) {
        return (v*ANGSTROM_BOHR_FACTOR);
	}

}
