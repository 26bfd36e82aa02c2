import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    static Object enemy(int i) {
        return ((Object[]) Game.get(Game.data(), "actors"))[i];
    }

    /** Job 7: the story, 11 loading steps, the fade-in, then play on stage 0 with the opening event. */
    @Test
    public void newGameRunsStoryLoadingFadeAndOpeningEvent() {
        Game.menu();
        Game.set("GameScreen", "menuIndex", 0);
        Game.key(Game.FIRE);
        assertEquals(22, Game.state());
        Game.frames(5);
        assertEquals("the story scrolls", 12, Game.num("GameScreen", "frameCounter"));
        Game.key(Game.FIRE);
        assertEquals(1, Game.state());
        Game.frames(9);
        assertEquals("11 loading steps", 1, Game.state());
        Game.frame();
        assertEquals(14, Game.state());
        Game.until(7, 12);
        assertEquals(0, Game.num("GameData", "stage"));
        assertEquals(true, Game.get(Game.data(), "scriptActive"));
        assertEquals(0, Game.num(Game.data(), "eventIndex"));
        Game.until(10, 10);
        assertEquals("the opening dialog", 0, Game.num("GameScreen", "dialogGroup"));
    }

    /** Job 8: walking moves the player and the camera, a jump rises and lands, fire hits and kills
     * an enemy, which gives exp (level up) and drops its item; 7 and 9 fire a special attack. */
    @Test
    public void walkJumpAttackKillAndSpecial() {
        Game.play(0);
        Object p = Game.player();
        Game.press(Game.RIGHT);
        Game.frames(15);
        Game.release(Game.RIGHT);
        Game.frame();
        int x = Game.num(p, "posX");
        assertTrue("walked right: " + x, x > 100);
        int cameraX = Game.num("TileMapView", "cameraX");
        assertTrue("camera follows", cameraX > 0);
        assertEquals("the player's sprite, image 73", 0xFFFF00, Game.pixel(x - cameraX + 5, 287 - Game.num("TileMapView", "cameraY")));
        Game.key(Game.UP);
        Game.frames(4);
        assertTrue("jumping", Game.num(p, "posY") < 250);
        Game.frames(10);
        assertEquals("landed", 287, Game.num(p, "posY"));

        Object e = enemy(10);
        Game.set(e, "posX", x + 25);
        Game.set(e, "homeX", x + 25);
        Game.set(e, "health", 1);
        Game.set(e, "pendingEffect", 52);
        Game.set(p, "facingRight", false);
        Game.key(Game.FIRE);
        Game.frames(3);
        assertEquals("killed", 7, Game.num(e, "state"));
        assertEquals("level up from the kill", 2, Game.num(p, "level"));
        Game.frames(8);
        Vector pickups = (Vector) Game.get("GameData", "pickups");
        assertEquals(1, pickups.size());
        assertEquals(52, ((int[]) pickups.elementAt(0))[2]);

        Game.frames(10);
        int energy = Game.num(p, "energy");
        Game.key('7');
        assertEquals(1, Game.num(p, "attackIndex"));
        Game.key('9');
        Game.frame();
        assertEquals(11, Game.num(p, "state"));
        assertEquals(energy - 30, Game.num(p, "energy"));
    }

    /** Job 8: the mode 10 enemies of stage 10 have a body that the player's attack can hit. */
    @Test
    public void stage10EnemiesTakeHits() {
        Game.play(10);
        Object p = Game.player();
        Object e = enemy(1);
        assertEquals(10, Game.num(e, "mode"));
        int x = Game.num(p, "posX");
        Game.set(e, "posX", x + 25);
        Game.set(e, "homeX", x + 25);
        Game.set(e, "posY", 287);
        int health = Game.num(e, "health");
        Game.set(p, "facingRight", false);
        Game.key(Game.FIRE);
        Game.frames(2);
        assertTrue(Game.num(e, "health") < health);
    }

    /** Job 8: a falling-rock trap and an enemy's hazard both hurt the player. */
    @Test
    public void trapsAndHazardsHurt() {
        Game.play(0);
        Object p = Game.player();
        Game.set(p, "health", 1000);
        int x = Game.num(p, "posX");
        Game.set(Game.get("GameData", "scene"), "enemySpawns", new short[][] {{(short) x, 290, 0, 1, 0, 0}});
        Game.frame();
        assertEquals("rock: 50 less 20", 970, Game.num(p, "health"));
        Game.set(Game.get("GameData", "scene"), "enemySpawns", null);
        Game.frames(16);
        Game.call("GameData", "addEffectTo", x + 5, 300, 4, true, 0, 0, 8, 8, 0, Game.get("GameData", "hazards"));
        Game.frame();
        assertEquals("bullet: 200 less the player's reach", 970 - 200 + Game.num(p, "reach"), Game.num(p, "health"));
    }

    /** Job 9: fire on a dropped item puts it in the bag and shows the "obtained" message; an item
     * that a full bag cannot take stays on the map. */
    @Test
    public void pickUpPutsItemInBagWithMessage() {
        Game.play(0);
        Object p = Game.player();
        Game.call("GameData", "addPickup", Game.num(p, "posX"), Game.num(p, "posY"), 52, 0);
        Game.key(Game.FIRE);
        assertEquals(0, ((Vector) Game.get("GameData", "pickups")).size());
        byte[][] bag = (byte[][]) Game.get(Game.screen(), "bagItems");
        assertEquals(52, bag[1][1]);
        assertEquals(1, bag[1][0]);
        Vector effects = (Vector) Game.get("GameData", "effects");
        assertEquals(20, ((int[]) effects.lastElement())[3]);

        Game.set(Game.screen(), "bagItems", Game.fullBag());
        Game.call("GameData", "addPickup", Game.num(p, "posX"), Game.num(p, "posY"), 52, 0);
        assertEquals(false, Game.call(Game.data(), "tryCollectItem"));
        assertEquals(1, ((Vector) Game.get("GameData", "pickups")).size());
    }

    /** Job 10: walking off the right edge of stage 0 starts the wipe, then the world map shows. */
    @Test
    public void rightEdgeEndsTheStage() {
        Game.play(0);
        Object p = Game.player();
        int edge = Game.at(Game.get("TileMapView", "mapSize"), 0) * 24 - 20;
        Game.set(p, "posX", edge - 10);
        Game.press(Game.RIGHT);
        Game.frames(3);
        Game.release(Game.RIGHT);
        assertEquals(15, Game.state());
        Game.until(32, 30);
        assertEquals(-1, Game.num(Game.data(), "savedTarget"));
    }

    /** Job 16: hp 0 plays the death, then the continue question; yes reloads stage 0, no goes to the
     * main menu. */
    @Test
    public void deathAsksToContinue() {
        Game.play(0);
        Object p = Game.player();
        Game.set(p, "health", 0);
        Game.until(15, 10);
        Game.until(20, 30);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals(1, Game.state());
        assertEquals(0, Game.num("GameData", "stage"));
        Game.until(7, 30);
        assertEquals(Game.num(p, "healthCap"), Game.num(p, "health"));

        Game.set(p, "health", 0);
        Game.until(20, 40);
        Game.key(Game.FIRE);
        assertEquals("the cursor opens on no", 2, Game.state());
    }
}
