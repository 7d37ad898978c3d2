/*
 * Callback for a job host that checks whether a start id was stopped, reports a finished job with
 * a reschedule flag, and starts work from an Intent.
 */
package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {

  public abstract boolean isJobStopped(int startId);

  public abstract void onJobFinished(JobParameters jobParams, boolean wantsReschedule);

  public abstract void onStartIntent(Intent intent);
}
