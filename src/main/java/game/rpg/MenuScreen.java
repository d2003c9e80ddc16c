/*
 * Runs the story screen of the RPG, covering dialog paging, choice bubbles, the slide-in game menu
 * with its status, settings, items, save and exit entries, and scene transitions. The canvas calls
 * update once per frame. Update applies any pending target row from GameTables.grid, then either
 * steps a transition effect, or draws through render and reads keys through handleInput, whose
 * byte result it returns. A row holds five ints: type, scene image, character image, text id, and
 * a next row or choice event. The current chapter decides whether text comes from a per-chapter
 * file or from the canvas text table.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Input goes to the first open layer in this order: tip, status panel, item panel, game menu,
 * choice bubble, plain dialog.
 */
public final class MenuScreen {
    // 当前对话的文本
    String currentText = "";
    boolean inSelection = false, // 是否处于选项选择中
            soundSettingOpen = false, // 声音设置面板是否打开
            menuOpen = false; // 游戏菜单是否打开
    // 游戏菜单项字符串数组
    String[] menuLabels = {
        "继续", "状态", "设置", "道具", "存档", "退出"
    };
    // 选项在对话中需要显示的字符串
    String[] choiceTexts;
    // 当前的选择界面的宽高
    int choiceWidth = 0, choiceHeight = 0;
    boolean statusOpen = false, // 是否显示状态界面
            itemMenuOpen = false; // 是否显示道具界面
    int itemCursor = 0, // 道具界面中当前选中的道具
            hoverIndex = -1;
    GameCanvas canvas;  // 游戏Canvas引用
    /**
     * menuX is the panel's left edge. It starts at screenWidth, just off the right side, so the
     * first slide-in comes in from the edge.
     */
    int menuHeight, menuWidth, menuX;             // 菜单动画x位置
    int slideSpeed; // 菜单滑动速度
    /**
     * The game menu and the choice bubble share this cursor, so opening the menu resets any choice
     * position to 0.
     */
    byte menuCursor;      // 菜单或选项的光标
    boolean textDone; // 当前页文字是否已全部显示
    byte shakeIndex; // 画面切换特效的类型
    /**
     * bufferImage receives the new scene during a transition, and buttonImage holds the page arrow
     * frames.
     */
    Image sceneImage, buttonImage, bufferImage;
    Image charImage;
    /**
     * Height of the dialog bar at the bottom of the screen. Character art and choice bubbles are
     * placed above it.
     */
    int barHeight;
    /**
     * Typewriter state. lineIndex is the first wrapped line of the visible two-line page, lineEnd
     * is the offset of the line being typed (0 or 1), and charCount is the number of characters
     * typed on that line.
     */
    byte charCount, lineEnd, lineIndex;
    /**
     * Dialog strings of the loaded chapter file, indexed by a row's text id.
     */
    Vector dialogLines;
    /**
     * True while a transition effect is running. In that state, update skips rendering and input.
     */
    boolean shaking;
    /**
     * A nonzero nextScene means a row is waiting to be applied on the next update, and update
     * clears it back to 0. choiceEvent indexes GameTables.extraTable.
     */
    int nextScene, choiceEvent;
    /**
     * row is the row being shown and nextRow is the row about to be applied. itemIndices lists the
     * item ids whose count is nonzero.
     */
    int[] nextRow, row, itemIndices;
    Vector wrappedLines;
    int[][] chapterData;

    public MenuScreen(GameCanvas gc) {
        // 建立主画布引用
        canvas = gc;
        // The bar height is first derived from fonts and frame sizes, then overwritten by the
        // frame image height, which is the value kept.
        barHeight = 2 * GameData.fontHeight + GameData.frameSizes[0] + GameData.frameSizes[1];
        barHeight = barHeight < 46 ? 46 : barHeight;
        barHeight = canvas.dialogFrameImage.getHeight();
        // 菜单宽度
        menuWidth = GameData.font.stringWidth("状态")
                + GameData.spriteSizes[2] + GameData.spriteSizes[3] + 2;
        // Menu height is the label count times the line height plus the top and bottom panel
        // padding. Menu width fits the two-character label plus the side padding.
        menuHeight = menuLabels.length * GameData.fontHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
        menuX = GameData.screenWidth;
        try {
            // If either image fails to load, the exception is ignored and that field stays null.
            buttonImage = Image.createImage("/res/button.png");
            bufferImage = Image.createImage(GameData.screenWidth, barHeight + 1);
        } catch (Exception e) {
        }
        GameTables.extraTable = GameTables.eventTable;	// 默认读入事件表
        // 根据不同的画布状态设置对应初始状态
        boolean doneSetup = false;
        // queuedScreen picks the start: 5 loads the chapter held in canvas.storyStart and begins
        // at its row 1, 4 starts the common chapter at scene canvas.storyStart, anything else
        // resumes player.chapter. Each case clears it to 0.
        if (canvas.queuedScreen == 3) {
            canvas.queuedScreen = 0;
        } else if (canvas.queuedScreen == 5) {   // 读取进度
            loadChapter(canvas.storyStart);
            doneSetup = true;
            canvas.queuedScreen = 0;
        } else if (canvas.queuedScreen == 4) {
            canvas.player.chapter = 0;
            canvas.player.scene = canvas.storyStart;
            canvas.queuedScreen = 0;
        }
        if (doneSetup) {
            // A loaded save starts from row 0 with a pending jump to row 1, so the first update
            // applies row 1 of the chapter.
            row = GameTables.grid[0];              // 读入事件0
            nextScene = 1;
        } else {
            loadChapter(canvas.player.chapter);      // 读入当前章
            row = GameTables.grid[0];
            if (canvas.player.chapter == 0) {
                // In the common chapter, entering the saved scene may queue a target row, e.g.
                // scene 1 queues row 5 and scene 3 queues row 14.
                enterScene(canvas.player.scene, true);
            } else {
                // Other chapters resume at the saved row index, which the first update re-applies.
                nextScene = canvas.player.rowIndex;
            }
        }
        canvas.music.releaseAll();
    }

    private void loadScene(int sceneNumber) {
        // Scene 0 means no background, and drawBackground then paints plain black.
        if (sceneNumber == 0) {
            sceneImage = null;
            return;
        }
        try {
            // Loads "/res/scene<n>.png". On failure the previous sceneImage is kept.
            sceneImage = Image.createImage("/res/scene" + sceneNumber + ".png");
        } catch (Exception e) {
        }
    }

    private void loadCharImage(int charImageNumber) {
        if (charImageNumber == 0) {
            charImage = null;
            return;
        }
        try {
            // 先释放原先的图片再读入新图片
            charImage = null;
            System.gc();
            charImage = Image.createImage("/res/char" + charImageNumber + ".png");
        } catch (Exception e) {
        }
    }

    private void prepareChoices() {
        // 根据当前行的事件号获取对应的选项
        choiceEvent = row[4];
        // 计算该事件总的选项数
        int choiceCount = GameTables.extraTable[choiceEvent].length / GameTables.limit;
        // 初始化选项字符串组表
        choiceTexts = new String[choiceCount];
        // 把所有选项字符串读入选项字符串表
        for (int i = 0; i < choiceCount; i++) {
            // Field 0 of choice i, at index i * limit, is the text id.
            choiceTexts[i] = canvas.readTextEntry(GameTables.extraTable[choiceEvent][i * GameTables.limit]);
        }
        // 进入选择菜单
        inSelection = true;
        menuCursor = 0;
        // 根据选项数以及文本，计算出当前界面长宽
        // 1. 找出所有选项中最长的字符串宽度
        choiceWidth = 0;
        for (int i = 0; i < choiceCount; i++) {
            if (choiceWidth < GameData.font.stringWidth(choiceTexts[i])) {
                choiceWidth = GameData.font.stringWidth(choiceTexts[i]);
            }
        }
        // 2. 计算选择界面的宽
        choiceWidth += GameData.spriteSizes[2] + GameData.spriteSizes[3];
        // 3. 计算选择界面的高
        choiceHeight = choiceCount * GameData.fontHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
    }

    private void applyRow() {
        // 场景或人物图片变化时重新读入
        if (row[1] != nextRow[1]) {
            enterScene(nextRow[1], false);
        }
        if (row[2] != nextRow[2]) {
            loadCharImage(nextRow[2]);
        }
        // 章节文本从文件中读入，否则从公共文本中读取
        if (canvas.player.chapter > 0) {
            // Chapters 1 and up take column 3 as an index into dialogLines. Chapter 0 takes it as
            // an id for canvas.readTextEntry.
            currentText = (String) dialogLines.elementAt(nextRow[3]);
            // 主角命名
            currentText = GfxUtil.replaceText(currentText, "%char%", SaveData.heroName);
        } else {
            currentText = canvas.readTextEntry(nextRow[3]);
        }
        // Replacements apply to both text sources, after the chapter-only name substitution.
        currentText = GfxUtil.replaceText(currentText, ",", "，");
        currentText = GfxUtil.replaceText(currentText, "霍大力士",
                SaveData.heroName + "少侠");
        if (!SaveData.heroName.equals("沈浪")) {
            currentText = GfxUtil.replaceText(currentText, "沈浪", SaveData.heroName);
        }
        if (canvas.queuedScreen == 2) {
            canvas.queuedScreen = 0;
        }
        // 将要显示的当前文本根据文字宽度折行
        wrappedLines = GfxUtil.wrapLines(currentText, GameData.font, GameData.screenWidth - GameData.frameSizes[2] - GameData.frameSizes[3] - 14, " ,:");
        // 重置当前要显示的文字数
        charCount = 0;
        lineEnd = 0;
        lineIndex = 0;
        textDone = false;
        // 重置当前行对象为目标行
        canvas.player.rowIndex = nextScene;
        row = GameTables.grid[canvas.player.rowIndex];
        nextScene = 0;
    }

    /**
     * 控制菜单面板的打开与滑出
     *
     * @param slideOut 为 true 时直接显示菜单
     */
    public final void handleBack(boolean slideOut) {
        // true shows the menu already at rest. false starts or reverses a slide that render plays
        // out frame by frame.
        if (slideOut) {
            menuOpen = true;
            canvas.setCaptions("确认", "返回");
            // Shows the menu at rest with no slide. The rest x is screenWidth + 1 - menuWidth,
            // e.g. 176 + 1 - 60 = 117.
            menuX = GameData.screenWidth + 1 - menuWidth;
            slideSpeed = 0;
            menuCursor = 0;
        } else {
            if (menuOpen) {
                if (slideSpeed == 0) {
                    // Starts a slide out, which only works from rest. A call while the menu is
                    // already moving is ignored. A negative speed makes render's menuX -=
                    // slideSpeed move right until the panel leaves the screen.
                    slideSpeed = -10;
                }
            } else {
                menuOpen = true;
                canvas.setCaptions("确认", "返回");
                menuCursor = 0;
                // Slide in from the current menuX. render subtracts 10 per frame until the panel
                // reaches its rest x.
                slideSpeed = 10;
            }
        }
    }

    private void drawTransition() {
        Random rand = new Random(System.currentTimeMillis());
        // 随机选择切换特效
        shakeIndex = (byte) (Math.abs(rand.nextInt()) % 6);
        // 绘制背景以及对话框
        drawBackground();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        canvas.backGraphics.drawImage(canvas.dialogFrameImage, 0, GameData.screenHeight - barHeight, 20);
    }

    public final void enterScene(int sceneId,
            boolean isEventTransition) {
        // 切换画面特效
        if (canvas.transitionPhase == 0 && !shaking) {
            // A transition starts only when the canvas is not in its own transition phase and none
            // is already running. The old scene is drawn before loadScene replaces it.
            shaking = true;
            // 切换之前先把上一个画面绘制出来
            drawTransition();
        }
        // Only event transitions in the common chapter queue a row, and only for scenes 1 and 3.
        // update may then redirect rows 5 and 14 based on route flags.
        if (canvas.player.chapter == 0 && isEventTransition) {
            switch (sceneId) {
                case 1:
                    nextScene = 5;
                    break;
                case 3:
                    nextScene = 14;
                    break;
            }
        }
        // 读入背景图片
        loadScene(sceneId);
        if (shaking) {
            // Paints the new scene into bufferImage, which update then reveals through the running
            // effect.
            renderBuffer();
        }
        canvas.player.scene = sceneId;
    }

    public final void releaseImages() {
        // 释放所有的图片
        bufferImage = null;
        buttonImage = null;
        charImage = null;
        sceneImage = null;
        System.gc();
    }

    /**
     * Result codes for update's caller: 1 stays on this screen, 2 after the exit prompt, 4 from a
     * choice action, 7 to a map set in startMap/startDoor, 8 after chapter 6 ends, and 9 for a
     * shop set in shopMode/shopStage.
     */
    private byte handleInput() {
        // 如果需要显示提示信息
        if (canvas.showTip) {
            // 退出前是否存档的提示
            if (menuOpen && menuCursor == menuLabels.length - 1) {
                // The three masks chained with || are the confirm keys used throughout.
                // Short-circuit evaluation means later masks are not checked once one matches.
                if (canvas.consumeKeyMask(131072, true)
                        || canvas.consumeKeyMask(4096, true)
                        || canvas.consumeKeyMask(32, true)) {
                    // Confirm saves and then leaves. Mask 262144 leaves without saving. Both
                    // return 2.
                    canvas.player.save();
                    canvas.showTip = false;
                    canvas.setCaptions("", "");
                    return 2;
                }
                if (canvas.consumeKeyMask(262144, true)) {
                    canvas.showTip = false;
                    canvas.setCaptions("", "");
                    return 2;
                }
            } else if (canvas.consumeKeyMask(131072, true)
                    || canvas.consumeKeyMask(4096, true)
                    || canvas.consumeKeyMask(32, true)) {
                canvas.setCaptions(
                        (menuOpen && !itemMenuOpen) ? "确认" : "",
                        (menuOpen && !itemMenuOpen) ? "返回" : "");

                canvas.showTip = false;
            }
            // While any tip is visible, no other layer gets input this frame.
            return 1;
        }
        if (!menuOpen
                && canvas.consumeKeyMask(262144, true)) {
            // Opening the menu here sets menuOpen, so the menu branch below also runs in this same
            // call.
            handleBack(false);
        }
        if (statusOpen) {
            if (canvas.consumeKeyMask(131072, true)
                    || canvas.consumeKeyMask(4096, true)
                    || canvas.consumeKeyMask(32, true)) {
                statusOpen = false;
                canvas.setCaptions("确认", "返回");
                System.gc();
            }
        } else if (itemMenuOpen) {
            if (canvas.consumeKeyMask(1024, true)
                    || canvas.consumeKeyMask(4, true)) {              // 上移
                if (itemIndices.length > 0) {
                    // Wraps upward. With 3 items, cursor 0 goes to (0 - 1 + 3) % 3 = 2.
                    itemCursor = (itemCursor - 1 + itemIndices.length) % itemIndices.length;
                }
            } else if (canvas.consumeKeyMask(16384, true)
                    || canvas.consumeKeyMask(256, true)) {     // 下移
                if (itemIndices.length > 0) {
                    itemCursor = (itemCursor + 1) % itemIndices.length;
                }
            } else if (canvas.consumeKeyMask(131072, true)
                    || canvas.consumeKeyMask(4096, true)
                    || canvas.consumeKeyMask(32, true)) {
                // Only items 0 to 2 are usable here; each adds itemStats[id][1] hp, capped at
                // maxHpForLevel, and at full hp nothing is spent.
                if (itemIndices.length > 0
                        && itemIndices[itemCursor] >= 0
                        && itemIndices[itemCursor] <= 2) {
                    // Equality with the level's maximum counts as full, so nothing is used and a
                    // tip is shown instead.
                    if (canvas.player.hp == GfxUtil.maxHpForLevel(canvas.player.playerLevel)) {
                        canvas.showTip = true;
                        canvas.tipText = "体力已满,不需要再加了";
                        canvas.setCaptions("确定", "");
                    } else {
                        canvas.player.itemCounts[itemIndices[itemCursor]]--;
                        canvas.player.hp += GameData.itemStats[itemIndices[itemCursor]][1];
                        if (canvas.player.hp > GfxUtil.maxHpForLevel(canvas.player.playerLevel)) {
                            canvas.player.hp = GfxUtil.maxHpForLevel(canvas.player.playerLevel);
                        }
                        // Rebuilding drops items whose count reached 0 and puts the cursor back on
                        // the first entry.
                        buildItemList();
                    }
                }
            } else if (canvas.consumeKeyMask(262144, true)) {
                itemMenuOpen = false;
                canvas.setCaptions("确认", "返回");
            }
        } else if (menuOpen) {
            // While the sound panel is open, its keys are handled first, and the confirm and
            // navigation check below still runs in the same call.
            if (soundSettingOpen) {
                if (canvas.consumeKeyMask(262144, true)) {
                    soundSettingOpen = false;
                } else if (canvas.consumeKeyMask(2048, true)
                        || canvas.consumeKeyMask(16, true)
                        || canvas.consumeKeyMask(8192, true)
                        || canvas.consumeKeyMask(64, true)) {
                    // The sound flag is toggled, and music either starts track 1 or is released at
                    // once.
                    canvas.player.soundOn = !canvas.player.soundOn;
                    if (canvas.player.soundOn) {
                        canvas.music.playTrack((byte) 1);
                    } else {
                        canvas.music.releaseAll();
                    }
                }
            }
            if (!canvas.consumeKeyMask(131072, true)
                    && !canvas.consumeKeyMask(4096, true)
                    && !canvas.consumeKeyMask(32, true)) {
                if (canvas.consumeKeyMask(16384, true)
                        || canvas.consumeKeyMask(256, true)) {
                    // Wraps down, e.g. with 6 labels cursor 5 becomes 6 % 6 = 0. Leaving label 2,
                    // the settings entry, closes the sound panel.
                    menuCursor = (byte) (++menuCursor % menuLabels.length);
                    if (menuCursor != 2) {
                        soundSettingOpen = false;
                    }
                } else if (canvas.consumeKeyMask(1024, true)
                        || canvas.consumeKeyMask(4, true)) {
                    // Adding the label count before subtracting keeps the value non-negative: 0
                    // becomes (6 + 0 - 1) % 6 = 5.
                    menuCursor = (byte) ((menuLabels.length + menuCursor - 1) % menuLabels.length);
                    if (menuCursor != 2) {
                        soundSettingOpen = false;
                    }
                } else if (canvas.consumeKeyMask(262144, true)) {
                    handleBack(false);
                }
            } else if (canvas.showTip) {
                canvas.showTip = false;
                canvas.setCaptions(
                        itemMenuOpen ? "" : "确认",
                        itemMenuOpen ? "" : "返回");
            } else if (soundSettingOpen) {
                soundSettingOpen = false;
            } else {
                switch (menuCursor) {
                    case 0:                    // 继续
                        // Continue slides the menu out and returns right away.
                        handleBack(false);
                        return 1;
                    case 1:                    // 状态
                        statusOpen = true;
                        canvas.setCaptions("确认", "");
                        break;
                    case 2:                    // 设置
                        soundSettingOpen = true;
                        return 1;
                    case 3:                    // 道具
                        itemMenuOpen = true;
                        // The list is built when the panel opens, because render indexes
                        // itemIndices while itemMenuOpen is set.
                        buildItemList();
                        canvas.setCaptions("", "");
                        break;
                    case 4:                    // 存档
                        // Saves at once and shows a confirmation tip that the tip branch will
                        // dismiss.
                        canvas.player.save();
                        canvas.tipText = "存档完毕";
                        canvas.showTip = true;
                        canvas.setCaptions("确认", "");
                        break;
                    case 5:                    // 退出
                        // Only shows the prompt. The save-or-not answer is handled in the tip
                        // branch at the top.
                        canvas.showTip = true;
                        canvas.tipText = "退出前是否存档?";
                        canvas.setCaptions("是", "否");
                        break;
                    default:
                        return 1;
                }
            }
        } else if (inSelection) {
            if (
                    canvas.consumeKeyMask(131072, true)
                    || canvas.consumeKeyMask(4096, true)
                    || canvas.consumeKeyMask(32, true)) {
                // 根据当前选择的选项跳转到相应的画面
                switch (GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 1]) {
                    case 1:
                        // Action 1 jumps to a row of the current grid on the next update.
                        nextScene = GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 2];
                        break;
                    case 3: {
                        canvas.shopMode = GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 2];
                        canvas.shopStage = GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 3];
                        return 9;
                    }
                    case 4:
                        return 4;
                    case 6:
                        // Action 6 enters the scene in field 2 as an event transition, which in
                        // chapter 0 may also queue a row.
                        enterScene(GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 2],
                                true);
                        break;
                    case 7:
                        // Action 7 follows story progress. A pending chapter 2 is loaded from row
                        // 1 and the flag is cleared. Otherwise map 2 is used until chapter 3 is
                        // done, then map 4 until hard mode is on, and after that the map and door
                        // come from the record.
                        if (canvas.player.chapter2Pending) {
                            loadChapter(2);
                            nextScene = 1;
                            canvas.player.chapter2Pending = false;
                        } else if (!canvas.player.chapter3Done) {
                            canvas.startMap = 2;
                            canvas.startDoor = 0;
                            return 7;
                        } else if (!canvas.player.hardMode) {
                            canvas.startMap = 4;
                            canvas.startDoor = 0;
                            return 7;
                        } else {
                            canvas.startMap = GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 2];
                            canvas.startDoor = GameTables.extraTable[choiceEvent][GameTables.limit * menuCursor + 3];
                            return 7;
                        }
                        break;
                    default:
                        break;
                }
                // Only actions that stay on this screen close the bubble. Early returns leave
                // inSelection set.
                inSelection = false;
            } else if (canvas.consumeKeyMask(16384, true)
                    || canvas.consumeKeyMask(256, true)) {
                menuCursor++;
                // Wraps the choice cursor over the record count.
                menuCursor %= (GameTables.extraTable[choiceEvent].length / GameTables.limit);
            } else if (canvas.consumeKeyMask(1024, true)
                    || canvas.consumeKeyMask(4, true)) {
                menuCursor--;
                // After decrementing, adding the count keeps the value non-negative. With 3
                // choices, cursor 0 becomes -1, then (-1 + 3) % 3 = 2.
                menuCursor = (byte) ((menuCursor + GameTables.extraTable[choiceEvent].length / GameTables.limit) % (GameTables.extraTable[choiceEvent].length / GameTables.limit));
            }
        } else {
            if (
                    canvas.consumeKeyMask(131072, true)
                    || canvas.consumeKeyMask(4096, true)
                    || canvas.consumeKeyMask(32, true)
                    || canvas.consumeKeyMask(16384, true)
                    || canvas.consumeKeyMask(256, true)) {
                // A press on a finished page turns the page or ends the row. A press during typing
                // completes the page at once.
                if (textDone) {
                    textDone = false;
                    // 如果本段文本未显示完，则翻到下一页
                    if (lineIndex + lineEnd + 1 < wrappedLines.size()) {
                        lineIndex += 2;
                        lineEnd = 0;
                        charCount = 0;
                    } else // 本段文本显示完后，根据当前行的类型继续处理
                    {
                        // Row type 1 continues to the row in column 4. Type 5 enters scene 1. Type
                        // 2 opens the choice bubble.
                        if (row[0] == 1) {
                            nextScene = row[4];
                            // 没有下一事件时根据当前章节处理
                            if (nextScene == 0) {
                                if (canvas.player.chapter == 1) {
                                    loadChapter(0);
                                    canvas.player.scene = 1;
                                    enterScene(canvas.player.scene, true);
                                } else if (canvas.player.chapter == 2) {
                                    canvas.startMap = 2;
                                    canvas.startDoor = 0;
                                    return 7;
                                } else if (canvas.player.chapter == 3) {
                                    canvas.startMap = 4;
                                    canvas.startDoor = 0;
                                    canvas.player.chapter3Done = true;
                                    return 7;
                                } else if (canvas.player.chapter == 4) {
                                    loadChapter(0);
                                    canvas.player.scene = 1;
                                    enterScene(canvas.player.scene, true);
                                } else if (canvas.player.chapter == 5) {
                                    loadChapter(0);
                                    canvas.player.scene = 3;
                                    enterScene(canvas.player.scene, true);
                                } else if (canvas.player.chapter == 6) {
                                    canvas.screenParam = 6;
                                    canvas.beginSlideIn(6);
                                    return 8;
                                }
                            }
                        } else if (row[0] == 5) {
                            enterScene(1, true);
                        } else if (row[0] == 2) {
                            prepareChoices();
                            // Marking the page done keeps the bubble's page from typing again.
                            textDone = true;
                        }
                    }
                } // 文字没有显示完全时，直接显示本页剩余文字
                else {
                    lineEnd = 1;
                    // Jumps to the page's last line: min(1, lines left - 1). For example, with 3
                    // lines and lineIndex 2, lineEnd is 0.
                    lineEnd = (byte) ((lineEnd > wrappedLines.size() - lineIndex - 1) ? wrappedLines.size() - lineIndex - 1 : lineEnd);
                    charCount = 0;
                    textDone = true;
                    if (lineEnd == wrappedLines.size() - 1 - lineIndex
                            && row[0] == 2) {
                        prepareChoices();
                    }
                }
            }
        }
        return 1;
    }

    private void loadChapter(int chapter) {
        // The chapter is set before the files are read, and applyRow uses it to pick the text
        // source.
        canvas.player.chapter = chapter;
        if (chapter == 0) {
            // Chapter 0 uses the built-in GameTables.entries grid and keeps dialogLines as they
            // are.
            GameTables.grid = GameTables.entries;
            return;
        }
        try {
            // 读入文本
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/txt" + chapter + ".config"));
            // The text file holds a short count followed by that many UTF strings. The vector is
            // reused across chapters.
            short dialogCount = in.readShort();
            if (dialogLines == null) {
                dialogLines = new Vector();
            } else {
                dialogLines.removeAllElements();
            }
            for (int i = 0; i < dialogCount; i++) {
                dialogLines.addElement(in.readUTF());
            }
            in.close();
            // 读入本章的事件表
            DataInputStream gridIn = new DataInputStream(getClass().getResourceAsStream("/res/" + chapter + ".chap"));
            // The grid file holds a short row count followed by five ints per row, in row order,
            // matching the row column layout.
            short rowCount = gridIn.readShort();
            chapterData = new int[rowCount][5];

            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < 5; c++) {
                    chapterData[r][c] = gridIn.readInt();
                }
            }
            gridIn.close();

            // The grid is switched only after the whole file is read. If reading fails, the
            // exception is ignored and the previous grid stays while chapter has already changed.
            GameTables.grid = chapterData;
        } catch (IOException e) {
        }
    }

    private void drawBackground() {
        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (sceneImage != null) {
            canvas.backGraphics.drawImage(sceneImage, 0, 0, 20);
        }
    }

    private void renderBuffer() {
        // Paints the new scene into the off-screen buffer, over black where the scene does not
        // cover.
        Graphics g = bufferImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        if (sceneImage != null) {
            g.drawImage(sceneImage, 0, 0, 20);
        }
        if (hoverIndex != -1) {
            hoverIndex = -1;
        }
    }

    private void render() {
        drawBackground();
        if (!statusOpen && charImage != null) {
            // A sign of -1 for the portrait id puts the portrait at the left. Any other value
            // aligns it to the right edge. Its bottom sits on the top of the dialog bar.
            int charX = GameTables.signs[row[2]] == -1 ? 0
                    : GameData.screenWidth - 0 - charImage.getWidth();
            canvas.backGraphics.drawImage(charImage, charX, GameData.screenHeight - barHeight - charImage.getHeight(), 20);
        }
        canvas.backGraphics.drawImage(canvas.dialogFrameImage, 0, GameData.screenHeight - barHeight, 20);
        if (statusOpen) {
            canvas.drawStatusPanel();
            return;
        } else if (itemMenuOpen) {
            // A 152 × 136 panel, centered horizontally, with item rows every 24 pixels from y 49.
            canvas.drawDialogPanel(canvas.backGraphics, (GameData.screenWidth - 152) / 2, 9, 152, 136);
            canvas.backGraphics.setColor(0x222222);
            int[] columnX = {20, 40, 65, 135};
            int rowY = 25;
            // 标题
            canvas.backGraphics.drawString("道具", (GameData.screenWidth - GameData.font.stringWidth("道具")) / 2,
                    25 - GameData.fontHeight / 2, 20);
            // The hand bobs 0 or 2 pixels, toggling every 3 frames: (frameTicks / 3) % 2 * 2.
            canvas.backGraphics.drawImage(canvas.handImage, columnX[0] - (int) (canvas.frameTicks / 3) % 2 * 2, 25 + (this.itemCursor + 1) * 24 - canvas.handImage.getHeight() / 2, 20);
            if (itemIndices.length > 0) {
                for (int i = 0; i < itemIndices.length; i++) {
                    rowY += 24;
                    canvas.drawItemIcon(itemIndices[i], columnX[1], rowY - 8);
                    canvas.backGraphics.drawString(GameData.itemNames[itemIndices[i]][0],
                            columnX[2], rowY - GameData.fontHeight / 2, 20);
                    canvas.backGraphics.drawString("X" + canvas.player.itemCounts[itemIndices[i]], columnX[3], rowY - GameData.fontHeight / 2, 20);
                }
                // 绘制按钮，白色字体，黑色描边
                GfxUtil.drawOutlinedText(canvas.backGraphics, 0xffffff, 0, "返回",
                        22, 136, 36);
                GfxUtil.drawOutlinedText(canvas.backGraphics, 0xffffff, 0, "使用", 157,
                        136, 40);
                canvas.backGraphics.setColor(0x222222);
                // The name and description of the selected item go on the dialog bar. This is
                // reached only when the list is not empty, so itemCursor is in range.
                canvas.backGraphics.drawString(GameData.itemNames[itemIndices[itemCursor]][0] + ": "
                        + GameData.itemNames[itemIndices[itemCursor]][1], 16, GameData.screenHeight - (46 + GameData.fontHeight) / 2, 20);
                return;
            }
            return;
        }
        canvas.backGraphics.setColor(0x222222);
        String toDraw;
        // Draws lines lineIndex to lineIndex + lineEnd. Only the line being typed is cut short.
        for (int ti = 0; ti < lineEnd + 1; ti++) {
            toDraw = (String) wrappedLines.elementAt(lineIndex + ti);
            // 只绘制当前显示的文字
            if (!textDone && ti == lineEnd) {
                try {
                    // Shows charCount + 1 characters. If the cut fails, e.g. on an empty line, the
                    // whole line is drawn.
                    toDraw = toDraw.substring(0, charCount + 1);
                } catch (Exception e) {
                }
            }
            canvas.backGraphics.drawString (
                    toDraw,
                    GameData.frameSizes[2],
                    GameData.screenHeight - barHeight + GameData.frameSizes[0] + ti * GameData.fontHeight - 5,
                    20);
        }
        if (!textDone) {
            if (canvas.frameTicks % 1 == 0) {
                // One character is added per frame.
                charCount++;
            }
            if (charCount == ((String) wrappedLines.elementAt(lineIndex + lineEnd)).length()) {
                // Finishing the first line of a page moves to the second when it exists. Otherwise
                // the page is done, and on the last page of a choice row the bubble opens.
                if (lineEnd != 1 && lineEnd != wrappedLines.size() - 1 - lineIndex) {
                    lineEnd++;
                    charCount = 0;
                } else {
                    textDone = true;
                    if (lineEnd == wrappedLines.size() - 1 - lineIndex
                            && row[0] == 2) {
                        prepareChoices();
                    }
                }
            }
        }
        if (inSelection && !menuOpen) {
            // The bubble shifts 25 pixels toward the side opposite the portrait, matching the
            // charX choice above.
            int _bubbleX = GameTables.signs[row[2]] == -1 ? 25 : -25;
            int _textX = (GameData.screenWidth - choiceWidth) / 2 + _bubbleX;
            int _textY = (GameData.screenHeight - barHeight - choiceHeight) / 2;
            canvas.drawPanel(canvas.backGraphics, _textX, _textY, choiceWidth, choiceHeight,
                    GameData.colors[0]);
            // 绘制选项文字
            canvas.backGraphics.setColor(0x222222);
            for (int i = 0; i < choiceTexts.length; i++) {
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each choice is centered on the
                // shifted midline.
                canvas.backGraphics.drawString(
                        choiceTexts[i], GameData.screenWidth / 2 + _bubbleX,
                        _textY + GameData.spriteSizes[0] + GameData.fontHeight * i, 17);
            }
            // 根据当前选项所在位置绘制指针图片
            canvas.backGraphics.drawImage(canvas.handImage,
                    _textX - canvas.handImage.getWidth() - (int) (canvas.frameTicks / 3) % 2 * 2,
                    _textY + GameData.spriteSizes[0] + GameData.fontHeight * menuCursor + 3,
                    20);
        } // 文字显示完后在右下角绘制翻页箭头动画
        else if (
                textDone && !menuOpen) {
            // The page arrow is a 14 × 22 clip of buttonImage whose source x toggles between 0 and
            // 14 every 6 frames.
            GfxUtil.drawClipped(
                    canvas.backGraphics, buttonImage,
                    14 * (int) (canvas.frameTicks / 2 / 3 % 2), 0,
                    GameData.screenWidth - GameData.frameSizes[3] - 14,
                    GameData.screenHeight - GameData.frameSizes[1] - 22,
                    14, 22);
        }
        if (menuOpen) {
            // 菜单滑入或滑出
            if (slideSpeed == 0) {
                menuX = GameData.screenWidth + 1 - menuWidth;
            } else {
                // Example with screenWidth 176 and menuWidth 60: rest x is 117, and sliding in
                // gives 176, 166, …, 126, then 116 < 117, which snaps to 116 and stops. Sliding
                // out past screenWidth closes the menu and clears the captions.
                menuX -= slideSpeed;
                if (menuX < GameData.screenWidth + 1 - menuWidth) {
                    menuX = GameData.screenWidth + 1 - menuWidth - 1;
                    slideSpeed = 0;
                } else if (menuX > GameData.screenWidth) {
                    slideSpeed = 0;
                    menuCursor = 0;
                    menuOpen = false;
                    canvas.setCaptions("", "");
                }
            }
            // 绘制菜单背景
            canvas.drawPanel(canvas.backGraphics, menuX, 0, Math.max(GameData.screenWidth - menuX + 1, 8), menuHeight, GameData.colors[0]);
            // 设置剪裁区域，避免菜单文字溢出面板
            canvas.backGraphics.setClip(menuX + 4, 0, Math.max(GameData.screenWidth - menuX - GameData.spriteSizes[2], 0), GameData.screenHeight);
            canvas.backGraphics.setColor(0x222222);
            // 白色字体，黑色描边
            for (int i = 0; i < menuLabels.length; i++) {
                GfxUtil.drawOutlinedText(canvas.backGraphics, 0xffffff, 0,
                        menuLabels[i],
                        GameData.screenWidth + 1 - menuWidth / 2,
                        0 + GameData.spriteSizes[0] + GameData.fontHeight * i, 17);
            }
            canvas.backGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // 绘制指示手
            if (slideSpeed == 0 && menuOpen) {
                canvas.backGraphics.drawImage(canvas.hand2Image,
                        menuX - canvas.hand2Image.getWidth() - (int) (canvas.frameTicks / 3) % 2 * 2,
                        0 + GameData.spriteSizes[0] + GameData.fontHeight * menuCursor, 20);
            }
            if (soundSettingOpen) {
                int boxWidth = GameData.font.stringWidth("声音设置: < 关 > ") + GameData.spriteSizes[2] + GameData.spriteSizes[3];
                int boxHeight = GameData.fontHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
                // The sound box is centered on screen, and >> 1 halves each remaining gap.
                canvas.drawPanel(canvas.backGraphics, (GameData.screenWidth - boxWidth) >> 1, (GameData.screenHeight - boxHeight) >> 1, boxWidth, boxHeight, GameData.colors[0]);
                canvas.backGraphics.setColor(0x222222);
                canvas.backGraphics.drawString("声音设置: < " + (canvas.player.soundOn ? "开" : "关") + " > ", GameData.screenWidth >> 1, (GameData.screenHeight - GameData.fontHeight) >> 1, 17);
            }
        }
    }

    private void buildItemList() {
        itemCursor = 0;
        int total = 0;
        // Two passes over the 16 item slots: the first counts the nonzero counts to size the
        // array, the second fills it with ids in ascending order.
        for (int i = 0; i < 16; i++) {
            // 统计数量不为零的道具
            if (canvas.player.itemCounts[i] != 0) {
                total++;
            }
        }
        itemIndices = new int[total];
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (canvas.player.itemCounts[i] != 0) {
                itemIndices[count++] = i;
            }
        }
    }

    public final byte update() {
        // Restarts track 1 on any frame where sound is on and it has stopped.
        if (canvas.player.soundOn
                && !canvas.music.isPlaying((byte) 1)) {
            canvas.music.playTrack((byte) 1);
        }
        if (nextScene != 0) {
            // 公共章节中根据剧情进度决定跳转的目标行
            if (canvas.player.chapter == 0) {
                // In the common chapter some target rows are redirected one time each: the route
                // flag is cleared as it is used, so row 5 becomes row 1 only while route1Open is
                // set. Row 7 also needs hardMode.
                if (nextScene == 5 && canvas.player.route1Open) {
                    nextScene = 1;
                    canvas.player.route1Open = false;
                } else if (nextScene == 6 && canvas.player.route2Open) {
                    nextScene = 2;
                    canvas.player.route2Open = false;
                } else if (nextScene == 7 && canvas.player.route3Open
                        && canvas.player.hardMode) {
                    nextScene = 3;
                    canvas.player.route3Open = false;
                } else if (nextScene == 8 && canvas.player.route4Open) {
                    nextScene = 4;
                    canvas.player.route4Open = false;
                } else if (nextScene == 14 && canvas.player.route9Open) {
                    if (canvas.player.chapter5Played) {
                        nextScene = 9;
                        canvas.player.route9Open = false;
                    } else {
                        loadChapter(5);
                        nextScene = 1;
                        canvas.player.chapter5Played = true;
                    }
                } else if (nextScene == 15 && canvas.player.route10Open) {
                    nextScene = 10;
                    canvas.player.route10Open = false;
                } else if (nextScene == 16 && canvas.player.route11Open) {
                    nextScene = 11;
                    canvas.player.route11Open = false;
                } else if (nextScene == 17 && canvas.player.route12Open) {
                    nextScene = 12;
                    canvas.player.route12Open = false;
                } else if (nextScene == 18 && canvas.player.route13Open) {
                    nextScene = 13;
                    canvas.player.route13Open = false;
                } else if (nextScene == 22) {
                    loadChapter(6);
                    nextScene = 1;
                }
            }
            // Indexes whichever grid is now loaded, so a chapter loaded above is read from its row
            // 1.
            nextRow = GameTables.grid[nextScene];
            applyRow();
        }
        // 处理画面切换特效
        if (shaking) {
            // The effect runs one step per frame until GfxUtil.drawTransition returns false. No
            // rendering or input happens until then.
            shaking = GfxUtil.drawTransition(canvas.backGraphics,
                    bufferImage,
                    0, 0, GameData.screenWidth, GameData.screenHeight - barHeight + 1,
                    shakeIndex);
        } else if (canvas.transitionPhase == 0) {
            render();
            return handleInput();
        } else {
            // While the canvas runs its own transition phase, the background and frame are
            // repainted each frame and a new effect is picked each time.
            drawTransition();
        }
        return 1;
    }}
