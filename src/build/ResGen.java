// Build-time generator of the game's data and plain-colour placeholder art: res.png (packed
// data), resimg.png (s16 length + PNG entries), the images c, co, bg and the
// played tracks 0.mid, 3.mid and 4.mid.
// Run: java -Djava.awt.headless=true src/build/ResGen.java OUTDIR
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class ResGen {
  static final ArrayList<BufferedImage> images = new ArrayList<>();
  static final ArrayList<int[]> tiles = new ArrayList<>();  // spriteData pairs {a, b}
  static final ArrayList<int[]> frames = new ArrayList<>(); // frameTable: parts per frame
  static final ByteArrayOutputStream blobBytes = new ByteArrayOutputStream();
  static final DataOutputStream blobs = new DataOutputStream(blobBytes);
  /**
   * GameBoard.findOccupant tests this bit and drawSelect masks it off with 0xFFF, so map tile ids
   * must stay below 4096.
   */
  static final int BLOCKED = 1 << 12;
  static File outDir;

  // ---- images and tiles ----
  static int newImage(int w, int h) {
    images.add(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
    return images.size() - 1;
  }

  static int tile(int img, int x, int y, int w, int h) {
    // Packs the image id into the top 8 bits and x, y biased by 2048 into 12 bits each, so x and y
    // must lie in -2048..2047 and w, h below 4096. Example: tile(0, 32, 0, 32, 32) gives {2080 <<
    // 12 | 2048, 32 << 12 | 32}.
    tiles.add(new int[] {img << 24 | (x + 2048) << 12 | (y + 2048), w << 12 | h});
    return tiles.size() - 1;
  }

  static Graphics2D pen(BufferedImage im, int rgb) {
    Graphics2D g = im.createGraphics();
    g.setColor(new Color(rgb));
    return g;
  }

  static void fill(BufferedImage im, int x, int y, int w, int h, int rgb) { pen(im, rgb).fillRect(x, y, w, h); }

  /** Solid block with a darker 1-px outline; returns its tile. */
  static int box(int img, int x, int y, int w, int h, int rgb) {
    fill(images.get(img), x, y, w, h, rgb);
    // w - 1 and h - 1 keep the outline inside the w x h tile.
    pen(images.get(img), new Color(rgb).darker().getRGB()).drawRect(x, y, w - 1, h - 1);
    return tile(img, x, y, w, h);
  }

  /** A box with centred ASCII text. */
  static int label(int img, int x, int y, int w, int h, int rgb, int fg, String text, int size) {
    int t = box(img, x, y, w, h, rgb);
    Graphics2D g = pen(images.get(img), fg);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
    FontMetrics m = g.getFontMetrics();
    // A baseline at y + (h + ascent - descent) / 2 centres the glyphs vertically in the box.
    g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
    return t;
  }

  // ---- frames and blobs ----
  static int part(int t, int dx, int dy) { return t << 20 | (dx + 512) << 10 | (dy + 512); }

  static int frame(int... parts) { frames.add(parts); return frames.size() - 1; }

  /** Sprite-set blob: image ids {img}, then the frame ids. Returns its position in the blob area. */
  static int set(int img, int... frameIds) throws IOException {
    // A position within the blob area only; main adds base before writing it into an offset table.
    int pos = blobs.size();
    blobs.writeShort(1);
    blobs.writeShort(img);
    writeInts(blobs, frameIds);
    return pos;
  }

  static void writeInts(DataOutputStream o, int[] a) throws IOException {
    o.writeShort(a == null ? 0 : a.length);
    if (a != null) for (int v : a) o.writeInt(v);
  }

  static void writeUtfs(DataOutputStream o, String[] a) throws IOException {
    o.writeShort(a == null ? 0 : a.length);
    if (a != null) for (String s : a) o.writeUTF(s);
  }

  /** Table set: fields (names, descriptors), then rows of one string and the same number of ints. */
  static int tableSet(String[] fields, int[] desc, String[] rowNames, int[][] rowInts) throws IOException {
    int pos = blobs.size();
    blobs.writeShort(fields.length);
    blobs.writeShort(rowNames.length);
    for (String s : fields) blobs.writeUTF(s);
    // Written without a count, so desc needs exactly one entry per field; both callers pass that.
    for (int d : desc) blobs.writeInt(d);
    blobs.writeShort(1);
    // Each row holds as many ints as row 0, so every row must have that length and rowInts must
    // not be empty.
    blobs.writeShort(rowInts[0].length);
    for (int r = 0; r < rowNames.length; r++) {
      blobs.writeUTF(rowNames[r]);
      for (int v : rowInts[r]) blobs.writeInt(v);
    }
    return pos;
  }

  /** 20x20 map: floor, blocked walls on the border and in the rectangles {x0, y0, x1, y1}. */
  static int[][] map(int floor, int wall, int... rects) {
    int[][] m = new int[20][20];
    for (int y = 0; y < 20; y++)
      for (int x = 0; x < 20; x++)
        m[y][x] = (x == 0 || y == 0 || x == 19 || y == 19) ? wall | BLOCKED : floor;
    // Rectangle corners are inclusive and must lie within 0..19.
    for (int k = 0; k < rects.length; k += 4)
      for (int y = rects[k + 1]; y <= rects[k + 3]; y++)
        for (int x = rects[k]; x <= rects[k + 2]; x++) m[y][x] = wall | BLOCKED;
    return m;
  }

  /** Level blob. places = {x, y, template, block}; block k+1 = texts[k] with script[k]. */
  static int level(String name, String[] story, int rule0, int rule1, int[] step, int[][] places,
      String[][] texts, int[][] script, int[][] map) throws IOException {
    DataOutputStream o = blobs;
    int pos = o.size();
    o.writeUTF(name);
    o.writeShort(1);
    o.writeShort(0);                       // tileData {0}: the palette image
    // Read as message block 0, the story drawHud pages through in the opening; null is written as
    // an empty list.
    writeUtfs(o, story);
    o.writeShort(0);                       // message ids 0: null
    // These 12 bytes become GameBoard.tileRules: [0] and [1] the gate and minion templates, [6]
    // and [8] the 16-px tile width and height, [10] and [11] the extent of frameless objects.
    o.write(new byte[] {(byte) rule0, (byte) rule1, 0, 0, 0, 0, 16, 0, 16, 0, 16, 16});
    // Exactly five ints, written without a count: start x, start y, exit x, exit y and the next
    // stage, -1 on the last stage so its exit is never taken.
    for (int v : step) o.writeInt(v);
    o.writeShort(places.length);
    for (int[] p : places) { o.writeShort(p[0]); o.writeShort(p[1]); }
    for (int k = 2; k < 4; k++) {          // keyTables[0] templates, [1] script blocks
      o.writeShort(places.length);
      for (int[] p : places) o.writeByte(p[k]);
    }
    // texts and script run in parallel, so script[k] must exist for every texts[k]; the forest has
    // no blocks, so its null script is never read.
    o.writeShort(texts.length);
    for (int k = 0; k < texts.length; k++) { writeUtfs(o, texts[k]); writeInts(o, script[k]); }
    o.writeByte(20);
    o.writeByte(20);
    for (int[] row : map) for (int v : row) o.writeInt(v);
    return pos;
  }

  /** Script line: text index, speaker, kind (0 talk, 1 touch, 2 killed), side (1 = tab on the left). */
  static int say(int text, int speaker, int kind, int side) {
    // Layout read back by GameBoard.tryStep: text in bits 0-15, speaker (an index into the names
    // of string 6) in 16-23, kind in 24-27, side in bit 28. Example: say(0, 2, 0, 1) = 0x10020000.
    return text | speaker << 16 | kind << 24 | side << 28;
  }

  // ---- output files ----
  static byte[] png(BufferedImage im) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(im, "png", b);
    return b.toByteArray();
  }

  /** Image of plain rectangles {x, y, w, h, rgb}... */
  static byte[] plain(int w, int h, int... rects) throws IOException {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int k = 0; k < rects.length; k += 5)
      fill(im, rects[k], rects[k + 1], rects[k + 2], rects[k + 3], rects[k + 4]);
    return png(im);
  }

  static void save(String name, byte[] data) throws IOException {
    try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) { f.write(data); }
  }

  /** Format-0 MIDI file: tempo, one program, then quarter notes (96 ticks each). */
  static byte[] midi(int program, int... notes) throws IOException {
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    // The tempo value 0x07A120 is 500000 microseconds per quarter note, 120 beats a minute; the
    // program change then sets channel 0's instrument.
    t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) program});
    // Note-on at delta 0, note-off after 0x60 = 96 ticks, so every note lasts one quarter.
    for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 0x60, (byte) 0x80, (byte) n, 64});
    t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeBytes("MThd");
    d.writeInt(6);
    // One int covers two 16-bit header fields.
    d.writeInt(1);                         // format 0, one track
    d.writeShort(96);                      // ticks per quarter note
    d.writeBytes("MTrk");
    d.writeInt(t.size());
    t.writeTo(d);
    return b.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    outDir = new File(args[0]);
    outDir.mkdirs();

    // Image 0, palette: character blocks 32x32 (tiles 0-15), map tiles 16x16.
    int pal = newImage(512, 48);
    int[] charRgb = {0x3070FF, 0x40C040, 0xC0C040, 0xC08040, 0x40C0C0, 0xC040C0, 0x909090, 0xE06060,
        0x806040, 0x60A0A0, 0xA0A060, 0x6060A0, 0xA06060, 0xFF8000, 0x900000, 0x600090};
    for (int c = 0; c < 16; c++) box(pal, 32 * c, 0, 32, 32, charRgb[c]);
    BufferedImage palImg = images.get(pal);
    fill(palImg, 14 * 32 + 8, 8, 16, 16, 0xFF4040); // boss cores
    fill(palImg, 15 * 32 + 8, 8, 16, 16, 0xC060FF);
    int[] floorRgb = {0x70A050, 0x406830, 0x807060, 0x504858}, floor = new int[4];
    for (int s = 0; s < 4; s++) floor[s] = box(pal, 16 * s, 32, 16, 16, floorRgb[s]);
    int wall = box(pal, 64, 32, 16, 16, 0x303030);
    int exit = box(pal, 80, 32, 16, 16, 0x00FFFF);
    int sign = box(pal, 96, 32, 16, 16, 0x70A050);
    fill(palImg, 102, 36, 4, 8, 0xFFFF80);                 // sign post
    // These run before any other tile or frame is made, so tile c and frame c both get id c; the
    // animations written at 357 rely on frame id c being this frame.
    for (int c = 0; c < 16; c++) {         // frames 0-15: 14 parts of tile c resting on the anchor
      int[] p = new int[14];
      Arrays.fill(p, part(c, 0, -16));
      frame(p);
    }

    // Image 1, game UI: HUD bar, dialogue panel and tab, drop icons, icons, portraits, loading, game over.
    int ui = newImage(240, 318);
    int hud = box(ui, 0, 0, 240, 24, 0x202020);
    int dlg = box(ui, 0, 24, 240, 62, 0xE0E0E0);
    int[] dropRgb = {0x707070, 0x909090, 0xB0B0B0, 0xD0D0D0, 0xF0F0F0, 0x6A4020, 0x80522A, 0x966436,
        0xAC7842, 0xC28C50, 0xE02020, 0x20C020, 0xFFD020};
    int[] dropFrames = new int[13];
    // Thirteen icons, one per item id 0-12: five weapons, five armours, then potion, courage and
    // power, the order of GameBoard.ITEM_NAMES.
    for (int i = 0; i < 13; i++) dropFrames[i] = frame(part(box(ui, 10 * i, 86, 10, 10, dropRgb[i]), 0, 0));
    int tab = box(ui, 130, 86, 70, 16, 0xE0E0E0);
    int more = box(ui, 200, 86, 8, 8, 0xFFFFFF);
    int tiny = box(ui, 210, 86, 4, 4, 0x808080);
    int portA = box(ui, 0, 102, 36, 36, 0x40A0E0);
    int portB = box(ui, 36, 102, 36, 36, 0xB060B0);
    int loading = box(ui, 0, 138, 200, 100, 0x203050);
    int gameOver = label(ui, 0, 238, 200, 80, 0x600000, 0xFFFFFF, "GAME OVER", 24);

    // Image 2, damage fonts 8x12: white digits, critical ones yellow on red.
    int font = newImage(80, 24);
    int[] white = new int[10], crit = new int[10];
    for (int d = 0; d < 10; d++) {
      white[d] = frame(part(label(font, 8 * d, 0, 8, 12, 0x000000, 0xFFFFFF, "" + d, 11), 0, 0));
      crit[d] = frame(part(label(font, 8 * d, 12, 8, 12, 0xA00000, 0xFFFF40, "" + d, 11), 0, 0));
    }

    // Image 3, menus: one dim region (the panels are sub-rectangles of it), boxes, spark, bars, title.
    int menu = newImage(320, 512);
    // The three panel tiles below all start at (0, 0) inside this one filled region, so they need
    // no drawing of their own.
    fill(images.get(menu), 0, 0, 240, 320, 0x182038);
    int fullPanel = tile(menu, 0, 0, 240, 320), creditPanel = tile(menu, 0, 0, 220, 200);
    int menuPanel = tile(menu, 0, 0, 200, 170);
    int yesHi = label(menu, 240, 0, 60, 24, 0xE0B030, 0x000000, "YES", 12);
    int yesLo = label(menu, 240, 24, 60, 24, 0x404860, 0xC0C0C0, "YES", 12);
    int noHi = label(menu, 240, 48, 60, 24, 0xE0B030, 0x000000, "NO", 12);
    int noLo = label(menu, 240, 72, 60, 24, 0x404860, 0xC0C0C0, "NO", 12);
    int ok = label(menu, 240, 96, 60, 24, 0xE0B030, 0x000000, "OK", 12);
    int spark = box(menu, 240, 120, 6, 6, 0xFFFFC0);
    String[] items = {"New game", "Continue", "Help", "Music", "About", "Exit"};
    int[] barLo = new int[6], barHi = new int[6];
    for (int j = 0; j < 6; j++) {
      // Plain bars in the left column, highlighted ones in the right; six 22-px rows end at y 452,
      // where the title starts.
      barLo[j] = label(menu, 0, 320 + 22 * j, 160, 22, 0x304070, 0xD0D0D0, items[j], 13);
      barHi[j] = label(menu, 160, 320 + 22 * j, 160, 22, 0xF0C040, 0x000000, items[j], 13);
    }
    int title = label(menu, 0, 452, 200, 60, 0x703010, 0xFFE080, "ACTION RPG", 26);

    // Image 4, opening panels: one 100x76 tile per panel, drawn 2x2 (200x152).
    int open = newImage(500, 152);
    int[] openRgb = {0x4060A0, 0x303040, 0x502030, 0x406020, 0x806040, 0x605080, 0x707050, 0xA08040,
        0x804020, 0x3080A0};

    // Sprite sets (positions in the blob area; rebased to file offsets at the end).
    int[] sets = new int[65];
    // set() runs once here, so every entry not reassigned below shares this one blob.
    Arrays.fill(sets, set(ui, frame(part(tiny, 0, 0))));   // 0, 20, 33-59, 61, 63: shared default
    sets[1] = set(ui, frame(part(hud, 0, -148)));
    sets[2] = set(ui, dropFrames);
    sets[3] = sets[4] = set(menu, frame(part(creditPanel, 0, 0)));
    sets[5] = set(menu, frame(part(title, 0, -60)));
    int mp = frame(part(menuPanel, 0, 0));
    sets[6] = set(menu, mp, mp);
    sets[7] = set(menu, frame(part(spark, -93, -78)));
    for (int i = 0; i < 6; i++) {
      int[] p = new int[6];
      // Set 8 + i shows all six bars with bar i highlighted, 26 px apart from -70 to 60.
      for (int j = 0; j < 6; j++) p[j] = part(j == i ? barHi[j] : barLo[j], 0, -70 + 26 * j);
      sets[8 + i] = set(menu, frame(p));
    }
    sets[14] = set(menu, frame(part(fullPanel, 0, 0)));
    sets[15] = set(menu, frame(part(yesHi, -50, 40), part(noLo, 50, 40)), frame(part(ok, 0, 40)));
    sets[16] = set(menu, frame(part(yesLo, -50, 40), part(noHi, 50, 40)));
    sets[17] = set(ui, frame(part(dlg, 0, 127), part(tab, -75, 90)),   // tab left / right
        frame(part(dlg, 0, 127), part(tab, 78, 90)));
    sets[18] = set(ui, frame(part(more, 0, 0)));
    sets[19] = set(ui, frame(part(portA, 0, -40)));
    sets[64] = set(ui, frame(part(portB, 0, -40)));
    for (int i = 0; i < 10; i++) {
      // Panels sit five per row, so i = 7 lands at (200, 76). The four parts repeat the tile 100
      // px apart across and 76 px down, filling 200x152.
      int t = box(open, 100 * (i % 5), 76 * (i / 5), 100, 76, openRgb[i]);
      sets[21 + i] = set(open, frame(part(t, -50, -88), part(t, 50, -88), part(t, -50, -12),
          part(t, 50, -12)));
    }
    sets[31] = set(font, white);
    sets[32] = set(font, crit);
    sets[60] = set(ui, frame(part(loading, 0, 40)));
    sets[62] = set(ui, frame(part(gameOver, 0, 0)));

    // Table set 0, stats: row r = (reward, power, agility, HP, MP, attack, range, defence).
    int[] statDesc = new int[9];
    // Entry 0, the name column, stays 0; int column k carries k - 1 from bit 8 up, e.g. hp (k = 4)
    // gets 0x20000301.
    for (int k = 1; k < 9; k++) statDesc[k] = 0x20000001 | (k - 1) << 8;
    String[] rowNames = new String[43];
    int[][] rows = new int[43][];
    for (int r = 0; r < 43; r++) {
      rowNames[r] = "r" + r;
      // Rows 0-28 are the hero's levels (row 10: 800 HP, 100 MP); monster rows 29-36 get 50 HP, 37
      // gets 600, 38 gets 300, 39-42 get 1000, and only monster rows give a reward of 40.
      int hp = r < 29 ? 500 + 30 * r : r == 37 ? 600 : r == 38 ? 300 : r > 38 ? 1000 : 50;
      rows[r] = new int[] {r < 29 ? 0 : 40, 10, 10, hp, r < 29 ? 50 + 5 * r : 0, 10, 5, 2};
    }
    int stats = tableSet(new String[] {"name", "reward", "power", "agility", "hp", "mp", "attack", "range",
        "defence"}, statDesc, rowNames, rows);

    // Table set 1, skills: name and maximum level; 0-6 passive, 7-12 attack skills.
    int[] skillMax = {3, 5, 3, 5, 3, 3, 4, 1, 1, 1, 1, 1, 1};
    int[][] skillRows = new int[13][];
    for (int i = 0; i < 13; i++) skillRows[i] = new int[] {skillMax[i]};
    int skills = tableSet(new String[] {"name", "max"}, new int[] {0, 0x20000001}, new String[] {"生命强化",
        "力量强化", "敏捷强化", "防御强化", "法力强化", "回复之心", "暴击精通", "旋风斩", "烈焰斩", "冲击波", "天雷",
        "地裂", "龙怒"}, skillRows);

    // Levels, stages 0-3.
    String[] story = {"很久以前，大陆上的人们过着平静的生活。", "一天夜里，黑云笼罩了北方的群山。",
        "沉睡千年的魔王再次苏醒了。", "怪物从森林中涌出，袭击了各地的村庄。", "年轻的勇者在小村里长大，每天勤练剑术。",
        "他的父亲曾是王国最强的剑士。", "父亲远行前，把一把旧剑交给了他。", "“守护大家，是剑士的使命。”",
        "如今，小村也面临着怪物的威胁。", "勇者决定出发，去寻找打败魔王的方法。"};
    int[][] m0 = map(floor[0], wall), m1 = map(floor[1], wall, 5, 2, 5, 7, 5, 13, 5, 17, 9, 3, 12, 3, 14, 15, 14, 17);
    int[][] m2 = map(floor[2], wall, 3, 5, 7, 5, 12, 5, 16, 5, 16, 8, 16, 13, 2, 14, 3, 16);
    int[][] m3 = map(floor[3], wall, 3, 3, 8, 3, 11, 3, 16, 3);
    // Maps are indexed [y][x]; each exit cell must match the exit x, y of that level's step array,
    // e.g. m0[10][17] for {3, 10, 17, 10, 1}. The exit cell has no BLOCKED bit, so the hero can
    // step onto it.
    m0[10][17] = m1[10][18] = m2[18][18] = exit;
    // The sign sits under place {8, 8, 16, 1}: template 16 is the frameless trigger, block 1 its
    // dialogue.
    m0[8][8] = sign;
    int[] levels = {
      level("village", story, 1, 0, new int[] {3, 10, 17, 10, 1}, new int[][] {{8, 8, 16, 1}},
          new String[][] {{"孩子，东边的森林里怪物越来越多了。", "一直往东走，就能找到魔王的城堡。",
              "我一定会打败魔王，守护大家！"}},
          new int[][] {{say(0, 2, 0, 1), say(1, 5, 0, 0), say(2, 1, 1, 1)}}, m0),
      level("forest", null, 1, 0, new int[] {2, 10, 18, 10, 2}, new int[][] {{7, 6, 1, 0}, {10, 13, 2, 0},
          {13, 8, 3, 0}, {8, 15, 4, 0}, {15, 5, 5, 0}, {12, 11, 6, 0}, {16, 14, 7, 0}}, new String[0][], null, m1),
      level("gate", null, 1, 8, new int[] {9, 17, 18, 18, 3}, new int[][] {{9, 9, 14, 1}},
          new String[][] {{"巨兽倒下了，通往魔王城的道路打开了。"}}, new int[][] {{say(0, 8, 2, 0)}}, m2),
      level("castle", null, 1, 13, new int[] {9, 16, -1, -1, -1}, new int[][] {{9, 10, 15, 1}},
          new String[][] {{"不可能……我竟然输给了一个人类……"}}, new int[][] {{say(0, 7, 2, 0)}}, m3)};

    // Strings 0-6: sound prompt, credits + story scroll, buttons, about, help, prompts, speakers.
    String[] strings = {"是否开启音乐？\n按任意键开始",
      "【勇者之路】\n很久以前，大陆一片安宁\n直到魔王从深渊中苏醒\n怪物开始四处横行\n村庄接连陷入恐慌\n一位年轻的勇者\n"
          + "拿起了父亲留下的剑\n踏上了讨伐魔王的旅途\n～～～～\n制作：开发组\n美术：开发组\n音乐：开发组\n测试：开发组\n"
          + "感谢您的游玩\n村长的话还在耳边回响\n东方的森林已被怪物占据\n森林尽头有守门的巨兽\n越过它，便是魔王的城堡\n"
          + "勇者握紧手中的剑\n向着东方出发了\n冒险，从这里开始！",
      "确定\n取消\n开\n关\n返回",
      "《勇者之路》是一款动作角色扮演游戏。勇者要穿过村庄、森林与城门，打败守门巨兽和魔王。\n"
          + "方向键移动，5键或确认键攻击，1、3、7、9键释放绑定的技能，右软键打开暂停菜单。\n"
          + "打败怪物可获得经验和金钱，升级后可在技能菜单中学习新技能。",
      "方向键：移动\n5键/确认键：攻击、对话\n1/3/7/9键：使用技能\n右软键：暂停菜单\n打败怪物获得经验与金钱\n"
          + "走到出口前往下一关\n打败魔王，拯救大陆",
      "提示\n没有存档！\n存档成功\n覆盖原有存档？\n确定退出游戏？",
      "旁白\n勇者\n村长\n守卫\n商人\n长老\n精灵\n魔王\n神秘人"};

    // Main section: name, strings, metaData (none), tiles, frames, 17 character definitions.
    ByteArrayOutputStream mainBytes = new ByteArrayOutputStream();
    DataOutputStream m = new DataOutputStream(mainBytes);
    m.writeUTF("res");
    writeUtfs(m, strings);
    m.writeShort(0);
    m.writeShort(tiles.size());
    for (int[] t : tiles) { m.writeInt(t[0]); m.writeInt(t[1]); }
    m.writeShort(frames.size());
    for (int[] f : frames) writeInts(m, f);
    int[] animCount = {64, 10, 12, 12, 10, 12, 12, 10, 8, 2, 2, 2, 2, 19, 10, 16};
    // Must equal the definitions written below: 16 with animations plus the frameless trigger.
    m.writeByte(17);
    for (int c = 0; c < 16; c++) {
      m.writeInt(0x08081001 | c << 4);
      m.writeByte(animCount[c]);
      int[] anim = new int[10];
      Arrays.fill(anim, c);                // every animation: 10 x frame c
      for (int a = 0; a < animCount[c]; a++) writeInts(m, anim);
    }
    m.writeInt(0);                         // 16: frameless trigger
    m.writeByte(0);

    // resimg.png: s16 length + PNG per image; table 3 holds each entry's offset.
    ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
    DataOutputStream ib = new DataOutputStream(imgBytes);
    int[] imgOffsets = new int[images.size()];
    for (int i = 0; i < images.size(); i++) {
      byte[] p = png(images.get(i));
      // The length field is a signed 16-bit value, so a PNG above 32767 bytes cannot be stored.
      if (p.length > 32767) throw new IllegalStateException("image " + i + " too large: " + p.length);
      imgOffsets[i] = ib.size();
      ib.writeShort(p.length);
      ib.write(p);
    }

    // Header and offset tables 0-5; blob offsets are absolute: header + tables + main section + position.
    int base = 4 + 6 * 2 + 4 * (2 + images.size() + 65 + 4) + mainBytes.size();
    ByteArrayOutputStream res = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(res);
    // The low 24 bits carry the total file length, which keeps res.png under 16 MiB.
    r.writeInt(6 << 24 | (base + blobBytes.size()));
    r.writeShort(0);
    writeInts(r, new int[] {base + stats, base + skills});
    r.writeShort(0);
    writeInts(r, imgOffsets);
    writeInts(r, Arrays.stream(sets).map(o -> o + base).toArray());
    writeInts(r, Arrays.stream(levels).map(o -> o + base).toArray());
    mainBytes.writeTo(r);
    blobBytes.writeTo(r);
    // Catches any drift between the arithmetic for base and what was written; a mismatch would
    // leave every absolute blob offset pointing at the wrong byte.
    if (res.size() != base + blobBytes.size()) throw new IllegalStateException("bad length " + res.size());
    save("res.png", res.toByteArray());
    save("resimg.png", imgBytes.toByteArray());

    // Named images: scrolling strip (colour bands), cover, opening background.
    save("c", plain(240, 40, 0, 0, 40, 40, 0x183058, 40, 0, 40, 40, 0x204070, 80, 0, 40, 40, 0x285088,
        120, 0, 40, 40, 0x204070, 160, 0, 40, 40, 0x183058, 200, 0, 40, 40, 0x102040));
    save("co", plain(240, 320, 0, 0, 240, 320, 0x204060, 40, 110, 160, 100, 0x4878A8));
    save("bg", plain(160, 320, 0, 0, 160, 200, 0x101830, 0, 200, 160, 120, 0x203018));

    // Music tracks: only 0, 3 and 4 are played.
    save("0.mid", midi(0, 60, 64, 67, 72, 67, 64));
    save("3.mid", midi(11, 72, 76, 79, 76));
    save("4.mid", midi(73, 67, 69, 71, 72, 74, 72, 67));
  }
}
