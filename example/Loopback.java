import ej.audio.AudioException;
import ej.audio.AudioRecord;
import ej.audio.AudioTrack;
import ej.audio.format.PcmAudioFormat;

/**
 * Records some seconds from the microphone and plays them back at a given volume.
 * <p>
 * Usage: {@code Loopback <seconds> <volume>}, for example {@code Loopback 2 0.5}.
 */
public class Loopback {

	/**
	 * 16000 Hz, mono, signed 16-bit little-endian.
	 */
	private static final PcmAudioFormat FORMAT = new PcmAudioFormat(16000, 1, 16, false, true);

	/**
	 * Bytes of one second in {@link #FORMAT}.
	 */
	private static final int BYTES_PER_SECOND = 16000 * 2;

	/**
	 * Size in bytes of the record and track buffers: a tenth of a second.
	 */
	private static final int BUFFER_SIZE = BYTES_PER_SECOND / 10;

	/**
	 * Records, plays back and prints how many bytes were recorded and played.
	 * 
	 * @param args
	 *            the number of seconds to record, and the volume to play them at.
	 */
	public static void main(String[] args) {
		int seconds = Integer.parseInt(args[0]);
		float volume = Float.parseFloat(args[1]);
		// For 2 seconds this is 2 * 32000 = 64000 bytes. A negative count makes the size negative
		// and throws before any device opens.
		byte[] audio = new byte[seconds * BYTES_PER_SECOND];

		try (AudioRecord record = new AudioRecord(FORMAT, BUFFER_SIZE);
				AudioTrack track = new AudioTrack(FORMAT, BUFFER_SIZE)) {
			int recorded = record.readBuffer(audio, 0, audio.length);
			System.out.println("Recorded " + recorded + " bytes");

			track.setVolume(volume);
			// Only the recorded bytes are played, which may be fewer than the array holds.
			int played = track.writeBuffer(audio, 0, recorded);
			// writeBuffer can return while bytes are still buffered; this blocks until they are
			// played, before the track closes.
			track.waitForBufferFlushed();
			System.out.println("Played " + played + " bytes");
		} catch (AudioException e) {
			System.out.println("Audio device error " + e.getErrorCode() + ": " + e.getMessage());
		}
	}
}
