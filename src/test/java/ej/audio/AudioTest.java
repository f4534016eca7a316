package ej.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ej.audio.format.Mp3AudioFormat;
import ej.audio.format.PcmAudioFormat;
import ej.sni.NativeIOException;

/**
 * Plays and records through the device stand-in, whose speaker and microphone are files.
 */
public class AudioTest {

	/** 16000 Hz mono signed 16-bit little-endian: 32000 bytes a second. */
	private static final PcmAudioFormat PCM = new PcmAudioFormat(16000, 1, 16, false, true);

	/** 8000 Hz mono 8-bit: 8000 bytes a second, so that one second is easy to block on. */
	private static final PcmAudioFormat SLOW = new PcmAudioFormat(8000, 1, 8, false, false);

	/**
	 * Temporary speaker and microphone files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Leaves no device set for the next test.
	 */
	@After
	public void clearDevices() {
		// System properties outlive a test, and openErrorsGiveTheirCodes relies on no speaker
		// being set.
		System.clearProperty("audio.speaker");
		System.clearProperty("audio.microphone");
	}

	/**
	 * PCM longer than the track's buffer reaches the speaker whole and in order.
	 */
	@Test
	public void playsPcmLongerThanTheBufferWhole() throws IOException {
		File speaker = device("audio.speaker");
		// 3200 bytes is more than three 1024-byte buffers, so the track has to refill its buffer
		// several times.
		byte[] data = pattern(3200);
		try (AudioTrack track = new AudioTrack(PCM, 1024)) {
			assertEquals(data.length, track.writeBuffer(data, 0, data.length));
			assertTrue(track.waitForBufferFlushed());
		}
		assertArrayEquals(data, Files.readAllBytes(speaker.toPath()));
	}

	/**
	 * MP3 bytes reach the speaker unchanged.
	 */
	@Test
	public void playsMp3Unchanged() throws IOException {
		File speaker = device("audio.speaker");
		byte[] data = pattern(5000);
		try (AudioTrack track = new AudioTrack(Mp3AudioFormat.INSTANCE, 512)) {
			assertEquals(data.length, track.writeBuffer(data, 0, data.length));
			assertTrue(track.waitForBufferFlushed());
		}
		assertArrayEquals(data, Files.readAllBytes(speaker.toPath()));
	}

	/**
	 * setVolume(0.5) halves 16-bit samples, and a gain above 1 is held to 1.
	 */
	@Test
	public void volumeScales16BitSamplesInEitherByteOrderAndIsHeldToOne() throws IOException {
		for (boolean bigEndian : new boolean[] { false, true }) {
			// Each pass gets a new empty speaker file, so the second byte order is checked alone.
			File speaker = device("audio.speaker");
			ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			byte[] samples = shorts(order, 1000, -2000, 32766, -32768, 2);
			// A buffer of 3 bytes takes the samples a few at a time, none of them split.
			try (AudioTrack track = new AudioTrack(new PcmAudioFormat(16000, 1, 16, bigEndian, true), 3)) {
				track.setVolume(0.5f);
				track.writeBuffer(samples, 0, samples.length);
				track.setVolume(1.5f);
				track.writeBuffer(samples, 0, samples.length);
			}
			ByteBuffer played = ByteBuffer.allocate(2 * samples.length).order(order);
			// At gain 0.5: 1000 gives 500, 32766 gives 16383, -32768 gives -16384 and 2 gives 1.
			// Gain 1.5 is then held to 1, so the second write comes out unchanged.
			played.put(shorts(order, 500, -1000, 16383, -16384, 1)).put(samples);
			assertArrayEquals(played.array(), Files.readAllBytes(speaker.toPath()));
		}
	}

	/**
	 * readBuffer fills the array with the microphone's bytes, in order, from the offset.
	 */
	@Test
	public void recordsTheMicrophoneInOrderFromTheOffset() throws IOException {
		byte[] data = pattern(1000);
		Files.write(device("audio.microphone").toPath(), data);
		// The offset of 10 plus 1000 bytes fills the array exactly, and the first 10 bytes must
		// stay zero.
		byte[] array = new byte[1010];
		try (AudioRecord record = new AudioRecord(PCM, 256)) {
			assertEquals(data.length, record.readBuffer(array, 10, data.length));
		}
		byte[] expected = new byte[array.length];
		System.arraycopy(data, 0, expected, 10, data.length);
		assertArrayEquals(expected, array);
	}

	/**
	 * A device that can't be opened gives an AudioException with its code and the native cause.
	 */
	@Test
	public void openErrorsGiveTheirCodes() throws IOException {
		// No device property is set here, so the speaker can't be opened.
		AudioException noSpeaker = assertThrows(AudioException.class, () -> new AudioTrack(PCM, 1024));
		assertEquals(AudioException.UNAVAILABLE_DEVICE, noSpeaker.getErrorCode());
		assertEquals("AUDIO:E=-1", noSpeaker.getMessage());
		assertTrue(noSpeaker.getCause() instanceof NativeIOException);

		// The microphone exists, so the failure comes from the MP3 format and not from the device.
		device("audio.microphone");
		AudioException mp3 = assertThrows(AudioException.class, () -> new AudioRecord(Mp3AudioFormat.INSTANCE, 1024));
		assertEquals(AudioException.UNSUPPORTED_FORMAT, mp3.getErrorCode());
	}

	/**
	 * close() from another thread ends a blocked write, wait and read early; a second close is harmless.
	 */
	@Test
	public void closeFromAnotherThreadEndsBlockedCallsEarly() throws Exception {
		device("audio.speaker");
		byte[] second = new byte[8000];
		// SLOW plays 8000 bytes a second, so this write would block for a second. The close at 100
		// ms ends it after at least one 800-byte buffer.
		try (AudioTrack track = new AudioTrack(SLOW, 800)) {
			closeLater(track);
			int written = track.writeBuffer(second, 0, second.length);
			assertTrue(written >= 800 && written < second.length);
			// try-with-resources closes the track again after this.
			track.close();
		}
		// The buffer holds the whole second, so the write returns at once and only the wait
		// blocks.
		try (AudioTrack track = new AudioTrack(SLOW, second.length)) {
			track.writeBuffer(second, 0, second.length);
			closeLater(track);
			assertFalse(track.waitForBufferFlushed());
		}
		// The same 8000 bytes serve as one second of microphone input.
		Files.write(device("audio.microphone").toPath(), second);
		try (AudioRecord record = new AudioRecord(SLOW, 800)) {
			closeLater(record);
			int read = record.readBuffer(second, 0, second.length);
			assertTrue(read > 0 && read < second.length);
		}
	}

	/**
	 * Bad buffer sizes and PCM values, and offsets or sizes out of range, are rejected.
	 */
	@Test
	public void rejectsBadSizesFormatsAndRanges() throws IOException {
		assertThrows(IllegalArgumentException.class, () -> new AudioTrack(PCM, 0));
		assertThrows(IllegalArgumentException.class, () -> new AudioRecord(PCM, -1));
		assertThrows(IllegalArgumentException.class, () -> new PcmAudioFormat(0, 1, 16, false, true));
		assertThrows(IllegalArgumentException.class, () -> new PcmAudioFormat(16000, 0, 16, false, true));
		assertThrows(IllegalArgumentException.class, () -> new PcmAudioFormat(16000, 1, 0, false, true));

		device("audio.speaker");
		device("audio.microphone");
		byte[] array = new byte[10];
		try (AudioTrack track = new AudioTrack(PCM, 1024); AudioRecord record = new AudioRecord(PCM, 1024)) {
			assertThrows(IndexOutOfBoundsException.class, () -> track.writeBuffer(array, -1, 2));
			assertThrows(IndexOutOfBoundsException.class, () -> track.writeBuffer(array, 0, -1));
			// 4 + 7 = 11 is past the end of the 10-byte array.
			assertThrows(IndexOutOfBoundsException.class, () -> record.readBuffer(array, 4, 7));
		}
	}

	/**
	 * Points the given device property at a new empty file.
	 */
	private File device(String property) throws IOException {
		File file = this.folder.newFile();
		System.setProperty(property, file.getPath());
		return file;
	}

	/**
	 * Closes the given track or record from another thread 100 ms from now.
	 */
	private static void closeLater(Closeable closeable) {
		new Thread(() -> {
			try {
				// 100 ms is a tenth of a one-second SLOW call, so the close lands while the call
				// is blocked.
				Thread.sleep(100);
				closeable.close();
			} catch (InterruptedException | IOException e) {
				throw new AssertionError(e);
			}
		}).start();
	}

	/**
	 * Returns bytes that differ from their neighbours.
	 */
	private static byte[] pattern(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// i * 7 alone repeats every 256 bytes. Adding i / 256 shifts each block, so data[256]
			// is 1, not 0, and a chunk moved by 256 bytes is caught.
			data[i] = (byte) (i * 7 + i / 256);
		}
		return data;
	}

	/**
	 * Returns the given 16-bit samples in the given byte order.
	 */
	private static byte[] shorts(ByteOrder order, int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(order);
		for (int value : values) {
			buffer.putShort((short) value);
		}
		return buffer.array();
	}
}
