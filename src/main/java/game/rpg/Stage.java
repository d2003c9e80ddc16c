/*
 * Stages that reset, switch active on or off, and report a state byte.
 */
package game.rpg;

public interface Stage {
    void reset();

    void setActive(final boolean isActive);

    byte getState();
}
