/*
 * Opens the in-game tab menu in a new game and walks its screens by key presses, checking
 * GameScreen's state after each one. It reads the bag and equipment arrays by reflection to check
 * what unequip, use, decompose and discard change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class InGameMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    /**
     * Bag rows are {count, item id, grade}, as Game.fullBag builds them, and the array is read
     * from the screen instance.
     */
    static byte[][] bag() {
        return (byte[][]) Game.get(Game.screen(), "bagItems");
    }

    /**
     * Equipment is a static field, so the class name is the target; a slot's first byte is 0 once
     * it is emptied.
     */
    static byte[][] equip() {
        return (byte[][]) Game.get("GameScreen", "equipSlots");
    }

    /** Job 13: the left soft key opens the tabs; attributes, equipment (view, unequip), tasks and
     * save open and go back; unequipping the weapon lowers the attack shown. */
    @Test
    public void tabsAttributesEquipmentTasksSave() {
        // play(0) leaves the game in state 7; the left soft key opens the tabs (23), and fire on
        // the first entry shows attributes (24).
        Game.play(0);
        Object p = Game.player();
        Game.key(Game.SOFT_LEFT);
        assertEquals(23, Game.state());
        Game.key(Game.FIRE);
        assertEquals(24, Game.state());
        int attack = Game.num(p, "maxAttack");
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(25, Game.state());
        // From equipment (25), two downs and fire open state 27, and fire again opens 28 with
        // introId 20.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(27, Game.state());
        Game.key(Game.FIRE);
        assertEquals(28, Game.state());
        assertEquals(20, Game.num(Game.screen(), "introId"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(25, Game.state());
        // Fire then down picks unequip; the state stays 25 and item 20 goes back to bag row 1.
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(25, Game.state());
        assertEquals("unequipped", 0, equip()[2][0]);
        assertEquals("back in the bag", 20, bag()[1][1]);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.FIRE);
        assertEquals(24, Game.state());
        assertTrue(Game.num(p, "maxAttack") < attack);
        // Three downs from attributes reach tasks (35), and one up from there reaches save (30).
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("tasks", 35, Game.state());
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals("save", 30, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(23, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(7, Game.state());
    }

    /** Job 13: in the bag, use equips item 0, use of item 50 raises the attack bonus, decompose
     * turns item 31 into item 51, and discard drops that item onto the map. */
    @Test
    public void bagUseDecomposeDiscard() {
        Game.play(0);
        byte[][] bag = bag();
        // Items are planted in bag rows 1 and 2 before the menu opens; row 2 has grade 1.
        bag[1] = new byte[] {1, 50, 0};
        bag[2] = new byte[] {1, 31, 1};
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(26, Game.state());
        Game.key(Game.FIRE);
        assertEquals(29, Game.state());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(26, Game.state());
        // Using item 0 takes it out of the bag, so item 50 moves up to row 0 of the same array.
        assertEquals("item 0 equipped", 1, equip()[0][0]);
        assertEquals(50, bag[0][1]);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        // Using item 50 shows as killCount 1, and item 31 then moves up to row 0.
        assertEquals(1, Game.num(Game.screen(), "killCount"));
        assertEquals(31, bag[0][1]);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("decomposed", 51, bag[0][1]);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("discarded", 0, bag[0][0]);
        // The dropped item is the last entry of GameData.pickups: index 2 holds item 51 and index
        // 0 the player's x plus 15.
        Vector pickups = (Vector) Game.get("GameData", "pickups");
        int[] dropped = (int[]) pickups.lastElement();
        assertEquals(51, dropped[2]);
        assertEquals(Game.num(Game.player(), "posX") + 15, dropped[0]);
    }
}
