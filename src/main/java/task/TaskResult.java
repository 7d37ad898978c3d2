/*
 * Carries a task's output Bundle or its error. A result is successful only while neither an error
 * message nor a throwable is set, and getErrorMessage prefers the message over the throwable's
 * text.
 */
package task;

import android.os.Bundle;

public class TaskResult {

  private Bundle bundle;
  private String errorMessage;
  private Throwable throwable;


  public Bundle getBundle() {
    return bundle;
  }

  public String getErrorMessage() {
    if(errorMessage != null) return errorMessage;
    if(throwable != null) return throwable.getLocalizedMessage();
    return null;
  }

  public boolean isSuccess() {
    return errorMessage == null && throwable == null;
  }

  public void setBundle(Bundle bundle) {
    this.bundle = bundle;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
