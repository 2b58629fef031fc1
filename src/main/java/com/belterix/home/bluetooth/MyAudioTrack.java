/*
 * Wraps a single streaming AudioTrack behind three synchronized methods. Prepare, write and
 * release called from different threads therefore never overlap, and a write after release finds
 * no track and does nothing.
 */
package com.belterix.home.bluetooth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the monitor's heart sound: a streaming AudioTrack fed with the PCM that ADPCM.decodeAdpcm
 * produces, i.e. 16-bit signed little-endian PCM, mono, 8000 Hz (100 samples = 200 bytes per
 * sound packet). BluetoothService keeps one instance and prepares it for every connection.
 */
public class MyAudioTrack {

	private static final int SAMPLE_RATE = 8000;

	private AudioTrack mAudioTrack;

	/**
	 * Creates the track and starts playing. A track left over from an earlier connection (whose
	 * release never ran) is released first.
	 */
	public synchronized void prepareAudioTrack() {
		releaseAudioTrack();
		// The buffer is twice the minimum the platform reports for this format, leaving room to
		// queue several packets before write blocks.
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * minSize,
				AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	/**
	 * Queues len bytes of PCM from buf[off]. Blocks until they fit in the track's buffer.
	 */
	public synchronized void writeAudioTrack(byte[] buf, int off, int len) {
		if (mAudioTrack != null) {
			mAudioTrack.write(buf, off, len);
		}
	}

	public synchronized void releaseAudioTrack() {
		if (mAudioTrack != null) {
			// Stopped before release, and the field is cleared so that a second release call does
			// nothing.
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
