/*
 * Exercises saving and loading a game through the Game helper, which is booted once for the class.
 * One test saves from the in-game menu and loads through the main menu, checking the "kbz" record
 * store and the saveDates table on the way. Another calls saveGame, resetGame and loadGame on slot
 * 0 directly. The last loads a slot that has no date. Each test begins with Game.play on a stage,
 * then changes player or screen fields so that a restored value can be told apart from the one set
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    /**
     * A save written to record 2 of the store is read back here as row 1. In each row, byte 0 is
     * non-zero once the slot is dated, and byte 6 holds the level.
     */
    static byte[][] dates() {
        return (byte[][]) Game.get("GameScreen", "saveDates");
    }

    /** Job 14: save from the in-game menu into slot 2 of store "kbz"; the main menu's load lists the
     * slot with its date and level, and loading it restores the game on its stage. */
    @Test
    public void saveThenLoadFromMainMenu() throws Exception {
        Game.play(3);
        Object p = Game.player();
        // Level 7 is set before saving, so level 7 after the reload must come from the save.
        Game.set(p, "level", 7);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals(30, Game.state());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Passing false opens only an existing store, so this line fails unless the save created
        // "kbz".
        RecordStore store = RecordStore.openRecordStore("kbz", false);
        assertTrue(store.getRecord(2).length > 100);
        store.closeRecordStore();

        // These values are changed after the save, so the load must put level 7 back and progress
        // 4 must become 0.
        Game.set(p, "level", 1);
        Game.set(p, "progress", 4);
        Game.menu();
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(31, Game.state());
        assertEquals(7, dates()[1][6]);
        assertTrue("dated", dates()[1][0] != 0);
        // The slot list's cursor opens on row 0, so one DOWN selects row 1, the slot just saved.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(1, Game.state());
        Game.until(7, 40);
        assertEquals(3, Game.num("GameData", "stage"));
        assertEquals(7, Game.num(p, "level"));
        assertEquals("no exp from the game before", 0, Game.num(p, "progress"));
    }

    /** A slot round trip restores level, counters, bag, equipment, stage, map and story flags. */
    @Test
    public void slotRoundTrip() {
        Game.play(5);
        Object screen = Game.screen();
        Game.set(Game.player(), "level", 4);
        Game.set(screen, "killCount", 3);
        Game.set(screen, "selectedStage", 4);
        byte[][] bag = (byte[][]) Game.get(screen, "bagItems");
        bag[1] = new byte[] {2, 41, 1};
        ((byte[]) Game.get(screen, "stageDone"))[6] = 1;
        ((byte[]) Game.get(Game.data(), "taskStates"))[0] = 1;
        Game.call(screen, "saveGame", 0);

        // After the reset, selectedStage is set to 0 so that reading 4 back can only come from
        // slot 0.
        Game.call(screen, "resetGame");
        Game.set(screen, "selectedStage", 0);
        assertEquals(true, Game.call(screen, "loadGame", 0, true));
        assertEquals(4, Game.num(Game.player(), "level"));
        assertEquals(3, Game.num(screen, "killCount"));
        assertEquals(4, Game.num(screen, "selectedStage"));
        assertEquals(5, Game.num("GameData", "stage"));
        assertArrayEquals(new byte[] {2, 41, 1}, ((byte[][]) Game.get(screen, "bagItems"))[1]);
        assertEquals(1, Game.at(Game.get(screen, "stageDone"), 6));
        assertEquals(1, ((byte[][]) Game.get("GameScreen", "equipSlots"))[2][0]);
        // Task 0 was set to 1 before saving, so index 1 is the first task not at 1.
        assertEquals("first unfinished task", 1, Game.num(Game.data(), "currentTask"));
    }

    /** Loading a slot that was never saved starts a new game. */
    @Test
    public void emptySlotStartsNewGame() {
        Game.play(5);
        // Level 9 is set here, so reading level 1 after the load shows that a new game began.
        Game.set(Game.player(), "level", 9);
        Game.menu();
        Game.set("GameScreen", "menuIndex", 1);
        Game.key(Game.FIRE);
        // Three DOWN presses from row 0 land on row 3, which has no date in byte 0.
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(0, dates()[3][0]);
        Game.key(Game.FIRE);
        Game.until(7, 40);
        assertEquals(0, Game.num("GameData", "stage"));
        assertEquals(1, Game.num(Game.player(), "level"));
    }
}
