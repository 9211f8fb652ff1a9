// Stand-in for the device's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
// a MIDP 2.0 Canvas in full-screen mode. Soft keys arrive as key codes -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
