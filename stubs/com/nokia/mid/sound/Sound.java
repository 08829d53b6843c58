package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which MicroEmulator does not serve. The phone's speaker
 * is a device, so nothing is heard: play and stop only report state 0 (playing) and 1 (stopped)
 * to the listener.
 */
public class Sound {

	private SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		if (listener != null) listener.soundStateChanged(this, 0);
	}

	public void stop() {
		if (listener != null) listener.soundStateChanged(this, 1);
	}

	public void release() {
	}
}
