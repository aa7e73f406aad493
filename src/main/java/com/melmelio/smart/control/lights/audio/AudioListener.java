package com.melmelio.smart.control.lights.audio;

/**
 * Receives each audio reading of a RecordingThread: the samples read, their level in dB and the
 * lowest and highest levels of the current window.
 */
public interface AudioListener {
	void updateAudioData(short[] buffer, double db, double minDb, double maxDb);
}
