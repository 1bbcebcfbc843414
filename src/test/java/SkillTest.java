/*
 * Checks the skills screen opened from the pause menu, the experience costs and limits of
 * upgradeSkill, binding a learned skill to a number key, and casting a bound skill in stage 1.
 * boot waits for state 1, and play goes on into stage 0. put sets a character's tile in state[0]
 * and state[1], rebuilds its pixel box in stats through tileBounds, resets its action and moves
 * the view with moveTo. Learning spends totalExp, and Player's static keyCodes array maps key
 * slots to skills, with -1 meaning unbound.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The skills screen, the skill rules and using a bound skill in play. */
public class SkillTest {
    private MidletHarness h;

    @After
    public void stop() throws Exception {
        if (h != null) h.stop();
    }

    private void boot() throws Exception {
        h = new MidletHarness();
        // The game reaches state 1 only after it has loaded.
        MidletHarness.waitFor("prompt", 15000, () -> h.state() == 1);
    }

    private void play() throws Exception {
        boot();
        h.toStage();
    }

    private void put(Object c, int x, int y) throws Exception {
        st(c)[0] = (byte) x;
        st(c)[1] = (byte) y;
        // tileBounds writes the character's pixel box into its stats array from tile (x, y),
        // keeping both positions in step.
        MidletHarness.call(h.board(), "tileBounds", x, y, stats(c));
        MidletHarness.call(c, "setAction", 1, 0);
        MidletHarness.call(h.board(), "moveTo", x, y, true);
    }

    private static byte[] st(Object c) throws Exception {
        return (byte[]) MidletHarness.get(c, "state");
    }

    private static short[] stats(Object c) throws Exception {
        return (short[]) MidletHarness.get(c, "stats");
    }

    private int p(String f) throws Exception {
        return ((Number) MidletHarness.get(h.hero(), f)).intValue();
    }

    private byte[] skills() throws Exception {
        return (byte[]) MidletHarness.get(h.hero(), "skillCounts");
    }

    private byte[] keys() throws Exception {
        return (byte[]) h.stat("Player", "keyCodes");
    }

    private Object cost() throws Exception {
        return MidletHarness.call(h.hero(), "nextLevelCost");
    }

    private Object learn(int skill) throws Exception {
        return MidletHarness.call(h.hero(), "upgradeSkill", (short) skill);
    }

    @Test
    public void pauseMenuSkillsScreenLearnsAndBindsASkill() throws Exception {
        play();
        // 1000 experience covers the first upgrade, which costs 50.
        MidletHarness.set(h.hero(), "totalExp", 1000);
        h.press(-7);
        assertEquals(6, MidletHarness.call(h.type("GameBoard"), "modeSlot", 0, 0, false));
        // Two down presses select the third pause item, the skills screen.
        h.press(-2);
        h.press(-2);
        h.keyDown(-5); // confirm "skills", released once the screen is up
        MidletHarness.waitFor("skills screen", 8000, () -> h.state() == 14);
        // The key stays down briefly on the skills screen, and the later check on skill 0 shows
        // that this held press learned nothing.
        Thread.sleep(100);
        h.keyUp(-5);
        int exp = p("totalExp"), first = skills()[0];
        // Slot 0 of the static screens array holds the Scene now shown.
        Object scene = ((Object[]) h.stat("GameCanvas", "screens"))[0];
        assertEquals("Scene", scene.getClass().getName());
        for (int i = 0; i < 7; i++) h.press(-2);
        assertEquals(7, MidletHarness.get(scene, "selected"));
        // The cost is read before learning because it rises with each skill learned.
        Object cost = cost();
        h.press(-5);
        assertEquals(1, skills()[7]);
        assertEquals(exp - (Integer) cost, p("totalExp"));
        // Key 49 is '1'; it binds the selected skill to slot 0 of keyCodes.
        h.press(49);
        assertEquals(7, keys()[0]);
        h.press(-7);
        assertEquals(5, h.state());
        assertEquals("the press that opened the screen learned skill 0", 0, first);
        assertEquals(1000, exp);
    }

    @Test
    public void learningAndBindingRules() throws Exception {
        boot();
        h.park();
        MidletHarness.call(h.board(), "startSequence");
        MidletHarness.set(h.hero(), "totalExp", 49);
        // Cost 50 against 49 experience: learning fails and experience and spent points stay
        // unchanged.
        assertEquals(50, cost());
        assertEquals("too little experience", false, learn(7));
        assertEquals(0, skills()[7]);
        assertEquals(49, p("totalExp"));
        assertEquals(0, p("skillPointsSpent"));
        MidletHarness.set(h.hero(), "totalExp", 1000);
        // The costs run 50, 200, 450: 1000 - 50 = 950, then 950 - 200 = 750, while skill 7 refuses
        // a second level.
        assertEquals(true, learn(7));
        assertEquals(200, cost());
        assertEquals("skill 7 is at its maximum of 1", false, learn(7));
        assertEquals(950, p("totalExp"));
        assertEquals(true, learn(0));
        assertEquals(450, cost());
        assertEquals(750, p("totalExp"));
        // A Scene made on its own is enough to call handleInput and check the binding rules.
        Object scene = h.type("Scene").newInstance();
        // Neither choice may take slot 1 of keyCodes.
        for (int s : new int[] {8, 0}) { // unlearned attack skill, learned passive skill
            MidletHarness.set(scene, "selected", s);
            MidletHarness.call(scene, "handleInput", 8); // key '3'
            assertEquals(-1, keys()[1]);
        }
    }

    @Test
    public void boundSkillAttacksInFrontAndCostsMp() throws Exception {
        play();
        h.park();
        h.setStat("GameBoard", "stageNo", 1);
        MidletHarness.call(h.board(), "resetScene");
        MidletHarness.waitFor("stage 1", 10000, () -> h.state() == 5);
        h.park();
        Object hero = h.hero(), m = null;
        // state[12] holds the monster type; the last type 1 monster in the list is taken.
        for (Object c : (java.util.Vector<?>) MidletHarness.get(h.board(), "monsters"))
            if (st(c)[12] == 1) m = c;
        skills()[7] = 1;
        keys()[0] = 7;
        // The monster stands three tiles to the right of the hero in the same row, and the skill
        // is expected to reach it.
        put(hero, 6, 10);
        put(m, 9, 10);
        // m is reassigned in the loop and so cannot be captured by a lambda, hence the final copy
        // target.
        Object target = m;
        short hp = stats(m)[3];
        h.resume();
        h.press(49);
        // Action 3 in state[10] is the attack; activeSkill 0 and the MP in stats[5] after the cast
        // are checked.
        MidletHarness.waitFor("skill attack", 2000, () -> st(hero)[10] == 3);
        assertEquals(0, ((Number) h.stat("Player", "activeSkill")).intValue());
        assertEquals(35, stats(hero)[5]);
        MidletHarness.waitFor("monster hit", 3000, () -> stats(target)[3] < hp);
    }

    @Test
    public void skillKeysWithoutMpOrBindingDoNothing() throws Exception {
        play();
        h.park();
        skills()[7] = 1;
        keys()[0] = 7;
        // 14 MP is too little for the cast, so key '1' does nothing and the MP stays 14.
        stats(h.hero())[5] = 14;
        h.resume();
        for (int key : new int[] {49, 51}) { // '1' bound without MP, '3' unbound
            h.press(key);
            assertNotEquals(3, st(h.hero())[10]);
            assertEquals(14, stats(h.hero())[5]);
        }
        assertEquals(-1, keys()[1]);
        // No potions were used by either key.
        assertEquals(0, p("potions"));
    }
}
