/*
 * Turns incoming push payloads into Android notifications or direct activity launches.
 * handlePushNotification sends a payload with no id to showDefaultNotification, which records the
 * message in preferences and targets the launcher activity. A payload with an id goes to
 * showPushNotification, which validates the type, takes the request details from the payload or
 * from the cloud, and builds a PushAcceptActivity intent with approve and deny actions. Both paths
 * share buildNotification and getActivityPendingIntent, and both start the activity directly
 * instead of posting when LoadCounter.isBusy() returns true. openLatestNotification separately
 * fires and cancels the newest active notification.
 */
package app.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cloud.CloudApi;
import app.cloud.CloudException;
import app.cloud.CloudResponse;
import app.prefs.AppPrefs;
import app.profile.ProfileStore;
import com.google.android.gms.wearable.DataMap;
import app.util2.DeviceUtil;
import app.util2.JsonUtil;
import app.util2.Logger;
import app.util2.TextUtil;
import crypto.CryptorUtil;
import secureauth.android.token.cn.R;
import secureauth.android.token.common.wear.WearableNotificationDismissListener;
import secureauth.android.token.notification.PasscodeNotificationDissmissListener;
import secureauth.android.token.provider.AccountStore;
import secureauth.android.token.ui.MainActivity;
import secureauth.android.token.ui.PushAcceptActivity;
import wear.WearMessenger;

public class NotificationUtil {

	/**
	 * Parsed payload: description is the text shown, content carries the type, cloud, callback and
	 * optional request details, and id is the request identifier that selects the approval path.
	 */
	public static class PushNotification {
		public String description;
		public JSONObject content;
		public String id;
	}

	/**
	 * Picks the active notification that has a content intent and the latest post time, sends that
	 * intent, then cancels the notification. Below API 23, where getActiveNotifications is
	 * unavailable, it does nothing. Example: with notifications posted at times 100 and 250, both
	 * having intents, the one at 250 is opened.
	 */
	public static void openLatestNotification(final Context context) {
		final String TAG = "NotificationUtil";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				return;
			}
			StatusBarNotification latestNotification = null;
			final StatusBarNotification[] notifications = manager.getActiveNotifications();
			if (notifications != null && notifications.length > 0) {
				for (final StatusBarNotification n : notifications) {
					if (n.getNotification().contentIntent != null
							&& (latestNotification == null || latestNotification.getPostTime() < n.getPostTime())) {
						latestNotification = n;
					}
				}
			}
			if (latestNotification != null) {
				try {
					latestNotification.getNotification().contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled pending intent is only logged; the notification is still removed
					// below.
					Logger.logDebug(TAG, "The notification intent was cancelled " + latestNotification.getTag());
				}
				manager.cancel(latestNotification.getTag(), latestNotification.getId());
			}
		}
	}

	/**
	 * Broadcast to the passcode dismiss listener. It is attached as the delete intent of the
	 * default notification so that swiping it away is reported.
	 */
	private static PendingIntent getPasscodeDismissIntent(Context context) {
		Intent intent = new Intent(context, PasscodeNotificationDissmissListener.class);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Returns a builder already filled with title, big text, sound, maximum priority, auto-cancel
	 * and accent color; the caller adds any actions and posts it.
	 */
	private static NotificationCompat.Builder buildNotification(Context context, String message, PendingIntent intent) {
		// Uses standard vibration pattern semantics: no initial delay, vibrate for 500 ms, then
		// pause for 1000 ms.
		final long[] VIBRATE_PATTERN = { 0, 500, 1000 };

		String channelId = context.getString(R.string.default_notification_channel_id);

		// From API 26 notifications need a channel. Creating a channel whose id already exists
		// keeps the user's settings for it, so repeating this for every notification leaves user
		// changes in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.default_notification_channel_name);
			NotificationManager nm = context.getSystemService(NotificationManager.class);
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(true);
			channel.setVibrationPattern(VIBRATE_PATTERN);
			nm.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(R.drawable.ic_sa_notification)
				.setContentTitle((context.getString(R.string.secureauth)))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setTicker(message)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentIntent(intent)
				.setColor(ContextCompat.getColor(context, R.color.notification));

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration is requested only when the device has a vibrator; on API 26 and later the
		// channel settings above govern it.
		if (vibrator != null && vibrator.hasVibrator()) {
			builder.setVibrate(VIBRATE_PATTERN);
		}

		return builder;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means that intents which compare equal share one
	 * PendingIntent, and each call replaces its extras with the latest ones.
	 */
	private static PendingIntent getActivityPendingIntent(Context context, Intent intent) {
		return PendingIntent.getActivity(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Opens MainActivity as a fresh task and clears any existing one.
	 */
	private static Intent getLauncherIntent(Context context) {
		return new Intent(context, MainActivity.class)
			.setAction(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * Removes every run of non-digits, for example "12-34 56" becomes "123456".
	 */
	public static String stripNonDigits(final String number) {
		return number.replaceAll("\\D+", "");
	}

	/**
	 * Matching ignores case, so "pan" passes this check.
	 */
	private static boolean isSupportedPushType(String type) {
		return !TextUtil.isEmpty(type) &&
			(type.equalsIgnoreCase("PAN") || type.equalsIgnoreCase("SPAN") || type.equalsIgnoreCase("BPAN"));
	}

	/**
	 * optString turns missing keys into "", so description is never null after parsing and id is
	 * "" when content lacks it. id stays null only when content is absent, which routes the
	 * payload to the default-notification path. A null json returns null.
	 */
	public static PushNotification parsePushNotification(JSONObject json) {
		if (json != null) {
			PushNotification n = new PushNotification();
			n.description = json.optString("description");
			n.content = json.optJSONObject("content");
			if (n.content != null) {
				n.id = n.content.optString("id");
			}
			return n;
		}
		return null;
	}

	private static void showPushNotification(final Context context, PushNotification pushNotification) {
		final String TAG = "NotificationUtil";
		// Payloads without content are dropped because every later field is read from it.
		if (pushNotification.description == null || pushNotification.content == null) {
			Logger.logError(TAG, "Dropped the mallformed push notification");
			return;
		}

		final String pushType = pushNotification.content.optString("pushType");
		if (!isSupportedPushType(pushType)) {
			Logger.logError(TAG, "Non-supported push notification type");
			return;
		}

		final String cloud = pushNotification.content.optString("cloud");
		final String cb = pushNotification.content.optString("cb");
		String[] symbols = null;
		// SPAN requests must carry exactly four symbols for the approval screen; a missing array
		// or any other count drops the notification.
		if ("SPAN".equals(pushType)) {
			final JSONArray array = pushNotification.content.optJSONArray("pushSymbols");
			if (array != null) {
				final int length = array.length();
				if (length == 4) {
					symbols = new String[length];
					for (int i = 0; i < length; i++) {
						symbols[i] = array.optString(i);
					}
				}
			}
			if (symbols == null || symbols.length != 4) {
				Logger.logError(TAG, "Invalid symbols to accept payload, dropping the notification");
				return;
			}
		}
		JSONObject info = pushNotification.content.optJSONObject("info");
		String provider = null;
		String realm = null;
		String user = null;
		String ip = null;
		final DataMap extras = new DataMap();
		//without info in the payload, the request details are fetched from the cloud
		if (info == null) {
			// If the fetch throws or does not succeed, info stays null and nothing is shown. On
			// success the status fields are copied into extras before the details are used as
			// info.
			CloudResponse response = null;
			try {
				response = CloudApi.fetchStatus(cloud, cb, pushNotification.id, DeviceIdentity.getDeviceId(context));
			} catch (CloudException ce) {
				Logger.logErrorWithThrowable(TAG, "Failed sending push to accept request", ce);
			}
			if (response != null && response.isSuccess()) {
				final JSONObject body = response.getBody();
				if (body != null) {
					extras.putString("status", body.optString("status"));
					extras.putInt("statusCode", body.optInt("statusCode"));
					extras.putString("message", body.optString("message"));
					info = body.optJSONObject("details");
				}
			}
		}
		if (info != null) {
			Intent intent = new Intent(context, PushAcceptActivity.class);
			// The intent data becomes "/p2anotify/<id>", so each request gets its own URI.
			Uri pushBaseUri = new Uri.Builder().path("/p2anotify").build();
			intent.setData(Uri.withAppendedPath(pushBaseUri, pushNotification.id));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			provider = info.optString("IdPName");
			realm = info.optString("realmTitle");
			user = info.optString("userId");
			ip = info.optString("ip");
			info.optString("location");
			boolean tryBiometric = info.optBoolean("tryBiometric", false);
			// A BPAN request with tryBiometric falls back to PAN when no biometric is available.
			// The original pushType still decides the notification actions below.
			String extrasType = pushType;
			if (extrasType.equals("BPAN")) {
				if (tryBiometric) {
					if (!BiometricHelper.isBiometricAvailable(context)) {
						extrasType = "PAN";
					}
				}
			}
			String loginRequest = context.getString(R.string.login_request);
			extras.putBoolean("tryBiometric", tryBiometric);
			extras.putString("title", context.getString(R.string.secureauth));
			extras.putString("content", loginRequest);
			extras.putString("cloud", cloud);
			extras.putString("cb", cb);
			extras.putString("id", pushNotification.id);
			extras.putString("type", extrasType);
			extras.putString("location", JsonUtil.optString(info, "location"));
			extras.putDouble("latitude", info.optDouble("latitude"));
			extras.putDouble("longitude", info.optDouble("longitude"));
			extras.putLong("timestamp", info.optLong("requestTimestamp"));
			extras.putStringArray("symbols", symbols);
			extras.putString("provider", provider);
			extras.putString("realm", realm);
			extras.putString("user", user);
			extras.putString("ip", ip);
			extras.putString("expired", JsonUtil.optString(info, "expiredTime"));

			// The same extras are forwarded to the wearable further down, so the activity and the
			// wearable receive identical fields.
			intent.putExtras(extras.toBundle());
			// While LoadCounter reports busy, the approval screen opens immediately and no
			// notification is posted.
			if (LoadCounter.isBusy()) {
				context.startActivity(intent);
			} else {
				final PendingIntent contentIntent = getActivityPendingIntent(context, intent);
				final NotificationCompat.Builder notification = buildNotification(context, pushNotification.description, contentIntent);
				// Ongoing, so the user cannot swipe the pending request away.
				notification.setOngoing(true);
				if ("PAN".equals(pushType) || "BPAN".equals(pushType)) {
					if (!TextUtil.isEmpty(provider)) {
						final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
						style.setSummaryText(context.getString(R.string.login_request_from));
						style.addLine(provider);
						style.addLine(realm);
						style.addLine(user);
						style.addLine(ip);
						notification.setStyle(style);
					}
					// The copies differ from the main intent only by action. Distinct actions make
					// them separate PendingIntents despite the shared request code, so the approve
					// and deny buttons do not overwrite each other.
					final Intent intentApprove = new Intent(intent);
					intentApprove.setAction("accepted");
					final Intent intentDeny = new Intent(intent);
					intentDeny.setAction("denied");

					//add approve/deny actions
					final PendingIntent intentApprovePend = getActivityPendingIntent(context, intentApprove);
					notification.addAction(0, context.getString(R.string.approve), intentApprovePend);

					final PendingIntent intentDenyPend = getActivityPendingIntent(context, intentDeny);
					notification.addAction(0, context.getString(R.string.deny), intentDenyPend);
				}

				// isWearable returns false, so this branch always attaches a dismiss broadcast for
				// the base URI and sends the extras to wearables on the same path.
				if (!WearableSupport.isWearable()) {
					Intent iDismiss = new Intent(context, WearableNotificationDismissListener.class);
					iDismiss.setData(pushBaseUri);
					PendingIntent pDismiss = PendingIntent.getBroadcast(context, 0, iDismiss,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					notification.setDeleteIntent(pDismiss);
					WearMessenger.sendData(context, "/p2anotify", extras);
				}
				// Tag "/p2anotify" with id 0 means a newer request replaces the previous one. It
				// does not collide with the default notification, which posts untagged with id 1.
				int notificationId = 0;
				NotificationManagerCompat.from(context).notify("/p2anotify", notificationId, notification.build());
			}
		}
	}

	private static void showDefaultNotification(final Context context, final String message) {
		// The shown flag and message are stored before either branch runs.
		markNotificationShown(context, message);
		final Intent intent = getLauncherIntent(context);
		if (LoadCounter.isBusy()) {
			context.startActivity(intent);
		} else {
			final PendingIntent activityIntent = getActivityPendingIntent(context, intent);
			final NotificationCompat.Builder notification = buildNotification(context, message, activityIntent);
			notification.setDeleteIntent(getPasscodeDismissIntent(context));
			final NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
			managerCompat.notify(1, notification.build());
		}
	}

	public static void handlePushNotification(Context context, PushNotification pushNotification) {
		// A null id takes the plain-message path; any other value, including "", takes the
		// approval path.
		if (pushNotification.id == null) {
			// A plain message shows only where the list can't show the passcode itself.
			if (shouldShowNotification(context)) {
				showDefaultNotification(context, pushNotification.description);
			}
		} else {
			showPushNotification(context, pushNotification);
		}
	}

	private static void markNotificationShown(Context context, String message) {
		AppPrefs.create(context).setNotificationPasscode(true);
		AppPrefs.create(context).setNotificationMessage(message);
	}

	public static boolean shouldShowNotification(Context context) {
		ProfileStore store = ProfileStore.getInstance(context);
		// This is the same managed-profile condition that DeviceIdentity.getDeviceId uses.
		boolean mdm = store.isManaged() && !AppPrefs.create(context).isStorageUpgraded();
		// On managed devices the notification shows only when the device has no secure lock. On
		// others it also shows when no account matches the current session id.
		if (mdm) {
			return !DeviceUtil.isDeviceSecure(context);
		} else {
			//check with AccountStore whether there is no account yet
			return !DeviceUtil.isDeviceSecure(context) ||
				(AccountStore.countBySid(context, CryptorUtil.getSessionId(context)) == 0);
		}
	}

}
