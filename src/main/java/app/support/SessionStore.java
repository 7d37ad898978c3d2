/*
 * The session id is the stored push token; reset changes nothing.
 */
package app.support;

import android.content.Context;

import app.prefs.AppPrefs;

class SessionStore {
	static String getSessionId(Context context) {
		return AppPrefs.create(context).getPushToken();
	}
	static void reset(Context context) {
		// nothing to reset
	}
}
