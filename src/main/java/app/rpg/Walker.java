package app.rpg;

import java.util.Random;

/**
 * A walker that patrols within defined bounds.
 * Supports horizontal, vertical, and bidirectional movement
 * with bounce-back off boundaries and looping sprite animation.
 */
public class Walker {
    int frame;
    /** Reference to the level this walker belongs to */
    Level level;
    int baseY = 0;
    /** Sprite index for this walker */
    int index;
    /** Animation tick counter */
    int tick;
    /** Current movement direction (bitmask) */
    int direction;
    /** Starting X position of the bounding range */
    int originX;
    int counter;
    /** Horizontal step size per update */
    int stepSize;
    /** Vertical step size per update */
    int step;
    byte mode;
    /** Movement axis phase: 0=vertical, 1=horizontal, 2=bidirectional */
    byte phase;
    byte flags;
    Position size;
    Position pos;
    /** Maximum horizontal travel distance */
    int maxDistance;

    /**
     * Create a walker with configurable movement parameters.
     */
    public Walker(Level level, int index, int range, int phase, int originX, int maxDistance) {
        this.speed = 0;
        this.frame = 0;
        this.tick = 0;
        this.direction = 1;
        this.originX = 0;
        this.counter = 0;
        this.stepSize = 3;
        this.step = 2;
        this.size = new Position();
        this.pos = new Position();
        this.mode = 1;
        this.flags = 0;
        this.level = level;
        this.index = index;
        this.range = range;
        // Loads the sprite on first use so that draw() finds it already present.
        if (this.level.sprites[this.index] == null) {
            this.level.loadSprite(this.index);
        }
        this.phase = (byte) phase;
        this.originX = originX;
        this.pos.x = originX;
        // The modulus bounds[stage][0] - bounds[stage][1] - 10 must be positive. For bounds {100,
        // 20} it is 70, giving an offset in 20..89.
        int offset = Math.abs(new Random(System.currentTimeMillis() + originX * 2).nextInt())
                % (Config.bounds[this.level.stage][0] - Config.bounds[this.level.stage][1] - 10)
                + Config.bounds[this.level.stage][1];
        this.pos.y = Clock.now - offset - 5;
        this.maxDistance = maxDistance;
        if (this.index == 0) {
            // Only sprite 0 gets a start direction from the offset's parity. Both choices clear
            // bit 0, so x starts decreasing, and bit 1 picks the vertical sense.
            this.direction = (offset % 2 == 0) ? 0 : 2;
        }
        // bounce() reads this height to keep the bottom edge inside the vertical window.
        this.pos.width = 19;
        this.pos.height = 9;
    }

    /**
     * Create a walker bound to a level only.
     */
    public Walker(Level level) {
        this.speed = 0;
        this.frame = 0;
        this.tick = 0;
        this.direction = 1;
        this.originX = 0;
        this.counter = 0;
        this.stepSize = 3;
        this.step = 2;
        this.size = new Position();
        this.pos = new Position();
        this.mode = 1;
        this.flags = 0;
        this.level = level;
    }

    /** Sprite frame size table: [spriteIndex][width, height] */
    static final int[][] SPRITE_SIZES = new int[][]{
            {23, 35}
    };
    int range;
    int speed;

    /**
     * Bounce the walker off horizontal/vertical boundaries.
     */
    public void bounce() {
        // Bit 1 of direction selects +step or -step on y. For Clock.now 300, bounds {100, 20} and
        // height 9, y is clamped to 200..271, and bit 1 flips at either edge.
        if (this.phase == 0 || this.phase == 2) {
            this.pos.y += this.step * (((this.direction & 2) == 2) ? 1 : -1);
            if (this.pos.y < Clock.now - Config.bounds[this.level.stage][0]) {
                this.pos.y = Clock.now - Config.bounds[this.level.stage][0];
                this.direction ^= 2;
            } else if (this.pos.y > Clock.now - Config.bounds[this.level.stage][1] - this.pos.height) {
                this.pos.y = Clock.now - Config.bounds[this.level.stage][1] - this.pos.height;
                this.direction ^= 2;
            }
        }

        // Bit 0 selects the x sense. x is kept within originX..originX+maxDistance, and bit 0
        // flips on reaching either end.
        if (this.phase == 1 || this.phase == 2) {
            this.pos.x += this.stepSize * (((this.direction & 1) == 1) ? 1 : -1);
            if (this.pos.x < this.originX) {
                this.pos.x = this.originX;
                this.direction ^= 1;
            } else if (this.pos.x > this.originX + this.maxDistance) {
                this.pos.x = this.originX + this.maxDistance;
                this.direction ^= 1;
            }
        }
    }

    /**
     * Render the walker sprite with animation.
     */
    public void draw() {
        this.tick++;
        int animOffset = 0;
        int directionOffset = 0;
        // The row is picked in frame heights: horizontal phases use row 0 or 1 by bit 0, and
        // vertical movement uses row 2 or 3 by bit 1.
        if (this.phase == 1 || this.phase == 2) {
            directionOffset = ((this.direction & 1) == 1) ? SPRITE_SIZES[this.index][1] : 0;
        } else if (this.phase == 0) {
            if ((this.direction & 2) == 2) {
                directionOffset = 3 * SPRITE_SIZES[this.index][1];
            } else {
                directionOffset = 2 * SPRITE_SIZES[this.index][1];
            }
        }

        // Each frame is held for 4 ticks, cycling through columns 1..4 and never column 0. For
        // tick 9: 9/4=2, 2%4=2, +1=3, so the offset is 3*23=69.
        animOffset = (this.tick / 4 % 4 + 1) * SPRITE_SIZES[this.index][0];
        if (this.level.sprites[this.index] == null) {
            this.level.loadSprite(this.index);
        }
        // The background is shifted by half the gap between screen and sprite size, so it lines up
        // with the centred view.
        this.level.game.graphics.drawImage(
                this.level.background,
                this.pos.x - this.level.scrollX + (Level.screenSize[0] - Level.spriteSize[0]) / 2,
                this.pos.y + 2, 20);
        // The frame's bottom is aligned with the walker's bottom edge: y + 9 - 35 puts the sprite
        // top 26 above pos.y.
        Sprites.draw(
                this.level.game.graphics,
                this.level.sprites[this.index],
                animOffset,
                directionOffset,
                this.pos.x - this.level.scrollX,
                this.pos.y + this.pos.height - SPRITE_SIZES[this.index][1],
                SPRITE_SIZES[this.index][0],
                SPRITE_SIZES[this.index][1]);
    }
}
