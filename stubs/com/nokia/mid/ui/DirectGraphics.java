// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image on a
// MIDP 2.0 Graphics, mirrored when the manipulation asks for FLIP_HORIZONTAL or FLIP_VERTICAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Combined flips or any rotation draw unturned here, unlike Nokia's.
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                : manipulation == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
