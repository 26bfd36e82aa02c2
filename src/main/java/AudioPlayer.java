import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: track n is the MIDI file "/<n>.mid", looped until stopTrack or the next
 * playTrack. Track 0 is the title and menu music, 1 to 4 are the stage tracks picked by playBgm.
 */
public class AudioPlayer {
    private Player player;

    public void playTrack(int track) {
        stopTrack();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // A machine without a sound device cannot open the line; the game goes on silent.
            player = null;
        }
    }

    public void stopTrack() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
