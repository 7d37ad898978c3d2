/*
 * Copies text to the system clipboard and can report the outcome in a snackbar; copyText is the
 * form of copyTextAndNotify that always notifies.
 */
package app.support;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import ui.SnackbarUtils;
import secureauth.android.token.cn.R;

public class ClipboardUtil {
	
	public static void copyText(Activity activity, String data) {
		copyTextAndNotify(activity, data, true);
	}
	
	public static void copyTextAndNotify(Activity activity, String data, boolean showToast) {
		// With a null activity nothing is copied and no message is shown.
		if (activity == null) return;
		String msg = null;
		Object cs = activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cs == null) {
			msg = activity.getString(R.string.error_clipboard_not_available);
		} else {
			ClipboardManager cm = (ClipboardManager)cs;
			ClipData clip = ClipData.newPlainText("simple text", data);
			cm.setPrimaryClip(clip);
			msg = activity.getString(R.string.passcode_copied_to_clipboard);
		}
		// The snackbar text is the success message, or the unavailable error when no clipboard
		// service exists.
		if (showToast) {
			SnackbarUtils.makeSnackbar(activity, msg);
		}
	}
}
