// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP Graphics in
// a DirectGraphics. Manipulations 8192 (horizontal flip), 16384 (vertical flip) and 90, 180 and
// 270 (counter-clockwise rotation) become Sprite transforms for drawRegion; pixels in format 4444
// are widened to 8888 for drawRGB, inside the clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                case 8192:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 16384:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // Only the part inside the clip is drawn, as on the phone.
                int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int[] rgb = new int[(right - left) * (bottom - top)];
                for (int row = top; row < bottom; row++) {
                    for (int col = left; col < right; col++) {
                        int p = pixels[offset + (row - y) * scanlength + col - x];
                        int a = transparency ? (p >> 12) & 15 : 15;
                        rgb[(row - top) * (right - left) + col - left] = a * 0x11000000
                                | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, true);
            }
        };
    }
}
