/*
 * Supplies a MIDI device provider whose one device stands in as the synthesizer, so MIDI playback
 * has somewhere to send its events. The static block names that device as the default synthesizer
 * through a system property and lists the providers once. Each getDevice call makes a new Out,
 * which accepts every lifecycle call and acts only in send, recording the key of each sounding
 * note into the shared notes list.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.Patch;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * The test machine's synthesizer: it has no sound device, so the MIDI players MicroEmulator makes
 * send their events here, and the notes they start are listed in order.
 */
public class MidiOut extends MidiDeviceProvider {

	/**
	 * Each add is guarded by the list's own lock; a reader iterating it must hold that lock too.
	 */
	static final List<Integer> notes = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	private static final MidiDevice.Info INFO = new MidiDevice.Info("Test MIDI out", "tests",
			"lists the notes played", "1") {
	};

	static {
		// The value names the provider class and, after the '#', the device name that
		// MidiSystem.getSynthesizer should pick.
		System.setProperty("javax.sound.midi.Synthesizer", "MidiOut#Test MIDI out");
		// Lists the providers once from this thread, whose class loader sees this one.
		javax.sound.midi.MidiSystem.getMidiDeviceInfo();
	}

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		return new Out();
	}

	private static final class Out implements Synthesizer, Receiver {
		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		/**
		 * -1 reports that timestamps are not supported.
		 */
		public long getMicrosecondPosition() {
			return -1;
		}

		/**
		 * -1 means any number of receivers; with no transmitters allowed, getTransmitter below
		 * always throws.
		 */
		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public Receiver getReceiver() {
			return this;
		}

		public List<Receiver> getReceivers() {
			return Collections.<Receiver>singletonList(this);
		}

		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException("output only");
		}

		public List<Transmitter> getTransmitters() {
			return Collections.<Transmitter>emptyList();
		}

		public int getMaxPolyphony() {
			return 16;
		}

		public long getLatency() {
			return 0;
		}

		public MidiChannel[] getChannels() {
			return new MidiChannel[0];
		}

		public VoiceStatus[] getVoiceStatus() {
			return new VoiceStatus[0];
		}

		public boolean isSoundbankSupported(Soundbank soundbank) {
			return false;
		}

		public boolean loadInstrument(Instrument instrument) {
			return false;
		}

		public void unloadInstrument(Instrument instrument) {
		}

		public boolean remapInstrument(Instrument from, Instrument to) {
			return false;
		}

		public Soundbank getDefaultSoundbank() {
			return null;
		}

		public Instrument[] getAvailableInstruments() {
			return new Instrument[0];
		}

		public Instrument[] getLoadedInstruments() {
			return new Instrument[0];
		}

		public boolean loadAllInstruments(Soundbank soundbank) {
			return false;
		}

		public void unloadAllInstruments(Soundbank soundbank) {
		}

		public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
			return false;
		}

		public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
		}

		/**
		 * A NOTE_ON with velocity 0 means note off in MIDI, so only positive velocities are kept;
		 * getData1 is the key number.
		 */
		public void send(MidiMessage message, long timeStamp) {
			if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON
					&& ((ShortMessage) message).getData2() > 0) {
				notes.add(new Integer(((ShortMessage) message).getData1()));
			}
		}
	}
}
