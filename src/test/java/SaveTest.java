/*
 * Drives the game through a harness that reads and writes its fields by name, checking the
 * new-game opening, the pause menu's save and back-to-menu items, continuing from a saved record,
 * the overwrite prompt, and hiding and showing the canvas. Each test builds its own harness in h,
 * and the @After method stops its game thread. pauseMenu opens the pause menu, walks down to an
 * item and keeps fire down until that item has acted. putSave writes raw bytes into the "save"
 * record store before the main menu reads it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** New game opening, pause menu, save and continue. */
public class SaveTest {
    private MidletHarness h;

    @After
    public void stopGameThread() throws Exception {
        // h stays null when a test fails before creating the harness, hence the guard.
        if (h != null) h.stop();
    }

    private Object stat(String cls, String f) throws Exception {
        return h.stat(cls, f);
    }

    private int mode() throws Exception {
        // Slot 0 of the static modeSlots array holds the board's mode; the tests read 6 while the
        // pause menu is open.
        return ((int[]) stat("GameBoard", "modeSlots"))[0];
    }

    private boolean hasSave() throws Exception {
        // hasSave is static on GameBoard, so it is called through the class rather than the board
        // object.
        return (Boolean) MidletHarness.call(h.type("GameBoard"), "hasSave");
    }

    /** In play: opens the pause menu and confirms item i; holdMs &gt; 0 keeps fire down until holdMs after loading. */
    private void pauseMenu(int i, int holdMs) throws Exception {
        h.press(-7);
        assertEquals(6, mode());
        // Each down press moves the menu selection by one, which the next line checks against i.
        for (int k = 0; k < i; k++) h.press(-2);
        assertEquals(i, MidletHarness.get(h.board(), "menuIndex"));
        h.keyDown(-5);
        // Item 1 saves, so the wait is for the record to exist; any other item leaves play state
        // 5.
        MidletHarness.waitFor("confirm", 2000, () -> i == 1 ? hasSave() : h.state() != 5);
        if (holdMs > 0) {
            // Waiting past loading state 15 and then sleeping keeps fire down into whatever screen
            // comes next.
            MidletHarness.waitFor("loaded", 5000, () -> h.state() != 15);
            Thread.sleep(holdMs);
        }
        h.keyUp(-5);
    }

    private static void putSave(byte[] data) throws Exception {
        // Passing true creates the store when it is absent, and addRecord appends a new record.
        RecordStore rs = RecordStore.openRecordStore("save", true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void openingPagesTenPanelsThenScrollThenStage() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(0, 13);
        // Nine fire presses step panelState from 0 to 8 while the state stays 13; the tenth press
        // leaves for state 22.
        for (int p = 0; p < 9; p++) {
            assertEquals(p, stat("GameBoard", "panelState"));
            h.press(-5);
            assertEquals(13, h.state());
        }
        assertEquals(9, stat("GameBoard", "panelState"));
        h.press(-5);
        assertEquals(22, h.state());
        // The right soft key cuts the scroll short, and stage 0 then starts in play state 5.
        h.press(-7);
        MidletHarness.waitFor("stage", 10000, () -> h.state() == 5);
        assertEquals(0, stat("GameBoard", "stageNo"));
    }

    @Test
    public void hashSkipsOpeningSaveContinueRestoresEverything() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(0, 13);
        // Key 35 is '#'; it skips the panels and also the scroll, since state 22 is never seen.
        h.press(35);
        assertNotEquals(22, h.state());
        MidletHarness.waitFor("stage", 10000, () -> h.state() == 5);
        assertEquals(0, stat("GameBoard", "stageNo"));
        assertFalse(hasSave());

        Object p = h.hero(), b = h.board();
        // Every slot holds a distinct value, so a swapped or dropped index shows up in the
        // comparisons after loading.
        byte[] skills = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        byte[] keys = {2, 0, 3, 1};
        ((byte[]) MidletHarness.get(p, "state"))[5] = 7;
        ((short[]) MidletHarness.get(p, "stats"))[2] = 345;
        MidletHarness.set(p, "totalExp", 12345);
        MidletHarness.set(p, "money", 678);
        MidletHarness.set(p, "potions", 4);
        System.arraycopy(skills, 0, MidletHarness.get(p, "skillCounts"), 0, 13);
        // keyCodes is static on Player and so goes through setStat; the clone keeps keys as an
        // untouched expected copy.
        h.setStat("Player", "keyCodes", keys.clone());
        MidletHarness.set(p, "weaponTier", 3);
        h.setStat("GameBoard", "stageNo", 2);
        // 0x70 sets bits 4, 5 and 6 together.
        MidletHarness.set(b, "unlockFlags", 0x70);

        pauseMenu(1, 0);
        assertTrue(hasSave());
        assertEquals(4, mode());
        // Item 3 returns to the main menu through loading state 15.
        pauseMenu(3, 0);
        MidletHarness.waitFor("menu", 5000, () -> h.state() != 15);
        Thread.sleep(200);
        assertEquals(4, h.state());

        // Continue goes straight into play, and p is fetched again so the checks read the hero now
        // in play.
        h.choose(1, 5);
        p = h.hero();
        assertEquals(7, ((byte[]) MidletHarness.get(p, "state"))[5]);
        assertEquals(345, ((short[]) MidletHarness.get(p, "stats"))[2]);
        assertEquals(12345, MidletHarness.get(p, "totalExp"));
        assertEquals(678, MidletHarness.get(p, "money"));
        // potions and weaponTier hold bytes, so the expected values are cast to match the boxed
        // types.
        assertEquals((byte) 4, MidletHarness.get(p, "potions"));
        assertArrayEquals(skills, (byte[]) MidletHarness.get(p, "skillCounts"));
        assertArrayEquals(keys, (byte[]) stat("Player", "keyCodes"));
        assertEquals((byte) 3, MidletHarness.get(p, "weaponTier"));
        assertEquals(2, stat("GameBoard", "stageNo"));
        assertEquals(0x70, MidletHarness.get(h.board(), "unlockFlags"));
    }

    /** A confirm key still held when the menu appears must not act there (menu's 20-frame guard). */
    @Test
    public void backToMenuStaysInMenuWhileKeyHeld() throws Exception {
        h = new MidletHarness();
        h.toStage();
        // Fire is still down 300 ms after loading ends, and 200 ms later the main menu must still
        // show state 4.
        pauseMenu(3, 300);
        Thread.sleep(200);
        assertEquals("held confirm leaked from the pause menu into the main menu", 4, h.state());
    }

    @Test
    public void newGameOverSaveAsksAndNoReturnsToMenu() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        // Any record at all makes hasSave true, so one zero byte is enough here.
        putSave(new byte[] {0});
        h.choose(0, 11);
        // Key '4' sets confirmYes and the right key clears it; fire with No returns to the main
        // menu and keeps the save.
        h.press('4');
        assertEquals(true, stat("GameCanvas", "confirmYes"));
        h.press(-4);
        assertEquals(false, stat("GameCanvas", "confirmYes"));
        assertEquals(11, h.state());
        assertTrue(hasSave());
        h.press(-5);
        assertEquals(4, h.state());
    }

    @Test
    public void continueWithUnreadableSaveShowsNoSaveScreen() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        // Two bytes are not a loadable save, so Continue leads to state 19 and fire returns to the
        // menu.
        putSave(new byte[] {1, 2});
        h.choose(1, 19);
        h.press(-5);
        MidletHarness.waitFor("menu", 10000, () -> h.state() == 4);
    }

    @Test
    public void hiddenShowsPressKeyAndReturningPauses() throws Exception {
        h = new MidletHarness();
        h.toStage();
        Object canvas = stat("HurrayMIDlet", "canvas");
        // Hiding sets showPressKey, and showing again opens the pause menu, with pixel (62,102)
        // black while the prompt covers it.
        MidletHarness.call(canvas, "hideNotify");
        assertEquals(true, MidletHarness.get(canvas, "showPressKey"));
        MidletHarness.call(canvas, "showNotify");
        assertEquals(6, mode());
        Thread.sleep(200);
        assertEquals(0, h.screen().getRGB(62, 102) & 0xffffff);
        // Any key, here '0', clears the prompt and leaves the pause menu in place, so the pixel
        // shows its 0x202040 colour.
        h.press('0');
        assertEquals(false, MidletHarness.get(canvas, "showPressKey"));
        assertEquals(6, mode());
        assertEquals(0x202040, h.screen().getRGB(62, 102) & 0xffffff);
    }
}
