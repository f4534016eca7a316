package ej.audio;

import ej.bon.XMath;
import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.io.Closeable;

/**
 * Plays audio waves from audio data.
 * 
 */
public class AudioTrack implements Closeable {

	
	/**
	 * Passed as the timeout to each native write and wait. It limits how long one call holds the
	 * monitor, so close(), setVolume and interrupts get through between calls.
	 */
	private static final int BLOCKING_OPERATION_TIMEOUT = 50;
	/**
	 * Gain bounds applied by setVolume. A gain of 1.5 becomes 1.0, and a gain of -0.2 becomes 0.0.
	 */
	private static final float MIN_GAIN = 0.0f;
	private static final float MAX_GAIN = 1.0f;
	
	private final AudioFormat format;
	private final int bufferSize;

	private final int trackHandle;

	private final Object monitor;
	private volatile boolean closed;
	private volatile boolean released;

	/**
	 * Creates an AudioTrack with an initial format and a buffer size.
	 * 
	 * @param format
	 *            the format of the audio data that will be played.
	 * @param bufferSize
	 *            the size of the track buffer in bytes.
	 * @throws IllegalArgumentException
	 *             if the buffer size is null or negative.
	 * @throws AudioException
	 *             if the audio device can't be opened.
	 * @throws NullPointerException if the passed format is {@code null}.
	 */
	public AudioTrack(AudioFormat format, int bufferSize) {
		
		// Checked before the native open so that a rejected size never creates a handle. A null
		// format throws NullPointerException on the next line, also before the open.
		if (bufferSize <= 0) {
			throw new IllegalArgumentException();
		}
		byte[] encoding = SNI.toCString(format.getEncoding());
		
		
		try {
			// If open throws, no object is built and there is no handle to close.
			this.trackHandle = AudioTrackNatives.open(encoding, format.getParameters(), bufferSize);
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
	 * Returns the {@link AudioFormat} of this track. 
	 * 
	 * @return this track's audio format.
	 */
	public AudioFormat getFormat() {
		return this.format;
	}

	/**
	 * Returns the size in bytes of this track's buffer.
	 * 
	 * @return the size of this track's buffer.
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * Returns whether this track is closed. 
	 * 
	 * @return {@code true} if this track is closed. {@code false} otherwise.
	 */
	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Closes this track and frees native resources. Calling this method several times has no additional effect.
	 */
	@Override
	public void close() {
		// Set state to close
		this.closed = true;

		// Release the track;
		synchronized (this.monitor) {
			// closed is set before the monitor is taken, so a write or wait holding the monitor
			// stops after its current native call. released makes the native close run only once.
			if (!this.released) {
				this.released = true;
				AudioTrackNatives.close(this.trackHandle);
			}
		}
	}
	

	/**
	 * Sets the track volume. Has no effect if the track is closed.
	 * 
	 * @param gain
	 *            the new gain, limited to the range between {@link AudioTrack#MIN_GAIN} and
	 *            {@link AudioTrack#MAX_GAIN}.
	 */
	public void setVolume(final float gain) {
		
		//Limit gain to 0-1
		float gainLimited = XMath.limit(gain, MIN_GAIN, MAX_GAIN);
		
		// Set audio track's volume while playing
		synchronized (this.monitor) {
			// close() sets closed before it releases the handle under this same monitor. So when
			// closed is still false here, the handle is open. The call may wait for an in-progress
			// write or wait call to return.
			if (!this.closed) {
				AudioTrackNatives.setVolume(this.trackHandle, gainLimited);
			}
		}
	}


	/**
	 * Writes some bytes from the passed buffer to the buffer of the audio out stream.
	 * <p>
	 * Access to this method is thread-safe. However, as the blocking operation
	 * will be interrupted when the track is closed, we suggest implementing a
	 * synchronization mechanism according to the application needs.
	 * <p>
	 * As audio playing is a critical task, this blocking operation can be
	 * unblocked after a specified amount of time.
	 * 
	 * @param array
	 *            the byte array.
	 * @param offset
	 *            the offset in the byte array.
	 * @param size
	 *            the number of bytes to write.
	 * @throws IndexOutOfBoundsException
	 *             if {@code offset} or {@code size} is negative or
	 *             {@code array}{@code .length} {@code < offset + size}. 
	 * @return the number of bytes written to the buffer, which can be smaller than the size appointed as a parameter.
	 */
	public int writeBuffer(final byte[] array, final int offset, final int size) {
		// A size of 0 passes this check and returns 0 without any native call.
		if(offset<0 || size<0 || offset+size>array.length){
			throw new IndexOutOfBoundsException();
		}
		
		int remaining = size;
		
		//Execute the loop while :
		//- the remaining bytes to be written are more than 0 (fully written)
		//- the audio track is still opened
		//- the current thread is not interrupted
		while (remaining > 0 && !this.closed) {
			
			//Launches the write operation on the audio driver for the first time
			//or after if previous one has timed out.
			synchronized (this.monitor) {
				// If the track was closed, return.
				if (this.closed || Thread.currentThread().isInterrupted()) {
					return size-remaining;
				}
				
				// Resumes after the bytes already written. For example, offset 10 and size 100
				// with 30 bytes written writes 70 bytes from index 40.
				int bytesWritten = AudioTrackNatives.writeBuffer(this.trackHandle, array, offset+(size-remaining), remaining, BLOCKING_OPERATION_TIMEOUT);
				
				// A result of 0 or -1 leaves remaining unchanged, so the loop calls the native
				// routine again.
				if(bytesWritten>0){
					remaining -= bytesWritten;
				}
			}
		}
		
		return size-remaining;
	}
	
	/**
	 * Waits for the buffer to be consumed by the audio output device.
	 * <p>
	 * Access to this method is thread-safe. However, as the blocking operation
	 * will be interrupted when the track is closed, we suggest implementing a
	 * synchronization mechanism according to the application needs. The
	 * blocking operation is also unblocked when the calling thread is interrupted.
	 * <p>
	 * As audio playing is a critical task, this blocking operation can be
	 * unblocked after a specified amount of time.
	 * 
	 * @return {@code true} if the buffer was flushed, {@code false} if the track was closed
	 *         or the current thread interrupted before.
	 */
	public boolean waitForBufferFlushed() {
		boolean isFlushed = false;
		
		//Execute the loop while :
		//- the buffer is not flushed
		//- the audio track is still opened
		//- the current thread is not interrupted
		while (!isFlushed && !this.closed) {
			
			//Launches the wait operation on the audio driver for the first time
			//or after if previous one has timed out.
			synchronized (this.monitor) {
				// If the track was closed, return.
				if (this.closed || Thread.currentThread().isInterrupted()) {
					return false;
				}
				
				// A timeout returns false and the loop waits again. The method returns false only
				// when the track is closed or the thread is interrupted before the flush.
				isFlushed = AudioTrackNatives.waitForBufferFlushed(this.trackHandle, BLOCKING_OPERATION_TIMEOUT);
			}
		}
		
		return isFlushed;
	}
}
