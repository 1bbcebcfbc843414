/*
 * Models one actor on the game board: the player (type 0), an ordinary monster, a trap, or one of
 * the two bosses (types 14 and 15). It runs that actor through a per-tick state machine keyed by
 * the action in state[10]. initialize places the actor on a tile and unpacks its config and
 * stage-data stats, and the board then calls tick for each update. tick advances the animation and
 * runs the branch for the current action, and combat is resolved by overlapping the frame-derived
 * hit boxes from fillHitBox with the body boxes from getBounds. setAction changes the action and
 * picks its animation through animationFor, and draw renders the frame, floating damage numbers
 * and a health bar. Boss fights keep their progress in static fields that every instance shares.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Character {

  /**
   * Numeric attributes. stats[0] and stats[1] are the board position, which draw and getBounds
   * shift by viewState[6] and viewState[7] into screen coordinates. stats[2] is full health and
   * stats[3] current health, which hits reduce but never take below 0. stats[6], stats[8] and
   * stats[9] feed monster damage, and stats[2] to stats[9] come from loadStats. The constructor
   * sizes the array to 10 entries by default.
   */
  public short[] stats;
  /**
   * Byte state: [0],[1] current tile; [2],[3] target tile; [6] frame; [7] animation index, -1
   * meaning nothing to draw; [8] script id; [9] direction 0 to 3; [10] action; [12] type; [13]
   * speed in pixels per step; [14] chase or stop distance in tiles; [15],[16] home tile; [17] step
   * budget; [18] ticks per frame; [19] pixels moved since the last heading change; [20] experience
   * reward. Defaults to 21 entries.
   */
  public byte[] state;
  /**
   * Packed bits: 0-3 ticks per frame, 4-9 type, 10-15 speed, 16-23 half width, 24-31 half height.
   * For 0x0A0B0C43 that gives delay 3, type 4, speed 3, half width 11 and half height 10.
   */
  public int config;
  /**
   * Animations indexed as [animation][frame] through state[7] and state[6]. setAction picks a base
   * from animationFor plus facing, so each left and right version sit side by side. A null value
   * marks a frameless object, which tick handles only as an interaction and which collidesWith
   * sizes from tileRules.
   */
  public int[][] frames;
  /**
   * Last result of updateVisible; a change also marks the board dirty.
   */
  public boolean visible;
  public GameBoard game;
  /**
   * Player combo position 0 to 3. It advances when a normal attack cycle ends, and setAction and
   * tick reset it whenever the player is not attacking.
   */
  public byte comboStep = 0;
  /**
   * Normal player hits counted since the last reset; tick clears it once 3000 ms have passed after
   * lastHitTime while the player is not attacking.
   */
  public int hitCount = 0;
  public long lastHitTime = 0L;
  /**
   * Script handed to tryStep for interactions with characters that have no script id in state[8].
   */
  public static int[] defaultScript = {
      424673700, 689963808, -1991245422
  };
  /**
   * Number of floating-number slots. Field initializers run before the constructor body, so the
   * per-slot arrays below get this length.
   */
  public int slotCount = 4;
  /**
   * Per-slot floating damage data, all five arrays indexed by the same slot. hitTimes holds the
   * hit time in ms, with 0 meaning the slot is free. hitAnim counts pixels risen so far, hitOffset
   * is a random jitter, hitCrit selects the critical font and hitDamage is the number shown. draw
   * frees a slot two seconds after its hit.
   */
  public long hitTimes[];
  public int hitAnim[];
  public int hitOffset[];
  public boolean hitCrit[];
  public int hitDamage[];
  /**
   * 0 faces toward larger x and 1 toward smaller x; it is added to a base animation index to pick
   * the matching version.
   */
  public byte facing;
  /**
   * Item ids dropped by monster types 1 to 7, one row per type at index type minus 1; filled in
   * the static block.
   */
  public static byte[][] dropTable;
  /**
   * Set when a mover may choose a new heading. It is cleared once a heading is taken and set again
   * after state[19] reaches GameBoard.waitTimes[0] pixels.
   */
  public boolean ready;
  /**
   * Queue of byte[2] tiles from PathFinder, consumed from the front while moving.
   */
  public Vector path;
  /**
   * When false, tick skips the action state machine for every character except type 0.
   */
  public static boolean active = true;
  /**
   * Shared contact latch for types 8 and 13. The first contact sets it, so the player takes the
   * 120 damage once until a trap leaves the view or the type-8 minions are gone.
   */
  public static boolean busy = false;
  /**
   * Four helper characters that initialize creates for types 14 and 15; they are added to
   * game.monsters during the fight.
   */
  public Character minions[];
  /**
   * Number of type-14 attacks started, incremented in setAction. Even values scatter the minions
   * and odd values line them up at the right edge. It is reset to -1 after the fifth attack.
   */
  public static int phase = -1;
  /**
   * True while the type-14 minions are on the board. Type 14 stays in its attack action until the
   * type-8 code clears this flag.
   */
  public static boolean spawned = false;
  /**
   * For type 14, true while it is lowered and can be damaged; gateTime records when that happened,
   * in ms.
   */
  public boolean gateOpen;
  public long gateTime;
  /**
   * Tiles where type 14 refills monsters of kind spawnTable[1][2]. Type-1 monsters whose home is
   * one of these tiles are removed from game.monsters when they die.
   */
  public static int spawnPoints[][] = {
      {
          6, 8
      }, {
          13, 8
      }, {
          6, 11
      }, {
          13, 11
      }, {
          9, 13
      }
  };
  /**
   * Damage dealt to type 14 while it is lowered; reaching 400 makes it rise early.
   */
  public static int bossDamage = 0;
  /**
   * Type-15 summon counter. At 0 the next finished idle cycle starts a charge; at 1 or 2 it places
   * the minions instead. Placing increments it and wraps 3 back to 0.
   */
  public static int initializing = 0;
  /**
   * True while type-15 traps are on the board; cleared when a type-13 trap leaves the view.
   */
  public static boolean minionsSpawned = false;
  /**
   * Pixels per tick added to a type-13 trap's x; type 15 sets it to 6 or -6 when it turns.
   */
  public static int trapSpeed = 6;
  /**
   * Per-type body box for types 0 to 7 as x offset, y offset, width and height, applied from the
   * centre of the current frame's bounds in getBounds.
   */
  public static short boundsOffsets[][] = {
      {
          -9, -39, 18, 30
      }, {
          -13, -45, 26, 38
      }, {
          -6, -32, 12, 22
      }, {
          -6, -27, 12, 22
      }, {
          -13, -45, 26, 38
      }, {
          -6, -32, 12, 22
      }, {
          -6, -27, 12, 22
      }, {
          -24, -39, 48, 28
      }
  };
  /**
   * Monsters killed, counted in onKilled for every non-zero type.
   */
  public static short killCount = 0;

  /**
   * A count of zero or less selects the default sizes 10 and 21. state[7] starts at -1, so draw
   * skips the character and isInactive reports true until setAction picks an animation.
   */
  public Character(GameBoard gameBoard, int statCount, int stateCount) {
    ready = true;
    gateOpen = false;
    gateTime = 0L;
    minions = null;
    hitTimes = new long[slotCount];
    hitAnim = new int[slotCount];
    hitOffset = new int[slotCount];
    hitCrit = new boolean[slotCount];
    hitDamage = new int[slotCount];
    facing = 0;
    game = gameBoard;
    if (statCount <= 0)
      statCount = 10;
    if (stateCount <= 0)
      stateCount = 21;
    stats = new short[statCount];
    state = new byte[stateCount];
    path = new Vector();
    state[7] = -1;
  }

  /**
   * Places the character on tile (tileX, tileY) as its current, target and home tile, and converts
   * that tile into stats[0] and stats[1] through tileBounds. With animations given, it takes
   * packedConfig and unpacks type, speed and frame delay; with null, it keeps the earlier frames,
   * config and type.
   */
  public final void initialize(int tileX, int tileY, int animations[][], int packedConfig,
      int scriptId) {
    state[2] = state[15] = state[0] = (byte) tileX;
    state[3] = state[16] = state[1] = (byte) tileY;
    visible = false;
    game.tileBounds(state[2], state[3], stats);
    state[8] = (byte) scriptId;
    state[7] = -1;
    if (animations != null) {
      config = packedConfig;
      frames = animations;
      int type;
      // Type 0 loads stats only when game.pendingInit is set, and clears the flag here. The first
      // type-0 character after the flag is raised therefore reads row 0, and later ones keep their
      // old stats.
      if ((type = config >> 4 & 0x3f) != 0)
        loadStats(type);
      else if (game.pendingInit) {
        game.pendingInit = false;
        loadStats(type);
      }
      // Overrides the loaded chase distance for type 15, so this must come after loadStats.
      if (type == 15)
        state[14] = 5;
      state[13] = (byte) (config >> 10 & 0x3f);
      state[18] = (byte) (config & 0xf);
      state[12] = (byte) type;
    }
    // Boss state lives in static fields, so only one boss can be active at a time, and
    // initializing a boss resets it. When animations is null, the type left from an earlier call
    // is used.
    if (state[12] == 14 || state[12] == 15) {
      busy = false;
      phase = -1;
      spawned = false;
      bossDamage = 0;
      gateOpen = false;
      minionsSpawned = false;
      initializing = 0;
      minions = new Character[4];
      // Minions use kind spawnTable[1][3] and start at tile (10,10) in action 3. setAction or the
      // type-15 idle branch moves them before they join game.monsters.
      int minionKind = game.spawnTable[1][3];
      for (int m = 0; m < 4; m++) {
        minions[m] = new Character(game, 0, 0);
        minions[m].initialize(10, 10, GameCanvas.animTable[minionKind],
            GameCanvas.configTable[minionKind], 0);
        minions[m].setAction(0, 3);
      }

    }
  }

  /**
   * Maps a type to its stage-data row and copies columns 1 to 8 into stats and state. Positive
   * types get 29 added, with types 14 and 15 first moved to 8 and 9: type 3 reads row 32, type 15
   * reads row 38, and type 0 reads row 0. If accessField throws, the trace is printed and fields
   * not yet read keep their old values.
   */
  public final void loadStats(int row) {
    try {
      if (row > 0) {
        if (row == 14 || row == 15)
          row -= 6;
        row += 29;
      }
      state[5] = 1;
      stats[6] = (short) GameCanvas.accessField(game.stageData, row, 2, 0, null, false);
      stats[7] = (short) GameCanvas.accessField(game.stageData, row, 3, 0, null, false);
      stats[2] = (short) GameCanvas.accessField(game.stageData, row, 4, 0, null, false);
      // Characters start at full health; stats[5] likewise starts equal to stats[4].
      stats[3] = stats[2];
      stats[4] = (short) GameCanvas.accessField(game.stageData, row, 5, 0, null, false);
      stats[5] = stats[4];
      stats[8] = (short) GameCanvas.accessField(game.stageData, row, 6, 0, null, false);
      state[14] = (byte) GameCanvas.accessField(game.stageData, row, 7, 0, null, false);
      // Cast through byte, so column 8 keeps only values from -128 to 127 before widening to
      // short.
      stats[9] = (byte) GameCanvas.accessField(game.stageData, row, 8, 0, null, false);
      // Experience reward paid out by onKilled.
      state[20] = (byte) GameCanvas.accessField(game.stageData, row, 1, 0, null, false);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Pays out a kill and resets the character. It moves back to its home tile and has its action
   * and animation cleared, so it is hidden and inactive. It grants experience and money, posts a
   * message, fires type-specific board events and runs its script.
   */
  public final void onKilled() {
    state[0] = state[15];
    state[1] = state[16];
    game.tileBounds(state[0], state[1], stats);
    state[10] = -1;
    state[7] = -1;
    // Experience is state[20] plus randomInt(8) minus 4, and money is a tenth of that but at least
    // 1. A reward of 52 with a roll of 1 gives 49 experience and 4 money.
    int exp = state[20] + GameCanvas.randomInt(8) - 4;
    int money = exp / 10;
    if (money <= 0)
      money = 1;
    game.player.addExperience(exp);
    game.player.addMoney(money);
    GameBoard.lastTime = System.currentTimeMillis();
    // The old message moves to prevMessage before the reward text replaces it.
    if (GameBoard.message != null)
      GameBoard.prevMessage = GameBoard.message;
    GameBoard.message = new StringBuffer("\u5F97\u5230").append(exp).append("\u7ECF\u9A8C\uFF0C").append(money).append("\u91D1\u94B1").toString();
    game.dirtyFlags |= 2;
    // Non-player kills count toward killCount and fire events 6, 7 and 8; a type-0 character
    // instead increments player.mode and fires event 20.
    if (state[12] != 0) {
      killCount++;
      game.triggerEvent(6);
      game.triggerEvent(7);
      game.triggerEvent(8);
    } else {
      game.player.mode++;
      game.triggerEvent(20);
    }
    if (state[12] == 14)
      game.triggerEvent(15);
    else if (state[12] == 15)
      game.triggerEvent(17);
    // A scripted character runs its script with kind 2. Bosses are set to idle before the script
    // runs and have action and animation cleared again afterwards, which leaves them hidden.
    if (state[8] > 0) {
      if (state[12] == 14 || state[12] == 15)
        setAction(0, 0);
      game.tryStep(game.messageIds[state[8]], 2,
          GameBoard.scriptCount(-1, state[8], 0, false),
          GameBoard.scriptCount(-1, 0, 0, false), game.messageTexts[state[8]], this);
      if (state[12] == 14 || state[12] == 15) {
        state[10] = -1;
        state[7] = -1;
      }
    }
  }

  /**
   * Draws the current frame at its screen position, which is the board position plus viewState[6]
   * and viewState[7]. It then draws any live floating damage numbers and a health bar. A null clip
   * falls back to GameBoard.defaultBounds.
   */
  public final void draw(Graphics g, short clip[]) {
    if (clip == null)
      clip = GameBoard.defaultBounds;
    if (state[7] < 0)
      return;
    int screenX = stats[0] + game.viewState[6];
    int screenY = stats[1] + game.viewState[7];
    // drawAnimFrame gets state[6] clamped to the animation's last frame.
    GameCanvas.drawAnimFrame(g, frames[state[7]], screenX, screenY,
        Math.min(state[6], frames[state[7]].length - 1), -1, clip);
    // getBounds only supplies the array here. computeBounds then overwrites it with the frame's
    // drawn bounds, and the horizontal centre and bottom edge are kept for placing numbers and the
    // bar.
    short box[] = getBounds(this);
    GameBoard.renderer.computeBounds(screenX, screenY, frames[state[7]][state[6]], box, 0);
    int centerX = (box[0] + box[2]) / 2;
    short bottom = box[3];
    // floating damage numbers, each shown for two seconds
    for (int slot = 0; slot < hitTimes.length; slot++) {
      if (hitTimes[slot] == 0L)
        continue;
      if (System.currentTimeMillis() - hitTimes[slot] < 2000L) {
        // The bounds of frame 0 give the character's height, so numbers start just above its head.
        // Each draw moves a number one pixel right and up through hitAnim: with centre 120, offset
        // -3 and hitAnim 10, the number is drawn at x 127.
        GameBoard.renderer.computeBounds(screenX, screenY, frames[state[7]][0], box, -1);
        GameCanvas.drawNumberRight(g,
            hitCrit[slot] ? GameCanvas.critNumberFont : GameCanvas.numberFont,
            (centerX + hitOffset[slot]) + hitAnim[slot],
            (bottom - (box[3] - box[1])) - hitAnim[slot] + hitOffset[slot],
            hitDamage[slot]);
        hitAnim[slot]++;
      } else {
        // Two seconds after the hit the slot is cleared, which frees it for the next hit.
        hitTimes[slot] = 0L;
        hitAnim[slot] = 0;
        hitOffset[slot] = 0;
        hitDamage[slot] = 0;
        hitCrit[slot] = false;
      }
    }
    // No bar is drawn for type 0 or types 8, 9, 10 and 13, on stage 0, or when full health is 0;
    // the last check also keeps the division below from dividing by zero. The bar is a 20 by 5
    // frame placed 14 pixels left of centre and 8 pixels above the head.
    if (state[12] != 0 && state[12] != 9 && state[12] != 10 && state[12] != 8 &&
        state[12] != 13 && GameBoard.stageNo != 0 && stats[2] > 0) {
      GameBoard.renderer.computeBounds(screenX, screenY, frames[state[7]][0], box, -1);
      g.setColor(0);
      g.fillRect((centerX - 10) - 4, (bottom - (box[3] - box[1])) - 8, 20, 5);
      g.setColor(58761);
      g.drawRect((centerX - 10) - 4, (bottom - (box[3] - box[1])) - 8, 20, 5);
      g.setColor(16021835);
      // The fill is 17 pixels wide at full health, scaled by current over full health: 30 of 100
      // gives 5. When health is positive but the width rounds to 0, as with 5 of 100, a 1-pixel
      // sliver is drawn instead.
      if (stats[3] > 0 && 17 * stats[3] / stats[2] <= 0) {
        g.fillRect((centerX - 10) - 4 + 2,
            (bottom - (box[3] - box[1])) - 8 + 2, 1, 2);
        return;
      }
      g.fillRect((centerX - 10) - 4 + 2,
          (bottom - (box[3] - box[1])) - 8 + 2, 17 * stats[3] / stats[2], 2);
    }
  }

  /**
   * Chooses the next action for monster types 1 to 7; other types and frameless characters do
   * nothing here. A decision is made only when randomInt(10) exceeds 4; otherwise no new action is
   * set. In priority order, it attacks when either facing's reach covers the player, chases when
   * the player is within state[14] tiles, idles within one tile of home, or wanders.
   */
  public final void think(int type) {
    if (frames == null || type <= 0)
      return;
    byte dirs[] = new byte[4];
    short targetPos[] = new short[2];
    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        // Manhattan distance in tiles: a monster on (5,5) and a player on (8,6) are 4 apart, so a
        // state[14] of 4 or more makes it chase.
        int distance = Math.abs(game.player.state[0] - state[0]) +
            Math.abs(game.player.state[1] - state[1]);
        if (GameCanvas.randomInt(10) > 4) {
          // Reach is the hit box of the right- and left-facing attack animations at their first
          // hit frame, so both sides are tested whatever the current facing.
          short reachRight[] = getHitBox(this, animationFor(3));
          short reachLeft[] = getHitBox(this, animationFor(3) + 1);
          short playerBox[] = getBounds(game.player);
          if (GameBoard.overlaps(reachRight, playerBox) ||
              GameBoard.overlaps(reachLeft, playerBox)) {
            faceToward(dirs, game.player.stats[0], game.player.stats[1]);
            facing = (byte) (game.player.stats[0] > stats[0] ? 0 : 1);
            setAction(dirs[0], 3);
          } else if (distance <= state[14]) {
            // The chase target is the tile beside the player on the monster's side; action 4 runs
            // the path search on the next tick.
            state[2] = (byte) (game.player.state[0] +
                (stats[0] <= game.player.stats[0] ? -1 : 1));
            state[3] = game.player.state[1];
            setAction(state[9], 4);
          } else if (state[0] <= state[15] + 1 && state[0] >= state[15] - 1 &&
              state[1] <= state[16] + 1 && state[1] >= state[16] - 1) {
            setAction(state[9], 0);
          } else {
            // wander around the home tile
            state[2] = (byte) (((state[15] - 1) + GameCanvas.randomInt(3)));
            state[3] = (byte) (((state[16] - 1) + GameCanvas.randomInt(3)));
            // The random tile lies within one tile of home on each axis. The monster turns toward
            // that tile's position and heads there through action 4's path search.
            game.tileBounds(state[2], state[3], targetPos);
            faceToward(dirs, targetPos[0], targetPos[1]);
            facing = (byte) (state[2] <= state[0] ? 1 : 0);
            setAction(dirs[0], 4);
          }
          break;
        }

    }
  }

  /**
   * With kind >= 0 this handles an interaction and returns the tryStep result; a framed type-0
   * character returns false. Otherwise it runs one animation and behaviour step, and always
   * returns false.
   */
  public final boolean tick(int kind, int keys) {
    try {
      if (kind >= 0) {
        if (state[12] <= 0 && frames != null)
          return false;
        // Characters with a script id pass their own script and message text; the rest fall back
        // to defaultScript with a count of 1 and the first message text.
        if (state[8] > 0)
          return game.tryStep(game.messageIds[state[8]], kind,
              GameBoard.scriptCount(-1, state[8], 0, false),
              GameBoard.scriptCount(-1, 0, 0, false), game.messageTexts[state[8]], this);
        else
          return game.tryStep(defaultScript, kind, 1, GameBoard.scriptCount(-1, 0, 0, false),
              game.messageTexts[0], this);
      }
      // Frameless characters have no animation or behaviour to update.
      if (frames == null)
        return false;
      // Monster types 1 to 3 freeze while the player uses a skill or is in action 9, unless they
      // are already in their hurt or dying action.
      if (state[10] != 5 && state[10] != 6 &&
          (Player.activeSkill > -1 || game.player.state[10] == 9) &&
          (state[12] == 1 || state[12] == 2 || state[12] == 3))
        return false;
      // cycleEnded marks that the frame wrapped to 0 on this tick, and most branches wait for it;
      // frameAdvanced is passed on to onStep.
      boolean cycleEnded = false;
      boolean frameAdvanced = false;
      // The frame advances only on every state[18]-th board tick, so the low four bits of config
      // set the animation speed and must not be zero. Most action states below only act when the
      // cycle has ended.
      if (state[10] >= 0 && frames != null &&
          GameBoard.tickCounts[0] % state[18] == 0 && frames != null &&
          state[7] >= 0) {
        // With 6 frames, frame 5 wraps to 0 and ends the cycle. A state[18] of 3 advances the
        // frame on ticks 0, 3, 6 and so on of tickCounts[0].
        if (state[6] + 1 < frames[state[7]].length)
          state[6]++;
        else {
          state[6] = 0;
          cycleEnded = true;
        }
        frameAdvanced = true;
        game.dirtyFlags |= 1;
      }
      // type 0 is the player character
      if (state[12] == 0 && state[10] != 3) {
        // The combo restarts whenever the player is in any action other than attack, and the hit
        // count clears after 3 s without a hit.
        comboStep = 0;
        if (System.currentTimeMillis() - lastHitTime >= 3000L)
          hitCount = 0;
      }
      // Returning here also skips onStep and the stage-11 check at the end.
      if (!active && state[12] != 0)
        return false;
      // Scratch array that locate fills with the tile under a new position.
      short tile[] = new short[2];
      switch (state[10]) {
        case 0:
          // Type 14 patrols horizontally at 4 pixels per tick, and its tile is re-read only when
          // locate reports a new column. On reaching its home column it starts an attack. Beyond 4
          // columns from home it reverses and restarts idle with the new facing. Other types call
          // think only at the end of an animation cycle.
          if (state[12] == 14) {
            int dx = facing != 0 ? -4 : 4;
            stats[0] += dx;
            game.locate(stats[0], stats[1], null, true);
            if (state[0] != game.viewState[0]) {
              state[0] = (byte) game.viewState[0];
              if (state[0] == state[15])
                setAction(state[9], 3);
            }
            if (Math.abs(state[0] - state[15]) > 4) {
              facing = (byte) (facing != 0 ? 0 : 1);
              setAction(state[9], state[10]);
            }
          } else if (state[12] == 15) {
            // Type-15 idle, on a finished cycle with no traps out. At counter 0 it starts a
            // charge. At counter 1 or 2 it lines the four minions up on the player's row, each in
            // action 3 with animation 18 and staggered frames. The row starts one column inside
            // the right edge when type 15 faces smaller x, and two columns left of the left edge
            // otherwise.
            if (cycleEnded) {
              if (!minionsSpawned && initializing == 0) {
                setAction(state[9], 2);
                initializing++;
              } else if (!minionsSpawned &&
                  (initializing == 1 || initializing == 2)) {
                for (int l = 0; l < 4; l++) {
                  if (facing == 1)
                    minions[l].state[0] = (byte) ((game.viewState[4] - 1) + l);
                  else
                    minions[l].state[0] = (byte) ((game.viewState[2] - 2) + l);
                  minions[l].state[1] = game.player.state[1];
                  game.tileBounds(minions[l].state[0], minions[l].state[1],
                      minions[l].stats);
                  minions[l].state[7] = 18;
                  minions[l].state[6] = (byte) l;
                  minions[l].state[10] = 3;
                  game.monsters.addElement(minions[l]);
                }

                minionsSpawned = true;
                initializing++;
                if (initializing > 2)
                  initializing = 0;
              }
            }
          } else if (cycleEnded)
            think(state[12]);
          break;

        case 1:
          // Type 14 sinks 4 pixels per tick until its row is 4 below home; at that point it is
          // lowered and can be hit. While lowered, it rises again once 400 damage is taken or 5 s
          // pass. It idles when back on its home row or above.
          if (state[12] == 14) {
            if (!gateOpen && state[1] < state[16] + 4) {
              stats[1] += 4;
              game.locate(stats[0], stats[1], null, true);
              if (state[1] != game.viewState[1]) {
                state[1] = (byte) game.viewState[1];
                if (state[1] == state[16] + 4) {
                  gateOpen = true;
                  gateTime = System.currentTimeMillis();
                  // New monsters use kind spawnTable[1][2]. A spawn point counts as taken when any
                  // entry of game.monsters stands on that tile, whatever its action.
                  int spawnKind = game.spawnTable[1][2];
                  // fill every spawn point that is still empty
                  for (int p = 0; p < spawnPoints.length; p++) {
                    boolean occupied = false;
                    for (int m = 0; m < game.monsters.size(); m++) {
                      Character monster;
                      if ((monster = (Character) game.monsters.elementAt(m)).state[0] ==
                          spawnPoints[p][0] &&
                          monster.state[1] == spawnPoints[p][1]) {
                        occupied = true;
                        break;
                      }
                    }

                    if (!occupied) {
                      Character newcomer;
                      (newcomer = new Character(game, 0, 0)).initialize(spawnPoints[p][0],
                          spawnPoints[p][1], GameCanvas.animTable[spawnKind],
                          GameCanvas.configTable[spawnKind], 0);
                      newcomer.setAction(0, 0);
                      game.monsters.addElement(newcomer);
                    }
                  }

                  game.dirtyFlags |= 2;
                }
              }
            }
            if (gateOpen) {
              // bossDamage grows from hits in the attack branch and is reset once the boss is back
              // up.
              if (bossDamage >= 400 ||
                  System.currentTimeMillis() - gateTime > 5000L) {
                stats[1] -= 4;
                game.locate(stats[0], stats[1], null, true);
                if (state[1] != game.viewState[1]) {
                  state[1] = (byte) game.viewState[1];
                  if (state[1] <= state[16]) {
                    gateOpen = false;
                    bossDamage = 0;
                    gateTime = 0L;
                    setAction(state[9], 0);
                  }
                }
              }
            }
          } else if (cycleEnded)
            think(state[12]);
          break;

        case 2:
          if (frames == null)
            break;
          byte dirs[] = new byte[4];
          short targetPos[] = new short[2];
          // Type-15 charge. It attacks when it is on the player's row and its reach covers the
          // player. It runs horizontally at state[13] pixels per tick while between columns 3 and
          // 15 or on the player's row; otherwise it first moves vertically toward the player's
          // row. Reaching column 16 going right, or column 2 going left, switches to action 10 to
          // turn.
          if (state[12] == 15) {
            short reach[] = getHitBox(this, animationFor(3) + facing);
            short playerBox[] = getBounds(game.player);
            if (state[1] == game.player.state[1] &&
                GameBoard.overlaps(reach, playerBox)) {
              setAction(state[9], 3);
              break;
            }
            if (state[0] > 2 && state[0] < 16 ||
                state[1] == game.player.state[1]) {
              if (facing == 0)
                stats[0] += state[13];
              else if (facing == 1)
                stats[0] -= state[13];
              game.locate(stats[0], stats[1], game.viewState, true);
              state[0] = (byte) game.viewState[0];
              state[1] = (byte) game.viewState[1];
              if (facing == 0 && game.viewState[0] >= 16)
                setAction(state[9], 10);
              else if (facing == 1 && game.viewState[0] <= 2)
                setAction(state[9], 10);
            } else {
              if (state[1] < game.player.state[1])
                stats[1] += state[13];
              else if (state[1] > game.player.state[1])
                stats[1] -= state[13];
              game.locate(stats[0], stats[1], game.viewState, true);
              state[0] = (byte) game.viewState[0];
              state[1] = (byte) game.viewState[1];
            }
          } else {
            // Other movers with a positive type steer here. While waypoints remain and the step
            // budget is above 0, each time ready is set they aim at the next waypoint and drop it.
            // Without a path they aim at the target tile. The budget drops by one each tick.
            if (state[12] > 0) {
              if (path != null && path.size() > 0 && state[17] > 0) {
                if (ready) {
                  byte waypoint[] = (byte[]) path.firstElement();
                  game.tileBounds(waypoint[0], waypoint[1], targetPos);
                  faceToward(dirs, targetPos[0], targetPos[1]);
                  state[9] = dirs[0];
                  ready = false;
                  path.removeElementAt(0);
                }
              } else if (ready) {
                game.tileBounds(state[2], state[3], targetPos);
                faceToward(dirs, targetPos[0], targetPos[1]);
                state[9] = dirs[0];
                ready = false;
              }
              state[17]--;
              byte oldFacing = facing;
              // Direction 1 faces larger x and direction 3 smaller x; vertical directions keep the
              // facing. A flip swaps to the mirrored animation without resetting the frame.
              facing = state[9] != 1 ? (state[9] != 3 ? facing : 1) : 0;
              if (oldFacing != facing)
                state[7] = (byte) (animationFor(state[10]) + facing);
            }
            // The step is the direction's moveDirs entry scaled by speed.
            int nextX = stats[0] + GameBoard.moveDirs[state[9]][0] * state[13];
            int nextY = stats[1] + GameBoard.moveDirs[state[9]][1] * state[13];
            Character blocker;
            // findOccupant tests the new position with this character's half sizes. Another
            // occupant blocks the step, and a monster then rethinks when randomInt(5) exceeds 2.
            // An occupant that is the character itself ends the move, and monsters then drop their
            // path and idle.
            if ((blocker = game.findOccupant(nextX, nextY, config >> 16 & 0xff,
                config >> 24 & 0xff, this)) != null && blocker != this) {
              if (state[12] > 0 && GameCanvas.randomInt(5) > 2)
                think(state[12]);
            } else {
              if (blocker != null) {
                if (state[12] > 0) {
                  path.removeAllElements();
                  setAction(state[9], 0);
                }
                break;
              }
              stats[0] = (short) nextX;
              stats[1] = (short) nextY;
              // Pixels walked since the last heading change; with speed 3 and a waitTimes[0] of
              // 24, ready returns every 8 steps.
              if (state[12] > 0)
                state[19] += state[13];
              game.locate(stats[0], stats[1], tile, true);
              state[0] = (byte) tile[0];
              state[1] = (byte) tile[1];
              if (!ready && state[19] >= GameBoard.waitTimes[0]) {
                ready = true;
                state[19] = 0;
              }
              game.dirtyFlags |= 2;
            }
            // After a step, a monster attacks if its reach on either side covers the player.
            // Otherwise it idles when its budget has run out, or when it is ready, within
            // state[14] tiles of the target and out of waypoints.
            if (state[12] > 0) {
              short reachRight[] = getHitBox(this, animationFor(3));
              short reachLeft[] = getHitBox(this, animationFor(3) + 1);
              short playerBox[] = getBounds(game.player);
              if (GameBoard.overlaps(reachRight, playerBox) ||
                  GameBoard.overlaps(reachLeft, playerBox)) {
                faceToward(dirs, game.player.stats[0],
                    game.player.stats[1]);
                facing = (byte) (game.player.stats[0] > stats[0] ? 0 : 1);
                setAction(dirs[0], 3);
              } else {
                int distance = Math.abs(state[0] - state[2]) +
                    Math.abs(state[1] - state[3]);
                if (state[17] < 0 || ready && distance < state[14] &&
                    path.size() == 0) {
                  path.removeAllElements();
                  setAction(state[9], 0);
                }
              }
            } else {
              // Type 0 reports its new position to the board through placeAt.
              game.placeAt(stats[0], stats[1], false);
            }
          }
          break;

        case 3:
          // Type-14 attack. When the attack animation (2 or 3) ends, it switches to 4 or 5 and
          // adds its minions; when that animation ends it shows 0 or 1. It stays in action 3 while
          // the minions are out. Once spawned is cleared, a finished cycle returns it to idle for
          // phases 0 to 3. On phase 4, its fifth attack, phase resets and it sinks through action
          // 1.
          if (state[12] == 14) {
            if (cycleEnded) {
              switch (state[7]) {
                case 2:
                case 3:
                  state[7] = (byte) (4 + facing);
                  for (int m = 0; m < 4; m++)
                    game.monsters.addElement(minions[m]);

                  game.dirtyFlags |= 2;
                  spawned = true;
                  break;

                case 4:
                case 5:
                  state[7] = (byte) (0 + facing);
                  break;
              }
              if (!spawned)
                if (phase < 4)
                  setAction(state[9], 0);
                else {
                  phase = -1;
                  setAction(state[9], 1);
                }
            }
            break;
          }
          // Type-8 minion. It checks contact against a box of the player's half sizes around the
          // player's position. This check and all of its movement below run only while the player
          // is not hurt or dying.
          if (state[12] == 8) {
            if (game.player.state[10] != 5 && game.player.state[10] != 6) {
              int halfWidth = game.player.config >> 16 & 0xff;
              int halfHeight = game.player.config >> 24 & 0xff;
              short playerBox[];
              (playerBox = new short[4])[0] = (short) (game.player.stats[0] - halfWidth);
              playerBox[1] = (short) (game.player.stats[1] - halfHeight);
              playerBox[2] = (short) (game.player.stats[0] + halfWidth);
              playerBox[3] = (short) (game.player.stats[1] + halfHeight);
              if (collidesWith(playerBox) && !busy) {
                busy = true;
                // Contact deals 120 damage, capped at the player's remaining health, so the number
                // shown equals the health lost. Reaching 0 sends the player into dying, otherwise
                // into hurt. The number goes in the player's first free slot, and none is shown if
                // every slot is taken.
                int damage = 120;
                if (game.player.stats[3] - damage < 0) {
                  damage = game.player.stats[3];
                  game.player.stats[3] = 0;
                  game.player.setAction(game.player.state[9], 6);
                } else {
                  game.player.stats[3] -= damage;
                  game.player.setAction(game.player.state[9], 5);
                }
                int slot = 0;
                do {
                  if (slot >= game.player.hitTimes.length)
                    break;
                  if (game.player.hitTimes[slot] == 0L) {
                    game.player.hitTimes[slot] = System.currentTimeMillis();
                    game.player.hitOffset[slot] = GameCanvas.randomInt(11) -
                        6;
                    game.player.hitDamage[slot] = damage;
                    break;
                  }
                  slot++;
                } while (true);
              }
              // On even phases the minion plays its animation once more (4 or 5 become 6 or 7),
              // then leaves game.monsters. When no type 8 remains, spawned and busy are cleared.
              // On odd phases it slides 8 pixels left per tick; once more than 3 columns left of
              // the view it is removed and both flags are cleared.
              if (phase % 2 == 0) {
                if (cycleEnded)
                  if (state[7] == 4 || state[7] == 5)
                    state[7] += 2;
                  else {
                    game.monsters.removeElement(this);
                    boolean minionsLeft = false;
                    for (int n = 0; n < game.monsters.size(); n++) {
                      if (((Character) game.monsters.elementAt(n)).state[12] == 8) {
                        minionsLeft = true;
                        break;
                      }
                    }

                    if (!minionsLeft) {
                      spawned = false;
                      busy = false;
                    }
                  }
              } else if (phase % 2 == 1) {
                stats[0] -= 8;
                game.locate(stats[0], stats[1], null, true);
                if (state[0] != game.viewState[0]) {
                  state[0] = (byte) game.viewState[0];
                  if (state[0] < game.viewState[2] - 3) {
                    spawned = false;
                    busy = false;
                    game.monsters.removeElement(this);
                  }
                }
              }
            }
            break;
          }
          // Type-13 trap: the same contact and 120 damage as type 8 while the player is not hurt
          // or dying, but it shows 0 as the number. It travels trapSpeed pixels per tick. Once its
          // column is past the right view edge when moving right, or before the left edge when
          // moving left, it is removed and clears busy and minionsSpawned.
          if (state[12] == 13) {
            if (game.player.state[10] != 5 && game.player.state[10] != 6) {
              int halfWidth = game.player.config >> 16 & 0xff;
              int halfHeight = game.player.config >> 24 & 0xff;
              short playerBox[];
              (playerBox = new short[4])[0] = (short) (game.player.stats[0] - halfWidth);
              playerBox[1] = (short) (game.player.stats[1] - halfHeight);
              playerBox[2] = (short) (game.player.stats[0] + halfWidth);
              playerBox[3] = (short) (game.player.stats[1] + halfHeight);
              if (collidesWith(playerBox) && !busy) {
                busy = true;
                if (game.player.stats[3] - 120 < 0) {
                  game.player.stats[3] = 0;
                  game.player.setAction(game.player.state[9], 6);
                } else {
                  game.player.stats[3] -= 120;
                  game.player.setAction(game.player.state[9], 5);
                }
                int slot = 0;
                do {
                  if (slot >= game.player.hitTimes.length)
                    break;
                  if (game.player.hitTimes[slot] == 0L) {
                    game.player.hitTimes[slot] = System.currentTimeMillis();
                    game.player.hitOffset[slot] = GameCanvas.randomInt(11) -
                        6;
                    game.player.hitDamage[slot] = 0;
                    break;
                  }
                  slot++;
                } while (true);
              }
              stats[0] += trapSpeed;
              game.locate(stats[0], stats[1], null, true);
              if (state[0] != game.viewState[0]) {
                state[0] = (byte) game.viewState[0];
                if (trapSpeed > 0) {
                  if (state[0] > game.viewState[4]) {
                    busy = false;
                    game.monsters.removeElement(this);
                    minionsSpawned = false;
                  }
                } else if (trapSpeed < 0 && state[0] < game.viewState[2]) {
                  busy = false;
                  game.monsters.removeElement(this);
                  minionsSpawned = false;
                }
              }
            }
            break;
          }
          // From here on is the general attack; onStep sees an advance only at the end of the
          // cycle.
          frameAdvanced = cycleEnded;
          if (cycleEnded) {
            // At the end of the cycle, monsters leave the attack and skip the hit check. Type 15
            // lunges 70 pixels and then either turns at the edge columns or charges again; the
            // others idle. The player instead advances its combo and ends any skill.
            if (state[12] != 0) {
              if (state[12] == 15) {
                if (facing == 0)
                  stats[0] += 70;
                else
                  stats[0] -= 70;
                game.locate(stats[0], stats[1], game.viewState, true);
                state[0] = (byte) game.viewState[0];
                state[1] = (byte) game.viewState[1];
                if (facing == 0 && game.viewState[0] > 16) {
                  setAction(state[9], 10);
                  break;
                } else if (facing == 1 && game.viewState[0] < 2) {
                  setAction(state[9], 10);
                  break;
                } else {
                  setAction(state[9], 2);
                  break;
                }
              }
              setAction(state[9], 0);
              break;
            } else {
              // The combo step cycles 0 to 3 and selects animations 12, 14, 16 and 18 in
              // animationFor.
              comboStep = (byte) (++comboStep % 4);
              lastHitTime = System.currentTimeMillis();
            }
            Player.activeSkill = -1;
          }
          // A finished attack steps 2 pixels forward when the spot is free or held only by a
          // frameless object.
          if (cycleEnded) {
            int stepX = stats[0] + (facing == 0 ? 2 : -2);
            short stepY = stats[1];
            Character blocker;
            if ((blocker = game.findOccupant(stepX, stepY, config >> 16 & 0xff,
                config >> 24 & 0xff, this)) == null ||
                blocker != null && blocker.frames == null) {
              stats[0] = (short) stepX;
              stats[1] = stepY;
              game.locate(stats[0], stats[1], tile, true);
              state[0] = (byte) tile[0];
              state[1] = (byte) tile[1];
              if (state[12] == 0)
                game.placeAt(stats[0], stats[1], false);
            }
          }
          // Damage is dealt only on frames that fillHitBox lists as hit frames for the current
          // animation; any other frame ends the attack for this tick.
          short hitArea[] = new short[4];
          if (!fillHitBox(this, state[7], state[6], hitArea, true)) {
            break;
          }
          // Monsters hit only type-0 entities, while the player can hit any other entity.
          for (int e = 0; e < game.entities.size(); e++) {
            Character target;
            if ((target = (Character) game.entities.elementAt(e)) == this ||
                state[12] != 0 && target.state[12] != 0)
              continue;
            // skill attacks of the player use their own hit areas
            if (state[12] == 0 && Player.activeSkill > -1) {
              // activeSkill values 0 to 5 map to cases 7 to 12. Keys 0 to 2 hit a 120-pixel-wide
              // area in front. Keys 3 and 5 cover the whole 240x320 screen, and key 4 covers a
              // full-width band from 65 pixels above to 50 below the player.
              switch (Player.activeSkill + 7) {
                case 7:
                  // Skill areas are built in screen coordinates, like getBounds, so they compare
                  // directly with target bounds.
                  if (facing == 0)
                    hitArea = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 100),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) (game.viewState[7] + stats[1])
                    });
                  else
                    hitArea = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 100),
                        (short) (game.viewState[6] + stats[0]),
                        (short) (game.viewState[7] + stats[1])
                    });
                  break;

                case 8:
                  if (facing == 0)
                    hitArea = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 70),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) ((game.viewState[7] + stats[1]) + 40)
                    });
                  else
                    hitArea = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 70),
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) + 40)
                    });
                  break;

                case 9:
                  if (facing == 0)
                    hitArea = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 71),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) ((game.viewState[7] + stats[1]) + 17)
                    });
                  else
                    hitArea = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 71),
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) + 17)
                    });
                  break;

                case 10:
                case 12:
                  hitArea = (new short[] {
                      0, 0, 240, 320
                  });
                  break;

                case 11:
                  hitArea = (new short[] {
                      0, (short) ((game.viewState[7] + stats[1]) - 65), 240,
                      (short) ((game.viewState[7] + stats[1]) + 50)
                  });
                  break;
              }
            }
            // A target is skipped when it is outside the area or already hurt or dying. A type-14
            // target is skipped while not lowered, and a type-15 target unless it is charging (2)
            // or turning (10).
            if (!GameBoard.overlaps(hitArea, getBounds(target)) ||
                target.state[10] == 5 || target.state[10] == 6 ||
                target.state[12] == 14 && !target.gateOpen ||
                target.state[12] == 15 && target.state[10] != 10 &&
                    target.state[10] != 2)
              continue;
            boolean critical = false;
            int damage;
            // Player damage comes from computeDamage. A normal attack becomes a critical when
            // randomInt(100) is below computeHitChance; damage of 0 or less is first raised to 1
            // and then doubled, so 7 becomes 14 and 0 becomes 2.
            if (state[12] == 0) {
              if (Player.activeSkill <= -1) {
                // Each normal hit adds 4 to potionProgress. At 100 the counter becomes a potion, up
                // to 5 potions; while potions are full the counter stays pinned at 100.
                hitCount++;
                game.player.potionProgress += 4;
                if (game.player.potionProgress >= 100)
                  if (game.player.potions < 5) {
                    game.player.potionProgress = 0;
                    if (game.player.potions < 5)
                      game.player.potions++;
                  } else {
                    game.player.potionProgress = 100;
                  }
                game.triggerEvent(3);
                game.triggerEvent(4);
                game.triggerEvent(5);
              }
              damage = game.player.computeDamage(target);
              if (Player.activeSkill < 0 &&
                  GameCanvas.randomInt(100) <
                      game.player.computeHitChance(target)) {
                damage = (damage <= 0 ? 1 : damage) << 1;
                critical = true;
              }
            } else {
              // Monster damage is ((attacker stats[6] + stats[8]) / target stats[6]) times
              // (attacker stats[8] - target stats[9]), and each factor is floored to 1. Example:
              // 20 and 10 against 15 and 2 gives (30/15)*(10-2) = 16, or 8 when modifier bit 6 is
              // set. A target stats[6] of 0 throws, and the catch below ends the tick.
              int scalar = (stats[6] + stats[8]) / target.stats[6];
              int base = stats[8] - target.stats[9];
              damage = (scalar > 0 ? scalar : 1) * (base > 0 ? base : 1);
              if ((game.unlockFlags >> 6 & 1) != 0)
                damage /= 2;
            }
            // lastHp keeps the player's health from before this hit is applied.
            game.lastHp = game.player.stats[3];
            if (damage <= 0)
              damage = 1;
            // Damage is at least 1 and health stops at 0; at 0 the target enters dying, otherwise
            // hurt.
            if (target.stats[3] - damage < 0)
              target.stats[3] = 0;
            else
              target.stats[3] -= damage;
            target.facing = (byte) (stats[0] <= target.stats[0] ? 1 : 0);
            // Hits on type 14 count toward the 400 damage that makes it rise.
            if (target.state[12] == 14)
              bossDamage += damage;
            if (target.stats[3] <= 0)
              target.setAction(target.state[9], 6);
            else
              target.setAction(target.state[9], 5);
            // The number goes in the first free slot; with all four slots in use no number is
            // shown.
            for (int slot = 0; slot < target.hitTimes.length; slot++)
              if (target.hitTimes[slot] == 0L) {
                target.hitTimes[slot] = System.currentTimeMillis();
                target.hitOffset[slot] = GameCanvas.randomInt(11) - 6;
                target.hitDamage[slot] = damage;
                target.hitCrit[slot] = critical;
                break;
              }

            // knock the target back
            int pushX = target.stats[0] +
                (target.facing != 0 ? 4 : -4);
            // The push moves the target 4 pixels away from the attacker: a target at x 110 hit
            // from x 100 faces smaller x and moves to 114. It is skipped when another framed
            // character holds the spot.
            int pushY = target.stats[1];
            Character blocker;
            if ((blocker = game.findOccupant(pushX, pushY,
                target.config >> 16 & 0xff, target.config >> 24 & 0xff,
                target)) == null || blocker != null &&
                blocker.frames == null) {
              target.stats[0] = (short) pushX;
              target.stats[1] = (short) pushY;
              game.locate(target.stats[0], target.stats[1],
                  tile, true);
              target.state[0] = (byte) tile[0];
              target.state[1] = (byte) tile[1];
              if (target.state[12] == 0)
                game.placeAt(pushX, pushY, false);
            }
          }

          break;

        case 4:
          // Pathfinding, with every other entity's tile as an obstacle. An empty route idles the
          // character. Otherwise it gets a budget of 30 steps and a fresh ready flag, takes the
          // route's last tile as its target, and starts moving.
          path = new Vector();
          Vector obstacles = new Vector();
          for (int e = 0; e < game.entities.size(); e++) {
            Character other;
            if ((other = (Character) game.entities.elementAt(e)) != this) {
              byte pos[];
              (pos = new byte[2])[0] = other.state[0];
              pos[1] = other.state[1];
              obstacles.addElement(pos);
            }
          }

          PathFinder pathfinder = new PathFinder(this, obstacles, state[0],
              state[1], state[2], state[3], GameBoard.moveDirs,
              game.actionTable);
          path = pathfinder.route;
          if (path.size() == 0) {
            setAction(state[9], 0);
          } else {
            state[17] = 30;
            ready = true;
            byte target[] = (byte[]) path.lastElement();
            state[2] = target[0];
            state[3] = target[1];
            // Facing is updated from the target only when the direction is non-zero.
            if (state[9] > 0)
              facing = (byte) (state[2] <= state[0] ? 1 : 0);
            setAction(state[9], 2);
            pathfinder.search();
          }
          break;

        case 5:
          // Hurt lasts one cycle. Type 14 then goes to action 1 so its sink and rise logic
          // continues; others idle.
          if (cycleEnded) {
            if (state[12] == 14)
              setAction(state[9], 1);
            else
              setAction(state[9], 0);
          }
          break;

        case 6:
          if (cycleEnded) {
            game.dirtyFlags |= 2;
            if (state[12] != 0) {
              // The drop chance is the player's morale in percent. The item is picked at random
              // from dropTable[type - 1], and types past the table drop nothing.
              if (GameCanvas.randomInt(100) < game.player.morale) {
                if (GameBoard.drops == null)
                  GameBoard.drops = new Vector();
                if (state[12] - 1 < dropTable.length) {
                  byte dropIds[];
                  GameBoard.drops.addElement(new byte[] {
                      (dropIds = dropTable[state[12] - 1])[GameCanvas.randomInt(dropIds.length)],
                      state[0], state[1]
                  });
                }
              }
              // Type-1 monsters spawned at a spawn point leave game.monsters; other dead monsters
              // stay listed, hidden by onKilled.
              for (int p = 0; p < spawnPoints.length; p++)
                if (state[12] == 1 && state[15] == spawnPoints[p][0] &&
                    state[16] == spawnPoints[p][1]) {
                  game.monsters.removeElement(this);
                  break;
                }

              // Killing either boss also pays out and hides every type-1 monster still listed,
              // then refreshes the renderer.
              if (state[12] == 14 || state[12] == 15) {
                System.out.println("\n-------------------");
                for (int m = 0; m < game.monsters.size(); m++) {
                  Character monster = (Character) game.monsters.elementAt(m);
                  System.out.print(new StringBuffer(" ").append(monster.state[12]).toString());
                  if (monster.state[12] == 1)
                    monster.onKilled();
                }

                GameBoard.renderer.refresh();
              }
              onKilled();
              // Killing type 15 sets GameBoard.won and switches GameCanvas.state to 9.
              if (state[12] == 15) {
                GameBoard.won = true;
                GameCanvas.state = 9;
              }
            } else {
              // A dying player is removed from the entity list and flagged dead on the board.
              game.entities.removeElement(game.player);
              GameBoard.playerDead = true;
            }
          }
          break;

        case 8:
          // Type 15's summon action lasts one cycle; it then marks the traps as out and idles.
          if (state[12] == 15 && cycleEnded) {
            minionsSpawned = true;
            setAction(state[9], 0);
          }
          break;

        case 9:
          if (cycleEnded)
            setAction(state[9], 0);
          break;

        case 10:
          // Type-15 turn. After the turn animation (12 or 13), it jumps to the far edge column on
          // the player's row, reverses its facing and the trap direction, and plays arrival
          // animation 14 or 15. After that it idles. Facing 0 becomes 1 at column 16, with traps
          // moving at -6.
          if (cycleEnded && state[12] == 15) {
            if (state[7] == 12 || state[7] == 13) {
              if (facing == 0) {
                trapSpeed = -6;
                facing = 1;
                state[0] = 16;
              } else {
                trapSpeed = 6;
                facing = 0;
                state[0] = 2;
              }
              state[1] = game.player.state[1];
              game.tileBounds(state[0], state[1], stats);
              state[7] = (byte) (14 + facing);
            } else if (state[7] == 14 || state[7] == 15)
              setAction(state[9], 0);
          }
          break;
      }
      // onStep runs while the action is below 4, which includes an action cleared to -1.
      if (state[10] < 4)
        onStep(keys, frameAdvanced);
    } catch (Exception exception) {
      // Any exception, such as a target with stats[6] of 0, ends this tick's state machine after
      // the trace is printed.
      exception.printStackTrace();
    }
    // Runs for every character on each tick unless an earlier return was taken.
    if (GameBoard.stageNo == 11 && game.player.stats[0] < 80 &&
        game.player.stats[1] < 250)
      game.triggerEvent(16);
    return false;
  }

  /**
   * Empty hook that tick calls for actions below 4 with the keys and whether the frame advanced;
   * subclasses can override it.
   */
  public void onStep(int keys, boolean advanced) {
  }

  /**
   * Switches to an action. It stores the direction modulo 4 and the action, restarts at frame 0
   * and selects animationFor(action) plus facing. A type-1 monster facing smaller x that enters
   * action 5 gets animation 7.
   */
  public final void setAction(int direction, int action) {
    if (state[12] == 0) {
      // For the player, a new attack, or a facing that no longer matches the current animation's
      // parity, restarts the combo; a new attack also stamps lastHitTime.
      if (action == 3 && state[10] != 3 || facing != state[7] % 2)
        comboStep = 0;
      if (action == 3 && state[10] != 3)
        lastHitTime = System.currentTimeMillis();
    } else if (state[12] == 14 && action == 3) {
      // Each type-14 attack start advances phase. Even phases put minion 0 on the player's tile
      // and the others on random tiles between 2 tiles inside the view edges, with animation 4 or
      // 5. Odd phases line them up on the player's row from one column inside the right edge, with
      // animation 0.
      phase++;
      if (phase % 2 == 0) {
        for (int k = 0; k < 4; k++) {
          if (k == 0) {
            minions[0].state[0] = game.player.state[0];
            minions[0].state[1] = game.player.state[1];
          } else {
            minions[k].state[0] = (byte) GameCanvas.randomRange(game.viewState[2] + 2,
                game.viewState[4] - 2);
            minions[k].state[1] = (byte) GameCanvas.randomRange(game.viewState[3] + 2,
                game.viewState[5] - 2);
          }
          game.tileBounds(minions[k].state[0], minions[k].state[1],
              minions[k].stats);
          minions[k].state[7] = (byte) (4 + GameCanvas.randomInt(2));
        }

      } else {
        for (int l = 0; l < 4; l++) {
          minions[l].state[0] = (byte) ((game.viewState[4] - 1) + l);
          minions[l].state[1] = game.player.state[1];
          game.tileBounds(minions[l].state[0], minions[l].state[1],
              minions[l].stats);
          minions[l].state[7] = 0;
        }

      }
    }
    state[9] = (byte) (direction % 4);
    state[10] = (byte) action;
    state[6] = 0;
    state[7] = (byte) (animationFor(action) + facing);
    // Entering movement grants a new heading and refills a spent step budget to 30.
    if (action == 2) {
      ready = true;
      if (state[17] <= 0)
        state[17] = 30;
    }
  }

  /**
   * Returns the base animation for an action by type, and callers add facing. Unlisted actions and
   * types 8 to 13 get 0.
   */
  public final byte animationFor(int action) {
    byte anim = 0;
    switch (state[12]) {
      case 0:
        switch (action) {
          case 9:
            anim = 6;
            break;

          case 0:
            anim = 0;
            break;

          case 1:
            anim = 0;
            break;

          case 2:
            anim = 4;
            break;

          case 3:
            // Skills use 20 plus twice the skill index, and normal attacks use 12 plus twice the
            // combo step.
            if (Player.activeSkill > -1)
              anim = (byte) (20 + Player.activeSkill * 2);
            else
              anim = (byte) (12 + comboStep * 2);
            break;

          case 4:
            anim = 0;
            break;

          case 5:
            anim = 2;
            break;

          case 6:
            anim = 8;
            break;

          case 8:
            anim = 6;
            break;

          case 7:
            anim = 6;
            break;
        }
        // Player.flags shifts every player animation by 32 per step: flags 1 with combo step 2
        // gives 12 + 4 + 32 = 48, which fillHitBox lists.
        anim += Player.flags * 32;
        break;

      case 1:
      case 4:
        switch (action) {
          case 0:
            anim = 0;
            break;

          case 1:
            anim = 0;
            break;

          case 4:
            anim = 0;
            break;

          case 2:
            anim = 2;
            break;

          case 3:
            anim = 4;
            break;

          case 5:
            anim = 6;
            break;

          case 6:
            anim = 8;
            break;

          case 8:
            anim = 6;
            break;

          case 7:
            anim = 0;
            break;
        }
        break;

      case 2:
      case 5:
        switch (action) {
          case 0:
            // Types 2 and 5 pick idle base 0 or 2 at random on each call, while action 4 uses
            // randomInt(2) without doubling.
            anim = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 1:
            anim = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 2:
            anim = 4;
            break;

          case 3:
            anim = 6;
            break;

          case 4:
            anim = (byte) GameCanvas.randomInt(2);
            break;

          case 5:
            anim = 8;
            break;

          case 6:
            anim = 10;
            break;

          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      case 3:
      case 6:
        switch (action) {
          case 0:
            anim = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 1:
            anim = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 2:
            anim = 4;
            break;

          case 3:
            anim = 6;
            break;

          case 4:
            anim = (byte) GameCanvas.randomInt(2);
            break;

          case 5:
            anim = 8;
            break;

          case 6:
            anim = 10;
            break;

          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      case 7:
        switch (action) {
          case 0:
            anim = 0;
            break;

          case 1:
            anim = 0;
            break;

          case 2:
            anim = 2;
            break;

          case 3:
            anim = 4;
            break;

          case 4:
            anim = 0;
            break;

          case 5:
            anim = 6;
            break;

          case 6:
            anim = 8;
            break;

          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      // Type 14 has no movement animation; actions 2 and 4 fall back to 0.
      case 14:
        switch (action) {
          case 0:
          case 1:
            anim = 0;
            break;

          case 3:
            anim = 2;
            break;

          case 5:
            anim = 6;
            break;

          case 6:
            anim = 8;
            break;

          case 2:
          case 4:
          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      // Type 15 adds summon (action 8) at 6 and turn (action 10) at 12.
      case 15:
        switch (action) {
          case 0:
          case 1:
            anim = 0;
            break;

          case 2:
            anim = 2;
            break;

          case 3:
            anim = 4;
            break;

          case 5:
            anim = 8;
            break;

          case 6:
            anim = 10;
            break;

          case 8:
            anim = 6;
            break;

          case 10:
            anim = 12;
            break;

          case 4:
          case 7:
          case 9:
          default:
            break;
        }
        break;

      case 11:
      case 13:
      default:
        break;
    }

    return anim;
  }

  /**
   * True when no animation is set or the character is dying; collidesWith then treats the
   * character as absent.
   */
  public final boolean isInactive() {
    if (state[7] < 0)
      return true;
    return state[10] == 6;
  }

  /**
   * Framed characters whose action was cleared to -1 by onKilled are hidden. Otherwise the tile
   * must lie in view columns viewState[2] to viewState[4] and rows viewState[3] to viewState[5],
   * with the upper bounds exclusive. Frameless objects get a one-tile margin: with columns 5 to 15
   * they show at 4 to 15, framed ones at 5 to 14.
   */
  public final boolean updateVisible() {
    boolean shown;
    if (shown = state[10] >= 0 || frames == null) {
      int margin = frames == null ? 1 : 0;
      shown = state[0] >= game.viewState[2] - margin &&
          state[0] < game.viewState[4] + margin && state[1] >= game.viewState[3] - margin &&
          state[1] < game.viewState[5] + margin;
    }
    if (visible != shown) {
      game.dirtyFlags |= 2;
      visible = shown;
    }
    return shown;
  }

  /**
   * Sets dirs[0] to the direction of the larger axis (0 down, 1 right, 2 up, 3 left) and
   * dirs[2] to the opposite direction. Ties go to the horizontal axis.
   */
  public final void faceToward(byte dirs[], int x, int y) {
    // Only dirs[0] and dirs[2] are written; a target 10 pixels right and 3 up gives 1 and 3.
    int dx = x - stats[0];
    int dy;
    if (Math.abs(dy = y - stats[1]) > Math.abs(dx))
      if (dy > 0) {
        dirs[0] = 0;
        dirs[2] = 2;
      } else {
        dirs[0] = 2;
        dirs[2] = 0;
      }
    else if (dx > 0) {
      dirs[0] = 1;
      dirs[2] = 3;
    } else {
      dirs[0] = 3;
      dirs[2] = 1;
    }
  }

  /**
   * Tests the area against a box of half sizes around stats[0] and stats[1], in the [left, top,
   * right, bottom] layout that GameBoard.overlaps compares.
   */
  public final boolean collidesWith(short area[]) {
    int halfWidth = config >> 16 & 0xff;
    int halfHeight = config >> 24 & 0xff;
    // Frameless objects use half the board's tileRules[10] and tileRules[11] as their extent, while
    // inactive characters never collide.
    if (frames == null) {
      halfWidth = GameBoard.tileRules[10] / 2;
      halfHeight = GameBoard.tileRules[11] / 2;
    } else if (isInactive())
      return false;
    // Position (100, 50) with half sizes 8 and 12 gives the box (92, 38, 108, 62).
    short own[];
    (own = new short[4])[0] = (short) (stats[0] - halfWidth);
    own[1] = (short) (stats[1] - halfHeight);
    own[2] = (short) (stats[0] + halfWidth);
    own[3] = (short) (stats[1] + halfHeight);
    return GameBoard.overlaps(area, own);
  }

  /**
   * Body box of a character in screen coordinates as [left, top, right, bottom]. Type 14 uses its
   * whole current frame. Type 15 uses a fixed 60 by 24 box, 30 pixels left of and 43 pixels above
   * its position. Types 0 to 7 use an offset box from boundsOffsets, and other types get all
   * zeros.
   */
  public final short[] getBounds(Character character) {
    byte type = character.state[12];
    short box[] = new short[4];
    if (type == 14) {
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[character.state[7]][character.state[6]], box, -1);
    } else if (type == 15) {
      box[0] = (short) ((game.viewState[6] + character.stats[0]) - 30);
      box[1] = (short) ((game.viewState[7] + character.stats[1]) - 43);
      box[2] = (short) (box[0] + 60);
      box[3] = (short) (box[1] + 24);
    } else if (type >= 0 && type < boundsOffsets.length) {
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[character.state[7]][character.state[6]], box, 0);
      // For type 0 with a frame centre of (120, 200), the box is (111, 161, 129, 191).
      box[0] = (short) ((box[0] + box[2]) / 2);
      box[1] = (short) ((box[1] + box[3]) / 2);
      box[0] += boundsOffsets[type][0];
      box[1] += boundsOffsets[type][1];
      box[2] = (short) (box[0] + boundsOffsets[type][2]);
      box[3] = (short) (box[1] + boundsOffsets[type][3]);
    }
    return box;
  }

  /**
   * Reach probe: non-strict from frame 0, so it uses the animation's first hit frame. Types or
   * animations with no hit data leave the box at zeros.
   */
  public final short[] getHitBox(Character character, int anim) {
    short box[] = new short[4];
    fillHitBox(character, anim, 0, box, false);
    return box;
  }

  /**
   * Writes into box the damaging area of the given frame of animation anim. hitFrames lists the
   * frames that hit and hitParts the matching part lists for computeBounds. With strict set, a
   * frame that does not hit returns false, so no damage is dealt that tick. Without strict, the
   * first listed hit frame is used, which lets the AI probe its reach.
   */
  public final boolean fillHitBox(Character character, int anim, int frame, short box[],
      boolean strict) {
    int hitFrames[] = null;
    int hitParts[][] = null;
    // Hit data is keyed by type and animation index, with both facing variants listed. Player
    // entries from 44 upward are the attacks shifted by 32 for Player.flags.
    switch (character.state[12]) {
      case 0:
        switch (anim) {
          case 15:
          case 46:
          case 47:
            hitFrames = (new int[] {
                2, 3
            });
            hitParts = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 14:
            hitFrames = (new int[] {
                2, 3
            });
            hitParts = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 12:
          case 13:
          case 44:
          case 45:
            hitFrames = (new int[] {
                3, 4
            });
            hitParts = (new int[][] {
                {
                    9, 10
                }, {
                    8, 9
                }
            });
            break;

          case 17:
          case 48:
          case 49:
            hitFrames = (new int[] {
                2, 3
            });
            hitParts = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 16:
            hitFrames = (new int[] {
                2, 3
            });
            hitParts = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 19:
          case 50:
          case 51:
            hitFrames = (new int[] {
                5, 6, 7
            });
            hitParts = (new int[][] {
                {
                    4
                }, {
                    0, 1, 8
                }, {
                    0, 1, 6
                }
            });
            break;

          case 18:
            hitFrames = (new int[] {
                5, 6, 7
            });
            hitParts = (new int[][] {
                {
                    4
                }, {
                    0, 1, 8
                }, {
                    0, 1, 6
                }
            });
            break;

          case 21:
          case 22:
          case 52:
          case 53:
          case 54:
          case 55:
            // Player skill animations hit only on their last frame. They return true without
            // filling the box, because the skill area is chosen from Player.activeSkill in tick.
            if (frame == frames[anim].length - 1)
              return true;
            break;

          case 20:
            if (frame == frames[anim].length - 1)
              return true;
            break;

          case 27:
          case 57:
          case 59:
            if (frame == frames[anim].length - 1)
              return true;
            break;

          case 24:
          case 25:
          case 26:
          case 23:
          case 56:
          case 58:
          case 28:
          case 29:
          case 30:
          case 31:
          case 60:
          case 61:
          case 62:
          case 63:
            if (frame == frames[anim].length - 1)
              return true;
            break;
        }
        break;

      case 5:
      case 2:
        switch (anim) {
          case 6:
          case 7:
            hitFrames = (new int[] {
                4, 5
            });
            hitParts = (new int[][] {
                {
                    9, 13
                }, {
                    9, 12
                }
            });
            break;
        }
        break;

      case 6:
      case 3:
        switch (anim) {
          case 6:
          case 7:
            hitFrames = (new int[] {
                5, 6
            });
            hitParts = (new int[][] {
                {
                    10
                }, {
                    9
                }
            });
            break;
        }
        break;

      case 1:
      case 4:
        switch (anim) {
          case 4:
          case 5:
            hitFrames = (new int[] {
                3, 4
            });
            hitParts = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;
        }
        break;

      case 7:
        switch (anim) {
          case 4:
          case 5:
            hitFrames = (new int[] {
                6, 7, 8
            });
            hitParts = (new int[][] {
                {
                    2
                }, {
                    2
                }, {
                    3, 4, 5
                }
            });
            break;
        }
        break;

      case 15:
        switch (anim) {
          case 4:
          case 5:
            hitFrames = (new int[] {
                7, 8, 9
            });
            hitParts = (new int[][] {
                {
                    0, 3
                }, {
                    6, 7, 8
                }, {
                    0, 12, 13
                }
            });
            break;
        }
        break;
    }
    // The last matching hit frame wins. For type 7, animation 4 and frame 7, the index is 1 and
    // the part list is {2}. When the type and animation have no table, the result is false.
    if (hitFrames != null && hitParts != null) {
      int hitIndex = -1;
      for (int n = 0; n < hitFrames.length; n++)
        if (frame == hitFrames[n])
          hitIndex = n;

      if (strict) {
        if (hitIndex == -1)
          return false;
      } else if (hitIndex == -1)
        hitIndex = 0;
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[anim][hitFrames[hitIndex]], box, hitParts[hitIndex]);
      return true;
    }
    return false;
  }

  static {
    (dropTable = new byte[7][])[0] = (new byte[] {
        0, 5
    });
    // Rows 3 and 4, for types 4 and 5, hold the same ids; tick picks one entry of the row at
    // random.
    dropTable[1] = (new byte[] {
        0, 1, 5, 6, 11
    });
    dropTable[2] = (new byte[] {
        1, 6, 11, 12
    });
    dropTable[3] = (new byte[] {
        2, 3, 6, 7, 10, 12
    });
    dropTable[4] = (new byte[] {
        2, 3, 6, 7, 10, 12
    });
    dropTable[5] = (new byte[] {
        2, 4, 7, 8, 10, 12
    });
    dropTable[6] = (new byte[] {
        3, 4, 8, 9, 10
    });
  }
}
