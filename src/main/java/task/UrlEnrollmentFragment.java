/*
 * Builds an account Bundle from enrollment parameters passed in as a Bundle of strings, with no
 * network call, and returns it through TaskFragment's result flow. show writes the task id into
 * the given Bundle and uses that Bundle as the fragment's arguments. onCreate reads them back
 * before the base class starts computeResult. Missing numbers take defaults, and any exception
 * becomes the enrollment-failed message.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.pin.PinConfig;
import app.util2.Logger;
import app.util2.TextUtil;
import secureauth.android.token.cn.R;

public class UrlEnrollmentFragment extends TaskFragment {

  private long taskId;
  private Bundle bundle;

  public static void show(FragmentActivity activity, long taskId, Bundle bundle) {
    attachFragment(activity, "urlEnrollment", newInstance(taskId, bundle));
  }

  private static UrlEnrollmentFragment newInstance(long taskId, Bundle bundle) {
    UrlEnrollmentFragment fragment = new UrlEnrollmentFragment();
    // The caller's Bundle is changed in place, since the task id is written into it before it
    // becomes the arguments.
    bundle.putLong("secureauth.android.token.task.id", taskId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected TaskResult computeResult() {
    TaskResult result = new TaskResult();

    Context context = getContext();

    try {

      if (bundle == null) {
        result.setErrorMessage(context.getString(R.string.error_enrollment_failed));
      } else {
        String name = TextUtil.nullToEmpty(bundle.getString("name"));
        String url = TextUtil.nullToEmpty(bundle.getString("url"));
        String token = TextUtil.nullToEmpty(bundle.getString("token"));
        // Numeric fields arrive as strings and are parsed with a fallback value: 60 for
        // TimeInterval, 120 for timeout, 6 for OTPLength, 10 for failedwipe and 0 for pinlength.
        long serverTime = TextUtil.parseLongOr(bundle.getString("ServerTime"), 0);
        String secret = TextUtil.nullToEmpty(bundle.getString("SecretKey"));
        int timeInterval = TextUtil.parseIntOr(bundle.getString("TimeInterval"), 60);
        int timeout = TextUtil.parseIntOr(bundle.getString("timeout"), 120);
        int otpLength = TextUtil.parseIntOr(bundle.getString("OTPLength"), 6);
        // PIN control is on only for the exact lowercase string "true", so "TRUE" or a missing
        // entry gives false.
        boolean pinControl =
            TextUtil.nullToEmpty(bundle.getString("PINControl")).equals("true");
        int failedwipe = TextUtil.parseIntOr(bundle.getString("failedwipe"), 10);
        int pinlength = TextUtil.parseIntOr(bundle.getString("pinlength"), 0);
        // A pinlength of 0, the default, disables the PIN, while a pinlength of 4 gives pinEnable
        // true.
        boolean pinEnable = pinlength > 0;

        Bundle accountBundle = new Bundle();
        if(taskId != 0) accountBundle.putLong("_id", taskId);
        accountBundle.putString("name", name);
        accountBundle.putString("url", url);
        // The token entry is stored as the account's regid, and enrollment_type is 2 where
        // QrEnrollmentFragment writes 1.
        accountBundle.putString("regid", token);
        accountBundle.putInt("enrollment_type", 2);
        accountBundle.putLong("enrolled_on", System.currentTimeMillis());
        accountBundle.putLong("server_time", serverTime);
        accountBundle.putString("otp_seed", secret);
        accountBundle.putInt("otp_period", timeInterval);
        accountBundle.putInt("otp_len", otpLength);
        accountBundle.putString("pin_config", new PinConfig(pinControl, failedwipe, timeout, pinlength).toConfigString());
        accountBundle.putBoolean("pin_enable", pinEnable);

        result.setBundle(accountBundle);
      }
    } catch (Exception e) {
      String errorMsg = context.getString(R.string.error_enrollment_failed);
      result.setErrorMessage(errorMsg);
      Logger.logErrorForObjectWithThrowable(this, errorMsg, e);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, which starts computeResult on a background thread.
    bundle = getArguments();
    if(bundle != null) {
      taskId = bundle.getLong("secureauth.android.token.task.id");
    }
    super.onCreate(savedInstanceState);
  }

}
