// Stand-in for the device's Nokia UI API tone player (com.nokia.mid.sound.Sound), which no registry
// serves. This host has no tone hardware: it keeps the tune and whether it is playing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		playing = data != null && data.length > 0;
	}

	public void stop() {
		playing = false;
	}
}
