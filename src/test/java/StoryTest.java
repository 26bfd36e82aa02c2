import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    static void quest(int current) {
        byte[] tasks = (byte[]) Game.get(Game.data(), "taskStates");
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = (byte) (i < current ? 1 : i == current ? 0 : -1);
        }
        Game.set(Game.data(), "currentTask", current);
    }

    /** Job 12: fire at the NPC of stage 1 starts quest 0 and dialog group 4; fire pages to its end,
     * which opens stage 2 on the world map. */
    @Test
    public void npcDialogStartsQuestAndOpensStage() {
        Game.play(1);
        Object p = Game.player();
        Game.set(p, "posX", 129);
        Game.key(Game.FIRE);
        assertEquals(10, Game.state());
        assertEquals(4, Game.num("GameScreen", "dialogGroup"));
        assertEquals(0, Game.at(Game.get(Game.data(), "taskStates"), 0));
        Game.key(Game.FIRE);
        Game.frames(5);
        assertEquals("paged to the second line", 1, Game.num("GameScreen", "dialogLine"));
        Game.talk();
        assertEquals(7, Game.state());
        assertEquals(1, Game.at(Game.get(Game.screen(), "stageDone"), 2));
    }

    /** Job 12: on boss stage 6 during quest 2 the camera locks near the right end, the boss comes
     * out and its dialog starts. */
    @Test
    public void bossStageLocksCameraAndBringsTheBoss() {
        Game.play(0);
        quest(2);
        Game.load(6);
        Object p = Game.player();
        int lock = Game.at(Game.get("TileMapView", "mapSize"), 0) * 24 - 300;
        Game.set(p, "posX", lock + 60);
        Game.set("TileMapView", "cameraX", lock + 15);
        Game.press(Game.RIGHT);
        Game.frame();
        Object scene = Game.get("GameData", "scene");
        assertEquals(true, Game.get(scene, "scrollLocked"));
        Object boss = ((Object[]) Game.get(Game.data(), "actors"))[0];
        assertEquals(6, Game.num(boss, "mode"));
        Game.until(10, 40);
        Game.release(Game.RIGHT);
        assertEquals(8, Game.num("GameScreen", "dialogGroup"));
        Game.talk();
        assertTrue(Game.num("TileMapView", "cameraX") >= lock);
    }

    /** Job 12: the rescue on stage 9 waits for quest 10, which the stage 11 boss's defeat starts,
     * even when that boss already came out and the player died. */
    @Test
    public void stage9RescueWaitsForTheStage11Boss() {
        Game.play(0);
        quest(9);
        byte[] slots = (byte[]) Game.get(Game.data(), "slotFlags");
        Arrays.fill(slots, 7, 10, (byte) 0);
        Game.load(9);
        Game.frames(2);
        assertEquals(false, Game.get(Game.data(), "scriptActive"));
        quest(10);
        Game.frame();
        assertEquals(true, Game.get(Game.data(), "scriptActive"));
        assertEquals(7, Game.num(Game.data(), "eventIndex"));
    }

    /** Job 17: leaving stage 17 plays the closing story, then the credits, then the main menu. */
    @Test
    public void endingStoryCreditsMenu() {
        Game.play(17);
        Object p = Game.player();
        Game.set(p, "posX", Game.at(Game.get("TileMapView", "mapSize"), 0) * 24 - 30);
        Game.press(Game.RIGHT);
        Game.frames(3);
        Game.release(Game.RIGHT);
        Game.until(22, 30);
        assertEquals(true, Game.get(Game.screen(), "storyMode"));
        Game.key(Game.FIRE);
        assertEquals(18, Game.state());
        Game.until(2, 110);
    }
}
