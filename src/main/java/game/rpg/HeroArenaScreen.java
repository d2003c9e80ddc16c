/*
 * Runs the game's front end as a frame-driven state machine: splash logos, a sound prompt, the
 * main menu, about, help and settings pages, a new-game or continue chooser, and the online arena
 * screens for registration, account sync, opponent lists and rankings. The caller invokes update()
 * once per frame. It applies any pending switch through setState, runs loadResources once for the
 * new state, and calls render(), which draws to the canvas back buffer and then hands off to
 * handleInput. The value handleInput returns becomes nextState. Arena requests go through the
 * midlet's HTTP helper and write their parsed answers into static SaveData fields, which the
 * player object then persists. An LCDUI form collects a name and password and reports back through
 * commandAction.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the command listener for the form that showNameForm builds, so the form's OK and back
 * commands arrive in commandAction rather than in the per-frame input path.
 */
public final class HeroArenaScreen implements CommandListener {

    /**
     * Outcome of the last frame. The value 1 means stay in the current state; any other value is
     * passed to setState at the start of the next update. The interim codes 100 and 101 from
     * handleInput are rewritten by update into a concrete state or 1 in the same frame, so they
     * never reach setState.
     */
    public byte nextState;
    /**
     * Current screen id, as named by the case comments: 2 to 4 splash logos, 5 main menu, 6 about,
     * 7 sound prompt, 8 help, 9 settings, 10 arena, 11 opponent list, 12 registration, 13 new or
     * continue, 14 rankings.
     */
    public byte state;
    /**
     * Set by setState to the state being left. The main menu reads it so that returning from
     * about, help or settings keeps the cursor that enter() placed on the matching item.
     */
    public byte previousState;
    /**
     * True from setState until loadResources finishes. Each state branch in update uses it to run
     * that state's one-time setup on its first frame only.
     */
    private boolean initPending;
    /**
     * frameTicks modulo 64, recomputed every frame by the background-drawing states to offset the
     * tiled background so it drifts.
     */
    byte animPhase;
    /**
     * Colour that render fills the whole buffer with before anything else. loadResources sets it
     * to white for the logo screens, and enter() resets it to 0.
     */
    int bgColor;
    /**
     * Frames left on a splash or logo screen. handleInput decrements it once per frame and leaves
     * the screen when it reaches 0.
     */
    int splashTimer;
    /**
     * Which half of a two-page ranking is shown: 0 for rows 1 to 4, 1 for rows 5 and up. It is
     * reset to 0 whenever the rankings state is entered.
     */
    int rankPage;
    /**
     * Index of the first text line drawn on the scrolling text screens. handleInput keeps it
     * between 0 and lines.size() minus visibleLines.
     */
    int scrollOffset;
    /**
     * Number of text lines that fit below the title, computed in loadResources from the screen and
     * font heights.
     */
    int visibleLines;
    /**
     * Row selected on the new-or-continue screen: 0 for the upper image and 1 for the lower one.
     */
    int cursorIndex;
    /**
     * Player hp stored when an arena fight is started from the opponent list, written back when
     * SaveData.arenaBattle reports the fight over.
     */
    int savedHp = 0;
    /**
     * Set when an opponent is chosen in the list. While it is true, update returns 8 at the top of
     * every frame instead of running the state machine.
     */
    boolean pendingRefresh;
    /**
     * Highlighted row in the opponent list. Navigation wraps it within 0 to rowCount minus 1, and
     * it stays at 0 when the list is empty.
     */
    byte selectedIndex;
    GameCanvas canvas;
    Image logoImage;
    Image menuBackground;
    Image scrollTopImage;
    Image scrollBottomImage;
    Image listBackground;
    Image enemyHeadImage;
    Image[] modeImages;
    Image arrowImage;
    Vector lines;
    /**
     * Vertical offset of the sliding scroll images on the main menu. It starts at 146 on entry and
     * drops by 5 per frame until it reaches 0; menu input is ignored until then.
     */
    int menuScroll;
    /**
     * Main menu item 0 to 6. The new-or-continue screen reuses it to pick which mode image to draw
     * and to decide between new game and load, and settings zeroes it on entry.
     */
    int menuIndex;
    Form form;
    StringItem infoItem;
    TextField nameField;
    TextField passwordField;
    /**
     * Becomes true once the server accepts a registration. Afterwards, confirm or back on the
     * registration screen leads to the arena instead of sending the request again.
     */
    boolean registered;
    /**
     * commandAction identifies these by reference, so the same instances must be the ones added to
     * the form in showNameForm.
     */
    Command okCommand    = new Command("确定", Command.OK, 1);
    Command backCommand  = new Command("返回", Command.EXIT, 1);
    /**
     * One-based page of the opponent list currently loaded; paging wraps it between 1 and
     * totalPages.
     */
    int currentPage;
    /**
     * Page count taken from field 2 of the last opponent-list answer. The page arrows and paging
     * keys only act when it is above 1.
     */
    int totalPages;
    Image[] matchImages;
    /**
     * Highlighted arena icon 0 to 3: 0 opens the community page, 1 syncs the account, 2 opens the
     * opponent list and 3 opens the rankings.
     */
    byte pkChoice;
    /**
     * Number of rows parsed from the last opponent-list or ranking answer. Both list screens draw
     * and navigate only this many entries of SaveData.opponentNames.
     */
    byte rowCount;
    /**
     * Base address that every arena request appends its script name and query to.
     */
    String serverUrl = "http://wap.game-portal.example/wlws/";

    /**
     * Leaves nextState at 2, so the first update call switches to the first splash screen through
     * setState.
     */
    public HeroArenaScreen(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
        this.nextState = 2;
    }

    /**
     * Switches screens. It records the old state, raises initPending so the new state's branch in
     * update loads its resources on its first frame, sets nextState back to 1 so the switch
     * happens once, and calls resetInput on the canvas before that frame runs.
     */
    public final void setState(byte stateId) {
        this.initPending = true;
        this.previousState = this.state;
        this.state = stateId;
        this.nextState = 1;
        this.canvas.resetInput();
    }

    /**
     * Drops the references to the large images so they can be collected before the next state
     * loads its own. arrowImage and the canvas-owned hand image are not touched here, and every
     * state that draws the arrow reloads it in loadResources.
     */
    private void releaseImages() {
        this.logoImage = null;
        this.menuBackground = null;
        this.listBackground = null;
        this.enemyHeadImage = null;
        this.scrollTopImage = null;
        this.scrollBottomImage = null;
        // The fixed bound of 4 matches the four-element array that loadResources allocates for the
        // arena icons.
        if (this.matchImages != null) {
            for (int idx = 0; idx < 4; idx++) {
                this.matchImages[idx] = null;
            }
        }

        if (this.modeImages != null) {
            for (int idx = 0; idx < this.modeImages.length; idx++) {
                this.modeImages[idx] = null;
            }
        }

        // Requests a collection right after the references are cleared, giving the device a chance
        // to reclaim the memory before new images are created.
        System.gc();
    }

    /**
     * Handles the two commands of the name form. OK validates the fields and moves on to the
     * registration screen. Back returns to the arena. Either way the form is dropped and the
     * canvas is made current again.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == this.okCommand) {
            final String name = this.nameField.getString().trim();
            final String password = this.passwordField.getString().trim();
            // An empty name or password, after trimming, makes OK do nothing, leaving the form on
            // screen so the user can correct it.
            if (name.equals("")) {
                return;
            }
            if (password.equals("")) {
                return;
            }
            // Commas and spaces are rejected because the request builders turn the percent signs
            // of URL encoding into commas, so commas act as separators in what the server
            // receives. The form's instruction text asks the user to avoid both.
            if (name.indexOf(",") != -1 || password.indexOf(",") != -1) {
                return;
            }
            if (name.indexOf(" ") != -1 || password.indexOf(" ") != -1) {
                return;
            }

            // Sets state directly to the registration screen instead of calling setState, so
            // initPending, previousState and nextState keep the values they already had.
            this.form = null;
            this.canvas.changeScreen((byte) 2);
            this.state = 12;
            Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas);
            return;
        }
        // Back abandons the form and puts the state straight back to the arena (10), again without
        // going through setState.
        if (command == this.backCommand) {
            this.form = null;
            this.canvas.changeScreen((byte) 2);
            this.state = 10;
            Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas);
        }
    }

    /**
     * Reads keys for the current state and returns what should happen next. It returns 1 to stay,
     * 100 for the state's leave or confirm action, 101 for the start choice on the new-or-continue
     * screen, or a state id (10, 11, 14) to switch to directly. Every consumeKeyMask chain is
     * joined by ||, so it stops at the first mask that matches.
     */
    private byte handleInput() {
        // Confirmation dialog shown before a new game overwrites the save
        if (this.state == 13 && this.canvas.showTip) {
            // Confirming in the overwrite dialog resets and saves the player, clears the soft-key
            // captions and returns 101, which update then handles as the start choice.
            if (this.canvas.consumeKeyMask(131072, true)) {
                this.canvas.player.reset();
                this.canvas.player.save();
                this.canvas.showTip = false;
                this.canvas.setCaptions("", "");
                return 101;
            }
            // Backing out of the dialog only hides it and restores the screen's own captions; the
            // cursor and save are left alone.
            if (this.canvas.consumeKeyMask(262144, true)) {
                this.canvas.showTip = false;
                this.canvas.setCaptions("确认", "返回");
            }
            return 1;
        }
        switch (this.state) {
            default:
                return 1;

            case 2: // Splash screens
            case 3:
            case 4:
                // The screen ends early on either of the two skip masks, or by itself once the
                // timer runs out. With a timer of 35 the logo stays about 35 frames.
                if (this.splashTimer > 0) {
                    this.splashTimer--;
                    if (this.canvas.consumeKeyMask(4096, true)
                            || this.canvas.consumeKeyMask(32, true)) {
                        return 100;
                    }
                } else {
                    return 100;
                }
                return 1;

            case 5: // Main menu
                // Input is ignored while the scroll images slide in. From 146, with steps of 5, it
                // takes 29 frames to reach 1 and a 30th frame that clamps to 0.
                if (this.menuScroll > 0) {
                    this.menuScroll -= 5;
                    if (this.menuScroll < 0) {
                        this.menuScroll = 0;
                    }
                } else if (!(this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true))) {
                    if (this.canvas.consumeKeyMask(16384, true)
                            || this.canvas.consumeKeyMask(256, true)
                            || this.canvas.consumeKeyMask(8192, true)
                            || this.canvas.consumeKeyMask(64, true)) {
                        // Adding 6 modulo 7 moves back one item without ever producing a negative
                        // index. For example, from item 0 the result is 6, the last item; moving
                        // forward from 6 gives (6 + 1) % 7 = 0.
                        this.menuIndex = (this.menuIndex + 1) % 7;
                    } else if (this.canvas.consumeKeyMask(1024, true)
                            || this.canvas.consumeKeyMask(4, true)
                            || this.canvas.consumeKeyMask(2048, true)
                            || this.canvas.consumeKeyMask(16, true)) {
                        this.menuIndex = (this.menuIndex + 6) % 7;
                    }
                } else {
                    return 100;
                }
                return 1;

            case 13: // New game / continue selection
                if (this.canvas.consumeKeyMask(1024, true)
                        || this.canvas.consumeKeyMask(4, true)
                        || this.canvas.consumeKeyMask(16384, true)
                        || this.canvas.consumeKeyMask(256, true)) {
                    // With only two rows, either vertical direction toggles between 0 and 1.
                    this.cursorIndex = (this.cursorIndex + 1) % 2;
                } else if (this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true)) {
                    // Row 0 returns 101 and lets update decide between a new game and loading,
                    // based on menuIndex. Row 1 loads any existing save and goes straight to the
                    // arena (10).
                    if (this.cursorIndex == 0) {
                        return 101;
                    }
                    if (this.canvas.player.hasSave) {
                        this.canvas.player.load();
                    }
                    return 10;
                } else if (this.canvas.consumeKeyMask(262144, true)) {
                    return 100;
                }
                return 1;

            case 14: // Rankings
                // Back first dismisses a visible tip, such as a failed ranking download, and only
                // the next back press returns to the arena.
                if (this.canvas.consumeKeyMask(262144, true)) {
                    if (this.canvas.showTip) {
                        this.canvas.showTip = false;
                        return 1;
                    }
                    return 10;
                }
                // Rankings have at most two pages, so the two horizontal mask groups set the page
                // directly instead of stepping through pages.
                if (this.canvas.consumeKeyMask(8192, true)
                        || this.canvas.consumeKeyMask(64, true)) {
                    this.rankPage = 1;
                } else if (this.canvas.consumeKeyMask(2048, true)
                        || this.canvas.consumeKeyMask(16, true)) {
                    this.rankPage = 0;
                }
                return 1;

            case 6: // About
            case 8: // Help
                if (this.canvas.consumeKeyMask(1024, true)
                        || this.canvas.consumeKeyMask(4, true)) {
                    // Scrolling up stops at 0, and scrolling down stops once the last line is on
                    // screen. For example, with 12 lines and 10 visible, scrollOffset can go from
                    // 0 to 2.
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if (this.canvas.consumeKeyMask(16384, true)
                        || this.canvas.consumeKeyMask(256, true)) {
                    if (this.scrollOffset + this.visibleLines < this.lines.size()) {
                        this.scrollOffset++;
                    }
                } else if (this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true)) {
                    return 100;
                }
                return 1;

            case 7: // Sound prompt
                if (this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true)) {
                    // Any confirm mask turns sound on and the back mask turns it off. Either one
                    // ends the prompt with 100, which update maps to the main menu.
                    this.canvas.player.soundOn = true;
                    return 100;
                }
                if (this.canvas.consumeKeyMask(262144, true)) {
                    this.canvas.player.soundOn = false;
                    return 100;
                }
                return 1;

            case 9: // Settings; vertical keys are ignored
                if (!(this.canvas.consumeKeyMask(1024, true)
                        || this.canvas.consumeKeyMask(4, true)
                        || this.canvas.consumeKeyMask(16384, true)
                        || this.canvas.consumeKeyMask(256, true))) {
                    if (this.canvas.consumeKeyMask(2048, true)
                            || this.canvas.consumeKeyMask(8192, true)
                            || this.canvas.consumeKeyMask(16, true)
                            || this.canvas.consumeKeyMask(64, true)) {
                        // Either horizontal direction flips the sound flag. Turning it on starts
                        // track 0 at once, and turning it off releases all music. Only the confirm
                        // group saves the setting and leaves.
                        this.canvas.player.soundOn = !this.canvas.player.soundOn;
                        if (this.canvas.player.soundOn) {
                            this.canvas.music.playTrack((byte) 0);
                        } else {
                            this.canvas.music.releaseAll();
                        }
                    } else if (this.canvas.consumeKeyMask(131072, true)
                            || this.canvas.consumeKeyMask(4096, true)
                            || this.canvas.consumeKeyMask(32, true)) {
                        this.canvas.player.save();
                        return 100;
                    }
                }
                return 1;

            case 10: // Hero Arena
                // Without an account the arena shows a scrollable introduction. Confirming leads
                // to the name form, and back returns 100, which goes to the main menu.
                if (!SaveData.hasAccount) {
                    // Introduction text, then the account form
                    if (this.canvas.consumeKeyMask(1024, true)
                            || this.canvas.consumeKeyMask(4, true)) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    } else if (this.canvas.consumeKeyMask(16384, true)
                            || this.canvas.consumeKeyMask(256, true)) {
                        if (this.scrollOffset + this.visibleLines < this.lines.size()) {
                            this.scrollOffset++;
                        }
                    } else if (this.canvas.consumeKeyMask(131072, true)
                            || this.canvas.consumeKeyMask(4096, true)
                            || this.canvas.consumeKeyMask(32, true)) {
                        // Create a save first if there is none
                        if (!this.canvas.player.hasSave) {
                            this.canvas.player.reset();
                            this.canvas.player.hasSave = true;
                            this.canvas.player.save();
                        }

                        // Releases the screen's images before the form takes over the display.
                        // Because nextState is still 1 while handleInput runs, enter also releases
                        // the music here; update restarts track 0 on a later frame if sound is on.
                        this.enter(true, -1);

                        this.showNameForm();
                    } else if (this.canvas.consumeKeyMask(262144, true)) {
                        return 100;
                    }
                } else {
                    // Arena menu with four options
                    if (this.canvas.consumeKeyMask(2048, true)
                            || this.canvas.consumeKeyMask(16, true)) {
                        if (!this.canvas.showTip) {
                            this.pkChoice--;
                            if (this.pkChoice < 0) {
                                this.pkChoice = 3;
                            }
                        }
                    } else if (this.canvas.consumeKeyMask(8192, true)
                            || this.canvas.consumeKeyMask(64, true)) {
                        if (!this.canvas.showTip) {
                            this.pkChoice++;
                            if (this.pkChoice > 3) {
                                this.pkChoice = 0;
                            }
                        }
                    } else if (this.canvas.consumeKeyMask(131072, true)
                            || this.canvas.consumeKeyMask(4096, true)
                            || this.canvas.consumeKeyMask(32, true)) {
                        // The community page is opened with the account id and the comma-converted
                        // password in the query. The same address is kept in cachedText and
                        // printed to the console without its query part.
                        if (this.pkChoice == 0) {
                            // Open the community page in the browser
                            String encoded = UrlCodec.encode(SaveData.password);
                            // Replaces every percent sign of the URL encoding with a comma. This
                            // is why commandAction refuses commas in the name and password, since
                            // they would be indistinguishable from these replaced escapes.
                            encoded = encoded.replace('%', ',');
                            try {
                                this.canvas.midlet.platformRequest(
                                        this.serverUrl + "index_mo.asp?userNp="
                                        + SaveData.userId + "," + encoded);
                            } catch (Exception ex) {
                                System.err.println("登陆更多游戏error");
                            }

                            this.canvas.cachedText = this.serverUrl
                                    + "index_mo.asp?userNp="
                                    + SaveData.userId + "," + encoded;
                            System.out.println(SmsPaymentCanvas.withoutQuery(this.canvas.cachedText));
                        } else if (this.pkChoice == 1) {
                            // Sync account data with the server
                            if (this.canvas.showTip) {
                                this.canvas.showTip = false;
                            } else {
                                String encodedHeroName = UrlCodec.encode(SaveData.heroName);
                                encodedHeroName = encodedHeroName.replace('%', ',');
                                String encodedNick = UrlCodec.encode(SaveData.password);
                                encodedNick = encodedNick.replace('%', ',');
                                // The sync request carries the encoded name and password, the
                                // player's level and experience, and the pending fight results
                                // appended by buildResultParams.
                                String refreshText = this.serverUrl
                                        + "login.asp?"
                                        + "userName=" + encodedHeroName
                                        + "&passWord=" + encodedNick
                                        + "&LV=" + this.canvas.player.playerLevel
                                        + "&EXP=" + this.canvas.player.experience
                                        + this.buildResultParams();

                                String[] refreshResult = new String[0];
                                // shown when the request fails or its answer is short
                                this.canvas.tipText = "网络连接错误";
                                try {
                                    refreshText = this.canvas.midlet.smsScreen.httpRequest(refreshText, "", "", GameData.useGateway);
                                    refreshText = new String(refreshText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                                    refreshResult = SmsPaymentCanvas.splitString(refreshText, "|");
                                    // An answer with fewer than two fields separated by "|" is
                                    // treated as a failed exchange, and the request is rebuilt and
                                    // sent once more. Rebuilding calls buildResultParams again,
                                    // which reloads the player before reading the results.
                                    if (refreshResult.length < 2) {
                                        // Retry once
                                        refreshText = this.serverUrl
                                                + "login.asp?"
                                                + "userName=" + encodedHeroName
                                                + "&passWord=" + encodedNick
                                                + "&LV=" + this.canvas.player.playerLevel
                                                + "&EXP=" + this.canvas.player.experience
                                                + this.buildResultParams();
                                        refreshText = this.canvas.midlet.smsScreen.httpRequest(refreshText, "", "", GameData.useGateway);
                                        refreshText = new String(refreshText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                                        refreshResult = SmsPaymentCanvas.splitString(refreshText, "|");
                                    }
                                    this.canvas.cachedText = refreshText;
                                    for (int idx = 0; idx < refreshResult.length; idx++) {
                                        System.out.println(refreshResult[idx]);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    System.err.println("资料更新页面错误");
                                }

                                this.canvas.showTip = true;
                                // The tip is shown in every outcome. When the answer starts with
                                // "fail" or has fewer than two fields, the preset error text stays
                                // in place.
                                if (refreshText.startsWith("fail") || refreshResult.length < 2) {
                                    return 1;
                                }
                                this.canvas.tipText = refreshResult[1];
                                // Status "1" means the server accepted the account. The fight
                                // results it just received are cleared, and fields 2 to 10 replace
                                // the user id, level, experience and heroStats entries 2, 0, 1, 5,
                                // 6 and 7, in that order, before saving.
                                if (refreshResult[0].equals("1")) {
                                    this.clearPkResults();
                                    SaveData.userId = Integer.parseInt(refreshResult[2]);
                                    this.canvas.player.playerLevel = Integer.parseInt(refreshResult[3]);
                                    this.canvas.player.experience = Integer.parseInt(refreshResult[4]);
                                    SaveData.heroStats[2] = Integer.parseInt(refreshResult[5]);
                                    SaveData.heroStats[0] = Integer.parseInt(refreshResult[6]);
                                    SaveData.heroStats[1] = Integer.parseInt(refreshResult[7]);
                                    SaveData.heroStats[5] = Integer.parseInt(refreshResult[8]);
                                    SaveData.heroStats[6] = Integer.parseInt(refreshResult[9]);
                                    SaveData.heroStats[7] = Integer.parseInt(refreshResult[10]);
                                    this.canvas.player.save();
                                }
                            }
                        } else if (this.pkChoice == 2) {
                            // Opponent list
                            this.currentPage = 1;
                            this.loadPkPage(this.currentPage);
                            return 11;
                        } else if (this.pkChoice == 3) {
                            // Rankings
                            if (this.canvas.showTip) {
                                this.canvas.showTip = false;
                            } else {
                                String rankText = this.serverUrl
                                        + "pkBillboard_8.asp?abc=1"
                                        + this.buildResultParams();
                                String[] rankResult = new String[0];
                                this.canvas.tipText = "网络连接错误";
                                try {
                                    rankText = this.canvas.midlet.smsScreen.httpRequest(rankText, "", "", GameData.useGateway);
                                    rankText = new String(rankText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                                    rankResult = SmsPaymentCanvas.splitString(rankText, "|");
                                    if (rankResult.length < 2) {
                                        rankText = this.serverUrl
                                                + "pkBillboard_8.asp?abc=1"
                                                + this.buildResultParams();
                                        rankText = this.canvas.midlet.smsScreen.httpRequest(rankText, "", "", GameData.useGateway);
                                        rankText = new String(rankText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                                        rankResult = SmsPaymentCanvas.splitString(rankText, "|");
                                    }
                                    this.canvas.cachedText = rankText;
                                    for (int idx = 0; idx < rankResult.length; idx++) {
                                        System.out.println(rankResult[idx]);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    System.err.println("下载排行榜页面错误");
                                }

                                // A failed or short answer only raises the tip and keeps the
                                // previous ranking rows. A status other than "1" shows the
                                // server's message without changing the rows.
                                if (rankText.startsWith("fail") || rankResult.length < 2) {
                                    this.canvas.showTip = true;
                                } else {
                                    this.canvas.tipText = rankResult[1];
                                    if (rankResult[0].equals("1")) {
                                        this.clearPkResults();
                                        // After the status and message, each entry takes three
                                        // fields: name, wins and losses. For example, 14 fields
                                        // give (14 - 2) / 3 = 4 rows, read from fields 2, 5, 8 and
                                        // 11. All names are blanked first so that rows past the
                                        // new count draw empty.
                                        this.rowCount = (byte) ((rankResult.length - 2) / 3);
                                        for (int idx = 0; idx < SaveData.opponentNames.length; idx++) {
                                            SaveData.opponentNames[idx] = "";
                                        }
                                        for (int idx = 0; idx < this.rowCount; idx++) {
                                            SaveData.opponentNames[idx] = rankResult[2 + 3 * idx];
                                            SaveData.opponentStats[idx][6] = Integer.parseInt(rankResult[3 + 3 * idx]);
                                            SaveData.opponentStats[idx][7] = Integer.parseInt(rankResult[4 + 3 * idx]);
                                        }
                                        return 14;
                                    }
                                }
                            }
                            return 14;
                        }
                    } else if (this.canvas.consumeKeyMask(262144, true)) {
                        // Back hides a tip if one is shown; otherwise it returns 100, which update
                        // turns into the main menu.
                        if (this.canvas.showTip) {
                            this.canvas.showTip = false;
                        } else {
                            return 100;
                        }
                    }
                }
                return 1;

            case 11: // Opponent list
                if (this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true)) {
                    // Only a row with a name can be chosen. Choosing one raises pendingRefresh and
                    // clears the captions, and 100 then leaves this screen through update.
                    if (!SaveData.opponentNames[this.selectedIndex].equals("")) {
                        this.pendingRefresh = true;
                        this.canvas.setCaptions("", "");
                        return 100;
                    }
                } else if (this.canvas.consumeKeyMask(262144, true)) {
                    return 10;
                } else if (this.canvas.consumeKeyMask(1024, true)
                        || this.canvas.consumeKeyMask(4, true)) {
                    // Moving up from row 0 wraps to the last filled row. With an empty list,
                    // Math.max keeps the result at 0.
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte) Math.max(this.rowCount - 1, 0);
                    }
                } else if (this.canvas.consumeKeyMask(16384, true)
                        || this.canvas.consumeKeyMask(256, true)) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.rowCount) {
                        this.selectedIndex = 0;
                    }
                } else if (this.canvas.consumeKeyMask(8192, true)
                        || this.canvas.consumeKeyMask(64, true)) {
                    // Paging wraps between 1 and totalPages and fetches the new page from the
                    // server straight away, which replaces the rows and resets the highlighted
                    // row.
                    if (this.totalPages > 1) {
                        this.currentPage++;
                        if (this.currentPage > this.totalPages) {
                            this.currentPage = 1;
                        }
                        this.loadPkPage(this.currentPage);
                    }
                } else if (this.canvas.consumeKeyMask(2048, true)
                        || this.canvas.consumeKeyMask(16, true)) {
                    if (this.totalPages > 1) {
                        this.currentPage--;
                        if (this.currentPage < 1) {
                            this.currentPage = this.totalPages;
                        }
                        this.loadPkPage(this.currentPage);
                    }
                }
                return 1;

            case 12: // Registration
                if (this.canvas.consumeKeyMask(1024, true)
                        || this.canvas.consumeKeyMask(4, true)) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if (this.canvas.consumeKeyMask(16384, true)
                        || this.canvas.consumeKeyMask(256, true)) {
                    if (this.scrollOffset + this.visibleLines < this.lines.size()) {
                        this.scrollOffset++;
                    }
                } else if (this.canvas.consumeKeyMask(131072, true)
                        || this.canvas.consumeKeyMask(4096, true)
                        || this.canvas.consumeKeyMask(32, true)) {
                    // Register the account via HTTP
                    if (!this.registered && !this.canvas.showTip) {
                        String encodedName = UrlCodec.encode(this.nameField.getString().trim());
                        encodedName = encodedName.replace('%', ',');
                        String encodedPass = UrlCodec.encode(
                                this.passwordField.getString().trim());
                        encodedPass = encodedPass.replace('%', ',');
                        // Unlike the sync and list requests, registration sends only the name,
                        // password, level and experience, with no fight results.
                        String regText = this.serverUrl
                                + "regist.asp?"
                                + "userName=" + encodedName
                                + "&passWord=" + encodedPass
                                + "&LV=" + this.canvas.player.playerLevel
                                + "&EXP=" + this.canvas.player.experience;

                        String[] regResult = new String[0];
                        this.canvas.tipText = "网络连接错误";
                        try {
                            regText = this.canvas.midlet.smsScreen.httpRequest(regText, "", "", GameData.useGateway);
                            regText = new String(regText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                            regResult = SmsPaymentCanvas.splitString(regText, "|");
                            if (regResult.length < 2) {
                                regText = this.serverUrl
                                        + "regist.asp?"
                                        + "userName=" + encodedName
                                        + "&passWord=" + encodedPass
                                        + "&LV=" + this.canvas.player.playerLevel
                                        + "&EXP=" + this.canvas.player.experience;
                                regText = this.canvas.midlet.smsScreen.httpRequest(regText, "", "", GameData.useGateway);
                                regText = new String(regText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                                regResult = SmsPaymentCanvas.splitString(regText, "|");
                            }
                            this.canvas.cachedText = regText;
                            for (int idx = 0; idx < regResult.length; idx++) {
                                System.out.println(regResult[idx]);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.err.println("注册页面错误");
                        }

                        this.canvas.showTip = true;
                        if (regText.startsWith("fail") || regResult.length < 2) {
                            return 1;
                        }
                        this.canvas.tipText = regResult[1];
                        // Status "1" stores the accepted name and password, the user id from field
                        // 2 and the hasAccount flag, then saves, so the arena opens its menu
                        // instead of the introduction from now on.
                        if (regResult[0].equals("1")) {
                            this.registered = true;
                            SaveData.hasAccount = true;
                            SaveData.heroName = this.nameField.getString().trim();
                            SaveData.password = this.passwordField.getString().trim();
                            SaveData.userId = Integer.parseInt(regResult[2]);
                            this.canvas.player.save();
                        }
                        return 1;
                    }

                    // After the result was shown, go to the Hero Arena
                    if (this.registered) {
                        this.canvas.showTip = false;
                        return 10;
                    }
                    return 1;
                } else if (this.canvas.consumeKeyMask(262144, true)) {
                    // The tip is hidden before the test, so the test depends on registered alone.
                    // A registered user goes to the arena; otherwise the name form is shown again
                    // with fresh, empty fields.
                    this.canvas.showTip = false;
                    if (this.registered || this.canvas.showTip) {
                        if (this.registered) {
                            return 10;
                        }
                    } else {
                        // Show the name form again
                        this.enter(true, -1);
                        this.showNameForm();
                    }
                }
                return 1;
        }
    }

    /**
     * Performs the one-time setup of a state: the background colour, timers, wrapped text and
     * images it draws. Each image load swallows its IOException, so a missing file leaves that
     * image field null. Clearing initPending at the end stops update from running this again on
     * later frames.
     */
    private void loadResources(byte stateId) {
        switch (stateId) {
            case 2:
                this.bgColor = 0xFFFFFF;
                // The splash and sound-prompt screens last 35 frames each, except the second logo,
                // which lasts 40.
                this.splashTimer = 35;
                try {
                    this.logoImage = Image.createImage("/res/monternet.png");
                } catch (IOException e) {
                }
                break;
            case 3:
                this.bgColor = 0xFFFFFF;
                this.splashTimer = 40;
                try {
                    this.logoImage = Image.createImage("/res/splogo.png");
                } catch (IOException e) {
                }
                break;
            case 4:
                this.bgColor = 0xFFFFFF;
                this.splashTimer = 35;
                try {
                    this.logoImage = Image.createImage("/res/logoMET.png");
                } catch (IOException e) {
                }
                break;
            case 7: // Sound prompt
                this.bgColor = 0xFFFFFF;
                this.splashTimer = 35;
                try {
                    this.logoImage = Image.createImage("/res/start.png");
                } catch (IOException e) {
                }
                break;
            case 5: // Main menu
                // Starting at 146 places the scroll images below their resting position, so they
                // slide up into place as handleInput lowers menuScroll.
                this.menuScroll = 146;
                try {
                    this.menuBackground = Image.createImage("/res/startMenu.png");
                    this.scrollTopImage = Image.createImage("/res/scroll1.png");
                    this.scrollBottomImage = Image.createImage("/res/scroll2.png");
                } catch (IOException e) {
                }
                break;
            case 6: // About text screen
                this.lines = new Vector();
                this.lines.addElement("内容提供：");
                this.lines.addElement("示例科技");
                this.lines.addElement("www.studio.example");
                this.lines.addElement("");
                this.lines.addElement("客服电话：");
                this.lines.addElement("000-00000000");
                this.lines.addElement("客服邮箱：");
                this.lines.addElement("service@studio.example");
                this.lines.addElement("更多游戏请访问：");
                this.lines.addElement("wap.game-portal.example");
                this.lines.addElement("");
                this.lines.addElement("短信资费每条2元");
                // The 36 pixels cover the title at the top and the arrows at the bottom. For
                // example, a screen 208 pixels high with a 16-pixel font gives (208 - 36) / 16 =
                // 10 lines.
                this.visibleLines = (GameData.screenHeight - 36) / GameData.fontHeight;
                this.scrollOffset = 0;
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException e) {
                }
                break;
            case 8: // Help screen
                // The text is wrapped to 10 pixels less than the screen width, leaving room for
                // the 5-pixel left margin used when the lines are drawn.
                this.lines = GfxUtil.wrapLines("操作说明： 一般数字键2、4、6、8或方向键控制光标上下左右移动，操作数字键5或确定键是确定选择。行走时2、4、6、8或方向键控制人物移动，5键或确定键是跳跃，如果连续按2下前或后则会加速行走，右软键调出菜单。对话时左软键调出菜单，确认键、向下键、右软键继续下一个对话。", GameData.font, GameData.screenWidth - 10, " ");
                this.visibleLines = (GameData.screenHeight - 36) / GameData.fontHeight;
                this.scrollOffset = 0;
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException e) {
                }
                break;
            case 10: // Hero Arena
                // The introduction is only prepared when there is no account, because only that
                // branch of render and handleInput reads lines in the arena state.
                if (!SaveData.hasAccount) {
                    this.lines = GfxUtil.wrapLines("盛况空前的武林英雄大会召开了！ 在英雄大会中你可以任意挑战在线的各路英雄豪杰，一展你的盖世神功。你的战绩会被上传到网上冲击“英雄擂台榜”，如果拔得头筹就有可能当选武林盟主。 您现在即可以输入“名号”和“密码”，开始你争霸武林的征途。 同时，您的“名号”和“密码”还是大型互动平台GamePortal手机社区的帐户和密码。在GamePortal社区中有各种神兵利器可以极大的增强您在本游戏中人物的实力。 而且，您还可以在GamePortal社区中与其他玩家交流江湖心得。 那么赶快进入英雄大会一展你的实力吧。", GameData.font, GameData.screenWidth - 10, " ");
                }
                this.visibleLines = (GameData.screenHeight - 36) / GameData.fontHeight;
                this.scrollOffset = 0;
                this.pkChoice = 0;
                // The four arena icons are loaded in one try block, so a failure on one file
                // leaves it and every later icon null.
                this.matchImages = new Image[4];
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                    for (int i = 0; i < 4; i++) {
                        this.matchImages[i] = Image.createImage("/res/match" + i + ".png");
                    }
                } catch (IOException e) {
                }
                break;
            case 11: // Opponent list
            case 14: // Rankings
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                    this.enemyHeadImage = Image.createImage("/res/enmhead.png");
                    this.listBackground = Image.createImage("/res/listbg.png");
                } catch (IOException e) {
                }
                break;
            case 12: // Registration
                this.lines = GfxUtil.wrapLines("您要注册的名字是： " + this.nameField.getString().trim() + " 您设置的密码是： " + this.passwordField.getString().trim(), GameData.font, GameData.screenWidth - 10, " ");
                this.visibleLines = (GameData.screenHeight - 36) / GameData.fontHeight;
                this.scrollOffset = 0;
                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException e) {
                }
                break;
            case 13: // New game / continue selection
                // Entries 0 and 1 are the alternative top images chosen by menuIndex, and entry 2
                // is always drawn as the lower row.
                this.modeImages = new Image[3];
                try {
                    this.modeImages[0] = Image.createImage("/res/cd.png");
                    this.modeImages[1] = Image.createImage("/res/jx.png");
                    this.modeImages[2] = Image.createImage("/res/wl.png");
                    this.enemyHeadImage = Image.createImage("/res/enmhead.png");
                } catch (IOException e) {
                }
                break;
            default:
                break;
        }
        this.initPending = false;
    }

    /**
     * Runs just before leaving a state. It stops the music unless the next state is one of 5, 6,
     * 8, 9 or 10, optionally frees the images, optionally positions the main menu cursor, and
     * resets the background colour. Callers in update set nextState first, so the music test sees
     * the real target.
     */
    public final void enter(boolean releaseResources, int menuIdx) {
        if (this.nextState != 10 && this.nextState != 6
                && this.nextState != 8 && this.nextState != 9
                && this.nextState != 5) {
            this.canvas.music.releaseAll();
        }
        if (releaseResources) {
            this.releaseImages();
        }
        if (menuIdx >= 0) {
            this.menuIndex = menuIdx;
        }
        this.bgColor = 0;
    }

    /**
     * Draws one frame of the current state into the canvas back buffer, then returns handleInput's
     * result. While a transition is running it returns 1 instead, so no keys are read until the
     * transition ends.
     */
    private byte render() {
        this.canvas.backGraphics.setColor(this.bgColor);
        this.canvas.backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

        // The logo is drawn in every state while it is loaded, centred on the screen. Only the
        // splash and sound-prompt screens load it, and enter frees it on every state change.
        if (this.logoImage != null) {
            this.canvas.backGraphics.
            drawImage(this.logoImage,
                    GameData.screenWidth >> 1, GameData.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        switch (this.state) {
            default:
                break;

            case 7: // Sound prompt
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "是否开启声音？",
                        GameData.screenWidth >> 1,
                        (GameData.screenHeight >> 1) + 60,
                        Graphics.HCENTER | Graphics.TOP);
                break;

            case 5: // Main menu
                this.canvas.backGraphics.
                drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                GfxUtil.drawClipped(this.canvas.backGraphics, this.scrollTopImage,
                        0, this.menuScroll,
                        29 + 2, this.menuScroll + 64,
                        this.scrollTopImage.getWidth(), this.scrollTopImage.getHeight());
                this.canvas.backGraphics.
                drawImage(this.scrollBottomImage, 29, 53 + this.menuScroll,
                        Graphics.TOP | Graphics.LEFT);
                // The hand cursor appears only when no transition is running and the scroll images
                // have settled. (frameTicks / 3) % 2 * 2 moves it left by 0 or 2 pixels every 3
                // ticks, and each menu row is 18 pixels apart starting at y 73.
                if (this.canvas.transitionPhase == 0 && this.menuScroll <= 0) {
                    this.canvas.backGraphics.
                    drawImage(this.canvas.handImage,
                            55 - (int) (this.canvas.frameTicks / 3L) % 2 * 2,
                            73 + this.menuIndex * 18,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 13: // New game / continue selection
                this.canvas.backGraphics.
                drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The top row shows the new-game or continue image picked by menuIndex, which is 0
                // or 1 here because only those menu items lead to this screen. The second row, 66
                // pixels lower, always shows the third image.
                this.canvas.backGraphics.
                drawImage(this.modeImages[this.menuIndex],
                        (GameData.screenWidth - this.modeImages[this.menuIndex].getWidth()) / 2,
                        68,
                        Graphics.TOP | Graphics.LEFT);
                this.canvas.backGraphics.
                drawImage(this.modeImages[2],
                        (GameData.screenWidth - this.modeImages[2].getWidth()) / 2,
                        68 + 66,
                        Graphics.TOP | Graphics.LEFT);
                if (!this.canvas.showTip) {
                    this.canvas.backGraphics.
                    drawImage(this.canvas.handImage,
                            4 - (int) (this.canvas.frameTicks / 3L) % 2 * 2,
                            17 + 68 + this.cursorIndex * 66,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 9: // Settings
                // The tile origin moves left by animPhase % 32 and up by (64 - animPhase) / 2. The
                // drawn area is widened by the same amounts so it still covers the screen. For
                // example, a phase of 10 gives offsets of -10 and -27.
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "设 置",
                        GameData.screenWidth >> 1, 5,
                        Graphics.HCENTER | Graphics.TOP);
                this.canvas.backGraphics.setColor(0x222222);
                this.canvas.backGraphics.drawString(
                        "声音设置: < " + (this.canvas.player.soundOn ? "开" : "关") + " > ",
                        GameData.screenWidth >> 1, 80,
                        Graphics.HCENTER | Graphics.BASELINE);
                break;

            case 6: { // About text
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "关 于",
                        GameData.screenWidth >> 1, 5,
                        Graphics.HCENTER | Graphics.TOP);
                this.canvas.backGraphics.setColor(0x222222);
                // Draws whichever is smaller, the visible line count or the number of lines, so a
                // short text never reads past the end of the vector.
                int lineCount = (this.visibleLines > this.lines.size())
                        ? this.lines.size() : this.visibleLines;
                for (int idx = 0; idx < lineCount; idx++) {
                    this.canvas.backGraphics.
                    drawString((String) this.lines.elementAt(idx + this.scrollOffset),
                            5, 24 + idx * GameData.fontHeight,
                            Graphics.LEFT | Graphics.TOP);
                }
                // The upper half of the arrow image marks hidden lines above and the lower half
                // marks hidden lines below; both are drawn centred near the bottom edge.
                if (this.scrollOffset > 0) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 0,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12,
                            10, 5);
                }
                if (this.visibleLines + this.scrollOffset < this.lines.size()) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 5,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6,
                            10, 5);
                }
                break;
            }

            case 8: { // Help text
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "帮 助",
                        GameData.screenWidth >> 1, 5,
                        Graphics.HCENTER | Graphics.TOP);
                this.canvas.backGraphics.setColor(0x222222);
                int lineCount = (this.visibleLines > this.lines.size())
                        ? this.lines.size() : this.visibleLines;
                for (int idx = 0; idx < lineCount; idx++) {
                    this.canvas.backGraphics.
                    drawString((String) this.lines.elementAt(idx + this.scrollOffset),
                            5, 24 + idx * GameData.fontHeight,
                            Graphics.LEFT | Graphics.TOP);
                }
                if (this.scrollOffset > 0) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 0,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12,
                            10, 5);
                }
                if (this.visibleLines + this.scrollOffset < this.lines.size()) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 5,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6,
                            10, 5);
                }
                break;
            }

            case 10: { // Hero Arena
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));

                // The arena screen draws the scrolling introduction when there is no account, and
                // otherwise the status panel with the four option icons.
                if (!SaveData.hasAccount) {
                    // Introduction text
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xBECBFD, 0x0639F9,
                            "英雄大会",
                            GameData.screenWidth >> 1, 5,
                            Graphics.HCENTER | Graphics.TOP);
                    this.canvas.backGraphics.setColor(0x222222);
                    int lineCount2 = 0;
                    int lineCount = (this.visibleLines > this.lines.size())
                            ? this.lines.size() : this.visibleLines;
                    for (int idx = 0; idx < lineCount; idx++) {
                        this.canvas.backGraphics.
                        drawString((String) this.lines.elementAt(idx + this.scrollOffset),
                                5, 24 + idx * GameData.fontHeight,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (this.scrollOffset > 0) {
                        GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                                0, 0,
                                (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12,
                                10, 5);
                    }
                    if (this.visibleLines + this.scrollOffset < this.lines.size()) {
                        GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                                0, 5,
                                (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6,
                                10, 5);
                    }
                } else {
                    // Arena menu - four option icons, the selected one raised
                    this.canvas.drawStatusPanel();
                    // The free width is split into five equal gaps around the four icons. For
                    // example, a screen 176 pixels wide with 32-pixel icons gives a gap of (176 -
                    // 128) / 5 = 9, placing the icons at x 9, 50, 91 and 132.
                    int spacing = (GameData.screenWidth - (this.matchImages[0].getWidth() * 4)) / 5;
                    int startX = spacing;
                    int startY = GameData.screenHeight - this.matchImages[0].getHeight() - 18;
                    for (int idx = 0; idx < 4; idx++) {
                        if (idx != this.pkChoice) {
                            this.canvas.backGraphics.drawImage(this.matchImages[idx],
                                    startX + (this.matchImages[0].getWidth() + spacing) * idx,
                                    startY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The chosen icon is skipped in the loop and drawn last, 10 pixels higher, so
                    // it stands above its neighbours and on top of them.
                    this.canvas.backGraphics.
                    drawImage(this.matchImages[this.pkChoice],
                            startX + (this.matchImages[0].getWidth() + spacing) * this.pkChoice,
                            startY - 10,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

            case 14: { // Rankings - up to two pages of four rows
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "英雄排行",
                        GameData.screenWidth >> 1, 2,
                        Graphics.HCENTER | Graphics.TOP);

                // Each ranking row is 36 pixels tall: the name at its top and the win and loss
                // record 18 pixels lower, right-aligned 22 pixels from the screen edge.
                int bodyHeight = 36;
                int listLeft = (GameData.screenWidth - this.listBackground.getWidth()) / 2;
                int listTop  = (GameData.screenHeight - this.listBackground.getHeight()) / 2;

                this.canvas.backGraphics.
                drawImage(this.listBackground, listLeft, listTop,
                        Graphics.TOP | Graphics.LEFT);

                // Up to four rows fit on one page. Beyond that, rankPage picks rows 1 to 4 or rows
                // 5 onward, and the page number and arrows are drawn.
                if (this.rowCount <= 4) {
                    // Single page
                    for (int idx = 0; idx < this.rowCount; idx++) {
                        // The portrait is chosen from the name length modulo 3 and taken as a
                        // 16-pixel-wide frame of the head strip. For example, a four-character
                        // name gives 1, which selects the frame at x 16.
                        int headIdx = SaveData.opponentNames[idx].length() % 3;
                        // The clip limits the name and record to the row's text area, so a long
                        // name is cut off instead of running into the next row.
                        this.canvas.backGraphics.
                        setClip(listLeft + 26, listTop + 10 + idx * bodyHeight,
                                GameData.screenWidth - 52, bodyHeight);
                        GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                0xFFFFFF, 0xFF3030,
                                "" + (idx + 1) + "." + SaveData.opponentNames[idx],
                                listLeft + 26 + 2,
                                listTop + 11 + idx * bodyHeight,
                                Graphics.LEFT | Graphics.TOP);
                        GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                0xFFFFFF, 0x800000,
                                "" + SaveData.opponentStats[idx][6] + "胜"
                                + SaveData.opponentStats[idx][7] + "负",
                                GameData.screenWidth - 22,
                                listTop + 29 + idx * bodyHeight,
                                Graphics.RIGHT | Graphics.TOP);
                        GfxUtil.drawClipped(this.canvas.backGraphics, this.enemyHeadImage,
                                headIdx * 16, 0,
                                listLeft + 10, listTop + 10 + idx * bodyHeight,
                                16, 16);
                    }
                } else {
                    // Two pages
                    if (this.rankPage == 0) {
                        for (int idx = 0; idx < 4; idx++) {
                            int headIdx = SaveData.opponentNames[idx].length() % 3;
                            this.canvas.backGraphics.
                            setClip(listLeft + 26, listTop + 10 + idx * bodyHeight,
                                    GameData.screenWidth - 52, bodyHeight);
                            GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                    0xFFFFFF, 0xFF3030,
                                    "" + (idx + 1) + "." + SaveData.opponentNames[idx],
                                    listLeft + 26 + 2,
                                    listTop + 11 + idx * bodyHeight,
                                    Graphics.LEFT | Graphics.TOP);
                            GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                    0xFFFFFF, 0x800000,
                                    "" + SaveData.opponentStats[idx][6] + "胜"
                                    + SaveData.opponentStats[idx][7] + "负",
                                    GameData.screenWidth - 22,
                                    listTop + 29 + idx * bodyHeight,
                                    Graphics.RIGHT | Graphics.TOP);
                            GfxUtil.drawClipped(this.canvas.backGraphics, this.enemyHeadImage,
                                    headIdx * 16, 0,
                                    listLeft + 10, listTop + 10 + idx * bodyHeight,
                                    16, 16);
                        }
                    } else {
                        // The second page draws rows 5 and up in the first slots, numbering them
                        // from 5 and reading the SaveData entries 4 places further on.
                        for (int idx = 0; idx < this.rowCount - 4; idx++) {
                            int headIdx = SaveData.opponentNames[idx + 4].length() % 3;
                            this.canvas.backGraphics.
                            setClip(listLeft + 26, listTop + 10 + idx * bodyHeight,
                                    GameData.screenWidth - 52, bodyHeight);
                            GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                    0xFFFFFF, 0xFF3030,
                                    "" + (idx + 5) + "." + SaveData.opponentNames[idx + 4],
                                    listLeft + 26 + 2,
                                    listTop + 11 + idx * bodyHeight,
                                    Graphics.LEFT | Graphics.TOP);
                            GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                                    0xFFFFFF, 0x800000,
                                    "" + SaveData.opponentStats[idx + 4][6] + "胜"
                                    + SaveData.opponentStats[idx + 4][7] + "负",
                                    GameData.screenWidth - 22,
                                    listTop + 29 + idx * bodyHeight,
                                    Graphics.RIGHT | Graphics.TOP);
                            GfxUtil.drawClipped(this.canvas.backGraphics, this.enemyHeadImage,
                                    headIdx * 16, 0,
                                    listLeft + 10, listTop + 10 + idx * bodyHeight,
                                    16, 16);
                        }
                    }

                    // The page number is centred between the two labels, which are right-aligned
                    // at x 70 and left-aligned at x 106 on the bottom baseline.
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xFFFFFF, 0x000000,
                            "" + (this.rankPage + 1),
                            GameData.screenWidth / 2,
                            GameData.screenHeight - 1,
                            Graphics.HCENTER | Graphics.BASELINE);
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xBECBFD, 0x0639F9,
                            "第", 70,
                            GameData.screenHeight - 1,
                            Graphics.RIGHT | Graphics.BASELINE);
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xBECBFD, 0x0639F9,
                            "页", 106,
                            GameData.screenHeight - 1,
                            Graphics.LEFT | Graphics.BASELINE);

                    // Only the arrow pointing to the other page is shown: the left half of the
                    // arrow image at x 45 on page 2, or the right half at x 126 on page 1.
                    if (this.rankPage == 1) {
                        GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                                0, 0,
                                45, GameData.screenHeight - 14,
                                5, 10);
                    } else {
                        GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                                5, 0,
                                45 + 81, GameData.screenHeight - 14,
                                5, 10);
                    }
                }
                break;
            }

            case 12: { // Registration
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "注册信息",
                        GameData.screenWidth >> 1, 5,
                        Graphics.HCENTER | Graphics.TOP);
                this.canvas.backGraphics.setColor(0x222222);
                int lineCount2 = 0;
                int lineCount = (this.visibleLines > this.lines.size())
                        ? this.lines.size() : this.visibleLines;
                for (int idx = 0; idx < lineCount; idx++) {
                    this.canvas.backGraphics.
                    drawString((String) this.lines.elementAt(idx + this.scrollOffset),
                            5, 24 + idx * GameData.fontHeight,
                            Graphics.LEFT | Graphics.TOP);
                }
                if (this.scrollOffset > 0) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 0,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12,
                            10, 5);
                }
                if (this.visibleLines + this.scrollOffset < this.lines.size()) {
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 5,
                            (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6,
                            10, 5);
                }
                break;
            }

            case 11: { // Opponent list with portraits
                this.animPhase = (byte) (this.canvas.frameTicks % 64L);
                this.canvas.fillTiledBackground(this.canvas.backGraphics,
                        -(this.animPhase % 32),
                        -((64 - this.animPhase) / 2),
                        GameData.screenWidth + (this.animPhase % 32),
                        GameData.screenHeight + ((64 - this.animPhase) / 2));
                GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                        0xBECBFD, 0x0639F9,
                        "对手列表",
                        GameData.screenWidth >> 1, 2,
                        Graphics.HCENTER | Graphics.TOP);

                int listLeft = (GameData.screenWidth - this.listBackground.getWidth()) / 2;
                int listTop  = (GameData.screenHeight - this.listBackground.getHeight()) / 2;
                this.canvas.backGraphics.
                drawImage(this.listBackground, listLeft, listTop,
                        Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < this.rowCount; i++) {
                    int headIdx = SaveData.opponentNames[i].length() % 3;
                    // Rows alternate between two text colours, and each row is 18 pixels tall,
                    // half the height of a ranking row.
                    int textColor = 0xFF3030;
                    if (i % 2 == 1) {
                        textColor = 0x800000;
                    }
                    this.canvas.backGraphics.setClip(listLeft + 38, listTop + 10 + i * 18, GameData.screenWidth - 64, 18);
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xFFFFFF, textColor,
                            "" + (i + 1) + "." + SaveData.opponentNames[i],
                            listLeft + 38 + 1,
                            listTop + 10 + 1 + i * 18,
                            Graphics.LEFT | Graphics.TOP);
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.enemyHeadImage,
                            headIdx * 16, 0,
                            listLeft + 20, listTop + 10 + i * 18,
                            16, 16);
                }
                // The bobbing hand points at selectedIndex, using the same 18-pixel row pitch as
                // the names.
                this.canvas.backGraphics.
                drawImage(this.canvas.handImage,
                        listLeft + 7 - (int) (this.canvas.frameTicks / 3L) % 2 * 2,
                        listTop + 14 + this.selectedIndex * 18,
                        Graphics.TOP | Graphics.LEFT);
                // With several pages, the page number and both arrows are shown together, because
                // paging wraps in either direction.
                if (this.totalPages > 1) {
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xFFFFFF, 0x000000,
                            "" + this.currentPage,
                            GameData.screenWidth / 2,
                            GameData.screenHeight - 1,
                            Graphics.HCENTER | Graphics.BASELINE);
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xBECBFD, 0x0639F9,
                            "第", 70,
                            GameData.screenHeight - 1,
                            Graphics.RIGHT | Graphics.BASELINE);
                    GfxUtil.drawOutlinedText(this.canvas.backGraphics,
                            0xBECBFD, 0x0639F9,
                            "页", 106,
                            GameData.screenHeight - 1,
                            Graphics.LEFT | Graphics.BASELINE);
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            0, 0,
                            45, GameData.screenHeight - 14,
                            5, 10);
                    GfxUtil.drawClipped(this.canvas.backGraphics, this.arrowImage,
                            5, 0,
                            45 + 81, GameData.screenHeight - 14,
                            5, 10);
                }
                break;
            }
        }

        if (this.canvas.transitionPhase > 0) {
            return 1;
        }
        return this.handleInput();
    }

    /**
     * Builds the pkresult query parameter and always returns at least "&pkresult=". It reloads the
     * player first, so the values come from what was last saved. When heroStats 3 or 4 is nonzero,
     * it appends the user id and those two values, then id, entry 4 and entry 5 of each opponent
     * whose entry 4 or 5 is nonzero. For example, user 7 with 2 and 1, and opponent 55 with 1 and
     * 0, gives "&pkresult=7,2,1,55,1,0".
     */
    private String buildResultParams() {
        this.canvas.player.load();
        String params = "&pkresult=";
        if (SaveData.heroStats[3] != 0 || SaveData.heroStats[4] != 0) {
            params = params + SaveData.userId + ","
                    + SaveData.heroStats[3] + ","
                    + SaveData.heroStats[4];
            for (int idx = 0; idx < SaveData.opponentStats.length; idx++) {
                if (SaveData.opponentStats[idx][5] != 0
                        || SaveData.opponentStats[idx][4] != 0) {
                    params = params + "," + SaveData.opponentStats[idx][0]
                            + "," + SaveData.opponentStats[idx][4]
                            + "," + SaveData.opponentStats[idx][5];
                    System.out.println(params);
                }
            }
        }
        return params;
    }

    /**
     * Fetches one page of opponents for the signed-in account, sending the pending fight results
     * with it. A status other than "0" replaces the rows and the page count. A failed or short
     * answer only raises the tip, which keeps the preset error text.
     */
    private void loadPkPage(int page) {
        String encodedHero = UrlCodec.encode(SaveData.heroName);
        encodedHero = encodedHero.replace('%', ',');
        String encodedNick = UrlCodec.encode(SaveData.password);
        encodedNick = encodedNick.replace('%', ',');
        String fetchText = this.serverUrl
                + "pklist.asp?"
                + "userName=" + encodedHero
                + "&passWord=" + encodedNick
                + "&page=" + page
                + this.buildResultParams();

        String[] fetchResult = new String[0];
        this.canvas.tipText = "网络连接错误";
        try {
            fetchText = this.canvas.midlet.smsScreen.httpRequest(fetchText, "", "", GameData.useGateway);
            fetchText = new String(fetchText.getBytes(GameData.fallbackEncoding), GameData.encoding);
            fetchResult = SmsPaymentCanvas.splitString(fetchText, "|");
            if (fetchResult.length < 2) {
                fetchText = this.serverUrl
                        + "pklist.asp?"
                        + "userName=" + encodedHero
                        + "&passWord=" + encodedNick
                        + "&page=" + page
                        + this.buildResultParams();
                fetchText = this.canvas.midlet.smsScreen.httpRequest(fetchText, "", "", GameData.useGateway);
                fetchText = new String(fetchText.getBytes(GameData.fallbackEncoding), GameData.encoding);
                fetchResult = SmsPaymentCanvas.splitString(fetchText, "|");
            }
            this.canvas.cachedText = fetchText;
            for (int idx = 0; idx < fetchResult.length; idx++) {
                System.out.println(fetchResult[idx]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("PK申请连接错误");
        }

        if (fetchText.startsWith("fail") || fetchResult.length < 2) {
            this.canvas.showTip = true;
        } else if (!fetchResult[0].equals("0")) {
            this.clearPkResults();
            this.totalPages = Integer.parseInt(fetchResult[2]);
            // After the status, message and page count, each opponent takes five fields: name and
            // stats 0 to 3. For example, 23 fields give (23 - 3) / 5 = 4 rows.
            this.rowCount = (byte) ((fetchResult.length - 3) / 5);
            for (int idx = 0; idx < SaveData.opponentNames.length; idx++) {
                SaveData.opponentNames[idx] = "";
            }
            // All eight opponent slots are visited. Slots past rowCount keep their old stats
            // except entry 3, which is zeroed, while their names were already blanked above.
            for (int idx = 0; idx < 8; idx++) {
                if (idx < this.rowCount) {
                    SaveData.opponentNames[idx] = fetchResult[3 + 5 * idx];
                    SaveData.opponentStats[idx][0] = Integer.parseInt(fetchResult[4 + 5 * idx]);
                    SaveData.opponentStats[idx][1] = Integer.parseInt(fetchResult[5 + 5 * idx]);
                    SaveData.opponentStats[idx][2] = Integer.parseInt(fetchResult[6 + 5 * idx]);
                    SaveData.opponentStats[idx][3] = Integer.parseInt(fetchResult[7 + 5 * idx]);
                } else {
                    SaveData.opponentStats[idx][3] = 0;
                }
            }
            // The new list is saved, and the highlight goes back to the first row so it cannot
            // point past a shorter page.
            this.canvas.player.save();
            this.selectedIndex = 0;
        }
    }

    /**
     * Zeroes the fight results that buildResultParams sends and saves at once. Each caller does
     * this only after the server answers a request that carried those results with a success
     * status, so the same results are not reported twice.
     */
    private void clearPkResults() {
        SaveData.heroStats[3] = 0;
        SaveData.heroStats[4] = 0;
        for (int idx = 0; idx < SaveData.opponentStats.length; idx++) {
            SaveData.opponentStats[idx][4] = 0;
            SaveData.opponentStats[idx][5] = 0;
        }
        this.canvas.player.save();
    }

    /**
     * Per-frame entry point. It restarts track 0 when sound is on outside the splash states,
     * returns 8 while an opponent fight is pending, restores hp and returns to the opponent list
     * after a fight, applies any pending switch, then runs the current state. Each state branch
     * maps its interim codes 100 and 101 to a real next state. update returns 1 in the ordinary
     * case, 2 right after the sound prompt, 3 to start play, 5 for the last menu item and 8 for a
     * pending fight.
     */
    public final byte update() {
        if (this.canvas.player.soundOn
                && this.state != 0 && this.state != 2
                && this.state != 4 && this.state != 3
                && !this.canvas.music.isPlaying((byte) 0)) {
            this.canvas.music.playTrack((byte) 0);
        }

        // Before the fight, the saved player is reloaded, the current hp is put aside and hp is
        // set to the maximum for the player's level, so the arena fight starts at full health. The
        // slide-in is started and 8 is returned before any state logic runs.
        if (this.pendingRefresh) {
            this.canvas.player.load();
            this.savedHp = this.canvas.player.hp;
            this.canvas.player.hp = GfxUtil.maxHpForLevel(this.canvas.player.playerLevel);
            this.canvas.beginSlideIn(7);
            return 8;
        }

        // A finished arena fight puts back the hp stored in savedHp, saves, and queues a return to
        // the opponent list.
        if (SaveData.arenaBattle) {
            SaveData.arenaBattle = false;
            this.canvas.player.hp = this.savedHp;
            this.canvas.player.save();
            this.nextState = 11;
        }

        if (this.nextState != 1) {
            this.setState(this.nextState);
        }

        switch (this.state) {
            case 2: // Splash screens
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("", "");
                }
                // Whatever handleInput returned is stored as the next state. The checks that
                // follow turn the interim codes into real targets before the next frame's
                // setState.
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 3;
                    this.enter(true, -1);
                }
                return 1;

            case 3:
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("", "");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 4;
                    this.enter(true, -1);
                }
                return 1;

            case 4:
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("", "");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 7;
                    this.enter(true, -1);
                }
                return 1;

            case 7: // Sound prompt
                if (this.initPending) {
                    this.loadResources(this.state);
                    // Sound is forced off on entry, so it only plays if the player explicitly
                    // accepts the prompt.
                    this.canvas.player.soundOn = false;
                    this.canvas.setCaptions("是", "否");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, -1);
                    return 2;
                }
                return 1;

            case 5: // Main menu
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("", "");
                    // When arriving from anywhere other than about, help or settings, the cursor
                    // starts on item 1 if a save exists and on item 0 otherwise. A pending
                    // returnToTitle request moves it to item 6 and clears the request.
                    if (this.previousState != 6
                            && this.previousState != 9
                            && this.previousState != 8) {
                        this.menuIndex = this.canvas.player.hasSave ? 1 : 0;
                        if (this.canvas.returnToTitle) {
                            this.menuIndex = 6;
                            this.canvas.returnToTitle = false;
                        }
                    }
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 1;
                    // Items 0 and 1 both open the new-or-continue screen, which later reads
                    // menuIndex to tell them apart. Item 5 opens the platform browser and stays on
                    // the menu. Item 6 clears nextState and returns 5 to the caller.
                    switch (this.menuIndex) {
                        default:
                            break;
                        case 0:
                        case 1:
                            this.nextState = 13;
                            break;
                        case 2:
                            this.nextState = 6; // About
                            break;
                        case 3:
                            this.nextState = 8; // Help
                            break;
                        case 4:
                            this.nextState = 9; // Settings
                            break;
                        case 5:
                            try {
                                this.canvas.midlet.
                                platformRequest("http://wap.game-portal.example");
                            } catch (Exception ex) {
                                System.err.println("登陆更多游戏error");
                            }
                            break;
                        case 6:
                            this.nextState = 1;
                            return 5;
                    }
                }
                return 1;

            case 13: // New game / continue
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "返回");
                    this.cursorIndex = 0;
                }
                this.nextState = this.render();
                if (this.nextState == 101) {
                    this.nextState = 1;
                    // Starting a new game over an existing save only raises the confirmation
                    // dialog; the overwrite happens in handleInput once it is confirmed. Without a
                    // save, the player is reset, marked as saved and written at once, and 3 is
                    // returned.
                    if (this.menuIndex == 0) {
                        if (this.canvas.player.hasSave) {
                            // Ask before overwriting the existing save
                            this.canvas.showTip = true;
                            this.canvas.tipText = "已经有游戏记录了，如果开始新游戏，原来数据将被清除，您确认要重新开始吗？";
                            this.canvas.setCaptions("是", "否");
                            return 1;
                        }
                        // Fresh start
                        this.canvas.player.reset();
                        this.canvas.player.hasSave = true;
                        this.canvas.player.save();
                        this.canvas.setCaptions("", "");
                        return 3;
                    }
                    // Load save
                    if (this.canvas.player.hasSave) {
                        this.canvas.player.load();
                        this.canvas.setCaptions("", "");
                        return 3;
                    }
                    // Continuing without a save shows a tip and keeps the screen, with only the
                    // back caption left active.
                    this.canvas.showTip = true;
                    this.canvas.tipText = "尚无游戏记录，请开始新游戏。";
                    this.canvas.setCaptions("", "返回");
                    return 1;
                }
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Going back puts the menu cursor on the item that opened this screen, but the
                    // main menu's entry step recomputes it because the previous state is 13.
                    this.enter(true, this.menuIndex);
                    return 1;
                }
                return 1;

            case 6: // About
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Returning from about, help and settings with 2, 3 and 4 puts the main menu
                    // cursor back on the item that opened the page; the menu's entry step keeps it
                    // for these three states.
                    this.enter(true, 2);
                    return 1;
                }
                return 1;

            case 8: // Help
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, 3);
                    return 1;
                }
                return 1;

            case 9: // Settings
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "");
                    // The settings screen has no selectable items, so menuIndex is just zeroed on
                    // entry. The exit path sets it back to 4.
                    this.menuIndex = 0;
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, 4);
                    return 1;
                }
                return 1;

            case 10: // Hero Arena
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "返回");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    // All arena screens leave for the main menu with the cursor set to item 1. The
                    // menu's entry step then replaces it, because the previous state is not about,
                    // help or settings.
                    this.nextState = 5;
                    this.enter(true, 1);
                    return 1;
                }
                return 1;

            case 11: // Opponent list
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "返回");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, 1);
                    return 1;
                }
                return 1;

            case 14: // Rankings
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("", "返回");
                    this.rankPage = 0;
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, 1);
                    return 1;
                }
                return 1;

            case 12: // Registration
                if (this.initPending) {
                    this.loadResources(this.state);
                    this.canvas.setCaptions("确认", "返回");
                }
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    this.enter(true, 1);
                    return 1;
                }
                return 1;
        }
        return 1;
    }

    /**
     * Builds a new name form with empty 20-character name and password fields and makes it the
     * current display. Creating new fields each time means earlier input is discarded when the
     * form is reopened. The registration screen later reads these same fields for its text and its
     * request.
     */
    private void showNameForm() {
        this.form = new Form("英雄擂报名");
        this.infoItem = new StringItem("", "您可以注册新的名号，也可以输入以前注册过的名号和密码，获取以前的数据。（不能输入空格和,号）");
        this.nameField = new TextField("您的名号", "", 20, TextField.ANY);
        this.passwordField = new TextField("设置密码", "", 20, TextField.PASSWORD);
        this.form.append(this.infoItem);
        this.form.append(this.nameField);
        this.form.append(this.passwordField);
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.backCommand);
        // The form is shown before its listener is attached, and the OK and back commands are
        // handled in commandAction from then on.
        Display.getDisplay(this.canvas.midlet).setCurrent(this.form);
        this.form.setCommandListener(this);
    }
}
