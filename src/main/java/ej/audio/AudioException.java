package ej.audio;

/**
 * Thrown to indicate that a problem occurred with the audio.
 */
public class AudioException extends RuntimeException {
	
	private static final long serialVersionUID = -6970630047434666569L;
	
	/**
	 * Error code for unavailable audio device. 
	 */
	public static final int UNAVAILABLE_DEVICE = -1;
	
	/**
	 * Error code for unsupported audio format. 
	 */
	public static final int UNSUPPORTED_FORMAT = -2;
	
	/**
	 * Error code for out of memory condition.
	 */
	public static final int OUT_OF_MEMORY = -3;
	
	/**
	 * Error code for unspecified error.
	 */
	public static final int UNSPECIFIED_OPEN_ERROR = -4;
	
	/**
	 * Any int is accepted and kept as passed, including codes that the native open routines raise
	 * other than the four constants above.
	 */
	private final int errorCode;
	
	/**
	 * Creates an AudioException indicating the problem is due to the passed error code.
	 * 
	 * @param errorCode the error code.
	 */
	public AudioException(int errorCode) {
		// The message holds only the code. For example, UNSUPPORTED_FORMAT gives "AUDIO:E=-2".
		super(getMessage(errorCode));
		this.errorCode = errorCode;
	}

	/**
	 * Creates an AudioException caused by another exception and indicating the problem is due to the passed error 
	 * code.
	 * 
	 * @param errorCode the error code.
	 * @param cause the cause of this AudioException.
	 */
	public AudioException(int errorCode, Throwable cause) {
		super(getMessage(errorCode), cause);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code associated with this AudioException.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Returns a default message for the passed error code.
	 * 
	 * @param errorCode error code to get message for.
	 * @return default message related to the passed error code.
	 */
	private static String getMessage(int errorCode) {
		return new StringBuilder("AUDIO:E=").append(errorCode).toString();
	}
}
