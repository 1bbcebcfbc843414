import javax.microedition.lcdui.Graphics;

/**
 * The skills screen (state 14): lists the skills with their level and the experience the next
 * level costs. Confirm learns a level of the chosen skill; 1, 3, 7 and 9 bind a learned attack
 * skill (7 to 12) to that key; the right soft key returns to the stage.
 */
public final class Scene {
  public int selected = 0;
  public String notice = "";

  public final void handleInput(int key) {
    Player player = GameCanvas.gameBoard.player;
    // Up and down step through the 13 rows with wrap-around; (selected + 12) % 13 moves back one,
    // so 0 becomes 12.
    if ((key & 1028) != 0) {
      selected = (selected + 12) % 13;
    } else if ((key & 2304) != 0) {
      selected = (selected + 1) % 13;
    } else if ((key & 49184) != 0) {
      notice = player.upgradeSkill((short) selected) ? "学会了" + GameCanvas.gameBoard.skillNames[selected]
          : "经验不足或已达上限";
    } else if ((key & 650) != 0) {
      // Only the exact values 2, 8 and 128 pick slots 0 to 2; any other match, including a
      // combination of bits, lands in slot 3. Slot k shows as "1379".charAt(k).
      int slot = key == 2 ? 0 : key == 8 ? 1 : key == 128 ? 2 : 3;
      // Only skills 7 to 12 with at least one level can be bound.
      if (selected >= 7 && player.skillCounts[selected] > 0) {
        Player.keyCodes[slot] = (byte) selected;
        notice = "已绑定到" + "1379".charAt(slot) + "键";
      } else {
        notice = "只能绑定学会的攻击技能";
      }
    } else if ((key & 65536) != 0) {
      GameCanvas.state = 5;
    }
  }

  public final void draw(Graphics g) {
    GameBoard board = GameCanvas.gameBoard;
    Player player = board.player;
    g.setColor(0xFFFFFF);
    g.drawString("技能   经验：" + player.totalExp + "  升级需要：" + player.nextLevelCost(), 120, 4, 17);
    for (int i = 0; i < 13; i++) {
      // Rows are 19 px apart from y = 26; the last row sits at 26 + 12 * 19 = 254, above the
      // notice at 278.
      int y = 26 + i * 19;
      if (i == selected) {
        g.setColor(0x304080);
        g.fillRect(4, y - 1, 232, 18);
      }
      // Attack skills (7 and up) are drawn in a different colour from the others.
      g.setColor(i < 7 ? 0xC0C0C0 : 0xFFD040);
      g.drawString(board.skillNames[i] + "  " + player.skillCounts[i] + "/" + board.skillMax[i], 10, y, 20);
      for (int k = 0; k < 4; k++)
        if (Player.keyCodes[k] == i)
          g.drawString("[" + "1379".charAt(k) + "]", 200, y, 20);
    }
    g.setColor(0xFFFF80);
    g.drawString(notice, 120, 278, 17);
    g.setColor(0xFFFFFF);
    g.drawString("返回", 220, 318, 40);
  }
}
