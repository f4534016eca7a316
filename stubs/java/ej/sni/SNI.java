// Stand-in for the runtime's ej.sni.SNI, which this machine lacks: only the member that the library
// calls, and the loading of the device stand-in (stubs/native/audio_device.c) that implements the
// library's native routines.
package ej.sni;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between Java values and the values that native routines take.
 */
public class SNI {

	static {
		// AudioTrack and AudioRecord call toCString before their first native call, so the device
		// library is loaded by then.
		System.loadLibrary("audiodevice");
	}

	/**
	 * There's no need to instantiate this class.
	 */
	private SNI() {
	}

	/**
	 * Returns the passed string as a {@code 0} terminated byte array.
	 * 
	 * @param string
	 *            the string to convert.
	 * @return the UTF-8 bytes of the string followed by a {@code 0} byte.
	 */
	public static byte[] toCString(String string) {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		byte[] cString = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, cString, 0, bytes.length);
		return cString;
	}
}
