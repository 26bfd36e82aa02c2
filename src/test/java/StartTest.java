import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    /** Job 1: splash states -3..-1 pass on their own, the music question waits for a soft key,
     * loading runs its steps and ends in the main menu. An interruption that comes before loading
     * has made the audio player does not stop the start. */
    @Test
    public void splashMusicQuestionLoadingThenMenu() {
        Game.set("GameScreen", "audioPlayer", null); // as at a fresh start
        Game.call("GameScreen", "changeScene", -3);
        Game.call(Game.screen(), "hideNotify");
        Game.frames(19);
        assertEquals(-3, Game.state());
        Game.frame();
        assertEquals(-2, Game.state());
        Game.until(-1, 25);
        Game.until(33, 25);
        Game.frames(30);
        assertEquals("the music question waits", 33, Game.state());
        Game.key(Game.SOFT_LEFT);
        assertEquals(34, Game.state());
        assertEquals(true, Game.get(Game.screen(), "soundOn"));
        Game.call(Game.screen(), "hideNotify");
        Game.call(Game.screen(), "showNotify");
        Game.until(2, 12);
        assertNotNull(Game.get("GameScreen", "audioPlayer"));
        assertNotNull(Game.get(Game.screen(), "dialogTexts"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(2, Game.state());
        assertEquals("the menu background, image 60", 0x000080, Game.pixel(5, 5));
    }
}
