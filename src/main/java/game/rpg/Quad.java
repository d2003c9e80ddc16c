/*
 * A plain mutable rectangle of x, y, width and height; the no-argument constructor gives a
 * zero-size rectangle at the origin.
 */
package game.rpg;

final class Quad {

    public int height;
    public int width;
    public int y;
    public int x;

    public Quad(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Quad() {
        height = 0;
        width = 0;
        y = 0;
        x = 0;
    }
}
