import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays background music and sound effects through MIDP players.
 */
final class SoundManager {

	/** Slot in the music player array that is used. */
	private static short musicSlot = 0;

	/** Array consisting of all of the sound player objects */
	private static Player[] soundPlayers = new Player[21];

	/** Array consisting of all of the music player objects */
	private static Player[] musicPlayers = new Player[1];

	/** The sound effect currently being played, or -1 if none. */
	private static int currentEffect = -1;

	/**
	 * Package-visible. disable() also stops playback, but writing this field directly does not.
	 */
	static boolean enabled = true;

	/**
	 * Indicates whether sounds are enabled or disabled.
	 * 
	 * @return Whether sounds are currently enabled.
	 */
	public static final boolean isEnabled() {
		return SoundManager.enabled;
	}

	/** Disables sounds and stops everything that is playing. */
	public static final void disable() {
		SoundManager.enabled = false;
		SoundManager.stopAll();
	}

	/** Enables sounds. */
	public static final void enable() {
		SoundManager.enabled = true;
	}

	/**
	 * Loads a MIDI track into the music slot.
	 * 
	 * @param track
	 *            -Music file name
	 */
	public static final void loadMusic(String track) {
		try {
			// The resource is looked up as "/<track>.mid", so "title" becomes "/title.mid". On any
			// exception the trace is printed and the slot keeps its previous player.
			InputStream mid = "".getClass().getResourceAsStream(
					new StringBuffer().append("/").append(track).append(".mid")
							.toString());
			musicPlayers[musicSlot] = Manager.createPlayer(mid, "audio/midi");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the effect "/<id>.mid" into its slot, as a fresh player; the old one is closed.
	 */
	private static final void loadSound(int id) throws Exception {
		if (null != soundPlayers[id])
			soundPlayers[id].close();
		soundPlayers[id] = Manager.createPlayer("".getClass().getResourceAsStream(
				new StringBuffer().append("/").append(id).append(".mid").toString()), "audio/midi");
	}

	/**
	 * Stops everything that is playing, then loads and starts
	 * a music track.
	 * 
	 * @param track
	 *            -Music file name
	 * @param loopCount
	 *            -Amount of times the music should loop
	 */
	public static final void playMusic(String track, int loopCount) {

		if (!SoundManager.enabled)
			return;
		SoundManager.stopAll();
		try {
			SoundManager.loadMusic(track);
			musicPlayers[musicSlot].realize();
			musicPlayers[musicSlot].setLoopCount(loopCount);
			musicPlayers[musicSlot].start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plays a sound effect. Effects 5 to 13 always restart playback;
	 * other effects only play if they are higher than the current
	 * effect or the current effect is no longer playing.
	 * 
	 * @param effectOffset Index of the sound effect player.
	 */
	public static final void playSound(int effectOffset) {

		if (!SoundManager.enabled)
			return;
		try {
			if ((effectOffset > 4) && (effectOffset < 14)) {
				SoundManager.stopAll();
				SoundManager.loadSound(effectOffset);
				soundPlayers[effectOffset].realize();
				soundPlayers[effectOffset].start();
				currentEffect = effectOffset;
			} else if (effectOffset > currentEffect) {
				SoundManager.stopAll();
				SoundManager.loadSound(effectOffset);
				soundPlayers[effectOffset].realize();
				soundPlayers[effectOffset].start();
				currentEffect = effectOffset;
			} else if (soundPlayers[currentEffect].getState() == Player.STARTED) {

			} else {
				SoundManager.stopAll();
				SoundManager.loadSound(effectOffset);
				soundPlayers[effectOffset].realize();
				soundPlayers[effectOffset].start();
				currentEffect = effectOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for stopping all background music and sound effects that are playing
	 * at the moment
	 */
	public static final void stopAll() {
		try {
			// Sound players are only stopped and deallocated, so they stay in the array; one that
			// played to its end may be closed already and is passed over. The music
			// player is also closed and set to null, so loadMusic must run again before music can
			// restart.
			for (int a = (soundPlayers.length) - 1; a >= 0; a--) {
				if (null != soundPlayers[a] && soundPlayers[a].getState() != Player.CLOSED) {
					soundPlayers[a].stop();
					soundPlayers[a].deallocate();
				}
			}
			// The music slot is null after an earlier stopAll or a failed load, and the check
			// skips it.
			if (musicPlayers[musicSlot] != null) {
				musicPlayers[musicSlot].stop();
				musicPlayers[musicSlot].deallocate();
				if (musicPlayers[musicSlot].getState() != Player.CLOSED)
					musicPlayers[musicSlot].close();
				musicPlayers[musicSlot] = null;
			}
		
			// After this, every effect index above -1 counts as higher than the current one.
			currentEffect = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
