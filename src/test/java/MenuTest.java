import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    static int index() {
        return Game.num("GameScreen", "menuIndex");
    }

    /** Job 2: left and right cycle the six entries and wrap; fire opens the one shown. */
    @Test
    public void mainMenuCyclesAndOpens() {
        Game.menu();
        Game.key(Game.LEFT);
        assertEquals(5, index());
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(2, index());
        Game.key(Game.FIRE);
        assertEquals("help", 5, Game.state());
        Game.menu();
        Game.key('4');
        Game.key('4');
        assertEquals(4, index());
        Game.key('5');
        assertEquals("settings", 4, Game.state());
    }

    /** Job 3: help pages turn with left and right within the four pages; a soft key goes back. */
    @Test
    public void helpPagesAndBack() {
        Game.menu();
        Game.set("GameScreen", "menuIndex", 2);
        Game.key(Game.FIRE);
        Game.key(Game.LEFT);
        assertEquals(0, Game.num("GameScreen", "frameCounter"));
        for (int i = 0; i < 5; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals(3, Game.num("GameScreen", "frameCounter"));
        Game.key(Game.LEFT);
        assertEquals(2, Game.num("GameScreen", "frameCounter"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(2, Game.state());
    }

    /** Job 4: about shows until a soft key goes back. */
    @Test
    public void aboutAndBack() {
        Game.menu();
        Game.set("GameScreen", "menuIndex", 3);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(6, Game.state());
        Game.key(Game.SOFT_LEFT);
        assertEquals(2, Game.state());
    }

    /** Job 5: fire toggles the sound, which starts and stops the music; the right soft key returns
     * to the menu that opened the settings. */
    @Test
    public void settingsToggleSoundAndMusic() {
        Game.play(0);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(3, Game.state());
        Game.set("GameScreen", "menuIndex", 4);
        Game.key(Game.FIRE);
        assertEquals(4, Game.state());
        Object audio = Game.get("GameScreen", "audioPlayer");
        boolean on = ((Boolean) Game.get(Game.screen(), "soundOn")).booleanValue();
        Game.key(Game.FIRE);
        assertEquals(!on, Game.get(Game.screen(), "soundOn"));
        Game.key(Game.FIRE);
        assertEquals(on, Game.get(Game.screen(), "soundOn"));
        if (on) {
            Game.key(Game.FIRE);
        }
        assertNull("music stopped", Game.get(audio, "player"));
        Game.key(Game.FIRE);
        assertNotEquals("music playing", null, Game.get(audio, "player"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals("back to the pause menu", 3, Game.state());
    }

    /** Job 15: the right soft key in play and an interruption both open the pause menu; its first
     * entry resumes and its second returns to the main menu, also from the slow death. */
    @Test
    public void pauseMenu() {
        Game.play(0);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(3, Game.state());
        Game.key(Game.FIRE);
        assertEquals(7, Game.state());
        Game.call(Game.screen(), "hideNotify");
        assertEquals(3, Game.state());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(2, Game.state());

        Game.play(0);
        Game.set(Game.player(), "health", 0);
        Game.frames(2);
        assertEquals("the death plays slowly", 300, Game.num("GameMIDlet", "frameDelay"));
        Game.call(Game.screen(), "hideNotify");
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(2, Game.state());
        assertEquals(100, Game.num("GameMIDlet", "frameDelay"));
    }
}
