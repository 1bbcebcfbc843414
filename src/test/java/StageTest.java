/*
 * Plays stage 0 and stage 1 through the harness and calls game methods directly to check walking,
 * blocking, routing, damage, levelling, pick-ups, death with retry, and achievements. A
 * character's position is held twice, as a pixel centre in stats[0] and stats[1] and as a tile in
 * state[0] and state[1]; put keeps both in step and moves the view for the hero. nextHit reads the
 * damage of the next floating number from a character's hitTimes and hitDamage arrays, so damage
 * checks do not depend on exact timing. The harness is kept in a static field so the @After hook
 * can stop it whichever helper created it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Play a stage: walk, fight, level up, pick up drops, die and retry. */
public class StageTest {
    /**
     * Pixels per tile: tile 17 spans pixels 272 to 287, and its centre is 280.
     */
    private static final int T = 16;

    private static short[] st(Object c) throws Exception { return (short[]) MidletHarness.get(c, "stats"); }

    private static byte[] sa(Object c) throws Exception { return (byte[]) MidletHarness.get(c, "state"); }

    private static int num(Object o) { return ((Number) o).intValue(); }

    private static int field(Object o, String f) throws Exception { return num(MidletHarness.get(o, f)); }

    /** Puts a character at a pixel position (the hero also moves the view). */
    private static void put(MidletHarness h, Object c, int px, int py) throws Exception {
        short[] s = st(c);
        s[0] = (short) px;
        s[1] = (short) py;
        // Integer division maps a pixel to its tile, so 280 / 16 gives tile 17.
        sa(c)[0] = (byte) (px / T);
        sa(c)[1] = (byte) (py / T);
        // Only the hero moves the view, so placeAt is skipped for monsters.
        if (c == h.hero()) MidletHarness.call(h.board(), "placeAt", px, py, true);
    }

    private static void putTile(MidletHarness h, Object c, int tx, int ty) throws Exception {
        // Aims at the tile centre: tile (17,10) becomes pixel (280,168).
        put(h, c, tx * T + T / 2, ty * T + T / 2);
    }

    private static Object monster(MidletHarness h, int type) throws Exception {
        // state[12] holds the monster type, and the first match in the list is returned.
        for (Object m : (Vector<?>) MidletHarness.get(h.board(), "monsters"))
            if (sa(m)[12] == type) return m;
        throw new AssertionError("no monster of type " + type);
    }

    private static MidletHarness running;

    @After
    public void stopGameThread() throws Exception {
        if (running != null) running.stop();
    }

    /** New game in stage 0 (state 5). */
    private static MidletHarness play() throws Exception {
        // The harness is also stored in running so the @After hook can stop it.
        MidletHarness h = running = new MidletHarness();
        h.toStage();
        return h;
    }

    /** Stage 1 in play: the hero is put on stage 0's exit tile, confirm on the result screen. */
    private static MidletHarness stage1() throws Exception {
        MidletHarness h = play();
        // Tile (17,10) is stage 0's exit, the tile the walking test ends on.
        putTile(h, h.hero(), 17, 10);
        MidletHarness.waitFor("result screen", 3000, () -> h.state() == 20);
        // Fire is pressed until play state 5 returns, within 10 s.
        h.pressUntil(-5, 5, 10000);
        assertEquals(1, num(h.stat("GameBoard", "stageNo")));
        return h;
    }

    /** Repeats act until a new floating damage number shows on c; returns its damage. */
    private static int nextHit(Object c, MidletHarness.Check act) throws Exception {
        // t is the live array and before a snapshot, so a non-zero slot whose time changed marks a
        // new hit.
        long[] t = (long[]) MidletHarness.get(c, "hitTimes");
        long[] before = t.clone();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            act.ok();
            // Each act is followed by up to 60 polls 20 ms apart, about 1.2 s, before acting
            // again; after 10 s the helper gives up.
            for (int n = 0; n < 60; n++, Thread.sleep(20))
                for (int i = 0; i < t.length; i++)
                    if (t[i] != 0 && t[i] != before[i]) {
                        Thread.sleep(40);
                        return ((int[]) MidletHarness.get(c, "hitDamage"))[i];
                    }
        }
        throw new AssertionError("no hit on " + c);
    }

    /** Puts the hero one tile left of the monster, unless it is attacking or hurt. */
    private static boolean besides(MidletHarness h, Object m) throws Exception {
        Object hero = h.hero();
        // While the hero attacks (action 3) or is hurt (action 5) it is left where it is.
        // Returning true lets this serve as a Check.
        if (sa(hero)[10] != 3 && sa(hero)[10] != 5) put(h, hero, st(m)[0] - T, st(m)[1]);
        return true;
    }

    @Test
    public void walkToTheExitThenKillAMonsterInStage1() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        Object board = h.board();
        short[] view = (short[]) MidletHarness.get(board, "viewState");
        // Stage 0 starts the hero on tile column 3 with view offset view[6] at 0.
        assertEquals(3, sa(hero)[0]);
        assertEquals(0, view[6]);
        h.keyDown(-4);
        MidletHarness.waitFor("a step right", 3000, () -> sa(hero)[0] > 3);
        MidletHarness.waitFor("result screen at the exit", 8000, () -> h.state() == 20);
        h.keyUp(-4);
        assertEquals(17, sa(hero)[0]);
        assertEquals(10, sa(hero)[1]);
        // Walking right from tile 3 to 17 scrolls the view, so its offset becomes negative.
        assertTrue("view follows the hero: " + view[6], view[6] < 0);

        h.pressUntil(-5, 5, 10000);
        assertEquals(1, num(h.stat("GameBoard", "stageNo")));
        // Stage 1 starts the hero on tile column 2.
        assertEquals(2, sa(hero)[0]);
        assertEquals(0, num(h.stat("Character", "killCount")));

        st(hero)[2] = st(hero)[3] = 2000; // survive the counterattacks
        Object m = monster(h, 3);
        h.park(); // only this monster is left, so no other one can die to the same swings
        ((Vector<?>) MidletHarness.get(board, "monsters")).removeIf(o -> o != m);
        MidletHarness.set(board, "dirtyFlags", 2);
        h.resume();
        int exp = field(hero, "totalExp"), money = field(hero, "money");
        // Tile column one left of the monster, in the same row.
        putTile(h, hero, sa(m)[0] - 1, sa(m)[1]);
        h.press(-4); // turn right, towards the monster
        long end = System.currentTimeMillis() + 15000;
        while (num(h.stat("Character", "killCount")) == 0 && System.currentTimeMillis() < end) {
            // Action 6 is death, so the hero is not moved any more once the monster is dying.
            if (sa(m)[10] != 6) besides(h, m);
            h.press(-5);
        }
        assertEquals(1, num(h.stat("Character", "killCount")));
        // the first kill also posts an achievement, which pushes the reward text to prevMessage
        String msg = (String) h.stat("GameBoard", "message");
        if (!msg.startsWith("得到")) msg = (String) h.stat("GameBoard", "prevMessage");
        assertTrue(msg, msg.startsWith("得到") && msg.contains("经验"));
        assertTrue(field(hero, "totalExp") > exp);
        assertTrue(field(hero, "money") > money);
    }

    @Test
    public void fireDuringASwingContinuesTheComboWhenItEnds() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        h.press(-5);
        MidletHarness.waitFor("a swing", 2000, () -> sa(hero)[10] == 3 && sa(hero)[6] >= 3);
        int anim = sa(hero)[7]; // combo step 0: animation 12, plus facing
        h.press(-5);
        // A second fire press during the swing queues the next combo step, whose animation is 2
        // above the first.
        MidletHarness.waitFor("combo step 1", 3000, () -> sa(hero)[7] == anim + 2);
        MidletHarness.waitFor("the hero stands", 3000, () -> sa(hero)[10] == 1);
    }

    @Test
    public void wallsMapEdgesAndLivingMonstersBlock() throws Exception {
        MidletHarness h = stage1();
        Object hero = h.hero();
        Object board = h.board();
        // Walking left from tile 2 stops on tile 1, since tile 0 is the border wall.
        h.hold(-3, 1200); // walk left from (2,10) into the border wall
        assertEquals(1, sa(hero)[0]);
        // T + 8 = 24 is the centre of tile 1, so the hero's centre never enters the wall tile.
        assertTrue("stopped before the wall: " + st(hero)[0], st(hero)[0] >= T + 8);

        // findOccupant returns the mover itself for a wall tile or a box past the map edge, null
        // for free ground and the monster whose box overlaps.
        assertSame(hero, MidletHarness.call(board, "findOccupant", 5 * T + 8, 5 * T + 8, 8, 8, hero));
        assertSame(hero, MidletHarness.call(board, "findOccupant", -4, 10 * T, 8, 8, hero));
        assertSame(hero, MidletHarness.call(board, "findOccupant", 8, 20 * T - 4, 8, 8, hero));
        assertNull(MidletHarness.call(board, "findOccupant", 3 * T + 8, 12 * T + 8, 8, 8, hero));
        Object m = monster(h, 3);
        assertSame(m, MidletHarness.call(board, "findOccupant", st(m)[0] + 4, st(m)[1], 8, 8, hero));
    }

    private static Vector<?> route(MidletHarness h, Vector<byte[]> obstacles, int[][] grid) throws Exception {
        // The route runs from tile (0,0) to tile (4,0) over the given grid, avoiding the tiles
        // listed in obstacles.
        Object finder = h.type("PathFinder").getConstructors()[0].newInstance(h.hero(), obstacles, 0, 0, 4, 0,
                h.stat("GameBoard", "moveDirs"), grid);
        return (Vector<?>) MidletHarness.get(finder, "route");
    }

    @Test
    public void monstersRouteAroundWallsAndOthers() throws Exception {
        MidletHarness h = play();
        int[][] grid = new int[5][5];
        // 1 << 12 marks a wall; grid is indexed [y][x], so column 2 is blocked in rows 0 to 3.
        for (int y = 0; y < 4; y++) grid[y][2] = 1 << 12; // a wall in column 2, open in the bottom row
        Vector<?> way = route(h, new Vector<>(), grid);
        // The start tile is not in the route: 4 down to (0,4), 4 right to (4,4) and 4 up to (4,0)
        // make 12 steps.
        assertEquals(12, way.size()); // down 4, right 4, up 4
        int x = 0, y = 0;
        for (Object o : way) {
            byte[] step = (byte[]) o;
            // Each step moves one tile across or down, never diagonally, and lands on open ground.
            assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
            x = step[0];
            y = step[1];
            assertEquals(0, grid[y][x]);
        }
        assertEquals(4, x);
        assertEquals(0, y);
        // a character standing in the gap: the route ends on the reachable tile nearest the target
        Vector<byte[]> others = new Vector<>();
        // With (2,4) taken the goal is cut off, and (1,0) is the reachable tile closest to (4,0),
        // three tiles away.
        others.add(new byte[] {2, 4});
        way = route(h, others, grid);
        byte[] last = (byte[]) way.lastElement();
        assertEquals(1, last[0]);
        assertEquals(0, last[1]);
    }

    @Test
    public void damageWeaponDoublingHalvingAndCriticals() throws Exception {
        MidletHarness h = stage1();
        Object hero = h.hero();
        Object board = h.board();
        Object m = monster(h, 3);
        // Damage against the same monster with weapon tier 0, then tier 2; unlockFlags bit 5 then
        // doubles the tier 2 figure.
        int d0 = num(MidletHarness.call(hero, "computeDamage", m));
        MidletHarness.set(hero, "weaponTier", 2);
        int d2 = num(MidletHarness.call(hero, "computeDamage", m));
        assertTrue(d0 + " < " + d2, d2 > d0);
        MidletHarness.set(board, "unlockFlags", 1 << 5);
        assertEquals(2 * d2, num(MidletHarness.call(hero, "computeDamage", m)));
        // Both are reset so the critical below is compared with d0.
        MidletHarness.set(board, "unlockFlags", 0);
        MidletHarness.set(hero, "weaponTier", 0);

        // a critical: hit chance made >= 100
        st(hero)[2] = st(hero)[3] = 2000;
        st(hero)[7] = 100;
        assertTrue(num(MidletHarness.call(hero, "computeHitChance", m)) >= 100);
        putTile(h, hero, sa(m)[0] - 1, sa(m)[1]);
        h.press(-4);
        // A critical hit with the base weapon is expected to land exactly 2 * d0.
        assertEquals(2 * d0, nextHit(m, () -> {
            besides(h, m);
            h.press(-5);
            return true;
        }));
        // hitCrit has four slots like hitTimes; one of them must flag the critical.
        boolean[] crit = (boolean[]) MidletHarness.get(m, "hitCrit");
        assertTrue(crit[0] || crit[1] || crit[2] || crit[3]);

        // the monster strikes back; unlockFlags bit 6 halves its hits
        int full = nextHit(hero, () -> besides(h, m));
        // the hero's defence stats[9], not its facing, lowers the hit: (10 - 2) becomes (10 - 9)
        st(hero)[9] = 9;
        assertEquals(full / 8, nextHit(hero, () -> besides(h, m)));
        st(hero)[9] = 2;
        // Defence is back at 2, so only bit 6 changes the hit, which becomes half of full.
        MidletHarness.set(board, "unlockFlags", 1 << 6);
        assertEquals(full / 2, nextHit(hero, () -> besides(h, m)));
    }

    @Test
    public void experienceLevelsUpScalesAndCaps() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        Object board = h.board();
        short[] s = st(hero);
        assertEquals(1, sa(hero)[5]);
        short hp = s[2];
        // HP is set to 1 so the later check shows that levelling up refills it to the new maximum.
        s[3] = 1;
        MidletHarness.call(hero, "addExperience", 1000); // 60+120+200+300 pass levels 1-4
        assertEquals(5, sa(hero)[5]);
        // The four levels cost 680, leaving 1000 - 680 = 320 inside level 5.
        assertEquals(1000 - 680, field(hero, "expInLevel"));
        assertTrue(s[2] > hp);
        assertEquals(s[2], s[3]);

        MidletHarness.set(board, "unlockFlags", 0);
        ((byte[]) MidletHarness.get(hero, "skillCounts"))[1] = 5;
        int e = field(hero, "totalExp");
        MidletHarness.call(hero, "addExperience", 100);
        assertEquals(e + 50, field(hero, "totalExp"));
        ((byte[]) MidletHarness.get(hero, "skillCounts"))[1] = 0;
        // Bit 4 makes 10 experience add 20, giving e + 50 + 20 = e + 70.
        MidletHarness.set(board, "unlockFlags", 1 << 4);
        MidletHarness.call(hero, "addExperience", 10);
        assertEquals(e + 70, field(hero, "totalExp"));

        MidletHarness.set(board, "unlockFlags", 0);
        // 7 x 15000 = 105000 experience stops at level 30 with 9300 inside that level.
        for (int i = 0; i < 7; i++) MidletHarness.call(hero, "addExperience", 15000);
        assertEquals(30, sa(hero)[5]);
        assertEquals(9300, field(hero, "expInLevel"));
    }

    @Test
    public void dropsOnTheHerosTileArePickedUp() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        byte x = sa(hero)[0], y = sa(hero)[1];
        MidletHarness.set(hero, "potions", 4);
        // stats[6] is set to 100 so the drop that raises it shows as exactly 105.
        st(hero)[6] = 100;
        Vector<byte[]> drops = new Vector<>();
        // Two tiles right of the hero, this drop must stay while the five on the hero's tile are
        // taken.
        byte[] far = {10, (byte) (x + 2), y};
        drops.add(new byte[] {2, x, y});
        drops.add(new byte[] {0, x, y});
        drops.add(new byte[] {10, x, y});
        drops.add(new byte[] {10, x, y});
        drops.add(far);
        drops.add(new byte[] {12, x, y});
        h.setStat("GameBoard", "drops", drops);
        // The wait ends once only one drop is left, and assertSame shows it is the far array
        // itself.
        MidletHarness.waitFor("pick-up", 3000, () -> drops.size() == 1);
        assertSame(far, drops.get(0));
        assertEquals(3, field(hero, "weaponTier"));
        assertEquals(5, field(hero, "potions"));
        assertEquals(105, st(hero)[6]);
        assertEquals("得到力量", h.stat("GameBoard", "message"));
        assertEquals("得到药水", h.stat("GameBoard", "prevMessage"));
    }

    /** Kills the hero as a monster would: no HP, action 6. */
    private static void die(MidletHarness h) throws Exception {
        Object hero = h.hero();
        st(hero)[3] = 0;
        // The hero keeps its facing from state[9] and switches to action 6 with no HP.
        MidletHarness.call(hero, "setAction", (int) sa(hero)[9], 6);
        MidletHarness.waitFor("game over", 5000, () -> h.state() == 16);
    }

    @Test
    public void deathRetriesFromTheCheckpointOnlyWithBit0() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        Object board = h.board();
        // Bit 0 of unlockFlags allows the retry.
        MidletHarness.set(board, "unlockFlags", 1);
        putTile(h, hero, 6, 13);
        die(h);
        // A dead hero is taken out of the drawn entities.
        assertFalse(((Vector<?>) MidletHarness.get(board, "entities")).contains(hero));
        h.press(-5);
        MidletHarness.waitFor("retry prompt", 3000, () -> h.state() == 18);
        // The left soft key accepts the retry, putting the hero back on its checkpoint state[15],
        // state[16] at full HP.
        h.press(-6);
        MidletHarness.waitFor("play again", 3000, () -> h.state() == 5);
        assertEquals(sa(hero)[15], sa(hero)[0]);
        assertEquals(sa(hero)[16], sa(hero)[1]);
        assertEquals(3, sa(hero)[0]);
        assertEquals(st(hero)[2], st(hero)[3]);
        MidletHarness.waitFor("hero drawn again", 3000,
                () -> ((Vector<?>) MidletHarness.get(board, "entities")).contains(hero));

        // Without bit 0, fire on the game-over screen goes straight to the main menu.
        MidletHarness.set(board, "unlockFlags", 0);
        die(h);
        h.press(-5);
        MidletHarness.waitFor("main menu", 8000, () -> h.state() == 4);
    }

    @Test
    public void achievementsUnlockRewardsAndPotions() throws Exception {
        MidletHarness h = play();
        Object hero = h.hero();
        Object board = h.board();
        MidletHarness.set(hero, "potions", 0);
        assertEquals(0, field(board, "unlockFlags"));
        // Events 0, 3, 6 and 9 each set one bit: 0, 4, 5 and 6.
        int[] ids = {0, 3, 6, 9};
        int[] bits = {0, 4, 5, 6};
        for (int i = 0; i < 4; i++) {
            MidletHarness.call(board, "triggerEvent", ids[i]);
            assertEquals(1 << bits[i], field(board, "unlockFlags") & 1 << bits[i]);
        }
        MidletHarness.call(board, "triggerEvent", 0);
        // A repeat of event 0 adds nothing: 1 | 16 | 32 | 64 = 113.
        assertEquals(1 | 16 | 32 | 64, field(board, "unlockFlags"));
        // (a method called more than 15 times by reflection breaks under MicroEmulator's loader)
        ((int[]) MidletHarness.get(board, "eventCounts"))[1] = 7;
        // With the count preset to 7, calls 8 and 9 give nothing and call 10 gives one potion,
        // still 1 at call 11.
        for (int i = 8; i <= 11; i++) {
            MidletHarness.call(board, "triggerEvent", 1);
            assertEquals("call " + i, i < 10 ? 0 : 1, field(hero, "potions"));
        }
        MidletHarness.call(board, "triggerEvent", 15);
        MidletHarness.call(board, "triggerEvent", 15);
        // Two calls of event 15 give one more potion, from 1 to 2.
        assertEquals(2, field(hero, "potions"));
        assertTrue(((String) h.stat("GameBoard", "message")).startsWith("成就"));
    }
}
