/*
 * Plays one tone-format melody through the Nokia Sound API. init builds the Sound from the byte
 * table. play starts it only while sound is on and remembers it. stop, or turning sound off, halts
 * the remembered Sound. init must run before play, because play dereferences currentSound.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.midlet.MIDlet;

public final class SoundPlayer {
	public static byte melody[] = { 2, 74, 58, 64, 4, 0,
			-75, 32, 97, -92, 32, 86, 4, 32, 98, 4, 32,
			106, 4, 32, -94, 44, 32, -124, -104, 105, 8,
			21, -127, 8, 24, -127, 8, 26, -127, 8, 21, -127,
			8, 19, -119, 6, 16, -95, -122, -112, -127, 88, 16,
			-127, -120, 16, -127, -88, -107, -127, 8, 19, -127,
			8, 17, -119, 56, 16, -127, 24, 16, -126, 13, 68,
			-62, 8, 32, -125, 18, 97, -92, 32, 86, 4, 32,
			98, 4, 32, 106, 4, 32, -94, 45, 32, -62, 16,
			73, -122, -112, -127, 88, 16, -127, -120, -102, -127,
			8, 21, -119, 56, 16, 97, 8, 24, 105, 8, 21,
			-127, 8, 24, -127, 8, 26, -127, 8, 21, -119, 56,
			-111, -119, 56, 16, -127, 24, 16, -126, 13, 68, -62,
			64, 0 };
	private static Sound currentSound, lastSound = null;
	private static boolean soundOn = true;

	public static final void setSoundOn(boolean on) {
		soundOn = on;
		// Turning sound off also stops anything that is already playing.
		if (!soundOn && lastSound != null) {
			lastSound.stop();
		}
	}

	public static final void init(MIDlet m) {
		try {
			// A failure here is only printed, which leaves currentSound null.
			currentSound = createSound(m, melody);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void play() {
		if (soundOn) {
			currentSound.play(0);
			// Remembered here so that stop and setSoundOn can halt it later.
			lastSound = currentSound;
		}
	}

	public static final Sound createSound(MIDlet m, byte[] melodyData) throws Exception {
		return new Sound(melodyData, Sound.FORMAT_TONE);
	}

	public static final void stop() {
		if (soundOn && lastSound != null) {
			lastSound.stop();
		}
	}
}
