/*
 * Picks the exit entry of the main menu and checks that the thanks screen, state 21, holds for the
 * frames shown before the MIDlet's loop ends, then that Game.start boots it to the main menu
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Job 6: exit shows the thanks screen, then the MIDlet is destroyed. */
    @Test
    public void exitThanksThenDestroyed() throws Exception {
        Game.start();
        Game.menu();
        Game.set("GameScreen", "menuIndex", 5);
        Game.key(Game.FIRE);
        assertEquals(21, Game.state());
        Game.frames(29);
        assertEquals(21, Game.state());
        Game.frame();
        assertEquals(false, Game.get("GameMIDlet", "running"));
        assertNotEquals("GameMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        Game.start();
        assertEquals(2, Game.state());
    }
}
