package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it holds the running instance for the game, which asks for it to open URLs, read
 * app properties and end the application.
 */
public class MidletHolder extends MIDlet {
    private static MidletHolder midlet;

    public MidletHolder() {
        // The constructor stores the instance, so getMidlet returns null until the platform has
        // created this MIDlet.
        midlet = this;
    }

    public static MidletHolder getMidlet() {
        return midlet;
    }

    protected void startApp() {
        GameScreen screen = GameScreen.getInstance();
        Display.getDisplay(this).setCurrent(screen);
        screen.sizeChanged(screen.getWidth(), screen.getHeight());
        screen.startThread();
    }

    protected void pauseApp() {
        GameScreen.getInstance().requestPause();
    }

    public void destroyApp(boolean unconditional) {
        // The game thread is stopped and joined whether or not the destroy is unconditional.
        GameScreen.getInstance().stopAndJoin();
    }
}
