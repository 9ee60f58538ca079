import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameEngine canvas and hands the life cycle to
 * it. GameEngine reads the statics below.
 */
public class GloftMDPLC extends MIDlet {
    /** The running MIDlet; null once destroyed. */
    public static GloftMDPLC instance;
    /** The Display of the MIDlet. */
    public static Display display;
    /** Paused or hidden: run() stops rescheduling and paint() draws nothing while it is set. */
    public static boolean halted;
    /** Just shown again: the next paint() only marks sprites dirty. */
    public static boolean justShown;
    /** The one canvas. */
    public static GameEngine engine;

    public void startApp() {
        if (engine == null) {
            instance = this;
            display = Display.getDisplay(this);
            // Kept set while the canvas is built, so that the thread it starts schedules no frame
            // before the back buffer exists.
            halted = true;
            engine = new GameEngine();
        } else {
            // Back from pauseApp the canvas is still the current screen. MicroEmulator answers
            // setCurrent of the current screen with showNotify and then hideNotify, which would
            // stop the frame loop again, so refreshCanvas must not call it.
            halted = false;
        }
        engine.refreshCanvas();
    }

    public void pauseApp() {
        // Set first so run() schedules no further frame while paused.
        halted = true;
        justShown = false;
        GameEngine.interrupted = true;
    }

    /** May be called twice (by the platform and by the game loop); the second call does nothing. */
    public void destroyApp(boolean unconditional) {
        if (instance == null) {
            return;
        }
        // Cleared before notifyDestroyed, so any later call returns at the check above.
        instance = null;
        engine.alive = false;
        notifyDestroyed();
    }
}
