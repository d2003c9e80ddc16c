/*
 * Holds shared constant tables and static runtime settings that other classes read: per-level
 * number rows, item stats with matching name and effect strings, palettes, an arc offset curve, a
 * shared Random, the screen size, a small system font and its height, and text encoding names.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameData {

    public static final int[][] levelStats = {
        {8, 15, 20}, {15, 25, 40}, {25, 35, 60}, {35, 45, 80}, {42, 55, 100}, {51, 65, 120},
        {60, 75, 140},
        {69, 85, 160},
        {78, 95, 180},
        {87, 105, 200},
        {96, 115, 220},
        {105, 125, 240},};
    public static final byte[] frameSizes = {9, 9, 15, 15};
    public static final int[] colors = {16776955, 16758019};
    public static final byte[] spriteSizes = {8, 8, 8, 8};
    public static final int[][] palettes = {{0, 16777215}, {16134668, 16158732}, {3976041, 16777215}};
    public static final int[][] itemStats = {{1, 25, 30}, {1, 50, 50}, {1, 100, 100}, {2, 5, 100}, {4, 5, 100}, {24, 5, 200}};
    /**
     * Both this table and itemStats have six rows in the same order, and the effect amounts shown
     * here match itemStats' middle column (25, 50, 100, 5, 5, 5).
     */
    public static final String[][] itemNames = {
        {"止血药", "+HP  25"},
        {"金创药", "+HP 50"},
        {"云南白药", "+HP 100"},
        {"青龙丹", "+攻击 +5"},
        {"玄武丹", "+防御 +5"},
        {"护身符", "战斗中提升攻防+5"},};
    /**
     * Has 23 entries that rise from 0 to a peak of 60 in the middle and then fall back in mirror
     * order.
     */
    public static final int[] arcOffsets = {0, 10, 19, 28, 37, 44, 50, 53, 56, 58, 59, 60, 60, 59, 58, 56, 53, 50, 44, 37, 28, 19, 10};
    static Random random = new Random();
    static int screenWidth = 0;
    static int screenHeight = 0;
    /**
     * Arguments 0, 0, 8 are the MIDP constants for the system face, plain style and small size;
     * fontHeight is read from this font once, when the class loads.
     */
    static Font font = Font.getFont(0, 0, 8);
    static int fontHeight = font.getHeight();
    static String encoding = "UTF-8";
    static String fallbackEncoding = "ISO-8859-1";
    static boolean useGateway = true;
}
