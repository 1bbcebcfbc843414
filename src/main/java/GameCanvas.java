/*
 * Runs a full-screen MIDP game on one canvas: the constructor parses a packed resource into static
 * tables and then starts a thread that runs a state machine keyed on the static state byte, while
 * paint draws whatever that state needs. Offset tables point into the in-memory resource, so
 * sprite sets, data tables and levels are parsed only when asked for. Images from a second
 * resource go into a reference-counted cache: loaders mostly just count, and a later pass, such as
 * the loading state 15, decodes every counted image and drops the rest. keyPressed turns key
 * events into bit flags that readKeys latches once per game pass and clearKeys empties after a
 * state has handled them. Shared helpers draw packed frames, tiles, digits and translucent fills,
 * and also wrap text and roll random numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Set by showNotify when the canvas comes back during play (state 13). While it is set, state 13
   * ignores every key except the 65536 bit, and paint shows the pause text instead of the world.
   */
  public static boolean inGameMenu;

  public Image bgImage;

  public Image scrollImage;

  /**
   * Horizontal offset of the scrolling menu background. paint moves it by -2 and resets it to 0
   * once it passes -240, so the image and its copy at 240 + scrollX together cover the 240-pixel
   * width.
   */
  public static int scrollX;

  /**
   * Offset of bgImage during play. paint advances it by one per frame and wraps it from above 240
   * back to 80.
   */
  public static int bgScrollX;

  public static boolean playing;

  /**
   * When set, paint covers the whole screen with fadeColor through fillColorRect after everything
   * else. The colour's alpha byte decides between an opaque fill, a blended overlay or nothing.
   */
  public static boolean fadeEnabled;

  public static int fadeColor;

  /**
   * While set, paint draws six black bars of width wipeOffset, one per 40-pixel column.
   */
  public static boolean wipeActive;

  public static int wipeOffset;

  /**
   * Key bits latched by the most recent readKeys call, with bit values as assigned by mapKey.
   */
  public static int keysPressed;

  public static int keysReleased;

  /**
   * Bit of the last key pressed, written by keyPressed and cleared by keyReleased or clearKeys. It
   * holds one key at a time because each press overwrites it.
   */
  public static int pendingKeys;

  public static int pendingReleased;

  /**
   * Keys accumulated across readKeys calls: each call adds the presses latched last time and
   * removes the releases latched last time.
   */
  public static int keysHeld;

  /**
   * The whole packed resource kept in memory. Its first four bytes are left zero and the rest is
   * the file after its header int, so the offsets in offsetTable count from the start of the file.
   */
  public static byte[] resourceBytes;

  /**
   * Decoded images by image id. An entry is filled or cleared only during a mode-2 pass of
   * updateImageRefs or releaseImageRefs.
   */
  public static Image[] imageCache;

  /**
   * Per-image reference counts, raised by the sprite sets and levels that use an image and lowered
   * when they are released. A count of zero or less lets the next load pass drop the image.
   */
  public static byte[] imageRefCount;

  /**
   * Offset tables from the resource header, one int array per table. An entry is null when its
   * table is empty.
   */
  public static int[][] offsetTable;

  /**
   * Two packed ints per tile. The first holds the image index and the biased source position; the
   * second holds the transform and the size. drawTile and computeBounds decode them.
   */
  public static int[] spriteData;

  /**
   * Animation frames. Each is an int array of parts, and each part packs a tile id and a signed
   * offset from the frame centre.
   */
  public static int[][] frameTable;

  /**
   * One row per entry read after the frame table, each row a list of int arrays. Rows line up with
   * configTable.
   */
  public static int[][][] animTable;

  /**
   * One int per entry. loadBoardLevel takes the low four bits of the entry for a tile key as that
   * tile's initial light flags.
   */
  public static int[] configTable;

  /**
   * Strings from the resource. The constructor splits or wraps entries 0 to 6 into the label
   * arrays.
   */
  public static String[] stringTable;

  public static int[] metaData;

  public static Font smallFont;

  public static byte lineHeight;

  public static Font largeFont;

  /**
   * Loading bar value, 0 to 100. updateImageRefs adds one per image while loadingActive is set,
   * and state 15 tops it up to 100.
   */
  public static byte loadProgress;

  public static boolean loadingActive;

  /**
   * Keeps the cover-screen loop in run going. It is cleared once the cover has been shown long
   * enough and state 1 is reached.
   */
  public static boolean running;

  public static int alphaAccum;

  /**
   * Current screen of the state machine: run handles its input and paint draws it. The value -1
   * from the static block matches no case, so nothing is handled or drawn until a state is set.
   */
  public static byte state;

  public static Vector messageLines;

  public static Scene[] screens;

  public static int currentScreen;

  public static Vector reserveListN;

  public static Vector reserveListO;

  public static Vector reserveListP;

  public static Vector spareVector;

  public static boolean screenPending;

  public static boolean stageCleared;

  private Image coverImage;

  public static Vector menuSpriteA;

  public static Vector menuSpriteB;

  public static Vector menuSpriteC;

  public static Vector menuSpriteD;

  public static Vector menuSpriteE;

  public static Vector menuSpriteF;

  public static Vector selectSprite;

  public static Vector unselectSprite;

  public static Vector uiSprite;

  public static Vector panelSpriteA;

  public static Vector panelSpriteB;

  public static Vector panelSpriteC;

  public static Vector panelSpriteD;

  public static Vector panelSpriteE;

  public static Vector panelSpriteF;

  public static Vector panelSpriteG;

  public static Vector panelSpriteH;

  public static Vector panelSpriteI;

  public static Vector panelSpriteJ;

  public static Vector numberFont;

  public static Vector critNumberFont;

  public static Vector reserveSpriteG;

  public static Vector reserveSpriteH;

  public static Vector[] poolVectors;

  public static Vector helpSprite;

  public static String[] startLabels;

  public static String[] creditLines;

  public static String[] buttonLabels;

  public static String[] settingsLabels;

  public static String[] menuLabels;

  public static String[] promptLabels;

  public int[] xPositions;

  public int[] offsetValues;

  /**
   * The single board, built by the constructor with the number of levels in offsetTable[5]. Static
   * helpers such as drawTile read its shake offset.
   */
  public static GameBoard gameBoard;

  public static Random rng;

  private final String[] tipTexts;

  /**
   * Index of the tip in tipTexts that the loading screen shows, picked from 0 to 9 by
   * startLoading.
   */
  private byte tipIndex;

  /**
   * While set, the intro first shows the logo and star for two seconds before asking about sound.
   */
  public static boolean splashPending;

  /**
   * Keeps runIntro stepping through splashScript. It is cleared after the last row has played.
   */
  public static boolean introActive;

  /**
   * Row of splashScript that drawIntro draws. runIntro advances it after each row's delay.
   */
  public static int splashStep;

  public Image logoBackground;

  public Image gameLogo;

  public Image[] logoFrames;

  public Image logoPartA;

  public Image logoPartB;

  public Image starImage;

  public Image soundAskImage;

  public Image endImage;

  /**
   * Values compared with the second column of a kind-5 splashScript entry to pick which logo part
   * drawIntro draws.
   */
  public int[] colorIndexes;

  /**
   * Minimum milliseconds between intro steps, and the delay of most splashScript rows. The
   * constructor copies the value into the script as it builds it, so a later change affects only
   * the pacing check in runIntro.
   */
  public static int frameDelay;

  /**
   * Holds the intro on the sound question until keyPressed sees key code -6 or -7.
   */
  public static boolean waitingInput;

  public long lastFrameTime;

  /**
   * Set when a key dismisses the press-any-key screen while music was on with a track set. run
   * then shows the wait message until frameCounter passes 250, and then plays the current track
   * again.
   */
  public static boolean waitingLoad;

  public static Vector scoreSprite;

  /**
   * Scroll distance of the credit text: the credits end once scrollPos drops below 100 minus this
   * value.
   */
  public int scrollLimit;

  public static Vector titleSprite;

  public static Vector creditsSprite;

  public static Vector backdropSprite;

  public static Vector pauseSprite;

  public static Vector sparkSprite;

  /**
   * Intro script. Each row holds a frame kind and a value for each of three logo slots in columns
   * 0 to 5, and the row's delay in milliseconds in column 6. Kind -1 hides a slot; kinds 3 and 4
   * move it to the left or right x position; kind 5 draws a logo part chosen by the second value.
   * drawIntro does not read the eighth value that some rows carry.
   */
  public int[][] splashScript;

  public static Vector mainSprites;

  public static Vector hudSprites;

  public static Vector iconSprites;

  /**
   * Y of the first line on screen 7. paint moves it down one line at a time and resets it to 60
   * after the last line, so every paint starts at 60.
   */
  public static int helpY;

  /**
   * Y of the first line of the scrolling text in state 9. It moves up one pixel per game pass and
   * wraps back to 280 once it is below -460.
   */
  public static int settingsY;

  /**
   * Y of the first credit line. States 21 and 22 lower it by one each pass, and it is reset to
   * bottomY when the credits finish.
   */
  public static int scrollPos;

  public static boolean musicOn;

  public static int introStep;

  public static boolean hidden;

  public static Vector promptSprite;

  public static Vector effectSprite;

  public static Vector iconSprite;

  public static Vector effectSpriteB;

  /**
   * Frame of the title or menu animation. In state 4 a choice is accepted only after this has
   * reached 19 since the last selection change.
   */
  public int menuAnimFrame;

  /**
   * Pass counter used for timers and blinking text. It also drives looping animations, because
   * drawAnimFrame wraps the frame index.
   */
  public static int frameCounter;

  public static int selectedIndex;

  /**
   * Selection seen on the previous menu pass. Starting at -1 makes the first menu pass restart the
   * animation.
   */
  public static int lastSelectedIndex;

  public static boolean soundOptionOn;

  public static boolean confirmYes;

  public static boolean menuOptionOn;

  public static Thread gameThread;

  public static boolean stopRequested;

  /**
   * Lowest y for scrolling text: the screen height minus the font height minus 5, so 301 with a
   * 14-pixel font.
   */
  public static final int bottomY;

  /**
   * Set by hideNotify. While it is set, paint shows only the press-any-key text, and the next key
   * press just clears it.
   */
  public boolean showPressKey;
  
	private static final String LOAD_FRAME_IMAGE = "/logo/logo";

  public GameCanvas() {
    this.colorIndexes = new int[]{18, 15, -2, 0};
    // Horizontal centres of the three logo slots used by drawIntro.
    this.xPositions = new int[]{67, 120, 172};
    this.offsetValues = new int[]{16, 14, 5, 1, -3, -2, 2};
    // Built after the three arrays above because every row reads them. frameDelay is copied in at
    // its current value, 40 from the static block.
    this.splashScript = new int[][]{
        {2, this.offsetValues[6], 0, this.offsetValues[6], 1, this.offsetValues[6], 500},
        {2, this.offsetValues[2], 0, this.offsetValues[2], 1, this.offsetValues[2], frameDelay},
        {2, this.offsetValues[1], 0, this.offsetValues[1], 1, this.offsetValues[1], frameDelay},
        {2, this.offsetValues[0], 0, this.offsetValues[0], 1, this.offsetValues[0], frameDelay, 2},
        {-1, this.colorIndexes[0], -1, this.colorIndexes[0], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[0], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[1], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[2], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[3], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[0], -1, this.colorIndexes[0], frameDelay},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[1], 5, this.colorIndexes[0], frameDelay, 1},
        {-1, this.colorIndexes[0], 5, this.colorIndexes[2], 5, this.colorIndexes[1], frameDelay},
        {5, this.colorIndexes[0], 5, this.colorIndexes[3], 5, this.colorIndexes[2], frameDelay},
        {5, this.colorIndexes[1], 5, this.colorIndexes[0], 5, this.colorIndexes[3], frameDelay},
        {5, this.colorIndexes[2], 5, this.colorIndexes[1], 5, this.colorIndexes[0], frameDelay},
        {5, this.colorIndexes[3], 5, this.colorIndexes[2], 5, this.colorIndexes[1], frameDelay},
        {5, this.colorIndexes[0], 5, this.colorIndexes[3], 5, this.colorIndexes[2], frameDelay},
        {5, this.colorIndexes[1], 5, this.colorIndexes[0], 5, this.colorIndexes[3], frameDelay},
        {5, this.colorIndexes[2], 2, this.offsetValues[0], 5, this.colorIndexes[0], frameDelay},
        {5, this.colorIndexes[3], 2, this.offsetValues[1], 5, this.colorIndexes[1], frameDelay},
        {5, this.colorIndexes[0], 2, this.offsetValues[2], 5, this.colorIndexes[2], frameDelay},
        {5, this.colorIndexes[1], 2, this.offsetValues[3], 5, this.colorIndexes[3], frameDelay},
        {5, this.colorIndexes[2], 2, this.offsetValues[4], 5, this.colorIndexes[0], frameDelay},
        {5, this.colorIndexes[3], 2, this.offsetValues[5], 5, this.colorIndexes[1], frameDelay},
        {3, this.offsetValues[0], 2, this.offsetValues[6], 5, this.colorIndexes[2], frameDelay},
        {3, this.offsetValues[1], 2, this.offsetValues[6], 5, this.colorIndexes[3], frameDelay},
        {3, this.offsetValues[2], 2, this.offsetValues[6], 5, this.colorIndexes[0], frameDelay},
        {3, this.offsetValues[3], 2, this.offsetValues[6], 5, this.colorIndexes[1], frameDelay},
        {3, this.offsetValues[4], 2, this.offsetValues[6], 5, this.colorIndexes[2], frameDelay},
        {3, this.offsetValues[5], 2, this.offsetValues[6], 5, this.colorIndexes[3], frameDelay},
        {4, this.offsetValues[0], 2, this.offsetValues[6], 3, this.offsetValues[6], frameDelay},
        {4, this.offsetValues[1], 2, this.offsetValues[6], 3, this.offsetValues[6], frameDelay},
        {4, this.offsetValues[2], 2, this.offsetValues[6], 3, this.offsetValues[6], frameDelay},
        {4, this.offsetValues[6], 2, this.offsetValues[6], 3, this.offsetValues[6], 1000}
    };
    this.logoBackground = null;
    this.gameLogo = null;
    this.logoPartA = null;
    this.logoPartB = null;
    this.starImage = null;
    this.soundAskImage = null;
    this.lastFrameTime = 0L;
    // Reads the font created in the static block. run later sets this to fourteen line heights for
    // the credits.
    this.scrollLimit = smallFont.getHeight();
    this.menuAnimFrame = 0;
    coverImage = null;
    tipTexts = new String[]{"必杀技需要怒气点方能释放", "激活成就图标，可以得到各种奖励", "使用快捷键可以让游戏操作更简单", "游戏时请记得存盘",
        "学会的攻击技能需要绑定快捷键后方可使用", "技能攻击力会随着主角的成长而增强", "不同的装备所能带来的提升也是不同的", "请适度游戏", "角色最高等级为30",
        "远离烈焰与地底的岩浆"};

    try {
      setFullScreenMode(true);
      // The index resource starts with one header int; the rest of the file is copied into
      // resourceBytes below.
      DataInputStream idxIn = new DataInputStream(this.getClass().getResourceAsStream("/res.png"));
      // header: top byte = table count, bit 23 = trailing block present, low 23 bits = data length
      int purpose = idxIn.readInt();
      int extraFlag = purpose >> 23 & 1;
      offsetTable = new int[purpose >> 24][];
      purpose = purpose & 8388607;
      // The array takes the header's full length, but only length minus 4 bytes are read, starting
      // at index 4, so array positions match file positions. Example: a 1000-byte resource fills
      // indices 4 to 999 and leaves 0 to 3 zero.
      resourceBytes = new byte[purpose];
      idxIn.readFully(resourceBytes, 4, purpose - 4);
      idxIn.close();
      ByteArrayInputStream inputstream = new ByteArrayInputStream(resourceBytes);
      idxIn = new DataInputStream(inputstream);
      // Skips the zeroed header slot so that parsing starts where the file's tables begin.
      idxIn.skip(4L);

      for (int i = 0; i < offsetTable.length; ++i) {
        // Each table is a short count followed by that many ints. Table 1 holds data-table
        // offsets, table 3 holds image offsets into /resimg.png, table 4 holds sprite-set
        // offsets and table 5 holds level offsets.
        offsetTable[i] = (int[]) readTypedArray(idxIn, 0, 1);
      }

      // One cache slot and one count for each image offset in table 3.
      imageCache = new Image[offsetTable[3].length];
      imageRefCount = new byte[imageCache.length];

      // Counts start at zero, so no image loads until a sprite set or a level counts it.
      for (int i = 0; i < imageRefCount.length; ++i) {
        imageRefCount[i] = 0;
      }

      // A leading string is read and discarded before the string table.
      idxIn.readUTF();
      stringTable = (String[]) readTypedArray(idxIn, 0, 0);
      metaData = (int[]) readTypedArray(idxIn, 0, 1);
      short total = idxIn.readShort();
      // Two ints per tile, so the count is doubled and readTypedArray is given the length instead
      // of reading one from the stream.
      spriteData = new int[total << 1];
      spriteData = (int[]) readTypedArray(idxIn, spriteData.length, 1);
      total = idxIn.readShort();
      frameTable = new int[total][];

      int x;
      for (x = 0; x < total; ++x) {
        frameTable[x] = (int[]) readTypedArray(idxIn, 0, 1);
      }

      // This is a single unsigned byte, so at most 255 character entries exist. animTable has the
      // same number of rows.
      purpose = idxIn.read();
      configTable = new int[purpose];
      animTable = new int[purpose][][];

      for (x = 0; x < purpose; ++x) {
        configTable[x] = idxIn.readInt();
        byte clen = idxIn.readByte();
        animTable[x] = new int[clen][];

        for (int y = 0; y < clen; ++y) {
          animTable[x][y] = (int[]) readTypedArray(idxIn, 0, 1);
        }
      }

      // The optional trailing block is read only to step past it; none of its values is kept.
      if (extraFlag != 0) {
        idxIn.readByte();
        idxIn.readShort();
        idxIn.readShort();
        x = idxIn.readByte();
        if (x > 0) {
          // Reads twice x bytes. A count of zero or less reads nothing.
          readTypedArray(idxIn, x << 1, 3);
        }
      }

      idxIn.close();
      // These sets only raise reference counts. The updateImageRefs call after them decodes every
      // counted image in one pass through the image resource.
      loadSpriteSet(0, mainSprites, false);
      loadSpriteSet(1, hudSprites, false);
      loadSpriteSet(2, iconSprites, false);
      loadSpriteSet(60, helpSprite, false);
      updateImageRefs(null, 2);
      // Labels come from the first seven string entries. Entry 3 is wrapped to 176 pixels instead
      // of split at newlines, and entry 6 is split without keeping the result.
      startLabels = splitLines(stringTable[0]);
      creditLines = splitLines(stringTable[1]);
      buttonLabels = splitLines(stringTable[2]);
      settingsLabels = wrapText(stringTable[3], 176);
      menuLabels = splitLines(stringTable[4]);
      promptLabels = splitLines(stringTable[5]);
      splitLines(stringTable[6]);
      scrollImage = Image.createImage("/c");
      coverImage = Image.createImage("/co");
      // Seeds the shared generator that randomInt and randomRange use.
      rng.setSeed(System.currentTimeMillis());
      // The board is given the number of levels in table 5, or 0 when that table is empty.
      gameBoard = new GameBoard(this, offsetTable[5] == null ? 0 : offsetTable[5].length);
      // With TextRenderer.paused the intro images are loaded for runIntro; otherwise the cover
      // state 0 is shown first.
      if (TextRenderer.paused) {
        loadLogoImages();
      } else {
        state = 0;
      }

      // The game thread runs run(), so it starts only after all the tables and sprite sets above
      // are ready. An exception earlier in the constructor skips straight to the handler, so the
      // thread is not started.
      gameThread = new Thread(this);
      gameThread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Loads the intro images: six numbered frames built from LOAD_FRAME_IMAGE, plus the logo, sound
   * question, background, two logo parts, star and end image. A failure stops at that image and
   * leaves the later fields null.
   */
  private void loadLogoImages() {
	  int i = 0;
		try {
			gameLogo = Image.createImage("/logo/gameLogo.png");
			soundAskImage = Image.createImage("/logo/soundAsk.png");
			logoBackground = Image.createImage("/logo/bg.png");
			logoFrames = new Image[6];
			for (i = 0;i < 6;i++){
				logoFrames[i] = Image.createImage(LOAD_FRAME_IMAGE + i + ".png");
			}
			logoPartA = Image.createImage("/logo/logo51.png");
			logoPartB = Image.createImage("/logo/logo52.png");
			starImage = Image.createImage("/logo/star.png");
			endImage = Image.createImage("/logo/last.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
		
	}

  /**
   * Drops the intro images once the intro ends. endImage is kept because the end screen, state
   * 123, draws it.
   */
  private void releaseLogos() {
    this.gameLogo = null;
    this.soundAskImage = null;
    this.logoBackground = null;
    this.logoFrames = null;
    this.logoPartA = null;
    this.logoPartB = null;
    this.starImage = null;
    System.gc();
  }

  /**
   * Draws one row of splashScript: the background first, then each of the three slots by its kind.
   * For kind 5 the second value picks the part: 18 draws logoPartA near y 73, 15 draws frame 5
   * centred at y 100, -2 draws logoPartB near y 72, and 0 draws nothing. Other kinds draw
   * logoFrames[kind] centred at y 100 plus the offset, at the slot's own x unless kind 3 or 4
   * moves it to the left or right slot.
   */
  private void drawIntro(Graphics g) {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage(this.logoBackground, 0, 0, 0);

    for (int i = 0; i < 3; ++i) {
      if (this.splashScript[splashStep][i * 2] != -1) {
        int x = this.xPositions[i];
        int temp;
        if (this.splashScript[splashStep][i * 2] == 3) {
          temp = 0;
          x = this.xPositions[temp];
        } else if (this.splashScript[splashStep][i * 2] == 4) {
          temp = 2;
          x = this.xPositions[temp];
        }

        if (this.splashScript[splashStep][i * 2] == 5) {
          temp = 0;
          // The middle and right slots draw their parts one pixel further left.
          int[] dy = new int[]{temp, -1, -1};
          if (this.splashScript[splashStep][i * 2 + 1] == this.colorIndexes[0]) {
            g.drawImage(this.logoPartA, x + dy[i], 73, 17);
          } else if (this.splashScript[splashStep][i * 2 + 1] == this.colorIndexes[1]) {
            g.drawImage(this.logoFrames[this.splashScript[splashStep][i * 2]], x, 100, 3);
          } else if (this.splashScript[splashStep][i * 2 + 1] == this.colorIndexes[2]) {
            g.drawImage(this.logoPartB, x + dy[i], 72, 17);
          }
        } else {
          // Anchor 3 centres the frame on x and on 100 plus the row's offset.
          g.drawImage(this.logoFrames[this.splashScript[splashStep][i * 2]], x,
              100 + this.splashScript[splashStep][i * 2 + 1], 3);
        }
      }
    }

  }

  /**
   * Plays the intro on the game thread. If splashPending is set it first shows the logo for two
   * seconds. It then repaints every 200 ms until keyPressed answers the sound question, and then
   * draws one splashScript row per step. After each row it sleeps that row's delay, and sleeps
   * again if less than frameDelay has passed since the previous step. The finally block frees the
   * logo images however the loop ends.
   */
  private void runIntro() {
    try {
      // State 122 makes paint draw the intro and makes keyPressed treat keys as the sound answer.
      state = 122;
      if (splashPending) {
        sleepMs(2000);
        splashPending = false;
      }

      while (waitingInput) {
        this.repaint();
        this.serviceRepaints();
        sleepMs(200);
      }

      while (true) {
        if (!introActive) {
          return;
        }

        this.refresh();
        Thread.sleep(this.splashScript[splashStep][6]);
        ++splashStep;
        if (this.lastFrameTime != 0L) {
          long last = System.currentTimeMillis() - this.lastFrameTime;
          if (last < frameDelay) {
            Thread.sleep(frameDelay - last);
          }
        }

        this.lastFrameTime = System.currentTimeMillis();
        // Reaching the last row clears introActive, so the next pass of the loop returns.
        if (splashStep >= this.splashScript.length) {
          introActive = false;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.releaseLogos();
    }

  }

  /**
   * Body of the game thread. It plays the intro or the cover screen, counts the menu sprite sets,
   * then loops until stopRequested. On each pass it handles input for the current state, repaints,
   * and sleeps so that passes start at least 50 ms apart. A hidden canvas only sleeps, and while
   * waitingLoad is set the wait screen replaces the state handling.
   */
  public final void run() {
	    if (TextRenderer.paused) {
	      this.runIntro();
	    }

	    long now = 0L;
	    long prev = 0L;
	    if (!TextRenderer.paused) {
	      while (running) {
	        alphaAccum += 83886080;
	        // introStep starts at 3, so the first time frameCounter passes 20 the thread waits two
	        // seconds and then moves to the start prompt. That ends this loop after 21 cover
	        // frames.
	        if (frameCounter > 20) {
	          try {
	            Thread.sleep(2000L);
	          } catch (Exception e) {
	          }

	          if (introStep == 3) {
	            state = 1;
	            running = false;
	          }

	          ++introStep;
	          frameCounter = 0;
	        }

	        ++frameCounter;
	        this.refresh();
	      }
	    }

	    // The menu sets must be loaded before any menu state is drawn.
	    this.loadMenuSets();
	    // With TextRenderer.paused the start prompt is skipped and loading begins at once; the
	    // loading state decodes the menu images that the sets above only counted.
	    if (TextRenderer.paused) {
	      this.startLoading();
	      clearKeys();
	    }

	    // The cover image is drawn only in state 0, which is over by this point.
	    this.coverImage = null;
	    // The credits scroll fourteen lines' worth before they end.
	    this.scrollLimit = lineHeight * 14;
	    prev = System.currentTimeMillis();

	    try {
	      while (!stopRequested) {
	        long frameStart = System.currentTimeMillis();

	        if (hidden) {
	          sleepMs(50);
	        } else {
	          // While waiting, each pass repaints the wait message and skips the frame pacing
	          // below. Once music is on, a track is set and frameCounter has passed 250, that
	          // track is played again and normal handling resumes.
	          if (waitingLoad) {
	            if (!musicOn || SoundPlayer.currentTrack < 0 || frameCounter <= 250) {
	              ++frameCounter;
	              this.refresh();
	              continue;
	            }

	            waitingLoad = false;
	            SoundPlayer.play(SoundPlayer.currentTrack, -1);
	            continue;
	          }

	          int key;
	          switch (state) {
	            default:
	              break;
	            // Start prompt. Key bits 65536 or 32768 (key codes -7 or -6) start loading, and -6
	            // also turns music on.
	            case 1:
	              key = readKeys();
	              if ((key & 98304) != 0) {
	                if ((key & '耀') != 0) {
	                  musicOn = true;
	                }

	                startLoading();
	              }

	              clearKeys();
	              break;
	            // Title screen. 49184 combines the bits 32768, 16384 and 32, which mapKey gives to
	            // key codes -6 and -5 and the 5 key. Any of them opens the menu with its animation
	            // restarted.
	            case 3:
	              key = readKeys();
	              if ((key & 49184) != 0) {
	                this.menuAnimFrame = 0;
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Main menu. moveMenuSelection moves the selection, and any change restarts the
	            // highlight animation.
	            case 4:
	              key = readKeys();
	              moveMenuSelection(key);
	              if (selectedIndex != lastSelectedIndex) {
	                lastSelectedIndex = selectedIndex;
	                this.menuAnimFrame = 0;
	              }

	              // A confirm key counts only after the highlight animation has run 19 frames
	              // since the last change. The mapping from menu entry to state differs when
	              // TextRenderer.paused is set.
	              if (selectedIndex != -1) {
	                ++this.menuAnimFrame;
	                if (this.menuAnimFrame > 19) {
	                  this.menuAnimFrame = 19;
	                  if ((key & 49184) != 0) {
	                    if (TextRenderer.paused) {
	                      switch (selectedIndex) {
	                        case 0:
	                          state = 11;
	                          break;
	                        case 1:
	                          // Entry 1 with a save drops the menu images and the board's level
	                          // before the shared sets below are counted. Without a save, state 17
	                          // shows its notice.
	                          if (GameBoard.hasSave()) {
	                            this.releaseVectorImages(titleSprite);
	                            this.releaseVectorImages(creditsSprite);
	                            this.releaseVectorImages(backdropSprite);
	                            this.releaseVectorImages(sparkSprite);
	                            this.releaseVectorImages(menuSpriteA);
	                            this.releaseVectorImages(menuSpriteB);
	                            this.releaseVectorImages(menuSpriteC);
	                            this.releaseVectorImages(menuSpriteD);
	                            this.releaseVectorImages(menuSpriteE);
	                            this.releaseVectorImages(menuSpriteF);
	                            this.scrollImage = null;
	                            this.endImage = null;
	                            SoundPlayer.stop();
	                            GameBoard.resetSession();
	                            gameBoard.unloadLevel();
	                            stageCleared = true;
	                          } else {
	                            state = 17;
	                          }
	                          break;
	                        case 2:
	                          HurrayMIDlet.openPortalAndExit();
	                          break;
	                        case 3:
	                          state = 8;
	                          break;
	                        case 4:
	                          state = 7;
	                          break;
	                        case 5:
	                          state = 10;
	                      }
	                    } else {
	                      switch (selectedIndex) {
	                        case 0:
	                          state = 11;
	                          break;
	                        case 1:
	                          if (GameBoard.hasSave()) {
	                            this.releaseVectorImages(titleSprite);
	                            this.releaseVectorImages(creditsSprite);
	                            this.releaseVectorImages(backdropSprite);
	                            this.releaseVectorImages(sparkSprite);
	                            this.releaseVectorImages(menuSpriteA);
	                            this.releaseVectorImages(menuSpriteB);
	                            this.releaseVectorImages(menuSpriteC);
	                            this.releaseVectorImages(menuSpriteD);
	                            this.releaseVectorImages(menuSpriteE);
	                            this.releaseVectorImages(menuSpriteF);
	                            this.scrollImage = null;
	                            SoundPlayer.stop();
	                            GameBoard.resetSession();
	                            gameBoard.unloadLevel();
	                            stageCleared = true;
	                          } else {
	                            state = 17;
	                          }
	                          break;
	                        case 2:
	                          state = 7;
	                          break;
	                        case 3:
	                          state = 8;
	                          break;
	                        case 4:
	                          state = 9;
	                          break;
	                        case 5:
	                          state = 10;
	                      }
	                    }

	                    // Both new game and continue need the shared in-game sets. The panel sets
	                    // and the score font are loaded only for a new game.
	                    if (selectedIndex == 0 || selectedIndex == 1) {
	                      this.loadSpriteSet(17, uiSprite, false);
	                      this.loadSpriteSet(18, iconSprite, false);
	                      this.loadSpriteSet(19, effectSprite, false);
	                      this.loadSpriteSet(20, promptSprite, false);
	                      if (selectedIndex == 0) {
	                        this.loadSpriteSet(21, panelSpriteA, false);
	                        this.loadSpriteSet(22, panelSpriteB, false);
	                        this.loadSpriteSet(23, panelSpriteC, false);
	                        this.loadSpriteSet(24, panelSpriteD, false);
	                        this.loadSpriteSet(25, panelSpriteE, false);
	                        this.loadSpriteSet(26, panelSpriteF, false);
	                        this.loadSpriteSet(27, panelSpriteG, false);
	                        this.loadSpriteSet(28, panelSpriteH, false);
	                        this.loadSpriteSet(29, panelSpriteI, false);
	                        this.loadSpriteSet(30, panelSpriteJ, false);
	                        this.loadSpriteSet(4, scoreSprite, false);
	                      }

	                      this.loadSpriteSet(64, effectSpriteB, false);
	                    }
	                  }
	                }
	              }

	              clearKeys();
	              break;
	            // When processInput reports false, the thread switches to state 16 and loads set
	            // 62 into messageLines at once, because forMap is true.
	            case 5:
	              key = readKeys();
	              if (!gameBoard.processInput(key)) {
	                state = 16;
	                gameBoard.levelData = null;
	                this.loadSpriteSet(62, messageLines, true);
	              }
	              break;
	            // Screen 7 returns to the menu only when the key value is exactly 65536, because
	            // the whole value is compared.
	            case 7:
	              key = readKeys();
	              if (key == 65536) {
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Music option. Bits 4112 (code -3 or the 4 key) pick on, and bits 8256 (code -4
	            // or the 6 key) pick off. A confirm key applies the choice and returns to the
	            // menu.
	            case 8:
	              key = readKeys();
	              if ((key & 4112) != 0) {
	                menuOptionOn = true;
	              } else if ((key & 8256) != 0) {
	                menuOptionOn = false;
	              }

	              if ((key & 49184) != 0) {
	                if (menuOptionOn) {
	                  musicOn = true;
	                  SoundPlayer.play(0, -1);
	                  state = 4;
	                } else {
	                  SoundPlayer.stop();
	                  musicOn = false;
	                  state = 4;
	                }
	              }

	              if (key == 65536) {
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Scrolling text. When settingsY wraps and GameBoard.resetPending is set, the
	            // level restarts. The back key is ignored until resetPending is cleared.
	            case 9:
	              key = readKeys();
	              --settingsY;
	              if (settingsY < -460) {
	                if (GameBoard.resetPending) {
	                  gameBoard.reloadLevel = true;
	                  gameBoard.restartLevel();
	                  GameBoard.resetPending = false;
	                }

	                settingsY = 280;
	              }

	              if (key == 65536 && !GameBoard.resetPending) {
	                settingsY = 280;
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Exit confirmation, using the same on and off keys as the music option.
	            // Confirming on goes to the end screen 123 when TextRenderer.paused is set, and
	            // exits otherwise.
	            case 10:
	              key = readKeys();
	              if ((key & 4112) != 0) {
	                soundOptionOn = true;
	              } else if ((key & 8256) != 0) {
	                soundOptionOn = false;
	              }

	              if ((key & 49184) != 0) {
	                if (soundOptionOn) {
	                  if (TextRenderer.paused) {
	                    state = 123;
	                  } else {
	                    HurrayMIDlet.exit();
	                  }
	                } else {
	                  state = 4;
	                }
	              }

	              if (key == 65536) {
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Entry 0's confirmation appears only when a save exists; without one, play starts
	            // at once. Starting drops the menu images, and if the board prepares, loading
	            // begins with playing set, so loading ends in state 13.
	            case 11:
	              key = readKeys();
	              if (GameBoard.hasSave()) {
	                if ((key & 4112) != 0) {
	                  confirmYes = true;
	                } else if ((key & 8256) != 0) {
	                  confirmYes = false;
	                } else if ((key & 49184) != 0 && confirmYes) {
	                  stageCleared = true;
	                  SoundPlayer.stop();
	                } else if ((key & 49184) != 0 && !confirmYes || key == 65536) {
	                  stageCleared = false;
	                  state = 4;
	                }
	              } else {
	                stageCleared = true;
	              }

	              if (stageCleared) {
	                gameBoard.startSequence();
	                this.releaseVectorImages(titleSprite);
	                this.releaseVectorImages(creditsSprite);
	                this.releaseVectorImages(backdropSprite);
	                this.releaseVectorImages(sparkSprite);
	                this.releaseVectorImages(menuSpriteA);
	                this.releaseVectorImages(menuSpriteB);
	                this.releaseVectorImages(menuSpriteC);
	                this.releaseVectorImages(menuSpriteD);
	                this.releaseVectorImages(menuSpriteE);
	                this.releaseVectorImages(menuSpriteF);
	                this.scrollImage = null;
	                this.endImage = null;
	                if (gameBoard.prepare()) {
	                  confirmYes = false;
	                  playing = true;
	                  this.startLoading();
	                }
	              }

	              clearKeys();
	              break;
	            // Play. While the pause overlay is up only the 65536 bit clears it; any other key
	            // breaks out before updatePlay and clearKeys.
	            case 13:
	              key = readKeys();
	              if (inGameMenu) {
	                if ((key & 65536) != 0) {
	                  inGameMenu = false;
	                } else {
	                  break;
	                }
	              }

	              if (playing) {
	                gameBoard.updatePlay(key);
	              }

	              // The '#' key leaves play: it drops the background, the panel sprites and the
	              // score font before the board resets its scene.
	              if ((key & 262144) != 0) {
	                this.leaveOpening();
	                this.releaseVectorImages(scoreSprite);
	                gameBoard.resetScene();
	              }

	              clearKeys();
	              break;
	            // Scene state: input goes to the active Scene in screens.
	            case 14:
	              key = readKeys();
	              screens[currentScreen].handleInput(key);
	              clearKeys();
	              break;
	            // Loading. One sync pass decodes every counted image and frees the rest, each
	            // image adding one to loadProgress; the bar is then filled to 100 one step per
	            // repaint. The next state comes from the first flag that is set, in the order
	            // reloadLevel, playing, screenPending, stageCleared, with the credits otherwise.
	            case 15:
	              this.updateImageRefs(null, 2);
	              // Images can add more than 100 steps, so the bar is capped first.
	              if (loadProgress > 100) {
	                loadProgress = 100;
	              }

	              while (loadProgress < 100) {
	                ++loadProgress;
	                this.refresh();
	              }

	              loadingActive = false;
	              loadProgress = 0;
	              if (gameBoard.reloadLevel) {
	                SoundPlayer.play(0, -1);
	                gameBoard.reloadLevel = false;
	                state = 4;
	              } else if (playing) {
	                SoundPlayer.play(4, -1);
	                state = 13;
	              } else if (screenPending) {
	                SoundPlayer.play(3, -1);
	                screenPending = false;
	                state = 14;
	              } else if (stageCleared) {
	                state = 5;
	                stageCleared = false;
	              } else {
	                state = 21;
	              }
	              break;
	            // Any key goes to the retry prompt when bit 0 of unlockFlags is set, and restarts
	            // the level otherwise.
	            case 16:
	              key = readKeys();
	              if (key != 0) {
	                if ((gameBoard.unlockFlags & 1) == 1) {
	                  state = 18;
	                } else {
	                  gameBoard.reloadLevel = true;
	                  GameBoard.retryPending = false;
	                  gameBoard.restartLevel();
	                }
	              }

	              clearKeys();
	              break;
	            // Notice shown for entry 1 without a save; a confirm key returns to the menu.
	            case 17:
	              key = readKeys();
	              if ((key & 49184) != 0) {
	                state = 4;
	              }

	              clearKeys();
	              break;
	            // Retry prompt. Key code -6 resumes from the checkpoint; key code -7 restarts the
	            // level.
	            case 18:
	              key = readKeys();
	              if ((key & '耀') != 0) {
	                // State slots 15 and 16 hold the checkpoint. HP and MP are refilled before the
	                // board moves the view there.
	                gameBoard.player.state[0] = gameBoard.player.state[15];
	                gameBoard.player.state[1] = gameBoard.player.state[16];
	                gameBoard.tileBounds(gameBoard.player.state[0], gameBoard.player.state[1], gameBoard.player.stats);
	                gameBoard.player.stats[3] = gameBoard.player.stats[2];
	                gameBoard.player.stats[5] = gameBoard.player.stats[4];
	                gameBoard.player.setAction(0, 0);
	                gameBoard.moveTo(gameBoard.player.state[0], gameBoard.player.state[1], true);
	                GameBoard.retryPending = false;
	                state = 5;
	              } else if ((key & 65536) != 0) {
	                gameBoard.reloadLevel = true;
	                GameBoard.retryPending = false;
	                gameBoard.restartLevel();
	              }

	              clearKeys();
	              break;
	            // Any key restarts the level.
	            case 19:
	              key = readKeys();
	              if (key != 0) {
	                gameBoard.reloadLevel = true;
	                GameBoard.retryPending = false;
	                gameBoard.restartLevel();
	              }

	              clearKeys();
	              break;
	            // Result screen: keys go to the board.
	            case 20:
	              key = readKeys();
	              gameBoard.updateResult(key);
	              clearKeys();
	              break;
	            // Credits. scrollPos falls one pixel per pass. With a 14-pixel line, scrollLimit
	            // is 196, so the credits end once scrollPos is below -96, or on the 65536 key.
	            // Track 0 then starts, the title state follows, and scrollLimit shrinks to nine
	            // lines.
	            case 21:
	              key = readKeys();
	              --scrollPos;
	              if (scrollPos < -this.scrollLimit + 100 || key == 65536) {
	                SoundPlayer.play(0, -1);
	                this.scrollLimit = lineHeight * 9;
	                scrollPos = this.bottomY;
	                state = 3;
	              }

	              clearKeys();
	              break;
	            // The ending text scrolls the same way as the credits. When it ends, the score set
	            // is released, and loading follows if resetScene reports success.
	            case 22:
	              key = readKeys();
	              --scrollPos;
	              if (scrollPos < -this.scrollLimit + 100 || key == 65536) {
	                this.releaseVectorImages(scoreSprite);
	                if (gameBoard.resetScene()) {
	                  this.startLoading();
	                }
	              }

	              clearKeys();
	              break;
	            // End screen. A confirm key opens the portal and exits; the 65536 key just exits.
	            case 123:
	              key = readKeys();
	              if ((key & 49184) != 0) {
	                HurrayMIDlet.openPortalAndExit();
	                clearKeys();
	              } else if ((key & 65536) != 0) {
	                HurrayMIDlet.exit();
	              }

	              clearKeys();
	          }

	          this.refresh();
	        }

	        now = System.currentTimeMillis();
	        // Debug FPS: a pass that took 25 ms shows 40.
	        if (TextRenderer.visible && now - frameStart > 0L) {
	          TextRenderer.counter = (int) (1000L / (now - frameStart));
	        }

	        now = System.currentTimeMillis();
	        // Frame pacing. prev is the time after the last sleep, so a pass that took 20 ms
	        // sleeps 30 ms more; passes start about 50 ms apart, about 20 per second.
	        if (now - prev < 50L) {
	          Thread.sleep(50L - (now - prev));
	        }

	        prev = System.currentTimeMillis();
	        ++frameCounter;
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }

  /**
   * Draws the current state on a 240 by 320 screen, then the shared overlays: the column wipe, the
   * weapon and hint HUD outside play, the fade, and the debug memory and FPS line. Several states
   * advance their scroll positions or animation frames here, so those move once per repaint rather
   * than once per game pass. Exceptions during drawing are printed, and the debug line is still
   * drawn.
   */
  public final void paint(Graphics g) {
    try {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setFont(smallFont);
      // After hideNotify only the press-any-key text is drawn.
      if (this.showPressKey) {
        g.setColor(16777215);
        g.drawString("按任意键继续", 120, 160, 17);
        return;
      }

      if (waitingLoad) {
        g.setColor(16777215);
        g.drawString("请稍等...", 120, 160, 17);
        return;
      }

      int temp;
      int y;
      switch (state) {
        case 0:
          // The cover image appears only once set 0 has been added to mainSprites.
          if (mainSprites.size() > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.coverImage, 120, 160, 3);
          }
          break;
        case 1:
          g.setColor(16777215);
          g.drawString(startLabels[0], 120, 160, 33);
          g.drawString(buttonLabels[2], 30, 300, 33);
          g.drawString(buttonLabels[3], 210, 300, 33);
          break;
        case 3:
          // The background is drawn at scrollX and, once it has moved left, again 240 pixels to
          // the right, so the two copies fill the width.
          g.drawImage(this.scrollImage, scrollX, 20, 0);
          if (scrollX < 0) {
            g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
          }

          scrollX -= 2;
          if (scrollX < -240) {
            scrollX = 0;
          }

          // The title animation plays once up to frame 26. After that the spark loop runs and the
          // start text is shown for 25 of every 32 frames.
          drawVectorFrame(g, titleSprite, 120, 160, this.menuAnimFrame, -1);
          if (this.menuAnimFrame != 26) {
            ++this.menuAnimFrame;
          } else {
            drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
            if (frameCounter % 32 < 25) {
              g.setColor(16777215);
              g.drawString(startLabels[1], 120, 300, 33);
            }
          }
          break;
        case 4:
          g.drawImage(this.scrollImage, scrollX, 20, 0);
          if (scrollX < 0) {
            g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
          }

          scrollX -= 2;
          if (scrollX < -240) {
            scrollX = 0;
          }

          // Each menu entry has its own highlight animation; an index outside 0 to 5 shows the
          // plain backdrop.
          if (selectedIndex == 0) {
            drawVectorFrame(g, menuSpriteA, 120, 160, this.menuAnimFrame, -1);
          } else if (selectedIndex == 1) {
            drawVectorFrame(g, menuSpriteB, 120, 160, this.menuAnimFrame, -1);
          } else if (selectedIndex == 2) {
            drawVectorFrame(g, menuSpriteC, 120, 160, this.menuAnimFrame, -1);
          } else if (selectedIndex == 3) {
            drawVectorFrame(g, menuSpriteD, 120, 160, this.menuAnimFrame, -1);
          } else if (selectedIndex == 4) {
            drawVectorFrame(g, menuSpriteE, 120, 160, this.menuAnimFrame, -1);
          } else if (selectedIndex == 5) {
            drawVectorFrame(g, menuSpriteF, 120, 160, this.menuAnimFrame, -1);
          } else {
            drawVectorFrame(g, backdropSprite, 120, 160, 1, -1);
          }

          drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
          break;
        case 5:
          gameBoard.drawSelect(g);
          break;
        case 7:
          drawVectorFrame(g, pauseSprite, 120, 160, frameCounter, -1);
          g.setColor(16777215);
          g.drawString("返回", 220, 320, 33);

          // Lines start at helpY and are spaced by the font height. helpY goes back to 60 on the
          // last line, so the next paint starts there again.
          for (int i = 0; i < menuLabels.length; ++i) {
            g.drawString(menuLabels[i], 20, helpY, 36);
            helpY += lineHeight;
            if (i == menuLabels.length - 1) {
              helpY = 60;
            }
          }
          break;
        case 8:
          g.drawImage(this.scrollImage, scrollX, 20, 0);
          if (scrollX < 0) {
            g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
          }

          scrollX -= 2;
          if (scrollX < -240) {
            scrollX = 0;
          }

          drawVectorFrame(g, backdropSprite, 120, 160, 1, -1);
          drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
          if (menuOptionOn) {
            drawVectorFrame(g, selectSprite, 120, 160, 0, -1);
          } else {
            drawVectorFrame(g, unselectSprite, 120, 160, 0, -1);
          }

          g.drawString(startLabels[0], 120, 160, 33);
          break;
        case 9:
          drawVectorFrame(g, pauseSprite, 120, 160, frameCounter, -1);
          g.setColor(16777215);
          if (!GameBoard.resetPending) {
            g.drawString("返回", 220, 300, 33);
          }

          // settingsY itself steps down through the lines and is restored from temp after the last
          // one. Only lines between y 40 and 280 are drawn.
          temp = settingsY;

          for (y = 0; y < settingsLabels.length; ++y) {
            if (settingsY >= 40 && settingsY <= 280) {
              g.drawString(settingsLabels[y], 120, settingsY, 33);
              g.setColor(16777215);
            }

            settingsY += lineHeight;
            if (y == settingsLabels.length - 1) {
              settingsY = temp;
            }

            g.setColor(16777215);
          }
          break;
        case 10:
          g.drawImage(this.scrollImage, scrollX, 20, 0);
          if (scrollX < 0) {
            g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
          }

          scrollX -= 2;
          if (scrollX < -240) {
            scrollX = 0;
          }

          drawVectorFrame(g, backdropSprite, 120, 160, 1, -1);
          drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
          if (soundOptionOn) {
            drawVectorFrame(g, selectSprite, 120, 160, 0, -1);
          } else {
            drawVectorFrame(g, unselectSprite, 120, 160, 0, -1);
          }

          g.drawString(promptLabels[4], 120, 160, 33);
          break;
        case 11:
          // scrollImage is null once starting play has dropped the menu images, so the background
          // is skipped then.
          if (this.scrollImage != null) {
            g.drawImage(this.scrollImage, scrollX, 20, 0);
            if (scrollX < 0) {
              g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
            }

            scrollX -= 2;
            if (scrollX < -240) {
              scrollX = 0;
            }
          }

          drawVectorFrame(g, backdropSprite, 120, 160, 1, -1);
          drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
          if (GameBoard.hasSave()) {
            if (confirmYes) {
              drawVectorFrame(g, selectSprite, 120, 160, 0, -1);
            } else {
              drawVectorFrame(g, unselectSprite, 120, 160, 0, -1);
            }

            g.drawString(promptLabels[3], 120, 160, 33);
          }
          break;
        case 13:
          if (inGameMenu) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("游戏暂停按右键返回", 120, 160, 17);
            g.drawString("返回", 220, 290, 17);
          } else if (playing) {
            // The scrolling background shows only while panelState is 0. The copy 160 pixels to
            // the left is added once the first copy has moved past x 80.
            if (GameBoard.panelState == 0) {
              g.drawImage(this.bgImage, bgScrollX, 0, 0);
              if (bgScrollX > 80) {
                g.drawImage(this.bgImage, bgScrollX - 160, 0, 0);
              }

              ++bgScrollX;
              if (bgScrollX > 240) {
                bgScrollX = 80;
              }
            }

            gameBoard.drawWorld(g);
            gameBoard.drawHud(g);
          }
          break;
        case 14:
          screens[currentScreen].draw(g);
          break;
        case 15:
          // Loading screen. The tip is wrapped to 220 pixels and centred on y 130; a single line
          // is centred horizontally, while several lines start at x 10. Example: two lines with a
          // 14-pixel font start at y 116.
          String[] s = wrapText(this.tipTexts[this.tipIndex], 220);
          temp = 10;
          if (s.length == 1) {
            temp = (240 - smallFont.stringWidth(s[0])) / 2;
          }

          y = 130 - lineHeight * s.length / 2;
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          drawVectorFrame(g, helpSprite, 120, 160, 0, -1);
          g.setColor(16777215);

          for (int i = 0; i < s.length; ++i) {
            g.drawString(s[i], temp, y + i * lineHeight, 20);
          }

          g.setColor(5635840);
          g.fillTriangle(31, 305, 35, 304, 35, 307);
          // The bar reaches 145 pixels at 100 percent; at 50 it is 72 pixels wide.
          g.fillRect(35, 304, 145 * loadProgress / 100, 3);
          break;
        case 16:
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.setColor(5635840);
          drawVectorFrame(g, messageLines, 120, 160, 0, -1);
          // The prompt is shown for 5 of every 10 frames.
          if (frameCounter % 10 < 5) {
            g.drawString("按任意键继续", 120, 290, 17);
          }
          break;
        case 17:
          if (this.scrollImage != null) {
            g.drawImage(this.scrollImage, scrollX, 20, 0);
            if (scrollX < 0) {
              g.drawImage(this.scrollImage, 240 + scrollX, 20, 0);
            }

            scrollX -= 2;
            if (scrollX < -240) {
              scrollX = 0;
            }
          }

          drawVectorFrame(g, backdropSprite, 120, 160, 1, -1);
          drawVectorFrame(g, sparkSprite, 120, 160, frameCounter, -1);
          drawVectorFrame(g, selectSprite, 120, 160, 1, -1);
          g.drawString(promptLabels[1], 120, 160, 33);
          break;
        case 18:
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.setColor(5635840);
          g.drawString("是否继续挑战？", 120, 160, 17);
          g.drawString("是", 10, 290, 20);
          g.drawString("否", 230, 290, 24);
          break;
        case 19:
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.setColor(5635840);
          g.drawString("未发现存档！", 120, 160, 17);
          if (frameCounter % 10 < 5) {
            g.drawString("Press any key", 120, 290, 17);
          }
          break;
        case 20:
          gameBoard.drawResult(g);
          break;
        case 21:
          drawVectorFrame(g, creditsSprite, 120, 160, frameCounter, -1);
          g.setColor(16777215);
          temp = scrollPos;

          for (y = 0; y < 14; ++y) {
            if (temp > 85 && temp < this.bottomY) {
              if (temp < 105 || temp > this.bottomY - 20) {
                g.setColor(13486537);
              }

              g.drawString(creditLines[y], 120, temp, 33);
              g.setColor(16777215);
            }

            temp += 20;
          }

          g.drawString(buttonLabels[4], 220, 310, 33);
          break;
        case 22:
          drawVectorFrame(g, scoreSprite, 120, 160, frameCounter, -1);
          g.setColor(16777215);
          temp = scrollPos;
          if (creditLines != null) {
            // The ending uses the credit lines after the first fourteen.
            for (y = 14; y < creditLines.length; ++y) {
              if (temp > 85 && temp < this.bottomY) {
                if (temp < 105 || temp > this.bottomY - 20) {
                  g.setColor(13486537);
                }

                g.drawString(creditLines[y], 120, temp, 33);
                g.setColor(16777215);
              }

              temp += 20;
            }
          }

          g.drawString(buttonLabels[4], 220, 310, 33);
          break;
        case 122:
         g.setClip(0, 0, 240, 320);
          // Intro screens, in order: the logo and star during the first wait, then the same with
          // the sound question, then the scripted animation.
          if (splashPending) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.gameLogo != null) {
              g.drawImage(this.gameLogo, (240 - this.gameLogo.getWidth()) / 2, 2, 0);
            }

            if (this.starImage != null) {
              g.drawImage(this.starImage, (240 - this.starImage.getWidth()) / 2, this.gameLogo.getHeight() + 2, 0);
            }
            return;
          } else if (waitingInput) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.starImage != null) {
              g.drawImage(this.starImage, (240 - this.starImage.getWidth()) / 2, this.gameLogo.getHeight() + 2, 0);
            }

            g.drawImage(this.gameLogo, (240 - this.gameLogo.getWidth()) / 2, 2, 0);
            g.drawImage(this.soundAskImage, 0, 320, 36);
            return;
          } else if (introActive) {
            this.drawIntro(g);
          }
          break;
        case 123:
          g.drawImage(this.endImage, 0, 0, 0);
          g.setColor(5618466);
          g.drawString("更多精彩游戏", 120, 160 - lineHeight * 2, 17);
          g.drawString("尽在游戏频道", 120, 160 - lineHeight, 17);
          g.drawString("wap.gamechannel.example", 120, 160, 17);
          g.drawString("确定", 0, 320, 36);
          g.drawString("退出", 240, 320, 40);
          break;
      }

      // On even frames each black bar grows from the left edge of its 40-pixel column, and on odd
      // frames from the right edge.
      if (wipeActive) {
        if (frameCounter % 2 == 0) {
          g.setColor(0);
          g.fillRect(0, 0, wipeOffset, 320);
          g.fillRect(40, 0, wipeOffset, 320);
          g.fillRect(80, 0, wipeOffset, 320);
          g.fillRect(120, 0, wipeOffset, 320);
          g.fillRect(160, 0, wipeOffset, 320);
          g.fillRect(200, 0, wipeOffset, 320);
        } else {
          g.setColor(0);
          g.fillRect(40 - wipeOffset, 0, wipeOffset, 320);
          g.fillRect(80 - wipeOffset, 0, wipeOffset, 320);
          g.fillRect(120 - wipeOffset, 0, wipeOffset, 320);
          g.fillRect(160 - wipeOffset, 0, wipeOffset, 320);
          g.fillRect(200 - wipeOffset, 0, wipeOffset, 320);
          g.fillRect(240 - wipeOffset, 0, wipeOffset, 320);
        }
      }

      // HUD overlay outside play. Weapons 5 and 8 get an effect animation at weaponX. The panel
      // and the weapon name sit left or right depending on GameBoard.side. The current hint line
      // is followed by the next one while hasNextHint is set and such a line exists.
      if (GameBoard.hudVisible && state != 13) {
        g.setColor(0);
        switch (GameBoard.weaponIndex) {
          case 5:
            drawVectorFrame(g, effectSprite, GameBoard.weaponX, 275, frameCounter, -1);
            break;
          case 8:
            drawVectorFrame(g, effectSpriteB, GameBoard.weaponX, 275, frameCounter, -1);
        }

        if (GameBoard.side == 1) {
          drawVectorFrame(g, uiSprite, 120, 160, 0, -1);
          g.drawString(GameBoard.weaponNames[GameBoard.weaponIndex], 45, 267, 33);
        } else {
          drawVectorFrame(g, uiSprite, 120, 160, 1, -1);
          g.drawString(GameBoard.weaponNames[GameBoard.weaponIndex], 198, 268, 33);
        }

        drawVectorFrame(g, iconSprite, 220, 300, frameCounter, -1);
        g.drawString(GameBoard.hintLines[GameBoard.hintIndex], 20, 272, 0);
        if (GameBoard.hintIndex + 1 < GameBoard.hintLines.length && GameBoard.hasNextHint) {
          g.drawString(GameBoard.hintLines[GameBoard.hintIndex + 1], 20, 272 + lineHeight, 0);
        }
      }

      if (fadeEnabled) {
        fillColorRect(g, 0, 0, 240, 320, fadeColor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Debug line: free and total heap in kilobytes, the last FPS value, and TextRenderer.text.
    if (TextRenderer.visible) {
      long f = Runtime.getRuntime().freeMemory() / 1024L;
      long t = Runtime.getRuntime().totalMemory() / 1024L;
      TextRenderer.drawWrappedText(g, new StringBuffer(String.valueOf(f)).append("/").append(t).append("K FPS: ")
          .append(TextRenderer.counter).append(TextRenderer.text).toString(), 240, 0, 0);
    }

  }

  /**
   * Blocks the caller, polling every 50 ms, until readKeys reports the 65536 bit, then switches to
   * nextState with all keys cleared. It depends on keyPressed, running on another thread, to set
   * pendingKeys.
   */
  public final void gotoStateOnKey(byte nextState) {
    this.refresh();

    while ((readKeys() & 65536) == 0) {
      sleepMs(50);
    }

    state = nextState;
    clearKeys();
    this.refresh();
  }

  /**
   * Key events arrive here. A press while the press-any-key screen is up only dismisses it, and
   * may start the wait for music. During the intro a press answers the sound question. Otherwise
   * it stores the key's bit for the next readKeys.
   */
  public final void keyPressed(int keyCode) {
    if (this.showPressKey) {
      this.showPressKey = false;
      if (musicOn && SoundPlayer.currentTrack >= 0) {
        waitingLoad = true;
        frameCounter = 0;
      }

    } else {
      if (TextRenderer.paused && state == 122) {
        if (waitingInput) {
          // Code -6 answers yes to music and -7 answers no. Other keys are ignored and the intro
          // keeps waiting.
          if (keyCode == -6) {
            musicOn = true;
            introActive = true;
            waitingInput = false;
          } else if (keyCode == -7) {
            musicOn = false;
            introActive = true;
            waitingInput = false;
          }
        }

      } else {
        // Only this key's bit is kept; pressing a second key while one is held replaces it.
        pendingKeys = mapKey(keyCode);
      }
    }
  }

  /**
   * Any release clears the pending key, whichever key was released.
   */
  public final void keyReleased(int keyCode) {
    pendingKeys = 0;
    pendingReleased = 0;
  }

  /**
   * Called once per game pass. It folds the previous pass's keys into keysHeld and then latches
   * the pending bits. A key held down keeps reporting its bit on every call until keyReleased or
   * clearKeys empties pendingKeys.
   */
  public static int readKeys() {
    keysHeld |= keysPressed;
    keysHeld &= ~keysReleased;
    keysPressed = pendingKeys;
    keysReleased = pendingReleased;
    return keysPressed;
  }

  /**
   * Empties every key variable, so a press handled in this pass is not seen again in the next one.
   */
  public static void clearKeys() {
    keysHeld = 0;
    keysPressed = 0;
    keysReleased = 0;
    pendingKeys = 0;
    pendingReleased = 0;
  }

  /**
   * Turns a key code into one bit. The digit keys 0 to 9 give bits 1 to 512, codes -1 to -5 give
   * 1024 to 16384, -6 gives 32768 (the char literal's value), -7 gives 65536, '*' gives 131072 and
   * '#' gives 262144. Unknown codes give 0.
   */
  private static int mapKey(int keyCode) {
    switch (keyCode) {
      case -7:
        return 65536;
      case -6:
        return '耀';
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 42:
        return 131072;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      case 35:
        return 262144;
      default:
        return 0;
    }
  }

  /**
   * Called when the canvas is shown again. During play it raises the pause overlay, so play
   * resumes only after a key.
   */
  public final void showNotify() {
    hidden = false;
    if (state == 13) {
      inGameMenu = true;
    }

    if (state == 5 && GameBoard.modeSlot(0, 0, false) == 4 && !GameBoard.hudVisible) {
      GameBoard.modeSlot(0, 6, true);
    }

  }

  /**
   * Called when the canvas is hidden. The game thread idles, the next paint asks for a key, music
   * pauses if it is on, and keys pressed before hiding are dropped.
   */
  public final void hideNotify() {
    hidden = true;
    this.showPressKey = true;
    if (musicOn) {
      SoundPlayer.pause();
    }

    clearKeys();
  }

  private static void sleepMs(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Requests a repaint and waits for it, so each call draws one frame before the game thread goes
   * on.
   */
  public final void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  // A non-positive length means the count is read from the stream first.
  private static Object readTypedArray(DataInputStream dis, int expectedLength, int expectedType) throws Exception {
    // Type 0 reads modified UTF-8 strings, 1 reads ints, 2 reads shorts and 3 reads raw bytes. Any
    // other type, or a count of zero or less, gives null, so callers must check for null. Example:
    // expectedLength 0 on a stream that starts with the short 3 and three ints returns a 3-element
    // int array.
    int len = expectedLength;
    if (len <= 0) {
      len = dis.readShort();
    }

    if (len <= 0) {
      return null;
    } else {
      switch (expectedType) {
        case 0:
          String[] s = new String[len];

          for (int i = 0; i < len; ++i) {
            s[i] = dis.readUTF();
          }

          return s;
        case 1:
          int[] ints = new int[len];

          for (int i = 0; i < len; ++i) {
            ints[i] = dis.readInt();
          }

          return ints;
        case 2:
          short[] shorts = new short[len];

          for (int i = 0; i < len; ++i) {
            shorts[i] = dis.readShort();
          }

          return shorts;
        case 3:
          byte[] b = new byte[len];
          dis.read(b);
          return b;
        default:
          return null;
      }
    }
  }

  /**
   * Clears a board's level contents before another level loads. The entity lists are emptied, and
   * the counts of the tile images are lowered without unloading, so images the next level also
   * uses stay cached until a load pass.
   */
  public static void resetBoard(GameBoard board) {
    board.entities.removeAllElements();
    board.monsters.removeAllElements();
    releaseImageRefs(board.tileData, 0);
    board.tileData = null;
    GameBoard.tileRules = null;
    GameBoard.stepTable = null;
    GameBoard.stepValues = null;
    board.messageTexts = null;
    board.messageIds = null;
    board.actionTable = null;
    board.levelData = null;
  }

  /**
   * Parses level levelNum into the board, starting at its offset in table 5. Unless a scene is
   * active (state 14), the previous level is reset first. The tile image ids are counted at the
   * end and decoded at once when initialLoad is set; otherwise they wait for the next load pass.
   * It returns false only when table 5 is empty or the index is out of range; a parse error is
   * printed and true is still returned.
   */
  public final boolean loadBoardLevel(int levelNum, GameBoard board, boolean initialLoad) {
    if (state != 14) {
      resetBoard(board);
    }

    if (offsetTable[5] != null && levelNum >= 0 && levelNum < offsetTable[5].length) {
      ByteArrayInputStream inputstream = new ByteArrayInputStream(resourceBytes);
      DataInputStream idxIn = new DataInputStream(inputstream);

      try {
        try {
          idxIn.skip(offsetTable[5][levelNum]);
          // The level's leading string is skipped.
          idxIn.readUTF();
          board.tileData = (short[]) readTypedArray(idxIn, 0, 2);
          String[] defaultTexts = (String[]) readTypedArray(idxIn, 0, 0);
          int[] defaultIds = (int[]) readTypedArray(idxIn, 0, 1);
          GameBoard.tileRules = new byte[12];
          idxIn.read(GameBoard.tileRules);
          // Exactly five ints. stepValues follows with two shorts per counted entry and is left as
          // it was when the count is zero.
          GameBoard.stepTable = (int[]) readTypedArray(idxIn, 5, 1);
          short distCount = idxIn.readShort();
          if (distCount > 0) {
            GameBoard.stepValues = (short[]) readTypedArray(idxIn, distCount * 2, 2);
          }

          // Light data goes to the shared gameBoard, not to the board argument, and is sized from
          // the first key table.
          gameBoard.lightLevels = null;
          gameBoard.lightFlags = null;

          int t;
          short gridCount;
          for (int i = 0; i < 2; ++i) {
            gridCount = idxIn.readShort();
            board.keyTables[i] = new int[gridCount];

            for (t = 0; t < board.keyTables[i].length; ++t) {
              // Key table entries are read as unsigned bytes; entries of the first table also
              // index configTable.
              board.keyTables[i][t] = idxIn.read();
            }

            if (i == 0) {
              gameBoard.lightLevels = new int[gridCount];
              gameBoard.lightFlags = new byte[gridCount];

              for (t = 0; t < board.keyTables[i].length; ++t) {
                gameBoard.lightLevels[t] = 0;
                // The low 4 bits of the tile's config entry become its initial light flags.
                gameBoard.lightFlags[t] = (byte) (configTable[board.keyTables[i][t]] & 15);
              }
            }
          }

          gridCount = idxIn.readShort();
          // Message group 0 holds the texts read earlier, so groups 1 to gridCount come from the
          // stream. With 3 groups in the stream the arrays have 4 entries.
          board.messageTexts = new String[gridCount + 1][];
          board.messageIds = new int[gridCount + 1][];
          board.messageTexts[0] = defaultTexts;
          board.messageIds[0] = defaultIds;

          for (int i = 0; i < gridCount; ++i) {
            board.messageTexts[i + 1] = (String[]) readTypedArray(idxIn, 0, 0);
            board.messageIds[i + 1] = (int[]) readTypedArray(idxIn, 0, 1);
          }

          byte gw = idxIn.readByte();
          byte gh = idxIn.readByte();
          // gh rows of gw ints each.
          board.actionTable = new int[gh][];

          for (int i = 0; i < gh; ++i) {
            board.actionTable[i] = (int[]) readTypedArray(idxIn, gw, 1);
          }

          // Slots 8 and 9 get gw and gh scaled by tileRules entries 6 and 8, and slots 10 and 11
          // get gw and gh as they are. Example: gw 20 with tileRules[6] 16 gives 320.
          board.statusValues[8] = (short) (gw * GameBoard.tileRules[6]);
          board.statusValues[9] = (short) (gh * GameBoard.tileRules[8]);
          board.statusValues[10] = gw;
          board.statusValues[11] = gh;
        } catch (Exception e) {
          e.printStackTrace();
        }

        idxIn.close();
        // Runs even after a parse error and counts whatever tileData was read. Mode 3 also
        // decodes; mode 1 only counts.
        this.updateImageRefs(board.tileData, initialLoad ? 3 : 1);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Element layout: names, field descriptors, then for each record a string array followed by an
   * int array. accessField depends on this order.
   */
  public static boolean loadTable(int tableNum, Vector table) {
    // The table is emptied first. A read failure leaves the elements added so far, and true is
    // returned either way.
    table.removeAllElements();
    ByteArrayInputStream inputstream = new ByteArrayInputStream(resourceBytes);
    DataInputStream idxIn = new DataInputStream(inputstream);

    try {
      try {
        idxIn.skip(offsetTable[1][tableNum]);
        short width = idxIn.readShort();
        short recordCount = idxIn.readShort();
        String[] fieldNames = (String[]) readTypedArray(idxIn, width, 0);
        int[] descriptors = (int[]) readTypedArray(idxIn, width, 1);
        table.addElement(fieldNames);
        table.addElement(descriptors);
        // Every record has len1 strings followed by len2 ints.
        short len1 = idxIn.readShort();
        short len2 = idxIn.readShort();

        for (int i = 0; i < recordCount; ++i) {
          String[] str = new String[len1];

          for (int j = 0; j < len1; ++j) {
            str[j] = idxIn.readUTF();
          }

          table.addElement(str);
          int[] ints = new int[len2];

          for (int j = 0; j < len2; ++j) {
            ints[j] = idxIn.readInt();
          }

          table.addElement(ints);
        }
      } catch (Exception e) {
      }

      idxIn.close();
    } catch (Exception e) {
    }

    return true;
  }

  // Each field descriptor packs the kind (low byte), slot, bit offset and bit length.
  public static int accessField(Vector table, int record, int field, int value, String[] refString,
      boolean write) {
    // Record r has its strings at element 2 + 2r and its ints at element 3 + 2r.
    int recordIndex = 2 + record * 2;
    // A record without its int element, or a field past the descriptor count, reads and writes
    // nothing and returns 0.
    if (recordIndex + 1 >= table.size()) {
      return 0;
    } else {
      int[] descriptors = (int[]) table.elementAt(1);
      if (field >= descriptors.length) {
        return 0;
      } else {
        int packed = descriptors[field];
        // Example: kind 1, slot 2, bit offset 4 and length 3 pack as 1 + (2 << 8) + (4 << 16) + (3
        // << 24).
        int slot = packed >> 8 & 255;
        int bitOffset = packed >> 16 & 255;
        int bitLen = packed >> 24 & 255;
        // Kind 0 is a string field: refString[0] carries the value in or out, and the return value
        // is 0.
        if ((packed & 255) == 0) {
          if (refString != null) {
            if (write) {
              ((String[]) table.elementAt(recordIndex))[slot] = refString[0];
            } else {
              refString[0] = ((String[]) table.elementAt(recordIndex))[slot];
            }
          }

          return 0;
        } else {
          int[] data = (int[]) table.elementAt(recordIndex + 1);
          if (!write) {
            // Reading the example field returns (data[2] >> 4) & 7. A length of 32 or more returns
            // the whole shifted int, sign included.
            int bits = data[slot] >> bitOffset;
            if (bitLen < 32) {
              bits &= (1 << bitLen) - 1;
            }

            return bits;
          } else {
            if (bitLen >= 32) {
              data[slot] = value;
            } else {
              // Writing 9 to the example field keeps 9 & 7 = 1, clears bits 4 to 6 of data[2], and
              // then sets them to 1 << 4.
              int newBits = (1 << bitLen) - 1;
              value &= newBits;
              data[slot] &= ~(newBits << bitOffset);
              data[slot] |= value << bitOffset;
            }

            return 0;
          }
        }
      }
    }
  }

  /**
   * Adjusts image reference counts and can sync the cache. With bit 1 of mode set, each listed id
   * gains one; otherwise it loses one. Ids outside the cache are ignored. Bit 2 then walks the
   * image resource: images with a count of zero or less are dropped, and counted images not yet
   * cached are decoded, each image advancing the bar while loadingActive is set. So mode 2 with
   * null ids only syncs, mode 3 counts and loads, and mode 1 counts for a later sync.
   */
  private void updateImageRefs(short[] imgIds, int mode) {
    int i;
    if (imgIds != null) {
      for (i = 0; i < imgIds.length; ++i) {
        short img = imgIds[i];
        if (img >= 0 && img < imageCache.length) {
          if ((mode & 1) != 0) {
            ++imageRefCount[img];
          } else {
            --imageRefCount[img];
          }
        }
      }
    }

    if ((mode & 2) != 0) {
      try {
        InputStream inputstream = this.getClass().getResourceAsStream("/resimg.png");
        DataInputStream idxIn = new DataInputStream(inputstream);
        // Table 3 holds each image's start offset, so skipping by the first offset reaches image
        // 0.
        idxIn.skipBytes(offsetTable[3][0]);

        for (i = 0; i < imageRefCount.length; ++i) {
          if (imageRefCount[i] <= 0) {
            imageCache[i] = null;
          }

          if (imageRefCount[i] > 0 && imageCache[i] == null) {
            // Each image is stored as a short length followed by the encoded bytes that
            // Image.createImage decodes.
            int imgLen = idxIn.readShort();
            byte[] imgData = new byte[imgLen];
            idxIn.readFully(imgData);
            imageCache[i] = Image.createImage(imgData, 0, imgData.length);
          } else if (i + 1 < imageRefCount.length) {
            // An image that is not read is skipped by the distance between its offset and the next
            // image's offset.
            idxIn.skipBytes(offsetTable[3][i + 1] - offsetTable[3][i]);
          }

          if (loadingActive) {
            ++loadProgress;
            this.refresh();
          }
        }

        idxIn.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Static form of updateImageRefs. It counts by the same mode bits and, with bit 2, runs the same
   * drop-and-decode pass. It opens the image resource only when some counted image is missing, and
   * it does not advance the loading bar.
   */
  public static void releaseImageRefs(short[] imgIds, int mode) {
    int i;
    if (imgIds != null) {
      for (i = 0; i < imgIds.length; ++i) {
        short img = imgIds[i];
        if (img >= 0 && img < imageCache.length) {
          if ((mode & 1) != 0) {
            ++imageRefCount[img];
          } else {
            --imageRefCount[img];
          }
        }
      }
    }

    if ((mode & 2) != 0) {
      int missing = 0;

      for (i = 0; i < imageRefCount.length; ++i) {
        if (imageRefCount[i] <= 0) {
          imageCache[i] = null;
        } else if (imageCache[i] == null) {
          ++missing;
        }
      }

      if (missing > 0) {
        try {
          InputStream inputstream = "".getClass().getResourceAsStream("/resimg.png");
          DataInputStream idxIn = new DataInputStream(inputstream);
          idxIn.skipBytes(offsetTable[3][0]);

          for (i = 0; i < imageRefCount.length; ++i) {
            if (imageRefCount[i] > 0 && imageCache[i] == null) {
              int imgLen = idxIn.readShort();
              byte[] imgData = new byte[imgLen];
              idxIn.readFully(imgData);
              imageCache[i] = Image.createImage(imgData, 0, imgData.length);
            } else if (i + 1 < imageRefCount.length) {
              idxIn.skipBytes(offsetTable[3][i + 1] - offsetTable[3][i]);
            }
          }

          idxIn.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }
  }

  /**
   * Lowers the counts of a sprite set's image ids (element 0) and empties the set. Mode 0 leaves
   * decoding to the next load pass, so the images stay cached until then.
   */
  public static void releaseVectorImages(Vector spriteVec) {
    if (spriteVec.size() > 0) {
      releaseImageRefs((short[]) spriteVec.elementAt(0), 0);
    }

    spriteVec.removeAllElements();
  }

  /**
   * Replaces a sprite set with set setNum from table 4: element 0 becomes its image ids and
   * element 1 its frame list, which is the layout drawVectorFrame reads. The old contents are
   * released first, so reloading a set does not count its images twice. With forMap the images are
   * decoded now; otherwise they are only counted. Read errors are ignored, and true is returned
   * either way.
   */
  public final boolean loadSpriteSet(int setNum, Vector setVec, boolean forMap) {
    this.releaseVectorImages(setVec);
    ByteArrayInputStream inputstream = new ByteArrayInputStream(resourceBytes);
    DataInputStream idxIn = new DataInputStream(inputstream);
    short[] imgIds = null;

    try {
      try {
        idxIn.skip(offsetTable[4][setNum]);
        imgIds = (short[]) readTypedArray(idxIn, 0, 2);
        int[] parts = (int[]) readTypedArray(idxIn, 0, 1);
        setVec.addElement(imgIds);
        setVec.addElement(parts);
      } catch (Exception e) {
      }

      idxIn.close();
      this.updateImageRefs(imgIds, forMap ? 3 : 1);
    } catch (Exception e) {
    }

    return true;
  }

  /**
   * Draws frame animId of an animation, wrapping the index by the frame count so that a running
   * counter loops it. The frame entry's top bit is masked off before it indexes frameTable. Each
   * part packs a tile id in bits 20 to 31 and x and y offsets in two 10-bit fields biased by 512.
   * A negative partNum draws all parts; otherwise only that part is drawn.
   */
  public static void drawAnimFrame(Graphics g, int[] animarr, int x, int y, int animId, int partNum, short[] clipRect) {
    int id = 0;
    animId %= animarr.length;

    try {
      int[] parts = frameTable[animarr[animId] & Integer.MAX_VALUE];

      for (int i = 0; i < parts.length; ++i) {
        id = i;
        if (partNum < 0 || i == partNum) {
          int tileId = parts[i] >> 20 & 4095;
          // Example: a part with x field 522 and y field 500 draws its tile 10 pixels right of and
          // 12 pixels above the frame centre.
          int dx = (parts[i] >> 10 & 1023) - 512;
          int dy = (parts[i] & 1023) - 512;
          drawTile(g, tileId, x + dx, y + dy, clipRect, 0);
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer("ERR:>>> FRM=").append(animId).append(" IMG=").append(id).toString());
      e.printStackTrace();
    }

  }

  /**
   * Draws from a sprite set's frame list, element 1. A set with fewer than two elements, because
   * it was never loaded or has been released, draws nothing.
   */
  public static void drawVectorFrame(Graphics g, Vector spriteVec, int x, int y, int animId, int partNum) {
    if (spriteVec.size() < 2) return;

    drawAnimFrame(g, (int[]) spriteVec.elementAt(1), x, y, animId, partNum, null);
  }

  /**
   * Draws the absolute value of a number with a digit set whose frame d shows digit d. The last
   * digit goes at x, and each following digit steps left by the width of the drawn digit's first
   * tile. Example: 305 draws 5 at x, then 0 one 5-width further left, then 3. Zero draws a single
   * 0.
   */
  public static void drawNumberRight(Graphics g, Vector animVec, int x, int y, int value) {
    if (value < 0) {
      value = -value;
    }

    if (animVec.size() < 2) {
      System.out.println("ERROR: Font's resource corrupt!");
      return;
    }
    
    int[] parts = (int[]) animVec.elementAt(1);

    do {
      // Only Integer.MIN_VALUE stays negative after negation, and it draws nothing.
      if (value < 0) {
        return;
      }

      drawVectorFrame(g, animVec, x, y, value % 10, -1);
      int frameId = parts[value % 10] & Integer.MAX_VALUE;
      int w = frameTable[frameId][0] >> 20 & 4095;
      x -= spriteData[(w << 1) + 1] >> 12 & 4095;
    } while ((value /= 10) > 0);

  }

  /**
   * Draws in the same way from the first digit rightwards, moving x right by each digit's width
   * after drawing it.
   */
  public static void drawNumberLeft(Graphics g, Vector animVec, int x, int y, int value) {
    if (value < 0) {
      value = -value;
    }

    if (animVec.size() < 2) {
      System.out.println("ERROR: Font's resource corrupt!");
      return;
    }

    String str = Integer.toString(value);
    int[] parts = (int[]) animVec.elementAt(1);

    for (int i = 0; i < str.length(); ++i) {
      char ch = str.charAt(i);
      drawVectorFrame(g, animVec, x, y, Integer.valueOf(new StringBuffer(String.valueOf(ch)).toString()).intValue(), -1);
      int frameId = parts[ch - '0'] & Integer.MAX_VALUE;
      int w = frameTable[frameId][0] >> 20 & 4095;
      x += spriteData[(w << 1) + 1] >> 12 & 4095;
    }

  }

  // Each tile uses two ints: image index and source position, then transform and size.
  public static void drawTile(Graphics g, int tileNum, int x, int y, short[] clipRect, int xoffset) {
    // Draws one tile centred on x, y, clipped to clipRect (left, top, right, bottom) when one is
    // given. The image index and the source x and y, biased by 2048 and shifted by xoffset, locate
    // the source region. For transforms 1 and 3 the on-screen width and height are swapped while
    // the source region keeps the stored size.
    int imidx = tileNum << 1;
    Image img = imageCache[spriteData[imidx] >> 24 & 255];
    int srcx = (spriteData[imidx] >> 12 & 4095) - 2048 + xoffset;
    int srcy = (spriteData[imidx] & 4095) - 2048;
    int transform = spriteData[imidx + 1] >> 24 & 255;
    int w = spriteData[imidx + 1] >> 12 & 4095;
    int h = spriteData[imidx + 1] & 4095;
    // An image that is not decoded yet is skipped.
    if (img == null) return;
    if (transform == 1 || transform == 3) {
      int tmp = w;
      w = h;
      h = tmp;
    }

    int left = x - (w >> 1);
    int top = y - (h >> 1);
    int s_x0 = left;
    int s_y0 = top;
    int s_x1 = left + w;
    int s_y1 = top + h;
    if (clipRect != null) {
      if (s_x0 < clipRect[0]) {
        s_x0 = clipRect[0];
      }

      if (s_y0 < clipRect[1]) {
        s_y0 = clipRect[1];
      }

      if (s_x1 > clipRect[2]) {
        s_x1 = clipRect[2];
      }

      if (s_y1 > clipRect[3]) {
        s_y1 = clipRect[3];
      }
    }

    // Nothing is drawn when clipping leaves no area, or when the tile ends above or left of the
    // screen.
    if (s_x1 <= s_x0 || s_y1 <= s_y0) return;
    if (s_x1 <= 0 || s_y1 <= 0) return;

    g.setClip(s_x0, s_y0, s_x1 - s_x0, s_y1 - s_y0);
    // Transforms 0 to 5 map to the Sprite transforms none, rotate 270, rotate 180, rotate 90,
    // mirror, and mirror rotate 180. Other values draw nothing.
    switch (transform) {
      case 0:
        g.drawRegion(img, srcx, srcy, w, h, 0, left, top, 20);
        break;
      case 1:
        g.drawRegion(img, srcx, srcy, h, w, 6, left, top, 20);
        break;
      case 2:
        g.drawRegion(img, srcx, srcy, w, h, 3, left, top, 20);
        break;
      case 3:
        g.drawRegion(img, srcx, srcy, h, w, 5, left, top, 20);
        break;
      case 4:
        g.drawRegion(img, srcx, srcy, w, h, 2, left, top, 20);
        break;
      case 5:
        g.drawRegion(img, srcx, srcy, w, h, 1, left, top, 20);
        break;
      default:
    }

    // Resets the clip for later drawing to the screen, enlarged by the board's shake offset scaled
    // by viewScale.
    g.setClip(0, 0, 240 + gameBoard.shakeOffset * GameBoard.viewScale[0], 320 + gameBoard.shakeOffset * GameBoard.viewScale[1]);
  }
 
  /**
   * Fills a rectangle with an ARGB colour. Alpha 255 uses a plain fill and alpha 0 draws nothing.
   * Any other alpha builds a w by h pixel buffer and blends it with drawRGB. A zero or negative
   * size draws nothing.
   */
  public static void fillColorRect(Graphics g, int x, int y, int w, int h, int col) {
    if (w > 0 && h > 0) {
      if ((col & -16777216) == -16777216) {
        g.setColor(col);
        g.fillRect(x, y, w, h);
      } else if ((col & -16777216) != 0) {
        int[] rgb = new int[w * h];
        rgb[0] = col;

        // fill the buffer by doubling the already filled part
        int copyLen;
        // Example: for 10 pixels the copies are 1, then 2, then 4, then the last 2, so four copies
        // fill the buffer.
        for (int i = 1; i < rgb.length; i += copyLen) {
          copyLen = i;
          if (i + copyLen > rgb.length) {
            copyLen = rgb.length - i;
          }

          System.arraycopy(rgb, 0, rgb, i, copyLen);
        }

        g.drawRGB(rgb, 0, w, x, y, w, h, true);
      }
    }
  }

  /**
   * Greedy wrap by smallFont width. Characters are added to the line until the next one would make
   * it wider than w; that character then starts a new line. A newline always ends the line, so two
   * newlines in a row give an empty line, while a trailing newline adds none.
   */
  public static String[] wrapText(String s, int w) {
    Vector vec = new Vector();
    int len = s.length();
    String l = "";

    for (int i = 0; i < len; ++i) {
      char c = s.charAt(i);
      if (c == '\n') {
        vec.addElement(l);
        l = "";
      } else {
        String tmp = new StringBuffer(String.valueOf(l)).append(c).toString();
        if (smallFont.stringWidth(tmp) > w) {
          vec.addElement(l);
          l = new StringBuffer().append(c).toString();
        } else {
          l = tmp;
        }
      }
    }

    if (l.length() > 0) {
      vec.addElement(l);
    }

    String[] lines = new String[vec.size()];

    for (int i = 0; i < vec.size(); ++i) {
      lines[i] = (String) vec.elementAt(i);
    }

    vec.removeAllElements();
    return lines;
  }

  public static String[] splitLines(String str) {
    return splitByDelimiter(str, "\n");
  }

  /**
   * Splits str at each delimiter and drops the delimiters. Each pass keeps the text before the
   * first delimiter and continues after it. The text after the last delimiter is kept only when it
   * is not empty. Example: a, newline, b, newline gives a and b.
   */
  public static String[] splitByDelimiter(String str, String delim) {
    Vector vec = new Vector();

    int delimlen;
    for (int delimpos = str.indexOf(delim); delimpos > 0; delimpos = str.indexOf(delim)) {
      delimlen = delim.length();
      if (str.substring(0, delimpos).length() > 0) {
        vec.addElement(str.substring(0, delimpos));
      }

      str = str.substring(delimpos + delimlen);
    }

    if (str != null && str.length() > 0) {
      vec.addElement(str);
    }

    String[] substrings = new String[vec.size()];
    delimlen = vec.size();

    for (int i = 0; i < delimlen; ++i) {
      substrings[i] = (String) vec.elementAt(i);
    }

    vec.removeAllElements();
    return substrings;
  }

  /**
   * Moves the menu selection through 0 to 5 with wrap-around. Bits 8256 or 2304 (codes -4 or -2,
   * or the 6 or 8 keys) go forward, and bits 4112 or 1028 (codes -3 or -1, or the 4 or 2 keys) go
   * back; forward wins if both are present. Example: going back from 0 gives 5.
   */
  private static void moveMenuSelection(int key) {
    if ((key & 8256) == 0 && (key & 2304) == 0) {
      if ((key & 4112) != 0 || (key & 1028) != 0) {
        --selectedIndex;
        if (selectedIndex < 0) {
          selectedIndex = 5;
        }
      }
    } else {
      ++selectedIndex;
      if (selectedIndex > 5) {
        selectedIndex = 0;
      }
    }

  }

  /**
   * Returns the absolute value of the next random int, reduced modulo limit when limit is
   * positive.
   */
  public static int randomInt(int limit) {
    int roll = Math.abs(rng.nextInt());
    if (limit > 0) {
      roll %= limit;
    }

    return roll;
  }

  /**
   * Picks a value from min to max out of a roll from 5 to 1004; max must be at least min. Example:
   * min 1, max 3 and roll 7 give 7 % 3 + 1 = 2.
   */
  public static int randomRange(int min, int max) {
    int roll = 5 + randomInt(1000);
    return roll % (max - min + 1) + min;
  }

  /**
   * Writes the box of one tile centred on x, y into bounds as left, top, right, bottom. Width and
   * height are swapped for transforms 1 and 3, as in drawTile. Example: w 10 and h 4 swap through
   * tmp 14 to w 4 and h 10.
   */
  private static void computeBounds(int x, int y, int partId, short[] bounds) {
    int imidx = partId << 1;
    int w = spriteData[imidx + 1] >> 12 & 4095;
    int h = spriteData[imidx + 1] & 4095;
    int transform = spriteData[imidx + 1] >> 24 & 255;
    if (transform == 1 || transform == 3) {
      int tmp = w + h;
      h = tmp - h;
      w = tmp - h;
    }

    bounds[0] = (short) (x - (w >> 1));
    bounds[1] = (short) (y - (h >> 1));
    bounds[2] = (short) (bounds[0] + w);
    bounds[3] = (short) (bounds[1] + h);
  }

  /**
   * Single-part form; a negative partNum means every part.
   */
  public final void computeBounds(int x, int y, int animId, short[] bounds, int partNum) {
    this.computeBounds(x, y, animId, bounds, new int[]{partNum});
  }

  /**
   * Merges the boxes of the chosen parts of frame animId into one box in bounds. Any negative
   * entry replaces the list with all parts, and indices past the part count are skipped. If no
   * part qualifies, bounds keeps its old contents; a frame with no parts returns at once.
   */
  public final void computeBounds(int x, int y, int animId, short[] bounds, int[] partNums) {
    boolean first = true;
    short[] bound2 = new short[4];

    int[] parts;
    if ((parts = frameTable[animId & Integer.MAX_VALUE]).length <= 0) return;

    int i;
    for (i = 0; i < partNums.length; ++i) {
      if (partNums[i] < 0) {
        partNums = new int[parts.length];

        for (i = 0; i < partNums.length; ++i) {
          partNums[i] = i;
        }

        break;
      }
    }

    for (i = 0; i < partNums.length; ++i) {
      if (partNums[i] < parts.length) {
        int tileId = parts[partNums[i]] >> 20 & 4095;
        int dx = (parts[partNums[i]] >> 10 & 1023) - 512;
        int dy = (parts[partNums[i]] & 1023) - 512;
        if (first) {
          computeBounds(x + dx, y + dy, tileId, bounds);
          first = false;
        } else {
          computeBounds(x + dx, y + dy, tileId, bound2);
          if (bound2[0] < bounds[0]) {
            bounds[0] = bound2[0];
          }

          if (bound2[1] < bounds[1]) {
            bounds[1] = bound2[1];
          }

          if (bound2[2] > bounds[2]) {
            bounds[2] = bound2[2];
          }

          if (bound2[3] > bounds[3]) {
            bounds[3] = bound2[3];
          }
        }
      }
    }

  }

  /**
   * Counts the title, backdrop, spark, menu highlight, pause, select, unselect and credits sets.
   * None of them is decoded here, so a load pass must run before they draw.
   */
  public final void loadMenuSets() {
    this.loadSpriteSet(5, titleSprite, false);
    this.loadSpriteSet(6, backdropSprite, false);
    this.loadSpriteSet(7, sparkSprite, false);
    this.loadSpriteSet(8, menuSpriteA, false);
    this.loadSpriteSet(9, menuSpriteB, false);
    this.loadSpriteSet(10, menuSpriteC, false);
    this.loadSpriteSet(11, menuSpriteD, false);
    this.loadSpriteSet(12, menuSpriteE, false);
    this.loadSpriteSet(13, menuSpriteF, false);
    this.loadSpriteSet(14, pauseSprite, false);
    this.loadSpriteSet(15, selectSprite, false);
    this.loadSpriteSet(16, unselectSprite, false);
    this.loadSpriteSet(3, creditsSprite, false);
  }

  // Leaves the opening story: closes its panel and drops the background and the panel sprites.
  public final void leaveOpening() {
    GameBoard.hudVisible = false;
    GameBoard.hasNextHint = false;
    GameBoard.panelState = 0;
    this.bgImage = null;
    playing = false;
    this.releaseVectorImages(panelSpriteA);
    this.releaseVectorImages(panelSpriteB);
    this.releaseVectorImages(panelSpriteC);
    this.releaseVectorImages(panelSpriteD);
    this.releaseVectorImages(panelSpriteE);
    this.releaseVectorImages(panelSpriteF);
    this.releaseVectorImages(panelSpriteG);
    this.releaseVectorImages(panelSpriteH);
    this.releaseVectorImages(panelSpriteI);
    this.releaseVectorImages(panelSpriteJ);
  }

  /**
   * Switches to the loading state 15: sound pauses, the bar restarts at 0, loadingActive lets
   * updateImageRefs advance it, and one of the ten tips is chosen.
   */
  public final void startLoading() {
    SoundPlayer.pause();
    loadProgress = 0;
    state = 15;
    loadingActive = true;
    this.tipIndex = (byte) randomInt(10);
  }

  static {
        inGameMenu = false;
        scrollX = 0;
        bgScrollX = 80;
        playing = false;
        fadeEnabled = false;
        fadeColor = 0;
        wipeActive = false;
        wipeOffset = 0;
        keysPressed = 0;
        keysReleased = 0;
        pendingKeys = 0;
        pendingReleased = 0;
        keysHeld = 0;
        // The fonts must exist before the constructor runs, because it reads smallFont. bottomY
        // and scrollPos below are derived from this font's height.
        smallFont = Font.getFont(0, 0, 8);
        lineHeight = (byte) smallFont.getHeight();
        largeFont = Font.getFont(0, 0, 16);
        // Stays -1 until the first startLoading sets it to 0.
        loadProgress = -1;
        loadingActive = false;
        running = true;
        alphaAccum = 16777215;
        // -1 matches no case in run or paint, so nothing is handled or drawn until a state is set.
        state = -1;
        messageLines = new Vector();
        screens = null;
        currentScreen = 0;
        reserveListN = new Vector();
        reserveListO = new Vector();
        reserveListP = new Vector();
        spareVector = null;
        screenPending = false;
        stageCleared = false;
        menuSpriteA = new Vector();
        menuSpriteB = new Vector();
        menuSpriteC = new Vector();
        menuSpriteD = new Vector();
        menuSpriteE = new Vector();
        menuSpriteF = new Vector();
        selectSprite = new Vector();
        unselectSprite = new Vector();
        uiSprite = new Vector();
        panelSpriteA = new Vector();
        panelSpriteB = new Vector();
        panelSpriteC = new Vector();
        panelSpriteD = new Vector();
        panelSpriteE = new Vector();
        panelSpriteF = new Vector();
        panelSpriteG = new Vector();
        panelSpriteH = new Vector();
        panelSpriteI = new Vector();
        panelSpriteJ = new Vector();
        numberFont = new Vector();
        critNumberFont = new Vector();
        reserveSpriteG = new Vector();
        reserveSpriteH = new Vector();
        poolVectors = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
        helpSprite = new Vector();
        gameBoard = null;
        rng = new Random();
        splashPending = true;
        introActive = true;
        splashStep = 0;
        frameDelay = 40;
        waitingInput = true;
        waitingLoad = false;
        scoreSprite = new Vector();
        titleSprite = new Vector();
        creditsSprite = new Vector();
        backdropSprite = new Vector();
        pauseSprite = new Vector();
        sparkSprite = new Vector();
        mainSprites = new Vector();
        hudSprites = new Vector();
        iconSprites = new Vector();
        helpY = 60;
        settingsY = 280;
        bottomY = 320 - smallFont.getHeight() - 5;
        scrollPos = bottomY;
        // Starting at 3 makes the first two-second cover pause in run lead straight to the start
        // prompt.
        introStep = 3;
        hidden = false;
        promptSprite = new Vector();
        effectSprite = new Vector();
        iconSprite = new Vector();
        effectSpriteB = new Vector();
        frameCounter = 0;
        selectedIndex = 0;
        lastSelectedIndex = -1;
        soundOptionOn = false;
        confirmYes = false;
        menuOptionOn = true;
        stopRequested = false;
    }
}
