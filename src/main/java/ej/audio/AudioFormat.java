package ej.audio;

/**
 * A AudioFormat represents a audio format. It is mainly described by 
 * a encoding {@link String} and a set of parameters as an integers array.
 * 
 */
public abstract class AudioFormat {

	/**
	 * Returns the audio embedded format.
	 * Depending on the implementation, supported encodings can be:
	 * <ul> 
	 * <li>{@code "PCM"}: supported parameters are
	 * <table border="2" rules="all" cellpadding="4">
	 * <thead>
	 * <tr>
	 * <th>Index</th>
	 * <th>Meaning</th>
	 * <th>Values</th>
	 * </tr>
	 * </thead> <tbody>
	 * <tr>
	 * <td>{@code 0}</td>
	 * <td>Sample rate in Hz</td>
	 * <td>{@code 0} to > {@code 0}</td>
	 * </tr>
	 * <tr>
	 * <td>{@code 1}</td>
	 * <td>Number of channels</td>
	 * <td>{@code 0} to > {@code 0}</td>
	 * </tr>
	 * <tr>
	 * <td>{@code 2}</td>
	 * <td>Sample size in bits</td>
	 * <td>{@code 0} to > {@code 0}</td>
	 * </tr>
	 * <tr>
	 * <td>{@code 3}</td>
	 * <td>Big endian</td>
	 * <td>{@code 1} for big endian, {@code 0} otherwise</td>
	 * </tr>
	 * <tr>
	 * <td>{@code 4}</td>
	 * <td>Signed</td>
	 * <td>{@code 1} for signed, {@code 0} otherwise</td>
	 * </tr>
	 * </tbody>
	 * </table>
	 * </li>
	 * 
	 * <li>{@code "MP3"}: no supported parameter</li>
	 * </ul>
	 * 
	 * @return the embedded format.
	 */
	protected abstract String getEncoding();

	/**
	 * Returns the audio embedded parameters.
	 * 
	 * @return the embedded parameters.
	 */
	protected abstract int[] getParameters();
}
