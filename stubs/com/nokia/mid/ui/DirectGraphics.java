// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two drawing
// calls the game makes. DirectUtils hands out the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
