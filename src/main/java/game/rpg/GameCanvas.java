/*
 * Runs a fixed 176x204 MIDP canvas whose game thread updates the screen object chosen by screenId,
 * draws into an off-screen back buffer and repaints about every 50 ms. Screens ask to move on by
 * returning a screen id other than 1 from their update method. run turns that request into a
 * fade-out, changeScreen then releases the old screen and builds or reuses the new one, and the
 * fade-in follows. Key events become bits in keyMask, which screens poll through consumeKeyMask.
 * The canvas also holds shared images, the text table from text0.bin, and helpers that draw
 * panels, digits, captions and the hero status view.
 */
package game.rpg;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Bit set of held keys, one bit per recognized key or game action. keyPressed sets a bit, and
   * keyReleased or consumeKeyMask clears it.
   */
  public int keyMask;
  public String leftLabel = "";
  public String rightLabel = "";
  public int storyStart;
  public int startMap;
  public int startDoor;
  public int shopStage;
  public int shopMode;
  MidiPlayer music;
  HeroArenaScreen titleScreen;
  MenuScreen menuScreen;
  BattleScreen battleScreen;
  Stage gameScreen;
  MapScreen mapScreen;
  Image backBuffer;
  Graphics backGraphics;
  boolean running;
  Thread gameThread;
  SaveData player;
  byte screenId;          // 2 title, 3 menu, 4 sleep, 5 exit, 7 map, 8 battle, 9 shop
  /**
   * A value of 1 means no change is requested. Any other value makes run start a transition to
   * that screen id.
   */
  byte nextScreenId;
  byte queuedScreen;
  int screenParam;
  /**
   * Holds the mask of the last accepted press, not a raw key code. Together with lastKeyTime it
   * drops a repeated press of the same key within one frame tick.
   */
  public int lastKeyCode;
  public long lastKeyTime;
  /**
   * Counts the frames of the run loop that were not paused. keyPressed uses it as its clock.
   */
  long frameTicks;
  byte transitionPhase;   // 0 idle, 1 fade out, 2 fade in
  byte transitionTarget;  // target screenId
  /**
   * While above zero, paint draws the sliding strip effect instead of the plain back buffer, and
   * run lowers it each frame.
   */
  int slideOffset;
  /**
   * Step counter shared by both phases of drawTransition. It counts up while covering the screen
   * and down or up while uncovering it.
   */
  static int transitionStep = 0;
  String cachedText;
  /**
   * Widths of the vertical strips that paint moves during the slide effect. Each width is between
   * 1 and 20 px.
   */
  int[] columnWidths;
  String tipText;
  boolean showTip;
  nurturanceMID midlet;
  boolean returnToTitle;
  /**
   * Whole contents of text0.bin. The data starts with an index table of 8 bytes per entry, which
   * readTextEntry reads.
   */
  byte[] textData;
  Random random;
  Image frameImage;
  Image bgImage;
  Image dialogFrameImage;
  Image handImage, hand2Image;
  Image numbersImage;
  Image headImage;
  Image hpImage;
  Image weaponImage;
  Image itemsImage;

  public GameCanvas(nurturanceMID n) {
    running = true;
    showTip = false;
    tipText = "";
    slideOffset = 0;
    random = new Random(System.currentTimeMillis());
    setFullScreenMode(true);
    midlet = n;
    GameData.screenWidth = 176;
    GameData.screenHeight = 204;
    // Screen size is fixed before the back buffer is created, because every drawing helper works
    // on this buffer at this size.
    backBuffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
    backGraphics = backBuffer.getGraphics();
    try {
      // The length is found by skipping to the end of the stream, and then the resource is opened
      // again because the stream cannot rewind. read may return fewer bytes than asked for, so it
      // loops. If anything fails here, textData stays null, and readTextEntry then lands in its
      // catch and returns null.
      InputStream rs = getClass().getResourceAsStream("/res/text0.bin");
      int len = (int) rs.skip(Integer.MAX_VALUE);
      rs.close();
      rs = getClass().getResourceAsStream("/res/text0.bin");
      textData = new byte[len];
      int read = 0;
      while (read < len) {
        read += rs.read(textData, read, len - read);
      }
      rs.close();
    }catch (Exception ignored) {}

    try {
      frameImage = Image.createImage("/res/frame1.png");
      Image.createImage("/res/frame2.png");
      handImage = Image.createImage("/res/hand.png");
      hand2Image = Image.createImage("/res/hand2.png");
      bgImage = Image.createImage("/res/imgbg.png");
      numbersImage = Image.createImage("/res/nums.png");
      dialogFrameImage = Image.createImage("/res/dialogFrame.png");
      itemsImage = Image.createImage("/res/items.png");
      headImage = Image.createImage("/res/head.png");
      hpImage = Image.createImage("/res/hp.png");
      weaponImage = Image.createImage("/res/weapon.png");
    }catch (Exception e) {
      e.printStackTrace();
    }

    // screenId is still 0 at this point, so the teardown switch matches nothing and only the title
    // screen is built.
    changeScreen((byte) 2);
    player = new SaveData(this);
    music = new MidiPlayer(this);
    backGraphics.setFont(GameData.font);
  }

  private void drawCaptions() {
    // The left label is anchored bottom-left and the right label bottom-right, both 1 px in
    // from the edge.
    if (leftLabel != "") {
      GfxUtil.drawOutlinedText(backGraphics, 0, 16777164, leftLabel, 1, GameData.screenHeight - 1, 36);
    }
    if (rightLabel != "") {
      GfxUtil.drawOutlinedText(backGraphics, 0, 16777164, rightLabel, GameData.screenWidth - 1, GameData.screenHeight - 1, 40);
    }
  }

  public final void setCaptions(String right, String left) {
    leftLabel = left;
    rightLabel = right;
  }

  /**
   * Starts the strip effect. slideOffset begins at the full screen height, and run shrinks it each
   * frame while screens are not updated. Random strip widths of 1 to 20 px are added until they
   * reach the screen width. For example, widths 12, 20 and 5 so far cover 37 px, and drawing
   * continues until the total is 176 or more, so the last strip may pass the right edge.
   */
  public final void beginSlideIn(int param) {
    music.releaseAll();
    music.playTrack((byte) 7);
    slideOffset = GameData.screenHeight;
    screenParam = param;
    int[] segments = new int[GameData.screenWidth / 2];
    int offset = 0;
    int segCount = 0;
    while (offset < GameData.screenWidth) {
      segments[segCount] = Math.abs(random.nextInt()) % 20 + 1;
      offset += segments[segCount];
      segCount++;
    }

    // Copies only the strips actually produced, so paint can loop over columnWidths.length.
    columnWidths = new int[segCount];
    for (int i = 0; i < segCount; i++) {
      columnWidths[i] = segments[i];
    }

  }

  public final void changeScreen(byte id) {
    tipText = "";
    showTip = false;
    // First the screen that is being left is torn down, based on the current screenId. Then the
    // target screen is built.
    switch (screenId) {
      case 2:
        titleScreen.enter(true, -1);
        break;
      case 3:
        menuScreen.releaseImages();
        menuScreen = null;
        break;
      case 4:
        gameScreen.reset();
        gameScreen = null;
        break;
      case 7:
        mapScreen.reset();
        // The map screen is kept when moving to battle (8). When the game later returns to 7, the
        // existing map only reloads its images and keeps its state.
        if (id != 8) {
          mapScreen = null;
        }
        break;
      case 8:
        battleScreen.releaseAll();
        battleScreen = null;
        break;
      // Screens 4 and 9 share the gameScreen slot, so either one is reset and dropped here.
      case 9:
        gameScreen.reset();
        gameScreen = null;
    }

    switch (id) {
      case 2:
        if (titleScreen == null) {
          titleScreen = new HeroArenaScreen(this);
        } else {
          // The title screen object is reused rather than rebuilt, and is set back to state 5.
          titleScreen.setState((byte) 5);
        }
        break;
      case 3:
        if (menuScreen == null) {
          menuScreen = new MenuScreen(this);
        }
        // Only from the map does the story enter the scene held in storyStart.
        if (screenId == 7) {
          menuScreen.enterScene(storyStart, true);
        }
        break;
      case 4:
        if (gameScreen == null) {
          gameScreen = new SleepScene(this);
        }
        break;
      case 5:
        running = false;
        break;
      case 7:
        if (mapScreen == null) {
          mapScreen = new MapScreen(this, startMap, startDoor);
        } else {
          mapScreen.reloadImages();
        }
        break;
      case 8:
        if (battleScreen == null) {
          battleScreen = new BattleScreen(this);
        }
        break;
      case 9:
        if (gameScreen == null) {
          gameScreen = new ShopScene(this, shopMode, shopStage);
        }
    }

    // nextScreenId goes back to 1 so that run does not start another transition for a request that
    // has already been handled.
    screenId = id;
    nextScreenId = 1;
  }

  public final boolean consumeKeyMask(int mask, boolean consume) {
    // Returns true only if every bit in mask is held. For example, mask 1024|8192 needs both keys.
    // With consume set, those bits are cleared, so one press is acted on once even while the key
    // stays down.
    if ((keyMask & mask) == mask) {
      if (consume) {
        keyMask &= ~mask;
      }
      return true;
    }else {
      return false;
    }
  }

  public final void fillTiledBackground(Graphics g, int x, int y, int w, int h) {
    int bw = bgImage.getWidth();
    int bh = bgImage.getHeight();
    // Tiles bgImage across the rectangle and clips the last column and row to the space left. For
    // example, with bw 32 and w 100, dx takes 0, 32, 64 and 96, and the last tile is 4 px wide.
    for (int dx = 0; dx <= w; dx += bw) {
      for (int dy = 0; dy <= h; dy += bh) {
        GfxUtil.drawClipped(g, bgImage, 0, 0, x + dx, y + dy, bw > w - dx ? w - dx : bw, bh > h - dy ? h - dy : bh);
      }
    }

  }

  private int keyToMask(int keyCode) {
    boolean recognized = true;
    int mask = 0;
    // MIDP number keys 0 to 9 (codes 48 to 57) map to bits 1 to 512. '*' (42) maps to 32768 and
    // '#' (35) to 65536. Codes ±21, ±22 and -8 map to the three highest bits.
    switch (keyCode) {
      case -22:
      case 22:
        mask = 131072;
        break;
      case -21:
      case 21:
        mask = 262144;
        break;
      case -8:
        mask = 524288;
        break;
      case 35:
        mask = 65536;
        break;
      case 42:
        mask = 32768;
        break;
      case 48:
        mask = 1;
        break;
      case 49:
        mask = 2;
        break;
      case 50:
        mask = 4;
        break;
      case 51:
        mask = 8;
        break;
      case 52:
        mask = 16;
        break;
      case 53:
        mask = 32;
        break;
      case 54:
        mask = 64;
        break;
      case 55:
        mask = 128;
        break;
      case 56:
        mask = 256;
        break;
      case 57:
        mask = 512;
        break;
      default:
        recognized = false;
    }

    if (!recognized) {
      // Codes not listed above fall back to the standard game actions: UP 1024, LEFT 2048, FIRE
      // 4096, RIGHT 8192 and DOWN 16384. Any other action gives mask 0.
      switch (getGameAction(keyCode)) {
        case 1:
          mask = 1024;
          return mask;
        case 2:
          mask = 2048;
          return mask;
        case 3:
        case 4:
        case 7:
        default:
          break;
        case 5:
          mask = 8192;
          return mask;
        case 6:
          mask = 16384;
          return mask;
        case 8:
          mask = 4096;
      }
    }

    return mask;
  }

  public final void hideNotify() {
    // Setting paused makes run skip its frames. Input is cleared here so that no key stays held
    // across the interruption.
    midlet.paused = true;
    resetInput();
    music.releaseAll();
    if (screenId == 3) {
      menuScreen.handleBack(true);
    }else if (screenId == 4) {
      gameScreen.setActive(true);
    }

  }

  public final void keyPressed(int keyCode) {
    // While returnToTitle is set, any key goes back to the title screen and is not recorded.
    if (returnToTitle) {
      showTip = false;
      changeScreen((byte) 2);
    }else {
      // On screen 9 the '*' key also opens the midlet screen showSmsScreen(0), and its mask is
      // still recorded below.
      if (screenId == 9 && keyCode == 42) {
        midlet.showSmsScreen(0);
      }

      int mask = keyToMask(keyCode);
      // A press is dropped only when it has the same mask as the last accepted press within the
      // same frame tick. For example, pressing 5 twice at tick 40 sets bit 32 once, and a press at
      // tick 41 is accepted.
      long elapsed = frameTicks - lastKeyTime;
      if (elapsed >= 1L || mask != lastKeyCode) {
        keyMask |= mask;
        lastKeyCode = mask;
        lastKeyTime = frameTicks;
      }

    }
  }

  public final void keyReleased(int keyCode) {
    // Clears only this key's bit. An unrecognized key maps to 0 and clears nothing.
    keyMask &= ~keyToMask(keyCode);
  }

  public final String readTextEntry(int index) {
    if (index >= 0) {
      StringBuffer sb = new StringBuffer();

      try {
        // index table: 8 bytes per entry, little-endian start and end offsets
        int pos = index * 8;
        int start = 0;
        for (int i = 0; i < 4; i++) {
          start |= (textData[pos] & 255) << i * 8;
          pos++;
        }

        int end = 0;
        for (int i = 0; i < 4; i++) {
          end |= (textData[pos] & 255) << i * 8;
          pos++;
        }

        // The end offset is inclusive. For example, start 300 and end 309 give 10 bytes.
        byte[] data = new byte[end - start + 1];

        for (int i = 0; i < data.length; i++) {
          data[i] = textData[start + i];
        }

        String text = new String(data, "UTF-8");
        // The decoded text has every %char% replaced with the hero's name. A negative index, or
        // any failure such as a missing table, returns null.
        return GfxUtil.replaceText(text, "%char%", SaveData.heroName);
      }catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  public final void paint(Graphics g) {
    // During the strip effect the screen is first cleared to black. Even strips start 4 px up and
    // odd strips 4 px down. As slideOffset falls toward 0, even strips move up off the top and odd
    // strips move down off the bottom.
    if (slideOffset > 0) {
      g.setColor(0);
      g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

      int x = 0;
      for (int i = 0; i < columnWidths.length; i++) {
        int oy = i % 2 == 0 ? slideOffset - 4 - GameData.screenHeight : GameData.screenHeight - slideOffset + 4;
        GfxUtil.drawClipped(g, backBuffer, x, 0, x, oy, columnWidths[i], GameData.screenHeight);
        x += columnWidths[i];
      }

    }else {
      // Anchor 20 is TOP|LEFT, so the buffer is copied one to one.
      g.drawImage(backBuffer, 0, 0, 20);
    }

    g.setColor(16711680);
  }

  private void drawTransition(byte type) {
    int maxWidth = GameData.screenWidth;
    backGraphics.setColor(0);
    int segment;
    int cellSize;
    int cellRow;
    int y;
    int col;
    // Fade out, type 0: there are 8 columns, and each grows 2 px per step, with column col
    // starting col steps late. Width is capped at screenWidth/8, which is 22 px for 176 px, and
    // 22*8 already fills the width, so no 2 px is added. The phase ends when (step-8)*16 exceeds
    // 176, that is at step 20. The step is then set to 11 for the fade-in, and the fixed white
    // message is drawn centred (anchor 17, TOP|HCENTER).
    if (transitionPhase == 1) {
      switch (type) {
        case 0:
          for (col = 0; col < 8; col++) {
            cellSize = (transitionStep - col) * 2;
            if (cellSize < 0) {
              cellSize = 0;
            }
            if (cellSize > maxWidth / 8) {
              cellSize = maxWidth / 8;
              if (cellSize * 8 < maxWidth) {
                cellSize += 2;
              }
            }
            backGraphics.fillRect(col * maxWidth / 8, 0, cellSize, GameData.screenHeight);
          }
          if ((transitionStep - 8) * 2 * 8 > maxWidth) {
            transitionStep = maxWidth / 16;
            transitionPhase = 2;
            if (transitionTarget != 5) {
              backGraphics.setColor(16777215);
              backGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
            }
          }
          break;
        case 1:
          // Type 1 uses 11 columns of square cells, each screenWidth/11 (16 px) wide, which grow 2
          // px per step with the same column delay. The fade-out ends once (step-11)*22 exceeds
          // the screen height.
          int gridHeight = GameData.screenHeight;
          backGraphics.setColor(0);
          y = 0;
          while (true) {
            if (y >= 11) {
              if ((transitionStep - 11) * 2 * 11 > gridHeight) {
                transitionStep = 0;
                transitionPhase = 2;
                if (transitionTarget != 5) {
                  backGraphics.setColor(16777215);
                  backGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                }
              }
              break;
            }
            cellSize = (transitionStep - y) * 2;
            if (cellSize < 0) {
              cellSize = 0;
            }
            if (cellSize > maxWidth / 11) {
              cellSize = maxWidth / 11;
              if (cellSize * 11 < maxWidth) {
                cellSize += 2;
              }
            }
            cellRow = 0;
            while (true) {
              if (cellRow > gridHeight) {
                y++;
                break;
              }
              int actualHeight = cellSize;
              if (cellRow + cellSize > gridHeight) {
                actualHeight = gridHeight - cellRow;
              }
              backGraphics.fillRect(y * maxWidth / 11, cellRow, cellSize, actualHeight);
              cellRow += maxWidth / 11;
            }
          }
      }

      transitionStep++;
    }else if (transitionPhase == 2) {
      // Fade in, type 0: each column's black band is drawn against its right edge with width
      // (step+col)*2, while the step counts down from 11. Higher columns stay full longer. For
      // example, at step 5, column 0 is 10 px wide and column 6 is capped at 22. The phase ends
      // once the step drops below -8.
      switch (type) {
        case 0:
          for (col = 0; col < 8; col++) {
            cellSize = (transitionStep + col) * 2;
            if (cellSize < 0) {
              cellSize = 0;
            }
            if (cellSize > maxWidth / 8) {
              cellSize = maxWidth / 8;
              if (cellSize * 8 < maxWidth) {
                cellSize += 2;
              }
            }
            backGraphics.fillRect((col + 1) * maxWidth / 8 - cellSize, 0, cellSize, GameData.screenHeight);
          }
          if (transitionStep + 8 < 0) {
            transitionStep = 0;
            transitionPhase = 0;
          }
          transitionStep--;
          break;
        case 1:
          int gridHeight = GameData.screenHeight;
          backGraphics.setColor(0);
          y = 0;
          while (true) {
            if (y >= 11) {
              if ((transitionStep - 11) * 2 * 11 > gridHeight) {
                transitionStep = 0;
                transitionPhase = 0;
              }
              break;
            }
            cellSize = (transitionStep - y) * 2;
            if (cellSize < 0) {
              cellSize = 0;
            }
            if (cellSize > maxWidth / 11) {
              cellSize = maxWidth / 11;
              if (cellSize * 11 < maxWidth) {
                cellSize += 2;
              }
            }
            cellRow = 0;
            while (true) {
              if (cellRow > gridHeight) {
                y++;
                break;
              }
              // Type 1 fade-in fills each cell except a cellSize square at its top-left, using two
              // rectangles: one to the right of the square and one below it.
              segment = cellRow + cellSize > gridHeight ? gridHeight - cellRow : cellSize;
              backGraphics.fillRect(maxWidth / 11 * y + cellSize, cellRow, maxWidth / 11 - cellSize, maxWidth / 11);
              backGraphics.fillRect(maxWidth / 11 * y, cellRow + segment, maxWidth / 11, maxWidth / 11 - segment);
              cellRow += maxWidth / 11;
            }
          }

          transitionStep++;
      }

    }
  }

  private void drawFrame(Graphics g, int x, int y, int w, int h) {
    // Three nested 1 px outlines are drawn inward from the edge. Then the four 8x8 quadrants of
    // frameImage cover the corners: top-left from (0,0), top-right from (8,0), bottom-left from
    // (0,8) and bottom-right from (8,8).
    g.setColor(5912576);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(13542400);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(5390848);
    g.drawRect(x + 2, y + 2, w - 5, h - 5);
    GfxUtil.drawClipped(g, frameImage, 0, 0, x, y, 8, 8);
    GfxUtil.drawClipped(g, frameImage, 8, 0, x + w - 8, y, 8, 8);
    GfxUtil.drawClipped(g, frameImage, 0, 8, x, y + h - 8, 8, 8);
    GfxUtil.drawClipped(g, frameImage, 8, 8, x + w - 8, y + h - 8, 8, 8);
  }

  public final void drawPanel(Graphics g, int x, int y, int w, int h, int bgColor) {
    g.setColor(bgColor);
    // The interior is filled inset by 1 px, and drawFrame then draws the border over the edge of
    // the fill.
    g.fillRect(x + 1, y + 1, w - 3, h - 3);
    drawFrame(g, x, y, w, h);
  }

  public final void drawDialogPanel(Graphics g, int x, int y, int w, int h) {
    fillTiledBackground(g, x + 1, y + 1, w - 3, h - 3);
    drawFrame(g, x, y, w, h);
  }

  private void drawDialogText(String text, int maxWidth) {
    // Text wraps to maxWidth minus spriteSizes[2] and [3]. The panel height is the number of
    // wrapped lines times fontHeight plus spriteSizes[0] and [1].
    int panelWidth = maxWidth - GameData.spriteSizes[2] - GameData.spriteSizes[3];
    int textHeight = GameData.fontHeight * GfxUtil.wrapLines(text, GameData.font, panelWidth, ",!. ").size();
    int panelHeight = textHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
    // Shift binds more loosely than minus, so this centres the panel. For example, (176-132)>>1
    // gives 22.
    int panelX = GameData.screenWidth - maxWidth >> 1;
    int panelY = GameData.screenHeight - panelHeight >> 1;
    drawPanel(backGraphics, panelX, panelY, maxWidth, panelHeight, GameData.colors[0]);
    int textY = (GameData.screenHeight - panelHeight) / 2 + GameData.spriteSizes[0];
    GfxUtil.drawWrappedText(backGraphics, text, GameData.screenWidth / 2, textY, panelWidth, 17, GameData.fontHeight);
  }

  public final void drawItemIcon(int itemId, int x, int y) {
    // items.png is one row of 16x16 icons, and itemId picks the column.
    GfxUtil.drawClipped(backGraphics, itemsImage, itemId * 16, 0, x, y, 16, 16);
  }

  public final void drawNumber(int x, int y, int value, int digits) {
    // Digits are written from the units digit leftward, within a field that is digits×8 px wide,
    // so the number is right-aligned. For example, 57 with 3 digits at x 91 draws 7 at 107 and 5
    // at 99, leaving 91 blank. Zero still draws one digit.
    int offsetX = x + (digits - 1) * 8;
    int remaining = value;
    do {
      drawDigit(offsetX, y, remaining % 10);
      remaining /= 10;
      offsetX -= 8;
    }while (remaining > 0);
  }

  public final void drawDigit(int x, int y, int digit) {
    // nums.png holds 8x8 glyphs in one row. Glyph 10 is the cell after 9, and it is drawn between
    // paired numbers.
    GfxUtil.drawClipped(backGraphics, numbersImage, digit * 8, 0, x, y, 8, 8);
  }

  public final void drawStatusPanel() {
    // The top panel is 90 px high and holds the portrait, level, HP, attack, defense and
    // heroStats[5] to [7]. A second panel of 46 px at y 90 lists the equipped weapon and armor.
    drawDialogPanel(backGraphics, 0, 0, GameData.screenWidth, 90);
    backGraphics.setColor(5390848);
    backGraphics.fillRect(53, 2, 3, 61);
    backGraphics.fillRect(3, 61, 170, 3);
    backGraphics.setColor(13542400);
    backGraphics.drawLine(54, 2, 54, 61);
    backGraphics.drawLine(2, 62, 173, 62);
    backGraphics.setColor(0);
    backGraphics.drawLine(3, 45, 52, 45);
    // Anchor 33 (BOTTOM|HCENTER) sits the portrait on the divider line at y 45.
    backGraphics.drawImage(headImage, 28, 45, 33);
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 0, new StringBuffer().append("\u7b49\u7ea7 ").append(player.playerLevel).toString(), 28, 54 - GameData.fontHeight / 2, 17);
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 33023, SaveData.heroName, 59, 6, 20);
    GfxUtil.drawOutlinedText(backGraphics, 14336322, 0, "\u4f53\u529b", 59, 25, 20);
    GfxUtil.drawOutlinedText(backGraphics, 14336322, 0, "\u653b", 59, 43, 20);
    GfxUtil.drawOutlinedText(backGraphics, 14336322, 0, "\u9632", 111, 43, 20);
    GfxUtil.drawOutlinedText(backGraphics, 14336322, 0, "\u80dc/\u8d1f", 10, 69, 20);
    GfxUtil.drawOutlinedText(backGraphics, 14336322, 0, "\u6392\u540d", 110, 69, 20);
    // The HP bar width is hp scaled against the level maximum. For example, a bar image 40 px
    // wide with 50 of 100 HP draws 20 px.
    GfxUtil.drawClipped(backGraphics, hpImage, 0, 0, 91, 32, hpImage.getWidth() * player.hp / GfxUtil.maxHpForLevel(player.playerLevel), hpImage.getHeight());
    drawNumber(91, 26, player.hp, 3);
    drawDigit(115, 26, 10);
    drawNumber(123, 26, GfxUtil.maxHpForLevel(player.playerLevel), 3);
    drawNumber(79, 46, GfxUtil.getAttack(player.playerLevel, SaveData.heroStats[0]), 3);
    drawNumber(130, 46, GfxUtil.getDefense(player.playerLevel, SaveData.heroStats[1]), 3);
    drawNumber(40, 72, SaveData.heroStats[5], 3);
    drawDigit(64, 72, 10);
    drawNumber(72, 72, SaveData.heroStats[6], 3);
    drawNumber(130, 72, SaveData.heroStats[7], 4);
    drawDialogPanel(backGraphics, 0, 90, GameData.screenWidth, 46);
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 0, "\u6b66\u5668", 10, 95, 20);
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 0, "\u9632\u5177", 10, 115, 20);
    if (SaveData.heroStats[0] > 0) {
      // Weapon id n uses sprite cell (n-1)*16, and the cell is drawn as a square the height of the
      // image. Only ids above 0 draw a sprite.
      GfxUtil.drawClipped(backGraphics, weaponImage, (SaveData.heroStats[0] - 1) * 16, 0, 45, 95, weaponImage.getHeight(), weaponImage.getHeight());
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 16711680, new StringBuffer().append(GfxUtil.weaponNames[SaveData.heroStats[0]]).append("  \u653b+").append(GfxUtil.weaponBonus[SaveData.heroStats[0]]).toString(), 65, 95, 20);
    }
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 16448, GfxUtil.weaponNames[SaveData.heroStats[0]], 65, 95, 20);
    if (SaveData.heroStats[1] > 0) {
      // Armor sprites come after six weapon cells. For example, armor id 2 starts at x (2-1+6)*16,
      // which is 112.
      GfxUtil.drawClipped(backGraphics, weaponImage, (SaveData.heroStats[1] - 1 + 6) * 16, 0, 45, 115, weaponImage.getHeight(), weaponImage.getHeight());
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 16711680, new StringBuffer().append(GfxUtil.armorNames[SaveData.heroStats[1]]).append("  \u9632+").append(GfxUtil.armorBonus[SaveData.heroStats[1]]).toString(), 65, 115, 20);
    }
    GfxUtil.drawOutlinedText(backGraphics, 16777215, 16448, GfxUtil.armorNames[SaveData.heroStats[1]], 65, 115, 20);
  }

  /**
   * A long line is split at half its character count, with the halves 17 px apart.
   */
  public final void drawTitleCaption(String line1, int x1, int y1, String line2, int x2, int y2) {
    if (Font.getDefaultFont().stringWidth(line1) >= 140) {
      String top = line1.substring(0, line1.length() / 2);
      String bottom = line1.substring(line1.length() / 2, line1.length());
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 408057, top, x1, y1, 20);
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 408057, bottom, x1, y1 + 17, 20);
    }else {
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 408057, line1, x1, y1, 20);
    }

    if (line2.length() >= 8) {
      String top = line2.substring(0, line2.length() / 2);
      String bottom = line2.substring(line2.length() / 2, line2.length());
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 16724016, top, x2, y2 - 17, 40);
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 16724016, bottom, x2, y2, 40);
    }else {
      GfxUtil.drawOutlinedText(backGraphics, 16777215, 16724016, line2, x2, y2, 40);
    }

  }

  public final void resetInput() {
    // Clears held keys and the repeat filter, so the next press is always accepted.
    keyMask = 0;
    lastKeyCode = 0;
    lastKeyTime = 0L;
  }

  public final void run() {
    long startTime = System.currentTimeMillis();
    while (running) {
      try {
        // Paused frames skip everything, including frameTicks, updates and the frame delay.
        if (midlet.paused) {
          continue;
        }
        frameTicks++;
        if (slideOffset > 0) {
          // The strip step is (height - offset)/6 + 2, capped at 10, so the motion speeds up. For
          // example, at height 204 the offset goes 204, 202, 200 and so on, and the step reaches
          // 10 once 48 px have passed.
          int step = (GameData.screenHeight - slideOffset) / 6 + 2;
          if (step > 10) {
            step = 10;
          }
          slideOffset -= step;
          if (slideOffset <= 0) {
            slideOffset = 0;
            // After a strip effect the screen switches straight to nextScreenId, with no fade.
            changeScreen(nextScreenId);
            nextScreenId = 1;
            continue;
          }
        }else {
          // When a fade-out has covered the screen (phase 2), the target is built once and
          // transitionTarget is set to 1 so it is not built again. A new request is taken only
          // while idle (phase 0).
          if (transitionPhase == 2 && transitionTarget != 1) {
            changeScreen(transitionTarget);
            transitionTarget = 1;
          }else if (transitionPhase == 0 && nextScreenId != 1) {
            transitionTarget = nextScreenId;
            transitionPhase = 1;
          }
          try {
            if (screenId == 2) {
              // The title screen is not updated while the title itself is the pending target.
              if (titleScreen != null && transitionTarget != 2) {
                nextScreenId = titleScreen.update();
              }
            }else if (screenId == 3) {
              if (menuScreen != null) {
                nextScreenId = menuScreen.update();
              }
            }else if (screenId != 4 && screenId != 9) {
              if (screenId == 7) {
                if (mapScreen != null) {
                  nextScreenId = mapScreen.getState();
                }
              }else if (screenId == 8 && battleScreen != null) {
                nextScreenId = battleScreen.tick();
              }
            }else if (gameScreen != null) {
              nextScreenId = gameScreen.getState();
            }
          }catch (Exception e) {
            e.printStackTrace();
          }

          // The tip is drawn over the frame only while no fade is running, in a panel 3/4 of the
          // screen width.
          if (showTip && transitionPhase == 0) {
            drawDialogText(tipText, GameData.screenWidth * 3 / 4);
          }
          drawCaptions();
          if (transitionPhase > 0) {
            drawTransition((byte) 0);
          }
        }

        repaint();
        serviceRepaints();
        long endTime = System.currentTimeMillis();
        try {
          // Each frame is padded to 50 ms. For example, a frame that took 18 ms sleeps for 32.
          if (endTime - startTime < 50L) {
            Thread.sleep(50L - (endTime - startTime));
          }else {
            Thread.yield();
          }
        }catch (Exception e) {
          e.printStackTrace();
        }
        startTime = System.currentTimeMillis();
      }catch (Exception e) {
        e.printStackTrace();
      }

    }

    // Reached once running is false, which changeScreen sets for screen 5.
    midlet.quit();
  }

  public final void showNotify() {
    midlet.paused = false;
  }

  public final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void stopThread() {
    // Only drops the thread reference. The loop in run ends only when running becomes false.
    gameThread = null;
  }

  public final void vibrate(int ms) {
    // Vibration only happens when vibrationOn is set, and any platform failure is
    // ignored.
    if (player.vibrationOn) {
      try {
        Display d = Display.getDisplay(midlet);
        d.vibrate(ms);
      }catch (Exception e) {
      }
    }

  }
}
