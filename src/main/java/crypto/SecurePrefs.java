/*
 * A per-alias SharedPreferences file named "SA." plus the alias. It holds a session id under
 * "sid", a Base64 key under "saf" and an integer auth state under "sat". saveSessionKey writes the
 * id and key together and then calls AccountStore.syncAccounts; clear removes only the session id.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Arrays;

import secureauth.android.token.provider.AccountStore;

import app.util2.TextUtil;

public class SecurePrefs implements CryptorUtil.Clearable {

	private SharedPreferences prefs;
	private Context context;

	private SecurePrefs(Context context, String alias) {
		// An empty alias is rejected; a null alias throws NullPointerException on this call.
		if (alias.isEmpty()) {
			throw new IllegalArgumentException("Empty alias");
		}

		this.context = context;
		this.prefs = context.getSharedPreferences(SecurePrefs.prefsName(alias), Context.MODE_PRIVATE);
	}

	public static SecurePrefs forAlias(Context context, String alias) {
		return new SecurePrefs(context, alias);
	}

	private static String prefsName(String alias) {
		return "SA." + alias;
	}

	/**
	 * Fixed marker bytes: hasStoredKey compares the stored key with them, and saveSession with
	 * resetKey true writes them.
	 */
	private static final byte[] seed = TextUtil.utf8Bytes("AcmeToken");

	private byte[] readStoredKey() {
		String key = this.prefs.getString("saf", null);
		return key != null ? Base64.decode(key, Base64.DEFAULT) : null;
	}

	public void clear() {
		this.prefs.edit().remove("sid").apply();
	}

	/**
	 * Null when the auth state is 1; getStoredKey, by contrast, always reads the key.
	 */
	public byte[] getKey() {
		if (this.getAuthState() == 1) {
			return null;
		}

		return this.readStoredKey();
	}

	public byte[] getStoredKey() {
		return this.readStoredKey();
	}

	public long getSessionId() {
		return this.prefs.getLong("sid", 0);
	}

	public int getAuthState() {
		return this.prefs.getInt("sat", 0);
	}

	public boolean hasStoredKey() {
		return Arrays.equals(SecurePrefs.seed, this.getStoredKey());
	}

	public void saveSession(long sessionId, boolean resetKey) {
		this.saveSessionKey(sessionId, resetKey ? SecurePrefs.seed : null);
	}

	public void saveSessionKey(long sessionId, byte[] key) {
		String storedKey = key != null ? Base64.encodeToString(key, Base64.NO_WRAP) : null;

		// A null key puts a null string, which SharedPreferences treats as removing "saf".
		this.prefs.edit().putLong("sid", sessionId).putString("saf", storedKey).apply();

		AccountStore.syncAccounts(this.context);
	}

}
