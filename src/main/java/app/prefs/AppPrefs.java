/*
 * Wraps the app's private "Application" SharedPreferences file, giving each stored key its own
 * getter and setter, and for some keys a presence check or a remover. Every write goes through
 * edit().apply(), which updates the in-memory values at once and saves to disk in the background,
 * so a read right after a set sees the new value. When a key is unset, getters fall back to
 * defaults: -1 for the data version, false for flags and 0 for attempts.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	private SharedPreferences prefs;
	private AppPrefs(Context context) {
		prefs = context.getSharedPreferences("Application", Context.MODE_PRIVATE);
	}
	/**
	 * Each call builds a new wrapper, but wrappers made from the same context read and write the
	 * same preferences file.
	 */
	public static AppPrefs create(Context context) {
		return new AppPrefs(context);
	}
	public void markStorageUpgraded() {
		prefs.edit().putBoolean("storageUpgraded", true).apply();
	}
	public void setUserAgreed(boolean agreed) {
		prefs.edit().putBoolean("userAgree", agreed).apply();
	}
	public long getDataVersion() {
		return prefs.getLong("dataVersion", -1L);
	}
	/**
	 * Reads the flag and then removes it, so after markNewAccountAdded it returns true once and
	 * then false until the flag is set again.
	 */
	public boolean consumeNewAccountFlag() {
		boolean hasAdded = prefs.getBoolean("isNewAccountAdded", false);
		prefs.edit().remove("isNewAccountAdded").apply();
		return hasAdded;
	}
	public String getPinAppByod() {
		return prefs.getString("pinAppByod", "");
	}
	public int getPinAttempts() {
		return prefs.getInt("pinAttempts", 0);
	}
	public String getPinConfig() {
		return prefs.getString("pinConfig", "");
	}
	public boolean isNotificationPasscode() {
		return prefs.getBoolean("notificationPasscode", false);
	}
	public String getNotificationMessage() {
		return prefs.getString("notificationMessage", "");
	}
	public String getPushToken() {
		return prefs.getString("pushToken", "");
	}
	public boolean isSkipProtectedAppCheck() {
		return prefs.getBoolean("skipProtectedAppCheck", false);
	}
	public boolean isUserAgreed() {
		return prefs.getBoolean("userAgree", false);
	}
	/**
	 * Tests whether the key is present, since getPinAppByod returns the same default whether the
	 * key is unset or was set to that default.
	 */
	public boolean hasPinAppByod() {
		return prefs.contains("pinAppByod");
	}
	public boolean hasPinConfig() {
		return prefs.contains("pinConfig");
	}
	public boolean isStorageUpgraded() {
		return prefs.getBoolean("storageUpgraded", false);
	}
	public void clearPinAppByod() {
		prefs.edit().remove("pinAppByod").apply();
	}
	public void clearPinAttempts() {
		prefs.edit().remove("pinAttempts").apply();
	}
	public void clearPinConfig() {
		prefs.edit().remove("pinConfig").apply();
	}
	public void setDataVersion(long version) {
		prefs.edit().putLong("dataVersion", version).apply();
	}
	public void markNewAccountAdded() {
		prefs.edit().putBoolean("isNewAccountAdded", true).apply();
	}
	public void setPinAppByod(String pinAppByod) {
		prefs.edit().putString("pinAppByod", pinAppByod).apply();
	}
	public void setPinAttempts(int attemptCount) {
		prefs.edit().putInt("pinAttempts", attemptCount).apply();
	}
	public void setPinConfig(String config) {
		prefs.edit().putString("pinConfig", config).apply();
	}
	public void setNotificationPasscode(boolean isNotificationPasscode) {
		prefs.edit().putBoolean("notificationPasscode", isNotificationPasscode).apply();
	}
	public void setNotificationMessage(String msg) {
		prefs.edit().putString("notificationMessage", msg).apply();
	}
	public void setPushToken(String token) {
		prefs.edit().putString("pushToken", token).apply();
	}
	public void setSkipProtectedAppCheck(boolean value) {
		prefs.edit().putBoolean("skipProtectedAppCheck", value).apply();
	}
}
