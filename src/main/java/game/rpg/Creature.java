/*
 * Moves and draws one patrolling enemy on a map screen. The constructor sets it at startX with a
 * random Y inside the map band from MapData.ranges. move() steps it along Y, X or both and bounces
 * it off the band edges or its horizontal span. draw() turns the facing bits that move() flips
 * into a sprite-sheet row, then draws a shadow and the current frame into the game's back buffer.
 */
package game.rpg;

import java.util.Random;

public final class Creature {
    MapScreen screen;
    int index;
    Quad body = new Quad();
    int facing = 1;   // bit0=左右, bit1=上下
    int baseY;      // 基准 Y
    int startX = 0; // 移动范围起始 X
    int travelRange; // 移动范围距离
    byte moveMode; // 0=垂直, 1=水平, 2=双向
    int frameTick = 0;
    int speedX = 3;
    int speedY = 2;
    byte visible = 1;
    // 动画帧尺寸 [宽, 高]
    static final int[][] frameSizes = {
        {23, 35},
    };
    public Creature(MapScreen mapScreen, int index, int baseY, int moveMode, int startX, int travelRange) {
        this.screen = mapScreen;
        this.index = index;
        this.baseY = baseY;
        if (screen.enemyImages[this.index] == null) {
            screen.loadEnemyImage(this.index);
        }
        this.moveMode = (byte) moveMode;
        this.startX = startX;
        this.body.x = this.startX;
        // Adding twice startX to the time seed gives creatures built in the same millisecond at
        // different startX values different Y positions.
        Random rand = new Random(System.currentTimeMillis() + this.startX * 2);
        int random = Math.abs(rand.nextInt());
        int heightRange = MapData.ranges[this.screen.mapIndex][0] - MapData.ranges[this.screen.mapIndex][1] - 10;
        // offsetY falls in [bottom, top - 11]. For map 0 that is 12..35, which puts y
        // between H - 40 and H - 17.
        int offsetY = random % heightRange + MapData.ranges[this.screen.mapIndex][1];
        this.body.y = GameData.screenHeight - offsetY - 5;
        this.travelRange = travelRange;
        // Type 0 takes its vertical direction from the parity of offsetY and starts with bit 0
        // clear, so it heads left; other types keep facing 1, heading right with y decreasing.
        if (this.index == 0) {
            this.facing = offsetY % 2 == 0 ? 0 : 2;
        }
        // The box is 19 by 9 while a frame is 23 by 35, and draw() aligns their bottoms: with y =
        // 100 the sprite spans y 74 to 109.
        this.body.width = 19;
        this.body.height = 9;
    }
    public final void move() {
        // 移动方向: ±1 决定左右/上下，无随机切换
        if (this.moveMode == 0 || this.moveMode == 2) {
            int dir = (this.facing & 2) == 2 ? 1 : -1;
            this.body.y += dir * this.speedY;
            // 边界检查 — Y 基于画面高度
            if (this.body.y < GameData.screenHeight - MapData.ranges[this.screen.mapIndex][0]) {
                this.body.y = GameData.screenHeight - MapData.ranges[this.screen.mapIndex][0];
                this.facing ^= 2;  // 碰顶：切换方向
            } else if (this.body.y > GameData.screenHeight - MapData.ranges[this.screen.mapIndex][1] - this.body.height) {
                this.body.y = GameData.screenHeight - MapData.ranges[this.screen.mapIndex][1] - this.body.height;
                this.facing ^= 2;  // 碰底：切换方向
            }
        }
        if (this.moveMode == 1 || this.moveMode == 2) {
            int prev = (this.facing & 1) == 1 ? 1 : -1;
            this.body.x += prev * this.speedX;
            if (this.body.x < this.startX) {
                this.body.x = this.startX;
                this.facing ^= 1;  // 碰左：切换方向
            } else if (this.body.x > this.startX + this.travelRange) {
                this.body.x = this.startX + this.travelRange;
                this.facing ^= 1;  // 碰右：切换方向
            }
        }
    }
    public final void draw() {
        frameTick++;
        int objSrcRow = 0;
        int objectHeight = 0;
        // 按移动方式和朝向选择源图行
        if (this.moveMode == 1 || this.moveMode == 2) {
            // Row 0 is used with bit 0 clear and row 1 with it set; vertical-only creatures use
            // row 2 while y decreases and row 3 while it increases.
            objSrcRow = (this.facing & 1) == 1 ? frameSizes[this.index][1] : 0;
        } else if (this.moveMode == 0) {
            int dir = (this.facing & 2) == 2 ? 3 : 2;
            objSrcRow = dir * frameSizes[this.index][1];
        }
        objectHeight = frameSizes[this.index][1];
        // 计算当前动画帧的 X 坐标 (每4帧切换一次，共4帧)
        int objSrcX = ((frameTick / 4) % 4 + 1) * frameSizes[this.index][0];
        // The shadow is drawn before the sprite so the sprite covers it. The sprite's bottom edge
        // sits at y + height.
        if (screen.enemyImages[this.index] == null) {
            screen.loadEnemyImage(this.index);
        }
        // 绘制阴影
        screen.game.backGraphics.drawImage(screen.shadowImage,
            this.body.x - screen.cameraX + (MapScreen.cellSize[0] - MapScreen.padding[0]) / 2,
            this.body.y + 2, 20);
        // 绘制敌人
        GfxUtil.drawClipped(screen.game.backGraphics, screen.enemyImages[this.index],
            objSrcX, objSrcRow,
            this.body.x - screen.cameraX,
            this.body.y + this.body.height - objectHeight,
            frameSizes[this.index][0], objectHeight);
    }
}
