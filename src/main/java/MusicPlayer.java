/*
 * Plays MIDI resources through MIDP's Manager. play runs "/<name>.mid" on one reusable Player,
 * while playSlot keeps one Player per slot 0–20, loaded from "/<id>.mid". Every start calls
 * stopAll first. disable also calls stopAll, and play and playSlot do nothing until enable is
 * called.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer {
    // members
    private static Player[] players = new Player[1];
    private static int lastSlot = -1; // last slot started
    private static Player[] slotPlayers = new Player[21];

    /**
     * Never changed, so the single player always lives in players[0].
     */
    private static short index = 0;

    static boolean enabled = true;

    // static logic
    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void disable() {
        enabled = false;

        stopAll();
    }

    public static final void enable() {
        enabled = true;
    }

    public static final void loadPlayer(String resourceName) {
        InputStream is;

        try {
            is = "".getClass().getResourceAsStream(new StringBuffer()
                    .append("/").append(resourceName).append(".mid").toString());
            // play has just nulled this entry through stopAll, so if loading fails, the realize
            // that follows throws and play's catch reports it.
            players[index] = Manager.createPlayer(is, "audio/midi");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void play(String resourceName, int loopCount) {
        if (enabled) {
            stopAll();

            try {
                loadPlayer(resourceName);

                players[index].realize();
                players[index].setLoopCount(loopCount);
                players[index].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void playSlot(int id) {
        if (enabled) {
            InputStream is;

            try {
                stopAll();

                // load
                is = "".getClass().getResourceAsStream(new StringBuffer()
                        .append("/").append(id).append(".mid").toString());
                // A fresh Player replaces any earlier one in this slot. stopAll has already
                // stopped and deallocated the old one, which is closed here.
                if (slotPlayers[id] != null) {
                    slotPlayers[id].close();
                }
                slotPlayers[id] = Manager.createPlayer(is, "audio/midi");

                // init
                slotPlayers[id].realize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Slots 5 to 13 start without the lastSlot comparison below.
                if (id > 4 && id < 14) {
                    stopAll();
                    slotPlayers[id].start();
                    lastSlot = id;

                    return;
                }

                if (id > lastSlot) {
                    stopAll();
                    slotPlayers[id].start();
                    lastSlot = id;
                } else {
                    if (slotPlayers[lastSlot].getState() != Player.STARTED) {
                        stopAll();
                        slotPlayers[id].start();
                        lastSlot = id;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void stopAll() {
        try {

            // Slot players are stopped and deallocated but kept, so playSlot can close them before
            // replacing them; the single player is also closed and dropped. One try covers the
            // whole method, so an exception skips the remaining players and the reset of lastSlot.
            for (int i = slotPlayers.length - 1; i >= 0; i--) {
                if (slotPlayers[i] != null) {
                    slotPlayers[i].stop();
                    slotPlayers[i].deallocate();
                }
            }

            if (players[index] != null) {
                players[index].stop();
                players[index].deallocate();

                if (players[index].getState() != Player.CLOSED) {
                    players[index].close();
                }

                players[index] = null;
            }

            lastSlot = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
