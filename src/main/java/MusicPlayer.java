/*
 * Wraps one Player that loops the MIDI resource /lego2.mid. The constructor creates and prefetches
 * it, playLooped starts it looping without end, stop halts it, and restart chains the two. If
 * creation fails, the error is printed and player stays null, after which every method does
 * nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {

    private Player player;

    public MusicPlayer() {
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/lego2.mid"), "audio/midi");
            player.prefetch();
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void restart() {
        stop();
        playLooped(0);
    }

    public void playLooped(int index) {
        try {
            // Starting is skipped while the player is already STARTED, so repeated calls don't
            // restart the track.
            if ((player != null) && (player.getState() != Player.STARTED)) {
                player.prefetch();
                player.setLoopCount(-1);
                player.start();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
                Logger.log("error", "legoBricks_low.CobraSound", 77, "stopMusic error. ", ex);
            }
        }
    }
}
