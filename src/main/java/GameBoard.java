import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The world and the game flow: the current stage's map and characters, the play loop of state 5,
 * the opening story, the dialogue panel, the result screen, achievements and the save.
 */
public final class GameBoard {
  public static GameCanvas renderer;
  /** The play area clip: the whole screen. */
  public static short[] defaultBounds = {0, 0, 240, 320};
  /** Items lying on the map, byte[]{item, tile x, tile y}. */
  public static Vector drops;
  public static boolean hudVisible;
  public static boolean hasNextHint;
  public static String[] hintLines;
  public static int hintIndex;
  public static int side;
  public static int weaponIndex;
  public static int weaponX;
  /** Speaker names, indexed by weaponIndex. */
  public static String[] weaponNames;
  public static int panelState;
  public static boolean resetPending;
  public static boolean retryPending;
  public static boolean playerDead;
  public static boolean won;
  public static String message;
  public static String prevMessage;
  public static long lastTime;
  private static long prevTime;
  /** 0 down, 1 right, 2 up, 3 left. */
  public static int[][] moveDirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
  /** [0] is one tile in pixels, the distance a monster walks before it takes its next waypoint. */
  public static int[] waitTimes = {16};
  public static int[] tickCounts = new int[1];
  public static int stageNo;
  /** Level rules: [0] gate monster template, [1] minion template, [6] and [8] tile size, [10] and [11] extent of frameless objects. */
  public static byte[] tileRules;
  /** Start x, start y, exit x, exit y, next stage or -1. */
  public static int[] stepTable;
  public static short[] stepValues;
  public static int[] viewScale;
  /** Slot 0 is the play mode: 4 play, 6 pause menu. */
  private static int[] modeSlots = {4};
  private static int[] scriptCounts = new int[256];
  private static final String SAVE_NAME = "save";
  private static final String[] MENU_ITEMS = {"继续游戏", "保存进度", "技能", "返回菜单"};
  private static final String[] EVENT_NAMES = {"初次升级", "十次升级", "三十次升级", "初次命中", "十次命中",
      "三十次命中", "初次击杀", "十次击杀", "三十次击杀", "初得金钱", "十得金钱", "三十得金钱", "", "", "",
      "击败守门魔", "发现秘境", "击败魔王", "", "", "初次倒下"};
  private static final int[] EVENT_GOALS = {1, 10, 30};
  /** The unlockFlags bit of each triple's first goal: retry, double experience, double damage, halved damage taken. */
  private static final int[] REWARD_BITS = {0, 4, 5, 6};
  private static final String[] ITEM_NAMES = {"武器", "武器", "武器", "武器", "武器", "护甲", "护甲", "护甲",
      "护甲", "护甲", "药水", "勇气", "力量"};

  public Player player;
  public Vector entities;
  public Vector monsters;
  public int dirtyFlags;
  /** [0..1] scratch tile, [2..5] visible tiles (right and bottom exclusive), [6..7] map-to-screen offset. */
  public short[] viewState;
  /** [8..9] map size in pixels, [10..11] in tiles. */
  public short[] statusValues;
  public int[][] keyTables;
  public int[][] actionTable;
  public short[] tileData;
  public String[][] messageTexts;
  public int[][] messageIds;
  public int[] lightLevels;
  public byte[] lightFlags;
  public byte[] levelData;
  public boolean reloadLevel;
  public boolean pendingInit;
  public int unlockFlags;
  /** The stats table: rows 0..28 the player's levels, 29 on the monsters. */
  public Vector stageData;
  public byte[] heroState = new byte[3];
  public int lastHp;
  public int[][] spawnTable = new int[2][4];
  public String[] skillNames = new String[13];
  public int[] skillMax = new int[13];
  public int shakeOffset;
  private int[] eventCounts = new int[21];
  private int lastKeys;
  private int menuIndex;
  private boolean cycleEnded;
  private int comboKey;
  private Character touched;
  private int stageExp;
  private int stageMoney;

  public GameBoard(GameCanvas canvas, int levelCount) {
    renderer = canvas;
    keyTables = new int[2][];
    statusValues = new short[12];
    viewState = new short[8];
    viewScale = new int[2];
    entities = new Vector();
    monsters = new Vector();
    stageData = new Vector();
    GameCanvas.loadTable(0, stageData);
    weaponNames = GameCanvas.splitLines(GameCanvas.stringTable[6]);
    Vector skills = new Vector();
    GameCanvas.loadTable(1, skills);
    String[] name = new String[1];
    for (int i = 0; i < skillNames.length; i++) {
      GameCanvas.accessField(skills, i, 0, 0, name, false);
      skillNames[i] = name[0];
      skillMax[i] = GameCanvas.accessField(skills, i, 1, 0, null, false);
    }
  }

  public static int modeSlot(int index, int value, boolean write) {
    if (write)
      modeSlots[index] = value;
    return modeSlots[index];
  }

  /** Reads or writes the script counter of a message block (how often its lines were said). */
  public static int scriptCount(int bank, int index, int value, boolean write) {
    // bank is ignored; counts are keyed by index alone, which must lie in 0..255.
    if (write)
      scriptCounts[index] = value;
    return scriptCounts[index];
  }

  public static boolean overlaps(short[] a, short[] b) {
    // Boxes are {left, top, right, bottom} with exclusive right and bottom, so boxes sharing only
    // an edge do not overlap: {0, 0, 16, 16} and {16, 0, 32, 16} give false.
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  // ---------------------------------------------------------------- geometry

  public final void tileBounds(int tx, int ty, short[] out) {
    // Writes the tile's centre pixel, not its corner: with 16-px tiles, tile (3, 10) gives (56,
    // 168).
    out[0] = (short) (tx * tileRules[6] + tileRules[6] / 2);
    out[1] = (short) (ty * tileRules[8] + tileRules[8] / 2);
  }

  /**
   * The tile under a pixel position. It is not kept inside the map: minions and traps are removed
   * once their tile has passed the view's edge. With clamp, negative pixels round down.
   */
  public final void locate(int px, int py, short[] out, boolean clamp) {
    if (out == null)
      out = viewState;
    // Java division truncates toward zero, so with clamp a negative pixel is floored: px = -1
    // gives tile -1 and px = -17 gives -2, where plain division gives 0 and -1.
    out[0] = (short) (clamp && px < 0 ? (px + 1) / tileRules[6] - 1 : px / tileRules[6]);
    out[1] = (short) (clamp && py < 0 ? (py + 1) / tileRules[8] - 1 : py / tileRules[8]);
  }

  /** Centres the view on a pixel position, kept inside the map. */
  public final void placeAt(int px, int py, boolean b) {
    // A map no wider than the screen is centred; a wider one follows px but stays within 240 -
    // width..0. Example with a 320-px map: px 40 gives 0, px 300 gives -80.
    int ox = statusValues[8] <= 240 ? (240 - statusValues[8]) / 2
        : Math.max(240 - statusValues[8], Math.min(0, 120 - px));
    int oy = statusValues[9] <= 320 ? (320 - statusValues[9]) / 2
        : Math.max(320 - statusValues[9], Math.min(0, 160 - py));
    viewState[6] = (short) ox;
    viewState[7] = (short) oy;
    short left = (short) Math.max(0, -ox / tileRules[6]);
    short top = (short) Math.max(0, -oy / tileRules[8]);
    // Right and bottom round up so a partly visible tile is still drawn; with ox = -84, left is 5
    // and right is min(20, 21) = 20.
    short right = (short) Math.min(statusValues[10], (240 - ox + tileRules[6] - 1) / tileRules[6]);
    short bottom = (short) Math.min(statusValues[11], (320 - oy + tileRules[8] - 1) / tileRules[8]);
    // Bit 2 makes refreshEntities rebuild the draw list; b forces that even when the visible tiles
    // are unchanged.
    if (b || left != viewState[2] || top != viewState[3] || right != viewState[4] ||
        bottom != viewState[5])
      dirtyFlags |= 2;
    viewState[2] = left;
    viewState[3] = top;
    viewState[4] = right;
    viewState[5] = bottom;
  }

  public final void moveTo(int tx, int ty, boolean b) {
    short[] pos = new short[2];
    tileBounds(tx, ty, pos);
    placeAt(pos[0], pos[1], b);
  }

  /**
   * Returns self when the box of half-size hw x hh at (x, y) leaves the map or touches a blocked
   * cell, else the first other character it touches, else null.
   */
  public final Character findOccupant(int x, int y, int hw, int hh, Character self) {
    short[] box = {(short) (x - hw), (short) (y - hh), (short) (x + hw), (short) (y + hh)};
    if (box[0] < 0 || box[1] < 0 || box[2] > statusValues[8] || box[3] > statusValues[9])
      return self;
    // The box is right- and bottom-exclusive, hence the - 1: a box ending on a tile edge does not
    // test the next tile. The bounds check above keeps these divisions on non-negative values.
    for (int ty = box[1] / tileRules[8]; ty <= (box[3] - 1) / tileRules[8]; ty++)
      for (int tx = box[0] / tileRules[6]; tx <= (box[2] - 1) / tileRules[6]; tx++)
        if ((actionTable[ty][tx] & 0x1000) != 0)
          return self;
    // Monsters are tested before the hero, so a monster is returned when both touch.
    for (int i = 0; i < monsters.size(); i++) {
      Character other = (Character) monsters.elementAt(i);
      if (other != self && other.collidesWith(box))
        return other;
    }
    if (player != self && player.collidesWith(box))
      return player;
    return null;
  }

  // ---------------------------------------------------------------- session and stages

  /** A fresh session: new hero on stage 0, counters and flags cleared. */
  public final void startSequence() {
    stageNo = 0;
    player = new Player(this);
    pendingInit = true;
    unlockFlags = 0;
    eventCounts = new int[21];
    scriptCounts = new int[256];
    Player.keyCodes = new byte[] {-1, -1, -1, -1};
    Player.activeSkill = -1;
    drops = null;
    message = null;
    hudVisible = false;
    panelState = 0;
    won = false;
    resetPending = false;
    playerDead = false;
    retryPending = false;
    modeSlot(0, 4, true);
  }

  /** Loads stage 0 and the opening's background; true when ready. */
  public final boolean prepare() {
    try {
      renderer.loadBoardLevel(0, this, true);
      renderer.bgImage = Image.createImage("/bg");
      panelState = 0;
      return true;
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
  }

  /** Enters the current stage for play; true when done. */
  public final boolean resetScene() {
    if (!renderer.loadBoardLevel(stageNo, this, true))
      return false;
    // Per-stage values are copied only after loadBoardLevel has replaced tileRules.
    waitTimes[0] = tileRules[6];
    spawnTable[1][2] = tileRules[0];
    spawnTable[1][3] = tileRules[1];
    for (int t = 0; t < keyTables[0].length; t++) {
      int c = keyTables[0][t];
      Character character = new Character(this, 0, 0);
      // A template without animations becomes a frameless character such as the sign's trigger: it
      // gets no frames and no action, and refreshEntities never adds it to the draw list.
      if (GameCanvas.animTable[c].length == 0) {
        character.initialize(stepValues[2 * t], stepValues[2 * t + 1], null, 0, keyTables[1][t]);
      } else {
        character.initialize(stepValues[2 * t], stepValues[2 * t + 1], GameCanvas.animTable[c],
            GameCanvas.configTable[c], keyTables[1][t]);
        character.setAction(0, 0);
      }
      monsters.addElement(character);
    }
    int c = spawnTable[0][0];
    player.initialize(stepTable[0], stepTable[1], GameCanvas.animTable[c], GameCanvas.configTable[c], 0);
    player.setAction(0, 0);
    Player.activeSkill = -1;
    drops = null;
    Character.killCount = 0;
    // Snapshots the hero's totals so drawResult can show what this stage earned.
    stageExp = player.totalExp;
    stageMoney = player.money;
    renderer.loadSpriteSet(31, GameCanvas.numberFont, false);
    renderer.loadSpriteSet(32, GameCanvas.critNumberFont, false);
    modeSlot(0, 4, true);
    hudVisible = false;
    message = null;
    moveTo(stepTable[0], stepTable[1], true);
    refreshEntities();
    GameCanvas.stageCleared = true;
    renderer.startLoading();
    return true;
  }

  /** Continue: enters the stage read by resetSession, unless the save could not be read. */
  public final void unloadLevel() {
    // State 19 is set by resetSession when the save could not be read.
    if (GameCanvas.state != 19)
      resetScene();
  }

  public static boolean hasSave() {
    try {
      // With false no store is created; a missing store throws and counts as no save.
      RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
      int count = store.getNumRecords();
      store.closeRecordStore();
      return count > 0;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * The field order must match resetSession's reads exactly; nothing in the record marks where a
   * field starts.
   */
  private final void save() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(stageNo);
    out.writeByte(player.state[5]);
    for (int i = 0; i < player.stats.length; i++)
      out.writeShort(player.stats[i]);
    out.writeInt(player.totalExp);
    out.writeShort(player.expInLevel);
    out.writeInt(player.money);
    out.writeByte(player.potions);
    out.writeByte(player.skillPointsSpent);
    out.write(player.skillCounts);
    out.write(Player.keyCodes);
    out.writeByte(player.weaponTier);
    out.writeInt(unlockFlags);
    byte[] data = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
    // The store only ever holds this one record; a new store numbers its first record 1, which
    // setRecord then overwrites.
    if (store.getNumRecords() == 0)
      store.addRecord(data, 0, data.length);
    else
      store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }

  /** Reads the save into a new session; state 19 when it cannot be read. */
  public static void resetSession() {
    GameBoard board = GameCanvas.gameBoard;
    board.startSequence();
    // startSequence sets pendingInit; a loaded session clears it again.
    board.pendingInit = false;
    Player hero = board.player;
    try {
      RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      stageNo = in.readByte();
      hero.state[5] = in.readByte();
      for (int i = 0; i < hero.stats.length; i++)
        hero.stats[i] = in.readShort();
      hero.totalExp = in.readInt();
      hero.expInLevel = in.readShort();
      hero.money = in.readInt();
      hero.potions = in.readByte();
      hero.skillPointsSpent = in.readByte();
      in.readFully(hero.skillCounts);
      in.readFully(Player.keyCodes);
      hero.weaponTier = in.readByte();
      board.unlockFlags = in.readInt();
    } catch (Exception exception) {
      // Fields read before the failure stay in the new session; state 19 makes unloadLevel skip
      // entering a stage.
      GameCanvas.state = 19;
    }
  }

  /** Back to the main menu through the loading screen. */
  public final void restartLevel() {
    GameCanvas.resetBoard(this);
    drops = null;
    GameCanvas.stageCleared = false;
    GameCanvas.playing = false;
    GameCanvas.screenPending = false;
    hudVisible = false;
    hasNextHint = false;
    panelState = 0;
    reloadLevel = true;
    // a key still held from play must not act on the menu
    GameCanvas.clearKeys();
    renderer.loadMenuSets();
    try {
      renderer.scrollImage = Image.createImage("/c");
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    renderer.startLoading();
  }

  public final void release() {
    GameCanvas.resetBoard(this);
    SoundPlayer.stop();
  }

  // ---------------------------------------------------------------- events and scripts

  /** Shows a message for 3 s; one posted while another still shows keeps that one in the line above. */
  private static void post(String text) {
    // The replaced message moves to the line above and keeps its own start time, so it disappears
    // 3 s after it was first posted.
    if (message != null)
      prevMessage = message;
    prevTime = lastTime;
    message = text;
    lastTime = System.currentTimeMillis();
  }

  /**
   * Counts an achievement event. Ids come in triples (0-2 levels, 3-5 hits, 6-8 kills, 9-11
   * money) whose goals are 1, 10 and 30 calls; 15, 16, 17 and 20 have a goal of 1. The first goal
   * of a triple unlocks a reward bit, every other goal gives a potion.
   */
  public final void triggerEvent(int id) {
    // Ids outside the listed ones get goal 0 and are never counted. Each id has its own counter,
    // so a hit must be reported under 3, 4 and 5 alike for their goals of 1, 10 and 30 to be met.
    // The counter must equal the goal exactly, so each goal pays out once.
    int goal = id < 12 ? EVENT_GOALS[id % 3] : (id == 15 || id == 16 || id == 17 || id == 20) ? 1 : 0;
    if (goal == 0 || ++eventCounts[id] != goal)
      return;
    if (id < 12 && id % 3 == 0) {
      // Example: id 3 (first hit) sets bit REWARD_BITS[1] = 4.
      unlockFlags |= 1 << REWARD_BITS[id / 3];
      post("成就：" + EVENT_NAMES[id] + "，获得奖励");
    } else {
      // Potions are capped at 5.
      if (player.potions < 5)
        player.potions++;
      post("成就：" + EVENT_NAMES[id] + "，获得药水");
    }
  }

  /**
   * Opens the dialogue panel with every script line of the given kind (0 talk, 1 touch, 2 killed)
   * whose text exists; returns whether any did.
   */
  public final boolean tryStep(int[] script, int kind, int talked, int progress, String[] texts,
      Character who) {
    StringBuffer text = new StringBuffer();
    int first = -1;
    // Lines of another kind, or whose text index is past texts, are skipped; the rest are joined
    // with newlines in script order.
    for (int i = 0; script != null && texts != null && i < script.length; i++) {
      int line = script[i];
      if ((line >> 24 & 15) != kind || (line & 0xFFFF) >= texts.length)
        continue;
      if (first == -1)
        first = line;
      else
        text.append('\n');
      text.append(texts[line & 0xFFFF]);
    }
    if (first == -1)
      return false;
    // Only the first matching line sets the speaker and the tab side.
    weaponIndex = first >> 16 & 255;
    side = first >> 28 & 1;
    weaponX = side == 1 ? 30 : 210;
    hintLines = GameCanvas.wrapText(text.toString(), 200);
    hintIndex = 0;
    hasNextHint = true;
    hudVisible = true;
    // Records how often this block was said, keyed by the character's state[8].
    scriptCount(-1, who.state[8], talked + 1, true);
    return true;
  }

  // ---------------------------------------------------------------- play (state 5)

  private final void refreshEntities() {
    for (int i = 0; i < monsters.size(); i++)
      ((Character) monsters.elementAt(i)).updateVisible();
    // Visibility is refreshed every frame, the draw list only when placeAt marked it dirty.
    if ((dirtyFlags & 2) == 0)
      return;
    dirtyFlags &= ~2;
    entities.removeAllElements();
    // While a retry is pending after the hero's death, he is left out of the list.
    if (!retryPending)
      entities.addElement(player);
    for (int i = 0; i < monsters.size(); i++) {
      Character character = (Character) monsters.elementAt(i);
      if (character.frames != null && character.visible)
        entities.addElement(character);
    }
  }

  /**
   * Ticks may remove monsters from the Vector; iterating over a copy keeps that from skipping
   * elements.
   */
  private static Vector copy(Vector vector) {
    Vector result = new Vector();
    for (int i = 0; i < vector.size(); i++)
      result.addElement(vector.elementAt(i));
    return result;
  }

  /** The character one step ahead of the hero, in its direction. */
  private final Character ahead(int distance) {
    int x = player.stats[0] + moveDirs[player.state[9]][0] * distance;
    int y = player.stats[1] + moveDirs[player.state[9]][1] * distance;
    Character other = findOccupant(x, y, player.config >> 16 & 0xff, player.config >> 24 & 0xff, player);
    return other == player ? null : other;
  }

  /** One frame of play; false once when the hero has died. */
  public final boolean processInput(int keys) {
    // fresh holds only keys pressed since the previous frame; keys holds everything held.
    int fresh = keys & ~lastKeys;
    lastKeys = keys;
    refreshEntities();
    // While the dialogue shows, play is frozen; each confirm press pages on by two lines, and the
    // panel closes after the last page.
    if (hudVisible) {
      if ((fresh & 49184) != 0) {
        hintIndex += 2;
        if (hintIndex >= hintLines.length) {
          hudVisible = false;
          hasNextHint = false;
          hintIndex = 0;
        }
      }
      return true;
    }
    if (modeSlot(0, 0, false) == 6) {
      updateMenu(fresh);
      return true;
    }
    if ((fresh & 65536) != 0) {
      modeSlot(0, 6, true);
      menuIndex = 0;
      return true;
    }
    // A queued combo press is dropped once the hero leaves state 3.
    if (player.state[10] != 3)
      comboKey = 0;
    if (player.state[10] != 6) {
      if ((keys & 15700) != 0) {
        // arrows and 2, 4, 6, 8: the first press turns, holding walks
        player.handleKey(keys, true);
        // touched keeps tick(1) from firing again on the same frameless character until the hero
        // faces another one or lets go.
        Character other = ahead(player.state[13]);
        if (other != null && other.frames == null && other != touched)
          other.tick(1, keys);
        touched = other;
      } else if ((fresh & 17066) != 0 && player.state[10] == 3 && !cycleEnded) {
        // pressed during a swing: the combo goes on when the swing ends (Character.tick steps it)
        comboKey = fresh;
      } else if ((fresh & 17066) != 0 || comboKey != 0 && cycleEnded) {
        // fire and 5 attack unless they talk to the character ahead; 1, 3, 7, 9 use skills
        int key = fresh != 0 ? fresh : comboKey;
        comboKey = 0;
        Character other = (key & 16416) != 0 ? ahead(tileRules[6]) : null;
        // tick(0) returning true means the character took the press as talk; otherwise the hero
        // acts on it.
        if (other == null || !other.tick(0, key))
          player.handleKey(key, true);
      } else if (keys == 0) {
        touched = null;
        if (player.state[10] == 2 || player.state[10] == 3 && cycleEnded)
          player.handleKey(0, true);
      }
    }
    // The frame index from before the hero's tick; if it drops during a swing, the swing has
    // wrapped and the cycle has ended.
    int frame = player.state[6];
    Vector all = copy(monsters);
    player.tick(-1, keys);
    for (int i = 0; i < all.size(); i++)
      ((Character) all.elementAt(i)).tick(-1, keys);
    tickCounts[0]++;
    cycleEnded = player.state[10] == 3 && player.state[6] < frame;
    // Winning is handled before death, so a frame with both counts as a win.
    if (won) {
      won = false;
      resetPending = true;
      hudVisible = false;
      return true;
    }
    if (playerDead) {
      playerDead = false;
      retryPending = true;
      // The only false return; clearing the flag makes it happen once.
      return false;
    }
    pickUpDrops();
    // The exit only counts when a next stage exists; the last level has -1 there.
    if (stepTable[4] >= 0 && player.state[0] == stepTable[2] && player.state[1] == stepTable[3])
      GameCanvas.state = 20;
    return true;
  }

  private final void pickUpDrops() {
    for (int i = 0; drops != null && i < drops.size(); i++) {
      byte[] drop = (byte[]) drops.elementAt(i);
      if (drop[1] != player.state[0] || drop[2] != player.state[1])
        continue;
      // Steps i back so the element that shifts into this slot is not skipped.
      drops.removeElementAt(i--);
      int item = drop[0];
      if (item < 5) {
        // A weapon only ever raises the tier, to item + 1.
        if (player.weaponTier < item + 1)
          player.weaponTier = (byte) (item + 1);
      } else if (item < 10) {
        player.boostDefense();
      } else if (item == 10) {
        if (player.potions < 5)
          player.potions++;
      } else if (item == 11) {
        player.boostMorale();
      } else {
        player.applyLevelUp();
      }
      post("得到" + ITEM_NAMES[item]);
    }
  }

  private final void updateMenu(int fresh) {
    // Adding length - 1 before the modulo steps back without going negative: from 0 it goes to 3.
    if ((fresh & 1028) != 0)
      menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
    else if ((fresh & 2304) != 0)
      menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
    else if ((fresh & 65536) != 0)
      modeSlot(0, 4, true);
    else if ((fresh & 49184) != 0) {
      switch (menuIndex) {
        case 0:
          modeSlot(0, 4, true);
          break;
        case 1:
          try {
            save();
            post(GameCanvas.promptLabels[2]);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          // Play resumes whether or not saving worked; the success prompt shows only when save()
          // returned.
          modeSlot(0, 4, true);
          break;
        case 2:
          modeSlot(0, 4, true);
          GameCanvas.screens = new Scene[] {new Scene()};
          GameCanvas.currentScreen = 0;
          GameCanvas.screenPending = true;
          renderer.startLoading();
          GameCanvas.clearKeys();
          break;
        case 3:
          restartLevel();
          break;
      }
    }
  }

  public final void drawSelect(Graphics g) {
    int tw = tileRules[6];
    int th = tileRules[8];
    // Only the tiles placeAt marked visible are drawn, with the BLOCKED bit masked off.
    for (int ty = viewState[3]; ty < viewState[5]; ty++)
      for (int tx = viewState[2]; tx < viewState[4]; tx++)
        GameCanvas.drawTile(g, actionTable[ty][tx] & 0xFFF, tx * tw + tw / 2 + viewState[6],
            ty * th + th / 2 + viewState[7], defaultBounds, 0);
    for (int i = 0; drops != null && i < drops.size(); i++) {
      byte[] drop = (byte[]) drops.elementAt(i);
      GameCanvas.drawVectorFrame(g, GameCanvas.iconSprites, drop[1] * tw + tw / 2 + viewState[6],
          drop[2] * th + th / 2 + viewState[7], drop[0], -1);
    }
    // Sorted by y on a copy, so characters lower on screen are drawn over those above them.
    Vector sorted = copy(entities);
    for (int i = 0; i < sorted.size(); i++)
      for (int j = i + 1; j < sorted.size(); j++)
        if (((Character) sorted.elementAt(j)).stats[1] < ((Character) sorted.elementAt(i)).stats[1]) {
          Object swap = sorted.elementAt(i);
          sorted.setElementAt(sorted.elementAt(j), i);
          sorted.setElementAt(swap, j);
        }
    for (int i = 0; i < sorted.size(); i++)
      ((Character) sorted.elementAt(i)).draw(g, defaultBounds);
    // Character drawing may narrow the clip; the HUD needs the whole screen again.
    g.setClip(0, 0, 240, 320);
    GameCanvas.drawVectorFrame(g, GameCanvas.hudSprites, 120, 160, 0, -1);
    drawBar(g, 4, 4, player.stats[3], player.stats[2], 0xE02020);
    drawBar(g, 4, 14, player.stats[5], player.stats[4], 0x2060E0);
    g.setColor(0xFFFFFF);
    g.drawString("Lv", 76, 2, 20);
    GameCanvas.drawNumberLeft(g, GameCanvas.numberFont, 98, 12, player.state[5]);
    g.drawString("$", 126, 2, 20);
    GameCanvas.drawNumberLeft(g, GameCanvas.numberFont, 140, 12, player.money);
    g.drawString("药", 196, 2, 20);
    GameCanvas.drawNumberLeft(g, GameCanvas.numberFont, 218, 12, player.potions);
    if (message != null && System.currentTimeMillis() - lastTime < 3000L) {
      g.setColor(0xFFFF80);
      g.drawString(message, 120, 40, 17);
      if (prevMessage != null && System.currentTimeMillis() - prevTime < 3000L)
        g.drawString(prevMessage, 120, 40 - GameCanvas.lineHeight, 17);
    }
    if (modeSlot(0, 0, false) == 6) {
      g.setColor(0x202040);
      g.fillRect(60, 100, 120, 110);
      for (int i = 0; i < MENU_ITEMS.length; i++) {
        g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(MENU_ITEMS[i], 120, 110 + i * 25, 17);
      }
    }
  }

  private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
    g.setColor(0x404040);
    g.fillRect(x, y, 60, 7);
    g.setColor(color);
    // A max of 0 draws only the empty bar, avoiding a division by zero; a negative value fills
    // nothing. Example: 300 of 600 fills 30 px.
    if (max > 0)
      g.fillRect(x, y, 60 * Math.max(0, value) / max, 7);
  }

  // ---------------------------------------------------------------- opening story (state 13)

  public final void updatePlay(int key) {
    if ((key & 49184) == 0)
      return;
    // Ten panels, 0..9; the tenth press leaves the opening, so drawWorld never indexes past the
    // last.
    if (++panelState < 10)
      return;
    // the story ends: free what '#' frees but the score font, which state 22 draws with its scroll
    renderer.leaveOpening();
    GameCanvas.scrollPos = GameCanvas.bottomY;
    GameCanvas.state = 22;
  }

  public final void drawWorld(Graphics g) {
    Vector[] panels = {GameCanvas.panelSpriteA, GameCanvas.panelSpriteB, GameCanvas.panelSpriteC,
        GameCanvas.panelSpriteD, GameCanvas.panelSpriteE, GameCanvas.panelSpriteF,
        GameCanvas.panelSpriteG, GameCanvas.panelSpriteH, GameCanvas.panelSpriteI,
        GameCanvas.panelSpriteJ};
    GameCanvas.drawVectorFrame(g, panels[panelState], 120, 160, 0, -1);
  }

  public final void drawHud(Graphics g) {
    String[] texts = messageTexts[0];
    if (texts == null || panelState >= texts.length)
      return;
    // The panel index also picks the story line from block 0.
    String[] lines = GameCanvas.wrapText(texts[panelState], 220);
    g.setColor(0xFFFFFF);
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], 10, 240 + i * GameCanvas.lineHeight, 20);
  }

  // ---------------------------------------------------------------- result (state 20)

  public final void updateResult(int key) {
    if ((key & 49184) == 0)
      return;
    // The next stage comes from the step table of the stage just cleared.
    stageNo = stepTable[4];
    resetScene();
  }

  public final void drawResult(Graphics g) {
    g.setColor(0xFFFFFF);
    g.drawString("过关", 120, 80, 17);
    // killCount is reset whenever a stage is entered, so this counts the cleared stage only.
    g.drawString("击杀：" + Character.killCount, 60, 130, 20);
    g.drawString("经验：" + (player.totalExp - stageExp), 60, 155, 20);
    g.drawString("金钱：" + (player.money - stageMoney), 60, 180, 20);
    g.drawString("按5键继续", 120, 280, 17);
  }
}
