package app.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static Display display;
	public static ZombieCanvas mainScreen;
	public static MainMidlet instance = null;
	
	public MainMidlet() {
		super();
		instance = this;
	}

	public void startApp() {
		// The canvas is created and shown once here, on the first start: the host lends a MIDlet's
		// threads its resources only from startApp on, and calls startApp again after each pause.
		if (mainScreen == null) {
			display = Display.getDisplay(this);
			mainScreen = new ZombieCanvas();
			display.setCurrent(mainScreen);
		}
	}
	
	public void pauseApp() {

	}

	public void exit() {
		// notifyDestroyed does not call destroyApp itself, so cleanup must run first.
		destroyApp(false);
		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}
	
	
}
