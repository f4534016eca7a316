package ej.audio;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.Closeable;

/**
 * Records audio data.
 * 
 */
public class AudioRecord implements Closeable {

	
	/**
	 * Passed as the timeout to each native read. It limits how long one call holds the monitor, so
	 * close() and thread interrupts are noticed between calls.
	 */
	private static final int BLOCKING_OPERATION_TIMEOUT = 50;
	
	private final AudioFormat format;
	private final int bufferSize;

	private final int recordHandle;

	private final Object monitor;
	private volatile boolean closed;
	private volatile boolean released;

	/**
	 * Creates an AudioRecord with an initial format and a buffer size.
	 * 
	 * @param format
	 *            the format of the audio data that will be recorded.
	 * @param bufferSize
	 *            the size of the record buffer in bytes.
	 * @throws IllegalArgumentException
	 *             if the buffer size is null or negative.
	 * @throws AudioException
	 *             if the audio device can't be opened.
	 * @throws NullPointerException if the passed format is {@code null}.
	 */
	public AudioRecord(AudioFormat format, int bufferSize) {
		
		// Checked before the native open so that a rejected size never creates a handle. A null
		// format throws NullPointerException on the next line, also before the open.
		if (bufferSize <= 0) {
			throw new IllegalArgumentException();
		}
		byte[] encoding = SNI.toCString(format.getEncoding());
		
		
		try {
			// The handle is the last thing that can fail. If open throws, no object is built and
			// there is nothing to close.
			this.recordHandle = AudioRecordNatives.open(encoding, format.getParameters(), bufferSize);
		}
		catch (NativeIOException e) {
			throw new AudioException(e.getErrorCode(), e);
		}

		this.format = format;
		this.bufferSize = bufferSize;

		this.monitor = new Object();
		this.closed = false;
		this.released = false;
	}

	/**
	 * Returns the {@link AudioFormat} of this record. 
	 * 
	 * @return this record's audio format.
	 */
	public AudioFormat getFormat() {
		return this.format;
	}

	/**
	 * Returns the size in bytes of this record's buffer.
	 * 
	 * @return the size of this record's buffer.
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * Returns whether this record is closed. 
	 * 
	 * @return {@code true} if this record is closed. {@code false} otherwise.
	 */
	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Closes this record and frees native resources. Calling this method several times has no additional effect.
	 */
	@Override
	public void close() {
		// Set state to close
		this.closed = true;

		// Release the record;
		synchronized (this.monitor) {
			// closed is set before the monitor is taken, so a read holding the monitor stops after
			// its current native call. released makes the native close run only once, even when
			// close() is called concurrently.
			if (!this.released) {
				this.released = true;
				AudioRecordNatives.close(this.recordHandle);
			}
		}
	}

	/**
	 * Reads some bytes from the buffer of the audio in stream into the passed buffer.
	 * <p>
	 * Access to this method is thread-safe. However, as the blocking operation
	 * will be interrupted when the record is closed, we suggest implementing a
	 * synchronization mechanism according to the application needs.
	 * <p>
	 * The native read operation is unblocked after a specified amount of time and
	 * repeated until all bytes are read, the record is closed or the current thread is interrupted.
	 * 
	 * @param array
	 *            the byte array.
	 * @param offset
	 *            the offset in the byte array.
	 * @param size
	 *            the number of bytes to read.
	 * @throws IndexOutOfBoundsException
	 *             if {@code offset} or {@code size} is negative or
	 *             {@code array}{@code .length} {@code < offset + size}. 
	 * @return the number of bytes read into the buffer, which can be smaller than the size appointed as a parameter.
	 */
	public int readBuffer(final byte[] array, final int offset, final int size) {
		// A size of 0 passes this check and returns 0 without any native call.
		if(offset<0 || size<0 || offset+size>array.length){
			throw new IndexOutOfBoundsException();
		}
		
		int remaining = size;
		
		//Execute the loop while :
		//- the remaining bytes to be read are more than 0 (fully read)
		//- the audio record is still opened
		//- the current thread is not interrupted
		while (remaining > 0 && !this.closed) {
			
			//Launches the read operation on the audio driver for the first time
			//or after if previous one has timed out.
			synchronized (this.monitor) {
				// If the record was closed, return.
				if (this.closed || Thread.currentThread().isInterrupted()) {
					// Returns the bytes read so far. The interrupt flag is only tested here, not
					// cleared.
					return size-remaining;
				}
				
				// Resumes after the bytes already read. For example, offset 10 and size 100 with
				// 30 bytes already read reads 70 bytes starting at index 40.
				int bytesRead = AudioRecordNatives.readBuffer(this.recordHandle, array, offset+(size-remaining), remaining, BLOCKING_OPERATION_TIMEOUT);
				
				// A result of 0 or -1 leaves remaining unchanged, so the loop calls the native
				// routine again.
				if(bytesRead>0){
					remaining -= bytesRead;
				}
			}
		}
		
		return size-remaining;
	}
}
