package task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Simple background-processing task fragment
 */
public abstract class TaskFragment extends Fragment {

  private boolean executed = false;
  protected AsyncTask<Void, Void, TaskResult> runningTask;
  private Listener listener;
  private String fragmentTag;

  protected static void attachFragment(FragmentActivity activity, String tag, TaskFragment fragment) {
    // The tag is kept so removeFragment can find this fragment later.
    fragment.fragmentTag = tag;
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fm.b();
    // A fragment already under this tag is handed to the same transaction ahead of the add.
    Fragment previousFragment = fm.findFragmentByTag(tag);
    if(previousFragment != null) {
      transaction.l(previousFragment);
    }
    transaction.add(fragment, tag);
    transaction.h();
  }

  private void removeFragment() {
    FragmentActivity activity = j();
    // With no activity there is nothing to look up, so the fragment stays in place.
    if(activity == null) return;
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fm.b();
    Fragment previousFragment = fm.findFragmentByTag(fragmentTag);
    if(previousFragment != null) transaction.l(previousFragment);
    transaction.h();
  }

  @Override
  public void D0(Bundle outState) {
    super.D0(outState);
    outState.putBoolean("executed", executed);
  }

  @Override
  public void e0(Context context) {
    super.e0(context);
    try {
      // The host context must implement Listener. Otherwise attaching fails with a
      // ClassCastException naming the context.
      listener = (Listener)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement TaskFragment.Listener");
    }
  }

  @Override
  public void h0(Bundle savedInstanceState) {
    super.h0(savedInstanceState);
    t1(true);
    // The flag written to outState keeps a recreated fragment from running the task twice.
    if(savedInstanceState != null) executed = savedInstanceState.getBoolean("executed");
    if(!executed) {
      executed = true;
      runningTask = new TaskRunner();
      // This uses the shared pool, so computeResult runs off the main thread and tasks may run in
      // parallel.
      runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public void p0() {
    super.p0();
    listener = null;
  }

  protected abstract TaskResult computeResult();

  /*-------------------------------- LISTENER INTERFACE -------------------------------------------*/

  public interface Listener {
    void onResult(TaskResult result);
  }

  /*-------------------------------- BACKGROUND TASK ----------------------------------------------*/

  protected class TaskRunner extends AsyncTask<Void, Void, TaskResult> {
    @Override
    protected TaskResult doInBackground(Void... args) {
      return computeResult();
    }
    @Override
    protected void onPostExecute(TaskResult result) {
      super.onPostExecute(result);
      // A result that arrives with no listener is dropped, but removal of the fragment still runs.
      if(listener != null) listener.onResult(result);
      removeFragment();
    }
  }

}
