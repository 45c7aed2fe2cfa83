package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
* Class for painting an atom as a shaded sphere in spacefill mode.
*/

public class Spacefill extends MarvinModule
  implements DispOptConsts
{
  private Color bgcolor=null,fgcolor=null;
  private MolPainterCommon painter=null;
  private double mag=1;

  private transient Image [] images=null;
  private int colorScheme=0;
  private boolean setColoringEnabled=true;

  
/**
 * Expects {atom, graph}; any other argument yields null. Images are cached per colour index until
 * modfunc resets them.
 */
public Object getSomething(Object arg) 
{
	if (arg instanceof Object[]) {
		Object[] args=(Object[])arg;	  
		MolAtom atom=(MolAtom)args[0];
		MoleculeGraph molg=(MoleculeGraph)args[1];

		int seq=atom.getSetSeq();
		int index;
		// Set colouring takes precedence over the residue and element schemes; each set owns a
		// block of 128 indices from 128 on, offset by the atomic number when the radius depends on it.
		if (seq!=0 && setColoringEnabled)
			index=(seq<<7)+((colorScheme>64)?0:atom.getAtno());
		else if (colorScheme==128)
			index=atom.getResidueType();
		else if (colorScheme==192)
			index=atom.getResidueSeq()&0x7F;
		else
			index=atom.getAtno();

		if (images==null)
			images=new Image[118];
		
		if (index<0) index=0;
		// Keep doubling until the index fits.
		while (index>=images.length) {
			Image[] tmp=new Image[2*images.length];
			System.arraycopy(images,0,tmp,0,images.length);
			images=tmp;
		}
		
		if (images[index]==null) {
			//no cached image for this index yet
			//build a palette blending the atom colour towards the background

			Color color=painter.getColor(atom,molg.getDocument());

			int rbg=bgcolor.getRed();
			int gbg=bgcolor.getGreen();
			int bbg=bgcolor.getBlue();
			int rfg=color.getRed();
			int gfg=color.getGreen();
			int bfg=color.getBlue();

			// True when the background is darker than the atom colour. The palette then runs from
			// the atom colour towards the background, otherwise from white towards the atom
			// colour.
			boolean darkbg=(rbg+gbg+bbg<rfg+gfg+bfg);

			byte[] red=new byte[256],
			green=new byte[256],
			blue=new byte[256];

			for (int i=0;i<256;i++) {
				double d=(double)i/256;
				if (darkbg) {
					red[i]=(byte)(rfg+(rbg-rfg)*d+0.5);
					green[i]=(byte)(gfg+(gbg-gfg)*d+0.5);
					blue[i]=(byte)(bfg+(bbg-bfg)*d+0.5);
				} else {
					red[i]=(byte)(255+(rfg-255)*d+0.5);
					green[i]=(byte)(255+(gfg-255)*d+0.5);
					blue[i]=(byte)(255+(bfg-255)*d+0.5);
				}
			}

			// Index 0 is transparent, so pixels outside the circle stay unset.
			IndexColorModel icm=new IndexColorModel(8,256,red,green,blue,0);
	          
			// The residue schemes (0x80, 0xC0) use a fixed radius of 1.5 instead of the covalent
			// radius.
			double covr=(colorScheme>64)?
					1.5:MolAtom.covalentRadiusOf(atom.getAtno(),1);
			int r=(int)(covr*mag+.5);
			int n=2*r;
			byte[] pix=new byte[n*n];

			//Calculate image from circle:
			//lighting comes from upper left corner:
			int hx=r/3,xx,yy;

			for (int y=1-r,x0,j;y<=r;y++) {
				x0=(int)((Math.sqrt((double)(r*r-y*y))+.5));
				j=n*(r+y)+r-x0;
				for (int x=-x0;x<x0;x++) {
					xx=x+hx;yy=y+hx;
					int c=(int)(Math.sqrt((double)(xx*xx+yy*yy))+.5);
          					// The shade grows with distance from the highlight; c==0 maps to 1 so
          					// the highlight pixel is not transparent.
          					pix[j++]=(c<=0)?(byte)1:(byte)(175*c/r);
				}
			}

			images[index]=Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(n,n,icm,pix,0,n));
		}
		return images[index];
		
	}

	return null;
}
  
  /**
   * Expects {background, foreground, painter, magnification}. Clears the image cache because
   * colours and size may have changed.
   */
  public Object modfunc(final Object arg) 
  {
	  final Object[] args=(Object[])arg;
	  bgcolor=(Color)args[0];
	  fgcolor=(Color)args[1];
	  painter=(MolPainterCommon)args[2];
	  mag=(Double)args[3];

	  images=null;
	  int opts=painter.getDispopts();	  
	  colorScheme=opts&0xC0;
	  setColoringEnabled=(opts&0x100)!=0;
	  return null;
  }
}
