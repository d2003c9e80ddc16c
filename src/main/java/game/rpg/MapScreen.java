/*
 * Runs one explorable map. Each getState call keeps the map music looping, drives a two-phase
 * black-blind transition when a door warp is pending, and renders parallax tile layers, monsters,
 * the player, the HUD and whichever popup is open. It then passes input to updateGame. updateGame
 * moves the player, tests monster contact and the door zones of MapData.itemTable, and runs a
 * pause menu with status, sound, item, save and quit entries. It returns 1 in most cases, 2 on
 * quit, 3 when a screen is queued, and 8 on monster contact or key 32768. A map change is loadMap
 * followed by placePlayer, because placePlayer reads the new map's door table.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public final class MapScreen implements Stage {
    GameCanvas game;
    /**
     * One Creature per spawn point of the current map, rebuilt by loadMap; a monster whose visible
     * is 0 is skipped by both drawing and contact tests.
     */
    Creature[] monsters;
    Image frameImage;
    Image expImage;
    Image playerImage;
    Image shadowImage;
    /**
     * One image per name in MapData.mapNames for the current map; each layer row picks its entry
     * by the row's first value.
     */
    Image[] tileImages;
    /**
     * Stays -1 until the constructor's loadMap sets a real map.
     */
    int mapIndex = -1;
    /**
     * Left edge of the visible window in map pixels, set only by clampCamera.
     */
    int cameraX = 0;
    /**
     * Collision body at the feet, 17 wide by 6 tall (cellSize[0], padding[1]); the 32-pixel sprite
     * is drawn with its bottom on this strip.
     */
    Quad player;
    /**
     * 0 faces left and picks the second sprite row, 1 faces right; only left or right actions and
     * door placement change it.
     */
    int facing;
    /**
     * Jump index into GameData.arcOffsets: 0 means on the ground, otherwise it counts up once per
     * update and wraps back to 0 at the table's end.
     */
    byte walkFrame = 0;
    /**
     * Set when a warp door is entered; getState clears it after loading warpMap at warpExit.
     */
    boolean loadPending = false;
    /**
     * Target map and door from the zone row's [6] and [7], held until the screen is fully covered.
     */
    int warpMap;
    int warpExit;
    boolean menuOpen;
    byte menuIndex;
    int menuHeight;
    int menuWidth;
    int menuX;
    /**
     * Pixels the menu panel moves per frame: 10 slides it in from the right, -10 slides it out, 0
     * means settled.
     */
    int menuSlide;
    String[] menuLabels = new String[]{"继续", "状态", "设置", "道具", "存档", "退出"};
    boolean statusOpen = false;
    boolean itemMenuOpen = false;
    int itemCursor = 0;
    /**
     * Inventory slot numbers whose count is nonzero, in slot order; itemCursor indexes into this
     * array, not into the slots.
     */
    int[] itemIndices;
    /**
     * Bit set of held directions: 2 up, 4 down, 8 left, 16 right; 0 when standing still.
     */
    byte action = 0;
    /**
     * Copy of action from before its last change, kept for 3 updates so a quick second press of
     * the same horizontal direction can set boost.
     */
    byte prevAction = 0;
    /**
     * 0 or 1; while 1, every step is doubled (4 to 8 px across, 2 to 4 px up or down) until the
     * player stops.
     */
    byte boost = 0;
    /**
     * 0 for no transition, 1 while the blinds close, 2 while they open; while it is nonzero,
     * getState reads no input.
     */
    byte transitionState;
    /**
     * Updates left before prevAction catches up with action.
     */
    int actionTimer;
    /**
     * Blind progress counter; it is static, so all instances share it.
     */
    static int transitionOffset = 0;
    boolean soundMenuOpen = false;
    Image[] enemyImages = new Image[4];
    /**
     * Player sprite cell, 17 px wide and 32 px tall.
     */
    static final int[] cellSize = new int[]{17, 32};
    /**
     * padding[0] offsets the shadow: (17 - 21) / 2 shifts it 2 px left. padding[1] is the body
     * height.
     */
    static final int[] padding = new int[]{21, 6};

    /**
     * Images load before the menu is sized and the map is loaded; a failed image load is ignored
     * and leaves that field null. game is assigned only after loadMap and placePlayer have run.
     */
    public MapScreen(GameCanvas game, int startMap, int startDoor) {
        this.player = new Quad(14, 32, cellSize[0], padding[1]);

        try {
            this.playerImage = Image.createImage("/res/playerWalk.png");
            this.shadowImage = Image.createImage("/res/playerShade.png");
            this.frameImage = Image.createImage("/res/charFrame.png");
            this.expImage = Image.createImage("/res/exp.png");
        } catch (Exception ignored) {
        }

        // Width is the two-character label width plus the side borders spriteSizes[2] and [3];
        // height is six label rows plus the top and bottom borders.
        this.menuWidth = GameData.font.stringWidth("状态") + GameData.spriteSizes[2] + GameData.spriteSizes[3];
        this.menuHeight = this.menuLabels.length * GameData.fontHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
        // Starts just past the right edge, so the first slide-in enters from off screen.
        this.menuX = GameData.screenWidth;
        this.loadMap(startMap);
        this.placePlayer(startDoor);
        this.game = game;
    }

    /**
     * mapIndex must be set first, because tile loading and the spawn table both read it. Old tiles
     * are released before the new ones load. Each spawn row passes its four values to Creature
     * after a leading 0.
     */
    private void loadMap(int mapId) {
        this.mapIndex = mapId;
        this.releaseTiles();
        this.loadTileImages();
        this.monsters = new Creature[MapData.spawnPoints[this.mapIndex].length];

        for (int spawnIdx = 0; spawnIdx < this.monsters.length; ++spawnIdx) {
            this.monsters[spawnIdx] = new Creature(this, 0, MapData.spawnPoints[this.mapIndex][spawnIdx][0], MapData.spawnPoints[this.mapIndex][spawnIdx][1], MapData.spawnPoints[this.mapIndex][spawnIdx][2], MapData.spawnPoints[this.mapIndex][spawnIdx][3]);
        }

    }

    /**
     * Records the old action, restarts the 3-update window and updates facing; stopping clears
     * boost. Up or down alone leaves facing unchanged. Example: releasing right gives prevAction
     * 16 and action 0, and pressing right again while actionTimer is still above 0 lets updateGame
     * set boost.
     */
    private void setAction(byte newAction) {
        this.prevAction = this.action;
        this.action = newAction;
        this.actionTimer = 3;
        if (this.action == 0) {
            this.boost = 0;
        } else if ((this.action & 8) == 8) {
            this.facing = 0;
        } else if ((this.action & 16) == 16) {
            this.facing = 1;
        }

    }

    /**
     * Drops every image reference so the memory can be reclaimed. reloadImages restores the player
     * and tile images; enemy images need loadEnemyImage again.
     */
    public final void reset() {
        this.releaseTiles();
        this.shadowImage = null;
        this.frameImage = null;
        this.expImage = null;
        this.playerImage = null;
        if (this.enemyImages != null) {
            for (int imgIdx = 0; imgIdx < this.enemyImages.length; ++imgIdx) {
                this.enemyImages[imgIdx] = null;
            }

            System.gc();
        }

    }

    /**
     * true shows the menu at once in its resting place. false starts a slide-in when the menu is
     * closed, or a slide-out when it is open and settled, and does nothing while it is still
     * sliding.
     */
    public final void setActive(boolean isPause) {
        if (isPause) {
            this.menuOpen = true;
            this.game.setCaptions("确认", "返回");
            this.menuX = GameData.screenWidth - 2 - this.menuWidth;
            this.menuSlide = 0;
            this.menuIndex = 0;
        } else if (this.menuOpen) {
            if (this.menuSlide == 0) {
                this.menuSlide = -10;
            }
        } else {
            this.menuOpen = true;
            this.game.setCaptions("确认", "返回");
            this.menuIndex = 0;
            this.menuSlide = 10;
        }

    }

    /**
     * Two passes over the first 16 slots, one to count and one to fill, so the array is exactly as
     * long as the number of nonzero slots. Counts {2, 0, 1, 0, ...} give {0, 2}. The cursor
     * returns to the first entry.
     */
    private void buildItemList() {
        this.itemCursor = 0;
        int count = 0;

        for (int scanIdx = 0; scanIdx < 16; ++scanIdx) {
            if (this.game.player.itemCounts[scanIdx] != 0) {
                ++count;
            }
        }

        this.itemIndices = new int[count];
        int writeIdx = 0;

        for (int scanIdx = 0; scanIdx < 16; ++scanIdx) {
            if (this.game.player.itemCounts[scanIdx] != 0) {
                this.itemIndices[writeIdx] = scanIdx;
                ++writeIdx;
            }
        }

    }

    /**
     * Reloads the four player images and the current map's tiles, using the mapIndex that is
     * already set.
     */
    public final void reloadImages() {
        try {
            this.playerImage = Image.createImage("/res/playerWalk.png");
            this.shadowImage = Image.createImage("/res/playerShade.png");
            this.frameImage = Image.createImage("/res/charFrame.png");
            this.expImage = Image.createImage("/res/exp.png");
        } catch (Exception ignored) {
        }

        this.loadTileImages();
    }

    public final byte getState() {
        // Restarts track 1, or track 6 on maps 3 and 4, whenever it has stopped, so it keeps
        // looping while sound is on.
        if (this.game.player.soundOn && this.mapIndex != 3 && this.mapIndex != 4) {
            if (!this.game.music.isPlaying((byte) 1)) {
                this.game.music.playTrack((byte) 1);
            }
        } else if (this.game.player.soundOn && (this.mapIndex == 3 || this.mapIndex == 4) && !this.game.music.isPlaying((byte) 6)) {
            this.game.music.playTrack((byte) 6);
        }

        // A pending warp first starts the closing blinds and stops all movement. Once
        // drawTransition reaches state 2 the screen is covered, so the new map loads on the next
        // call while the opening blinds run over it.
        if (this.loadPending && this.transitionState == 0) {
            this.transitionState = 1;
            this.action = this.prevAction = this.boost = 0;
        } else if (this.loadPending && this.transitionState == 2) {
            this.loadMap(this.warpMap);
            this.placePlayer(this.warpExit);
            this.loadPending = false;
            // Clearing walkFrame keeps a jump from carrying over into the new map.
            this.walkFrame = 0;
        }

        // The scene is drawn on every call, with the blinds painted over it during a transition.
        this.render();
        if (this.transitionState > 0) {
            this.drawTransition();
            return 1;
        } else {
            return this.updateGame();
        }
    }

    private byte updateGame() {
        // While a tip is shown, only its keys are read. With the last menu entry selected, the tip
        // is the save-before-quit prompt: the confirm keys save and return 2, and key 262144
        // returns 2 without saving.
        if (this.game.showTip) {
            if (this.menuOpen && this.menuIndex == this.menuLabels.length - 1) {
                if (this.game.consumeKeyMask(131072, true) || this.game.consumeKeyMask(4096, true) || this.game.consumeKeyMask(32, true)) {
                    this.game.player.save();
                    this.game.showTip = false;
                    this.game.setCaptions("", "");
                    return 2;
                }

                if (this.game.consumeKeyMask(262144, true)) {
                    this.game.showTip = false;
                    this.game.setCaptions("", "");
                    return 2;
                }
            } else if (this.game.consumeKeyMask(131072, true) || this.game.consumeKeyMask(4096, true) || this.game.consumeKeyMask(32, true)) {
                if (this.menuOpen && !this.itemMenuOpen) {
                    this.game.setCaptions("确认", "返回");
                } else {
                    this.game.setCaptions("", "");
                }

                this.game.showTip = false;
            }

            return 1;
        } else {
            int index;
            // Key 131072 opens a closed menu with a slide-in.
            if (!this.menuOpen && this.game.consumeKeyMask(131072, true)) {
                this.setActive(false);

            } else if (this.statusOpen) {
                // The status panel takes no other input; a confirm key closes it.
                if (this.game.consumeKeyMask(131072, true) || this.game.consumeKeyMask(4096, true) || this.game.consumeKeyMask(32, true)) {
                    this.statusOpen = false;
                    this.game.setCaptions("确认", "返回");
                    System.gc();
                }

            } else if (this.itemMenuOpen) {
                // Keys 1024 and 4 move the cursor back, keys 16384 and 256 move it forward, both
                // wrapping. With 3 items, back from 0 gives (0 - 1 + 3) % 3 = 2.
                if (!this.game.consumeKeyMask(1024, true) && !this.game.consumeKeyMask(4, true)) {
                    if (!this.game.consumeKeyMask(16384, true) && !this.game.consumeKeyMask(256, true)) {
                        if (!this.game.consumeKeyMask(131072, true) && !this.game.consumeKeyMask(4096, true) && !this.game.consumeKeyMask(32, true)) {
                            if (this.game.consumeKeyMask(262144, true)) {
                                this.itemMenuOpen = false;
                                this.game.setCaptions("确认", "返回");
                            }
                        } else if (this.itemIndices.length > 0 && this.itemIndices[this.itemCursor] >= 0 && this.itemIndices[this.itemCursor] <= 2) {
                            // At full HP a tip is shown and nothing is consumed.
                            if (this.game.player.hp == GfxUtil.maxHpForLevel(this.game.player.playerLevel)) {
                                this.game.showTip = true;
                                this.game.tipText = "体力已满,不需要再加了";
                                this.game.setCaptions("确定", "");
                            } else {
                                --this.game.player.itemCounts[this.itemIndices[this.itemCursor]];
                                // Heals by itemStats[slot][1], capped at the level maximum: 90 of
                                // 100 HP plus 30 gives 100.
                                this.game.player.hp += GameData.itemStats[this.itemIndices[this.itemCursor]][1];
                                if (this.game.player.hp > GfxUtil.maxHpForLevel(this.game.player.playerLevel)) {
                                    this.game.player.hp = GfxUtil.maxHpForLevel(this.game.player.playerLevel);
                                }

                                // The list is rebuilt so a slot that reached 0 disappears, and the
                                // cursor goes back to the top.
                                this.buildItemList();
                            }
                        }
                    } else if (this.itemIndices.length > 0) {
                        this.itemCursor = (this.itemCursor + 1) % this.itemIndices.length;
                    }
                } else if (this.itemIndices.length > 0) {
                    this.itemCursor = (this.itemCursor - 1 + this.itemIndices.length) % this.itemIndices.length;
                }

            } else {
                if (!this.menuOpen) {
                    // Counts down the double-tap window; when it reaches 0, the stored previous
                    // action can no longer trigger boost.
                    if (this.actionTimer > 0) {
                        --this.actionTimer;
                        if (this.actionTimer == 0) {
                            this.prevAction = this.action;
                        }
                    }

                    // touching a monster from above its feet starts a battle
                    for (index = 0; index < this.monsters.length; ++index) {
                        // A larger arcOffsets[walkFrame] raises the player's test line, so an arc
                        // can carry the player past a monster. Setting visible to 0 means the monster
                        // is neither drawn nor met again.
                        if (this.monsters[index].visible > 0 && GfxUtil.intersects(this.player, this.monsters[index].body) && this.player.y + this.player.height - 4 - GameData.arcOffsets[this.walkFrame] > this.monsters[index].body.y + this.monsters[index].body.height - Creature.frameSizes[0][1]) {
                            this.game.beginSlideIn(this.monsters[index].baseY);
                            this.monsters[index].visible = 0;
                            return 8;
                        }
                    }

                    byte nextAction = 0;
                    int dx = 0;
                    int dy = 0;
                    // A jump in progress advances before keys are read, so a jump started in this
                    // update first moves on the next one.
                    if (this.walkFrame > 0) {
                        ++this.walkFrame;
                        if (this.walkFrame == GameData.arcOffsets.length) {
                            this.walkFrame = 0;
                        }
                    }

                    // The up keys first test zones of kind 3 against the body lifted by 4 px, so
                    // such a door is entered by pressing up just below it. Zone rows hold [0] x,
                    // [1] height of the zone's top above the screen bottom, [2] width, [3] height,
                    // [4] kind, [5] outcome, [6] target map or storyStart, [7] target door and [8]
                    // required level.
                    if (this.game.consumeKeyMask(1024, false) || this.game.consumeKeyMask(4, false)) {
                        int zone;
                        for (zone = 0; zone < MapData.itemTable[this.mapIndex].length; ++zone) {
                            if (MapData.itemTable[this.mapIndex][zone][4] == 3 && GfxUtil.intersects(new Quad(this.player.x, this.player.y - 2 - 2, this.player.width, this.player.height), new Quad(MapData.itemTable[this.mapIndex][zone][0], GameData.screenHeight - MapData.itemTable[this.mapIndex][zone][1], MapData.itemTable[this.mapIndex][zone][2], MapData.itemTable[this.mapIndex][zone][3]))) {
                                // Nothing has moved yet, so a level block only shows the tip.
                                if (MapData.itemTable[this.mapIndex][zone][8] > this.game.player.playerLevel) {
                                    this.game.showTip = true;
                                    this.game.tipText = "需要" + MapData.itemTable[this.mapIndex][zone][8] + "级才能过去，对你现在等级来说太危险了";
                                    this.game.setCaptions("确认", "");
                                    return 1;
                                }

                                // Outcome 0 warps and leaves the transition to getState; outcomes
                                // 1 and 2 queue screen 4 or 5 with storyStart taken from [6], and
                                // return 3.
                                if (MapData.itemTable[this.mapIndex][zone][5] == 0) {
                                    this.warpMap = MapData.itemTable[this.mapIndex][zone][6];
                                    this.warpExit = MapData.itemTable[this.mapIndex][zone][7];
                                    this.loadPending = true;
                                    return 1;
                                }

                                if (MapData.itemTable[this.mapIndex][zone][5] == 1) {
                                    this.game.queuedScreen = 4;
                                    this.game.storyStart = MapData.itemTable[this.mapIndex][zone][6];
                                    return 3;
                                }

                                if (MapData.itemTable[this.mapIndex][zone][5] == 2) {
                                    this.game.queuedScreen = 5;
                                    this.game.storyStart = MapData.itemTable[this.mapIndex][zone][6];
                                    return 3;
                                }
                            }
                        }

                        nextAction = (byte) (nextAction | 2);
                        dy = -2 * (1 + this.boost);
                    } else if (this.game.consumeKeyMask(16384, false) || this.game.consumeKeyMask(256, false)) {
                        nextAction = (byte) (nextAction | 4);
                        dy = 2 * (1 + this.boost);
                    }

                    // Left keys win when left and right are both held. Boost is granted only when
                    // the player has just stopped and the last action was the same direction,
                    // within the 3-update window; right, release, right gives dx 8 instead of 4.
                    if (!this.game.consumeKeyMask(2048, false) && !this.game.consumeKeyMask(16, false)) {
                        if (this.game.consumeKeyMask(8192, false) || this.game.consumeKeyMask(64, false)) {
                            if (this.action == 0 && (this.prevAction & 16) == 16) {
                                this.boost = 1;
                            }

                            nextAction = (byte) (nextAction | 16);
                            dx = 4 * (1 + this.boost);
                        }
                    } else {
                        if (this.action == 0 && (this.prevAction & 8) == 8) {
                            this.boost = 1;
                        }

                        nextAction = (byte) (nextAction | 8);
                        dx = -4 * (1 + this.boost);
                    }

                    // A jump can start only while walkFrame is 0.
                    if ((this.game.consumeKeyMask(4096, true) || this.game.consumeKeyMask(32, true)) && this.walkFrame == 0) {
                        this.walkFrame = 1;
                    }

                    // setAction runs only on a change, so holding a direction does not restart the
                    // 3-update window.
                    if (nextAction != this.action) {
                        this.setAction(nextAction);
                    }

                    // x stays within 0 .. mapWidths - width.
                    this.player.x += dx;
                    if (this.player.x < 0) {
                        this.player.x = 0;
                    }

                    if (this.player.x > MapData.mapWidths[this.mapIndex] - this.player.width) {
                        this.player.x = MapData.mapWidths[this.mapIndex] - this.player.width;
                    }

                    // y stays between screenHeight - ranges[0] and screenHeight - ranges[1] -
                    // height: screenHeight 208 with ranges {80, 20} and height 6 gives 128 to 182.
                    this.player.y += dy;
                    int floorLimit = GameData.screenHeight - MapData.ranges[this.mapIndex][0];
                    int blockedTop = GameData.screenHeight - MapData.ranges[this.mapIndex][1] - this.player.height;
                    if (this.player.y < floorLimit) {
                        this.player.y = floorLimit;
                    }

                    if (this.player.y > blockedTop) {
                        this.player.y = blockedTop;
                    } else if (this.game.consumeKeyMask(32768, true)) {
                        this.game.beginSlideIn(6);
                        return 8;
                    }

                    // Every zone that overlaps the moved body is tested. A level block moves the
                    // player back by this step's dx and dy, so the body stays outside the zone.
                    // The first zone that blocks or fires ends the update.
                    for (index = 0; index < MapData.itemTable[this.mapIndex].length; ++index) {
                        if (GfxUtil.intersects(this.player, new Quad(MapData.itemTable[this.mapIndex][index][0], GameData.screenHeight - MapData.itemTable[this.mapIndex][index][1], MapData.itemTable[this.mapIndex][index][2], MapData.itemTable[this.mapIndex][index][3]))) {
                            if (MapData.itemTable[this.mapIndex][index][8] > this.game.player.playerLevel) {
                                this.player.x -= dx;
                                this.player.y -= dy;
                                this.game.showTip = true;
                                this.game.tipText = "需要" + MapData.itemTable[this.mapIndex][index][8] + "级才能过去，对你现在等级来说太危险了";
                                this.game.setCaptions("确认", "");
                                return 1;
                            }

                            if (MapData.itemTable[this.mapIndex][index][5] == 0) {
                                this.warpMap = MapData.itemTable[this.mapIndex][index][6];
                                this.warpExit = MapData.itemTable[this.mapIndex][index][7];
                                this.loadPending = true;
                                return 1;
                            }

                            if (MapData.itemTable[this.mapIndex][index][5] == 1) {
                                this.game.queuedScreen = 4;
                                this.game.storyStart = MapData.itemTable[this.mapIndex][index][6];
                                return 3;
                            }

                            if (MapData.itemTable[this.mapIndex][index][5] == 2) {
                                this.game.queuedScreen = 5;
                                this.game.storyStart = MapData.itemTable[this.mapIndex][index][6];
                                return 3;
                            }
                        }
                    }

                    // Monsters move after the player, and the camera follows last, so the next
                    // getState draws these final positions.
                    for (index = 0; index < this.monsters.length; ++index) {
                        this.monsters[index].move();
                    }

                    this.clampCamera();
                    return 1;
                }

                // Left and right flip sound; switching off releases the music. The keys below are
                // still read in the same update.
                if (this.soundMenuOpen) {
                    if (this.game.consumeKeyMask(262144, true)) {
                        this.soundMenuOpen = false;
                    } else if (this.game.consumeKeyMask(2048, true) || this.game.consumeKeyMask(16, true) || this.game.consumeKeyMask(8192, true) || this.game.consumeKeyMask(64, true)) {
                        this.game.player.soundOn = !this.game.player.soundOn;
                        if (this.game.player.soundOn) {
                            this.game.music.playTrack((byte) 1);
                        } else {
                            this.game.music.releaseAll();
                        }
                    }
                }

                // Down keys select the next entry and up keys the previous one, both wrapping over
                // six; leaving entry 2 closes the sound popup. Key 262144 closes the menu with a
                // slide-out.
                if (!this.game.consumeKeyMask(131072, true) && !this.game.consumeKeyMask(4096, true) && !this.game.consumeKeyMask(32, true)) {
                    if (!this.game.consumeKeyMask(16384, true) && !this.game.consumeKeyMask(256, true)) {
                        if (!this.game.consumeKeyMask(1024, true) && !this.game.consumeKeyMask(4, true)) {
                            if (this.game.consumeKeyMask(262144, true)) {
                                this.setActive(false);
                            }
                        } else {
                            this.menuIndex = (byte) ((this.menuLabels.length + this.menuIndex - 1) % this.menuLabels.length);
                            if (this.menuIndex != 2) {
                                this.soundMenuOpen = false;
                            }
                        }
                    } else {
                        ++this.menuIndex;
                        this.menuIndex = (byte) (this.menuIndex % this.menuLabels.length);
                        if (this.menuIndex != 2) {
                            this.soundMenuOpen = false;
                        }
                    }
                } else if (this.game.showTip) {
                    this.game.showTip = false;
                    if (this.itemMenuOpen) {
                        this.game.setCaptions("", "");
                    } else {
                        this.game.setCaptions("确认", "返回");
                    }
                } else {
                    // While the sound popup is open, confirm only closes it.
                    if (this.soundMenuOpen) {
                        this.soundMenuOpen = false;
                        return 1;
                    }

                    // Entries by index: 0 closes the menu, 1 opens the status panel, 2 the sound
                    // popup, 3 the item list, 4 saves and shows a tip, and 5 raises the quit
                    // prompt that the tip branch above handles.
                    switch (this.menuIndex) {
                        case 0:
                            this.setActive(false);
                            break;
                        case 1:
                            this.statusOpen = true;
                            this.game.setCaptions("确认", "");
                            break;
                        case 2:
                            this.soundMenuOpen = true;
                            break;
                        case 3:
                            this.itemMenuOpen = true;
                            this.buildItemList();
                            this.game.setCaptions("", "");
                            break;
                        case 4:
                            this.game.player.save();
                            this.game.tipText = "存档完毕";
                            this.game.showTip = true;
                            this.game.setCaptions("确认", "");
                            break;
                        case 5:
                            this.game.showTip = true;
                            this.game.tipText = "退出前是否存档?";
                            this.game.setCaptions("是", "否");
                    }
                }

                return 1;
            }

            return 1;
        }
    }

    /**
     * The HP bar is clipped in proportion to hp: a 60 px image at 50 of 100 HP shows 30 px. Attack
     * and defense come from the level and SaveData.heroStats.
     */
    private void drawHud() {
        this.game.backGraphics.drawImage(this.frameImage, 0, 0, 20);
        GfxUtil.drawClipped(this.game.backGraphics, this.game.hpImage, 0, 0, 46, 16, this.game.hpImage.getWidth() * this.game.player.hp / GfxUtil.maxHpForLevel(this.game.player.playerLevel), this.game.hpImage.getHeight());
        GfxUtil.drawClipped(this.game.backGraphics, this.expImage, 0, 0, 65, 40, this.expImage.getWidth(), this.expImage.getHeight());
        this.game.drawNumber(46, 10, this.game.player.hp, 3);
        this.game.drawDigit(70, 10, 10);
        this.game.drawNumber(78, 10, GfxUtil.maxHpForLevel(this.game.player.playerLevel), 3);
        this.game.drawNumber(46, 26, GfxUtil.getAttack(this.game.player.playerLevel, SaveData.heroStats[0]), 3);
        this.game.drawNumber(111, 26, GfxUtil.getDefense(this.game.player.playerLevel, SaveData.heroStats[1]), 3);
        GfxUtil.drawOutlinedText(this.game.backGraphics, 15747072, 0, "" + this.game.player.playerLevel, 139, 15 - GameData.fontHeight / 2, 20);
        this.game.backGraphics.setColor(16777215);
        // blank out the unearned part of the experience bar
        int filledWidth = this.game.player.experience * 61 / GfxUtil.levelThreshold(this.game.player.playerLevel);
        this.game.backGraphics.fillRect(67 + filledWidth, 42, 61 - filledWidth, 5);
    }

    private void clampCamera() {
        // Keeps the player near mid-screen, then clamps to 0 .. mapWidths - screenWidth: player.x 300
        // on a 176 px screen gives 217.
        this.cameraX = this.player.x - GameData.screenWidth / 2 + 5;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX + GameData.screenWidth > MapData.mapWidths[this.mapIndex]) {
            this.cameraX = MapData.mapWidths[this.mapIndex] - GameData.screenWidth;
        }

    }

    /**
     * Each row is [0] tile image index, [1] first x in layer coordinates, [2] height of the tile's
     * bottom above the screen bottom (anchor 36 is bottom-left) and [3] repeat spacing. Copies
     * repeat to the right until one starts past the right edge, and copies ending left of cam are
     * skipped. [3] must be positive for the loop to reach the edge.
     */
    private void drawLayer(int cam, int[][] layerData) {
        for (int layerIdx = 0; layerIdx < layerData.length; ++layerIdx) {
            int tileIdx = 0;

            while (layerData[layerIdx][1] + tileIdx * layerData[layerIdx][3] < cam + GameData.screenWidth) {
                if (layerData[layerIdx][1] + tileIdx * layerData[layerIdx][3] + this.tileImages[layerData[layerIdx][0]].getWidth() > cam) {
                    this.game.backGraphics.drawImage(this.tileImages[layerData[layerIdx][0]], layerData[layerIdx][1] + tileIdx * layerData[layerIdx][3] - cam, GameData.screenHeight - layerData[layerIdx][2], 36);
                }

                ++tileIdx;
            }
        }

    }

    /**
     * Picks a column of the sheet and a row by facing. A jump uses column 3 for the first half of
     * arcOffsets and column 4 for the second. Walking cycles columns 0, 1, 0, 2, one step per 4
     * ticks and twice as fast with boost, so frameTicks 4 gives column 1. The shadow stays on the
     * body's y while the sprite rises by arcOffsets[walkFrame].
     */
    private void drawPlayer() {
        int spriteX = 0;
        int spriteY = 0;
        if (this.facing == 0) {
            spriteY = cellSize[1];
        }

        if (this.walkFrame > 0) {
            spriteX = ((byte) (this.walkFrame > GameData.arcOffsets.length / 2 ? 4 : 3)) * cellSize[0];
        } else if (this.action != 0) {
            switch ((int) (this.game.frameTicks * (1 + this.boost) / 4L % 4L)) {
                case 0:
                case 2:
                default:
                    break;
                case 1:
                    spriteX += cellSize[0];
                    break;
                case 3:
                    spriteX += 2 * cellSize[0];
            }
        }

        this.game.backGraphics.drawImage(this.shadowImage, this.player.x - this.cameraX + (cellSize[0] - padding[0]) / 2, this.player.y + 1, 20);
        GfxUtil.drawClipped(this.game.backGraphics, this.playerImage, spriteX, spriteY, this.player.x - this.cameraX, this.player.y + this.player.height - cellSize[1] - GameData.arcOffsets[this.walkFrame], cellSize[0], cellSize[1]);
    }

    /**
     * Valid ids are 0 to 3; a failed load leaves the slot as it was.
     */
    public final void loadEnemyImage(int enemyId) {
        try {
            this.enemyImages[enemyId] = Image.createImage("/res/enm" + enemyId + ".png");
        } catch (Exception ignored) {
        }

    }

    private void releaseTiles() {
        if (this.tileImages != null) {
            for (int i = 0; i < this.tileImages.length; ++i) {
                this.tileImages[i] = null;
            }

            this.tileImages = null;
            System.gc();
        }

    }

    /**
     * A failed load stops the loop and leaves the later entries null; the error is only printed.
     */
    private void loadTileImages() {
        this.tileImages = new Image[MapData.mapNames[this.mapIndex].length];

        try {
            for (int mapIdx = 0; mapIdx < MapData.mapNames[this.mapIndex].length; ++mapIdx) {
                this.tileImages[mapIdx] = Image.createImage("/res/" + MapData.mapNames[this.mapIndex][mapIdx] + ".png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // state 1 closes black blinds over the screen, state 2 opens them again
    private void drawTransition() {
        int testWidth = 0;
        int maxWidth = GameData.screenWidth;
        this.game.backGraphics.setColor(0);
        if (this.transitionState != 1) {
            if (this.transitionState == 2) {
                // Opening: each column shrinks toward its right edge by 2 px per call, column 0
                // first and column 7 last; the state returns to 0 once the offset drops below -8.
                for (int colIdx = 0; colIdx < 8; ++colIdx) {
                    testWidth = (this.transitionOffset + colIdx) * 2;
                    if (testWidth < 0) {
                        testWidth = 0;
                    }

                    if (testWidth > maxWidth / 8) {
                        testWidth = maxWidth / 8;
                        if (testWidth * 8 < maxWidth) {
                            testWidth += 2;
                        }
                    }

                    this.game.backGraphics.fillRect((colIdx + 1) * maxWidth / 8 - testWidth, 0, testWidth, GameData.screenHeight);
                }

                if (this.transitionOffset + 8 < 0) {
                    this.transitionOffset = 0;
                    this.transitionState = 0;
                }

                --this.transitionOffset;
            }
        } else {
            // Closing: column c widens from its left edge by 2 px per call, starting c calls after
            // column 0, up to screenWidth / 8, plus 2 px when that division drops a remainder so
            // no gap shows.
            for (int colIdx = 0; colIdx < 8; ++colIdx) {
                testWidth = (this.transitionOffset - colIdx) * 2;
                if (testWidth < 0) {
                    testWidth = 0;
                }

                if (testWidth > maxWidth / 8) {
                    testWidth = maxWidth / 8;
                    if (testWidth * 8 < maxWidth) {
                        testWidth += 2;
                    }
                }

                this.game.backGraphics.fillRect(colIdx * maxWidth / 8, 0, testWidth, GameData.screenHeight);
            }

            // The screen counts as covered once the last column has had time to fill. With
            // screenWidth 176 this happens at offset 20, since (20 - 8) * 16 = 192 > 176. The
            // offset then restarts at 11 so every column starts full in state 2, and the loading
            // text shows for this one frame.
            if ((this.transitionOffset - 8) * 2 * 8 > maxWidth) {
                this.transitionOffset = maxWidth / 16;
                this.transitionState = 2;
                this.game.backGraphics.setColor(16777215);
                this.game.backGraphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
            }

            ++this.transitionOffset;
        }

    }

    /**
     * The far, middle and near layers scroll at 2/5, 2/3 and the full cameraX: cameraX 150 gives
     * 60, 100 and 150.
     */
    private void render() {
        this.game.backGraphics.setColor(5271792);
        this.game.backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        this.drawLayer(this.cameraX * 2 / 5, MapData.farLayers[this.mapIndex]);
        this.drawLayer(this.cameraX * 2 / 3, MapData.middleLayers[this.mapIndex]);
        this.drawLayer(this.cameraX, MapData.nearLayers[this.mapIndex]);

        // monsters behind the player are drawn first, the rest after
        int enemyIdx;
        for (enemyIdx = 0; enemyIdx < this.monsters.length; ++enemyIdx) {
            if (this.monsters[enemyIdx].visible > 0 && this.monsters[enemyIdx].body.y < this.player.y) {
                this.monsters[enemyIdx].draw();
            }
        }

        this.drawPlayer();

        for (enemyIdx = 0; enemyIdx < this.monsters.length; ++enemyIdx) {
            if (this.monsters[enemyIdx].visible > 0 && this.monsters[enemyIdx].body.y >= this.player.y) {
                this.monsters[enemyIdx].draw();
            }
        }

        this.drawHud();
        int drawWidth;
        int popupX;
        int rowY;
        // Only one popup is drawn, chosen in the order status, items, menu.
        if (this.statusOpen) {
            this.game.drawStatusPanel();
        } else if (this.itemMenuOpen) {
            // A 152 by 136 panel. Rows sit 24 px apart below the title at y 25, and the hand uses
            // the same formula so it lines up with row itemCursor; it bobs 2 px every 3 ticks.
            drawWidth = 152;
            popupX = (GameData.screenWidth - drawWidth) / 2;
            rowY = 9;
            int popupHeight = 136;
            this.game.drawDialogPanel(this.game.backGraphics, popupX, rowY, drawWidth, popupHeight);
            this.game.backGraphics.setColor(2236962);
            int[] columnX = new int[]{20, 40, 65, 135};
            int itemY = 25;
            this.game.backGraphics.drawString("道具", (GameData.screenWidth - GameData.font.stringWidth("道具")) / 2, itemY - GameData.fontHeight / 2, 20);
            this.game.backGraphics.drawImage(this.game.handImage, columnX[0] - (int) (this.game.frameTicks / 3L) % 2 * 2, itemY + (this.itemCursor + 1) * 24 - this.game.handImage.getHeight() / 2, 20);
            // The soft-key labels and the description are drawn only when there is an item,
            // because they read itemIndices[itemCursor].
            if (this.itemIndices.length > 0) {
                for (int rowIdx = 0; rowIdx < this.itemIndices.length; ++rowIdx) {
                    itemY += 24;
                    this.game.drawItemIcon(this.itemIndices[rowIdx], columnX[1], itemY - 8);
                    this.game.backGraphics.drawString(GameData.itemNames[this.itemIndices[rowIdx]][0], columnX[2], itemY - GameData.fontHeight / 2, 20);
                    this.game.backGraphics.drawString("X" + this.game.player.itemCounts[this.itemIndices[rowIdx]], columnX[3], itemY - GameData.fontHeight / 2, 20);
                }

                GfxUtil.drawOutlinedText(this.game.backGraphics, 16777215, 0, "返回", 22, 136, 36);
                GfxUtil.drawOutlinedText(this.game.backGraphics, 16777215, 0, "使用", 157, 136, 40);
                this.game.backGraphics.setColor(2236962);
                this.game.backGraphics.drawString(GameData.itemNames[this.itemIndices[this.itemCursor]][0] + ": " + GameData.itemNames[this.itemIndices[this.itemCursor]][1], 16, GameData.screenHeight - (46 + GameData.fontHeight) / 2, 20);
            }
        } else if (this.menuOpen) {
            // Sliding in, menuX drops by 10 each frame; on passing the resting x it is set one
            // short, and the next frame snaps it into place. Sliding out, it rises until past the
            // screen edge, which closes the menu and resets its selection.
            if (this.menuSlide == 0) {
                this.menuX = GameData.screenWidth - 2 - this.menuWidth;
            } else {
                this.menuX -= this.menuSlide;
                if (this.menuX < GameData.screenWidth - 2 - this.menuWidth) {
                    this.menuX = GameData.screenWidth - 2 - this.menuWidth - 1;
                    this.menuSlide = 0;
                } else if (this.menuX > GameData.screenWidth) {
                    this.menuSlide = 0;
                    this.menuIndex = 0;
                    this.menuOpen = false;
                    this.game.setCaptions("", "");
                }
            }

            this.game.drawPanel(this.game.backGraphics, this.menuX, 2, this.menuWidth, this.menuHeight, GameData.colors[0]);
            this.game.backGraphics.setColor(2236962);

            for (int labelIdx = 0; labelIdx < this.menuLabels.length; ++labelIdx) {
                GfxUtil.drawOutlinedText(this.game.backGraphics, 16777215, 0, this.menuLabels[labelIdx], this.menuX + this.menuWidth / 2, 2 + GameData.spriteSizes[0] + GameData.fontHeight * labelIdx, 17);
            }

            // The pointer appears only once the panel has settled.
            if (this.menuSlide == 0 && this.menuOpen) {
                this.game.backGraphics.drawImage(this.game.hand2Image, this.menuX - this.game.hand2Image.getWidth() - (int) (this.game.frameTicks / 3L) % 2 * 2, 2 + GameData.spriteSizes[0] + GameData.fontHeight * this.menuIndex, 20);
            }

            if (this.soundMenuOpen) {
                // The sound popup is sized for its text with the sound set off, and centred with
                // >> 1.
                popupX = GameData.font.stringWidth("声音设置: < 关 > ") + GameData.spriteSizes[2] + GameData.spriteSizes[3];
                rowY = GameData.fontHeight + GameData.spriteSizes[0] + GameData.spriteSizes[1];
                this.game.drawPanel(this.game.backGraphics, GameData.screenWidth - popupX >> 1, GameData.screenHeight - rowY >> 1, popupX, rowY, GameData.colors[0]);
                this.game.backGraphics.setColor(2236962);
                this.game.backGraphics.drawString("声音设置: < " + (this.game.player.soundOn ? "开" : "关") + " > ", GameData.screenWidth >> 1, GameData.screenHeight - GameData.fontHeight >> 1, 17);
            }
        }

    }

    // puts the player beside the given door of the current map
    private void placePlayer(int doorIdx) {
        // Kind 0 puts the body 4 px left of the door facing left, and kind 1 puts it 4 px right of
        // the door facing right. Kinds 2 and 3 put it near the door's middle and keep the current
        // facing.
        switch (MapData.itemTable[this.mapIndex][doorIdx][4]) {
            case 0:
                this.player.x = MapData.itemTable[this.mapIndex][doorIdx][0] - 4 - this.player.width;
                this.facing = 0;
                break;
            case 1:
                this.player.x = MapData.itemTable[this.mapIndex][doorIdx][0] + 4 + MapData.itemTable[this.mapIndex][doorIdx][2];
                this.facing = 1;
                break;
            case 2:
            case 3:
                this.player.x = MapData.itemTable[this.mapIndex][doorIdx][0] - 4 + MapData.itemTable[this.mapIndex][doorIdx][2] / 2;
                break;
            default:
                break;
        }

        // y is the middle of the walk band: 208 - (80 + 20) / 2 - 6 = 152 with the earlier example
        // values.
        this.player.y = GameData.screenHeight - (MapData.ranges[this.mapIndex][0] + MapData.ranges[this.mapIndex][1]) / 2 - this.player.height;
        this.action = 0;
        this.clampCamera();
    }
}
