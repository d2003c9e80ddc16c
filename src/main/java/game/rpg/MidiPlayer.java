/*
 * Plays game music from MIDI resources, one track at a time, across eight track slots. playTrack
 * first stops, frees and closes every slot through releaseAll. It then builds a fresh player for
 * the requested slot, realizes, prefetches and starts it. Nothing happens while the game's
 * player.soundOn flag is off or the slot number is negative.
 */
package game.rpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    GameCanvas game;
    /**
     * Indexed by track number 0 to 7; a null slot has no player loaded.
     */
    Player[] players;

    public MidiPlayer(GameCanvas gameCanvas) {
        this.game = gameCanvas;
        this.players = new Player[8];
    }

    /**
     * True only when the slot holds a player in the MMAPI STARTED state (400).
     */
    public final boolean isPlaying(byte v) {
        return this.players[v] != null
                && this.players[v].getState() == 400;
    }

    private void closePlayer(byte v) {
        try {
            if (this.players[v] != null) {
                this.players[v].stop();
                this.players[v].close();
                this.players[v] = null;
            }
        } catch (Exception _ex) {
        }
    }

    private void loadPlayer(byte v) {
        try {
            // Slot v maps to resource number v + 1, so slot 0 reads /res/1.mid.
            InputStream mis = this.getClass().getResourceAsStream("/res/" + (v + 1) + ".mid");
            this.players[v] = Manager.createPlayer(mis, "audio/midi");
        } catch (Exception e) {
            System.out.println("DDGAudio Constructor: " + e);
        }
        // Slots 0, 1, 6 and 7 loop without end (loop count -1); all other slots play once.
        if (v == 0 || v == 1 || v == 6 || v == 7) {
            this.players[v].setLoopCount(-1);
        } else {
            this.players[v].setLoopCount(1);
        }
    }

    public final void playTrack(byte v) {
        if (this.game.player.soundOn) {
            if (v >= 0) {
                // Releasing every slot before loading means the new track is the only player left
                // holding audio resources.
                this.releaseAll();
                this.closePlayer(v);
                try {
                    this.loadPlayer(v);
                    this.players[v].realize();
                    this.players[v].prefetch();
                } catch (Exception exception1) {
                }
            }
            if (v >= 0) {
                try {
                    this.players[v].stop();
                    this.players[v].start();
                } catch (Exception _ex) {
                }
            }

        }
    }

    public final void releaseAll() {
        for (byte b = 0; b < this.players.length; b++) {
            this.deallocatePlayer(b);
            this.closePlayer(b);
        }

    }

    private void deallocatePlayer(byte v) {
        try {
            if (this.players[v] != null) {
                this.players[v].stop();
                this.players[v].deallocate();
            }
        } catch (Exception _ex) {
        }
    }

}
