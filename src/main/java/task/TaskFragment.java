/*
 * Base for retained headless fragments that run computeResult once on AsyncTask's thread pool and
 * hand the TaskResult to the hosting activity. attachFragment replaces any fragment under the same
 * tag. onCreate starts the task unless saved state shows it already ran. When the task finishes,
 * onPostExecute calls the Listener and removes the fragment by its tag. Subclasses must read their
 * arguments before calling super.onCreate.
 */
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

  /**
   * Saved in onSaveInstanceState so that a recreated fragment does not start the task a second
   * time.
   */
  private boolean executed = false;
  protected AsyncTask<Void, Void, TaskResult> runningTask;
  private Listener listener;
  private String fragmentTag;

  protected static void attachFragment(FragmentActivity activity, String tag, TaskFragment fragment) {
    // The tag is kept so that removeFragment can find this fragment once the task finishes.
    fragment.fragmentTag = tag;
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    Fragment previousFragment = fm.findFragmentByTag(tag);
    if(previousFragment != null) {
      transaction.remove(previousFragment);
    }
    transaction.add(fragment, tag);
    // The add is applied synchronously, and allowing state loss lets it go through even after the
    // activity has saved its state.
    transaction.commitNowAllowingStateLoss();
  }

  private void removeFragment() {
    FragmentActivity activity = getActivity();
    if(activity == null) return;
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    Fragment previousFragment = fm.findFragmentByTag(fragmentTag);
    if(previousFragment != null) transaction.remove(previousFragment);
    transaction.commitNowAllowingStateLoss();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("executed", executed);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The hosting activity must implement Listener, or attaching fails with a ClassCastException
      // naming the context.
      listener = (Listener)context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement TaskFragment.Listener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    if(savedInstanceState != null) executed = savedInstanceState.getBoolean("executed");
    if(!executed) {
      executed = true;
      runningTask = new TaskRunner();
      runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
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
      // listener is null while the fragment is detached, and then the result is dropped; the
      // fragment is removed either way.
      if(listener != null) listener.onResult(result);
      removeFragment();
    }
  }

}
