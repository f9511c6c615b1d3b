import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It builds the game once and hands the host's start, pause,
 * destroy, hide and show calls on to it.
 */
public class LegoBricksMIDlet extends MIDlet {
    private GameState game;

    /**
     * run() ticks only while GameState's paused flag is true, and pauseWithMenu sets it.
     */
    public void startApp() {
        if (game == null) {
            game = new GameState(this, Display.getDisplay(this));
            game.start2();
        }
        game.pauseWithMenu();
    }

    public void pauseApp() {
        game.unpause();
    }

    public void destroyApp(boolean unconditional) {
        game.running = false;
        game.sound.stop();
    }

    // Called by GameState after the closing screen.
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void onHide() {
        game.unpause();
    }

    public void onShow() {
        game.pauseWithMenu();
    }
}
