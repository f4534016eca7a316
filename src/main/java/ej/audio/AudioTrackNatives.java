package ej.audio;

import ej.sni.NativeIOException;

/**
 * Service routines for audio natives.
 */
class AudioTrackNatives {

	/**
	 * There's no need to instantiate this class.
	 * 
	 */
	private AudioTrackNatives() {
	}
	
	/**
	 * Routine to open a audio track.
	 * 
	 * @param encoding
	 *            the encoding as a {@code 0} terminated byte {@code array}.
	 * @param parameters
	 *            the parameters of the encoding.
	 * @param bufferSize
	 *            the size of the track buffer in bytes.
	 * @throws NativeIOException
	 *             the IO exception for this routine, cannot be subclassed:
	 *             <ul>
	 *             <li>{@link AudioException#UNAVAILABLE_DEVICE}</li>
	 *             <li>{@link AudioException#UNSUPPORTED_FORMAT}</li>
	 *             <li>{@link AudioException#OUT_OF_MEMORY}</li>
	 *             <li>{@link AudioException#UNSPECIFIED_OPEN_ERROR}</li>
	 *             </ul>
	 * @return the track handle.
	 */
	public static native int open(byte[] encoding, int[] parameters, int bufferSize) throws NativeIOException;
	
	
	/**
	 * Routine to close a audio track.
	 * 
	 * @param trackHandle
	 *            the track handle to close.
	 */
	public static native void close(int trackHandle);
	
	/**
	 * Routine to set the audio volume.
	 * 
	 * @param trackHandle
	 *            the track handle.
	 * @param volume
	 *            the new volume.
	 */
	public static native void setVolume(int trackHandle, float volume);
	
	/**
	 * Routine to write the audio bytes.
	 * 
	 * @param trackHandle
	 *            the track handle to write the bytes to.
	 * @param buffer
	 *            the buffer containing the bytes.
	 * @param offset
	 *            the offset in the byte array.
	 * @param length
	 *            the number of bytes to write.
	 * @param timeout
	 *            after this time, this method must release native resources and
	 *            return the number of bytes written.
	 * @return the number of bytes written, can be lower than length.
	 *         It must be equal to <code>-1</code> if error.
	 */
	public static native int writeBuffer(int trackHandle, byte[] buffer, int offset, int length, int timeout);
	
	/**
	 * Service routine to wait for an audio track to be flushed.
	 *
	 * @param trackHandle
	 *            the track handle to wait for flushing.
	 * @param timeout
	 *            after this time, this method must release native resources and return false.
	 *            
	 * @return {@code true} if the buffer was flushed before the timeout.
	 *         false otherwise.
	 */
	public static native boolean waitForBufferFlushed(int trackHandle, int timeout);
}
