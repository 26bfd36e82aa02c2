import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    static byte[][] bag(int... rows) {
        byte[][] bag = new byte[20][3];
        for (int i = 0; i < rows.length; i += 3) {
            bag[i / 3] = new byte[] {(byte) rows[i], (byte) rows[i + 1], (byte) rows[i + 2]};
        }
        return bag;
    }

    static String rows(byte[][] bag, int n) {
        return Arrays.deepToString(Arrays.copyOf(bag, n));
    }

    static int count(byte[][] bag) {
        return ((Number) Game.call("GameScreen", "countItems", (Object) bag)).intValue();
    }

    /** addItem stacks on the same id and grade, else fills the next row; removeItem takes one from
     * a stack or shifts the later rows up, also in a full bag; countItems stops at the first empty
     * row. */
    @Test
    public void bagPackingAndStacking() {
        Object s = Game.screen();
        byte[][] b = bag(1, 30, 0, 1, 52, 0);
        Game.call(s, "addItem", 2, b, 30, 0);
        Game.call(s, "addItem", 2, b, 30, 1);
        assertEquals("[[2, 30, 0], [1, 52, 0], [1, 30, 1]]", rows(b, 3));
        Game.call("GameScreen", "removeItem", 0, b);
        Game.call("GameScreen", "removeItem", 1, b);
        assertEquals("[[1, 30, 0], [1, 30, 1], [0, 0, 0]]", rows(b, 3));
        assertEquals(2, count(b));
        Game.call("GameScreen", "removeItem", 0, b);
        Game.call("GameScreen", "removeItem", 0, b);
        assertEquals("the last item leaves an empty bag", 0, count(b));

        byte[][] full = Game.fullBag();
        Game.call("GameScreen", "removeItem", 5, full);
        assertEquals(19, count(full));
        assertArrayEquals(new byte[] {1, 6, 0}, full[5]);
        assertArrayEquals(new byte[] {0, 19, 0}, full[19]);
        assertEquals("stops at the first empty row", 1, count(bag(1, 2, 0, 0, 3, 0, 1, 4, 0)));
    }

    /** consumeItem counts items 50 and 51, equips into an empty slot, and swaps with an occupied
     * one; equipFromBag stacks or packs the unequipped item; useItem decomposes below id 50 only.
     * In a full bag, an item taken off a stack leaves no free row, so the product and the old item
     * are dropped on the map, and an item that cannot be unequipped stays in its slot. */
    @Test
    public void consumeEquipUnequipAndDecompose() {
        Game.play(0);
        Object s = Game.screen();
        int kills = Game.num(s, "killCount");
        int escapes = Game.num(s, "escapeCount");
        byte[][] b = bag(1, 50, 0, 1, 51, 0, 1, 0, 1, 1, 24, 2);
        Game.set(s, "bagItems", b);
        Game.call(s, "consumeItem", 0);
        Game.call(s, "consumeItem", 0);
        assertEquals(kills + 1, Game.num(s, "killCount"));
        assertEquals(escapes + 1, Game.num(s, "escapeCount"));
        byte[][] equip = (byte[][]) Game.get("GameScreen", "equipSlots");
        Game.call(s, "consumeItem", 0);
        assertArrayEquals("equipped into the empty slot 0", new byte[] {1, 0, 1, 0}, equip[0]);
        Game.call(s, "consumeItem", 0);
        assertEquals("item 24 in slot 2", 24, equip[2][1]);
        assertEquals("the old weapon 20 back in the bag", "[[1, 20, 2], [0, 0, 0]]", rows(b, 2));

        Game.set("GameScreen", "menuCursors", new int[11]);
        Game.call(s, "equipFromBag");
        assertEquals("[[1, 20, 2], [1, 0, 1], [0, 0, 0]]", rows(b, 3));
        equip[0][0] = 1;
        Game.call(s, "equipFromBag");
        assertEquals("stacked", "[[1, 20, 2], [2, 0, 1], [0, 0, 0]]", rows(b, 3));

        Game.call(s, "useItem", 0);
        assertEquals("weapons give item 50", "[[2, 0, 1], [1, 50, 0], [0, 0, 0]]", rows(b, 3));
        Game.call(s, "useItem", 0);
        assertEquals("others give item 51", "[[1, 0, 1], [1, 50, 0], [1, 51, 0]]", rows(b, 3));
        Game.call(s, "useItem", 1);
        assertEquals("item 50 is not decomposed", 50, b[1][1]);

        byte[][] full = Game.fullBag();
        full[0] = new byte[] {3, 1, 0};
        Game.set(s, "bagItems", full);
        Vector pickups = (Vector) Game.get("GameData", "pickups");
        pickups.removeAllElements();
        Game.call(s, "useItem", 0);
        equip[0] = new byte[] {1, 5, 1, 0};
        Game.call(s, "consumeItem", 0);
        assertEquals(1, full[0][0]);
        assertEquals(20, count(full));
        assertEquals("item 1 equipped", 1, equip[0][1]);
        assertEquals("the product and the old item lie on the map", 2, pickups.size());
        assertEquals(51, ((int[]) pickups.elementAt(0))[2]);
        assertEquals(5, ((int[]) pickups.elementAt(1))[2]);
        equip[0] = new byte[] {1, 5, 1, 0};
        Game.call(s, "equipFromBag");
        assertEquals("still equipped", 1, equip[0][0]);
    }

    /** The follow-up strike doubles the hit; a surviving flyer of mode 3 patrols on, and a kill
     * gives its exp. */
    @Test
    public void followUpStrikeKeepsFlyersPatrollingAndPaysExp() {
        Game.play(7);
        Object p = Game.player();
        Object e = ((Object[]) Game.get(Game.data(), "actors"))[0];
        assertEquals(3, Game.num(e, "mode"));
        Game.set(e, "health", 10000);
        Game.call(e, "takeHit");
        assertEquals("patrols on", 10, Game.num(e, "nextState"));
        Game.set(e, "health", 1);
        Game.set(e, "cooldown", 0);
        Game.set(p, "progress", 0);
        Game.set(p, "progressGoal", 10000);
        Game.call(e, "takeHit");
        assertEquals(7, Game.num(e, "nextState"));
        assertEquals("exp from the kill", Game.num(e, "progress"), Game.num(p, "progress"));
    }

    /** recalcStats adds the equipped items' stats by category and grade to the level's stats. */
    @Test
    public void recalcStatsWithEquipment() {
        Game.play(0);
        Object s = Game.screen();
        Object p = Game.player();
        Game.set(s, "killCount", 1);
        Game.set(s, "escapeCount", 2);
        Game.set(p, "level", 1);
        Game.set("GameScreen", "equipSlots", new byte[][] {{1, 3, 2, 0}, {1, 12, 2, 0}, {1, 25, 1, 0}, {1, 34, 2, 0}, {0, 40, 0, 0}});
        Game.call(s, "recalcStats");
        Game.call(s, "recalcStats");
        int[] got = new int[] {Game.num(p, "healthCap"), Game.num(p, "energyMax"), Game.num(p, "minAttack"),
            Game.num(p, "maxAttack"), Game.num(p, "defense"), Game.num(p, "range"), Game.num(p, "reach"), Game.num(p, "dropChance")};
        assertArrayEquals(new int[] {125, 118, 89, 90, 165, 76, 76, 42}, got);
    }

    /** The outcomes of finished dialog groups: stages opened, tasks moved on, the stage 11 boss
     * rising, and the two groups that end in the wipe to another stage or the world map. */
    @Test
    public void finishDialogOutcomes() {
        Game.play(0);
        Object s = Game.screen();
        Object d = Game.data();
        byte[] tasks = (byte[]) Game.get(d, "taskStates");
        byte[] open = (byte[]) Game.get(s, "stageDone");
        Game.set("GameScreen", "dialogGroup", 7);
        Game.call(s, "finishDialog");
        assertEquals(7, Game.state());
        assertEquals("[1, 0, 1]", Arrays.toString(new int[] {tasks[1], tasks[2], open[4]}));
        assertEquals("current task", 0, Game.num(d, "currentTask"));

        Object enemy = ((Object[]) Game.get(d, "actors"))[0];
        Game.set("GameScreen", "dialogGroup", 21);
        Game.call(s, "finishDialog");
        assertEquals("the boss rises", 35, Game.num(enemy, "nextState"));

        Arrays.fill(tasks, (byte) 1);
        tasks[15] = -1;
        Game.set("GameScreen", "dialogGroup", 22);
        Game.call(s, "finishDialog");
        assertEquals(15, Game.state());
        assertEquals(9, Game.num(d, "savedTarget"));
        assertEquals(0, tasks[10]);
        assertEquals(10, Game.num(d, "currentTask"));

        Game.set(d, "eventIndex", 11);
        Game.set(d, "scriptActive", true);
        Game.set("GameScreen", "dialogGroup", 28);
        Game.call(s, "finishDialog");
        assertEquals(15, Game.state());
        assertEquals(-1, Game.num(d, "savedTarget"));
        assertEquals(false, Game.get(d, "scriptActive"));
        assertEquals(1, Game.at(Game.get(d, "slotFlags"), 11));
        assertEquals(1, open[10]);
        assertEquals(11, Game.num(d, "currentTask"));
    }

    /** Continuing after a death on a later stage restarts stage 1 with the exp cleared. */
    @Test
    public void continueRestartsStageOneOnceReached() {
        Game.play(5);
        Object p = Game.player();
        Game.set(p, "progress", 3);
        Game.set(p, "health", 0);
        Game.until(20, 40);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals(1, Game.num("GameData", "stage"));
        assertEquals(0, Game.num(p, "progress"));
        Game.until(7, 30);
    }

    /** wrapText cuts by character count; the last piece holds the rest; "" gives no lines. */
    @Test
    public void wrapText() {
        Vector v = (Vector) Game.call(Game.screen(), "wrapText", "abcdefg", 3);
        assertEquals("[abc, def, g]", v.toString());
        assertEquals("[abc]", Game.call(Game.screen(), "wrapText", "abc", 3).toString());
        assertEquals(0, ((Vector) Game.call(Game.screen(), "wrapText", "", 3)).size());
    }
}
