/*
 * Runs one enemy in a battle: it maps the requested kind onto sprite kind 0 to 2, sets a tier and
 * hit points from the player's level or the selected arena opponent, and then animates, attacks
 * and draws itself on the BattleScreen's back buffer. advanceAnim moves the frame through
 * frameTable[kind][phase] every 3 ticks. think reads that frame to run the attack turn. It moves
 * beside the actor when phase 0 ends, deals damage when phase 1 returns to frame 0, goes home when
 * phase 3 ends on -1, and calls advanceTurn when phase 4 reaches 0. applyDamage starts a number
 * popup. When the popup expires with hp at 0, phase 6 plays and dead is set. State shared with the
 * battle includes cached sprite strips, the effect position and timer, the roll and the player's
 * hit points.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public final class EnemySprite {
    /**
     * Set by advanceAnim once the phase 6 row reaches frame -1; nothing in this class clears it.
     */
    boolean dead = false;
    BattleScreen battle;
    /**
     * Spawn position, copied from x and y in the constructor; think moves the sprite back here
     * after the phase 3 row ends.
     */
    int homeX;
    int homeY;
    /**
     * Last value given to setAction; render shakes the sprite while it is 7.
     */
    int action;
    int x;
    int y;
    /**
     * Row of frameTable[kind] being played; think and advanceAnim branch on it.
     */
    byte phase;
    /**
     * Index into the current row; advanceAnim moves it on every 3 ticks and stops at the last
     * entry, which then holds.
     */
    byte step;
    /**
     * Frame shown, copied from frameTable when a step starts. At -1, render shifts the strip one
     * full cell right of its clip, so nothing is drawn.
     */
    int frame;
    /**
     * Cell width and height per kind: kinds 0 and 1 use 39 by 43, kind 2 uses 44 by 46. Sprites
     * are drawn with the bottom centre at x, y.
     */
    static final byte[][] frameSizes = {{39, 43},
            {39, 43},
            {44, 46}};
    /**
     * Indexed [kind][phase][step]. Phases 0 and 3 end on -1, phase 4 plays back to frame 0, phase
     * 1 ends on 0 and phase 6 ends on -1; think waits for these end frames. Kind 2 numbers its
     * frames to match its three separate images.
     */
    static final byte[][][] frameTable = {{{0, 10, 11, 12, -1},
            {1, 2, 3, 4, 5, 6, 0},
            new byte[0],
            {0, 10, 11, 12, -1},
            {-1, 12, 11, 10, 0},
            {7},
            {7, 8, 9, -1}},
            {{0, 10, 11, 12, -1},
                    {1, 2, 3, 4, 5, 6, 0},
                    new byte[0],
                    {0, 10, 11, 12, -1},
                    {-1, 12, 11, 10, 0},
                    {7},
                    {7, 8, 9, -1}},
            {{0, 3, 2, 1, -1},
                    {4, 5, 6, 7, 8, 9, 0},
                    new byte[0],
                    {3, 2, 1, -1},
                    {-1, 1, 2, 3, 0},
                    {10},
                    {10, 11, 12, -1}}};
    /**
     * Counts 3, 2, 1, 0 per step; the frame is read only on the tick where it is 3, which is why
     * setPhase sets it to 3.
     */
    byte timer;
    /**
     * Row of GameData.levelStats used for attack and hit points, capped at 11.
     */
    int tier;
    int kind;
    /**
     * Clamped at 0 by applyDamage; at 0 the death phase starts after the damage popup ends.
     */
    int hp;
    /**
     * Signed amount last passed to applyDamage, shown as the popup text.
     */
    int popDamage;
    /**
     * 0 means no popup. Otherwise advanceAnim counts it from 1 up to 8, and render lifts the text
     * by popTimer / 2 pixels.
     */
    byte popTimer;
    /**
     * Separate strips used only by kind 2; the other kinds draw from the battle's extraSprites
     * entry.
     */
    Image deadImage;
    Image attackImage;
    Image hitImage;

    /**
     * Example: player level 10 gives base tier 3. Kind 2 becomes kind 1 at tier 4, kind 3 becomes
     * kind 0 at tier 5, and kind 6 becomes kind 2 at tier 6, which is raised to the floor of 9.
     * Kinds 4 and 5 match no branch, so they keep their value with tier 0.
     */
    public EnemySprite(final BattleScreen battle, int kind, final int x, final int y) {
        this.battle = battle;
        this.kind = kind;
        // Integer division puts levels 1 to 3 in tier 0, levels 4 to 6 in tier 1, and so on.
        int tier = (this.battle.canvas.player.playerLevel - 1) / 3;
        if (this.kind == 0 || this.kind == 1) {
            this.tier = tier;
            if (this.tier > 11) {
                this.tier = 11;
            }
        } else if (this.kind == 2) {
            this.kind = 1;
            this.tier = tier + 1;
            if (this.tier > 11) {
                this.tier = 11;
            }
        } else if (this.kind == 3) {
            this.kind = 0;
            this.tier = tier + 2;
            if (this.tier > 11) {
                this.tier = 11;
            }
        } else if (this.kind == 6) {
            this.kind = 2;
            this.tier = tier + 3;
            if (this.tier > 11) {
                this.tier = 11;
            }
            if (this.tier < 9) {
                this.tier = 9;
            }
        } else if (this.kind > 6) {
            // Kinds above 6 take hit points from the selected opponent's level and pick a
            // sprite kind from the length of that opponent's name.
            this.hp = GfxUtil.maxHpForLevel(SaveData.opponentStats[this.battle.canvas.titleScreen.selectedIndex][1]);
            this.kind = SaveData.opponentNames[this.battle.canvas.titleScreen.selectedIndex].length() % 3;
        }
        // Outside an arena battle, the tier table overrides any hit points set above.
        if (!SaveData.arenaBattle) {
            this.hp = GameData.levelStats[this.tier][2];
        }
        this.x = x;
        this.homeX = x;
        this.y = y;
        this.homeY = y;
        // A failed load is printed and leaves the image null; drawClipped then prints a message
        // instead of drawing.
        try {
            if (this.kind == 2) {
                this.attackImage = Image.createImage("/res/langAct1.png");
                this.hitImage = Image.createImage("/res/langAct2.png");
                this.deadImage = Image.createImage("/res/langDie.png");
            } else if (this.battle.extraSprites[this.kind] == null) {
                this.battle.extraSprites[this.kind] = Image.createImage("/res/enemy_battle" + (this.kind + 1) + ".png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarting at step 0 with timer 3 makes the next advanceAnim load the new row's first frame.
     * Until then frame keeps its old value, so think's end-of-row checks in the new phase do not
     * fire at once.
     */
    private void setPhase(final byte phase) {
        this.phase = phase;
        this.timer = 3;
        this.step = 0;
    }

    /**
     * Action 5 restarts the phase 0 row. Action 7 shows frame 7 and starts the battle effect near
     * the sprite's head: at x 100, y 150, effectX is 84 and menuPos is 116. Action 0 resets the
     * frame. The action is stored in every case.
     */
    public final void setAction(final byte action) {
        if (action == 5) {
            this.setPhase((byte) 0);
        } else if (action == 7) {
            this.frame = 7;
            this.battle.effectTimer = 1;
            this.battle.effectX = this.x - 18 + 2;
            this.battle.menuPos = this.y - 25 - 9;
        } else if (action == 0) {
            this.frame = 0;
        }
        this.action = action;
    }

    /**
     * Adds amount, so a negative value removes hit points, and hp never goes below 0. The popup
     * restarts at 1 even while one is showing.
     */
    public final void applyDamage(final int amount) {
        this.hp += amount;
        if (this.hp <= 0) {
            this.hp = 0;
        }
        this.popTimer = 1;
        this.popDamage = amount;
    }

    /**
     * Drops the kind 2 strips so the garbage collector can free them; the shared extraSprites
     * entry is not touched.
     */
    public final void releaseImages() {
        this.deadImage = (this.hitImage = (this.attackImage = null));
        System.gc();
    }

    /**
     * Kinds 0 and 1 follow the same steps as kind 2 and differ only in the strike window: frames 3
     * to 6 for kinds 0 and 1, frames 6 to 8 for kind 2. Other kinds do nothing here.
     */
    public final void think() {
        if (this.kind == 0 || this.kind == 1) {
            if (this.phase == 0 && this.frame == -1) {
                // Places the sprite beside the active actor. For kind 0 at actorX 60, actorY 120
                // this gives x 60 + 19 - 8 = 71 and y 113.
                this.x = this.battle.actorX + EnemySprite.frameSizes[this.kind][0] / 2 - 8;
                this.y = this.battle.actorY - 7;
                this.setPhase((byte) 1);
            } else if (this.phase == 1) {
                if (this.frame >= 3 && this.frame <= 6) {
                    // Runs only while battle.effectTimer is 0, so later ticks in the window do not
                    // restart the effect or the vibration.
                    if (this.frame == 3 && this.battle.effectTimer == 0) {
                        this.battle.effectTimer = 1;
                        this.battle.canvas.vibrate(300);
                        this.battle.effectX = this.battle.actorX - 18 - 4;
                        this.battle.menuPos = this.battle.actorY - 25 - 9;
                    }
                    this.battle.setMode((byte) 7);
                } else if (this.frame == 0) {
                    // Damage is at least 1. Example: table attack 40 with roll 2 gives 40 * 135 /
                    // 100 = 54. A level 5 player with heroStats[1] of 1 has defense 70, so 54 -
                    // 14 = 40 is taken.
                    this.battle.adjustPlayerHp(-Math.max(1, (SaveData.arenaBattle ? this.calcDamage(this.battle.roll - 1) : GameData.levelStats[this.tier][0] * levelMultiplier(this.battle.roll - 1) / 100) - GfxUtil.getDefense(this.battle.canvas.player.playerLevel, SaveData.heroStats[1]) / 5));
                    // Mode 0 is restored only if the player survives; phase 3 starts either way.
                    if (this.battle.canvas.player.hp > 0) {
                        this.battle.setMode((byte) 0);
                    }
                    this.setPhase((byte) 3);
                }
            } else if (this.phase == 3) {
                // The sprite jumps home only after phase 3 reaches -1, so the move happens while
                // nothing is drawn.
                if (this.frame == -1) {
                    this.x = this.homeX;
                    this.y = this.homeY;
                    this.setPhase((byte) 4);
                }
            } else if (this.phase == 4 && this.frame == 0) {
                // Phase 4 ends on frame 0 and holds it, so advanceTurn is called on every think
                // for as long as the phase stays 4.
                this.battle.advanceTurn();
            }
        } else if (this.kind == 2) {
            if (this.phase == 0 && this.frame == -1) {
                this.x = this.battle.actorX + EnemySprite.frameSizes[this.kind][0] / 2 - 8;
                this.y = this.battle.actorY - 7;
                this.setPhase((byte) 1);
            } else if (this.phase == 1) {
                if (this.frame >= 6 && this.frame <= 8) {
                    if (this.frame == 6 && this.battle.effectTimer == 0) {
                        this.battle.effectTimer = 1;
                        this.battle.canvas.vibrate(300);
                        this.battle.effectX = this.battle.actorX - 18 - 4;
                        this.battle.menuPos = this.battle.actorY - 25 - 9;
                    }
                    this.battle.setMode((byte) 7);
                } else if (this.frame == 0) {
                    // Same damage formula as for kinds 0 and 1.
                    this.battle.adjustPlayerHp(-Math.max(1, (SaveData.arenaBattle ? this.calcDamage(this.battle.roll - 1) : GameData.levelStats[this.tier][0] * levelMultiplier(this.battle.roll - 1) / 100) - GfxUtil.getDefense(this.battle.canvas.player.playerLevel, SaveData.heroStats[1]) / 5));
                    if (this.battle.canvas.player.hp > 0) {
                        this.battle.setMode((byte) 0);
                    }
                    this.setPhase((byte) 3);
                }
            } else if (this.phase == 3) {
                if (this.frame == -1) {
                    this.x = this.homeX;
                    this.y = this.homeY;
                    this.setPhase((byte) 4);
                }
            } else if (this.phase == 4 && this.frame == 0) {
                this.battle.advanceTurn();
            }
        }
    }

    /**
     * Each table entry shows for 3 calls: a five-entry row loads on calls 1, 4, 7, 10 and 13, and
     * the last entry stays. The popup ends after 7 calls, and only then does an hp of 0 switch to
     * phase 6.
     */
    public final void advanceAnim() {
        if (this.popTimer > 0) {
            ++this.popTimer;
            if (this.popTimer == 8) {
                this.popTimer = 0;
                if (this.hp <= 0) {
                    this.setPhase((byte) 6);
                }
            }
        }
        if (this.timer > 0) {
            if (this.timer == 3) {
                this.frame = EnemySprite.frameTable[this.kind][this.phase][this.step];
            }
            --this.timer;
            if (this.timer == 0 && this.step < EnemySprite.frameTable[this.kind][this.phase].length - 1) {
                ++this.step;
                this.timer = 3;
            }
        }
        // Both death rows have -1 as their fourth entry, so dead is set on the tenth call,
        // counting the one that set phase 6.
        if (this.phase == 6 && this.frame == -1) {
            this.dead = true;
        }
    }

    private int calcDamage(final int rollIndex) {
        // Uses the selected opponent's level and weapon, scaled like levelMultiplier. Example:
        // level 4 with weapon 1 attacks 30, and roll index 0 makes it 36.
        return (rollIndex < 0) ? GfxUtil.getAttack(SaveData.opponentStats[this.battle.canvas.titleScreen.selectedIndex][1], SaveData.opponentStats[this.battle.canvas.titleScreen.selectedIndex][2]) : (GfxUtil.getAttack(SaveData.opponentStats[this.battle.canvas.titleScreen.selectedIndex][1], SaveData.opponentStats[this.battle.canvas.titleScreen.selectedIndex][2]) * (rollIndex * 15 + 120) / 100);
    }

    /**
     * Percentage applied to table attack: 100 when there is no roll, and 120, 135, 150 for roll
     * indices 0, 1, 2.
     */
    private static int levelMultiplier(final int rollIndex) {
        return (rollIndex < 0) ? 100 : (rollIndex * 15 + 120);
    }

    /**
     * Kinds 0 and 1 cut frames from one strip. Kind 2 uses attackImage for frames 0 to 3, hitImage
     * for 4 to 9 and deadImage for 10 to 12, each offset so its first frame is cell 0. The damage
     * popup is drawn last, above the head.
     */
    public final void render() {
        if (this.kind == 0 || this.kind == 1) {
            final int x = this.x;
            // While action is 7, the sprite drops by 1 pixel on every other 4-tick span of
            // frameTicks.
            final int y = this.y + ((this.action == 7) ? (1 * (int) (Math.abs(this.battle.canvas.frameTicks / 4L) % 2L)) : 0);
            GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.battle.extraSprites[this.kind], EnemySprite.frameSizes[this.kind][0] * this.frame, 0, x - EnemySprite.frameSizes[this.kind][0] / 2, y - EnemySprite.frameSizes[this.kind][1], EnemySprite.frameSizes[this.kind][0], EnemySprite.frameSizes[this.kind][1]);
            // The overlay shows during frames 4 to 9 only when turnIndex is not 0 and a roll was
            // made.
            if (this.frame > 3 && this.frame <= 9 && this.battle.turnIndex != 0 && this.battle.roll > 0) {
                this.drawEffect(this.battle.roll - 1);
            }
        } else if (this.kind == 2) {
            int x = this.x;
            final int y = this.y;
            if (this.action == 7) {
                // Kind 2 jitters sideways instead, drawing the first cell of deadImage.
                x += 1 * (int) (Math.abs(this.battle.canvas.frameTicks / 4L) % 2L);
                GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.deadImage, 0, 0, x - EnemySprite.frameSizes[this.kind][0] / 2, y - EnemySprite.frameSizes[this.kind][1], EnemySprite.frameSizes[this.kind][0], EnemySprite.frameSizes[this.kind][1]);
            } else if (this.frame <= 3) {
                GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.attackImage, EnemySprite.frameSizes[this.kind][0] * this.frame, 0, x - EnemySprite.frameSizes[this.kind][0] / 2, y - EnemySprite.frameSizes[this.kind][1], EnemySprite.frameSizes[this.kind][0], EnemySprite.frameSizes[this.kind][1]);
            } else if (this.frame <= 9) {
                GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.hitImage, EnemySprite.frameSizes[this.kind][0] * (this.frame - 4), 0, x - EnemySprite.frameSizes[this.kind][0] / 2, y - EnemySprite.frameSizes[this.kind][1], EnemySprite.frameSizes[this.kind][0], EnemySprite.frameSizes[this.kind][1]);
                if (this.battle.roll > 0) {
                    this.drawEffect(this.battle.roll - 1);
                }
            } else if (this.frame <= 12) {
                GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.deadImage, EnemySprite.frameSizes[this.kind][0] * (this.frame - 10), 0, x - EnemySprite.frameSizes[this.kind][0] / 2, y - EnemySprite.frameSizes[this.kind][1], EnemySprite.frameSizes[this.kind][0], EnemySprite.frameSizes[this.kind][1]);
            }
        }
        // Zero uses palette 0, a gain uses palette 2 with a plus sign, and a loss uses palette 1
        // with a minus sign; anchor 20 is TOP|LEFT.
        if (this.popTimer > 0) {
            String text = null;
            int palette = 0;
            if (this.popDamage == 0) {
                text = "0";
            } else if (this.popDamage > 0) {
                text = "+" + this.popDamage;
                palette = 2;
            } else {
                text = "-" + Math.abs(this.popDamage);
                palette = 1;
            }
            GfxUtil.drawOutlinedText(this.battle.canvas.backGraphics, GameData.palettes[palette][0], GameData.palettes[palette][1], text, this.x + 1, this.y - EnemySprite.frameSizes[this.kind][1] - 5 - this.popTimer / 2, 20);
        }
    }

    /**
     * Draws arrowImage with anchor 33 (HCENTER|BOTTOM) just above the sprite's top edge, lifting
     * it 2 pixels on every other 4-tick span.
     */
    public final void drawShadow() {
        this.battle.canvas.backGraphics.drawImage(this.battle.arrowImage, this.x + 3, this.y - EnemySprite.frameSizes[this.kind][1] - 2 * (int) (Math.abs(this.battle.canvas.frameTicks / 4L) % 2L), 33);
    }

    /**
     * Draws one half-height band of skillBgImage, chosen by frame % 3 and centred at the top of
     * the screen, then skill icon i centred inside that band; callers pass roll - 1.
     */
    private void drawEffect(final int i) {
        GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.battle.skillBgImage, 0, this.frame % 3 * (this.battle.skillBgImage.getHeight() / 2), (GameData.screenWidth - this.battle.skillBgImage.getWidth()) / 2, 0, this.battle.skillBgImage.getWidth(), this.battle.skillBgImage.getHeight() / 2);
        GfxUtil.drawClipped(this.battle.canvas.backGraphics, this.battle.skillIcons[i], 0, 0, (GameData.screenWidth - this.battle.skillIcons[i].getWidth()) / 2, (this.battle.skillBgImage.getHeight() / 2 - this.battle.skillIcons[i].getHeight()) / 2, this.battle.skillIcons[i].getWidth(), this.battle.skillIcons[i].getHeight());
    }
}
