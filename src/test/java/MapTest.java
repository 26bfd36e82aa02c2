import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    static Object scene() {
        return Game.get("GameData", "scene");
    }

    static int rows() {
        return Game.at(Game.get("TileMapView", "mapSize"), 1);
    }

    /** Every stage's map, enemies and sprite tables load through the loading steps without an
     * exception (the host prints those it catches in paint), and the player stands on the floor of
     * the bottom row (stage 13 is under water). */
    @Test
    public void everyStageLoadsAndThePlayerStandsOnItsFloor() {
        Game.play(0);
        Game.set(Game.screen(), "soundOn", false);
        Object p = Game.player();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            for (int stage = 0; stage < 18; stage++) {
                Game.load(stage);
                Game.frames(6);
                assertEquals(stage, Game.num("GameData", "stage"));
                assertEquals(stage == 13 ? 150 : (rows() - 1) * 24 - 1, Game.num(p, "posY"));
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
    }

    /** The game's readers load dialog.dat, item.dat and the sprite tables in full. */
    @Test
    public void dataFilesLoad() {
        Game.play(0);
        String[][] dialogs = (String[][]) Game.get(Game.screen(), "dialogTexts");
        assertEquals(35, dialogs.length);
        for (int g = 0; g < dialogs.length; g++) {
            assertTrue(dialogs[g].length > 0);
        }
        String[][] items = (String[][]) Game.get(Game.screen(), "itemNames");
        assertTrue(items[59][3] != null);
        String[] tables = {"roleFrames", "roleIndents", "enemy3Frames", "dogFrames", "enemy5Frames", "birdFrames", "enemy8Frames", "enemy2Frames"};
        int[] frames = {47, 47, 9, 10, 9, 8, 7, 10};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], frames[i], ((Object[]) Game.get("GameData", tables[i])).length);
        }
    }

    /** moveBy on map 0: landing on the floor and on a one-way ledge, jumping up through the
     * ledge, stopping at a wall and at a ceiling. */
    @Test
    public void moveByLandsAndStopsAtWallsAndCeilings() {
        Game.play(0);
        Object p = Game.player();
        Game.set(p, "state", 6);
        Game.set(p, "posX", 100);
        Game.set(p, "posY", 250);
        for (int i = 0; i < 4; i++) {
            Game.call(p, "moveBy", 0, 12);
        }
        assertEquals("landed on the floor", 287, Game.num(p, "posY"));
        assertEquals("landing requested", 39, Game.num(p, "nextState"));

        Game.set(p, "posX", 700);
        Game.call(p, "moveBy", 0, -12);
        Game.call(p, "moveBy", 0, -12);
        Game.call(p, "moveBy", 0, -12);
        assertEquals("up through the ledge", 251, Game.num(p, "posY"));
        Game.call(p, "moveBy", 0, 12);
        Game.call(p, "moveBy", 0, 12);
        assertEquals("landed on the ledge", 263, Game.num(p, "posY"));

        byte[] tiles = (byte[]) Game.get(scene(), "tileData");
        tiles[10 * rows() + 11] = 0;
        tiles[20 * rows() + 9] = 0;
        Game.set(p, "posX", 211);
        Game.set(p, "posY", 287);
        Game.call(p, "moveBy", 7, 0);
        Game.call(p, "moveBy", 7, 0);
        assertEquals("stopped left of the wall", 240 - 19 - 1, Game.num(p, "posX"));

        Game.set(p, "posX", 482);
        Game.set(p, "state", 5);
        Game.call(p, "moveBy", 0, -12);
        Game.call(p, "moveBy", 0, -12);
        assertEquals("head under the ceiling", 216 + 24 + 29, Game.num(p, "posY"));
        assertEquals("falls", 15, Game.num(p, "nextState"));
        assertTrue(Game.num(p, "posX") == 482);
    }
}
