/*
 * Callback handler for "setClip" with an Object[] of Graphics and Shape: it installs the new clip
 * and returns the previous one for restoring; other names return null.
 */
package beldetia.marvin.util;

import java.awt.Graphics;
import java.awt.Shape;

public class U11 implements CallbackIface {

    public Object callback(String method, Object arg) {
        
        if(method.equals("setClip")) {
            Object args[] = (Object[])arg;
        
            Graphics g = (Graphics)args[0];
            Shape clip = (Shape)args[1];
        
            Shape oldclip = g.getClip();
        
            g.setClip(clip);
        
            return oldclip;
        }
        
        return null;
    }
}
