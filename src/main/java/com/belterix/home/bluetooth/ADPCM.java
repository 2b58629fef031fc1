/*
 * Decodes one IMA ADPCM block per call. The predictor and step index come from the packet's header
 * bytes. Each 4-bit code then adjusts the predictor by a step-scaled difference and moves the step
 * index, and every updated predictor is written out as one PCM sample.
 */
package com.belterix.home.bluetooth;

/**
 * Standard IMA ADPCM decoder for the monitor's heart-sound packets (type 0x09, 114 bytes).
 * <p>
 * Packet layout read by decodeAdpcm, offsets relative to srcOff (0 in BluetoothService, where src
 * is the whole packet from its 'Z','Z' header):
 * <ul>
 * <li>[0..8] packet header ('Z','Z',0x01, length, type 0x09, ...), not read;</li>
 * <li>[9..10] initial predictor, a signed 16-bit value, little-endian;</li>
 * <li>[11] initial step index, 0..88 (larger values are taken as 88);</li>
 * <li>[12] reserved, not read;</li>
 * <li>[13..62] 50 bytes of ADPCM codes, two 4-bit codes per byte, low nibble first;</li>
 * <li>[63..113] not read (the last byte is the packet checksum).</li>
 * </ul>
 * The predictor and step index are reset from [9..11] for every packet, so no state is kept
 * between packets. The header predictor is not itself output: the first sample is the predictor
 * updated by the first code.
 * <p>
 * Output: {@code samples} (100) samples of signed 16-bit little-endian mono PCM, that is
 * 2 * samples = 200 bytes written to dst[dstOff .. dstOff + 199]. MyAudioTrack plays them as 16-bit
 * PCM mono at 8000 Hz.
 */
public class ADPCM {

	/** IMA ADPCM tables, shared with the encoder of the monitor's stand-in. */
	public static final int[] INDEX_TABLE = {
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8
	};

	/**
	 * 89 steps, indexes 0 to 88, which is why the index is clamped to that range everywhere below.
	 */
	public static final int[] STEP_TABLE = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
		5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	/** Offset of the block header (predictor and step index) in the packet. */
	private static final int HEADER_OFFSET = 9;
	/** Offset of the first code byte in the packet. */
	private static final int CODE_OFFSET = 13;

	/**
	 * Decodes one sound packet.
	 *
	 * @param dst     receives 2 * samples bytes of 16-bit little-endian PCM from dstOff
	 * @param src     the whole packet, starting at srcOff
	 * @param samples number of samples (4-bit codes) to decode, 100 per packet
	 * @param bagLen  length of the packet (114); the layout above fixes where the data is, so it
	 *                is not needed for decoding
	 */
	public static void decodeAdpcm(byte[] dst, int dstOff, byte[] src, int srcOff, int samples, int bagLen) {
		int header = srcOff + HEADER_OFFSET;
		// The cast to short sign-extends the little-endian pair: bytes 0x30, 0xF8 give 0xF830,
		// which is -2000.
		int predictor = (short) ((src[header] & 0xFF) | ((src[header + 1] & 0xFF) << 8));
		// Clamped only upward, because & 0xFF already makes the value non-negative.
		int index = Math.min(src[header + 2] & 0xFF, 88);

		int codes = srcOff + CODE_OFFSET;
		int out = dstOff;
		for (int i = 0; i < samples; i++) {
			// Sample i lives in byte i/2, with even i taking the low nibble and odd i the high
			// one. So 100 samples read 50 bytes, and src must hold srcOff + 13 + ceil(samples/2)
			// bytes.
			int value = src[codes + i / 2] & 0xFF;
			int code = (i % 2 == 0) ? (value & 0x0F) : (value >> 4);

			int step = STEP_TABLE[index];
			// The difference is step/8, plus step, step/2 and step/4 for bits 2, 1 and 0, with bit
			// 3 as the sign. For example, index 0 (step 7) with code 5 adds 0 + 7 + 1 = 8, then
			// the index moves by INDEX_TABLE[5] = 4.
			int diff = step >> 3;
			if ((code & 4) != 0) diff += step;
			if ((code & 2) != 0) diff += step >> 1;
			if ((code & 1) != 0) diff += step >> 2;
			if ((code & 8) != 0) {
				predictor -= diff;
			} else {
				predictor += diff;
			}
			// Clamped to the 16-bit range so the two bytes written below hold the exact value.
			if (predictor > Short.MAX_VALUE) predictor = Short.MAX_VALUE;
			if (predictor < Short.MIN_VALUE) predictor = Short.MIN_VALUE;

			index += INDEX_TABLE[code];
			if (index < 0) index = 0;
			if (index > 88) index = 88;

			dst[out++] = (byte) predictor;
			dst[out++] = (byte) (predictor >> 8);
		}
	}
}
