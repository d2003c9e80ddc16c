/*
 * Runs one turn-based battle between the player and one to three enemy units, drawing it and
 * reading keys through the shared canvas. The constructor loads images, builds the units and opens
 * the main menu. After that, tick() is called once per frame: it renders, then, unless a canvas
 * transition is running, calls update() and returns its code, which is 1 while the battle goes on
 * and 2, 3 or 7 on the paths that leave it. update() handles menu input by mode, steps the player
 * animation through actionTable rows started by setState, and passes turns with advanceTurn.
 * setMode resets the cursor and prepares data for each mode, and releaseAll drops the images.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    Image[] extraSprites = new Image[3];

    Image arrowImage;

    Image[] skillIcons = new Image[3];

    Image backgroundImage;

    Image optionFrame;

    Image optionFrameGray;

    Image physFrame;

    Image flashImage;

    boolean textSkipped;

    boolean storyEnded;

    int[] usableItems;

    /**
     * Player start and rest position, x 41 and y 180, used as the bottom-centre point the player
     * sprite is drawn from.
     */
    static final int[] startPos = { 41, 180 };

    /**
     * Cell width and height for player sheets 0, 1, 2 and 4; renderUnit reads frame f at x (f
     * minus the sheet's first frame) times 55.
     */
    static final byte[] frameSize = { 55, 52 };

    /**
     * Each row is the frame list for one actionState, and update shows each entry for 3 ticks and
     * holds the last one until setState picks another row. renderUnit maps frames 0-3 to sheet 0,
     * 4-18 to sheet 1, 19 to sheet 2, 20-24 to sheet 3 and 25-29 to sheet 4. The value -1 ends
     * rows 3 and 6 and opens row 4; update and updateMove watch for it to change rows.
     */
    static final byte[][] actionTable = { { 4, 5, 6 }, { 6, 7, 8, 9, 10, 14 }, { 6, 7, 8,
            9, 10, 11, 12, 13, 15 }, { 15, 16, 17, 18, -1 }, { -1, 1, 2, 3, 0 }, { 19, 20 },
            { 22, 22, 23, 23, 24, 24, -1 }, { 0, 25, 26, 27, 28 } };

    /**
     * Counts 1 to 9 while the flash effect plays; render advances it each frame and resets it to 0
     * at 10, and 0 means no effect.
     */
    byte effectTimer;

    /**
     * x position where render draws the flash effect.
     */
    int effectX;

    /**
     * Used by render as the y position of the flash effect.
     */
    int menuPos;

    /**
     * Read as a count of text lines: the story scroll ends once textY has risen textLength font
     * heights above its start.
     */
    static int textLength;

    /**
     * Top y of the scrolling story text; it starts on the centred line of the 80-pixel panel and
     * moves up 2 pixels every second frame.
     */
    int textY;

    static final String[] mainMenuItems =
    { "\u653b\u51fb", "\u62db\u5f0f", "\u9053\u5177", "\u64a4\u9000" };

    /**
     * Cell width and height of sheet 3, used for frames 20 to 24 and for the mode 7 loop.
     */
    static final byte[] hitFrameSize = { 37, 33 };

    GameCanvas canvas;

    /**
     * Counts story-scroll frames so textY moves only on even counts.
     */
    int frameCounter;

    /**
     * Row of actionTable that the player animation plays; assigned only in setState.
     */
    byte actionState;

    /**
     * Position inside the current actionTable row.
     */
    byte frameIndex;

    /**
     * Index into units of the enemy the current player attack hits; it is copied from cursor
     * before setMode resets cursor.
     */
    int targetIndex;

    /**
     * Player frame being shown; renderUnit picks the sheet from its range, and -1 marks row ends
     * that update and updateMove react to.
     */
    byte currentFrame;

    /**
     * 0 while the player acts; a value k from 1 up means units[k - 1] acts.
     */
    byte turnIndex;

    /**
     * Ticks left on the current frame: 3 means update loads the frame on its next pass, and 0
     * means the row's last frame is being held.
     */
    byte stateTimer;

    /**
     * Damage before defence for the pending player attack, set when a plain attack or a skill is
     * confirmed.
     */
    int attackPower = 0;

    /**
     * Enemies by screen slot; in the three-unit layouts index 1 sits at spriteAnchor and indexes 0
     * and 2 at the two enemyAnchor points.
     */
    EnemySprite[] units;

    /**
     * Added to the player's gold when the victory panel is closed.
     */
    int goldGain;

    /**
     * Position of a lone enemy, or of the middle one of three.
     */
    static final int spriteAnchor[] =
    { 112, 116 };

    /**
     * Lines shown on the victory or arena defeat panel, appended by setMode(9) and setMode(8).
     */
    Vector<String> messages;

    /**
     * Reveal counter for messages: render adds 1 per frame up to size * 6 and draws messageShown /
     * 6 lines, so one new line appears every 6 frames. Example: two lines are fully shown after 12
     * frames.
     */
    int messageShown;

    /**
     * Two x,y pairs for the side enemies, (108, 95) and (149, 120).
     */
    static final int enemyAnchor[] =
    { 108, 95, 149, 120 };

    /**
     * Item id granted on victory; -1, the constructor's value, grants none.
     */
    int itemIndex;
    /**
     * Screen mode: 1 main menu, 2 items, 3 target choice, 4 fleeing, 5 player attack, 6 skills, 7
     * looping sheet 3 frames, 8 defeat, 9 victory, 10 story scroll; 0 blocks menu input while the
     * death row plays.
     */
    int mode;
    /**
     * Player sprite position; updateMove moves it during the approach and renderUnit drifts it in
     * mode 4.
     */
    int actorX;
    int actorY;
    /**
     * Selected row in the main menu, item list or target list; setMode resets it to 0 on every
     * call.
     */
    int cursor = 0;
    /**
     * Chosen skill index; -1 marks a plain attack, which also keeps renderUnit from drawing the
     * skill overlay.
     */
    int subCursor = 0;

    /**
     * Experience gathered from player hits this battle, paid out by setMode(9).
     */
    int expGain;

    int lastHpDelta;

    /**
     * 0 hides the HP popup; adjustPlayerHp sets it to 1 and update counts it up to 9 and then
     * clears it, so the number rises for 8 frames.
     */
    byte hpTextTimer;

    /**
     * Story text scrolled in mode 10, wrapped to 120 pixels by drawWrappedText.
     */
    String introText;

    static final String[] skillNames =
    { "\u523a\u5b57\u8bc0", "\u5bd2\u51b0\u5251", "\u70c8\u708e\u65a9" };

    /**
     * Banner drawn behind the skill icon during skill attacks; renderUnit reads it in half-height
     * bands.
     */
    Image skillBgImage;

    /**
     * Action picked by rollAction, 0 to 3, redrawn by advanceTurn only in arena battles.
     */
    public int roll;

    /**
     * Starts actionTable row state from its first entry; stateTimer 3 makes update load that entry
     * on its next pass. Row 7 draws from sheet 4, so that sheet is loaded here before any of its
     * frames is shown.
     */
    private void setState (byte state)
    {
        if (state == 7)
        {
            loadSprite (4);
        }
        actionState = state;
        stateTimer = 3;
        frameIndex = 0;
    }

    /**
     * The player's hp is clamped to 0..maxHpForLevel. lastHpDelta keeps the
     * requested change, not the one applied. Example: cap 100, HP 95, delta +20 ends at 100 but
     * shows "+20".
     */
    public final void adjustPlayerHp (int delta)
    {
        canvas.player.hp += delta;
        if (canvas.player.hp <= 0)
        {
            canvas.player.hp = 0;
        }
        else if (canvas.player.hp > GfxUtil.maxHpForLevel (canvas.player.playerLevel))
        {
            canvas.player.hp = GfxUtil.maxHpForLevel (canvas.player.playerLevel);
        }
        // Starting the popup also arms the check in update that, after 8 frames, either leaves the
        // item menu or starts the death row.
        hpTextTimer = 1;
        lastHpDelta = delta;
    }

    /**
     * Walks forward from turnIndex, wrapping past the last unit to 0, and skips units whose hp is
     * 0 or less; 0, the player, always stops the walk. Example: two units, turnIndex 1 and
     * units[1] at 0 hp: next goes to 2 (skipped), then 3, wraps to 0, and the player gets the main
     * menu. Nothing changes if the walk ends where it began or the player has no hp left.
     */
    public final void advanceTurn ()
    {
        byte next = turnIndex;
        do
        {
            next++;
            if (SaveData.arenaBattle)
            {
                // When SaveData.arenaBattle is set, a new roll is drawn for every slot the search
                // passes over.
                roll = rollAction ();
            }
            // turnIndex runs from 0 to units.length, so one past the last unit wraps back to the
            // player.
            if (next > units.length)
            {
                next = 0;
            }
        }
        while (next > 0 && units[next - 1].hp <= 0);

        if (turnIndex == next)
            return;
        if (canvas.player.hp <= 0)
            return;

        turnIndex = next;
        if (next == 0)
        {
            setMode ((byte) 1);
        }
        else
        {
            // Hands the turn to that enemy by starting its action 5; its think() then runs from
            // update.
            units[next - 1].setAction ((byte) 5);
        }
    }

    /**
     * Drops the screen's image references and each unit's images, nulls the units and asks the VM
     * to collect. render and update use units and these images without null checks, so the screen
     * must not tick after this call.
     */
    public final void releaseAll ()
    {
        int i;
        arrowImage = null;
        optionFrame = null;
        optionFrameGray = null;
        physFrame = null;
        backgroundImage = null;
        if (spriteImages != null)
        {
            for (i = 0; i < spriteImages.length; i++)
            {
                spriteImages[i] = null;
            }

        }
        if (extraSprites != null)
        {
            for (i = 0; i < extraSprites.length; i++)
            {
                extraSprites[i] = null;
            }

        }
        if (units != null)
        {
            for (i = 0; i < units.length; i++)
            {
                units[i].releaseImages ();
                units[i] = null;
            }

        }
        if (skillIcons != null)
        {
            for (i = 0; i < skillIcons.length; i++)
            {
                skillIcons[i] = null;
            }

        }
        System.gc ();
    }

    /**
     * One frame of logic, run after render. The order is: tip dialog, HP popup timer, player
     * animation step, input for the current mode, then enemy animation and the acting side's
     * logic. It returns 1 to keep the battle running; 2, 3 and 7 come from the defeat, flee,
     * victory and story paths.
     */
    private byte update ()
    {
        int i = 0;

        // tip dialog: confirm keys close it
        if (canvas.showTip)
        {
            if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                canvas.setCaptions ("", "");
                canvas.showTip = false;
            }
            // While a tip is open nothing else advances this frame.
            return 1;
        }

        // Victory row 7 opens on frame 0, so track 4 starts as the victory animation begins.
        if (actionState == 7 && currentFrame == 0)
        {
            canvas.music.playTrack ((byte) 4);
        }

        // HP text display timer
        if (hpTextTimer > 0)
        {
            hpTextTimer++;
            // After 8 popup frames, a living player is taken from the item menu back to the main
            // menu; a dead one starts death row 6 with menu input blocked by mode 0.
            if (hpTextTimer == 9)
            {
                hpTextTimer = 0;
                if (canvas.player.hp > 0)
                {
                    if (mode == 2)
                    {
                        setMode ((byte) 1);
                    }
                }
                else
                {
                    setState ((byte) 6);
                    setMode ((byte) 0);
                    canvas.music.playTrack ((byte) 5);
                }
            }
        }

        // advance animation frame
        if (stateTimer > 0)
        {
            // A new entry is read only when the timer has just been reset, so each entry lasts 3
            // ticks. Example: row 3 shows 15, 16, 17 and 18 for 3 ticks each and then holds -1.
            if (stateTimer == 3)
            {
                currentFrame = actionTable[actionState][frameIndex];
            }
            stateTimer--;
            if (stateTimer == 0 && frameIndex < actionTable[actionState].length - 1)
            {
                frameIndex++;
                stateTimer = 3;
            }
        }

        // Death row 6 ends at -1; replacing it with 24 keeps the last death frame on screen and
        // makes this branch fire once, opening the defeat screen.
        if (actionState == 6 && currentFrame == -1)
        {
            currentFrame = 24;
            setMode ((byte) 8);
        }

        switch (mode)
        {
        case 1: // main menu
            if (canvas.consumeKeyMask (1024, true) || canvas.consumeKeyMask (4, true))
            {
                // Adding the length before the remainder keeps the index non-negative: from 0 it
                // wraps to 3.
                cursor = (cursor - 1 + mainMenuItems.length) % mainMenuItems.length;
            }
            else if (canvas.consumeKeyMask (16384, true)
                    || canvas.consumeKeyMask (256, true))
            {
                cursor = (cursor + 1) % mainMenuItems.length;
            }
            else if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                if (cursor == 0)
                {
                    // A plain attack uses the unscaled attack and no skill overlay.
                    subCursor = -1;
                    attackPower = GfxUtil.getAttack (canvas.player.playerLevel,
                            SaveData.heroStats[0]);
                    setMode ((byte) 3);
                }
                else if (cursor == 1)
                {
                    subCursor = 0;
                    setMode ((byte) 6);
                }
                else if (cursor == 2)
                {
                    setMode ((byte) 2);
                }
                else if (cursor == 3)
                {
                    // Fleeing is refused with a tip dialog for screenParam 3 and for arena
                    // battles, screenParam above 6.
                    if (canvas.screenParam == 3 || canvas.screenParam > 6)
                    {
                        canvas.showTip = true;
                        canvas.tipText = "\u4e0d\u80fd\u9003\u8d70";
                        canvas.setCaptions ("\u786e\u5b9a", "");
                        return 1;
                    }
                    else
                    {
                        // Mode 4 makes renderUnit drift the player away; screenParam 6 queues
                        // story screen 4 and returns 3, and other battles return 7.
                        setMode ((byte) 4);
                        if (canvas.screenParam == 6)
                        {
                            canvas.queuedScreen = 4;
                            canvas.storyStart = 3;
                        }
                        else
                        {
                            return 7;
                        }
                        return 3;
                    }
                }
            }
            break;

        case 6: // skill menu
            if (canvas.consumeKeyMask (1024, true) || canvas.consumeKeyMask (4, true))
            {
                subCursor = (subCursor - 1 + skillNames.length) % skillNames.length;
            }
            else if (canvas.consumeKeyMask (16384, true)
                    || canvas.consumeKeyMask (256, true))
            {
                subCursor = (subCursor + 1) % skillNames.length;
            }
            else if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // Skill s scales attack by 120 + 15*s percent. Example: base 40 gives 48, 54 or
                // 60. If heroStats[2] is not above the index, confirm changes attackPower but the
                // battle does not leave the menu.
                attackPower = GfxUtil.getAttack (canvas.player.playerLevel,
                        SaveData.heroStats[0]) * (120 + subCursor * 15) / 100;
                if (SaveData.heroStats[2] > subCursor)
                {
                    setMode ((byte) 3);
                }
            }
            else if (canvas.consumeKeyMask (262144, true))
            {
                setMode ((byte) 1);
            }
            break;

        case 2: // item menu
            if (canvas.consumeKeyMask (1024, true) || canvas.consumeKeyMask (4, true))
            {
                // Math.max keeps the modulo from dividing by zero when no items are held.
                cursor = (cursor - 1 + usableItems.length) % Math.max (usableItems.length, 1);
            }
            else if (canvas.consumeKeyMask (16384, true)
                    || canvas.consumeKeyMask (256, true))
            {
                cursor = (cursor + 1) % Math.max (usableItems.length, 1);
            }
            else if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // Only item ids 0 to 2 are consumed, and each restores itemStats[id][1] HP. The
                // list is rebuilt only the next time setMode(2) runs, so an item used up while its
                // HP number shows stays listed with none held; an empty list keeps cursor 0.
                if (cursor < usableItems.length && usableItems[cursor] >= 0 && usableItems[cursor] <= 2
                        && canvas.player.itemCounts[usableItems[cursor]] > 0)
                {
                    canvas.player.itemCounts[usableItems[cursor]]--;
                    adjustPlayerHp (GameData.itemStats[usableItems[cursor]][1]);
                }
            }
            else if (canvas.consumeKeyMask (262144, true))
            {
                setMode ((byte) 1);
            }
            break;

        case 3: // target selection
            if (canvas.consumeKeyMask (1024, true) || canvas.consumeKeyMask (4, true)
                    || canvas.consumeKeyMask (2048, true)
                    || canvas.consumeKeyMask (16, true))
            {
                // Skips units marked dead; at least one live unit is needed for this loop to end.
                do
                {
                    cursor = (cursor - 1 + units.length) % units.length;
                }
                while (units[cursor].dead);
            }
            else if (canvas.consumeKeyMask (16384, true)
                    || canvas.consumeKeyMask (256, true)
                    || canvas.consumeKeyMask (8192, true)
                    || canvas.consumeKeyMask (64, true))
            {
                do
                {
                    cursor = (cursor + 1) % units.length;
                }
                while (units[cursor].dead);
            }
            else if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // targetIndex is copied before setMode, because setMode resets cursor to 0;
                // setState(0) starts the approach row that updateMove follows.
                setState ((byte) 0);
                targetIndex = cursor;
                setMode ((byte) 5);
            }
            else if (canvas.consumeKeyMask (262144, true))
            {
                setMode ((byte) 1);
            }
            break;

        case 8: // player died
            if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // An arena defeat adds one to the opponent's entry 4 and to heroStats[4], while a
                // story defeat drops the map screen; both return 2.
                if (SaveData.arenaBattle)
                {
                    SaveData.opponentStats[canvas.titleScreen.selectedIndex][4]++;
                    SaveData.heroStats[4]++;
                }
                else
                {
                    canvas.mapScreen = null;
                }
                return 2;
            }
            break;

        case 9: // victory reward
            if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // The first confirm reveals every line at once; rewards are paid on a confirm made
                // once all lines show.
                if (messageShown >= messages.size () * 6)
                {
                    canvas.player.gold += goldGain;
                    if (itemIndex != -1)
                    {
                        canvas.player.itemCounts[itemIndex]++;
                    }
                    // screenParam 3 unlocks hard mode and queues screen 5; screenParam 6 queues
                    // screen 4 and plays the story scroll first; arena wins add one to opponent
                    // entry 5 and heroStats[3]; other battles return 7.
                    if (canvas.screenParam == 3)
                    {
                        canvas.player.hardMode = true;
                        canvas.queuedScreen = 5;
                        canvas.storyStart = 4;
                        canvas.mapScreen = null;
                        System.gc ();
                        return 3;
                    }
                    if (canvas.screenParam == 6)
                    {
                        canvas.queuedScreen = 4;
                        canvas.storyStart = 1;
                        System.gc ();
                        setMode ((byte) 10);
                    }
                    else if (canvas.screenParam > 6)
                    {
                        System.gc ();
                        SaveData.opponentStats[canvas.titleScreen.selectedIndex][5]++;
                        SaveData.heroStats[3]++;
                        return 2;
                    }
                    else
                    {
                        return 7;
                    }
                }
                else
                {
                    messageShown = messages.size () * 6;
                }
            }
            break;

        case 10: // story scroll
            if (canvas.consumeKeyMask (131072, true)
                    || canvas.consumeKeyMask (4096, true)
                    || canvas.consumeKeyMask (32, true))
            {
                // Restores the full-screen clip that the story scroll narrowed before leaving.
                canvas.mapScreen = null;
                canvas.backGraphics.setClip (0, 0, GameData.screenWidth,
                        GameData.screenHeight);
                textSkipped = true;
                return 2;
            }
            break;
        }

        // Dead units stop animating.
        for (i = 0; i < units.length; i++)
        {
            if (!units[i].dead)
            {
                units[i].advanceAnim ();
            }
        }

        // On the player's turn only a running attack (mode 5) is driven, by updateMove; on an
        // enemy turn that enemy's think() runs while it is alive.
        if (turnIndex == 0)
        {
            if (mode == 5)
            {
                updateMove ();
            }
        }
        else if (!units[turnIndex - 1].dead)
        {
            units[turnIndex - 1].think ();
        }
        return 1;
    }

    /**
     * Drives a player attack through actionTable rows: 0 approach, 1 or 2 strike, 3 return, 4
     * settle and 7 victory. Each branch watches currentFrame to move, deal damage or switch rows,
     * and it runs once per update after the animation step.
     */
    private void updateMove ()
    {
        int targetY;
        int targetX;
        if (actionState == 0 && (currentFrame == 5 || currentFrame == 6))
        {
            // Stand-off point 13 pixels left of and 7 pixels below the target's anchor.
            targetX = units[targetIndex].x - 13;
            targetY = units[targetIndex].y + 7;
            // Each step covers about 14 pixels split by the Manhattan share of each axis,
            // truncated toward zero. Example: from (41, 180) to (95, 102) the distance is 132, x
            // gains 14 * 54 / 132 = 5, and y changes by 14 * -78 / 132 = -8.
            int distance = Math.abs (targetY - actorY) + Math.abs (targetX - actorX);
            // Reaching the stand-off point switches to strike row 2.
            if (distance == 0)
            {
                setState ((byte) 2);
                return;
            }
            // x moves only rightward and y only upward, and each step is clamped so it stops on
            // the target value instead of overshooting.
            if (targetX > actorX)
            {
                actorX += 14 * (targetX - actorX) / distance;
                if (targetX < actorX)
                {
                    actorX = targetX;
                }
            }
            if (targetY < actorY)
            {
                actorY += 14 * (targetY - actorY) / distance;
                if (targetY > actorY)
                {
                    actorY = targetY;
                }
            }
        }
        else if (actionState == 1 || actionState == 2)
        {
            // stateTimer is 2 on the first tick of an entry, so the target reacts once when frames
            // 8 and 12 appear.
            if (stateTimer == 2 && (currentFrame == 8 || currentFrame == 12))
            {
                units[targetIndex].setAction ((byte) 7);
            }
            else if (currentFrame == 15)
            {
                if (SaveData.arenaBattle)
                {
                    units[targetIndex].applyDamage (-Math.max (
                            1,
                            attackPower
                                    - GfxUtil
                                            .getDefense (
                                                    SaveData.opponentStats[canvas.titleScreen.selectedIndex][1],
                                                    SaveData.opponentStats[canvas.titleScreen.selectedIndex][3]) / 5));
                }
                else
                {
                    units[targetIndex].applyDamage (-Math.max (1, attackPower
                            - GameData.levelStats[units[targetIndex].tier][1] / 5));
                }
                // A surviving target goes back to action 0.
                if (units[targetIndex].hp > 0)
                {
                    units[targetIndex].setAction ((byte) 0);
                }
                if (!SaveData.arenaBattle)
                {
                    // Experience outside SaveData.arenaBattle is 2*(tier + 1) per hit. Example: tier 2
                    // gives 6.
                    expGain += 2 * (units[targetIndex].tier + 1);
                }
                setState ((byte) 3);
            }
        }
        else
        {
            // The return row has ended: the player snaps to the rest position and plays settle row
            // 4.
            if (actionState == 3 && currentFrame == -1)
            {
                setState ((byte) 4);
                actorX = homeX;
                actorY = homeY;
            }
            else if (actionState == 4 && currentFrame == 0)
            {
                // Row 4 ends on 0: if every unit is dead the victory row starts, otherwise the
                // turn passes on.
                currentFrame = 0;
                boolean isAllDead = true;
                for (int l = 0; l < units.length; l++)
                {
                    if (!units[l].dead)
                    {
                        isAllDead = false;
                        break;
                    }
                }
                if (isAllDead)
                {
                    setState ((byte) 7);
                }
                else
                {
                    advanceTurn ();
                }
            }
            else if (actionState == 7 && currentFrame == 28)
            {
                setMode ((byte) 9);
            }
        }
    }

    /**
     * Maps a value 0 to 99 to 0 (45%), 1 (30%), 2 (15%) or 3 (10%); nextInt() % 100 lies in
     * -99..99, so Math.abs gives 0..99.
     */
    private static int rollAction ()
    {
        int r = Math.abs(GameData.random.nextInt() % 100);

        if (r < 45)
            return 0;
        if (r < 75)
            return 1;
        if (r < 90)
            return 2;
        return 3;
    }

    /**
     * Builds units from canvas.screenParam. For screenParam 0 or 1 the layout is random: spawn
     * falls in 1..2 for 0 and 1..5 for 1. A spawn of 1 gives one enemy at spriteAnchor, 5 with
     * hard mode gives three, and any other value gives two at enemyAnchor. Each random unit gets a
     * value from 0 to screenParam as its second argument. screenParam 3, 6 and above 6 use fixed
     * layouts.
     */
    private void initUnits ()
    {
        if (canvas.screenParam < 2)
        {
            int spawn = Math.abs (canvas.random.nextInt ())
                    % (2 + canvas.screenParam * 3) + 1;
            if (spawn == 1)
            {
                byte[] turnOrder = { 0, 1 };
                units = new EnemySprite[1];
                units[0] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        spriteAnchor[0], spriteAnchor[1]);
            }
            else if (spawn == 5 && canvas.player.hardMode)
            {
                units = new EnemySprite[3];
                byte[] turnOrder = { 0, 2, 1, 3 };
                units[1] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        spriteAnchor[0], spriteAnchor[1]);
                units[0] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        enemyAnchor[0], enemyAnchor[1]);
                units[2] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        enemyAnchor[2], enemyAnchor[3]);
            }
            else
            {
                byte[] turnOrder = { 0, 1, 2 };
                units = new EnemySprite[2];
                units[0] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        enemyAnchor[0], enemyAnchor[1]);
                units[1] = new EnemySprite (this, canvas.screenParam
                        - Math.abs (canvas.random.nextInt ()) % (canvas.screenParam + 1),
                        enemyAnchor[2], enemyAnchor[3]);
            }

        }
        else if (canvas.screenParam == 3)
        {
            units = new EnemySprite[3];
            byte[] turnOrder = { 0, 2, 1, 3 };
            units[1] = new EnemySprite (this, 3, spriteAnchor[0], spriteAnchor[1]);
            units[0] = new EnemySprite (this, 1, enemyAnchor[0], enemyAnchor[1]);
            units[2] = new EnemySprite (this, 2, enemyAnchor[2], enemyAnchor[3]);
        }
        else if (canvas.screenParam == 6)
        {
            byte[] turnOrder = { 0, 1 };
            units = new EnemySprite[1];
            units[0] = new EnemySprite (this, canvas.screenParam, spriteAnchor[0],
                    spriteAnchor[1]);
        }
        else if (canvas.screenParam > 6)
        {
            byte[] turnOrder = { 0, 1 };
            units = new EnemySprite[1];
            units[0] = new EnemySprite (this, canvas.screenParam, spriteAnchor[0],
                    spriteAnchor[1]);
        }
    }

    // player sprites: 0=act1, 1=act2, 2=recover, 3=die, 4=victory
    Image[] spriteImages;

    /**
     * Loads player sheet idx on demand; a sheet already loaded is kept. releaseSprites clears
     * sheets 1 to 4 first, so at most one of them is held next to sheet 0. A failed load is
     * printed and leaves the slot null. Sheet 0 comes from loadImages, not from here.
     */
    private void loadSprite (int idx)
    {
        if (spriteImages[idx] != null)
        {
            return;
        }
        releaseSprites ();
        try
        {
            if (idx == 1)
            {
                spriteImages[1] = Image.createImage ("/res/playerAct2.png");
            }
            else if (idx == 2)
            {
                spriteImages[2] = Image.createImage ("/res/playerRec.png");
            }
            else if (idx == 3)
            {
                spriteImages[3] = Image.createImage ("/res/playerDie.png");
            }
            else if (idx == 4)
            {
                spriteImages[4] = Image.createImage ("/res/playerVictory.png");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    private void releaseSprites ()
    {
        if (spriteImages != null)
        {
            // Starts at 1 so sheet 0, loaded once by loadImages, stays in memory.
            for (int i = 1; i < spriteImages.length; i++)
            {
                spriteImages[i] = null;
            }
        }
        System.gc ();
    }

    private void loadImages ()
    {
        // The old background is dropped and collected before the new one is decoded.
        backgroundImage = null;
        System.gc ();
        try
        {
            // SaveData.arenaBattle is decided here from screenParam. It switches damage, experience and
            // reward handling everywhere else. Backgrounds 1 to 4 are chosen at random for
            // screenParam above 6.
            if (canvas.screenParam > 6)
            {
                SaveData.arenaBattle = true;
                backgroundImage = Image.createImage ("/res/battlebg"
                        + (byte) (Math.abs (GameData.random.nextInt () % 4) + 1)
                        + ".png");
            }
            else if (canvas.screenParam == 6)
            {
                SaveData.arenaBattle = false;
                backgroundImage = Image.createImage ("/res/battlebg3.png");
            }
            else if (canvas.mapScreen.mapIndex == 0
                    || canvas.mapScreen.mapIndex == 1
                    || canvas.mapScreen.mapIndex == 2)
            {
                SaveData.arenaBattle = false;
                backgroundImage = Image.createImage ("/res/battlebg1.png");
            }
            else if (canvas.mapScreen.mapIndex == 3
                    || canvas.mapScreen.mapIndex == 4)
            {
                SaveData.arenaBattle = false;
                backgroundImage = Image.createImage ("/res/battlebg2.png");
            }

            // All loads share one try block, so an exception skips every load after it.
            skillIcons[0] = Image.createImage ("/res/skill0.png");
            skillIcons[1] = Image.createImage ("/res/skill1.png");
            skillIcons[2] = Image.createImage ("/res/skill2.png");
            skillBgImage = Image.createImage ("/res/skillbg.png");
            optionFrame = Image.createImage ("/res/optionFrame.png");
            optionFrameGray = Image.createImage ("/res/optionFrameGray.png");
            physFrame = Image.createImage ("/res/phyFrame.png");
            arrowImage = Image.createImage ("/res/selArrow.png");
            flashImage = Image.createImage ("/res/sword_flash.png");

            // Sheets 1 to 4 stay null until loadSprite requests them.
            spriteImages = new Image[5];
            spriteImages[0] = Image.createImage ("/res/playerAct1.png");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Order matters: loadImages sets SaveData.arenaBattle and spriteImages before anything reads
     * them, initUnits fills units before the first render, and the start position is copied into
     * homeX and homeY so the return row can snap back there.
     */
    public BattleScreen (GameCanvas canvas)
    {
        itemIndex = -1;
        messages = new Vector<String> ();
        textSkipped = false;
        frameCounter = 0;
        // Puts the first story line centred in the 80-pixel panel; `>>` binds after `-`, so the
        // first term is (screenHeight - 80) / 2.
        textY = (GameData.screenHeight - 80 >> 1)
                + (80 - GameData.fontHeight) / 2;
        storyEnded = false;
        this.canvas = canvas;
        loadImages ();
        initUnits ();
        actorX = startPos[0];
        homeX = actorX;
        actorY = startPos[1];
        homeY = actorY;
        currentFrame = 0;
        setMode ((byte) 1);
        introText = "\u5175\u5668\u4ea4\u63a5\u58f0\u4e0d\u7edd\u4e8e\u8033\uff0c\u573a\u4e2d\u53ea\u6709\u4e8c\u56e2\u8eab\u5f71\u4e92\u76f8\u4ea4\u9519\u7740\uff0c\u65f6\u800c\u5206\u5f00\u3001\u65f6\u800c\u80f6\u7740\u3002\u5c31\u5728\u5feb\u8981\u5206\u4e0d\u6e05\u53cc\u65b9\u7684\u65f6\u5019\uff0c\u4e24\u4e2a\u8eab\u5f71\u500f\u7136\u5206\u5f00\u4e86\uff0c\u4e24\u4eba\u90fd\u9762\u65e0\u8868\u60c5\u7684\u770b\u7740\u5bf9\u65b9\uff0c\u4e00\u5207\u4eff\u4f5b\u90fd\u9759\u6b62\u4e86\u3002\u4f60\u7684\u8138\u4e0a\u548c\u8eab\u4e0a\u591a\u4e86\u51e0\u5904\u4f24\u75d5\uff0c\u800c\u90a3\u65e5\u672c\u6d6a\u4eba\u8138\u4e0a\u6e10\u6e10\u9732\u51fa\u4e86\u72de\u7b11\uff0c\u4ed6\u521a\u5f85\u5f00\u53e3\uff0c\u7a81\u7136\u4e00\u9635\u6df1\u5165\u5fc3\u9aa8\u7684\u75bc\u75db\u4ee4\u4ed6\u6b64\u523b\u7684\u8868\u60c5\u5145\u6ee1\u4e86\u8be1\u5f02\u7684\u611f\u89c9\uff0c\u4ed6\u5c31\u8fd9\u6837\u5012\u4e0b\u4e86\uff0c\u5e26\u7740\u50f5\u786c\u7684\u7b11\u5bb9\u548c\u5145\u6ee1\u4e86\u6050\u60e7\u7684\u773c\u795e\u5012\u4e0b\u4e86\uff0c\u4ed6\u5df2\u7ecf\u65e0\u6cd5\u518d\u5938\u8000\u81ea\u5df1\u7684\u529f\u592b\u4e86\uff0c\u7559\u7ed9\u4ed6\u7684\u53ea\u6709\u65e0\u5c3d\u7684\u6094\u6068\u548c\u5931\u8d25\u3002\u65e5\u672c\u6d6a\u4eba\u7684\u5012\u4e0b\uff0c\u4e3a\u8fd9\u573a\u51b3\u6597\u5212\u4e0a\u4e86\u4f11\u6b62\u7b26\u3002\u4f60\u4e0d\u4ec5\u8bc1\u660e\u4e86\u81ea\u5df1\u7684\u5b9e\u529b\uff0c\u540c\u65f6\u4e5f\u544a\u8bc9\u4e86\u6240\u6709\u8f7b\u89c6\u4e2d\u56fd\u7684\u4eba\uff0c\u5982\u679c\u4ed6\u4eec\u4ecd\u7136\u4e00\u610f\u5b64\u884c\u7684\u8bdd\uff0c\u8fd9\u4e2a\u65e5\u672c\u6d6a\u4eba\u7684\u6b7b\u5c31\u662f\u4ed6\u4eec\u7684\u4e0b\u573a\u3002";
    }

    /**
     * Keeps battle track 7 playing while sound is on, unless the screen is in defeat, victory or
     * the story scroll, or in death or victory rows. Rendering comes before update, so each frame
     * shows the state left by the previous tick; during a canvas transition only drawing happens.
     */
    public final byte tick ()
    {
        if (canvas.player.soundOn && mode != 8 && actionState != 6 && actionState != 7
                && mode != 9 && mode != 10
                && !canvas.music.isPlaying ((byte) 7))
        {
            canvas.music.playTrack ((byte) 7);
        }
        render ();
        if (canvas.transitionPhase > 0)
        {
            return 1;
        }
        return update ();
    }

    /**
     * Draws back to front: background, arena names, idle live enemies, the player, then the acting
     * enemy so it overlaps the player, the flash effect, the HP display and finally the overlay
     * for the current mode.
     */
    private void render ()
    {
        int i;
        canvas.backGraphics.drawImage (backgroundImage, 0, 0, 20);
        if (SaveData.arenaBattle)
        {
            canvas.drawTitleCaption (SaveData.heroName, 5, 173,
                    SaveData.opponentNames[canvas.titleScreen.selectedIndex], 160, 80);
        }
        for (i = 0; i < units.length; i++)
        {
            if (!units[i].dead && i != turnIndex - 1)
            {
                units[i].render ();
            }
        }

        renderUnit ();

        if (turnIndex != 0)
        {
            units[turnIndex - 1].render ();
        }

        if (effectTimer > 0)
        {
            // effectTimer values 1-3, 4-6 and 7-9 pick cells 0, 1 and 2 of the 37-pixel flash
            // strip.
            GfxUtil.drawClipped (canvas.backGraphics, flashImage,
                    (effectTimer - 1) / 3 * 37, 0, effectX, menuPos, 37, 25);
            effectTimer++;
            if (effectTimer == 10)
            {
                effectTimer = 0;
            }
        }

        renderHud ();

        switch (mode)
        {
        case 1: // main menu
            int y;

            canvas.backGraphics.setColor (0x222222);
            // Rows sit 7 pixels right and 15 down per index; unselected rows are drawn first and
            // the selected one last so its frame lies on top.
            for (i = mainMenuItems.length - 1; i >= 0; i--)
            {
                if (i != cursor)
                {
                    canvas.backGraphics.drawImage (optionFrameGray, 66 + i * 7 - 31,
                            54 + i * 15 - 11, 20);
                    y = 54 + i * 15 - GameData.fontHeight / 2;
                    canvas.backGraphics.drawString (mainMenuItems[i], 66 + i * 7, y, 17);
                }
            }

            canvas.backGraphics.drawImage (optionFrame, 66 + cursor * 7 - 31,
                    54 + cursor * 15 - 11, 20);
            y = 54 + cursor * 15 - GameData.fontHeight / 2;
            canvas.backGraphics.drawString (mainMenuItems[cursor], 66 + cursor * 7, y, 17);
            // The pointer sits left of the frame and bobs 2 pixels, switching every 3 frameTicks.
            canvas.backGraphics.drawImage (canvas.hand2Image, 66 + cursor * 7 - 31
                    - canvas.hand2Image.getWidth () - ((int) (canvas.frameTicks / 3L)) % 2
                    * 2, 54 + cursor * 15 - canvas.hand2Image.getHeight () / 2, 20);
            break;

        case 6: // skill menu
            for (i = skillNames.length - 1; i >= 0; i--)
            {
                if (i != subCursor)
                {
                    canvas.backGraphics.drawImage (optionFrameGray, 66 + i * 7 - 31,
                            54 + i * 15 - 11 + 25, 20);
                    // Unselected skill names are drawn grey; with three skills this colour is set
                    // at least twice before the selected name.
                    canvas.backGraphics.setColor (0xa1a1a1);
                    int skillY = 54 + i * 15 - GameData.fontHeight / 2 + 25;
                    canvas.backGraphics.drawString (skillNames[i], 66 + i * 7, skillY, 17);
                }
            }

            canvas.backGraphics.drawImage (optionFrame, 66 + subCursor * 7
                    - 31, 54 + subCursor * 15 - 11 + 25, 20);

            // The selected name turns black only for a learned skill, where heroStats[2] exceeds
            // its index; otherwise it keeps the grey from the loop.
            if (SaveData.heroStats[2] > subCursor)
            {
                canvas.backGraphics.setColor (0);
            }
            int skillY = 54 + subCursor * 15 - GameData.fontHeight / 2 + 25;
            canvas.backGraphics.drawString (skillNames[subCursor], 66 +
                    subCursor * 7, skillY, 17);
            canvas.backGraphics.drawImage (canvas.hand2Image, 66 +
                    subCursor * 7 - 31 - canvas.hand2Image.getWidth () -
                    ((int) (canvas.frameTicks / 3L)) % 2 * 2, 54 + subCursor * 15
                    - canvas.hand2Image.getHeight () / 2 + 25, 20);
            break;

        case 2: // item menu
            // The item list is hidden while the HP popup runs after an item is used.
            if (hpTextTimer == 0)
            {
                int[] xPositions =
                { 20, 40, 65, 135 };
    
                i = 25;

                canvas.drawDialogPanel (canvas.backGraphics,
                        (GameData.screenWidth - 152) / 2, 9, 152, 136);
                canvas.backGraphics.setColor (0x222222);
                canvas.backGraphics.drawString ("\u9053\u5177",
                        (GameData.screenWidth - GameData.font.stringWidth ("\u9053\u5177"))
                                / 2, i - GameData.fontHeight / 2, 20);
                // The hand points at row cursor; rows are 24 pixels apart, the first at y 49.
                canvas.backGraphics.drawImage (canvas.handImage,
                        xPositions[0] - ((int) (canvas.frameTicks / 3L)) % 2
                                * 2, i + (cursor + 1) * 24
                                - canvas.handImage.getHeight () / 2, 20);
    
                if (usableItems.length > 0)
                {
                    for (int row = 0; row < usableItems.length; row++)
                    {
                        i += 24;
    
                        int itemCount = canvas.player.itemCounts[usableItems[row]];
                        canvas.drawItemIcon (usableItems[row], xPositions[1], i - 8);
                        canvas.backGraphics.drawString (
                                GameData.itemNames[usableItems[row]][0],
                                xPositions[2], i - GameData.fontHeight / 2, 20);
                        canvas.backGraphics
                                .drawString ("X" + itemCount, xPositions[3], i
                                        - GameData.fontHeight / 2, 20);
                    }
    
                    GfxUtil.drawOutlinedText (canvas.backGraphics, 0xffffff, 0x000,
                            "\u8fd4\u56de", 27, 136, 36);
                    GfxUtil.drawOutlinedText (canvas.backGraphics, 0xffffff, 0x000,
                            "\u4f7f\u7528", 152, 136, 40);
                    canvas.backGraphics.drawImage (canvas.dialogFrameImage, 0,
                            GameData.screenHeight, 36);
                    canvas.backGraphics.setColor (0x222222);
                    // The bottom bar shows both itemNames entries of the selected item.
                    canvas.backGraphics.drawString (
                            GameData.itemNames[usableItems[cursor]][0] + ": "
                                    + GameData.itemNames[usableItems[cursor]][1], 16,
                            GameData.screenHeight - (46 + GameData.fontHeight) / 2, 20);
                }
            }
            break;

        case 3: // target selection
            // Marks the current candidate target.
            units[cursor].drawShadow ();
            break;

        case 8: // player died
            if (SaveData.arenaBattle)
            {
                int width = GameData.screenWidth - 20;
                int height = GameData.spriteSizes[0] + GameData.spriteSizes[1]
                        + messages.size () * (GameData.fontHeight + 4);
                // `-` binds before `>>`, so the panel top is a quarter of the free height,
                // (screenHeight - height) / 4.
                int yOffset = GameData.screenHeight - height >> 2;

                // The panel is centred horizontally, at x 10 since its width is screenWidth - 20.
                canvas.drawPanel (canvas.backGraphics, GameData.screenWidth - width >> 1,
                        yOffset, width, height, GameData.colors[0]);
                messageShown++;
                if (messageShown > messages.size () * 6)
                {
                    messageShown = messages.size () * 6;
                }
                canvas.backGraphics.setColor (0x222222);
                for (i = 0; i < messageShown / 6; i++)
                {
                    canvas.backGraphics.drawString ((String) messages.elementAt (i),
                            GameData.screenWidth >> 1, yOffset + GameData.spriteSizes[0]
                                    + 2 + i * (GameData.fontHeight + 4), 17);
                }
            }
            else
            {
                canvas.backGraphics.setColor (0);
                canvas.backGraphics.fillRect (0, 0, GameData.screenWidth,
                        GameData.screenHeight);
                canvas.backGraphics.setColor (0xffffff);
                canvas.backGraphics.drawString ("\u6e38 \u620f \u5931 \u8d25",
                        GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
            }
            break;

        case 9: // victory reward
            int panelWidth = GameData.screenWidth - 20;
            int panelHeight = GameData.spriteSizes[0] + GameData.spriteSizes[1]
                    + messages.size () * (GameData.fontHeight + 4);
            // Same layout as the arena defeat panel: one line per message plus the two spriteSizes
            // margins, placed a quarter down the free height.
            int panelY = GameData.screenHeight - panelHeight >> 2;

            canvas.drawPanel (canvas.backGraphics, GameData.screenWidth - panelWidth >> 1,
                    panelY, panelWidth, panelHeight, GameData.colors[0]);
            messageShown++;
            if (messageShown > messages.size () * 6)
            {
                messageShown = messages.size () * 6;
            }
            canvas.backGraphics.setColor (0x222222);
            for (i = 0; i < messageShown / 6; i++)
            {
                canvas.backGraphics.drawString ((String) messages.elementAt (i),
                        GameData.screenWidth >> 1, panelY + GameData.spriteSizes[0] + 2 + i
                                * (GameData.fontHeight + 4), 17);
            }
            break;

        case 10: // story scroll
            canvas.backGraphics.setColor (0);
            canvas.backGraphics.fillRect (0, 0, GameData.screenWidth, GameData.screenHeight);
            canvas.backGraphics.setColor (0xffffff);

            if (!storyEnded)
            {
                // Text rises 2 pixels every second frame; until skipped it is clipped to a
                // four-line window centred in the panel.
                frameCounter++;
                if (frameCounter % 2 == 0)
                {
                    textY -= 2;
                }
                canvas.drawPanel (canvas.backGraphics, 18,
                        GameData.screenHeight - 80 >> 1, 140, 80, 0xffffff);
                if (!textSkipped)
                {
                    canvas.backGraphics.setClip (18, (GameData.screenHeight
                            - 80 >> 1) + (80 - GameData.fontHeight * 4) / 2, 140,
                            GameData.fontHeight * 4);
                }
                else
                {
                    canvas.backGraphics.setClip (18, GameData.screenHeight - 80 >> 1, 140, 80);
                }
                GfxUtil.drawWrappedText (canvas.backGraphics, introText,
                        GameData.screenWidth >> 1, textY, 120, 17, 0xff0000);
                // Once the text has risen textLength lines above its start, the clip is restored
                // and the closing panel replaces it.
                if (textY < (GameData.screenHeight - 80 >> 1)
                        + (80 - GameData.fontHeight) / 2 - textLength * GameData.fontHeight)
                {
                    canvas.backGraphics.setClip (0, 0, GameData.screenWidth, GameData.screenHeight);
                    storyEnded = true;
                    textY = 0;
                    frameCounter = 0;
                }
            }
            else if (storyEnded)
            {
                canvas.drawPanel (canvas.backGraphics, 18,
                        GameData.screenHeight - 24 >> 1, 140, 24, 0xffffff);
                canvas.backGraphics.drawString ("恭喜通关", GameData.screenWidth / 2,
                        (GameData.screenHeight - 24 >> 1) + (24 - GameData.fontHeight) / 2,
                        17);
                canvas.backGraphics.setClip (0, 0, GameData.screenWidth, GameData.screenHeight);
            }
            break;
        }
    }

    /**
     * The black bar covers the missing share of a 56-pixel HP gauge from its right end at x 170.
     * Example: max 100 and hp 75 give w 14, covering x 156 to 170.
     */
    private void renderHud ()
    {
        canvas.backGraphics.drawImage (physFrame, 110, 164, 20);
        canvas.backGraphics.setColor (0);
        int w = 56 * (GfxUtil.maxHpForLevel (canvas.player.playerLevel) - canvas.player.hp)
                / GfxUtil.maxHpForLevel (canvas.player.playerLevel);
        canvas.backGraphics.fillRect (170 - w, 166, w, 2);
        canvas.drawNumber (115, 160, canvas.player.hp, 3);
        canvas.drawDigit (139, 160, 10);
        canvas.drawNumber (147, 160, GfxUtil.maxHpForLevel (canvas.player.playerLevel), 3);
    }

    /**
     * Moves the player while fleeing, draws the player cell for currentFrame bottom-centred on
     * (actorX, actorY), then the HP popup above the head. Example: frame 10 reads sheet 1 at x (10
     * - 4) * 55 = 330.
     */
    private void renderUnit ()
    {
        // Fleeing drifts the player 3 pixels left and 1 down per drawn frame.
        if (mode == 4)
        {
            actorX -= 3;
            actorY++;
        }

        int drawX = actorX;

        // Mode 7 loops two sheet 3 cells, switching every 4 frameTicks.
        if (mode == 7)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[3],
                    (int) Math.abs (canvas.frameTicks / 4L) % 2 * hitFrameSize[0],
                    0, drawX - hitFrameSize[0] / 2, actorY - hitFrameSize[1],
                    hitFrameSize[0], hitFrameSize[1]);
        }
        else if (currentFrame <= 3)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[0],
                    currentFrame * frameSize[0], 0, drawX - frameSize[0] / 2,
                    actorY - frameSize[1], frameSize[0], frameSize[1]);
        }
        else if (currentFrame <= 18)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[1],
                    (currentFrame - 4) * frameSize[0], 0, drawX - frameSize[0] / 2,
                    actorY - frameSize[1], frameSize[0], frameSize[1]);

            // Skill attacks, where subCursor is 0 or more, add the banner and skill icon at the
            // top centre from frame 8 on; the banner band is chosen by currentFrame % 3.
            if (subCursor >= 0 && currentFrame > 7)
            {
                GfxUtil.drawClipped (canvas.backGraphics, skillBgImage, 0,
                        (currentFrame % 3) * (skillBgImage.getHeight () / 2),
                        (GameData.screenWidth - skillBgImage.getWidth ()) / 2, 0,
                        skillBgImage.getWidth (), skillBgImage.getHeight () / 2);
                GfxUtil
                        .drawClipped (canvas.backGraphics, skillIcons[subCursor],
                                0, 0,
                                (GameData.screenWidth - skillIcons[subCursor]
                                        .getWidth ()) / 2,
                                ((skillBgImage.getHeight () / 2)
                                        - skillIcons[subCursor].getHeight ()) / 2,
                                skillIcons[subCursor].getWidth (),
                                skillIcons[subCursor].getHeight ());
            }

        }
        else if (currentFrame == 19)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[2],
                    (currentFrame - 19) * frameSize[0], 0, drawX - frameSize[0] / 2,
                    actorY - frameSize[1], frameSize[0], frameSize[1]);
        }
        else if (currentFrame <= 24)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[3],
                    (currentFrame - 20) * hitFrameSize[0], 0, drawX - hitFrameSize[0]
                            / 2, actorY - hitFrameSize[1], hitFrameSize[0],
                    hitFrameSize[1]);
        }
        else if (currentFrame <= 29)
        {
            GfxUtil.drawClipped (canvas.backGraphics, spriteImages[4],
                    (currentFrame - 25) * frameSize[0], 0, drawX - frameSize[0] / 2,
                    actorY - frameSize[1], frameSize[0], frameSize[1]);
        }

        // Popup colours use palette 2 for gains, 1 for losses and 0 for no change; the text rises
        // one pixel per step of hpTextTimer.
        if (hpTextTimer > 0)
        {
            String hpText = null;
            int paletteIndex = 0;
            if (lastHpDelta == 0)
            {
                hpText = "0";
            }
            else if (lastHpDelta > 0)
            {
                hpText = "+" + lastHpDelta;
                paletteIndex = 2;
            }
            else
            {
                hpText = "-" + Math.abs (lastHpDelta);
                paletteIndex = 1;
            }
            GfxUtil.drawOutlinedText (canvas.backGraphics, GameData.palettes[paletteIndex][0],
                    GameData.palettes[paletteIndex][1], hpText, actorX - 8, actorY - frameSize[1] - 5
                            - hpTextTimer, 20);
        }
    }

    /**
     * Switches mode and resets cursor, then prepares the new mode: 3 moves cursor to the first
     * live unit, 2 rebuilds usableItems, 9 and 8 append result lines and 9 pays experience, 5 and
     * 7 load the player sheets they draw. Mode 6 keeps subCursor as the caller set it.
     */
    public final void setMode (byte m)
    {
        cursor = 0;
        mode = m;
        if (mode == 6)
        {
            return;
        }

        if (mode == 3)
        {
            // At least one live unit is needed here, or this loop does not end.
            while (units[cursor].dead)
            {
                cursor = (cursor + 1) % units.length;
            }
            return;
        }

        if (mode == 2)
        {
            int count = 0;
            // Two passes over the 16 item slots, one to count and one to fill the held ids.
            // Example: non-zero counts at slots 0, 3 and 7 give [0, 3, 7].
            for (int j = 0; j < 16; j++)
            {
                if (canvas.player.itemCounts[j] != 0)
                {
                    count++;
                }
            }
            usableItems = new int[count];
            int index = 0;
            for (int j = 0; j < 16; j++)
            {
                if (canvas.player.itemCounts[j] != 0)
                {
                    usableItems[index] = j;
                    index++;
                }
            }
            return;
        }

        if (mode == 9)
        {
            if (SaveData.arenaBattle)
            {
                messages.addElement ("对决获胜！");
                canvas.titleScreen.pendingRefresh = false;
            }
            else
            {
                // Level 99 earns nothing. A single threshold check runs, so one victory raises at
                // most one level and carries the excess over; the save follows only a level-up.
                if (canvas.player.playerLevel == 99)
                {
                    expGain = 0;
                }
                messages.addElement ("获得" + expGain + "点经验值");
                canvas.player.experience += expGain;
                if (canvas.player.experience >= GfxUtil
                        .levelThreshold (canvas.player.playerLevel))
                {
                    canvas.player.experience -= GfxUtil
                            .levelThreshold (canvas.player.playerLevel);
                    canvas.player.playerLevel++;
                    messages.addElement ("等级上升,现在为" + canvas.player.playerLevel + "级");
                    canvas.player.save ();
                }
            }
            return;
        }

        if (mode == 8)
        {
            if (SaveData.arenaBattle)
            {
                messages.addElement ("对决失败！");
                canvas.titleScreen.pendingRefresh = false;
            }
            return;
        }

        // Mode 5 draws frames 4-18 from sheet 1, and mode 7 loops sheet 3.
        if (mode == 5)
        {
            loadSprite (1);
        }
        else if (mode == 7 || mode == 8)
        {
            loadSprite (3);
            return;
        }
    }

    /**
     * Player rest position taken from startPos in the constructor; the return row snaps actorX and
     * actorY back here.
     */
    int homeX;
    int homeY;
}
