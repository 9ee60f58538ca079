// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a MIDP 2.0 Canvas that takes the whole screen. Written from this project's callers only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is allowed here; Nokia's FullCanvas throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
