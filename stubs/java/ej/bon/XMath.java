// Stand-in for the runtime's ej.bon.XMath, which this machine lacks: only the member that the
// library calls.
package ej.bon;

/**
 * Mathematical helpers.
 */
public class XMath {

	/**
	 * There's no need to instantiate this class.
	 */
	private XMath() {
	}

	/**
	 * Returns the passed value held to a range.
	 * 
	 * @param value
	 *            the value to limit.
	 * @param min
	 *            the lowest value returned.
	 * @param max
	 *            the highest value returned.
	 * @return {@code min} if the value is below it, {@code max} if the value is above it, else the value.
	 */
	public static float limit(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
