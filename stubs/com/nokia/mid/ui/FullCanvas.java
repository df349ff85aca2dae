/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry serves. It is only a Canvas that takes the whole screen, as
 * Nokia's does; GameCanvas uses nothing else of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines none of its key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
