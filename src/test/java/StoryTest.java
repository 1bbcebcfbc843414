/*
 * Checks the scripted parts of the stages: talking to and touching a sign, the stage-result screen
 * and its counts, the two bosses with their gate, minions and ending scroll, and how tryStep picks
 * script entries. play boots to stage 0, and enter switches stage by setting stageNo and calling
 * resetScene with the game parked. put places a character on a tile, sets its direction and
 * action, and moves the view for the hero. Dialogue is read back from GameBoard's statics:
 * hintLines is the page shown, hudVisible whether the panel is up, and weaponIndex and side the
 * speaker and side of the line.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** Talking, stage exits with their result screen, the two bosses and the ending. */
public class StoryTest {
    private MidletHarness h;

    @After
    public void stop() throws Exception {
        if (h != null) h.stop();
    }

    /** Boots to the stage in play; stage > 0 is then entered through resetScene. */
    private void play(int stage) throws Exception {
        h = new MidletHarness();
        h.toStage();
        // Stage 0 is already running after toStage, so only later stages go through enter.
        if (stage > 0) enter(stage);
    }

    private void enter(int stage) throws Exception {
        h.park();
        h.setStat("GameBoard", "stageNo", stage);
        MidletHarness.call(h.board(), "resetScene");
        MidletHarness.waitFor("stage " + stage, 10000, () -> h.state() == 5);
    }

    private void put(Object c, int x, int y, int dir, int action) throws Exception {
        byte[] s = st(c);
        s[0] = (byte) x;
        s[1] = (byte) y;
        MidletHarness.call(h.board(), "tileBounds", x, y, stats(c));
        MidletHarness.call(c, "setAction", dir, action);
        // Only the hero moves the view.
        if (c == h.hero()) MidletHarness.call(h.board(), "moveTo", x, y, true);
    }

    private static byte[] st(Object c) throws Exception {
        return (byte[]) MidletHarness.get(c, "state");
    }

    private static short[] stats(Object c) throws Exception {
        return (short[]) MidletHarness.get(c, "stats");
    }

    private Object gb(String f) throws Exception {
        return h.stat("GameBoard", f);
    }

    private Object monster(int type) throws Exception {
        for (Object m : (java.util.Vector<?>) MidletHarness.get(h.board(), "monsters"))
            if (st(m)[12] == type) return m;
        throw new AssertionError("no monster of type " + type);
    }

    /** One fire press that hurts the boss; returns once its hurt animation is over. */
    private void hit(Object boss, Object p) throws Exception {
        short before = stats(boss)[3];
        // The boss must be in action 1 and the hero not mid-attack, so each fire press starts a
        // fresh swing.
        MidletHarness.waitFor("ready", 3000, () -> st(boss)[10] == 1 && st(p)[10] != 3);
        h.press(-5);
        MidletHarness.waitFor("boss hit", 3000, () -> stats(boss)[3] < before);
        // Action 5 is the hurt animation; waiting for it to end keeps the next hit from landing on
        // a boss still hurt.
        MidletHarness.waitFor("hurt ends", 3000, () -> st(boss)[10] != 5);
    }

    private String[] texts(int block) throws Exception {
        // messageTexts holds one block of lines per script.
        return ((String[][]) MidletHarness.get(h.board(), "messageTexts"))[block];
    }

    private String panel() throws Exception {
        return String.join("", (String[]) gb("hintLines"));
    }

    private void walkRightUntil(int state) throws Exception {
        h.keyDown(-4);
        MidletHarness.waitFor("state " + state, 5000, () -> h.state() == state);
        h.keyUp(-4);
    }

    @Test
    public void talkingToTheSignOpensPagesAndClosesTheDialogue() throws Exception {
        play(0);
        h.park();
        // The hero stands on (7,8) facing direction 1, and fire talks instead of attacking.
        put(h.hero(), 7, 8, 1, 0);
        h.resume();
        h.press(-5);
        MidletHarness.waitFor("talk panel", 2000, () -> (Boolean) gb("hudVisible"));
        String[] t = texts(1);
        assertEquals(t[0] + t[1], panel());
        assertEquals(2, gb("weaponIndex"));
        assertEquals(1, gb("side"));
        assertNotEquals("the talking press is no attack", 3, st(h.hero())[10]);
        Thread.sleep(200);
        int dark = 0, light = 0; // the speaker's name, dark on the light panel left of the text
        // The rectangle from (25,252) to (64,267) must hold both the light panel colour and
        // near-black text pixels.
        for (int x = 25; x < 65; x++)
            for (int y = 252; y < 268; y++) {
                int c = h.screen().getRGB(x, y) & 0xFFFFFF;
                light += c == 0xE0E0E0 ? 1 : 0;
                dark += (c & 0xC0C0C0) == 0 ? 1 : 0;
            }
        assertTrue("speaker name drawn on the panel", dark > 0 && light > 0);
        // A three-line page makes the next press turn to a second page, hintIndex 2, instead of
        // closing.
        h.setStat("GameBoard", "hintLines", new String[] {t[0], t[1], t[2]}); // a second page
        h.press(-5);
        assertEquals(2, gb("hintIndex"));
        assertTrue((Boolean) gb("hudVisible"));
        h.press(-5);
        assertFalse((Boolean) gb("hudVisible"));
        assertNotEquals(3, st(h.hero())[10]);
        // touching: walking against the sign shows its touch line and stops in front of it
        h.park();
        put(h.hero(), 5, 8, 1, 0);
        h.resume();
        h.keyDown(-4);
        MidletHarness.waitFor("touch panel", 3000, () -> (Boolean) gb("hudVisible"));
        h.keyUp(-4);
        assertEquals(t[2], panel());
        assertEquals(1, gb("weaponIndex"));
        assertEquals(7, st(h.hero())[0]);
    }

    @Test
    public void exitShowsTheStageResultAndConfirmEntersTheNextStage() throws Exception {
        play(0);
        Object p = h.hero();
        MidletHarness.set(p, "totalExp", 100);
        MidletHarness.set(p, "money", 5);
        // Re-entering stage 0 takes 100 experience and 5 money as the baseline, so 140 and 12
        // later count as 40 and 7.
        enter(0); // the result counts from here
        h.park();
        MidletHarness.set(h.type("Character"), "killCount", 3);
        MidletHarness.set(p, "totalExp", 140);
        MidletHarness.set(p, "money", 12);
        put(p, 16, 10, 1, 0);
        h.resume();
        walkRightUntil(20);
        List<String> shown = new ArrayList<>();
        // A Graphics that records every drawn string lets drawResult be checked by its text alone.
        MidletHarness.call(h.board(), "drawResult", new Graphics() {
            public void setColor(int c) {
            }

            public void drawString(String s, int x, int y, int a) {
                shown.add(s);
            }
        });
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("击杀：3", "经验：40", "金钱：7")));
        h.press(-5);
        MidletHarness.waitFor("stage 1", 10000, () -> h.state() == 5);
        assertEquals(1, gb("stageNo"));
        // Stage 1 starts the hero on (2,10).
        assertEquals(2, st(h.hero())[0]);
        assertEquals(10, st(h.hero())[1]);
    }

    @Test
    public void boss14TakesDamageOnlyWithItsGateOpenClosesItAfter400AndItsDeathOpensTheWayToStage3()
            throws Exception {
        play(2);
        h.park();
        Object boss = monster(14), p = h.hero();
        put(boss, 9, 13, 0, 1); // action 1 four rows below home: it waits there
        put(p, 8, 13, 1, 0);
        stats(p)[3] = stats(p)[2] = 10000;
        stats(p)[7] = 0; // no criticals: 120 a hit with weapon 2, so 400 takes four
        MidletHarness.set(p, "weaponTier", (byte) 2);
        h.resume();
        h.press(-5);
        // With the gate closed the swing leaves the boss at full HP and bossDamage at 0.
        MidletHarness.waitFor("swing", 3000, () -> st(p)[10] != 3);
        short full = stats(boss)[2];
        assertEquals("gate closed", full, stats(boss)[3]);
        assertEquals(0, h.stat("Character", "bossDamage"));
        // the 5 s limit is pushed away, so only the damage can close this opening
        MidletHarness.set(boss, "gateOpen", true);
        MidletHarness.set(boss, "gateTime", System.currentTimeMillis() + 60000);
        // bossDamage always matches the HP lost since full, and the loop runs until it reaches
        // 400.
        while ((Integer) h.stat("Character", "bossDamage") < 400) {
            hit(boss, p);
            assertEquals(full - stats(boss)[3], h.stat("Character", "bossDamage"));
        }
        MidletHarness.waitFor("gate closes at 400", 5000, () -> !(Boolean) MidletHarness.get(boss, "gateOpen"));
        assertTrue("survives the opening", stats(boss)[3] > 0);
        // Once the gate closes the boss is back on its home row state[16] and bossDamage starts
        // again from 0.
        assertEquals(st(boss)[16], st(boss)[1]);
        assertEquals(0, h.stat("Character", "bossDamage"));
        h.park();
        put(boss, 9, 9, 0, 1); // the next descent from home
        h.resume();
        MidletHarness.waitFor("gate opens again", 5000, () -> (Boolean) MidletHarness.get(boss, "gateOpen"));
        MidletHarness.set(boss, "gateTime", System.currentTimeMillis() + 60000);
        while (stats(boss)[3] > 0) hit(boss, p);
        MidletHarness.waitFor("kill script", 5000, () -> (Boolean) gb("hudVisible"));
        assertEquals(texts(1)[0], panel());
        assertEquals(8, gb("weaponIndex"));
        h.press(-5);
        assertFalse((Boolean) gb("hudVisible"));
        h.park();
        // From (17,18) walking right reaches stage 2's exit and its result screen.
        put(p, 17, 18, 1, 0);
        h.resume();
        walkRightUntil(20);
        h.press(-5);
        MidletHarness.waitFor("stage 3", 10000, () -> h.state() == 5);
        assertEquals(3, gb("stageNo"));
    }

    @Test
    public void boss14SlidingMinionsLeaveThroughTheViewsLeftEdge() throws Exception {
        play(2);
        h.park();
        Object boss = monster(14);
        // The boss is taken out of play and one of its minions put in alone on (1,12) with action
        // 3.
        Vector<Object> monsters = (Vector<Object>) MidletHarness.get(h.board(), "monsters");
        monsters.remove(boss);
        Object minion = ((Object[]) MidletHarness.get(boss, "minions"))[0];
        put(minion, 1, 12, 0, 3);
        monsters.add(minion);
        h.setStat("Character", "phase", 1); // an odd phase: the minions slide left
        h.setStat("Character", "spawned", true);
        h.resume();
        MidletHarness.waitFor("minion gone", 3000, () -> !monsters.contains(minion));
        // spawned is cleared once the minion has left the list.
        assertFalse((Boolean) h.stat("Character", "spawned"));
    }

    @Test
    public void killingBoss15EndsTheGameThroughTheScrollBackToTheMenu() throws Exception {
        play(3);
        h.park();
        Object boss = monster(15), p = h.hero();
        put(boss, 9, 12, 0, 10);
        st(boss)[7] = 0; // action 10 with a still animation: hittable, it stays put
        stats(boss)[3] = 1;
        put(p, 8, 12, 1, 0);
        stats(p)[3] = stats(p)[2] = 10000;
        h.resume();
        h.press(-5);
        // State 9 is the ending, with resetPending set until the game returns to the menu.
        MidletHarness.waitFor("the win", 5000, () -> h.state() == 9 && (Boolean) gb("resetPending"));
        h.press(-7);
        Thread.sleep(100);
        assertEquals("right soft cannot leave the ending", 9, h.state());
        // With the scroll offset set to -455, the ending reaches main menu state 4 within the
        // wait, clearing resetPending.
        h.setStat("GameCanvas", "settingsY", -455);
        MidletHarness.waitFor("main menu", 15000, () -> h.state() == 4);
        assertFalse((Boolean) gb("resetPending"));
    }

    private static int say(int text, int speaker, int kind, int side) {
        // Packs one script entry, with the text in the low 16 bits, the speaker from bit 16, the
        // kind from bit 24 and the side from bit 28; say(1, 4, 0, 1) is 1 | 4 << 16 | 1 << 28.
        return text | speaker << 16 | kind << 24 | side << 28;
    }

    @Test
    public void tryStepShowsOnlyExistingLinesOfTheAskedKind() throws Exception {
        h = new MidletHarness();
        MidletHarness.waitFor("board", 15000, () -> h.board() != null && h.state() >= 1);
        h.park();
        // A Character built on the board at (0,0) serves as the speaker, with state[8] set to 5.
        Object who = h.type("Character").getConstructors()[0].newInstance(h.board(), 0, 0);
        st(who)[8] = 5;
        int[] script = {say(0, 3, 1, 0), say(9, 6, 0, 0), say(1, 4, 0, 1), say(2, 2, 0, 0)};
        String[] t = {"甲", "乙", "丙"};
        assertEquals(true, MidletHarness.call(h.board(), "tryStep", script, 0, 0, 0, t, who));
        assertArrayEquals(new String[] {"乙", "丙"}, (String[]) gb("hintLines"));
        assertEquals(4, gb("weaponIndex"));
        assertEquals(1, gb("side"));
        assertTrue((Boolean) gb("hudVisible"));
        assertEquals(1, MidletHarness.call(h.type("GameBoard"), "scriptCount", -1, 5, 0, false));
        h.setStat("GameBoard", "hudVisible", false);
        // A second call, starting from entry 2, returns false and leaves the panel hidden.
        assertEquals(false, MidletHarness.call(h.board(), "tryStep", script, 2, 0, 0, t, who));
        assertFalse((Boolean) gb("hudVisible"));
    }
}
