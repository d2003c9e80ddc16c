/*
 * Provides static drawing and stat helpers for the game screens. Sprite cuts and transition cells
 * go through drawClipped, which clips to the destination and then resets the clip to the whole
 * screen. drawTransition keeps its progress in the static animStep and is called with the same
 * type once per frame until it returns false, which also sets animStep back to 0. Two transitions
 * drawn in the same frames would therefore advance one counter. wrapLines splits text into lines
 * that fit a width, and drawWrappedText draws them and stores the line count in
 * BattleScreen.textLength; the rest are fixed stat formulas.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    /**
     * Indexed by the weapon and armor numbers passed to getAttack and getDefense; each name pairs
     * with the bonus at the same index below.
     */
    static final String[] weaponNames = {"无", "铁斧", "铜锤", "三棱匕", "精铁枪", "长生剑", "碧玉刀"};
    static final String[] armorNames = {"无", "布衣", "武士服", "虎文袍", "金缕甲", "白麟铠"};
    /**
     * weaponBonus has indices 0 to 6 and armorBonus has 0 to 5; index 0 gives no bonus.
     */
    static final int[] weaponBonus = {0, 10, 12, 23, 25, 48, 52};
    static final int[] armorBonus = {0, 15, 35, 55, 90, 120};
    /**
     * Step of the running transition; each drawTransition call adds 1, and finishing a transition
     * sets it back to 0.
     */
    static int animStep = 0;

    // Draws one step of a screen transition; returns false once the transition has finished.
    public static boolean drawTransition(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final byte type) {
        // Each case reveals image over the x, y, width, height area in growing bars, or paints
        // black when image is null. Any other type draws nothing and returns true.
        switch (type) {
            case 0: {
                // Eight vertical bars: bar i starts i steps late and grows 2 pixels per step up to
                // width / 8, plus 2 when width / 8 leaves a gap. With width 240 the bars cap at
                // 30, and the case ends on step 24, where (24 - 8) * 16 = 256 > 240.
                for (int i = 0; i < 8; ++i) {
                    int barWidth = (GfxUtil.animStep - i) * 2;
                    if (barWidth < 0) {
                        barWidth = 0;
                    }
                    if (barWidth > width / 8) {
                        barWidth = width / 8;
                        if (barWidth * 8 < width) {
                            barWidth += 2;
                        }
                    }
                    if (image == null) {
                        graphics.setColor(0);
                        graphics.fillRect(x + i * width / 8, y, barWidth, height);
                    } else {
                        drawClipped(graphics, image, i * width / 8, 0, x + i * width / 8, y, barWidth, height);
                    }
                }
                if ((GfxUtil.animStep - 8) * 2 * 8 > width) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
            case 1: {
                // All eight bars grow leftward together from the right edge of each eighth. Width
                // 240 ends on step 16, where 16 * 2 * 8 = 256 passes 240.
                for (int j = 1; j <= 8; ++j) {
                    if (image == null) {
                        graphics.setColor(0);
                        graphics.fillRect(x + j * width / 8 - GfxUtil.animStep * 2, y, GfxUtil.animStep * 2, height);
                    } else {
                        drawClipped(graphics, image, j * width / 8 - GfxUtil.animStep * 2, 0, x + j * width / 8 - GfxUtil.animStep * 2, y, GfxUtil.animStep * 2, height);
                    }
                }
                if (GfxUtil.animStep * 2 * 8 > width) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
            case 2: {
                // Case 0 turned sideways: eight bands grow downward, staggered by band, and the
                // last band is cut at the bottom edge.
                for (int k = 0; k < 8; ++k) {
                    int barHeight = (GfxUtil.animStep - k) * 2;
                    if (barHeight < 0) {
                        barHeight = 0;
                    }
                    if (barHeight > height / 8) {
                        barHeight = height / 8;
                        if (barHeight * 8 < height) {
                            barHeight += 2;
                        }
                    }
                    if (k * height / 8 + barHeight > height) {
                        barHeight = height - k * height / 8;
                    }
                    if (image == null) {
                        graphics.setColor(0);
                        graphics.fillRect(x, y + k * height / 8, width, barHeight);
                    } else {
                        drawClipped(graphics, image, 0, k * height / 8, x, y + k * height / 8, width, barHeight);
                    }
                }
                if ((GfxUtil.animStep - 8) * 2 * 8 > height) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
            case 3: {
                // Ten staggered columns, each split into square cells spaced width / 10 apart down
                // the height; cells grow to cellWidth on both sides and are cut at the bottom.
                for (int l = 0; l < 10; ++l) {
                    int cellWidth = (GfxUtil.animStep - l) * 2;
                    if (cellWidth < 0) {
                        cellWidth = 0;
                    }
                    if (cellWidth > width / 10) {
                        cellWidth = width / 10;
                        if (cellWidth * 10 < width) {
                            cellWidth += 2;
                        }
                    }
                    for (int offsetY = 0; offsetY <= height; offsetY += width / 10) {
                        final int cellHeight = (offsetY + cellWidth > height) ? height - offsetY : cellWidth;
                        if (image == null) {
                            graphics.setColor(0);
                            graphics.fillRect(x + l * width / 10, y + offsetY, cellWidth, cellHeight);
                        } else {
                            drawClipped(graphics, image, l * width / 10, offsetY, x + l * width / 10, y + offsetY, cellWidth, cellHeight);
                        }
                    }
                }
                if ((GfxUtil.animStep - 10) * 2 * 10 > width) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
            case 4: {
                // Brick pattern: odd rows shift left by half a column (width / 32), which is why
                // 17 columns are drawn to cover the right edge.
                final int rowHeight = height / 8;
                for (int col = 0; col < 17; ++col) {
                    int barWidth = (GfxUtil.animStep - col) * 2;
                    if (barWidth < 0) {
                        barWidth = 0;
                    }
                    if (barWidth > width / 16) {
                        barWidth = width / 16;
                        if (barWidth * 16 < width) {
                            barWidth += 2;
                        }
                    }
                    for (int row = 0; row * rowHeight <= height; ++row) {
                        int cellHeight = rowHeight;
                        if ((row + 1) * rowHeight > height) {
                            cellHeight = height - row * rowHeight;
                        }
                        if (image == null) {
                            graphics.setColor(0);
                            graphics.fillRect(x + (2 * col - row % 2) * width / 32, y + row * rowHeight, barWidth, cellHeight);
                        } else {
                            drawClipped(graphics, image, (2 * col - row % 2) * width / 32, row * rowHeight, x + (2 * col - row % 2) * width / 32, y + row * rowHeight, barWidth, cellHeight);
                        }
                    }
                }
                if ((GfxUtil.animStep - 16) * 2 * 16 > width) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
            case 5: {
                // Columns alternate by half a row (height / 16); every cell grows by the same
                // animStep * 2 with no per-row delay, up to height / 8.
                final int colWidth = width / 16;
                for (int row = 0; row < 9; ++row) {
                    int barHeight = GfxUtil.animStep * 2;
                    if (barHeight < 0) {
                        barHeight = 0;
                    }
                    if (barHeight > height / 8) {
                        barHeight = height / 8;
                        if (barHeight * 8 < height) {
                            barHeight += 2;
                        }
                    }
                    for (int col = 0; col * colWidth <= width; ++col) {
                        int cellHeight = barHeight;
                        if (cellHeight + (2 * row - col % 2) * height / 16 > height) {
                            cellHeight = height - (2 * row - col % 2) * height / 16;
                        }
                        if (image == null) {
                            graphics.setColor(0);
                            graphics.fillRect(x + col * colWidth, y + (2 * row - col % 2) * height / 16, colWidth, cellHeight);
                        } else {
                            drawClipped(graphics, image, col * colWidth, (2 * row - col % 2) * height / 16, x + col * colWidth, y + (2 * row - col % 2) * height / 16, colWidth, cellHeight);
                        }
                    }
                }
                if ((GfxUtil.animStep - 8) * 2 * 8 > height) {
                    GfxUtil.animStep = 0;
                    return false;
                }
                break;
            }
        }
        // Reached only while a transition is still running, or for an unknown type.
        ++GfxUtil.animStep;
        return true;
    }

    static boolean intersects(final Quad first, final Quad other) {
        // Strict overlap on both axes, using x and width as one span and y and height
        // as the other. Spans that only touch do not intersect.
        return Math.max(first.x, other.x) < Math.min(first.x + first.width, other.x + other.width) && Math.max(first.y, other.y) < Math.min(first.y + first.height, other.y + other.height);
    }

    /**
     * Copies the width by height area at srcX, srcY of image to destX, destY by clipping to the
     * destination and drawing the whole image shifted by the source offset. Afterwards the clip is
     * the full GameData screen, not whatever was set before. A source offset outside the image
     * leaves the clipped area empty.
     */
    static void drawClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int destX, final int destY, final int width, final int height) {
        if (image != null) {
            graphics.setClip(destX, destY, width, height);
            graphics.drawImage(image, destX - srcX, destY - srcY, 20);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }

    /**
     * Each pass rebuilds the string around the first match until none is left, so
     * replaceText("a-b-c", "-", "+") takes two passes to give "a+b+c". On any exception the input
     * is returned unchanged.
     */
    public static String replaceText(final String text, final String target, final String replacement) {
        String result = text;
        try {
            while (result.indexOf(target) >= 0) {
                result = result.substring(0, result.indexOf(target)) + replacement + result.substring(result.indexOf(target) + target.length());
            }
        } catch (Exception ex) {
            return text;
        }
        return result;
    }

    /**
     * Four copies shifted 1 pixel right, left, down and up in outlineColor form the outline, and
     * the text in color is drawn last on top; the graphics color stays at color afterward.
     */
    public static void drawOutlinedText(final Graphics graphics, final int color, final int outlineColor, final String text, final int x, final int y, final int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Breaks on spaces, commas, question marks and exclamation marks, and draws line i at y plus i
     * font heights with the same anchor.
     */
    public static void drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int maxWidth, final int anchor, final int color) {
        graphics.setColor(color);
        final Vector wrapLines = wrapLines(text, graphics.getFont(), maxWidth, " ,?!");
        for (int i = 0; i < wrapLines.size(); ++i) {
            graphics.drawString((String) wrapLines.elementAt(i), x, y + graphics.getFont().getHeight() * i, anchor);
        }
        // Overwrites the static count from any earlier call.
        BattleScreen.textLength = wrapLines.size();
    }

    /**
     * Level 1 uses a flat 9, and later levels give 5 per level, so level 2 gets 10. The weapon
     * bonus is added either way: level 3 with weapon 2 gives 15 + 12 = 27.
     */
    public static int getAttack(final int level, final int weapon) {
        return (level == 1) ? (9 + GfxUtil.weaponBonus[weapon]) : (5 * level + GfxUtil.weaponBonus[weapon]);
    }

    /**
     * Example: level 3 with armor 2 gives 24 + 15 + 35 = 74.
     */
    public static int getDefense(final int level, final int armor) {
        return 8 * level + 15 + GfxUtil.armorBonus[armor];
    }

    /**
     * Starts at 24 for level 1 and adds 20 per level, so level 3 gives 64.
     */
    public static int levelThreshold(final int level) {
        return 20 * (level - 1) + 24;
    }

    /**
     * Takes the longest prefix of the remaining text that fits maxWidth, then moves the break back
     * to just after a separator, so the separator ends its line. A newline ends a line early when
     * the text before it fits, and adds an empty element: "a\nb" gives "a", "", "b". If any step
     * throws, the lines found so far are returned.
     */
    public static Vector wrapLines(final String text, final Font font, final int maxWidth, final String separators) {
        Vector vector = new Vector();
        String rest = text;
        // Length of the previous line; the search below starts from it, so it usually moves only a
        // few characters.
        int lastLength = 1;
        try {
            while (!rest.equals("")) {
                int lineEnd = rest.indexOf("\n");
                if (lineEnd > 0 && font.stringWidth(rest.substring(0, lineEnd)) > maxWidth) {
                    lineEnd = -1;
                }
                if (lineEnd == -1) {
                    int end;
                    // The rest is taken whole only when it is shorter than the last line and
                    // fits; a longer rest goes through the search below, which stops at its end.
                    if (lastLength > rest.length() && font.stringWidth(rest) <= maxWidth) {
                        end = rest.length();
                    } else {
                        // Starts at the previous length. It walks up while one more character
                        // still fits, or down while the prefix is too wide.
                        end = Math.min(lastLength, rest.length() - 1);
                        int direction = 1;
                        if (font.stringWidth(rest.substring(0, end)) > maxWidth) {
                            direction = -1;
                        }
                        if (end < rest.length()) {
                            // Stops where the prefix fits and the next character would not, or at
                            // the end of the text.
                            while (font.stringWidth(rest.substring(0, end)) > maxWidth || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth) {
                                end += direction;
                                if (end == rest.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!separators.equals("")) {
                        // If no separator lies before the break, the width-based break is kept and
                        // the word is split.
                        final int fallback = end;
                        if (end < rest.length()) {
                            // Move the break back to the nearest separator character
                            while (separators.indexOf(rest.substring(end - 1, end)) == -1) {
                                if (--end == 0) {
                                    end = fallback;
                                    break;
                                }
                            }
                        }
                    }
                    lineEnd = end;
                }
                lastLength = lineEnd;
                vector.addElement(rest.substring(0, lineEnd));
                if (lineEnd == rest.length()) {
                    rest = "";
                } else {
                    rest = rest.substring(lineEnd);
                    // Skips the newline that ended this line and adds an empty element for it.
                    if (rest.substring(0, 1).equals("\n")) {
                        vector.addElement("");
                        rest = rest.substring(1);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("getSubsection:" + ex);
        }
        return vector;
    }

    /**
     * Example: level 5 gives 80 hit points.
     */
    public static int maxHpForLevel(final int level) {
        return 12 * level + 20;
    }
}
