/*
 * Enrolls an account from a scanned QR code URL in the background and returns the account fields
 * as a Bundle. show stores the task id, name and URL as arguments, and onCreate reads them into
 * fields before the base class starts computeResult. computeResult parses the URL, calls the cloud
 * only for saver URIs, and builds the Bundle only if no error was recorded. Parse failures,
 * enrollment failures and any exception become localized messages on the TaskResult.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.cloud.CloudApi;
import app.cloud.CloudException;
import app.cloud.CloudResponse;
import app.pin.PinConfig;
import app.support.BiometricHelper;
import app.support.DeviceIdentity;
import app.support.StoreName;
import app.util2.Logger;
import app.util2.OtpUri;
import app.util2.TextUtil;
import secureauth.android.token.cn.R;

public class QrEnrollmentFragment extends TaskFragment {

  private long taskId;
  private String taskName;
  private String taskUrl;

  public static void show(FragmentActivity activity, long taskId, String taskName, String taskUrl) {
    attachFragment(activity, "qrenrollment", newInstance(taskId, taskName, taskUrl));
  }

  private static QrEnrollmentFragment newInstance(long taskId, String taskName, String taskUrl) {
    QrEnrollmentFragment fragment = new QrEnrollmentFragment();
    Bundle args = new Bundle();
    // Arguments go under namespaced keys and are read back in onCreate.
    args.putLong("secureauth.android.token.task.id", taskId);
    args.putString("secureauth.android.token.task.name", taskName);
    args.putString("secureauth.android.token.task.url", taskUrl);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Null URI fields become empty strings and are sent with the store name, device id and available
   * biometric methods. On failure the method writes into result, which computeResult then checks
   * through isSuccess. A failure with no body uses the response's own message; one with a body
   * maps to the expired-code or generic network string.
   */
  private static void enroll(Context context, OtpUri otpUri, String regId, TaskResult result) throws CloudException {
    CloudResponse response = CloudApi.enroll(
        context,
        StoreName.getStoreName(),
        TextUtil.nullToEmpty(otpUri.getCloud()),
        TextUtil.nullToEmpty(otpUri.getMobileHref()),
        TextUtil.nullToEmpty(otpUri.getEnrollmentCode()),
        TextUtil.nullToEmpty(otpUri.getSecret()),
        regId,
        BiometricHelper.getAvailableMethods(context));
    if(!response.isSuccess()) {
      if(response.getBody() == null) {
        result.setErrorMessage(response.getMessage());
      } else {
        if(response.isExpired()) {
          result.setErrorMessage(context.getString(R.string.error_qr_code_expired));
        } else {
          result.setErrorMessage(context.getString(R.string.error_generic_network_msg));
        }
      }
    }
  }

  /**
   * The message is looked up through getContext(), so this relies on the fragment still being
   * attached when the task runs.
   */
  private void reportError(TaskResult result, int messageId, Exception e) {
    String errorMsg = getContext().getString(messageId);
    result.setErrorMessage(errorMsg);
    Logger.logErrorForObjectWithThrowable(this, errorMsg, e);
  }

  @Override
  protected TaskResult computeResult() {
    TaskResult result = new TaskResult();
    Context context = getContext();
    try {
      OtpUri otpUri = OtpUri.parse(taskUrl);
      String regId = DeviceIdentity.getDeviceId(getContext());
      if(otpUri == null) {
        // Skip the enrollment due to invalid data
        reportError(result, R.string.error_qrcode_invalid, null);
      } else {
        // For non-saver URIs the cloud call is skipped, so result stays successful and the Bundle
        // is built from the URI alone.
        if(otpUri.isSaver()) {
          enroll(context, otpUri, regId, result);
        }
        if(result.isSuccess()) {
          Bundle bundle = new Bundle();
          // A taskId of 0 leaves _id out of the Bundle, while any other value is passed on.
          if(taskId != 0) bundle.putLong("_id", taskId);
          // An empty or null task name falls back to the URI's issuer, or to an empty string when
          // the issuer is null too.
          bundle.putString("name", TextUtil.isEmpty(taskName) ? TextUtil.nullToEmpty(otpUri.getIssuer()) : taskName);
          bundle.putString("url", "qrcode");
          bundle.putString("regid", regId);
          bundle.putInt("enrollment_type", 1);
          bundle.putLong("enrolled_on", System.currentTimeMillis());
          bundle.putLong("server_time", otpUri.getServerTime());
          bundle.putString("otp_seed", otpUri.getSecret());
          bundle.putInt("otp_period", otpUri.getPeriod());
          bundle.putInt("otp_len", otpUri.getDigits());
          bundle.putString("acc_name", otpUri.getAccountName());
          bundle.putString("issuer", otpUri.getIssuer());
          // PIN settings are written only for saver URIs. pin_enable is true when the PIN length
          // is above zero: a length of 4 gives true and 0 gives false.
          if(otpUri.isSaver()) {
            bundle.putString("pin_config", new PinConfig(
                otpUri.isPinRequired(),
                otpUri.getFailedWipe(),
                otpUri.getTimeout(),
                otpUri.getPinLength()
            ).toConfigString());
            bundle.putBoolean("pin_enable", otpUri.getPinLength() > 0);
          }
          result.setBundle(bundle);
        }
      }
    } catch (Exception e) {
      reportError(result, R.string.error_enrollment_failed, e);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Bundle args = getArguments();
    taskId = args.getLong("secureauth.android.token.task.id");
    taskName = args.getString("secureauth.android.token.task.name");
    taskUrl = args.getString("secureauth.android.token.task.url");
    // Read before super.onCreate, which starts computeResult on a background thread.
    super.onCreate(savedInstanceState);
  }

}
