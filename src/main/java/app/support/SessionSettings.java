/*
 * Keeps PIN state in AppPrefs: a plain failed-attempt count, plus the PIN and its configuration,
 * which are stored encrypted through CryptorUtil. Encrypted reads and writes can throw
 * NotAuthenticatedException from CryptorUtil. getLockoutTime and isCurrentPin catch it and fall
 * back to 0 and false.
 */
package app.support;

import android.content.Context;

import app.pin.PinConfig;
import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import crypto.NotAuthenticatedException;

public class SessionSettings {
	public static void clearFailedAttempts(Context context) {
		AppPrefs.create(context).clearPinAttempts();
	}

	/**
	 * Clears the configuration, the attempt count and the stored PIN together, which leaves
	 * enrollment incomplete.
	 */
	public static void resetState(Context context) {
		AppPrefs prefs = AppPrefs.create(context);
		prefs.clearPinConfig();
		prefs.clearPinAttempts();
		prefs.clearPinAppByod();
	}

	public static int getFailedAttempts(Context context) {
		return AppPrefs.create(context).getPinAttempts();
	}

	/**
	 * Takes the timeout from the decrypted config, or returns 0 when decryption fails or the
	 * config does not parse.
	 */
	public static int getLockoutTime(Context context) {
		try {
			String decrypt = CryptorUtil.decrypt(context, AppPrefs.create(context).getPinConfig());
			PinConfig pinConfig = PinConfig.parse(decrypt);
			return pinConfig != null ? pinConfig.getTimeout() : 0;
		} catch (NotAuthenticatedException e) {
			e.printStackTrace();
			return 0;
		}

	}

	public static String getDecryptedPin(Context context) throws NotAuthenticatedException {
		return CryptorUtil.decrypt(context, AppPrefs.create(context).getPinAppByod());
	}

	public static String getDecryptedPinConfig(Context context) throws NotAuthenticatedException {
		return CryptorUtil.decrypt(context, AppPrefs.create(context).getPinConfig());
	}

	/**
	 * Enrollment counts as complete only when both the encrypted PIN and the config are stored.
	 */
	public static boolean isEnrollmentComplete(Context context) {
		return AppPrefs.create(context).hasPinAppByod() && AppPrefs.create(context).hasPinConfig();
	}

	/**
	 * Returns true when the passcode has at least 4 characters and is neither
	 * a repeated character nor an ascending or descending sequence.
	 */
	public static boolean isStrongPasscode(CharSequence passcode) {
		int len = passcode.length();
		boolean isRepeating = true;
		boolean isSequenceUp = true;
		boolean isSequenceDown = true;
		if (len < 4) {
			return false;
		}
		char prev = passcode.charAt(0);
		for (int i = 1; i < len; i++) {
			final char current = passcode.charAt(i);
			if (isRepeating && current != prev) {
				isRepeating = false;
			}
			// Steps compare character codes, so letters count too. "abcd" is ascending and
			// rejected, "1357" has steps of 2 and passes, and "1112" is neither repeating nor a
			// sequence and passes.
			final int step = (current - prev);
			if (isSequenceUp && step != 1) {
				isSequenceUp = false;
			}
			if (isSequenceDown && step != -1) {
				isSequenceDown = false;
			}
			prev = current;
		}

		return !isRepeating && !isSequenceUp && !isSequenceDown;
	}

	public static void setFailedAttempts(Context context, int attempts) {
		AppPrefs.create(context).setPinAttempts(attempts);
	}

	public static void savePin(Context context, String pin) throws NotAuthenticatedException {
		AppPrefs.create(context).setPinAppByod(CryptorUtil.encrypt(context, pin));
	}

	public static void savePinConfig(Context context, String pinConfig) throws NotAuthenticatedException {
		AppPrefs.create(context).setPinConfig(CryptorUtil.encrypt(context, pinConfig));
	}

	public static boolean isCurrentPin(final Context context, String pin) {
		try {
			String currentPin = getDecryptedPin(context);
			// The comparison ignores case, and it is false when no PIN is stored.
			return currentPin != null && currentPin.equalsIgnoreCase(pin);
		} catch (NotAuthenticatedException e) {
			e.printStackTrace();
			return false;
		}
	}
}
