package ej.audio.format;

import ej.audio.AudioFormat;

/**
 * Parameters for PCM format.
 * <p>
 * Supported parameters are stored as integers array and made available through
 * the {@link PcmAudioFormat#getParameters()} method.
 * <p>
 * Encoding is encoded using one tag, {@link PcmAudioFormat#ENCODING}.
 * 
 */
public class PcmAudioFormat extends AudioFormat {

	private static final String ENCODING = "PCM";

	private final int sampleRate;
	private final int numChannels;
	private final int bitDepth;
	private final boolean isBigEndian;
	private final boolean isSigned;

	/**
	 * Creates a PCM audio format.
	 * 
	 * @param sampleRate
	 *            the sample rate in Hertz.
	 * @param numChannels
	 *            the number of channels.
	 * @param bitDepth
	 *            the bit depth (per channel).
	 * @param isBigEndian
	 *            is big endian.
	 * @param isSigned
	 *            is signed values.
	 */
	public PcmAudioFormat(int sampleRate, int numChannels, int bitDepth, boolean isBigEndian, boolean isSigned) {

		// Only these three values can be invalid, and they are rejected before any native open
		// sees them. Endianness and sign cannot hold a bad value.
		if ((sampleRate <= 0) || (numChannels <= 0) || (bitDepth <= 0)) {
			throw new IllegalArgumentException();
		}

		this.sampleRate = sampleRate;
		this.numChannels = numChannels;
		this.bitDepth = bitDepth;
		this.isBigEndian = isBigEndian;
		this.isSigned = isSigned;
	}

	@Override
	protected String getEncoding() {
		return ENCODING;
	}

	@Override
	protected int[] getParameters() {
		// The order must match the index table of AudioFormat.getEncoding. For example, 44100 Hz
		// stereo 16-bit little-endian signed gives {44100, 2, 16, 0, 1}.
		return new int[] {this.sampleRate, this.numChannels, this.bitDepth, this.isBigEndian ? 1:0, this.isSigned ? 1:0};
	}
}
