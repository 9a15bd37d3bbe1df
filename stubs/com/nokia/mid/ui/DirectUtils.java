// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
// Graphics and makes mutable images filled with one colour (MIDP keeps no alpha in them).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // Unlike Nokia's, translucent colours come out opaque.
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
