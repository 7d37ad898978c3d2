/*
 * Reads the helpdesk email and the enrollment URL once, at construction, from the app restrictions
 * set by device management. Both stay null below API 21, when the service is missing, or when a
 * key is absent.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

public class RestrictionsReader {
	private String email = null;
	private String url = null;

	public RestrictionsReader(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RestrictionsManager manager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
			if (manager != null) {
				final Bundle restrictions = manager.getApplicationRestrictions();
				email = restrictions.getString("helpdesk_email");
				url = restrictions.getString("enrollment_url");
			}
		}
	}

	public String getHelpdeskEmail() {
		return email;
	}

	public String getEnrollmentUrl() {
		return url;
	}
}
