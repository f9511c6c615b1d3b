import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It builds the game once and hands the host's start, pause,
 * destroy, hide and show calls on to it.
 */
public class LegoBricksMIDlet extends MIDlet {
    private GameState game;

    /**
     * run() ticks only while GameState's active flag is true, and resume sets it.
     */
    public void startApp() {
        // The host calls startApp again after every pause. Only the first call builds and starts
        // the game; later calls just resume it.
        if (game == null) {
            game = new GameState(this, Display.getDisplay(this));
            game.start();
        }
        game.resume();
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        game.running = false;
        game.sound.stop();
    }

    // Called by GameState after the closing screen.
    public void quit() {
        // The host does not call destroyApp after notifyDestroyed, so quit does that cleanup
        // itself.
        destroyApp(true);
        notifyDestroyed();
    }

    public void onHide() {
        game.pause();
    }

    public void onShow() {
        game.resume();
    }
}
