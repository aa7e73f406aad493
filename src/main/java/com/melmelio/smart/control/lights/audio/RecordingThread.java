/*
 * Reads mono 16-bit microphone audio on its own thread at audio priority, turns each buffer into a
 * decibel level and keeps running minimum and maximum levels over windows of about ten seconds.
 * The level and bounds go to the listener at most once every 200 ms. The constructor picks a
 * supported sample rate and sizes the buffer; run() owns the recorder and stops and releases it
 * when the loop ends, which happens after stopRunning() or once the listener is null.
 */
package com.melmelio.smart.control.lights.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

public class RecordingThread extends Thread {

	private int currentSamplingRate = DEFAULT_SAMPLING_RATE;

	private boolean mShouldContinue = true;
    private int mBufferSize;
	private short[] mAudioBuffer;
	AudioListener audioListener;
	public static final int DEFAULT_SAMPLING_RATE = 44100;
	public static double DEFAULT_MAX_VOLUME = -90;
	public static double DEFAULT_MIN_VOLUME = 0;
	long lastAudioReadTimestamp;
	long MIN_DURATION_BETWEEN_AUDIO_READ = 200;
	long MIN_MAX_WINDOW_DURATION = 10 * 1000; // 10 secs
	long lastMinMaxResetTimestamp;

	double maxDbLevel = DEFAULT_MAX_VOLUME;
	double minDbLevel = DEFAULT_MIN_VOLUME;
	double previousMaxDbLevel = DEFAULT_MAX_VOLUME;
	double previousMinDbLevel = DEFAULT_MIN_VOLUME;

	public RecordingThread(AudioListener audioListener) {
		mShouldContinue = true;
		this.audioListener = audioListener;
		currentSamplingRate = getValidSampleRate();
		// The minimum size is in bytes; with 16-bit samples the short buffer holds half that many
		// samples. A size from 1024 to 2047 bytes is raised to 2048, so the buffer holds 1024
		// samples.
		mBufferSize = AudioRecord.getMinBufferSize(currentSamplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if ( mBufferSize >= 1024 && mBufferSize < 2048){
			mBufferSize = 2048;
		}
		if (mBufferSize > 0) {
			mAudioBuffer = new short[mBufferSize / 2];
		} else {
			mAudioBuffer = new short[1024];
		}
	}

	public void setAudioListener(AudioListener audioListener) {
		this.audioListener = audioListener;
	}

	/**
	 * Tries the rates in order and returns the first one the device gives a positive minimum
	 * buffer size for; 44100 is returned if none does.
	 */
	public int getValidSampleRate() {
		int[] mSampleRates = new int[] { 44100, 22050, 11025, 16000, 8000 };
		for (int rate : mSampleRates) {
			int buffer_size = AudioRecord.getMinBufferSize(rate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (buffer_size > 0) {
				return rate;
			}
		}
		return DEFAULT_SAMPLING_RATE;
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
				currentSamplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
		record.startRecording();
		while (shouldContinue()) {

			if (audioListener == null) {
				break;
			}

			// The timestamp only moves when a reading reaches the listener, so after a skipped
			// reading the next pass reads again at once.
			long timedifference = System.currentTimeMillis() - lastAudioReadTimestamp;
			if (timedifference < MIN_DURATION_BETWEEN_AUDIO_READ) {
				continue;
			}
			record.read(mAudioBuffer, 0, mBufferSize / 2);
			double db = getDecibelLevel(mAudioBuffer);

			// An all-zero buffer has an RMS of 0 and log10(0) is negative infinity; such readings
			// change neither bound.
			if (Double.isInfinite(db)) {
				continue;
			}

			// Each bound is checked on its own, so one reading can move both. Max starts at -90 and
			// min at 0, so a first reading of -40 sets both.
			if (db > maxDbLevel) {
				maxDbLevel = db;
			}
			if (db < minDbLevel) {
				minDbLevel = db;
			}

			// These track extremes within the current window and become the live bounds when the
			// window rolls over.
			if (db > previousMaxDbLevel) {
				previousMaxDbLevel = db;
			}
			if (db < previousMinDbLevel) {
				previousMinDbLevel = db;
			}
			if (maxDbLevel == Double.NEGATIVE_INFINITY
					|| enoughWithOneValue()) {
				continue;
			}

			if (audioListener != null) {
				audioListener.updateAudioData(mAudioBuffer, db, minDbLevel,
						maxDbLevel);
			}
			lastAudioReadTimestamp = System.currentTimeMillis();

			// Roll the min/max window over once it has lasted long enough
			if (lastAudioReadTimestamp - lastMinMaxResetTimestamp >= MIN_MAX_WINDOW_DURATION) {
				// The reset timestamp starts at 0, so the first delivered reading rolls the window
				// over right away.
				maxDbLevel = previousMaxDbLevel;
				minDbLevel = previousMinDbLevel;
				previousMaxDbLevel = DEFAULT_MAX_VOLUME;
				previousMinDbLevel = DEFAULT_MIN_VOLUME;
				lastMinMaxResetTimestamp = lastAudioReadTimestamp;
			}

		}
		record.stop();
		record.release();
	}

	/**
	 * True when the maximum equals the minimum, meaning only one level has been seen, so the
	 * listener is not called yet.
	 */
	private boolean enoughWithOneValue() {
		if (minDbLevel == Double.MAX_VALUE || maxDbLevel == minDbLevel) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized together with stopRunning() so a stop requested from another thread is seen by
	 * the loop.
	 */
	private synchronized boolean shouldContinue() {
		return mShouldContinue;
	}

	public synchronized void stopRunning() {
		mShouldContinue = false;
	}

	/**
	 * Samples are scaled to the range -1 to 1, and the RMS is expressed in dB relative to full
	 * scale: an RMS of 0.01 gives -40 and a full-scale signal about 0.
	 */
	private double getDecibelLevel(short[] buffer) {
		double sum = 0;
		for (short sh0rt : buffer) {
			double convertedValue = sh0rt / 32768.0;
			sum += convertedValue * convertedValue;
		}

		double rms = Math.sqrt(sum / buffer.length);
		return 20.0 * (double) Math.log10(rms);
	}

}
