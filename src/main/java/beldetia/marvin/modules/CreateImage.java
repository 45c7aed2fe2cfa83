/*
 * Builds an ARGB image of the requested size in which every pixel has one given color, taking a
 * Dimension and an Integer color from the callback's argument array.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CreateImage implements CallbackIface {
	public Object callback(String method, Object o) {
		Object[] args = (Object[])o;
		Dimension d = (Dimension)args[0];
		int bg = ((Integer)args[1]).intValue();
		return createBackground(d.width,d.height,bg);
	}

	private Image createBackground(int w, int h, int rgba) {
		int[] pixels = new int[w];
		for(int x=0; x<pixels.length; x++) pixels[x] = rgba;
		BufferedImage img = new BufferedImage(
			w,h,BufferedImage.TYPE_INT_ARGB);
		// One prepared row of pixels is copied into each line.
		for(int y=0; y<h; y++) {
			img.setRGB(0,y,w,1,pixels,0,w);
		}
		return img;
	}
}
