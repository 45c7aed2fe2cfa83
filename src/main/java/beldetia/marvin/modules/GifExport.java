/*
 * Module subclass whose modfunc ignores its argument and returns null.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.Image;

public class GifExport extends MarvinModule {

    Image image;

    public Object modfunc(Object ignore) {
        return null;
    }
}
