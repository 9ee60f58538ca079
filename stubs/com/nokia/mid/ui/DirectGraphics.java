// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
// Only what this project's code calls: drawing an image flipped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
