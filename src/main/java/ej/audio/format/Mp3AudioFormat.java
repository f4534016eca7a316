package ej.audio.format;

import ej.audio.AudioFormat;

/**
 * Parameters for MP3 format.
 * <p>
 * Supported parameters are stored as integers array and made available through
 * the {@link Mp3AudioFormat#getParameters()} method.
 * <p>
 * Encoding is encoded using one tag, {@link Mp3AudioFormat#ENCODING}.
 * 
 */
public class Mp3AudioFormat extends AudioFormat {

	/**
	 * The encoding is sent to the native open as a C string by AudioTrack and AudioRecord.
	 */
	private static final String ENCODING = "MP3";

	/**
	 * A default instance of Mp3AudioFormat.
	 */
	public static final Mp3AudioFormat INSTANCE = new Mp3AudioFormat();

	/**
	 * This class is intended to be instantiated once and shared. Hence, the
	 * invocation of this constructor would induce unnecessary allocation.
	 */
	private Mp3AudioFormat() {
	}

	@Override
	protected String getEncoding() {
		return ENCODING;
	}

	@Override
	protected int[] getParameters() {
		// The array is empty because MP3 takes no parameters. A new array is returned on each
		// call.
		return new int[0];
	}
}
