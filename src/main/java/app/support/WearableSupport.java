/*
 * isWearable is fixed to false, so callers always take the phone path.
 */
package app.support;

public class WearableSupport {

	public static boolean isWearable() {
		return false;
	}

}
