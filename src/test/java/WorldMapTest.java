import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldMapTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    /** From stage 0 to the world map, standing on marker 0. */
    static void toMap() {
        Game.play(0);
        Object p = Game.player();
        Game.set(p, "posX", Game.at(Game.get("TileMapView", "mapSize"), 0) * 24 - 25);
        Game.press(Game.RIGHT);
        Game.frame();
        Game.release(Game.RIGHT);
        Game.until(32, 40);
    }

    static int selected() {
        return Game.num(Game.screen(), "selectedStage");
    }

    /** Job 11: an arrow walks the player to the linked marker; fire enters an open stage. */
    @Test
    public void walkToLinkedMarkerAndEnter() {
        toMap();
        Object p = Game.player();
        Game.key(Game.RIGHT);
        assertEquals(1, selected());
        assertEquals("walking", 21, Game.num(p, "state"));
        Game.frames(10);
        assertEquals("arrived", 9, Game.num(p, "state"));
        assertEquals(74 + 5, Game.num(p, "posX"));
        Game.key(Game.FIRE);
        assertEquals(1, Game.state());
        assertEquals(1, Game.num("GameData", "stage"));
    }

    /** Leaving stage 2 while still falling from the jump off its last ledge: the map's walk
     * starts its animation afresh. */
    @Test
    public void walkAfterLeavingInMidFall() {
        Game.play(2);
        Object p = Game.player();
        Game.set(Game.screen(), "selectedStage", 0);
        Game.set(p, "posX", 1500);
        Game.set(p, "posY", 215);
        Game.press(Game.RIGHT);
        for (int i = 0; i < 10 && Game.num(p, "posX") < 1521; i++) {
            Game.frame();
        }
        Game.press(Game.UP);
        Game.frame();
        Game.release(Game.UP);
        Game.until(15, 30);
        assertEquals("falling", 6, Game.num(p, "state"));
        Game.release(Game.RIGHT);
        Game.until(32, 40);
        Game.key(Game.RIGHT);
        Game.frames(10);
        assertEquals("arrived", 74 + 5, Game.num(p, "posX"));
    }

    /** A direction without a link does not move; a move is ignored while walking; a closed stage
     * does not open. */
    @Test
    public void blockedLinksAndClosedStage() {
        toMap();
        Game.key(Game.LEFT);
        Game.key(Game.DOWN);
        assertEquals(0, selected());
        Game.key(Game.RIGHT);
        Game.key(Game.UP);
        assertEquals("ignored while walking", 1, selected());
        Game.frames(10);
        Game.key(Game.RIGHT);
        Game.frames(10);
        assertEquals(2, selected());
        Game.key(Game.FIRE);
        assertEquals("stage 2 is closed", 32, Game.state());
    }
}
