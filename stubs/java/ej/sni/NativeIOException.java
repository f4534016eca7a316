// Stand-in for the runtime's ej.sni.NativeIOException, which this machine lacks: the IO exception
// that a native routine throws with an error code (stubs/native/audio_device.c throws it).
package ej.sni;

import java.io.IOException;

/**
 * Thrown by a native routine that failed, with the error code that it gave.
 */
public class NativeIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * Creates a NativeIOException with an error code and a message.
	 * 
	 * @param errorCode
	 *            the error code given by the native routine.
	 * @param message
	 *            the detail message.
	 */
	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code given by the native routine.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
