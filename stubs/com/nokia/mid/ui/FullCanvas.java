/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only
 * what ZombieCanvas uses: a Canvas that fills the whole screen, so that the soft keys reach
 * keyPressed as the raw key codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
