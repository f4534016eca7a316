package ej.audio;

import ej.sni.NativeIOException;

/**
 * Service routines for audio natives.
 */
class AudioRecordNatives {

	/**
	 * There's no need to instantiate this class.
	 * 
	 */
	private AudioRecordNatives() {
	}
	
	/**
	 * Routine to open a audio record.
	 * 
	 * @param encoding
	 *            the encoding as a {@code 0} terminated byte {@code array}.
	 * @param parameters
	 *            the parameters of the encoding.
	 * @param bufferSize
	 *            the size of the record buffer in bytes.
	 * @throws NativeIOException
	 *             the IO exception for this routine, cannot be subclassed:
	 *             <ul>
	 *             <li>{@link AudioException#UNAVAILABLE_DEVICE}</li>
	 *             <li>{@link AudioException#UNSUPPORTED_FORMAT}</li>
	 *             <li>{@link AudioException#OUT_OF_MEMORY}</li>
	 *             <li>{@link AudioException#UNSPECIFIED_OPEN_ERROR}</li>
	 *             </ul>
	 * @return the record handle.
	 */
	public static native int open(byte[] encoding, int[] parameters, int bufferSize) throws NativeIOException;
	
	
	/**
	 * Routine to close a audio record.
	 * 
	 * @param recordHandle
	 *            the record handle to close.
	 */
	public static native void close(int recordHandle);
	
	/**
	 * Routine to read the audio bytes.
	 * 
	 * @param recordHandle
	 *            the record handle to read the bytes from.
	 * @param buffer
	 *            the buffer receiving the bytes.
	 * @param offset
	 *            the offset in the byte array.
	 * @param length
	 *            the number of bytes to read.
	 * @param timeout
	 *            after this time, this method must release native resources and
	 *            return the number of bytes read.
	 * @return the number of bytes read, can be lower than length.
	 *         It must be equal to <code>-1</code> if error.
	 */
	public static native int readBuffer(int recordHandle, byte[] buffer, int offset, int length, int timeout);
}
