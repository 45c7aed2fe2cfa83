/*
 * Writes a molecule as a ray-tracing scene description: a fixed camera and two light sources, then
 * one blob with a sphere per atom. Each sphere is centered on the atom's offset from the molecule
 * center and sized from a table indexed by atomic number, scaled by bond length. Its color comes
 * from MolPainterCommon.getColor. convert and appendRight both write into the inherited
 * stringBuffer.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {
    //---------------------------------------------------------------------
    //			CONSTANTS
    //---------------------------------------------------------------------
    private static double atsizes[] = new double[37];

    static {
        // Fills indices 1 to 36 from the 36 tokens in order; index 0 stays 0.0, so an atom with
        // atomic number 0 gets a zero-size sphere.
        StringTokenizer st = new StringTokenizer(
                "0.03 0.1 0.152 0.112 0.088 0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 0.110 0.104 0.099 " +
                        "0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
        int atno = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            atsizes[atno] = Double.valueOf(s).doubleValue();
            atno++;
        }
    }

    //---------------------------------------------------------------------
    //			IMPLEMENTATION
    //---------------------------------------------------------------------
    public Object convert(Molecule mol) {
        // Sphere sizes scale with the bond length, so they keep the same proportion to the bonds
        // at any coordinate scale.
        double bl = mol.bondlength();

        StringBuffer s = stringBuffer;

        // The inherited buffer is cleared here, and appendRight appends to it directly, so the two
        // share the output.
        s.setLength(0);
        s.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
        s.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
        s.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");

        s.append("blob {\n");
        s.append("\tthreshold 0.4\n");

        int na = mol.getNodeCount();
        DPoint3 center = mol.calcCenter();
        MolAtom a;
        int atno;
        for (int i = 0; i < na; i++) {
            a = mol.getAtom(i);
            atno = a.getAtno();
            a.getSymbol();
            s.append("\tsphere { <");
            appendRight(a.getX() - center.x);
            s.append(",");
            appendRight(a.getY() - center.y);
            s.append(",");
            appendRight(a.getZ() - center.z);
            s.append(">, ");
            // atom size
            double atsize = 1;
            // Atomic numbers past the table use size 1 before scaling.
            if (atno < atsizes.length) {
                atsize = atsizes[atno];
            }
            // The index 6 entry, 0.077, times 12.5 at bond length 1.0 gives 0.9625.
            atsize *= 12.5 * bl;
            appendRight(atsize);
            // color
            Color color = MolPainterCommon.getColor(atno, true);
            // Color channels are scaled from 0–255 to 0–1.
            s.append(", 1 pigment { rgb <");
            appendRight(color.getRed() / 255.0);
            s.append(",");
            appendRight(color.getGreen() / 255.0);
            s.append(",");
            appendRight(color.getBlue() / 255.0);
            s.append("> } }\n");
        }
        s.append("\tfinish { phong 1 }\n");
        s.append("}\n");

        return s.toString();
    }

    // Appends the number with 4 decimal digits
    private void appendRight(double t) {
        // Prints the absolute value as an integer part plus four rounded fractional digits, then
        // adds the sign; -1.23456 becomes "-1.2346".
        double y = Math.abs(t);
        int iy = (int)y;
        int b = (int)(10000.0 * (y - Math.floor(y)) + 0.5);
        // A fraction that rounds up to 10000 carries into the integer part, and the four-digit cut
        // below turns "10000" into "0000", so 2.99996 prints as "3.0000".
        if (b == 10000) {
            iy += 1;
        }
        String sb = String.valueOf(b);
        // Left-pads with zeros to four digits, so 5 becomes "0005".
        sb = "0000".concat(sb);
        sb = sb.substring(sb.length() - 4);
        // The sign is tested on t itself, so a small negative value that rounds to zero prints as
        // "-0.0000".
        if(t < 0) {
            stringBuffer.append("-");
        }
        stringBuffer.append(String.valueOf(iy));
        stringBuffer.append(".");
        stringBuffer.append(sb);
    }
}
