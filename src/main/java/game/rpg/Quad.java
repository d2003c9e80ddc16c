package game.rpg;

final class Quad {

    public int fourth;
    public int second;
    public int fourth2;
    public int third;

    /**
     * Parameters come in the order third, fourth2, second, fourth, not in field order.
     */
    public Quad(int third, int fourth2, int second, int fourth) {
        this.third = third;
        this.fourth2 = fourth2;
        this.second = second;
        this.fourth = fourth;
    }

    public Quad() {
        fourth = 0;
        second = 0;
        fourth2 = 0;
        third = 0;
    }
}
