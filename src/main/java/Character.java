import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Character {

  /**
   * stats holds pixel x/y (0-1), maximum and current HP (2-3), and further loaded values in 4-9.
   */
  public short[] stats;
  /**
   * state holds tile x/y (0-1), target tile (2-3), frame (6), animation (7), sprite id (8),
   * direction 0-3 (9), action (10), type (12), step pixels (13), range (14), home tile (15-16),
   * step budget (17), tick divisor (18), pixels since waypoint (19) and reward base (20).
   */
  public byte[] state;
  public int config;
  public int[][] frames;
  public boolean visible;
  public GameBoard game;
  public byte turnIndex = 0;
  public int hitCount = 0;
  public long lastHitTime = 0L;
  public static int[] defaultSprites = {
      424673700, 689963808, -1991245422
  };
  /**
   * The hit arrays form four parallel slots for floating damage numbers. A hitTimes entry of 0
   * marks a free slot, and a hit that finds no free slot is not shown.
   */
  public int slotCount = 4;
  public long hitTimes[];
  public int hitAnim[];
  public int hitOffset[];
  public boolean hitCrit[];
  public int hitDamage[];
  public byte facing;
  public static byte[][] moveTable;
  public boolean ready;
  public Vector path;
  public static boolean active = true;
  public static boolean busy = false;
  public Character minions[];
  public static int phase = -1;
  public static boolean spawned = false;
  public boolean gateOpen;
  public long gateTime;
  /**
   * Spawn tiles as (column, row), filled when boss 14 opens its gate.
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
  public static int bossDamage = 0;
  public static int initializing = 0;
  public static boolean minionsSpawned = false;
  public static int trapSpeed = 6;
  /**
   * Indexed by type 0 to 7: x and y offsets from the frame centre, then width and height.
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
  public static short score = 0;

  public Character(GameBoard gameboard, int i, int j) {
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
    game = gameboard;
    // Sizes of 0 or less fall back to 10 stats and 21 state bytes, the smallest that the indices
    // used below fit in.
    if (i <= 0)
      i = 10;
    if (j <= 0)
      j = 21;
    stats = new short[i];
    state = new byte[j];
    path = new Vector();
    // An animation index of -1 means nothing is drawn and the character counts as inactive.
    state[7] = -1;
  }

  public final void initialize(int i, int j, int k[][], int l, int i1) {
    state[2] = state[15] = state[0] = (byte) i;
    state[3] = state[16] = state[1] = (byte) j;
    visible = false;
    game.tileBounds(state[2], state[3], stats);
    state[8] = (byte) i1;
    state[7] = -1;
    if (k != null) {
      config = l;
      frames = k;
      int type;
      if ((type = config >> 4 & 0x3f) != 0)
        loadStats(type);
      else if (game.pendingInit) {
        game.pendingInit = false;
        loadStats(type);
      }
      // Boss 15 always gets a range of 5, overriding the loaded value.
      if (type == 15)
        state[14] = 5;
      // config packs five fields. Bits 0-3 are the tick divisor, 4-9 the type, 10-15 the step in
      // pixels, 16-23 the half-width and 24-31 the half-height. Example: 0x0A0C1435 gives divisor
      // 5, type 3, step 5, half-size 12 by 10.
      state[13] = (byte) (config >> 10 & 0x3f);
      state[18] = (byte) (config & 0xf);
      state[12] = (byte) type;
    }
    // Boss state lives in static fields, so only one boss can be active at a time, and
    // initializing a boss resets it. When k is null, the type left from an earlier call is used.
    if (state[12] == 14 || state[12] == 15) {
      busy = false;
      phase = -1;
      spawned = false;
      bossDamage = 0;
      gateOpen = false;
      minionsSpawned = false;
      initializing = 0;
      minions = new Character[4];
      int j1 = game.spawnTable[1][3];
      for (int k1 = 0; k1 < 4; k1++) {
        minions[k1] = new Character(game, 0, 0);
        minions[k1].initialize(10, 10, GameCanvas.animTable[j1],
            GameCanvas.colorTable[j1], 0);
        minions[k1].setAction(0, 3);
      }

    }
  }

  /**
   * Stats rows start at 29 for monsters. Bosses 14 and 15 use rows 37 and 38, and type 0 uses row
   * 0. If a lookup throws, the fields read before the failure keep their new values.
   */
  public final void loadStats(int i) {
    try {
      if (i > 0) {
        if (i == 14 || i == 15)
          i -= 6;
        i += 29;
      }
      state[5] = 1;
      stats[6] = (short) GameCanvas.readOrWriteFrame(game.stageData, i, 2, 0, null, false);
      stats[7] = (short) GameCanvas.readOrWriteFrame(game.stageData, i, 3, 0, null, false);
      stats[2] = (short) GameCanvas.readOrWriteFrame(game.stageData, i, 4, 0, null, false);
      // Current values start equal to their maximums.
      stats[3] = stats[2];
      stats[4] = (short) GameCanvas.readOrWriteFrame(game.stageData, i, 5, 0, null, false);
      stats[5] = stats[4];
      stats[8] = (short) GameCanvas.readOrWriteFrame(game.stageData, i, 6, 0, null, false);
      state[14] = (byte) GameCanvas.readOrWriteFrame(game.stageData, i, 7, 0, null, false);
      stats[9] = (byte) GameCanvas.readOrWriteFrame(game.stageData, i, 8, 0, null, false);
      state[20] = (byte) GameCanvas.readOrWriteFrame(game.stageData, i, 1, 0, null, false);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Sends the character back to its home tile and pays the reward: state[20] plus randomInt(8) - 4
   * experience, and a tenth of that as money, at least 1. Example: 25 with a roll of 6 gives 27
   * experience and 2 money.
   */
  public final void onKilled() {
    state[0] = state[15];
    state[1] = state[16];
    game.tileBounds(state[0], state[1], stats);
    state[10] = -1;
    state[7] = -1;
    int i = state[20] + GameCanvas.randomInt(8) - 4;
    int j = i / 10;
    if (j <= 0)
      j = 1;
    game.player.addExperience(i);
    game.player.addScore(j);
    GameBoard.lastTime = System.currentTimeMillis();
    if (GameBoard.message != null)
      GameBoard.prevMessage = GameBoard.message;
    GameBoard.message = new StringBuffer("\u5F97\u5230").append(i).append("\u7ECF\u9A8C\uFF0C").append(j).append("\u91D1\u94B1").toString();
    game.dirtyFlags |= 2;
    if (state[12] != 0) {
      score++;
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
    if (state[8] > 0) {
      if (state[12] == 14 || state[12] == 15)
        setAction(0, 0);
      game.tryStep(game.messageIds[state[8]], 2,
          GameBoard.frameOf(-1, state[8], 0, false),
          GameBoard.frameOf(-1, 0, 0, false), game.messageTexts[state[8]], this);
      // The boss ends with no action and no animation, so draw skips it.
      if (state[12] == 14 || state[12] == 15) {
        state[10] = -1;
        state[7] = -1;
      }
    }
  }

  public final void draw(Graphics graphics, short aword0[]) {
    if (aword0 == null)
      aword0 = GameBoard.defaultBounds;
    if (state[7] < 0)
      return;
    int i = stats[0] + game.viewState[6];
    int j = stats[1] + game.viewState[7];
    GameCanvas.drawAnimFrame(graphics, frames[state[7]], i, j,
        Math.min(state[6], frames[state[7]].length - 1), -1, aword0);
    short aword1[] = getBounds(this);
    GameBoard.renderer.computeBounds(i, j, frames[state[7]][state[6]], aword1, 0);
    int i1 = (aword1[0] + aword1[2]) / 2;
    short word0 = aword1[3];
    // floating damage numbers, each shown for two seconds
    for (int k = 0; k < hitTimes.length; k++) {
      if (hitTimes[k] == 0L)
        continue;
      if (System.currentTimeMillis() - hitTimes[k] < 2000L) {
        GameBoard.renderer.computeBounds(i, j, frames[state[7]][0], aword1, -1);
        GameCanvas.drawNumberRight(graphics,
            hitCrit[k] ? GameCanvas.reserveSpriteF : GameCanvas.reserveSpriteE,
            (i1 + hitOffset[k]) + hitAnim[k],
            (word0 - (aword1[3] - aword1[1])) - hitAnim[k] + hitOffset[k],
            hitDamage[k]);
        hitAnim[k]++;
      } else {
        hitTimes[k] = 0L;
        hitAnim[k] = 0;
        hitOffset[k] = 0;
        hitDamage[k] = 0;
        hitCrit[k] = false;
      }
    }
    // Types 0, 8, 9, 10 and 13 get no health bar, and neither does stage 0. A maximum of 0 is
    // skipped to avoid dividing by zero.
    if (state[12] != 0 && state[12] != 9 && state[12] != 10 && state[12] != 8 &&
        state[12] != 13 && GameBoard.stageNo != 0 && stats[2] > 0) {
      GameBoard.renderer.computeBounds(i, j, frames[state[7]][0], aword1, -1);
      graphics.setColor(0);
      graphics.fillRect((i1 - 10) - 4, (word0 - (aword1[3] - aword1[1])) - 8, 20, 5);
      graphics.setColor(58761);
      graphics.drawRect((i1 - 10) - 4, (word0 - (aword1[3] - aword1[1])) - 8, 20, 5);
      graphics.setColor(16021835);
      // The fill is 17 * hp / max pixels wide, so 30 of 100 HP draws 5 pixels. A living monster
      // whose width rounds down to 0 still gets a 1-pixel sliver, so its bar never looks empty.
      if (stats[3] > 0 && 17 * stats[3] / stats[2] <= 0) {
        graphics.fillRect((i1 - 10) - 4 + 2,
            (word0 - (aword1[3] - aword1[1])) - 8 + 2, 1, 2);
        return;
      }
      graphics.fillRect((i1 - 10) - 4 + 2,
          (word0 - (aword1[3] - aword1[1])) - 8 + 2, 17 * stats[3] / stats[2], 2);
    }
  }

  /**
   * Simple AI for types 1 to 7, run only when an animation cycle ends. About half of the calls
   * act, depending on the roll. It attacks if either facing's hit box reaches the player, chases
   * within state[14] tiles, rests within one tile of home, and otherwise wanders near home.
   */
  public final void think(int i) {
    if (frames == null || i <= 0)
      return;
    byte abyte0[] = new byte[4];
    short aword0[] = new short[2];
    switch (i) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        int j = Math.abs(game.player.state[0] - state[0]) +
            Math.abs(game.player.state[1] - state[1]);
        if (GameCanvas.randomInt(10) > 4) {
          short aword2[] = getHitBox(this, frameFor(3));
          short aword3[] = getHitBox(this, frameFor(3) + 1);
          short aword4[] = getBounds(game.player);
          if (GameBoard.overlaps(aword2, aword4) ||
              GameBoard.overlaps(aword3, aword4)) {
            faceToward(abyte0, game.player.stats[0], game.player.stats[1]);
            facing = (byte) (game.player.stats[0] > stats[0] ? 0 : 1);
            setAction(abyte0[0], 3);
          } else if (j <= state[14]) {
            // The chase target is the tile beside the player on the monster's side, not the
            // player's own tile.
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
            game.tileBounds(state[2], state[3], aword0);
            faceToward(abyte0, aword0[0], aword0[1]);
            facing = (byte) (state[2] <= state[0] ? 1 : 0);
            setAction(abyte0[0], 4);
          }
          break;
        }

    }
  }

  /**
   * With i >= 0 this handles an interaction and returns the tryStep result; a framed type-0
   * character returns false. Otherwise it runs one animation and behaviour step, and always
   * returns false.
   */
  public final boolean tick(int i, int j) {
    try {
      if (i >= 0) {
        if (state[12] <= 0 && frames != null)
          return false;
        if (state[8] > 0)
          return game.tryStep(game.messageIds[state[8]], i,
              GameBoard.frameOf(-1, state[8], 0, false),
              GameBoard.frameOf(-1, 0, 0, false), game.messageTexts[state[8]], this);
        else
          return game.tryStep(defaultSprites, i, 1, GameBoard.frameOf(-1, 0, 0, false),
              game.messageTexts[0], this);
      }
      if (frames == null)
        return false;
      // Monsters of types 1 to 3 freeze while the player uses a skill or is in action 9. A monster
      // that is being hit or is dying still runs, so its animation can finish.
      if (state[10] != 5 && state[10] != 6 &&
          (Player.activeSkill > -1 || game.player.state[10] == 9) &&
          (state[12] == 1 || state[12] == 2 || state[12] == 3))
        return false;
      boolean flag = false;
      boolean flag1 = false;
      // The frame advances only on every state[18]-th board tick, so the low four bits of config
      // set the animation speed and must not be zero. flag marks a finished cycle and flag1 a
      // frame change; most action states below only act when flag is set.
      if (state[10] >= 0 && frames != null &&
          GameBoard.tickCounts[0] % state[18] == 0 && frames != null &&
          state[7] >= 0) {
        if (state[6] + 1 < frames[state[7]].length)
          state[6]++;
        else {
          state[6] = 0;
          flag = true;
        }
        flag1 = true;
        game.dirtyFlags |= 1;
      }
      // type 0 is the player character
      if (state[12] == 0 && state[10] != 3) {
        turnIndex = 0;
        if (System.currentTimeMillis() - lastHitTime >= 3000L)
          hitCount = 0;
      }
      // When the static active flag is off, only the player keeps updating.
      if (!active && state[12] != 0)
        return false;
      short aword3[] = new short[2];
      switch (state[10]) {
        case 0:
          if (state[12] == 14) {
            // Boss 14 paces sideways 4 pixels per tick. It turns around when more than 4 columns
            // from home and attacks each time it passes its home column.
            int k = facing != 0 ? -4 : 4;
            stats[0] += k;
            // Called with null, locate leaves the tile in game.viewState[0..1], which the next
            // lines read back.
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
            if (flag) {
              // Boss 15 turns to walk after its first idle cycle. On a later idle cycle it lines
              // up its four minions at the screen edge behind its facing and adds them to the
              // monsters.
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
          } else if (flag)
            think(state[12]);
          break;

        case 1:
          if (state[12] == 14) {
            // Boss 14 moves down 4 pixels per tick until it is 4 rows below home. Arriving there
            // opens the gate and fills every spawn point not already occupied by a monster.
            if (!gateOpen && state[1] < state[16] + 4) {
              stats[1] += 4;
              game.locate(stats[0], stats[1], null, true);
              if (state[1] != game.viewState[1]) {
                state[1] = (byte) game.viewState[1];
                if (state[1] == state[16] + 4) {
                  gateOpen = true;
                  gateTime = System.currentTimeMillis();
                  int j1 = game.spawnTable[1][2];
                  // fill every spawn point that is still empty
                  for (int i1 = 0; i1 < spawnPoints.length; i1++) {
                    boolean flag2 = false;
                    for (int k1 = 0; k1 < game.monsters.size(); k1++) {
                      Character character1;
                      if ((character1 = (Character) game.monsters.elementAt(k1)).state[0] ==
                          spawnPoints[i1][0] &&
                          character1.state[1] == spawnPoints[i1][1]) {
                        flag2 = true;
                        break;
                      }
                    }

                    if (!flag2) {
                      Character character;
                      (character = new Character(game, 0, 0)).initialize(spawnPoints[i1][0],
                          spawnPoints[i1][1], GameCanvas.animTable[j1],
                          GameCanvas.colorTable[j1], 0);
                      character.setAction(0, 0);
                      game.monsters.addElement(character);
                    }
                  }

                  game.dirtyFlags |= 2;
                }
              }
            }
            if (gateOpen) {
              // The gate stays open until the boss has taken 400 damage or 5000 ms have passed.
              // The boss then climbs back up to its home row and resets.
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
          } else if (flag)
            think(state[12]);
          break;

        case 2:
          if (frames == null)
            break;
          byte abyte1[] = new byte[4];
          short aword2[] = new short[2];
          // Boss 15 charges sideways while between columns 3 and 15 or on the player's row, and
          // switches to action 10 at either edge. Otherwise it moves vertically toward the
          // player's row.
          if (state[12] == 15) {
            short aword5[] = getHitBox(this, frameFor(3) + facing);
            short aword6[] = getBounds(game.player);
            if (state[1] == game.player.state[1] &&
                GameBoard.overlaps(aword5, aword6)) {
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
            if (state[12] > 0) {
              // A waypoint is taken only when ready is set. ready is set again after state[19]
              // pixels reach GameBoard.waitTimes[0], so the walker commits to each heading for a
              // fixed distance.
              if (path != null && path.size() > 0 && state[17] > 0) {
                if (ready) {
                  byte waypoint[] = (byte[]) path.firstElement();
                  game.tileBounds(waypoint[0], waypoint[1], aword2);
                  faceToward(abyte1, aword2[0], aword2[1]);
                  state[9] = abyte1[0];
                  ready = false;
                  path.removeElementAt(0);
                }
              } else if (ready) {
                game.tileBounds(state[2], state[3], aword2);
                faceToward(abyte1, aword2[0], aword2[1]);
                state[9] = abyte1[0];
                ready = false;
              }
              // state[17] is a step budget, set to 30 when walking starts. Running out stops the
              // walk even if waypoints remain.
              state[17]--;
              byte byte0 = facing;
              // Only horizontal directions change facing. Direction 1 (+x) faces right and 3 (-x)
              // faces left, while vertical moves keep the old facing.
              facing = state[9] != 1 ? ((byte) (state[9] != 3 ? facing
                  : 1)) : 0;
              if (byte0 != facing)
                state[7] = (byte) (frameFor(state[10]) + facing);
            }
            int nextX = stats[0] + GameBoard.moveDirs[state[9]][0] * state[13];
            int nextY = stats[1] + GameBoard.moveDirs[state[9]][1] * state[13];
            Character character2;
            if ((character2 = game.findOccupant(nextX, nextY, config >> 16 & 0xff,
                config >> 24 & 0xff, this)) != null && character2 != this) {
              // When the way is blocked, about two in five ticks re-run the AI to choose another
              // move.
              if (state[12] > 0 && GameCanvas.randomInt(5) > 2)
                think(state[12]);
              if (character2.frames == null)
                ;
            } else {
              if (character2 != null) {
                if (state[12] > 0) {
                  path.removeAllElements();
                  setAction(state[9], 0);
                }
                break;
              }
              stats[0] = (short) nextX;
              stats[1] = (short) nextY;
              if (state[12] > 0)
                state[19] += state[13];
              game.locate(stats[0], stats[1], aword3, true);
              state[0] = (byte) aword3[0];
              state[1] = (byte) aword3[1];
              if (!ready && state[19] >= GameBoard.waitTimes[0]) {
                ready = true;
                state[19] = 0;
              }
              game.dirtyFlags |= 2;
            }
            if (state[12] > 0) {
              short aword7[] = getHitBox(this, frameFor(3));
              short aword8[] = getHitBox(this, frameFor(3) + 1);
              short aword9[] = getBounds(game.player);
              if (GameBoard.overlaps(aword7, aword9) ||
                  GameBoard.overlaps(aword8, aword9)) {
                faceToward(abyte1, game.player.stats[0],
                    game.player.stats[1]);
                facing = (byte) (game.player.stats[0] > stats[0] ? 0 : 1);
                setAction(abyte1[0], 3);
              } else {
                int j2 = Math.abs(state[0] - state[2]) +
                    Math.abs(state[1] - state[3]);
                // The walk ends when the budget runs out, or when the monster is ready, within
                // state[14] tiles of the target and has no waypoints left.
                if (state[17] < 0 || ready && j2 < state[14] &&
                    path.size() == 0) {
                  path.removeAllElements();
                  setAction(state[9], 0);
                }
              }
            } else {
              game.placeAt(stats[0], stats[1], false);
            }
          }
          break;

        case 3:
          if (state[12] == 14) {
            if (flag) {
              // When the attack cycle of boss 14 finishes, frames 2/3 release the minions into the
              // monsters list and frames 4/5 return to idle. After four phases the boss goes to
              // action 1 to open its gate.
              switch (state[7]) {
                case 2:
                case 3:
                  state[7] = (byte) (4 + facing);
                  for (int i2 = 0; i2 < 4; i2++)
                    game.monsters.addElement(minions[i2]);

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
          // Falling minions (type 8) hurt the player for 120 only once per wave, through the
          // static busy flag. When the last type-8 minion is removed, spawned and busy are cleared
          // so the boss can attack again.
          if (state[12] == 8) {
            if (game.player.state[10] != 5 && game.player.state[10] != 6) {
              int k2 = game.player.config >> 16 & 0xff;
              int k3 = game.player.config >> 24 & 0xff;
              short aword10[];
              (aword10 = new short[4])[0] = (short) (game.player.stats[0] - k2);
              aword10[1] = (short) (game.player.stats[1] - k3);
              aword10[2] = (short) (game.player.stats[0] + k2);
              aword10[3] = (short) (game.player.stats[1] + k3);
              if (collidesWith(aword10) && !busy) {
                busy = true;
                boolean flag3 = false;
                int j3 = 120;
                if (game.player.stats[3] - j3 < 0) {
                  j3 = game.player.stats[3];
                  game.player.stats[3] = 0;
                  game.player.setAction(game.player.state[9], 6);
                } else {
                  game.player.stats[3] -= j3;
                  game.player.setAction(game.player.state[9], 5);
                }
                int i4 = 0;
                do {
                  if (i4 >= game.player.hitTimes.length)
                    break;
                  if (game.player.hitTimes[i4] == 0L) {
                    game.player.hitTimes[i4] = System.currentTimeMillis();
                    game.player.hitOffset[i4] = GameCanvas.randomInt(11) -
                        6;
                    game.player.hitDamage[i4] = j3;
                    break;
                  }
                  i4++;
                } while (true);
              }
              if (phase % 2 == 0) {
                if (flag)
                  if (state[7] == 4 || state[7] == 5)
                    state[7] += 2;
                  else {
                    game.monsters.removeElement(this);
                    boolean flag4 = false;
                    for (int j4 = 0; j4 < game.monsters.size(); j4++) {
                      Character character3;
                      if ((character3 = (Character) game.monsters.elementAt(j4)).state[12] ==
                          8) {
                        flag4 = true;
                        break;
                      }
                    }

                    if (!flag4) {
                      spawned = false;
                      busy = false;
                    }
                  }
              } else if (phase % 2 == 1) {
                // On odd phases the minions slide left 8 pixels per tick and are removed three
                // columns past the view's left edge.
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
          if (state[12] == 13) {
            if (game.player.state[10] != 5 && game.player.state[10] != 6) {
              int l2 = game.player.config >> 16 & 0xff;
              int l3 = game.player.config >> 24 & 0xff;
              short aword11[];
              (aword11 = new short[4])[0] = (short) (game.player.stats[0] - l2);
              aword11[1] = (short) (game.player.stats[1] - l3);
              aword11[2] = (short) (game.player.stats[0] + l2);
              aword11[3] = (short) (game.player.stats[1] + l3);
              if (collidesWith(aword11) && !busy) {
                busy = true;
                boolean flag5 = false;
                if (game.player.stats[3] - 120 < 0) {
                  game.player.stats[3] = 0;
                  game.player.setAction(game.player.state[9], 6);
                } else {
                  game.player.stats[3] -= 120;
                  game.player.setAction(game.player.state[9], 5);
                }
                int k4 = 0;
                do {
                  if (k4 >= game.player.hitTimes.length)
                    break;
                  if (game.player.hitTimes[k4] == 0L) {
                    game.player.hitTimes[k4] = System.currentTimeMillis();
                    game.player.hitOffset[k4] = GameCanvas.randomInt(11) -
                        6;
                    game.player.hitDamage[k4] = 0;
                    break;
                  }
                  k4++;
                } while (true);
              }
              // The trap moves trapSpeed pixels per tick and is removed once it leaves the view on
              // the side it was heading to. Clearing minionsSpawned lets boss 15 spawn another
              // wave.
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
          flag1 = flag;
          if (flag) {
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
              // The combo step cycles 0 to 3 and selects animations 12, 14, 16 and 18 in frameFor.
              turnIndex = (byte) (++turnIndex % 4);
              lastHitTime = System.currentTimeMillis();
            }
            Player.activeSkill = -1;
          }
          int j5 = 0;
          int k5 = 0;
          int l5 = 0;
          Object obj = null;
          if (flag) {
            int stepX = stats[0] + (facing == 0 ? 2 : -2);
            short stepY = stats[1];
            Character character4;
            if ((character4 = game.findOccupant(stepX, stepY, config >> 16 & 0xff,
                config >> 24 & 0xff, this)) == null ||
                character4 != null && character4.frames == null) {
              stats[0] = (short) stepX;
              stats[1] = stepY;
              game.locate(stats[0], stats[1], aword3, true);
              state[0] = (byte) aword3[0];
              state[1] = (byte) aword3[1];
              if (state[12] == 0)
                game.placeAt(stats[0], stats[1], false);
            }
          }
          short aword6[] = new short[4];
          Object obj1 = null;
          boolean flag6;
          if (!(flag6 =
              fillHitBox(this, state[7], state[6], aword6, true))) {
            break;
          }
          for (int k6 = 0; k6 < game.entities.size(); k6++) {
            Character character5;
            // Monsters hit only the player, while the player can hit every other entity.
            if ((character5 = (Character) game.entities.elementAt(k6)) == this ||
                state[12] != 0 && character5.state[12] != 0)
              continue;
            // skill attacks of the player use their own hit areas
            if (state[12] == 0 && Player.activeSkill > -1) {
              // activeSkill values 0 to 5 map to cases 7 to 12. Keys 0 to 2 hit a 120-pixel-wide
              // area in front. Keys 3 and 5 cover the whole 240x320 screen, and key 4 covers a
              // full-width band from 65 pixels above to 50 below the player.
              switch (Player.activeSkill + 7) {
                case 7:
                  if (facing == 0)
                    aword6 = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 100),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) (game.viewState[7] + stats[1])
                    });
                  else
                    aword6 = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 100),
                        (short) (game.viewState[6] + stats[0]),
                        (short) (game.viewState[7] + stats[1])
                    });
                  break;

                case 8:
                  if (facing == 0)
                    aword6 = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 70),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) ((game.viewState[7] + stats[1]) + 40)
                    });
                  else
                    aword6 = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 70),
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) + 40)
                    });
                  break;

                case 9:
                  if (facing == 0)
                    aword6 = (new short[] {
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) - 71),
                        (short) ((game.viewState[6] + stats[0]) + 120),
                        (short) ((game.viewState[7] + stats[1]) + 17)
                    });
                  else
                    aword6 = (new short[] {
                        (short) ((game.viewState[6] + stats[0]) - 120),
                        (short) ((game.viewState[7] + stats[1]) - 71),
                        (short) (game.viewState[6] + stats[0]),
                        (short) ((game.viewState[7] + stats[1]) + 17)
                    });
                  break;

                case 10:
                case 12:
                  aword6 = (new short[] {
                      0, 0, 240, 320
                  });
                  break;

                case 11:
                  aword6 = (new short[] {
                      0, (short) ((game.viewState[7] + stats[1]) - 65), 240,
                      (short) ((game.viewState[7] + stats[1]) + 50)
                  });
                  break;
              }
            }
            // Targets that are hurt or dying are skipped, so a hit cannot land twice while the
            // hurt animation runs. Boss 14 can only be hit while its gate is open, and boss 15
            // only while walking or in action 10.
            if (!GameBoard.overlaps(aword6, getBounds(character5)) ||
                character5.state[10] == 5 || character5.state[10] == 6 ||
                character5.state[12] == 14 && !character5.gateOpen ||
                character5.state[12] == 15 && character5.state[10] != 10 &&
                    character5.state[10] != 2)
              continue;
            boolean flag7 = false;
            int j7;
            if (state[12] == 0) {
              if (Player.activeSkill <= -1) {
                // Each normal hit adds 4 to kills. At 100 the counter becomes a potion, up to 5
                // potions; while potions are full the counter stays pinned at 100.
                hitCount++;
                game.player.kills += 4;
                if (game.player.kills >= 100)
                  if (game.player.potions < 5) {
                    game.player.kills = 0;
                    if (game.player.potions < 5)
                      game.player.potions++;
                  } else {
                    game.player.kills = 100;
                  }
                game.triggerEvent(3);
                game.triggerEvent(4);
                game.triggerEvent(5);
              }
              j7 = game.player.computeDamage(character5);
              if (Player.activeSkill < 0 &&
                  GameCanvas.randomInt(100) <
                      game.player.computeHitChance(character5)) {
                // A critical hit doubles the damage after raising it to at least 1, so a critical
                // always does 2 or more. Skills never roll a critical.
                j7 = (j7 <= 0 ? 1 : j7) << 1;
                flag7 = true;
              }
            } else {
              // Monster damage is ((attacker stats[6] + stats[8]) / target stats[6]) times
              // (attacker stats[8] - target stats[9]), and each factor is floored to 1. Example:
              // 20 and 10 against 15 and 2 gives (30/15)*(10-2) = 16, or 8 when modifier bit 6 is
              // set. A target stats[6] of 0 throws, and the catch below ends the tick.
              int i9 = (stats[6] + stats[8]) / character5.stats[6];
              int k9 = stats[8] - character5.stats[9];
              j7 = (i9 > 0 ? i9 : 1) * (k9 > 0 ? k9 : 1);
              if ((game.unlockFlags >> 6 & 1) != 0)
                j7 /= 2;
            }
            // The player's HP is recorded before damage is applied.
            game.lastHp = game.player.stats[3];
            if (j7 <= 0)
              j7 = 1;
            if (character5.stats[3] - j7 < 0)
              character5.stats[3] = 0;
            else
              character5.stats[3] -= j7;
            character5.facing = (byte) (stats[0] <= character5.stats[0] ? 1 : 0);
            // Damage dealt to boss 14 builds up until 400, which closes its gate in action 1.
            if (character5.state[12] == 14)
              bossDamage += j7;
            if (character5.stats[3] <= 0)
              character5.setAction(character5.state[9], 6);
            else
              character5.setAction(character5.state[9], 5);
            for (int l7 = 0; l7 < character5.hitTimes.length; l7++)
              if (character5.hitTimes[l7] == 0L) {
                character5.hitTimes[l7] = System.currentTimeMillis();
                character5.hitOffset[l7] = GameCanvas.randomInt(11) - 6;
                character5.hitDamage[l7] = j7;
                character5.hitCrit[l7] = flag7;
                break;
              }

            // knock the target back
            int i7 = character5.stats[0] +
                (character5.facing != 0 ? 4 : -4);
            int j8 = character5.stats[1];
            Character character6;
            if ((character6 = game.findOccupant(i7, j8,
                character5.config >> 16 & 0xff, character5.config >> 24 & 0xff,
                character5)) == null || character6 != null &&
                character6.frames == null) {
              character5.stats[0] = (short) i7;
              character5.stats[1] = (short) j8;
              game.locate(character5.stats[0], character5.stats[1],
                  aword3, true);
              character5.state[0] = (byte) aword3[0];
              character5.state[1] = (byte) aword3[1];
              if (character5.state[12] == 0)
                game.placeAt(i7, j8, false);
            }
          }

          break;

        case 4:
          // Every other entity's tile counts as an obstacle. An empty route leaves the monster
          // idle. Otherwise the last waypoint becomes the target tile.
          path = new Vector();
          Vector vector = new Vector();
          for (int l6 = 0; l6 < game.entities.size(); l6++) {
            Character character;
            if ((character = (Character) game.entities.elementAt(l6)) != this) {
              byte abyte2[];
              (abyte2 = new byte[2])[0] = character.state[0];
              abyte2[1] = character.state[1];
              vector.addElement(abyte2);
            }
          }

          PathFinder pathfinder = new PathFinder(this, vector, state[0],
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
            if (state[9] > 0)
              facing = (byte) (state[2] <= state[0] ? 1 : 0);
            setAction(state[9], 2);
            pathfinder.search();
          }
          break;

        case 5:
          if (flag) {
            if (state[12] == 14)
              setAction(state[9], 1);
            else
              setAction(state[9], 0);
          }
          break;

        case 6:
          if (flag) {
            game.dirtyFlags |= 2;
            if (state[12] != 0) {
              // The drop chance is the player's morale in percent. The item is picked at random
              // from moveTable[type - 1], and types past the table drop nothing.
              if (GameCanvas.randomInt(100) < game.player.morale) {
                if (GameBoard.drops == null)
                  GameBoard.drops = new Vector();
                if (state[12] - 1 < moveTable.length) {
                  byte abyte3[];
                  GameBoard.drops.addElement(new byte[] {
                      (abyte3 = moveTable[state[12] - 1])[GameCanvas.randomInt(abyte3.length)],
                      state[0], state[1]
                  });
                }
              }
              // Type-1 monsters that came from the gate spawn points are taken off the board for
              // good once killed.
              for (int j6 = 0; j6 < spawnPoints.length; j6++)
                if (state[12] == 1 && state[15] == spawnPoints[j6][0] &&
                    state[16] == spawnPoints[j6][1]) {
                  game.monsters.removeElement(this);
                  break;
                }

              // A boss death also kills every type-1 monster still on the board, and each one pays
              // its reward.
              if (state[12] == 14 || state[12] == 15) {
                System.out.println("\n-------------------");
                for (int k3 = 0; k3 < game.monsters.size(); k3++) {
                  Character character1 = (Character) game.monsters.elementAt(k3);
                  System.out.print(new StringBuffer(" ").append(character1.state[12]).toString());
                  if (character1.state[12] == 1)
                    character1.onKilled();
                }

                GameBoard.renderer.refresh();
              }
              onKilled();
              if (state[12] == 15) {
                GameBoard.won = true;
                GameCanvas.state = 9;
              }
            } else {
              game.entities.removeElement(game.player);
              GameBoard.playerDead = true;
            }
          }
          break;

        case 8:
          if (state[12] == 15 && flag) {
            minionsSpawned = true;
            setAction(state[9], 0);
          }
          break;

        case 9:
          if (flag)
            setAction(state[9], 0);
          break;

        // After the charge animation (12/13), boss 15 jumps to the opposite edge column on the
        // player's row and flips. trapSpeed is set so that traps travel away from that edge.
        case 10:
          if (flag && state[12] == 15) {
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
      // onStep runs only for actions 0 to 3, and receives whether the frame advanced.
      if (state[10] < 4)
        onStep(j, flag1);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // This check runs on every tick of every character. The exception handler above does not skip
    // it.
    if (GameBoard.stageNo == 11 && game.player.stats[0] < 80 &&
        game.player.stats[1] < 250)
      game.triggerEvent(16);
    return false;
  }

  /**
   * Overridable hook; it is empty here.
   */
  public void onStep(int i, boolean flag) {
  }

  public final void setAction(int i, int j) {
    if (state[12] == 0) {
      // Starting a new attack, or any change of facing against the current frame's parity,
      // restarts the player's combo at step 0.
      if (j == 3 && state[10] != 3 || facing != state[7] % 2)
        turnIndex = 0;
      if (j == 3 && state[10] != 3)
        lastHitTime = System.currentTimeMillis();
    } else if (state[12] == 14 && j == 3) {
      // The type-14 boss alternates its attack patterns on the static phase counter. On even
      // phases minion 0 drops onto the player and the rest drop at random tiles at least two tiles
      // inside the view. On odd phases they line up in a row at the right edge on the player's
      // row.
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
    state[9] = (byte) (i % 4);
    state[10] = (byte) j;
    state[6] = 0;
    // The index must be set after state[10], and the frame must be reset to 0 so a shorter
    // animation is never read past its end.
    state[7] = (byte) (frameFor(j) + facing);
    // Starting a walk makes the first waypoint available at once, and refills the step budget only
    // if it is used up.
    if (j == 2) {
      ready = true;
      if (state[17] <= 0)
        state[17] = 30;
    }
  }

  /**
   * Returns the base animation index for an action. Animations come in pairs, so callers add
   * facing (0 right, 1 left) to pick the mirrored one. Unlisted actions map to 0.
   */
  public final byte frameFor(int i) {
    byte byte0 = 0;
    switch (state[12]) {
      case 0:
        switch (i) {
          case 9:
            byte0 = 6;
            break;

          case 0:
            byte0 = 0;
            break;

          case 1:
            byte0 = 0;
            break;

          case 2:
            byte0 = 4;
            break;

          case 3:
            if (Player.activeSkill > -1)
              byte0 = (byte) (20 + Player.activeSkill * 2);
            else
              byte0 = (byte) (12 + turnIndex * 2);
            break;

          case 4:
            byte0 = 0;
            break;

          case 5:
            byte0 = 2;
            break;

          case 6:
            byte0 = 8;
            break;

          case 8:
            byte0 = 6;
            break;

          case 7:
            byte0 = 6;
            break;
        }
        // Each Player.flags value selects another 32-frame block. Example: flags 1 with combo step
        // 2 gives 12 + 4 + 32 = 48, which fillHitBox lists as a hit animation.
        byte0 += Player.flags * 32;
        break;

      case 1:
      case 4:
        switch (i) {
          case 0:
            byte0 = 0;
            break;

          case 1:
            byte0 = 0;
            break;

          case 4:
            byte0 = 0;
            break;

          case 2:
            byte0 = 2;
            break;

          case 3:
            byte0 = 4;
            break;

          case 5:
            byte0 = 6;
            break;

          case 6:
            byte0 = 8;
            break;

          case 8:
            byte0 = 6;
            break;

          case 7:
            byte0 = 0;
            break;
        }
        break;

      case 2:
      case 5:
        switch (i) {
          case 0:
            byte0 = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 1:
            byte0 = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 2:
            byte0 = 4;
            break;

          case 3:
            byte0 = 6;
            break;

          case 4:
            byte0 = (byte) GameCanvas.randomInt(2);
            break;

          case 5:
            byte0 = 8;
            break;

          case 6:
            byte0 = 10;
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
        switch (i) {
          case 0:
            byte0 = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 1:
            byte0 = (byte) (2 * GameCanvas.randomInt(2));
            break;

          case 2:
            byte0 = 4;
            break;

          case 3:
            byte0 = 6;
            break;

          case 4:
            byte0 = (byte) GameCanvas.randomInt(2);
            break;

          case 5:
            byte0 = 8;
            break;

          case 6:
            byte0 = 10;
            break;

          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      case 7:
        switch (i) {
          case 0:
            byte0 = 0;
            break;

          case 1:
            byte0 = 0;
            break;

          case 2:
            byte0 = 2;
            break;

          case 3:
            byte0 = 4;
            break;

          case 4:
            byte0 = 0;
            break;

          case 5:
            byte0 = 6;
            break;

          case 6:
            byte0 = 8;
            break;

          case 7:
          case 8:
          case 9:
          default:
            break;
        }
        break;

      case 14:
        switch (i) {
          case 0:
          case 1:
            byte0 = 0;
            break;

          case 3:
            byte0 = 2;
            break;

          case 5:
            byte0 = 6;
            break;

          case 6:
            byte0 = 8;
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

      case 15:
        switch (i) {
          case 0:
          case 1:
            byte0 = 0;
            break;

          case 2:
            byte0 = 2;
            break;

          case 3:
            byte0 = 4;
            break;

          case 5:
            byte0 = 8;
            break;

          case 6:
            byte0 = 10;
            break;

          case 8:
            byte0 = 6;
            break;

          case 10:
            byte0 = 12;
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

    return byte0;
  }

  public final boolean isInactive() {
    if (state[7] < 0)
      return true;
    return state[10] == 6;
  }

  public final boolean updateVisible() {
    boolean flag;
    if (flag = state[10] >= 0 || frames == null) {
      // Frameless objects count as visible one tile beyond the view. Characters with a negative
      // action are hidden.
      int i = frames == null ? 1 : 0;
      flag = state[0] >= game.viewState[2] - i &&
          state[0] < game.viewState[4] + i && state[1] >= game.viewState[3] - i &&
          state[1] < game.viewState[5] + i;
    }
    if (visible != flag) {
      game.dirtyFlags |= 2;
      visible = flag;
    }
    return flag;
  }

  /**
   * Sets abyte0[0] to the direction of the larger axis (0 down, 1 right, 2 up, 3 left) and
   * abyte0[2] to the opposite direction. Ties go to the horizontal axis.
   */
  public final void faceToward(byte abyte0[], int i, int j) {
    int k = i - stats[0];
    int l;
    if (Math.abs(l = j - stats[1]) > Math.abs(k))
      if (l > 0) {
        abyte0[0] = 0;
        abyte0[2] = 2;
      } else {
        abyte0[0] = 2;
        abyte0[2] = 0;
      }
    else if (k > 0) {
      abyte0[0] = 1;
      abyte0[2] = 3;
    } else {
      abyte0[0] = 3;
      abyte0[2] = 1;
    }
  }

  public final boolean collidesWith(short aword0[]) {
    int i = config >> 16 & 0xff;
    int j = config >> 24 & 0xff;
    // Frameless objects use half the board's tileRules[10] and tileRules[11] as their extent, while
    // inactive characters never collide.
    if (frames == null) {
      i = GameBoard.tileRules[10] / 2;
      j = GameBoard.tileRules[11] / 2;
    } else if (isInactive())
      return false;
    short aword1[];
    (aword1 = new short[4])[0] = (short) (stats[0] - i);
    aword1[1] = (short) (stats[1] - j);
    aword1[2] = (short) (stats[0] + i);
    aword1[3] = (short) (stats[1] + j);
    return GameBoard.overlaps(aword0, aword1);
  }

  public final short[] getBounds(Character character) {
    byte byte0 = character.state[12];
    short aword0[] = new short[4];
    if (byte0 == 14) {
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[character.state[7]][character.state[6]], aword0, -1);
    } else if (byte0 == 15) {
      // Boss 15 uses a fixed 60x24 box starting 30 pixels left of and 43 above its position.
      aword0[0] = (short) ((game.viewState[6] + character.stats[0]) - 30);
      aword0[1] = (short) ((game.viewState[7] + character.stats[1]) - 43);
      aword0[2] = (short) (aword0[0] + 60);
      aword0[3] = (short) (aword0[1] + 24);
    } else if (byte0 >= 0 && byte0 < boundsOffsets.length) {
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[character.state[7]][character.state[6]], aword0, 0);
      // Example for type 0: with a frame centre of (100, 200) the box spans x 91 to 109 and y 161
      // to 191. Types 8 to 13 get an all-zero box.
      aword0[0] = (short) ((aword0[0] + aword0[2]) / 2);
      aword0[1] = (short) ((aword0[1] + aword0[3]) / 2);
      aword0[0] += boundsOffsets[byte0][0];
      aword0[1] += boundsOffsets[byte0][1];
      aword0[2] = (short) (aword0[0] + boundsOffsets[byte0][2]);
      aword0[3] = (short) (aword0[1] + boundsOffsets[byte0][3]);
    }
    return aword0;
  }

  public final short[] getHitBox(Character character, int i) {
    short aword0[] = new short[4];
    fillHitBox(character, i, 0, aword0, false);
    return aword0;
  }

  /**
   * Writes into aword0 the damaging area of frame j of animation i. ai lists the frames that hit
   * and aai the matching part lists for computeBounds. With flag set, a frame that does not hit
   * returns false, so no damage is dealt that tick. Without flag, the first listed hit frame is
   * used, which lets the AI probe its reach.
   */
  public final boolean fillHitBox(Character character, int i, int j, short aword0[],
      boolean flag) {
    int ai[] = null;
    int aai[][] = null;
    switch (character.state[12]) {
      case 0:
        switch (i) {
          case 15:
          case 46:
          case 47:
            ai = (new int[] {
                2, 3
            });
            aai = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 14:
            ai = (new int[] {
                2, 3
            });
            aai = (new int[][] {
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
            ai = (new int[] {
                3, 4
            });
            aai = (new int[][] {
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
            ai = (new int[] {
                2, 3
            });
            aai = (new int[][] {
                {
                    -1
                }, {
                    -1
                }
            });
            break;

          case 16:
            ai = (new int[] {
                2, 3
            });
            aai = (new int[][] {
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
            ai = (new int[] {
                5, 6, 7
            });
            aai = (new int[][] {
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
            ai = (new int[] {
                5, 6, 7
            });
            aai = (new int[][] {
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
            if (j == frames[i].length - 1)
              return true;
            break;

          case 20:
            if (j == frames[i].length - 1)
              return true;
            break;

          case 27:
          case 57:
          case 59:
            if (j == frames[i].length - 1)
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
            if (j == frames[i].length - 1)
              return true;
            break;
        }
        break;

      case 5:
      case 2:
        switch (i) {
          case 6:
          case 7:
            ai = (new int[] {
                4, 5
            });
            aai = (new int[][] {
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
        switch (i) {
          case 6:
          case 7:
            ai = (new int[] {
                5, 6
            });
            aai = (new int[][] {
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
        switch (i) {
          case 4:
          case 5:
            ai = (new int[] {
                3, 4
            });
            aai = (new int[][] {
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
        switch (i) {
          case 4:
          case 5:
            ai = (new int[] {
                6, 7, 8
            });
            aai = (new int[][] {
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
        switch (i) {
          case 4:
          case 5:
            ai = (new int[] {
                7, 8, 9
            });
            aai = (new int[][] {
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
    if (ai != null && aai != null) {
      int k = -1;
      for (int l = 0; l < ai.length; l++)
        if (j == ai[l])
          k = l;

      if (flag) {
        if (k == -1)
          return false;
      } else if (k == -1)
        k = 0;
      GameBoard.renderer.computeBounds(game.viewState[6] + character.stats[0],
          game.viewState[7] + character.stats[1],
          character.frames[i][ai[k]], aword0, aai[k]);
      return true;
    }
    return false;
  }

  static {
    (moveTable = new byte[7][])[0] = (new byte[] {
        0, 5
    });
    // Row type - 1 lists the item ids that a killed monster of that type may drop.
    moveTable[1] = (new byte[] {
        0, 1, 5, 6, 11
    });
    moveTable[2] = (new byte[] {
        1, 6, 11, 12
    });
    moveTable[3] = (new byte[] {
        2, 3, 6, 7, 10, 12
    });
    moveTable[4] = (new byte[] {
        2, 3, 6, 7, 10, 12
    });
    moveTable[5] = (new byte[] {
        2, 4, 7, 8, 10, 12
    });
    moveTable[6] = (new byte[] {
        3, 4, 8, 9, 10
    });
    byte[] unusedIds = {
        10, 11, 12, 13
    };
  }
}
