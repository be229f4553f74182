package MILE;

import javax.microedition.media.Player;

/** A loaded sound and its player. */
final class Sound {
    Player player;

    /** Prefetches the player so that a later start does not wait on it. */
    void prepare() {
        if (player == null) return;
        try {
            // A failed prefetch is only logged. The sound stays unprepared, and play goes on.
            player.prefetch();
        } catch (Exception ex) {
            System.out.println("PrepareSound Error: " + ex.toString());
        }
    }
}
