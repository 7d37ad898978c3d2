/*
 * Sends a push-accept reply in the background as a TaskFragment. show attaches it under the
 * "p2aResponse" tag with the response Bundle as its arguments. computeResult reads the cloud, cb,
 * id and reply entries and passes them with the device id to CloudApi.pushAccept. A failed
 * response, or any exception, becomes an error message on the TaskResult. A successful or null
 * response leaves the result with no error and no bundle, so isSuccess reports true.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.cloud.CloudApi;
import app.cloud.CloudResponse;
import app.hash.HashProvider;
import app.support.DeviceIdentity;
import app.util2.Logger;
import secureauth.android.token.cn.R;

public class P2aResponseFragment extends TaskFragment {

  public static void show(FragmentActivity activity, Bundle responseInfo) {
    attachFragment(activity, "p2aResponse", newInstance(responseInfo));
  }

  private static P2aResponseFragment newInstance(Bundle responseInfo) {
    P2aResponseFragment fragment = new P2aResponseFragment();
    fragment.setArguments(responseInfo);
    return fragment;
  }

  @Override
  protected TaskResult computeResult() {
    TaskResult result = new TaskResult();

    Context context = getContext();

    try {

      Bundle responseInfo = getArguments();

      String regId = DeviceIdentity.getDeviceId(getContext());

      String requestId = responseInfo.getString("id", "");

      // Missing cloud, cb and id entries become empty strings, while reply has no default and is
      // passed as null when absent.
      CloudResponse response = CloudApi.pushAccept(
          responseInfo.getString("cloud", ""),
          responseInfo.getString("cb", ""),
          requestId,
          regId,
          responseInfo.getString("reply"),
          new HashProvider()
      );

      if(response != null && !response.isSuccess()) {
        // A failure without a body, which is never expired, gets the generic message.
        if(context != null) {
          if(response.isExpired()) {
            result.setErrorMessage(context.getString(R.string.error_login_request_expired));
          } else {
            result.setErrorMessage(context.getString(R.string.error_generic_network_msg));
          }
        }
      }
    } catch (Exception e) {
      // Any exception, including one from the cloud call, becomes the request-failed message (the
      // exception's text when there is no context) and is logged.
      String errorMsg = context != null ? context.getString(R.string.error_login_request_failed) : e.toString();
      result.setErrorMessage(errorMsg);
      Logger.logErrorForObjectWithThrowable(this, errorMsg, e);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
