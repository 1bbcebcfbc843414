/*
 * Each test starts its own emulated game through MidletHarness, drives it with key presses, and
 * checks the state number and static fields it reads by reflection. Most tests first reach the
 * main menu (state 4) with toMenu, then use choose to move the cursor down to an entry and confirm
 * until the expected state appears. The @After method stops the game thread that each harness
 * starts.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The game opens and its menu works: start screens and each main menu entry. */
public class MenuTest {
    private MidletHarness h;

    @After
    public void stopGameThread() throws Exception {
        // h stays null if a test threw before its harness was built.
        if (h != null) h.stop();
    }

    /** Polls the state every few ms until it is `until`; returns the distinct states seen, in order. */
    private static List<Integer> statesUntil(MidletHarness h, int until, long ms) throws Exception {
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        // Because s starts at -99, the state is read at least once before the loop checks for
        // `until`; after that the state is polled every 2 ms.
        for (int s = -99; s != until; Thread.sleep(2)) {
            s = h.state();
            // A state is recorded only when it differs from the previous reading, so a state that
            // lasts many polls is listed once, for example [0, 1].
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            if (System.currentTimeMillis() > end) throw new AssertionError("states " + seen + ", wanted " + until);
        }
        return seen;
    }

    private int sel() throws Exception {
        return (Integer) h.stat("GameCanvas", "selectedIndex");
    }

    private boolean music() throws Exception {
        return (Boolean) h.stat("GameCanvas", "musicOn");
    }

    @Test
    public void startWalksCoverSoundLoadingCreditsTitleMenu() throws Exception {
        h = new MidletHarness();
        assertEquals(0, h.state());
        // Startup must pass through state 0 and then reach the sound prompt (1), with no other
        // state in between.
        List<Integer> seen = statesUntil(h, 1, 15000);
        assertEquals("[0, 1]", seen.toString());
        assertFalse(music());
        // The left soft key is held down, not tapped, until state 21 appears; answering the prompt
        // this way turns music on.
        h.keyDown(-6);
        seen = statesUntil(h, 21, 10000);
        h.keyUp(-6);
        assertTrue(music());
        assertTrue(seen.toString(), seen.contains(15));
        // If scrollPos has fallen after 300 ms while the state is still 21, the credits are
        // scrolling.
        int y = (Integer) h.stat("GameCanvas", "scrollPos");
        Thread.sleep(300);
        assertEquals(21, h.state());
        assertTrue((Integer) h.stat("GameCanvas", "scrollPos") < y);
        // The right soft key leaves the credits for state 3, and confirm then opens the menu with
        // its cursor on entry 0.
        h.pressUntil(-7, 3, 3000);
        h.pressUntil(-5, 4, 3000);
        assertEquals(0, sel());
    }

    @Test
    public void newGameWithoutSaveOpensTheOpeningStory() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        assertFalse(music());
        // The harness starts the emulator with in-memory record stores, so no save exists when a
        // test begins.
        assertFalse((Boolean) MidletHarness.call(h.type("GameBoard"), "hasSave"));
        h.choose(0, 13);
        assertTrue((Boolean) h.stat("GameCanvas", "playing"));
        assertEquals(0, h.stat("GameBoard", "panelState"));
    }

    @Test
    public void continueWithoutSaveShowsNoSavePrompt() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        // Continue with no save opens state 17, and confirming returns to the menu with the cursor
        // still on entry 1.
        h.choose(1, 17);
        h.pressUntil(-5, 4, 3000);
        assertEquals(1, sel());
    }

    @Test
    public void helpOpensAndRightSoftGoesBack() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(2, 7);
        h.pressUntil(-7, 4, 3000);
    }

    @Test
    public void musicOnWithLeftOffWithSix() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(3, 8);
        h.press(-3);
        h.pressUntil(-5, 4, 3000);
        assertTrue(music());
        h.choose(3, 8);
        h.press('6');
        h.pressUntil(-5, 4, 3000);
        assertFalse(music());
    }

    @Test
    public void musicPlaysOnlyWhenOnAndPauseKeepsTheTrack() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        Class<?> sound = h.type("SoundPlayer");
        // Music is off after toMenu, so play stores the track number but leaves player null.
        MidletHarness.call(sound, "play", 1, -1);
        assertEquals(1, h.stat("SoundPlayer", "currentTrack"));
        assertNull(h.stat("SoundPlayer", "player"));
        h.setStat("GameCanvas", "musicOn", true);
        MidletHarness.call(sound, "play", 2, -1);
        assertNotNull(h.stat("SoundPlayer", "player"));
        MidletHarness.call(sound, "pause");
        assertEquals(2, h.stat("SoundPlayer", "currentTrack"));
        MidletHarness.call(sound, "stop");
        assertEquals(-1, h.stat("SoundPlayer", "currentTrack"));
        assertNull(h.stat("SoundPlayer", "player"));
    }

    @Test
    public void aboutScrollsAndRightSoftGoesBack() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(4, 9);
        // settingsY gets smaller while the about screen scrolls, and leaving the screen resets it
        // to 280.
        int y = (Integer) h.stat("GameCanvas", "settingsY");
        Thread.sleep(300);
        assertTrue((Integer) h.stat("GameCanvas", "settingsY") < y);
        h.pressUntil(-7, 4, 3000);
        assertEquals(280, h.stat("GameCanvas", "settingsY"));
    }

    @Test
    public void exitNoReturnsYesEndsTheMidlet() throws Exception {
        h = new MidletHarness();
        h.toMenu();
        h.choose(5, 10);
        h.press(-4);
        h.pressUntil(-5, 4, 3000);
        assertNotNull(h.stat("HurrayMIDlet", "instance"));
        h.choose(5, 10);
        // '4' followed by confirm ends the MIDlet, which the test sees when the instance field
        // becomes null.
        h.press('4');
        h.press(-5);
        MidletHarness.waitFor("MIDlet ended", 3000, () -> h.stat("HurrayMIDlet", "instance") == null);
    }
}
